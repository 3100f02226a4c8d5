package app.window;

import com.melsanex.platform.ui.draw.CompositeGraph;

import app.ui.fonts.UIUtil;

import java.awt.Font;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;

/**
 * The tool bar chooser of the font family of the selected drawings' text; each keeps its size and
 * style.
 */
public class FontControl extends ComboBox<String>
{
  /** The size of a drawing's text that had no font. */
  static final int DEFAULT_SIZE = 12;

  public FontControl(ObjectProperty<CompositeGraph> graphProperty)
  {
    getItems().setAll(UIUtil.createFontChooser().getItems());
    setPrefWidth(UIUtil.scaleToFont(140));
    disableProperty().bind(graphProperty.isNull());
    setOnAction(e -> {
      String family = getValue();
      if (family == null) return;
      FigureStyles.apply(graphProperty, s -> {
        Font old = s.getFont();
        s.setFont(old == null ? new Font(family, Font.PLAIN, DEFAULT_SIZE) : new Font(family, old.getStyle(), old.getSize()));
      });
    });
  }
}
