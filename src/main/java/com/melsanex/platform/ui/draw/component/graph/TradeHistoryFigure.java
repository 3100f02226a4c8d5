/*
 * Draws a chart marker for one executed trade at the bar that contains its execution time, either
 * as an arrow beside the bar (ENTRY_EXIT) or as a filled quantity label (PRICE_LABEL).
 * initComponents adds a disabled anchor point and builds the text boxes, which also subscribes the
 * figure to its trade; later "pnl" changes rerun updateLabels and, when the text changed and the
 * figure is visible, relayout and repaint it. updateLayout builds the arrow or label geometry,
 * stacks it past earlier same-side markers on that bar, and sets the figure's area. expandLinks
 * and collapseLinks toggle hover state on this marker and the other markers of the same position,
 * creating or highlighting TradeLinkFigures between them.
 */
package com.melsanex.platform.ui.draw.component.graph;

import app.anchor.AnchorPoint;
import app.chart2.PriceGraph;
import app.config.TradeHistoryDataBean;
import com.melsanex.platform.common.style.FontSettings;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Orientation;
import com.melsanex.common.Enums.Text.Align;
import com.melsanex.common.Enums.Text.Outline;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.Cursor;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.TradeHistoryDisplay;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.common.OrderHelper;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.common.themes.Colors;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.Anchor;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.TextBox;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;

/**
 * A figure component that displays trade execution labels at the bar of their execution time.
 * Supports multiple display modes (Entry / Exit and Price) and handles hover interactions
 * for linking related trade executions that belong to the same position.
 */
public class TradeHistoryFigure extends DrawComponent implements PropertyChangeListener
{
  /**
   * The data bean's CENTER anchor, taken once in the constructor and only handed out by getAnchor.
   */
  private Anchor anchor;
  /**
   * Set from the static counter at construction; computeStackOffset stacks this marker only past
   * markers with a smaller index.
   */
  private int creationIndex;

  private TextBox label;
  /**
   * Small side marker near the bar edge, drawn and added to the bounds only when the indicator
   * setting is on.
   */
  private Path2D sidePath;

  /**
   * Shared by every instance and incremented once per construction, so creation indexes are unique
   * and increase in creation order.
   */
  private static int instanceCount = 0;
  private TextBox messageBox, priceBox;
  /**
   * Set when a box's text actually changes; drawMessage and drawPrice clear them after calling
   * setDuration(500) once.
   */
  private boolean messageDirty = true, priceDirty = true;
  /**
   * The trade's pnl rounded to 4 places; updateLabels compares against it to skip rebuilds, and
   * paintBody picks gain, loss or flat colour from its sign.
   */
  private double lastPnl;
  /**
   * Grouping with two decimals, so 1234.5 prints as "1,234.50" and -0.456 as "-0.46".
   */
  private static DecimalFormat priceFormat = new DecimalFormat("###,###,###,##0.00");
  /**
   * linksExpanded is true from a successful expandLinks until collapseLinks; hovered selects the
   * larger arrow and thicker label stroke.
   */
  private boolean linksExpanded = false, hovered = false;
  /**
   * hoverPath is the arrow enlarged by one width, three size and three length units at the same
   * point; layout always uses its bounds, so hovering does not change the area.
   */
  private Path2D arrowPath, hoverPath;
  private AnchorPoint anchorPoint;
  /**
   * The cached offset is reused only while the key built from display mode, chart size and
   * show-labels setting still matches.
   */
  private Integer cachedStackOffset = null;
  private String cachedStackKey = null;
  private double contentTop = Double.MIN_VALUE, contentBottom = Double.MAX_VALUE;
  /**
   * Other markers on the chart for the same position id; built lazily by refreshLinkedTrades.
   */
  private List linkedTrades = null;

  /**
   * Link figures this marker created itself while lines are hidden; collapseLinks deletes them.
   */
  private List linkFigures = new ArrayList(1);


  /**
   * Wraps the trade in a new data bean; the drawable must be a Graph or the cast throws
   * ClassCastException.
   */
  public TradeHistoryFigure(DrawableArea drawable, TradeHistory obj)
  {
    this(new TradeHistoryDataBean(obj), (Graph) drawable);
  }

  public TradeHistoryFigure(TradeHistoryDataBean dataBean, Graph graph)
  {
    super(dataBean, graph, Feature.TRADE);
    this.setPadding(1, 1, 1, 1);
    anchor = dataBean.getAnchor(Coordinate.CENTER);
    creationIndex = instanceCount++;
  }

