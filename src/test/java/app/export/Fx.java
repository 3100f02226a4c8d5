package app.export;

import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.ServiceHome;

import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Starts JavaFX and a workspace in a temporary folder once (current and the services', as the start loads it), and runs code on the FX thread. */
final class Fx {
  private static boolean started;

  static synchronized void start() throws Exception {
    if (started) return;
    started = true;
    System.setProperty("melsanex.home", Files.createTempDirectory("dialogs").toString());
    Workspace.setCurrent(new Workspace("test"));
    ServiceHome.setWorkspace(Workspace.current());
    CompletableFuture<Void> up = new CompletableFuture<>();
    try { Platform.startup(() -> up.complete(null)); }
    catch (IllegalStateException alreadyStarted) { up.complete(null); }
    Platform.setImplicitExit(false);
    up.get(10, TimeUnit.SECONDS);
  }

  static <T> T run(Callable<T> c) throws Exception {
    CompletableFuture<T> f = new CompletableFuture<>();
    Platform.runLater(() -> { try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); } });
    return f.get(30, TimeUnit.SECONDS);
  }
}
