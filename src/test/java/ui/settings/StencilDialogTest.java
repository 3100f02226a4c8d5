/*
 * Opens the new-stencil dialog with a CHARTS edition license set and the component registry
 * initialised. It then adds tools from the available list to the group list by firing double
 * clicks. The first list found with the .list-view selector is taken as the available tools and
 * the second as the group. Each test reads its result and closes the dialog on the FX thread, and
 * the after-each hook clears the current license.
 */
package ui.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.chart.ChartFx;
import app.license.License;

import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.ui.draw.BaseSettings;
import com.melsanex.platform.ui.draw.component.ComponentRegistry;
import com.melsanex.platform.ui.draw.component.Stencil;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Configure > Preferences > Stencils, "+": the new stencil's dialog. */
class StencilDialogTest
{
  @AfterEach
  void noLicence() { License.setCurrent(null); }

  @Test
  void twoToolsAreAddedOneAfterTheOtherInOneOpening() throws Exception
  {
    ChartFx.start();
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    License.setCurrent(lic);
    ComponentRegistry.initialize();
    int added = ChartFx.fx(() -> {
      StencilDialog d = new StencilDialog(new Stencil(), new BaseSettings(), true);
      d.show();
      List<Node> lists = new ArrayList<>(d.getScene().getRoot().lookupAll(".list-view"));
      ListView available = (ListView)lists.get(0), group = (ListView)lists.get(1);
      // A tool chosen and double clicked, twice
      for (int i = 0; i < 2; i++) {
        available.getSelectionModel().select(0);
        // Click count 2 with the primary button makes a double click; the item selected just
        // before it is the one added.
        available.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 2,
            false, false, false, false, false, false, false, false, false, false, null));
      }
      // Two double clicks must give two rows, showing that a second add still works in the same
      // opening.
      int n = group.getItems().size();
      d.close();
      return n;
    });
    assertEquals(2, added);
  }

  /** A tool added while the group's top row is selected goes in at the top */
  @Test
  void aToolAddedWithTheTopRowSelectedGoesInAtTheTop() throws Exception
  {
    ChartFx.start();
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    License.setCurrent(lic);
    ComponentRegistry.initialize();
    Object[] v = ChartFx.fx(() -> {
      StencilDialog d = new StencilDialog(new Stencil(), new BaseSettings(), true);
      d.show();
      List<Node> lists = new ArrayList<>(d.getScene().getRoot().lookupAll(".list-view"));
      ListView available = (ListView)lists.get(0), group = (ListView)lists.get(1);
      Object tool = null;
      for (int i = 0; i < 2; i++) {
        // The group's top row is selected before each add, so the new tool goes in at index 0.
        group.getSelectionModel().clearAndSelect(0);
        available.getSelectionModel().select(0);
        tool = available.getSelectionModel().getSelectedItem();
        available.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 2,
            false, false, false, false, false, false, false, false, false, false, null));
      }
      // After the second add, the top row must be the tool added last.
      Object[] r = { tool, group.getItems().get(0) };
      d.close();
      return r;
    });
    assertEquals(v[0], v[1]);
  }
}
