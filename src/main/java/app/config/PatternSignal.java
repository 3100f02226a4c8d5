package app.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.melsanex.platform.common.Enums.GartleyPattern;
import com.melsanex.platform.ui.draw.Anchor;

/**
 * The drawing settings of a harmonic pattern found by a scan: its kind and its points X, A, B, C
 * and D (the later ones may be projections of where the pattern should complete).
 */
public class PatternSignal extends ComponentSettings
{
  private GartleyPattern type;
  private List<Anchor> anchors = new ArrayList<>();

  public PatternSignal() {}

  public PatternSignal(GartleyPattern type, Anchor x, Anchor a, Anchor b, Anchor c, Anchor d)
  {
    this.type = type;
    for (Anchor p : new Anchor[] { x, a, b, c, d }) if (p != null) anchors.add(p);
  }

  public GartleyPattern getType() { return type; }
  public List<Anchor> getAnchors() { return anchors; }

  public Anchor getAnchor(int i) { return i >= 0 && i < anchors.size() ? anchors.get(i) : null; }

  /** Bullish patterns start at a low X. */
  public boolean isBullish()
  {
    return anchors.size() < 2 || anchors.get(0).getPrice() < anchors.get(1).getPrice();
  }

  @Override
  public PatternSignal copy()
  {
    PatternSignal c = (PatternSignal)super.copy();
    c.anchors = new ArrayList<>();
    for (Anchor a : anchors) c.anchors.add(a.copy());
    return c;
  }

  @Override
  public List getNVPs()
  {
    List l = super.getNVPs();
    l.add(nvp("pattern", type));
    List pts = new ArrayList();
    for (Anchor a : anchors) pts.add(toObject(nvp("time", a.getTime()), nvp("price", a.getPrice())));
    l.add(listNvp("anchors", pts));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    super.fromJSON(json);
    type = json.has("pattern") ? GartleyPattern.valueOf(json.str("pattern")) : null;
    anchors = new ArrayList<>();
    for (JSONObject o : json.getObjList("anchors")) anchors.add(new Anchor(o.getLong("time"), o.getDouble("price", 0d)));
  }
}
