package ui.settings;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.chart.ChartFx;

import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.ServiceHome;

import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.ListView;
import javafx.stage.Screen;

import org.junit.jupiter.api.Test;

/** Configure > Repository settings. */
class RepositoryDialogTest
{
  @Test
  void theDialogStacksItsPartsInAColumnThatFitsTheScreen() throws Exception
  {
    ChartFx.start();
    // The workspace the start opened
    ServiceHome.setWorkspace(Workspace.current());
    double[] v = ChartFx.fx(() -> {
      RepositoryDialog d = new RepositoryDialog();
      d.show();
      ListView sources = (ListView)d.getScene().lookup(".list-view");
      Bounds list = sources.localToScene(sources.getBoundsInLocal());
      double[] r = { d.getX(), d.getWidth(), list.getMinY(), list.getMinX() };
      d.close();
      return r;
    });
    // On the screen, and the sources list at the left of the column, below the parts above it
    Rectangle2D screen = ChartFx.fx(() -> Screen.getPrimary().getVisualBounds());
    assertTrue(v[0] >= screen.getMinX() && v[0] + v[1] <= screen.getMaxX(), v[0] + " + " + v[1]);
    assertTrue(v[3] < 50 && v[2] > 150, v[3] + ", " + v[2]);
  }
}
