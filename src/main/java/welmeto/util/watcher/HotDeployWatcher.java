package welmeto.util.watcher;

/**
 * Tells whether a watched resource changed since it was last read.
 */
public interface HotDeployWatcher
{
  /**
   * True once for each change: a change that was reported is taken as read.
   */
  boolean isModified();

  /**
   * Takes the resource's current state as read, e.g. after the server wrote it itself.
   */
  void update();
}
