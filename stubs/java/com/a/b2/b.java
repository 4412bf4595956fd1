// Stand-in for the tracking SDK (com.a): the store's install-referrer connection. There is no store
// here, so it never connects.
package com.a.b2;

import android.content.Context;
import android.os.RemoteException;

public class b extends a_2 {

    public b(Context context) {
    }

    @Override
    public void a(c installReferrerStateListener) {
    }

    @Override
    public void b() {
    }

    @Override
    public d c() throws RemoteException {
        throw new RemoteException("Not connected to the store.");
    }

    @Override
    public boolean a() {
        return false;
    }
}
