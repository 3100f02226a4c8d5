package com.melsanex.platform.databean;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/** The ticker of an instrument (its charts' too): a live ticker that a replay of its charts switches to replaying old data. */
public class InstrumentImpl extends LiveTicker
{
  protected InstrumentImpl(MWInstrument instrument) { super(instrument); }

  public BooleanProperty replayProperty() { return replay; }

  @Override
  public boolean isReplay() { return replay.get(); }

  private final BooleanProperty replay = new SimpleBooleanProperty(false);
}
