/*
 * Builds a table, indexed by Enums.AlertOperator ordinal, that gives CROSSES_ABOVE 1,
 * CROSSES_BELOW 2, CROSSES 3 and TOUCHES 4; the slot of any other constant keeps the default 0.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;

/**
 * synthetic class
 */
 class AlertOperatorSwitchMap
{
   static final int[] $SwitchMap$com$melsanex$platform$common$Enums$AlertOperator = new int [Enums.AlertOperator.values().length];

   static
   {
      // Each assignment sits in its own try, so a constant missing from the loaded enum throws
      // NoSuchFieldError and only its own slot is skipped.
      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$AlertOperator[Enums.AlertOperator.CROSSES_ABOVE.ordinal()] = 1;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$AlertOperator[Enums.AlertOperator.CROSSES_BELOW.ordinal()] = 2;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$AlertOperator[Enums.AlertOperator.CROSSES.ordinal()] = 3;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$AlertOperator[Enums.AlertOperator.TOUCHES.ordinal()] = 4;
      }
      catch( NoSuchFieldError e )
      {
      }
   }
}
