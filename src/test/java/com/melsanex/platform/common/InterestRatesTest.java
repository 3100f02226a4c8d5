/*
 * Checks that a currency with a null rate, or with no entry in the loaded JSON, gets the USD rate.
 */
package com.melsanex.platform.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class InterestRatesTest
{
  @Test
  void unknownCurrencyFallsBackToTheUsdRate()
  {
    InterestRates.loadRates("{\"USD\": 0.05, \"EUR\": 0.03, \"JPY\": null}");
    assertEquals(0.03, InterestRates.getRate("EUR"));
    assertEquals(0.05, InterestRates.getRate("JPY"));
    assertEquals(0.05, InterestRates.getRate("CHF"));
  }
}
