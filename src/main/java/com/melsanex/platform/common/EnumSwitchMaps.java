/*
 * Builds thirteen int tables, one per enum type, each indexed by a constant's ordinal and holding
 * a small positive code for that constant. A switch on one of these enums can read
 * table[constant.ordinal()] and branch on the code it gets, so its case labels depend on the codes
 * written here rather than on where each constant sits in its enum's declaration. Every table is
 * filled once, in one static initializer that runs in source order, and within each table the
 * codes run contiguously from 1. Each write sits in its own try, so a constant that cannot be
 * resolved leaves only its own slot at 0.
 */
package com.melsanex.platform.common;

// Lookup tables that map enum ordinals to switch case indexes.
class EnumSwitchMaps {
  /**
   * The tables are blank finals apart from the WaveType one, so Java requires the static block
   * below to assign each of them exactly once; reassigning one there, or leaving one out, is a
   * compile error. Only the array reference is final: the entries stay writable, and because the
   * fields are package-private, any class in this package can reach them.
   */
  static final int[] $SwitchMap$com$melsanex$platform$common$Enums$OrderExpiry;
  static final int[] $SwitchMap$com$melsanex$platform$common$Enums$LogType;
  static final int[] $SwitchMap$com$melsanex$platform$common$Enums$GaugeStatistic;
  static final int[] $SwitchMap$com$melsanex$platform$common$Enums$ServiceType;
  static final int[] $SwitchMap$com$melsanex$platform$common$Enums$Visibility;
  /**
   * This table is keyed by the PriceBarType enum from the sdk package's Enums, not by this
   * package's Enums. The sdk segment in the field name is the only mark of that difference, so it
   * is easy to confuse with the BarType table on the next line.
   */
  static final int[] $SwitchMap$com$melsanex$platform$sdk$common$Enums$PriceBarType;
  /**
   * BarType and the sdk PriceBarType share their first thirteen constant names and codes, but the
   * two tables are separate arrays sized from separate enums. Reading one table with the other
   * enum's ordinal can return the wrong code or run past the end of the array.
   */
  static final int[] $SwitchMap$com$melsanex$platform$common$Enums$BarType;
  static final int[] $SwitchMap$com$melsanex$platform$common$Enums$InstrumentType;
  static final int[] $SwitchMap$com$melsanex$platform$common$Enums$Align;
  static final int[] $SwitchMap$com$melsanex$platform$common$Enums$MarkerType;
  static final int[] $SwitchMap$com$melsanex$platform$common$Enums$Wave;
  static final int[] $SwitchMap$com$melsanex$platform$common$Enums$GartleyPoint;
  /**
   * This is the only table allocated at its declaration. Static field initializers and static
   * blocks run in source order, so this array already exists when the block below starts writing
   * into it. Its length is WaveType.values().length, so every WaveType ordinal is a valid index
   * and none of the writes can go out of bounds.
   */
  static final int[] $SwitchMap$com$melsanex$platform$common$Enums$WaveType = new int[Enums.WaveType.values().length];

