package com.renbevo.innerbalance.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.renbevo.innerbalance.models.JournalEntry;
import com.renbevo.innerbalance.models.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IBDatabaseTest {

    /**
     * Replaces the app's database by one at the given version, whose Session table has no avg_bpm
     * column, holding a session and a journal entry in the created (2) and synced (0) states, then
     * opens it as the app does.
     */
    private static void openFromVersion(int version) {
        Context context = RuntimeEnvironment.getApplication();
        String session = FlowManager.getModelAdapter(Session.class).getCreationQuery().replace("`avg_bpm` INTEGER, ", "");
        String journal = FlowManager.getModelAdapter(JournalEntry.class).getCreationQuery();
        FlowManager.reset();
        SQLiteDatabase db = context.openOrCreateDatabase("IBDatabase.db", Context.MODE_PRIVATE, null);
        db.execSQL(session);
        db.execSQL(journal);
        for (Object[] row : new Object[][]{{"created", 2}, {"synced", 0}}) {
            db.execSQL("INSERT INTO Session(session_uuid, sync_status) VALUES (?, ?)", row);
            db.execSQL("INSERT INTO JournalEntry(journal_uuid, sync_status) VALUES (?, ?)", row);
        }
        db.setVersion(version);
        db.close();
        FlowManager.init(new FlowConfig.Builder(context).openDatabasesOnInit(true).build());
    }

    @Test
    public void version1KeepsOnlyCreatedRowsAndGainsAvgBpm() {
        openFromVersion(1);

        List<Session> sessions = Session.fetchSessions();
        assertEquals(1, sessions.size());
        assertNull(JournalEntry.getJournalEntry("synced"));
        Session kept = sessions.get(0);
        assertEquals("created", kept.session_uuid);
        kept.avg_bpm = 64;
        kept.update();
        assertEquals(64, Session.fetchSessions("created").avg_bpm);
    }

    @Test
    public void version2KeepsSyncedRows() {
        // Migration2 belongs to the upgrade to version 2, so it does not run again from there.
        openFromVersion(2);

        assertEquals(2, Session.fetchSessions().size());
        assertEquals("synced", JournalEntry.getJournalEntry("synced").journal_uuid);
    }
}
