/*
 * Dialog page with two modes. Mode 0 asks for write access to a non-primary storage volume:
 * canAttach builds a message naming pendingVolume, event 30 launches a tree-picking intent, and
 * event 101 checks the returned tree URI, persists the grant and resumes the pending path action.
 * Mode 1 edits the label of pendingBookmark; setVisible(true) applies the edited name, and
 * setVisible(false) removes a bookmark flagged as freshly added. Static helpers match tree URIs
 * and path prefixes, create bookmarks and decide whether a write needs this dialog first.
 * pendingVolume or pendingBookmark must be set before the page is shown.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageVolume;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import mdmt.sabp.A;
import mdmt.sabp.R;

public final class StorageAccessPage extends ScalableView {
   /**
    * requestWriteAccess and addBookmark set these just before showing the dialog that reads them.
    */
   public static StorageVolume pendingVolume;
   public static MethodEntry pendingBookmark;
   /**
    * 0 selects the storage-access page; the constructor builds the bookmark editor only for 1.
    */
   public final int mode;

   public TextView primaryView; // scroll text/editbox
   public TextView secondaryView; // button

   @Override public final void bindValue(final int eventId, final Object obj) {
      switch(this.mode) {
      default:
         return;
      case 0:
         if(eventId == 101) {
            final Intent intent = (Intent) obj;
            final int sdkVersion = Build.VERSION.SDK_INT;
            // A null result stays silent outside API 24 to 28; within that range it is shown as
            // permission denied.
            if(intent == null) {
               if(sdkVersion < Build.VERSION_CODES.N || sdkVersion > Build.VERSION_CODES.P) {
                  return;
               }
               AppRuntime.showToast(R.string.t_permission_denied, Toast.LENGTH_SHORT);
               return;
            }
            else {
               final Uri data = intent.getData();
               if(data == null) {
                  return;
               }

               // user selected the tree of the requested volume
               if(isVolumeTreeUri(data, StorageAccessPage.pendingVolume)) {
                  // The read and write grant is persisted, so later requestWriteAccess calls find
                  // it among the persisted permissions.
                  AppRuntime.appContext.getContentResolver().takePersistableUriPermission(data,
                  Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                  AppRuntime.showToast(R.string.t_permission_granted, Toast.LENGTH_SHORT);

                  // The pending path is read from the dialog's args before the dialog is
                  // dismissed.
                  final String writeFilePath = this.adapter.pendingArgs.getString("0");

                  this.adapter.dismiss();

                  // With access granted, an existing directory is checked again by
                  // requestWriteAccess and, if no further volume needs access, opened in dialog 1.
                  // An existing file goes to deletion. A missing path does nothing.
                  final File targetFile = new File(writeFilePath);
                  if(targetFile.exists()) {
                     if(targetFile.isDirectory()) {
                        final boolean needConfirmation = requestWriteAccess(this, writeFilePath);
                        if(!needConfirmation) {
                           final Bundle args = new Bundle(1);
                           args.putString("0", writeFilePath);
                           ManagedDialog.show(this, 1, null, args);
                        }
                     }
                     else {
                        DeleteDialog.deleteMediaFile(this, writeFilePath);
                     }
                  }
               }
               // user selected a wrong directory
               else if(sdkVersion >= Build.VERSION_CODES.N && sdkVersion <= Build.VERSION_CODES.P) {
                  // On API 24 to 28 a mismatched URI is reported as error 22 with the URI; other
                  // levels show a toast about selecting the wrong directory.
                  DeviceUtils.reportError(22, data.toString());
               }
               else {
                  AppRuntime.showToast(R.string.t_saf_wrong_dir_selected_21_23_or_29_plus, Toast.LENGTH_SHORT);
               }
            }
         }
         else if(eventId == 30) {
            final Intent intent;
            final int sdkVersion = Build.VERSION.SDK_INT;
            // API 29 and up use the volume's open-tree intent, and 24 to 28 its scoped access
            // intent for the whole volume (null directory). Older levels use a generic
            // OPEN_DOCUMENT_TREE intent with local-only and show-advanced extras.
            if(sdkVersion >= Build.VERSION_CODES.Q) {
               intent = StorageAccessPage.pendingVolume.createOpenDocumentTreeIntent();
            }
            else if(sdkVersion >= Build.VERSION_CODES.N) {
               intent = StorageAccessPage.pendingVolume.createAccessIntent(null);
            }
            else {
               intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
               intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
               intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            ((A) this.getContext()).startActivityForResult(intent, 1);
         }
         return;
      }
   }

   public StorageAccessPage(final View parent, final int mode) {
      super(parent);
      this.mode = mode;
      // Mode 0 builds its views later, in canAttach.
      if(mode != 1) {
         return;
      }

      final MethodEntry bookmark = StorageAccessPage.pendingBookmark;
      final EditText primary = new TitleEditText(this);
      this.primaryView = primary;
      {
         primary.setSelectAllOnFocus(true);
         primary.setText(bookmark.label);
         this.addFullSizeView(primary);
      }

      final String fileMtimeText;
      {
         final TextBuilder tb = TextBuilder.smallBuilder;
         // bookmark.index is formatted as a clock time and the owner's length as milliseconds;
         // both go into the message with the owner's key.
         tb.appendClockTime(bookmark.index);
         final String positionText = tb.toStringAndReset();

         final Segment bookmarkOwner = bookmark.owner;
         tb.appendMillisAsClock(bookmarkOwner.length);
         fileMtimeText = tb.toStringAndReset();

         final String fileName = bookmarkOwner.key;
         final String msg = AppRuntime.resources.getString(R.string.d_saved_pos_msg, positionText, fileMtimeText, fileName);

         final ScrollTextView secondary = new ScrollTextView(this, 18.0f, -1);
         this.secondaryView = secondary;
         secondary.setText(msg);
         secondary.setPadding(0, TouchableGroup.toPixels(8), 0, 0);
         this.addFullSizeView(secondary);
      }
      this.baseWidth = 8.0f;
      this.baseHeight = 8.0f;
   }

   @Override
   public final boolean canAttach(final ManagedDialog dialog) {
      switch (this.mode) {
      case 0:
         this.baseWidth = 8.0f;
         this.baseHeight = 8.0f;
         int storageAccessTextId;
         final int sdkVersion = Build.VERSION.SDK_INT;
         if(sdkVersion >= Build.VERSION_CODES.N) {
            storageAccessTextId = R.string.d_msg_saf_sdcard_write_access_suffix_24;
         }
         else {
            storageAccessTextId = R.string.d_msg_saf_sdcard_write_access_suffix_21;
         }

         final StorageVolume storageVolume = StorageAccessPage.pendingVolume;
         if(storageVolume == null) {
            return false;
         }

         // A volume without a user label is named by its UUID.
         String volumeLabel = storageVolume.getUserLabel();
         if(volumeLabel == null) {
            volumeLabel = storageVolume.getUuid();
         }

         // The message is the prefix, the quoted volume label, a blank line, then the suffix
         // chosen for the API level.
         final TextBuilder tb = TextBuilder.smallBuilder;
         tb.appendResource(R.string.d_msg_saf_sdcard_write_access_prefix);
         tb.appendString(" \"");
         tb.appendString(volumeLabel);
         tb.appendString("\".\n\n");
         tb.appendResource(storageAccessTextId);

         final ScrollTextView primaryView = new ScrollTextView(this, 18.0f, -1);
         ScrollTextView.updateText(primaryView);
         this.addFullSizeView(primaryView);
         this.primaryView = primaryView;

         // In mode 0, secondaryView holds the next-screen button that layout centres below the
         // message.
         this.secondaryView = new ActionButton(R.string.next_screen, this);
         break;
      default:
         dialog.setTitle(R.string.d_saved_pos_title);
         // button text switches between new bookmark and update bookmark
         dialog.setButtonWithText(DialogInterface.BUTTON_POSITIVE, dialog.pendingArgs != null ? R.string.add : R.string.apply, dialog);
         dialog.setButtonWithText(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, dialog);
         dialog.dialogFlags = 3;
         return true;
      }

      return true;
   }

   /**
    * Accepts only content URIs from the external storage provider whose path is exactly tree plus
    * one segment of the volume UUID followed by a colon, i.e. the volume root. E.g. segment
    * 1A2B-3C4D: matches UUID 1A2B-3C4D, while 1A2B-3C4D:Music fails the length check.
    */
   public static boolean isVolumeTreeUri(final Uri uri, final StorageVolume volume) {
      if(!"content".equals(uri.getScheme())) {
         return false;
      }

      if(!"com.android.externalstorage.documents".equals(uri.getHost())) {
         return false;
      }

      final List<String> pathSegments = uri.getPathSegments();
      if(pathSegments.size() != 2) { // must be 2 elements: "tree", uuid-string
         return false;
      }

      // check that the segment is "tree" and not "document"
      if(!pathSegments.get(0).equals("tree")) {
         return false;
      }

      // second segment must be the volume uuid followed by ':'
      final String segment1 = pathSegments.get(1);

      final String uuid = volume.getUuid();
      final int uuidLen = uuid.length();
      return (segment1.length() == uuidLen + 1) &&
          (segment1.charAt(uuidLen) == ':') && segment1.startsWith(uuid);
   }

   /**
    * True when targetPath equals prefix or continues it at a slash: /storage/AB matches
    * /storage/AB/x but not /storage/ABC.
    */
   public static boolean isPathPrefix(final String prefix, final String targetPath) {
      if(!targetPath.startsWith(prefix)) {
         return false;
      }

      final int prefixLength = prefix.length();
      final int targetLength = targetPath.length();

      if(targetLength == prefixLength) {
         return true;
      }

      if(prefixLength == 1) { // prefix is "/"
         return true;
      }

      return targetPath.charAt(prefixLength) == '/';
   }

   public static void addBookmark(final TouchableGroup parent) {
      // Creates a bookmark at the current segment's offset and opens editor dialog 6 for it,
      // flagged as new.
      final Segment segment = PlaybackSession.currentBookmark;
      final MethodEntry[] bookmarks = segment.bookmarks;
      if(bookmarks != null) {
         // The probe uses offset / 1000, e.g. offset 65400 probes 65; if a matching bookmark
         // exists, only a toast is shown and nothing is created.
         final MethodEntry probe = new MethodEntry(segment.offset / 1000, segment);
         if(ObjectList.binarySearch(bookmarks, bookmarks.length, probe, probe) >= 0) {
            AppRuntime.showToast(R.string.toast_bookmark_added, Toast.LENGTH_SHORT);
            return;
         }
      }

      final int position = segment.offset;
      final MethodEntry[] currentBookmarks = segment.bookmarks;
      final MethodEntry bookmark;
      // Once a segment has 300 or more bookmarks, no new one is created and a too-many toast is
      // shown.
      if((currentBookmarks != null ? currentBookmarks.length : 0) >= 300) {
         bookmark = null;
      }
      else {
         bookmark = segment.createBookmark(position);
      }

      if(bookmark != null) {
         // A new bookmark is saved, prepared with clearSelection and broadcast as event 0 before
         // the editor opens.
         DatabaseSaver.requestSave(false);
         bookmark.clearSelection();
         DualPaneLayout.broadcastEvent(0, bookmark);
      }
      else {
         AppRuntime.showToast(R.string.toast_too_many_bookmarks, Toast.LENGTH_SHORT);
      }

      if(bookmark != null) {
         StorageAccessPage.pendingBookmark = bookmark;
         // marks the bookmark as newly added so that cancelling removes it
         final Bundle args = new Bundle(1);
         args.putBoolean("0", true);
         ManagedDialog.show(parent, 6, null, args);
      }
   }

   /**
    * Returns true only when it has opened access dialog 12 for the path. False means go ahead: the
    * file is writable, its canonical path can't be resolved, no matching volume contains it, or
    * the volume already has a grant.
    */
   public static boolean requestWriteAccess(final View parent, final String writeFilePath) {
      final File writeFile = new File(writeFilePath);
      if(writeFile.canWrite()) {
         return false;
      }

      String writeFileCanonicalPath = null;
      try {
         // canonical path to find the path prefix
         writeFileCanonicalPath = writeFile.getCanonicalPath();
      } catch (IOException e) {
      }

      if(writeFileCanonicalPath == null) {
         return false;
      }

      // find out which volume contains currently selected file/folder
      final List<StorageVolume> volumes = DirectoryScanner.getStorageVolumes();

      final int volumeCount = volumes.size();

      for(int volumeIndex = 0; volumeIndex < volumeCount; ++volumeIndex) {
         final StorageVolume v = volumes.get(volumeIndex);

         // Candidates are mounted, non-primary volumes with a UUID, since the tree URI check
         // compares against the UUID.
         if(v.isPrimary() ||
             !v.getState().equals("mounted")) {
            continue;
         }

         if(v.getUuid() == null) {
            continue;
         }

         // Both sides are canonical, so the prefix test compares resolved paths; a volume whose
         // path can't be resolved is skipped.
         final String volumePathCanonical = DeviceUtils.getCanonicalPath(DeviceUtils.getVolumePath(v));
         if(volumePathCanonical == null) {
            continue;
         }

         if(!StorageAccessPage.isPathPrefix(volumePathCanonical, writeFileCanonicalPath)) {
            continue;
         }

         boolean isGrantedWriteTree = false;
         // Any persisted grant whose URI is this volume's root tree counts as access.
         final List<UriPermission> uriPermissionList = AppRuntime.appContext.getContentResolver().getPersistedUriPermissions();
         final int uriPermissionCount = uriPermissionList.size();
         for(int uriPermissionIndex = 0; uriPermissionIndex < uriPermissionCount; ++uriPermissionIndex) {
            isGrantedWriteTree =
                isVolumeTreeUri(uriPermissionList.get(uriPermissionIndex).getUri(), v);
            if(isGrantedWriteTree) {
               break;
            }
         }

         // if permission is not granted, present storage access page to get user permission
         if(!isGrantedWriteTree) {
            StorageAccessPage.pendingVolume = v;

            final Bundle args = new Bundle(1);
            args.putString("0", writeFilePath);
            ManagedDialog.show(parent, 12, null, args);

            return true;
         }
         // The first volume containing the path decides; with access already granted, the loop
         // ends and false is returned.
         break;
      }

      return false;
   }

   @Override public final void setVisible(final boolean visible) {
      switch (this.mode) {
      case 1:
         break;
      default:
         return;
      }

      final MethodEntry bookmark = StorageAccessPage.pendingBookmark;

      if(visible) {
         // Names of up to 64 characters are applied, and an empty name clears label, key and data.
         // Longer names only show a toast and leave the bookmark unchanged.
         final String newName = ((TitleEditText) this.primaryView).getText().toString();
         final int newNameLen = newName.length();
         if(newNameLen <= 64) {
            if(newNameLen > 0) {
               bookmark.label = newName;
               bookmark.key = null;
               bookmark.data = null;
               bookmark.write(TextBuilder.smallBuilder);
               bookmark.clearSelection();
            }
            else {
               bookmark.label = null;
               bookmark.key = null;
               bookmark.data = null;
               bookmark.write(TextBuilder.smallBuilder);
               bookmark.clearSelection();
            }

            bookmark.write(TextBuilder.smallBuilder);
            DualPaneLayout.broadcastEvent(2, bookmark);
            DatabaseSaver.requestSave(false);
         }
         else {
            AppRuntime.showToast(R.string.saved_pos_name_too_long, Toast.LENGTH_SHORT);
         }
      }
      else {
         // remove a bookmark that was added just for this dialog
         final Bundle args = this.adapter.pendingArgs;
         // addBookmark sets the "0" flag, so only a bookmark created for this dialog is removed
         // when it closes.
         if(args != null && args.getBoolean("0")) {
            final Segment segment = bookmark.owner;
            segment.removeEntry(bookmark);
         }
      }
   }

   @Override public final void layoutChildren(final int width, final int height) {
      switch (this.mode) {
      case 0:
         // Mode 0 puts the message at the top-left and centres the button one 8 dp gap below it.
         final View primaryView = this.primaryView;
         TouchableGroup.layoutAt(primaryView, 0, 0);
         final int secondaryTop = primaryView.getBottom() + (int) (TouchableGroup.density * 8.0f);
         final TextView secondaryView = this.secondaryView;
         TouchableGroup.layoutHorizontallyCentered(secondaryView, secondaryTop, 0, width);
         break;
      default:
         // The editor puts the title field full width at the top and the message directly beneath
         // it.
         final EditText titleView = (EditText) this.primaryView;
         final int h = titleView.getMeasuredHeight();
         titleView.layout(0, 0, width, h);
         final TextView body = this.secondaryView;
         body.layout(0, h, width, h + body.getMeasuredHeight());
         break;
      }
   }

   @Override public final void measureChildren(final int baseWidth, final int baseHeight,
       final int mWidth, final int mHeight) {
      switch (this.mode) {
      case 0:
         final View secondaryView = this.secondaryView;
         // The button is measured first, so the message gets at most the height left over; e.g.
         // 1000 px with a 120 px button and a 16 px gap leaves 864 px.
         secondaryView.measure(baseWidth | View.MeasureSpec.AT_MOST, baseHeight | View.MeasureSpec.AT_MOST);
         final int buttonHeight = secondaryView.getMeasuredHeight() + (int) (TouchableGroup.density * 8.0f);
         final TextView primaryView = this.primaryView;
         primaryView.measure(mWidth, (baseHeight - buttonHeight) | View.MeasureSpec.AT_MOST);
         final int h = buttonHeight + primaryView.getMeasuredHeight();
         this.setMeasuredDimension(baseWidth, h);
         break;
      default:
         final TextView primary = this.primaryView;
         // Editor children take an unspecified height, and the page height is the sum of the two.
         primary.measure(mWidth, View.MeasureSpec.UNSPECIFIED);
         final TextView secondary = this.secondaryView;
         secondary.measure(mWidth, View.MeasureSpec.UNSPECIFIED);
         final int h2 = primary.getMeasuredHeight();
         this.setMeasuredDimension(baseWidth, h2 + secondary.getMeasuredHeight());
         break;
      }
   }
}
