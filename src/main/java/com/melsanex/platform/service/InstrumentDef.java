/*
 * Holds what a service knows of an instrument before one is made. The type, symbol, title,
 * currency, exchange, ticks, underlying and expiry are fixed at construction, and the rest is set
 * afterwards. createInstrument copies these into a new MWInstrument and applies each optional
 * field only when it is set, so an unset one leaves the instrument's own value. The expiry is kept
 * as milliseconds and handed out as a fresh Date.
 */
package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.MWInstrument;

/**
 * The definition of an instrument a service offers before it is registered: what is needed to
 * create the MWInstrument when a search or a watch list asks for it.
 */
public class InstrumentDef
{
  /**
   * The title, underlying and expiry may be null; a minTick or pipSize of 0 or less counts as not
   * given.
   */
  public InstrumentDef(Enums.InstrumentType type, String symbol, String title, String currency, String exchange,
      double minTick, double pipSize, String underlying, Long expiry)
  {
    this.type=type;
    this.symbol=symbol;
    this.title=title;
    this.currency=currency;
    this.exchange=exchange;
    this.minTick=minTick;
    this.pipSize=pipSize;
    this.underlying=underlying;
    this.expiry=expiry;
  }

  public Enums.InstrumentType getType() { return type; }
  public String getSymbol() { return symbol; }
  /**
   * A null title falls back to the symbol, which getDescription returns too.
   */
  public String getTitle() { return title==null ? symbol : title; }
  public String getCurrency() { return currency; }
  public String getExchange() { return exchange; }
  public double getMinTick() { return minTick; }
  public double getPipSize() { return pipSize; }
  public String getUnderlying() { return underlying; }
  public String getDescription() { return getTitle(); }

  /**
   * Each call builds a new Date, so a caller changing it leaves the stored expiry alone;
   * setExpiry(null) clears it.
   */
  public java.util.Date getExpiry() { return expiry==null ? null : new java.util.Date(expiry); }
  public void setExpiry(java.util.Date expiry) { this.expiry=expiry==null ? null : expiry.getTime(); }
  /** The expiry in ms, 0 when there is none. */
  public long getExpiryTime() { return expiry==null ? 0 : expiry; }

  /** The name the service files the instrument under, e.g. an option's root. */
  public String getAlias() { return alias; }
  public void setAlias(String alias) { this.alias=alias; }

  public Enums.OptionType getOptionType() { return optionType; }
  public void setOptionType(Enums.OptionType optionType) { this.optionType=optionType; }
  public double getStrike() { return strike; }
  public void setStrike(double strike) { this.strike=strike; }
  public int getLotSize() { return lotSize; }
  public void setLotSize(int lotSize) { this.lotSize=lotSize; }

  /** The id the service knows the instrument by, e.g. its market id. */
  public String getServiceId() { return serviceId; }
  public void setServiceId(String serviceId) { this.serviceId=serviceId; }

  public void setPointValue(double pointValue) { this.pointValue=pointValue; }
  public void setPLDivisor(double plDivisor) { this.plDivisor=plDivisor; }
  public void setPriceMagnifier(double priceMagnifier) { this.priceMagnifier=priceMagnifier; }
  public void setDataDirectory(String dataDirectory) { this.dataDirectory=dataDirectory; }

  /**
   * A new instrument with this definition; it is not registered.
   */
  public MWInstrument createInstrument()
  {
    // Objects count as set when not null and numbers when above 0: with minTick 0.25 and pipSize
    // 0, only setMinTick is called, and a strike of 0 is never passed.
    MWInstrument instr=new MWInstrument(symbol, type, exchange, currency);
    if (title!=null) instr.setTitle(title);
    if (underlying!=null) instr.setUnderlying(underlying);
    if (expiry!=null) instr.setExpiryDate(new java.util.Date(expiry));
    if (minTick>0) instr.setMinTick(minTick);
    // The pip size goes to the instrument's point size.
    if (pipSize>0) instr.setPointSize(pipSize);
    if (pointValue>0) instr.setPointValue(pointValue);
    if (plDivisor>0) instr.setPLDivisor(plDivisor);
    if (priceMagnifier>0) instr.setPriceMagnifier(priceMagnifier);
    if (optionType!=null) instr.setOptionType(optionType);
    if (strike>0) instr.setStrikePrice(strike);
    // The lot size becomes the contract size.
    if (lotSize>0) instr.setContractSize(lotSize);
    if (serviceId!=null) instr.setServiceId(serviceId);
    return instr;
  }

  /**
   * Builds a new instance on each call, the same as createInstrument.
   */
  public MWInstrument toInstrument()
  {
    return createInstrument();
  }

  private final Enums.InstrumentType type;
  private final String symbol, title, currency, exchange, underlying;
  private final double minTick, pipSize;
  /**
   * Nullable and not final: null means no expiry, and setExpiry replaces it.
   */
  private Long expiry;
  private double pointValue, plDivisor, priceMagnifier;
  private String alias, serviceId;
  private Enums.OptionType optionType;
  private double strike;
  private int lotSize;
  private String dataDirectory;
}
