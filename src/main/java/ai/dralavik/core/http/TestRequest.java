package ai.dralavik.core.http;

import java.util.List;
import java.util.Map;

/**
 * 與 HTTP 客戶端無關的測試請求；headers 與 query 參數永不為 null。
 */
public class TestRequest {

    private final String method;
    private final String url;
    private final Map<String, List<String>> headers;
    private final Map<String, String> queryParams;
    private final String body;

    /**
     * @param method      HTTP 方法，例如 GET
     * @param url         路徑（不含 query string）
     * @param headers     headers，null 視為空
     * @param queryParams query 參數，null 視為空
     * @param body        body，可為 null
     */
    public TestRequest(String method, String url, Map<String, List<String>> headers,
                       Map<String, String> queryParams, String body) {
        this.method = method;
        this.url = url;
        // Null becomes an empty immutable map so callers can iterate without a null check; a map
        // that is given is kept as it is.
        this.headers = headers != null ? headers : Map.of();
        this.queryParams = queryParams != null ? queryParams : Map.of();
        // Stays null when there is no body, e.g. for GET and DELETE from ApiCall.
        this.body = body;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public String getBody() {
        return body;
    }

}
