/*
 * Translates instrument symbols between the platform's form and each data or broker service's
 * spelling, and answers tick, pip, point-value, description and trading-hours lookups.
 * getSymbolForService and getSymbolForDate share one path: forex pairs are normalised by
 * toForexPair and respelled per service, futures get a root code that is mapped per service, and
 * indexes and stocks come last. toForexPair undoes most of those forex spellings. Futures series
 * sit in four static, insertion-ordered maps filled by the static block; lookups search primary,
 * quarterly, historical, then monthly, and the generators expand a series into yearly
 * ContractEntry lists.
 */
package com.melsanex.platform.service;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TradingHours;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members; its state is the four contract maps and historicalMode, shared by
 * every caller in the process.
 */
public class SymbolUtil
{
	/**
	 * Reduces a forex symbol in any service spelling to a six-letter pair, or returns the input
	 * untouched when it can't. Prefixes and suffixes are removed by plain substring replacement,
	 * so "FX$EUR.USD" becomes "EURUSD", "USD/JPY" becomes "USDJPY", and "EUR A0-FX" becomes "EUR",
	 * which the three-letter rule then turns into "EURUSD". The callers in this class detect
	 * failure by checking whether the result's length is 6.
	 */
	public static String toForexPair(String symbol)
	{
		String origSymbol = symbol;
		symbol = CollectionUtil.replace(symbol, "^", "");
		// Suffixes that contain a '.' are removed before the bare "." is stripped. If the dots
		// went first, ".OANDA" would leave "OANDA" behind and the length test at the end would
		// fail.
		symbol = CollectionUtil.replace(symbol, "O.COMP", "");
		symbol = CollectionUtil.replace(symbol, ".OANDA", "");
		symbol = CollectionUtil.replace(symbol, ".IDEALPRO", "");
		symbol = CollectionUtil.replace(symbol, ".SMART", "");
		symbol = CollectionUtil.replace(symbol, ".FXCM", "");
		symbol = CollectionUtil.replace(symbol, ".GAIN", "");
		symbol = CollectionUtil.replace(symbol, "@FXCM", "");
		symbol = CollectionUtil.replace(symbol, "@GAIN", "");
		symbol = CollectionUtil.replace(symbol, " A0-FX", "");
		symbol = CollectionUtil.replace(symbol, "=", "");
		// Removing "FX$" and, two steps later, "." reverses the "FX$EUR.USD" spelling that
		// getSymbolForService builds for JALNOZO.
		symbol = CollectionUtil.replace(symbol, "FX$", "");
		symbol = CollectionUtil.replace(symbol, ".", "");
		symbol = CollectionUtil.replace(symbol, "/", "");
		symbol = CollectionUtil.replace(symbol, "X:", "");
		// A leading "DI" is dropped only when more than six characters remain. This undoes the
		// "DI"+pair spelling ("DIEURUSD") without touching a six-letter pair that happens to start
		// with those letters.
		if (symbol.length() > 6 && symbol.startsWith("DI")) return symbol.substring(2);
		// A lone currency is paired with USD. EUR, AUD, GBP and NZD are quoted first ("GBP" →
		// "GBPUSD"); any other code goes second ("JPY" → "USDJPY"). The test uppercases the code,
		// but the appended text keeps the input's case.
		if (symbol.length() == 3) {
			if (CollectionUtil.isIn(symbol.toUpperCase(), new String[] { "EUR", "AUD", "GBP", "NZD" }))
				return symbol + "USD";
			return "USD" + symbol;
		}
		// Anything that is not six characters after stripping is not a pair. Returning the
		// original text rather than the stripped one lets callers fall back to exactly what they
		// passed in.
		if (symbol.length() != 6)
			return origSymbol;
		return symbol;
	}

	/**
	 * True only for a future with a non-empty symbol whose spelling carries the marker that
	 * matchesFutureSuffix expects for the instrument's source type. Non-futures and empty symbols
	 * return false before any text is examined.
	 */
	public static boolean isSourceFuture(MWInstrument instrument) {
		if (!instrument.isFuture()) return false;
		String symbol = instrument.getSymbol();
		if (CollectionUtil.isEmpty(symbol)) return false;
		return matchesFutureSuffix(symbol, instrument.getSourceType());
	}

	/**
	 * The symbol is trimmed and uppercased first, so "es #f" passes the "#F" test and "Cc1" passes
	 * the "C1" test. The markers match what getSymbolForService appends for the same services
	 * ("#", " #F", "c1"). A null source type, or any type without a case, falls through to the '@'
	 * prefix rule. The symbol itself must not be null.
	 */
	public static boolean matchesFutureSuffix(String symbol, Enums.ServiceType sourceType) {
		symbol = symbol.trim().toUpperCase();
		if (sourceType != null) {
			switch(sourceType) {
				case FENLABEX: return symbol.endsWith("#");
				case CALTAREX: return symbol.endsWith("#F");
				case METASTOCK: return symbol.endsWith("C1");
				case BARCHART: return symbol.endsWith("Y00");
				// TRADE_STATION gets the same '@' test as the fallback; listing it only makes that
				// choice explicit.
				case TRADE_STATION: return symbol.startsWith("@");
				default: break;
			}
		}
		// Default to the RalnoBex style '@' prefix
		return symbol.startsWith("@");
	}

	/**
	 * Returns true for symbols of at least four characters that end in exactly two digits. "ESZ24"
	 * and "6E24" qualify; "ESZ4" (one digit), "ES124" (three digits) and "Z24" (too short) don't.
	 */
	public static boolean hasTwoTrailingDigits(String symbol) {
		if (symbol == null || symbol.length() < 4) return false;
		if (Character.isDigit(symbol.charAt(symbol.length()-1)) && Character.isDigit(symbol.charAt(symbol.length()-2)) &&
			!Character.isDigit(symbol.charAt(symbol.length()-3))) return true;
		return false;
	}

	/**
	 * Removes the tens digit of the year: "ESZ24" becomes "ESZ" + "4" = "ESZ4". Symbols that fail
	 * hasTwoTrailingDigits come back unchanged, so calling it twice is harmless.
	 */
	public static String removeYearDigit(String symbol) {
		if (!hasTwoTrailingDigits(symbol)) return symbol;
		return symbol.substring(0, symbol.length()-2)+symbol.substring(symbol.length()-1);
	}

	/** A contract symbol with a one-digit year, for example "ESZ4" (its long form is "ESZ24"). */
	public static boolean isShortForm(String symbol) {
		// Only the last two characters are examined. "ESZ4" and "A1" count; "ESZ24" doesn't,
		// because its second-to-last character is a digit; a bare root such as "ES" doesn't,
		// because it ends in a letter.
		return symbol != null && symbol.length() >= 2 && Character.isDigit(symbol.charAt(symbol.length()-1)) &&
			!Character.isDigit(symbol.charAt(symbol.length()-2));
	}

	/**
	 * Same as removeYearDigit; a symbol that is already short is returned as is.
	 */
	public static String toShortForm(String symbol) { return removeYearDigit(symbol); }

	/**
	 * Delegates to toNearestYearSymbol, so the two-digit year it produces depends on the current
	 * time that ServiceHome reports.
	 */
	public static String toLongForm(String symbol) { return toNearestYearSymbol(symbol); }

	/**
	 * Expands a one-digit year to two digits by placing it in the current decade, then moving it
	 * ten years when it lands more than six years ahead or more than two behind. With the clock in
	 * 2024: "ESZ4" → 2024 → "ESZ24"; "ESH9" → 2029 (five ahead) → "ESH29"; "ESH1" → 2021 (three
	 * behind) → 2031 → "ESH31". Symbols that already end in two digits are returned unchanged, and
	 * the last character is assumed to be a digit.
	 */
	public static String toNearestYearSymbol(String symbol) {
		if (hasTwoTrailingDigits(symbol)) return symbol;
		// The year comes from ServiceHome.getCurrentTime() rather than new Date(), so whatever
		// time ServiceHome reports decides the decade.
		int year = CollectionUtil.toYear(ServiceHome.getCurrentTime());
		int dec = (year/10)*10;
		int cen = (year/100)*100;
		int yr = dec + CollectionUtil.toInt(symbol.substring(symbol.length()-1));
		// Only one adjustment is applied, and the ahead test takes precedence; the final value is
		// not checked against the other bound.
		if (yr-year > 6)
			yr -= 10;
		else if (year-yr > 2)
			yr += 10;
		// Only the last character is replaced. The two-digit year is yr minus the century, for
		// example 2031 − 2000 = 31.
		symbol = symbol.substring(0, symbol.length()-1);
		symbol = symbol+(yr-cen);
		return symbol;
	}

