/*
 * Stand-in for the device's remote-control service (com.amazon.connectivitymanager), which no
 * registry serves: tells whether the service is bound. See ConnectivityManager.
 */
package com.amazon.connectivitymanager;

public interface RemoteServiceStatusCallback {
    void onRemoteServiceConnected(boolean connected);
}
