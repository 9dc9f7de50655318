/*
 * Binder plumbing for the service's one request, ensureUpdated, which carries a list of station
 * codes and a callback binder. Proxy runs in the client: it writes the token, the list and the
 * callback's binder in that order, then makes a synchronous transaction and rethrows any exception
 * sent back. Stub runs in the service: onTransact checks the token, reads the same values in the
 * same order, turns the binder back into a callback, calls ensureUpdated and writes an empty
 * success reply. asInterface returns the local object within one process, and a Proxy otherwise.
 */
package fr.melronor.meteolocale;

import android.os.IBinder;

public interface WeatherDataFetcherInterface extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements fr.melronor.meteolocale.WeatherDataFetcherInterface
	{
		private static final java.lang.String DESCRIPTOR = "fr.melronor.meteolocale.WeatherDataFetcherInterface";
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an fr.melronor.meteolocale.WeatherDataFetcherInterface interface,
		 * generating a proxy if needed.
		 */
		public static fr.melronor.meteolocale.WeatherDataFetcherInterface asInterface(android.os.IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof fr.melronor.meteolocale.WeatherDataFetcherInterface))) {
				return ((fr.melronor.meteolocale.WeatherDataFetcherInterface)iin);
			}
			return new fr.melronor.meteolocale.WeatherDataFetcherInterface.Stub.Proxy(obj);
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
			case TRANSACTION_ensureUpdated:
				{
					data.enforceInterface(DESCRIPTOR);
					java.util.List<String> _arg0;
					// Reads the list written by writeStringList; the reads must follow the order
					// of the writes.
					_arg0 = data.createStringArrayList();
					fr.melronor.meteolocale.WeatherDataFetcherCallback _arg1;
					// A null binder gives a null callback, which is passed through to
					// ensureUpdated.
					_arg1 = fr.melronor.meteolocale.WeatherDataFetcherCallback.Stub.asInterface(data.readStrongBinder());
					this.ensureUpdated(_arg0, _arg1);
					// Written only after ensureUpdated returns, so the caller stays blocked until
					// then.
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements fr.melronor.meteolocale.WeatherDataFetcherInterface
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
			public void ensureUpdated(java.util.List<String> strData, fr.melronor.meteolocale.WeatherDataFetcherCallback callback) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStringList(strData);
					// A null callback is sent as a null binder.
					_data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
					// Flag 0 makes the call synchronous; readException rethrows any exception the
					// service reported.
					mRemote.transact(Stub.TRANSACTION_ensureUpdated, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		/**
		 * Same value as the callback's code; the two interfaces are told apart by their
		 * descriptors.
		 */
		static final int TRANSACTION_ensureUpdated = IBinder.FIRST_CALL_TRANSACTION;
	}
	public void ensureUpdated(java.util.List<String> strData, fr.melronor.meteolocale.WeatherDataFetcherCallback callback) throws android.os.RemoteException;
}
