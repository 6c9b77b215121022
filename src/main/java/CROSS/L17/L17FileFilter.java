/*
 * Swing file-chooser filter that shows folders and files whose names end in .L17, in any letter
 * case.
 */
package CROSS.L17;

import javax.swing.filechooser.FileFilter;

/** Library 1.7 databases (*.L17). */
public class L17FileFilter extends FileFilter {

    @Override
    public boolean accept(java.io.File f) {
        return f.isDirectory() || f.getName().toUpperCase().endsWith(".L17");
    }

    @Override
    public String getDescription() {
        return "Library 1.7 databases (*.L17)";
    }
}
