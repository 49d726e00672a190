package mdmt.sabp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;


import unnamed.DualPaneLayout;
import unnamed.PermissionView;

@RunWith(AppRunner.class)
public class StartTest {
    @Test
    public void startListsTheStorageFolder() throws Exception {
        File dir = Files.createTempDirectory("storage").toFile();
        Media.wav(new File(dir, "one.wav"), 2);
        Media.wav(new File(dir, "two.wav"), 2);
        new File(dir, "sub").mkdir();
        Media.mp3(new File(dir, "sub/three.mp3"), new int[0]);
        A a = Start.launch(dir, true, null);
        assertTrue(a.contentView instanceof DualPaneLayout);
        Start.tap("Internal storage");
        Start.run(1);
        assertNotNull(Start.find("sub"));
        assertNotNull(Start.find("one.wav"));
        assertNotNull(Start.find("two.wav"));
    }

    @Test
    public void refusedPermissionShowsThePermissionScreen() throws Exception {
        A a = Start.launch(Files.createTempDirectory("storage").toFile(), false, null);
        assertTrue(a.contentView instanceof PermissionView);
        assertNotNull(Start.find(a.getString(R.string.grant_permission_in_settings)));
    }
}
