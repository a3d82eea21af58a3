package com.renbevo.hmcalc;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.renbevo.hmbase.ChallengeLevels;
import com.renbevo.hmbase.Elapsed;
import com.renbevo.hmbase.FiltObj;
import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;
import com.renbevo.hmbase.RBG;
import com.renbevo.hmbase.ResampleReturn;
import com.renbevo.hmbase.Score;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Fields are read and written without synchronization, and the 500 ms ticks run on the Handler's
 * thread, so the sampler queue fields are shared between those ticks and whoever calls
 * postFor500MSTimer.
 */
public class HMCalcImpl extends Activity {
    /**
     * Supplies the session type checked in doLiveToResample and the factories for Assessment and
     * IFeel result objects.
     */
    HMCalc hmcalc;
    /**
     * Selects the threshold row used when measure scores the live stream; the batch NPB analysis
     * uses the Low row instead.
     */
    public ChallengeLevels challenge;
    /**
     * Receives each paced point from handle500msTimer; when it is null both the posting and the
     * timer paths return at once, which is also the state of any copy made with the copy
     * constructor.
     */
    TimerEventNotifier eventNotifier;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * the 500 ms ticks run on that thread.
     */
    Handler  timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-arming before doing the work lets removeCallbacks inside handle500msTimer cancel
            // this fresh post and really stop the loop; re-arming afterwards would schedule one
            // more tick after the stop.
            timerHandler.postDelayed(this, 500L);
            // The result goes to handlerMsg, which stays null except on the tick where the idle
            // limit stops the timer.
            handlerMsg = handle500msTimer();
        }
    };

    public  static boolean rr500msStop;

    static private IBI internal;
    /**
     * Length of the spectrum stored in each Score: resampleToSpectrumAverage keeps this many
     * leading PSD bins from every chunk, and normalizedPsdToScore allocates a zero-filled array of
     * this size.
     */
    static final public int kSpectrumSize = 65;
    static final public int kSecondsBetweenScores = 5;

    /**
     * Buffer threshold for starting 500 ms delivery; postFor500MSTimer sets it to 3.0 and
     * handle500msTimer only ever adds to it.
     */
    Elapsed queueTimeTarget;

    /**
     * Switches the dump helpers on; resampleToSpectrumAverage sets it back to false after each
     * call.
     */
    boolean dumpit = false;
    final String TAG = new String("HMLog");
    /**
     * Index range printed by the dump helpers. filterOnlyPeaksInRange and addPwr take parameters
     * with the same names, which hide these fields inside those methods.
     */
    int endD = 1200;
    int startD = 0;
    /**
     * Consecutive 500 ms ticks that delivered no point; reset on each delivery and again when it
     * reaches 30.
     */
    public int rr500msCount = 0;
    /**
     * Copies only the configuration: challenge, age, gender, hmcalcArgs and the four flag fields.
     * Stream state, histories, queues and thresholds start fresh from the field initializers,
     * startScoreIBICount is 40, and eventNotifier stays null, so the 500 ms path of the copy does
     * nothing.
     */
    public HMCalcImpl(HMCalcImpl o) {
        hmcalc = o.hmcalc;
        challenge = o.challenge;
        age = o.age;
        gender = o.gender;
        hmcalcArgs = o.hmcalcArgs;
        applyCoherenceArtifact  = o.applyCoherenceArtifact ;
        filterInitialValues = o.filterInitialValues;
        generate500msEvents = o.generate500msEvents;
        handleGaps = o.handleGaps;

        hmcalcArgs = o.hmcalcArgs;
    }

    /**
     * hmcalcArgs is read as bit flags, so for example 5 (binary 101) turns on
     * applyCoherenceArtifact and handleGaps and leaves filterInitialValues and generate500msEvents
     * off. startScoreIBICount starts at 40 and can be changed later with setStartScoreCount.
     */
    public HMCalcImpl(TimerEventNotifier  eventNotifier, HMCalc hmCalc, int age_, HMCalc.AssessmentIFeelGender gender_, ChallengeLevels challenge_, int hmcalcArgs_) {
        startScoreIBICount = 40;
        hmcalc = hmCalc;
        challenge = challenge_;
        age = age_;
        gender = gender_;
        hmcalcArgs = hmcalcArgs_;
        // bit flags: 1 = coherence artifact, 2 = filter initial values, 4 = handle gaps, 8 = 500ms events
        applyCoherenceArtifact  = ((hmcalcArgs&1) != 0);
        filterInitialValues = ((hmcalcArgs&2) != 0);
        generate500msEvents = ((hmcalcArgs&8) != 0);
        handleGaps = ((hmcalcArgs&4) != 0);
        this.eventNotifier = eventNotifier;
   }

    /**
     * Bin offsets for the spectral scoring: Above sets the range summed above the peak, Below the
     * gap left under it, and Bins the first bin counted, with index Bins.First - 1 being the bin
     * that analyze and leftNormPSD zero.
     */
    public class K {
        public class Above {
            /**
             * normalizedPsdToScore sums from two bins above the peak up to bin 64, which addPwr
             * then cuts at its own upper limit.
             */
            static final int First = 2;
            static final int Second = 64;
        }

        public class Below {
            static final int First = 1;
            /**
             * doPoverB ends its below-peak sum this many bins under the peak.
             */
            static final int Second = 2;
        }

        public class Bins {
            static final int First = 1;
            static final int Second = 1;
        }
    }

    /**
     * Fixed-length array of doubles with element-wise arithmetic; each arithmetic method builds a
     * new vector and leaves both operands unchanged.
     */
    protected class ComputeVector {
        public ComputeVector(int length_) {
            vals = new double[length_];
            length = length_;
        }
        /**
         * Keeps a reference to the caller's array rather than a copy, so later writes through
         * either are seen by both.
         */
        public ComputeVector(double[] v) {
            vals = new double[v.length];
            vals = v;
            length = v.length;
        }
        /**
         * The result length is r.length and this.vals is indexed with r's indices, so this vector
         * must be at least as long as r or ArrayIndexOutOfBoundsException is thrown.
         */
        public ComputeVector add(ComputeVector r) {
            int i;
            ComputeVector rVect = new ComputeVector(r.length);
            for (i = 0; i < r.vals.length; i++) {
                rVect.vals[i] = this.vals[i] + r.vals[i];
            }
            return rVect;
        }
        /**
         * On a length mismatch returns an empty vector instead of throwing, so the caller sees
         * length 0 rather than an error.
         */
        public ComputeVector subtract(double[] r) {
            int i;
            if (r.length != vals.length) {
                return new ComputeVector(0);
            }
            ComputeVector rVect = new ComputeVector(r.length);
            for (i = 0; i < r.length; i++) {
                rVect.vals[i] = this.vals[i] - r[i];
            }
            return rVect;
        }
        public ComputeVector add(double r) {
            int i;
            ComputeVector rVect = new ComputeVector(vals.length);
            for (i = 0; i < vals.length; i++) {
                rVect.vals[i] = this.vals[i] + r;
            }
            return rVect;
        }
        /**
         * Same mismatch rule as subtract: unequal lengths give an empty vector, whose sum is 0.
         */
        public ComputeVector multiply(ComputeVector r) {
            int i;
            if (r.length != this.vals.length) {
                return new ComputeVector(0);
            }
            ComputeVector rVect = new ComputeVector(r.length);
            for (i = 0; i < r.length; i++) {
                rVect.vals[i] = this.vals[i] * r.vals[i];
            }
            return rVect;
        }
        public ComputeVector multiply(double r) {
            int i;
            ComputeVector rVect = new ComputeVector(vals.length);
            for (i = 0; i < vals.length; i++) {
                rVect.vals[i] = this.vals[i] * r;
            }
            return rVect;
        }
        /**
         * An empty vector sums to 0.
         */
        public double sum() {
            int i;
            double rVal = 0;
            for (i = 0; i < vals.length; i++) {
                rVal += vals[i];
            }
            return rVal;
        }
        /**
         * vals and length are set together by the constructors; code that swaps vals directly, as
         * resampleToSpectrumAverage does, must keep the new array the same length.
         */
        public double[] vals;
        public int length;
    }
    /**
     * One row of scoring thresholds: normalizedPsdToScore calls a result Red below medium, Blue
     * from medium up to high, and Green at or above high. Rows are picked by the ChallengeLevels
     * ordinal, not by the challenge field.
     */
    class RBGThreshold {
        public RBGThreshold(ChallengeLevels challenge_, double medium_, double high_) {
            challenge = challenge_;
            medium = medium_;
            high = high_;
        }
        ChallengeLevels challenge;
        double medium;
        double high;
    }

    /**
     * Adds to the base MHRR values the time and IBI of each alternating minimum and maximum that
     * liveToMHRR pairs up; that method appends to all four vectors together, so element i of each
     * describes the same pair.
     */
    public class MhrrValsInternal extends HMCalc.MhrrVals {
        MhrrValsInternal() {}
        /**
         * Assigns the source's Vector references, so the copy and the source share the same four
         * vectors.
         */
        MhrrValsInternal(MhrrValsInternal mhrrValsInternal) {
            super(mhrrValsInternal);
            xMin = mhrrValsInternal.xMin;
            xMax = mhrrValsInternal.xMax;
            yMin = mhrrValsInternal.yMin;
            yMax = mhrrValsInternal.yMax;
        }
        Vector<Elapsed> xMin = new Vector<Elapsed>();   // range time in Elapsed
        Vector<Elapsed> xMax = new Vector<Elapsed>();   // range time in Elapsed
        Vector<IBI> yMin = new Vector<IBI>();           // IBI at min values
        Vector<IBI> yMax = new Vector<IBI>();           // IBI at max values
    }

    /**
     * Running state for one resampled stream: doLiveToResample updates the live-side fields, and
     * measure and analyze update the scoring fields. convertLiveToAssessment builds a separate
     * instance for NPB analysis, so analyze's updates for that case land there.
     */
    class ResampleStream {
        /**
         * Number of IBIs passed to measure; compared with startScoreIBICount to decide when to
         * score.
         */
        int measureCnt = 0;
        /**
         * Carried between analyze calls: achievement adds up each coherence score and
         * accumRGBScore follows the Red/Blue/Green steps, so every score builds on the one before.
         */
        double achievement  = 0;
        double coherence  = 0;
        int accumRGBScore = 0;
        /**
         * Every live IBI accepted by doLiveToResample, in arrival order.
         * addLiveIbiForStressAssessment appends to the same vector, so using both paths on one
         * instance mixes their data.
         */
        Vector<IBI> liveIbis = new Vector<IBI>();
        /**
         * Running mean and deviation of valid live IBIs, used as delta in the spike check.
         */
        StdDevRet stdDevAccumulator = new StdDevRet();
        /**
         * Time of the last resampled point emitted; each emitted point advances it by one resample
         * interval.
         */
        public Elapsed totalResampledTime = new Elapsed();
        /**
         * Sum of the live IBIs already used as interpolation targets; it stays one IBI behind the
         * live vector until a flush.
         */
        public Elapsed totalLiveTime = new Elapsed();
        /**
         * Value of the latest valid live IBI processed. It is the start value of the next
         * interpolation, and a zero count marks the first pass.
         */
        public IBI lastLiveIBI = new IBI();
        /**
         * Holds the most recent 128 IBIs passed to measure; analyze reads its slots directly.
         */
        IBIQueue resampledIBIs = new IBIQueue();
        /**
         * Time of the live point that starts the current interpolation; it only moves when
         * resamplePoints yields usable points.
         */
        public Elapsed lastLiveSubmittedToResample;

        public ResampleStream() {
            measureCnt = 0;
            achievement  = 0;
            accumRGBScore = 0;
            coherence  = 0;
            lastLiveSubmittedToResample = new Elapsed();
            liveIbis.clear();
        }
    }
    MhrrValsInternal makeMhrrValsInternal() {
        return new MhrrValsInternal();
    }
    /**
     * Statistics filled either all at once by stdDev or incrementally by the stdDevFilter
     * overloads; the incremental form keeps cnt, sum and sq_sum_diffs between calls.
     */
    public class StdDevRet {
        public double  stdDev = 0;
        public double  mean = 0;
        public double  sum = 0;
        public int     cnt = 0;
        public double  sq_sum_diffs = 0;
    }

    Point    sampleP = new Point();
    /**
     * Its validity decides, in handle500msTimer, whether queued point values also raise
     * queueTimeTarget; nothing in this class changes it.
     */
    IBI      sampleIBI = new IBI();
    IBI      cIbi = new IBI(500.0);
    final double pi = Math.PI;

    public boolean applyCoherenceArtifact   = false;
    public boolean filterInitialValues      = false;
    public boolean handleGaps               = false;

    public boolean generate500msEvents      = false;
    public int     hmcalcArgs               = 0;
    public int     age                      = 0;
    HMCalc.AssessmentIFeelGender gender = HMCalc.AssessmentIFeelGender.Female;

    /**
     * Live time that must be exceeded before doLiveToResample starts testing for spikes.
     */
    Elapsed startScoreTime = new Elapsed(20.0);

    /**
     * Amount of leading live data dropped so far by isInitialValuesFiltered.
     */
    Elapsed sumInitialIgnoredIbis = new Elapsed(0.0);
    /**
     * Quota of leading data to drop; each dropped artifact IBI raises it by its own length.
     */
    Elapsed targetSumInitialIgnoredIbis = new Elapsed(3.0);


    ////////////////////////////// start 500ms sampler stuff/////////////////////////////////////////////////////
    Vector<Point> sampledTimerQueue         = null;
    /**
     * Buffered amount rebuilt by handle500msTimer from the queued point times and compared with
     * queueTimeTarget before delivery starts.
     */
    Elapsed       queueTime                 = new Elapsed();
    /**
     * Time of the last point moved from sampledTimerQueue into rr500ms; zero until delivery
     * starts.
     */
    Elapsed       sessionTime               = new Elapsed();
    /**
     * Points waiting to be handed out, one per 500 ms tick.
     */
    ResampleReturn rr500ms                  = new ResampleReturn();
    /**
     * Filter that each delivered point's IBI passes through; replaced by a fresh one when the
     * sampler first starts.
     */
    FiltObj filtObj = new FiltObj();
    String handlerMsg = null;
