/*
 * Supplies the rows of a recycling list in one of three shapes chosen by kind. Kind 0 reads
 * MethodEntry objects from a growable ObjectList, kind 1 offers six fixed action labels, and kind
 * 2 offers export destinations as Pair objects of an integer id and a label. The items field holds
 * a different type for each kind, and itemAt, getCount and createItemView each switch on kind to
 * cast it and to pick the matching row view.
 */
package unnamed;

import android.content.res.Resources;
import android.util.Pair;
import android.view.View;

import mdmt.sabp.R;

public final class OptionAdapter extends RecyclingListAdapter {
   public final int kind;
   public Object items;

   public OptionAdapter(View view, int kind) {
      super(view);
      this.kind = kind;
      if(kind != 1) {
         if(kind != 2) {
            this.items = new ObjectList(MethodEntry.class, 64);
         } else {
            // Ids 0 to 4 are fixed per destination, so when the last option is left out, id 4 is
            // simply absent and nothing is renumbered.
            ObjectList list = new ObjectList(Pair.class, 5);
            Resources resources = AppRuntime.resources;
            list.add(pair(0, resources.getString(R.string.copy_to_clipboard)));
            list.add(pair(1, resources.getString(R.string.export_bookmarks_intent_send)));
            TextBuilder text = new TextBuilder(100);
            text.appendResource(R.string.export_bookmarks_to_prefix);
            text.appendChar(' ');
            // the shared prefix is kept and each suffix is written after it
            int prefixEnd = text.position;
            text.appendResource(R.string.export_bookmarks_app_folder_suffix);
            list.add(pair(2, text.peekString()));
            text.position = prefixEnd;
            text.appendResource(R.string.export_bookmarks_current_folder_suffix);
            list.add(pair(3, text.toStringAndReset()));
            // The other-location option is offered only when ExportView.createDocumentIntent()
            // returns an intent.
            if(ExportView.createDocumentIntent() != null) {
               text.position = prefixEnd;
               text.appendResource(R.string.export_bookmarks_other_location_suffix);
               list.add(pair(4, text.toStringAndReset()));
            }

            // Stored as a plain Pair array, so getCount for this kind returns the array length,
            // four or five.
            this.items = (Pair[])list.toArray();
         }
      } else {
         String[] labels = new String[6];
         Resources resources = AppRuntime.resources;
         labels[0] = resources.getString(R.string.do_nothing);
         labels[1] = resources.getString(R.string.start_pause);
         labels[2] = resources.getString(R.string.seek);
         labels[3] = "|<";
         labels[4] = ">|";
         labels[5] = resources.getString(R.string.mi_add_bookmark);
         this.items = labels;
      }
   }

   @Override
   public final Object itemAt(int index) {
      switch(this.kind) {
      case 0:
         // Kind 0 reads the backing array directly, so index must be below the list's size, which
         // is what getCount reports.
         return ((ObjectList)this.items).elements[index];
      case 1:
         return ((String[])this.items)[index];
      default:
         return ((Pair[])this.items)[index];
      }
   }

   @Override
   public final TrackView createItemView() {
      switch(this.kind) {
      case 0:
         return new ExportView(this.hostView, 0);
      case 1:
         return new ActionItem(this.hostView);
      default:
         return new ExportView(this.hostView, 1);
      }
   }

   @Override
   public final int getCount() {
      switch(this.kind) {
      case 0:
         return ((ObjectList)this.items).size;
      case 1:
         // Fixed at six to match the labels array built in the constructor.
         return 6;
      default:
         return ((Pair[])this.items).length;
      }
   }

   public static Pair pair(int id, String label) {
      return Pair.create(id, label);
   }
}
