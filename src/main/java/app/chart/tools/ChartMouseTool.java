/*
 * Turns mouse presses, drags, releases, moves, clicks, wheel scrolls and context-menu requests on
 * a composite chart panel into actions on its graphs. These actions cover selecting, copying,
 * moving and resizing figures, dragging horizontal and vertical guides, zooming the time axis,
 * stretching or shifting the price scale, and placing orders from order cursors. A press in
 * onPressStart sets the `mode` field; onDrag dispatches on it, and onRelease commits the result
 * and resets it to MODE_NONE along with the drag fields. onMove sets the cursor through
 * getCursorFor and keeps a snap indicator through findSnapTarget. The cursor shown decides which
 * order a click places through placeOrderAtPoint and submitOrderAt, and press timing lives in
 * lastClickTime and lastClickPoint.
 */
package app.chart.tools;

import app.config.KeyActionHandler;
import app.config.VisibilityRule;
import app.config.ActionRecorder;

import app.window.DialogHelper;
import app.window.LinkedWindow;
import app.window.ChartActions;

import app.ui.settings.ChartSettingsDialog;
import app.ui.settings.EditDataDialog;
import app.ui.settings.GuideSettingsDialog;

import app.selsarix.InstrumentOverlay;
import app.selsarix.StudyWrapper2;

import app.chart2.PriceGraph;
import app.chart2.StudyGraph;

import app.dom.OrderTicket;

import app.ui.fonts.UIUtil;

import com.melsanex.platform.databean.DataBean;

import app.anchor.AnchorPoint;

import com.melsanex.platform.ui.draw.Undo.UndoState;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.Tick2;

import app.geometry.GeometryUtils;

import app.analysis.AnalysisFigure;
import com.melsanex.platform.ui.draw.DataPoint;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.MWException;
import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.ui.fx.FxCursor;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.Cursor;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.MouseClick;
import com.melsanex.platform.common.Enums.OrderCombo;
import com.melsanex.platform.common.Enums.OrderCursor;
import com.melsanex.platform.common.Enums.PercentChangeBar;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.Enums.Visibility;
import com.melsanex.platform.common.Enums.WheelAction;
import com.melsanex.platform.common.OrderHelper;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.OrderPreset;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.ResizeType;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.CanvasSource;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Drawable;
import com.melsanex.platform.ui.draw.DrawActions;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.MouseHandler;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.ResizableFigure;
import com.melsanex.platform.ui.draw.component.graph.BarFigure;
import com.melsanex.platform.ui.draw.component.graph.Guide;
import com.melsanex.platform.ui.draw.component.graph.OrderLine;
import com.melsanex.platform.ui.draw.component.graph.PriceComponent;
import com.melsanex.platform.ui.draw.component.graph.SnapIndicator;
import com.melsanex.platform.ui.draw.component.graph.SubPanelGuide;
import com.melsanex.platform.ui.draw.component.graph.VerticalGuide;

import static com.melsanex.platform.common.Enums.Action.AUTO_ANALYZE;
import static com.melsanex.platform.common.Enums.Action.GROUP_STUDIES;
import static com.melsanex.platform.common.Enums.Action.LOCK_SCROLL;
import static com.melsanex.platform.common.Enums.Action.LOCK_STUDIES;
import static com.melsanex.platform.common.Enums.Action.PASTE;
import static com.melsanex.platform.common.Enums.Action.REDO;
import static com.melsanex.platform.common.Enums.Action.RESET_SPACE;
import static com.melsanex.platform.common.Enums.Action.SEMI_LOG;
import static com.melsanex.platform.common.Enums.Action.SHOW_CURSOR_DATA;
import static com.melsanex.platform.common.Enums.Action.SHOW_EXTENDED_DATA;
import static com.melsanex.platform.common.Enums.Action.SHOW_HIDDEN_COMPONENTS;
import static com.melsanex.platform.common.Enums.Action.SHOW_RANGE_OUTLINE;
import static com.melsanex.platform.common.Enums.Action.SHOW_VOLUME;
import static com.melsanex.platform.common.Enums.Action.SNAP_WAVE_POINTS;
import static com.melsanex.platform.common.Enums.Action.UNDO;
import static com.melsanex.platform.common.Enums.OrderAction.BUY;
import static com.melsanex.platform.common.Enums.OrderAction.SELL;
import static com.melsanex.platform.sdk.common.Enums.BarSizeType.CONSTANT_VOLUME;
import static com.melsanex.platform.sdk.common.Enums.BarSizeType.LINEAR;
import static com.melsanex.platform.sdk.common.Enums.BarSizeType.RANGE;
import static com.melsanex.platform.sdk.common.Enums.BarSizeType.RENKO;
import static com.melsanex.platform.sdk.common.Enums.BarSizeType.TICK;
import static com.melsanex.platform.sdk.common.Enums.IntervalType.DAY;
import static com.melsanex.platform.sdk.common.Enums.IntervalType.HOUR;
import static com.melsanex.platform.sdk.common.Enums.IntervalType.MONTH;
import static com.melsanex.platform.sdk.common.Enums.IntervalType.WEEK;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 * Mouse tool for the chart panels. Converts JavaFX mouse, scroll and context menu events into graph and figure actions.
 */
public class ChartMouseTool extends Tool implements DialogHelper, MouseHandler {
  /**
   * Values held in `mode`. onPressStart and selectAtPoint assign them, onDrag and onRelease
   * compare against them, and onRelease sets MODE_NONE again. They are only compared for equality,
   * so the gap before MODE_PRICE_TOP and MODE_PRICE_BOTTOM has no effect on ordering.
   */
  protected static final int MODE_NONE = 0;
  protected static final int MODE_RESIZE = 1;
  protected static final int MODE_DRAG = 2;
  protected static final int MODE_BOX_SELECT = 3;
  protected static final int MODE_MOVE_POINT = 4;
  protected static final int MODE_PRESS = 5;
  protected static final int MODE_MOVE_GRAPH = 6;
  protected static final int MODE_SCROLL = 7;
  protected static final int MODE_TIME_ZOOM = 8;
  protected static final int MODE_PRICE_DRAG = 9;
  protected static final int MODE_PRICE_TOP = 20;
  protected static final int MODE_PRICE_BOTTOM = 21;
  protected static final int MODE_GUIDE_Y = 10;
  protected static final int MODE_GUIDE_X = 11;

  // Angles in steps of pi/16, used to snap a resized line while Shift is held
  protected static final double[] ANGLE_STEPS = {-3.141592653589793, -2.945243112740431, -2.748893571891069,
      -2.552544031041707, -2.356194490192345, -2.1598449493429825, -1.9634954084936207, -1.7671458676442586,
      -1.5707963267948966, -1.3744467859455345, -1.1780972450961724, -0.9817477042468103, -0.7853981633974483,
      -0.5890486225480862, -0.39269908169872414, -0.19634954084936207, 0.0, 0.19634954084936207,
      0.39269908169872414, 0.5890486225480862, 0.7853981633974483, 0.9817477042468103, 1.1780972450961724,
      1.3744467859455345, 1.5707963267948966, 1.7671458676442586, 1.9634954084936207, 2.1598449493429825,
      2.356194490192345, 2.552544031041707, 2.748893571891069, 2.945243112740431, 3.141592653589793};

  /**
   * Where the current press began, or the shown snap target when this tool snaps. Box selection
   * keeps it as the fixed corner of the rectangle; endDrag sets it to null.
   */
  protected Point2D dragStart;
  /**
   * Current interaction chosen at press time. It selects the onDrag branch and the commit step in
   * onRelease.
   */
  protected int mode;

  /**
   * Handle of a drawing found under the press. onDrag moves it in MODE_RESIZE, and onRelease ends
   * and clears it. findSnapTarget skips data points owned by it, so a dragged point never snaps
   * onto itself.
   */
  private ResizePoint resizeFigurePoint;
  /** The state of the drawing whose handle is dragged, before the drag (recorded as a change when it differs after). */
  private edits.ComponentEdit resizeEdit;
  /**
   * Handle of a selected StudyWrapper2 found under the press. It is used together with
   * resizeFigure, and both are cleared on release.
   */
  private com.melsanex.platform.sdk.draw.ResizePoint resizePoint;
  private StudyWrapper2 resizeFigure;
  /**
   * Time in milliseconds of the last press that onMouseDown recorded, or 0 after clearClickState.
   * Because 0 makes the next interval huge, no multi-click is detected after a reset.
   */
  private long lastClickTime;
  /**
   * Point of that press. It is set together with lastClickTime, so it is non-null whenever the
   * interval test in onMouseDown passes.
   */
  private Point lastClickPoint;

  /**
   * Snap target found by onMove. onPressStart uses its coordinates as the drag start.
   */
  protected SnapTarget snapTarget;
  /**
   * Figure added to the graph to mark the snap point. findSnapTarget replaces it, and
   * clearSnapIndicator removes it from its canvas.
   */
  protected SnapIndicator snapIndicator;
  /**
   * Bar highlighted together with the snap indicator. Its highlight is switched off when the
   * indicator is cleared.
   */
  private BarFigure snapGraphic;

  /**
   * Composite chart this tool works on. destroy sets it to null.
   */
  protected CompositeGraph panel;
  /**
   * Last pointer x or y in the time-zoom and price-scale drags. Each drag step measures its
   * movement from here, and -1 means no drag has started.
   */
  protected int dragX=-1, dragY=-1;
  /**
   * Crosshair key of the guide being dragged in MODE_GUIDE_X or MODE_GUIDE_Y. onRelease uses it to
   * find the guide whose value is committed.
   */
  private String dragLabel = null;
  /**
   * Pixels per visible bar, taken when a time-axis zoom starts and passed to zoomToBar on each
   * step.
   */
  private double pixelsPerBar=0;
  /**
   * First visible bar at the start of a time-axis zoom. It is the reference bar for every
   * zoomToBar call until release.
   */
  private Bar dragBarRef;
  /**
   * onMouseClicked sets this to true. A single-click order scheduled by onMouseDown first sets it
   * to false, then checks it when its delay ends. A click handled in between therefore cancels
   * that order.
   */
  private boolean suppressClick = false;

  /**
   * Price component under the press in the three price-scale modes. Its min and max are changed
   * during the drag, and onRelease clears it.
   */
  private PriceComponent priceScaleHandle;

  /**
   * While true, onMove leaves the cursor unchanged. onExit, onPressStart (through stopScrolling)
   * and onRelease set it to false.
   */
  protected boolean scrolling = false;
  /**
   * Cursor used when no other cursor applies. getCursorFor returns it and resetCursor applies it.
   */
  protected Cursor defaultCursor = Cursor.DEFAULT;

  /**
   * Keeps its own reference to the panel besides handing it to Tool, because the handlers below
   * use the CompositeGraph methods.
   */
  public ChartMouseTool(CompositeGraph panel) {
    super(panel);
    this.panel = panel;
  }

  /**
   * Same as above with a chosen default cursor. A null value is replaced by Cursor.DEFAULT in
   * resetCursor, but getCursorFor returns it unchanged.
   */
  public ChartMouseTool(CompositeGraph panel, Cursor defaultCursor) {
    super(panel);
    this.panel = panel;
    this.defaultCursor = defaultCursor;
  }

  /**
   * Drops the references to the panel, snap figures and drag state. Afterwards refreshCursor,
   * applyWindowCursor, canTrade and isTradingReady see a null panel and return early or false.
   */
  @Override
  public void destroy() {
    super.destroy();
    panel = null;
    dragBarRef = null;
    snapIndicator = null;
    snapGraphic = null;
    snapTarget = null;
    dragLabel = null;
    resizeFigurePoint = null;
    resizePoint = null;
  }

  /**
   * Puts the default cursor back on the FX thread.
   */
  @Override
  public void deactivate() {
    resetCursor();
  }

  /**
   * Does nothing while a press-drag is in progress. busy is set by onPressStart and cleared by
   * onRelease, onFigureClick or endDrag. Otherwise it applies the cursor computed for the pointer
   * position.
   */
  @Override
  public void onMousePressed(MouseEvent e) {
    if (busy) return;
    FxCursor c = getCursorFor(e);
    applyCursor(c);
  }
  
  /**
   * Stops scrolling state and removes any snap marker when the pointer leaves the area.
   */
  @Override
  public void onExit() {
    scrolling = false;
    clearSnapIndicator();
  }

  /**
   * When the revert-to-default-tool setting is off, or the panel is gone, only the default cursor
   * is restored. Otherwise the owning window's chart tool is switched to the configured default
   * tool.
   */
  protected void refreshCursor() {
    if (!AppSettings.isRevertToDefaultTool() || panel == null) {
      resetCursor();
      return;
    }
    applyWindowCursor();
  }

  protected void applyWindowCursor() {
    if (panel == null) return;
    // The scene window is expected to be a LinkedWindow. Setting its chart panel's tool property
    // swaps the active tool.
    LinkedWindow wnd = (LinkedWindow)panel.getContext().getScene().getWindow();
    wnd.getChartPanel().toolProperty().set(AppSettings.getDefaultTool());
  }

