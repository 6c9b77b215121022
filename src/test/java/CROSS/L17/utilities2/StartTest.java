/*
 * Checks startup: after a fresh drive the program starts in this JVM, logs its ready balloon and
 * offers each of a fixed list of menu labels. A second test runs the restore option form through
 * its own main, checks its title and label, cancels it and expects a false status.
 */
package CROSS.L17.utilities2;

import static CROSS.L17.utilities2.TestDesktop.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;

import javax.swing.JFrame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 1: the program starts with its icon, its whole menu and the ready balloon; job 30. */
class StartTest {

    @BeforeAll
    static void drive() throws Exception {
        // Only the drive is prepared here; the program starts inside the first test so that its
        // ready balloon is what that test waits for.
        freshDrive();
    }

    @Test
    void startShowsTheIconItsMenuAndTheReadyBalloon() throws Exception {
        L17HelperTrayIcon.main(new String[] { "relaunch" });
        balloonSaying("is ready...!");
        for (String item : new String[] { "Open CROSS Library...", "Open CROSS Library...(no default database)",
                "Unused Accession # Report... (current database)", "Select Library 1.7 Replacement Reports...",
                "Combine Subjects, Publishers, Media Types...", "Disable auto-launch of Library 1.7 at startup",
                "Default Library 1.7 database NOT defined...", "Signal Library 1.7 (if Library 1.7 is \"hanging\")",
                "Grant required access for Limited Windows Accounts to Library 1.7 files and folders", "Re-install Library 1.7",
                "Capture snapshot of system...", "Disable Diagnostic Logging (not recommended",
                "Enable Extended Debug Detail (for Diagnostic Logging)", "Clear customer information and prompt for re-entry...",
                "Shutdown CROSS Library (including this icon)", "Silence popups for this session", "Check for Updates Now..." }) {
            // menuItem reopens and closes the menu for each label; a missing item fails with its
            // label as the message.
            assertNotNull(menuItem(item), item);
        }
    }

    @Test
    void theRestoreOptionFormShowsOnItsOwnAndCancels() throws Exception {
        SelectRestoreOption.main(new String[0]);
        // The form is located as the showing window that has a Cancel button.
        Window form = windowWithButton("Cancel");
        assertEquals("CROSS Library Cloud Restore...", ((JFrame) form).getTitle());
        assertTrue(text(form).contains("Select Machine (where Backup was made):"));
        // answer waits until the form has closed, so status is read after the cancel has been
        // handled.
        answer("Cancel");
        assertFalse(((SelectRestoreOption) form).status());
    }
}
