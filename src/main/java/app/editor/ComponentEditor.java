package app.editor;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;

import app.config.ComponentSettings;

import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.ui.draw.component.DrawComponent;

/**
 * The settings dialog of a drawing component: one check box for each display flag its settings
 * know. The changes are applied, as one undoable step, when the dialog is closed with OK.
 */
public class ComponentEditor
{
  protected final DrawComponent component;
  private static final String[] FLAGS = { "showFill", "showInfo", "showAngle", "showMidline", "extend", "extendLeft",
      "showGuides", "showSource", "showLabels", "retracement", "extension", "fillRatios", "showPrices", "showRanges" };

  public ComponentEditor(DrawComponent component)
  {
    this.component = component;
  }

  /** The flags shown in the dialog: those the settings know. */
  protected List<String> getFlags()
  {
    List<String> l = new ArrayList<>();
    ComponentSettings s = component.getSettings();
    if (s == null) return l;
    for (String f : FLAGS) if (s.isKnown(f)) l.add(f);
    return l;
  }

  public void show()
  {
    ComponentSettings s = component.getSettings();
    if (s == null) return;
    Dialog<ButtonType> dlg = new Dialog<>();
    dlg.setTitle(component.getTypeName());
    VBox box = new VBox(6);
    List<CheckBox> boxes = new ArrayList<>();
    for (String f : getFlags()) {
      CheckBox cb = new CheckBox(BarSizeUtil.getString(f));
      cb.setUserData(f);
      cb.setSelected(s.getBoolean(f));
      boxes.add(cb);
      box.getChildren().add(cb);
    }
    dlg.getDialogPane().setContent(box);
    dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    dlg.showAndWait().ifPresent(b -> {
      if (b != ButtonType.OK) return;
      component.applyChange(() -> {
        for (CheckBox cb : boxes) s.setBoolean((String)cb.getUserData(), cb.isSelected());
      });
      component.updateLayoutState();
    });
  }
}
