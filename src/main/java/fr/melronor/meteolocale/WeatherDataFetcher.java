/*
 * Keeps airport weather reports current in the background as an Android service. With the
 * no-argument constructor, a daemon timer fires after half a second and then every 55 minutes: it
 * queues outdated station codes from the loader onto mWorkQueue and starts up to three workers. A
 * binder call to ensureUpdated stops any running batch, loads its codes onto mWorkQueue2 and
 * starts three workers plus a ControlThread, which waits for them and then broadcasts
 * weatherUpdated to every registered callback. ensureUpdatedSync runs a batch the same way but
 * blocks its caller. Each worker polls station codes, downloads the station's text file over FTP,
 * and stores the first line as a GMT publish time and the second as the report.
 */
package fr.melronor.meteolocale;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class WeatherDataFetcher extends Service {

	/**
	 * 55 * 60 * 1000 = 3,300,000 ms between two timer refreshes.
	 */
	private static final long UPDATE_INTERVAL = 55*60*1000;
	/**
	 * Size of each of the three worker arrays (timer, binder batch, sync batch); every loop over
	 * them counts to this value.
	 */
	private static final int NB_UPDATE_THREADS = 3;
	AdDatabaseLoader mAdLoader;

	/**
	 * Builds the loader and mWorkQueue2, which ensureUpdatedSync and its workers use; the timer,
	 * mWorkQueue and mThreadPool are set up only by the no-argument constructor.
	 */
	public WeatherDataFetcher(Context context){
		mAdLoader = new AdDatabaseLoader(context.getAssets(), context);
		this.mWorkQueue2 = new LinkedList<String>();
		// format1 is initialised with the instance fields before this body runs; GMT makes every
		// parsed publish time read as UTC.
		format1.setTimeZone(TimeZone.getTimeZone("GMT"));		
	}
	
	/**
	 * Leaves mAdLoader null; onStart builds it once the service has a context.
	 */
	public WeatherDataFetcher(){
		mWorkQueue = new LinkedList<String>();
		mWorkQueue2 = new LinkedList<String>();
		mThreadPool = new UpdateThread[NB_UPDATE_THREADS];
		format1.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		// A daemon timer thread does not keep the process alive. The first refresh runs after 500
		// ms, then one runs every UPDATE_INTERVAL.
		mTimer = new Timer(true);
		mTimer.schedule(new TimerTask(){
			public void run(){
				refresh_work_queue();
			}
		}, 500, UPDATE_INTERVAL);
		
	}
	
	/**
	 * Every bind gets the same stub, so all clients share one batch and one callback list.
	 */
	public IBinder onBind(Intent intent) {
	    return mBinder;
	}
	
	@Override
	public void onStart(Intent intent,int startId){
		super.onStart(null,startId);
		Log.i("WeatherDataFetcher", "----- Weather Data Fetcher is (re)starting ----" + this );
	    // Built only once, on the first start that finds it missing.
	    if (mAdLoader==null)
	    	mAdLoader = new AdDatabaseLoader(getAssets(),this); 		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Each timer worker finishes its current station before it sees the stop flag. A join is
		// retried after an interruption, so this loop ends only when every started worker has
		// exited.
		for (int i = 0; i < NB_UPDATE_THREADS; i++) {
			if (mThreadPool[i] == null)
				continue;
			mThreadPool[i].setMustStop();
			boolean retry = true ;
			while (retry) {
				try {
					mThreadPool[i].join();
					retry = false;
				} catch (InterruptedException e) {
				}
					
			}
		}
		// The batches' workers stop too, after their current station.
		for (int i = 0; i < NB_UPDATE_THREADS; i++) {
			if (rpcUpdateThread != null)
				rpcUpdateThread[i].setMustStop();
			if (syncUpdateThread != null)
				syncUpdateThread[i].setMustStop();
		}
		// cancel stops further refreshes; purge drops the cancelled task from the timer's queue.
		mTimer.cancel();
		mTimer.purge();
		// kill unregisters every callback and makes any later register call fail.
		mCallbacks.kill();		
	}
	
	/**
	 * Station codes for the timer's pool; every access synchronizes on the list itself.
	 */
	private LinkedList<String> mWorkQueue ;
	/**
	 * Station codes for binder and sync batches; also the lock that serialises batch replacement,
	 * the broadcast and the workers' polls.
	 */
	private LinkedList<String> mWorkQueue2 ;
	UpdateThread[] mThreadPool;
	/**
	 * Workers of the current binder batch; a new array replaces them on each request.
	 */
	UpdateThread[] rpcUpdateThread;
	UpdateThread[] syncUpdateThread;
	private Timer mTimer;
	/**
	 * Watcher of the current binder batch; doEnsureUpdated aborts it before starting a new batch.
	 */
	ControlThread controlThread;
	
	private class ControlThread extends Thread {
		private boolean mbAborted = false;
		
		public void setAborted(boolean aborted){
			mbAborted = aborted;
		}
		
		/**
		 * After an exception the pass restarts from the first worker; a worker that has already
		 * ended returns from join at once.
		 */
		public void run(){
			boolean retry = true ;
			while (retry) {
				retry = false;
				for (int i = 0;i<NB_UPDATE_THREADS;i++){
					try {
						while (rpcUpdateThread[i].isAlive())
							rpcUpdateThread[i].join();
					} catch (Exception e) {
						e.printStackTrace();
						retry = true;
						break;
					}
				}
			}

			// Set when a newer request replaced this batch, so a superseded batch sends no
			// notification.
			if (!mbAborted)
			{
				// Holding the queue lock keeps doEnsureUpdated from registering a callback or
				// replacing the batch while the broadcast is running.
				synchronized (mWorkQueue2) {
					try
					{
						// beginBroadcast returns how many callbacks are registered and must be
						// paired with finishBroadcast, which the catch below skips when a call
						// throws.
						int N = mCallbacks.beginBroadcast();
					    for (int i=0; i<N; i++) {
					        mCallbacks.getBroadcastItem(i).weatherUpdated();
					    }
					    mCallbacks.finishBroadcast();
					}
					catch (Exception e)
					{
						Log.i("WeatherDataFetcher","Brodcast failled : " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Runs on the binder thread and holds it until the previous batch's workers have exited.
	 */
	protected void doEnsureUpdated(List<String> strData,WeatherDataFetcherCallback callback) {
		synchronized (mWorkQueue2) {
			// Nothing here unregisters a callback, so each later broadcast reaches every client
			// that ever called in, until the service is destroyed.
			mCallbacks.register(callback);
			if (rpcUpdateThread != null)
			{
				controlThread.setAborted(true);

				for (int i = 0; i < NB_UPDATE_THREADS; i++) { 
					rpcUpdateThread[i].setMustStop();
				}
				
				// Waiting ends only when all old workers are dead; an interruption restarts the
				// pass.
				boolean retry = true ;
				while (retry) {
					retry = false;
					for (int i = 0; i < NB_UPDATE_THREADS; i++) { 
						try {
							// Unlike join, wait lets go of the queue's lock, which a worker takes to
							// poll before it can see that it must stop.
							while (rpcUpdateThread[i].isAlive())
								mWorkQueue2.wait(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
							retry = true;
							break;
						}
					}
				}
				// Drops the codes the stopped workers did not take, so the new batch holds only
				// strData.
				mWorkQueue2.clear();			
			}

			rpcUpdateThread = new UpdateThread[NB_UPDATE_THREADS];
			// The queue is empty here, so the codes are polled in strData's order. For
			// ["A","B","C"] with three workers, each worker starts on one code.
			mWorkQueue2.addAll(0,strData);
			for (int i = 0; i < NB_UPDATE_THREADS; i++) { 
				rpcUpdateThread[i] = new UpdateThread("RPCUpdateThread"+i, true);
				rpcUpdateThread[i].start();
			}
			// Started after the workers so that it joins this batch's threads.
			controlThread =new ControlThread(); 
			controlThread.start();
		}
	}
	
	/**
	 * Returns only after all of its workers have drained mWorkQueue2 and exited.
	 */
	public void ensureUpdatedSync(List<String> strData) {
		syncUpdateThread = new UpdateThread[NB_UPDATE_THREADS];
		synchronized (mWorkQueue2) {
			// Index 0 places these codes ahead of any codes already waiting in the queue.
			mWorkQueue2.addAll(0,strData);
			for (int i = 0; i < NB_UPDATE_THREADS; i++) { 
				syncUpdateThread[i] = new UpdateThread("SyncUpdateThread"+i, true);
				syncUpdateThread[i].start();
			}
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	
		// An interruption restarts the join pass; workers that have already ended return at once.
		boolean retry = true ;
		while (retry) {
			retry = false;
			for (int i = 0; i < NB_UPDATE_THREADS; i++) { 
				try {
					while (syncUpdateThread[i].isAlive())
						syncUpdateThread[i].join();
				} catch (InterruptedException e) {
					e.printStackTrace();
					retry = true;
					break;
				}
			}
		}
	}


	/**
	 * Queues the outdated airports on mWorkQueue and starts the pool's workers to fetch them; a
	 * worker that still runs keeps its place and drains the same queue.
	 */
	private void refresh_work_queue() {
		try {
			// Each row's "_id" column is taken as a station code.
			Cursor c = mAdLoader.getOutdatedAdList();
			synchronized (mWorkQueue) {
				while (c.moveToNext())
					mWorkQueue.add(c.getString(c.getColumnIndex("_id")));
			}
			c.close();
			for (int i = 0; i < NB_UPDATE_THREADS; i++) {
				// Only empty or dead slots get a new worker. A worker exits when the queue is
				// empty, so the next refresh refills its slot.
				if (mThreadPool[i] == null || !mThreadPool[i].isAlive()) {
					mThreadPool[i] = new UpdateThread("UpdateThread"+i);
					mThreadPool[i].start();
				}
			}
		} catch (Exception e) {
			Log.d("WeatherDataFetcher", "Failed refreshing the work queue : " + e);
		}
	}

	/**
	 * Worker thread with its own FTP client and line buffer, so workers download in parallel
	 * without sharing a connection.
	 */
	private class UpdateThread extends Thread {
		private boolean bUseWorkQueue2 = false;
		private boolean bUseFTP = false;
		/**
		 * Checked only between stations, so a worker stops after finishing the current one.
		 */
		private boolean mustStop = false;

		public UpdateThread(String name,boolean bUseWorkQueue2,boolean bUseFTP) {
			super(name);
			this.bUseWorkQueue2 = bUseWorkQueue2;
			this.bUseFTP = bUseFTP; 
			try {
				mBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mFtpClient = new FTPClient();
			mClient = new DefaultHttpClient();
		}
		
		public UpdateThread(String name){
			this(name,false,false);
		}
		
		public UpdateThread(String name,boolean bUseWorkQueue2){
			this(name,bUseWorkQueue2,false);
		}

		public void setMustStop(){
			mustStop = true;
		}

		
		/**
		 * The poll holds the queue's lock but the download does not, so other workers keep polling
		 * during a slow transfer. An empty queue ends the loop.
		 */
		public void run() {
			while (!mustStop) {
				String curOACICode;
				if (bUseWorkQueue2){
					synchronized(mWorkQueue2){
						curOACICode = mWorkQueue2.poll();
					}
					if (curOACICode!=null)
						update_data(curOACICode);
					else
						break;		
				} else { 
					synchronized (mWorkQueue) {
						curOACICode = mWorkQueue.poll();
					}				
					if (curOACICode!=null)
						update_data(curOACICode);
					else {
						Log.d("WeatherDataFetcher", "----- Thread" + this.getName() + " has no more work. Exiting run loop");
						break;					
					}
				}
			}
			// Ends the worker's connection; a client that never connected closes nothing.
			try {
				mFtpClient.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Every exception is caught here, so one failing station does not end the worker.
		 */
		private void update_data(String curOACICode) {
			try {
				Ad ad = mAdLoader.getAd(curOACICode,null);
				mAdLoader.resetMetar(ad);
				
				String[] meteoInfo = getMetarAndTafDataUsingFtp(curOACICode);
				// Slot 0 must match format1's "yyyy/MM/dd HH:mm" pattern, or parse throws and the
				// catch logs it.
				if ((meteoInfo[0]!=null) && (meteoInfo[1]!=null)){
					try
					{
						synchronized (format1) { // shared by the workers, and SimpleDateFormat is not thread-safe
							Date publishDate = format1.parse(meteoInfo[0]);
							// The report is stored with its parsed publish time and the current
							// time of the fetch.
							mAdLoader.updateMetar(ad,publishDate,meteoInfo[1],new Date());
						}
					}
					catch (Exception e) 
					{
						Log.d("WeatherDataFetcher","Failed saving current METAR data for " + curOACICode + " : " + e.getMessage());
						e.printStackTrace();						
					}
				}
				if ((meteoInfo[2]!=null) && (meteoInfo[3]!=null)){
					try{
						synchronized (format1) { // shared by the workers, and SimpleDateFormat is not thread-safe
							Date publishDate = format1.parse(meteoInfo[2]);
							mAdLoader.updateTaf(ad,publishDate,meteoInfo[3],new Date());
						}
					}
					catch (Exception e) 
					{
						Log.d("WeatherDataFetcher","Failed saving current METAR data for " + curOACICode + " : " + e.getMessage());
						e.printStackTrace();						
					}
				}
				
			} catch (Exception e) {
				Log.d("WeatherDataFetcher", "Error retreiving METAR : got " + e);
				e.printStackTrace();			
			}				
		}
		
		/**
		 * Buffers one downloaded file and reads it back as lines; pos is a read cursor over the
		 * inherited buf and count.
		 */
		private class TwoWayStream extends ByteArrayOutputStream {
			int pos;
			public TwoWayStream(int initialCapacity) {
				super(initialCapacity);
				pos=0;
			}

			/**
			 * Clears both the written bytes and the read cursor, so the next download is read from
			 * its start.
			 */
			public void reset() {
				pos = 0;
				super.reset();
			}

			/**
			 * For "AB\r\nCD" the first call returns "AB" and leaves pos at 4, the start of the next
			 * line, and the second returns "CD". Returns null only when nothing was written.
			 */
			public String readLine() {
				if (count==0)
					return null;
				int startPos = pos;
				int endPos = startPos;
				while (endPos < count && buf[endPos] != '\r' && buf[endPos] != '\n')
					endPos++;
				// Decodes with the platform's default charset.
				String res = new String(buf,startPos, endPos - startPos);
				// a "\r\n" line end is passed as one
				if (endPos + 1 < count && buf[endPos] == '\r' && buf[endPos + 1] == '\n')
					endPos++;
				pos = endPos + 1;
				return res;
			}
		}
		
		/**
		 * Reused for every station this worker handles.
		 */
		TwoWayStream os = new TwoWayStream(100);
		private FTPClient mFtpClient;
		private DocumentBuilder mBuilder;
		private static final long WAIT_INTERVAL = 1000L;
		private DefaultHttpClient mClient;
		
		/**
		 * Returns four slots, but only slots 0 (the time line) and 1 (the report line) are filled
		 * here; both are null when the download fails.
		 */
		protected String[] getMetarAndTafDataUsingFtp(String curOACICode) {
			boolean bRetrived;
			String[] res = new String[4];
			
			try {
				// Connects lazily on the first station or after a drop; a failure is only logged,
				// and the download below is still tried.
				if (!mFtpClient.isConnected()){
					mFtpClient.connect("tgftp.nws.noaa.gov");
					mFtpClient.login("anonymous", "anonymous");
					mFtpClient.enterLocalPassiveMode();
				}
			} catch (Exception e) {
				Log.d("WeatherDataFetcher","Failed initialising FTP Client during update_data. Reason : "+e.getMessage());
			}

			// For code "abcd" this yields "/data/observations/metar/stations/ABCD.TXT".
			String strMETARFileName = "/data/observations/metar/stations/" + curOACICode.toUpperCase()  +".TXT";

			try {
				try {
					// An exception gets a fresh client and one retry. A false result from either
					// attempt gets a reconnect and one more retry, so at most three downloads per
					// station. Each attempt starts on an empty buffer, so no earlier or partial
					// download mixes into the report.
					os.reset();
					bRetrived = mFtpClient.retrieveFile(strMETARFileName, os);
				} catch (Exception se) {
					Log.w("WeatherDataFetcher","Error retreiving METAR : got " + se.getMessage() + "reconnecting");
					try {
						mFtpClient.disconnect();
						// The new client replaces the member, so later stations reuse it.
						mFtpClient = new FTPClient();
						mFtpClient.connect("tgftp.nws.noaa.gov");
						mFtpClient.login("anonymous", "anonymous");
						mFtpClient.enterLocalPassiveMode();
						os.reset();
						bRetrived = mFtpClient.retrieveFile(strMETARFileName, os);
					} catch (Exception e2) {
						Log.w("WeatherDataFetcher","Error retyring retreiving METAR : got " + e2.getMessage());
						e2.printStackTrace();
						res[0] = null;
						res[1] = null;
						return res;
					}
				}
				if (!bRetrived)
				{
					Log.w("WeatherDataFetcher","Error retreiving METAR : got " + mFtpClient.getReplyString() + "retrying once");
					try {
						mFtpClient.disconnect();
						Thread.sleep(100);
						mFtpClient.connect("tgftp.nws.noaa.gov");
						mFtpClient.login("anonymous", "anonymous");
						mFtpClient.enterLocalPassiveMode();
						os.reset();
						bRetrived = mFtpClient.retrieveFile(strMETARFileName, os);
					} catch (Exception e2) {
						Log.w("WeatherDataFetcher","Error retyring retreiving METAR : got " + e2.getMessage());
						e2.printStackTrace();
						res[0] = null;
						res[1] = null;
						return res;

					}
				}
				
				if (!bRetrived)
				{
					Log.w("WeatherDataFetcher","Error retreiving METAR : got " + mFtpClient.getReplyString());
					res[0] = null;
					res[1] = null;
					return res;
				}
				res[0] = os.readLine();
				res[1] = os.readLine();
				// close has no effect on a byte-array stream; reset empties the buffer before the
				// next station.
				os.close();
				os.reset();
				
			}
			catch (Exception e1) {
				Log.d("WeatherDataFetcher","Error retreiving METAR : got " + e1);
				e1.printStackTrace();
				res[0] = null;
				res[1] = null;
				return res;
			}
			
			return res;
		}
	}
	
    /**
     * A Proxy's call is synchronous, so a remote caller waits until doEnsureUpdated has replaced
     * the batch.
     */
    private final WeatherDataFetcherInterface.Stub mBinder = new WeatherDataFetcherInterface.Stub() {

		@Override
		public void ensureUpdated(List<String> strData,WeatherDataFetcherCallback callback) throws RemoteException {
			doEnsureUpdated(strData,callback);
		}
	};
	final RemoteCallbackList<WeatherDataFetcherCallback> mCallbacks = new RemoteCallbackList<WeatherDataFetcherCallback>();
	/**
	 * Shared by every worker and guarded by synchronizing on it.
	 */
	SimpleDateFormat format1 =  new SimpleDateFormat("yyyy/MM/dd HH:mm");
}
