package ai.dralavik.spring;

import ai.dralavik.core.context.ScenarioContext;
import ai.dralavik.core.dialect.CleanupPlan;
import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.http.HttpClientAdapter;
import ai.dralavik.core.instruction.ApiCall;
import ai.dralavik.core.instruction.DataTableResponseValidate;
import ai.dralavik.core.instruction.EntityNonExistenceValidate;
import ai.dralavik.core.instruction.EntitySetup;
import ai.dralavik.core.instruction.EntityValidate;
import ai.dralavik.core.instruction.JsonResponseValidate;
import ai.dralavik.core.instruction.TimeControl;
import ai.dralavik.core.spec.api.model.ApiSpec;
import ai.dralavik.core.spec.data.model.DatabaseSchema;
import ai.dralavik.spring.auth.Authenticator;
import ai.dralavik.spring.auth.DefaultAuthenticator;
import ai.dralavik.spring.time.MockTime;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.sql.DataSource;

/**
 * DralaVik Spring Boot 共享狀態枢紐
 *
 * <p>使用 static singleton 存取模式，透過 {@link #setInstance} 設定、{@link #getInstance} 取得。
 *
 * <p><b>DataSource 設定</b>：透過 {@link #setDataSource(String, DataSource)} 設定，
 * 內部自動將 DataSource 轉換為 {@code connectionSupplier} 供所有 instruction 使用。
 *
 * <p><b>自動清空</b>：透過 {@link #endScenario()} 自動對所有 schema 執行清空。
 */
public class DralaVikBridge {

    private static final System.Logger LOG = System.getLogger(DralaVikBridge.class.getName());

    /** singleton 實例 */
    private static volatile DralaVikBridge instance;

    // ─── 初始化 ─────────────────────────────────────────────────────

    /**
     * 取得共享 bridge 實例。
     */
    public static DralaVikBridge getInstance() {
        // Returns null until setInstance has been called; the Spring configuration dereferences
        // this without checking, so the bridge must be set before the context is built.
        return instance;
    }

    /**
     * 設定共享 bridge 實例。
     */
    public static void setInstance(DralaVikBridge bridge) {
        instance = bridge;
    }

    // ─── 欄位 ─────────────────────────────────────────────────────

    /** 具名 JDBC Connection Supplier 映射表，key = DataSource 名稱 */
    private final Map<String, Supplier<Connection>> connectionSupplierMap = new ConcurrentHashMap<>();

    /** 具名 TrackingDataSource 映射表，key = DataSource 名稱 */
    private final Map<String, TrackingDataSource> trackingMap = new ConcurrentHashMap<>();

    /** HTTP 客戶端適配器（null = 不建立 ApiCall） */
    private volatile HttpClientAdapter httpClient;

    /** 認證器（預設 = DefaultAuthenticator） */
    private volatile Authenticator authenticator = new DefaultAuthenticator();

    /** MockTime（initialize 時預設為 resolver.getNow() 的 UTC 時間） */
    private volatile MockTime mockTime;

    /** 當前 scenario context（thread-safe） */
    private final ThreadLocal<ScenarioContext> scenarioContext = new ThreadLocal<>();

    /** 共享 context（ThreadLocal 取不到時的 fallback） */
    private volatile ScenarioContext sharedContext;

    // ─── 指令實例（由 initInstructions 建立） ────────────────────────────

    private ISAFeatureArgumentResolver resolver;
    private Map<String, DatabaseSchema> schemaMap;
    private ApiSpec apiSpec;
    private String timeFormat;
    private volatile TimeControl timeControl;
    private volatile EntitySetup entitySetup;
    private volatile EntityValidate entityValidate;
    private volatile EntityNonExistenceValidate entityNonExistenceValidate;
    private volatile ApiCall apiCall;
    private volatile DataTableResponseValidate dataTableResponseValidate;
    private volatile JsonResponseValidate jsonResponseValidate;
    private volatile boolean instructionsInitialized = false;

    // ─── 初始化 ──────────────────────────────────────────────

