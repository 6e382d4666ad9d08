/*
 * Holds one schedule row: the profile it applies to, a start time in milliseconds, the repeat-day
 * bitmask and the database row id, all set through constructors and setters without checks.
 */
package polis.app.volumcontrol.scheduler;

import polis.app.volumcontrol.storage.RepeatDays;

public class ScheduleEntry {
    /**
     * Only setRowId sets this, and neither value constructor does, so new entries keep 0.
     */
    private int rowId;
    private long startTime;
    private int profileId;
    private int dayMask;

    public ScheduleEntry() {

    }

    public ScheduleEntry(int profileId, long startTime, long endTime, RepeatDays repeatDays) {
        this.profileId = profileId;
        this.startTime = startTime;
        dayMask = repeatDays.getBitmask();
    }

    /**
     * The copy takes the profile, start time and day mask but leaves rowId at 0.
     */
    public ScheduleEntry(ScheduleEntry other){
        this.profileId = other.profileId;
        this.startTime = other.startTime;
        this.dayMask = other.dayMask;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setDayMask(int dayMask) {
        this.dayMask = dayMask;
    }

    public int getDayMask() {
        return dayMask;
    }
}
