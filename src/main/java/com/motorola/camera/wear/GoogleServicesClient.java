/*
 * Wraps one GoogleApiClient for the Wearable API in a process-wide singleton that every caller of
 * getInstance shares. It keeps weak sets of message and data listeners and a list of pending
 * connection callbacks. Listeners are attached at once when connected, otherwise in onConnected. A
 * static failure flag, set by a build, connect or isConnected exception or by a suspension and
 * cleared on connection, makes isConnected report false. Every public method except
 * onConnectionSuspended synchronizes on the instance. Callers connect, register and then
 * disconnect; disconnect also drops every listener and pending callback.
 */
package com.motorola.camera.wear;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataApi.DataListener;
import com.google.android.gms.wearable.MessageApi.MessageListener;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class GoogleServicesClient implements ConnectionCallbacks {
    private static final String TAG = "GoogleServicesClient";
    /**
     * Longest wait, in milliseconds, for the connected-node lookup in sendMsg.
     */
    private static final long THREAD_TIMEOUT = 500;
    private static GoogleServicesClient sInstance;
    // Set when the API client fails; cleared again once a connection is made.
    private static boolean mConnectionFailed;
    /**
     * Stays null when the builder throws in the constructor.
     */
    private GoogleApiClient mGoogleApiClient;
    private ArrayList<ConnectionCallbacks> mConnectionCallbacks =
            new ArrayList<ConnectionCallbacks>();
    /**
     * WeakHashMap-backed sets: a listener referenced only here, such as a destroyed activity, can
     * be garbage collected without being removed explicitly.
     */
    private Set<MessageListener> mMsgListeners = Collections
            .newSetFromMap(new WeakHashMap<MessageListener, Boolean>());
    private Set<DataListener> mDataListeners = Collections.newSetFromMap(
            new WeakHashMap<DataApi.DataListener, Boolean>());

    /**
     * Get the GoogleServicesClient Singleton GoogleApiClient wrapper.
     * @return The GoogleServicesClient Singleton.
     */
    public static synchronized GoogleServicesClient getInstance(Context context) {
        if (sInstance == null) {
            // The application context keeps the singleton from holding on to an Activity.
            sInstance = new GoogleServicesClient(context.getApplicationContext());
            // The flag is reset only when the singleton is first created.
            mConnectionFailed = false;
        }
        return sInstance;
    }

    private GoogleServicesClient(Context context) {
        try {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .build();
        } catch (Exception e) {
            // A failed build leaves mGoogleApiClient null, so isConnected returns false from then
            // on.
            mConnectionFailed = true;
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public synchronized void connect() {
        // If the client was never built, connect() throws on null; the exception is caught and
        // recorded as a failure.
        if (!isConnected()) {
            try {
                mGoogleApiClient.connect();
            } catch (Exception e) {
                mConnectionFailed = true;
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public synchronized void addMsgListener(MessageListener msgListener) {
        // When not connected, the listener is only recorded; onConnected attaches it later.
        if (isConnected()) {
            Wearable.MessageApi.addListener(mGoogleApiClient, msgListener);
        }
        mMsgListeners.add(msgListener);
    }

    public synchronized void removeMsgListener(MessageListener msgListener) {
        if (isConnected()) {
            Wearable.MessageApi.removeListener(mGoogleApiClient, msgListener);
        }
        mMsgListeners.remove(msgListener);
    }

    public synchronized void addDataListener(DataListener dataListener) {
        if (isConnected()) {
            Wearable.DataApi.addListener(mGoogleApiClient, dataListener);
        }
        mDataListeners.add(dataListener);
    }

    public synchronized void removeDataListener(DataListener dataListener) {
        if (isConnected()) {
            Wearable.DataApi.removeListener(mGoogleApiClient, dataListener);
        }
        mDataListeners.remove(dataListener);
    }

    public synchronized void disconnect() {
        // Listeners are detached from the client only while it is connected, but the local sets
        // are cleared in every case.
        if (isConnected()) {
            for (MessageListener msgListener : mMsgListeners) {
                Wearable.MessageApi.removeListener(mGoogleApiClient, msgListener);
            }
            for (DataListener dataListener : mDataListeners) {
                Wearable.DataApi.removeListener(mGoogleApiClient, dataListener);
            }
        }
        mMsgListeners.clear();
        mDataListeners.clear();
        // Pending callbacks from sendMsgWhenConnected are dropped, so a message queued before a
        // connection that never came is not sent after a later connect.
        mConnectionCallbacks.clear();
        disconnectGoogleApiClient();
    }

    private synchronized void disconnectGoogleApiClient() {
        if (mGoogleApiClient == null) {
            return;
        }
        try {
            mGoogleApiClient.disconnect();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public synchronized GoogleApiClient getClient() {
        return mGoogleApiClient;
    }

    public synchronized boolean isConnected() {
        // Once the flag is set, this returns false without asking the client until onConnected
        // clears it.
        if (!mConnectionFailed && mGoogleApiClient != null) {
            boolean isConnected = false;
            try {
                isConnected = mGoogleApiClient.isConnected();
            } catch (Exception e) {
                mConnectionFailed = true;
                Log.e(TAG, e.getMessage(), e);
            }
            return isConnected;
        }
        return false;
    }

    public synchronized void sendMsg(final String path, final byte[] data) {
        if (!isConnected()) {
            return;
        }
        // await blocks, so the lookup runs on a new thread. That thread holds this instance's lock
        // while waiting, so other synchronized calls wait up to THREAD_TIMEOUT. The message goes
        // to every connected node, and send results are not awaited.
        Thread thread = new Thread() {
            @Override public void run() {
                NodeApi.GetConnectedNodesResult nodes;
                synchronized (GoogleServicesClient.this) {
                    nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await(
                            THREAD_TIMEOUT, TimeUnit.MILLISECONDS);
                    for (Node mNode : nodes.getNodes()) {
                        Wearable.MessageApi.sendMessage(mGoogleApiClient, mNode.getId(), path, data);
                    }
                }
            }
        };
        thread.start();
    }

    public synchronized void sendMsgWhenConnected(final String path, final byte[] data) {
        if (isConnected()) {
            sendMsg(path, data);
        } else {
            // The queued callback runs on the next onConnected. It stays in the list until
            // disconnect, so it fires again on every later connection; for example, two sends
            // queued before connecting are both delivered on the first connect.
            ConnectionCallbacks connected = new ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    mConnectionFailed = false;
                    sendMsg(path, data);
                }
                @Override
                public void onConnectionSuspended(int i) {
                    mConnectionFailed = true;
                }
            };
            mConnectionCallbacks.add(connected);
        }
    }

    @Override
    public synchronized void onConnected(Bundle bundle) {
        // The flag is cleared first so isConnected, and with it sendMsg inside the queued
        // callbacks, sees the connection as live.
        mConnectionFailed = false;
        for (ConnectionCallbacks callback : mConnectionCallbacks) {
            callback.onConnected(bundle);
        }
        // Re-attaches every recorded listener, including ones added while disconnected.
        for (MessageListener msgListener : mMsgListeners) {
            Wearable.MessageApi.addListener(mGoogleApiClient, msgListener);
        }
        for (DataListener dataListener : mDataListeners) {
            Wearable.DataApi.addListener(mGoogleApiClient, dataListener);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Marks a failure, so isConnected reports false until the next onConnected.
        mConnectionFailed = true;
    }
}
