/*
 * Checks Settings lookups against a SettingsDescriptor of defaults: keys never set read the
 * descriptor's default, typed getters convert or fall back, format joins values, and keys are
 * grouped by the kind they were set as.
 */
package com.melsanex.platform.sdk.common;

import com.melsanex.platform.sdk.common.desc.ColorDescriptor;
import com.melsanex.platform.sdk.common.desc.DoubleDescriptor;
import com.melsanex.platform.sdk.common.desc.InputDescriptor;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingGroup;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class SettingsTest
{
  /**
   * Descriptor defaults: input CLOSE, period 14 in 1 to 999, per 70 and up green.
   */
  static Settings withDescriptor()
  {
    SettingsDescriptor sd = new SettingsDescriptor();
    SettingGroup grp = sd.addTab("General").addGroup("Inputs");
    grp.addRow(new InputDescriptor("input", "Input", Enums.BarInput.CLOSE));
    grp.addRow(new IntegerDescriptor("period", "Period", 14, 1, 999, 1), new DoubleDescriptor("per", "Per", 70, 1, 100, 0.1));
    grp.addRow(new ColorDescriptor("up", "Up", Color.GREEN));
    Settings s = new Settings();
    s.setDescriptor(sd);
    return s;
  }

  @Test
  void keysWithoutAValueReadTheirDescriptorDefault()
  {
    Settings s = withDescriptor();
    assertEquals(14, s.getInteger("period"));
    s.setInteger("period", 5);
    assertEquals(5, s.getInteger("period"));
    // A double setting read as an integer is truncated; an unknown key falls back.
    assertEquals(70, s.getInteger("per"));
    // An unknown key gives the passed fallback, or null from getInteger without one, and false
    // from getBoolean.
    assertEquals(3, s.getInteger("missing", 3));
    assertNull(s.getInteger("missing"));
    assertFalse(s.getBoolean("missing"));
    assertEquals(Color.GREEN, s.getColor("up"));
    assertEquals(Enums.BarInput.CLOSE, s.getInput("input"));
    // format joins the listed keys' values with a comma and space and skips a key that has none:
    // CLOSE, then nothing for missing, then 5.
    assertEquals("CLOSE, 5", Settings.format(s, new String[] { "input", "missing", "period" }));
  }

  @Test
  void keysAreListedByKind()
  {
    Settings s = withDescriptor();
    s.setInput("input2", "Long");
    s.setValue("range", 3);
    s.setMAMethod("method", Enums.MAMethod.EMA);
    // The descriptor's input counts as an input key alongside the one set, while period, an
    // integer, is not among the values.
    assertEquals(Set.of("input", "input2"), s.getInputs());
    assertEquals(Set.of("range"), s.getValues());
    assertEquals(Set.of("method"), s.getMAMethods());
    // Setting a key as another kind moves it.
    s.setInteger("input2", 1);
    assertEquals(Set.of("input"), s.getInputs());
  }
}
