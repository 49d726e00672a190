package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import mdmt.sabp.F;
import mdmt.sabp.R;

public final class ListItemView extends TwoLineItemView {
    public float progress;
    public final PanelBase owner;
    public final ObjectList items;

    public ListItemView(PanelBase owner, ObjectList items) {
        super(owner);
        this.owner = owner;
        this.items = items;
        this.attachThumb();
    }

    public static void updateProgress(ScrollableListView lv) {
        ListItemView iv;

        if(DualPaneLayout.fromView(lv).mode != 0) {
            return;
        }

        Chapter currentBook = PlaybackSession.currentBook;
        if((iv = (ListItemView)lv.findViewFor(currentBook)) != null) {
            iv.progress = (float)currentBook.position / currentBook.length;
            currentBook.describe(true);
            ScrollTextView.updateText(iv.subtitleView);
            iv.invalidate();
        }

        Segment seg = currentBook.currentEntry;
        if((iv = (ListItemView)lv.findViewFor(seg)) != null) {
            iv.progress = (float)seg.offset / seg.length;
            seg.describe();
            ScrollTextView.updateText(iv.subtitleView);
            iv.invalidate();
        }
    }

    public static void openFile(NavItem item) {
        String path = item.getLabel();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        int sdk = Build.VERSION.SDK_INT;
        Uri uri;
        if(sdk >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = F.buildContentUri("mdmt.sabp.F", path);
        } else {
            uri = Uri.fromFile(new File(path));
        }

        // the low nibble of the flags is the item kind
        int kind = item.flags & 0xf;
        String typeStr = kind != 3 && kind != 0 && kind != 1 ? "*/*" : "audio/*";
        if(kind == 6) {
            typeStr = "image/*";
        } else if(kind == 8) {
            int dot = path.lastIndexOf('.');
            if(dot > 1) {
                String ext = path.substring(dot + 1);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if(mime != null && !mime.equals("application/octet-stream")
                        && (sdk < Build.VERSION_CODES.O || !mime.equals("application/vnd.android.package-archive"))) {
                    // only use the specific type if some app can handle it
                    Intent probe = new Intent(intent);
                    probe.setDataAndType(uri, mime);
                    if(AppRuntime.appContext.getPackageManager().resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        typeStr = mime;
                    }
                }
            }
        }

        intent.setDataAndType(uri, typeStr);
        AppRuntime.startIntentSafely(Intent.createChooser(intent, item.key));
    }

