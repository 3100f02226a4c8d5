package chartdialogs;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.ui.draw.CompositeGraph;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextField;

/**
 * Saves a chart as a template under a name: the template keeps the saved chart, which applying it
 * rebuilds on another chart. A template of the same name is replaced after confirmation.
 */
public class SaveTemplateDialog extends BaseDialog
{
  final CompositeGraph graph;
  final TextField nameField;

  public SaveTemplateDialog(CompositeGraph graph)
  {
    super(false);
    this.graph = graph;
    setTitle(getString("TITLE_SAVE_TEMPLATE"));
    setIcon(Icon.SAVE_AS);
    nameField = createTextField("", 250, true);
    getGridPane().addRow(0, createLabel("LBL_NAME"), nameField);
    setContent(getGridPane());
    setButtons(new ButtonBase[] { createOkButton(e -> save()), createCancelButton() });
    setUpdater(() -> getOkButton().setDisable(CollectionUtil.isBlank(nameField.getText())));
  }

  void save()
  {
    String name = CollectionUtil.trim(nameField.getText());
    if (CollectionUtil.isBlank(name)) return;
    if (ChartTemplate.find(name) != null && !confirm("TITLE_REPLACE_TEMPLATE", localize("MSG_REPLACE_TEMPLATE", name))) return;
    ChartTemplate t = new ChartTemplate(name);
    t.setData(graph.toJson());
    ChartTemplate.register(t);
    ChartTemplate.saveAll();
    closeDialog(false);
  }
}
