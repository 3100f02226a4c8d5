/*
 * Paints a bid/ask trading panel on a JavaFX canvas: a header with the symbol, sell and buy price
 * buttons, and optional rows for the last price, spread/high/low, and roll/pip cost, all sized by
 * model.size. A width or height change makes the listeners rebuild the gradient styles and then
 * call redraw, which runs every draw method in a fixed order over a cleared, rounded-clipped
 * canvas. Between redraws the class keeps the previous sell, buy, last and spread values and the
 * direction flags derived from them, so arrows and colours depend on the sequence of redraws.
 * reset clears that state. isInSellArea, isInBuyArea and getSellButtonBounds repeat the button
 * geometry used by drawSellButton and drawBuyButton, so layout changes must be made in both
 * places.
 */
package com.melsanex.platform.ui.component;

import static com.melsanex.platform.common.Enums.Size.LARGE;
import static com.melsanex.platform.common.Enums.Size.MEDIUM;
import static com.melsanex.platform.common.Enums.Size.SMALL;
import static com.melsanex.platform.common.Enums.Size.TINY;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;

import app.ui.fonts.UIUtil;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;

class BidAskCanvas extends Canvas
{
  /**
   * Both listeners rebuild the gradients before redrawing, because the gradient stops are absolute
   * canvas y positions taken from the current height and row layout.
   */
  public BidAskCanvas(BuySellControl model)
  {
    this.model = model;
    widthProperty().addListener(ov -> { updateGradients(); redraw(); });
    heightProperty().addListener(ov -> { updateGradients(); redraw(); });
    BuySellControl.initFonts();
  }

  /**
   * Returning true lets the parent layout call resize instead of treating the canvas as
   * fixed-size.
   */
  @Override
  public boolean isResizable() { return true; }

  /**
   * The requested width and height are ignored and the canvas takes the parent Region's current
   * size. The parent must be a Region, or the cast throws. Setting the size fires the listeners
   * from the constructor, which redraws the panel.
   */
  @Override
  public void resize(double width, double height)
  {
    setWidth(((Region)getParent()).getWidth());
    setHeight(((Region)getParent()).getHeight());
  }

  /**
   * Hit-tests the sell button's whole bounding rectangle, notch included, using the same left
   * inset (6, or 4 SMALL, 3 TINY) and right edge as drawSellButton. Example for width 300, LARGE:
   * gap 4 gives right = floor(150 - 2 - 3) = 145, so x from 6 to 145 between getPriceTop and
   * getPriceBottom counts as sell.
   */
  boolean isInSellArea(Point2D point)
  {
    double offset = 6;
    double top = getPriceTop();
    double bottom = getPriceBottom();
    double gap = 4;
    if (model.size == TINY)
    {
      gap = 1;
      offset = 3;
    }
    else if (model.size == SMALL)
    {
      gap = 2;
      offset = 4;
    }
    else if (model.size == MEDIUM)
      gap = 2;
    double right = Math.floor(getWidth() / 2 - gap / 2 - 3);
    return point.getX() >= offset && point.getX() <= right && point.getY() >= top && point.getY() <= bottom;
  }

  /**
   * Mirrors drawBuyButton: the right edge is width - 6 only for LARGE (a null size gets width -
   * 4), and the left edge is pushed right by half the gap plus the half-pixel offset. Example for
   * width 300, LARGE: left = floor(150 + 2) + .5 = 152.5, right bound 294.5.
   */
  boolean isInBuyArea(Point2D point)
  {
    double width = getWidth();
    double right = model.size == LARGE ? width - 6 : width - 4;
    double top = getPriceTop();
    double bottom = getPriceBottom();
    double gap = 4;
    if (model.size == TINY)
      gap = 1;
    else if (model.size == SMALL)
      gap = 2;
    else if (model.size == MEDIUM)
      gap = 2;
    double left = Math.floor(width / 2 + gap / 2) + .5;
    return point.getX() >= left && point.getX() <= right + .5 && point.getY() >= top + .5 && point.getY() <= bottom + .5;
  }

  /**
   * Every redraw repaints everything, in order: header, sell, buy, last price, pip cost, roll buy,
   * roll sell, then spread, high and low. The buttons and last price get null for up, so their
   * fill uses the neutral style. Direction appears only through the arrows driven by the stored
   * flags.
   */
  void redraw()
  {
    double width = getWidth(), height = getHeight();
    GraphicsContext ctx = getGraphicsContext2D();
    ctx.setLineWidth(1);

    // Clear the canvas.
    ctx.clearRect(0, 0, width, height);

    // A new rounded clip is built each time, so it always matches the current canvas size.
    Rectangle clip = new Rectangle(0, 0, width, height);
    clip.setArcHeight(10);
    clip.setArcWidth(10);
    setClip(clip);

    // A null ticker is drawn as zero prices and empty texts. Only drawPriceDetail skips output for
    // it.
    Ticker ticker = model.getTicker();
    // Draw the top header bar.
    drawHeader();

    // Draw the Sell, Buy buttons
    drawSellButton(ticker == null ? 0 : ticker.getBidPrice(), null);
    drawBuyButton(ticker == null ? 0 : ticker.getAskPrice(), null);

    // Draw the last price
    drawLastPrice(ticker == null ? 0 : ticker.getLastPrice(), null);

    drawPipCost();
    drawRollBuy();
    drawRollSell();

    drawSpread(ticker == null ? 0 : ticker.getSpread());
    drawHighValue();
    drawLowValue();

    // The separator needs both optional rows, since it splits the top row from the bottom row. It
    // is a gray line with a white line one pixel below it, drawn on both sides of the centre box
    // with 4 pixels of clearance. The .5 offsets put each 1-pixel line on a pixel row.
    if (model.showSecondRow && model.showThirdRow)
    {
      ctx.setStroke(Color.GRAY);
      ctx.setLineWidth(1);
      double y = getBottomRowY() - 1.5;
      double bw = getBoxWidth() / 2;
      ctx.strokeLine(6.5, y, width / 2 - bw - 4, y);
      ctx.strokeLine(width / 2 + bw + 4, y, width - 6.5, y);
      y++;
      ctx.setStroke(Color.WHITE);
      ctx.strokeLine(6.5, y, width / 2 - bw - 4, y);
      ctx.strokeLine(width / 2 + bw + 4, y, width - 6.5, y);
    }

    // Draw the panel border
    ctx.setStroke(Color.rgb(130, 130, 130));
    ctx.setLineWidth(1);
    // The border is inset by half a pixel and uses the same radius as the clip, so the stroke
    // follows the clipped outline.
    ctx.strokeRoundRect(.5, .5, width - 1, height - 1, 10, 10);
  }

