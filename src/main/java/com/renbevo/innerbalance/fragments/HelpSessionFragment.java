/*
 * Dialog that shows one of five help sections, chosen by the "HELP" argument, together with a
 * tappable manuals link and a Done button. onCreateView inflates the layout and builds the link.
 * onResume then makes the requested section VISIBLE and the other four GONE, so the arguments must
 * be set before the dialog resumes. getInstance hands out one shared instance, which onDestroy
 * releases.
 */
package com.renbevo.innerbalance.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.utils.CommonUtils;
import com.renbevo.innerbalance.views.IBTextView;

public class HelpSessionFragment extends DialogFragment {

    View view;
    LinearLayout sessionHelp;
    LinearLayout reviewHistoryHelp;
    LinearLayout reviewProgressHelp;
    LinearLayout reviewAwardsHelp;
    LinearLayout reviewGoalsHelp;
    public static HelpSessionFragment helpSessionFragment;

    /**
     * The app's versionName with dots turned into hyphens, for example 2.1.0 becomes 2-1-0; it is
     * sent as the ver parameter of the manuals link.
     */
    String version;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_help, container, false);

        sessionHelp = view.findViewById(R.id.sessionHelp);
        reviewHistoryHelp = view.findViewById(R.id.reviewHistoryHelp);
        reviewProgressHelp = view.findViewById(R.id.reviewProgressHelp);
        reviewAwardsHelp = view.findViewById(R.id.reviewAwardsHelp);
        reviewGoalsHelp = view.findViewById(R.id.reviewGoalsHelp);

        IBTextView manuals = view.findViewById(R.id.text_help);

        // Needed together with LinkMovementMethod below so the anchor responds to taps.
        manuals.setClickable(true);

        // A failed lookup is only printed, and version then keeps its earlier value.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;

            version = version.replace(".", "-");
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Builds help_main_text followed by an anchor whose text is tap_here and whose target
        // carries the app language and version; Html.fromHtml turns the anchor into a clickable
        // span.
        manuals.setText(Html.fromHtml(new StringBuilder().append(getResources().getString(R.string.help_main_text)).append(" <a href=\"https://portal.example/manuals?lang=").append(CommonUtils.getLanguage()).append("&ver=").append(version).append("&os=4\">").append(getResources().getString(R.string.tap_here)).append("</a> ").toString()));
        manuals.setMovementMethod(LinkMovementMethod.getInstance());

        view.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        return view;
    }

    /**
     * Returns one lazily created instance shared by every caller. The same object is reused for
     * every help screen until it is destroyed.
     */
    public static HelpSessionFragment getInstance() {
        if (helpSessionFragment == null) helpSessionFragment = new HelpSessionFragment();
        return helpSessionFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = getArguments();
        // Read on every resume, so a reused instance shows whichever section its current arguments
        // ask for.
        String helpItem = bundle.getString("HELP");

        // Each case shows one section and hides the other four. A value that matches no case
        // leaves the visibilities as the layout or the previous resume left them.
        switch (helpItem) {

            case "SESSION":

                sessionHelp.setVisibility(View.VISIBLE);
                reviewGoalsHelp.setVisibility(View.GONE);
                reviewAwardsHelp.setVisibility(View.GONE);
                reviewProgressHelp.setVisibility(View.GONE);
                reviewHistoryHelp.setVisibility(View.GONE);

                break;

            case "REVIEW_HISTORY":

                reviewHistoryHelp.setVisibility(View.VISIBLE);
                reviewGoalsHelp.setVisibility(View.GONE);
                reviewAwardsHelp.setVisibility(View.GONE);
                reviewProgressHelp.setVisibility(View.GONE);
                sessionHelp.setVisibility(View.GONE);

                break;

            case "REVIEW_PROGRESS":

                reviewProgressHelp.setVisibility(View.VISIBLE);
                reviewGoalsHelp.setVisibility(View.GONE);
                reviewAwardsHelp.setVisibility(View.GONE);
                reviewHistoryHelp.setVisibility(View.GONE);
                sessionHelp.setVisibility(View.GONE);


                break;

            case "REVIEW_AWARDS":

                reviewAwardsHelp.setVisibility(View.VISIBLE);
                reviewGoalsHelp.setVisibility(View.GONE);
                reviewProgressHelp.setVisibility(View.GONE);
                reviewHistoryHelp.setVisibility(View.GONE);
                sessionHelp.setVisibility(View.GONE);


                break;

            case "REVIEW_GOALS":

                reviewGoalsHelp.setVisibility(View.VISIBLE);
                reviewAwardsHelp.setVisibility(View.GONE);
                reviewProgressHelp.setVisibility(View.GONE);
                reviewHistoryHelp.setVisibility(View.GONE);
                sessionHelp.setVisibility(View.GONE);

                break;

        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the held instance clears the field, so the next getInstance call creates a fresh
        // fragment; destroying any other instance leaves the field set.
        if (helpSessionFragment == this) helpSessionFragment = null;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
