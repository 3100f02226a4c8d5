/*
 * Checks StringResolver against the test_strings bundle: key lookup per locale, placeholder
 * filling, fallbacks for missing keys and bundles, MWException messages built from a key, and
 * CollectionUtil.substitute. All tests share one resolver made from that bundle.
 */
package com.melsanex.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class StringResolverTest
{
  private final StringResolver strings = StringResolver.forBundle("com.melsanex.common.test_strings");

  @Test
  void resolvesKeysAndFillsBraceAndPercentPlaceholders() throws Exception
  {
    assertEquals("Hello Ann, you have 3 messages", strings.resolve("GREETING", Locale.US, "Ann", 3));
    assertEquals("Bonjour Ann, vous avez 3 messages", strings.resolve("GREETING", Locale.FRENCH, "Ann", 3));
    // The template uses its parameters out of order, so the second argument comes first.
    assertEquals("b before a", strings.resolve("ORDER", Locale.US, "a", "b"));
    StringWriter w = new StringWriter();
    strings.write(w, "GREETING", Locale.US, "Bo", 1);
    assertEquals("Hello Bo, you have 1 messages", w.toString());
  }

  @Test
  void missingKeysAndBundlesGiveTheKey()
  {
    // A key missing from the French bundle falls back to the text of the base one.
    assertEquals("US text", strings.lookup("ONLY_US", Locale.FRENCH));
    assertEquals("NO_SUCH_KEY", strings.resolve("NO_SUCH_KEY", Locale.US, "x"));
    assertFalse(strings.hasKey("NO_SUCH_KEY", Locale.US));
    assertTrue(strings.hasKey("GREETING", Locale.US));
    assertEquals("ANY_KEY", StringResolver.forBundle("com.melsanex.common.no_such_bundle").resolve("ANY_KEY", Locale.US));
    assertEquals("", strings.resolve(null, Locale.US));
  }

  @Test
  void errorsFormatTheirKeyWithParameters()
  {
    MWException e = new MWException(new MessageKey("GREETING", "com.melsanex.common.test_strings"), "Cy", 2);
    assertEquals("Hello Cy, you have 2 messages", e.getMessage(Locale.US));
    // Keys match by name alone; the bundle name doesn't count.
    assertTrue(e.isMessage(new MessageKey("GREETING", "other.bundle")));
  }

  @Test
  void substituteReplacesPlaceholdersOnlyInTheTemplate()
  {
    String[] ph = new String[11];
    Object[] params = new Object[11];
    for (int i = 0; i < 11; i++) { ph[i] = "%" + (i + 1); params[i] = "p" + (i + 1); }
    // %10 and %11 are not taken as %1 followed by a digit.
    assertEquals("p10 p1 p11", CollectionUtil.substitute("%10 %1 %11", ph, params));
    // Substituted text is not scanned again, so the value "{1}" stays as written.
    assertEquals("{1} x", CollectionUtil.substitute("{0} {1}", new String[] { "{0}", "{1}" }, new Object[] { "{1}", "x" }));
    // A null parameter fills in as empty text.
    assertEquals("a  b", CollectionUtil.substitute("a {0} b", new String[] { "{0}" }, new Object[] { null }));
  }
}
