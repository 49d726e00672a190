package unnamed;

import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.service.media.MediaBrowserService;

import mdmt.sabp.AutoMediaService;

public final class PlaybackCallback extends MediaSession.Callback {
    @Override
    public final void onCustomAction(final String action, final Bundle extras) {
        final PlaybackSession session = PlaybackSession.current;
        if (session == null) {
            return;
        }

        final int command;
        switch (action.charAt(1) - 48) {
            case 0:
                command = -30;
                break;
            case 1:
                command = 8181;
                break;
            case 2:
                command = 30;
                break;
            default:
                return;
        }

        session.onKeyCommand(command);
    }

    @Override
    public final void onPause() {
        final PlaybackSession session = PlaybackSession.current;
        if (session != null && PlaybackSession.playing) {
            session.onKeyCommand(-32767);
        }
    }

    @Override
    public final void onPlay() {
        final PlaybackSession session = PlaybackSession.current;
        if (session == null) {
            return;
        }

        PlaybackController.instance.lastItem = null;
        if (!PlaybackSession.playing) {
            session.onKeyCommand(-32767);
        } else {
            PlaybackController.refresh();
        }
    }

    @Override
    public final void onPlayFromMediaId(final String mediaId, final Bundle extras) {
        String fileName = DirectoryScanner.getFileName(mediaId);
        Chapter book = Folder.findByPath(fileName);
        if (book == null) {
            book = TypeEntry.find(FileHandle.fileSize(mediaId), fileName);
        }

        if (book != null && book != PlaybackSession.currentBook) {
            book.open(true);
            DualPaneLayout.broadcastEvent(22, null);
            MediaBrowserService service = AutoMediaService.instance;
            if (service != null) {
                service.notifyChildrenChanged("\u0000");
            }

        }
    }

    @Override
    public final void onPlayFromSearch(final String query, final Bundle extras) {
        final PlaybackSession session = PlaybackSession.current;
        if (session == null) {
            return;
        }

        if (query.length() == 0) {
            this.onPlay();
        } else {
            final TextBuilder smallBuilder = TextBuilder.smallBuilder;
            final String wanted = smallBuilder.mapChars(query);
            final Segment[] books = session.getItems();
            int count = books.length;
            int bestIndex = -1;
            int bestGap = Integer.MAX_VALUE;
            for (int index = 0; index < count; ++index) {
                String title = smallBuilder.mapChars(books[index].getTitle());
                int wantedLength = wanted.length();
                int titleLength = title.length();
                int gap;
                if (wantedLength <= titleLength) {
                    int lastStart = titleLength - wantedLength;
                    gap = Integer.MAX_VALUE;
                    int start = 0;
                    // match the query as a subsequence from each start and keep the fewest skipped characters
                    while (true) {
                        char next = wanted.charAt(0);
                        int position = start;
                        int previous = -1;
                        int skipped = 0;
                        int matched = 0;

                        while (position < titleLength) {
                            if (title.charAt(position) != next) {
                                ++position;
                                continue;
                            }

                            if (previous != -1) {
                                skipped = position - previous - 1 + skipped;
                            }

                            if (matched == 0) {
                                start = position;
                            }

                            ++matched;
                            if (matched == wantedLength) {
                                break;
                            }

                            next = wanted.charAt(matched);
                            previous = position;
                            ++position;
                        }

                        ++start;
                        if (matched == wantedLength) {
                            gap = Math.min(gap, skipped);
                        }

                        if (gap == 0 || start > lastStart) {
                            break;
                        }
                    }
                } else {
                    gap = Integer.MAX_VALUE;
                }

                if (gap < bestGap) {
                    bestGap = gap;
                    bestIndex = index;
                }
            }

            if (bestIndex >= 0) {
                Segment best = books[bestIndex];
                if (best != PlaybackSession.currentBookmark) {
                    session.playItem(best, true);
                    return;
                }
            }

            this.onPlay();
        }
    }

    @Override
    public final void onSeekTo(final long value) {
        final int position = (int) value;
        if (position >= 0) {
            MainMessageHandler.instance.sendNow(5, position, 0, null);
        }
    }

    @Override
    public final void onSkipToNext() {
        final PlaybackSession session = PlaybackSession.current;
        if (session != null) {
            session.skipBy(7000, true);
        }
    }

    @Override
    public final void onSkipToPrevious() {
        final PlaybackSession session = PlaybackSession.current;
        if (session != null) {
            session.skipBy(-7000, true);
        }
    }

    @Override
    public final void onSkipToQueueItem(final long id) {
        final PlaybackSession session = PlaybackSession.current;
        if (session == null) {
            return;
        }

        final Segment[] books = session.getItems();
        final int bookIndex = (int) id & Integer.MAX_VALUE;
        if (bookIndex >= books.length) {
            return;
        }

        final Segment book = books[bookIndex];
        boolean isCurrent = false;
        if (book == PlaybackSession.currentBookmark) {
            isCurrent = true;
        }

        if ((id & Long.MIN_VALUE) != 0L) {
            if (!isCurrent) {
                session.setBookmark(book);
            }

        } else {
            if ((4611686018427387904L & id) != 0L) {
                final int entryIndex = (int) (id >> 32) & 255;
                MethodEntry[] entries = book.bookmarks;
                int entryCount;
                if (entries != null) {
                    entryCount = entries.length;
                } else {
                    entryCount = 0;
                }

                if (entryIndex >= entryCount) {
                    return;
                }

                final MethodEntry entry = entries[entryIndex];
                if ("\u0001".equals(entry.label)) {
                    entry.owner.removeEntry(entry);
                }

                if (isCurrent) {
                    session.seekToPreview(entry.index * 1000);
                } else {
                    book.offset = entry.index * 1000;
                    session.setBookmark(book);
                }

            }
        }
    }

    @Override
    public final boolean onMediaButtonEvent(final Intent event) {
        MainMessageHandler.handleMediaKey(event);
        return true;
    }
}
