// Stand-in for the vendor package installer's binder interface (com.meizu.FlymeInstallerService).
package installer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import pm.PackageDeleteObserver;

/**
 * Installer service interface: uninstalls a package and reports the outcome to the observer.
 */
public interface FlymeInstallerService extends IInterface {

    void deletePackage(String packageName, PackageDeleteObserver observer, int flags, int userId)
            throws RemoteException;

    /**
     * Service side: incoming calls are read from the parcel and handed on to deletePackage.
     */
    abstract class Stub extends Binder implements FlymeInstallerService {
        public static final String DESCRIPTOR = "com.meizu.FlymeInstallerService";
        static final int TRANSACTION_DELETE_PACKAGE = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static FlymeInstallerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof FlymeInstallerService) {
                return (FlymeInstallerService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_DELETE_PACKAGE) {
                data.enforceInterface(DESCRIPTOR);
                String packageName = data.readString();
                PackageDeleteObserver observer = PackageDeleteObserver.Stub.asInterface(data.readStrongBinder());
                int deleteFlags = data.readInt();
                int userId = data.readInt();
                deletePackage(packageName, observer, deleteFlags, userId);
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: sends the request to the installer service in the other process.
         */
        private static class Proxy implements FlymeInstallerService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void deletePackage(String packageName, PackageDeleteObserver observer, int flags, int userId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    data.writeInt(flags);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_DELETE_PACKAGE, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
