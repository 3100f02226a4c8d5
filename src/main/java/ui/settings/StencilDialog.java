/*
 * Editor for one stencil with a name field and two lists: available draw tools on the left and the
 * stencil's members on the right. Buttons, double-clicks and drag reordering move tools between
 * and within the lists. The constructor gathers available registry components and tool presets,
 * resolves the stencil's stored names into tools, and removes those members from the available
 * side. List changes funnel into updateButtons, which enables each button only when it has a
 * selection to act on. Only the OK action writes back, setting the stencil's name and its ordered
 * component ids.
 */
package ui.settings;

import app.window.BaseDialog;

import app.ui.fonts.UIUtil;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.fx.ReorderableListHelper;
import com.melsanex.platform.ui.draw.BaseSettings;
import com.melsanex.platform.ui.draw.component.ComponentRegistry;
import com.melsanex.platform.ui.draw.component.DrawTool;
import com.melsanex.platform.ui.draw.component.ToolPreset;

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

/** This class is responsible for editing stencils defined in the settings dialog */
public class StencilDialog extends BaseDialog {
    private TextField nameField;
    private ListView availableList; // actions that are not in this group
    private ListView groupList; // actions in this group
    private Button addToGroupButton, removeFromGroupButton;
    private Button moveUpButton, moveDownButton;

