/*
 * Maps a toolbar action item to a new chart Tool bound to the given panel. create2 handles null
 * items and stencil components first, then resolves an Enums.Tool type and the id used for stored
 * defaults, and createByType switches on that type to construct the tool. Null items and unmapped
 * types fall back to a DragTool after a logged warning. A defaults id is set only on tools that
 * are ConfigurableTool. ComponentTool adapts a built-in component so it can pass through the same
 * path as other action items.
 */
package app.chart.tools;

import action.ActionItem;
import markers.ArrowDownMarker;
import markers.ArrowUpMarker;
import markers.CancelTask;
import markers.CircleMarker;
import markers.DiamondMarker;
import markers.KeyActionHandler;
import markers.OctagonMarker;
import markers.WatchListJsonWriter;
import shapes.BoxTool;
import shapes.CalloutTool;
import shapes.EllipseTool;
import shapes.MarkerTool;
import shapes.PriceMarkerTool;
import shapes.RoundedBoxTool;
import waves.AutoWaveTool;
import waves.CombinationTool;
import waves.CorrectionTool;
import waves.EndingDiagonalTool;
import waves.ImpulseTool;
import waves.LeadingDiagonalTool;
import waves.TriangleTool;
import fib.FibExpTool;
import fib.FibRatioTool;
import fib.FibTimeTool;
import patterns.AbcdTool;
import patterns.AltAbcdTool;
import patterns.AltBatTool;
import patterns.AutoAbcdTool;
import patterns.AutoGartleyTool;
import patterns.BatTool;
import patterns.ButterflyTool;
import patterns.CrabTool;
import patterns.DeepCrabTool;
import patterns.Five0Tool;
import patterns.GartleyTool;
import patterns.ThreeDrivesTool;
import overlays.ChannelTool;
import overlays.ForkTool;
import overlays.PriceLabelTool;
import overlays.TimeLabelTool;
import overlays.TpoTool;
import overlays.VolumeProfileTool;
import ofa.OfaDecisionTool;
import ofa.OfaRangeTool;
import ofa.OfaSwingTool;
import ofa.OfaBuySellTool;
import ofa.OfaVpaTool;
import callout.Annotation;
import callout.BalloonCallout;
import callout.BoxCallout;
import callout.CurlyAnnotation;
import callout.LineCallout;
import callout.NoteAnnotation;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.ui.util.FXIcon;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.Cursor;
import com.melsanex.platform.databean.CustomTool;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.component.BuiltInComponentData;

import javafx.scene.Node;

public class ToolFactory
{
  /**
   * Each call builds a fresh tool; a null item is logged with a stack dump and answered with a
   * DragTool so the chart still gets a usable tool.
   */
  public static Tool create2(ActionItem item, CompositeGraph panel)
  {
    if (item == null) {
      CollectionUtil.log.warning("ToolFactory::create() tool is null!");
      CollectionUtil.dumpStack();
      return new DragTool(panel);
    }
    // Stencil components skip the type lookup and the defaults id: the PointsTool receives the
    // component's createComponent as a method reference and draws its figures.
    if (item instanceof ComponentTool) return new PointsTool(panel, ((ComponentTool)item).component::createComponent);
    Tool tool = null;
    Enums.Tool type = null;
    String defaultsId = item.getId();
    // A CustomTool keeps its own id as the defaults id, so its stored settings stay apart from
    // those of its base tool; e.g. a custom tool based on BOX_TOOL builds a BoxTool but reads
    // defaults under the custom tool's id.
    if (item instanceof CustomTool) {
      CustomTool ct = (CustomTool)item;
      type = ct.getBaseTool();
    }
    else {
      // Any other item must be an Enums.Tool constant, or this cast throws ClassCastException; the
      // defaults id then comes from the constant rather than from getId.
      type = (Enums.Tool)item;
      defaultsId = type.getDefaultsId();
    }
    tool = createByType(type, panel);
    // Tools that are not ConfigurableTool never receive the defaults id.
    if (tool instanceof ConfigurableTool)
      ((ConfigurableTool)tool).setDefaultsId(defaultsId);
    return tool;
  }

