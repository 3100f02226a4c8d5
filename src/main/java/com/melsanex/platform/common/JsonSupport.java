/*
 * Converts chart and platform settings objects to and from the text stored in saved layouts: bar
 * sizes, instruments, fonts, time frames, colors, guides and table column layouts. Writers build
 * "name":value fragments with the inherited field helpers, and formatValues joins the non-blank
 * ones into an object; readers take a JSONObject and read the same keys back with matching
 * defaults. Instruments and bar sizes are also written as pipe-separated positional strings by
 * describe and describeMWInstrument, and read back by parseInstrumentString and parseBarSize,
 * which also accept JSON text or a bare symbol or name. Parsing an instrument picks a connection
 * from ServiceHome.getServices() and then updates or registers the instrument, so it relies on the
 * service list being loaded first.
 */
package com.melsanex.platform.common;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OptionInfo;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.SymbolInfo;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.GuideInfo;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.TimeFrame;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.service.WatchListItem;
import com.melsanex.common.CollectionUtil;
import app.columns.Column;
import app.columns.ColumnSet;
import action.ActionItem;
import app.util.JsonPersistable;
import app.util.JsonText;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;

import org.json.JSONObject;

public interface JsonSupport extends JsonText, JsonPersistable
{
  /** A JSON object of the given pairs; empty pairs are left out. */
  default String nvps(String... nvps) { return JsonText.joinPairs(java.util.Arrays.asList(nvps)); }

  /** A JSON object of the pairs in the list. */
  default String nvpList(List nvps) { return JsonText.joinPairs(nvps); }

  /** A named entry: JSON text (an object or array) goes in as it is, any other value as a string. */
  default String group(String name, String value) { return JsonText.isJson(value) ? rawNvp(name, value) : nvp(name, value); }

  /** A reference to a named item, such as a template, saved by its name. */
  default String ref(String name, String itemName) { return nvp(name, itemName); }

  /** A named JSON array of the items. */
  default String listEntry(String name, List items) { return listNvp(name, items); }

  /**
   * Writes the pipe form from describe as a string field; a null bar size gives an empty string
   * instead of a field.
   */
  default String formatBarSize(String field, BarSize barSize) {
    if (barSize == null)
      return "";

    return stringField(field, describe(barSize));
  }

  /**
   * The getters are called without a null check, so fontInfo must not be null; the keys font, fg,
   * bg and enabled are the ones parseFont reads back.
   */
  default String formatFont(String field, FontInfo fontInfo) {
    return stringField(field, formatValues(fontField("font", fontInfo.getFont()),
        colorField("fg", fontInfo.getColor()), colorField("bg", fontInfo.getBgColor()), boolField("enabled", fontInfo.isEnabled())));
  }

  /**
   * Returns null when the field is absent; "enabled" is read with no default, unlike the time
   * frame flags.
   */
  default FontInfo parseFont(JSONObject jo, String field) {
    if (!jo.has(field)) return null;

    JSONObject m = jo.obj(field);
    return new FontInfo(m.getFont("font"), m.getColor("fg"), m.getColor("bg"), m.is("enabled"));
  }

  default String formatTimeFrame(String field, TimeFrame timeFrame) {
    return stringField(field, serializeTimeFrame(timeFrame));
  }

  /**
   * Each optional field is given the same default (true or 1f) that parseTimeFrame passes when
   * reading, so a value left at its default reads back unchanged either way; start and end are
   * always written.
   */
  default String serializeTimeFrame(TimeFrame tf)
  {
    if (tf == null)
      return "";

    return formatValues(intField("start", tf.getStartTime()), intField("end", tf.getEndTime()),
        optBoolField("enabled", tf.isEnabled(), true), optFloatField("startWidth", tf.getStartWidth(), 1f),
        dashField("startDash", tf.getStartDash()), optBoolField("showStart", tf.isShowStart(), true),
        colorField("startColor", tf.getStartColor()), optFloatField("endWidth", tf.getEndWidth(), 1f),
        dashField("endDash", tf.getEndDash()), optBoolField("showEnd", tf.isShowEnd(), true),
        colorField("endColor", tf.getEndColor()), optBoolField("fill", tf.isShowFill(), true),
        colorField("fillColor", tf.getFillColor()));
  }

  /**
   * An absent field gives null rather than a default time frame.
   */
  default TimeFrame readTimeFrame(JSONObject jo, String field) {
    if (!jo.has(field)) return null;
    return parseTimeFrame(jo.obj(field));
  }

  /**
   * start and end are read with no fallback; every other key falls back to the defaults used in
   * serializeTimeFrame, with enabled going through the constructor and the rest through setters.
   */
  default TimeFrame parseTimeFrame(JSONObject obj) {
    if (obj == null) return null;

    TimeFrame tf = new TimeFrame(obj.getInt("start"), obj.getInt("end"), obj.is("enabled", true));
    tf.setStartWidth(obj.getFloat("startWidth", 1f));
    tf.setStartDash(obj.getDash("startDash"));
    tf.setStartColor(obj.getColor("startColor"));
    tf.setShowStart(obj.is("showStart", true));
    tf.setEndWidth(obj.getFloat("endWidth", 1f));
    tf.setEndDash(obj.getDash("endDash"));
    tf.setEndColor(obj.getColor("endColor"));
    tf.setShowEnd(obj.is("showEnd", true));
    tf.setShowFill(obj.is("fill", true));
    tf.setFillColor(obj.getColor("fillColor"));
    return tf;
  }

