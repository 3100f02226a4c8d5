package task;

/**
 * Base class of the program's background tasks: subclasses put their work in execute().
 */
public abstract class AsyncTask implements Task {
}
