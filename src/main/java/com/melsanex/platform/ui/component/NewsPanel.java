package com.melsanex.platform.ui.component;

import app.ui.fonts.UIUtil;
import app.window.NewsViewerWindow;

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

  /** Shows the latest headline of the instrument, or nothing when it has none. */
  public void refresh() {
    MWInstrument i = (MWInstrument)instrument.get();
    News latest = null;
    if (i != null) for (News n : NewsDirectory.getBySymbol(i.getNewsSymbol())) if (latest == null || n.getTime() > latest.getTime()) latest = n;
    news = latest;
    UIUtil.runOnFxThread(() -> setText(news == null ? "" : news.getHeadline()));
  }
}
