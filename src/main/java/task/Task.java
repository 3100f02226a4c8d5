package task;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;

/**
 * A job that runs on a task queue or scheduler thread; an MWException from its work is logged by
 * the queue that runs it. A task is also a Runnable, so a plain Runnable may be handed on as a
 * task and a task run where a Runnable is wanted (its MWException is then logged).
 */
@FunctionalInterface
public interface Task extends Job, Runnable {
	/** Called when the task is dropped before it runs */
	public default void onCancel() {}

	public default String getName() { return getClass().getSimpleName(); }

	@Override
	public default void run() {
		try {
			execute();
		}
		catch (MWException e) {
			CollectionUtil.logger.warning(getName() + ": " + e.getMessage());
		}
	}
}