  /**
   * Unlike the other writers, a null info returns null here rather than an empty string.
   */
  default String formatColor(String field, ColorInfo info) {
    if (info == null) return null;
    return stringField(field, formatValues(colorField("color", info.getColor()), boolField("enabled", info.isEnabled())));
  }

  /**
   * Reads back the color and enabled keys that formatColor writes, or null when the field is
   * absent.
   */
  default ColorInfo readColor(JSONObject jo, String field) {
    if (!jo.has(field)) return null;
    JSONObject m = jo.obj(field);
    return new ColorInfo(m.getColor("color"), m.is("enabled"));
  }

  /**
   * Passes a null name to describeGuide, so the guide object carries no "name" key; the field name
   * is prefixed directly to the object text.
   */
  default String formatGuide(String field, GuideInfo gi) {
    if(gi == null) return "";
    return fieldName(field) + describeGuide(null, gi);
  }

  /**
   * Goes through describe, which writes the long positional instrument string built by
   * describeMWInstrument.
   */
  default String formatMWInstrument(String field, MWInstrument inst) {
    if (inst == null)
      return "";
    return stringField(field, describe(inst));
  }

  /**
   * describe checks MWInstrument and Ticker before Instrument, so only other Instrument types get
   * the short symbol|exchangeSymbol form.
   */
  default String formatInstrument(String field, Instrument inst) {
    if (inst == null)
      return "";
    return stringField(field, describe(inst));
  }

  /**
   * The list itself must not be null; null entries are skipped, and each ticker's instrument
   * becomes one escaped, quoted string, e.g. two tickers give ["sym1|ex1|...","sym2|ex2|..."].
   */
  default String formatTickers(List<Ticker> tickers) {
    List<String> l = new ArrayList<>();
    for(Ticker ticker : tickers) {
      if (ticker == null) continue;
      l.add(describeMWInstrument(ticker.getInstrument()));
    }

    // When every entry was null or the list was empty, the result is "" rather than "[]".
    if (CollectionUtil.isEmpty((Collection)l)) return "";

    StringBuffer buf = new StringBuffer();
    boolean first = true;
    buf.append("[");
    for (String msg : l) {
      if (first)
        first = false;
      else
        buf.append(",");

      // appendEscaped escapes the pipe string so any quote inside it cannot end the JSON string
      // early.
      buf.append("\"");
      appendEscaped(buf, msg);
      buf.append("\"");
    }
    buf.append("]");
    return buf.toString();
  }

  /**
   * Builds a JSON object of the "name":value pairs, the form the readers (obj, getObjList) take.
   * Blank pairs are skipped. If everything is blank the result is "", not "{}".
   */
  @Override
  default String formatValues(Object ... objs)
  {
    // Each surviving object is added through toString(), so callers pass fragments already built
    // by the field helpers.
    List<String> list = new ArrayList<>();
    for(Object o : objs) {
      if (CollectionUtil.isBlank(o)) continue;
      list.add(o.toString());
    }

    if (CollectionUtil.isEmpty((Collection)list)) return "";
    return formatCollection(list);
  }

  /**
   * The result follows the order of selected, not of columns; ids with no matching column are
   * dropped, and each match is a copy so the template array is left untouched. An empty selection
   * gives null rather than an empty list.
   */
  default List<Column> selectColumns(List<String> selected, Column[] columns)
  {
    if (CollectionUtil.isEmpty((Collection)selected))
      return null;

    List<Column> list = CollectionUtil.listOf();
    for(String id : selected)
    {
      // Only the first column with an equal id is taken, which is why the loop breaks after a
      // match.
      for(Column col : columns)
      {
        if (CollectionUtil.isEqual((Object)id, (Object)col.getId()))
        {
          list.add(col.copy());
          break;
        }
      }
    }
    return list;
  }

  default ColumnSet columnSetFromJSON(JSONObject jo, List<Column> availCols) { return parseColumnLayout(jo, availCols); }

