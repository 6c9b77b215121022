package CROSS.L17.utilities2;
import CROSS.L17.utilities.SystemCheck;
import CROSS.client.Os;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.app.AppClient;
import CROSS.global.swing.SwingUtils;
import CROSS.local.interf.IElevateCaller;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.local.interf.IShutdownProc;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;
import java.awt.TrayIcon;

import javax.swing.JOptionPane;

import jsmooth.Native;

import org.apache.logging.log4j.Logger;

public class L17HelperTrayIcon implements IShutdownProc, IL17TrayIcon {

	static final Logger LOGGER = LogInit.getLogger();

	/**
	 * Passed to Os.elevate as the callback for the elevated unpack steps below.
	 */
	public static final class ec implements IElevateCaller {

		/**
		 * Shows a tray balloon before an elevated task starts, so the user expects the permission
		 * prompt.
		 */
		public void startingElevatedTaskRunner() {
			displayTrayIconMsg("Elevating privileges...",
					"The Acme Library Helper is elevating privileges needed for this operation.\n\n"
							+ "You must \"Allow\" the operation if prompted.",
					TrayIcon.MessageType.INFO);
		}

		/**
		 * Pauses about 2000 ms (two seconds) after the elevated starter before the caller
		 * continues.
		 */
		public void afterElevatedStarter() {
			Threading.mesleep(2000, false, false);
		}
	}

	/**
	 * l17Path is used as a directory prefix with names appended directly, such as "work\\" or a
	 * report filename. It must end with a path separator.
	 */
	private static String l17Path;
	private static IElevateCaller ec;

	/**
	 * Frame for choosing, previewing and recording replacement or original report layouts. Each
	 * action works on the entry last chosen in the list.
	 */
	protected static class ReplacementReports extends javax.swing.JFrame implements IShutdownProc {

		private boolean bDeleteScheduled = false;
		private String strRRjaredFilename = "";
		private String strReportFilename = "";
		private String strRRTitle = "";

		/**
		 * Creates new form ReplacementReports
		 */
		public ReplacementReports() {

			initComponents();
		}

