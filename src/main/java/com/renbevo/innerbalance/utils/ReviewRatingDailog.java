/*
 * Requests review info from Google Play's in-app review API and, if that succeeds, starts the
 * review flow on the given activity after a delay.
 */
package com.renbevo.innerbalance.utils;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class ReviewRatingDailog {
    public void showReviewDialog(final Activity activity) {
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();

        // A failed request ends here, with no retry.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                // The no-argument Handler uses the calling thread's Looper, and Play task
                // listeners run on the main thread by default, so the launch also happens there.
                Handler handler = new Handler();
                // Launch the review flow after a short delay
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Play decides whether the review dialog actually appears; the flow
                        // completes either way and does not report whether the user left a review.
                        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                        flow.addOnCompleteListener(flowTask -> {

                        });
                    }
                }, 3000);

            }
        });
    }


}
