/*
 * Synchronizes the signed-in user's sessions and journal entries with a remote web API in both
 * directions, using Retrofit calls whose callbacks start further calls. A singleton keeps the
 * application and API interface in static fields, and startSync chooses among four flows: session
 * upload, session download, journal upload and journal download, plus a pull of server-side
 * deletions. Download flows first list identifiers with last-modified times, then fetch the stale
 * or missing ones in comma-separated batches of up to 50. Progress is tracked by a shared
 * outstanding-request counter and a four-bit status mask, and every change to the mask sends a
 * local SYNC_BROADCAST. The code treats HTTP 302 as the success code for reads, so read payloads
 * are parsed from errorBody() and stored through DBFlow models, mostly on freshly started threads.
 */
package com.renbevo.innerbalance.webapi;

import android.content.Intent;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.database.IBDatabase;
import com.renbevo.innerbalance.models.AccumZoneScore;
import com.renbevo.innerbalance.models.ArtifactFlag;
import com.renbevo.innerbalance.models.EntrainmentParameter;
import com.renbevo.innerbalance.models.JournalEntry;
import com.renbevo.innerbalance.models.LiveIBI;
import com.renbevo.innerbalance.models.SampledIBI;
import com.renbevo.innerbalance.models.Session;
import com.renbevo.innerbalance.models.ZoneScore;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.transaction.ProcessModelTransaction;
import com.raizlabs.android.dbflow.structure.database.transaction.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All sync state is static, so every instance shares it. The syncItems counter is raised once when
 * each request is queued and lowered once on whichever path ends it: success, error code, network
 * failure, or the end of a worker thread. A value above zero therefore means some request or parse
 * is still running.
 */
public class IBAPIExecutor {

    private static final String TAG = "IBAPIExecutor";
    /**
     * Action string of the local broadcast sent on every status-mask change, on progress ticks and
     * when a flow is skipped; the intent never carries extras.
     */
    public static final String SYNC_BROADCAST = "SYNC_BROADCAST";

    /**
     * Overwritten on every getInstance call, so the application passed most recently is the one
     * used for the user, the token and broadcasts.
     */
    private static IBApplication ibApplication;
    /**
     * Created lazily by getAPIInterface. The sync methods read this field directly, so
     * getAPIInterface must have been called once before any sync starts, or they throw
     * NullPointerException.
     */
    private static IBAPIInterface ibapiInterface;
    /**
     * Single shared executor, created on the first getInstance call.
     */
    private static IBAPIExecutor ibapiExecutor;
    //the number of items that are synced currently
    private static int syncItems = 0;
    /**
     * Values for the syncType argument of startSync. SYNC_BOTH is 3, and each test also accepts
     * it, so for example syncType 3 enters both the journal and the session branches.
     */
    public static int SYNC_SESSION = 0;
    public static int SYNC_JOURNAL = 1;
    public static int SYNC_BOTH = 3;
    /**
     * Values for the upOrDown argument. They share numbers with the syncType constants but are
     * only ever compared against upOrDown.
     */
    public static int SYNC_UPSTREAM = 0;
    public static int SYNC_DOWNSTREAM = 1;
    public static int SYNC_ALL = 3;
    /**
     * Set from the length of the JournalUuids array in the latest journal list response; it is the
     * server's total, not the number of entries actually pulled.
     */
    public static int journalCountServer = 0;
    /**
     * One bit per data kind and direction, combined in syncStatus. For example, a journal upload
     * and a session download running together give 0x04 | 0x02 = 0x06.
     */
    private final int syncStatusSessionUpstream = 0x01;
    private final int syncStatusSessionDownstream = 0x02;
    private final int syncStatusJournalUpstream = 0x04;
    private final int syncStatusJournalDownstream = 0x08;
    /**
     * Wall-clock milliseconds at which startSync last finished queuing requests. It starts at 0,
     * so the first no-argument startSync is never throttled.
     */
    private static long lastSync;
    /**
     * OR of the bit flags above for the transfers currently marked running. It is changed only
     * through setSyncStatus, which also broadcasts.
     */
    private static int syncStatus;
    /**
     * Time the previous session was saved in pullSessionsInBatch. It is an instance field because
     * the anonymous transaction callback has to update it between models.
     */
    long lastMilli = 0;

    public IBAPIExecutor() {
    }

    /**
     * Creates the executor on first use but replaces the stored application on every call, so
     * callers should pass the current application each time.
     */
    public static IBAPIExecutor getInstance(IBApplication iba) {
        if (null == ibapiExecutor) {
            ibapiExecutor = new IBAPIExecutor();
        }
        ibApplication = iba;
        return ibapiExecutor;
    }

    /**
     * Builds the Retrofit service through ServiceGenerator the first time and returns the cached
     * instance afterwards.
     */
    public IBAPIInterface getAPIInterface() {
        if (null == ibapiInterface) {
            ibapiInterface = ServiceGenerator.createService(IBAPIInterface.class);
        }
        return ibapiInterface;
    }

    /**
     * Starts the selected flows without waiting for them; each flow only queues requests. Trace
     * for syncType SYNC_BOTH with upOrDown SYNC_ALL: journal upload, session upload, journal
     * download, session download, then a single pullDeletedItems.
     */
    public void startSync(int syncType, int upOrDown) {

        // A user id of "0" marks the default user. A broadcast is still sent so listeners get a
        // status update even though nothing is queued.
        if (ibApplication.user.user_uuid.equalsIgnoreCase("0")) {
            Log.d(TAG, "Default User wont be synced");
            Intent intent = new Intent(SYNC_BROADCAST);
            LocalBroadcastManager.getInstance(ibApplication).sendBroadcast(intent);
            return;
        }
        // Upload flows are queued before download flows when both directions are requested.
        if (upOrDown == SYNC_UPSTREAM || upOrDown == SYNC_ALL) {
            if (syncType == SYNC_JOURNAL || syncType == SYNC_BOTH)
                syncJournalEntriesUpstream();
            if (syncType == SYNC_SESSION || syncType == SYNC_BOTH)
                syncSessionsUpstream();
        }
        // Download flows run for SYNC_DOWNSTREAM or SYNC_ALL.
        if (upOrDown == SYNC_DOWNSTREAM || upOrDown == SYNC_ALL) {
            // The journal branch pulls deletions only when sessions are not also selected, because
            // the session branch below always pulls them. For syncType SYNC_JOURNAL the call runs
            // here; for SYNC_BOTH it runs once, in the session branch.
            if (syncType == SYNC_JOURNAL || syncType == SYNC_BOTH) {
                syncJournalEntriesDownstream();
                if (syncType != SYNC_BOTH) {
                    pullDeletedItems();
                }
            }
            // Session downloads are always followed by a deletion pull, which covers both deleted
            // sessions and deleted journals.
            if (syncType == SYNC_SESSION || syncType == SYNC_BOTH) {
                syncSessionsDownstream();
                pullDeletedItems();
            }
        }

        // Records when requests were queued, not when they finished; the no-argument startSync
        // throttles against this value.
        lastSync = System.currentTimeMillis();

    }

