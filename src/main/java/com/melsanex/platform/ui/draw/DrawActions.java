/*
 * Static actions behind chart menu and toolbar commands: printing and saving a chart as PNG,
 * toggling the volume study, clearing cached data, exporting and importing analysis files, and
 * editing the drawn figures. Most figure edits follow one pattern: the graph's data model is held
 * in beginUpdate/endUpdate, an UndoState is taken before the change and ended after it, and then
 * pushed onto that model. Cut, copy and paste share the static observable clipboard. Long work
 * such as clearing data or removing strategies runs as a CommonContext task, and layout and
 * selection refreshes go back to the FX thread.
 */
package com.melsanex.platform.ui.draw;

import app.alert.AlertEditor;
import analysis.AnalysisDialog;
import app.chart.Chart;
import app.config.ComponentSettings;
import config.GraphSettings;
import app.config.RatioEntry;
import app.config.RatioSettings;
import app.config.StudyConfig;
import app.chart2.PriceGraph;
import app.chart2.StudyGraph;
import app.chart2.ValueSource;
import studysettings.StudySettingsWindow;
import app.selsarix.FigureBase;
import studies.StrategyStudy;
import app.selsarix.StudyFactory;
import app.selsarix.StudyWrapper;
import app.selsarix.StudyWrapper2;
import app.ui.fonts.LineFigure;
import app.ui.fonts.UIUtil;
import app.wave.WaveFigure;
import app.window.DecoratedStage;
import app.window.DialogHelper;

import com.melsanex.platform.databean.DataBean;
import app.config.DataModel;

import com.melsanex.platform.ui.draw.Undo.UndoState;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.component.DrawComponent;
import com.melsanex.platform.ui.draw.component.FeatureComponent;
import com.melsanex.platform.ui.draw.component.RatioComponent;
import com.melsanex.platform.ui.draw.component.graph.AlertFigure;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.stage.FileChooser;
import javafx.stage.Window;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;
import javax.swing.filechooser.FileSystemView;

