package com.melsanex.platform.databean;

/**
 * The ticker of a custom instrument. Such an instrument has no feed: its prices are the ones set on
 * it (from imported data or its definition), so it never asks a service for level 1 or level 2.
 */
public class CustomTicker extends InstrumentImpl
{
  protected CustomTicker(MWInstrument instrument) { super(instrument); }
}
