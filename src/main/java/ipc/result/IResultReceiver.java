package ipc.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback for a single result code plus an optional Bundle, delivered over Binder; the descriptor
 * string must match on both sides.
 */
public interface IResultReceiver extends IInterface {
    void onReceiveResult(int i, Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IResultReceiver {
        public Stub() {
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        /**
         * Returns null for a null binder and the local object when it is in the same process.
         * Otherwise it wraps the binder in a Proxy.
         */
        public static IResultReceiver asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IResultReceiver)) {
                return new Proxy(iBinder);
            }
            return (IResultReceiver) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Code 1 carries onReceiveResult. Any other code except the descriptor query goes to
            // Binder's default handling.
            if (i != 1) {
                if (i != 1598968902) {
                    return super.onTransact(i, parcel, parcel2, i2);
                }
                // Answers the interface-descriptor query by writing the descriptor string back.
                parcel2.writeString("android.support.v4.os.IResultReceiver");
                return true;
            }
            parcel.enforceInterface("android.support.v4.os.IResultReceiver");
            // Reads in the Proxy's write order: result code, a 0/1 presence flag, then the Bundle
            // only when the flag is non-zero.
            onReceiveResult(parcel.readInt(), parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null);
            return true;
        }

        public static IResultReceiver getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        public static class Proxy implements IResultReceiver {
            public IBinder client;

            public Proxy(IBinder iBinder) {
                this.client = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.client;
            }

            @Override
            public void onReceiveResult(int i, Bundle bundle) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("android.support.v4.os.IResultReceiver");
                    obtain.writeInt(i);
                    if (bundle != null) {
                        obtain.writeInt(1);
                        bundle.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // Flag 1 makes the call one-way, so there is no reply parcel. The static
                    // default implementation runs locally only when transact returns false.
                    if (!this.client.transact(1, obtain, null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onReceiveResult(i, bundle);
                    }
                } finally {
                    // Recycled in finally so the pooled Parcel is returned even when transact
                    // throws.
                    obtain.recycle();
                }
            }

            /**
             * Shared static across all proxies; when null, a failed transact is dropped silently.
             */
            public static IResultReceiver defaultImpl;
        }
    }
}
