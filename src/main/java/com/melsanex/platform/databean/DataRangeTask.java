/*
 * Loads data for one dependency's instrument between startTime and endTime through
 * InstrumentHome.getData. A non-empty list is recorded in the caller's map under the instrument's
 * key.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.CollectionUtil;

import java.util.List;
import java.util.Map;

class DataRangeTask extends TaskRunner.AsyncTask
{
   final com.melsanex.platform.service.DataRequest context;
   final MWInstrument.Dependency dependency;
   final long startTime;
   final long endTime;
   final Map results;

   DataRangeTask( com.melsanex.platform.service.DataRequest context, MWInstrument.Dependency dependency, long startTime, long endTime, Map results )
   {
      this.context = context;
      this.dependency = dependency;
      this.startTime = startTime;
      this.endTime = endTime;
      this.results = results;
   }

   @Override
   public void execute()
   {
      try
      {
         // A new DataRequest is built from context and the instrument on each call. Any exception
         // is printed and swallowed below, so no entry is written for this instrument.
         List values = InstrumentHome.getData( new com.melsanex.platform.service.DataRequest( this.context, this.dependency.instr ), this.startTime, this.endTime );
         if( !CollectionUtil.isEmpty( values ) )
         {
            this.results.put( this.dependency.instr.getKey(), values );
         }
      }
      catch( Exception e )
      {
         e.printStackTrace();
      }
   }
}
