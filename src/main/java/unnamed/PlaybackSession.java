/*
 * Base class for audio playback. It keeps the one live session and its book in static fields and
 * turns user actions into commands queued on AudioPlayer.instance, each tagged with the session's
 * uri. It handles incoming messages only when their obj is that same uri object and the session is
 * not finished. Starting a new session or reopening a file retires the previous native context.
 * Playing-state changes and position jumps keep the DeviceUtils timers in step. Subclasses supply
 * the item list, the owner, skipping and the actual seeking.
 */
package unnamed;

import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import libcore.io.Memory;

import mdmt.sabp.R;

public abstract class PlaybackSession extends LooperHandler {
  /**
   * The live session: set by the constructor and cleared by reset.
   */
  public static PlaybackSession current;
  public static Chapter currentBook;
  public static Segment currentBookmark;
  public static String currentPath;
  public static boolean playing;
  /**
   * Read by isInState. It is 0 after construction or reset, 30 after a playback error, 31 after
   * replay, 32 when a matching delayed message 6 arrives, and the given code after onStateChange.
   */
  public static int state;

  public boolean dirty;
  /**
   * Stamped on each progress command and written into the native context. Messages 4 and 5 act
   * only when their arg1 equals it. It wraps from 8388607 to 0, and open restarts it at 0.
   */
  public int seekSerial;
  /**
   * Nonzero keeps the message-5 poll going. Message 4 with the current serial sets it to 0 and
   * stops the poll.
   */
  public long lastTickTime;
  public final IntQueue positionHistory = new IntQueue(64, 512);
  public boolean finished;
  public String uri;
  /**
   * Incremented by each replay. A delayed message 6 counts only if its arg1 still equals this
   * value.
   */
  public int requestId;
  public Chapter nextBook;
  /**
   * Handle of the open native context, or 0 for none. Retiring a handle writes int 1 at its
   * address before the field is zeroed.
   */
  public long nativeContext;

  @Override
  public final void dispatchMessage(Message msg) {
    // Exceptions are reported rather than propagated out of the handler.
    try {
      processMessage(msg);
    } catch (Throwable e) {
      DeviceUtils.reportError(e);
    }
  }

  public PlaybackSession(Chapter book) {
    // Retires the previous session: its native context is flagged and dropped, and finished makes
    // it ignore any later messages.
    PlaybackSession prev = current;
    if (prev != null) {
      long ctx = prev.nativeContext;
      if (ctx != 0) {
        Memory.pokeInt(ctx, 1, false);
        prev.nativeContext = 0;
      }
      prev.finished = true;
    }
    current = this;
    currentBook = book;
    new LibraryScanner(this, book);
    currentPath = book.path;
    MainMessageHandler.instance.sendDelayed(15, 0, 0, this, 300000);
    // The speed is taken from MenuOption.values[16] only on the book's first start; later starts
    // keep the book's own speed.
    if (book.lastUsed == 0) {
      book.speed = MenuOption.values[16];
    }
    book.lastUsed = AppRuntime.currentEpochTicks();
    // A book without stored values copies them from whichever pool entry was used most recently.
    // It then zeroes each index nextEntry yields, starting from mark 0, until it returns a
    // negative number.
    if (book.values == null) {
      Chapter latest = Chapter.findLatest(Folder.pool);
      Chapter latest2 = Chapter.findLatest(TypeEntry.pool);
      // latest wins only with a strictly later last use (lastUsed); on a tie latest2 is used.
      Chapter best = (latest != null && (latest2 == null || latest.lastUsed > latest2.lastUsed)) ? latest : latest2;
      if (best != null) {
        book.values = best.values == null ? null : best.values.clone();
        try {
          int mark = 0;
          while (true) {
            mark = book.nextEntry(mark);
            if (mark < 0) break;
            book.values[0 + mark] = 0;
          }
        } catch (Throwable e) {
          DeviceUtils.reportError(e);
        }
      }
    }
    EqualizerPanel.storeCurrentPreset(false);
    state = 0;
  }

