package config;

import app.columns.Column;
import app.window.DialogHelper;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.ui.util.FXIcon;

import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import prefs.SettingsItem;

import javax.swing.SwingConstants;

/**
 * One page of the settings. The page builds its controls once (buildContent, or createControls in
 * the older pages), reads its values from the settings, and on save writes them back. Every edit
 * of a control refreshes the page's enabled states and tells the host, which asks hasChanges to
 * decide whether there is anything to apply. Controls are laid out as label/control rows of a
 * two-column grid.
 */
public abstract class SettingsPage extends GridPane implements DialogHelper {
  protected final ConfigHost host;
  private final String titleKey, messageKey;
  private boolean built = false;
  private int row = 0;

  protected SettingsPage(ConfigHost host, String titleKey, String messageKey) {
    this.host = host;
    this.titleKey = titleKey;
    this.messageKey = messageKey;
    setHgap(scale(10));
    setVgap(scale(5));
    setPadding(insets(10));
  }

  public String getTitleKey() { return titleKey; }
  public String getMessageKey() { return messageKey; }

  /**
   * Builds the controls the first time the page is shown, then watches every control on it so an
   * edit refreshes the enabled states and reaches the host.
   */
  public void build() {
    if (built) return;
    built = true;
    buildContent();
    watch(this);
    updateState();
  }

  protected void buildContent() { createControls(); }
  protected void createControls() {}

  /** Writes the page's values to the settings */
  protected void save() { applySettings(); }
  protected void applySettings() {}

  /** Saves the page when it was shown and something on it differs from the settings */
  public void apply() {
    if (built && hasChanges()) save();
  }

  /** True when a control differs from the stored value */
  protected boolean hasChanges() { return isChanged(); }
  protected boolean isChanged() { return false; }

  /** Enables and disables controls from the current values */
  public void updateState() { refreshEnabled(); }
  public void refreshEnabled() { updateControlStates(); }
  public void updateControlStates() {}

  /** An edit of the page: the enabled states are refreshed and the host told */
  @Override
  public void fireChanged() {
    updateState();
    if (host != null) host.onChanged(this);
  }

  protected void onSettingChanged() { fireChanged(); }

  private void watch(Node node) {
    ObservableValue value = null;
    if (node instanceof CheckBox) value = ((CheckBox)node).selectedProperty();
    else if (node instanceof ToggleButton) value = ((ToggleButton)node).selectedProperty();
    else if (node instanceof ComboBoxBase) value = ((ComboBoxBase)node).valueProperty();
    else if (node instanceof Spinner) value = ((Spinner)node).valueProperty();
    else if (node instanceof TextInputControl) value = ((TextInputControl)node).textProperty();
    else if (node instanceof ListView) value = ((ListView)node).getSelectionModel().selectedItemProperty();
    else if (node instanceof TableView) value = ((TableView)node).getSelectionModel().selectedItemProperty();
    if (value != null) {
      value.addListener((ob, o, n) -> fireChanged());
      return;
    }
    if (node instanceof Parent)
      for (Node child : ((Parent)node).getChildrenUnmodifiable()) watch(child);
  }

  // ---- layout

  /** A row with the label of the key (none for a blank key) and the control */
  protected void addRow(String labelKey, Node node) {
    if (!CollectionUtil.isBlank(labelKey)) add(createLabel(labelKey), 0, row);
    add(node, 1, row++);
  }

  /** A control across both columns */
  protected void addContent(Node node) {
    add(node, 0, row++, 2, 1);
    GridPane.setHgrow(node, Priority.ALWAYS);
  }

  protected void addNode(Node node) { addContent(node); }

  /** The items as two columns of label/control rows, the columns the gap apart */
  protected void layoutItems(List<SettingsItem> left, List<SettingsItem> right, int gap) {
    GridPane leftGrid = itemGrid(left), rightGrid = itemGrid(right);
    GridPane.setMargin(rightGrid, insets(0, 0, 0, gap));
    add(leftGrid, 0, row);
    add(rightGrid, 1, row++);
  }

  private GridPane itemGrid(List<SettingsItem> items) {
    GridPane grid = createGridPane();
    int r = 0;
    for (SettingsItem item : items) {
      if (!CollectionUtil.isBlank(item.getLabelKey())) grid.add(createLabel(item.getLabelKey()), 0, r);
      grid.add(item.getNode(), 1, r++);
    }
    return grid;
  }

  /** A label showing the text as it is, e.g. a unit after a spinner */
  protected Label createUnitLabel(String text) { return new Label(text); }

  protected Button createButton(FXIcon icon, EventHandler handler) { return createIconButton(icon, handler); }

  protected TableView createTable(int width, boolean multiple) {
    TableView table = createTable(multiple);
    table.setPrefWidth(scale(width));
    return table;
  }

  /** A left aligned text column */
  protected Column createColumn(String id, String labelKey, int width) {
    return createColumn(id, labelKey, width, SwingConstants.LEFT);
  }

  protected Column createColumn(String id, String labelKey, int width, int alignment) {
    return new Column(id, labelKey, width, alignment, Object.class);
  }

  protected int scaledSize(int size) { return scale(size); }

  @Override
  public void destroy() {}
}
