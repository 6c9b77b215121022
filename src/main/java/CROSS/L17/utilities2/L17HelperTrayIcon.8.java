package CROSS.L17.utilities2;

import CROSS.concurrent.SingletonHelper;
import CROSS.global.Strings;
import CROSS.global.swing.SwingUtils;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.local.interf.IShutdownProc;
import CROSS.log.LogInit;

import java.awt.EventQueue;
import java.awt.SystemTray;
import java.awt.TrayIcon;

import java2.awt2.TrayIcon2;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.logging.log4j.Logger;

/**
 * Static tray icon helpers. Every method acts on the one icon from SingletonHelper.getTrayIcon(),
 * so all callers share that icon and its message state.
 */
public class L17HelperTrayIcon implements IShutdownProc, IL17TrayIcon {

    // For the log
    static final Logger LOGGER = LogInit.getLogger();


    /**
     * Takes the shared icon out of the system tray. With wait false the call only queues the
     * removal and returns at once.
     */
    public static void hideTrayIcon_local( boolean wait ) {

        // The short stack trace is logged at warn level before the removal is scheduled. Each hide
        // request therefore leaves a trace of its caller, even if the removal later fails or has
        // not yet run.
        LOGGER.warn("--{}", Strings.shortStackTrace(10) );

        // The steps are built as one task, so they are the same whichever branch below schedules
        // them.
        Runnable run =
                () -> {

                    // The icon is fetched inside the task, not before it. The icon removed is the
                    // one current when the task runs, which under invokeLater can be later than
                    // this call.
                    TrayIcon2 trayIcon = SingletonHelper.getTrayIcon();
                    // Messages are cleared before the try block. If the removal below throws, the
                    // messages are still hidden.
                    trayIcon.hideAllMessages();
                    try {
                        // SystemTray.getSystemTray() throws UnsupportedOperationException where
                        // the platform has no tray. It can also throw HeadlessException or
                        // SecurityException. Catching Throwable keeps any such failure from
                        // escaping the task, so it is logged instead of reaching the thread that
                        // runs it.
                        SystemTray.getSystemTray().remove(trayIcon);
                    } catch (Throwable e) {
                        // The log message is empty because the exception carries the detail into
                        // the log.
                        LOGGER.error("", e);
                    }
                    trayIcon = null;
                };

        // Only when wait is true does the task go through SwingUtils.runNowIfDispatch, which
        // receives the flag. The other branch queues the task and returns before the icon is gone.
        // A caller that needs the icon removed when this method returns must pass true.
        if (wait) {
            SwingUtils instance = new CROSS.global.swing.SwingUtils();
            SwingUtils.runNowIfDispatch(run, instance, wait);
        } else
            EventQueue.invokeLater(run);
    }

    /**
     * Hides the current tray icon message.
     */
    public static void hideTrayIconMsg( ) {
        SingletonHelper.getTrayIcon();
        hideTrayIconMsg_LOCAL();
    }

    /**
     * Hides the current tray icon message.
     */
    private static void hideTrayIconMsg_LOCAL( ) {

        // Only the current message is hidden. hideTrayIcon_local calls hideAllMessages instead,
        // because the icon is leaving the tray.
        SingletonHelper.getTrayIcon().hideCurrentMsg();
    }



    /**
     * Shows a message on the shared icon. This method does not switch threads itself, so it runs
     * on the caller's thread. messageType is one of the java.awt.TrayIcon.MessageType values:
     * ERROR, WARNING, INFO or NONE.
     */
    public static void displayTrayIconMsg(String caption,
                                          String text,
                                          TrayIcon.MessageType messageType) {



        SingletonHelper.getTrayIcon().displayTrayIconMsg(caption, text, messageType);

    }


    /**
     * Works like the three-argument form, plus onClick, which is passed to the tray icon together
     * with the message.
     */
    public static void displayTrayIconMsg(String caption,
                                          String text,
                                          TrayIcon.MessageType messageType,
                                          Runnable onClick ) {

        SingletonHelper.getTrayIcon().displayTrayIconMsg(
                caption, text, messageType , onClick);

    }



    public void eventShowJavaControlPanel() {
    }


