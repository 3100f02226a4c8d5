/*
 * Assigns case numbers 1 to 18 to Enums.WaveDegree constants in a table indexed by ordinal,
 * running from SUPER_MILLENNIUM through CYCLE, PRIMARY and MINOR to PICO. The static initializer
 * fills it once, when the class is first used. Slots for constants it does not name stay 0.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;

/**
 * synthetic class
 */
 class WaveDegreeSwitchMap
{
   /**
    * Length comes from values().length, so every ordinal, including that of any constant not
    * assigned below, is a valid index into the table.
    */
   static final int[] $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree =
      new int [Enums.WaveDegree.values().length];

   static
   {
      // Every write is wrapped separately. A NoSuchFieldError from a constant absent in the loaded
      // enum is swallowed and leaves just that slot at 0, while the writes after it continue.
      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.SUPER_MILLENNIUM
            .ordinal()] = 1;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.MILLENNIUM
            .ordinal()] = 2;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.SUB_MILLENNIUM
            .ordinal()] = 3;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.GRAND_SUPERCYCLE
            .ordinal()] = 4;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.SUPERCYCLE
            .ordinal()] = 5;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         // Worked number: CYCLE gets 6 because five millennium and supercycle degrees precede it
         // in this sequence.
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.CYCLE.ordinal()] =
            6;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.PRIMARY.ordinal()] =
            7;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.INTERMEDIATE
            .ordinal()] = 8;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.MINOR.ordinal()] =
            9;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         // MINUTE gets 10 and MINUETTE gets 11. They are separate constants with separate slots
         // despite the similar names.
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.MINUTE.ordinal()] =
            10;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.MINUETTE.ordinal()] =
            11;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         // SUBMINUETTE gets 12, the number after MINUETTE, so each name and its SUB form sit next
         // to each other in this numbering.
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.SUBMINUETTE
            .ordinal()] = 12;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.MICRO.ordinal()] =
            13;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.SUBMICRO.ordinal()] =
            14;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.MINISCULE.ordinal()] =
            15;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.NANO.ordinal()] =
            16;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.SUBNANO.ordinal()] =
            17;
      }
      catch( NoSuchFieldError e )
      {
      }

      try
      {
         // PICO takes 18, the highest number. If the enum had 20 constants, two slots would remain
         // 0.
         $SwitchMap$com$melsanex$platform$common$Enums$WaveDegree[Enums.WaveDegree.PICO.ordinal()] =
            18;
      }
      catch( NoSuchFieldError e )
      {
      }
   }
}