  @Override public boolean isMovable() { return false; }
  @Override public boolean isTransient() { return false; }

  @Override
  public boolean isLocked() { return false; }

  @Override
  public void destroy()
  {
    TradeHistory h = getTradeHistory();
    if (h != null) h.removePropertyChangeListener( this);
    super.destroy();
  }

  /**
   * Builds the quantity label (PRICE_LABEL mode), the multi-line message box shown on hover and
   * the price box next to the arrow, then fills their text and subscribes to the trade. The trade
   * must be non-null here.
   */
  protected void createTextBoxes()
  {
    TradeHistory obj = getTradeHistory();
    String text = obj.format("quantity");
    Account account = obj.getAccount();
    // With a ready account the quantity is reformatted from its truncated long value; otherwise
    // the trade's own formatted text is kept.
    if (ServiceHome.isAccountReady(account)) text = BarSizeUtil.formatQuantity((long) obj.getQuantity());
    label = new TextBox(text, FontSettings.getHistLabelFont(), new Insets(1, 3, 1, 3), true);
    label.setHAlign(Align.HCENTER);
    label.setVAlign(Align.VCENTER);
    // Short labels get a circle, e.g. "5" or "10"; "100" and longer get a rounded outline.
    if (CollectionUtil.trimString(label.getText()).length() <= 2) label.setOutline(Outline.CIRCLE);
    else label.setOutline(Outline.ROUNDED);
    label.setTextColor(Colors.getActionFG());
    if (obj.isBuy())
    {
      if (AppSettings.isBuyGreen())
        label.setFillColor(Colors.getHistBuyGreen()); // Buy
      else
        label.setFillColor(Colors.getHistBuyBlue()); // Buy
    }
    else label.setFillColor(Colors.getHistSell()); // Sell

    messageBox = new TextBox("", FontSettings.getHistInfoFont(), new Insets(2, 4, 2, 4), true);
    messageBox.setFilled(true);
    messageBox.setBordered(true);
    messageBox.setOutline(Outline.ROUNDED);
    messageBox.setFillColor(this.getTheme().MSG_BG);
    messageBox.setTextColor(this.getTheme().MSG_FG);
    messageBox.setBorderColor(this.getTheme().MSG_BORDER);

    priceBox = new TextBox("", FontSettings.getHistArrowFont(), new Insets(1, 3, 1, 3), false);
    priceBox.setHAlign(Align.HCENTER);

    // Forced, so the text is built even though lastPnl still holds its default 0.
    updateLabels(true);
    this.getTradeHistory().addPropertyChangeListener(this);
  }

  /**
   * Forced text rebuild first, so the geometry is computed with the new box sizes.
   */
  public void reloadLabels()
  {
    updateLabels(true);
    updateGeometry();
  }

  /** Lays the marker out at its bar (its anchor and text boxes are made first). */
  public void layout() { recompute(); }

  /** Shows an entry marker's labels again (its trade's profit changed). */
  public void refreshEntry() { reloadLabels(); }

  @Override public void onClick(Point p)
  {
    GlobalActions.closeTradeHistoryPosition(getTradeHistory());
  }

