package ai.dralavik.spring.time;

import java.time.ZonedDateTime;

/**
 * 測試用的時鐘：回傳 scenario 設定的現在時間。
 */
@FunctionalInterface
public interface MockTime {

    /**
     * 取得現在時間。
     */
    ZonedDateTime now();

}
