package com.melsanex.platform.common.themes;

import java.awt.Color;

import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;

/**
 * The fixed colors of trading marks: order lines and buttons, trade history arrows, and the chart
 * image label. "Light" variants are for dark themes; buy marks come in green and in blue.
 */
public class Colors
{
  private static final Color BUY_GREEN = new Color(0, 150, 0), BUY_GREEN_LIGHT = new Color(90, 210, 90);
  private static final Color BUY_BLUE = new Color(0, 90, 200), BUY_BLUE_LIGHT = new Color(100, 170, 255);
  private static final Color SELL = new Color(200, 0, 0), SELL_LIGHT = new Color(255, 100, 100);

  public static Color getBuy() { return BUY_GREEN; }
  public static Color getSell() { return SELL; }

  public static Color getBuyGreen() { return BUY_GREEN; }
  public static Color getBuyGreenLight() { return BUY_GREEN_LIGHT; }
  public static Color getBuyBlue() { return BUY_BLUE; }
  public static Color getBuyBlueLight() { return BUY_BLUE_LIGHT; }
  public static Color getSellAction() { return SELL; }

  public static Color getBuyLineGreen() { return BUY_GREEN; }
  public static Color getBuyLineGreenLight() { return BUY_GREEN_LIGHT; }
  public static Color getBuyLineBlue() { return BUY_BLUE; }
  public static Color getBuyLineBlueLight() { return BUY_BLUE_LIGHT; }
  public static Color getSellLine() { return SELL; }
  public static Color getSellLineLight() { return SELL_LIGHT; }

  public static Color getBuyBtnGreen() { return new Color(0, 120, 0); }
  public static Color getBuyBtnBlue() { return new Color(0, 70, 170); }
  public static Color getSellBtn() { return new Color(170, 0, 0); }
  /** Behind the label of a filled or cancelled order, whose text OrderLine paints gray. */
  public static Color getBtnDisabled() { return Color.LIGHT_GRAY; }
  public static Color getActionFG() { return Color.WHITE; }

  public static Color getHistBuyGreen() { return BUY_GREEN; }
  public static Color getHistBuyGreenLight() { return BUY_GREEN_LIGHT; }
  public static Color getHistBuyBlue() { return BUY_BLUE; }
  public static Color getHistBuyBlueLight() { return BUY_BLUE_LIGHT; }
  public static Color getHistSell() { return SELL; }
  public static Color getHistSellLight() { return SELL_LIGHT; }

  /** The product label drawn on saved chart images. */
  public static Color getMwaveLabel() { return Color.WHITE; }
  public static Color getMwaveLabelBg() { return new Color(0, 0, 0, 160); }
  public static Color getImgBorder() { return Color.DARK_GRAY; }

  /** Behind the note on an order waiting for the broker's review. */
  public static Background getPendingReviewBG() { return new Background(new BackgroundFill(javafx.scene.paint.Color.LIGHTYELLOW, null, null)); }
}
