/*
 * Signs a user in to a remote account. onCreate wires the form and obtains a push token, and
 * doSignIn validates the inputs and posts a JSON login tagged with a per-install uuid. The
 * callback stores the returned user, maps the default user's sessions and journal entries onto it,
 * deletes the default user and starts a background sync. The screen ends with RESULT_OK after
 * sign-in or after a successful sign-up from SignUpActivity, and with RESULT_CANCELED on skip.
 * isLogginIn blocks overlapping requests, and mIsRunning keeps some alerts from showing while the
 * activity is paused.
 */
package com.renbevo.innerbalance.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.fragments.LoginAndSyncFragment;
import com.renbevo.innerbalance.models.User;
import com.renbevo.innerbalance.utils.CommonUtils;
import com.renbevo.innerbalance.utils.LoginPreference;
import com.renbevo.innerbalance.utils.SessionPreference;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;
import com.renbevo.innerbalance.views.IBAlertDialog;
import com.renbevo.innerbalance.views.IBEditText;
import com.renbevo.innerbalance.views.IBPromptDialog;
import com.renbevo.innerbalance.views.IBTextView;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HeartCloudActivity extends BaseActivity implements View.OnClickListener {
	final String TAG = "HeartCloudActivity";
	LinearLayout page_heartCloud;
	IBTextView txtskip;
	IBTextView toolbar_heading;
	IBTextView txt_sign_in;
	private IBEditText txtEmail;
	private IBEditText txtPassword;
	LinearLayout signIn_ll;
	private IBTextView forgot_password;
	private CheckBox chkPrivacy;
	private CheckBox chkTerms;
	/**
	 * Per-install id that doSignIn reads from, or creates in, the uuidPref preferences and passes
	 * with each login call.
	 */
	private String uuid = "";
	/**
	 * Starts as the token cached under fcmtoken and is replaced when Firebase returns a current
	 * one; it is sent as FcmToken in the login body.
	 */
	String fcmToken;
	/**
	 * True only between onResume and onPause; the exception and network-failure paths check it
	 * before showing an alert.
	 */
	boolean mIsRunning;
	/**
	 * Set just before a login request is queued and cleared in both callbacks; doSignIn returns
	 * early while it is set.
	 */
	boolean isLogginIn = false;
	final int REQUEST_CODE_SIGNUP = 1;
	/**
	 * Both links carry the language from CommonUtils, read once when the activity instance is
	 * created.
	 */
	String urlTerms = "https://account.example/terms-of-service?src=ibapp&device=android&lang=" + CommonUtils.getLanguage();
	String urlPrivacy = "https://account.example/privacy-policy?src=ibapp&device=android&lang=" + CommonUtils.getLanguage();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin_heartcloud);
		txtskip = findViewById(R.id.txtSkip);
		toolbar_heading = findViewById(R.id.toolbar_heading);
		txt_sign_in = findViewById(R.id.txt_sign_in);
		signIn_ll = findViewById(R.id.vgSignIn);
		page_heartCloud = findViewById(R.id.heartcloud_layout);
		signIn_ll.setOnClickListener(this);
		txtskip.setOnClickListener(this);
		findViewById(R.id.txtCreateAcc).setOnClickListener(this);
		findViewById(R.id.txtSkip).setOnClickListener(this);
		findViewById(R.id.vgSignIn).setOnClickListener(this);
		findViewById(R.id.txtTermsOfService).setOnClickListener(this);
		findViewById(R.id.txtPrivacyPolicy).setOnClickListener(this);

		chkTerms = findViewById(R.id.chkTermsOfService);
		chkPrivacy = findViewById(R.id.chkPrivacyPolicy);

		// Both consent boxes start ticked only when the default locale's country is US; elsewhere
		// the user must tick them, because doSignIn refuses to proceed otherwise.
		if (Locale.getDefault().getCountry().equalsIgnoreCase("us")) {
			chkTerms.setChecked(true);
			chkPrivacy.setChecked(true);
		} else {
			chkTerms.setChecked(false);
			chkPrivacy.setChecked(false);
		}

		forgot_password = findViewById(R.id.forgot_password);
		if (forgot_password != null)
			forgot_password.setMovementMethod(LinkMovementMethod.getInstance());
		txtEmail = findViewById(R.id.txtEmail);
		txtPassword = findViewById(R.id.txtPassword);
		SharedPreferences prefs = getSharedPreferences("uuidPref", Context.MODE_PRIVATE);
		// A token cached from an earlier run is used until the listener below receives the current
		// one; the listener is tied to this activity, so it is dropped once the activity stops.
		fcmToken = prefs.getString("fcmtoken", null);
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(HeartCloudActivity.this, new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {
				HeartCloudActivity.this.fcmToken = instanceIdResult.getToken();
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.vgSignIn) {
			doSignIn();
		} else if (id == R.id.txtCreateAcc) {
			Intent intent = new Intent(HeartCloudActivity.this, SignUpActivity.class);
			// A sign-up that returns RESULT_OK closes this screen too, through onActivityResult.
			startActivityForResult(intent, REQUEST_CODE_SIGNUP);
		} else if (id == R.id.txtSkip) {
			// Skip reports RESULT_CANCELED; the overridden finish may still open the next screen.
			setResult(RESULT_CANCELED);
			this.finish();
		} else if (id == R.id.txtTermsOfService) {
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlTerms)));
		} else if (id == R.id.txtPrivacyPolicy) {
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlPrivacy)));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsRunning = true;

		// Each resume refills the email from the stored user when it is valid and clears the
		// password, so the password must be typed again.
		String email = User.getValidEmail();
		Log.d("", "email in on resume is" + email);
		if (!TextUtils.isEmpty(email)) {
			this.txtEmail.setText(email);
			this.txtPassword.setText("");
			this.txtPassword.requestFocus();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsRunning = false;
	}

	@Override
	public void onBackPressed() {
		// When the shared isLogIn flag is set, back counts as a finished sign-in; otherwise the
		// user is asked whether to leave, and OK closes this activity and those below it in the
		// task with the same affinity.
		if (LoginAndSyncFragment.isLogIn) {
			setResult(RESULT_OK);
			finish();
		} else {
			IBPromptDialog.showIBPromptDialog(getResources().getString(R.string.exit), getResources().getString(R.string.do_u_want_to_exit),
					getResources().getString(R.string.Cancel), getResources().getString(R.string.OK), new IBPromptDialog.IBPromptDialogActionListener() {
						@Override
						public void onIBPromptDialogActionPerformed(int button) {
							if (button == IBPromptDialog.ACTION_BUTTON_LEFT) {
								// cancelled: stay on this screen
							} else if (button == IBPromptDialog.ACTION_BUTTON_RIGHT) {
								finishAffinity();
							}
						}
					}, this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a RESULT_OK from sign-up ends this screen; a cancelled sign-up leaves the form
		// open.
		if (requestCode == REQUEST_CODE_SIGNUP) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				this.finish();
			}
		}
	}

	@Override
	public void finish() {
		// The overview opens this screen with isLaunchMain and waits for no result, so the next
		// screen is opened here: the main screen once signed in, else the welcome page, which
		// starts training as the guest.
		if (getIntent().getBooleanExtra("isLaunchMain", false))
			startActivity(new Intent(this, ((IBApplication) getApplication()).user.user_uuid.equals("0") ? WelcomePageActivity.class : MainActivity.class));
		super.finish();
	}

	private void doSignIn() {
		// Checks run in order and the first failing one shows its alert: the email, then a
		// password of at least six characters (so "abc12" is refused), then the local-user check,
		// then both consent boxes.
		if (TextUtils.isEmpty(this.txtEmail.getText()) || !SignUpActivity.isValidEmail(this.txtEmail.getText().toString())) {
			IBAlertDialog.showIBAlertDialog(R.string.Email_Error, R.string.Email_Invalid, this);
		} else if (TextUtils.isEmpty(this.txtPassword.getText()) || this.txtPassword.getText().length() < 6) {
			IBAlertDialog.showIBAlertDialog(R.string.Password_Error, R.string.Passwords_length_error, this);
		} else if (User.getCount() > 1 && User.findUserByEmail(this.txtEmail.getText().toString()) == null) {
			IBAlertDialog.showIBAlertDialog(R.string.Login_Error, R.string.User_already_registered, this);
		} else if (!chkTerms.isChecked() || !chkPrivacy.isChecked()) {
			IBAlertDialog.showIBAlertDialog(R.string.Login_Error, R.string.Fill_all_Fields, this);
		} else {
			SharedPreferences prefs = getSharedPreferences("uuidPref", Context.MODE_PRIVATE);
			// The uuid is generated once and committed synchronously, so later sign-ins on this
			// install send the same value.
			uuid = prefs.getString("uuid", null);
			if (TextUtils.isEmpty(uuid)) {
				uuid = UUID.randomUUID().toString();
				SharedPreferences.Editor uuidPref = getSharedPreferences("uuidPref", Context.MODE_PRIVATE).edit();
				uuidPref.putString("uuid", uuid);
				uuidPref.commit();
			}

			// This guard comes after the uuid step, so a second tap during a pending request still
			// reads the preferences but queues no second call.
			if (isLogginIn)
				return;
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtEmail.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			Map<String, String> registerUserParams = new ArrayMap<>();
			registerUserParams.put("Email", this.txtEmail.getText().toString());
			registerUserParams.put("Password", this.txtPassword.getText().toString());
			registerUserParams.put("OSVersion", Build.VERSION.RELEASE);
			registerUserParams.put("DeviceType", Build.MANUFACTURER + ", " + Build.MODEL);
			registerUserParams.put("FcmToken", this.fcmToken);
			registerUserParams.put("BaiduTokenID", null);
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new JSONObject(registerUserParams).toString());
			isLogginIn = true;

			// Retrofit on Android delivers these callbacks on the main thread, so they can touch
			// views and dialogs directly.
			ibapiInterface.loginUser(uuid, body).enqueue(new Callback<ResponseBody>() {
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
					int responseCode = response.code();
					Log.d(TAG, "Received reponse Raw:" + response.raw().toString());
					Log.d(TAG, "Received reponse code:" + responseCode);

					if (responseCode == 200) {
						try {
							String responseString = response.body().string();
							// Only fields marked with Gson's Expose annotation are read, and
							// primitive long fields go through IntegerTypeAdapter.
							GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
									.registerTypeAdapter(long.class, new IntegerTypeAdapter());

							Gson gson = gsonBuilder.create();
							User user = gson.fromJson(responseString, User.class);
							// The downloaded user is marked as already synced and as not the
							// default user before it is stored.
							user.sync_status_2 = UserPrefDefinitions.sync_status.object_synced.getValue();
							user.isDefaultUser = false;
							IBApplication application = (IBApplication) HeartCloudActivity.this.getApplication();
							application.user = user;

							LoginPreference.getInstance().savePreference(BaseActivity.getSharedPreference());


							// A server challenge level is copied into the session preferences only
							// when it is 1 to 4; a value of 0 or 5, for example, leaves the saved
							// level unchanged.
							if ((user.defaultChallengeLevel >= 1)
									&& (user.defaultChallengeLevel <= 4)) {
								SessionPreference.getInstance().challengeLevel = user.defaultChallengeLevel;
								SessionPreference.getInstance().savePreference(BaseActivity.getSharedPreference());
							}

							// The user is saved before being made the active user and before the
							// default user's data is mapped onto it.
							user.save();
							user.saveAsActiveUser(BaseActivity.getSharedPreference());

							// The screen closes with RESULT_OK only after the default user's data
							// is mapped below.


							user.mapAllDefaultUserSession();
							user.mapAllDefaultUserJounalEntries();
							User.deleteDefaultUser();
							HeartCloudActivity.this.setResult(RESULT_OK);
							HeartCloudActivity.this.finish();
							// Sync starts on a new thread after the screen finishes, so the
							// callback does not wait for it.
							new Thread() {
								@Override
								public void run() {
									BaseActivity.beginSync();
								}
							}.start();
						} catch (Exception e) {
							// Any failure above is logged and reported. isLogginIn is still cleared
							// below, so the user can retry.
							e.printStackTrace();
							if (mIsRunning)
								IBAlertDialog.showIBAlertDialog(R.string.Login_Error, R.string.Unable_to_verify_account, HeartCloudActivity.this);
						}
					} else if (responseCode == 401) {
						IBAlertDialog.showIBAlertDialog(R.string.Verification_Error, R.string.Unable_to_verify_account, HeartCloudActivity.this);
					} else if (responseCode == 404) {
						// A 404 sends the user to sign-up with the typed email passed as txtEmail;
						// a RESULT_OK from there ends this screen as well.
						Intent intent = new Intent(HeartCloudActivity.this, SignUpActivity.class);
						intent.putExtra("txtEmail", HeartCloudActivity.this.txtEmail.getText().toString());
						startActivityForResult(intent, REQUEST_CODE_SIGNUP);
					} else if (responseCode == 403) {
						// A 403 shows the GDPR message with a listener that does nothing; any
						// other code shows nothing and only clears the flag.
						IBAlertDialog.showIBAlertDialog(getString(R.string.Oops), getString(R.string.gdpr_error), new IBAlertDialog.IBAlertDialogActionListener() {
							@Override
							public void onIBAlertDialogActionPerformed() {

							}
						}, HeartCloudActivity.this);
					}

					// Reached for every response code, including after a successful sign-in has
					// already called finish.
					isLogginIn = false;
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					// Transport failures also clear the flag so that sign-in can be retried.
					isLogginIn = false;
					Log.d(TAG, "Error:" + t.getMessage());
					if (mIsRunning)
						IBAlertDialog.showIBAlertDialog(R.string.Network_Error, R.string.Network_unavailable, HeartCloudActivity.this);
				}
			});
		}
	}

	/**
	 * Parses long fields from JSON strings or numbers, reading a blank string as 0 and a JSON null
	 * as null; writing emits the number or null.
	 */
	public class IntegerTypeAdapter extends TypeAdapter<Number> {
		@Override
		public void write(JsonWriter out, Number value) throws IOException {
			if (value == null) {
				out.nullValue();
				return;
			}

			out.value(value);
		}

		@Override
		public Number read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}

			try {
				// nextString also accepts a numeric token and returns its text, so 42 and "42"
				// both become 42; "4.5" fails Long.parseLong and is rethrown as
				// JsonSyntaxException.
				String result = in.nextString();
				if ("".equals(result.trim())) {
					return 0;
				}
				return Long.parseLong(result);
			} catch (NumberFormatException e) {
				throw new JsonSyntaxException(e);
			}
		}
	}
}
