/*
 * Holds two tables that turn Enums.Location and Enums.ChartSymbol constants into case numbers by
 * ordinal: seven locations get 1 through 7 and three chart symbols get 1 through 3. Both are built
 * in one static initializer, with the location table created at its declaration and the symbol
 * table created after the location entries are set.
 */
package app.chart2;

import com.melsanex.platform.common.Enums;

// Ordinal lookup tables for switches over Enums.Location and Enums.ChartSymbol
class EnumSwitchMaps {

	/**
	 * Declared without an initializer, so the static block must create it before any of its
	 * entries are written.
	 */
	static final int[] $SwitchMap$com$melsanex$platform$common$Enums$ChartSymbol;

	static final int[] $SwitchMap$com$melsanex$platform$common$Enums$Location = new int[Enums.Location.values().length];

	static {
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$Location[Enums.Location.TOP_LEFT.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$Location[Enums.Location.TOP_MIDDLE.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$Location[Enums.Location.TOP_RIGHT.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$Location[Enums.Location.BOTTOM_LEFT.ordinal()] = 4;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$Location[Enums.Location.BOTTOM_MIDDLE.ordinal()] = 5;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$Location[Enums.Location.BOTTOM_RIGHT.ordinal()] = 6;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$Location[Enums.Location.CENTER.ordinal()] = 7;
		}
		catch (NoSuchFieldError e) {}

		// Sized from ChartSymbol.values(), so unassigned constants keep 0; each entry below is
		// guarded separately, so a missing constant leaves only its own slot unset.
		$SwitchMap$com$melsanex$platform$common$Enums$ChartSymbol = new int[Enums.ChartSymbol.values().length];
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$ChartSymbol[Enums.ChartSymbol.SYMBOL.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$ChartSymbol[Enums.ChartSymbol.TITLE.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$ChartSymbol[Enums.ChartSymbol.DESC.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
	}
}
