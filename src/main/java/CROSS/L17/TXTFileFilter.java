/*
 * Swing file-chooser filter that shows folders and files whose names end in .TXT, in any letter
 * case.
 */
package CROSS.L17;

import javax.swing.filechooser.FileFilter;

/** Text files (*.TXT). */
public class TXTFileFilter extends FileFilter {

    @Override
    public boolean accept(java.io.File f) {
        return f.isDirectory() || f.getName().toUpperCase().endsWith(".TXT");
    }

    @Override
    public String getDescription() {
        return "Text files (*.TXT)";
    }
}
