/*
 * Builds the action set of one chart window. The constructor fills an ActionRegistry (the window's
 * own, or a fresh one when there is no window) with toggles backed by properties, factories that
 * build toolbar controls, and event handlers. Most handlers read graphProperty or analysisProperty
 * at the moment they fire, so they act on whatever graph or chart is current then, not on one
 * captured when the action was registered. chartProperty follows graphProperty and panelsProperty
 * follows analysisProperty, and the synthetic toggles are built on those two properties together
 * with a property name. Once every entry exists, each entry that has a selection property gets a
 * listener that hands keyboard focus back to the graph. The object then registers for
 * configuration changes, which add custom tools and tool groups, and destroy undoes that
 * registration. The class also relays figure events to a settable listener and saves three
 * window-level flags as name/value pairs.
 */
package app.window;

import static com.melsanex.common.CollectionUtil.isEmpty;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.ui.util.SyntheticBooleanProperty;
import com.melsanex.common.ui.util.SyntheticObjectProperty;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.ChartLabel;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderCombo;
import com.melsanex.platform.common.Enums.TimeRatio;
import com.melsanex.platform.common.Enums.Tool;
import com.melsanex.platform.common.Enums.WaveRatio;
import com.melsanex.platform.databean.CustomTool;
import com.melsanex.platform.databean.ToolGroup;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.AnalysisComponent;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;

import org.json.JSONObject;

import action.ActionEntry;
import action.ActionItem;
import action.ActionRegistry;
import action.NodeFactory;
import app.chart.Chart;
import app.config.ChartLabelSetting;
import app.config.TimeRatioSetting;
import app.config.WaveRatioSetting;
import app.export.BulkImportDataDialog;
import app.export.ExportDialog;
import app.export.TickDataImportDialog;
import com.melsanex.platform.ui.draw.component.shape.MarkerShape;
import app.trendline.PriceLine;
import app.trendline.TrendLine;
import app.ui.fonts.UIUtil;
import app.ui.settings.BarSettingsDialog;
import app.ui.settings.ManageAnalysesDialog;
import app.ui.settings.NewAnalysisDialog;
import app.ui.settings.ObjectViewerDialog;
import app.ui.settings.PriceInputDialog;
import app.ui.settings.RenameAnalysisDialog;
import app.ui.settings.SaveAnalysisDialog;
import app.util.Destroyable;
import app.wave.WaveFigure;
import app.wave.WaveHelper;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.ConfigListener;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.common.MWJsonUtil;
import com.melsanex.platform.common.OrderHelper;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.ActionEnabler;
import com.melsanex.platform.ui.draw.AnalysisActions;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.FigureCondition;
import com.melsanex.platform.ui.draw.FigureDrawable;
import com.melsanex.platform.ui.draw.FigureListener;
import com.melsanex.platform.ui.draw.GraphCondition;
import com.melsanex.platform.ui.draw.SelectionBinding;
import com.melsanex.platform.ui.draw.ToggleState;
import com.melsanex.platform.ui.draw.ViewAnchor;
import com.melsanex.platform.ui.draw.component.DrawComponent;
import com.melsanex.platform.ui.draw.component.graph.LevelLine;
import com.melsanex.platform.ui.draw.component.graph.OrderLine;

/**
 * Registers the chart's toolbar and menu actions and exposes the chart,
 * analysis, bar size and tool properties that these actions work on.
 */
public class ChartActions implements ConfigListener, MWJsonUtil, FigureListener, Destroyable
{
  /**
   * Pixels that the MOVE_SELECTED_LEFT/RIGHT/UP/DOWN actions shift the selected figures by when no
   * single order or level line is selected. The *_PIXEL variants use 1 instead.
   */
  static final int PIXEL_STEP=4;
  /**
   * Receives the onDrawn and onEvent calls that this object gets as a FigureListener. While it is
   * null, those calls are dropped.
   */
  private FigureListener eventListener;
  /**
   * Null when the no-argument constructor is used. The link-chart control, the component panel
   * toggle, the save-image message and the focus listener all check it before use.
   */
  private LinkedWindow window;
  /**
   * Registry that every action of this object is added to. destroy disposes it, including when it
   * belongs to the window.
   */
  private ActionRegistry actionSet;

  /**
   * The graph the actions work on. chartProperty is bound to it, and the handlers call get() on it
   * each time they run, so changing the value redirects every action without registering anything
   * again.
   */
  private ObjectProperty<CompositeGraph> graphProperty=new SimpleObjectProperty<>();
  /**
   * Held after setNewsPanel; the panel's instrument is bound to workspaceProperty there.
   */
  private com.melsanex.platform.ui.component.NewsPanel newsPanel;

  /** The news item of the window's status bar: it follows the instrument of the chart */
  public void setNewsPanel(com.melsanex.platform.ui.component.NewsPanel panel)
  {
    // JavaFX does not allow a bound property to be set directly, so after this call the panel's
    // instrument can only change through workspaceProperty.
    newsPanel=panel;
    panel.instrumentProperty().bind(workspaceProperty());
  }

  /** The chart actions of no window, kept in a registry of their own that the shared actions fall back on */
  public ChartActions()
  {
    // Without a window, the constructor creates a private registry and skips the two window-only
    // entries (chart linking and the component panel).
    this(null);
  }