  /**
   * The checks run in order, and the first match returns. A click on a price-scale panel resets
   * the price range. A crosshair-labelled line opens guide settings or toggles an indicator line.
   * A hit figure gets its edit or double-click action, a bar opens the data editor, and a study
   * graph opens its settings. On the time axis a click edits a guide or resets the bar width. Last
   * come order placement and the chart settings dialog.
   */
  @Override
  public void onMouseClicked(MouseEvent e) {
    // Clears the press history so the next press is not treated as a second click.
    clearClickState();
    DrawableArea g = getGraphAt(e);
    final Point pt = new Point((int)e.getX(), (int)e.getY());
    // Cancels any single-click order that onMouseDown scheduled and that has not fired yet.
    suppressClick = true;

    // Only the price-scale panel of a scrollable price graph takes this branch.
    if (g instanceof PriceGraph && ((PriceGraph)g).isOnPanel(pt) && ((PriceGraph)g).isScrollable()) {
      PriceGraph pg = (PriceGraph)g;
      PriceComponent s;
      
      // The component under the point has its min and max set to zero before the range is
      // refreshed below.
      s = pg.getPriceComponent(pt);
      s.setMinValue(0D);
      s.setMaxValue(0D);
      // The main panel is recalculated by toggling autoscale, otherwise the overlays that own this component are updated
      if(s != pg.getMainPanel()) {
        List<InstrumentOverlay> streams = pg.getOverlays();
        for(InstrumentOverlay stream : streams){
          PriceComponent ss = stream.getPriceComponent();
          if(ss == s)
            stream.updateRange();
        }
        panel.redrawAll();
      } else {
        // Autoscale is forced on for a single redraw and then set back, so the user's setting
        // survives while the main range is rebuilt.
        boolean autoscale = pg.isAutoScale();
        pg.setAutoScale(true);
        panel.redrawAll();
        pg.setAutoScale(autoscale);
      }
      return;
    }
    
    if(g instanceof Graph) {
      Graph graph = (Graph)g;
      // A non-empty key means the click hit a labelled crosshair line on this graph.
      String key = graph.getTooltipTextFor(pt, "crosshair");
      if(!CollectionUtil.isEmpty(key)) {
        // For a guide, a modal settings dialog opens. A sub-panel guide is removed from the graph
        // once the dialog closes. Any exception is printed, and the click ends either way.
        if(graph.hasHorizontalRule(key)) {
          Guide rule = graph.getHorizontalRule(key);
          try {
            new GuideSettingsDialog(graph, rule).showAndWait();
            if(rule instanceof SubPanelGuide)
              graph.removeSubPanel((SubPanelGuide)rule);
          } catch(Exception ex) {
            ex.printStackTrace();
          }
          return;
        }

        // Keys that carry indicator info are left alone, and other keys are toggled in the
        // indicator key set. The indicator lines are then rebuilt from the ticker and repainted in
        // both cases.
        if(graph.getIndicatorInfo(key) == null) {
          if(graph.hasIndicatorKey(key))
            graph.removeIndicatorKey(key);
          else
            graph.addIndicatorKey(key);
        }
        graph.updateIndicatorLinesFromTicker();
        graph.repaintAll();
        return;
      }
    }

    // Graphs test against their chart bounds; other areas use their whole bounds. figs stays empty
    // when the point is outside them.
    Rectangle b = g.getBounds();
    if(g instanceof Graph)
      b = ((Graph)g).getChartBounds();
    List<Figure> figs = new ArrayList<Figure>();

    if(b != null && b.contains(pt)) {
      // Selecting with toggle false replaces the selection with whatever is under the point.
      g.selectAtPoint(pt, false);
      figs = g.findFiguresAt(pt);
      if (!CollectionUtil.isEmpty(figs)) {
        // Only the first hit figure is used. An instrument overlay with a bar shape under the
        // point opens the data editor for that bar. Any other figure, or an overlay with no shape
        // there, gets onDoubleClick.
        Figure fig = figs.get(0);
        if(fig instanceof InstrumentOverlay) {
          BarFigure graphic = ((InstrumentOverlay)fig).findShapeAt(pt.x, pt.y);
          if(graphic != null) {
            new EditDataDialog(panel, graphic.getPriceComponent(), graphic.getLineColor()).show();
            return;
          }
        }

        fig.onDoubleClick(pt);
        return;
      }

      // When no figure is hit, a bar in a price graph opens the data editor. A study graph opens
      // its settings for any click inside its chart bounds.
      if(g instanceof PriceGraph) { // see if we selected a bar
        Drawable fig = g.findFigureAt(pt);
        if (fig instanceof BarFigure) {
          BarFigure graphic = (BarFigure)fig;
          new EditDataDialog(panel, graphic.getPriceComponent(), graphic.getLineColor()).show();
          return;
        }

      } else if(g instanceof StudyGraph) {
        GlobalActions.editGraphSettings((StudyGraph)g);
        return;
      }
    }

    if(!(g instanceof Graph)) return;

    Graph gg = (Graph)g;
    // On the time axis a guide under x opens its settings. Otherwise the bar width is set to 8
    // unless it already is, so the click resets zoom.
    if(gg.isOnTimeAxis(pt)) {
      try {
        String key = gg.getTimeAxis().getCrosshairAt(pt.x, "crosshair");
        if(panel.hasMarker(key)) {
          VerticalGuide rule = panel.getGuide(key);
          new GuideSettingsDialog(gg, rule).show();
          return;
        }
      } catch(Exception ex) {
        ex.printStackTrace();
      }
      if(panel.getBarWidth()==8) return;
      panel.setBarWidth(8);
      return;
    }

    // The submit setting is tested before the dialog setting. With both set to double click, the
    // order is sent directly (submit true) and no ticket opens. This branch does not return, so
    // the chart settings check below still runs.
    if (AppSettings.isChartTradingEnabled() && canTrade() && isOrderCursor(shownCursor(g))) {
      if (AppSettings.getSubmitOrderClick() == MouseClick.DOUBLE_CLICK) {
        placeOrderAtPoint(gg, pt, shownCursor(g), true);
      } else if (AppSettings.getOrderDialogClick() == MouseClick.DOUBLE_CLICK) {
        placeOrderAtPoint(gg, pt, shownCursor(g), false);
      }
    }

    // The chart settings dialog opens only when no figure was hit and the point is neither in the
    // main panel nor on the time axis.
    if(CollectionUtil.isEmpty(figs) && !gg.isMainPanelPoint(pt) && !gg.isOnTimeAxis(pt))
       new ChartSettingsDialog(panel).show();     
  }

  /**
   * Compares by identity with each OrderCursor's cursor. Only those exact cursor objects count as
   * order cursors.
   */
  private boolean isOrderCursor(FxCursor kind) {
    for (OrderCursor cursor : OrderCursor.values()) {
      if (kind == cursor.get())
        return true;
    }
    return false;
  }

