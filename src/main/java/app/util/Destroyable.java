package app.util;

/**
 * An object that holds listeners, threads or other resources and releases them in destroy().
 */
public interface Destroyable {
	public void destroy();
}
