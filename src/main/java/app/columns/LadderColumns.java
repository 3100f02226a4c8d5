/*
 * Defines the seven Column constants of the price ladder and their ordered array. Each one is
 * given its own new LadderFormatter instance, and none is given a value class.
 */
package app.columns;

import javax.swing.SwingConstants;

import app.renderers.LadderFormatter;

@SuppressWarnings("nls")
public interface LadderColumns {

	Column PL = new Column("pl", 85, SwingConstants.RIGHT, new LadderFormatter());
	Column LEFT_ORDER = new Column("leftOrder", 85, SwingConstants.LEFT, new LadderFormatter());
	/**
	 * BID_SIZE and ASK_SIZE are the only ladder columns that pass a second string key after their
	 * first key.
	 */
	Column BID_SIZE = new Column("bidSize", "LBL_BID", 85, SwingConstants.RIGHT, new LadderFormatter());
	Column PRICE = new Column("price", 85, SwingConstants.RIGHT, new LadderFormatter());
	Column ASK_SIZE = new Column("askSize", "LBL_ASK", 85, SwingConstants.RIGHT, new LadderFormatter());
	Column RIGHT_ORDER = new Column("rightOrder", 85, SwingConstants.LEFT, new LadderFormatter());
	Column HISTOGRAM = new Column("volume", 85, SwingConstants.RIGHT, new LadderFormatter());

	Column[] ALL = { PL, LEFT_ORDER, BID_SIZE, PRICE, ASK_SIZE, RIGHT_ORDER, HISTOGRAM };
}
