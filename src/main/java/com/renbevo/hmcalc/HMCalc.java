/*
 * Holds the reference tables and small data classes for heart-rhythm calculation, and forwards the
 * live work to an HMCalcImpl built in the constructor. The constructor fills the challenge
 * thresholds and the age-indexed norms table before it creates the implementation object and
 * passes itself to it, so both tables are in place when the implementation receives this object.
 * Incoming inter-beat intervals go through the forwarding methods (resampling, scoring, stress and
 * NPB collection) to the implementation, which keeps the collected live intervals. NPBAssessment
 * later reads that collection back to build an assessment. Inner value classes carry assessment
 * results, norms and per-age values, some with a text form that can be parsed back, and static
 * helpers round numbers and map scores.
 */
package com.renbevo.hmcalc;

import com.renbevo.hmbase.ChallengeLevels;
import com.renbevo.hmbase.Elapsed;
import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;
import com.renbevo.hmbase.ResampleReturn;

import java.util.Iterator;
import java.util.Vector;

public class HMCalc {
	/**
	 * Option bits for hmCalcArgs. Each is a distinct power of two (1, 2, 4, 8), so several can be
	 * combined with |; for example ApplyCoherenceArtifacts | HandleGaps = 5. The combined value is
	 * handed unchanged to HMCalcImpl by the constructor.
	 */
	public static final int ApplyCoherenceArtifacts = 1;
	public static final int FilterInitialValues = 1 << 1;
	public static final int HandleGaps = 1 << 2;
	public static final int Generate500msEvents = 1 << 3;

	/**
	 * Zero sets none of the option bits above.
	 */
	public static final int NoHMCalcArgs = 0;

	public static final int majorVersion = 1;
	public static final int minorVersion = 1;
	public static final String svnRevision =
			new String("2850");

	/**
	 * Result record for one assessment. As a non-static inner class it can only be created through
	 * an HMCalc instance, for example via makeAssessment. Numeric fields start at zero and object
	 * fields at null until something fills them.
	 */
	public class Assessment {
		public AssessmentType type;
		public double vlf = 0;
		public double lf  = 0;
		public double hf  = 0;
		public double tp  = 0;
		public double normCoherence = 0;
		public int intervals = 0;
		public Elapsed duration = null;
		public MhrrVals mhrr = null;
		public double meanBPM = 0;
		public double sdnn = 0;
		public double rmssd = 0;
		public IBI meanRR = null;
		public double percent = 0;
		public AssessmentIFeelResult iFeelResult = null;

		public double internalNPB_EP = 0.0;
		public double internalNPB_CS = 0.0;
		public double internal_HR_NPB_CS_ratio = 0.0;

		public double internal_Zscore_HR_NPB_CS = 0.0;
		public double NPBScore = 0;

		/**
		 * Field-by-field copy. Primitives are duplicated, but duration, mhrr, meanRR and
		 * iFeelResult are reference assignments, so the copy and the source share those objects
		 * and a change made through one is seen through the other.
		 */
		Assessment(Assessment ass) {
			type = ass.type;
			vlf = ass.vlf;
			lf = ass.lf;
			hf = ass.hf;
			tp = ass.tp;
			normCoherence = ass.normCoherence;
			intervals = ass.intervals;
			duration = ass.duration;
			mhrr = ass.mhrr;
			meanBPM = ass.meanBPM;
			sdnn = ass.sdnn;
			rmssd = ass.rmssd;
			meanRR = ass.meanRR;
			percent = ass.percent;
			iFeelResult = ass.iFeelResult;
			internalNPB_EP = ass.internalNPB_EP;
			internalNPB_CS = ass.internalNPB_CS;
			internal_HR_NPB_CS_ratio = ass.internal_HR_NPB_CS_ratio;
			internal_Zscore_HR_NPB_CS = ass.internal_Zscore_HR_NPB_CS;
			NPBScore = ass.NPBScore;
		}

		/**
		 * Sets only the type; every other field keeps its zero or null default, which is the form
		 * NPBAssessment returns for a session that is too short.
		 */
		Assessment(AssessmentType tp) {
			this.type = tp;
		}
	}

	/**
	 * Per-age reference bounds, one instance per slot of the norms array. Instances come only from
	 * the private constructor, which setNorms and makeNorms call.
	 */
	public class Norms {
		static final byte kVersion = 3;
		/**
		 * Every instance is stamped with kVersion (3) when created; the constructor leaves it
		 * unchanged.
		 */
		public byte version = kVersion;
		public byte age;
		public double MHRR_Lower; // What makes a low, Normal, High MHRR
		public double MHRR_Upper;
		public double IBI_Lower; // Cardiac Cycle Length
		public double IBI_Upper;
		public double SDNN_Lower;
		public double SDNN_Upper;
		public double RMSSD_Lower;
		public double RMSSD_Upper;
		public double NormCoherence_Lower;
		public double NormCoherence_Upper;
		/**
		 * Six MHRR cut-offs that rise from Low3 to High3 in the table rows given; for example, age
		 * 20 has 14.25, 17.87, 20.91, 25.24, 29.52, 37.02.
		 */
		public double MHRR_Low3;
		public double MHRR_Low2;
		public double MHRR_Low1;
		public double MHRR_High1;
		public double MHRR_High2;
		public double MHRR_High3;

