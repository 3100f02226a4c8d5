package com.melsanex.platform.common;

/**
 * An option's values worked out from its price: implied volatility, the Greeks, and its
 * theoretical, intrinsic and time values. Theta is per calendar day, vega and rho per 1%.
 */
public class OptionValues
{
  double impliedVolatility, delta, gamma, theta, vega, rho, theoreticalPrice, intrinsicValue, timeValue;

  public double getImpliedVolatility() { return impliedVolatility; }
  public double getDelta() { return delta; }
  public double getGamma() { return gamma; }
  public double getTheta() { return theta; }
  public double getVega() { return vega; }
  public double getRho() { return rho; }
  public double getTheoreticalPrice() { return theoreticalPrice; }
  public double getIntrinsicValue() { return intrinsicValue; }
  public double getTimeValue() { return timeValue; }
}
