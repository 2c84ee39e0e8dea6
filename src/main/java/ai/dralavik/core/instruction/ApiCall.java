package ai.dralavik.core.instruction;

import ai.dralavik.core.context.ScenarioContext;
import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.http.HttpClientAdapter;
import ai.dralavik.core.http.TestRequest;
import ai.dralavik.core.http.TestResponse;
import ai.dralavik.core.spec.api.model.ApiOperation;
import ai.dralavik.core.spec.api.model.ApiSpec;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.cucumber.datatable.DataTable;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 依 summary 呼叫 API，並將回應存入 scenario context。
 *
 * <p>路徑中的 {@code {name}} 取同名儲存格；其餘儲存格在 GET、DELETE 時作為 query 參數，
 * 其他方法時組成一個 JSON 物件作為 body。
 */
public class ApiCall {

    /**
     * One shared mapper; Jackson's ObjectMapper is thread-safe once configured, and this one is
     * never reconfigured.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final ISAFeatureArgumentResolver resolver;
    private final Supplier<ScenarioContext> context;
    private final HttpClientAdapter httpClient;
    private final ApiSpec apiSpec;
    private final String timeFormat;

    /**
     * @param timeFormat 時間值送出時所用的 {@link DateTimeFormatter} 格式
     */
    public ApiCall(ISAFeatureArgumentResolver resolver, Supplier<ScenarioContext> context,
                   HttpClientAdapter httpClient, ApiSpec apiSpec, String timeFormat) {
        this.resolver = resolver;
        this.context = context;
        this.httpClient = httpClient;
        this.apiSpec = apiSpec;
        this.timeFormat = timeFormat;
    }

    /**
     * 以 actor 的 token（{@code Authorization: Bearer <token>}）呼叫 API。
     */
    public void invokeWithActor(DataTable dataTable, String summary, Supplier<String> token) throws Exception {
        // token.get() runs once per call, at the time of the call.
        invoke(dataTable, summary, token.get());
    }

    /**
     * 不帶 token 呼叫 API。
     */
    public void invokeWithoutActor(DataTable dataTable, String summary) throws Exception {
        invoke(dataTable, summary, null);
    }

    /**
     * scenario context 中存放某個 API 回應的 key。
     */
    static String responseKey(String summary) {
        // Keyed by summary only, so a second call to the same API replaces the earlier response.
        return "response:" + summary;
    }

    private void invoke(DataTable dataTable, String summary, String token) throws Exception {
        ApiOperation operation = apiSpec.find(summary);
        // Upper-cased so "get" in the spec still matches the GET/DELETE check below.
        String method = operation.getMethod().toUpperCase(Locale.ROOT);
        String path = operation.getPath();
        // LinkedHashMap keeps the table's order in the body and accepts null values.
        Map<String, Object> params = new LinkedHashMap<>();
        for (var cell : DataRow.resolve(dataTable, resolver).entrySet()) {
            Object value = cell.getValue();
            if (value instanceof ZonedDateTime time) {
                // Times are sent as text in timeFormat, e.g. "yyyy/MM/dd HH:mm" turns 09:30 on 1
                // March 2024 into "2024/03/01 09:30".
                value = DateTimeFormatter.ofPattern(timeFormat).format(time);
            }
            String variable = "{" + cell.getKey() + "}";
            // A cell named after a path variable is used only in the path and goes into neither
            // the query nor the body.
            if (path.contains(variable)) {
                // Inserted as it is: both adapters encode the URL they are given, so encoding here
                // too would send "%20" as "%2520".
                path = path.replace(variable, String.valueOf(value));
            } else {
                params.put(cell.getKey(), value);
            }
        }

        Map<String, List<String>> headers = new LinkedHashMap<>();
        if (token != null) {
            headers.put("Authorization", List.of("Bearer " + token));
        }
        Map<String, String> queryParams = new LinkedHashMap<>();
        String body = null;
        // Only GET and DELETE use query parameters; every other method sends all remaining cells
        // as JSON.
        if (method.equals("GET") || method.equals("DELETE")) {
            // A null cell means the parameter is left out.
            params.forEach((name, value) -> {
                if (value != null) {
                    queryParams.put(name, String.valueOf(value));
                }
            });
        } else {
            headers.put("Content-Type", List.of("application/json"));
            // Null cells stay in the body as JSON null, and a table with only path cells still
            // sends "{}".
            body = JSON.writeValueAsString(params);
        }

        TestResponse response = httpClient.execute(new TestRequest(method, path, headers, queryParams, body));
        // Stored only after execute returns; if sending throws, an earlier response under this key
        // stays.
        context.get().putObject(responseKey(summary), response);
    }

}
