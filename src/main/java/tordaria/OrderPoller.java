package tordaria;

import java.util.concurrent.atomic.AtomicBoolean;

import task.AsyncTask;

/**
 * Polls the service while it is connected: each round refreshes the positions and orders of its
 * accounts (pingServer, at most once per the service's minimum check interval). The service has no
 * push channel, so this is how fills reach the program. One round runs at a time; a poller added
 * again while one runs ends at once.
 */
public class OrderPoller extends AsyncTask {
	static final long POLL_INTERVAL = 1000;

	final TordaRiaService service;
	final AtomicBoolean running = new AtomicBoolean();

	public OrderPoller(TordaRiaService service) {
		this.service = service;
	}

	@Override
	public void execute() {
		if (!running.compareAndSet(false, true))
			return;
		try {
			while (!stopped && service.isConnected2()) {
				service.ensureConnected();
				Thread.sleep(POLL_INTERVAL);
			}
		}
		catch (InterruptedException exc) {
			Thread.currentThread().interrupt();
		}
		finally {
			running.set(false);
		}
	}
}
