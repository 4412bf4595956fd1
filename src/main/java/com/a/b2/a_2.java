package com.a.b2;

import android.content.Context;
import android.os.RemoteException;

public abstract class a_2 {

    /** Returns a builder for the given context. */
    public static a_3 a(Context context) {
        return new a_3(context);
    }

    public abstract void a(c installReferrerStateListener);

    public abstract void b();

    /** Provide the install referrer response */
    public abstract d c() throws RemoteException;

    public abstract boolean a();

    public static final class a_3 {
        private final Context a;

        /**
         * Private, so instances come only from a_2.a(Context).
         */
        private a_3(Context context) {
            this.a = context;
        }

        /** Creates a client instance.
         * @throws IllegalArgumentException if context is null.
         */
        public a_2 a() {
            // The null check runs when the client is built, not when a_3 is created; the client it
            // returns is b.
            if (this.a == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            } else {
                return new b(this.a);
            }
        }
    }
}
