package ui.settings;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.AnalysisSource;

import java.io.File;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;

/**
 * Edits an analysis source: a named directory analyses are loaded from, and saved to unless it is
 * read only. A given source is changed in place on OK; with none, OK makes a new one.
 */
public class AnalysisSourceDialog extends BaseDialog {
  private AnalysisSource source;

  public AnalysisSourceDialog(AnalysisSource source) {
    super(false);
    this.source = source;
    setTitle(translate(source == null ? "TITLE_ADD_ANALYSIS_SOURCE" : "TITLE_EDIT_ANALYSIS_SOURCE"));
    setIcon(source == null ? Icon.PLUS : Icon.PENCIL);

    TextField nameField = createTextField(source == null ? "" : source.getName(), 250, true);
    TextField dirField = createTextField(source == null || source.getDirectory() == null ? "" : source.getDirectory().getAbsolutePath(), 350, true);
    CheckBox readOnlyBox = createCheckBox("LBL_READ_ONLY", source != null && source.isReadOnly());
    var browseButton = createButton("BTN_BROWSE", e -> {
      DirectoryChooser chooser = new DirectoryChooser();
      File dir = new File(dirField.getText());
      if (dir.isDirectory()) chooser.setInitialDirectory(dir);
      dir = chooser.showDialog(this);
      if (dir != null) dirField.setText(dir.getAbsolutePath());
    });

    getGrid().addRow(0, createLabel("LBL_NAME"), nameField);
    getGrid().addRow(1, createLabel("LBL_DIRECTORY"), createRow(dirField, browseButton));
    getGrid().add(readOnlyBox, 1, 2);
    setContent(getGrid());

    setButtons(createOkButton(e -> {
      if (this.source == null) this.source = new AnalysisSource();
      this.source.setName(CollectionUtil.trim(nameField.getText()));
      this.source.setDirectory(new File(CollectionUtil.trim(dirField.getText())));
      this.source.setReadOnly(readOnlyBox.isSelected());
      closeDialog(false);
    }), createCancelButton());
    setUpdater(() -> okButton.setDisable(CollectionUtil.isBlank(nameField.getText()) || CollectionUtil.isBlank(dirField.getText())));
    setInitialFocus(nameField);
  }

  /** The edited or new source; null when a new one was cancelled */
  public AnalysisSource getSource() { return source; }
}
