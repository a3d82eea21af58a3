package com.renbevo.innerbalance.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;

/**
 * Holds the chaser and egg timer views. It is retained, and its view is reused while it belongs
 * to the same activity.
 */
public class SessionLEDChaserFragment extends Fragment {
    View rootView;

    private static SessionLEDChaserFragment sessionLedChaserFragment;

    public SessionLEDChaserFragment() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null && rootView.getContext() != inflater.getContext()) {
            // The old view was built for an earlier activity; its views left the sensor listeners
            // when that activity was destroyed.
            rootView = null;
        }
        if (rootView != null) {
            container.removeView(rootView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_session_chaser, container, false);
        return rootView;
    }

    public static SessionLEDChaserFragment getInstance() {
        if(sessionLedChaserFragment == null){
            sessionLedChaserFragment = new SessionLEDChaserFragment();
        }
        // The retain flag is set again on every lookup, including for an existing instance.
        sessionLedChaserFragment.setRetainInstance(true);
        return sessionLedChaserFragment;
    }

    public static SessionLEDChaserFragment getNewInstance(){
        sessionLedChaserFragment = new SessionLEDChaserFragment();
        return sessionLedChaserFragment;
    }
    @Override
    public void onDestroy() {
        // rootView is null if no view was created. Removing both views from ibSensorDataListeners
        // stops sensor updates reaching a destroyed view.
        if (rootView != null) {
            //Stop the views from receiving sensor data
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(rootView.findViewById(R.id.vLEggTimer));
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(rootView.findViewById(R.id.vChaser));
        }
        super.onDestroy();
    }

    /**
     * Clears the shared instance, so the next getInstance builds a new fragment.
     */
    public static void removeInstance() {
        sessionLedChaserFragment = null;
    }

}
