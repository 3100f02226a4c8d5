package app.columns;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.SwingConstants;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.databean.CustomColumn;

import format.ColumnFormatter;

/**
 * One column of a table: the bean property it shows (its id), the label key of its header, its
 * width, its alignment (SwingConstants CENTER 0, LEFT 2 or RIGHT 4), the class of its values, and
 * the formatter that makes its cells and the comparator that sorts them. The constants of the
 * column interfaces (QuoteFields, OrderColumns...) are shared; a table that changes a column's
 * width or visibility works on a copy.
 */
public class Column {

  /** The column interfaces that Column.find looks through. */
  private static final Class[] COLUMN_SETS = { QuoteFields.class, SymbolColumns.class, OptionColumns.class,
      OrderColumns.class, PositionColumns.class, PositionColumns2.class, SummaryColumns.class, AccountFields.class,
      TradeFields.class, TradeColumns.class, QuoteColumns.class };

  private String id;
  private String labelKey;
  private String customName;
  private int width;
  private int alignment=SwingConstants.LEFT;
  private Class valueClass;
  private ColumnFormatter formatter;
  private Comparator comparator;
  private boolean visible=true;
  private boolean custom;
  private Object owner;
  private ColumnFactory columnFactory;

  public Column(String id, int width) {
    this(id, null, width, SwingConstants.LEFT, null, null);
  }

  public Column(String id, int width, int alignment) {
    this(id, null, width, alignment, null, null);
  }

  public Column(String id, int width, int alignment, Class valueClass) {
    this(id, null, width, alignment, null, valueClass);
  }

  public Column(String id, String labelKey, int width, int alignment, Class valueClass) {
    this(id, labelKey, width, alignment, null, valueClass);
  }

  public Column(String id, int width, ColumnFormatter formatter) {
    this(id, null, width, SwingConstants.CENTER, formatter, null);
  }

  public Column(String id, int width, int alignment, ColumnFormatter formatter) {
    this(id, null, width, alignment, formatter, null);
  }

  public Column(String id, String labelKey, int width, int alignment, ColumnFormatter formatter) {
    this(id, labelKey, width, alignment, formatter, null);
  }

  public Column(String id, int width, int alignment, ColumnFormatter formatter, Class valueClass) {
    this(id, null, width, alignment, formatter, valueClass);
  }

  public Column(String id, String labelKey, int width, int alignment, ColumnFormatter formatter, Class valueClass) {
    this.id=id;
    this.labelKey=labelKey;
    this.width=width;
    this.alignment=alignment;
    this.formatter=formatter;
    this.valueClass=valueClass;
  }

  public Column(String id, int width, int alignment, Comparator comparator) {
    this(id, null, width, alignment, null, null);
    this.comparator=comparator;
  }

  public Column(String id, int width, int alignment, Comparator comparator, Class valueClass) {
    this(id, null, width, alignment, null, valueClass);
    this.comparator=comparator;
  }

  public String getId() { return id; }
  /** The property name, as the export sheets call it. */
  public String getKey() { return id; }
  public String getName() { return id; }

  public boolean hasId(String id) { return CollectionUtil.isEqual(this.id, id); }
  public boolean hasOption(String id) { return hasId(id); }

  /** Whether this column shows the field of that name; field names are matched without case. */
  public boolean matches(String id) {
    return id!=null && id.equalsIgnoreCase(this.id);
  }

  /** The header text: a custom column's name, else the label key resolved, else the id as words. */
  public String getLabel() {
    if (customName!=null) return customName;
    String key=labelKey!=null ? labelKey : "LBL_"+id.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
    String text=Messages.getString(key);
    if (text==null || text.equals(key)) return CollectionUtil.getColumnLabel(id);
    return text;
  }

  public int getWidth() { return width; }
  public void setWidth(int width) { this.width=width; }
  public int getAlignment() { return alignment; }
  public Class getValueClass() { return valueClass; }
  public ColumnFormatter getFormatter() { return formatter; }
  public Comparator getComparator() { return comparator; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible=visible; }
  public boolean isCustom() { return custom; }