  /**
   * A null size is laid out like LARGE here and in the other size tables below.
   */
  double getBarHeight()
  {
    if (model.size == null)
      return 22;
    switch(model.size)
    {
      case TINY: return 16;
      case SMALL: case MEDIUM: return 18;
      default: return 22;
    }
  }

  Bounds getBarBounds()
  {
    // The header strip spans the full width from the top of the canvas.
    return new BoundingBox(0, 0, getWidth(), getBarHeight());
  }

  double getButtonHeight()
  {
    if (model.size == null)
      return 22;
    switch(model.size)
    {
      case TINY: return 16;
      case SMALL: return 18;
      case MEDIUM: return 20;
      default: return 22;
    }
  }

  /**
   * Example: LARGE gives 22 + 4 = 26, SMALL 18 + 4 - 2 = 20, TINY 16 + 4 - 3 = 17.
   */
  double getPriceTop()
  {
    double top = getBarHeight() + 4;
    if (model.size == SMALL)
      top -= 2;
    if (model.size == TINY)
      top -= 3;
    return top;
  }

  /**
   * Starts 6 pixels above the bottom and reserves space for each optional row below the buttons:
   * 22 for the second, 20 for the third, and button height + 2 for the first. TINY and SMALL then
   * give back 6 and 2 pixels. Example for height 200, LARGE, all rows: 194 - 22 - 20 - 24 = 128.
   */
  double getPriceBottom()
  {
    double bottom = getHeight() - 6;
    if (model.showSecondRow)
      bottom -= 22;
    if (model.showThirdRow)
      bottom -= 20;
    if (model.showFirstRow)
      bottom -= getButtonHeight() + 2;
    if (model.size == null)
      return bottom;
    switch (model.size)
    {
      case TINY: bottom += 6; break;
      case SMALL: bottom += 2; break;
      default: break;
    }
    return bottom;
  }

  /**
   * The lowest text row sits 5 pixels above the bottom edge. Example for height 200, LARGE:
   * floor(200 - 18 - 5) = 177.
   */
  double getBottomRowY()
  {
    double y = getHeight() - getRowTextHeight() - 5;
    if (model.size == TINY)
      y += 2;
    return Math.floor(y);
  }

  /**
   * With the second row shown, the third row sits one row plus 4 pixels higher (177 - 22 = 155 in
   * the example above). Otherwise it takes the bottom slot itself.
   */
  double getTopRowY()
  {
    double y = getBottomRowY();
    if (model.showSecondRow)
      y -= getRowTextHeight() + 4;
    return Math.floor(y);
  }

  double getRowTextHeight()
  {
    return model.size == TINY ? 16 : 18;
  }

  double getBoxWidth()
  {
    if (model.size == null)
      return 70;
    switch(model.size)
    {
      case TINY: return 36;
      case SMALL: return 50;
      case MEDIUM: return 60;
      default: return 70;
    }
  }

  /**
   * Top of the last-price box. Example for height 200, LARGE, all rows: 200 - 22 - 5 - 21 - 19 =
   * 133, which is 5 pixels below the button bottom of 128 from getPriceBottom.
   */
  double getMiddleRowY()
  {
    double y = getHeight() - getButtonHeight() - 5;
    if (model.showSecondRow)
      y -= 21;
    if (model.showThirdRow)
      y -= 19;
    if (model.size == TINY)
      y += 4;
    return Math.floor(y);
  }
  double getPriceBoxWidth()
  {
    if (model.size == null)
      return 140;
    switch(model.size)
    {
      case TINY: return 90;
      case SMALL: return 110;
      case MEDIUM: return 125;
      default: return 140;
    }
  }
  /**
   * These widths equal the notch width aw hard-coded in drawSellButton, drawBuyButton and
   * getSellButtonBounds.
   */
  double getSideBoxWidth()
  {
    if (model.size == null)
      return 50;
    switch(model.size)
    {
      case TINY: return 32;
      case SMALL: return 35;
      case MEDIUM: return 45;
      default: return 50;
    }
  }
  /**
   * These heights equal the notch height bh hard-coded in the button drawing and bounds code.
   */
  double getSideBoxHeight()
  {
    if (model.size == null)
      return 25;
    switch(model.size)
    {
      case TINY: return 18;
      case SMALL: return 20;
      case MEDIUM: return 23;
      default: return 25;
    }
  }

  /**
   * Colour comes from comparing with the previous spread, which is then replaced. An unchanged
   * value, or a first value after reset (previous 0), therefore draws neutral, and a change shows
   * only on the redraw where it happens. The box is filled even without fonts, but its text is
   * skipped.
   */
  void drawSpread(float price)
  {
    if (!model.showSecondRow)
      return;

    GraphicsContext ctx = getGraphicsContext2D();
    Boolean up = comparePrice(price, spreadValue);
    spreadValue = price;
    GradientStyle style = getStyle(up);
    double top = getBottomRowY() + .5;
    double bw = getBoxWidth();
    double bh = getRowTextHeight();
    double left = getWidth() / 2 - bw / 2 + .5;

    // spreadFill and spreadStroke are assigned in updateGradients only while showSecondRow is set,
    // so they follow the layout at the last updateGradients call.
    ctx.setFill(style.spreadFill);
    ctx.fillRoundRect(left, top, bw, bh, 5, 5);
    ctx.setStroke(style.spreadStroke);
    ctx.strokeRoundRect(left, top, bw, bh, 5, 5);

    Ticker ticker = model.getTicker();
    String price_str = ticker == null ? "" : ticker.format("spread");

    if (model.fontSet == null)
      return;
    ctx.setFont(model.fontSet.spreadFont);
    ctx.setFill(Color.WHITE);
    ctx.setTextBaseline(VPos.CENTER);
    ctx.setTextAlign(TextAlignment.CENTER);
    ctx.fillText(price_str, left + bw / 2, top + bh / 2);
  }

