/*
 * Lists the registered chart templates and renames, deletes or reorders the selected one. After
 * each change, save writes every template through ChartTemplate.saveAll and reloads the list from
 * ChartTemplate.getAll, so the list shows the registry's order. The updater enables each button
 * only when its action can apply to the current selection.
 */
package chartdialogs;

import app.ui.settings.RenameTemplateDialog;
import app.window.BaseDialog;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.ChartTemplate;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;

/**
 * The chart templates in menu order (the first nine have shortcuts): renamed, deleted or moved up
 * and down; the changes are saved as they are made.
 */
public class TemplateManagerDialog extends BaseDialog
{
  final ListView<ChartTemplate> list;

  public TemplateManagerDialog()
  {
    super(false);
    setTitle(getString("TITLE_MANAGE_TEMPLATES"));
    setIcon(Icon.MANAGE);
    list = createListView(300, 250, false);
    refreshList();
    Button rename = createButton("BTN_RENAME", e ->
    {
      ChartTemplate t = list.getSelectionModel().getSelectedItem();
      if (t == null) return;
      RenameTemplateDialog d = new RenameTemplateDialog(t);
      d.showAndWait();
      // The change is written only when the rename dialog was not cancelled.
      if (!d.isCancelled()) save();
    });
    Button delete = createButton("BTN_DELETE", e ->
    {
      ChartTemplate t = list.getSelectionModel().getSelectedItem();
      if (t == null || !confirm("TITLE_DELETE_TEMPLATE", localize("MSG_DELETE_TEMPLATE", t.getName()))) return;
      ChartTemplate.remove(t.getName());
      save();
    });
    Button up = createButton("BTN_MOVE_UP", e -> move(-1));
    Button down = createButton("BTN_MOVE_DOWN", e -> move(1));
    setContent(list);
    setButtons(new ButtonBase[] { rename, delete, up, down, createCloseButton() });
    setUpdater(() ->
    {
      int i = list.getSelectionModel().getSelectedIndex();
      rename.setDisable(i < 0);
      delete.setDisable(i < 0);
      // Up needs a selection below the first row. Down needs a selection above the last row, so a
      // list of one template disables both.
      up.setDisable(i <= 0);
      down.setDisable(i < 0 || i >= list.getItems().size() - 1);
    });
  }

  void move(int by)
  {
    int i = list.getSelectionModel().getSelectedIndex();
    int j = i + by;
    // With three templates, moving the last one up gives i 2 and j 1; a j outside 0 to 2 returns
    // without a change.
    if (i < 0 || j < 0 || j >= list.getItems().size()) return;
    List<ChartTemplate> order = new ArrayList<>(list.getItems());
    // Removing index i and inserting at j swaps the two neighbours, and setAll then makes this
    // copy the registry's order.
    order.add(j, order.remove(i));
    ChartTemplate.setAll(order);
    save();
    // Selecting j again after the reload keeps the moved template selected, so repeated clicks
    // keep moving it.
    list.getSelectionModel().select(j);
  }

  private void save()
  {
    ChartTemplate.saveAll();
    refreshList();
  }

  private void refreshList() { list.getItems().setAll(ChartTemplate.getAll()); }
}