    public final void handleItemSelect(NavItem sel) {
        Chapter currentBook = PlaybackSession.currentBook;
        int itemFlags = sel.flags;

        if(DeviceUtils.hasFlag(itemFlags, 128)) {
            Segment cur = (BookPart)sel;
            TypeEntry chapter = (TypeEntry)cur.chapter;
            if(chapter == currentBook) {
                PlaybackSession pb = PlaybackSession.current;
                boolean resume = PlaybackSession.playing;
                int position = PlaybackSession.currentBook.position;
                pb.positionHistory.push(position);
                if(pb.positionHistory.size == 1) {
                    DualPaneLayout.broadcastEvent(10, null);
                }
                pb.playItem(cur, resume);
                DualPaneLayout.broadcastEvent(21, null);
            } else {
                Segment active = chapter.currentEntry;
                if(active != cur && active != null && active.bookmarks == null) {
                    if(cur instanceof PathEntry2) {
                        PathEntry2.registry.removeElement(active, RecordComparator.bySize);
                    } else {
                        ((BookPart)active).offset = 0;
                    }
                }

                chapter.currentEntry = cur;
                if(chapter.open(true)) {
                    DualPaneLayout.broadcastEvent(22, null);
                } else {
                    AppRuntime.showToast(R.string.toast_inaccessible_book, Toast.LENGTH_SHORT);
                }
            }
            return;
        }

        if(itemFlags == 321) {
            PathEntry2 pe = (PathEntry2)sel;
            Folder book = (Folder)pe.chapter;
            String keyArg = pe.key;
            long sizeArg = pe.size;
            if(book.openBook(pe.offset, sizeArg, keyArg)) {
                DualPaneLayout.broadcastEvent(22, null);
            } else {
                AppRuntime.showToast(R.string.toast_inaccessible_book, Toast.LENGTH_SHORT);
            }
            return;
        }

        PanelBase panel = this.owner;
        if(panel instanceof RecentPage) {
            return;
        }

        PathNode pn = ((ReaderPage)panel).currentNode;
        Folder book = Folder.findByPath(pn.label);
        String name = pn.path;
        if(book == null) {
            book = new Folder(pn.path);
        } else if(!book.path.equals(name)) {
            book.path = name;
            book.parentRef = null;
            book.lastPosition = 0L;
            book.position = 0;
            book.length = 0;
        }

        long sizeArg;
        int key;
        String keyArg;
        if(itemFlags == 5) {
            RecentEntry re = (RecentEntry)sel;
            keyArg = re.key;
            sizeArg = re.size;
            key = 0;
        } else {
            PathEntry2 pe = (PathEntry2)sel;
            keyArg = pe.key;
            sizeArg = pe.size;
            key = pe.offset;
        }

        if(book == currentBook) {
            ((QueuePlayer)PlaybackSession.current).playById(this, keyArg, sizeArg, key);
            return;
        }

        if(book.openBook(key, sizeArg, keyArg)) {
            DualPaneLayout.broadcastEvent(22, null);
        } else {
            AppRuntime.showToast(R.string.toast_inaccessible_book, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        float density = TouchableGroup.density;
        getWidth();
        int bottom = getHeight() - (int)density - 1;
        float bottomF = bottom;
        float x0 = ((state & 0x60) != 0 ? 35.0F : 8.0F) * density;

        // progress bar under the text
        if(padding != 0) {
            float x2 = titleView.getRight();
            float x1 = progress * (x2 - x0) + x0;
            float y1 = bottomF - 10.0F * density;
            float y0 = y1 - density - density;
            canvas.drawRect(x0, y0, x1, y1, Palette.colorFillPaint(3));
            canvas.drawRect(x1, y0, x2, y1, Palette.colorFillPaint(12));
        }

        // cover picture between title and track views
        if(offset != 0.0F) {
            NavItem item = (NavItem)this.currentValue;
            int kind = item.flags & 0xf;
            Bitmap cover;
            if(kind == 0) {
                cover = (Bitmap)DeviceUtils.getReferent(((Chapter)item).parentRef);
            } else if(kind == 2) {
                cover = (Bitmap)DeviceUtils.getReferent(((DirectoryScanner)item).parentRef);
            } else {
                cover = null;
            }

            if(cover != null) {
                int size = (int)(TouchableGroup.density * 52.0F);
                int textRight = titleView.getRight();
                int trackLeft = thumb.getLeft();
                int top = bottom - size >>> 1;
                int bottom2 = bottom - top;
                int dx = trackLeft - textRight - cover.getWidth() >> 1;
                int dy = size - cover.getHeight() >> 1;
                if(dx >= 0 && dy >= 0) {
                    RectF rt = Palette.rect;
                    rt.set(textRight + dx, top + dy, trackLeft - dx, bottom2 - dy);
                    canvas.drawBitmap(cover, null, rt, null);
                }
            }
        }
    }

    @Override
    public final void onSelected(int selectedId) {
        NavItem item = (NavItem)this.currentValue;
        Chapter currentBook = PlaybackSession.currentBook;
        boolean enabled = item != currentBook && item != PlaybackSession.currentBookmark;
        int itemFlags = item.flags;
        int kind = itemFlags & 0xf;

        if(selectedId == R.string.mi_delete) {
            if(kind == 4) {
                MethodEntry me = (MethodEntry)item;
                me.owner.removeEntry(me);
                DualPaneLayout.broadcastEvent(1, me);
                DatabaseSaver.requestSave(false);
            } else {
                String label = item.getLabel();
                if(itemFlags != 16 && itemFlags != 2) {
                    DeleteDialog.deleteMediaFile(this, label);
                } else {
                    if(!StorageAccessPage.requestWriteAccess(this, label)) {
                        Bundle args = new Bundle(1);
                        args.putString("0", label);
                        ManagedDialog.show(this, 1, null, args);
                    }
                }
            }
            return;
        }

        if(selectedId == R.string.mi_reset_position) {
            if(enabled) {
                if(kind == 0) {
                    Chapter chapter = (Chapter)item;
                    chapter.position = 0;
                    chapter.currentEntry = null;
                    DualPaneLayout.broadcastEvent(20, null);
                } else {
                    Segment seg = (Segment)item;
                    int oldPos = seg.offset;
                    if(itemFlags == 67 && seg.bookmarks == null) {
                        PathEntry2.registry.removeElement(seg, RecordComparator.bySize);
                    }

                    seg.offset = 0;
                    DualPaneLayout.broadcastEvent(18, item);
                    if(kind == 1) {
                        Chapter chapter = seg.chapter;
                        if(chapter != null) {
                            chapter.position -= oldPos;
                            DualPaneLayout.broadcastEvent(18, chapter);
                        }
                    }
                }
            }
            return;
        }

        if(selectedId == R.string.mi_rename) {
            StorageAccessPage.pendingBookmark = (MethodEntry)item;
            ManagedDialog.show(this, 6, null, null);
            return;
        }

        if(selectedId == R.string.mi_forget) {
            if(enabled) {
                if(itemFlags == 16) {
                    Folder fo = (Folder)item;
                    Folder.pool.removeElement(fo, fo);
                } else if(itemFlags == 32) {
                    TypeEntry ty = (TypeEntry)item;
                    TypeEntry.pool.removeElement(ty, ty);
                }

                DualPaneLayout.broadcastEvent(20, null);
            }
            return;
        }

        if(selectedId == R.string.mi_add_bookmark) {
            StorageAccessPage.addBookmark(this);
            return;
        }

        if(selectedId == R.string.mi_delete_bookmarks) {
            Segment seg = (Segment)item;
            MethodEntry[] bookmarks = seg.bookmarks;
            seg.bookmarks = null;
            bookmarks[0].clearSelection();
            int len = bookmarks.length;
            for(int i = 0; i < len; i++) {
                DualPaneLayout.broadcastEvent(1, bookmarks[i]);
            }
            return;
        }

        if(selectedId == R.string.mi_open_with) {
            openFile(item);
        }
    }

    @Override
    public final void onValueChanged(Object value) {
        NavItem ni = (NavItem)value;
        boolean recent = owner instanceof RecentPage;
        int itemFlags = ni.flags;

        switch(itemFlags & 0xf) {

        case 0:
        case 2:
        case 7: {
            ReaderPage rpt = (ReaderPage)PanelBase.getPanel(1, this, false);
            ObjectList list = rpt.items;
            list.clear();

            boolean isDirectory = itemFlags != 32;
            String label;
            int error;
            if(isDirectory) {
                if(itemFlags == 16) {
                    label = ((Folder)ni).path;
                } else if(itemFlags == 7) {
                    label = ((PathEntry)ni).canonicalPath;
                } else {
                    label = ((DirectoryScanner)ni).path;
                }
                error = DirectoryScanner.scanDirectory(list, label);
            } else {
                TypeEntry ty = (TypeEntry)ni;
                label = ty.path;
                ty.addTo(list);
                error = 0;
            }

            if(error != 0) {
                AppRuntime.showToast(error, Toast.LENGTH_SHORT);
                rpt.reloadCurrent();
                return;
            }

            PathNode pnt = rpt.buildNodes(label, isDirectory);
            if(recent) {
                Chapter currentBook = PlaybackSession.currentBook;
                long offset;
                if(currentBook != null && pnt.path.equals(currentBook.path)) {
                    // select the entry just before the current bookmark
                    Segment bookmark = PlaybackSession.currentBookmark;
                    Object[] arr = list.elements;
                    int size = list.size;
                    int idx = 0;
                    while(true) {
                        if(idx >= size) {
                            idx = -1;
                            break;
                        }
                        if(arr[idx] == bookmark) {
                            break;
                        }
                        idx++;
                    }
                    int prev = idx - 1;
                    offset = prev >= 0 ? prev : 0;
                } else {
                    offset = 0L;
                }
                pnt.position = offset;
            }

            rpt.showNode(pnt);
            if(recent) {
                rpt.refresh();
            }
            return;
        }

        case 1:
        case 3:
        case 5:
            if(ni == PlaybackSession.currentBookmark) {
                DualPaneLayout.handleViewClick(this);
            } else {
                handleItemSelect(ni);
            }
            return;

        case 4: {
            MethodEntry me = (MethodEntry)ni;
            if("\u0001".equals(me.label)) {
                me.owner.removeEntry(me);
            }
            Segment seg = me.owner;
            int target = Math.min(me.index * 1000, seg.length);
            if(seg == PlaybackSession.currentBookmark) {
                PlaybackSession pb = PlaybackSession.current;
                int position = PlaybackSession.currentBook.position;
                pb.positionHistory.push(position);
                if(pb.positionHistory.size == 1) {
                    DualPaneLayout.broadcastEvent(10, null);
                }
                pb.seekTo(target);
                DualPaneLayout.handleViewClick(this);
                return;
            }
            seg.offset = target;
            handleItemSelect(seg);
            return;
        }

        case 6:
            new DeleteOrLoadTask(this, ((NamedEntry)ni).title);
            return;

        case 8:
            openFile(ni);
            return;

        default:
            return;
        }
    }

    @Override
    public final void onPopupAttached(DividedList list) {
        NavItem item = (NavItem)this.currentValue;
        int itemFlags = item.flags;
        Chapter currentBook = PlaybackSession.currentBook;

        boolean enabled = item != currentBook && item != PlaybackSession.currentBookmark;
        int itemPos;
        if(item instanceof Chapter) {
            itemPos = ((Chapter)item).position;
        } else if(item instanceof Segment) {
            itemPos = ((Segment)item).offset;
        } else {
            itemPos = 0;
        }

        switch(itemFlags) {

        case 2:
        case 7:
            list.addTextItem(R.string.mi_delete, R.string.mi_delete,
                    item instanceof DirectoryScanner ? DeleteDialog.isDeletableSdPath(((DirectoryScanner)item).path) : false);
            break;

        case 16:
        case 32: {
            Chapter ci = (Chapter)item;
            if(enabled && ci.currentEntry != null) {
                list.addTextItem(R.string.mi_reset_position, R.string.mi_reset_position, true);
            }

            if(itemFlags != 32 || !(owner instanceof ReaderPage)) {
                list.addTextItem(R.string.mi_forget, R.string.mi_forget, enabled);
            }

            boolean enabledDelete = itemFlags == 16 ? DeleteDialog.isDeletableSdPath(ci.path) : true;
            if(itemFlags == 32) {
                list.addTextItem(R.string.mi_open_with, R.string.mi_open_with, true);
            }

            list.addTextItem(R.string.mi_delete, R.string.mi_delete, enabledDelete);
            break;
        }

        case 67:
        case 321:
            if(enabled && itemPos > 0) {
                list.addTextItem(R.string.mi_reset_position, R.string.mi_reset_position, true);
            }

            if(itemFlags == 67) {
                if(!enabled) {
                    list.addTextItem(R.string.mi_add_bookmark, R.string.mi_add_bookmark, true);
                }

                if(((PathEntry2)item).bookmarks != null) {
                    list.addTextItem(R.string.mi_delete_bookmarks, R.string.mi_delete_bookmarks, true);
                }
            }

            list.addTextItem(R.string.mi_open_with, R.string.mi_open_with, true);
            list.addTextItem(R.string.mi_delete, R.string.mi_delete, true);
            break;

        case 131:
        case 385: {
            if(enabled && itemPos > 0) {
                list.addTextItem(R.string.mi_reset_position, R.string.mi_reset_position, true);
            }

            Segment bookPart = (BookPart)item;
            if(itemFlags == 131) {
                if(!enabled) {
                    list.addTextItem(R.string.mi_add_bookmark, R.string.mi_add_bookmark, true);
                }

                if(bookPart.bookmarks != null) {
                    list.addTextItem(R.string.mi_delete_bookmarks, R.string.mi_delete_bookmarks, true);
                }
            }

            // non-clickable line showing the part's offset
            TextBuilder sb = TextBuilder.smallBuilder;
            sb.appendResource(R.string.offset);
            sb.appendString(": ");
            sb.appendMillisAsClock(bookPart.start);
            String text = sb.toStringAndReset();
            TextView info = new CheckItem(0, list, false);
            info.setText(text, TextView.BufferType.NORMAL);
            list.addView(info);
            break;
        }

        case 4:
            list.addTextItem(R.string.mi_rename, R.string.mi_rename, true);
            list.addTextItem(R.string.mi_delete, R.string.mi_delete, true);
            break;

        case 5:
        case 6:
        case 8:
            list.addTextItem(R.string.mi_open_with, R.string.mi_open_with, true);
            list.addTextItem(R.string.mi_delete, R.string.mi_delete, true);
            break;

        default:
            break;
        }
    }

    @Override
    public final void onBind(Object value) {
        NavItem ite = (NavItem)value;
        boolean showProgress = DualPaneLayout.fromView(this).mode != 2;
        int newState = state;
        int itemFlags = ite.flags;
        int kind = itemFlags & 0xf;
        TextBuilder sb = TextBuilder.smallBuilder;
        float coverWidth = 0.0F;
        int titleColor = 3;
        int subtitleColor = 2;
        int total = -1;
        int progress = -1;

        switch(kind) {

        case 0: {
            Chapter chapter = (Chapter)ite;
            progress = chapter.position;
            if(chapter != PlaybackSession.currentBook) {
                showProgress = progress > 0;
            }

            if(showProgress) {
                total = chapter.length;
            } else {
                progress = -1;
            }

            chapter.describe(showProgress);
            if(FlagOption.isFlagSet(7)) {
                coverWidth = 66.0F;
            }
            titleColor = 1;
            break;
        }

        case 1:
        case 3: {
            Segment seg = (Segment)ite;
            int position = seg.offset;
            int length = seg.length;
            boolean current = seg == PlaybackSession.currentBookmark;
            if(!current) {
                showProgress = position > 0;
            }

            if(showProgress) {
                sb.appendMillisAsClock(position);
                sb.appendString(" / ");
                progress = position;
                total = length;
            }

            sb.appendMillisAsClock(length);
            if((itemFlags & 0x40) == 64) {
                PathEntry2 pe = (PathEntry2)seg;
                sb.appendString(", ");
                sb.appendScaledNumber(pe.size);
            }

            if(kind == 1) {
                newState |= 0x40;
            }

            if(current) {
                newState |= 4;
            }
            titleColor = 0;
            break;
        }

        case 2:
            if(FlagOption.isFlagSet(7)) {
                coverWidth = 66.0F;
            }
            titleColor = 1;
            break;

        case 4: {
            int idx = this.mark;
            ObjectList list = this.items;
            int size = list.size;
            boolean last;
            if(idx < size) {
                int next = idx + 1;
                last = next == size ? true : !(list.elements[next] instanceof MethodEntry);
            } else {
                last = false;
            }
            newState |= last ? 64 : 32;
            if(ite.key == null) {
                ((MethodEntry)ite).write(TextBuilder.largeBuilder);
            }
            titleColor = 0;
            break;
        }

        case 5: {
            RecentEntry re = (RecentEntry)ite;
            int position = re.length;
            if(position > 0) {
                sb.appendMillisAsClock(position);
                sb.appendString(", ");
                sb.appendScaledNumber(re.size);
            } else {
                sb.appendChar(' ');
            }
            titleColor = 0;
            break;
        }

        case 6:
            sb.appendScaledNumber(((NamedEntry)ite).size);
            titleColor = 0;
            break;

        case 7: {
            String str = ((PathEntry)ite).canonicalPath;
            Pair resolved = StorageRoot.resolvePath(str);
            Pair display = Pair.create(((StorageRoot)resolved.first).getDisplayName(), (String)resolved.second);
            String relPath = (String)display.second;
            if(relPath.length() != 0) {
                sb.appendString((String)display.first);
                sb.appendChar('/');
                sb.appendString(relPath);
            } else {
                sb.appendString(str);
            }
            titleColor = 1;
            break;
        }

        case 8:
            sb.appendScaledNumber(((TimedLabelItem)ite).size);
            subtitleColor = 3;
            break;

        default:
            titleColor = 0;
            break;
        }

        this.offset = coverWidth;
        ScrollTextView targetView = this.subtitleView;
        targetView.applyColor(subtitleColor);
        int visibility;
        if(sb.position == 0) {
            visibility = View.GONE;
        } else {
            ScrollTextView.updateText(targetView);
            visibility = View.VISIBLE;
        }

        if(targetView.getVisibility() != visibility) {
            targetView.setVisibility(visibility);
        }

        ScrollTextView title = this.titleView;
        title.applyColor(titleColor);
        title.setTextIfChanged(ite.key);

        int barSize = 0;
        if(total > 0) {
            this.progress = (float)progress / total;
            barSize = (int)(TouchableGroup.density * 10.0F);
        }

        padding = barSize;
        state = newState;
    }
}
