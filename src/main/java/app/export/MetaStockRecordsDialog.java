package app.export;

import app.metastock.MetaStockRecord;
import app.window.BaseDialog;

import com.melsanex.common.Enums.Icon;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ListView;

/**
 * Lets the user choose which securities of a MetaStock database to import; all are chosen at
 * first. Skip All imports none of them and Cancel stops the whole import.
 */
class MetaStockRecordsDialog extends BaseDialog {
  private final ListView recordList;
  private boolean skipAll = false;

  MetaStockRecordsDialog(List<MetaStockRecord> records) {
    super(true);
    setTitle(translate("TITLE_CHOOSE_METASTOCK_RECORDS"));
    setIcon(Icon.IMPORT_DATA);
    setMessage("MSG_CHOOSE_METASTOCK_RECORDS", 450);
    recordList = createListView(450, 300, true);
    recordList.getItems().setAll(records);
    recordList.getSelectionModel().selectAll();
    setContent(recordList);
    setButtons(createOkButton(e -> closeDialog(false)), createButton("BTN_SKIP_ALL", e -> {
      skipAll = true;
      closeDialog(false);
    }), createCancelButton());
    setUpdater(() -> okButton.setDisable(recordList.getSelectionModel().getSelectedItems().isEmpty()));
  }

  boolean isSkipAll() { return skipAll; }

  List<MetaStockRecord> getSelectedRecords() {
    return new ArrayList<>(recordList.getSelectionModel().getSelectedItems());
  }
}
