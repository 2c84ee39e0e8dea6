/*
 * Shared base for the entity steps: it resolves a one-row table through the resolver, finds which
 * schema owns the named table, and runs SQL on a connection for that schema. exists builds a WHERE
 * clause from column/value pairs and counts the matching rows. bind supplies the values in the
 * order the clause's placeholders appear.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.spec.data.model.DatabaseSchema;

import io.cucumber.datatable.DataTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;

/**
 * entity 指令的共用部分：依 entity 名稱找到資料表與其 schema 的連線、解析一列資料、
 * 建立 WHERE 條件並綁定參數。
 */
abstract class EntityInstruction {

    private final ISAFeatureArgumentResolver resolver;
    private final List<DatabaseSchema> schemas;
    /**
     * Given a schema name, it returns a connection; onTable closes each one it gets, so the
     * provider must hand out a new connection per call.
     */
    private final Function<String, Connection> connectionProvider;

    EntityInstruction(ISAFeatureArgumentResolver resolver, List<DatabaseSchema> schemas,
                      Function<String, Connection> connectionProvider) {
        this.resolver = resolver;
        this.schemas = schemas;
        this.connectionProvider = connectionProvider;
    }

    /**
     * 以解析器解析 DataTable 唯一一列的每個儲存格，依表頭順序。
     */
    Map<String, Object> resolveRow(DataTable dataTable) {
        return DataRow.resolve(dataTable, resolver);
    }

    /**
     * 以 entity 所屬 schema 的連線執行 work，結束後關閉連線。
     *
     * @throws IllegalArgumentException entity 不是任何 schema 的資料表時
     */
    <T> T onTable(String entity, TableWork<T> work) throws SQLException {
        // Schemas and tables are searched in list order and the first case-insensitive match wins;
        // the table name passed to work is spelled as it is in the schema.
        for (DatabaseSchema schema : schemas) {
            for (String table : schema.getTables()) {
                if (table.equalsIgnoreCase(entity)) {
                    // try-with-resources closes the connection even when work throws.
                    try (Connection connection = connectionProvider.apply(schema.getName())) {
                        return work.run(connection, table);
                    }
                }
            }
        }
        // The message lists every table of every schema, for example [pets].
        throw new IllegalArgumentException("[DralaVik] 未知的 entity '" + entity + "'。已知的資料表: "
                + schemas.stream().flatMap(schema -> schema.getTables().stream()).toList());
    }

    /**
     * 查詢 entity 中是否有符合所有條件的資料；值為 null 的欄位以 {@code IS NULL} 比對。
     */
    boolean exists(String entity, Map<String, Object> criteria) throws SQLException {
        StringJoiner where = new StringJoiner(" AND ");
        List<Object> values = new ArrayList<>();
        // For example, {name=null, born=t} gives "name IS NULL AND born = ?" with values [t]; the
        // values keep the order of the placeholders.
        criteria.forEach((column, value) -> {
            if (value == null) {
                where.add(column + " IS NULL");
            } else {
                where.add(column + " = ?");
                values.add(value);
            }
        });
        return onTable(entity, (connection, table) -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT COUNT(*) FROM " + table + " WHERE " + where)) {
                bind(statement, values);
                try (ResultSet result = statement.executeQuery()) {
                    // COUNT(*) always returns one row, so the result of next() is not checked.
                    result.next();
                    return result.getLong(1) > 0;
                }
            }
        });
    }

    /**
     * 依序綁定參數；時間以其在解析器時區的 LocalDateTime 綁定。
     */
    static void bind(PreparedStatement statement, Collection<Object> values) throws SQLException {
        // JDBC parameter indexes start at 1.
        int index = 1;
        for (Object value : values) {
            // Resolved times come from getNow(), which is already in the resolver's zone.
            statement.setObject(index++, value instanceof ZonedDateTime time ? time.toLocalDateTime() : value);
        }
    }

    /** 在一個資料表的連線上執行的工作。 */
    @FunctionalInterface
    interface TableWork<T> {
        T run(Connection connection, String table) throws SQLException;
    }

}
