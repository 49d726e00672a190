/*
 * Dialog page that shows a list of export options and writes the pending export buffer to a
 * destination the user picks. It attaches only while a pending path is set. An event carrying an
 * Intent starts a FileWriterThread on the pending buffer. That thread's completion event comes
 * back here, where a toast reports the result and a successful write closes the dialog.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import mdmt.sabp.R;

public final class ExportBookmarksPage extends ScalableView {
   /**
    * Set before the page is shown; canAttach refuses to attach while this is null.
    */
   public static String pendingPath;
   public static ByteWriter pendingData;

   public final ScrollableListView contentView;

   public ExportBookmarksPage(final View parent) {
      super(parent);

      final ScrollableListView view = new ScrollableListView(new OptionAdapter(this, 2), this);
      this.contentView = view;
   }

   @Override public final boolean canAttach(final ManagedDialog dialog) {
      dialog.setTitle(R.string.export_bookmarks);
      return ExportBookmarksPage.pendingPath != null;
   }

   @Override public final void layoutChildren(final int width, final int height) {
      this.contentView.layout(0, 0, width, height);
   }

   @Override public final void measureChildren(final int width, final int height, final int mWidth, final int mHeight) {
      final View content = this.contentView;
      content.measure(mWidth, height | View.MeasureSpec.AT_MOST);
      this.setMeasuredDimension(width, content.getMeasuredHeight());
   }

   @Override public final void bindValue(final int eventId, final Object data) {
      if(eventId == 100) {
         final Intent intent = (Intent) data;
         // A null Intent means no destination came back, so nothing is written.
         if(intent == null) {
            return;
         }

         // The destination is the Intent's data URI; the write runs on its own thread and reports
         // back as event 33.
         final FileWriterThread writer = new FileWriterThread(intent.getData(), ExportBookmarksPage.pendingData);
         writer.start();
         return;
      }

      if(eventId == 33 && (data instanceof FileWriterThread)) {
         final FileWriterThread writer = (FileWriterThread) data;
         // Matched by buffer identity, so a finished write of any other buffer is ignored here.
         if(writer.data == ExportBookmarksPage.pendingData) {
            final boolean success = writer.success;
            AppRuntime.showToast(success ? R.string.file_written : R.string.file_write_failed, Toast.LENGTH_SHORT);
            // On failure the dialog stays open after the toast, so the user can pick another
            // destination.
            if(success) {
               this.adapter.dismiss();
            }
         }
      }
   }
}
