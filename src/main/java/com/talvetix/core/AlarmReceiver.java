/*
 * Bridges an alarm broadcast to MediaService. A partial wake lock is taken first so the CPU stays
 * on while the service starts, then a service intent is started with the alarm's extras and data.
 * The lock is a static field shared by the whole process, so repeated alarms reuse one lock, and a
 * releaseCpuLock call ends it.
 */
package com.talvetix.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.talvetix.media.MediaService;

/**
 * Fired by an alarm: keeps the CPU awake and hands the alarm (its extras and data) to MediaService.
 * The lock is released once a stream plays.
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = AlarmReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		// Taken before startService, because the system keeps the CPU awake only while onReceive
		// runs.
		AlarmWakeLock.acquireCpuLock(context);
		final Intent mediaServiceIntent = new Intent(context, MediaService.class);
		mediaServiceIntent.putExtras(intent);
		mediaServiceIntent.setData(intent.getData());
		context.startService(mediaServiceIntent);
	}

	public static class AlarmWakeLock {

		private static PowerManager.WakeLock _cpuWakeLock;

		static void acquireCpuLock(Context context) {
			// Created on first use and reused by every later alarm in the process.
			if (_cpuWakeLock == null) {
				final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				_cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			}
			// Wake locks are reference counted by default, so checking isHeld keeps repeated
			// alarms from stacking acquisitions that a single release would not undo.
			if (!_cpuWakeLock.isHeld()) {
				_cpuWakeLock.acquire();
			}
		}

		public static void releaseCpuLock() {
			// Does nothing when no alarm has taken the lock or it is already released.
			if (_cpuWakeLock != null && _cpuWakeLock.isHeld()) {
				_cpuWakeLock.release();
			}
		}
	}
}