  /**
   * The "RS:" prefix is added only when the bare text is narrower than a third of the width minus
   * 20. For width 300 the limit is 80. The area behind the final text is cleared first, so the
   * text sits on whatever is behind the canvas.
   */
  void drawRollSell()
  {
    if (!model.showThirdRow || model.fontSet == null)
      return;
    GraphicsContext ctx = getGraphicsContext2D();
    Ticker ticker = model.getTicker();
    String price_str = ticker == null ? "" : ticker.format("rollSell");
    double bw = UIUtil.getStringWidth(price_str, model.fontSet.rollFont);
    if ((bw < getWidth() / 3 - 20))
    {
      price_str = "RS:" + price_str;
      bw = UIUtil.getStringWidth(price_str, model.fontSet.rollFont);
    }
    double left = 8;
    if (model.size == SMALL || model.size == TINY)
      left = 6;

    double top = getTopRowY();
    double bh = getRowTextHeight();

    ctx.clearRect(left, top, bw, bh);
    ctx.setFont(model.fontSet.rollFont);
    ctx.setTextAlign(TextAlignment.LEFT);
    ctx.setTextBaseline(VPos.BASELINE);
    ctx.setFill(UIUtil.useLightIcons ? Color.WHITE : Color.BLACK);
    // The baseline is 4 pixels above the row bottom, matching the other row texts.
    ctx.fillText(price_str, left, top + bh - 4);
  }

  /**
   * Same as drawRollSell, but right-aligned by hand: left is the width minus the measured text
   * width minus the 8 (or 6) margin, and the text is still drawn with LEFT alignment.
   */
  void drawRollBuy()
  {
    if (!model.showThirdRow || model.fontSet == null)
      return;
    GraphicsContext ctx = getGraphicsContext2D();
    Ticker ticker = model.getTicker();
    String price_str = ticker == null ? "" : ticker.format("rollBuy");
    double bw = UIUtil.getStringWidth(price_str, model.fontSet.rollFont);
    if ((bw < getWidth() / 3 - 20))
    {
      price_str = "RB:" + price_str;
      bw = UIUtil.getStringWidth(price_str, model.fontSet.rollFont);
    }

    double left = getWidth() - bw - 8;
    if (model.size == SMALL || model.size == TINY)
      left = getWidth() - bw - 6;
    double top = getTopRowY();
    double bh = getRowTextHeight();

    ctx.clearRect(left, top, bw, bh);
    ctx.setFont(model.fontSet.rollFont);
    ctx.setFill(UIUtil.useLightIcons ? Color.WHITE : Color.BLACK);
    ctx.setTextAlign(TextAlignment.LEFT);
    ctx.setTextBaseline(VPos.BASELINE);
    ctx.fillText(price_str, left, top + bh - 4);
  }

  /**
   * Right-aligned like drawRollBuy, but on the bottom row with highLowFont and the "H:" prefix.
   */
  void drawHighValue()
  {
    if (!model.showSecondRow || model.fontSet == null)
      return;
    GraphicsContext ctx = getGraphicsContext2D();
    Ticker ticker = model.getTicker();
    String price_str = ticker == null ? "" : ticker.format("high");
    double bw = UIUtil.getStringWidth(price_str, model.fontSet.highLowFont);
    if ((bw < getWidth() / 3 - 20))
    {
      price_str = "H:" + price_str;
      bw = UIUtil.getStringWidth(price_str, model.fontSet.highLowFont);
    }

    double left = getWidth() - bw - 8;
    if (model.size == SMALL || model.size == TINY)
      left = getWidth() - bw - 6;
    double top = getBottomRowY();
    double bh = getRowTextHeight();

    ctx.clearRect(left, top, bw, bh);
    ctx.setFont(model.fontSet.highLowFont);
    ctx.setFill(UIUtil.useLightIcons ? Color.WHITE : Color.BLACK);
    ctx.setTextAlign(TextAlignment.LEFT);
    ctx.setTextBaseline(VPos.BASELINE);
    ctx.fillText(price_str, left, top + bh - 4);
  }

  /**
   * Left-aligned like drawRollSell, but on the bottom row with the "L:" prefix.
   */
  void drawLowValue()
  {
    if (!model.showSecondRow || model.fontSet == null)
      return;
    GraphicsContext ctx = getGraphicsContext2D();
    Ticker ticker = model.getTicker();
    String price_str = ticker == null ? "" : ticker.format("low");
    double bw = UIUtil.getStringWidth(price_str, model.fontSet.highLowFont);
    if ((bw < getWidth() / 3 - 20))
    {
      price_str = "L:" + price_str;
      bw = UIUtil.getStringWidth(price_str, model.fontSet.highLowFont);
    }

    double left = 8;
    if (model.size == SMALL || model.size == TINY)
      left = 6;
    double top = getBottomRowY();
    double bh = getRowTextHeight();

    ctx.clearRect(left, top, bw, bh);
    ctx.setFont(model.fontSet.highLowFont);
    ctx.setFill(UIUtil.useLightIcons ? Color.WHITE : Color.BLACK);
    ctx.setTextAlign(TextAlignment.LEFT);
    ctx.setTextBaseline(VPos.BASELINE);
    ctx.fillText(price_str, left, top + bh - 4);
  }

