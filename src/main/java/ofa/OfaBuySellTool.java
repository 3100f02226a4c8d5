package ofa;

import app.chart.tools.PointsTool;

import com.melsanex.common.MWException;
import com.melsanex.platform.databean.ofa.OFASettings;
import com.melsanex.platform.databean.ofa.OFAStrategy;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

import javafx.scene.input.MouseEvent;

/**
 * Marks a buying (arrow up) or selling (arrow down) decision on an order flow chart, and starts an
 * order flow strategy there: an entry at the clicked price for the chart's ticker and account, with
 * its stop from the OFA settings, resolved against the selected order flow study.
 */
public class OfaBuySellTool extends PointsTool
{
  private final boolean buy;

  public OfaBuySellTool(CompositeGraph chart, boolean buy)
  {
    super(chart, area -> buy ? new markers.ArrowUpMarker(area) : new markers.ArrowDownMarker(area));
    this.buy = buy;
  }

  public boolean isBuy() { return buy; }

  @Override
  protected void mousePressed(DrawableArea a, MouseEvent e)
  {
    Object study = chart.selectedFigureProperty().get();
    if (a instanceof Graph && getFigure() == null) {
      float price = chart.getInstrument().round(((Graph)a).getPriceForY(e.getY()));
      try { new OFAStrategy(chart.getChartContext(), OFASettings.get(), null, null, price, buy, false).placeOrders(); }
      catch (MWException ex) { chart.showWarning("TITLE_ORDER_REJECTED", ex.getMessage()); }
    }
    super.mousePressed(a, e);
    // The study the strategy follows stays the selected one
    if (study instanceof studies.OFAStudy) a.select((Figure)study, false);
  }
}
