/*
 * Client-side Binder proxy for a remote referrer service. getInstallReferrer writes the interface
 * token and the request Bundle into a Parcel, sends transaction code 1 through the wrapped
 * IBinder, and reads back an optional Bundle from the reply. asBinder returns that same IBinder to
 * fulfil IInterface.
 */
package app.installreferrer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import app.parcel.ParcelSupport;

public final class InstallReferrerProxy implements InstallReferrerService, IInterface {
    public final IBinder remote;

    public InstallReferrerProxy(IBinder binder) {
        this.remote = binder;
    }

    @Override
    public final Bundle getInstallReferrer(Bundle bundle) throws RemoteException {
        Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
        // Reading the field makes sure ParcelSupport is initialized.
        int marker = ParcelSupport.marker;
        // The 1 marks a present parcelable ahead of its contents; bundle must be non-null because
        // writeToParcel is called on it directly.
        data.writeInt(1);
        bundle.writeToParcel(data, 0);
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(1, data, reply, 0);
            // readException rethrows any exception the remote side wrote into the reply before the
            // result is read.
            reply.readException();
        } catch (RuntimeException | RemoteException e) {
            // The reply is recycled here only on failure, because on success it is still read
            // below; data is recycled in finally either way.
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        // A leading 0 means the remote returned no Bundle, giving null; any other value makes
        // CREATOR build the Bundle from the remaining reply data.
        Bundle result = (Bundle) (reply.readInt() != 0 ? (Parcelable) creator.createFromParcel(reply) : null);
        reply.recycle();
        return result;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }
}
