/*
 * Defines a Binder IPC contract with one call, getUuid, which returns a string that may come from
 * another process or from a local object. A server subclasses Stub and implements getUuid. Its
 * onTransact checks the interface token, calls getUuid, and writes a no-exception header followed
 * by the string. A client passes an IBinder to asInterface. That returns the object itself when
 * the binder lives in the same process, and otherwise wraps it in a Proxy that marshals the call.
 * A default implementation can be registered once per process, and Proxy uses it when a
 * transaction reports it was not handled.
 */
package io.teldano.hq_core;

    public interface IHqmUuid extends android.os.IInterface
    {
        /**
         * Local-side IPC implementation stub class.
         */
        public static abstract class Stub extends android.os.Binder implements io.teldano.hq_core.IHqmUuid
        {
            /**
             * Interface token that every proxy call writes and onTransact checks; if the two sides
             * differ, enforceInterface throws a SecurityException.
             */
            private static final String DESCRIPTOR = "io.teldano.hq_core.IHqmUuid";

            /**
             * Construct the stub and attach it to the interface.
             */
            public Stub()
            {
                // Registers this object under the descriptor, so that queryLocalInterface in
                // asInterface finds it when the caller is in the same process.
                this.attachInterface(this, DESCRIPTOR);
            }

            /**
             * Cast an IBinder object into an io.teldano.hq_core.IHqmUuid interface,
             * generating a proxy if needed.
             */
            public static io.teldano.hq_core.IHqmUuid asInterface(android.os.IBinder obj)
            {
                if ((obj == null)) {
                    return null;
                }
                // Non-null only when obj is a local Binder that attached this descriptor; for a
                // binder from another process it is null, and a Proxy is built instead.
                android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

                if (((iin != null) && (iin instanceof io.teldano.hq_core.IHqmUuid))) {
                    return ((io.teldano.hq_core.IHqmUuid) iin);
                }
                return new io.teldano.hq_core.IHqmUuid.Stub.Proxy(obj);
            }

            @Override
            public android.os.IBinder asBinder()
            {
                return this;
            }

            @Override
            public boolean onTransact(
                int code,
                android.os.Parcel data,
                android.os.Parcel reply,
                int flags
            ) throws android.os.RemoteException
            {
                String descriptor = DESCRIPTOR;

                // The request carries only the interface token, and the reply holds the exception
                // header and then the string, in the order that Proxy.getUuid reads them.
                if (code == TRANSACTION_getUuid) {
                    data.enforceInterface(descriptor);
                    java.lang.String _result = this.getUuid();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // INTERFACE_TRANSACTION is the framework's descriptor query; answering it tells
                // callers which interface this binder serves.
                if (code == INTERFACE_TRANSACTION) {
                    reply.writeString(descriptor);
                    return true;
                }
                // Binder handles the remaining framework codes and returns false for unknown ones.
                return super.onTransact(code, data, reply, flags);
            }

            private static class Proxy implements io.teldano.hq_core.IHqmUuid
            {
                private android.os.IBinder mRemote;

                Proxy(android.os.IBinder remote)
                {
                    mRemote = remote;
                }

                @Override
                public android.os.IBinder asBinder()
                {
                    return mRemote;
                }

                public String getInterfaceDescriptor()
                {
                    return DESCRIPTOR;
                }

                @Override
                public String getUuid() throws android.os.RemoteException
                {
                    android.os.Parcel _data = android.os.Parcel.obtain();
                    android.os.Parcel _reply = android.os.Parcel.obtain();

                    String _result;
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        // Flags 0 make a blocking two-way call. A false status means the remote
                        // side did not handle the code; only then, and only if a default is
                        // registered, does the default answer instead.
                        boolean _status = mRemote.transact(Stub.TRANSACTION_getUuid, _data, _reply, 0);
                        if (!_status && getDefaultImpl() != null) {
                            return getDefaultImpl().getUuid();
                        }
                        // Rethrows any exception the remote side wrote into the reply, before the
                        // string is read.
                        _reply.readException();
                        _result = _reply.readString();
                    } finally {
                        // Parcels come from a shared pool, so both are returned in finally, even
                        // when transact or readException throws.
                        _reply.recycle();
                        _data.recycle();
                    }
                    return _result;
                }

                public static io.teldano.hq_core.IHqmUuid sDefaultImpl;
            }

            /**
             * Code of the only method; FIRST_CALL_TRANSACTION is the lowest code available to
             * user-defined calls.
             */
            static final int TRANSACTION_getUuid = (android.os.IBinder.FIRST_CALL_TRANSACTION);

            /**
             * Returns true only when impl is non-null and no default was set before; passing null
             * never clears an existing default.
             */
            public static boolean setDefaultImpl(io.teldano.hq_core.IHqmUuid impl)
            {
                // The default implementation can only be set once
                if (Stub.Proxy.sDefaultImpl != null) {
                    return false;
                }
                if (impl != null) {
                    Stub.Proxy.sDefaultImpl = impl;
                    return true;
                }
                return false;
            }

            public static io.teldano.hq_core.IHqmUuid getDefaultImpl()
            {
                return Stub.Proxy.sDefaultImpl;
            }
        }

        public java.lang.String getUuid() throws android.os.RemoteException;

        /**
         * No-op implementation, for example one to pass to setDefaultImpl: getUuid returns null
         * and there is no binder behind it.
         */
        class Default implements io.teldano.hq_core.IHqmUuid
        {
            @Override
            public java.lang.String getUuid() throws android.os.RemoteException
            {
                return null;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                return null;
            }
        }
    }
