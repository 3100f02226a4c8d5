package app.ui.fonts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UIUtilTest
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
  void aTextButtonNotYetLaidOutIsAtLeastItsTextAndPaddingWide() throws Exception
  {
    CompletableFuture<double[]> f = new CompletableFuture<>();
    Platform.runLater(() -> {
      Button b = new Button("Export all charts");
      b.setPadding(new Insets(0, 5, 0, 5));
      f.complete(new double[] { UIUtil.getButtonWidth(b), UIUtil.getStringWidth(b.getText(), b.getFont()) });
    });
    double[] w = f.get(10, TimeUnit.SECONDS);
    assertTrue(w[1] > 0);
    assertTrue(w[0] >= w[1] + 10, w[0] + " for text " + w[1] + " and padding 10");
  }
}
