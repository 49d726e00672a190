/*
 * Handles app-wide messages by their what code, and decides whether a media button press is passed
 * on to key handling. Its implicit constructor uses LooperHandler's no-argument one, so messages
 * run on the main looper. The static post helpers go through the shared instance field, which must
 * be set before they are used. dispatchMessage sends every message through processMessage and
 * reports any throwable, so a failing case never escapes the looper. Cases 15, 26 and 27 re-post
 * themselves to make periodic or coalesced work.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import mdmt.sabp.A;
import mdmt.sabp.R;

public final class MainMessageHandler extends LooperHandler
{
  public static MainMessageHandler instance;

  public final MessageQueue queue = Looper.myQueue();

  /**
   * Forwards a media button press when the key filter, an active activity or the playback session allow it.
   */
  public static void handleMediaKey(Intent intent)
  {
    if (intent != null) {
      KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
      // Events that isFirstKeyPress rejects are ignored entirely.
      if (event != null && DualPaneLayout.isFirstKeyPress(event)) {
        int keyCode = event.getKeyCode();

        // With flag 10 set, the key is handled at once, without checking activities or the
        // playback state.
        if (FlagOption.isFlagSet(10)) {
          DeviceUtils.handleKeyEvent(keyCode);
          return;
        }

        boolean forwardToDevice = false;
        A[] activities = A.instances;

        for (A activity : activities) {
          if (activity.active) {
            forwardToDevice = true;
            break;
          }
        }

        // If no activity is active, a session still lets the key through while playing, or while
        // not playing in any state but 0 or 40. For example, a stopped session in state 40 drops
        // the key.
        if (!forwardToDevice && PlaybackSession.current != null) {
          if (!PlaybackSession.playing) {
            int state = PlaybackSession.state;
            if (state != 0 && state != 40) {
              forwardToDevice = true;
            }
          } else {
            forwardToDevice = true;
          }
        }

        if (forwardToDevice) {
          DeviceUtils.handleKeyEvent(keyCode);
        }
      }
    }
  }

  /**
   * Both helpers throw NullPointerException if instance has not been assigned yet.
   */
  public static void postMessage(int what, Object obj)
  {
    instance.sendNow(what, 0, 0, obj);
  }

  public static void postWithArg(int arg1, Object obj)
  {
    instance.sendNow(1, arg1, 0, obj);
  }

  public final void processMessage(Message message)
  {
    int what = message.what;
    Object message_obj = message.obj;

    switch (what) {
      case 0: {
        // Refreshes only when no other what-0 message is queued, so a burst of posts results in a
        // single refresh, done by the last one.
        if (!hasMessages(0)) {
          PlaybackController.refresh();
        }

        return;
      }

      case 1: {
        DualPaneLayout.broadcastEvent(message.arg1, message_obj);
        break;
      }

      case 2: {
        // The obj is a two-element array holding the anchor view and then the bitmap; a null
        // bitmap shows the image viewer error toast instead of the cover pane.
        Object[] args = (Object[]) message_obj;
        View view = (View)args[0];
        Bitmap bitmap = (Bitmap)args[1];
        if (bitmap != null) {
          CoverView coverView = (CoverView) PanelBase.getPanel(5, view, true);
          coverView.coverSource = 1;
          coverView.cover = bitmap;
          DualPaneLayout layout = DualPaneLayout.fromView(coverView);
          layout.showPane(coverView, true);
          return;
        }

        AppRuntime.showToast(R.string.toast_img_viewer_error, Toast.LENGTH_LONG);
        return;
      }

      case 5: {
        PlaybackSession session = PlaybackSession.current;
        if (session != null) {
          int index = message.arg1;
          // A negative arg1 skips both the seek and the refresh.
          if (index >= 0) {
            session.seekToPreview(index);
            PlaybackController.refresh();
          }
        }
        return;
      }

      case 6: {
        AppRuntime.showToast(message.arg1, message.arg2);
        break;
      }

      case 7: {
        // The bands are stored even without a current book; they are only saved, sent to the
        // player and broadcast as event 3 when a book exists.
        int[] presets = EqualizerPanel.presetBands = (int[]) message_obj;

        if (PlaybackSession.currentBook != null) {
          EqualizerPanel.storeCurrentPreset(false);
          AudioPlayer.instance.enqueue(9, 0, 0, presets);
          DualPaneLayout.broadcastEvent(3, null);
        }
        return;
      }

      case 8: {
        CheckItem checkItem = (CheckItem) message_obj;
        checkItem.touchState |= 1;
        checkItem.invalidate();
        break;
      }

      case 10: {
        TrackView item = (TrackView) message_obj;
        // Stale updates are dropped: the item must still have a parent, its clickCount must equal
        // arg2, and the new state must differ from the current one.
        if (item.getParent() != null && item.clickCount == message.arg2 && item.state != message.arg1) {
          item.state = message.arg1;
          item.invalidate();
          View extraButton = item.thumb;
          if (extraButton != null) {
            extraButton.invalidate();
          }
        }
        return;
      }

      case 11: {
        DeviceUtils.dispatchPendingKey();
        return;
      }

      case 12:
      case 13: {
        // Case 13 works from a PathEntry2 and case 12 from a RecentEntry. Both drop it first, then
        // look the entry up by name and time in the queue player's items, reloading them once on a
        // miss.
        boolean isDelete = what == 13;

        // The obj holds the entry, then the TypeEntry that receives its data, in that order.
        Object[] entryAndBook = (Object[]) message_obj;
        Object first = entryAndBook[0];
        PathEntry2 entry;
        RecentEntry favEntry;
        if (isDelete) {
          entry = (PathEntry2) first;
          PathEntry2.registry.removeElement(entry, RecordComparator.bySize);
          favEntry = null;
        } else {
          favEntry = (RecentEntry) first;
          RecentEntry.pool.removeElement(favEntry, favEntry);
          entry = null;
        }

        TypeEntry currentBook = (TypeEntry) entryAndBook[1];
        TypeEntry.internEntry(currentBook);

        PlaybackSession session = PlaybackSession.current;
        if (session instanceof QueuePlayer) {
          QueuePlayer queuePlayer = (QueuePlayer) session;
          String entryFileName;
          long entrySize;

          if (isDelete) {
            entryFileName = entry.key;
            entrySize = entry.size;
          } else {
            entryFileName = favEntry.key;
            entrySize = favEntry.size;
          }

          Folder dirFile = queuePlayer.owner;
          // The entry is matched by key and size in the queue player's items; on a miss the
          // owner's entries are loaded once and searched again, and they replace the items only
          // when the load returns non-null.
          PathEntry2 subEntry = PathEntry2.find(queuePlayer.items, entryFileName, entrySize);
          if (subEntry == null) {
            PathEntry2[] loadedEntries = queuePlayer.owner.loadEntries();
            if (loadedEntries != null) {
              queuePlayer.items = loadedEntries;
            }
            if (loadedEntries == null) {
              subEntry = null;
            } else {
              subEntry = PathEntry2.find(loadedEntries, entryFileName, entrySize);
            }
          }

          if (subEntry != null) {
            currentBook.readFrom(subEntry);
            // If the match is the folder's current entry, its saved position is cleared and a new
            // PlaybackController2 starts with the current playing flag. Otherwise the folder
            // reloads its entries and event 16 is broadcast.
            if (subEntry == dirFile.currentEntry) {
              dirFile.currentEntry = null;
              dirFile.lastIndex = 0;
              dirFile.lastCount = 0;
              dirFile.lastTime = 0L;
              new PlaybackController2(currentBook, PlaybackSession.playing);
            } else {
              dirFile.loadEntries();
              DualPaneLayout.broadcastEvent(16, null);
            }
            // Handled through the queue, skip the fallback below
            isDelete = false;
          }
        }

        // Still true only for a delete that the queue path did not match, so this fallback never
        // runs for case 12; it works from the entry's own chapter folder.
        if (isDelete) {
          currentBook.readFrom(entry);
          Folder dirFile = (Folder) entry.chapter;
          if (dirFile != null) {
            if (dirFile.currentEntry == entry) {
              dirFile.currentEntry = null;
            }

            dirFile.lastIndex = 0;
            dirFile.lastCount = 0;
            dirFile.lastTime = 0L;
            if (dirFile == PlaybackSession.currentBook) {
              dirFile.loadEntries();
              DualPaneLayout.broadcastEvent(16, null);
            }
          }
        }

        // Both cases end by scheduling a what-27 message one second later, which broadcasts event
        // 20.
        sendDelayed(27, 0, 0, null, 1000);
        return;
      }

      case 15: {
        PlaybackSession session = (PlaybackSession) message_obj;
        // The chain continues only while this session stays current, re-posting itself every
        // 300000 ms (five minutes) and requesting a save only while playing. Once another session
        // replaces it, the chain stops.
        if (session == PlaybackSession.current) {
          if (PlaybackSession.playing) {
            DatabaseSaver.requestSave(false);
          }

          sendDelayed(15, 0, 0, session, 300000);
        }

        return;
      }

      case 16: {
        // The holder is stored for WarningDialog before dialog 8 is shown, anchored to the view in
        // the holder's second slot.
        WarningDialog.pendingDelete = (Holder) message_obj;
        View toShow = (View) WarningDialog.pendingDelete.second;
        ManagedDialog.show(toShow, 8, null, null);
        return;
      }

      case 18: {
        Object[] args = (Object[]) message_obj;
        PlaybackSession session = (PlaybackSession) args[0];
        session.nextBook = (Chapter)args[1];
        break;
      }

      case 19: {
        Object[] args = (Object[]) message_obj;
        PathEntry2[] entries = (PathEntry2[]) args[1];
        Folder dirFile = (Folder) args[0];
        dirFile.updateEntries(entries);
        break;
      }

      case 22: {
        // The deadline is cleared before acting, so a second what-22 message with no new deadline
        // does nothing.
        if (DeviceUtils.secondaryDeadline != 0L) {
          DeviceUtils.secondaryDeadline = 0L;
          if (PlaybackSession.isActive() && !DeviceUtils.secondaryRepeating) {
            PlaybackSession session = PlaybackSession.current;
            // Flag 9 selects state 3 instead of state 25.
            int state = FlagOption.isFlagSet(9) ? 3 : 25;
            session.onStateChange(state);
            TonePlayer.instance.post(0);
            SensorListener.register(session);
          }

          DeviceUtils.rescheduleNow();
        }

        break;
      }

      case 23: {
        // Unlike case 22, this case clears the interval and primary deadline with no precondition
        // and always reschedules.
        DeviceUtils.intervalMillis = 0L;
        DeviceUtils.primaryDeadline = 0L;

        if (PlaybackSession.isActive() && !DeviceUtils.primaryRepeating) {
          PlaybackSession session = PlaybackSession.current;
          session.onStateChange(25);
          TonePlayer.instance.post(0);
        }

        DeviceUtils.rescheduleNow();
        return;
      }

      case 24: {
        DeviceUtils.rescheduleTick(message.arg1 != 0, true);
        break;
      }

      case 25: {
        DeviceUtils.scheduledTime = 0L;
        if (!DeviceUtils.hasPendingTimer()) {
          DeviceUtils.refreshTimers();
        } else {
          DeviceUtils.scheduleQuietHoursCheck();
          DeviceUtils.rescheduleNow();
        }
        break;
      }

      case 26: {
        DialogBase2 page = (DialogBase2) message_obj;
        // The next poll is posted 200 ms out before refreshing, so an exception from
        // refreshResults is reported without stopping the polling; it stops once the adapter is no
        // longer showing.
        if (page.adapter.isShowing()) {
          instance.sendDelayed(26, 0, 0, page, 200);

          try {
            page.refreshResults();
          } catch (Exception e) {
            DeviceUtils.reportError(e);
          }
        }

        break;
      }

      case 27: {
        DualPaneLayout.broadcastEvent(20, null);
        // Any what-27 messages still queued are replaced by a single one a second later, so
        // repeated triggers collapse into one broadcast per second.
        if (hasMessages(27)) {
          removeMessages(27);
          sendDelayed(27, 0, 0, null, 1000);
        }

        return;
      }

      default:
        return;
    }
  }

  @Override
  public final void dispatchMessage(Message message)
  {
    try {
      processMessage(message);
    } catch (Throwable e) {
      DeviceUtils.reportError(e);
    }
  }
}
