/*
 * Holds the options for ratio drawings: which ratio shape is active, label, fill and line styling,
 * offsets, and the list of ratio levels. The shape flags feed getRatioComponent, which picks the
 * preset whose values the preset-backed getters return while useDefaults is true, and which
 * supplies default ratio levels when none are stored. Settings arrive through fromJSON, loadXml,
 * copyFrom or the string-keyed setBoolean, and leave through getBoolean and getNVPs, whose key
 * names fromJSON reads back. Copies made by duplicate, copy, copyData and clone get their own
 * ratio entries and line style.
 */
package app.config;

import com.melsanex.platform.databean.DataBean;
import bean.LineStyle;
import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.OutlineStyle;
import com.melsanex.platform.common.Enums.RatioComponent;
import com.melsanex.platform.common.Enums.RatioOrigin;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.common.xml.XmlUtil;

import java.awt.Color;
import java.awt.Stroke;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Declared abstract, so only subclasses are instantiated; every override here calls the superclass
 * first, or falls back to it for unknown keys, so the inherited settings travel with the ratio
 * ones.
 */
public abstract class RatioSettings extends ComponentSettings {
  /**
   * Default fractions written back to startOffset and endOffset each time retracement or extension
   * is switched on.
   */
  public static final double DEFAULT_START_OFFSET=0.2;
  public static final double DEFAULT_END_OFFSET=0.2;
  /**
   * Shape flags: the setters keep circles, arcs and halfArcs mutually exclusive, and likewise fan,
   * fanExt and gannFan, while fromJSON and copyFrom assign them directly so stored combinations
   * come back unchanged.
   */
  private boolean circles=false;
  private boolean arcs=false;
  private boolean halfArcs=false;
  private boolean retracement=false;
  private boolean fan=false;
  private boolean fanExt=false;
  private boolean gannFan=false;
  private boolean gannRatio=false;
  private boolean extension=false;
  private boolean showExtended=true;
  private boolean fillRatios=false;
  private boolean altColors=false;
  private boolean showPrice=true;
  private boolean startOrigin=false;
  private boolean showSrcLines = true;
  private boolean showRangeLines = true;
  private boolean showLabels = true;
  private boolean extendRatioLeft=false;
  private boolean extendRatioRight=false;
  private int fillAlpha=25;
  private RatioOrigin origin=RatioOrigin.END;
  private double ratioWidth = 125;
  private double startOffset = DEFAULT_START_OFFSET;
  private double endOffset = DEFAULT_END_OFFSET;
  /**
   * Explicit ratio levels; null or empty means defaultRatios falls back to fresh copies of the
   * current component's preset entries.
   */
  private SortedSet ratios;
  private Align labelAlign = Align.RIGHT;
  private Color labelColor = null;
  private OutlineStyle labelOutline = OutlineStyle.ROUNDED;
  private LineStyle ratioLine=new LineStyle(1);
  /**
   * While true, the preset-backed getters return the preset's values for the current component
   * instead of the fields above, and some setters run applyPreset first.
   */
  private boolean useDefaults = true;

  public boolean isSupported() { return true; }
  public boolean isEnabled() { return true; }
  
  /**
   * True when any shape that draws ratio levels is on; gannFan and gannRatio alone do not count.
   */
  public boolean isShowingRatio() {
    return retracement || circles || arcs || halfArcs || fan || fanExt || extension;
  }

  /**
   * Only retracement and extension count as price ratios.
   */
  public boolean isShowingPriceRatio() {
    return retracement || extension;   
  }
  
  public boolean isRetracement() {
    return retracement;
  }
  
  /**
   * The early return means re-selecting retracement keeps the current offsets; only a real
   * false-to-true change resets both offsets to 0.2 and turns extension off, since the two are
   * exclusive.
   */
  public void setRetracement(boolean showRetracement) {
    if (showRetracement == this.retracement) return;
    retracement = showRetracement;
    if (showRetracement) {
      setStartOffset(DEFAULT_START_OFFSET);
      setEndOffset(DEFAULT_END_OFFSET);
      // setExtension(false) then only clears its flag, because its reset branch runs for true
      // alone, so the two setters do not call each other back and forth.
      if (isExtension()) setExtension(false);
    }
  }
  
  public boolean isCircles() {
    return circles;
  }
  
