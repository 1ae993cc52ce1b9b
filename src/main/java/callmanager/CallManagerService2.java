/*
 * Defines a Binder IPC contract for call control and call queries. CallManagerStub is the
 * receiving side: onTransact unpacks each numbered transaction and dispatches it to abstract
 * methods that a concrete subclass implements. CallManagerProxy is the calling side: it packs
 * arguments into a Parcel and sends them through the remote IBinder. Both sides must agree on the
 * descriptor string, on one transaction code per method (1 for matchesNumber through 9 for
 * getStatus) and on the order of values in each Parcel. Booleans cross the boundary as int 1 or 0.
 * asInterface chooses between a direct in-process object and a proxy.
 */
package callmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CallManagerService2 extends IInterface {
    /**
     * Like setSpeakerphone, this is declared without a checked RemoteException, unlike the other
     * calls, so a caller never sees a transport failure from it.
     */
    boolean setMuted(boolean muted);

    /**
     * This class implements asBinder and onTransact but leaves every service method abstract, so a
     * subclass supplies the real behaviour that remote calls reach.
     */
    abstract class CallManagerStub extends Binder
            implements CallManagerService2 {
        public CallManagerStub() {
            // Registers this object under the descriptor, so queryLocalInterface on this binder
            // returns it and asInterface can skip IPC for callers in the same process.
            attachInterface(this, "com.prinono.callfree.service.ICallManagerService");
        }

        public static CallManagerService2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // If the binder lives in this process, this returns the stub registered in the
            // constructor, and calls become plain method calls. Otherwise a proxy wraps the binder
            // and every call becomes a transact.
            IInterface localInterface = binder.queryLocalInterface("com.prinono.callfree.service.ICallManagerService");
            if ((localInterface != null) && ((localInterface instanceof CallManagerService2))) {
                return (CallManagerService2) localInterface;
            }
            return new CallManagerProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Every code from 1 to 16777215 must begin with the matching interface token, or
            // enforceInterface throws SecurityException. The descriptor query code handled next
            // lies above this range, so it is answered without the check.
            if ((code >= 1) && (code <= 16777215)) {
                data.enforceInterface("com.prinono.callfree.service.ICallManagerService");
            }
            // IBinder.INTERFACE_TRANSACTION
            if (code == 1598968902) {
                reply.writeString("com.prinono.callfree.service.ICallManagerService");
                return true;
            }
            int result;
            // Unknown codes fall through to Binder.onTransact. Each handled case reads its
            // arguments in the order the proxy wrote them, writes the no-exception header that the
            // proxy's readException consumes, then writes one int, and returns true to mark the
            // code as handled.
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                case 1:
                    // Java evaluates arguments left to right, so the first readString becomes the
                    // first argument, matching the proxy's write order.
                    result = matchesNumber(data.readString(), data.readString()) ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 2:
                    result = isRinging() ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 3:
                    result = isInCall() ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 4:
                    result = isConnected() ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 5:
                    // Worked trace: setMuted(true) arrives as int 1, so readInt() != 0 gives true,
                    // and a true result travels back as 1.
                    result = setMuted(data.readInt() != 0) ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 6:
                    result = setSpeakerphone(data.readInt() != 0) ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 7:
                    result = setAutoAnswer(data.readInt() != 0) ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 8:
                    result = isNumberBlocked(data.readString()) ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 9:
                    // This is the only case that returns a raw int rather than a 1/0 flag, so the
                    // status crosses unchanged.
                    result = getStatus();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
            }
        }

        /**
         * Used when the binder belongs to another process. It holds no state beyond the remote
         * binder. Each call obtains fresh Parcels and recycles both in finally, even when transact
         * or readException throws.
         */
        private static class CallManagerProxy
                implements CallManagerService2 {
            private IBinder remote;

            CallManagerProxy(IBinder remoteService) {
                this.remote = remoteService;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, not the proxy object itself.
                return this.remote;
            }

            @Override
            public boolean setAutoAnswer(boolean enabled)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be written first, because the stub's enforceInterface reads
                    // it before any argument.
                    data.writeInterfaceToken("com.prinono.callfree.service.ICallManagerService");
                    data.writeInt(enabled ? 1 : 0);
                    // Flag 0 makes this a two-way call: transact waits until the remote side has
                    // filled reply.
                    this.remote.transact(7, data, reply, 0);
                    // readException must come before readInt. It consumes the header written by
                    // writeNoException, and it rethrows instead if the remote side reported an
                    // exception.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getStatus()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.prinono.callfree.service.ICallManagerService");
                    this.remote.transact(9, data, reply, 0);
                    reply.readException();
                    // The status is returned exactly as received, with no mapping applied.
                    int status = reply.readInt();
                    return status;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isInCall()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.prinono.callfree.service.ICallManagerService");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    // Any non-zero int counts as true, not only 1.
                    if (result != 0)
                        return true;
                    return false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean matchesNumber(String first, String second) throws RemoteException {
                boolean matches = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.prinono.callfree.service.ICallManagerService");
                    // These are written in the same order the stub reads them; swapping the two
                    // writes would swap the arguments on the remote side.
                    data.writeString(first);
                    data.writeString(second);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    if (result != 0) {
                        matches = true;
                    }
                    return matches;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isRinging() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.prinono.callfree.service.ICallManagerService");
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    if (result != 0)
                        return true;
                    return false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isNumberBlocked(String number)
                    throws RemoteException {
                boolean blocked = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.prinono.callfree.service.ICallManagerService");
                    data.writeString(number);
                    // Code 8 must equal the stub's case for isNumberBlocked, since the code alone
                    // selects which method runs remotely.
                    this.remote.transact(8, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    if (result != 0) {
                        blocked = true;
                    }
                    return blocked;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.prinono.callfree.service.ICallManagerService");
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    if (result != 0)
                        return true;
                    return false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setMuted(boolean muted) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.prinono.callfree.service.ICallManagerService");
                    data.writeInt(muted ? 1 : 0);
                    // Code 5 must match the stub's setMuted case; a different code would run a
                    // different remote method with this parcel.
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } catch (RemoteException e) {
                    // this call declares no RemoteException, so a failed call reports false
                    return false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setSpeakerphone(boolean enabled) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.prinono.callfree.service.ICallManagerService");
                    data.writeInt(enabled ? 1 : 0);
                    // Code 6 pairs with the stub's setSpeakerphone case, which reads the single
                    // int written just above.
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } catch (RemoteException e) {
                    // this call declares no RemoteException, so a failed call reports false
                    return false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * The abstract methods below are implemented by CallManagerProxy for remote calls and by a
     * CallManagerStub subclass on the receiving side.
     */
    public abstract boolean setSpeakerphone(boolean enabled);

    public abstract boolean setAutoAnswer(boolean enabled)
            throws RemoteException;

    public abstract int getStatus()
            throws RemoteException;

    public abstract boolean isInCall()
            throws RemoteException;

    public abstract boolean matchesNumber(String first, String second)
            throws RemoteException;

    public abstract boolean isRinging()
            throws RemoteException;

    public abstract boolean isNumberBlocked(String number)
            throws RemoteException;

    public abstract boolean isConnected()
            throws RemoteException;
}