  /**
   * The DeviceUtils timers are touched only when the flag actually changes.
   */
  public static void setPlaying(boolean val) {
    boolean changed = playing != val;
    playing = val;
    if (!changed) return;
    int s = state;
    if (val) {
      if (!DeviceUtils.enabled) {
        long now = SystemClock.uptimeMillis();
        if (DeviceUtils.intervalMillis != 0) {
          // Resuming re-arms message 23 with the interval saved at pause. For example, a deadline
          // at 10000 paused at 7000 stores 3000, and resuming at 20000 sets the deadline to 23000.
          DeviceUtils.primaryDeadline = SystemClock.uptimeMillis() + DeviceUtils.intervalMillis;
          MainMessageHandler.instance.sendEmptyMessageAtTime(23, DeviceUtils.primaryDeadline);
        }
        // States 6 and 15 keep a pending secondary timer and reschedule it. Every other case
        // refreshes the timers from now.
        boolean stateChange = s == 6 || s == 15;
        if (stateChange && (DeviceUtils.secondaryDeadline != 0 || DeviceUtils.secondaryRepeating)) {
          DeviceUtils.rescheduleNow();
        } else {
          DeviceUtils.refreshTimersAt(now);
        }
      }
    } else {
      long now = SystemClock.uptimeMillis();
      if (DeviceUtils.intervalMillis != 0) {
        long remaining = DeviceUtils.primaryDeadline - now;
        // A deadline that has already passed resets the timers instead of saving a negative
        // remainder.
        if (remaining < 0) {
          DeviceUtils.resetTimers();
        } else {
          MainMessageHandler.instance.removeMessages(23);
          DeviceUtils.intervalMillis = remaining;
        }
      }
      boolean errorState = s == 6 || s == 15;
      // Pausing clears the secondary deadline and repeat flag unless the state is 6 or 15.
      if (!errorState) {
        DeviceUtils.secondaryDeadline = 0;
        DeviceUtils.secondaryRepeating = false;
        DeviceUtils.rescheduleNow();
      }
    }
  }

  public static void openFile(View source, File file, int pos) {
    String path = file.getPath();
    // A malformed UTF-16 path is reported, but handling continues.
    if (!TextBuilder.isWellFormedUtf16(path.length(), path)) {
      DeviceUtils.reportError(13, path);
    }
    if (!file.canRead()) return;
    boolean isDir = file.isDirectory();
    // A directory opens as a Folder, reusing one with the same name. If it cannot open, panel 1
    // shows the path's nodes instead.
    if (isDir) {
      String dirPath = file.getPath();
      Folder dir = Folder.findByPath(DirectoryScanner.getFileName(dirPath));
      if (dir == null) dir = new Folder(dirPath);
      else {
        dir.path = dirPath;
        dir.parentRef = null;
      }
      boolean result = dir.open(true);
      if (result) DualPaneLayout.handleViewClick(source);
      else {
        ReaderPage panel = (ReaderPage) PanelBase.getPanel(1, source, false);
        panel.showNode(panel.buildNodes(dirPath, new File(dirPath).isDirectory()));
        panel.refresh();
      }
      return;
    }
    // Paths shorter than 5 characters, or whose extension class is not 1, get a toast.
    if (path.length() < 5 || ExtensionComparator.INSTANCE.classifyExtension(path) != 1) {
      AppRuntime.showToast(R.string.intent_view_unsupported_file_type, Toast.LENGTH_LONG);
      return;
    }
    long fileLength = file.length();
    Chapter book = PlaybackSession.currentBook;
    String fileName = DirectoryScanner.getFileName(path);
    // A file already known by length and name reopens its entry. If that entry is the current
    // book, it is only clicked through.
    TypeEntry entry = TypeEntry.find(fileLength, fileName);
    if (entry != null) {
      if (entry != book && !entry.open(true)) {
        AppRuntime.showToast(R.string.toast_inaccessible_book, Toast.LENGTH_SHORT);
        return;
      }
      DualPaneLayout.handleViewClick(source);
      return;
    }
    String dirPath = DirectoryScanner.getParentPath(path);
    if (dirPath == null) DeviceUtils.reportError(29, path);
    File dirFile = new File(dirPath);
    if (!dirFile.isDirectory()) DeviceUtils.reportError(30, path);
    Folder dir = Folder.findByPath(DirectoryScanner.getFileName(dirPath));
    // When the file's folder is the book now playing, the live QueuePlayer jumps to the file and
    // resumes if paused. If that fails, the folder is reopened below.
    if (dir != null && dir == PlaybackSession.currentBook) {
      QueuePlayer player = (QueuePlayer) PlaybackSession.current;
      if (player.playById(source, fileName, fileLength, pos)) {
        if (!playing) player.replay();
        return;
      }
    }
    if (dir != null) {
      // A folder found by name under a different path gets the new path, and its stored positions
      // are zeroed.
      if (!dir.path.equals(dirPath)) {
        dir.path = dirPath;
        dir.parentRef = null;
        dir.lastPosition = 0;
        dir.position = 0;
        dir.length = 0;
      }
    } else {
      dir = new Folder(dirPath);
    }
    boolean result = dir.openBook(pos, fileLength, fileName);
    if (!result) AppRuntime.showToast(R.string.toast_inaccessible_dir, Toast.LENGTH_SHORT);
    DualPaneLayout.handleViewClick(source);
  }

