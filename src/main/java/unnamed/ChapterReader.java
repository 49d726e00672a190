/*
 * Reads a chapter list from an MP4 atom tree through the shared FileBlockReader and returns
 * BookPart entries, each with a title key and a start time in milliseconds. getFrames first looks
 * for a chpl atom under moov/udta and decodes its fixed-layout records. If there is none, it walks
 * the trak atoms in order, and for each track whose handler type is text it calls
 * readTextTrackSamples. That method builds start times from the stts durations and reads titles
 * from samples located through an stco table. findAtom and findAtomAt do every atom lookup; each
 * leaves the reader's position at the atom payload and its mark at the atom end, and the reads
 * that follow rely on both.
 */
package unnamed;

import android.os.SystemClock;

import java.nio.charset.Charset;

public final class ChapterReader extends MediaReader {
    public ChapterReader(final FileBlockReader reader) {
        super(reader);
    }

    /**
     * Once a chpl atom is found it is used exclusively and text tracks are never consulted.
     * Returns null when the chpl list is malformed or when no text track yields parts.
     */
    @Override
    public final BookPart[] getFrames() {
        final long startTime = SystemClock.uptimeMillis();
        // countedDepth -1 never equals a path depth, so the first match at every level is taken;
        // the three-second budget starts here.
        if (this.findAtom(0L, this.source.fileLength, -1, 0, 0, "moovudtachpl", startTime) != 0) {
            FileBlockReader reader = this.source;
            // Steps over five bytes at the start of the chpl payload so the next read is the
            // 32-bit entry count.
            reader.skip(5);
            long count = reader.readInt();
            // A count rejected by isInvalidLength yields null instead of sizing the array.
            if (!MediaReader.isInvalidLength(count)) {
                BookPart[] parts = new BookPart[(int) count];

                for (int index = 0; index < parts.length; ++index) {
                    // 64-bit big-endian start time
                    long position = reader.position;
                    // The loop folds 8 bytes from bufferPos, high byte first, so bytes 00 00 00 00
                    // 02 FA F0 80 give 50,000,000.
                    byte[] buffer = reader.fillBuffer(8, position);
                    int offset = reader.bufferPos;
                    long start = 0L;
                    for (int shift = 56; shift >= 0; shift -= 8) {
                        start |= (buffer[offset++] & 0xffL) << shift;
                    }

                    long lengthPosition = position + 8L;
                    reader.position = lengthPosition;
                    // A negative start means the top bit was set; the whole list is rejected
                    // instead of skipping the entry.
                    if (start < 0L) {
                        return null;
                    }

                    int length = reader.readUnsignedByte(lengthPosition);
                    long textStart = lengthPosition + 1L;
                    reader.position = textStart;
                    // Each title is a one-byte length, at most 255, followed by that many bytes;
                    // an empty title aborts the whole list.
                    if (length == 0) {
                        return null;
                    }

                    Charset charset;
                    // A first byte of 0xFE or 0xFF is taken as a UTF-16 byte-order mark, which the
                    // UTF-16 charset consumes to choose the byte order; anything else is decoded
                    // with the app-wide charset.
                    if (reader.readUnsignedByte(textStart) >= 254) {
                        charset = Charset.forName("UTF-16");
                    } else {
                        charset = AppRuntime.charset;
                    }

                    String title = new String(reader.fillBuffer(length, textStart), reader.bufferPos, length, charset);
                    reader.position = textStart + length;
                    // mark is the end of the chpl atom, set by findAtom. A title running
                    // past it is an error.
                    if (reader.position > reader.mark) {
                        DeviceUtils.throwCachedError();
                    }

                    BookPart part = new BookPart();
                    part.key = title;
                    // The start is divided by 10000 and truncated to int, so 50,000,000 becomes
                    // 5000.
                    part.start = (int) (start / 10000L);
                    parts[index] = part;
                }

                return parts;
            } else {
                return null;
            }
        } else {
            // No chpl atom, so each trak is tried by 0-based index; once the index passes the last
            // track, findAtomAt returns 0 and the loop ends with null.
            int trackIndex = 0;

            while (true) {
                FileBlockReader handlerReader;
                if (this.findAtomAt(trackIndex, "moovtrakmdiahdlr") != 0) {
                    handlerReader = this.source;
                    // Skips eight payload bytes so that matchNext tests the next four bytes, the
                    // handler type, against text.
                    handlerReader.skip(8);
                    if (handlerReader.matchNext("text")) {
                        BookPart[] parts = null;

                        // Any Throwable from reading this track is swallowed and treated like a
                        // null result, so the search moves on to the next track.
                        try {
                            parts = this.readTextTrackSamples(trackIndex);
                        } catch (Throwable ignored) {
                        }

                        if (parts != null) {
                            return parts;
                        }
                    }

                    ++trackIndex;
                    continue;
                }

                return null;
            }
        }
    }

