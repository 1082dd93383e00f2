/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (Play
 * services can't be had here): the client the app's location code connects through. As with Play
 * services, connect() returns at once and the callbacks learn on the main thread that the client
 * is connected. The services are the stand-ins of this source tree, so a connect always succeeds.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<Api> mApis = new ArrayList<>();
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mConnectionFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            mConnectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mConnectionFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            if (mApis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mConnectionFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mConnectionCallbacks = new CopyOnWriteArrayList<>(builder.mConnectionCallbacks);
        // The failure listeners are kept but never called in this stub, and onConnectionSuspended
        // is never called either, whereas Play services calls them when a connection fails or is
        // suspended.
        mConnectionFailedListeners = new CopyOnWriteArrayList<>(builder.mConnectionFailedListeners);
    }

    public Context getContext() {
        return mContext;
    }

    public synchronized void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    // disconnect() came first
                    if (!mConnecting) {
                        return;
                    }
                    mConnecting = false;
                    mConnected = true;
                }
                for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public synchronized void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        mConnectionCallbacks.remove(listener);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        mConnectionFailedListeners.remove(listener);
    }
}