  /**
   * Turning circles on clears the other two round shapes; the nested setters are called with
   * false, so each changes one flag and recurses no further.
   */
  public void setCircles(boolean showCircles) {
    this.circles = showCircles;
    if (showCircles) {
      setHalfArcs(false);
      setArcs(false);
    }
  }
  
  public boolean isArcs() {
    return arcs;
  }
  
  /**
   * Same exclusion as setCircles: the last round shape set to true wins, and setting false clears
   * nothing else.
   */
  public void setArcs(boolean showArcs) {
    this.arcs = showArcs;
    if (showArcs) {
      setHalfArcs(false);
      setCircles(false);
    }
  }
  
  public boolean isHalfArcs() {
    return halfArcs;
  }
  
  public void setHalfArcs(boolean arcs) {
    this.halfArcs = arcs;
    if (arcs) {
      setArcs(false);
      setCircles(false);
    }
  }
  
  public boolean isFan() {
    return fan;
  }
  
  /**
   * Assigning the other fan flags directly is equivalent to calling their setters with false,
   * which have no other effect.
   */
  public void setFan(boolean fan) {
    this.fan = fan;
    if (fan) {
      gannFan=false;
      fanExt=false;
    }
  }

  public boolean isFanExt() {
    return this.fanExt;
  }

  public void setFanExt(boolean fanExt) {
    this.fanExt = fanExt;
    if (fanExt) {
      gannFan=false;
      fan=false;
    }
  }

  public boolean isGannFan() {
    return gannFan;
  }
  
  public void setGannFan(boolean gfan) {
    this.gannFan = gfan;
    if (gfan) {
      fan=false;
      fanExt=false;
    }
  }

  /**
   * Maps the flags to one component by fixed priority: retracement, extension, circles, fan, fan
   * extension, arcs, half arcs. With gannRatio on, the Gann branch is tried first; a Gann drawing
   * with only fanExt set falls through to FIB_FAN_EXT. Example: retracement and circles both true
   * with gannRatio false gives FIB_RETRACEMENT.
   */
  public RatioComponent getRatioComponent() {
    if (gannRatio) {
      if (retracement) return RatioComponent.GANN_RETRACEMENT;
      else if (extension) return RatioComponent.GANN_EXTENSION;
      else if (circles) return RatioComponent.GANN_CIRCLE;
      else if (fan || gannFan) return RatioComponent.GANN_FAN;
      else if (arcs) return RatioComponent.GANN_ARC;
      else if (halfArcs) return RatioComponent.GANN_HALF_ARC;
    }
    if (this.retracement) return RatioComponent.FIB_RETRACEMENT;
    else if (this.extension) return RatioComponent.FIB_EXTENSION;
    else if (this.circles) return RatioComponent.FIB_CIRCLE;
    else if (fan || gannFan) return RatioComponent.FIB_FAN;
    else if (this.fanExt || gannFan) return RatioComponent.FIB_FAN_EXT;
    else if (this.arcs) return RatioComponent.FIB_ARC;
    else if (this.halfArcs) return RatioComponent.FIB_HALF_ARC;
    else if (isGannRatio()) return RatioComponent.GANN_RETRACEMENT;
    // Reached only when gannRatio is false and no shape flag is set, because a Gann drawing with
    // no shape was already caught one line above.
    return RatioComponent.FIB_RETRACEMENT;
  }
  
  public boolean isGannRatio() {
    return gannRatio;
  }
  
  public void setGannRatio(boolean gann) {
    this.gannRatio = gann;
  }

  /**
   * Reads from the preset while useDefaults is true; the preset depends on getRatioComponent, so
   * toggling a shape flag can change this result without touching showSrcLines.
   */
  public boolean isShowSrcLines() {
    return (useDefaults?getDefaultPreset().isShowSrcLines():showSrcLines);
  }

  public void setShowSrcLines(boolean showSrcLines) {
    this.showSrcLines = showSrcLines;
  }

  /**
   * Unlike the neighbouring flags, this one never consults the preset.
   */
  public boolean isShowRangeLines() {
    return showRangeLines;
  }

  public void setShowRangeLines(boolean showRangeLines) {
    this.showRangeLines = showRangeLines;
  }

  public boolean isShowLabels2() {
    return (useDefaults?getDefaultPreset().isShowLabels():showLabels);
  }

