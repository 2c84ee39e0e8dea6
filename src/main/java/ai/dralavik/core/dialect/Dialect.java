/*
 * Builds, for a list of table names, the statements that empty them: one statement that turns
 * foreign-key checks off, one truncate per table, then one that turns the checks back on.
 */
package ai.dralavik.core.dialect;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 資料庫方言：決定清空資料表所用的 SQL。
 */
public enum Dialect {

    /** MySQL、MariaDB，以及 MySQL 模式的 H2 */
    MYSQL("SET FOREIGN_KEY_CHECKS = 0", "TRUNCATE TABLE ", "SET FOREIGN_KEY_CHECKS = 1");

    private final String disableFkSql;
    private final String truncatePrefix;
    private final String enableFkSql;

    Dialect(String disableFkSql, String truncatePrefix, String enableFkSql) {
        this.disableFkSql = disableFkSql;
        this.truncatePrefix = truncatePrefix;
        this.enableFkSql = enableFkSql;
    }

    /**
     * 建立清空指定資料表的 {@link CleanupPlan}。
     *
     * @param tables 資料表名稱，依序
     * @return 清空計畫
     */
    public CleanupPlan cleanupPlan(List<String> tables) {
        // LinkedHashMap keeps the given table order, so the plan truncates tables in the order
        // they were passed in.
        Map<String, List<String>> tableCleanupSql = new LinkedHashMap<>();
        for (String table : tables) {
            // For example, table pets maps to ["TRUNCATE TABLE pets"].
            tableCleanupSql.put(table, List.of(truncatePrefix + table));
        }
        return new CleanupPlan(List.of(disableFkSql), tableCleanupSql, List.of(enableFkSql));
    }

}
