package unnamed;

/**
 * An entry with a key, a title and a numeric value.
 */
public final class NamedEntry extends NavItem {
  
  public final String title;
  public final long value;

  public NamedEntry(String key, String title, long value) {
    this.key = key;
    this.title = title;
    this.value = value;
    // Every entry gets flags 6.
    this.flags = 6;
  }

  @Override
  public final String getLabel() {
    return title;
  }
}