  /**
   * Rebuilds a column set: saved columns come first in their saved order with their saved
   * visibility, and every available column not named in the JSON is appended hidden, so columns
   * added to the program later still appear. A null object gives null.
   */
  default ColumnSet parseColumnLayout(JSONObject jo, List<Column> availCols) {
    if(jo == null) return null;
    List<Column> list = CollectionUtil.listOf();
    // A separate working list, so removing matched columns leaves the caller's availCols
    // unchanged.
    List<Column> remaining = new ArrayList<>(availCols);
    for (JSONObject obj : jo.getObjList("columns")) {
      String id = obj.str("id");
      int width = obj.getInt("width", 0);
      boolean visible = obj.is("visible");
      Column col = findColumn(id, availCols);
      if (col == null) {
        // Two saved ids map onto current columns when no column matches them directly: avgPrice
        // resolves to price and triggerPrice to adjustedTriggerPrice.
        if (CollectionUtil.isEqual((Object)id, (Object)"avgPrice")) col = findColumn("price", availCols);
        if (CollectionUtil.isEqual((Object)id, (Object)"triggerPrice")) col = findColumn("adjustedTriggerPrice", availCols);
        if (col == null) {
          CollectionUtil.logger.warning("MWJSONUtil::readTable() column not found: <" + id + ">");
          continue;
        }
      }
      // Removing the match keeps it from being appended a second time, hidden, in the loop below.
      remaining.remove(col);
      Column newCol = col.copy();
      newCol.setVisible(visible);
      // Widths of 40 or less, including the 0 used when no width was saved, keep the column's own
      // width; e.g. a saved 35 is ignored and a saved 80 is applied.
      if (width > 40) newCol.setWidth(width);
      list.add(newCol);
    }
    // Columns never mentioned in the saved layout are kept but start hidden.
    for (Column col : remaining) {
      Column newCol = col.copy();
      newCol.setVisible(false);
      list.add(newCol);
    }
    ColumnSet cols = new ColumnSet(list);
    // Without a sort object, sorting is turned off; with one, the sort column is looked up by id
    // in the final list.
    JSONObject sortObj = jo.obj("sort");
    if (sortObj != null) {
      cols.setSortEnabled(sortObj.is("enabled"));
      String col = sortObj.str("column");
      if (!CollectionUtil.isNullOrEmpty(col)) {
        // If the saved sort column is not in the list, the index stays 0, so the first column
        // becomes the sort column.
        int ndx = 0;
        for (int i = 0; i < list.size(); i++) {
          if (CollectionUtil.isEqual((Object)list.get(i).getId(), (Object)col)) {
            ndx = i;
            break;
          }
        }
        cols.setSortIndex(ndx);
        cols.setSortAscending(sortObj.is("asc"));
      }
    } else cols.setSortEnabled(false);
    return cols;
  }

  default String tableNVP(String field, TableView table) { return formatTableView(field, table); }

  /**
   * Passes null columns, so the layout comes only from the table; a null table then gives an empty
   * string.
   */
  default String formatTableView(String field, TableView table) {
    return formatTableColumns(field, table, null);
  }

  /**
   * When a table is given, the columns argument is replaced by the table's visible columns in
   * display order; hidden columns are not written, and parseColumnLayout later adds them back
   * hidden. Each column's user data must be a Column, and that Column is updated in place with
   * visibility and width.
   */
  default String formatTableColumns(String field, TableView table, List<Column> columns) {
    String id = "";
    boolean asc = true;
    if (table != null) {
      columns = CollectionUtil.listOf();
      // Iterates over a copy of the column list, so the live table list is not walked directly.
      for (TableColumn col : new ArrayList<TableColumn>(table.getColumns())) {
        if (!col.isVisible()) continue;
        Column mc = (Column)col.getUserData();
        mc.setVisible(true);
        if (col.getWidth() > 20) mc.setWidth((int)col.getWidth()); // set width on column
        columns.add(mc);
        // Each sortable column in the sort order overwrites id and asc, so when several are sorted
        // the last visible one in display order is saved.
        if (col.isSortable() && table.getSortOrder().contains(col)) {
          asc = col.getSortType() == TableColumn.SortType.ASCENDING;
          id = mc.getId();
        }
      }
    }
    // Only reached with null when there was no table and no list was passed in.
    if (columns == null) return "";
    List<String> cols = CollectionUtil.listOf();
    // A width is written only above 20; at 20 or below the key is left out and the reader keeps
    // its default.
    for (Column col : columns)
      cols.add(formatValues(stringField("id", col.getId()), boolField("visible", col.isVisible()), col.getWidth() > 20 ? intField("width", col.getWidth()) : ""));
    List<String> m = CollectionUtil.listOf(listField("columns", cols));
    // A sort object is always written, with enabled false and no column when nothing is sorted, so
    // the reader never falls into its missing-sort branch.
    if (!CollectionUtil.isNullOrEmpty(id))
      m.add(stringField("sort", formatValues(boolField("enabled", !CollectionUtil.isNullOrEmpty(id)), stringField("column", id), boolField("asc", asc))));    // Add optinal sort stuff
    else
      m.add(stringField("sort", formatValues(boolField("enabled", false))));    // Add optinal sort stuff
    return fieldName(field) + formatCollection(m);
  }

  /**
   * Same column and sort capture as formatTableColumns but for tree tables; here the sort object
   * is written before the columns list, and a null table gives an empty string.
   */
  default String formatTreeTableView(String field, TreeTableView table) {
    if (table == null) return "";

    String id = "";
    boolean asc = true;
    List<Column> columns = CollectionUtil.listOf();
    for (TreeTableColumn col : new ArrayList<TreeTableColumn>(table.getColumns())) {
      if (!col.isVisible()) continue;
      Column mc = (Column)col.getUserData();
      mc.setVisible(true);
      if (col.getWidth() > 20) mc.setWidth((int)col.getWidth()); // set width on column
      columns.add(mc);
      if (col.isSortable() && table.getSortOrder().contains(col)) {
        asc = col.getSortType() == TreeTableColumn.SortType.ASCENDING;
        id = mc.getId();
      }
    }
    List<String> cols = CollectionUtil.listOf();
    for (Column col : columns)
      cols.add(formatValues(stringField("id", col.getId()), boolField("visible", col.isVisible()), col.getWidth() > 20 ? intField("width", col.getWidth()) : ""));
    return fieldName(field) + formatValues(stringField("sort", formatValues(boolField("enabled", !CollectionUtil.isNullOrEmpty(id)), stringField("column", id), boolField("asc", asc))),    // Add optinal sort stuff
        listField("columns", cols));
  }

