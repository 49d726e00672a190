/*
 * Playback session for one TypeEntry whose audio is split into BookPart items, each with an
 * absolute start, a length and a saved offset into the part. Positions here are absolute within
 * the entry; the current part is kept in owner.currentEntry and mirrored as
 * PlaybackSession.currentBookmark, and each part's offset serves as its resume point. Position
 * reports arrive through onCommand and updatePosition, which moves to another part when playback
 * leaves the current one, while the skip and seek methods compute absolute targets from the parts
 * and pass them to seekTo or setProgress.
 */
package unnamed;

public final class PlaybackController2 extends PlaybackSession {
    public final TypeEntry owner;
    public int lastPosition;
    /**
     * Static, so shared by all instances; it is true only while setProgress runs updatePosition.
     */
    public static boolean scrubbing;

    public PlaybackController2(TypeEntry item, boolean autoPlay) {
        super(item);
        this.owner = item;
        BookPart segment = (BookPart) item.currentEntry;
        // Without a current part, playback starts at the first part from its beginning.
        if (segment == null) {
            segment = item.items[0];
            segment.offset = 0;
        }

        item.currentEntry = segment;
        setCurrentBookmark(segment);
        int position = segment.start + segment.offset;
        String path = item.path;
        // Without autoPlay the path is only recorded and the session marked not playing.
        if (autoPlay) {
            this.open(path, position);
        } else {
            this.uri = path;
            setPlaying(false);
        }

        // lastPosition is the floor below which onCommand drops position reports.
        this.lastPosition = position;
        PlaybackController.refresh();
        TypeEntry.internEntry(item);
        DatabaseSaver.requestSave(false);
        DualPaneLayout.broadcastEvent(17, null);
    }

    public final void updatePosition(int position) {
        TypeEntry item = this.owner;
        // Positions at or beyond the entry length are ignored and no events are broadcast.
        if (position >= item.length) {
            return;
        }

        item.position = position;
        BookPart current = (BookPart) item.currentEntry;
        int delta = position - current.start;
        // Inside the current part only its offset changes.
        if (delta >= 0 && delta < current.length) {
            current.offset = delta;
        } else {
            // A jump within 10000 of the part's resume point counts as playing off its end and
            // clears the offset; a far jump keeps it. Example: start 0, length 60000, offset 59500
            // and position 60200 give distance 700, so the offset becomes 0.
            if (Math.abs(position - (current.start + current.offset)) < 10000) {
                current.offset = 0;
            }

            BookPart found = (BookPart) Segment.findAt(item.items, position);
            // No part covers the position: the position, entry length, part count and each part's
            // start and length go to DeviceUtils.reportError.
            if (found == null) {
                TextBuilder builder = TextBuilder.smallBuilder;
                builder.appendInt(position);
                builder.appendChar(' ');
                builder.appendInt(item.length);
                builder.appendChar('\n');
                int count = item.items.length;
                builder.appendInt(count);
                builder.appendChar('\n');

                int entry;
                for (entry = 0; entry < item.items.length; ++entry) {
                    BookPart part = item.items[entry];
                    builder.appendInt(part.start);
                    builder.appendChar(' ');
                    builder.appendInt(part.length);
                    builder.appendChar('\n');
                }

                DeviceUtils.reportError(builder.toStringAndReset());
            }

            Segment oldMarker = PlaybackSession.currentBookmark;
            // The previous bookmark loses its resume point unless it is the new part or reports
            // itself finished.
            if (oldMarker != null && oldMarker != found && !oldMarker.isFinished()) {
                oldMarker.offset = 0;
            }

            found.offset = position - found.start;
            // Outside a scrub, DeviceUtils.onTimeout can stop playback here with the same command
            // 3 and state 30 that playItem uses when pausing.
            if (!scrubbing && DeviceUtils.onTimeout(this)) {
                this.sendCommand(3, 0, 0);
                this.setPlaying(false);
                this.state = 30;
            }

            // DeviceUtils.enabled is true only during this setCurrentBookmark call, and only when
            // not scrubbing.
            DeviceUtils.enabled = !scrubbing;
            item.currentEntry = found;
            setCurrentBookmark(found);
            DeviceUtils.enabled = false;
            DualPaneLayout.broadcastEvent(12, null);
            PlaybackController.refresh();
        }

        // Event 16 goes out for every accepted position, event 12 only when the part changed.
        DualPaneLayout.broadcastEvent(16, null);
    }