    /** Create a new StencilDialog object */
    public StencilDialog(com.melsanex.platform.ui.draw.component.Stencil stencil, BaseSettings settings, boolean isNew) {
        super(false);

        // Set the title and icon
        setTitle(localize(isNew ? "TITLE_NEW_STENCIL_DIALOG" : "TITLE_EDIT_STENCIL_DIALOG", stencil.getName()));
        setIcon(Icon.TOOLS);
        setMessage(isNew ? "MSG_NEW_STENCIL_DIALOG" : "MSG_EDIT_STENCIL_DIALOG", 700);
        setIcon(isNew ? Icon.PLUS : Icon.PENCIL);
        addButtons(createOkButton(), createCancelButton());

        nameField = createTextField(stencil.getName(), 250, true);

        availableList = createActionList();
        groupList = createActionList();
        // Candidates are the registry components whose isAvailable is true, followed by tool
        // presets not already present by equals.
        List list = new ArrayList();
        for (DrawTool component : (List<DrawTool>)ComponentRegistry.getComponents()) {
            if (!component.isAvailable()) {
                continue;
            }
            list.add(component);
        }

        for (ToolPreset preset : settings.getToolPresets()) {
            if (!list.contains(preset)) {
                list.add(preset);
            }
        }
        // A null first entry sorts before and a null second entry sorts after. Otherwise
        // String.compareTo on display names decides, which is case-sensitive, so "Zeta" sorts
        // before "alpha".
        list.sort((Comparator<DrawTool>) (first, second) -> {
            if (first == null) {
                return -1;
            }
            if (second == null) {
                return 1;
            }

            return first.getDisplayName().compareTo(second.getDisplayName());
        });
        // This local shadows the field of the same name, which is why the field is reached as
        // this.groupList for the rest of the constructor.
        List groupList = new ArrayList();
        for (String name : stencil.getComponentNames()) {
            // Each stored name is looked up first as a registry component and then as a tool
            // preset id. Names matching neither, and tools no longer available, are dropped, so
            // they leave the stencil if OK is pressed.
            DrawTool comp = ComponentRegistry.getComponent(name);
            if (comp == null) {
                // check if it is a tool preset
                for (ToolPreset preset : settings.getToolPresets()) {
                    if (CollectionUtil.equals(preset.getId(), name)) {
                        comp = preset;
                        break;
                    }
                }
            }
            if (comp != null && comp.isAvailable()) {
                groupList.add(comp);
            }
        }
        // Members are taken out of the candidates so that no tool appears in both lists.
        list.removeAll(groupList);
        availableList.getItems().setAll(list);
        this.groupList.getItems().setAll(groupList);

        // Create buttons
        addToGroupButton = createIconButton(Icon.ARROW_RIGHT);
        removeFromGroupButton = createIconButton(Icon.ARROW_LEFT);
        moveUpButton = createIconButton(Icon.ARROW_UP);
        moveDownButton = createIconButton(Icon.ARROW_DOWN);

        // Setup the actions
        addToGroupButton.setOnAction(ev -> {
            // The selection is copied first because removing the items from the list changes the
            // live selection list.
            List<Object> tmp = new ArrayList(availableList.getSelectionModel().getSelectedItems());
            availableList.getItems().removeAll(tmp); // remove from available list
            availableList.getSelectionModel().clearSelection();
            int index = UIUtil.getFirstSelectedIndex(this.groupList);
            // No selection (-1) appends; a selected row, including the top one, inserts at that
            // row.
            if (index >= 0) {
                this.groupList.getItems().addAll(index, tmp); // add at the selected location
            } else {
                this.groupList.getItems().addAll(tmp); // add to the end
            }
            this.groupList.getSelectionModel().clearSelection();

            // retain the selection
            for (Object item : tmp) {
                this.groupList.getSelectionModel().select(item);
            }
            if (!tmp.isEmpty()) {
                // This scrolls so the first moved tool is in view, and is skipped when nothing was
                // selected.
                UIUtil.ensureVisible(this.groupList, tmp.get(0));
            }
            updateButtons();
        });
        removeFromGroupButton.setOnAction(ev -> {
            // The same copy-before-remove rule applies here. Removed tools are appended to the end
            // of the available list rather than put back in sorted order.
            List<Object> selected = new ArrayList(this.groupList.getSelectionModel().getSelectedItems());
            this.groupList.getItems().removeAll(selected); // remove from the group list
            this.groupList.getSelectionModel().clearSelection();
            availableList.getItems().addAll(selected); // add to the available list
            availableList.getSelectionModel().clearSelection();
            // retain the selection
            for (Object item : selected) // retain the selected items
            {
                availableList.getSelectionModel().select(item);
            }
            if (!selected.isEmpty()) {
                UIUtil.ensureVisible(availableList, selected.get(0));
            }
            updateButtons();
        });

        moveUpButton.setOnAction(ev -> {
            UIUtil.moveSelectedUp(this.groupList);
            updateButtons();
        });
        moveDownButton.setOnAction(ev -> {
            UIUtil.moveSelectedDown(this.groupList);
            updateButtons();
        });

        // Handle doubleclick's
        addDoubleClickHandler(availableList, ev -> addToGroupButton.fire());
        addDoubleClickHandler(this.groupList, ev -> removeFromGroupButton.fire());

        // Lay out the content
        GridPane grid = getContentGrid();
        int row = 0;
        // The name field sits in grid row 0, and the row counter then points at the row for the
        // list area.
        grid.addRow(row++, createLabel("LBL_NAME"), nameField);

        VBox midButtons = createVBox(addToGroupButton, removeFromGroupButton);
        midButtons.setAlignment(Pos.CENTER);
        VBox rightButtons = createVBox(moveUpButton, moveDownButton);
        rightButtons.setAlignment(Pos.CENTER);

        VBox.setVgrow(availableList, Priority.ALWAYS);
        VBox.setVgrow(this.groupList, Priority.ALWAYS);
        VBox leftPane = createVBox(createLabel("LBL_AVAILABLE_ACTIONS"), availableList);

        VBox rightPane = createVBox(createLabel("LBL_TOOL_GROUP_ACTIONS"), this.groupList);

        HBox.setHgrow(leftPane, Priority.ALWAYS);
        HBox.setHgrow(rightPane, Priority.ALWAYS);

        // The layout is the available pane, the add/remove buttons, the group pane and the up/down
        // buttons. Both panes take any extra width.
        HBox innerPane = createHBox(leftPane, midButtons, rightPane, rightButtons);
        innerPane.setAlignment(Pos.CENTER);
        innerPane.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(innerPane, Priority.ALWAYS);

        VBox box = createVBox(innerPane);
        box.setAlignment(Pos.CENTER);
        GridPane.setHgrow(box, Priority.ALWAYS);
        GridPane.setVgrow(box, Priority.ALWAYS);

        // The list area spans four columns below the name and, with the grow settings above,
        // absorbs any extra dialog space.
        grid.add(box, 0, row, 4, 1);
        setContent(grid);

        // Perform on accept
        okButton.setOnAction(ev -> {
            // The text goes through trimToNull before it becomes the stencil's name.
            stencil.setName(CollectionUtil.trimToNull(nameField.getText()));
            List comps = new ArrayList();
            // Members are saved as ids in their displayed order, so reordering with the arrows or
            // by dragging changes the stored order.
            for (Object o : this.groupList.getItems()) {
                DrawTool comp = (DrawTool) o;
                comps.add(comp.getId());
            }
            stencil.setComponents(comps);
            setAccepted(false);
        });

        setInitialFocus(nameField);
    }

    @Override
    public void updateState() {
        super.updateState();
    }

    /** Moving needs a selection on the side it moves from; reordering a selection in the group. */
    private void updateButtons() {
        // The lists are built, and may report selections, before the buttons exist.
        if (moveDownButton == null) {
            return;
        }
        // Add needs a selection in the available list, while remove and both move buttons need a
        // selection in the group list.
        boolean groupSelected = !groupList.getSelectionModel().getSelectedItems().isEmpty();
        addToGroupButton.setDisable(availableList.getSelectionModel().getSelectedItems().isEmpty());
        removeFromGroupButton.setDisable(!groupSelected);
        moveUpButton.setDisable(!groupSelected);
        moveDownButton.setDisable(!groupSelected);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Both lists are built here, each with its own ReorderableListHelper. The helper reports
     * selection changes to updateButtons and renders rows with StencilListCell.
     */
    private ListView createActionList() {
        ListView list = createListView(300, 400, true);
        ReorderableListHelper rlh = new ReorderableListHelper((oldSelection, newSelection) -> {
            updateButtons();
        }, lv -> new StencilListCell(this));
        rlh.install(list);
        list.setMaxWidth(Double.MAX_VALUE);
        return list;
    }
}
