package formatters;

import format.QuoteFormatter;

/**
 * Formats the columns of the option chain, whose rows format each call and put field themselves;
 * an empty quote shows nothing, as in the quote tables.
 */
public class OptionChainFormatter extends QuoteFormatter {
}
