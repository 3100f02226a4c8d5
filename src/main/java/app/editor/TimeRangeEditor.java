package app.editor;

import java.util.List;

import com.melsanex.platform.ui.draw.component.DrawComponent;

/** The settings dialog of a time range: the range flags and the guide options. */
public class TimeRangeEditor extends ComponentEditor
{
  public TimeRangeEditor(DrawComponent component)
  {
    super(component);
  }

  @Override
  protected List<String> getFlags()
  {
    List<String> l = super.getFlags();
    if (component.getSettings() != null && component.getSettings().isKnown("guidesToTop")) l.add("guidesToTop");
    return l;
  }
}