  /**
   * Right click either places an order or builds a menu for one region. The main panel gets
   * trading, alert, guide and indicator-line items. The time axis gets vertical guide items. With
   * no selection the general chart menu is built, and otherwise a menu for the selected figures.
   * Each region shows its menu and returns.
   */
  @Override
  public void showContextMenu(MouseEvent e) {
    Point pt = new Point((int)e.getX(), (int)e.getY());
    DrawableArea g = getGraphAt(e);
    // Selecting first makes the selection-dependent branches below see the figure under the
    // pointer.
    g.selectAtPoint(pt, false);
    if(!(g instanceof Graph)) return;
    
    Graph graph = (Graph)g;
    ChartActions chtActions = ((LinkedWindow)panel.getScene().getWindow()).getChartPanel();
    MWInstrument ins = graph.getInstrument();
    // A right-click order setting takes priority over any menu. Submit is tested before the order
    // dialog, and the menu is not shown in either case.
    if (AppSettings.isChartTradingEnabled() && canTrade() && isOrderCursor(shownCursor(graph))) {
      if (AppSettings.getSubmitOrderClick() == MouseClick.RIGHT_CLICK) {
        placeOrderAtPoint(graph, pt, shownCursor(graph), true);
        return;
      } else if (AppSettings.getOrderDialogClick() == MouseClick.RIGHT_CLICK) {
        placeOrderAtPoint(graph, pt, shownCursor(graph), false);
        return;
      }
    }

    ContextMenu popup = new ContextMenu();
    Menu temp;

    if (graph.isMainPanelPoint(pt)) {
      if (canTrade() && graph instanceof PriceGraph) {
        Account act = panel.getContext().getAccount();
        PriceGraph tradeGraph = (PriceGraph) graph;
        // The price at the pointer is captured once when the menu opens. Each trade item later
        // uses it, so the order goes at the place where the menu was opened, not where the item is
        // clicked.
        float pxPrice = (float)tradeGraph.getPriceForY(pt.y);

        temp = addSubMenu(popup, "LBL_TRADE");
        addOrderItem(temp, OrderCombo.LIMIT, tradeGraph, pxPrice);
        // Stop-limit is only offered when plain stop orders are also supported for this account.
        if (ServiceHome.supportsStopOrders(act)) {
          addOrderItem(temp, OrderCombo.STOP, tradeGraph, pxPrice);
          if (ServiceHome.supportsStopLimitOrders(act))
            addOrderItem(temp, OrderCombo.STOP_LIMIT, tradeGraph, pxPrice);
        }
        addOrderItem(temp, OrderCombo.MARKET, tradeGraph, pxPrice);
        if (ServiceHome.supportsTrailOrders(act))
          addOrderItem(temp, OrderCombo.TRAIL, tradeGraph, pxPrice);

        // Trailing-limit support is queried once and decides four of the bracket items below.
        boolean supportsTrailLmt = ServiceHome.supportsTrailLimitOrders(act);
        addSeparator(temp);
        addOrderItem(temp, OrderCombo.LIMIT_S, tradeGraph, pxPrice);
        if (supportsTrailLmt)
          addOrderItem(temp, OrderCombo.LIMIT_T, tradeGraph, pxPrice);
        addOrderItem(temp, OrderCombo.STOP_S, tradeGraph, pxPrice);
        if (supportsTrailLmt)
          addOrderItem(temp, OrderCombo.STOP_T, tradeGraph, pxPrice);

        addSeparator(temp);
        addOrderItem(temp, OrderCombo.LIMIT_SL, tradeGraph, pxPrice);
        if (supportsTrailLmt)
          addOrderItem(temp, OrderCombo.LIMIT_TL, tradeGraph, pxPrice);
        addOrderItem(temp, OrderCombo.STOP_SL, tradeGraph, pxPrice);
        if (supportsTrailLmt)
          addOrderItem(temp, OrderCombo.STOP_TL, tradeGraph, pxPrice);

        addSeparator(temp);
        addOrderItem(temp, OrderCombo.OCO_LIMIT_STOP, tradeGraph, pxPrice);
        addOrderItem(temp, OrderCombo.OCO_LIMIT, tradeGraph, pxPrice);
        addOrderItem(temp, OrderCombo.OCO_STOP, tradeGraph, pxPrice);
      }

      if (FeatureFlags.isAlertsEnabled()) {
        // The alert price is taken from the pointer y at the time the item is chosen, which is
        // still the captured point pt.
        addItem(popup, Action.CREATE_ALERT, ev -> GlobalActions.addAlertAt(graph, graph.getPriceForY(pt.y)));
        chtActions.addListItems(popup.getItems(), Action.CANCEL_ALERTS);
      }

      // Key of the horizontal line under the pointer. rule is null when that key is no guide.
      String key = graph.getTooltipTextFor(pt, "crosshair");
      final Guide rule = graph.getHorizontalRule(key);

      addItem(popup, "ADD_HORIZONTAL_GUIDE", ev -> {
        // Draws random numeric keys until one is not already a horizontal rule. The guide is added
        // between beginChange and endChange, so it is recorded as one change.
        String key2 = ""+CollectionUtil.randomInt(0, 10000);
        while(graph.hasHorizontalRule(key2))
          key2 = ""+CollectionUtil.randomInt(0, 10000);
        ActionRecorder model = graph.getDataModel();
        model.beginChange();
        model.addGuide(new KeyActionHandler(key2, graph.getPriceForY(pt.y)));
        model.endChange();
      });

      // Duplicate, properties and remove are offered only for guides that have an action. Removal
      // goes through the data model by that action.
      if(rule != null && rule.getAction() != null) {
        addItem(popup, "DUPLICATE_GUIDE", ev -> GlobalActions.duplicateGuide(graph, rule));
        addItem(popup, "GUIDE_PROPERTIES", ev -> new GuideSettingsDialog(graph, rule).show());
        addItem(popup, "REMOVE_GUIDE", ev -> {
          ActionRecorder model = graph.getDataModel();
          model.beginChange();
          model.removeGuide(rule.getAction());
          model.endChange();
        });

      }

      if(graph.hasGuides()) {
        addItem(popup, "REMOVE_ALL_GUIDES", ev -> GlobalActions.removeAllGuides(graph));
      }
      
      // A labelled line that is not a guide gets a check item. It reflects and toggles its
      // indicator line, then rebuilds the lines and repaints.
      if(rule==null && !CollectionUtil.isEmpty(key)) {
        addCheckItem(popup, "SHOW_IND_LINE", graph.hasIndicatorKey(key), ev-> {
          if(graph.hasIndicatorKey(key))
            graph.removeIndicatorKey(key);
          else
            graph.addIndicatorKey(key);
          graph.updateIndicatorLinesFromTicker();
          graph.repaintAll();
        });
      }
      
      if(!graph.getIndicatorKeys().isEmpty()) {
        addItem(popup, "CLEAR_IND_LINES", ev -> {
          graph.clearIndicatorKeys();
          graph.updateIndicatorLinesFromTicker();
          graph.repaintAll();
        });
      }
      
      UIUtil.showContextMenu(popup, graph.getCanvas(), e);
      return;
    }

    // Time-axis menu. The vertical guide is stored in the main graph's data model, whichever graph
    // was clicked.
    if(graph.isOnTimeAxis(pt)) {
      String key = graph.getTimeAxis().getCrosshairAt(pt.x, "crosshair");
      addItem(popup, "ADD_VERTICAL_GUIDE", ev -> {
        String key2 = ""+CollectionUtil.randomInt(0, 10000);
        while(panel.hasMarker(key2))
          key2 = ""+CollectionUtil.randomInt(0, 10000);

        // The time under the pointer becomes the guide's value. The guide is created with
        // setVisible(false) before it is added.
        long time = graph.getTimeAxis().getTimeAt(pt.x);
        KeyActionHandler rule = new KeyActionHandler(key2, time);
        rule.setVisible(false);

        ActionRecorder model = panel.getMainGraph().getDataModel();
        model.beginChange();
        model.addGuide(rule);
        model.endChange();
      });

      if(!CollectionUtil.isEmpty(key)) {
        // The existing guide is looked up on the panel by the crosshair key at x. Its removal is
        // recorded in this graph's data model.
        final Guide rule = panel.getGuide(key);
        if(rule != null && rule.getAction() != null) {
          addItem(popup, "DUPLICATE_GUIDE", ev -> GlobalActions.duplicateGuide(graph, rule));
          addItem(popup, "GUIDE_PROPERTIES", ev -> new GuideSettingsDialog(graph, rule).show());
          addItem(popup, "REMOVE_GUIDE", ev -> {
            ActionRecorder model = graph.getDataModel();
            model.beginChange();
            model.removeGuide(rule.getAction());
            model.endChange();
          });
        }
      }

      if(graph.hasGuides()) {
        addItem(popup, "REMOVE_ALL_GUIDES", ev -> GlobalActions.removeAllGuides(graph));
      }
      
      UIUtil.showContextMenu(popup, graph.getCanvas(), e);
      return;
    }

    // With no selected figures the general chart menu is built.
    if(CollectionUtil.isEmpty(graph.getSelectedFigures())) {
      BarSize bs = graph.getSettings().getBarSize();
      final BarFigure fig = graph.getBarComponentAt(pt.x);
      // Bar editing needs a bar under x, the pointer on that bar itself, and a linear bar size.
      // Deleting asks for confirmation first.
      if (fig != null && fig.isOnBar(pt) && bs != null && bs.isLinear()) {
        addItem(popup, "EDIT_BAR", ev -> new EditDataDialog(panel, fig.getPriceComponent(), fig.getLineColor()).show());
        addItem(popup, "DELETE_BAR", ev -> ((DialogHelper)panel).getOwnerWindow().showConfirm("TITLE_CONFIRM_REMOVE_BAR", "MSG_CONFIRM_REMOVE_BAR", 
            ok -> GlobalActions.removeBar(panel, fig.getPriceComponent(), fig.getLineColor(), true)));
        addSeparator(popup);
      }

      if(graph instanceof StudyGraph) {
        addItem(popup, "LBL_EDIT", ev -> GlobalActions.editGraphSettings((StudyGraph)graph));
        addItem(popup, "REMOVE_GRAPH", ev -> GlobalActions.removeGraph((StudyGraph)graph));
      }

      addItem(popup, "CHART_SETTINGS", Icon.PREFERENCES, ev -> new ChartSettingsDialog(panel).show());
      addItem(popup, "EDIT_INSTRUMENT", ev -> GlobalActions.editInstrument(graph.getInstrument()));
      // The bar-size submenus appear only when the service allows changing the bar size of this
      // instrument.
      if (ServiceHome.canChangeBarSize(getInstrument())) {
        // On a percent-change chart the reference bar can be the first bar, the last bar, or the
        // bar under the pointer. The last choice is offered only if a bar exists at x, and it
        // passes that bar's time.
        if (graph.isPercentChart() && graph.getSettings().getBarType() == BarType.PERCENT_CHANGE) {
          temp = addSubMenu(popup, "LBL_PERCENT_CHANGE");
          addItem(temp, "PC_FIRST_BAR", ev -> panel.setScaling(PercentChangeBar.FIRST_BAR, 0));
          final Bar bar = graph.getStudyBar(pt.x);
          if (bar != null)
            addItem(temp, "PC_THIS_BAR", ev -> panel.setScaling(PercentChangeBar.SPECIFIC_BAR, bar.getTime()));
          addItem(temp, "PC_LAST_BAR", ev -> panel.setScaling(PercentChangeBar.LAST_BAR, 0));
        }

        // Each addBarSizeItem entry is shown checked when it is the panel's current bar size.
        temp = addSubMenu(popup, "LBL_BAR_SIZE");
        addBarSizeItem(temp, BarSize.getBarSize(1));
        addBarSizeItem(temp, BarSize.getBarSize(2));
        addBarSizeItem(temp, BarSize.getBarSize(3));
        addBarSizeItem(temp, BarSize.getBarSize(5));
        addBarSizeItem(temp, BarSize.getBarSize(10));
        addBarSizeItem(temp, BarSize.getBarSize(15));
        addBarSizeItem(temp, BarSize.getBarSize(20));
        addBarSizeItem(temp, BarSize.getBarSize(30));
        addBarSizeItem(temp, BarSize.getBarSize(40));
        addBarSizeItem(temp, BarSize.getBarSize(45));
        addBarSizeItem(temp, BarSize.getBarSize(LINEAR, HOUR, 1));
        addBarSizeItem(temp, BarSize.getBarSize(90));
        addBarSizeItem(temp, BarSize.getBarSize(LINEAR, HOUR, 2));
        addBarSizeItem(temp, BarSize.getBarSize(LINEAR, HOUR, 3));
        addBarSizeItem(temp, BarSize.getBarSize(LINEAR, HOUR, 4));
        addBarSizeItem(temp, BarSize.getBarSize(LINEAR, HOUR, 5));
        addBarSizeItem(temp, BarSize.getBarSize(LINEAR, HOUR, 6));
        addBarSizeItem(temp, BarSize.getBarSize(LINEAR, HOUR, 8));
        addBarSizeItem(temp, BarSize.getBarSize(LINEAR, HOUR, 10));
        addBarSizeItem(temp, BarSize.getBarSize(LINEAR, HOUR, 12));
        addBarSizeItem(temp, BarSize.getBarSize(LINEAR, DAY, 1));
        addBarSizeItem(temp, BarSize.getBarSize(LINEAR, DAY, 2));
        addBarSizeItem(temp, BarSize.getBarSize(LINEAR, DAY, 3));
        addBarSizeItem(temp, BarSize.getBarSize(LINEAR, WEEK, 1));
        addBarSizeItem(temp, BarSize.getBarSize(LINEAR, MONTH, 1));

        // Tick intervals need both tick data support for the instrument and the advanced-bars
        // flag.
        if(ServiceHome.supportsTickData(ins) && FeatureFlags.isAdvancedBarsEnabled()) {
          temp = addSubMenu(popup, "LBL_TICK_INTERVAL");
          addBarSizeItem(temp, BarSize.getBarSize(TICK, 1));
          addBarSizeItem(temp, BarSize.getBarSize(TICK, 10));
          addBarSizeItem(temp, BarSize.getBarSize(TICK, 50));
          addBarSizeItem(temp, BarSize.getBarSize(TICK, 100));
          addBarSizeItem(temp, BarSize.getBarSize(TICK, 150));
          addBarSizeItem(temp, BarSize.getBarSize(TICK, 200));
          addBarSizeItem(temp, BarSize.getBarSize(TICK, 250));
          addBarSizeItem(temp, BarSize.getBarSize(TICK, 300));
          addBarSizeItem(temp, BarSize.getBarSize(TICK, 400));
          addBarSizeItem(temp, BarSize.getBarSize(TICK, 500));
        }

        // Volume intervals need the advanced-bars flag and volume support for the instrument.
        if(FeatureFlags.isAdvancedBarsEnabled() && ServiceHome.supportsVolume(ins)) {
          temp = addSubMenu(popup, "LBL_VOLUME_INTERVAL");
          addBarSizeItem(temp, BarSize.getBarSize(CONSTANT_VOLUME, 50));
          addBarSizeItem(temp, BarSize.getBarSize(CONSTANT_VOLUME, 100));
          addBarSizeItem(temp, BarSize.getBarSize(CONSTANT_VOLUME, 500));
          addBarSizeItem(temp, BarSize.getBarSize(CONSTANT_VOLUME, 1000));
          addBarSizeItem(temp, BarSize.getBarSize(CONSTANT_VOLUME, 5000));
          addBarSizeItem(temp, BarSize.getBarSize(CONSTANT_VOLUME, 10000));
          addBarSizeItem(temp, BarSize.getBarSize(CONSTANT_VOLUME, 25000));
          addBarSizeItem(temp, BarSize.getBarSize(CONSTANT_VOLUME, 50000));
          addBarSizeItem(temp, BarSize.getBarSize(CONSTANT_VOLUME, 75000));
          addBarSizeItem(temp, BarSize.getBarSize(CONSTANT_VOLUME, 100000));
          addBarSizeItem(temp, BarSize.getBarSize(CONSTANT_VOLUME, 250000));
          addBarSizeItem(temp, BarSize.getBarSize(CONSTANT_VOLUME, 500000));
          addBarSizeItem(temp, BarSize.getBarSize(CONSTANT_VOLUME, 750000));
          addBarSizeItem(temp, BarSize.getBarSize(CONSTANT_VOLUME, 1000000));
        }

        if(FeatureFlags.isRangeBarsEnabled()) {
          temp = addSubMenu(popup, "LBL_RANGE_INTERVAL");
          addBarSizeItem(temp, BarSize.getBarSize(RANGE, 1));
          addBarSizeItem(temp, BarSize.getBarSize(RANGE, 2));
          addBarSizeItem(temp, BarSize.getBarSize(RANGE, 3));
          addBarSizeItem(temp, BarSize.getBarSize(RANGE, 4));
          addBarSizeItem(temp, BarSize.getBarSize(RANGE, 5));
          addBarSizeItem(temp, BarSize.getBarSize(RANGE, 6));
          addBarSizeItem(temp, BarSize.getBarSize(RANGE, 7));
          addBarSizeItem(temp, BarSize.getBarSize(RANGE, 8));
          addBarSizeItem(temp, BarSize.getBarSize(RANGE, 9));
          addBarSizeItem(temp, BarSize.getBarSize(RANGE, 10));
          addBarSizeItem(temp, BarSize.getBarSize(RANGE, 13));
          addBarSizeItem(temp, BarSize.getBarSize(RANGE, 15));
          addBarSizeItem(temp, BarSize.getBarSize(RANGE, 20));
          addBarSizeItem(temp, BarSize.getBarSize(RANGE, 21));
          addBarSizeItem(temp, BarSize.getBarSize(RANGE, 25));
          addBarSizeItem(temp, BarSize.getBarSize(RANGE, 30));
          addBarSizeItem(temp, BarSize.getBarSize(RANGE, 34));
        }

        if(FeatureFlags.isRenkoBarsEnabled()) {
          temp = addSubMenu(popup, "LBL_RENKO_INTERVAL");
          addBarSizeItem(temp, BarSize.getBarSize(RENKO, 1));
          addBarSizeItem(temp, BarSize.getBarSize(RENKO, 2));
          addBarSizeItem(temp, BarSize.getBarSize(RENKO, 3));
          addBarSizeItem(temp, BarSize.getBarSize(RENKO, 4));
          addBarSizeItem(temp, BarSize.getBarSize(RENKO, 5));
          addBarSizeItem(temp, BarSize.getBarSize(RENKO, 6));
          addBarSizeItem(temp, BarSize.getBarSize(RENKO, 7));
          addBarSizeItem(temp, BarSize.getBarSize(RENKO, 8));
          addBarSizeItem(temp, BarSize.getBarSize(RENKO, 9));
          addBarSizeItem(temp, BarSize.getBarSize(RENKO, 10));
          addBarSizeItem(temp, BarSize.getBarSize(RENKO, 13));
          addBarSizeItem(temp, BarSize.getBarSize(RENKO, 15));
          addBarSizeItem(temp, BarSize.getBarSize(RENKO, 20));
          addBarSizeItem(temp, BarSize.getBarSize(RENKO, 21));
          addBarSizeItem(temp, BarSize.getBarSize(RENKO, 25));
          addBarSizeItem(temp, BarSize.getBarSize(RENKO, 30));
          addBarSizeItem(temp, BarSize.getBarSize(RENKO, 34));
        }
      }

      if(FeatureFlags.isTemplatesEnabled())
        GlobalActions.addTemplateMenu(addSubMenu(popup, "LBL_TEMPLATE"), panel);
      
      if(FeatureFlags.isChartLinkEnabled())
        GlobalActions.addChartLinkMenu(addSubMenu(popup, "LBL_CHART_LINK"), (LinkedWindow)((DialogHelper)panel).getOwnerWindow());

      // A percent chart gets the study menu and a chart with more than a single line gets the
      // overlay menu. A single-line chart gets neither.
      if(graph.isPercentChart()) {
        GlobalActions.addStudyMenu(addSubMenu(popup, "LBL_ADD_STUDY").getItems(), ins, panel.getBarSize());
      } else if(!graph.isSingleLine()) {
        GlobalActions.addGraphStudyMenu(addSubMenu(popup, "LBL_ADD_OVERLAY"), graph);
      }

      Menu toolsMenu = addSubMenu(popup, "LBL_TOOLS");
      toolsMenu.getItems().setAll(GlobalActions.buildToolMenuItems(chtActions.toolProperty()));

      // Ticket, cancel-all and reload items only when canTrade passes. Reloads run as background
      // tasks.
      if (canTrade()) {
        temp = addSubMenu(popup, "LBL_TRADE");
        addItem(temp, "BUY_TICKET", ev -> OrderHelper.openNewOrderDialog(panel.getTicker(), BUY, panel.getContext()));
        addItem(temp, "SELL_TICKET", ev -> OrderHelper.openNewOrderDialog(panel.getTicker(), SELL, panel.getContext()));
        addItem(temp, "CANCEL_ALL", ev -> OrderHelper.cancelAllOrders(ins, panel.getContext().getAccount(), graph));
        addItem(temp, "RELOAD_ORDERS", Icon.REFRESH, ev -> CommonContext.addTask(() -> OrderDirectory.refreshOrders()));
        addItem(temp, "RELOAD_TRADE_HISTORY", Icon.REFRESH, ev -> CommonContext.addTask(() -> ServiceHome.reloadTradeHistory()));
      }

      chtActions.addListItems(addSubMenu(popup, "LBL_EDIT").getItems(), UNDO, REDO, Action.TB_SEPARATOR, PASTE);
      temp = addSubMenu(popup, "LBL_VIEW");
      chtActions.addListItems(temp.getItems(), SEMI_LOG, SHOW_CURSOR_DATA, SHOW_HIDDEN_COMPONENTS, SNAP_WAVE_POINTS, AUTO_ANALYZE, LOCK_SCROLL, LOCK_STUDIES, GROUP_STUDIES);

      // bs is read from the settings earlier and may be null there; it is checked before use.
      if(FeatureFlags.isEnabled(Feature.TICK)) {
        if(bs != null && (bs.isRange() || bs.isRenko() || bs.isHybridRenko()))
          chtActions.addListItems(temp.getItems(), SHOW_RANGE_OUTLINE);
      }
      
      if(ServiceHome.supportsVolume(ins))
        chtActions.addListItems(temp.getItems(), SHOW_VOLUME);
      chtActions.addListItems(temp.getItems(), RESET_SPACE);

      if (ins.isExtendedDataSupported())
        chtActions.addListItems(popup.getItems(), SHOW_EXTENDED_DATA);
      chtActions.addListItems(popup.getItems(), Action.CLEAR_DATA);

      // A study graph also gets its own submenu. Move up and move down are offered only when the
      // panel allows them.
      if(graph instanceof StudyGraph) {
        addSeparator(popup);
        temp = addSubMenu(popup, "LBL_GRAPH");
        addItem(temp, "EDIT_STUDY", ev -> GlobalActions.editGraphSettings((StudyGraph)graph));
        if (panel.canMoveUp(graph))
          addItem(temp, "MOVE_GRAPH_UP", ev -> GlobalActions.moveGraphUp(graph));
        if (panel.canMoveDown(graph))
          addItem(temp, "MOVE_GRAPH_DOWN", ev -> GlobalActions.moveGraphDown(graph));
        addItem(temp, "REMOVE_GRAPH", ev -> GlobalActions.removeGraph((StudyGraph)graph));
      }

      UIUtil.showContextMenu(popup, graph.getCanvas(), e);
      return;
    }

    // From here a selection exists. Each flag starts true and is cleared by any selected figure
    // that lacks that ability, so an item is shown only when all selected figures support it.
    // Visibility also starts from the feature flag, and any order line turns it off.
    boolean edit = true;
    boolean delete = true;
    boolean format = true;
    boolean visibility = FeatureFlags.isVisibilityEnabled();
    boolean allowFont = true;
    boolean allowAlign = true;
    boolean pt_on_selected = true;

    List<Figure> selected = graph.getSelectedFigures();
    if(!CollectionUtil.isEmpty(selected)) {
      // Only the first selected figure is hit-tested. When the click is off it, the edit, format
      // and visibility submenus are left out and only figure-specific actions can remain.
      if(!selected.get(0).isHitAt(pt))
        pt_on_selected = false;

      for(Figure f : selected) {
        if(!f.canCopy())
          edit = false;
        if(!f.canDelete())
          delete = false;
        if(!f.canEdit())
          format = false;
        if(!f.getModel().supportsFont())
          allowFont = false;
        if(!f.getModel().supportsAlignment())
          allowAlign = false;
        if(!f.supportsVisibility())
          visibility = false;
        if(f instanceof OrderLine)
          visibility = false;
      }
    } else {
      edit = false;
      delete = false;
    }

    // Example: two selected figures that can both be copied, but only one deleted, give Undo,
    // Redo, Cut, Copy and Paste without Delete.
    if(edit && pt_on_selected) {
      temp = addSubMenu(popup, "LBL_EDIT");
      chtActions.addListItems(temp.getItems(), UNDO, REDO);
      chtActions.addListItems(temp.getItems(), Action.TB_SEPARATOR, Action.CUT, Action.COPY, Action.PASTE);
      if(delete)
        chtActions.addListItems(temp.getItems(), Action.DELETE);
    }

    // Font items come first, and alignment items are added only if all selected models support
    // alignment. A separator is added only when the move front and back items follow.
    if(pt_on_selected && (format || allowFont)) { 
      temp = addSubMenu(popup, "LBL_FORMAT");
      if(allowFont) {
        chtActions.addListItems(temp.getItems(), Action.BOLD, Action.ITALIC, Action.UNDERLINE, Action.TB_SEPARATOR, Action.INCREASE_FONT, Action.DECREASE_FONT);
        if(allowAlign)
          chtActions.addListItems(temp.getItems(), Action.TXT_LEFT_JUSTIFY, Action.TXT_HCENTER, Action.TXT_RIGHT_JUSTIFY);
        if(format)
          addSeparator(temp);
      }
      if(format)
        chtActions.addListItems(temp.getItems(), Action.MOVE_FRONT, Action.MOVE_BACK);
    }

    // Each visibility item is checked only when every selected figure's rule matches it for the
    // graph's bar size. See addVisibilityItem.
    if (visibility && pt_on_selected) {
      temp = addSubMenu(popup, "LBL_VISIBILITY");
      addVisibilityItem(temp, graph, Visibility.ALL, graph.getBarSize());
      addSeparator(temp);
      // For a single selection its current rule is also shown. A RANGE rule appears as a checked
      // label whose action does nothing. A non-ALL rule tied to another bar size appears as its
      // own item.
      if (graph.getSelectedFigures().size() == 1) {
        VisibilityRule rule = (VisibilityRule)graph.getSelectedFigures().get(0).getModel();
        if (rule.getVisibility() == Visibility.RANGE)
          addCheckItem(temp, rule.getLabel(), true, ev -> {});
        else if (rule.getVisibility() != Visibility.ALL && rule.getSize() != graph.getBarSize())
          addVisibilityItem(temp, graph, rule.getVisibility(), rule.getSize());
      }
      addVisibilityItem(temp, graph, Visibility.EQUALS, graph.getBarSize());
      addVisibilityItem(temp, graph, Visibility.GT, graph.getBarSize());
      addVisibilityItem(temp, graph, Visibility.GTE, graph.getBarSize());
      addVisibilityItem(temp, graph, Visibility.LT, graph.getBarSize());
      addVisibilityItem(temp, graph, Visibility.LTE, graph.getBarSize());
    }

    // Figure-specific actions are only added when all selected figures are of the same class
    boolean addActions = true;
    // Classes are compared exactly, so a subclass and its parent count as different and suppress
    // the figure actions.
    Class<?> cls = null;
    for(Figure f : graph.getSelectedFigures()) {
      if(cls==null) {
        cls = f.getClass();
      } else if(f.getClass()!=cls) {
        addActions = false;
        break;
      }
    }

    if(addActions) {
      // Takes the first figure of the list read earlier. It fills the popup only when it reports a
      // context menu.
      Figure f = selected.get(0);
      if(f.hasContextMenu())
        f.populateContextMenu(popup, pt);
    }

    UIUtil.showContextMenu(popup, graph.getCanvas(), e);
  }

