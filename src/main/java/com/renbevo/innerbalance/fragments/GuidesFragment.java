/*
 * Shows the user guide page in a WebView under pull-to-refresh, building either a logged-in or a
 * default URL from the active user. loadURL reloads only when the last load is older than its
 * threshold or the login state has changed, using lastLoadTime and userLoggedin as shared state.
 * On resume, and again on each real connectivity change, a logged-in user's email is sent to
 * checkIfUserExist. A 403 answer opens a non-cancellable dialog that replaces the active user. A
 * connectivity receiver is registered in onResume and unregistered in onPause, and toggleAlert
 * switches between the offline alert and the page.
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
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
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

public class GuidesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private WebView webView;

    View rootView,vgAlert;
    ImageButton addButton;

    IBApplication ibApplication;
    private SwipeRefreshLayout swipeRefreshLayout;
    private final String TAG = "GuidesFragment";
    /**
     * Set when the view is created and after each finished page, so loadURL's age check is
     * measured from the end of the last load.
     */
    long lastLoadTime;
    /**
     * The :userId, :token, :lang and :os markers are replaced by loadURL with String.replace.
     */
    String urlLoggedIn = "https://portal.example/userguidespage?u=:userId&token=:token&lang=:lang&os=:os";
    String urlDefault = "https://portal.example/userguidespage?lang=:lang&os=:os";
    /**
     * -1 stands for no load yet. It differs from both 0 and 1, so the first loadURL always loads a
     * page even though lastLoadTime is recent.
     */
    int userLoggedin = -1;

    /**
     * Retained so the built view, WebView and load state outlive configuration changes, which lets
     * onCreateView reuse rootView.
     */
    public GuidesFragment() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        if (rootView != null) {
            container.removeView(rootView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_heartcloud, container, false);
        webView = rootView.findViewById(R.id.webView);
        // The add button comes from MainActivity's static toolbar, so this fragment needs
        // MainActivity to have set that up.
        addButton = MainActivity.mToolbar.findViewById(R.id.addJournal);
        vgAlert = rootView.findViewById(R.id.vgAlert);
        ibApplication = (IBApplication) getActivity().getApplication();
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The first load is posted, so it runs only after this method has set up the WebView
        // settings and clients below.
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
                // Page progress runs from 0 to 100, and the activity's progress bar runs from 0 to
                // 10000. For example, 50 becomes 5000.
                activity.setProgress(progress * 100);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Stamping the time here makes the age check in loadURL count from the end of the
                // page, and clearing the indicator ends the refresh that loadURL started.
                lastLoadTime = System.currentTimeMillis();
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returning null lets the WebView fetch every resource itself; the request headers
                // are only logged.
                Log.d("REQUEST", "request.getRequestHeaders()::" + request.getRequestHeaders());
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Returning false keeps portal pages inside the WebView. Any other URL opens in an
                // outside app through ACTION_VIEW, and a null URL stays with the WebView.
                boolean ret = false;
                // external links open outside the app
                if (url != null && !url.startsWith("https://portal.example/")) {
                    Context context = view.getContext();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                    ret = true;
                }
                return ret;
            }
        });
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setUserAgentString(IBApplication .userAgent);

        // Counts the view's creation as a load, so only the userLoggedin check makes the first
        // loadURL go ahead.
        lastLoadTime = System.currentTimeMillis();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        addButton.setVisibility(View.INVISIBLE);
        MainActivity.mToolbar.setVisibility(View.VISIBLE);
        MainActivity.helpButton.setVisibility(View.GONE);
        // The alert replaces the page while there is no network, and the account check below runs
        // only when online.
        boolean isNetworkAvailable = BaseActivity.isNetworkAvailable();
        toggleAlert(!isNetworkAvailable);
        if (isNetworkAvailable) {
            // A user_uuid of "0" means no account, matching the test in loadURL, so only a
            // logged-in user is checked.
            if (ibApplication.user != null && ibApplication.user.user_uuid != null && !ibApplication.user.user_uuid.equals("0")) {
                // The body sent is a JSON object holding one key, email.
                Map map = new ArrayMap();
                String email = User.getValidEmail();
                map.put("email", email);
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        (new JSONObject(map)).toString());
                IBAPIExecutor.getInstance(ibApplication).getAPIInterface().checkIfUserExist(body).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Only a 403 is acted on; other codes and failures are ignored. isAdded is
                        // checked first because getString and getActivity need an attached
                        // fragment.
                        if (response.code() == 403){
                            if (!isAdded()) return;
                            IBAlertDialog.showIBAlertDialogNonCancellable(
                                    getString(R.string.Oops),
                                    getString(R.string.gdpr_error),
                                    new IBAlertDialog.IBAlertDialogActionListener() {
                                        // Takes the current user off the active slot in shared
                                        // preferences, loads the active user anew into the
                                        // application, and inserts it if it is not yet stored. The
                                        // next loadURL then sees the changed login state and
                                        // reloads.
                                        public void onIBAlertDialogActionPerformed() {
                                            ((IBApplication) getActivity().getApplication()).user.
                                                    removeAsActiveUser(((BaseActivity)getActivity()).getSharedPreference());
                                            ((IBApplication) getActivity().getApplication()).user = new User().
                                                    loadAsActiveUser(((BaseActivity)getActivity()).getSharedPreference());
                                            if (!((IBApplication) getActivity().getApplication()).user.exists())
                                                ((IBApplication) getActivity().getApplication()).user.insert();
                                        }
                                    }, getActivity());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });
            }
        }
        // A refresh that was running while the fragment was away is switched off and on again so
        // its indicator shows once more.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setRefreshing(true);
        }
        if (MainActivity.batteryStatus.getVisibility() == View.VISIBLE)
            MainActivity.batteryStatus.setVisibility(View.INVISIBLE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registering for the sticky connectivity broadcast makes onReceive run soon after each
        // resume, and that is what calls loadURL on return.
        getActivity().registerReceiver(receiver, intentFilter);
        ((BaseActivity) getActivity()).mFirebaseAnalytics.setCurrentScreen(getActivity(), "Guides", null);
        // Marks Guides as the current analytics item and starts timing it.
        AnalyticsTracker.getInstance().session_current_item = AnalyticsTracker.TrackerItem.GUIDES;
        AnalyticsTracker.getInstance().switch_time_tracker(AnalyticsTracker.TrackerItem.GUIDES);
    }

    /**
     * On each connectivity change: without network, the alert is shown. With network, the account
     * check is repeated on a change, the page returns and loadURL is tried. loadURL may skip the
     * reload.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isNetworkAvailable = BaseActivity.isNetworkAvailable();
            // With no network only the alert is shown; loadURL is not tried.
            if (!isNetworkAvailable) { //there is no network connectivity
                Log.d(TAG, "There's no network connectivity");
                toggleAlert(true);
            } else {
                // The sticky broadcast that registering in onResume delivers at once is not a
                // change: onResume has just made this check.
                if (!isInitialStickyBroadcast() && ibApplication.user != null && ibApplication.user.user_uuid != null && !ibApplication.user.user_uuid.equals("0")) {
                    Map map = new ArrayMap();
                    String email = User.getValidEmail();
                    map.put("email", email);
                    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                            (new JSONObject(map)).toString());
                    IBAPIExecutor.getInstance(ibApplication).getAPIInterface().checkIfUserExist(body).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response.code() == 403) {
                                if (!isAdded()) return;
                                IBAlertDialog.showIBAlertDialogNonCancellable(
                                        getString(R.string.Oops),
                                        getString(R.string.gdpr_error),
                                        new IBAlertDialog.IBAlertDialogActionListener() {
                                            public void onIBAlertDialogActionPerformed() {
                                                ((IBApplication) getActivity().getApplication()).user.
                                                        removeAsActiveUser(((BaseActivity) getActivity()).getSharedPreference());
                                                ((IBApplication) getActivity().getApplication()).user = new User().
                                                        loadAsActiveUser(((BaseActivity) getActivity()).getSharedPreference());
                                                if (!((IBApplication) getActivity().getApplication()).user.exists())
                                                    ((IBApplication) getActivity().getApplication()).user.insert();
                                            }
                                        }, getActivity());
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });
                }
                // Any network state that reaches here hides the alert and tries loadURL, even when
                // the account check above was skipped.
                toggleAlert(false);
                loadURL();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration made in each onResume.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Loads a page only when more than 1000000 ms (1000 seconds) have passed since the last load,
     * or when the login state differs from the last load. For example, with user_uuid "0" the
     * first call compares -1 with 0 and loads the default URL. A second call a minute later
     * compares 0 with 0 and does nothing, but after a login the uuid gives 1 and the logged-in URL
     * loads. The user and user_uuid must not be null here.
     */
    private void loadURL(){
        if(System.currentTimeMillis() - lastLoadTime > 1000000 || userLoggedin != (!ibApplication.user.user_uuid.equalsIgnoreCase("0")?1:0)) {
            // The indicator is cleared by onPageFinished.
            swipeRefreshLayout.setRefreshing(true);
            userLoggedin = !ibApplication.user.user_uuid.equalsIgnoreCase("0") ? 1 : 0;
            String urlStr = "";
            if(userLoggedin == 1){
                // userToken must not be null here, because String.replace throws a
                // NullPointerException on a null replacement.
                urlStr = urlLoggedIn.replace(":userId", ibApplication.user.user_uuid).replace(":token", ibApplication.user.userToken).
                        replace(":lang", CommonUtils.getLanguage()).replace(":os", "4");
            } else {
                urlStr = urlDefault.replace(":lang", CommonUtils.getLanguage()).replace(":os", "4");
            }
            webView.loadUrl(urlStr);
        }
    }

    /**
     * The alert and the refresh layout are never visible together.
     */
    private void toggleAlert(boolean alert) {
        if (alert) {
            vgAlert.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            vgAlert.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(false);
        loadURL();
    }

}
