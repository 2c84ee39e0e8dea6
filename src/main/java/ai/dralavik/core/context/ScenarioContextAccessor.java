package ai.dralavik.core.context;

/**
 * 讀寫當前 scenario 共享資料的介面。
 */
public interface ScenarioContextAccessor {

    /**
     * 存入一筆資料。
     *
     * @param key   鍵
     * @param value 值
     */
    void putObject(String key, Object value);

    /**
     * 取得一筆資料。
     *
     * @param key 鍵
     * @return 值，不存在時為 null
     */
    Object get(String key);

}
