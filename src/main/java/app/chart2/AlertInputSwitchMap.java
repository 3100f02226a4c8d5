/*
 * Holds a table that turns each Enums.AlertInput constant into a small case number, so a switch
 * over an alert input can branch on the entry found at the constant's ordinal. The table is sized
 * from values() and filled once in the static initializer, giving the fifteen named inputs the
 * case numbers 1 through 15 in the order they are assigned.
 */
package app.chart2;

import com.melsanex.platform.common.Enums;

// Ordinal lookup table for switches over Enums.AlertInput
class AlertInputSwitchMap {

	/**
	 * Indexed by ordinal; an entry stays 0 for any constant not assigned below, and no case number
	 * here uses 0.
	 */
	static final int[] $SwitchMap$com$melsanex$platform$common$Enums$AlertInput = new int[Enums.AlertInput.values().length];

	static {
		// Each assignment sits in its own try so that, if a named constant no longer exists in the
		// enum at run time, the NoSuchFieldError is dropped and only that entry stays 0 while the
		// rest of the table still fills.
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$AlertInput[Enums.AlertInput.ASK_PRICE.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$AlertInput[Enums.AlertInput.BID_PRICE.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$AlertInput[Enums.AlertInput.LAST_PRICE.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$AlertInput[Enums.AlertInput.DAY_CLOSE.ordinal()] = 4;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$AlertInput[Enums.AlertInput.DAY_OPEN.ordinal()] = 5;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$AlertInput[Enums.AlertInput.DAY_HIGH.ordinal()] = 6;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$AlertInput[Enums.AlertInput.DAY_LOW.ordinal()] = 7;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$AlertInput[Enums.AlertInput.HIGH_YEAR.ordinal()] = 8;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$AlertInput[Enums.AlertInput.LOW_YEAR.ordinal()] = 9;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$AlertInput[Enums.AlertInput.HIGH_52_WEEK.ordinal()] = 10;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$AlertInput[Enums.AlertInput.LOW_52_WEEK.ordinal()] = 11;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$AlertInput[Enums.AlertInput.HIGH_26_WEEK.ordinal()] = 12;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$AlertInput[Enums.AlertInput.LOW_26_WEEK.ordinal()] = 13;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$AlertInput[Enums.AlertInput.HIGH_13_WEEK.ordinal()] = 14;
		}
		catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$melsanex$platform$common$Enums$AlertInput[Enums.AlertInput.LOW_13_WEEK.ordinal()] = 15;
		}
		catch (NoSuchFieldError e) {}
	}
}
