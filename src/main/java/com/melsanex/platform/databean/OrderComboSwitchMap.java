/*
 * Gives each listed Enums.OrderCombo constant a case number in a table indexed by ordinal. The
 * three OCO kinds get 1 to 3, then MKT, STOP and LIMIT repeat in that order with the suffixes S,
 * T, SL and TL. The table is filled once, in the static initializer, before it is first read.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;

/**
 * synthetic class
 */
class OrderComboSwitchMap
{
   /**
    * One slot per constant, from values().length. Slots for constants not named below keep Java's
    * default 0.
    */
   static final int[] $SwitchMap$com$melsanex$platform$common$Enums$OrderCombo = new int [Enums.OrderCombo.values().length];

   static
   {
      // Separate try blocks keep a NoSuchFieldError for one missing constant from stopping the
      // later assignments.
      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OrderCombo[Enums.OrderCombo.OCO_LIMIT.ordinal()] = 1;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OrderCombo[Enums.OrderCombo.OCO_STOP.ordinal()] = 2;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OrderCombo[Enums.OrderCombo.OCO_LIMIT_STOP.ordinal()] = 3;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         // Worked number: MKT_S is 4 because the three OCO entries come first. Each suffix group
         // then adds three, so MKT_T is 7.
         $SwitchMap$com$melsanex$platform$common$Enums$OrderCombo[Enums.OrderCombo.MKT_S.ordinal()] = 4;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OrderCombo[Enums.OrderCombo.STOP_S.ordinal()] = 5;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OrderCombo[Enums.OrderCombo.LIMIT_S.ordinal()] = 6;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OrderCombo[Enums.OrderCombo.MKT_T.ordinal()] = 7;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OrderCombo[Enums.OrderCombo.STOP_T.ordinal()] = 8;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OrderCombo[Enums.OrderCombo.LIMIT_T.ordinal()] = 9;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OrderCombo[Enums.OrderCombo.MKT_SL.ordinal()] = 10;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OrderCombo[Enums.OrderCombo.STOP_SL.ordinal()] = 11;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         // LIMIT_SL is 12: group SL starts at 10 (4 + 3 + 3), and LIMIT is third in its group.
         $SwitchMap$com$melsanex$platform$common$Enums$OrderCombo[Enums.OrderCombo.LIMIT_SL.ordinal()] = 12;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OrderCombo[Enums.OrderCombo.MKT_TL.ordinal()] = 13;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$OrderCombo[Enums.OrderCombo.STOP_TL.ordinal()] = 14;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         // LIMIT_TL closes the table at 15, the highest number used.
         $SwitchMap$com$melsanex$platform$common$Enums$OrderCombo[Enums.OrderCombo.LIMIT_TL.ordinal()] = 15;
      }
      catch( NoSuchFieldError e )
      {
      }
   }
}
