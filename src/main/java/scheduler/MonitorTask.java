package scheduler;

import task.Task;

/**
 * An object representing some work that needs to be performed from within a scheduler
 * thread.
 *
 */
public abstract class MonitorTask implements Task {
	
	/** Create a new task to execute on the specified scheduler */
	public MonitorTask(Scheduler sch) {
		scheduler = sch;
	}
	
	/** Executed on the scheduler thread */
	@Override
	public final void execute() { 
		// Both checks and setting running happen under one lock, so two threads calling execute at
		// once cannot both pass the guard; a disabled task returns without running.
		synchronized(lock) {
			if (!enabled) return;
			if (running) return; // in case it somehow runs simultaneously, don't allow it
			running = true; 
		}
		try {
			perform();
		} finally {
			// Cleared in finally so an exception from perform does not leave the task marked
			// running and skipped forever after.
			synchronized(lock) {
				running = false;
			}
		}
	}
	
	/** Subclasses override this to perform the work */
	public abstract void perform();
	
	/** mark the object to be performed using the scheduler */
	public void schedule() {
		// Cancelling first keeps a repeat call from leaving the old handle live in the scheduler,
		// which would run the task twice per interval.
		cancel(); // cancel if already there
		// With the default interval of 0 the entry is one-shot and runs at the current scheduler
		// time.
		long start = scheduler.currentTime()+interval;
		handle = scheduler.schedule(this, start, interval);
	}
	
	/** cancel the object from running from the scheduler */
	public void cancel() {
		scheduler.cancel(handle);
	}
	
	//
	// Task Methods
	//
	@Override
	public void onCancel() {
		/* This is intentionally left blank*/
	}
	@Override
	public String getName() { return "Monitor"; }

	/** Set the interval between task execution */
	public void setInterval(long v) {
		interval = v; 
	}
	
	/** Get the interval between task execution */
	public long getInterval() { return interval; }
	
	/** Set whether this is enabled or not */
	public void setEnabled(boolean e) { enabled = e; }
	
	/** Is this enabled */
	public boolean isEnabled() { return enabled; }
	
	/** Get the scheduler used to execute this task */
	public Scheduler getScheduler() { return scheduler; }

	private Object handle=null;
	private Scheduler scheduler = null;
	private long interval = 0;
	private boolean running = false;
	private boolean enabled = true;
	/**
	 * A distinct String instance, not a literal, so no other code sharing an interned string can
	 * contend for this monitor.
	 */
	private String lock = new String("BUSY_LOCK");
}
