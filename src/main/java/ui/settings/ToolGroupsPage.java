/*
 * Settings page that lists tool groups, lets the user add, edit, delete and drag-reorder them, and
 * writes the list to AppSettings on save. The list holds clones of the stored groups, so dialog
 * edits stay local until save replaces the stored list and persists TOOL_GROUPS. hasChanges
 * compares the list with the stored groups.
 */
package ui.settings;

import config.ConfigHost;
import config.SettingsPage;
import app.ui.fonts.UIUtil;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.fx.ReorderableListHelper;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.databean.ToolGroup;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class ToolGroupsPage extends SettingsPage {
  private ListView groupList;
  private Button editButton, addButton, deleteButton;

  public ToolGroupsPage(ConfigHost owner) {
    super(owner, "TITLE_TOOL_GROUPS", "MSG_TOOL_GROUPS");
  }

  @Override
  protected void buildContent() {
    addButton = createButton(Icon.PLUS, e->{
      // Takes custom tools from the custom tools page when the host has one, so unsaved custom
      // tools can be picked. Otherwise it falls back to AppSettings' default custom tools.
      CustomToolsPage ctp = (CustomToolsPage)host.get("TITLE_CUSTOM_TOOLS");
      ToolGroupDialog dialog = new ToolGroupDialog(ctp==null ? AppSettings.getDefaultCustomTools():ctp.getTools(), null);
      dialog.showAndWait();
      if (dialog.isCancelled() || dialog.getToolGroup() == null) return;

      groupList.getItems().add(dialog.getToolGroup());
      fireChanged();
    });
    editButton = createButton(Icon.PENCIL, e->{
      ToolGroup tg = (ToolGroup)groupList.getSelectionModel().getSelectedItem();
      if (tg == null) return;
      CustomToolsPage ctp = (CustomToolsPage)host.get("TITLE_CUSTOM_TOOLS");
      ToolGroupDialog dialog = new ToolGroupDialog(ctp==null ? AppSettings.getDefaultCustomTools():ctp.getTools(), tg);
      dialog.showAndWait();
      // The dialog changed the selected group in place, so the list only needs repainting.
      if (dialog.isCancelled()) return;
      UIUtil.refreshList(groupList);
      fireChanged();
    });
    deleteButton = createButton(Icon.DELETE, e->{
      groupList.getItems().removeAll(groupList.getSelectionModel().getSelectedItems());
      fireChanged();
    });

    ToolBar controlBar = new ToolBar(addButton, editButton, deleteButton);
    addContent(controlBar);

    groupList = createList(300, true);
    ReorderableListHelper helper = new ReorderableListHelper((ov,nv)->{
      fireChanged();
    }, lv -> new ToolGroupCell(this));
    helper.install(groupList);
    // Null entries are skipped, and each group is cloned so the stored one is untouched until
    // save.
    for(ToolGroup group : (List<ToolGroup>)AppSettings.getToolGroups()) {
      if (group == null) continue;
      groupList.getItems().add(group.clone());
    }
    setMouseClickHandler(groupList, e -> editButton.fire());
    GridPane.setVgrow(groupList, Priority.ALWAYS);
    addContent(groupList);
  }

  @Override
  public void refreshEnabled() {
    // Edit needs exactly one selected group; delete needs at least one.
    int size = groupList.getSelectionModel().getSelectedItems().size();
    addButton.setDisable(false);
    editButton.setDisable(size != 1);
    deleteButton.setDisable(size == 0);
  }

  @Override
  protected void save() {
    List list = new ArrayList();
    for (Object obj : groupList.getItems()) {
      ToolGroup group = (ToolGroup)obj;
      if (group == null) continue;
      list.add(group);
    }
    AppSettings.setToolGroups(list);
    AppSettings.saveOption(ConfigOption.TOOL_GROUPS);
  }

  @Override
  protected boolean hasChanges() {
    List list = AppSettings.getToolGroups();
    // Any difference between the stored groups and the list, as judged by
    // CollectionUtil.sameContents, counts as a pending change.
    return !CollectionUtil.sameContents(list, groupList.getItems());
  }

  public List getGroups() {
    // Before buildContent runs the list does not exist, so the stored groups are returned. After
    // that, a copy of the current, possibly unsaved, list is returned.
    if (groupList == null) return AppSettings.getToolGroups();
    return new ArrayList(groupList.getItems());
  }
}
