package com.renbevo.innerbalance.webapi;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The cloud calls. Every call carries a JSON body (the token travels in it, not in a header), so
 * none can be a GET; creates and reads are POSTs and changes to a stored item are PUTs. Paths are
 * relative to the base URL that ServiceGenerator sets. Reads are answered with 302 and their JSON
 * in the error body, which is why every call returns the raw ResponseBody.
 */
public interface IBAPIInterface {

    // Body {"email"}: 302 when the account is live, 403 when it was removed.
    @POST("users/exists")
    Call<ResponseBody> checkIfUserExist(@Body RequestBody body);

    @POST("users")
    Call<ResponseBody> registerNewUser(@Body RequestBody body);

    // Keyed by the install's device uuid, not by a user uuid.
    @POST("devices/{deviceUuid}/login")
    Call<ResponseBody> loginUser(@Path("deviceUuid") String deviceUuid, @Body RequestBody body);

    @POST("users/{userUuid}/read")
    Call<ResponseBody> fetchUser(@Path("userUuid") String userUuid, @Body RequestBody body);

    // The FCM services pass the device uuid here, the settings screen the user uuid.
    @PUT("users/{userUuid}")
    Call<ResponseBody> updateUser(@Path("userUuid") String userUuid, @Body RequestBody body);

    @POST("users/{userUuid}/logout")
    Call<ResponseBody> logoutUser(@Path("userUuid") String userUuid, @Body RequestBody body);

    @POST("users/{userUuid}/awards")
    Call<ResponseBody> fetchUserAwards(@Path("userUuid") String userUuid, @Body RequestBody body);

    @POST("users/{userUuid}/sessions/list")
    Call<ResponseBody> readAllSessionIds(@Path("userUuid") String userUuid, @Body RequestBody body);

    // Body names the sessions as one comma-separated "SessionUuids" string.
    @POST("users/{userUuid}/sessions/read")
    Call<ResponseBody> readSession(@Path("userUuid") String userUuid, @Body RequestBody body);

    @POST("users/{userUuid}/sessions/{sessionUuid}/read")
    Call<ResponseBody> readSession(@Path("userUuid") String userUuid, @Path("sessionUuid") String sessionUuid, @Body RequestBody body);

    @POST("users/{userUuid}/sessions")
    Call<ResponseBody> writeSession(@Path("userUuid") String userUuid, @Body RequestBody body);

    @PUT("users/{userUuid}/sessions/{sessionUuid}")
    Call<ResponseBody> updateSession(@Path("userUuid") String userUuid, @Path("sessionUuid") String sessionUuid, @Body RequestBody body);

    @POST("users/{userUuid}/journals/list")
    Call<ResponseBody> readAllJournalIds(@Path("userUuid") String userUuid, @Body RequestBody body);

    // Body names the entries as one comma-separated "JournalUuids" string.
    @POST("users/{userUuid}/journals/read")
    Call<ResponseBody> readJournalEntries(@Path("userUuid") String userUuid, @Body RequestBody body);

    @POST("users/{userUuid}/journals")
    Call<ResponseBody> writeJournalEntry(@Path("userUuid") String userUuid, @Body RequestBody body);

    @PUT("users/{userUuid}/journals/{journalUuid}")
    Call<ResponseBody> updateJournalEntry(@Path("userUuid") String userUuid, @Path("journalUuid") String journalUuid, @Body RequestBody body);

    @POST("users/{userUuid}/deleted")
    Call<ResponseBody> fetchDeletedSessionsAndJournals(@Path("userUuid") String userUuid, @Body RequestBody body);
}