  static {
    // Each write gets its own try. If WaveType has no ORIGIN_M field when this class initializes,
    // the JVM throws NoSuchFieldError at the reference, and the empty catch leaves that one slot
    // at its default 0 while the later writes still run. Without the try, that Error would
    // propagate out of the static initializer, the class would be marked as failed, and every
    // later use of any table here would throw NoClassDefFoundError.
    try {
      // ORIGIN_M gets code 1 whatever its ordinal is. If ORIGIN_M were the third constant
      // declared, slot 2 would hold 1, and a switch reading the table would reach case 1 for it.
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.ORIGIN_M.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      // ONE through FIVE take codes 2 to 6, one step apart, directly after ORIGIN_M. The codes
      // follow the order of the writes in this block, not the digits in the names.
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.ONE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.TWO.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.THREE.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.FOUR.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.FIVE.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.ORIGIN_C.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.A.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.B.ordinal()] = 9;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.C.ordinal()] = 10;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.D.ordinal()] = 11;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.E.ordinal()] = 12;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.F.ordinal()] = 13;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.G.ordinal()] = 14;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.H.ordinal()] = 15;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.I.ordinal()] = 16;
    } catch (NoSuchFieldError e) {}
    try {
      // ORIGIN_X opens the third run at 17. W, X, Y, X2 and Z follow with 18 to 22, so X2 gets 21,
      // between X (19) and Z (22), and not a code derived from X.
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.ORIGIN_X.ordinal()] = 17;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.W.ordinal()] = 18;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.X.ordinal()] = 19;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.Y.ordinal()] = 20;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.X2.ordinal()] = 21;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$WaveType[Enums.WaveType.Z.ordinal()] = 22;
    } catch (NoSuchFieldError e) {}
    // Allocated only after all twenty-two WaveType writes, because the static block runs in source
    // order and writes nothing into this table before this line. Codes belong to each table alone:
    // GartleyPoint.X gets 2 here, while WaveType.X got 19 above, so codes read from different
    // tables must never be compared with each other.
    $SwitchMap$com$melsanex$platform$common$Enums$GartleyPoint = new int[Enums.GartleyPoint.values().length];
    try {
      // O, X, A, B, C and D take codes 1 to 6, and the three numeric-named points that follow take
      // 7 to 9. That gives GartleyPoint nine codes in total.
      $SwitchMap$com$melsanex$platform$common$Enums$GartleyPoint[Enums.GartleyPoint.O.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$GartleyPoint[Enums.GartleyPoint.X.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$GartleyPoint[Enums.GartleyPoint.A.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$GartleyPoint[Enums.GartleyPoint.B.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$GartleyPoint[Enums.GartleyPoint.C.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$GartleyPoint[Enums.GartleyPoint.D.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$GartleyPoint[Enums.GartleyPoint.ONE.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$GartleyPoint[Enums.GartleyPoint.TWO.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$GartleyPoint[Enums.GartleyPoint.THREE.ordinal()] = 9;
    } catch (NoSuchFieldError e) {}
    // Wave gets seven codes, 1 to 7, in the order IMPULSE, CORRECTION, LEADING_DIAGONAL,
    // ENDING_DIAGONAL, COMBINATION, TRIPLE_COMBO, TRIANGLE. Any Wave constant not written here
    // keeps 0 and matches no listed code.
    $SwitchMap$com$melsanex$platform$common$Enums$Wave = new int[Enums.Wave.values().length];
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Wave[Enums.Wave.IMPULSE.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Wave[Enums.Wave.CORRECTION.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Wave[Enums.Wave.LEADING_DIAGONAL.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Wave[Enums.Wave.ENDING_DIAGONAL.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Wave[Enums.Wave.COMBINATION.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Wave[Enums.Wave.TRIPLE_COMBO.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Wave[Enums.Wave.TRIANGLE.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    // MarkerType writes run in alphabetical order of the constant names, from A at 1 to ZERO at
    // 27, so each code is an alphabetical rank. It says nothing about declaration order or about
    // the number in a name.
    $SwitchMap$com$melsanex$platform$common$Enums$MarkerType = new int[Enums.MarkerType.values().length];
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.A.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.ARROW.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.B.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.C.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.CIRCLE.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.D.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.DIAMOND.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.E.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
    try {
      // EIGHT gets 9, and the spelled-out digits are scattered across the range: FIVE is 10, FOUR
      // 11, NINE 12, ONE 14, SEVEN 17, SIX 18, THREE 20, TWO 22 and ZERO 27. Code that needs the
      // digit a marker stands for cannot take it from this code.
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.EIGHT.ordinal()] = 9;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.FIVE.ordinal()] = 10;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.FOUR.ordinal()] = 11;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.NINE.ordinal()] = 12;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.OCTOGON.ordinal()] = 13;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.ONE.ordinal()] = 14;
    } catch (NoSuchFieldError e) {}
    try {
      // PRICE_LABEL sits between ONE (14) and QM (16) only because of alphabetical order, so it
      // takes 15. If a new MarkerType constant were inserted in this sequence, every later code
      // would shift unless the writes were renumbered to match.
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.PRICE_LABEL.ordinal()] = 15;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.QM.ordinal()] = 16;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.SEVEN.ordinal()] = 17;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.SIX.ordinal()] = 18;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.SQUARE.ordinal()] = 19;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.THREE.ordinal()] = 20;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.TRIANGLE.ordinal()] = 21;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.TWO.ordinal()] = 22;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.W.ordinal()] = 23;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.X.ordinal()] = 24;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.Y.ordinal()] = 25;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.Z.ordinal()] = 26;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$MarkerType[Enums.MarkerType.ZERO.ordinal()] = 27;
    } catch (NoSuchFieldError e) {}
    // Align has five codes: LEFT 1, RIGHT 2, MIDDLE 3, TOP 4, BOTTOM 5. The horizontal names take
    // the lower codes and the vertical ones the higher codes, in write order.
    $SwitchMap$com$melsanex$platform$common$Enums$Align = new int[Enums.Align.values().length];
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Align[Enums.Align.LEFT.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Align[Enums.Align.RIGHT.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Align[Enums.Align.MIDDLE.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Align[Enums.Align.TOP.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Align[Enums.Align.BOTTOM.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    // InstrumentType codes put the four option kinds first, OPTION, FUTURE_OPTION, CURRENCY_OPTION
    // and INDEX_OPTION at 1 to 4. STOCK, FUTURE, CASH and INDEX follow at 5 to 8. An
    // InstrumentType constant not written here reads 0.
    $SwitchMap$com$melsanex$platform$common$Enums$InstrumentType = new int[Enums.InstrumentType.values().length];
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$InstrumentType[Enums.InstrumentType.OPTION.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$InstrumentType[Enums.InstrumentType.FUTURE_OPTION.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$InstrumentType[Enums.InstrumentType.CURRENCY_OPTION.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$InstrumentType[Enums.InstrumentType.INDEX_OPTION.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$InstrumentType[Enums.InstrumentType.STOCK.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$InstrumentType[Enums.InstrumentType.FUTURE.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$InstrumentType[Enums.InstrumentType.CASH.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$InstrumentType[Enums.InstrumentType.INDEX.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
    // BarType is the larger of the two bar tables, with seventeen codes. Its first thirteen
    // writes, BAR through TRENDSTICK, use the same names and codes as the sdk PriceBarType table
    // further down.
    $SwitchMap$com$melsanex$platform$common$Enums$BarType = new int[Enums.BarType.values().length];
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$BarType[Enums.BarType.BAR.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$BarType[Enums.BarType.BAR_3D.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$BarType[Enums.BarType.BAR_FLAT.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$BarType[Enums.BarType.CANDLESTICK.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$BarType[Enums.BarType.FLATSTICK.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$BarType[Enums.BarType.HLC.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$BarType[Enums.BarType.OHLC.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$BarType[Enums.BarType.LINE.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$BarType[Enums.BarType.HOLLOWSTICK.ordinal()] = 9;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$BarType[Enums.BarType.LINE_FILL.ordinal()] = 10;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$BarType[Enums.BarType.LINE_GRADIENT.ordinal()] = 11;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$BarType[Enums.BarType.THREED_STICK.ordinal()] = 12;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$BarType[Enums.BarType.TRENDSTICK.ordinal()] = 13;
    } catch (NoSuchFieldError e) {}
    try {
      // HA_CANDLE, HA_HOLLOW, HA_OHLC and HA_TREND take 14 to 17. These four names appear only in
      // the BarType table; the sdk PriceBarType table below stops at TRENDSTICK with 13.
      $SwitchMap$com$melsanex$platform$common$Enums$BarType[Enums.BarType.HA_CANDLE.ordinal()] = 14;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$BarType[Enums.BarType.HA_HOLLOW.ordinal()] = 15;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$BarType[Enums.BarType.HA_OHLC.ordinal()] = 16;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$BarType[Enums.BarType.HA_TREND.ordinal()] = 17;
    } catch (NoSuchFieldError e) {}
    // The length comes from the sdk enum's values(), so the array fits that enum's ordinals and
    // not this package's BarType. Any sdk PriceBarType constant outside the thirteen listed keeps
    // 0 here.
    $SwitchMap$com$melsanex$platform$sdk$common$Enums$PriceBarType = new int[com.melsanex.platform.sdk.common.Enums.PriceBarType.values().length];
    try {
      $SwitchMap$com$melsanex$platform$sdk$common$Enums$PriceBarType[com.melsanex.platform.sdk.common.Enums.PriceBarType.BAR.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$sdk$common$Enums$PriceBarType[com.melsanex.platform.sdk.common.Enums.PriceBarType.BAR_3D.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$sdk$common$Enums$PriceBarType[com.melsanex.platform.sdk.common.Enums.PriceBarType.BAR_FLAT.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      // CANDLESTICK gets 4 here, the same as in the BarType table. That holds for each of the
      // thirteen shared names, but only because the writes repeat the same order; nothing ties the
      // two tables together.
      $SwitchMap$com$melsanex$platform$sdk$common$Enums$PriceBarType[com.melsanex.platform.sdk.common.Enums.PriceBarType.CANDLESTICK.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$sdk$common$Enums$PriceBarType[com.melsanex.platform.sdk.common.Enums.PriceBarType.FLATSTICK.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$sdk$common$Enums$PriceBarType[com.melsanex.platform.sdk.common.Enums.PriceBarType.HLC.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$sdk$common$Enums$PriceBarType[com.melsanex.platform.sdk.common.Enums.PriceBarType.OHLC.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$sdk$common$Enums$PriceBarType[com.melsanex.platform.sdk.common.Enums.PriceBarType.LINE.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$sdk$common$Enums$PriceBarType[com.melsanex.platform.sdk.common.Enums.PriceBarType.HOLLOWSTICK.ordinal()] = 9;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$sdk$common$Enums$PriceBarType[com.melsanex.platform.sdk.common.Enums.PriceBarType.LINE_FILL.ordinal()] = 10;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$sdk$common$Enums$PriceBarType[com.melsanex.platform.sdk.common.Enums.PriceBarType.LINE_GRADIENT.ordinal()] = 11;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$sdk$common$Enums$PriceBarType[com.melsanex.platform.sdk.common.Enums.PriceBarType.THREED_STICK.ordinal()] = 12;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$sdk$common$Enums$PriceBarType[com.melsanex.platform.sdk.common.Enums.PriceBarType.TRENDSTICK.ordinal()] = 13;
    } catch (NoSuchFieldError e) {}
    // Visibility has seven codes: EQUALS 1, GT 2, GTE 3, LT 4, LTE 5, ALL 6, RANGE 7. The four
    // comparison names sit in adjacent codes 2 to 5.
    $SwitchMap$com$melsanex$platform$common$Enums$Visibility = new int[Enums.Visibility.values().length];
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Visibility[Enums.Visibility.EQUALS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Visibility[Enums.Visibility.GT.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Visibility[Enums.Visibility.GTE.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Visibility[Enums.Visibility.LT.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Visibility[Enums.Visibility.LTE.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Visibility[Enums.Visibility.ALL.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$Visibility[Enums.Visibility.RANGE.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    // ServiceType is the largest table here, with forty-five writes and codes 1 to 45 in write
    // order. Names that share a stem still get separate, adjacent codes: the two STAGE5 constants
    // are 19 and 20, and the two OANDA names are 32 and 33.
    $SwitchMap$com$melsanex$platform$common$Enums$ServiceType = new int[Enums.ServiceType.values().length];
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.IB.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.MEINTRADE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.FXCM.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.ATC.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.FOREX.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.TDA.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.GOOGLE.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.BARCHART.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.FENLABEX.ordinal()] = 9;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.CALTAREX.ordinal()] = 10;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.METASTOCK.ordinal()] = 11;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.JALNOZO.ordinal()] = 12;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.DITTO_TRADE.ordinal()] = 13;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.TRADE_STATION.ordinal()] = 14;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.TRADIER.ordinal()] = 15;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.QUESTRADE.ordinal()] = 16;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.TRANSACT.ordinal()] = 17;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.DEEP_DISCOUNT.ordinal()] = 18;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.STAGE5_OEC.ordinal()] = 19;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.STAGE5.ordinal()] = 20;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.EMINI_FUTURES.ordinal()] = 21;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.TF4L.ordinal()] = 22;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.TOP_STEP.ordinal()] = 23;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.TRADE_PRO_FUTURES.ordinal()] = 24;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.OPTIMUS.ordinal()] = 25;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.AMP.ordinal()] = 26;
    } catch (NoSuchFieldError e) {}
    // AMP is 26 and AMP_CQG is 27. The CQG-suffixed names take 27 to 29, and plain CQG takes 31,
    // so a name's suffix does not group its code with the others that share it.
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.AMP_CQG.ordinal()] = 27;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.DORMAN_CQG.ordinal()] = 28;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.DAW_CQG.ordinal()] = 29;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.DT.ordinal()] = 30;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.CQG.ordinal()] = 31;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.OANDA.ordinal()] = 32;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.OANDAV20.ordinal()] = 33;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.TRADEKING.ordinal()] = 34;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.RITHMIC.ordinal()] = 35;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.OEC.ordinal()] = 36;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.DRIVE_WEALTH.ordinal()] = 37;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.DIRECTFX.ordinal()] = 38;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.MONEYNET.ordinal()] = 39;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.SAXO_BANK.ordinal()] = 40;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.CRYPTO_COMPARE.ordinal()] = 41;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.ZALVADEX.ordinal()] = 42;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.COINBASE.ordinal()] = 43;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.GLOBAL_DATA_FEEDS.ordinal()] = 44;
    } catch (NoSuchFieldError e) {}
    try {
      // TRUEDATA gets 45, the last ServiceType code. A ServiceType constant written nowhere in
      // this run keeps 0 and falls outside 1 to 45.
      $SwitchMap$com$melsanex$platform$common$Enums$ServiceType[Enums.ServiceType.TRUEDATA.ordinal()] = 45;
    } catch (NoSuchFieldError e) {}
    // GaugeStatistic has seven codes. PRICE is 1, VOLUME 2, ASK_VOL 3 and BID_VOL 4, and the three
    // DELTA names take 5 to 7.
    $SwitchMap$com$melsanex$platform$common$Enums$GaugeStatistic = new int[Enums.GaugeStatistic.values().length];
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$GaugeStatistic[Enums.GaugeStatistic.PRICE.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$GaugeStatistic[Enums.GaugeStatistic.VOLUME.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$GaugeStatistic[Enums.GaugeStatistic.ASK_VOL.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$GaugeStatistic[Enums.GaugeStatistic.BID_VOL.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$GaugeStatistic[Enums.GaugeStatistic.DELTA_VOL.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$GaugeStatistic[Enums.GaugeStatistic.DELTA_SPREAD.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$GaugeStatistic[Enums.GaugeStatistic.DELTA_DOM.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    // LogType has only three writes: DEBUG 1, INFO 2 and WARNING 3. A switch reading this table
    // for any other LogType constant gets 0.
    $SwitchMap$com$melsanex$platform$common$Enums$LogType = new int[Enums.LogType.values().length];
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$LogType[Enums.LogType.DEBUG.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$LogType[Enums.LogType.INFO.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$LogType[Enums.LogType.WARNING.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    // OrderExpiry codes are positions in write order, not durations. EIGHT_HOUR gets 7 rather than
    // 8 because it follows SIX_HOUR, and ONE_DAY gets 10 even though it is twenty-four hours.
    $SwitchMap$com$melsanex$platform$common$Enums$OrderExpiry = new int[Enums.OrderExpiry.values().length];
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$OrderExpiry[Enums.OrderExpiry.ONE_HOUR.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$OrderExpiry[Enums.OrderExpiry.TWO_HOUR.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$OrderExpiry[Enums.OrderExpiry.THREE_HOUR.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$OrderExpiry[Enums.OrderExpiry.FOUR_HOUR.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$OrderExpiry[Enums.OrderExpiry.FIVE_HOUR.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$OrderExpiry[Enums.OrderExpiry.SIX_HOUR.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      // EIGHT_HOUR follows SIX_HOUR directly, so its code is 7. TWELVE_HOUR and EIGHTEEN_HOUR then
      // take 8 and 9.
      $SwitchMap$com$melsanex$platform$common$Enums$OrderExpiry[Enums.OrderExpiry.EIGHT_HOUR.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$OrderExpiry[Enums.OrderExpiry.TWELVE_HOUR.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$OrderExpiry[Enums.OrderExpiry.EIGHTEEN_HOUR.ordinal()] = 9;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$OrderExpiry[Enums.OrderExpiry.ONE_DAY.ordinal()] = 10;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$OrderExpiry[Enums.OrderExpiry.TWO_DAY.ordinal()] = 11;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$OrderExpiry[Enums.OrderExpiry.ONE_WEEK.ordinal()] = 12;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$OrderExpiry[Enums.OrderExpiry.ONE_MONTH.ordinal()] = 13;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$melsanex$platform$common$Enums$OrderExpiry[Enums.OrderExpiry.TWO_MONTH.ordinal()] = 14;
    } catch (NoSuchFieldError e) {}
    try {
      // THREE_MONTH gets 15, the highest OrderExpiry code, and this is the last write in the
      // block. After it the class finishes initializing. The JVM runs this initializer once, and
      // any thread that then uses the class sees every table as filled in here.
      $SwitchMap$com$melsanex$platform$common$Enums$OrderExpiry[Enums.OrderExpiry.THREE_MONTH.ordinal()] = 15;
    } catch (NoSuchFieldError e) {}
  }
}
