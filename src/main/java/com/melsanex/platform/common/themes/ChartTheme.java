/*
 * Holds the colors and paints for one chart color scheme as public fields, plus a static registry
 * of all known schemes and the one currently selected. The three-argument constructor fills every
 * scheme field through setDefaultColors, choosing dark or light values, and then calls the
 * setCursors hook. The static initializer registers two built-in themes into a list and an
 * ID-keyed map. getTheme() returns the selected theme or falls back to one of those IDs. setTheme
 * records the selection and copies three text colors into DataDefinition's static fields, and
 * removeTheme picks a replacement when the selected theme is removed.
 */
package com.melsanex.platform.common.themes;

import base.ObservableBean;

import app.window.Localized;

import app.ui.fonts.UIUtil;

import app.figure.DataDefinition;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.FeatureFlags;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


/**
 * Each instance is one scheme; its fields are public and assignable, so any holder of an instance
 * can change a color in place, and nothing here notifies listeners when that happens.
 */
public class ChartTheme extends ObservableBean implements Localized {
    /**
     * Set at declaration and never touched by setDefaultColors, so both schemes share this yellow
     * with alpha 60 of 255.
     */
    public Color HIGHLIGHT = new Color(255, 255, 100, 60);

    public Color BACKGROUND;
    /**
     * Typed Paint, though both schemes assign a plain Color.
     */
    public Paint BACKGROUND_SHADE;
    /**
     * Only the light branch assigns this (to null); isGradient tests it.
     */
    public Paint BG_GRADIENT;
    /**
     * A JavaFX paint, as opposed to the AWT paints around it; no method in this class assigns it,
     * so it stays null unless set from outside.
     */
    public javafx.scene.paint.Paint BG_FX;

    public Color LINE;
    public Color LINE_SHADE;
    public Color AXIS_LINE;
    public Color AXIS_LINE2;
    public Color AXIS_TEXT;
    public Color SELECT_AREA;
    public Color RED;
    public Color BLUE;
    public Color YELLOW;
    public Color GREEN;
    public Color PURPLE;
    public Color GREY;
    public Color BROWN;
    public Color ORANGE;
    public Color RANGE_BG;
    public Color NOTE_BG;
    public Color RED_LINE;
    public Color BLUE_LINE;
    public Color YELLOW_LINE;
    public Color GREEN_LINE;
    public Color RATIO_SRC_LINE;
    public Color RATIO_FIB_LINE;
    public Color RATIO_PRIMARY_BG;
    /**
     * Also reset to black at the end of setDefaultColors, so the scheme branches cannot leave it
     * any other color.
     */
    public Color RATIO_PRIMARY_FG = new Color(0, 0, 0);
    public Color RATIO_SECONDARY_BG;
    public Color RATIO_SECONDARY_FG = new Color(0, 0, 0);
    public Color RATIO_TYPICAL_RANGE;
    public Color RATIO_WARNING_RANGE;
    public Color RATIO_INVALID_RANGE;
    public Color GARTLEY_RATIO1;
    public Color GARTLEY_RATIO2;
    public Color GARTLEY_RATIO3;
    public Color GARTLEY_REGION;

