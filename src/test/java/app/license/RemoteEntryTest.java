/*
 * Builds a tree of remote entries from a flat listing whose keys carry the prefix "b/w".
 * Directories along a key's path are made as they are needed, and an explicit directory entry that
 * arrives later merges into the node already made.
 */
package app.license;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.databean.Workspace;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RemoteEntryTest
{
  @Test
  void aFlatListingIsPlacedInATreeByPath()
  {
    Workspace ws = new Workspace("w");
    RemoteEntry root = new RemoteEntry(ws, "/");
    root.addChild(new RemoteEntry(ws, new JSONObject("{\"key\":\"b/w/sub/deep/c.xml\",\"ts\":30}"), "b/w"));
    root.addChild(new RemoteEntry(ws, new JSONObject("{\"key\":\"b/w/a.xml\",\"ts\":10}"), "b/w"));
    // The "sub" node already exists from the deep file added first. Its own entry sets its time to
    // 5 instead of adding a second child, so the root still has 2 children.
    root.addChild(new RemoteEntry(ws, new JSONObject("{\"key\":\"b/w/sub/\",\"dir\":true,\"ts\":5}"), "b/w"));

    assertEquals(2, root.children().size());
    RemoteEntry sub = root.child("sub");
    assertTrue(sub.isDirectory());
    assertEquals("/sub", sub.getPath());
    assertEquals(5, sub.getModified());
    RemoteEntry c = sub.child("deep").child("c.xml");
    assertEquals("/sub/deep/c.xml", c.getPath());
    assertEquals(30, c.getModified());
    assertEquals("a.xml", root.child("a.xml").getName());
  }
}
