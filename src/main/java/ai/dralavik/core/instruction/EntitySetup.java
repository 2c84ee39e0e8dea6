/*
 * Inserts one row into the table that the entity name matches in one of the schemas; the row comes
 * from a one-row data table with resolved cells.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.spec.data.model.DatabaseSchema;

import io.cucumber.datatable.DataTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * 建立測試前置資料：將一列資料 INSERT 到 entity 對應的資料表。
 */
public class EntitySetup extends EntityInstruction {

    public EntitySetup(ISAFeatureArgumentResolver resolver, List<DatabaseSchema> schemas,
                       Function<String, Connection> connectionProvider) {
        super(resolver, schemas, connectionProvider);
    }

    /**
     * 新增一列資料。
     *
     * @param entity    資料表名稱（不分大小寫）
     * @param dataTable 表頭為欄位名稱的一列資料
     * @throws IllegalArgumentException entity 未知時
     */
    public void setup(String entity, DataTable dataTable) throws SQLException {
        Map<String, Object> row = resolveRow(dataTable);
        // One placeholder per column; for example, three headers give "?, ?, ?".
        String placeholders = String.join(", ", Collections.nCopies(row.size(), "?"));
        onTable(entity, (connection, table) -> {
            // Columns come from the row's key order and values are bound from values() of the same
            // LinkedHashMap, so each value lines up with its column.
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table + " ("
                    + String.join(", ", row.keySet()) + ") VALUES (" + placeholders + ")")) {
                bind(statement, row.values());
                // The update count is returned only because TableWork needs a result.
                return statement.executeUpdate();
            }
        });
    }

}
