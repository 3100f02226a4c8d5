package app.tda;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;

import net.Encoder;

/**
 * Keeps the login's session alive: every few minutes, while the service stays logged in, it asks
 * the API's KeepAlive path with the session, so that a session that only streams quotes is not
 * dropped by the server. A login closes the one before it and starts its own.
 */
class KeepAlive implements Runnable {
    static final long INTERVAL = 5 * 60000L;

    private final TDAService service;
    private final Thread thread;
    private volatile boolean closed;

    KeepAlive(TDAService service) {
        this.service = service;
        thread = new Thread(this, "TDA KeepAlive");
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        while (!closed) {
            try {
                Thread.sleep(INTERVAL);
            }
            catch (InterruptedException ex) {
                return;
            }
            if (closed || !service.isConnected2()) return;
            try {
                Encoder.get(service.keepAliveUrl(), null, service.sessionCookie(), TDAService.requestTimeout);
            }
            catch (MWException ex) {
                CollectionUtil.log.warning("KeepAlive::run() KeepAlive error: " + ex.getMessage());
            }
        }
    }

    void close() {
        closed = true;
        thread.interrupt();
    }
}
