package scheduler;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;

import task.Job;
import task.Task;
import task.TaskQueue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import app.util.Destroyable;

/**
 * A scheduler that allows for one-time, repeating or scheduled tasks to be performed
 * on a background thread, similar to Java's built in java.util.Timer. It also allows
 * you establish a timer delay where the points in time when it runs remains constant
 * (eg daily at a specific time).
 *
 */
public class SchedulerImpl implements Scheduler, Runnable, Destroyable {
	
	/** Create a scheduler with, optionally, using a private timer thread */
	public SchedulerImpl(boolean usePrivateTimer) {
		configure(usePrivateTimer);
	}

	/** Create a scheduler with the specified timer priority. */
	public SchedulerImpl(int priority) {
		timerPriority = priority;
		configure(true);
	};

	/** cleanup */
	@Override
	public void destroy() { 
		// Queued timer work is cleared before stopping so pending tasks are not run during
		// shutdown.
		if (timer!=null) timer.clear();
		stop(); 
	}
	
	/** Cancel a task that has previously been scheduled */
	@Override
	public final synchronized Job cancel(Object handle) {
		if (handle==null) return null;
		TaskEntry entry = (TaskEntry)entriesByHandle.remove(handle);
		if (entry==null) return null;
		queue.remove(entry);
		return entry.getTask();  
	}
	
	/** configure the scheduler */
	private void configure(boolean usePrivateTimer) {
		useTimer = usePrivateTimer;

		if (useTimer) {
			timer = new TaskQueue(5, timerPriority, "ITimer - ", null);
			timer.setDaemon(false);
		}
	}
	
	/** Get the amount of time since this scheduler was created */
	@Override
	public final long currentTime() { return System.currentTimeMillis()-clockOrigin; }
	
	/** Get the timer if using one */
	public TaskQueue getTimer() {
		return timer;
	}
	
	/** stop the scheduler */
	public void stop() {
		running = false;
		synchronized(lock) {
			lock.notify();
		}
		if (useTimer) timer.stop();
		else if (currentTask!=null && currentTask instanceof Task) ((Task)currentTask).onCancel();
	}
	
	/** Called by the parent thread*/
	@Override
	public final void run() {
		running = true;
		if (useTimer) new Thread(timer).start();
		try { 
			long delay = 0L;
			while(running) {
				// No wait timeout here; schedule() notifies on the first entry, and stop()
				// notifies to end the loop.
				if (queue.isEmpty()) {
					synchronized (lock) {
						// wait for a new event to be scheduled, unless one came since the check
						if (!woken) lock.wait();
						woken = false;
						delay = 0L;
						if (!running) return;
					}
				} 
				if (delay>0) {
					synchronized (lock) {
						// wait for the specified time, unless an earlier event came since it was taken
						if (!woken) lock.wait(delay);
						woken = false;
						delay = 0L;
						if (!running) return;
					}
				}
				while (!queue.isEmpty()) {
					TaskEntry entry = (TaskEntry)queue.first();
					// Measured against currentTime(), which setElapsed can shift, while schedule()
					// stores times from System.currentTimeMillis(); a shifted clock moves every
					// due time.
					delay = entry.getTime() - currentTime();
					if (delay > 0) {
						break; // No event is ready to run, wait until it is time for next event
					}
					// Removed before requeueing because the new time changes its sorted position;
					// re-adding with the new time keeps the set ordered.
					// Under the lock cancel() takes, so a job cancelled while it is taken off the queue
					// neither runs nor goes back on it.
					synchronized (this) {
						queue.remove(entry);
						if (!entriesByHandle.containsKey(Long.valueOf(entry.getSequence()))) continue;
						if (entry.isRepeating()) {			
							long nextTime = entry.getTime()+entry.getPeriod();
							// Example: time 1000, period 500, end 1400 gives next 1500 > 1400, so the
							// handle is dropped and this is the last run.
							if (entry.getEndTime()!=0 && entry.getEndTime()<nextTime) {
								entriesByHandle.remove(Long.valueOf(entry.getSequence()));
							} else {
								entry.setTime(nextTime);
								queue.add(entry);
							}
						} else {
							entriesByHandle.remove(Long.valueOf(entry.getSequence()));
						}
					}
					currentTask = entry.getTask();
					// Task jobs go to the private timer thread so a slow job does not delay the
					// loop; other jobs run inline here.
					if (useTimer && (currentTask instanceof Task)) {
						timer.add((Task)currentTask);
					} else {
						try {
							currentTask.execute();
						} catch (MWException e) {
							e.printStackTrace();
							CollectionUtil.log.severe("SchedulerImpl::run() "+e.getMessage());
						} catch (RuntimeException e2) {
							e2.printStackTrace();
							CollectionUtil.log.severe("SchedulerImpl::run() "+e2.getMessage());
						}
					}
					currentTask = null;
				}
			}
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			stop();
		}
	}
	
