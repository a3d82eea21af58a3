/*
 * Drives MainActivity's Journal tab under Robolectric with helpers shared from ReviewTabTest:
 * openTab selects a tab and sub-tab, store saves a session, and row and text read list rows. Each
 * test builds a fresh main screen, acts through clicks that drain the main looper, and then checks
 * stored JournalEntry and Session rows with their sync states as well as what the list shows.
 * Several tests follow the link between an entry and its session in both directions, and others
 * check that a draft or a picked mood survives a pause and resume of the activity.
 */
package com.renbevo.innerbalance.fragments;

import static com.renbevo.innerbalance.fragments.ReviewTabTest.CREATED;
import static com.renbevo.innerbalance.fragments.ReviewTabTest.MODIFIED;
import static com.renbevo.innerbalance.fragments.ReviewTabTest.SYNCED;
import static com.renbevo.innerbalance.fragments.ReviewTabTest.idle;
import static com.renbevo.innerbalance.fragments.ReviewTabTest.openTab;
import static com.renbevo.innerbalance.fragments.ReviewTabTest.row;
import static com.renbevo.innerbalance.fragments.ReviewTabTest.store;
import static com.renbevo.innerbalance.fragments.ReviewTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.models.JournalEntry;
import com.renbevo.innerbalance.models.Session;
import com.renbevo.innerbalance.utils.MoodSelectionPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Journal tab as a user works it, and its links with the sessions of the Review tab.
 */