		/**
		 * This method is called from within the constructor to initialize the form.
		 */
		@SuppressWarnings("unchecked")
		// <editor-fold defaultstate="collapsed" desc="Generated
		// Code">//GEN-BEGIN:initComponents
		private void initComponents() {

			jScrollPane1 = new javax.swing.JScrollPane();
			jList1 = new javax.swing.JList<>();
			jLabel1 = new javax.swing.JLabel();
			jLabelStatus = new javax.swing.JLabel();
			jButton1 = new javax.swing.JButton();
			jButton2 = new javax.swing.JButton();
			jButton3 = new javax.swing.JButton();
			jButton4 = new javax.swing.JButton();
			jScrollPane2 = new javax.swing.JScrollPane();
			jTextArea1 = new javax.swing.JTextArea();
			jLabel2 = new javax.swing.JLabel();
			jButton5 = new javax.swing.JButton();
			jCheckBox1 = new javax.swing.JCheckBox();

			// Closing the window disposes only this frame, not the application. It skips the
			// work-folder step that the Done button performs.
			setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			setTitle("Library 1.7 Replacement Reports");

			jList1.setModel(new javax.swing.AbstractListModel() {
				// Position in this array is the index into descRR, filenames and replRptsPaths in
				// jList1ValueChanged. Adding, removing or reordering an entry here must be matched
				// in those arrays, or titles pair with the wrong files.
				String[] strings = { "Shelf List Report", "Shelf List Report", "Accession Report ~ Replacement #1",
						"Accession Report ~ Replacement #2", "By Title Report", "By Author Report",
						"By Subject Report", "By Classification Report", "Items Checked Out Report",
						"Items Overdue Report", "Spine Labels (Regular) ~ Replacement #1",
						"Spine Labels (Regular) ~ Replacement #2", "Spine Labels (Regular) ~ Replacement #3",
						"Large Spine Labels ~ Replacement #1", "Large Spine Labels ~ Replacement #2",
						"Borrower's Card Labels ~ Replacement #1", "Borrower's Card Labels ~ Replacement #2",
						"Pocket Labels ~ Replacement #1", "Pocket Labels ~ Replacement #2",
						"Label Sets (Laser and Ink Jet) ~ Replacement #1",
						"Label Sets (Laser and Ink Jet) ~ Replacement #2",
						"Label Sets (Laser and Ink Jet) ~ Replacement #3",
						"Label Sets (Laser and Ink Jet) ~ Replacement #4",
						"Label Sets (Laser and Ink Jet) ~ Replacement #5",
						"Label Sets (Laser and Ink Jet) ~ Replacement #6",
						"Label Sets (Laser and Ink Jet) ~ Replacement #7",
						"Label Sets (Laser and Ink Jet) ~ Replacement #8",
						"Label Sets (Laser and Ink Jet) ~ Replacement #9",
						"Label Sets (Laser and Ink Jet) ~ Replacement #10",
						"Label Sets (Laser and Ink Jet) ~ Replacement #11",
						"Label Sets (Laser and Ink Jet) ~ Replacement #12 (identical book labels, left 0.125\")",
						"Label Sets (Laser and Ink Jet) ~ Replacement #13 (identical book labels, left-aligned spine, and left 0.125\")",
						"Label Sets (Laser and Ink Jet) ~ Replacement #14 (ORIGINAL moved left 0.125\", and book labels moved right a bit)",
						"Label Sets (Laser and Ink Jet) ~ Replacement #15 (ORIGINAL with left-aligned spine, moved left 0.125\", and book labels moved right a bit)",
						"Label Sets (Laser and Ink Jet) ~ Replacement #16 (ORIGINAL with left-aligned spine and book labels moved right a bit)",
						"Author Catalog Cards (Laser and Ink Jet) ~ 2-line Title",
						"Subject Catalog Cards (Laser and Ink Jet) ~ 2-line Title",
						"Title Catalog Cards (Laser and Ink Jet) ~ 2-line Title",
						"Shelf Catalog Cards (Laser and Ink Jet) ~ 2-line Title" };

				public int getSize() {
					return strings.length;
				}

				public Object getElementAt(int i) {
					return strings[i];
				}
			});
			jList1.setToolTipText(
					"Select any desired replacement reports from this list or select the original report to revert to the original version shipped by Acme Software, Ltd.");
			jList1.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
				public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
					jList1ValueChanged(evt);
				}
			});
			jScrollPane1.setViewportView(jList1);

			jLabel1.setText("Library 1.7 Replacement Reports");
			jLabel1.setToolTipText(
					"Please choose a Replacement Report or the original report from the available choices below");
			jLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);

			jButton1.setText("Use Replacement Report");
			jButton1.setToolTipText("Download this Replacement Report for use with Library 1.7");
			jButton1.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					jButton1ActionPerformed(evt);
				}
			});

			jButton2.setText("View Replacement Sample");
			jButton2.setToolTipText("See Sample of this Replacement Report");
			jButton2.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					jButton2ActionPerformed(evt);
				}
			});

			jButton3.setText("Use Original Report");
			jButton3.setToolTipText("Use Original Report Layout (and not the replacement report)");
			jButton3.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					jButton3ActionPerformed(evt);
				}
			});

			jButton4.setText("View Original Sample");
			jButton4.setToolTipText("See Sample of Original Report Layout");
			jButton4.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					jButton4ActionPerformed(evt);
				}
			});

			jTextArea1.setColumns(20);
			jTextArea1.setLineWrap(true);
			jTextArea1.setRows(5);
			jTextArea1.setText("Description of the Selected Replacement Report");
			jTextArea1.setToolTipText("Description of the Replacement Report (Layout, special features, etc.)");
			jTextArea1.setWrapStyleWord(true);
			jScrollPane2.setViewportView(jTextArea1);

			jLabel2.setText("");

			jButton5.setText("Done");
			jButton5.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					jButton5ActionPerformed(evt);
				}
			});

			// Online mode is on by default, so selections go to the servers unless the user
			// confirms offline mode.
			jCheckBox1.setSelected(true);
			jCheckBox1.setText("Online Mode (Updates Acme Servers with your settings)");
			jCheckBox1.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
			jCheckBox1.setMargin(new java.awt.Insets(0, 0, 0, 0));
			jCheckBox1.setToolTipText(
					"Uncheck this setting if you have NO INTERNET ACCESS AVAILABLE...");
			jCheckBox1.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					ckOnlineModeActionPerformed(evt);
				}
			});

			org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
			getContentPane().setLayout(layout);
			layout.setHorizontalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					.add(layout.createSequentialGroup().addContainerGap()
							.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
									.add(layout.createSequentialGroup()
											.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
													.add(layout.createSequentialGroup()
															.add(jCheckBox1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																	378, Short.MAX_VALUE)
															.add(187, 187, 187))
													.add(layout.createSequentialGroup()
															.add(layout
																	.createParallelGroup(
																			org.jdesktop.layout.GroupLayout.LEADING,
																			false)
																	.add(jLabel2)
																	.add(jButton2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																			org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																			Short.MAX_VALUE)
																	.add(jButton1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																			org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																			Short.MAX_VALUE))
															.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED,
																	18,
																	Short.MAX_VALUE)
															.add(jScrollPane2,
																	org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 374,
																	org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
															.add(14, 14, 14)))
											.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
											.add(layout
													.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
													.add(jButton3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 131,
															Short.MAX_VALUE)
													.add(1, jButton4, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
															org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
															Short.MAX_VALUE)
													.add(jButton5)))
									.add(jLabel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
											380,
											org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
									.add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 681,
											org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
									.add(jLabelStatus))
							.addContainerGap()));
			layout.setVerticalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					.add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
							.addContainerGap().add(jLabel1)
							.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
							.add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 227,
									org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jLabelStatus)
							.add(26, 26, 26)
							.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
									.add(layout.createSequentialGroup()
											.add(jButton2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 38,
													org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
											.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
											.add(jButton1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 38,
													org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
											.add(80, 80, 80).add(jLabel2))
									.add(layout.createSequentialGroup()
											.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
											.add(jButton4, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 38,
													org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
											.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
											.add(jButton3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 38,
													org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
									.add(jScrollPane2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 174,
											org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
							.add(9, 9, 9)
							.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
									.add(jCheckBox1).add(jButton5))
							.addContainerGap()));

			pack();
		}// </editor-fold>//GEN-END:initComponents

		/**
		 * ckOnlineModeActionPerformed
		 *
		 * @description: checkbox for online/offline mode listener
		 *
		 * @param evt
		 */
		private void ckOnlineModeActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_ckOnlineModeActionPerformed

			if (!jCheckBox1.isSelected()) {
				// Only unticking asks for confirmation; ticking the box again needs no dialog.
				SwingUtils.runNowIfDispatch(() -> {
					Object[] options = { "ONLINE MODE", "OFFLINE MODE" };

					this.toFront();
					// Index 0 is options[0], "ONLINE MODE", so that answer re-ticks the box. Any
					// other returned value, including "OFFLINE MODE", leaves online mode off.
					if (0 == SwingUtils.showOptionDialog(this, this,
							"You are selecting OFFLINE MODE -- this means that your settings will NOT BE RECORDED \n"
									+ "on the Acme Servers and you will lose your selections in the future any time you \n"
									+ "re-install or update your software.\n\n"
									+ "We recommend that you connect to the internet now, then click the 'ONLINE MODE' button below.\n\n"
									+ "Do you want to continue in OFFLINE MODE (realizing that you will need to re-select \n"
									+ "your settings in the future)?",
							"Use this utility in ONLINE MODE or OFFLINE MODE?", JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, options, options[0])) {
						jCheckBox1.setSelected(true);
					}
				});
			}
		}// GEN-LAST:event_ckOnlineModeActionPerformed

		/**
		 * jButton3ActionPerformed
		 *
		 * @description: reset to original report and remove it from CUSTINFO
		 *
		 * @param evt
		 */
		private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButton3ActionPerformed

			if (!notifyUserIfNoItemSelected())
				return;

			File.safeMakeDirs("C:\\CROSSUPD\\CUSTINFO\\ReplRpts\\");

			// The "_ORIG" entry is unpacked over the installed report in l17Path. The CUSTINFO
			// copy is then deleted, so no local replacement record remains for this report.
			Os.elevate(new String[] { "RMI", "UNJARFILE", "/L17/Reports/" + strReportFilename + "_ORIG",
					L17HelperTrayIcon.l17Path + strReportFilename }, ec, true, -1);

			File.safeDelete("C:\\CROSSUPD\\CUSTINFO\\ReplRpts\\" + strReportFilename);

			// Online mode also removes the server-side record. Offline mode changes only this
			// computer and tells the user to reselect after future installs.
			if (jCheckBox1.isSelected()) {
				SystemCheck sc = SystemCheck.getContext();

				if (!sc.deleteFileFromCUSTINFO(this, "ReplRpts", strReportFilename)) {
					SwingUtils.showMessageDialog(this, this, "Error uploading your selection "
							+ "to use the Original Report for " + strRRTitle + " (" + strReportFilename
							+ ") to the servers at Acme Software, Ltd.!");
				} else {
					showYouHaveSelectedMsg("Original");
				}
			} else {
				showMustUpdateOtherClientsAndReselectWhenUpdatingMsg("Original");
			}
		}// GEN-LAST:event_jButton3ActionPerformed

		/**
		 * jButton4ActionPerformed
		 *
		 * @description: show sample original report
		 *
		 * @param evt
		 */
		private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButton4ActionPerformed

			if (!notifyUserIfNoItemSelected())
				return;

			final String path = L17HelperTrayIcon.l17Path + "work\\";

			File.safeMakeDirs(path);

			// The sample file name comes from the list title, so each report gets its own PDF in
			// the work folder. It is deleted first so that an old sample is not opened if the
			// unpack produces nothing.
			File fPDF = new File(path + "Original " + strRRTitle + ".pdf");
			File.safeDelete(fPDF);

			String pdfFilename = strReportFilename.toUpperCase().replaceAll("\\.RPT", ".PDF").toUpperCase();

			Os.elevate(new String[] { "RMI", "UNJARFILE", "/L17/Reports/" + pdfFilename + "_ORIG", fPDF.getPath() }, ec, true, -1);
			// The sample stays on disk while this process runs and is removed when the JVM exits.
			fPDF.deleteOnExit();

			boolean ret = false;

			try {
				String[] cmd = new String[1];

				cmd[0] = fPDF.getPath();

				if (AppClient.isJsmoothNativeAvailable()) {
					// shellExecute gives no result here, so success means only that the call
					// returned without throwing. In the fallback, only a returned 0 counts as
					// success.
					Native.shellExecute("open", cmd[0], null, null, 3);
					ret = true;
				} else {
					ret = 0 == Os.launchWOElevation(Strings.wrapWithComspecCall(cmd, true, false), true, true, 30000, null);
				}
			} catch (Throwable e) {
				LOGGER.error("", e);
				ret = false;
			}

			if (ret == true) {
				showBeSureToSelectMsg("Original");
			} else {
				SwingUtils.showMessageDialog(this, this, "Error displaying sample of Original Report for " + strRRTitle
						+ " (" + strReportFilename + ")!");
			}
		}// GEN-LAST:event_jButton4ActionPerformed

		/**
		 * jButton1ActionPerformed
		 *
		 * @description: use replacement report
		 *
		 * @param evt
		 */
		private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButton1ActionPerformed

			if (!notifyUserIfNoItemSelected())
				return;

			// The replacement is first unpacked into the CUSTINFO folder. That copy is both
			// installed into l17Path and, in online mode, uploaded, so both places hold the same
			// file.
			File fCIReport = new File("C:\\CROSSUPD\\CUSTINFO\\ReplRpts\\" + strReportFilename);

			// The elevated unpack writes straight into this folder, so it has to exist beforehand.
			fCIReport.getParentFile().safeMakeDirs();

			Os.elevate(new String[] { "RMI", "UNJARFILE", "/L17/Reports/" + strRRjaredFilename, fCIReport.getPath() },
					ec, true, -1);

			// A failed copy only shows a message. The online upload or the offline notice below
			// still runs.
			if (!fCIReport.copyFile(L17HelperTrayIcon.l17Path + strReportFilename)) {
				SwingUtils.showMessageDialog(this, this, "Error selecting " + strRRTitle + " (" + strReportFilename
						+ ") on your system!\n\nYou may need to re-install Library 1.7, then reselect this report layout.");
			}

			// Online mode uploads the CUSTINFO copy so the choice is kept on the servers. Offline
			// mode only warns that it must be reselected later.
			if (jCheckBox1.isSelected()) {
				SystemCheck sc = SystemCheck.getContext();

				if (!sc.uploadFileToCUSTINFO(this, fCIReport, "ReplRpts", strReportFilename)) {
					SwingUtils.showMessageDialog(this, this, "Error uploading your selection for " + strRRTitle + " ("
							+ strReportFilename + ") to the servers at Acme Software, Ltd.!");
				} else {
					showYouHaveSelectedMsg("Replacement");
				}
			} else {
				showMustUpdateOtherClientsAndReselectWhenUpdatingMsg("Replacement");
			}
		}// GEN-LAST:event_jButton1ActionPerformed

		/**
		 * Returns true only once a list entry has been chosen. strRRTitle starts as "" and is set
		 * only in jList1ValueChanged, so before any selection every action button shows this
		 * message and does nothing.
		 */
		private boolean notifyUserIfNoItemSelected() {
			if (strRRTitle == null || strRRTitle.isEmpty()) {
				SwingUtils.showMessageDialog(this, this,
						"No Report Entry Selected!\n\nPlease select an entry in the list before using this option.",
						"No entry selected...", JOptionPane.INFORMATION_MESSAGE);
				return false;
			} else {
				return true;
			}
		}

		/**
		 * jButton2ActionPerformed
		 *
		 * @description: show sample rpt
		 *
		 * @param evt
		 */
		private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButton2ActionPerformed

			if (!notifyUserIfNoItemSelected())
				return;

			final String path = L17HelperTrayIcon.l17Path + "work\\";

			File.safeMakeDirs(path);

			File fPDF = new File(path + "Replacement " + strRRTitle + ".pdf");
			File.safeDelete(fPDF);

			// Same derivation as the original sample, applied to the replacement entry name.
			// "SHELF.RPT_SUBST_R2" becomes "SHELF.PDF_SUBST_R2", so each replacement's sample sits
			// beside its report entry.
			String pdfFilename = strRRjaredFilename.toUpperCase().replaceAll("\\.RPT", ".PDF").toUpperCase();

			Os.elevate(new String[] { "RMI", "UNJARFILE", "/L17/Reports/" + pdfFilename, fPDF.getPath() }, ec, true, -1);
			fPDF.deleteOnExit();

			boolean ret = false;
			try {
				String[] cmd = new String[1];

				cmd[0] = fPDF.getPath();

				if (AppClient.isJsmoothNativeAvailable()) {
					Native.shellExecute("open", cmd[0], null, null, 3);
					ret = true;
				} else {
					ret = 0 == Os.launchWOElevation(Strings.wrapWithComspecCall(cmd, true, false), true, true, 30000, null);
				}
			} catch (Throwable e) {
				LOGGER.error("", e);
				ret = false;
			}

			if (ret == true) {
				showBeSureToSelectMsg("Replacement");
			} else {
				SwingUtils.showMessageDialog(this, this, "Error displaying sample of the Replacement Report for "
						+ strRRTitle + " (" + strReportFilename + ")!");
			}
		}// GEN-LAST:event_jButton2ActionPerformed

		private void showBeSureToSelectMsg(String type) {
			jLabelStatus.setText("Please review this layout and if you wish to use it in Library 1.7, \n"
					+ "click the \"Use " + type + " Report\" button.");
			jLabelStatus.setToolTipText("Review this layout, then click \"Use\" to select...");
		}

		/**
		 * jButton5ActionPerformed
		 *
		 * @description: done button
		 *
		 * @param evt
		 */
		private void jButton5ActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButton5ActionPerformed

			final String path = L17HelperTrayIcon.l17Path + "work\\";
			// Marks the work folder, where samples are unpacked, for removal when the JVM exits.
			// Only this frame is disposed; the process keeps running.
			new File(path).deleteOnExit();

			bDeleteScheduled = true;
			try {
				dispose();
			} catch (Throwable e) {
				LOGGER.error("", e);
			}

			Runtime.getRuntime().gc();

		}// GEN-LAST:event_jButton5ActionPerformed

		private void showYouHaveSelectedMsg(String type) {
			SwingUtils.showMessageDialog(this, this,
					"Your selection of the \"" + type + "\" Layout of the \n\"" + strRRTitle + "\" has been recorded.\n\n"
							+ "If you have not received an error message, the Acme Servers have been updated with your settings, \n"
							+ "and the system will retain your settings for use in future updates.\n\n\n"
							+ "Remember:  \n\nYou will need to UPDATE each of your other computers \n"
							+ "on which you have Library 1.7 installed (if any) \n"
							+ "in order to download the version of the report \n" + "you just selected to those computers.",
					"Your settings have been saved...Remember to Update Other Computers", JOptionPane.INFORMATION_MESSAGE);
		}

		private void showMustUpdateOtherClientsAndReselectWhenUpdatingMsg(String type) {
			SwingUtils.showMessageDialog(this, this,
					"Your selection of the \"" + type + "\" Layout of the \n\"" + strRRTitle + "\" has been selected only for this computer.\n\n"
							+ "The Acme Servers have NOT been updated with your settings because you are operating in OFFLINE MODE.  \n"
							+ "Therefore, the system WILL NOT retain your settings when you update or install Library 1.7 again in the future--you will \n"
							+ "need to re-select them again whenever you install or update Library 1.7.\n\n\n"
							+ "Remember:  \n\nYou will need to UPDATE each of your other computers \n"
							+ "on which you have Library 1.7 installed (if any) \n"
							+ "in order to download the version of the report \n"
							+ "you just selected for use on those computers.  You should also document \n"
							+ "which reports you selected so you can re-select them again in the future as-needed.",
					"Your Settings have been saved...Document them and Update Other Computers",
					JOptionPane.INFORMATION_MESSAGE);
		}

		/**
		 * jList1ValueChanged
		 *
		 * @description: listener for selections made in list control
		 *
		 * @param evt
		 */
		private void jList1ValueChanged(javax.swing.event.ListSelectionEvent evt) {// GEN-FIRST:event_jList1ValueChanged

			// Runs on every selection change, so the review hint set after viewing a sample is
			// cleared for the new entry.
			jLabelStatus.setText("Select a report in the list above to see description and options...");
			jLabelStatus.setToolTipText("...Special Instructions...");

			// getSelectedIndex returns -1 when nothing is selected.
			if (jList1.getSelectedIndex() > -1) {
				if (jList1.getSelectedIndex() <= descRR.length) {
					jTextArea1.setText(descRR[jList1.getSelectedIndex()]);
					jTextArea1.setCaretPosition(0);
					jLabel2.setText("Filename: " + filenames[jList1.getSelectedIndex()]);
					// The selected title feeds every message and the sample PDF file names.
					strRRTitle = (String) jList1.getSelectedValue();
					// The replacement's archive entry name is the report filename, then "_SUBST_",
					// then the matching replRptsPaths entry, all upper-cased. For example,
					// "shelf.rpt" with a path entry of "r2" gives "SHELF.RPT_SUBST_R2", looked up
					// under "/L17/Reports/".
					strRRjaredFilename = filenames[jList1.getSelectedIndex()] + "_SUBST_"
							+ replRptsPaths[jList1.getSelectedIndex()];
					strRRjaredFilename = strRRjaredFilename.toUpperCase();

					// Upper-cased so that it matches the upper-case archive entries and the ".RPT"
					// pattern used for sample names.
					strReportFilename = filenames[jList1.getSelectedIndex()];
					strReportFilename = strReportFilename.toUpperCase();
				} else {
					jTextArea1.setText("No Description Defined for this Replacement Report!");
				}
			} else {
				jTextArea1.setText("Please select a report from the list to see its description...");
			}

		}// GEN-LAST:event_jList1ValueChanged

		// Variables declaration - do not modify//GEN-BEGIN:variables
		private javax.swing.JButton jButton1;
		private javax.swing.JButton jButton2;
		private javax.swing.JButton jButton3;
		private javax.swing.JButton jButton4;
		private javax.swing.JButton jButton5;
		private javax.swing.JLabel jLabel1;
		private javax.swing.JLabel jLabelStatus;
		private javax.swing.JLabel jLabel2;
		private javax.swing.JList jList1;
		private javax.swing.JScrollPane jScrollPane1;
		private javax.swing.JScrollPane jScrollPane2;
		private javax.swing.JTextArea jTextArea1;
		private javax.swing.JCheckBox jCheckBox1;
		// End of variables declaration//GEN-END:variables

		@Override
		public void shutdown_LOCAL(boolean force) {
			// Shutdown of this frame is delegated to the outer class's static shutdown_LOCAL,
			// passing true as the second argument.
			L17HelperTrayIcon.shutdown_LOCAL(force, true);
		}
	}

	protected static volatile ReplacementReports frameRR;

	/**
	 * Always returns true; the result does not report whether the window opened. The tray icon
	 * singleton is requested before the frame is built.
	 */
	public static final boolean showReplacementReports() {
		LOGGER.info("Displaying Replacement Reports Utility ");

		SingletonHelper.getTrayIcon();

		frameRR = new ReplacementReports();

		new ReplacementReports().setVisible(true);
		return true;
	}

}
