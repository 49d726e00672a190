/*
 * Navigation item with a fixed key, label and size. getLabel returns the label, and flags are set
 * to 8.
 */
package unnamed;

public final class TimedLabelItem extends NavItem {
  public final String label;
  public final long size;

  public TimedLabelItem(String name, String label, long size) {
    this.key = name;
    this.label = label;
    this.size = size;
    this.flags = 8;
  }

  @Override
  public final String getLabel() {
    return label;
  }
}
