package com.melsanex.platform.databean.ofa;

/**
 * A profit step: the part of the remaining quantity to take (0..1) and how far from the fill, in
 * multiples of the initial risk.
 */
public class ProfitTarget
{
  public ProfitTarget(double quantityPercent, double priceDistance)
  {
    this.quantityPercent = quantityPercent;
    this.priceDistance = priceDistance;
  }

  public double getQuantityPercent() { return quantityPercent; }
  public double getPriceDistance() { return priceDistance; }

  private final double quantityPercent, priceDistance;
}
