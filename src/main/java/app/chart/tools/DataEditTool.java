/*
 * Opens EditDataDialog for the bar under a mouse press, finding it by the press's x pixel alone.
 */
package app.chart.tools;

import javafx.scene.input.MouseEvent;

import app.ui.settings.EditDataDialog;

import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.graph.BarFigure;

/** Opens the editor of the bar the user clicks on, to correct its prices. */
public class DataEditTool extends ChartMouseTool
{
  public DataEditTool(CompositeGraph chart)
  {
    super(chart);
  }

  @Override
  public void onMousePressed(MouseEvent e)
  {
    DrawableArea area = areaOf(e);
    // Only a Graph can report the bar at a column, so presses on other areas are ignored.
    if (!(area instanceof Graph)) return;
    BarFigure bar = ((Graph)area).getBarComponentAt((int)e.getX());
    // With no bar figure or no bar data there, nothing opens and the event stays unconsumed.
    if (bar == null || bar.getBar() == null) return;
    new EditDataDialog(getChart(), bar.getBar(), bar.getInstrument()).show();
    e.consume();
  }
}
