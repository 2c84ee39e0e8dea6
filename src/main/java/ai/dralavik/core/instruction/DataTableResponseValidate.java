/*
 * Checks the response that ApiCall stored in the scenario context under the same summary. It
 * checks the status code first, then, when a table is given, reads each header as a JSON path into
 * the body. Values are compared as strings, so a resolved Long 5 matches a JSON number 5.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.context.ScenarioContext;
import ai.dralavik.core.helper.ISAFeatureArgumentResolver;
import ai.dralavik.core.http.TestResponse;
import ai.dralavik.core.spec.api.model.ApiSpec;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import io.cucumber.datatable.DataTable;

import java.util.function.Supplier;

/**
 * 以 DataTable 驗證本 scenario 中某個 API 的最後一次回應。
 *
 * <p>每個表頭是 body 中的 JSON path（例如 {@code name}、{@code items[0].id}），
 * 以實際值與解析後期望值的字串形式比較。
 */
public class DataTableResponseValidate {

    /** 不存在的 path 讀為 null，而非拋出例外 */
    private static final Configuration JSON_PATH =
            Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS);

    private final ISAFeatureArgumentResolver resolver;
    private final Supplier<ScenarioContext> context;
    private final ApiSpec apiSpec;

    public DataTableResponseValidate(ISAFeatureArgumentResolver resolver, Supplier<ScenarioContext> context,
                                     ApiSpec apiSpec) {
        this.resolver = resolver;
        this.context = context;
        this.apiSpec = apiSpec;
    }

    /**
     * 驗證狀態碼，以及（有 DataTable 時）body 中的欄位。
     *
     * @param summary    API 的 summary
     * @param statusCode 期望的 HTTP 狀態碼
     * @param dataTable  期望的欄位，可為 null
     * @throws IllegalArgumentException summary 未知時
     * @throws AssertionError           本 scenario 未呼叫此 API、狀態碼或欄位不符時
     */
    public void validate(String summary, String statusCode, DataTable dataTable) {
        // Called only for its exception: an unknown summary fails here as IllegalArgumentException
        // before the context is read, rather than as "not called".
        apiSpec.find(summary);
        // ApiCall overwrites this key on each call, so only the latest response for the summary is
        // checked.
        TestResponse response = (TestResponse) context.get().get(ApiCall.responseKey(summary));
        if (response == null) {
            throw new AssertionError("[DralaVik] 本 scenario 尚未呼叫 API '" + summary + "'");
        }
        // String.valueOf turns status 200 into "200" to compare it with the step's text.
        check(summary, "狀態碼", statusCode, String.valueOf(response.getStatus()), response);
        if (dataTable == null) {
            return;
        }
        DocumentContext body = JsonPath.using(JSON_PATH).parse(response.getBody());
        for (var cell : DataRow.resolve(dataTable, resolver).entrySet()) {
            // Header items[0].id is read as $.items[0].id; a missing path yields null instead of
            // throwing.
            Object actual = body.read("$." + cell.getKey());
            // A null expected cell and a null or missing actual value both become "null", so they
            // match.
            check(summary, cell.getKey(), String.valueOf(cell.getValue()),
                    String.valueOf(actual), response);
        }
    }

    private static void check(String summary, String what, String expected, String actual, TestResponse response) {
        if (!expected.equals(actual)) {
            throw new AssertionError("[DralaVik] API '" + summary + "' 的" + what + "不符。expected: " + expected
                    + ", actual: " + actual + ", body: " + response.getBody());
        }
    }

}
