package com.renbevo.hmcalc;

import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;

/**
 * Receiver of HMCalcImpl's 500 ms timer ticks. Calls arrive on the Looper of the thread that built
 * the HMCalc.
 */
public interface TimerEventNotifier {
    /**
     * One scored point and its filtered IBI per tick. Both are null once no data has arrived for
     * 30 ticks (15 s); the timer has stopped by then.
     */
    void doWork(Point p, IBI filtered);
}
