/*
 * InputStream over a window of length bytes starting at fileOffset in the file descriptor fd.
 * Reads go into one fixed 32768-byte non-movable array, which is also the bitmap decoder's
 * temporary storage. Callers set fd, fileOffset and length before use. read accepts only that same
 * array as destination, because the data is written through the array's native address. Position,
 * mark and skip all work within the window.
 */
package unnamed;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.os.Build;

import dalvik.system.VMRuntime;

import n.N;

import java.io.IOException;
import java.io.InputStream;

public final class NativeBufferInputStream extends InputStream {
   public int position;
   public int length;
   public int markPosition;
   public final byte[] buffer;
   public final long bufferAddress;
   public final BitmapFactory.Options decodeOptions;
   public int fd;
   public long fileOffset;

   public NativeBufferInputStream() {
      final VMRuntime vm = AppRuntime.vmRuntime;
      // A non-movable array keeps a fixed address, so bufferAddress stays valid for native writes
      // into it.
      final byte[] buffer = (byte[]) vm.newNonMovableArray(byte.class, 32768);
      this.buffer = buffer;
      this.bufferAddress = vm.addressOf(buffer);

      final BitmapFactory.Options options = new BitmapFactory.Options();
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
      }
      // Giving the decoder this array as temp storage means it reads into the very array that read
      // requires as destination.
      options.inTempStorage = buffer;
      this.decodeOptions = options;
   }

   @Override
   public final int read() {
      DeviceUtils.reportError(24);
      return 0;
   }

   @Override
   public final int read(final byte[] destination, final int offset, final int count) throws IOException {
      if(destination != buffer) {
         throw new IOException();
      }

      final int remaining = this.length - this.position;
      if(remaining == 0) {
         return -1;
      }

      // Reads are clipped to what remains in the window; e.g. length 100, position 90 and count
      // 32768 read 10 bytes.
      final int readCount = Math.min(count, remaining);
      if(!(offset >= 0 && offset < destination.length && (destination.length - readCount) >= offset)) {
         // The report packs the clipped count into the high 16 bits and the offset into the low
         // bits.
         DeviceUtils.reportError(24, (readCount << 16) | offset);
      }

      final int position = this.position;

      final long destAddress = bufferAddress + offset;
      // Reads at fileOffset plus the current position; a nonzero result throws before position
      // moves, so a failed read consumes nothing.
      final int result = N.fd_read_exact(this.fd, destAddress, readCount, this.fileOffset + position);
      if(result != 0) {
         throw new IOException();
      }

      this.position = position + readCount;
      return readCount;
   }

   @Override
   public final boolean markSupported() {
      return true;
   }

   @Override
   public final long skip(final long count) {
      // Skipping never passes the window end; the int cast is safe because the minimum is at most
      // length - position.
      final int skipped = (int) Math.min(this.length - this.position, count);
      this.position += skipped;
      return skipped;
   }

   @Override
   public final int available() {
      return this.length - this.position;
   }

   @Override
   public final void reset() {
      this.position = Math.max(0, this.markPosition);
   }

   @Override
   public final void mark(final int readAheadLimit) {
      // readAheadLimit is unused: any mark stays valid until the next mark, since the whole window
      // can be re-read from the descriptor.
      this.markPosition = this.position;
   }
}
