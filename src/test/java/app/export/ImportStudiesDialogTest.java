/*
 * Compiles a one-class study into a jar and gives the jar's path to the import dialog on the FX
 * thread. It then checks two things: that the jar was copied into a temporary extension folder,
 * and that a freshly built Add Study dialog lists the study exactly once. The temporary folder is
 * put first in the extension folder list only while the dialog runs, and a finally block takes it
 * out again. Fx.start must already have run so that the FX thread and a current workspace exist.
 */
package app.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.selsarix.StudyFactory;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.StudyInfo;

import dialogs.AddStudyDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ListView;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A study jar imported through the Study menu's dialog is copied to the extension folder, loads, and is offered by Add Study. */
class ImportStudiesDialogTest {
  /**
   * JUnit makes a new folder for each test, and it holds the source, the compiled classes, the jar
   * and the extension folder.
   */
  @TempDir Path dir;

  @BeforeAll
  static void start() throws Exception { Fx.start(); }

  @Test
  void anImportedStudyJarIsOfferedByAddStudy() throws Exception {
    File jar = studyJar("ImportedStudy", "Imported Study");
    File extensions = dir.resolve("extensions").toFile();
    // user.home is swapped only around getExtensionDirs and is put back in the finally block, even
    // if that call throws.
    String home = System.getProperty("user.home");
    System.setProperty("user.home", dir.toString()); // where the default extension folder is made
    List dirs;
    try { dirs = AppSettings.getExtensionDirs(); }
    finally { System.setProperty("user.home", home); }
    // Index 0 puts the temporary folder first, which is where the assertion below expects the
    // copied jar.
    dirs.add(0, extensions);
    try {
      Fx.run(() -> {
        ImportStudiesDialog dialog = new ImportStudiesDialog();
        // find returns the first ListView in a depth-first walk of the dialog's scene graph; the
        // jar's path is added as a string item, and firing OK then imports it.
        find(dialog.getScene().getRoot(), ListView.class).getItems().add(jar.getPath());
        dialog.getOkButton().fire();
        return null;
      });
    }
    finally { dirs.remove(extensions); }

    assertTrue(new File(extensions, jar.getName()).isFile(), "copied to the first extension folder");
    // Add Study is built only after the import, and its ListView items are read on the FX thread.
    List<StudyInfo> offered = Fx.run(() -> find(new AddStudyDialog(true).getScene().getRoot(), ListView.class).getItems());
    // A count of exactly one fails both when the study is missing and when it is offered twice.
    assertEquals(1, offered.stream().filter(i -> "Imported Study".equals(i.getName())).count());
  }

  /** A jar of a study class of the name, compiled against the program. */
  private File studyJar(String className, String name) throws Exception {
    // The source sits under src/ext because the generated class declares package ext.
    Path src = Files.createDirectories(dir.resolve("src/ext"));
    Files.writeString(src.resolve(className + ".java"), "package ext;\n"
        + "@com.melsanex.platform.sdk.study.StudyHeader(namespace = \"ext\", id = \"" + className + "\", name = \"" + name + "\")\n"
        + "public class " + className + " extends com.melsanex.platform.sdk.study.Study {\n"
        + "  public void initialize(com.melsanex.platform.sdk.common.Defaults defaults) {}\n}\n");
    Path classes = Files.createDirectories(dir.resolve("classes"));
    // The system compiler returns 0 on success, and the test's own class path lets the source
    // resolve Study, StudyHeader and Defaults.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
        "-d", classes.toString(), src.resolve(className + ".java").toString()));
    File jar = dir.resolve(className + ".jar").toFile();
    // The jar holds only the one compiled class, under its package path, and has no manifest.
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new JarEntry("ext/" + className + ".class"));
      out.write(Files.readAllBytes(classes.resolve("ext/" + className + ".class")));
    }
    return jar;
  }

  /**
   * Walks depth-first, children in order: it returns the node itself if it matches, else the first
   * match below it, or null when a leaf or a whole subtree has none.
   */
  private static <T> T find(Node n, Class<T> type) {
    if (type.isInstance(n)) return type.cast(n);
    if (n instanceof Parent) for (Node c : ((Parent)n).getChildrenUnmodifiable()) { T t = find(c, type); if (t != null) return t; }
    return null;
  }
}