  /**
   * Builds one tool per constant. Several constants share a class and differ only in a constructor
   * argument: LineTool's integer, a marker or callout tool's cursor and figure lambda, or the OFA
   * tools' boolean.
   */
  private static Tool createByType(Enums.Tool type, CompositeGraph panel)
  {
    Tool tool = null;
    switch (type) {
    case DRAG_TOOL: tool = new DragTool(panel); break;
    case RULER_TOOL: tool = new MeasureTool(panel); break;
    // The LineTool constants pass distinct integers from 0 through 9, so one class serves the
    // line, regression, Fibonacci line and arrow constants.
    case LINE_TOOL: tool = new LineTool(panel, 0); break;
    case ERASER_TOOL: tool = new EraserTool(panel); break;
    case DATA_EDIT_TOOL: tool = new DataEditTool(panel); break;
    case REGRESSION_TOOL: tool = new LineTool(panel, 1); break;
    case REG_CHANNEL_TOOL: tool = new LineTool(panel, 2); break;
    case REG_CHANNEL_STD_TOOL: tool = new LineTool(panel, 3); break;
    case FORK_TOOL: tool = new ForkTool(panel); break;
    case CHANNEL_TOOL: tool = new ChannelTool(panel); break;
    case VOLUME_PROFILE_TOOL: tool = new VolumeProfileTool(panel); break;
    case TPO_TOOL: tool = new TpoTool(panel); break;
    case IMPULSE_TOOL: tool = new ImpulseTool(panel); break;
    case LEADING_DIAGONAL_TOOL: tool = new LeadingDiagonalTool(panel); break;
    case ENDING_DIAGONAL_TOOL: tool = new EndingDiagonalTool(panel); break;
    case CORRECTION_TOOL: tool = new CorrectionTool(panel); break;
    case COMBINATION_TOOL: tool = new CombinationTool(panel); break;
    case TRIANGLE_TOOL: tool = new TriangleTool(panel); break;
    case AUTO_WAVE_TOOL: tool = new AutoWaveTool(panel); break;
    // SELECT_TOOL uses ClickShortcutTool itself; DragTool extends that class and overrides
    // selectAtPoint so that a click finding nothing to select starts dragging the chart instead.
    case SELECT_TOOL: tool = new ClickShortcutTool(panel); break;
    case NO_TOOL: tool = new NoTool(panel); break;
    case TEXT_TOOL: tool = new TextTool(panel); break;
    case ZOOM_TOOL: tool = new ZoomTool(panel); break;
    case FIB_RATIO_TOOL: tool = new FibRatioTool(panel); break;
    case FIB_EXP_TOOL: tool = new FibExpTool(panel); break;
    case FIB_RETRACE_TOOL: tool = new LineTool(panel, 5); break;
    case FIB_EXT_TOOL: tool = new LineTool(panel, 4); break;
    case FIB_FAN_TOOL: tool = new LineTool(panel, 8); break;
    case FIB_ARC_TOOL: tool = new LineTool(panel, 6); break;
    case FIB_CIRCLE_TOOL: tool = new LineTool(panel, 7); break;
    case FIB_TIME_TOOL: tool = new FibTimeTool(panel); break;
    case AUTO_GARTLEY_TOOL: tool = new AutoGartleyTool(panel); break;
    case AUTO_ABCD_TOOL: tool = new AutoAbcdTool(panel); break;
    case GARTLEY_TOOL: tool = new GartleyTool(panel); break;
    case BAT_TOOL: tool = new BatTool(panel); break;
    case ALT_BAT_TOOL: tool = new AltBatTool(panel); break;
    case CRAB_TOOL: tool = new CrabTool(panel); break;
    case DEEP_CRAB_TOOL: tool = new DeepCrabTool(panel); break;
    case BUTTERFLY_TOOL: tool = new ButterflyTool(panel); break;
    case ABCD_TOOL: tool = new AbcdTool(panel); break;
    case ALT_ABCD_TOOL: tool = new AltAbcdTool(panel); break;
    case THREE_DRIVES_TOOL: tool = new ThreeDrivesTool(panel); break;
    case FIVE_0_TOOL: tool = new Five0Tool(panel); break;
    // Each marker tool gets its cursor and a lambda from graph to figure, so the tool itself
    // creates the figure for whichever graph it is used on.
    case CIRCLE_MARKER_TOOL: tool = new MarkerTool(panel, Cursor.CIRCLE_CURSOR, (graph) -> new CircleMarker(graph)); break;
    case SQUARE_MARKER_TOOL: tool = new MarkerTool(panel, Cursor.SQUARE_CURSOR, (graph) -> new KeyActionHandler(graph)); break;
    case DIAMOND_MARKER_TOOL: tool = new MarkerTool(panel, Cursor.DIAMOND_CURSOR, (graph) -> new DiamondMarker(graph)); break;
    case OCTOGON_MARKER_TOOL: tool = new MarkerTool(panel, Cursor.OCTOGON_CURSOR, (graph) -> new OctagonMarker(graph)); break;
    case TRIANGLE_UP_MARKER_TOOL: tool = new MarkerTool(panel, Cursor.TRIANGLE_UP_CURSOR, (graph) -> new CancelTask(graph)); break;
    case TRIANGLE_DOWN_MARKER_TOOL: tool = new MarkerTool(panel, Cursor.TRIANGLE_DOWN_CURSOR, (graph) -> new WatchListJsonWriter(graph)); break;
    case ARROW_UP_MARKER_TOOL: tool = new MarkerTool(panel, Cursor.ARROW_UP_CURSOR, (graph) -> new ArrowUpMarker(graph)); break;
    case ARROW_DOWN_MARKER_TOOL: tool = new MarkerTool(panel, Cursor.ARROW_DOWN_CURSOR, (graph) -> new ArrowDownMarker(graph)); break;
    case PRICE_MARKER_TOOL: tool = new PriceMarkerTool(panel); break;
    case TIME_LABEL_TOOL: tool = new TimeLabelTool(panel); break;
    case PRICE_LABEL_TOOL: tool = new PriceLabelTool(panel); break;
    // Callout tools follow the same pattern as the marker tools, pairing a cursor with a lambda
    // that builds the callout figure for a graph.
    case NOTE_TOOL: tool = new CalloutTool(panel, Cursor.NOTE_CURSOR, (graph) -> new NoteAnnotation(graph)); break;
    case BOX_CALLOUT_TOOL: tool = new CalloutTool(panel, Cursor.BOX_CALLOUT_CURSOR, (graph) -> new BoxCallout(graph)); break;
    case BALLOON_CALLOUT_TOOL: tool = new CalloutTool(panel, Cursor.BALLOON_CALLOUT_CURSOR, (graph) -> new BalloonCallout(graph)); break;
    case LINE_CALLOUT_TOOL: tool = new CalloutTool(panel, Cursor.LINE_CALLOUT_CURSOR, (graph) -> new LineCallout(graph)); break;
    case ANNOTATION_TOOL: tool = new CalloutTool(panel, Cursor.ANNOTATION_CURSOR, (graph) -> new Annotation(graph)); break;
    case CURLY_ANNOTATION_TOOL: tool = new CalloutTool(panel, Cursor.CURLY_ANNOTATION_CURSOR, (graph) -> new CurlyAnnotation(graph)); break;
    case ELLIPSE_TOOL: tool = new EllipseTool(panel); break;
    case BOX_TOOL: tool = new BoxTool(panel); break;
    case ROUNDED_BOX_TOOL: tool = new RoundedBoxTool(panel); break;
    case ARROW_TOOL: tool = new LineTool(panel, 9); break;

    // The OFA constants come in pairs: the plain constant passes false and its _ACTIVE twin passes
    // true. Buy and sell share OfaBuySellTool, with true for buy and false for sell.
    case OFA_BUY_TOOL: tool = new OfaBuySellTool(panel, true); break;
    case OFA_SELL_TOOL: tool = new OfaBuySellTool(panel, false); break;
    case OFA_VPA_TOOL: tool = new OfaVpaTool(panel, false); break;
    case OFA_VPA_TOOL_ACTIVE: tool = new OfaVpaTool(panel, true); break;
    case OFA_DECISION_TOOL: tool = new OfaDecisionTool(panel, false); break;
    case OFA_DECISION_TOOL_ACTIVE: tool = new OfaDecisionTool(panel, true); break;
    case OFA_SWING_TOOL: tool = new OfaSwingTool(panel, false); break;
    case OFA_SWING_TOOL_ACTIVE: tool = new OfaSwingTool(panel, true); break;
    case OFA_RANGE_TOOL: tool = new OfaRangeTool(panel, false); break;
    case OFA_RANGE_TOOL_ACTIVE: tool = new OfaRangeTool(panel, true); break;

    // Any constant without a case here is logged and gets a DragTool, so createByType never
    // returns null for a non-null type.
    default:
      // Default to the drag tool if we don't map the tool
      CollectionUtil.log.warning("ToolFactory::create() unmapped tool: " + type);
      tool = new DragTool(panel);
      break;
    }
    return tool;
  }

  /** A drawing component of the stencils (ComponentRegistry) as a tool: a PointsTool drawing its figures. */
  public static class ComponentTool implements ActionItem
  {
    /**
     * The stencil entry whose id, display name, description, icon and availability the ActionItem
     * methods below forward.
     */
    private final BuiltInComponentData component;

    public ComponentTool(BuiltInComponentData component) { this.component = component; }

    @Override public String getId() { return component.getId(); }
    @Override public String getName() { return component.getDisplayName(); }
    @Override public String getLongName() { return component.getDescription(); }
    @Override public Node getGraphic() { return component.getIcon(); }
    /**
     * getIcon and getCategory return null; the component's icon reaches callers only through
     * getGraphic.
     */
    @Override public FXIcon getIcon() { return null; }
    @Override public boolean isAllowed() { return component.isAvailable(); }
    @Override public Object getCategory() { return null; }
    /** A combo shows a tool that is not among its items by this. */
    @Override public String toString() { return getName(); }
  }
}
