/*
 * Holds one sample for an instrument: time, size, description, price and open/low/close/high
 * floats.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.sdk.common.Instrument;

class DataPoint
{
   Instrument instrument;
   long timestamp;
   String description;
   float open, low, close, high;
   double price;
   int size;

   DataPoint( long t, int s, Instrument i, String d, float l, float o, double p )
   {
      timestamp = t;
      instrument = i;
      description = d;
      open = o;
      price = p;
      low = l;
      size = s;
      // close and high start equal to open. Note that the constructor takes low before open.
      close = high = open;
   }
}
