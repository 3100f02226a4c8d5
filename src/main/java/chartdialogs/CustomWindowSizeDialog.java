/*
 * Lets the user type a width and height for the stage that was active when the dialog was built,
 * and applies them on OK.
 */
package chartdialogs;

import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.Spinner;
import javafx.stage.Stage;

/** Sets the size of the window that was active when the dialog opened. */
public class CustomWindowSizeDialog extends BaseDialog
{
  final Stage window;
  final Spinner<Integer> width, height;

  public CustomWindowSizeDialog()
  {
    super(false);
    // The stage is taken once, in the constructor, and may be null; the spinners then start at 800
    // by 600 and OK only closes the dialog.
    window = UIUtil.getActiveStage();
    setTitle(getString("TITLE_CUSTOM_WINDOW_SIZE"));
    // The spinners run from 100 to 10000 in steps of 10, and the stage's fractional width is cut
    // to a whole number, so 812.7 starts at 812.
    width = new Spinner<>(100, 10000, window == null ? 800 : (int)window.getWidth(), 10);
    height = new Spinner<>(100, 10000, window == null ? 600 : (int)window.getHeight(), 10);
    width.setEditable(true);
    height.setEditable(true);
    getGridPane().addRow(0, createLabel("LBL_WIDTH"), width);
    getGridPane().addRow(1, createLabel("LBL_HEIGHT"), height);
    setContent(getGridPane());
    setButtons(new ButtonBase[] { createOkButton(e ->
    {
      if (window != null)
      {
        window.setWidth(width.getValue());
        window.setHeight(height.getValue());
      }
      closeDialog(false);
    }), createCancelButton() });
  }
}