	/**
	 * Builds the symbol a given service expects for an instrument that comes from sourceType. An
	 * explicit symbolData on the instrument overrides everything, and a null source type returns
	 * the raw symbol. After that the branches run in order: forex by pair, futures by root code
	 * and service, then indexes and stocks for IB or MEINTRADE sources. Anything unmatched falls
	 * through to the raw symbol. getSymbolForDate repeats the same tables from loose fields, so a
	 * mapping edited here is not seen there.
	 */
	public static String getSymbolForService(MWInstrument instrument, Enums.ServiceType sourceType, Enums.ServiceType serviceType) {
		if (!CollectionUtil.isEmpty(instrument.getSymbolData())) {
			return instrument.getSymbolData();
		}
		if (sourceType == null) {
			return instrument.getSymbol();
		}
		String symbol = instrument.getSymbol();
		String base = instrument.getUnderlying();
		// For IB sources the futures root is cut from the symbol by its length: five characters
		// keep three ("NKDZ4" → "NKD"), fewer than three keep all ("6E"), and anything else keeps
		// two ("ESZ4" → "ES"). Other sources use the instrument's underlying as given.
		if (sourceType.isIB() && instrument.isFuture()) {
			if (symbol.length() == 5)
				base = symbol.substring(0,3);
			else if (symbol.length() < 3)
				base = symbol;
			else
				base = symbol.substring(0,2);
		}
		// Cash instruments are normalised to a six-letter pair and respelled for the target
		// service. This branch always returns, so the futures and index rules below never see
		// forex.
		if (instrument.isCash()) {
			String oldSym = symbol;
			symbol = SymbolUtil.toForexPair(symbol);
			// A symbol that toForexPair can't reduce is handed back exactly as it came, whatever
			// the target service.
			if (symbol.length() != 6)
				return oldSym;
			else if (serviceType.isIB()) {
				// The dotted form: "EURUSD" becomes "EUR.USD". toForexPair strips the dot to read
				// it back.
				symbol = symbol.substring(0,3)+"."+symbol.substring(3);
			}
			else if (serviceType.isFXCM() || serviceType == Enums.ServiceType.FOREX ||
					 serviceType == Enums.ServiceType.OANDA || serviceType == Enums.ServiceType.OANDAV20 ||
					 serviceType == Enums.ServiceType.TRADEKING) {
				// These services share the slash form: "EURUSD" becomes "EUR/USD".
				symbol = symbol.substring(0,3)+"/"+symbol.substring(3);
			}
			else if (serviceType == Enums.ServiceType.FENLABEX) {
				// Gives "EURUSD.FXCM"; toForexPair removes ".FXCM" as a whole before the bare dot
				// is stripped.
				symbol = symbol + ".FXCM";
			}
			else if (serviceType == Enums.ServiceType.BARCHART) {
				symbol = "^"+symbol;
			}
			else if (serviceType == Enums.ServiceType.CALTAREX) {
    			// caltaRex drops every "USD" from the pair, so "EURUSD" becomes "EUR A0-FX" and
    			// "USDJPY" becomes "JPY A0-FX".
    			if (symbol.startsWith("USD") || symbol.endsWith("USD"))
    				symbol = CollectionUtil.replace(symbol, "USD", "");
				// A cross that contains no "USD", such as "EURGBP", keeps all six letters and
				// becomes "EURGBP A0-FX".
				symbol = symbol+" A0-FX";
			}
			else if (serviceType == Enums.ServiceType.GOOGLE) {
				// This branch and TRADE_STATION's keep the bare pair; naming them keeps them out
				// of the final else, which would restore the caller's original spelling.
				symbol = symbol;
			}
			else if (serviceType.isCQG()) {
				// Prefixing "DI" gives an eight-character symbol, which toForexPair's "DI" rule
				// strips back to the pair.
				symbol = "DI" + symbol;
			}
			else if (serviceType == Enums.ServiceType.METASTOCK) {
				// USD-based pairs drop the USD and gain "=" ("USDJPY" → "JPY="); others keep all
				// six letters ("EURUSD" → "EURUSD="). toForexPair reads "JPY=" back as "USDJPY"
				// through its three-letter rule.
				if (symbol.startsWith("USD")) {
					symbol = symbol.substring(3) + "=";
				} else {
					symbol = symbol + "=";
				}
			}
			else if (serviceType == Enums.ServiceType.JALNOZO) {
				// "EURUSD" becomes "FX$EUR.USD"; toForexPair removes "FX$" and the dot to recover
				// the pair.
				symbol = "FX$"+symbol.substring(0,3)+"."+symbol.substring(3);
			}
			else if (serviceType == Enums.ServiceType.TRADE_STATION) {
				symbol = symbol;
			}
			else if (serviceType == Enums.ServiceType.MONEYNET) {
				symbol = "X:"+symbol;
			}
			else {
				// Any service not named above gets the caller's original symbol, not the
				// normalised pair.
				symbol = oldSym;
			}
			return symbol;
		}
		else if (sourceType.isCQG()) {
			// For this source, legacy roots are converted to standard ones ("EP" → "ES", "CLE" →
			// "CL") before the futures tables below are consulted.
			base = mapToStandardCode(base);
		}

		// Futures
		if (serviceType == Enums.ServiceType.MONEYNET && instrument.isFuture()) {
			// Unlike the other futures branches, this one doesn't return here; the "F:"+root value
			// reaches the final return at the end of the method.
			symbol = "F:" + base;
		}
		else if (serviceType == Enums.ServiceType.CALTAREX && instrument.isFuture()) {
			// The checks run top to bottom and the first match returns. Root matches come before
			// the prefix tests on the full symbol ("FDAX", "COIL", …). For an expiry in December
			// 2024, "FDAX…" becomes "AX Z4-DT" (month code, then the last year digit), while
			// "COIL…" expiring in November 2024 uses the following month with the digit first:
			// "BRN 4Z-ICE".
			if (CollectionUtil.isEqual((Object)base, "RB"))
				return "RBT #F";
			else if (CollectionUtil.isEqual((Object)base, "OJ"))
				return "JO #F";
			else if (CollectionUtil.isEqual((Object)base, "QC"))
				return "XQC #F";
			else if (CollectionUtil.isEqual((Object)base, "SEK"))
				return "SEK A0-FX";
            else if (CollectionUtil.isEqual((Object)base, "TRY"))
                return "TRY A0-FX";
            else if (CollectionUtil.isEqual((Object)base, "WTI"))
                return "WTI A0-FX";
			else if (CollectionUtil.isEqual((Object)base, "J7"))
				return "ZJ #F";
			else if (CollectionUtil.isEqual((Object)base, "EMD"))
				return "MC #F";
			else if (CollectionUtil.isEqual((Object)base, "ENC"))
				return "QCN #F";
			else if (CollectionUtil.isEqual((Object)base, "ENQ"))
				return "NQ #F";
			else if (CollectionUtil.isEqual((Object)base, "SMC"))
				return "T6 #F";
			else if (CollectionUtil.isEqual((Object)base, "TFE"))
				return "TF #F";
			else if (symbol.startsWith("FDAX"))
				return "AX "+getContractCode(instrument.getExpiryDate())+"-DT";
			else if (symbol.startsWith("FESX"))
				return "ET "+getContractCode(instrument.getExpiryDate())+"-DT";
			else if (symbol.startsWith("FGBL"))
				return "GB "+getContractCode(instrument.getExpiryDate())+"-DT";
			else if (symbol.startsWith("FGBM"))
				return "GL "+getContractCode(instrument.getExpiryDate())+"-DT";
			else if (symbol.startsWith("FGBS"))
				return "BZ "+getContractCode(instrument.getExpiryDate())+"-DT";
			else if (symbol.startsWith("FGBX"))
				return "BX "+getContractCode(instrument.getExpiryDate())+"-DT";
			else if (symbol.startsWith("FSTX"))
				return "ST "+getContractCode(instrument.getExpiryDate())+"-DT";
			else if (symbol.startsWith("COIL"))
				return "BRN "+getNextMonthCode(instrument.getExpiryDate())+"-ICE";
			// Roots with no entry above get " #F" appended, for example "CL" becomes "CL #F"; this
			// is the suffix matchesFutureSuffix tests for this service.
			return base + " #F";

		}
		else if (serviceType == Enums.ServiceType.METASTOCK && instrument.isFuture()) {
			// The first match wins. Every listed code ends in "c1", as does the fallback below,
			// which matches the "C1" suffix that matchesFutureSuffix checks after uppercasing.
			if (CollectionUtil.isEqual((Object)base, "ZC"))
				return "Cc1";
			else if (CollectionUtil.isEqual((Object)base, "ZW"))
				return "Wc1";
			else if (CollectionUtil.isEqual((Object)base, "ZS"))
				return "Sc1";
			else if (CollectionUtil.isEqual((Object)base, "ZO"))
				return "Oc1";
			else if (CollectionUtil.isEqual((Object)base, "6A"))
				return "ADc1";
			else if (CollectionUtil.isEqual((Object)base, "6B"))
				return "BPc1";
			else if (CollectionUtil.isEqual((Object)base, "6C"))
				return "CDc1";
			else if (CollectionUtil.isEqual((Object)base, "6E"))
				return "EDc1";
			else if (CollectionUtil.isEqual((Object)base, "6J"))
				return "JYc1";
			else if (CollectionUtil.isEqual((Object)base, "6N"))
				return "NEc1";
			else if (CollectionUtil.isEqual((Object)base, "6S"))
				return "SFc1";
			// An unlisted root such as "CL" gives "CLc1".
			return base + "c1";

		}
		else if (serviceType == Enums.ServiceType.FENLABEX && instrument.isFuture()) {
			// The specific currency roots must stay above the generic startsWith("6") rule;
			// otherwise "6L" would give "@M6L#" instead of "@BR#". Other roots starting with "6",
			// such as "6E", do become "@M6E#". Roots from GC to RB take a '+' prefix instead of
			// '@', and getTradingHoursCode strips either one.
			if (CollectionUtil.isEqual((Object)base, "6L"))
				return "@BR#";
			else if (CollectionUtil.isEqual((Object)base, "6N"))
				return "@NE#";
			else if (CollectionUtil.isEqual((Object)base, "6M"))
				return "@PX#";
			else if (CollectionUtil.isEqual((Object)base, "J7"))
				return "@JE#";
			else if (CollectionUtil.isEqual((Object)base, "6J"))
				return "@JY#";
			else if (base.startsWith("6"))
				return "@M"+base+"#";
			else if (CollectionUtil.isEqual((Object)base, "ZC"))
				return "@C#";
			else if (CollectionUtil.isEqual((Object)base, "ZI"))
				return "@YI#";
			else if (CollectionUtil.isEqual((Object)base, "ZW"))
				return "@W#";
			else if (CollectionUtil.isEqual((Object)base, "ZS"))
				return "@S#";
			else if (CollectionUtil.isEqual((Object)base, "ZO"))
				return "@O#";
			else if (CollectionUtil.isEqual((Object)base, "ZL"))
				return "@BO#";
			else if (CollectionUtil.isEqual((Object)base, "ZM"))
				return "@SM#";
			else if (CollectionUtil.isEqual((Object)base, "ZR"))
				return "@RR#";
			else if (CollectionUtil.isEqual((Object)base, "DX"))
				return "@DX#";
			else if (CollectionUtil.isEqual((Object)base, "GE"))
				return "@ED#";
			else if (CollectionUtil.isEqual((Object)base, "ZB"))
				return "@NZ#";
			else if (CollectionUtil.isEqual((Object)base, "ZN"))
				return "@TY#";
			else if (CollectionUtil.isEqual((Object)base, "ZF"))
				return "@FV#";
			else if (CollectionUtil.isEqual((Object)base, "ZT"))
				return "@TU#";
			else if (CollectionUtil.isEqual((Object)base, "ZG"))
				return "@ZG#";
			else if (CollectionUtil.isEqual((Object)base, "ZI"))
				return "@ZI#";
			else if (CollectionUtil.isEqual((Object)base, "QC"))
				return "@QC#";
			else if (CollectionUtil.isEqual((Object)base, "GC"))
				return "+GC#";
			else if (CollectionUtil.isEqual((Object)base, "HG"))
				return "+HG#";
			else if (CollectionUtil.isEqual((Object)base, "PL"))
				return "+PL#";
			else if (CollectionUtil.isEqual((Object)base, "PA"))
				return "+PA#";
			else if (CollectionUtil.isEqual((Object)base, "SI"))
				return "+SI#";
			else if (CollectionUtil.isEqual((Object)base, "HO"))
				return "+HO#";
			else if (CollectionUtil.isEqual((Object)base, "NG"))
				return "+NG#";
			else if (CollectionUtil.isEqual((Object)base, "CL"))
				return "+CL#";
			else if (CollectionUtil.isEqual((Object)base, "RB"))
				return "+RB#";
			else if (CollectionUtil.isEqual((Object)base, "QM"))
				return "@QM#";
			else if (CollectionUtil.isEqual((Object)base, "QG"))
				return "@QG#";
			else if (CollectionUtil.isEqual((Object)base, "NKD"))
				return "@NKD#";
			else if (CollectionUtil.isEqual((Object)base, "ZD"))
				return "@DD#";
			else if (CollectionUtil.isEqual((Object)base, "QCN"))
				return "@QCN#";
			else if (CollectionUtil.isEqual((Object)base, "MD"))
				return "@MD#";
			else if (CollectionUtil.isEqual((Object)base, "SMC"))
				return "@SMC#";
			else if (CollectionUtil.isEqual((Object)base, "SMP"))
				return "@SMP#";
			else if (CollectionUtil.isEqual((Object)base, "BIO"))
				return "@BIO#";
			else if (symbol.startsWith("FDAX"))
				return "XG#";
			else if (symbol.startsWith("FESX"))
				return "EX#";
			else if (symbol.startsWith("FGBL")) // Euro-Bund
				return "BD#";
			else if (symbol.startsWith("FGBM")) // Euro-Bobl
				return "BL#";
			else if (symbol.startsWith("FGBS")) // Schatz
				return "EZ#";
			else if (symbol.startsWith("FGBX")) // Buxl
				return "BX#";
			else if (CollectionUtil.isEqual((Object)base, "TF"))
				return "TF#";
			// Unlisted roots become "@"+root+"#", for example "ES" → "@ES#". getMinTickForExchange
			// and getPointValueForExchange test this form with startsWith("@ES").
			return "@" + base + "#";

		}
		else if (serviceType == Enums.ServiceType.BARCHART && instrument.isFuture()) {
			// Without an expiry there is no month or year to append, so the raw symbol is
			// returned.
			if (instrument.getExpiryDate() == null) return symbol;
			// Roots are renamed first, and the month and year are appended afterwards. Roots not
			// listed keep their own spelling, and the "F…" prefix tests look at the full symbol
			// rather than the root.
			if (CollectionUtil.isEqual((Object)base, "NKD"))
				base = "NY";
			else if (CollectionUtil.isEqual((Object)base, "QCN"))
				base = "NQ";
			else if (CollectionUtil.isEqual((Object)base, "SMC"))
				base = "PC";
			else if (CollectionUtil.isEqual((Object)base, "SMP"))
				base = "PC";
			else if (CollectionUtil.isEqual((Object)base, "EMD"))
				base = "EW";
			else if (CollectionUtil.isEqual((Object)base, "BIO"))
				base = "NB";
			else if (CollectionUtil.isEqual((Object)base, "6A"))
				base = "A6";
			else if (CollectionUtil.isEqual((Object)base, "M6A"))
				base = "A6";
			else if (CollectionUtil.isEqual((Object)base, "6C"))
				base = "D6";
			else if (CollectionUtil.isEqual((Object)base, "6B"))
				base = "B6";
			else if (CollectionUtil.isEqual((Object)base, "M6B"))
				base = "B6";
			else if (CollectionUtil.isEqual((Object)base, "6E"))
				base = "E6";
			else if (CollectionUtil.isEqual((Object)base, "M6E"))
				base = "E6";
			else if (CollectionUtil.isEqual((Object)base, "6J"))
				base = "J6";
			else if (CollectionUtil.isEqual((Object)base, "M6J"))
				base = "J6";
			else if (CollectionUtil.isEqual((Object)base, "6M"))
				base = "M6";
			else if (CollectionUtil.isEqual((Object)base, "6N"))
				base = "N6";
			else if (CollectionUtil.isEqual((Object)base, "6S"))
				base = "S6";
			else if (CollectionUtil.isEqual((Object)base, "M6S"))
				base = "S6";
			else if (CollectionUtil.isEqual((Object)base, "6T"))
				base = "T6";
			else if (CollectionUtil.isEqual((Object)base, "6L"))
				base = "L6";
            else if (CollectionUtil.isEqual((Object)base, "TRY"))
                base = "E4";
            else if (CollectionUtil.isEqual((Object)base, "SEK"))
                base = "SK";
			else if (CollectionUtil.isEqual((Object)base, "GPB"))
				base = "PD";
			else if (CollectionUtil.isEqual((Object)base, "ZI"))
				base = "SI";
			else if (CollectionUtil.isEqual((Object)base, "NK"))
				base = "NY";
			else if (CollectionUtil.isEqual((Object)base, "TF"))
				base = "RJ";
			else if (CollectionUtil.isEqual((Object)base, "DC"))
				base = "DL";
			else if (symbol.startsWith("FDAX"))
				base = "DY";
			else if (symbol.startsWith("FGBL")) // Euro-Bund
				base = "GG";
			else if (symbol.startsWith("FGBM")) // Euro-Bobl
				base = "HR";
			else if (symbol.startsWith("FESX")) // Euro Stoxx 50
				base = "FX";
			else if (symbol.startsWith("FGBS")) // Schatz
				base = "HF";
			else if (symbol.startsWith("FSTX")) // STOXX 50
				base = "FS";
			// monthCode maps 0 to "F" and 11 to "Z", so the value from getMonth is used as a
			// zero-based month.
			int year = CollectionUtil.getYear(instrument.getExpiryDate());
			year %= 100;
			// For an expiry in March 2025 with root "6E": the base becomes "E6", the month code is
			// "H", and 2025 % 100 = 25, giving "E6H25".
			return base + monthCode(CollectionUtil.getMonth(instrument.getExpiryDate())) + year;
		}
		// Now for stocks/indexes
		else if ((sourceType == Enums.ServiceType.IB || sourceType == Enums.ServiceType.MEINTRADE) &&
			serviceType == Enums.ServiceType.CALTAREX && instrument.isIndex()) {
			// The index branches apply only when the source is IB or MEINTRADE. Known names map to
			// fixed codes, and any other name gets "$" in front, so "RUT" becomes "$RUT".
			if (CollectionUtil.isEqual((Object)symbol, "DTX"))
				return "$DTX";
			else if (CollectionUtil.isEqual((Object)symbol, "DJX"))
				return "$DNS";
			else if (CollectionUtil.isEqual((Object)symbol, "INDU"))
				return "$INDU";
			else if (CollectionUtil.isEqual((Object)symbol, "SPX"))
				return "$SPX";
			else if (CollectionUtil.isEqual((Object)symbol, "NDX"))
				return "$NDX";
			else if (CollectionUtil.isEqual((Object)symbol, "COMP"))
				return "$COMPQ";
			return "$"+symbol;
		}
		else if ((sourceType == Enums.ServiceType.IB || sourceType == Enums.ServiceType.MEINTRADE) &&
				serviceType == Enums.ServiceType.FENLABEX && instrument.isIndex()) {
			// "DTX" and "DJX" both map to "TRAN.X", and "SPX" takes ".XO". Any other name gets
			// ".X" appended.
			if (CollectionUtil.isEqual((Object)symbol, "DTX"))
				return "TRAN.X";
			else if (CollectionUtil.isEqual((Object)symbol, "DJX"))
				return "TRAN.X";
			else if (CollectionUtil.isEqual((Object)symbol, "INDU"))
				return "INDU.X";
			else if (CollectionUtil.isEqual((Object)symbol, "SPX"))
				return "SPX.XO";
			else if (CollectionUtil.isEqual((Object)symbol, "NDX"))
				return "NDX.X";
			else if (CollectionUtil.isEqual((Object)symbol, "COMP"))
				return "COMP.X";
			return symbol+".X";
		}
		else if ((sourceType == Enums.ServiceType.IB || sourceType == Enums.ServiceType.MEINTRADE) &&
				serviceType == Enums.ServiceType.METASTOCK && instrument.isIndex()) {
			// Any other name gets a leading dot, so "VIX" becomes ".VIX"; "DJX" has no entry here
			// and becomes ".DJX".
			if (CollectionUtil.isEqual((Object)symbol, "DTX"))
				return ".DJT";
			else if (CollectionUtil.isEqual((Object)symbol, "INDU"))
				return ".DJI";
			else if (CollectionUtil.isEqual((Object)symbol, "SPX"))
				return ".SPX";
			else if (CollectionUtil.isEqual((Object)symbol, "NDX"))
				return ".NDX";
			else if (CollectionUtil.isEqual((Object)symbol, "COMP"))
				return ".IXIC";
			return "."+symbol;
		}
		else if ((sourceType == Enums.ServiceType.IB || sourceType == Enums.ServiceType.MEINTRADE) &&
				serviceType == Enums.ServiceType.BARCHART && instrument.isIndex()) {
			// "DTX" and "DJX" share "$DOWT". Any other name gets "$" in front, as in the CALTAREX
			// table.
			if (CollectionUtil.isEqual((Object)symbol, "DTX"))
				return "$DOWT";
			else if (CollectionUtil.isEqual((Object)symbol, "DJX"))
				return "$DOWT";
			else if (CollectionUtil.isEqual((Object)symbol, "INDU"))
				return "$DOWI";
			else if (CollectionUtil.isEqual((Object)symbol, "SPX"))
				return "$SPX";
			else if (CollectionUtil.isEqual((Object)symbol, "NDX"))
				return "$IUXX";
			else if (CollectionUtil.isEqual((Object)symbol, "COMP"))
				return "$NASX";
			return "$"+symbol;
		}
		else if ((sourceType == Enums.ServiceType.IB || sourceType == Enums.ServiceType.MEINTRADE) && instrument.isStock()) {
			// Replace spaces in IB stock symbols with '.'
			symbol = CollectionUtil.replace(symbol, " ", ".");
		}
		// Reached by MONEYNET futures, by IB or MEINTRADE stocks after the space swap, and by
		// every case that no branch returned from.
		return symbol;
	}

	/**
	 * For some service and type pairs the symbol is replaced by a fixed string: IB cash gives
	 * "IDEALPRO", IB stock gives "SMART", both OANDA services give "OANDA", and so on. Several of
	 * these strings are the suffixes toForexPair strips (".IDEALPRO", ".SMART", ".OANDA", ".GAIN",
	 * ".FXCM"). The checks run in order, so any service rule wins over the final IB-source rule.
	 * When nothing matches, the symbol is returned unchanged.
	 */
	public static String getSymbolForType(String symbol, String underlying, Enums.InstrumentType type, Enums.ServiceType sourceType, Enums.ServiceType serviceType) {
		if (serviceType == Enums.ServiceType.IB) {
			if (type == Enums.InstrumentType.CASH)
				return "IDEALPRO";
			else if (type == Enums.InstrumentType.STOCK)
				return "SMART";
		}
		if (serviceType == Enums.ServiceType.OANDA) {
			return "OANDA";
		}
		if (serviceType == Enums.ServiceType.OANDAV20) {
			return "OANDA";
		}
		if (serviceType == Enums.ServiceType.TRADEKING && type == Enums.InstrumentType.CASH) {
			return "FX";
		}
		if (serviceType == Enums.ServiceType.TRADE_STATION && type == Enums.InstrumentType.CASH) {
			return "FOREX";
		}
		if (serviceType == Enums.ServiceType.FOREX) {
			return "GAIN";
		}
		if (serviceType == Enums.ServiceType.FXCM) {
			return "FXCM";
		}
		// This is the reverse of the IB stock rule above: when the source is IB and the value is
		// "SMART", the underlying is returned instead.
		if (sourceType == Enums.ServiceType.IB && CollectionUtil.isEqual((Object)symbol, "SMART")) {
			return underlying;
		}
		return symbol;
	}

