package ai.dralavik.core.instruction;

import ai.dralavik.core.helper.ISAFeatureArgumentResolver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * 設定 scenario 的現在時間。
 */
public class TimeControl {

    /**
     * Seconds are required: "2024-03-01 09:30" without ":00" fails to parse.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final ISAFeatureArgumentResolver resolver;

    public TimeControl(ISAFeatureArgumentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * 將解析器的現在時間設為指定的時間（解析器時區的當地時間）。
     *
     * @param timeString {@code yyyy-MM-dd HH:mm:ss} 或 {@code yyyy-MM-ddTHH:mm:ss}
     * @throws IllegalArgumentException 無法解析時，訊息包含該文字
     */
    public void setTime(String timeString) {
        LocalDateTime local;
        try {
            // The space form is read as the ISO 'T' form; String.valueOf lets a null fail the
            // same way as any other text.
            local = LocalDateTime.parse(String.valueOf(timeString).replace(' ', 'T'), FORMAT);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("[DralaVik] 無法解析時間 '" + timeString
                    + "'，格式應為 yyyy-MM-dd HH:mm:ss 或 yyyy-MM-ddTHH:mm:ss", e);
        }
        // getNow() is always in the resolver's zone, so the text is read as local time there, e.g.
        // 09:30 becomes 09:30+08:00 for Asia/Taipei.
        resolver.setNow(local.atZone(resolver.getNow().getZone()));
    }

}
