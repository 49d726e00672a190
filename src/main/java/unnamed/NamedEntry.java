package unnamed;

/**
 * An entry with a key, a title and a file size.
 */
public final class NamedEntry extends NavItem {
  
  public final String title;
  public final long size;

  public NamedEntry(String key, String title, long size) {
    this.key = key;
    this.title = title;
    this.size = size;
    // Every entry gets flags 6.
    this.flags = 6;
  }

  @Override
  public final String getLabel() {
    return title;
  }
}
