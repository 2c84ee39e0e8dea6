package ai.dralavik.spring.instruction;

import java.util.List;
import java.util.Map;

/**
 * 驗證 entity 存在。
 */
public interface EntityValidateInstruction {

    /**
     * 驗證 entity 存在。
     *
     * @param entityName entity 名稱
     * @param dataTable  篩選屬性
     * @throws Exception 驗證失敗時拋出
     */
    void assertExists(String entityName, List<Map<String, String>> dataTable) throws Exception;

}
