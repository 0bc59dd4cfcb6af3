/*
 * Measures the bytes this app's UID receives and sends while on a metered network, and logs an
 * event when either count exceeds 100 MiB. start takes TrafficStats baselines if the current
 * network is metered, then registers a listener. When the network changes from metered to
 * unmetered, the listener computes usage since the baselines. When it changes to metered, it takes
 * new baselines. All state is static, and -1 means unknown.
 */
package com.eldaren.email.helper;

import android.net.TrafficStats;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.helper.NetworkStatusMonitor.NetworkStateListener;
import com.eldaren.email.accountsetup.AppRuntime;

public class TrafficMonitor {
   private static boolean enabled;
   /**
    * Stays -1 until a reading succeeds. A reading of -1 from TrafficStats (unsupported) never
    * overwrites a baseline.
    */
   private static long rxBaseline = -1L;
   private static long txBaseline = -1L;
   private static long rxUsage = -1L;
   private static long txUsage = -1L;

   public static void start() {
      NetworkStatusMonitor.getInstance().refresh();
      // enabled records whether the last network seen was metered.
      enabled = NetworkStatusMonitor.getInstance().isMetered();
      if(enabled) {
         recordRxBaseline();
         recordTxBaseline();
      }

      NetworkStatusMonitor.getInstance().addListener(new NetworkStateListener() {
         public void onNetworkStateChanged(boolean networkAvailable, boolean networkMetered) {
            // Leaving a metered network closes the period, so usage is the current counter minus
            // the baseline.
            if(!networkMetered && TrafficMonitor.enabled) {
               TrafficMonitor.rxUsage = TrafficMonitor.computeRxUsage();
               TrafficMonitor.txUsage = TrafficMonitor.computeTxUsage();
            } else if(networkMetered && !TrafficMonitor.enabled) {
               TrafficMonitor.recordRxBaseline();
               TrafficMonitor.recordTxBaseline();
            }

            // 104857600 bytes is 100 MiB. An unknown usage of -1 never triggers the event.
            if(TrafficMonitor.rxUsage > 104857600L) {
               Logger2.logEvent(Logger2.LogEvent.TOO_MANY_MOBILE_DATA_USAGE_RX.name(), "Too many mobile data usage (receive) %s ", new Object[]{Long.valueOf(TrafficMonitor.rxUsage)});
            }

            if(TrafficMonitor.txUsage > 104857600L) {
               Logger2.logEvent(Logger2.LogEvent.TOO_MANY_MOBILE_DATA_USAGE_RX.name(), "Too many mobile data usage (send) %s ", new Object[]{Long.valueOf(TrafficMonitor.txUsage)});
            }

            // Resetting the values keeps a later change without a new measurement from logging the
            // same usage twice. enabled then follows the new network type.
            TrafficMonitor.rxUsage = -1L;
            TrafficMonitor.txUsage = -1L;
            TrafficMonitor.enabled = networkMetered;
         }
      });
   }

   private static synchronized void recordRxBaseline() {
      long baseline = TrafficStats.getUidRxBytes(AppRuntime.getUid());
      if(baseline != -1L) {
         rxBaseline = baseline;
      }

   }

   private static synchronized void recordTxBaseline() {
      long baseline = TrafficStats.getUidTxBytes(AppRuntime.getUid());
      if(baseline != -1L) {
         txBaseline = baseline;
      }

   }

   /**
    * Example: a baseline of 5,000,000 and a current count of 7,500,000 give 2,500,000. A negative
    * difference, as when the counter falls below the baseline, becomes -1.
    */
   private static synchronized long computeRxUsage() {
      long usage = -1L;
      if(rxBaseline != -1L) {
         usage = TrafficStats.getUidRxBytes(AppRuntime.getUid()) - rxBaseline;
         if(usage < 0L) {
            usage = -1L;
         }
      }

      return usage;
   }

   private static synchronized long computeTxUsage() {
      long usage = -1L;
      if(txBaseline != -1L) {
         usage = TrafficStats.getUidTxBytes(AppRuntime.getUid()) - txBaseline;
         if(usage < 0L) {
            usage = -1L;
         }
      }

      return usage;
   }
}
