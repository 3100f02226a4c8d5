/*
 * Declares study-table Column constants and two sets that share TYPE and DESCRIPTION. SHOW appears
 * only in HIDDEN_PANEL, and HIDDEN appears only in ALL.
 */
package app.columns;

import javax.swing.SwingConstants;

import app.renderers.CheckBoxRenderer;

/**
 * HIDDEN and SHOW each get their own CheckBoxRenderer.
 */
@SuppressWarnings("nls")
public interface StudyColumns {

	Column ID = new Column("ID", 50, SwingConstants.LEFT);
	Column VISIBLE = new Column("displayable", 60, SwingConstants.CENTER);
	Column DESCRIPTION = new Column("description", 280, SwingConstants.LEFT);
	Column GRAPH = new Column("graphName", 90, SwingConstants.LEFT);
	Column TYPE = new Column("typeName", 120, SwingConstants.LEFT);
	Column VISIBILITY = new Column("visibilityAsString", 150, SwingConstants.CENTER);
	Column HIDDEN = new Column("hidden", 90, SwingConstants.CENTER, new CheckBoxRenderer());
	Column SHOW = new Column("show", 50, SwingConstants.CENTER, new CheckBoxRenderer());

	/**
	 * ALL reorders the declared columns, placing GRAPH second and VISIBLE before TYPE.
	 */
	Column[] ALL = { ID, GRAPH, VISIBLE, TYPE, DESCRIPTION, VISIBILITY, HIDDEN };
	Column[] HIDDEN_PANEL = { SHOW, TYPE, DESCRIPTION };
}
