package renderers;

import java.awt.Graphics2D;

/** Draws part of a component (its edit handles or a special body) on top of the component. */
public interface ComponentRenderer
{
  void paint(Graphics2D g);
}