  /**
   * Close items appear only for an open position, the attach submenu only for a hedging account
   * with a position, and the lines and positions entries only with live trading enabled.
   */
  @Override public void populateContextMenu(ContextMenu ctxMenu, Point p)
  {
    // Do nothing without a trade history
    TradeHistory h = getTradeHistory();
    if (h == null) return;

    // Close position
    Position position = h.getPosition();
    if (position != null && position.isOpen())
    {
      addMenuItem(ctxMenu, Action.CLOSE_POSITION_NOW, e-> GlobalActions.confirmClosePosition(position));
      addMenuItem(ctxMenu, Action.CLOSE_POSITION_DLG, e-> GlobalActions.closeTradeHistoryPosition(h));
    }

    // Attach menu
    Account account = h.getAccount();
    if (account != null && account.isHedging() && position != null)
    {
      Menu attachMenu = addSubMenu(ctxMenu, "LBL_ATTACH");
      addMenuItem(attachMenu, "ATTACH_STOP", e -> OrderHelper.buildStopOrderForPosition(position));
      addMenuItem(attachMenu, "ATTACH_LIMIT", e -> OrderHelper.buildLimitOrderForPosition(position));
      addMenuItem(attachMenu, "ATTACH_TRAIL", e -> OrderHelper.buildTrailOrderForPosition(position));
      addMenuItem(attachMenu, "ATTACH_STOP_LIMIT", e -> OrderHelper.addStopLimitOcoToPosition(position));
      addMenuItem(attachMenu, "ATTACH_TRAIL_LIMIT", e -> OrderHelper.addTrailLimitOcoToPosition(position));
    }

    Menu prefMenu = addSubMenu(ctxMenu, "LBL_PREFERENCES");
    addMenuItem(prefMenu, Action.SHOW_HISTORY);
    if (ServiceHome.isLiveTradingEnabled())
    {
      addMenuItem(prefMenu, Action.SHOW_POSITIONS);
    }

    addSeparator(prefMenu);

    ChartSettings settings = getGraph().getChartSettings();
    // Each handler flips the current setting rather than reading the check item's state.
    addCheckMenuItem(prefMenu, "SHOW_HISTORY_HOVER", AppSettings.isShowHover(),
        e -> AppSettings.setShowHover(!AppSettings.isShowHover()));
    if (ServiceHome.isLiveTradingEnabled())
    {
      addCheckMenuItem(prefMenu, "SHOW_HISTORY_LINES", AppSettings.isShowLines(),
        e -> AppSettings.setShowLines(!AppSettings.isShowLines()));
    }
    // Labels and indicator toggles are offered only in ENTRY_EXIT mode, the only mode in which
    // paintBody draws the price box and side marker.
    if (settings.getTradeHistoryDisplay() == TradeHistoryDisplay.ENTRY_EXIT)
    {
      addCheckMenuItem(prefMenu, "SHOW_HISTORY_LABELS", AppSettings.isShowLabels(),
        e -> AppSettings.setShowLabels(!AppSettings.isShowLabels()));
      addCheckMenuItem(prefMenu, "SHOW_HISTORY_IND", AppSettings.isShowIndicator(),
        e -> AppSettings.setShowIndicator(!AppSettings.isShowIndicator()));
    }
  }


  /**
   * Rebuilds the message and price box texts when forced or when the rounded pnl changed, marking
   * a box dirty only if its text differs. Returns true whenever a rebuild ran, even if no text
   * changed, and false without a trade, without an instrument, or when pnl is unchanged and not
   * forced.
   */
  public boolean updateLabels(boolean force)
  {
    TradeHistory obj = getTradeHistory();
    if (obj == null) return false;
    if (obj.getInstrument() == null) return false;
    if (force) obj.updateInfo();

    // Only changes that survive the rounding to 4 places count as a new pnl.
    double pnl = CollectionUtil.round(obj.getPnl(), 4);
    if (pnl != lastPnl || force)
    {
      lastPnl = pnl;
      String text = "";
      // The account line appears for replay trades, or when there are several accounts and the
      // trade carries an account id.
      if (obj.isReplay() || (ServiceHome.getAllAccounts().size() > 1 && !CollectionUtil.isBlank(obj.getAccountId())))
        text += getMessage("LBL_ACCOUNT") + ": " + obj.getAccountId() + "\r\n";
      Account account = obj.getAccount();

      if (ServiceHome.isPositionAccount(account))
      {
        // Entry buy reads long open, entry sell short open, exit sell long close and exit buy
        // short close; the four branches cover every combination.
        if (obj.isEntry() && obj.isBuy())
          text += getMessage("LBL_LONG_OPEN");
        else if (obj.isEntry() && !obj.isBuy())
          text += getMessage("LBL_SHORT_OPEN");
        else if (!obj.isEntry() && !obj.isBuy())
          text += getMessage("LBL_LONG_CLOSE");
        else if (!obj.isEntry() && obj.isBuy())
          text += getMessage("LBL_SHORT_CLOSE");
        text += "\r\n";
        text += getMessage("LBL_POSITION") + ":" + obj.getPositionId() + "\r\n";
      }

      String quantity = obj.format("quantity");
      if (ServiceHome.isAccountReady(account)) quantity = BarSizeUtil.formatQuantity((long) obj.getQuantity());
      // Gives a line like action, quantity "@" average price, followed by the execution time on
      // its own line.
      text += obj.format("action") + " " + quantity + "@" + obj.format("avgPrice");
      text += "\r\n" + obj.format("execTime");
      String pnlText = priceFormat.format(lastPnl);
      // A zero pnl hides both the PL and the pips lines.
      if (obj.supportsPL() && lastPnl != 0)
      {
        text += "\r\nPL:" + pnlText;
        if (obj.supportsPips())
          text += "\r\n" + getMessage("LBL_PIPS") + ":" + obj.format("pips");
      }
      if (!CollectionUtil.isEqual(text, messageBox.getText()))
      {
        messageBox.setText(text);
        messageDirty = true;
      }

      // Price box lines come in fixed order quantity, average price, PL, pips; the empty flag puts
      // a line break before every line but the first, e.g. quantity and price alone give
      // "qty\r\nprice".
      String text2 = "";
      boolean empty = true;
      if (AppSettings.isShowQuantity())
      {
        String qty = obj.format("quantity");
        if (ServiceHome.isAccountReady(account)) qty = BarSizeUtil.formatQuantity((long) obj.getQuantity());
        text2 += qty;
        empty = false;
      }
      if (AppSettings.isShowAvgPrice())
      {
        if (!empty) text2 += "\r\n";
        text2 += obj.format("avgPrice");
        empty = false;
      }
      if (AppSettings.isShowPL() && lastPnl != 0 && obj.supportsPL())
      {
        if (!empty) text2 += "\r\n";
        if (AppSettings.isShowLabels())
          text2 += "PL:";
        text2 += pnlText;
        empty = false;
      }
      if (AppSettings.isShowPips() && lastPnl != 0 && obj.supportsPips())
      {
        if (!empty) text2 += "\r\n";
        if (AppSettings.isShowLabels())
          text2 += getMessage("LBL_PIPS") + ":";
        text2 += obj.format("pips");;
        empty = false;
      }

      if (!CollectionUtil.isEqual(text2, priceBox.getText()))
      {
        priceBox.setText(text2);
        priceDirty = true;
      }
      return true;
    }
    return false;
  }

