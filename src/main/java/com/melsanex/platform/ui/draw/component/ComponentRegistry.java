/*
 * Keeps one process-wide catalogue of chart drawing tools and the stencils that present them,
 * where a stencil is a named group of tool ids. All of this state lives in static fields that
 * every instance shares. Startup calls initialize, which fills the map with the built-in tools,
 * each one's construction lambda wrapped in a DrawToolFactory, and then builds the stencil list
 * from feature flags. load must come after initialize, because saved stencil entries are matched
 * by name against the list that already exists. Saving and loading go through MWJsonUtil on a
 * fresh instance: getNVPs writes the stencils and the preset tools, and fromJSON reorders and
 * re-flags the stencils and puts the presets back into the same map.
 */
package com.melsanex.platform.ui.draw.component;

import fibonacci.CustomToolsPage;
import fibonacci.Drawable;
import fibonacci.KeyActionHandler;
import fibonacci.RegressionCircle;
import fibonacci.Selector;
import fibonacci.TimeSalesSettingsDialog;
import fibonacci.WatchListJsonWriter;

import gann.RotatableSquare;

import general.AccountBroker;
import general.CancelChildTask;
import general.CancelTask;
import general.ExtendedFreeWedge;
import general.ExtendedSquareWedge;
import general.HorizontalLine;
import general.InstrumentChangeListener;
import general.ModifiedSchiff;
import general.OrderPresetJsonWriter;
import app.trendline.PriceRangeComponent;
import general.QuadrantLines;
import general.SourceTimeRange;
import general.SpeedLines;
import general.SquareWedge;
import general.StdDevRegressionChannel;
import general.SupportZone;
import general.TPOProfile;
import general.TickConsumer;
import general.TickEvent;
import general.TimeLabelBottom;
import general.TimeLabelTop;
import app.trendline.TimeRangeRatio;
import general.TironeLevels;
import app.trendline.TrendLine;
import general.TriangleShape;
import general.VerticalLine;
import general.VolumeProfile;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.MWJsonUtil;
import com.melsanex.platform.databean.Workspace;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds no instance state, because every field is static. Any new ComponentRegistry() therefore
 * reads and writes the same registry, and the instances created in save, saveToFile and load serve
 * only to carry the MWJsonUtil calls.
 */
public class ComponentRegistry implements MWJsonUtil {
  @Override
  public List getNVPs() {
    // The stencils pair goes first, and the custom components pair is appended to this same list
    // at the end.
    List nvps = CollectionUtil.toList(new String[]{listNvp("stencils", stencils)});
    List customs = new ArrayList();
    // Walks the map's values directly, so the saved presets come out in HashMap iteration order,
    // not in the order they were added.
    for (DrawTool tool : components.values()) {
      // The cast relies on every preset being a ToolPreset. A DrawTool that reports isPreset
      // without being one would throw ClassCastException here.
      if (tool.isPreset())
        customs.add(((ToolPreset) tool).toJson());
    }
    // The list is written even when it is empty, so a file saved with no presets still carries the
    // customComponents key.
    nvps.add(listNvp("customComponents", customs));
    return nvps;
  }

  @Override
  public void fromJSON(JSONObject json) {
    // Without a stencils key the method returns before changing anything, so any custom components
    // in the same document are not loaded either.
    if (!json.has("stencils")) return;
    // The new list is filled separately and only assigned at the end, so the matching loops below
    // still search the old list while it is being built.
    List<Stencil> newStencils = new ArrayList<>();
    // Each entry is either a full custom stencil or a reference by name to an existing stencil,
    // carrying just its visible flag.
    for (JSONObject stencilJSON : json.getObjList("stencils")) {
      // A custom entry becomes a new Stencil object filled entirely from its own JSON. Nothing
      // from the old list is reused for it.
      if (stencilJSON.is("custom")) {
        Stencil stencil = new Stencil();
        stencil.fromJSON(stencilJSON);
        newStencils.add(stencil);
      }
      else {
        // A non-custom entry is matched against the current list by name. If no stencil has that
        // name, the entry is dropped. For example, a stencil whose feature flag is now off is
        // never created by createStencils, so its saved entry finds no match.
        for (Stencil stencil : stencils) {
          // Compares the existing stencil's name with the entry's "name" string, both passed as
          // Object to CollectionUtil.isEqual.
          if (CollectionUtil.isEqual((Object) stencil.getName(), (Object) stencilJSON.str("name"))) {
            // The existing object is reused, so only its visibility changes. Its component ids are
            // still the ones createStencils set.
            stencil.setVisible(stencilJSON.is("visible"));
            newStencils.add(stencil);
            // Stops at the first stencil with this name, so one entry adds at most one stencil.
            break;
          }
        }
      }
    }

    // Append any stencils that were not specified in JSON
    if (!CollectionUtil.isEmpty(stencils)) {
      // Built-in stencils the JSON does not mention are appended after the listed ones, in
      // createStencils order, and keep their current visibility. For example, a stencil whose flag
      // was switched on after the file was saved ends up last.
      for (Stencil stencil : stencils) {
        // Custom stencils from the old list are not carried over here, so the JSON alone decides
        // which custom stencils remain after loading.
        if (!stencil.isCustom()) {
          // A linear search by name. With at most twelve stencils from createStencils, each check
          // costs only a handful of comparisons.
          boolean found = false;
          for (Stencil newStencil : newStencils)
            if (CollectionUtil.isEqual((Object) stencil.getName(), (Object) newStencil.getName()))
              found = true;
          // Appends only when no stencil in the new list has the same name, so a built-in stencil
          // never appears twice through this step.
          if (!found)
            newStencils.add(stencil);
        }
      }
    }
    // Swaps in the rebuilt list. The presets that follow are read from customComponents and added
    // by id; addComponent skips a null result from ToolPreset.fromJSON. A preset whose id equals a
    // built-in id replaces that built-in in the map.
    stencils = newStencils;

    // Load custom components
    for (JSONObject customJSON : json.getObjList("customComponents"))
      addComponent((DrawTool) ToolPreset.fromJSON(customJSON));
  }

  /**
   * Must run before load, getStencils or getComponent can give useful results. Calling it again
   * re-registers every built-in under the same ids, overwriting them. It also replaces the stencil
   * list, which discards visibility settings and custom stencils loaded since.
   */
  public static void initialize() {
    // Registration never consults feature flags, so every built-in tool is in the map whichever
    // features are on. The flags only decide which stencils are built to list them.
    registerBuiltInComponents();
    // Builds a new stencil list from the current feature flags, replacing any list set earlier
    // through setStencils or fromJSON.
    createStencils();
  }

  /**
   * Writes the whole registry as JSON to components.json inside the workspace directory that
   * Workspace.findDir returns for "components".
   */
  public static void save() {
    File outFile = new File(Workspace.findDir("components"), "components.json");
    // A fresh instance is enough here, because getNVPs reads only the static fields.
    CollectionUtil.saveFile(outFile, new ComponentRegistry().toJSONString());
  }

  /**
   * Writes the same JSON as save, but to a file the caller chooses, using writeFile rather than
   * saveFile.
   */
  public static void saveToFile(File outFile) {
    CollectionUtil.writeFile(outFile, new ComponentRegistry().toJSONString());
  }

