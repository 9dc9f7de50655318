/*
 * Binder plumbing for a one-method callback, weatherUpdated, that the service calls on its
 * clients. Stub is the receiving side: onTransact checks the interface token and calls the local
 * weatherUpdated. Proxy is the calling side: it writes the token and sends a one-way transaction
 * with no reply parcel. asInterface returns the local object when the binder lives in the same
 * process, and wraps it in a Proxy otherwise.
 */
package fr.melronor.meteolocale;

import android.os.IBinder;

public interface WeatherDataFetcherCallback extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements fr.melronor.meteolocale.WeatherDataFetcherCallback
	{
		private static final java.lang.String DESCRIPTOR = "fr.melronor.meteolocale.WeatherDataFetcherCallback";
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an fr.melronor.meteolocale.WeatherDataFetcherCallback interface,
		 * generating a proxy if needed.
		 */
		public static fr.melronor.meteolocale.WeatherDataFetcherCallback asInterface(android.os.IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A binder from another process yields no local interface, so it falls through to a
			// new Proxy.
			if (((iin!=null)&&(iin instanceof fr.melronor.meteolocale.WeatherDataFetcherCallback))) {
				return ((fr.melronor.meteolocale.WeatherDataFetcherCallback)iin);
			}
			return new fr.melronor.meteolocale.WeatherDataFetcherCallback.Stub.Proxy(obj);
		}
		public android.os.IBinder asBinder()
		{
			return this;
		}
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
			case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
			case TRANSACTION_weatherUpdated:
				{
					// Throws if the caller's token differs from DESCRIPTOR.
					data.enforceInterface(DESCRIPTOR);
					this.weatherUpdated();
					return true;
				}
			}
			// Codes other than these two go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements fr.melronor.meteolocale.WeatherDataFetcherCallback
		{
			private android.os.IBinder mRemote;
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			public android.os.IBinder asBinder()
			{
				return mRemote;
			}
			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			public void weatherUpdated() throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// With FLAG_ONEWAY and no reply, the call returns without waiting for the
					// client, so a slow client cannot hold up the service's broadcast loop.
					mRemote.transact(Stub.TRANSACTION_weatherUpdated, _data, null, android.os.IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}
		}
		/**
		 * Both sides must use this code for the switch in onTransact to match.
		 */
		static final int TRANSACTION_weatherUpdated = IBinder.FIRST_CALL_TRANSACTION;
	}
	public void weatherUpdated() throws android.os.RemoteException;
}