  public void setShowLabels(boolean showLabels) {
    this.showLabels = showLabels;
  }

  public boolean isExtension() {
    return extension;
  }

  public void setExtension(boolean extForw) {
    if (extForw == this.extension) return;

    this.extension = extForw;
    if (extForw) {
      setStartOffset(DEFAULT_START_OFFSET);
      setEndOffset(DEFAULT_END_OFFSET);
      if (isRetracement()) setRetracement(false);
    }
  }

  public boolean isShowExtended() {
    return showExtended;
  }

  public void setShowExtended(boolean showExtended) {
    this.showExtended = showExtended;
  }
  
  /**
   * Always false here; the "expansion" key of getBoolean reports this value.
   */
  public boolean isExpansion() {
    return false;
  }
  
  public boolean isFillRatios() {
    return (useDefaults?getDefaultPreset().isFill():fillRatios);
  }

  public void setFillRatios(boolean fillRatios) {
    this.fillRatios = fillRatios;
  }

  /**
   * Returns the preset alpha while useDefaults is true; the fillAlpha field only takes effect once
   * defaults are off.
   */
  public int getFillAlpha2() {
    return (useDefaults?getDefaultPreset().getFillAlpha():fillAlpha);
  }

  public void setFillAlpha(int fillAlpha) {
    this.fillAlpha = fillAlpha;
  }

  public boolean isShowPrice2() {
    return (useDefaults?getDefaultPreset().isShowPrice():showPrice);
  }

  public void setShowPrice(boolean showPrice) {
    this.showPrice = showPrice;
  }

  public RatioOrigin getOrigin2() {
    return (useDefaults?getDefaultPreset().getOrigin():origin);
  }

  /**
   * applyPreset runs before the assignment, so whatever the preset does to this object cannot
   * overwrite the origin passed in; getOrigin2 still ignores the stored origin while useDefaults
   * stays true.
   */
  public void setOrigin(RatioOrigin origin) {
    applyPreset();
    this.origin = origin;
  }

  public boolean isExtendLeft2() {
    return (useDefaults?getDefaultPreset().isExtendLeft():extendRatioLeft);
  }

  public void setExtendLeft(boolean extendLeft) {
    this.extendRatioLeft = extendLeft;
  }

  public boolean isExtendRight2() {
    return (useDefaults?getDefaultPreset().isExtendRight():extendRatioRight);
  }

  public void setExtendRight(boolean extendRight) {
    this.extendRatioRight = extendRight;
  }

  public Align getLabelAlign2() {
    return (useDefaults?getDefaultPreset().getLabelAlign():labelAlign);
  }

  /**
   * Same order as setOrigin: the preset is applied first so the new alignment survives it.
   */
  public void setLabelAlign(Align labelAlign) {
    applyPreset();
    this.labelAlign = labelAlign;
  }

  public double getRatioWidth() {
    return ratioWidth;
  }

  public void setRatioWidth(double width) {
    this.ratioWidth = width;
  }

  /**
   * Preset-backed like the getters ending in 2, even though its name has no suffix.
   */
  public OutlineStyle getLabelOutline() {
    return (useDefaults?getDefaultPreset().getOutlineStyle():labelOutline);
  }

  public void setLabelOutline(OutlineStyle outline) {
    this.labelOutline = outline;
  }

  public Color getLabelColor2() {
    return (useDefaults?getDefaultPreset().getLabelColor():labelColor);
  }

  public void setLabelColor(Color labelColor) {
    this.labelColor = labelColor;
  }

  /**
   * Returns the stored set itself, not a copy, when it has entries, so callers mutating the result
   * change this object, and c is ignored. Otherwise it builds a new TreeSet of copied preset
   * entries, which is empty when c has no default preset, so edits to it never reach the preset.
   */
  public SortedSet defaultRatios(RatioComponent c) {
    if(!CollectionUtil.isEmpty(ratios))
      return ratios;
  	
    RatioPreset preset=RatioPreset.getDefault(c);
    SortedSet result=new TreeSet();
    if(preset==null)
      return result;
    for(RatioEntry fp:preset.getRatios())
      result.add(fp.copyEntry());
    return result;
  }
  
  public SortedSet getRatios() {
    return defaultRatios(getRatioComponent());
  }

