/*
 * Stand-in for the device's remote-control service (com.amazon.connectivitymanager), which no
 * registry serves: one remote as that service sees it. See ConnectivityManager.
 */
package com.amazon.connectivitymanager;

public class RemoteDevice {
    private final String mName;
    private final String mAddress;
    private final int mCategory;
    boolean mPaired;
    /** 0 disconnected, 1 connecting, 2 connected. */
    int mConnectionState;

    public RemoteDevice(String name, String address, int category, boolean paired,
            int connectionState) {
        mName = name;
        mAddress = address;
        mCategory = category;
        mPaired = paired;
        mConnectionState = connectionState;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getCategory() {
        return mCategory;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    @Override
    public String toString() {
        return mName + " " + mAddress + " category " + mCategory + (mPaired ? " paired" : "")
                + " connection " + mConnectionState;
    }
}
