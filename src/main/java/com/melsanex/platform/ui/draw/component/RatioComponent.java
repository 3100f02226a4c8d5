package com.melsanex.platform.ui.draw.component;

import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import javafx.collections.ObservableList;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import app.anchor.AnchorPoint;
import app.config.ComponentSettings;
import app.config.RatioEntry;
import app.config.RatioSettings;
import app.ui.settings.SaveRatioPresetDialog;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.ui.draw.DrawActions;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.TextBox;

/**
 * A drawing component with Fibonacci or Gann ratio levels: a measured range (two handles) is
 * projected to the ratio levels of its settings, drawn as lines with labels. Retracement levels
 * lie between the two ends, extension levels past the end.
 */
public abstract class RatioComponent extends DrawComponent
{
  private static final DecimalFormat RATIO = new DecimalFormat("0.0##");

  /** The ratio level lines, with the index of the one being laid out. */
  protected List<RatioLevelLine> levelLines = new ArrayList<>();
  protected int levelIndex = 0;
  /** The extra lines of the component: mid lines and ratio lines. */
  protected List midLines;
  protected List ratioLines = new ArrayList();
  protected List ratioLabels = new ArrayList();
  protected List<RatioArc> ratioArcs = new ArrayList<>();
  protected int ratioIndex = 0;
  /** Extra pixels added to the line width, for the selected state. */
  protected int lineWidth = 1;
  protected int thickLines = 0;

  public RatioComponent(ComponentSettings settings, Graph graph, Feature feature)
  {
    super(settings, graph, feature);
  }

  /** The settings the component was made with, read as they are held (a wedge's getModel narrows them through this). */
  public RatioSettings getRatioSettings()
  {
    Object s = super.getModel();
    return s instanceof RatioSettings ? (RatioSettings)s : null;
  }

  @Override
  public void setSelected(boolean selected)
  {
    super.setSelected(selected);
    thickLines = selected ? 1 : 0;
  }

  // ---------- Levels ---------- //

  /** The enabled ratios of the settings as levels, in ratio order. */
  public List<RatioLevel> getLevels()
  {
    List<RatioLevel> l = new ArrayList<>();
    RatioSettings rs = getRatioSettings();
    if (rs == null) return l;
    for (RatioEntry e : (SortedSet<RatioEntry>)rs.getRatios()) {
      if (!e.isEnabled()) continue;
      l.add(new RatioLevel(e.getRatio(), e.getColor() != null ? e.getColor() : getLineColor(), getLevelStyle(), null));
    }
    return l;
  }

  /** The ratio levels of the component type (Fibonacci or Gann kind). */
  public List<RatioLevel> selectRatios(Enums.RatioComponent type)
  {
    RatioSettings rs = getRatioSettings();
    if (rs == null) return new ArrayList<>();
    List<RatioLevel> l = new ArrayList<>();
    for (RatioEntry e : (SortedSet<RatioEntry>)rs.defaultRatios(type)) {
      if (e.isEnabled()) l.add(new RatioLevel(e.getRatio(), e.getColor() != null ? e.getColor() : getLineColor(), getLevelStyle(), null));
    }
    return l;
  }

  public Stroke getLevelStyle()
  {
    RatioSettings rs = getRatioSettings();
    return rs == null ? getSettings().getStroke() : rs.getStroke2();
  }

  public boolean isShowingRatioLabels()
  {
    RatioSettings rs = getRatioSettings();
    return rs != null && rs.getBoolean("showLabels");
  }

  public String formatRatio(double r) { return RATIO.format(r); }

  /** The labels of the levels between the two points of a range: the retracement levels. */
  protected void drawLevels(Point2D start, Point2D end, int labelX)
  {
    levelLines = new ArrayList<>();
    levelIndex = 0;
    for (RatioLevel level : getLevels()) drawLevel(start, end, level, formatRatio(level.ratio), labelX);
  }

  /** Adds the line and label of one level between start and end. */
  protected void drawLevel(Point2D start, Point2D end, RatioLevel level, String text, double labelX)
  {
    double y = end.getY() + (start.getY() - end.getY()) * level.ratio;
    Line2D line = new Line2D.Double(Math.min(start.getX(), end.getX()), y, labelX, y);
    TextBox label = new TextBox(text, level.getFont());
    label.setTextColor(level.color);
    label.pack();
    label.setLocation(labelX + 2, y - label.getHeight() / 2);
    level.setRange(y, y);
    levelLines.add(new RatioLevelLine(this, line, label, getLevelStyle(), level.style));
    levelIndex++;
  }

  /** Ratio lines (retracement) across a channel given by its four corners. */
  protected void buildRatioLines(Point2D topLeft, Point2D topRight, Point2D bottomLeft, Point2D bottomRight)
  {
    ratioLines = new ArrayList();
    for (RatioLevel level : getLevels()) {
      double r = level.ratio;
      Point2D a = new Point2D.Double(topLeft.getX() + (bottomLeft.getX() - topLeft.getX()) * r, topLeft.getY() + (bottomLeft.getY() - topLeft.getY()) * r);
      Point2D b = new Point2D.Double(topRight.getX() + (bottomRight.getX() - topRight.getX()) * r, topRight.getY() + (bottomRight.getY() - topRight.getY()) * r);
      ratioLines.add(new Line2D.Double(a, b));
    }
  }

  /** Horizontal ratio lines of the range from a to b, drawn to the given x. */
  protected void addRatioLines(Point2D a, Point2D b, int toX)
  {
    for (RatioLevel level : getLevels()) {
      double y = a.getY() + (b.getY() - a.getY()) * level.ratio;
      ratioLines.add(new Line2D.Double(Math.min(a.getX(), b.getX()), y, toX, y));
    }
  }

