/*
 * List adapter over a shared ObjectList of NavItems. Rows are ListItemViews that get the owner
 * panel and the same list, and a position maps directly to items.elements. getCount reads
 * items.size, so only indices below size are valid.
 */
package unnamed;

/**
 * Adapter of the NavItem rows of ReaderPage and RecentPage; every row is a ListItemView over items.
 */
public final class ReaderContext extends RecyclingListAdapter {
   public final PanelBase owner;
   public final ObjectList items;

   public ReaderContext(PanelBase owner) {
      super(owner);
      this.owner = owner;
      this.items = new ObjectList(NavItem.class, 64);
   }

   @Override
   public final Object itemAt(int position) {
      return this.items.elements[position];
   }

   @Override
   public final TrackView createItemView() {
      return new ListItemView(this.owner, this.items);
   }

   @Override
   public final int getCount() {
      return this.items.size;
   }
}