  /**
   * The account is checked when the item is chosen, not when the menu is built. Without one, a
   * message is shown instead of an order.
   */
  private void addOrderItem(Menu menu, OrderCombo combo, final PriceGraph tradeGraph, float pxPrice) {
    addItem(menu, combo.toString(), e->{
      if (tradeGraph.getAccount() == null)
        panel.showMessage("TITLE_NO_ACCOUNT", "MSG_NO_ACCOUNT");
      else
        OrderHelper.submitOrderCombo(tradeGraph, combo, pxPrice);
    });
  }

  /**
   * The item is checked when the panel's bar size is the same BarSize object (identity compare).
   * Choosing it applies that size to the panel.
   */
  private void addBarSizeItem(Menu parent, BarSize size) {
    addCheckItem(parent, size.getName(), panel.getBarSize()==size, e -> BarSizeUtil.applyBarSize(panel, size));
  }

  /**
   * The item starts checked and is unchecked by any selected figure whose model is not a
   * VisibilityRule or does not match this visibility and size. With nothing selected it stays
   * checked. Choosing it sets the visibility on the graph's selection.
   */
  private void addVisibilityItem(Menu temp, Graph graph, Visibility vis, BarSize size) {
    boolean selected = true;
    for (Figure fig : graph.getSelectedFigures()) {
      DataBean db = fig.getModel();
      if (fig.getModel() instanceof VisibilityRule) {
        VisibilityRule rule = (VisibilityRule)db;
        if (!rule.matches(vis, size))
          selected = false;
      } else {
        selected = false;
      }
    }
    addCheckItem(temp, vis.getLabel(size), selected, e -> DrawActions.setVisibility(graph, vis));
  }

  @Override
  public void onScroll(ScrollEvent e) {
    if(panel.isLoading()) return; // Do not allow scrolling when the graph panel is loading
    if(!AppSettings.isMouseWheelEnabled()) return;

    panel.repaintGraphs();
    try {
      // The vertical delta is kept in dx and the horizontal in dy. The larger magnitude wins, and
      // on a tie the horizontal delta is used.
      int dx = (int)e.getDeltaY();
      int dy = (int)e.getDeltaX();

      int delta = Math.abs(dx)>Math.abs(dy)?dx:dy; // Use vertical or horizontal depending on which is greatest

      // Integer division by -10 flips the sign and drops fine steps. For example, deltaY 40 gives
      // -4, while deltaY 5 gives 0 and the event is ignored.
      delta = delta/(-10);    
      if(delta==0) return;

      WheelAction wheelAction = AppSettings.getWheelAction();

      // Override wheel action based on key modifiers

      if(e.isAltDown()) {
        // With Alt held, the Alt wheel action and its own reverse setting apply, and the normal
        // reverse setting is ignored.
        wheelAction = AppSettings.getAltWheelAction();
        if(AppSettings.isAltWheelReversed())
          delta *= -1;
      } else if(AppSettings.isWheelReversed()) {
        delta *= -1;
      }

      // delta cannot be zero here, so inc is exactly 1 or -1.
      int inc = delta/Math.abs(delta); // Returns 1 or -1 based on negative or positive rotation.

      switch(wheelAction) {
        case TIME_SHIFT:
          // Ctrl or Meta scrolls 30 pixels per step and Shift scrolls one bar width. Otherwise it
          // is 15 pixels per step. For example, delta -4 with no key gives -60. The result is
          // never smaller than one bar width: delta -1 with bar width 20 gives -15, which becomes
          // -20.
          if(e.isControlDown() || e.isMetaDown())
            delta*=30;
          else if(e.isShiftDown())
            delta = inc*panel.getBarWidth();
          else
            delta*=15;
          if(Math.abs(delta)<panel.getBarWidth()) 
            delta = inc * panel.getBarWidth();
          panel.scrollBy(delta, 0);
          break;
        case BAR_WIDTH:
          // Bar width changes by one per event and never goes below 1. At width 1 a narrowing step
          // just returns.
          int width = panel.getBarWidth() + inc; 
          if(width<1) 
            return;
          panel.setBarWidth(width); 
          break;
        case VERTICAL_SPACE:
          // Vertical space always moves the main graph, whichever graph is under the pointer.
          PriceGraph g = panel.getMainGraph();
          g.scrollVertical(inc);
          g.repaintAll();

          break;
        default:
          break;
      }
      panel.updateAndRedraw();
    } finally {
      panel.refreshGraphs();
    }
  }

  @Override
  public void onMouseDown(MouseEvent e) {
    DrawableArea graph = getGraphAt(e);
    if(graph.isDestroyed()) return;
    // multi needs Shift plus Ctrl or Meta. toggle is any one of Shift, Ctrl or Meta, but not that
    // combination. For example, Shift alone toggles and Shift with Ctrl is multi.
    boolean multi = e.isShiftDown() && (e.isControlDown() || e.isMetaDown());
    boolean toggle = !multi && (e.isShiftDown() || e.isControlDown() || e.isMetaDown());
    Point pt = new Point((int)e.getX(), (int)e.getY());

    long currentTime = System.currentTimeMillis();
    // Presses closer than 300 ms to the recorded one reset the history and do nothing else.
    if (currentTime - lastClickTime <= 300L) {
      clearClickState();
      return;
    }

    // Presses on a graph's price-scale panel are left to the press-start and drag handling.
    if (graph instanceof Graph && !((Graph)graph).isDestroyed() && ((Graph)graph).isOnPanel(pt)) return;

    if(toggle) clearClickState();

    // Check for a multi click and if we are doing editing type (E.G. in a Label), click in the figure
    long delta = currentTime - lastClickTime;
    // A second press 300 to 2000 ms after the first and at most 5 px away counts as an edit click.
    if (delta > 300L && delta < 2000L) {
      if (pt.distance(lastClickPoint) <= 5D) {
        clearClickState();
        Figure fig = graph.getSelectedFigure();

        // editLabelFlag records that nothing was selected before. In that case the figure under
        // the point is selected first.
        boolean editLabelFlag = fig == null;
        if (fig == null) {
          graph.selectAtPoint(pt, toggle);
          fig = graph.getSelectedFigure();
        }

        if(fig!=null && fig.getModel()!=null && fig.getModel().isTextEditable()) {
          // The undo state is captured before the figure is deselected and edited. The editor
          // opens at the figure's top-left corner, or at its anchor when it has no bounds.
          UndoState undo = new UndoState(fig.getModel(), graph.getModel());
          graph.deselect(fig);

          Point2D pt2 = fig.getAnchor();
          Rectangle2D bds = fig.getBounds();
          if(bds!=null) pt2 = pointAt(bds.getX(), bds.getY());
          new TextEditor((Graph)graph, fig, undo).show(pt2);
          return;
        } else if(editLabelFlag) {
          // When selecting at the point picked up several figures, the newly hit one is deselected
          // again.
          if(fig!=null) {
            List<Figure> figs = graph.getSelectedFigures();
            if(!CollectionUtil.isEmpty(figs) && figs.size()>1)
              graph.deselect(fig);
          }
        }
      }
    }

    // Records this press so the next one can be measured against it.
    lastClickTime = System.currentTimeMillis();
    lastClickPoint = pt;

    // A highlighted label or value box on a price graph opens its tooltip at the box's screen
    // position. The press ends there.
    if(graph instanceof PriceGraph && ((PriceGraph)graph).isLabelHighlighted()) {
      Rectangle2D r = ((PriceGraph)graph).getLabelBounds();
      LabelTooltip w = new LabelTooltip();
      javafx.geometry.Point2D pt2 = graph.getCanvas().localToScreen(r.getX(), r.getY());
      w.show(pt2);
      return;
    }

    if(graph instanceof PriceGraph && ((PriceGraph)graph).isValueHighlighted()) {
      Rectangle2D r = ((PriceGraph)graph).getValueBounds();
      ValueTooltip w = new ValueTooltip();
      javafx.geometry.Point2D pt2 = graph.getCanvas().localToScreen(r.getX(), r.getY());
      w.show(pt2);
      return;
    }

    Rectangle b = graph.getBounds();
    if(graph instanceof Graph)
      b = ((Graph)graph).getChartBounds();
    // Inside the chart bounds, toggle first tries to deselect a selected figure under the point.
    // Other graphs' selections are cleared so that only this graph holds one. Then the point is
    // selected, unless the toggle already handled it.
    if(b != null && b.contains(pt)) {
      boolean handled = false;
      if(toggle) {
        handled = toggleFigureAt(pt, e);
      }

      // Clear selections across the graphs
      for(Graph g : panel.getGraphs()) {
        if(g != graph) g.deselectAll();
      }
      
      if(!handled) graph.selectAtPoint(pt, toggle);

      List<Figure> figs = graph.findFiguresAt(pt);
      if (!CollectionUtil.isEmpty(figs)) {
        // With multi, every hit figure is marked single-bar inside runForFigures. Otherwise only
        // the topmost (last) hit figure gets onPress. Either way the press ends.
        if(multi) {
          final List<Figure> f2 = figs;
          graph.runForFigures(() -> {
            for(Figure f : f2)
              f.getModel().setSingleBar(true);
          }, figs);
        } else {
          figs.get(figs.size()-1).onPress(pt);
        }
        return;
      }
    }
    final FxCursor c = shownCursor(graph);

    if(!(graph instanceof Graph)) return;
    // Order placement needs an order cursor, a tradable chart and a single click.
    if(e.getClickCount() > 1) return;
    if(isOrderCursor(c)) {
      if(canTrade()) {
        suppressClick = false;
        // The order waits for the desktop's multi-click interval, or 500 ms when none is reported.
        // It is dropped if onMouseClicked set suppressClick in the meantime. Then the SINGLE_CLICK
        // settings choose between sending the order and preparing it.
        Integer multiClickInterval = (Integer)Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
        if (multiClickInterval == null) multiClickInterval = 500;

        CommonContext.runDelayed(() -> {
          if (suppressClick) return;
          if (AppSettings.getSubmitOrderClick() == MouseClick.SINGLE_CLICK)
            placeOrderAtPoint((Graph)graph, pt, c, true);
          else if (AppSettings.getOrderDialogClick() == MouseClick.SINGLE_CLICK)
            placeOrderAtPoint((Graph)graph, pt, c, false);

        }, multiClickInterval);
      }
    }
  }

  /**
   * Rechecks the cursor and trading state, then builds the order in a background task. The graph
   * is cast to PriceGraph there.
   */
  private void placeOrderAtPoint(Graph graph, Point pt, FxCursor kind, boolean submit) {
    if(!isOrderCursor(kind) || !canTrade()) return;
    CommonContext.addTask(() -> submitOrderAt((PriceGraph)graph, pt, kind, submit));
  }