	/**
	 * Performs the same translation as getSymbolForService but from loose fields, with date as the
	 * expiry for the date-coded outputs. There is no symbolData override, and a null source or
	 * target service returns the symbol unchanged. IB root extraction covers CONT_FUTURE as well
	 * as FUTURE, but the service-specific futures tables match FUTURE only. A CONT_FUTURE
	 * therefore gets its root but then reaches only the index and stock checks and the final
	 * return.
	 */
	public static String getSymbolForDate(String underlying, String symbol, Enums.InstrumentType type, Date date, Enums.ServiceType sourceType, Enums.ServiceType serviceType) {
		if (sourceType == null || serviceType == null) {
			return symbol;
		}

		String base = underlying;
		if (sourceType.isIB() && (type ==Enums.InstrumentType.FUTURE || type == Enums.InstrumentType.CONT_FUTURE)) {
			if (symbol.length() == 5)
				base = symbol.substring(0,3);
			else if (symbol.length() < 3)
				base = symbol;
			else
				base = symbol.substring(0,2);
		}
		// The forex handling mirrors getSymbolForService case for case. Keep the two in step when
		// changing a service spelling, or the two entry points will disagree.
		if (type == Enums.InstrumentType.CASH) {
			String oldSym = symbol;
			symbol = SymbolUtil.toForexPair(symbol);
			// As in getSymbolForService, a failed normalisation returns the symbol exactly as
			// passed.
			if (symbol.length() != 6)
				return oldSym;
			else if (serviceType.isIB()) {
				symbol = symbol.substring(0,3)+"."+symbol.substring(3);
			}
			else if (serviceType.isFXCM() || serviceType == Enums.ServiceType.FOREX ||
					 serviceType == Enums.ServiceType.OANDA || serviceType == Enums.ServiceType.OANDAV20 ||
					 serviceType == Enums.ServiceType.TRADEKING) {
				symbol = symbol.substring(0,3)+"/"+symbol.substring(3);
			}
			else if (serviceType == Enums.ServiceType.FENLABEX) {
				symbol = symbol + ".FXCM";
			}
			else if (serviceType == Enums.ServiceType.BARCHART) {
				symbol = "^"+symbol;
			}
			else if (serviceType == Enums.ServiceType.CALTAREX) {
    			if (symbol.startsWith("USD") || symbol.endsWith("USD"))
    				symbol = CollectionUtil.replace(symbol, "USD", "");
				symbol = symbol+" A0-FX";
			}
			else if (serviceType == Enums.ServiceType.GOOGLE) {
				symbol = symbol;
			}
			else if (serviceType.isCQG()) {
				symbol = "DI" + symbol;
			}
			else if (serviceType == Enums.ServiceType.METASTOCK) {
				if (symbol.startsWith("USD")) {
					symbol = symbol.substring(3) + "=";
				} else {
					symbol = symbol + "=";
				}
			}
			else if (serviceType == Enums.ServiceType.JALNOZO) {
				symbol = "FX$"+symbol.substring(0,3)+"."+symbol.substring(3);
			}
			else if (serviceType == Enums.ServiceType.TRADE_STATION) {
				symbol = symbol;
			}
			else if (serviceType == Enums.ServiceType.MONEYNET) {
				symbol = "X:"+symbol;
			}
			else {
				symbol = oldSym;
			}
			return symbol;
		}
		else if (sourceType.isCQG()) {
			// Legacy roots from this source are standardised before the futures tables are
			// searched, just as in getSymbolForService.
			base = mapToStandardCode(base);
		}

		// Futures
		if (serviceType == Enums.ServiceType.MONEYNET && type == Enums.InstrumentType.FUTURE) {
			// As in getSymbolForService, the MONEYNET value is not returned here but by the final
			// return of the method.
			symbol = "F:" + base;
		}
		else if (serviceType == Enums.ServiceType.CALTAREX && type == Enums.InstrumentType.FUTURE) {
			// The date-coded cases use the date parameter for both getContractCode and
			// getNextMonthCode. A date in June 2025 gives "ST M5-DT" for an "FSTX…" symbol and
			// "BRN 5N-ICE" for a "COIL…" one.
			if (CollectionUtil.isEqual((Object)base, "RB"))
				return "RBT #F";
			else if (CollectionUtil.isEqual((Object)base, "OJ"))
				return "JO #F";
			else if (CollectionUtil.isEqual((Object)base, "QC"))
				return "XQC #F";
			else if (CollectionUtil.isEqual((Object)base, "SEK"))
				return "SEK A0-FX";
            else if (CollectionUtil.isEqual((Object)base, "TRY"))
                return "TRY A0-FX";
            else if (CollectionUtil.isEqual((Object)base, "WTI"))
                return "WTI A0-FX";
			else if (CollectionUtil.isEqual((Object)base, "J7"))
				return "ZJ #F";
			else if (CollectionUtil.isEqual((Object)base, "EMD"))
				return "MC #F";
			else if (CollectionUtil.isEqual((Object)base, "ENC"))
				return "QCN #F";
			else if (CollectionUtil.isEqual((Object)base, "ENQ"))
				return "NQ #F";
			else if (CollectionUtil.isEqual((Object)base, "SMC"))
				return "T6 #F";
			else if (CollectionUtil.isEqual((Object)base, "TFE"))
				return "TF #F";
			else if (symbol.startsWith("FDAX"))
				return "AX "+getContractCode(date)+"-DT";
			else if (symbol.startsWith("FESX"))
				return "ET "+getContractCode(date)+"-DT";
			else if (symbol.startsWith("FGBL"))
				return "GB "+getContractCode(date)+"-DT";
			else if (symbol.startsWith("FGBM"))
				return "GL "+getContractCode(date)+"-DT";
			else if (symbol.startsWith("FGBS"))
				return "BZ "+getContractCode(date)+"-DT";
			else if (symbol.startsWith("FGBX"))
				return "BX "+getContractCode(date)+"-DT";
			else if (symbol.startsWith("FSTX"))
				return "ST "+getContractCode(date)+"-DT";
			else if (symbol.startsWith("COIL"))
				return "BRN "+getNextMonthCode(date)+"-ICE";
			return base + " #F";

		}
		else if (serviceType == Enums.ServiceType.METASTOCK && type == Enums.InstrumentType.FUTURE) {
			// Same table as getSymbolForService's METASTOCK branch; an unlisted root gets "c1"
			// appended.
			if (CollectionUtil.isEqual((Object)base, "ZC"))
				return "Cc1";
			else if (CollectionUtil.isEqual((Object)base, "ZW"))
				return "Wc1";
			else if (CollectionUtil.isEqual((Object)base, "ZS"))
				return "Sc1";
			else if (CollectionUtil.isEqual((Object)base, "ZO"))
				return "Oc1";
			else if (CollectionUtil.isEqual((Object)base, "6A"))
				return "ADc1";
			else if (CollectionUtil.isEqual((Object)base, "6B"))
				return "BPc1";
			else if (CollectionUtil.isEqual((Object)base, "6C"))
				return "CDc1";
			else if (CollectionUtil.isEqual((Object)base, "6E"))
				return "EDc1";
			else if (CollectionUtil.isEqual((Object)base, "6J"))
				return "JYc1";
			else if (CollectionUtil.isEqual((Object)base, "6N"))
				return "NEc1";
			else if (CollectionUtil.isEqual((Object)base, "6S"))
				return "SFc1";
			return base + "c1";

		}
		else if (serviceType == Enums.ServiceType.FENLABEX && type == Enums.InstrumentType.FUTURE) {
			// Same order rule as in getSymbolForService: the specific "6" roots must stay above
			// the generic startsWith("6") test.
			if (CollectionUtil.isEqual((Object)base, "6L"))
				return "@BR#";
			else if (CollectionUtil.isEqual((Object)base, "6N"))
				return "@NE#";
			else if (CollectionUtil.isEqual((Object)base, "6M"))
				return "@PX#";
			else if (CollectionUtil.isEqual((Object)base, "J7"))
				return "@JE#";
			else if (CollectionUtil.isEqual((Object)base, "6J"))
				return "@JY#";
			else if (base.startsWith("6"))
				return "@M"+base+"#";
			else if (CollectionUtil.isEqual((Object)base, "ZC"))
				return "@C#";
			else if (CollectionUtil.isEqual((Object)base, "ZI"))
				return "@YI#";
			else if (CollectionUtil.isEqual((Object)base, "ZW"))
				return "@W#";
			else if (CollectionUtil.isEqual((Object)base, "ZS"))
				return "@S#";
			else if (CollectionUtil.isEqual((Object)base, "ZO"))
				return "@O#";
			else if (CollectionUtil.isEqual((Object)base, "ZL"))
				return "@BO#";
			else if (CollectionUtil.isEqual((Object)base, "ZM"))
				return "@SM#";
			else if (CollectionUtil.isEqual((Object)base, "ZR"))
				return "@RR#";
			else if (CollectionUtil.isEqual((Object)base, "DX"))
				return "@DX#";
			else if (CollectionUtil.isEqual((Object)base, "GE"))
				return "@ED#";
			else if (CollectionUtil.isEqual((Object)base, "ZB"))
				return "@NZ#";
			else if (CollectionUtil.isEqual((Object)base, "ZN"))
				return "@TY#";
			else if (CollectionUtil.isEqual((Object)base, "ZF"))
				return "@FV#";
			else if (CollectionUtil.isEqual((Object)base, "ZT"))
				return "@TU#";
			else if (CollectionUtil.isEqual((Object)base, "ZG"))
				return "@ZG#";
			else if (CollectionUtil.isEqual((Object)base, "ZI"))
				return "@ZI#";
			else if (CollectionUtil.isEqual((Object)base, "QC"))
				return "@QC#";
			else if (CollectionUtil.isEqual((Object)base, "GC"))
				return "+GC#";
			else if (CollectionUtil.isEqual((Object)base, "HG"))
				return "+HG#";
			else if (CollectionUtil.isEqual((Object)base, "PL"))
				return "+PL#";
			else if (CollectionUtil.isEqual((Object)base, "PA"))
				return "+PA#";
			else if (CollectionUtil.isEqual((Object)base, "SI"))
				return "+SI#";
			else if (CollectionUtil.isEqual((Object)base, "HO"))
				return "+HO#";
			else if (CollectionUtil.isEqual((Object)base, "NG"))
				return "+NG#";
			else if (CollectionUtil.isEqual((Object)base, "CL"))
				return "+CL#";
			else if (CollectionUtil.isEqual((Object)base, "RB"))
				return "+RB#";
			else if (CollectionUtil.isEqual((Object)base, "QM"))
				return "@QM#";
			else if (CollectionUtil.isEqual((Object)base, "QG"))
				return "@QG#";
			else if (CollectionUtil.isEqual((Object)base, "NKD"))
				return "@NKD#";
			else if (CollectionUtil.isEqual((Object)base, "ZD"))
				return "@DD#";
			else if (CollectionUtil.isEqual((Object)base, "QCN"))
				return "@QCN#";
			else if (CollectionUtil.isEqual((Object)base, "MD"))
				return "@MD#";
			else if (CollectionUtil.isEqual((Object)base, "SMC"))
				return "@SMC#";
			else if (CollectionUtil.isEqual((Object)base, "SMP"))
				return "@SMP#";
			else if (CollectionUtil.isEqual((Object)base, "BIO"))
				return "@BIO#";
			else if (symbol.startsWith("FDAX"))
				return "XG#";
			else if (symbol.startsWith("FESX"))
				return "EX#";
			else if (symbol.startsWith("FGBL")) // Euro-Bund
				return "BD#";
			else if (symbol.startsWith("FGBM")) // Euro-Bobl
				return "BL#";
			else if (symbol.startsWith("FGBS")) // Schatz
				return "EZ#";
			else if (symbol.startsWith("FGBX")) // Buxl
				return "BX#";
			else if (CollectionUtil.isEqual((Object)base, "TF"))
				return "TF#";
			// Fallback spelling: "@" + root + "#", the form getTradingHoursCode strips back to a
			// bare root.
			return "@" + base + "#";

		}
		else if (serviceType == Enums.ServiceType.BARCHART && type == Enums.InstrumentType.FUTURE) {
			// Returns the untranslated symbol when no date is given, just as getSymbolForService
			// does when the expiry is missing.
			if (date == null) return symbol;
			if (CollectionUtil.isEqual((Object)base, "NKD"))
				base = "NY";
			else if (CollectionUtil.isEqual((Object)base, "QCN"))
				base = "NQ";
			else if (CollectionUtil.isEqual((Object)base, "SMC"))
				base = "PC";
			else if (CollectionUtil.isEqual((Object)base, "SMP"))
				base = "PC";
			else if (CollectionUtil.isEqual((Object)base, "EMD"))
				base = "EW";
			else if (CollectionUtil.isEqual((Object)base, "BIO"))
				base = "NB";
			else if (CollectionUtil.isEqual((Object)base, "6A"))
				base = "A6";
			else if (CollectionUtil.isEqual((Object)base, "M6A"))
				base = "A6";
			else if (CollectionUtil.isEqual((Object)base, "6C"))
				base = "D6";
			else if (CollectionUtil.isEqual((Object)base, "6B"))
				base = "B6";
			else if (CollectionUtil.isEqual((Object)base, "M6B"))
				base = "B6";
			else if (CollectionUtil.isEqual((Object)base, "6E"))
				base = "E6";
			else if (CollectionUtil.isEqual((Object)base, "M6E"))
				base = "E6";
			else if (CollectionUtil.isEqual((Object)base, "6J"))
				base = "J6";
			else if (CollectionUtil.isEqual((Object)base, "M6J"))
				base = "J6";
			else if (CollectionUtil.isEqual((Object)base, "6M"))
				base = "M6";
			else if (CollectionUtil.isEqual((Object)base, "6N"))
				base = "N6";
			else if (CollectionUtil.isEqual((Object)base, "6S"))
				base = "S6";
			else if (CollectionUtil.isEqual((Object)base, "M6S"))
				base = "S6";
			else if (CollectionUtil.isEqual((Object)base, "6T"))
				base = "T6";
			else if (CollectionUtil.isEqual((Object)base, "6L"))
				base = "L6";
            else if (CollectionUtil.isEqual((Object)base, "TRY"))
                base = "E4";
            else if (CollectionUtil.isEqual((Object)base, "SEK"))
                base = "SK";
			else if (CollectionUtil.isEqual((Object)base, "GPB"))
				base = "PD";
			else if (CollectionUtil.isEqual((Object)base, "ZI"))
				base = "SI";
			else if (CollectionUtil.isEqual((Object)base, "NK"))
				base = "NY";
			else if (CollectionUtil.isEqual((Object)base, "TF"))
				base = "RJ";
			else if (CollectionUtil.isEqual((Object)base, "DC"))
				base = "DL";
			else if (symbol.startsWith("FDAX"))
				base = "DY";
			else if (symbol.startsWith("FGBL")) // Euro-Bund
				base = "GG";
			else if (symbol.startsWith("FGBM")) // Euro-Bobl
				base = "HR";
			else if (symbol.startsWith("FESX")) // Euro Stoxx 50
				base = "FX";
			else if (symbol.startsWith("FGBS")) // Schatz
				base = "HF";
			else if (symbol.startsWith("FSTX")) // STOXX 50
				base = "FS";
			int year = CollectionUtil.getYear(date);
			year = year%100;
			// For a date in September 2024 with root "ZC": "ZC" + "U" + 24 gives "ZCU24".
			return base + monthCode(CollectionUtil.getMonth(date)) + year;
		}
		// Now for stocks/indexes
		else if ((sourceType == Enums.ServiceType.IB || sourceType == Enums.ServiceType.MEINTRADE) &&
			serviceType == Enums.ServiceType.CALTAREX && type == Enums.InstrumentType.INDEX) {
			// From here on, the branches depend on the source being IB or MEINTRADE and on type
			// INDEX or STOCK, mirroring getSymbolForService.
			if (CollectionUtil.isEqual((Object)symbol, "DTX"))
				return "$DTX";
			else if (CollectionUtil.isEqual((Object)symbol, "DJX"))
				return "$DNS";
			else if (CollectionUtil.isEqual((Object)symbol, "INDU"))
				return "$INDU";
			else if (CollectionUtil.isEqual((Object)symbol, "SPX"))
				return "$SPX";
			else if (CollectionUtil.isEqual((Object)symbol, "NDX"))
				return "$NDX";
			else if (CollectionUtil.isEqual((Object)symbol, "COMP"))
				return "$COMPQ";
			return "$"+symbol;
		}
		else if ((sourceType == Enums.ServiceType.IB || sourceType == Enums.ServiceType.MEINTRADE) &&
				serviceType == Enums.ServiceType.FENLABEX && type == Enums.InstrumentType.INDEX) {
			if (CollectionUtil.isEqual((Object)symbol, "DTX"))
				return "TRAN.X";
			else if (CollectionUtil.isEqual((Object)symbol, "DJX"))
				return "TRAN.X";
			else if (CollectionUtil.isEqual((Object)symbol, "INDU"))
				return "INDU.X";
			else if (CollectionUtil.isEqual((Object)symbol, "SPX"))
				return "SPX.XO";
			else if (CollectionUtil.isEqual((Object)symbol, "NDX"))
				return "NDX.X";
			else if (CollectionUtil.isEqual((Object)symbol, "COMP"))
				return "COMP.X";
			return symbol+".X";
		}
		else if ((sourceType == Enums.ServiceType.IB || sourceType == Enums.ServiceType.MEINTRADE) &&
				serviceType == Enums.ServiceType.METASTOCK && type == Enums.InstrumentType.INDEX) {
			if (CollectionUtil.isEqual((Object)symbol, "DTX"))
				return ".DJT";
			else if (CollectionUtil.isEqual((Object)symbol, "INDU"))
				return ".DJI";
			else if (CollectionUtil.isEqual((Object)symbol, "SPX"))
				return ".SPX";
			else if (CollectionUtil.isEqual((Object)symbol, "NDX"))
				return ".NDX";
			else if (CollectionUtil.isEqual((Object)symbol, "COMP"))
				return ".IXIC";
			return "."+symbol;
		}
		else if ((sourceType == Enums.ServiceType.IB || sourceType == Enums.ServiceType.MEINTRADE) &&
				serviceType == Enums.ServiceType.BARCHART && type == Enums.InstrumentType.INDEX) {
			if (CollectionUtil.isEqual((Object)symbol, "DTX"))
				return "$DOWT";
			else if (CollectionUtil.isEqual((Object)symbol, "DJX"))
				return "$DOWT";
			else if (CollectionUtil.isEqual((Object)symbol, "INDU"))
				return "$DOWI";
			else if (CollectionUtil.isEqual((Object)symbol, "SPX"))
				return "$SPX";
			else if (CollectionUtil.isEqual((Object)symbol, "NDX"))
				return "$IUXX";
			else if (CollectionUtil.isEqual((Object)symbol, "COMP"))
				return "$NASX";
			return "$"+symbol;
		}
		else if ((sourceType == Enums.ServiceType.IB || sourceType == Enums.ServiceType.MEINTRADE) && type == Enums.InstrumentType.STOCK) {
			// Replace spaces in IB stock symbols with '.'
			symbol = CollectionUtil.replace(symbol, " ", ".");
		}
		// Reached by MONEYNET futures, by stocks with spaces turned into dots ("BRK B" → "BRK.B"),
		// and by everything unmatched.
		return symbol;
	}