	/** Schedule execution of the specified task at the given time */
	@Override
	public final synchronized Object schedule(Job task, long time) {
		return schedule(task, time, 0);
	}
	
	/** Schedule repeating execution of the specified task */
	@Override
	public final synchronized Object scheduleRepeating(Job task,  long interval) {
		if (interval <= 0) return null;
		return schedule(task, System.currentTimeMillis()+interval, interval);
	}
	
	/** Schedule repeating execution of the specified task */
	@Override
	public final synchronized Object scheduleRepeatingNow(Job task,  long interval) {
		if (interval <= 0) return null;
		return schedule(task, System.currentTimeMillis(), interval);
	}
	
	/** Schedules daily execution. The time is in the offset in ms from midnight 60*60*1000 is 1 AM. */
	@Override
	public final synchronized Object scheduleDaily(Job task, long hourMs) {
		if (hourMs >= 86400000L) return null;
		long midnight = CollectionUtil.getMidnight();
		long firstRun = midnight + hourMs;
		// First time we run may not be after the current time, if so, run tomorrow
		if (firstRun <= System.currentTimeMillis()) firstRun += 86400000L;
		return schedule(task, firstRun, 86400000L);
		
	}
	
	/** Schedule repeating execution of the specified task */
	@Override
	public final synchronized Object schedule(Job task, long time, long interval) {
		return schedule(task, time, interval, 0);
	}

	/** Schedule repeating execution of the specified task */
	@Override
	public final synchronized Object schedule(Job task, long time, long interval, long stopTime) {
		// If time >= one day in ms then we have a specific time to run the task 
		// otherwise, it is in ms since now
		if (time < 86400000L) time = System.currentTimeMillis()+time;

		if (interval > 0) {
			long now = System.currentTimeMillis();
			if (time < now) {
				// historical date.. find next time in the future
				while (time < now && (stopTime==0 || time <= stopTime)) {
					time += interval;
				}
				if (stopTime!=0 && time > stopTime) return null;
			}
		}
		// Checked after the time math so a stop time already passed returns null even for a null
		// task.
		if (task == null) throw new NullPointerException();
		
		TaskEntry entry = new TaskEntry(task, nextSequence++);
		entry.setTime(time);
		entry.setPeriod(interval);
		entry.setEndTime(stopTime);
		boolean needsNotify = false;
		if (queue.isEmpty()) {
			needsNotify = true;
		} else {	
			TaskEntry firstEntry = (TaskEntry)queue.first();
			// The loop only needs waking when the new entry becomes the earliest; otherwise its
			// current wait still ends in time.
			if (time < firstEntry.getTime()) {
				needsNotify = true;
			}
		}
		// The handle is the boxed sequence, the same Long key run() removes with Long.valueOf.
		entriesByHandle.put(entry.getSequence(), entry);
		queue.add(entry);
		if (needsNotify) {
			synchronized (lock) {
				woken = true;
				lock.notify();
			}
		}
		return entry.getSequence();
	}
	
	/** Shift the scheduler clock by the specified ms */
	public final void setElapsed(long shiftMs) {
		clockOrigin = System.currentTimeMillis()-shiftMs;
	}
	
	private boolean useTimer = true; // default use of a timer
	private Job currentTask; // the task that is currently being executed (may be null)
	private Map entriesByHandle = Collections.synchronizedMap(new HashMap());
	private long nextSequence = 0L;
	private boolean running = true;
	private int timerPriority = 10;
	private TaskQueue timer;
	private long clockOrigin = 0L;
	private SortedSet queue = Collections.synchronizedSortedSet(new TreeSet(new EntryComparator()));
	private String lock = new String("SCHEDULER:"+System.currentTimeMillis());
	/** Set with the notify of an entry that the loop's wait must not miss (one scheduled between its check of the queue and its wait). */
	private boolean woken = false;
}
