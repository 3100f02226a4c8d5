/*
 * Answers which features the current licence allows, reading the edition and modules from License
 * on every call rather than caching them. Each edition maps to a fixed feature set, and isEnabled
 * checks that set first, then any licensed Module whose name equals the feature's name. The many
 * named checks below all reduce to isEnabled, hasModule or isLicensed, so they change the moment
 * the current licence changes. The branding checks read EditionInfo instead of the licence.
 */
package com.melsanex.platform.common;

import app.license.License;

import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.Module;

import java.util.EnumSet;
import java.util.Set;

/**
 * What the current licence allows. Each edition brings a fixed set of features, and licensed
 * modules add their own; without a validated licence (edition NONE) nothing is enabled. The
 * edition and modules are those of app.license.License's current licence.
 */
public class FeatureFlags
{
  /**
   * The base set. CHARTS_PLUS, ANALYST and TRADE each extend the previous one, so TRADE holds
   * everything in CHARTS_PLUS and ANALYST. TSU_CHARTS branches off CHARTS on its own and has none
   * of the CHARTS_PLUS additions.
   */
  private static final Set<Feature> CHARTS = EnumSet.of(Feature.BASIC_COMPONENTS, Feature.GENERAL_COMPONENTS, Feature.COMPONENTS,
      Feature.COMMENTARY, Feature.MARKERS, Feature.ARROW, Feature.BOX, Feature.ELLIPSE, Feature.POLYGON, Feature.CHANNEL, Feature.FORK,
      Feature.PRICE_LABEL, Feature.TIME_LABEL, Feature.PRICE_RANGE, Feature.TIME_RANGE, Feature.RANGE, Feature.TIMELINE, Feature.CYCLE,
      Feature.ZONE, Feature.WEDGE, Feature.REGRESSION, Feature.BAR_SCHEMES, Feature.DATA_EXPORT);
  /**
   * Each set is built from one declared above it, so these declarations must keep this order.
   */
  private static final Set<Feature> TSU_CHARTS = with(CHARTS, Feature.TSU_CHARTS_COMPONENTS, Feature.TSU_FIB_COMPONENTS);
  private static final Set<Feature> CHARTS_PLUS = with(CHARTS, Feature.TICK, Feature.REPLAY, Feature.VOLUME_PROFILE, Feature.RATIO_GRID,
      Feature.DISJOINT_RATIO, Feature.AUTO_LINE, Feature.AUTO_LABEL, Feature.GANN);
  /**
   * For example, GANN is added in CHARTS_PLUS, so the ANALYST and TRADE editions have it through
   * the copy, but TSU_CHARTS does not.
   */
  private static final Set<Feature> ANALYST = with(CHARTS_PLUS, Feature.ELLIOTT_WAVE, Feature.GARTLEY, Feature.AUTO_GARTLEY, Feature.STA_CMP);
  private static final Set<Feature> TRADE = with(ANALYST, Feature.TRADE, Feature.DOM, Feature.TIME_SALES, Feature.AUTO_TRAIL, Feature.ASPEN_PL);

  private static Set<Feature> with(Set<Feature> base, Feature... more)
  {
    // Copying keeps each base set unchanged, so adding to the new set never leaks into a smaller
    // edition. The base is always an EnumSet here, so copyOf also works when it is empty.
    Set<Feature> set = EnumSet.copyOf(base);
    for (Feature f : more) set.add(f);
    return set;
  }

  /** The features the edition brings by itself. */
  static Set<Feature> editionFeatures(Edition edition)
  {
    // Null and any edition without a case, such as NONE, get a new empty set. The named editions
    // get the shared static set, which callers must not modify, because every later call would see
    // the change.
    if (edition == null) return EnumSet.noneOf(Feature.class);
    switch (edition) {
      case CHARTS: return CHARTS;
      case TSU_CHARTS: return TSU_CHARTS;
      case CHARTS_PLUS: return CHARTS_PLUS;
      case ANALYST: return ANALYST;
      case TRADE: return TRADE;
      default: return EnumSet.noneOf(Feature.class);
    }
  }

  public static Edition getEdition()
  {
    // Maps a missing edition to NONE, so callers never get null and an unvalidated licence reads
    // as unlicensed.
    Edition e = License.getCurrentEdition();
    return e == null ? Edition.NONE : e;
  }

  /** True once a licence with an edition has been validated. */
  public static boolean isLicensed() { return getEdition() != Edition.NONE; }

  /**
   * A module only counts alongside a licensed edition; a module on its own enables nothing.
   */
  public static boolean hasModule(Module m) { return isLicensed() && License.hasCurrentModule(m); }

  /**
   * The unlicensed case is checked first, then the edition set, then modules. For example, under
   * CHARTS_PLUS, TICK is found in the edition set. ADV_FIBONACCI is in no edition set here, so it
   * is true only when a Module of the same name is licensed.
   */
  public static boolean isEnabled(Feature f)
  {
    if (f == null || !isLicensed()) return false;
    if (editionFeatures(getEdition()).contains(f)) return true;
    // Feature and Module are different enums, so they are matched by constant name. Renaming a
    // constant in either enum silently breaks this link.
    for (Module m : Module.values())
      if (m.name().equals(f.name()) && hasModule(m)) return true;
    return false;
  }

