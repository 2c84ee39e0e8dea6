/*
 * Connects a Spring test context to the shared DralaVikBridge singleton. It hands every DataSource
 * bean to the bridge, chooses an HTTP client adapter and passes on an optional Authenticator. It
 * also exposes the bridge's resolver, MockTime, scenario context and instruction adapters as
 * beans. Every method calls DralaVikBridge.getInstance() when Spring invokes it, so setInstance
 * must have run before this configuration is built, or those calls fail with a
 * NullPointerException. The whole class takes effect only when CucumberActiveCondition matches.
 */
package ai.dralavik.spring;

import ai.dralavik.core.context.ScenarioContextAccessor;
import ai.dralavik.core.helper.FeatureArgumentResolver;
import ai.dralavik.core.http.HttpClientAdapter;
import ai.dralavik.spring.auth.Authenticator;
import ai.dralavik.spring.http.MockMvcHttpClientAdapter;
import ai.dralavik.spring.instruction.ApiCallAdapter;
import ai.dralavik.spring.instruction.ApiCallInstruction;
import ai.dralavik.spring.instruction.EntityNonExistenceValidateAdapter;
import ai.dralavik.spring.instruction.EntityNonExistenceValidateInstruction;
import ai.dralavik.spring.instruction.EntitySetupAdapter;
import ai.dralavik.spring.instruction.EntitySetupInstruction;
import ai.dralavik.spring.instruction.EntityValidateAdapter;
import ai.dralavik.spring.instruction.EntityValidateInstruction;
import ai.dralavik.spring.instruction.ResponseValidateAdapter;
import ai.dralavik.spring.instruction.ResponseValidateInstruction;
import ai.dralavik.spring.instruction.TimeControlAdapter;
import ai.dralavik.spring.instruction.TimeControlInstruction;
import ai.dralavik.spring.time.MockTime;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.web.servlet.MockMvc;

/**
 * DralaVik Spring Configuration
 *
 * <p>此設定類別會自動註冊：
 * <ul>
 *   <li>所有 {@link DataSource} bean → 設定到 {@link DralaVikBridge}</li>
 *   <li>{@link FeatureArgumentResolver} bean（來自 bridge 的 resolver）</li>
 *   <li>所有 instruction adapter bean 供 step definitions @Autowired</li>
 *   <li>{@link ScenarioContextAccessor} bean → 委派到 {@link DralaVikBridge}</li>
 * </ul>
 */
@Configuration
@Conditional(CucumberActiveCondition.class)
public class DralaVikSpringConfiguration {

    private static final System.Logger LOG = System.getLogger(DralaVikSpringConfiguration.class.getName());

    // ─── DataSource 自動接線 ──────────────────────────────────────────

