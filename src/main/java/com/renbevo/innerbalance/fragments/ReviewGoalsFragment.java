/*
 * Shows the user's goals page in a WebView inside a pull-to-refresh layout, with an alert panel in
 * its place while the device is offline. The page URL depends on login state: a logged-in user's
 * uuid and token are substituted into one template, and otherwise a template without them is used.
 * loadURL decides whether to reload, based on elapsed time and on whether the login state has
 * changed. It is driven from view creation, pull-to-refresh and regained connectivity. A
 * connectivity receiver is registered in onResume and unregistered in onPause, so the two calls
 * must stay paired.
 */
package com.renbevo.innerbalance.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.utils.CommonUtils;

public class ReviewGoalsFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = "ReviewGoalsFragment";
    private SwipeRefreshLayout swipeRefreshLayout;
    IBApplication ibApplication;
    long lastLoadTime;
    /**
     * Holds -1 until the first load, then 0 for logged out and 1 for logged in. Because -1 matches
     * neither value, the first loadURL call always loads.
     */
    int userLoggedin = -1;
    private WebView webView;
    View vgAlert, rootView;

    String urlLoggedIn = "https://cloud.example/usergoalspage?u=:userId&token=:token&lang=:lang&os=:os";
    String urlDefault = "https://cloud.example/usergoalspage?lang=:lang&os=:os";

    public ReviewGoalsFragment() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment is retained, so the cached view is detached from its old parent and reused.
        // The page and the refresh state therefore survive re-creation.
        if (rootView != null) {
            container.removeView(rootView);
            return rootView;
        }
        View view = inflater.inflate(R.layout.fragment_review_goals, container, false);
        webView = view.findViewById(R.id.webView);
        vgAlert = view.findViewById(R.id.vgAlert);
        ibApplication = (IBApplication) getActivity().getApplication();

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout_review);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Posted so that the refresh indicator is started after the layout is attached, which lets
        // it show.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                loadURL();
            }
        });

        rootView = view;

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        webView.getSettings().setJavaScriptEnabled(true);
        final Activity activity = getActivity();
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView progress runs from 0 to 100. Multiplying by 100 maps it onto the
                // activity's 0 to 10000 progress scale, so 45 becomes 4500.
                activity.setProgress(progress * 100);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // Finishing a page restarts the staleness clock used by loadURL and stops the
                // spinner.
                lastLoadTime = System.currentTimeMillis();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setUserAgentString(IBApplication.userAgent);
        // Loading starts the clock from view setup. Only the -1 login state triggers the first
        // load, not staleness.
        lastLoadTime = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.helpButton.setVisibility(View.VISIBLE);
        MainActivity.helpButton.setEnabled(true);
        MainActivity.helpButton.setImageResource(R.drawable.icn_help_active);
        MainActivity.helpButton.setOnClickListener(this);
        toggleAlert(!BaseActivity.isNetworkAvailable());

        // Toggling off then on restarts an indicator that was left running across a pause, so its
        // animation is visible again.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setRefreshing(true);
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(receiver, filter);

    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing extra counts as connected. On reconnect, loadURL still reloads only if its
            // own conditions hold.
            boolean noConnectivity = intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);

            if (noConnectivity) {
                Log.d(TAG, "There's no network connectivity");
                toggleAlert(true);
            } else {
                toggleAlert(false);
                loadURL();
            }
        }
    };

    // Reloads only when the page is stale or the login state changed; otherwise just ends the refresh indicator later
    private void loadURL() {
        // A reload happens when more than 1,000,000 ms (about 16.7 minutes) have passed since the
        // last load, or when the login state differs from the one last loaded.
        if ((System.currentTimeMillis() - lastLoadTime) > 1000000 ||
                (userLoggedin != (ibApplication.user.user_uuid.equalsIgnoreCase("0") ? 0 : 1))) {
            swipeRefreshLayout.setRefreshing(true);
            userLoggedin = ibApplication.user.user_uuid.equalsIgnoreCase("0") ? 0 : 1;
            // The ":os" placeholder always gets the fixed value "4". The ":lang" placeholder comes
            // from CommonUtils.getLanguage() in both templates.
            String URL = userLoggedin == 1 ? urlLoggedIn
                    .replace(":userId", ibApplication.user.user_uuid)
                    .replace(":token", ibApplication.user.userToken)
                    .replace(":lang", CommonUtils.getLanguage())
                    .replace(":os", "4") : urlDefault
                    .replace(":lang", CommonUtils.getLanguage())
                    .replace(":os", "4");
            webView.loadUrl(URL);
        } else {
            // No reload is needed, so a background thread waits 7 seconds and then posts the
            // spinner stop back to the UI thread. This is because the view must not be touched
            // from the sleeping thread.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(7 * 1000);
                        swipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * True shows the offline alert and hides the web content. False does the reverse, so only one
     * of the two is ever visible.
     */
    private void toggleAlert(boolean status) {
        if (status) {
            vgAlert.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            vgAlert.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.helpButton:
                HelpSessionFragment dialogHelp = new HelpSessionFragment();
                Bundle bundle = new Bundle();
                // The "HELP" argument selects the goals review content in the shared help dialog.
                bundle.putString("HELP", "REVIEW_GOALS");
                dialogHelp.setArguments(bundle);
                dialogHelp.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogCustomTheme);
                dialogHelp.show(getActivity().getSupportFragmentManager(), "REVIEW");
                break;
        }

    }

    @Override
    public void onRefresh() {
        loadURL();
    }
}
