/*
 * Shows a ten-page feature tour in a ViewPager, with an intro video dialog over it, and then hands
 * off to the sign-in screen. The images, headings and detail texts are parallel arrays passed by
 * position to OverViewAdapter, and the page indicator follows the pager. The done button on the
 * last page and dismissing the video both lead to openSignInActivity. That method saves app
 * preferences, starts HeartCloudActivity flagged to open the next screen itself, and finishes this
 * activity.
 */
package com.renbevo.innerbalance.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.adapters.OverViewAdapter;
import com.renbevo.innerbalance.utils.AppPreference;
import com.renbevo.innerbalance.utils.CommonUtils;
import com.renbevo.innerbalance.views.CirclePageIndicator;
import com.renbevo.innerbalance.views.IBButton;

import java.util.ArrayList;

public class OverViewActivity extends BaseActivity {
    private ArrayList<Integer> ImagesArray = new ArrayList<Integer>();
    Dialog videoDialog;

    IBButton done_btn;
    ViewPager mPager;
    CirclePageIndicator mIndicator;
    /**
     * Page order is fixed here; headings and details in onCreate must list their texts in the same
     * order, since the adapter receives all three by position.
     */
    private final Integer[] IMAGES = {R.drawable.screenshots_ipd_welcome,
            R.drawable.screenshots_ipnp_session,
            R.drawable.screenshots_ipdp_coach,
            R.drawable.screenshots_ipnp_inspiration,
            R.drawable.screenshots_ipnp_review,
            R.drawable.screenshots_ipnp_journal,
            R.drawable.screenshots_ipnp_settings,
            R.drawable.screenshots_ipnp_heartcloud,
            R.drawable.screenshots_ipnp_quickcoherence,
            R.drawable.screenshots_ipnp_help,
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview);
        String[] headings = {getBaseContext().getResources().getString(R.string.Welcome),
                getResources().getString(R.string.Session),
                getResources().getString(R.string.TrainingCoach),
                getResources().getString(R.string.My_Inspiration),
                getResources().getString(R.string.Review),
                getResources().getString(R.string.Journal),
                getResources().getString(R.string.Settings),
                getResources().getString(R.string.HeartCloud),
                getResources().getString(R.string.Quick_Coherence),
                getResources().getString(R.string.Help)};

        String[] details = {getResources().getString(R.string.Welcome_Overview),
                getResources().getString(R.string.Session_Overview),
                getResources().getString(R.string.Coach_Overview),
                getResources().getString(R.string.Inspiration_Overview),
                getResources().getString(R.string.Training_history),
                getResources().getString(R.string.Journal_Overview),
                getResources().getString(R.string.Session_Overview),
                getResources().getString(R.string.HeartCloud_Overview),
                getResources().getString(R.string.Coherence_Overview),
                getResources().getString(R.string.Help_Overview)};

        // OverViewAdapter receives the images as this list rather than as the array.
        for (int i = 0; i < IMAGES.length; i++)
            ImagesArray.add(IMAGES[i]);

        mIndicator = findViewById(R.id.indicator);
        mPager = findViewById(R.id.viewPager);
        done_btn = findViewById(R.id.btnDone);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

                // With ten images, the done button shows only on page index 9 and hides again if
                // the user swipes back.
                if (i == IMAGES.length - 1) {
                    done_btn.setVisibility(View.VISIBLE);
                } else {
                    done_btn.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        done_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSignInActivity();

            }
        });


        mPager.setAdapter(new OverViewAdapter(OverViewActivity.this, ImagesArray, headings, details));
        mIndicator.setViewPager(mPager);
        // Lets the system choose the orientation for this screen.
        OverViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // The video dialog opens on every create, over the pager; its dismiss listener is a second
        // route to the sign-in screen besides the done button.
        videoDialog = showVideoDialog(CommonUtils.getIntroVideo());
        videoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                openSignInActivity();
            }
        });
    }

    private void openSignInActivity() {
        // Reads the stored app preferences and writes them straight back, so they are saved before
        // the tour screen goes away.
        AppPreference.getInstance().readPreference(getSharedPreference()).savePreference(getSharedPreference());
        Intent intent = new Intent(OverViewActivity.this, HeartCloudActivity.class);
        // HeartCloudActivity reads this extra in its finish to choose the next screen.
        intent.putExtra("isLaunchMain", true);
        startActivity(intent);

        // Finishing removes the tour from the back stack, so back from sign-in does not return to
        // it.
        finish();
    }

}
