/*
 * Feeds 72 live beat intervals through the calculator's live-to-assessment conversion for an HRV
 * assessment, then checks the length of the resampled series and that the normalised coherence is
 * a real number.
 */
package com.renbevo.hmcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renbevo.hmbase.ChallengeLevels;
import com.renbevo.hmbase.IBI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// HMCalcImpl makes its 500 ms timer's Handler when built, so it needs a looper.
@RunWith(RobolectricTestRunner.class)
public class HrvAssessmentTest {

    @Test
    public void exactlyOneWindowOfResampledIbisGivesACoherence() {
        HMCalc hmcalc = new HMCalc(null, 0, HMCalc.AssessmentIFeelGender.Male, ChallengeLevels.Low, 0);
        IBI[] live = new IBI[72];
        for (int i = 0; i < live.length; i++) {
            // The intervals swing 900 ± 100 ms with a ten-beat period, so the 72 beats cover about
            // 64.8 s.
            live[i] = new IBI(900 + 100 * Math.sin(2 * Math.PI * 0.1 * i), IBI.IbiType.Live);
        }
        HMCalc.Assessment assessment = hmcalc.impl().convertLiveToAssessment(live, HMCalc.AssessmentType.HRV);

        assertEquals(128, hmcalc.impl().NPBResampled.size());
        assertFalse(Double.isNaN(assessment.normCoherence));
    }
}
