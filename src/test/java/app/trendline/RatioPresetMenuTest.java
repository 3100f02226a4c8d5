package app.trendline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.chart.Chart;
import app.chart.ChartFx;
import app.config.RatioEntry;
import app.license.License;
import app.ui.settings.SaveRatioPresetDialog;

import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.Graph;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import overlays.ChannelTool;

/** A ratio preset saved from a channel's ratios menu is offered in that menu again and applies its ratios. */
class RatioPresetMenuTest
{
  @AfterEach
  void noLicence() { License.setCurrent(null); }

  static ChannelComponent channel(Chart chart, int index) throws Exception
  {
    return ChartFx.fx(() -> {
      Graph g = chart.getGraph().getMainGraph();
      // The tool's three clicks: its line from the bar to two bars on, its parallel through the bar one on
      ChannelTool tool = new ChannelTool(chart.getGraph());
      for (double[] c : new double[][] { { index, 12 }, { index + 2, 13 }, { index + 1, 11 } }) {
        double x = g.getTimeAxis().getXForIndex((int)c[0]), y = g.getYForPrice(c[1]);
        tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_MOVED, MouseButton.PRIMARY, x, y));
        tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x, y));
      }
      return (ChannelComponent)g.getFigures().get(g.getFigures().size() - 1);
    });
  }

  /** The item of the channel's ratios menu (or of a submenu of it) with the text. */
  static MenuItem ratiosItem(ChannelComponent c, String... path)
  {
    ContextMenu menu = new ContextMenu();
    c.populateContextMenu(menu, new Point(0, 0));
    List<MenuItem> items = menu.getItems();
    MenuItem found = null;
    for (String text : (String[])prepend("LBL_RATIOS", path)) {
      found = null;
      for (MenuItem mi : items) if (text.equals(mi.getText())) found = mi;
      if (found == null) return null;
      if (found instanceof Menu) items = ((Menu)found).getItems();
    }
    return found;
  }

  static String[] prepend(String first, String[] rest)
  {
    String[] l = new String[rest.length + 1];
    l[0] = first;
    System.arraycopy(rest, 0, l, 1, rest.length);
    return l;
  }

  static List<Double> enabledRatios(ChannelComponent c)
  {
    List<Double> l = new ArrayList<>();
    for (Object o : c.getRatioSettings().getRatios()) if (((RatioEntry)o).isEnabled()) l.add(((RatioEntry)o).getRatio());
    return l;
  }

  @Test
  void aSavedPresetIsOfferedAgainAndApplies() throws Exception
  {
    ChartFx.start();
    RatioPreset.initDefaults();
    // The ratios menu is behind the licence gate: an unlicensed user has none
    BarSize daily = BarSize.getBarSize(1440);
    Chart chart = ChartFx.open(ChartFx.store("RATIOS", daily, 10, 11, 12, 13, 14, 15, 16), daily).getChart();
    ChannelComponent first = channel(chart, 2);
    assertNull(ChartFx.fx(() -> ratiosItem(first)));
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS_PLUS);
    License.setCurrent(lic);

    // Ratio 0.5 turned off, then the channel's ratios saved as "Mine"
    ChartFx.fx(() -> { ratiosItem(first, "0.5").fire(); return null; });
    List<Double> saved = enabledRatios(first);
    assertFalse(saved.contains(0.5));
    ChartFx.fx(() -> { ratiosItem(first, "SAVE_RATIO_PRESET").fire(); return null; });
    ChartFx.fx(() -> {
      SaveRatioPresetDialog dlg = null;
      for (Window w : Window.getWindows()) if (w instanceof SaveRatioPresetDialog) dlg = (SaveRatioPresetDialog)w;
      ((TextField)dlg.getScene().getRoot().lookup(".text-field")).setText("Mine");
      dlg.updateOkState();
      dlg.getOkButton().fire();
      return null;
    });

    // Another channel offers "Mine" and takes its ratios
    ChannelComponent second = channel(chart, 4);
    assertEquals(saved.size() + 1, enabledRatios(second).size());
    ChartFx.fx(() -> { ratiosItem(second, "LBL_RATIO_PRESETS", "Mine").fire(); return null; });
    assertEquals(saved, enabledRatios(second));
  }
}