  /**
   * Draws a white box centred on the top row with black text. Unlike the spread box, it never
   * changes colour with price movement.
   */
  void drawPipCost()
  {
    if (!model.showThirdRow)
      return;

    GraphicsContext ctx = getGraphicsContext2D();
    double bh = getRowTextHeight();
    double top = getTopRowY() + .5;
    double bw = getBoxWidth();
    // Flooring and then adding .5 places the 1-pixel stroke on a pixel column.
    double left = Math.floor(getWidth() / 2 - bw / 2) + .5;

    ctx.setFill(Color.WHITE);
    ctx.fillRoundRect(left, top, bw, bh, 5, 5);
    ctx.setStroke(Color.GRAY);
    ctx.strokeRoundRect(left, top, bw, bh, 5, 5);

    Ticker ticker = model.getTicker();
    String price_str = ticker == null ? "" : ticker.format("pipCost");

    if (model.fontSet == null)
      return;
    ctx.setFont(model.fontSet.spreadFont);
    ctx.setFill(Color.BLACK);
    ctx.setTextBaseline(VPos.CENTER);
    ctx.setTextAlign(TextAlignment.CENTER);
    ctx.fillText(price_str, Math.floor(left + bw / 2), Math.floor(top + bh / 2) + 1);
  }

  /**
   * lastUp changes only when the price actually moves, so the arrow keeps its last direction
   * through unchanged ticks. The box colour comes from the up argument instead. The stored price
   * is updated even when no font set exists.
   */
  void drawLastPrice(float price, Boolean up)
  {
    if (!model.showFirstRow)
      return;
    GraphicsContext ctx = getGraphicsContext2D();
    Boolean move = comparePrice(price, lastPrice);
    if (move != null)
      lastUp = move;
    lastPrice = price;
    GradientStyle style = getStyle(up);
    double top = getMiddleRowY() + .5;
    double bw = getPriceBoxWidth();
    double bh = getButtonHeight();
    double left = Math.floor(getWidth() / 2 - bw / 2) + .5;

    ctx.setFill(style.lastFill);
    ctx.fillRoundRect(left, top, bw, bh, 5, 5);
    ctx.setStroke(style.lastStroke);
    ctx.strokeRoundRect(left, top, bw, bh, 5, 5);

    Ticker ticker = model.getTicker();
    // The "P:" prefix is drawn even with a null ticker.
    String price_str = "P:" + (ticker == null ? "" : ticker.format("lastPrice"));

    if (model.fontSet == null)
      return;
    ctx.setFont(model.fontSet.lastPriceFont);
    ctx.setFill(Color.WHITE);
    ctx.setTextBaseline(VPos.CENTER);

    // Center the label until the first up/down move.
    if (lastUp == null)
    {
      ctx.setTextAlign(TextAlignment.CENTER);
      ctx.fillText(price_str, Math.floor(left + bw / 2), Math.floor(top + bh / 2));
    }
    else
    {
      // After a move, text and arrow are centred as a pair. The text starts half its width plus
      // half the arrow width plus 1 left of centre, and the arrow starts 3 pixels after the text.
      // Example for LARGE, width 300, text width 60: left = 80.5, sx = 80.5 + 70 - 30 - 8 - 1 =
      // 111.5, ax = 174.5.
      int ah_ = 8, aw_ = 16;
      double y = top + bh - 5;

      if (model.size == TINY)
      { ah_ = 6; aw_ = 10; }
      else if (model.size == MEDIUM)
      { ah_ = 8; aw_ = 14; }
      else if (model.size == SMALL)
      { ah_ = 6; aw_ = 12; y += 1; }

      float sw = UIUtil.getStringWidth(price_str, model.fontSet.lastPriceFont);
      double sx = left + bw / 2 - sw / 2f - aw_ / 2 - 1;

      ctx.setTextAlign(TextAlignment.LEFT);
      ctx.fillText(price_str, sx, top + bh / 2);
      double ax = sx + (sw + 3);

      ctx.beginPath();
      // The up triangle has its base at y and its apex ah above. The down triangle inverts it,
      // with its point at y.
      if (lastUp)
      {
        ctx.moveTo(ax, y);
        ctx.lineTo(ax + aw_, y);
        ctx.lineTo(ax + aw_ / 2, y - ah_);
      }
      else
      {
        ctx.moveTo(ax + aw_ / 2, y);
        ctx.lineTo(ax + aw_, y - ah_);
        ctx.lineTo(ax, y - ah_);
      }
      ctx.closePath();
      ctx.setFill(style.arrowPaint);
      ctx.fill();
    }
  }

  /**
   * Paints a dark gradient on the left half and a light gradient on the right half, then writes
   * the symbol in white on the left half. save and restore bracket the clip and font changes, so
   * the early return must restore as well.
   */
  void drawHeader()
  {
    GraphicsContext ctx = getGraphicsContext2D();
    double height = getBarHeight();
    double width = getWidth();
    ctx.save();
    ctx.setFill(new LinearGradient(0, 2, 0, height, false, CycleMethod.NO_CYCLE,
      new Stop(0, Color.rgb(170, 170, 170)), new Stop(0.4, Color.rgb(80, 80, 80)), new Stop(1, Color.rgb(0, 0, 0))));
    ctx.fillRect(0, 0, width / 2, height);
    ctx.setFill(new LinearGradient(0, 2, 0, height, false, CycleMethod.NO_CYCLE,
      new Stop(0, Color.rgb(255, 255, 255)), new Stop(0.4, Color.rgb(220, 220, 220)), new Stop(1, Color.rgb(170, 170, 170))));
    ctx.fillRect(width / 2, 0, width / 2, height);

    if (model.fontSet == null)
    {
      ctx.restore();
      return;
    }
    ctx.setFont(model.fontSet.headerFont);
    ctx.setFill(Color.WHITE);

    double left = 8;
    if (model.size == TINY)
      left = 6;

    ctx.setTextAlign(TextAlignment.LEFT);
    ctx.setTextBaseline(VPos.CENTER);

    // Clipping to the left half keeps a long symbol off the light half. The maxWidth argument only
    // limits it to the full width.
    ctx.beginPath();
    ctx.rect(0, 0, width / 2, height);
    ctx.closePath();
    ctx.clip();

    Ticker ticker = model.getTicker();
    ctx.fillText(ticker == null ? "" : ticker.getSymbolDisplay(), left, height / 2, width);
    ctx.restore();
  }

