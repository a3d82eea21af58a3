/*
 * Collects a new account's details on one screen, checks them locally in a fixed order, and posts
 * them as JSON to the registration endpoint through the API interface inherited from BaseActivity.
 * The click handler sends the submit button into validateAndRegister. That method stops at the
 * first failing field with an alert, and calls registerUser only when every check passes.
 * registerUser builds one field map, turns it into both the request body and a local User through
 * Gson, and enqueues the call. On success the callback stores the returned token and ids, makes
 * that user active and finishes with RESULT_OK. The isSigninUp flag and the submit button's
 * enabled state together stop a second submission while one is being handled.
 */
package com.renbevo.innerbalance.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.collection.ArrayMap;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.fragments.TermsFragment;
import com.renbevo.innerbalance.models.User;
import com.renbevo.innerbalance.utils.CommonUtils;
import com.renbevo.innerbalance.utils.LoginPreference;
import com.renbevo.innerbalance.utils.SessionPreference;
import com.renbevo.innerbalance.views.IBAlertDialog;
import com.renbevo.innerbalance.views.IBEditText;
import com.renbevo.innerbalance.views.IBPromptDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivity extends BaseActivity implements
        View.OnClickListener {

    final String TAG = SignUpActivity.class.getSimpleName();
    private IBEditText txtEmail;
    private IBEditText txtPassword;
    private IBEditText txtFirstname;
    private IBEditText txtLastname;
    private IBEditText txtDOB;
    private RadioGroup rgGender;
    private IBEditText txtConfimPassword;
    private CheckBox chkTerms;
    private CheckBox chkPrivacy;
    /**
     * Holds the device id that registerUser reads from, or writes to, the uuidPref preferences
     * file; it stays empty until then.
     */
    private String uniqueID = "";
    Call<ResponseBody> response;
    /**
     * Set at the start of validation and cleared by each failure or response path; while it is
     * true validateAndRegister returns at once, so a quick second tap sends no second request.
     */
    private boolean isSigninUp;

    private User user;
    /**
     * Gender codes sent to the API: registerUser picks FEMALE when the first radio button in
     * rgGender is checked, MALE when any other button is, and UNKNOWN when none is.
     */
    private final int GENDER_UNKNOWN = -1;
    private final int GENDER_FEMALE = 1;
    private final int GENDER_MALE = 0;

    /**
     * Lower bounds on length checked in validateAndRegister, so a one-letter first name or a
     * five-character password is rejected.
     */
    public static final int MIN_NAME_CHAR = 2;
    public static final int MIN_PASSWORD_CHAR = 6;
    private Switch swKeepSignedIn;
    private Switch swSyncEnabled;

    /**
     * Firebase messaging token read once in onCreate and sent in the payload as FcmToken.
     */
    String fcmToken;
    /**
     * The date of birth is kept in two forms: the display form in the field's text and the compact
     * form in its tag, which registerUser parses to an int; for example 15 March 1980 shows as Mar
     * 15,1980 and is sent as 19800315.
     */
    SimpleDateFormat dobFormatToDisplay = new SimpleDateFormat("MMM dd,yyyy");
    SimpleDateFormat dobFormatToAPI = new SimpleDateFormat("yyyyMMdd");
    InputMethodManager imm;
    /**
     * Both links get the current app language appended as the lang query value, computed once when
     * the activity instance is created.
     */
    String urlTerms = "https://my.portal.example/terms-of-service?src=ibapp&device=android&lang=" + CommonUtils
            .getLanguage();
    String urlPrivacy = "https://my.portal.example/privacy-policy?src=ibapp&device=android&lang=" +
            CommonUtils.getLanguage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        txtFirstname = (IBEditText) findViewById(R.id.txtFirstName);
        txtLastname = (IBEditText) findViewById(R.id.txtLastName);
        txtEmail = (IBEditText) findViewById(R.id.txtEmail);
        txtPassword = (IBEditText) findViewById(R.id.txtPassword);
        txtConfimPassword = (IBEditText) findViewById(R.id.txtConfirmPassword);
        txtDOB = (IBEditText) findViewById(R.id.txtDOB);
        rgGender = (RadioGroup) findViewById(R.id.rgGender);

        txtDOB.setOnClickListener(this);
        swKeepSignedIn = (Switch) findViewById(R.id.stKeepSigned);
        swSyncEnabled = (Switch) findViewById(R.id.stSyncSession);

        findViewById(R.id.txtTermsOfService).setOnClickListener(this);
        findViewById(R.id.txtPrivacyPolicy).setOnClickListener(this);
        findViewById(R.id.txtCancel).setOnClickListener(this);
        findViewById(R.id.btnSubmit).setOnClickListener(this);

        chkTerms = (CheckBox) findViewById(R.id.chkTermsOfService);
        chkPrivacy = (CheckBox) findViewById(R.id.chkPrivacyPolicy);
        // Only devices whose default locale country is US start with both consent boxes ticked;
        // elsewhere the user must tick them, because validateAndRegister rejects the form unless
        // both are checked.
        if (Locale.getDefault().getCountry().equalsIgnoreCase("us")) {
            chkTerms.setChecked(true);
            chkPrivacy.setChecked(true);
        } else {
            chkTerms.setChecked(false);
            chkPrivacy.setChecked(false);
        }

        fcmToken = FirebaseInstanceId.getInstance().getToken();

        // A caller can prefill the email through the txtEmail extra; onResume runs afterwards and
        // overwrites it with User.getValidEmail() whenever that is non-empty.
        String email = getIntent().getStringExtra("txtEmail");
        if (email != null)
            txtEmail.setText(email);
    }

    /**
     * Shows the terms in a DialogFragment over this activity with the custom dialog theme.
     */
    public void showTerms(View view) {
        TermsFragment termsFragment = new TermsFragment();
        termsFragment.setStyle(2, R.style.DialogCustomTheme);
        termsFragment.show(getSupportFragmentManager(), "Terms  ");
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Cancel and back both return RESULT_CANCELED, so the caller can tell them apart from a
        // completed registration.
        if (id == R.id.txtCancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.txtTermsOfService) {
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlTerms)));
        } else if (id == R.id.txtPrivacyPolicy) {
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlPrivacy)));
        } else if (id == R.id.btnSubmit) {
            // The button is disabled before validation starts; each validation failure in
            // validateAndRegister enables it again.
            findViewById(R.id.btnSubmit).setEnabled(false);
            validateAndRegister(view);
        } else if (id == R.id.txtDOB) {
            // The date field opens a picker instead of taking typed input, and any soft keyboard
            // that is showing is hidden.
            showDatePicker();
            View v = getCurrentFocus();
            if (v != null) {
                imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    public void validateAndRegister(View view) {

        // Prevents re-entry while a registration is running; the flag is set just below and
        // cleared again on each failure.
        if (isSigninUp)
            return;

        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
        inputManager.hideSoftInputFromWindow(txtEmail.getWindowToken(), 2);
        isSigninUp = true;

        // Checks run in this order and stop at the first failure: email format, password length,
        // password confirmation, first name, last name, then both consents. Each failure shows its
        // own alert and resets the flag and the button.
        if (TextUtils.isEmpty(txtEmail.getText())
                || !isValidEmail(txtEmail.getText().toString())) {
            IBAlertDialog.showIBAlertDialog(R.string.Email_Error, R.string.Email_Invalid,
                    SignUpActivity.this);
            isSigninUp = false;
            findViewById(R.id.btnSubmit).setEnabled(true);
        } else if (TextUtils.isEmpty(txtPassword.getText()) ||
                txtPassword.getText().length() < MIN_PASSWORD_CHAR) {
            IBAlertDialog.showIBAlertDialog(R.string.Password_Error,
                    R.string.Passwords_length_error,
                    SignUpActivity.this);
            isSigninUp = false;
            findViewById(R.id.btnSubmit).setEnabled(true);
        } else if (TextUtils.isEmpty(txtConfimPassword.getText()) ||
                !TextUtils.equals(txtPassword.getText(),
                        txtConfimPassword.getText())) {
            IBAlertDialog.showIBAlertDialog(R.string.Password_Error,
                    R.string.Passwords_Mismatch,
                    SignUpActivity.this);
            isSigninUp = false;
            findViewById(R.id.btnSubmit).setEnabled(true);
        } else if (TextUtils.isEmpty(txtFirstname.getText()) ||
                txtFirstname.getText().length() < MIN_NAME_CHAR) {
            IBAlertDialog.showIBAlertDialog(R.string.Firstname_Error,
                    R.string.Firstname_length_error,
                    SignUpActivity.this);
            isSigninUp = false;
            findViewById(R.id.btnSubmit).setEnabled(true);
        } else if (TextUtils.isEmpty(txtLastname.getText()) ||
                txtLastname.getText().length() < MIN_NAME_CHAR) {
            IBAlertDialog.showIBAlertDialog(R.string.Lastname_Error,
                    R.string.Lastname_length_error,
                    SignUpActivity.this);
            isSigninUp = false;
            findViewById(R.id.btnSubmit).setEnabled(true);
        } else if (!chkTerms.isChecked() || !chkPrivacy.isChecked()) {
            IBAlertDialog.showIBAlertDialog(R.string.Registration_Error,
                    R.string.Fill_all_Fields,
                    SignUpActivity.this);
            isSigninUp = false;
            findViewById(R.id.btnSubmit).setEnabled(true);
        } else {
            // The request is sent only when User.getValidEmail() returns nothing; a non-empty
            // value is treated as an account already registered, so no request goes out.
            if (TextUtils.isEmpty(User.getValidEmail())) {
                registerUser();
            } else {
                isSigninUp = false;
                findViewById(R.id.btnSubmit).setEnabled(true);

                IBAlertDialog.showIBAlertDialog(R.string.Registration_Error,
                        R.string.User_already_registered,
                        SignUpActivity.this);
            }
        }
    }

    private void registerUser() {

        // The keys are the API's field names; the map is serialized once and that single string
        // serves as the request body and as the source for the local User.
        Map<String, Object> dataParams = new ArrayMap<>();
        dataParams.put("FirstName", txtFirstname.getText().toString());
        dataParams.put("LastName", txtLastname.getText().toString());
        dataParams.put("Email", txtEmail.getText().toString());
        dataParams.put("Password", txtPassword.getText()
                .toString());
        // Example: with the first gender button checked the value is 1, with the second checked it
        // is 0, and with none checked it is -1.
        dataParams.put("Gender", rgGender.getCheckedRadioButtonId()!=-1?(((RadioButton)rgGender.getChildAt
                (0)).isChecked()?GENDER_FEMALE:GENDER_MALE):GENDER_UNKNOWN);

        // The device id is created once and stored in the uuidPref file, so later registrations
        // from this install send the same DeviceUuid.
        uniqueID = getSharedPreferences("uuidPref", Context.MODE_PRIVATE).getString("uuid",
                null);

        if (TextUtils.isEmpty(uniqueID)) {
            SharedPreferences.Editor editor = getSharedPreferences("uuidPref",
                    Context.MODE_PRIVATE).edit();
            uniqueID = UUID.randomUUID().toString();
            editor.putString("uuid", uniqueID);
            // commit writes synchronously, so the new id is stored before it is sent.
            editor.commit();
        }
        dataParams.put("DeviceUuid", uniqueID);
        // An empty date sends 0; otherwise the compact tag set by the date picker is parsed, so
        // the tag "19800315" becomes 19800315.
        dataParams.put("DOB", (TextUtils.isEmpty(txtDOB.getText()))?0:
                Integer.parseInt(txtDOB.getTag().toString()));
        dataParams.put("OSVersion", Build.VERSION.RELEASE.replace("Android", ""));
        // Seconds are taken as the first ten digits of the millisecond clock, so 1700000000123
        // becomes 1700000000; the same value fills both the created and updated fields.
        final int curTimeStamp = Integer.parseInt(String.valueOf(System.currentTimeMillis())
                .substring(0, 10));
        dataParams.put("DateCreated", curTimeStamp);
        dataParams.put("DateUpdated", curTimeStamp);
        // The default challenge level comes from the saved session preferences, not from this
        // form.
        dataParams.put("DefaultChallengeLevel", SessionPreference.getInstance().readPreference
                (getSharedPreference()).challengeLevel);
        dataParams.put("DeviceType", Build.MANUFACTURER + ", " + Build.MODEL);
        //FCM token
        dataParams.put("FcmToken", fcmToken);
        dataParams.put("BaiduTokenID", null);

        String registrationData = new JSONObject(dataParams).toString();

        final GsonBuilder gsonBuilder = new GsonBuilder();
        // Only fields marked @Expose in User are filled; any other key in the payload is ignored.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        final Gson gson = gsonBuilder.create();

        user = new User();
        // This User holds the submitted details; the token and ids issued by the server are added
        // only after a 201 response.
        user = gson.fromJson(registrationData, User.class);

        Call<ResponseBody> request = ibapiInterface.registerNewUser(
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        (registrationData)));

        request.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int statusCode = response.code();
                Log.d(TAG, "Received reponse code:" + statusCode);

                // 201 means the account was created.
                if (statusCode == 201) {
                    // When more than one local user exists and none of them matches the submitted
                    // email, the screen closes as cancelled without storing anything from the
                    // response.
                    if (User.getCount() > 1) {
                        if (User.findUserByEmail(txtEmail.getText().toString()) == null) {
                            setResult(RESULT_CANCELED);
                            finish();
                            return;
                        }
                    }

                    Log.d(TAG, "Received response: after registration" + response.body()
                            .toString());
                    JsonElement response_jelement = null;
                    try {
                        response_jelement = new JsonParser().parse(response.body().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    JsonObject response_jobj = response_jelement.getAsJsonObject();
                    // Token, UserUuid and Email from the response overwrite the local values, so
                    // the stored email is the one the server returns.
                    user.userToken = response_jobj.get("Token").getAsString();
                    user.user_uuid = response_jobj.get("UserUuid").getAsString();
                    user.isDefaultUser = false;
                    user.email = response_jobj.get("Email").getAsString();
                    Log.d(TAG, "Email in response:" + response_jobj.get("Email")
                            .getAsString());
                    // Order matters: the user row is inserted first, then the default-user session
                    // and journal mapping runs, then the user becomes the app's current user and
                    // the saved active user.
                    user.insert();

                    user.mapAllDefaultUserSession();
                    user.mapAllDefaultUserJounalEntries();

                    ((IBApplication) getApplication()).user = user;
                    LoginPreference.getInstance().savePreference(getSharedPreference());
                    user.saveAsActiveUser(getSharedPreference());

                    setResult(RESULT_OK);
                    finish();
                } else if (statusCode == 400) {
                    JsonElement response_jelement = null;
                    try {
                        response_jelement = new JsonParser().parse(response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    JsonObject response_jobj = response_jelement.getAsJsonObject();

                    IBAlertDialog.showIBAlertDialog(getString(R.string.Oops), response_jobj.get
                            ("Response").getAsString(), SignUpActivity.this);
                } else if (statusCode == 403) {
                    IBPromptDialog.showIBPromptDialog(R.string
                            .Oops, R.string.Already_Registered,
                            R.string.TryAgain, R.string.LogIn, new IBPromptDialog
                                    .IBPromptDialogActionListener() {
                                @Override
                                public void onIBPromptDialogActionPerformed(int action) {
                                    if (action == IBPromptDialog.ACTION_BUTTON_LEFT) {
                                        findViewById(R.id.btnSubmit).setEnabled(true);
                                    } else if (action == IBPromptDialog.ACTION_BUTTON_RIGHT) {
                                        finish();
                                    }

                                }
                            }, SignUpActivity.this);
                }

                // Runs after every status code, including ones not handled above, so the form
                // becomes usable again.
                isSigninUp = false;
                findViewById(R.id.btnSubmit).setEnabled(true);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                Log.d(TAG, "Error:" + t.getMessage());
                // On a network failure the user sees an alert and can submit again.
                IBAlertDialog.showIBAlertDialog(R.string.Network_Error,
                        R.string.Network_unavailable,
                        SignUpActivity.this);
                isSigninUp = false;
                findViewById(R.id.btnSubmit).setEnabled(true);
            }
        });
    }

    /**
     * The picker opens on the year 1980 with today's month and day, and it blocks any date later
     * than now.
     */
    private void showDatePicker() {
        Calendar c = Calendar.getInstance();

        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, android.R.style
                .Theme_Holo_Dialog_MinWidth, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The chosen date goes into the same Calendar, which keeps its current time of
                // day, and is then formatted once for display and once for the API.
                c.set(year, monthOfYear, dayOfMonth);
                txtDOB.setText(dobFormatToDisplay.format(c.getTime()));
                txtDOB.setTag(dobFormatToAPI.format(c.getTime()));
            }
        }, 1980, month, day);
        datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        datePickerDialog.show();
    }

    public static boolean isValidEmail(String email) {
        Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        return VALID_EMAIL_ADDRESS_REGEX.matcher(email).matches();
    }


    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On each resume the email is refilled from User.getValidEmail() whenever that is
        // non-empty, replacing anything typed or passed in the intent.
        String email = User.getValidEmail();
        Log.d("", "email in on resume is" + email);
        if (!TextUtils.isEmpty(email))
            txtEmail.setText(email);
    }
}
