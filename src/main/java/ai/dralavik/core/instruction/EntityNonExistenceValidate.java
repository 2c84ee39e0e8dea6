/*
 * Fails a step when the named table holds any row matching the given column values, using the
 * shared exists query from EntityInstruction.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.spec.data.model.DatabaseSchema;

import io.cucumber.datatable.DataTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * 驗證 entity 中不存在符合條件的資料。
 */
public class EntityNonExistenceValidate extends EntityInstruction {

    public EntityNonExistenceValidate(ISAFeatureArgumentResolver resolver, List<DatabaseSchema> schemas,
                                      Function<String, Connection> connectionProvider) {
        super(resolver, schemas, connectionProvider);
    }

    /**
     * @param entity    資料表名稱（不分大小寫）
     * @param dataTable 表頭為欄位名稱的一列條件
     * @throws AssertionError 有符合的資料時
     */
    public void assertNotExists(String entity, DataTable dataTable) throws SQLException {
        Map<String, Object> criteria = resolveRow(dataTable);
        // Null cells are matched with IS NULL, so a null criterion finds rows whose column is
        // null; the message shows the resolved criteria map.
        if (exists(entity, criteria)) {
            throw new AssertionError("[DralaVik] " + entity + " 中不應存在符合條件的資料: " + criteria);
        }
    }

}
