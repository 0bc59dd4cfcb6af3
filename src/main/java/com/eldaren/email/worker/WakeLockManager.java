/*
 * Keeps a process-wide partial CPU wake lock, plus a full-mode Wi-Fi lock, held while refCount
 * holders are active. Each acquire cancels any pending release, raises the count and takes
 * whichever locks are not held. release lowers the count, and when it reaches exactly zero it
 * starts a Timer that frees both locks 50 ms later unless a newer acquire cancels it. init must
 * run before any acquire, because acquire reads the Context from the instance. TimedWakeLockHandle
 * couples one acquire with a release that fires after a timeout on the main thread's Handler, or
 * earlier when releaseNow is called.
 */
package com.eldaren.email.worker;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.api.PlatformInfo;
import com.eldaren.email.platform.service.PlatformServices;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class WakeLockManager {
	/**
	 * Only feeds the debug log of how long the CPU lock was held.
	 */
	private static long cpuAcquiredAt = -1;
	private static Timer releaseTimer;
	private static PowerManager.WakeLock cpuWakeLock;
	private static WifiManager.WifiLock wifiLock;
	/**
	 * Guards every static lock field, the timer and the changes to refCount.
	 */
	private static final Object lock = new Object();
	private static final AtomicInteger refCount = new AtomicInteger(0);
	private Context context;
	private static WakeLockManager instance;
	private static Handler mainHandler;
	
	/**
	 * Only the first call's Context is kept; later calls have no effect.
	 */
	public synchronized static void init(Context context){
		if(instance == null){
			instance = new WakeLockManager(context);
		}
	}
	private WakeLockManager(Context context){
		this.context = context;
	}
	public static void release() {
        synchronized (lock) {
        	// A scheduled release is cancelled first so it cannot fire against the count about to
        	// change.
        	if(releaseTimer != null){
        		releaseTimer.cancel();
        		releaseTimer = null;
        	}
        	
            // Only a decrement to exactly zero schedules the release. Example: count 2 goes to 1
            // with nothing scheduled, then to 0 and the timer starts; a release at 0 goes to -1
            // and schedules nothing.
            if (refCount.decrementAndGet() == 0) {
                // Set a timer to release the wake locks after a short while.
                final Timer timer = new Timer("Release Wake Lock");
                releaseTimer = timer;
                releaseTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            // Cancelling the one-shot Timer ends its background thread.
                            timer.cancel();
                            // A run that was waiting for the monitor while an acquire or release
                            // replaced or cleared releaseTimer does nothing.
                            if (releaseTimer != timer) {
                                return;
                            }
                            if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
                                cpuWakeLock.release();
                                // Nulling the field makes the next acquire create a fresh wake
                                // lock.
                                cpuWakeLock = null;
                                if (Logger2.DEBUG_WAKE_LOCK) {
                                    Logger2.debug("WakeLockUtils", "Release CPU wake lock , lock keep time: " 
                                    		+ (System.currentTimeMillis() - cpuAcquiredAt));
                                }
                            }

                            if (wifiLock != null && wifiLock.isHeld()) {
                                wifiLock.release();
                                wifiLock = null;
                                if (Logger2.DEBUG_WAKE_LOCK) {
                                    Logger2.debug("WakeLockUtils", "Release Wifi wake lock");
                                }
                            }
                            releaseTimer = null;
                            refCount.set(0);
                        }
                    }
                    
                }, 50);
            }
        }
    }
	
	public static void acquire(){
		acquireWithHandle(null);
	}
	
	public static PlatformInfo.WakeLock acquireWithTimeout(long timeoutMillis){
		TimedWakeLockHandle handle = new TimedWakeLockHandle(timeoutMillis);
		WakeLockManager.acquireWithHandle(handle);
		return handle;
	}
	
	public static void acquireWithHandle(PlatformInfo.WakeLock handle){
		synchronized(lock) {
			if(releaseTimer != null){
        		releaseTimer.cancel();
        		releaseTimer = null;
        	}
            refCount.incrementAndGet();
            // Throws NullPointerException if init has not been called.
            final Context context = instance.context;
        	if(cpuWakeLock == null) {
                final Object powerObject = context.getSystemService(Context.POWER_SERVICE);
                if (powerObject != null) {
                    final PowerManager pm = (PowerManager) powerObject;
                    cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "WakeLockUtils");
                    // Not reference counted, so a single release() frees it however many acquire()
                    // calls were made; refCount does the counting instead.
                    cpuWakeLock.setReferenceCounted(false);
                }
            }

            if (cpuWakeLock != null && !cpuWakeLock.isHeld()) {
                cpuWakeLock.acquire();
                cpuAcquiredAt = System.currentTimeMillis();
                if (Logger2.DEBUG_WAKE_LOCK) {
                    Logger2.debug("WakeLockUtils", "Acquire CPU wake lock");
                }
            }

            if (wifiLock == null) {
            	final Object wifiService = context.getSystemService(Context.WIFI_SERVICE);
                if (wifiService != null) {
                    final WifiManager wm = (WifiManager) wifiService;
                    // The Wi-Fi lock is created only if Wi-Fi is enabled at this acquire;
                    // otherwise only the CPU lock is held.
                    if(wm.isWifiEnabled()){
                        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "WakeLockUtils");
                        wifiLock.setReferenceCounted(false);
                    }
                }
            }

            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
                if (Logger2.DEBUG_WAKE_LOCK) {
                    Logger2.debug("WakeLockUtils", "Acquire Wifi wake lock");
                    Logger2.debug("WakeLockUtils", "Network connected : %s", PlatformServices.getInstance().isNetworkConnected());
                }
            }
            
            if(handle != null){
            	// The handle's timeout starts only after the locks are held.
            	handle.start();
            }
        }
	}
	
	/**
	 * Releases its one acquire through WakeLockManager.release(), either when the timeout posted
	 * on the main Handler fires or when releaseNow is called.
	 */
	public static class TimedWakeLockHandle implements PlatformInfo.WakeLock{
		private boolean released = false;
		private final Object lock = new Object();
		private final long timeoutMillis;
		private Runnable releaseTask = null;
		
		private TimedWakeLockHandle(long timeout){
			if(timeout > 0){
				timeoutMillis = timeout;
			}else{
				// A zero or negative timeout falls back to 30 seconds.
				timeoutMillis = 30 * 1000;
			}
			
			if(WakeLockManager.mainHandler == null){
				// Timeouts are posted to the main looper, so releases from handles run on the main
				// thread.
				WakeLockManager.mainHandler = new Handler(Looper.getMainLooper());
			}
		}
		
		@Override
		public void start(){
			if(releaseTask == null){
				releaseTask = new Runnable() {
					@Override
					public void run() {
						releaseNow();
					}
				};
			}
			WakeLockManager.mainHandler.postDelayed(releaseTask, timeoutMillis);
		}
		
		@Override
		public void renew(long delay){
			// Cancels the pending timeout and posts a new one after delay ms; renewing after a
			// release posts a run that finds released set and does nothing.
			if(releaseTask != null){
				WakeLockManager.mainHandler.removeCallbacks(releaseTask);
				releaseTask = null;
			}
			releaseTask = new Runnable() {
				@Override
				public void run() {
					releaseNow();
				}
			};
			WakeLockManager.mainHandler.postDelayed(releaseTask, delay);
		}
		
		@Override
		public void releaseNow(){
			synchronized(lock){
				// The released flag makes release() run at most once per handle. This keeps
				// refCount balanced even if start() posted twice or both the timeout and
				// releaseNow() fire.
				if(!released){
					if (Logger2.DEBUG_WAKE_LOCK) {
                        Logger2.debug("WakeLockUtils", "TimelyAutoReleaseHandler release()");
                    }
					WakeLockManager.release();
					released = true;
				}
			}
		}
	}
}