  public static boolean isActive() {
    return current != null && playing;
  }

  public static boolean isInState(int targetState) {
    // True only while a session exists and is paused.
    return current != null && !playing && state == targetState;
  }

  /**
   * The wall-clock span is turned into book time by the speed factor. The method returns the book
   * time left in the segment at that point, converted back to wall time and floored to whole
   * seconds. It returns -1 when paused, when the book ends first or when no segment is found. For
   * example, at speed 0 with pos 10000 and span 5000, a segment starting at 12000 with length 8500
   * gives 8500 - 3000 = 5500, so the result is 5000.
   */
  public static int nextBookmarkTime(int remainingMs) {
    if (!isActive()) return -1;
    Chapter book = PlaybackSession.currentBook;
    int pos = book.position;
    int totalDur = book.length;
    int remaining = totalDur - pos;
    int speed = book.speed;
    if (speed != 0) {
      remainingMs = (int) (remainingMs * AudioPlayer.toPlaybackSpeed(speed));
    }
    if (remaining <= remainingMs) return -1;
    int targetPos = pos + remainingMs;
    Segment[] items = PlaybackSession.current.getItems();
    Segment segment = Segment.findAt(items, targetPos);
    if (segment == null) return -1;
    int segmentEnd = segment.length;
    int offsetInSegment = segmentEnd - (targetPos - segment.start);
    if (speed != 0) {
      offsetInSegment = (int) ((double) offsetInSegment / AudioPlayer.toPlaybackSpeed(speed));
    }
    return offsetInSegment - offsetInSegment % 1000;
  }

  public static void setCurrentBookmark(Segment nextBookmark) {
    Segment prev = PlaybackSession.currentBookmark;
    PlaybackSession.currentBookmark = nextBookmark;
    // The new segment is always stored. Timer work is skipped for null, for the same segment, or
    // while DeviceUtils.enabled is set.
    if (nextBookmark == null || prev == nextBookmark) return;
    PlaybackSession session = PlaybackSession.current;
    if (DeviceUtils.enabled) return;
    session.dirty = false;
    if (DeviceUtils.intervalMillis == 0 && DeviceUtils.primaryRepeating) {
      DeviceUtils.primaryRepeating = false;
    }
    DeviceUtils.refreshTimers();
    DeviceUtils.rescheduleNow();
  }

  public final void setSpeed(int level) {
    // The level is clamped to -10..50, so 70 becomes 50. After the speed command is sent, message
    // 0 is posted after 3000 ms and event 9 is broadcast.
    if (level < -10) level = -10;
    if (level > 50) level = 50;
    Chapter book = PlaybackSession.currentBook;
    book.speed = level;
    DeviceUtils.rescheduleNow();
    sendCommand(5, level, 0);
    MainMessageHandler.instance.sendDelayed(0, 0, 0, null, 3000);
    DualPaneLayout.broadcastEvent(9, book);
  }

  public final void replay() {
    // Does nothing while playing. A live native context only gets command 2. Otherwise the uri is
    // reopened at the resume point: the current entry's offset for a QueuePlayer, or the book
    // position otherwise, with negatives clamped to 0.
    if (playing) return;
    int pos;
    if (this.nativeContext != 0) {
      sendCommand(2, 0, 0);
      setPlaying(true);
    } else {
      String path = this.uri;
      Chapter book = PlaybackSession.currentBook;
      if (this instanceof QueuePlayer) {
        pos = book.currentEntry.offset;
      } else {
        pos = book.position;
      }
      if (pos < 0) {
        pos = 0;
      }
      open(path, pos);
    }
    PlaybackSession.state = 31;
    DualPaneLayout.broadcastEvent(15, null);
    DatabaseSaver.requestSave(false);
    PlaybackController.refresh();
    // This makes any message-6 timer armed before this replay stale.
    this.requestId++;
  }