  public void setRatios(SortedSet ratios) {
    this.ratios = ratios;
  }

  public void removeRatio(double ratio) {
    // Works on a copy of the current levels, so afterwards ratios always holds an explicit set,
    // even when the levels came from the preset or nothing matched. Matching is exact double
    // equality: removeRatio(0.5) removes an entry whose ratio is exactly 0.5, and only the first
    // one found in sort order.
    SortedSet sset=new TreeSet(getRatios());
    RatioEntry which=null;
    for(RatioEntry fp:(SortedSet<RatioEntry>)sset) {
      if(fp.getRatio()==ratio) {
        which=fp;
        break;
      }
    }
    if(which!=null)
      sset.remove(which);
    setRatios(sset);
  }

  public boolean isUseDefaults() {
    return useDefaults;
  }

  public void setUseDefaults(boolean useDefaultsFlag) {
    this.useDefaults = useDefaultsFlag;
  }

  /**
   * Looked up on each call for the current component, so it follows later changes to the shape
   * flags.
   */
  private RatioPreset getDefaultPreset() {
    return RatioPreset.getDefault(getRatioComponent());
  }
  
  /**
   * Does nothing when useDefaults is false; otherwise hands this object to the current component's
   * preset.
   */
  public void applyPreset() {
    if(useDefaults)
      getDefaultPreset().apply(this);
  }
  
  public double getStartOffset() {
    return startOffset;
  }

  public void setStartOffset(double startOffset) {
    this.startOffset = startOffset;
  }

  public double getEndOffset() {
    return endOffset;
  }

  public void setEndOffset(double endOffset) {
    this.endOffset = endOffset;
  }

  public boolean isStartOrigin() {
    return this.startOrigin;
  }

  public void setStartOrigin(boolean startOrigin) {
    this.startOrigin = startOrigin;
  }

  public boolean isAltColors2() {
    return (useDefaults?getDefaultPreset().isAltColors():altColors);
  }

  public void setAltColors(boolean altColors) {
    this.altColors = altColors;
  }

  public Color getLineColor2() {
    return (useDefaults?getDefaultPreset().getLineColor():ratioLine.getColor());
  }

  public LineStyle getRatioLine() {
    return this.ratioLine;
  }

  public void setRatioLine(LineStyle ratioLine) {
    this.ratioLine = ratioLine;
  }

  public Stroke getStroke2() {
    return (useDefaults?getDefaultPreset().getStroke():ratioLine.getStroke());
  }
  
  /**
   * Maps string keys to getters; the preset-backed keys return the effective value, e.g. with
   * useDefaults true "showLabels" reports the preset's setting rather than the showLabels field.
   * Unknown keys go to the superclass.
   */
  @Override
  public boolean getBoolean(String key) {
    switch(key) {
    case "retracement": return isRetracement();
    case "circles": return isCircles();
    case "arcs": return isArcs();
    case "halfArcs": return isHalfArcs();
    case "fan": return isFan();
    case "fanExt": return isFanExt();
    case "gannFan": return isGannFan();
    case "extension": return isExtension();
    case "showExtended": return isShowExtended();
    case "gannRatio": return isGannRatio();
    case "showSrcLines": return isShowSrcLines();
    case "showRangeLines": return isShowRangeLines();
    case "showLabels": return isShowLabels2();
    case "extendRatioLeft": return isExtendLeft2();
    case "extendRatioRight": return isExtendRight2();
    case "fillRatios": return isFillRatios();
    case "altColors": return isAltColors2();
    case "showPrice": return isShowPrice2();
    case "startOrigin": return isStartOrigin();
    case "expansion": return isExpansion();
    case "showingRatio": return isShowingRatio();
    case "showingPriceRatio": return isShowingPriceRatio();
    default: return super.getBoolean(key);
    }
  }
  
