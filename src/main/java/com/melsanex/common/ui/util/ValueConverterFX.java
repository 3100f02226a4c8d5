package com.melsanex.common.ui.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;

import javafx.util.StringConverter;

/**
 * Converts spinner values to text with as many decimals as the step has, e.g. a step of 0.25
 * shows 1.50 and a step of 1 shows 2. Blank text, as any text that does not parse, throws
 * NumberFormatException, so the spinner keeps or resets its value.
 */
public class ValueConverterFX extends StringConverter<Double>
{
  private final DecimalFormat format;

  public ValueConverterFX(double step)
  {
    int decimals = Math.max(0, BigDecimal.valueOf(step).stripTrailingZeros().scale());
    format = new DecimalFormat(decimals == 0 ? "0" : "0." + "0".repeat(decimals));
  }

  @Override
  public String toString(Double value)
  {
    if (value == null) return "";
    return format.format(value);
  }

  @Override
  public Double fromString(String text)
  {
    try {
      return format.parse(text.trim()).doubleValue();
    }
    catch (ParseException e) {
      throw new NumberFormatException(text);
    }
  }
}