  public final void processMessage(Message msg) {
    if (this.finished) return;
    // The check compares identity, not equals. Because open creates a fresh String, messages
    // tagged by an earlier open fail it.
    if (msg.obj != this.uri) return;
    int what = msg.what;
    int arg1 = msg.arg1;
    int arg2 = msg.arg2;
    switch (what) {
      case 3:
        // With arg1 1 the audio-track toast is shown. Otherwise the error toast names the current
        // bookmark's key for a QueuePlayer or the book's key. The session then stops with state 30
        // and drops its native handle.
        if (arg1 == 1) {
          AppRuntime.showToast(R.string.audio_track_failed, Toast.LENGTH_LONG);
        } else {
          String bookName = this instanceof QueuePlayer ? PlaybackSession.currentBookmark.key : PlaybackSession.currentBook.key;
          String toastText = AppRuntime.resources.getString(R.string.toast_playback_error, bookName);
          AppRuntime.showToastText(toastText, Toast.LENGTH_SHORT);
        }
        setPlaying(false);
        PlaybackSession.state = 30;
        this.nativeContext = 0;
        DualPaneLayout.broadcastEvent(15, null);
        PlaybackController.refresh();
        DatabaseSaver.requestSave(false);
        break;
      case 4:
        if (arg1 == this.seekSerial) {
          this.lastTickTime = 0;
        }
        break;
      case 5:
        // The poll broadcasts event 39 and re-posts itself every 100 ms while the serial is
        // current and lastTickTime is nonzero.
        if (arg1 == this.seekSerial) {
          DualPaneLayout.broadcastEvent(39, null);
          if (this.lastTickTime != 0) {
            sendDelayed(5, arg1, 0, this.uri, 100);
          }
        }
        break;
      case 6:
        if (this.requestId == arg1) {
          PlaybackSession.state = 32;
          PlaybackController.refresh();
        }
        break;
      default:
        onCommand(what, arg1, arg2);
    }
  }

  public final void playNext() {
    sendCommand(6, 0, 0);
    this.nativeContext = 0;
    boolean autoNext = FlagOption.isFlagSet(4);
    // Without flag 4 the session simply ends.
    if (!autoNext) {
      DeviceUtils.onTimeout(this);
      reset();
      return;
    }
    Chapter next = this.nextBook;
    boolean ok = DeviceUtils.onTimeout(this);
    // While this is true, the timer updates in setPlaying, seekTo and setCurrentBookmark are
    // skipped during the open of the next book. It is set back to false afterwards.
    DeviceUtils.enabled = true;
    if (next == null || !next.open(!ok)) {
      reset();
      AppRuntime.showToast(R.string.toast_next_book_not_found, Toast.LENGTH_SHORT);
    } else {
      // Once the next book opens, this session's owner is rewound to its start with no current
      // entry.
      Chapter owner = getOwner();
      owner.position = 0;
      owner.currentEntry = null;
    }
    DeviceUtils.enabled = false;
    DualPaneLayout.broadcastEvent(15, null);
  }

  public final void reset() {
    PlaybackSession prev = PlaybackSession.current;
    // A mismatch is reported as error 37, but the reset still clears all the static state.
    if (prev != this) DeviceUtils.reportError(37);
    Chapter owner = getOwner();
    owner.position = 0;
    owner.currentEntry = null;
    PlaybackSession.current = null;
    PlaybackSession.currentBook = null;
    PlaybackSession.currentBookmark = null;
    this.uri = null;
    this.nativeContext = 0;
    PlaybackSession.state = 0;
    setPlaying(false);
    this.finished = true;
    DualPaneLayout.broadcastEvent(13, null);
    DualPaneLayout.refreshAll();
    DatabaseSaver.requestSave(true);
    PlaybackController.refresh();
  }