    public Color SHADOW;
    public Color GRID_LINE;
    public Color STUDY_LINE;
    public Color STUDY_LINE_RED;
    public Color STUDY_LINE_BLUE;
    public Color STUDY_LINE_GREEN;
    public Color MAJOR_GRID_LINE;
    public Color GRAPH_LABEL;
    public Color GRAPH_LEGEND;
    public Color GRAPH_LEGEND_BG;
    public Color MSG_BG;
    public Color MSG_FG;
    public Color MSG_BORDER;
    public Color TEXT_BACKGROUND;
    public Color TEXT_FOREGROUND;
    public Color TEXT_BORDER;
    public Color CHART_WATERMARK;
    public Color CHART_LABEL_TEXT;
    public Color SELECTION_GREEN;
    public Color SELECTION_BLUE;
    public Color DIVIDER;
    public Color DIVIDER_DRAG;
    public Color ZOOM_FILL;
    public Color ZOOM_LINE;
    public Color CROSS_HAIR;
    public Color SHAPE_FILL;
    public Color DOM_HIST_FILL;
    public Color BID_LINE;
    public Color ASK_LINE;
    public Color IND_LAST_VALUE_BG;
    public Paint IND_BID_PRICE_BG;
    public Paint IND_ASK_PRICE_BG;
    public Paint IND_HIGH_PRICE_BG;
    public Paint IND_LOW_PRICE_BG;
    public Paint IND_OPEN_PRICE_BG;
    public Paint IND_CLOSE_PRICE_BG;
    public Color IND_FOREGROUND;
    public Color IND_OUTLINE;
    public Paint IND_BACKGROUND;
    public Color PRICE_UNSELECTED;
    public Color PRICE_LINE;
    /** The line of another instrument drawn over the chart, when the overlay has no color of its own. */
    public Color INSTRUMENT_LINE;
    public Color CANCEL_BG;
    public Color NEW_BG;
    public Color SUBMITTED_BG;
    public Color PRE_SUBMITTED_BG;
    public Color PENDING_REVIEW;
    public Color PENDING_SUBMIT;
    public Color FILLED_BG;
    public Color PARTIALLY_FILLED_BG;
    public Color HIST_GAIN;
    public Color HIST_LOSS;
    public Color HIST_FLAT;
    public Color HIST_HOVER;
    public Color ALERT_LINE;

    /**
     * Raw list refilled by setDefaultColors in the order yellow, green, blue, red, so index 0 is
     * RATIO_YELLOW.
     */
    public List RATIO_COLORS = new ArrayList();
    public Color RATIO_BLUE;
    public Color RATIO_RED;
    public Color RATIO_GREEN;
    public Color RATIO_YELLOW;

    /**
     * Keyed by "high", "low", "open", "close", "bidPrice", "askPrice" and "lastPrice". Instance
     * initializers run before the constructor body, so the map already exists when
     * setDefaultColors puts into it; repeated calls overwrite the same seven keys.
     */
    public Map<String, Paint> IND_LINES = new HashMap<String, Paint>();

    /**
     * Assigned only by the three-argument constructor; an instance made with the no-argument
     * constructor reports false from isDark.
     */
    protected boolean iDark;
    private String iName;
    private String iID;

    /**
     * Leaves every field without an initializer null, including name and ID, and does not call
     * setDefaultColors.
     */
    public ChartTheme() {}

    /** A built-in theme with the default colors of the dark or light scheme. */
    public ChartTheme(String id, String name, boolean dark) {
        iID = id;
        iName = name;
        iDark = dark;
        // Colors are set before the cursor hook. Both are protected, so a subclass override runs
        // here, before that subclass's own field initializers have run.
        setDefaultColors(dark);
        setCursors(dark);
    }

    @Override
    public String toString() {
        // Returns the display name, which is null when none has been set.
        return getName();
    }