    /**
     * Builds one BookPart per stts entry of the given trak. Starts accumulate the entry durations
     * converted to milliseconds, and titles come from length-prefixed text at the stco offsets, or
     * are numbered from 1 when that fails. Returns null when a header, table size or duration does
     * not fit the expected layout. Each findAtomAt call moves the shared reader, so every read
     * must directly follow its own lookup.
     */
    public final BookPart[] readTextTrackSamples(final int trackIndex) {
        FileBlockReader reader = this.source;
        int headerSize = this.findAtomAt(trackIndex, "moovtrakmdiamdhd");
        // An mdhd payload of 24 bytes has 32-bit times and one of 36 bytes has 64-bit times;
        // skipping 12 or 20 bytes lands on the 32-bit time scale, and any other size is rejected.
        if (headerSize == 24) {
            reader.skip(12);
        } else {
            if (headerSize != 36) {
                return null;
            }

            reader.skip(20);
        }

        long timeScale = reader.readInt();

        // A time scale of zero would divide by zero below; values above 65536 are rejected as
        // well.
        if (timeScale > 65536L || timeScale == 0L) {
            return null;
        }

        int sampleTableSize = this.findAtomAt(trackIndex, "moovtrakmdiaminfstblstts");
        // Fewer than 16 bytes leaves no room for the header plus even one entry.
        if (sampleTableSize < 16) {
            return null;
        }

        reader.skip(4);
        long entryCount = reader.readInt();
        if (MediaReader.isInvalidLength(entryCount)) {
            return null;
        }

        int count = (int) entryCount;
        // The stts payload must be exactly 8 header bytes plus 8 per entry, so 3 entries need 32
        // bytes.
        if (sampleTableSize != count * 8 + 8) {
            return null;
        }

        BookPart[] parts = new BookPart[count];
        int time = 0;

        for (int index = 0; index < count; ++index) {
            BookPart part = new BookPart();
            part.start = time;
            parts[index] = part;
            // Each entry's sample count is skipped, so every entry becomes exactly one part,
            // however many samples it covers.
            reader.skip(4);
            // Converts the entry duration to milliseconds: 90000 ticks at a time scale of 1000
            // give 90000 ms, and at 600 they give 150000 ms. A zero or oversized duration rejects
            // the whole track.
            long duration = reader.readInt() * 1000L / timeScale;
            if (duration == 0L || duration > Integer.MAX_VALUE) {
                return null;
            }

            time += (int) duration;
            // A negative total means the running start time passed Integer.MAX_VALUE.
            if (time < 0) {
                return null;
            }
        }

        // An stco payload holds 8 header bytes plus 4 per offset, so 3 parts need a 20-byte table.
        int chunkTableSize = count * 4 + 8;
        // look for a chunk offset table with one entry per sample, first in this track, then in any track
        boolean found = this.findAtomAt(trackIndex, "moovtrakmdiaminfstblstco") == chunkTableSize;
        if (!found) {
            for (int index = 0; ; ++index) {
                // Indexes run from 0 and stop at the first one with no stco; the first table of
                // the right size wins, whichever track it belongs to.
                int size = this.findAtomAt(index, "moovtrakmdiaminfstblstco");
                if (size == 0) {
                    break;
                }

                if (size == chunkTableSize) {
                    found = true;
                    break;
                }
            }
        }

        boolean titlesRead = false;
        if (found) {
            FileBlockReader offsetReader = this.source;
            // findAtomAt left the position at the stco payload; skipping eight bytes lands on the
            // first 32-bit offset.
            offsetReader.skip(8);
            long[] offsets = new long[count];

            for (int index = 0; index < count; ++index) {
                offsets[index] = offsetReader.readInt();
            }

            titlesRead = true;
            // titlesRead stays true unless a title is empty, which also stops the loop.
            for (int index = 0; index < count; ++index) {
                long offset = offsets[index];
                offsetReader.position = offset;
                byte[] lengthBytes = offsetReader.fillBuffer(2, offset);
                int bufferPos = offsetReader.bufferPos;
                int high = lengthBytes[bufferPos] & 0xff;
                // Two-byte big-endian length, so bytes 00 0C give 12.
                int length = lengthBytes[bufferPos + 1] & 0xff | high << 8;
                long textStart = offset + 2L;
                offsetReader.position = textStart;
                if (length == 0) {
                    titlesRead = false;
                    break;
                }

                Charset charset;
                // Same byte-order-mark test as for chpl titles.
                if (offsetReader.readUnsignedByte(textStart) >= 254) {
                    charset = Charset.forName("UTF-16");
                } else {
                    charset = AppRuntime.charset;
                }

                String title = new String(offsetReader.fillBuffer(length, textStart), offsetReader.bufferPos, length, charset);
                offsetReader.position = textStart + length;
                parts[index].key = title;
            }
        }

        // On failure every part is renamed by its position, which overwrites any titles set before
        // the empty one; the third part gets 3.
        if (!titlesRead) {
            for (int index = 0; index < count; ++index) {
                BookPart part = parts[index];
                part.key = Integer.toString(index + 1);
            }
        }

        return parts;
    }

