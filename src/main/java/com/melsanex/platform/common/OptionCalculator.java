package com.melsanex.platform.common;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;

/**
 * Works out an option ticker's values with the Black-Scholes model: the volatility is the one at
 * which the model gives the option's market price (the bid/ask midpoint, else the last price), the
 * underlying price is its ticker's, and the rate is that of the option's currency (InterestRates).
 */
public class OptionCalculator
{
  private static final double YEAR_MILLIS = 365.0 * 86400000L;

  private final LiveTicker ticker;

  public OptionCalculator(LiveTicker ticker) { this.ticker = ticker; }

  public OptionValues calculate()
  {
    MWInstrument option = ticker.getInstrument();
    MWInstrument underlying = option.getUnderlyingInstrument();
    if (underlying == null) throw new IllegalStateException("no underlying for " + option);
    LiveTicker u = LiveTicker.get(underlying);
    double spot = price(u.getBidPrice(), u.getAskPrice(), u.getLastPrice());
    double price = price(ticker.getBidPrice(), ticker.getAskPrice(), ticker.getLastPrice());
    double years = Math.max(0, option.getExpiryTime() - System.currentTimeMillis()) / YEAR_MILLIS;
    return calculate(option.getOptionType() == Enums.OptionType.CALL, spot, option.getStrikePrice(), years,
        InterestRates.getRate(option.getCurrency()), price);
  }

  private static double price(double bid, double ask, double last)
  {
    return bid > 0 && ask > 0 ? (bid + ask) / 2 : last;
  }

  /**
   * The values of a call or put at the spot price, strike, years to expiry, yearly rate and market
   * price. With no time left, or no price to match, the volatility is 0 and only the intrinsic
   * value is set.
   */
  public static OptionValues calculate(boolean call, double spot, double strike, double years, double rate, double price)
  {
    OptionValues v = new OptionValues();
    v.intrinsicValue = Math.max(0, call ? spot - strike : strike - spot);
    if (years <= 0 || spot <= 0 || strike <= 0 || price <= 0) {
      v.theoreticalPrice = v.intrinsicValue;
      v.delta = call ? (spot > strike ? 1 : 0) : (spot < strike ? -1 : 0);
      return v;
    }
    double vol = impliedVolatility(call, spot, strike, years, rate, price);
    double sq = Math.sqrt(years), d1 = d1(spot, strike, years, rate, vol), d2 = d1 - vol * sq;
    double disc = Math.exp(-rate * years), pdf = Math.exp(-d1 * d1 / 2) / Math.sqrt(2 * Math.PI);
    v.impliedVolatility = vol;
    v.theoreticalPrice = blackScholes(call, spot, strike, years, rate, vol);
    v.delta = call ? cnd(d1) : cnd(d1) - 1;
    v.gamma = pdf / (spot * vol * sq);
    v.vega = spot * pdf * sq / 100;
    double t = -spot * pdf * vol / (2 * sq);
    v.theta = (call ? t - rate * strike * disc * cnd(d2) : t + rate * strike * disc * cnd(-d2)) / 365;
    v.rho = (call ? strike * years * disc * cnd(d2) : -strike * years * disc * cnd(-d2)) / 100;
    v.timeValue = Math.max(0, price - v.intrinsicValue);
    return v;
  }

  static double d1(double s, double k, double t, double r, double vol)
  {
    return (Math.log(s / k) + (r + vol * vol / 2) * t) / (vol * Math.sqrt(t));
  }

  /** The Black-Scholes price of a European option. */
  public static double blackScholes(boolean call, double s, double k, double t, double r, double vol)
  {
    double d1 = d1(s, k, t, r, vol), d2 = d1 - vol * Math.sqrt(t), disc = Math.exp(-r * t);
    return call ? s * cnd(d1) - k * disc * cnd(d2) : k * disc * cnd(-d2) - s * cnd(-d1);
  }

  /** The volatility, between 0.1% and 500%, at which the model gives the price (bisection). */
  public static double impliedVolatility(boolean call, double s, double k, double t, double r, double price)
  {
    double lo = 0.001, hi = 5.0;
    for (int i = 0; i < 100; i++) {
      double mid = (lo + hi) / 2;
      if (blackScholes(call, s, k, t, r, mid) > price) hi = mid; else lo = mid;
    }
    return (lo + hi) / 2;
  }

  /** The standard normal cumulative distribution (Abramowitz and Stegun 26.2.17). */
  static double cnd(double x)
  {
    double k = 1 / (1 + 0.2316419 * Math.abs(x));
    double poly = k * (0.319381530 + k * (-0.356563782 + k * (1.781477937 + k * (-1.821255978 + k * 1.330274429))));
    double n = 1 - Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI) * poly;
    return x >= 0 ? n : 1 - n;
  }
}
