package com.melsanex.platform.ui.console;

import com.melsanex.platform.ui.component.ProgressListener;

/**
 * Sends status messages from services to the console; the progress value is ignored.
 */
class ConsoleProgressListener implements ProgressListener
{
	final Console console;

	ConsoleProgressListener(Console console)
	{
		this.console = console;
	}

	@Override
	public void onMessage(String msg, double progress)
	{
		console.onMessage(msg);
	}
}