    /**
     * The four assignments before the branch are shared by both schemes, though the dark branch
     * later replaces MSG_BORDER with (100, 100, 100) while light keeps (50, 50, 50). Fields that a
     * branch does not assign, such as BG_GRADIENT in the dark branch, keep whatever value they
     * already had.
     */
    protected void setDefaultColors(boolean dark) {
        MSG_BG = new Color(250, 250, 200, 210);
        MSG_FG = new Color(0, 0, 0);
        MSG_BORDER = new Color(50, 50, 50);
        DOM_HIST_FILL = new Color(0, 150, 255);

        if(dark) {
            BACKGROUND = new Color(0, 0, 0);
            BACKGROUND_SHADE = new Color(35, 35, 35);

            AXIS_LINE = new Color(200, 200, 175);
            AXIS_LINE2 = new Color(110, 110, 95);
            BLUE = new Color(70, 160, 255);
            RED = new Color(255, 70, 70);
            GREEN = new Color(80, 255, 80);
            PURPLE = new Color(190, 0, 220);
            YELLOW = new Color(230, 230, 0);
            GREY = new Color(220, 220, 220);
            BROWN = new Color(160, 160, 0);
            ORANGE = new Color(255, 165, 0);
            BLUE_LINE = new Color(100, 170, 255);
            RED_LINE = new Color(255, 90, 90);
            GREEN_LINE = new Color(120, 255, 120);
            YELLOW_LINE = new Color(245, 245, 0);
            AXIS_TEXT = new Color(215, 215, 180);
            GRID_LINE = new Color(80, 80, 75);
            MAJOR_GRID_LINE = new Color(180, 180, 180);
            STUDY_LINE = new Color(200, 200, 200);
            STUDY_LINE_RED = new Color(255, 50, 50);
            STUDY_LINE_GREEN = new Color(80, 255, 80);
            STUDY_LINE_BLUE = new Color(50, 50, 255);
            GRAPH_LABEL = new Color(255, 255, 235, 230);
            GRAPH_LEGEND = new Color(255, 255, 235, 230);
            GRAPH_LEGEND_BG = new Color(220, 220, 190, 120);
            DIVIDER = new Color(150, 150, 150);
            DIVIDER_DRAG = new Color(120, 120, 120);
            SELECT_AREA = new Color(250, 250, 230);
            LINE = new Color(255, 255, 245);
            // Points at the same Color object as LINE; Color is immutable, so sharing is harmless.
            LINE_SHADE = LINE;
            RANGE_BG = new Color(255, 255, 190);
            NOTE_BG = new Color(255, 255, 190);
            RATIO_SRC_LINE = new Color(250, 250, 240);
            RATIO_FIB_LINE = new Color(250, 250, 240);
            RATIO_PRIMARY_BG = new Color(220, 255, 210);
            RATIO_SECONDARY_BG = new Color(210, 215, 255);
            RATIO_TYPICAL_RANGE = new Color(185, 255, 165, 220);
            RATIO_WARNING_RANGE = new Color(250, 250, 140, 220);
            RATIO_INVALID_RANGE = new Color(250, 180, 180, 220);
            SHADOW = new Color(180, 180, 180, 160);
            MSG_BORDER = new Color(100, 100, 100);
            TEXT_BACKGROUND = new Color(0, 0, 0);
            TEXT_FOREGROUND = new Color(245, 245, 230);
            TEXT_BORDER = new Color(245, 245, 230);
            GARTLEY_RATIO1 = new Color(210, 255, 210, 75);
            GARTLEY_RATIO2 = new Color(210, 235, 255, 75);
            GARTLEY_RATIO3 = new Color(240, 215, 255, 75);
            GARTLEY_REGION = new Color(250, 250, 100, 75);
            SELECTION_GREEN = new Color(0, 180, 0);
            SELECTION_BLUE = new Color(0, 180, 180);
            ZOOM_FILL = new Color(210, 220, 215, 130);
            ZOOM_LINE = new Color(160, 160, 140);
            CROSS_HAIR = new Color(200, 200, 185);
            SHAPE_FILL = new Color(180, 225, 240, 90);
            BID_LINE = new Color(200, 200, 245);
            ASK_LINE = new Color(250, 200, 240);

            IND_LAST_VALUE_BG = new Color(240, 240, 220);
            // A vertical gradient from y=0 to y=14. GradientPaint is acyclic by default, so
            // anything drawn below y=14 gets the end color (150, 150, 245).
            IND_BID_PRICE_BG = new GradientPaint(0, 0, new Color(240, 240, 255), 0, 14, new Color(150, 150, 245));
            IND_ASK_PRICE_BG = new GradientPaint(0, 0, new Color(255, 220, 255), 0, 14, new Color(240, 150, 238));
            IND_HIGH_PRICE_BG = new GradientPaint(0, 0,  new Color(235, 250, 255), 0, 14, new Color(180, 212, 230));
            IND_LOW_PRICE_BG = new GradientPaint(0, 0, new Color(255, 235, 235), 0, 14, new Color(240, 175, 175));
            IND_OPEN_PRICE_BG = new GradientPaint(0, 0, new Color(255, 255, 200), 0, 14, new Color(230, 230, 180));
            IND_CLOSE_PRICE_BG = new GradientPaint(0, 0, new Color(220, 255, 220), 0, 14, new Color(175, 240, 175));
            IND_FOREGROUND = new Color(0, 0, 0);
            IND_OUTLINE = new Color(80, 80, 80);
            // A plain white background here, while the light scheme uses a grey GradientPaint for
            // the same field.
            IND_BACKGROUND = Color.WHITE;
            IND_LINES.put("high", new Color(180, 220, 250));
            IND_LINES.put("low", new Color(255, 170, 170));
            IND_LINES.put("open", new Color(255, 255, 160));
            IND_LINES.put("close", new Color(210, 255, 210));
            // Stores the BID_LINE object assigned above, so these two puts must stay after the
            // BID_LINE and ASK_LINE assignments. Moved earlier, they would store the previous
            // value, which is null on the first call.
            IND_LINES.put("bidPrice", BID_LINE);
            IND_LINES.put("askPrice", ASK_LINE);
            IND_LINES.put("lastPrice", Color.WHITE);

            PRICE_UNSELECTED = new Color(150, 150, 130);
            PRICE_LINE = new Color(200, 200, 175);
            INSTRUMENT_LINE = new Color(255, 165, 0);

            CANCEL_BG = new Color(245, 245, 60);
            NEW_BG = new Color(174, 175, 180);
            SUBMITTED_BG = new Color(0, 240, 0);
            PRE_SUBMITTED_BG = new Color(180, 180, 180);
            PENDING_REVIEW = new Color(245, 245, 60);
            PENDING_SUBMIT = new Color(245, 245, 60);

            FILLED_BG = new Color(236,233,216);
            PARTIALLY_FILLED_BG = new Color(0, 0, 200);

            HIST_GAIN = new Color(25, 210, 25);
            HIST_LOSS = new Color(230, 20, 20);
            HIST_FLAT = new Color(180, 180, 180);
            HIST_HOVER = new Color(255, 255, 30);
            ALERT_LINE = new Color(255, 255, 255);

            RATIO_BLUE = new Color(170, 200, 255);
            RATIO_RED = new Color(255, 160, 160);
            RATIO_GREEN = new Color(160, 255, 160);
            RATIO_YELLOW = new Color(255, 250, 150);

            CHART_WATERMARK = new Color(200, 200, 200);
            CHART_LABEL_TEXT = new Color(240, 240, 240);
        }
        else {
            BACKGROUND = new Color(255, 255, 255);
            BACKGROUND_SHADE = new Color(240, 240, 240);
            // Explicitly cleared so isGradient reports false for the light scheme.
            BG_GRADIENT = null;

            AXIS_LINE = new Color(0, 0, 0);
            AXIS_LINE2 = new Color(170, 170, 155);
            AXIS_TEXT = new Color(0, 0, 0);
            SELECT_AREA = new Color(0, 0, 0);
            BLUE = new Color(0, 40, 130);
            RED = new Color(130, 0, 0);
            GREEN = new Color(0, 130, 0);
            PURPLE = new Color(100, 0, 120);
            GREY = new Color(130, 130, 130);
            YELLOW = new Color(160, 150, 0);
            BROWN = new Color(100, 100, 0);
            ORANGE= new Color(255, 165, 0);
            BLUE_LINE = new Color(0, 80, 200);
            RED_LINE = new Color(200, 0, 0);
            GREEN_LINE = new Color(0, 180, 0);
            YELLOW_LINE = new Color(160, 150, 0);
            LINE = new Color(0, 0, 0);
            LINE_SHADE = new Color(170, 215, 225);
            RANGE_BG = new Color(255, 255, 190);
            NOTE_BG = new Color(255, 255, 190);
            RATIO_SRC_LINE = new Color(80, 80, 80);
            RATIO_FIB_LINE = new Color(0, 0, 0);
            RATIO_PRIMARY_BG = new Color(210, 255, 200);
            RATIO_PRIMARY_FG = new Color(0, 0, 0);
            RATIO_SECONDARY_BG = new Color(200, 210, 255);
            RATIO_SECONDARY_FG = new Color(0, 0, 0);
            RATIO_TYPICAL_RANGE = new Color(175, 255, 155, 200);
            RATIO_WARNING_RANGE = new Color(250, 250, 140, 200);
            RATIO_INVALID_RANGE = new Color(250, 180, 180, 200);
            SHADOW = new Color(0, 0, 0, 130);
            GRID_LINE = new Color(220, 220, 220);
            MAJOR_GRID_LINE = new Color(60, 60, 60);
            STUDY_LINE = new Color(60, 60, 60);
            STUDY_LINE_RED = new Color(100, 0, 0);
            STUDY_LINE_GREEN = new Color(0, 120, 0);
            STUDY_LINE_BLUE = new Color(0, 0, 100);
            GRAPH_LABEL = new Color(0, 0, 0, 230);
            GRAPH_LEGEND = new Color(0, 0, 0, 180);
            GRAPH_LEGEND_BG = new Color(128, 128, 128, 50);

            GARTLEY_RATIO1 = new Color(110, 200, 110, 70);
            GARTLEY_RATIO2 = new Color(100, 150, 200, 70);
            GARTLEY_RATIO3 = new Color(160, 90, 190, 70);
            GARTLEY_REGION = new Color(250, 250, 100, 70);
            SELECTION_GREEN = new Color(0, 180, 0);
            SELECTION_BLUE = new Color(0, 180, 180);
            DIVIDER = new Color(110, 110, 110);
            DIVIDER_DRAG = new Color(60, 60, 60, 80);
            ZOOM_FILL = new Color(225, 235, 230, 90);
            ZOOM_LINE = new Color(120, 120, 120);
            CROSS_HAIR = new Color(80, 80, 80);
            SHAPE_FILL = new Color(190, 220, 235, 110);
            BID_LINE = new Color(60, 60, 120);
            ASK_LINE = new Color(130, 40, 120);

            IND_LAST_VALUE_BG = new Color(255, 255, 255);
            IND_BID_PRICE_BG = new GradientPaint(0, 0, new Color(240, 240, 255), 0, 14, new Color(150, 150, 245));
            IND_ASK_PRICE_BG = new GradientPaint(0, 0, new Color(255, 220, 255), 0, 14, new Color(240, 150, 238));
            IND_HIGH_PRICE_BG = new GradientPaint(0, 0, new Color(235, 250, 255), 0, 14, new Color(180, 212, 230));
            IND_LOW_PRICE_BG = new GradientPaint(0, 0, new Color(255, 235, 235), 0, 14, new Color(240, 175, 175));
            IND_OPEN_PRICE_BG = new GradientPaint(0, 0, new Color(255, 255, 200), 0, 14, new Color(230, 230, 180));
            IND_CLOSE_PRICE_BG = new GradientPaint(0, 0, new Color(220, 255, 220), 0, 14, new Color(175, 240, 175));
            IND_FOREGROUND = new Color(0, 0, 0);
            IND_OUTLINE = new Color(80, 80, 80);
            IND_BACKGROUND = new GradientPaint(0, 0, new Color(250, 250, 250), 0, 14, new Color(220, 220, 220));

            PRICE_UNSELECTED = new Color(120, 120, 120);
            PRICE_LINE = new Color(20, 20, 20);
            INSTRUMENT_LINE = new Color(200, 100, 0);

            IND_LINES.put("high", new Color(50, 80, 120));
            IND_LINES.put("low", new Color(120, 40, 40));
            IND_LINES.put("open", new Color(100, 100, 40));
            IND_LINES.put("close", new Color(40, 120, 40));
            IND_LINES.put("bidPrice", BID_LINE);
            IND_LINES.put("askPrice", ASK_LINE);
            IND_LINES.put("lastPrice", Color.BLACK);

            CANCEL_BG = new Color(245, 245, 60);
            NEW_BG = new Color(174, 175, 180);
            SUBMITTED_BG = new Color(0, 240, 0);
            PRE_SUBMITTED_BG = new Color(180, 180, 180);
            PENDING_REVIEW = new Color(245, 245, 60);
            PENDING_SUBMIT = new Color(245, 245, 60);

            FILLED_BG = new Color(236,233,216);
            PARTIALLY_FILLED_BG = new Color(0, 0, 200);

            HIST_GAIN = new Color(0, 180, 0);
            HIST_LOSS = new Color(220, 0, 0);
            HIST_FLAT = new Color(120, 120, 120);
            HIST_HOVER = new Color(225, 225, 0);
            ALERT_LINE = new Color(0, 0, 0);

            TEXT_BACKGROUND = Color.WHITE;
            TEXT_FOREGROUND = Color.BLACK;
            TEXT_BORDER = new Color(50, 50, 50);
            RATIO_BLUE = new Color(0, 60, 180);
            RATIO_RED = new Color(180,0,0);
            RATIO_GREEN = new Color(0,180,0);
            RATIO_YELLOW = new Color(200,190,0);

            CHART_WATERMARK = new Color(120, 120, 120);
            CHART_LABEL_TEXT = new Color(45, 45, 45);
        }

        // Cleared first so a second call does not grow the list to eight entries. It is filled
        // after the branch so it takes the RATIO_* values of the scheme just chosen.
        RATIO_COLORS.clear();
        RATIO_COLORS.add(RATIO_YELLOW);
        RATIO_COLORS.add(RATIO_GREEN);
        RATIO_COLORS.add(RATIO_BLUE);
        RATIO_COLORS.add(RATIO_RED);

        RATIO_PRIMARY_FG = new Color(0, 0, 0);
        RATIO_SECONDARY_FG = new Color(0, 0, 0);
    }

