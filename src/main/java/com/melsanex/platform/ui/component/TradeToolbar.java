package com.melsanex.platform.ui.component;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.component.graph.ChartLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.util.Duration;

/**
 * The right end of a window's status bar: the trading time (the replay's time while replaying).
 * It also keeps the once-a-second beat that redraws what shows the time going by: the registered
 * chart labels (a bar's count-down, the date and time) and the status bar items.
 */
public class TradeToolbar extends Label {

  private static final Set<Object> beat=Collections.newSetFromMap(new WeakHashMap<>());
  private static Timeline timeline;

  public TradeToolbar() {
    getStyleClass().add("status-time");
    refresh();
    register(this);
  }

  void refresh() {
    long t=ServiceHome.getCurrentTime();
    setText(t<=0 ? "" : CollectionUtil.formatDateTime(t));
  }

  /** Redraws a chart label or status item every second until it is unregistered or let go. */
  public static void register(Object item) {
    synchronized (beat) {
      beat.add(item);
      if (timeline!=null) return;
    }
    Platform.runLater(() -> {
      synchronized (beat) {
        if (timeline!=null) return;
        timeline=new Timeline(new KeyFrame(Duration.seconds(1), e -> tick()));
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
      }
    });
  }

  public static void unregister(Object item) {
    synchronized (beat) {
      beat.remove(item);
    }
  }

  private static void tick() {
    ArrayList<Object> items;
    synchronized (beat) {
      items=new ArrayList<>(beat);
    }
    for(Object o:items) {
      if (o instanceof ChartLabel) ((ChartLabel)o).refresh();
      else if (o instanceof TradeToolbar) ((TradeToolbar)o).refresh();
      else if (o instanceof OrderToolbar) ((OrderToolbar)o).refresh();
      else if (o instanceof PositionToolbar) ((PositionToolbar)o).refresh();
    }
  }
}
