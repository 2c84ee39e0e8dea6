package ai.dralavik.core.dialect;

import java.util.List;
import java.util.Map;

/**
 * 清空一個 schema 所需的 SQL：先關閉外鍵檢查，逐表清空，再開啟外鍵檢查。
 */
public class CleanupPlan {

    private final List<String> disableFkSql;
    private final Map<String, List<String>> tableCleanupSql;
    private final List<String> enableFkSql;

    /**
     * @param disableFkSql    關閉外鍵檢查的 SQL
     * @param tableCleanupSql 資料表名稱（同 schema 中的寫法，依序）→ 清空該表的 SQL
     * @param enableFkSql     開啟外鍵檢查的 SQL
     */
    public CleanupPlan(List<String> disableFkSql, Map<String, List<String>> tableCleanupSql,
                       List<String> enableFkSql) {
        // Stored as passed, with no copy and no null check, so the getters return the caller's own
        // collections in the caller's order.
        this.disableFkSql = disableFkSql;
        this.tableCleanupSql = tableCleanupSql;
        this.enableFkSql = enableFkSql;
    }

    public List<String> getDisableFkSql() {
        return disableFkSql;
    }

    public Map<String, List<String>> getTableCleanupSql() {
        // Iteration order is that of the map given; Dialect passes a LinkedHashMap in table order.
        return tableCleanupSql;
    }

    public List<String> getEnableFkSql() {
        return enableFkSql;
    }

}
