package ai.dralavik.spring.instruction;

import java.util.List;
import java.util.Map;

/**
 * 執行 API 呼叫。
 */
public interface ApiCallInstruction {

    /**
     * 以指定使用者的 token 執行 API 呼叫。
     *
     * @param summary   API 的 summary
     * @param token     授權用的 token
     * @param dataTable 呼叫參數
     * @throws Exception 當 API 呼叫失敗時拋出
     */
    void invokeWithActor(String summary, String token, List<Map<String, String>> dataTable) throws Exception;

    /**
     * 不帶使用者 token 執行 API 呼叫。
     *
     * @param summary   API 的 summary
     * @param dataTable 呼叫參數
     * @throws Exception 當 API 呼叫失敗時拋出
     */
    void invokeWithoutActor(String summary, List<Map<String, String>> dataTable) throws Exception;

}
