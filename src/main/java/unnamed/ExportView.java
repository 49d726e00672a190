/*
 * A two-line list row whose type sets its role. Type 0 shows a bookmark, seeks playback to it when
 * chosen and offers rename and delete in its popup. Other types show an export target. When
 * chosen, they send the bytes and file name held in ExportBookmarksPage's static fields to the
 * clipboard, to a share chooser, to a file or to a system document picker. resolveExportFile
 * decides the destination for export types 2 and 3. Binding uses it to show the path and the write
 * uses it to place the file, so both agree.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import mdmt.sabp.R;

public final class ExportView extends TwoLineItemView
{
	public final int type;

	public ExportView(View parent, int type)
	{
		super(parent);
		this.type = type;
		// Every type except 1 gets a thumb.
		if (type != 1)
			attachThumb();
	}

	/**
	 * Type 2 puts the file in a folder named by the bookmarks string under the first database
	 * directory. Other types use the folder the current pane is showing: the reader page's node,
	 * or the folder of the first bookmark's chapter in a bookmark panel.
	 */
	public static File resolveExportFile(View context, int type, String exportFile)
	{
		File file;
		if (type == 2)
		{
			String dirName = AppRuntime.resources.getString(R.string.bookmarks);
			file = new File(new File(DatabaseSaver.instance.dbFiles[0], dirName), exportFile);
		}
		else
		{
			String dir;
			// The pane's id decides the cast: id 1 must be a ReaderPage and any other id a
			// BookmarkPanel.
			ViewGroup page = DualPaneLayout.fromView(context).currentPane;
			if (page.getId() == 1)
			{
				ReaderPage readerPage = (ReaderPage)page;
				PathNode node = readerPage.currentNode;
				// A node without children takes the path of the element before it, so node.depth
				// must be at least 1.
				dir = node.hasChildren ? node.path : ((PathNode)readerPage.nodes.elements[node.depth - 1]).path;
			}
			else
			{
				// Element 0 is read unconditionally, so the bookmark list must not be empty here.
				Chapter firstItem = ((MethodEntry)((BookmarkPanel)page).bookmarkList.elements[0]).owner.chapter;
				dir = firstItem.path;
				// A TypeEntry path names a file, so its parent directory is used instead.
				if (firstItem instanceof TypeEntry)
					dir = DirectoryScanner.getParentPath(dir);
			}
			file = new File(dir, exportFile);
		}
		return file;
	}

	@Override
	public final void onValueChanged(Object value)
	{
		switch (type)
		{
			case 0:
			{
				MethodEntry bookmark = (MethodEntry)value;
				Segment book = bookmark.owner;
				// The target is the segment start plus index times 1000, capped at the segment
				// length: start 60000, index 90 and length 50000 give 60000 + min(90000, 50000) =
				// 110000.
				int destination = book.start + Math.min(bookmark.index * 1000, book.length);
				PlaybackSession controller = PlaybackSession.current;
				int position = PlaybackSession.currentBook.position;
				IntQueue tracker = controller.positionHistory;
				// The position is pushed before the size is read, and event 10 goes out before
				// the seek.
				tracker.push(position);
				// Event 10 fires only when this push leaves exactly one entry in the history.
				if (tracker.size == 1)
					DualPaneLayout.broadcastEvent(10, null);
				controller.seekTo(destination);
				DualPaneLayout.handleViewClick(this);
				return;
			}
			default:
				// The Pair's first element is the export type: 0 copies, 1 shares, 2 and 3 write a
				// file, and 4 opens a document picker with no starting folder.
				int exportType = ((Integer)((Pair)value).first);
				ByteWriter bytes = ExportBookmarksPage.pendingData;
				String fileName = ExportBookmarksPage.pendingPath;
				ExportBookmarksPage page = (ExportBookmarksPage)getParent().getParent();
				if (exportType == 0 || exportType == 1)
				{
					// Only the first pos bytes of the buffer are decoded, using the platform
					// default charset.
					String configStr = new String(bytes.buf, 0, bytes.pos);
					ClipData data = ClipData.newPlainText(fileName, configStr);
					if (exportType == 0)
					{
						ClipboardManager clipboard = (ClipboardManager)AppRuntime.appContext
								.getSystemService(Context.CLIPBOARD_SERVICE);
						// Errors from setPrimaryClip are reported through DeviceUtils and do not
						// stop the toast or the dismiss below.
						try
						{
							clipboard.setPrimaryClip(data);
						}
						catch (Throwable e)
						{
							DeviceUtils.reportError(e);
						}
						AppRuntime.showToast(R.string.copied_to_the_clipboard, Toast.LENGTH_SHORT);
					}
					else
					{
						Intent share = new Intent(Intent.ACTION_SEND);
						share.putExtra(Intent.EXTRA_TEXT, configStr);
						share.setType("text/plain");
						share.setClipData(data);
						AppRuntime.startIntentSafely(Intent.createChooser(share, fileName));
					}
					page.adapter.dismiss();
				}
				else if (exportType == 2 || exportType == 3)
				{
					File file = resolveExportFile(this, exportType, fileName);
					if (exportType == 2)
						file.getParentFile().mkdirs();
					boolean isWriteSuccessful;
					// With legacy storage the file is written directly. A failure in open, write,
					// sync or close marks it failed, and close still runs after a failed write or
					// sync. Only success closes the dialog and broadcasts event 20.
					if (DeviceUtils.isLegacyStorage())
					{
						isWriteSuccessful = true;
						try
						{
							FileOutputStream os = new FileOutputStream(file);
							try
							{
								os.write(bytes.buf, 0, bytes.pos);
							}
							catch (IOException e)
							{
								isWriteSuccessful = false;
							}
							try
							{
								os.getFD().sync();
							}
							catch (IOException e)
							{
								isWriteSuccessful = false;
							}
							os.close();
						}
						catch (IOException e)
						{
							isWriteSuccessful = false;
						}
						AppRuntime.showToast(isWriteSuccessful ? R.string.file_written : R.string.file_write_failed, Toast.LENGTH_SHORT);

						if (isWriteSuccessful)
						{
							page.adapter.dismiss();
							DualPaneLayout.broadcastEvent(20, null);
						}
					}
					else
					{
						// Otherwise a create-document picker opens in the same folder. The folder
						// is split into a storage root and a relative path, and the initial URI's
						// document id is "primary" or the volume UUID, a colon, and that path, as
						// in primary:Books.
						String dirPath = file.getParent();

						Pair<StorageRoot, String> root = StorageRoot.resolvePath(dirPath);
						Intent intent = createDocumentIntent();
						intent.putExtra(Intent.EXTRA_TITLE, fileName);
						// The extra that shows all storage has a different name below Android 10.
						intent.putExtra(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? "android.content.extra.SHOW_ADVANCED"
								: "android.provider.extra.SHOW_ADVANCED", true);
						StorageVolume volume = root.first.volume;
						String path = (volume.isPrimary() ? "primary" : volume.getUuid()) + ":" + root.second;
						intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
								DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", path));
						mdmt.sabp.A activity = (mdmt.sabp.A)getContext();
						// The chosen document comes back to the activity with request code 0.
						activity.startActivityForResult(intent, 0);
					}
				}
				else if (exportType == 4)
				{
					Intent intent = createDocumentIntent();
					intent.putExtra(Intent.EXTRA_TITLE, fileName);
					intent.putExtra(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? "android.content.extra.SHOW_ADVANCED"
							: "android.provider.extra.SHOW_ADVANCED", true);
					mdmt.sabp.A activity = (mdmt.sabp.A)getContext();
					activity.startActivityForResult(intent, 0);
				}
				break;
		}
	}

	/** Returns null when no document picker is available below API 30. */
	public static Intent createDocumentIntent()
	{
		// The picker asks for an openable plain-text document. Below Android 10 it is pinned to
		// the system documents UI package, so resolution fails when that package is absent; from
		// Android 11 the intent is returned without resolving.
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/plain");

		int sdk = Build.VERSION.SDK_INT;
		if (sdk < Build.VERSION_CODES.Q)
			intent.setPackage("com.android.documentsui");

		return sdk >= Build.VERSION_CODES.R || intent.resolveActivity(AppRuntime.appContext.getPackageManager()) != null ? intent : null;
	}

	@Override
	public final void onPopupAttached(DividedList popup)
	{
		// Only bookmark rows get popup items; each item's id is its string id, which onSelected
		// matches.
		switch (type)
		{
			case 0:
				popup.addTextItem(R.string.mi_rename, R.string.mi_rename, true);
				popup.addTextItem(R.string.mi_delete, R.string.mi_delete, true);
				break;
		}
	}

	@Override
	public final void onSelected(int id)
	{
		switch (type)
		{
			case 0:
			{
				MethodEntry bookmark = (MethodEntry)currentValue;
				if (id == R.string.mi_rename)
				{
					// The bookmark is passed through the static StorageAccessPage.pendingBookmark
					// field, set before dialog 6 is shown.
					StorageAccessPage.pendingBookmark = bookmark;
					ManagedDialog.show(this, 6, null, null);
				}
				else if (id == R.string.mi_delete)
				{
					// Delete removes the entry from its owner, broadcasts event 1 with it and then
					// requests a save.
					bookmark.owner.removeEntry(bookmark);
					DualPaneLayout.broadcastEvent(1, bookmark);
					DatabaseSaver.requestSave(false);
				}
				break;
			}
		}
	}

	@Override
	public final void onBind(Object value)
	{
		switch (type)
		{
			case 0:
			{
				MethodEntry bookmark = (MethodEntry)value;
				Segment book = bookmark.owner;
				// The title's time is start divided by 1000 in integer math plus index: start
				// 65500 and index 30 give 65 + 30 = 95. The subtitle shows index alone followed by
				// the segment key. Both are assembled in the shared TextBuilder.smallBuilder just
				// before updateText is called for each view.
				int time = book.start / 1000;
				time += bookmark.index;
				TextBuilder tb = TextBuilder.smallBuilder;
				tb.appendClockTime(time);
				String label = bookmark.label;
				if (label != null)
				{
					tb.appendChar(' ');
					tb.appendString(label);
				}
				ScrollTextView titleView = this.titleView;
				ScrollTextView.updateText(titleView);

				tb.appendClockTime(bookmark.index);
				tb.appendChar(' ');
				tb.appendString(book.key);
				ScrollTextView subtitleView = this.subtitleView;
				ScrollTextView.updateText(subtitleView);
				break;
			}
			default:
			{
				Pair<Integer, String> data = (Pair< Integer, String>)value;
				titleView.setTextIfChanged(data.second);
				int targetType = data.first;
				String subtitle;
				// File targets show the storage's display name, a slash, and the path relative to
				// that storage root; other targets hide the subtitle.
				if (targetType == 2 || targetType == 3)
				{
					File file = resolveExportFile(this, targetType, ExportBookmarksPage.pendingPath);
					Pair<StorageRoot, String> nodeEntry = StorageRoot.resolvePath(file.getAbsolutePath());
					Pair<String, String> storageEntry = Pair.create(nodeEntry.first.getDisplayName(), nodeEntry.second);
					TextBuilder.smallBuilder.appendString(storageEntry.first);
					TextBuilder.smallBuilder.appendChar('/');
					TextBuilder.smallBuilder.appendString(storageEntry.second);
					subtitle = TextBuilder.smallBuilder.toStringAndReset();
				}
				else
					subtitle = null;

				ScrollTextView subtitleView = this.subtitleView;
				int visibility = subtitle == null ? View.GONE : View.VISIBLE;
				// Visibility and text are only set when they differ, to avoid needless relayouts.
				if (subtitleView.getVisibility() != visibility)
					subtitleView.setVisibility(visibility);
				if (subtitle != null)
					subtitleView.setTextIfChanged(subtitle);
				break;
			}
		}
	}
}
