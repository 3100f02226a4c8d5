/*
 * Exports an execution report to an Excel .xls workbook at a path the user picks in this dialog.
 * The constructor proposes a default path, and the browse button can replace it through a save
 * chooser. The OK button calls writeWorkbook, which builds three sheets (metrics, trades,
 * executions) in memory and only then writes them to the file. The path lives only in the
 * non-editable text field, which the OK handler reads when it is clicked. A failed write leaves
 * the dialog open with an error message; a successful one closes it.
 */
package app.export;

import app.columns.MetricColumns;
import app.columns.TradeColumns;
import app.columns.TradeFields;
import app.columns.Column;
import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.BackTestType;
import com.melsanex.platform.databean.DataSettings;
import com.melsanex.platform.databean.ExecutionReport;
import com.melsanex.platform.databean.StrategyAnalysis;
import com.melsanex.platform.databean.StrategyMetric;
import com.melsanex.platform.databean.Trade;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.order_mgmt.Execution;
import com.melsanex.platform.ui.strategy_analysis.ExecutionRow;

import java.io.File;
import java.io.FileOutputStream;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

public class ExecutionReportDialog extends BaseDialog {
  
  /**
   * name becomes the file-name prefix; when it is empty the prefix is the strategy name from the
   * report's analysis model, which writeWorkbook reads anyway.
   */
  public ExecutionReportDialog(ExecutionReport report, String name) {
    super(UIUtil.getActiveStage());
    setTitle(getString("TITLE_EXPORT_EXEC_REPORT"));
    setMessage("MSG_EXPORT_EXEC_REPORT", 475);
    setIcon(Icon.EXPORT_EXCEL);
    
    setButtons(new ButtonBase[] {createOkButton(), createCancelButton()});
    
    Button brButton = createButton("BTN_BROWSE");
    TextField dtField = createTextField("", 400, false);
    // The field cannot be typed into and a click on it fires the browse button, so the path only
    // changes through the save chooser.
    dtField.setEditable(false);
    dtField.setOnMouseClicked(e -> brButton.fire());

    File dir = AppSettings.getLastDirectory();
    // Falls back to the desktop when no last directory was remembered or that directory has since
    // been deleted.
    if(dir==null || !dir.exists()) dir = Workspace.getDesktopDir();
    String fileName = name;
    if(CollectionUtil.isEmpty(fileName)) fileName = report.getAnalysis().getModel().getStrategyInfo().getName();
    // Colons in the formatted timestamp become dashes because colons are not allowed in Windows
    // file names; e.g. a time 14:05:30 becomes 14-05-30 in a name such as "<prefix> <date>
    // 14-05-30.xls".
    fileName += " " + CollectionUtil.replace(CollectionUtil.formatDateTime(System.currentTimeMillis()), ":", "-") + ".xls";
    dtField.setText(new File(dir, fileName).getAbsolutePath());

    HBox box = createHBox(new Node[] {createLabel("LBL_FILE"), dtField, brButton});
    box.setPadding(createInsets(5));
    setContent(box);

    brButton.setOnAction(e -> {
      File file = new File(dtField.getText());
      FileChooser fc = new FileChooser();
      // The chooser opens in the directory of the currently proposed path and starts with its file
      // name filled in.
      fc.setInitialDirectory(file.getParentFile());
      fc.setTitle(getString("TITLE_CHOOSE_DATA_FILE"));
      fc.getExtensionFilters().add(new ExtensionFilter(getString("MSG_XLS_FILES"), "*.xls", "*.XLS"));
      fc.setInitialFileName(file.getName());
      file = fc.showSaveDialog(this);
      // A null result means the chooser was cancelled, so the current path and the remembered
      // directory stay as they were.
      if(file==null) return;
      // Remembering the chosen directory makes later exports start there.
      AppSettings.setLastDirectory(file.getParentFile());
      dtField.setText(file.getAbsolutePath());
    });

    // The dialog closes only when the write succeeds; on failure it stays open and shows the error.
    okButton.setOnAction(e -> {
      // The path is read at click time, so it includes any change made through the browse button.
      File file = new File(dtField.getText());
      try {
        writeWorkbook(file, report);
      }
      catch(Exception ex) {
        ex.printStackTrace();
        showError("TITLE_E_EXPORT_DATA", ex.getMessage());
        return;
      }
      closeDialog(false);
    });

  }
  
