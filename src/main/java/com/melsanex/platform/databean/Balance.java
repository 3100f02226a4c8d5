package com.melsanex.platform.databean;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/** The balance of one currency in an account: what is available and what is held by orders. */
public class Balance
{
  public Balance(String accountId, String currency)
  {
    this.accountId = accountId;
    this.currency = currency;
  }

  public String getAccountId() { return accountId; }
  public String getCurrency() { return currency; }
  /** The account as the balance rows show it. */
  public String getAccountName() { return Account.getDisplayName(accountId); }
  public String getExchange() { return exchange; }
  public void setExchange(String s) { exchange = s; }
  public double getAvailable() { return available; }
  public void setAvailable(double d) { double old = available; available = d; pcs.firePropertyChange("available", old, d); }
  public double getHeld() { return held; }
  public void setHeld(double d) { double old = held; held = d; pcs.firePropertyChange("held", old, d); }
  /** The balance's worth in bitcoin, as the exchange reports it. */
  public double getTotalBTC() { return totalBTC; }
  public void setTotalBTC(double d) { double old = totalBTC; totalBTC = d; pcs.firePropertyChange("totalBTC", old, d); }

  /** Available plus held. */
  public double getTotal() { return available + held; }

  /** Available plus held, in another currency. */
  public double getTotal(String toCurrency) { return Currency.convert(available + held, currency, toCurrency); }

  /** The totals the balance columns (totalUSD, totalEUR, totalGBP) show. */
  public double getTotalUSD() { return getTotal("USD"); }
  public double getTotalEUR() { return getTotal("EUR"); }
  public double getTotalGBP() { return getTotal("GBP"); }

  public void addPropertyChangeListener(PropertyChangeListener l) { pcs.addPropertyChangeListener(l); }
  public void removePropertyChangeListener(PropertyChangeListener l) { pcs.removePropertyChangeListener(l); }

  private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
  private final String accountId, currency;
  private String exchange;
  private double available, held, totalBTC;
}
