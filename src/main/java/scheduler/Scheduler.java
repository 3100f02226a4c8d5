package scheduler;

import task.Job;

/**
 * A scheduler interface that allows for one-time, repeating or scheduled tasks to be performed
 * on a background thread.
 */
public interface Scheduler extends Runnable {
	/* Run at a specific time (in ms since 1970), eg System.currentTimeMillis() */
	public Object schedule(Job task, long time);
	
	/* Run every 'interval' milliseconds. First run is at 'interval' ms from now */
	public Object scheduleRepeating(Job task,  long interval);
	
	/* Run every 'interval' milliseconds, starting now */
	public Object scheduleRepeatingNow(Job task,  long interval);
	
	/* Runs or schedules a job daily at a defined time (eg  10 * 60 * 60 * 1000 => 10am)
	 */
	public Object scheduleDaily(Job task, long time);
	
	/* Schedule a task to run at a specific time and repeat every 'interval' ms after that */
	public Object schedule(Job task, long time, long interval);

	/* Schedule a task to run at a specific time and repeat every 'interval' ms after that until completeTime */
	public Object schedule(Job task, long time, long interval, long completeTime);

	/* Cancel a task that has not executed */
	public Job cancel(Object handle);

	/* Another name for cancel */
	public default Job remove(Object handle) { return cancel(handle); }
	
	/* Get time since epoch or shifted time, in ms */
	public long currentTime();
}
