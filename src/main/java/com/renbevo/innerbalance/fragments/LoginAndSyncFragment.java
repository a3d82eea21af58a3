/*
 * Settings screen for signing in, signing out and syncing the active user held on `IBApplication`.
 * `showView` switches between a login entry (user uuid "0") and the sync controls: email, a
 * wifi-only switch and a progress indicator. When a real user is active, login, logout and sync
 * taps first ask the server through `checkIfUserExist` whether the email still exists. A 403 reply
 * opens a non-cancellable dialog that swaps in the next stored user and redraws. Sync progress is
 * read from `IBAPIExecutor` on resume and on each local "SYNC_BROADCAST", whose receiver lives
 * from `onCreateView` until `onDestroy`.
 */
package com.renbevo.innerbalance.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.HeartCloudActivity;
import com.renbevo.innerbalance.models.User;
import com.renbevo.innerbalance.utils.CommonUtils;
import com.renbevo.innerbalance.utils.LoginPreference;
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

public class LoginAndSyncFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,View.OnClickListener {
    /**
     * Log tag taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Assigned only in the logged-in branch of `showView`; `onCheckedChanged` writes through it,
     * so the switch must not change before `showView` has run that branch.
     */
    LoginPreference loginPreference;
    Switch swWifiOnly;
    View vgSync;
    TextView txtLogin,txtEmail,txtSync,txtDeleteData,txtRequestData,txtLogout;
    View pbSync;
    /**
     * Set to true only in `onClick`, on the path where login is tapped while no real user is
     * active.
     */
    public static boolean isLogIn;
    /**
     * Template whose :userId, :token, :source and :lang markers are replaced in `onClick` before
     * the URL is opened in a viewer.
     */
    String urlLogin="https://sync-portal.example/login_device?u=:userId&token=:token&source=:source&lang=:lang&target=profile-data";

    /**
     * Instance returned by `getInstance`; `onDestroy` clears it only when it still points to the
     * fragment being destroyed.
     */
    private static LoginAndSyncFragment loginAndSyncFragment;

    IBApplication ibApplication;


    /**
     * Lazily creates one instance kept in a static field. Every later call returns that same
     * object until it is destroyed.
     */
    public static LoginAndSyncFragment getInstance() {
        if (loginAndSyncFragment == null) {
            loginAndSyncFragment = new LoginAndSyncFragment();
        }
        return loginAndSyncFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_setting_login_sync,container,false);
        txtLogin=(TextView)view.findViewById(R.id.txtLogin);
        txtEmail=(TextView)view.findViewById(R.id.txtEmail);
        txtLogout=(TextView)view.findViewById(R.id.txtLogout);
        swWifiOnly=(Switch)view.findViewById(R.id.swWifiOnly);
        // The listener is attached before `showView` calls `setChecked`, so that call also fires
        // `onCheckedChanged` and saves the value it just read.
        swWifiOnly.setOnCheckedChangeListener(this);
        vgSync =view.findViewById(R.id.vgSync);
        txtSync=(TextView)view.findViewById(R.id.settings_login_sync_text9);
        txtDeleteData=(TextView)view.findViewById(R.id.settings_login_sync_delete);
        txtRequestData=(TextView)view.findViewById(R.id.settings_login_sync_request);



