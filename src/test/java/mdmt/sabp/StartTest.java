/*
 * Checks the two ways the app opens. With permission granted it shows DualPaneLayout, and after
 * the storage volume is tapped it lists the folder's files and subfolder. With permission refused
 * it shows PermissionView, and once the permission is granted afterwards, a tap on its prompt
 * leads to a single A showing DualPaneLayout.
 */
package mdmt.sabp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;


import unnamed.DualPaneLayout;
import unnamed.PermissionView;

@RunWith(AppRunner.class)
public class StartTest {
    @Test
    public void startListsTheStorageFolder() throws Exception {
        File dir = Files.createTempDirectory("storage").toFile();
        // Two WAV files and an MP3 in a subfolder, so the listing must show both files and a
        // folder entry.
        Media.wav(new File(dir, "one.wav"), 2);
        Media.wav(new File(dir, "two.wav"), 2);
        new File(dir, "sub").mkdir();
        Media.mp3(new File(dir, "sub/three.mp3"), new int[0]);
        A a = Start.launch(dir, true, null);
        assertTrue(a.contentView instanceof DualPaneLayout);
        Start.tap("Internal storage");
        // One second lets the listing load before the names are looked up.
        Start.run(1);
        assertNotNull(Start.find("sub"));
        assertNotNull(Start.find("one.wav"));
        assertNotNull(Start.find("two.wav"));
    }

    @Test
    public void refusedPermissionShowsThePermissionScreen() throws Exception {
        A a = Start.launch(Files.createTempDirectory("storage").toFile(), false, null);
        assertTrue(a.contentView instanceof PermissionView);
        View prompt = Start.find(a.getString(R.string.grant_permission_in_settings));
        assertNotNull(prompt);
        // Granted in the settings page, then one tap on the prompt opens the main window.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(shadowOf(a).getLastRequestedPermission().requestedPermissions);
        Start.tap(prompt);
        // The check requires exactly one A in instances and reads that one, rather than a, for its
        // content view.
        assertTrue(Start.until(() -> A.instances.length == 1 && A.instances[0].contentView instanceof DualPaneLayout, 5));
        assertNotNull(Start.find(A.instances[0].contentView, "Internal storage"));
    }
}
