/*
 * Stand-in for the system UI's notifier (com.amazon.uxcontroller), which no registry serves: a
 * lost-remote event.
 */
package com.amazon.uxcontroller.eventmodels;

public class LostRemoteEvent {
    private final int mType;

    public LostRemoteEvent(int type) {
        mType = type;
    }

    @Override
    public String toString() {
        return "LostRemoteEvent " + mType;
    }
}
