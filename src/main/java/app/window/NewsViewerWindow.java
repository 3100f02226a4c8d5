package app.window;

import app.ui.fonts.UIUtil;

import com.melsanex.common.CommonContext;
import com.melsanex.platform.databean.News;
import com.melsanex.platform.databean.NewsDirectory;

import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Shows a news story. There is one viewer; showing another story replaces the one shown.
 */
public class NewsViewerWindow extends DecoratedStage
{
  private static NewsViewerWindow instance;

  private final TextArea story = new TextArea();

  public NewsViewerWindow()
  {
    super(null, true, true);
    setTitle(getString("TITLE_NEWS_VIEWER"));
    setSize(600, 450);
    story.setEditable(false);
    story.setWrapText(true);
    VBox.setVgrow(story, Priority.ALWAYS);
    getContentPane().getChildren().setAll(story);
    if (instance == null) instance = this;
  }

  /** Shows the headline, then its story once the service that sent it has given it. */
  public void setNews(News news)
  {
    story.setText(news == null ? "" : news.toString());
    if (news == null) return;
    CommonContext.addTask(() -> {
      String text = NewsDirectory.getStory(news);
      if (text != null && !text.isEmpty()) UIUtil.runOnFxThread(() -> story.setText(news + "\n\n" + text));
    });
  }

  @Override
  protected String getType() { return "news_viewer"; }

  @Override
  protected void onClosing() { if (instance == this) instance = null; }

  /** Opens the viewer, showing news when it is not null. */
  public static void showNews(News news)
  {
    if (instance == null) instance = new NewsViewerWindow();
    if (news != null) instance.setNews(news);
    instance.show();
    instance.toFront();
  }
}
