package com.renbevo.innerbalance.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;

/**
 * Holds the mandala and egg timer views. It is retained, and its view is reused while it
 * belongs to the same activity.
 */
public class SessionMandalaFragment extends Fragment {
    View rootView;

    private static SessionMandalaFragment sessionMandalaFragment;

    public SessionMandalaFragment() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null && rootView.getContext() != inflater.getContext()) {
            // The old view was built for an earlier activity; its views left the sensor listeners
            // when that activity was destroyed.
            rootView = null;
        }
        // With a null container the old view is not reused. A new view is inflated and replaces
        // it.
        if (rootView != null && container != null) {
            container.removeView(rootView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_session_mandala, container, false);
        return rootView;
    }

    public static SessionMandalaFragment getInstance() {
        if(sessionMandalaFragment == null){
            sessionMandalaFragment = new SessionMandalaFragment();
        }
        sessionMandalaFragment.setRetainInstance(true);
        return sessionMandalaFragment;
    }

    public static SessionMandalaFragment getNewInstance(){
        sessionMandalaFragment = new SessionMandalaFragment();
        return sessionMandalaFragment;
    }

    @Override
    public void onDestroy() {
        // Removing both views from ibSensorDataListeners stops sensor updates reaching a destroyed
        // view.
        if (rootView != null) {
            //Stop the views from receiving sensor data
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(rootView.findViewById(R.id.vmEggTimer));
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(rootView.findViewById(R.id.vMandala));
        }
        super.onDestroy();
    }

    /**
     * Clears the shared instance, so the next getInstance builds a new fragment.
     */
    public static void removeInstance() {
        sessionMandalaFragment = null;
    }

}
