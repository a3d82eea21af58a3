/*
 * Task that stops the activity's session by calling stopSession with false.
 */
package com.renbevo.innerbalance.activities;

class StopSessionRunnable implements Runnable {
    final BaseActivity activity;

    StopSessionRunnable(BaseActivity act) {
        activity = act;
    }

    @Override
    public void run() {
        this.activity.stopSession(false);
    }

}
