package task;

/**
 * A job that runs on a task queue or scheduler thread and cannot fail with a checked exception.
 */
@FunctionalInterface
public interface Task extends Job {
	@Override
	public void execute();

	/** Called when the task is dropped before it runs */
	public default void onCancel() {}

	public default String getName() { return getClass().getSimpleName(); }
}
