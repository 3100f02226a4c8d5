/*
 * Checks that FeatureFlags reads the current License at each call. With none set, each flag
 * checked is off; with one set, its edition and added modules decide each flag, and changes made
 * to it after setCurrent take effect at once.
 */
package com.melsanex.platform.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.license.License;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FeatureFlagsTest
{
  /**
   * The current licence is static, so it is cleared after each test to keep it from reaching other
   * tests.
   */
  @AfterEach
  void noLicence() { License.setCurrent(null); }

  @Test
  void nothingIsEnabledWithoutALicence()
  {
    License.setCurrent(null);
    assertFalse(FeatureFlags.isLicensed());
    assertFalse(FeatureFlags.isEnabled(Enums.Feature.CHANNEL));
    assertFalse(FeatureFlags.isTradingEnabled());
    assertFalse(FeatureFlags.isAlertsEnabled());
  }

  @Test
  void theEditionAndItsModulesDecide()
  {
    License lic = new License("AAAA-BBBB-CCCC-DDDD-EEEE-FFFF");
    lic.setEdition(Enums.Edition.CHARTS);
    License.setCurrent(lic);
    assertTrue(FeatureFlags.isEnabled(Enums.Feature.CHANNEL));
    assertFalse(FeatureFlags.isTradingEnabled());
    assertFalse(FeatureFlags.isElliottWaveEnabled());
    lic.addModule(Enums.Module.ELLIOTT_WAVE);
    assertTrue(FeatureFlags.isElliottWaveEnabled());
    lic.setEdition(Enums.Edition.TRADE);
    assertTrue(FeatureFlags.isTradingEnabled());
  }
}
