/*
 * Holder for one level of a browsed path: a fixed depth plus path, label, child flag and scroll
 * position that can change.
 */
package unnamed;

/**
 * One level of the path shown by ReaderPage: depth 0 is "/". position is the list's scroll
 * position at this level.
 */
public final class PathNode {
    public final int depth;
    public String path;
    public String label;
    public boolean hasChildren;
    public long position;

    public PathNode(int depth) {
        this.depth = depth;
    }
}
