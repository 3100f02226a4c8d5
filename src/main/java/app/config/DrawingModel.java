package app.config;

import java.util.List;

import org.json.JSONObject;

import com.melsanex.platform.databean.DataBean;

/**
 * The settings of a drawing that shows its text in a box (callouts, notes): the box's size in
 * pixels; its centre is the CENTER chart point, so the box moves with the chart.
 */
public class DrawingModel extends ComponentSettings
{
  private int width = 0, height = 0;

  public DrawingModel() {}

  /** The box's width in pixels (0 while not set). */
  public int getWidth() { return width; }
  public int getHeight() { return height; }

  public void setSize(int width, int height)
  {
    this.width = Math.max(0, width);
    this.height = Math.max(0, height);
  }

  @Override
  public void copyFrom(DataBean obj)
  {
    super.copyFrom(obj);
    if (obj instanceof DrawingModel) setSize(((DrawingModel)obj).width, ((DrawingModel)obj).height);
  }

  @Override
  public List getNVPs()
  {
    List l = super.getNVPs();
    l.add(nvp("width", width, 0));
    l.add(nvp("height", height, 0));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    super.fromJSON(json);
    setSize(json.getInt("width", 0), json.getInt("height", 0));
  }
}
