package unnamed;

import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;

/**
 * Reads parts of a media file through a file descriptor.
 */
public abstract class MediaReader {
  public final FileBlockReader source;

  public MediaReader(FileBlockReader source) {
    this.source = source;
  }

  /**
   * Opens the file and creates a reader for the given file type, or returns null if the file
   * cannot be read or has an unsupported format.
   */
  public static MediaReader createReader(String path, int type, byte[] buffer) {
    FileBlockReader source = openFile(path, buffer);
    if (source == null) return null;
    MediaReader reader;
    reader = null;
    try {
        // Type 15 takes the ID3 path; video types use ChapterReader; any other type gets no
        // reader.
        if (type == 15) {
          // An ID3v2 tag: the size read at offset 6 plus the 10-byte header.
          long metadataOffset = source.matchesAt(0, "ID3", 0, 3)
              ? source.readVarInt(6) + 10
              : 0;
          if (metadataOffset != 0) {
            int internalVersion = source.readUnsignedByte(3);
            // The major version byte at offset 3 must be 2, 3 or 4.
            if (internalVersion >= 2 && internalVersion <= 4) {
              reader = new Id3ChapterReader(source, internalVersion, metadataOffset);
            }
          }
        } else if (ExtensionComparator.isVideoType(type)) {
          reader = new ChapterReader(source);
        }
      } catch (Throwable t) {
          // Ignored if any candidate cannot be constructed.
    }
    // A created reader keeps the descriptor open; it is closed only when no reader results.
    if (reader != null) return reader;
    try {
      Os.close(source.fd);
    } catch (Throwable t) { }
    return null;
  }
  
  private static FileBlockReader openFile(String path, byte[] buffer) {
    try {
      final StructStat attributes = Os.stat(path);
      // Only regular files with at least one byte are opened.
      if (!OsConstants.S_ISREG(attributes.st_mode) || attributes.st_size < 1) {
        return null;
      }
      FileDescriptor fd = Os.open(path, OsConstants.O_RDONLY, 0);
      if (fd == null) return null;
      // Reuse the caller's buffer if it is large enough.
      int minimumBufferLength = 3 * 1024 * 2;
      if (buffer == null || buffer.length < minimumBufferLength) {
        buffer = new byte[minimumBufferLength];
      }
      FileBlockReader r = new FileBlockReader(fd, attributes.st_size);
      r.buffer = buffer;
      return r;

    } catch (Throwable ignored) {
      // The file cannot be opened.
    }
    return null;
  }

  public static boolean isInvalidLength(long length) {
    // Valid lengths are 2 to 300 inclusive.
    return length < 2 || length > 300;
  }

  public abstract BookPart[] getFrames();
}
