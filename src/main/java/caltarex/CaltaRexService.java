/*
 * Describes a market-data and trading service to the platform by overriding ServiceDefinition
 * hooks with fixed answers: capability flags, supported instrument types, an exchange code table,
 * a built-in instrument catalogue, named watch lists and two column sets. The class declares no
 * fields, so each result depends only on constants and on the inherited helpers it calls, and the
 * list and array methods build a new object on every call. getDefaultInstruments assembles the
 * catalogue through inherited create helpers and then appends inherited lists; getWatchLists
 * refers back to that catalogue purely by symbol string, so the two must be kept in step by hand.
 * Each exchange code passed to a create helper here appears in getExchanges.
 */
package caltarex;

import app.columns.Column;
import app.columns.PositionColumns2;
import app.columns.QuoteFields;
import app.columns.SymbolColumns;

import com.melsanex.common.NameValuePair;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.ServiceDefinition;
import com.melsanex.platform.service.WatchListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The caltaRex data service.
 */
public class CaltaRexService extends ServiceDefinition {

  public CaltaRexService() {
    // The help and message arguments are resource keys, not display text, and the message key
    // marks this service as deprecated. "caltaRex" is passed twice, once as the service name and
    // once as its display name.
    super(Enums.ServiceType.CALTAREX, "caltaRex", "caltaRex", "HELP_CALTAREX", "MSG_CALTAREX_DEPRECATED", null, true);
  }


  /**
   * Returns true if credentials are required to connect to this service.
   */
  @Override
  public boolean requiresCredentials() {
    // Constant, and independent of any instance state because the class declares no fields, so
    // every instance answers the same way.
    return false;
  }

  /** Returns the instrument types supported by this feed. */
  @Override
  public Enums.InstrumentType[] getInstrumentTypes() {
    // A new array is built on each call, so a caller that sorts or overwrites entries cannot
    // change what the next caller receives. Ten types are listed, in the order written; FUTURE,
    // the type passed explicitly for every futures row in getDefaultInstruments, is among them.
    return new Enums.InstrumentType[] { Enums.InstrumentType.STOCK, Enums.InstrumentType.INDEX,
        Enums.InstrumentType.GLOBAL_INDEX, Enums.InstrumentType.CASH, Enums.InstrumentType.OPTION,
        Enums.InstrumentType.BOND, Enums.InstrumentType.FUTURE, Enums.InstrumentType.FUTURE_OPTION,
        Enums.InstrumentType.MUTUAL_FUND, Enums.InstrumentType.TREASURIES };
  }

  /**
   * Returns a list of NameValuePairs for each exchange. The first part of the pair is the exchange name and
   * the second part is the exchange description.
   *
   * @return A list of NameValuePairs.
   */
  @Override
  public List getExchanges() {
    // Raw, mutable and filled on every call; insertion order is kept, so callers see the pairs in
    // exactly the order written below, with 67 entries in all. The first element of each pair is
    // the code that instrument rows pass as their exchange argument, and codes are unique here
    // even though several descriptions repeat.
    List list = new ArrayList();
    list.add(new NameValuePair("AMEX", "American Stock Exchange"));
    list.add(new NameValuePair("NASDAQ", "NASDAQ Stock Exchange"));
    list.add(new NameValuePair("NYSE", "NYSE Stock Exchange"));
    list.add(new NameValuePair("OTC", "PinkSheets"));
    list.add(new NameValuePair("OTCBB", "Bulletin Board"));
    list.add(new NameValuePair("LSE", "London Stock Exchange"));
    list.add(new NameValuePair("FXCM", "FXCM"));
    list.add(new NameValuePair("GAIN", "GAIN"));
    // FX, FXDD and GFT share the description Foreign Exchange, as CME and CMEE share theirs below,
    // so only the first element of each pair tells these entries apart.
    list.add(new NameValuePair("FX", "Foreign Exchange"));
    list.add(new NameValuePair("FXDD", "Foreign Exchange"));
    list.add(new NameValuePair("GFT", "Foreign Exchange"));
    list.add(new NameValuePair("CME", "Chicago Merchantile Exchange"));
    list.add(new NameValuePair("CMEE", "Chicago Merchantile Exchange"));
    list.add(new NameValuePair("GLOBEX", "Global Exchange"));
    list.add(new NameValuePair("CBOT", "Chicago Board of Trade"));
    list.add(new NameValuePair("ECBOT", "Chicago Board of Trade - Electronic"));
    list.add(new NameValuePair("NYMEX", "New York Merchantile Exchange"));
    list.add(new NameValuePair("CMG", "Chigago Marcantile Globex"));
    list.add(new NameValuePair("COMEX", "Comex Metals"));
    list.add(new NameValuePair("ICE", "ICE Futures US"));
    list.add(new NameValuePair("TSX", "Toronto Stock Exchange"));
    list.add(new NameValuePair("CDNX", "TSX Venture Exchange"));
    list.add(new NameValuePair("MX", "Montreal Futures Exchange"));
    list.add(new NameValuePair("WCE", "Winnipeg Commodity Exchange"));
    list.add(new NameValuePair("EEI", "Euronext Equities"));
    list.add(new NameValuePair("DBOEY", "Deutsche Borse"));
    list.add(new NameValuePair("OSE", "Oslo Stock Exchange"));
    list.add(new NameValuePair("OMX", "OMX Nordic Equities"));
    list.add(new NameValuePair("ASE", "Athens Stock Exchange"));
    list.add(new NameValuePair("BSE", "Budapest Stock Exchange"));
    list.add(new NameValuePair("ISE", "Ireland Stock Exchange"));
    list.add(new NameValuePair("JSE", "Johannesburg Stock Exchange"));
    list.add(new NameValuePair("LUSE", "Luxembourg Stock Exchange"));
    list.add(new NameValuePair("MAD", "Madrid Stock Exchange"));
    list.add(new NameValuePair("MIL", "Milan Stock Exchange"));
    list.add(new NameValuePair("PLUS", "PLUS Markets"));
    list.add(new NameValuePair("RTS", "Russia Stock Exchange"));
    list.add(new NameValuePair("STU", "Stuttgart Stock Exchange"));
    list.add(new NameValuePair("SIX", "Swiss Exchange"));
    list.add(new NameValuePair("TASE", "Tel Aviv Stock Exchange"));
    list.add(new NameValuePair("GPW", "Warsaw Stock Exchange"));
    list.add(new NameValuePair("VIE", "Vienna Stock Exchange"));
    list.add(new NameValuePair("ASX", "Australian Securities Exchange"));
    list.add(new NameValuePair("BOM", "Bombay Stock Exchange"));
    list.add(new NameValuePair("SEHK", "Hong Kong Stock Exchange"));
    list.add(new NameValuePair("JKT", "Jakarta Stock Exchange"));
    list.add(new NameValuePair("JASDAQ", "JASDAQ Stock Exchange"));
    list.add(new NameValuePair("KSC", "Korea Stock Exchange"));
    list.add(new NameValuePair("KOSDAQ", "KOSDAQ"));
    list.add(new NameValuePair("NZE", "New Zealand Stock Exchange"));
    list.add(new NameValuePair("OSCUF", "Osaka Securities Exchange"));
    // The only code in this table that contains a dot, so any handling that splits codes on dots
    // would break this one apart.
    list.add(new NameValuePair("TSE.JPN", "Tokyo Stock Exchange"));
    list.add(new NameValuePair("PHS", "Philippines Stock Exchange"));
    list.add(new NameValuePair("SES", "Singapore Stock Exchange"));
    list.add(new NameValuePair("SHH", "Shanghai Stock Exchange"));
    list.add(new NameValuePair("TWSE", "Taiwan Stock Exchange"));
    list.add(new NameValuePair("SET", "Thailand Stock Exchange"));
    list.add(new NameValuePair("NSE", "National Stock Exchange of India"));
    list.add(new NameValuePair("BUE", "Buenos Aires Stock Exchange"));
    list.add(new NameValuePair("BCV", "Caracas Stock Exchange"));
    list.add(new NameValuePair("MEX", "Mexico Stock Exchange"));
    list.add(new NameValuePair("SGO", "Santiago Stock Exchange"));
    list.add(new NameValuePair("TSP", "Sao Paulo Stock Exchange"));
    list.add(new NameValuePair("BMF", "Bolsa do Mercadorias & Futuros"));
    list.add(new NameValuePair("BBA", "BBA Libor Rates"));
    list.add(new NameValuePair("ARCX", "ARCX"));
    // NONE is the exchange code passed by every forex pair, spot metal and index in
    // getDefaultInstruments, so dropping this row would leave all of those instruments naming a
    // code absent from this table.
    list.add(new NameValuePair("NONE", "No Exchange"));
    return list;
  }

