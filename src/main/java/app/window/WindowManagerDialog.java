/*
 * Lists open DecoratedStage windows by title. Show restores and raises each chosen window, and a
 * double click fires Show. Close closes the chosen windows and rebuilds the list. An updater
 * disables both buttons while nothing is selected.
 */
package app.window;

import app.ui.fonts.UIUtil;

import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

/**
 * Lists the program's open windows: the chosen ones can be brought to the front or closed.
 */
public class WindowManagerDialog extends BaseDialog
{
  private final ListView<Stage> list = createListView(350, 250, true);

  public WindowManagerDialog()
  {
    super(true);
    setTitle(getString("TITLE_WINDOW_MANAGER"));
    setMessage("MSG_WINDOW_MANAGER", 350);
    list.setCellFactory(lv -> new ListCell<Stage>() {
      @Override
      protected void updateItem(Stage s, boolean empty)
      {
        super.updateItem(s, empty);
        setText(empty || s == null ? "" : s.getTitle());
      }
    });
    // Clearing the iconified state before toFront also brings minimised windows back into view.
    Button show = createButton("BTN_SHOW", e -> { for (Stage s : list.getSelectionModel().getSelectedItems()) { s.setIconified(false); s.toFront(); } });
    // The refresh after closing drops the closed windows from the list.
    Button close = createButton("BTN_CLOSE_WINDOWS", e -> { for (Stage s : list.getSelectionModel().getSelectedItems()) s.close(); refresh(); });
    addDoubleClickHandler(list, e -> show.fire());
    setContent(createVBox(list, createButtonRow(show, close)));
    setButtons(createCloseButton());
    addUpdater(() -> {
      show.setDisable(list.getSelectionModel().isEmpty());
      close.setDisable(list.getSelectionModel().isEmpty());
    });
    refresh();
  }

  /** Lists the windows open now, other than this one. */
  public void refresh()
  {
    list.getItems().clear();
    // The list is rebuilt from scratch on each call, so repeated refreshes never duplicate
    // entries; the dialog itself is skipped.
    for (Object o : UIUtil.getStages()) if (o != this && o instanceof DecoratedStage) list.getItems().add((Stage)o);
  }
}