    /**
     * Full two-way sync of sessions and journals, gated by the default-user check, the in-progress
     * check and a 12 second throttle. Unlike the two-argument form it sends no broadcast when
     * skipped and never pulls deleted items.
     */
    public void startSync() {
        if (ibApplication.user.user_uuid.equalsIgnoreCase("0")) {
            Log.d(TAG, "Default User wont be synced");
            return;
        }
        // Refuses while any earlier request is still counted, since syncItems only returns to zero
        // after every callback and worker thread has decremented it.
        if (syncItems > 0) {
            Log.d(TAG, "Sync already in progress");
            return;
        }
        // Example: lastSync 100000 and now 110000 give 10000, which is at most 12000, so the call
        // is skipped; from 112001 onward it proceeds.
        long lastSyncBefore = System.currentTimeMillis() - lastSync;
        if (lastSyncBefore <= 12000) {//12 s
            Log.d(TAG, "Next sync can't be too soon, try after a while");
            return;
        }
        // These calls only queue requests, so their order decides which requests are queued first,
        // not which finish first.
        syncSessionsUpstream();
        syncJournalEntriesUpstream();
        syncSessionsDownstream();
        syncJournalEntriesDownstream();
        // Reset after queuing so the next call is throttled for 12 seconds from now.
        lastSync = System.currentTimeMillis();
    }

    /**
     * True while any request or worker thread started by this class is still counted.
     */
    public boolean isSyncInProgress() {
        return (syncItems > 0);
    }

    /**
     * Returns the raw mask; test it against the 0x01, 0x02, 0x04 and 0x08 bits.
     */
    public int getSyncStatus() {
        return syncStatus;
    }

    /**
     * True while either the journal upload bit or the journal download bit is set.
     */
    public boolean isJournalInSync() {
        return ((syncStatus & syncStatusJournalUpstream) == syncStatusJournalUpstream) ||
                ((syncStatus & syncStatusJournalDownstream) == syncStatusJournalDownstream);
    }

    /**
     * True while either the session upload bit or the session download bit is set.
     */
    public boolean isSessionInSync() {
        return ((syncStatus & syncStatusSessionUpstream) == syncStatusSessionUpstream) ||
                ((syncStatus & syncStatusSessionDownstream) == syncStatusSessionDownstream);
    }

    /**
     * Lists every journal identifier on the server with its last-modified time, compares each with
     * the local copy and queues batch pulls for the entries that are missing or older locally.
     */
    private void syncJournalEntriesDownstream() {
        // An active journal download keeps this bit set, so a repeated call only broadcasts and
        // returns instead of listing again.
        if ((syncStatus & syncStatusJournalDownstream) == syncStatusJournalDownstream) {
            Intent intent = new Intent(SYNC_BROADCAST);
            LocalBroadcastManager.getInstance(ibApplication).sendBroadcast(intent);
            return;
        }
        // Counted before the request is queued so that the callback's decrement balances it.
        syncItems++;
        setSyncStatus(syncStatusJournalDownstream, true);
        //pull the journal entries added to the server
        Map<String, String> params = new ArrayMap<>();
        // The body is a JSON object holding the token, request type listjournal and a limit of
        // 9999 identifiers.
        params.put("Token", ibApplication.user.userToken);
        params.put("RequestType", "listjournal");
        params.put("Limit", "9999");
        // JSONObject turns the map into a JSON text such as
        // {"Token":"…","RequestType":"listjournal","Limit":"9999"}, with all values as strings.
        String requestBody = new JSONObject(params).toString();
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody);

