package drawing;

/** A figure drawn from the chart's drawing settings (styles), redrawn when they change. */
public interface DrawingFigure
{
  void refreshDrawing();
}
