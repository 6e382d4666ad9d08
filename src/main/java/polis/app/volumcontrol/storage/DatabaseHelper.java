/*
 * Stores sound profiles, timed schedule entries and Wi-Fi network rules in one SQLite database,
 * and maps each table row to a Profile, ScheduleEntry or WifiNetworkConfig by column position.
 * Each public method opens the database, runs one query or write, and closes it again, so no
 * connection stays open between calls. Deleting a schedule row also cancels its alarm through
 * ScheduleAlarmScheduler, using the Context kept from construction. onCreate builds the schema at
 * version 3, and onUpgrade brings version 1 and 2 databases to that schema by changing only the
 * Wi-Fi table.
 */
package polis.app.volumcontrol.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

import polis.app.volumcontrol.profile.Profile;
import polis.app.volumcontrol.scheduler.ScheduleAlarmScheduler;
import polis.app.volumcontrol.scheduler.ScheduleEntry;
import polis.app.volumcontrol.wifi.WifiNetworkConfig;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Readers take the profile columns by index in this order (0 id through 8 volume_mode), so
	 * inserting or reordering a column here shifts every field read in getProfiles and getProfile.
	 */
	final String createProfilesTable = "CREATE TABLE tbl_profiles(id INTEGER PRIMARY KEY AUTOINCREMENT,profile_name TEXT,volume_ring INTEGER,volume_music INTEGER,volume_voice_call INTEGER,volume_alarm INTEGER,volume_notification INTEGER,volume_system INTEGER,volume_mode INTEGER);";
	/**
	 * start_time holds epoch milliseconds, read back with getLong, and day_of_week holds the
	 * entry's day mask as a single integer rather than one day number.
	 */
	final String createSchedulerTable = "CREATE TABLE tbl_scheduler(id INTEGER PRIMARY KEY AUTOINCREMENT,ref_profile_id INTEGER,start_time NUMERIC,day_of_week INTEGER);";
	final String createLocationTable = "CREATE TABLE tbl_location(id INTEGER PRIMARY KEY AUTOINCREMENT,ref_profile_id INTEGER,address TEXT,latitude REAL,longtitude REAL);";
	/**
	 * ref_disconnect_profile_id is the fifth column, index 4; databases upgraded from version 2
	 * get it through ALTER TABLE with default -1 for existing rows.
	 */
	final String createWifiTable = "CREATE TABLE tbl_wifi(id INTEGER PRIMARY KEY AUTOINCREMENT,ref_profile_id INTEGER,network_id INTEGER,network_ssid TEXT,ref_disconnect_profile_id INTEGER);";
	/**
	 * Kept only so deleteSchedule can build a ScheduleAlarmScheduler.
	 */
	Context context;

	public DatabaseHelper(Context context) {
		// Raising the version number makes the framework call onUpgrade with the old number on the
		// next open, so onUpgrade needs a branch for each older version.
		super(context, "VolumeControl", null, 3);
		this.context = context;
	}

	public ArrayList<Profile> getProfiles() {
		ArrayList<Profile> profileList = new ArrayList<Profile>();
		// Opened writable although it only reads; the database is closed before returning, as in
		// every method here.
		SQLiteDatabase db = this.getWritableDatabase();
		String sel = "SELECT  * FROM tbl_profiles ORDER BY profile_name ASC";
		Cursor cursor = db.rawQuery(sel, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Profile profile = new Profile();
				// The id is read as text and parsed; a non-numeric id would throw
				// NumberFormatException.
				profile.setId(Integer.parseInt(cursor.getString(0)));
				profile.setName(cursor.getString(1));
				profile.setRingVolume(cursor.getInt(2));
				profile.setMusicVolume(cursor.getInt(3));
				profile.setVoiceVolume(cursor.getInt(4));
				profile.setAlarmVolume(cursor.getInt(5));
				profile.setNotificationVolume(cursor.getInt(6));
				profile.setSystemVolume(cursor.getInt(7));
				profile.setRingerMode(cursor.getInt(8));
				profileList.add(profile);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return profileList;
	}

	/**
	 * When no row has this id, the returned entry keeps the field values set by ScheduleEntry's
	 * constructor, so callers cannot tell a missing row from an empty one by the return alone.
	 */
	public ScheduleEntry getSchedule(int schedId) {
		String select = "SELECT  * FROM tbl_scheduler WHERE id="
				+ String.valueOf(schedId);
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(select, null);
		ScheduleEntry sch = new ScheduleEntry();
		if (cursor.moveToFirst()) {
			sch.setRowId(cursor.getInt(0));
			sch.setProfileId(cursor.getInt(1));
			sch.setStartTime(cursor.getLong(2));
			sch.setDayMask(cursor.getInt(3));
		}
		cursor.close();
		db.close();
		return sch;
	}

	public void insertProfile(Profile profile) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("profile_name", profile.getName());
		values.put("volume_ring", profile.getRingVolume());
		values.put("volume_music", profile.getMusicVolume());
		values.put("volume_voice_call", profile.getVoiceVolume());
		values.put("volume_alarm", profile.getAlarmVolume());
		values.put("volume_notification", profile.getNotificationVolume());
		values.put("volume_system", profile.getSystemVolume());
		values.put("volume_mode", profile.getRingerMode());
		// Inserting Row
		db.insert("tbl_profiles", null, values);
		db.close();
	}

	public void insertSchedule(ScheduleEntry schedule) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("ref_profile_id", schedule.getProfileId());
		values.put("start_time", schedule.getStartTime());
		values.put("day_of_week", schedule.getDayMask());
		// Inserting Row
		db.insert("tbl_scheduler", null, values);
		db.close(); // Closing database connection
	}

    public void insertWifiNetwork(WifiNetworkConfig networkConfig) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("ref_profile_id", networkConfig.getProfileId());
        values.put("network_id", networkConfig.getNetworkId());
        values.put("network_ssid", networkConfig.getSsid());
        values.put("ref_disconnect_profile_id", networkConfig.getDisconnectProfileId());

        // Inserting Row
        db.insert("tbl_wifi", null, values);
        db.close(); // Closing database connection
    }

    /**
     * Sorts all profiles by id and takes the last row, which gives the highest id; with ids 1, 2
     * and 5 it returns 5. AUTOINCREMENT never reuses ids, so that is the most recently inserted
     * profile. Returns -1 when the table is empty.
     */
    public int getLastProfileId() {
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT  * FROM tbl_profiles ORDER BY id ASC";
		Cursor cursor = db.rawQuery(query, null);
		int lastId = -1;
		// moveToLast is only tried when the cursor has rows, so an empty table falls through to
		// -1.
		if (cursor.getCount() > 0) {
			if (cursor.moveToLast()) {
				lastId = cursor.getInt(0);
			}
		}
		cursor.close();
		db.close();
		return lastId;
	}

	/**
	 * Like getSchedule, returns a blank Profile rather than null when the id matches no row.
	 */
	public Profile getProfile(int profileId) {
		String select = "SELECT  * FROM tbl_profiles WHERE id="
				+ String.valueOf(profileId);
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(select, null);
		Profile profile = new Profile();
		if (cursor.moveToFirst()) {
			profile.setId(Integer.parseInt(cursor.getString(0)));
			profile.setName(cursor.getString(1));
			profile.setRingVolume(cursor.getInt(2));
			profile.setMusicVolume(cursor.getInt(3));
			profile.setVoiceVolume(cursor.getInt(4));
			profile.setAlarmVolume(cursor.getInt(5));
			profile.setNotificationVolume(cursor.getInt(6));
			profile.setSystemVolume(cursor.getInt(7));
			profile.setRingerMode(cursor.getInt(8));
		}
		cursor.close();
		db.close();
		return profile;
	}

	/**
	 * Only the profile row is removed; scheduler and Wi-Fi rows whose ref_profile_id points to it
	 * are not touched here.
	 */
	public void deleteProfile(Profile profile) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tbl_profiles", "id" + " = ?",
				new String[] { String.valueOf(profile.getId()) });
		db.close();
	}

	public void deleteSchedule(ScheduleEntry schedule) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tbl_scheduler", "id" + " = ?",
				new String[] { String.valueOf(schedule.getRowId()) });
		db.close();
		// The alarm is cancelled after the row is gone, using the same entry object the caller
		// passed in.
		ScheduleAlarmScheduler alarmScheduler = new ScheduleAlarmScheduler(
				this.context);
		alarmScheduler.cancelAlarm(schedule);
	}

	public void deleteWifiNetwork(WifiNetworkConfig networkConfig) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tbl_wifi", "id" + " = ?",
				new String[] { String.valueOf(networkConfig.getId()) });
		db.close();
	}

	public ArrayList<ScheduleEntry> getSchedules() {
		ArrayList<ScheduleEntry> schedList = new ArrayList<ScheduleEntry>();
		SQLiteDatabase db = this.getReadableDatabase();
		// Sorting on stored milliseconds orders by full timestamp, so entries made on different
		// days sort by date first, not by time of day alone.
		String selectQuery = "SELECT  * FROM tbl_scheduler ORDER BY start_time ASC";
		Cursor cursor = db.rawQuery(selectQuery, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ScheduleEntry sched = new ScheduleEntry();
				sched.setRowId(cursor.getInt(0));
				sched.setProfileId(cursor.getInt(1));
				sched.setStartTime(cursor.getLong(2));
				sched.setDayMask(cursor.getInt(3));
				schedList.add(sched);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return schedList;
	}

	public ArrayList<ScheduleEntry> getSchedulesForProfile(int profileId) {
		ArrayList<ScheduleEntry> schedList = new ArrayList<ScheduleEntry>();
		// No ORDER BY, so the list comes back in whatever order SQLite returns rows.
		String selectQuery = "SELECT  * FROM tbl_scheduler WHERE ref_profile_id="
				+ String.valueOf(profileId);
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ScheduleEntry sched = new ScheduleEntry();
				sched.setRowId(cursor.getInt(0));
				sched.setProfileId(cursor.getInt(1));
				sched.setStartTime(cursor.getLong(2));
				sched.setDayMask(cursor.getInt(3));
				schedList.add(sched);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return schedList;
	}

	public void updateProfile(Profile profile) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("profile_name", profile.getName());
		values.put("volume_ring", profile.getRingVolume());
		values.put("volume_music", profile.getMusicVolume());
		values.put("volume_voice_call", profile.getVoiceVolume());
		values.put("volume_alarm", profile.getAlarmVolume());
		values.put("volume_notification", profile.getNotificationVolume());
		values.put("volume_system", profile.getSystemVolume());
		values.put("volume_mode", profile.getRingerMode());
		// Matches on id only; if no row has that id nothing is changed and no row is inserted.
		db.update("tbl_profiles", values, "id" + " = ?",
				new String[] { String.valueOf(profile.getId()) });
		db.close();
	}

	public void updateSchedule(ScheduleEntry schedule) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("ref_profile_id", schedule.getProfileId());
		values.put("start_time", schedule.getStartTime());
		values.put("day_of_week", schedule.getDayMask());
		db.update("tbl_scheduler", values, "id" + " = ?",
				new String[] { String.valueOf(schedule.getRowId()) });
		db.close();
	}

	public void updateWifiNetwork(WifiNetworkConfig networkConfig) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("ref_profile_id", networkConfig.getProfileId());
        values.put("network_id", networkConfig.getNetworkId());
        values.put("network_ssid", networkConfig.getSsid());
        values.put("ref_disconnect_profile_id", networkConfig.getDisconnectProfileId());
		db.update("tbl_wifi", values, "id" + " = ?",
				new String[] { String.valueOf(networkConfig.getId()) });
		db.close();
	}

	/**
	 * Builds a comma-separated list of this profile's start times as HH:mm in the default time
	 * zone; two rows at 08:00 and 18:30 give "08:00, 18:30", and no rows give an empty string.
	 */
	public String getScheduleDescription(int profileId) {
		String result = "";
		String query = "SELECT  * FROM tbl_scheduler WHERE ref_profile_id="
				+ String.valueOf(profileId) + " ORDER BY start_time ASC";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				ScheduleEntry schedule = new ScheduleEntry();
				schedule.setRowId(cursor.getInt(0));
				schedule.setProfileId(cursor.getInt(1));
				schedule.setStartTime(cursor.getLong(2));
				schedule.setDayMask(cursor.getInt(3));
				GregorianCalendar startTmp = new GregorianCalendar();
				startTmp.setTimeInMillis(schedule.getStartTime());
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",
						Locale.getDefault());
				result += sdf.format(startTmp.getTime());
				// Skipping the separator on the last row keeps a trailing ", " off the result.
				if (!cursor.isLast()) {
					result += ", ";
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return result;
	}

	public ArrayList<WifiNetworkConfig> getWifiNetworks() {
        ArrayList<WifiNetworkConfig> wifiNetworks = new ArrayList<>();
		SQLiteDatabase db = this.getWritableDatabase();
		// Results are grouped by profile id ascending; rows of one profile come in no set order.
		String sel = "SELECT  * FROM tbl_wifi ORDER BY ref_profile_id ASC";
		Cursor cursor = db.rawQuery(sel, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				WifiNetworkConfig currentNetworkConfig = new WifiNetworkConfig();
				// 0 - rowId, 1 - ref_profile_id, 2 - network_id,
                // 3 - network_ssid, 4 - ref_disconnect_profile_id
                currentNetworkConfig.setId(cursor.getInt(0));
				currentNetworkConfig.setProfileId(cursor.getInt(1));
				currentNetworkConfig.setNetworkId(cursor.getInt(2));
				currentNetworkConfig.setSsid(cursor.getString(3));
				currentNetworkConfig.setDisconnectProfileId(cursor.getInt(4));
                wifiNetworks.add(currentNetworkConfig);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return wifiNetworks;
	}

	public ArrayList<WifiNetworkConfig> getWifiNetworksForProfile(int profileId) {
        ArrayList<WifiNetworkConfig> rv = new ArrayList<>();
		String query = "SELECT  * FROM tbl_wifi WHERE ref_profile_id="
				+ String.valueOf(profileId);
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				WifiNetworkConfig currentNetworkConfig = new WifiNetworkConfig();
				// 0 - rowId, 1 - ref_profile_id, 2 - network_id,
				// 3 - network_ssid, 4 - ref_disconnect_profile_id
                currentNetworkConfig.setId(cursor.getInt(0));
				currentNetworkConfig.setProfileId(cursor.getInt(1));
				currentNetworkConfig.setNetworkId(cursor.getInt(2));
				currentNetworkConfig.setSsid(cursor.getString(3));
				currentNetworkConfig.setDisconnectProfileId(cursor.getInt(4));
                rv.add(currentNetworkConfig);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
        return rv;
	}

	/**
	 * Joins the SSIDs of this profile's networks in network_id order, such as "Home, Office", or
	 * returns an empty string; column 4 is not read because only the names are used.
	 */
	public String getWifiDescription(int profileId) {
		String result = "";
		String query = "SELECT  * FROM tbl_wifi WHERE ref_profile_id="
				+ String.valueOf(profileId) + " ORDER BY network_id ASC";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				WifiNetworkConfig currentNetworkConfig = new WifiNetworkConfig();
				// 0 - rowId, 1 - ref_profile_id, 2 - network_id,
				// 3 - network_ssid
				currentNetworkConfig.setId(cursor.getInt(0));
				currentNetworkConfig.setProfileId(cursor.getInt(1));
				currentNetworkConfig.setNetworkId(cursor.getInt(2));
				currentNetworkConfig.setSsid(cursor.getString(3));
				result += currentNetworkConfig.getSsid();
				if (!cursor.isLast()) {
					result += ", ";
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return result;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(createProfilesTable);
		database.execSQL(createSchedulerTable);
		database.execSQL(createLocationTable);
		database.execSQL(createWifiTable);
	}

	/**
	 * Each branch tests one exact old version and leads straight to version 3, so a version 1
	 * database is not altered a second time. The version 1 branch drops tbl_wifi, losing its
	 * stored networks, while the version 2 branch keeps existing rows.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase database, final int oldVersion,
			final int newVersion) {
		// version 1: recreate the wifi table with the current schema
		if (oldVersion == 1) {
			database.execSQL("DROP TABLE IF EXISTS tbl_wifi");
			database.execSQL(createWifiTable);
		}
		// version 2: only the disconnect profile column is missing
		if (oldVersion == 2) {
			database.execSQL("ALTER TABLE tbl_wifi"
					+ " ADD COLUMN ref_disconnect_profile_id INTEGER DEFAULT -1");
		}
	}
}
