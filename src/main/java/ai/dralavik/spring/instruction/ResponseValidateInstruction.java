package ai.dralavik.spring.instruction;

import java.util.List;
import java.util.Map;

/**
 * 驗證上一步 API 回應內容。
 */
public interface ResponseValidateInstruction {

    /**
     * 驗證上一步 API 回應。
     *
     * @param summary    API 的 summary
     * @param statusCode HTTP 狀態碼
     * @param dataTable  驗證內容，可為 null
     * @throws Exception 驗證失敗時拋出
     */
    void validate(String summary, String statusCode, List<Map<String, String>> dataTable) throws Exception;

}
