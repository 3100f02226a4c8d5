package prefs;

import javafx.scene.Node;

/** One row of a settings page: a label key (none when null or blank) and its control. */
public class SettingsItem {
  private final String labelKey;
  private final Node node;

  public SettingsItem(String labelKey, Node node) {
    this.labelKey = labelKey;
    this.node = node;
  }

  public String getLabelKey() { return labelKey; }
  public Node getNode() { return node; }
}
