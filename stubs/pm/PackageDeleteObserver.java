// Stand-in for the platform's hidden uninstall callback (android.content.pm.IPackageDeleteObserver).
package pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback told the outcome of one uninstall request.
 */
public interface PackageDeleteObserver extends IInterface {

    void onPackageDeleted(String packageName, int returnCode) throws RemoteException;

    /**
     * Local side of the callback: incoming calls are read from the parcel and handed on to
     * onPackageDeleted.
     */
    abstract class Stub extends Binder implements PackageDeleteObserver {
        public static final String DESCRIPTOR = "android.content.pm.IPackageDeleteObserver";
        static final int TRANSACTION_PACKAGE_DELETED = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PackageDeleteObserver asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof PackageDeleteObserver) {
                return (PackageDeleteObserver) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_PACKAGE_DELETED) {
                data.enforceInterface(DESCRIPTOR);
                onPackageDeleted(data.readString(), data.readInt());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Remote side: forwards the result to the observer in the other process, one way.
         */
        private static class Proxy implements PackageDeleteObserver {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onPackageDeleted(String packageName, int returnCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(returnCode);
                    remote.transact(TRANSACTION_PACKAGE_DELETED, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
