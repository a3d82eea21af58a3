/*
 * Shows the signed-in user's awards in a grid with a lifetime achievement total, or a logged-out
 * or empty panel instead. On view creation the grid is sized from the screen width and bound to a
 * fixed 24-slot array, which is filled first from awards already stored for the user and then
 * again after a server fetch saves any new ones. The stored user object on the application is
 * shared state: the fetch writes awards and the lifetime total into it, and refreshAwards and
 * setEmptyView read them back. The fragment is retained, so its inflated view is reused across
 * re-creation.
 */
package com.renbevo.innerbalance.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.collection.ArrayMap;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.adapters.AwardsAdapter;
import com.renbevo.innerbalance.models.Award;
import com.renbevo.innerbalance.views.IBTextView;
import com.renbevo.innerbalance.webapi.IBAPIExecutor;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReviewAwardsFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "ReviewAwardsFragment";

    /**
     * The adapter is built over awardList itself, so filling array slots and calling
     * notifyDataSetChanged is how the grid learns of new awards.
     */
    GridView gridView;
    AwardsAdapter awardsAdapter;
    View vgEmpty,awardsLayout,vgLogout,rootView;
    IBApplication ibApplication;
    Award award;
    /**
     * One slot per grid position. An award whose id falls outside 1..24 has no slot and is never
     * shown.
     */
    Award[] awardList = new Award[24];
    RelativeLayout awards_layout;
    IBTextView txtLifeAchievement,txtLifeTimeAchievement;
    /**
     * Static, so it holds the manager of whichever instance last created its view.
     */
    public static FragmentManager fragmentManager;

    public ReviewAwardsFragment() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // A retained instance keeps its old view, so it is detached from its previous parent
        // before being returned; without this, adding it to the new container would fail because
        // it already has a parent.
        if (rootView != null) {
            container.removeView(rootView);
            return rootView;
        }

        View view = inflater.inflate(R.layout.fragment_review_awards, container, false);
        ibApplication = (IBApplication) getActivity().getApplication();

        gridView = view.findViewById(R.id.awards_gridview);
        vgEmpty = view.findViewById(R.id.vgEmpty_awards);
        vgLogout = view.findViewById(R.id.vglogout_awards);
        awardsLayout = view.findViewById(R.id.layout_awards);
        awards_layout = view.findViewById(R.id.awards_layout);
        txtLifeTimeAchievement = view.findViewById(R.id.txtLifetimeAchievement);
        txtLifeAchievement = view.findViewById(R.id.IBTextView);
        fragmentManager = getFragmentManager();

        rootView = view;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;
        // Each column gets 120dp converted to pixels. For example, on a 1080 px wide screen at
        // density 3 this is 360 px, and 1080 / 360 gives 3 columns. The integer division
        // truncates, so a 1200 px width also gives 3.
        int dpWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                120f, getResources().getDisplayMetrics());
        int numberOfColumns = Math.round(displayWidth / dpWidth);
        gridView.setNumColumns(numberOfColumns);

        // A user_uuid of "0" marks a logged-out user. In that case no adapter is set and nothing
        // is fetched, and setEmptyView shows the logout panel from onResume.
        if (!ibApplication.user.user_uuid.equals("0")) {
            awardsAdapter = new AwardsAdapter(getActivity(), awardList);
            gridView.setAdapter(awardsAdapter);
            refreshAwards();
            fetchAwards();

        }
        return view;
    }

    /**
     * Sends the user's token as a JSON body and the uuid in the path, then merges the reply into
     * local storage asynchronously. The callback runs after the request completes, so the view may
     * already have been reused by then.
     */
    public void fetchAwards() {

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("Token", ibApplication.user.userToken);
        JSONObject jsonObject = new JSONObject(params);
        String body = jsonObject.toString();

        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                body);
        Call<ResponseBody> call = BaseActivity.ibapiInterface.fetchUserAwards(ibApplication.user.user_uuid, requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                int statusCode = response.code();
                Log.d(TAG, "Received reponse Raw:" + response.raw().toString());
                switch (statusCode) {
                    // The award data arrives with status 302. Retrofit puts non-2xx bodies in
                    // errorBody, which is why it is read from there. Any parse failure stops the
                    // loop, but awards saved before that point stay stored.
                    case 302:
                        try {
                            String s = response.errorBody().string();
                            JsonObject jsonTree = new JsonParser().parse(s).getAsJsonObject();
                            ibApplication.user.lifetimeAchievement = Integer.parseInt(jsonTree.get("LifetimeAchievement").getAsString());
                            ibApplication.user.update();

                            JsonArray jarray = jsonTree.getAsJsonArray("Awards");
                            for (int i = 0; i < jarray.size(); i++) {
                                JsonObject jsonObject = jarray.get(i).getAsJsonObject();
                                long id = Long.parseLong(jsonObject.get("AwardId").getAsString());
                                // Awards already stored under the same AwardId are skipped, so
                                // repeated fetches never duplicate rows and never overwrite local
                                // fields such as isNew.
                                if (!ibApplication.user.isAwardExist(id)) {
                                    award = ibApplication.user.createAward();
                                    award.id = id;
                                    award.awardKey = jsonObject.get("AwardKey").getAsString();
                                    award.dateAwarded = Long.parseLong(jsonObject.get("AwardedAt").getAsString());
                                    award.isNew = Integer.parseInt(jsonObject.get("NewAward").getAsString());
                                    award.awardDesc = jsonObject.get("AwardDesc").getAsString();
                                    award.save();
                                }
                            }
                            refreshAwards();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Only the server's "Response" message is logged. Other status codes fall
                    // through with no action.
                    case 500:
                        try {
                            String s = response.errorBody().string();
                            JsonObject jsonTree = new JsonParser().parse(s).getAsJsonObject();
                            Log.d(TAG, jsonTree.get("Response").getAsString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "Error:" + t.getMessage());
            }
        });

    }


    /**
     * Reads every stored award into its slot. Slots are only ever overwritten and never cleared.
     * This needs the grid adapter to be set, which onCreateView does before the first call.
     */
    private void refreshAwards() {
        // Award ids are 1-based and map directly onto grid positions
        for (Award award : ibApplication.user.getAwards()) {
            if (award.id >= 1 && award.id <= awardList.length) {
                awardList[(int) award.id - 1] = award;
            }
        }
        ((AwardsAdapter) gridView.getAdapter()).notifyDataSetChanged();
        setEmptyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The help button is shared on MainActivity. Rebinding it on each resume makes whichever
        // review tab resumed last own the click.
        MainActivity.helpButton.setVisibility(View.VISIBLE);
        MainActivity.helpButton.setEnabled(true);
        MainActivity.helpButton.setImageResource(R.drawable.icn_help_active);
        MainActivity.helpButton.setOnClickListener(this);

        awards_layout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
        txtLifeAchievement.setTextColor(getActivity().getResources().getColor(R.color.textColor));

        setEmptyView();
    }

    /**
     * Picks one of three panels: logout when user_uuid is "0", empty when no awards are stored,
     * and otherwise the awards layout with the total.
     */
    private void setEmptyView() {
        if (ibApplication.user.user_uuid.equals("0")) {
            vgLogout.setVisibility(View.VISIBLE);
            vgEmpty.setVisibility(View.GONE);
            awardsLayout.setVisibility(View.GONE);
        } else if (ibApplication.user.getAwardsCount() <= 0) {
            vgLogout.setVisibility(View.GONE);
            vgEmpty.setVisibility(View.VISIBLE);
            awardsLayout.setVisibility(View.GONE);
        } else {
            // While the session is out of sync with the server, the total is recomputed locally
            // and persisted only when it differs, which avoids a write on every resume.
            if(!IBAPIExecutor.getInstance(ibApplication).isSessionInSync()){
                long currentLifetimeAchievement = ibApplication.user.getOverallAchievement();
                if(currentLifetimeAchievement != ibApplication.user.lifetimeAchievement){
                    ibApplication.user.lifetimeAchievement = currentLifetimeAchievement;
                    ibApplication.user.update();
                }
            }
            vgLogout.setVisibility(View.GONE);
            awardsLayout.setVisibility(View.VISIBLE);
            vgEmpty.setVisibility(View.GONE);
            // The total is grouped with US separators, so 12345 is shown as "12,345".
            txtLifeTimeAchievement.setText(""+ NumberFormat.getNumberInstance(Locale.US).format(ibApplication.user.lifetimeAchievement));

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Opens the help dialog, with the "HELP" argument selecting the awards review content.
            case R.id.helpButton:
                HelpSessionFragment dialogHelp = new HelpSessionFragment();
                Bundle bundle = new Bundle();
                bundle.putString("HELP", "REVIEW_AWARDS");
                dialogHelp.setArguments(bundle);
                dialogHelp.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogCustomTheme);
                dialogHelp.show(getActivity().getSupportFragmentManager(), "REVIEW");
                break;
        }
    }
}
