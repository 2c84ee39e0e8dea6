package ai.dralavik.core.http;

/**
 * 發送 {@link TestRequest} 並回傳 {@link TestResponse} 的 HTTP 客戶端。
 */
public interface HttpClientAdapter {

    /**
     * 發送請求。
     *
     * @param request 請求
     * @return 回應
     * @throws Exception 發送失敗時拋出
     */
    TestResponse execute(TestRequest request) throws Exception;

}
