/*
 * Session is a DBFlow table row for one session, and its methods reach the related child tables
 * (live and sampled IBIs, coherence, zone and accumulated zone scores, artifact flags, entrainment
 * parameters, journal entries) by matching their session_session_uuid column to this row's
 * session_uuid. That field must therefore be set before any instance query, delete or JSON export.
 * The fetch methods return lists, cursors or counts, and the create methods return new child
 * objects already linked to this session for the caller to fill and save. startSession and
 * endSession stamp the IBI start and end times in epoch seconds. getSessionJSON reads the header
 * fields and every child table through cursors and flattens them into one JSON string, and
 * delete() clears the seven child tables before removing the row itself.
 */
package com.renbevo.innerbalance.models;

import android.database.Cursor;

import androidx.collection.ArrayMap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * DBFlow object to hold sessions in a database table
 *
 */

public class Session extends BaseModel {

    @Expose
    @SerializedName("SessionUuid")
    public String session_uuid;

    @Expose
    @SerializedName("DateCreated")
    public long date_created;

    @Expose
    @SerializedName("LastModified")
    public long last_modified;

    public int local_date;

    public int sync_status_2;

    public int is_deleted;

    public String updated_core_module_version;

    public String updated_sensor_version;

    @Expose
    @SerializedName("ChallengeLevel")
    public int challengeLevel;

    public long session_length;

    @Expose
    @SerializedName("IBIStartTime")
    public long ibi_start_time;

    @Expose
    @SerializedName("IBIEndTime")
    public long ibi_end_time;

    public long zone_ep_start_time;

    public long zone_ep_end_time;

    public int avg_bpm;

    @Expose
    @SerializedName("AvgCoherence")
    public double avg_coh_score;

    public double final_coh_score;

    @Expose
    @SerializedName("Achievement")
    public int achievement = 0;

    public float pct_high;

    public float pct_medium;

    public float pct_low;

    public double gps_latitude = 0;

    public double gps_longitude = 0;

    public String device_uuid;

    public long device_desc_id;

    public String device_description;

    public int os_type_id;

    public int os_version;

    public String os_description;

    public int software_type;

    public String software_version;

    public int sensor_type_id;

    /**
     * Owner of the session: getSessionJSON dereferences it to read userToken, so it must be set
     * before export, and createJournalEntry copies it onto the new entry.
     */
    public User user;

    public int is_summary;

    /**
     * UUID of the linked journal entry; createJournalEntry sets it together with journal_entry so
     * the two stay in step.
     */
    public String journal_entry_journal_uuid;

    /**
     * The list getters and setters in this block only hold in-memory lists that callers assign;
     * nothing here loads them from or saves them to the database, and the matching fetch methods
     * below query the stored rows instead.
     */
    public List<ZoneScore> getZoneScores() {
        return zoneScores;
    }
    List<ZoneScore> zoneScores;

    public void setZoneScores(List<ZoneScore> zoneScores) {
        this.zoneScores = zoneScores;
    }

    public List<SampledIBI> getSampledIBIs() {
        return sampledIBIs;
    }
    List<SampledIBI> sampledIBIs;

    public void setSampledIBIs(List<SampledIBI> sampledIBIs) {
        this.sampledIBIs = sampledIBIs;
    }

    public List<LiveIBI> getLiveIBIs() {
        return liveIBIs;
    }
    List<LiveIBI> liveIBIs;

    public void setLiveIBIs(List<LiveIBI> liveIBIs) {
        this.liveIBIs = liveIBIs;
    }

    public List<EntrainmentParameter> getEntrainmentParameters() {
        return entrainmentParameters;
    }
    List<EntrainmentParameter> entrainmentParameters;

    public void setEntrainmentParameters(List<EntrainmentParameter> entrainmentParameters) {
        this.entrainmentParameters = entrainmentParameters;
    }

    public List<CoherenceScore> getCoherenceScores() {
        return coherenceScores;
    }
    List<CoherenceScore> coherenceScores;