	/**
	 * Maps a zero-based month to the standard futures month letter: 0 → "F" (January), 2 → "H", 11
	 * → "Z". Out-of-range values give an empty string rather than an error, so a bad month yields
	 * a code with no letter.
	 */
	public static String monthCode(int month) {
		String monthCode;
		switch(month) {
			case 0: monthCode = "F"; break;
			case 1: monthCode = "G"; break;
			case 2: monthCode = "H"; break;
			case 3: monthCode = "J"; break;
			case 4: monthCode = "K"; break;
			case 5: monthCode = "M"; break;
			case 6: monthCode = "N"; break;
			case 7: monthCode = "Q"; break;
			case 8: monthCode = "U"; break;
			case 9: monthCode = "V"; break;
			case 10: monthCode = "X"; break;
			case 11: monthCode = "Z"; break;
			default: monthCode = ""; break;
		}
		return monthCode;
	}

	/**
	 * Month letter followed by the last digit of the year: December 2024 gives "Z" + 2024 % 10 =
	 * "Z4".
	 */
	public static String getContractCode(Date expDate) {
		return monthCode(CollectionUtil.getMonth(expDate)) + (CollectionUtil.getYear(expDate)%10);
	}

	// Year digit followed by the code of the following month
	public static String getNextMonthCode(Date expDate) {
		// December wraps to January of the next year: an expiry in December 2024 gives month 0 and
		// year 2025, so "5F"; November 2024 gives "4Z". The digit comes first here, the reverse of
		// getContractCode.
		int nextMonth = CollectionUtil.getMonth(expDate) + 1;
		int year = CollectionUtil.getYear(expDate);
		if (nextMonth > 11) {
			nextMonth = 0;
			year++;
		}
		String month = monthCode(nextMonth);
		return ((year%10) + month);
	}

	/**
	 * December 2024 gives "Z24". The year is year % 100 as an int, with no zero padding.
	 */
	public static String getTwoDigitContractCode(Date expDate) {
		return monthCode(CollectionUtil.getMonth(expDate)) + (CollectionUtil.getYear(expDate)%100);
	}

	/**
	 * For METASTOCK the symbol is uppercased and, for the listed tickers, given a ".O" or ".N"
	 * suffix; the three "BRK" class spellings become "BRKa" or "BRKb". For isIB() services the
	 * same spellings become "BRK A" or "BRK B". Any other symbol is returned unchanged, except
	 * that a METASTOCK one comes back uppercased. service must not be null, because isIB() is
	 * called on it.
	 */
	public static String getStockSymbol(String symbol, Enums.ServiceType service) {
		if (service == Enums.ServiceType.METASTOCK) {
			symbol = symbol.toUpperCase();
			if (CollectionUtil.isIn(symbol.toUpperCase(), new String[] { "BIDU", "COST", "DECK", "FSLR", "LULU", "NFLX", "QCOM", "SBUX", "SHLD", "SNDK", "TXN", "WYNN", "QQQ", "AAPL", "MSFT", "EBAY", "GOOG", "GOOGL", "CSCO", "INTC", "YHOO", "AMZN" }))
				return symbol + ".O";
			else if (CollectionUtil.isIn(symbol.toUpperCase(), new String[] { "AEO", "BTU", "CSX", "DE", "FCX", "FDX", "GS", "HAL", "HD", "HES", "KO", "LOW", "PBR", "PHM", "POT", "RIG", "UA", "VLO", "XOM", "AXP", "BAC", "CAT", "USB", "IBM", "HPQ", "WMT", "JCP", "DIS", "GE", "MCD", "MAN", "C", "F", "TM", "HMC", "ORCL" }))
				return symbol + ".N";
			else if (CollectionUtil.isIn(symbol.toUpperCase(), new String[] { "BRK.A", "BRK A", "BRKA"}))
				return "BRKa";
			else if (CollectionUtil.isIn(symbol.toUpperCase(), new String[] { "BRK.B", "BRK B", "BRKB"}))
				return "BRKb";
		}
		if (service.isIB()) {
			if (CollectionUtil.isIn(symbol.toUpperCase(), new String[] { "BRK.A", "BRK A", "BRKA"}))
				return "BRK A";
			else if (CollectionUtil.isIn(symbol.toUpperCase(), new String[] { "BRK.B", "BRK B", "BRKB"}))
				return "BRK B";
		}
		return symbol;
	}

	/**
	 * Looks up a fixed code for each pair of index and service. A service without a case drops out
	 * of the inner switch to that index's default (for example "$SPX"). FTSE has no default, so
	 * for FTSE with other services, and for any index not listed, the method returns null. A null
	 * sym or service throws, as any switch on a null enum does.
	 */
	public static String getIndexSymbol(Enums.Symbol sym, Enums.ServiceType service) {
		switch(sym) {
			case SP500:
				switch(service) {
					case CALTAREX: return  "$SPX";
					case GOOGLE: return ".INX";
					case FENLABEX: return "SPX.XO";
					case METASTOCK: return  ".SPX";
					case BARCHART: return  "$SPX";
					case DITTO_TRADE: return  "$SPX";
					case TRADEKING: return  "$SPX";
					case TRADE_STATION: return  "$INX";
					case JALNOZO: return  "$SPX";
					case IB:
					case MEINTRADE: return  "SPX";
					case TDA: return  "$SPX.X";
				}
				return  "$SPX";

			case DJIA:
				switch(service) {
					case CALTAREX:
					case TRADE_STATION:
					case DITTO_TRADE: return  "$INDU";
					case GOOGLE: return  ".DJI";
					case FENLABEX: return  "INDU.X";
					case METASTOCK: return  ".DJI";
					case BARCHART: return  "$DOWI";
					case TRADEKING: return  "$DJI";
					case JALNOZO: return  "$INDU";
					case IB:
					case MEINTRADE: return  "INDU";
					case TDA: return  "$DJI";
				}
				return  "$INDU";

			case DJT:
				switch(service) {
					case FENLABEX: return  "TRAN.X";
					case METASTOCK:
					case GOOGLE: return  ".DJT";
					case BARCHART: return  "$DOWT";
					case TRADEKING:
					case TRADE_STATION: return  "$TRAN";
					case JALNOZO: return  "$DTX";
					case IB:
					case MEINTRADE: return  "DTX";
					case TDA: return  "$DJT";
				}
				return  "$DTX";

			case NASDAQ_COMP:
				switch(service) {
					case DITTO_TRADE:
					case TRADEKING:
					case CALTAREX: return  "$COMPQ";
					case JALNOZO: return  "$@CCO";
					case GOOGLE:
					case METASTOCK: return  ".IXIC";
					case BARCHART: return  "$NASX";
					case TRADE_STATION: return  "$COMPX";
					case IB:
					case MEINTRADE: return  "COMP";
					case FENLABEX: return  "COMPX.X";
					case TDA: return  "$COMPX";
				}
				return  "$COMPQ";

			case NASDAQ_100:
				switch(service) {
					case CALTAREX:
					case JALNOZO:
					case TRADEKING: return  "$NDX";
					case BARCHART: return  "$IUXX";
					case GOOGLE:
					case METASTOCK: return  ".NDX";
					case FENLABEX: return  "NDX.X";
					case IB:
					case MEINTRADE: return  "NDX";
					case TDA: return  "$NDX.X";
				}
				return  "$NDX";

			// Only two services know FTSE. For any other service, control leaves the outer switch
			// and reaches the null return.
			case FTSE:
				switch(service) {
					case GOOGLE:
					case METASTOCK: return  ".FTSE";
				}
		}
		return null;
	}

	/**
	 * Normalises the symbol with its own rules, which differ from toForexPair's: "=R" and the
	 * characters ^ + / = are removed, a leading "DR" goes, and anything after a space or an '@'
	 * past the first character is cut off. A dot counts as a suffix marker only when the text is
	 * at least eight characters long: "EURUSD.FXCM" becomes "EURUSD", while "EUR.USD" keeps its
	 * dot until all dots are removed, also giving "EURUSD". A lone currency gets "USD" in front:
	 * "JPY" → "USDJPY" → 0.001.
	 */
	public static double getForexMinTick(String symbol) {
		String origSymbol = symbol;
		// The two-character "=R" must go before the single "="; otherwise an "R" would be left
		// behind and the length check would fail.
		symbol = CollectionUtil.replace(CollectionUtil.trim(symbol), "=R", "");
		symbol = CollectionUtil.replace(symbol, "^", "");
		symbol = CollectionUtil.replace(symbol, "+", "");
		symbol = CollectionUtil.replace(symbol, "/", "");
		symbol = CollectionUtil.replace(symbol, "=", "");
		if (symbol.startsWith("DR"))
			symbol = symbol.substring(2);
		if (symbol.indexOf(' ') > 0)
			symbol = symbol.substring(0, symbol.indexOf(' '));
		if (symbol.indexOf('@') > 0)
			symbol = symbol.substring(0, symbol.indexOf('@'));
		if (symbol.indexOf('.') > 0 && symbol.length() >= 8)
			symbol = symbol.substring(0, symbol.lastIndexOf('.'));
		symbol = CollectionUtil.replace(symbol, ".", "");
		if (symbol.length() == 3)
			symbol = "USD"+symbol;
		// Symbols that don't end up with six characters log a warning and get the five-decimal
		// default, so callers always receive a positive tick.
		if (symbol.length() != 6) {
			CollectionUtil.logger.warning("SymbolUtil::getFOREXMinTick() invalid symbol: "+origSymbol+" sym<"+symbol+">");
			return 0.00001;
		}
		symbol = symbol.intern();
		// 6 decimal places
		if (CollectionUtil.isIn(symbol, new String[]{ "USDHKD", "USDZAR", "USDSGD", "USDTRY", "USDCZK",
				"GBPHKD", "GBPZAR", "GBPSGD", "GBPTRY", "GBPCZK",
				"CADHKD", "CADZAR", "CADSGD", "CADTRY", "CADCZK",
				"AUDHKD", "AUDZAR", "AUDSGD", "AUDTRY", "AUDCZK",
				"EURHKD", "EURZAR", "EURSGD", "EURTRY", "EURCZK",
				"CHFHKD", "CHFZAR"}))
			return 0.000001;
		// 4 decimal places
		if (CollectionUtil.isIn(symbol, new String[]{ "USDHUF", "USDCNY", "EURHUF", "GBPHUF", "CADHUF", "AUDHUF", "TRYJPY"}))
			return 0.0001;
		// 3 decimal places
		if (CollectionUtil.isIn(symbol, new String[]{ "USDJPY", "EURJPY", "GBPJPY", "CADJPY", "AUDJPY", "USDTHB", "USDINR", "HKDJPY", "ZARJPY", "SGDJPY", "SEKJPY", "NZDJPY", "CHFJPY"}))
			return 0.001;
		// The metal-against-yen pairs are the only ones with a tick as coarse as 0.1.
		if (CollectionUtil.isIn(symbol, new String[]{ "XAGJPY", "XAUJPY"}))
			return 0.1;
		// 3 decimal places
		if (CollectionUtil.isIn(symbol, new String[]{ "XAUXAG", "XAUUSD", "XAUAUD", "XAUGBP", "XAUEUR", "XAUCAD", "XAUHKD", "XAUNZD", "XAUSGD", "XAUCHF"}))
			return 0.001;
		// Every other six-letter pair, for example "EURUSD", gets 0.00001.
		return 0.00001;
	}

	/**
	 * A pip is ten ticks: "EURUSD" goes from 0.00001 to 0.0001, and "USDJPY" from 0.001 to 0.01.
	 */
	public static double getForexPipSize(String symbol) {
		return getForexMinTick(symbol) * 10;
	}

	/**
	 * Looks up an exact "BASE/QUOTE" key, in uppercase with a slash, as listed; labels that share
	 * a value fall through to one return. Unknown pairs print a message to standard error and get
	 * 0.01. A null symbol throws NullPointerException, as any switch on a null String does.
	 */
	public static double getCryptoMinTick(String symbol) {
		switch (symbol) {
			case "BTC/USD"	:
			case "BTC/EUR"	:
			case "BTC/GBP"	:
			case "BTC/JPY"	:
			case "BTC/CAD"	:
			case "BTC/AUD"	:
				return 0.01;
			case "BCH/USD"	:
			case "BCH/EUR"	:
			case "BCH/GBP"	:
			case "BCH/JPY"	:
			case "BCH/CAD"	:
			case "BCH/AUD"	:
				return 0.01;
			case "ETH/USD"	:
			case "ETH/EUR"	:
			case "ETH/GBP"	:
			case "ETH/JPY"	:
			case "ETH/CAD"	:
			case "ETH/AUD"	:
				return 0.01;
			case "LTC/USD"	:
			case "LTC/EUR"	:
			case "LTC/CAD"	:
			case "LTC/AUD"	:
				return 0.01;
			case "XMR/USD"	:
			case "XMR/EUR"	:
			case "XMR/GBP"	:
				return 0.01;
			case "ZEC/USD"	:
			case "ZEC/EUR"	:
				return 0.01;
			case "DASH/USD"	:
			case "DASH/EUR"	:
			case "DASH/GBP"	:
				return 0.01;
			case "XRP/USD"	:
			case "XRP/EUR"	:
				return 0.0001;
			case "NEO/USD"	:
				return 0.01;
			case "IOT/USD"	:
				return 0.0001;
			case "ETC/USD"	:
				return 0.01;
			case "XLM/USD"	:
				return 0.0001;
			case "WAVES/USD"	:
			case "OMG/USD"	:
				return 0.01;
			case "EOS/USD"	:
			case "ETP/USD"	:
				return 0.01;
			case "SAN/USD"	:
				return 0.01;
			case "USDT/USD"	:
				return 0.0001;
			case "NXT/USD"	:
				return 0.0001;
			case "DAT/USD"	:
				return 0.0001;
			case "STX/USD"	:
				return 0.0001;
			case "XEM/USD"	:
				return 0.0001;
			case "STRAT/USD"	:
				return 0.01;
			case "REP/USD"	:
				return 0.0001;
			case "LSK/USD"	:
				return 0.01;
			case "XVG/USD"	:
				return 0.000001;
			case "CVC/USD"	:
				return 0.0001;

			case "BTG/USD"	:
			case "BT2/USD"	:
				return 0.01;

			// Pairs quoted in bitcoin get much finer ticks than the fiat-quoted ones, from 0.0001
			// for "BCH/BTC" down to 0.000000001 for "USDT/BTC".
			case "BTG/BTC"	:
			case "BT2/BTC"	:
			case "ETH/BTC"	:
			case "LTC/BTC"	:
			case "XMR/BTC"	:
			case "ZEC/BTC"	:
			case "DASH/BTC"	:
				return 0.00001;
			case "BCH/BTC"	:
				return 0.0001;
			case "XRP/BTC"	:
			case "XLM/BTC"	:
			case "WAVES/BTC"	:
			case "OMG/BTC"	:
			case "ETP/BTC"	:
			case "NXT/BTC"	:
			case "DAT/BTC"	:
			case "STX/BTC"	:
			case "XEM/BTC"	:
			case "XVG/BTC"	:
				return 0.00000001;
			case "USDT/BTC"	:
				return 0.000000001;
			case "NEO/BTC"	:
			case "SAN/BTC"	:
			case "ETC/BTC"	:
			case "LSK/BTC"	:
			case "REP/BTC"	:
				return 0.000001;
			case "IOT/BTC"	:
			case "EOS/BTC"	:
			case "STRAT/BTC"	:
			case "CVC/BTC"	:
				return 0.0000001;

			case "PTOY/BTC":
				return 0.00000001;
			// The fallback is the value most listed pairs already have, and the message is the
			// only sign that a pair was missing.
			default		:
				System.err.println("SymbolUtil::getCryptoMinTick() unmapped symbol: "+symbol);
				return 0.01;
		}
	}

