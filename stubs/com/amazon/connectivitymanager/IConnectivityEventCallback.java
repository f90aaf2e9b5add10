/*
 * Stand-in for the device's remote-control service (com.amazon.connectivitymanager), which no
 * registry serves: the events it reports about remotes. See ConnectivityManager.
 */
package com.amazon.connectivitymanager;

import java.util.List;

public interface IConnectivityEventCallback {
    void onDeviceAdded(RemoteDevice remoteDevice);

    void onDeviceDeleted(RemoteDevice remoteDevice);

    void onBatteryLevelChange(RemoteDevice remoteDevice, int batteryLevel);

    void onScanComplete(int[] styles, List<RemoteDevice> remoteDevices);

    void onConnectedDevicesList(int[] styles, List<RemoteDevice> remoteDevice);

    /** state: 0 disconnected, 1 connecting, 2 connected. */
    void onConnectStateChanged(RemoteDevice remoteDevice, int state);

    void onVersionUpdated(RemoteDevice remoteDevice, int version);

    void onHeadphonePlugged(RemoteDevice remoteDevice, boolean isPlugged);

    void onRemoteWipeComplete();

    /** state: 1 paired, 2 pairing failed. */
    void onPairStateChanged(RemoteDevice device, int state);

    void onRemoteUpdateStarted(RemoteDevice remoteDevice, boolean isRemoteUpdate);

    /** What a client extends to receive the events. */
    abstract class Stub implements IConnectivityEventCallback {
    }
}
