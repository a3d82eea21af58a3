/*
 * Stores a user account as a DBFlow model and acts as the entry point for that user's rows in the
 * Session, JournalEntry, Reminder and Award tables. Most instance methods build a query keyed on
 * this object's user_uuid, and the create methods return new child objects already linked to this
 * user. A user_uuid of "0" marks a default user whose sessions and journal entries can later be
 * moved to a real account. Which user is active is kept outside the database, as a uuid under the
 * "User_Uuid" key in SharedPreferences, read and written by the active-user methods.
 */
package com.renbevo.innerbalance.models;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.text.format.DateFormat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.utils.SensorPreference;
import com.renbevo.innerbalance.utils.SessionPreference;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.List;
import java.util.UUID;

public class User extends BaseModel
{
    // User Info
    @Expose @SerializedName("UserUuid")     public String user_uuid = "0";
    @Expose @SerializedName("Email")        public String email;
    @Expose @SerializedName("Token")        public String userToken;
    @Expose @SerializedName("FirstName")    public String first_name;
    @Expose @SerializedName("LastName")     public String last_name;
    @Expose @SerializedName("DOB")          public long      dateOfBirth;
    @Expose @SerializedName("Gender")       public int       gender;
    @Expose @SerializedName("DateCreated")  public long      dateCreated;
    @Expose @SerializedName("DateUpdated")  public long      dateUpdated;
    public long     lastSync;
    public long     lifetimeAchievement;
    public boolean  isDefaultUser;

    @Expose @SerializedName("DefaultChallengeLevel") public int defaultChallengeLevel;

    // Sync Status
    public int sync_status_2 = UserPrefDefinitions.sync_status.object_created.getValue();

    List<Session> sessions;

    /**
     * Like reminders and awards, this field only holds the list from the latest call to its getter
     * and is replaced on every call.
     */
    List<JournalEntry> journalEntries;

    List<Reminder> reminders;

    List<Award> awards;

    public List<Award> getAwards()
    {
        awards = SQLite.select().from(Award.class).where(Award_Table.user_user_uuid.eq(user_uuid)).queryList();
        return awards;
    }

    public Award getAward(long awardId)
    {
        // Returns null when this user has no award with that id.
        return SQLite.select().from(Award.class).where(Award_Table.user_user_uuid.eq(user_uuid))
                .and(Award_Table.id.eq(awardId)).querySingle();
    }

    public List<JournalEntry> getJournalEntries()
    {
        // Leaves out soft-deleted entries and sorts newest first, since orderBy with false is
        // descending.
        journalEntries = SQLite.select().from(JournalEntry.class).where(JournalEntry_Table.user_user_uuid.eq(user_uuid)).and(JournalEntry_Table.is_deleted.eq(0)).orderBy(JournalEntry_Table.date_created, false).queryList();
        return journalEntries;
    }

    public List<Reminder> getReminders()
    {
        reminders = SQLite.select().from(Reminder.class).where(Reminder_Table.user_user_uuid.eq(user_uuid)).queryList();
        return reminders;
    }

    public List<Session> getValidSessions()
    {
        // A session counts as valid here when its ibi_end_time is nonzero; getInvalidSessions
        // returns those with 0. Soft-deleted rows are included, newest first.
        return SQLite.select().from(Session.class)
                .where(Session_Table.user_user_uuid.eq(user_uuid))
                .and(Session_Table.ibi_end_time.notEq(0L))
                .orderBy(Session_Table.date_created, false).queryList();
    }

    public List<Session> getInvalidSessions()
    {
        return SQLite.select().from(Session.class)
                .where(Session_Table.user_user_uuid.eq(user_uuid))
                .and(Session_Table.ibi_end_time.eq(0L))
                .orderBy(Session_Table.date_created, false).queryList();
    }

    /**
     * Takes the first stored user whose uuid is not the default "0" and returns its email. With no
     * such user the result is an empty string, not null; with several, SQLite decides which comes
     * first.
     */
    public static String getValidEmail()
    {
        List<User> users = SQLite.select().from(User.class)
                .where(User_Table.user_uuid.notEq("0")).queryList();

        return users != null && users.size() > 0 ? users.get(0).email : "";
    }

    public List<Session> getSessions()
    {
        // Returns every session of this user, unfinished and soft-deleted ones included, newest
        // first.
        return SQLite.select().from(Session.class).where(Session_Table.user_user_uuid.eq(user_uuid)).orderBy(Session_Table.date_created, false).queryList();
    }

