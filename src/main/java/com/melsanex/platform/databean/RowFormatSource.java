/*
 * Supplies the RowFormat to apply to a given JavaFX table or tree-table row.
 */
package com.melsanex.platform.databean;

import javafx.scene.control.TableRow;
import javafx.scene.control.TreeTableRow;

public interface RowFormatSource
{
  public RowFormat getFormat(TableRow fxRow);
  public RowFormat getFormat(TreeTableRow fxRow);
}
