package app.columns;

import javax.swing.SwingConstants;

/** Columns of the table of saved analyses (AnalysisInfo rows). */
@SuppressWarnings("nls")
public interface AnalysisColumns {

  Column NAME = new Column("name", "LBL_NAME", 350, SwingConstants.LEFT, String.class);
  Column PRIMARY = new Column("primary", "LBL_PRIMARY", 80, SwingConstants.CENTER, Boolean.class);

  Column[] ALL = { NAME, PRIMARY };
}
