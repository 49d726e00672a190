package unnamed;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import mdmt.sabp.R;

public final class ReaderPage extends PanelBase {
	public final ObjectList items;
	public final ScrollableListView content;
	public ScrollTextView titleView;
	public final TabStripView toolbar;
	public final MenuIcon menuListener;

	public final ObjectList nodes;
	public PathNode currentNode;
	public boolean scrollToTop;

	public static final int NONE = 0;

	public ReaderPage(View parent) {
		super(parent, 5);

		ReaderContext ctx = new ReaderContext(this);
		items = ctx.items;
		var content = new ScrollableListView(ctx, this);
		this.content = content;

		var header = new ScrollTextView(this, 13.5f, -1);
		header.initScrollbars();
		header.setFocusable(false);
		var density = TouchableGroup.density;
		var padding = (int) (8 * density);
		header.setPadding(padding, padding, padding, padding);
		header.setTextColor(0xFFF3F3F3);
		header.setBackgroundColor(0xFF222222);
		addFullSizeView(header);
		titleView = header;

		var toolbar = new TabStripView(this);
		toolbar.createTab(AppRuntime.resources.getText(R.string.btn_recent_books), R.string.btn_recent_books, this);
		toolbar.addFullSizeView(new ToggleIconView(this, 0));
		var menuListener = new MenuIcon(this);
		toolbar.addFullSizeView(menuListener);
		addFullSizeView(toolbar);
		this.toolbar = toolbar;
		this.menuListener = menuListener;

		nodes = new ObjectList(PathNode.class, 16);
		var root = new PathNode(0);
		root.path = "/";
		root.label = "";
		root.hasChildren = true;
		nodes.add(root);
	}

	/*
	  Decompose path, adding new child nodes, or modifying existing ones;
	  returns the deepest node
	 */
	public final PathNode buildNodes(String path, boolean noSkip) {
		var list = nodes;
		// index 0 holds the root node
		var k = 1;
		var reset = false;
		for (int i = 2, j = 1, len = path.length(); i <= len; i++) {
			if (i == len || path.charAt(i) == '/') {
				var hasChildren = (noSkip || i != len);
				var label = path.substring(j, i);
				j = i + 1;
				if (k >= list.size) {
					// new node
					var newNode = new PathNode(k);
					newNode.path = path.substring(0, i);
					newNode.label = label;
					newNode.hasChildren = hasChildren;
					nodes.add(newNode);
				} else {
					// update changed nodes; from the first change on, paths and positions are reset
					var node = (PathNode) list.elements[k];
					if (!label.equals(node.label) || hasChildren != node.hasChildren) {
						node.label = label;
						node.hasChildren = hasChildren;
						reset = true;
					}
					if (reset) {
						node.path = path.substring(0, i);
						node.position = 0;
					}
				}
				k++;
			}
		}
		list.size = k;
		return ((PathNode) list.elements[k - 1]);
	}

	public final void showNode(PathNode node) {
		// show the path header for non-root nodes, hide it for the root
		var path = node.path;
		if (!path.equals("/")) {
			var name = path;
			var root = "";
			String shortestRoot = null;
			for (var r : StorageRoot.getRoots()) {
				if (!r.root) {
					var bookPath = r.path;
					if (name.startsWith(bookPath)) {
						root = name.equals(bookPath)? "" : name.substring(bookPath.length() + 1);
						if ((shortestRoot == null) || (root.length() <= shortestRoot.length())) {
							shortestRoot = root;
							path = r.getDisplayName();
						}
					}
				}
			}

			if (shortestRoot == null) {
				root = name.substring(1);
				path = "";
			} else {
				root = shortestRoot;
			}

			var elements = root.split("/");
			var elemCount = elements.length;

			var sb = TextBuilder.smallBuilder;
			if (root.length() != 0) {
				// show full path
				if (path.length() > 0) {
					sb.appendString(path);
					if (elemCount != 1) { sb.appendChar('/'); }
				} else if (elemCount == 1) {
					sb.appendChar('/');
				}

				var j = elemCount - 2;
				for (var i = 0; i <= j; i++) {
					sb.appendString(elements[i]);
					if (i != j) { sb.appendChar('/'); }
				}

				sb.appendChar('\n');
			}

			var pathSpanLimit = sb.position;
			if (root.length() == 0) {
				sb.appendString(path);
			} else {
				sb.appendString(elements[elemCount - 1]);
			}

			var spanEnd = sb.position;
			var title = sb.toStringAndReset();

			var spannable = SpannableString.valueOf(title);
			var titleView = this.titleView;
			if (pathSpanLimit > 0) {
				// use less prominent color for path
				spannable.setSpan(new ForegroundColorSpan(0xD0F3F3F3), 0, pathSpanLimit, 0);
			}
			spannable.setSpan(new RelativeSizeSpan(1.33f), pathSpanLimit, spanEnd, 0);

			titleView.setText(spannable, TextView.BufferType.NORMAL);
			titleView.forceLayout();

			if (titleView.getParent() == null) { addFullSizeView(titleView); }
			titleView.setScrollY(0);
			scrollToTop = true;
		} else {
			var titleView = this.titleView;
			if (titleView.getParent() != null) {
				removeView(titleView);
			}
		}

		var currentNode = this.currentNode;
		var content = this.content;
		if (currentNode == node) {
			content.saveScrollPosition();
			return;
		} else if (currentNode != null) {
			currentNode.position = content.getScrollPosition();
		}

		if (node.position == 0 && currentNode != null && currentNode.depth == node.depth + 1) {
			// moving up one level without a saved position: scroll near the entry just left
			var nodeLabel = currentNode.label;
			var nodeHasChildren = currentNode.hasChildren;
			var targetId = NONE;

			var items = (NavItem[]) this.items.elements;
			var count = this.items.size;
			for (var i = 0; i < count; i++) {
				var item = items[i];
				if (nodeLabel.equals(item.key)) {
					var matchedState = item.flags;
					var isCurrentPlaying = (nodeHasChildren)? matchedState == 2 || matchedState == 16 : matchedState == 32 || matchedState == 5 || matchedState == 67;
					if (isCurrentPlaying) {
						targetId = i;
						break;
					}
				}
			}

			node.position = Math.max(NONE, targetId - 1);
		}

		content.setPendingScroll(node.position);
		this.currentNode = node;
	}

