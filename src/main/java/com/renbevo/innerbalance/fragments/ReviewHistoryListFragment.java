/*
 * Shows the current user's valid sessions through a ReviewAdapter built on a cursor, with four
 * radio buttons that choose the sort column and toggle its direction. The chosen button id
 * (lastSelectedItem) and the direction (ascOrder) are stored in fields, so every reload through
 * reQuery() keeps the user's sort. A local "SYNC_BROADCAST" receiver updates the refresh spinner
 * and reloads the list at once while the fragment is visible; otherwise it sets needsCursorReload,
 * and onResume does the reload. Pull to refresh posts the user's email to a server check and then
 * either starts a sync or, on a 403, replaces the active user.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.adapters.ReviewAdapter;
import com.renbevo.innerbalance.models.Session_Table;
import com.renbevo.innerbalance.models.User;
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

public class ReviewHistoryListFragment extends Fragment implements RadioGroup.OnCheckedChangeListener,
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    View rootView;
    View vgEmpty, vgSessionCount;
    ListView listView;
    ViewGroup vgSortIndicator;
    RadioGroup rgOrder;
    RadioButton rbDate, rbLength, rbCoherence, rbAchievement;
    TextView txtSessionCount, txtSession;
    RelativeLayout rl_rdGroup;

    /**
     * Points to the instance made by getNewInstance or getInstance, which is not always the one on
     * screen.
     */
    static ReviewHistoryListFragment reviewHistoryListFragment;
    /**
     * Starts as false, so the first list and the first sort choice use descending order.
     */
    boolean ascOrder = false;
    /**
     * -1 means no sort button has been chosen yet; reQuery then falls back to the date column, and
     * the sort indicator stays hidden.
     */
    int lastSelectedItem = -1;
    NoIdCursorWrapper noIdCursorWrapper;
    IBApplication ibApplication;
    /**
     * Set while the fragment is not visible, so that onResume reloads the cursor once.
     */
    boolean needsCursorReload = false;
    public ReviewHistoryListFragment(){
        setRetainInstance(true);
    }

    public static ReviewHistoryListFragment getNewInstance(){
        reviewHistoryListFragment = new ReviewHistoryListFragment();
        return reviewHistoryListFragment;
    }

    public static ReviewHistoryListFragment getInstance(){
        if(reviewHistoryListFragment == null)
            reviewHistoryListFragment = new ReviewHistoryListFragment();
        return reviewHistoryListFragment;
    }

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is reused for a retained instance, so everything below runs once per instance,
        // including the receiver registration that onDestroy undoes.
        if (rootView != null) {
            container.removeView(rootView);
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_review_history_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        vgSortIndicator = (ViewGroup) rootView.findViewById(R.id.vgSortIndicator);
        rgOrder = (RadioGroup) rootView.findViewById(R.id.rgOrder);
        vgSessionCount = rootView.findViewById(R.id.vgSessionCount);
        txtSessionCount = (TextView) rootView.findViewById(R.id.txtSessionCount);
        txtSession = (TextView) rootView.findViewById(R.id.txtSession);
        rbDate = (RadioButton) rootView.findViewById(R.id.rbDate);
        rbLength = (RadioButton) rootView.findViewById(R.id.rbLength);
        rbCoherence = (RadioButton) rootView.findViewById(R.id.rbCoherence);
        rbAchievement = (RadioButton) rootView.findViewById(R.id.rbAchievement);
        rl_rdGroup = (RelativeLayout) rootView.findViewById(R.id.rl_radioGroup);

        // Click listeners are used because they fire even when the already checked button is
        // tapped again, which onClick needs in order to flip the direction; a checked-change event
        // would not fire in that case.
        for (int i = 0, j = rgOrder.getChildCount(); i < j; i++) {
            View view = rgOrder.getChildAt(i);
            view.setOnClickListener(this);
        }

        // Hides the indicator until a sort button is clicked.
        setSortOrderIndicator(-1, ascOrder);

        vgEmpty = rootView.findViewById(R.id.vgHistoryEmpty);
        rgOrder.setOnCheckedChangeListener(this);

        ibApplication = (IBApplication) getActivity().getApplication();
        //Show empty view only on the phone
        if(BaseActivity.isPhone()){
            vgEmpty.setVisibility(View.GONE);
            listView.setEmptyView(vgEmpty);
        }else {
            vgEmpty.setVisibility(View.GONE);
        }

        // Uses the stored sort state, so a first inflate lists sessions by date with asc false.
        noIdCursorWrapper = reQuery();
        ReviewAdapter reviewAdapter = new ReviewAdapter(getContext(), noIdCursorWrapper, this);
        listView.setAdapter(reviewAdapter);

        // The count is joined to a String because setText with a bare int would be read as a
        // string resource id.
        txtSessionCount.setText("" + noIdCursorWrapper.getCount());

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Register broadcast to get notified of sync updates
        LocalBroadcastManager.getInstance(ibApplication).registerReceiver(mMessageReceiver,
                new IntentFilter("SYNC_BROADCAST"));

        return rootView;
    }

    /**
     * Also stores the new cursor in noIdCursorWrapper, which the handlers below read.
     */
    public NoIdCursorWrapper reQuery(){
        noIdCursorWrapper = reQuery(lastSelectedItem, ascOrder);
        return noIdCursorWrapper;
    }

    /**
     * Requeries the content of the ListView, sorted by the column of the given RadioButton.
     * @param which id of the selected sort RadioButton
     * @param asc whether to sort ascending
     * @return cursor wrapper over the sorted valid sessions
     */
    public NoIdCursorWrapper reQuery(int which, boolean asc) {
        NoIdCursorWrapper cursorWrapper;
        switch (which) {
            case R.id.rbDate:
                // Each branch differs only in the sort column passed to getValidSessionsCursor,
                // and each wraps the result with the "session_uuid" column name.
                cursorWrapper = new NoIdCursorWrapper(ibApplication.user.getValidSessionsCursor(Session_Table.date_created, asc), "session_uuid");
                break;

            case R.id.rbLength:
                cursorWrapper = new NoIdCursorWrapper(ibApplication.user.getValidSessionsCursor(Session_Table.session_length, asc), "session_uuid");
                break;

            case R.id.rbCoherence:
                cursorWrapper = new NoIdCursorWrapper(ibApplication.user.getValidSessionsCursor(Session_Table.avg_coh_score, asc), "session_uuid");
                break;

            case R.id.rbAchievement:
                cursorWrapper = new NoIdCursorWrapper(ibApplication.user.getValidSessionsCursor(Session_Table.achievement, asc), "session_uuid");
                break;

            // Covers -1 and any id that is not a sort button, and falls back to the same date
            // ordering as rbDate.
            default:
                cursorWrapper = new NoIdCursorWrapper(ibApplication.user.getValidSessionsCursor(Session_Table.date_created, asc), "session_uuid");
                break;
        }
        return cursorWrapper;
    }

    /**
     * Only on a phone, this hides the sort bar, the indicator and the count while the list is
     * empty. INVISIBLE keeps their layout space. On a tablet, nothing changes.
     */
    public void setEmptyView(){
        if(BaseActivity.isPhone()){
            if(listView.getAdapter().isEmpty()){
                vgSortIndicator.setVisibility(View.INVISIBLE);
                rgOrder.setVisibility(View.INVISIBLE);
                vgSessionCount.setVisibility(View.INVISIBLE);
            } else {
                vgSortIndicator.setVisibility(View.VISIBLE);
                rgOrder.setVisibility(View.VISIBLE);
                vgSessionCount.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    @Override
    public void onClick(View v) {
        // The help button shares this listener, so its case returns early and its id is never
        // treated as a sort key.
        switch (v.getId()){
            case R.id.helpButton:
                Fragment newFragment = new HelpSessionFragment();
                Bundle bundle = new Bundle();
                bundle.putString("HELP", "REVIEW_HISTORY");
                newFragment.setArguments(bundle);
                ((HelpSessionFragment)newFragment).setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogCustomTheme);
                ((HelpSessionFragment)newFragment).show(getActivity().getSupportFragmentManager(), "REVIEW");
                return;
        }
        // A second tap on the same button flips the direction; choosing a different button keeps
        // the current direction. Example: the first tap on Date gives date with asc false; another
        // tap on Date gives asc true; then Length gives length with asc true.
        if (lastSelectedItem == v.getId())
            ascOrder = !ascOrder;

        noIdCursorWrapper = reQuery(v.getId(), ascOrder);

        // The index passed here is the child position in vgSortIndicator, so the order of the
        // icons in the layout must match Date, Length, Coherence, Achievement.
        switch (v.getId()) {
            case R.id.rbDate:
                setSortOrderIndicator(0, ascOrder);
                break;

            case R.id.rbLength:
                setSortOrderIndicator(1, ascOrder);
                break;

            case R.id.rbCoherence:
                setSortOrderIndicator(2, ascOrder);
                break;
            case R.id.rbAchievement:
                setSortOrderIndicator(3, ascOrder);
                break;
        }
        // This is updated only after the comparison above; moving it earlier would make every tap
        // toggle the direction.
        lastSelectedItem = v.getId();
        ((ReviewAdapter) listView.getAdapter()).changeCursor(noIdCursorWrapper);
        ((ReviewAdapter) listView.getAdapter()).notifyDataSetChanged();
        // The count follows the new cursor, because the adapter now shows that cursor.
        txtSessionCount.setText("" + noIdCursorWrapper.getCount());
    }

    /**
     * -1 hides the whole indicator row. Any other index shows just that child, with an ascending
     * or descending icon, and sets the others to INVISIBLE so each icon keeps its place under its
     * button. The child at that index is cast to ImageView.
     */
    private void setSortOrderIndicator(int which, boolean ascOrder) {
        if (which == -1)
            vgSortIndicator.setVisibility(View.GONE);
        else {
            vgSortIndicator.setVisibility(View.VISIBLE);
            for (int i = 0, j = vgSortIndicator.getChildCount(); i < j; i++) {
                if (i == which) {
                    ImageView imageView = (ImageView) vgSortIndicator.getChildAt(i);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(ascOrder ? R.drawable.icn_sort_ascending : R.drawable.icn_sort_descending);
                } else {
                    View view = vgSortIndicator.getChildAt(i);
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister the sync receiver
        LocalBroadcastManager.getInstance(ibApplication).unregisterReceiver(mMessageReceiver);
        // Matches the single registration made on the first inflate in onCreateView.
        super.onDestroy();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The spinner follows the sync state reported by IBAPIExecutor on every broadcast,
            // even while the fragment is hidden.
            if (IBAPIExecutor.getInstance(ibApplication).isSessionInSync()) {
                swipeRefreshLayout.setRefreshing(true);
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }

            // A hidden fragment only records that a reload is due; onResume then does the same
            // reload.
            if (ReviewHistoryListFragment.this.isVisible()) {
                noIdCursorWrapper = reQuery();
                ((ReviewAdapter) listView.getAdapter()).changeCursor(noIdCursorWrapper);
                ((ReviewAdapter) listView.getAdapter()).notifyDataSetChanged();
                txtSessionCount.setText("" + noIdCursorWrapper.getCount());
                setEmptyView();
            } else {
                notifyReloadCursor();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.helpButton.setVisibility(View.VISIBLE);
        MainActivity.helpButton.setEnabled(true);
        MainActivity.helpButton.setImageResource(R.drawable.icn_help_active);
        MainActivity.helpButton.setOnClickListener(this);

        // On resume, the spinner follows the current sync state.
        if (IBAPIExecutor.getInstance(ibApplication).isSessionInSync()) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setRefreshing(true);
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }


        if (needsCursorReload) {
            // The flag is cleared before the reload, so a later resume does not reload again
            // unless another broadcast sets it.
            needsCursorReload = false;
            noIdCursorWrapper = reQuery();
            ((ReviewAdapter) listView.getAdapter()).changeCursor(noIdCursorWrapper);
            ((ReviewAdapter) listView.getAdapter()).notifyDataSetChanged();
            txtSessionCount.setText("" + noIdCursorWrapper.getCount());
        }
        // Runs on every resume so the phone empty state matches the cursor, whether or not it was
        // reloaded.
        setEmptyView();
        // Backgrounds and text colors are taken from resources again on each resume.
        rbDate.setBackground(getResources().getDrawable(R.drawable.selector_radiobutton));
        rbLength.setBackground(getResources().getDrawable(R.drawable.selector_radiobutton));
        rbCoherence.setBackground(getResources().getDrawable(R.drawable.selector_radiobutton));
        rbAchievement.setBackground(getResources().getDrawable(R.drawable.selector_radiobutton));
        vgSessionCount.setBackground(getResources().getDrawable(R.drawable.background_review));
        txtSessionCount.setTextColor(getResources().getColor(R.color.textColor));
        txtSession.setTextColor(getResources().getColor(R.color.textColor));

        ((ReviewAdapter) listView.getAdapter()).changeCursor(noIdCursorWrapper);
        rl_rdGroup.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        rgOrder.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Lets other code postpone a list reload until the next onResume.
     */
    public void notifyReloadCursor() {
        needsCursorReload = true;
    }

    /**
     * Runs a server check before any sync. A user with no uuid, or with the uuid "0", gets no
     * request, and the spinner is stopped.
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        if (ibApplication.user != null && ibApplication.user.user_uuid != null && !ibApplication.user.user_uuid.equals("0")) {
            Map<String, Object> map = new ArrayMap<>();
            // The request body is a JSON object holding only the "email" key.
            map.put("email", User.getValidEmail());
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new JSONObject(map).toString());
            // Execute the api call with a callback implemented
            IBAPIExecutor.getInstance(ibApplication).getAPIInterface().checkIfUserExist(body)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // The spinner is stopped before the isAdded check, so it stops even if
                            // the fragment has been detached by the time the callback arrives.
                            if (response.code() == 403){
                                swipeRefreshLayout.setRefreshing(false);
                                // getString and getActivity need an attached fragment, so no
                                // dialog is shown after detachment.
                                if (!isAdded()) return;
                                IBAlertDialog.showIBAlertDialogNonCancellable(getString(R.string.Oops),getString(R.string.gdpr_error), new IBAlertDialog.IBAlertDialogActionListener() {
                                    @Override
                                    public void onIBAlertDialogActionPerformed() {
                                        //remove the active user and load a fresh one
                                        ((IBApplication)getActivity().getApplication()).user.removeAsActiveUser(((BaseActivity)getActivity()).getSharedPreference());
                                        ((IBApplication)getActivity().getApplication()).user = new User().loadAsActiveUser(((BaseActivity)getActivity()).getSharedPreference());
                                        // The freshly loaded user is stored in the database only
                                        // if it does not exist there yet.
                                        if(!((IBApplication)getActivity().getApplication()).user.exists())
                                            ((IBApplication)getActivity().getApplication()).user.insert();
                                    }
                                },getActivity());
                            }else {
                                // Any code other than 403 starts a sync, and the spinner stays on
                                // until a sync broadcast reports that sync is no longer running.
                                BaseActivity.beginSync("ReviewHistoryListFragment");
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // A failed request stops the spinner without starting a sync.
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Public form of the reload that the receiver does when visible: it keeps the current sort,
     * updates the count and updates the phone empty state.
     */
    public void refreshAdapter() {
        noIdCursorWrapper = reQuery();
        ((ReviewAdapter) listView.getAdapter()).changeCursor(noIdCursorWrapper);
        ((ReviewAdapter) listView.getAdapter()).notifyDataSetChanged();
        txtSessionCount.setText("" + noIdCursorWrapper.getCount());
        setEmptyView();
    }


}