  /**
   * Builds the order that matches the cursor at the pointer price and either sends it or shows a
   * ticket. The checks run again because the state may have changed before the task ran. OCO pairs
   * are placed immediately and leave ord null, so the submit and ticket steps below skip them.
   */
  private void submitOrderAt(PriceGraph graph, Point pt, FxCursor kind, boolean submit) {
    if(!isOrderCursor(kind) || !canTrade()) return;

    float pxPrice = (float)graph.getPriceForY(pt.y);

    MWInstrument ins = graph.getInstrument();
    if (ins == null) return;
    OrderPreset order = ins.getOrderPreset();
    float quantity = ins.getDefaultQuantity();
    TIF tif = ins.getDefaultTIF();

    Ticker t = panel.getTicker();
    // Preset offsets are counted in ticks, with 10 when there is no preset. For example, price
    // 100, tick 0.25 and offset 10 with the pointer at or below price give limit 102.5. With the
    // pointer above price the limit is 97.5. The stop is computed the same way.
    float limit = 0, lmtBox = order != null ? order.getLimitOffset() : 10;
    float stop = 0, stopBox = order != null ? order.getStopOffset() : 10;

    float minTick = (float)t.getTickSize();
    float price = t.getMidOrLast();
    if(pxPrice<=price) { // below price, limit is above price
      limit = price + lmtBox * minTick;
      stop = price + stopBox * minTick;
    } else {
      limit = price - lmtBox * minTick;
      stop = price - stopBox * minTick;
    }

    MWOrder ord = null;
    // The context's account is used when set, otherwise the instrument's default account. With
    // neither, a message is shown and nothing is created.
    panel.getContext().setActive(true);
    Account acc = panel.getContext().getAccount();
    if (acc == null)
      acc = ServiceHome.getDefaultAccount(ins);
    if (acc == null) {
      panel.showMessage("TITLE_NO_ACCOUNT", "MSG_NO_ACCOUNT");
      return;
    }

    // The branches compare the cursor by identity. Bracket variants create the parent order,
    // attach a limit child, trailing child or OCO pair, and then remove the graph's order proxies
    // for that order.
    if(kind == OrderCursor.BUY_LIMIT.get()) {
      ord = OrderDirectory.createLimitOrder(acc.getAccountID(), t, BUY, tif, quantity, pxPrice);
    } else if(kind == OrderCursor.SELL_LIMIT.get()) {
      ord = OrderDirectory.createLimitOrder(acc.getAccountID(), t, SELL, tif, quantity, pxPrice);
    } else if(kind == OrderCursor.BUY_STOP.get()) {
      ord = OrderDirectory.createStopOrder(acc.getAccountID(), t, BUY, tif, quantity, pxPrice);
    } else if(kind == OrderCursor.BUY_STOPLMT.get()) {
      ord = OrderDirectory.createStopLimitOrder(acc.getAccountID(), t, BUY, tif, quantity, pxPrice);
    } else if(kind == OrderCursor.SELL_STOP.get()) {
      ord = OrderDirectory.createStopOrder(acc.getAccountID(), t, SELL, tif, quantity, pxPrice);
    } else if(kind == OrderCursor.SELL_STOPLMT.get()) {
      ord = OrderDirectory.createStopLimitOrder(acc.getAccountID(), t, SELL, tif, quantity, pxPrice);
    } else if(kind == OrderCursor.BUY_MKT.get()) {
      ord = OrderDirectory.createMarketOrder(acc.getAccountID(), t, BUY, tif, quantity);
    } else if(kind == OrderCursor.SELL_MKT.get()) {
      ord = OrderDirectory.createMarketOrder(acc.getAccountID(), t, SELL, tif, quantity);
    } else if(kind == OrderCursor.BUY_LIMIT_S.get()) {
      ord = OrderDirectory.createLimitOrder(acc.getAccountID(), t, BUY, tif, quantity, pxPrice);
      OrderHelper.addLimitChild(ord);
      graph.removeOrderProxies(ord);
    } else if(kind == OrderCursor.BUY_LIMIT_T.get()) {
      ord = OrderDirectory.createLimitOrder(acc.getAccountID(), t, BUY, tif, quantity, pxPrice);
      OrderHelper.addTrailChild(ord);
      graph.removeOrderProxies(ord);
    } else if(kind == OrderCursor.BUY_STOP_S.get()) {
      ord = OrderDirectory.createStopOrder(acc.getAccountID(), t, BUY, tif, quantity, pxPrice);
      OrderHelper.addLimitChild(ord);
      graph.removeOrderProxies(ord);
    } else if(kind == OrderCursor.BUY_STOP_T.get()) {
      ord = OrderDirectory.createStopOrder(acc.getAccountID(), t, BUY, tif, quantity, pxPrice);
      OrderHelper.addTrailChild(ord);
      graph.removeOrderProxies(ord);
    } else if(kind == OrderCursor.SELL_LIMIT_S.get()) {
      ord = OrderDirectory.createLimitOrder(acc.getAccountID(), t, SELL, tif, quantity, pxPrice);
      OrderHelper.addLimitChild(ord);
      graph.removeOrderProxies(ord);
    } else if(kind == OrderCursor.SELL_LIMIT_T.get()) {
      ord = OrderDirectory.createLimitOrder(acc.getAccountID(), t, SELL, tif, quantity, pxPrice);
      OrderHelper.addTrailChild(ord);
      graph.removeOrderProxies(ord);
    } else if(kind == OrderCursor.SELL_STOP_S.get()) {
      ord = OrderDirectory.createStopOrder(acc.getAccountID(), t, SELL, tif, quantity, pxPrice);
      OrderHelper.addLimitChild(ord);
      graph.removeOrderProxies(ord);
    } else if(kind == OrderCursor.SELL_STOP_T.get()) {
      ord = OrderDirectory.createStopOrder(acc.getAccountID(), t, SELL, tif, quantity, pxPrice);
      OrderHelper.addTrailChild(ord);
      graph.removeOrderProxies(ord);
    } else if (kind == OrderCursor.BUY_LIMIT_SL.get()) {
      ord = OrderDirectory.createLimitOrder(acc.getAccountID(), t, BUY, tif, quantity, pxPrice);
      OrderHelper.addStopLimitOco(ord);
      graph.removeOrderProxies(ord);
    } else if (kind == OrderCursor.BUY_LIMIT_TL.get()) {
      ord = OrderDirectory.createLimitOrder(acc.getAccountID(), t, BUY, tif, quantity, pxPrice);
      OrderHelper.addTrailLimitOco(ord);
      graph.removeOrderProxies(ord);
    } else if (kind == OrderCursor.BUY_STOP_SL.get()) {
      ord = OrderDirectory.createStopOrder(acc.getAccountID(), t, BUY, tif, quantity, pxPrice);
      OrderHelper.addStopLimitOco(ord);
      graph.removeOrderProxies(ord);
    } else if (kind == OrderCursor.BUY_STOP_TL.get()) {
      ord = OrderDirectory.createStopOrder(acc.getAccountID(), t, BUY, tif, quantity, pxPrice);
      OrderHelper.addTrailLimitOco(ord);
      graph.removeOrderProxies(ord);
    } else if (kind == OrderCursor.SELL_LIMIT_SL.get()) {
      ord = OrderDirectory.createLimitOrder(acc.getAccountID(), t, SELL, tif, quantity, pxPrice);
      OrderHelper.addStopLimitOco(ord);
      graph.removeOrderProxies(ord);
    } else if (kind == OrderCursor.SELL_LIMIT_TL.get()) {
      ord = OrderDirectory.createLimitOrder(acc.getAccountID(), t, SELL, tif, quantity, pxPrice);
      OrderHelper.addTrailLimitOco(ord);
      graph.removeOrderProxies(ord);
    } else if (kind == OrderCursor.SELL_STOP_SL.get()) {
      ord = OrderDirectory.createStopOrder(acc.getAccountID(), t, SELL, tif, quantity, pxPrice);
      OrderHelper.addStopLimitOco(ord);
      graph.removeOrderProxies(ord);
    } else if (kind == OrderCursor.SELL_STOP_TL.get()) {
      ord = OrderDirectory.createStopOrder(acc.getAccountID(), t, SELL, tif, quantity, pxPrice);
      OrderHelper.addTrailLimitOco(ord);
      graph.removeOrderProxies(ord);
    } else if(kind == OrderCursor.BUY_MKT_S.get()) {
      ord = OrderDirectory.createMarketOrder(acc.getAccountID(), t, BUY, tif, quantity);
      OrderHelper.addLimitChild(ord);
      graph.removeOrderProxies(ord);
    } else if(kind == OrderCursor.SELL_MKT_S.get()) {
      ord = OrderDirectory.createMarketOrder(acc.getAccountID(), t, SELL, tif, quantity);
      OrderHelper.addLimitChild(ord);
      graph.removeOrderProxies(ord);
    } else if(kind == OrderCursor.BUY_MKT_T.get()) {
      ord = OrderDirectory.createMarketOrder(acc.getAccountID(), t, BUY, tif, quantity);
      OrderHelper.addTrailChild(ord);
      graph.removeOrderProxies(ord);
    } else if(kind == OrderCursor.SELL_MKT_T.get()) {
      ord = OrderDirectory.createMarketOrder(acc.getAccountID(), t, SELL, tif, quantity);
      OrderHelper.addTrailChild(ord);
      graph.removeOrderProxies(ord);
    } else if (kind == OrderCursor.BUY_MKT_SL.get()) {
      ord = OrderDirectory.createMarketOrder(acc.getAccountID(), t, BUY, tif, quantity);
      OrderHelper.addStopLimitOco(ord);
      graph.removeOrderProxies(ord);
    } else if (kind == OrderCursor.SELL_MKT_SL.get()) {
      ord = OrderDirectory.createMarketOrder(acc.getAccountID(), t, SELL, tif, quantity);
      OrderHelper.addStopLimitOco(ord);
      graph.removeOrderProxies(ord);
    } else if (kind == OrderCursor.BUY_MKT_TL.get()) {
      ord = OrderDirectory.createMarketOrder(acc.getAccountID(), t, BUY, tif, quantity);
      OrderHelper.addTrailLimitOco(ord);
      graph.removeOrderProxies(ord);
    } else if (kind == OrderCursor.SELL_MKT_TL.get()) {
      ord = OrderDirectory.createMarketOrder(acc.getAccountID(), t, SELL, tif, quantity);
      OrderHelper.addTrailLimitOco(ord);
      graph.removeOrderProxies(ord);
    } else if (kind == OrderCursor.BUY_OCO_LIMIT.get()) {
      // Each OCO pair puts its first leg at the pointer price and its second at the computed limit
      // or stop price. Failures are shown as submit errors.
      List<MWOrder> oco = new ArrayList<MWOrder>();
      oco.add(OrderDirectory.createLimitOrder(acc.getAccountID(), t, BUY, tif, quantity, pxPrice));
      oco.add(OrderDirectory.createLimitOrder(acc.getAccountID(), t, SELL, tif, quantity, limit));
      try {
        ServiceHome.placeOCOOrders(oco, panel);
      } catch (MWException er) {
        panel.showError("TITLE_E_SUBMIT_ORDER", er.getMessage());
      }
    } else if (kind == OrderCursor.SELL_OCO_LIMIT.get()) {
      List<MWOrder> oco = new ArrayList<MWOrder>();
      oco.add(OrderDirectory.createLimitOrder(acc.getAccountID(), t, SELL, tif, quantity, pxPrice));
      oco.add(OrderDirectory.createLimitOrder(acc.getAccountID(), t, BUY, tif, quantity, limit));
      try {
        ServiceHome.placeOCOOrders(oco, panel);
      } catch (MWException er) {
        panel.showError("TITLE_E_SUBMIT_ORDER", er.getMessage());
      }
    } else if (kind == OrderCursor.BUY_OCO_STOP.get()) {
      List<MWOrder> oco = new ArrayList<MWOrder>();
      oco.add(OrderDirectory.createStopOrder(acc.getAccountID(), t, BUY, tif, quantity, pxPrice));
      oco.add(OrderDirectory.createStopOrder(acc.getAccountID(), t, SELL, tif, quantity, stop));
      try {
        ServiceHome.placeOCOOrders(oco, panel);
      } catch (MWException er) {
        panel.showError("TITLE_E_SUBMIT_ORDER", er.getMessage());
      }
    } else if (kind == OrderCursor.SELL_OCO_STOP.get()) {
      List<MWOrder> oco = new ArrayList<MWOrder>();
      oco.add(OrderDirectory.createStopOrder(acc.getAccountID(), t, SELL, tif, quantity, pxPrice));
      oco.add(OrderDirectory.createStopOrder(acc.getAccountID(), t, BUY, tif, quantity, stop));
      try {
        ServiceHome.placeOCOOrders(oco, panel);
      } catch (MWException er) {
        panel.showError("TITLE_E_SUBMIT_ORDER", er.getMessage());
      }
    } else if (kind == OrderCursor.BUY_OCO_LIMIT_STOP.get()) {
      List<MWOrder> oco = new ArrayList<MWOrder>();
      oco.add(OrderDirectory.createLimitOrder(acc.getAccountID(), t, BUY, tif, quantity, pxPrice));
      oco.add(OrderDirectory.createStopOrder(acc.getAccountID(), t, BUY, tif, quantity, stop));
      try {
        ServiceHome.placeOCOOrders(oco, panel);
      } catch (MWException er) {
        panel.showError("TITLE_E_SUBMIT_ORDER", er.getMessage());
      }
    } else if (kind == OrderCursor.SELL_OCO_LIMIT_STOP.get()) {
      List<MWOrder> oco = new ArrayList<MWOrder>();
      oco.add(OrderDirectory.createLimitOrder(acc.getAccountID(), t, SELL, tif, quantity, pxPrice));
      oco.add(OrderDirectory.createStopOrder(acc.getAccountID(), t, SELL, tif, quantity, stop));
      try {
        ServiceHome.placeOCOOrders(oco, panel);
      } catch (MWException er) {
        panel.showError("TITLE_E_SUBMIT_ORDER", er.getMessage());
      }
    }

    // Submit the order directly when requested
    if(submit && ord != null) {
      // Sends the built order, shows any failure, and redraws. The confirm setting is not
      // consulted in this path.
      try { ServiceHome.submitOrder(ord, graph); }
      catch (MWException er) { panel.showError("TITLE_E_SUBMIT_ORDER", er.getMessage()); }
      panel.redrawAll();
      return;
    }

    // When not submitting, a ticket opens on the FX thread only if order confirmation is enabled.
    // Otherwise the created order is not shown or sent here. Afterwards a synthetic exit clears
    // the graph's hover state.
    if(AppSettings.isConfirmOrders() && ord != null) {
      final MWOrder o = ord;
      UIUtil.runOnFxThread(() -> { 
        new OrderTicket(o, panel.getContext()).show();
        fireMouseExit(graph);
      });
    }
  }

  @Override
  public void onFigureRelease(MouseEvent mouseEvent) {
    // Sends the release to the topmost (last) figure under the pointer, if any.
    DrawableArea dc = getGraphAt(mouseEvent);
    if(dc==null) return;
    Point pt = new Point((int)mouseEvent.getX(), (int)mouseEvent.getY());

    List<Figure> list = dc.findFiguresAt(pt);
    if (CollectionUtil.isEmpty(list)) return;
    list.get(list.size()-1).onRelease(pt);
  }

  @Override
  public void onFigureClick(MouseEvent mouseEvent) {
    DrawableArea dc = getGraphAt(mouseEvent);
    // The first click after a press-drag only clears busy and is not passed on.
    if(busy) {
      busy = false;
      return;
    }
    if(dc==null) return;
    Point pt = new Point((int)mouseEvent.getX(), (int)mouseEvent.getY());

    List<Figure> list = dc.findFiguresAt(pt);
    if (CollectionUtil.isEmpty(list)) return;
    list.get(list.size()-1).onClick(pt);
  }