    /**
     * An empty hook in this class, called by the constructor after the colors are set.
     */
    protected void setCursors(boolean dark) {
    }

    public boolean isDark() {
        return iDark;
    }

    /**
     * True only when BG_GRADIENT is non-null; neither built-in scheme sets it, so both fresh
     * built-ins report false.
     */
    public boolean isGradient() {
        return BG_GRADIENT != null;
    }

    /**
     * Returns true unconditionally in this class.
     */
    public boolean isBuiltIn() {
        return true;
    }

    //================= Static Members =================

    public static boolean dark() {
        // With no theme chosen yet this follows the default that getTheme() returns, and
        // reports dark if that default is not registered.
        ChartTheme theme = getTheme();
        return theme == null ? true : theme.isDark();
    }

    /**
     * Null until setTheme is called with a non-null theme; while null, getTheme() falls back to a
     * registered default.
     */
    private static ChartTheme cTheme;
    /**
     * Fallback order: the selected theme if there is one, then "dark_green" when
     * FeatureFlags.isDarkDefault() is true, otherwise "dark_green" or "light_green" depending on
     * UIUtil.useLightIcons. For example, with no selection, the flag false and useLightIcons
     * false, it returns the theme registered as "light_green". It returns null if that ID has been
     * removed from the map.
     */
    public static ChartTheme getTheme() {
        if(cTheme != null) return cTheme;
        if(FeatureFlags.isDarkDefault()) {
            return getTheme("dark_green");
        }
        return UIUtil.useLightIcons ? getTheme("dark_green") : getTheme("light_green");
    }

