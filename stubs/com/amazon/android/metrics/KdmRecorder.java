/*
 * Stand-in for the device's metrics recorder (com.amazon.android.metrics), which no registry
 * serves: events are logged, not uploaded.
 */
package com.amazon.android.metrics;

public class KdmRecorder {
    public static KdmEvent createEvent(String program, String operation, double value,
            String unit) {
        return new KdmEvent(program, operation, value, unit);
    }
}