  /** The price distance between two handles, with its ratio to the distance of the source range. */
  public String getRatioText(AnchorPoint a, AnchorPoint b)
  {
    if (a == null || b == null) return "";
    Graph g = getGraph();
    double d = Math.abs(a.getPrice() - b.getPrice());
    return g == null || g.getMainPanel() == null ? String.valueOf(d) : g.getMainPanel().formatValue(d);
  }

  public String getRangeLabel(AnchorPoint a, AnchorPoint b) { return getRatioText(a, b); }

  /** The number of bars between two x pixels, as text. */
  public String formatTimeRange(double x1, double x2)
  {
    Graph g = getGraph();
    if (g == null || g.getTimeAxis() == null) return "";
    int bars = Math.abs(g.getTimeAxis().getIndex((int)Math.round(x2)) - g.getTimeAxis().getIndex((int)Math.round(x1)));
    return bars + " " + localize("LBL_BARS");
  }

  @Override
  protected void drawComponent(Graphics2D g)
  {
    super.drawComponent(g);
    if (midLines != null) for (Object o : midLines) g.draw((java.awt.Shape)o);
    for (Object o : ratioLines) g.draw((java.awt.Shape)o);
    for (RatioLevelLine l : levelLines) l.draw(g);
    for (RatioArc a : ratioArcs) a.draw(g);
    for (Object o : ratioLabels) if (o instanceof com.melsanex.platform.ui.draw.TextBox) ((com.melsanex.platform.ui.draw.TextBox)o).paint(g);
  }

  @Override
  public boolean isHit(double x, double y)
  {
    for (RatioLevelLine l : levelLines) if (l.contains(x, y)) return true;
    return super.isHit(x, y);
  }

  // ---------- Menus ---------- //

  private void toggle(ObservableList<MenuItem> items, String key, String flag)
  {
    RatioSettings rs = getRatioSettings();
    if (rs == null) return;
    CheckMenuItem mi = new CheckMenuItem(localize(key));
    mi.setSelected(rs.getBoolean(flag));
    mi.setOnAction(e -> applyChange(() -> rs.setBoolean(flag, !rs.getBoolean(flag))));
    items.add(mi);
  }

  protected void addRetracementItems(ObservableList<MenuItem> items) { toggle(items, "RATIO_RETRACEMENT", "retracement"); }
  protected void addExtensionItems(ObservableList<MenuItem> items) { toggle(items, "RATIO_EXTENSION", "extension"); }

  @Override
  protected void addItemsFrom(ObservableList<MenuItem> items)
  {
    addRetracementItems(items);
    addExtensionItems(items);
  }

  /** One check item for each ratio, turning it on and off. */
  protected void addRatioToggles(Menu menu)
  {
    RatioSettings rs = getRatioSettings();
    if (rs == null) return;
    for (RatioEntry e : (SortedSet<RatioEntry>)rs.getRatios()) {
      CheckMenuItem mi = new CheckMenuItem(formatRatio(e.getRatio()));
      mi.setSelected(e.isEnabled());
      mi.setOnAction(ev -> applyChange(() -> {
        // Without ratios of its own the component gives a new copy of its preset's each time, so
        // the ratio is turned in the set it keeps
        SortedSet<RatioEntry> set = rs.getRatios();
        for (RatioEntry x : set) if (x.getRatio() == e.getRatio()) x.setEnabled(!e.isEnabled());
        rs.setRatios(set);
      }));
      menu.getItems().add(mi);
    }
  }

  protected void addRatioItems(Menu menu) { addRatioToggles(menu); }

  /** The ratio toggles added to a list of menu items. */
  protected void addRatioItems(ObservableList<MenuItem> items)
  {
    Menu m = new Menu();
    addRatioToggles(m);
    items.addAll(m.getItems());
  }

  /**
   * The ratio presets, each applying its ratios and look to the component, and an item saving the
   * component's ratios and look as a preset of the user's.
   */
  protected void addPresetItems(Menu menu)
  {
    RatioSettings rs = getRatioSettings();
    if (rs == null) return;
    Menu presets = new Menu(localize("LBL_RATIO_PRESETS"));
    for (String name : RatioPreset.getNames()) {
      MenuItem mi = new MenuItem(name);
      mi.setOnAction(e -> DrawActions.applyRatioPreset(this, name));
      presets.getItems().add(mi);
    }
    MenuItem save = new MenuItem(localize("SAVE_RATIO_PRESET"));
    save.setOnAction(e -> new SaveRatioPresetDialog(new RatioPreset(rs)).show());
    menu.getItems().addAll(presets, save);
  }

  /** Items choosing where the ratio levels start: at the start or at the end of the range. */
  protected void addOriginItems(ObservableList<MenuItem> items)
  {
    RatioSettings rs = getRatioSettings();
    if (rs == null) return;
    for (com.melsanex.platform.common.Enums.RatioOrigin o : new com.melsanex.platform.common.Enums.RatioOrigin[] {
        com.melsanex.platform.common.Enums.RatioOrigin.START, com.melsanex.platform.common.Enums.RatioOrigin.END }) {
      CheckMenuItem mi = new CheckMenuItem(localize("RATIO_ORIGIN_" + o.name()));
      mi.setSelected(rs.getOrigin2() == o);
      mi.setOnAction(e -> applyChange(() -> rs.setOrigin(o)));
      items.add(mi);
    }
  }
}