  public final void onStateChange(int errorCode) {
    // Only acts while playing. It sends command 3, arms a delayed message 6 for certain codes (10
    // s, 30 s or 300 s), then pauses and rewinds by a code-specific amount.
    if (!playing) return;
    this.sendCommand(3, 0, 0);
    int timerDelay;
    switch (errorCode) {
      case 2:
      case 4:
      case 5:
      case 15:
        timerDelay = 10000;
        break;
      case 3:
        timerDelay = 30000;
        break;
      case 6:
        timerDelay = 300000;
        break;
      default:
        timerDelay = 0;
        break;
    }
    if (timerDelay != 0) this.sendDelayed(6, this.requestId, 0, this.uri, timerDelay);
    int seekOffset;
    switch (errorCode) {
      case 15:
        seekOffset = -1000;
        break;
      case 3:
      case 20:
        seekOffset = -3000;
        break;
      case 2:
      case 4:
      case 6:
      case 25:
      case 40:
        seekOffset = -5000;
        break;
      case 0:
      case 1:
      case 5:
      case 30:
        seekOffset = -2000;
        // Flag 11 shortens the rewind for codes 0, 1, 5 and 30 to 100 ms.
        if (FlagOption.isFlagSet(11)) seekOffset = -100;
        break;
      default:
        seekOffset = 0;
        break;
    }
    // The state must be set before setPlaying(false), because the pause branch reads it to decide
    // whether to keep the secondary timer for codes 6 and 15.
    PlaybackSession.state = errorCode;
    setPlaying(false);
    DualPaneLayout.broadcastEvent(15, null);
    if (seekOffset != 0) {
      boolean flag2 = FlagOption.isFlagSet(2);
      if (flag2) {
        int speed = PlaybackSession.currentBook.speed;
        if (speed != 0) {
          // With flag 2, the rewind scales by speed. For example, code 3 with a factor of 1.5
          // rewinds 4500 ms.
          seekOffset = (int) (seekOffset * AudioPlayer.toPlaybackSpeed(speed));
        }
      }
      this.skipBy(seekOffset, false);
    }
    PlaybackController.refresh();
    DatabaseSaver.requestSave(true);
  }

  public final void seekTo(int position) {
    // Seeks in book-wide time. seekToPreview does the same within the current item. Both refresh
    // the timers only while active and while DeviceUtils.enabled is unset.
    seekInBook(position);
    if (!DeviceUtils.enabled && isActive()) {
      DeviceUtils.refreshTimers();
      DeviceUtils.rescheduleNow();
    }
  }

  public final void seekToPreview(int position) {
    seekInItem(position);
    if (!DeviceUtils.enabled && isActive()) {
      DeviceUtils.refreshTimers();
      DeviceUtils.rescheduleNow();
    }
  }

  public final void sendProgress(int pos) {
    // Serial 8388607 wraps to 0. The serial is written at context + 4 before command 4 is sent
    // with pos clamped to at least 0. The poll then starts after 1000 ms.
    int serial = this.seekSerial == 8388607 ? 0 : this.seekSerial + 1;
    Memory.pokeInt(this.nativeContext + 4, serial, false);
    sendCommand(4, Math.max(0, pos), serial);
    this.seekSerial = serial;
    this.lastTickTime = SystemClock.elapsedRealtime();
    sendDelayed(5, serial, 0, this.uri, 1000);
  }

  /**
   * Returns false only when an interactive skip past the segment end finds no next item.
   */
  public final boolean skipBy(int delta, boolean interactive) {
    Chapter book = PlaybackSession.currentBook;
    Segment segment = book.currentEntry;
    int startOffset = segment.offset;
    int segmentEnd = segment.length;
    int newOffset = startOffset + delta;
    boolean canForward = true;
    // A skip that starts more than 3 s into the segment and lands before its start stops at the
    // start.
    if (startOffset > 3000 && newOffset < 0) {
      newOffset = 0;
    }
    if (newOffset > segmentEnd) {
      if (interactive) {
        canForward = skipToNext();
        if (canForward) segment.offset = 0;
      } else {
        // A non-interactive skip past the end lands 3 s before the end, unless playback is already
        // beyond that point.
        int maxOffset = segmentEnd - 3000;
        if (startOffset < maxOffset) seekToPreview(maxOffset);
      }
    } else if (newOffset < 0) {
      if (interactive) {
        // An interactive skip before the start seeks book-wide. For example, offset 2000 with
        // delta -5000 at book position 60000 seeks to 55000.
        int target = book.position + delta;
        seekTo(target >= 0 ? target : 0);
      } else {
        seekToPreview(0);
      }
    } else {
      seekToPreview(newOffset);
    }
    return canForward;
  }