  /**
   * Aliases of isEnabled(Feature) under other names, with identical results.
   */
  public static boolean isFeatureEnabled(Feature f) { return isEnabled(f); }
  public static boolean isPermitted(Feature f) { return isEnabled(f); }

  /** Licensed at all: the premium parts of the charts that every edition has. */
  public static boolean isEnabled() { return isLicensed(); }
  /**
   * Same as isEnabled(): only whether any edition is licensed.
   */
  public static boolean isAllowed() { return isLicensed(); }
  public static boolean isAvailable() { return isLicensed(); }
  /** The account and replay controls stay locked until a licence is validated. */
  public static boolean isLocked() { return !isLicensed(); }

  // Trading
  public static boolean isTradingEnabled() { return isEnabled(Feature.TRADE); }
  /**
   * The entry/exit, order presets and commissions checks have no feature of their own and follow
   * TRADE, so only the TRADE edition, or a module named TRADE, enables them.
   */
  public static boolean hasTradingFeature() { return isTradingEnabled(); }
  public static boolean isEntryExitEnabled() { return isTradingEnabled(); }
  public static boolean isGeneralOrderPresetsEnabled() { return isTradingEnabled(); }
  public static boolean isCommissionsEnabled() { return isTradingEnabled(); }
  /**
   * DOM and TIME_SALES are also in the TRADE set only.
   */
  public static boolean isDomEnabled() { return isEnabled(Feature.DOM); }
  public static boolean hasDomFeature() { return isDomEnabled(); }
  public static boolean isDomPanelEnabled() { return isDomEnabled(); }
  public static boolean isTimeSalesEnabled() { return isEnabled(Feature.TIME_SALES); }
  public static boolean hasTimeSalesFeature() { return isTimeSalesEnabled(); }
  public static boolean isTsPanelEnabled() { return isTimeSalesEnabled(); }

  // Analysis
  public static boolean isElliottWaveEnabled() { return isEnabled(Feature.ELLIOTT_WAVE); }
  /**
   * These wave and analysis names all follow ELLIOTT_WAVE, which the ANALYST and TRADE sets hold.
   */
  public static boolean isElliottEnabled() { return isElliottWaveEnabled(); }
  public static boolean hasElliottFeature() { return isElliottWaveEnabled(); }
  public static boolean isWaveAnalysisEnabled() { return isElliottWaveEnabled(); }
  public static boolean isWaveDecompositionEnabled() { return isElliottWaveEnabled(); }
  public static boolean isAnalysisEnabled() { return isElliottWaveEnabled(); }
  public static boolean isGartleyEnabled() { return isEnabled(Feature.GARTLEY); }
  public static boolean hasGartleyFeature() { return isGartleyEnabled(); }
  /**
   * No edition set above contains ADV_FIBONACCI.
   */
  public static boolean isFibonacciEnabled() { return isEnabled(Feature.ADV_FIBONACCI); }
  public static boolean hasFibFeature() { return isFibonacciEnabled(); }
  public static boolean isGannEnabled() { return isEnabled(Feature.GANN); }
  public static boolean isRegressionEnabled() { return isEnabled(Feature.REGRESSION); }
  public static boolean hasRegressionFeature() { return isRegressionEnabled(); }
  public static boolean isMarkersEnabled() { return isEnabled(Feature.MARKERS); }
  public static boolean hasMarkerFeature() { return isMarkersEnabled(); }
  public static boolean isCommentaryEnabled() { return isEnabled(Feature.COMMENTARY); }
  public static boolean isGeneralEnabled() { return isEnabled(Feature.GENERAL_COMPONENTS); }
  /**
   * The ratio checks follow RATIO_GRID, which starts in CHARTS_PLUS.
   */
  public static boolean isRatiosEnabled() { return isEnabled(Feature.RATIO_GRID); }
  public static boolean isRatiosAvailable() { return isRatiosEnabled(); }
  public static boolean hasRatioFeature() { return isRatiosEnabled(); }
  public static boolean isBarSchemesEnabled() { return isEnabled(Feature.BAR_SCHEMES); }

  // Bar types beyond time bars
  public static boolean isTickDataEnabled() { return isEnabled(Feature.TICK); }
  /**
   * Every non-time bar type, including range, renko, point and figure and seconds, follows the
   * single TICK feature, so all of them arrive together with CHARTS_PLUS.
   */
  public static boolean isAdvancedBarsEnabled() { return isTickDataEnabled(); }
  public static boolean isRangeEnabled() { return isTickDataEnabled(); }
  public static boolean isRangeBarsEnabled() { return isTickDataEnabled(); }
  public static boolean isRenkoEnabled() { return isTickDataEnabled(); }
  public static boolean isRenkoBarsEnabled() { return isTickDataEnabled(); }
  public static boolean isPointAndFigureEnabled() { return isTickDataEnabled(); }
  public static boolean isSecondsEnabled() { return isTickDataEnabled(); }
  /**
   * Only the OFA module grants this, whatever the edition.
   */
  public static boolean isOfaEnabled() { return hasModule(Module.OFA); }
  public static boolean hasOfaFeature() { return isOfaEnabled(); }
  public static boolean isOrderFlowEnabled() { return isOfaEnabled(); }
  public static boolean isOfaAlgoxEnabled() { return isOfaEnabled(); }