		private Norms(byte age, double mhrrLower, double mhrrUpper,
				double ibiLower, double ibiUpper,
				double sdnnLower, double sdnnUpper,
				double rmssdLower, double rmssdUpper,
				double ncLower, double ncUpper,
				double mhrrLow3,
				double mhrrLow2,
				double mhrrLow1,
				double mhrrHigh1,
				double mhrrHigh2,
				double mhrrHigh3) {
			this.age = age;
			MHRR_Lower = mhrrLower;
			MHRR_Upper = mhrrUpper;
			IBI_Lower = ibiLower;
			IBI_Upper = ibiUpper;
			SDNN_Lower = sdnnLower;
			SDNN_Upper = sdnnUpper;
			RMSSD_Lower = rmssdLower;
			RMSSD_Upper = rmssdUpper;
			NormCoherence_Lower = ncLower;
			NormCoherence_Upper = ncUpper;
			MHRR_Low3 = mhrrLow3;
			MHRR_Low2 = mhrrLow2;
			MHRR_Low1 = mhrrLow1;
			MHRR_High1 = mhrrHigh1;
			MHRR_High2 = mhrrHigh2;
			MHRR_High3 = mhrrHigh3;
			return;
		}
	}

	/**
	 * Pair of cut-off values for one challenge level. setThresholds stores one per level, at that
	 * level's ordinal index in thresholds.
	 */
	public class RBGThreshold {
		public ChallengeLevels challenge;
		public double medium;
		public double high;

		RBGThreshold(ChallengeLevels challenge, double medium, double high) {
			this.challenge = challenge;
			this.medium = medium;
			this.high = high;
		}
	}

	/**
	 * Static nested class, so unlike the inner classes here it can be created without an HMCalc
	 * instance.
	 */
	public static class MhrrVals {
		enum Quality {
			High,
			Medium,
			Low
		}

		public double mhrr;
		/**
		 * The High initializer runs first in every constructor. The no-argument constructor then
		 * replaces it with Low, and the copy constructor with the source's value, so High remains
		 * only if assigned afterwards or copied.
		 */
		public Quality quality = Quality.High;

		MhrrVals() {
			mhrr = 0;
			quality = Quality.Low;
		}

		MhrrVals(MhrrVals mhrrvals) {
			this.mhrr = mhrrvals.mhrr;
			this.quality = mhrrvals.quality;
		}

		/**
		 * Chained comparison: anything that is neither High nor Medium, null included, yields
		 * "Low".
		 */
		public static String qualityToString(Quality mp) {
			return mp == Quality.High ? "High" : mp == Quality.Medium ? "Medium" : "Low";
		}
	}

	/**
	 * Age-specific low, mean and high values, with a comma-separated text form that parseText
	 * reads back.
	 */
	public class AssessmentIFeelValues {
		/**
		 * Fixed normal-range bounds shown only by toString. They are the same for every instance
		 * and every age.
		 */
		static final double kLowNormal = 0.570;
		static final double kHighNormal = 1.850;

		private int Age = 0;
		private double Low = 0.0;
		private double Mean = 0.0;
		private double High = 0.0;

		AssessmentIFeelValues() {
			Age = 0;
			High = 0.0;
			Mean = 0.0;
			Low = 0.0;
		}

		AssessmentIFeelValues(int age, double low, double med, double high) {
			Age = age;
			Low = low;
			Mean = med;
			High = high;
		}

		AssessmentIFeelValues(AssessmentIFeelValues that) {
			Age = that.Age;
			Low = that.Low;
			Mean = that.Mean;
			High = that.High;
		}

		public int age() {
			return this.Age;
		}

		public double low() {
			return this.Low;
		}

		public double mean() {
			return this.Mean;
		}

		public double high() {
			return this.High;
		}

		/**
		 * Produces age,low,mean,high at full double precision. For example, age 35, low 0.5, mean
		 * 1.0 and high 1.6 give "35,0.5,1.0,1.6", which parseText turns back into equal values.
		 */
		String toText() {
			return new String("" + Age + "," + Low + "," + Mean + "," + High);
		}

		/**
		 * Ignores this instance and returns a new one. The text needs at least four
		 * comma-separated fields: fewer throw ArrayIndexOutOfBoundsException, a non-numeric field
		 * throws NumberFormatException, and fields after the fourth are ignored.
		 */
		AssessmentIFeelValues parseText(String value) {
			AssessmentIFeelValues aTemp = new AssessmentIFeelValues();
			String[] tmp = value.split(",");
			aTemp.Age = Integer.parseInt(tmp[0]);
			aTemp.Low = Double.parseDouble(tmp[1]);
			aTemp.Mean = Double.parseDouble(tmp[2]);
			aTemp.High = Double.parseDouble(tmp[3]);
			return aTemp;
		}

		/**
		 * Multi-line display form. Unlike toText, every value is rounded to two decimals by
		 * roundToNDigits, so the output is not meant for parseText.
		 */
		@Override
		public String toString() {
			String NL = new String("\n");
			return Age + NL +
					" Low: " + roundToNDigits(Low, 2) + NL +
					" Mean: " + roundToNDigits(Mean, 2) + NL +
					" High: " + roundToNDigits(High, 2) + NL +
					" Low Normal: " + roundToNDigits(kLowNormal, 2) +
					NL +
					" High Normal: " + roundToNDigits(kHighNormal, 2) +
					NL;
		}
	}

	/**
	 * Gender plus the per-age values and gauge limit chosen for one person, with a tagged text
	 * form.
	 */
	public class AssessmentIFeelResult {
		public AssessmentIFeelValues valuesForThisAge =
				null; // Values for this person's individual age
		/**
		 * Both per-age arrays have kMaxAges + 1 = 91 slots, so ages 0 to 90 index them directly.
		 * Entries start as null and 0.0.
		 */
		public AssessmentIFeelValues[] iFeelValues =
				new AssessmentIFeelValues[kMaxAges + 1];
		public double[] gaugeLimit = new double[kMaxAges + 1];

		double gaugeLimitForThisAge;
		public AssessmentIFeelGender gender;

		AssessmentIFeelResult() {
		}

