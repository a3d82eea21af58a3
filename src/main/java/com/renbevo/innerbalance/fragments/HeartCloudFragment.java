/*
 * Shows a portal page in a WebView inside a pull-to-refresh layout, and swaps it for an offline
 * alert when there is no network. The view is built once and then reused across re-creation. The
 * first layout pass, every pull and every connectivity broadcast all go through loadURL, which
 * reloads only when the page is stale or the login state differs from the last load. onResume and
 * the connectivity receiver both post the current user's email to checkIfUserExist, and on a 403
 * they show a non-cancellable dialog that replaces the active user. onResume registers the
 * receiver and onPause unregisters it, so those two calls must stay paired.
 */
package com.renbevo.innerbalance.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.analytics.AnalyticsTracker;
import com.renbevo.innerbalance.models.User;
import com.renbevo.innerbalance.utils.CommonUtils;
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

public class HeartCloudFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    View rootView;
    ImageButton addButton;

    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    IBApplication ibApplication;
    String urlLoggedIn;

    View vgAlert;

    public HeartCloudFragment() {
        // Templates whose :userId, :token, :source and :lang placeholders loadURL replaces as
        // plain text; urlLoggedIn is used when the user uuid is not "0", urlDefault otherwise.
        urlLoggedIn = "https://portal.example/login_device?u=:userId&token=:token&source=:source&lang=:lang";
        urlDefault = "https://portal.example/login?source=:source&lang=:lang";
        // Keeps this instance across configuration changes, so rootView and the WebView's loaded
        // page survive and onCreateView can hand them back.
        setRetainInstance(true);
    }

    String urlDefault;

    /**
     * -1 matches neither 0 nor 1, so the first loadURL call always loads, whatever the elapsed
     * time.
     */
    int userLoggedin = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On re-creation this returns the view built earlier, with its loaded page, instead of
        // inflating a new one, so the setup below runs once per instance.
        if (rootView != null) {
            container.removeView(rootView);
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_heartcloud, container, false);


        webView = (WebView) rootView.findViewById(R.id.webView);

        // The add button lives in the activity's toolbar and is reached through MainActivity's
        // static field; onResume hides it while this screen is shown.
        addButton = MainActivity.mToolbar.findViewById(R.id.addJournal);
        vgAlert = rootView.findViewById(R.id.vgAlert);

        ibApplication = (IBApplication) getActivity().getApplication();

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Posted so it runs after the view is attached. On this first call loadURL always loads
        // because userLoggedin is still -1, and onPageFinished turns the spinner off.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                loadURL();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);

        final Activity activity = getActivity();
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress from 0 to 100 but Activity.setProgress takes 0 to
                // 10000, so 50 percent becomes 5000.
                activity.setProgress(progress * 100);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Every finished page, including links followed inside the portal, restarts the
                // staleness window that loadURL checks.
                lastLoadTime = System.currentTimeMillis();
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Portal links and null stay in the WebView, where false lets it load them. Any
                // other URL goes to an external app via ACTION_VIEW, and true stops the WebView
                // from loading it.
                if (url == null || url.startsWith("https://portal.example/")) {
                    return false;
                }

                view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setUserAgentString(IBApplication.userAgent);

        // Starts the staleness window at creation; the first load still happens because
        // userLoggedin is -1.
        lastLoadTime = System.currentTimeMillis();

        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private final String TAG = "HeartCloudFragment";
    long lastLoadTime;

    @Override
    public void onResume() {
        super.onResume();

        // Adjusts the shared toolbar for this screen: the toolbar is shown, and the add and help
        // buttons are hidden.
        addButton.setVisibility(View.INVISIBLE);
        MainActivity.mToolbar.setVisibility(View.VISIBLE);
        MainActivity.helpButton.setVisibility(View.GONE);

        boolean connected = BaseActivity.isNetworkAvailable();

        // Offline shows the alert and skips the user check below; the receiver registered further
        // down still runs once at registration.
        toggleAlert(!connected);

        if (connected) {

            // A uuid of "0" marks no signed-in user, the same test loadURL uses to choose
            // urlDefault, so only a signed-in user is checked.
            if (ibApplication.user != null && ibApplication.user.user_uuid != null && !ibApplication.user.user_uuid.equals("0")) {

                Map<String, Object> hashMap = new ArrayMap<>();

                hashMap.put("email", User.getValidEmail());

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                // The body is a one-key JSON object, {"email": ...}, filled from
                // User.getValidEmail().
                RequestBody body = RequestBody.create(JSON, new JSONObject(hashMap).toString());

                IBAPIExecutor
                        .getInstance(ibApplication)
                        .getAPIInterface()
                        .checkIfUserExist(body).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        // Only 403 is acted on. Other codes and failures are ignored and leave the
                        // current user as it is.
                        switch (response.code()) {

                            case 403: {
                                // The reply arrives asynchronously and getString needs an attached
                                // fragment, so a response that comes after the fragment has left
                                // its activity is dropped.
                                if (!isAdded()) return;
                                IBAlertDialog.showIBAlertDialogNonCancellable(getString(R.string.Oops), getString(R.string.gdpr_error), new IBAlertDialog.IBAlertDialogActionListener() {
                                    @Override
                                    public void onIBAlertDialogActionPerformed() {

                                        // On the dialog's action, the current user is removed as
                                        // active in shared preferences and a new User is loaded as
                                        // active from those preferences into IBApplication.user.
                                        // It is inserted if it does not exist yet.
                                        User u = ((IBApplication) getActivity().getApplication()).user;

                                        u.removeAsActiveUser(((BaseActivity) getActivity()).getSharedPreference());

                                        ((IBApplication) getActivity().getApplication()).user = new User().loadAsActiveUser(((BaseActivity) getActivity()).getSharedPreference());

                                        if (!((IBApplication) getActivity().getApplication()).user.exists()) {
                                            ((IBApplication) getActivity().getApplication()).user.insert();
                                        }
                                    }
                                }, getActivity());
                            }
                            break;
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });
            }
        }

        // This runs only when a refresh is showing: turning it off and on again leaves the spinner
        // on after the fragment returns.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setRefreshing(true);
        }

        if (MainActivity.batteryStatus.getVisibility() == View.VISIBLE)
            MainActivity.batteryStatus.setVisibility(View.INVISIBLE);


        // CONNECTIVITY_ACTION is sticky, so the receiver runs right away; when online, that first
        // call clears the alert and runs loadURL.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(receiver, filter);

        ((BaseActivity) getActivity()).mFirebaseAnalytics.setCurrentScreen(getActivity(), "HeartCloud", null);
        // Marks HeartCloud as the current item for the analytics session time tracking.
        AnalyticsTracker.getInstance().session_current_item = AnalyticsTracker.TrackerItem.HEARTCLOUD;
        AnalyticsTracker.getInstance().switch_time_tracker(AnalyticsTracker.TrackerItem.HEARTCLOUD);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Must match the registration in onResume, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * 1000000 ms is 1000 s, about 16.7 minutes. Example: after a load at time t, a call at t plus
     * 5 minutes with the same login state does nothing. If the uuid has changed from "0" to a real
     * id, the new state 1 differs from the stored 0, so the logged-in URL loads at once.
     */
    private void loadURL() {

        // Reload only when the page is stale or the login state has changed
        if (System.currentTimeMillis() - lastLoadTime > 1000000 || userLoggedin != (ibApplication.user.user_uuid.equalsIgnoreCase("0") ? 0 : 1)) {
            // The spinner is turned on only when a reload really starts.
            swipeRefreshLayout.setRefreshing(true);

            // Stored before loading, so the next call compares against this state.
            userLoggedin = ibApplication.user.user_uuid.equalsIgnoreCase("0") ? 0 : 1;

            // For example, urlDefault becomes ...login?source=android&lang= followed by the value
            // of CommonUtils.getLanguage().
            String urlToLoad = (userLoggedin == 1 ? urlLoggedIn.replace(":userId", ibApplication.user.user_uuid).replace(":token", ibApplication.user.userToken).replace(":source", "android").replace(":lang", CommonUtils.getLanguage())
                    : urlDefault.replace(":source", "android").replace(":lang", CommonUtils.getLanguage()));

            webView.loadUrl(urlToLoad);
        }
    }

    /**
     * Runs on every connectivity broadcast while resumed. Offline shows the alert. Online repeats
     * the user check on a change, clears the alert and calls loadURL, which reloads only if the
     * page is stale or the login state changed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The network is checked again here instead of reading the broadcast's extras.
            if (!BaseActivity.isNetworkAvailable()) {
                Log.d(TAG, "There's no network connectivity");
                toggleAlert(true);
            } else {

                // The sticky broadcast that registering in onResume delivers at once is not a
                // change: onResume has just made this check.
                if (!isInitialStickyBroadcast() && ibApplication.user != null && ibApplication.user.user_uuid != null && !ibApplication.user.user_uuid.equals("0")) {

                    Map<String, Object> hashMap = new ArrayMap<>();

                    hashMap.put("email", User.getValidEmail());

                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    RequestBody body = RequestBody.create(JSON, new JSONObject(hashMap).toString());


                    IBAPIExecutor
                            .getInstance(ibApplication)
                            .getAPIInterface()
                            .checkIfUserExist(body).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                            switch (response.code()) {

                                case 403: {
                                    // Same 403 handling as the check in onResume.
                                    if (!isAdded()) return;
                                    IBAlertDialog.showIBAlertDialogNonCancellable(getString(R.string.Oops), getString(R.string.gdpr_error), new IBAlertDialog.IBAlertDialogActionListener() {
                                        @Override
                                        public void onIBAlertDialogActionPerformed() {

                                            User u = ((IBApplication) getActivity().getApplication()).user;

                                            u.removeAsActiveUser(((BaseActivity) getActivity()).getSharedPreference());

                                            ((IBApplication) getActivity().getApplication()).user = new User().loadAsActiveUser(((BaseActivity) getActivity()).getSharedPreference());

                                            if (!((IBApplication) getActivity().getApplication()).user.exists()) {
                                                ((IBApplication) getActivity().getApplication()).user.insert();
                                            }
                                        }
                                    }, getActivity());
                                }
                                break;
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });
                }


                // The alert is cleared even while the user check is still pending, and then the
                // page goes through the same reload gate as onResume.
                toggleAlert(false);
                loadURL();
            }
        }
    };

    /**
     * The alert and the swipe layout are always opposite, one VISIBLE and the other GONE, so the
     * WebView is hidden while offline.
     */
    private void toggleAlert(boolean shouldShow) {
        if (shouldShow) {
            vgAlert.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            vgAlert.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        // The gesture's spinner is cleared first. loadURL turns it back on only if it reloads, so
        // a pull within 1000 s and with no login change just ends.
        swipeRefreshLayout.setRefreshing(false);
        loadURL();
    }
}
