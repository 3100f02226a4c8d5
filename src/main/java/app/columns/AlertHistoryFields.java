package app.columns;

import app.renderers.ButtonRenderer;

public interface AlertHistoryFields
{
  /**
   * CHART and REMOVE use the renderer constructor with no value class. All other columns pass an
   * explicit type, and ACTIVATED holds a Long.
   */
  public static final Column
      SYMBOL = new Column("symbol", 90, 2, String.class),
      BARSIZE = new Column("barSize", 75, 4, String.class),
      NAME = new Column("name", 180, 2, String.class),
      REPLAY = new Column("replay", 60, 0, String.class),
      SIGNAL = new Column("signalName", 100, 2, String.class),
      LAST_VALUE = new Column("lastValue", 100, 4, Double.class),
      ACTIVATED = new Column("activated", 130, 4, Long.class),
      ORDER = new Column("orderName", 200, 2, String.class),
      CHART = new Column("chart", 70, new ButtonRenderer()),
      REMOVE = new Column("remove", 40, new ButtonRenderer());

  /**
   * Array order differs from declaration order: REPLAY and SIGNAL come before NAME.
   */
  public static final Column ALL[] =
  { SYMBOL, BARSIZE, REPLAY, SIGNAL, NAME, LAST_VALUE, ORDER, ACTIVATED, CHART, REMOVE };
}