    public void setCoherenceScores(List<CoherenceScore> coherenceScores) {
        this.coherenceScores = coherenceScores;
    }

    public List<ArtifactFlag> getArtifactFlags() {
        return artifactFlags;
    }
    List<ArtifactFlag> artifactFlags;

    public void setArtifactFlags(List<ArtifactFlag> artifactFlags) {
        this.artifactFlags = artifactFlags;
    }

    public List<AccumZoneScore> getAccumZoneScores() {
        return accumZoneScores;
    }
    List<AccumZoneScore> accumZoneScores;

    public void setAccumZoneScores(List<AccumZoneScore> accumZoneScores) {
        this.accumZoneScores = accumZoneScores;
    }

    /**
     * Set by createJournalEntry; calling that method again replaces the reference with a fresh
     * entry.
     */
    public JournalEntry journal_entry;

    /**
     * Loads every AccumZoneScore row whose session_session_uuid equals this session_uuid. The list
     * form builds all rows in memory, while the Cursor variant below leaves iterating and closing
     * to the caller.
     */
    public List<AccumZoneScore> fetchAccumZoneScores() {
        return SQLite.select().from(AccumZoneScore.class)
                .where(AccumZoneScore_Table.session_session_uuid.eq(session_uuid))
                .queryList();
    }

    public Cursor fetchAccumZoneScoresCursor() {
        return SQLite.select().from(AccumZoneScore.class)
                .where(AccumZoneScore_Table.session_session_uuid.eq(session_uuid))
                .query();
    }

