package com.melsanex.platform.sdk.study;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a study class to the study factory: its identity, the resource bundle of its strings,
 * the menus it appears in and what it requires and supports. Read at run time when the class is
 * registered.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StudyHeader
{
  String namespace();
  String id();
  /** Base name of the resource bundle that get(key) resolves strings from. */
  String rb() default "";
  String name() default "";
  String desc() default "";
  String label() default "";
  String tabName() default "";
  String menu() default "";
  String menu2() default "";
  String menu3() default "";
  String helpLink() default "";

  /** Drawn on the price graph rather than in a panel of its own. */
  boolean overlay() default false;
  boolean underlayByDefault() default false;
  boolean secured() default false;
  boolean strategy() default false;
  boolean requiresVolume() default false;
  boolean multipleInstrument() default false;
  boolean requiresBidAskHistory() default false;
  /** Can be placed over another study's graph. */
  boolean studyOverlay() default false;
  boolean signals() default false;
  boolean requiresBarUpdates() default false;
  boolean supportsBarUpdates() default true;

  // Strategy options
  boolean requiresUseAccountPosition() default false;
  boolean supportsUseAccountPosition() default false;
  boolean autoEntry() default false;
  boolean manualEntry() default false;
  boolean supportsLongShort() default false;
  boolean showTradeOptions() default false;
  boolean supportsTradeLots() default false;
  boolean supportsPositionType() default false;
  boolean supportsEnterOnActivate() default false;
  boolean supportsCloseOnDeactivate() default false;
  boolean supportsSessions() default false;
  /** How many default trading sessions a new configuration gets. */
  int sessions() default 0;
  boolean supportsEnterOnSessionStart() default false;
  boolean supportsCloseOnSessionEnd() default false;
  boolean supportsTIF() default false;

  // What the strategy panel offers to show
  boolean supportsPosition() default true;
  boolean supportsEntryPrice() default true;
  boolean supportsUnrealizedPL() default true;
  boolean supportsCurrentPL() default true;
  boolean supportsStopPL() default true;
  boolean supportsTargetPL() default true;
  boolean supportsRiskRatio() default true;
  boolean supportsRealizedPL() default true;
  boolean supportsTotalPL() default true;
}
