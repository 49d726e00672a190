/*
 * Reads bytes at file offsets through one cached window: buffer[0] is the byte at bufferStart and
 * bufferLimit bytes are valid. Each fillBuffer call sets bufferPos to where the requested bytes
 * begin, so callers read it right after. matchNext, readInt and skip advance position; the other
 * readers take an offset and leave position alone. buffer must be assigned before the first read,
 * since fillBuffer takes its length.
 */
package unnamed;

import android.os.SystemClock;
import android.system.Os;

import java.io.FileDescriptor;

public final class FileBlockReader {
	public final FileDescriptor fd;
	public final long fileLength;

	public long bufferStart;
	public int bufferLimit;
	public byte[] buffer;
	public int bufferPos;

	public long mark;
	public long position;

	public FileBlockReader(FileDescriptor fd, long fileLen) {
		this.fd = fd;
		this.fileLength = fileLen;
	}

	public final boolean matchesAt(long off, String s, int i, int l) {
		byte[] buf = fillBuffer(l, off);
		int p = bufferPos;
		while (l > 0) {
			if (buf[p++] != s.charAt(i++)) {
				return false;
			}
			--l;
		}
		return true;
	}

	public final boolean matchNext(String s) {
		long pos = position;
		int l = s.length();
		boolean match = matchesAt(pos, s, 0, l);

		// position advances by the string length even when the bytes differ.
		position = (pos + l);
		return match;
	}

	// Returns a buffer holding l bytes of the file at off, starting at bufferPos;
	// on a miss it refills with a read padded up to a 4096-byte boundary.
	public final byte[] fillBuffer(int l, long off) {
		long bufStart = bufferStart;
		int bufLen = bufferLimit;
		byte[] buf = buffer;

		long curEnd = off + l;
		int relOff = (int) (off - bufStart);
		// A miss happens when the range starts before the window or runs past its end. Bytes from
		// relOff to the window's end are kept at the front, and only the rest is read.
		if (relOff < 0 || relOff + l > bufLen) {
			bufferPos = 0;
			int preserve = relOff > 0 ? bufLen - relOff : 0;
			if (preserve < 0)
				preserve = 0;
			long remainingInFile = fileLength - curEnd;
			if (remainingInFile < 0) {
				DeviceUtils.throwCachedError();
				throw null;
			}
			int count = l;
			// Example: l = 10 reads 4096 bytes; with only 100 bytes left after the range it reads
			// 110.
			int paddedSize = 4096 - (count % 4096);
			if (paddedSize > remainingInFile) {
				paddedSize = (int) remainingInFile;
			}
			count += paddedSize;
			if (count <= 0)
				count = l;
			int oldLen = buf.length;
			if (oldLen < count) {
				byte[] newBuf = new byte[count];
				if (preserve != 0) {
					System.arraycopy(buf, relOff, newBuf, 0, preserve);
				}
				buf = newBuf;
				buffer = newBuf;
			} else if (preserve != 0) {
				System.arraycopy(buf, relOff, buf, 0, preserve);
			}

			FileDescriptor fdLocal = fd;
			int totalRead = preserve;

			long start = SystemClock.uptimeMillis();
			// Exceptions from pread are retried until 3 seconds pass. A zero-byte read or the
			// timeout goes through DeviceUtils.throwCachedError, and the method never returns
			// normally.
			while (true) {
				int toRead = count - totalRead;
				long readStart = off + totalRead;
				int readCount;
				try {
					readCount = Os.pread(fdLocal, buf, totalRead, toRead, readStart);
				} catch (Throwable ex) {
					long dur = SystemClock.uptimeMillis() - start;
					if (dur > 3000) {
						DeviceUtils.throwCachedError();
						throw null;
					}
					continue;
				}
				if (readCount == 0) {
					DeviceUtils.throwCachedError();
					throw null;
				}
				if (readCount != -1) {
					totalRead += readCount;
					if (totalRead == count) {
						break;
					}
				}
			}
			bufferStart = off;
			bufferLimit = count;
		} else {
			bufferPos = relOff;
		}
		return buf;
	}

	// Big-endian 28-bit integer of four 7-bit bytes; 0 if any byte has its high bit set.
	public final int readVarInt(long pos) {
		byte[] buf = fillBuffer(4, pos);
		int p = bufferPos;
		int endOffset = p + 4;
		int value = 0;
		int shift = 21;
		do {
			// Example: bytes 01 00 00 7F give 2097152 + 127 = 2097279.
			int b = buf[p] & 255;
			++p;
			if (b < 128) {
				value = value | (b << shift);
				if (p == endOffset)
					return value;
				shift -= 7;
			} else {
				return 0;
			}
		} while (true);
	}

	public final long readInt() {
		long pos = position;
		byte[] buf = fillBuffer(4, pos);
		int p = bufferPos;
		int endOffset = p + 4;

		long value = 0;
		int shift = 24;
		do {
			// Example: bytes 00 00 01 02 give 258; the result is unsigned, up to 4294967295.
			value = value | ((buf[p] & 255L) << shift);
			++p;
			if (p == endOffset) {
				position = (pos + 4);
				return value;
			}
			shift -= 8;
		} while (true);
	}

	public final int readUnsignedByte(long pos) {
		byte[] buf = fillBuffer(1, pos);
		int value = buf[bufferPos];
		return (value & 255);
	}

	public final void skip(int by) {
		position = (position + by);
	}
}
