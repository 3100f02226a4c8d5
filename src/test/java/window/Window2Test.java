/*
 * Tests Window2 on the JavaFX thread, started once for the class. One test checks that
 * reparentScene keeps the left and bottom nodes of a BorderPane root in their regions. The other
 * shows a pane with showPaneAndWait, reports two errors from a background thread, and counts the
 * error dialogs closed by pressing OK.
 */
package window;

import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartFx;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Window2Test
{
  @BeforeAll
  static void start() throws Exception { ChartFx.start(); }

  @Test
  void reparentSceneKeepsEachRegionInItsPlace() throws Exception
  {
    Pane left = new Pane(), bottom = new Pane();
    BorderPane root = ChartFx.fx(() -> {
      Window2 w = new Window2(null);
      // The arguments are BorderPane(center, top, right, bottom, left), so bottom and left are the
      // nodes asserted after reparenting.
      w.setScene(new Scene(new BorderPane(new Pane(), new Pane(), new Pane(), bottom, left)));
      w.reparentScene();
      return (BorderPane)w.getScene().getRoot();
    });
    assertSame(left, root.getLeft(), "left");
    assertSame(bottom, root.getBottom(), "bottom");
  }

  @Test
  void anErrorShownWhileAPaneIsWaitedForIsShownAgainAfterItsDialogCloses() throws Exception
  {
    Window2 w = ChartFx.fx(() -> { Window2 x = new Window2(null); x.setWidth(400); x.setHeight(300); return x; });
    Platform.runLater(() -> w.showPaneAndWait(new Pane()));
    // An empty FX task, run after the runLater above, so the pane is being waited for before the
    // errors are sent.
    ChartFx.fx(() -> null);
    // As work in the background reports a failure twice while its progress pane is waited for
    Thread work = new Thread(() -> { w.showErrorMessage("TITLE_ERROR", "MSG_ERROR"); w.showErrorMessage("TITLE_ERROR", "MSG_ERROR"); });
    work.start();
    int shown = 0;
    // Polls every 50 ms for up to 20 seconds while the worker is alive, closing at most one dialog
    // per pass. A count of 2 means the second error was shown once the first dialog closed.
    for (long until = System.currentTimeMillis() + 20000; work.isAlive() && System.currentTimeMillis() < until; Thread.sleep(50))
      shown += ChartFx.fx(() -> {
        for (javafx.stage.Window d : javafx.stage.Window.getWindows())
          if (d.isShowing() && d instanceof Stage && d.getScene().getRoot() instanceof DialogPane) {
            ((javafx.scene.control.Button)((DialogPane)d.getScene().getRoot()).lookupButton(ButtonType.OK)).fire();
            return 1;
          }
        return 0;
      });
    // Removes the pane shown by showPaneAndWait.
    ChartFx.fx(() -> { w.popPane(); return null; });
    assertEquals(2, shown);
  }
}
