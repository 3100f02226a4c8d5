/*
 * Maps each Enums.OptimizeMetric ordinal to a case number from 1 to 15. The order is NET_PROFIT
 * with its long and short forms, then DRAWDOWN, PERCENT_PROFITABLE, PROFIT_FACTOR and
 * WIN_LOSS_RATIO, each with the same three forms. The table is filled once, when the class
 * initializes, and is indexed by ordinal.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;

/**
 * synthetic class
 */
 class OptimizeMetricSwitchMap
{
   /**
    * Sized from values().length, so every ordinal is a valid index. A slot that is never written
    * holds 0, which no listed constant uses, so 0 marks an unlisted metric.
    */
   static final int[] $SwitchMap$com$melsanex$platform$common$Enums$OptimizeMetric = new int [Enums.OptimizeMetric.values().length];

   static
   {
      // Each write has its own try. If the loaded enum lacks that constant, the NoSuchFieldError
      // leaves only that slot at 0, and the remaining writes still run.
      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OptimizeMetric[Enums.OptimizeMetric.NET_PROFIT.ordinal()] = 1;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OptimizeMetric[Enums.OptimizeMetric.NET_PROFIT_LONG.ordinal()] = 2;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OptimizeMetric[Enums.OptimizeMetric.NET_PROFIT_SHORT.ordinal()] = 3;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OptimizeMetric[Enums.OptimizeMetric.DRAWDOWN.ordinal()] = 4;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OptimizeMetric[Enums.OptimizeMetric.DRAWDOWN_LONG.ordinal()] = 5;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OptimizeMetric[Enums.OptimizeMetric.DRAWDOWN_SHORT.ordinal()] = 6;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OptimizeMetric[Enums.OptimizeMetric.PERCENT_PROFITABLE.ordinal()] = 7;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OptimizeMetric[Enums.OptimizeMetric.PERCENT_PROFITABLE_LONG.ordinal()] = 8;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OptimizeMetric[Enums.OptimizeMetric.PERCENT_PROFITABLE_SHORT.ordinal()] = 9;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         // Worked example: PROFIT_FACTOR gets 10, the first number of its group, because the three
         // groups before it take 1 to 9 with three constants each.
         $SwitchMap$com$melsanex$platform$common$Enums$OptimizeMetric[Enums.OptimizeMetric.PROFIT_FACTOR.ordinal()] = 10;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OptimizeMetric[Enums.OptimizeMetric.PROFIT_FACTOR_LONG.ordinal()] = 11;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OptimizeMetric[Enums.OptimizeMetric.PROFIT_FACTOR_SHORT.ordinal()] = 12;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OptimizeMetric[Enums.OptimizeMetric.WIN_LOSS_RATIO.ordinal()] = 13;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OptimizeMetric[Enums.OptimizeMetric.WIN_LOSS_RATIO_LONG.ordinal()] = 14;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         // WIN_LOSS_RATIO_SHORT takes the last number, 15. For an enum of, say, 18 constants,
         // three slots would remain 0.
         $SwitchMap$com$melsanex$platform$common$Enums$OptimizeMetric[Enums.OptimizeMetric.WIN_LOSS_RATIO_SHORT.ordinal()] = 15;
      }
      catch( NoSuchFieldError e )
      {
      }
   }
}
