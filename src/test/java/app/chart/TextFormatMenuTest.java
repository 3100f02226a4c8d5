/*
 * Tests that a text drawn with the text tool is kept on the chart as a TextCallout and that its
 * context menu's Format entries are enabled. The helper text builds a TextTool and feeds it a
 * press and a release that span an 80 by 30 pixel box. It waits until the scene holds a skinned
 * text area, then sets "hello" and fires Return. Each test opens a daily chart of seven closes and
 * places that text at bar 2, price 15, before checking the chart.
 */
package app.chart;

import static app.chart.ChartFx.mouse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.chart.tools.TextTool;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Graph;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** A text drawn with the text tool stays on the chart, and once it is selected its Format menu's font, alignment and order are enabled. */
class TextFormatMenuTest
{
  /** The text tool's box dragged from x,y on the price graph, and "hello" typed into it. */
  static void text(ChartFrame frame, double x, double y) throws Exception
  {
    CompositeGraph chart = frame.getChart().getGraph();
    Graph g = chart.getMainGraph();
    ChartFx.fx(() -> {
      TextTool tool = new TextTool(chart);
      tool.handle(g, mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x, y));
      // The release point is 80 pixels right of and 30 below the press, which sets the box that
      // later clicks must land inside.
      tool.handle(g, mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, x + 80, y + 30));
      return null;
    });
    // Typed once the box shows (and takes keys as a text area does), ended with Return
    ChartFx.waitFor(() -> frame.getScene().getRoot().lookup(".text-area") != null && ((TextArea)frame.getScene().getRoot().lookup(".text-area")).getSkin() != null);
    ChartFx.fx(() -> {
      TextArea text = (TextArea)frame.getScene().getRoot().lookup(".text-area");
      text.setText("hello");
      text.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
      return null;
    });
  }

  @Test
  void aTextsFormatMenuOffersFontAndAlignment() throws Exception
  {
    ChartFx.start();
    // A bar size of 1440 minutes is one day.
    BarSize daily = BarSize.getBarSize(1440);
    ChartFrame frame = ChartFx.open(ChartFx.store("TEXTS", daily, 10, 11, 12, 13, 14, 15, 16), daily);
    CompositeGraph chart = frame.getChart().getGraph();
    Graph g = chart.getMainGraph();
    double x = g.getTimeAxis().getXForIndex(2), y = g.getYForPrice(15);
    text(frame, x, y);
    List<String> format = ChartFx.fx(() -> {
      assertTrue(g.getFigures().stream().anyMatch(f -> f instanceof chart.callout.TextCallout), "the text stays on the chart");
      // This right press at x+20, y+10 falls inside the 80 by 30 box, so it selects the text and
      // opens its menu.
      chart.getDrawingManager().handle(g, mouse(MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY, x + 20, y + 10));
      List<String> items = new ArrayList<>();
      // The window list is copied before the loop because hiding a menu removes it from the live
      // list.
      for (Window w : new ArrayList<>(Window.getWindows()))
        if (w instanceof ContextMenu) {
          // Disabled items are listed by their plain text, and enabled ones get " (on)" added, so
          // each assertion below checks both the name and the enabled state.
          for (MenuItem mi : ((ContextMenu)w).getItems())
            if ("LBL_FORMAT".equals(mi.getText())) for (MenuItem f : ((Menu)mi).getItems()) items.add(f.isDisable() ? f.getText() : f.getText() + " (on)");
          // Each menu is hidden so it does not stay open after the test.
          w.hide();
        }
      return items;
    });
    assertTrue(format.containsAll(List.of("BOLD (on)", "UNDERLINE (on)", "INCREASE_FONT (on)", "TXT_HCENTER (on)")), format.toString());
    assertTrue(format.contains("MOVE_FRONT (on)") && format.contains("MOVE_BACK (on)"), format.toString());
  }

  @Test
  void aTextEndedWithReturnKeepsNoLineBreak() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    ChartFrame frame = ChartFx.open(ChartFx.store("RETURN", daily, 10, 11, 12, 13, 14, 15, 16), daily);
    Graph g = frame.getChart().getGraph().getMainGraph();
    text(frame, g.getTimeAxis().getXForIndex(2), g.getYForPrice(15));
    // An exact "hello" shows that the Return key ended the edit without adding a line break.
    assertEquals("hello", ChartFx.fx(() -> {
      // When no TextCallout is found, null is returned, so the assertion fails instead of
      // throwing.
      for (Object f : g.getFigures()) if (f instanceof chart.callout.TextCallout) return ((chart.callout.TextCallout)f).getCallout().getText();
      return null;
    }));
  }
}