        txtDeleteData.setOnClickListener(this);
        txtRequestData.setOnClickListener(this);
        txtSync.setOnClickListener(this);
        txtLogin.setOnClickListener(this);
        txtLogout.setOnClickListener(this);
        // The host activity is cast to `BaseActivity`; `isPhone` decides whether the back row is
        // shown.
        BaseActivity baseActivity=((BaseActivity)getActivity());
        if(baseActivity.isPhone()){
            view.findViewById(R.id.vgBack_settings_login_and_sync).setVisibility(View.VISIBLE);
            final TextView textView=(TextView)view.findViewById(R.id.txtBack);
            // Hide the back label when its last line gets ellipsized
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The layout is null before the first layout pass. The line count check keeps
                    // `getEllipsisCount` from being called with -1. The listener stays registered,
                    // and once the label is hidden nothing makes it visible again.
                    Layout layout = textView.getLayout();
                    if ( layout != null ) {
                        int lines = layout.getLineCount();
                        if ( lines > 0 ) {
                            int ellipsisCount = layout.getEllipsisCount(lines - 1);
                            if ( ellipsisCount > 0 ) {
                                textView.setVisibility(View.INVISIBLE);
                            }

                        }
                    }
                }
            });
        }else{
            view.findViewById(R.id.vgBack_settings_login_and_sync).setVisibility(View.GONE);
        }
        // The listener is attached even when the row is GONE; pressing back pops the activity's
        // fragment back stack.
        view.findViewById(R.id.vgBack_settings_login_and_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        pbSync=view.findViewById(R.id.pbSync);

        ibApplication=(IBApplication)getActivity().getApplication();
        // The receiver is unregistered in `onDestroy`, which uses the same `ibApplication`
        // context.
        LocalBroadcastManager.getInstance(ibApplication).registerReceiver(mMessageReceiver,new IntentFilter("SYNC_BROADCAST"));

        // A uuid of "0" marks the local default user, so only a real account is checked against
        // the server when the view is created.
        if(ibApplication.user!=null && ibApplication.user.user_uuid!=null && (!ibApplication.user.user_uuid.equals("0"))){
            Map<String, String> map = new ArrayMap<>();
            map.put("email", User.getValidEmail());

            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    (new JSONObject(map)).toString());

            IBAPIExecutor.getInstance(ibApplication).getAPIInterface().checkIfUserExist(body).
                    enqueue(new Callback<ResponseBody>() {
                        @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // Only a 403 reply is acted on here; every other status and
                            // `onFailure` leave the screen as it is.
                            if(response.code()==403){
                                // `getString` needs an attached fragment, so the dialog is skipped
                                // once the fragment has been removed.
                                if (!isAdded()) return;
                                IBAlertDialog.showIBAlertDialogNonCancellable(getString(R.string.Oops), getString(R.string.gdpr_error), new IBAlertDialog.IBAlertDialogActionListener() {
                                    @Override
                                    public void onIBAlertDialogActionPerformed() {
                                        ((IBApplication)getActivity().getApplication()).user.removeAsActiveUser(((BaseActivity) getActivity()).getSharedPreference());

                                        ((IBApplication)getActivity().getApplication()).user = new User().loadAsActiveUser(((BaseActivity) getActivity()).getSharedPreference());

                                        // The user loaded as the new active one may have no stored
                                        // record yet; it is inserted before `showView` redraws the
                                        // screen for that user.
                                        if (!((IBApplication)getActivity().getApplication()).user.exists())
                                            ((IBApplication)getActivity().getApplication()).user.insert();
                                        showView();
                                    }
                                },getActivity());
                            }
                        }

                        @Override public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }

                    });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login state may have changed while another screen was open, for example in
        // `HeartCloudActivity`, so the view is rebuilt on every resume.
        showView();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The value is read from the switch rather than the `isChecked` argument; both are the
        // same. It is saved at once to the activity's shared preferences.
        loginPreference.wifiOnlySync=swWifiOnly.isChecked();
        loginPreference.savePreference(((BaseActivity)getActivity()).getSharedPreference());
    }

    /**
     * Requires a non-null active user with a non-null uuid, because `equalsIgnoreCase` is called
     * on it directly.
     */
    public void showView(){
        User user = ((IBApplication)getActivity().getApplication()).user;

        // The default user is flagged and saved on each call, and sees only the login entry.
        if(user.user_uuid.equalsIgnoreCase("0")){
            user.isDefaultUser=true;
            user.save();
            vgSync.setVisibility(View.GONE);
            txtLogin.setVisibility(View.VISIBLE);
        }else{
            vgSync.setVisibility(View.VISIBLE);
            txtLogin.setVisibility(View.GONE);
            loginPreference =LoginPreference.getInstance().readPreference(((BaseActivity)getActivity()).getSharedPreference());
            swWifiOnly.setChecked(loginPreference.wifiOnlySync);
            txtEmail.setText(user.email);
            // The progress indicator uses INVISIBLE rather than GONE, so it keeps its space in the
            // layout.
            if(IBAPIExecutor.getInstance(ibApplication).isSyncInProgress())
                pbSync.setVisibility(View.VISIBLE);
            else
                pbSync.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Sends the user token in the JSON body and the uuid as a separate call argument. Any
     * response, whatever its status, removes the user and loads the next stored one.
     */
    private void logoutUser() {
        Map<String, String> map = new ArrayMap<>();
        map.put("Token", ((IBApplication)getActivity().getApplication()).user.userToken);
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                (new JSONObject(map)).toString());

        ((BaseActivity) getActivity()).ibapiInterface.logoutUser(((IBApplication)getActivity().getApplication()).user.user_uuid, body)
                .enqueue(new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The reply may arrive after the fragment has left its activity; in that
                        // case nothing is changed.
                        if (getActivity() == null)
                            return;
                        ((IBApplication)getActivity().getApplication()).user.removeAsActiveUser(((BaseActivity) getActivity()).getSharedPreference());

                        ((IBApplication)getActivity().getApplication()).user = new User().loadAsActiveUser(((BaseActivity) getActivity()).getSharedPreference());

                        if (!((IBApplication)getActivity().getApplication()).user.exists())
                            ((IBApplication)getActivity().getApplication()).user.insert();

                        showView();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.d(TAG, "Error:" + t.getMessage());
                        if (getActivity() == null)
                            return;
                        // On a network failure the active user is kept and only an error dialog is
                        // shown.
                        IBAlertDialog.showIBAlertDialog(R.string.Network_Error, R.string.Network_unavailable, getContext());

                    }
                });
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(ibApplication).unregisterReceiver(mMessageReceiver);
        // A newer instance created after this one is left in place.
        if (loginAndSyncFragment == this)
            loginAndSyncFragment = null;
        super.onDestroy();
    }

    /**
     * Ignores the intent's contents. It only asks the executor whether a sync is running and shows
     * or hides the progress indicator to match.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(IBAPIExecutor.getInstance(ibApplication).isSyncInProgress())
                pbSync.setVisibility(View.VISIBLE);
            else
                pbSync.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Reads the preference fresh rather than using the field. With wifi-only on, the device must
     * be on wifi; otherwise any network will do. For example, wifi-only on and mobile data only
     * gives the wifi-unavailable dialog and no sync.
     */
    private void triggerSync() {
        LoginPreference loginPreference = LoginPreference.getInstance().readPreference(((BaseActivity) getActivity()).getSharedPreference());

        boolean networkAvailable = true;
        if (loginPreference.wifiOnlySync) {
            if (!((BaseActivity) getActivity()).isOnWIFINetwork()) {
                networkAvailable = false;
                IBAlertDialog.showIBAlertDialog(R.string.Network_Error, R.string.Sync_failed_wifi_unavailable, getActivity());
            }
        } else {
            if (!((BaseActivity) getActivity()).isNetworkAvailable()) {
                networkAvailable = false;
                IBAlertDialog.showIBAlertDialog(R.string.Network_Error, R.string.Sync_failed_check_network_connection, getActivity());
            }
        }

        if (networkAvailable)
            IBAPIExecutor.getInstance(((IBApplication)getActivity().getApplication())).startSync();
    }

    @Override
    public void onClick(final View view) {
        // Login, logout and sync share one path; the delete and request entries open a web page
        // instead.
        if(view.getId()==R.id.txtLogin || view.getId()==R.id.txtLogout || view.getId()==R.id.settings_login_sync_text9){
            // With a real user, the action waits for the server's answer about the email. The
            // default user acts at once.
            if(ibApplication.user!=null && ibApplication.user.user_uuid!=null &&  (!ibApplication.user.user_uuid.equals("0"))){
                Map<String, String> map = new ArrayMap<>();
                map.put("email", User.getValidEmail());

                RequestBody body = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        (new JSONObject(map)).toString());

                IBAPIExecutor.getInstance(ibApplication).getAPIInterface().checkIfUserExist(body).
                        enqueue(new Callback<ResponseBody>() {
                            @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (getActivity() == null)
                                    return;
                                // Any status but 403 lets the tapped action proceed. Which one runs
                                // is chosen by the id of the view captured in the click.
                                if(response.code()!=403){
                                    if(view.getId()==R.id.txtLogout){
                                        logoutUser();
                                    }else if(view.getId()==R.id.txtLogin){
                                        startActivity(new Intent(getActivity(),HeartCloudActivity.class));
                                    }else{
                                        triggerSync();
                                    }
                                }else if(response.code()==403){
                                    IBAlertDialog.showIBAlertDialogNonCancellable(getString(R.string.Oops), getString(R.string.gdpr_error), new IBAlertDialog.IBAlertDialogActionListener() {
                                        @Override
                                        public void onIBAlertDialogActionPerformed() {
                                            ((IBApplication)getActivity().getApplication()).user.removeAsActiveUser(((BaseActivity) getActivity()).getSharedPreference());

                                            ((IBApplication)getActivity().getApplication()).user = new User().loadAsActiveUser(((BaseActivity) getActivity()).getSharedPreference());

                                            if (!((IBApplication)getActivity().getApplication()).user.exists())
                                                ((IBApplication)getActivity().getApplication()).user.insert();
                                            showView();
                                        }
                                    },getActivity());
                                }
                            }

                            @Override public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // The failure is logged, and the dialog is shown only while the
                                // fragment is still attached to an activity.
                                Log.d(TAG, "Error:" + t.getMessage());
                                if (getActivity() == null)
                                    return;
                                IBAlertDialog.showIBAlertDialog(R.string.Network_Error, R.string.Network_unavailable, getContext());
                            }

                        });
            }else{
                if(view.getId()==R.id.txtLogout){
                    logoutUser();
                }else if(view.getId()==R.id.txtLogin){
                    startActivity(new Intent(getActivity(),HeartCloudActivity.class));
                    // Set only on this direct path, not when login goes through the server check
                    // above.
                    isLogIn=true;
                }else{
                    triggerSync();
                }
            }
        }else if(view.getId()==R.id.settings_login_sync_delete || view.getId()==R.id.settings_login_sync_request){
            // With uuid "42" and token "t9" the result is ...?u=42&token=t9&source=android&lang=
            // followed by the current language, then `target=profile-data`.
            String url = urlLogin.replace(":userId",ibApplication.user.user_uuid);
            url = url.replace(":token",ibApplication.user.userToken);
            url = url.replace(":source","android");
            url = url.replace(":lang", CommonUtils.getLanguage());
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
        }
    }
}