  /**
   * Covers the space between the two buttons' notches: from the sell notch's left edge to the buy
   * notch's right edge, one notch height tall, ending at getPriceBottom. Example for width 300,
   * LARGE: left = 145 - 50 = 95, right = 152 + 50 = 202, width 107.
   */
  Bounds getSellButtonBounds()
  {
    double y = getPriceBottom();
    double bh = 25, aw = 50;
    double gap = 4;
    if (model.size == TINY)
    {
      bh = 18;
      aw = 32;
      gap = 1;
    }
    else if (model.size == SMALL)
    {
      bh = 20;
      aw = 35;
      gap = 2;
    }
    else if (model.size == MEDIUM)
    {
      bh = 23;
      aw = 45;
      gap = 2;
    }
    double left = Math.floor(getWidth() / 2 - gap / 2 - 3) - aw;
    double top = y - bh;
    double right =  Math.floor(getWidth() / 2 + gap / 2) + aw;
    return new BoundingBox(left, top, right - left, bh);
  }

  /**
   * sellUp keeps its value when the price is unchanged. Unlike comparePrice, a previous value of 0
   * is not skipped, so the first positive price after reset sets sellUp to true.
   */
  void drawSellButton(float price, Boolean up)
  {
    double width = getWidth();
    GraphicsContext ctx = getGraphicsContext2D();
    ctx.setLineWidth(1);

    if (price > sellPrice)
      sellUp = true;
    else if (price < sellPrice)
      sellUp = false;

    sellPrice = price;
    // The rounded radius
    double r = 5, sr = 0, left = 6, bh = 25, aw = 50;
    double top = getPriceTop();
    double bottom = getPriceBottom();
    double gap = 4;

    if (model.size == TINY)
    {
      left = 3;
      bh = 18;
      aw = 32;
      gap = 1;
    }
    else if (model.size == SMALL)
    {
      left = 4;
      bh = 20;
      aw = 35;
      gap = 2;
    }
    else if (model.size == MEDIUM)
    {
      bh = 23;
      aw = 45;
      gap = 2;
    }

    double right = Math.floor(width / 2 - gap / 2 - 3);
    // All edges are shifted by half a pixel so 1-pixel strokes fall on pixel centres.
    left += .5; bottom += .5; top += .5; right += .5;

    // The outline is the full button rectangle minus a notch of aw by bh at the lower right. The
    // lower-left part beside the notch holds the SELL label.
    ctx.beginPath();
      ctx.moveTo(left, bottom - r);
      ctx.lineTo(left, top + r);
      ctx.quadraticCurveTo(left + sr, top + sr,  left + r, top);
      ctx.lineTo(right - r, top);
      ctx.quadraticCurveTo(right - sr, top + sr,  right, top + r);
      ctx.lineTo(right, bottom - bh - r);
      ctx.quadraticCurveTo(right - sr, bottom - bh - sr,  right - r, bottom - bh);
      ctx.lineTo(right - aw + r, bottom - bh);
      ctx.quadraticCurveTo(right - aw - sr, bottom - bh - sr,  right - aw, bottom - bh + r);
      ctx.lineTo(right - aw, bottom - r);
      ctx.quadraticCurveTo(right - aw - sr, bottom - sr,  right - aw - r, bottom);
      ctx.lineTo(left + r, bottom);
      ctx.quadraticCurveTo(left - sr, bottom - sr,  left, bottom - r);
    ctx.closePath();

    GradientStyle style = getStyle(up);
    ctx.setFill(style.fillPaint);
    ctx.fill();
    ctx.setStroke(style.strokePaint);
    ctx.stroke();
    ctx.setLineWidth(1);
    ctx.setStroke(style.topLine);
    // A dark and a light line, one pixel apart, separate the price area from the label area. They
    // are inset 8 pixels and stop before the notch.
    ctx.strokeLine(left + 8, bottom - bh, right - aw - 8, bottom - bh);
    ctx.setStroke(style.bottomLine);
    ctx.strokeLine(left + 8, bottom - bh + 1, right - aw - 8, bottom - bh + 1);

    if (model.fontSet == null)
      return;
    ctx.setFont(model.fontSet.labelFont);
    ctx.setFill(Color.WHITE);
    ctx.setTextAlign(TextAlignment.CENTER);
    ctx.setTextBaseline(VPos.CENTER);
    ctx.fillText(model.translate("LBL_SELL"), (left + right - aw) / 2, bottom - bh / 2);

    // The price is centred over the whole button, notch included, and uses the remembered sellUp
    // rather than the up argument.
    drawPriceDetail(ctx, price, sellUp, style, top, right, bottom, left);
  }