  // Sends a mouse exit for the current mouse location to clear the hover state of the graph
  private void fireMouseExit(DrawableArea dc) {
    // Builds an event at the current pointer location on the graph's canvas. onMouseExit then
    // clears the snap marker, the crosshair and the transient markers.
    onMouseExit(UIUtil.createMouseEvent(dc.getCanvas(), UIUtil.getMouseLocation(), null));
  }

  @Override
  public void onMouseExit(MouseEvent e) {
    // Clears the snap marker, the crosshair, the transient bar-width and horizontal-rule markers,
    // and a price graph's transients. Then it fires the event for the node under the pointer,
    // inside the repaint bracket.
    clearSnapIndicator();
    DrawableArea graph = getGraphAt(e);
    
    panel.repaintGraphs();
    try {
      panel.clearCrosshair();
      if(graph instanceof Graph) {
        Graph gg = (Graph)graph;
        
        if(gg.isTransient())
          panel.removeMarkers("barWidth", "horizontalRule");
      }

      if(graph instanceof PriceGraph)
        ((PriceGraph)graph).clearTransients();
      if(graph != null)
        graph.fireEvent(e.getPickResult().getIntersectedNode());
    } finally {
      panel.refreshGraphs();
    }
  }

  // ---------- Press Start ---------- //

  protected boolean usesPlainPointer() { return true; }

  @Override
  public void onPressStart(MouseEvent e) {
    // A drag press ends any pending multi-click and stops scrolling. It then marks the tool busy
    // until onRelease.
    clearClickState();
    if(scrolling) stopScrolling();
    DrawableArea dc = getGraphAt(e);
    Point pt = new Point((int)e.getX(), (int)e.getY());
    dragStart = pt;
    busy = true;
    // A shown snap target replaces the raw press point as the drag start, in a tool that snaps.
    if(snapTarget != null && allowsSnap())
      dragStart = pointAt(snapTarget.getX(), snapTarget.getY());
    clearSnapIndicator();

    // Unless the pointer is plain (Alt up, by default) or over the time axis or main panel, the
    // press starts a box selection.
    if(!(isPlainPointer(e) || isOverGraphBody(e))) {
      selectAtPoint(dc, e);
      return;
    }

    if(dc instanceof Graph) {
      Graph gg = (Graph)dc;
      // On the time axis a guide under x starts a guide drag. Otherwise the press starts a zoom
      // that keeps the first visible bar and the pixels per bar. For example, 800 total pixels
      // over 100 visible bars gives 8.
      if(gg.isOnTimeAxis(pt)) {
        String key = gg.getTimeAxis().getCrosshairAt(pt.x, "crosshair");
        if(panel.hasMarker(key)) {
          mode = MODE_GUIDE_X;
          dragLabel = key;
          return;
        }

        mode = MODE_TIME_ZOOM;
        dragX = pt.x;
        dragBarRef = panel.getDataModel().getFirstBar();
        pixelsPerBar = (double)panel.getDataModel().getTotalPixels()/panel.getDataModel().getVisibleCount();

        return;
      } else if(gg.isOnPanel(pt) && gg.isScrollable()) {
        // The price-scale panel is split into quarters. For example, with bounds y 0 and height
        // 400, y below 100 is PRICE_TOP, below 300 is PRICE_DRAG, and the rest is PRICE_BOTTOM.
        // cursorForBarArea uses the same split, so the cursor shows the coming mode.
        Rectangle2D bds = gg.getMainPanel().getBounds();
        if(pt.y<bds.getY()+bds.getHeight()/4D)
          mode = MODE_PRICE_TOP;
        else if(pt.y<bds.getY()+3D*bds.getHeight()/4D)
          mode = MODE_PRICE_DRAG;
        else
          mode = MODE_PRICE_BOTTOM;
        dragY = pt.y;
        priceScaleHandle = gg.getPriceComponent(pt);
        return;
      } else if(gg.isMainPanelPoint(pt)){
        // Pressing on a horizontal guide's crosshair line starts dragging that guide.
        String key = gg.getTooltipTextFor(pt, "crosshair");
        if(gg.hasHorizontalRule(key)) {
          mode = MODE_GUIDE_Y;
          dragLabel = key;
          return;
        }
      }
    }

    // Shift extends the selection. Otherwise the selection is replaced with what is under the
    // point.
    dc.selectAtPoint(pt, e.isShiftDown());

    resizePoint = null;
    // For a resizable drawing handle, its configuration is captured into resizeEdit before the
    // drag begins. onRelease compares it afterwards to decide whether to record an undo edit.
    resizeFigurePoint = dc.findResizePoint(pt);
    if(resizeFigurePoint != null && resizeFigurePoint.getFigure().isResizable()) {
      resizeEdit = new edits.ComponentEdit(resizeFigurePoint.getFigure().getConfig(), null);
      resizeFigurePoint.beginDrag();
      mode = MODE_RESIZE;
      return;
    }

    // StudyWrapper2 handles are looked for only among the selected figures, after the drawing
    // handles.
    for(Figure f : dc.getSelectedFigures()) {
      if(!(f instanceof StudyWrapper2))
        continue;

      StudyWrapper2 wrapper = (StudyWrapper2)f;
      com.melsanex.platform.sdk.draw.ResizePoint p = wrapper.findResizePoint(pt);
      if(p != null) {
        resizePoint = p;
        resizeFigure = wrapper;
        resizeFigure.beginResize(p);
        mode = MODE_RESIZE;
        return;
      }
    }

    // A press on empty space starts a box selection.
    List<Figure> figs = dc.findFiguresAt(pt);
    if (CollectionUtil.isEmpty(figs)) {
      selectAtPoint(dc, e);
      return;
    }

    // Without Ctrl or Meta, the hit figures are snapshotted and dragged in place. With Ctrl or
    // Meta, copies of the selected copyable figures are added as one change, selected, and dragged
    // instead, leaving the originals. If none can be copied, the mode stays unchanged.
    if(!e.isControlDown() && !e.isMetaDown()) {
      for(Figure f : figs) {
        f.snapshot();
      }
      mode = MODE_DRAG;
    } else {
      List<Figure> clones = new ArrayList<Figure>();
      for(Figure f : dc.getSelectedFigures()) {
        if(f.canCopy())
          clones.add(f.copy());
      }
      
      if(!CollectionUtil.isEmpty(clones)) {
        dc.deselectAll();
        dc.getModel().beginChange();
        for(Figure f : clones) {
          dc.getModel().addItem(f.getModel());
          dc.addNewFigure(f);
        }
        dc.getModel().endChange();
        
        dc.selectFigures(clones, clones.get(0));
        for(Figure f : clones) {
          f.startDrag(pt.x, pt.y);
          f.snapshot();
        }
        mode = MODE_DRAG;
      }
    }
  }

  /**
   * Starts a zero-size overlay at the press point. onDrag grows it from dragStart, and onRelease
   * selects the figures inside it.
   */
  protected void selectAtPoint(DrawableArea dc, MouseEvent e) {
    Point pt = new Point((int)e.getX(), (int)e.getY());
    dc.startOverlay(pt.x, pt.y, 0, 0);
    mode = MODE_BOX_SELECT;
  }

  // ----------- Drag ---------- //

  @Override
  public void onDrag(MouseEvent e) {
    // The area is cast to Graph for every mode. The crosshair follows the pointer, and all work
    // runs inside the repaint bracket.
    DrawableArea dc = getGraphAt(e);
    Graph g = (Graph)dc;
    panel.repaintGraphs();
    try {
      // Coordinates are rounded here, while the other handlers truncate them.
      Point pt = new Point((int)Math.round(e.getX()), (int)Math.round(e.getY()));
      panel.updateCrosshair(e);
        
      if(mode == MODE_BOX_SELECT) { // Selection by Dragging
        // If the overlay is missing, a warning is logged and a new one is started at the pointer.
        if(g.getOverlayBounds() == null) {
          CollectionUtil.logger.warning("BaseMouseTool::drag() Select Bounds is Null!!!!");
          g.startOverlay(pt.x, pt.y, 0, 0);
        }
        
        // The rectangle is normalised so that any drag direction works. For example, start
        // (100,50) and pointer (60,80) give x 60, y 50, width 40 and height 30.
        g.updateOverlay(new Rectangle2D.Double(Math.min(pt.getX(), dragStart.getX()), Math.min(pt.getY(), dragStart.getY()),
            Math.abs(pt.getX()-dragStart.getX()), Math.abs(pt.getY()-dragStart.getY())));
        g.repaintAll();
        return;
      } else if(mode == MODE_DRAG) { // Moving Selected Figures
        // A selected order line is no movable drawing: its order takes the price under the pointer
        for(Figure f : g.getSelectedFigures()) if(f instanceof OrderLine) ((OrderLine)f).dragTo(pt);
        // The selection moves to the pointer after any selected order line has taken its drag
        // position.
        g.moveSelection(pt);
        return;
      } else if(mode == MODE_GUIDE_Y) {
        // The guide's shown value follows the price at the pointer, and the crosshair rule follows
        // y. The value reaches the guide's action only on release.
        g.setHorizontalRuleValue(dragLabel, g.getPriceForY(pt.y));
        g.setHorizontalRule("horizontalRule", pt.y);
        g.repaintAll();
        return;
      } else if(mode == MODE_GUIDE_X) {
        // Moves the bar-width marker and the dragged guide marker to the pointer x together.
        panel.moveMarkersTo(pt.x, "barWidth", dragLabel);
        return;
      } else if(mode == MODE_TIME_ZOOM) { // Horizontal Zoom dragging
        if(panel.isLoading()) return;
        // Every 6 px of leftward movement widens bars by one, and rightward movement narrows them.
        // For example, dragX 300 and x 288 give +2. Smaller moves give 0 and leave dragX
        // unchanged, so they add up over several events. Widths below 1 are skipped.
        int dx = (dragX - pt.x)/6;
        panel.moveMarker("barWidth", pt.x);
        if(dx==0) return;
    
        dragX = pt.x;
        int width = panel.getBarWidth()+dx;
        if(width>=1)
          panel.zoomToBar(width, pixelsPerBar, dragBarRef);
        panel.moveMarker("barWidth", pt.x);
        return;
      } else if(mode == MODE_PRICE_DRAG) { // price scale drag
        if(panel.isLoading()) return;
        if(!(dc instanceof PriceGraph)) return;
        
        // Every 3 px of vertical movement gives one step, and both bounds shift by ten times the
        // step count. For example, 6 px up with min 10 gives min 30. A bound is not updated if its
        // new value is at or below -0.4 times the range.
        int dy = (dragY - pt.y)/3;
        if(dy==0) return;
        dragY = pt.y;
        PriceGraph p = panel.getMainGraph();
        
        double min=priceScaleHandle.getMinValue()+dy*10, max=priceScaleHandle.getMaxValue()+dy*10;
        double range = priceScaleHandle.getRange();

        if(min>-0.4*range)
          priceScaleHandle.setMinValue((float)min);
        if(max>-0.4*range)
          priceScaleHandle.setMaxValue((float)max);
        
        // Fixed range 0 and a new layout let the changed bounds take effect, and the crosshair
        // rule follows the pointer.
        p.setFixedRange(0);
        p.layoutGraphs();
        p.setHorizontalRule("horizontalRule", pt.y);
        p.repaintAll();
        return;
      } else if(mode == MODE_PRICE_TOP) {
        if(panel.isLoading()) return;
        if(!(dc instanceof PriceGraph)) return;
        
        // The pixel difference is applied directly to the value. Moving up 5 px lowers the minimum
        // by 5.
        int dy = dragY - pt.y;
        dragY = pt.y;
        PriceGraph p = panel.getMainGraph();

        priceScaleHandle.setMinValue((float)(priceScaleHandle.getMinValue() - dy));
        p.setFixedRange(0);
        p.layoutGraphs();
        p.setHorizontalRule("horizontalRule", pt.y);
        p.repaintAll();
        return;
      } else if(mode == MODE_PRICE_BOTTOM) {
        if(panel.isLoading()) return;
        if(!(dc instanceof PriceGraph)) return;
        // Moving up 5 px raises the maximum by 5.
        int dy = dragY - pt.y;
        dragY = pt.y;
        PriceGraph p = panel.getMainGraph();
        
        priceScaleHandle.setMaxValue(priceScaleHandle.getMaxValue() + dy);
        
        p.setFixedRange(0);
        p.layoutGraphs();
        p.setHorizontalRule("horizontalRule", pt.y);
        p.repaintAll();
        return;
      } else if(mode == MODE_RESIZE) { // Resize operation
        // A StudyWrapper2 handle snaps unless modifiers are held. A horizontal handle locks to the
        // time of the bar under the pointer and keeps the pointer y.
        if(resizePoint!=null && resizeFigure!=null) {
          SnapTarget target = computeResizeTarget(e, pt, g, resizePoint.isSnapToLocation(), resizePoint.getType()==ResizeType.HORIZONTAL);
          resizeFigure.resizeTo(resizePoint, target.getPoint());
        
          g.repaintAll();
        } else {
          if(resizeFigurePoint==null) return;
          // The drawing handle's target is snapped and clamped to the chart bounds without the
          // horizontal lock.
          SnapTarget target = computeResizeTarget(e, pt, g, resizeFigurePoint.isSnapToLocation(), false);
          
          Figure f = resizeFigurePoint.getFigure();
          if(f instanceof ResizableFigure) {
            // A handle with no opposite end point moves straight to the target, or applies it when
            // it is an anchor point.
            ResizePoint r = ((ResizableFigure)f).findResizePoint(resizeFigurePoint);
            boolean move=true;
            if(r == null) {
              if(resizeFigurePoint instanceof AnchorPoint)
                ((AnchorPoint)resizeFigurePoint).applyTarget(target);
              else
                resizeFigurePoint.moveTo(target.getX(), target.getY());
              g.repaintAll();
              return;
            } 

            // Shift alone snaps the segment's angle from the other end point to the nearest pi/16
            // step. When the snapped angle is 0, the point stays at the other end's y. Otherwise
            // the pointer is rotated around that end by the difference, for example from 0.20 to
            // 0.196 radians.
            if(e.isShiftDown() && !e.isControlDown() && !e.isMetaDown()) {
              double angle = GeometryUtils.angleBetween(r.getPoint(), pt);
              double snapped = CollectionUtil.snapAngle(angle, ANGLE_STEPS);
              
              if(snapped==0)
                target = g.getChartPoint(pointAt(pt.getX(), r.getY()));
              else
                target = g.getChartPoint(GeometryUtils.rotateAround(pt, r.getPoint(), snapped-angle));
            } else if((e.isControlDown() || e.isMetaDown()) && !e.isShiftDown()) {
              // Keep the point on the line through the other end point
              double m = GeometryUtils.slope(resizeFigurePoint.getPoint(), r.getPoint());
              // The point stays on the line y = m x + b through both ends. For slopes steeper than
              // 1 in magnitude, x is derived from the pointer y; for example, m 2, b 0 and y 100
              // give x 50. Beyond 50 the line counts as vertical at the other end's x. The snapped
              // target is then ignored.
              double b = r.getY() - m*r.getX();
              double Ax = pt.getX();
              double Ay = m*Ax + b;
              
              if(m>50D || m<-50D) {
                Ay = pt.getY();
                Ax = r.getX();
              } else if(m>1 || m<-1) {
                Ay = pt.getY();
                Ax = (Ay-b)/m;
              }
              
              resizeFigurePoint.moveTo(Ax, Ay);
              move=false;
            }
            
            // Anchor points apply the whole snap target, including its time and value. Other
            // handles only move to its pixel position.
            if(move) {
              if(resizeFigurePoint instanceof AnchorPoint)
                ((AnchorPoint)resizeFigurePoint).applyTarget(target);
              else
                resizeFigurePoint.moveTo(target.getX(), target.getY());
            }
          } else {
            if(resizeFigurePoint==null) return;
            if(resizeFigurePoint instanceof AnchorPoint)
              ((AnchorPoint)resizeFigurePoint).applyTarget(target);
            else
              resizeFigurePoint.moveTo(target.getX(), target.getY());
          }

          g.repaintAll();
        }
      }
    } finally {
      panel.refreshGraphs();
    }
  }