  @Override
  public boolean setBoolean(String key, boolean flag) {
    // For the preset-backed keys the preset is applied before the single flag is written, so the
    // write lands after it and is not overwritten.
    if(useDefaults&&CollectionUtil.contains(key, "extendRatioLeft","extendRatioRight","fillRatios","showLabels","showPrice","showRangeLines","showSrcLines","altColors"))
      applyPreset();
    
    // The returned boolean differs by key: true for retracement, halfArcs, the three fan keys and
    // extension, false for the other keys handled here.
    switch(key) {
    case "retracement": setRetracement(flag); return true;
    case "circles": setCircles(flag); return false;
    case "arcs": setArcs(flag); return false;
    case "halfArcs": setHalfArcs(flag); return true;
    case "fan": setFan(flag); return true;
    case "fanExt": setFanExt(flag); return true;
    case "gannFan": setGannFan(flag); return true;
    case "extension": setExtension(flag); return true;
    case "showExtended": setShowExtended(flag); return false;
    case "gannRatio": setGannRatio(flag); return false;
    case "showSrcLines": setShowSrcLines(flag); return false;
    case "showRangeLines": setShowRangeLines(flag); return false;
    case "showLabels": setShowLabels(flag); return false;
    case "extendRatioLeft": setExtendLeft(flag); return false;
    case "extendRatioRight": setExtendRight(flag); return false;
    case "fillRatios": setFillRatios(flag); return false;
    case "altColors": setAltColors(flag); return false;
    case "showPrice": setShowPrice(flag); return false;
    case "startOrigin": setStartOrigin(flag); return false;
    default: return super.setBoolean(key, flag);
    }
  }

  @Override
  public boolean isKnown(String key) {
    if(CollectionUtil.contains(key, "retracement","circles","arcs","halfArcs","fan","gannFan","extension","showExtended","gannRatio","showSrcLines","showRangeLines","showLabels","extendRatioLeft","extendRatioRight","fillRatios","altColors","showPrice","startOrigin","expansion","showingRatio","showingPriceRatio"))
      return true;
    return super.isKnown(key);
  }
  

  @Override
  public List getNVPs() {
    // Appends this class's entries to the superclass list; names such as srcLines, rangeLines,
    // ratioOrigin and ratioFillAlpha differ from the getBoolean keys and are the ones fromJSON
    // reads back.
    List nvps=super.getNVPs();
    CollectionUtil.addAll(nvps,
        nvp("retracement",retracement,false),
        nvp("circles",circles,false),
        nvp("arcs",arcs,false),
        nvp("halfArcs",halfArcs,false),
        nvp("fan",fan,false),
        nvp("fanExt",fanExt,false),
        nvp("gannFan",gannFan,false),
        nvp("extension",extension,false),
        nvp("showExtended",showExtended,true),
        nvp("gannRatio",gannRatio,false),
        nvp("srcLines",showSrcLines,true),
        nvp("rangeLines",showRangeLines,true),
        nvp("showLabels",showLabels,true),
        nvp("extendRatioLeft",extendRatioLeft,false),
        nvp("extendRatioRight",extendRatioRight,false),
        nvp("labelAlign",labelAlign,Align.RIGHT),
        nvp("labelColor",labelColor),
        nvp("fillRatios",fillRatios,false),
        nvp("altColors",altColors,false),
        nvp("showPrice",showPrice),
        nvp("ratioLine",ratioLine),
        nvp("ratioOrigin",origin),
        nvp("startOrigin",startOrigin,false),
        nvp("ratioWidth",ratioWidth,125.),
        nvp("startOffset",startOffset,DEFAULT_START_OFFSET),
        nvp("endOffset",endOffset,DEFAULT_END_OFFSET),
        nvp("ratios",ratios),
        nvp("useDefaults",useDefaults),
        nvp("labelOutline",labelOutline,OutlineStyle.ROUNDED),
        nvp("ratioFillAlpha",fillAlpha,25)
        );
    return nvps;
  }

