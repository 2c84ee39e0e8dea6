/*
 * Exercises the instructions against an in-memory H2 database and a fake HTTP client that records
 * each request. It checks the resolver rules, time parsing, entity lookup and WHERE conditions,
 * request building, and each validation failure message.
 */
package ai.dralavik.core.instruction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.dralavik.core.context.ScenarioContext;
import ai.dralavik.core.dialect.Dialect;
import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.http.TestRequest;
import ai.dralavik.core.http.TestResponse;
import ai.dralavik.core.spec.api.model.ApiOperation;
import ai.dralavik.core.spec.api.model.ApiSpec;
import ai.dralavik.core.spec.data.model.DatabaseSchema;

import io.cucumber.datatable.DataTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

/**
 * 指令所依賴的規則：參數解析、時間文字、SQL 條件、請求組成與回應驗證的失敗。
 */
class InstructionRulesTest {

    /**
     * Taipei is UTC+8, so the instants set below read as 09:30 local time.
     */
    private final ISAFeatureArgumentResolver resolver = new ISAFeatureArgumentResolver(ZoneId.of("Asia/Taipei"));

    /**
     * Headers are split on commas; Arrays.asList keeps null cells, which List.of would reject.
     */
    private static DataTable row(String headers, String... cells) {
        return DataTable.create(List.of(List.of(headers.split(",")), Arrays.asList(cells)));
    }

    @Test
    void resolverRulesAndTimeText() {
        // Sets the resolver's current time to 09:30 local time in Taipei.
        new TimeControl(resolver).setTime("2024-03-01T09:30:00");

        assertEquals(ZonedDateTime.parse("2024-03-01T09:30+08:00[Asia/Taipei]"), resolver.resolve("now"));
        assertEquals(-42L, resolver.resolve("-42"));
        // Twenty digits exceed the range of a long, so the text comes back unchanged.
        assertEquals("99999999999999999999", resolver.resolve("99999999999999999999"));
        assertEquals("Amy", resolver.resolve("Amy"));
        assertNull(resolver.resolve(null));
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> new TimeControl(resolver).setTime("yesterday"));
        assertTrue(error.getMessage().contains("yesterday"));
    }

    @Test
    void entityLookupAndConditions() throws SQLException {
        JdbcDataSource h2 = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the connection that created
        // the table is closed.
        h2.setURL("jdbc:h2:mem:rules;MODE=MySQL;DB_CLOSE_DELAY=-1");
        try (Connection connection = h2.getConnection()) {
            connection.createStatement().execute("CREATE TABLE pets (id BIGINT, name VARCHAR(20), born TIMESTAMP)");
        }
        List<String> schemasAsked = new ArrayList<>();
        List<Connection> opened = new ArrayList<>();
        List<DatabaseSchema> schemas = List.of(new DatabaseSchema("zoo", Dialect.MYSQL, List.of("pets")));
        EntitySetup setup = new EntitySetup(resolver, schemas, name -> {
            schemasAsked.add(name);
            opened.add(connect(h2));
            // Returns the first opened connection, so the closed check below looks at the one that
            // setup used.
            return opened.get(0);
        });
        EntityValidate validate = new EntityValidate(resolver, schemas, name -> connect(h2));
        // 01:30Z is 09:30 in Taipei, which is the local time bound for now.
        resolver.setNow(ZonedDateTime.parse("2024-03-01T01:30Z"));

        // "Pets" matches the table pets regardless of case; the null name is bound as a null value
        // and now becomes a LocalDateTime.
        setup.setup("Pets", row("id,name,born", "1", null, "now"));

        assertEquals(List.of("zoo"), schemasAsked);
        assertTrue(opened.get(0).isClosed());
        // The null name becomes IS NULL, and H2 compares the born text to the stored 09:30
        // timestamp.
        validate.assertExists("pets", row("name,born", null, "2024-03-01 09:30:00"));
        AssertionError missing = assertThrows(AssertionError.class,
                () -> validate.assertExists("pets", row("id", "2")));
        // The criteria map prints as {id=2}, since "2" resolves to a Long.
        assertTrue(missing.getMessage().contains("pets") && missing.getMessage().contains("id=2"));
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                () -> validate.assertExists("cats", row("id", "1")));
        // The unknown-entity message lists the known tables as [pets].
        assertTrue(unknown.getMessage().contains("cats") && unknown.getMessage().contains("[pets]"));
    }

    private static Connection connect(JdbcDataSource h2) {
        try {
            return h2.getConnection();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void apiCallBuildsRequestsAndValidateReportsEachFailure() throws Exception {
        ScenarioContext context = new ScenarioContext();
        ApiSpec spec = new ApiSpec(List.of(
                new ApiOperation("Find orders", "get", "/users/{id}/orders"),
                new ApiOperation("Create order", "POST", "/orders")));
        List<TestRequest> sent = new ArrayList<>();
        ApiCall apiCall = new ApiCall(resolver, () -> context, request -> {
            sent.add(request);
            return new TestResponse(200, "{\"items\":[{\"id\":5}],\"note\":null}", Map.of());
        }, spec, "yyyy/MM/dd HH:mm");
        DataTableResponseValidate validate = new DataTableResponseValidate(resolver, () -> context, spec);
        resolver.setNow(ZonedDateTime.parse("2024-03-01T01:30Z"));

        // Before any call the context holds no response, so the step fails with the summary in its
        // message.
        AssertionError notCalled = assertThrows(AssertionError.class, () -> validate.validate("Find orders", "200", null));
        assertTrue(notCalled.getMessage().contains("Find orders"));
        // "get" is upper-cased; id fills {id}, since becomes a query parameter, and the null tag
        // is dropped.
        apiCall.invokeWithoutActor(row("id,since,tag", "7", "now", null), "Find orders");
        // POST puts every cell into the JSON body, keeping the null tag.
        apiCall.invokeWithoutActor(row("at,tag", "now", null), "Create order");

        assertEquals("GET /users/7/orders {since=2024/03/01 09:30}", sent.get(0).getMethod() + " "
                + sent.get(0).getUrl() + " " + sent.get(0).getQueryParams());
        assertNull(sent.get(0).getBody());
        assertEquals("{\"at\":\"2024/03/01 09:30\",\"tag\":null}", sent.get(1).getBody());
        assertEquals(List.of("application/json"), sent.get(1).getHeaders().get("Content-Type"));
        assertNull(sent.get(1).getHeaders().get("Authorization"));

        // The JSON null in note and the null cell both compare as "null".
        validate.validate("Find orders", "200", row("items[0].id,note", "5", null));
        AssertionError status = assertThrows(AssertionError.class, () -> validate.validate("Find orders", "201", null));
        assertTrue(status.getMessage().contains("201") && status.getMessage().contains("200"));
        AssertionError field = assertThrows(AssertionError.class,
                () -> validate.validate("Find orders", "200", row("items[0].id", "6")));
        assertTrue(field.getMessage().contains("expected: 6, actual: 5"), field.getMessage());
        // An unknown summary fails in the spec lookup before any response or request is touched.
        assertThrows(IllegalArgumentException.class, () -> validate.validate("Delete order", "200", null));
        assertThrows(IllegalArgumentException.class, () -> apiCall.invokeWithoutActor(row("id", "1"), "Delete order"));
    }

}
