/*
 * Shows the active user's journal entries in a pull-to-refresh list and keeps an entry-count label
 * in step with it. onCreateView builds the view only once and reuses it on later calls. It wires a
 * JournalAdapter over a NoIdCursorWrapper keyed on "journal_uuid" and registers a local receiver
 * for "SYNC_BROADCAST". Sync broadcasts, the swipe gesture, save callbacks and onResume (when the
 * static refreshRequired flag is set) all re-query the entries cursor and swap it into the
 * adapter. A swipe also posts the user's email to the server: a 403 leads to a dialog that
 * replaces the active user, and any other response starts a sync.
 */
package com.renbevo.innerbalance.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.adapters.JournalAdapter;
import com.renbevo.innerbalance.models.JournalEntry;
import com.renbevo.innerbalance.models.User;
import com.renbevo.innerbalance.utils.MoodSelectionPreference;
import com.renbevo.innerbalance.utils.NoIdCursorWrapper;
import com.renbevo.innerbalance.views.IBAlertDialog;
import com.renbevo.innerbalance.webapi.IBAPIExecutor;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements UpdateViewOnSaveJournal so an edit fragment given this as its listener can call
 * onUpdateView to reload the list.
 */
public class JournalListFragment extends Fragment implements JournalFragment.UpdateViewOnSaveJournal, SwipeRefreshLayout.OnRefreshListener {
    View rootView;
    View vgJournalCount;
    TextView txtJournalCount;
    TextView txtJournal;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ListView listView;
    /**
     * Shared instance handed out by getInstance; getNewInstance overwrites it, so later
     * getInstance calls return the newer fragment.
     */
    private static JournalListFragment journalListFragment;
    /**
     * Static, so it outlives any one instance: set by the sync receiver, cleared by updateListView
     * and checked in onResume.
     */
    public static boolean refreshRequired;
    IBApplication ibApplication;
    View vgEmpty;

    /**
     * Creates the instance lazily on the first call, and marks it retained on every call so it
     * survives configuration changes.
     */
    public static JournalListFragment getInstance(){
        if(journalListFragment == null)
            journalListFragment = new JournalListFragment();
        journalListFragment.setRetainInstance(true);
        return journalListFragment;
    }

    public static JournalListFragment getNewInstance(){
        return journalListFragment = new JournalListFragment();
    }

    public JournalListFragment() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        // Because the instance is retained, onCreateView can run again on the same object; the
        // already built view is reused rather than inflated twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_journal_list, container, false);
            ibApplication = (IBApplication) getActivity().getApplication();

            vgJournalCount = rootView.findViewById(R.id.vgJournalCount);
            txtJournalCount = rootView.findViewById(R.id.txtJournalCount);
            txtJournal = rootView.findViewById(R.id.txtJournal);

            vgEmpty = rootView.findViewById(R.id.journalEmpty);
            listView = rootView.findViewById(R.id.journalListView);
            BaseActivity baseActivity = (BaseActivity) getActivity();
            // On phones the empty view is attached to the ListView, which then shows it by itself
            // when the adapter has no rows; on other devices it stays hidden.
            if(BaseActivity.isPhone()){
                vgEmpty.setVisibility(View.GONE);
                listView.setEmptyView(vgEmpty);
            }else{
                vgEmpty.setVisibility(View.GONE);
            }
            NoIdCursorWrapper noIdCursorWrapper = new NoIdCursorWrapper(ibApplication.user.getJournalEntriesCursor(), "journal_uuid" );


                listView.setAdapter(new JournalAdapter( this.getContext(), noIdCursorWrapper, this));
                // The label shows the raw row count, e.g. a cursor with 3 entries gives "3".
                txtJournalCount.setText(""+noIdCursorWrapper.getCount());