    /**
     * 初始化 bridge。
     *
     * <p>註冊必要依賴，以便首次 {@link #newScenario()} 時建立 instruction。
     *
     * @param resolver      參數解析器
     * @param schemaMap     DataSource 名稱到 schema 的映射（化名 → schema）
     * @param apiSpec       API 規格
     * @param timeFormat    API 呼叫用的時間格式
     */
    public void initialize(
            ISAFeatureArgumentResolver resolver,
            Map<String, DatabaseSchema> schemaMap,
            ApiSpec apiSpec,
            String timeFormat) {

        this.resolver = resolver;
        this.schemaMap = schemaMap;
        this.apiSpec = apiSpec;
        this.timeFormat = timeFormat;
        // The default MockTime is a lambda, so it reads resolver.getNow() on each call rather than
        // freezing one instant; the result is always converted to UTC.
        this.mockTime = () -> resolver.getNow().withZoneSameInstant(ZoneOffset.UTC);

        LOG.log(System.Logger.Level.INFO, "DralaVikBridge initialized");
    }

    // ─── ScenarioContext ─────────────────────────────────────────

    /**
     * 取得當前 scenario context（thread-safe）。
     *
     * <p>優先使用 ThreadLocal，
     * 若當前 thread 沒有 context 則 fallback 到 {@link #sharedContext}。
     */
    public ScenarioContext currentContext() {
        // The ThreadLocal wins over sharedContext, so a thread that called newScenario sees its
        // own context even after another thread replaced the shared one.
        ScenarioContext ctx = scenarioContext.get();
        if (ctx == null) {
            // Threads that never called newScenario, such as request-handling threads, fall back
            // to the most recently created context.
            ctx = sharedContext;
        }
        if (ctx == null) {
            throw new IllegalStateException(
                    "ScenarioContext 尚未初始化。請確認 newScenario() 已被呼叫。");
        }
        return ctx;
    }

    /**
     * 建立新的 scenario context。
     *
     * <p>同時設定 ThreadLocal 和 sharedContext，確保
     * 後續 {@link #currentContext()} 能取到正確的 context。
     */
    public void newScenario() {
        ScenarioContext ctx = new ScenarioContext();
        // Both slots get the same object, so the calling thread and any fallback thread read and
        // write one context until endScenario.
        scenarioContext.set(ctx);
        sharedContext = ctx;

        // 首次呼叫時，使用已設定的 resolver/schemaMap 初始化 instruction
        if (!instructionsInitialized) {
            // Instructions are built once per bridge lifetime, and reset() clears the flag. HTTP
            // client, resolver or schema changes made after this point are not seen until reset.
            initInstructions();
        }
    }

    /**
     * 重設 scenario context 並清空所有設定的 DataSource 資料。
     * 清空用的 SQL 來自 {@link CleanupPlan}。
     *
     * <p>有 {@link TrackingDataSource} 時，只清空被記錄為「被寫入」的資料表。
     */
    public void endScenario() {
        ScenarioContext ctx = scenarioContext.get();
        if (ctx != null) {
            // Only the calling thread's context is reset. A context reachable only through
            // sharedContext is dropped without reset.
            ctx.reset();
        }
        scenarioContext.remove();
        sharedContext = null;

        // 清空所有設定的 DataSource（僅清空 dirty tables）
        truncateAllTables();
    }

    // ─── 內部初始化 ──────────────────────────────────────────

    /**
     * 使用已設定的 resolver 和 schemaMap 初始化所有 instruction。
     *
     * <p>同步以防止並行場景建立重複實例。
     */
    private synchronized void initInstructions() {
        // Checked again under the lock, because newScenario tests the flag without holding it.
        if (instructionsInitialized) {
            return;
        }

        // Copied so later changes to the caller's map do not alter the list the instructions hold;
        // schemaMap must be non-null here or this throws.
        List<DatabaseSchema> schemaList = new ArrayList<>(schemaMap.values());

        timeControl = new TimeControl(resolver);
        // The instructions receive a method reference, not a connection, so DataSources registered
        // after initialisation are still found at call time.
        entitySetup = new EntitySetup(resolver, schemaList, this::getConnection);
        entityValidate = new EntityValidate(resolver, schemaList, this::getConnection);
        entityNonExistenceValidate = new EntityNonExistenceValidate(
                resolver, schemaList, this::getConnection);

        dataTableResponseValidate = new DataTableResponseValidate(
                resolver,
                this::currentContext,
                apiSpec);
        jsonResponseValidate = new JsonResponseValidate(
                resolver,
                this::currentContext,
                apiSpec);

        LOG.log(System.Logger.Level.INFO, "Instructions initialized");

        // ApiCall exists only if an HTTP client was set before the first newScenario; otherwise
        // getApiCall returns null until reset.
        if (httpClient != null) {
            apiCall = new ApiCall(
                    resolver,
                    this::currentContext,
                    httpClient,
                    apiSpec,
                    timeFormat);
            LOG.log(System.Logger.Level.INFO, "ApiCall initialized with {0}",
                httpClient.getClass().getSimpleName());
        }

        // The flag is set last, so an exception above leaves it false and the next newScenario
        // retries from the start.
        instructionsInitialized = true;
    }