        // The call is asynchronous; everything after the response happens in the callback below.
        ibapiInterface.readAllJournalIds(ibApplication.user.user_uuid, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only 302 and 500 are handled; any other code falls straight through to the
                // cleanup.
                int responseCode = response.code();
                Log.d(TAG, "Received reponse Raw:" + response.raw().toString());
                Log.d(TAG, "Received reponse code:" + responseCode);
                // 302 carries the list. Retrofit treats every non-2xx code as unsuccessful and
                // leaves its payload in errorBody() rather than body().
                if (responseCode == 302) {
                    try {
                        JsonObject jsonBody = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
                        // Count bounds the loop below, so it must not exceed the array lengths.
                        // Otherwise get() throws, the catch ends the pass, and no batch is pulled
                        // because pulls start only after the loop.
                        int count = Integer.parseInt(jsonBody.get("Count").getAsString());
                        JsonArray journalIds = jsonBody.getAsJsonArray("JournalUuids");
                        // Stores the array size, which is the server's total number of journal
                        // entries.
                        journalCountServer = journalIds.size();
                        // LastModified is matched to JournalUuids by position, so the two arrays
                        // must stay aligned.
                        JsonArray lastModifiedServer = jsonBody.getAsJsonArray("LastModified");
                        // One more bucket than the number of full groups of 50. Count 120 gives 3
                        // buckets (indexes 0–49, 50–99 and 100–119); count 100 also gives 3, with
                        // the last one never filled; count 0 gives 1 empty bucket and no pull.
                        int buckets = 1 + (count / 50);
                        // Buckets start null and are created only when an identifier lands in
                        // them, so a bucket whose entries are all current stays null.
                        StringBuilder sb[] = new StringBuilder[buckets];

                        // A missing local entry or an older local timestamp falls through to be
                        // queued; an equal or newer local timestamp skips the entry.
                        for (int inI = 0; inI < count; inI++) {
                            // Looks up the local entry by journal id for the current user; null
                            // means it has never been stored here.
                            JournalEntry localJournalEntry = JournalEntry.getJournalEntry(journalIds.get(inI).getAsString(), ibApplication.user.user_uuid);
                            if (localJournalEntry == null) {
                                //this means this is a fresh entry, so fill this
                            } else if (localJournalEntry.last_modified >= Long.parseLong(lastModifiedServer.get(inI).getAsString())) {
                                //this means the local version is updated not worry
                                continue;
                            } else {
                                //this is old, so repull this and update will take care of it on pulling data
                            }
                            // The bucket comes from the position in the server list, not from the
                            // count of queued entries. Index 73 goes to bucket 1 even if earlier
                            // entries were skipped, so a bucket can hold fewer than 50
                            // identifiers.
                            int listNumber = inI / 50;
                            if (sb[listNumber] == null) {
                                sb[listNumber] = new StringBuilder();
                            }
                            // Joins identifiers with commas and no spaces, which is the format
                            // pullJournalsInBatch sends as JournalUuids.
                            if (sb[listNumber].length() != 0) {
                                sb[listNumber].append(",");
                            }
                            sb[listNumber].append(journalIds.get(inI).getAsString());
                        }
                        // Null buckets are skipped, so nothing is requested when every entry is
                        // current or the list is empty.
                        for (int inI = 0; inI < buckets; inI++) {
                            if (sb[inI] != null) {
                                String jounalUuids = sb[inI].toString();
                                // Each batch call raises syncItems synchronously, before this
                                // callback's own decrement below, so the counter never drops to
                                // zero between the listing and fetching phases.
                                pullJournalsInBatch(jounalUuids);
                            }
                        }

                    } catch (Exception e) {
                        // Any parsing or lookup failure lands here and ends the pass; batches
                        // already queued before the failure still run.
                        e.printStackTrace();
                    }
                } else if (responseCode == 500) {
                    // A 500 response is only logged with its Response message; no local data
                    // changes.
                    try {
                        JsonObject jsonBody = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        Log.d(TAG, jsonBody.get("Response").getAsString());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                //clean up
                setSyncStatus(syncStatusJournalDownstream, false);
                // The download bit is cleared here even though the batch requests just queued are
                // still running, which isSyncInProgress reports through syncItems. The bit is set
                // again when a batch starts and cleared when any batch ends.
                syncItems--;
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure only undoes the counter and the status bit; nothing is
                // retried.
                syncItems--;
                setSyncStatus(syncStatusJournalDownstream, false);
                Log.d(TAG, "Error:" + t.getMessage());

            }
        });
    }

    /**
     * Fetches the full journal entries whose identifiers are in the comma-separated list and
     * stores them locally, applying server-side deletions as it goes.
     */
    private void pullJournalsInBatch(String jounalUuids) {
        // Sets the journal download bit again, since the list callback clears it after queuing the
        // batches.
        syncItems++;
        setSyncStatus(syncStatusJournalDownstream, true);
        Map<String, String> params = new ArrayMap<>();
        params.put("Token", ibApplication.user.userToken);
        // The comma-separated identifiers built by syncJournalEntriesDownstream go in a single
        // JournalUuids string.
        params.put("JournalUuids", jounalUuids);
        String requestBody = new JSONObject(params).toString();
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody);

        ibapiInterface.readJournalEntries(ibApplication.user.user_uuid, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                Log.d(TAG, "Received reponse Raw:" + response.raw().toString());
                Log.d(TAG, "Received reponse code:" + responseCode);
                // 302 carries a JSON array of journal objects; every other code is only logged.
                if (responseCode == 302) {
                    // Retrofit on Android delivers callbacks on the main thread, so parsing and
                    // database writes for the batch run on a new thread instead.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                JsonArray jounalsJSON = new JsonParser().parse(response.errorBody().string()).getAsJsonArray();
                                // Start time for the progress timer; it is updated after every
                                // entry.
                                long curMilli = System.currentTimeMillis();
                                for (JsonElement jsonJournalE : jounalsJSON) {
                                    JsonObject journalJSON = jsonJournalE.getAsJsonObject();
                                    JournalEntry journalEntry = new JournalEntry();
                                    journalEntry.journal_uuid = journalJSON.get("JournalUuid").getAsString();
                                    // DeleteFlag arrives as a string and is parsed to 0 or 1.
                                    journalEntry.is_deleted = Integer.parseInt(journalJSON.get("DeleteFlag").getAsString());
                                    // An entry deleted on the server is removed locally if
                                    // present. If it is not present locally it falls through and
                                    // is saved with is_deleted set to 1.
                                    if (journalEntry.is_deleted == 1 && journalEntry.exists()) {
                                        journalEntry.delete();
                                        continue;
                                    }

                                    try {
                                        // SessionUuid is optional: a missing key makes get()
                                        // return null, getAsString throws, and the catch leaves
                                        // the session link unset.
                                        journalEntry.session_session_uuid = journalJSON.get("SessionUuid").getAsString();
                                    } catch (Exception e) {
                                        //no session association
                                    }
                                    // Every pulled entry is assigned to the current user.
                                    journalEntry.user = ibApplication.user;
                                    // DateCreated and LastModified are required. A missing key
                                    // throws out to the outer catch, which abandons the rest of
                                    // the array; entries saved earlier stay saved.
                                    journalEntry.date_created = Long.parseLong(journalJSON.get("DateCreated").getAsString());
                                    journalEntry.last_modified = Long.parseLong(journalJSON.get("LastModified").getAsString());
                                    try {
                                        journalEntry.mood = journalJSON.get("Mood").getAsString();
                                    } catch (Exception e) {
                                        //no mood in json
                                    }
                                    // Entries without a mood are stored with "NoMood" rather than
                                    // null.
                                    if (journalEntry.mood == null)
                                        journalEntry.mood = "NoMood";
                                    // Defaults content to an empty string before the optional
                                    // read, so a missing Content key stores "" rather than null.
                                    journalEntry.content = "";
                                    try {
                                        journalEntry.content = journalJSON.get("Content").getAsString();
                                    } catch (Exception e) {
                                        //no key called journal in json
                                    }
                                    // Marks the entry object_synced, the same state the upload
                                    // path sets after a successful upload.
                                    journalEntry.sync_status = UserPrefDefinitions.sync_status.object_synced.getValue();
                                    try {
                                        // A save failure is logged with the entry's JSON and does
                                        // not stop the loop.
                                        journalEntry.save();
                                    } catch (Exception e) {
                                        Log.d("JOURNAL", journalEntry.getJournalEntryJSON());
                                    }

                                    //send notification on progress
                                    long temp = System.currentTimeMillis();
                                    // Measures the gap since the previous entry, not since the
                                    // last notification. Saves at 0, 2000 and 4000 ms never
                                    // notify, while an entry that finishes 3500 ms after the one
                                    // before it does.
                                    if (temp - curMilli > 3000) {//3 seconds
                                        IBAPIExecutor.this.notifySyncProgress(syncStatusJournalDownstream);
                                    }
                                    curMilli = temp;
                                }//for ends
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs after the loop, whether it finished or was cut short, and
                            // balances the increment made when this batch started.
                            syncItems--;
                            setSyncStatus(syncStatusJournalDownstream, false);
                        }
                    }.start();
                } else {
                    // For a non-302 response the error body's Response text is logged; an
                    // unparsable body is only printed.
                    try {
                        JsonObject jsonBody = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
                        Log.d(TAG, jsonBody.get("Response").getAsString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    syncItems--;
                    setSyncStatus(syncStatusJournalDownstream, false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure ends the batch with the counter and bit restored and nothing
                // written.
                syncItems--;
                setSyncStatus(syncStatusJournalDownstream, false);
                Log.d(TAG, "Error:" + t.getMessage());

            }
        });

    }

    /**
     * Uploads every local journal entry that the user model returns for upstream sync: new ones
     * through writeJournalEntry and modified ones through updateJournalEntry, one request per
     * entry.
     */
    private void syncJournalEntriesUpstream() {

        // Skips with only a broadcast while an earlier journal upload is still marked running.
        if ((syncStatus & syncStatusJournalUpstream) == syncStatusJournalUpstream) {
            Intent intent = new Intent(SYNC_BROADCAST);
            LocalBroadcastManager.getInstance(ibApplication).sendBroadcast(intent);

            return;
        }

        // An empty list queues nothing, sets no bit and sends no broadcast.
        List<JournalEntry> journalEntryList = ibApplication.user.getJournalEntriesForUpstream();
        for (JournalEntry journalEntry : journalEntryList) {

            Call<ResponseBody> postResponse = null;
            // The request body is the entry's own JSON form, built by the model.
            String requestBody = journalEntry.getJournalEntryJSON();
            // Counted and marked per entry, so each of N entries adds one to syncItems and its
            // callback removes one.
            syncItems++;
            setSyncStatus(syncStatusJournalUpstream, true);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody);
            // The sync_status value chooses between a create call and an update call; the update
            // call puts journal_uuid in the request path.
            if (journalEntry.sync_status == UserPrefDefinitions.sync_status.object_created.getValue()) {
                postResponse = ibapiInterface.writeJournalEntry(ibApplication.user.user_uuid, body);
            } else if (journalEntry.sync_status == UserPrefDefinitions.sync_status.object_modifed.getValue()) {
                postResponse = null;
                postResponse = ibapiInterface.updateJournalEntry(ibApplication.user.user_uuid, journalEntry.journal_uuid, body);
            }


            // The enhanced-for variable is effectively final, so each callback captures and
            // updates its own entry.
            postResponse.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int responseCode = response.code();
                    Log.d(TAG, "Received response Raw:" + response.raw().toString());
                    // Both 201 and 403 mark the entry object_synced, so neither response leads to
                    // another upload of that entry in this state.
                    if (responseCode == 201 || responseCode == 403) {
                        try {
                            //update this to persistence
                            journalEntry.sync_status = UserPrefDefinitions.sync_status.object_synced.getValue();
                            journalEntry.update();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (responseCode == 302) {
                        // A 302 removes the local row when the entry is flagged deleted, and
                        // otherwise marks it synced.
                        if (journalEntry.is_deleted == 1) {
                            journalEntry.delete();
                        } else {
                            journalEntry.sync_status = UserPrefDefinitions.sync_status.object_synced.getValue();
                            journalEntry.update();
                        }
                    } else if (responseCode == 500) {
                        // A 500 response is only logged; the entry keeps its status and remains a
                        // candidate for upload.
                        try {
                            JsonObject jsonBody = new JsonParser().parse(response.body().string()).getAsJsonObject();
                            Log.d(TAG, jsonBody.get("Response").getAsString());
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException ne) {
                            ne.printStackTrace();
                        }
                    }
                    // Every response code ends the request here, including codes no branch
                    // handles.
                    syncItems--;
                    setSyncStatus(syncStatusJournalUpstream, false);

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A network failure leaves the entry's status unchanged.
                    syncItems--;
                    setSyncStatus(syncStatusJournalUpstream, false);
                    Log.d(TAG, "Error:" + t.getMessage());

                }
            });

        }
    }

    /**
     * Lists the session identifiers on the server with their last-modified times and queues
     * full-detail batch pulls for sessions that are missing locally or older than the server's
     * copy.
     */
    private void syncSessionsDownstream() {
        // Skips with only a broadcast while a session download is already marked running.
        if ((syncStatus & syncStatusSessionDownstream) == syncStatusSessionDownstream) {
            Intent intent = new Intent(SYNC_BROADCAST);
            LocalBroadcastManager.getInstance(ibApplication).sendBroadcast(intent);
            return;
        }
        syncItems++;
        setSyncStatus(syncStatusSessionDownstream, true);
        //pull the sessions added to the server
        Map<String, String> params = new ArrayMap<>();
        params.put("Token", ibApplication.user.userToken);
        // The same listing format as journals, with request type "list" and a limit of 9999.
        params.put("RequestType", "list");
        params.put("Limit", "9999");
        String requestBody = new JSONObject(params).toString();
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody);

        ibapiInterface.readAllSessionIds(ibApplication.user.user_uuid, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                Log.d(TAG, "Received reponse Raw:" + response.raw().toString());
                Log.d(TAG, "Received reponse code:" + responseCode);
                // As with journals, the 302 payload is read from errorBody().
                if (responseCode == 302) {
                    try {
                        JsonObject jsonBody = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
                        int count = Integer.parseInt(jsonBody.get("Count").getAsString());
                        JsonArray sessionIds = jsonBody.getAsJsonArray("SessionUuids");
                        JsonArray lastModifiedServer = jsonBody.getAsJsonArray("LastModified");
                        // Bucket arithmetic as for journals: count 120 gives 3 buckets and count 0
                        // gives 1 empty bucket.
                        int buckets = 1 + (count / 50);
                        StringBuilder sb[] = new StringBuilder[buckets];

                        // Scans from the last index down to 0. The bucket index is still inI / 50,
                        // so for count 120 indexes 119..100 fill bucket 2 first, batches are still
                        // pulled in bucket order 0, 1, 2, and identifiers inside a batch appear
                        // from highest index to lowest.
                        for (int inI = count - 1; inI >= 0; inI--) {
                            // Looks up the local session by uuid for the current user; null means
                            // it has never been stored here.
                            Session localSession = Session.fetchSessions(sessionIds.get(inI).getAsString(), ibApplication.user.user_uuid);
                            if (localSession == null) {
                                //this means this is a fresh entry, so fill this
                            } else if (localSession.last_modified >= Long.parseLong(lastModifiedServer.get(inI).getAsString())) {
                                //this means the local version is updated not worry
                                continue;
                            } else {
                                //this is old, so repull this and update will take care of it on pulling data
                            }
                            // As with journals, skipped sessions leave gaps, so a batch may hold
                            // fewer than 50 identifiers.
                            int listNumber = inI / 50;
                            if (sb[listNumber] == null) {
                                sb[listNumber] = new StringBuilder();
                            }
                            if (sb[listNumber].length() != 0) {
                                sb[listNumber].append(",");
                            }
                            sb[listNumber].append(sessionIds.get(inI).getAsString());
                        }
                        // Null buckets are skipped, so nothing is pulled when every session is
                        // current.
                        for (int inI = 0; inI < buckets; inI++) {
                            if (sb[inI] != null) {
                                String sessionUids = sb[inI].toString();
                                // Each call raises syncItems before this callback's decrement, so
                                // the counter covers the batches that follow.
                                pullSessionsInBatch(sessionUids);
                            }
                        }

                    } catch (Exception e) {
                        // A parse failure ends the pass without pulling any batch, because pulls
                        // start only after the loop.
                        e.printStackTrace();
                    }
                } else if (responseCode == 500) {
                    // Unlike the journal listing, the 500 branch here reads errorBody() for the
                    // Response message.
                    try {
                        JsonObject jsonBody = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
                        Log.d(TAG, jsonBody.get("Response").getAsString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                //clean up
                syncItems--;
                // As in the journal flow, the bit clears while queued batches still run, and
                // syncItems keeps counting them.
                setSyncStatus(syncStatusSessionDownstream, false);

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure ends the listing with no batch queued.
                syncItems--;
                setSyncStatus(syncStatusSessionDownstream, false);
                Log.d(TAG, "Error:" + t.getMessage());

            }
        });
    }

    /**
     * Fetches full session records, including their per-session arrays, for a comma-separated list
     * of uuids, builds Session models in memory and saves them all in one asynchronous DBFlow
     * transaction.
     */
    private void pullSessionsInBatch(String sessionUids) {
        // Sets the session download bit again, since the listing callback clears it after queuing
        // batches.
        syncItems++;
        setSyncStatus(syncStatusSessionDownstream, true);
        Map<String, String> params = new ArrayMap<>();
        params.put("Token", ibApplication.user.userToken);
        params.put("SessionUuids", sessionUids);
        // ReadType full makes the response include the LiveIBI, SampledIBI, ArtifactFlag,
        // ZoneScore and EntrainmentParameter arrays read below.
        params.put("ReadType", "full");
        String requestBody = new JSONObject(params).toString();
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody);
        ibapiInterface.readSession(ibApplication.user.user_uuid, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                Log.d(TAG, "Received reponse Raw:" + response.raw().toString());
                Log.d(TAG, "Received reponse code:" + responseCode);
                if (responseCode == 302) {
                    // Parsing runs on a new thread rather than on Retrofit's callback thread.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                JsonArray array = new JsonParser().parse(response.errorBody().string()).getAsJsonArray();
                                // Starts the progress timer that the transaction callback compares
                                // against.
                                lastMilli = System.currentTimeMillis();
                                // Sessions are collected first and saved together after parsing,
                                // so a failure in the loop leaves every session of this batch
                                // unsaved.
                                final ArrayList<Session> sessionList = new ArrayList<Session>();
                                for (JsonElement sessionEle : array) {
                                    JsonObject sessionJSON = sessionEle.getAsJsonObject();
                                    Session session = new Session();
                                    // Every key read with get() here is required. A missing one
                                    // makes getAsString throw, and the outer catch drops the whole
                                    // batch, because the list is only handed to the transaction
                                    // after the loop.
                                    session.session_uuid = sessionJSON.get("SessionUuid").getAsString();
                                    session.user = ibApplication.user;
                                    session.date_created = Long.parseLong(sessionJSON.get("DateCreated").getAsString());
                                    session.last_modified = Long.parseLong(sessionJSON.get("LastModified").getAsString());
                                    session.updated_core_module_version = sessionJSON.get("CoreModuleVersion").getAsString();
                                    session.updated_sensor_version = sessionJSON.get("SensorVersion").getAsString();
                                    session.challengeLevel = Integer.parseInt(sessionJSON.get("ChallengeLevel").getAsString());
                                    session.ibi_start_time = Long.parseLong(sessionJSON.get("IBIStartTime").getAsString());
                                    session.ibi_end_time = Long.parseLong(sessionJSON.get("IBIEndTime").getAsString());
                                    // Length is the IBI end time minus the start time, clamped at
                                    // zero. Start 1000 and end 900 give -100, stored as 0.
                                    session.session_length = session.ibi_end_time - session.ibi_start_time;
                                    session.session_length = session.session_length >= 0 ? session.session_length : 0;
                                    session.zone_ep_start_time = Long.parseLong(sessionJSON.get("ZoneEPStartTime").getAsString());
                                    session.zone_ep_end_time = Long.parseLong(sessionJSON.get("ZoneEPEndTime").getAsString());
                                    session.pct_medium = Float.parseFloat(sessionJSON.get("PctMedium").getAsString());
                                    session.pct_high = Float.parseFloat(sessionJSON.get("PctHigh").getAsString());
                                    session.is_deleted = Integer.parseInt(sessionJSON.get("DeleteFlag").getAsString());
                                    session.achievement = Integer.parseInt(sessionJSON.get("Achievement").getAsString());
                                    session.local_date = Integer.parseInt(sessionJSON.get("LocalDate").getAsString());
                                    session.gps_latitude = Double.parseDouble(sessionJSON.get("Latitude").getAsString());
                                    session.gps_longitude = Double.parseDouble(sessionJSON.get("Longitude").getAsString());
                                    session.avg_coh_score = Double.parseDouble(sessionJSON.get("AvgCoherence").getAsString());
                                    session.device_desc_id = Long.parseLong(sessionJSON.get("DevType").getAsString());
                                    session.device_description = sessionJSON.get("DevDescr").getAsString();
                                    session.os_type_id = Integer.parseInt(sessionJSON.get("OSType").getAsString());
                                    session.os_version = Integer.parseInt(sessionJSON.get("OSVer").getAsString());
                                    session.os_description = sessionJSON.get("OSDescr").getAsString();
                                    session.software_type = Integer.parseInt(sessionJSON.get("SoftwareType").getAsString());
                                    session.software_version = sessionJSON.get("SoftwareVer").getAsString();
                                    session.sensor_type_id = Integer.parseInt(sessionJSON.get("SensorType").getAsString());

                                    // Provisional status; it is replaced with object_synced before
                                    // the session is saved.
                                    session.sync_status_2 = UserPrefDefinitions.sync_status.object_summary.getValue();
                                    try {
                                        // JournalUuid is optional; without it the journal link
                                        // stays unset.
                                        session.journal_entry_journal_uuid = sessionJSON.get("JournalUuid").getAsString();
                                    } catch (Exception e) {
                                        //no journal has been written for this session
                                    }
                                    //sessions from software versions 0 and 2 get their challenge level raised by one
                                    if (session.software_version == null || session.software_version.isEmpty() || session.software_version.equalsIgnoreCase("0") || session.software_version.equalsIgnoreCase("2")) {
                                        // Example: SoftwareVer "2" with ChallengeLevel "3" is
                                        // stored with challenge level 4.
                                        session.challengeLevel = session.challengeLevel + 1;
                                    }
                                    // Added before the raw arrays are attached; the list holds the
                                    // same object, so the fields set below are still saved.
                                    sessionList.add(session);

                                    // Each present array is kept as its JSON text, for example
                                    // [812,790], in a raw string field, not as child rows; absent
                                    // arrays leave the field untouched.
                                    JsonElement ibis = sessionJSON.get("LiveIBI");
                                    JsonElement sampledIbis = sessionJSON.get("SampledIBI");
                                    JsonElement artifacts = sessionJSON.get("ArtifactFlag");
                                    JsonElement zones = sessionJSON.get("ZoneScore");
                                    JsonElement entrs = sessionJSON.get("EntrainmentParameter");
                                    if (ibis != null) {
                                        session.rawLiveIBIs = ibis.toString();
                                    }
                                    if (sampledIbis != null) {
                                        session.rawSampledIBIs = sampledIbis.toString();
                                    }
                                    if (artifacts != null) {
                                        session.rawArtifactFlags = artifacts.toString();
                                    }
                                    if (zones != null) {
                                        session.rawZoneScores = zones.toString();
                                    }
                                    if (entrs != null) {
                                        session.rawEntrainmentParameters = entrs.toString();
                                    }
                                    // Final status for pulled sessions, set in memory before the
                                    // transaction saves them.
                                    session.sync_status_2 = UserPrefDefinitions.sync_status.object_synced.getValue();
                                }
                                // An empty response array starts no transaction.
                                if(sessionList.size()>0){
                                    // ProcessModelTransaction calls processModel once for each
                                    // session in the list, inside a single database transaction
                                    // that runs asynchronously.
                                    FlowManager.getDatabase(IBDatabase.class).beginTransactionAsync(new
                                            ProcessModelTransaction.Builder<>(
                                            new ProcessModelTransaction.ProcessModel<Session>() {
                                                @Override
                                                public void processModel(Session session, DatabaseWrapper wrapper) {
                                                    // save() writes the session with every field set
                                                    // above.
                                                    session.save();
                                                    // Same gap-based progress check as for journals: a
                                                    // notification is sent only when more than 3000 ms
                                                    // pass between two consecutive saves.
                                                    long actUpd=System.currentTimeMillis();
                                                    if(actUpd-lastMilli>3000){
                                                        IBAPIExecutor.this.notifySyncProgress(syncStatusSessionDownstream);
                                                    }
                                                    lastMilli=actUpd;
                                                }
                                            }).addAll(sessionList).build())  // add elements (can also handle multiple)
                                            .error(new Transaction.Error() {
                                                // Both outcomes only clear the list: the error
                                                // handler records nothing, and sessions are not
                                                // retried.
                                                @Override
                                                public void onError(Transaction transaction, Throwable error) {
                                                    sessionList.clear();
                                                }
                                            })
                                            .success(new Transaction.Success() {
                                                // On success the in-memory list is cleared as well.
                                                @Override
                                                public void onSuccess(Transaction transaction) {sessionList.clear();}
                                            }).build().execute();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs once the transaction has been started, not when it completes,
                            // so the counter and bit can drop while saves are still in progress.
                            syncItems--;
                            setSyncStatus(syncStatusSessionDownstream, false);
                        }
                    }.start();
                } else {
                    // For a non-302 response the Response message is logged and the batch ends
                    // with nothing saved.
                    try {
                        JsonObject jsonBody = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
                        Log.d(TAG, jsonBody.get("Response").getAsString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    syncItems--;
                    setSyncStatus(syncStatusSessionDownstream, false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure ends the batch with nothing saved.
                syncItems--;
                setSyncStatus(syncStatusSessionDownstream, false);
                Log.d(TAG, "Error:" + t.getMessage());


            }
        });
    }

    /**
     * Reads session summaries for a comma-separated uuid list, maps them straight onto Session
     * with Gson, saves each one as object_summary and queues a full pullSession for each.
     */
    private void pullSessionsSummaryInBatch(String sessionUids) {
        syncItems++;
        setSyncStatus(syncStatusSessionDownstream, true);
        Map<String, String> params = new ArrayMap<>();
        params.put("Token", ibApplication.user.userToken);
        params.put("SessionUuids", sessionUids);
        String requestBody = new JSONObject(params).toString();
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody);

        ibapiInterface.readSession(ibApplication.user.user_uuid, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                Log.d(TAG, "Received reponse Raw:" + response.raw().toString());
                Log.d(TAG, "Received reponse code:" + responseCode);
                if (responseCode == 302) {
                    try {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        // Only fields marked with Gson's @Expose are filled from the JSON.
                        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
                        // The 302 payload is read from errorBody() and parsed as a JSON array of
                        // sessions.
                        Session[] sessions = gsonBuilder.create().fromJson(response.errorBody().string(), Session[].class);
                        if (sessions != null) {
                            for (int inI = 0; inI < sessions.length; inI++) {
                                // The owner is assigned locally and the status set to summary
                                // before each session is saved.
                                sessions[inI].user = ibApplication.user;
                                sessions[inI].sync_status_2 = UserPrefDefinitions.sync_status.object_summary.getValue();
                                sessions[inI].save();
                                // Each pullSession raises syncItems before this callback's
                                // decrement, so the counter stays above zero for the per-session
                                // pulls.
                                pullSession(sessions[inI].session_uuid);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (responseCode == 500) {
                    // A 500 response is only logged.
                    try {
                        JsonObject jsonBody = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
                        Log.d(TAG, jsonBody.get("Response").getAsString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Ends the summary request whatever the response code.
                syncItems--;
                setSyncStatus(syncStatusSessionDownstream, false);

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure ends the summary request with nothing saved.
                syncItems--;
                setSyncStatus(syncStatusSessionDownstream, false);
                Log.d(TAG, "Error:" + t.getMessage());

            }
        });

    }

    /**
     * Fetches one session in full by uuid, inserts it, then inserts one child row per element of
     * each per-session array, and finally marks it synced.
     */
    private void pullSession(String sessionUuid) {
        // Marks the session download bit for the duration of this single-session pull.
        syncItems++;
        setSyncStatus(syncStatusSessionDownstream, true);

        Map<String, String> params = new ArrayMap<>();
        params.put("Token", ibApplication.user.userToken);
        // The session uuid goes in the request path; the body carries only the token and ReadType
        // full.
        params.put("ReadType", "full");
        String requestBody = new JSONObject(params).toString();
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody);
        ibapiInterface.readSession(ibApplication.user.user_uuid, sessionUuid, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                Log.d(TAG, "Received reponse Raw:" + response.raw().toString());
                Log.d(TAG, "Received reponse code:" + responseCode);
                // 302 carries a single session object; other codes are only logged.
                if (responseCode == 302) {
                    // Parsing and row inserts run on a new thread rather than on Retrofit's
                    // callback thread.
                    new Thread() {
                        @Override
                        public void run() {

                            try {
                                GsonBuilder gsonBuilder = new GsonBuilder();
                                gsonBuilder.excludeFieldsWithoutExposeAnnotation();
                                gsonBuilder.create();
                                Session session = new Session();
                                // Unlike the batch path, the payload here is one JSON object, not
                                // an array.
                                JsonObject sessionJSON = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
                                // Each get() below is a required key; a missing key throws before
                                // the session row is inserted.
                                session.session_uuid = sessionJSON.get("SessionUuid").getAsString();
                                session.user = ibApplication.user;
                                session.date_created = Long.parseLong(sessionJSON.get("DateCreated").getAsString());
                                session.last_modified = Long.parseLong(sessionJSON.get("LastModified").getAsString());
                                session.updated_core_module_version = sessionJSON.get("CoreModuleVersion").getAsString();
                                session.updated_sensor_version = sessionJSON.get("SensorVersion").getAsString();
                                session.challengeLevel = Integer.parseInt(sessionJSON.get("ChallengeLevel").getAsString());
                                session.ibi_start_time = Long.parseLong(sessionJSON.get("IBIStartTime").getAsString());
                                session.ibi_end_time = Long.parseLong(sessionJSON.get("IBIEndTime").getAsString());
                                session.zone_ep_start_time = Long.parseLong(sessionJSON.get("ZoneEPStartTime").getAsString());
                                session.zone_ep_end_time = Long.parseLong(sessionJSON.get("ZoneEPEndTime").getAsString());
                                session.pct_medium = Float.parseFloat(sessionJSON.get("PctMedium").getAsString());
                                session.pct_high = Float.parseFloat(sessionJSON.get("PctHigh").getAsString());
                                session.is_deleted = Integer.parseInt(sessionJSON.get("DeleteFlag").getAsString());
                                session.achievement = Integer.parseInt(sessionJSON.get("Achievement").getAsString());
                                session.local_date = Integer.parseInt(sessionJSON.get("LocalDate").getAsString());
                                session.gps_latitude = Double.parseDouble(sessionJSON.get("Latitude").getAsString());
                                session.gps_longitude = Double.parseDouble(sessionJSON.get("Longitude").getAsString());
                                session.avg_coh_score = Double.parseDouble(sessionJSON.get("AvgCoherence").getAsString());
                                session.device_desc_id = Long.parseLong(sessionJSON.get("DevType").getAsString());
                                session.device_description = sessionJSON.get("DevDescr").getAsString();
                                session.os_type_id = Integer.parseInt(sessionJSON.get("OSType").getAsString());
                                session.os_version = Integer.parseInt(sessionJSON.get("OSVer").getAsString());
                                session.os_description = sessionJSON.get("OSDescr").getAsString();
                                session.software_type = Integer.parseInt(sessionJSON.get("SoftwareType").getAsString());
                                session.software_version = sessionJSON.get("SoftwareVer").getAsString();
                                session.sensor_type_id = Integer.parseInt(sessionJSON.get("SensorType").getAsString());

                                // The session is inserted with summary status before any child row
                                // is created. If anything below throws, the catch leaves the row
                                // stored with that status.
                                session.sync_status_2 = UserPrefDefinitions.sync_status.object_summary.getValue();
                                session.insert();



                                // getAsJsonArray returns null for an absent key, so a missing
                                // array throws inside the loop; rows inserted before that point
                                // remain.
                                JsonArray ibis = sessionJSON.getAsJsonArray("LiveIBI");
                                for (int inI = 0; inI < ibis.size(); inI++) {
                                    LiveIBI liveIBI = session.createLiveIBI();
                                    // Each element is read as an int and stored as its own child
                                    // row through the session's factory method.
                                    liveIBI.live_ibi = ibis.get(inI).getAsInt();
                                    liveIBI.insert();
                                }
                                ibis = sessionJSON.getAsJsonArray("SampledIBI");
                                for (int inI = 0; inI < ibis.size(); inI++) {
                                    SampledIBI liveIBI = session.createSampledIBI();
                                    liveIBI.sampled_ibi = ibis.get(inI).getAsInt();
                                    liveIBI.insert();
                                }
                                ibis = sessionJSON.getAsJsonArray("ArtifactFlag");
                                for (int inI = 0; inI < ibis.size(); inI++) {
                                    ArtifactFlag liveIBI = session.createArtifactFlag();
                                    liveIBI.value = ibis.get(inI).getAsInt();
                                    liveIBI.insert();
                                }
                                // This array is required here, though the batch path never reads
                                // it.
                                ibis = sessionJSON.getAsJsonArray("AccumZoneScore");
                                for (int inI = 0; inI < ibis.size(); inI++) {
                                    AccumZoneScore liveIBI = session.createAccumZoneScore();
                                    liveIBI.aScore = ibis.get(inI).getAsInt();
                                    liveIBI.insert();
                                }
                                ibis = sessionJSON.getAsJsonArray("ZoneScore");
                                for (int inI = 0; inI < ibis.size(); inI++) {
                                    ZoneScore liveIBI = session.createZoneScore();
                                    liveIBI.zScore = ibis.get(inI).getAsInt();
                                    liveIBI.insert();
                                }
                                ibis = sessionJSON.getAsJsonArray("EntrainmentParameter");
                                for (int inI = 0; inI < ibis.size(); inI++) {
                                    EntrainmentParameter liveIBI = session.createEntrainmentParameter();
                                    liveIBI.ent_param = ibis.get(inI).getAsInt();
                                    liveIBI.insert();
                                }
                                // Only a pull that reaches this point without an exception marks
                                // the session synced.
                                session.sync_status_2 = UserPrefDefinitions.sync_status.object_synced.getValue();
                                session.save();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs on every thread outcome and balances the increment made at the
                            // start.
                            syncItems--;
                            setSyncStatus(syncStatusSessionDownstream, false);
                        }
                    }.start();
                } else {
                    // For a non-302 response the Response message is logged and nothing is
                    // written.
                    try {
                        JsonObject jsonBody = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
                        Log.d(TAG, jsonBody.get("Response").getAsString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    syncItems--;
                    setSyncStatus(syncStatusSessionDownstream, false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure ends the single-session pull with nothing written.
                syncItems--;
                setSyncStatus(syncStatusSessionDownstream, false);
                Log.d(TAG, "Error:" + t.getMessage());
            }
        });
    }

    /**
     * Uploads every session the user model returns for upstream sync, one request each: new
     * sessions through writeSession, modified or deleted ones through updateSession.
     */
    private void syncSessionsUpstream() {
        // Skips with only a broadcast while a session upload is already marked running.
        if ((syncStatus & syncStatusSessionUpstream) == syncStatusSessionUpstream) {
            Intent intent = new Intent(SYNC_BROADCAST);
            LocalBroadcastManager.getInstance(ibApplication).sendBroadcast(intent);
            return;
        }

        // An empty list queues nothing and changes no bit.
        List<Session> sessionUpstreamSync = ibApplication.user.getSessionsForUpstreamSync();
        for (Session session : sessionUpstreamSync) {

            // Counted and marked per session, so each session adds one to syncItems and its
            // callback removes one.
            syncItems++;
            setSyncStatus(syncStatusSessionUpstream, true);
            Call<ResponseBody> postResponse = null;
            String requestBody = null;
            // A newly created session is sent in full through writeSession.
            if (session.sync_status_2 == UserPrefDefinitions.sync_status.object_created.getValue()) {
                requestBody = session.getSessionJSON();
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody);
                postResponse = ibapiInterface.writeSession(ibApplication.user.user_uuid, body);
            } else if (session.sync_status_2 == UserPrefDefinitions.sync_status.object_modifed.getValue()) {
                // A modified session that is flagged deleted sends only the token and DeleteFlag
                // 1, as a JSON number because the map holds Objects; otherwise the full session
                // JSON is sent.
                if (session.is_deleted == 1) {
                    Map<String, Object> params = new ArrayMap<String, Object>();
                    params.put("Token", ibApplication.user.userToken);
                    params.put("DeleteFlag", 1);
                    requestBody = new JSONObject(params).toString();
                } else {
                    requestBody = session.getSessionJSON();
                }
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody);

                // The update call carries the session uuid in its path.
                postResponse = ibapiInterface.updateSession(ibApplication.user.user_uuid, session.session_uuid, body);
            }
            // Each callback captures its own loop session, which is effectively final.
            postResponse.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int responseCode = response.code();
                    Log.d(TAG, "Received reponse Raw:" + response.raw().toString());
                    Log.d(TAG, "Received reponse code:" + responseCode);
                    // 201 and 403 mark the session synced first and only then parse the reply, so
                    // a reply that cannot be parsed still leaves the session marked synced.
                    if (responseCode == 201 || responseCode == 403) {
                        try {
                            session.sync_status_2 = UserPrefDefinitions.sync_status.object_synced.getValue();
                            session.update();
                            JsonObject jsonBody = new JsonParser().parse(response.body().string()).getAsJsonObject();
                            Log.d(TAG, jsonBody.get("Response").getAsString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (responseCode == 302) {
                        // A 302 deletes the local row for a session flagged deleted, and otherwise
                        // marks it synced.
                        if (session.is_deleted == 1) {
                            session.delete();
                        } else {
                            session.sync_status_2 = UserPrefDefinitions.sync_status.object_synced.getValue();
                            session.update();
                        }
                    } else if (responseCode == 500) {
                        // A 500 response is only logged and the session keeps its status.
                        try {
                            JsonObject jsonBody = new JsonParser().parse(response.body().string()).getAsJsonObject();
                            Log.d(TAG, jsonBody.get("Response").getAsString());
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException ne) {
                            ne.printStackTrace();
                        }
                    }
                    // Ends the upload request for every response code.
                    syncItems--;
                    setSyncStatus(syncStatusSessionUpstream, false);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A network failure leaves the session's status unchanged.
                    syncItems--;
                    setSyncStatus(syncStatusSessionUpstream, false);
                    Log.d(TAG, "Error:" + t.getMessage());

                }
            });
        }
    }

    /**
     * Pulls the uuids of sessions and journals deleted on the server and removes them locally.
     * Only the counter tracks this request; no status bit is set.
     */
    private void pullDeletedItems() {
        syncItems++;
        Map<String, Object> params = new ArrayMap<String, Object>();
        params.put("Token", ibApplication.user.userToken);
        // Sends the user's dateCreated as a string in Since.
        params.put("Since", "" + ibApplication.user.dateCreated);
        String requestBody = new JSONObject(params).toString();
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody);
        ibapiInterface.fetchDeletedSessionsAndJournals(ibApplication.user.user_uuid, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                Log.d(TAG, "Received reponse Raw:" + response.raw().toString());
                Log.d(TAG, "Received reponse code:" + responseCode);
                // 302 carries two arrays, DeletedSessionUuids and DeletedJournalUuids; other codes
                // are only logged.
                if (responseCode == 302) {
                    // The deletions run on a new thread rather than on Retrofit's callback thread.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                JsonObject jsonBody = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
                                JsonArray deletedSessionUuids = jsonBody.getAsJsonArray("DeletedSessionUuids");
                                JsonArray deletedJournalUuids = jsonBody.getAsJsonArray("DeletedJournalUuids");
                                // Sessions are deleted before journals. A missing array makes the
                                // loop throw, which stops the rest of the deletions.
                                for (JsonElement jE : deletedSessionUuids) {
                                    Session.deleteSession(jE.getAsString());
                                }
                                for (JsonElement jE : deletedJournalUuids) {
                                    JournalEntry.deleteJournal(jE.getAsString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Balances the increment made before the request, whatever happened in
                            // the loops.
                            syncItems--;
                        }
                    }.start();
                } else {
                    try {
                        JsonObject jsonBody = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
                        Log.d(TAG, jsonBody.get("Response").getAsString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A non-302 response ends the request after logging.
                    syncItems--;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure ends the request with nothing deleted.
                syncItems--;
                Log.d(TAG, "Error:" + t.getMessage());

            }
        });
    }

    /**
     * Sets the given bit or bits when yes is true and clears them otherwise, then broadcasts.
     */
    private void setSyncStatus(int um, boolean yes) {
        // Example: mask 0x05 with um 0x08 and yes true becomes 0x0D; mask 0x0D with um 0x04 and
        // yes false becomes 0x09. Other bits are never touched.
        syncStatus = yes ? syncStatus | um : syncStatus & ~um;
        // The broadcast goes out even when the mask did not change, for example when a bit that
        // was already clear is cleared.
        Intent intent = new Intent(SYNC_BROADCAST);
        LocalBroadcastManager.getInstance(ibApplication).sendBroadcast(intent);
    }

    /**
     * Sends the same bare SYNC_BROADCAST as setSyncStatus. The intent has no extras, so receivers
     * learn the state only by calling getSyncStatus or isSyncInProgress.
     */
    private void notifySyncProgress(int syncStatFlag) {
        Intent intent = new Intent(SYNC_BROADCAST);
        LocalBroadcastManager.getInstance(ibApplication).sendBroadcast(intent);
    }
}