  /**
   * Returns the default list of instruments for this feed.
   */
  @Override
  public List getDefaultInstruments() {
    // Builds the catalogue in a fixed order: plain USD forex pairs, then cross pairs grouped by
    // their first currency, each group followed by its @-tagged variants; then spot metals,
    // indices, futures, currency futures and ETFs; and finally whatever the three inherited lists
    // supply. Nothing deduplicates, so a symbol created here and returned again by an inherited
    // list would appear twice in the result.
    List list = new ArrayList();
    // createForex is called with symbol, description, exchange and two numbers, plus an optional
    // third number. In this USD group the symbol is the bare currency code plus the A0-FX suffix
    // and the description names US Dollar first. Across every forex row the second number is ten
    // times the first, except SEKJPY and NOKJPY further down, where it is a hundred times.
    list.add(createForex("CAD A0-FX", "US Dollar/CDN Dollar", "NONE", .00001, .0001));
    list.add(createForex("EUR A0-FX", "US Dollar/European Euro", "NONE", .00001, .0001));
    list.add(createForex("AUD A0-FX", "US Dollar/Australian Dollar", "NONE", .00001, .0001));
    list.add(createForex("GBP A0-FX", "US Dollar/British Pound", "NONE", .00001, .0001));
    list.add(createForex("CHF A0-FX", "US Dollar/Swiss Franc", "NONE", .00001, .0001));
    // Yen rows, and only those, pass a third number, 100; every symbol ending in JPY in this
    // method does so. Forint rows use the same larger pair of values, .001 and .01, yet omit the
    // third argument, so that argument tracks the JPY quote and not the size of the first two
    // values.
    list.add(createForex("JPY A0-FX", "US Dollar/Japanese Yen", "NONE", .001, .01, 100));
    // In this USD group HKD, SGD, TRY, ZAR and CZK use values one decimal place smaller than the
    // other currencies: .000001 and .00001 against .00001 and .0001.
    list.add(createForex("HKD A0-FX", "US Dollar/Hong Kong Dollar", "NONE", .000001, .00001));
    list.add(createForex("MXN A0-FX", "US Dollar/Mexican Peso", "NONE", .00001, .0001));
    list.add(createForex("NOK A0-FX", "US Dollar/Norwegian Krone", "NONE", .00001, .0001));
    list.add(createForex("DKK A0-FX", "US Dollar/Denmark Kroner", "NONE", .00001, .0001));
    list.add(createForex("SEK A0-FX", "US Dollar/Sweden Kronor", "NONE", .00001, .0001));
    list.add(createForex("SGD A0-FX", "US Dollar/Singapore Dollars", "NONE", .000001, .00001));
    list.add(createForex("TRY A0-FX", "US Dollar/Turkish Liras", "NONE", .000001, .00001));
    list.add(createForex("ZAR A0-FX", "US Dollar/South African Rand", "NONE", .000001, .00001));
    list.add(createForex("CZK A0-FX", "US Dollar/Czech Republic Koruny", "NONE", .000001, .00001));
    list.add(createForex("NZD A0-FX", "US Dollar/New Zealand Dollar", "NONE", .00001, .0001));
    // RUB, PLN and HUF close the plain USD group and have no @-tagged counterparts, which is why
    // the tagged USD groups hold 16 rows against the 19 here.
    list.add(createForex("RUB A0-FX", "US Dollar/Russian Ruble", "NONE", .00001, .0001));
    list.add(createForex("PLN A0-FX", "US Dollar/Polish Zloty", "NONE", .00001, .0001));
    list.add(createForex("HUF A0-FX", "US Dollar/Hungarian Forint", "NONE", .001, .01));

    // Tagged variants insert @ and a venue code between the currency and the space before A0-FX.
    // This group repeats the first 16 plain rows in the same order with the same numbers; the
    // venue code also appears in getExchanges, yet each row still passes NONE as its exchange
    // argument.
    list.add(createForex("CAD@GAIN A0-FX", "US Dollar/Canadian Dollar", "NONE", .00001, .0001));
    list.add(createForex("EUR@GAIN A0-FX", "US Dollar/European Euro", "NONE", .00001, .0001));
    list.add(createForex("AUD@GAIN A0-FX", "US Dollar/Australian Dollar", "NONE", .00001, .0001));
    list.add(createForex("GBP@GAIN A0-FX", "US Dollar/British Pound", "NONE", .00001, .0001));
    list.add(createForex("CHF@GAIN A0-FX", "US Dollar/Swiss Franc", "NONE", .00001, .0001));
    list.add(createForex("JPY@GAIN A0-FX", "US Dollar/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("HKD@GAIN A0-FX", "US Dollar/Hong Kong Dollar", "NONE", .000001, .00001));
    list.add(createForex("MXN@GAIN A0-FX", "US Dollar/Mexican Peso", "NONE", .00001, .0001));
    list.add(createForex("NOK@GAIN A0-FX", "US Dollar/Norwegian Krone", "NONE", .00001, .0001));
    list.add(createForex("DKK@GAIN A0-FX", "US Dollar/Denmark Kroner", "NONE", .00001, .0001));
    list.add(createForex("SEK@GAIN A0-FX", "US Dollar/Sweden Kronor", "NONE", .00001, .0001));
    list.add(createForex("SGD@GAIN A0-FX", "US Dollar/Singapore Dollars", "NONE", .000001, .00001));
    list.add(createForex("TRY@GAIN A0-FX", "US Dollar/Turkish Liras", "NONE", .000001, .00001));
    list.add(createForex("ZAR@GAIN A0-FX", "US Dollar/South African Rand", "NONE", .000001, .00001));
    list.add(createForex("CZK@GAIN A0-FX", "US Dollar/Czech Republic, Koruny", "NONE", .000001, .00001));
    list.add(createForex("NZD@GAIN A0-FX", "US Dollar/New Zealand Dollar", "NONE", .00001, .0001));

    // Same 16 currencies, order and numbers as the previous tagged group, under the other venue
    // tag.
    list.add(createForex("CAD@FXCM A0-FX", "US Dollar/Canadian Dollar", "NONE", .00001, .0001));
    list.add(createForex("EUR@FXCM A0-FX", "US Dollar/European Euro", "NONE", .00001, .0001));
    list.add(createForex("AUD@FXCM A0-FX", "US Dollar/Australian Dollar", "NONE", .00001, .0001));
    list.add(createForex("GBP@FXCM A0-FX", "US Dollar/British Pound", "NONE", .00001, .0001));
    list.add(createForex("CHF@FXCM A0-FX", "US Dollar/Swiss Franc", "NONE", .00001, .0001));
    list.add(createForex("JPY@FXCM A0-FX", "US Dollar/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("HKD@FXCM A0-FX", "US Dollar/Hong Kong Dollar", "NONE", .000001, .00001));
    list.add(createForex("MXN@FXCM A0-FX", "US Dollar/Mexican Peso", "NONE", .00001, .0001));
    list.add(createForex("NOK@FXCM A0-FX", "US Dollar/Norwegian Krone", "NONE", .00001, .0001));
    list.add(createForex("DKK@FXCM A0-FX", "US Dollar/Denmark Kroner", "NONE", .00001, .0001));
    list.add(createForex("SEK@FXCM A0-FX", "US Dollar/Sweden Kronor", "NONE", .00001, .0001));
    list.add(createForex("SGD@FXCM A0-FX", "US Dollar/Singapore Dollars", "NONE", .000001, .00001));
    list.add(createForex("TRY@FXCM A0-FX", "US Dollar/Turkish Liras", "NONE", .000001, .00001));
    list.add(createForex("ZAR@FXCM A0-FX", "US Dollar/South African Rand", "NONE", .000001, .00001));
    list.add(createForex("CZK@FXCM A0-FX", "US Dollar/Czech Republic, Koruny", "NONE", .000001, .00001));
    list.add(createForex("NZD@FXCM A0-FX", "US Dollar/New Zealand Dollar", "NONE", .00001, .0001));

    // Cross pairs spell both currencies in the symbol, and the description names them in the same
    // order. The plain EUR group has 18 rows; the first tagged group below covers 14 of them and
    // the second covers 17, so the tagged groups are not interchangeable.
    list.add(createForex("EURCHF A0-FX", "European Euro/Swiss Franc", "NONE", .00001, .0001));
    list.add(createForex("EURAUD A0-FX", "European Euro/Australian Dollar", "NONE", .00001, .0001));
    list.add(createForex("EURCAD A0-FX", "European Euro/Canadian Dollar", "NONE", .00001, .0001));
    list.add(createForex("EURGBP A0-FX", "European Euro/British Pound", "NONE", .00001, .0001));
    list.add(createForex("EURJPY A0-FX", "European Euro/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("EURNZD A0-FX", "European Euro/New Zealand Dollar", "NONE", .00001, .0001));
    list.add(createForex("EURSEK A0-FX", "European Euro/Sweden Kronor", "NONE", .00001, .0001));
    // Unlike the TRY row of the USD group, this cross uses .00001 and .0001 rather than the
    // smaller pair.
    list.add(createForex("EURTRY A0-FX", "European Euro/Turkish Liras", "NONE", .00001, .0001));
    list.add(createForex("EURNOK A0-FX", "European Euro/Norwegian Krone", "NONE", .00001, .0001));
    list.add(createForex("EURCZK A0-FX", "European Euro/Czech Republic, Koruny", "NONE", .000001, .00001));
    list.add(createForex("EURDKK A0-FX", "European Euro/Denmark Kroner", "NONE", .00001, .0001));
    list.add(createForex("EURHKD A0-FX", "European Euro/Hong Kong Dollar", "NONE", .000001, .00001));
    list.add(createForex("EURSGD A0-FX", "European Euro/Singapore Dollars", "NONE", .000001, .00001));
    list.add(createForex("EURZAR A0-FX", "European Euro/South African Rand", "NONE", .000001, .00001));
    list.add(createForex("EURMXN A0-FX", "European Euro/Mexican Peso", "NONE", .00001, .0001));
    list.add(createForex("EURPLN A0-FX", "European Euro/Polish Zloty", "NONE", .00001, .0001));
    list.add(createForex("EURRUB A0-FX", "European Euro/Russian Ruble", "NONE", .00001, .0001));
    list.add(createForex("EURHUF A0-FX", "European Euro/Hungarian Forint", "NONE", .001, .01));

    // Omits EURMXN, EURPLN, EURRUB and EURHUF relative to the plain EUR rows.
    list.add(createForex("EURCHF@GAIN A0-FX", "European Euro/Swiss Franc", "NONE", .00001, .0001));
    list.add(createForex("EURAUD@GAIN A0-FX", "European Euro/Australian Dollar", "NONE", .00001, .0001));
    list.add(createForex("EURCAD@GAIN A0-FX", "European Euro/Canadian Dollar", "NONE", .00001, .0001));
    list.add(createForex("EURGBP@GAIN A0-FX", "European Euro/British Pound", "NONE", .00001, .0001));
    list.add(createForex("EURJPY@GAIN A0-FX", "European Euro/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("EURNZD@GAIN A0-FX", "European Euro/New Zealand Dollar", "NONE", .00001, .0001));
    list.add(createForex("EURSEK@GAIN A0-FX", "European Euro/Sweden Kronor", "NONE", .00001, .0001));
    list.add(createForex("EURTRY@GAIN A0-FX", "European Euro/Turkish Liras", "NONE", .00001, .0001));
    list.add(createForex("EURNOK@GAIN A0-FX", "European Euro/Norwegian Krone", "NONE", .00001, .0001));
    list.add(createForex("EURCZK@GAIN A0-FX", "European Euro/Czech Republic, Koruny", "NONE", .000001, .00001));
    list.add(createForex("EURDKK@GAIN A0-FX", "European Euro/Denmark Kroner", "NONE", .00001, .0001));
    list.add(createForex("EURHKD@GAIN A0-FX", "European Euro/Hong Kong Dollar", "NONE", .000001, .00001));
    list.add(createForex("EURSGD@GAIN A0-FX", "European Euro/Singapore Dollars", "NONE", .000001, .00001));
    list.add(createForex("EURZAR@GAIN A0-FX", "European Euro/South African Rand", "NONE", .000001, .00001));

    // Lacks only EURMXN compared with the plain EUR rows, and keeps the forint row without the
    // third argument.
    list.add(createForex("EURCHF@FXCM A0-FX", "European Euro/Swiss Franc", "NONE", .00001, .0001));
    list.add(createForex("EURAUD@FXCM A0-FX", "European Euro/Australian Dollar", "NONE", .00001, .0001));
    list.add(createForex("EURCAD@FXCM A0-FX", "European Euro/Canadian Dollar", "NONE", .00001, .0001));
    list.add(createForex("EURGBP@FXCM A0-FX", "European Euro/British Pound", "NONE", .00001, .0001));
    list.add(createForex("EURJPY@FXCM A0-FX", "European Euro/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("EURNZD@FXCM A0-FX", "European Euro/New Zealand Dollar", "NONE", .00001, .0001));
    list.add(createForex("EURSEK@FXCM A0-FX", "European Euro/Sweden Kronor", "NONE", .00001, .0001));
    list.add(createForex("EURTRY@FXCM A0-FX", "European Euro/Turkish Liras", "NONE", .00001, .0001));
    list.add(createForex("EURNOK@FXCM A0-FX", "European Euro/Norwegian Krone", "NONE", .00001, .0001));
    list.add(createForex("EURCZK@FXCM A0-FX", "European Euro/Czech Republic, Koruny", "NONE", .000001, .00001));
    list.add(createForex("EURDKK@FXCM A0-FX", "European Euro/Denmark Kroner", "NONE", .00001, .0001));
    list.add(createForex("EURHKD@FXCM A0-FX", "European Euro/Hong Kong Dollar", "NONE", .000001, .00001));
    list.add(createForex("EURSGD@FXCM A0-FX", "European Euro/Singapore Dollars", "NONE", .000001, .00001));
    list.add(createForex("EURZAR@FXCM A0-FX", "European Euro/South African Rand", "NONE", .000001, .00001));
    list.add(createForex("EURPLN@FXCM A0-FX", "European Euro/Polish Zloty", "NONE", .00001, .0001));
    list.add(createForex("EURRUB@FXCM A0-FX", "European Euro/Russian Ruble", "NONE", .00001, .0001));
    list.add(createForex("EURHUF@FXCM A0-FX", "European Euro/Hungarian Forint", "NONE", .001, .01));

    // GBPEUR opens this group and mirrors EURGBP above; both symbols are created as separate
    // instruments. Neither tagged GBP group includes GBPEUR.
    list.add(createForex("GBPEUR A0-FX", "British Pound/European Euro", "NONE", .00001, .0001));
    list.add(createForex("GBPCHF A0-FX", "British Pound/Swiss Franc", "NONE", .00001, .0001));
    list.add(createForex("GBPAUD A0-FX", "British Pound/Australian Dollar", "NONE", .00001, .0001));
    list.add(createForex("GBPCAD A0-FX", "British Pound/Canadian Dollar", "NONE", .00001, .0001));
    list.add(createForex("GBPJPY A0-FX", "British Pound/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("GBPNZD A0-FX", "British Pound/New Zealand Dollar", "NONE", .00001, .0001));
    list.add(createForex("GBPNOK A0-FX", "British Pound/Norwegian Krone", "NONE", .00001, .0001));
    list.add(createForex("GBPDKK A0-FX", "British Pound/Denmark Kroner", "NONE", .00001, .0001));
    list.add(createForex("GBPCZK A0-FX", "British Pound/Czech Republic, Koruny", "NONE", .000001, .00001));
    list.add(createForex("GBPTRY A0-FX", "British Pound/Turkish Liras", "NONE", .00001, .0001));
    list.add(createForex("GBPSEK A0-FX", "British Pound/Sweden Kronor", "NONE", .00001, .0001));
    list.add(createForex("GBPHKD A0-FX", "British Pound/Hong Kong Dollar", "NONE", .000001, .00001));
    list.add(createForex("GBPSGD A0-FX", "British Pound/Singapore Dollars", "NONE", .000001, .00001));
    list.add(createForex("GBPZAR A0-FX", "British Pound/South African Rand", "NONE", .000001, .00001));
    list.add(createForex("GBPMXN A0-FX", "British Pound/Mexican Peso", "NONE", .00001, .0001));
    list.add(createForex("GBPPLN A0-FX", "British Pound/Polish Zloty", "NONE", .00001, .0001));
    list.add(createForex("GBPRUB A0-FX", "British Pound/Russian Ruble", "NONE", .00001, .0001));
    list.add(createForex("GBPHUF A0-FX", "British Pound/Hungarian Forint", "NONE", .001, .01));

    // Holds 11 of the 18 plain GBP pairs; the next group repeats the same 11 in the same order
    // under the other tag.
    list.add(createForex("GBPCHF@GAIN A0-FX", "British Pound/Swiss Franc", "NONE", .00001, .0001));
    list.add(createForex("GBPAUD@GAIN A0-FX", "British Pound/Australian Dollar", "NONE", .00001, .0001));
    list.add(createForex("GBPCAD@GAIN A0-FX", "British Pound/Canadian Dollar", "NONE", .00001, .0001));
    list.add(createForex("GBPJPY@GAIN A0-FX", "British Pound/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("GBPNZD@GAIN A0-FX", "British Pound/New Zealand Dollar", "NONE", .00001, .0001));
    list.add(createForex("GBPNOK@GAIN A0-FX", "British Pound/Norwegian Krone", "NONE", .00001, .0001));
    list.add(createForex("GBPDKK@GAIN A0-FX", "British Pound/Denmark Kroner", "NONE", .00001, .0001));
    list.add(createForex("GBPSEK@GAIN A0-FX", "British Pound/Sweden Kronor", "NONE", .00001, .0001));
    list.add(createForex("GBPHKD@GAIN A0-FX", "British Pound/Hong Kong Dollar", "NONE", .000001, .00001));
    list.add(createForex("GBPSGD@GAIN A0-FX", "British Pound/Singapore Dollars", "NONE", .000001, .00001));
    list.add(createForex("GBPMXN@GAIN A0-FX", "British Pound/Mexican Peso", "NONE", .00001, .0001));

    list.add(createForex("GBPCHF@FXCM A0-FX", "British Pound/Swiss Franc", "NONE", .00001, .0001));
    list.add(createForex("GBPAUD@FXCM A0-FX", "British Pound/Australian Dollar", "NONE", .00001, .0001));
    list.add(createForex("GBPCAD@FXCM A0-FX", "British Pound/Canadian Dollar", "NONE", .00001, .0001));
    list.add(createForex("GBPJPY@FXCM A0-FX", "British Pound/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("GBPNZD@FXCM A0-FX", "British Pound/New Zealand Dollar", "NONE", .00001, .0001));
    list.add(createForex("GBPNOK@FXCM A0-FX", "British Pound/Norwegian Krone", "NONE", .00001, .0001));
    list.add(createForex("GBPDKK@FXCM A0-FX", "British Pound/Denmark Kroner", "NONE", .00001, .0001));
    list.add(createForex("GBPSEK@FXCM A0-FX", "British Pound/Sweden Kronor", "NONE", .00001, .0001));
    list.add(createForex("GBPHKD@FXCM A0-FX", "British Pound/Hong Kong Dollar", "NONE", .000001, .00001));
    list.add(createForex("GBPSGD@FXCM A0-FX", "British Pound/Singapore Dollars", "NONE", .000001, .00001));
    list.add(createForex("GBPMXN@FXCM A0-FX", "British Pound/Mexican Peso", "NONE", .00001, .0001));

    // CAD crosses: 15 plain rows, but each tagged group below carries only the CHF and JPY pairs.
    list.add(createForex("CADEUR A0-FX", "Canadian Dollar/Euro Dollar", "NONE", .00001, .0001));
    list.add(createForex("CADGBP A0-FX", "Canadian Dollar/British Pound", "NONE", .00001, .0001));
    list.add(createForex("CADAUD A0-FX", "Canadian Dollar/Aussie Dollar", "NONE", .00001, .0001));
    list.add(createForex("CADNZD A0-FX", "Canadian Dollar/New Zealand Dollar", "NONE", .00001, .0001));
    list.add(createForex("CADCHF A0-FX", "Canadian Dollar/Swiss Franc", "NONE", .00001, .0001));
    list.add(createForex("CADJPY A0-FX", "Canadian Dollar/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("CADNOK A0-FX", "Canadian Dollar/Norwegian Krone", "NONE", .00001, .0001));
    list.add(createForex("CADDKK A0-FX", "Canadian Dollar/Denmark Kroner", "NONE", .00001, .0001));
    list.add(createForex("CADCZK A0-FX", "Canadian Dollar/Czech Republic, Koruny", "NONE", .000001, .00001));
    list.add(createForex("CADTRY A0-FX", "Canadian Dollar/Turkish Liras", "NONE", .00001, .0001));
    list.add(createForex("CADSEK A0-FX", "Canadian Dollar/Sweden Kronor", "NONE", .00001, .0001));
    list.add(createForex("CADHKD A0-FX", "Canadian Dollar/Hong Kong Dollar", "NONE", .000001, .00001));
    list.add(createForex("CADSGD A0-FX", "Canadian Dollar/Singapore Dollars", "NONE", .000001, .00001));
    list.add(createForex("CADZAR A0-FX", "Canadian Dollar/South African Rand", "NONE", .000001, .00001));
    list.add(createForex("CADMXN A0-FX", "Canadian Dollar/Mexican Peso", "NONE", .00001, .0001));

    list.add(createForex("CADCHF@GAIN A0-FX", "Canadian Dollar/Swiss Franc", "NONE", .00001, .0001));
    list.add(createForex("CADJPY@GAIN A0-FX", "Canadian Dollar/Japanese Yen", "NONE", .001, .01, 100));

    list.add(createForex("CADCHF@FXCM A0-FX", "Canadian Dollar/Swiss Franc", "NONE", .00001, .0001));
    list.add(createForex("CADJPY@FXCM A0-FX", "Canadian Dollar/Japanese Yen", "NONE", .001, .01, 100));

    // Mirrors the CAD block's 15 currencies with CAD in place of AUD; both tagged groups below
    // repeat the same 10 of them.
    list.add(createForex("AUDEUR A0-FX", "Australian Dollar/Euro Dollar", "NONE", .00001, .0001));
    list.add(createForex("AUDGBP A0-FX", "Australian Dollar/British Pound", "NONE", .00001, .0001));
    list.add(createForex("AUDCHF A0-FX", "Australian Dollar/Swiss Franc", "NONE", .00001, .0001));
    list.add(createForex("AUDCAD A0-FX", "Australian Dollar/Canadian Dollar", "NONE", .00001, .0001));
    list.add(createForex("AUDNZD A0-FX", "Australian Dollar/New Zealand Dollar", "NONE", .00001, .0001));
    list.add(createForex("AUDJPY A0-FX", "Australian Dollar/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("AUDNOK A0-FX", "Australian Dollar/Norwegian Krone", "NONE", .00001, .0001));
    list.add(createForex("AUDDKK A0-FX", "Australian Dollar/Denmark Kroner", "NONE", .00001, .0001));
    list.add(createForex("AUDCZK A0-FX", "Australian Dollar/Czech Republic, Koruny", "NONE", .000001, .00001));
    list.add(createForex("AUDTRY A0-FX", "Australian Dollar/Turkish Liras", "NONE", .00001, .0001));
    list.add(createForex("AUDSEK A0-FX", "Australian Dollar/Sweden Kronor", "NONE", .00001, .0001));
    list.add(createForex("AUDHKD A0-FX", "Australian Dollar/Hong Kong Dollar", "NONE", .000001, .00001));
    list.add(createForex("AUDSGD A0-FX", "Australian Dollar/Singapore Dollars", "NONE", .000001, .00001));
    list.add(createForex("AUDZAR A0-FX", "Australian Dollar/South African Rand", "NONE", .000001, .00001));
    list.add(createForex("AUDMXN A0-FX", "Australian Dollar/Mexican Peso", "NONE", .00001, .0001));

    list.add(createForex("AUDCHF@GAIN A0-FX", "Australian Dollar/Swiss Franc", "NONE", .00001, .0001));
    list.add(createForex("AUDCAD@GAIN A0-FX", "Australian Dollar/Canadian Dollar", "NONE", .00001, .0001));
    list.add(createForex("AUDNZD@GAIN A0-FX", "Australian Dollar/New Zealand Dollar", "NONE", .00001, .0001));
    list.add(createForex("AUDJPY@GAIN A0-FX", "Australian Dollar/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("AUDNOK@GAIN A0-FX", "Australian Dollar/Norwegian Krone", "NONE", .00001, .0001));
    list.add(createForex("AUDDKK@GAIN A0-FX", "Australian Dollar/Denmark Kroner", "NONE", .00001, .0001));
    list.add(createForex("AUDSEK@GAIN A0-FX", "Australian Dollar/Sweden Kronor", "NONE", .00001, .0001));
    list.add(createForex("AUDHKD@GAIN A0-FX", "Australian Dollar/Hong Kong Dollar", "NONE", .000001, .00001));
    list.add(createForex("AUDSGD@GAIN A0-FX", "Australian Dollar/Singapore Dollars", "NONE", .000001, .00001));
    list.add(createForex("AUDZAR@GAIN A0-FX", "Australian Dollar/South African Rand", "NONE", .000001, .00001));

    list.add(createForex("AUDCHF@FXCM A0-FX", "Australian Dollar/Swiss Franc", "NONE", .00001, .0001));
    list.add(createForex("AUDCAD@FXCM A0-FX", "Australian Dollar/Canadian Dollar", "NONE", .00001, .0001));
    list.add(createForex("AUDNZD@FXCM A0-FX", "Australian Dollar/New Zealand Dollar", "NONE", .00001, .0001));
    list.add(createForex("AUDJPY@FXCM A0-FX", "Australian Dollar/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("AUDNOK@FXCM A0-FX", "Australian Dollar/Norwegian Krone", "NONE", .00001, .0001));
    list.add(createForex("AUDDKK@FXCM A0-FX", "Australian Dollar/Denmark Kroner", "NONE", .00001, .0001));
    list.add(createForex("AUDSEK@FXCM A0-FX", "Australian Dollar/Sweden Kronor", "NONE", .00001, .0001));
    list.add(createForex("AUDHKD@FXCM A0-FX", "Australian Dollar/Hong Kong Dollar", "NONE", .000001, .00001));
    list.add(createForex("AUDSGD@FXCM A0-FX", "Australian Dollar/Singapore Dollars", "NONE", .000001, .00001));
    list.add(createForex("AUDZAR@FXCM A0-FX", "Australian Dollar/South African Rand", "NONE", .000001, .00001));

    // Yen crosses with no tagged variants. HKD, ZAR and SGD use .001 and .01 like the other yen
    // rows, SEK and NOK use .0001 and .01, and TRY uses .0001 and .001; all six still pass 100 as
    // the third argument.
    list.add(createForex("HKDJPY A0-FX", "Hong Kong Dollar/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("ZARJPY A0-FX", "South African Rand/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("SGDJPY A0-FX", "Singapore Dollars/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("SEKJPY A0-FX", "Sweden Kronor/Japanese Yen", "NONE", .0001, .01, 100));
    list.add(createForex("NOKJPY A0-FX", "Norwegian Krone/Japanese Yen", "NONE", .0001, .01, 100));
    list.add(createForex("TRYJPY A0-FX", "Turkish Liras/Japanese Yen", "NONE", .0001, .001, 100));

    // NZD crosses, nine plain rows; the tagged groups below each cover the same four pairs, JPY,
    // CAD, CHF and HKD.
    list.add(createForex("NZDJPY A0-FX", "New Zealand Dollar/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("NZDCHF A0-FX", "New Zealand Dollar/Swiss Franc", "NONE", .00001, .0001));
    list.add(createForex("NZDCAD A0-FX", "New Zealand Dollar/Canadian Dollar", "NONE", .00001, .0001));
    // The only forex symbol that names USD explicitly; it coexists with NZD A0-FX from the USD
    // group, whose description gives the two currencies in the opposite order.
    list.add(createForex("NZDUSD A0-FX", "New Zealand Dollar/US Dollar", "NONE", .00001, .0001));
    list.add(createForex("NZDEUR A0-FX", "New Zealand Dollar/European Euro", "NONE", .00001, .0001));
    list.add(createForex("NZDGBP A0-FX", "New Zealand Dollar/British Pound", "NONE", .00001, .0001));
    list.add(createForex("NZDNOK A0-FX", "New Zealand Dollar/Norwegian Krone", "NONE", .00001, .0001));
    list.add(createForex("NZDSEK A0-FX", "New Zealand Dollar/Sweden Kronor", "NONE", .00001, .0001));
    // Uses the larger values, while HKD rows elsewhere in the forex groups use .000001 and .00001.
    list.add(createForex("NZDHKD A0-FX", "New Zealand Dollar/Hong Kong Dollar", "NONE", .00001, .0001));

    list.add(createForex("NZDJPY@GAIN A0-FX", "New Zealand Dollar/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("NZDCAD@GAIN A0-FX", "New Zealand Dollar/Canadian Dollar", "NONE", .00001, .0001));
    list.add(createForex("NZDCHF@GAIN A0-FX", "New Zealand Dollar/Swiss Franc", "NONE", .00001, .0001));
    list.add(createForex("NZDHKD@GAIN A0-FX", "New Zealand Dollar/Hong Kong Dollar", "NONE", .00001, .0001));

    list.add(createForex("NZDJPY@FXCM A0-FX", "New Zealand Dollar/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("NZDCAD@FXCM A0-FX", "New Zealand Dollar/Canadian Dollar", "NONE", .00001, .0001));
    list.add(createForex("NZDCHF@FXCM A0-FX", "New Zealand Dollar/Swiss Franc", "NONE", .00001, .0001));
    list.add(createForex("NZDHKD@FXCM A0-FX", "New Zealand Dollar/Hong Kong Dollar", "NONE", .00001, .0001));

    // CHF crosses, eight plain rows; the tagged groups below repeat only the JPY, SEK and NOK
    // pairs.
    list.add(createForex("CHFCAD A0-FX", "Swiss Franc/Canadian Dollar", "NONE", .00001, .0001));
    list.add(createForex("CHFEUR A0-FX", "Swiss Franc/European Euro", "NONE", .00001, .0001));
    list.add(createForex("CHFGBP A0-FX", "Swiss Franc/British Pound", "NONE", .00001, .0001));
    list.add(createForex("CHFAUD A0-FX", "Swiss Franc/Australian Dollar", "NONE", .00001, .0001));
    list.add(createForex("CHFNZD A0-FX", "Swiss Franc/New Zealand Dollar", "NONE", .00001, .0001));
    list.add(createForex("CHFJPY A0-FX", "Swiss Franc/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("CHFSEK A0-FX", "Swiss Franc/Sweden Kronor", "NONE", .00001, .0001));
    list.add(createForex("CHFNOK A0-FX", "Swiss Franc/Norwegian Krone", "NONE", .00001, .0001));

    list.add(createForex("CHFJPY@GAIN A0-FX", "Swiss Franc/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("CHFSEK@GAIN A0-FX", "Swiss Franc/Sweden Kronor", "NONE", .00001, .0001));
    list.add(createForex("CHFNOK@GAIN A0-FX", "Swiss Franc/Norwegian Krone", "NONE", .00001, .0001));

    list.add(createForex("CHFJPY@FXCM A0-FX", "Swiss Franc/Japanese Yen", "NONE", .001, .01, 100));
    list.add(createForex("CHFSEK@FXCM A0-FX", "Swiss Franc/Sweden Kronor", "NONE", .00001, .0001));
    list.add(createForex("CHFNOK@FXCM A0-FX", "Swiss Franc/Norwegian Krone", "NONE", .00001, .0001));

    // Spot metals share the A0-FX suffix and NONE exchange with the forex rows but go through
    // createSpotMetal, called here with no third number. Gold passes values ten times larger than
    // the other three metals: 0.01 and 0.1 against 0.001 and 0.01.
    list.add(createSpotMetal("XAG A0-FX", "Silver Ounce/US Dollar", "NONE", 0.001, .01));
    list.add(createSpotMetal("XAU A0-FX", "Gold Ounce/US Dollar", "NONE", 0.01, 0.1));
    list.add(createSpotMetal("XPD A0-FX", "Palladium/US Dollar", "NONE", 0.001, 0.01));
    list.add(createSpotMetal("XPT A0-FX", "Platinum/US Dollar", "NONE", 0.001, 0.01));

    // createIndex is called with a currency argument before the exchange, unlike createForex, and
    // with no numbers. All 21 index rows pass USD and NONE. Most symbols start with $; DX A0 and
    // CR A0 use a space and an A0 suffix instead.
    list.add(createIndex("$FVX", "5 Year T-Note Interest Rate (CBOE)", "USD", "NONE"));
    list.add(createIndex("$TNX", "10 Year T-Note Interest Rate (CBOE)", "USD", "NONE"));
    list.add(createIndex("$TYX", "30 Year T-Note Interest Rate (CBOE)", "USD", "NONE"));
    list.add(createIndex("$IRX", "Short-Term Inter Rate", "USD", "NONE"));
    list.add(createIndex("$BKX", "KBW Bank Index", "USD", "NONE"));
    list.add(createIndex("$SOX", "PHLX Semiconductor Sector", "USD", "NONE"));
    list.add(createIndex("$PC-ST", "Total Put Call Ratio Composite", "USD", "NONE"));
    // DX is also created among the futures as DX #F; the two strings are distinct symbols.
    list.add(createIndex("DX A0", "US Dollar Index", "USD", "NONE"));
    list.add(createIndex("CR A0", "Reuters/Jefferies CRB Index", "USD", "NONE"));
    list.add(createIndex("$COMPQ", "NASDAQ Composite Index", "USD", "NONE"));
    list.add(createIndex("$GSCI", "Goldman/Sachs Commodity", "USD", "NONE"));
    list.add(createIndex("$VIX", "Market Volatility", "USD", "NONE"));
    list.add(createIndex("$NDX", "NASDAQ 100 Index", "USD", "NONE"));
    list.add(createIndex("$SPX", "S&P 500 Index", "USD", "NONE"));
    list.add(createIndex("$INDU", "Dow Jones Industrial Average", "USD", "NONE"));
    list.add(createIndex("$RUT", "Russell 2000", "USD", "NONE"));
    list.add(createIndex("$RUJ", "Russell 2000 Value Index", "USD", "NONE"));
    list.add(createIndex("$RUO", "Russell 2000 Growth Index", "USD", "NONE"));
    list.add(createIndex("$UTIL", "Dow Jones Utility Average", "USD", "NONE"));
    list.add(createIndex("$XAO-ASX", "Australian Stock Index", "USD", "NONE"));
    list.add(createIndex("$TRAN", "Dow Jones Transportation Index", "USD", "NONE"));

    // createFuture is called with a short code, then the symbol formed from that code plus #F,
    // description, currency, exchange code, instrument type and two numbers. Every futures row
    // passes FUTURE as the type and the same value for both numbers. The Futures watch list refers
    // to these rows by the #F form, for example ES #F.
    list.add(createFuture("ES", "ES #F", "E-Mini S&P 500", "USD", "CME", Enums.InstrumentType.FUTURE, 0.25, 0.25));
    list.add(createFuture("YM", "YM #F", "Mini Dow Jones Indus", "USD", "CBOT", Enums.InstrumentType.FUTURE, 1, 1));
    list.add(createFuture("NQ", "NQ #F", "E-Mini NASDAQ 100", "USD", "CME", Enums.InstrumentType.FUTURE, 0.25, 0.25));
    list.add(createFuture("NG", "NG #F", "Natural Gas Futures", "USD", "NYMEX", Enums.InstrumentType.FUTURE, 0.001, 0.001));
    list.add(createFuture("CL", "CL #F", "Light Crude Oil", "USD", "NYMEX", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("QM", "QM #F", "Light Crude Oil E-MINY", "USD", "NYMEX", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("QG", "QG #F", "Natural Gas E-MINY", "USD", "NYMEX", Enums.InstrumentType.FUTURE, 0.001, 0.001));
    list.add(createFuture("QU", "QU #F", "E-Mini Gasoline", "USD", "NYMEX", Enums.InstrumentType.FUTURE, 0.001, 0.001));
    list.add(createFuture("HO", "HO #F", "Heating Oil", "USD", "NYMEX", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("ZQ", "ZQ #F", "Fed Funds 30 Day", "USD", "CBOT", Enums.InstrumentType.FUTURE, 0.001, 0.001));
    // 0.0078125, 0.015625 and .03125 are 1/128, 1/64 and 1/32; as powers of two they are exact in
    // a double, unlike decimal values such as .0001.
    list.add(createFuture("ZT", "ZT #F", "Treasury Note 2 Yr", "USD", "CBOT", Enums.InstrumentType.FUTURE, 0.0078125,
        0.0078125));
    list.add(createFuture("ZF", "ZF #F", "Treasury Note 5 Yr", "USD", "CBOT", Enums.InstrumentType.FUTURE, 0.0078125,
        0.0078125));
    list.add(createFuture("ZN", "ZN #F", "Treasury Note 10 Yr", "USD", "CBOT", Enums.InstrumentType.FUTURE, 0.015625,
        0.015625));
    list.add(createFuture("ZB", "ZB #F", "US Treasury Bond", "USD", "CBOT", Enums.InstrumentType.FUTURE, .03125, .03125));
    list.add(createFuture("ZI", "ZI #F", "Silver Futures ECBT", "USD", "CBOT", Enums.InstrumentType.FUTURE, 0.001, 0.001));
    list.add(createFuture("YC", "YC #F", "Mini Corn", "USD", "CBOT", Enums.InstrumentType.FUTURE, 0.125, 0.125));
    list.add(createFuture("ZC", "ZC #F", "Corn", "USD", "CBOT", Enums.InstrumentType.FUTURE, 0.125, 0.125));
    list.add(createFuture("ZW", "ZW #F", "Wheat Futures ECBT", "USD", "CBOT", Enums.InstrumentType.FUTURE, 0.125, 0.125));
    list.add(createFuture("YW", "YW #F", "Wheat Mini Futures", "USD", "CBOT", Enums.InstrumentType.FUTURE, 0.125, 0.125));
    list.add(createFuture("ZO", "ZO #F", "Oat Futures ECBT", "USD", "CBOT", Enums.InstrumentType.FUTURE, 0.125, 0.125));
    // 0.5 is the largest value in this block apart from YM's 1.
    list.add(createFuture("ZR", "ZR #F", "Rough Rice", "USD", "CBOT", Enums.InstrumentType.FUTURE, 0.5, 0.5));
    list.add(createFuture("ZS", "ZS #F", "Soybean Futures ECBT", "USD", "CBOT", Enums.InstrumentType.FUTURE, 0.125, 0.125));
    list.add(createFuture("YK", "YK #F", "Soybean Mini Futures CBTE", "USD", "CBOT", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("BO", "BO #F", "Soybean Oil Futures", "USD", "CBOT", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("ZL", "ZL #F", "Soybean Oil Futures - ECBT", "USD", "CBOT", Enums.InstrumentType.FUTURE, 0.01,
        0.01));
    list.add(createFuture("SM", "SM #F", "Soybean Meal Futures", "USD", "CBOT", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("CT", "CT #F", "Cottom#2 Futures", "USD", "ICE", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("FC", "FC #F", "Feeder Cattle", "USD", "CME", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    // GF and HE pass CMG while FC and LH, whose descriptions lack the Globex note, pass CME; both
    // codes are in getExchanges.
    list.add(createFuture("GF", "GF #F", "Feeder Cattle - Globex", "USD", "CMG", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("LC", "LC #F", "Live Cattle Futures", "USD", "CME", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("LH", "LH #F", "Lean Hogs Futures", "USD", "CME", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("PB", "PB #F", "Frozen Pork Bellies Futures", "USD", "CME", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("HE", "HE #F", "Lean Hogs Futures - Globex", "USD", "CMG", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("KC", "KC #F", "Coffee Futures", "USD", "ICE", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("SB", "SB #F", "Sugar#11 Futures", "USD", "ICE", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("LB", "LB #F", "Lumber Futures", "USD", "CME", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("HG", "HG #F", "Copper Futures", "USD", "COMEX", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("PA", "PA #F", "Palladium Futures", "USD", "COMEX", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("PL", "PL #F", "Platinum Futures", "USD", "COMEX", Enums.InstrumentType.FUTURE, .1, 0.1));
    list.add(createFuture("GC", "GC #F", "Gold Futures", "USD", "COMEX", Enums.InstrumentType.FUTURE, 0.1, 0.1));
    list.add(createFuture("YG", "YG #F", "Gold Mini Futures", "USD", "COMEX", Enums.InstrumentType.FUTURE, .1, 0.1));
    list.add(createFuture("SI", "SI #F", "Silver Futures", "USD", "COMEX", Enums.InstrumentType.FUTURE, 0.001, 0.001));
    list.add(createFuture("GE", "GE #F", "Eurodollar Index", "USD", "COMEX", Enums.InstrumentType.FUTURE, 0.005, 0.005));
    list.add(createFuture("DX", "DX #F", "US Dollar Index", "USD", "COMEX", Enums.InstrumentType.FUTURE, 0.01, 0.01));
    list.add(createFuture("YI", "YI #F", "Silver Mini Futures", "USD", "COMEX", Enums.InstrumentType.FUTURE, 0.001, 0.001));

    // Currency futures all pass CMG; 6M passes .00001 while the other eight pass .0001.
    list.add(
        createFuture("6A", "6A #F", "AUSTRALIAN DOLLAR-GLOBEX", "USD", "CMG", Enums.InstrumentType.FUTURE, .0001, .0001));
    list
        .add(createFuture("6B", "6B #F", "BRITISH POUND-GLOBEX", "USD", "CMG", Enums.InstrumentType.FUTURE, .0001, .0001));
    list.add(
        createFuture("6C", "6C #F", "CANADIAN DOLLAR-GLOBEX", "USD", "CMG", Enums.InstrumentType.FUTURE, .0001, .0001));
    list.add(createFuture("6E", "6E #F", "EURO-GLOBEX", "USD", "CMG", Enums.InstrumentType.FUTURE, .0001, .0001));
    list.add(createFuture("6J", "6J #F", "JAPANESE YEN-GLOBEX", "USD", "CMG", Enums.InstrumentType.FUTURE, .0001, .0001));
    list
        .add(createFuture("6L", "6L #F", "BRAZILIAN REAL-GLOBEX", "USD", "CMG", Enums.InstrumentType.FUTURE, .0001, .0001));
    list.add(
        createFuture("6M", "6M #F", "MEXICAN PESO-GLOBEX", "USD", "CMG", Enums.InstrumentType.FUTURE, .00001, .00001));
    list.add(createFuture("6N", "6N #F", "NEW ZEALAND DOLLAR-GLOBEX", "USD", "CMG", Enums.InstrumentType.FUTURE, .0001,
        .0001));
    list.add(createFuture("6S", "6S #F", "SWISS FRANC-GLOBEX", "USD", "CMG", Enums.InstrumentType.FUTURE, .0001, .0001));

    // The six micro contracts keep the M prefix on both the short code and the symbol, so M6E #F
    // and 6E #F are separate instruments; all six use .0001.
    list.add(createFuture("M6A", "M6A #F", "E-MICRO AUD/USD", "USD", "CMG", Enums.InstrumentType.FUTURE, .0001, .0001));
    list.add(createFuture("M6B", "M6B #F", "E-MICRO GBP/USD", "USD", "CMG", Enums.InstrumentType.FUTURE, .0001, .0001));
    list.add(createFuture("M6C", "M6C #F", "E-MICRO USD/CAD", "USD", "CMG", Enums.InstrumentType.FUTURE, .0001, .0001));
    list.add(createFuture("M6E", "M6E #F", "E-MICRO EUR/USD", "USD", "CMG", Enums.InstrumentType.FUTURE, .0001, .0001));
    list.add(createFuture("M6J", "M6J #F", "E-MICRO USD/JPY", "USD", "CMG", Enums.InstrumentType.FUTURE, .0001, .0001));
    list.add(createFuture("M6S", "M6S #F", "E-MICRO USD/CHF", "USD", "CMG", Enums.InstrumentType.FUTURE, .0001, .0001));

    // createStock is called with symbol, description, currency and exchange, the same shape as
    // createIndex; all six rows pass ARCX, a code listed near the end of getExchanges.
    list.add(createStock("DIA", "SPDR Dow Jones Ind. Average ETF", "USD", "ARCX"));
    list.add(createStock("FAS", "Directional Daily Financial Bull 3x", "USD", "ARCX"));
    list.add(createStock("GLD", "SPDR Gold Trust ETF", "USD", "ARCX"));
    list.add(createStock("SLV", "iShares Silver Trust ETF", "USD", "ARCX"));
    list.add(createStock("XLE", "Energy Select Sector SPDR ETF", "USD", "ARCX"));
    list.add(createStock("SPY", "SPDR S&P 500 ETF Trust", "USD", "ARCX"));

    // Inherited lists are appended after every built-in row, so their entries come last and are
    // never merged with or checked against the rows above; the order of these three calls fixes
    // their relative order in the result.
    list.addAll(getCommonInstruments());
    list.addAll(getExtraInstruments());
    list.addAll(getCustomInstruments());

    // The list is local to this call, so the caller receives it outright; a later call builds a
    // new one with the same content from the built-in rows.
    return list;
  }

  /**
   * Returns a list of WatchListItems. Each item represents a group of instruments.
   */
  @Override
  public List getWatchLists() {
    // Puts the inherited common and extra watch lists first, then five fixed lists, then the
    // default watch list last. Nothing is deduplicated, so a list name returned by an inherited
    // method and repeated here would appear twice.
    List list = new ArrayList();
    list.addAll(getCommonWatchLists());
    list.addAll(getExtraWatchLists());
    // WatchListItem is called with the list name first, then symbols. Every symbol in the five
    // fixed lists matches a symbol string passed in getDefaultInstruments; renaming one there
    // without changing it here leaves a string with no matching catalogue entry. This list holds
    // 10 of the 21 index symbols.
    list.add(new WatchListItem("Indices", "$COMPQ", "$SPX", "$INDU", "$VIX", "$NDX", "$RUT", "$RUJ", "$RUO",
        "$TRAN", "$UTIL"));
    // Sixteen futures symbols, each the #F form passed as the second argument to createFuture.
    list.add(new WatchListItem("Futures", "ES #F", "YM #F", "NQ #F", "CL #F", "ZN #F", "ZB #F", "SI #F",
        "GC #F", "NG #F", "HG #F", "CT #F", "ZS #F", "FC #F", "ZW #F", "ZC #F", "PL #F"));
    // Ten of the 19 plain USD pairs; no @-tagged variants are included.
    list.add(new WatchListItem("USD Pairs", "CAD A0-FX", "EUR A0-FX", "AUD A0-FX", "GBP A0-FX", "CHF A0-FX",
        "JPY A0-FX", "HKD A0-FX", "MXN A0-FX", "NOK A0-FX", "NZD A0-FX"));
    // Leads with GBP A0-FX, a USD pair, before seven GBP crosses.
    list.add(new WatchListItem("GBP Pairs", "GBP A0-FX", "GBPEUR A0-FX", "GBPCHF A0-FX", "GBPAUD A0-FX",
        "GBPCAD A0-FX", "GBPJPY A0-FX", "GBPNZD A0-FX", "GBPDKK A0-FX"));
    // Likewise leads with the USD pair EUR A0-FX, followed by nine EUR crosses, all from the plain
    // EUR group.
    list.add(new WatchListItem("EUR Pairs", "EUR A0-FX", "EURCHF A0-FX", "EURAUD A0-FX", "EURCAD A0-FX",
        "EURGBP A0-FX", "EURJPY A0-FX", "EURNZD A0-FX", "EURSEK A0-FX", "EURNOK A0-FX", "EURDKK A0-FX"));
    // getDefaultWatchList yields a single item, so it goes through add rather than addAll and
    // always ends up last.
    list.add(getDefaultWatchList());

    return list;
  }

  /** Returns true if historical data is available for this feed. */
  @Override
  public boolean supportsHistory() {
    // Constant; nothing here checks whether a given instrument actually has history.
    return true;
  }

  /** Returns true if realtime/delayed quotes are available for this feed. */
  @Override
  public boolean supportsQuotes() {
    // Constant, like the other capability flags, and not tied to any instrument or exchange.
    return true;
  }

  /** Returns true if trading is available for this service. */
  @Override
  public boolean supportsTrading() {
    // Constant; no account or credential check stands behind it, and requiresCredentials answers
    // false.
    return true;
  }

  /** Returns true if streaming is available for this feed. */
  @Override
  public boolean supportsStreaming() {
    // Constant, independent of the other flags even though all four of them return true.
    return true;
  }

  /** Returns true if the given instrument is supported. */
  @Override
  public boolean supportsInstrument(MWInstrument instr) {
    // The argument is never read, so every instrument is accepted, including one whose type is
    // absent from getInstrumentTypes or whose exchange is not in getExchanges, and a null argument
    // returns true without error.
    return true;
  }

  /** Returns a list of Columns that represent the supported fields for this feed. */
  @Override
  public Column[] getSupportedFields() {
    // A new array on each call. Two unrealized P&L columns are listed, one from QuoteFields and
    // one from PositionColumns2; they are separate constants, and the position columns close the
    // array after all quote fields.
    return new Column[] { SymbolColumns.SYMBOL, SymbolColumns.TITLE, SymbolColumns.TYPE, SymbolColumns.EXCHANGE,
        SymbolColumns.DESCRIPTION, SymbolColumns.OPTION_TYPE, SymbolColumns.SECTOR,
        SymbolColumns.INDUSTRY_GROUP, SymbolColumns.STRIKE_PRICE, SymbolColumns.EXPIRY_DATE, QuoteFields.ASK_PRICE,
        QuoteFields.ASK_SIZE, QuoteFields.BID_PRICE, QuoteFields.BID_SIZE, QuoteFields.BID_ASK_SIZE, QuoteFields.VOLUME,
        QuoteFields.OPEN_INTEREST, QuoteFields.LAST_PRICE, QuoteFields.LAST_SIZE, QuoteFields.LAST_TIMESTAMP,
        QuoteFields.HIGH, QuoteFields.LOW, QuoteFields.OPEN, QuoteFields.CLOSE, QuoteFields.CHANGE,
        QuoteFields.CHANGE_PER, QuoteFields.INV_CHANGE, QuoteFields.INV_CHANGE_PER, QuoteFields.PERCENT_OFF_HIGH,
        QuoteFields.PERCENT_OFF_LOW, QuoteFields.PERCENT_OFF_OPEN, QuoteFields.DAY_RANGE, QuoteFields.DAY_RANGE_PERCENT,
        QuoteFields.AVG_VOLUME, QuoteFields.PE, QuoteFields.DIVIDEND_AMOUNT, QuoteFields.DIVIDEND_EX_DATE,
        QuoteFields.COMMON_SHARES_OUTSTANDING, QuoteFields.POSITION, QuoteFields.UNREALIZED_PNL, QuoteFields.PIPS,
        QuoteFields.AVG_PRICE,
        PositionColumns2.TICKET, PositionColumns2.QUANTITY, PositionColumns2.UNREALIZED_PNL, PositionColumns2.ACCOUNT };
  }

  /** Returns a list of Columns that represent the default columns for this feed. */
  @Override
  public Column[] getColumnFields() {
    // A 13-entry default set, each entry also present in getSupportedFields. Bid size sits before
    // bid price and ask price before ask size, so the bid and ask columns mirror each other around
    // the spread.
    return new Column[] { SymbolColumns.SYMBOL, SymbolColumns.EXCHANGE, QuoteFields.BID_SIZE, QuoteFields.BID_PRICE,
        QuoteFields.ASK_PRICE, QuoteFields.ASK_SIZE, QuoteFields.LAST_PRICE, QuoteFields.LAST_SIZE,
        QuoteFields.LAST_TIMESTAMP, QuoteFields.CHANGE, QuoteFields.CHANGE_PER, QuoteFields.HIGH, QuoteFields.LOW };
  }
}
