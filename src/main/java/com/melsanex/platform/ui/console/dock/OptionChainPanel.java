package com.melsanex.platform.ui.console.dock;

import app.columns.Column;
import app.columns.ColumnSet;
import app.columns.OptionColumns;
import app.ui.fonts.UIUtil;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import org.json.JSONObject;

/**
 * The option chain of the window's instrument: one row per strike, the call's values on the left
 * of the strike and the put's on the right. The rows follow the instrument the window shows.
 */
public class OptionChainPanel extends DockablePanel
{
  static final List COLUMNS = columns();

  TableView table;
  private MWInstrument underlying;
  private final ChangeListener instrumentListener = (o, oldValue, i) -> setUnderlying((MWInstrument)i);

  public OptionChainPanel(ColumnSet columns)
  {
    super("LBL_OPTION_CHAIN", new BorderPane());
    if (columns == null) columns = new ColumnSet(COLUMNS);
    setFactoryName("optionChainFactory");
    setIcon(Icon.OPTION_CHAIN);
    addAction("RELOAD_OPTION_CHAIN", Icon.REFRESH, e -> refresh());
    table = new TableView();
    table.setFocusTraversable(false);
    table.setTableMenuButtonVisible(true);
    table.setPlaceholder(new Label());
    columns.attachColumns(table);
    columns.bindColumns(table);
    ((BorderPane)getContent()).setCenter(table);
    // The window is known once the panel is on a scene; the chain then follows its instrument.
    getContent().sceneProperty().addListener((o, oldScene, scene) ->
    {
      Window w = scene == null ? null : scene.getWindow();
      if (w instanceof app.window.LinkedWindow)
      {
        app.window.LinkedWindow lw = (app.window.LinkedWindow)w;
        lw.instrumentProperty().removeListener(instrumentListener);
        lw.instrumentProperty().addListener(instrumentListener);
        setUnderlying(lw.getInstrument2());
      }
    });
  }

  public void setUnderlying(MWInstrument i)
  {
    if (i != null && i.isOption()) i = i.getUnderlyingInstrument();
    underlying = i;
    refresh();
  }

  public void refresh()
  {
    List<Row> rows = rows(underlying);
    UIUtil.runOnFxThread(() ->
    {
      if (table == null) return;
      table.getItems().setAll(rows);
      setTitle(getString("LBL_OPTION_CHAIN") + (underlying == null ? "" : " (" + underlying.getSymbol() + ")"));
    });
  }

  /** The strikes of the known options on the underlying, lowest first. */
  static List<Row> rows(MWInstrument underlying)
  {
    TreeMap<Double, Row> byStrike = new TreeMap<>();
    if (underlying != null)
    {
      for (MWInstrument i : MWInstrument.getAll())
      {
        if (!i.isOption() || !underlying.getSymbol().equalsIgnoreCase(String.valueOf(i.getUnderlying()))) continue;
        Row r = byStrike.computeIfAbsent(i.getStrikePrice(), Row::new);
        if (i.getOptionType() == OptionType.CALL) r.call = LiveTicker.get(i);
        else if (i.getOptionType() == OptionType.PUT) r.put = LiveTicker.get(i);
      }
    }
    return new ArrayList<>(byStrike.values());
  }

  /** One strike: its columns read the call's or the put's value ("callLastPrice" is the call's lastPrice). */
  public static class Row
  {
    final double strike;
    LiveTicker call, put;

    Row(double strike) { this.strike = strike; }

    public double getStrikePrice() { return strike; }

    public Object getProperty(String id)
    {
      LiveTicker t = id.startsWith("call") ? call : id.startsWith("put") ? put : null;
      if (t == null) return null;
      String name = id.substring(id.startsWith("call") ? 4 : 3);
      if (name.isEmpty()) return null;
      name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
      return t.getProperty(name);
    }
  }

  private static List columns()
  {
    List<Column> list = new ArrayList<>();
    for (Column c : OptionColumns.CALL_COLS) list.add(c);
    list.add(OptionColumns.STRIKE_PRICE);
    for (Column c : OptionColumns.PUT_COLS) list.add(c);
    return list;
  }

  @Override
  public void destroy() { table = null; }

  public static DockLayoutStore createFactory()
  {
    return new PanelFactory()
    {
      @Override
      public Dockable readJson(JSONObject obj)
      {
        if (!FeatureFlags.isOptionsEnabled()) return null;
        return new OptionChainPanel(readJsonColumns(obj.obj("table"), COLUMNS));
      }

      @Override
      public String writeXml(Dockable panel) { return join(new String[] { writeTable("table", ((OptionChainPanel)panel).table) }); }
    };
  }
}
