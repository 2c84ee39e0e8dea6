package ai.dralavik.core.spec.data.model;

import ai.dralavik.core.dialect.CleanupPlan;
import ai.dralavik.core.dialect.Dialect;

import java.util.List;

/**
 * 一個 DataSource 中受測試管理的資料表。
 */
public class DatabaseSchema {

    private final String name;
    private final Dialect dialect;
    private final List<String> tables;

    /**
     * @param name    DataSource 化名（與 bridge 的 schemaMap 中的 key 相同）
     * @param dialect 資料庫方言
     * @param tables  資料表名稱
     */
    public DatabaseSchema(String name, Dialect dialect, List<String> tables) {
        this.name = name;
        this.dialect = dialect;
        // Copied so the table list cannot change after construction; getTables returns this
        // unmodifiable copy.
        this.tables = List.copyOf(tables);
    }

    public String getName() {
        return name;
    }

    public List<String> getTables() {
        return tables;
    }

    /**
     * 取得清空本 schema 所有資料表的計畫。
     */
    public CleanupPlan getCleanupPlan() {
        // Built anew on every call, in table order.
        return dialect.cleanupPlan(tables);
    }

}
