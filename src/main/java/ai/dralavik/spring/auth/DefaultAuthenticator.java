/*
 * Supplies a fallback Authenticator that never yields a token: every getToken call throws, and the
 * exception message carries the setup guide a test project needs. The guide covers the method
 * contract, a sample configuration class that builds tokens from a user id, and how to add that
 * class to the Cucumber Spring context, so the problem surfaces when a step first asks for a
 * token.
 */
package ai.dralavik.spring.auth;

/**
 * {@link Authenticator} 的預設實作。
 *
 * <p>呼叫 {@link #getToken} 時，會拋出 {@link UnsupportedOperationException}，
 * 並在錯誤訊息中說明如何實作 {@link Authenticator} 介面。
 */
public class DefaultAuthenticator implements Authenticator {

    @Override
    public String getToken(Object actorId) {
        // The actorId value plays no part, so a null id fails the same way as any other. The
        // sample in the message returns null for a null id and parses non-Long ids through
        // toString, which shows that implementations should accept both Long and String ids.
        throw new UnsupportedOperationException(
                "[DralaVik] Authenticator 尚未設定。\n" +
                        "請在受測專案的 test 目錄中建立一個 @TestConfiguration 類別，\n" +
                        "實作 ai.dralavik.spring.auth.Authenticator 介面並註冊為 Spring Bean。\n" +
                        "\n" +
                        "Authenticator 介面定義：\n" +
                        "  String getToken(Object actorId)\n" +
                        "  - 傳入：actorId（Object）— 已解析的使用者識別碼（例如 userId，型別可能為 Long 或 String）\n" +
                        "  - 回傳：String — JWT token（將作為 Authorization: Bearer {token} 傳送）\n" +
                        "\n" +
                        "範例（src/test/java/.../config/TestConfig.java）：\n" +
                        "\n" +
                        "  import ai.dralavik.spring.auth.Authenticator;\n" +
                        "  import org.springframework.boot.test.context.TestConfiguration;\n" +
                        "  import org.springframework.context.annotation.Bean;\n" +
                        "  import org.springframework.beans.factory.annotation.Autowired;\n" +
                        "\n" +
                        "  @TestConfiguration\n" +
                        "  public class TestConfig {\n" +
                        "\n" +
                        "      @Autowired\n" +
                        "      private JwtUtil jwtUtil;\n" +
                        "\n" +
                        "      @Bean\n" +
                        "      public Authenticator authenticator() {\n" +
                        "          return actorId -> {\n" +
                        "              if (actorId == null) return null;\n" +
                        "              Long userId = actorId instanceof Long\n" +
                        "                  ? (Long) actorId\n" +
                        "                  : Long.parseLong(actorId.toString());\n" +
                        "              return jwtUtil.generateToken(userId);\n" +
                        "          };\n" +
                        "      }\n" +
                        "  }\n" +
                        "\n" +
                        "接著在 CucumberSpringConfiguration 中引入此設定：\n" +
                        "\n" +
                        "  @CucumberContextConfiguration\n" +
                        "  @SpringBootTest(classes = {Application.class, TestConfig.class})\n" +
                        "  @AutoConfigureMockMvc\n" +
                        "  public class CucumberSpringConfiguration {}\n"
        );
    }

}