	/**
	 * Keyed the same way as getCryptoMinTick and returns "Base/Quote" names. Unknown keys return
	 * null instead of a fallback, and a null key throws.
	 */
	public static String getCryptoDescription(String symbol) {
		switch (symbol) {
			case "BTC/USD"	:       return "Bitcoin/US Dollar";
			case "BTC/EUR"	:       return "Bitcoin/European Euro";
			case "BTC/GBP"	:       return "Bitcoin/British Pound";
			case "BTC/JPY"	:       return "Bitcoin/Japanese Yen";
			case "BTC/CAD"	:       return "Bitcoin/Canadian Dollar";
			case "BTC/AUD"	:       return "Bitcoin/Australian Dollar";
			case "BTG/USD"	:       return "Bitcoin Gold/US Dollar";
			case "BTG/BTC"	:       return "Bitcoin Gold/Bitcoin";
			case "BT2/USD"	:       return "Bitcoin SegWit2X/US Dollar";
			case "BT2/BTC"	:       return "Bitcoin SegWit2X/Bitcoin";
			case "BCH/USD"	:       return "Bitcoin Cash/US Dollar";
			case "BCH/EUR"	:       return "Bitcoin Cash/European Euro";
			case "BCH/GBP"	:       return "Bitcoin Cash/British Pound";
			case "BCH/JPY"	:       return "Bitcoin Cash/Japanese Yen";
			case "BCH/CAD"	:       return "Bitcoin Cash/Canadian Dollar";
			case "BCH/AUD"	:       return "Bitcoin Cash/Australian Dollar";
			case "BCH/BTC"	:       return "Bitcoin Cash/Bitcoin";
			case "ETH/USD"	:       return "Etherium/US Dollar";
			case "ETH/EUR"	:       return "Etherium/European Euro";
			case "ETH/GBP"	:       return "Etherium/British Pound";
			case "ETH/JPY"	:       return "Etherium/Japanese Yen";
			case "ETH/CAD"	:       return "Etherium/Canadian Dollar";
			case "ETH/AUD"	:       return "Etherium/Australian Dollar";
			case "ETH/BTC"	:       return "Etherium/Bitcoin";
			case "LTC/USD"	:       return "Litecoin/US Dollar";
			case "LTC/EUR"	:       return "Litecoin/European Euro";
			case "LTC/CAD"	:       return "Litecoin/Canadian Dollar";
			case "LTC/AUD"	:       return "Litecoin/Australian Dollar";
			case "LTC/BTC"	:       return "Litecoin/Bitcoin";
			case "XMR/USD"	:       return "Monero/US Dollar";
			case "XMR/EUR"	:       return "Monero/European Euro";
			case "XMR/GBP"	:       return "Monero/British Pound";
			case "XMR/BTC"	:       return "Monero/Bitcoin";
			case "ZEC/USD"	:       return "ZCash/US Dollar";
			case "ZEC/EUR"	:       return "ZCash/European Euro";
			case "ZEC/BTC"	:       return "ZCash/Bitcoin";
			case "DASH/USD"	:       return "DigitalCash/US Dollar";
			case "DASH/EUR"	:       return "DigitalCash/European Euro";
			case "DASH/GBP"	:       return "DigitalCash/British Pound";
			case "DASH/BTC"	:       return "DigitalCash/Bitcoin";
			case "XRP/USD"	:       return "Ripple/US Dollar";
			case "XRP/EUR"	:       return "Ripple/European Euro";
			case "XRP/BTC"	:       return "Ripple/Bitcoin";
			case "NEO/USD"	:       return "NEO/US Dollar";
			case "NEO/BTC"	:       return "NEO/Bitcoin";
			case "IOT/USD"	:       return "IOTA/US Dollar";
			case "IOT/BTC"	:       return "IOTA/Bitcoin";
			case "XLM/USD"	:       return "Stellar/US Dollar";
			case "XLM/BTC"	:       return "Stellar/Bitcoin";
			case "WAVES/USD"	:     return "Waves/US Dollar";
			case "WAVES/BTC"	:     return "Waves/Bitcoin";
			case "OMG/USD"	:       return "OmiseGo/US Dollar";
			case "OMG/BTC"	:       return "OmiseGo/Bitcoin";
			case "EOS/USD"	:       return "EOS/US Dollar";
			case "EOS/BTC"	:       return "EOS/Bitcoin";
			case "ETP/USD"	:       return "Metaverse/US Dollar";
			case "ETP/BTC"	:       return "Metaverse/Bitcoin";
			case "SAN/USD"	:       return "Santiment/US Dollar";
			case "SAN/BTC"	:       return "Santiment/Bitcoin";
			case "USDT/USD"	:       return "Tether/US Dollar";
			case "USDT/BTC"	:       return "Tether/Bitcoin";
			case "NXT/USD"	:       return "Nxt/US Dollar";
			case "NXT/BTC"	:       return "Nxt/Bitcoin";
			case "DAT/USD"	:       return "Datum/US Dollar";
			case "DAT/BTC"	:       return "Datum/Bitcoin";
			case "STX/USD"	:       return "Stox/US Dollar";
			case "STX/BTC"	:       return "Stox/Bitcoin";
			case "STRAT/USD"	:     return "Stratis/US Dollar";
			case "STRAT/BTC"	:     return "Stratis/Bitcoin";
			case "XEM/USD"	:       return "NEM/US Dollar";
			case "XEM/BTC"	:       return "NEM/Bitcoin";
			case "ETC/USD"	:       return "Ethereum Classic/US Dollar";
			case "ETC/BTC"	:       return "Ethereum Classic/Bitcoin";
			case "LSK/USD"	:       return "Lisk/US Dollar";
			case "LSK/BTC"	:       return "Lisk/Bitcoin";
			case "CVC/USD"	:       return "Civic/US Dollar";
			case "CVC/BTC"	:       return "Civic/Bitcoin";
			case "REP/BTC"	:       return "Augur/Bitcoin";
			case "REP/USD"	:       return "Augur/US Dollar";
			case "XVG/BTC"	:       return "Verge/Bitcoin";
			case "XVG/USD"	:       return "Verge/US Dollar";
			case "PTOY/BTC"	:       return "Patientory/Bitcoin";
			default		:           return null;
		}
	}

	/** A crypto pair's description (getCryptoDescription): the name a crypto feed's markets are shown by. */
	public static String getDescription(String symbol) {
		return getCryptoDescription(symbol);
	}

	/** A crypto pair's tick (getCryptoMinTick). */
	public static double getMinTick(String symbol) {
		return getCryptoMinTick(symbol);
	}


	/**
	 * Searches the four registries in a fixed order and takes the first hit. A root registered in
	 * several maps, such as "6A" in primary and monthly with different values, therefore answers
	 * from primary. Quarterly roots carry a leading "/", so they are found only when asked for as
	 * "/6A". "US" is answered before any lookup, and an unknown root gets 0.01.
	 */
	public static double getFractionalTick(String sym) {
		if (CollectionUtil.isEqual((Object)sym, "US"))
			return 0.0625/2;
		ContractSeries cs = primaryContracts.get(sym);
		if (cs == null) cs = quarterlyContracts.get(sym);
		if (cs == null) cs = historicalContracts.get(sym);
		if (cs == null) cs = monthlyContracts.get(sym);
		if (cs == null) return 0.01;
		return cs.fractionalTick;
	}

	/**
	 * Only FENLABEX on CME, CBOT or NYMEX has specific values. Everything else, including an empty
	 * exchange, gets 0.01.
	 */
	public static double getMinTickForExchange(String serverSym, String exchange, Enums.ServiceType service) {
		if (CollectionUtil.isEmpty(exchange))
			return 0.01;
		if (service == Enums.ServiceType.FENLABEX) {
			// Both the exchange name and the server symbol are matched by prefix, so "@ES#" and
			// "@ESZ24" both give 0.25. The "@" spellings are the ones getSymbolForService builds
			// for FENLABEX.
			if (exchange.startsWith("CME") || exchange.startsWith("CBOT")) {
				if (serverSym.startsWith("@ES"))
					return 0.25;
				else if (serverSym.startsWith("@YM"))
					return 1.0;
				else if (serverSym.startsWith("@NQ"))
					return 0.25;
			}
			else if (exchange.startsWith("NYMEX")) {
				if (serverSym.startsWith("@QM"))
					return 0.01;
			}
		}
		return 0.01;
	}
	
	/**
	 * Uses the same matching rules as getMinTickForExchange but returns a point value for the same
	 * few contracts. Anything unmatched, or an empty exchange, returns 0.0, whereas
	 * getContractMultiplier returns 1.0 for an unknown root.
	 */
	public static double getPointValueForExchange(String serverSym, String exchange, Enums.ServiceType service) {
		if (CollectionUtil.isEmpty(exchange))
			return 0.0;
		if (service == Enums.ServiceType.FENLABEX) {
			if (exchange.startsWith("CME") || exchange.startsWith("CBOT")) {
				if (serverSym.startsWith("@ES"))
					return 50.0;
				else if (serverSym.startsWith("@YM"))
					return 5.0;
				else if (serverSym.startsWith("@NQ"))
					return 20.0;
			}
			else if (exchange.startsWith("NYMEX")) {
				if (serverSym.startsWith("@QM"))
					return 1000.0;
			}
		}
		return 0.0;
	}

	/**
	 * Same four-map search as getFractionalTick; the first series found supplies the display name.
	 */
	public static String getContractName(String sym) {
		ContractSeries cs = primaryContracts.get(sym);
		if (cs == null) cs = quarterlyContracts.get(sym);
		if (cs == null) cs = historicalContracts.get(sym);
		if (cs == null) cs = monthlyContracts.get(sym);
		// null for a root that names no contract series (a stock's, as KI of KIWI): the caller then tries each exchange
		return cs == null ? null : cs.name;
	}

	/**
	 * Finds the series with the usual four-map search, then scans its contracts year by year, from
	 * the current year through nine years later. It returns the expiry of the first ContractEntry
	 * whose code equals contract. The comparison is exact, so contract must be spelled the way the
	 * series generates it. An unknown root, or no match within the ten years, gives null.
	 */
	public static Date getNextExpiry(String sym, String contract) {
		ContractSeries cs = primaryContracts.get(sym);
		if (cs == null) cs = quarterlyContracts.get(sym);
		if (cs == null) cs = historicalContracts.get(sym);
		if (cs == null) cs = monthlyContracts.get(sym);
		if (cs == null) return null;
		// new Date() reads the system clock, whereas toNearestYearSymbol asks ServiceHome for the
		// time.
		int year = CollectionUtil.getYear(new Date());
		for(int i=0;i<10;i++) { // look up to 10 years
			List<ContractEntry> l = cs.getContracts(year);
			for(ContractEntry entry : l) {
				if (CollectionUtil.isEqual((Object)entry.getCode(), contract)) {
					return entry.getExpiryDate();
				}
			}
			year++;
		}
		return null;
	}

	/**
	 * Unknown roots get 1.0, so multiplying by the result leaves a value unchanged.
	 */
	public static double getContractMultiplier(String sym) {
		ContractSeries cs = primaryContracts.get(sym);
		if (cs == null) cs = quarterlyContracts.get(sym);
		if (cs == null) cs = historicalContracts.get(sym);
		if (cs == null) cs = monthlyContracts.get(sym);
		if (cs == null) return 1.0;
		return cs.multiplier;
	}

	/**
	 * Unknown roots get 0, unlike the 0.01 that getFractionalTick falls back to.
	 */
	public static double getContractTickSize(String sym) {
		ContractSeries cs = primaryContracts.get(sym);
		if (cs == null) cs = quarterlyContracts.get(sym);
		if (cs == null) cs = historicalContracts.get(sym);
		if (cs == null) cs = monthlyContracts.get(sym);
		if (cs == null) return 0;
		return cs.tickSize;
	}

	public static double getTickSize(String sym) {
		return getContractTickSize(sym);
	}

	/** A currency pair's point is its pip. */
	public static double getPointSize(String symbol) {
		return getForexPipSize(symbol);
	}

	/** A future's point value is its contract multiplier. */
	public static double getPointValue(String sym) {
		return getContractMultiplier(sym);
	}

	/**
	 * Expands every primary series over the current year and the next three, then drops contracts
	 * whose expiry has already passed. historicalMode is cleared before generation and not touched
	 * again.
	 */
	public static List getAllPrimarySymbols() {
		int year = CollectionUtil.getYear(new Date());
		historicalMode = false;
		List list = new ArrayList();
		for (String key : primaryContracts.keySet()) {
			list.addAll(generatePrimarySymbols(key, year));
			list.addAll(generatePrimarySymbols(key, year+1));
			list.addAll(generatePrimarySymbols(key, year+2));
			list.addAll(generatePrimarySymbols(key, year+3));
		}
		// Iterates over a copy so that removing from list doesn't break the loop; removing from a
		// list while iterating over it directly would throw ConcurrentModificationException.
		// remove(Object) drops the first element equal to each expired contract.
		List tl = new ArrayList(list);
		for (Iterator it = tl.iterator(); it.hasNext();) {
			ContractEntry contract = (ContractEntry)it.next();
			// Uses a strict less-than, so a contract expiring at this very millisecond is kept.
			if (contract.getExpiryDate().getTime() < System.currentTimeMillis())
				list.remove(contract);
		}
		return list;
	}

	/**
	 * Covers last year through three years ahead and, unlike the primary, monthly and quarterly
	 * builders, keeps expired contracts. historicalMode is raised for the whole loop and lowered
	 * when it finishes.
	 */
	public static List getAllHistoricalSymbols() {
		int year = CollectionUtil.getYear(new Date());
		historicalMode = true;
		List list = new ArrayList();
		List keys = new ArrayList(historicalContracts.keySet());
		for(Iterator user = keys.iterator(); user.hasNext();) {
			String key = (String)user.next();
			list.addAll(generateHistoricalSymbols(key, year-1));
			list.addAll(generateHistoricalSymbols(key, year));
			list.addAll(generateHistoricalSymbols(key, year+1));
			list.addAll(generateHistoricalSymbols(key, year+2));
			list.addAll(generateHistoricalSymbols(key, year+3));
		}
		historicalMode = false;
		return list;
	}

	/**
	 * Runs from 2017 through the current year plus four, inclusive; in 2024 that is 2017–2028,
	 * twelve years per series. As in getAllHistoricalSymbols, expired contracts are kept and
	 * historicalMode is raised only around the loop.
	 */
	public static List getHistoricalSymbolsSince2017() {
		int startYear = 2017;
		int endYear = CollectionUtil.getYear(new Date()) + 4;
		historicalMode = true;
		List list = new ArrayList();
		List keys = new ArrayList(historicalContracts.keySet());
		for(Iterator user = keys.iterator(); user.hasNext();) {
			String key = (String)user.next();
			for (int i=startYear; i<=endYear; i++) {
				list.addAll(generateHistoricalSymbols(key, i));
			}
		}
		historicalMode = false;
		return list;
	}

	/**
	 * Uses the current and next year only, and removes expired contracts the same way
	 * getAllPrimarySymbols does.
	 */
	public static List getMonthlySymbols() {
		int year = CollectionUtil.getYear(new Date());
		historicalMode = false;
		List list = new ArrayList();
		for (String key : monthlyContracts.keySet()) {
			list.addAll(generateMonthlySymbols(key, year));
			list.addAll(generateMonthlySymbols(key, year+1));
		}
		List tl = new ArrayList(list);
		for (Iterator it = tl.iterator(); it.hasNext();) {
			ContractEntry contract = (ContractEntry)it.next();
			if (contract.getExpiryDate().getTime() < System.currentTimeMillis())
				list.remove(contract);
		}
		historicalMode = false;
		return list;
	}

	/**
	 * Spans five years, from the current one through four ahead, with the same expiry filter as
	 * the other non-historical builders.
	 */
	public static List getQuarterlySymbols() {
		int year = CollectionUtil.getYear(new Date());
		historicalMode = false;
		List list = new ArrayList();
		for (String key : quarterlyContracts.keySet()) {
			list.addAll(generateQuarterlySymbols(key, year));
			list.addAll(generateQuarterlySymbols(key, year+1));
			list.addAll(generateQuarterlySymbols(key, year+2));
			list.addAll(generateQuarterlySymbols(key, year+3));
			list.addAll(generateQuarterlySymbols(key, year+4));
		}
		List tl = new ArrayList(list);
		for (Iterator it = tl.iterator(); it.hasNext();) {
			ContractEntry contract = (ContractEntry)it.next();
			if (contract.getExpiryDate().getTime() < System.currentTimeMillis())
				list.remove(contract);
		}
		historicalMode = false;
		return list;
	}

	/**
	 * An unknown code logs at severe level and yields a fresh empty list, so the bulk builders
	 * above can call addAll without a null check.
	 */
	static List generatePrimarySymbols(String sym, int year) {
		ContractSeries cs = primaryContracts.get(sym);
		if (cs == null) {
			CollectionUtil.logger.severe("SymbolUtil::generateSymbols() unknown base code: "+sym);
			return new ArrayList();
		}
		return cs.getContracts(year);
	}

	/**
	 * Same contract as generatePrimarySymbols, but looks in historicalContracts, whose keys are
	 * mostly legacy codes such as "DA6" or "CLE".
	 */
	static List generateHistoricalSymbols(String sym, int year) {
		ContractSeries cs = historicalContracts.get(sym);
		if (cs == null) {
			CollectionUtil.logger.severe("SymbolUtil::generateSymbols() unknown base code: "+sym);
			return new ArrayList();
		}
		return cs.getContracts(year);
	}

	/**
	 * Same contract, but against monthlyContracts.
	 */
	static List generateMonthlySymbols(String sym, int year) {
		ContractSeries cs = monthlyContracts.get(sym);
		if (cs == null) {
			CollectionUtil.logger.severe("SymbolUtil::generateSymbols() unknown base code: "+sym);
			return new ArrayList();
		}
		return cs.getContracts(year);
	}

