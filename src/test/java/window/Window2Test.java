package window;

import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartFx;

import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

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
      w.setScene(new Scene(new BorderPane(new Pane(), new Pane(), new Pane(), bottom, left)));
      w.reparentScene();
      return (BorderPane)w.getScene().getRoot();
    });
    assertSame(left, root.getLeft(), "left");
    assertSame(bottom, root.getBottom(), "bottom");
  }
}
