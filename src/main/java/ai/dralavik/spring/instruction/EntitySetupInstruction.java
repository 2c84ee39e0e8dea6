package ai.dralavik.spring.instruction;

import java.util.List;
import java.util.Map;

/**
 * 建立測試前置資料。
 */
public interface EntitySetupInstruction {

    /**
     * 建立測試資料。
     *
     * @param entityName entity 名稱
     * @param dataTable  entity 資料
     * @throws Exception 建立失敗時拋出
     */
    void setup(String entityName, List<Map<String, String>> dataTable) throws Exception;

}
