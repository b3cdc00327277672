/*
 * Reads the advertising ID and the limited-tracking flag over hand-written binder transactions.
 * AdvertisingConnection receives the binder on the service connection and hands it to a waiting
 * worker thread. AdvertisingInterface wraps that binder and sends one transaction per question,
 * and AdInfo carries the two answers back to the caller.
 */
package com.evtetia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the advertising ID from Google Play services' advertising ID service, bound by util.
 */
class AdvertisingIdClient {
    /**
     * An immutable pair of answers. The ID is whatever string the service wrote, which may be
     * null.
     */
    static final class AdInfo {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        String getId() {
            return advertisingId;
        }

        boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * The binder arrives on the main thread; getBinder waits for it on a worker thread.
     */
    static final class AdvertisingConnection implements ServiceConnection {
        /**
         * The latch has a count of one, so only the first connection opens it. A later
         * onServiceConnected replaces binder, but countDown then has no effect.
         */
        private final CountDownLatch connected = new CountDownLatch(1);
        /**
         * Volatile so the waiting thread sees the binder written on the main thread. It is written
         * before countDown, which also publishes it.
         */
        private volatile IBinder binder;

        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            connected.countDown();
        }

        public void onServiceDisconnected(ComponentName name) {
        }

        /**
         * Must not be called on the main thread. The connection callback arrives there, so waiting
         * on it would block for the full ten seconds and then time out.
         */
        IBinder getBinder() throws InterruptedException, TimeoutException {
            if (!connected.await(10, TimeUnit.SECONDS))
                throw new TimeoutException("advertising ID service not connected");
            return binder;
        }
    }

    static final class AdvertisingInterface implements IInterface {
        private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
        private final IBinder binder;

        AdvertisingInterface(IBinder binder) {
            this.binder = binder;
        }

        public IBinder asBinder() {
            return binder;
        }

        /**
         * Writes only the interface token and sends transaction 1. It then rethrows any exception
         * the service wrote into the reply and reads the ID string.
         */
        String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                // Recycled in finally, so both parcels return to the pool even when transact or
                // readException throws.
                reply.recycle();
                data.recycle();
            }
        }

        /**
         * The flag is sent as an int, 1 for true, before transaction 2. Any non-zero int in the
         * reply means tracking is limited.
         */
        boolean isLimitAdTrackingEnabled(boolean paramBoolean) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(paramBoolean ? 1 : 0);
                binder.transact(2, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