    public Cursor getValidSessionsCursor(IProperty sortColumn,boolean desc)
    {
        // This query has no user filter, so it returns finished, non-deleted sessions of all users
        // in the caller's sort order. The caller has to close the returned cursor.
        return SQLite.select().from(Session.class)
                .where(Session_Table.ibi_end_time.notEq(0L))
                .and(Session_Table.is_deleted.eq(0))
                .orderBy(sortColumn,desc).query();
    }

    public Cursor getSessionsCursor(IProperty sortColumn,boolean desc)
    {
        return SQLite.select().from(Session.class)
                .where(Session_Table.user_user_uuid.eq(user_uuid))
                .orderBy(sortColumn,desc).query();
    }

    public Cursor getJournalEntriesCursor()
    {
        // Has no user filter: non-deleted entries of every user come back newest first.
        return SQLite.select().from(JournalEntry.class)
                .where(JournalEntry_Table.is_deleted.eq(0))
                .orderBy(JournalEntry_Table.date_created, false).query();
    }

    public long getOverallAchievement()
    {
        // Stays 0 when the query gives no cursor or no rows.
        long overallAchievement = 0;
        // Sums achievement over this user's finished sessions that are either synced and not
        // deleted, or modified and soft-deleted; unsynced new sessions are left out. Example:
        // synced live sessions worth 30 and 50 plus a newly created one worth 20 give 80.
        Cursor cursor = SQLite.select(Method.sum(Session_Table.achievement)).from(Session.class)
                .where(Session_Table.user_user_uuid.eq(user_uuid))
                .and(Session_Table.ibi_end_time.notEq(0L))
                .and(OperatorGroup.clause()
                        .or(OperatorGroup.clause().and(Session_Table.sync_status.eq(UserPrefDefinitions.sync_status.object_modifed.getValue())).and(Session_Table.is_deleted.eq(1)))
                        .or(OperatorGroup.clause().and(Session_Table.sync_status.eq(UserPrefDefinitions.sync_status.object_synced.getValue())).and(Session_Table.is_deleted.eq(0)))
                )
                .query();

        if (cursor == null) return overallAchievement;
        // SUM yields one row, read from column 0.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            overallAchievement = cursor.getLong(0);
        }
        cursor.close();

