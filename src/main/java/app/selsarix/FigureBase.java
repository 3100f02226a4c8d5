package app.selsarix;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.config.OverlaySettings;
import model.ComponentConfig;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.AnalysisComponent;
import com.melsanex.platform.ui.draw.component.graph.GraphPane;

/**
 * A figure drawn from bar data on a graph: a study or an instrument overlay. It keeps the bars
 * it is given and the visible range of them, its value range (for the price scale) and the pane it
 * draws in (its own panel, or the graph's main panel).
 */
public abstract class FigureBase extends AnalysisComponent
{
  protected Graph graph;
  protected OverlaySettings settings;
  protected List<Bar> bars;
  protected BarSize barSize;
  protected int firstIndex = 0, lastIndex = -1;
  protected double minValue = Double.NaN, maxValue = Double.NaN;
  /** True once the figure is prepared for drawing (range and paths worked out); cleared when they must be again. */
  protected boolean dirty = false;
  protected Point2D dragPoint;
  /** The pixel points of the figure's line, from the last layout. */
  protected List points = new ArrayList();
  private GraphPane pane;
  private int barOffset = 0;

  public FigureBase(ComponentConfig config, Graph graph)
  {
    super(config, graph);
    this.graph = graph;
    if (config instanceof OverlaySettings) settings = (OverlaySettings)config;
  }

  /** The settings the figure was made with. */
  public DataBean getSettingsBase() { return getModel(); }

  public GraphPane getPane() { return pane != null ? pane : graph == null ? null : graph.getMainPanel(); }
  public void setPane(GraphPane pane) { this.pane = pane; }

  /** Whether the figure is a study (rather than an instrument overlay). */
  public boolean isStudy() { return false; }
  public boolean isRealtime() { return true; }
  public boolean hasData() { return bars != null && !bars.isEmpty(); }
  public boolean affectsLayout() { return pane != null; }
  public boolean showsLabel() { return true; }
  public int getLabelWidth() { return 0; }
  public int getWidth() { return 0; }

  public int getBarOffset() { return barOffset; }
  public void setBarOffset(int offset) { barOffset = offset; }

  /** The order the figure is drawn in among the graph's figures. */
  public int getDrawOrder() { return 0; }

  public boolean isCompatibleWith(ChartSettings s) { return isActiveFor(s); }

  /** The instruments the figure reads bars of. */
  public List<MWInstrument> getInstruments()
  {
    List<MWInstrument> l = new ArrayList<>();
    MWInstrument i = settings != null ? settings.getInstrument() : graph == null ? null : graph.getInstrument3();
    if (i != null) l.add(i);
    return l;
  }

  public boolean containsInstrument(MWInstrument i) { return i != null && getInstruments().contains(i); }

  public List<Bar> getBars() { return bars; }

  /** Takes the bars and the visible range of them, and lays the figure out again. */
  public void setBars(List bars, BarSize barSize, int first, int last)
  {
    this.bars = bars;
    this.barSize = barSize;
    setVisibleRange(first, last);
  }

  public void setVisibleRange(int first, int last)
  {
    firstIndex = first;
    lastIndex = last;
    dirty = false;
    layoutFigures();
  }

  /** Recomputes the value range and the pixel points. */
  public void layoutFigures()
  {
    dirty = false;
    recalcLayout();
    refresh();
  }

  public double getMinValue() { return minValue; }
  public double getMaxValue() { return maxValue; }

  /** Adds the figure's values at the bar index to the hover information. */
  public void fillValues(Map map, int index) {}

  /** Recomputes the study from its bars. */
  public void updateStudy() { layoutFigures(); }
  public void resetStudy() { dirty = false; }

  /** Moves the figure's label to the position. */
  public void placeAt(int x, int y) { setPosition(x, y); }
  public void setPosition(int x, int y) { translate(x, y); }

  public void showSettingsDialog(Point p) {}
  public void reloadData() { dirty = false; }
  public void onInstrumentChanged() { reloadData(); }
  public void onAttach() {}
  public void onSelected(boolean selected) { setSelected(selected); }
  public void onFocusChanged(boolean focused) {}
  public void onPointerMoved(Point p) {}
  public void onPanelChanged() { layoutFigures(); }
  public void onSettingsChanged() { reloadData(); }

  // ---------- Drawing: prepared once, then painted ---------- //

  @Override
  protected void paintContents(java.awt.Graphics2D g)
  {
    if (!dirty) prepareDraw(g);
    paintFigure(g);
  }

  /** Works out what is drawn: the value range, then the paths. */
  protected void prepareDraw(java.awt.Graphics2D g)
  {
    recalcRange();
    rebuildPaths();
    dirty = true;
  }

  /** Paints the figure as prepared. */
  protected void paintFigure(java.awt.Graphics2D g) {}

  /** Paints the figure's content (also shifted, while it is dragged). */
  protected void drawContent(java.awt.Graphics2D g) { paintFigure(g); }

  @Override
  protected void paintAt(java.awt.Graphics2D g, Point2D p) { paintDrag(g, p); }

  /** Paints the figure dragged to the point. */
  protected void paintDrag(java.awt.Graphics2D g, Point2D p) {}

  protected void recalcRange() {}
  public void rebuildPaths() {}
  protected void updateLastValue() {}
  /** The layout changed (size, scale): the figure places itself again. */
  public void recalcLayout() {}
  /** The area that must be repainted for the figure. */
  protected java.awt.geom.Rectangle2D getDirtyRect() { return getBounds(); }

  // ---------- What the graph and tools ask of a bar figure ---------- //

  public java.awt.Color getLineColor() { return null; }
  public String getDescription() { return toString(); }
  /** Whether the figure draws one kind of bar whatever the chart's bar type. */
  public boolean isSingleBarType() { return false; }
  public boolean isSelectable() { return true; }
  public boolean isRemovable() { return true; }
  public boolean isDraggable() { return false; }
  /** The figure was dragged (dragPoint holds where to). */
  public void onDrag() {}
  public void onBarSizeChange(BarSize oldSize, BarSize newSize) { reloadData(); }
  /** A click on the figure; true when the figure took it. */
  public boolean handleClick(Point2D p) { return false; }
  /** The price scale the figure is drawn on, when it has its own. */
  public com.melsanex.platform.ui.draw.component.graph.PriceComponent getPriceComponent() { return null; }
  public MWInstrument getInstrument() { return graph == null ? null : graph.getInstrument3(); }
  public boolean containsPoint(double x, double y) { return contains(new Point2D.Double(x, y)); }

  /** The colours of the figure's value labels (the chart's theme). */
  public com.melsanex.platform.common.themes.ChartTheme getIndicatorTheme()
  {
    return graph == null ? com.melsanex.platform.common.themes.ChartTheme.getTheme() : graph.getTheme();
  }

  /** The prices of the bars the chart draws (bid, ask, mid or trade). */
  public com.melsanex.platform.sdk.common.Enums.BarData getBarData()
  {
    ChartSettings cs = graph == null ? null : graph.getSettings3();
    return cs == null ? com.melsanex.platform.sdk.common.Enums.BarData.PRICE : cs.getBarData();
  }

  /** A localized text. */
  public String getText(String key) { return com.melsanex.platform.common.Messages.getMessage(key); }
}
