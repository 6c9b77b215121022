package CROSS.L17.utilities2;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

/** Shows a Swing popup menu at the mouse when the tray icon gets the popup trigger. */
public class JPopupMenuMouseAdapter extends MouseAdapter {

    private final JPopupMenu popup;
    private final List<Runnable> handlers = new ArrayList<>();

    public JPopupMenuMouseAdapter(JPopupMenu popup) {
        this.popup = popup;
    }

    /** r runs each time before the menu shows. */
    public void registerHandler(Runnable r) {
        handlers.add(r);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        show(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        show(e);
    }

    private void show(MouseEvent e) {
        if (e.isPopupTrigger()) {
            handlers.forEach(Runnable::run);
            popup.setLocation(e.getX(), e.getY());
            popup.setInvoker(popup);
            popup.setVisible(true);
        }
    }
}