  /**
   * Detaches from the trade, as destroy does, so later trade events stop reaching this figure.
   */
  @Override public void onRemove()
  {
    this.getTradeHistory().removePropertyChangeListener( this);
  }

  /**
   * Reacts only to "pnl" events from this figure's own trade, and does nothing while the graph is
   * missing, not ready or destroyed.
   */
  @Override public void propertyChange(PropertyChangeEvent e)
  {
    TradeHistory h = getTradeHistory();
    if (h != null && e.getSource() == h && CollectionUtil.isEqual(e.getPropertyName(), "pnl"))
    {
      // Bounds are taken before relayout so the repaint covers the union of old and new areas,
      // leaving no stale pixels when the marker shrinks or moves.
      Rectangle2D r = getBounds();
      Graph g = getGraph();
      if (g == null || r == null || !g.isReady() || g.isDestroyed()) return;
      if (updateLabels(false) && isVisibleIn(g))
      {
        updateGeometry();
        g.repaintArea(r.createUnion(getBounds()));
      }
    }
  }

  /**
   * The anchor point is disabled so it cannot be dragged; the text boxes exist only after this
   * runs, and layout and painting rely on them.
   */
  @Override protected void initComponents()
  {
    anchorPoint = new AnchorPoint(this, getDataBean().getAnchor(Coordinate.CENTER));
    anchorPoint.setEnabled(false);
    addPoint(anchorPoint);
    createTextBoxes();
  }

  @Override public com.melsanex.common.ui.fx.FxCursor getHandleAt(Point pt)
  {
    return Cursor.DEFAULT;
  }

  @Override public boolean canResize() { return false; }
  @Override public boolean canDelete() { return false; }
  @Override public boolean isDrawable() { return false; }
  @Override public boolean canEdit() { return false; }
  @Override public boolean isResizable() { return false; }
  /**
   * A point inside the hit area hits only the arrow in ENTRY_EXIT mode or the label in PRICE_LABEL
   * mode, plus the message box while links are expanded and hover is shown.
   */
  @Override public boolean contains(double x, double y)
  {
    if (!getHitArea().contains(x, y)) return false;
    switch (chartSettings().getTradeHistoryDisplay())
    {
      case ENTRY_EXIT:
        if (arrowPath.contains(x, y)) return true;
        break;
      case PRICE_LABEL:
        if (label.contains(x, y)) return true;
        break;
    }

    if (linksExpanded && AppSettings.isShowHover())
      if (messageBox.contains(x, y)) return true;
    return false;
  }

