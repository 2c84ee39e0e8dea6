/*
 * Starts App on a random port without MockMvc and checks that the bridge then uses the
 * TestRestTemplate adapter. A POST followed by a GET of the same user goes over real HTTP. The
 * scenario begins and ends inside the test, with endScenario in finally so cleanup runs even when
 * an assertion fails.
 */
package ai.dralavik.spring;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import ai.dralavik.example.App;
import ai.dralavik.example.CucumberSpringConfiguration;
import ai.dralavik.example.TestConfig;
import ai.dralavik.spring.http.TestRestTemplateHttpClientAdapter;
import ai.dralavik.spring.instruction.ApiCallInstruction;
import ai.dralavik.spring.instruction.ResponseValidateInstruction;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;

/**
 * 沒有 MockMvc 時，自動設定改用 TestRestTemplate 對真實 port 呼叫 API。
 */
@SpringBootTest(classes = {App.class, TestConfig.class}, webEnvironment = WebEnvironment.RANDOM_PORT)
class TestRestTemplateClientTest {

    private static DralaVikBridge bridge;

    @Autowired
    private ApiCallInstruction apiCall;
    @Autowired
    private ResponseValidateInstruction responseValidate;

    @BeforeAll
    static void setBridge() {
        // Same configuration as the Cucumber suite, installed globally so the instruction beans
        // find it.
        bridge = CucumberSpringConfiguration.newBridge();
        DralaVikBridge.setInstance(bridge);
    }

    @Test
    void apiCallOverARealPort() throws Exception {
        bridge.newScenario();
        try {
            assertInstanceOf(TestRestTemplateHttpClientAdapter.class, bridge.getHttpClient());
            // The GET below passes only because this POST stored row id 3 first.
            apiCall.invokeWithActor("Create user", "t1", List.of(Map.of("id", "3"), Map.of("name", "Dan")));
            responseValidate.validate("Create user", "201", null);
            apiCall.invokeWithoutActor("Get user", List.of(Map.of("id", "3")));
            responseValidate.validate("Get user", "200", List.of(Map.of("name", "Dan")));
        } finally {
            bridge.endScenario();
        }
    }

}