  /**
   * The field holds a string, in either JSON or pipe form, and is handed to parseBarSize; a null
   * object gives null.
   */
  default BarSize readBarSize(JSONObject jo, String field) {
    if(jo == null) return null;
    return parseBarSize(jo.str(field));
  }

  /**
   * Reads the instrument string and resolves it with update off, so an already registered
   * instrument is returned as it is.
   */
  default MWInstrument readMWInstrument(JSONObject jo, String field) {
    if(jo == null) return null;
    return parseInstrument(jo.str(field));
  }

  default Instrument readInstrument(JSONObject jo, String field) {
    if(jo == null) return null;
    // Resolves the instrument string to a LiveTicker through getLiveTicker rather than to a bare
    // instrument.
    return getLiveTicker(jo.str(field));
  }

  /**
   * Null when the object or the field is missing; otherwise the nested object goes to parseGuide.
   */
  default GuideInfo readGuide(JSONObject jo, String field)
  {
    if (jo == null || !jo.has(field)) return null;
    return parseGuide(jo.obj(field));
  }

  /**
   * Uses Column.matches rather than id equality, and the first matching column wins.
   */
  static Column findColumn(String id, List<Column> availCols) {
    for (Column col : availCols) {
      if (col.matches(id)) return col;
    }
    return null;
  }

  /**
   * JSON text is turned straight into an instrument, and a parse failure gives null; any other
   * text goes through parseInstrument, so a plain symbol or a pipe string both work.
   */
  default LiveTicker getLiveTicker(String s) {
    if (CollectionUtil.isNullOrEmpty(s)) return null;

    if (JsonText.isJson(s)) {
      try {
        return LiveTicker.get(MWInstrument.get(new JSONObject(s)));
      } catch (Exception e) {
        return null;
      }
    }

    MWInstrument inst = parseInstrument(s);
    if (inst == null) return null;
    return LiveTicker.get(inst);
  }

  /**
   * Checks run in order and the first matching type decides. A linear bar size gives three fields,
   * e.g. type|intervalType|5; any other bar size adds reverse, source and points for six, the only
   * two lengths parseBarSize accepts. A study joins namespace and ID with ";", and anything else
   * falls back to JsonText.stringOf.
   */
  static String describe(Object obj) {
    if (CollectionUtil.isBlank(obj)) return "";
    if (obj instanceof MWInstrument)
      return describeMWInstrument((MWInstrument)obj);
    if (obj instanceof Ticker)
      return describeMWInstrument(((Ticker)obj).getInstrument());
    if (obj instanceof Instrument) {
      Instrument inst = (Instrument)obj;
      return BarSizeUtil.escape(inst.getSymbol()) + "|" +
          BarSizeUtil.escape(inst.getExchangeSymbol());
    }
    if (obj instanceof BarSize) {
      BarSize bs = (BarSize)obj;
      if (bs.isLinear()) return bs.getType().name() + "|" + bs.getIntervalType().name() + "|" + bs.getInterval();
      else return bs.getType().name() + "|" + bs.getIntervalType().name() + "|" + bs.getInterval() + "|" + bs.getReverseInterval() + "|" + bs.getSourceInterval() + "|" + bs.isIntervalPoints();
    }
    if (obj instanceof WatchList)
      return ((WatchList)obj).getName();
    if (obj instanceof WatchListItem)
      return ((WatchListItem)obj).getKey();
    if (obj instanceof Column)
      return ((Column)obj).getId();
    if (obj instanceof ActionItem)
      return ((ActionItem)obj).getId();
    if (obj instanceof StudyInfo) {
      StudyInfo si = (StudyInfo)obj;
      return si.getNamespace() + ";" + si.getID();
    }
    return JsonText.stringOf(obj);
  }

