package prefs;

import java.awt.Font;

import com.melsanex.platform.common.style.FontSettings;

/**
 * The fonts the charts paint with (the user's choice from the font settings, else the built-in
 * one) and the switch that holds chart painting while many charts change at once.
 */
public class UIPrefs
{
  private static final Font TITLE = new Font(Font.SANS_SERIF, Font.BOLD, 13);
  private static final Font LEGEND = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
  private static final Font AXIS = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

  private static volatile boolean paintingSuspended = false;
  private static boolean initialized = false;

  /** Sets up the defaults once; later calls do nothing. */
  public static synchronized void init()
  {
    if (initialized) return;
    initialized = true;
    paintingSuspended = false;
  }

  public static Font getChartTitleFont() { return or(FontSettings.getChartTitleFont(), TITLE); }
  public static Font getLegendFont() { return or(FontSettings.getLegendFont(), LEGEND); }
  public static Font getVerticalAxisFont() { return or(FontSettings.getVerticalAxisFont(), AXIS); }
  public static Font getTimeAxisFont() { return or(FontSettings.getTimeAxisFont(), AXIS); }
  public static Font getInfoLabelFont() { return or(FontSettings.getInfoLabelFont(), LEGEND); }

  /** While set, charts skip painting (e.g. while a workspace loads). */
  public static boolean isPaintingSuspended() { return paintingSuspended; }
  public static void setPaintingSuspended(boolean b) { paintingSuspended = b; }

  private static Font or(Font f, Font def) { return f == null ? def : f; }
}
