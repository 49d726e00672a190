/*
 * Builds a stream index from native code on a background thread, using context, streamIndex and
 * fileSize. When the index is ready, it hands itself to AudioPlayer as event 7. The native context
 * is freed under this object's lock, and context is reset to 0 so that other threads can tell it
 * is gone. The result buffer ends with an int trailer, which is stored as resultSize.
 */
package unnamed;

import android.os.Process;

import n.N;

public final class EncodeThread extends Thread {

	public EncodeThread() {
		super("");
	}

	public long   context, fileSize;
	public int    streamIndex, resultSize;
	public byte[] buffer;
	public ByteWriter result;

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		final ByteWriter info = new ByteWriter(4000, 0);
		info.ensureCapacity(8);
		// Reserves 8 bytes ahead of the native output.
		info.pos += 8;
		final long context = this.context;
		final long streamInfo = N.ffmpeg_mk_stream_index(context, streamIndex, info.address, fileSize);
		synchronized (this) {
			N.ffmpeg_free_ctx(context, true);
			this.context = 0L;
		}
		if (streamInfo == 0L) return;
		int pos = info.readPos;
		info.readPos = pos + 4;
		// Size of the native result
		final int size = AppRuntime.unsafe.getInt(info.buf, ByteWriter.baseOffset + pos);
		info.reset();
		// Make sure we alloc enough space to contain the result
		info.ensureCapacity(size);
		N.mem_copy(info.address, streamInfo, size, true);
		// The last 4 bytes of the copied result hold resultSize; pos is set so the writer's
		// content stops just before that trailer.
		pos = size - 4;
		info.readPos = pos + 4;
		this.resultSize = AppRuntime.unsafe.getInt(info.buf, ByteWriter.baseOffset + pos);
		info.pos = pos;
		this.result = info;
		AudioPlayer.instance.enqueue(7, 0, 0, this);
	}
}
