package CROSS.L17.utilities2;

import CROSS.global.Globals;

import javax.swing.JOptionPane;

/** Asks the user for a name for this computer, under which its backups are kept. */
public class SelectMachineName {

    /** The name entered, or null when the window is cancelled. */
    public String getMachineName() {
        String s = Globals.showInputDialog(null, null, "Please enter a name for this computer (for example \"Library PC\").\n"
                + "Your cloud backups are kept under this name.", "Name this computer", JOptionPane.QUESTION_MESSAGE, null, null, "");
        return s == null ? null : s.trim();
    }
}
