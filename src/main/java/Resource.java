/**
 * Read/write lock contract; only the write side takes boolean flags.
 */
public interface Resource {
  void setWriteLock (boolean wait);
  void releaseWriteLock(boolean notify);
  void setReadLock ();
  void releaseReadLock();
};
