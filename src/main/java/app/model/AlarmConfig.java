/*
 * Holds alarm settings as public fields with matching accessors; nothing here validates or
 * schedules anything, so callers must handle a null time themselves.
 */
package app.model;

import java.util.Calendar;

public class AlarmConfig {
    public boolean enabled;
    public Calendar time;
    public boolean repeating;
    public int count;

    public AlarmConfig() {
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRepeating() {
        return repeating;
    }

    /**
     * Leaves enabled false and count zero; the Calendar is stored by reference, so later changes
     * to it show here.
     */
    public AlarmConfig(boolean repeating, Calendar time) {
        this.repeating = repeating;
        this.time = time;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    public Calendar getTime() {
        return time;
    }
}
