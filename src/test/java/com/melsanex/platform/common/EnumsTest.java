/*
 * Checks lookups and mappings on the Enums constants. These cover finding tools and actions by
 * saved name, reading service types, the ratio or coordinate an action carries, stepping between
 * wave degrees, and reversing order actions and option types. They also cover matching order
 * combos and cursors to order cursors and JavaFX cursors. No test keeps shared state.
 */
package com.melsanex.platform.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EnumsTest
{
  @Test
  void savedNamesFindTheirConstants()
  {
    // find gives null for an unknown or null name, while ServiceType.read trims and ignores case
    // but throws IllegalArgumentException when nothing matches.
    assertSame(Enums.Tool.LINE_TOOL, Enums.Tool.find("LINE_TOOL"));
    assertSame(Enums.Action.UNDO, Enums.Action.find("UNDO"));
    assertNull(Enums.Tool.find("NO_SUCH_TOOL"));
    assertNull(Enums.Action.find(null));
    assertSame(Enums.ServiceType.CQG, Enums.ServiceType.read(" cqg "));
    assertThrows(IllegalArgumentException.class, () -> Enums.ServiceType.read("NONE_SUCH"));
  }

  @Test
  void ratioActionsCarryTheirRatio()
  {
    // getParam holds a different enum type per action: a wave ratio, a time ratio or a coordinate.
    assertSame(Enums.WaveRatio.FIVE_VS_3_1, Enums.Action.RATIO_5_VS_3_1.getParam());
    assertSame(Enums.TimeRatio.C_VS_A_B, Enums.Action.TIME_C_VS_A_B.getParam());
    assertSame(Enums.Coordinate.THREE, Enums.Action.RATIO_CYCLE_3.getParam());
    assertEquals(Enums.Feature.TRADE, Enums.Action.BUY_MARKET.getFeature());
  }

  @Test
  void waveDegreesStepUpAndDownWithinTheirRange()
  {
    assertSame(Enums.WaveDegree.PRIMARY, Enums.WaveDegree.INTERMEDIATE.nextHigherDegree());
    assertSame(Enums.WaveDegree.MINOR, Enums.WaveDegree.INTERMEDIATE.nextLowerDegree());
    assertTrue(Enums.WaveDegree.MINOR.isLower(Enums.WaveDegree.PRIMARY));
    // values() lists degrees from highest to lowest, so stepping past either end returns the same
    // degree rather than failing.
    Enums.WaveDegree top = Enums.WaveDegree.values()[0], bottom = Enums.WaveDegree.values()[Enums.WaveDegree.values().length - 1];
    assertSame(top, top.nextHigherDegree());
    assertSame(bottom, bottom.nextLowerDegree());
  }

  @Test
  void reversalsAndServiceBases()
  {
    assertSame(Enums.OrderAction.SELL, Enums.OrderAction.BUY.reverse());
    assertSame(Enums.OrderAction.BUY_TO_COVER, Enums.OrderAction.SHORT.reverse());
    assertSame(Enums.OptionType.PUT, Enums.OptionType.CALL.reverse());
    assertSame(Enums.ServiceType.CQG, Enums.ServiceType.AMP_CQG.getBaseService());
    // The option type of a stock maps back to the stock as its root.
    assertSame(Enums.InstrumentType.STOCK, Enums.InstrumentType.STOCK.getOptionType().getOptionRoot());
    // false asks for the sell side of the combo.
    assertSame(Enums.OrderCursor.SELL_STOP_T, Enums.OrderCursor.find(Enums.OrderCombo.STOP_T, false));
  }

  @Test
  void cursorsTellTheirKindAndOrder()
  {
    assertSame(javafx.scene.Cursor.DEFAULT, Enums.Cursor.DEFAULT.toCursor());
    assertSame(javafx.scene.Cursor.CLOSED_HAND, Enums.Cursor.HAND_DRAG_CURSOR.getCursor());
    // The cursor a combo arms for a side tells which order a click places.
    assertSame(Enums.OrderCursor.BUY_STOP, Enums.OrderCursor.find(Enums.OrderCombo.STOP.getCursor(true)));
    // A cursor that arms no order gives null.
    assertNull(Enums.OrderCursor.find(Enums.Cursor.DEFAULT));
  }
}