  /**
   * Any modifier key turns snapping off and clears the marker. With snapping, a horizontal lock
   * takes the time of the bar under x and keeps y, and otherwise findSnapTarget is used. The raw
   * pointer is the fallback. The result is clamped into the chart bounds; for example, x 520 with
   * bounds ending at 500 becomes 500, with time and value recomputed.
   */
  private SnapTarget computeResizeTarget(MouseEvent e, Point pt, Graph g, boolean snap, boolean horizontalLock) {
    SnapTarget target = null;
    
    if(hasModifierKey(e))
      clearSnapIndicator();
    else if(snap) {
      if(horizontalLock) { // locked to snap across time plane
        Bar bar1 = g.getStudyBar((int)pt.getX());
        if(bar1 != null)
          target = new SnapTarget(g.getXForTime(bar1.getTime()), pt.getY(), bar1.getTime(), g.getYPosition(pt.getY()));
      } else {
        SnapTarget tgt = findSnapTarget(e);
        if(tgt != null)
          target = tgt;
      }
    }
    if(target == null)
      target = new SnapTarget(pt.getX(), pt.getY(),  g.getTimeForX(pt.getX()), g.getYPosition(pt.getY()));
    
    Rectangle r = g.getChartBounds();
    
    if(!r.contains(target.getX(), target.getY())) { // Clamp the point to the chart bounds
      double x=target.getX(), y=target.getY();
      if(target.getX()>r.getMaxX())
        x = (int)r.getMaxX();
      else if(target.getX() < r.getMinX())
        x = (int)r.getMinX();
      if(target.getY()>r.getMaxY())
        y = (int)r.getMaxY();
      else if(target.getY()<r.getMinY())
        y = (int)r.getMinY();
      
      target = new SnapTarget(x, y, g.getTimeForX(x), g.getYPosition(y));
    }
    return target;
  }
  
  @Override
  public void onRelease(MouseEvent e) {
    DrawableArea dc = getGraphAt(e);
    busy = false;
    scrolling = false;
    // dragX is reset to 0, while its initial value is -1.
    dragX = 0;
    // The drop puts the selected figures where they were dragged; with none selected the move ends.
    if(mode==MODE_DRAG) { // Stop moving figures 
      // Selected order lines end their drag before the drop.
      for(Figure f : dc.getSelectedFigures()) if(f instanceof OrderLine) ((OrderLine)f).endDrag();
      if(dc.selectAt((int)e.getX(), (int)e.getY()))
        dc.updateSelected();
      else
        dc.endMove();
      
      applyCursor(getCursorFor(e));
    } else if(mode==MODE_GUIDE_Y) {
      // The drag only changed the guide's shown value. Here that value is copied into its action
      // between an undo state's start and end, inside one change, so Undo restores the old level.
      Guide rule = ((Graph)dc).getHorizontalRule(dragLabel);
      if(rule!=null && rule.getAction() != null) {
        ActionRecorder model = ((Graph)dc).getDataModel();
        KeyActionHandler action = rule.getAction();
        model.beginChange();
        UndoState state = new UndoState(action, model);
        action.setValue(rule.getValue());
        state.end();
        model.addUndo(state);
        model.endChange();
      }
    } else if(mode==MODE_GUIDE_X) {
      // The vertical guide is found on the panel by its key, and the change is recorded in the
      // graph's data model.
      Guide rule = panel.getGuide(dragLabel);
      if(rule!=null && rule.getAction() != null) {
        ActionRecorder model = ((Graph)dc).getDataModel();
        KeyActionHandler action = rule.getAction();
        model.beginChange();
        UndoState state = new UndoState(action, model);
        action.setValue(rule.getValue());
        state.end();
        model.addUndo(state);
        model.endChange();
      }
    } else if(mode==MODE_RESIZE) {
      // The figure ends its resize and commits its undo state within one change before the
      // separate edit is added.
      if(resizeFigurePoint != null) {
        Figure f = resizeFigurePoint.getFigure();
        if(f != null) {
          f.onResizeEnd(resizeFigurePoint);
          dc.getModel().beginChange();
          f.commitUndoState();
          dc.getModel().endChange();
          // A reshaped drawing is a change of the analysis: Undo puts it back
          Graph fg = f.getGraph();
          if(resizeEdit != null && resizeEdit.getConfig() != null && fg != null && fg.getUndoSupport() != null && !resizeEdit.isUnchanged())
            fg.getUndoSupport().addEdit(resizeEdit);
        }
      }
      // A StudyWrapper2 resize is finished through the wrapper itself.
      if(resizePoint != null && resizeFigure != null) {
        resizeFigure.endResize(resizePoint);
      }
    } else if(mode == MODE_BOX_SELECT) { // End selecting by drag
      selectByRectangle(e, dc);
    }

    mode = MODE_NONE;
    clearSnapIndicator();
    dc.repaintAll();
    dragBarRef = null;
    priceScaleHandle = null;
    resizeFigurePoint = null;
    resizePoint = null;
    resizeFigure = null;
  }

  public boolean isResizing() { return mode==MODE_RESIZE; }

  /**
   * Based on the rectangular bounds, select all figures that would be selected if you just drew a select rectangle around the figures.
   */
  protected void selectByRectangle(MouseEvent e, final DrawableArea dc) {
    // Without Shift the old selection is cleared first. The new selection is the current one plus
    // every main figure that intersects the overlay. The primary figure is the existing selected
    // figure, or otherwise the first in the list.
    boolean shift = e.isShiftDown();
  
    Rectangle2D r = dc.getOverlayBounds();
    if(!shift)
      dc.deselectAll();

    List<Figure> insidefigures = new ArrayList<Figure>();
    insidefigures.addAll(dc.getSelectedFigures());
    for(final Figure fig : dc.getMainFigures()) {
      if(!fig.intersects(r)) continue;
      insidefigures.add(fig);
    }
    if (!CollectionUtil.isEmpty(insidefigures)) {
      Figure fig = dc.getSelectedFigure();
      if(fig == null) fig = insidefigures.get(0);
      dc.selectFigures(insidefigures, fig);
    }
    // Clears the overlay and repaints only its rectangle.
    dc.clearOverlay();
    dc.repaint(r);
  }

  /**
   * Each move updates the crosshair and, unless scrolling, the cursor. It looks for a snap target
   * only when the tool snaps, no figure is being dragged and no modifier is held. Otherwise any
   * marker is cleared. Finally it updates the graph's hover at the point.
   */
  @Override
  public void onMove(MouseEvent e) {
    DrawableArea dc = getGraphAt(e);
        
    panel.repaintGraphs();
    try {
      panel.updateCrosshair(e);
      Point pt = new Point((int)e.getX(), (int)e.getY());
      if(!scrolling) // Don't allow cursor changes while the mouse is scrolling
        applyCursor(getCursorFor(e));
        
      if(usesCursorSnap() && mode != MODE_DRAG && !hasModifierKey(e))
        snapTarget = findSnapTarget(e); // Snap points on each graph
      else
        clearSnapIndicator(); // clear any snap target
      
      boolean alt = e.isAltDown();
      if(!usesPlainPointer()) { 
        boolean noAlt = !alt;
      }

      // The graph's hover (its figure listeners hear of the figure under the pointer), not the
      // selection at a point
      ((Graph)dc).selectAtPoint(pt, !isPlainPointer(e));
    } finally {
      panel.refreshGraphs();
    }
  }

  /**
   * usesPlainPointer decides what Alt means. With the default true, the pointer is plain when Alt
   * is up; a tool returning false is plain only while Alt is held.
   */
  protected boolean isPlainPointer(MouseEvent e) {
    if(usesPlainPointer())
      return !e.isAltDown();
    else
      return e.isAltDown();
  }
  
  /**
   * True on the time axis or the main panel of a graph, and false for any non-graph area.
   */
  protected boolean isOverGraphBody(MouseEvent e) {
    DrawableArea dc = getGraphAt(e);
    if(!(dc instanceof Graph)) return false;
    
    Graph g = (Graph)dc;
    Point pt = new Point((int)e.getX(), (int)e.getY());
    if(g.isOnTimeAxis(pt)) return true;
    
    return g.isMainPanelPoint(pt);
  }

  /**
   * Same test as isOverGraphBody, for a given graph and a floating-point point.
   */
  protected boolean isPointOnGraph(Graph g, Point2D pt) {
    Point p = new Point((int)pt.getX(), (int)pt.getY());
    if(g.isOnTimeAxis(p)) return true;
    return g.isMainPanelPoint(p);
  }
  
  /**
   * Besides choosing the cursor, this draws hover feedback: the crosshair rule, the bar-width
   * marker and order price labels. The order of checks is crosshair lines, time axis, price graph
   * trading areas, and other graphs. Then come resize handles, a moving graph, and figures under
   * the pointer. The default cursor applies last.
   */
  public FxCursor getCursorFor(MouseEvent e) {
    Point pt = new Point((int)e.getX(), (int)e.getY());
    DrawableArea dc = getGraphAt(e);
    
    FxCursor c = null;
    if(!(dc instanceof Graph)) return defaultCursor;
    Graph graph = (Graph)dc;
    
    panel.repaintGraphs();
    try {
      String key = graph.getTooltipTextFor(pt, "crosshair");
      // A plain pointer on a labelled crosshair line shows a move cursor over a guide, and the
      // default cursor otherwise.
      if(isPlainPointer(e) && key!=null) {
        graph.clearHover();
        graph.setHorizontalRule("horizontalRule", pt.y);
        if(graph.hasHorizontalRule(key)) {
          return Cursor.SELECT_MOVE;
        } else {
          return Cursor.DEFAULT;
        }
      } else if(graph.isOnTimeAxis(pt)) {
        graph.clearHover();
        
        graph.removeDefaultHorizontalRule();
        panel.moveMarker("barWidth", pt.x);
        String key2 = graph.getTimeAxis().getCrosshairAt(pt.x, "crosshair");
        if(panel.hasMarker(key2)) {
          return Cursor.SELECT_MOVE;
        } else {
          return Cursor.H_RESIZE; // Show a zoom cursor on the Time Axis
        }
      }
        
      panel.removeMarkers("barWidth");
      
      if (graph instanceof PriceGraph) {
        // With chart trading on, the price-scale panel shows the stretch cursor for its quarter.
        // In the main panel, the order combo set for the held modifiers chooses the order cursor,
        // and a price label is drawn at the pointer.
        if (canTrade() && AppSettings.isChartTradingEnabled()) {
          if (graph.isOnPanel(pt) && graph.isScrollable()) {
            graph.clearHover();
            graph.setHorizontalRule("horizontalRule", pt.y);
            return cursorForBarArea(graph, e);
          }
          graph.removeDefaultHorizontalRule();
          graph.repaintAll();
          if(graph.isMainPanelBound(pt)) {
            Ticker t = graph.getTicker();
            // mid is the ticker's mid or last price. When the panel is trading-ready and has a
            // tick, it is the average of ask and bid, or the tick price if the tick is not valid.
            // For example, bid 99.5 and ask 100.5 give 100.
            double y = graph.getPriceForY(e.getY());
            double mid = t.getMidOrLast();
            if(panel.isTradingReady()) {
              Tick2 tick = panel.getDataModel().getTick();
              if(tick!=null) {
                if (tick.isValid())
                  mid = (tick.getAskPrice()+tick.getBidPrice())/2F;
                else
                  mid = tick.getPrice(panel.getSettings().getLocale());
              }
            }
            // Above mid the buy flag passed to orderCursorFor is false, and below or at mid it is
            // true. The price label's flag is isStopCursor above mid and its negation below. A
            // null combo gives no cursor, and the checks continue below.
            if(y>mid) {
              if((e.isControlDown() || e.isMetaDown()) && e.isShiftDown()) {
                c = orderCursorFor(AppSettings.getCtrlShiftOrderCombo(), false);
                graph.showPriceLabel(pt.y, isStopCursor(c));    
              } else if(e.isControlDown() || e.isMetaDown()) {
                c = orderCursorFor(AppSettings.getCtrlOrderCombo(), false);
                graph.showPriceLabel(pt.y, isStopCursor(c));    
              } else if(e.isShiftDown()) {
                c = orderCursorFor(AppSettings.getShiftOrderCombo(), false);
                graph.showPriceLabel(pt.y, isStopCursor(c));
              } else {
                c = orderCursorFor(AppSettings.getOrderCombo(), false);
                graph.showPriceLabel(pt.y, isStopCursor(c));
              }

              if (c != null)
                return c;       
            }
            
            if(y<=mid) {
              if((e.isControlDown() || e.isMetaDown()) && e.isShiftDown()) {
                c = orderCursorFor(AppSettings.getCtrlShiftOrderCombo(), true);
                graph.showPriceLabel(pt.y, !isStopCursor(c));
              } else if(e.isControlDown() || e.isMetaDown()) {
                c = orderCursorFor(AppSettings.getCtrlOrderCombo(), true);
                graph.showPriceLabel(pt.y, !isStopCursor(c));
              } else if(e.isShiftDown()) {
                c = orderCursorFor(AppSettings.getShiftOrderCombo(), true);
                graph.showPriceLabel(pt.y, !isStopCursor(c));
              } else {
                c = orderCursorFor(AppSettings.getOrderCombo(), true);
                graph.showPriceLabel(pt.y, !isStopCursor(c));
              }  

              if (c != null)
                return c;   
            }
          } else {
            graph.clearHover();
            graph.removeDefaultHorizontalRule();
          }
        } else {
          // Without trading, the price-scale panel still shows the stretch cursor for its quarter.
          // The main panel shows the crosshair rule, and other points remove it.
          if(graph.isOnPanel(pt)) {
            graph.clearHover();
            graph.setHorizontalRule("horizontalRule", pt.y);
            return cursorForBarArea(graph, e);
          }
          
          if(graph.isMainPanelPoint(pt)) {
            graph.clearHover();
            graph.setHorizontalRule("horizontalRule", pt.y);
          } else {
            graph.removeDefaultHorizontalRule();
          }
        }
      } else {
        // Graphs that are not price graphs show the rule over their main panel or price panel.
        if(graph.isMainPanelPoint(pt) || graph.isOnPanel(pt)) {
          graph.setHorizontalRule("horizontalRule", pt.y);
        } else
          graph.removeDefaultHorizontalRule();
      }

      
      // Handles and figures are only checked with a plain pointer or during a drag. An active
      // drawing handle gives its own cursor, and a StudyWrapper2 handle maps its type to a move or
      // resize cursor.
      if (isPlainPointer(e) || busy) { // Check to see if over any resize points
        ResizePoint resizePoint = graph.findResizePoint(pt);
        if(resizePoint != null && resizePoint.isActive()) {
          return resizePoint.getCursor();
        }
        
        for(Figure f : graph.getSelectedFigures()) {
          if(!(f instanceof StudyWrapper2))
            continue;
          
          StudyWrapper2 wrapper = (StudyWrapper2)f;
          com.melsanex.platform.sdk.draw.ResizePoint resizePoint2 = wrapper.findResizePoint(pt);
          if(resizePoint2 != null) {
            switch(resizePoint2.getType()) {
              case ALL: return Cursor.MOVE;
              case HORIZONTAL: return Cursor.H_RESIZE;
              case VERTICAL: return Cursor.V_RESIZE;
              default: break;
            }
          }
        }
        
        // While the graph itself is moving, the cursor depends only on the region: time axis,
        // price panel, or the default cursor.
        if(graph.isMoving()) {
          if (graph.isOnTimeAxis(pt))
            return Cursor.H_RESIZE;
          if (graph.isOnPanel(pt))
            return cursorForBarArea(graph, e);
          return Cursor.DEFAULT;
        }
        
        // Check to see if over any figures
        List<Figure> figs = graph.findFiguresAt(pt);
        // The snap marker is removed from the hits so it never turns the cursor into a move
        // cursor.
        if(figs!=null) figs.remove(snapIndicator); // Remove the snap indicator from the hit figures
        
        if (!CollectionUtil.isEmpty(figs)) { // return a move cursor
          // The topmost hit decides the cursor. Its own handle cursor comes first, and Shift with
          // Ctrl or Meta shows the hide cursor. Drawable or resizable figures show move, or
          // copy-move with Ctrl or Meta, which matches the copy drag in onPressStart.
          Figure fig = figs.get(figs.size()-1); 
          FxCursor kind = fig.getHandleAt(pt);
          if(kind != null) return kind;
          
          if(e.isShiftDown() && (e.isControlDown() || e.isMetaDown()))
            return Cursor.SELECT_HIDE;
          
          // Some figures are not editable so don't show a move cursor
          if(fig.isDrawable() || fig.isResizable()) {
            if (!e.isControlDown() && !e.isMetaDown())
              return Cursor.SELECT_MOVE;
            else
              return Cursor.SELECT_COPY_MOVE;
          }
          return Cursor.DEFAULT;
        }
      }
  
      return defaultCursor;
    } finally {
      panel.refreshGraphs();
    }
  }

