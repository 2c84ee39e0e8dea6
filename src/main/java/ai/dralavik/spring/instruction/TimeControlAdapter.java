/*
 * Passes the time string unchanged to the core TimeControl, which is obtained from the supplier on
 * each call. No parsing or checking happens here.
 */
package ai.dralavik.spring.instruction;

import ai.dralavik.core.instruction.TimeControl;

import java.util.function.Supplier;

public class TimeControlAdapter implements TimeControlInstruction {

    private final Supplier<TimeControl> delegate;

    public TimeControlAdapter(Supplier<TimeControl> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setTime(String timeString) {
        delegate.get().setTime(timeString);
    }

}