  @Override
  public void fromJSON(JSONObject json) {
    // Each flag is read with an explicit default, so a key missing from the JSON resets the field
    // to that default rather than keeping its current value; shape flags are assigned directly, so
    // the exclusivity rules are not reapplied.
    super.fromJSON(json);
    retracement=json.is("retracement", false);
    circles=json.is("circles", false);
    arcs=json.is("arcs", false);
    halfArcs=json.is("halfArcs", false);
    fan=json.is("fan", false);
    fanExt=json.is("fanExt", false);
    gannFan=json.is("gannFan", false);
    extension=json.is("extension", false);
    showExtended=json.is("showExtended", true);
    gannRatio=json.is("gannRatio", false);
    showSrcLines=json.is("srcLines", true);
    showRangeLines=json.is("rangeLines", true);
    showLabels=json.is("showLabels", true);
    extendRatioLeft=json.is("extendRatioLeft", false);
    extendRatioRight=json.is("extendRatioRight", false);
    // An unknown alignment name makes valueOf throw; the trace is printed and labelAlign keeps its
    // previous value.
    try {
      labelAlign=json.has("labelAlign")?Align.valueOf(json.str("labelAlign")):Align.RIGHT;
    } catch (Exception e) {
      e.printStackTrace();
    }
    fillRatios=json.is("fillRatios", false);
    showPrice=json.is("showPrice", true);
    // An absent or unknown origin name leaves origin unchanged.
    if(json.has("ratioOrigin"))
      try { origin=RatioOrigin.valueOf(json.str("ratioOrigin")); } catch(Exception e) { /* ignore */ }
    startOrigin=json.is("startOrigin", false);
    // Read as a double, so a fractional width is kept through this path.
    ratioWidth=json.getDouble("ratioWidth", 125);
    startOffset=json.getDouble("startOffset", DEFAULT_START_OFFSET);
    endOffset=json.getDouble("endOffset", DEFAULT_END_OFFSET);
    labelColor=json.getColor("labelColor");
    altColors=json.is("altColors", false);
    // ratioLine and ratios are replaced only when their keys are present; otherwise the current
    // objects stay.
    if (json.has("ratioLine")) ratioLine = new LineStyle(json.obj("ratioLine"));
    if(json.has("ratios")) {
      ratios=new TreeSet();
      for(JSONObject o2:json.getObjList("ratios"))
        ratios.add(new RatioEntry(o2));
    }
    useDefaults = json.is("useDefaults");
    fillAlpha=json.getInt("ratioFillAlpha",25);
    if(json.has("labelOutline"))
      try { labelOutline=OutlineStyle.valueOf(json.str("labelOutline")); } catch(Exception e) { /* ignore */ }
  }
  