////////////////////////////// end 500ms sampler stuff /////////////////////////////////////////////////////

    private ResampleReturn resampleReturn = ResampleReturn.makeResampleReturn();
    /**
     * Live resampling and scoring state shared by liveToResample, doLiveToResample, measure and
     * the stress helpers.
     */
    ResampleStream resampleStream = new ResampleStream();

    /**
     * Result pair of neighborPolicy: the IBIs with spikes turned into coherence artifacts, and how
     * many were turned.
     */
    class NH {
        public NH (IBI[] v_, int badCnt_) {
            v           = v_;
            badCnt  = badCnt_;
        }
        public IBI[] v;
        public int   badCnt;
    }


    /**
     * Rounds to two decimals by adding 0.5 and truncating with the int cast: 1.2345 gives 123.95,
     * then 123, then 1.23. The cast truncates toward zero, so -1.236 gives -123.1, then -123, then
     * -1.23.
     */
    public static double roundTo100(double v) {
        v = (int)(v * 100 + 0.5) / 100.0;
        return v;
    }
    /**
     * Frequency width of one bin for an array of a entries, 2 / a: 128 entries give 0.015625.
     */
    static final double HertzPerBin(int a) {
        return 1.0 / (a / 2.0);
    }

    /**
     * Returns an array of v's length holding v[i] only where v[i] is strictly above both
     * neighbours and startD <= i <= endD; every other entry is 0.
     */
    double[]  filterOnlyPeaksInRange(double v[], int startD, int endD) {
        double result[] = new double[v.length];
        // Only the lower half is scanned, which also keeps i + 1 inside the array; a plateau of
        // equal values is not a peak.
        for (int i = 1; i < v.length/2; i++) {
            if ((v[i-1] < v[i]) && (v[i] > v[i+1])) {
                if ((startD <= i) && (i <= endD)) {
                    result[i] = v[i];
                }
            }
        }
        return result;
    }

    /**
     * With a 128-entry PSD (0.015625 per bin), the band after findPeak's int cast is bins 5 to 24
     * for NPB and bins 2 to 17 for every other type.
     */
    double PeakStartHz(HMCalc.AssessmentType a) {
        return (a == HMCalc.AssessmentType.NPB) ? 0.078125 : 0.03125;
    }
    double PeakEndHz(HMCalc.AssessmentType a) {
        return (a == HMCalc.AssessmentType.NPB) ? 0.375 : 0.265625;
    }
    /**
     * Picks the highest local peak inside the assessment type's band by zeroing everything else
     * with filterOnlyPeaksInRange and taking the index of the largest remaining value.
     */
    protected int findPeak(double[] v, HMCalc.AssessmentType assessmentType) {
        int peakStartD = (int)(PeakStartHz(assessmentType)/HertzPerBin(v.length));
        int peakEndD = (int)(PeakEndHz(assessmentType)/HertzPerBin(v.length));
        double[] psdPeak = filterOnlyPeaksInRange(v, peakStartD, peakEndD);
        // Ties keep the lower index, and when no peak lies in the band every entry is 0 and the
        // result is index 0.
        int maxi = 0;
        for (int ii = 1; ii < psdPeak.length; ++ii) {
            if (psdPeak[maxi] < psdPeak[ii]) {
                maxi = ii;
            }
        }
        return maxi;
    }
    /**
     * Sums v[startD] through v[endD] inclusive after clamping. Bins at or above round(0.4 /
     * HertzPerBin(v.length)) are cut, so with 128 entries the cut is round(25.6) = 26 and endD
     * becomes at most 25. A negative startD becomes 0, and a range that ends before it starts sums
     * to 0.
     */
    double  addPwr(double[] v, int startD, int endD) {
        double tot=0;
        // bins above 0.4 Hz are never summed
        int eEnd  = (int)Math.round(0.4/HertzPerBin(v.length));

        if (endD >= eEnd) {
            endD = eEnd - 1;
        }
        if (startD < 0) {
            startD = 0;
        }
        // The length check also stops the loop on short arrays where the cut lies past the end.
        for(int ii=startD; ii<endD+1 && ii < v.length; ++ii) {
            tot += v[ii];
        }
        return tot;
    }
    /**
     * Ratio of the peak power to the power below it, summed from bin Bins.First to two bins under
     * the peak; for a peak at bin 10 that is bins 1 through 8.
     */
    double  doPoverB(int peakIndex, double[] v, double peakV) {
        int b = peakIndex - K.Below.Second;
        // A peak at bin 2 or lower leaves no bins below it to sum, and the ratio is taken as 1.
        if (b <= 0) {
            return 1;
        }

        // The denominator is floored at 1.0, so a lower band summing below 1.0 leaves the ratio
        // equal to peakV.
        return peakV/Math.max(addPwr(v, K.Bins.First, b), 1.0);
    }
    /**
     * Scores one PSD. The power of the peak bin and its two neighbours is compared with the power
     * above and below it, the product of the two ratios is raised to the 1.08 power, and the
     * result is placed in the Red/Blue/Green bands of the chosen threshold row.
     */
    Point  normalizedPsdToScore(double[] v,
                                ChallengeLevels      threshi,
                                double       ach,
                                int          accumRGB,
                                Elapsed t,
                                HMCalc.AssessmentType assessmentType) {

        int      maxi     = findPeak(v, assessmentType);
        // Bins maxi - 1 to maxi + 1; when maxi is 0 the lower bin is clamped away by addPwr.
        double  peakPower = addPwr(v, maxi-1, maxi+1);
        // Power above the peak, starting two bins up, again floored at 1.0. With 128 bins a peak
        // at 24 or higher leaves the upper sum empty, and the ratio is then peakPower itself.
        double  enRatio   = peakPower / Math.max(addPwr(v, maxi+K.Above.First, K.Above.Second), 1.0);
        double  poverb    = doPoverB(maxi, v, peakPower);
        // exp of 1.08 times the log is the product raised to 1.08: a product of 4 gives ln 4 =
        // 1.386, times 1.08 = 1.497, so top is about 4.47. A product of 0 makes the log negative
        // infinity and top 0.
        double  elab      =  Math.log(poverb*enRatio) * 1.08;
        double  top       = Math.exp(elab);

        RBG     rgb;

        // With the Normal row (0.9 and 7.0), a top of 4.47 is Blue.
        if (top < thresholds[threshi.ordinal()].medium) {
            rgb = RBG.Red;
        } else if (top < thresholds[threshi.ordinal()].high) {
            rgb = RBG.Blue;
        } else {
            rgb = RBG.Green;
        }

        int aRgb;

        // Red lowers accumRGB by 1 unless it is already 0 or less, Blue adds 1 and Green adds 2.
        if (rgb == RBG.Red) {
            aRgb = accumRGB > 0 ? accumRGB - 1 : accumRGB;
        } else if (rgb == RBG.Blue) {
            aRgb = accumRGB + 1;
        } else if (rgb == RBG.Green) {
            aRgb = accumRGB + 2;
        } else {
            aRgb = accumRGB;
        }

        // ln(1 + top) is 0 for a top of 0 and grows slowly: a top of 4.47 gives about 1.70, which
        // is also added to the running achievement.
        double coherenceScore  = Math.log(1.00 + top);
        // Score takes the colour, the accumulated colour score, the entrainment (top), the
        // coherence score, the achievement and a spectrum; the spectrum here is all zeros, and
        // measure replaces it with an averaged one.
        Score score = new Score(rgb, aRgb, top, coherenceScore, ach + coherenceScore, new double[kSpectrumSize]);
        return new Point(t, score);
    }

    RBGThreshold tmp = new RBGThreshold(ChallengeLevels.Low, 1.0, 1.0);
    /**
     * Indexed by ChallengeLevels ordinal, so entry i must be the row for the level whose ordinal
     * is i. In every row medium is below high, which the Red/Blue/Green test depends on.
     */
    RBGThreshold[] thresholds =     new RBGThreshold[] {
            new RBGThreshold(ChallengeLevels.Low,       0.6, 1.5),
            new RBGThreshold(ChallengeLevels.Normal,    0.9, 7.0),
            new RBGThreshold(ChallengeLevels.High,      5.0, 55.0),
            new RBGThreshold(ChallengeLevels.Highest,   55.0, 400.0),};

    /**
     * Fixed-capacity queue of the most recent 128 IBIs in arrival order; slots past count() stay
     * null until first filled or cleared.
     */
    class IBIQueue {
        public IBI[] ibis = new IBI[128];
        private int cnt = 0;

        public IBIQueue() {
        }

        public IBI at(int i) {
            return ibis[i];
        }
        /**
         * Appends while fewer than 128 are held. Once the queue is full, every entry moves down
         * one slot, dropping the oldest, and the new one goes in slot 127, so each add on a full
         * queue costs 127 copies.
         */
        public void add(IBI ibi) {
            if (cnt < 128) {
                ++cnt;
            } else {
                for (int i = 0; i < 128 - 1; i++) {
                    ibis[i] = ibis[i+1];
                }
            }
            ibis[cnt-1] = ibi;
        }
        public int count() {
            return this.cnt;
        }
        public void clear() {
                for (int i = 0; i < 128; i++) {
                    ibis[i] = new IBI(0.0);
                }
        }
        @Override
        public String toString() {
            String r = new String();
            for (IBI e : ibis) {
                if (e == null) { continue; }
                if (e.count() >0)
                    r += String.format("%.1f ", e.count());
            }
            r += "(" + cnt + ")";
            return r;
        }
    }
    /**
     * Filter to convert liveIBIs to  sampledScaledIBIs.
     *
     * We consume a live queue of IBIs from live sources, and feed a sampled, scaled
     * stable queue of IBIs.
     */
    public ResampleReturn liveToResample(IBI dbIbi, boolean flush) {
        // Entry point for one live IBI without a timestamp. While the leading stretch is being
        // dropped, the result is marked bIgnore and nothing is resampled; otherwise the value goes
        // to doLiveToResample with the caller's flush flag.
        if (isInitialValuesFiltered(dbIbi)) {
            ResampleReturn rr = new ResampleReturn();
            rr.bIgnore = true;
            // it's being ignored so drop it from the assessment's live IBIs as well
            if (assessmentLiveIBIs.size() > 0) {
                assessmentLiveIBIs.remove(0);
            }
            return rr;
        }
        return doLiveToResample(dbIbi, flush);
    }

    boolean isInitialValuesFiltered (IBI dbIbi) {
        // Decides whether dbIbi falls inside the leading stretch to drop, and records it if so,
        // which means it must run exactly once per incoming IBI. The test runs before dbIbi is
        // added, so the IBI that carries the dropped total past the target is itself still
        // dropped. When filterInitialValues is false nothing is dropped or recorded.
        boolean rVal =   (filterInitialValues == true) && (sumInitialIgnoredIbis.count() <= targetSumInitialIgnoredIbis.count());

        if (rVal) {
            if (dbIbi.isArtifact()) {
                // An artifact raises the target by the same amount it adds to the dropped total,
                // so dropped artifacts leave the amount of other data still to drop unchanged.
                targetSumInitialIgnoredIbis.add(dbIbi);
            }
            sumInitialIgnoredIbis.add(dbIbi);
        }
        return rVal;
    }

    /**
     * Timestamped entry point. Before passing dbIbi on, it compares the given time with the sum of
     * live IBIs already accepted and, if they differ, first resamples an out-of-range IBI covering
     * the difference.
     */
    public ResampleReturn liveToResample(IBI dbIbi, Elapsed time, boolean flush) {
        ResampleReturn rr = new ResampleReturn();

        if (isInitialValuesFiltered(dbIbi)) {
            rr.bIgnore = true;
            if (assessmentLiveIBIs.size() > 0) {
                assessmentLiveIBIs.remove(0);
            }
            return rr;
        }

        // a gap between the accumulated live time and the given time is inserted as an out-of-range IBI
        double d = Math.abs(accumulate(resampleStream.liveIbis) - time.toIBI().count());
        // The gap is an absolute difference, so a time behind the accumulated total also inserts a
        // positive gap. For example, an accumulated 10000 against a time of 11500 in IBI counts
        // inserts a gap IBI of 1500; differences of 1.0 or less are ignored.
        if (d > 1.0) {
            rr = liveToResample(new IBI(d, IBI.IbiType.Live, IBI.ArtifactType.OutOfRange), flush);
        }
        // The gap result, if any, becomes rr and the real IBI's points are added after it, so gap
        // points come first. The gap IBI also goes through isInitialValuesFiltered and can be
        // dropped.
        rr.add(liveToResample(dbIbi, flush));


        return rr;
    }

    /**
     * Cancels any pending 500 ms tick; postFor500MSTimer will not post again once
     * sampledTimerQueue exists.
     */
    public void stopTimers() {
        System.out.println("Stop Timers");
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Appends one live IBI and resamples up to the previous one. count is taken before the append,
     * so elementAt(count) is the IBI before the new one and elementAt(count + 1) is the new one.
     * Working one IBI behind lets the spike check see the IBI after the one it judges; a flush
     * call with a zero IBI appends nothing, so count then points at the newest IBI and it gets
     * resampled too.
     */
    public ResampleReturn doLiveToResample(IBI unfilteredIBI, boolean flush) {
        ResampleReturn rr = new ResampleReturn();
        int      count = resampleStream.liveIbis.size() - 1;
        IBI qualifiedLiveIBI = unfilteredIBI;

        // Zero or negative values are discarded unless flushing; a flush call passes a zero IBI
        // only to drain.
        if (!flush && qualifiedLiveIBI.count() <= 0.0) {
            return rr;
        }
        // A zero IBI is never appended, which is what lets the flush call reach the last real IBI.
        if (qualifiedLiveIBI.count() != 0.0) {
            rr.qualifiedLiveIBI = qualifiedLiveIBI;
            resampleStream.liveIbis.addElement(qualifiedLiveIBI);
        }

        // Wait until two live samples.
        // We need two to know the slope, and hence what values to resample.
        //
        if (resampleStream.liveIbis.size() == 1) {
            return rr;
        }

        // Includes the IBI just appended. After the second append, the code below resamples the
        // first IBI.
        Elapsed  liveTime        = new IBI(accumulate(resampleStream.liveIbis)).toElapsed();

        // Spike marking runs only in Assessment sessions with applyCoherenceArtifact set, and only
        // for a positive new IBI, because elementAt(count + 1) below must exist.
        if (hmcalc.sessionType == HMCalc.SessionType.Assessment && qualifiedLiveIBI.count() > 0 && applyCoherenceArtifact ) {
            // The running statistics take in every valid new IBI, even before the 20.0 start time
            // is passed.
            stdDevFilter(qualifiedLiveIBI, resampleStream.stdDevAccumulator);
            // size > 6 means count is at least 5, so indexes count - 4 through count + 1 all
            // exist.
            if (liveTime.count() > startScoreTime.count()
                    && resampleStream.liveIbis.elementAt(count).isValid()
                    && resampleStream.liveIbis.size() > 6
                    ) {
                double ringAvg = 0;
                for (int ii = count - 4; ii < count; ++ii) {
                    ringAvg += resampleStream.liveIbis.elementAt(ii).count();
                }
                ringAvg /= 4.0; // average of the 4 entries before the current one
                // The IBI judged is the previous one, elementAt(count), with elementAt(count - 1)
                // and the new IBI as neighbours and the running standard deviation as delta.
                if (applyCoherenceArtifact &&
                        neighborCheckOneIBI(ringAvg,
                                resampleStream.liveIbis.elementAt(count -1),
                                resampleStream.liveIbis.elementAt(count),
                                resampleStream.liveIbis.elementAt(count + 1),
                                resampleStream.stdDevAccumulator.stdDev)) {
                    resampleStream.liveIbis.set(count, (resampleStream.liveIbis.elementAt(count).toCoherenceArtifact()));
                }
            }
        }

        //
        // Take the slope between the previous live IBI and this one and interpolate intermediate sampled IBI points.
        //
        IBI lastLiveIBI = resampleStream.liveIbis.elementAt(count);
        // The first pass happens while lastLiveIBI still has a zero count: one point is emitted
        // for the IBI being resampled, at a time equal to its own duration, and both clocks start
        // from there.
        if (resampleStream.lastLiveIBI.count() == 0.0) {
            // first time thru.
            rr.set(new Point(lastLiveIBI.toElapsed(), lastLiveIBI.toResample()));
            resampleStream.totalResampledTime = lastLiveIBI.toElapsed();
            resampleStream.lastLiveSubmittedToResample = resampleStream.totalResampledTime;
        } else {
            // Interpolation runs from the last anchor, at the stored anchor time with the last
            // valid value, to the end of the IBI being resampled.
            Point prevLive = new Point(resampleStream.lastLiveSubmittedToResample, resampleStream.lastLiveIBI);

            // Its time is totalLiveTime plus this IBI's duration because totalLiveTime is only
            // advanced after this block; advancing it earlier would count the IBI twice.
            Point  newLive = new Point(new Elapsed(resampleStream.totalLiveTime.count() + lastLiveIBI.toElapsed().count()), lastLiveIBI);

            IBI.ArtifactType freshArtifact = IBI.ArtifactType.OK;
            if (resampleStream.totalLiveTime.minus(resampleStream.lastLiveSubmittedToResample).count() > 0.200) { // if more than 200ms apart, use the previous live IBI's artifact type.
                freshArtifact = resampleStream.liveIbis.elementAt(count-1).getArtifact();
            }

            // Grid times continue from totalResampledTime, so the spacing stays even across calls
            // however long each live IBI is.
            Point resamplePoints[] = resamplePoints(prevLive, newLive, resampleStream.totalResampledTime, freshArtifact);
            if (resamplePoints.length != 0) {
                // Points are used only when the first one is positive. Otherwise, as with an empty
                // result, the anchor time stays put and the next call interpolates across the
                // longer span from the old anchor.
                if (resamplePoints[0].ibi().count() > 0)
                {
                    resampleStream.lastLiveSubmittedToResample = newLive.t();
                    for (Point p : resamplePoints) {
                        rr.set(p);
                        // Moves one interval per emitted point, which keeps totalResampledTime
                        // equal to the time of the last point.
                        resampleStream.totalResampledTime = resampleStream.totalResampledTime.plus(IBI.kResampleIbiInterval.toElapsed());
                    }
                }
            }
        }
        // Advanced by the IBI just resampled whether or not points came out.
        resampleStream.totalLiveTime = resampleStream.totalLiveTime.plus(lastLiveIBI.toElapsed());
        // Invalid IBIs advance live time but do not become the next start value, so the next
        // interpolation starts from the last valid value.
        if (lastLiveIBI.isValid()) {
            resampleStream.lastLiveIBI = lastLiveIBI;
        }
        // Flushing with a real IBI recurses once with a zero IBI and flush set. That call appends
        // nothing, resamples the final IBI held back by the one-behind scheme, and its own zero
        // value stops any further recursion.
        if (flush && (qualifiedLiveIBI.count() != 0.0)) {
            ResampleReturn r = doLiveToResample(new IBI(0.0), true);
            while (r.more()) {
                rr.set(r.pop());
            }
        }
        return rr;
    }

    /**
     * True when v and xi lie on the same side of s, i.e. s is a local peak or trough.
     */
    static boolean makesPoint(double s, double v, double xi) {
        // For example, s 900 with neighbours 790 and 805 is a peak, s 800 between 790 and 805 is
        // not, and a value equal to either neighbour does not count.
        return ((v < s) && (xi < s)) || ((v > s) && (xi > s));
    }

    static boolean outsideRange(double eHat, double t, double delta) {
        // Strictly greater than delta, so a difference of exactly delta is still inside the range.
        return Math.abs(eHat - t) > delta;
    }
    /**
     * For example, with eHat 800 and delta 30, ibi1 900 between 790 and 805 is flagged: it is 100
     * from the average (over 60), it is a peak, and it is 95 from ibi2 (over 30). An ibi2 close to
     * ibi1, or an invalid ibi1, clears it.
     */
    static boolean neighborCheckOneIBI(double eHat, IBI ibi, IBI ibi1, IBI ibi2, double delta) {
        // ibi1 is suspect when it is far from the running average and forms a spike against its neighbors.
        return (ibi1.isValid()) && outsideRange(ibi1.count(), eHat, 2.0*delta)&& makesPoint(ibi1.count(), ibi.count(), ibi2.count()) && outsideRange(ibi2.count(), ibi1.count(), delta);
    }

    /**
     * Linearly interpolates sampled IBIs between prevLive and lastLivePlus1.
     */
    Point[] resamplePoints(Point prevLive, Point lastLivePlus1, Elapsed prevTotalResampledTime, IBI.ArtifactType maybeNewArt) {
        // Returns the grid points strictly after prevTotalResampledTime and strictly before
        // lastLivePlus1's time, one resample interval apart. Each point is valued on the straight
        // line through the two live points and tagged Sampled with maybeNewArt.
        List<Point> result = new ArrayList<Point>();

        // An invalid target yields a single placeholder point rather than an empty array.
        if (!lastLivePlus1.ibi().isValid()) {
            return new Point[] {new Point(new Elapsed(), new IBI())};
        }

        // Slope in value per time unit, with both differences measured as IBI counts: from 800 at
        // time 0 to 900 at time 1000 the slope is 0.1, so a grid time of 500 gets 850.
        double mi = (lastLivePlus1.ibi().minus(prevLive.ibi())).count()/
                (lastLivePlus1.t().minus(prevLive.t()).toIBI().count());

        Elapsed t = prevTotalResampledTime.plus(IBI.kResampleIbiInterval.toElapsed());

        // A grid time equal to the end time is left for the next call, which starts from the
        // advanced totalResampledTime.
        while (t.count() < lastLivePlus1.t().count()) {
            IBI ibi = new IBI(mi*t.minus(prevLive.t()).toIBI().count() + prevLive.ibi().count(), IBI.IbiType.Sampled, maybeNewArt);
            Point tmp = new Point(t, ibi);
            result.add(tmp);
            t.add(IBI.kResampleIbiInterval);
        }
        return result.toArray(new Point[result.size()]);
    }

    /**
     * Snapshot array of the live vector; later appends don't change it, though the IBI objects
     * themselves are shared.
     */
    public IBI[] getStressLiveIBIs() {
        IBI sv[] = new IBI[resampleStream.liveIbis.size()];
        return resampleStream.liveIbis.toArray(sv);
    }

    /**
     * Shares resampleStream.liveIbis with doLiveToResample. The return value is the trimmed
     * session duration over 64.0, so 32.0 gives 0.5, and it is not capped at 1.
     */
    public double addLiveIbiForStressAssessment(IBI ibi) {
        resampleStream.liveIbis.add(ibi);
        Elapsed      duration = sessionDuration(resampleStream.liveIbis);
        double       complete = duration.count() / 64.0;
        return complete;
    }

    /**
     * Same fraction for the NPB list, which liveToResample shortens as it drops leading IBIs.
     */
    double addLiveIbiForNPBAssessment(IBI ibi) {
        assessmentLiveIBIs.add(ibi);
        return sessionDuration(assessmentLiveIBIs).count() / new Elapsed(64.0).count();
    }

    /**
     * Duration from the first valid IBI to the last valid one inclusive, with invalid entries
     * between them still counted. For [invalid, 800, invalid 300, 900, invalid] the sum is 2000,
     * and an array with no valid IBI gives 0.
     */
    public  static Elapsed sessionDuration(IBI[] liveIBIs) {
        int startIndex = -1;
        int endIndex = -1;

        for ( int i = 0; i < liveIBIs.length; ++i ) {
            if (liveIBIs[i].isValid()) {
                startIndex = i;
                break;
            }
        }
        if (-1 == startIndex) {
            return new Elapsed(0.0);
        }

        for ( int l = liveIBIs.length - 1; l >= 0; --l ) {
            if (liveIBIs[l].isValid()) {
                endIndex = l;
                break;
            }
        }
        IBI usableLiveIBIs[] = new IBI[endIndex - startIndex + 1];
        for (int i = startIndex; i <= endIndex; ++i) {
            usableLiveIBIs[i - startIndex] = liveIBIs[i];
        }
        return (new IBI(accumulate(usableLiveIBIs)).toElapsed());
    }
    /**
     * Vector form of the same trimming and summing.
     */
    public  static Elapsed sessionDuration(Vector<IBI> liveIBIs) {
        int startIndex = -1;
        int endIndex = -1;

        for ( int i = 0; i < liveIBIs.size(); ++i ) {
            if (liveIBIs.get(i).isValid()) {
                startIndex = i;
                break;
            }
        }
        if (-1 == startIndex) {
            return new Elapsed(0.0);
        }

        for ( int l = liveIBIs.size() - 1; l >= 0; --l ) {
            if (liveIBIs.get(l).isValid()) {
                endIndex = l;
                break;
            }
        }
        IBI usableLiveIBIs[] = new IBI[endIndex - startIndex + 1];
        for (int i = startIndex; i <= endIndex; ++i) {
            usableLiveIBIs[i - startIndex] = liveIBIs.get(i);
        }
        return (new IBI(accumulate(usableLiveIBIs)).toElapsed());
    }

    /**
     * Root mean square of successive differences: 800, 820, 790 gives differences -20 and 30, a
     * mean square of 650 and a result of about 25.5. One IBI gives 0/0, NaN, and an empty array
     * throws NegativeArraySizeException.
     */
    double rmssd(IBI[] v) {
        int int_len = v.length - 1;
        double[] ires = new double[int_len];

        for (int i = 0; i < v.length - 1; ++i) {
            ires[i] = v[i].count() - v[i+1].count();
        }
        double quo = 0;
        for (int i = 0; i < int_len; ++i) {
            quo += (ires[i] * ires[i]);
        }
        return Math.sqrt(quo / int_len);
    }

    public double[] resampleToSpectrumAverage(IBI[] v) {


        // Chunks are min(length, 128) long and don't overlap, so an input shorter than 128 is a
        // single chunk. v must not be empty, since a chunk length of 0 would never advance s.
        int stepDelta = Math.min(v.length, 128);
        int end = Math.max(stepDelta, v.length);
        int step_cnt = 0;
        ComputeVector acc = new ComputeVector(kSpectrumSize);

        // With 300 IBIs the chunks start at 0 and 128; 256 + 128 passes 300, so the last 44 are
        // not used and step_cnt is 2.
        for (int s = 0; (s + stepDelta) <= end; s += stepDelta, ++step_cnt) {
            IBI smVect[] = Arrays.copyOfRange(v, s, s + stepDelta );
            double[] psd = convertResampleToNormalizedPsd(smVect);
            // deWindow pads every chunk to at least 128 values, so each PSD is long enough for the
            // first kSpectrumSize bins to exist.
            double[] win  = Arrays.copyOfRange(psd, 0, kSpectrumSize);

            ComputeVector v1 = new ComputeVector(kSpectrumSize);

            v1.vals = win;
            acc = acc.add(v1);
        }
        dumpit = false;
        // Dividing the summed spectra by step_cnt gives their element-wise mean.
        acc = acc.multiply(1.0/(double)step_cnt);

        return acc.vals;
    }
    /**
     * Sums bins whose frequency n / kLength lies in (0, 0.4], so bin 0 is excluded by the open
     * lower end. With kLength 64, bins 1 through 25 count, because 26/64 is above 0.4.
     */
    double normPsdTotalPower(double r[], int kLength) {
        double v[] = {0.0, 0.4};
        return normPsdSumCuts(v, r, kLength)[0];
    }

    /**
     * For each adjacent pair in range, sums the bins with range[s] < n / kLength <= range[s + 1],
     * so each bin lands in at most one band. With {0.0033, 0.04, 0.15, 0.4} and kLength 64, the
     * bands take bins 1-2, 3-9 and 10-25.
     */
    double[] normPsdSumCuts(double[] range, double r[], double kLength) {
        double hz2DeltaX = 1.0/kLength;
        double result[] = new double[range.length - 1];
        for (int s = 0; s < range.length - 1; ++s) {
            for (int n = 0; n < r.length; ++n) {
                double hz = n *  hz2DeltaX;
                if ( (range[s] < hz) && (hz <= range[s+1]) ) {
                    result[s] += r[n];
                }
            }
        }
        return result;
    }

    /**
     * Keeps the first half of the PSD, the part that convertResampleToAssessment reads its bands
     * from.
     */
    double[]  leftNormPSD(double[] psd) {
        double[] rVal = new double[psd.length/2];

        for (int l = 0; l < rVal.length; l += 1) {
            rVal[l] = psd[l];
        }
        rVal[K.Bins.First-1] = 0.0; // d.c. component
        return rVal;
    }

    /**
     * Counts how many IBIs neighborPolicy would mark; the marked array is discarded and v is left
     * unchanged.
     */
    int updateContextArtifacts(IBI[] v) {
        NH nh = neighborPolicy(v);
        return nh.badCnt;
    }

    /**
     * Power of the peak and its two neighbours, divided by hz2DeltaX and scaled by 100.
     */
    double  normPsdToNormScore(double[] v, double ach, int accumRGB, double hz2DeltaX, HMCalc.AssessmentType assessmentType) {
        int      maxi  = findPeak(v, assessmentType);
        double  squish = addPwr(v, maxi-1, maxi+1);
        return (squish/hz2DeltaX)*100;
    }

    /**
     * Peak power as a percentage of sum_n: three peak bins totalling 0.6 against 1.5 give 40.
     */
    double normPsdToNormCoherence(double[] psd, double sum_n, HMCalc.AssessmentType assessmentType) {
        int      maxi  = findPeak(psd, assessmentType);
        double  squish = addPwr(psd, maxi-1, maxi+1);
        return (squish/sum_n)*100;
    }

    /**
     * Power per bin from the FFT, scaled by IBI.hz2Deltax * 2 / n / (n / 2); for 128 samples that
     * is hz2Deltax / 4096 times the squared magnitude.
     */
    double[] normalizedPsd(IBI[] v) {
        dump("normalizedPSD input", v);
        int rLen;
        // An odd length drops one output bin so n is even, though the FFT still runs over all of
        // v.
        if (v.length % 2 == 0) {
            rLen = v.length;
        } else {
            rLen = v.length - 1;
        }
        double n = rLen;
        double halfN = n / 2.0;
        double[][] fftPlot = fft(v);
        double[]   result = new double[rLen];
        for (int i = 0; i < result.length; ++i) {
            result[i] =  IBI.hz2Deltax * 2.0 * (fftPlot[0][i] * fftPlot[0][i] + fftPlot[1][i] * fftPlot[1][i]) / n / halfN;
        }
        return result;
    }

    /**
     * Prints v from startD up to endD, or up to its length if shorter, and only when dumpit is
     * set.
     */
    protected void dump(String msg, double[] v) {
        if (!dumpit) return;
        int endDMax = endD;

        if ( v.length < endDMax ) {
            endDMax = v.length;
        }
        // Passes level 3 so the printed line number comes from a frame above dump's own; which
        // frame that is depends on the runtime's stack layout.
        System.out.println("Line:" + getLineNumber(3) + " " + msg + " len:" + v.length + ":");
        for (int di = startD; di < endDMax; di += 1) {
            System.out.format(" %.3f,", v[di]);
        }
        System.out.println();
    }

    /**
     * Stops at the first null entry, so partly filled IBIQueue arrays can be dumped.
     */
    protected void dump(String msg, IBI[] v) {
        if (!dumpit) return;
        System.out.println("Line:" + getLineNumber(3) + " " + msg + " len:" + v.length);
        int endDMax = endD;
        int len = getNonNullLen(v);

        if ( len < endDMax ) {
            endDMax = len;
        }
        for (int di = startD; di < endDMax; di += 1) {
            System.out.format("%f, ", HMCalc.roundToNDigits(v[di].count(), 3));
        }
        System.out.println();
    }

    /**
     * Writes through Log.d under TAG instead of standard output.
     */
    protected void dump(String msg, Vector<IBI> v) {
        if (!dumpit) return;
        for (int di = startD; di < v.size() && di < endD; di += 1) {
            Log.d(TAG, String.format("%f, ", v.elementAt(di).toText(5)));
        }
    }

    public static int getLineNumber() {
        return getLineNumber(3);
    }

    /**
     * Line number of the frame that is level entries from the top of the current thread's stack
     * trace; a level past its depth throws ArrayIndexOutOfBoundsException.
     */
    public static int getLineNumber(int level) {
        return Thread.currentThread().getStackTrace()[level].getLineNumber();
    }

    /**
     * Magnitude of a (real, imaginary) pair: (3, 4) gives 5.
     */
    protected double abs(double v1_, double v2_) {
        return Math.sqrt(v1_ * v1_ + v2_ * v2_);
    }

    /**
     * Real parts are v's leading non-null counts and imaginary parts start at zero. The two arrays
     * handed to Fft.transform are the ones returned, as {real, imaginary}.
     */
    protected double[][] fft(IBI[] v) {
        ComputeVector dv = convertIBIToComputeVector(v);
        double[] dim = new double[v.length];

        dump("input:", v);
        Fft.transform(dv.vals, dim);
        dump("fftre:", dv.vals);

        double[][] psd = {dv.vals, dim};
        return psd;
    }

    /**
     * Hanning coefficients 0.5 * (1 - cos(2 pi h / (L - 1))): length 5 gives 0, 0.5, 1, 0.5, 0.
     * Length 1 divides 0 by 0 and yields NaN.
     */
    protected ComputeVector makeHanning(int length) {
        ComputeVector retArry = new ComputeVector(length);
        for (int h = 0; h < length; h += 1) {
            retArry.vals[h] = 0.5 * (1 - Math.cos(2.0 * pi * h / (length-1))) ;
        }
        return retArry;
    }

    /**
     * Removes the least-squares straight line from v: x starts at v[0]'s count and steps by 500,
     * and b and a are the slope and intercept. A straight-line input such as 800, 810, 820 fits
     * exactly (b = 0.02, a = 784) and detrends to all zeros.
     */
    public IBI[] deTrend(IBI[] v, int intervalLength) {
        double xBar = 1.0/intervalLength;
        // intervalLength must equal the number of leading non-null entries of v; otherwise
        // multiply and subtract return empty vectors and the result is empty.
        ComputeVector a_pca = new ComputeVector(intervalLength);
        ComputeVector ibiVector = convertIBIToComputeVector(v);

        a_pca.vals[0] = v[0].count();
        for (int n=1; n<a_pca.length; n++) {
            a_pca.vals[n] = a_pca.vals[n-1]+500.0;
        }
        double b = ((a_pca.multiply(ibiVector).sum() * (double)intervalLength - (a_pca.sum() * ibiVector.sum())) / ((double)intervalLength * a_pca.multiply(a_pca).sum() - a_pca.sum()*a_pca.sum()));
        double a = (ibiVector.sum() * xBar - xBar * b * a_pca.sum());
        ComputeVector b_pca = a_pca.multiply(b).add(a);
        ComputeVector c_pca = ibiVector.subtract(convertComputeVectorToDouble(b_pca));
        return convertComputeVectorToIBI(c_pca, IBI.IbiType.InternalCalc);
    }

    /*
    * Applies a Hanning window and centers the result in a 128 entry vector.
    *
    * v = data IBIs
    */
    protected IBI[] deWindow(IBI[] v) {
        // The first Hanning coefficient is exactly 0, so the first sample becomes zero, and
        // makeVWithDataInMiddle drops it along with any other zero. For example, 100 windowed
        // samples with no other zeros leave 99, which are centered from slot 14.
        ComputeVector retArray;

        ComputeVector hanningCoeffs = makeHanning(v.length);
        ComputeVector hamming = hanningCoeffs.multiply(convertIBIToComputeVector(v));
        IBI[] hamIBIs = convertComputeVectorToIBI(hamming, IBI.IbiType.InternalCalc);
        retArray = makeVWithDataInMiddle(hamIBIs, 128);

        return convertComputeVectorToIBI(retArray, IBI.IbiType.InternalCalc);
    }

    /**
     * Centers the non-zero values of v in a vector of length vMax, unless there are at least vMax of them.
     */
    protected ComputeVector makeVWithDataInMiddle(IBI[] v, int vMax) {
        // Zero entries are removed, not kept in place, before the rest are centered. When vMax or
        // more entries are non-zero, v is returned whole, zeros included, and may be longer than
        // vMax; every entry must be non-null.
        ComputeVector rArray;
        int start = 0;
        int nonZEnd = 0;
        for (int i=0; i<v.length; i++) {
            if(v[i].count() != 0) nonZEnd++;
        }

        if (nonZEnd >= vMax) {
            rArray = convertIBIToComputeVector(v);
        } else {
            // Integer halving puts any odd leftover slot at the end: 99 values in 128 slots start
            // at 14 and end at 112, leaving 15 slots after them.
            start = (vMax - nonZEnd)/2;
            rArray = new ComputeVector(vMax);
            for (int i=0,j=0; i<v.length; i++) {
                if (v[i].count() != 0) { rArray.vals[j+start] = v[i].count(); j++; }
            }
        }
        return rArray;
    }


    /**
     * An empty array gives 0/0, NaN.
     */
    double mean(IBI[] v) { return accumulate(v)/v.length; }
    double mean(double[] dat) {  return accumulate(dat)/dat.length; }

    /**
     * Adds three penalties of 0, 1 or 2 each and maps a total of 0 to High, 1 to Medium, and 2 or
     * more to Low. Only artifact IBIs with a positive count are counted and timed.
     */
    HMCalc.MhrrVals.Quality quality(IBI[] points, int min, int max) {
        int sum = 0;
        int delta = Math.abs(min-max);
        int artifacts = 0;
        Elapsed sumArtifactTime = new Elapsed(0.0);

        for (int i=0; i<points.length; i++) {
            if (points[i].isArtifact() && points[i].count() > 0) {
                artifacts++;
                sumArtifactTime.add(points[i]);
            }
        }

        // difference in the number of peaks found with the two window lengths
        if (delta >= 2) {
            sum = (delta < 5) ? 1 : 2;
        }
        // time covered by artifacts
        if (!(sumArtifactTime.count() < 2.0)) {
            sum += (sumArtifactTime.count() < 5.0) ? 1 : 2;
        }
        // number of artifacts
        if (artifacts >= 3) {
            sum += (artifacts < 6) ? 1 : 2;
        }

        // For example, min and max counts of 5 and 8 (delta 3, penalty 1), artifact time 1.5
        // (penalty 0) and 4 artifacts (penalty 1) sum to 2, which is Low.
        if (sum == 0) {
            return HMCalc.MhrrVals.Quality.High;
        } else if (sum == 1) {
            return HMCalc.MhrrVals.Quality.Medium;
        } else  {
            return HMCalc.MhrrVals.Quality.Low;
        }
    }

    /**
     * rmssd, meanRR and meanBPM use only valid IBIs. For types other than NPB it also fills sdnn
     * and runs MHRR twice, keeping the 4.0 window and grading it by how far the 3.0 and 4.0 maxima
     * counts differ.
     */
    private HMCalc.Assessment getSimpleAssessmentFromLive(IBI[] v, HMCalc.AssessmentType assessmentType) {
        HMCalc.Assessment dbAssessment = hmcalc.makeAssessment(assessmentType);

        IBI[] valid = filterInvalidIBIs(v);
        dbAssessment.rmssd = rmssd(valid);
        dbAssessment.meanRR = new IBI(mean(valid));
        double[] bpms = new double[valid.length];
        for (int i=0; i<valid.length; i++) {
            // Each valid IBI becomes 60000 / count before averaging into meanBPM: 800 gives 75.
            bpms[i] = 60000.0 / valid[i].count();
        }
        dbAssessment.meanBPM = mean(bpms);

        if (assessmentType != HMCalc.AssessmentType.NPB) {
            // One fewer than the number of valid IBIs.
            dbAssessment.intervals = valid.length - 1;
            dbAssessment.sdnn = stdDev(v).stdDev;
            HMCalcImpl.MhrrValsInternal mhrr_low = liveToMHRR(v, new Elapsed(3.0));
            HMCalcImpl.MhrrValsInternal mhrr_high = liveToMHRR(v, new Elapsed(4.0));
            mhrr_high.quality = quality(v, mhrr_low.xMax.size(), mhrr_high.xMax.size());
            dbAssessment.mhrr = mhrr_high;
        }
        return dbAssessment;
    }

    /**
     * Replays a whole live array through the resampler and derives the assessment for its type. It
     * reads and changes instance state: resampleStream advances, NPBResampled keeps the points
     * from earlier calls as well, and for NPB a non-empty ratio history grows by one.
     */
    public HMCalc.Assessment convertLiveToAssessment(IBI[] liveIBIs, HMCalc.AssessmentType assessmentType) {

        if (applyCoherenceArtifact) {

            // Marks spikes on the whole array at once, using the array's own standard deviation as
            // delta.
            NH nh = neighborPolicy(liveIBIs);

            liveIBIs = nh.v;

            // Replaced with the marked IBIs so that the removals liveToResample makes for dropped
            // leading IBIs start from this list.
            assessmentLiveIBIs = new Vector<IBI>(Arrays.asList(liveIBIs));
        }

        HMCalc.Assessment dbAssessment = getSimpleAssessmentFromLive(liveIBIs, assessmentType);
        boolean lastActiveTime = false;
        int      count = 0;

        // flush the resampler on the last live IBI
        for (IBI live_i : liveIBIs) {
            ++count;
            lastActiveTime = (count == liveIBIs.length);
            // Each IBI goes through liveToResample, so the leading-drop filter applies here as
            // well.
            ResampleReturn r = liveToResample(live_i, lastActiveTime);
            while (r.more()) {
                Point p = r.pop();
                IBI ibi = p.ibi();
                // NPBResampled is not cleared anywhere in this class, so a second call adds to the
                // points of the first.
                NPBResampled.add(ibi);
            }
        }

        IBI resampledRRs[] = new IBI[NPBResampled.size()];
        for (int i = 0; i < NPBResampled.size(); ++i) {
            resampledRRs[i] = NPBResampled.elementAt(i);
        }
        convertResampleToAssessment(resampledRRs);
        if (assessmentType == HMCalc.AssessmentType.HRV) {
            int start = 0;
            int step = 10;
            int window = 128;
            int j = 0;
            double coherence = 0;
            // Windows of 128 resampled IBIs, advancing 10 at a time. With fewer than 128 samples no
            // window runs, j stays 0, and normCoherence becomes a division by zero.
            for (; (start + window) <= NPBResampled.size(); start += step, ++j) {
                IBI step_rrs[] = new IBI[window];
                int end = start + window;

                for (int i = start; i < end; ++i) {
                    step_rrs[i - start] = NPBResampled.elementAt(i);
                }
                // Each window's PSD has bin 0 zeroed, and its peak power is then taken as a
                // percentage of the (0, 0.4] total. For 200 resampled IBIs, windows start at 0,
                // 10, ..., 70, which gives 8 windows.
                double[] psd = convertResampleToNormalizedPsd(step_rrs);
                psd[0] = 0;
                double total_n = normPsdTotalPower(psd, HMCalc.kIntDefaultCycleLenSecs);
                double norm_c = normPsdToNormCoherence(psd, total_n, assessmentType);
                coherence += norm_c;
            }
            // Band powers come from one PSD over all the resampled IBIs, not from the windows.
            HMCalc.Assessment tempAssessment = convertResampleToAssessment(resampledRRs);
            tmp = null;
            dbAssessment.vlf = tempAssessment.vlf;
            dbAssessment.lf = tempAssessment.lf;
            dbAssessment.hf = tempAssessment.hf;
            dbAssessment.tp = tempAssessment.tp;
            // The mean of the per-window percentages.
            dbAssessment.normCoherence = coherence/j;
            return dbAssessment;
        }
        // One PSD over the whole resample, with half the sample count, rounded down by integer
        // division, as kLength for the total-power band.
        if (assessmentType == HMCalc.AssessmentType.OneMinuteDeepBreathing) {
            double[] psd = convertResampleToNormalizedPsd(resampledRRs);
            psd[0] = 0; // Does not belong in PSD.
            double total_n = normPsdTotalPower(psd, NPBResampled.size()/2);

            double norm_c = normPsdToNormCoherence(psd, total_n, assessmentType);
            dbAssessment.normCoherence = norm_c;
        } else if (assessmentType == HMCalc.AssessmentType.NPB) {

            // A separate stream keeps analyze's achievement and accumRGBScore updates out of
            // resampleStream; its queue keeps only the last 128 resampled IBIs.
            ResampleStream stream = new ResampleStream();
            for (IBI x : NPBResampled) {
                stream.resampledIBIs.add(x);
            }

            // End time is 500 per step after the first plus the first value: 128 queued IBIs
            // starting at 800 give 127 * 500 + 800 = 64300 in IBI counts.
            stream.totalResampledTime = new IBI((stream.resampledIBIs.count() - 1) * 500 + stream.resampledIBIs.at(0).count()).toElapsed();
            // NPB uses the Low threshold row together with its own peak band.
            Point toot = analyze(stream,
                    ChallengeLevels.Low,
                    assessmentType);
            dbAssessment.internalNPB_CS = toot.score().coherenceScore;
            dbAssessment.internalNPB_EP = toot.score().entrainment;
            // The ratio uses the coherence score before the 0.3 floor below is applied.
            dbAssessment.internal_HR_NPB_CS_ratio = dbAssessment.meanBPM / dbAssessment.internalNPB_CS;

            if (dbAssessment.internalNPB_CS < 0.3) {
                dbAssessment.internalNPB_CS = 0.3;
            }


            // This is 0 when no history was supplied, and NPBScore is then 0.
            dbAssessment.internal_Zscore_HR_NPB_CS = calculateZScoreFrom_hr_scs_ratio_history(dbAssessment);
            if (dbAssessment.internal_Zscore_HR_NPB_CS == 0) {
                dbAssessment.NPBScore = 0.0;
            } else
                dbAssessment.NPBScore = convertNPBCoherenceScoreToNPBScore(dbAssessment.internal_Zscore_HR_NPB_CS);

        }
        return dbAssessment;
    }

    /**
     * Finds alternating heart rate minima and maxima within a sliding window of the given length
     * and returns their mean range.
     */
    public MhrrValsInternal liveToMHRR(IBI[] liveIBIs, Elapsed windowLength) {
        // Scans the IBIs once, noting each valid IBI that rises above the maximum or falls below
        // the minimum of the IBIs in the trailing window, and records a pair each time a new
        // extreme follows one of the opposite kind. The first completed pair is skipped. mhrr is
        // the mean of yMin's toHR() minus yMax's toHR() over the recorded pairs, or 0.0 if there
        // are none.
        MhrrValsInternal mhrrVals = makeMhrrValsInternal();
        mhrrVals.mhrr = 0.0;
        // Starting bounds for an empty window: a valid IBI above resetMax counts as a new maximum,
        // and one below resetMin as a new minimum, with the maximum tested first.
        Elapsed resetMinTime = new IBI(2001.0).toElapsed();
        IBI resetMin = new IBI(resetMinTime.toIBI().count(), IBI.IbiType.Live);
        Elapsed resetMaxTime = new IBI(332.0).toElapsed();
        IBI resetMax = new IBI(resetMaxTime.toIBI().count(), IBI.IbiType.Live);
        Elapsed totalTime = new Elapsed(0.0);
        Vector<IBI> window = new Vector<IBI>();
        Elapsed windowTime = new Elapsed(0.0);
        Elapsed minTime = new Elapsed(0.0);
        Elapsed maxTime = new Elapsed(0.0);
        boolean skipFirst = true;
        IBI minIBI = resetMin;
        IBI maxIBI = resetMax;

        for (IBI ibi : liveIBIs) {
            // totalTime is the end time of the current IBI; recorded extremes take it as their
            // time.
            totalTime.add(ibi);
            windowTime.add(ibi);
            if (ibi.isValid()) {
                IBI lo;
                IBI hi;
                if (window.size() == 0) {
                    lo = resetMin;
                    hi = resetMax;
                } else {
                    hi = IBI.maxElement(window);
                    lo = IBI.minElement(window);
                }
                // hi and lo come from the window before the current IBI is added, so the current
                // value is compared only with earlier ones.
                if (ibi.count() > hi.count()) {
                    // A pair is complete when the latest recorded extreme is a minimum that came
                    // after a recorded maximum; the minimum is then reset, so the next pair needs
                    // a fresh one.
                    if (minTime.count() > maxTime.count() && maxTime.count() > 0.0 && minIBI.isValid()
                            && maxIBI.isValid()) {
                        // The first complete pair only clears skipFirst and is not recorded.
                        if (skipFirst) {
                            skipFirst = false;
                        } else {
                            mhrrVals.xMin.add(minTime);
                            mhrrVals.xMax.add(maxTime);
                            mhrrVals.yMin.add(minIBI);
                            mhrrVals.yMax.add(maxIBI);
                        }
                        minIBI = new IBI(resetMinTime);
                        minTime = new Elapsed(0.0);
                    }
                    maxTime = new Elapsed(totalTime);
                    maxIBI = ibi;
                } else if (ibi.count() < lo.count()) {
                    if (maxTime.count() > minTime.count() && minTime.count() > 0.0 && minIBI.isValid()
                            && maxIBI.isValid()) {
                        if (skipFirst) {
                            skipFirst = false;
                        } else {
                            mhrrVals.xMin.add(minTime);
                            mhrrVals.xMax.add(maxTime);
                            mhrrVals.yMin.add(minIBI);
                            mhrrVals.yMax.add(maxIBI);
                        }
                        maxIBI = new IBI(resetMaxTime);
                        maxTime = new Elapsed(0.0);
                    }
                    minTime = new Elapsed(totalTime);
                    minIBI = ibi;
                }
            }
            // The current IBI joins the window before trimming, so windowTime briefly includes it;
            // the oldest entries then leave until windowTime is at most windowLength.
            window.add(ibi);
            // drop the oldest IBIs until the window fits in windowLength
            while (windowTime.count() > windowLength.count()) {
                // Subtracts the oldest IBI's length by adding its negative.
                windowTime.add(new IBI(window.elementAt(0).count() * -1.0, IBI.IbiType.InternalCalc));
                window.remove(0);
            }
        }
        int n = 0;
        if (mhrrVals.xMin.size() == 0) {
            return mhrrVals;
        }
        // All four vectors grow together here, so either choice gives the same size.
        int size = (mhrrVals.xMin.get(0).count() < mhrrVals.xMax.get(0).count() ? mhrrVals.xMin : mhrrVals.xMax).size();
        double rangeSum = 0.0;
        for (int i = 0; i < size; i++) {
            // Each term is toHR() at the minimum IBI minus toHR() at the maximum IBI of one pair.
            rangeSum += mhrrVals.yMin.get(i).toHR() - mhrrVals.yMax.get(i).toHR();
            n++;
        }
        mhrrVals.mhrr = rangeSum / n;
        return mhrrVals;
    }

    /**
     * Fills the per-age entries for ages 10 through 80 and returns the ones for age_. Only those
     * indices are set here, so any other age_ reads an entry this method did not fill or, past the
     * arrays' bounds, throws.
     */
    HMCalc.AssessmentIFeelResult setIFeelValues(int age_, HMCalc.AssessmentIFeelGender gender_) {
        HMCalc.AssessmentIFeelResult result = hmcalc.makeAssessmentIFeelResult();
        result.iFeelValues[10] = hmcalc.makeIFeelValues(10, 14.41, 24.61, 34.81);
        result.iFeelValues[11] = hmcalc.makeIFeelValues(11, 14.19, 24.38, 34.58);
        result.iFeelValues[12] = hmcalc.makeIFeelValues(12, 13.96, 24.16, 34.35);
        result.iFeelValues[13] = hmcalc.makeIFeelValues(13, 13.74, 23.93, 34.13);
        result.iFeelValues[14] = hmcalc.makeIFeelValues(14, 13.52, 23.71, 33.9);
        result.iFeelValues[15] = hmcalc.makeIFeelValues(15, 13.29, 23.48, 33.67);
        result.iFeelValues[16] = hmcalc.makeIFeelValues(16, 13.07, 23.26, 33.45);
        result.iFeelValues[17] = hmcalc.makeIFeelValues(17, 12.84, 23.03, 33.22);
        result.iFeelValues[18] = hmcalc.makeIFeelValues(18, 12.62, 22.8, 32.99);
        result.iFeelValues[19] = hmcalc.makeIFeelValues(19, 12.39, 22.58, 32.77);
        result.iFeelValues[20] = hmcalc.makeIFeelValues(20, 12.17, 22.35, 32.54);
        result.iFeelValues[21] = hmcalc.makeIFeelValues(21, 11.94, 22.13, 32.31);
        result.iFeelValues[22] = hmcalc.makeIFeelValues(22, 11.72, 21.9, 32.08);
        result.iFeelValues[23] = hmcalc.makeIFeelValues(23, 11.49, 21.68, 31.86);
        result.iFeelValues[24] = hmcalc.makeIFeelValues(24, 11.27, 21.45, 31.63);
        result.iFeelValues[25] = hmcalc.makeIFeelValues(25, 11.04, 21.22, 31.4);
        result.iFeelValues[26] = hmcalc.makeIFeelValues(26, 10.82, 21.0, 31.18);
        result.iFeelValues[27] = hmcalc.makeIFeelValues(27, 10.59, 20.77, 30.95);
        result.iFeelValues[28] = hmcalc.makeIFeelValues(28, 10.37, 20.55, 30.72);
        result.iFeelValues[29] = hmcalc.makeIFeelValues(29, 10.14, 20.32, 30.5);
        result.iFeelValues[30] = hmcalc.makeIFeelValues(30, 9.92, 20.09, 30.27);
        result.iFeelValues[31] = hmcalc.makeIFeelValues(31, 9.69, 19.87, 30.04);
        result.iFeelValues[32] = hmcalc.makeIFeelValues(32, 9.47, 19.64, 29.82);
        result.iFeelValues[33] = hmcalc.makeIFeelValues(33, 9.24, 19.42, 29.59);
        result.iFeelValues[34] = hmcalc.makeIFeelValues(34, 9.02, 19.19, 29.36);
        result.iFeelValues[35] = hmcalc.makeIFeelValues(35, 8.79, 18.97, 29.14);
        result.iFeelValues[36] = hmcalc.makeIFeelValues(36, 8.57, 18.74, 28.91);
        result.iFeelValues[37] = hmcalc.makeIFeelValues(37, 8.34, 18.51, 28.68);
        result.iFeelValues[38] = hmcalc.makeIFeelValues(38, 8.12, 18.29, 28.46);
        result.iFeelValues[39] = hmcalc.makeIFeelValues(39, 7.9, 18.06, 28.23);
        result.iFeelValues[40] = hmcalc.makeIFeelValues(40, 7.67, 17.84, 28.0);
        result.iFeelValues[41] = hmcalc.makeIFeelValues(41, 7.45, 17.61, 27.78);
        result.iFeelValues[42] = hmcalc.makeIFeelValues(42, 7.22, 17.39, 27.55);
        result.iFeelValues[43] = hmcalc.makeIFeelValues(43, 7.0, 17.16, 27.32);
        result.iFeelValues[44] = hmcalc.makeIFeelValues(44, 6.77, 16.93, 27.1);
        result.iFeelValues[45] = hmcalc.makeIFeelValues(45, 6.55, 16.71, 26.87);
        result.iFeelValues[46] = hmcalc.makeIFeelValues(46, 6.32, 16.48, 26.64);
        result.iFeelValues[47] = hmcalc.makeIFeelValues(47, 6.1, 16.26, 26.42);
        result.iFeelValues[48] = hmcalc.makeIFeelValues(48, 5.87, 16.03, 26.19);
        result.iFeelValues[49] = hmcalc.makeIFeelValues(49, 5.65, 15.8, 25.96);
        result.iFeelValues[50] = hmcalc.makeIFeelValues(50, 5.42, 15.58, 25.74);
        result.iFeelValues[51] = hmcalc.makeIFeelValues(51, 5.2, 15.35, 25.51);
        result.iFeelValues[52] = hmcalc.makeIFeelValues(52, 4.97, 15.13, 25.28);
        result.iFeelValues[53] = hmcalc.makeIFeelValues(53, 4.75, 14.9, 25.06);
        result.iFeelValues[54] = hmcalc.makeIFeelValues(54, 4.52, 14.68, 24.83);
        result.iFeelValues[55] = hmcalc.makeIFeelValues(55, 4.3, 14.45, 24.6);
        result.iFeelValues[56] = hmcalc.makeIFeelValues(56, 4.07, 14.22, 24.38);
        result.iFeelValues[57] = hmcalc.makeIFeelValues(57, 3.85, 14.0, 24.15);
        result.iFeelValues[58] = hmcalc.makeIFeelValues(58, 3.62, 13.77, 23.92);
        result.iFeelValues[59] = hmcalc.makeIFeelValues(59, 3.4, 13.55, 23.7);
        result.iFeelValues[60] = hmcalc.makeIFeelValues(60, 3.17, 13.32, 23.47);
        result.iFeelValues[61] = hmcalc.makeIFeelValues(61, 2.95, 13.1, 23.24);
        result.iFeelValues[62] = hmcalc.makeIFeelValues(62, 2.72, 12.87, 23.02);
        result.iFeelValues[63] = hmcalc.makeIFeelValues(63, 2.5, 12.64, 22.79);
        result.iFeelValues[64] = hmcalc.makeIFeelValues(64, 2.27, 12.42, 22.56);
        result.iFeelValues[65] = hmcalc.makeIFeelValues(65, 2.05, 12.19, 22.33);
        result.iFeelValues[66] = hmcalc.makeIFeelValues(66, 1.83, 11.97, 22.11);
        result.iFeelValues[67] = hmcalc.makeIFeelValues(67, 1.6, 11.74, 21.88);
        result.iFeelValues[68] = hmcalc.makeIFeelValues(68, 1.38, 11.52, 21.65);
        result.iFeelValues[69] = hmcalc.makeIFeelValues(69, 1.15, 11.29, 21.43);
        result.iFeelValues[70] = hmcalc.makeIFeelValues(70, 1.0, 11.06, 21.2);
        result.iFeelValues[71] = hmcalc.makeIFeelValues(71, 1.0, 10.84, 20.97);
        result.iFeelValues[72] = hmcalc.makeIFeelValues(72, 1.0, 10.61, 20.75);
        result.iFeelValues[73] = hmcalc.makeIFeelValues(73, 1.0, 10.39, 20.52);
        result.iFeelValues[74] = hmcalc.makeIFeelValues(74, 1.0, 10.16, 20.29);
        result.iFeelValues[75] = hmcalc.makeIFeelValues(75, 1.0, 9.93, 20.07);
        result.iFeelValues[76] = hmcalc.makeIFeelValues(76, 1.0, 9.71, 19.84);
        result.iFeelValues[77] = hmcalc.makeIFeelValues(77, 1.0, 9.48, 19.61);
        result.iFeelValues[78] = hmcalc.makeIFeelValues(78, 1.0, 9.26, 19.39);
        result.iFeelValues[79] = hmcalc.makeIFeelValues(79, 1.0, 9.03, 19.16);
        result.iFeelValues[80] = hmcalc.makeIFeelValues(80, 1.0, 8.81, 18.93);
        result.gaugeLimit[10] = 2.2;
        result.gaugeLimit[11] = 2.2;
        result.gaugeLimit[12] = 2.1;
        result.gaugeLimit[13] = 2.1;
        result.gaugeLimit[14] = 2.1;
        result.gaugeLimit[15] = 2.1;
        result.gaugeLimit[16] = 2.1;
        result.gaugeLimit[17] = 2.1;
        result.gaugeLimit[18] = 2.1;
        result.gaugeLimit[19] = 2.0;
        result.gaugeLimit[20] = 2.0;
        result.gaugeLimit[21] = 2.0;
        result.gaugeLimit[22] = 2.0;
        result.gaugeLimit[23] = 2.0;
        result.gaugeLimit[24] = 2.0;
        result.gaugeLimit[25] = 2.0;
        result.gaugeLimit[26] = 1.9;
        result.gaugeLimit[27] = 1.9;
        result.gaugeLimit[28] = 1.9;
        result.gaugeLimit[29] = 1.9;
        result.gaugeLimit[30] = 1.9;
        result.gaugeLimit[31] = 1.9;
        result.gaugeLimit[32] = 1.8;
        result.gaugeLimit[33] = 1.8;
        result.gaugeLimit[34] = 1.8;
        result.gaugeLimit[35] = 1.8;
        result.gaugeLimit[36] = 1.8;
        result.gaugeLimit[37] = 1.8;
        result.gaugeLimit[38] = 1.8;
        result.gaugeLimit[39] = 1.7;
        result.gaugeLimit[40] = 1.7;
        result.gaugeLimit[41] = 1.7;
        result.gaugeLimit[42] = 1.7;
        result.gaugeLimit[43] = 1.7;
        result.gaugeLimit[44] = 1.7;
        result.gaugeLimit[45] = 1.7;
        result.gaugeLimit[46] = 1.6;
        result.gaugeLimit[47] = 1.6;
        result.gaugeLimit[48] = 1.6;
        result.gaugeLimit[49] = 1.6;
        result.gaugeLimit[50] = 1.6;
        result.gaugeLimit[51] = 1.6;
        result.gaugeLimit[52] = 1.6;
        result.gaugeLimit[53] = 1.5;
        result.gaugeLimit[54] = 1.5;
        result.gaugeLimit[55] = 1.5;
        result.gaugeLimit[56] = 1.5;
        result.gaugeLimit[57] = 1.5;
        result.gaugeLimit[58] = 1.5;
        result.gaugeLimit[59] = 1.4;
        result.gaugeLimit[60] = 1.4;
        result.gaugeLimit[61] = 1.4;
        result.gaugeLimit[62] = 1.4;
        result.gaugeLimit[63] = 1.4;
        result.gaugeLimit[64] = 1.4;
        result.gaugeLimit[65] = 1.4;
        result.gaugeLimit[66] = 1.3;
        result.gaugeLimit[67] = 1.3;
        result.gaugeLimit[68] = 1.3;
        result.gaugeLimit[69] = 1.3;
        result.gaugeLimit[70] = 1.3;
        result.gaugeLimit[71] = 1.3;
        result.gaugeLimit[72] = 1.3;
        result.gaugeLimit[73] = 1.2;
        result.gaugeLimit[74] = 1.2;
        result.gaugeLimit[75] = 1.2;
        result.gaugeLimit[76] = 1.2;
        result.gaugeLimit[77] = 1.2;
        result.gaugeLimit[78] = 1.2;
        result.gaugeLimit[79] = 1.1;
        result.gaugeLimit[80] = 1.1;
        // age_ indexes both arrays directly, with no clamping to the filled range.
        result.valuesForThisAge = result.iFeelValues[age_];
        result.gaugeLimitForThisAge = result.gaugeLimit[age_];
        result.gender = gender_;
        return result;
    }

    /**
     * Ratios from earlier NPB assessments, supplied through setHR_SCS_ratio_history;
     * calculateZScoreFrom_hr_scs_ratio_history appends to it.
     */
    public Vector<Double> hr_scs_ratio_history = new Vector<Double>();
    /**
     * Live IBIs kept for NPB progress. liveToResample removes the oldest entry for each dropped
     * leading IBI, and convertLiveToAssessment may replace the vector with the marked array.
     */
    public Vector<IBI> assessmentLiveIBIs = new Vector<IBI>();
    /**
     * Every resampled IBI produced by convertLiveToAssessment, accumulated across calls.
     */
    public Vector<IBI> NPBResampled = new Vector<IBI>();

    /**
     * Adds the ratio of this NPB assessment to the history and computes its Z-score against that history.
     *
     * @param dbAssessment The assessment on which to operate.
     * @return The Z-score, or 0 when there is no history.
     */
    double calculateZScoreFrom_hr_scs_ratio_history(HMCalc.Assessment dbAssessment) {

        // An empty history is left empty, so at least one ratio must be supplied through
        // setHR_SCS_ratio_history before any Z-score is computed.
        if (hr_scs_ratio_history.size() == 0) {
            return 0.0;
        }

        // The current ratio is added before the statistics are taken, so it counts in its own mean
        // and deviation.
        hr_scs_ratio_history.add(dbAssessment.internal_HR_NPB_CS_ratio);
        HMCalcImpl.StdDevRet result_population = new HMCalcImpl.StdDevRet();

        // The deviation comes from the incremental stdDevFilter, which divides by the count.
        for (double ratio : hr_scs_ratio_history) {
            stdDevFilter(ratio, result_population);
        }

        // For a history of [1.0] and a ratio of 2.0, the mean is 1.5, the deviation sqrt(0.125) =
        // 0.354, and the Z-score about 1.41.
        return (dbAssessment.internal_HR_NPB_CS_ratio - result_population.mean)/result_population.stdDev;
    }

    /**
     * Stores the caller's vector itself, so ratios appended later also appear in it.
     */
    public void setHR_SCS_ratio_history(Vector<Double> history) {
        hr_scs_ratio_history = history;
    }

    /**
     * Maps a Z-score to a score from 0 to 100 by looking it up in a step table built on each call.
     * Rows run from -3.0 to 3.0 in steps of 0.02, with sentinel rows at both ends, and the score
     * returned is the one at the lower edge of the bracket that holds dbScore.
     */
    static double convertNPBCoherenceScoreToNPBScore(double dbScore) {
        class tab {

            tab(double norm_, double score_) {
                norm = norm_;
                score = score_;
            }
            double norm;
            double score;
        }
        // 303 rows: row 0 is the low sentinel, rows 1 to 301 come from the switch, and row 302 is
        // the high sentinel set after the loop.
        tab[] normalizedScores = new tab[303];
        normalizedScores[0] = new tab(-9999999.0, 0.0);
        // The loop stops before the last row, which has no case and is filled separately.
        for(int ii = 1; ii < ((normalizedScores.length) -1); ii += 1) {
            switch(ii) {
                case 1: normalizedScores[ii] = new tab(-3.0, 0.135); break;
                case 2: normalizedScores[ii] = new tab(-2.98, 0.1441); break;
                case 3: normalizedScores[ii] = new tab(-2.96, 0.1538); break;
                case 4: normalizedScores[ii] = new tab(-2.94, 0.1641); break;
                case 5: normalizedScores[ii] = new tab(-2.92, 0.175); break;
                case 6: normalizedScores[ii] = new tab(-2.9, 0.1866); break;
                case 7: normalizedScores[ii] = new tab(-2.88, 0.1988); break;
                case 8: normalizedScores[ii] = new tab(-2.86, 0.2118); break;
                case 9: normalizedScores[ii] = new tab(-2.84, 0.2256); break;
                case 10: normalizedScores[ii] = new tab(-2.82, 0.2401); break;
                case 11: normalizedScores[ii] = new tab(-2.8, 0.2555); break;
                case 12: normalizedScores[ii] = new tab(-2.78, 0.2718); break;
                case 13: normalizedScores[ii] = new tab(-2.76, 0.289); break;
                case 14: normalizedScores[ii] = new tab(-2.74, 0.3072); break;
                case 15: normalizedScores[ii] = new tab(-2.72, 0.3264); break;
                case 16: normalizedScores[ii] = new tab(-2.7, 0.3467); break;
                case 17: normalizedScores[ii] = new tab(-2.68, 0.3681); break;
                case 18: normalizedScores[ii] = new tab(-2.66, 0.3907); break;
                case 19: normalizedScores[ii] = new tab(-2.64, 0.4145); break;
                case 20: normalizedScores[ii] = new tab(-2.62, 0.4396); break;
                case 21: normalizedScores[ii] = new tab(-2.6, 0.4661); break;
                case 22: normalizedScores[ii] = new tab(-2.58, 0.494); break;
                case 23: normalizedScores[ii] = new tab(-2.56, 0.5234); break;
                case 24: normalizedScores[ii] = new tab(-2.54, 0.5543); break;
                case 25: normalizedScores[ii] = new tab(-2.52, 0.5868); break;
                case 26: normalizedScores[ii] = new tab(-2.5, 0.621); break;
                case 27: normalizedScores[ii] = new tab(-2.48, 0.6569); break;
                case 28: normalizedScores[ii] = new tab(-2.46, 0.6947); break;
                case 29: normalizedScores[ii] = new tab(-2.44, 0.7344); break;
                case 30: normalizedScores[ii] = new tab(-2.42, 0.776); break;
                case 31: normalizedScores[ii] = new tab(-2.4, 0.8198); break;
                case 32: normalizedScores[ii] = new tab(-2.38, 0.8656); break;
                case 33: normalizedScores[ii] = new tab(-2.36, 0.9137); break;
                case 34: normalizedScores[ii] = new tab(-2.34, 0.9642); break;
                case 35: normalizedScores[ii] = new tab(-2.32, 1.017); break;
                case 36: normalizedScores[ii] = new tab(-2.3, 1.0724); break;
                case 37: normalizedScores[ii] = new tab(-2.28, 1.1304); break;
                case 38: normalizedScores[ii] = new tab(-2.26, 1.1911); break;
                case 39: normalizedScores[ii] = new tab(-2.24, 1.2545); break;
                case 40: normalizedScores[ii] = new tab(-2.22, 1.3209); break;
                case 41: normalizedScores[ii] = new tab(-2.2, 1.3903); break;
                case 42: normalizedScores[ii] = new tab(-2.18, 1.4629); break;
                case 43: normalizedScores[ii] = new tab(-2.16, 1.5386); break;
                case 44: normalizedScores[ii] = new tab(-2.14, 1.6177); break;
                case 45: normalizedScores[ii] = new tab(-2.12, 1.7003); break;
                case 46: normalizedScores[ii] = new tab(-2.1, 1.7864); break;
                case 47: normalizedScores[ii] = new tab(-2.08, 1.8763); break;
                case 48: normalizedScores[ii] = new tab(-2.06, 1.9699); break;
                case 49: normalizedScores[ii] = new tab(-2.04, 2.0675); break;
                case 50: normalizedScores[ii] = new tab(-2.02, 2.1692); break;
                case 51: normalizedScores[ii] = new tab(-2.0, 2.275); break;
                case 52: normalizedScores[ii] = new tab(-1.98, 2.3852); break;
                case 53: normalizedScores[ii] = new tab(-1.96, 2.4998); break;
                case 54: normalizedScores[ii] = new tab(-1.94, 2.619); break;
                case 55: normalizedScores[ii] = new tab(-1.92, 2.7429); break;
                case 56: normalizedScores[ii] = new tab(-1.9, 2.8717); break;
                case 57: normalizedScores[ii] = new tab(-1.88, 3.0054); break;
                case 58: normalizedScores[ii] = new tab(-1.86, 3.1443); break;
                case 59: normalizedScores[ii] = new tab(-1.84, 3.2884); break;
                case 60: normalizedScores[ii] = new tab(-1.82, 3.438); break;
                case 61: normalizedScores[ii] = new tab(-1.8, 3.593); break;
                case 62: normalizedScores[ii] = new tab(-1.78, 3.7538); break;
                case 63: normalizedScores[ii] = new tab(-1.76, 3.9204); break;
                case 64: normalizedScores[ii] = new tab(-1.74, 4.093); break;
                case 65: normalizedScores[ii] = new tab(-1.72, 4.2716); break;
                case 66: normalizedScores[ii] = new tab(-1.7, 4.4565); break;
                case 67: normalizedScores[ii] = new tab(-1.68, 4.6479); break;
                case 68: normalizedScores[ii] = new tab(-1.66, 4.8457); break;
                case 69: normalizedScores[ii] = new tab(-1.64, 5.0503); break;
                case 70: normalizedScores[ii] = new tab(-1.62, 5.2616); break;
                case 71: normalizedScores[ii] = new tab(-1.6, 5.4799); break;
                case 72: normalizedScores[ii] = new tab(-1.58, 5.7053); break;
                case 73: normalizedScores[ii] = new tab(-1.56, 5.938); break;
                case 74: normalizedScores[ii] = new tab(-1.54, 6.178); break;
                case 75: normalizedScores[ii] = new tab(-1.52, 6.4255); break;
                case 76: normalizedScores[ii] = new tab(-1.5, 6.6807); break;
                case 77: normalizedScores[ii] = new tab(-1.48, 6.9437); break;
                case 78: normalizedScores[ii] = new tab(-1.46, 7.2145); break;
                case 79: normalizedScores[ii] = new tab(-1.44, 7.4934); break;
                case 80: normalizedScores[ii] = new tab(-1.42, 7.7804); break;
                case 81: normalizedScores[ii] = new tab(-1.4, 8.0757); break;
                case 82: normalizedScores[ii] = new tab(-1.38, 8.3793); break;
                case 83: normalizedScores[ii] = new tab(-1.36, 8.6915); break;
                case 84: normalizedScores[ii] = new tab(-1.34, 9.0123); break;
                case 85: normalizedScores[ii] = new tab(-1.32, 9.3418); break;
                case 86: normalizedScores[ii] = new tab(-1.3, 9.68); break;
                case 87: normalizedScores[ii] = new tab(-1.28, 10.0273); break;
                case 88: normalizedScores[ii] = new tab(-1.26, 10.3835); break;
                case 89: normalizedScores[ii] = new tab(-1.24, 10.7488); break;
                case 90: normalizedScores[ii] = new tab(-1.22, 11.1232); break;
                case 91: normalizedScores[ii] = new tab(-1.2, 11.507); break;
                case 92: normalizedScores[ii] = new tab(-1.18, 11.9); break;
                case 93: normalizedScores[ii] = new tab(-1.16, 12.3024); break;
                case 94: normalizedScores[ii] = new tab(-1.14, 12.7143); break;
                case 95: normalizedScores[ii] = new tab(-1.12, 13.1357); break;
                case 96: normalizedScores[ii] = new tab(-1.1, 13.5666); break;
                case 97: normalizedScores[ii] = new tab(-1.08, 14.0071); break;
                case 98: normalizedScores[ii] = new tab(-1.06, 14.4572); break;
                case 99: normalizedScores[ii] = new tab(-1.04, 14.917); break;
                case 100: normalizedScores[ii] = new tab(-1.02, 15.3864); break;
                case 101: normalizedScores[ii] = new tab(-1.0, 15.8655); break;
                case 102: normalizedScores[ii] = new tab(-0.98, 16.3543); break;
                case 103: normalizedScores[ii] = new tab(-0.96, 16.8528); break;
                case 104: normalizedScores[ii] = new tab(-0.94, 17.3609); break;
                case 105: normalizedScores[ii] = new tab(-0.92, 17.8786); break;
                case 106: normalizedScores[ii] = new tab(-0.9, 18.406); break;
                case 107: normalizedScores[ii] = new tab(-0.88, 18.943); break;
                case 108: normalizedScores[ii] = new tab(-0.86, 19.4895); break;
                case 109: normalizedScores[ii] = new tab(-0.84, 20.0454); break;
                case 110: normalizedScores[ii] = new tab(-0.82, 20.6108); break;
                case 111: normalizedScores[ii] = new tab(-0.8, 21.1855); break;
                case 112: normalizedScores[ii] = new tab(-0.78, 21.7695); break;
                case 113: normalizedScores[ii] = new tab(-0.76, 22.3627); break;
                case 114: normalizedScores[ii] = new tab(-0.74, 22.965); break;
                case 115: normalizedScores[ii] = new tab(-0.72, 23.5762); break;
                case 116: normalizedScores[ii] = new tab(-0.7, 24.1964); break;
                case 117: normalizedScores[ii] = new tab(-0.68, 24.8252); break;
                case 118: normalizedScores[ii] = new tab(-0.66, 25.4627); break;
                case 119: normalizedScores[ii] = new tab(-0.64, 26.1086); break;
                case 120: normalizedScores[ii] = new tab(-0.62, 26.7629); break;
                case 121: normalizedScores[ii] = new tab(-0.6, 27.4253); break;
                case 122: normalizedScores[ii] = new tab(-0.58, 28.0957); break;
                case 123: normalizedScores[ii] = new tab(-0.56, 28.774); break;
                case 124: normalizedScores[ii] = new tab(-0.54, 29.4599); break;
                case 125: normalizedScores[ii] = new tab(-0.52, 30.1532); break;
                case 126: normalizedScores[ii] = new tab(-0.5, 30.8538); break;
                case 127: normalizedScores[ii] = new tab(-0.48, 31.5614); break;
                case 128: normalizedScores[ii] = new tab(-0.46, 32.2758); break;
                case 129: normalizedScores[ii] = new tab(-0.44, 32.9969); break;
                case 130: normalizedScores[ii] = new tab(-0.42, 33.7243); break;
                case 131: normalizedScores[ii] = new tab(-0.4, 34.4578); break;
                case 132: normalizedScores[ii] = new tab(-0.38, 35.1973); break;
                case 133: normalizedScores[ii] = new tab(-0.36, 35.9424); break;
                case 134: normalizedScores[ii] = new tab(-0.34, 36.6928); break;
                case 135: normalizedScores[ii] = new tab(-0.32, 37.4484); break;
                case 136: normalizedScores[ii] = new tab(-0.3, 38.2089); break;
                case 137: normalizedScores[ii] = new tab(-0.28, 38.9739); break;
                case 138: normalizedScores[ii] = new tab(-0.26, 39.7432); break;
                case 139: normalizedScores[ii] = new tab(-0.24, 40.5165); break;
                case 140: normalizedScores[ii] = new tab(-0.22, 41.2936); break;
                case 141: normalizedScores[ii] = new tab(-0.2, 42.074); break;
                case 142: normalizedScores[ii] = new tab(-0.18, 42.8576); break;
                case 143: normalizedScores[ii] = new tab(-0.16, 43.6441); break;
                case 144: normalizedScores[ii] = new tab(-0.14, 44.433); break;
                case 145: normalizedScores[ii] = new tab(-0.12, 45.2242); break;
                case 146: normalizedScores[ii] = new tab(-0.1, 46.0172); break;
                case 147: normalizedScores[ii] = new tab(-0.08, 46.8119); break;
                case 148: normalizedScores[ii] = new tab(-0.06, 47.6078); break;
                case 149: normalizedScores[ii] = new tab(-0.04, 48.4047); break;
                case 150: normalizedScores[ii] = new tab(-0.02, 49.2022); break;
                case 151: normalizedScores[ii] = new tab(0.0, 50.0); break;
                case 152: normalizedScores[ii] = new tab(0.02, 50.7978); break;
                case 153: normalizedScores[ii] = new tab(0.04, 51.5953); break;
                case 154: normalizedScores[ii] = new tab(0.06, 52.3922); break;
                case 155: normalizedScores[ii] = new tab(0.08, 53.1881); break;
                case 156: normalizedScores[ii] = new tab(0.1, 53.9828); break;
                case 157: normalizedScores[ii] = new tab(0.12, 54.7758); break;
                case 158: normalizedScores[ii] = new tab(0.14, 55.567); break;
                case 159: normalizedScores[ii] = new tab(0.16, 56.3559); break;
                case 160: normalizedScores[ii] = new tab(0.18, 57.1424); break;
                case 161: normalizedScores[ii] = new tab(0.2, 57.926); break;
                case 162: normalizedScores[ii] = new tab(0.22, 58.7064); break;
                case 163: normalizedScores[ii] = new tab(0.24, 59.4835); break;
                case 164: normalizedScores[ii] = new tab(0.26, 60.2568); break;
                case 165: normalizedScores[ii] = new tab(0.28, 61.0261); break;
                case 166: normalizedScores[ii] = new tab(0.3, 61.7911); break;
                case 167: normalizedScores[ii] = new tab(0.32, 62.5516); break;
                case 168: normalizedScores[ii] = new tab(0.34, 63.3072); break;
                case 169: normalizedScores[ii] = new tab(0.36, 64.0576); break;
                case 170: normalizedScores[ii] = new tab(0.38, 64.8027); break;
                case 171: normalizedScores[ii] = new tab(0.4, 65.5422); break;
                case 172: normalizedScores[ii] = new tab(0.42, 66.2757); break;
                case 173: normalizedScores[ii] = new tab(0.44, 67.0031); break;
                case 174: normalizedScores[ii] = new tab(0.46, 67.7242); break;
                case 175: normalizedScores[ii] = new tab(0.48, 68.4386); break;
                case 176: normalizedScores[ii] = new tab(0.5, 69.1462); break;
                case 177: normalizedScores[ii] = new tab(0.52, 69.8468); break;
                case 178: normalizedScores[ii] = new tab(0.54, 70.5401); break;
                case 179: normalizedScores[ii] = new tab(0.56, 71.226); break;
                case 180: normalizedScores[ii] = new tab(0.58, 71.9043); break;
                case 181: normalizedScores[ii] = new tab(0.6, 72.5747); break;
                case 182: normalizedScores[ii] = new tab(0.62, 73.2371); break;
                case 183: normalizedScores[ii] = new tab(0.64, 73.8914); break;
                case 184: normalizedScores[ii] = new tab(0.66, 74.5373); break;
                case 185: normalizedScores[ii] = new tab(0.68, 75.1748); break;
                case 186: normalizedScores[ii] = new tab(0.7, 75.8036); break;
                case 187: normalizedScores[ii] = new tab(0.72, 76.4238); break;
                case 188: normalizedScores[ii] = new tab(0.74, 77.035); break;
                case 189: normalizedScores[ii] = new tab(0.76, 77.6373); break;
                case 190: normalizedScores[ii] = new tab(0.78, 78.2305); break;
                case 191: normalizedScores[ii] = new tab(0.8, 78.8145); break;
                case 192: normalizedScores[ii] = new tab(0.82, 79.3892); break;
                case 193: normalizedScores[ii] = new tab(0.84, 79.9546); break;
                case 194: normalizedScores[ii] = new tab(0.86, 80.5105); break;
                case 195: normalizedScores[ii] = new tab(0.88, 81.057); break;
                case 196: normalizedScores[ii] = new tab(0.9, 81.594); break;
                case 197: normalizedScores[ii] = new tab(0.92, 82.1214); break;
                case 198: normalizedScores[ii] = new tab(0.94, 82.6391); break;
                case 199: normalizedScores[ii] = new tab(0.96, 83.1472); break;
                case 200: normalizedScores[ii] = new tab(0.98, 83.6457); break;
                case 201: normalizedScores[ii] = new tab(1.0, 84.1345); break;
                case 202: normalizedScores[ii] = new tab(1.02, 84.6136); break;
                case 203: normalizedScores[ii] = new tab(1.04, 85.083); break;
                case 204: normalizedScores[ii] = new tab(1.06, 85.5428); break;
                case 205: normalizedScores[ii] = new tab(1.08, 85.9929); break;
                case 206: normalizedScores[ii] = new tab(1.1, 86.4334); break;
                case 207: normalizedScores[ii] = new tab(1.12, 86.8643); break;
                case 208: normalizedScores[ii] = new tab(1.14, 87.2857); break;
                case 209: normalizedScores[ii] = new tab(1.16, 87.6976); break;
                case 210: normalizedScores[ii] = new tab(1.18, 88.1); break;
                case 211: normalizedScores[ii] = new tab(1.2, 88.493); break;
                case 212: normalizedScores[ii] = new tab(1.22, 88.8768); break;
                case 213: normalizedScores[ii] = new tab(1.24, 89.2512); break;
                case 214: normalizedScores[ii] = new tab(1.26, 89.6165); break;
                case 215: normalizedScores[ii] = new tab(1.28, 89.9727); break;
                case 216: normalizedScores[ii] = new tab(1.3, 90.32); break;
                case 217: normalizedScores[ii] = new tab(1.32, 90.6582); break;
                case 218: normalizedScores[ii] = new tab(1.34, 90.9877); break;
                case 219: normalizedScores[ii] = new tab(1.36, 91.3085); break;
                case 220: normalizedScores[ii] = new tab(1.38, 91.6207); break;
                case 221: normalizedScores[ii] = new tab(1.4, 91.9243); break;
                case 222: normalizedScores[ii] = new tab(1.42, 92.2196); break;
                case 223: normalizedScores[ii] = new tab(1.44, 92.5066); break;
                case 224: normalizedScores[ii] = new tab(1.46, 92.7855); break;
                case 225: normalizedScores[ii] = new tab(1.48, 93.0563); break;
                case 226: normalizedScores[ii] = new tab(1.5, 93.3193); break;
                case 227: normalizedScores[ii] = new tab(1.52, 93.5745); break;
                case 228: normalizedScores[ii] = new tab(1.54, 93.822); break;
                case 229: normalizedScores[ii] = new tab(1.56, 94.062); break;
                case 230: normalizedScores[ii] = new tab(1.58, 94.2947); break;
                case 231: normalizedScores[ii] = new tab(1.6, 94.5201); break;
                case 232: normalizedScores[ii] = new tab(1.62, 94.7384); break;
                case 233: normalizedScores[ii] = new tab(1.64, 94.9497); break;
                case 234: normalizedScores[ii] = new tab(1.66, 95.1543); break;
                case 235: normalizedScores[ii] = new tab(1.68, 95.3521); break;
                case 236: normalizedScores[ii] = new tab(1.7, 95.5435); break;
                case 237: normalizedScores[ii] = new tab(1.72, 95.7284); break;
                case 238: normalizedScores[ii] = new tab(1.74, 95.907); break;
                case 239: normalizedScores[ii] = new tab(1.76, 96.0796); break;
                case 240: normalizedScores[ii] = new tab(1.78, 96.2462); break;
                case 241: normalizedScores[ii] = new tab(1.8, 96.407); break;
                case 242: normalizedScores[ii] = new tab(1.82, 96.562); break;
                case 243: normalizedScores[ii] = new tab(1.84, 96.7116); break;
                case 244: normalizedScores[ii] = new tab(1.86, 96.8557); break;
                case 245: normalizedScores[ii] = new tab(1.88, 96.9946); break;
                case 246: normalizedScores[ii] = new tab(1.9, 97.1283); break;
                case 247: normalizedScores[ii] = new tab(1.92, 97.2571); break;
                case 248: normalizedScores[ii] = new tab(1.94, 97.381); break;
                case 249: normalizedScores[ii] = new tab(1.96, 97.5002); break;
                case 250: normalizedScores[ii] = new tab(1.98, 97.6148); break;
                case 251: normalizedScores[ii] = new tab(2.0, 97.725); break;
                case 252: normalizedScores[ii] = new tab(2.02, 97.8308); break;
                case 253: normalizedScores[ii] = new tab(2.04, 97.9325); break;
                case 254: normalizedScores[ii] = new tab(2.06, 98.0301); break;
                case 255: normalizedScores[ii] = new tab(2.08, 98.1237); break;
                case 256: normalizedScores[ii] = new tab(2.1, 98.2136); break;
                case 257: normalizedScores[ii] = new tab(2.12, 98.2997); break;
                case 258: normalizedScores[ii] = new tab(2.14, 98.3823); break;
                case 259: normalizedScores[ii] = new tab(2.16, 98.4614); break;
                case 260: normalizedScores[ii] = new tab(2.18, 98.5371); break;
                case 261: normalizedScores[ii] = new tab(2.2, 98.6097); break;
                case 262: normalizedScores[ii] = new tab(2.22, 98.6791); break;
                case 263: normalizedScores[ii] = new tab(2.24, 98.7455); break;
                case 264: normalizedScores[ii] = new tab(2.26, 98.8089); break;
                case 265: normalizedScores[ii] = new tab(2.28, 98.8696); break;
                case 266: normalizedScores[ii] = new tab(2.3, 98.9276); break;
                case 267: normalizedScores[ii] = new tab(2.32, 98.983); break;
                case 268: normalizedScores[ii] = new tab(2.34, 99.0358); break;
                case 269: normalizedScores[ii] = new tab(2.36, 99.0863); break;
                case 270: normalizedScores[ii] = new tab(2.38, 99.1344); break;
                case 271: normalizedScores[ii] = new tab(2.4, 99.1802); break;
                case 272: normalizedScores[ii] = new tab(2.42, 99.224); break;
                case 273: normalizedScores[ii] = new tab(2.44, 99.2656); break;
                case 274: normalizedScores[ii] = new tab(2.46, 99.3053); break;
                case 275: normalizedScores[ii] = new tab(2.48, 99.3431); break;
                case 276: normalizedScores[ii] = new tab(2.5, 99.379); break;
                case 277: normalizedScores[ii] = new tab(2.52, 99.4132); break;
                case 278: normalizedScores[ii] = new tab(2.54, 99.4457); break;
                case 279: normalizedScores[ii] = new tab(2.56, 99.4766); break;
                case 280: normalizedScores[ii] = new tab(2.58, 99.506); break;
                case 281: normalizedScores[ii] = new tab(2.6, 99.5339); break;
                case 282: normalizedScores[ii] = new tab(2.62, 99.5604); break;
                case 283: normalizedScores[ii] = new tab(2.64, 99.5855); break;
                case 284: normalizedScores[ii] = new tab(2.66, 99.6093); break;
                case 285: normalizedScores[ii] = new tab(2.68, 99.6319); break;
                case 286: normalizedScores[ii] = new tab(2.7, 99.6533); break;
                case 287: normalizedScores[ii] = new tab(2.72, 99.6736); break;
                case 288: normalizedScores[ii] = new tab(2.74, 99.6928); break;
                case 289: normalizedScores[ii] = new tab(2.76, 99.711); break;
                case 290: normalizedScores[ii] = new tab(2.78, 99.7282); break;
                case 291: normalizedScores[ii] = new tab(2.8, 99.7445); break;
                case 292: normalizedScores[ii] = new tab(2.82, 99.7599); break;
                case 293: normalizedScores[ii] = new tab(2.84, 99.7744); break;
                case 294: normalizedScores[ii] = new tab(2.86, 99.7882); break;
                case 295: normalizedScores[ii] = new tab(2.88, 99.8012); break;
                case 296: normalizedScores[ii] = new tab(2.9, 99.8134); break;
                case 297: normalizedScores[ii] = new tab(2.92, 99.825); break;
                case 298: normalizedScores[ii] = new tab(2.94, 99.8359); break;
                case 299: normalizedScores[ii] = new tab(2.96, 99.8462); break;
                case 300: normalizedScores[ii] = new tab(2.98, 99.8559); break;
                case 301: normalizedScores[ii] = new tab(3.0, 99.865); break;
            }
        }
        normalizedScores[normalizedScores.length -1] = new tab(9.9999999e7, 100.0);
        // Finds ii with row ii < dbScore <= row ii + 1. For example, 0.05 lies between 0.04 and
        // 0.06, so the score of the 0.04 row, 51.5953, is returned. Values above -9999999 up to
        // -3.0 return 0.0, and values above 3.0 up to the high sentinel return 99.865.
        for (int ii=0; ii < normalizedScores.length-1; ++ii) {
            if ( (dbScore > normalizedScores[ii].norm) && (dbScore <= normalizedScores[ii + 1].norm) ) {
                return normalizedScores[ii].score;
            }
        }
        // Reached only when no bracket matches: a value at or below the low sentinel, above the
        // high one, or NaN.
        return 100.0;
    }

    /**
     * The cast applies to t.count() before the doubling, so 12.7 becomes 12 * 2 = 24.
     */
    public void setStartScoreCount(Elapsed t) {
        startScoreIBICount = (int)t.count()*2;
    }

    /**
     * Length of the leading run of non-null entries; counting stops at the first null even if
     * later slots are filled.
     */
    int getNonNullLen(IBI v[]) {
        int i;
        for (i=0; (i < v.length) && (null != v[i]); ++i) {
            //empty
        }
        return i;
    }
    /**
     * Copies only that leading run, so the result can be shorter than v.
     */
    ComputeVector convertIBIToComputeVector(IBI[] v) {
        int len = getNonNullLen(v);
        ComputeVector retVals = new ComputeVector(len);

        for (int i=0; i<len; i++) {
            retVals.vals[i] = v[i].count();
        }

        return retVals;
    }
    double[] convertComputeVectorToDouble(ComputeVector v) {
        double retVals[] = new double[v.length];

        for (int i = 0; i < v.length; ++i) {
            retVals[i] = v.vals[i];
        }
        return retVals;
    }
    /**
     * Wraps each value in a new IBI of the given type.
     */
    IBI[] convertComputeVectorToIBI(ComputeVector v, IBI.IbiType type) {
        IBI retVals[] = new IBI[v.length];

        for (int i=0; i<v.length; ++i) {
            retVals[i] = new IBI(v.vals[i], type);
        }

        return retVals;
    }

    /**
     * Adds one IBI to the stream's 128-slot queue and scores only on selected calls; every other
     * call returns a point at time 0 with a default Score.
     */
    public Point measure(IBI ibi) {
        Point p = new Point(new Elapsed(0.0), new Score());

        resampleStream.resampledIBIs.add(ibi);
        // Score once startScoreIBICount samples are in, then every 10th sample
        int sinceStart = ++resampleStream.measureCnt - startScoreIBICount;
        // With startScoreIBICount 40, scoring happens on the 40th, 50th and 60th calls, and so on.
        if (sinceStart >= 0 && sinceStart % 10 == 0) {
            Point scored = analyze(resampleStream,
                    challenge,
                    HMCalc.AssessmentType.NotAssessment);

            // The spectrum is averaged over the queue's filled slots, at most 128, so
            // resampleToSpectrumAverage treats them as a single chunk.
            int count = resampleStream.resampledIBIs.count();
            IBI qIBIs[] = new IBI[count];

            for(int i=0; i< count; ++i) {
                qIBIs[i] = resampleStream.resampledIBIs.ibis[i];
            }
            double spec[] = resampleToSpectrumAverage(qIBIs);
            // The score from analyze is kept and only its zero spectrum is replaced.
            Score s = new Score(scored.score().score, scored.score().aScore, scored.score().entrainment,
                    scored.score().coherenceScore, scored.score().achievement, spec);
            p = new Point(scored.t(), s);
        }
        return p;
    }


    /**
     * Two passes, one to size the result and one to copy, keeping the valid IBIs in their original
     * order.
     */
    IBI[] filterInvalidIBIs(IBI[] v) {
        int cnt = 0;
        for (int i = 0; i < v.length; i += 1) {
            if (v[i].isValid()) {
                ++cnt;
            }
        }
        IBI rv[] = new IBI[cnt];
        for (int i = 0, j = 0; j < v.length; ++j) {
            if (v[j].isValid()) {
                rv[i++] = v[j];
            }
        }
        return rv;
    }
    /**
     * Sum of the counts; an empty input sums to 0.
     */
    protected static double accumulate(Vector<IBI> v) {
        double sum = 0.0;

        for (IBI elem : v ) {
            sum += elem.count();
        }
        return sum;
    }
    protected static double accumulate(double v[]) {
        double sum = 0.0;

        for (double elem : v) {
            sum += elem;
        }
        return sum;
    }
    public static double accumulate(IBI v[]) {
        double sum = 0.0;

        for (IBI elem : v) {
            sum += elem.count();
        }
        return sum;
    }


    /**
     * Adds one valid IBI to a running count, sum and mean, and grows sq_sum_diffs by its squared
     * distance from the mean as it stands after this IBI; the deviation is the square root of that
     * over the count. Invalid IBIs change nothing and return the current deviation.
     */
    static double  stdDevFilter(IBI ibi, HMCalcImpl.StdDevRet stdDevRet) {
        if (!ibi.isValid()) {
            return stdDevRet.stdDev;
        }
        stdDevRet.cnt = stdDevRet.cnt + 1;
        stdDevRet.sum = stdDevRet.sum + ibi.count();
        stdDevRet.mean = stdDevRet.sum / stdDevRet.cnt;

        // The first sample returns 0 and leaves stdDev unchanged. With 800 then 900, the mean
        // becomes 850, the squared difference 2500, and the deviation sqrt(1250) = 35.4.
        if (stdDevRet.cnt > 1 ) {
            double diff = (stdDevRet.mean - ibi.count());
            stdDevRet.sq_sum_diffs = stdDevRet.sq_sum_diffs + (diff * diff);
            stdDevRet.stdDev = Math.sqrt(stdDevRet.sq_sum_diffs / stdDevRet.cnt);
            return (stdDevRet.stdDev);
        }

        return 0.0;
    }
    /**
     * Same running update for plain numbers, without a validity check.
     */
    static double  stdDevFilter(double d, HMCalcImpl.StdDevRet stdDevRet) {
        stdDevRet.cnt = stdDevRet.cnt + 1;
        stdDevRet.sum = stdDevRet.sum + d;
        stdDevRet.mean = stdDevRet.sum / stdDevRet.cnt;

        if (stdDevRet.cnt > 1 ) {
            double diff = (stdDevRet.mean - d);
            stdDevRet.sq_sum_diffs = stdDevRet.sq_sum_diffs + (diff * diff);
            stdDevRet.stdDev = Math.sqrt(stdDevRet.sq_sum_diffs / stdDevRet.cnt);
            return (stdDevRet.stdDev);
        }

        return 0.0;
    }

    /**
     * Batch statistics over the valid IBIs only, with the deviation divided by count minus one.
     * One valid IBI gives 0/0, NaN, and with none the mean is NaN as well.
     */
    public  StdDevRet stdDev(IBI v[]) {
        StdDevRet sdR = new StdDevRet();


        IBI[] qns = filterInvalidIBIs(v);
        sdR.cnt = qns.length;
        sdR.sum = accumulate(qns);
        sdR.mean = sdR.sum / sdR.cnt;

        double diff;
        double sq_sum_diffs = 0;
        for (IBI qn : qns) {
            diff = sdR.mean - qn.count();
            sq_sum_diffs += diff * diff;
        }
        sdR.stdDev = Math.sqrt(sq_sum_diffs / (qns.length - (double) 1));

        return sdR;
    }

    /**
     * Scores the stream's queue and feeds the result back into the stream: the running achievement
     * and accumRGBScore are stored so that the next call continues from them.
     */
    Point analyze(ResampleStream resampleStream,
                  ChallengeLevels threshi,
                  HMCalc.AssessmentType assessmentType) {
        // Pipeline: straight-line removal over the queue's filled slots, Hanning window, centering
        // in 128 slots, then the normalized PSD.
        double[]  psd = normalizedPsd(deWindow(deTrend(resampleStream.resampledIBIs.ibis, resampleStream.resampledIBIs.count())));
        // Bin 0 is zeroed before scoring, as leftNormPSD also does.
        psd[K.Bins.First - 1] = 0;


        final Point p = normalizedPsdToScore(psd,
                threshi,
                resampleStream.achievement,
                resampleStream.accumRGBScore,
                resampleStream.totalResampledTime,
                assessmentType);
        resampleStream.achievement = p.score().achievement;
        resampleStream.accumRGBScore = p.score().aScore;
        return p;


    }

    /**
     * Same pipeline as analyze, but detrending over the whole array, so r must contain no nulls.
     */
    double[] convertResampleToNormalizedPsd(IBI[] r) {
        dump("input to convertResample", r);
        IBI[] dm = deTrend(r, r.length);
        dump("dt", dm);

        double[] psd = normalizedPsd(deWindow(dm));

        return psd;
    }

    /**
     * Splits one PSD into the vlf, lf and hf bands plus the (0, 0.4] total, and returns them in a
     * new HRV assessment.
     */
    HMCalc.Assessment convertResampleToAssessment(IBI[] r) {

        double[] psd = convertResampleToNormalizedPsd(r);
        // Taken before the PSD is halved, so in the band sums bin n maps to n / (full length *
        // hz2Deltax).
        double hz2DeltaX = psd.length * IBI.hz2Deltax;
        double[] psdRange = {0.0033, 0.04, 0.15, 0.4};
        double[] psdTotal = {0.0, 0.4};
        psd = leftNormPSD(psd);
        double[] dSum = normPsdSumCuts(psdRange, psd, hz2DeltaX);
        double[] tSum = normPsdSumCuts(psdTotal, psd, hz2DeltaX);
        HMCalc.Assessment dbAssessment = hmcalc.makeAssessment(HMCalc.AssessmentType.HRV);
        dbAssessment.vlf = dSum[0];
        dbAssessment.lf = dSum[1];
        dbAssessment.hf = dSum[2];
        dbAssessment.tp = tSum[0];
        return dbAssessment;

    }

    /**
     * Number of calls to measure before the first score; 40 by default and changed by
     * setStartScoreCount.
     */
    private int startScoreIBICount = 40;

    /**
     * Marks IBIs that spike against their neighbors and a running average of the
     * previous 4 accepted IBIs as coherence artifacts.
     */
    NH neighborPolicy(IBI[] v) {
        // Marks spikes in a whole array: each valid IBI from index 4 to the second-to-last is
        // checked against the mean of the last four accepted values, its two neighbours, and the
        // array's standard deviation. Flagged IBIs become coherence artifacts and stay out of the
        // window, and v needs at least four entries.
        IBI[] r = new IBI[v.length];
        // stdDev uses only valid IBIs, but the window starts with v[0..3] whatever their validity.
        StdDevRet sdRet = stdDev(v);


        IBI window[] = new IBI[4];

        for (int w = 0; w < 4; ++w) {
            window[w] = v[w];
            r[w] = v[w];
        }
        r[r.length - 1] = v[v.length - 1]; // save last one

        int badCnt = 0;
        // The first four IBIs and the last one are copied unchanged because they lack a full
        // window or a following neighbour.
        for (int i = 4; i < (v.length - 1); ++i) {
            IBI ibi = v[i];
            if (ibi.isValid()) {
                double ringAvg = accumulate(window) / 4.0;
                if (neighborCheckOneIBI(ringAvg, v[i - 1], v[i], v[i + 1], sdRet.stdDev)) {
                    ++badCnt;
                    ibi = ibi.toCoherenceArtifact();
                } else {
                    // shift the accepted IBI into the window
                    for (int j = 3; j > 0; --j) {
                        window[j] = window[j - 1];
                    }
                    window[0] = ibi;
                }
            }
            // Invalid IBIs pass through unchanged and do not enter the window.
            r[i] = ibi;
        }
        return new NH(r, badCnt);
    }

    /**
     * Runs on each 500 ms tick and delivers at most one point per tick. Delivery waits until the
     * buffered amount exceeds queueTimeTarget; points then move from sampledTimerQueue into
     * rr500ms and are passed through filtObj to eventNotifier.
     */
    String handle500msTimer() {
        if (eventNotifier == null) {
            return null;
        }
        do {
            // A point is waiting, so it is delivered and the idle count is reset.
            if (rr500ms.more()) {
                Point p = rr500ms.pop();
                IBI filtered = filtObj.filter(p.ibi());
                eventNotifier.doWork(p, filtered);
                rr500msCount = 0;
                return null;
            }
            // Nothing is queued and delivery has not started, so the tick is not counted as idle.
            if (sampledTimerQueue.size() == 0 && sessionTime.count() == 0.0 && !rr500ms.more()) {
                return null;
            }
            // While below the target, queueTime is rebuilt from the time of every queued point,
            // and while sampleIBI is not valid each queued value also raises queueTimeTarget.
            if (queueTime.count() < queueTimeTarget.count()) {
                Vector<Point> queued = new Vector<Point>(sampledTimerQueue);
                queueTime = new Elapsed();
                for (Point p : queued) {
                    queueTime.add(p.t().toIBI().toLive());
                    if (!sampleIBI.isValid()) {
                        queueTimeTarget.add(p.ibi());
                    }
                }
            }
            // Starts delivery with the first queued point once the buffer exceeds the target.
            if (sessionTime.count() <= 0.0 && sampledTimerQueue.size() > 0
                    && queueTime.count() > queueTimeTarget.count()) {
                Point p = sampledTimerQueue.remove(0);
                rr500ms.set(p);
                sessionTime = p.t();
            }
            if (sessionTime.count() <= 0.0) {
                return null;
            }
            // Moves the next point, plus any that follow it with an earlier time, into rr500ms;
            // the outer loop then returns to the top to deliver one.
            if (sampledTimerQueue.size() > 0) {
                do {
                    Point p = sampledTimerQueue.remove(0);
                    rr500ms.set(p);
                    sessionTime = p.t();
                } while (sampledTimerQueue.size() > 0
                        && sampledTimerQueue.firstElement().t().count() < sessionTime.count());
            }
        } while (rr500ms.more());
        // nothing delivered for 30 ticks: notify and stop the timer
        if (++rr500msCount == 30) {
            rr500msCount = 0;
            // On this tick the notifier gets a null point and a null IBI.
            eventNotifier.doWork(null, null);
            // After this stop, postFor500MSTimer does not post again, because sampledTimerQueue
            // already exists; the returned text ends up in handlerMsg.
            timerHandler.removeCallbacks(timerRunnable);
            return "ear_plug_remove";
        }
        return null;
    }

    /**
     * Queues the points of a resample result for paced delivery; results marked bIgnore or
     * bTooMany are skipped.
     */
    void postFor500MSTimer(ResampleReturn rr) {
        if (eventNotifier == null) {
            return;
        }
        if (!rr.bIgnore && !rr.bTooMany) {
            // The first accepted result sets up the sampler state with a 3.0 target and starts the
            // ticks at once; a null queue is the only trigger for this setup.
            if (sampledTimerQueue == null) {
                sampledTimerQueue = new Vector<Point>();
                rr500ms = new ResampleReturn();
                queueTimeTarget = new Elapsed(3.0);
                filtObj = new FiltObj();
                queueTime = sessionTime = new Elapsed(0.0);
                timerHandler.postDelayed(timerRunnable, 0L);
            }
            // Pops from a ResampleReturn built from rr rather than from rr itself.
            ResampleReturn copy = new ResampleReturn(rr);
            while (copy.more()) {
                Point p = copy.pop();
                sampledTimerQueue.add(p);
            }
        }
    }


}
