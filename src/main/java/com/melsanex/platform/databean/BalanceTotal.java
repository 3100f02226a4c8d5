/*
 * Keeps one shared set of portfolio totals, each the sum over every Balance in BalanceDirectory,
 * in BTC, USD, EUR, GBP, CAD and AUD. A single listener is attached to balances through add, so
 * any property change on a watched balance reruns update; add, remove and removeAll also rerun it.
 * update writes each sum through its setter, which fires a property change, so observers of this
 * bean see the fresh totals.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.BarSizeUtil;

import base.ObservableBean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class BalanceTotal extends ObservableBean {
  private BalanceTotal() {}
  
  @Override
  public String format(String col) {
    switch (col) {
      case "totalUSD": return BarSizeUtil.formatCurrency(getTotalUSD(), "USD");
      case "totalBTC": return BarSizeUtil.formatCurrency(getTotalBTC(), "BTC");
      case "totalEUR": return BarSizeUtil.formatCurrency(getTotalEUR(), "EUR");
      case "totalGBP": return BarSizeUtil.formatCurrency(getTotalGBP(), "GBP");
      case "totalCAD": return BarSizeUtil.formatCurrency(getTotalCAD(), "CAD");
      case "totalAUD": return BarSizeUtil.formatCurrency(getTotalAUD(), "AUD");
    }
    return ""; 
  }

  public double getTotalUSD() {
    return totalUSD;
  }

  public void setTotalUSD(double totalUSD) {
    double old = this.totalUSD;
    this.totalUSD = totalUSD;
    firePropertyChange("totalUSD", old, this.totalUSD);
  }
  
  public double getTotalBTC() {
    return totalBTC;
  }

  public void setTotalBTC(double totalBTC) {
    double old = this.totalBTC;
    this.totalBTC = totalBTC;
    firePropertyChange("totalBTC", old, this.totalBTC);
  }

  public double getTotalEUR() {
    return totalEUR;
  }

  public void setTotalEUR(double totalEUR) {
    double old = this.totalEUR;
    this.totalEUR = totalEUR;
    firePropertyChange("totalEUR", old, this.totalEUR);
  }
  
  public double getTotalGBP() {
    return totalGBP;
  }

  public void setTotalGBP(double totalGBP) {
    double old = this.totalGBP;
    this.totalGBP = totalGBP;
    firePropertyChange("totalGBP", old, this.totalGBP);
  }

  public double getTotalCAD() {
    return totalCAD;
  }

  public void setTotalCAD(double totalCAD) {
    double old = this.totalCAD;
    this.totalCAD = totalCAD;
    firePropertyChange("totalCAD", old, this.totalCAD);
  }

  public double getTotalAUD() {
    return totalAUD;
  }

  public void setTotalAUD(double totalAUD) {
    double old = this.totalAUD;
    this.totalAUD = totalAUD;
    firePropertyChange("totalAUD", old, this.totalAUD);
  }

  /**
   * Attaches the shared listener and recomputes at once, so the balance counts immediately if it
   * is listed in BalanceDirectory.
   */
  void add(Balance b) {
    b.addPropertyChangeListener(updater); 
    update();
  }
  
  void remove(Balance b) {
    b.removePropertyChangeListener(updater); 
    update();
  }
  
  void removeAll() {
    // Detaches from every balance currently listed in BalanceDirectory; a watched balance no
    // longer listed there keeps the listener.
    for(Balance b : (List<Balance>) BalanceDirectory.getAll()) b.removePropertyChangeListener(updater);
    update();
  }
  
  void update() {
    // Totals are rebuilt from zero over the whole directory on every call rather than adjusted by
    // the change; with no balances all six become 0. BTC comes from getTotalBTC, the others from
    // getTotal with a currency code.
    double totalBtc = 0d, totalUsd = 0d, totalEur = 0d, totalGbp = 0d, totalCad = 0d, totalAud = 0d;
    for(Balance b : (List<Balance>) BalanceDirectory.getAll()) {
      totalBtc += b.getTotalBTC();
      totalUsd += b.getTotal("USD");
      totalEur += b.getTotal("EUR");
      totalGbp += b.getTotal("GBP");
      totalCad += b.getTotal("CAD");
      totalAud += b.getTotal("AUD");
    }
    setTotalBTC(totalBtc);
    setTotalUSD(totalUsd);
    setTotalEUR(totalEur);
    setTotalGBP(totalGbp);
    setTotalCAD(totalCad);
    setTotalAUD(totalAud);
  }
  
  public static BalanceTotal getInstance() { return instance; }
  private static BalanceTotal instance = new BalanceTotal();
  
  private double totalUSD, totalBTC, totalEUR, totalGBP, totalCAD, totalAUD;
  /**
   * One listener instance is kept so remove detaches exactly the object add attached; a fresh
   * lambda would not match it.
   */
  private PropertyChangeListener updater = (PropertyChangeEvent evt) -> update();
}
