/*
 * A search field and a list share one FilteredList over the given studies, and each edit of the
 * search text swaps that list's predicate. OK and a double click both close the dialog, after
 * which getStudies reads the selection. The protected constructor lets a subclass pass other
 * studies and its own title key.
 */
package dialogs;

import app.selsarix.StudyFactory;
import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.StudyInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;

/**
 * Picks studies to add: the supported studies by name, narrowed by the text typed in the search
 * field; several may be picked when the dialog allows it. A double click adds the one clicked.
 */
public class AddStudyDialog extends BaseDialog
{
  final TextField searchField;
  final ListView<StudyInfo> list;
  private final FilteredList<StudyInfo> shown;

  public AddStudyDialog(boolean multiple)
  {
    this(multiple, StudyFactory.getStudies(), "TITLE_ADD_STUDY");
  }

  protected AddStudyDialog(boolean multiple, List studies, String titleKey)
  {
    super(true);
    setTitle(getString(titleKey));
    setIcon(Icon.STUDY);
    // observableArrayList copies the passed list, so later changes to it do not reach the dialog.
    shown = new FilteredList<>(FXCollections.observableArrayList((List<StudyInfo>)studies));
    searchField = createTextField("", 300, false);
    searchField.setPromptText(getString("LBL_SEARCH"));
    searchField.textProperty().addListener((o, oldText, text) ->
    {
      // Both sides are lowercased with Locale.ROOT, so the match does not depend on the user's
      // locale; e.g. typing rsi matches a study named RSI Divergence, and an empty text lets every
      // study through.
      String s = CollectionUtil.trim(text).toLowerCase(Locale.ROOT);
      // String.valueOf turns a null name into the text null instead of throwing.
      shown.setPredicate(info -> s.isEmpty() || String.valueOf(info.getName()).toLowerCase(Locale.ROOT).contains(s));
    });
    list = new ListView<>(shown);
    list.setPrefSize(scale(300), scale(350));
    list.getSelectionModel().setSelectionMode(multiple ? SelectionMode.MULTIPLE : SelectionMode.SINGLE);
    list.setCellFactory(v -> new javafx.scene.control.ListCell<StudyInfo>()
    {
      @Override
      protected void updateItem(StudyInfo item, boolean empty)
      {
        super.updateItem(item, empty);
        // Cells are reused as the list scrolls or is filtered, so an empty cell must clear its
        // text or it would keep a stale study name.
        setText(empty || item == null ? null : item.getName());
      }
    });
    Button ok = createOkButton(e -> closeDialog(false));
    // The selection check keeps a double click with nothing selected from closing the dialog.
    list.setOnMouseClicked(e -> { if (UIUtil.isDoubleClick(e) && !list.getSelectionModel().isEmpty()) closeDialog(false); });
    setContent(createVBox(searchField, list));
    setButtons(new ButtonBase[] { ok, createCancelButton() });
    // The updater disables OK while the selection is empty.
    setUpdater(() -> ok.setDisable(list.getSelectionModel().isEmpty()));
    setInitialFocus(searchField);
  }

  /** The studies picked, in the list's order; empty when none. */
  public List<StudyInfo> getStudies() { return new ArrayList<>(list.getSelectionModel().getSelectedItems()); }
}