	public final void openNode(PathNode targetNode) {
		var nodes = (PathNode[]) this.nodes.elements;
		var list = items;

		// walk up from the target until a level can be loaded
		for (var i = targetNode.depth; i >= 0; i--) {
			var node = nodes[i];
			targetNode = node;
			var errorId = NONE;
			list.size = NONE;

			var path = node.path;
			if (node.hasChildren) {
				errorId = DirectoryScanner.scanDirectory(list, path);
			} else {
				var name = node.label;
				var size = new File(path).length();
				var book = TypeEntry.find(size, name);
				if (book == null) {
					errorId = R.string.toast_inaccessible_book;
				} else {
					book.addTo(list);
				}
			}

			if (errorId == NONE) { break; }
		}

		showNode(targetNode);
	}

	public final void reloadCurrent() {
		var currentNode = this.currentNode;
		if (currentNode == null) { currentNode = ((PathNode[]) nodes.elements)[0]; }
		openNode(currentNode);
	}

	@Override
	public final DividedList createDecoration(MenuIcon owner) {
		var menu = new DividedList(this, owner, this);
		menu.addTextItem(R.string.mi_conf, R.string.mi_conf, true);
		var coverResid = (FlagOption.isFlagSet(7))? R.string.mi_hide_covers : R.string.mi_show_covers;
		menu.addTextItem(coverResid, coverResid, true);

		var elements = items.elements;
		for (int i = 0, len = items.size; i < len; i++) {
			if (elements[i] instanceof MethodEntry) {
				menu.addTextItem(R.string.export_bookmarks, R.string.export_bookmarks, true);
				break;
			}
		}

		return menu;
	}

	@Override
	public final void onSelected(int itemId) {
		if (itemId == R.string.mi_conf) {
			show(this, 6);
		} else if (itemId == R.string.mi_show_covers || itemId == R.string.mi_hide_covers) {
			var f = FlagOption.isFlagSet(7);
			FlagOption.setFlagAndSave(7, !f);
			reloadCurrent();
		} else if (itemId == R.string.export_bookmarks) {
			var exportEntries = items;
			var entries = exportEntries.elements;

			var export = BookmarkPanel.buildExportName(currentNode.label);
			var writer = new ByteWriter(2048);
			BookmarkPanel.writeExport(export, currentNode.path, writer);

			var buffer = TextBuilder.smallBuilder;
			for (int i = 0, len = exportEntries.size; i < len; i++) {
				if (!(entries[i] instanceof Segment)) { continue; }
				var entry = (Segment) entries[i];
				if (DeviceUtils.hasFlag(entry.flags, 256)) { continue; }

				var bookmarks = entry.bookmarks;
				var bkLen = (bookmarks != null)? bookmarks.length : 0;
				if (bkLen == 0) { continue; }
				MethodEntry.encodeAll(bookmarks, buffer);

				writer.writeUtf8(entry.key);
				writer.writeByte('\n');
				for (var j = 0; j < bkLen; j++) {
					var bookmark = bookmarks[j];
					if ("\u0001".equals(bookmark.label)) { continue; }
					writer.writeUtf8("• ");
					writer.writeUtf8(bookmark.key);
					writer.writeByte('\n');
				}

				writer.writeByte('\n');
			}

			ExportBookmarksPage.pendingPath = export;
			ExportBookmarksPage.pendingData = writer;
			ManagedDialog.show(this, 11, null, null);
		}
	}