  /**
   * Quarters of the main panel as in onPressStart. The top quarter gives the top-space cursor, the
   * middle half vertical resize, and the bottom quarter the bottom-space cursor.
   */
  private FxCursor cursorForBarArea(Graph graph, MouseEvent e) {
    Rectangle2D bds = graph.getMainPanel().getBounds();
    int y = (int)e.getY();
    if(y < bds.getY()+bds.getHeight()/4D)
      return Cursor.TSPACE_CURSOR;
    else if (y < bds.getY() + 3D*bds.getHeight()/4D)
      return Cursor.V_RESIZE;
    else 
      return Cursor.BSPACE_CURSOR;
  }
  
  private boolean isStopCursor(FxCursor c) {
    // A cursor that is not an order cursor counts as not a stop cursor.
    OrderCursor cursor = OrderCursor.find(c);
    if (cursor == null) return false;
    return cursor.getOrderCombo().isStop();
  }

  private FxCursor orderCursorFor(OrderCombo combo, boolean buy) {
    if (combo == null) return null;
    // Stop combos invert the flag. For example, a limit combo with buy true asks for
    // getCursor(true), while a stop combo with buy true asks for getCursor(false).
    return combo.getCursor(combo.isStop()? !buy : buy);
  }
  
  protected boolean isTradingReady() {
    if(panel==null) return false;
    return panel.isTradingReady();
  }
  
  /**
   * False with no panel, on percent-change bars, or with no instrument. Otherwise the service
   * decides whether the instrument is tradable.
   */
  protected boolean canTrade() {
    if(panel==null) return false;
    if(panel.getSettings().getBarType() == BarType.PERCENT_CHANGE) return false;
    MWInstrument ins = getInstrument();
    if(ins == null) return false;
    return ServiceHome.isTradable(ins);
  }

  /**
   * Scans from the topmost hit down and deselects the first selected figure that contains the
   * point. True tells onMouseDown to skip its own selection.
   */
  private boolean toggleFigureAt(Point pt, MouseEvent e) {
    DrawableArea dc = getGraphAt(e);
    
    List<Figure> figs = dc.findFiguresAt(pt);
    if (CollectionUtil.isEmpty(figs)) return false;

    for(int i=figs.size()-1; i>=0; i--) {
      Figure f = figs.get(i);
      if(f.containsPoint(pt) && f.isSelected()) {
        dc.deselect(f);
        return true;
      }
    }
    return false;
  }
  
  protected DrawableArea getGraphAt(MouseEvent e) {
    // The graph comes from the canvas that sent the event. Events from other sources fall back to
    // the main graph.
    if(e.getSource() instanceof CanvasSource)
      return ((CanvasSource)e.getSource()).getGraph();
    
    return panel.getMainGraph();
  }

  /**
   * Analysis figures come first. Their nearest point within 25 px, not owned by the handle being
   * dragged, is a candidate, and a higher degree wins while ties keep the earlier one. Failing
   * that, bar figures in a 16 by 16 box around the pointer are tried. Whichever target is found
   * moves the snap marker and highlights the bar.
   */
  protected SnapTarget findSnapTarget(MouseEvent e) {
    Graph g = (Graph)getGraphAt(e);

    Point2D pt = new Point2D.Double(e.getX(), e.getY());

    SnapTarget target = null;
    List<Figure> figs = g.getAllFigures();
    if (!CollectionUtil.isEmpty(figs)) {
      DataPoint winner = null;
      for (Figure f : figs) {
        if (!(f instanceof AnalysisFigure)) continue;
        DataPoint pt2 = ((AnalysisFigure)f).findNearest(pt, 25);
        if (pt2 != null && pt2.getOwner() != resizeFigurePoint) {
          if (winner == null)
            winner = pt2;
          else if (pt2.getDegree().isHigher(winner.getDegree()))
            winner = pt2;
        }
      }

      if (winner != null)
        target = new SnapTarget((int)winner.getX(), (int)winner.getY(), winner.getTime(), g.getPriceForPixel(winner.getValue()));
    }

    BarFigure s = null;
    if(target == null) { // Check other graph based types
      Rectangle r = new Rectangle((int)pt.getX()-8, (int)pt.getY()-8, 16, 16);
      List<BarFigure> shapes = g.getBarComponentsIn(r);

      // With no bars near the pointer, any old marker is removed and there is no target.
      if (CollectionUtil.isEmpty(shapes)) {
        clearSnapIndicator();
        return null;
      }

      // With snap-to-points, the nearest of points A to D over all bars wins, but only within 10
      // px. For example, points 4 px and 12 px away give the 4 px point. Nothing within 10 px
      // leaves no target and no highlighted bar.
      if (AppSettings.isSnapToPoints()) {
       Double min = null;
       double val=0;
       Point2D point = null;
       for (BarFigure shape : shapes) {
         Point2D pt2 = shape.getPointA();
         if (pt2 != null) {
           double distance = GeometryUtils.distance(pt, pt2);
           if (min == null || distance < min) {
             min = distance;
             point = pt2;
             val = shape.getValueA();
             s = shape;
           }
         }

         pt2 = shape.getPointB();
         if (pt2 != null) {
           double distance = GeometryUtils.distance(pt, pt2);
           if (min == null || distance < min) {
             min = distance;
             point = pt2;
             val = shape.getValueB();
             s = shape;
           }
         }

         pt2 = shape.getPointC();
         if (pt2 != null) {
           double distance = GeometryUtils.distance(pt, pt2);
           if (min == null || distance < min) {
             min = distance;
             point = pt2;
             val = shape.getValueC();
             s = shape;
           }
         }

         pt2 = shape.getPointD();
         if (pt2 != null) {
           double distance = GeometryUtils.distance(pt, pt2);
             if (min == null || distance < min) {
               min = distance;
               point = pt2;
               val = shape.getValueD();
               s = shape;
             }

         }
       }

       if(min != null && min<=10)
         target = new SnapTarget(point.getX(), point.getY(), s.getTime(), g.getPriceForPixel(val));
       else
         s = null;
      } else {
        // Among bars in the box, this finds the smallest point-A y below the box top and the
        // largest point-B y above the box bottom. The starting values let any point win. The
        // closer of the two wins, with ties going to the point-A candidate, and if only one exists
        // it is used.
        double minB=Integer.MAX_VALUE, minT=Integer.MIN_VALUE;
        boolean minFound = false, maxFound = false;
        BarFigure minS=null, maxS=null;
        double minX=0, maxX=0;

        for (BarFigure shape : shapes) {
          Point2D pt2 = shape.getPointA();
          Point2D pt3 = shape.getPointB();
          if (pt2.getY() < minB && pt2.getY()>r.y) {
            minB = pt2.getY();
            minX = pt2.getX();
            minS = shape;
            minFound = true;
          }
          if (pt3.getY() > minT && pt3.getY()<r.getMaxY()) {
            minT = pt3.getY();
            maxX = pt3.getX();
            maxS = shape;
            maxFound = true;
          }
        }

        if(minFound && maxFound) {
          // Determine closest point
          double distanceTop = GeometryUtils.distanceTo(pt, minX, minB);
          double distanceBottom = GeometryUtils.distanceTo(pt, maxX, minT);
          if(distanceTop<=distanceBottom) {
            target = new SnapTarget(minX, minB, minS.getTime(), g.getPriceForPixel(minS.getValueA()));
            s = minS;
          } else {
            target = new SnapTarget(maxX, minT, maxS.getTime(), g.getPriceForPixel(maxS.getValueB()));
            s = maxS;
          }
        } else if(minFound) {
          target = new SnapTarget(minX, minB, minS.getTime(), g.getPriceForPixel(minS.getValueA()));
          s = minS;
        } else if(maxFound) {
          target = new SnapTarget(maxX, minT, maxS.getTime(), g.getPriceForPixel(maxS.getValueB()));
          s = maxS;
        }
      }
    }

    // Update the indicator
    if(snapIndicator != null && target != null) { 
      Point2D p = snapIndicator.getPosition();
      // If the marker already sits at the target, compared after truncating to int, the existing
      // marker and highlight are kept and nothing is repainted.
      if((int)p.getX()==target.getX() && (int)p.getY()==target.getY()) {
        return target;
      }
    } 
    
    if(snapIndicator != null) {
      clearSnapIndicator();
    }
    
    // A new marker is created at the target and added to the graph. The bar it came from, if any,
    // is highlighted until clearSnapIndicator.
    if (target != null) {
      snapIndicator = new SnapIndicator(g);
      snapIndicator.setPosition(target.getX(), target.getY());
      snapGraphic = s;
      if(s != null) snapGraphic.setHighlighted(true);

      g.addFigure(snapIndicator);
      g.repaintAll();
    }
    
    return target;
  }
  
  /**
   * Returns at once when there is nothing to clear. The canvas is read before the references are
   * dropped so it can still be repainted.
   */
  public void clearSnapIndicator() {
    if (snapIndicator == null && snapGraphic == null) return;
    
    DrawableArea g = snapIndicator != null ? snapIndicator.getCanvas() : snapGraphic.getCanvas();
    removeFigure(snapIndicator);
    snapIndicator = null;
    if(snapGraphic != null) {
      snapGraphic.setHighlighted(false);
      snapGraphic=null;
    }
    
    g.repaintAll();
  }

  /**
   * Removes the figure from its own canvas. A null figure is ignored.
   */
  protected void removeFigure(Figure f) {
    if(f == null) return;
    f.getCanvas().removeFigure(f);
  }

  /**
   * A zero time makes the next interval far longer than 2000 ms, so the next press starts a new
   * sequence.
   */
  private void clearClickState() {
    lastClickTime = 0L;
    lastClickPoint = null;
  }

  /** Ends a drag (a zoom box, a move): the next press starts anew. */
  protected void endDrag() {
    mode = MODE_NONE;
    busy = false;
    dragStart = null;
  }

  /** Ends a click that placed something: the next click starts a new sequence. */
  protected void endClick() {
    clearClickState();
    mode = MODE_NONE;
  }

  /**
   * True when any of Alt, Shift, Ctrl or Meta is held. Any of them turns snapping off.
   */
  protected static boolean hasModifierKey(MouseEvent e) {
    return e.isAltDown() || e.isShiftDown() || e.isControlDown() || e.isMetaDown();
  }

  /**
   * Returns true here, so onMove searches for snap targets on every move without a modifier.
   */
  protected boolean usesCursorSnap() {
    return true;
  }

  protected MWInstrument getInstrument() { return panel.getInstrument(); }

  /**
   * The cursor is set on the FX thread. A null event resets to the default cursor.
   */
  @Override
  public void onMouseEnter(final MouseEvent e) {
    UIUtil.runOnFxThread(()->{
      if (e == null) {
        resetCursor(); // If the mouse event is null, always reset it to the default
        return;
      }
      applyCursor(getCursorFor(e)); // when the mouse enters an area, show the correct cursor 
    });
  }

  /**
   * Passes the kind and value to the panel's trade graph entry.
   */
  protected void setPanelValue(String kind, String value) {
    panel.putTradeGraph(kind, value);
  }

  // ---------- Helper Methods ----------- //

  /** The order cursor shown on the chart now (its click places that order), or null. */
  private FxCursor shownCursor(DrawableArea g) {
    // The panel's cursor is checked first, and the canvas cursor is used only when the panel has
    // none.
    Object c = panel != null && panel.getCursor() != null ? panel.getCursor() : g.getCanvas().getCursor();
    return OrderCursor.find(c);
  }

  /**
   * Clears scrolling so onMove updates the cursor again.
   */
  protected void stopScrolling() { scrolling = false; }

  protected void resetCursor() {
    // Applied on the FX thread. A null default cursor falls back to Cursor.DEFAULT.
    UIUtil.runOnFxThread(() -> applyCursor(defaultCursor == null ? Cursor.DEFAULT : defaultCursor));
  }
}