  /**
   * Reads the saved registry text and applies it through fromJSON, so initialize must already have
   * built the stencils it will match against.
   */
  public static void load() {
    try {
      String json = CollectionUtil.readFile(Workspace.findFile("components"));
      // Blank text returns before parsing, so the state initialize built stays as it is.
      if (CollectionUtil.isBlank(json)) return;
      new ComponentRegistry().fromJSONString(json);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Looks up display text for a resource key and passes any extra values on to
   * BarSizeUtil.getString. Every stencil name, tool name and tool description in this class goes
   * through it. For tools registered without a description, the key is null.
   */
  private static String localize(String key, Object... vals) {
    return BarSizeUtil.getString(key, vals);
  }

  /**
   * Returns the live list, not a copy, so a caller's changes are seen by getNVPs and by the next
   * fromJSON. It is null until initialize or setStencils has run.
   */
  public static List getStencils() {
    return stencils;
  }

  /**
   * Replaces the list reference as a whole, so fromJSON and getNVPs then work on the caller's
   * list. That list must hold only Stencil objects even though the parameter is a raw List;
   * otherwise the typed loops in fromJSON fail on the first other element.
   */
  public static void setStencils(List stencils) {
    ComponentRegistry.stencils = stencils;
  }

  /**
   * Rebuilds the stencil list from scratch. The order of the feature checks below is the order the
   * stencils appear in, and so also the order fromJSON uses to append stencils a saved file lacks.
   * One tool id may appear in several stencils: line, for example, is listed under the general,
   * TSU chart and basic component stencils.
   */
  private static void createStencils() {
    // A new list on every call, so visibility and custom stencils from an earlier load are
    // dropped.
    stencils = new ArrayList();
    // General
    /////////////////////////////////////////////////////////////
    if (FeatureFlags.isGeneralEnabled()) {
      // Each stencil is named from a localized resource key, and that name is what fromJSON
      // matches saved entries against.
      Stencil stencil = new Stencil(localize("STENCIL_GENERAL"));
      // The stencil is added before its ids are set. The list holds the same object, so the order
      // of these two calls does not matter.
      stencils.add(stencil);
      // For getComponent to find a tool, these ids must be keys registered in
      // registerBuiltInComponents. This list shares many ids with the basic stencil, such as line,
      // channel and fork.
      stencil.setComponentIds("volume_profile", "tpo", "price_label_left", "price_label_right", "support_zone", "resistance_zone", "time_label_top", "time_label_bottom", "horizontal_line", "ext_horizontal_line", "vertical_line", "ext_vertical_line",
          "line", "extended_line", "channel", "extended_channel", "quad_line", "tirone_levels", "speed_lines", "fork", "mschiff", "range", "src_price_range", "src_time_range", "time_range", "cycle", "angle_wedge", "square_wedge", "free_wedge",
          "angle_wedge_ext", "square_wedge_ext", "free_wedge_ext", "disjoint_angle_wedge", "disjoint_free_wedge", "flat_top_wedge", "flat_bottom_wedge", 
          "curve", "double_curve", "regression_line", "ext_regression_line", "regression_channel", "ext_regression_channel", "regression_channel_std",
          "circle_radius", "circle_diameter", "triangle_shape", "quadrilateral", "ellipse", "price_box", "cross_grid", "time_cycle", "sine_wave");
    }
    
    // The ASPEN_PL stencil groups the frz and fsz zones with the price label variants. It exists
    // only when that flag is on, regardless of the PRICE_LABEL and ZONE features stored on the
    // tools themselves.
    if (FeatureFlags.isEnabled(Enums.Feature.ASPEN_PL)) {
      Stencil stencil = new Stencil(localize("STENCIL_ASPEN_LABELS"));
      stencils.add(stencil);
      stencil.setComponentIds("frz_zone", "fsz_zone",
          "price_label_wc_invalid", "price_label_support", "price_label_resistence", "price_label_target",
          "price_label_entry1", "price_label_entry2", "price_label_entry3", "price_label_take_profit1", "price_label_take_profit2", "price_label_take_profit3",
          "price_label_sl", "price_label_avg", "price_label_tp");
    }

    // This stencil repeats common ids such as line and comment next to the TSU price labels. One
    // registry entry per id backs every stencil that lists it.
    if (FeatureFlags.isEnabled(Enums.Feature.TSU_CHARTS_COMPONENTS)) {
      Stencil stencil = new Stencil(localize("STENCIL_TSU_COMPONENTS"));
      stencils.add(stencil);
      stencil.setComponentIds("comment", "line", "fib_retrace", "fib_extension", "extended_line", "horizontal_line", "ext_horizontal_line", "vertical_line", "ext_vertical_line",
          "price_label_tsu_trigger", "price_label_tsu_target", "price_label_tsu_stop", "price_label_left", "price_label_right");      
    }
    
    // Checked with isEnabled on a Feature value, as are the ASPEN_PL, TSU and STA stencils. The
    // general, commentary, markers, Fibonacci, Gann, Elliott and Gartley stencils use dedicated
    // FeatureFlags methods instead.
    if (FeatureFlags.isEnabled(Enums.Feature.BASIC_COMPONENTS)) {
      Stencil stencil = new Stencil(localize("STENCIL_BASIC_COMPONENTS"));
      stencils.add(stencil);
      stencil.setComponentIds("comment", "line", "fib_retrace", "fib_extension", "fib_expansion", "extended_line", "horizontal_line", "ext_horizontal_line", "vertical_line", "ext_vertical_line",
          "price_label_left", "price_label_right", "fork", "channel", "ellipse", "box", "arrow_up", "arrow_down", "arrow_right", "arrow_left");
    }
    
    // Every id here also appears in the larger Fibonacci stencil below, so with both enabled these
    // tools are listed twice.
    if (FeatureFlags.isEnabled(Enums.Feature.TSU_FIB_COMPONENTS)) {
      Stencil stencil = new Stencil(localize("STENCIL_TSU_FIB_COMPONENTS"));
      stencils.add(stencil);
      stencil.setComponentIds("fib_retrace", "fib_extension", "fib_expansion", "fib_fan", "fib_src_time_range", "fib_ratio_timeline", "fib_bar_timeline");      
    }

    // Mixes Fibonacci tools with commentary shapes and arrow markers. Ids such as note, box and
    // arrow also appear in the commentary stencil.
    if (FeatureFlags.isEnabled(Enums.Feature.STA_CMP)) {
      Stencil stencil = new Stencil(localize("STENCIL_STA"));
      stencils.add(stencil);
      stencil.setComponentIds("fib_retrace", "fib_extension", "fib_expansion", "note", "comment", "ellipse", "box", "rounded_box", "arrow", "curve1", "curve2", "arrow_up", "arrow_down", "arrow_right", "arrow_left");
    }
    
    // The callouts, annotations, note and comment listed here are registered with the
    // MSG_SELECT_AND_TYPE description key. The shapes, arrows and braces are registered without
    // one.
    if (FeatureFlags.isCommentaryEnabled()) {
      Stencil commentsStencil = new Stencil(localize("STENCIL_COMMENTARY"));
      stencils.add(commentsStencil);
      commentsStencil.setComponentIds("balloon_callout", "line_callout", "box_callout", "annotation", "curly_annotation", "note", "comment", "ellipse", "box", "rounded_box", "arrow", "curve1", "curve2", "curly_brace", "square_brace");
    }

    // The four arrow markers listed here are registered under BASIC_COMPONENTS, not MARKERS, and
    // all draw from the one ARROW_RIGHT icon, turned or flipped.
    if (FeatureFlags.isMarkersEnabled()) {
      Stencil markersStencil = new Stencil(localize("STENCIL_MARKERS"));
      stencils.add(markersStencil);
      markersStencil.setComponentIds("triangle_up", "triangle_down", "arrow_up", "arrow_down", "arrow_right", "arrow_left",
          "circle_marker", "square_marker", "diamond_marker", "octogon_marker", "price_label_marker", "marker_qm", "marker_zero", "marker_one", "marker_two",
          "marker_three", "marker_four", "marker_five", "marker_six", "marker_seven", "marker_eight", "marker_nine",
          "marker_a", "marker_b", "marker_c", "marker_d", "marker_e",
          "marker_w", "marker_x", "marker_y", "marker_z");
    }

    // The largest stencil. Its first six ids are registered under BASIC_COMPONENTS, and every id
    // after them is registered under ADV_FIBONACCI.
    if (FeatureFlags.isFibonacciEnabled()) {
      Stencil fibonacciStencil = new Stencil(localize("STENCIL_FIBONACCI"));
      stencils.add(fibonacciStencil);
      fibonacciStencil.setComponentIds("fib_retrace", "fib_extension", "fib_expansion",
          "fib_retrace_no_lines", "fib_extension_no_lines", "fib_expansion_no_lines",
          "fib_circle", "fib_fan", "fib_arc", "fib_half_arc", "fib_ratio", "fib_wedge", "fib_box", "fib_grid",
          "fib_src_price_range", "fib_src_time_range", "fib_time_range",
          "fib_ratio_timeline", "fib_bar_timeline", "fib_range", "fib_bar",
          "channel_retrace", "channel_extension",
          "regression_retrace", "regression_extension", "regression_fan", "regression_circle", "regression_arc", "regression_half_arc",
          "reg_channel_retrace", "reg_channel_ext",
          "fork_top", "fork_bottom", "fork_center");
    }

    // Every id in this list is registered with the GANN feature.
    if (FeatureFlags.isGannEnabled()) {
      Stencil gannStencil = new Stencil(localize("STENCIL_GANN"));
      stencils.add(gannStencil);
      gannStencil.setComponentIds("pyrapoint", "cross_square", "rotatable_square", "gann_grid",
          "gann_1x1", "gann_2x1", "gann_3x1", "gann_4x1", "gann_8x1", "gann_16x1",
          "gann_1x2", "gann_1x3", "gann_1x4", "gann_1x8", "gann_1x16",
          "gann_fan", "gann_retrace", "gann_extension", "gann_expansion", "gann_circle", "gann_arc", "gann_half_arc", "gann_wedge",
          "gann_ratio", "gann_range", "gann_src_price_range", "gann_src_time_range", "gann_time_range", "gann_ratio_timeline",
          "gann_box", "gann_ratio_grid");
    }

    // Lists the bull forms first, then their _bear forms in the same order.
    if (FeatureFlags.isElliottWaveEnabled()) {
      Stencil elliottStencil = new Stencil(localize("STENCIL_ELLIOTT_WAVE"));
      stencils.add(elliottStencil);
      elliottStencil.setComponentIds("impulse", "leading_diagonal", "ending_diagonal", "abc_correction", "triangle", "triangle9", "combination", "triple_combination",
          "impulse_bear", "leading_diagonal_bear", "ending_diagonal_bear", "abc_correction_bear", "triangle_bear", "triangle9_bear", "combination_bear", "triple_combination_bear");
    }

    // Each harmonic pattern is followed by its _bear form, which is registered with the bull
    // form's icon and FLIP_VERTICAL.
    if (FeatureFlags.isGartleyEnabled()) {
      Stencil gartleyStencil = new Stencil(localize("STENCIL_GARTLEY"));
      stencils.add(gartleyStencil);
      gartleyStencil.setComponentIds("gartley", "gartley_bear", "butterfly", "butterfly_bear",
          "crab", "crab_bear", "deep_crab", "deep_crab_bear", "bat", "bat_bear", "alt_bat", "alt_bat_bear",
          "shark", "shark_bear", "cypher", "cypher_bear", "abcd", "abcd_bear", "alt_abcd", "alt_abcd_bear",
          "fiveo", "fiveo_bear", "three_drives", "three_drives_bear");
    }
  }

  /**
   * Registers every built-in tool under a string id. Each call stores the feature, the localized
   * name and optional description, an icon with an optional transform, and a lambda that builds
   * the figure from its single argument. Nothing in this class calls those lambdas. Ids must
   * differ: a repeated id would replace the earlier entry in the map without any error.
   */
  private static void registerBuiltInComponents() {
    // The order of these calls has no effect on lookups, since the map is keyed by id, and
    // getComponents does not return them in this order either.
    register("channel", Enums.Feature.CHANNEL, "CMP_CHANNEL", ComponentIcon.CHANNEL, (b) -> new general.Channel(b));
    register("extended_channel", Enums.Feature.CHANNEL, "CMP_EXTENDED_CHANNEL", ComponentIcon.CHANNEL_EXTENDED, (b) -> new general.ExtendedChannel(b));
    register("fork", Enums.Feature.FORK, "CMP_FORK", ComponentIcon.FORK, (b) -> new general.Fork(b));
    register("mschiff", Enums.Feature.FORK, "CMP_MSCHIFF", ComponentIcon.FORK, (b) -> new ModifiedSchiff(b));
    register("line", Enums.Feature.BASIC_COMPONENTS, "CMP_TREND_LINE", ComponentIcon.TREND_LINE, (b) -> new TrendLine(b));
    register("extended_line", Enums.Feature.BASIC_COMPONENTS, "CMP_EXTENDED_LINE", ComponentIcon.TREND_LINE_EXT, (b) -> new general.ExtendedLine(b));
    // The left and right price labels share the CMP_PRICE_LABEL name and differ only by id, icon
    // and figure, so the displayed name alone does not identify a tool.
    register("price_label_left", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL", ComponentIcon.PRICE_LABEL, (b) -> new CancelTask(b));
    register("price_label_right", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL", ComponentIcon.PRICE_LABEL_RIGHT, (b) -> new CancelChildTask(b));
    // The form with an Operation argument adds an icon transform. Here the PRICE_LABEL icon is
    // reused with FLIP_HORIZONTAL instead of a separate image.
    register("price_label_wc_invalid", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_WC_INVALID", ComponentIcon.PRICE_LABEL, BuiltInComponentData.Operation.FLIP_HORIZONTAL, (b) -> new labels.InvalidPriceLabel(b));
    register("price_label_take_profit1", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TAKE_PROFIT1", ComponentIcon.PRICE_LABEL_GREEN_DASH, (b) -> new labels.TakeProfit1Label(b));
    register("price_label_take_profit2", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TAKE_PROFIT2", ComponentIcon.PRICE_LABEL_GREEN_DASH, (b) -> new labels.TakeProfit2Label(b));
    register("price_label_take_profit3", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TAKE_PROFIT3", ComponentIcon.PRICE_LABEL_GREEN_DASH, (b) -> new labels.TakeProfit3Label(b));
    register("price_label_entry1", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_ENTRY1", ComponentIcon.PRICE_LABEL_BLUE_DASH, (b) -> new labels.Entry1Label(b));
    register("price_label_entry2", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_ENTRY2", ComponentIcon.PRICE_LABEL_BLUE_DASH, (b) -> new labels.Entry2Label(b));
    register("price_label_entry3", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_ENTRY3", ComponentIcon.PRICE_LABEL_BLUE_DASH, (b) -> new labels.Entry3Label(b));
    register("price_label_target", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TARGET", ComponentIcon.PRICE_LABEL_PURPLE, (b) -> new labels.TargetLabel(b));
    register("price_label_support", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_SUPPORT", ComponentIcon.PRICE_LABEL_BLUE, (b) -> new labels.SupportLabel(b));
    register("price_label_resistence", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_RESISTENCE", ComponentIcon.PRICE_LABEL_RED, (b) -> new labels.ResistanceLabel(b));
    register("price_label_sl", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_STOP_LOSS", ComponentIcon.PRICE_LABEL_RED_DASH, (b) -> new labels.StopLossLabel(b));
    register("price_label_tp", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TAKE_PROFIT", ComponentIcon.PRICE_LABEL_GREEN_DASH, (b) -> new labels.TakeProfitLabel(b));
    register("price_label_avg", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_AVG_ENTRY", ComponentIcon.PRICE_LABEL_BLUE_DASH, (b) -> new labels.AverageEntryLabel(b));
    register("price_label_tsu_stop", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TSU_STOP", ComponentIcon.PRICE_LABEL_RED, (b) -> new labels.TsuStopLabel(b));
    register("price_label_tsu_trigger", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TSU_TRIGGER", ComponentIcon.PRICE_LABEL_GREEN, (b) -> new labels.TsuTriggerLabel(b));
    register("price_label_tsu_target", Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TSU_TARGET", ComponentIcon.PRICE_LABEL_GREEN, (b) -> new labels.TsuTargetLabel(b));
    register("time_label_top", Enums.Feature.TIME_LABEL, "CMP_TIME_LABEL", ComponentIcon.TIME_LABEL, (b) -> new TimeLabelTop(b));
    // time_label_bottom shares the top label's name key and icon and is set apart by
    // FLIP_VERTICAL.
    register("time_label_bottom", Enums.Feature.TIME_LABEL, "CMP_TIME_LABEL", ComponentIcon.TIME_LABEL, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new TimeLabelBottom(b));
    register("horizontal_line", Enums.Feature.BASIC_COMPONENTS, "CMP_HORIZONTAL_LINE", ComponentIcon.HORIZONTAL_LINE, (b) -> new HorizontalLine(b));
    // Both vertical lines reuse the matching horizontal line icons with ROTATE_90, the extended
    // one here and the plain one two lines below.
    register("ext_vertical_line", Enums.Feature.BASIC_COMPONENTS, "CMP_EXT_VERTICAL_LINE", ComponentIcon.HORIZONTAL_LINE_EXT, BuiltInComponentData.Operation.ROTATE_90, (b) -> new general.ExtendedVerticalLine(b));
    register("ext_horizontal_line", Enums.Feature.BASIC_COMPONENTS, "CMP_EXT_HORIZONTAL_LINE", ComponentIcon.HORIZONTAL_LINE_EXT, (b) -> new general.ExtendedHorizontalLine(b));
    register("vertical_line", Enums.Feature.BASIC_COMPONENTS, "CMP_VERTICAL_LINE", ComponentIcon.HORIZONTAL_LINE, BuiltInComponentData.Operation.ROTATE_90, (b) -> new VerticalLine(b));
    register("volume_profile", Enums.Feature.VOLUME_PROFILE, "CMP_VOLUME_PROFILE", ComponentIcon.VOLUME_PROFILE, (b) -> new VolumeProfile(b));
    register("tpo", Enums.Feature.VOLUME_PROFILE, "CMP_TPO", ComponentIcon.VOLUME_PROFILE, (b) -> new TPOProfile(b));
    register("square_wedge", Enums.Feature.WEDGE, "CMP_SQUARE_WEDGE", ComponentIcon.SQUARE_WEDGE, (b) -> new SquareWedge(b));
    register("angle_wedge", Enums.Feature.WEDGE, "CMP_ANGLE_WEDGE", ComponentIcon.ANGLE_WEDGE, (b) -> new general.AngleWedge(b));
    register("free_wedge", Enums.Feature.WEDGE, "CMP_FREE_WEDGE", ComponentIcon.FREE_WEDGE, (b) -> new general.FreeWedge(b));
    register("square_wedge_ext", Enums.Feature.WEDGE, "CMP_SQUARE_WEDGE", ComponentIcon.SQUARE_WEDGE_EXT, (b) -> new ExtendedSquareWedge(b));
    register("angle_wedge_ext", Enums.Feature.WEDGE, "CMP_ANGLE_WEDGE", ComponentIcon.ANGLE_WEDGE_EXT, (b) -> new general.ExtendedAngleWedge(b));
    register("free_wedge_ext", Enums.Feature.WEDGE, "CMP_FREE_WEDGE", ComponentIcon.FREE_WEDGE_EXT, (b) -> new ExtendedFreeWedge(b));
    register("disjoint_angle_wedge", Enums.Feature.WEDGE, "CMP_DISJOINT_ANGLE_WEDGE", ComponentIcon.DISJOINT_ANGLE_WEDGE, (b) -> new general.DisjointAngleWedge(b));
    register("disjoint_free_wedge", Enums.Feature.WEDGE, "CMP_DISJOINT_FREE_WEDGE", ComponentIcon.DISJOINT_FREE_WEDGE, (b) -> new general.DisjointFreeWedge(b));
    register("flat_top_wedge", Enums.Feature.WEDGE, "CMP_FLAT_TOP_WEDGE", ComponentIcon.FLAT_TOP_WEDGE, (b) -> new general.FlatTopWedge(b));
    register("flat_bottom_wedge", Enums.Feature.WEDGE, "CMP_FLAT_BOTTOM_WEDGE", ComponentIcon.FLAT_BOTTOM_WEDGE, (b) -> new general.FlatBottomWedge(b));
    // The three range entries here keep feature and icon apart while two of them share the
    // CMP_TIME_RANGE name key.
    register("src_price_range", Enums.Feature.PRICE_RANGE, "CMP_PRICE_RANGE", ComponentIcon.PRICE_RANGE_SRC, (b) -> new PriceRangeComponent(b));
    register("src_time_range", Enums.Feature.TIME_RANGE, "CMP_TIME_RANGE", ComponentIcon.TIME_RANGE_SRC, (b) -> new SourceTimeRange(b));
    register("time_range", Enums.Feature.TIME_RANGE, "CMP_TIME_RANGE", ComponentIcon.TIME_RANGE, (b) -> new TimeRangeRatio(b));
    register("time_cycle", Enums.Feature.CYCLE, "CMP_TIME_CYCLE", ComponentIcon.TIME_CYCLE, (b) -> new fibonacci.TimeCycle(b));
    register("sine_wave", Enums.Feature.CYCLE, "CMP_SINE_WAVE", ComponentIcon.SINE_WAVE, (b) -> new fibonacci.SineWave(b));
    register("range", Enums.Feature.RANGE, "CMP_RANGE", ComponentIcon.RANGE, (b) -> new InstrumentChangeListener(b));
    register("cycle", Enums.Feature.TIMELINE, "CMP_CYCLE", ComponentIcon.CYCLE, (b) -> new fibonacci.Cycle(b));
    register("curve", Enums.Feature.ARROW, "CMP_CURVE", ComponentIcon.CURVE, (b) -> new general.Curve(b));
    register("double_curve", Enums.Feature.ARROW, "CMP_DOUBLE_CURVE", ComponentIcon.DOUBLE_CURVE, (b) -> new general.DoubleCurve(b));
    register("regression_line", Enums.Feature.REGRESSION, "CMP_REGRESSION_LINE", ComponentIcon.REGRESSION, (b) -> new AccountBroker(b));
    register("ext_regression_line", Enums.Feature.REGRESSION, "CMP_EXT_REGRESSION_LINE", ComponentIcon.REGRESSION_LINE_EXT, (b) -> new general.ExtendedRegressionLine(b));
    register("regression_channel", Enums.Feature.REGRESSION, "CMP_REGRESSION_CHANNEL", ComponentIcon.REGRESSION_CHANNEL, (b) -> new TickEvent(b));
    register("ext_regression_channel", Enums.Feature.REGRESSION, "CMP_EXT_REGRESSION_CHANNEL", ComponentIcon.REGRESSION_CHANNEL_EXT, (b) -> new general.ExtendedRegressionChannel(b));
    register("regression_channel_std", Enums.Feature.REGRESSION, "CMP_REGRESSION_CHANNEL_STD", ComponentIcon.REGRESSION_CHANNEL, (b) -> new StdDevRegressionChannel(b));
    register("circle_radius", Enums.Feature.GENERAL_COMPONENTS, "CMP_CIRCLE_RADIUS", ComponentIcon.CIRCLE_RADIUS, (b) -> new general.CircleRadius(b));
    register("circle_diameter", Enums.Feature.GENERAL_COMPONENTS, "CMP_CIRCLE_DIAMETER", ComponentIcon.CIRCLE_DIAMETER, (b) -> new general.CircleDiameter(b));
    register("price_box", Enums.Feature.RATIO_GRID, "CMP_PRICE_BOX", ComponentIcon.BOX, (b) -> new OrderPresetJsonWriter(b));
    register("cross_grid", Enums.Feature.RATIO_GRID, "CMP_CROSS_GRID", ComponentIcon.GRID, (b) -> new general.CrossGrid(b));
    register("support_zone", Enums.Feature.ZONE, "CMP_SUPPORT_ZONE", ComponentIcon.ZONE, (b) -> new SupportZone(b));
    register("resistance_zone", Enums.Feature.ZONE, "CMP_RESISTANCE_ZONE", ComponentIcon.ZONE, (b) -> new TickConsumer(b));
    register("frz_zone", Enums.Feature.ZONE, "CMP_FRZ_ZONE", ComponentIcon.ZONE_RED, (b) -> new labels.FrzZone(b));
    register("fsz_zone", Enums.Feature.ZONE, "CMP_FSZ_ZONE", ComponentIcon.ZONE_BLUE, (b) -> new labels.FszZone(b));
    register("quad_line", Enums.Feature.AUTO_LINE, "CMP_QUAD_LINE", ComponentIcon.QUADRANT_LINES, (b) -> new QuadrantLines(b));
    register("tirone_levels", Enums.Feature.AUTO_LINE, "CMP_TIRONE_LEVELS", ComponentIcon.TIRONE_LEVELS, (b) -> new TironeLevels(b));
    register("speed_lines", Enums.Feature.AUTO_LINE, "CMP_SPEED_LINES", ComponentIcon.SPEED_LINES, (b) -> new SpeedLines(b));
    register("fib_retrace", Enums.Feature.BASIC_COMPONENTS, "CMP_FIB_RETRACEMENT", ComponentIcon.RETRACEMENT, (b) -> new fibonacci.FibRetracement(b));
    register("fib_extension", Enums.Feature.BASIC_COMPONENTS, "CMP_FIB_EXTENSION", ComponentIcon.EXTENSION, (b) -> new fibonacci.FibExtension(b));
    register("fib_expansion", Enums.Feature.BASIC_COMPONENTS, "CMP_FIB_EXPANSION", ComponentIcon.EXPANSION, (b) -> new fibonacci.FibExpansion(b));
    register("fib_retrace_no_lines", Enums.Feature.BASIC_COMPONENTS, "CMP_FIB_RETRACEMENT", ComponentIcon.RETRACE_NO_LINES, (b) -> new fibonacci.FibRetracementNoLines(b));
    register("fib_extension_no_lines", Enums.Feature.BASIC_COMPONENTS, "CMP_FIB_EXTENSION", ComponentIcon.EXT_NO_LINES, (b) -> new fibonacci.FibExtensionNoLines(b));
    register("fib_expansion_no_lines", Enums.Feature.BASIC_COMPONENTS, "CMP_FIB_EXPANSION", ComponentIcon.EXP_NO_LINES, (b) -> new fibonacci.FibExpansionNoLines(b));
    register("fib_circle", Enums.Feature.ADV_FIBONACCI, "CMP_FIB_CIRCLE", ComponentIcon.CIRCLE_RATIO, (b) -> new fibonacci.FibCircle(b));
    register("fib_fan", Enums.Feature.ADV_FIBONACCI, "CMP_FIB_FAN", ComponentIcon.FAN, (b) -> new fibonacci.FibFan(b));
    register("fib_arc", Enums.Feature.ADV_FIBONACCI, "CMP_FIB_ARC", ComponentIcon.ARC_RATIO, (b) -> new fibonacci.FibArc(b));
    register("fib_half_arc", Enums.Feature.ADV_FIBONACCI, "CMP_FIB_HALF_ARC", ComponentIcon.HALF_ARC_RATIO, (b) -> new fibonacci.FibHalfArc(b));
    register("fib_wedge", Enums.Feature.ADV_FIBONACCI, "CMP_FIB_WEDGE", ComponentIcon.WEDGE_RATIO, (b) -> new fibonacci.FibWedge(b));
    register("fib_ratio", Enums.Feature.ADV_FIBONACCI, "CMP_FIB_RATIO", ComponentIcon.RATIO, (b) -> new fibonacci.FibRatio(b));
    register("fib_box", Enums.Feature.ADV_FIBONACCI, "CMP_FIB_BOX", ComponentIcon.RATIO_BOX, (b) -> new fibonacci.FibBox(b));
    register("fib_grid", Enums.Feature.ADV_FIBONACCI, "CMP_FIB_GRID", ComponentIcon.RATIO_GRID, (b) -> new fibonacci.FibGrid(b));
    register("fib_src_price_range", Enums.Feature.ADV_FIBONACCI, "CMP_PRICE_RANGE", ComponentIcon.RATIO_PRICE_RANGE, (b) -> new fibonacci.FibPriceRange(b));
    register("fib_src_time_range", Enums.Feature.ADV_FIBONACCI, "CMP_TIME_RANGE", ComponentIcon.TIME_RANGE_SRC_RATIO, (b) -> new fibonacci.FibSourceTimeRange(b));
    register("fib_time_range", Enums.Feature.ADV_FIBONACCI, "CMP_TIME_RANGE", ComponentIcon.TIME_RANGE_RATIO, (b) -> new Drawable(b));
    register("fib_ratio_timeline", Enums.Feature.ADV_FIBONACCI, "CMP_FIB_RATIO_TIMELINE", ComponentIcon.RATIO_TIMELINE, (b) -> new fibonacci.FibRatioTimeline(b));
    register("fib_bar_timeline", Enums.Feature.ADV_FIBONACCI, "CMP_FIB_BAR_TIMELINE", ComponentIcon.NUMBER_TIMELINE, (b) -> new fibonacci.FibBarTimeline(b));
    register("fib_range", Enums.Feature.ADV_FIBONACCI, "CMP_FIB_RANGE", ComponentIcon.RANGE_RATIO, (b) -> new fibonacci.FibRange(b));
    register("fib_bar", Enums.Feature.ADV_FIBONACCI, "CMP_FIB_BAR", ComponentIcon.FIB_BAR, (b) -> new fibonacci.FibBar(b));
    register("channel_retrace", Enums.Feature.ADV_FIBONACCI, "CMP_CHANNEL_RETRACE", ComponentIcon.CHANNEL_RETRACE, (b) -> new fibonacci.ChannelRetracement(b));
    // channel_extension reuses channel_retrace's icon with ROTATE_180, the same pattern
    // reg_channel_ext follows below.
    register("channel_extension", Enums.Feature.ADV_FIBONACCI, "CMP_CHANNEL_EXTENSION", ComponentIcon.CHANNEL_RETRACE, BuiltInComponentData.Operation.ROTATE_180, (b) -> new fibonacci.ChannelExtension(b));
    register("regression_retrace", Enums.Feature.ADV_FIBONACCI, "CMP_REG_RETRACE", ComponentIcon.REGRESSION_RETRACE, (b) -> new fibonacci.RegressionRetracement(b));
    register("regression_extension", Enums.Feature.ADV_FIBONACCI, "CMP_REG_EXTENSION", ComponentIcon.REGRESSION_EXT, (b) -> new fibonacci.RegressionExtension(b));
    register("regression_fan", Enums.Feature.ADV_FIBONACCI, "CMP_REG_FAN", ComponentIcon.REGRESSION_FAN, (b) -> new KeyActionHandler(b));
    register("regression_circle", Enums.Feature.ADV_FIBONACCI, "CMP_REG_CIRCLE", ComponentIcon.REGRESSION_CIRCLE, (b) -> new RegressionCircle(b));
    register("regression_arc", Enums.Feature.ADV_FIBONACCI, "CMP_REG_ARC", ComponentIcon.REGRESSION_ARC, (b) -> new TimeSalesSettingsDialog(b));
    register("regression_half_arc", Enums.Feature.ADV_FIBONACCI, "CMP_REG_HALF_ARC", ComponentIcon.REGRESSION_HALF_ARC, (b) -> new WatchListJsonWriter(b));
    register("reg_channel_retrace", Enums.Feature.ADV_FIBONACCI, "CMP_REG_CHANNEL_RETRACE", ComponentIcon.REGRESSION_CHANNEL_RETRACE, (b) -> new Selector(b));
    register("reg_channel_ext", Enums.Feature.ADV_FIBONACCI, "CMP_REG_CHANNEL_EXT", ComponentIcon.REGRESSION_CHANNEL_RETRACE, BuiltInComponentData.Operation.ROTATE_180, (b) -> new fibonacci.RegressionChannelExtension(b));
    // fork_top reuses the FORK_BOTTOM icon with FLIP_VERTICAL rather than an icon of its own.
    register("fork_top", Enums.Feature.ADV_FIBONACCI, "CMP_FORK_TOP", ComponentIcon.FORK_BOTTOM, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new fibonacci.ForkTop(b));
    register("fork_bottom", Enums.Feature.ADV_FIBONACCI, "CMP_FORK_BOTTOM", ComponentIcon.FORK_BOTTOM, (b) -> new fibonacci.ForkBottom(b));
    register("fork_center", Enums.Feature.ADV_FIBONACCI, "CMP_FORK_CENTER", ComponentIcon.FORK_CENTER, (b) -> new CustomToolsPage(b));
    // Tools registered through the descKey overload carry MSG_SELECT_AND_TYPE as their localized
    // description. All other tools pass a null description key to localize.
    register("balloon_callout", Enums.Feature.COMMENTARY, "CMP_BALLOON_CALLOUT", "MSG_SELECT_AND_TYPE", ComponentIcon.BALLOON_CALLOUT, (b) -> new commentary.BalloonCallout(b));
    register("line_callout", Enums.Feature.COMMENTARY, "CMP_LINE_CALLOUT", "MSG_SELECT_AND_TYPE", ComponentIcon.LINE_CALLOUT, (b) -> new commentary.LineCallout(b));
    register("box_callout", Enums.Feature.COMMENTARY, "CMP_BOX_CALLOUT", "MSG_SELECT_AND_TYPE", ComponentIcon.BOX_CALLOUT, (b) -> new commentary.BoxCallout(b));
    register("annotation", Enums.Feature.COMMENTARY, "CMP_ANNOTATION_CALLOUT", "MSG_SELECT_AND_TYPE", ComponentIcon.ANNOTATION, (b) -> new commentary.AnnotationCallout(b));
    register("curly_annotation", Enums.Feature.COMMENTARY, "CMP_CURLY_ANNOTATION_CALLOUT", "MSG_SELECT_AND_TYPE", ComponentIcon.CURLY_ANNOTATION, (b) -> new commentary.CurlyAnnotationCallout(b));
    register("note", Enums.Feature.COMMENTARY, "CMP_NOTE", "MSG_SELECT_AND_TYPE", ComponentIcon.NOTE, (b) -> new commentary.Note(b));
    // comment is the only tool with a description key that is registered under BASIC_COMPONENTS
    // rather than COMMENTARY.
    register("comment", Enums.Feature.BASIC_COMPONENTS, "CMP_COMMENT", "MSG_SELECT_AND_TYPE", ComponentIcon.COMMENT, (b) -> new commentary.Comment(b));
    register("ellipse", Enums.Feature.ELLIPSE, "CMP_ELLIPSE", ComponentIcon.ELLIPSE, (b) -> new commentary.Ellipse(b));
    register("box", Enums.Feature.BOX, "CMP_BOX", ComponentIcon.BOX, (b) -> new commentary.Box(b));
    register("rounded_box", Enums.Feature.BOX, "CMP_ROUNDED_BOX", ComponentIcon.ROUNDED_BOX, (b) -> new commentary.RoundedBox(b));
    register("triangle_shape", Enums.Feature.POLYGON, "CMP_TRIANGLE_SHAPE", ComponentIcon.TRIANGLE_SHAPE, (b) -> new TriangleShape(b));
    register("quadrilateral", Enums.Feature.POLYGON, "CMP_QUADRILATERAL", ComponentIcon.QUAD_SHAPE, (b) -> new general.Quadrilateral(b));
    register("arrow", Enums.Feature.ARROW, "CMP_STRAIGHT_ARROW", ComponentIcon.STRAIGHT_ARROW, (b) -> new commentary.StraightArrow(b));
    register("curve1", Enums.Feature.ARROW, "CMP_CURVED_ARROW", ComponentIcon.CURVED_ARROW, (b) -> new commentary.CurvedArrow(b));
    register("curve2", Enums.Feature.ARROW, "CMP_CURVED_ARROW2", ComponentIcon.DOUBLE_CURVED_ARROW, (b) -> new commentary.DoubleCurvedArrow(b));
    register("curly_brace", Enums.Feature.COMMENTARY, "CMP_CURLY_BRACE", ComponentIcon.CURLY_BRACE, (b) -> new commentary.CurlyBrace(b));
    register("square_brace", Enums.Feature.COMMENTARY, "CMP_SQUARE_BRACE", ComponentIcon.SQUARE_BRACE, (b) -> new commentary.SquareBrace(b));
    // triangle_up reuses TRIANGLE_DOWN with ROTATE_180, so both triangle markers share one image.
    register("triangle_up", Enums.Feature.MARKERS, "CMP_TRIANGLE_MARKER", ComponentIcon.TRIANGLE_DOWN, BuiltInComponentData.Operation.ROTATE_180, (b) -> new markers.TriangleUpMarker(b));
    register("triangle_down", Enums.Feature.MARKERS, "CMP_TRIANGLE_MARKER", ComponentIcon.TRIANGLE_DOWN, (b) -> new markers.TriangleDownMarker(b));
    // The four arrow markers share ARROW_RIGHT: ROTATE_270 for up, ROTATE_90 for down, no
    // transform for right and FLIP_HORIZONTAL for left.
    register("arrow_up", Enums.Feature.BASIC_COMPONENTS, "CMP_ARROW_MARKER", ComponentIcon.ARROW_RIGHT, BuiltInComponentData.Operation.ROTATE_270, (b) -> new markers.ArrowUpMarker(b));
    register("arrow_down", Enums.Feature.BASIC_COMPONENTS, "CMP_ARROW_MARKER", ComponentIcon.ARROW_RIGHT, BuiltInComponentData.Operation.ROTATE_90, (b) -> new markers.ArrowDownMarker(b));
    register("arrow_right", Enums.Feature.BASIC_COMPONENTS, "CMP_ARROW_MARKER", ComponentIcon.ARROW_RIGHT, (b) -> new markers.ArrowRightMarker(b));
    register("arrow_left", Enums.Feature.BASIC_COMPONENTS, "CMP_ARROW_MARKER", ComponentIcon.ARROW_RIGHT, BuiltInComponentData.Operation.FLIP_HORIZONTAL, (b) -> new markers.ArrowLeftMarker(b));
    register("circle_marker", Enums.Feature.MARKERS, "CMP_CIRCLE_MARKER", ComponentIcon.CIRCLE, (b) -> new markers.CircleMarker(b));
    register("square_marker", Enums.Feature.MARKERS, "CMP_SQUARE_MARKER", ComponentIcon.SQUARE, (b) -> new markers.SquareMarker(b));
    register("diamond_marker", Enums.Feature.MARKERS, "CMP_DIAMOND_MARKER", ComponentIcon.DIAMOND, (b) -> new markers.DiamondMarker(b));
    register("octogon_marker", Enums.Feature.MARKERS, "CMP_OCTOGON_MARKER", ComponentIcon.OCTOGON, (b) -> new markers.OctagonMarker(b));
    register("price_label_marker", Enums.Feature.MARKERS, "CMP_PRICE_LABEL_MARKER", ComponentIcon.PRICE_LABEL_MARKER, (b) -> new markers.PriceLabelMarker(b));
    register("marker_zero", Enums.Feature.MARKERS, "CMP_MARKER_ZERO", ComponentIcon.ZERO, (b) -> new markers.ZeroMarker(b));
    register("marker_one", Enums.Feature.MARKERS, "CMP_MARKER_ONE", ComponentIcon.ONE, (b) -> new markers.OneMarker(b));
    register("marker_two", Enums.Feature.MARKERS, "CMP_MARKER_TWO", ComponentIcon.TWO, (b) -> new markers.TwoMarker(b));
    register("marker_three", Enums.Feature.MARKERS, "CMP_MARKER_THREE", ComponentIcon.THREE, (b) -> new markers.ThreeMarker(b));
    register("marker_four", Enums.Feature.MARKERS, "CMP_MARKER_FOUR", ComponentIcon.FOUR, (b) -> new markers.FourMarker(b));
    register("marker_five", Enums.Feature.MARKERS, "CMP_MARKER_FIVE", ComponentIcon.FIVE, (b) -> new markers.FiveMarker(b));
    register("marker_six", Enums.Feature.MARKERS, "CMP_MARKER_SIX", ComponentIcon.SIX, (b) -> new markers.SixMarker(b));
    register("marker_seven", Enums.Feature.MARKERS, "CMP_MARKER_SEVEN", ComponentIcon.SEVEN, (b) -> new markers.SevenMarker(b));
    register("marker_eight", Enums.Feature.MARKERS, "CMP_MARKER_EIGHT", ComponentIcon.EIGHT, (b) -> new markers.EightMarker(b));
    register("marker_nine", Enums.Feature.MARKERS, "CMP_MARKER_NINE", ComponentIcon.NINE, (b) -> new markers.NineMarker(b));
    register("marker_a", Enums.Feature.MARKERS, "CMP_MARKER_A", ComponentIcon.A, (b) -> new markers.LetterAMarker(b));
    register("marker_b", Enums.Feature.MARKERS, "CMP_MARKER_B", ComponentIcon.B, (b) -> new markers.LetterBMarker(b));
    register("marker_c", Enums.Feature.MARKERS, "CMP_MARKER_C", ComponentIcon.C, (b) -> new markers.LetterCMarker(b));
    register("marker_d", Enums.Feature.MARKERS, "CMP_MARKER_D", ComponentIcon.D, (b) -> new markers.LetterDMarker(b));
    register("marker_e", Enums.Feature.MARKERS, "CMP_MARKER_E", ComponentIcon.E, (b) -> new markers.LetterEMarker(b));
    register("marker_w", Enums.Feature.MARKERS, "CMP_MARKER_W", ComponentIcon.W, (b) -> new markers.LetterWMarker(b));
    register("marker_x", Enums.Feature.MARKERS, "CMP_MARKER_X", ComponentIcon.X, (b) -> new markers.LetterXMarker(b));
    register("marker_y", Enums.Feature.MARKERS, "CMP_MARKER_Y", ComponentIcon.Y, (b) -> new markers.LetterYMarker(b));
    register("marker_z", Enums.Feature.MARKERS, "CMP_MARKER_Z", ComponentIcon.Z, (b) -> new markers.LetterZMarker(b));
    // marker_qm is registered last among the markers, but the markers stencil lists it before the
    // digits. Stencil order comes from setComponentIds, not from registration.
    register("marker_qm", Enums.Feature.MARKERS, "CMP_MARKER_QM", ComponentIcon.QUESTION_MARK, (b) -> new markers.QuestionMarkMarker(b));
    // Pyrapoint, cross square and rotatable square all use the CROSS_SQUARE icon without a
    // transform.
    register("pyrapoint", Enums.Feature.GANN, "CMP_PYRAPOINT", ComponentIcon.CROSS_SQUARE, (b) -> new gann.Pyrapoint(b));
    register("cross_square", Enums.Feature.GANN, "CMP_CROSS_SQUARE", ComponentIcon.CROSS_SQUARE, (b) -> new gann.CrossSquare(b));
    register("rotatable_square", Enums.Feature.GANN, "CMP_ROTATABLE_SQUARE", ComponentIcon.CROSS_SQUARE, (b) -> new RotatableSquare(b));
    register("gann_grid", Enums.Feature.GANN, "CMP_GANN_GRID", ComponentIcon.GRID, (b) -> new gann.GannGrid(b));
    register("gann_1x1", Enums.Feature.GANN, "CMP_GANN_1X1", ComponentIcon.GANN_ANGLE, (b) -> new gann.Gann1x1(b));
    register("gann_2x1", Enums.Feature.GANN, "CMP_GANN_2X1", ComponentIcon.GANN_ANGLE, (b) -> new gann.Gann2x1(b));
    register("gann_3x1", Enums.Feature.GANN, "CMP_GANN_3X1", ComponentIcon.GANN_ANGLE, (b) -> new gann.Gann3x1(b));
    register("gann_4x1", Enums.Feature.GANN, "CMP_GANN_4X1", ComponentIcon.GANN_ANGLE, (b) -> new gann.Gann4x1(b));
    register("gann_8x1", Enums.Feature.GANN, "CMP_GANN_8X1", ComponentIcon.GANN_ANGLE, (b) -> new gann.Gann8x1(b));
    register("gann_16x1", Enums.Feature.GANN, "CMP_GANN_16X1", ComponentIcon.GANN_ANGLE, (b) -> new gann.Gann16x1(b));
    register("gann_1x2", Enums.Feature.GANN, "CMP_GANN_1X2", ComponentIcon.GANN_ANGLE, (b) -> new gann.Gann1x2(b));
    register("gann_1x3", Enums.Feature.GANN, "CMP_GANN_1X3", ComponentIcon.GANN_ANGLE, (b) -> new gann.Gann1x3(b));
    register("gann_1x4", Enums.Feature.GANN, "CMP_GANN_1X4", ComponentIcon.GANN_ANGLE, (b) -> new gann.Gann1x4(b));
    register("gann_1x8", Enums.Feature.GANN, "CMP_GANN_1X8", ComponentIcon.GANN_ANGLE, (b) -> new gann.Gann1x8(b));
    register("gann_1x16", Enums.Feature.GANN, "CMP_GANN_1X16", ComponentIcon.GANN_ANGLE, (b) -> new gann.Gann1x16(b));
    register("gann_fan", Enums.Feature.GANN, "CMP_GANN_FAN", ComponentIcon.FAN, (b) -> new gann.GannFan(b));
    register("gann_retrace", Enums.Feature.GANN, "CMP_GANN_RETRACEMENT", ComponentIcon.RETRACEMENT, (b) -> new gann.GannRetracement(b));
    register("gann_extension", Enums.Feature.GANN, "CMP_GANN_EXTENSION", ComponentIcon.EXTENSION, (b) -> new gann.GannExtension(b));
    register("gann_circle", Enums.Feature.GANN, "CMP_GANN_CIRCLE", ComponentIcon.CIRCLE_RATIO, (b) -> new gann.GannCircle(b));
    register("gann_arc", Enums.Feature.GANN, "CMP_GANN_ARC", ComponentIcon.ARC_RATIO, (b) -> new gann.GannArc(b));
    register("gann_half_arc", Enums.Feature.GANN, "CMP_GANN_HALF_ARC", ComponentIcon.HALF_ARC_RATIO, (b) -> new gann.GannHalfArc(b));
    register("gann_wedge", Enums.Feature.GANN, "CMP_GANN_WEDGE", ComponentIcon.WEDGE_RATIO, (b) -> new gann.GannWedge(b));
    register("gann_ratio", Enums.Feature.GANN, "CMP_GANN_RATIO", ComponentIcon.RATIO, (b) -> new gann.GannRatio(b));
    register("gann_expansion", Enums.Feature.GANN, "CMP_GANN_EXPANSION", ComponentIcon.EXPANSION, (b) -> new gann.GannExpansion(b));
    register("gann_range", Enums.Feature.GANN, "CMP_GANN_RANGE", ComponentIcon.RANGE_RATIO, (b) -> new gann.GannRange(b));
    register("gann_box", Enums.Feature.GANN, "CMP_GANN_BOX", ComponentIcon.RATIO_BOX, (b) -> new gann.GannBox(b));
    register("gann_ratio_grid", Enums.Feature.GANN, "CMP_GANN_RATIO_GRID", ComponentIcon.RATIO_GRID, (b) -> new gann.GannRatioGrid(b));
    register("gann_src_price_range", Enums.Feature.GANN, "CMP_PRICE_RANGE", ComponentIcon.RATIO_PRICE_RANGE, (b) -> new gann.GannPriceRange(b));
    register("gann_src_time_range", Enums.Feature.GANN, "CMP_TIME_RANGE", ComponentIcon.TIME_RANGE_SRC_RATIO, (b) -> new gann.GannSourceTimeRange(b));
    register("gann_time_range", Enums.Feature.GANN, "CMP_TIME_RANGE", ComponentIcon.TIME_RANGE_RATIO, (b) -> new gann.GannTimeRange(b));
    register("gann_ratio_timeline", Enums.Feature.GANN, "CMP_GANN_RATIO_TIMELINE", ComponentIcon.RATIO_TIMELINE, (b) -> new gann.GannRatioTimeline(b));
    register("impulse", Enums.Feature.ELLIOTT_WAVE, "CMP_IMPULSE", ComponentIcon.IMPULSE, (b) -> new elliott.Impulse(b));
    register("leading_diagonal", Enums.Feature.ELLIOTT_WAVE, "CMP_LEADING_DIAGONAL", ComponentIcon.DIAGONAL, (b) -> new elliott.LeadingDiagonal(b));
    register("ending_diagonal", Enums.Feature.ELLIOTT_WAVE, "CMP_ENDING_DIAGONAL", ComponentIcon.DIAGONAL, (b) -> new elliott.EndingDiagonal(b));
    register("abc_correction", Enums.Feature.ELLIOTT_WAVE, "CMP_ABC_CORRECTION", ComponentIcon.ABCD, (b) -> new elliott.AbcCorrection(b));
    // In this group, the bull triangle and combination forms carry FLIP_VERTICAL and their bear
    // forms use the icons unchanged. Impulse, diagonal and abc correction work the other way
    // round: their bear forms are the flipped ones.
    register("triangle", Enums.Feature.ELLIOTT_WAVE, "CMP_TRIANGLE", ComponentIcon.TRIANGLE, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new elliott.Triangle(b));
    register("triangle9", Enums.Feature.ELLIOTT_WAVE, "CMP_TRIANGLE9", ComponentIcon.TRIANGLE, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new elliott.Triangle9(b));
    register("combination", Enums.Feature.ELLIOTT_WAVE, "CMP_DOUBLE_COMBO", ComponentIcon.COMBO, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new elliott.Combination(b));
    register("triple_combination", Enums.Feature.ELLIOTT_WAVE, "CMP_TRIPLE_COMBO", ComponentIcon.TRIPLE_COMBO, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new elliott.TripleCombination(b));
    register("impulse_bear", Enums.Feature.ELLIOTT_WAVE, "CMP_IMPULSE_BEAR", ComponentIcon.IMPULSE, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new elliott.ImpulseBear(b));
    register("leading_diagonal_bear", Enums.Feature.ELLIOTT_WAVE, "CMP_LEADING_DIAGONAL_BEAR", ComponentIcon.DIAGONAL, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new elliott.LeadingDiagonalBear(b));
    register("ending_diagonal_bear", Enums.Feature.ELLIOTT_WAVE, "CMP_ENDING_DIAGONAL_BEAR", ComponentIcon.DIAGONAL, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new elliott.EndingDiagonalBear(b));
    register("abc_correction_bear", Enums.Feature.ELLIOTT_WAVE, "CMP_ABC_CORRECTION_BEAR", ComponentIcon.ABCD, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new elliott.AbcCorrectionBear(b));
    register("triangle_bear", Enums.Feature.ELLIOTT_WAVE, "CMP_TRIANGLE_BEAR", ComponentIcon.TRIANGLE, (b) -> new elliott.TriangleBear(b));
    register("triangle9_bear", Enums.Feature.ELLIOTT_WAVE, "CMP_TRIANGLE9_BEAR", ComponentIcon.TRIANGLE, (b) -> new elliott.Triangle9Bear(b));
    register("combination_bear", Enums.Feature.ELLIOTT_WAVE, "CMP_DOUBLE_COMBO_BEAR", ComponentIcon.COMBO, (b) -> new elliott.CombinationBear(b));
    register("triple_combination_bear", Enums.Feature.ELLIOTT_WAVE, "CMP_TRIPLE_COMBO_BEAR", ComponentIcon.TRIPLE_COMBO, (b) -> new elliott.TripleCombinationBear(b));
    register("gartley", Enums.Feature.GARTLEY, "CMP_GARTLEY", ComponentIcon.GARTLEY, (b) -> new harmonic.Gartley(b));
    register("gartley_bear", Enums.Feature.GARTLEY, "CMP_GARTLEY_BEAR", ComponentIcon.GARTLEY, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new harmonic.GartleyBear(b));
    register("butterfly", Enums.Feature.GARTLEY, "CMP_BUTTERFLY", ComponentIcon.BUTTERFLY, (b) -> new harmonic.Butterfly(b));
    register("butterfly_bear", Enums.Feature.GARTLEY, "CMP_BUTTERFLY_BEAR", ComponentIcon.BUTTERFLY, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new harmonic.ButterflyBear(b));
    register("crab", Enums.Feature.GARTLEY, "CMP_CRAB", ComponentIcon.CRAB, (b) -> new harmonic.Crab(b));
    register("crab_bear", Enums.Feature.GARTLEY, "CMP_CRAB_BEAR", ComponentIcon.CRAB, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new harmonic.CrabBear(b));
    register("deep_crab", Enums.Feature.GARTLEY, "CMP_DEEP_CRAB", ComponentIcon.DEEP_CRAB, (b) -> new harmonic.DeepCrab(b));
    register("deep_crab_bear", Enums.Feature.GARTLEY, "CMP_DEEP_CRAB_BEAR", ComponentIcon.DEEP_CRAB, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new harmonic.DeepCrabBear(b));
    register("bat", Enums.Feature.GARTLEY, "CMP_BAT", ComponentIcon.BAT, (b) -> new harmonic.Bat(b));
    register("bat_bear", Enums.Feature.GARTLEY, "CMP_BAT_BEAR", ComponentIcon.BAT, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new harmonic.BatBear(b));
    register("alt_bat", Enums.Feature.GARTLEY, "CMP_ALT_BAT", ComponentIcon.ALT_BAT, (b) -> new harmonic.AltBat(b));
    register("alt_bat_bear", Enums.Feature.GARTLEY, "CMP_ALT_BAT_BEAR", ComponentIcon.ALT_BAT, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new harmonic.AltBatBear(b));
    register("shark", Enums.Feature.GARTLEY, "CMP_SHARK", ComponentIcon.SHARK, (b) -> new harmonic.Shark(b));
    register("shark_bear", Enums.Feature.GARTLEY, "CMP_SHARK_BEAR", ComponentIcon.SHARK, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new harmonic.SharkBear(b));
    register("cypher", Enums.Feature.GARTLEY, "CMP_CYPHER", ComponentIcon.CYPHER, (b) -> new harmonic.Cypher(b));
    register("cypher_bear", Enums.Feature.GARTLEY, "CMP_CYPHER_BEAR", ComponentIcon.CYPHER, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new harmonic.CypherBear(b));
    register("abcd", Enums.Feature.GARTLEY, "CMP_ABCD", ComponentIcon.ABCD, (b) -> new harmonic.Abcd(b));
    register("abcd_bear", Enums.Feature.GARTLEY, "CMP_ABCD_BEAR", ComponentIcon.ABCD, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new harmonic.AbcdBear(b));
    register("alt_abcd", Enums.Feature.GARTLEY, "CMP_ALT_ABCD", ComponentIcon.ABCD, (b) -> new harmonic.AltAbcd(b));
    register("alt_abcd_bear", Enums.Feature.GARTLEY, "CMP_ALT_ABCD_BEAR", ComponentIcon.ABCD, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new harmonic.AltAbcdBear(b));
    register("fiveo", Enums.Feature.GARTLEY, "CMP_FIVEO", ComponentIcon.FIVE_O, (b) -> new harmonic.FiveO(b));
    register("fiveo_bear", Enums.Feature.GARTLEY, "CMP_FIVEO_BEAR", ComponentIcon.FIVE_O, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new harmonic.FiveOBear(b));
    register("three_drives", Enums.Feature.GARTLEY, "CMP_THREE_DRIVES", ComponentIcon.THREE_DRIVES, (b) -> new harmonic.ThreeDrives(b));
    register("three_drives_bear", Enums.Feature.GARTLEY, "CMP_THREE_DRIVES_BEAR", ComponentIcon.THREE_DRIVES, BuiltInComponentData.Operation.FLIP_VERTICAL, (b) -> new harmonic.ThreeDrivesBear(b));
  }

  /**
   * The shortest overload, with no description key and no icon transform; both are passed on as
   * null.
   */
  private static void register(String id, Enums.Feature feature, String nameKey, ComponentIcon icon, FigureMaker maker) {
    register(id, feature, nameKey, null, icon, null, maker);
  }

  /**
   * For tools whose icon is a transformed copy of a shared icon. The description key stays null.
   */
  private static void register(String id, Enums.Feature feature, String nameKey, ComponentIcon icon, BuiltInComponentData.Operation op, FigureMaker maker) {
    register(id, feature, nameKey, null, icon, op, maker);
  }

  /**
   * Told apart from the other six-argument overload by argument types: a String in fourth place
   * selects this one, and a ComponentIcon there selects the transform form.
   */
  private static void register(String id, Enums.Feature feature, String nameKey, String descKey, ComponentIcon icon, FigureMaker maker) {
    register(id, feature, nameKey, descKey, icon, null, maker);
  }

  /**
   * The name and description are localized once, when the tool is registered, so a later change of
   * language does not affect tools that already exist. Each tool gets its own DrawToolFactory, keyed
   * by id, that wraps the figure maker.
   */
  private static void register(String id, Enums.Feature feature, String nameKey, String descKey, ComponentIcon icon, BuiltInComponentData.Operation op, FigureMaker maker) {
    // localize receives a null key whenever descKey is null. The factory gets the same id as the
    // data, and the entry is stored under whatever getId returns, which addComponent uses as the
    // map key.
    addComponent(new BuiltInComponentData(id, feature, localize(nameKey), localize(descKey), icon, op, new DrawToolFactory(id, maker)));
  }

  /**
   * Inserts or replaces by id, so adding a tool whose id is already present drops the old entry,
   * whether built-in or preset. A null argument is ignored.
   */
  public static void addComponent(DrawTool comp) {
    if (comp == null) return;
    components.put(comp.getId(), comp);
  }

  /**
   * Removes whatever entry is stored under the preset's id. If that preset had replaced a built-in
   * with the same id, the built-in does not come back until initialize runs again.
   */
  public static void removeComponent(ToolPreset comp) {
    if (comp == null) return;
    components.remove(((DrawTool) comp).getId());
  }

  /**
   * Returns null for an unknown id, including an id listed in a stencil but never registered.
   */
  public static DrawTool getComponent(String id) {
    return components.get(id);
  }

  /**
   * Returns a new list on each call, so changing it leaves the map untouched. Its order follows
   * the HashMap and can change as entries are added.
   */
  public static List getComponents() {
    return new ArrayList(components.values());
  }

  /**
   * Filters a snapshot by isPreset. Together with getBuiltInComponents, it splits the map into two
   * disjoint lists that between them hold every entry.
   */
  public static List getCustomComponents() {
    List list = new ArrayList();
    for (DrawTool tool : (List<DrawTool>) getComponents())
      if (tool.isPreset())
        list.add((ToolPreset) tool);
    return list;
  }

  /**
   * The cast requires every non-preset entry to be a BuiltInComponentData. Any other DrawTool
   * added through addComponent with isPreset false would throw ClassCastException here.
   */
  public static List getBuiltInComponents() {
    List list = new ArrayList();
    for (DrawTool tool : (List<DrawTool>) getComponents())
      if (!tool.isPreset())
        list.add((BuiltInComponentData) tool);
    return list;
  }

  /**
   * One map holds both built-ins and presets, keyed by tool id, and a later put with the same id
   * wins. getComponents and the filters built on it copy its values rather than exposing the map.
   */
  private static Map<String, DrawTool> components = new HashMap();
  /**
   * Null until createStencils or setStencils assigns it. getNVPs, fromJSON and getStencils all
   * read this one reference.
   */
  private static List<Stencil> stencils = null;
}