    // ─── 指令存取器 ─────────────────────────────────────────

    public TimeControl getTimeControl() {
        return timeControl;
    }

    public EntitySetup getEntitySetup() {
        return entitySetup;
    }

    public EntityValidate getEntityValidate() {
        return entityValidate;
    }

    public EntityNonExistenceValidate getEntityNonExistenceValidate() {
        return entityNonExistenceValidate;
    }

    public ApiCall getApiCall() {
        return apiCall;
    }

    public DataTableResponseValidate getDataTableResponseValidate() {
        return dataTableResponseValidate;
    }

    public JsonResponseValidate getJsonResponseValidate() {
        return jsonResponseValidate;
    }

    public ISAFeatureArgumentResolver getResolver() {
        return resolver;
    }

    public Map<String, DatabaseSchema> getSchemaMap() {
        return schemaMap;
    }

    public ApiSpec getApiSpec() {
        return apiSpec;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    // ─── 具名 DataSource 管理 ──────────────────────────────────────

    /**
     * 設定具名 JDBC Connection Supplier。
     *
     * @param name 化名（對應 schema 名稱或 "default"）
     * @param supplier JDBC Connection 提供者。null removes the supplier.
     */
    public void setConnectionSupplier(String name, Supplier<Connection> supplier) {
        if (supplier == null) {
            connectionSupplierMap.remove(name);
        } else {
            connectionSupplierMap.put(name, supplier);
        }
    }

    /**
     * 設定具名 DataSource（內部自動轉換為 connectionSupplier）。
     *
     * @param name 化名（對應 schema 名稱或 "default"）
     * @param dataSource DataSource，或 null 以清除
     */
    public void setDataSource(String name, DataSource dataSource) {
        if (dataSource == null) {
            connectionSupplierMap.remove(name);
            trackingMap.remove(name);
        } else {
            if (dataSource instanceof TrackingDataSource tracking) {
                trackingMap.put(name, tracking);
            }
            // Each call opens a new connection from the DataSource, and the caller owns closing
            // it. The checked SQLException is wrapped so the lambda fits Supplier.
            connectionSupplierMap.put(name, () -> {
                try {
                    return dataSource.getConnection();
                } catch (SQLException e) {
                    throw new RuntimeException(
                            "Failed to get JDBC connection from DataSource '" + name + "'", e);
                }
            });
        }
    }

    /**
     * 取得具名的 connection supplier。
     */
    public Supplier<Connection> getConnectionSupplier(String name) {
        return connectionSupplierMap.get(name);
    }

    /**
     * 取得所有具名 connection supplier。
     */
    public Map<String, Supplier<Connection>> getConnectionSupplierMap() {
        // This returns the live concurrent map, not a copy, so callers can change the
        // registrations.
        return connectionSupplierMap;
    }

    /**
     * 取得所有已註冊的具名 DataSource 名稱。
     */
    public Set<String> getDataSourceNames() {
        // The key set is a live view and changes as suppliers are added or removed.
        return connectionSupplierMap.keySet();
    }

    // ─── 預設 DataSource 便利方法（key = "default"） ───

    /**
     * 設定預設 connection supplier（key = "default"）。
     */
    public void setConnectionSupplier(Supplier<Connection> supplier) {
        setConnectionSupplier("default", supplier);
    }

    /**
     * 設定預設 DataSource（key = "default"）。
     */
    public void setDataSource(DataSource dataSource) {
        setDataSource("default", dataSource);
    }

    /**
     * 取得預設 connection supplier（key = "default"）。
     */
    public Supplier<Connection> getConnectionSupplier() {
        return getConnectionSupplier("default");
    }

    /**
     * 取得指定 DataSource 名稱的 JDBC Connection（供 instruction lambda 使用）。
     *
     * <p>找不到同名 supplier 時，先試 "{name}DataSource"，
     * 且當只有一個 schema 和一個 supplier 時，會自動使用該 supplier。
     *
     * @param dataSourceName 化名（對應 schema 名稱或 "default"）
     * @return JDBC Connection
     * @throws IllegalStateException 當找不到 supplier 時
     */
    public Connection getConnection(String dataSourceName) {
        Supplier<Connection> supplier = getConnectionSupplier(dataSourceName);
        if (supplier == null) {
            // Fallback lookup applies only when no supplier is registered under the exact name.
            supplier = findMatchingConnectionSupplier(dataSourceName);
        }
        if (supplier == null) {
            throw new IllegalStateException(
                    "[DralaVikBridge] ConnectionSupplier 未初始化。DataSource='" + dataSourceName
                    + "'，請確認已設定。可用的 DataSource: " + getDataSourceNames());
        }
        return supplier.get();
    }

    /**
     * 找到匹配的 supplier：先試 "{name}DataSource"，再試唯一的 supplier。
     */
    private Supplier<Connection> findMatchingConnectionSupplier(String dsName) {
        // A schema alias "orders" matches a Spring bean named "ordersDataSource".
        String beanName = dsName + "DataSource";
        if (connectionSupplierMap.containsKey(beanName)) {
            return connectionSupplierMap.get(beanName);
        }
        // 當只有一個 schema 和一個 supplier 時，使用它
        if (schemaMap != null && schemaMap.size() == 1
                && connectionSupplierMap.size() == 1) {
            return connectionSupplierMap.values().iterator().next();
        }
        return null;
    }

    // ─── HTTP Client 管理 ──────────────────────────────────────────

    /**
     * 設定 HTTP 客戶端適配器。
     *
     * @param client HttpClientAdapter 實例
     */
    public void setHttpClient(HttpClientAdapter client) {
        this.httpClient = client;
    }

    /**
     * 取得 HTTP 客戶端適配器。
     */
    public HttpClientAdapter getHttpClient() {
        return httpClient;
    }

    // ─── Authenticator 管理 ────────────────────────────────────────

    /**
     * 設定 authenticator。
     *
     * @param auth Authenticator 實例，或 null 以使用預設（null 安全）
     */
    public void setAuthenticator(Authenticator auth) {
        // The field is never null, so callers of getAuthenticator need no null check.
        this.authenticator = auth != null ? auth : new DefaultAuthenticator();
    }

    /**
     * 取得 authenticator。
     */
    public Authenticator getAuthenticator() {
        return authenticator;
    }

    // ─── MockTime 管理 ─────────────────────────────────────────────

    /**
     * 設定 MockTime 覆寫。
     *
     * @param mt MockTime 實例
     */
    public void setMockTime(MockTime mt) {
        this.mockTime = mt;
    }

    /**
     * 取得 MockTime。
     */
    public MockTime getMockTime() {
        return mockTime;
    }

    // ─── 清空 ─────────────────────────────────────────────────────

    /**
     * 清空所有設定的 DataSource 中被寫入的資料表。
     * 從 CleanupPlan 取得 SQL 陳述並執行。
     *
     * <p>有 {@link TrackingDataSource} 時，只清空被記錄為 dirty 的資料表；
     * 沒有 dirty table 的 schema 將被跳過。
     *
     * <p>每個 DataSource 的清空以 {@link CompletableFuture#runAsync} 並行執行，
     * 各自使用獨立的 connection，並等待全部完成。
     */
    private void truncateAllTables() {
        if (schemaMap == null || schemaMap.isEmpty()) {
            return;
        }

        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (var entry : schemaMap.entrySet()) {
            String dsName = entry.getKey();
            DatabaseSchema schema = entry.getValue();
            CleanupPlan plan = schema.getCleanupPlan();
            if (plan == null) {
                continue;
            }

            // 取得此 schema 的 dirty tables
            TrackingDataSource tracking = trackingMap.get(dsName);
            if (tracking == null) {
                tracking = findMatchingTracking(dsName);
            }
            // A null dirtyTables means no tracking, so every table in the plan is cleaned. An
            // empty set means tracking found no writes.
            Set<String> dirtyTables = tracking != null ? tracking.getDirtyTables() : null;

            // 若有 tracking 且沒有 dirty tables，則跳過清空
            if (dirtyTables != null && dirtyTables.isEmpty()) {
                if (tracking != null) {
                    tracking.clearDirtyTables();
                }
                // A schema with tracking and no writes skips cleanup and opens no connection.
                continue;
            }

            // 取得此 schema 的 connection supplier
            Supplier<Connection> connSupplier = getConnectionSupplier(dsName);
            if (connSupplier == null) {
                connSupplier = findMatchingConnectionSupplier(dsName);
                if (connSupplier == null) {
                    continue;
                }
            }

            // 在清空前快照並清除 dirty tables（並發安全）
            final Set<String> dirtySnapshot = dirtyTables != null ? Set.copyOf(dirtyTables) : null;
            if (tracking != null) {
                tracking.clearDirtyTables();
            }

            final Supplier<Connection> finalConnSupplier = connSupplier;
            futures.add(CompletableFuture.runAsync(() -> {
                try (Connection conn = finalConnSupplier.get();
                     Statement stmt = conn.createStatement()) {

                    int cleanedCount = 0;

                    // 計算將被清空的資料表數量（用於禁用/啟用 FK 檢查）
                    for (var tableEntry : plan.getTableCleanupSql().entrySet()) {
                        String tableName = tableEntry.getKey();
                        // Names are lowercased before the lookup, so the tracker is expected to
                        // record table names in lower case.
                        if (dirtySnapshot != null && !dirtySnapshot.contains(tableName.toLowerCase())) {
                            continue;
                        }
                        cleanedCount++;
                    }

                    // When nothing matches, the FK disable and enable statements are skipped as
                    // well.
                    if (cleanedCount > 0) {
                        // 禁用外鍵檢查以安全執行 DELETE/TRUNCATE
                        for (String sql : plan.getDisableFkSql()) {
                            // FK checks are disabled first and re-enabled last, inside one batch
                            // on one connection, so deletes can run in any order regardless of
                            // references.
                            stmt.addBatch(sql);
                        }

                        // 清空資料表
                        for (var tableEntry : plan.getTableCleanupSql().entrySet()) {
                            String tableName = tableEntry.getKey();
                            if (dirtySnapshot != null && !dirtySnapshot.contains(tableName.toLowerCase())) {
                                continue;
                            }
                            for (String sql : tableEntry.getValue()) {
                                stmt.addBatch(sql);
                            }
                        }

                        // 重新啟用外鍵檢查
                        for (String sql : plan.getEnableFkSql()) {
                            stmt.addBatch(sql);
                        }

                        // The whole batch goes in one round trip. Any failure is logged below and
                        // not rethrown, so one DataSource failing does not stop the others or end
                        // the scenario.
                        stmt.executeBatch();
                    }

                    LOG.log(System.Logger.Level.DEBUG,
                            "已清空 DataSource ''{0}'' 的 {1}/{2} 個資料表",
                            dsName, cleanedCount, plan.getTableCleanupSql().size());
                } catch (Exception e) {
                    LOG.log(System.Logger.Level.WARNING,
                            "清空 DataSource ''{0}'' 資料表時發生錯誤: {1}", dsName, e.getMessage());
                }
            }));
        }

        // 等待所有清空操作完成
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).join();
    }

