package app.ladder;

import app.dom.DomPanel;

import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.Ticker;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.util.Duration;

/**
 * One row of the DOM ladder: a price, the bid and ask sizes resting there, the traded volume, the
 * profit or loss of the position if closed there, and the working buy and sell orders at it. Each
 * column of LadderColumns reads the JavaFX property named by its id (bidSizeProperty...), so a
 * cell is redrawn when its value is set. Values may be set from any thread; they reach the
 * properties on the FX thread.
 */
public class PriceLevel {

  static final long FLASH_MS=300;

  private final DomPanel panel;
  private final Ticker ticker;
  private final float price;
  private float bidSize, askSize, maxBidSize, maxAskSize, volume, maxVolume;
  private double pnl;
  private MWOrder buyOrder, sellOrder;
  private volatile boolean flashing, destroyed;

  private final ObjectProperty plProperty=new SimpleObjectProperty();
  private final ObjectProperty leftOrderProperty=new SimpleObjectProperty();
  private final ObjectProperty bidSizeProperty=new SimpleObjectProperty();
  private final ObjectProperty priceProperty=new SimpleObjectProperty();
  private final ObjectProperty askSizeProperty=new SimpleObjectProperty();
  private final ObjectProperty rightOrderProperty=new SimpleObjectProperty();
  private final ObjectProperty volumeProperty=new SimpleObjectProperty();

  public PriceLevel(DomPanel panel, Ticker ticker, float price) {
    this.panel=panel;
    this.ticker=ticker;
    this.price=price;
    priceProperty.set(price);
  }

  public DomPanel getPanel() { return panel; }
  public Ticker getTicker() { return ticker; }
  public float getPrice() { return price; }
  public float getBidSize() { return bidSize; }
  public float getAskSize() { return askSize; }
  public float getMaxBidSize() { return maxBidSize; }
  public float getMaxAskSize() { return maxAskSize; }
  public float getVolume() { return volume; }
  public float getMaxVolume() { return maxVolume; }
  public double getPnl() { return pnl; }
  public MWOrder getBuyOrder() { return buyOrder; }
  public MWOrder getSellOrder() { return sellOrder; }
  public boolean isFlashing() { return flashing; }

  public void setBidSize(float size) {
    bidSize=size;
    update(bidSizeProperty, size);
  }

  public void setAskSize(float size) {
    askSize=size;
    update(askSizeProperty, size);
  }

  /** The largest bid size on the ladder, which the bid size bars are drawn against. */
  public void setMaxBidSize(float max) {
    if (maxBidSize==max) return;
    maxBidSize=max;
    update(bidSizeProperty, bidSize);
  }

  public void setMaxAskSize(float max) {
    if (maxAskSize==max) return;
    maxAskSize=max;
    update(askSizeProperty, askSize);
  }

  /** The volume traded at this price and the largest volume on the ladder, for the histogram. */
  public void setVolume(float volume, float maxVolume) {
    this.volume=volume;
    this.maxVolume=maxVolume;
    update(volumeProperty, volume);
  }

  public void setPnl(double pnl) {
    this.pnl=pnl;
    update(plProperty, pnl);
  }

  public void setBuyOrder(MWOrder order) {
    buyOrder=order;
    update(leftOrderProperty, order);
  }

  public void setSellOrder(MWOrder order) {
    sellOrder=order;
    update(rightOrderProperty, order);
  }

  /** Marks the price for a moment, as a quote or trade at it changes. */
  public void flash() {
    if (destroyed) return;
    flashing=true;
    update(priceProperty, price);
    Platform.runLater(() -> {
      PauseTransition pause=new PauseTransition(Duration.millis(FLASH_MS));
      pause.setOnFinished(e -> {
        flashing=false;
        update(priceProperty, price);
      });
      pause.play();
    });
  }

  public void destroy() {
    destroyed=true;
    buyOrder=null;
    sellOrder=null;
  }

  public ObjectProperty plProperty() { return plProperty; }
  public ObjectProperty leftOrderProperty() { return leftOrderProperty; }
  public ObjectProperty bidSizeProperty() { return bidSizeProperty; }
  public ObjectProperty priceProperty() { return priceProperty; }
  public ObjectProperty askSizeProperty() { return askSizeProperty; }
  public ObjectProperty rightOrderProperty() { return rightOrderProperty; }
  public ObjectProperty volumeProperty() { return volumeProperty; }

  /**
   * Sets a property so that its cell is redrawn even when the value is equal, since the bars and
   * marks drawn beside it may have changed (boxed values are new objects).
   */
  private static void update(ObjectProperty property, Object value) {
    Object v=value instanceof Float ? Float.valueOf((Float)value) : value instanceof Double ? Double.valueOf((Double)value) : value;
    if (Platform.isFxApplicationThread()) {
      if (property.get()==v) property.set(null);
      property.set(v);
    } else {
      Platform.runLater(() -> {
        if (property.get()==v) property.set(null);
        property.set(v);
      });
    }
  }
}
