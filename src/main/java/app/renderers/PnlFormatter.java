package app.renderers;

/** Formats the profit and loss columns of account tables: two decimals, marked as gains or losses. */
public class PnlFormatter extends ColumnValueFormatter {
}