  /**
   * Fills every sheet before the file is opened, so a failure while building the sheets never
   * creates or truncates the target. Any exception propagates to the OK handler, which shows it.
   */
  private void writeWorkbook(File file, ExecutionReport report) throws Exception {
    StrategyAnalysis analysis = report.getAnalysis();
    DataSettings dataSettings = analysis.getDataSettings();
    String strategyName = analysis.getModel().getStrategyInfo().getName();
    String barSize = dataSettings.getBarSize().toString();
    // For bar data other than price, the bar data kind is appended in parentheses after the bar
    // size text.
    if(dataSettings.getBarData() != BarData.PRICE) {
      barSize +=" (" + dataSettings.getBarData() + ")";
    }

    Workbook wb = new HSSFWorkbook();
    Sheet metricsSheet = wb.createSheet(getString("LBL_METRICS"));

    int curRowNum = 0;
    Row row = null;
    Cell cell = null;

    // Widths are in 1/256 of a character
    metricsSheet.setColumnWidth(0, 256 * 15);
    metricsSheet.setColumnWidth(1, 256 * 30);
    metricsSheet.setColumnWidth(2, 256 * 25);
    metricsSheet.setColumnWidth(3, 256 * 15);
    metricsSheet.setColumnWidth(4, 256 * 25);
    metricsSheet.setColumnWidth(5, 256 * 15);

    // The report type picks the layout of the info block. Backtest and optimize runs write four
    // rows of label/value pairs in columns 0-3. Walk-forward also writes the optimize-period
    // dates, so its block spans columns 0-5. Any other type writes no info block, which puts the
    // separator at row 0 and the metrics header at row 1.
    BackTestType type = report.getType();
    switch(type) {
    case OPTIMIZE:
    case BACKTEST:
      row = metricsSheet.createRow(curRowNum++);
      cell = row.createCell(0);
      cell.setCellValue(getString("LBL_STRATEGY"));
      cell = row.createCell(1);
      cell.setCellValue(strategyName);

      cell = row.createCell(2);
      cell.setCellValue(getString("LBL_START_DATE"));
      cell = row.createCell(3);
      cell.setCellValue(CollectionUtil.formatDate(report.getStartTime()));

      row = metricsSheet.createRow(curRowNum++);
      cell = row.createCell(0);
      cell.setCellValue(getString("LBL_TYPE"));
      cell = row.createCell(1);
      cell.setCellValue(report.getAnalysis().getType().toString());

      cell = row.createCell(2);
      cell.setCellValue(getString("LBL_END_DATE"));
      cell = row.createCell(3);
      cell.setCellValue(CollectionUtil.formatDate(report.getEndTime()));


      row = metricsSheet.createRow(curRowNum++);
      cell = row.createCell(0);
      cell.setCellValue(getString("LBL_SYMBOL"));
      cell = row.createCell(1);
      cell.setCellValue(report.getSymbol());

      cell = row.createCell(2);
      cell.setCellValue(getString("LBL_PARAMETERS"));
      cell = row.createCell(3);
      cell.setCellValue(report.getParameters());

      row = metricsSheet.createRow(curRowNum++);
      cell = row.createCell(0);
      cell.setCellValue(getString("LBL_BAR_SIZE"));
      cell = row.createCell(1);
      cell.setCellValue(barSize);
      break;

    case WALKFORWARD:
      row = metricsSheet.createRow(curRowNum++);
      cell = row.createCell(0);
      cell.setCellValue(getString("LBL_STRATEGY"));
      cell = row.createCell(1);
      cell.setCellValue(strategyName);

      cell = row.createCell(2);
      cell.setCellValue(getString("LBL_OPTIMIZE_START_DATE"));
      cell = row.createCell(3);
      cell.setCellValue(CollectionUtil.formatDate(report.getOptimizeStartTime()));

      cell = row.createCell(4);
      cell.setCellValue(getString("LBL_WF_START_DATE"));
      cell = row.createCell(5);
      cell.setCellValue(CollectionUtil.formatDate(report.getStartTime()));

      row = metricsSheet.createRow(curRowNum++);
      cell = row.createCell(0);
      cell.setCellValue(getString("LBL_TYPE"));
      cell = row.createCell(1);
      cell.setCellValue(report.getAnalysis().getType().toString());

      cell = row.createCell(2);
      cell.setCellValue(getString("LBL_OPTIMIZE_END_DATE"));
      cell = row.createCell(3);
      cell.setCellValue(CollectionUtil.formatDate(report.getOptimizeEndTime()));

      cell = row.createCell(4);
      cell.setCellValue(getString("LBL_WF_END_DATE"));
      cell = row.createCell(5);
      cell.setCellValue(CollectionUtil.formatDate(report.getEndTime()));


      // This is row 2, and the merged region below relies on that; adding or removing a row above
      // it would move the parameters cell away from the merge.
      row = metricsSheet.createRow(curRowNum++);
      cell = row.createCell(0);
      cell.setCellValue(getString("LBL_SYMBOL"));
      cell = row.createCell(1);
      cell.setCellValue(report.getSymbol());

      cell = row.createCell(2);
      cell.setCellValue(getString("LBL_PARAMETERS"));
      cell = row.createCell(3);
      cell.setCellValue(report.getParameters());
      // The parameters text spans the remaining columns of its row
      metricsSheet.addMergedRegion(new CellRangeAddress(2, 2, 3, 6));


      row = metricsSheet.createRow(curRowNum++);
      cell = row.createCell(0);
      cell.setCellValue(getString("LBL_BAR_SIZE"));
      cell = row.createCell(1);
      cell.setCellValue(barSize);
      break;

    default:
      break;
    }

    // Empty separator row
    row = metricsSheet.createRow(curRowNum++);

    // With an info block this is row 5 (info rows 0-3, separator at row 4). Label cell 0 is merged
    // with the empty cell 1, so the metric name gets both widths (15 + 30 characters).
    int headerRow = curRowNum;
    row = metricsSheet.createRow(curRowNum++);
    cell = row.createCell(0);
    cell.setCellValue(MetricColumns.METRIC.getLabel());
    cell = row.createCell(1);
    cell = row.createCell(2);
    cell.setCellValue(MetricColumns.ALL_TRADES.getLabel());
    cell = row.createCell(3);
    cell.setCellValue(MetricColumns.LONG_TRADES.getLabel());
    cell = row.createCell(4);
    cell.setCellValue(MetricColumns.SHORT_TRADES.getLabel());

    metricsSheet.addMergedRegion(new CellRangeAddress(headerRow, headerRow, 0, 1));

    // Each metric gets one row below the header, with the same merge of columns 0-1; headerRow is
    // reused here as the current row index. Values come from the metric's format method with one
    // key per column, in the same order as the header labels.
    for(StrategyMetric metric : report.getMetrics()) {
      headerRow = curRowNum;
      row = metricsSheet.createRow(curRowNum++);
      cell = row.createCell(0);
      cell.setCellValue(metric.format("metric"));
      cell = row.createCell(1);
      cell = row.createCell(2);
      cell.setCellValue(metric.format("allTrades"));
      cell = row.createCell(3);
      cell.setCellValue(metric.format("longTrades"));
      cell = row.createCell(4);
      cell.setCellValue(metric.format("shortTrades"));
      metricsSheet.addMergedRegion(new CellRangeAddress(headerRow, headerRow, 0, 1));
    }

    // The trades sheet has one header row of TradeFields labels, then one row per trade formatted
    // by each column's key, so headers and values line up by position.
    Sheet tradesSheet = wb.createSheet(getString("LBL_TRADES"));
    int curTradesRowNum = 0;

    Row tradeRow = tradesSheet.createRow(curTradesRowNum++);
    int cellNum = 0;
    for(Column col : TradeFields.ALL) {
      Cell headerCell = tradeRow.createCell(cellNum);
      headerCell.setCellValue(col.getLabel());
      // Each trades column is set to 15 characters wide.
      tradesSheet.setColumnWidth(cellNum++ , 256 * 15);
    }

    for(Trade trade : report.getTrades()) {
      tradeRow = tradesSheet.createRow(curTradesRowNum++);
      cellNum = 0;
      for(Column col : TradeFields.ALL) {
        Cell headerCell = tradeRow.createCell(cellNum++);
        headerCell.setCellValue(trade.format(col.getKey()));
      }
    }

    // The executions sheet uses TradeColumns. Each execution is wrapped in an ExecutionRow so it
    // can be formatted by column key the same way as a table row.
    Sheet execsSheet = wb.createSheet(getString("LBL_EXECUTIONS"));
    int curExecsRowNum = 0;

    Row execRow = execsSheet.createRow(curExecsRowNum++);
    cellNum = 0;
    for(Column col : TradeColumns.ALL) {
      Cell headerCell = execRow.createCell(cellNum);
      headerCell.setCellValue(col.getLabel());
      execsSheet.setColumnWidth(cellNum++, 256 * 15);
    }

    for(Execution exec : report.getExecutions()) {
    	ExecutionRow le = new ExecutionRow(exec);
      execRow = execsSheet.createRow(curExecsRowNum++);
      cellNum = 0;
      for(Column col : TradeColumns.ALL) {
        Cell headerCell = execRow.createCell(cellNum++);
        headerCell.setCellValue(le.format(col.getKey()));
      }
    }

    // Try-with-resources closes the stream, and the finally block closes the workbook even when
    // the write throws; the exception still reaches the OK handler.
    try(FileOutputStream out = new FileOutputStream(file)) {
      wb.write(out);
    }
    finally {
      wb.close();
    }

  }
}
