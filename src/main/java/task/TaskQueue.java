package task;

import com.melsanex.common.MWException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

/**
 * A queue of tasks run, in the order added, by a pool of worker threads. The thread that calls
 * run() starts the workers and waits until the queue is stopped.
 */
public class TaskQueue implements Runnable {

	public TaskQueue(int threads) {
		this(threads, Thread.NORM_PRIORITY, "TaskQueue - ", null);
	}

	public TaskQueue(int threads, String namePrefix) {
		this(threads, Thread.NORM_PRIORITY, namePrefix, null);
	}

	public TaskQueue(int threads, int priority, String namePrefix, ThreadGroup group) {
		this.threads = Math.max(1, threads);
		this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
		this.namePrefix = namePrefix;
		this.group = group;
	}

	/** Queue a task to run on one of the worker threads */
	public void add(Task task) {
		if (task == null) return;
		synchronized (pending) {
			pending.addLast(task);
			pending.notify();
		}
	}

	public void submit(Task task) { add(task); }

	/** Drop the tasks that have not started, telling each it was cancelled */
	public void clear() {
		Object[] dropped;
		synchronized (pending) {
			dropped = pending.toArray();
			pending.clear();
		}
		for (Object t : dropped) ((Task)t).onCancel();
	}

	/** Stop the workers once their current tasks end; tasks still queued are dropped */
	public void stop() {
		synchronized (pending) {
			running = false;
			pending.notifyAll();
		}
		clear();
	}

	public void shutdown() { stop(); }

	public void setDaemon(boolean v) { daemon = v; }

	public boolean isRunning() { return running; }

	@Override
	public void run() {
		Thread[] workers = new Thread[threads];
		for (int i = 0; i < threads; i++) {
			workers[i] = new Thread(group, this::work, namePrefix + (i + 1));
			workers[i].setDaemon(daemon);
			workers[i].setPriority(priority);
			workers[i].start();
		}
		for (Thread w : workers) {
			try { w.join(); } catch (InterruptedException e) { return; }
		}
	}

	private void work() {
		while (true) {
			Task task;
			synchronized (pending) {
				while (running && pending.isEmpty()) {
					try { pending.wait(); } catch (InterruptedException e) { return; }
				}
				if (!running) return;
				task = (Task)pending.removeFirst();
			}
			try {
				task.execute();
			} catch (MWException | RuntimeException e) {
				// The trace is written apart, then printed whole: printStackTrace() holds System.err while it
				// asks for the message, and an MWException's message may log, whose console handler holds
				// its own lock while it waits for System.err.
				StringWriter trace = new StringWriter();
				e.printStackTrace(new PrintWriter(trace));
				System.err.print(trace);
			}
		}
	}

	private final LinkedList pending = new LinkedList();
	private final int threads;
	private final int priority;
	private final String namePrefix;
	private final ThreadGroup group;
	private volatile boolean running = true;
	private boolean daemon = true;
}
