/*
 * Hands out java.awt.Font objects for the UI. Most accessors call createFont with a primary
 * family, style and size plus a backup triple. createFont picks one triple by
 * CollectionUtil.useFallbackFont() and adds a size offset from AppSettings.getFontIconSize(),
 * reading both on every call, so each result follows the configuration current at that moment. The
 * get…Font aliases reuse those accessors, the getArial… methods go to UIUtil.getPlatformFont
 * instead, and the public static fields at the end are plain Font instances made once at class
 * initialisation.
 */
package com.melsanex.platform.common;

import java.awt.Font;

import app.ui.fonts.UIUtil;
import com.melsanex.common.CollectionUtil;

public class AppFonts
{
  /**
   * Many accessors below pass exactly these arguments (Arial plain 13 with a 13-point backup), but
   * each builds its own call, so editing one leaves the others unchanged.
   */
  public static Font standardFont()
  {
    return createFont( "Arial", Font.PLAIN, 13, "Default", Font.PLAIN, 13 );
  }

  public static Font regularFont()
  {
    return createFont( "Arial", Font.PLAIN, 13, "Default", Font.PLAIN, 13 );
  }

  /**
   * The only createFont call here whose backup size differs from its primary: Arial at 14 but the
   * backup at 13, so with the MEDIUM offset of 2 it yields 16 or 15 points.
   */
  public static Font largeFont14()
  {
    return createFont( "Arial", Font.PLAIN, 14, "Default", Font.PLAIN, 13 );
  }

  public static Font smallFont12()
  {
    return createFont( "Arial", Font.PLAIN, 12, "Default", Font.PLAIN, 12 );
  }

  /**
   * The only createFont call here whose primary family is SansSerif rather than Arial.
   */
  public static Font sansBoldFont12()
  {
    return createFont( "SansSerif", Font.BOLD, 12, "Default", Font.BOLD, 12 );
  }

  public static Font boldFont13()
  {
    return createFont( "Arial", Font.BOLD, 13, "Default", Font.BOLD, 13 );
  }

  public static Font defaultFont13()
  {
    return createFont( "Arial", Font.PLAIN, 13, "Default", Font.PLAIN, 13 );
  }

  public static Font labelFont13()
  {
    return createFont( "Arial", Font.PLAIN, 13, "Default", Font.PLAIN, 13 );
  }

  public static Font textFont13()
  {
    return createFont( "Arial", Font.PLAIN, 13, "Default", Font.PLAIN, 13 );
  }

  public static Font captionFont12()
  {
    return createFont( "Arial", Font.PLAIN, 12, "Default", Font.PLAIN, 12 );
  }

  public static Font tinyFont11()
  {
    return createFont( "Arial", Font.PLAIN, 11, "Default", Font.PLAIN, 11 );
  }

  public static Font boldFont12()
  {
    return createFont( "Arial", Font.BOLD, 12, "Default", Font.BOLD, 12 );
  }

  public static Font microFont11()
  {
    return createFont( "Arial", Font.PLAIN, 11, "Default", Font.PLAIN, 11 );
  }

  public static Font noteFont12()
  {
    return createFont( "Arial", Font.PLAIN, 12, "Default", Font.PLAIN, 12 );
  }

  public static Font titleBoldFont12()
  {
    return createFont( "Arial", Font.BOLD, 12, "Default", Font.BOLD, 12 );
  }

  public static Font toolFont12()
  {
    return createFont( "Arial", Font.PLAIN, 12, "Default", Font.PLAIN, 12 );
  }

  public static Font menuFont12()
  {
    return createFont( "Arial", Font.PLAIN, 12, "Default", Font.PLAIN, 12 );
  }

  public static Font headingBoldFont13()
  {
    return createFont( "Arial", Font.BOLD, 13, "Default", Font.BOLD, 13 );
  }

  public static Font panelBoldFont12()
  {
    return createFont( "Arial", Font.BOLD, 12, "Default", Font.BOLD, 12 );
  }

  public static Font tableBoldFont12()
  {
    return createFont( "Arial", Font.BOLD, 12, "Default", Font.BOLD, 12 );
  }

  public static Font footnoteFont11()
  {
    return createFont( "Arial", Font.PLAIN, 11, "Default", Font.PLAIN, 11 );
  }

  public static Font smallBoldFont11()
  {
    return createFont( "Arial", Font.BOLD, 11, "Default", Font.BOLD, 11 );
  }

  public static Font hintFont11()
  {
    return createFont( "Arial", Font.PLAIN, 11, "Default", Font.PLAIN, 11 );
  }

  public static Font strongSmallFont11()
  {
    return createFont( "Arial", Font.BOLD, 11, "Default", Font.BOLD, 11 );
  }

  public static Font legendFont11()
  {
    return createFont( "Arial", Font.PLAIN, 11, "Default", Font.PLAIN, 11 );
  }

  public static Font emphasisSmallFont11()
  {
    return createFont( "Arial", Font.BOLD, 11, "Default", Font.BOLD, 11 );
  }

  public static Font hugeBoldFont40()
  {
    return createFont( "Arial", Font.BOLD, 40, "Default", Font.BOLD, 40 );
  }

