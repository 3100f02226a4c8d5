/*
 * Defines Column descriptors for per-period trade statistics such as net profit, trade counts and
 * averages, and lists them all in one array.
 */
package app.columns;

import app.renderers.ColumnValueFormatter;
import javax.swing.SwingConstants;

/**
 * Constants use three Column constructor shapes: alignment only (PERIOD), alignment with a Class
 * token, and alignment with both a ColumnValueFormatter and a Class token.
 */
public interface StatisticsColumns {
    Column PERIOD = new Column("period", 80, SwingConstants.LEFT);
    /**
     * Only NET_PROFIT, GROSS_PROFIT, GROSS_LOSS and AVG_TRADE get a ColumnValueFormatter, each its
     * own instance; the other Double columns pass just Double.class.
     */
    Column NET_PROFIT = new Column("netProfit", 80, SwingConstants.RIGHT, new ColumnValueFormatter(), Double.class);
    Column GROSS_PROFIT = new Column("grossProfit", 80, SwingConstants.RIGHT, new ColumnValueFormatter(), Double.class);
    Column GROSS_LOSS = new Column("grossLoss", 80, SwingConstants.RIGHT, new ColumnValueFormatter(), Double.class);
    Column NUMBER_OF_TRADES = new Column("totalTrades", 80, SwingConstants.RIGHT, Integer.class);
    Column PERCENT_WINNNING_TRADES = new Column("percentWinningTrades", 80, SwingConstants.RIGHT, Double.class);
    Column AVG_TRADE = new Column("avgTrade", 80, SwingConstants.RIGHT, new ColumnValueFormatter(), Double.class);
    Column AVG_WINNING_TRADE = new Column("avgWinningTrade", 80, SwingConstants.RIGHT, Double.class);
    Column AVG_LOSING_TRADE = new Column("avgLosingTrade", 80, SwingConstants.RIGHT, Double.class);
    Column LARGEST_WINNING_TRADE = new Column("largestWinningTrade", 80, SwingConstants.RIGHT, Double.class);
    Column LARGEST_LOSING_TRADE = new Column("largestLosingTrade", 80, SwingConstants.RIGHT, Double.class);
    Column MFE = new Column("MFE", 80, SwingConstants.RIGHT, Double.class);
    Column MAE = new Column("MAE", 80, SwingConstants.RIGHT, Double.class);
    Column ETD = new Column("ETD", 80, SwingConstants.RIGHT, Double.class);
    Column PERCENT_OF_TRADES = new Column("percentOfTrades", 80, SwingConstants.RIGHT, Double.class);

    /**
     * Holds all fifteen constants in the order they are declared, so a new constant appears in
     * this list only if it is also added here.
     */
    Column[] ALL = {
        PERIOD,
        NET_PROFIT,
        GROSS_PROFIT,
        GROSS_LOSS,
        NUMBER_OF_TRADES,
        PERCENT_WINNNING_TRADES,
        AVG_TRADE,
        AVG_WINNING_TRADE,
        AVG_LOSING_TRADE,
        LARGEST_WINNING_TRADE,
        LARGEST_LOSING_TRADE,
        MFE,
        MAE,
        ETD,
        PERCENT_OF_TRADES
    };
}
