/*
 * Stand-in for the device's remote-control service (com.amazon.connectivitymanager), which no
 * registry serves. It keeps the remotes in range that the host run sets, and answers discovery,
 * pairing and connection from them on the main looper, a few seconds later as the radio would.
 * Every registered callback hears every event.
 */
package com.amazon.connectivitymanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class ConnectivityManager {
    private static final String TAG = "ConnectivityManager";
    /** How long a scan takes. */
    private static final long SCAN_MS = 5000;
    /** How long a remote takes to answer a pair or connect request. */
    private static final long ANSWER_MS = 2000;

    private static final Map<String, RemoteDevice> REMOTES = new LinkedHashMap<>();
    private static final List<IConnectivityEventCallback> CALLBACKS = new ArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<IConnectivityEventCallback> mRegistered = new ArrayList<>();
    private Runnable mScan;
    private boolean mPairing;

    /** Binds to the service; the status callback hears of it on the main looper. */
    public ConnectivityManager(Context context, final RemoteServiceStatusCallback callback) {
        Log.i(TAG, "binding to the remote-control service");
        mHandler.post(() -> callback.onRemoteServiceConnected(true));
    }

    /** Host run: a remote comes in range, or one in range changes its connection state. */
    public static void putRemote(RemoteDevice remote) {
        RemoteDevice old = REMOTES.put(remote.getAddress(), remote);
        Log.i(TAG, "in range: " + remote);
        if (old != null && old.mConnectionState != remote.mConnectionState) {
            report(callback -> callback.onConnectStateChanged(remote, remote.mConnectionState));
        }
    }

    /** Hands an event to every registered callback. */
    private static void report(Consumer<IConnectivityEventCallback> event) {
        new ArrayList<>(CALLBACKS).forEach(event);
    }

    /** Host run: a remote leaves range. */
    public static void removeRemote(String address) {
        Log.i(TAG, "out of range: " + REMOTES.remove(address));
    }

    public static boolean matchCategory(int category, int filter) {
        return category == filter;
    }

    public static boolean matchCategory(int category, List<Integer> filters) {
        return filters.contains(category);
    }

    private static boolean matchCategory(int category, int[] filters) {
        return Arrays.stream(filters).anyMatch(filter -> matchCategory(category, filter));
    }

    public void registerConnectivityEventCallback(IConnectivityEventCallback callback) {
        CALLBACKS.add(callback);
        mRegistered.add(callback);
    }

    public void unregisterConnectivityEventCallback(IConnectivityEventCallback callback) {
        CALLBACKS.remove(callback);
        mRegistered.remove(callback);
    }

    /** Drops the callbacks that this manager registered. */
    public void cleanup() {
        Log.i(TAG, "cleanup");
        CALLBACKS.removeAll(mRegistered);
        mRegistered.clear();
    }

    /**
     * Scans for SCAN_MS, then reports each unconnected remote in range of the categories through
     * onDeviceAdded, and the scan's end through onScanComplete. A new scan replaces a running one.
     */
    public boolean startDiscovery(int type, final int[] categories) {
        Log.i(TAG, "discovery type " + type + " categories " + Arrays.toString(categories));
        stopDiscovery();
        mScan = () -> {
            mScan = null;
            List<RemoteDevice> found = inRange(categories, remote -> remote.mConnectionState != 2);
            Log.i(TAG, "scan found " + found);
            report(callback -> {
                found.forEach(callback::onDeviceAdded);
                callback.onScanComplete(categories, found);
            });
        };
        mHandler.postDelayed(mScan, SCAN_MS);
        return true;
    }

    public void stopDiscovery() {
        if (mScan != null) {
            Log.i(TAG, "discovery stopped");
            mHandler.removeCallbacks(mScan);
            mScan = null;
        }
    }

    public boolean isDeviceInPairingState() {
        return mPairing;
    }

    /**
     * Pairs a remote in range: it is paired and reported with state 1 ANSWER_MS later, or with
     * state 2 when it has left range by then. False when the remote is not in range.
     */
    public boolean pairDevice(final RemoteDevice device) {
        if (!REMOTES.containsKey(device.getAddress())) {
            Log.i(TAG, "pair: not in range: " + device);
            return false;
        }
        Log.i(TAG, "pairing " + device);
        mPairing = true;
        mHandler.postDelayed(() -> {
            mPairing = false;
            RemoteDevice remote = REMOTES.get(device.getAddress());
            if (remote == null) {
                Log.i(TAG, "pair state 2, out of range: " + device);
                report(callback -> callback.onPairStateChanged(device, 2));
            } else {
                remote.mPaired = true;
                Log.i(TAG, "pair state 1: " + remote);
                report(callback -> callback.onPairStateChanged(remote, 1));
            }
        }, ANSWER_MS);
        return true;
    }

    /**
     * Connects a paired remote in range: ANSWER_MS later it is connected and reported with state
     * 2; a remote that has left range by then is not found and nothing is reported.
     */
    public boolean connectDevice(final RemoteDevice device, String pin) {
        if (!REMOTES.containsKey(device.getAddress())) {
            Log.i(TAG, "connect: not in range: " + device);
            return false;
        }
        Log.i(TAG, "connecting " + device);
        mHandler.postDelayed(() -> {
            RemoteDevice remote = REMOTES.get(device.getAddress());
            if (remote == null) {
                Log.i(TAG, "connect: remote not found: " + device);
                return;
            }
            remote.mConnectionState = 2;
            Log.i(TAG, "connected " + remote);
            report(callback -> callback.onConnectStateChanged(remote, 2));
        }, ANSWER_MS);
        return true;
    }

    public List<RemoteDevice> getPairedDeviceList(int type, int[] categories) {
        return inRange(categories, remote -> remote.mPaired);
    }

    public List<RemoteDevice> getConnectedDeviceList(int type, int[] categories) {
        return inRange(categories, remote -> remote.mConnectionState == 2);
    }

    /** The remotes in range of the categories that the test accepts. */
    private static List<RemoteDevice> inRange(int[] categories, Predicate<RemoteDevice> test) {
        List<RemoteDevice> remotes = new ArrayList<>();
        for (RemoteDevice remote : REMOTES.values()) {
            if (matchCategory(remote.getCategory(), categories) && test.test(remote)) {
                remotes.add(remote);
            }
        }
        return remotes;
    }
}