	/**
	 * Same contract, but against quarterlyContracts, whose keys start with "/".
	 */
	static List generateQuarterlySymbols(String sym, int year) {
		ContractSeries cs = quarterlyContracts.get(sym);
		if (cs == null) {
			CollectionUtil.logger.severe("SymbolUtil::generateSymbols() unknown base code: "+sym);
			return new ArrayList();
		}
		return cs.getContracts(year);
	}

	/**
	 * Keyed by the series' own code. A second series with the same code replaces the first, and
	 * the LinkedHashMap keeps that key in the position of its first insertion.
	 */
	static void addPrimaryContract(ContractSeries cs) {
		primaryContracts.put(cs.code, cs);
	}

	static void addHistoricalContract(ContractSeries cs) {
		historicalContracts.put(cs.code, cs);
	}

	static void addQuarterlyContract(ContractSeries cs) {
		quarterlyContracts.put(cs.code, cs);
	}

	static void addMonthlyContract(ContractSeries cs) {
		monthlyContracts.put(cs.code, cs);
	}

	/**
	 * Four registries keyed by root code. They are insertion-ordered, so key iteration, and
	 * therefore the generated lists, follow the order of the static block. These declarations must
	 * stay above the static block: static initialisers run in textual order, and a map declared
	 * later would still be null when the block calls the add methods.
	 */
	private static Map<String, ContractSeries> primaryContracts = new LinkedHashMap<>();
	private static Map<String, ContractSeries> historicalContracts = new LinkedHashMap<>();
	private static Map<String, ContractSeries> quarterlyContracts = new LinkedHashMap<>();
	private static Map<String, ContractSeries> monthlyContracts = new LinkedHashMap<>();
	/**
	 * Static and package-visible. The historical list builders raise it around generation, and
	 * every list builder leaves it false when it returns.
	 */
	static boolean historicalMode = false;

