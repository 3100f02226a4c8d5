/*
 * Requests count values for one dependency's instrument, starting at startTime, through
 * InstrumentHome.getDataByCount. A non-empty list is stored in a caller-supplied map under the
 * instrument's key.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.CollectionUtil;

import java.util.List;
import java.util.Map;

class DataByCountTask extends TaskRunner.AsyncTask
{
   final com.melsanex.platform.service.DataRequest context;
   final MWInstrument.Dependency dependency;
   final long startTime;
   final int count;
   final Map results;

   DataByCountTask( com.melsanex.platform.service.DataRequest context, MWInstrument.Dependency dependency, long startTime, int count, Map results )
   {
      this.context = context;
      this.dependency = dependency;
      this.startTime = startTime;
      this.count = count;
      this.results = results;
   }

   @Override
   public void execute()
   {
      // Any exception from the fetch or the map write is printed and swallowed. execute then
      // returns normally, and the map simply lacks this instrument's entry.
      try
      {
         List values = InstrumentHome.getDataByCount( new com.melsanex.platform.service.DataRequest( this.context, this.dependency.instr ), this.startTime, this.count );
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
