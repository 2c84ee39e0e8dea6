/*
 * Wraps a DataSource so that every connection it hands out is a proxy that inspects the SQL text
 * passed to prepare, execute and addBatch methods. Statements returned by createStatement are
 * proxied the same way. Write statements add their table name to a shared concurrent set, which
 * callers read with getDirtyTables and reset with clearDirtyTables.
 */
package ai.dralavik.spring;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * 記錄被寫入資料表的 DataSource 包裝。
 *
 * <p>其 connection 準備或執行的每個 INSERT / UPDATE / DELETE / MERGE / REPLACE，
 * 都會記下資料表名稱（小寫、去除 schema 前綴與引號）。{@link DralaVikBridge#endScenario()}
 * 只清空這些資料表。
 *
 * <p>用法：將受測專案的 DataSource bean 包裝為 {@code new TrackingDataSource(dataSource)}。
 */
public class TrackingDataSource extends DelegatingDataSource {

    /** 寫入語句與其資料表名稱（group 1） */
    private static final Pattern WRITE = Pattern.compile(
            "^\\s*(?:INSERT\\s+(?:IGNORE\\s+)?(?:INTO\\s+)?|REPLACE\\s+(?:INTO\\s+)?|MERGE\\s+INTO\\s+"
                    + "|UPDATE\\s+(?:IGNORE\\s+)?|DELETE\\s+FROM\\s+)([`\"\\w.]+)",
            Pattern.CASE_INSENSITIVE);

    /** 帶 SQL 文字的 Connection / Statement 方法 */
    private static final Pattern SQL_METHOD = Pattern.compile("prepare.*|execute.*|addBatch");

    /**
     * A concurrent set, because connections used on different threads may record tables at the
     * same time.
     */
    private final Set<String> dirtyTables = ConcurrentHashMap.newKeySet();

    public TrackingDataSource(DataSource targetDataSource) {
        super(targetDataSource);
    }

    @Override
    public Connection getConnection() throws SQLException {
        return track(super.getConnection(), Connection.class);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return track(super.getConnection(username, password), Connection.class);
    }

    /**
     * 取得自上次清除後被寫入的資料表（小寫）。
     */
    public Set<String> getDirtyTables() {
        // A read-only view, not a copy: it reflects later writes and clears.
        return Collections.unmodifiableSet(dirtyTables);
    }

    /**
     * 清除記錄。
     */
    public void clearDirtyTables() {
        dirtyTables.clear();
    }

    /**
     * 包裝 Connection 或 Statement：記錄傳入的 SQL，並包裝 createStatement 回傳的 Statement。
     */
    private <T> T track(T target, Class<T> type) {
        // The proxy implements only the given interface, so callers see a plain Connection or
        // Statement.
        return type.cast(Proxy.newProxyInstance(TrackingDataSource.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    // Only calls whose first argument is a String and whose name matches are
                    // recorded, for example prepareStatement(sql) or executeUpdate(sql). Recording
                    // happens before the call runs, so a statement that later fails is still
                    // recorded.
                    if (args != null && args.length > 0 && args[0] instanceof String sql
                            && SQL_METHOD.matcher(method.getName()).matches()) {
                        record(sql);
                    }
                    Object result;
                    try {
                        result = method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Rethrowing the cause gives callers the original SQLException instead of
                        // the reflection wrapper.
                        throw e.getCause();
                    }
                    // Prepared statements were recorded when prepared; a plain statement gets its
                    // SQL only when it runs, so it is wrapped too.
                    return method.getName().equals("createStatement")
                            ? track((Statement) result, Statement.class) : result;
                }));
    }

    private void record(String sql) {
        Matcher matcher = WRITE.matcher(sql);
        // For example, "insert into `app`.`Pets` (id) ..." captures `app`.`Pets`, drops the quotes
        // to get app.Pets, and records pets; text that does not start with a write keyword is
        // ignored.
        if (matcher.find()) {
            String name = matcher.group(1).replaceAll("[`\"]", "");
            dirtyTables.add(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        }
    }

}
