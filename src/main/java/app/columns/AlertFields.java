/*
 * Builds Column constants whose names come mostly from Alert's F_ constants and lists all nine in
 * ALL, in an order that differs from their declaration.
 */
package app.columns;

import app.renderers.ButtonRenderer;
import com.melsanex.platform.databean.Alert;
import javax.swing.SwingConstants;

public interface AlertFields {

  /**
   * REPLAY alone uses a literal name; CHART and CANCEL each build their own ButtonRenderer and
   * pass no value class.
   */
  public static final Column
      SYMBOL = new Column(Alert.F_SYMBOL, 100, SwingConstants.LEFT, String.class),
      NAME = new Column(Alert.F_NAME, 150, SwingConstants.LEFT, String.class),
      REPLAY = new Column("replay", 60, SwingConstants.CENTER, String.class),
      LAST_VALUE = new Column(Alert.F_LAST_VALUE, 100, SwingConstants.RIGHT, Double.class),
      ORDER = new Column(Alert.F_ORDER_NAME, 220, SwingConstants.LEFT, String.class),
      EXPIRES = new Column(Alert.F_EXPIRES, 110, SwingConstants.RIGHT, Long.class),
      LAST_ACTIVATED = new Column(Alert.F_LAST_ACTIVATED, 110, SwingConstants.RIGHT, Long.class),
      CHART = new Column(Alert.F_CHART, 70, new ButtonRenderer()),
      CANCEL = new Column(Alert.F_CANCEL, 30, new ButtonRenderer());

  /**
   * Nine entries; REPLAY sits at index 1, ahead of NAME, unlike the declaration order above.
   */
  public static final Column ALL[] = {SYMBOL, REPLAY, NAME, LAST_VALUE, ORDER, EXPIRES, LAST_ACTIVATED, CHART, CANCEL};
}
