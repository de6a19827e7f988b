/*
 * Wraps a task in a Runnable that runs it and reposts itself every delayMillis, 500 by default, on
 * a Handler bound to the constructing thread's looper.
 */
package com.mivorio.dev218177.app208037;

import android.os.Handler;

@SuppressWarnings("unused")
public final class PeriodicTaskRunner {
	Runnable task;
	Runnable repeatTask;
	
	Handler handler;
	
	int delayMillis = 500;
	
	boolean running;
	
	public PeriodicTaskRunner(Runnable task) {
		if(task != null) {
			this.task = task;
			this.repeatTask = new Runnable() {
				@Override
				public void run() {
					if(PeriodicTaskRunner.this.task != null) {
						PeriodicTaskRunner.this.task.run();
						handler.postDelayed(repeatTask, delayMillis);
					}
				}
			};
		}
		
		this.handler = new Handler();
	}
}
