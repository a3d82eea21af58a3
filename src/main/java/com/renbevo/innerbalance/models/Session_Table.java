/*
 * Maps Session objects to and from the `Session` SQLite table through DBFlow's ModelAdapter
 * contract. Each column gets a typed Property for building queries, while the insert, update and
 * delete SQL strings carry `?` placeholders that the bind methods fill by position, so the column
 * order in the creation query, the insert and update strings, ALL_COLUMN_PROPERTIES and every bind
 * method must stay in step. Rows are identified by session_uuid: it is the only value bound for
 * delete, the WHERE value for update and the condition used by exists. The linked user is stored
 * as the user_user_uuid text column and, on load, is turned back into a User object by a second
 * query against the User table.
 */
package com.renbevo.innerbalance.models;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/**
 * Adapter for the Session model; DBFlow calls these overrides to create the table, write rows,
 * read rows and look them up by primary key, so the class keeps no per-row state of its own beyond
 * the shared static column properties.
 */
public final class Session_Table extends ModelAdapter<Session> {

    /**
     * Each Property pairs the Session model class with one column name for use in typed query
     * conditions; the generic type follows the Java type of the matching field, for example Double
     * for the REAL column avg_coh_score and Integer for INTEGER columns holding int fields.
     */
    public static final Property<Integer> achievement = new Property<>(Session.class, "achievement");
    public static final Property<Double> avg_coh_score = new Property<>(Session.class, "avg_coh_score");
    public static final Property<Integer> avg_bpm = new Property<>(Session.class, "avg_bpm");
    public static final Property<Integer> challengeLevel = new Property<>(Session.class, "challengeLevel");
    /**
     * Long properties back the INTEGER columns whose fields are long, such as times and lengths,
     * so comparisons against them take long values rather than int.
     */
    public static final Property<Long> date_created = new Property<>(Session.class, "date_created");
    public static final Property<Long> device_desc_id = new Property<>(Session.class, "device_desc_id");
    public static final Property<String> device_description = new Property<>(Session.class, "device_description");
    public static final Property<String> device_uuid = new Property<>(Session.class, "device_uuid");
    public static final Property<Double> final_coh_score = new Property<>(Session.class, "final_coh_score");
    public static final Property<Double> gps_latitude = new Property<>(Session.class, "gps_latitude");
    public static final Property<Double> gps_longitude = new Property<>(Session.class, "gps_longitude");
    public static final Property<Long> ibi_end_time = new Property<>(Session.class, "ibi_end_time");
    public static final Property<Long> ibi_start_time = new Property<>(Session.class, "ibi_start_time");
    public static final Property<Integer> is_deleted = new Property<>(Session.class, "is_deleted");
    public static final Property<Integer> is_summary = new Property<>(Session.class, "is_summary");
    public static final Property<Long> last_modified = new Property<>(Session.class, "last_modified");
    public static final Property<Integer> local_date = new Property<>(Session.class, "local_date");
    public static final Property<String> os_description = new Property<>(Session.class, "os_description");
    public static final Property<Integer> os_type_id = new Property<>(Session.class, "os_type_id");
    public static final Property<Integer> os_version = new Property<>(Session.class, "os_version");
    /**
     * pct_high and pct_medium are Float here while the table declares them REAL; binding widens
     * them to double, and loadFromCursor reads them back as float.
     */
    public static final Property<Float> pct_high = new Property<>(Session.class, "pct_high");
    public static final Property<Float> pct_medium = new Property<>(Session.class, "pct_medium");
    public static final Property<Integer> sensor_type_id = new Property<>(Session.class, "sensor_type_id");
    public static final Property<Long> session_length = new Property<>(Session.class, "session_length");
    public static final Property<String> session_uuid = new Property<>(Session.class, "session_uuid");
    public static final Property<Integer> software_type = new Property<>(Session.class, "software_type");
    public static final Property<String> software_version = new Property<>(Session.class, "software_version");
    /**
     * The column is called sync_status but the Session field read and written for it in every bind
     * and load method is sync_status_2, so code that queries by this property and code that sets
     * the field refer to the same stored value.
     */
    public static final Property<Integer> sync_status = new Property<>(Session.class, "sync_status");
    public static final Property<Long> zone_ep_end_time = new Property<>(Session.class, "zone_ep_end_time");
    public static final Property<Long> zone_ep_start_time = new Property<>(Session.class, "zone_ep_start_time");
    public static final Property<String> rawSampledIBIs = new Property<>(Session.class, "rawSampledIBIs");
    public static final Property<String> rawLiveIBIs = new Property<>(Session.class, "rawLiveIBIs");
    public static final Property<String> rawArtifactFlags = new Property<>(Session.class, "rawArtifactFlags");
    public static final Property<String> rawZoneScores = new Property<>(Session.class, "rawZoneScores");
    public static final Property<String> rawEntrainmentParameters = new Property<>(Session.class, "rawEntrainmentParameters");
    public static final Property<String> journal_entry_journal_uuid = new Property<>(Session.class, "journal_entry_journal_uuid");
    /**
     * This column has no matching plain field on Session; its value comes from
     * session.user.user_uuid when written and is used to look up the User when read.
     */
    public static final Property<String> user_user_uuid = new Property<>(Session.class, "user_user_uuid");
    public static final Property<String> updated_core_module_version = new Property<>(Session.class, "updated_core_module_version");
    public static final Property<String> updated_sensor_version = new Property<>(Session.class, "updated_sensor_version");
    /**
     * Holds 39 properties in table column order, which is not the declaration order above:
     * updated_core_module_version and updated_sensor_version sit right after local_date, matching
     * the creation, insert and update column lists, so a new column must be added here at the same
     * position it takes in those strings.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{achievement, avg_coh_score, avg_bpm, challengeLevel, date_created, device_desc_id, device_description, device_uuid, final_coh_score, gps_latitude, gps_longitude, ibi_end_time, ibi_start_time, is_deleted, is_summary, last_modified, local_date, updated_core_module_version, updated_sensor_version, os_description, os_type_id, os_version, pct_high, pct_medium, sensor_type_id, session_length, session_uuid, software_type, software_version, sync_status, zone_ep_end_time, zone_ep_start_time, rawSampledIBIs, rawLiveIBIs, rawArtifactFlags, rawZoneScores, rawEntrainmentParameters, journal_entry_journal_uuid, user_user_uuid};

    /**
     * Passes the database definition to ModelAdapter, which ties this adapter to the database that
     * owns the Session table.
     */
    public Session_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    /**
     * Resolves a column name to its Property by first passing it through
     * QueryBuilder.quoteIfNeeded, which wraps a bare name in backticks, so both "achievement" and
     * "`achievement`" reach the "`achievement`" case; names are matched case-sensitively.
     */
    public final Property getProperty(String str) {
        switch (QueryBuilder.quoteIfNeeded(str)) {
            case "`achievement`":
                return achievement;
            case "`avg_coh_score`":
                return avg_coh_score;
            case "`avg_bpm`":
                return avg_bpm;
            case "`challengeLevel`":
                return challengeLevel;
            case "`date_created`":
                return date_created;
            case "`device_desc_id`":
                return device_desc_id;
            case "`device_description`":
                return device_description;
            case "`device_uuid`":
                return device_uuid;
            case "`final_coh_score`":
                return final_coh_score;
            case "`gps_latitude`":
                return gps_latitude;
            case "`gps_longitude`":
                return gps_longitude;
            case "`ibi_end_time`":
                return ibi_end_time;
            case "`ibi_start_time`":
                return ibi_start_time;
            case "`is_deleted`":
                return is_deleted;
            case "`is_summary`":
                return is_summary;
            case "`last_modified`":
                return last_modified;
            case "`local_date`":
                return local_date;
            case "`updated_core_module_version`":
                return updated_core_module_version;
            case "`updated_sensor_version`":
                return updated_sensor_version;
            case "`os_description`":
                return os_description;
            case "`os_type_id`":
                return os_type_id;
            case "`os_version`":
                return os_version;
            case "`pct_high`":
                return pct_high;
            case "`pct_medium`":
                return pct_medium;
            case "`sensor_type_id`":
                return sensor_type_id;
            case "`session_length`":
                return session_length;
            case "`session_uuid`":
                return session_uuid;
            case "`software_type`":
                return software_type;
            case "`software_version`":
                return software_version;
            case "`sync_status`":
                return sync_status;
            case "`zone_ep_end_time`":
                return zone_ep_end_time;
            case "`zone_ep_start_time`":
                return zone_ep_start_time;
            case "`rawSampledIBIs`":
                return rawSampledIBIs;
            case "`rawLiveIBIs`":
                return rawLiveIBIs;
            case "`rawArtifactFlags`":
                return rawArtifactFlags;
            case "`rawZoneScores`":
                return rawZoneScores;
            case "`rawEntrainmentParameters`":
                return rawEntrainmentParameters;
            case "`journal_entry_journal_uuid`":
                return journal_entry_journal_uuid;
            case "`user_user_uuid`":
                return user_user_uuid;
            default:
                // Any name not listed, including a column of another table or a misspelled one,
                // ends here instead of returning null, so callers get a failure at lookup time.
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    /**
     * Tells DBFlow which model type this adapter serves, used when it picks an adapter for a
     * class.
     */
    public final Class<Session> getModelClass() {
        return Session.class;
    }

    /**
     * Creates an empty Session that loadFromCursor then fills; the model needs a no-argument
     * constructor for this to work.
     */
    public final Session newInstance() {
        return new Session();
    }

    /**
     * Returns the shared static array itself, so callers that modify it would change it for every
     * later caller.
     */
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * Fills ContentValues with every column under its backticked name, the form used by the other
     * statements here; the keys must match the creation query names exactly or the write targets a
     * missing column.
     */
    public final void bindToInsertValues(ContentValues contentValues, Session session) {
        // Primitive fields are boxed before put, so numeric columns always receive a value, and an
        // unset int or double field is stored as 0 rather than NULL.
        contentValues.put("`achievement`", Integer.valueOf(session.achievement));
        contentValues.put("`avg_coh_score`", Double.valueOf(session.avg_coh_score));
        contentValues.put("`avg_bpm`", Integer.valueOf(session.avg_bpm));
        contentValues.put("`challengeLevel`", Integer.valueOf(session.challengeLevel));
        contentValues.put("`date_created`", Long.valueOf(session.date_created));
        contentValues.put("`device_desc_id`", Long.valueOf(session.device_desc_id));
        // String fields are put as they are, so a null field is written as SQL NULL.
        contentValues.put("`device_description`", session.device_description);
        contentValues.put("`device_uuid`", session.device_uuid);
        contentValues.put("`final_coh_score`", Double.valueOf(session.final_coh_score));
        contentValues.put("`gps_latitude`", Double.valueOf(session.gps_latitude));
        contentValues.put("`gps_longitude`", Double.valueOf(session.gps_longitude));
        contentValues.put("`ibi_end_time`", Long.valueOf(session.ibi_end_time));
        contentValues.put("`ibi_start_time`", Long.valueOf(session.ibi_start_time));
        contentValues.put("`is_deleted`", Integer.valueOf(session.is_deleted));
        contentValues.put("`is_summary`", Integer.valueOf(session.is_summary));
        contentValues.put("`last_modified`", Long.valueOf(session.last_modified));
        contentValues.put("`local_date`", Integer.valueOf(session.local_date));
        contentValues.put("`updated_core_module_version`", session.updated_core_module_version);
        contentValues.put("`updated_sensor_version`", session.updated_sensor_version);
        contentValues.put("`os_description`", session.os_description);
        contentValues.put("`os_type_id`", Integer.valueOf(session.os_type_id));
        contentValues.put("`os_version`", Integer.valueOf(session.os_version));
        contentValues.put("`pct_high`", Float.valueOf(session.pct_high));
        contentValues.put("`pct_medium`", Float.valueOf(session.pct_medium));
        contentValues.put("`sensor_type_id`", Integer.valueOf(session.sensor_type_id));
        contentValues.put("`session_length`", Long.valueOf(session.session_length));
        contentValues.put("`session_uuid`", session.session_uuid);
        contentValues.put("`software_type`", Integer.valueOf(session.software_type));
        contentValues.put("`software_version`", session.software_version);
        // The key is the sync_status column while the value comes from the sync_status_2 field,
        // the same pairing used in all the bind and load methods.
        contentValues.put("`sync_status`", Integer.valueOf(session.sync_status_2));
        contentValues.put("`zone_ep_end_time`", Long.valueOf(session.zone_ep_end_time));
        contentValues.put("`zone_ep_start_time`", Long.valueOf(session.zone_ep_start_time));
        contentValues.put("`rawSampledIBIs`", session.rawSampledIBIs);
        contentValues.put("`rawLiveIBIs`", session.rawLiveIBIs);
        contentValues.put("`rawArtifactFlags`", session.rawArtifactFlags);
        contentValues.put("`rawZoneScores`", session.rawZoneScores);
        contentValues.put("`rawEntrainmentParameters`", session.rawEntrainmentParameters);
        contentValues.put("`journal_entry_journal_uuid`", session.journal_entry_journal_uuid);
        // With no user attached the column is explicitly set to NULL rather than left out, so an
        // insert never carries a stale user value and the foreign key stays empty.
        if (session.user != null) {
            contentValues.put("`user_user_uuid`", session.user.user_uuid);
        } else {
            contentValues.putNull("`user_user_uuid`");
        }
    }

    /**
     * Binds the 39 insert values in the column order of getCompiledStatementQuery, shifted by the
     * offset i, which lets the same statement be bound starting after earlier parameters; SQLite
     * parameter indexes start at 1, hence i + 1 for the first column.
     */
    public final void bindToInsertStatement(DatabaseStatement databaseStatement, Session session, int i) {
        // int, long and boolean-like fields all go through bindLong, and the float percentage
        // fields go through bindDouble, matching the INTEGER and REAL column affinities.
        databaseStatement.bindLong(i + 1, session.achievement);
        databaseStatement.bindDouble(i + 2, session.avg_coh_score);
        databaseStatement.bindLong(i + 3, session.avg_bpm);
        databaseStatement.bindLong(i + 4, session.challengeLevel);
        databaseStatement.bindLong(i + 5, session.date_created);
        databaseStatement.bindLong(i + 6, session.device_desc_id);
        // bindStringOrNull binds SQL NULL when the string field is null instead of failing, so
        // every text column accepts an unset field.
        databaseStatement.bindStringOrNull(i + 7, session.device_description);
        databaseStatement.bindStringOrNull(i + 8, session.device_uuid);
        databaseStatement.bindDouble(i + 9, session.final_coh_score);
        databaseStatement.bindDouble(i + 10, session.gps_latitude);
        databaseStatement.bindDouble(i + 11, session.gps_longitude);
        databaseStatement.bindLong(i + 12, session.ibi_end_time);
        databaseStatement.bindLong(i + 13, session.ibi_start_time);
        databaseStatement.bindLong(i + 14, session.is_deleted);
        databaseStatement.bindLong(i + 15, session.is_summary);
        databaseStatement.bindLong(i + 16, session.last_modified);
        databaseStatement.bindLong(i + 17, session.local_date);
        databaseStatement.bindStringOrNull(i + 18, session.updated_core_module_version);
        databaseStatement.bindStringOrNull(i + 19, session.updated_sensor_version);
        databaseStatement.bindStringOrNull(i + 20, session.os_description);
        databaseStatement.bindLong(i + 21, session.os_type_id);
        databaseStatement.bindLong(i + 22, session.os_version);
        databaseStatement.bindDouble(i + 23, session.pct_high);
        databaseStatement.bindDouble(i + 24, session.pct_medium);
        databaseStatement.bindLong(i + 25, session.sensor_type_id);
        databaseStatement.bindLong(i + 26, session.session_length);
        // With an offset of 0 the primary key session_uuid lands on parameter 27, its 27th
        // position in the insert column list; moving a column in the query string without moving
        // its bind here would put values in the wrong columns.
        databaseStatement.bindStringOrNull(i + 27, session.session_uuid);
        databaseStatement.bindLong(i + 28, session.software_type);
        databaseStatement.bindStringOrNull(i + 29, session.software_version);
        databaseStatement.bindLong(i + 30, session.sync_status_2);
        databaseStatement.bindLong(i + 31, session.zone_ep_end_time);
        databaseStatement.bindLong(i + 32, session.zone_ep_start_time);
        databaseStatement.bindStringOrNull(i + 33, session.rawSampledIBIs);
        databaseStatement.bindStringOrNull(i + 34, session.rawLiveIBIs);
        databaseStatement.bindStringOrNull(i + 35, session.rawArtifactFlags);
        databaseStatement.bindStringOrNull(i + 36, session.rawZoneScores);
        databaseStatement.bindStringOrNull(i + 37, session.rawEntrainmentParameters);
        databaseStatement.bindStringOrNull(i + 38, session.journal_entry_journal_uuid);
        // A null user binds NULL into the last slot, i + 39, so the parameter count stays at 39
        // either way and no earlier binding is left out of place.
        if (session.user != null) {
            databaseStatement.bindStringOrNull(i + 39, session.user.user_uuid);
        } else {
            databaseStatement.bindNull(i + 39);
        }
    }

    /**
     * Binds the update statement with fixed indexes 1 to 40 and no offset: 1 to 39 set every
     * column in the same order as the insert, and 40 fills the WHERE clause.
     */
    public final void bindToUpdateStatement(DatabaseStatement databaseStatement, Session session) {
        databaseStatement.bindLong(1, session.achievement);
        databaseStatement.bindDouble(2, session.avg_coh_score);
        databaseStatement.bindLong(3, session.avg_bpm);
        databaseStatement.bindLong(4, session.challengeLevel);
        databaseStatement.bindLong(5, session.date_created);
        databaseStatement.bindLong(6, session.device_desc_id);
        databaseStatement.bindStringOrNull(7, session.device_description);
        databaseStatement.bindStringOrNull(8, session.device_uuid);
        databaseStatement.bindDouble(9, session.final_coh_score);
        databaseStatement.bindDouble(10, session.gps_latitude);
        databaseStatement.bindDouble(11, session.gps_longitude);
        databaseStatement.bindLong(12, session.ibi_end_time);
        databaseStatement.bindLong(13, session.ibi_start_time);
        databaseStatement.bindLong(14, session.is_deleted);
        databaseStatement.bindLong(15, session.is_summary);
        databaseStatement.bindLong(16, session.last_modified);
        databaseStatement.bindLong(17, session.local_date);
        // These two version columns are bound at 18 and 19 because they follow local_date in the
        // SET list, not because of where their properties are declared.
        databaseStatement.bindStringOrNull(18, session.updated_core_module_version);
        databaseStatement.bindStringOrNull(19, session.updated_sensor_version);
        databaseStatement.bindStringOrNull(20, session.os_description);
        databaseStatement.bindLong(21, session.os_type_id);
        databaseStatement.bindLong(22, session.os_version);
        databaseStatement.bindDouble(23, session.pct_high);
        databaseStatement.bindDouble(24, session.pct_medium);
        databaseStatement.bindLong(25, session.sensor_type_id);
        databaseStatement.bindLong(26, session.session_length);
        databaseStatement.bindStringOrNull(27, session.session_uuid);
        databaseStatement.bindLong(28, session.software_type);
        databaseStatement.bindStringOrNull(29, session.software_version);
        databaseStatement.bindLong(30, session.sync_status_2);
        databaseStatement.bindLong(31, session.zone_ep_end_time);
        databaseStatement.bindLong(32, session.zone_ep_start_time);
        databaseStatement.bindStringOrNull(33, session.rawSampledIBIs);
        databaseStatement.bindStringOrNull(34, session.rawLiveIBIs);
        databaseStatement.bindStringOrNull(35, session.rawArtifactFlags);
        databaseStatement.bindStringOrNull(36, session.rawZoneScores);
        databaseStatement.bindStringOrNull(37, session.rawEntrainmentParameters);
        databaseStatement.bindStringOrNull(38, session.journal_entry_journal_uuid);
        // As in the insert, the user foreign key is written as NULL when no user is attached,
        // which clears any user link the row held before.
        if (session.user != null) {
            databaseStatement.bindStringOrNull(39, session.user.user_uuid);
        } else {
            databaseStatement.bindNull(39);
        }
        // The WHERE parameter uses the object's current session_uuid, so the update only touches
        // the row whose key already equals that value; if the field was changed after the row was
        // saved, no row matches.
        databaseStatement.bindStringOrNull(40, session.session_uuid);
    }

    /**
     * Delete needs only the primary key, bound to the single placeholder of
     * getDeleteStatementQuery; a null session_uuid binds NULL, which compares as unknown in SQL
     * and matches no row.
     */
    public final void bindToDeleteStatement(DatabaseStatement databaseStatement, Session session) {
        databaseStatement.bindStringOrNull(1, session.session_uuid);
    }

    /**
     * Builds the table definition with IF NOT EXISTS, so running it on every open keeps an
     * existing table and its data, and also leaves its schema untouched if the column list here
     * changes later.
     */
    public final String getCreationQuery() {
        // session_uuid is a TEXT primary key, and user_user_uuid references the User table, whose
        // name is looked up through FlowManager at call time; NO ACTION on update and delete means
        // rows here are not removed or rewritten when the referenced user changes.
        return "CREATE TABLE IF NOT EXISTS `Session`(`achievement` INTEGER, `avg_coh_score` REAL, `avg_bpm` INTEGER, `challengeLevel` INTEGER, `date_created` INTEGER, `device_desc_id` INTEGER, `device_description` TEXT, `device_uuid` TEXT, `final_coh_score` REAL, `gps_latitude` REAL, `gps_longitude` REAL, `ibi_end_time` INTEGER, `ibi_start_time` INTEGER, `is_deleted` INTEGER, `is_summary` INTEGER, `last_modified` INTEGER, `local_date` INTEGER, `updated_core_module_version` TEXT, `updated_sensor_version` TEXT, `os_description` TEXT, `os_type_id` INTEGER, `os_version` INTEGER, `pct_high` REAL, `pct_medium` REAL, `sensor_type_id` INTEGER, `session_length` INTEGER, `session_uuid` TEXT, `software_type` INTEGER, `software_version` TEXT, `sync_status` INTEGER, `zone_ep_end_time` INTEGER, `zone_ep_start_time` INTEGER, `rawSampledIBIs` TEXT, `rawLiveIBIs` TEXT, `rawArtifactFlags` TEXT, `rawZoneScores` TEXT, `rawEntrainmentParameters` TEXT, `journal_entry_journal_uuid` TEXT, `user_user_uuid` TEXT, PRIMARY KEY(`session_uuid`), FOREIGN KEY(`user_user_uuid`) REFERENCES "
                + FlowManager.getTableName(User.class) + "(`user_uuid`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
    }

    /**
     * Copies each column of the current cursor row into the given Session by name, so the cursor
     * may hold the columns in any order; the OrDefault getters give a default value instead of
     * failing when a column is absent or NULL.
     */
    public final void loadFromCursor(FlowCursor flowCursor, Session session) {
        // Numeric columns read back as a default number when NULL, so a stored NULL and a stored 0
        // look alike once loaded.
        session.achievement = flowCursor.getIntOrDefault("achievement");
        session.avg_coh_score = flowCursor.getDoubleOrDefault("avg_coh_score");
        session.avg_bpm = flowCursor.getIntOrDefault("avg_bpm");
        session.challengeLevel = flowCursor.getIntOrDefault("challengeLevel");
        session.date_created = flowCursor.getLongOrDefault("date_created");
        session.device_desc_id = flowCursor.getLongOrDefault("device_desc_id");
        session.device_description = flowCursor.getStringOrDefault("device_description");
        session.device_uuid = flowCursor.getStringOrDefault("device_uuid");
        session.final_coh_score = flowCursor.getDoubleOrDefault("final_coh_score");
        session.gps_latitude = flowCursor.getDoubleOrDefault("gps_latitude");
        session.gps_longitude = flowCursor.getDoubleOrDefault("gps_longitude");
        session.ibi_end_time = flowCursor.getLongOrDefault("ibi_end_time");
        session.ibi_start_time = flowCursor.getLongOrDefault("ibi_start_time");
        session.is_deleted = flowCursor.getIntOrDefault("is_deleted");
        session.is_summary = flowCursor.getIntOrDefault("is_summary");
        session.last_modified = flowCursor.getLongOrDefault("last_modified");
        session.local_date = flowCursor.getIntOrDefault("local_date");
        session.updated_core_module_version = flowCursor.getStringOrDefault("updated_core_module_version");
        session.updated_sensor_version = flowCursor.getStringOrDefault("updated_sensor_version");
        session.os_description = flowCursor.getStringOrDefault("os_description");
        session.os_type_id = flowCursor.getIntOrDefault("os_type_id");
        session.os_version = flowCursor.getIntOrDefault("os_version");
        session.pct_high = flowCursor.getFloatOrDefault("pct_high");
        session.pct_medium = flowCursor.getFloatOrDefault("pct_medium");
        session.sensor_type_id = flowCursor.getIntOrDefault("sensor_type_id");
        session.session_length = flowCursor.getLongOrDefault("session_length");
        session.session_uuid = flowCursor.getStringOrDefault("session_uuid");
        session.software_type = flowCursor.getIntOrDefault("software_type");
        session.software_version = flowCursor.getStringOrDefault("software_version");
        // Reads the sync_status column into the sync_status_2 field, mirroring how the bind
        // methods write it.
        session.sync_status_2 = flowCursor.getIntOrDefault("sync_status");
        session.zone_ep_end_time = flowCursor.getLongOrDefault("zone_ep_end_time");
        session.zone_ep_start_time = flowCursor.getLongOrDefault("zone_ep_start_time");
        session.rawSampledIBIs = flowCursor.getStringOrDefault("rawSampledIBIs");
        session.rawLiveIBIs = flowCursor.getStringOrDefault("rawLiveIBIs");
        session.rawArtifactFlags = flowCursor.getStringOrDefault("rawArtifactFlags");
        session.rawZoneScores = flowCursor.getStringOrDefault("rawZoneScores");
        session.rawEntrainmentParameters = flowCursor.getStringOrDefault("rawEntrainmentParameters");
        session.journal_entry_journal_uuid = flowCursor.getStringOrDefault("journal_entry_journal_uuid");
        // getColumnIndex returns -1 when the cursor has no such column, for example when a query
        // selected only some columns; that case and a NULL value both leave the session with no
        // user.
        int columnIndex = flowCursor.getColumnIndex("user_user_uuid");
        if (columnIndex == -1 || flowCursor.isNull(columnIndex)) {
            session.user = null;
        } else {
            // Runs a separate select on the User table for each loaded row that has a user id,
            // matching user_uuid and taking one result; if no user row has that id, querySingle
            // gives null and the session ends up with no user.
            session.user = (User) SQLite.select().from(User.class).where().and(User_Table.user_uuid.eq(flowCursor.getString(columnIndex))).querySingle();
        }
    }

    /**
     * Counts rows whose session_uuid equals the model's key through the given database wrapper and
     * reports whether the count query yields data, which DBFlow uses to choose between insert and
     * update on save.
     */
    public final boolean exists(Session session, DatabaseWrapper databaseWrapper) {
        return SQLite.selectCountOf().from(Session.class).where(getPrimaryConditionClause(session)).hasData(databaseWrapper);
    }

    /**
     * The primary condition has one term because session_uuid is the table's only key column;
     * update, delete and exists all depend on this same key.
     */
    public final OperatorGroup getPrimaryConditionClause(Session session) {
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(session_uuid.eq(session.session_uuid));
        return clause;
    }

    /**
     * Insert with 39 positional placeholders in the same column order as the creation query;
     * bindToInsertStatement fills them, so the counts of columns, placeholders and bind calls must
     * remain equal.
     */
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `Session`(`achievement`,`avg_coh_score`,`avg_bpm`,`challengeLevel`,`date_created`,`device_desc_id`,`device_description`,`device_uuid`,`final_coh_score`,`gps_latitude`,`gps_longitude`,`ibi_end_time`,`ibi_start_time`,`is_deleted`,`is_summary`,`last_modified`,`local_date`,`updated_core_module_version`,`updated_sensor_version`,`os_description`,`os_type_id`,`os_version`,`pct_high`,`pct_medium`,`sensor_type_id`,`session_length`,`session_uuid`,`software_type`,`software_version`,`sync_status`,`zone_ep_end_time`,`zone_ep_start_time`,`rawSampledIBIs`,`rawLiveIBIs`,`rawArtifactFlags`,`rawZoneScores`,`rawEntrainmentParameters`,`journal_entry_journal_uuid`,`user_user_uuid`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Deletes by primary key only; bindToDeleteStatement supplies session_uuid as its single
     * parameter.
     */
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `Session` WHERE `session_uuid`=?";
    }

    /**
     * Rewrites every column, including session_uuid itself, then selects the row by session_uuid
     * in parameter 40; bindToUpdateStatement binds the same key value into both places.
     */
    public final String getUpdateStatementQuery() {
        return "UPDATE `Session` SET `achievement`=?,`avg_coh_score`=?,`avg_bpm`=?,`challengeLevel`=?,`date_created`=?,`device_desc_id`=?,`device_description`=?,`device_uuid`=?,`final_coh_score`=?,`gps_latitude`=?,`gps_longitude`=?,`ibi_end_time`=?,`ibi_start_time`=?,`is_deleted`=?,`is_summary`=?,`last_modified`=?,`local_date`=?,`updated_core_module_version`=?,`updated_sensor_version`=?,`os_description`=?,`os_type_id`=?,`os_version`=?,`pct_high`=?,`pct_medium`=?,`sensor_type_id`=?,`session_length`=?,`session_uuid`=?,`software_type`=?,`software_version`=?,`sync_status`=?,`zone_ep_end_time`=?,`zone_ep_start_time`=?,`rawSampledIBIs`=?,`rawLiveIBIs`=?,`rawArtifactFlags`=?,`rawZoneScores`=?,`rawEntrainmentParameters`=?,`journal_entry_journal_uuid`=?,`user_user_uuid`=? WHERE `session_uuid`=?";
    }

    /**
     * Returns the name already quoted with backticks, the same form used inside the SQL strings
     * above.
     */
    public final String getTableName() {
        return "`Session`";
    }
}
