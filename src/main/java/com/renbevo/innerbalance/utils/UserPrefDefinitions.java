/*
 * Groups enums that carry no state or behaviour beyond fixed integer codes.
 */
package com.renbevo.innerbalance.utils;

public class UserPrefDefinitions {
    public enum SessionState { INITIATED, RUNNING, PAUSED, STOPPED };

    /**
     * Codes 0 to 3 follow declaration order, so getValue equals ordinal().
     */
    public enum sync_status {
        object_synced (0),
        object_modifed (1),
        object_created (2),
        object_summary (3);

        private int value;

        sync_status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes 0 to 2, which again equal ordinal().
     */
    public enum video_theme {
        video_low (0),
        video_medium (1),
        video_high (2);

        private int value;

        video_theme(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
