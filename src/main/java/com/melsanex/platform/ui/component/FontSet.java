package com.melsanex.platform.ui.component;

import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * The fonts of one size of the buy/sell control (BuySellControl.initFonts fills one set per size).
 * The fonts the price canvas draws with and that a set does not name start as the medium size's.
 */
class FontSet {
  Font labelFont, priceFont, valueFont, sideFont, buttonFont, textFont, boldFont, smallBoldFont, smallFont, tinyFont;
  Font headerFont=Font.font("Arial", FontWeight.BOLD, 12);
  Font spreadFont=Font.font("Arial", FontWeight.BOLD, 12);
  Font rollFont=Font.font("Arial", FontWeight.NORMAL, 11);
  Font highLowFont=Font.font("Arial", FontWeight.NORMAL, 11);
  Font lastPriceFont=Font.font("Arial", FontWeight.BOLD, 14);
  Font priceLeadFont=Font.font("Arial", FontWeight.BOLD, 16);
  Font priceMainFont=Font.font("Arial", FontWeight.BOLD, 30);
  Font priceTailFont=Font.font("Arial", FontWeight.BOLD, 16);
}
