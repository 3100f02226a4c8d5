/*
 * Runs one closing-data fetch for a dependency's instrument from startTime to endTime. When the
 * result is non-empty, it puts it into a map the caller passes in, keyed by the instrument's key.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;

import java.util.List;
import java.util.Map;

class ClosingDataTask extends TaskRunner.AsyncTask
{
   final com.melsanex.platform.service.DataRequest context;
   final MWInstrument.Dependency dependency;
   final long startTime;
   final long endTime;
   final Map results;

   ClosingDataTask( com.melsanex.platform.service.DataRequest context, MWInstrument.Dependency dependency, long startTime, long endTime, Map results )
   {
      this.context = context;
      this.dependency = dependency;
      this.startTime = startTime;
      this.endTime = endTime;
      this.results = results;
   }

   @Override
   public void execute()
      throws MWException
   {
      // Unlike the other fetch tasks here, an MWException is not caught. It leaves execute, and no
      // entry is written.
      List values = InstrumentHome.getClosingData( new com.melsanex.platform.service.DataRequest( this.context, this.dependency.instr ), this.startTime, this.endTime );
      if( !CollectionUtil.isEmpty( values ) )
      {
         this.results.put( this.dependency.instr.getKey(), values );
      }
   }
}
