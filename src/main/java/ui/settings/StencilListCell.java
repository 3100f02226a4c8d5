/*
 * List cell that shows a draw tool's icon and display name and clears both for empty rows. The
 * list's updateItem calls are routed through showItem after a cast to DrawTool.
 */
package ui.settings;

import com.melsanex.common.ui.fx.ObjectListCell;
import com.melsanex.platform.ui.draw.component.DrawTool;

// list cell showing the icon and name of a draw tool
class StencilListCell extends ObjectListCell {
    final StencilDialog dialog;

    StencilListCell(StencilDialog dialog) {
        this.dialog = dialog;
    }

    public void showItem(DrawTool comp, boolean empty) {
        super.updateItem(comp, empty);
        if (comp == null || empty) {
            setGraphic(null);
            setText("");
        } else {
            setGraphic(comp.getIcon());
            setText(comp.getDisplayName());
        }
    }

    @Override
    public void updateItem(Object comp, boolean empty) {
        showItem((DrawTool) comp, empty);
    }
}
