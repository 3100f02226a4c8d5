package app.window;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.GridPane;

/**
 * One tab of a settings dialog: it shows the settings, tells whether they were changed, applies
 * them, and can save them as the defaults or go back to the defaults.
 */
public class BasePanel extends ValidatedPane
{
  private final String titleKey;

  public BasePanel(String titleKey)
  {
    super(null);
    this.titleKey = titleKey;
  }

  /** The tab's title. */
  public String getTitle() { return getString(titleKey); }

  /** Puts the controls back to the settings' values. */
  public void reset() {}

  /** Puts the controls back to the default values. */
  public void resetToDefaults() {}

  public boolean isDirty() { return false; }
  public boolean differsFromDefaults() { return false; }
  public void saveAsDefault() {}
  public void applyChanges() {}

  /** Enables or disables the controls for the panel's state. */
  public void updateEnabledState() {}

  /** Lays the nodes out in columns of at most rows rows, top to bottom, then left to right. */
  public void fillGrid(GridPane grid, List nodes, int rows)
  {
    if (rows <= 0) rows = 1;
    for (int i = 0; i < nodes.size(); i++) grid.add((Node)nodes.get(i), i / rows, i % rows);
  }
}
