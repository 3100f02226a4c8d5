package task;

/**
 * Base class of the program's background tasks: subclasses put their work in execute(). A task
 * whose execute() loops runs until stopped is set.
 */
public abstract class AsyncTask implements Task {
	protected volatile boolean stopped;
}
