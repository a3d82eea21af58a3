/*
 * Shows one journal entry for reading and editing and writes the typed text and chosen mood back
 * to storage. Each time the fragment starts, updateView reads its argument bundle to pick what to
 * show: SHOW loads an entry by id, CREATE and CREATELINK make a new entry and rewrite the bundle
 * to SHOW, and HIDE or an unknown action shows the empty state. Edits are saved when Done is
 * tapped and again on every pause, and the listener set by the journal container is told only when
 * stored content changed. The session button starts disabled and is enabled once a linked,
 * undeleted local session is found; a sync broadcast makes it check again.
 */
package com.renbevo.innerbalance.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.models.JournalEntry;
import com.renbevo.innerbalance.models.Session;
import com.renbevo.innerbalance.utils.MoodSelectionPreference;
import com.renbevo.innerbalance.utils.SessionDisplayPreference;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;
import com.renbevo.innerbalance.views.IBAlertDialog;
import com.renbevo.innerbalance.webapi.IBAPIExecutor;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class JournalEditFragment extends Fragment implements View.OnClickListener {
    /**
     * Used to open the keyboard for txtContent when Edit is tapped and to close it on Done and on
     * back.
     */
    InputMethodManager imm;

    TextView txtDate;
    TextView txtEdit;
    ImageView imgMood;
    TextView txtContent;
    TextView txtAlert;
    View vgBack;
    View vgLayout;
    View vgEmpty;
    LinearLayout ll_controlBar;
    RelativeLayout rl_dateTime;
    RelativeLayout rl_entrWords;
    private SimpleDateFormat dateFormat;
    /**
     * Replaced by getNewInstance and cleared in onDestroyView, so a later getInstance builds a
     * fresh fragment.
     */
    private static JournalEditFragment journalEditFragment;
    Map<String, Integer> moodIcons;

    /**
     * Set by the journal container; saveJournal calls it only after an update or insert has run.
     */
    JournalFragment.UpdateViewOnSaveJournal updateViewListener;

    /**
     * Entry on screen; null until updateView loads or creates one, and saveJournal returns at once
     * while it is null.
     */
    JournalEntry journalEntry = null;

    /**
     * Second condition, beside the user preference, for the CREATE and CREATELINK branches to open
     * the mood selector; onActivityResult clears it when a mood comes back.
     */
    public boolean moodAlreadyShown = false;
    ImageButton btnSession;
    SessionDisplayPreference sessionDisplayPreference;
    IBApplication ibApplication;

    /**
     * The journal screens reach the editor through this shared instance, so the static field must
     * point at the fragment that is currently on screen.
     */
    public static JournalEditFragment getInstance() {
        if(journalEditFragment == null) {
            journalEditFragment = new JournalEditFragment();
        }

        return journalEditFragment;
    }
    /**
     * Always builds a new fragment and makes it the shared one, so later getInstance calls return
     * it.
     */
    public static JournalEditFragment getNewInstance() {
        journalEditFragment = new JournalEditFragment();

        return journalEditFragment;
    }

    public JournalEditFragment() {
        // A retained fragment keeps journalEntry and the rewritten argument bundle when the
        // activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_journal_edit, container, false);
        txtDate = (TextView) rootView.findViewById(R.id.txtDate);
        txtEdit = (TextView) rootView.findViewById(R.id.txtEdit);
        rl_dateTime = (RelativeLayout) rootView.findViewById(R.id.rl_date_time);
        rl_entrWords = (RelativeLayout) rootView.findViewById(R.id.rl_entr_few_words);
        imgMood = (ImageView) rootView.findViewById(R.id.imgMood);
        txtContent = (TextView) rootView.findViewById(R.id.txtContent);
        txtAlert = (TextView) rootView.findViewById(R.id.txtAlert);
        vgBack = rootView.findViewById(R.id.vgBack);
        vgLayout = rootView.findViewById(R.id.vgLayout);
        vgEmpty = rootView.findViewById(R.id.vgEmpty);
        ll_controlBar = (LinearLayout) rootView.findViewById(R.id.controlbar);
        btnSession = (ImageButton) rootView.findViewById(R.id.imgSession);
        btnSession.setOnClickListener(this);
        // Stays disabled until updateView or the sync receiver confirms a linked session.
        btnSession.setEnabled(false);

        // The application holds the signed-in user, which creates entries and counts journals, and
        // is the context for broadcast registration.
        ibApplication = (IBApplication)getActivity().getApplication();

        // Mood names map to icons; updateView and onActivityResult show icn_no_mood for any name
        // missing from this map, such as null or an unknown mood.
        moodIcons = new HashMap<>();
        moodIcons.put("Excited", R.drawable.icn_excited);
        moodIcons.put("Happy", R.drawable.icn_happy);
        moodIcons.put("Peaceful", R.drawable.icn_peaceful);
        moodIcons.put("Content", R.drawable.icn_content);
        moodIcons.put("Sad", R.drawable.icn_sad);
        moodIcons.put("Bored", R.drawable.icn_bored);
        moodIcons.put("Anxious", R.drawable.icn_anxious);
        moodIcons.put("Angry", R.drawable.icn_angry);
        moodIcons.put("NoMood", R.drawable.icn_no_mood);

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // getBestDateTimePattern reorders the skeleton's fields for the device locale; updateView
        // multiplies the stored seconds by 1000 before formatting.
        dateFormat = new SimpleDateFormat(DateFormat.getBestDateTimePattern(getResources().getConfiguration().locale, "MM/dd/yy hh:mm aa"));

        // Passes this fragment and the current mood to the selector so the chosen mood can come
        // back here.
        imgMood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showMoodSelector(JournalEditFragment.this, journalEntry.mood);
            }
        });

        txtContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The Edit label becomes Done while the text has focus, so txtEdit works as a
                // two-state button.
                if(hasFocus){
                    txtEdit.setText(getString(R.string.Done));
                    if(BaseActivity.isPhone) {
                        vgBack.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    txtEdit.setText(getString(R.string.Edit));
                    if(BaseActivity.isPhone) {
                        vgBack.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        txtEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First tap focuses the text and opens the keyboard; a tap while focused closes
                // the keyboard, drops focus and saves.
                if(!txtContent.hasFocus()){
                    txtContent.requestFocus();
                    imm.showSoftInput(txtContent, InputMethodManager.SHOW_IMPLICIT);
                }
                else{
                    imm.hideSoftInputFromWindow(txtContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    txtContent.clearFocus();
                    saveJournal();
                }
            }
        });

        BaseActivity baseActivity = (BaseActivity) getActivity();
        // On phones the editor fills the screen: the toolbar is hidden, and the back area restores
        // it and pops JournalFragment's child back stack, which replaceFragment filled on phones.
        if(baseActivity.isPhone()) {
            MainActivity.mToolbar.setVisibility(View.GONE);
            vgBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(txtContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    MainActivity.mToolbar.setVisibility(View.VISIBLE);
                    JournalFragment.getInstance().getChildFragmentManager().popBackStack();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        BaseActivity baseActivity = (BaseActivity) getActivity();
        // Applied on every resume, not only when the view is first built.
        if (baseActivity.isPhone()) {
            MainActivity.mToolbar.setVisibility(View.GONE);
        }
        // Only tablets show vgEmpty beside the list, so only they need its colours.
        if (!BaseActivity.isPhone) {
            vgEmpty.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            txtAlert.setTextColor(getResources().getColor(R.color.textColor));
        }

        ll_controlBar.setBackground(getResources().getDrawable(R.drawable.border_settings_all_padding));
        rl_dateTime.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        rl_entrWords.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        txtDate.setTextColor(getResources().getColor(R.color.textColor));
        txtContent.setTextColor(getResources().getColor(R.color.textColor));
        txtEdit.setBackgroundColor((getResources().getColor(R.color.colorButton)));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because CREATE and CREATELINK rewrite the arguments to SHOW, a restart shows the same
        // entry instead of creating another.
        updateView(getArguments());
    }

    public void updateView(Bundle arg) {
        if (arg != null) {
            // Appending "" turns a missing ACTION into the text "null", which matches no branch
            // and leads to the empty view.
            String action = arg.getString("ACTION")+"";
            if (action.equalsIgnoreCase("SHOW")) {
                showEmptyView(false);
                journalEntry = JournalEntry.getJournalEntry(arg.getString("JOURNAL_UUID"));
                if(journalEntry == null) {
                    showEmptyView(true);
                    return;
                }
                // An entry not yet uploaded keeps object_created; any other status is marked
                // modified as soon as the entry is opened.
                if(journalEntry.sync_status != UserPrefDefinitions.sync_status.object_created.getValue())
                    journalEntry.sync_status = UserPrefDefinitions.sync_status.object_modifed.getValue();
                // A linked session id with no local session starts a sync and listens for
                // SYNC_BROADCAST so the receiver can re-check the button once data arrives.
                if(journalEntry != null && journalEntry.session_session_uuid != null && Session.fetchSessions(journalEntry.session_session_uuid) == null){
                    BaseActivity.beginSync("ReviewHistoryListFragment");
                    LocalBroadcastManager.getInstance(ibApplication).registerReceiver(mMessageReceiver, new IntentFilter("SYNC_BROADCAST"));
                    btnSession.setEnabled(journalEntry == null || journalEntry.session_session_uuid == null || journalEntry.session_session_uuid.isEmpty() || Session.fetchSessions(journalEntry.session_session_uuid) == null || Session.fetchSessions(journalEntry.session_session_uuid).is_deleted != 0 ? false : true);
                }else{
                    // Enabled only when the entry has a non-empty session id whose local Session
                    // exists with is_deleted equal to 0. SHOW_MOOD opens the selector with NoMood
                    // preselected.
                    btnSession.setEnabled(journalEntry == null || journalEntry.session_session_uuid == null || journalEntry.session_session_uuid.isEmpty() || Session.fetchSessions(journalEntry.session_session_uuid) == null || Session.fetchSessions(journalEntry.session_session_uuid).is_deleted != 0 ? false : true);
                    if(arg.getBoolean("SHOW_MOOD", false)){
                        ((MainActivity)getActivity()).showMoodSelector(this, "NoMood");
                    }
                }
            } else if (action.equalsIgnoreCase("HIDE")) {
                // Clears the panel when nothing is shown or the hidden id is the open entry;
                // hiding any other entry keeps the current one and falls through to refresh its
                // fields below.
                if(journalEntry == null || journalEntry.journal_uuid.equalsIgnoreCase(arg.getString("JOURNAL_UUID"))) {
                    showEmptyView(true);
                    return;
                }
                else
                    showEmptyView(false);

            } else if (action.equalsIgnoreCase("CREATE")) {
                showEmptyView(false);
                // The new entry is not stored here; saveJournal finds no stored copy for its id
                // and inserts it.
                journalEntry = ibApplication.user.createJournalEntry();
                journalEntry.mood = "NoMood";
                // Later starts show this entry instead of creating another.
                arg.putString("ACTION", "SHOW");
                arg.putString("JOURNAL_UUID", journalEntry.journal_uuid);

                MoodSelectionPreference moodSelector = MoodSelectionPreference.getInstance();
                BaseActivity baseActivity = (BaseActivity) getActivity();

                if(moodSelector.readPreference(baseActivity.getSharedPreference()).shownOnNewJournalEntry && moodAlreadyShown) {
                    ((MainActivity)getActivity()).showMoodSelector(this, "NoMood");
                }
            } else if (action.equalsIgnoreCase("CREATELINK")) {
                // Creates an entry attached to the session given by SESSIONID, saves both, and
                // flags the list for a refresh.
                Session session = Session.fetchSessions(arg.getString("SESSIONID"));
                session.createJournalEntry();
                session.journal_entry.mood = "NoMood";
                session.journal_entry.save();
                session.save();

                journalEntry = session.journal_entry;
                // Later starts show this entry instead of creating another.
                arg.putString("ACTION", "SHOW");
                arg.putString("JOURNAL_UUID", journalEntry.journal_uuid);
                JournalListFragment.refreshRequired = true;

                showEmptyView(false);
                MoodSelectionPreference moodSelector = MoodSelectionPreference.getInstance();
                BaseActivity baseActivity = (BaseActivity) getActivity();

                // The selector opens only when the preference allows it and moodAlreadyShown is set.
                if(moodSelector.readPreference(baseActivity.getSharedPreference()).shownOnNewJournalEntry && moodAlreadyShown) {
                    ((MainActivity)getActivity()).showMoodSelector(this, "NoMood");
                }
            } else {
                showEmptyView(true);
                return;
            }
            // Shared tail for SHOW, CREATE, CREATELINK and a non-matching HIDE: date, content with
            // null shown as empty, and the mood icon.
            txtDate.setText(dateFormat.format(journalEntry.date_created * 1000L));
            txtContent.setText(journalEntry.content != null ? journalEntry.content : "");
            Integer resource = moodIcons.containsKey(journalEntry.mood) ? moodIcons.get(journalEntry.mood) : R.drawable.icn_no_mood;
            imgMood.setImageResource(resource);
        } else
            showEmptyView(true);
    }

    /**
     * Phones only hide the editor layout; tablets also show vgEmpty, with Empty_Entry when the
     * user has at least one journal entry and Empty_Journal when the count is 0.
     */
    private void showEmptyView(boolean isEmpty){
        if(isEmpty){
            if(BaseActivity.isPhone)
                vgLayout.setVisibility(View.GONE);
            else{
                vgEmpty.setVisibility(View.VISIBLE);
                vgLayout.setVisibility(View.GONE);
                String msg = "";
                if (ibApplication.user.getJournalCount() > 0)
                    msg = getActivity().getResources().getString(R.string.Empty_Entry);
                else
                    msg = getActivity().getResources().getString(R.string.Empty_Journal);
                // Looks up txtAlert inside vgEmpty; this local hides the field of the same name.
                TextView txtAlert = (TextView) vgEmpty.findViewById(R.id.txtAlert);
                txtAlert.setText(msg);
            }

        }
        else {
            if(BaseActivity.isPhone)
                vgLayout.setVisibility(View.VISIBLE);
            else {
                vgEmpty.setVisibility(View.GONE);
                vgLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves on every pause, so edits persist even when the screen is left without tapping
        // Done.
        saveJournal();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Copies the text into the entry, then loads the stored copy by entry and user id. If found
     * and the mood or content differs, it stamps last_modified, marks the status and updates; if
     * not found, it inserts. Exceptions are printed and swallowed, so onPause still returns when
     * saving fails.
     */
    private void saveJournal(){
        try {
            if(journalEntry == null)
                return;

            journalEntry.content = txtContent.getText() == null ? "" : txtContent.getText().toString();
            boolean isContentUpdated = false;

            JournalEntry jEntry = JournalEntry.getJournalEntry(journalEntry.journal_uuid, journalEntry.user.user_uuid);
            if(jEntry != null){
                // Stored null content counts as "", so an empty text box against a null stored
                // value is not a change.
                jEntry.content = jEntry.content != null ? jEntry.content : "";
                // The mood comparison ignores case; content is compared exactly, so an edit that
                // changes only letter case is treated as a change.
                if((jEntry.mood != null && !jEntry.mood.equalsIgnoreCase(journalEntry.mood)) || ((jEntry.content != null && !jEntry.content.equals(journalEntry.content)))){
                    // Milliseconds become epoch seconds, e.g. 1700000000123 / 1000 gives
                    // 1700000000.
                    journalEntry.last_modified = System.currentTimeMillis()/1000;
                    if(journalEntry.sync_status != UserPrefDefinitions.sync_status.object_created.getValue())
                        journalEntry.sync_status = UserPrefDefinitions.sync_status.object_modifed.getValue();
                    journalEntry.update();
                    isContentUpdated = true;
                }
            } else {
                journalEntry.content = txtContent.getText() != null? txtContent.getText().toString():"";
                journalEntry.insert();
                isContentUpdated = true;
            }


            if (updateViewListener != null && isContentUpdated)
                updateViewListener.onUpdateView();

            // Set even when nothing changed; JournalFragment.onResume reads it and reloads the
            // list.
            JournalListFragment.refreshRequired = true;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chosen mood is held only in memory here and reaches storage on the next saveJournal.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            journalEntry.mood = data.getStringExtra("SELECTED_MOOD");
            Integer resource = moodIcons.containsKey(journalEntry.mood) ? moodIcons.get(journalEntry.mood) : R.drawable.icn_no_mood;
            imgMood.setImageResource(resource);
            moodAlreadyShown  = false;
        }
    }

    public void setUpdateViewListener(JournalFragment.UpdateViewOnSaveJournal listener){  this.updateViewListener = listener; }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imgSession:
                // Same test as the one updateView uses to enable the button.
                boolean isSessionAvail = (journalEntry != null && journalEntry.session_session_uuid != null && !journalEntry.session_session_uuid.isEmpty() && Session.fetchSessions(journalEntry.session_session_uuid) != null && Session.fetchSessions(journalEntry.session_session_uuid).is_deleted == 0 ? true : false);
                // Three outcomes: no session while a sync runs shows a busy dialog; no session and
                // no loaded session object disables the button; an available session opens its
                // report.
                if(!isSessionAvail && IBAPIExecutor.getInstance(ibApplication).isSyncInProgress()){
                    IBAlertDialog.showIBAlertDialog("SYNC IN-PROGRESS", "Busy syncing Session data. Please try again later.", getContext());
                }
                else if(journalEntry != null && journalEntry.session == null && !isSessionAvail){
                    btnSession.setEnabled(isSessionAvail);
                }
                else if(isSessionAvail){
                    ((MainActivity) getActivity()).showSessionReport(journalEntry.session_session_uuid);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Clears the shared instance with the view, so getInstance afterwards makes a new
        // fragment.
        journalEditFragment = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration made in updateView when a sync was started.
        LocalBroadcastManager.getInstance(ibApplication).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Runs after a sync broadcast and re-applies the enable test used in updateView, now that
     * sessions may be stored locally.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            if(IBAPIExecutor.getInstance(ibApplication).isSessionInSync())
                btnSession.setEnabled(journalEntry == null || journalEntry.session_session_uuid == null || journalEntry.session_session_uuid.isEmpty() || Session.fetchSessions(journalEntry.session_session_uuid) == null || Session.fetchSessions(journalEntry.session_session_uuid).is_deleted != 0 ? false : true);
            else
                btnSession.setEnabled(journalEntry == null || journalEntry.session_session_uuid == null || journalEntry.session_session_uuid.isEmpty() || Session.fetchSessions(journalEntry.session_session_uuid) == null || Session.fetchSessions(journalEntry.session_session_uuid).is_deleted != 0 ? false : true);
        }
    };
}
