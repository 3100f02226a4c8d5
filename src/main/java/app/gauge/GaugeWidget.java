/*
 * Shows one live instrument value as a half-circle dial with a needle, five range labels, a short
 * bar history and the value text, all drawn on a single canvas. reloadSettings reads the gauge
 * configuration and subscribes to the ticker feed that the chosen statistic needs: tick callbacks,
 * depth-of-market updates, named property changes or a custom study property. Each feed callback
 * recomputes currentValue and passes it through updateHistory, which keeps the one-second history
 * and the auto-scaled range. The callback then sets dirty so that scheduleRedraw queues redraw on
 * the JavaFX thread. Feed callbacks run under the widget's lock and share currentValue, the range
 * fields, history and recentTicks with redraw. destroy detaches the widget from the ticker and
 * from gauge-change notices.
 */
package app.gauge;

import app.window.DialogHelper;
import app.window.LinkedWindow;

import com.melsanex.common.CommonContext;
import com.melsanex.common.CommonUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.GaugeType;
import com.melsanex.platform.databean.DirectoryListener;
import com.melsanex.platform.databean.GaugeInfo;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.sdk.common.DOM;
import com.melsanex.platform.sdk.common.DOMListener;
import com.melsanex.platform.sdk.common.DOMRow;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.TickOperation;
import com.melsanex.platform.service.ServiceHome;

import app.ui.fonts.UIUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.Pane;

import app.geometry.GeometryUtils;
import app.util.JsonPersistable;
import app.util.JsonText;

import org.json.JSONObject;

