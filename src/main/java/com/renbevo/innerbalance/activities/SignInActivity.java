/*
 * Signs a user in through the remote API and makes the returned account the active local user.
 * onCreate wires the click handlers and gets a push token, from a saved value and from Firebase.
 * doSignIn checks the input, makes sure a device id exists, and posts the login as JSON. On
 * success it saves the parsed User, moves the default user's sessions and journal entries onto it,
 * removes the default user, finishes, and starts a sync on a new thread. isLogginIn stops a second
 * request while one is running. mIsRunning, set in onResume and cleared in onPause, decides
 * whether error dialogs are shown.
 */
package com.renbevo.innerbalance.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;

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
import com.renbevo.innerbalance.models.User;
import com.renbevo.innerbalance.utils.LoginPreference;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;
import com.renbevo.innerbalance.views.IBAlertDialog;
import com.renbevo.innerbalance.views.IBEditText;
import com.renbevo.innerbalance.views.IBTextView;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignInActivity extends BaseActivity implements View.OnClickListener{
	 final String TAG = "SignInActivity";
	private IBEditText txtEmail, txtPassword;
	private String uuid = "";//Send unique device identifier to APIs for login
	private IBTextView forgot_password;

	public static SignInActivity signInActivity;

	public static SignInActivity getInstance() {
		if (signInActivity == null)
			signInActivity = new SignInActivity();
		return signInActivity;
	}

	String fcmToken;
	 /**
	  * Request codes let onActivityResult tell a returning HeartCloud screen apart from a
	  * returning sign-up screen.
	  */
	 final int REQUEST_CODE_HEARTCLOUD = 0;
	 final int REQUEST_CODE_SIGNUP = 1;
	boolean mIsRunning;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		Toolbar toolBar = findViewById(R.id.toolBar);
		setSupportActionBar(toolBar);
		findViewById(R.id.txtCreateAcc).setOnClickListener(this);
		findViewById(R.id.txtSkip).setOnClickListener(this);
		findViewById(R.id.vgSignIn).setOnClickListener(this);
		forgot_password = findViewById(R.id.forgot_password);
		if(forgot_password != null)
			forgot_password.setMovementMethod(LinkMovementMethod.getInstance());
		// From here on getInstance returns this running activity.
		signInActivity = this;
		txtEmail = (IBEditText) findViewById(R.id.txtEmail);
		txtPassword = (IBEditText) findViewById(R.id.txtPassword);
		SharedPreferences sharedPreferences = getSharedPreferences(
				"uuidPref", Context.MODE_PRIVATE);
		// The saved token is used when a sign-in starts before the Firebase lookup below has
		// finished; it may be null.
		fcmToken = sharedPreferences.getString("fcmtoken", null);
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener<InstanceIdResult>() {
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult) {
						// The request sends whichever token this field holds when the user taps
						// sign in.
						fcmToken = instanceIdResult.getToken();
					}
				});
	}

	boolean isLogginIn = false;

	private void doSignIn() {
		
		// Checks run in order and show one dialog at a time: email format first, then a password
		// of at least 6 characters, so "abc12" (5 characters) is rejected.
		if (TextUtils.isEmpty(txtEmail.getText())
				|| !SignUpActivity.isValidEmail(txtEmail.getText().toString())) {
			IBAlertDialog.showIBAlertDialog(R.string.Email_Error, R.string.Email_Invalid, this);
			
		} else if (TextUtils.isEmpty(txtPassword.getText())
				|| txtPassword.getText().length() < 6) {
			IBAlertDialog.showIBAlertDialog(R.string.Password_Error, R.string.Passwords_length_error, this);
			
		} else if (User.getCount() > 1
				&& User.findUserByEmail(txtEmail.getText().toString()) == null) {
			// Check: More than one user not allowed
			IBAlertDialog.showIBAlertDialog(R.string.Login_Error, R.string.User_already_registered, this);
		} else {
			SharedPreferences sharedPreferences = getSharedPreferences(
					"uuidPref", Context.MODE_PRIVATE);
		// The device id is created once and written with commit(), so it is already stored before
		// the request and the same id is sent on later logins.
		uuid = sharedPreferences.getString("uuid", null);
			if (TextUtils.isEmpty(uuid)) {
				SharedPreferences.Editor editor = getSharedPreferences(
						"uuidPref", MODE_PRIVATE).edit();
				uuid = UUID.randomUUID().toString();
				editor.putString("uuid", uuid);
				editor.commit();
			}

			// While an earlier request is still pending, a second tap stops here.
			if(isLogginIn)
				return;

			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtEmail.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// Each key becomes a field of the JSON body that is built below.
			Map<String, Object> loginDetail = new ArrayMap<String, Object>();
			loginDetail.put("Email", txtEmail.getText().toString());
			loginDetail.put("Password", txtPassword.getText().toString());
			loginDetail.put("OSVersion", android.os.Build.VERSION.RELEASE);
			loginDetail.put("DeviceType", android.os.Build.MANUFACTURER + ", "
					+ android.os.Build.MODEL);
			loginDetail.put("FcmToken", fcmToken);
			loginDetail.put("BaiduTokenID", null);
			
			// Set just before the call is queued; both callbacks clear it.
			isLogginIn = true;
			RequestBody body = RequestBody
					.create(MediaType
									.parse("application/json; charset=utf-8"),
							new JSONObject(loginDetail).toString());
			Call<ResponseBody> call = ibapiInterface.loginUser(uuid, body);

			// Retrofit on Android delivers these callbacks on the main thread, so dialogs and
			// finish() can be called directly.
			call.enqueue(new Callback<ResponseBody>() {
				@Override
				public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
					int statusCode = response.code();
					
					Log.d(TAG, "Received reponse Raw:"
							+ response.raw().toString());
					
					Log.d(TAG, "Received reponse code:" + statusCode);
					if (statusCode == 200) {
						try {
							String responseString = response.body().string();
							// Only fields marked @Expose are read, and long fields go through
							// IntegerTypeAdapter, so a blank value becomes 0 instead of failing.
							Gson gson = new GsonBuilder()
									.excludeFieldsWithoutExposeAnnotation()
									.registerTypeAdapter(long.class, new IntegerTypeAdapter()
									)
									.create();
							User user = gson.fromJson(responseString,
									User.class);
							// The record comes from the server, so it is marked as already synced.
							user.sync_status_2 = UserPrefDefinitions.sync_status.object_synced.getValue();

							user.isDefaultUser = false;
							((IBApplication) getApplication()).user = user;
							LoginPreference loginPrefManager = LoginPreference
									.getInstance();
							loginPrefManager.savePreference(getSharedPreference());
							// save the user only if login credentials are
							// validated
							user.save();
							// The user is saved before the default user's sessions and journal
							// entries are mapped to it and the default user is deleted.
							user.saveAsActiveUser(getSharedPreference());
							// map default user to logged in user
							user.mapAllDefaultUserSession();
							user.mapAllDefaultUserJounalEntries();

							// remove the default user
							User.deleteDefaultUser();
							// The activity finishes first, and the sync thread keeps running after
							// that.
							setResult(RESULT_OK);
							finish();
							
							//Start background sync
							Thread thread = new Thread(){
								public void run() {
									beginSync();
								}
							};
							thread.start();

						} catch (Exception e) {
							// Any failure while parsing or saving ends here; the dialog appears
							// only while the activity is in the foreground.
							e.printStackTrace();
							if(mIsRunning)
								IBAlertDialog.showIBAlertDialog(R.string.Login_Error, R.string.Unable_to_verify_account, SignInActivity.this);
						}
					}else if (statusCode == 401){
						IBAlertDialog.showIBAlertDialog(R.string.Verification_Error, R.string.Unable_to_verify_account, SignInActivity.this);
					}
					else if (statusCode == 404) {
						// On 404 the sign-up screen opens with the typed email filled in; if it
						// returns RESULT_OK, onActivityResult finishes this screen as well.
						Intent intent = new Intent(SignInActivity.this,
								SignUpActivity.class);
						intent.putExtra("txtEmail", txtEmail.getText().toString());
						startActivityForResult(intent,
								REQUEST_CODE_SIGNUP);
					}
					else if (statusCode == 403) {
						IBAlertDialog.showIBAlertDialog(getString(R.string.Oops),
								getString(R.string.gdpr_error), SignInActivity.this);
					}
					// Cleared for every status code; codes that are not handled, such as 500, show
					// no message.
					isLogginIn = false;
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					SignInActivity.this.isLogginIn = false;
					Log.d(TAG, "Error:" + t.getMessage());
					if(mIsRunning)
						IBAlertDialog.showIBAlertDialog(R.string.Network_Error, R.string.Network_unavailable, SignInActivity.this);
				}
			});
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsRunning = true;
		// Each resume fills in the stored email, clears the password and moves focus to the
		// password field.
		String email = User.getValidEmail();
		Log.d("", "email in on resume is" + email);
		if (!TextUtils.isEmpty(email)) {
			txtEmail.setText(email);
			txtPassword.setText("");
			txtPassword.requestFocus();
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		mIsRunning = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.txtSkip:
				Intent intent = new Intent(this, HeartCloudActivity.class);
				startActivityForResult(intent, REQUEST_CODE_HEARTCLOUD);
				break;
			case R.id.txtCreateAcc:
				Intent signUpIntent = new Intent(this, SignUpActivity.class);
				startActivityForResult(signUpIntent, REQUEST_CODE_SIGNUP);
				break;
			case R.id.vgSignIn:
				doSignIn();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_HEARTCLOUD:
				// A cancelled HeartCloud screen ends this activity with RESULT_OK.
				if (resultCode == RESULT_CANCELED) {
					Log.d("", "From sign up to sign in");
					setResult(RESULT_OK);
					finish();
				}
				break;
			case REQUEST_CODE_SIGNUP:
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not close this screen; it opens HeartCloud, whose result goes through
		// onActivityResult.
		Intent intent = new Intent(this, HeartCloudActivity.class);
		startActivityForResult(intent, REQUEST_CODE_HEARTCLOUD);
	}

	/*
	 * Gson type adapter that parses blank values as zero
	 */
	public class IntegerTypeAdapter extends TypeAdapter<Number> {

		@Override
		public void write(JsonWriter out, Number value) throws IOException {
			if (value == null) {
				out.nullValue();
			} else {
				out.value(value);
			}
		}

		@Override
		public Number read(JsonReader in) throws IOException {
			// A JSON null is consumed and returned as null.
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			String intValue = null;
			try {
				// nextString also reads number tokens as text, so 42 and "42" both give 42L, "  "
				// gives 0, and "4.5" throws NumberFormatException, which is rethrown as
				// JsonSyntaxException.
				intValue = in.nextString();

				// return 0 for blank strings

				if ("".equals(intValue.trim())) {
					return 0;
				}

				return Long.parseLong(intValue);
			} catch (NumberFormatException e) {
				throw new JsonSyntaxException(e);
			}
		}
	}
}
