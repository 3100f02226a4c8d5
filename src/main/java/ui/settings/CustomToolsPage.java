package ui.settings;

import config.ConfigHost;
import config.SettingsPage;

import com.melsanex.platform.common.AppSettings;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 * Settings page listing the custom tools, which the tool groups page offers beside the built-in
 * tools.
 */
public class CustomToolsPage extends SettingsPage {
  private ListView toolList;

  public CustomToolsPage(ConfigHost host) {
    super(host, "TITLE_CUSTOM_TOOLS", "MSG_CUSTOM_TOOLS");
  }

  @Override
  protected void buildContent() {
    toolList = createList(300, true);
    toolList.getItems().setAll(AppSettings.getDefaultCustomTools());
    GridPane.setVgrow(toolList, Priority.ALWAYS);
    addContent(toolList);
  }

  /** The tools shown on the page; the stored ones before it is built */
  public List getTools() {
    if (toolList == null) return AppSettings.getDefaultCustomTools();
    return new ArrayList(toolList.getItems());
  }
}
