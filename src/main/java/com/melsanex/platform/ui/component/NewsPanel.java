package com.melsanex.platform.ui.component;

import app.ui.fonts.UIUtil;
import app.window.NewsViewerWindow;

import com.melsanex.common.CommonContext;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.News;
import com.melsanex.platform.databean.NewsDirectory;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;

/**
 * The news item of a chart window's status bar: the latest headline of the window's instrument;
 * a click opens its story.
 */
public class NewsPanel extends Label {
  private final ObjectProperty instrument = new SimpleObjectProperty();
  private News news;

  public NewsPanel() {
    getStyleClass().add("news-panel");
    instrument.addListener((o, oldValue, newValue) -> refresh());
    setOnMouseClicked(e -> { if (news != null) NewsViewerWindow.showNews(news); });
  }

  public ObjectProperty instrumentProperty() { return instrument; }

  /** Shows the latest headline of the instrument, once its news service was asked, or nothing when it has none. */
  public void refresh() {
    MWInstrument i = (MWInstrument)instrument.get();
    CommonContext.addTask(() -> {
      News latest = null;
      if (i != null) for (News n : NewsDirectory.loadNewsHistory(LiveTicker.get(i))) if (latest == null || n.getTime() > latest.getTime()) latest = n;
      News shown = latest;
      UIUtil.runOnFxThread(() -> {
        news = shown;
        setText(shown == null ? "" : shown.getHeadline());
      });
    });
  }
}
