/*
 * Checks DockContainer's docking on the JavaFX thread. The tests move tabs between the stations of
 * a page, save the layout as JSON and restore it into a fresh container, and close a whole station
 * from its header. Each container's DockFactory knows only the "label" store, so only dockables
 * tagged with that factory name are saved and rebuilt. All work runs inside onFx, which posts it
 * to the FX thread and waits for its result or its exception. Page state is compared through
 * tabs(), which lists each station's titles and marks the selected one.
 */
package com.melsanex.common.ui.dock;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Side;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Tabs moved between the stations of a page, saved through DockLayoutStore and restored into a new
 * container, come back in the same stations.
 */
class DockLayoutTest
{
  /** Saves a label dockable as its text and makes it again from that text. */
  static class LabelStore implements DockLayoutStore
  {
    /**
     * Stores only the label's text; the restored dockable gets a new Label, so matching text after
     * a restore shows it was rebuilt through this store.
     */
    @Override public String serialize(Dockable d) { return toObject(stringNvp("text", ((Label)d.getContent()).getText())); }
    @Override public Dockable fromJson(JSONObject o) { return label(o.str("text")); }
  }

  /**
   * The text serves as both the title and the label's text.
   */
  static Dockable label(String text) { return new Dockable(text, new Label(text)); }

  static DockFactory factory()
  {
    DockFactory f = new DockFactory();
    f.addFactory("label", new LabelStore());
    return f;
  }

  @BeforeAll
  static void startFx() throws Exception
  {
    CompletableFuture<Void> started = new CompletableFuture<>();
    // Platform.startup throws IllegalStateException when the toolkit already runs, as when another
    // test class in this JVM started it.
    try { Platform.startup(() -> started.complete(null)); }
    catch (IllegalStateException alreadyStarted) { started.complete(null); }
    // Keeps the toolkit alive after the last window closes, which the panel test does.
    Platform.setImplicitExit(false);
    started.get(10, TimeUnit.SECONDS);
  }

  static <T> T onFx(Callable<T> c) throws Exception
  {
    CompletableFuture<T> f = new CompletableFuture<>();
    // The exception is passed to the future, so a failed assertion inside fails the test instead
    // of being lost on the FX thread.
    Platform.runLater(() -> { try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); } });
    return f.get(10, TimeUnit.SECONDS);
  }

  /** Per station, the titles of its tabs with the selected one marked by a star. */
  static List<List<String>> tabs(DockHandler page)
  {
    List<List<String>> result = new ArrayList<>();
    for (DockStation s : page.getStations()) {
      List<String> titles = new ArrayList<>();
      for (Dockable d : s.getDockables()) titles.add(d.getTitle() + (d == s.getSelectedDockable() ? "*" : ""));
      result.add(titles);
    }
    return result;
  }

  static DockContainer container()
  {
    DockContainer c = new DockContainer();
    c.setFactory(factory());
    return c;
  }

  static Dockable add(DockStation s, String title)
  {
    Dockable d = label(title);
    // The name matches the store registered in factory(); without it the dockable is not saved.
    d.setFactoryName("label");
    s.addDockable(d);
    return d;
  }

  @Test
  void savedLayoutRestoresTheSameTabsInTheSamePanes() throws Exception
  {
    onFx(() -> {
      DockContainer dock = container();
      DockHandler page = dock.newPage();
      page.setTitle("Charts");
      DockStation left = page.getStations().get(0);
      Dockable a = add(left, "A");
      Dockable b = add(left, "B");
      add(left, "C");
      // B goes to a new pane on the right of the left one, then C joins it as a tab.
      dock.moveDockable(b, left, Side.RIGHT);
      DockStation right = page.getStations().get(1);
      // With B moved out, the left station holds A and C, so index 1 is C.
      dock.moveDockable(left.getDockables().get(1), right, null);
      left.setSelectedDockable(a);

      List<List<String>> before = tabs(page);
      assertEquals(List.of(List.of("A*"), List.of("B", "C*")), before);

      DockContainer restored = container();
      restored.fromJSON(new JSONObject(dock.toJson()));
      assertEquals(1, restored.getHandlers().size());
      DockHandler page2 = restored.getHandlers().get(0);
      assertEquals("Charts", page2.getTitle());
      assertEquals(before, tabs(page2));
      assertEquals("C", ((Label)page2.getStations().get(1).getSelectedDockable().getContent()).getText());
      return null;
    });
  }

  @Test
  void movingTheLastTabOutOfAPaneRemovesThePane() throws Exception
  {
    onFx(() -> {
      DockContainer dock = container();
      DockHandler page = dock.newPage();
      DockStation first = page.getStations().get(0);
      add(first, "A");
      Dockable b = add(first, "B");
      dock.moveDockable(b, first, Side.BOTTOM);
      assertEquals(2, page.getStations().size());
      DockStation second = page.getStations().get(1);
      // Moving B back leaves the second pane empty, so it leaves the layout and B is not closed.
      dock.moveDockable(b, first, null);
      assertEquals(List.of(List.of("A", "B*")), tabs(page));
      // The page's layout is the first station itself, with no split left around it.
      assertSame(first, page.getLayout());
      assertSame(first, b.getStation());
      assertNotSame(second, page.getSelectedStation());
      return null;
    });
  }

  @Test
  void dockableWithoutAStoreIsLeftOutOfTheLayout() throws Exception
  {
    onFx(() -> {
      DockContainer dock = container();
      DockHandler page = dock.newPage();
      DockStation s = page.getStations().get(0);
      add(s, "Saved");
      // No factory name, so no store can save this tab.
      s.addDockable(label("Unnamed"));
      DockContainer restored = container();
      restored.fromJSON(new JSONObject(dock.toJson()));
      assertEquals(List.of(List.of("Saved*")), tabs(restored.getHandlers().get(0)));
      return null;
    });
  }

  @Test
  void aPanelAreasXClosesItsPanels() throws Exception
  {
    onFx(() -> {
      DockContainer dock = container();
      DockHandler page = dock.newPage();
      DockStation first = page.getStations().get(0);
      add(first, "A");
      Dockable b = add(first, "B");
      dock.moveDockable(b, first, Side.BOTTOM);
      DockStation second = page.getStations().get(1);
      add(second, "C");
      Stage stage = new Stage();
      // The stage is shown and CSS and layout applied so the tab pane's header children exist
      // before the test looks them up.
      stage.setScene(new Scene(dock, 600, 400));
      stage.show();
      dock.applyCss();
      dock.layout();
      // the x behind the area's tabs, last in its header
      ToolBar header = (ToolBar)second.tabPane.getChildren().get(second.tabPane.getChildren().size() - 1);
      ((Button)header.getItems().get(header.getItems().size() - 1)).fire();
      assertEquals(List.of(List.of("A")), tabs(page), "B and C closed, and their area left the page");
      assertSame(first, page.getLayout());
      stage.close();
      return null;
    });
  }
}
