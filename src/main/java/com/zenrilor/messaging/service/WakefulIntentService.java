/*
 * A base job service that pairs queued work with partial wake locks so the CPU stays on while a
 * job is handled. Callers can take one process-wide static lock through acquireStaticLock before
 * queuing work. Each instance also holds a local lock created in onCreate. Both locks are
 * reference counted and time out after 600000 ms, ten minutes. onHandleWork only releases the
 * locks, so subclasses release them by calling super.onHandleWork.
 */
package com.zenrilor.messaging.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.core.app.SafeJobIntentService;

public class WakefulIntentService extends SafeJobIntentService {
        private static PowerManager.WakeLock lockStatic = null;

        public static void acquireStaticLock(Context context) {
            getLock(context).acquire(600000);
        }

        /**
         * Synchronized lazy creation makes every caller share the same static lock.
         */
        private static synchronized PowerManager.WakeLock getLock(Context context) {
            if (lockStatic == null) {
                PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                lockStatic = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Mei:com.zenrilor.messaging.SmsButlerService.Static");
                lockStatic.setReferenceCounted(true);
            }

            return(lockStatic);
        }

        private PowerManager.WakeLock lockLocal = null;

        /**
         * Implementation using a local wakelock, created in onCreate()
         */
        @Override
        public void onCreate() {
            super.onCreate();

            PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            lockLocal = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Mei:com.zenrilor.messaging.SmsButlerService.Local");
            lockLocal.setReferenceCounted(true);
        }

        @Override
        public void onStart(Intent intent, final int startId) {
            // The local lock is taken before the start is handed on and the static lock is
            // released afterwards, so one of them is held throughout the hand-off.
            lockLocal.acquire(600000);

            super.onStart(intent, startId);

            getLock(this).release();
        }

        @Override
        protected void onHandleWork(Intent intent) {
            // Checking isHeld means release is only attempted on a lock that is currently held.
            if (lockLocal.isHeld()) {
                lockLocal.release();
            }

            PowerManager.WakeLock lock = getLock(this);
            if (lock.isHeld()) {
                lock.release();
            }
        }
}