    /**
     * Scans sibling atoms from offset for atomPath, four characters per level, and descends on a
     * match. Returns the payload size (length - 8), with position at the payload and mark
     * at the atom end. Returns 0 when not found or timed out. At countedDepth, the 0-based
     * wantedIndex-th match is used. startTime is shared by the whole recursion.
     */
    public final int findAtom(final long offset, final long maxOffset, final int countedDepth, final int wantedIndex, final int pathDepth, final String atomPath, final long startTime) {
        FileBlockReader fileBlockReader = this.source;
        long relativeOffset = 0L;
        int matchedAtomIndex = 0;

        // give up after three seconds
        while (SystemClock.uptimeMillis() - startTime <= 3000L) {
            long absoluteOffset = offset + relativeOffset;
            fileBlockReader.position = absoluteOffset;
            long atomLength = fileBlockReader.readInt();
            // A zero length word is stepped over four bytes at a time instead of being treated as
            // an atom.
            if (atomLength == 0L) {
                relativeOffset += 4L;
            } else {
                FileBlockReader nameReader = this.source;

                boolean isValidAtomName = true;
                for (int nameByteIndex = 0; nameByteIndex < 4; nameByteIndex++) {
                    long position = nameReader.position;
                    int unsignedByte = nameReader.readUnsignedByte(position);
                    nameReader.position = position + 1;

                    // Each of the four name bytes must lie in 65..122 or be 52 or 169; otherwise
                    // this offset is not taken as an atom start and the scan slides forward four
                    // bytes.
                    if (!((unsignedByte < 65 || unsignedByte > 122) && unsignedByte != 52 && unsignedByte != 169))
                        continue;

                    isValidAtomName = false;
                    break;
                }

                if (!isValidAtomName) {
                    relativeOffset += 4L;
                } else {
                    // The next sibling starts atomLength bytes on; an atom running past maxOffset
                    // ends the search.
                    relativeOffset += atomLength;
                    if (relativeOffset > maxOffset) {
                        return 0;
                    }

                    // Moves back over the four name bytes to compare them with this depth's slice
                    // of atomPath; at pathDepth 1 in moovtrakmdiahdlr that slice is trak.
                    fileBlockReader.skip(-4);
                    long nameStart = fileBlockReader.position;
                    int expectedNameOffset = pathDepth * 4;
                    boolean atomKeyMatches = fileBlockReader.matchesAt(nameStart, atomPath, expectedNameOffset, 4);
                    fileBlockReader.position = nameStart + 4;

                    if (atomKeyMatches) {
                        // Away from countedDepth the first match is taken. At countedDepth,
                        // earlier matches are counted and passed over until wantedIndex is
                        // reached, so wantedIndex 2 uses the third match.
                        boolean shouldReturnCurrentMatch =
                                pathDepth != countedDepth
                                        || matchedAtomIndex >= wantedIndex;

                        if (shouldReturnCurrentMatch) {
                            int nextAtomIndex = pathDepth + 1;

                            if (nextAtomIndex * 4 != atomPath.length()) {
                                // The child scan starts at this atom's payload and is bounded by
                                // this atom's length.
                                return findAtom(
                                        absoluteOffset + 8L,
                                        atomLength,
                                        countedDepth,
                                        wantedIndex,
                                        nextAtomIndex,
                                        atomPath,
                                        startTime
                                );
                            }

                            // Only the last path level reaches here; sizes of 16 MiB or more are
                            // refused with 0.
                            boolean isAtomSizeWithinLimit = atomLength < 16777216L;
                            if (!isAtomSizeWithinLimit) return 0;

                            // getFrames compares the reader position against this mark to catch
                            // reads past the atom.
                            fileBlockReader.mark = absoluteOffset + atomLength;

                            return (int) atomLength - 8;
                        }

                        matchedAtomIndex++;
                    }

                    // The search stops when fewer than 8 bytes remain before maxOffset for another
                    // atom header.
                    if (8L + relativeOffset < maxOffset) continue;

                    return 0;
                }
            }
        }

        return 0;
    }

    /**
     * Looks up atomPath and takes the index-th match, counted from 0, at depth 1; for paths
     * starting with moovtrak that selects a track. Each call gets a fresh three-second budget.
     */
    public final int findAtomAt(int index, String atom) {
        return findAtom(0L, this.source.fileLength, 1, index, 0, atom, SystemClock.uptimeMillis());
    }
}
