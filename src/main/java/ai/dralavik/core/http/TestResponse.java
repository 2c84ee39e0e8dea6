package ai.dralavik.core.http;

import java.util.List;
import java.util.Map;

/**
 * 與 HTTP 客戶端無關的測試回應。
 */
public class TestResponse {

    private final int status;
    private final String body;
    private final Map<String, List<String>> headers;

    /**
     * @param status  HTTP 狀態碼
     * @param body    body，可為 null
     * @param headers 回應 headers
     */
    public TestResponse(int status, String body, Map<String, List<String>> headers) {
        // The raw code; the response validator compares it as text, e.g. 200 as "200".
        this.status = status;
        this.body = body;
        // Unlike TestRequest, a null headers map is kept as null.
        this.headers = headers;
    }

    public int getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

}
