/*
 * Drives DralaVikBridge directly, without Spring, against in-memory H2 databases in MySQL mode.
 * Each test builds a bridge over named schemas, registers data sources by name and runs a
 * newScenario/endScenario cycle before counting rows. Together the tests pin down three rules.
 * Cleanup empties only tables written through a TrackingDataSource, and every listed table when
 * there is no tracking. A schema name is matched to a registered data source directly, by a
 * "DataSource" suffix, or as the only source.
 */
package ai.dralavik.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.dralavik.core.dialect.Dialect;
import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.spec.api.model.ApiSpec;
import ai.dralavik.core.spec.data.model.DatabaseSchema;

import io.cucumber.datatable.DataTable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

/**
 * bridge 在 scenario 結束時的清空，以及依 schema 名稱找 connection 的規則。
 */
class DralaVikBridgeTest {

    /**
     * Each distinct name gives a separate database. DB_CLOSE_DELAY=-1 keeps it alive after this
     * setup connection closes, so later connections see the created tables and rows. Statements
     * run in order, so a table with a reference must follow the table it references.
     */
    private static DataSource h2(String name, String... sql) throws SQLException {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:" + name + ";MODE=MySQL;DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            for (String each : sql) {
                statement.execute(each);
            }
        }
        return dataSource;
    }

    /**
     * COUNT(*) always returns exactly one row, so the result of next() needs no check.
     */
    private static long count(DataSource dataSource, String table) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             ResultSet result = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            result.next();
            return result.getLong(1);
        }
    }

    /**
     * Keys each schema by its own name in declaration order, uses UTC and gives no API operations,
     * since these tests make no HTTP calls.
     */
    private static DralaVikBridge bridge(DatabaseSchema... schemas) {
        Map<String, DatabaseSchema> schemaMap = new LinkedHashMap<>();
        for (DatabaseSchema schema : schemas) {
            schemaMap.put(schema.getName(), schema);
        }
        DralaVikBridge bridge = new DralaVikBridge();
        bridge.initialize(new ISAFeatureArgumentResolver(ZoneId.of("UTC")), schemaMap, new ApiSpec(List.of()), "");
        return bridge;
    }

    @Test
    void cleanupWithTrackingEmptiesOnlyWrittenTables() throws Exception {
        DataSource shop = h2("shop", "CREATE TABLE parent (id BIGINT PRIMARY KEY)",
                "CREATE TABLE child (id BIGINT, parent_id BIGINT REFERENCES parent(id))");
        DataSource audit = h2("audit", "CREATE TABLE log (id BIGINT)", "INSERT INTO log VALUES (1)");
        // The two schemas live in separate databases, and nothing writes to audit. Its
        // pre-inserted log row therefore shows whether cleanup reaches tables that were not
        // written.
        DralaVikBridge bridge = bridge(new DatabaseSchema("shop", Dialect.MYSQL, List.of("parent", "child")),
                new DatabaseSchema("audit", Dialect.MYSQL, List.of("log")));
        // "shopDataSource" is found for the schema "shop" through the suffix fallback.
        bridge.setDataSource("shopDataSource", new TrackingDataSource(shop));
        bridge.setDataSource("audit", new TrackingDataSource(audit));
        // Data sources are registered before the scenario begins.
        bridge.newScenario();

        // The setup goes through the bridge and so through the tracking wrapper, which marks
        // parent as written.
        bridge.getEntitySetup().setup("parent", DataTable.create(List.of(List.of("id"), List.of("1"))));
        try (Connection connection = shop.getConnection()) {
            // Written past the tracker: the child row still references the parent at cleanup.
            connection.createStatement().execute("INSERT INTO child VALUES (1, 1)");
        }
        // Only parent was recorded. The assertions expect parent emptied even though child row 1
        // still references it, child left at 1 row and log left at 1 row.
        bridge.endScenario();

        assertEquals(0, count(shop, "parent"));
        assertEquals(1, count(shop, "child"));
        assertEquals(1, count(audit, "log"));
    }

    @Test
    void trackingRecordsTheTableOfEachWrite() throws Exception {
        // One table per statement kind, so each assertion entry traces back to one statement.
        TrackingDataSource tracking = new TrackingDataSource(h2("track", "CREATE TABLE a (id BIGINT)",
                "CREATE TABLE b (id BIGINT)", "CREATE TABLE c (id BIGINT)", "CREATE TABLE d (id BIGINT)"));
        try (Connection connection = tracking.getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("insert into PUBLIC.\"A\" values (1)");
            statement.addBatch("UPDATE b SET id = 2");
            statement.executeBatch();
            connection.prepareStatement("MERGE INTO c KEY (id) VALUES (1)").executeUpdate();
            statement.executeQuery("SELECT * FROM d").close();
        }
        // The quoted, schema-qualified upper-case name is recorded as "a". The batched UPDATE adds
        // "b" and the prepared MERGE adds "c". The SELECT on d is not a write, so d is absent.
        assertEquals(Set.of("a", "b", "c"), tracking.getDirtyTables());
    }

    @Test
    void cleanupWithoutTrackingEmptiesEveryTable() throws Exception {
        // A plain data source with rows inserted outside the bridge, so no writes are tracked at
        // all.
        DataSource plain = h2("plain", "CREATE TABLE a (id BIGINT)", "CREATE TABLE b (id BIGINT)",
                "INSERT INTO a VALUES (1)", "INSERT INTO b VALUES (1)");
        DralaVikBridge bridge = bridge(new DatabaseSchema("plain", Dialect.MYSQL, List.of("a", "b")));
        bridge.setDataSource("plain", plain);
        bridge.newScenario();

        // With no tracking available, endScenario empties both listed tables although the scenario
        // wrote nothing.
        bridge.endScenario();

        assertEquals(0, count(plain, "a") + count(plain, "b"));
    }

    @Test
    void connectionLookupFallbacks() throws Exception {
        DataSource main = h2("lookup");
        // The only registered source, "dataSource", matches neither "main" nor "mainDataSource",
        // so the lookup falls back to that single source.
        DralaVikBridge single = bridge(new DatabaseSchema("main", Dialect.MYSQL, List.of()));
        single.setDataSource("dataSource", main);
        try (Connection connection = single.getConnection("main")) {
            assertTrue(connection.isValid(1));
        }

        // A second unmatched source removes the single-source fallback. The lookup then fails with
        // an IllegalStateException whose message names the schema and every registered source.
        single.setDataSource("other", main);
        IllegalStateException error = assertThrows(IllegalStateException.class, () -> single.getConnection("main"));
        assertTrue(error.getMessage().contains("main") && error.getMessage().contains("dataSource")
                && error.getMessage().contains("other"), error.getMessage());
    }

}