    /**
     * 將所有 DataSource bean 依 bean 名稱設定到 DralaVikBridge。
     *
     * <p>bean 名稱直接作為化名；bridge 查找時也會嘗試 "{name}DataSource"。
     *
     * <p>如需自訂 connection 管理，可直接呼叫
     * {@code DralaVikBridge.getInstance().setConnectionSupplier()} 覆寫。
     */
    @Autowired
    public void setDataSources(Map<String, DataSource> dataSources) {
        // Each bean name is used as the key unchanged; a bean named "orderDataSource" is still
        // found for schema "order" through the bridge's "{name}DataSource" fallback, and a
        // TrackingDataSource bean is also registered for dirty-table cleanup.
        for (var entry : dataSources.entrySet()) {
            DralaVikBridge.getInstance().setDataSource(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 自動偵測並註冊 HttpClientAdapter（供 {@code ApiCall} 使用）。
     *
     * <p>搜尋順序：
     * <ol>
     *   <li>自訂 {@link HttpClientAdapter} bean</li>
     *   <li>{@link MockMvc} bean（包裝為 {@link MockMvcHttpClientAdapter}）</li>
     *   <li>{@code TestRestTemplate} bean（透過反射偵測）</li>
     * </ol>
     */
    @Autowired
    public void autoDetectHttpClient(ApplicationContext ctx) {
        // The three tiers are tried in order and each success returns at once, so a custom adapter
        // bean beats MockMvc, and MockMvc beats TestRestTemplate. getBean throws
        // NoSuchBeanDefinitionException, or its subclass NoUniqueBeanDefinitionException when
        // several beans match, and either one moves on to the next tier.
        var bridge = DralaVikBridge.getInstance();
        // 第一層：HttpClientAdapter bean
        try {
            var httpClient = ctx.getBean(HttpClientAdapter.class);
            // The client must be on the bridge before the first newScenario, because the bridge
            // builds its instructions once and creates ApiCall only if a client is present at that
            // moment.
            bridge.setHttpClient(httpClient);
            LOG.log(System.Logger.Level.INFO, "[DralaVik] 使用自訂 HttpClientAdapter bean: {0}",
                httpClient.getClass().getSimpleName());
            return;
        } catch (NoSuchBeanDefinitionException e) {
            // 降低至下一層
        }
        // 第二層：MockMvc bean
        try {
            var mockMvc = ctx.getBean(MockMvc.class);
            bridge.setHttpClient(new MockMvcHttpClientAdapter(mockMvc));
            LOG.log(System.Logger.Level.INFO, "[DralaVik] 自動偵測到 MockMvc，使用 MockMvcHttpClientAdapter");
            return;
        } catch (NoSuchBeanDefinitionException e) {
            // 降低至下一層
        }
        // 第三層：TestRestTemplate bean（類別可能不在 classpath 上）
        try {
            // The class is looked up by name, so this code runs without spring-boot-test on the
            // classpath; ClassNotFoundException simply skips this tier.
            Class<?> trtClass = Class.forName("org.springframework.boot.test.web.client.TestRestTemplate");
            Object trt = ctx.getBean(trtClass);
            // 透過反射建立 adapter 以避免直接依賴
            Class<?> adapterClass = Class.forName("ai.dralavik.spring.http.TestRestTemplateHttpClientAdapter");
            // Takes the first public constructor and passes the template as its only argument;
            // reflective failures such as InvocationTargetException are logged below and then fall
            // through to the final warning.
            HttpClientAdapter adapter = (HttpClientAdapter) adapterClass.getConstructors()[0].newInstance(trt);
            bridge.setHttpClient(adapter);
            LOG.log(System.Logger.Level.INFO, "[DralaVik] 自動偵測到 TestRestTemplate，使用 TestRestTemplateHttpClientAdapter");
            return;
        } catch (ClassNotFoundException | NoSuchBeanDefinitionException e) {
            // 類別或 bean 未找到 — 未配置 HTTP 客戶端
        } catch (ReflectiveOperationException e) {
            LOG.log(System.Logger.Level.WARNING, "[DralaVik] TestRestTemplate Adapter 建立失敗: {0}", e.getMessage());
        }
        // Reached only when no tier succeeded, so this method sets no client and the bridge
        // creates no ApiCall unless a client is set some other way before the first scenario.
        LOG.log(System.Logger.Level.WARNING, "[DralaVik] 未偵測到可用的 HTTP 測試框架（MockMvc / TestRestTemplate）。ApiCall 指令將無法使用。");
    }

    /**
     * 若有 Authenticator bean，將其設定到 DralaVikBridge。
     */
    @Autowired(required = false)
    public void setAuthenticator(Authenticator authenticator) {
        // The guard keeps an authenticator already set on the bridge from being replaced, since
        // the bridge turns null into a fresh DefaultAuthenticator.
        if (authenticator != null) {
            DralaVikBridge.getInstance().setAuthenticator(authenticator);
        }
    }

    // ─── Bridge resolver ────────────

    @Bean
    public FeatureArgumentResolver featureArgumentResolver() {
        // Returns whatever initialize stored, so the bean is null if the bridge was not
        // initialized before this configuration was built.
        return DralaVikBridge.getInstance().getResolver();
    }

    // ─── MockTime（來自 bridge） ───────────────────────────

    /**
     * 將 bridge 的 MockTime 註冊為 Spring bean。
     */
    @Bean
    public MockTime mockTime() {
        // The value is captured once when the bean is created, so a later setMockTime on the
        // bridge does not change this bean. The default set by initialize reads resolver.getNow()
        // in UTC on each call.
        return DralaVikBridge.getInstance().getMockTime();
    }

    // ─── ScenarioContextAccessor（從 bridge 的 ThreadLocal context 委派） ──

    /**
     * 將 {@link ScenarioContextAccessor} 實作為 Spring bean。
     *
     * <p>委派到 {@link DralaVikBridge#currentContext()}（每 thread ScenarioContext）。
     */
    @Bean
    public ScenarioContextAccessor scenarioContextAccessor() {
        // The context is looked up on every call, not when the bean is created, so one bean serves
        // each scenario. The calling thread's context is used first, otherwise the one from the
        // latest newScenario; outside a scenario the call throws IllegalStateException.
        var bridge = DralaVikBridge.getInstance();
        return new ScenarioContextAccessor() {
            @Override
            public void putObject(String key, Object value) {
                bridge.currentContext().putObject(key, value);
            }

            @Override
            public Object get(String key) {
                return bridge.currentContext().get(key);
            }
        };
    }

    // ─── Instruction adapter bean 供 step definitions 使用 ────────────

    @Bean
    public TimeControlInstruction timeControlInstruction() {
        var bridge = DralaVikBridge.getInstance();
        // Adapters receive a method reference rather than the instruction, because the bridge's
        // instruction fields stay null until the first newScenario and return to null after reset;
        // each call reads the current value.
        return new TimeControlAdapter(bridge::getTimeControl);
    }

    @Bean
    public EntitySetupInstruction entitySetupInstruction() {
        var bridge = DralaVikBridge.getInstance();
        return new EntitySetupAdapter(bridge::getEntitySetup);
    }

    @Bean
    public EntityValidateInstruction entityValidateInstruction() {
        var bridge = DralaVikBridge.getInstance();
        return new EntityValidateAdapter(bridge::getEntityValidate);
    }

    @Bean
    public EntityNonExistenceValidateInstruction entityNonExistenceValidateInstruction() {
        var bridge = DralaVikBridge.getInstance();
        return new EntityNonExistenceValidateAdapter(bridge::getEntityNonExistenceValidate);
    }

    @Bean
    public ApiCallInstruction apiCallInstruction() {
        var bridge = DralaVikBridge.getInstance();
        // getApiCall still returns null after initialization when no HTTP client had been set by
        // the first newScenario.
        return new ApiCallAdapter(bridge::getApiCall);
    }

    @Bean
    public ResponseValidateInstruction responseValidateInstruction() {
        var bridge = DralaVikBridge.getInstance();
        // This bean wraps only the data-table validator; the bridge's JsonResponseValidate is not
        // exposed as a bean by this configuration.
        return new ResponseValidateAdapter(bridge::getDataTableResponseValidate);
    }
}