            swipeRefreshLayout =  rootView.findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setOnRefreshListener( this );
            // Registered only inside the first-inflation branch, so the receiver is added once per
            // instance; onDestroy removes it.
            LocalBroadcastManager.getInstance(ibApplication).registerReceiver(mMessageReceiver,
                    new IntentFilter("SYNC_BROADCAST"));
        }else {
            // Do not inflate the layout again.
            // The returned View of onCreateView will be added into the fragment.
            // However it is not allowed to be added twice even if the parent is same.
            // So we remove rootView from the container first
            // (it will be added back).
            container.removeView(rootView);

        }

        return rootView;
    }
    /**
     * On phones this opens the edit fragment in create mode. On other devices it first stores an
     * empty entry and then shows that entry by its uuid in the edit fragment.
     */
    public  void showjournalNew(){
        JournalEditFragment.getInstance().moodAlreadyShown=true;

        JournalEditFragment journalEditFragment = JournalEditFragment.getInstance();
        journalEditFragment.setUpdateViewListener( this );
        Bundle bundle = new Bundle();
        if(BaseActivity.isPhone) {

            bundle.putString("ACTION", "CREATE");
            journalEditFragment.setArguments(bundle);
            JournalFragment.getInstance().replaceFragment(journalEditFragment);
        }
        else
         {

             // The new entry is inserted before it is shown, so the row already exists when
             // updateView looks it up with JOURNAL_UUID.
             JournalEntry journal_new = ibApplication.user.createJournalEntry();
             journal_new.mood = "NoMood";
             journal_new.content = "";
             journal_new.insert();
            ((JournalAdapter) listView.getAdapter()).notifyDataSetChanged();
            bundle.putString("ACTION", "SHOW");
            bundle.putString("JOURNAL_UUID", journal_new.journal_uuid);



            MoodSelectionPreference moodSelectionPreference = MoodSelectionPreference.getInstance();
            BaseActivity baseActivity= (BaseActivity) getActivity();

            // SHOW_MOOD is added only when the stored mood preference asks for the mood to be
            // shown on a new journal entry; otherwise the key is absent.
            if(moodSelectionPreference.readPreference(BaseActivity.getSharedPreference()).shownOnNewJournalEntry)
            bundle.putBoolean("SHOW_MOOD", true);
            journalEditFragment.updateView(bundle);
       }

    }
    @Override
    public void onDestroy() {
        // Unregister since the fragment is being destroyed.
        LocalBroadcastManager.getInstance(ibApplication).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.mToolbar.setVisibility(View.VISIBLE);
        // While journal sync is running, the indicator is set off and then on, so it ends up
        // showing; otherwise it is turned off.
        if(IBAPIExecutor.getInstance(ibApplication).isJournalInSync()) {swipeRefreshLayout.setRefreshing(false);swipeRefreshLayout.setRefreshing(true);}
        else swipeRefreshLayout.setRefreshing(false);
        if(MainActivity.batteryStatus.getVisibility() == View.VISIBLE)
            MainActivity.batteryStatus.setVisibility(View.INVISIBLE);

        // A sync broadcast that arrived before the view existed leaves refreshRequired set, so the
        // list is reloaded now through onUpdate, which also runs the server check.
        if(refreshRequired)onUpdate();
        // The count badge and its text are restyled each time the fragment resumes.
        vgJournalCount.setBackground(getResources().getDrawable(R.drawable.background_review));
        txtJournalCount.setTextColor(getResources().getColor(R.color.textColor));
        txtJournal.setTextColor(getResources().getColor(R.color.textColor));

    }
    @Override
    public void onRefresh() {
         updateListView();

        // The server check is skipped when there is no user, no uuid, or the uuid is "0"; the list
        // has already been reloaded from local data.
        if(ibApplication.user != null && ibApplication.user.user_uuid != null && !ibApplication.user.user_uuid.equals("0")){
            Map<String, String> userExistMap = new ArrayMap<String, String>();
            userExistMap.put("email", User.getValidEmail());

            // The request body is a JSON object holding a single field, e.g. {"email":"..."}.
            RequestBody userExistBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new JSONObject(userExistMap).toString());

            IBAPIExecutor.getInstance( ibApplication ).getAPIInterface().checkIfUserExist(userExistBody).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // isAdded is checked first because the response can arrive after the fragment
                    // is detached, when getString and getActivity would fail.
                    if (response.code() == 403) {
                        if (!isAdded()) return;
                        IBAlertDialog.showIBAlertDialogNonCancellable(getString(R.string.Oops), getString(R.string.gdpr_error),
                                new IBAlertDialog.IBAlertDialogActionListener() {
                                    @Override
                                    public void onIBAlertDialogActionPerformed() {
                                        // The current user is removed as the active user, then the
                                        // active user is loaded again from shared preferences and
                                        // inserted if it is not stored yet.
                                        User currentUser = ((IBApplication) getActivity().getApplication()).user;
                                        currentUser.removeAsActiveUser(BaseActivity.getSharedPreference());

                                        ((IBApplication) getActivity().getApplication()).user = new User().loadAsActiveUser(BaseActivity.getSharedPreference());
                                        if(!((IBApplication) getActivity().getApplication()).user.exists()){
                                            ((IBApplication) getActivity().getApplication()).user.insert();
                                        }
                                    }
                                }, getActivity());

                    } else {
                        // Any status other than 403 starts a sync, tagged with this fragment's
                        // name.
                        BaseActivity.beginSync("JournalListFragment");
                    }
                }

                // Network failures are ignored; the list keeps the data already reloaded locally.
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        }
    }
    @Override
    public void onUpdateView(){
        updateListView();

    }
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(IBAPIExecutor.getInstance( ibApplication ).isJournalInSync())
                swipeRefreshLayout.setRefreshing(true);
            else swipeRefreshLayout.setRefreshing(false);

            // The flag is set before updateListView, which clears it again once the view exists;
            // it stays set only when no view has been created yet, so onResume can reload later.
            refreshRequired=true;

            updateListView();
            // While the fragment is visible, the cursor is swapped a second time and the
            // phone-only badge visibility is also refreshed.
            if(isVisible()) {
                NoIdCursorWrapper noIdCursorWrapper = new NoIdCursorWrapper( ibApplication.user.getJournalEntriesCursor(), "journal_uuid" );
                ((JournalAdapter) listView.getAdapter()).changeCursor( noIdCursorWrapper );
                ((JournalAdapter) listView.getAdapter()).notifyDataSetChanged();
                txtJournalCount.setText( "" + noIdCursorWrapper.getCount() );
                setEmptyView();

            }
        }
    };
    /**
     * Does nothing until onCreateView has set swipeRefreshLayout, so calls made before the view
     * exists are skipped without error.
     */
    void updateListView(){
         if(swipeRefreshLayout != null) {
             swipeRefreshLayout.setRefreshing(true);
             NoIdCursorWrapper noIdCursorWrapper = new NoIdCursorWrapper( ibApplication.user.getJournalEntriesCursor(), "journal_uuid" );

             ( (JournalAdapter) listView.getAdapter() ).changeCursor( noIdCursorWrapper );
             ( (JournalAdapter) listView.getAdapter() ).notifyDataSetChanged();
             // The spinner is shown only while the cursor is re-queried and swapped, and turned
             // off once the adapter has been notified.
             swipeRefreshLayout.setRefreshing( false );
             txtJournalCount.setText( "" + noIdCursorWrapper.getCount() );
             refreshRequired=false;
         }
    }
    /**
     * Shows the spinner and then runs the same path as a manual swipe: a local reload plus the
     * server check.
     */
    public void onUpdate(){

        swipeRefreshLayout.setRefreshing(true);
        onRefresh();
    }
    /**
     * Swaps in a fresh cursor and updates the count and badge, but leaves the spinner and
     * refreshRequired untouched.
     */
    public void refreshAdapter(){
        NoIdCursorWrapper noIdCursorWrapper = new NoIdCursorWrapper( ibApplication.user.getJournalEntriesCursor(), "journal_uuid" );

        ( (JournalAdapter) listView.getAdapter() ).changeCursor( noIdCursorWrapper );
        ( (JournalAdapter) listView.getAdapter() ).notifyDataSetChanged();
        txtJournalCount.setText( "" + noIdCursorWrapper.getCount() );
        setEmptyView();

    }
    /**
     * On phones the count badge is hidden, with its space kept, while the list is empty, and shown
     * again once entries exist.
     */
    public void setEmptyView() {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        if(BaseActivity.isPhone()) {
            if(listView.getAdapter().isEmpty())
                vgJournalCount.setVisibility(View.INVISIBLE);
            else vgJournalCount.setVisibility(View.VISIBLE);
        }
    }
}
