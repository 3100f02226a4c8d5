package app.ui.settings;

import app.window.DialogHelper;

import com.melsanex.platform.ui.draw.CompositeGraph;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * One tab of the chart settings. Its controls are created once (createControls); each edit of one
 * of them refreshes the enabled states (updateControlStates). Apply writes the values to the chart
 * (applyToChart); save writes them to the application defaults as well (saveSettings).
 */
public abstract class SettingsTab extends Tab implements DialogHelper {
  protected final TabContext context;
  private final GridPane grid;
  private int row = 0;
  private boolean created = false;

  protected SettingsTab(TabContext context, String titleKey, String messageKey) {
    this.context = context;
    setText(translate(titleKey));
    setClosable(false);
    grid = createGridPane();
    setContent(new VBox(createMessageBox(messageKey, 500), grid));
  }

  public CompositeGraph getGraph() { return context.getGraph(); }

  /** Creates the controls the first time the tab is shown */
  public void build() {
    if (created) return;
    created = true;
    createControls();
    updateControlStates();
  }

  protected abstract void createControls();
  public void updateControlStates() {}
  protected void saveSettings() {}
  protected abstract void applyToChart();

  /** Applies the values to the chart, and with save also to the defaults */
  public void apply(boolean save) {
    if (!created) return;
    applyToChart();
    if (save) saveSettings();
  }

  // ---- controls: created here, placed by addRow or addGroup

  protected CheckBox addCheckBox(String key, boolean selected) {
    CheckBox box = createCheckBox(key, selected);
    box.selectedProperty().addListener((ob, o, n) -> updateControlStates());
    return box;
  }

  protected RadioButton addRadio(String key, boolean selected, ToggleGroup group) {
    RadioButton radio = new RadioButton(translate(key));
    radio.setToggleGroup(group);
    radio.setSelected(selected);
    radio.selectedProperty().addListener((ob, o, n) -> updateControlStates());
    return radio;
  }

  protected ComboBox addCombo(Object[] values, Object selected) {
    ComboBox combo = createComboBox(values, selected);
    combo.valueProperty().addListener((ob, o, n) -> updateControlStates());
    return combo;
  }

  protected void addSpacing(int top, int right, int bottom, int left) {
    grid.setPadding(insets(top, right, bottom, left));
  }

  protected void addRow(Node... nodes) {
    grid.addRow(row++, nodes);
  }

  /** The nodes in two columns, filled top to bottom, the columns the gap apart */
  protected void addGroup(List nodes, int gap) {
    GridPane group = createGridPane();
    group.setHgap(scale(gap));
    int rows = (nodes.size() + 1) / 2;
    for (int i = 0; i < nodes.size(); i++) group.add((Node)nodes.get(i), i / rows, i % rows);
    grid.add(group, 0, row++, 2, 1);
  }

  @Override
  public void destroy() {}
}
