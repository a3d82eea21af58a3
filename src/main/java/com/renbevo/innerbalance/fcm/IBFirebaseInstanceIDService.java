/*
 * Reacts to Firebase token refreshes by storing the new token in the uuidPref preferences. When a
 * user id is stored there, it also sends the token to the web API as a user update. The
 * application and API interface are cached in static fields on first use and are shared by every
 * instance of the service. The request runs asynchronously, and its result is only logged.
 */
package com.renbevo.innerbalance.fcm;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.webapi.IBAPIExecutor;
import com.renbevo.innerbalance.webapi.IBAPIInterface;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IBFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static IBAPIInterface ibapiInterface;
    private static IBApplication ibApplication;
    private static final String TAG = "IBFirebaseInstanceIDService";

    @Override
    public void onTokenRefresh() {
        //For registration of token
        String token = FirebaseInstanceId.getInstance().getToken();

        //To displaying the instance id on logcat
        Log.d(TAG, "Refreshed token, ID : " + FirebaseInstanceId.getInstance().getId());

        //calling the method store token and passing token
        sendRegistrationToServer(token);
    }

    /**
     * The token is saved locally first; the request goes out only once "uuid" holds a user id.
     */
    private void sendRegistrationToServer(String token) {
        if (ibApplication == null) {
            ibApplication = (IBApplication) getApplication();
        }
        if (ibapiInterface == null) {
            ibapiInterface = IBAPIExecutor.getInstance(ibApplication).getAPIInterface();
        }
        SharedPreferences sharedPreferences = getSharedPreferences("uuidPref", 0);
        String userId = sharedPreferences.getString("uuid", null);
        // apply writes the token asynchronously. The token is saved even when the request is
        // skipped below, so it stays available after a user id is stored.
        sharedPreferences.edit().putString("fcmtoken", token).apply();
        // Only a missing id stops the send here; an empty, "0" or "-1" id is still sent, unlike in
        // the messaging service.
        if (userId == null) {
            return;
        }

        ArrayMap<String, Object> returnMap = new ArrayMap<>();
        returnMap.put("FcmToken", token);
        // The body is a JSON object with the single key FcmToken, e.g. {"FcmToken":"abc"}.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new JSONObject(returnMap).toString());
        ibapiInterface.updateUser(userId, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d("IBFirebaseInstance", "Success" + response.toString());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("IBFirebaseInstance", "Failure" + t.toString());
            }
        });

    }

}