  /** The chart paints the marker's content here (DrawComponent.paintContents): its arrow or label, as paintBody draws them. */
  @Override protected void paintContent(Graphics2D gc) { paintBody(gc); }

  /**
   * In ENTRY_EXIT mode fills the normal or hover arrow and outlines it: a 2pt hover colour when
   * hovered, otherwise the fill colour brightened three times on dark themes or darkened twice on
   * light ones. PRICE_LABEL mode paints only the label.
   */
  @Override protected void paintBody(Graphics2D gc)
  {
    ChartTheme t = getTheme();
    ChartSettings settings = chartSettings();
    TradeHistory obj = getTradeHistory();
    if (t == null || settings == null || isDisposed() || obj == null) return;
    // True for position accounts, whose arrows are coloured by pnl: flat at 0, gain above 0, loss
    // below; other accounts colour by side with lighter variants on dark themes.
    boolean pnl = ServiceHome.isPositionAccount(obj.getAccount());
    if (settings.getTradeHistoryDisplay() == TradeHistoryDisplay.ENTRY_EXIT)
    {
      if (arrowPath == null) return;
      Path2D path = arrowPath;
      if (hovered) path = hoverPath;
      Color color = null;
      if (pnl)
      {
        color = t.HIST_LOSS;
        if (lastPnl == 0)
          color = t.HIST_FLAT;
        else if (lastPnl > 0)
          color = t.HIST_GAIN;
      }
      else
      {
        // Sell
        color = t.isDark() ? Colors.getHistSellLight() : Colors.getHistSell();
        if (getTradeHistory().isBuy())
        {
          if (AppSettings.isBuyGreen())
            color = t.isDark() ? Colors.getHistBuyGreenLight() : Colors.getHistBuyGreen(); // Buy
          else
            color = t.isDark() ? Colors.getHistBuyBlueLight() : Colors.getHistBuyBlue(); // Buy
        }
      }
      gc.setColor(color);
      gc.fill(path);
      if (hovered)
      {
        gc.setColor(t.HIST_HOVER);
        gc.setStroke(Strokes.SOLID_LINE_2PT);
      }
      else
      {
        if (t.isDark())
          gc.setColor(color.brighter().brighter().brighter());
        else
          gc.setColor(color.darker().darker());
        gc.setStroke(Strokes.SOLID_LINE);
      }
      gc.draw(path);

      if (AppSettings.isShowLabels())
      {
        priceBox.setTextColor(t.isDark() ? Color.WHITE : Color.BLACK);
        drawPrice(gc);
      }

      if (linksExpanded && AppSettings.isShowHover())
        drawMessage(gc);

      // Drawn with whatever colour and stroke the arrow outline left set.
      if (AppSettings.isShowIndicator())
        gc.draw(this.sidePath);
    }
    else
    {
      label.setTextColor(t.isDark() ? Color.WHITE : Color.BLACK);
      label.paint(gc);

      if (linksExpanded && AppSettings.isShowHover())
        drawMessage(gc);
    }
  }

  /**
   * Calls setDuration(500) only on the first paint after a text change, then clears the flag so
   * later paints do not repeat it.
   */
  private void drawMessage(Graphics2D gc)
  {
    if (messageBox == null) return;
    if (messageDirty)
    {
      messageBox.setDuration(500);
      messageDirty = false;
    }
    messageBox.paint(gc);
  }

  private void drawPrice(Graphics2D gc)
  {
    if (priceBox == null) return;
    if (priceDirty)
    {
      priceBox.setDuration(500);
      priceDirty = false;
    }
    priceBox.paint(gc);
  }

  /**
   * While expanded with hover shown, forces a label rebuild on each overlay paint so the hover
   * details stay current.
   */
  @Override protected void drawOverlay(Graphics2D gc)
  {
    if (linksExpanded && AppSettings.isShowHover())
    {
      updateLabels(true);
      drawMessage(gc);
    }
  }

  /**
   * Throws ClassCastException if the model is not a TradeHistoryDataBean.
   */
  public TradeHistoryDataBean getDataBean() { return (TradeHistoryDataBean)getModel(); }

  /** The settings of the chart the marker is on. */
  private ChartSettings chartSettings() { return getGraph() == null ? null : getGraph().getSettings(); }
  /** The trade the marker shows (the chart's name for it). */
  public TradeHistory getOrder() { return getTradeHistory(); }