  /** The panel whose table shows this column, for formatters that read its settings; null when it is let go. */
  public Object getOwner() { return owner; }
  public void setOwner(Object owner) { this.owner=owner; }

  /** Takes a custom column's definition: its name becomes the header. */
  public void updateFrom(CustomColumn cc) {
    custom=true;
    customName=cc.getName();
  }

  /** This column as a list would hold it: the same column, which callers copy when they change it. */
  public Column getColumn() { return this; }

  public Column copy() {
    Column c=new Column(id, labelKey, width, alignment, formatter, valueClass);
    c.comparator=comparator;
    c.visible=visible;
    c.custom=custom;
    c.customName=customName;
    c.owner=owner;
    return c;
  }

  /** Makes the table and tree columns that show this column. */
  public ColumnFactory getColumnFactory() {
    if (columnFactory==null) columnFactory=new ColumnFactory(this);
    return columnFactory;
  }

  /**
   * The value of this column's field in a row: the row's getter for the id (getX or isX), a map's
   * entry, or what the row's getProperty(id) gives.
   */
  public Object getValue(Object row) {
    if (row==null) return null;
    if (row instanceof Map) return ((Map)row).get(id);
    String name=Character.toUpperCase(id.charAt(0))+id.substring(1);
    Method m=findMethod(row.getClass(), "get"+name);
    if (m==null) m=findMethod(row.getClass(), "is"+name);
    try {
      if (m!=null) return m.invoke(row);
      m=row.getClass().getMethod("getProperty", String.class);
      return m.invoke(row, id);
    } catch (Exception e) {
      return null;
    }
  }

  /** The text of this column's cell in a row, as its formatter writes it. */
  public String format(Object row) {
    ColumnFormatter f=formatter!=null ? formatter : ColumnFormatter.DEFAULT;
    return f.format(this, row, getValue(row));
  }

  /** A value as text, by its kind: dates and times of day for time fields, numbers without trailing noise. */
  public String formatValue(Object value) {
    if (value==null) return "";
    if (value instanceof Date) return CollectionUtil.formatDate((Date)value);
    if (value instanceof Long && (valueClass==Long.class || valueClass==Date.class) && isTimeField()) {
      long t=(Long)value;
      return t<=0 ? "" : CollectionUtil.formatDateTime(t);
    }
    if (value instanceof Double || value instanceof Float) {
      double d=((Number)value).doubleValue();
      if (Double.isNaN(d)) return "";
      return CollectionUtil.formatMaxDecimals(d, 4);
    }
    if (value instanceof Enum) return value.toString();
    return CollectionUtil.formatValue(value);
  }

  private boolean isTimeField() {
    String s=id.toLowerCase();
    return s.contains("time") || s.contains("date") || s.contains("expires") || s.contains("activated") || s.equals("released");
  }

  private static Method findMethod(Class c, String name) {
    try {
      Method m=c.getMethod(name);
      return m.getParameterCount()==0 && m.getReturnType()!=void.class ? m : null;
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  /** The Column constants an interface such as QuoteColumns declares, in their order. */
  public static List<Column> columnsOf(Class type) {
    List<Column> list=new ArrayList<>();
    for(Field f:type.getFields()) {
      if (f.getType()!=Column.class || !Modifier.isStatic(f.getModifiers())) continue;
      try {
        list.add((Column)f.get(null));
      } catch (IllegalAccessException e) {
        // public constants only
      }
    }
    return list;
  }

  public static Column forName(String id) {
    return find(id);
  }

  /** The first known column with that id, or null. */
  public static Column find(String id) {
    for(Class type:COLUMN_SETS) {
      for(Column c:columnsOf(type)) {
        if (c.hasId(id)) return c;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return getLabel();
  }
}