		/**
		 * Copies only gender, valuesForThisAge (as a shared reference) and gaugeLimitForThisAge.
		 * The new object's iFeelValues and gaugeLimit arrays are its own fresh, empty arrays and
		 * are not taken from the source.
		 */
		AssessmentIFeelResult(AssessmentIFeelResult ifrTemp) {
			gender = ifrTemp.gender;
			valuesForThisAge = ifrTemp.valuesForThisAge;
			gaugeLimitForThisAge = ifrTemp.gaugeLimitForThisAge;
			return;
		}

		/**
		 * Builds "G:<gender> VA:<values> GLA:<limit>", for example "G:Female VA:35,0.5,1.0,1.6
		 * GLA:2.35". valuesForThisAge must be non-null, since its toText is called. Any gender
		 * other than Male, null included, is written as Female. The gauge limit is rounded to two
		 * decimals, so a round trip through parseText keeps only that precision.
		 */
		public String toText() {
			return (new StringBuilder())
					.append("G:")
					.append((gender == AssessmentIFeelGender.Male) ? "Male " : "Female ")
					.append("VA:")
					.append(valuesForThisAge.toText())
					.append(" GLA:")
					.append(roundToNDigits(gaugeLimitForThisAge, 2))
					.toString();
		}

		/**
		 * Reads the toText form by splitting on each tag in turn. The piece after "G:" decides
		 * gender: Female if it contains "Female ", otherwise Male. A string missing any of the
		 * tags throws ArrayIndexOutOfBoundsException when tmp[1] is read.
		 */
		public AssessmentIFeelResult parseText(String value) {
			String[] tmp = value.split("G:");
			AssessmentIFeelResult aTemp = new AssessmentIFeelResult();
			aTemp.gender =
					tmp[1].contains("Female ") ? AssessmentIFeelGender.Female : AssessmentIFeelGender.Male;
			tmp = value.split("VA:");
			AssessmentIFeelValues aValuesTemp = new AssessmentIFeelValues();
			// the values text is followed by the " GLA:" part
			aTemp.valuesForThisAge = aValuesTemp.parseText(tmp[1].split(" GLA:")[0]);
			// After "GLA:" only the number is left, for example "2.35", so it can be parsed
			// directly.
			tmp = value.split("GLA:");
			aTemp.gaugeLimitForThisAge = Double.parseDouble(tmp[1]);
			return aTemp;
		}

		/**
		 * Display form. valuesForThisAge must be non-null, and its own multi-line toString is
		 * embedded after "Values:".
		 */
		@Override
		public String toString() {
			String gender =
					(this.gender == AssessmentIFeelGender.Male) ? "Male" : "Female";
			String NL = new String("\n");
			return new String(
					" Gender : " + gender + NL +
							" Values: " + valuesForThisAge.toString() + NL +
							" Gauge Limit For This Age: " +
							roundToNDigits(gaugeLimitForThisAge, 2) + NL);
		}
	}

	public enum AssessmentIFeelGender {
		Male,
		Female
	}

	/**
	 * NotAssessment is both the default for a new HMCalc and the type returned when an NPB session
	 * is too short.
	 */
	public enum AssessmentType {
		NotAssessment,
		OneMinuteDeepBreathing, /*!< 1 Minute Deep Breath */
		HRV,                    /*!< HRV Assessment       */
		NPB                     /*!< Neutral Pulse Beep Assessment */
	}

	public enum SessionType {
		Unspecified,
		LiveCoherenceSession,
		NonLiveCalcCoherenceSession,
		Assessment
	}

	/**
	 * Defaults before any input: not an assessment, and a live coherence session.
	 * addLiveIbiForNPBAssessment switches both.
	 */
	AssessmentType assessmentType = AssessmentType.NotAssessment;
	SessionType sessionType = SessionType.LiveCoherenceSession;
	static final int kIntMinAssessmentCycleLenSeconds = 60;
	/**
	 * Public and not final, so any code can change this default at run time.
	 */
	public static int kIntDefaultCycleLenSecs = 64;
	static final int kMaxAges = 90; // Ages to include in table.
	static final int kSecondsBetweenScores = 5;
	static final int kSpectrumSize = 65;

	/**
	 * The 60-second minimum as an Elapsed value, built once from kIntMinAssessmentCycleLenSeconds.
	 */
	static final Elapsed kMinAssessmentCycleLen =
			new Elapsed((double) kIntMinAssessmentCycleLenSeconds);
	/**
	 * One slot per ChallengeLevels constant; setThresholds fills each at that constant's ordinal.
	 */
	public RBGThreshold[] thresholds =
			new RBGThreshold[ChallengeLevels.values().length];
	public Norms[] norms =
			new Norms[kMaxAges + 1]; // Note age can be zero so the size of this is kMaxAges + 1
	/**
	 * Created in the constructor after both tables are filled. Every forwarding method below
	 * dereferences it.
	 */
	protected HMCalcImpl impl;

	protected double[] resampleToSpectrumAverage(IBI[] ibis) {
		return impl.resampleToSpectrumAverage(ibis);
	}

	public double addLiveIbiForStressAssessment(IBI ibi) {
		return impl.addLiveIbiForStressAssessment(ibi);
	}

	/**
	 * Marks this object as running an NPB assessment on every call, then forwards the interval.
	 * The implementation's collection of live intervals is what NPBAssessment reads later.
	 */
	public double addLiveIbiForNPBAssessment(IBI ibi) {
		sessionType = SessionType.Assessment; // set the session type
		assessmentType = AssessmentType.NPB; // set the assessment type
		return impl.addLiveIbiForNPBAssessment(ibi);
	}

	/**
	 * Returns the implementation's own vector, not a copy, so changes made by the caller alter the
	 * data that NPBAssessment uses.
	 */
	public Vector<IBI> getNPBLiveValues() {
		return impl.assessmentLiveIBIs;
	}

	/**
	 * Also returns the implementation's field itself rather than a copy.
	 */
	public Vector<IBI> getNPBResampled() {
		return impl.NPBResampled;

	}

