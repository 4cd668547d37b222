/*
 * Runs a background thread that checks every 5 seconds how long ago touch was last called. Once
 * that exceeds period milliseconds, it cancels all notifications and finishes the activities held
 * in GlobalScope.currentAct and GlobalScope.drawerAct. touch restarts the idle clock, and softStop
 * ends the loop on its next pass.
 */
package com.galnovo.object;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import insight.streeteagle.utility.GlobalScope;

public class Waiter extends Thread {

	private long lastUsed;
	private long period;// millis
	private boolean stop;

	private static final String TAG = Waiter.class.getName();
	public Waiter(long period) {
		super();
		this.period = period;
		stop = false;
	}

	public void run() {
		//Once idle longer than period, clear notifications and finish the open activities

		NotificationManager notificationManager;
		touch();
		do {
			// elapsed is measured before the 5 second sleep, so a touch during the sleep cannot
			// cancel a timeout already measured. With a period of 60000, a reading of 58000 waits
			// another cycle.
			long elapsed = System.currentTimeMillis() - lastUsed;
			Log.d(TAG, "Application is idle for " + elapsed + " ms");
			try {
				// An interrupt only cuts this sleep short; the loop goes on unless stop is set.
				sleep(5000);
			} catch (InterruptedException e) {

				Log.d(TAG, "Waiter interrupted!");
			}
			if (elapsed > period) {
				// Setting stop makes this shutdown run once and then ends the thread.
				stop = true;
				try {
					if (GlobalScope.currentAct != null) {
						notificationManager = (NotificationManager) GlobalScope.currentAct
								.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancelAll();
						GlobalScope.currentAct.finish();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}

				try {
					if (GlobalScope.drawerAct != null) {
						notificationManager = (NotificationManager) GlobalScope.drawerAct
								.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancelAll();
						GlobalScope.drawerAct.finish();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}

				
			}

		} while (!stop);
		Log.d(TAG, "Finishing Waiter thread");
	}

	public synchronized void touch() {
		lastUsed = System.currentTimeMillis();
	}

	public synchronized void forceInterrupt() {
		this.interrupt();
	}

	public synchronized void softStop() {
		stop = true;
	}

	public synchronized void softStart() {
		stop = false;
	}

	public synchronized void setPeriod(long period) {
		this.period = period;
	}
}
