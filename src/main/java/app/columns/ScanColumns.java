/*
 * Defines scan-result column descriptors and two arrays, ALL and STUDY, that differ only in their
 * fourth entry: PATTERN in ALL, INDEX in STUDY.
 */
package app.columns;

import javax.swing.SwingConstants;

public interface ScanColumns {

	Column SYMBOL = new Column("symbol", 100, SwingConstants.LEFT, String.class);
	/**
	 * This form takes a second string after the key; SYMBOL and SCORE are built without one.
	 */
	Column ANALYSIS = new Column("analysisName", "LBL_ANALYSIS_NAME", 400, SwingConstants.LEFT, String.class);
	Column BAR_SIZE = new Column("barSize", "LBL_BAR_SIZE", 120, SwingConstants.LEFT, String.class);
	Column SCAN_TIME = new Column("scanTime", "LBL_SCAN_TIME", 120, SwingConstants.RIGHT, Long.class);
	Column PATTERN = new Column("pattern", "LBL_PATTERN", 100, SwingConstants.LEFT, String.class);
	Column INDEX = new Column("barIndex", "LBL_BAR_INDEX", 80, SwingConstants.RIGHT, Integer.class);
	Column SCORE = new Column("score", 100);

	Column[] ALL = {
        SYMBOL, BAR_SIZE, SCAN_TIME, PATTERN, SCORE
	};

	Column[] STUDY = {
        SYMBOL, BAR_SIZE, SCAN_TIME, INDEX, SCORE
	};
}