	public void setHR_SCS_ratio_history(Vector<Double> scs_history) {
		impl.setHR_SCS_ratio_history(scs_history);

	}

	/**
	 * Builds the NPB result from the live intervals collected so far. A session shorter than 60
	 * seconds, as measured by HMCalcImpl.sessionDuration, gives a bare NotAssessment result with
	 * every value zero or null, and the implementation is never asked to convert it.
	 */
	public Assessment NPBAssessment() {
		// convert the vector to an array
		IBI[] ibiArray = new IBI[impl.assessmentLiveIBIs.size()];
		// Copies in iteration order, so ibiArray[i] matches element i of the vector.
		Iterator<IBI> iter = impl.assessmentLiveIBIs.iterator();
		for (int i = 0; iter.hasNext(); i++) {
			ibiArray[i] = iter.next();
		}

		if (HMCalcImpl.sessionDuration(ibiArray).count() < kIntMinAssessmentCycleLenSeconds)
			return new Assessment(AssessmentType.NotAssessment);

		// ibiArray already has the vector's size, so Vector.toArray fills and returns that same
		// array.
		return impl.convertLiveToAssessment(
				impl.assessmentLiveIBIs.toArray(ibiArray), AssessmentType.NPB);
	}

	public HMCalc(TimerEventNotifier notifier, int hmCalcArgs,
			AssessmentIFeelGender gender, ChallengeLevels targetChallenge,
			int cycleLenSecs) {

		// Both tables are filled before impl exists, and impl is then given this object, so the
		// tables are ready from the moment it is built.
		setThresholds();
		setNorms();
		this.impl = new HMCalcImpl(notifier, this, hmCalcArgs, gender,
				targetChallenge, cycleLenSecs);
	}

	public void postFor500MSTimer(ResampleReturn rr) {
		impl.postFor500MSTimer(rr);
	}

	public ResampleReturn liveToResample(IBI ibi, boolean suppressArtifacts) {
		return impl.liveToResample(ibi, suppressArtifacts);
	}

	public ResampleReturn liveToResample(IBI ibi, Elapsed timeSpan,
			boolean suppressArtifacts) {
		return impl.liveToResample(ibi, timeSpan, suppressArtifacts);
	}

	/**
	 * Every value other than Male, null included, maps to "Female".
	 */
	String AssessmentIFeelGenderToString(AssessmentIFeelGender g) {
		return (g == AssessmentIFeelGender.Male) ? "Male" : "Female";
	}

	/**
	 * Natural log of ep + 1. ep = 0 gives 0 and ep ≈ 1.718 gives 1, and the result grows slowly
	 * for large ep. Math.log makes ep = -1 return negative infinity and ep < -1 return NaN.
	 */
	public static double convertEPtoCS(double ep) {
		return Math.log(ep + 1.0);
	}

	AssessmentIFeelResult makeAssessmentIFeelResult() {
		return new AssessmentIFeelResult();
	}

	public void setStartScoreTime(Elapsed startSessionTime) {
		impl.setStartScoreCount(startSessionTime);
	}

	public Point addIbiToObtainNextScore(IBI IBI) {
		return impl.measure(IBI);
	}

	public void stopTimers() {
		impl.stopTimers();
	}

