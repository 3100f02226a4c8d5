package com.melsanex.platform.ui.component;

/**
 * Callback for long-running work. Every method has a default, so an implementer overrides only
 * what it needs.
 */
public interface ProgressListener
{
	public default void onStart()					{}
	public default void onProgress(double progress) {}
	public default void onMessage(String msg, double progress) {}
	public default void onValue(double value)		{}
	public default void onStep(double step)			{}
	public default void onUpdate(double value)		{}
	public default void onToggle(boolean toggled)	{}
	public default void onDone()					{}
	/**
	 * Polled by the worker; returning true asks it to stop.
	 */
	public default boolean isCancelled()			{ return false; }
	public default double getFraction() 			{ return 0; }
}
