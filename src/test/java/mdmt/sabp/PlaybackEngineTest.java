/*
 * Drives playback of a folder book as the UI does, checking it through the shared static state of
 * PlaybackSession and AudioPlayer. open launches the app, browses into storage, taps a file and
 * waits until playingFile holds; pauseHolds then pauses and shows that nothing moves for a while.
 * Every wait polls a condition with Start.until, so the tests rely on decoding going on by itself
 * while the test waits, and each test's timeouts bound how long that may take.
 */
package mdmt.sabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.AudioPlayer;
import unnamed.PlaybackSession;

/**
 * A folder book played through the session classes the UI drives: a tap on a file in the browser
 * opens it, the play button pauses (onStateChange) and resumes (replay), the seek bar seeks
 * (seekToPreview). Positions are read as the UI reads them (the book's position, the file's
 * offset) and as the decoder stamps its chunks (AudioPlayer.maxPosition).
 */
@RunWith(AppRunner.class)
public class PlaybackEngineTest {
    private static int stamp() {
        return AudioPlayer.instance.maxPosition;
    }

    /**
     * Requiring a positive stamp means a file that has just been selected does not count until its
     * first chunk has been decoded.
     */
    private static boolean playingFile(String name) {
        return PlaybackSession.playing && PlaybackSession.currentBookmark != null
                && name.equals(PlaybackSession.currentBookmark.key) && stamp() > 0;
    }

    private static PlaybackSession open(File dir, String name) {
        Start.launch(dir, true, null);
        Start.tap("Internal storage");
        // The one-second run lets the storage listing fill in before the file is tapped by name.
        Start.run(1);
        Start.tap(name);
        assertTrue(Start.until(() -> playingFile(name), 10));
        return PlaybackSession.current;
    }

    /** Pauses as the play button does, and sees neither the decoder nor the file's offset move. */
    private static void pauseHolds(PlaybackSession session) {
        session.onStateChange(30);
        assertFalse(PlaybackSession.playing);
        // The decoder's thread takes the pause (after the chunk it may be decoding) and the rewind's seek.
        assertTrue(Start.until(() -> Start.drained(AudioPlayer.instance), 10));
        // Once the queue has drained, half a second more lets any last chunk settle before
        // sampling; 1.5 s later, both values must be unchanged.
        Start.run(0.5);
        int held = stamp(), offset = PlaybackSession.currentBookmark.offset;
        Start.run(1.5);
        assertEquals(held, stamp());
        assertEquals(offset, PlaybackSession.currentBookmark.offset);
    }

    @Test
    public void folderOfTwoWavsPlaysPausesSeeksAndGoesOnToTheNextFile() throws Exception {
        File dir = Files.createTempDirectory("storage").toFile();
        Media.wav(new File(dir, "one.wav"), 5);
        Media.wav(new File(dir, "two.wav"), 2);
        PlaybackSession session = open(dir, "one.wav");
        // At least 1 s must have played, so that the pause has a position to hold.
        assertTrue(Start.until(() -> stamp() >= 1000 && PlaybackSession.currentBook.position >= 1000, 10));

        pauseHolds(session);
        session.seekToPreview(2000);
        // seekToPreview sets the file offset at once, before any decoding.
        assertEquals(2000, PlaybackSession.currentBookmark.offset);
        session.replay();
        assertTrue(Start.until(() -> stamp() > 0, 10));
        // The upper bound allows up to 2 s of playback between resuming and this check.
        assertTrue("decoding resumes at the seek target, not at " + stamp(), stamp() >= 2000 && stamp() < 4000);

        assertTrue(Start.until(() -> playingFile("two.wav"), 15));
        // The book position runs across files: 5000 ms of one.wav plus 1000 ms into two.wav
        // reaches 6000.
        assertTrue(Start.until(() -> PlaybackSession.currentBook.position >= 6000, 10));
    }

    @Test
    public void folderOfMp3sPlaysPausesAndEndsAfterTheLastFile() throws Exception {
        File dir = Files.createTempDirectory("storage").toFile();
        Media.mp3(new File(dir, "a.mp3"), new int[0]);
        Media.mp3(new File(dir, "b.mp3"), new int[0]);
        PlaybackSession session = open(dir, "a.mp3");
        assertTrue(Start.until(() -> stamp() >= 1500 && PlaybackSession.currentBookmark.offset >= 1000, 10));

        // The pause rewinds 2 s, which here seeks back to the file's start.
        pauseHolds(session);
        assertEquals(0, PlaybackSession.currentBookmark.offset);
        session.replay();
        assertTrue(Start.until(() -> stamp() > 0, 10));
        // The earlier wait required a stamp of at least 1500, so a smaller one shows that decoding
        // restarted earlier in the file.
        assertTrue("decoding resumes at the rewind's target, not at " + stamp(), stamp() < 1500);

        assertTrue(Start.until(() -> playingFile("b.mp3"), 15));
        // Once the last file ends, the session is cleared instead of moving on.
        assertTrue(Start.until(() -> PlaybackSession.current == null, 15));
        assertFalse(PlaybackSession.playing);
    }
}
