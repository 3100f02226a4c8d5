/*
 * Checks the chart's show toggles with a trend line and a note made by the drawing tools. A table
 * of actions then runs in order, and after each step the test counts which drawing is found under
 * a point on it. The count works as a bitmask: 1 for the line and 2 for the note, so 3 means both
 * are shown. The steps share state: each toggle flips, and a CHARTS licence installed partway
 * through is what lets Show Commentary take effect.
 */
package app.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.license.License;
import app.trendline.TrendLine;

import callout.NoteAnnotation;

import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.Cursor;
import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

import java.awt.geom.Point2D;
import java.util.List;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import shapes.CalloutTool;

/** The chart's Show Trend Lines, Show Commentary and Show Analysis hide and show their drawings. */
class ShowTogglesTest
{
  /**
   * Clears the licence that the test installs partway through, so it does not carry over into
   * other tests.
   */
  @AfterEach
  void noLicence() { License.setCurrent(null); }

  static void press(app.chart.tools.Tool tool, Graph g, double x, double y)
  {
    // Sends a synthetic primary-button press straight to the tool; no real pointer is involved.
    tool.handle(g, ChartFx.mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x, y));
  }

  /** Which of the line and the note are found at their points (1 the line, 2 the note). */
  static int shown(Graph g, Point2D onLine, Point2D onNote, Figure line, Figure note)
  {
    List<?> a = g.findHoveredFigures(onLine), b = g.findHoveredFigures(onNote);
    // Hover lookups may return null, which counts as not found; if only the note is found, the
    // result is 0 + 2 = 2.
    return (a != null && a.contains(line) ? 1 : 0) + (b != null && b.contains(note) ? 2 : 0);
  }

  @Test
  void eachToggleHidesItsDrawingsAndShowsThemAgain() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    ChartFrame frame = ChartFx.open(ChartFx.store("SHOWS", daily, 10, 11, 12, 13, 14, 15, 16, 17), daily);
    Graph g = frame.getChart().getGraph().getMainGraph();
    Point2D[] at = new Point2D[2];
    Figure[] figs = ChartFx.fx(() -> {
      // A trend line from bar 1 at 11 to bar 5 at 15, and a note at bar 6 under the bars
      app.chart.tools.LineTool lines = new app.chart.tools.LineTool(frame.getChart().getGraph(), 0);
      double x1 = g.getTimeAxis().getXForIndex(1), y1 = g.getYForPrice(11), x2 = g.getTimeAxis().getXForIndex(5), y2 = g.getYForPrice(15);
      // The first press starts the line, the move sets its second point, and the second press
      // finishes it.
      press(lines, g, x1, y1);
      lines.handle(g, new MouseEvent(MouseEvent.MOUSE_MOVED, x2, y2, x2, y2, MouseButton.NONE, 0,
          false, false, false, false, false, false, false, false, false, false, null));
      press(lines, g, x2, y2);
      // A finished drawing is added at the end of the figure list, so the last entry is the new
      // line.
      Figure line = (Figure)g.getFigures().get(g.getFigures().size() - 1);
      double nx = g.getTimeAxis().getXForIndex(6), ny = g.getYForPrice(10);
      press(new CalloutTool(frame.getChart().getGraph(), Cursor.NOTE_CURSOR, a -> new NoteAnnotation(a)), g, nx, ny);
      Figure note = (Figure)g.getFigures().get(g.getFigures().size() - 1);
      // The midpoint of the segment lies on the line, so hovering there should find it.
      at[0] = new Point2D.Double((x1 + x2) / 2, (y1 + y2) / 2);
      at[1] = new Point2D.Double(nx, ny - 4); // on the left side of the note's box
      return new Figure[] { line, note };
    });
    assertEquals(TrendLine.class, figs[0].getClass());
    assertEquals(NoteAnnotation.class, figs[1].getClass());
    // Show Commentary is behind the licence gate: unlicensed, it does nothing
    Object[][] steps = { { null, 3 }, { Action.SHOW_TREND_LINES, 2 }, { Action.SHOW_TREND_LINES, 3 },
        { Action.SHOW_ANALYSIS, 0 }, { Action.SHOW_ANALYSIS, 3 }, { Action.SHOW_COMMENTARY, 3 },
        { "CHARTS", 3 }, { Action.SHOW_COMMENTARY, 1 }, { Action.SHOW_COMMENTARY, 3 } };
    // The expected counts are 3 at the start, 2 and 3 as trend lines toggle, 0 and 3 as analysis
    // toggles, and 3 for commentary while unlicensed. After the licence is installed, commentary
    // gives 1 (the note hidden) and then 3.
    for (Object[] step : steps) {
      if ("CHARTS".equals(step[0])) {
        // Installs a CHARTS-edition licence as the current one; continue skips the check, so this
        // step only changes state.
        License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
        lic.setEdition(Edition.CHARTS);
        License.setCurrent(lic);
        continue;
      }
      int shown = ChartFx.fx(() -> {
        // The first step has no action and just records the starting state.
        if (step[0] != null) frame.getActionRegistry().perform((Action)step[0]);
        return shown(g, at[0], at[1], figs[0], figs[1]);
      });
      // The message names the step's action, so a failure shows which toggle went wrong.
      assertEquals(step[1], shown, "after " + step[0]);
    }
  }
}