        return overallAchievement;
    }

    public static Session getSession(String session_uuid, String user_uuid)
    {
        // Returns null when no row matches.
        return SQLite.select().from(Session.class)
                .where(Session_Table.session_uuid.eq(session_uuid))
                .and(JournalEntry_Table.user_user_uuid.eq(user_uuid))
                .querySingle();
    }

    public List<Session> getSessionsForUpstreamSync()
    {
        List<Session> sessions;

        // Picks finished sessions still waiting for upload, with status created or modified. The
        // OperatorGroup puts the two status tests in parentheses, so the OR cannot get around the
        // user and end-time conditions.
        sessions = SQLite.select().from(Session.class)
                .where(Session_Table.user_user_uuid.eq(user_uuid))
                .and(Session_Table.ibi_end_time.notEq(0L))
                .and(OperatorGroup.clause().or(Session_Table.sync_status.eq(UserPrefDefinitions.sync_status.object_created.getValue()))
                .or(Session_Table.sync_status.eq(UserPrefDefinitions.sync_status.object_modifed.getValue())))
                .queryList();

        return sessions;
    }

    public List<JournalEntry> getJournalEntriesForUpstream()
    {
        List<JournalEntry> jounalEntries;

        // Same status filter as the session upload query, but with no end-time check and no
        // is_deleted filter, so soft-deleted entries with a pending status are returned too.
        jounalEntries = SQLite.select().from(JournalEntry.class)
                .where(JournalEntry_Table.user_user_uuid.eq(user_uuid))
                .and(OperatorGroup.clause().or(JournalEntry_Table.sync_status.eq(UserPrefDefinitions.sync_status.object_created.getValue()))
                .or(JournalEntry_Table.sync_status.eq(UserPrefDefinitions.sync_status.object_modifed.getValue())))
                .queryList();

        return jounalEntries;
    }

    /*************************************
     * Create a session and fill certain parameters
     *
     */
    public Session createSession(BaseActivity activity)
    {
        // Create Session(s)
        Session session = new Session();

        // A random UUID string identifies the session; nothing here checks it against existing
        // rows.
        session.session_uuid = UUID.randomUUID().toString();

        session.challengeLevel = SessionPreference.getInstance().readPreference(BaseActivity.getSharedPreference()).challengeLevel;

        long currentTime     = System.currentTimeMillis();
        // Keeps the first ten digits of the millisecond time, which is whole seconds while that
        // value has thirteen digits: 1700000000123 becomes 1700000000. Journal entries reach the
        // same unit by dividing by 1000.
        session.date_created = Long.parseLong(String.valueOf(currentTime).substring(0,10));
        session.last_modified = session.date_created;

        // local_date is the device-local calendar day of the same instant, as an eight-digit
        // yyyyMMdd integer.
        session.local_date = Integer.parseInt(""+ DateFormat.format("yyyyMMdd", currentTime));
        // This owner link is what the user_user_uuid filters in this class query on.
        session.user = this;

        // Fill up sensor values
        SensorPreference sp = SensorPreference.getInstance().readPreference(BaseActivity.getSharedPreference());

        // Only the first configured sensor is read, so sp.sensors must hold at least one entry.
        session.updated_core_module_version = sp.sensors[0].firmwareVersion;

        // Sensor version and type id depend on both the device model and whether the sensor
        // connects over USB.
        if(sp.sensors[0].deviceModel == SensorPreference.DeviceModel.CP)
        {
            session.updated_sensor_version = sp.sensors[0].deviceType == SensorPreference.DeviceType.USB ? "NA" : "NA";
            session.sensor_type_id         = sp.sensors[0].deviceType == SensorPreference.DeviceType.USB ? 14 : 13;
        }
        else
        {
            session.updated_sensor_version = sp.sensors[0].deviceType == SensorPreference.DeviceType.USB ? "3.0.0" : "2.0.0";
            session.sensor_type_id         = sp.sensors[0].deviceType == SensorPreference.DeviceType.USB ? 9 : 8;
        }

        // Fill up device record
        if(Build.MANUFACTURER.equals("Amazon") &&
                (Build.MODEL.contains("Kindle") || Build.MODEL.startsWith("KF")))
        {
            session.device_desc_id = 9; // Tagging as a Kindle Device
        }
        else
        {
            session.device_desc_id = BaseActivity.isPhone() ? 4 : 5; // Phone or tablet
        }

        session.os_type_id    = 4;
        session.device_description = Build.MANUFACTURER + " " + Build.MODEL;
        // Removes any literal "Android" from the release string, while os_version keeps the
        // numeric SDK level.
        session.os_description = Build.VERSION.RELEASE.replace("Android", "");
        session.os_version = Build.VERSION.SDK_INT;

        // Fill up software version
        session.software_type = 5;
        try
        {
            session.software_version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;

            // A leading v is dropped, so "v2.1.0" is stored as "2.1.0"; replaceFirst removes only
            // that first v.
            if (session.software_version.startsWith("v"))
            {
                session.software_version = session.software_version.replaceFirst("v", "");
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The session still gets a version string when the package lookup fails.
            session.software_version = "Unknown";
        }

        // Coordinates are copied only when BaseActivity holds a location; otherwise the gps fields
        // keep their defaults.
        if (BaseActivity.gpsCoordinates != null)
        {
            session.gps_latitude = BaseActivity.gpsCoordinates.latitude;
            session.gps_longitude = BaseActivity.gpsCoordinates.longitude;
        }

        // The new session is marked as created, and nothing here saves it, so the returned object
        // must be persisted by its caller.
        session.sync_status_2 = UserPrefDefinitions.sync_status.object_created.getValue();

        return session;
    }

    public static int getCount()
    {
        // Counts every User row, the default user with uuid "0" included; finally closes the
        // cursor even though the count is returned from inside try.
        Cursor cursor = SQLite.select().from(User.class).query();
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public int getSessionCount()
    {
        // Counts all of this user's sessions, finished or not and deleted or not, with the long
        // count cast to int.
        return (int)SQLite.select().from(Session.class).where(Session_Table.user_user_uuid.eq(user_uuid)).count();
    }

    public int getJournalCount()
    {
        return (int)SQLite.select().from(JournalEntry.class).where(JournalEntry_Table.user_user_uuid.eq(user_uuid)).count();
    }

    public static User findUserByEmail(String email)
    {
        return SQLite.select().from(User.class).where(User_Table.email.eq(email)).querySingle();
    }

    public static User getNonDefaultUser()
    {
        // Returns one user whose isDefaultUser flag is false, or null; when several match, only
        // one comes back.
        return SQLite.select().from(User.class).where(User_Table.isDefaultUser.eq(false)).querySingle();
    }

    public JournalEntry createJournalEntry()
    {
        JournalEntry jounral = new JournalEntry();

        jounral.user          = this;
        jounral.journal_uuid   = UUID.randomUUID().toString();
        // date_created is in seconds, the same unit used for sessions.
        jounral.date_created   = System.currentTimeMillis()/1000;
        jounral.last_modified  = jounral.date_created;
        // The entry starts in created status and is not saved here.
        jounral.sync_status    = UserPrefDefinitions.sync_status.object_created.getValue();

        return jounral;
    }

    public Award createAward()
    {
        Award award = new Award();
        // Only the owner is set; the award is neither filled further nor saved here.
        award.user  = this;

        return award;
    }

    public boolean isAwardExist(long awardId)
    {
        // Checks for presence by counting matching rows instead of loading the award.
        return SQLite.select().from(Award.class)
                .where(Award_Table.user_user_uuid.eq(user_uuid))
                    .and(Award_Table.id.eq(awardId))
                    .count() > 0;
    }

    public long getAwardsCount()
    {
        return SQLite.select().from(Award.class).where(Award_Table.user_user_uuid.eq(user_uuid)).count();
    }

    public User loadAsActiveUser(SharedPreferences sp)
    {
        // Falls back to "0", the default user's uuid, when no active user is stored.
        String user_uuid = sp.getString("User_Uuid", "0");

        // When no row has the stored uuid the current object is returned, so the caller always
        // gets a non-null User. This instance is never changed.
        User user = SQLite.select().from(User.class).where(User_Table.user_uuid.eq(user_uuid)).querySingle();

        // Error case
        if(user == null) return this;

        return user;
    }

    public User saveAsActiveUser(SharedPreferences sp)
    {
        SharedPreferences.Editor preferences = sp.edit();
        preferences.putString("User_Uuid", user_uuid);
        // commit writes synchronously, so the uuid is stored before the method returns.
        preferences.commit();

        return this;
    }

    public User removeAsActiveUser(SharedPreferences sp)
    {
        // Clears the key only when it points at this user, so removing a user who is not active
        // keeps the stored active user.
        if(isActiveUser(sp))
        {
            SharedPreferences.Editor preferences = sp.edit();
            preferences.remove("User_Uuid");
            preferences.commit();
        }

        return this;
    }

    public boolean isActiveUser(SharedPreferences sp)
    {
        String user_uuid = sp.getString("User_Uuid", "0");
        // The comparison ignores case. With no stored key it compares against "0", so the default
        // user counts as active until another uuid is saved.
        return this.user_uuid.equalsIgnoreCase(user_uuid);
    }

    public void mapAllDefaultUserSession()
    {
        // Moves every session owned by the default uuid "0" to this user in one UPDATE; sessions
        // of other users are untouched.
        SQLite.update(Session.class).set(Session_Table.user_user_uuid.eq(user_uuid))
                .where(Session_Table.user_user_uuid.eq("0")).execute();
    }

    public void mapAllDefaultUserJounalEntries()
    {
        // Same reassignment as for sessions, applied to journal entries.
        SQLite.update(JournalEntry.class).set(JournalEntry_Table.user_user_uuid.eq(user_uuid))
                .where(JournalEntry_Table.user_user_uuid.eq("0")).execute();
    }

    public static void deleteDefaultUser()
    {
        // Deletion uses only the primary key, so a new instance with uuid "0" is enough to remove
        // the default user's row.
        User defaultUser = new User();
        defaultUser.user_uuid = "0";
        defaultUser.delete();
    }

    public long getFirstSessionDate()
    {
        // Oldest session by date_created, unfinished and soft-deleted ones included; -1 means this
        // user has none.
        Session session = SQLite.select().from(Session.class)
                .where(Session_Table.user_user_uuid.eq(user_uuid))
                .orderBy(Session_Table.date_created, true).querySingle();

        return session != null? session.date_created : -1;
    }

    public long getLastSessionDate()
    {
        // Sorted newest first, so querySingle takes the latest session, or -1 when there is none.
        Session session =  SQLite.select().from(Session.class)
                .where(Session_Table.user_user_uuid.eq(user_uuid))
                .orderBy(Session_Table.date_created, false).querySingle();

        return session != null? session.date_created : -1;
    }

    public List<Session> getSessionsProgress()
    {
        // This user's non-deleted sessions, finished or not, oldest first.
        return SQLite.select().from(Session.class)
                .where(Session_Table.user_user_uuid.eq(user_uuid))
                .and(Session_Table.is_deleted.eq(0))
                .orderBy(Session_Table.date_created, true)
                .queryList();
    }

    public FlowCursor getSessionsProgressCursor()
    {
        // Has no user filter and returns a FlowCursor the caller must close.
        return SQLite.select().from(Session.class)
                .where(Session_Table.is_deleted.eq(0))
                .orderBy(Session_Table.date_created, true)
                .query();
    }
}
