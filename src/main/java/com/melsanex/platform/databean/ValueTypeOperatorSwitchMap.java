/*
 * Builds two ordinal-indexed tables in one static initializer. One is for
 * com.melsanex.platform.sdk.common.Enums.ValueType, with DOUBLE 1 to CHOICE 4, and the other is
 * for com.melsanex.platform.common.Enums.Operator, with GT 1 through EQUALS 8. The two Enums types
 * come from different packages, so the ValueType one is written with its full name.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;

/**
 * synthetic class
 */
 class ValueTypeOperatorSwitchMap
{
   /**
    * Declared without an initializer. As a static final, it is assigned exactly once, inside the
    * static block, after the ValueType table is filled.
    */
   static final int[] $SwitchMap$com$melsanex$platform$common$Enums$Operator;
   /**
    * Unlike the Operator table, this one is created in its declaration, which runs before the
    * static block.
    */
   static final int[] $SwitchMap$com$melsanex$platform$sdk$common$Enums$ValueType = new int [com.melsanex.platform.sdk.common.Enums.ValueType.values().length];

   static
   {
      try
      {
         $SwitchMap$com$melsanex$platform$sdk$common$Enums$ValueType[com.melsanex.platform.sdk.common.Enums.ValueType.DOUBLE.ordinal()] = 1;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$sdk$common$Enums$ValueType[com.melsanex.platform.sdk.common.Enums.ValueType.INTEGER.ordinal()] = 2;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$sdk$common$Enums$ValueType[com.melsanex.platform.sdk.common.Enums.ValueType.BOOLEAN.ordinal()] = 3;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$sdk$common$Enums$ValueType[com.melsanex.platform.sdk.common.Enums.ValueType.CHOICE.ordinal()] = 4;
      }
      catch( NoSuchFieldError e )
      {
      }

      // Same layout as the ValueType table: one slot per Operator constant, and unlisted constants
      // stay 0.
      $SwitchMap$com$melsanex$platform$common$Enums$Operator = new int [Enums.Operator.values().length];

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$Operator[Enums.Operator.GT.ordinal()] = 1;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$Operator[Enums.Operator.GTE.ordinal()] = 2;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$Operator[Enums.Operator.LT.ordinal()] = 3;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$Operator[Enums.Operator.LTE.ordinal()] = 4;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$Operator[Enums.Operator.CROSSES.ordinal()] = 5;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         // Operator numbers run GT, GTE, LT, LTE, then CROSSES 5, CROSSES_ABOVE 6 and
         // CROSSES_BELOW 7. These are unrelated to the AlertOperator numbers, where CROSSES_ABOVE
         // is 1.
         $SwitchMap$com$melsanex$platform$common$Enums$Operator[Enums.Operator.CROSSES_ABOVE.ordinal()] = 6;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$Operator[Enums.Operator.CROSSES_BELOW.ordinal()] = 7;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$Operator[Enums.Operator.EQUALS.ordinal()] = 8;
      }
      catch( NoSuchFieldError e )
      {
      }
   }
}
