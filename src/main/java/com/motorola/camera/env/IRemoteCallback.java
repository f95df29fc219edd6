/*
 * Mirrors the platform's IRemoteCallback binder stub through reflection, so the app can receive a
 * Bundle result from system code. When Stub is loaded, a static block reads the interface
 * descriptor and the sendResult transaction code from the platform stub class. Each Stub instance
 * holds a Binder that uses those two values to dispatch incoming calls. It unmarshals an optional
 * Bundle and passes it to sendResult, which subclasses override. If reflection fails, only a
 * warning is logged and the values stay at their defaults.
 */
package com.motorola.camera.env;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Reflected version of IRemoteCallback Interface.
 */
public interface IRemoteCallback {
    public static abstract class Stub {
        private Binder mBinder = new Binder() {
            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
                if (code == TRANSACTION_sendResult) {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle bundle;
                    // By this parcel convention, an int of 0 stands for a null Bundle, and any
                    // other value means a parceled Bundle follows.
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }
                    Stub.this.sendResult(bundle);
                    return true;
                } else if (code == INTERFACE_TRANSACTION) {
                    // Answering interface queries with the platform descriptor lets remote callers
                    // accept this binder as the platform interface.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Any other code goes to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
        };

        public IBinder asBinder(){
            return mBinder;
        }

        /**
         * The default does nothing, so subclasses override only what they need.
         */
        public void sendResult(Bundle data) throws RemoteException {}

        private static final String TAG = "MD_IRemoteCallbk.Stub";
        private static final String CLASS_STUB = "android.os.IRemoteCallback$Stub";
        private static final String FIELD_DESC_NAME = "DESCRIPTOR";
        private static final String FIELD_TRANSACTION_sendResult = "TRANSACTION_sendResult";
        private static String DESCRIPTOR;
        private static int TRANSACTION_sendResult;

        static {
            try {
                Class<?> irc = Class.forName(CLASS_STUB);

                Field field = irc.getDeclaredField(FIELD_DESC_NAME);
                field.setAccessible(true);
                DESCRIPTOR = (String) field.get(null);

                field = irc.getDeclaredField(FIELD_TRANSACTION_sendResult);
                field.setAccessible(true);
                TRANSACTION_sendResult = field.getInt(null);
            } catch (Throwable e) {
                Log.w(TAG, "unable to initialize class");
            }
        }
    }
}
