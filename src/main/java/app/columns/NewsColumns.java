/*
 * Declares Column constants for news tables, every one left-aligned. Only RELEASED carries a value
 * class (Long).
 */
package app.columns;

import javax.swing.SwingConstants;

@SuppressWarnings("nls")
public interface NewsColumns {

	Column ID = new Column("id", 80, SwingConstants.LEFT);
	Column HEADLINE_ID = new Column("headlineId", 80, SwingConstants.LEFT);
	Column SYMBOLS = new Column("symbols", 120, SwingConstants.LEFT);
	Column HEADLINE = new Column("headline", 600, SwingConstants.LEFT);
	Column SOURCE = new Column("source", 180, SwingConstants.LEFT);
	Column URL = new Column("url", 120, SwingConstants.LEFT);
	Column RELEASED = new Column("released", 150, SwingConstants.LEFT, Long.class);

	/**
	 * INSTRUMENT and ALL are separate arrays holding the same four columns in the same order. ID,
	 * HEADLINE_ID and URL appear in neither.
	 */
	Column[] INSTRUMENT = { SYMBOLS, RELEASED, SOURCE, HEADLINE };
	Column[] ALL = { SYMBOLS, RELEASED, SOURCE, HEADLINE };
}
