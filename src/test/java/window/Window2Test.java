package window;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Window2Test
{
  @BeforeAll
  static void startFx() throws Exception
  {
    CompletableFuture<Void> started = new CompletableFuture<>();
    try { Platform.startup(() -> started.complete(null)); }
    catch (IllegalStateException alreadyStarted) { started.complete(null); }
    Platform.setImplicitExit(false);
    started.get(10, TimeUnit.SECONDS);
  }

  @Test
  void reparentSceneKeepsEachRegionInItsPlace() throws Exception
  {
    CompletableFuture<Object[]> f = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        Window2 w = new Window2(null);
        Pane left = new Pane(), bottom = new Pane();
        BorderPane old = new BorderPane(new Pane(), new Pane(), new Pane(), bottom, left);
        w.setScene(new Scene(old));
        w.reparentScene();
        BorderPane root = (BorderPane)w.getScene().getRoot();
        f.complete(new Object[] { root.getLeft(), root.getBottom(), left, bottom });
      }
      catch (Throwable t) { f.completeExceptionally(t); }
    });
    Object[] r = f.get(10, TimeUnit.SECONDS);
    assertSame(r[2], r[0], "left");
    assertSame(r[3], r[1], "bottom");
  }
}
