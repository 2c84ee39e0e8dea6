package ai.dralavik.core.helper;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.regex.Pattern;

/**
 * 預設的參數解析器，並保存 scenario 的「現在時間」。
 *
 * <p>解析規則：{@code now} → {@link #getNow()}；整數文字 → {@link Long}；null → null；其他文字原樣回傳。
 */
public class ISAFeatureArgumentResolver implements FeatureArgumentResolver {

    private static final Pattern INTEGER = Pattern.compile("-?\\d+");

    private final ZoneId zoneId;

    /** 以 {@link #setNow} 設定的時間；null = 使用系統時鐘 */
    private volatile ZonedDateTime now;

    /**
     * @param zoneId 解析與回傳時間所用的時區
     */
    public ISAFeatureArgumentResolver(ZoneId zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * 取得現在時間：最後一次設定的時間，否則為系統時鐘的現在；皆以本解析器的時區表示。
     */
    public ZonedDateTime getNow() {
        // Read once into a local so the null check and the use see the same value.
        ZonedDateTime fixed = now;
        // A time set in another zone is shifted to the same instant here, e.g. 01:30Z reads as
        // 09:30+08:00 in Asia/Taipei.
        return fixed != null ? fixed.withZoneSameInstant(zoneId) : ZonedDateTime.now(zoneId);
    }

    /**
     * 設定現在時間。
     *
     * @param now 新的現在時間
     */
    public void setNow(ZonedDateTime now) {
        this.now = now;
    }

    @Override
    public Object resolve(String argument) {
        if (argument == null) {
            return null;
        }
        // Exact match only; "Now" is returned as text.
        if ("now".equals(argument)) {
            return getNow();
        }
        // An optional minus and digits only, so "+5" and "1.0" stay text.
        if (INTEGER.matcher(argument).matches()) {
            try {
                return Long.valueOf(argument);
            } catch (NumberFormatException e) {
                // Beyond the range of a long: kept as text below.
            }
        }
        return argument;
    }

}
