/*
 * Registers a workspace of the CALTAREX service type the way the start does, in a temporary home.
 * It checks what the definition alone supplies: no connector, known instruments of several types,
 * and default watch lists. Two more tests show the console of such a workspace at 1600 by 1000,
 * with every definition instrument in its status bar, and check its layout. Each test unregisters
 * the connection, clears what it changed and restores the previous home in finally.
 */
package caltarex;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.RestoreGlobalState;
import com.melsanex.platform.ui.console.Console;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.extension.ExtendWith;

/** CALTAREX, a service described by its definition alone, as the start registers a workspace of it. */
@ExtendWith(RestoreGlobalState.class)
class CaltaRexServiceTest
{
  @TempDir
  Path home;

  @Test
  void aCaltaRexWorkspaceLooksUpItsInstrumentsAndStartsWithItsWatchLists() throws Exception
  {
    // setHome returns the previous home, which the finally block puts back.
    String old=setHome(home.toString());
    Workspace ws=new Workspace("Quotes");
    ws.setService(Enums.ServiceType.CALTAREX);
    ServiceHome.registerService(ws);
    ServiceConnection cs=ServiceHome.getPrimaryService();
    try
    {
      assertTrue(ServiceHome.isCaltaRex());
      assertTrue(ServiceHome.getDefinition(Enums.ServiceType.CALTAREX) instanceof CaltaRexService);
      assertNull(cs.getDefaultService(), "a definition, no connector");

      MWInstrument es=MWInstrument.get("ES #F");
      assertNotNull(es, "its instruments are known");
      assertEquals(Enums.InstrumentType.FUTURE, es.getType());
      // The futures symbol resolves to the registered connection, and the metals symbol gets the
      // PRECMTL type.
      assertEquals(cs, ServiceHome.findServiceForInstrument(es));
      assertEquals(Enums.InstrumentType.PRECMTL, MWInstrument.get("XAU A0-FX").getType());
      assertTrue(ServiceHome.getInstrumentSymbols().contains("EUR A0-FX"));

      // The directory is read from the temporary home before the definition's default lists are
      // added.
      WatchListDirectory.read();
      ServiceHome.addDefaultWatchLists();
      WatchList futures=WatchListDirectory.get("Futures");
      assertNotNull(futures, "a new workspace starts with the definition's watch lists");
      assertTrue(futures.getTickers().contains(LiveTicker.get(es)));
      assertNotNull(WatchListDirectory.get("caltaRex"), "and its default list of every instrument");
    }
    finally
    {
      ServiceHome.unregister(cs);
      // The workspace's watchlists.json is deleted and the directory reread, so later tests do not
      // see these lists.
      new File(Workspace.findDir("watchlists.json"), "watchlists.json").delete();
      WatchListDirectory.read();
      setHome(old);
    }
  }

  /**
   * Callback for inCaltaRexConsole; it gets the shown console and the raw list of instruments.
   */
  interface ConsoleCheck { void check(Console console, List instruments) throws Exception; }

  /** The console of a CALTAREX workspace (1600 x 1000) shown to the check, with the definition's instruments; closed after it. */
  void inCaltaRexConsole(ConsoleCheck check) throws Exception
  {
    String old=setHome(home.toString());
    Workspace ws=new Workspace("Quotes");
    ws.setService(Enums.ServiceType.CALTAREX);
    ServiceHome.registerService(ws);
    ServiceConnection cs=ServiceHome.getPrimaryService();
    // setInstruments gets an empty list and then the full one, rather than the list it already
    // holds.
    List all=AppSettings.getInstruments();
    AppSettings.setInstruments(new ArrayList());
    AppSettings.setInstruments(all);
    startFx();
    // The console is built, laid out, sized and shown on the JavaFX thread, which startFx starts
    // first.
    Console console=onFx(() -> { Console c=new Console(); c.resetLayout(); c.setWidth(1600); c.setHeight(1000); c.show(); return c; });
    try
    {
      check.check(console, all);
    }
    finally
    {
      // The console is hidden on the JavaFX thread before the instruments are cleared and the
      // connection unregistered.
      onFx(() -> { console.hide(); return null; });
      AppSettings.setInstruments(new ArrayList());
      ServiceHome.unregister(cs);
      setHome(old);
    }
  }

  /** The console of a CALTAREX workspace, whose status bar quotes the definition's hundreds of instruments, fits its window. */
  @Test
  void theConsoleOfACaltaRexWorkspaceFitsItsWindow() throws Exception
  {
    inCaltaRexConsole((console, all) -> {
      assertTrue(all.size() > 300, "the ticker bar quotes every instrument");
      // The content pane must reach exactly the window width, and its left edge must not sit off
      // the scene.
      waitFor("the console's content as wide as its window", () -> onFx(() -> console.getContentPane().getWidth()) == 1600);
      assertTrue(onFx(() -> console.getContentPane().localToScene(0, 0).getX()) >= 0, "its menu bar starts inside the window");
      javafx.scene.control.Label positions=onFx(() -> (javafx.scene.control.Label)console.getScene().lookup(".status-positions"));
      // A label given less than its preferred width (within 1 px) would be cut off beside the
      // tickers.
      assertEquals(onFx(() -> positions.prefWidth(-1)), onFx(() -> positions.getWidth()), 1, "the status bar's labels are whole beside the tickers");
    });
  }

  /** The ticker bar of the console's status bar, of more instruments than fit, shows its first boxes at their own width. */
  @Test
  void theTickerBarShowsItsFirstBoxesWhole() throws Exception
  {
    inCaltaRexConsole((console, all) -> {
      javafx.scene.layout.HBox bar=onFx(() -> (javafx.scene.layout.HBox)console.getScene().lookup(".ticker-bar"));
      waitFor("the ticker bar laid out", () -> onFx(() -> bar.getWidth()) > 0);
      javafx.scene.layout.Region first=onFx(() -> (javafx.scene.layout.Region)bar.getChildren().get(0));
      // If the box count times the first box's preferred width is more than the bar's width, the
      // bar overflows. The first box must still get its preferred width within 1 px.
      assertTrue(onFx(() -> bar.getChildren().size() * first.prefWidth(-1)) > onFx(() -> bar.getWidth()), "more boxes than fit");
      assertEquals(onFx(() -> first.prefWidth(-1)), onFx(() -> first.getWidth()), 1, "the first box is whole");
    });
  }
}