@RunWith(RobolectricTestRunner.class)
public class JournalTabTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The application holds the signed-in user, through which entries are created and listed.
     */
    private IBApplication app;

    @Before
    public void openMainScreen() {
        // setup() takes the activity to resumed, so its tabs are laid out before openTab runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (IBApplication) activity.getApplication();
    }

    @After
    public void closeMainScreen() {
        // Destroyed after each test so the next one starts from a fresh main screen.
        controller.pause().stop().destroy();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Drains the main looper so fragment changes queued by the click are in place before the
        // next lookup.
        idle();
    }

    private void pickMood(int moodView) {
        // Both clicks go to the latest dialog, which must be the mood picker; the mood view
        // selects and Done confirms.
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(moodView).performClick();
        picker.findViewById(R.id.btnDone).performClick();
        idle();
    }

    private View entryRow(int position) {
        return row(activity, R.id.journalListView, position);
    }

    private int moodIcon(int position) {
        // Reads the resource id the row's icon drawable was loaded from, so tests can compare it
        // with an R.drawable id.
        return shadowOf(((ImageView) entryRow(position).findViewById(R.id.imgJournal)).getDrawable()).getCreatedFromResId();
    }

    private String count() {
        return ((TextView) activity.findViewById(R.id.txtJournalCount)).getText().toString();
    }

    @Test
    public void aNewEntryFromTheToolbarIsSavedWithItsMoodAndText() {
        // Tab 2 is the Journal tab in these tests.
        openTab(2, -1);
        click(R.id.addJournal);
        pickMood(R.id.view1);
        ((TextView) activity.findViewById(R.id.txtContent)).setText("Calm after work");
        click(R.id.txtEdit);
        click(R.id.txtEdit);

        // The only entry the user has, read from their list.
        JournalEntry entry = app.user.getJournalEntries().get(0);
        assertEquals("Happy", entry.mood);
        assertEquals("Calm after work", entry.content);
        click(R.id.vgBack);
        assertEquals("1", count());
        assertEquals("Calm after work", text(entryRow(0), R.id.txtJournalTitle));
        assertEquals(R.drawable.icn_happy, moodIcon(0));
    }

    @Test
    public void anOpenedEntryTakesANewMoodFromThePicker() {
        JournalEntry entry = app.user.createJournalEntry();
        entry.mood = "Happy";
        // Stored as SYNCED, so the edit below must move it to MODIFIED.
        entry.sync_status = SYNCED;
        entry.save();
        openTab(2, -1);

        entryRow(0).findViewById(R.id.vgJournalItem).performClick();
        idle();
        click(R.id.imgMood);
        // view4 is the picker's Sad mood, as the assert below shows.
        pickMood(R.id.view4);
        click(R.id.vgBack);

        JournalEntry stored = JournalEntry.getJournalEntry(entry.journal_uuid);
        assertEquals("Sad", stored.mood);
        // A changed entry that was already synced is marked MODIFIED so it is uploaded again.
        assertEquals(MODIFIED, stored.sync_status);
        assertEquals(R.drawable.icn_sad, moodIcon(0));
    }

    @Test
    public void theReportsJournalButtonLinksANewEntryThatLeadsBackToTheSession() {
        // The last number but one, 180, is the achievement the report shows later.
        store(app, "s1", 1_700_000_000L, 300, 3.2, 180, SYNCED);
        // Tab 1 is the Review tab; sub-tab 0 is the history list whose first row is opened below.
        openTab(1, 0);
        row(activity, R.id.listView, 0).findViewById(R.id.vgItem).performClick();
        idle();
        click(R.id.btnJournal);

        assertEquals(2, MainActivity.tabHost.getCurrentTab());
        JournalEntry entry = app.user.getJournalEntries().get(0);
        assertEquals("s1", entry.session_session_uuid);
        // The link runs both ways: the entry names the session and the session names the entry.
        assertEquals(entry.journal_uuid, Session.fetchSessions("s1").journal_entry_journal_uuid);

        click(R.id.vgBack);
        // The report hid the tab bar; the list it led to shows it again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabhostLayout).getVisibility());
        entryRow(0).findViewById(R.id.vgJournalItem).performClick();
        idle();
        // The session button is enabled because this entry has a session linked.
        assertTrue(activity.findViewById(R.id.imgSession).isEnabled());
        click(R.id.imgSession);
        assertEquals(1, MainActivity.tabHost.getCurrentTab());
        // Opening the session returns to tab 1 and shows s1's report with its 180.
        assertEquals("180", achievement());
    }

    private String achievement() {
        return ((TextView) activity.findViewById(R.id.txtAchievement)).getText().toString();
    }

    private void openSessionOfEntry(int position) {
        entryRow(position).findViewById(R.id.vgJournalItem).performClick();
        idle();
        click(R.id.imgSession);
    }

    @Test
    public void anEntryOpensItsSessionWhereverTheReviewTabWasLeft() {
        for (String uuid : new String[]{"s1", "s2"}) {
            // s1 is older with 180 and s2 newer with 90, so the two reports differ in what they
            // show.
            Session session = store(app, uuid, uuid.equals("s1") ? 1_600_000_000L : 1_700_000_000L, 300, 3.2, uuid.equals("s1") ? 180 : 90, SYNCED);
            // Listed newest first, as its session: s2's entry above s1's.
            session.createJournalEntry().date_created = session.date_created;
            session.journal_entry.save();
            session.save();
        }
        // With the report of s1 still open in the History tab: s2's entry shows s2.
        openTab(1, 0);
        // Row 1 is s1, the history list also being newest first.
        row(activity, R.id.listView, 1).findViewById(R.id.vgItem).performClick();
        idle();
        click(R.id.btnJournal);
        click(R.id.vgBack);
        // Row 0 is s2's entry; it must show 90, even though the history tab was left on s1's
        // report.
        openSessionOfEntry(0);
        assertEquals("90", achievement());

        // With the Progress tab left shown.
        click(R.id.vgBack);
        // Sub-tab 1 is the Progress page, left shown before going back to the Journal.
        openTab(1, 1);
        openTab(2, -1);
        click(R.id.vgBack);
        // Row 1 is s1's entry, so its report must show 180.
        openSessionOfEntry(1);
        assertEquals("180", achievement());
    }

    @Test
    public void deletingASyncedEntryUnlinksItsSession() {
        Session session = store(app, "s1", 1_700_000_000L, 300, 3.2, 180, SYNCED);
        JournalEntry entry = session.createJournalEntry();
        entry.mood = "Happy";
        entry.sync_status = SYNCED;
        entry.save();
        session.save();
        openTab(2, -1);

        // Deleting is kept as a flag: the entry stays stored with is_deleted set and is marked
        // MODIFIED so the deletion can be synced.
        entryRow(0).findViewById(R.id.journalDeleteLayout).performClick();
        idle();
        JournalEntry stored = JournalEntry.getJournalEntry(entry.journal_uuid);
        assertEquals(1, stored.is_deleted);
        assertEquals(MODIFIED, stored.sync_status);
        Session unlinked = Session.fetchSessions("s1");
        // The session's link to the entry is emptied, and its sync_status_2 is marked MODIFIED.
        assertEquals("", unlinked.journal_entry_journal_uuid);
        assertEquals(MODIFIED, unlinked.sync_status_2);
        assertEquals("0", count());
    }

    @Test
    public void anEntryMadeOnTheSessionTabIsListedWhenTheJournalTabReturns() {
        openTab(2, -1);
        openTab(0, -1);
        // The mood selector on the Session tab creates an entry too, which the Journal list must
        // show once it is back.
        click(R.id.moodSelection);
        pickMood(R.id.view1);
        openTab(2, -1);
        assertEquals("1", count());
        assertEquals(R.drawable.icn_happy, moodIcon(0));
    }

    @Test
    public void aNewEntryLeftForTheHomeScreenIsStillTheOneShownOnReturn() {
        openTab(2, -1);
        click(R.id.addJournal);
        pickMood(R.id.view1);
        ((TextView) activity.findViewById(R.id.txtContent)).setText("Calm after work");
        // Pausing, stopping, starting and resuming is the app going to the home screen and back;
        // the draft text must survive it.
        controller.pause().stop().start().resume();
        idle();

        assertEquals("Calm after work", ((TextView) activity.findViewById(R.id.txtContent)).getText().toString());
        click(R.id.vgBack);
        // Only one entry exists after leaving, so the return did not create a second one.
        assertEquals(1, app.user.getJournalEntries().size());
        assertEquals("1", count());
    }

    @Test
    public void anEntryThatIsGoneShowsTheEmptyEditor() {
        openTab(2, -1);
        // A uuid with no stored entry.
        activity.showJournalEntry("no-such-entry");
        idle();

        // With no entry to show, the editor's layout is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.vgLayout).getVisibility());
    }

    @Test
    public void anEditOfLetterCaseOnlyIsSaved() {
        JournalEntry entry = app.user.createJournalEntry();
        entry.mood = "Happy";
        entry.content = "calm";
        entry.sync_status = SYNCED;
        entry.save();
        openTab(2, -1);

        entryRow(0).findViewById(R.id.vgJournalItem).performClick();
        idle();
        ((TextView) activity.findViewById(R.id.txtContent)).setText("Calm");
        click(R.id.vgBack);

        JournalEntry stored = JournalEntry.getJournalEntry(entry.journal_uuid);
        assertEquals("Calm", stored.content);
        assertEquals(MODIFIED, stored.sync_status);
    }

    @Test
    public void anEntryNotYetUploadedStaysNewWhenEdited() {
        JournalEntry entry = app.user.createJournalEntry();
        entry.mood = "Happy";
        entry.save();
        openTab(2, -1);

        entryRow(0).findViewById(R.id.vgJournalItem).performClick();
        idle();
        ((TextView) activity.findViewById(R.id.txtContent)).setText("Calm after work");
        click(R.id.vgBack);

        JournalEntry stored = JournalEntry.getJournalEntry(entry.journal_uuid);
        assertEquals("Calm after work", stored.content);
        // An entry never uploaded keeps CREATED after an edit, rather than MODIFIED.
        assertEquals(CREATED, stored.sync_status);
    }

    @Test
    public void theReportsJournalButtonOpensTheNewEntryWithTheMoodPickerOff() {
        MoodSelectionPreference moods = MoodSelectionPreference.getInstance().readPreference(activity.getSharedPreference());
        // With the picker off for new entries, the editor opens straight on the text.
        moods.shownOnNewJournalEntry = false;
        moods.savePreference(activity.getSharedPreference());
        store(app, "s1", 1_700_000_000L, 300, 3.2, 180, SYNCED);
        openTab(2, -1);
        // Opens the editor as the report's journal button would, for session s1.
        activity.showJournalEditFragmentOnClick("s1");
        idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.vgLayout).getVisibility());
        ((TextView) activity.findViewById(R.id.txtContent)).setText("Calm after work");
        click(R.id.vgBack);
        // The entry is found through the session's link, which the button must have set.
        assertEquals("Calm after work", JournalEntry.getJournalEntry(Session.fetchSessions("s1").journal_entry_journal_uuid).content);
    }

    @Test
    public void aMoodPickedBeforeLeavingTheAppIsKeptOnReturn() {
        JournalEntry entry = app.user.createJournalEntry();
        entry.mood = "Happy";
        entry.sync_status = SYNCED;
        entry.save();
        openTab(2, -1);

        entryRow(0).findViewById(R.id.vgJournalItem).performClick();
        idle();
        click(R.id.imgMood);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The mood is tapped but Done is not pressed before the app leaves the screen.
        picker.findViewById(R.id.view4).performClick();
        controller.pause().stop().start().resume();
        idle();
        // The same dialog is used after the resume; its Done must still apply Sad.
        picker.findViewById(R.id.btnDone).performClick();
        idle();
        click(R.id.vgBack);

        assertEquals("Sad", JournalEntry.getJournalEntry(entry.journal_uuid).mood);
    }
}
