package ai.dralavik.spring.auth;

/**
 * 使用者 token 產生器介面。
 *
 * <p>受測專案必須在 test 目錄中定義一個 {@code @TestConfiguration} 類別，
 * 實作本介面並註冊為 Spring Bean。
 *
 * <p>預設實作 {@link DefaultAuthenticator} 在呼叫 {@link #getToken} 時
 * 會拋出含詳細說明的 {@link UnsupportedOperationException}。
 */
public interface Authenticator {

    /**
     * 根據 actor ID 產生 JWT token。
     *
     * @param actorId 使用者識別碼（例如 userId）
     * @return JWT token 字串
     */
    String getToken(Object actorId);

}
