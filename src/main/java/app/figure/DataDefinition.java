package app.figure;

import java.awt.Color;
import java.awt.Font;

/**
 * Describes one kind of drawing: its name, the text it starts with and the font and colours its
 * text is drawn in. The theme sets the shared text colours when it changes.
 */
public class DataDefinition implements Cloneable
{
  public static Color DEFAULT_COLOR = new Color(0x1E, 0x5A, 0xC8);
  public static Color TEXT_BACKGROUND = Color.WHITE;
  public static Color TEXT_FOREGROUND = Color.BLACK;
  public static Color TEXT_BORDER = Color.GRAY;

  private String name;
  private String defaultText = "";
  private Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
  private Color color = DEFAULT_COLOR;
  private boolean hasShape = true;

  public DataDefinition() {}

  public DataDefinition(String name)
  {
    this.name = name;
  }

  public DataDefinition(String name, String defaultText, Font font)
  {
    this.name = name;
    if (defaultText != null) this.defaultText = defaultText;
    if (font != null) this.font = font;
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public String getDefaultText() { return defaultText; }
  public void setDefaultText(String defaultText) { this.defaultText = defaultText; }

  public Font getFont() { return font; }
  public void setFont(Font font) { if (font != null) this.font = font; }

  public Color getColor() { return color; }
  public void setColor(Color color) { this.color = color; }

  public Color getTextBackground() { return TEXT_BACKGROUND; }
  public Color getTextForeground() { return TEXT_FOREGROUND; }
  public Color getTextBorder() { return TEXT_BORDER; }

  /** Whether drawings of this kind carry a text shape. */
  public boolean hasShape() { return hasShape; }
  public void setHasShape(boolean hasShape) { this.hasShape = hasShape; }

  public DataDefinition copy()
  {
    try {
      return (DataDefinition)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString() { return name == null ? "" : name; }
}
