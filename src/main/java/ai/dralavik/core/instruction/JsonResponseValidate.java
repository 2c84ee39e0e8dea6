/*
 * Keeps the resolver, the scenario-context supplier and the API spec passed to its constructor,
 * the same three collaborators that DataTableResponseValidate takes to check stored responses.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.context.ScenarioContext;
import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.spec.api.model.ApiSpec;

import java.util.function.Supplier;

/**
 * 以 JSON 驗證 API 回應的指令；bridge 建立它，但目前沒有任何步驟呼叫它。
 */
public class JsonResponseValidate {

    private final ISAFeatureArgumentResolver resolver;
    private final Supplier<ScenarioContext> context;
    private final ApiSpec apiSpec;

    public JsonResponseValidate(ISAFeatureArgumentResolver resolver, Supplier<ScenarioContext> context,
                                ApiSpec apiSpec) {
        this.resolver = resolver;
        this.context = context;
        this.apiSpec = apiSpec;
    }

}
