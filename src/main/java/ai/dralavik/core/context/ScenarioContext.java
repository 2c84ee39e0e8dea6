package ai.dralavik.core.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 單一 scenario 的共享資料（thread-safe）。
 *
 * <p>處理 request 的 thread 也會透過 bridge 的 shared context 讀取，因此內部使用 {@link ConcurrentHashMap}。
 */
public class ScenarioContext implements ScenarioContextAccessor {

    /**
     * One map per scenario; a second put on the same key replaces the earlier value.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public void putObject(String key, Object value) {
        // ConcurrentHashMap holds no null values, so storing null removes the key instead.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    /**
     * 清空所有資料。
     */
    public void reset() {
        // After this, every get returns null until something is put again.
        values.clear();
    }

}
