/*
 * Runs one-shot location requests inside an Android service, using a GPS source, a network source,
 * or both. doRunTask copies the client's settings into the shared NetRunner and picks a strategy.
 * It returns a Deferred that a TaskRunner settles: AloneRunner drives one Locater, and TwinRunner
 * drives both with a separate start delay for each. Each Locater shares one Deferred among
 * overlapping requests and counts them by token. Its DeferProviderUseCache lets a finished result
 * be reused until Consts.cacheExpire passes. Job starts, timeouts and progress checks all run on
 * the handler from ExecutorContext, so onCreate must run before any request.
 */
package com.evrovan.map.loc;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.evrovan.map.loc.pdefer.DeferListener;
import com.evrovan.map.loc.pdefer.DeferProvider;
import com.evrovan.map.loc.pdefer.DeferProviderUseCache;
import com.evrovan.map.loc.pdefer.Deferred;
import com.evrovan.map.loc.putil.BaseUtil;
import com.evrovan.map.loc.putil.ExecutorContext;
import com.evrovan.map.loc.putil.LogUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class SGLocService extends Service
{
	@Override
	public IBinder onBind(Intent arg0)
	{
		return mBinder;
	}

	/**
	 * Clients in the same process cast the binder to LocalBinder and call getSGService to reach
	 * this instance directly.
	 */
	private final IBinder mBinder = new LocalBinder();

	class LocalBinder extends Binder
	{
		SGLocService getSGService()
		{
			return SGLocService.this;
		}
	}

	/**
	 * Both are set in onCreate; every TaskRunner and Job runnable below is posted to mHandler.
	 */
	private ExecutorContext execCtx = null;
	private Handler mHandler = null;

	/**
	 * Each Job.run takes the next value, starting at 1, so a Locater can tell its concurrent
	 * requesters apart.
	 */
	private AtomicLong tokenGen = new AtomicLong(0);
	private Locater gpsLocater;
	private Locater netLocater;
	private NetRunner netRunner = null;

	/**
	 * Overwritten by every doRunTask call and read when GPSLocater converts a fix, so the most
	 * recent client's coordinate system applies to all results.
	 */
	private Coord coordinate = Coord.SG;

	@Override
	public void onCreate()
	{
		// The handler and NetRunner both come from execCtx, so it is built first; the locaters
		// must exist before doRunTask can pick them.
		execCtx = new ExecutorContext(this);
		mHandler = execCtx.getTouchHandler();
		gpsLocater = new GPSLocater();
		netLocater = new NetLocater();
		netRunner = new NetRunner(execCtx);
		netRunner.start();

		if (Consts.enableSdcardLog)
		{
			LogUtil.log("enableSdcardLog");
		}
		if (Consts.enableUpDebug)
		{
			LogUtil.log("enableUpDebug");
		}
		if (Consts.logLevel != 4)
		{
			LogUtil.log("logLevel: " + Consts.logLevel);
		}
		if (!BaseUtil.isEmpty(Consts.extra))
		{
			LogUtil.log("extra: " + Consts.extra);
		}
	}

	@Override
	public void onDestroy()
	{
		LogUtil.log("service.onDestroy()");
		// GPS updates are registered with the system LocationManager, so they are removed
		// explicitly; the executor is shut down last, after NetRunner has stopped.
		if (netRunner != null)
			netRunner.stop();
		if (gpsLocater != null)
			gpsLocater.doStopLocate();
		execCtx.shutdown();
	}

	/**
	 * Provider on/off state is tracked by NetRunner; these three helpers only forward to it.
	 */
	private boolean isGpsEnabled()
	{
		return netRunner.isGpsEnabled();
	}

	private long getLastGpsFixClock()
	{
		return netRunner.getLastGpsFixClock();
	}

	private boolean isNetEnabled()
	{
		return netRunner.isNetEnabled();
	}

	/**
	 * Every branch either starts a runner, which later settles the returned Deferred, or rejects
	 * it at once with code 2 and a reason. With repeat set, the client keeps or drops its GPS
	 * keeper to match the strategy.
	 */
	Deferred<SGLocation, SGLocation> doRunTask(SGLocClient client, boolean repeat)
	{
		final Deferred<SGLocation, SGLocation> defer = new Deferred<SGLocation, SGLocation>();

		this.coordinate = client.coordinate;
		netRunner.setCoordinate(client.coordinate);
		netRunner.setKey(client.key);
		netRunner.setFlag((byte) client.flag);
		byte strategy = client.getStrategry();
		LogUtil.log("service.doRunTask(" + repeat + ", " + strategy + ")");
		switch (strategy)
		{
		// Strategy 8 uses the network alone and drops the GPS keeper.
		case 8:
			if (repeat)
				client.tryRmvGpsKeeper();
			if (isNetEnabled())
				new AloneRunner(defer, false).run();
			else
				defer.reject(new SGLocation(2, "NET_OFF"));
			break;
		// Strategy 1 uses GPS alone.
		case 1:
			if (repeat)
			{
				System.out.println("GPS repeat");
				client.tryAddGpsKeeper();
			}
			if (isGpsEnabled())
				new AloneRunner(defer, true).run();
			else
				defer.reject(new SGLocation(2, "GPS_OFF"));
			break;
		// Strategy 4 prefers the network. When both sources are on, GPS starts 5000 ms after the
		// network; otherwise it falls back to whichever source is on.
		case 4:
			if (repeat)
				client.tryAddGpsKeeper();
			if (isNetEnabled())
				if (isGpsEnabled())
					new TwinRunner(defer, 5000, 0).run();
				else
					new AloneRunner(defer, false).run();
			else
			{
				if (isGpsEnabled())
					new AloneRunner(defer, true).run();
				else
				{
					defer.reject(new SGLocation(2, "GPS_NET_OFF"));
				}
			}
			break;
		// Any other strategy prefers GPS. When both sources are on, GPS starts at once and the
		// network may be held back.
		default:
			if (repeat)
				client.tryAddGpsKeeper();
			if (isGpsEnabled())
				if (isNetEnabled())
				{
					// delay the net locate while the last real GPS fix is recent
					long delay = BaseUtil.clock() - mGPSRealLastFixTime > 20 * 1000 ? 0 : 5 * 1000;

					LogUtil.log("service.doRunTask().mGPSRealLastFixTime:"+mGPSRealLastFixTime);
					new TwinRunner(defer, 0, delay).run();
				}
				else
				{
					LogUtil.log("service.doRunTask().AloneRunner(defer, true).run()");
					new AloneRunner(defer, true).run();
				}
			else
			{
				if (isNetEnabled())
				{
					LogUtil.log("service.doRunTask().AloneRunner(defer, false).run()");
					new AloneRunner(defer, false).run();
				}
				else
				{
					LogUtil.log("service.doRunTask().defer.reject()");
					defer.reject(new SGLocation(2, "GPS_NET_OFF"));
				}
			}
			break;
		}

		return defer;
	}

	/**
	 * Written by the GPS listener on each fix and read by doRunTask; it stays 0 until the first
	 * fix.
	 */
	private long mGPSRealLastFixTime = 0;
	
	/**
	 * Wraps the system LocationManager and turns the first GPS fix into a result for the shared
	 * Deferred.
	 */
	class GPSLocater extends Locater
	{
		private final LocationManager gpsManager;
		private final LocationListener locationListener = new LocationListener()
		{
			public void onLocationChanged(Location location)
			{
				if (location == null)
				{
					return;
				}
				try
				{
					// Updates are removed before resolving, so each start yields a single fix. Any
					// exception while building the result is swallowed, and the Deferred is left
					// to the TaskRunner timeout.
					gpsManager.removeUpdates(locationListener);
					SGLocation result = new SGLocation((byte) 4);
					result.accuracy = location.getAccuracy();
					result.setLonLat(location.getLongitude(), location.getLatitude(), coordinate);
					// Marks the result as type 4 with confidence 3 and converts the position into
					// the current coordinate system.
					result.confidence = 3;
					result.altitude = location.getAltitude();
					result.speed = location.getSpeed();
					result.bearing = location.getBearing();
					Log.d("Google2","GPSLocater.onLocationChanged.coordinate:"+location.getLongitude()+" "+ location.getLatitude());
					
					// Feeds the delay choice in doRunTask's default strategy.
					mGPSRealLastFixTime = BaseUtil.clock();
					Log.d("Google2","GPSLocater.onLocationChanged.mGPSRealLastFixTime:"+mGPSRealLastFixTime);
					
					locateDefer.resolve(result);
				}
				catch (Exception e)
				{
				}
			}

			public void onProviderDisabled(String provider)
			{
				Log.d("Google2", "GPSLocater.onProviderDisabled,GPS not open,GPS positioning failed");
				// If GPS is switched off during a locate, the pending request fails with the same
				// reason as when GPS was never on.
				locateDefer.reject(new SGLocation(2, "GRS_OFF"));
			}

			public void onProviderEnabled(String provider)
			{
			}

			public void onStatusChanged(String provider, int status, Bundle extras)
			{
			}
		};

		public GPSLocater()
		{
			System.out.println("GPSLocater:=Before Get Manager");
			this.gpsManager = BaseUtil.saftyGetLocationManager(SGLocService.this);
			System.out.println("GPSLocater:=After Get Manager:" + LocationManager.GPS_PROVIDER);
		}

		protected void doStartLocate()
		{
			if (!isGpsEnabled())
			{
				Log.d("Google2", "GPSLocater.doStartLocate(),GPS Unavailable, give up GPS positioning");
				locateDefer.reject(new SGLocation(2, "GRS_OFF"));
			}
			else
			{
				Log.d("Google2", "GPSLocater.doStartLocate(),starting GPS positioning");

				try
				{
					// Asks for updates every 1000 ms with a negative minimum distance, so any
					// change in position qualifies; the first fix then unregisters the listener.
					gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, -1.0F, locationListener);
				}
				catch (Exception e)
				{
					locateDefer.reject(new SGLocation(2, "GRS_OFF"));
				}
			}
		}

		protected void doStopLocate()
		{
			Log.d("Google2", "GPSLocater.doStopLocate(),cancle GPS positioning");
			// The next startLocate gets a fresh or cached Deferred through checkRefreshDefer.
			locateDefer = null;
			gpsManager.removeUpdates(locationListener);
		}
	}

	/**
	 * Runs a NetRunner.NetLocateTask on the executor, and that task settles locateDefer.
	 */
	class NetLocater extends Locater
	{
		private NetRunner.NetLocateTask taskRun = null;

		protected void doStartLocate()
		{
			Log.d("Google2", "NetLocater.doStartLocate(),starting Net positioning");
			taskRun = netRunner.new NetLocateTask(locateDefer);
			execCtx.getExecutor().execute(taskRun);
		}

		protected void doStopLocate()
		{
			Log.d("Google2", "NetLocater.doStopLocate(),cancel Net positioning");
			// taskRun holds only the most recently started task.
			if (taskRun != null)
				taskRun.abort();
		}
	}

	/**
	 * All requests to one source share a single Deferred. tokenSet counts active requesters: the
	 * first token starts the locate, and removing the last one stops it. clearDl empties the set
	 * when the Deferred finishes either way, so the next request starts a fresh locate.
	 */
	abstract class Locater
	{
		protected Deferred<SGLocation, SGLocation> locateDefer;

		public Locater()
		{
		}

		private void checkRefreshDefer()
		{
			// Returns the cached Deferred while it is pending or finished within the expiry time;
			// otherwise it returns a new one.
			locateDefer = provider.refreshDefer();
		}

		public synchronized Deferred<SGLocation, SGLocation> getCurrDefer()
		{
			checkRefreshDefer();
			return locateDefer;
		}

		private Set<Long> tokenSet = Collections.synchronizedSet(new HashSet<Long>());

		public synchronized void startLocate(long token)
		{
			checkRefreshDefer();

			// Example: tokens 5 and 6 arrive while idle. Only 5 triggers doStartLocate, and
			// cancelling 5 leaves 6, so nothing stops.
			boolean empty = tokenSet.isEmpty();
			tokenSet.add(token);
			if (empty)
				doStartLocate();
		}

		public synchronized void cancelLocate(Deferred<SGLocation, SGLocation> defer, long token)
		{
			tokenSet.remove(token);
			if (tokenSet.size() == 0)
				doStopLocate();
		}

		/**
		 * Passed as both the done and fail once-listener, so it runs before any Job listener on
		 * each Deferred.
		 */
		private DeferListener<SGLocation> clearDl = new DeferListener<SGLocation>()
		{
			public void onFinish(SGLocation obj)
			{
				tokenSet.clear();
			}
		};
		private DeferProvider<SGLocation, SGLocation> provider = new DeferProviderUseCache<SGLocation, SGLocation>(
				clearDl, clearDl, Consts.cacheExpire);

		protected abstract void doStartLocate();

		protected abstract void doStopLocate();
	}

	/**
	 * Settles deferAll from one or more Jobs. A 30 s timeout rejects with code 3. cbDone forwards
	 * a Job's success to the handler thread. cbProgress reacts to a Job's failure, and cbAlways
	 * cancels the Jobs and the timeout on any outcome.
	 */
	abstract class TaskRunner
	{
		protected final Deferred<SGLocation, SGLocation> deferAll;
		private Runnable runTimeout = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					LogUtil.log("TaskRunner.runTimeout.run()");

					deferAll.reject(new SGLocation(3, "time out"));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		};
		/**
		 * When a source fails, the runner first checks whether the whole request has failed; if it
		 * is still pending, delayed Jobs start now instead of waiting out their delay.
		 */
		private Runnable runProgress = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					jobStateUpdate();

					if (!deferAll.isFinished())
					{
						LogUtil.log("任务尚未完成,立刻启动其他策略!");

						jobRunAllNow();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		};

		/**
		 * deferAll ignores later settles, so cancelling leftover Jobs here keeps the other source
		 * from running on after the answer is known.
		 */
		private DeferListener<SGLocation> cbAlways = new DeferListener<SGLocation>()
		{
			@Override
			public void onFinish(SGLocation obj)
			{
				LogUtil.log("定位请求" + (deferAll.isResolved() ? "成功" : "失败"));

				LogUtil.log("TaskRunner.cbAlways().onFinish(),Positioning request:" + (deferAll.isResolved() ? "successful" : "failed"));

				jobCancel();
				mHandler.removeCallbacks(runTimeout);
			}

		};
		
		private DeferListener<SGLocation> cbDone = new DeferListener<SGLocation>()
		{
			@Override
			public void onFinish(final SGLocation result)
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							LogUtil.log("TaskRunner.cbDone().onFinish()");

							deferAll.resolve(result);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}

		};

		private DeferListener<SGLocation> cbProgress = new DeferListener<SGLocation>()
		{
			@Override
			public void onFinish(SGLocation result)
			{
				mHandler.post(runProgress);
			}
		};

		/**
		 * One attempt on one Locater. started decides whether cancel must remove the pending
		 * runnable or withdraw the token through the Locater.
		 */
		class Job
		{
			private final Locater locater;
			private final long delay;
			
			private volatile Deferred<SGLocation, SGLocation> defer;
			private volatile long token;
			private volatile boolean started = false;

			private Runnable task = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						started = true;

						// A cached or already settled Deferred needs no new locate.
						if (!defer.isFinished())
							locater.startLocate(token);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

			};

			private Job(Locater locater, long delay)
			{
				this.locater = locater;
				this.delay = delay;
			}

			public Deferred<SGLocation, SGLocation> run()
			{
				token = tokenGen.incrementAndGet();

				// Because then() fires immediately on an already finished Deferred, a cached
				// result reaches cbDone or cbProgress right here.
				defer = locater.getCurrDefer()
						.then(cbDone, cbProgress);

				mHandler.postDelayed(task, delay);

				return defer;
			}

			public void cancel()
			{
				
				// A finished Jobneeds no cancel, because clearDl has already emptied the Locater's
				// tokens.
				if (defer.isFinished())
				{
					LogUtil.log("TaskRunner.job.cancel()," + locater.getClass() + "," + defer.isFinished());
				}
				else 
				{
					if (started)
					{
						LogUtil.log("TaskRunner.job.cancel()," + locater.getClass() + ",locater.cancelLocate");
						
						locater.cancelLocate(defer, token);
					}
					else
					{
						LogUtil.log("TaskRunner.job.cancel()," + locater.getClass() + ",mHandler.removeCallbacks");
						
						mHandler.removeCallbacks(task);
					}
				}
			}

			public void runNow()
			{
				// Moves a delayed start to the front by reposting the runnable with no delay; a
				// Job that has started or finished is left alone.
				if (defer.isFinished() || started)
					return;
				mHandler.removeCallbacks(task);
				mHandler.post(task);
			}
		}

		private TaskRunner(Deferred<SGLocation, SGLocation> deferAll)
		{
			this.deferAll = deferAll;
		}

		protected abstract void jobRun();

		protected abstract void jobCancel();

		protected abstract void jobRunAllNow();

		protected abstract void jobStateUpdate();
		
		public void run()
		{
			LogUtil.log("TaskRunner:run()");
			
			jobRun();
			// Listeners attached to deferAll after the Jobs start still fire, because cbDone and
			// cbProgress only post runnables and never settle deferAll synchronously.
			mHandler.postDelayed(runTimeout, 30*1000);

			deferAll.then(cbAlways, cbAlways);
		}
	}

	class AloneRunner extends TaskRunner
	{
		private final Job job;

		public AloneRunner(Deferred<SGLocation, SGLocation> deferAll, boolean isGps)
		{
			super(deferAll);

			LogUtil.log("AloneRunner: " + (isGps ? "GPS" : "NET"));
			System.out.println("AloneRunner: " + (isGps ? "GPS" : "NET"));
			this.job = new Job(isGps ? gpsLocater : netLocater, 0);
		}

		@Override
		protected void jobRun()
		{
			job.run();
		}

		@Override
		protected void jobCancel()
		{
			job.cancel();
		}

		@Override
		protected void jobRunAllNow()
		{
			job.runNow();
		}

		@Override
		protected void jobStateUpdate()
		{
			// A single source has no fallback, so its failure object becomes the request's
			// failure.
			if (job.defer.isRejected())
				deferAll.reject((SGLocation) job.defer.getFailObj());
		}
	}

	class TwinRunner extends TaskRunner
	{
		private final Job job1, job2;

		public TwinRunner(Deferred<SGLocation, SGLocation> deferAll, long gpsDelay, long netDelay)
		{
			super(deferAll);

			Log.d("Google2", "TwinRunner: " + gpsDelay + ", " + netDelay);

			this.job1 = new Job(gpsLocater, gpsDelay);
			this.job2 = new Job(netLocater, netDelay);
		}

		@Override
		protected void jobRun()
		{
			Log.d("Google2", "TwinRunner.jobRun()");
			job1.run();
			job2.run();
		}

		@Override
		protected void jobCancel()
		{
			job1.cancel();
			job2.cancel();
		}

		@Override
		protected void jobRunAllNow()
		{
			job1.runNow();
			job2.runNow();
		}

		@Override
		protected void jobStateUpdate()
		{
			if (deferAll.isFinished())
				return;
			// One failure only speeds up the other Job through runProgress. Example: GPS fails at
			// 1 s while the network is held for 5 000 ms, so the network starts at once; only a
			// second failure rejects with ALL_FAIL.
			if (job1.defer.isRejected() && job2.defer.isRejected())
				deferAll.reject(new SGLocation(2, "ALL_FAIL"));
		}
	}

}
