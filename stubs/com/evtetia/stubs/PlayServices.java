package com.evtetia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for Google Play services' advertising ID service (not the real service): a Binder that
 * answers getId (transaction 1) and isLimitAdTrackingEnabled (transaction 2) with what it is given.
 */
public class PlayServices extends Binder {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String id;
    private final boolean limitAdTracking;

    public PlayServices(String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }

    /** Installs the Play Store and answers the service's bind intent with this binder. */
    public static void install(Application application, String id, boolean limitAdTracking) {
        Host.install("com.android.vending");
        Intent bind = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new PlayServices(id, limitAdTracking));
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 2)
            return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        // Both replies are the fixed values given to the constructor, while the real Google Play
        // services read them from the device's advertising settings.
        if (code == 1)
            reply.writeString(id);
        else
            reply.writeInt(limitAdTracking ? 1 : 0);
        return true;
    }
}
