/*
 * Reads chapter markers from an ID3v2 tag through a FileBlockReader, walking frames from just
 * after the 10-byte tag header up to limit. getFrames finds each CHAP frame, skips its element id,
 * reads start and end times and requires an embedded TIT2 title, giving BookPart entries keyed by
 * title with the start time. readFrameSize decodes the size field for each tag version. A missing
 * or empty title, or a start time above Integer.MAX_VALUE, makes the whole result null instead of
 * a partial list.
 */
package unnamed;

import java.nio.charset.Charset;

public final class Id3ChapterReader extends MediaReader {

    /**
     * Tag end offset; the frame search stops once no further frame header fits before it.
     */
    public final long limit;

    public final int version;

    /**
     * 6 bytes for version 2 frame headers and 10 otherwise, as in the ID3v2 layouts.
     */
    public final int frameHeaderSize;

    public Id3ChapterReader(FileBlockReader reader, int version, long limit) {
        super(reader);
        this.limit = limit;
        this.version = version;
        this.frameHeaderSize = version == 2 ? 6 : 10;
    }

    @Override
    public final BookPart[] getFrames() {
        if (version == 2) {
            return null;
        }
        // mark is where the next search starts: 10 is the first byte after the tag header, and
        // each CHAP found moves mark to that frame's end, so each pass restarts there however far
        // title parsing read.
        FileBlockReader reader = source;
        reader.mark = 10L;
        ObjectList chapters = null;
        while (true) {
            reader.position = reader.mark;
            long end = limit;
            int headerSize = frameHeaderSize;
            FileBlockReader frames = source;
            int frameSize;

            // Find the next CHAP frame, skipping all others
            while (true) {
                // Any exception, a zero frame size or running out of room ends the search with
                // frameSize 0.
                notFound: {
                    boolean more;
                    try {
                        boolean hasChapter = frames.matchNext("CHAP");
                        frameSize = readFrameSize();
                        if (frameSize == 0) {
                            break notFound;
                        }
                        if (hasChapter) {
                            frames.mark = frames.position + frameSize;
                            break;
                        }
                        frames.skip(frameSize);
                        // A further frame is read only if its header starts before limit, e.g. at
                        // position 990 with a 10-byte header and limit 1000 the search ends.
                        more = frames.position + headerSize < end;
                    } catch (Throwable e) {
                        break notFound;
                    }
                    if (more) {
                        continue;
                    }
                }
                frameSize = 0;
                break;
            }

            // At the end of frames, the chapters gathered are returned unless
            // MediaReader.isInvalidLength rejects the count; none gives null.
            if (frameSize == 0) {
                if (chapters != null) {
                    if (MediaReader.isInvalidLength(chapters.size)) {
                        return null;
                    }
                    return (BookPart[]) chapters.toArray();
                }
                return null;
            }

            // Skip the null-terminated element id
            reader.skip(1);
            int ch;
            do {
                long mark = reader.position;
                ch = reader.readUnsignedByte(mark);
                reader.position = mark + 1L;
            } while (ch != 0);

            // Start time in milliseconds; above Integer.MAX_VALUE it could not fit the int field,
            // so the whole tag is rejected.
            long startTimeMs = reader.readInt();
            if (startTimeMs > Integer.MAX_VALUE) {
                return null;
            }

            // When end equals start nothing is added and the loop moves to the next CHAP.
            // Otherwise the 8 bytes of start and end offsets are skipped and a TIT2 subframe must
            // follow at once, or the result is null.
            if (reader.readInt() != startTimeMs) {
                reader.skip(8);
                if (!reader.matchNext("TIT2")) {
                    return null;
                }

                int titleSize = readFrameSize();
                FileBlockReader titleReader = source;
                long mark = titleReader.position;
                int encoding = titleReader.readUnsignedByte(mark);
                titleReader.position = mark + 1L;
                int stringLength = titleSize - 1;
                Charset charset;
                int terminatorSize;
                // Encoding byte 0 is ISO-8859-1, 1 UTF-16 with a byte-order mark and 2 UTF-16BE,
                // the last two with two-byte terminators; any other value, 3 included, uses
                // AppRuntime.charset.
                if (encoding != 0) {
                    if (encoding == 1) {
                        charset = Charset.forName("UTF-16");
                        terminatorSize = 2;
                    } else if (encoding != 2) {
                        charset = AppRuntime.charset;
                        terminatorSize = 1;
                    } else {
                        charset = Charset.forName("UTF-16BE");
                        terminatorSize = 2;
                    }
                } else {
                    charset = Charset.forName("ISO-8859-1");
                    terminatorSize = 1;
                }

                FileBlockReader fileReader = this.source;
                // A title size of 0 makes stringLength -1, which selects the scan.
                if (stringLength == -1) {
                    // Unknown size: scan for the string terminator
                    long start = fileReader.position;
                    long stop;
                    if (terminatorSize == 2) {
                        long offset = start;
                        scan: while (true) {
                            boolean zeroSeen = false;
                            while (true) {
                                stop = offset + 1L;
                                if (fileReader.readUnsignedByte(offset) != 0) {
                                    // The next code unit starts after this one's second byte.
                                    offset = zeroSeen ? stop : stop + 1L;
                                    break;
                                }
                                if (zeroSeen) {
                                    break scan;
                                }
                                offset = stop;
                                zeroSeen = true;
                            }
                        }
                    } else {
                        long offset = start;
                        while (true) {
                            stop = offset + 1L;
                            if (fileReader.readUnsignedByte(offset) == 0) {
                                break;
                            }
                            offset = stop;
                        }
                    }

                    long scanned = stop - start;
                    // stop lies just past the terminator, so for single-byte text "Ab" then 0
                    // gives scanned 3 and length 2; more than 131072 scanned bytes ends through
                    // throwCachedError.
                    if (scanned > 131072L) {
                        DeviceUtils.throwCachedError();
                        throw null;
                    }
                    stringLength = (int) scanned - terminatorSize;
                }

                String stringTag;
                // A zero length, or two UTF-16 bytes that can only be a byte-order mark, gives no
                // title. fillBuffer's array holds the bytes from bufferPos on.
                if (stringLength != 0 && (encoding != 1 || stringLength != 2)) {
                    long stringStart = fileReader.position;
                    byte[] buffer = fileReader.fillBuffer(stringLength, stringStart);
                    stringTag = new String(buffer, fileReader.bufferPos, stringLength, charset);
                    fileReader.position = stringStart + stringLength;
                    fileReader.skip(terminatorSize);
                } else {
                    fileReader.skip(stringLength + terminatorSize);
                    stringTag = null;
                }

                // An empty or missing title makes the whole result null; otherwise the chapter is
                // stored and the outer loop resumes at mark.
                if (stringTag != null && stringTag.length() != 0) {
                    if (chapters == null) {
                        // Made only once the first titled chapter appears, with room for 64.
                        chapters = new ObjectList(BookPart.class, 64);
                    }

                    BookPart chapter = new BookPart();
                    chapter.key = stringTag;
                    chapter.start = (int) startTimeMs;
                    chapters.add(chapter);
                    continue;
                }
                return null;
            }
        }
    }

    /**
     * Reads a frame's size field at the current position and leaves the reader past the rest of
     * the header.
     */
    public final int readFrameSize() {
        int version = this.version;
        FileBlockReader source = this.source;

        // Version 3: a four-byte size, then two flag bytes. A size above Integer.MAX_VALUE gives
        // 0, which getFrames treats as the end of frames.
        if (version == 3) {
            long size = source.readInt();
            if (size > Integer.MAX_VALUE) {
                return 0;
            }

            source.skip(2);
            return (int) size;

        } else if (version == 2) {
            long offset = source.position;
            byte[] bytes = source.fillBuffer(3, offset);
            int index = source.bufferPos;

            int a = (bytes[index] & 255) << 16;
            int b = (bytes[index + 1] & 255) << 8;
            int size = a | b | (bytes[index + 2] & 255);
            source.position = offset + 3;
            return size;

        } else {

            // Other versions: readVarInt decodes the size at offset, then the position moves past
            // four bytes and the two flag bytes.
            long offset = source.position;
            int size = source.readVarInt(offset);

            source.position = offset + 4;
            source.skip(2);

            return size;
        }
    }
}
