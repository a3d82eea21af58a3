/*
 * Shared helpers. They map a sensitivity level to cached coherence thresholds and classify a score
 * against them, build locale-suffixed media addresses, and do calendar arithmetic for an age and a
 * past timestamp. getThreshold supplies the thresholds that getCoherenceLevel takes as input.
 */
package com.renbevo.innerbalance.utils;

import java.util.Calendar;
import java.util.Locale;

public class CommonUtils {

    public static final int COH_LOW    = 0;
    public static final int COH_MEDIUM = 1;
    public static final int COH_HIGH   = 2;

    /**
     * One slot per sensitivity level 1 to 4, at index level minus one, filled on first request and
     * reused afterwards.
     */
    private static CoherenceThreshold[] coherenceThresholds = new CoherenceThreshold[4];

    /**
     * Each level stores natural logs rounded to one decimal: level 1 gives 0.5 and 0.9 (ln 1.6 ≈
     * 0.47, ln 2.5 ≈ 0.92), level 2 gives 0.6 and 2.1, level 3 gives 1.8 and 4.0, and level 4
     * gives 4.0 and 6.0.
     */
    public static CoherenceThreshold getThreshold(int sensitivityLevel) {

        // Here we are using just 4 thresholds, cached per sensitivity level
        switch (sensitivityLevel) {
            case 1:
                if (coherenceThresholds[sensitivityLevel-1] == null) {
                    coherenceThresholds[sensitivityLevel-1] = CoherenceThreshold.getNewInstance();
                    coherenceThresholds[sensitivityLevel-1].mediumThreshold = roundWitPrecision(Math.log(1.6), 1);
                    coherenceThresholds[sensitivityLevel-1].highThreshold = roundWitPrecision(Math.log(2.5), 1);
                }
                return coherenceThresholds[sensitivityLevel-1];
            case 2:
                if (coherenceThresholds[sensitivityLevel-1] == null) {
                    coherenceThresholds[sensitivityLevel-1] = CoherenceThreshold.getNewInstance();
                    coherenceThresholds[sensitivityLevel-1].mediumThreshold = roundWitPrecision(Math.log(1.9), 1);
                    coherenceThresholds[sensitivityLevel-1].highThreshold = roundWitPrecision(Math.log(8), 1);
                }
                return coherenceThresholds[sensitivityLevel-1];
            case 3:
                if (coherenceThresholds[sensitivityLevel-1] == null) {
                    coherenceThresholds[sensitivityLevel-1] = CoherenceThreshold.getNewInstance();
                    coherenceThresholds[sensitivityLevel-1].mediumThreshold = roundWitPrecision(Math.log(6.0), 1);
                    coherenceThresholds[sensitivityLevel-1].highThreshold = roundWitPrecision(Math.log(56), 1);
                }
                return coherenceThresholds[sensitivityLevel-1];

            case 4:
                if (coherenceThresholds[sensitivityLevel-1] == null) {
                    coherenceThresholds[sensitivityLevel-1] = CoherenceThreshold.getNewInstance();
                    coherenceThresholds[sensitivityLevel-1].mediumThreshold = roundWitPrecision(Math.log(56), 1);
                    coherenceThresholds[sensitivityLevel-1].highThreshold = roundWitPrecision(Math.log(401), 1);
                }
                return coherenceThresholds[sensitivityLevel-1];
            // Any other level, including 0 or a negative value, gets the level 1 values and shares
            // that level's cached object.
            default:
                if (coherenceThresholds[0] == null) {
                    coherenceThresholds[0] = CoherenceThreshold.getNewInstance();
                    coherenceThresholds[0].mediumThreshold = roundWitPrecision(Math.log(1.6), 1);
                    coherenceThresholds[0].highThreshold = roundWitPrecision(Math.log(2.5), 1);
                }
                return coherenceThresholds[0];

        }
    }
    /**
     * Rounds half up: with precision 1, 0.916 times 10 is 9.16, Math.round gives 9, and the result
     * is 0.9.
     */
    public static double roundWitPrecision(double value, int precision) {
        int scale = (int) Math.pow(10, precision);
        return (double) Math.round(value * scale) / scale;
    }
    /**
     * The medium band excludes its lower bound and includes its upper bound: with level 1
     * thresholds, 0.5 is low, 0.7 and 0.9 are medium, and 0.95 is high. A NaN score fails every
     * comparison and stays low.
     */
    public static int getCoherenceLevel(CoherenceThreshold coherenceTh, double native_aliveness) {
        int coherenceLevel = COH_LOW;

        if (native_aliveness <= coherenceTh.mediumThreshold) {
            coherenceLevel = COH_LOW;
        } else if (native_aliveness > coherenceTh.mediumThreshold && native_aliveness <= coherenceTh.highThreshold) {
            coherenceLevel = COH_MEDIUM;
        } else if (native_aliveness > coherenceTh.highThreshold) {
            coherenceLevel = COH_HIGH;
        }
        return coherenceLevel;
    }

    public static String getLanguage(){
        // Joins language, country and country again; English in the US yields "en-US_US".
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry() + "_" + Locale.getDefault().getCountry();
    }

    public static String getIntroVideo(){
        String link = "https://media-hub.example/redirect?link=introvideo-"+ getLanguage();
        return link;
    }

    public static String getAppOverViewVideoo(){
        String link = "https://media-hub.example/redirect?link=overviewvideo-"+ getLanguage();
        return link;
    }

    public static String getIntroAudio(){
        String link = "https://media-hub.example/redirect?link=qcaudio-"+ getLanguage();
        return link;
    }

    /**
     * dob is in epoch milliseconds, and both dates are read in the default time zone.
     */
    public static int getAge(long dob){
        Calendar today = Calendar.getInstance();
        Calendar birthDate = Calendar.getInstance();
        birthDate.setTimeInMillis(dob);
        // For a birth date of 15 June 2000 and today 10 June 2024, this gives 24, and the check
        // below reduces it to 23.
        int age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
        // Subtracts one when this year's month and day have not reached the birth month and day.
        if (today.get(Calendar.MONTH) < birthDate.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birthDate.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birthDate.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    public static long getPastTimeInMilli(int days){
        // Subtracts whole 24-hour days from the current time; the long literal keeps the product
        // from overflowing an int (30 days is 2,592,000,000 ms).
        return Calendar.getInstance().getTimeInMillis() - (86400000L * days);
    }

}
