// Stand-in for the Gprinter SDK's AIDL interface com.gprinter.aidl.GpService (vendor SDK, no registry serves it).
package com.gprinter.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The print service's remote interface: one port per printer id, opened to a Bluetooth address,
 * taking ESC/POS commands as Base64 text. Return codes are ordinals of GpCom.ERROR_CODE.
 */
public interface GpService extends IInterface {

    int openPort(int printerId, int portType, String deviceName, int portNumber) throws RemoteException;

    void closePort(int printerId) throws RemoteException;

    int getPrinterConnectStatus(int printerId) throws RemoteException;

    int sendEscCommand(int printerId, String b64) throws RemoteException;

    /** The service side; the service and its clients share one process, so calls stay local. */
    abstract class Stub extends Binder implements GpService {
        public static final String DESCRIPTOR = "com.gprinter.aidl.GpService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static GpService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof GpService) {
                return (GpService) local;
            }
            // A binder from another process gives null in this stub. An AIDL-generated Stub would
            // wrap such a binder in a proxy instead, and this stub has no onTransact to serve
            // remote calls.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