  @Override
  protected void loadXml(Element el) {
    // Order matters: circles, arcs and half arcs go through their setters in that order, so a
    // later true clears an earlier one, e.g. circles="true" arcs="true" ends with only arcs set.
    // Retracement and extension are assigned directly, which skips the offset reset.
    super.loadXml(el);
    retracement=CollectionUtil.parseBoolean(el.getAttribute("retracement")).booleanValue();
    // DOM getAttribute returns an empty string for a missing attribute, so the fib-prefixed name
    // wins when present and the plain name is the fallback.
    String fc=el.getAttribute("fibCircles");
    if(CollectionUtil.isBlank(fc))
      fc=el.getAttribute("circles");
    setCircles(CollectionUtil.parseBoolean(fc).booleanValue());
    fc=el.getAttribute("fibArcs");
    if(CollectionUtil.isBlank(fc))
      fc=el.getAttribute("arcs");
    setArcs(CollectionUtil.parseBoolean(fc).booleanValue());
    setHalfArcs(CollectionUtil.parseBoolean(el.getAttribute("halfArcs")).booleanValue());
    fc=el.getAttribute("fibFan");
    if(CollectionUtil.isBlank(fc))
      fc=el.getAttribute("fan");
    setFan(CollectionUtil.parseBoolean(fc).booleanValue());
    extension=CollectionUtil.parseBoolean(el.getAttribute("extension")).booleanValue();
    // gannFan and gannRatio are changed only when their attributes are present; otherwise they
    // keep their current values.
    fc=el.getAttribute("gannFan");
    if(!CollectionUtil.isBlank(fc))
      setGannFan(CollectionUtil.parseBoolean(fc).booleanValue());
    fc=el.getAttribute("gannRatio");
    if(!CollectionUtil.isBlank(fc))
      setGannRatio(CollectionUtil.parseBoolean(fc).booleanValue());
    fc=el.getAttribute("srcLines");
    if(!CollectionUtil.isBlank(fc))
      setShowSrcLines(CollectionUtil.parseBoolean(fc).booleanValue());
    fc=el.getAttribute("fillRatios");
    if(!CollectionUtil.isBlank(fc))
      setFillRatios(CollectionUtil.parseBoolean(fc).booleanValue());
    fc=el.getAttribute("showPrice");
    if(!CollectionUtil.isBlank(fc))
      setShowPrice(CollectionUtil.parseBoolean(fc).booleanValue());
    // setOrigin applies the preset first when useDefaults is true, using the component chosen by
    // the flags read so far; valueOf throws on an unknown name.
    fc=el.getAttribute("ratioOrigin");
    if(!CollectionUtil.isBlank(fc)) 
      setOrigin(RatioOrigin.valueOf(fc));
    
    // ratioSet/ratioStyle attributes select a preset to apply
    String ratioSet=el.getAttribute("ratioSet");
    String style=el.getAttribute("ratioStyle");
    // The set name decides between Gann and FIB presets; style words are tested in the order
    // GREEN, RED, ALTERNAT with each match overwriting the last, so a style containing both GREEN
    // and RED selects the red preset, and no match or a failed lookup falls back to blue.
    if(!CollectionUtil.isBlank(ratioSet)||!CollectionUtil.isBlank(style)) {
      RatioPreset def=null;
      boolean isGann=CollectionUtil.indexOf(ratioSet,"GANN")>=0;
      if(isGann) {
        if(CollectionUtil.indexOf(style, "GREEN")>=0)
          def=RatioPreset.get(getString("PRESET_GANN_GREEN"));
        if(CollectionUtil.indexOf(style, "RED")>=0)
          def=RatioPreset.get(getString("PRESET_GANN_RED"));
        if(CollectionUtil.indexOf(style, "ALTERNAT")>=0)
          def=RatioPreset.get(getString("PRESET_GANN_ALT_COLORS"));
        if(def==null)
          def=RatioPreset.get(getString("PRESET_GANN_BLUE"));
      } else {
        if(CollectionUtil.indexOf(style, "GREEN")>=0)
          def=RatioPreset.get(getString("PRESET_FIB_GREEN"));
        if(CollectionUtil.indexOf(style, "RED")>=0)
          def=RatioPreset.get(getString("PRESET_FIB_RED"));
        if(CollectionUtil.indexOf(style, "ALTERNAT")>=0)
          def=RatioPreset.get(getString("PRESET_FIB_ALT_COLORS"));
        if(def==null)
          def=RatioPreset.get(getString("PRESET_FIB_BLUE"));
      }
      // The preset is applied before the remaining attributes, so any of those present below
      // override it.
      if(def!=null)
        def.apply(this);
    }
    
    fc=el.getAttribute("showExtended");
    if(!CollectionUtil.isBlank(fc))
      setShowExtended(CollectionUtil.parseBoolean(fc));
    fc=el.getAttribute("extendFibLeft"); // falls back to extendRatioLeft when absent
    if(CollectionUtil.isBlank(fc))
      fc=el.getAttribute("extendRatioLeft");
    if(!CollectionUtil.isBlank(fc))
      extendRatioLeft=CollectionUtil.parseBoolean(fc);
    fc=el.getAttribute("extendRatioRight");
    if(!CollectionUtil.isBlank(fc))
      extendRatioRight=CollectionUtil.parseBoolean(fc);
    fc=el.getAttribute("labelAlign");
    if(!CollectionUtil.isBlank(fc))
      labelAlign=Align.valueOf(fc);
    fc=el.getAttribute("ratioWidth");
    if(!CollectionUtil.isBlank(fc))
      setRatioWidth(CollectionUtil.parseDouble(fc));
    fc=el.getAttribute("startOffset");
    if(!CollectionUtil.isBlank(fc))
      setStartOffset(CollectionUtil.parseDouble(fc));
    fc=el.getAttribute("endOffset");
    if(!CollectionUtil.isBlank(fc))
      setEndOffset(CollectionUtil.parseDouble(fc));
    fc=el.getAttribute("startOrigin");
    if(!CollectionUtil.isBlank(fc))
      startOrigin=CollectionUtil.parseBoolean(fc);
    // srcLines, fillRatios and showPrice are read a second time after the preset, directly into
    // the fields, so the element's own values win over whatever the preset applied.
    fc=el.getAttribute("srcLines");
    if(!CollectionUtil.isBlank(fc))
      showSrcLines=CollectionUtil.parseBoolean(fc);
    fc=el.getAttribute("rangeLines");
    if(!CollectionUtil.isBlank(fc))
      showRangeLines=CollectionUtil.parseBoolean(fc);
    fc=el.getAttribute("showLabels");
    if(!CollectionUtil.isBlank(fc))
      showLabels=CollectionUtil.parseBoolean(fc);
    fc=el.getAttribute("fillRatios");
    if(!CollectionUtil.isBlank(fc))
      fillRatios=CollectionUtil.parseBoolean(fc);
    fc=el.getAttribute("showPrice");
    if(!CollectionUtil.isBlank(fc))
      showPrice=CollectionUtil.parseBoolean(fc);
    fc=el.getAttribute("ratios");
    if(!CollectionUtil.isBlank(fc)) {
      // Colon-separated levels: "0.5:1:2" yields three entries, and the new set replaces any
      // previous one.
      List<String> s=CollectionUtil.split(fc, ':');
      ratios=new TreeSet();
      for(String t:s)
        ratios.add(new RatioEntry(CollectionUtil.parseDouble(t)));
    }
    fc=el.getAttribute("customRatios");
    // When customRatios is true and a custom_ratios child exists, its ratio children replace even
    // the set just built from the ratios attribute; el is reassigned here, which is why this step
    // comes last.
    if(CollectionUtil.parseBoolean(fc)) {
      el=XmlUtil.getChild("custom_ratios", el);
      if(el!=null) {
        ratios=new TreeSet();
        for(Element r:XmlUtil.getChildren("ratio", el)) {
          RatioEntry ratio=new RatioEntry();
          ratio.readXml(r);
          ratios.add(ratio);
        }
      }
    }
  }
  
