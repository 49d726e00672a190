package unnamed;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

public final class FileWriterThread extends Thread {
   public boolean success; // true if writing was successful, false otherwise
   public Uri uri;
   public ByteWriter data;

   public FileWriterThread(final Uri destinationUri, final ByteWriter buffer) {
      this.uri = destinationUri;
      this.data = buffer;
   }

   @Override
   public final void run() {
      final ContentResolver resolver = AppRuntime.appContext.getContentResolver();
      final ByteWriter buffer = this.data;

      boolean success = false;
      // Only writing all pos bytes of buf counts as success; an IOException from opening or
      // writing leaves success false.
      try(final OutputStream stream = resolver.openOutputStream(this.uri)) {
         stream.write(buffer.buf, 0, buffer.pos);
         success = true;
      }
      catch(final IOException ignored) {
      }

      this.success = success;
      // The result goes back as event 33 with this thread as payload, so the receiver can match
      // it by its data buffer.
      MainMessageHandler.postWithArg(33, this);
   }
}