  /**
   * Mirror of drawSellButton: the notch is at the lower left and the label sits to its right. The
   * outer right edge is width - 6 only for LARGE.
   */
  void drawBuyButton(float price, Boolean up)
  {
    double width = getWidth();
    GraphicsContext ctx = getGraphicsContext2D();
    ctx.setLineWidth(1);

    if (price > buyPrice)
      buyUp = true;
    else if (price < buyPrice)
      buyUp = false;

    buyPrice = price;

    // The rounded radius
    double r = 5, sr = 0, right = model.size == LARGE ? width - 6 : width - 4, bh = 25, aw = 50;

    double top = getPriceTop();
    double bottom = getPriceBottom();
    double gap = 4;

    if (model.size == TINY)
    {
      bh = 18;
      aw = 32;
      gap = 1;
    }
    else if (model.size == SMALL)
    {
      bh = 20;
      aw = 35;
      gap = 2;
    }
    else if (model.size == MEDIUM)
    {
      bh = 23;
      aw = 45;
      gap = 2;
    }

    double left = Math.floor(width / 2 + gap / 2) + .5;
    top += .5;
    bottom += .5;
    right += .5;

    ctx.beginPath();
    // The path starts just above the notch, runs clockwise around the outer edge and returns along
    // the notch.
    ctx.moveTo(left, bottom - r - bh);
    ctx.lineTo(left, top + r);
    ctx.quadraticCurveTo(left + sr, top + sr,  left + r, top);
    ctx.lineTo(right - r, top);
    ctx.quadraticCurveTo(right - sr, top + sr,  right, top + r);
    ctx.lineTo(right, bottom - r);
    ctx.quadraticCurveTo(right - sr, bottom - sr,  right - r, bottom);
    ctx.lineTo(left + aw + r, bottom);
    ctx.quadraticCurveTo(left + aw + sr, bottom - sr,  left + aw, bottom - r);
    ctx.lineTo(left + aw, bottom - bh + r);
    ctx.quadraticCurveTo(left + aw - sr, bottom - bh - sr,  left + aw - r, bottom - bh);
    ctx.lineTo(left + r, bottom - bh);
    ctx.quadraticCurveTo(left - sr, bottom - bh - sr,  left, bottom - bh - r);
    ctx.closePath();

    GradientStyle style = getStyle(up);
    ctx.setFill(style.fillPaint);
    ctx.fill();
    ctx.setStroke(style.strokePaint);
    ctx.stroke();
    ctx.setLineWidth(1);
    ctx.setStroke(style.topLine);
    ctx.strokeLine(left + aw + 8, bottom - bh, right - 8, bottom - bh);
    ctx.setStroke(style.bottomLine);
    ctx.strokeLine(left + aw + 8, bottom - bh + 1, right - 8, bottom - bh + 1);

    if (model.fontSet == null)
      return;
    ctx.setFont(model.fontSet.labelFont);
    ctx.setFill(Color.WHITE);
    ctx.setTextAlign(TextAlignment.CENTER);
    ctx.setTextBaseline(VPos.CENTER);
    ctx.fillText(model.translate("LBL_BUY"), (left + aw + right) / 2, bottom - bh / 2);

    drawPriceDetail(ctx, price, buyUp, style, top, right, bottom, left);
  }

  /**
   * Returns null when there is no previous value (0) or the price is unchanged. Example: previous
   * 1.2 and price 1.3 give true, price 1.1 gives false.
   */
  Boolean comparePrice(float price, float lastPrice)
  {
    if (lastPrice == 0)
      return null;
    if (price > lastPrice)
      return true;
    else if (price < lastPrice)
      return false;
    return null;
  }