    /**
     * Stays true until setTheme receives a non-null theme; nothing in this class sets cTheme back
     * to null.
     */
    public static boolean isDefaultTheme() {
        return cTheme == null;
    }

    /**
     * A null argument is ignored and the current selection is kept. The three text colors are
     * copied as references at this moment, so later reassigning those fields on the theme does not
     * reach DataDefinition until setTheme is called again.
     */
    public static void setTheme(ChartTheme theme) {
        if(theme == null) return;
        cTheme = theme;
        DataDefinition.TEXT_BACKGROUND = theme.TEXT_BACKGROUND;
        DataDefinition.TEXT_FOREGROUND = theme.TEXT_FOREGROUND;
        DataDefinition.TEXT_BORDER = theme.TEXT_BORDER;
    }

    /**
     * Static initializers run in textual order, so these two collections must stay declared above
     * the static block that calls register. Otherwise register would find them still null.
     */
    private static List cThemes = new ArrayList();
    private static Map cThemeMap = new HashMap();

    // Register built-in chart themes
    static {
        // These IDs are the ones getTheme() falls back to when nothing is selected.
        register(new ChartTheme("dark_green", "Dark Green", true));
        register(new ChartTheme("light_green", "Light Green", false));
    }

    // Register a new theme
    public static void register(ChartTheme ctheme) {
        // Check to make sure the name is not already in use if it's a custom theme
        if(ctheme instanceof CustomChartTheme && !CollectionUtil.isNullOrEmpty(ctheme.getName())) {
            for(ChartTheme t : (List<ChartTheme>)cThemes) {
                if(CollectionUtil.isEqual(t.getName(), ctheme.getName())) {
                    CollectionUtil.LOG.warning("ChartTheme::register() theme already added! " + ctheme.getName());
                    return;
                }
            }
        }

        if(!cThemes.contains(ctheme)) cThemes.add(ctheme);
        cThemeMap.put(ctheme.getID(), ctheme);
    }