  /**
   * Returns null when there is no data bean, which the null checks in paintBody, destroy and
   * propertyChange rely on.
   */
  public TradeHistory getTradeHistory()
  {
    TradeHistoryDataBean pos = getDataBean();
    if (pos == null) return null;
    return pos.getTradeHistory();
  }

  @Override public String toString()
  {
    if (getDataBean() == null) return super.toString();
    TradeHistory h = getTradeHistory();
    if (h == null) return super.toString();
    return h.getKey();
  }

  /**
   * Does nothing and returns false if already expanded. Otherwise hovers this marker and each live
   * linked marker, then either creates a temporary link per linked marker (lines hidden) or hovers
   * the existing links touching this figure (lines shown).
   */
  public boolean expandLinks(Point2D p)
  {
    if (linksExpanded) return false;
    boolean linesVisible = AppSettings.isShowLines();
    setHovered(true);

    refreshLinkedTrades();
    if (!linkFigures.isEmpty())
    {
      for (Iterator it = linkFigures.iterator(); it.hasNext();)
        getGraph().deleteFigure((TradeLinkFigure) it.next());
      linkFigures.clear();
    }

    for (Iterator it = linkedTrades.iterator(); it.hasNext();)
    {
      TradeHistoryFigure fig = (TradeHistoryFigure) it.next();
      if (fig.isDisposed()) continue;
      fig.setHovered(true);
      fig.updateGeometry();
      if (!linesVisible)
      {
        TradeLinkFigure link = new TradeLinkFigure(getGraph(), getTradeHistory(), fig.getTradeHistory());
        link.setHovered(true);
        linkFigures.add(link);
        getGraph().pasteFigure(link);
        // Sent to the back so the link lies under the markers it joins, then sized and refreshed
        // after being pasted.
        getGraph().sendToBack(link);
        link.refreshSize();
        link.refresh();
      }
    }
    if (linesVisible)
    {
      for (Iterator it = this.getLinkFigures().iterator(); it.hasNext();)
      {
        TradeLinkFigure link = (TradeLinkFigure) it.next();
        link.setHovered(true);
        link.updateGeometry();
      }
    }

    linksExpanded = true;
    // Runs after the flag is set, so the message box is included in the bounds.
    this.updateLayout();
    return true;
  }

  /**
   * Mirrors expandLinks: unhovers linked markers, then either unhovers the existing links (lines
   * shown) or removes and deletes the ones this marker created (lines hidden). Returns false if
   * not expanded.
   */
  public boolean collapseLinks(Point2D p)
  {
    if (!linksExpanded) return false;
    setHovered(false);
    refreshLinkedTrades();
    for (Iterator it = linkedTrades.iterator(); it.hasNext();)
    {
      TradeHistoryFigure fig = (TradeHistoryFigure) it.next();
      if (fig.isDisposed()) continue;
      fig.setHovered(false);
      fig.updateGeometry();
    }
    if (AppSettings.isShowLines())
    {
      for (Iterator it = getLinkFigures().iterator(); it.hasNext();)
      {
        TradeLinkFigure link = (TradeLinkFigure) it.next();
        if (link.isDisposed()) continue;
        link.setHovered(false);
        link.updateGeometry();
      }
    }
    else
    {
      for (Iterator it = linkFigures.iterator(); it.hasNext();)
      {
        TradeLinkFigure link = (TradeLinkFigure) it.next();
        link.prepareRemoval();
        getGraph().deleteFigure(link);
      }
      linkFigures.clear();
    }
    linksExpanded = false;
    this.updateLayout();
    return true;
  }

  public double getContentTop() { return contentTop; }
  public double getContentBottom() { return contentBottom; }
  public Anchor getAnchor() { return anchor; }

  /**
   * Switches the label stroke between 3pt and normal; hovering also re-adds the figure to the
   * graph and updates trade markers, which requires the graph to be a PriceGraph.
   */
  public void setHovered(boolean h)
  {
    this.hovered = h;
    if (h)
      label.setStroke(Strokes.SOLID_LINE_3PT);
    else
      label.setStroke(Strokes.SOLID_LINE);

    if (h)
    {
      this.getGraph().addFigure(this);
      ((PriceGraph) getGraph()).updateTradeMarkers();
    }
  }