	/**
	 * Fills every slot 0 to 90 of norms, with norms[age].age equal to its index, and returns that
	 * same array. Ages 0 to 9 get all-zero rows. From age 10 to 90 the MHRR bounds fall from
	 * 12.9–55.9 to 3.7–16.0 and the IBI bounds rise from 528.7–991.5 to 658.3–1117.6, while the
	 * coherence bounds stay at 50 to 100. Calling it again replaces every entry with new objects.
	 */
	Norms[] setNorms() {
		norms[0] = new Norms((byte) 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		norms[1] = new Norms((byte) 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		norms[2] = new Norms((byte) 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		norms[3] = new Norms((byte) 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		norms[4] = new Norms((byte) 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		norms[5] = new Norms((byte) 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		norms[6] = new Norms((byte) 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		norms[7] = new Norms((byte) 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		norms[8] = new Norms((byte) 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		norms[9] = new Norms((byte) 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		// Columns follow the constructor order: age, MHRR lower/upper, IBI lower/upper, SDNN
		// lower/upper, RMSSD lower/upper, coherence lower/upper, then MHRR Low3, Low2, Low1,
		// High1, High2, High3.
		norms[10] = new Norms((byte)10, 12.9, 55.9, 528.7, 991.5, 46.2, 187.4, 29.5, 207.4, 50.0, 100.0, 16.640, 20.880, 24.420, 29.490, 34.500, 43.280);
		norms[11] = new Norms((byte)11, 12.7, 55.0, 530.4, 993.1, 45.7, 185.4, 29.0, 203.9, 50.0, 100.0, 16.390, 20.560, 24.050, 29.040, 33.970, 42.610);
		norms[12] = new Norms((byte)12, 12.5, 54.1, 532.0, 994.7, 45.2, 183.4, 28.6, 200.5, 50.0, 100.0, 16.130, 20.240, 23.680, 28.590, 33.440, 41.950);
		norms[13] = new Norms((byte)13, 12.3, 53.3, 533.6, 996.3, 44.7, 181.5, 28.1, 197.1, 50.0, 100.0, 15.890, 19.930, 23.310, 28.150, 32.920, 41.300);
		norms[14] = new Norms((byte)14, 12.1, 52.5, 535.2, 997.8, 44.2, 179.5, 27.6, 193.8, 50.0, 100.0, 15.640, 19.620, 22.950, 27.710, 32.410, 40.660);
		norms[15] = new Norms((byte)15, 11.9, 51.7, 536.8, 999.4, 43.8, 177.6, 27.1, 190.5, 50.0, 100.0, 15.400, 19.320, 22.600, 27.280, 31.910, 40.030);
		norms[16] = new Norms((byte)16, 11.8, 50.9, 538.5, 1001.0, 43.3, 175.7, 26.7, 187.3, 50.0, 100.0, 15.160, 19.020, 22.250, 26.860, 31.420, 39.410);
		norms[17] = new Norms((byte)17, 11.6, 50.1, 540.1, 1002.6, 42.9, 173.9, 26.2, 184.1, 50.0, 100.0, 14.930, 18.730, 21.900, 26.450, 30.930, 38.800);
		norms[18] = new Norms((byte)18, 11.4, 49.3, 541.7, 1004.1, 42.4, 172.0, 25.8, 181.0, 50.0, 100.0, 14.700, 18.440, 21.570, 26.040, 30.450, 38.200);
		norms[19] = new Norms((byte)19, 11.2, 48.5, 543.3, 1005.7, 42.0, 170.2, 25.4, 178.0, 50.0, 100.0, 14.470, 18.150, 21.230, 25.630, 29.980, 37.610);
		norms[20] = new Norms((byte)20, 11.0, 47.8, 544.9, 1007.3, 41.5, 168.4, 25.0, 175.0, 50.0, 100.0, 14.250, 17.870, 20.910, 25.240, 29.520, 37.020);
		norms[21] = new Norms((byte)21, 10.9, 47.0, 546.6, 1008.9, 41.1, 166.6, 24.5, 172.0, 50.0, 100.0, 14.030, 17.600, 20.580, 24.850, 29.060, 36.450);
		norms[22] = new Norms((byte)22, 10.7, 46.3, 548.2, 1010.4, 40.6, 164.8, 24.1, 169.1, 50.0, 100.0, 13.820, 17.330, 20.270, 24.460, 28.610, 35.890);
		norms[23] = new Norms((byte)23, 10.5, 45.6, 549.8, 1012.0, 40.2, 163.0, 23.7, 166.2, 50.0, 100.0, 13.600, 17.060, 19.950, 24.090, 28.170, 35.330);
		norms[24] = new Norms((byte)24, 10.4, 44.9, 551.4, 1013.6, 39.8, 161.3, 23.3, 163.4, 50.0, 100.0, 13.390, 16.800, 19.640, 23.710, 27.730, 34.780);
		norms[25] = new Norms((byte)25, 10.2, 44.2, 553.0, 1015.2, 39.4, 159.6, 22.9, 160.7, 50.0, 100.0, 13.190, 16.540, 19.340, 23.350, 27.310, 34.240);
		norms[26] = new Norms((byte)26, 10.1, 43.5, 554.7, 1016.8, 39.0, 157.9, 22.6, 158.0, 50.0, 100.0, 12.980, 16.280, 19.040, 22.990, 26.880, 33.710);
		norms[27] = new Norms((byte)27,  9.9, 42.8, 556.3, 1018.3, 38.5, 156.2, 22.2, 155.3, 50.0, 100.0, 12.780, 16.030, 18.750, 22.630, 26.470, 33.190);
		norms[28] = new Norms((byte)28,  9.8, 42.2, 557.9, 1019.9, 38.1, 154.5, 21.8, 152.7, 50.0, 100.0, 12.590, 15.780, 18.460, 22.280, 26.060, 32.680);
		norms[29] = new Norms((byte)29,  9.6, 41.5, 559.5, 1021.5, 37.7, 152.9, 21.4, 150.1, 50.0, 100.0, 12.390, 15.540, 18.170, 21.940, 25.650, 32.170);
		norms[30] = new Norms((byte)30,  9.5, 40.9, 561.1, 1023.1, 37.3, 151.2, 21.1, 147.6, 50.0, 100.0, 12.200, 15.300, 17.890, 21.600, 25.260, 31.670);
		norms[31] = new Norms((byte)31,  9.3, 40.2, 562.8, 1024.6, 36.9, 149.6, 20.7, 145.1, 50.0, 100.0, 12.010, 15.060, 17.620, 21.260, 24.870, 31.180);
		norms[32] = new Norms((byte)32,  9.2, 39.6, 564.4, 1026.2, 36.6, 148.0, 20.4, 142.6, 50.0, 100.0, 11.830, 14.830, 17.350, 20.940, 24.480, 30.700);
		norms[33] = new Norms((byte)33,  9.0, 39.0, 566.0, 1027.8, 36.2, 146.4, 20.0, 140.2, 50.0, 100.0, 11.650, 14.600, 17.080, 20.610, 24.100, 30.220);
		norms[34] = new Norms((byte)34,  8.9, 38.4, 567.6, 1029.4, 35.8, 144.9, 19.7, 137.9, 50.0, 100.0, 11.470, 14.380, 16.810, 20.290, 23.730, 29.760);
		norms[35] = new Norms((byte)35,  8.8, 37.8, 569.2, 1030.9, 35.4, 143.3, 19.4, 135.5, 50.0, 100.0, 11.290, 14.160, 16.550, 19.980, 23.360, 29.290);
		norms[36] = new Norms((byte)36,  8.6, 37.2, 570.9, 1032.5, 35.0, 141.8, 19.1, 133.2, 50.0, 100.0, 11.120, 13.940, 16.300, 19.670, 23.000, 28.840);
		norms[37] = new Norms((byte)37,  8.5, 36.6, 572.5, 1034.1, 34.7, 140.3, 18.7, 131.0, 50.0, 100.0, 10.950, 13.720, 16.050, 19.370, 22.650, 28.390);
		norms[38] = new Norms((byte)38,  8.4, 36.1, 574.1, 1035.7, 34.3, 138.8, 18.4, 128.8, 50.0, 100.0, 10.780, 13.510, 15.800, 19.070, 22.300, 27.950);
		norms[39] = new Norms((byte)39,  8.2, 35.5, 575.7, 1037.2, 33.9, 137.3, 18.1, 126.6, 50.0, 100.0, 10.610, 13.300, 15.560, 18.770, 21.950, 27.520);
		norms[40] = new Norms((byte)40,  8.1, 34.9, 577.3, 1038.8, 33.6, 135.9, 17.8, 124.5, 50.0, 100.0, 10.450, 13.100, 15.320, 18.480, 21.610, 27.090);
		norms[41] = new Norms((byte)41,  8.0, 34.4, 579.0, 1040.4, 33.2, 134.4, 17.5, 122.4, 50.0, 100.0, 10.290, 12.900, 15.080, 18.200, 21.280, 26.670);
		norms[42] = new Norms((byte)42,  7.9, 33.9, 580.6, 1042.0, 32.9, 133.0, 17.2, 120.3, 50.0, 100.0, 10.130, 12.700, 14.850, 17.920, 20.950, 26.260);
		norms[43] = new Norms((byte)43,  7.7, 33.3, 582.2, 1043.5, 32.5, 131.6, 16.9, 118.3, 50.0, 100.0,  9.970, 12.500, 14.620, 17.640, 20.620, 25.850);
		norms[44] = new Norms((byte)44,  7.6, 32.8, 583.8, 1045.1, 32.2, 130.2, 16.7, 116.3, 50.0, 100.0,  9.820, 12.310, 14.390, 17.370, 20.310, 25.450);
		norms[45] = new Norms((byte)45,  7.5, 32.3, 585.4, 1046.7, 31.9, 128.8, 16.4, 114.3, 50.0, 100.0,  9.670, 12.120, 14.170, 17.100, 19.990, 25.060);
		norms[46] = new Norms((byte)46,  7.4, 31.8, 587.1, 1048.3, 31.5, 127.4, 16.1, 112.4, 50.0, 100.0,  9.520, 11.930, 13.950, 16.830, 19.680, 24.670);
		norms[47] = new Norms((byte)47,  7.3, 31.3, 588.7, 1049.8, 31.2, 126.0, 15.8, 110.5, 50.0, 100.0,  9.370, 11.750, 13.740, 16.570, 19.380, 24.290);
		norms[48] = new Norms((byte)48,  7.2, 30.8, 590.3, 1051.4, 30.9, 124.7, 15.6, 108.6, 50.0, 100.0,  9.230, 11.570, 13.520, 16.320, 19.080, 23.910);
		norms[49] = new Norms((byte)49,  7.0, 30.4, 591.9, 1053.0, 30.5, 123.4, 15.3, 106.8, 50.0, 100.0,  9.090, 11.390, 13.310, 16.070, 18.780, 23.540);
		norms[50] = new Norms((byte)50,  6.9, 29.9, 593.5, 1054.6, 30.2, 122.0, 15.1, 105.0, 50.0, 100.0,  8.950, 11.210, 13.110, 15.820, 18.490, 23.180);
		norms[51] = new Norms((byte)51,  6.8, 29.4, 595.1, 1056.1, 29.9, 120.7, 14.8, 103.2, 50.0, 100.0,  8.810, 11.040, 12.910, 15.570, 18.210, 22.820);
		norms[52] = new Norms((byte)52,  6.7, 29.0, 596.8, 1057.7, 29.6, 119.4, 14.6, 101.5, 50.0, 100.0,  8.670, 10.870, 12.710, 15.330, 17.920, 22.470);
		norms[53] = new Norms((byte)53,  6.6, 28.5, 598.4, 1059.3, 29.3, 118.2, 14.3,  99.8, 50.0, 100.0,  8.540, 10.700, 12.510, 15.100, 17.650, 22.120);
		norms[54] = new Norms((byte)54,  6.5, 28.1, 600.0, 1060.9, 29.0, 116.9, 14.1,  98.1, 50.0, 100.0,  8.410, 10.540, 12.320, 14.860, 17.370, 21.770);
		norms[55] = new Norms((byte)55,  6.4, 27.6, 601.6, 1062.4, 28.7, 115.7, 13.8,  96.4, 50.0, 100.0,  8.280, 10.370, 12.130, 14.630, 17.110, 21.440);
		norms[56] = new Norms((byte)56,  6.3, 27.2, 603.2, 1064.0, 28.4, 114.4, 13.6,  94.8, 50.0, 100.0,  8.150, 10.210, 11.940, 14.410, 16.840, 21.110);
		norms[57] = new Norms((byte)57,  6.2, 26.8, 604.9, 1065.6, 28.1, 113.2, 13.4,  93.2, 50.0, 100.0,  8.020, 10.060, 11.760, 14.180, 16.580, 20.780);
		norms[58] = new Norms((byte)58,  6.1, 26.4, 606.5, 1067.2, 27.8, 112.0, 13.2,  91.6, 50.0, 100.0,  7.900,  9.900, 11.570, 13.960, 16.320, 20.460);
		norms[59] = new Norms((byte)59,  6.0, 26.0, 608.1, 1068.7, 27.5, 110.8, 12.9,  90.1, 50.0, 100.0,  7.780,  9.750, 11.400, 13.750, 16.070, 20.140);
		norms[60] = new Norms((byte)60,  5.9, 25.6, 609.7, 1070.3, 27.2, 109.6, 12.7,  88.6, 50.0, 100.0,  7.660,  9.600, 11.220, 13.540, 15.820, 19.830);
		norms[61] = new Norms((byte)61,  5.9, 25.2, 611.3, 1071.9, 26.9, 108.5, 12.5,  87.1, 50.0, 100.0,  7.540,  9.450, 11.050, 13.330, 15.580, 19.520);
		norms[62] = new Norms((byte)62,  5.8, 24.8, 613.0, 1073.5, 26.6, 107.3, 12.3,  85.6, 50.0, 100.0,  7.430,  9.300, 10.880, 13.120, 15.340, 19.220);
		norms[63] = new Norms((byte)63,  5.7, 24.4, 614.6, 1075.1, 26.3, 106.2, 12.1,  84.2, 50.0, 100.0,  7.310,  9.160, 10.710, 12.920, 15.100, 18.920);
		norms[64] = new Norms((byte)64,  5.6, 24.0, 616.2, 1076.6, 26.1, 105.0, 11.9,  82.7, 50.0, 100.0,  7.200,  9.020, 10.540, 12.720, 14.870, 18.630);
		norms[65] = new Norms((byte)65,  5.5, 23.6, 617.8, 1078.2, 25.8, 103.9, 11.7,  81.3, 50.0, 100.0,  7.090,  8.880, 10.380, 12.520, 14.640, 18.340);
		norms[66] = new Norms((byte)66,  5.4, 23.3, 619.4, 1079.8, 25.5, 102.8, 11.5,  80.0, 50.0, 100.0,  6.980,  8.740, 10.220, 12.330, 14.410, 18.050);
		norms[67] = new Norms((byte)67,  5.3, 22.9, 621.1, 1081.4, 25.2, 101.7, 11.3,  78.6, 50.0, 100.0,  6.870,  8.610, 10.060, 12.140, 14.190, 17.780);
		norms[68] = new Norms((byte)68,  5.2, 22.6, 622.7, 1082.9, 25.0, 100.6, 11.1,  77.3, 50.0, 100.0,  6.770,  8.480,  9.910, 11.950, 13.970, 17.500);
		norms[69] = new Norms((byte)69,  5.2, 22.2, 624.3, 1084.5, 24.7,  99.5, 10.9,  76.0, 50.0, 100.0,  6.660,  8.350,  9.750, 11.770, 13.750, 17.230);
		norms[70] = new Norms((byte)70,  5.1, 21.9, 625.9, 1086.1, 24.4,  98.5, 10.8,  74.7, 50.0, 100.0,  6.560,  8.220,  9.600, 11.580, 13.540, 16.960);
		norms[71] = new Norms((byte)71,  5.0, 21.5, 627.5, 1087.7, 24.2,  97.4, 10.6,  73.4, 50.0, 100.0,  6.460,  8.090,  9.460, 11.400, 13.330, 16.700);
		norms[72] = new Norms((byte)72,  4.9, 21.2, 629.2, 1089.2, 23.9,  96.4, 10.4,  72.2, 50.0, 100.0,  6.360,  7.970,  9.310, 11.230, 13.120, 16.440);
		norms[73] = new Norms((byte)73,  4.9, 20.9, 630.8, 1090.8, 23.7,  95.4, 10.2,  71.0, 50.0, 100.0,  6.260,  7.840,  9.170, 11.050, 12.920, 16.190);
		norms[74] = new Norms((byte)74,  4.8, 20.5, 632.4, 1092.4, 23.4,  94.3, 10.1,  69.8, 50.0, 100.0,  6.160,  7.720,  9.020, 10.880, 12.720, 15.940);
		norms[75] = new Norms((byte)75,  4.7, 20.2, 634.0, 1094.0, 23.2,  93.3,  9.9,  68.6, 50.0, 100.0,  6.070,  7.600,  8.880, 10.720, 12.520, 15.690);
		norms[76] = new Norms((byte)76,  4.6, 19.9, 635.6, 1095.5, 22.9,  92.3,  9.7,  67.5, 50.0, 100.0,  5.980,  7.490,  8.750, 10.550, 12.330, 15.450);
		norms[77] = new Norms((byte)77,  4.6, 19.6, 637.3, 1097.1, 22.7,  91.4,  9.6,  66.3, 50.0, 100.0,  5.880,  7.370,  8.610, 10.390, 12.140, 15.210);
		norms[78] = new Norms((byte)78,  4.5, 19.3, 638.9, 1098.7, 22.5,  90.4,  9.4,  65.2, 50.0, 100.0,  5.790,  7.260,  8.480, 10.230, 11.950, 14.970);
		norms[79] = new Norms((byte)79,  4.4, 19.0, 640.5, 1100.3, 22.2,  89.4,  9.2,  64.1, 50.0, 100.0,  5.700,  7.140,  8.350, 10.070, 11.770, 14.740);
		norms[80] = new Norms((byte)80,  4.4, 18.7, 642.1, 1101.8, 22.0,  88.5,  9.1,  63.0, 50.0, 100.0,  5.620,  7.030,  8.220,  9.910, 11.580, 14.510);
		norms[81] = new Norms((byte)81,  4.3, 18.4, 643.7, 1103.4, 21.8,  87.5,  8.9,  61.9, 50.0, 100.0,  5.530,  6.930,  8.090,  9.760, 11.400, 14.290);
		norms[82] = new Norms((byte)82,  4.2, 18.1, 645.4, 1105.0, 21.5,  86.6,  8.8,  60.9, 50.0, 100.0,  5.440,  6.820,  7.970,  9.610, 11.230, 14.060);
		norms[83] = new Norms((byte)83,  4.2, 17.8, 647.0, 1106.6, 21.3,  85.7,  8.6,  59.9, 50.0, 100.0,  5.360,  6.710,  7.850,  9.460, 11.050, 13.850);
		norms[84] = new Norms((byte)84,  4.1, 17.6, 648.6, 1108.1, 21.1,  84.8,  8.5,  58.9, 50.0, 100.0,  5.280,  6.610,  7.720,  9.310, 10.880, 13.630);
		norms[85] = new Norms((byte)85,  4.0, 17.3, 650.2, 1109.7, 20.9,  83.8,  8.4,  57.9, 50.0, 100.0,  5.200,  6.510,  7.600,  9.170, 10.720, 13.420);
		norms[86] = new Norms((byte)86,  4.0, 17.0, 651.8, 1111.3, 20.6,  83.0,  8.2,  56.9, 50.0, 100.0,  5.120,  6.410,  7.490,  9.030, 10.550, 13.210);
		norms[87] = new Norms((byte)87,  3.9, 16.8, 653.5, 1112.9, 20.4,  82.1,  8.1,  55.9, 50.0, 100.0,  5.040,  6.310,  7.370,  8.890, 10.390, 13.010);
		norms[88] = new Norms((byte)88,  3.9, 16.5, 655.1, 1114.4, 20.2,  81.2,  7.9,  55.0, 50.0, 100.0,  4.960,  6.210,  7.260,  8.750, 10.230, 12.810);
		norms[89] = new Norms((byte)89,  3.8, 16.2, 656.7, 1116.0, 20.0,  80.3,  7.8,  54.1, 50.0, 100.0,  4.880,  6.120,  7.150,  8.620, 10.070, 12.610);
		norms[90] = new Norms((byte)90,  3.7, 16.0, 658.3, 1117.6, 19.8,  79.5,  7.7,  53.2, 50.0, 100.0,  4.810,  6.020,  7.040,  8.480,  9.910, 12.410);

		return norms;
	}

	/**
	 * Starts from a zero Elapsed and adds in each entry whose isValid() is true, skipping the
	 * rest. An empty vector, or one with no valid entries, returns the zero value unchanged.
	 */
	static Elapsed validDuration(Vector<IBI> ibiSeries) {
		Elapsed validDuration = new Elapsed(0.0);
		for (int i = 0; i < ibiSeries.size(); ++i) {
			if (ibiSeries.elementAt(i).isValid()) {
				validDuration.add(ibiSeries.elementAt(i));
			}
		}
		return (validDuration);
	}

	/**
	 * Each listed level's medium cut-off is below its high one; for example, Normal is 0.9 and
	 * 7.0, and Unknown has both at zero. The Low and Normal mediums are float literals widened to
	 * double, so they hold the nearest float to 0.6 and 0.9. Any ChallengeLevels constant not
	 * listed keeps a null slot.
	 */
	public void setThresholds() {
		thresholds[ChallengeLevels.Unknown.ordinal()] =
				new RBGThreshold(ChallengeLevels.Unknown, 0.0, 0.0);
		thresholds[ChallengeLevels.Low.ordinal()] =
				new RBGThreshold(ChallengeLevels.Low, 0.6f, 1.5);
		thresholds[ChallengeLevels.Normal.ordinal()] =
				new RBGThreshold(ChallengeLevels.Normal, 0.9f, 7.0);
		thresholds[ChallengeLevels.High.ordinal()] =
				new RBGThreshold(ChallengeLevels.High, 5.0, 55.0);
		thresholds[ChallengeLevels.Highest.ordinal()] =
				new RBGThreshold(ChallengeLevels.Highest, 55.0,
						400.0);
	}

	/**
	 * Public factory, because the inner class needs an enclosing HMCalc and its constructors are
	 * not public.
	 */
	public AssessmentIFeelValues makeIFeelValues(int age, double low, double mean, double high){
		return new AssessmentIFeelValues(age, low, mean, high);
	}

	/**
	 * Gives callers access to the private Norms constructor. The result is returned only and is
	 * not stored in norms.
	 */
	public Norms makeNorms(byte age, double mhrrLower, double mhrrUpper,
			double ibiLower, double ibiUpper, double sdnnLower, double sdnnUpper,
			double rmssdLower, double rmssdUpper, double ncLower, double ncUpper,
			double mhrrLow3, double mhrrLow2, double mhrrLow1, double mhrrHigh1,
			double mhrrHigh2, double mhrrHigh3){
		return new Norms(age, mhrrLower, mhrrUpper, ibiLower, ibiUpper, sdnnLower,
				sdnnUpper, rmssdLower, rmssdUpper, ncLower, ncUpper, mhrrLow3,
				mhrrLow2, mhrrLow1, mhrrHigh1, mhrrHigh2, mhrrHigh3);
	}

	/**
	 * Scales by 10^digits, adds 0.5 and casts to int, then scales back. For example, 1.234 with 2
	 * digits gives 123.4 + 0.5 = 123.9, which becomes 123 and then 1.23. The cast truncates toward
	 * zero, so -1.236 gives -123.6 + 0.5 = -123.1, which becomes -123 and then -1.23. Values whose
	 * scaled form exceeds the int range are clamped by the cast.
	 */
	public static double roundToNDigits(double number, int digits) {
		double divisor = Math.pow(10, digits);
		double column2 = (int) (number * divisor + 0.5);
		column2 = column2 / divisor;
		return column2;
	}

	Assessment makeAssessment(AssessmentType st) {
		return new Assessment(st);
	}

	public HMCalcImpl impl() {
		return this.impl;
	}

	/**
	 * Maps a higher value to a lower score over ten bands, from 10 (below 0.09) down to 1 (2.72
	 * and above). For example, 0.5 is not below 0.09, 0.20 or 0.35 but is below 0.54, so it
	 * returns 7. Negative input returns 10, and NaN fails every comparison and returns 1.
	 */
	static byte convertStressCoherenceScoreToStressScore(double value) {
		if (value < 0.09)
			return 10;
		else if (value < 0.20)
			return 9;
		else if (value < 0.35)
			return 8;
		else if (value < 0.54)
			return 7;
		else if (value < 0.78)
			return 6;
		else if (value < 1.08)
			return 5;
		else if (value < 1.45)
			return 4;
		else if (value < 2.00)
			return 3;
		else if (value < 2.72)
			return 2;
		else
			return 1;
	}
}
