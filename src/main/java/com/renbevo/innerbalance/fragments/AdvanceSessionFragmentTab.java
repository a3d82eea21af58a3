/*
 * Hosts four live charts (coherence, HRV, pulse, spectrum) and their labels in one retained tab,
 * and passes each Fragment lifecycle call on to whichever charts are present. A single static
 * instance is shared through getInstance, getNewInstance and removeInstance. The view is built
 * once and reused on later onCreateView calls. Taps on the dummy view reach the SessionFragment
 * set by setListener. In onDestroy each chart is taken off the application's listener lists before
 * it is destroyed.
 */
package com.renbevo.innerbalance.fragments;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.views.IBChartCOT;
import com.renbevo.innerbalance.views.IBChartHRV;
import com.renbevo.innerbalance.views.IBChartPulse;
import com.renbevo.innerbalance.views.IBChartSpectrum;
import com.rentavan.charts.ShinobiChart;

public class AdvanceSessionFragmentTab extends Fragment {
    private View rootView;
    ShinobiChart hrvLiveChart, cotLiveChart;
    TextView Hrv, COT, Spectrum, pulse, txttobpmsmall, txttobpmsmall1;
    /**
     * Shared instance behind getInstance; getNewInstance replaces it and removeInstance clears it.
     */
    private static AdvanceSessionFragmentTab advanceSessionFragmentTab;
    IBChartCOT cvCOTLive;
    IBChartHRV cvHRVLive;
    IBChartPulse cvPulseLive;
    IBChartSpectrum cvSpectrumLive;
    /**
     * Receives taps from the dummy view; set through setListener, and may be null.
     */
    private  SessionFragment listener;
    /**
     * A retained instance keeps its fields across configuration changes, so rootView and the chart
     * references survive and onCreateView can hand back the same view.
     */
    public AdvanceSessionFragmentTab(){
        setRetainInstance(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a later call the view built before is returned with its chart state. It is removed
        // from container first, because a view that still has a parent cannot be added to a new
        // one.
        if (rootView != null) {
            container.removeView(rootView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_session_advance_tab_portrait, container, false);
        cvCOTLive = rootView.findViewById(R.id.cotChart);
        cvHRVLive = rootView.findViewById(R.id.hrvChart);
        cvSpectrumLive = rootView.findViewById(R.id.spectrumChart);
        cvPulseLive = rootView.findViewById(R.id.pulseChart);
        Hrv = rootView.findViewById(R.id.IBTextView9);
        pulse = rootView.findViewById(R.id.ibTextPulse);
        COT = rootView.findViewById(R.id.IBTextView7);
        Spectrum = rootView.findViewById(R.id.ibTextSpectrum);
        txttobpmsmall = rootView.findViewById(R.id.ibTexttoBPMsmall);
        txttobpmsmall1 = rootView.findViewById(R.id.ibTexttoBPMsmall1);
        // A confirmed single tap passes the dummy view to the listener's onClick, so the listener
        // sees it like a click on that view.
        final GestureDetector simeplGestureDetector = new GestureDetector( this.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null)
                    listener.onClick(rootView.findViewById(R.id.dummy));
                return true;
            }
        });
        // On a Chromebook the listener becomes the click handler directly, so it is read here and
        // setListener must run before the view is created. The touch path reads listener at each
        // tap instead.
        if (BaseActivity.isChromebook) {
            rootView.findViewById(R.id.dummy).setOnClickListener(listener);
        } else {
            rootView.findViewById(R.id.dummy).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    simeplGestureDetector.onTouchEvent(event);
                    // Each touch event also goes to vgAdvance, and its result is returned, so the
                    // dummy consumes the event only when vgAdvance does.
                    return rootView.findViewById(R.id.vgAdvance).onTouchEvent(event);
                }
            });
        }
        return rootView;
    }
    /**
     * Creates the shared instance on first use and returns the same one after that until
     * removeInstance or getNewInstance replaces it.
     */
    public static AdvanceSessionFragmentTab getInstance(){
        try {
            if (advanceSessionFragmentTab == null) {
                advanceSessionFragmentTab = new AdvanceSessionFragmentTab();
            }

            advanceSessionFragmentTab.setRetainInstance(true);
        } catch (Exception e) {
        }
        return advanceSessionFragmentTab;
    }
    public static AdvanceSessionFragmentTab getNewInstance(){
        advanceSessionFragmentTab = new AdvanceSessionFragmentTab();
        return advanceSessionFragmentTab;
    }
    public static void removeInstance(){
        advanceSessionFragmentTab = null;
    }
    /**
     * The charts are forwarded only once they have been found in onCreateView, so any chart that
     * is still null is skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(cvHRVLive != null)
            cvHRVLive.onCreate(savedInstanceState);
        if(cvCOTLive!= null)
            cvCOTLive.onCreate(savedInstanceState);
        if(cvPulseLive!= null)
            cvPulseLive.onCreate(savedInstanceState);
        if(cvSpectrumLive!= null)
            cvSpectrumLive.onCreate(savedInstanceState);
    }
    @Override
    public void onPause() {
        super.onPause();
        if(cvHRVLive != null)
            cvHRVLive.onPause();
        if(cvCOTLive!= null)
            cvCOTLive.onPause();
        if(cvPulseLive!= null)
            cvPulseLive.onPause();
        if(cvSpectrumLive!= null)
            cvSpectrumLive.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        if(cvHRVLive != null)
            cvHRVLive.onResume();
        if(cvCOTLive!= null)
            cvCOTLive.onResume();
        if(cvPulseLive!= null)
            cvPulseLive.onResume();
        if(cvSpectrumLive!= null)
            cvSpectrumLive.onResume();
        // Outside Chromebooks every label is set back to textColor on each resume.
        if(!BaseActivity.isChromebook){
            Hrv.setTextColor(getResources().getColor(R.color.textColor));
            COT.setTextColor(getResources().getColor(R.color.textColor));
            Spectrum.setTextColor(getResources().getColor(R.color.textColor));
            pulse.setTextColor(getResources().getColor(R.color.textColor));
            txttobpmsmall.setTextColor(getResources().getColor(R.color.textColor));
            txttobpmsmall1.setTextColor(getResources().getColor(R.color.textColor));
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();


        // Each chart is first removed from the application's sensor data listeners so it gets no
        // more data, and only then destroyed. The pulse chart is also removed from the pulse
        // listeners.
        if(cvHRVLive != null) {
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(cvHRVLive);
            cvHRVLive.onDestroy();
        }
        if(cvCOTLive!= null) {
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(cvCOTLive);
            cvCOTLive.onDestroy();
        }
        if(cvPulseLive!= null) {
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(cvPulseLive);
            ((IBApplication) getContext().getApplicationContext()).ibPulseListeners.remove(cvPulseLive);
            cvPulseLive.onDestroy();
        }
        if(cvSpectrumLive!= null) {
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(cvSpectrumLive);
            cvSpectrumLive.onDestroy();
        }
    }
    public void setListener(SessionFragment listener){
        this.listener = listener;
    }
}
