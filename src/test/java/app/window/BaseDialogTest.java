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
    Platform.setImplicitExit(false);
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
    // The validation results come in later on the FX thread (ControlsFX queues them), so each
    // state is read in a later FX turn.
    GotoDateDialog dlg = onFx(GotoDateDialog::new);
    javafx.scene.control.TextField name = onFx(() -> {
      javafx.scene.control.TextField f = dlg.createTextField("", 100, true);
      dlg.setContent(f);
      dlg.setUpdater(() -> dlg.getOkButton().setDisable(dlg.hasErrors()));
      dlg.show();
      return f;
    });
    boolean before = onFx(() -> dlg.getOkButton().isDisable());
    onFx(() -> { name.setText("x"); return null; });
    boolean after = onFx(() -> { dlg.updateOkState(); dlg.close(); return dlg.getOkButton().isDisable(); });
    assertTrue(before, "OK is disabled while the required field is empty");
    assertFalse(after, "OK is enabled once it is filled");
  }
}