	@Override
	public final void layoutChildren(int width, int height) {
		var offset = 0;
		var titleView = this.titleView;

		if (titleView.getParent() != null) {
			var maxHeight = (int) (TouchableGroup.density * 80f);
			offset = Math.min(titleView.getMeasuredHeight(), maxHeight);
			titleView.layout(0, 0, width, offset);
		}

		var content = this.content;
		TouchableGroup.layoutAt(content, 0, offset);
		offset = height;

		var toolbar = this.toolbar;
		offset -= toolbar.getMeasuredHeight();
		toolbar.layout(0, offset, toolbar.getMeasuredWidth(), height);
	}

	@Override
	public final void measureChildren(int width, int height, int widthSpec, int heightSpec) {
		var titleView = this.titleView;
		if (titleView.getParent() != null) {
			titleView.measure(widthSpec, MeasureSpec.UNSPECIFIED);
			var measuredHeight = titleView.getMeasuredHeight();

			var maxHeight = (int) (TouchableGroup.density * 80f);
			if (scrollToTop) {
				if (measuredHeight > maxHeight) {
					var scrollY = measuredHeight - maxHeight;
					titleView.setScrollY(scrollY);
					measuredHeight = maxHeight;
				}
				scrollToTop = false;
			}

			height -= Math.min(measuredHeight, maxHeight);
		}

		var density = TouchableGroup.density;
		var toolbarHeight = (int) (44 * density);
		var content = this.content;
		content.measure
			(widthSpec, height - toolbarHeight - (int)(4 * density) | MeasureSpec.EXACTLY);

		var toolbar = this.toolbar;
		toolbar.measure
			(width | MeasureSpec.EXACTLY, toolbarHeight | MeasureSpec.EXACTLY);
	}

	@Override
	public final void bindValue(int msg, Object args) {
		switch (msg) {
		case 8:
			MetadataLoader.nextGeneration(); break;
		case 24:case 13:
			reloadCurrent(); break;
		case 17:case 20:
			reloadCurrent(); break;
		case 25:
			menuListener.onTap(); break;
		case 0:case 1:
			reloadCurrent(); break;
		case 7:
			reloadCurrent(); break;
		case 21:
			if (DualPaneLayout.fromView(this).mode == 0) {
				DualPaneLayout.handleViewClick(this);
			} else {
				bindValue(20, null);
			}
			break;
		case 22:
			DualPaneLayout.handleViewClick(this);
			if (DualPaneLayout.fromView(this).mode != 0) {
				bindValue(20, null);
			}
			break;
		case 31:
			content.invalidateItem(args); break;
		case 29:
			var current = currentNode;
			var depth = current.depth;
			if (depth > 0) {
				var str = current.path;
				var target = depth - 1;

				// treat registered root directory as top level
				for (var root : StorageRoot.getRoots()) {
					if (root.path.equals(str)) {
						target = 0;
						break;
					}
				}

				openNode(((PathNode[]) nodes.elements)[target]);
			}
			break;
		case 12:
			reloadCurrent(); break;
		case 2: case 9:
		case 18:case 19:
			var item = content.findViewFor(args);
			if (item != null) { item.bind(args); }
			break;
		case 16:
			ListItemView.updateProgress(content); break;
		default:
			break;
		}
	}

	@Override
	public final boolean handleTouch(View v, MotionEvent e, int id) {
		if (!TabStripView.isTouchAllowed(v, e, id)) { return true; }
		if (v.getId() == R.string.btn_recent_books) { show(this, 2); }
		return false;
	}

	@Override
	public final void onRestore(Bundle state) {
		var path = state.getString("0");
		buildNodes(path, state.getBoolean("1"));
		var list = nodes;
		var len = list.size;
		var nodes = (PathNode[]) list.elements;

		var nodeIndex = state.getInt("2", 0);
		var position = state.getLongArray("3");

		for (var i = 0; i < len; i++) {
			nodes[i].position = position[i];
		}

		openNode(nodes[nodeIndex]);
	}

	@Override
	public final void onSave(Bundle state) {
		currentNode.position = content.getScrollPosition();
		var list = nodes;
		var nodes = (PathNode[]) list.elements;
		var len = list.size;
		var positions = new long[len];

		PathNode lastNode = null;
		for (var i = 0; i < len; i++) {
			lastNode = nodes[i];
			positions[i] = lastNode.position;
		}

		state.putString("0", lastNode.path);
		state.putBoolean("1", lastNode.hasChildren);

		state.putInt("2", currentNode.depth);
		state.putLongArray("3", positions);
	}
}
