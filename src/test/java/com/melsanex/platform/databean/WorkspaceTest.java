/*
 * Round-trips workspace data through files under a temporary home: instruments through a CSV file,
 * gauges through gauges.json under the current workspace, and a workspace's service, user name and
 * analysis sources through save and read. The melsanex.home property and Workspace.current are
 * process-wide, so the tests that change them put the earlier values back in finally blocks.
 */
package com.melsanex.platform.databean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkspaceTest
{
  /**
   * A fresh directory for each test, used as the home that melsanex.home points to.
   */
  @TempDir
  Path home;

  @Test
  void instrumentsSavedToTheWorkspaceLoadBackEqual()
  {
    File f = new File(home.toFile(), "instruments.csv");
    MWInstrument es = new MWInstrument("WT_ES", InstrumentType.FUTURE, "CME", "USD");
    es.setMinTick(0.25);
    es.setPointValue(50);
    // A comma and double quotes in the description check that the CSV writer quotes the field and
    // the reader undoes it.
    es.setDescription("E-mini, \"S&P\" 500");
    es.setExpiryDate(new Date(1700000000000L));
    es.setTradingHoursID(TradingHours.CME_EQUITY);
    MWInstrument.save(f, List.of(es));

    List<MWInstrument> back = MWInstrument.load(f);
    assertEquals(1, back.size());
    MWInstrument b = back.get(0);
    // Equality is checked first, then each saved field one by one.
    assertEquals(es, b);
    assertEquals(0.25, b.getMinTick(), 1e-12);
    assertEquals(50, b.getPointValue(), 1e-12);
    assertEquals("E-mini, \"S&P\" 500", b.getDescription());
    assertEquals(es.getExpiryDate(), b.getExpiryDate());
    assertEquals(InstrumentType.FUTURE, b.getType());
    assertEquals(TradingHours.CME_EQUITY, b.getTradingHoursID());
  }

  @Test
  void gaugesSavedToTheWorkspaceLoadBackEqual() throws Exception
  {
    String old = System.getProperty("melsanex.home");
    Workspace oldWorkspace = Workspace.current();
    System.setProperty("melsanex.home", home.toString());
    // Gauges are stored under the current workspace, so a workspace named default is installed,
    // and findDir later shows the folder it resolves to.
    Workspace.setCurrent(new Workspace("default"));
    try {
      saveAndReadGauge();
    }
    finally {
      if (old == null) System.clearProperty("melsanex.home"); else System.setProperty("melsanex.home", old);
      Workspace.setCurrent(oldWorkspace);
    }
  }

  @Test
  void aWorkspaceReadsBackItsServiceAndSettingsHoweverOftenRead()
  {
    String old = System.getProperty("melsanex.home");
    System.setProperty("melsanex.home", home.toString());
    try {
      Workspace ws = new Workspace("Broker");
      ws.setService(ServiceType.DRIVE_WEALTH);
      ws.setUserName("ann");
      AnalysisSource src = new AnalysisSource();
      src.setName("shared");
      ws.getAnalysisSources().add(src);
      ws.save();
      new Workspace("Plain").save();

      Workspace back = new Workspace("Broker");
      // Reading twice into the same instance checks that read replaces the analysis sources rather
      // than appending to them.
      back.read();
      back.read();
      assertEquals(ServiceType.DRIVE_WEALTH, back.getService());
      assertEquals("ann", back.getUserName());
      assertEquals(1, back.getAnalysisSources().size(), "a second read (the start window's, then the start's) adds nothing");
      Workspace plain = new Workspace("Plain");
      plain.read();
      assertNull(plain.getService(), "no service: stored bars and the replay account");
    }
    finally {
      if (old == null) System.clearProperty("melsanex.home"); else System.setProperty("melsanex.home", old);
    }
  }

  private void saveAndReadGauge() throws Exception
  {
    GaugeInfo g = new GaugeInfo();
    g.setName("Volume 5m");
    g.setInterval(300);
    g.setGaugeMax(5000);
    // updateOrCreate adds the gauge to the list that the static save writes and read reloads;
    // findById then looks it up by the id it was given.
    g.updateOrCreate();
    GaugeInfo.save();

    GaugeInfo.read();
    GaugeInfo back = GaugeInfo.findById(g.getId());
    assertNotNull(back);
    assertEquals("Volume 5m", back.getName());
    assertEquals(300, back.getInterval());
    assertEquals(5000, back.getGaugeMax(), 1e-9);
    assertEquals(new File(new File(new File(home.toFile(), "workspaces"), "default"), "config"), Workspace.findDir("gauges.json"));

    // A file cut off (a crash while it was written) cannot be read; the next save leaves it as it is, its gauges kept
    Path file = new File(Workspace.findDir("gauges.json"), "gauges.json").toPath();
    // Dropping the last two characters leaves JSON that cannot be parsed.
    String whole = Files.readString(file), cut = whole.substring(0, whole.length() - 2);
    Files.writeString(file, cut);
    try {
      GaugeInfo.read();
      GaugeInfo.save();
      assertEquals(cut, Files.readString(file));
    }
    finally {
      // Restoring the full file and reading it again gives later tests the gauges as they were.
      Files.writeString(file, whole);
      GaugeInfo.read();
    }
  }
}