  /**
   * Builds a new list on each call of top-level links whose source or target is this figure.
   */
  private List getLinkFigures()
  {
    List l = new ArrayList();
    for (Iterator it = getGraph().getTopFigures().iterator(); it.hasNext();)
    {
      Figure fig = (Figure) it.next();
      if (fig instanceof TradeLinkFigure)
      {
        TradeLinkFigure link = (TradeLinkFigure) fig;
        if (link.getSourceFigure() == this || link.getTargetFigure() == this)
          l.add(link);
      }
    }
    return l;
  }

  /**
   * Rebuilds the cache when it is missing or the trade is still open; an empty list results when
   * the position has zero or one trade. Markers are matched by whether their trade is in the
   * position's trade list.
   */
  private void refreshLinkedTrades()
  {
    if (linkedTrades == null || getTradeHistory().isOpen())
    {
      linkedTrades = new ArrayList();
      List trades = TradeHistoryDirectory.getByPosition(getTradeHistory().getPositionId());
      if (CollectionUtil.isEmpty(trades) || trades.size() == 1) return;
      for (Iterator it = getGraph().getTopFigures().iterator(); it.hasNext();)
      {
        Figure fig = (Figure) it.next();
        if (!(fig instanceof TradeHistoryFigure)) continue;
        TradeHistoryFigure fig2 = (TradeHistoryFigure) fig;
        if (fig2 == this || fig2.isDisposed()) continue;
        if (trades.contains(fig2.getTradeHistory()))
          linkedTrades.add(fig2);
      }
    }
  }

  /**
   * Returns without change until the graph is ready. ENTRY_EXIT starts the bounds from the hover
   * arrow and adds price box, side marker and message box as enabled; with no bar at the execution
   * time the area becomes zero-sized.
   */
  @Override protected void updateLayout()
  {
    if (!getGraph().isReady()) return;
    ChartSettings settings = chartSettings();
    TradeHistoryDisplay thd = settings.getTradeHistoryDisplay();

    if (thd == TradeHistoryDisplay.ENTRY_EXIT)
    {
      computeLinkGeometry();
      if (arrowPath == null)
      {
        resizeTo(0, 0, 0, 0);
        return;
      }
      // A copy, because the unions below write their result into this rectangle.
      Rectangle2D bounds = (Rectangle2D) hoverPath.getBounds().clone();

      messageBox.setLocation(bounds.getMaxX() + 5, bounds.getY());

      TradeHistory tradeHistory = this.getTradeHistory();
      // The price box goes under the arrow's bounds for buys and above them for sells, centred
      // horizontally.
      if (tradeHistory.isBuy())
        priceBox.setLocation(bounds.getCenterX() - priceBox.getWidth() / 2.0, bounds.getMaxY());
      else
        priceBox.setLocation(bounds.getCenterX() - priceBox.getWidth() / 2.0, bounds.getMinY() - priceBox.getHeight());

      if (AppSettings.isShowLabels())
        Rectangle2D.union(bounds, priceBox.getBounds(), bounds);

      if (AppSettings.isShowIndicator())
        Rectangle2D.union(bounds, sidePath.getBounds(), bounds);

      if (linksExpanded && AppSettings.isShowHover())
        Rectangle2D.union(bounds, messageBox.getBounds(), bounds);
      getArea().setRect(bounds);
    }
    else
    {
      // The label sits at the anchor point shifted vertically by the stack offset.
      label.setOrigin(anchorPoint.getX(), anchorPoint.getY() + computeStackOffset());

      messageBox.setLocation(label.getX() + label.getWidth() + 5, label.getY());
      Rectangle2D bounds = (Rectangle2D) label.getBounds().clone();
      // Grows the label bounds by one pixel per side, e.g. 40x14 at (100,50) becomes 42x16 at
      // (99,49).
      bounds.setFrame(bounds.getX() - 1, bounds.getY() - 1, bounds.getWidth() + 2, bounds.getHeight() + 2);
      Shape marker = label.getShape();
      if (marker != null)
        Rectangle2D.union(bounds, marker.getBounds2D(), bounds);
      if (linksExpanded && AppSettings.isShowHover())
        Rectangle2D.union(bounds, messageBox.getBounds(), bounds);

      getArea().setRect(bounds);
    }
  }