    @Override
    public final void setProgress(int position) {
        // The static flag marks the seek as a scrub, so updatePosition skips the timeout pause.
        scrubbing = true;
        this.updatePosition(position);
        scrubbing = false;
    }

    @Override
    public final void onCommand(int type, int position, int seekSerial) {
        if (type == 0) {
            // Type 0 reports are dropped if they carry another seek serial or fall behind
            // lastPosition.
            if (seekSerial != this.seekSerial || position < this.lastPosition) {
                return;
            }

            this.updatePosition(position);
        } else if (type == 2) {
            // Type 2 clears the current part's resume point before moving on with playNext.
            PlaybackSession.currentBookmark.offset = 0;
            this.playNext();
        }

    }

    @Override
    public final boolean skipToNext() {
        TypeEntry item = this.owner;
        BookPart current = (BookPart) item.currentEntry;
        BookPart[] items = item.items;
        // BookPart serves as its own comparator to locate the current part in items.
        int next = ObjectList.binarySearch(items, items.length, current, current) + 1;
        items = item.items;
        boolean hasNext;
        if (next < items.length) {
            hasNext = true;
        } else {
            hasNext = false;
        }

        if (hasNext) {
            current = items[next];
            this.seekTo(current.start + current.offset);
        }

        return hasNext;
    }

    @Override
    public final boolean playPrevious() {
        TypeEntry item = this.owner;
        BookPart current = (BookPart) item.currentEntry;
        boolean hasPrevious = true;
        // More than 3000 into the part restarts it and still returns true; otherwise the previous
        // part resumes at its saved offset, and on the first part the part restarts and false is
        // returned.
        if (current.offset > 3000) {
            this.seekToPreview(0);
            this.lastPosition = current.start;
        } else {
            BookPart[] items = item.items;
            int prev = ObjectList.binarySearch(items, items.length, current, current);
            if (prev > 0) {
                hasPrevious = true;
            } else {
                hasPrevious = false;
            }

            if (hasPrevious) {
                current = item.items[prev - 1];
                this.seekTo(current.start + current.offset);
            } else {
                this.seekToPreview(0);
                this.lastPosition = current.start;
            }
        }

        return hasPrevious;
    }

    @Override
    public final void seekInBook(int position) {
        // Keeps the target at least 3000 before the entry end: length 10000 and a request of 9500
        // give 7000.
        int clamped = Math.min(position, Math.max(0, this.owner.length - 3000));
        // Progress goes to the native side only when nativeContext is set.
        if (this.nativeContext != 0L) {
            this.sendProgress(clamped);
        }

        // Set before setProgress so later reports behind the new target are dropped by onCommand.
        this.lastPosition = clamped;
        this.setProgress(clamped);
        PlaybackController.refresh();
    }

    @Override
    public final void seekInItem(int position) {
        BookPart current = (BookPart) this.owner.currentEntry;
        // Clamps to [0, length - 3000] within the part; a part shorter than 3000 seeks to its
        // start.
        position = Math.min(position, current.length - 3000);
        position = Math.max(0, position);
        this.seekTo(current.start + position);
    }

    @Override
    public final void playItem(Segment segment, boolean playing) {
        BookPart part = (BookPart) segment;
        this.seekTo(part.start + part.offset);
        // The play state is sent only when it changes; starting also increments requestId.
        if (playing != PlaybackSession.playing) {
            int command;
            if (playing) {
                command = 2;
                ++this.requestId;
            } else {
                command = 3;
            }

            this.sendCommand(command, 0, 0);
            this.setPlaying(playing);
            if (!playing) {
                this.state = 30;
            }
        }

        DualPaneLayout.broadcastEvent(12, null);
        PlaybackController.refresh();
        DatabaseSaver.requestSave(false);
    }

    @Override
    public final Chapter getOwner() {
        return this.owner;
    }

    @Override
    public final Segment[] getItems() {
        return this.owner.items;
    }
}
