/*
 * Maps Cucumber step phrases onto the framework's instruction beans, which Spring injects because
 * this glue shares the context configured by CucumberSpringConfiguration. Each step passes its
 * text arguments and data table through unchanged. The one exception is the actor step, which
 * first resolves the actor and turns it into a token through the Authenticator bean.
 */
package ai.dralavik.example;

import ai.dralavik.core.helper.FeatureArgumentResolver;
import ai.dralavik.spring.auth.Authenticator;
import ai.dralavik.spring.instruction.ApiCallInstruction;
import ai.dralavik.spring.instruction.EntityNonExistenceValidateInstruction;
import ai.dralavik.spring.instruction.EntitySetupInstruction;
import ai.dralavik.spring.instruction.EntityValidateInstruction;
import ai.dralavik.spring.instruction.ResponseValidateInstruction;
import ai.dralavik.spring.instruction.TimeControlInstruction;

import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;
import io.cucumber.java.en.When;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 範例的 step definitions：每個步驟轉給一個 instruction bean。
 */
public class UserSteps {

    /**
     * Every collaborator comes from the Spring context; the class keeps no state of its own
     * between steps.
     */
    @Autowired
    private TimeControlInstruction timeControl;
    @Autowired
    private EntitySetupInstruction entitySetup;
    @Autowired
    private EntityValidateInstruction entityValidate;
    @Autowired
    private EntityNonExistenceValidateInstruction entityNonExistenceValidate;
    @Autowired
    private ApiCallInstruction apiCall;
    @Autowired
    private ResponseValidateInstruction responseValidate;
    @Autowired
    private FeatureArgumentResolver resolver;
    @Autowired
    private Authenticator authenticator;

    /**
     * The time is written in the pattern given to the bridge, for example "2024-03-01 09:30:00".
     */
    @Given("the time is {string}")
    public void theTimeIs(String time) {
        timeControl.setTime(time);
    }

    /**
     * entity names the table. Cucumber turns a table with a header row into one map per data row,
     * keyed by header.
     */
    @Given("a {string} row:")
    public void aRow(String entity, List<Map<String, String>> table) throws Exception {
        entitySetup.setup(entity, table);
    }

    @Then("a {string} row exists with:")
    public void aRowExists(String entity, List<Map<String, String>> table) throws Exception {
        entityValidate.assertExists(entity, table);
    }

    @Then("no {string} row exists with:")
    public void noRowExists(String entity, List<Map<String, String>> table) throws Exception {
        entityNonExistenceValidate.assertNotExists(entity, table);
    }

    /**
     * The summary picks one of the bridge's operations, such as "Get user". The table supplies the
     * request values.
     */
    @When("{string} is called with:")
    public void isCalledWith(String summary, List<Map<String, String>> table) throws Exception {
        apiCall.invokeWithoutActor(summary, table);
    }

    @When("actor {string} calls {string} with:")
    public void actorCalls(String actor, String summary, List<Map<String, String>> table) throws Exception {
        // The actor text is resolved first, then TestConfig's Authenticator prefixes it. An actor
        // resolving to 1 becomes "token-1" and is sent as "Bearer token-1", which App accepts.
        apiCall.invokeWithActor(summary, authenticator.getToken(resolver.resolve(actor)), table);
    }

    @Then("{string} answers {int}")
    public void answers(String summary, int status) throws Exception {
        // null stands for no expected body. The status goes in as text, so 201 becomes "201".
        responseValidate.validate(summary, String.valueOf(status), null);
    }

    @Then("{string} answers {int} with:")
    public void answersWith(String summary, int status, List<Map<String, String>> table) throws Exception {
        responseValidate.validate(summary, String.valueOf(status), table);
    }

}