    /**
     * Frame that lists the replacement reports. descRR, filenames and replRptsPaths are parallel
     * arrays: one index names one report in all three. Each array holds 39 entries in the same
     * group order: shelf list 4, watch list 4, overdue 2, spine labels 3, book and borrower's card
     * labels 6, set labels 16, new circ card labels 4.
     */
    protected static class ReplacementReports extends javax.swing.JFrame
            implements IShutdownProc {

        /**
         * Each entry describes how one replacement report differs from the report it replaces. The
         * strings carry their own line breaks and tabs, so each description's layout is fixed
         * here.
         */
        private final static String[] descRR = {

                //<editor-fold defaultstate="collapsed" desc="SHELF LIST REPORTS - 4">
                "Comparison to orginal:   Adds the Media Type field. ",

                "Comparison to orginal:   Sorts by Classification, Call Letters, and Author.  \n\n(Original Report sorts by Classification, Call Letters, and Accession#",

                "Comparison to orginal:   Replaces the Copyright Year and Cost fields with the Classification and Call Letters fields.  \nTo print this report in Classification and Call Letters order, " +
                        "first set the program sort order to Classification prior to selecting the "
                        + "report for printing, then select the "
                        + "Accession report and choose \"Print Records in current order (Classification)\"",

                "Comparison to orginal:   Replaces the Copyright Year with Publication Date.  \nTo print this report in Publication Date order, " +
                        "first set the program sort order to Publication Date prior to selecting the "
                        + "report for printing, then select the "
                        + "Accession report and choose \"Print Records in current order (Publication Date)\"",
                //</editor-fold>


                //<editor-fold defaultstate="collapsed" desc="WATCH LIST REPORTS - 4">
                "Comparison to orginal:   Includes the Call Letters and Publication Date fields. "
                        + "Drops the Accession # field.",

                "Comparison to orginal:   Includes the Call Letters and Publication Date fields. "
                        + "Drops the Accession # field.",

                "Comparison to orginal:   Includes the Call Letters and Publication Date fields. "
                        + "Drops the Accession # field.",

                "Comparison to orginal:   Includes the Call Letters and Publication Date fields.",
                //</editor-fold>


                //<editor-fold defaultstate="collapsed" desc="OVERDUE REPORTS - 2">
                "Comparison to orginal:   This report is sequenced by the CheckedOutTo field (patron order) vs. "
                        + "title order. To sort by class, enter into the checkout name the class# (or class name) first "
                        + "and then the students name. To sort by name, enter the checkout name as Lastname, Firstname. "
                        + "See this illustrated in the View above.",

                "Comparison to orginal:   The Classification field has been added between the Author and Media-Type fields",
                //</editor-fold>



                //<editor-fold defaultstate="collapsed" desc="SPINE LABELS (REGULAR) - 3">
                "Note:  Works only with the new Spine Labels (Regular) feature (Library 1.7 EXE Date of "
                        + "9/19/2003 or later required).  \nComparison to orginal:   Left-aligns the "
                        + "Classification and Call Letters fields on Spine Labels (Regular) instead of "
                        + "centering them.  \nPrint on:  Laser & Inkjet Individual Labels #16-0750 or #16-0874 (Order Form) 5 across 50 labels per sheet \n\t"
                        + "1\"H X 1 1/2\"W",

                "Note:  Works only with the new Spine Labels (Regular) feature (Library 1.7 EXE Date of "
                        + "9/19/2003 or later required).  \nComparison to orginal:   This is a workaround "
                        + "solution ONLY for those needing spine labels with three vertically stacked calls. "
                        + "It assumes that data (i.e. abreviated media type, etc.) other than the ISBN number "
                        + "is used in the ISBN field for this purpose. "
                        + "It lists the ISBN field first and left-aligns it with the Classification and Call "
                        + "Letters fields on Spine Labels (Regular).  \nPrint on:  Laser & Inkjet Individual Labels #16-0750 or #16-0874 (Order Form) 5 across 50 labels per sheet \n\t"
                        + "1\"H X 1 1/2\"W",

                "Note:  Works only with the new Spine Labels (Regular) feature (Library 1.7 EXE Date of "
                        + "9/19/2003 or later required).  \nComparison to orginal:   This is a workaround "
                        + "solution ONLY for those needing spine labels with three vertically stacked calls. "
                        + "It assumes that data (i.e. abreviated media type, etc.) other than the LCCN number "
                        + "is used in the LCCN field for this purpose. "
                        + "It lists the LCCN field first and left-aligns it with the Classification and Call "
                        + "Letters fields on Spine Labels (Regular).  \nPrint on:  Laser & Inkjet Individual Labels #16-0750 or #16-0874 (Order Form) 5 across 50 labels per sheet \n\t"
                        + "1\"H X 1 1/2\"W",
                //</editor-fold>



                //<editor-fold defaultstate="collapsed" desc="BOOK (POCKET) & BORROWER'S CARD LABELS - 6">
                "Comparison to orginal:   This is an alternate alignment for the original. Try this report if you are having "
                        + "alignment difficulties with the original report.  \nNote:  Same layout as original.  \nPrint on:  Laser & Inkjet Individual Labels #16-0751 (Order Form) 3 across 30 labels per sheet  \n\t"
                        + "1\"H X 2 5/8\"W",

                "Comparison to orginal:   Left-aligns the Classification and Call Letters fields on the Large Spine Labels. "
                        + "Font is smaller (12).  \nPrint on:  Laser & Inkjet Individual Labels #16-0751 (Order Form) 3 across 30 labels per sheet  \n\t"
                        + "1\"H X 2 5/8\"W",


                "Comparison to orginal:   A \"Standard Avery 5160 label format\" vs. our special format for the original. "
                        + "Try this report if you are having alignment difficulties with the original report.  \nNote:  Same layout as original.  \nPrint on:  Laser & Inkjet Individual Labels #16-0751 (Order Form) 3 across 30 labels per sheet  \n\t"
                        + "1\"H X 2 5/8\"W",



                "Comparison to orginal:   Drops the original Borrower's Card Media Type, and Accession # fields.  \n"
                        + "Includes Call Letters field.  \nNote:  Identical to \"Pocket Labels ~ Replacement Report #2 below.\"  \nPrint on:  Laser & Inkjet Individual Labels #16-0751 (Order Form) 3 across 30 labels per sheet  \n\t"
                        + "1\"H X 2 5/8\"W",

                "Comparison to orginal:   A \"Standard Avery 5160 label format\" vs. our special format for the original. "
                        + "Try this report if you are having alignment difficulties with the original report.  \nNote:  Same layout as original.  \nPrint on:  Laser & Inkjet Individual Labels #16-0751 (Order Form) 3 across 30 labels per sheet  \n\t"
                        + "1\"H X 2 5/8\"W",


                "Comparison to orginal:   Drops the original Pocket label's \"Property of\" line and field, "
                        + "Media Type, and Accession # fields.  \nIncludes Author and Title fields and field "
                        + "names.  \nNote:  Identical to \"Borrower's Card Labels ~ Replacement Report #2\" above.  \nPrint on:  Laser & Inkjet Individual Labels #16-0751 (Order Form) 3 across 30 labels per sheet  \n\t"
                        + "1\"H X 2 5/8\"W",
                //</editor-fold>




                //<editor-fold defaultstate="collapsed" desc="SET LABELS - 16">

                "Comparison to orginal:  Font changed to Courier New. Both labels for the borrower's card and the pocket " +
                        "are identical--drops the original pocket card's \"Property of\" line and field, " +
                        "Media Type, and Accession #. Different layout.  \nNote:  The title field prints on two lines if needed.  " +
                        "\nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet  \n\t"
                        + "Spine (1 1/4\"H X 1\"W)    Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W)",


                "Comparison to orginal:  Font changed to Courier New. Both labels for the borrower's card and the pocket " +
                        "are identical (same fields as the orginal borrower's card label but " +
                        "a different layout--drops the original pocket card's \"Property of\" line and " +
                        "field as well as the call letters field).  \nNote:  The title field prints on two " +
                        "lines if needed.  \nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet  \n\t"
                        + "Spine (1 1/4\"H X 1\"W)    Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W)",


                "Comparison to orginal:  Font changed to Courier New. Both labels for the borrower's card and the pocket " +
                        "are identical (same fields as the orginal borrower's card label but " +
                        "a different layout--drops the original pocket card's \"Property of\" line and " +
                        "field as well as the call letters field).  \nNote:  The title field prints on two " +
                        "lines if needed.  \nPrint on:  Laser & Inkjet Label Sets #16-0755 or #16-0831 (Not on Order Form - Call) 3 across 12 sets per sheet  \n\t"
                        + "Spine (7/8\"H X 1\"W)    Borrower's Card (7/8\"H X 2 7/8\"W)    Pocket (7/8\"H X 2 3/4\"W)",



                "Comparison to orginal:  Font changed to the Courier New font. Both labels for the borrower's card and the pocket " +
                        "are identical (same fields as the orginal borrower's card label but " +
                        "a different layout--drops the original pocket card's \"Property of\" line and " +
                        "field as well as the call letters field).  \nNote:  The title field prints on two " +
                        "lines if needed. Same as #3 except Accession # is included on the spine label.  \nPrint on:  Laser & Inkjet Label Sets #16-0755 or #16-0831 (Not on Order Form - Call) 3 across 12 sets per sheet  \n\t"
                        + "Spine (7/8\"H X 1\"W)    Borrower's Card (7/8\"H X 2 7/8\"W)    Pocket (7/8\"H X 2 3/4\"W)",



                "Comparison to orginal:  The spine label uses a bit smaller font. Both labels for the borrower's card and the pocket " +
                        "are identical (same layout as the orginal borrower's card label--drops the original " +
                        "pocket card's \"Property of\" line and field as well as the call letters field). " +
                        "The author and title fields use a bit larger font.  \nNote:  The title field " +
                        "prints on two lines if needed.  \nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet  \n\t"
                        + "Spine (1 1/4\"H X 1\"W)    Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W)",


                "Note:  This report is the same as Replacement #2 except that it includes the call letters field.  " +
                        "\nComparison to orginal:  Font changed to Courier New. Both labels for the borrower's card and the pocket " +
                        "are identical (same fields as the orginal borrower's card label but " +
                        "a different layout--drops the original pocket card's \"Property of\" line and " +
                        "field).  \nNote:  The title field prints on two " +
                        "lines if needed.  \nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet  \n\t"
                        + "Spine (1 1/4\"H X 1\"W)    Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W)",





                "Comparison to orginal:  Font changed to Courier New and enlarged (14 pt.) "
                        + "for the spine label. Both labels for the borrower's card and the pocket are "
                        + "identical--drops the original pocket card's \"Property of\" line and field, "
                        + "Media Type, and Accession #. Different layout. "
                        + "The title field prints on two lines if needed.  \nNote:  This is a workaround "
                        + "solution ONLY for those needing three vertically stacked calls. "
                        + "It assumes that data (i.e. abreviated media type, etc.) other than the ISBN number "
                        + "is used in the ISBN field for this purpose. "
                        + "It lists the ISBN field first and left-aligns it with the Classification and Call "
                        + "Letters fields on the spine label and circulation labels.  \nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet  \n\t"
                        + "Spine (1 1/4\"H X 1\"W)    Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W)",


                "Note:  This report was specially designed to reflect five vertically "
                        + "stacked lines on the spine label which are also printed on "
                        + "the left side of the circulation labels (similiar to a catalog "
                        + "card). The data entered into the fields must be specially kept "
                        + "short to a maximum of seven to nine characters. The fields are: "
                        + "Classification, Subject 1, Subject 2, ISBN and Media Type (on one line), and Accession number."
                        + "  \nComparison to orginal:  Font changed to Courier New. Both circulation labels are identical"
                        + ".  \nNote:  The author and title fields wrap to print on two or three "
                        + "lines if needed."
                        + "  \nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet  \n\t"
                        + "Spine (1 1/4\"H X 1\"W)    Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W)",


                "Comparison to orginal:  Font changed to Courier New. Both labels for the borrower's card "
                        + "and the pocket are identical. Drops the original pocket card's \"Property of\" line "
                        + "and field as well as the Media Type field. Prints the Classification and Call Letters "
                        + "field on the top line of the borrower's card and pocket labels in bold. Prints the spine "
                        + "label in a larger font and in bold.  \nNote:  The title field prints on two "
                        + "lines if needed.  \nPrint on:  Laser & Inkjet Label Sets #16-0755 or #16-0831 (Not on Order Form - Call) 3 across 12 sets per sheet \n                Spine (7/8\"H X 1\"W)    "
                        + "Borrower's Card (7/8\"H X 2 7/8\"W)    Pocket (7/8\"H X 2 3/4\"W) ",


                "Comparison to orginal:  Font changed to Courier New. Both labels for the borrower's card and the pocket " +
                        "are identical--drops the original pocket card's \"Property of\" line and field, " +
                        "Media Type, and Accession #. Different layout. Prints the Call Letters field on the top line of the borrower's card and pocket labels in bold and on the right. " +
                        "Prints Author field at the beginning of the second line.  Prints the spine label in a larger font and in bold.  " +
                        "Note:  The title field prints on three lines if needed.  \nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet\n                Spine (1 1/4\"H X 1\"W)    "
                        + "Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W) ",


                "Comparison to orginal:  LCCN field printed below the Classification field on all labels--drops the \"Property of\" line and field as well as the Media Type. "
                        + "Uses same fonts as original layout. Book (pocket) label prints Author field on the third line and title under that in a narrow font.  Note:  On the borrower's card label, the title field "
                        + "prints on two lines, if needed.  " +
                        "\nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet\n                Spine (1 1/4\"H X 1\"W)    "
                        + "Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W) ",


                "Comparison to orginal:  Let margin moved -1/8\" and spine label uses a bit smaller font than original. Both book labels are "
                        + "identical (drops the original pocket card's \"Property of\" line and field as well as the call letters field). The author "
                        + "and title fields use a bit larger font.  \nNote:  The title field prints on two "
                        + "lines if needed.  \nPrint on:  Laser & Inkjet Label Sets 16-0777 (See vendor-store.example Online Store and use 'Search Products' with these numbers) 3 across 8 sets per sheet  \n\t"
                        + "Spine (1 1/4\"H X 1\"W)    Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W)",


                "Comparison to orginal:  Left-aligned Spine Label fields (also moved left margin -1/8\" to provide improved alignment for all labels.  " +
                        "\nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet\n                Spine (1 1/4\"H X 1\"W)    "
                        + "Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W) ",


                "Comparison to orginal:  SAME (left margin moved -1/8\" to provide improved centering and moved "
                        + "book labels a bit to the right.  \nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet\n                Spine (1 1/4\"H X 1\"W)    "
                        + "Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W) ",

                "Comparison to orginal:  Left-aligned Spine Label fields (moved left margin -1/8\" to provide improved alignment and moved "
                        + "book labels a bit to the right.  \nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet\n                Spine (1 1/4\"H X 1\"W)    "
                        + "Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W) ",


                "Comparison to orginal:  Left-aligned Spine Label fields (moved book labels a bit to the right.  " +
                        "\nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet\n                Spine (1 1/4\"H X 1\"W)    "
                        + "Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W) ",





                //</editor-fold>
                //<editor-fold defaultstate="collapsed" desc="NEW CIRC CARD LABELS - 4">
                "Comparison to orginal:  Title field expanded for a maximum of 2 lines ",

                "Comparison to orginal:  Title field expanded for a maximum of 2 lines ",

                "Comparison to orginal:  Title field expanded for a maximum of 2 lines ",

                "Comparison to orginal:  Title field expanded for a maximum of 2 lines ",
                //</editor-fold>



        };

        // Report filenames, one per entry of descRR

        private final static String[] filenames =
                {

                //<editor-fold defaultstate="collapsed" desc="SHELF LIST REPORTS[0] - 4">
                "L17" + "32" + ".RPT",
                "L17" + "32" + ".RPT",
                "L17" + "6" + ".RPT",
                "L17" + "6" + ".RPT",
                //</editor-fold>



                //<editor-fold defaultstate="collapsed" desc="WATCH LIST REPORTS[4] - 4">
                "L17" + "31" + ".RPT",
                "L17" + "3" + ".RPT",
                "L17" + "2" + ".RPT",
                "L17" + "4" + ".RPT",

                //</editor-fold>



                //<editor-fold defaultstate="collapsed" desc="OVERDUE REPORTS[8] - 2">
                "L17" + "5" + ".RPT",
                "L17" + "9" + ".RPT",
                //</editor-fold>


                //<editor-fold defaultstate="collapsed" desc="SPINE LABELS[10] - 3">
                "L17" + "35" + ".RPT",
                "L17" + "35" + ".RPT",
                "L17" + "35" + ".RPT",
                //</editor-fold>


                //<editor-fold defaultstate="collapsed" desc="BOOK (POCKET) & BORROWER'S CARD LABELS[13] - 6">
                "L17" + "23" + ".RPT",

                "L17" + "23" + ".RPT",

                "L17" + "11" + ".RPT",

                "L17" + "11" + ".RPT",

                "L17" + "12" + ".RPT",

                "L17" + "12" + ".RPT",

                //</editor-fold>





                //<editor-fold defaultstate="collapsed" desc="SET LABELS[19] - 16">
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",



                //</editor-fold>


                //<editor-fold defaultstate="collapsed" desc="NEW CIRC LABELS[35] - 4">
                "L17" + "19CRD" + ".RPT",
                "L17" + "20CRD" + ".RPT",
                "L17" + "21CRD" + ".RPT",
                "L17" + "22CRD" + ".RPT",
                //</editor-fold>


        };


        /**
         * Path entry for each report, at the same index as in descRR and filenames. Values repeat
         * here: indices 4 to 7 all use "Reports_NoAccn". File names repeat even more: all sixteen
         * set label reports, indices 19 to 34, share "L1725SET.RPT".
         */
        private final static String[] replRptsPaths = {

                //<editor-fold defaultstate="collapsed" desc="SHELF LIST REPORTS - 4">
                "Reports_ShelfList",

                "Reports_ShelfList2",

                "Reports_AccnRpt",
                "Reports_AccnWPD",

                //</editor-fold>



                //<editor-fold defaultstate="collapsed" desc="WATCH LIST REPORTS - 4">
                "Reports_NoAccn",
                "Reports_NoAccn",
                "Reports_NoAccn",
                "Reports_NoAccn",
                //</editor-fold>


                //<editor-fold defaultstate="collapsed" desc="OVERDUE REPORTS - 2">

                "Reports_DiffSort",

                "Reports_OverdueRpt",
                //</editor-fold>


                //<editor-fold defaultstate="collapsed" desc="SPINE LABELS (REGULAR) - 3">
                "Labels_RegSpine_LeftAlign",
                "Labels_RegSpine_3LineISBN",
                "Labels_RegSpine_3LineLCCN",
                //</editor-fold>


                //<editor-fold defaultstate="collapsed" desc="BOOK (POCKET) & BORROWER'S CARD LABELS - 6">

                "Labels",
                "Labels_NoAccn",

                "Labels",
                "Labels_NoAccn",

                "Labels",
                "Labels_NoAccn",
                //</editor-fold>


                // ---  SET LABELS  ---
                //<editor-fold defaultstate="collapsed" desc="SET LABELS">
                "LblSets_8Sets_Layout1",

                "LblSets_8Sets_Layout2",

                "LblSets_12Sets_Layout3",
                "LblSets_12Sets_Layout4",

                "LblSets_8Sets_Layout3",
                "LblSets_8Sets_Layout4",
                "LblSets_8Sets_Layout5",
                "LblSets_8Sets_Layout6",

                "LblSets_12Sets_Layout7",
                "LblSets_8Sets_Layout7",
                "LblSets_8Sets_Layout8",
                "LblSets_8Sets_Layout9",
                "LblSets_8Sets_Layout10",
                "LblSets_8Sets_Layout11",
                "LblSets_8Sets_Layout12",

                "LblSets_8Sets_Layout13",
                //</editor-fold>



                //<editor-fold defaultstate="collapsed" desc="NEW CIRC CARD LABELS">
                "CC",
                "CC",
                "CC",
                "CC",
                //</editor-fold>





        };

        private boolean bDeleteScheduled = false;
        private String strRRjaredFilename = "";
        private String strReportFilename  = "";
        private String strRRTitle = "";

        private JButton jButton1;
        private JButton jButton2;
        private JButton jButton3;
        private JButton jButton4;
        private JButton jButton5;
        private JLabel jLabel1;
        private JLabel jLabelStatus;
        private JLabel jLabel2;
        private JList jList1;
        private JScrollPane jScrollPane1;
        private JScrollPane jScrollPane2;
        private JTextArea jTextArea1;
        private JCheckBox jCheckBox1;

        /**
         * The constructor is protected, so only this package and subclasses can create the frame.
         * Construction builds Swing components, so as with any Swing frame it belongs on the event
         * dispatch thread.
         */
        protected ReplacementReports() {
            initComponents();
        }

    }



}