  public static Font largeBoldFont22()
  {
    return createFont( "Arial", Font.BOLD, 22, "Default", Font.BOLD, 22 );
  }

  public static Font subtitleFont14()
  {
    return createFont( "Arial", Font.PLAIN, 14, "Default", Font.PLAIN, 14 );
  }

  public static Font headerBoldFont15()
  {
    return createFont( "Arial", Font.BOLD, 15, "Default", Font.BOLD, 15 );
  }

  public static Font emphasisBoldFont13()
  {
    return createFont( "Arial", Font.BOLD, 13, "Default", Font.BOLD, 13 );
  }

  public static Font bodyFont12()
  {
    return createFont( "Arial", Font.PLAIN, 12, "Default", Font.PLAIN, 12 );
  }

  /** The default fonts of axis labels, figure labels, table cells and the chart image label. */
  public static Font getAxisFont() { return smallFont12(); }
  /**
   * These aliases take their target's arguments, so getTableFont, through largeFont14, also gets
   * the 13-point backup.
   */
  public static Font getLabelFont() { return labelFont13(); }
  public static Font getTableFont() { return largeFont14(); }
  public static Font getWatermarkFont() { return largeBoldFont22(); }

  // Picks the backup font when the fallback is in use; both sizes are shifted by the configured font/icon size
  public static Font createFont( String n, int s, int fs, String backup, int bs, int bfs )
  {
    // Only the chosen triple is used. For example, tinyFont11 under SMALL asks
    // UIUtil.getCachedFont for size 11 + (-2) = 9 in either branch.
    if ( CollectionUtil.useFallbackFont() )
      return UIUtil.getCachedFont( backup, bs, bfs + getFontSizeOffset() );
    else
      return UIUtil.getCachedFont( n, s, fs + getFontSizeOffset() );
  }

  private static int getFontSizeOffset()
  {
    // The delta lands on both primary and backup sizes, so a 12-point font spans 10 points (SMALL)
    // to 24 points (EXTRA_LARGE).
    switch( AppSettings.getFontIconSize() )
    {
      case SMALL: return -2;
      case DEFAULT:return 0;
      case MEDIUM: return 2;
      case MED_LARGE: return 4;
      case LARGE: return 8;
      case EXTRA_LARGE:return 12;
    }
    // Reached for a setting constant the switch does not list; a null setting would already have
    // thrown NullPointerException at the switch.
    return 0;
  }

  /////////////////////////////////////////////////////////////


  public static Font getArialFont20()
  {
    // These skip createFont, so its font/icon size offset and useFallbackFont test do not run on
    // this path; here the backup is Arial as well.
    return UIUtil.getPlatformFont( "Arial", Font.PLAIN, 20, "Arial", Font.PLAIN, 20 );
  }

  public static Font getArialFont12()
  {
    return UIUtil.getPlatformFont( "Arial", Font.PLAIN, 12, "Default", Font.PLAIN, 12 );
  }

  /**
   * Passes three family/style/size triples instead of two: Arial Black first, then Arial twice,
   * all plain 10 point.
   */
  public static Font getArialBlackFont10()
  {
    return UIUtil.getPlatformFont( "Arial Black", Font.PLAIN, 10, "Arial", Font.PLAIN, 10, "Arial", Font.PLAIN, 10 );
  }


  /**
   * Built with new Font at class initialisation, these never reflect the size offset or fallback
   * setting. They are public and non-final, so any code can reassign them, and each is a separate
   * instance even where values repeat, as in the A, B and C variants.
   */
  public static Font headlineFont24 = new Font( "Arial", Font.PLAIN, 24 );
  public static Font titleFont24 = new Font( "Arial", Font.PLAIN, 24 );
  public static Font bannerFont24 = new Font( "Arial", Font.PLAIN, 24 );
  public static Font serifFont22A = new Font( "Times New Roman", Font.PLAIN, 22 );
  public static Font serifFont22B = new Font( "Times New Roman", Font.PLAIN, 22 );
  public static Font serifFont22C = new Font( "Times New Roman", Font.PLAIN, 22 );
  public static Font arialFont20A = new Font( "Arial", Font.PLAIN, 20 );
  public static Font arialFont20B = new Font( "Arial", Font.PLAIN, 20 );
  public static Font arialFont20C = new Font( "Arial", Font.PLAIN, 20 );
  public static Font serifFont18A = new Font( "Times New Roman", Font.PLAIN, 18 );
  public static Font serifFont18B = new Font( "Times New Roman", Font.PLAIN, 18 );
  public static Font serifFont18C = new Font( "Times New Roman", Font.PLAIN, 18 );
  public static Font arialFont12A = new Font( "Arial", Font.PLAIN, 12 );
  public static Font arialFont12B = new Font( "Arial", Font.PLAIN, 12 );
  public static Font arialFont12C = new Font( "Arial", Font.PLAIN, 12 );
  public static Font serifFont12A = new Font( "Times New Roman", Font.PLAIN, 12 );
  public static Font serifFont12B = new Font( "Times New Roman", Font.PLAIN, 12 );
  public static Font serifFont12C = new Font( "Times New Roman", Font.PLAIN, 12 );
}
