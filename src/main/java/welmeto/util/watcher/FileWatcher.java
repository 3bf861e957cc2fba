/*
 * Reports changes of a local file by its modification time: only a file: URL gets a file, and
 * isModified records the new time, so each change is reported once.
 */
package welmeto.util.watcher;

import java.io.File;
import java.net.URL;

import welmeto.util.FileUtils;

/**
 * Watches a file's modification time.
 */
public class FileWatcher implements HotDeployWatcher
{
  private final File file;
  private long lastModified;

  public FileWatcher( URL url )
  {
    file = url == null || !"file".equals( url.getProtocol() ) ? null : new File( FileUtils.toFile( url ) );
    update();
  }

  public synchronized boolean isModified()
  {
    // Any differing time counts, an earlier one too; a watcher without a file never reports a
    // change.
    if( file == null || file.lastModified() == lastModified )
      return false;

    update();
    return true;
  }

  public synchronized void update()
  {
    lastModified = file == null ? 0 : file.lastModified();
  }
}