	static {
		// Each product is registered in up to four maps: primary under its root; monthly under the
		// same root or a variant such as "GGC"; quarterly under "/" plus the root; and historical,
		// mostly under the legacy code that mapToStandardCode translates ("DA6" → "6A"). The same
		// root can carry different tick and multiplier values in each map.
		addPrimaryContract(new CurrencyFutures("6A", 0.0001, 100000.0, "Australian Dollar", Enums.FuturesCategory.CURRENCY));
		addMonthlyContract(new CurrencyFutures("6A", 0.01, 0.01, 10.0, 0.01, "0.0000", "Australian Dollar", Enums.FuturesCategory.CURRENCY));
		addQuarterlyContract(new CurrencyFutures("/6A", 0.0001, 10.0, "Australian Dollar", Enums.FuturesCategory.CURRENCY));
		addHistoricalContract(new CurrencyFutures("DA6", 0.0001, 100000.0, "Australian Dollar", Enums.FuturesCategory.CURRENCY));

		addPrimaryContract(new CurrencyFutures("6B", 0.0001, 62500.0, "British Pound", Enums.FuturesCategory.CURRENCY));
		addMonthlyContract(new CurrencyFutures("6B", 0.01, 0.01, 6.25, 0.01, "0.0000", "British Pound", Enums.FuturesCategory.CURRENCY));
		addQuarterlyContract(new CurrencyFutures("/6B", 0.0001, 6.25, "British Pound", Enums.FuturesCategory.CURRENCY));
		addHistoricalContract(new CurrencyFutures("BP6", 0.0001, 62500.0, "British Pound", Enums.FuturesCategory.CURRENCY));

		addPrimaryContract(new CurrencyFutures("6C", 5e-05, 100000.0, "Canadian Dollar", Enums.FuturesCategory.CURRENCY));
		addMonthlyContract(new CurrencyFutures("6C", 0.005, 0.01, 10.0, 0.01, "0.0000", "Canadian Dollar", Enums.FuturesCategory.CURRENCY));
		addQuarterlyContract(new CurrencyFutures("/6C", 5e-05, 10.0, "Canadian Dollar", Enums.FuturesCategory.CURRENCY));
		addHistoricalContract(new CurrencyFutures("CA6", 5e-05, 100000.0, "Canadian Dollar", Enums.FuturesCategory.CURRENCY));

		addPrimaryContract(new CurrencyFutures("6E", 5e-05, 125000.0, "Euro FX", Enums.FuturesCategory.CURRENCY));
		addMonthlyContract(new CurrencyFutures("6E", 5e-05, 125000.0, "Euro FX", Enums.FuturesCategory.CURRENCY));
		addQuarterlyContract(new CurrencyFutures("/6E", 5e-05, 125000.0, "Euro FX", Enums.FuturesCategory.CURRENCY));
		addHistoricalContract(new CurrencyFutures("EU6", 5e-05, 125000.0, "Euro FX", Enums.FuturesCategory.CURRENCY));

		addPrimaryContract(new CurrencyFutures("6J", 5e-07, 100.0, 12.5, "Japenese Yen", Enums.FuturesCategory.CURRENCY));
		addMonthlyContract(new CurrencyFutures("6J", 0.0005, 0.001, 12.5, 0.1, "0.0000", "Japenese Yen", Enums.FuturesCategory.CURRENCY));
		addQuarterlyContract(new CurrencyFutures("/6J", 5e-07, 100.0, 12.5, "Japenese Yen", Enums.FuturesCategory.CURRENCY));
		addHistoricalContract(new CurrencyFutures("JY6", 5e-07, 100.0, 1.25E07, "Japenese Yen", Enums.FuturesCategory.CURRENCY));

		addPrimaryContract(new CurrencyFutures("6L", 5e-05, 10.0, "Brazilian Real", Enums.FuturesCategory.CURRENCY));
		addHistoricalContract(new CurrencyFutures("BR6", 5e-05, 100000.0, "Brazilian Real", Enums.FuturesCategory.CURRENCY));

		addPrimaryContract(new CurrencyFutures("6M", 1e-05, 5.0, "Mexian Peso", Enums.FuturesCategory.CURRENCY));
		addQuarterlyContract(new CurrencyFutures("/6M", 1e-05, 5.0, "Mexian Peso", Enums.FuturesCategory.CURRENCY));

		addPrimaryContract(new CurrencyFutures("6N", 0.0001, 10.0, "New Zealand Dollar", Enums.FuturesCategory.CURRENCY));
		addMonthlyContract(new CurrencyFutures("6N", 0.01, 0.01, 10.0, 0.01, "0.0000", "New Zealand Dollar", Enums.FuturesCategory.CURRENCY));
		addQuarterlyContract(new CurrencyFutures("/6N", 0.0001, 10.0, "New Zealand Dollar", Enums.FuturesCategory.CURRENCY));
		addHistoricalContract(new CurrencyFutures("NE6", 0.0001, 100000.0, "New Zealand Dollar", Enums.FuturesCategory.CURRENCY));

		addQuarterlyContract(new CurrencyFutures("/6R", 0.0001, 25.0, "Russian Ruble", Enums.FuturesCategory.CURRENCY));

		addPrimaryContract(new CurrencyFutures("6S", 0.0001, 12.5, "Swiss Franc", Enums.FuturesCategory.CURRENCY));
		addQuarterlyContract(new CurrencyFutures("/6S", 0.0001, 12.5, "Swiss Franc", Enums.FuturesCategory.CURRENCY));
		addHistoricalContract(new CurrencyFutures("SF6", 0.0001, 125000.0, "Swiss Franc", Enums.FuturesCategory.CURRENCY));

		addQuarterlyContract(new CurrencyFutures("/6Z", 2.5e-05, 12.5, "South African Rand", Enums.FuturesCategory.CURRENCY));

		addPrimaryContract(new CurrencyFutures("GE", 0.0025, 6.25, "Euro Dollar", Enums.FuturesCategory.FINANCIAL));

		// Micro FX Futures
		addPrimaryContract(new CurrencyFutures("M6A", 0.0001, 1.0, "E-Micro AUD/USD", Enums.FuturesCategory.CURRENCY));
		// The primary and historical entries share the code "M6A" but live in different maps, so
		// both survive; a lookup for "M6A" answers from the primary one.
		addHistoricalContract(new CurrencyFutures("M6A", 0.0001, 10000.0, "E-Micro AUD/USD", Enums.FuturesCategory.CURRENCY));
		addPrimaryContract(new CurrencyFutures("M6B", 0.0001, 0.625, "E-Micro GBP/USD", Enums.FuturesCategory.CURRENCY));
		addHistoricalContract(new CurrencyFutures("M6B", 0.0001, 6250.0, "E-Micro GBP/USD", Enums.FuturesCategory.CURRENCY));
		addPrimaryContract(new CurrencyFutures("M6C", 0.0001, 1.0, "E-Micro USD/CAD", Enums.FuturesCategory.CURRENCY));
		addHistoricalContract(new CurrencyFutures("M6C", 0.0001, 10000.0, "E-Micro USD/CAD", Enums.FuturesCategory.CURRENCY));
		addPrimaryContract(new CurrencyFutures("M6E", 0.0001, 1.25, "E-Micro EUR/USD", Enums.FuturesCategory.CURRENCY));
		addHistoricalContract(new CurrencyFutures("M6E", 0.0001, 12500.0, "E-Micro EUR/USD", Enums.FuturesCategory.CURRENCY));
		addPrimaryContract(new CurrencyFutures("M6J", 1e-06, 100.0, 1.0, "E-Micro USD/JPY", Enums.FuturesCategory.CURRENCY));
		addHistoricalContract(new CurrencyFutures("M6J", 0.01, 1.0, 10000.0, "E-Micro USD/JPY", Enums.FuturesCategory.CURRENCY));
		addPrimaryContract(new CurrencyFutures("M6S", 0.0001, 1.0, "E-Micro USD/CHF", Enums.FuturesCategory.CURRENCY));
		addHistoricalContract(new CurrencyFutures("MSF", 0.0001, 12500.0, "E-Micro CHF/USD", Enums.FuturesCategory.CURRENCY));

		addQuarterlyContract(new CurrencyFutures("/RMB", 1e-05, 10.0, "Chinese Renminbi", Enums.FuturesCategory.CURRENCY));
		addQuarterlyContract(new CurrencyFutures("/SEK", 1e-05, 10.0, "Swedish Krona", Enums.FuturesCategory.CURRENCY));
		addQuarterlyContract(new CurrencyFutures("/NOK", 1e-05, 10.0, "Norwegian Krone", Enums.FuturesCategory.CURRENCY));

		// Japanese Yen E-mini
		addPrimaryContract(new CurrencyFutures("J7", 0.0001, 100.0, 6.25, "Japanese Yen E-Mini", Enums.FuturesCategory.CURRENCY));
		addQuarterlyContract(new CurrencyFutures("/J7", 0.0001, 100.0, 6.25, "Japanese Yen E-Mini", Enums.FuturesCategory.CURRENCY));

		addQuarterlyContract(new CurrencyFutures("/CZK", 1e-06, 10.0, "Czech Koruna", Enums.FuturesCategory.CURRENCY));

		// Hungarian Forint
		addQuarterlyContract(new CurrencyFutures("/HUF", 1e-06, 10.0, "Hungarian Forint", Enums.FuturesCategory.CURRENCY));

		// Polish Zloty
		addQuarterlyContract(new CurrencyFutures("/PLN", 1e-05, 10.0, "Polish Zloty", Enums.FuturesCategory.CURRENCY));

		// ES is registered as "ES" in primary and monthly, "/ES" in quarterly and "EP" in
		// historical; getFractionalTick("ES") and the similar lookups read the primary series.
		addPrimaryContract(new IndexFutures("ES", 0.25, 1.0, 50.0, "E-mini S&P 500", Enums.FuturesCategory.INDEX));
		addMonthlyContract(new IndexFutures("ES", 0.25, 1.0, 50.0, "E-mini S&P 500", Enums.FuturesCategory.INDEX));
		addQuarterlyContract(new IndexFutures("/ES", 0.25, 12.5, "E-mini S&P 500", Enums.FuturesCategory.INDEX));
		addHistoricalContract(new IndexFutures("EP", 0.25, 50.0, "E-mini S&P 500", Enums.FuturesCategory.INDEX));

		addPrimaryContract(new IndexFutures("EMD", 0.1, 1.0, 100.0, "E-mini S&P Midcap 400", Enums.FuturesCategory.INDEX));
		addQuarterlyContract(new IndexFutures("/EMD", 0.1, 10.0, "E-mini S&P Midcap 400", Enums.FuturesCategory.INDEX));
		addHistoricalContract(new IndexFutures("EMD", 0.1, 100.0, "E-mini S&P Midcap 400", Enums.FuturesCategory.INDEX));

		addPrimaryContract(new IndexFutures("MD", 0.05, 1.0, 500.0, "S&P Midcap 400", Enums.FuturesCategory.INDEX));

		addPrimaryContract(new IndexFutures("SG", 0.1, 1.0, 250.0, "S&P 500 Growth", Enums.FuturesCategory.INDEX));

		addPrimaryContract(new IndexFutures("SMC", 0.1, 1.0, 200.0, "E-mini S&P Smallcap 600", Enums.FuturesCategory.INDEX));
		addHistoricalContract(new IndexFutures("SMC", 0.1, 100.0, "E-mini S&P Smallcap 600", Enums.FuturesCategory.INDEX));

		addPrimaryContract(new IndexFutures("SMP", 0.05, 1.0, 5.0, "S&P Smallcap 600", Enums.FuturesCategory.INDEX));

		addPrimaryContract(new IndexFutures("SP", 0.1, 1.0, 250.0, "S&P 500", Enums.FuturesCategory.INDEX));
		addQuarterlyContract(new IndexFutures("/SP", 0.1, 25.0, "S&P 500", Enums.FuturesCategory.INDEX));
		addHistoricalContract(new IndexFutures("SPA", 0.1, 250.0, "S&P 500 Index", Enums.FuturesCategory.INDEX));

		addPrimaryContract(new DowFutures("DD", 1.0, 1.0, 25.0, "Big DOW DJIA $25", Enums.FuturesCategory.INDEX));
		addMonthlyContract(new DowFutures("DD", 1.0, 1.0, 25.0, "Big DOW DJIA $25", Enums.FuturesCategory.INDEX));
		addQuarterlyContract(new DowFutures("/DD", 1.0, 25.0, "Big DOW DJIA $25", Enums.FuturesCategory.INDEX));

		addPrimaryContract(new DowFutures("YM", 1.0, 1.0, 5.0, "E-mini DOW $5", Enums.FuturesCategory.INDEX));
		addMonthlyContract(new DowFutures("YM", 1.0, 1.0, 5.0, "E-mini DOW $5", Enums.FuturesCategory.INDEX));
		addQuarterlyContract(new DowFutures("/YM", 1.0, 5.0, "E-mini DOW $5", Enums.FuturesCategory.INDEX));
		addHistoricalContract(new DowFutures("YM", 1.0, 5.0, "E-mini DOW $5", Enums.FuturesCategory.INDEX));

		addPrimaryContract(new IceFutures("TF", 0.1, 1.0, 100.0, "Russell 2000 Mini", 3, 6, Enums.FuturesCategory.INDEX));
		addQuarterlyContract(new IceQuarterlyFutures("/TF", 0.1, 10.0, "Mini Russell 2000 Index", 3, 6, Enums.FuturesCategory.INDEX));
		addQuarterlyContract(new IceQuarterlyFutures("/RF", 0.1, 10.0, "Russell 1000 Mini", 3, 6, Enums.FuturesCategory.INDEX));
		addHistoricalContract(new IceHistoricalFutures("TFE", 0.1, 50.0, "Russell 2000 Mini", 3, 6, Enums.FuturesCategory.INDEX));

		addHistoricalContract(new IndexFutures("RTY", 0.1, 50.0, "E-mini Russell 2000", Enums.FuturesCategory.INDEX));

		addPrimaryContract(new DowFutures("ZD", 1.0, 1.0, 10.0, "DOW $10", Enums.FuturesCategory.INDEX));
		addQuarterlyContract(new DowFutures("/ZD", 1.0, 10.0, "DOW $10", Enums.FuturesCategory.INDEX));

		addPrimaryContract(new IndexFutures("BIO", 0.1, 1.0, 50.0, "E-mini Nasdaq 100 BIOTECH", Enums.FuturesCategory.INDEX));

		addPrimaryContract(new IndexFutures("ND", 0.25, 1.0, 100.0, "Nasdaq 100", Enums.FuturesCategory.INDEX));
		addQuarterlyContract(new IndexFutures("/ND", 0.25, 25.0, "Nasdaq 100", Enums.FuturesCategory.INDEX));

		addPrimaryContract(new IndexFutures("NQ", 0.25, 1.0, 20.0, "E-Mini Nasdaq 100", Enums.FuturesCategory.INDEX));
		addMonthlyContract(new IndexFutures("NQ", 0.25, 1.0, 20.0, "E-Mini Nasdaq 100", Enums.FuturesCategory.INDEX));
		addQuarterlyContract(new IndexFutures("/NQ", 0.25, 5.0, "E-Mini Nasdaq 100", Enums.FuturesCategory.INDEX));
		addHistoricalContract(new IndexFutures("ENQ", 0.25, 20.0, "E-Mini Nasdaq 100", Enums.FuturesCategory.INDEX));

		addPrimaryContract(new IndexFutures("QCN", 0.5, 1.0, 20.0, "E-Mini Nasdaq Composite", Enums.FuturesCategory.INDEX));
		addHistoricalContract(new IndexFutures("ENC", 0.5, 20.0, "E-Mini Nasdaq Composite", Enums.FuturesCategory.INDEX));

		// USD-denominated Nikkei
		addPrimaryContract(new IndexFutures("NKD", 5.0, 5.0, 5.0, "Nikkei 225 USD", Enums.FuturesCategory.INDEX));
		addMonthlyContract(new IndexFutures("NKD", 5.0, 1.0, 5.0, "Nikkei 225 USD", Enums.FuturesCategory.INDEX));
		addQuarterlyContract(new IndexFutures("/NKD", 5.0, 25.0, "Nikkei 225 USD", Enums.FuturesCategory.INDEX));

		// Metals
		addPrimaryContract(new GoldFutures("GC", 0.1, 100.0, "Gold 100oz", 4, 6, Enums.FuturesCategory.METAL));
		// Most monthly metal and energy series use a code with a leading "G" (GGC, GHG, GSI, GCL,
		// …), so they are found only by that code and never shadow a primary root.
		addMonthlyContract(new GoldFutures("GGC", 0.1, 1.0, 100.0, "Gold 100oz", 4, 6, Enums.FuturesCategory.METAL));
		addQuarterlyContract(new GoldFutures("/GC", 0.1, 100.0, "Gold 100oz", 4, 6, Enums.FuturesCategory.METAL));
		addHistoricalContract(new GoldFutures("GCE", 0.1, 100.0, "Gold", 4, 6, Enums.FuturesCategory.METAL));

		addHistoricalContract(new GoldFutures("MGC", 0.1, 10.0, "E-micro Gold", 4, 6, Enums.FuturesCategory.METAL));

		addQuarterlyContract(new GoldFutures("/ZG", 0.1, 10.0, "Gold", 4, 6, Enums.FuturesCategory.METAL));

		addPrimaryContract(new CopperFutures("HG", 5e-05, 25000.0, "Copper", 4, 6, Enums.FuturesCategory.METAL));
		addMonthlyContract(new CopperFutures("GHG", 0.0005, 1.0, 25000.0, "Copper", 4, 6, Enums.FuturesCategory.METAL));
		addQuarterlyContract(new CopperFutures("/HG", 5e-05, 25000.0, "Copper", 4, 6, Enums.FuturesCategory.METAL));
		addHistoricalContract(new CopperFutures("CPE", 0.0005, 25000.0, "Copper", 4, 6, Enums.FuturesCategory.METAL));

		addPrimaryContract(new CopperFutures("QC", 0.002, 2.5, "E-mini Copper", 4, 6, Enums.FuturesCategory.METAL));
		addMonthlyContract(new CopperFutures("QC", 0.002, 1.0, 12500.0, "E-mini Copper", 4, 6, Enums.FuturesCategory.METAL));
		addQuarterlyContract(new CopperFutures("/QC", 0.002, 12500.0, "E-mini Copper", 4, 6, Enums.FuturesCategory.METAL));
		addHistoricalContract(new CopperFutures("MQC", 0.002, 12500.0, "E-mini Copper", 4, 6, Enums.FuturesCategory.METAL));

		addQuarterlyContract(new MinySilverFutures("/QI", 0.001, 1.0, "mINY Silver", 4, 6, Enums.FuturesCategory.METAL));
		addQuarterlyContract(new MinyGoldFutures("/QO", 0.01, 33.2, "mINY Gold", 4, 6, Enums.FuturesCategory.METAL));

		addPrimaryContract(new SilverFutures("SI", 0.005, 25.0, "Silver 5000 OZ", 4, 6, Enums.FuturesCategory.METAL));
		addMonthlyContract(new SilverFutures("GSI", 0.005, 5000.0, "Silver 5000 OZ", 4, 6, Enums.FuturesCategory.METAL));
		addQuarterlyContract(new SilverFutures("/SI", 0.005, 5000.0, "Silver 5000 OZ", 4, 6, Enums.FuturesCategory.METAL));
		addHistoricalContract(new SilverFutures("SIE", 0.005, 5000.0, "Silver", 4, 6, Enums.FuturesCategory.METAL));

		addQuarterlyContract(new SilverFutures("/ZI", 0.005, 25.0, "Silver 5000 OZ", 4, 6, Enums.FuturesCategory.METAL));

		addQuarterlyContract(new MiniGoldFutures("/YG", 0.1, 3.32, "Mini Gold", 4, 6, Enums.FuturesCategory.METAL));

		addQuarterlyContract(new MiniSilverFutures("/YI", 0.001, 1.0, "Mini Silver", 4, 6, Enums.FuturesCategory.METAL));

		addPrimaryContract(new PalladiumFutures("PA", 0.05, 5.0, "Palladium", 4, 6, Enums.FuturesCategory.METAL));
		addMonthlyContract(new PalladiumFutures("GPA", 0.05, 100.0, "Palladium", 4, 6, Enums.FuturesCategory.METAL));

		addPrimaryContract(new PlatinumFutures("PL", 0.1, 5.0, "Platinum", 4, 6, Enums.FuturesCategory.METAL));
		addMonthlyContract(new PlatinumFutures("GPL", 0.1, 50.0, "Platinum", 4, 6, Enums.FuturesCategory.METAL));
		addQuarterlyContract(new PlatinumFutures("/PL", 0.1, 5.0, "Platinum", 4, 6, Enums.FuturesCategory.METAL));

		addPrimaryContract(new FeederCattleFutures("GF", 2.5, 12.5, "Feeder Cattle", 4, 6, Enums.FuturesCategory.MEAT));
		addMonthlyContract(new FeederCattleFutures("GF", 0.025, 500.0, "Feeder Cattle", 4, 6, Enums.FuturesCategory.MEAT));
		addQuarterlyContract(new FeederCattleFutures("/GF", 0.025, 12.5, "Feeder Cattle", 4, 6, Enums.FuturesCategory.MEAT));
		addHistoricalContract(new FeederCattleFutures("GF", 0.025, 500.0, "Feeder Cattle", 4, 6, Enums.FuturesCategory.MEAT));

		addPrimaryContract(new LivestockFutures("HE", 2.5, 10.0, "Lean Hogs", 2, 6, Enums.FuturesCategory.MEAT));
		addMonthlyContract(new LivestockFutures("HE", 0.025, 400.0, "Lean Hogs", 2, 6, Enums.FuturesCategory.MEAT));
		addQuarterlyContract(new LivestockFutures("/HE", 0.025, 400.0, "Lean Hogs", 2, 6, Enums.FuturesCategory.MEAT));
		addHistoricalContract(new LivestockFutures("HE", 0.025, 400.0, "Lean Hogs", 2, 6, Enums.FuturesCategory.MEAT));

		addPrimaryContract(new LivestockFutures("LE", 2.5, 10.0, "Live Cattle", 4, 6, Enums.FuturesCategory.MEAT));
		addMonthlyContract(new LivestockFutures("LE", 0.025, 400.0, "Live Cattle", 4, 6, Enums.FuturesCategory.MEAT));
		addQuarterlyContract(new LivestockFutures("/LE", 0.025, 400.0, "Live Cattle", 4, 6, Enums.FuturesCategory.MEAT));
		addHistoricalContract(new LivestockFutures("GLE", 0.025, 400.0, "Live Cattle", 4, 6, Enums.FuturesCategory.MEAT));

		addPrimaryContract(new MilkFutures("DC", 0.01, 20.0, "Class III Milk", 1, 2, Enums.FuturesCategory.MEAT));

		addPrimaryContract(new GrainFutures("ZC", 0.25, 50.0, "Corn", 2, 6, Enums.FuturesCategory.GRAIN));
		addMonthlyContract(new GrainFutures("ZC", 0.0025, 5000.0, "Corn", 2, 6, Enums.FuturesCategory.GRAIN));
		addQuarterlyContract(new GrainFutures("/ZC", 0.25, 12.5, "Corn", 2, 6, Enums.FuturesCategory.GRAIN));
		addHistoricalContract(new GrainFutures("ZCE", 0.25, 50.0, "Corn", 2, 6, Enums.FuturesCategory.GRAIN));

		addPrimaryContract(new GrainFutures("XC", 0.125, 10.0, "CBOT mini-sized Corn Futures", 2, 6, Enums.FuturesCategory.GRAIN));
		addMonthlyContract(new GrainFutures("XC", 0.00125, 1000.0, "CBOT mini-sized Corn Futures", 2, 6, Enums.FuturesCategory.GRAIN));
		addQuarterlyContract(new GrainFutures("/XC", 0.125, 1.25, "CBOT mini-sized Corn Futures", 2, 6, Enums.FuturesCategory.GRAIN));
		addHistoricalContract(new GrainFutures("XC", 0.125, 10.0, "CBOT mini-sized Corn Futures", 2, 6, Enums.FuturesCategory.GRAIN));

		addPrimaryContract(new SoybeanProductFutures("ZL", 0.01, 600.0, "Soybean Oil", 2, 6, Enums.FuturesCategory.GRAIN));
		addHistoricalContract(new SoybeanProductFutures("ZLE", 0.01, 600.0, "Soybean Oil", 2, 6, Enums.FuturesCategory.GRAIN));
		addQuarterlyContract(new SoybeanProductFutures("/ZL", 0.0001, 6.0, "Soybean Oil", 2, 6, Enums.FuturesCategory.GRAIN));

		addPrimaryContract(new SoybeanProductFutures("ZM", 0.1, 100.0, "Soybean Meal", 2, 6, Enums.FuturesCategory.GRAIN));
		addQuarterlyContract(new SoybeanProductFutures("/ZM", 0.1, 10.0, "Soybean Meal", 2, 6, Enums.FuturesCategory.GRAIN));
		addHistoricalContract(new SoybeanProductFutures("ZME", 0.1, 100.0, "Soybean Meal", 2, 6, Enums.FuturesCategory.GRAIN));

		addPrimaryContract(new GrainFutures("ZO", 0.25, 50.0, "Oats", 2, 6, Enums.FuturesCategory.GRAIN));
		addMonthlyContract(new GrainFutures("ZO", 0.0025, 5000.0, "Oats", 2, 6, Enums.FuturesCategory.GRAIN));
		addQuarterlyContract(new GrainFutures("/ZO", 0.25, 12.5, "Oats", 2, 6, Enums.FuturesCategory.GRAIN));
		addHistoricalContract(new GrainFutures("ZOE", 0.25, 50.0, "Oats", 2, 6, Enums.FuturesCategory.GRAIN));

		addPrimaryContract(new RiceFutures("ZR", 0.005, 2000.0, "Rough Rice", 2, 6, Enums.FuturesCategory.GRAIN));
		addQuarterlyContract(new RiceFutures("/ZR", 0.5, 10.0, "Rough Rice", 2, 6, Enums.FuturesCategory.GRAIN));
		addHistoricalContract(new RiceFutures("ZRE", 0.005, 2000.0, "Rough Rice", 2, 6, Enums.FuturesCategory.GRAIN));

		addPrimaryContract(new SoybeanFutures("ZS", 0.25, 50.0, "Soybean", 2, 6, Enums.FuturesCategory.GRAIN));
		addMonthlyContract(new SoybeanFutures("ZS", 0.0025, 5000.0, "Soybean", 2, 6, Enums.FuturesCategory.GRAIN));
		addQuarterlyContract(new SoybeanFutures("/ZS", 0.25, 12.5, "Soybean", 2, 6, Enums.FuturesCategory.GRAIN));
		addHistoricalContract(new SoybeanFutures("ZSE", 0.25, 50.0, "Soybean", 2, 6, Enums.FuturesCategory.GRAIN));

		addPrimaryContract(new SoybeanFutures("XK", 0.125, 10.0, "CBOT mini-sized Soybean Futures", 2, 6, Enums.FuturesCategory.GRAIN));
		addQuarterlyContract(new SoybeanFutures("/XK", 0.125, 1.25, "CBOT mini-sized Soybean Futures", 2, 6, Enums.FuturesCategory.GRAIN));
		addHistoricalContract(new SoybeanFutures("XB", 0.125, 10.0, "CBOT mini-sized Soybean Futures", 2, 6, Enums.FuturesCategory.GRAIN));

		addPrimaryContract(new GrainFutures("ZW", 0.25, 50.0, "Wheat", 2, 6, Enums.FuturesCategory.GRAIN));
		addMonthlyContract(new GrainFutures("ZW", 0.0025, 5000.0, "Wheat", 2, 6, Enums.FuturesCategory.GRAIN));
		addQuarterlyContract(new GrainFutures("/ZW", 0.25, 12.5, "Wheat", 2, 6, Enums.FuturesCategory.GRAIN));
		addHistoricalContract(new GrainFutures("ZWA", 0.25, 50.0, "Wheat", 2, 6, Enums.FuturesCategory.GRAIN));
		addHistoricalContract(new GrainFutures("KWE", 0.25, 50.0, "KC Wheat", 2, 6, Enums.FuturesCategory.GRAIN));

		addPrimaryContract(new GrainFutures("XW", 0.125, 10.0, "CBOT mini-sized Wheat Futures", 2, 6, Enums.FuturesCategory.GRAIN));
		addQuarterlyContract(new GrainFutures("/XW", 0.125, 1.25, "CBOT mini-sized Wheat Futures", 2, 6, Enums.FuturesCategory.GRAIN));
		addHistoricalContract(new GrainFutures("XW", 0.125, 10.0, "CBOT mini-sized Wheat Futures", 2, 6, Enums.FuturesCategory.GRAIN));

		addPrimaryContract(new SoftFutures("CC", 1.0, 10.0, "Cocoa", 2, 6, Enums.FuturesCategory.SOFT));
		addQuarterlyContract(new SoftQuarterlyFutures("/CC", 1.0, 10.0, "Cocoa", 2, 6, Enums.FuturesCategory.SOFT));
		addHistoricalContract(new SoftHistoricalFutures("CCE", 1.0, 10.0, "Cocoa", 2, 6, Enums.FuturesCategory.SOFT));

		addPrimaryContract(new CottonFutures("CT", 0.01, 50000.0, "Cotton No. 2", 2, 2, Enums.FuturesCategory.SOFT));
		addQuarterlyContract(new CottonQuarterlyFutures("/CT", 1.0, 10.0, "Cotton No. 2", 2, 2, Enums.FuturesCategory.SOFT));
		addHistoricalContract(new CottonHistoricalFutures("CTE", 0.01, 500.0, "Cotton No. 2", 2, 2, Enums.FuturesCategory.SOFT));

		addPrimaryContract(new SoftFutures("KC", 0.05, 37500.0, "Coffee", 3, 6, Enums.FuturesCategory.SOFT));
		addQuarterlyContract(new SoftQuarterlyFutures("/KC", 0.05, 18.75, "Coffee", 3, 6, Enums.FuturesCategory.SOFT));
		addHistoricalContract(new SoftHistoricalFutures("KCE", 0.05, 375.0, "Coffee", 3, 6, Enums.FuturesCategory.SOFT));

		addPrimaryContract(new OrangeJuiceFutures("OJ", 0.05, 7.5, "Orange Juice", 2, 2, Enums.FuturesCategory.SOFT));
		addQuarterlyContract(new OrangeJuiceQuarterlyFutures("/OJ", 0.05, 7.5, "Orange Juice", 2, 2, Enums.FuturesCategory.SOFT));
		addHistoricalContract(new OrangeJuiceHistoricalFutures("OJE", 0.05, 150.0, "Orange Juice", 2, 2, Enums.FuturesCategory.SOFT));

		addPrimaryContract(new SugarFutures("SB", 0.01, 112000.0, "Sugar No. 11", 4, 6, Enums.FuturesCategory.SOFT));
		addQuarterlyContract(new SugarQuarterlyFutures("/SB", 0.01, 11.2, "Sugar No. 11", 4, 6, Enums.FuturesCategory.SOFT));
		addHistoricalContract(new SugarHistoricalFutures("SBE", 0.01, 11.2, "Sugar No. 11", 4, 6, Enums.FuturesCategory.SOFT));

		// This uses the same code "GE" as an earlier primary entry, so this put replaces that
		// series: lookups for "GE" return this one, while the key keeps its original position in
		// iteration order.
		addPrimaryContract(new CurrencyFutures("GE", 0.005, 12.5, "Eurodollar", Enums.FuturesCategory.FINANCIAL));
		addQuarterlyContract(new CurrencyFutures("/GE", 0.005, 12.5, "Eurodollar", Enums.FuturesCategory.FINANCIAL));

		addPrimaryContract(new IceFutures("DX", 0.01, 10.0, "US Dollar Index", 3, 2, Enums.FuturesCategory.FINANCIAL));
		addQuarterlyContract(new IceQuarterlyFutures("/DX", 0.01, 10.0, "US Dollar Index", 3, 2, Enums.FuturesCategory.FINANCIAL));
		addHistoricalContract(new IceHistoricalFutures("DXE", 0.005, 1000.0, "US Dollar Index", 3, 2, Enums.FuturesCategory.FINANCIAL));

		addPrimaryContract(new TreasuryFutures("ZB", 0.03125, 31.25, "30 YR U.S. Treasury Bond", Enums.FuturesCategory.FINANCIAL));
		addMonthlyContract(new TreasuryFutures("ZB", 0.03125, 1000.0, "30 YR U.S. Treasury Bond", Enums.FuturesCategory.FINANCIAL));
		addQuarterlyContract(new TreasuryFutures("/ZB", 0.03125, 31.25, "30 YR U.S. Treasury Bond", Enums.FuturesCategory.FINANCIAL));
		addHistoricalContract(new TreasuryFutures("USA", 0.03125, 1000.0, "Treasury Bond", Enums.FuturesCategory.FINANCIAL));

		addPrimaryContract(new TreasuryFutures("ZF", 0.0078125, 7.8125, "5 YR U.S. Treasury Note", Enums.FuturesCategory.FINANCIAL));
		addMonthlyContract(new TreasuryFutures("ZF", 0.0078125, 1000.0, "5 YR U.S. Treasury Note", Enums.FuturesCategory.FINANCIAL));
		addQuarterlyContract(new TreasuryFutures("/ZF", 0.0078125, 7.8125, "5 YR U.S. Treasury Note", Enums.FuturesCategory.FINANCIAL));
		addHistoricalContract(new TreasuryFutures("FVA", 0.0078125, 1000.0, "5 YR U.S. Treasury Note", Enums.FuturesCategory.FINANCIAL));

		addPrimaryContract(new TreasuryFutures("ZN", 0.015625, 15.625, "10 YR U.S. Treasury Note", Enums.FuturesCategory.FINANCIAL));
		addMonthlyContract(new TreasuryFutures("ZN", 0.015625, 1000.0, "10 YR U.S. Treasury Note", Enums.FuturesCategory.FINANCIAL));
		addQuarterlyContract(new TreasuryFutures("/ZN", 0.015625, 15.625, "10 YR U.S. Treasury Note", Enums.FuturesCategory.FINANCIAL));
		addHistoricalContract(new TreasuryFutures("TYA", 0.015625, 1000.0, "10 YR U.S. Treasury Note", Enums.FuturesCategory.FINANCIAL));

		addPrimaryContract(new TreasuryFutures("ZT", 0.0078125, 15.625, "2 YR U.S. Treasury Note", Enums.FuturesCategory.FINANCIAL));
		addMonthlyContract(new TreasuryFutures("ZT", 0.0078125, 2000.0, "2 YR U.S. Treasury Note", Enums.FuturesCategory.FINANCIAL));
		addQuarterlyContract(new TreasuryFutures("/ZT", 0.0078125, 15.625, "2 YR U.S. Treasury Note", Enums.FuturesCategory.FINANCIAL));
		addHistoricalContract(new TreasuryFutures("TUA", 0.0078125, 2000.0, "2 YR U.S. Treasury Note", Enums.FuturesCategory.FINANCIAL));

		addPrimaryContract(new EnergyFutures("CL", 0.01, 1000.0, "Crude Oil", 3, 6, Enums.FuturesCategory.ENERGY));
		addMonthlyContract(new EnergyFutures("GCL", 0.01, 1000.0, "Crude Oil", 3, 6, Enums.FuturesCategory.ENERGY));
		addQuarterlyContract(new EnergyFutures("/CL", 0.01, 10.0, "Crude Oil", 3, 6, Enums.FuturesCategory.ENERGY));
		addQuarterlyContract(new EnergyFutures("/QM", 0.025, 5.0, "E-Mini Crude Oil", 3, 6, Enums.FuturesCategory.ENERGY));
		addHistoricalContract(new EnergyFutures("CLE", 0.01, 1000.0, "Crude Oil", 3, 6, Enums.FuturesCategory.ENERGY));

		addPrimaryContract(new EnergyFutures("HO", 0.0001, 42000.0, "Heating Oil", 3, 6, Enums.FuturesCategory.ENERGY));
		addMonthlyContract(new EnergyFutures("GHO", 0.0001, 42000.0, "Heating Oil", 3, 6, Enums.FuturesCategory.ENERGY));
		addQuarterlyContract(new EnergyFutures("/HO", 0.0001, 4.2, "Heating Oil", 3, 6, Enums.FuturesCategory.ENERGY));
		addQuarterlyContract(new EnergyFutures("/QH", 0.0001, 2.1, "E-mini Heating Oil", 3, 6, Enums.FuturesCategory.ENERGY));
		addHistoricalContract(new EnergyFutures("HOE", 0.0001, 42000.0, "Heating Oil", 3, 6, Enums.FuturesCategory.ENERGY));

		addPrimaryContract(new EnergyFutures("NG", 0.001, 10000.0, "Natural Gas", 3, 6, Enums.FuturesCategory.ENERGY));
		addMonthlyContract(new EnergyFutures("GNG", 0.001, 10000.0, "Natural Gas", 3, 6, Enums.FuturesCategory.ENERGY));
		addMonthlyContract(new EnergyFutures("QG", 0.005, 2500.0, "E-Mini Natural Gas", 3, 6, Enums.FuturesCategory.ENERGY));
		addQuarterlyContract(new EnergyFutures("/NG", 0.001, 10.0, "Natural Gas", 3, 6, Enums.FuturesCategory.ENERGY));
		addQuarterlyContract(new EnergyFutures("/QG", 0.005, 2.5, "E-Mini Natural Gas", 3, 6, Enums.FuturesCategory.ENERGY));
		addHistoricalContract(new EnergyFutures("NGE", 0.001, 10000.0, "Natural Gas", 3, 6, Enums.FuturesCategory.ENERGY));

		addPrimaryContract(new EnergyFutures("RB", 0.0001, 42000.0, "RBOB Gasoline", 3, 6, Enums.FuturesCategory.ENERGY));
		addMonthlyContract(new EnergyFutures("GRB", 0.0001, 42000.0, "RBOB Gasoline", 3, 6, Enums.FuturesCategory.ENERGY));
		addQuarterlyContract(new EnergyFutures("/RB", 0.0001, 4.2, "RBOB Gasoline", 3, 6, Enums.FuturesCategory.ENERGY));
		addQuarterlyContract(new EnergyFutures("/QU", 0.0001, 2.1, "E-Mini RBOB Gasoline", 3, 6, Enums.FuturesCategory.ENERGY));

		// Euro Futures
		addPrimaryContract(new EurexFutures("FDAX", 0.5, 12.5, "DAX Futures", 4, 6, "EUR", Enums.FuturesCategory.EUREX));
		// These four-letter roots are the same prefixes that the service tables in
		// getSymbolForService and getSymbolForDate test with startsWith.
		addPrimaryContract(new EurexFutures("FESX", 1.0, 10.0, "DJ Euro STOXX 50", 4, 6, "EUR", Enums.FuturesCategory.EUREX));
		addPrimaryContract(new EurexFutures("FGBL", 0.01, 10.0, "Euro Bund Futures", 4, 6, "EUR", Enums.FuturesCategory.EUREX));
		addPrimaryContract(new EurexFutures("FGBM", 0.01, 10.0, "Euro-Bobl Futures", 4, 6, "EUR", Enums.FuturesCategory.EUREX));
		addPrimaryContract(new EurexFutures("FGBS", 0.005, 10.0, "Euro-Schatz Futures", 4, 6, "EUR", Enums.FuturesCategory.EUREX));
		addPrimaryContract(new EurexFutures("FGBX", 0.02, 20.0, "Euro-Buxl Futures", 4, 6, "EUR", Enums.FuturesCategory.EUREX));
		addPrimaryContract(new EurexFutures("FSTX", 1.0, 10.0, "DJ STOXX 50", 4, 6, "EUR", Enums.FuturesCategory.EUREX));
	}