  /**
   * Writes fixed positions 0 through 25, separated by "|" and numbered in the trailing comments; a
   * field at its default is left empty but its pipe is still written, so later positions never
   * shift. parseInstrumentString reads the same positions and fills empty ones with matching
   * defaults.
   */
  static String describeMWInstrument(MWInstrument inst)
  {
    String desc = inst.getDescription();
    // A description is written only when it is set and differs from the source description.
    boolean hasPSDesc = !CollectionUtil.isNullOrEmpty(desc) && !CollectionUtil.isEqual((Object)desc, (Object)inst.getSourceDescription());
    StringBuffer buf = new StringBuffer(1000);
    buf.append(BarSizeUtil.escape(inst.getSymbol()) + "|" + BarSizeUtil.escape(inst.getExchange()) + "|");
    // Field 2 stays empty when the underlying equals the symbol.
    if (!CollectionUtil.isEqual((Object)inst.getUnderlying(), (Object)inst.getSymbol()))
      buf.append(BarSizeUtil.escape(inst.getUnderlying())); // 2
    buf.append("|");
    // The primary exchange is written only for IB instruments routed through SMART.
    if (inst.isIB() && CollectionUtil.isEqual((Object)inst.getExchange(), (Object)"SMART") && !CollectionUtil.isNullOrEmpty(inst.getPrimaryExchange()))
      buf.append(BarSizeUtil.escape(inst.getPrimaryExchange())); // 3
    buf.append("|");
    // The type is left out for stocks; the parser falls back to STOCK when field 4 is empty or not
    // a valid name.
    if (!inst.isStock())
      buf.append(inst.getType().name()); // 4
    buf.append("|");
    if (inst.getSourceType() != null)
      buf.append(inst.getSourceType().name()); // 5
    buf.append("|");
    // USD is left empty, and the parser reads an empty currency back as USD.
    if (!CollectionUtil.isNullOrEmpty(inst.getCurrency()) && !CollectionUtil.isEqual((Object)inst.getCurrency(), (Object)"USD"))
      buf.append(BarSizeUtil.escape(inst.getCurrency())); // 6
    buf.append("|");
    // The minimum tick is left out for stocks; the parser uses 0.01 for an empty field.
    if (!inst.isStock())
      buf.append(CollectionUtil.formatDouble(inst.getMinTick())); // 7
    buf.append("|");
    if (inst.getExpiryDate() != null)
      buf.append(CollectionUtil.formatDate(inst.getExpiryDate(), "yyyy-MM-dd")); // 8
    buf.append("|");
    // 1.0 is left empty here and is also the parser's default for an empty field 9, and likewise
    // for the divisor in field 10.
    if (inst.getPriceMagnifier() != 1.0)
      buf.append(CollectionUtil.formatDouble(inst.getPriceMagnifier())); // 9
    buf.append("|");
    if (inst.getPLDivisor() != 1.0)
      buf.append(CollectionUtil.formatDouble(inst.getPLDivisor())); // 10
    buf.append("|");
    // 0.0 is left empty, and the parser only applies a point value above zero.
    if (inst.getPointValue() != 0.0)
      buf.append(CollectionUtil.formatDouble(inst.getPointValue())); // 11
    buf.append("|");
    // Written only when the flag was explicitly set; otherwise the field stays empty and the
    // parser leaves the instrument's setting alone.
    if (inst.isShowExtendedDataSet())
      buf.append(inst.isShowExtendedData() ? "Y" : "N"); // 12
    buf.append("|");
    if (!CollectionUtil.isNullOrEmpty(inst.getDisplayMask()))
      buf.append(inst.getDisplayMask()); // 13
    buf.append("|");
    if (inst.getDisplayMultiplier() != 0.0)
      buf.append(inst.getDisplayMultiplier()); // 14
    buf.append("|");
    if (!CollectionUtil.isNullOrEmpty(inst.getTradingHoursID()))
      buf.append(inst.getTradingHoursID()); // 15
    buf.append("|");
    // Commission is written as base,unit,size; the parser applies it only when all three comma
    // parts are present.
    if (!inst.isUseDefaultCommission())
      buf.append(inst.getBaseCost() + "," + inst.getUnitCost() + "," + inst.getUnitSize()); // 16
    buf.append("|");
    if (!CollectionUtil.isNullOrEmpty(inst.getHistoricalSymbol()))
      buf.append(BarSizeUtil.escape(inst.getHistoricalSymbol())); // 17
    buf.append("|");
    if (!CollectionUtil.isNullOrEmpty(inst.getHistoricalExchange()))
      buf.append(BarSizeUtil.escape(inst.getHistoricalExchange())); // 18
    buf.append("|");
    // When no source, news, service symbol, sector, industry group or separate description is set,
    // the string stops after field 18. Parsing checks the list size before reading each later
    // index, so both lengths read back.
    if (!hasPSDesc && inst.getRealTimeSource() == null && inst.getHistoricalSource() == null && inst.getNewsSource() == null && CollectionUtil.isNullOrEmpty(inst.getSectorId())
        && CollectionUtil.isEmptyMap(inst.getServiceMap()) && CollectionUtil.isNullOrEmpty(inst.getIndustryGroupId())) return buf.toString();
    if (inst.getRealTimeSource() != null)
      buf.append(inst.getRealTimeSource().getService().name()); // 19
    buf.append("|");
    if (inst.getHistoricalSource() != null)
      buf.append(inst.getHistoricalSource().getService().name()); // 20
    buf.append("|");
    if (inst.getNewsSource() != null)
      buf.append(inst.getNewsSource().getService().name()); // 21
    buf.append("|");
    Map<ServiceType, SymbolInfo> symMap = inst.getServiceMap();
    if (!CollectionUtil.isEmptyMap(symMap)) {
      StringBuffer tmp = new StringBuffer();
      // Each entry becomes SERVICE:underlying:symbol:exchange:primaryExchange:currency, joined by
      // commas; entries with a null SymbolInfo are skipped, and the parser needs all six colon
      // parts.
      for (ServiceType st : symMap.keySet()) {
        SymbolInfo si = symMap.get(st);
        if (si == null) continue;
        if (!CollectionUtil.isBlank(tmp)) tmp.append(",");
        tmp.append(st.name() + ":" + CollectionUtil.safeString(si.getUnderlying()) + ":" + CollectionUtil.safeString(si.getSymbol()) + ":" + CollectionUtil.safeString(si.getExchange()) + ":" + CollectionUtil.safeString(si.getPrimaryExchange()) + ":" + CollectionUtil.safeString(si.getCurrency()));
      }
      buf.append(tmp.toString()); // 22
    }
    buf.append("|");
    // Pipes are stripped from the description so it cannot split into extra positions.
    if (hasPSDesc)
      buf.append(BarSizeUtil.escape(CollectionUtil.replace(desc, "|", ""))); // 23
    buf.append("|");
    // Sector and industry group are always written as the last two fields once this tail is
    // reached.
    buf.append(CollectionUtil.safeString(BarSizeUtil.escape(inst.getSectorId()))); // 24
    buf.append("|");
    buf.append(CollectionUtil.safeString(BarSizeUtil.escape(inst.getIndustryGroupId()))); // 25
    return buf.toString();
  }