    /**
     * 找到匹配 schema 名稱的 TrackingDataSource。
     */
    private TrackingDataSource findMatchingTracking(String dsName) {
        String beanName = dsName + "DataSource";
        if (trackingMap.containsKey(beanName)) {
            return trackingMap.get(beanName);
        }
        // 當只有一個 schema 和一個 tracking 時，使用它
        if (schemaMap != null && schemaMap.size() == 1
                && trackingMap.size() == 1) {
            // This uses the same single-entry rule as findMatchingConnectionSupplier, so tracking
            // and connection resolve to the same DataSource.
            return trackingMap.values().iterator().next();
        }
        return null;
    }

    // ─── 重設 ─────────────────────────────────────────────────────

    /**
     * 重設所有內部狀態。
     */
    public void reset() {
        // The instance fields resolver, schemaMap, apiSpec and timeFormat are kept, so the next
        // newScenario rebuilds instructions from the last initialize call.
        connectionSupplierMap.clear();
        trackingMap.clear();
        httpClient = null;
        authenticator = new DefaultAuthenticator();
        // mockTime becomes null, not the resolver-based default, until initialize or setMockTime
        // runs again.
        mockTime = null;
        sharedContext = null;
        instructionsInitialized = false;
        timeControl = null;
        entitySetup = null;
        entityValidate = null;
        entityNonExistenceValidate = null;
        apiCall = null;
        dataTableResponseValidate = null;
        jsonResponseValidate = null;
    }
}