  // Offset that stacks this marker past earlier markers of the same side on the same bar
  private int computeStackOffset()
  {
    ChartSettings cs = chartSettings();
    String key = cs.getTradeHistoryDisplay() + "|" + cs.getSize() + "|" + AppSettings.isShowLabels();
    if (cachedStackOffset != null && key.equals(cachedStackKey)) return cachedStackOffset;
    TradeHistory trade = getTradeHistory();
    if (trade == null) return 0;
    BarFigure bar = this.getGraph().getBarComponentAtTime(trade.getExecTime());
    if (bar == null) return 0;

    List barGraphs = new ArrayList();
    List<TradeHistoryFigure> tgraphs = new ArrayList(((PriceGraph) getGraph()).getTradeGraphs());
    for (Iterator it = tgraphs.iterator(); it.hasNext();)
    {
      TradeHistoryFigure f = (TradeHistoryFigure) it.next();
      if (f == this) continue;
      TradeHistory t2 = f.getTradeHistory();
      if (t2 == null || (t2.isBuy() != trade.isBuy())) continue;
      if (bar.getBarModel().containsTime(t2.getExecTime()))
        barGraphs.add(f);
    }
    int offset = 0;
    if (!CollectionUtil.isEmpty(barGraphs))
    {
      for (Iterator it = barGraphs.iterator(); it.hasNext();)
      {
        TradeHistoryFigure f = (TradeHistoryFigure) it.next();
        // Only markers created earlier count, so the first-created marker keeps the base position
        // and later ones move further out.
        if (!(f.creationIndex < creationIndex)) continue;
        if (chartSettings().getTradeHistoryDisplay() == TradeHistoryDisplay.ENTRY_EXIT)
        {
          if (AppSettings.isShowLabels())
            offset += f.priceBox.getHeight();
          else
            offset += 3;
          if (f.arrowPath != null)
            offset += f.arrowPath.getBounds().getHeight();
        }
        else
          offset += this.label.getHeight();
      }
    }
    // Negated for sells, matching the sign m that computeLinkGeometry uses for the sell side's
    // base gap.
    if (!trade.isBuy()) offset *= -1;
    if (bar.getBarModel() != null && bar.getBarModel().isComplete())
    {
      cachedStackOffset = offset;
      cachedStackKey = key;
    }
    return offset;
  }

  /**
   * Places buy arrows from the bar's high Y pointing up with a positive gap and sell arrows from
   * its low Y pointing down with a negative one. E.g. MEDIUM, buy, high Y 200, no stack: y = 210
   * with width 3, size 7, length 8, and a hover arrow of 4, 10 and 11.
   */
  private void computeLinkGeometry()
  {
    TradeHistory trade = getTradeHistory();
    BarFigure bar = getGraph().getBarComponentAtTime(trade.getExecTime());
    if (bar == null)
    {
      // With no bar updateLayout makes the area zero-sized and paintBody skips drawing.
      arrowPath = null;
      return;
    }

    int base = 0;
    int x = (int) bar.getAnchorPoint().getX();
    int y = 0;
    int m = 1;
    int size = 5;
    int width = 2;
    int len = 4;
    Orientation o = Orientation.DOWN;
    Orientation hist = o;
    if (trade.isBuy())
    {
      y = (int) bar.getHighY();
      o = Orientation.UP;
    }
    else
    {
      y = (int) bar.getLowY();
      m = -1;
      o = Orientation.DOWN;
    }
    switch (chartSettings().getSize())
    {
      case TINY: size = 5; width = 2; len = 4; y += 6 * m; break;
      case SMALL: size = 6; width = 3; len = 6; y += 8 * m; break;
      case MEDIUM: size = 7; width = 3; len = 8; y += 10 * m; break;
      case LARGE: size = 10; width = 4; len = 10; y += 12 * m; break;
      case EXTRA_LARGE: size = 14; width = 6; len = 14; y += 16 * m; break;
    }

    y += computeStackOffset();
    this.arrowPath = BarSizeUtil.createArrow(o, x, y, width, size, len);
    this.hoverPath = BarSizeUtil.createArrow(o, x, y, width + 1, size + 3, len + 3);

    // Entries get a right-pointing marker 4 pixels inside the bar's right edge, exits a
    // left-pointing one inside its left edge, both at the anchor's Y.
    if (trade.isEntry())
      sidePath = BarSizeUtil.createSideMarker(Orientation.RIGHT, (int) bar.getRightX() - 4, (int) anchorPoint.getY(), 3, 3, 4);
    else sidePath = BarSizeUtil.createSideMarker(Orientation.LEFT, (int) bar.getLeftX() + 4, (int) anchorPoint.getY(), 3, 3, 4);
  }
}