public class GaugeWidget extends Pane implements DialogHelper, DirectoryListener, DOMListener, TickOperation, PropertyChangeListener, JsonText, JsonPersistable {
   /**
    * Text and stroke styles shared by all gauges. They are AWT objects drawn through the
    * FXGraphics2D bridge, except where drawRotatedText and drawNeedleTip convert them to JavaFX
    * values.
    */
   static final Font smallFont = new Font("Arial", Font.PLAIN, 10);
   static final Font tinyFont = new Font("Arial", Font.PLAIN, 8);
   static final Font largeFont = new Font("Arial", Font.PLAIN, 16);
   static final Font mediumFont = new Font("Arial", Font.PLAIN, 14);
   static final Font valueFont = new Font("Arial", Font.PLAIN, 12);
   static final Font labelFont = new Font("Arial", Font.PLAIN, 10);
   static final Font minorFont = new Font("Arial", Font.PLAIN, 9);
   static final Stroke thinStroke = new BasicStroke(1f);
   /**
    * This 10-pixel round-capped stroke paints both the coloured background arc and the value arc
    * laid over it.
    */
   static final Stroke arcStroke = new BasicStroke(10, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
   static final Stroke needleStroke = new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
   private GaugeInfo gaugeInfo;
   /**
    * currentValue is the latest reading and minValue and maxValue bound the dial. peakValue is the
    * figure that updateHistory will store for the current one-second slot.
    */
   private double currentValue = 0, maxValue = 0, minValue = 0, peakValue;
   /**
    * Magnitude that maps to full histogram bar height. It starts at 50, grows with any larger
    * absolute currentValue and is recomputed when the history is trimmed.
    */
   private double scale = 50;
   /**
    * Start of the current one-second history slot, in the delay-adjusted time of getCurrentTime.
    * Zero means no slot has started yet.
    */
   private long lastSampleTime;
   private String title = "", symbolDisplay = "";
   private boolean showHistogram = true, useGradient = true, positiveNegative = false;
   /**
    * tickDelay is how far tick timestamps lag the service clock and is used to shift time windows.
    * lastUpdateCheck is the 200 ms bucket of the last unthrottled update.
    */
   private long tickDelay = 0, lastUpdateCheck = 0;
   /**
    * Ticks inside the statistic's time window, oldest at the head. onTick appends here and
    * computeVolumeStatistic drops from the head.
    */
   private Deque<Tick> recentTicks = new ArrayDeque<>();
   /**
    * One entry per elapsed second, read by redraw as histogram bars. Copying and clearing are done
    * while holding the widget lock.
    */
   private List<Double> history = new ArrayList<>();
   private LiveTicker ticker;
   /**
    * Callers set this just before scheduleRedraw, which clears it, so a redraw is queued only
    * after a value actually changed.
    */
   private boolean dirty = false;
   private Canvas canvas;
   /**
    * Left-to-right colour ramps for the dial arc, built in reloadSettings. negGradient runs from
    * high to low and is used for positive/negative gauges.
    */
   private Paint posGradient = null, negGradient = null;
   private FXGraphics2D graphics;

   /**
    * Restores a widget from persisted JSON. The "gauge" key matches the one getNVPs writes.
    */
   public GaugeWidget(JSONObject o) {
      this(new GaugeInfo(o.obj("gauge")));
   }

   /**
    * The ticker must be looked up before reloadSettings, which subscribes to it and reads its
    * current values. The size is pinned at 135 by 110 to match the fixed geometry in redraw.
    */
   public GaugeWidget(GaugeInfo gaugeInfo) {
      this.gaugeInfo = gaugeInfo;
      this.canvas = new GaugeCanvas(this);
      getChildren().addAll(canvas);
      setMinWidth(135);
      setMinHeight(110);
      setMaxSize(135, 110);
      this.ticker = LiveTicker.get(gaugeInfo.getInstrument());
      reloadSettings();
      setOnContextMenuRequested(e -> showContextMenu(e));
      setOnMouseClicked(evt -> {
         if (!UIUtil.isDoubleClick(evt)) return;
         GaugeEditorDialog d = new GaugeEditorDialog(gaugeInfo);
         d.show();
      });
      // graphics wraps the canvas context so that the AWT drawing calls in redraw land on the
      // JavaFX canvas.
      graphics = new FXGraphics2D(getGraphicsContext(), this);
      // Registers for configuration changes, which arrive through updated and onGaugeChanged.
      GaugeInfo.addListener(this);
   }

   public String getGaugeId() {
      return gaugeInfo.getId();
   }

   /**
    * Compares by identity, so only a change to this widget's own GaugeInfo instance rebuilds its
    * subscriptions and triggers a repaint.
    */
   public void onGaugeChanged(GaugeInfo gf) {
      if (gf != gaugeInfo) return;
      reloadSettings();
      dirty = true;
      scheduleRedraw();
   }

   private void showContextMenu(ContextMenuEvent e) {
      final ContextMenu m = new ContextMenu();
      addMenuItem(m, "EDIT_GAUGE", Icon.PENCIL, evt -> new GaugeEditorDialog(gaugeInfo).show());
      addMenuItem(m, "REMOVE_GAUGE", Icon.DELETE, evt -> gaugeInfo.delete());
      // Anchors the menu at the click's screen position. The cast requires the hosting window to
      // be a LinkedWindow.
      m.show((LinkedWindow) this.getScene().getWindow(), e.getScreenX(), e.getScreenY());
   }

   @Override
   public void destroy() {
      DialogHelper.super.destroy();
      ticker.removeListener((TickOperation) this);
      ticker.removeListener((DOMListener) this);
      ticker.removePropertyChangeListener(this);
      ticker.unsubscribeCustomProperty(gaugeInfo.getId(), this);
      GaugeInfo.removeListener(this);
   }


   /**
    * Rebuilds the widget's state from the configuration: it resets the history and value, chooses
    * the range, re-creates the ticker subscriptions and rebuilds the gradients.
    */
   private void reloadSettings() {
      // Existing listeners are detached before the statistic's feed is chosen again, since this
      // method runs again after each edit.
      ticker.removeListener((TickOperation) this);
      ticker.removeListener((DOMListener) this);
      ticker.removePropertyChangeListener(this);
      symbolDisplay = ticker.getSymbolDisplay();
      title = gaugeInfo.getTitle();
      // Cleared under the lock because redraw copies the list under the same lock on the FX
      // thread.
      synchronized (this) {
         history.clear();
      }
      currentValue = 0;
      positiveNegative = gaugeInfo.isPosNeg();
      // Reset min/max value
      if (!gaugeInfo.isAutoGauge()) {
         maxValue = gaugeInfo.getGaugeMax();
         minValue = gaugeInfo.getGaugeMin();
         if (minValue < 0) positiveNegative = true;
      } else {
         maxValue = 0;
         minValue = 0;
         if (gaugeInfo.isPosNeg())
            minValue = -maxValue;
      }
      if (gaugeInfo.getType() == GaugeType.STATISTIC) {
         // Each statistic subscribes to one feed. Those with a current snapshot (depth delta,
         // price, spread delta) seed currentValue now so the dial shows a reading before the first
         // event. Tick-based statistics start at zero.
         switch (gaugeInfo.getStatistic()) {
            case TICKS:
            case VOLUME:
            case ASK_VOL:
            case BID_VOL:
            case DELTA_VOL:
               ticker.addListener((TickOperation) this);
               break;
            case DELTA_DOM:
               ticker.addListener((DOMListener) this);
               currentValue = ticker.getBidSizeAsFloat() - ticker.getAskSizeAsFloat();
               break;
            case PRICE:
               ticker.addPropertyChangeListener("lastPrice", this);
               currentValue = ticker.getLastPrice();
               break;
            case DELTA_SPREAD:
               ticker.addPropertyChangeListener(this);
               currentValue = ticker.getBidSizeAsFloat() - ticker.getAskSizeAsFloat();
               break;
         }

         Enums.GaugeStatistic stat = gaugeInfo.getStatistic();
         updateHistory();
         // Tick-window statistics backfill recentTicks in a background task with the ticks from
         // interval seconds before t1 up to t1.
         if (stat.requiresTickHistory()) {
            long t1 = ServiceHome.getCurrentTime();
            CommonContext.addTask(() -> {
               List<Tick> ticks = ticker.getTicks(t1 - gaugeInfo.getInterval() * 1000, t1, gaugeInfo.isRthData());
               // The fetched ticks replace the deque under the widget lock. Ticks already
               // delivered by onTick with a time after t1 are appended, so ticks that arrived
               // during the fetch are kept.
               synchronized (GaugeWidget.this) {
                  Deque<Tick> d = new ArrayDeque<>(ticks);
                  for (Tick tk : recentTicks)
                     if (tk.getTime() > t1) d.addLast(tk);
                  recentTicks = d;
               }
            });
         }
      } else {
         // A study value listens for the property named by the gauge id and is also subscribed as
         // a custom property. A negative starting value switches the gauge to the
         // positive/negative layout.
         ticker.addPropertyChangeListener(gaugeInfo.getId(), this);
         ticker.subscribeCustomProperty(gaugeInfo.getId(), this);
         currentValue = CommonUtil.toDouble(ticker.getProperty(gaugeInfo.getId()));
         if (currentValue < 0)
            positiveNegative = true;
         updateHistory();
      }

      // Both ramps span x from 25 to 125, the horizontal extent of the dial, with the first colour
      // at the left, mid at the centre and the last at the right.
      if (useGradient) {
         int offset = 25;
         posGradient = new LinearGradientPaint(new Point(offset, 0), new Point(offset + 100, 0), new float[]{0, .5f, 1}, new Color[]{gaugeInfo.getLowColorNotNull(), gaugeInfo.getMidColorNotNull(), gaugeInfo.getHighColorNotNull()});
         negGradient = new LinearGradientPaint(new Point(offset, 0), new Point(offset + 100, 0), new float[]{0, .5f, 1}, new Color[]{gaugeInfo.getHighColorNotNull(), gaugeInfo.getMidColorNotNull(), gaugeInfo.getLowColorNotNull()});
      }
   }

   @Override
   public List getNVPs() {
      // Persists the whole GaugeInfo under "gauge", the key read back by the JSON constructor.
      return CommonUtil.toList(toNVP("gauge", gaugeInfo));
   }

   @Override
   public boolean isResizable() {
      return true;
   }

   @Override
   public void resize(double width, double height) {
      super.resize(width, height);
      setWidth(width);
      setHeight(height);
      if (getWidth() <= 10 || getHeight() <= 10) {
         return;
      }
      UIUtil.runOnFxThread(() -> {
         try {
            redraw();
         } catch (Exception e) {
            e.printStackTrace();
         }
      });
   }

   protected GraphicsContext getGraphicsContext() {
      return canvas.getGraphicsContext2D();
   }

   /**
    * Paints the whole gauge from the current fields with fixed geometry: a 44-pixel radius centred
    * at (69, 69), 25 pixels in from the top-left corner.
    */
   protected void redraw() {
      graphics.clearRect(0, 0, (int) getWidth(), (int) getHeight());

      final int margin = 5;

      int x = 20 + margin, y = 20 + margin;
      int r = 44;
      int halfWidth = x + r, halfHeight = y + r;

      // Light icon mode means a dark background, so text is white in that mode and black
      // otherwise.
      boolean light = UIUtil.useLightIcons;
      Color textColor = light ? Color.WHITE : Color.BLACK;

      graphics.setColor(textColor);
      graphics.setStroke(thinStroke);

      // Draw major tick lines
      graphics.drawLine(halfWidth - r, halfHeight, halfWidth - r - 7, halfHeight);
      graphics.drawLine(halfWidth, halfHeight - r, halfWidth, halfHeight - r - 7);
      graphics.drawLine(halfWidth + r, halfHeight, halfWidth + r + 7, halfHeight);

      // Draw minor tick lines
      Point2D pt1 = GeometryUtils.rotate(halfWidth, halfHeight - r - 7, halfWidth, halfHeight, GeometryUtils.toRadians(-45));
      Point2D pt2 = GeometryUtils.rotate(halfWidth, halfHeight - r, halfWidth, halfHeight, GeometryUtils.toRadians(-45));
      graphics.draw(new Line2D.Double(pt1, pt2));
      pt1 = GeometryUtils.rotate(halfWidth, halfHeight - r - 7, halfWidth, halfHeight, Math.toRadians(45));
      pt2 = GeometryUtils.rotate(halfWidth, halfHeight - r, halfWidth, halfHeight, Math.toRadians(45));
      graphics.draw(new Line2D.Double(pt1, pt2));

      // Gauge arc
      graphics.setStroke(arcStroke);
      // The background arc covers the upper half of the circle, from 0 to 180 degrees.
      if (useGradient)
         graphics.setPaint(positiveNegative ? negGradient : posGradient);
      else
         graphics.setColor(gaugeInfo.getGaugeColorNotNull());
      graphics.drawArc(x, y, r * 2, r * 2, 0, 180);

      // Gauge value
      graphics.setStroke(needleStroke);
      Color needleColor = textColor;
      // mid is the dial's centre value, used by the positive/negative layout for both the angle
      // and the value colour.
      double range = maxValue - minValue, mid = (minValue + maxValue) / 2;
      if (!useGradient)
         needleColor = light ? Color.BLACK : Color.WHITE;
      if (positiveNegative) {
         graphics.setColor(currentValue > mid ? gaugeInfo.getMeterPosColorNotNull() : gaugeInfo.getMeterNegColorNotNull());
         // In positive/negative mode the angle is the offset from mid as a fraction of the
         // half-range, times 90 degrees, so it runs from -90 to 90 around the top. Example: min
         // -100, max 100 and value 50 give mid 0 and deg 45, so the value arc spans 45 to 90
         // degrees.
         int deg = currentValue > mid ? (int) (((currentValue - mid) / (maxValue - mid) * 90.0)) : (int) (((currentValue - mid) / (mid - minValue) * 90.0));
         graphics.drawArc(x, y, r * 2, r * 2, 90 - deg, deg);
         Point2D p = GeometryUtils.rotate(halfWidth, halfHeight - r + 9, halfWidth, halfHeight, Math.toRadians(deg));
         // Passing deg + 90 gives the tip the same heading as in the other branch, whose needle
         // starts at the left end rather than at the top.
         drawNeedleTip(needleColor, textColor, p.getX(), p.getY(), deg + 90);
      } else {
         graphics.setColor(gaugeInfo.getMeterColorNotNull());
         // Otherwise the angle is the value's position in the range times 180. Example: min 0, max
         // 250 and value 125 give deg 90, so the value arc covers 90 to 180 degrees, the left half
         // of the dial.
         int deg = (int) (((currentValue - minValue) / range * 180));
         graphics.drawArc(x, y, r * 2, r * 2, 180 - deg, deg);
         Point2D p = GeometryUtils.rotate(halfWidth - r + 9, halfHeight, halfWidth, halfHeight, Math.toRadians(deg));
         drawNeedleTip(needleColor, textColor, p.getX(), p.getY(), deg);
      }

      // range values

      if (positiveNegative) {
         // The five labels sit 8 pixels outside the arc: at the left end, the -45 mark, the top,
         // the 45 mark and the right end. Here they show min, the lower quarter, mid, the upper
         // quarter and max.
         drawRotatedText(textColor, formatValue(minValue), halfWidth - r - 8, halfHeight, -90);
         drawRotatedText(textColor, formatValue(mid), halfWidth, halfHeight - r - 8, 0);
         drawRotatedText(textColor, formatValue(maxValue), halfWidth + r + 8, halfHeight, 90);
         Point2D p = GeometryUtils.rotate(halfWidth, halfHeight - r - 8, halfWidth, halfHeight, Math.toRadians(-45));
         drawRotatedText(textColor, formatValue((mid + minValue) / 2), (int) p.getX(), (int) p.getY(), -45);
         p = GeometryUtils.rotate(halfWidth, halfHeight - r - 8, halfWidth, halfHeight, Math.toRadians(45));
         drawRotatedText(textColor, formatValue((mid + maxValue) / 2), (int) p.getX(), (int) p.getY(), 45);
      } else {
         // The same five positions are labelled at 0, 1/4, 1/2, 3/4 and all of the range above
         // minValue. For example, a range of 0 to 200 gives 0, 50, 100, 150 and 200.
         drawRotatedText(textColor, formatValue(minValue), halfWidth - r - 8, halfHeight, -90);
         drawRotatedText(textColor, formatValue(minValue + range / 2), halfWidth, halfHeight - r - 8, 0);
         drawRotatedText(textColor, formatValue(maxValue), halfWidth + r + 8, halfHeight, 90);
         Point2D p = GeometryUtils.rotate(halfWidth, halfHeight - r - 8, halfWidth, halfHeight, Math.toRadians(-45));
         drawRotatedText(textColor, formatValue(minValue + range / 4), (int) p.getX(), (int) p.getY(), -45);
         p = GeometryUtils.rotate(halfWidth, halfHeight - r - 8, halfWidth, halfHeight, Math.toRadians(45));
         drawRotatedText(textColor, formatValue(minValue + (3 * range / 4)), (int) p.getX(), (int) p.getY(), 45);
      }

      // Draw histogram
      if (showHistogram) {
         // Bars are one pixel wide, at most 60 of them (the newest samples), starting 30 pixels
         // left of the hub. Full height is 16 pixels when the absolute value of v equals scale.
         int height = 16;
         int width = 60;
         List<Double> h;
         synchronized (this) {
            // Copied under the lock so that update threads can append to or replace history while
            // the bars are drawn.
            h = new ArrayList<>(history);
         }
         if (h.size() < width)
            width = h.size();

         graphics.setStroke(new BasicStroke(1f));
         int startX = halfWidth - 30;
         if (positiveNegative) {
            int startY = halfHeight - 6;
            // In the split layout, bars grow up for positive values and down for negative ones
            // from a baseline 6 pixels above the hub, and each direction gets half the height.
            // Example: v 25 with scale 50 gives round(8 * 25 / 50) = 4 pixels, and any non-zero
            // value gets at least 1 pixel.
            height /= 2;
            for (int i = 0; i < width; i++) {
               double v = h.get(h.size() - width + i);
               if (v == 0) continue;
               graphics.setColor(v > 0 ? gaugeInfo.getHistPosColorNotNull() : gaugeInfo.getHistNegColorNotNull());
               double sY = v > 0 ? startY : startY;
               double y2 = Math.round((double) height * v / scale);
               if (y2 == 0) y2 = v > 0 ? 1 : -1;
               graphics.draw(new Line2D.Double(startX + i, sY, startX + i, sY - y2));
            }
         } else {
            // The plain layout draws bars upward from 2 pixels below the hub without rounding, so
            // small values can draw less than a pixel tall.
            graphics.setColor(gaugeInfo.getHistColorNotNull());
            int startY = halfHeight + 2;
            for (int i = 0; i < width; i++) {
               double v = h.get(h.size() - width + i);
               if (v == 0) continue;
               graphics.draw(new Line2D.Double(startX + i, startY, startX + i, startY - (double) height * v / scale));
            }
         }
      }

      // Value text
      int offset = showHistogram ? 16 : 7;
      // The value sits 16 pixels above the hub when the histogram is shown, to clear the bars, and
      // 7 pixels above it otherwise.
      graphics.setColor(textColor);
      String s = "";
      // A study value uses the ticker's formatting for that property and a price uses the ticker's
      // price formatting. Every other statistic goes through formatValue.
      if (gaugeInfo.getType() == GaugeType.STUDY_VALUE) {
         s = ticker.format(gaugeInfo.getId());
      } else {
         if (gaugeInfo.getStatistic() == Enums.GaugeStatistic.PRICE) {
            s = ticker.format(currentValue);
         } else {
            s = formatValue(currentValue);
         }
      }
      // The text is measured at 16 pt and the font is stepped down by width: over 100 px gives 9
      // pt, over 85 gives 10, over 70 gives 12 and over 60 gives 14. After a change the width is
      // measured again so centring uses the new font. For example, a 90 px string drops to 10 pt
      // and is recentred at its new width.
      graphics.setFont(largeFont);
      int width = graphics.getFontMetrics().stringWidth(s);
      if (width > 100) {
         graphics.setFont(minorFont);
      } else if (width > 85) {
         graphics.setFont(labelFont);
      } else if (width > 70) {
         graphics.setFont(valueFont);
      } else if (width > 60) {
         graphics.setFont(mediumFont);
      }
      if (width > 60)
         width = graphics.getFontMetrics().stringWidth(s);

      graphics.drawString(s, halfWidth - width / 2, halfHeight - offset);

      // Label below value
      graphics.setFont(smallFont);
      FontMetrics fm = graphics.getFontMetrics();
      // The title is centred just below the hub. The symbol, when present, is centred one line
      // height above the bottom edge.
      graphics.drawString(title, halfWidth - fm.stringWidth(title) / 2, halfHeight + fm.getHeight());
      if (!CommonUtil.isEmpty(symbolDisplay)) {
         graphics.drawString(symbolDisplay, halfWidth - fm.stringWidth(symbolDisplay) / 2, (int) getHeight() - fm.getHeight());
      }
   }

   /**
    * Centres text on (x, y) after turning the context by rad, which GraphicsContext.rotate reads
    * as degrees; callers pass -90, -45, 0, 45 and 90. Metrics come from the AWT tiny font so that
    * centring matches the JavaFX font built from it. save and restore keep the transform from
    * carrying into later drawing.
    */
   private void drawRotatedText(Color textColor, String text, int x, int y, double rad) {
      FontMetrics fm = graphics.getFontMetrics(tinyFont);

      GraphicsContext gc = getGraphicsContext();
      gc.save();
      gc.setFont(UIUtil.toFxFont(tinyFont));
      gc.translate(x, y);
      gc.rotate(rad);
      gc.setFill(UIUtil.toFxColor(textColor));
      gc.fillText(text, -fm.stringWidth(text) / 2, -fm.getAscent() / 2);
      gc.restore();
   }

   /**
    * Draws in a frame moved to (x, y) and turned by rad degrees. It strokes a line from 13 to 2
    * pixels behind the point and fills a small triangle with its base at the point and its apex 4
    * pixels behind it.
    */
   private void drawNeedleTip(Color outlineColor, Color fillColor, double x, double y, double rad) {
      GraphicsContext gc = getGraphicsContext();
      gc.save();
      gc.setFill(UIUtil.toFxColor(fillColor));
      gc.setStroke(UIUtil.toFxColor(outlineColor));
      gc.translate(x, y);
      gc.rotate(rad);
      gc.setLineWidth(1.0);
      gc.strokeLine(-13, 0, -2, 0);
      gc.fillPolygon(new double[]{-4, 0, 0}, new double[]{0, -3, 3}, 3);
      gc.restore();
   }


   /**
    * The flag is cleared before the redraw is posted, so only a call that follows a change queues
    * one. Any exception from redraw is printed.
    */
   private void scheduleRedraw() {
      if (!dirty) return;
      dirty = false;
      UIUtil.runOnFxThread(() -> {
         try {
            redraw();
         } catch (Exception e) {
            e.printStackTrace();
         }
      });
   }

   @Override
   public synchronized void onTick(Tick tick) {
      // Delays between one minute and one hour, both exclusive, are taken as feed lag and shift
      // every time window; other delays leave tickDelay unchanged. The tick is appended before
      // updateValue, so it counts even if the recompute is throttled.
      long delay = ServiceHome.getCurrentTime() - tick.getTime();
      if (delay < 3600000L && delay > 60000L)
         tickDelay = delay;
      recentTicks.addLast(tick);
      updateValue();
   }

   @Override
   public synchronized void propertyChange(PropertyChangeEvent e) {
      // A throttled event is dropped, so the displayed value can stay stale until an event arrives
      // outside the current 200 ms bucket.
      if (isThrottled()) return;
      // Each branch filters by property name because the DELTA_SPREAD subscription receives all
      // ticker properties. A changed value marks the widget dirty and repaints it.
      if (gaugeInfo.getType() == GaugeType.STUDY_VALUE) {
         if (!CommonUtil.equalsAny(e.getPropertyName(), gaugeInfo.getId())) return;
         double prev = currentValue;
         currentValue = CommonUtil.toDouble(ticker.getProperty(gaugeInfo.getId()));
         if (currentValue < 0)
            positiveNegative = true;
         updateHistory();
         if (currentValue != prev) {
            dirty = true;
            scheduleRedraw();
         }
      } else if (gaugeInfo.getStatistic() == Enums.GaugeStatistic.DELTA_SPREAD) {
         if (!CommonUtil.equalsAny(e.getPropertyName(), "bidSize", "askSize")) return;
         double prev = currentValue;
         currentValue = ticker.getBidSizeAsFloat() - ticker.getAskSizeAsFloat();
         updateHistory();
         if (currentValue != prev) {
            dirty = true;
            scheduleRedraw();
         }
      } else if (gaugeInfo.getStatistic() == Enums.GaugeStatistic.PRICE) {
         if (!CommonUtil.equalsAny(e.getPropertyName(), "lastPrice")) return;
         double prev = currentValue;
         currentValue = ticker.getLastPrice();
         updateHistory();
         if (currentValue != prev) {
            dirty = true;
            scheduleRedraw();
         }
      }
   }

   @Override
   public synchronized void update(DOM dom) {
      if (isThrottled()) return;
      // DELTA_DOM uses the DOM depth
      if (gaugeInfo.getStatistic() == Enums.GaugeStatistic.DELTA_DOM) {
         // Sums the size over every ask row and every bid row. The value is bid minus ask, so a
         // heavier bid side reads positive.
         double ask = 0, bid = 0;
         for (DOMRow row : dom.getAskRows())
            ask += row.getSize();
         for (DOMRow row : dom.getBidRows())
            bid += row.getSize();
         double prev = currentValue;
         currentValue = bid - ask;
         updateHistory();
         if (currentValue != prev) {
            dirty = true;
            scheduleRedraw();
         }
      }
   }

   /**
    * Return the current time at a 1-second resolution
    */
   long getCurrentTime() {
      // The service time is shifted back by tickDelay so that slots line up with delayed tick
      // times, then truncated to whole seconds. For example, 125,678 ms with no delay gives
      // 125,000.
      return (ServiceHome.getCurrentTime() - tickDelay) / 1000 * 1000;
   }

   synchronized void updateValue() {
      // Depth and spread deltas are driven by update and propertyChange, so tick arrival does not
      // recompute them.
      if (isThrottled()) return;
      if (CommonUtil.isAnyOf(gaugeInfo.getStatistic(), Enums.GaugeStatistic.DELTA_DOM, Enums.GaugeStatistic.DELTA_SPREAD))
         return;

      long t = getCurrentTime();
      // Outside trading hours (regular hours only, when the gauge asks for them) the value is
      // zeroed without adding history or repainting.
      if (!gaugeInfo.getInstrument().isInsideTradingHours(t, gaugeInfo.isRthData())) {
         currentValue = 0;
         return;
      }

      double prev = currentValue;
      currentValue = computeVolumeStatistic();
      updateHistory();
      if (currentValue != prev) {
         dirty = true;
         scheduleRedraw();
      }
   }

   /**
    * Candidate dial maxima for auto gauges, in ascending order; updateHistory picks the first one
    * at or above the value.
    */
   private static long[] scaleSteps = new long[]{
           1, 2, 3, 4, 5, 10, 20, 30, 40, 50, 100, 150, 200, 250, 300, 400, 500,
           750, 1000, 1500, 1750, 2000, 2500, 3000, 4000, 5000, 7500, 10000, 15000,
           17500, 20000, 25000, 30000, 40000, 50000, 75000, 100000, 150000,
           175000, 200000, 250000, 300000, 400000, 500000, 750000, 1000000, 1500000,
           1750000, 2000000, 2500000, 3000000, 4000000, 5000000, 7500000, 10000000,
           15000000, 17500000, 20000000, 25000000, 30000000, 40000000, 50000000,
           75000000, 100000000, 150000000, 175000000, 200000000, 250000000, 300000000,
           400000000, 500000000, 750000000, 1000000000, 1500000000L, 1750000000L, 2000000000L,
           2500000000L, 3000000000L, 4000000000L, 5000000000L, 7500000000L, 10000000000L,
           15000000000L, 17500000000L, 20000000000L, 25000000000L, 30000000000L,
           40000000000L, 50000000000L, 75000000000L, 100000000000L, 150000000000L, 175000000000L,
           200000000000L, 250000000000L, 300000000000L, 400000000000L, 500000000000L, 750000000000L,
           1000000000000L, 1500000000000L, 1750000000000L, 2000000000000L, 2500000000000L,
           3000000000000L, 4000000000000L, 5000000000000L, 7500000000000L, 10000000000000L,
           15000000000000L, 17500000000000L, 20000000000000L, 25000000000000L,
           30000000000000L, 40000000000000L, 50000000000000L, 75000000000000L};

   /**
    * Called after each new currentValue. It widens the histogram scale, closes a one-second
    * history slot when the delay-adjusted second changes, tracks the slot's peak and, for auto
    * gauges, grows the dial range.
    */
   private void updateHistory() {
      long t = getCurrentTime();
      if (Math.abs(currentValue) > scale)
         scale = Math.abs(currentValue);

      // When the second advances, the previous slot's peak is stored and the new slot's peak
      // starts at the current value; the first call only opens a slot. A slot closes only when a
      // value arrives, so a second with no update adds no entry.
      if (lastSampleTime > 0 && lastSampleTime < t) {
         history.add(peakValue);
         // Past 90 entries the list is cut to the newest 61, and scale is reset to their largest
         // magnitude so that bars can grow again after a spike drops out.
         if (history.size() > 90) {
            double m = 0;
            List<Double> h = new ArrayList<>(90);
            for (int i = history.size() - 60 - 1; i < history.size(); i++) {
               h.add(history.get(i));
               if (Math.abs(history.get(i)) > m)
                  m = Math.abs(history.get(i));
            }
            history = h;
            scale = m;
         }
         lastSampleTime = t;
         peakValue = currentValue;
      } else if (lastSampleTime == 0) {
         lastSampleTime = t;
      }

      // Positive/negative gauges record the latest value of each second, while others keep the
      // highest positive value seen in it.
      if (positiveNegative)
         peakValue = currentValue;
      else if (currentValue > 0 && currentValue > peakValue)
         peakValue = currentValue;

      double absValue = Math.abs(currentValue);

      // if value is larger than max, try to set it to the next scale up
      if (!gaugeInfo.isAutoGauge()) {
      } else if (absValue > maxValue) {
         // Auto gauges pick the first step at or above the absolute value. For example, 237 gives
         // a max of 250, with min at -250 for positive/negative gauges and 0 otherwise. A value
         // beyond the largest step becomes the max itself. Fixed-range gauges keep their
         // configured limits.
         for (long step : scaleSteps) {
            if (step >= absValue) {
               maxValue = step;
               if (positiveNegative)
                  minValue = -maxValue;
               else
                  minValue = 0;
               break;
            }
         }
         if (absValue > maxValue) {
            maxValue = absValue;
            if (positiveNegative)
               minValue = -maxValue;
            else
               minValue = 0;
         }
      } else if (currentValue < minValue) {
         // A value below the minimum but within the maximum's magnitude mirrors the range around
         // zero.
         minValue = -maxValue;
      }
   }

   /**
    * Trims recentTicks and then reads it; the callers hold the widget lock. Trimming stops at the
    * first tick inside the window, so it relies on the ticks being in time order.
    */
   double computeVolumeStatistic() {
      // The window starts interval seconds before now and is shifted back by tickDelay. Example:
      // an interval of 60 with a 90,000 ms delay keeps ticks from 150 seconds before now onward.
      long i = ServiceHome.getCurrentTime() - gaugeInfo.getInterval() * 1000 - tickDelay;
      while (recentTicks.size() > 0) {
         if (recentTicks.getFirst().getTime() < i) recentTicks.removeFirst();
         else break;
      }
      if (gaugeInfo.getStatistic() == Enums.GaugeStatistic.TICKS) return recentTicks.size();

      // Each tick counts a volume of at least 1. Ask volume sums ask ticks, bid volume sums the
      // rest, delta adds ask ticks and subtracts the others, and plain volume sums all. Example
      // for DELTA_VOL: ask 5, bid 3 and bid 0 give 5 - 3 - 1 = 1.
      double n = 0;
      for (Tick t : recentTicks) {
         int v = t.getVolume();
         if (v < 1) v = 1;
         switch (gaugeInfo.getStatistic()) {
            case ASK_VOL:
               if (!t.isAskTick()) continue;
               break;
            case BID_VOL:
               if (t.isAskTick()) continue;
               break;
            case DELTA_VOL:
               if (!t.isAskTick()) v *= -1;
               break;
         }
         n += v;
      }
      return n;
   }

   /**
    * Allows one update per 200 ms wall-clock bucket. Example: a call at 1,050 ms passes and stores
    * 1,000, one at 1,150 is throttled, and one at 1,210 falls in bucket 1,200 and passes.
    */
   private boolean isThrottled() {
      long t = System.currentTimeMillis();
      t = t / 200 * 200;
      if (lastUpdateCheck > t - 200) return true;
      lastUpdateCheck = t;
      return false;
   }

   /**
    * Abbreviates large magnitudes with a T, B, M or K suffix and gives fractions fewer decimals
    * the larger they are. Each bracket is tested from largest to smallest, by magnitude on either
    * side of zero.
    */
   private static String formatValue(double value) {
      if (value >= 10e11 || value <= -10e11) {
         double v = value / 10e11;
         if (v < 100)
            return CommonUtil.formatFixed(v, 1) + "T";
         return CommonUtil.formatFixed(v, 0) + "T";
      }
      if (value >= 10e8 || value <= -10e8) {
         double v = value / 10e8;
         if (v < 100)
            return CommonUtil.formatFixed(v, 1) + "B";
         return CommonUtil.formatFixed(v, 0) + "B";
      }
      if (value >= 10e6 || value <= -10e6) {
         double v = value / 10e5;
         if (v < 100)
            return CommonUtil.formatFixed(v, 1) + "M";
         return CommonUtil.formatFixed(v, 0) + "M";
      }
      if (value >= 10e5 || value <= -10e5) {
         double v = value / 10e5;
         if (v < 100)
            return CommonUtil.formatFixed(v, 2) + "M";
         return CommonUtil.formatFixed(v, 0) + "M";
      }
      // From 10,000 up, the value is shown in thousands. For example, 25,000 is an exact multiple
      // of 1,000 and takes the whole-thousands form.
      if (value >= 10000 || value <= -10000) {
         if (value % 1000 == 0)
            return (int) CommonUtil.round(value / 1000, 0) + "K";
         return CommonUtil.formatFixed(CommonUtil.round(value / 1000, 1), 1) + "K";
      }
      // Between 1,000 and 10,000, only exact thousands or hundreds get a K form. For example,
      // 1,500 is abbreviated, while 1,234 falls through and prints in full.
      if (value >= 1000 || value <= -1000) {
         long v = (long) value;
         if (v % 1000 == 0)
            return (int) CommonUtil.round(value / 1000, 0) + "K";
         if (v % 100 == 0)
            return CommonUtil.formatFixed(CommonUtil.round(value / 1000, 1), 1) + "K";
      }
      // Whole numbers print without decimals. Fractional values get a maximum of 3 to 6 decimals
      // depending on magnitude, and those under 1 get at most 8, or fewer if the value has fewer.
      int value1 = (int) value;
      if (value1 == value) return "" + value1;
      if (value >= 1000 || value <= -1000) return CommonUtil.formatMaxDecimals(value, 3);
      if (value >= 100 || value <= -100) return CommonUtil.formatMaxDecimals(value, 4);
      if (value >= 10 || value <= -10) return CommonUtil.formatMaxDecimals(value, 5);
      if (value >= 1 || value <= -1) return CommonUtil.formatMaxDecimals(value, 6);
      // Magnitudes below this threshold print as "0.0".
      if (value < 9.99999993922529E-9 && value > -9.99999993922529E-9)
         return "0.0";
      int decimals = 8;
      if (value < 1 && value > -1) {
         int md = CommonUtil.countDecimals(value);
         if (md < decimals)
            decimals = md;
      }
      return CommonUtil.formatMaxDecimals(value, decimals);
   }

   @Override
   public void updated(Object info) {
      onGaugeChanged((GaugeInfo) info);
   }
}
