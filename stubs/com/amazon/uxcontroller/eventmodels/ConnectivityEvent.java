/*
 * Stand-in for the system UI's notifier (com.amazon.uxcontroller), which no registry serves: a
 * remote's connection event.
 */
package com.amazon.uxcontroller.eventmodels;

public class ConnectivityEvent {
    private final int mType;
    private final String mName;
    private final int mCategory;

    public ConnectivityEvent(int type, String name, int category) {
        mType = type;
        mName = name;
        mCategory = category;
    }

    @Override
    public String toString() {
        return "ConnectivityEvent " + mType + " " + mName + " category " + mCategory;
    }
}
