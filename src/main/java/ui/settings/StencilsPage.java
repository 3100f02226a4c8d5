/*
 * Settings page that lists stencils in a table where they can be added, edited, deleted, hidden or
 * shown, and reordered. Table rows are clone() results of the registry's stencils, so changes go
 * to those objects until save hands the table contents to ComponentRegistry. isChanged compares
 * the table with the registry's list, and updateState keeps the toolbar in step with the
 * selection. Only custom stencils may be edited or deleted, while any stencil can be moved or have
 * its visibility toggled.
 */
package ui.settings;

import app.columns.ColumnSet;

import config.ConfigHost;
import config.SettingsPage;

import app.ui.fonts.UIUtil;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.fx.TableRowDragHandler;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.ui.draw.BaseSettings;
import com.melsanex.platform.ui.draw.component.ComponentRegistry;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class StencilsPage extends SettingsPage {
    private Button editButton;
    private Button deleteButton;
    private Button moveUpButton;
    private Button moveDownButton;
    private TableView stencilTable;
    private BaseSettings stencilStore;

    public StencilsPage(ConfigHost host, BaseSettings stencilStore) {
        super(host, "TITLE_STENCILS", "MSG_STENCILS");
        this.stencilStore = stencilStore;
    }

    @Override
    protected void buildContent() {
        ColumnSet cols =
                new ColumnSet(
                        createColumn("name", "LBL_STENCIL", 350),
                        createColumn("custom", "LBL_CUSTOM", 150, 0),
                        createColumn("visible", "LBL_VISIBLE", 100, 0));
        stencilTable = createTable(650, true);
        stencilTable.setTableMenuButtonVisible(false);
        GridPane.setVgrow(stencilTable, Priority.ALWAYS);

        cols.setTable(stencilTable);
        // Each selection change re-evaluates which toolbar buttons are enabled.
        stencilTable.getSelectionModel().selectedItemProperty().addListener((ev, oldV, item) -> {
            updateState();
        });

        // Setup double-click event for editing
        stencilTable.setOnMouseClicked(ev -> {
            // A double-click goes through editSelected, which ignores built-in stencils.
            if (ev.getClickCount() == 2) {
                editSelected();
            }
        });

        // Setup context menu
        stencilTable.setOnContextMenuRequested(ev -> {
            List<com.melsanex.platform.ui.draw.component.Stencil> sel = stencilTable.getSelectionModel().getSelectedItems();
            // No menu is shown without a selection.
            if (CollectionUtil.isEmpty(sel)) {
                return;
            }
            ContextMenu cm = new ContextMenu();
            if (canEditSelected()) {
                addMenuItem(cm, localize("LBL_EDIT"), e -> editSelected());
            }
            if (canDeleteSelected()) {
                addMenuItem(cm, localize("LBL_DELETE"), e -> deleteSelected());
            }
            addMenuItem(cm, localize("LBL_MOVE_UP"), e -> UIUtil.moveSelectedRowsUp(stencilTable));
            addMenuItem(cm, localize("LBL_MOVE_DOWN"), e -> UIUtil.moveSelectedRowsDown(stencilTable));
            // The hide/show choice follows the first selected stencil and is applied to all
            // selected stencils. For example, if the first is visible and the second hidden, the
            // menu offers Hide and both end up hidden.
            boolean visible = sel.get(0).isVisible();
            addMenuItem(
                    cm,
                    (visible ? localize("LBL_HIDE") : localize("LBL_MAKE_VISIBLE")),
                    e -> {
                        for (com.melsanex.platform.ui.draw.component.Stencil stencil :
                                sel) {
                            stencil.setVisible(!visible);
                        }
                    });
            UIUtil.showContextMenu(cm, ev);
        });

        // Rows can also be reordered by dragging.
        TableRowDragHandler trh = new TableRowDragHandler();
        trh.install(stencilTable);
        stencilTable.setOnKeyReleased(ev -> {
            // Delete and Enter act on key release, each guarded by the same checks that enable the
            // toolbar buttons.
            if (UIUtil.isDeleteKey(ev) && canDeleteSelected()) {
                deleteSelected();
            }
            if (UIUtil.matchesAnyKey(ev, KeyCode.ENTER) && canEditSelected()) {
                editSelected();
            }
        });
        Button addButton = createButton(
                Icon.PLUS,
                ev -> {
                    com.melsanex.platform.ui.draw.component.Stencil stencil = new com.melsanex.platform.ui.draw.component.Stencil();
                    // New stencils are marked custom so they stay editable and deletable. The
                    // stencil is appended only when the dialog was not cancelled.
                    stencil.setCustom(true);
                    StencilDialog dialog = new StencilDialog(stencil, stencilStore, true);
                    dialog.showAndWait();
                    if (dialog.isCancelled()) {
                        return;
                    }
                    stencilTable.getItems().add(stencil);
                });
        editButton = createButton(Icon.PENCIL, ev -> editSelected());

        deleteButton = createButton(Icon.DELETE, ev -> deleteSelected());
        moveUpButton = createButton(
                Icon.ARROW_UP, "TIP_MOVE_SELECTED_UP", ev -> UIUtil.moveSelectedRowsUp(stencilTable));
        moveDownButton = createButton(
                Icon.ARROW_DOWN,
                "TIP_MOVE_SELECTED_DOWN",
                ev -> UIUtil.moveSelectedRowsDown(stencilTable));

        addNode(new ToolBar(
                addButton,
                editButton,
                deleteButton,
                moveUpButton,
                moveDownButton));

        addNode(stencilTable);

        // Populate the table
        List list = new ArrayList();
        // Changes made on the page go to these clone() results, and only save passes them on to
        // the registry.
        for (com.melsanex.platform.ui.draw.component.Stencil stencil : (List<com.melsanex.platform.ui.draw.component.Stencil>)ComponentRegistry.getStencils()) {
            list.add(stencil.clone());
        }
        stencilTable.getItems().setAll(list);
    }

    @Override
    protected boolean isChanged() {
        // The table's rows are copied into a plain list and compared with the registry's stencils
        // through listEquals.
        return !CollectionUtil.listEquals(new ArrayList(stencilTable.getItems()), ComponentRegistry.getStencils());
    }

    @Override
    protected void save() {
        // The table order becomes the registry order, and ConfigOption.COMPONENT_PANEL is then
        // passed to AppSettings.
        ComponentRegistry.setStencils(new ArrayList(stencilTable.getItems()));
        AppSettings.setConfigOption(ConfigOption.COMPONENT_PANEL);
    }

    private void editSelected() {
        List<com.melsanex.platform.ui.draw.component.Stencil> sel = stencilTable.getSelectionModel().getSelectedItems();
        if (CollectionUtil.isEmpty(sel)) {
            return;
        }
        // Built-in stencils are not editable, and with several selected only the first is opened.
        if (!sel.get(0)
                .isCustom())
        {
            return;
        }
        // The dialog changes this row's object itself, and only when OK is pressed. The table is
        // not refreshed here.
        StencilDialog dialog = new StencilDialog(sel.get(0), stencilStore, false);
        dialog.showAndWait();
    }

    @Override
    public void updateState() {
        List sel = stencilTable.getSelectionModel().getSelectedItems();
        // Edit needs exactly one custom stencil, delete needs one or more that are all custom, and
        // moving needs any selection.
        editButton.setDisable(!canEditSelected());
        deleteButton.setDisable(!canDeleteSelected());
        moveUpButton.setDisable(sel.size() == 0);
        moveDownButton.setDisable(sel.size() == 0);
    }

    private boolean canEditSelected() {
        List<com.melsanex.platform.ui.draw.component.Stencil> sel = stencilTable.getSelectionModel().getSelectedItems();
        return (sel.size() == 1 && sel.get(0).isCustom());
    }

    private boolean canDeleteSelected() {
        List<com.melsanex.platform.ui.draw.component.Stencil> sel = stencilTable.getSelectionModel().getSelectedItems();
        // Delete is refused if any selected stencil is built-in.
        if (CollectionUtil.isEmpty(sel)) {
            return false;
        }
        for (com.melsanex.platform.ui.draw.component.Stencil tmp : sel) {
            if (!tmp.isCustom()) {
                return false;
            }
        }
        return true;
    }

    private void deleteSelected() {
        // The selection is copied because removing the rows changes the live selection list.
        List list = new ArrayList(stencilTable.getSelectionModel().getSelectedItems());
        String names = "";
        for (Object obj : list) {
            com.melsanex.platform.ui.draw.component.Stencil stencil = (com.melsanex.platform.ui.draw.component.Stencil) obj;
            // Names are joined with commas and no spaces, for example "A,B" for two stencils, for
            // the confirmation message.
            if (!CollectionUtil.isNullOrEmpty(names)) {
                names += ",";
            }
            names += stencil.getName();
        }
        if (!confirm("TITLE_DELETE_STENCIL", localize("MSG_DELETE_STENCIL", names))) {
            return;
        }
        stencilTable.getItems().removeAll(list);
    }
}
