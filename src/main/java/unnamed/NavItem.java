/*
 * Base list entry whose time, parent and label default to zero or null.
 */
package unnamed;

public abstract class NavItem {
	public long getTime() { return 0l; }

	public NavItem getParent() { return null; }

	public String getLabel() { return null; }

	public int flags;
	public String key;
}