  /**
   * Registers every chart action in one pass. The property bindings come first because the
   * synthetic properties created afterwards are built on chartProperty and panelsProperty.
   */
  public ChartActions(LinkedWindow window)
  {
    this.window=window;
    // A window shares its registry, so the actions added here sit beside the window's own and are
    // disposed with it in destroy.
    this.actionSet=window == null ? new ActionRegistry() : window.getActionRegistry();

    // One-way binding. From here on chartProperty can only change through graphProperty, and the
    // toggles built on chartProperty below refer to the current graph.
    chartProperty.bind(graphProperty);
    // panelsProperty mirrors the analysis (chart) object, so the panel toggles built on it below
    // go to the chart rather than to its graph.
    panelsProperty.bind(analysisProperty);
    // Bar size and bar type are read by name from the object in chartProperty. barSizeProperty
    // also drives ofaModeProperty through the listener near the end of this constructor.
    barSizeProperty=new SyntheticObjectProperty<>(chartProperty, "barSize");
    barTypeProperty=new SyntheticObjectProperty<>(chartProperty, "barType");

    // The cross-hair, lock-scroll and lock-studies toggles use this object's own properties rather
    // than the chart's. These are the three flags that getNVPs and fromJSON persist.
    actionSet.add(Action.SHOW_CROSS_HAIR, (crossHairProperty));
    actionSet.add(Action.AUTO_SCALE, new SyntheticBooleanProperty(chartProperty, "autoScale"));
    actionSet.add(Action.LOCK_SCROLL, lockScrollProperty);
    actionSet.add(Action.LOCK_STUDIES, lockStudiesProperty);
    actionSet.add(Action.GROUP_STUDIES, new SyntheticBooleanProperty(chartProperty, "groupStudies"));
    // Each factory call builds a new control and ignores its node argument, so every toolbar or
    // menu that asks for the entry gets its own instance on the same shared property.
    actionSet.add(Action.TB_QUICK_SEARCH, (NodeFactory)node -> new InstrumentPicker(workspaceProperty), null);
    actionSet.add(Action.OPEN_ANALYSIS, (NodeFactory)node -> new AnalysisChooser(graphProperty), null);
    actionSet.add(Action.APPLY_TEMPLATE, (NodeFactory)node -> new TemplateChooser(graphProperty), null);
    // The dialog is built from the current graph and must be prepared before it is shown.
    actionSet.add(Action.BAR_SETTINGS, (EventHandler<ActionEvent>)(event)-> { BarSettingsDialog barDlg=new BarSettingsDialog(graphProperty.get()); barDlg.prepare(); barDlg.show(); });
    // Returns without a dialog when there is no graph. The chosen date is turned into a time using
    // the graph's own time zone, so charts in different zones jump to the matching local moment.
    actionSet.add(Action.GOTO_DATE, (EventHandler<ActionEvent>)event -> {
      CompositeGraph graph=graphProperty.get();
      if (graph==null) return;
      GotoDateDialog gotoDateDlg=new GotoDateDialog();
      // A cancelled dialog leaves the view untouched.
      gotoDateDlg.showAndWait(); if (gotoDateDlg.isCancelled()) return;
      graph.goToDate(gotoDateDlg.getDate(graph.getSettings().getTimeZone()), null);
    });
    // Clears the view anchor and then rescales only when auto-scale is on. MOVE_GRAPH_RIGHT_FRAME
    // applies the same reset once the graph reports that it is at its end.
    actionSet.add(Action.SHIFT_PRESENT, (EventHandler<ActionEvent>)event -> {
      CompositeGraph graph=graphProperty.get();
      if (graph==null) return;
      graph.setViewAnchor((ViewAnchor)null);
      if (graph.getPriceGraph().isAutoScale()) graph.rescale();
    });
    actionSet.add(Action.TIME_SPAN, (NodeFactory)node -> new TimeSpanControl(graphProperty), null);
    // analysisProperty is untyped, so this handler and the other dialog handlers cast its value to
    // Chart.
    actionSet.add(Action.NEW_ANALYSIS, (EventHandler<ActionEvent>)(event)-> new NewAnalysisDialog((Chart)analysisProperty.get()).show());
    // The study goes to this window's chart, not to the active window's (the console when none is focused)
    actionSet.add(Action.ADD_STUDY, (EventHandler<ActionEvent>)(event)-> { if (graphProperty.get()!=null) GlobalActions.addStudy(graphProperty.get()); });
    actionSet.add(Action.MANAGE_ANALYSES, (EventHandler<ActionEvent>)(event)-> { new ManageAnalysesDialog((Chart)analysisProperty.get()).show(); });
    // The bar size control receives both the bar size of the current chart and the graph itself.
    actionSet.add(Action.CHANGE_INTERVAL, (NodeFactory)node -> new BarSizeControl(barSizeProperty, graphProperty), null);
    // The bar-data control's property is created inline on panelsProperty, so it is read from the
    // chart object rather than from the graph.
    actionSet.add(Action.TB_BAR_DATA, (NodeFactory)node -> new BarDataControl(new SyntheticObjectProperty<>(panelsProperty, "barData")), null);

    // Chooser component options
    actionSet.add(Action.TB_CHOOSE_BAR_TYPE, (NodeFactory)node -> new BarTypeControl(barTypeProperty), null);
    // All these chooser controls write the one shared toolProperty, so picking a tool in any of
    // them changes the selection shown by the others.
    actionSet.add(Action.TB_CHOOSE_TOOL, (NodeFactory)node -> new ToolControl(toolProperty), null);
    actionSet.add(Action.TB_CHOOSE_COMMENTARY_TOOL, (NodeFactory)node -> new CommentaryToolControl(toolProperty), null);
    actionSet.add(Action.TB_CHOOSE_EW_TOOL, (NodeFactory)node -> new WaveToolControl(toolProperty), null);
    actionSet.add(Action.TB_CHOOSE_FIB_TOOL, (NodeFactory)node -> new FibonacciToolControl(toolProperty), null);
    actionSet.add(Action.TB_CHOOSE_GARTLEY_TOOL, (NodeFactory)node -> new GartleyToolControl(toolProperty), null);
    actionSet.add(Action.TB_CHOOSE_MARKER_TOOL, (NodeFactory)node -> new MarkerToolControl(toolProperty), null);
    actionSet.add(Action.TB_CHOOSE_REGRESSION_TOOL, (NodeFactory)node -> new RegressionToolControl(toolProperty), null);
    actionSet.add(Action.TB_CHOOSE_OFA_TOOL, (NodeFactory)node -> new OfaToolControl(toolProperty), null);
    actionSet.add(Action.TB_CHOOSE_OFA_ACTIVE_TOOL, (NodeFactory)node -> new OfaActiveToolControl(toolProperty), null);
    // Only a window has a chart-link property, so the link control is registered only when a
    // window is present.
    if (window!=null) actionSet.add(Action.TB_LINK_CHART, (NodeFactory)node -> new ChartLinkControl(window.chartLinkProperty(), linkedChartProperty!=null), null);


    // Store options
    actionSet.add(Action.SAVE, new SyntheticBooleanProperty(chartProperty, "modified"), (EventHandler<ActionEvent>)(event)-> GlobalActions.saveAnalysis(graphProperty.get()));
    actionSet.add(Action.SAVE_AS, (EventHandler<ActionEvent>)event-> new SaveAnalysisDialog(graphProperty.get()).show());
    // Sets toolProperty back to AppSettings.getDefaultTool(), the value the property starts with.
    actionSet.add(Action.REVERT_TO_DEFAULT_TOOL, (EventHandler<ActionEvent>)event-> toolProperty.set(AppSettings.getDefaultTool()));
    actionSet.add(Action.RENAME_ANALYSIS, (EventHandler<ActionEvent>)(event)-> new RenameAnalysisDialog(graphProperty.get()).show());

    // The chart's canUndo and canRedo flags are registered with these handlers, which call undo()
    // and redo() on the current graph.
    actionSet.add(Action.UNDO, new SyntheticBooleanProperty(chartProperty, "canUndo"), (EventHandler<ActionEvent>)(event)-> {
      graphProperty.get().undo();
    });
    actionSet.add(Action.REDO, new SyntheticBooleanProperty(chartProperty, "canRedo"), (EventHandler<ActionEvent>)(event)-> {
      graphProperty.get().redo();
    });
    // A named group of existing entries. COPY_PASTE, TEXT_ALIGN, CIRCLE, RETRACE_EXT, FAN and the
    // ratio groups below work the same way.
    actionSet.add("UNDO_REDO", Action.UNDO, Action.REDO);

    // The condition is evaluated through an ActionEnabler on the current graph. Cut and copy apply
    // only while at least one figure is selected.
    bindFilteredGraphAction(Action.CUT, graph -> !isEmpty(graph.getSelectedFigures()), graph -> AnalysisActions.cutFigures(graph));
    bindFilteredGraphAction(Action.COPY, graph -> !isEmpty(graph.getSelectedFigures()), graph -> AnalysisActions.copyFigures(graph));
    // The binding is recomputed when the graph changes or when the clipboard list changes. The
    // clipboard is cast to ObservableList so it can serve as a dependency, which requires the
    // shared clipboard to be an ObservableList at run time.
    actionSet.add(Action.PASTE, javafx.beans.binding.Bindings.createBooleanBinding(() -> graphProperty.get()!=null && !isEmpty(AnalysisActions.getClipboard()),
        graphProperty, (ObservableList)AnalysisActions.getClipboard()), (EventHandler<ActionEvent>)(event) -> {
      AnalysisActions.pasteFigures(graphProperty.get());
    });
    actionSet.add("COPY_PASTE", Action.CUT, Action.COPY, Action.PASTE);

    // These selection handlers pass the current graph straight to AnalysisActions. The
    // SELECT_ALL_* variants select only figures of the given class: trend lines, wave figures or
    // marker shapes.
    actionSet.add(Action.DELETE_ALL, (EventHandler<ActionEvent>)event-> {
      AnalysisActions.deleteAllFigures(graphProperty.get());
    });
    actionSet.add(Action.SELECT_ALL, (EventHandler<ActionEvent>)event-> {
      AnalysisActions.selectAll(graphProperty.get());
    });
    actionSet.add(Action.SELECT_ALL_COMMENTARY, (EventHandler<ActionEvent>)event-> {
      AnalysisActions.selectAllCommentary(graphProperty.get());
    });
    actionSet.add(Action.SELECT_ALL_LINES, (EventHandler<ActionEvent>)event-> {
      AnalysisActions.selectAllOfType(graphProperty.get(), TrendLine.class);
    });
    actionSet.add(Action.SELECT_ALL_WAVES, (EventHandler<ActionEvent>)event-> {
      AnalysisActions.selectAllOfType(graphProperty.get(), WaveFigure.class);
    });
    actionSet.add(Action.SELECT_ALL_MARKERS, (EventHandler<ActionEvent>)event-> {
      AnalysisActions.selectAllOfType(graphProperty.get(), MarkerShape.class);
    });



    // Header View options
    actionSet.add(Action.SHOW_ANALYSIS, new SyntheticBooleanProperty(chartProperty, "showAnalysis"));
    // The quoted strings name properties that are read from the object in chartProperty, so each
    // string has to match a property name on that object.
    actionSet.add(Action.SHOW_COMMENTARY, new SyntheticBooleanProperty(chartProperty, "showCommentary"));
    actionSet.add(Action.SHOW_TREND_LINES, new SyntheticBooleanProperty(chartProperty, "showTrendLines"));

    // Graph View options
    actionSet.add(Action.SEMI_LOG, new SyntheticBooleanProperty(chartProperty, "semiLog"));
    // Two properties are registered here. ofaModeProperty is set from the bar size listener
    // further down, and a synthetic ofaMode property is read from the chart.
    actionSet.add(Action.OFA_MODE, ofaModeProperty, new SyntheticBooleanProperty(chartProperty, "ofaMode"), null);
    actionSet.add(Action.SHOW_RANGE_OUTLINE, new SyntheticBooleanProperty(chartProperty, "showRangeOutline"));

    actionSet.add(Action.AUTO_ANALYZE, (EventHandler<ActionEvent>)event-> {
      WaveHelper.autoAnalyze(graphProperty.get());
    });

    // View options
    actionSet.add(Action.SHOW_ORDERS, new SyntheticBooleanProperty(panelsProperty, "showOrders"));
    // These view toggles are built on panelsProperty, so they address the chart object that
    // analysisProperty holds, not its graph.
    actionSet.add(Action.SHOW_HISTORY, new SyntheticBooleanProperty(panelsProperty, "showHistory"));
    actionSet.add(Action.SHOW_POSITIONS, new SyntheticBooleanProperty(panelsProperty, "showPositions"));
    actionSet.add(Action.SHOW_DOM_PANEL, new SyntheticBooleanProperty(panelsProperty, "showDOMPanel"));
    actionSet.add(Action.SHOW_TS_PANEL, new SyntheticBooleanProperty(panelsProperty, "showTSPanel"));
    actionSet.add(Action.SHOW_TRADE_PANEL, new SyntheticBooleanProperty(panelsProperty, "showTradePanel"));
    actionSet.add(Action.SHOW_OFA_ALGOX, new SyntheticBooleanProperty(panelsProperty, "showOFAAlgoX"));
    // The component panel property belongs to the window, so this toggle exists only when a window
    // is present.
    if (window!=null) actionSet.add(Action.SHOW_COMPONENT_PANEL, window.componentPanelProperty());
    actionSet.add(Action.SHOW_NEWS_PANEL, new SyntheticBooleanProperty(panelsProperty, "showNewsPanel"));
    // Plain property of this object, initialized from AppSettings when the object is constructed.
    actionSet.add(Action.SHOW_BAR_SIZE_SELECTOR, showBarSizeProperty);
    actionSet.add(Action.SHOW_BIRDS_EYE_VIEW, new SyntheticBooleanProperty(panelsProperty, "birdsEyeView"));
    // The object viewer is opened on the current graph, read through the public graphProperty()
    // accessor.
    actionSet.add(Action.SHOW_OBJECT_VIEWER, (EventHandler<ActionEvent>)event-> new ObjectViewerDialog((CompositeGraph)graphProperty().get()).show());

    // Drawing Tools
    actionSet.add(Action.SET_FILL_COLOR, (NodeFactory)(node)->new FillColorControl(graphProperty), null);
    // Each style control is built on graphProperty so it can act on the current graph's selected
    // figures.
    actionSet.add(Action.SET_TEXT_COLOR, (NodeFactory)(node)->new TextColorControl(graphProperty), null);
    actionSet.add(Action.SET_LINE_COLOR, (NodeFactory)(node)->new LineColorControl(graphProperty), null);
    actionSet.add(Action.SET_LINE_DASH, (NodeFactory)(node)->new LineDashControl(graphProperty), null);
    actionSet.add(Action.SET_LINE_WIDTH, (NodeFactory)(node)->new BarThicknessControl(graphProperty), null);
    actionSet.add(Action.CHANGE_FONT, (NodeFactory)(node)->new FontControl(graphProperty), null);
    // Enabled while AnalysisActions.hasTextFigures holds for the graph. The handler changes the
    // font size of every selected figure, not only the text figures.
    bindFilteredGraphAction(Action.INCREASE_FONT, graph -> AnalysisActions.hasTextFigures(graph), graph -> AnalysisActions.forEachFigure(graph.getSelectedFigures(), figure->{ figure.getAttributes().increaseFontSize(); }));
    bindFilteredGraphAction(Action.DECREASE_FONT, graph -> AnalysisActions.hasTextFigures(graph), graph -> AnalysisActions.forEachFigure(graph.getSelectedFigures(), figure->{ figure.getAttributes().decreaseFontSize(); }));
    // Each attribute toggle flips a boolean attribute of that name on every selected figure; see
    // bindAttributeToggle.
    bindAttributeToggle(Action.BOLD, "bold");
    bindAttributeToggle(Action.ITALIC, "italic");
    bindAttributeToggle(Action.UNDERLINE, "underline");
    bindAttributeToggle(Action.TXT_LEFT_JUSTIFY, "textAlignLeft");
    bindAttributeToggle(Action.TXT_HCENTER, "textAlignHCenter");
    bindAttributeToggle(Action.TXT_RIGHT_JUSTIFY, "textAlignRight");
    // Groups the three alignment toggles under TEXT_ALIGN.
    actionSet.add("TEXT_ALIGN", Action.TXT_LEFT_JUSTIFY, Action.TXT_HCENTER, Action.TXT_RIGHT_JUSTIFY);
    // Changes the stacking order of each selected figure inside its own container, so figures from
    // different containers are reordered independently.
    bindFilteredGraphAction(Action.MOVE_FRONT, graph -> !isEmpty(graph.getSelectedFigures()), graph -> AnalysisActions.forEachFigure(graph.getSelectedFigures(), figure->{ figure.getContainer().moveToFront(figure); }));
    bindFilteredGraphAction(Action.MOVE_BACK, graph -> !isEmpty(graph.getSelectedFigures()), graph -> AnalysisActions.forEachFigure(graph.getSelectedFigures(), figure->{ figure.getContainer().sendToBack(figure); }));

    // The import and export dialogs receive the chart (cast from analysisProperty), while
    // EXPORT_ANALYSIS receives the graph.
    actionSet.add(Action.IMPORT_DATA, (EventHandler<ActionEvent>)event-> new BulkImportDataDialog((Chart)analysisProperty.get()).show());
    actionSet.add(Action.IMPORT_TICK_DATA, (EventHandler<ActionEvent>)event-> new TickDataImportDialog((Chart)analysisProperty.get()).show());
    actionSet.add(Action.EXPORT_DATA, (EventHandler<ActionEvent>)event-> new ExportDialog((Chart)analysisProperty.get()).show());
    actionSet.add(Action.EXPORT_ANALYSIS, (EventHandler<ActionEvent>)event-> { AnalysisActions.exportAnalysis(graphProperty.get()); });

    // Toggle action options
    actionSet.add(Action.SHOW_CURSOR_DATA, new SyntheticBooleanProperty(chartProperty, "cursorData"));
    actionSet.add(Action.SHOW_HIDDEN_COMPONENTS, new SyntheticBooleanProperty(chartProperty, "hiddenComponents"));
    // The volume toggle has no backing property. It shows as selected when the graph has a volume
    // study, looked at again after each toggle.
    SelectionBinding volume = new SelectionBinding(graphProperty, graph->AnalysisActions.hasVolumeStudy(graph));
    actionSet.add(Action.SHOW_VOLUME, (BooleanProperty)null, volume,
          (EventHandler<ActionEvent>)(event) -> {
      AnalysisActions.toggleVolumeStudy(graphProperty.get());
      volume.refresh();
    });

    // Hide-below thresholds are raised and lowered by WaveHelper on the current graph.
    actionSet.add(Action.INCREASE_HIDE_BELOW, (EventHandler<ActionEvent>)event-> WaveHelper.increaseHideBelow(graphProperty.get()));
    actionSet.add(Action.DECREASE_HIDE_BELOW, (EventHandler<ActionEvent>)event-> WaveHelper.decreaseHideBelow(graphProperty.get()));

    // reset space option
    actionSet.add(Action.RESET_SPACE, (EventHandler<ActionEvent>)event-> graphProperty.get().resetSpace());
    // Platform.runLater defers the clear until after the current event has been handled on the FX
    // thread. The graph is looked up when the deferred task runs, not when the action fires.
    actionSet.add(Action.CLEAR_DATA, (EventHandler<ActionEvent>)event-> Platform.runLater(()-> AnalysisActions.clearData(graphProperty.get())));
    actionSet.add(Action.SHOW_EXTENDED_DATA, new SyntheticBooleanProperty(chartProperty, "extendedData"));
    actionSet.add(Action.SNAP_WAVE_POINTS, (EventHandler<ActionEvent>)event-> WaveHelper.snapToExtremes(graphProperty.get()));
    // Saving an image requires a graph that is attached to a scene.
    actionSet.add(Action.SAVE_AS_IMAGE, (EventHandler<ActionEvent>)(event)->{
      CompositeGraph graph=graphProperty.get();
      // With no window, the missing-graph case returns silently; otherwise the window shows the
      // select-graph message.
      if (graph==null||graph.getScene()==null) { if (window!=null) window.showMessage("TITLE_SELECT_ACTIVE_GRAPH", "MSG_SELECT_ACTIVE_GRAPH"); return; }
      AnalysisActions.saveAsImage(graphProperty.get());
    });
    // The alert is placed on the price graph at the price argument 0.0, and nothing happens when
    // there is no graph.
    actionSet.add(Action.CREATE_ALERT, (EventHandler<ActionEvent>)(event) -> { if (graphProperty.get()!=null) GlobalActions.addAlertAt(graphProperty.get().getPriceGraph(), 0.0); });
    actionSet.add(Action.CANCEL_ALERTS, (EventHandler<ActionEvent>)(event) -> { if (graphProperty.get()!=null) GlobalActions.cancelAlerts(graphProperty.get()); });
    // Zooming out is skipped when there is no graph or when its zoom history is empty, so nothing
    // is undone beyond the first zoom.
    actionSet.add(Action.ZOOM_OUT, (EventHandler<ActionEvent>)(event)->{
      CompositeGraph graph=graphProperty.get();
      if (graph==null||graph.getZoomHistory().isEmpty()) return;
      graph.zoomOut();
    });
    actionSet.add(Action.PRINT, (EventHandler<ActionEvent>)event-> AnalysisActions.print(graphProperty.get()));
    actionSet.add(Action.SHOW_ALERT_HISTORY, new SyntheticBooleanProperty(panelsProperty, "showAlertHistory"));
    actionSet.add(Action.SHOW_GRID, new SyntheticBooleanProperty(chartProperty, "showGrid"));
    // Enabled only while figures are selected; deletes the selection through AnalysisActions.
    bindFilteredGraphAction(Action.DELETE, graph -> !isEmpty(graph.getSelectedFigures()), graph -> AnalysisActions.deleteSelected(graph));

    // The condition decides per figure. It returns false whenever the alerts feature flag is off,
    // asks a DrawComponent whether it supports alerts, and accepts any other kind of figure. The
    // handler then creates the alert for the first selected figure only.
    bindFilteredFigureAction(Action.CREATE_COMPONENT_ALERT,
        (graph, figure) -> {
          if (!FeatureFlags.isAlertsEnabled()) return false;
          if (figure instanceof DrawComponent) {
            DrawComponent comp=(DrawComponent)figure;
            return comp.supportsAlerts();
          } else {
            return true;
          }
        },
        figure -> AnalysisActions.createAlert(figure));

    // Enabled when wave analysis is on and at least one selected figure is a WaveFigure whose
    // degree can be raised. The handler passes the whole selection to WaveHelper, including any
    // non-wave figures.
    bindFilteredGraphAction(Action.INCREASE_DEGREE,
        graph -> { if (!FeatureFlags.isWaveAnalysisEnabled()  || graph==null || isEmpty(graph.getSelectedFigures())) return false; for (Figure f : graph.getSelectedFigures()) { if (f instanceof WaveFigure && WaveHelper.canRaiseDegree((WaveFigure)f)) return true; } return false; },
        graph -> WaveHelper.raiseDegrees(graph.getSelectedFigures()));

    bindFilteredGraphAction(Action.DECREASE_DEGREE,
        graph -> { if (!FeatureFlags.isWaveAnalysisEnabled() || graph==null || isEmpty(graph.getSelectedFigures())) return false; for (Figure f : graph.getSelectedFigures()) { if (f instanceof WaveFigure && WaveHelper.canLowerDegree((WaveFigure)f)) return true; } return false; },
        graph -> WaveHelper.lowerDegrees(graph.getSelectedFigures()));

    // Decomposition only needs one selected WaveFigure. The one-level and two-level variants
    // differ only in the WaveHelper call they make.
    bindFilteredGraphAction(Action.DECOMPOSE_1_LEVEL,
        graph -> { if (!FeatureFlags.isWaveDecompositionEnabled()  || graph==null || isEmpty(graph.getSelectedFigures())) return false; for (Figure f : graph.getSelectedFigures()) { if (f instanceof WaveFigure) return true; } return false; },
        graph -> WaveHelper.decomposeOneLevel(graph.getSelectedFigures()));

    bindFilteredGraphAction(Action.DECOMPOSE_2_LEVELS,
        graph -> { if (!FeatureFlags.isWaveDecompositionEnabled()  || graph==null || isEmpty(graph.getSelectedFigures())) return false; for (Figure f : graph.getSelectedFigures()) { if (f instanceof WaveFigure) return true; } return false; },
        graph -> WaveHelper.decomposeTwoLevels(graph.getSelectedFigures()));

    // Works only on the first selected figure. Figures other than a PriceLine or a TrendLine are
    // ignored.
    bindFigureAction(Action.SET_PRICE, figure -> {
      if (figure instanceof PriceLine || figure instanceof TrendLine) {
        Graph fg=figure.getGraph();
        double initialValue=0;
        // The dialog starts from the line's current price: the anchor of a PriceLine, or the start
        // point of a TrendLine.
        if (figure instanceof PriceLine) initialValue=((PriceLine)figure).getAnchor().getPrice(fg);
        else initialValue=((TrendLine)figure).getStart().getPrice(fg);
        // The dialog blocks until it closes, and a cancel leaves the figure unchanged.
        PriceInputDialog dlg=new PriceInputDialog(fg, initialValue);
        dlg.showAndWait(); if (dlg.isCancelled()) return;
        AnalysisComponent comp=(AnalysisComponent)figure;
        // The value change is wrapped in startChange, applyChange and endChange, and refresh
        // follows. The cast assumes that both line types are AnalysisComponents.
        comp.startChange();
        comp.applyChange(()->{
          if (comp instanceof PriceLine)
            ((PriceLine)comp).getAnchor().getLocation().setValue(fg.roundPrice(dlg.getPrice()));
          else {
            TrendLine tl=(TrendLine)comp;
            tl.getStart().getLocation().setValue(fg.roundPrice(dlg.getPrice()));
            // Both ends receive the same rounded price, so the trend line becomes horizontal. For
            // example, a line from 100 to 110 set to 105 ends up with both points at
            // fg.roundPrice(105).
            tl.getEnd().getLocation().setValue(fg.roundPrice(dlg.getPrice()));
          }
        });
        comp.endChange();
        comp.refresh();
      }
    });

    bindAttributeToggle(Action.SHOW_INFO, "showInfo");
    bindAttributeToggle(Action.SHOW_OUTLINE, "showOutline");
    bindAttributeToggle(Action.SHOW_ANGLE, "showAngle");
    bindAttributeToggle(Action.CIRCLE_RADIUS, "circleRadius");
    bindAttributeToggle(Action.CIRCLE_DIAMETER, "circleDiameter");
    actionSet.add("CIRCLE", Action.CIRCLE_DIAMETER, Action.CIRCLE_RADIUS);

    // The extend toggles work on independent attributes, so more than one of them can be on for
    // the same figure.
    bindAttributeToggle(Action.EXTEND, "extended");
    bindAttributeToggle(Action.EXTEND_LEFT, "extendLeft");
    bindAttributeToggle(Action.EXTEND_LEFT_RIGHT, "extendLeftRight");
    bindAttributeToggle(Action.SHOW_MIDPOINT, "showMidPoint");
    bindAttributeToggle(Action.LOCK_FIGURE, "locked");
    bindAttributeToggle(Action.HIDE_FIGURE, "hidden");

    // The RETRACE_EXT and FAN groups below pair toggles that are still bound to separate
    // attributes.
    bindAttributeToggle(Action.RATIO_RETRACEMENT, "retracement");
    bindAttributeToggle(Action.RATIO_EXTENSION, "extension");
    actionSet.add("RETRACE_EXT", Action.RATIO_RETRACEMENT, Action.RATIO_EXTENSION);
    bindAttributeToggle(Action.RATIO_CIRCLE, "circles");
    bindAttributeToggle(Action.GANN_FAN, "gannFan");
    bindAttributeToggle(Action.RATIO_FAN, "fan");
    actionSet.add("FAN", Action.GANN_FAN, Action.RATIO_FAN);
    bindAttributeToggle(Action.RATIO_ARC, "arcs");
    bindAttributeToggle(Action.SHOW_LABELS, "showLabels");
    bindAttributeToggle(Action.SHOW_GUIDES, "showGuides");
    bindAttributeToggle(Action.SHOW_SOURCE_LINE, "showSource");
    bindAttributeToggle(Action.SHOW_SRC_LINES, "showSrcLines");
    bindAttributeToggle(Action.SHOW_RATIO_FILL, "fillRatios");
    // SHOW_RATIO_PRICE and SHOW_PRICE both flip the attribute showPrice, so on a single figure
    // either toggle changes the same value.
    bindAttributeToggle(Action.SHOW_RATIO_PRICE, "showPrice");
    bindAttributeToggle(Action.RATIO_EXTEND_LEFT, "extendRatioLeft");
    bindAttributeToggle(Action.RATIO_EXTEND_RIGHT, "extendRatioRight");
    bindAttributeToggle(Action.SHOW_FILL, "fill");
    bindAttributeToggle(Action.SHOW_MIDLINE, "showMidLines");
    bindAttributeToggle(Action.SHOW_TIME, "showTime");
    bindAttributeToggle(Action.SHOW_PRICE, "showPrice");
    bindAttributeToggle(Action.SHOW_BARS, "showBars");
    bindAttributeToggle(Action.SHOW_LINE, "showLine");
    bindAttributeToggle(Action.SHOW_END, "showEnd");
    bindAttributeToggle(Action.SHOW_RATIOS, "showRatios");
    bindAttributeToggle(Action.SHOW_EXT_RATIOS, "showExtRatios");
    bindAttributeToggle(Action.RATIO_START_ORIGIN, "startOrigin");
    bindAttributeToggle(Action.CONSTRAIN_WIDTH, "constrainWidth");
    bindAttributeToggle(Action.SHOW_ARROWHEAD, "showArrow");
    bindAttributeToggle(Action.SET_ROUNDED, "rounded");
    // Uses the attribute showGrid on figures. The chart-level SHOW_GRID toggle instead uses the
    // chart property of the same name.
    bindAttributeToggle(Action.SHOW_RATIO_GRID, "showGrid");
    bindAttributeToggle(Action.INVERT_GRID, "invertGrid");
    bindAttributeToggle(Action.SHOW_TOP_ARC, "showTopArc");
    bindAttributeToggle(Action.SHOW_BOTTOM_ARC, "showBottomArc");
    bindAttributeToggle(Action.SHOW_TOP_FAN, "showTopFan");
    bindAttributeToggle(Action.SHOW_BOTTOM_FAN, "showBottomFan");
    bindAttributeToggle(Action.SHOW_CROSS_GRID, "showCrossGrid");
    bindAttributeToggle(Action.DISPLAY_SHADOW, "drawShadow");
    bindAttributeToggle(Action.ANCHORED, "anchored");
    bindAttributeToggle(Action.SHOW_CHANNEL, "showChannel");
    bindAttributeToggle(Action.IGNORE_ISSUES, "ignoreIssues");
    bindAttributeToggle(Action.SHOW_EW_LINES, "showLines");
    bindAttributeToggle(Action.SHOW_2ND_WAVE_RANGE, "show2ndWaveRange");
    bindAttributeToggle(Action.SHOW_4TH_WAVE_RANGE, "show4thWaveRange");
    // Shares the attribute showLines with SHOW_EW_LINES.
    bindAttributeToggle(Action.SHOW_GARTLEY_LINES, "showLines");
    bindAttributeToggle(Action.SHOW_GARTLEY_RANGES, "showRanges");

    // Resets every ratio highlight of the graph. It leads the EW_PRICE_RATIOS group.
    actionSet.add(Action.RATIO_NONE, (EventHandler<ActionEvent>)event-> WaveHelper.resetHighlights(graphProperty.get()));

    // Each action's parameter is cast to WaveRatio, so these actions have to carry a WaveRatio as
    // their parameter.
    bindWaveRatioAction(Action.RATIO_B_VS_A_ZIG_ZAG); bindWaveRatioAction(Action.RATIO_C_VS_A_ZIG_ZAG); bindWaveRatioAction(Action.RATIO_C_VS_B_ZIG_ZAG);
    bindWaveRatioAction(Action.RATIO_B_VS_A_FLAT); bindWaveRatioAction(Action.RATIO_C_VS_A_FLAT); bindWaveRatioAction(Action.RATIO_C_VS_B_FLAT);
    bindWaveRatioAction(Action.RATIO_C_VS_A_TRIANGLE);
    bindWaveRatioAction(Action.RATIO_D_VS_B); bindWaveRatioAction(Action.RATIO_E_VS_C); bindWaveRatioAction(Action.RATIO_E_VS_D); bindWaveRatioAction(Action.RATIO_F_VS_D); bindWaveRatioAction(Action.RATIO_G_VS_E);
    bindWaveRatioAction(Action.RATIO_H_VS_F); bindWaveRatioAction(Action.RATIO_I_VS_G);
    bindWaveRatioAction(Action.RATIO_X_VS_W); bindWaveRatioAction(Action.RATIO_X2_VS_W); bindWaveRatioAction(Action.RATIO_Y_VS_W); bindWaveRatioAction(Action.RATIO_Y_VS_X); bindWaveRatioAction(Action.RATIO_Z_VS_W);
    bindWaveRatioAction(Action.RATIO_2_VS_1); bindWaveRatioAction(Action.RATIO_3_VS_1); bindWaveRatioAction(Action.RATIO_3_VS_2);
    bindWaveRatioAction(Action.RATIO_4_VS_3); bindWaveRatioAction(Action.RATIO_4_VS_2);
    bindWaveRatioAction(Action.RATIO_5_VS_3_1); bindWaveRatioAction(Action.RATIO_5_3_VS_1);
    bindWaveRatioAction(Action.RATIO_5_VS_1); bindWaveRatioAction(Action.RATIO_5_VS_3); bindWaveRatioAction(Action.RATIO_5_VS_4); bindWaveRatioAction(Action.RATIO_5_VS_1_4);
    // EW_PRICE_RATIOS lists RATIO_NONE followed by every price-ratio action bound above.
    actionSet.add("EW_PRICE_RATIOS", Action.RATIO_NONE,  Action.RATIO_B_VS_A_ZIG_ZAG, Action.RATIO_C_VS_A_ZIG_ZAG, Action.RATIO_C_VS_B_ZIG_ZAG,
                                   Action.RATIO_B_VS_A_FLAT, Action.RATIO_C_VS_A_FLAT, Action.RATIO_C_VS_B_FLAT,
                                   Action.RATIO_C_VS_A_TRIANGLE, Action.RATIO_D_VS_B, Action.RATIO_E_VS_C, Action.RATIO_E_VS_D, Action.RATIO_F_VS_D, Action.RATIO_G_VS_E,
                                   Action.RATIO_H_VS_F, Action.RATIO_I_VS_G,
                                   Action.RATIO_X_VS_W, Action.RATIO_X2_VS_W, Action.RATIO_Y_VS_W, Action.RATIO_Y_VS_X, Action.RATIO_Z_VS_W,
                                   Action.RATIO_2_VS_1, Action.RATIO_3_VS_1, Action.RATIO_3_VS_2, Action.RATIO_4_VS_3, Action.RATIO_4_VS_2,
                                   Action.RATIO_5_VS_3_1, Action.RATIO_5_3_VS_1, Action.RATIO_5_VS_1, Action.RATIO_5_VS_3, Action.RATIO_5_VS_4, Action.RATIO_5_VS_1_4);

    // Coordinate actions step through a cycle of ratios for one wave coordinate; see
    // bindWaveCoordinateAction.
    bindWaveCoordinateAction(Action.RATIO_CYCLE_C); bindWaveCoordinateAction(Action.RATIO_CYCLE_3); bindWaveCoordinateAction(Action.RATIO_CYCLE_4); bindWaveCoordinateAction(Action.RATIO_CYCLE_5);
    bindWaveCoordinateAction(Action.RATIO_CYCLE_Y); bindWaveCoordinateAction(Action.RATIO_CYCLE_X);

    // Same scheme as the price ratios, with TimeRatio parameters and time settings.
    bindTimeRatioAction(Action.TIME_TWO_VS_1); bindTimeRatioAction(Action.TIME_THREE_VS_1); bindTimeRatioAction(Action.TIME_THREE_VS_1_2);
    bindTimeRatioAction(Action.TIME_FOUR_VS_2); bindTimeRatioAction(Action.TIME_FOUR_VS_3);
    bindTimeRatioAction(Action.TIME_FIVE_VS_1); bindTimeRatioAction(Action.TIME_FIVE_VS_3); bindTimeRatioAction(Action.TIME_FIVE_VS_ALL);
    bindTimeRatioAction(Action.TIME_B_VS_A_ZIG_ZAG); bindTimeRatioAction(Action.TIME_C_VS_A_ZIG_ZAG); bindTimeRatioAction(Action.TIME_C_VS_B_ZIG_ZAG);
    bindTimeRatioAction(Action.TIME_C_VS_A_FLAT); bindTimeRatioAction(Action.TIME_C_VS_B_FLAT); bindTimeRatioAction(Action.TIME_B_VS_A_FLAT); bindTimeRatioAction(Action.TIME_C_VS_A_TRIANGLE);
    bindTimeRatioAction(Action.TIME_D_VS_B); bindTimeRatioAction(Action.TIME_E_VS_C); bindTimeRatioAction(Action.TIME_C_VS_A_B);
    bindTimeRatioAction(Action.TIME_X_VS_W); bindTimeRatioAction(Action.TIME_Y_VS_W); bindTimeRatioAction(Action.TIME_Y_VS_X);
    bindTimeRatioAction(Action.TIME_X2_VS_W); bindTimeRatioAction(Action.TIME_Z_VS_W);

    // Time coordinates cycle through their ratios by selection; see bindTimeCoordinateAction.
    bindTimeCoordinateAction(Action.TIME_CYCLE_C); bindTimeCoordinateAction(Action.TIME_CYCLE_3); bindTimeCoordinateAction(Action.TIME_CYCLE_4); bindTimeCoordinateAction(Action.TIME_CYCLE_5);

    // The time ratio group lists each time ratio action once and does not include the time cycle
    // actions.
    actionSet.add("EW_TIME_RATIOS", Action.TIME_TWO_VS_1, Action.TIME_THREE_VS_1, Action.TIME_THREE_VS_1_2,
        Action.TIME_FOUR_VS_2, Action.TIME_FOUR_VS_3,
        Action.TIME_FIVE_VS_1, Action.TIME_FIVE_VS_3, Action.TIME_FIVE_VS_ALL,
        Action.TIME_B_VS_A_ZIG_ZAG, Action.TIME_C_VS_A_ZIG_ZAG, Action.TIME_C_VS_B_ZIG_ZAG,
        Action.TIME_C_VS_A_FLAT, Action.TIME_C_VS_B_FLAT, Action.TIME_B_VS_A_FLAT, Action.TIME_C_VS_A_TRIANGLE,
        Action.TIME_D_VS_B, Action.TIME_E_VS_C, Action.TIME_C_VS_A_B, Action.TIME_X_VS_W, Action.TIME_Y_VS_W, Action.TIME_Y_VS_X,
        Action.TIME_X2_VS_W, Action.TIME_Z_VS_W);

    // One ToolBinding per Tool enum value, each on the shared toolProperty, so selecting one of
    // them sets the current tool.
    for(Tool tool : Tool.values())
      actionSet.add(new ToolBinding(tool, toolProperty));

    // Custom tools and tool groups come from AppSettings. They are loaded here and again by
    // onConfigChanged.
    loadCustomTools();
    loadToolGroups();

    // Returns when there is no chart or when its active graph has selected figures; otherwise the
    // chart steps to its previous bar size.
    actionSet.add(Action.PREV_BAR_SIZE, (EventHandler<ActionEvent>)(event)->{
      Chart analysis=(Chart)analysisProperty().get();
      // getActiveGraph() is called without a null check, so a chart passed here needs an active
      // graph.
      if (analysis==null || !isEmpty(analysis.getActiveGraph().getSelectedFigures())) return;
      analysis.previousBarSize();
    });
    actionSet.add(Action.NEXT_BAR_SIZE, (EventHandler<ActionEvent>)(event)->{
      Chart analysis=(Chart)analysisProperty().get();
      if (analysis==null || !isEmpty(analysis.getActiveGraph().getSelectedFigures())) return;
      analysis.nextBarSize();
    });

    // Bar type action
    actionSet.add(Action.NEXT_BAR_TYPE, (EventHandler<ActionEvent>)(event) -> {
      // The bar type is advanced in the graph's settings rather than through barTypeProperty.
      CompositeGraph graph=graphProperty.get();
      if (graph==null) return;
      graph.getSettings().nextBarType();
    });

    // Analysis actions
    actionSet.add(Action.PREV_ANALYSIS, (EventHandler<ActionEvent>)(event)->{
      // Steps through the chart's analyses; nothing happens without a chart.
      Chart analysis=(Chart)analysisProperty().get();
      if (analysis==null) return;
      analysis.previousAnalysis();
    });
    actionSet.add(Action.NEXT_ANALYSIS, (EventHandler<ActionEvent>)(event)->{
      Chart analysis=(Chart)analysisProperty().get();
      if (analysis==null) return;
      analysis.nextAnalysis();
    });

    // Narrows bars by one pixel but never below 1. For example, width 5 becomes 4, while width 1
    // would become 0 and is left unchanged.
    actionSet.add(Action.REDUCE_WIDTH, (EventHandler<ActionEvent>)(event)-> {
      CompositeGraph g=(CompositeGraph)graphProperty().get();
      if (g==null) return;
      int width=g.getBarWidth()-1;
      if (width>0) g.setBarWidth(width);
    });

    // Widens by one pixel, with no upper limit checked here.
    actionSet.add(Action.EXPAND_WIDTH, (EventHandler<ActionEvent>)(event)-> {
      CompositeGraph g=(CompositeGraph)graphProperty().get();
      if (g==null) return;
      g.setBarWidth(g.getBarWidth()+1);
    });

    // Options in component panel
    actionSet.add(Action.SHOW_PNL, (EventHandler<ActionEvent>)(event)-> {
      // Toggles the PNL label. For example, labels [A, PNL] become [A], and [A] becomes [A, PNL].
      CompositeGraph g=(CompositeGraph)graphProperty().get();
      if (g==null) return;
      boolean pnl=false;
      // The labels are copied so the settings list is not changed in place; the new list is handed
      // back through setLabels.
      List<ChartLabelSetting> labels=new ArrayList<>(g.getSettings().getLabels());
      // Loops over a second copy while removing from labels, and stops after the first PNL label,
      // so only one is removed.
      for(ChartLabelSetting label : new ArrayList<>(labels)) {
        if (label.getLabel()==ChartLabel.PNL) { labels.remove(label); pnl=true; break; }
      }
      if (!pnl) labels.add(new ChartLabelSetting(ChartLabel.PNL));
      // The price graph refreshes its labels only after the new list has been stored.
      g.getSettings().setLabels(labels);
      g.getPriceGraph().updateLabels();
    });

    // Scrolling applies only while no figures are selected
    bindFilteredGraphAction(Action.MOVE_GRAPH_LEFT, graph -> isEmpty(graph.getSelectedFigures()), graph -> graph.scrollBy(-1*graph.getBarWidth(), 0));
    // Moves by one bar width in pixels, and only while no figure is selected. For example, a bar
    // width of 6 scrolls by 6 pixels.
    bindFilteredGraphAction(Action.MOVE_GRAPH_RIGHT, graph -> isEmpty(graph.getSelectedFigures()), graph -> graph.scrollBy(graph.getBarWidth(), 0));
    // A frame is the visible bar count times the bar width. For example, 80 visible bars at width
    // 6 scroll by -480 pixels.
    actionSet.add(Action.MOVE_GRAPH_LEFT_FRAME, (EventHandler<ActionEvent>)event -> { CompositeGraph graph=graphProperty.get(); if (graph==null || !isEmpty(graph.getSelectedFigures())) return; graph.scrollBy(-1 * graph.getViewport().getVisibleBarCount()*graph.getBarWidth(), 0); });
    // After scrolling right, reaching the end triggers the same anchor reset and optional rescale
    // as SHIFT_PRESENT.
    actionSet.add(Action.MOVE_GRAPH_RIGHT_FRAME, (EventHandler<ActionEvent>)event -> { CompositeGraph graph=graphProperty.get(); if (graph==null || !isEmpty(graph.getSelectedFigures())) return; graph.scrollBy(graph.getViewport().getVisibleBarCount()*graph.getBarWidth(), 0); if (graph.isAtEnd()) { graph.setViewAnchor((ViewAnchor)null); if (graph.getPriceGraph().isAutoScale()) graph.rescale(); } });

    // Changes the price graph's vertical range by one step up or down and repaints it, but only
    // while nothing is selected.
    bindFilteredGraphAction(Action.INCREASE_VERTICAL_RANGE, graph -> isEmpty(graph.getSelectedFigures()), graph -> { graph.getPriceGraph().adjustVerticalRange(1); graph.getPriceGraph().repaint(); } );
    bindFilteredGraphAction(Action.DECREASE_VERTICAL_RANGE, graph -> isEmpty(graph.getSelectedFigures()), graph -> { graph.getPriceGraph().adjustVerticalRange(-1); graph.getPriceGraph().repaint(); } );

    // Shifts the selected figures by PIXEL_STEP (4) pixels sideways.
    bindFilteredGraphAction(Action.MOVE_SELECTED_LEFT, graph -> !isEmpty(graph.getSelectedFigures()), graph -> graph.moveSelected(new Point(-PIXEL_STEP,0)));
    bindFilteredGraphAction(Action.MOVE_SELECTED_RIGHT, graph -> !isEmpty(graph.getSelectedFigures()), graph -> graph.moveSelected(new Point(PIXEL_STEP,0)));
    // With exactly one order line or level line selected, the line's price is stepped instead of
    // being moved by pixels.
    bindFilteredGraphAction(Action.MOVE_SELECTED_UP, graph -> !isEmpty(graph.getSelectedFigures()), graph -> {
      List<Figure> list=graph.getSelectedFigures();
      if (list.size()==1) {
        Figure fig=list.get(0);
        // For example, with a tick size of 0.25 the order line's adjustPrice receives +0.25, and
        // the figure is refreshed.
        if (fig instanceof OrderLine) {
          // The tick size is narrowed to float before it is passed to adjustPrice.
          float tickSize=(float) graph.getInstrument().getTickSize();
          OrderLine ol=(OrderLine)fig;
          ol.adjustPrice(tickSize);
          fig.refresh();
          return;
        }
        else if (fig instanceof LevelLine) {
          // Same object as fig. The level moves by its own step, not by the instrument's tick
          // size.
          LevelLine ll=(LevelLine)list.get(0);
          double tickSize=ll.getStep();
          double price=ll.getValue();
          price+=tickSize;
          ll.setValue(price);
          return;
        }
      }
      // Screen y grows downward, so a negative y moves the figures up.
      graph.moveSelected(new Point(0,-PIXEL_STEP));
    });
    // Mirror image of MOVE_SELECTED_UP, with the sign of each step reversed.
    bindFilteredGraphAction(Action.MOVE_SELECTED_DOWN, graph -> !isEmpty(graph.getSelectedFigures()), graph -> {
      List<Figure> list=graph.getSelectedFigures();
      if (list.size()==1) {
        Figure fig=list.get(0);
        if (fig instanceof OrderLine) {
          float tickSize=(float) graph.getInstrument().getTickSize();
          OrderLine ol=(OrderLine)fig;
          ol.adjustPrice(-tickSize);
          fig.refresh();
          return;
        }
        else if (fig instanceof LevelLine) {
          LevelLine ll=(LevelLine)list.get(0);
          double tickSize=ll.getStep();
          double price=ll.getValue();
          price-=tickSize;
          ll.setValue(price);
          return;
        }
      }
      // Positive y moves the selection down by PIXEL_STEP.
      graph.moveSelected(new Point(0,PIXEL_STEP));
    });

    // Single-pixel counterparts of the moves above.
    bindFilteredGraphAction(Action.MOVE_SELECTED_LEFT_PIXEL, graph -> !isEmpty(graph.getSelectedFigures()), graph -> graph.moveSelected(new Point(-1,0)));
    bindFilteredGraphAction(Action.MOVE_SELECTED_RIGHT_PIXEL, graph -> !isEmpty(graph.getSelectedFigures()), graph -> graph.moveSelected(new Point(1,0)));
    // The fine up move steps an order line by the contract's point size and a level line by ten of
    // its steps.
    bindFilteredGraphAction(Action.MOVE_SELECTED_UP_PIXEL, graph -> !isEmpty(graph.getSelectedFigures()), graph -> {
      List<Figure> list=graph.getSelectedFigures();
      if (list.size()==1) {
        Figure fig=list.get(0);
        if (fig instanceof OrderLine) {
          float pointSize=(float) graph.getContract().getPointSize();
          // A point size of zero or less falls back to ten ticks. For example, with a tick size of
          // 0.25 the step becomes 2.5.
          if (pointSize<=0) pointSize=(float) graph.getInstrument().getTickSize() * 10;
          OrderLine ol=(OrderLine)fig;
          ol.adjustPrice(pointSize);
          fig.refresh();
          return;
        }
        else if (fig instanceof LevelLine) {
          LevelLine ll=(LevelLine)list.get(0);
          double pointSize=ll.getStep();
          double price=ll.getValue();
          // For example, a level step of 0.5 moves the level up by 5.0.
          price+=pointSize*10;
          ll.setValue(price);
          return;
        }
      }
      // Other selections move up by one pixel.
      graph.moveSelected(new Point(0,-1));
    });
    // Mirror image of MOVE_SELECTED_UP_PIXEL, with negative price steps and a positive y.
    bindFilteredGraphAction(Action.MOVE_SELECTED_DOWN_PIXEL, graph -> !isEmpty(graph.getSelectedFigures()), graph -> {
      List<Figure> list=graph.getSelectedFigures();
      if (list.size()==1) {
        Figure fig=list.get(0);
        if (fig instanceof OrderLine) {
          float pointSize=(float) graph.getContract().getPointSize();
          if (pointSize<=0) pointSize=(float) graph.getInstrument().getTickSize() * 10;
          OrderLine ol=(OrderLine)fig;
          ol.adjustPrice(-pointSize);
          fig.refresh();
          return;
        }
        else if (fig instanceof LevelLine) {
          LevelLine ll=(LevelLine)list.get(0);
          double pointSize=ll.getStep();
          double price=ll.getValue();
          price-=pointSize*10;
          ll.setValue(price);
          return;
        }
      }
      graph.moveSelected(new Point(0,1));
    });

    // OFA mode is on only when the new bar size is OFA or OFA linear. A null bar size sets it to
    // false.
    barSizeProperty.addListener((ChangeListener<BarSize>)(val, oldVal, newVal) -> ofaModeProperty.set(newVal!=null && (newVal.isOFA() || newVal.isOFALinear()) ));

    // Position manager actions
    bindOrderAction(Action.FLATTEN_POSITION, (Chart chart) -> chart.submitOrder(()-> ServiceHome.flattenPosition(chart.getAccount(), chart.getInstrument(), chart)));
    // Every order action works on the current chart and passes the placement to chart.submitOrder
    // as a deferred call. Flatten, reverse, break-even and cancel-all use getInstrument, while the
    // buy and sell entries use getTradeInstrument.
    bindOrderAction(Action.REVERSE_POSITION, (Chart chart)->chart.submitOrder(()-> ServiceHome.reversePosition(chart.getAccount(), chart.getInstrument(), chart)));
    bindOrderAction(Action.BREAK_EVEN, (Chart chart)->chart.submitOrder(()-> ServiceHome.breakEven(chart.getAccount(), chart.getInstrument(), chart)));
    // OrderHelper takes the instrument before the account, the reverse of the ServiceHome calls.
    bindOrderAction(Action.CANCEL_ALL_ORDERS, (Chart chart)->chart.submitOrder(()-> OrderHelper.cancelAllOrders(chart.getInstrument(), chart.getAccount(), chart)));
    // Market orders pass only instrument, account and quantity. Limit and stop orders also pass
    // the chart's entry and exit strategies.
    bindOrderAction(Action.BUY_MARKET, (Chart chart)->chart.submitOrder(()-> ServiceHome.buyMarket(chart.getTradeInstrument(), chart.getAccount(), chart.getQuantity(), chart)));
    bindOrderAction(Action.SELL_MARKET, (Chart chart)->chart.submitOrder(()-> ServiceHome.sellMarket(chart.getTradeInstrument(), chart.getAccount(), chart.getQuantity(), chart)));
    bindOrderAction(Action.BUY_LIMIT, (Chart chart)->chart.submitOrder(()-> ServiceHome.buyLimit(chart.getTradeInstrument(), chart.getAccount(), chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.SELL_LIMIT, (Chart chart)->chart.submitOrder(()-> ServiceHome.sellLimit(chart.getTradeInstrument(), chart.getAccount(), chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.BUY_STOP, (Chart chart)->chart.submitOrder(()-> ServiceHome.buyStop(chart.getTradeInstrument(), chart.getAccount(), chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.SELL_STOP, (Chart chart)->chart.submitOrder(()-> ServiceHome.sellStop(chart.getTradeInstrument(), chart.getAccount(), chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));

    // Combination orders
    bindOrderAction(Action.BUY_LIMIT_STOP, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.LIMIT_S, chart.getTradeInstrument(), chart.getAccount(), OrderAction.BUY, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    // Each combination pair differs only in the OrderAction value, BUY or SELL, with the same
    // OrderCombo.
    bindOrderAction(Action.SELL_LIMIT_STOP, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.LIMIT_S, chart.getTradeInstrument(), chart.getAccount(), OrderAction.SELL, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.BUY_LIMIT_TRAIL, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.LIMIT_T, chart.getTradeInstrument(), chart.getAccount(), OrderAction.BUY, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.SELL_LIMIT_TRAIL, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.LIMIT_T, chart.getTradeInstrument(), chart.getAccount(), OrderAction.SELL, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.BUY_LIMIT_STOP_LIMIT, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.LIMIT_SL, chart.getTradeInstrument(), chart.getAccount(), OrderAction.BUY, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.SELL_LIMIT_STOP_LIMIT, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.LIMIT_SL, chart.getTradeInstrument(), chart.getAccount(), OrderAction.SELL, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.BUY_LIMIT_TRAIL_LIMIT, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.LIMIT_TL, chart.getTradeInstrument(), chart.getAccount(), OrderAction.BUY, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.SELL_LIMIT_TRAIL_LIMIT, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.LIMIT_TL, chart.getTradeInstrument(), chart.getAccount(), OrderAction.SELL, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.BUY_STOP_STOP, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.STOP_S, chart.getTradeInstrument(), chart.getAccount(), OrderAction.BUY, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.SELL_STOP_STOP, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.STOP_S, chart.getTradeInstrument(), chart.getAccount(), OrderAction.SELL, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.BUY_STOP_TRAIL, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.STOP_T, chart.getTradeInstrument(), chart.getAccount(), OrderAction.BUY, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.SELL_STOP_TRAIL, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.STOP_T, chart.getTradeInstrument(), chart.getAccount(), OrderAction.SELL, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.BUY_STOP_STOP_LIMIT, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.STOP_SL, chart.getTradeInstrument(), chart.getAccount(), OrderAction.BUY, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.SELL_STOP_STOP_LIMIT, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.STOP_SL, chart.getTradeInstrument(), chart.getAccount(), OrderAction.SELL, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.BUY_STOP_TRAIL_LIMIT, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.STOP_TL, chart.getTradeInstrument(), chart.getAccount(), OrderAction.BUY, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.SELL_STOP_TRAIL_LIMIT, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.STOP_TL, chart.getTradeInstrument(), chart.getAccount(), OrderAction.SELL, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.BUY_MKT_S, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.MKT_S, chart.getTradeInstrument(), chart.getAccount(), OrderAction.BUY, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.SELL_MKT_S, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.MKT_S, chart.getTradeInstrument(), chart.getAccount(), OrderAction.SELL, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.BUY_MKT_T, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.MKT_T, chart.getTradeInstrument(), chart.getAccount(), OrderAction.BUY, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.SELL_MKT_T, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.MKT_T, chart.getTradeInstrument(), chart.getAccount(), OrderAction.SELL, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.BUY_MKT_SL, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.MKT_SL, chart.getTradeInstrument(), chart.getAccount(), OrderAction.BUY, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.SELL_MKT_SL, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.MKT_SL, chart.getTradeInstrument(), chart.getAccount(), OrderAction.SELL, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.BUY_MKT_TL, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.MKT_TL, chart.getTradeInstrument(), chart.getAccount(), OrderAction.BUY, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.SELL_MKT_TL, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.MKT_TL, chart.getTradeInstrument(), chart.getAccount(), OrderAction.SELL, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.BUY_OCO_LIMIT_STOP, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_STOP, chart.getTradeInstrument(), chart.getAccount(), OrderAction.BUY, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.SELL_OCO_LIMIT_STOP, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_STOP, chart.getTradeInstrument(), chart.getAccount(), OrderAction.SELL, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.BUY_OCO_LIMIT, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT, chart.getTradeInstrument(), chart.getAccount(), OrderAction.BUY, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.SELL_OCO_LIMIT, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT, chart.getTradeInstrument(), chart.getAccount(), OrderAction.SELL, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.BUY_OCO_STOP, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.OCO_STOP, chart.getTradeInstrument(), chart.getAccount(), OrderAction.BUY, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    bindOrderAction(Action.SELL_OCO_STOP, (Chart chart)->chart.submitOrder(()-> ServiceHome.placeComboOrder(OrderCombo.OCO_STOP, chart.getTradeInstrument(), chart.getAccount(), OrderAction.SELL, chart.getQuantity(), chart.getEntryStrategy(), chart.getExitStrategy(), chart)));
    // The entry/exit slots are zero-based: ENTRY_EXIT_1 selects index 0 and ENTRY_EXIT_10 selects
    // index 9.
    bindOrderAction(Action.ENTRY_EXIT_1, (Chart chart)->chart.selectEntryExit(0));
    bindOrderAction(Action.ENTRY_EXIT_2, (Chart chart)->chart.selectEntryExit(1));
    bindOrderAction(Action.ENTRY_EXIT_3, (Chart chart)->chart.selectEntryExit(2));
    bindOrderAction(Action.ENTRY_EXIT_4, (Chart chart)->chart.selectEntryExit(3));
    bindOrderAction(Action.ENTRY_EXIT_5, (Chart chart)->chart.selectEntryExit(4));
    bindOrderAction(Action.ENTRY_EXIT_6, (Chart chart)->chart.selectEntryExit(5));
    bindOrderAction(Action.ENTRY_EXIT_7, (Chart chart)->chart.selectEntryExit(6));
    bindOrderAction(Action.ENTRY_EXIT_8, (Chart chart)->chart.selectEntryExit(7));
    bindOrderAction(Action.ENTRY_EXIT_9, (Chart chart)->chart.selectEntryExit(8));
    bindOrderAction(Action.ENTRY_EXIT_10, (Chart chart)->chart.selectEntryExit(9));

    // Runs after every entry above has been added. Entries added later by onConfigChanged do not
    // get the focus listener.
    for(ActionEntry action : actionSet.getEntries())
      if (action.selectedProperty()!=null)
        action.selectedProperty().addListener(focusChangeListener);

    // Registered last, so configuration callbacks only arrive once the registry is fully built.
    // destroy removes the registration.
    AppSettings.addConfigListener(this);
  }

  /**
   * Stops configuration callbacks before disposing the registry, so a late callback cannot add
   * tools to a disposed registry.
   */
  @Override
  public void destroy()
  {
    AppSettings.removeConfigListener(this);
    actionSet.dispose();
  }

  /**
   * Adds a ToolBinding on the shared toolProperty for each custom tool in AppSettings. It runs
   * from the constructor and on each CUSTOM_TOOLS change.
   */
  private void loadCustomTools()
  {
    for(CustomTool tool : AppSettings.getCustomTools())
      actionSet.add(new ToolBinding(tool, toolProperty));
  }

  /**
   * Each tool group becomes an entry keyed by the group, whose factory builds a new group control
   * on the shared toolProperty.
   */
  private void loadToolGroups()
  {
    for(ToolGroup group : AppSettings.getToolGroups())
      actionSet.add(group, (NodeFactory)node -> new ToolGroupControl(group, toolProperty), null);
  }

  /** Handles configuration changes. */
  @Override
  public void onConfigChanged(ConfigOption option)
  {
    // Only the two tool options are handled, and any other option is ignored. Each reload adds
    // entries for the current settings.
    if (option==ConfigOption.CUSTOM_TOOLS) loadCustomTools();
    if (option==ConfigOption.TOOL_GROUPS) loadToolGroups();
  }

  public LinkedWindow getWindow() { return window; }
  /**
   * Registers a handler with no enabler. It runs the figure action on the first selected figure
   * and does nothing without a graph or a selection.
   */
  private void bindFigureAction(ActionItem action, FigureAction figure) {
    actionSet.add(action, (EventHandler<ActionEvent>)(event) -> {
      CompositeGraph cg=graphProperty.get();
      if (cg!=null && !isEmpty(cg.getSelectedFigures())) figure.exec(cg.getSelectedFigures().get(0));
    });
  }

  /**
   * The ratio is taken from the action's parameter once, when the action is bound. The enabler
   * requires the wave analysis flag, a WaveFigure and support for that ratio, and the toggle state
   * reports the figure's ratio setting as selected.
   */
  private void bindWaveRatioAction(Action action)
  {
    final WaveRatio ratio=(WaveRatio)action.getParam();
    actionSet.add(action, new ActionEnabler<>(graphProperty, (graph, figure) -> {
      if (!FeatureFlags.isWaveAnalysisEnabled()) return false;
      if (!(figure instanceof WaveFigure)) return false;
      return ratio.supports(((WaveFigure)figure));
    }), new ToggleState<>(graphProperty, figure -> {
      if (!(figure instanceof WaveFigure)) return false;
      WaveRatioSetting setting=((WaveFigure)figure).getRatioSettings().getWaveRatio(ratio);
      return setting==null?false:setting.isSelected();
    }), (EventHandler<ActionEvent>)(event)-> {
      // Toggles the ratio on every selected WaveFigure and skips the other figures.
      CompositeGraph cg=graphProperty.get(); if (cg==null || isEmpty(cg.getSelectedFigures())) return;
      for(Figure figure : cg.getSelectedFigures()) if (figure instanceof WaveFigure) WaveHelper.toggleWaveRatio(((WaveFigure)figure), ratio);
    });
  }

  /**
   * Each press advances a figure's stored cycle index to the next ratio of the coordinate's cycle
   * that is not yet set, and clears the cycle once the end is passed with nothing set.
   */
  private void bindWaveCoordinateAction(Action action)
  {
    // The coordinate comes from the action parameter, and the enabler requires the coordinate to
    // have a cycle for the figure.
    final Coordinate coord=(Coordinate)action.getParam();
    actionSet.add(action, new ActionEnabler<>(graphProperty, (graph, figure) -> {
      if (!FeatureFlags.isWaveAnalysisEnabled()) return false;
      if (!(figure instanceof WaveFigure)) return false;
      return WaveRatio.getCycle(((WaveFigure)figure), coord)!=null;
    }), (EventHandler<ActionEvent>)(event)-> {
      // Each selected WaveFigure keeps its own cycle index per coordinate, so figures of one
      // selection can be at different points in the cycle.
      CompositeGraph cg=graphProperty.get(); if (cg==null || isEmpty(cg.getSelectedFigures())) return;
      for(Figure f : cg.getSelectedFigures()) {
        if (f instanceof WaveFigure) {
          WaveFigure figure=(WaveFigure)f;
          WaveRatio[] cycle=WaveRatio.getCycle(figure, coord);
          if (cycle==null) continue;
          // The stored index is incremented below, so a stored value of -1 makes the next press
          // start at index 0.
          int index=figure.getCycleIndex(coord);
          // Are any of them chosen?
          boolean isSet=false;
          // The test uses isSet here, while the ratio toggle state reads isSelected.
          for(int i=0;i<cycle.length;i++) {
            WaveRatio ratio=cycle[i];
            WaveRatioSetting wr=figure.getRatioSettings().getWaveRatio(ratio);
            if (wr!=null && wr.isSet()) { isSet=true; break; }
          }
          // For example, with three ratios and a stored index of 2, the index becomes 3. If no
          // ratio is set, the cycle is cleared and -1 is stored; otherwise the index wraps to 0.
          index++;
          if (index>=cycle.length && !isSet) { WaveHelper.clearWaveRatios(figure, cycle); figure.setCycleIndex(coord, -1); continue; }
          if (index>=cycle.length) index=0;

          // Find next available value
          for(int i=0;i<cycle.length;i++) {
            // Takes the first ratio from the index onward whose setting is missing or not set,
            // wrapping at the end. If all of them are set, the loop ends after cycle.length steps
            // back on the index it started from.
            WaveRatio ratio=cycle[index];
            WaveRatioSetting wr=figure.getRatioSettings().getWaveRatio(ratio);
            if (wr==null || !wr.isSet()) break;
            index++;
            if (index>=cycle.length) index=0;
          }

          // The chosen ratio is toggled, and its position is stored as the figure's cycle index.
          WaveHelper.toggleWaveRatio(figure, cycle[index]);
          figure.setCycleIndex(coord, index);
        }
      }
    });
  }

  /**
   * Saves the three window-level flags under the keys that fromJSON reads. The auto-scale and
   * bar-size-selector flags are not saved.
   */
  @Override
  public List getNVPs() { return CollectionUtil.toList(new String[]{toNVP("crossHair", isCrossHair(), false), toNVP("lockStudies", isLockStudies(), false), toNVP("lockScroll", isLockScroll(), false)}); }
  /**
   * A missing key restores false, the same default that getNVPs is given for each flag.
   */
  @Override
  public void fromJSON(JSONObject obj) {
    setCrossHair(obj.is("crossHair", false));
    setLockStudies(obj.is("lockStudies", false));
    setLockScroll(obj.is("lockScroll", false));
  }

  /**
   * Unlike the price ratios, the enabler accepts any WaveFigure when wave analysis is on, without
   * asking whether the ratio applies.
   */
  private void bindTimeRatioAction(Action action)
  {
    final TimeRatio ratio=(TimeRatio)action.getParam();
    actionSet.add(action, new ActionEnabler<>(graphProperty, (graph, figure) -> {
      if (!FeatureFlags.isWaveAnalysisEnabled()) return false;
      if (!(figure instanceof WaveFigure)) return false;
      return true;
    }), new ToggleState<>(graphProperty, figure -> {
      if (!(figure instanceof WaveFigure)) return false;
      TimeRatioSetting setting=((WaveFigure)figure).getRatioSettings().getTimeRatio(ratio);
      return setting==null?false:setting.isSelected();
    }), (EventHandler<ActionEvent>)(event)-> {
      // Toggles the time ratio on every selected WaveFigure.
      CompositeGraph cg=graphProperty.get(); if (cg==null || isEmpty(cg.getSelectedFigures())) return;
      for(Figure figure : cg.getSelectedFigures()) if (figure instanceof WaveFigure) WaveHelper.toggleTimeRatio(((WaveFigure)figure), ratio);
    });
  }

  /**
   * Unlike the price cycle, no index is stored. The position comes from the first selected ratio
   * each time.
   */
  private void bindTimeCoordinateAction(Action action)
  {
    final Coordinate coord=(Coordinate)action.getParam();
    actionSet.add(action, new ActionEnabler<>(graphProperty, (graph, figure) -> {
      if (!FeatureFlags.isWaveAnalysisEnabled()) return false;
      if (!(figure instanceof WaveFigure)) return false;
      return TimeRatio.getCycle((WaveFigure)figure, coord)!=null;
    }), (EventHandler<ActionEvent>)(event)-> {
      CompositeGraph cg=graphProperty.get(); if (cg==null || isEmpty(cg.getSelectedFigures())) return;
      for(Figure f : cg.getSelectedFigures()) {
        if (f instanceof WaveFigure) {
          WaveFigure figure=(WaveFigure)f;
          TimeRatio[] cycle=TimeRatio.getCycle(figure, coord);
          if (cycle==null) continue;
          // For example, in a three-ratio cycle, nothing selected gives -1 and the press toggles
          // ratio 0; ratio 0 selected leads to toggling ratio 1; ratio 2 selected gives 3, which
          // clears the cycle.
          int selected=-1;
          for(int i=0;i<cycle.length;i++) {
            TimeRatio ratio=cycle[i];
            TimeRatioSetting tr=((WaveFigure)figure).getRatioSettings().getTimeRatio(ratio);
            if (tr==null?false:tr.isSelected()) { selected=i; break; }
          }
          selected++;
          // Stepping past the last ratio clears the whole cycle instead of wrapping to the first
          // ratio.
          if (selected>=cycle.length) WaveHelper.clearTimeRatios(figure, cycle);
          else { // Set next available time ratio in sequence
            WaveHelper.toggleTimeRatio(figure, cycle[selected]);
          }
        }
      }
    });
  }

  /**
   * The condition gates the entry through an ActionEnabler, and the handler acts on the first
   * selected figure only.
   */
  private void bindFilteredFigureAction(ActionItem action, FigureCondition condition, FigureAction figure) {
    actionSet.add(action, new ActionEnabler<>(graphProperty, condition), (EventHandler<ActionEvent>)(event)-> {
      CompositeGraph cg=graphProperty.get();
      if (cg!=null && !isEmpty(cg.getSelectedFigures())) figure.exec(cg.getSelectedFigures().get(0));
    });
  }
  /**
   * The condition only takes effect through the ActionEnabler. The handler itself checks nothing
   * but a null graph, then passes the graph to the action.
   */
  private void bindFilteredGraphAction(ActionItem action, GraphCondition condition, GraphAction graph)
  {
    actionSet.add(action, new ActionEnabler<>(graphProperty, condition), (EventHandler<ActionEvent>)(event)-> {
      CompositeGraph cg=graphProperty.get(); if (cg==null)  return;
      graph.exec(cg);
    });
  }
  /**
   * Order actions run against the chart in analysisProperty and return without one.
   */
  private void bindOrderAction(ActionItem action, ChartAction settings)
  {
    actionSet.add(action, (EventHandler<ActionEvent>)(event)-> {
      Chart chart=(Chart)analysisProperty.get(); if (chart==null) return;
      settings.exec(chart);
    });
  }

  /**
   * One ToggleState is shared by every figure that the action flips.
   */
  private void bindAttributeToggle(ActionItem action, String attr)
  {
    ToggleState toggleState=new ToggleState<>(graphProperty, attr);
    actionSet.add(action, new ActionEnabler<>(graphProperty, attr), toggleState, (EventHandler<ActionEvent>)(event)-> {
      CompositeGraph cg=graphProperty.get(); if (cg==null) return;
      // Each selected figure's attribute is inverted on its own, and the toggle state then shows
      // the last figure's new value. For example, bold true and false become false and true, and
      // the state shows the second figure's value.
      AnalysisActions.forEachFigure(cg.getSelectedFigures(), figure->{ figure.getAttributes().setBoolean(attr, !figure.getAttributes().getBoolean(attr)); toggleState.set(figure.getAttributes().getBoolean(attr)); } );
    });
  }


  /**
   * Exposed for callers. The actions registered here do not read this property.
   */
  public ObjectProperty linkedChartProperty() { return linkedChartProperty; }
  public ObjectProperty analysisProperty() { return analysisProperty; }
  /**
   * These accessors return the properties themselves, so callers can bind or listen to them.
   */
  public ObjectProperty graphProperty() { return graphProperty; }
  /**
   * The instrument picker writes this property, and the news panel's instrument is bound to it.
   */
  public ObjectProperty workspaceProperty() { return workspaceProperty; }
  /** The window's instrument; the same property as workspaceProperty. */
  public ObjectProperty instrumentProperty() { return workspaceProperty(); }
  /** The chart the actions work on; the same property as analysisProperty. */
  public ObjectProperty activeChartProperty() { return analysisProperty(); }
  /**
   * A third name for analysisProperty.
   */
  public ObjectProperty getActiveChart() { return analysisProperty(); }
  /** The window's ticker bar, kept for the actions that show it. */
  public void setTickerBar(Node tickerBar) { this.tickerBar = tickerBar; }
  /**
   * Null until setTickerBar is called.
   */
  public Node getTickerBar() { return tickerBar; }
  public ObjectProperty barSizeProperty() { return barSizeProperty; }
  /**
   * toolProperty is untyped; getTool casts its value to ActionItem.
   */
  public void setTool(ActionItem item) { toolProperty.set(item); }
  public ActionItem getTool() { return (ActionItem)toolProperty.get(); }
  public ObjectProperty toolProperty() { return toolProperty; }

  /**
   * fromJSON restores the cross-hair and lock flags through these setters.
   */
  public void setCrossHair(boolean show) { crossHairProperty.set(show); }
  public boolean isCrossHair() { return crossHairProperty.get(); }
  public BooleanProperty crossHairProperty() { return crossHairProperty; }

  /**
   * Initialized from AppSettings. The AUTO_SCALE action is registered with the chart's own
   * autoScale property instead of this one.
   */
  public void setAutoScale(boolean show) { autoScaleProperty.set(show); }
  public boolean isAutoScale() { return autoScaleProperty.get(); }
  public BooleanProperty autoScaleProperty() { return autoScaleProperty; }

  /**
   * The lock properties are registered directly as the LOCK_SCROLL and LOCK_STUDIES toggles.
   */
  public void setLockScroll(boolean lock) { lockScrollProperty.set(lock); }
  public boolean isLockScroll() { return lockScrollProperty.get(); }
  public BooleanProperty lockScrollProperty() { return lockScrollProperty; }

  public void setLockStudies(boolean lock) { lockStudiesProperty.set(lock); }
  public boolean isLockStudies() { return lockStudiesProperty.get(); }
  public BooleanProperty lockStudiesProperty() { return lockStudiesProperty; }
  
  public BooleanProperty showBarSizeProperty() { return showBarSizeProperty; }

  /**
   * The registry is shared with the window when one was given.
   */
  public ActionRegistry getActionSet() { return actionSet; }

  /**
   * Builds a new menu item for each listed action. Actions that are not in the registry, or that
   * produce no menu item, are skipped.
   */
  public void addMenuItems(Menu menu, ActionItem... actions)
  {
    for(ActionItem item : actions) {
      ActionEntry action=actionSet.get(item);
      if (action==null) continue;
      MenuItem menuItem=action.createMenuItem(null); if (menuItem==null) continue;
      menu.getItems().add(menuItem);
    }
  }

  /**
   * Like addMenuItems, but actions whose isAllowed() is false are also left out of the list.
   */
  public void addListItems(ObservableList list, ActionItem... actions)
  {
    for(ActionItem item : actions) {
      if (!item.isAllowed()) continue;
      ActionEntry action=actionSet.get(item);
      if (action==null) continue;
      MenuItem menuItem=action.createMenuItem(null); if (menuItem==null) continue;
      list.add(menuItem);
    }
  }

  /**
   * Null stops forwarding of onDrawn and onEvent.
   */
  public void setEventListener(FigureListener listener) { this.eventListener=listener; }

  /**
   * Forwards the draw callback unchanged when a listener is set.
   */
  @Override
  public void onDrawn(DrawableArea area, FigureDrawable area2, Point p)
  {
    if (eventListener!=null) eventListener.onDrawn(area, area2, p);
  }

  @Override
  public void onEvent(DrawableArea area, Object event)
  {
    if (eventListener!=null) eventListener.onEvent(area, event);
  }

  private ChangeListener focusChangeListener=(ChangeListener<Boolean>) (ov, val, val2) -> {
    // Without a window or a scene there is no focus owner to check, so the listener does nothing.
    if (window==null || window.getScene()==null) return;
    // Delayed by 250 ms, and the graph and focus owner are read only when the delay ends, so they
    // reflect the state at that point rather than at the toggle.
    UIUtil.runLaterDelayed(()-> {
      CompositeGraph graph=graphProperty.get();
      if (graph==null) return;
      Node node=window.getScene().getFocusOwner();
      // Focus that is already on the graph or inside it is kept, so clicks within the chart are
      // not disturbed.
      if (node==graph || UIUtil.containsNode(graph, node)) return;
      // A focused TextArea is left alone, so typing in it is not interrupted by a toggle change.
      if (node instanceof TextArea) return;
      graph.requestFocus(); // Return focus to the active graph
    }, 250);
  };

  /**
   * Set through setTickerBar and returned by getTickerBar.
   */
  private Node tickerBar;
  /**
   * Bound to analysisProperty in the constructor, so it cannot be set directly.
   */
  private ObjectProperty panelsProperty=new SimpleObjectProperty();
  private ObjectProperty analysisProperty=new SimpleObjectProperty();
  /**
   * Created here and returned by linkedChartProperty().
   */
  private ObjectProperty linkedChartProperty=new SimpleObjectProperty();
  /**
   * Bound to graphProperty in the constructor. The chart-level toggles are built on it.
   */
  private ObjectProperty chartProperty=new SimpleObjectProperty();
  /**
   * Holds the instrument; instrumentProperty() returns this same property.
   */
  private ObjectProperty workspaceProperty=new SimpleObjectProperty();
  /**
   * Assigned in the constructor as a synthetic barSize property on chartProperty.
   */
  private ObjectProperty barSizeProperty;
  private ObjectProperty barTypeProperty;
  /**
   * These flags take their starting values from AppSettings when the object is constructed.
   */
  private BooleanProperty crossHairProperty=new SimpleBooleanProperty(AppSettings.isShowCrossHair());
  private BooleanProperty autoScaleProperty=new SimpleBooleanProperty(AppSettings.isAutoScale());
  private BooleanProperty lockScrollProperty=new SimpleBooleanProperty(AppSettings.isLockScroll());
  private BooleanProperty lockStudiesProperty=new SimpleBooleanProperty(AppSettings.isLockStudies());
  private BooleanProperty showBarSizeProperty=new SimpleBooleanProperty(AppSettings.isShowBarSizeSelector());
  /**
   * Starts at the default tool from AppSettings and is shared by every tool control and tool
   * binding.
   */
  private ObjectProperty toolProperty=new SimpleObjectProperty(AppSettings.getDefaultTool());
  /**
   * False until the bar size listener sets it from an OFA bar size.
   */
  private BooleanProperty ofaModeProperty=new SimpleBooleanProperty(false);
}