    /**
     * Asks SQLite for MAX(cScore) over this session's coherence rows and reads the single result
     * column, falling back to 0 when no cursor or no row comes back.
     */
    public double getMaxCoherenceScore() {
        Cursor cursor = SQLite.select(Method.max(CoherenceScore_Table.cScore)).from(CoherenceScore.class)
                .where(CoherenceScore_Table.session_session_uuid.eq(session_uuid))
                .query();
        // A null cursor or one with zero rows yields 0; a non-null empty cursor is still closed
        // first so it does not leak.
        if ( (cursor == null) || (cursor.getCount() == 0) ) {
            if (cursor != null) {
                cursor.close();
            }
            return 0;
        }
        // The finally block closes the cursor on both the normal return and any exception from
        // moveToFirst or getDouble.
        try {
            cursor.moveToFirst();

            return cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    public List<CoherenceScore> fetchCoherenceScores() {
        return SQLite.select().from(CoherenceScore.class)
                .where(CoherenceScore_Table.session_session_uuid.eq(session_uuid))
                .queryList();
    }

    public Cursor fetchCoherenceScoresCursor() {
        return SQLite.select().from(CoherenceScore.class)
                .where(CoherenceScore_Table.session_session_uuid.eq(session_uuid))
                .query();
    }

    /**
     * The count methods run a COUNT query, so they report how many rows are stored without
     * building any model objects.
     */
    public long fetchCoherenceScoresCount() {
        return SQLite.select().from(CoherenceScore.class)
                .where(CoherenceScore_Table.session_session_uuid.eq(session_uuid))
                .count();
    }

    public List<ArtifactFlag> fetchArtifactFlags() {
        return SQLite.select().from(ArtifactFlag.class)
                .where(ArtifactFlag_Table.session_session_uuid.eq(session_uuid))
                .queryList();
    }

    public Cursor fetchArtifactFlagsCursor() {
        return SQLite.select().from(ArtifactFlag.class)
                .where(ArtifactFlag_Table.session_session_uuid.eq(session_uuid))
                .query();
    }

    public long fetchArtifactFlagsCount() {
        return SQLite.select().from(ArtifactFlag.class)
                .where(ArtifactFlag_Table.session_session_uuid.eq(session_uuid))
                .count();
    }

    public List<EntrainmentParameter> fetchEntrainmentParameters() {
        return SQLite.select().from(EntrainmentParameter.class)
                .where(EntrainmentParameter_Table.session_session_uuid.eq(session_uuid))
                .queryList();
    }

    public Cursor fetchEntrainmentParametersCursor() {
        return SQLite.select().from(EntrainmentParameter.class)
                .where(EntrainmentParameter_Table.session_session_uuid.eq(session_uuid))
                .query();
    }

    public long fetchEntrainmentParametersCount() {
        return SQLite.select().from(EntrainmentParameter.class)
                .where(EntrainmentParameter_Table.session_session_uuid.eq(session_uuid))
                .count();
    }

    public List<LiveIBI> fetchLiveIBI() {
        return SQLite.select().from(LiveIBI.class)
                .where(LiveIBI_Table.session_session_uuid.eq(session_uuid))
                .queryList();
    }

    public long fetchLiveIBICount() {
        return SQLite.select().from(LiveIBI.class)
                .where(LiveIBI_Table.session_session_uuid.eq(session_uuid))
                .count();
    }

    public Cursor fetchLiveIBICursor() {
        return SQLite.select().from(LiveIBI.class)
                .where(LiveIBI_Table.session_session_uuid.eq(session_uuid))
                .query();
    }

    public List<SampledIBI> fetchSampledIBIs() {
        return SQLite.select().from(SampledIBI.class)
                .where(SampledIBI_Table.session_session_uuid.eq(session_uuid))
                .queryList();
    }

    public Cursor fetchSampledIBIsCursor() {
        return SQLite.select().from(SampledIBI.class)
                .where(SampledIBI_Table.session_session_uuid.eq(session_uuid))
                .query();
    }

    public long fetchSampledIBIsCount() {
        return SQLite.select().from(SampledIBI.class)
                .where(SampledIBI_Table.session_session_uuid.eq(session_uuid))
                .count();
    }

    public List<ZoneScore> fetchZoneScores() {
        return SQLite.select().from(ZoneScore.class)
                .where(ZoneScore_Table.session_session_uuid.eq(session_uuid))
                .queryList();
    }

    public Cursor fetchZoneScoresCursor() {
        return SQLite.select().from(ZoneScore.class)
                .where(ZoneScore_Table.session_session_uuid.eq(session_uuid))
                .query();
    }

    public long fetchZoneScoresCount() {
        return SQLite.select().from(ZoneScore.class)
                .where(ZoneScore_Table.session_session_uuid.eq(session_uuid))
                .count();
    }

    /**
     * Returns every Session row in the table, with no filter on user.
     */
    public static List<Session> fetchSessions() {
        return SQLite.select().from(Session.class)
                .queryList();
    }

    /**
     * Removes only the Session row with this UUID via a direct query; unlike the instance
     * delete(), it does not clear the child tables.
     */
    public static void deleteSession(String session_uuid) {
        SQLite.delete().from(Session.class).where(Session_Table.session_uuid.eq(session_uuid))
                .execute();
    }

    /**
     * Empties the Session table in one statement; child tables are not touched here.
     */
    public static void deleteAllSessions() {
        SQLite.delete().from(Session.class).execute();
    }

    /**
     * Empties the whole JournalEntry table, regardless of which session an entry belongs to.
     */
    public static void deleteAllJournals() { SQLite.delete().from(JournalEntry.class).execute(); }

    /**
     * Stores the current time as epoch seconds in ibi_start_time and returns this so calls can be
     * chained.
     */
    public Session startSession() {
        // epoch seconds: first 10 digits of the millisecond timestamp
        long ms = System.currentTimeMillis();
        String ts = String.valueOf(ms);
        // Keeping the first ten digits of the millisecond value drops the last three, e.g.
        // 1234567890123 becomes 1234567890, which equals dividing by 1000 as long as the
        // millisecond value has thirteen digits.
        ts = ts.substring(0, 10);
        ibi_start_time = Long.parseLong(ts);
        return this;
    }

    public Session endSession() {
        long ms = System.currentTimeMillis();
        String ts = String.valueOf(ms);
        ts = ts.substring(0, 10);
        ibi_end_time = Long.parseLong(ts);
        // The zone end time is copied from the IBI end time so both end at the same second;
        // zone_ep_start_time is not set by startSession.
        zone_ep_end_time = ibi_end_time;
        return this;
    }

    /**
     * Each create method returns a new unsaved child whose session field points at this object;
     * the caller fills in the values and saves it.
     */
    public LiveIBI createLiveIBI() {
        LiveIBI liveIBI = new LiveIBI();
        liveIBI.session = this;
        return liveIBI;
    }

    public SampledIBI createSampledIBI() {
        SampledIBI sampledIBI = new SampledIBI();
        sampledIBI.session = this;
        return sampledIBI;
    }

    public CoherenceScore createCoherenceScore() {
        CoherenceScore coherenceScore = new CoherenceScore();
        coherenceScore.session = this;
        return coherenceScore;
    }

    public ZoneScore createZoneScore() {
        ZoneScore zoneScore = new ZoneScore();
        zoneScore.session = this;
        return zoneScore;
    }

    public EntrainmentParameter createEntrainmentParameter() {
        EntrainmentParameter entrainmentParameter = new EntrainmentParameter();
        entrainmentParameter.session = this;
        return entrainmentParameter;
    }

    public AccumZoneScore createAccumZoneScore() {
        AccumZoneScore accumZoneScore = new AccumZoneScore();
        accumZoneScore.session = this;
        return accumZoneScore;
    }

    public ArtifactFlag createArtifactFlag() {
        ArtifactFlag artifactFlag = new ArtifactFlag();
        artifactFlag.session = this;
        return artifactFlag;
    }

    /**
     * Builds a new journal entry linked to this session and user, with a random UUID, creation and
     * modification times in epoch seconds, and the object_created sync status.
     */
    public JournalEntry createJournalEntry() {
        journal_entry = new JournalEntry();
        journal_entry.session = this;
        journal_entry.session_session_uuid = session_uuid;
        journal_entry.user = user;
        journal_entry.journal_uuid = UUID.randomUUID().toString();
        // Integer division by 1000 gives the same seconds value as the digit truncation used in
        // startSession and endSession.
        journal_entry.date_created = System.currentTimeMillis() / 1000;
        // A new entry starts with last_modified equal to date_created.
        journal_entry.last_modified = journal_entry.date_created;
        journal_entry.sync_status = UserPrefDefinitions.sync_status.object_created.getValue();
        // The session keeps the journal UUID in its own column so the link survives after the
        // in-memory journal_entry reference is gone.
        journal_entry_journal_uuid = journal_entry.journal_uuid;

        return journal_entry;
    }

    /**
     * Matches both the session UUID and the owning user's UUID, so a session belonging to another
     * user is not returned; querySingle yields the first match or null.
     */
    public static Session fetchSessions(String session_uuid, String user_uuid) {
        return SQLite.select().from(Session.class)
                .where(Session_Table.session_uuid.eq(session_uuid))
                .and(Session_Table.user_user_uuid.eq(user_uuid))
                .querySingle();
    }

    /**
     * Same lookup without the user filter.
     */
    public static Session fetchSessions(String session_uuid) {
        return SQLite.select().from(Session.class)
                .where(Session_Table.session_uuid.eq(session_uuid))
                .querySingle();
    }

    /**
     * Builds the upload payload: scalar header fields go into a map under fixed keys, then each
     * child table is read through a cursor into a primitive array, and the map is turned into a
     * JSON string.
     */
    public String getSessionJSON() {

        Map<String, Object> params = new ArrayMap<>();
        // Throws if user is null, since the token is read directly from it.
        params.put("Token", user.userToken);
        params.put("SessionUuid", session_uuid);
        params.put("LocalDate", local_date);
        params.put("DateCreated", date_created);
        params.put("LastModified", last_modified);
        params.put("CoreModuleVersion", updated_core_module_version);
        params.put("SensorVersion", updated_sensor_version);

        params.put("ChallengeLevel", challengeLevel);
        params.put("IBIStartTime", ibi_start_time);
        params.put("IBIEndTime", ibi_end_time);
        params.put("ZoneEPStartTime", zone_ep_start_time);
        params.put("ZoneEPEndTime", zone_ep_end_time);
        params.put("Latitude", gps_latitude);
        params.put("Longitude", gps_longitude);
        params.put("Achievement", achievement);
        params.put("PctMedium", pct_medium);
        params.put("PctHigh", pct_high);


        params.put("DevType", device_desc_id);
        params.put("DevDescr", device_description);
        params.put("OSType", os_type_id);
        params.put("OSVer", os_version);
        params.put("OSDescr", os_description);
        params.put("SoftwareType", software_type);
        params.put("SoftwareVer", software_version);
        params.put("SensorType", sensor_type_id);

        // Each child array is sized from getCount, so the index i never passes the end; with an
        // empty cursor moveToFirst fails, isAfterLast is already true, and an empty array is sent.
        Cursor LiveIBICurs = fetchLiveIBICursor();
        int[] intArray = new int[LiveIBICurs.getCount()];
        LiveIBICurs.moveToFirst();
        int column = LiveIBICurs.getColumnIndex("live_ibi");
        int i = 0;
        while(!LiveIBICurs.isAfterLast()) {
            // The stored value is read as a double and cast to int, which truncates toward zero,
            // e.g. 812.7 becomes 812.
            intArray[i] = (int) LiveIBICurs.getDouble(column);
            LiveIBICurs.moveToNext();
            i++;
        }
        LiveIBICurs.close();
        params.put("LiveIBI", intArray);

        Cursor SampledIBICurs = fetchSampledIBIsCursor();
        int[] intArray2 = new int[SampledIBICurs.getCount()];
        SampledIBICurs.moveToFirst();

        int column2 = SampledIBICurs.getColumnIndex("sampled_ibi");
        i = 0;
        while(!SampledIBICurs.isAfterLast()) {
            intArray2[i] = (int) SampledIBICurs.getDouble(column2);
            SampledIBICurs.moveToNext();
            i++;
        }
        SampledIBICurs.close();
        params.put("SampledIBI", intArray2);

        Cursor AccumZoneScoreCurs = fetchAccumZoneScoresCursor();
        int[] intArray3 = new int[AccumZoneScoreCurs.getCount()];
        AccumZoneScoreCurs.moveToFirst();

        int column3 = AccumZoneScoreCurs.getColumnIndex("aScore");
        i = 0;
        while(!AccumZoneScoreCurs.isAfterLast()) {
            // Accumulated zone scores and zone scores below are read straight as ints, without a
            // cast.
            intArray3[i] = AccumZoneScoreCurs.getInt(column3);
            AccumZoneScoreCurs.moveToNext();
            i++;
        }
        AccumZoneScoreCurs.close();
        params.put("AccumZoneScore", intArray3);

        Cursor ZoneScoreCurs = fetchZoneScoresCursor();
        int[] intArray4 = new int[ZoneScoreCurs.getCount()];
        ZoneScoreCurs.moveToFirst();

        int column4 = ZoneScoreCurs.getColumnIndex("zScore");
        i = 0;
        while(!ZoneScoreCurs.isAfterLast()) {
            intArray4[i] = ZoneScoreCurs.getInt(column4);
            ZoneScoreCurs.moveToNext();
            i++;
        }
        ZoneScoreCurs.close();
        params.put("ZoneScore", intArray4);

        Cursor ArtifactFlagCurs = fetchArtifactFlagsCursor();
        int[] intArray6 = new int[ArtifactFlagCurs.getCount()];
        ArtifactFlagCurs.moveToFirst();
        int column6 = ArtifactFlagCurs.getColumnIndex("value");
        i = 0;
        while(!ArtifactFlagCurs.isAfterLast()) {
            // Artifact flag values are read as long and narrowed to int for the payload.
            intArray6[i] = (int) ArtifactFlagCurs.getLong(column6);
            ArtifactFlagCurs.moveToNext();
            i++;
        }
        ArtifactFlagCurs.close();
        params.put("ArtifactFlag", intArray6);

        Cursor EntrainmentParameterCurs = fetchEntrainmentParametersCursor();
        float[] floatArray7 = new float[EntrainmentParameterCurs.getCount()];
        EntrainmentParameterCurs.moveToFirst();

        int column7 = EntrainmentParameterCurs.getColumnIndex("ent_param");
        i = 0;
        while(!EntrainmentParameterCurs.isAfterLast()) {
            // Entrainment parameters keep a fractional part, so they are narrowed from double to
            // float rather than to int.
            floatArray7[i] = (float) EntrainmentParameterCurs.getDouble(column7);
            EntrainmentParameterCurs.moveToNext();
            i++;
        }
        EntrainmentParameterCurs.close();
        params.put("EntrainmentParameter", floatArray7);

        params.put("AvgCoherence", avg_coh_score);
        // JSONObject wraps each primitive array as a JSON array, so the output holds lists of
        // numbers rather than array object strings.
        JSONObject jsonObject = new JSONObject(params);
        String jsonString  = jsonObject.toString();
        return jsonString;
    }

    /**
     * Clears this session's rows from the seven child tables, each matched on session_uuid, before
     * removing the Session row itself.
     */
    @Override
    public boolean delete() {
        deleteLiveIBIs();
        deleteSampledIBIs();
        deleteArtifactFlags();
        deleteAccumZoneScores();
        deleteZoneScores();
        deleteCoherenceScores();
        deleteEntrainmentParameter();
        // The row is deleted last, so the child deletes still run against the session_uuid of a
        // session that exists.
        return super.delete();
    }

    public void deleteLiveIBIs() {
        SQLite.delete().from(LiveIBI.class)
                .where(LiveIBI_Table.session_session_uuid.eq(session_uuid))
                .execute();
    }

    public void deleteSampledIBIs() {
        SQLite.delete().from(SampledIBI.class)
                .where(SampledIBI_Table.session_session_uuid.eq(session_uuid))
                .execute();
    }

    public void deleteArtifactFlags() {
        SQLite.delete().from(ArtifactFlag.class)
                .where(ArtifactFlag_Table.session_session_uuid.eq(session_uuid))
                .execute();
    }

    public void deleteAccumZoneScores() {
        SQLite.delete().from(AccumZoneScore.class)
                .where(AccumZoneScore_Table.session_session_uuid.eq(session_uuid))
                .execute();
    }


    public void deleteZoneScores() {
        SQLite.delete().from(ZoneScore.class)
                .where(ZoneScore_Table.session_session_uuid.eq(session_uuid))
                .execute();
    }

    public void deleteCoherenceScores() {
        SQLite.delete().from(CoherenceScore.class)
                .where(CoherenceScore_Table.session_session_uuid.eq(session_uuid))
                .execute();
    }

    public void deleteEntrainmentParameter() {
        SQLite.delete().from(EntrainmentParameter.class)
                .where(EntrainmentParameter_Table.session_session_uuid.eq(session_uuid))
                .execute();
    }

    /**
     * Removes only journal entries linked to this session; delete() does not call it, so journal
     * entries need this separate call.
     */
    public void deleteJournalEntries() {
        SQLite.delete().from(JournalEntry.class)
                .where(JournalEntry_Table.session_session_uuid.eq(session_uuid))
                .execute();
    }

    /**
     * Raw string forms of the child data, held as plain public fields; no method of this class
     * fills or parses them.
     */
    public String rawLiveIBIs;
    public String rawZoneScores;
    public String rawSampledIBIs;
    public String rawEntrainmentParameters;
    public String rawArtifactFlags;
}
