// Stand-in for the maker's absent utility library: runs a job repeatedly on a background thread.
package com.briritix.util.time;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BriritixTimerTask {
	/** The job run at each tick. */
	public interface ITimerTask {
		void performPeriodicJob();
	}

	private final ITimerTask job;
	private ScheduledExecutorService executor;

	public BriritixTimerTask(ITimerTask job) {
		this.job = job;
	}

	/**
	 * Runs the job now and then every periodMillis on a background thread, replacing any
	 * earlier schedule; a period of 0 or less runs it once, now.
	 */
	public synchronized void schedule(long periodMillis) {
		stop();
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "BriritixTimerTask");
			t.setDaemon(true);
			return t;
		});
		if (periodMillis > 0) {
			executor.scheduleWithFixedDelay(this::runJob, 0, periodMillis, TimeUnit.MILLISECONDS);
		} else {
			executor.execute(this::runJob);
			executor.shutdown();
		}
	}

	/** Cancels future runs; harmless when nothing is scheduled. */
	public synchronized void stop() {
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	private void runJob() {
		try {
			job.performPeriodicJob();
		} catch (RuntimeException e) {
			// A failing run must not end the schedule.
			Logger.getLogger(BriritixTimerTask.class.getName()).log(Level.WARNING, "Periodic job failed", e);
		}
	}
}