  public final void open(String path, int offset) {
    long oldCtx = this.nativeContext;
    if (oldCtx != 0) {
      Memory.pokeInt(oldCtx, 1, false);
      this.nativeContext = 0;
    }
    Chapter book = PlaybackSession.currentBook;
    // A fresh String gives this open its own identity for the message filter.
    this.uri = new String(path);
    Holder info = new Holder();
    info.first = this.uri;
    info.second = EqualizerPanel.presetBands;
    info.third = this;
    info.firstInt = book.speed;
    info.secondInt = MenuOption.values[32];
    long ctx = n.N.ffmpeg_mk_ctx();
    info.longValue = ctx;
    boolean isQueuePlayer = this instanceof QueuePlayer;
    // Mode 1 is used for a QueuePlayer whose current bookmark lacks bit 0x20, and mode 3
    // otherwise.
    int mode = isQueuePlayer && (((PathEntry2) PlaybackSession.currentBookmark).state & 0x20) == 0 ? 1 : 3;
    AudioPlayer.instance.enqueue(1, offset, mode, info);
    this.nativeContext = ctx;
    this.seekSerial = 0;
    this.lastTickTime = SystemClock.elapsedRealtime();
    // Starts the message-5 poll with serial 0.
    sendDelayed(5, 0, 0, this.uri, 1000);
    setPlaying(true);
    setProgress(offset);
  }

  public final void onKeyCommand(int action) {
    int initialChapterPos = PlaybackSession.currentBook.position;
    boolean playbackStarted = false;
    switch (action) {
      case 8181:
        Segment bookmark = PlaybackSession.currentBookmark;
        int position = bookmark.offset;
        int bookmarkCount = bookmark.bookmarks == null ? 0 : bookmark.bookmarks.length;
        MethodEntry result = null;
        // A segment that already holds 300 bookmarks gets no new one, and a toast is shown
        // instead. Success saves, broadcasts event 0 and plays a tone.
        if (bookmarkCount < 300) {
          result = bookmark.createBookmark(position);
        }
        if (result != null) {
          DatabaseSaver.requestSave(false);
          result.clearSelection();
          DualPaneLayout.broadcastEvent(0, result);
        } else {
          AppRuntime.showToast(R.string.toast_too_many_bookmarks, Toast.LENGTH_SHORT);
        }
        if (result != null) {
          TonePlayer.instance.post(1);
        }
        break;
      case -32767:
      case -32765:
        if (playing) {
          // Code -32767 pauses with state 5 and -32765 with state 1. When paused, both codes
          // replay.
          int s = action == -32767 ? 5 : 1;
          onStateChange(s);
        } else {
          replay();
        }
        break;
      case -32768:
        playbackStarted = playPrevious();
        break;
      case -32766:
        break;
      case 32767:
        playbackStarted = skipToNext();
        break;
      default:
        // Any other action is a skip in seconds. For example, -10 becomes -10000 ms, scaled by
        // speed when flag 2 is set.
        int offset = action * 1000;
        boolean flag2 = FlagOption.isFlagSet(2);
        if (flag2) {
          int multiplier = PlaybackSession.currentBook.speed;
          if (multiplier != 0) {
            offset = (int) (offset * AudioPlayer.toPlaybackSpeed(multiplier));
          }
        }
        playbackStarted = skipBy(offset, true);
        break;
    }

    // After a successful move, the earlier book position is pushed. Event 10 is broadcast when the
    // push leaves exactly one entry.
    if (playbackStarted) {
      IntQueue stack = this.positionHistory;
      stack.push(initialChapterPos);
      int size = stack.size;
      if (size == 1) DualPaneLayout.broadcastEvent(10, null);
    }
  }

  public abstract void setProgress(int position);

  public abstract Chapter getOwner();

  public abstract Segment[] getItems();

  public abstract void onCommand(int what, int arg1, int arg2);

  public abstract boolean skipToNext();

  public abstract boolean playPrevious();

  public abstract void seekInBook(int offset);

  public abstract void seekInItem(int offset);

  /**
   * Queues the command tagged with the current uri.
   */
  public final void sendCommand(int what, int arg1, int arg2) {
    AudioPlayer.instance.enqueue(what, arg1, arg2, this.uri);
  }

  public final void setBookmark(Segment item) {
    // Switches items while keeping the current playing state.
    playItem(item, playing);
  }

  public abstract void playItem(Segment item, boolean play);
}