  /**
   * Splits the formatted price into a small leading part s3, a large main part s2 and a raised
   * tail s1, chosen by the tick size. It then draws them centred in the button, with an optional
   * arrow. Callers reach this only after their own fontSet null check. A zero price stops here
   * because it is below any positive tick size.
   */
  private void drawPriceDetail(GraphicsContext ctx, float price, Boolean up, GradientStyle style, double top, double right, double bottom, double left)
  {
    Ticker ticker = model.getTicker();
    if (ticker == null)
      return;
    MWInstrument instr = ticker.getInstrument();
    if (instr == null)
      return;

    String price_str = instr.formatValue(price);
    double tickSize = ticker.getTickSize();
    // A display multiplier other than 0 or 1 scales the tick size, rounded to 8 decimals, so the
    // case chosen below matches the displayed digits.
    double multiplier = CollectionUtil.toDouble(instr.getDisplayMultiplier());
    if (multiplier != 0 && multiplier != 1)
      tickSize = CollectionUtil.round(tickSize * multiplier, 8);
    if (CollectionUtil.isEmpty(price_str) || price < tickSize)
      return;
    String s1=""; String s2=""; String s3="";

    // The last two characters form the tail, and the character before them is dropped. Example
    // "4567.25": s1 = "25", s2 = "67", s3 = "45". With 6 or fewer characters, such as "123.45", s2
    // = "123" and s3 stays empty.
    if (tickSize == .25 || tickSize == .01)
    {
      s1 = price_str.substring(price_str.length() - 2, price_str.length());
      if (price_str.length() <= 6)
        s2 = price_str.substring(0, price_str.length() - 3);
      else
      {
        s2 = price_str.substring(price_str.length() - 5, price_str.length() - 3);
        s3 = price_str.substring(0, price_str.length() - 5);
      }
    }
    else if (tickSize == .1)
    {
      s1 = price_str.substring(price_str.length() - 1);
      if (price_str.length() < 4)
      {
        s2 = price_str.substring(0, price_str.length() - 1);
      }
      else
      {
        s2 = price_str.substring(price_str.length() - 4, price_str.length() - 2);
        s3 = price_str.substring(0, price_str.length() - 4);
      }
    }
    else if (tickSize == .0001)
    {
      s1 = price_str.substring(price_str.length() - 2, price_str.length());
      if (price_str.length() <= 4)
        s2 = price_str.substring(0, price_str.length() - 2);
      else
      {
        s2 = price_str.substring(price_str.length() - 4, price_str.length() - 2);
        s3 = price_str.substring(0, price_str.length() - 4);
      }
    }
    else if (tickSize >= 1)
    {
      if (price_str.length() > 2)
      {
        s2 = price_str.substring(price_str.length() - 2);
        s3 = price_str.substring(0, price_str.length() - 2);
      }
      else
        s2 = price_str;
    }
    else
    {
      s1 = price_str.substring(price_str.length() - 1, price_str.length());
      if (price_str.length() <= 3)
        s2 = price_str.substring(0, price_str.length() - 1);
      else
      {
        s2 = price_str.substring(price_str.length() - 3, price_str.length() - 1);
        s3 = price_str.substring(0, price_str.length() - 3);
      }
    }

    // The gaps after the lead (5) and main (4) parts are built into their widths, and the total sw
    // centres the group on the button.
    float sw1 = UIUtil.getStringWidth(s3, model.fontSet.priceLeadFont) + 5;
    float sw2 = UIUtil.getStringWidth(s2, model.fontSet.priceMainFont) + 4;
    float h2 = UIUtil.getAscent(model.fontSet.priceMainFont);
    float sw3 = UIUtil.getStringWidth(s1, model.fontSet.priceTailFont);
    float h3 = UIUtil.getAscent(model.fontSet.priceTailFont);

    double w = right - left;
    float sw = sw1 + sw2 + sw3;
    double cx = (left + right) / 2, cy = (top + bottom) / 2;
    double off2 = 5;
    if (model.size == MEDIUM)
      off2 = 4;
    if (model.size == SMALL)
      off2 = 3;
    if (model.size == TINY)
    {
      off2 = 3;
      cy--;
    }

    // If the group is wider than the button less 6 pixels, both gaps shrink, by 4 and 3, which
    // takes 7 off the total. TINY otherwise shrinks each gap by 2.
    if (sw > w - 6)
    {
      sw1-=4; sw2-=3; sw-=7;
    }
    else if (model.size == TINY)
    {
      sw1-=2; sw2-=2; sw-=4;
    }

    ctx.setTextAlign(TextAlignment.LEFT);
    ctx.setTextBaseline(VPos.BASELINE);
    ctx.setFill(Color.WHITE);
    ctx.setFont(model.fontSet.priceLeadFont);
    ctx.fillText(s3, cx - sw / 2f, cy);
    ctx.setFont(model.fontSet.priceMainFont);
    ctx.fillText(s2, cx - sw / 2f + sw1, cy);
    if (!CollectionUtil.isEmpty(s1))
    {
      ctx.setFont(model.fontSet.priceTailFont);
      // The tail is raised by half the ascent difference plus off2. Example: main ascent 20, tail
      // ascent 12, LARGE off2 5 gives 9 pixels above the baseline.
      ctx.fillText(s1, cx - sw / 2f + sw1 + sw2, cy - (h2 - h3) / 2 - off2);
    }

    if (up == null)
      return;
    // The arrow starts at the tail's x and sits under the raised tail, its base 1 pixel below the
    // baseline. A null size falls into the last branch here and gets the TINY arrow, unlike the
    // size tables above.
    double x = cx - sw / 2f + sw1 + sw2 + 1, y = cy + 1;
    double ah = 8, aw = 16;
    if (model.size == LARGE)
      x++;
    else if (model.size == MEDIUM)
    { ah = 8; aw = 14; }
    else if (model.size == SMALL)
    { ah = 6; aw = 12; }
    else
    { ah = 5; aw = 10; x++; }
    // With a one-character or empty tail, the arrow moves 4 pixels left to stay close to the main
    // part.
    if (s1.length() < 2)
      x -= 4;

    ctx.beginPath();
    if (up)
    {
      ctx.moveTo(x, y);
      ctx.lineTo(x + aw, y);
      ctx.lineTo(x + aw / 2d, y - ah);
    }
    else
    {
      ctx.moveTo(x + aw / 2d, y);
      ctx.lineTo(x + aw, y - ah);
      ctx.lineTo(x, y - ah);
    }
    ctx.closePath();
    ctx.setFill(style.arrowPaint);
    ctx.fill();
  }

  /**
   * Blue or the alternate green for up is chosen by AppSettings on every call, so a setting change
   * applies on the next redraw.
   */
  GradientStyle getStyle(Boolean up)
  {
    if (up == null)
      return neutralStyle;
    return up ? AppSettings.useAltUpColors() ? altUpStyle : upStyle : downStyle;
  }

  /**
   * Replaces every style's paints with new gradients. proportional is false, so stops are absolute
   * y positions spanning the current price area, and the gradients go stale when height or row
   * flags change.
   */
  void updateGradients()
  {
    double y1 = getPriceTop(), y2 = getPriceBottom();

    // Neutral colors
    neutralStyle.fillPaint = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
          new Stop(0, Color.rgb(150, 150, 150)),
          new Stop(.1, Color.rgb(110, 110, 110)),
          new Stop(.25, Color.rgb(100, 100, 100)),
          new Stop(1, Color.rgb(60, 60, 60)));

