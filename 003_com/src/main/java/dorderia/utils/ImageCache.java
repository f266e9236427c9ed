package dorderia.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.dorderia.errors.MktoException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;

public final class ImageCache {
  private static ImageCache instance;
  private String            subdirectory;

  // <data>/data/<subdirectory>/ImageResource/
  String                    dirPattern = Environment.getDataDirectory() + File.separator + "data" + File.separator + "%s" + File.separator + "ImageResource" + File.separator;

  private ImageCache(String subdir) {
    subdirectory = subdir;
  }

  /**
   * Only the first call's subdir is used; later calls get the same instance whatever they pass.
   */
  public static ImageCache getInstance(String subdir) {
    if (instance == null) {
      instance = new ImageCache(subdir);
    }
    return instance;
  }

  /**
   * Returns null when url is empty. Otherwise returns the cached file, downloading it first when
   * absent.
   */
  public final synchronized File getImage(String url, String name) throws UnsupportedEncodingException,
      ClientProtocolException, IOException, Exception, MktoException {

    File f = null;
    // Check if image exists
    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(String.valueOf(name))) {

      // String.valueOf turns a null name into "null", so a null name passes the check above.
      f = fileFor(url, String.valueOf(name));
      if (!f.exists()) {
        f = downloadImage(url, String.valueOf(name));
      }
    }
    return f;
  }

  private synchronized File downloadImage(String url, String name) throws UnsupportedEncodingException,
      ClientProtocolException, IOException, Exception, MktoException {
    File file = fileFor(url, name);
    HttpRequests.downloadFile(url, file);
    return file;
  }

  private synchronized File fileFor(String url, String name) {
    File imageCache = new File(getDirectory());
    if (!imageCache.exists()) {
      // mkdir creates only the last level, so the parent directories must already exist.
      imageCache.mkdir();
    }
    // Spaces in the name become underscores, then "_" and the last URL segment follow: "Promo 1"
    // with ".../img/a.png" gives "Promo_1_a.png".
    File f = new File(imageCache, name.replace(" ", "_") + "_" + url.substring(url.lastIndexOf("/") + 1));
    return f;
  }

  private synchronized String getDirectory() {
    return String.format(dirPattern, subdirectory);
  }

  public final void deleteByPrefix(String prefix) {
    File dir = new File(getDirectory());
    if (dir.exists() && dir.isDirectory()) {
      for (File f : dir.listFiles()) {
        if (f.getName().startsWith(String.valueOf(prefix))) {
          // Deletion waits until the VM exits, so matching files stay readable until then.
          f.deleteOnExit();
        }
      }
    }
  }
}