	/**
	 * Starts from Calendar.getInstance(), so the hour, minute, second and millisecond come from
	 * the moment of the call, in the default time zone. month is zero-based, week is the week of
	 * the month and day is a Calendar.DAY_OF_WEEK constant. The lenient calendar resolves the
	 * combination when getTime() is called, and what WEEK_OF_MONTH means depends on the default
	 * locale's first day of the week.
	 */
	static Date createDate(int year, int month, int week, int day) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.WEEK_OF_MONTH, week);
		cal.set(Calendar.DAY_OF_WEEK, day);
		return cal.getTime();
	}

	public static String getTradingHoursCode(String symbol) {
		if (CollectionUtil.isEmpty(symbol)) return null;
		// The text from '#' onwards is dropped only when '#' is not the first character, and only
		// this path trims and uppercases. A symbol without '#' is therefore matched
		// case-sensitively.
		if (symbol.indexOf('#') > 0) {
			symbol = CollectionUtil.trim(symbol.substring(0, symbol.indexOf('#'))).toUpperCase();
		}
		// Strip contract code prefixes and suffixes
		if (symbol.indexOf('@') == 0) {
			symbol = CollectionUtil.replace(symbol, "@", "");
			symbol = CollectionUtil.replace(symbol, "#", "");
		}
		else if (symbol.indexOf('+') == 0) {
			symbol = CollectionUtil.replace(symbol, "+", "");
			symbol = CollectionUtil.replace(symbol, "#", "");
		}

		ServiceConnection settings = ServiceHome.getPrimaryService();
		// When the primary service uses legacy codes, the root is converted to the standard code
		// the switch is written in ("CLE" → "CL"). With no primary service, the root is matched as
		// it is.
		if (settings != null && settings.usesLegacyCodes()) symbol = mapToStandardCode(symbol);

		String code = CollectionUtil.trim(symbol);
		String ret = null;
		switch(code) {
			// CME
			case "CL":
			case "QM":
			case "BZ":
			case "R2":
			case "REB":
			case "QE":
			case "NG":
			case "HP":
			case "QG":
			case "NP":
			case "PPM":
			case "PPD":
			case "HO":
			case "QL":
				ret = TradingHours.CME_ENERGY;
				break;
			case "DD":
			case "DJ":
			case "ZD":
			case "RX":
			case "MNX":
			case "YM":
			case "NQ":
			case "ES":
			case "RTY":
			case "EMD":
			case "SMC":
			case "ND":
			case "NK":
			case "NIY":
				ret = TradingHours.CME_EQUITY;
				break;
			// Both spellings are listed: "A6", "B6", "D6", "E6", "J6" and the rest are the roots
			// the BARCHART futures branch renames the currency futures to.
			case "6A":
			case "A6":
			case "6B":
			case "B6":
			case "ACD":
			case "AJY":
			case "ANE":
			case "6C":
			case "C6":
			case "CJY":
			case "6D":
			case "D6":
			case "6E":
			case "E7":
			case "EAD":
			case "ECD":
			case "ENK":
			case "PJY":
			case "PSF":
			case "6J":
			case "J6":
			case "NOK":
			case "SEK":
			case "CAD":
			case "6S":
			case "S6":
			case "E6":
			case "M6":
			case "6M":
			case "6N":
			case "N6":
			case "6T":
			case "T6":
				ret = TradingHours.CME_CURRENCY;
				break;
			case "ZN":
			case "GTB":
			case "ZT":
			case "Z3N":
			case "OSS":
			case "ZQ":
			case "ZB":
			case "ZF":
			case "SA":
				ret = TradingHours.CME_INTEREST;
				break;
			case "GC":
			case "QO":
			case "SI":
			case "6Q":
			case "QI":
			case "PL":
			case "PA":
			case "HG":
			case "QC":
			case "HRC":
				ret = TradingHours.CME_METALS;
				break;
			case "ZL":
			case "ZC":
			case "ZM":
			case "ZO":
			case "ZR":
			case "ZS":
			case "XC":
			case "XK":
				ret = TradingHours.CME_AGRICULTURE;
				break;
			case "ZW":
			case "XW":
			case "KW":
				ret = TradingHours.CME_WHEAT;
				break;

			// ICE
			case "OJ":
					ret = TradingHours.ICE_FCOJ_A;
					break;
			case "SB":
					ret = TradingHours.ICE_SUGAR11;
					break;
			case "KC":
					ret = TradingHours.ICE_COFFEE;
					break;
			case "CC":
					ret = TradingHours.ICE_COCOA;
					break;
			case "CT":
					ret = TradingHours.ICE_COTTON2;
					break;
			case "TF":
					ret = TradingHours.ICE_RUSSELL;
					break;
			case "DX":
					ret = TradingHours.ICE_CURRENCY;
					break;
			// Roots not listed, including "FDAX" and the other four-letter roots, get null.
			default:
					ret = null;
					break;
		}
		return ret;
	}

	/**
	 * Converts a legacy root to the standard one ("EP" → "ES", "USA" → "ZB"). Any other code,
	 * including one that is already standard, comes back unchanged; no output is also an input, so
	 * applying it twice gives the same result as once. code must not be null, because a switch on
	 * a null String throws NullPointerException.
	 */
	public static String mapToStandardCode(String code) {
		String ret;
		switch (code) {
			case "DA6": ret = "6A"; break;
			case "BP6": ret = "6B"; break;
			case "CA6": ret = "6C"; break;
			case "EU6": ret = "6E"; break;
			case "JY6": ret = "6J"; break;
			case "BR6": ret = "6L"; break;
			case "NE6": ret = "6N"; break;
			case "SF6": ret = "6S"; break;
			case "EP": ret = "ES"; break;
			case "GLE": ret = "LE"; break;
			case "SIE": ret = "SI"; break;
			case "MQC": ret = "QC"; break;
			case "CPE": ret = "HG"; break;
			case "GCE": ret = "GC"; break;
			case "ENQ": ret = "NQ"; break;
			case "YDD": ret = "DD"; break;
			case "SPA": ret = "SP"; break;
			case "ZCE": ret = "ZC"; break;
			case "ZLE": ret = "ZL"; break;
			case "ZME": ret = "ZM"; break;
			case "ZOE": ret = "ZO"; break;
			case "ZRE": ret = "ZR"; break;
			case "ZSE": ret = "ZS"; break;
			case "XB": ret = "XK"; break;
			case "ZWA": ret = "ZW"; break;
			case "KWE": ret = "KW"; break;
			case "CCE": ret = "CC"; break;
			case "CTE": ret = "CT"; break;
			case "KCE": ret = "KC"; break;
			case "OJE": ret = "OJ"; break;
			case "SBE": ret = "SB"; break;
			case "DXE": ret = "DX"; break;
			case "USA": ret = "ZB"; break;
			case "FVA": ret = "ZF"; break;
			case "TYA": ret = "ZN"; break;
			case "TUA": ret = "ZT"; break;
			case "CLE": ret = "CL"; break;
			case "HOE": ret = "HO"; break;
			case "NGE": ret = "NG"; break;
			case "TFE": ret = "TF"; break;
			default: ret = code; break;
		}
		return ret;
	}

		/**
		 * The reverse table, from standard root to legacy ("ES" → "EP", "CL" → "CLE"); unknown
		 * codes come back unchanged. For most entries the two methods undo each other ("CL" →
		 * "CLE" → "CL"). "XB" maps to itself here but to "XK" in mapToStandardCode, and "XK" has
		 * no legacy entry.
		 */
		public static String mapToLegacyCode(String code) {
			String ret;
			switch (code) {
				case "6A": ret = "DA6"; break;
				case "6B": ret = "BP6"; break;
				case "6C": ret = "CA6"; break;
				case "6E": ret = "EU6"; break;
				case "6J": ret = "JY6"; break;
				case "6L": ret = "BR6"; break;
				case "6N": ret = "NE6"; break;
				case "6S": ret = "SF6"; break;
				case "ES": ret = "EP"; break;
				case "LE": ret = "GLE"; break;
				case "SI": ret = "SIE"; break;
				case "QC": ret = "MQC"; break;
				case "HG": ret = "CPE"; break;
				case "GC": ret = "GCE"; break;
				case "NQ": ret = "ENQ"; break;
				case "DD": ret = "YDD"; break;
				case "SP": ret = "SPA"; break;
				case "ZC": ret = "ZCE"; break;
				case "ZL": ret = "ZLE"; break;
				case "ZM": ret = "ZME"; break;
				case "ZO": ret = "ZOE"; break;
				case "ZR": ret = "ZRE"; break;
				case "ZS": ret = "ZSE"; break;
				case "XB": ret = "XB"; break;
				case "ZW": ret = "ZWA"; break;
				case "CC": ret = "CCE"; break;
				case "CT": ret = "CTE"; break;
				case "KC": ret = "KCE"; break;
				case "OJ": ret = "OJE"; break;
				case "SB": ret = "SBE"; break;
				case "DX": ret = "DXE"; break;
				case "ZB": ret = "USA"; break;
				case "ZF": ret = "FVA"; break;
				case "ZN": ret = "TYA"; break;
				case "ZT": ret = "TUA"; break;
				case "CL": ret = "CLE"; break;
				case "HO": ret = "HOE"; break;
				case "NG": ret = "NGE"; break;
				case "TF": ret = "TFE"; break;
				case "KW": ret = "KWE"; break;
				default: ret = code; break;
			}
			return ret;
		}

}
