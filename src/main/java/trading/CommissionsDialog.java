/*
 * Builds a grid with one row per instrument type, each with a base cost and a unit cost field
 * filled from the stored commission, and writes the fields back on OK. save parses every field
 * before it changes anything, so one bad entry leaves all stored commissions as they were.
 */
package trading;

import app.window.BaseDialog;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Commission;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * The commission of each instrument type: a base cost per order and a cost per unit. A type with
 * both left empty (or zero) has no commission. Saved with the workspace's configuration.
 */
public class CommissionsDialog extends BaseDialog
{
  /**
   * Holds one base and unit field pair per type, in the order of InstrumentType.values(); save
   * finds a type's fields by that same index.
   */
  final List<TextField[]> fields = new ArrayList<>();

  public CommissionsDialog()
  {
    super(false);
    setTitle(getString("TITLE_EDIT_COMMISSIONS"));
    GridPane grid = getGridPane();
    grid.addRow(0, new Label(), createLabel("LBL_BASE_COST"), createLabel("LBL_UNIT_COST"));
    int row = 1;
    for (InstrumentType t : InstrumentType.values())
    {
      Commission c = Commission.get(t.name());
      TextField base = createTextField(c == null ? "" : String.valueOf(c.getBaseCost()), 80, false);
      TextField unit = createTextField(c == null ? "" : String.valueOf(c.getUnitCost()), 80, false);
      fields.add(new TextField[] { base, unit });
      grid.addRow(row++, new Label(t.name()), base, unit);
    }
    setContent(grid);
    setButtons(new ButtonBase[] { createOkButton(e -> save()), createCancelButton() });
  }

  void save()
  {
    InstrumentType[] types = InstrumentType.values();
    double[][] values = new double[types.length][2];
    for (int i = 0; i < types.length; i++)
    {
      for (int j = 0; j < 2; j++)
      {
        String s = fields.get(i)[j].getText() == null ? "" : fields.get(i)[j].getText().trim();
        // An empty field counts as 0.
        try { values[i][j] = s.isEmpty() ? 0 : Double.parseDouble(s); }
        catch (NumberFormatException ex)
        {
          // The dialog stays open, and this return comes before any Commission.set call.
          showErrorMessage("TITLE_INVALID_COMMISSION", localize("MSG_INVALID_COMMISSION", types[i].name()));
          return;
        }
      }
    }
    for (int i = 0; i < types.length; i++)
      Commission.set(types[i].name(), values[i][0] == 0 && values[i][1] == 0 ? null : new Commission(values[i][0], values[i][1]));
    Commission.saveAll();
    closeDialog(false);
  }
}