  default MWInstrument parseInstrument(String s) {
    // Runs with update off: an instrument already registered for the symbol and exchange is
    // returned without applying the remaining fields.
    return parseInstrumentString(s, false);
  }

  /**
   * Accepts JSON text, a bare symbol, or the positional string from describeMWInstrument. With
   * update on, the parsed fields are applied to an existing instrument and the registry is
   * updated; otherwise an existing instrument is returned early, or a new one is built and
   * registered.
   */
  default MWInstrument parseInstrumentString(String s, boolean update) {
    if (CollectionUtil.isNullOrEmpty(s)) return null;

    if (JsonText.isJson(s)) {
      try {
        return MWInstrument.get(new JSONObject(s));
      } catch (Exception e) {
        return null;
      }
    }

    List<String> params = CollectionUtil.split(s, '|');
    if (CollectionUtil.isEmpty((Collection)params)) return null;
    String symbol = params.get(0);
    // A single token such as "ABC" is treated as a symbol and looked up directly.
    if (params.size() < 2) return MWInstrument.get(symbol); // This is not a serialized instrument string, just a plain symbol
    String exchange = params.get(1);
    MWInstrument inst = MWInstrument.get(symbol, exchange);
    if (inst != null && !update) return inst;
    // A symbol and exchange with nothing more just return whatever lookup found, which may be
    // null.
    if (params.size() < 3) return inst;

    // Three to ten fields are too short for the fixed positions 2 through 10, so a warning is
    // logged and the lookup result is returned.
    if (params.size() < 11) {
      CollectionUtil.logger.warning("MWJSONUtil::instr() invalid instrument string: " + s);
      return inst;
    }

    String underlying = params.get(2);
    String primaryExchange = params.get(3);
    InstrumentType type = InstrumentType.STOCK;
    // An empty or unknown type name throws, leaving the STOCK default.
    try { type = InstrumentType.valueOf(params.get(4)); } catch (Exception ignore) {}
    ServiceType st = null;
    // A failure is logged and st stays null, which sends connection selection to the type-support
    // fallback.
    try { st = ServiceType.read(CollectionUtil.safeString(params.get(5)).toUpperCase()); } catch (Exception e) {
      CollectionUtil.logger.warning("MWJSONUtil::instr() bad service type: " + params.get(5) + " " + s);
    }
    String pSubType = params.get(6);
    if (CollectionUtil.isNullOrEmpty(pSubType))
      pSubType = "USD";
    // Empty fields fall back to the same defaults that describeMWInstrument leaves out: 0.01 here,
    // and 1.0 for fields 9 and 10.
    double minTick = CollectionUtil.isNullOrEmpty(params.get(7)) ? 0.01 : CollectionUtil.parseDouble(params.get(7));
    Date expDate = null;
    // A date that does not parse is printed and ignored, leaving no expiry.
    if (!CollectionUtil.isNullOrEmpty(params.get(8))) {
      try {
        expDate = CollectionUtil.parseDate(params.get(8), "yyyy-MM-dd");
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    double priceMagnifier = CollectionUtil.isNullOrEmpty(params.get(9)) ? 1.0 : CollectionUtil.parseDouble(params.get(9));
    double plDivisor = CollectionUtil.isNullOrEmpty(params.get(10)) ? 1.0 : CollectionUtil.parseDouble(params.get(10));
    double pointValue = params.size() > 11 && !CollectionUtil.isNullOrEmpty(params.get(11)) ? CollectionUtil.parseDouble(params.get(11)) : 0.0;

    // The first connection whose service type equals the saved one wins; failing that, the first
    // connection that supports the instrument type; with neither, parsing gives null. The order of
    // ServiceHome.getServices() therefore decides ties.
    ServiceConnection cs = null;
    for(ServiceConnection c : ServiceHome.getServices()) {
      if (c.getService().getInfo().getServiceType() == st) {
        cs = c;
        break;
      }
    }
    if (cs == null) {
      for(ServiceConnection c : ServiceHome.getServices()) {
        if (c.getService().getInfo().supports(type)) {
          cs = c;
          break;
        }
      }
    }
    if (cs == null) return null;

    ServiceType serviceType = st;
    ServiceType mainService = cs.getService().getType();

    // If we have a different service type than the main service then check for proper symbol
    if (serviceType != null && serviceType.getBaseService() != mainService.getBaseService()) { // Check to see if we have a proper symbol for this service
      symbol = SymbolUtil.getSymbolForDate(underlying, symbol, type, expDate, serviceType, mainService);
      exchange = SymbolUtil.getSymbolForType(exchange, primaryExchange, type, serviceType, mainService);
      MWInstrument tmp = MWInstrument.get(symbol, exchange);
      if (tmp != null) {
        if (!update) return tmp;
        else inst = tmp;
      }
    }

    // A METASTOCK connection is asked for the instrument by upper-cased symbol when the saved
    // service was something else; a lookup failure is printed and parsing goes on.
    if (serviceType != ServiceType.METASTOCK && mainService == ServiceType.METASTOCK) {
      symbol = symbol.toUpperCase();
      try {
        MWInstrument tmp = cs.getService().findInstrument(symbol, type, pSubType, exchange);
        if (tmp != null) {
          if (!update) return tmp;
          else inst = tmp;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Records whether an instrument was found, which decides at the end between updating the
    // registry and creating and registering a new entry.
    boolean exists = inst != null;
    if (inst == null) {
      inst = new MWInstrument(symbol, type, exchange, pSubType == null ? null : pSubType);
    }
    // The source is always the connection chosen above, whatever the saved service field said.
    inst.setSource(cs.getConnection().getConnectionID());
    // The primary exchange is kept only for IB connections and only when it differs from the
    // exchange.
    if (mainService == ServiceType.IB && !CollectionUtil.isNullOrEmpty(primaryExchange)) {
      if (!CollectionUtil.isEqual((Object)exchange, (Object)primaryExchange))
        inst.setPrimaryExchange(primaryExchange);
    }

    inst.setMinTick(minTick);
    if (expDate != null) inst.setExpiryDate(expDate);
    inst.setUnderlying(underlying);

    // Cash instruments take a point size from the symbol; futures get point size 1.0 and a point
    // value from the underlying, which a saved point value above zero then replaces.
    if (inst.isCash())
      inst.setPointSize(SymbolUtil.getPointSize(symbol));
    if (inst.isFuture()) {
      inst.setPointSize(1.0);
      inst.setPointValue(SymbolUtil.getPointValue(underlying));
    }
    inst.setPriceMagnifier(priceMagnifier);
    inst.setPLDivisor(plDivisor);
    if (pointValue > 0)
      inst.setPointValue(pointValue); // overrides

    // From here every field is optional: each is applied only when the list reaches that position
    // and the text is non-empty, so a string that ends after field 18 leaves the rest of the
    // instrument unchanged.
    if (params.size() > 12 && !CollectionUtil.isNullOrEmpty(params.get(12)))
      inst.setShowExtendedData(CollectionUtil.parseBoolean(params.get(12))); // optional if exists

    if (params.size() > 13 && !CollectionUtil.isNullOrEmpty(params.get(13)))
      inst.setDisplayMask(params.get(13)); // optional if exists

    if (params.size() > 14 && !CollectionUtil.isNullOrEmpty(params.get(14)))
      inst.setDisplayMultiplier(CollectionUtil.parseDouble(params.get(14))); // optional if exists

    if (params.size() > 15 && !CollectionUtil.isNullOrEmpty(params.get(15)))
      inst.setTradingHoursID(params.get(15)); // optional if exists

    if (params.size() > 16 && !CollectionUtil.isNullOrEmpty(params.get(16))) {
      List<String> ul = CollectionUtil.split(params.get(16), ',');
      // Commission is applied only when base, unit and size are all present.
      if (ul.size() > 2) {
        inst.setBaseCost(CollectionUtil.parseDouble(ul.get(0)));
        inst.setUnitCost(CollectionUtil.parseDouble(ul.get(1)));
        inst.setUnitSize(CollectionUtil.parseInt(ul.get(2)));
      }
    } // optional if exists

    if (params.size() > 17 && !CollectionUtil.isNullOrEmpty(params.get(17)))
      inst.setHistoricalSymbol(params.get(17));
    if (params.size() > 18 && !CollectionUtil.isNullOrEmpty(params.get(18)))
      inst.setHistoricalExchange(params.get(18));
    // Source fields hold service names, which ServiceHome maps to connection ids.
    if (params.size() > 19 && !CollectionUtil.isNullOrEmpty(params.get(19)))
      inst.setRealTimeSource(ServiceHome.getConnectionIdForService(params.get(19)));
    if (params.size() > 20 && !CollectionUtil.isNullOrEmpty(params.get(20)))
      inst.setHistoricalSource(ServiceHome.getConnectionIdForService(params.get(20)));
    if (params.size() > 21 && !CollectionUtil.isNullOrEmpty(params.get(21)))
      inst.setNewsSource(ServiceHome.getConnectionIdForService(params.get(21)));
    // Each service entry needs six colon parts; shorter entries or ones whose service name cannot
    // be read are skipped without failing the parse.
    if (params.size() > 22 && !CollectionUtil.isNullOrEmpty(params.get(22))) {
      String ss = params.get(22);
      List<String> sl = CollectionUtil.split(ss, ',');
      for(String tmp : sl) {
        List<String> params2 = CollectionUtil.split(tmp, ':');
        if (params2.size() < 6) continue;
        try {
          ServiceType tmpST = ServiceType.read(params2.get(0));
          SymbolInfo si = new SymbolInfo(tmpST, params2.get(1), params2.get(2), params2.get(3), params2.get(4), params2.get(5));
          inst.getServiceMap().put(tmpST, si);
        } catch (Exception ignore) {}
      }
    }

    if (params.size() > 23 && !CollectionUtil.isNullOrEmpty(params.get(23)))
      inst.setDescription(params.get(23));

    if (params.size() > 24 && !CollectionUtil.isNullOrEmpty(params.get(24)))
      inst.setSectorId(params.get(24));

    if (params.size() > 25 && !CollectionUtil.isNullOrEmpty(params.get(25)))
      inst.setIndustryGroupId(params.get(25));

    // Try to resolve option symbol information
    if (type == InstrumentType.OPTION) {
      // Strike and put/call come from parsing the option symbol; when the symbol cannot be parsed
      // they are left unset.
      OptionInfo oi = BarSizeUtil.parseOptionSymbol(symbol, st);
      if (oi != null) {
        inst.setStrikePrice(oi.strikePrice);
        inst.setOptionType(oi.putCall);
      }
    }
    // A found instrument is updated in the registry; a new one is registered, and the registered
    // instance is what gets returned.
    if (exists) MWInstrument.update(inst);
    else inst = MWInstrument.createAndRegister(inst);
    return inst;
  }

  /**
   * JSON uses the keys type, intType and int, with reverse and source defaulting to 0 and points
   * to false. Text without "|" is treated as a bar size name. Pipe text must have exactly three
   * fields (linear) or six; any other count, a bad enum name or a bad number gives null.
   */
  default BarSize parseBarSize(String s)
  {
    if (CollectionUtil.isNullOrEmpty(s)) return null;

    if (JsonText.isJson(s)) {
      try {
        JSONObject jo = new JSONObject(s);
        return BarSize.getBarSize(BarSizeType.valueOf(jo.str("type")), IntervalType.valueOf(jo.str("intType")),
            jo.getInt("int"), jo.getInt("reverse", 0), jo.getInt("source", 0), jo.is("points", false));
      } catch (Exception e) {
        return null;
      }
    }

    // the name a settings object's nvp writes ("1 day", "5 min"...)
    if (s.indexOf('|') < 0) return BarSizeUtil.parseBarSize(s);
    List<String> params = CollectionUtil.split(s, '|');
    if(CollectionUtil.isEmpty((Collection)params) || params.size() < 3) return null;
    try {
      if(params.size() == 3)
        return BarSize.getBarSize(BarSizeType.valueOf(params.get(0)), IntervalType.valueOf(params.get(1)), CollectionUtil.parseInt(params.get(2)));

      if (params.size() != 6) return null;
      return BarSize.getBarSize(BarSizeType.valueOf(params.get(0)), IntervalType.valueOf(params.get(1)),
          CollectionUtil.parseInt(params.get(2)), CollectionUtil.parseInt(params.get(3)),
          CollectionUtil.parseInt(params.get(4)), CollectionUtil.parseBoolean(params.get(5)));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The object must not be null. The defaults here (width 1f, line false, ind true, enabled true)
   * are the ones describeGuide passes to its optional fields, so defaults read back unchanged.
   */
  default GuideInfo parseGuide(JSONObject m)
  {
    double value = m.getDouble("value");
    Color gColor = m.getColor("lc");
    Color labelColor = m.getColor("label");
    Color textColor = m.getColor("text");
    float width = m.getFloat("width", 1f);
    float[] dash = m.getDash("dash");
    boolean line = m.is("line", false);
    boolean ind = m.is("ind", true);
    boolean enabled = m.is("enabled", true);
    return new GuideInfo(value, gColor, labelColor, textColor, width, dash, line, ind, enabled);
  }

  /**
   * A NoOpHandler is used here only for its field formatting. A null name is dropped as blank by
   * formatValues.
   */
  static String describeGuide(String name, GuideInfo gi)
  {
    // The keys written here (value, enabled, ind, line, width, dash, lc, label, text) are the ones
    // parseGuide reads; the static method has no receiver, hence the throwaway handler instance.
    JsonSupport res = new NoOpHandler();
    return res.formatValues(res.stringField("name", name),
        res.doubleField("value", gi.getValue()), res.optBoolField("enabled", gi.isEnabled(), true),
        res.optBoolField("ind", gi.isShowIndicator(), true), res.optBoolField("line", gi.isShowLine(), false),
        res.optFloatField("width", gi.getWidth(), 1f), res.dashField("dash", gi.getDash()),
        res.colorField("lc", gi.getLineColor()), res.colorField("label", gi.getLabelColor()),
        res.colorField("text", gi.getTextColor()));
  }
}
