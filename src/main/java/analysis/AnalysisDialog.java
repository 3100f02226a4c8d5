package analysis;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.databean.AnalysisDirectory;

import javafx.scene.control.TextField;

/**
 * Imports an analysis read from a file: under the name typed (one the instrument's analyses do not
 * have yet), it is saved with the instrument's analyses and a chart of the instrument is opened.
 */
public class AnalysisDialog extends BaseDialog
{
  private final TextField nameField;

  public AnalysisDialog(Analysis analysis)
  {
    super(false);
    setTitle(translate("TITLE_IMPORT_ANALYSIS", analysis.getInstrument().getSymbolDisplay()));
    setIcon(Icon.CHART);
    setMessage("MSG_IMPORT_ANALYSIS", 400);
    nameField = createTextField(CollectionUtil.trim(analysis.getName()), 300, true);
    setContent(createRow(createLabel("LBL_NAME"), nameField));
    setButtons(createOkButton(e -> {
      analysis.setName(getName());
      try {
        AnalysisDirectory.write(analysis, true);
        GlobalActions.newChartForInstrument(analysis.getInstrument(), analysis.getName());
        closeDialog(false);
      }
      catch (Exception ex) {
        showError("TITLE_IMPORT_ANALYSIS", ex.getMessage());
      }
    }), createCancelButton());
    setUpdater(() -> okButton.setDisable(CollectionUtil.isBlank(getName())
        || AnalysisDirectory.getNames(analysis.getInstrument()).contains(getName())));
    setInitialFocus(nameField);
  }

  /** The trimmed name typed. */
  public String getName() { return CollectionUtil.trim(nameField.getText()); }
}
