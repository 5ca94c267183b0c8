package com.dh.log.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What DHSyncValueService shares with the processes bound to it.
 */
public interface ISyncValueInterface extends IInterface {

    long incrementUploadId() throws RemoteException;

    String getSessionId() throws RemoteException;

    /** The in-process binder the service returns. */
    abstract class Stub extends Binder implements ISyncValueInterface {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
