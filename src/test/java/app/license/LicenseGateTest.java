/*
 * Checks licence handling against a LicenseServer running on a free port: a server that refuses
 * every key, a server that cannot be reached, activation from a saved key file, the signature
 * check on a signed licence, encryption of settings secrets, and parsing of a validation answer.
 * Each test gets a fresh home directory, and the settings are loaded from it before the server's
 * URL is stored in them.
 */
package app.license;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;
import com.melsanex.platform.databean.Workspace;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LicenseServer;

class LicenseGateTest
{
  @TempDir
  Path home;

  LicenseServer server;

  @BeforeEach
  void setUp() throws Exception
  {
    // The home property has to be set before loadSettings, so the settings are read from this
    // test's own temporary directory.
    System.setProperty("melsanex.home", home.toString());
    AppSettings.loadSettings();
    // Port 0 lets the system choose a free port, and getUrl reports the port that was chosen.
    server = LicenseServer.start(0);
    AppSettings.setLicenseServer(server.getUrl());
  }

  @AfterEach
  void tearDown()
  {
    server.stop();
    // Clearing the registered gate keeps one test's gate out of the next, which matters because
    // theGateIsActivatedOnlyByAKeyOfTheLicenceForm expects no current licence at its start.
    FeatureGate.register(null);
  }

  @Test
  void theLicenceServerStandInRefusesEveryKey() throws Exception
  {
    FeatureGate gate = new FeatureGate(new License("AB12-CD34-EF56-GH78-IJ90-KL12"));
    // A refusal returns null. An unreachable server throws instead, as the next test shows.
    assertNull(CloudAuth.validate(gate), "a refusal gives no licence response");
    assertFalse(CloudAuth.authenticate(gate), "no cloud login");
    assertNull(UpdateChecker.check(), "no update offered");
    FeatureGate.register(gate);
    // Once registered, a gate whose key was refused reports the edition NONE.
    assertEquals(com.melsanex.platform.common.Enums.Edition.NONE, FeatureGate.getEdition());
  }

  @Test
  void anUnreachableServerThrowsWithTheCause() throws Exception
  {
    // Nothing is expected to listen on port 1, so the connection fails and the MWException carries
    // the IOException as its cause.
    AppSettings.setLicenseServer("http://localhost:1/");
    MWException e = assertThrows(MWException.class, () -> CloudAuth.validate(new FeatureGate(new License("AB12-CD34-EF56-GH78-IJ90-KL12"))));
    assertTrue(e.getCause() instanceof java.io.IOException);
  }

  @Test
  void theGateIsActivatedOnlyByAKeyOfTheLicenceForm() throws Exception
  {
    assertFalse(FeatureGate.isActivated());
    assertNull(FeatureGate.getCurrent());
    File f = new File(Workspace.getWorkingDir(), "mwave_license.txt");
    // A file whose text does not have the key's dash-separated form leaves the gate unactivated.
    Files.writeString(f.toPath(), "not a key");
    assertFalse(FeatureGate.isActivated());
    License.setCurrent(new License("AB12-CD34-EF56-GH78-IJ90-KL12"));
    // Saving the current licence writes the file that isActivated and getCurrent then read back.
    License.save();
    assertTrue(FeatureGate.isActivated());
    assertEquals("AB12-CD34-EF56-GH78-IJ90-KL12", FeatureGate.getCurrent().getKey());
  }

  @Test
  void aSignedLicenceNeedsTheVendorKeyToLoad() throws Exception
  {
    File f = new File(Workspace.getWorkingDir(), "mwave_license.txt");
    Files.writeString(f.toPath(), "<license version=\"1\"><key>AB12-CD34-EF56-GH78-IJ90-KL12</key><type>OWN</type><id>7</id><signature>AAAA</signature></license>");
    // The signature does not verify, so load refuses the whole file and returns null rather than
    // the key it holds.
    assertNull(License.load());
    assertFalse(SettingsCipher.verify("1|AB12|7", "AAAA"));
  }

  @Test
  void settingsSecretsRoundTripAndPlainValuesPassThrough()
  {
    String stored = SettingsCipher.encrypt("s3cret");
    assertNotEquals("s3cret", stored);
    assertEquals("s3cret", SettingsCipher.decode(stored));
    // A value that was never encrypted comes back unchanged, so settings stored in plain text
    // still read.
    assertEquals("plain", SettingsCipher.decode("plain"));
    assertNull(SettingsCipher.encrypt(null));
  }

  @Test
  void aValidationAnswerIsReadFromItsJson()
  {
    LicenseResponse r = LicenseResponse.parse(new JSONObject("{\"codes\":[\"TRAIL_EXPIRED\",\"BOGUS\"],\"valid\":true,\"edition\":\"CHARTS\","
        + "\"modules\":[\"REPLAY\"],\"notice\":{\"title\":\"T\",\"severity\":\"WARNING\",\"modal\":true}}"));
    // Only one of the two codes is kept. The other is dropped without failing the parse.
    assertEquals(1, r.responseCodes.size());
    assertTrue(r.valid);
    assertFalse(r.signatureValid, "an unsigned answer is not trusted");
    assertEquals(com.melsanex.platform.common.Enums.Edition.CHARTS, r.edition);
    // The notice's severity string is read as the LogType of the same name.
    assertEquals(com.melsanex.platform.common.Enums.LogType.WARNING, r.notice.severity);
    assertTrue(r.notice.modal);
  }
}