  // Modules
  public static boolean isScanEnabled() { return hasModule(Module.SCANNER); }
  /**
   * Scanner checks follow the SCANNER module alone.
   */
  public static boolean isScannerEnabled() { return isScanEnabled(); }
  public static boolean isStudyScanEnabled() { return isScanEnabled(); }
  public static boolean isStrategyEnabled() { return hasModule(Module.STRATEGY); }
  /**
   * Optimizing follows the STRATEGY module, not a separate grant.
   */
  public static boolean isOptimizeEnabled() { return isStrategyEnabled(); }

  // What every licensed edition has
  public static boolean isAlertsEnabled() { return isLicensed(); }
  /**
   * These need only a licensed edition, so any edition other than NONE enables all of them at
   * once.
   */
  public static boolean isChartLinkEnabled() { return isLicensed(); }
  public static boolean isLinkingEnabled() { return isLicensed(); }
  public static boolean isLinkedIconifyEnabled() { return isLicensed(); }
  public static boolean isChartTemplatesEnabled() { return isLicensed(); }
  public static boolean isTemplateEnabled() { return isLicensed(); }
  public static boolean isTemplatesEnabled() { return isLicensed(); }
  public static boolean isCustomColumnsEnabled() { return isLicensed(); }
  public static boolean isCustomInstrumentEnabled() { return isLicensed(); }
  public static boolean customInstrumentsEnabled() { return isLicensed(); }
  public static boolean isCustomEnabled() { return isLicensed(); }
  public static boolean isCustomBarSizeEnabled() { return isLicensed(); }
  public static boolean isConnectionsEnabled() { return isLicensed(); }
  public static boolean isDesktopEnabled() { return isLicensed(); }
  public static boolean isDockingEnabled() { return isLicensed(); }
  public static boolean isEditingEnabled() { return isLicensed(); }
  public static boolean isExternalSaveEnabled() { return isLicensed(); }
  public static boolean isGaugePanelEnabled() { return isLicensed(); }
  public static boolean isIntradayEnabled() { return isLicensed(); }
  public static boolean isLeftPanelEnabled() { return isLicensed(); }
  public static boolean isLoadEnabled() { return isLicensed(); }
  public static boolean isOpenEnabled() { return isLicensed(); }
  public static boolean isMenuEnabled() { return isLicensed(); }
  public static boolean isMultiPage() { return isLicensed(); }
  public static boolean isPageEnabled() { return isLicensed(); }
  public static boolean isNewsViewerEnabled() { return isLicensed(); }
  public static boolean isOptionsEnabled() { return isLicensed(); }
  public static boolean isOtaEnabled() { return isLicensed(); }
  public static boolean isQuoteSheetEnabled() { return isLicensed(); }
  public static boolean isRepositoryEnabled() { return isLicensed(); }
  public static boolean isSquareScalingEnabled() { return isLicensed(); }
  public static boolean isVisibilityEnabled() { return isLicensed(); }
  /**
   * Follows the licence alone, not the WEDGE feature in the edition sets.
   */
  public static boolean isWedgeLineEnabled() { return isLicensed(); }
  public static boolean hasWatermarkFeature() { return isLicensed(); }
  public static boolean isInstrumentMenuEnabled() { return isLicensed(); }
  public static boolean allowsHolidays() { return isLicensed(); }

  // Branding: the product the build is branded as (EditionInfo)
  public static boolean isAnalysisEdition() { return EditionInfo.isBrand("analysis"); }
  /**
   * These compare against a brand name through EditionInfo and do not consult isLicensed here.
   */
  public static boolean isEducationEdition() { return EditionInfo.isBrand("education"); }
  public static boolean isPartnerEdition() { return EditionInfo.isBrand("partner"); }
  public static boolean isTradingAnalysisEdition() { return EditionInfo.isBrand("trading_analysis"); }
  public static boolean isDarkDefault() { return EditionInfo.isDarkDefault(); }

  /** Wave analysis starts from the full set of degree and ratio defaults where it is licensed, else the basic set. */
  public static boolean usesFullWaveDefaults() { return isElliottWaveEnabled(); }
  /**
   * Always the exact opposite of usesFullWaveDefaults, so exactly one default set applies.
   */
  public static boolean usesBasicWaveDefaults() { return !isElliottWaveEnabled(); }
  /**
   * Same result as isDomEnabled.
   */
  public static boolean allowsDom() { return isDomEnabled(); }

  /** The TSU edition starts with OHLC bars and its own chart defaults. */
  public static boolean usesOhlcDefaults() { return getEdition() == Edition.TSU_CHARTS; }
  /** The education brand starts from preset chart templates. */
  public static boolean usesPresetTemplates() { return isEducationEdition(); }
}
