package unnamed;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;

import mdmt.sabp.R;

public final class BookmarkPanel extends SingleItemPanel {
  public final ActionButton exportItem;
  public final ObjectList bookmarkList;
  public boolean positioned;

  public BookmarkPanel(View parent) {
    super(parent);
    this.title = AppRuntime.resources.getString(R.string.bookmarks);
    OptionAdapter adapter = new OptionAdapter(this, 0);
    this.bookmarkList = (ObjectList) adapter.items;
    ListView listView = this.itemHolder;
    listView.setAdapter(adapter);
    addFullSizeView(listView);
    this.exportItem = new ActionButton(R.string.export, this);
  }

  @Override
  public final void onActivate() {
    super.onActivate();
    this.positioned = false;
  }

  public static String buildExportName(String baseName) {
    TextBuilder b = TextBuilder.smallBuilder;
    b.appendResource(R.string.bookmarks);
    b.appendChar(' ');
    int nameLen = baseName.length();
    int totalLen = b.position + nameLen + 1 + 10 + 6 + 4;
    String trimmed = totalLen > 255 ? baseName.substring(0, nameLen - (totalLen - 255)) : baseName;
    b.appendString(trimmed);
    b.appendChar(' ');
    String dateStr = DateFormat.format("yyyy.MM.dd kk:mm", System.currentTimeMillis()).toString();
    if (dateStr != null) b.appendString(dateStr);
    else b.appendString("null");
    b.appendString(".txt");
    return b.toStringAndReset();
  }

  public static void writeExport(String filename, String bookTitle, ByteWriter w) {
    w.writeUtf8(filename.substring(0, filename.length() - 4));
    w.writeByte('\n');
    w.writeByte('(');
    w.writeUtf8(bookTitle);
    w.writeByte(')');
    w.writeByte('\n');
  }

  @Override
  public final void bindValue(int action, Object target) {
    ScrollableListView listView = this.itemHolder;
    switch (action) {
      case 7:
      case 0: {
        Segment[] segments = PlaybackSession.current.getItems();
        ObjectList list = this.bookmarkList;
        list.clear();
        for (Segment segment : segments) {
          if (segment.bookmarks != null) {
            MethodEntry[] entries = segment.bookmarks;
            MethodEntry.encodeAll(entries, TextBuilder.smallBuilder);
            MethodEntry.insertSorted(entries, list, false);
          }
        }
        if (this.positioned) {
          listView.saveScrollPosition();
          break;
        }
        int playbackPos = PlaybackSession.currentBook.position;
        Object[] entries = list.elements;
        int count = list.size;
        int firstVisibleIndex = 0;
        for (int i = 0; i < count; i++) {
          MethodEntry entry = (MethodEntry) entries[i];
          Segment segment = entry.owner;
          if (segment.start + entry.index * 1000 >= playbackPos) {
            firstVisibleIndex = i - 2;
            break;
          }
        }
        listView.setPendingScroll(Math.max(0, firstVisibleIndex));
        this.positioned = true;
        break;
      }
      case 1: {
        ObjectList list = this.bookmarkList;
        Object[] entries = list.elements;
        int count = list.size;
        for (int i = 0; i < count; i++) {
          if (entries[i] == target) {
            list.removeAt(i);
            break;
          }
        }
        listView.saveScrollPosition();
        break;
      }
      case 2: {
        TrackView host = listView.findViewFor(target);
        if (host != null) host.bind(target);
        break;
      }
      case 30: {
        if (target != this.exportItem) break;
        ObjectList list = this.bookmarkList;
        Object[] entries = list.elements;
        ByteWriter w = new ByteWriter(2048);
        int count = list.size;
        String filename = null;
        Segment currentSegment = null;
        for (int i = 0; i < count; i++) {
          MethodEntry entry = (MethodEntry) entries[i];
          Segment segment = entry.owner;
          if (segment != currentSegment) {
            if (currentSegment == null) {
              Chapter book = segment.chapter;
              filename = buildExportName(book.key);
              writeExport(filename, book.path, w);
            }
            w.writeByte('\n');
            w.writeUtf8(segment.key);
            w.writeByte('\n');
            currentSegment = segment;
          }
          if (!"\u0001".equals(entry.label)) {
            w.writeUtf8("\u2022 ");
            w.writeUtf8(entry.key);
            w.writeByte('\n');
          }
        }
        w.writeByte('\n');
        ExportBookmarksPage.pendingPath = filename;
        ExportBookmarksPage.pendingData = w;
        ManagedDialog.show(this, 11, null, null);
        break;
      }
    }
  }

  @Override
  public final void layoutChildren(int width, int height) {
    View list = this.itemHolder;
    TouchableGroup.layoutAt(list, 0, 0);
    TouchableGroup.layoutStretched(exportItem, list.getBottom(), 0, width);
  }

  @Override
  public final void measureChildren(int width, int height, int widthSpec, int heightSpec) {
    // export item is measured AT_MOST the width, the list takes the remaining height EXACTLY
    View item = this.exportItem;
    item.measure(width | View.MeasureSpec.AT_MOST, 0);
    int listHeight = height - item.getMeasuredHeight();
    this.itemHolder.measure(widthSpec, listHeight | View.MeasureSpec.EXACTLY);
  }
}
