/*
 * Fails a step when no row of the named table matches every given column value; it is the mirror
 * of EntityNonExistenceValidate and uses the same exists query.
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
 * 驗證 entity 中存在符合條件的資料。
 */
public class EntityValidate extends EntityInstruction {

    public EntityValidate(ISAFeatureArgumentResolver resolver, List<DatabaseSchema> schemas,
                          Function<String, Connection> connectionProvider) {
        super(resolver, schemas, connectionProvider);
    }

    /**
     * @param entity    資料表名稱（不分大小寫）
     * @param dataTable 表頭為欄位名稱的一列條件
     * @throws AssertionError 沒有符合的資料時
     */
    public void assertExists(String entity, DataTable dataTable) throws SQLException {
        Map<String, Object> criteria = resolveRow(dataTable);
        // exists counts rows with COUNT(*), so one match or many both pass; the message shows the
        // resolved criteria map.
        if (!exists(entity, criteria)) {
            throw new AssertionError("[DralaVik] " + entity + " 中找不到符合條件的資料: " + criteria);
        }
    }

}
