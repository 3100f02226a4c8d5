package app.window;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A dialog answers with its result after OK, and as cancelled after Cancel or the close box. */
class BaseDialogTest
{
  static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  @BeforeAll
  static void startFx() throws Exception
  {
    CompletableFuture<Void> started = new CompletableFuture<>();
    try { Platform.startup(() -> started.complete(null)); }
    catch (IllegalStateException alreadyStarted) { started.complete(null); }
    started.get(10, TimeUnit.SECONDS);
  }

  static <T> T onFx(Callable<T> c) throws Exception
  {
    CompletableFuture<T> f = new CompletableFuture<>();
    Platform.runLater(() -> { try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); } });
    return f.get(20, TimeUnit.SECONDS);
  }

  @Test
  void okReturnsTheChosenDate() throws Exception
  {
    GotoDateDialog d = onFx(() -> {
      GotoDateDialog dlg = new GotoDateDialog();
      dlg.setDate(LocalDate.of(2024, 3, 5));
      Platform.runLater(() -> dlg.getOkButton().fire());
      dlg.showAndWait();
      return dlg;
    });
    assertFalse(d.isCancelled());
    assertFalse(d.isShowing());
    assertEquals(LocalDate.of(2024, 3, 5).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(), d.getDate(UTC));
  }

  @Test
  void cancelAndTheCloseBoxReturnNoResult() throws Exception
  {
    boolean cancelled = onFx(() -> {
      GotoDateDialog dlg = new GotoDateDialog();
      Platform.runLater(() -> dlg.getCancelButton().fire());
      dlg.showAndWait();
      return dlg.isCancelled();
    });
    assertTrue(cancelled);
    boolean closed = onFx(() -> {
      GotoDateDialog dlg = new GotoDateDialog();
      Platform.runLater(() -> dlg.fireEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSE_REQUEST)));
      dlg.showAndWait();
      return dlg.isCancelled() && !dlg.isShowing();
    });
    assertTrue(closed);
  }

  @Test
  void updatersKeepOkDisabledWhileAFieldIsInvalid() throws Exception
  {
    boolean[] states = onFx(() -> {
      GotoDateDialog dlg = new GotoDateDialog();
      javafx.scene.control.TextField name = dlg.createTextField("", 100, true);
      dlg.setContent(name);
      dlg.setUpdater(() -> dlg.getOkButton().setDisable(dlg.hasErrors()));
      dlg.show();
      boolean before = dlg.getOkButton().isDisable();
      name.setText("x");
      dlg.updateOkState();
      boolean after = dlg.getOkButton().isDisable();
      dlg.close();
      return new boolean[] { before, after };
    });
    assertTrue(states[0], "OK is disabled while the required field is empty");
    assertFalse(states[1], "OK is enabled once it is filled");
  }
}
