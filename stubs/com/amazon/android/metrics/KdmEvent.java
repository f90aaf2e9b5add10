/*
 * Stand-in for the device's metrics recorder (com.amazon.android.metrics), which no registry
 * serves: one metric event, logged when recorded.
 */
package com.amazon.android.metrics;

import android.util.Log;

public class KdmEvent {
    private final String mProgram;
    private final String mOperation;
    private final double mValue;
    private final String mUnit;

    KdmEvent(String program, String operation, double value, String unit) {
        mProgram = program;
        mOperation = operation;
        mValue = value;
        mUnit = unit;
    }

    public void record() {
        Log.i("KdmRecorder", "metric " + mProgram + " " + mOperation + " " + mValue + " " + mUnit);
    }
}
