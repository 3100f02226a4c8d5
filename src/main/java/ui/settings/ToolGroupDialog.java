/*
 * Dialog that builds or edits a tool group by moving actions between an available list and an
 * ordered group list. The constructor fills both lists and wires the arrow, move and separator
 * buttons, each of which rearranges items and calls fireChanged. Only the OK handler writes back:
 * it creates a ToolGroup when none was passed, or else changes the passed one in place. Callers
 * read the result through getToolGroup after the dialog closes.
 */
package ui.settings;

import action.ActionItem;
import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.fx.ReorderableListHelper;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.Tool;
import com.melsanex.platform.databean.CustomTool;
import com.melsanex.platform.databean.ToolGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ToolGroupDialog extends BaseDialog {
  private TextField nameField;
  private ListView availableList, groupList;
  private Button addButton, removeButton, moveUpButton, moveDownButton, separatorButton;
  private ToolGroup toolGroup;

  /**
   * A null toolGroup means add mode, which picks the add title and plus icon. customTools supplies
   * the custom tools offered alongside the built-in toolbar tools.
   */
  public ToolGroupDialog(List customTools, ToolGroup toolGroup) {
    super(false);
    setTitle(translate(toolGroup == null ? "TITLE_ADD_TOOL_GROUP" : "TITLE_EDIT_TOOL_GROUP"));
    setIcon(toolGroup == null ? Icon.PLUS : Icon.PENCIL);
    setMessage("MSG_TOOL_GROUP_DIALOG", 700);
    addButtons(createOkButton(), createCancelButton());
    this.toolGroup = toolGroup;

    nameField = createTextField(toolGroup == null ? "" : toolGroup.getName(), 250, true);
    availableList = createItemList();
    groupList = createItemList();

    List available = new ArrayList();
    // Only allowed built-in toolbar tools and allowed custom tools are offered.
    for(ActionItem a : (List<ActionItem>)Tool.getToolBarTools()) if(a.isAllowed()) available.add(a);
    for(CustomTool ct : (List<CustomTool>)customTools) if(ct.isAllowed()) available.add(ct);
    // Sorts by display name; null entries go to the front.
    available.sort((Comparator<ActionItem>)(ai1, ai2) -> {
      if(ai1==null) return -1;
      if(ai2==null) return 1;
      return ai1.getName().compareTo(ai2.getName());
    });
    List selected = new ArrayList();
    // Stored ids are resolved back to actions. Ids that no longer resolve, or whose action is not
    // allowed, are dropped here, so pressing OK removes them from the group.
    if (toolGroup != null) {
      for(String id : (List<String>)toolGroup.getActionIds()) {
        ActionItem ai = BarSizeUtil.findAction(id);
        if (ai != null && ai.isAllowed()) selected.add(ai);
      }
    }
    // Removes actions already in the group from the available side, matched by equals, so an
    // action is not listed on both sides.
    available.removeAll(selected);
    availableList.getItems().setAll(available);
    groupList.getItems().setAll(selected);

    addButton = createIconButton(Icon.ARROW_RIGHT);
    removeButton = createIconButton(Icon.ARROW_LEFT);
    moveUpButton = createIconButton(Icon.ARROW_UP);
    moveDownButton = createIconButton(Icon.ARROW_DOWN);
    separatorButton = createIconButton(Icon.SEPARATOR);

    // Moves the selected available actions into the group, then selects them there and scrolls to
    // the first one so the user sees where they landed.
    addButton.setOnAction(e -> {
      List toMove = new ArrayList(availableList.getSelectionModel().getSelectedItems());
      availableList.getItems().removeAll(toMove);
      availableList.getSelectionModel().clearSelection();
      int pos = UIUtil.getFirstSelectedIndex(groupList);
      // Inserts before the first selected group item. No selection (negative) falls through to
      // appending at the end.
      if (pos >= 0) groupList.getItems().addAll(pos, toMove);
      else    groupList.getItems().addAll(toMove);
      groupList.getSelectionModel().clearSelection();
      for(Object obj : toMove) groupList.getSelectionModel().select(obj);
      if (!toMove.isEmpty()) UIUtil.ensureVisible(groupList, toMove.get(0));
      fireChanged();
    });
    // Moves the selected group items to the end of the available list without resorting it, and
    // selects them there.
    removeButton.setOnAction(e -> {
      List toRemove = new ArrayList(groupList.getSelectionModel().getSelectedItems());
      groupList.getItems().removeAll(toRemove);
      groupList.getSelectionModel().clearSelection();
      availableList.getItems().addAll(toRemove);
      availableList.getSelectionModel().clearSelection();
      for(Object obj : toRemove) availableList.getSelectionModel().select(obj);
      if (!toRemove.isEmpty()) UIUtil.ensureVisible(availableList, toRemove.get(0));
      fireChanged();
    });
    moveUpButton.setOnAction(e -> {
      UIUtil.moveSelectedUp(groupList);
      fireChanged();
    });
    moveDownButton.setOnAction(e -> {
      UIUtil.moveSelectedDown(groupList);
      fireChanged();
    });
    // Separators may repeat. One is inserted above the selection model's selected index, not the
    // first selected row as with add, or appended when nothing is selected.
    separatorButton.setOnAction(e -> {
      int pos = groupList.getSelectionModel().getSelectedIndex();
      if (pos < 0) groupList.getItems().add(Action.TB_SEPARATOR);
      else groupList.getItems().add(pos, Action.TB_SEPARATOR);
      fireChanged();
    });

    // Clicks handled by setMouseClickHandler act like the arrow buttons, sending items to the
    // opposite list.
    setMouseClickHandler(availableList, e-> addButton.fire());
    setMouseClickHandler(groupList, e-> removeButton.fire());

    GridPane root = createGridPane();
    root.addRow(0, createLabel("LBL_NAME"), nameField);

    VBox buttonBox = createVBox(addButton, removeButton);
    buttonBox.setAlignment(Pos.CENTER);
    VBox moveBox = createVBox(moveUpButton, moveDownButton, separatorButton);
    moveBox.setAlignment(Pos.CENTER);

    VBox.setVgrow(availableList, Priority.ALWAYS);
    VBox.setVgrow(groupList, Priority.ALWAYS);
    VBox available2 = createVBox(createLabel("LBL_AVAILABLE_ACTIONS"), availableList);
    VBox group2 = createVBox(createLabel("LBL_TOOL_GROUP_ACTIONS"), groupList);
    HBox.setHgrow(available2, Priority.ALWAYS);
    HBox.setHgrow(group2, Priority.ALWAYS);
    HBox doubleLists = createHBox(available2, buttonBox, group2, moveBox);
    doubleLists.setAlignment(Pos.CENTER);
    doubleLists.setMaxWidth(Double.MAX_VALUE);
    VBox.setVgrow(doubleLists, Priority.ALWAYS);
    VBox contents = createVBox(doubleLists);
    contents.setAlignment(Pos.CENTER);
    GridPane.setHgrow(contents, Priority.ALWAYS);
    GridPane.setVgrow(contents, Priority.ALWAYS);

    root.add(contents, 0, 1, 4, 1);
    setContent(root);

    // A new group gets an id made of "tool_group;" plus a random id. The ids are collected from
    // every group list entry in display order, so that order becomes the group's order.
    okButton.setOnAction(e -> {
      if (this.toolGroup == null) this.toolGroup = new ToolGroup("tool_group;" + CollectionUtil.randomId());
      this.toolGroup.setName(CollectionUtil.cleanName(nameField.getText()));
      List actionIds = new ArrayList();
      for(Object obj : groupList.getItems()) {
        ActionItem ai = (ActionItem)obj;
        actionIds.add(ai.getId());
      }
      this.toolGroup.setActionIds(actionIds);
      closeDialog(false);
    });

    setInitialFocus(nameField);
  }

  /**
   * Null after cancelling in add mode. In edit mode it returns the instance passed in, which is
   * changed only if OK was pressed.
   */
  public ToolGroup getToolGroup() {
    return toolGroup;
  }

  @Override
  public void refreshEnabled() {
    super.refreshEnabled();
  }

  @Override
  public void destroy() {
    super.destroy();
  }

  /**
   * Both lists share this setup: drag reordering through ReorderableListHelper, whose callback
   * marks the dialog changed, and rendering through ToolActionCell.
   */
  private ListView createItemList() {
    ListView list = createList(300, 400, true);
    ReorderableListHelper helper = new ReorderableListHelper((ov,nv)->{
      fireChanged();
    }, lv -> new ToolActionCell(this));
    helper.install(list);
    list.setMaxWidth(Double.MAX_VALUE);
    return list;
  }
}
