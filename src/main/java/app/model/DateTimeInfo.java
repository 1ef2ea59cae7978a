/*
 * Holds the start and stop times and the on switch as plain public fields, in the same order that
 * setPowerSaveTime sends them and the 0x43 reply carries them; no range is checked.
 */
package app.model;

/**
 * Power-saving window of the bracelet: start and stop time of day, and whether the mode is on.
 */
public class DateTimeInfo {
    public int startHour;
    public int startMinute;
    public int stopHour;
    public int stopMinute;
    public boolean enabled;

    public DateTimeInfo(int startHour, int startMinute, int stopHour, int stopMinute, boolean enabled) {
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.stopHour = stopHour;
        this.stopMinute = stopMinute;
        this.enabled = enabled;
    }
}
