/*
 * Holds one journal entry stored with DBFlow and sent as JSON, and offers static helpers that find
 * or delete rows by journal uuid. Identity is the uuid compared without regard to case. equals and
 * hashCode both fold case, so uuids that differ only in case are equal and hash alike.
 * isContentEqual also compares mood and content.
 */
package com.renbevo.innerbalance.models;

import androidx.collection.ArrayMap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Map;

import org.json.JSONObject;

public class JournalEntry extends BaseModel {

    @SerializedName("JournalUuid")
    public String journal_uuid;

    @Expose
    @SerializedName("DateCreated")
    public long date_created;

    @Expose
    @SerializedName("LastModified")
    public long last_modified;

    @Expose
    @SerializedName("Content")
    public String content;

    @Expose
    @SerializedName("Mood")
    public String mood;

    @Expose
    @SerializedName("DeleteFlag")
    public int is_deleted;

    public String session_session_uuid;

    public User user;

    public Session session;

    public int sync_status;

    /**
     * Returns the row matching both the journal uuid and the owner's user uuid, or null when none
     * matches; the one-argument overload leaves out the user check.
     */
    public static JournalEntry getJournalEntry(String journal_uuid, String user_uuid) {

        return SQLite.select()
                .from(JournalEntry.class)
                .where(JournalEntry_Table.journal_uuid.eq(journal_uuid))
                .and(JournalEntry_Table.user_user_uuid.eq(user_uuid))
                .querySingle();
    }

    public static JournalEntry getJournalEntry(String journal_uuid) {

        return SQLite.select()
                .from(JournalEntry.class)
                .where(JournalEntry_Table.journal_uuid.eq(journal_uuid))
                .querySingle();
    }

    /**
     * Removes every row with this uuid in one SQL delete, without loading the entries first.
     */
    public static void deleteJournal(String journal_uuid) {

        SQLite.delete()
                .from(JournalEntry.class)
                .where(JournalEntry_Table.journal_uuid.eq(journal_uuid))
                .execute();
    }

    public String getJournalEntryJSON() {

        Map<String, Object> params = new ArrayMap<>();
        // user must be set before this call, because its token is read without a null check.
        params.put("Token", user.userToken);
        params.put("JournalUuid", this.journal_uuid);
        params.put("DateCreated", this.date_created);
        params.put("LastModified", this.last_modified);
        params.put("Content", this.content);
        params.put("Mood", this.mood);
        params.put("DeleteFlag", this.is_deleted);
        // SessionUuid is added only when a session uuid is present; the other keys reuse the
        // SerializedName names of the fields.
        if (this.session_session_uuid != null) params.put("SessionUuid", this.session_session_uuid);

        return new JSONObject(params).toString();
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) return true;
        if (!(obj instanceof JournalEntry)) return false;
        JournalEntry tmp = (JournalEntry) obj;

        // A null uuid makes an entry unequal to everything except itself, even to another entry
        // with a null uuid.
        return this.journal_uuid != null && this.journal_uuid.equalsIgnoreCase(tmp.journal_uuid);
    }

    @Override
    public int hashCode() {

        // Folding each char to lower case keeps the hash consistent with equalsIgnoreCase; for
        // example "AB" and "ab" both give 31*97+98 = 3105, and a null uuid hashes to 0.
        int h = 0;
        if (journal_uuid != null)
            for (char c : journal_uuid.toCharArray())
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(c));
        return h;
    }

    public boolean isContentEqual(JournalEntry other) {

        // other must not be null. Dates, the delete flag and the session are not compared, and a
        // null uuid, mood or content on this side gives false.
        if (journal_uuid != null && journal_uuid.equalsIgnoreCase(other.journal_uuid))
            if (mood != null && mood.equalsIgnoreCase(other.mood))
                if (content != null && content.equalsIgnoreCase(other.content))
                    return true;

        return false;
    }
}
