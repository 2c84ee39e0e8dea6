/*
 * Builds the process-wide bridge before the Spring test context starts, then brackets each
 * Cucumber scenario with newScenario and endScenario on that shared instance. newBridge is public
 * because the JUnit tests reuse it, so both suites describe the same schema and API operations.
 */
package ai.dralavik.example;

import ai.dralavik.core.dialect.Dialect;
import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.spec.api.model.ApiOperation;
import ai.dralavik.core.spec.api.model.ApiSpec;
import ai.dralavik.core.spec.data.model.DatabaseSchema;
import ai.dralavik.spring.DralaVikBridge;

import io.cucumber.java.After;
import io.cucumber.java.Before;
import io.cucumber.java.BeforeAll;
import io.cucumber.spring.CucumberContextConfiguration;

import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Cucumber 的 Spring context：bridge 在 context 啟動前建立並設定，每個 scenario 前後呼叫
 * {@code newScenario} / {@code endScenario}。
 */
@CucumberContextConfiguration
@SpringBootTest(classes = {App.class, TestConfig.class})
@AutoConfigureMockMvc
public class CucumberSpringConfiguration {

    @BeforeAll
    public static void setBridge() {
        // Runs once before any scenario, so getInstance in the hooks below finds a bridge.
        DralaVikBridge.setInstance(newBridge());
    }

    /**
     * 建立並初始化範例的 bridge：Asia/Taipei 時區、users 資料表、兩個 API。
     */
    public static DralaVikBridge newBridge() {
        DralaVikBridge bridge = new DralaVikBridge();
        // The schema is keyed "dataSource", the name of TestConfig's DataSource bean. The
        // operation summaries such as "Get user" are the strings that steps and instructions refer
        // to. The last argument is the date-time pattern that times like "2024-03-01 09:30:00"
        // follow.
        bridge.initialize(
                new ISAFeatureArgumentResolver(ZoneId.of("Asia/Taipei")),
                Map.of("dataSource", new DatabaseSchema("dataSource", Dialect.MYSQL, List.of("users"))),
                new ApiSpec(List.of(
                        new ApiOperation("Get user", "GET", "/users/{id}"),
                        new ApiOperation("Create user", "POST", "/users"))),
                "yyyy-MM-dd HH:mm:ss");
        return bridge;
    }

    @Before
    public void newScenario() {
        // Both hooks go through getInstance, so they act on whichever bridge was installed last.
        DralaVikBridge.getInstance().newScenario();
    }

    @After
    public void endScenario() {
        DralaVikBridge.getInstance().endScenario();
    }

}
