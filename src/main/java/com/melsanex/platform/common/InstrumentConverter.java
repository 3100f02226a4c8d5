package com.melsanex.platform.common;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.MWInstrument;

import javafx.util.StringConverter;

/**
 * Converts between values and text using the instrument's own formatting and parsing rules.
 */
class InstrumentConverter extends StringConverter
{
  final MWInstrument instrument;

  InstrumentConverter( MWInstrument instrument )
  {
    this.instrument = instrument;
  }

  /**
   * The object is first converted to a double and then formatted by the instrument.
   */
  @Override public String toString( Object obj ) { return instrument.formatValue( CollectionUtil.toDouble( obj ) ); }
  public Double parseValue( String text ) { return instrument.parseDouble( text ); }
  @Override public Object fromString( String text ) { return parseValue( text ); }
}