    /**
     * The argument must be non-null, because getID is called on it. The map entry is removed by
     * the theme's current ID, whichever theme is stored there. If the removed theme was selected,
     * the first remaining theme in registration order with the same dark flag becomes selected. If
     * none matches, cTheme still refers to the removed theme.
     */
    public static void removeTheme(ChartTheme theme) {
        cThemes.remove(theme);
        cThemeMap.remove(theme.getID());
        if(cTheme == theme) {
            for(Iterator it = cThemes.iterator(); it.hasNext();) {
                ChartTheme t = (ChartTheme)it.next();
                if(t.isDark() == theme.isDark()) {
                    // Printed to standard error, not to CollectionUtil.LOG as register does.
                    System.err.println("removeTheme() setting default: " + t);
                    // Called before the new theme is selected.
                    CollectionUtil.clearCaches();
                    // This goes through setTheme(), so DataDefinition's text colors are
                    // updated here too.
                    setTheme(t);
                    break;
                }
            }
        }
    }

    /**
     * Returns null for an ID that was never registered or has been removed.
     */
    public static ChartTheme getTheme(String id) {
        return (ChartTheme)cThemeMap.get(id);
    }

    /**
     * Returns the registry's own list, not a copy, so a caller that adds or removes entries
     * changes the registry without updating the ID map.
     */
    public static List getThemes() {
        return cThemes;
    }

    /**
     * Only CustomChartTheme instances are kept, and only the first of each name in registration
     * order. Names are compared with contains, so themes with a null name yield a single entry.
     */
    public static List getCustomThemes() {
        List names = new ArrayList();
        List result = new ArrayList();
        for(ChartTheme ctheme : (List<ChartTheme>)cThemes) {
            if(ctheme instanceof CustomChartTheme && !names.contains(ctheme.getName())) {
                result.add((CustomChartTheme)ctheme);
                names.add(ctheme.getName());
            }
        }
        return result;
    }

    public String getName() {
        return iName;
    }

    public void setName(String name) {
        // Does not re-check the name against other themes; the duplicate-name test only runs
        // inside register.
        iName = name;
    }

    public String getID() {
        return iID;
    }

    /**
     * The map stays keyed by the ID used at registration, so changing the ID afterwards leaves
     * getTheme(newId) returning null, and removeTheme removes the entry under the new ID instead.
     */
    public void setID(String id) {
        iID = id;
    }
}
