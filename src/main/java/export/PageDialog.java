package export;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.DockLayout;
import com.melsanex.platform.common.Enums.PageType;
import com.melsanex.platform.ui.console.DockableWindow;
import com.melsanex.platform.ui.console.dock.ChartDock;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/**
 * A console page's title, kind and layout: for a new page (no page given) or to change one. The
 * layout may be kept as it is, or the window's default layout chosen for the whole window.
 */
public class PageDialog extends BaseDialog
{
  final TextField titleField;
  final ComboBox<PageType> typeBox;
  final ComboBox<DockLayout> layoutBox;
  final CheckBox defaultBox;

  public PageDialog(DockableWindow owner, ChartDock page)
  {
    super(owner);
    setTitle(getString(page == null ? "TITLE_NEW_PAGE" : "TITLE_EDIT_PAGE"));
    titleField = createTextField(page == null ? "" : page.getTitle(), 250, true);
    typeBox = createComboBox(PageType.values(), page == null ? PageType.CHART : page.getContent());
    layoutBox = createComboBox(DockLayout.values(), page == null ? DockLayout.CHART3 : null);
    if (page != null) layoutBox.setValue(null); // no layout picked keeps the page's stations
    defaultBox = createCheckBox("LBL_DEFAULT_LAYOUT");
    defaultBox.setVisible(page != null);
    layoutBox.disableProperty().bind(defaultBox.selectedProperty());
    getGridPane().addRow(0, createLabel("LBL_TITLE"), titleField);
    getGridPane().addRow(1, createLabel("LBL_PAGE_TYPE"), typeBox);
    getGridPane().addRow(2, createLabel("LBL_LAYOUT"), layoutBox);
    getGridPane().add(defaultBox, 1, 3);
    setContent(getGridPane());
    setButtons(new ButtonBase[] { createOkButton(e -> closeDialog(false)), createCancelButton() });
    setUpdater(() -> getOkButton().setDisable(CollectionUtil.isBlank(titleField.getText())));
  }

  public String getPageTitle() { return CollectionUtil.trim(titleField.getText()); }
  public PageType getContent() { return typeBox.getValue(); }
  /** The layout chosen; null keeps the page's stations as they are. */
  public DockLayout getLayout() { return layoutBox.getValue(); }
  public boolean isDefaultLayout() { return defaultBox.isSelected(); }
}