import app.geometry.GeometryUtils;
import app.util.JsonText;
import com.melsanex.platform.common.xml.XmlUtil;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class DrawActions {
  static String localize(String key, Object... args) { return BarSizeUtil.localize(key, args); }

  /**
   * Returns the live clipboard list itself, so callers see later setClipboard changes and can
   * register listeners on it.
   */
  public static List getClipboard()
  {
    return clipboard;
  }

  /**
   * setAll replaces the whole content in one list change, so observers get one notification and
   * the previous copy is dropped even if the new list is smaller.
   */
  public static void setClipboard(List clipboard)
  {
    DrawActions.clipboard.setAll(clipboard);
  }

  /** Observed, so Paste is enabled once something is copied */
  private static javafx.collections.ObservableList clipboard = javafx.collections.FXCollections.observableArrayList();


  /**
   * Shows the system print dialog for the chart and prints a landscape, high-quality image of it,
   * with a printable area starting 0.2 inch in and measuring 8.1 by 10.6 inches; the job is named
   * after the tab title.
   */
  public static void print2(final CompositeGraph chart) {
    if (chart == null) return;
    PrintRequestAttributeSet printAttributes = new HashPrintRequestAttributeSet();
    printAttributes.add(OrientationRequested.LANDSCAPE);
    printAttributes.add(PrintQuality.HIGH);
    printAttributes.add(new MediaPrintableArea(0.2f, 0.2f, 8.1f, 10.6f, MediaPrintableArea.INCH));
    printAttributes.add(new JobName(chart.getTabTitle(), java.util.Locale.ENGLISH));
    final DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
    // Null flavor and attributes ask for every print service; with none installed the user is
    // warned and nothing else happens.
    final PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
    if (services == null || services.length == 0) { ((DialogHelper)chart).getStage().showWarningMessage("TITLE_NO_PRINT_SERVICES", "MSG_NO_PRINT_SERVICES"); return; }

    PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
    final Window window = chart.getScene().getWindow();
    // Places the dialog about 200 pixels up and left of the window centre, clamped to stay inside:
    // a window at x=100 with width 300 gives 100+150-200=50, which is left of 100 and so becomes
    // 110.
    double x = window.getX() + window.getWidth()/2 - 200;
    double y = window.getY() + window.getHeight()/2 - 200;
    if (x < window.getX()) x = window.getX() + 10;
    if (y < window.getY()) y = window.getY() + 10;
    PrintService service = ServiceUI.printDialog(null, (int)x, (int)y, services, defaultService, null, printAttributes);
    // A null service means the dialog was cancelled.
    if (service == null) return;

    try {
      // The image is rendered only after a printer was chosen; any failure while rendering or
      // printing is shown as a warning carrying the exception message.
      BufferedImage image = chart.getAsImage2();
      final SimpleDoc doc = new SimpleDoc(new ImagePrintable(image), flavor, null);
      final DocPrintJob job = service.createPrintJob();
      job.print(doc, printAttributes);
    } catch (Exception ex) { ((DialogHelper)chart).getStage().showWarningMessage("TITLE_PRINT_ERROR", ex.getMessage()); }
  }

  /**
   * Saves the chart as a PNG whose suggested name is the analysis name with slashes removed, the
   * current time as month, day, hour-minute and AM/PM marker, and the bar size in brackets.
   */
  public static void saveAsImage(final CompositeGraph chart) {
    final String analysisName = CollectionUtil.replace(chart.getAnalysis().getName(), "/","");
    final SimpleDateFormat df = (SimpleDateFormat)DateFormat.getDateInstance();
    df.applyPattern("MMM-dd HHmm a");
    final String fileName = analysisName + " - " + df.format(System.currentTimeMillis()) + " (" + chart.getBarSize() + ")";

    // Starts in the directory last used for this instrument, else the home directory; a path that
    // is not an existing directory is ignored and the chooser's own default applies.
    File dir = AppSettings.getInstrumentDirectory(chart.getInstrument8());
    if (dir == null) dir = FileSystemView.getFileSystemView().getHomeDirectory();
    final FileChooser fc = new FileChooser();
    if (dir != null && dir.isDirectory() && dir.exists()) fc.setInitialDirectory(dir);
    fc.setInitialFileName(fileName);
    fc.setTitle(localize("TITLE_SAVE_AS_IMAGE"));
    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(localize("MSG_PNG_FILES"), "*.png", "*.PNG"));
    File file = fc.showSaveDialog(UIUtil.getActiveStage());
    if (file == null) return;
    // The extension check is case-insensitive, so "chart.PNG" is kept while "chart" becomes
    // "chart.png"; the existence check below uses the final name.
    if (!file.getName().toUpperCase().endsWith(".PNG")) file = new File(file.getPath()+".png");
    if (file.exists()) {
      if (!((DialogHelper)chart).getStage().confirmSynchronously("TITLE_FILE_EXISTS", "MSG_FILE_EXISTS")) return;
    }
    try {
      final BufferedImage image = chart.getAsImage2();
      if (image == null) { CollectionUtil.LOG.severe("SaveAsImageAction::execute() image buffer is null!"); return; }
      ImageIO.write(image, "png", file);
      // Directories are recorded only after a successful write, so a failed save leaves the
      // remembered locations unchanged.
      AppSettings.recordImageDirectory(file.getParentFile());
      AppSettings.recordDirectory(file.getParentFile());
      AppSettings.setInstrumentDirectory(chart.getInstrument8(), file.getParentFile());
    }
    catch (final IOException e) { e.printStackTrace(); ((DialogHelper)chart).getStage().showWarningMessage("TITLE_SAVE_AS_IMAGE", e.getMessage()); }
  }

  /**
   * Removes the volume study when hasVolumeStudy finds one, otherwise adds it, either as a bottom
   * overlay on the price graph or as its own study graph depending on
   * AppSettings.isStudyWrapperEnabled.
   */
  public static void toggleVolumeStudy(final CompositeGraph chart) {
    if (chart == null) return;
    StudyInfo volInfo = StudyFactory.getStudyInfo("com.melsanex", "VOLUME");
    if (volInfo == null) return;
    final String volUnqId = volInfo.getUniqueID();

    PriceGraph priceGraph = chart.getMainGraph();
    if (hasVolumeStudy(chart)) {
      for(FigureBase fig : priceGraph.getBarFigures()) {
        if (!(fig instanceof StudyWrapper2)) continue;
        final StudyWrapper2 sw = (StudyWrapper2)fig;
        // StudyInfo is compared by identity, so only the instance returned by
        // StudyFactory.getStudyInfo matches.
        if (sw.getStudyInfo() != volInfo) continue;

        try {
          priceGraph.getDataModel().beginUpdate();
          // One UndoState covers the volume study and every study depending on it, so a single
          // undo restores them together; dependents are removed before the study they depend on.
          final UndoState undo = new UndoState(sw.getStudyModel(), priceGraph.getDataModel());
          for(StudyWrapper dependent : priceGraph.getDependentStudies(sw.getStudyComponent())) {
            priceGraph.getDataModel().removeBean(dependent.getStudyModel());
          }
          priceGraph.getDataModel().removeBean(sw.getStudyModel());
          undo.end();
          priceGraph.getDataModel().pushUndo(undo);
        } finally {
          priceGraph.getDataModel().endUpdate();
        }
        // Only the first matching overlay is removed.
        break;
      }
      // Volume shown as a separate graph is found by its data model id equal to the study's unique
      // ID and removed from the analysis.
      for(Graph g: chart.getGraphs()) {
        if (g.getDataModel() != null && CollectionUtil.equal(g.getDataModel().getId(), volUnqId)) chart.getAnalysis().removeDataModel(g.getDataModel());
      }
    } else {
      if (AppSettings.isStudyWrapperEnabled()) {
        final StudyWrapper sw = StudyFactory.createInstance(volInfo, priceGraph, true);
        sw.getStudyModel().setOverlayPosition(Enums.OverlayPosition.BOTTOM);
        sw.getStudyModel().setShowOnOverlay(true);
        try {
          priceGraph.getDataModel().beginUpdate();
          final UndoState undo = new UndoState(sw.getStudyModel(), priceGraph.getDataModel());
          priceGraph.getDataModel().addBean(sw.getStudyModel());
          undo.end();
          priceGraph.getDataModel().pushUndo(undo);
        } finally {
          priceGraph.getDataModel().endUpdate();
        }
      } else {
        // Without study wrappers, the volume study becomes graph settings whose id is the study's
        // unique ID, which is how hasVolumeStudy and the removal branch above recognise it later.
        GraphSettings settings = new GraphSettings(Enums.Graph.STUDY);
        settings.setId(volUnqId);
        final StudyConfig config = StudyFactory.createConfig(StudyFactory.createStudy(volInfo));
        config.initialize();
        settings.setStudyConfig(config);
        chart.getAnalysis().addGraphSettings(settings);
      }
    }
  }

  /**
   * Recognises both forms toggleVolumeStudy creates: a StudyWrapper2 overlay on the main graph
   * holding the same StudyInfo instance, or any graph whose data model id equals the volume
   * study's unique ID.
   */
  public static boolean hasVolumeStudy(final CompositeGraph chart) {
    if (chart == null) return false;
    StudyInfo volInfo = StudyFactory.getStudyInfo("com.melsanex", "VOLUME");
    if (volInfo == null) return false;
    final String volUnqId = volInfo.getUniqueID();

    if (chart.getMainGraph()!=null && !CollectionUtil.isEmpty(chart.getMainGraph().getBarFigures())) {
      for(FigureBase fig : chart.getMainGraph().getBarFigures()) {
        if (!(fig instanceof StudyWrapper2)) continue;
        final StudyWrapper2 sw = (StudyWrapper2)fig;
        if (sw.getStudyInfo() == volInfo) return true;
      }
    }
    for(final Graph g: chart.getGraphs()) {
      if (g.getDataModel() != null && CollectionUtil.equal(g.getDataModel().getId(), volUnqId)) return true;
    }
    return false;
  }

  /**
   * Asks on the calling thread, then clears cached and live history for the instrument in a
   * background task and reloads every pane of every chart showing that instrument.
   */
  public static void clearData(final CompositeGraph chart) {
    MWInstrument instrument = chart.getInstrument8();
    if (!((DialogHelper)chart).getStage().confirmSynchronously("TITLE_CLEAR_DATA", localize("MSG_CLEAR_DATA", instrument.getSymbol()))) return;

    PriceGraph priceGraph = chart.getMainGraph();

    CommonContext.addTask(() -> {
      try {
        // The main graph stays locked only while data is deleted; the finally unlocks it even if
        // clearing fails, before the reloads start.
        priceGraph.setDataLocked(true);
        CollectionUtil.LOG.info("ClearDataAction::execute() clearing local data for instrument: " + instrument.getSymbol());
        ServiceHome.clearCache(instrument);
        LiveTicker.get(instrument).clearHistory();
      } finally {
        priceGraph.setDataLocked(false);
      }

      for(Chart c : BarSizeUtil.getChartsFor(instrument)) {
        for(CompositeGraph pane : c.getChartPanels()) {
          pane.reloadAfter((Callback2)null);
        }
      }
    });
  }

  /**
   * Offers to save unsaved changes, resets the chart to a new analysis, and then offers to export
   * the previous analysis, whose reference was taken before the reset.
   */
  public static void newAnalysis(final CompositeGraph chart) {
    if (chart == null) return;
    DecoratedStage chartDialog = (DecoratedStage)((DialogHelper)chart).getStage();
    final Analysis oldAnalysis = chart.getAnalysis().getCurrentAnalysis();

    if (chart.isModified()) {
      if (chartDialog.confirmSynchronously(localize("TITLE_UNSAVED_CHANGES", chart.getTabTitle()), localize("MSG_NEW_ANALYSIS_SAVE_SRC", oldAnalysis.getName()))) {
        chart.saveAnalysis();
      }
    }

    chart.getAnalysis().resetAnalysis(chart);
    exportAnalysis(oldAnalysis);
  }

  /**
   * Writes the analysis data to an .mwml file named "<instrument file name> - <analysis
   * name>.mwml" by default; loadAnalysisFile later strips everything up to the first hyphen to
   * recover the name.
   */
  public static void exportAnalysis(final Analysis analysis) {
    if (analysis == null) return;
    File dir = AppSettings.getAnalysisDirectory(analysis.getInstrument());
    if (dir == null) dir = FileSystemView.getFileSystemView().getHomeDirectory();
    final String autoDefaultFileName = BarSizeUtil.getInstrumentFileName(analysis.getInstrument()) + " - " + analysis.getName() + ".mwml";
    final FileChooser fc = new FileChooser();
    if (dir != null && dir.isDirectory() && dir.exists()) fc.setInitialDirectory(dir);
    fc.setTitle(localize("TITLE_EXPORT"));
    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(localize("MSG_ANALYSIS_FILES"), "*.mwml", "*.MWML"));
    fc.setInitialFileName(autoDefaultFileName);
    final DecoratedStage chartDialog = (DecoratedStage)UIUtil.getActiveStage();
    File file = fc.showSaveDialog(chartDialog);
    if (file == null) return;
    // Appends ".mwml" unless the name already ends with it in any case, before checking for an
    // existing file.
    if (!file.getName().toUpperCase().endsWith(".MWML")) file = new File(file.getPath()+".mwml");
    if (file.exists()) {
      if (!chartDialog.confirmSynchronously("TITLE_FILE_EXISTS", "MSG_FILE_EXISTS")) return;
    }
    try {
      FileWriter writer = new FileWriter(file);
      try {
        writer.write(analysis.getData());
        writer.flush();
      } finally {
        writer.close();
      }
      // Remembered directories are updated only after the file was written and closed without an
      // IOException.
      File parentFile = file.getParentFile();
      AppSettings.recordDirectory(parentFile);
      AppSettings.recordExportDirectory(parentFile);
      AppSettings.setAnalysisDirectory(analysis.getInstrument(), parentFile);
    } catch (final IOException ex) { ex.printStackTrace(); chartDialog.showMessage("TITLE_EXPORT", ex.getMessage()); }
  }

  /**
   * Each selected file is loaded on its own; an exception on one is printed and the others are
   * still loaded.
   */
  public static void importAnalysis() {
    File dir = AppSettings.getImportDirectory();
    if (dir == null) dir = FileSystemView.getFileSystemView().getHomeDirectory();
    final FileChooser fc = new FileChooser();
    if (dir != null && dir.isDirectory() && dir.exists()) fc.setInitialDirectory(dir);
    fc.setTitle(localize("TITLE_IMPORT"));
    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(localize("MSG_ANALYSIS_FILES"), "*.mwml", "*.MWML"));
    final List<File> files = fc.showOpenMultipleDialog(UIUtil.getActiveStage());
    if (CollectionUtil.isEmpty(files)) return;

    for(File file : files) {
      try {
        loadAnalysisFile(file);
      } catch (Exception ex) { ex.printStackTrace(); }
    }

  }

  /**
   * Files without the .mwml extension or that no longer exist are skipped silently; an unreadable
   * instrument gives the invalid-analysis message.
   */
  private static void loadAnalysisFile(File file) {
    if (!file.getName().toUpperCase().endsWith(".MWML")) return;
    if (!file.exists()) return;

    String s = CollectionUtil.readFileText(file);
    MWInstrument instrument = null;
    // The file may be JSON or XML. A JSON or XML parse failure leaves instrument null, and that case is
    // reported to the user just below.
    if (JsonText.isJson(s)) {
      try {
        JSONObject json = new JSONObject(s);
        instrument = new EmptyJsonHelper().readMWInstrument(json, "instr");
      } catch(Exception ex) { }
    } else {
      try {
      final Element el = XmlUtil.selectElement("//analysis/instrument", XmlUtil.parse(s));
      if (el != null) instrument = MWInstrument.read(el);
      } catch(Exception ex) { }
    }
    if (instrument == null) {
      ((DecoratedStage)UIUtil.getActiveStage()).showMessage("TITLE_INVALID_ANALYSIS", "MSG_INVALID_ANALYSIS");
      return;
    }
    // Derives the analysis name from the file name: "GOLD - Trend.mwml" becomes "GOLD - Trend",
    // the first hyphen at index 5 is before length-2=10, so " Trend" goes to cleanName; "ABC-1"
    // has its hyphen at 3, not before 3, and is kept whole.
    String name = CollectionUtil.removeSuffix(CollectionUtil.removeSuffix(file.getName(), ".mwml"), ".MWML");
    // For cash instruments, text up to four characters past the start of "A0-FX" is dropped first,
    // but only when it does not begin the name.
    if (instrument.isCash() && name.indexOf("A0-FX") > 0) name = name.substring(name.indexOf("A0-FX")+4);
    if (name.indexOf('-') >= 0 && name.indexOf('-') < name.length()-2) name = CollectionUtil.cleanName(name.substring(name.indexOf('-')+1));
    Analysis analysis = new Analysis(name, instrument);
    File dir = file.getParentFile();
    // The whole file text is stored as the analysis data, and the dialog opened below works on
    // this unsaved Analysis.
    analysis.setData(s);
    AppSettings.recordExportDirectory(dir);
    AppSettings.recordDirectory(dir);
    AppSettings.setAnalysisDirectory(instrument, dir);
    new AnalysisDialog(analysis).show();
  }
  
  /**
   * Puts copies of resizable figures on the clipboard, leaving the previous clipboard when none
   * qualify, and then runs removeStrategyFigures, which clears every figure of each non-empty
   * graph.
   */
  public static void cutFigures(CompositeGraph chart) {
    if (chart == null) return;
    if (CollectionUtil.isEmpty(chart.getAllFigures())) return;
    List copy = new ArrayList();
    for(Figure fig : chart.getAllFigures()) {
      if (fig.canResize()) copy.add(fig.copy());
    }
    if (!CollectionUtil.isEmpty(copy)) setClipboard(copy);
    removeStrategyFigures(chart);
  }

  /**
   * Same copying as cutFigures without removing anything; figures that cannot be resized are never
   * copied.
   */
  public static void copyFigures(CompositeGraph chart) {
    if (chart == null) return;
    if (CollectionUtil.isEmpty(chart.getAllFigures())) return;
    List copy = new ArrayList();
    for(Figure fig : chart.getAllFigures()) {
      if (fig.canResize()) copy.add(fig.copy());
    }
    if (!CollectionUtil.isEmpty(copy)) setClipboard(copy);
  }

  /**
   * Pastes copies of the clipboard figures into this chart in one batched update per graph; the
   * finally ends every update and repaints even if a figure fails.
   */
  public static void pasteFigures(final CompositeGraph chart) {
    if (chart == null || CollectionUtil.isEmpty(getClipboard())) return;
    final List<Graph> allGraphs = chart.getGraphs();

    Graph price = null, generic = null;
    try {
      // price ends as the last PriceGraph in the list and generic as the last other graph; both
      // are used to rehost figures copied from another chart.
      for(Graph g : allGraphs) { g.getModel().beginUpdate(); if (g instanceof PriceGraph) price = g; else generic = g; }
      for(Figure fig : (List<Figure>)getClipboard()) {
        // Locked figures are never pasted.
        if (fig.isLocked()) continue;
        try {
          java.awt.geom.Point2D pt = fig.getAnchorPoint();
          fig.moveBy(pt.getX()+10, pt.getY()+10);
          Figure newFig = fig.copy();
          Graph g = newFig.getGraph();
          // A copy whose graph is not part of this chart moves to the price graph when it came
          // from one and a price graph exists, otherwise to the last non-price graph.
          if (!allGraphs.contains(g)) {
            if (g instanceof PriceGraph && price != null) g = price;
            else g = generic;
            newFig.setHost(g);
          }
          newFig.moveBy(pt.getX()+10, pt.getY()+10);
          g.getDataModel().add(newFig.getModel());
          g.addNewFigure(newFig);
          if (g instanceof Graph) ((Graph)g).enableBase();
        } catch(Exception ex) { ex.printStackTrace(); }
      }
    } finally {
      for(Graph g : allGraphs) {
        g.getModel().endUpdate();
        g.repaintAll();
      }
    }
  }

  /**
   * Runs through forEachFigure so each figure's change gets its own undo entry; both study configs
   * and component settings also take the graph's current bar size with the new visibility.
   */
  public static void setVisibility(Graph g, final Enums.Visibility vis) {
    forEachFigure(g.getFigures(), (fig) -> {
      if (fig.getModel() instanceof StudyConfig) {
        StudyConfig sc = (StudyConfig)fig.getModel();
        sc.setBarSize(g.getBarSize());
        sc.setVisibility(vis);
      } else {
        // Any figure whose model is not a StudyConfig must be a DrawComponent, or this cast
        // throws.
        ComponentSettings settings = ((DrawComponent) fig).getSettings();
        settings.setBarSize(g.getBarSize());
        settings.setVisibility(vis);
        if (fig instanceof WaveFigure) {
          // Wave children each get an UndoState pushed onto their own graph's model, since they
          // can belong to other graphs than the parent.
          for(WaveFigure fig2 : ((WaveFigure)fig).getChildren()) {
            fig2.getGraph().getDataModel().pushUndo(new UndoState(fig2.getTarget(), fig2.getGraph().getDataModel()));
          }
        }
      }
    });
  }
  
  /**
   * Selects, per graph, every figure that is an instance of the class, with the first match as the
   * primary figure; graphs without a match keep their selection.
   */
  public static void selectFiguresOfType(CompositeGraph chart, Class clazz) {
    if (chart == null) return;
    for(Graph g: chart.getGraphs()) {
      List<Figure> toSelect = new ArrayList();
      for(Figure fig : g.getFigures()) {
        if (CollectionUtil.isInstanceOf(fig, clazz)) toSelect.add(fig);
      }
      if (CollectionUtil.isEmpty(toSelect)) continue;
      g.selectFigures(toSelect, toSelect.get(0));
    }
  }

  /**
   * Selects all figures in each graph, the first as primary, and leaves empty graphs unchanged.
   */
  public static void arrangeFigures(CompositeGraph chart) {
    if (chart == null) return;
    for(Graph g: chart.getGraphs()) {
      List<Figure> figs = g.getFigures();
      if (CollectionUtil.isEmpty(figs)) continue;
      g.selectFigures(figs, figs.get(0));
    }
  }
  /**
   * Selects the locked figures of each graph, with the first locked one as primary.
   */
  public static void selectLocked(CompositeGraph chart) {
    if (chart == null) return;
    for(Graph g: chart.getGraphs()) {
      List<Figure> toSelect = new ArrayList();
      for(Figure fig : g.getFigures()) {
        if (fig.isLocked()) toSelect.add(fig);
      }
      if (CollectionUtil.isEmpty(toSelect)) continue;
      g.selectFigures(toSelect, toSelect.get(0));
    }
  }

  public static void deleteAllFigures(CompositeGraph chart) {
    if (chart == null) return;
    if (!((DialogHelper)chart).getStage().confirmSynchronously("TITLE_CONFIRM_DELETE_ALL", "MSG_CONFIRM_DELETE_ALL")) return;
    // One change of the analysis (marked changed, so it can be saved), as an undo is
    chart.getAnalysis().beginUpdate();
    try { for(Graph g: chart.getGraphs()) g.deleteAll(); }
    finally { chart.getAnalysis().endUpdate(); }
  }

  /**
   * In a background task, removes study graphs whose study is a strategy, clears all figures of
   * every non-empty graph, removes the strategies from the chart, and then re-lays out and
   * refreshes the selection on the FX thread.
   */
  public static void removeStrategyFigures(final CompositeGraph chart) {
    CommonContext.addTask(() -> {
      final List<StudyWrapper> removeStrategies = new ArrayList();
      final List<StudyGraph> removeStudies = new ArrayList();
      for(Graph g : chart.getGraphs()) {
        // A study graph whose study is a strategy is removed with it.
        if (g instanceof StudyGraph) {
          StudyWrapper2 sw = ((StudyGraph)g).getStudyWrapper();
          if (sw != null && sw.getStudyInfo() != null && sw.getStudyInfo().isStrategy()) {
            removeStudies.add((StudyGraph)g);
            if (sw.getStudyComponent() != null) removeStrategies.add(sw.getStudyComponent());
          }
        }
        if (CollectionUtil.isEmpty(g.getFigures())) continue;
        // Iterates over a copy so the graph's own list is not read while clearFigures empties it.
        for(Figure fig : new ArrayList<>(g.getFigures())) {
          if (fig instanceof StudyWrapper && ((StudyWrapper)fig).getStudyInfo().isStrategy()) removeStrategies.add((StudyWrapper)fig);
        }
        g.clearFigures();
      }
      // Only wrappers that are StrategyStudy instances are removed from the chart; other collected
      // wrappers go away only through the cleared figure lists.
      for(StudyWrapper w : removeStrategies) if (w instanceof StrategyStudy) chart.removeStrategy((StrategyStudy)w);
      if (!CollectionUtil.isEmpty(removeStudies)) {
        for(StudyGraph sg : removeStudies) GlobalActions.removeGraph2(sg);
        UIUtil.runOnFxThread((Runnable)() -> { chart.layoutGraphs(); chart.redraw(); });
      }
      UIUtil.runOnFxThread((Runnable)() -> {
        chart.getDrawingManager().refreshSelection();
      });
    });
  }

  /**
   * Rotates every other line of the graph about its start point until its slope matches the
   * primary line; with no line as primary nothing changes.
   */
  public static void matchSlopes(final Graph g) {
    if (CollectionUtil.isEmpty(g.getFigures())) return;
    Figure primary = g.getPrimaryFigure();
    if (!(primary instanceof LineFigure)) return;
    final DataModel model = g.getDataModel();
    try {
      model.beginUpdate();
      final LineFigure anchor = (LineFigure)primary;
      double targetSlope = GeometryUtils.getSlope(anchor);
      for(Figure fig : g.getFigures()) {
        if (!(fig instanceof LineFigure)) continue;
        UndoState undo = new UndoState(fig.getModel(), model);
        LineFigure sh = (LineFigure)fig;
        if (sh == anchor) continue;
        Point2D start = sh.getStartPoint();
        Point2D end = sh.getEndPoint();

        double slope = GeometryUtils.getSlope(sh);
        // Lines with exactly the anchor's slope are left alone and push no undo entry.
        if (slope == targetSlope) continue;

        double diff = GeometryUtils.slopeDifference(anchor, sh);
        // The end point is moved along the start-end direction by the negated slope difference
        // from GeometryUtils; the start point never moves.
        end = GeometryUtils.interpolate(end, start, -diff);
        sh.setEndPoint(end);
        undo.end();
        model.pushUndo(undo);
      }
    } finally { model.endUpdate(); }
  }

  /**
   * Matches slopes as matchSlopes does, then with three or more lines spaces their intercepts
   * evenly between the two outer lines.
   */
  public static void distributeLines(final Graph g) {
    if (CollectionUtil.isEmpty(g.getFigures())) return;
    final DataModel model = g.getDataModel();
    try {
      model.beginUpdate();
      Figure primary = g.getPrimaryFigure();
      // Returning here still reaches the finally, so the model's update is always ended.
      if (!(primary instanceof LineFigure)) return;
      final LineFigure anchor = (LineFigure)primary;
      double targetSlope = GeometryUtils.getSlope(anchor);
      List<LineFigure> lines = new ArrayList();
      for(Figure fig : g.getFigures()) {
        if (!(fig instanceof LineFigure)) continue;
        LineFigure sh = (LineFigure)fig;
        UndoState undo = new UndoState(fig.getModel(), model);
        lines.add(sh);
        if (sh == anchor) continue;

        Point2D start = sh.getStartPoint();
        Point2D end = sh.getEndPoint();

        double slope = GeometryUtils.getSlope(sh);
        if (slope == targetSlope) continue;

        double diff = GeometryUtils.slopeDifference(anchor, sh);
        end = GeometryUtils.interpolate(end, start, -diff);
        sh.setEndPoint(end);
        undo.end();
        model.pushUndo(undo);
      }
      // With two lines or fewer, there is nothing between the outer lines to space, so only the
      // slopes were matched.
      if (lines.size() <= 2) return;
      
      // Sorted by SlopeComparator with the shared slope; the first and last lines stay fixed and
      // set the range.
      Collections.sort(lines, new SlopeComparator(targetSlope));
      LineFigure l1 = lines.get(0);
      LineFigure l2 = lines.get(lines.size()-1);
      double b1 = l1.getStartPoint().getY() - GeometryUtils.getSlope(l1)*l1.getStartPoint().getX();
      double b2 = l2.getStartPoint().getY() - GeometryUtils.getSlope(l2)*l2.getStartPoint().getX();

      // Even spacing of intercepts: four lines with intercepts 0 and 30 give a step of 10, so the
      // inner lines get 10 and 20.
      double avg = (b2-b1)/(lines.size()-1);
      
      for(int i=1; i<lines.size()-1; i++) {
        LineFigure line = lines.get(i);
        UndoState undo = new UndoState(((Figure)line).getModel(), model);
        double b = b1 + avg*i;
        double slope = GeometryUtils.getSlope(line);
        // Keeps each inner line's x coordinates and its slope and moves it vertically to the new
        // intercept b.
        line.setPoints(new Point2D.Double(line.getStartPoint().getX(), slope*line.getStartPoint().getX()+b), new Point2D.Double(line.getEndPoint().getX(), slope*line.getEndPoint().getX()+b));
        undo.end();
        model.pushUndo(undo);
      }
      
    } finally { model.endUpdate();}
  }

  /**
   * Removes the bean inside one batched update with a single undo entry, so undo re-adds it.
   */
  public static void removeFigure(Graph g, DataBean fig) {
    DataModel model = g.getDataModel();
    try {
      model.beginUpdate();
      UndoState undo = new UndoState(fig, model);
      model.removeBean(fig);
      undo.end();
      model.pushUndo(undo);
    } finally { model.endUpdate(); }
  }

  /**
   * Adds the bean inside one batched update with a single undo entry, so undo removes it again.
   */
  public static void addFigure(Graph g, DataBean fig) {
    DataModel model = g.getDataModel();
    try {
      model.beginUpdate();
      UndoState undo = new UndoState(fig, model);
      model.addBean(fig);
      undo.end();
      model.pushUndo(undo);
    } finally { model.endUpdate(); }
  }

  /**
   * Runs the caller's change on a figure as one undoable step: bounds are committed before the
   * change, and a DrawComponent gets onLoad2 after it before the figure refreshes and the undo
   * entry is pushed.
   */
  public static void modifyFigure(Figure fig, Runnable r) {
    DataModel model = fig.getGraph().getDataModel();
    try {
      model.beginUpdate();
      UndoState undo = new UndoState(fig);
      fig.commitBounds();
      r.run();
      if (fig instanceof DrawComponent) ((DrawComponent)fig).onLoad2();
      fig.refresh();
      undo.end();
      model.pushUndo(undo);
    } finally { model.endUpdate(); }
  }

  /**
   * True as soon as any figure's model reports a change; a chart without figures gives false.
   */
  public static boolean isModifiedFigures(final CompositeGraph chart) {
    if (chart == null) return false;
    for(Figure fig : chart.getAllFigures()) {
      if (fig.getModel().isModified()) return true;
    }
    return false;
  }

  /**
   * Applies the action to each figure as its own undoable step while each distinct graph of the
   * list stays in one update; the finally ends every update and repaints each graph once.
   */
  public static void forEachFigure(List<Figure> figures, FigureTask action) {
    if (CollectionUtil.isEmpty(figures)) return;
    List<Graph> graphs = new ArrayList();
    // Figures without a graph are not counted among the graphs to batch.
    for(Figure fig : figures) if (fig.getGraph() != null && !graphs.contains(fig.getGraph())) graphs.add(fig.getGraph());
    try {
      for(Graph g : graphs) g.getModel().beginUpdate();
      for(Figure fig : figures) {
        UndoState undo = new UndoState(fig);
        fig.commitBounds();
        action.exec(fig);
        fig.refresh();
        undo.end();
        fig.getGraph().getDataModel().pushUndo(undo);
        // A changed drawing is a change of the chart's analysis too (marked changed and saved)
        if (undo.isChanged() && fig.getGraph().getUndoSupport() != null) fig.getGraph().getUndoSupport().addEdit(new edits.StateEdit(undo));
      }
    } finally {
      for(Graph g : graphs) {
        g.getModel().endUpdate();
        g.repaintAll();
      }
    }
  }

  /**
   * Unsupported studies and wrappers without a study component open nothing; otherwise the study
   * info is saved and recorded before its settings window opens.
   */
  public static void showStrategyDialog(final StudyWrapper2 sw) {
    if (!sw.getStudyInfo().isSupported()) return;

    final StudyWrapper studyW = sw.getStudyComponent();
    if (studyW == null) return;

    AppSettings.saveStudyInfo(sw.getStudyInfo());
    AppSettings.recordStudyInfo(sw.getStudyInfo());

    StudySettingsWindow dlg = new StudySettingsWindow(studyW, false);
    dlg.show();
  }

  /**
   * Adds one ratio to the figure's settings as an undoable step; ratios are kept in a TreeSet, so
   * an entry that compares equal to an existing one leaves the set unchanged.
   */
  public static void setRatio(RatioComponent fig, final double ratio) {
    DataModel model = fig.getGraph().getDataModel();
    RatioSettings rs = fig.getRatioSettings();
    try {
      model.beginUpdate();
      UndoState undo = new UndoState(rs, model);
      fig.commitBounds();
      SortedSet ratios = new TreeSet(rs.getRatios());
      ratios.add(new RatioEntry(ratio));
      rs.setRatios(ratios);
      fig.onLoad2();
      fig.refresh();
      undo.end();
      model.pushUndo(undo);
    } finally { model.endUpdate(); }
  }

  /**
   * Applies a named preset to a ratio figure's settings; non-ratio figures and unknown preset
   * names change nothing, and this path pushes no undo entry.
   */
  public static void applyRatioPreset(Figure fig, String name) {
    if (fig == null || !(fig instanceof RatioComponent)) return;
    RatioComponent ratio = (RatioComponent)fig;
    RatioPreset preset = RatioPreset.get(name);
    if (preset == null) return;
    final RatioSettings rs = ratio.getRatioSettings();
    fig.commitBounds();
    preset.apply(rs);
    ratio.onLoad2();
    fig.refresh();
  }

  /**
   * Creates an alert at the price level of the figure's anchor point, lets the user edit it in a
   * modal dialog, and attaches an AlertFigure when it is confirmed; the figure must be a
   * FeatureComponent.
   */
  public static void createAlert(Figure anchor) {
    Graph graph = anchor.getGraph();
    // A graph without overlays has no price source, so no alert is created.
    if (CollectionUtil.isEmpty(graph.getOverlays())) return;
    double price = graph.getPriceForY(anchor.getAnchorPoint().getY());
    Ticker ticker = graph.getChart().getTicker();
    final Alert alert = new Alert(graph, ticker);
    alert.setTargetValue(price);
    alert.setGlobal(false);
    alert.setComponent((FeatureComponent)anchor);
    // On percent charts the input is chosen from the mid price: with bid 1.10 and ask 1.12 the mid
    // is 1.11, so 1.115 watches the bid and 1.105 the ask; last-price mode overrides both.
    if (graph.isPercentChart()) {
      double midPrice = (ticker.getAskPrice()+ticker.getBidPrice())/2;
      if (ServiceHome.isLastPriceMode((MWInstrument)null)) alert.setInput(Enums.AlertInput.LAST_PRICE.name());
      else if (price >= midPrice) alert.setInput(Enums.AlertInput.BID_PRICE.name());
      else alert.setInput(Enums.AlertInput.ASK_PRICE.name());
    } else {
      // Other charts take the input from the first overlay.
      alert.setInput(((ValueSource)graph.getOverlays().get(0)).getInputName());
    }
    try {
      final AlertEditor dlg = new AlertEditor(alert, true, false);
      dlg.showAndWait();
      // A cancelled alert is destroyed so it is never registered; a confirmed one is registered
      // and drawn before the chart redraws.
      if (dlg.isCancelled()) alert.destroy();
      else {
        AlertDirectory.register(alert);
        graph.pasteFigure(new AlertFigure(graph, alert));
        graph.getChart().redraw();
      }
    } catch (Exception ex) { ex.printStackTrace(); }
  }
}
