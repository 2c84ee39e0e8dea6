package ai.dralavik.spring.instruction;

/**
 * 強制系統當前時間。
 */
public interface TimeControlInstruction {

    /**
     * 強制系統當前時間。
     *
     * @param timeString 要設定的時間字串
     */
    void setTime(String timeString);

}
