package task;

/**
 * A job that runs on a task queue or scheduler thread; an MWException from its work is logged by
 * the queue that runs it.
 */
@FunctionalInterface
public interface Task extends Job {
	/** Called when the task is dropped before it runs */
	public default void onCancel() {}

	public default String getName() { return getClass().getSimpleName(); }
}
