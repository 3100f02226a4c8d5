package com.melsanex.platform.common;
import com.melsanex.platform.databean.DegreeDescriptor;
import com.melsanex.platform.databean.EWRatioInfo;
import com.melsanex.platform.databean.EWRatioSet;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static holder for default wave-degree layouts and ratio sets. All state lives in class-level
 * maps, so every caller shares one copy.
 */
public class AppSettings implements Commandable
{
  public static final String LEASE_EXPIRES = "leaseExpires";
  private static boolean orderLines = true;
  /**
   * Keyed by wave degree. Insertion order is kept, so iteration yields the degrees in the order
   * loadDefaults puts them, largest first. Putting a new value for a key that is already present
   * keeps that key's first position.
   */
  private static Map layoutMap = new LinkedHashMap();

  /**
   * Holds ratio sets keyed by both WaveRatio and TimeRatio constants in one map. A constant from
   * one enum never equals a constant from the other, so same-named keys such as C_VS_A_FLAT
   * coexist as separate entries.
   */
  private static Map colorOverrides = new LinkedHashMap();

  // Fills the default wave degree descriptors and, for the full profile, the default ratio sets.
  public static void loadDefaults()
  {
    // The full profile is tested first, so when both permission checks pass only the full defaults
    // load. When neither passes, nothing is added. The maps are never cleared here, so a repeat
    // call replaces entries that have the same key and leaves every other entry in place.
    if (ActionPermissions.usesFullWaveDefaults())
    {
      // Every degree in this profile uses this one family and plain style. Only the size changes
      // from degree to degree.
      String fontFamily = "Arial";

      // Three label colours rotate down the degrees in the fixed order color3, color4, color5. Any
      // two adjacent degrees therefore differ in colour, and every third degree shares one.
      Color color3 = new Color(255, 153, 0);
      Color color4 = new Color(2, 206, 196);
      Color color5 = new Color(0, 255, 0);

      // Sizes shrink with the degree: 32, 30 and 28 for the three millennium degrees, then three
      // degrees at 24, four at 18, two at 15, three at 12 and three at 10. Each put uses
      // dd.getDegree() as the key, so the key always matches the descriptor's own degree.
      DegreeDescriptor dd = new DegreeDescriptor(Enums.WaveDegree.SUPER_MILLENNIUM, new Font(fontFamily, Font.PLAIN, 32), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MILLENNIUM, new Font(fontFamily, Font.PLAIN, 30), color4);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUB_MILLENNIUM, new Font(fontFamily, Font.PLAIN, 28), color5);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.GRAND_SUPERCYCLE, new Font(fontFamily, Font.PLAIN, 24), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUPERCYCLE, new Font(fontFamily, Font.PLAIN, 24), color4);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.CYCLE, new Font(fontFamily, Font.PLAIN, 24), color5);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.PRIMARY, new Font(fontFamily, Font.PLAIN, 18), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.INTERMEDIATE, new Font(fontFamily, Font.PLAIN, 18), color4);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MINOR, new Font(fontFamily, Font.PLAIN, 18), color5);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MINUTE, new Font(fontFamily, Font.PLAIN, 18), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MINUETTE, new Font(fontFamily, Font.PLAIN, 15), color4);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUBMINUETTE, new Font(fontFamily, Font.PLAIN, 15), color5);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MICRO, new Font(fontFamily, Font.PLAIN, 12), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUBMICRO, new Font(fontFamily, Font.PLAIN, 12), color4);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MINISCULE, new Font(fontFamily, Font.PLAIN, 12), color5);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.NANO, new Font(fontFamily, Font.PLAIN, 10), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUBNANO, new Font(fontFamily, Font.PLAIN, 10), color4);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.PICO, new Font(fontFamily, Font.PLAIN, 10), color5);
      layoutMap.put(dd.getDegree(), dd);

      // These three colours mark chosen ratios in each set, and each marked entry gets black as
      // its second colour. Ratios built with the one-argument constructor carry no colours of
      // their own.
      Color distColor = new Color(0, 176, 240);
      Color targetColor = new Color(0, 204, 0);
      Color keyColor = new Color(255, 192, 0);
      List<EWRatioInfo> ratios;

      // Each group starts a new list, so entries added for one group never land in a list already
      // handed to an earlier set. Within every group the values are listed in ascending order.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2.618));
      ratios.add(new EWRatioInfo(4.236));
      ratios.add(new EWRatioInfo(6.860));
      // Both keys here are built from the same list object.
      colorOverrides.put(Enums.WaveRatio.C_VS_A_ZIG_ZAG, new EWRatioSet(Enums.WaveRatio.C_VS_A_ZIG_ZAG, ratios));
      colorOverrides.put(Enums.WaveRatio.Y_VS_W, new EWRatioSet(Enums.WaveRatio.Y_VS_W, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.C_VS_A_ZIG_ZAG, new EWRatioSet(Enums.TimeRatio.C_VS_A_ZIG_ZAG, ratios));
      colorOverrides.put(Enums.TimeRatio.Y_VS_W, new EWRatioSet(Enums.TimeRatio.Y_VS_W, ratios));

      // No entry in this group is marked, so every value uses the one-argument constructor.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      ratios.add(new EWRatioInfo(4.236));
      ratios.add(new EWRatioInfo(6.860));
      colorOverrides.put(Enums.TimeRatio.C_VS_A_B, new EWRatioSet(Enums.TimeRatio.C_VS_A_B, ratios));
      colorOverrides.put(Enums.TimeRatio.X2_VS_W, new EWRatioSet(Enums.TimeRatio.X2_VS_W, ratios));
      colorOverrides.put(Enums.TimeRatio.Z_VS_W, new EWRatioSet(Enums.TimeRatio.Z_VS_W, ratios));
      colorOverrides.put(Enums.TimeRatio.C_VS_A_B, new EWRatioSet(Enums.TimeRatio.C_VS_A_B, ratios));

      // Unlike the groups before it, this group stops at 1, and its smallest value is 0.236.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.236));
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.786, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      colorOverrides.put(Enums.WaveRatio.B_VS_A_ZIG_ZAG, new EWRatioSet(Enums.WaveRatio.B_VS_A_ZIG_ZAG, ratios));
      colorOverrides.put(Enums.WaveRatio.X_VS_W, new EWRatioSet(Enums.WaveRatio.X_VS_W, ratios));
      colorOverrides.put(Enums.WaveRatio.X2_VS_W, new EWRatioSet(Enums.WaveRatio.X2_VS_W, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.B_VS_A_ZIG_ZAG, new EWRatioSet(Enums.TimeRatio.B_VS_A_ZIG_ZAG, ratios));
      colorOverrides.put(Enums.TimeRatio.X_VS_W, new EWRatioSet(Enums.TimeRatio.X_VS_W, ratios));
      colorOverrides.put(Enums.TimeRatio.X2_VS_W, new EWRatioSet(Enums.TimeRatio.X2_VS_W, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.786));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.272, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.C_VS_B_ZIG_ZAG, new EWRatioSet(Enums.WaveRatio.C_VS_B_ZIG_ZAG, ratios));
      colorOverrides.put(Enums.WaveRatio.Y_VS_X, new EWRatioSet(Enums.WaveRatio.Y_VS_X, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.C_VS_B_ZIG_ZAG, new EWRatioSet(Enums.TimeRatio.C_VS_B_ZIG_ZAG, ratios));
      colorOverrides.put(Enums.TimeRatio.Y_VS_X, new EWRatioSet(Enums.TimeRatio.Y_VS_X, ratios));

      // Here targetColor marks two neighbouring ratios, 1 and 1.382, so one set can carry the same
      // highlight colour more than once.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      ratios.add(new EWRatioInfo(4.236));
      ratios.add(new EWRatioInfo(6.860));
      colorOverrides.put(Enums.WaveRatio.C_VS_A_FLAT, new EWRatioSet(Enums.WaveRatio.C_VS_A_FLAT, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.C_VS_A_FLAT, new EWRatioSet(Enums.TimeRatio.C_VS_A_FLAT, ratios));

      // targetColor marks both 1 and 1.272 in this set, in addition to single distColor and
      // keyColor entries.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(.786, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      // Color.black and Color.BLACK are the same java.awt.Color value, so this entry is coloured
      // like its neighbours.
      ratios.add(new EWRatioInfo(1.272, targetColor, Color.black));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.B_VS_A_FLAT, new EWRatioSet(Enums.WaveRatio.B_VS_A_FLAT, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(.786, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.272, targetColor, Color.black));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.B_VS_A_FLAT, new EWRatioSet(Enums.TimeRatio.B_VS_A_FLAT, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(.786, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.272, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.C_VS_B_FLAT, new EWRatioSet(Enums.WaveRatio.C_VS_B_FLAT, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(.786, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.272, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.C_VS_B_FLAT, new EWRatioSet(Enums.TimeRatio.C_VS_B_FLAT, ratios));

      // The three highlights sit on consecutive values, 0.5, 0.618 and 1, and all values above 1
      // stay unmarked.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.5, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.C_VS_A_TRIANGLE, new EWRatioSet(Enums.WaveRatio.C_VS_A_TRIANGLE, ratios));
      colorOverrides.put(Enums.WaveRatio.D_VS_B, new EWRatioSet(Enums.WaveRatio.D_VS_B, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.E_VS_C, new EWRatioSet(Enums.WaveRatio.E_VS_C, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.C_VS_A_TRIANGLE, new EWRatioSet(Enums.TimeRatio.C_VS_A_TRIANGLE, ratios));
      colorOverrides.put(Enums.TimeRatio.D_VS_B, new EWRatioSet(Enums.TimeRatio.D_VS_B, ratios));
      colorOverrides.put(Enums.TimeRatio.E_VS_C, new EWRatioSet(Enums.TimeRatio.E_VS_C, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.236));
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.786, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      colorOverrides.put(Enums.WaveRatio.TWO_VS_1, new EWRatioSet(Enums.WaveRatio.TWO_VS_1, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      colorOverrides.put(Enums.TimeRatio.TWO_VS_1, new EWRatioSet(Enums.TimeRatio.TWO_VS_1, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(1, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(4.236));
      colorOverrides.put(Enums.WaveRatio.THREE_VS_1, new EWRatioSet(Enums.WaveRatio.THREE_VS_1, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(4.236));
      colorOverrides.put(Enums.TimeRatio.THREE_VS_1, new EWRatioSet(Enums.TimeRatio.THREE_VS_1, ratios));

      // The highlights here are spread over the upper values 1.618, 2 and 4.236 rather than the
      // low end.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(.786));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.272));
      ratios.add(new EWRatioInfo(1.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2.618));
      ratios.add(new EWRatioInfo(4.236, keyColor, Color.BLACK));
      colorOverrides.put(Enums.WaveRatio.THREE_VS_2, new EWRatioSet(Enums.WaveRatio.THREE_VS_2, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618));
      ratios.add(new EWRatioInfo(2, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.THREE_VS_1_2, new EWRatioSet(Enums.TimeRatio.THREE_VS_1_2, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.FOUR_VS_2, new EWRatioSet(Enums.WaveRatio.FOUR_VS_2, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.FOUR_VS_2, new EWRatioSet(Enums.TimeRatio.FOUR_VS_2, ratios));

      // The highlights sit on the three smallest values, 0.236, 0.382 and 0.5, and the values up
      // to 1 stay unmarked.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.236, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.382, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.5, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(.786));
      ratios.add(new EWRatioInfo(1));
      colorOverrides.put(Enums.WaveRatio.FOUR_VS_3, new EWRatioSet(Enums.WaveRatio.FOUR_VS_3, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.236));
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.FOUR_VS_3, new EWRatioSet(Enums.TimeRatio.FOUR_VS_3, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.236));
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.FIVE_VS_3_1, new EWRatioSet(Enums.WaveRatio.FIVE_VS_3_1, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(4.236, keyColor, Color.BLACK));
      colorOverrides.put(Enums.WaveRatio.FIVE_3_VS_1, new EWRatioSet(Enums.WaveRatio.FIVE_3_VS_1, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.FIVE_VS_1, new EWRatioSet(Enums.WaveRatio.FIVE_VS_1, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618));
      ratios.add(new EWRatioInfo(2, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.FIVE_VS_1, new EWRatioSet(Enums.TimeRatio.FIVE_VS_1, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.5));
      ratios.add(new EWRatioInfo(.618));
      ratios.add(new EWRatioInfo(.786, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.272, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.FIVE_VS_4, new EWRatioSet(Enums.WaveRatio.FIVE_VS_4, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.FIVE_VS_3, new EWRatioSet(Enums.WaveRatio.FIVE_VS_3, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.618, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.TimeRatio.FIVE_VS_3, new EWRatioSet(Enums.TimeRatio.FIVE_VS_3, ratios));

      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.382));
      ratios.add(new EWRatioInfo(.618, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(2));
      ratios.add(new EWRatioInfo(2.618));
      colorOverrides.put(Enums.WaveRatio.FIVE_VS_1_4, new EWRatioSet(Enums.WaveRatio.FIVE_VS_1_4, ratios));

      // This set runs only from 0.236 to 1.618, and its three highlights fall on its three
      // smallest values.
      ratios = new ArrayList<EWRatioInfo>();
      ratios.add(new EWRatioInfo(.236, distColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.382, targetColor, Color.BLACK));
      ratios.add(new EWRatioInfo(.618, keyColor, Color.BLACK));
      ratios.add(new EWRatioInfo(1));
      ratios.add(new EWRatioInfo(1.382));
      ratios.add(new EWRatioInfo(1.618));
      // FIVE_VS_ALL is added here only as a TimeRatio key, and no WaveRatio set of that name is
      // put in this method.
      colorOverrides.put(Enums.TimeRatio.FIVE_VS_ALL, new EWRatioSet(Enums.TimeRatio.FIVE_VS_ALL, ratios));
    }
    else if (ActionPermissions.usesBasicWaveDefaults())
    {
      // The basic profile uses its own font family and palette. It adds no ratio sets, so
      // colorOverrides keeps whatever it already held.
      String fontFamily = "Verdana";

      // Four slots rotate down the degrees: color1, null, color2, color3. As a result MILLENNIUM,
      // CYCLE, MINUTE, SUBMICRO and PICO get null, one degree in every four.
      Color color1 = new Color(115, 48, 165);
      Color color2 = new Color(0, 130, 0);
      Color color3 = new Color(0, 0, 255);

      // Sizes drop every three degrees: 24, 22, 20, 18, 12, 10. The same seventeen degrees as the
      // full profile are put in the same order, so iteration order is the same under either
      // profile.
      DegreeDescriptor dd = new DegreeDescriptor(Enums.WaveDegree.SUPER_MILLENNIUM, new Font(fontFamily, Font.PLAIN, 24), color1);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MILLENNIUM, new Font(fontFamily, Font.PLAIN, 24), null);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUB_MILLENNIUM, new Font(fontFamily, Font.PLAIN, 24), color2);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.GRAND_SUPERCYCLE, new Font(fontFamily, Font.PLAIN, 22), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUPERCYCLE, new Font(fontFamily, Font.PLAIN, 22), color1);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.CYCLE, new Font(fontFamily, Font.PLAIN, 22), null);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.PRIMARY, new Font(fontFamily, Font.PLAIN, 20), color2);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.INTERMEDIATE, new Font(fontFamily, Font.PLAIN, 20), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MINOR, new Font(fontFamily, Font.PLAIN, 20), color1);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MINUTE, new Font(fontFamily, Font.PLAIN, 18), null);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MINUETTE, new Font(fontFamily, Font.PLAIN, 18), color2);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUBMINUETTE, new Font(fontFamily, Font.PLAIN, 18), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MICRO, new Font(fontFamily, Font.PLAIN, 12), color1);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUBMICRO, new Font(fontFamily, Font.PLAIN, 12), null);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.MINISCULE, new Font(fontFamily, Font.PLAIN, 12), color2);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.NANO, new Font(fontFamily, Font.PLAIN, 10), color3);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.SUBNANO, new Font(fontFamily, Font.PLAIN, 10), color1);
      layoutMap.put(dd.getDegree(), dd);

      dd = new DegreeDescriptor(Enums.WaveDegree.PICO, new Font(fontFamily, Font.PLAIN, 10), null);
      layoutMap.put(dd.getDegree(), dd);
    }
  }
}
