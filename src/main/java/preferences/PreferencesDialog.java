/*
 * A preferences dialog that lists its settings pages on the left and shows the selected one, built
 * on selection and wrapped in a scroll pane, in the centre. Pages report edits through onChanged,
 * which enables Apply. Apply and OK both go through apply, which hands the save to each page and
 * disables Apply again. Pages can find one another by title key through get.
 */
package preferences;

import app.window.BaseDialog;

import config.ConfigHost;
import config.SettingsPage;

import com.melsanex.platform.ui.draw.BaseSettings;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;

import ui.settings.ChartSettingsPage;
import ui.settings.ChartTemplatesPage;
import ui.settings.CustomToolsPage;
import ui.settings.StencilsPage;
import ui.settings.ToolGroupsPage;
import ui.settings.TradeHistoryPage;
import ui.settings.TradingHoursPage;

/**
 * The program's preferences: one settings page per topic, chosen from the list on the left. A page
 * is built when it is first shown; Apply and OK save the pages that were changed.
 */
public class PreferencesDialog extends BaseDialog implements ConfigHost
{
  /**
   * Kept in the same order as the list's items; get and apply walk it in that order.
   */
  final List<SettingsPage> pages = new ArrayList<>();
  final ListView<SettingsPage> list = new ListView<>();
  private final BorderPane body = new BorderPane();
  private final Button applyButton;

  public PreferencesDialog()
  {
    super(true);
    setTitle(getString("TITLE_PREFERENCES"));
    pages.add(new ChartSettingsPage(this));
    pages.add(new ChartTemplatesPage(this));
    pages.add(new CustomToolsPage(this));
    pages.add(new StencilsPage(this, new BaseSettings()));
    pages.add(new ToolGroupsPage(this));
    pages.add(new TradeHistoryPage(this));
    pages.add(new TradingHoursPage(this));
    list.getItems().setAll(pages);
    // Cells show the localized title of the page's key; an empty or null cell gets no text, so a
    // reused cell drops the title it showed before.
    list.setCellFactory(v -> new ListCell<SettingsPage>()
    {
      @Override
      protected void updateItem(SettingsPage page, boolean empty)
      {
        super.updateItem(page, empty);
        setText(empty || page == null ? null : getString(page.getTitleKey()));
      }
    });
    list.setPrefWidth(scale(180));
    // The new selection is null when the selection is cleared, which show ignores.
    list.getSelectionModel().selectedItemProperty().addListener((o, oldPage, page) -> show(page));
    body.setLeft(list);
    body.setPrefSize(scale(800), scale(520));
    setContent(body);
    applyButton = createButton("BTN_APPLY", e -> apply());
    // Stays disabled until some page calls onChanged.
    applyButton.setDisable(true);
    setButtons(new ButtonBase[] { createOkButton(e -> { apply(); closeDialog(false); }), applyButton, createCancelButton() });
    // Done last, after the listener and the body are in place, so selecting the first page builds
    // it and puts it in the centre at once.
    list.getSelectionModel().select(0);
  }

  private void show(SettingsPage page)
  {
    if (page == null) return;
    // Called on every selection, not only the first, and each selection wraps the page in a new
    // scroll pane.
    page.build();
    ScrollPane sp = new ScrollPane(page);
    sp.setFitToWidth(true);
    body.setCenter(sp);
  }

  /** Saves every page that was changed. */
  void apply()
  {
    for (SettingsPage p : pages) p.apply();
    applyButton.setDisable(true);
  }

  @Override
  public SettingsPage get(String titleKey)
  {
    // The first page whose title key matches is returned; with none, the result is null.
    for (SettingsPage p : pages) if (p.getTitleKey().equals(titleKey)) return p;
    return null;
  }

  @Override
  public void onChanged(SettingsPage page) { applyButton.setDisable(false); }
}