  @Override
  public void copyFrom(DataBean obj) {
    super.copyFrom(obj);
    // The cast expects obj to be a RatioSettings; any other DataBean throws ClassCastException.
    RatioSettings src=(RatioSettings)obj;
    retracement=src.retracement;
    circles=src.circles;
    arcs=src.arcs;
    halfArcs=src.halfArcs;
    fan=src.fan;
    fanExt=src.fanExt;
    gannFan=src.gannFan;
    gannRatio=src.gannRatio;
    showSrcLines=src.showSrcLines;
    showRangeLines=src.showRangeLines;
    showLabels=src.showLabels;
    extension=src.extension;
    showExtended=src.showExtended;
    extendRatioLeft=src.extendRatioLeft;
    extendRatioRight=src.extendRatioRight;
    labelAlign=src.labelAlign;
    fillRatios=src.fillRatios;
    fillAlpha=src.fillAlpha;
    showPrice=src.showPrice;
    origin=src.origin;
    ratioWidth=src.ratioWidth;
    startOffset=src.startOffset;
    endOffset=src.endOffset;
    startOrigin=src.startOrigin;
    altColors=src.altColors;
    labelColor=src.labelColor;
    labelOutline=src.labelOutline;
    // ratioLine and the ratio entries are copied rather than shared, so later edits to the
    // source's line style or levels do not reach this object; a null source set stays null so this
    // object keeps falling back to preset ratios.
    ratioLine=src.ratioLine.copyStyle();
    useDefaults=src.useDefaults;
    if(src.ratios==null)
      ratios=null;
    else {
      ratios=new TreeSet();
      for(RatioEntry fp:(SortedSet<RatioEntry>)src.ratios)
        ratios.add(fp.copyEntry());
    }
  }
  
  public RatioSettings duplicate() {
    // Starts from the superclass copy, then gives the duplicate fresh copies of the ratio entries
    // and line style, whatever the superclass copy did with those fields, so editing one object's
    // levels or line does not affect the other.
    RatioSettings copy=(RatioSettings)super.copy();
    if(ratios!=null) {
      copy.ratios=new TreeSet();
      for(RatioEntry fp:(SortedSet<RatioEntry>)ratios)
        copy.ratios.add(fp.copyEntry());
    }
    if(ratioLine!=null)
      copy.ratioLine=ratioLine.copyStyle();
    return copy;
  }
  
  
  /**
   * copy, copyData and clone all route to duplicate, so every copying path gets the same deep copy
   * of ratios and ratioLine.
   */
  @Override
  public ComponentSettings copy() {
    return duplicate();
  }

  @Override
  public DataBean copyData() {
    return duplicate();
  }

  @Override
  public Object clone() {
    return duplicate();
  }
}
