/*
 * Shows a splash screen, may check the stored active user with the server, and after a short delay
 * sends the user to the main screen, an onboarding screen or the overview. When an active user has
 * a uuid other than "0", the email is posted to checkIfUserExist. A 302 leads to a profile refresh
 * if a token is stored, and a 403 shows a non-cancellable notice that replaces the active user.
 * The AppPreference and SessionTutorialsPreference read in onCreate are the state the timer uses
 * to pick the next screen. onActivityResult sends any child screen that returns here on to
 * MainActivity.
 */
package com.renbevo.innerbalance.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.models.User;
import com.renbevo.innerbalance.utils.AppPreference;
import com.renbevo.innerbalance.utils.CommonUtils;
import com.renbevo.innerbalance.utils.SessionTutorialsPreference;
import com.renbevo.innerbalance.views.IBAlertDialog;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";

    /**
     * Read once in onCreate; the timer and the video dismiss handler decide where to go from these
     * values.
     */
    AppPreference appPreference;
    Dialog hmIntroDialog;
    SessionTutorialsPreference sessionTutorialsPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        appPreference = AppPreference.getInstance().readPreference(getSharedPreference());
        sessionTutorialsPreference = SessionTutorialsPreference.getInstance().readPreference
                (getSharedPreference());

        // A uuid of "0" is treated as no registered account, so the server check is skipped.
        if (ibApplication.user != null && ibApplication.user.user_uuid != null
                && !ibApplication.user.user_uuid.equals("0")) {
            Map<String, String> dataParams = new ArrayMap<>();
            dataParams.put("email", User.getValidEmail());

            final String loginData = new JSONObject(dataParams).toString();

            RequestBody rBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), loginData);

            ibapiInterface.checkIfUserExist(rBody).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // 302 means the account exists; the profile is refreshed only if a token is
                    // stored.
                    if (response.code() == 302) {
                        if (ibApplication.user.userToken != null) {
                            updateUserDetails();
                        } else {
                            startSplashTimer();
                        }
                    } else if (response.code() == 403) {
                        IBAlertDialog.showIBAlertDialogNonCancellable(getString(R.string.Oops),
                                getString(R.string.gdpr_error), new IBAlertDialog.IBAlertDialogActionListener() {
                                    @Override
                                    public void onIBAlertDialogActionPerformed() {
                                        // After the notice is acknowledged, the current user is
                                        // removed as active. Whatever loadAsActiveUser then
                                        // returns becomes current, and it is inserted if it is not
                                        // stored yet.
                                        ibApplication.user.removeAsActiveUser(getSharedPreference());

                                        ibApplication.user = new User().loadAsActiveUser(getSharedPreference());

                                        if (!ibApplication.user.exists())
                                            ibApplication.user.insert();

                                        startSplashTimer();
                                    }
                                }, SplashActivity.this);
                    } else {
                        // Any other status, and any network failure, goes straight to routing.
                        startSplashTimer();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    startSplashTimer();
                }
            });

        } else {
            startSplashTimer();
        }
    }

    /**
     * Waits 500 ms on a Timer thread before routing; the timer cancels itself after its single
     * run.
     */
    private void startSplashTimer() {

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                // Main screen when this is not a first launch and no intro flag is set. Otherwise,
                // when online, a first launch opens HeartCloudActivity for a result and others the
                // overview, the intro that leads on to sign-in. Offline always goes to main.
                if (!appPreference.isFirstLaunch && !sessionTutorialsPreference.playHMIntroOnStart &&
                        !sessionTutorialsPreference.playHMIntroOnStartOnce) {
                    startMainActivity();
                } else {
                    if (isNetworkAvailable()) {
                        if (appPreference.isFirstLaunch) {
                            startActivityForResult(new Intent(SplashActivity.this, HeartCloudActivity
                                    .class), 0);
                        } else {
                            startActivity(new Intent(SplashActivity.this, OverViewActivity.class));
                            finish();
                        }

                        // The one-time intro flag is cleared and saved once an online route is
                        // taken, so the next launch does not repeat it.
                        if (sessionTutorialsPreference.playHMIntroOnStartOnce) {
                            sessionTutorialsPreference.playHMIntroOnStartOnce = false;
                            sessionTutorialsPreference.savePreference(getSharedPreference());
                        }
                    } else {
                        startMainActivity();
                    }
                }
            }
        }, 500);

    }

    /**
     * Posts the stored token to fetchUser for the active user's uuid so the local date of birth
     * can be compared with the server's.
     */
    private void updateUserDetails() {
        Map<String, String> dataParams = new ArrayMap<>();
        dataParams.put("Token", ibApplication.user.userToken);

        String token = new JSONObject(dataParams).toString();

        Call<ResponseBody> request = ibapiInterface.fetchUser(ibApplication.user.user_uuid,
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        (token)));

        request.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.excludeFieldsWithoutExposeAnnotation();

                    JsonParser parser = new JsonParser();
                    JsonElement element = parser.parse(response.errorBody().string());
                    JsonObject userObject = element.getAsJsonObject();

                    // The user is saved only when the server's DOB differs from the local value.
                    if (ibApplication.user.dateOfBirth != userObject.get("DOB").getAsLong()) {
                        Log.i(TAG, "User details updated: DOB " + userObject.get("DOB").getAsLong());
                        ibApplication.user.dateOfBirth = userObject.get("DOB").getAsLong();
                        ibApplication.user.save();
                    }
                    // Success, exception and network failure all end in startSplashTimer, so
                    // routing still happens.
                    startSplashTimer();

                } catch (Exception e) {
                    startSplashTimer();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("ERROR", t.getMessage() + "::" + t.getCause());
                startSplashTimer();
            }
        });
    }

    /**
     * Finishing here removes the splash screen from the back stack.
     */
    private void startMainActivity() {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Lets the system choose the screen orientation.
     */
    private void setOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Shows the intro video dialog on the UI thread. Dismissing it opens sign-in for a result on a
     * first launch, and the main screen otherwise.
     */
    public void playHMOverViewVideo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hmIntroDialog = showVideoDialog(CommonUtils.getIntroVideo());
                hmIntroDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (appPreference.isFirstLaunch) {

                            startActivityForResult(new Intent(SplashActivity.this, SignInActivity.class), 0);

                        } else {
                            startMainActivity();
                        }
                    }
                });
            }
        });
    }

    /**
     * Whatever the request code or result, a child screen started for a result here leads on to
     * MainActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        startMainActivity();
    }
}
