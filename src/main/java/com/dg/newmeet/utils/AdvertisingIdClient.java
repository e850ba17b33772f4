/*
 * Reads the advertising ID by binding straight to the Google Play services advertising ID service
 * and writing its binder transactions by hand. getAdvertisingInfo refuses to run on the main
 * thread and checks that the Play Store package is installed. It then binds with
 * AdServiceConnection, blocks until the binder arrives, and wraps it in AdvertisingIdService to
 * send two transactions. It unbinds on success, on failure and when the bind is refused. Errors
 * reach the caller as exceptions.
 */
package com.dg.newmeet.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdClient {
    /**
     * Hands the binder from the platform's connection callback to the waiting worker thread
     * through a queue that holds at most one entry.
     */
    private static final class AdServiceConnection
            implements ServiceConnection {
        private final LinkedBlockingQueue<IBinder>
                binderQueue = new LinkedBlockingQueue<IBinder>(1);
        boolean connectedOnce = false;

        /**
         * Single-use: a second call throws IllegalStateException.
         */
        public IBinder takeBinder()
                throws InterruptedException {
            if (connectedOnce) {
                throw new IllegalStateException();
            }
            connectedOnce = true;
            // take() has no timeout, so this waits for as long as the service does not connect.
            return binderQueue.take();
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            try {
                // put blocks while a binder is already queued; if interrupted, the exception is
                // swallowed and the binder is not queued.
                binderQueue.put(service);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Hand-written binder proxy: each call writes the service's interface token into a data
     * parcel, sends a transaction code, rethrows any remote exception from the reply, then reads
     * the result; both parcels are recycled in finally.
     */
    private static final class AdvertisingIdService
            implements IInterface {
        private IBinder remote;

        public AdvertisingIdService(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        /**
         * @return Whether Limit Ad Tracking is enabled or not.
         */
        public boolean isLimitAdTrackingEnabled(
                boolean trackingFlag)
                throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(
                        "com.google.android.gms.ads.identifier.internal"
                                + ".IAdvertisingIdService");
                // The flag travels as int 1 or 0; the reply int maps back to a boolean, nonzero
                // meaning true.
                data.writeInt(trackingFlag ? 1 : 0);
                remote.transact(2, data, reply,
                        0);
                reply.readException();
                int result = reply.readInt();
                return result != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        /**
         * @return The advertising ID.
         */
        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(
                        "com.google.android.gms.ads.identifier.internal"
                                + ".IAdvertisingIdService");
                remote.transact(1, data, reply,
                        0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

    /**
     * Result returned to callers, carrying the ID string read from the service.
     */
    public static final class AdInfo {
        private final String id;
        AdInfo(String id, boolean lat) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

    }

    /**
     * This method should not run from main thread. Connecting to Google
     * Play Services should be done from a worker thread.
     *
     * @return AdInfo object containing the Ad ID
     * @throws IOException
     */
    public static AdInfo getAdvertisingInfo(Context context)
            throws Exception {
        // Connection callbacks arrive on the main thread, so blocking it in takeBinder would wait
        // forever for a binder that can never be delivered.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "gaid main exception");
        }

        try {
            // Throws if the Play Store package is not installed, which ends the lookup before any
            // bind is attempted.
            context.getPackageManager().getPackageInfo(
                    "com.android.vending", 0);
        } catch (Exception e) {
            throw e;
        }

        AdServiceConnection adConnection = new AdServiceConnection();
        Intent adIntent = new Intent(
                "com.google.android.gms.ads.identifier"
                        + ".service.START");
        // Setting the package makes the intent explicit, so only the Play services package can
        // answer the bind.
        adIntent.setPackage("com.google.android.gms");
        // A false result from bindService falls through to the IOException below, after the
        // connection is released.
        if (context.bindService(adIntent, adConnection,
                Context.BIND_AUTO_CREATE)) {
            try {
                AdvertisingIdService adIface = new AdvertisingIdService(
                        adConnection.takeBinder());
                // Java evaluates arguments left to right, so the ID transaction runs first and
                // then the tracking-flag transaction, both on the same binder before unbinding.
                AdInfo adInfo = new AdInfo(adIface.getId(),
                        adIface.isLimitAdTrackingEnabled(true));
                return adInfo;
            } catch (Exception exception) {
                throw exception;
            } finally {
                // Runs on success and on failure, so a bound connection is always released.
                context.unbindService(adConnection);
            }
        }
        context.unbindService(adConnection);
        throw new IOException("Google Play connection failed");
    }
}
