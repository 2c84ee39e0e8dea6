/*
 * Runs each instruction bean from the auto-configuration against App in a full Spring context with
 * MockMvc, using the same bridge the Cucumber suite builds. The nested configuration adds an
 * HttpClientAdapter bean that records each request and forwards it to MockMvc. The API test checks
 * that calls went through that bean rather than straight to MockMvc. Every test is wrapped in
 * newScenario/endScenario, and the recorded list is cleared at the start, so a test reads its own
 * requests by index from zero.
 */
package ai.dralavik.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.dralavik.core.context.ScenarioContextAccessor;
import ai.dralavik.core.http.HttpClientAdapter;
import ai.dralavik.core.http.TestRequest;
import ai.dralavik.example.App;
import ai.dralavik.example.CucumberSpringConfiguration;
import ai.dralavik.example.TestConfig;
import ai.dralavik.spring.http.MockMvcHttpClientAdapter;
import ai.dralavik.spring.instruction.ApiCallInstruction;
import ai.dralavik.spring.instruction.EntityNonExistenceValidateInstruction;
import ai.dralavik.spring.instruction.EntitySetupInstruction;
import ai.dralavik.spring.instruction.EntityValidateInstruction;
import ai.dralavik.spring.instruction.ResponseValidateInstruction;
import ai.dralavik.spring.instruction.TimeControlInstruction;
import ai.dralavik.spring.time.MockTime;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 每個指令經由自動設定提供的 bean 執行；HttpClientAdapter bean 優先於 MockMvc。
 */
@SpringBootTest(classes = {App.class, TestConfig.class, DralaVikSpringConfigurationTest.RecordingClient.class})
@AutoConfigureMockMvc
class DralaVikSpringConfigurationTest {

    /** 記錄請求、再交給 MockMvc 的 adapter bean。 */
    @TestConfiguration
    static class RecordingClient {
        /**
         * Static so the test instance can read what the bean recorded, and a copy-on-write list so
         * adds from request handling and reads here need no locking.
         */
        static final List<TestRequest> REQUESTS = new CopyOnWriteArrayList<>();

        @Bean
        HttpClientAdapter recordingClient(MockMvc mockMvc) {
            // Requests still reach App through the MockMvc adapter; the lambda only records each
            // request before delegating.
            HttpClientAdapter mock = new MockMvcHttpClientAdapter(mockMvc);
            return request -> {
                REQUESTS.add(request);
                return mock.execute(request);
            };
        }
    }

    // Static because it is assigned in a static @BeforeAll; it is also installed as the global
    // instance, so the hooks and the beans share one bridge.
    private static DralaVikBridge bridge;

    @Autowired
    private TimeControlInstruction timeControl;
    @Autowired
    private MockTime mockTime;
    @Autowired
    private ScenarioContextAccessor contextAccessor;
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
    private JdbcTemplate jdbc;

    @BeforeAll
    static void setBridge() {
        bridge = CucumberSpringConfiguration.newBridge();
        DralaVikBridge.setInstance(bridge);
    }

    @BeforeEach
    void newScenario() {
        // Clearing after newScenario leaves each test an empty list, so index 0 is its own first
        // call.
        bridge.newScenario();
        RecordingClient.REQUESTS.clear();
    }

    @AfterEach
    void endScenario() {
        bridge.endScenario();
    }

    @Test
    void setTimeMovesMockTimeAndNow() throws Exception {
        // 09:30 local time in Asia/Taipei, which is UTC+8, is 01:30 UTC, and MockTime reports that
        // instant.
        timeControl.setTime("2024-03-01 09:30:00");

        assertEquals(ZonedDateTime.parse("2024-03-01T01:30Z"), mockTime.now());
        // The cell "now" is replaced with the set time and stored as local 09:30:00 in created_at.
        entitySetup.setup("users", List.of(Map.of("id", "1", "name", "Amy", "created_at", "now")));
        assertEquals(LocalDateTime.parse("2024-03-01T09:30:00"),
                jdbc.queryForObject("SELECT created_at FROM users WHERE id = 1", LocalDateTime.class));
    }

    @Test
    void scenarioContextLastsOneScenario() {
        contextAccessor.putObject("order", 42);
        assertEquals(42, contextAccessor.get("order"));

        // After endScenario the context rejects reads with IllegalStateException. A new scenario
        // starts empty, where the key reads as null.
        bridge.endScenario();
        assertThrows(IllegalStateException.class, () -> contextAccessor.get("order"));
        bridge.newScenario();
        assertNull(contextAccessor.get("order"));
    }

    @Test
    void entityInstructionsWriteAndCheckRows() throws Exception {
        // The upper-case entity name still reaches users. The list of one-entry maps is meant as
        // the fields of a single row, and the check below expects one row with id 1 and name Amy.
        entitySetup.setup("USERS", List.of(Map.of("id", "1"), Map.of("name", "Amy")));

        entityValidate.assertExists("users", List.of(Map.of("id", "1", "name", "Amy")));
        entityNonExistenceValidate.assertNotExists("users", List.of(Map.of("name", "Bob")));
        AssertionError error = assertThrows(AssertionError.class,
                () -> entityNonExistenceValidate.assertNotExists("users", List.of(Map.of("name", "Amy"))));
        // The failure message names the table and the offending value as "name=Amy".
        assertTrue(error.getMessage().contains("users") && error.getMessage().contains("name=Amy"), error.getMessage());
    }

    @Test
    void apiCallGoesThroughTheAdapterBeanAndIsValidated() throws Exception {
        entitySetup.setup("users", List.of(Map.of("id", "7", "name", "Amy")));

        // "id" fills the {id} path variable, giving GET /users/7 as recorded below.
        apiCall.invokeWithoutActor("Get user", List.of(Map.of("id", "7")));
        responseValidate.validate("Get user", "200", List.of(Map.of("name", "Amy")));
        // Token t1 is sent as "Bearer t1", and the text cell "8" is serialized as the JSON number
        // 8, as the body assertion shows.
        apiCall.invokeWithActor("Create user", "t1", List.of(Map.of("id", "8"), Map.of("name", "Bob")));
        responseValidate.validate("Create user", "201", null);

        // Recorded in call order: index 0 is the GET, index 1 the POST.
        TestRequest get = RecordingClient.REQUESTS.get(0);
        TestRequest post = RecordingClient.REQUESTS.get(1);
        assertEquals("GET /users/7", get.getMethod() + " " + get.getUrl());
        assertEquals("POST /users", post.getMethod() + " " + post.getUrl());
        assertEquals(List.of("Bearer t1"), post.getHeaders().get("Authorization"));
        assertEquals("{\"id\":8,\"name\":\"Bob\"}", post.getBody());
    }

    @Test
    void endScenarioEmptiesWhatTheAppWrote() throws Exception {
        // App writes this row itself through JdbcTemplate over the TrackingDataSource bean, not
        // through an instruction.
        apiCall.invokeWithActor("Create user", "t1", List.of(Map.of("id", "9", "name", "Cat")));
        responseValidate.validate("Create user", "201", null);

        // Called explicitly so the count runs after cleanup; @AfterEach calls endScenario again
        // afterwards.
        bridge.endScenario();
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM users", Integer.class));
    }

}