    neutralStyle.strokePaint = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
      new Stop(0, Color.rgb(200, 200, 200)),
      new Stop(1, Color.rgb(130, 130, 130)));

    neutralStyle.topLine = Color.rgb(65, 65, 65);
    neutralStyle.bottomLine = Color.rgb(105, 105, 105);
    neutralStyle.arrowPaint = Color.rgb(40, 40, 40);

    // UpStyle -- Blue
    upStyle.fillPaint = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
          new Stop(0, Color.rgb(135, 180, 240)),
          new Stop(.1, Color.rgb( 70, 150, 230)),
          new Stop(.25, Color.rgb( 50, 130, 220)),
          new Stop(1, Color.rgb( 0, 80, 170)));

    upStyle.strokePaint = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
      new Stop(0, Color.rgb(180, 220, 255)),
      new Stop(1, Color.rgb( 50, 90, 180)));

    upStyle.topLine = Color.rgb(0, 70, 180);
    upStyle.bottomLine = Color.rgb(0, 120, 220);
    upStyle.arrowPaint = Color.rgb(0, 0, 120);

    // AltUpStyle -- Green
    altUpStyle.fillPaint = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
          new Stop(0, Color.rgb(135, 180, 240)),
          new Stop(.1, Color.rgb( 70, 200, 70)),
          new Stop(.25, Color.rgb( 40, 190, 40)),
          new Stop(1, Color.rgb( 0, 110, 0)));

    altUpStyle.strokePaint = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
      new Stop(0, Color.rgb(190, 255, 190)),
      new Stop(1, Color.rgb( 40, 160, 40)));

    altUpStyle.topLine = Color.rgb(0, 110, 0);
    altUpStyle.bottomLine = Color.rgb(0, 160, 0);
    altUpStyle.arrowPaint = Color.rgb(0, 110, 0);

    // DownStyle -- RED
    downStyle.fillPaint = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
          new Stop(0, Color.rgb(240, 140, 130)),
          new Stop(.1, Color.rgb(230, 90, 85)),
          new Stop(.25, Color.rgb(210, 60, 55)),
          new Stop(1, Color.rgb(135, 0, 0)));

    downStyle.strokePaint = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
      new Stop(0, Color.rgb(240, 190, 190)),
      new Stop(1, Color.rgb(110, 35, 30)));

    downStyle.topLine = Color.rgb(135, 10, 10);
    downStyle.bottomLine = Color.rgb(180, 40, 35);
    downStyle.arrowPaint = Color.rgb(110, 0, 0);

    // The spread gradients span only the bottom text row, so the box shading matches its own
    // height rather than the buttons'.
    if (model.showSecondRow)
    {
      // Update the neutral colors
      y1 = getBottomRowY(); y2 = y1 + getRowTextHeight();
     neutralStyle.spreadFill = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
        new Stop(0, Color.rgb(200, 200, 200)),
        new Stop(.3, Color.rgb(135, 135, 135)),
        new Stop(1, Color.rgb(40, 40, 40)));

      neutralStyle.spreadStroke = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
        new Stop(0, Color.rgb(200, 200, 200)),
        new Stop(1, Color.rgb(50, 50, 50)));

      // Update the down colors
      downStyle.spreadFill = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
        new Stop(0, Color.rgb(245, 115, 110)),
        new Stop(.3, Color.rgb(210, 60, 55)),
        new Stop(1, Color.rgb(135, 0, 0)));

      downStyle.spreadStroke = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
        new Stop(0, Color.rgb(250, 135, 130)),
        new Stop(1, Color.rgb(130, 35, 30)));

      // Update the up colors -- Blue
      upStyle.spreadFill = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
        new Stop(0, Color.rgb(135, 180, 240)),
        new Stop(.3, Color.rgb( 50, 130, 220)),
        new Stop(1, Color.rgb( 0, 80, 170)));

      upStyle.spreadStroke = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
        new Stop(0, Color.rgb(180, 210, 245)),
        new Stop(1, Color.rgb( 40, 90, 145)));

      // Update the alt up colors -- Green
      altUpStyle.spreadFill = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
        new Stop(0, Color.rgb( 60, 230, 60)),
        new Stop(.3, Color.rgb( 10, 180, 10)),
        new Stop(1, Color.rgb( 0, 110, 0)));

      altUpStyle.spreadStroke = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
        new Stop(0, Color.rgb( 90, 245, 90)),
        new Stop(1, Color.rgb( 20, 140, 20)));
    }

    // The last-price gradients span the middle-row box, from getMiddleRowY down one button height.
    if (model.showFirstRow)
    {
      // Update the neutral colors
      y1 = getMiddleRowY(); y2 = y1 + getButtonHeight();
      neutralStyle.lastFill = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
        new Stop(0, Color.rgb(200, 200, 200)),
        new Stop(.3, Color.rgb(135, 135, 135)),
        new Stop(1, Color.rgb(40, 40, 40)));

      neutralStyle.lastStroke = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
        new Stop(0, Color.rgb(200, 200, 200)),
        new Stop(1, Color.rgb(50, 50, 50)));

      // Update the down colors
      downStyle.lastFill = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
        new Stop(0, Color.rgb(245, 115, 110)),
        new Stop(.3, Color.rgb(210, 60, 55)),
        new Stop(1, Color.rgb(135, 0, 0)));

      downStyle.lastStroke = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
        new Stop(0, Color.rgb(250, 135, 130)),
        new Stop(1, Color.rgb(130, 35, 30)));

      // Update the up colors -- Blue
      upStyle.lastFill = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
        new Stop(0, Color.rgb(135, 180, 240)),
        new Stop(.3, Color.rgb( 50, 130, 220)),
        new Stop(1, Color.rgb( 0, 80, 170)));

      upStyle.lastStroke = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
        new Stop(0, Color.rgb(180, 210, 245)),
        new Stop(1, Color.rgb( 40, 90, 145)));

      // Update the alt up colors -- Green
      altUpStyle.lastFill = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
        new Stop(0, Color.rgb( 60, 230, 60)),
        new Stop(.3, Color.rgb( 10, 180, 10)),
        new Stop(1, Color.rgb( 0, 110, 0)));

      altUpStyle.lastStroke = new LinearGradient(0, y1, 0, y2, false, CycleMethod.NO_CYCLE,
        new Stop(0, Color.rgb( 90, 245, 90)),
        new Stop(1, Color.rgb( 20, 140, 20)));
    }
  }

  /**
   * Previous values compared against on the next draw. 0 means no value yet, which comparePrice
   * turns into no direction.
   */
  float sellPrice = 0, buyPrice = 0, lastPrice = 0, spreadValue = 0;

  /** Forgets the previous prices, for a new ticker, and redraws. */
  void reset()
  {
    sellPrice = buyPrice = lastPrice = spreadValue = 0;
    // Clearing lastUp makes the last-price text centred again until the next move.
    sellUp = buyUp = lastUp = null;
    redraw();
  }

  /**
   * Direction flags: null means no direction yet. sellUp and buyUp drive the arrows in
   * drawPriceDetail, and lastUp drives the last-price arrow.
   */
  Boolean sellUp = null, buyUp = null, lastUp = null;
  /**
   * Shared by all draw methods through getStyle. Their paints are assigned in updateGradients.
   */
  GradientStyle neutralStyle = new GradientStyle();
  GradientStyle upStyle = new GradientStyle();
  GradientStyle altUpStyle = new GradientStyle();
  GradientStyle downStyle = new GradientStyle();

  /**
   * Supplies the size, row flags, font set, ticker and label translations read on every draw.
   */
  final BuySellControl model;
}
