/*
 * Builds Column constants from literal names and lists all ten in ALL, in an order that differs
 * from their declaration.
 */
package app.columns;

import app.renderers.ButtonRenderer;
import javax.swing.SwingConstants;

public interface AlertHistoryFields
{
  /**
   * CHART and REMOVE each build their own ButtonRenderer and pass no value class; ACTIVATED is the
   * only Long column.
   */
  public static final Column
      SYMBOL = new Column("symbol", 90, SwingConstants.LEFT, String.class),
      BARSIZE = new Column("barSize", 75, SwingConstants.RIGHT, String.class),
      NAME = new Column("name", 180, SwingConstants.LEFT, String.class),
      REPLAY = new Column("replay", 60, SwingConstants.CENTER, String.class),
      SIGNAL = new Column("signalName", 100, SwingConstants.LEFT, String.class),
      LAST_VALUE = new Column("lastValue", 100, SwingConstants.RIGHT, Double.class),
      ACTIVATED = new Column("activated", 130, SwingConstants.RIGHT, Long.class),
      ORDER = new Column("orderName", 200, SwingConstants.LEFT, String.class),
      CHART = new Column("chart", 70, new ButtonRenderer()),
      REMOVE = new Column("remove", 40, new ButtonRenderer());

  /**
   * Ten entries: REPLAY moves to index 2 and SIGNAL to index 3, both ahead of NAME at index 4.
   */
  public static final Column ALL[] =
  { SYMBOL, BARSIZE, REPLAY, SIGNAL, NAME, LAST_VALUE, ORDER, ACTIVATED, CHART, REMOVE };
}
