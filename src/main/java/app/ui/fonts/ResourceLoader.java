package app.ui.fonts;

import com.melsanex.common.CollectionUtil;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

/**
 * Loads the program's images from the class path (paths such as "images/x.png"). An image the
 * program does not ship gives a blank placeholder of the icon size instead of failing.
 */
public class ResourceLoader
{
  private static final Map<String, Image> cache = new HashMap<>();

  /** The JavaFX image at path, cached; blank when the resource is missing. */
  public static Image getImage(String path)
  {
    synchronized (cache) {
      Image img = cache.get(path);
      if (img != null) return img;
      img = read(path);
      cache.put(path, img);
      return img;
    }
  }

  public static Image loadImage(String path) { return getImage(path); }

  /** The AWT image at path, e.g. for the native dock icon; blank when the resource is missing. */
  public static BufferedImage load(String path)
  {
    try (InputStream in = open(path)) {
      if (in != null) {
        BufferedImage img = javax.imageio.ImageIO.read(in);
        if (img != null) return img;
      }
    }
    catch (Exception e) {
      CollectionUtil.logger.warning("ResourceLoader::load() " + path + ": " + e.getMessage());
    }
    return new BufferedImage(UIUtil.getIconSize(), UIUtil.getIconSize(), BufferedImage.TYPE_INT_ARGB);
  }

  private static Image read(String path)
  {
    try (InputStream in = open(path)) {
      if (in != null) {
        Image img = new Image(in);
        if (!img.isError()) return img;
      }
    }
    catch (Exception e) {
      CollectionUtil.logger.warning("ResourceLoader::getImage() " + path + ": " + e.getMessage());
    }
    return new WritableImage(UIUtil.getIconSize(), UIUtil.getIconSize());
  }

  private static InputStream open(String path)
  {
    if (path == null) return null;
    return ResourceLoader.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
  }
}
