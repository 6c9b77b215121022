/*
 * Shows a full-screen Swing form where the user picks a machine, then a database path from that
 * machine, then a backup version, and finally confirms a destination file that must end in .L17.
 * The choices cascade. Picking a machine fills the database list from dbList entries shaped
 * "machine|path". Picking a database fills the backup list from backupsList entries shaped
 * "machine|path|version", and an entry containing LATEST_BACKUP is chosen when there are several.
 * Each change in visibility calls notifyAll on lock, so another thread can wait on lock until the
 * form is hidden and then read status() and getRestoreAsFile().
 */
package CROSS.L17.utilities2;

import CROSS.global.Strings;
import CROSS.global.swing.SwingUtils;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public final class SelectRestoreOption extends javax.swing.JFrame {

	/**
	 * Shared logger for this class, taken from the program's log setup.
	 */
	static final Logger							LOGGER		= LogInit.getLogger();

	/**
	 * Monitor that setVisible notifies on every show and hide, so a thread waiting on it can check
	 * isVisible() again.
	 */
	public static final Object					lock		= new Object();
	/**
	 * Read once when the class loads. Later changes to the screen size are not seen.
	 */
	static final Dimension						SCREEN_SIZE	= Toolkit.getDefaultToolkit().getScreenSize();
	//
	private static boolean						status		= false;
	//
	protected String							restoreAs	= "";
	/**
	 * Entries are "machine|databasePath". MachineNamesActionPerformed matches them on the
	 * "machine|" prefix and lists the rest.
	 */
	public ArrayList<String>					dbList;
	/**
	 * Entries are "machine|databasePath|version". loadAndSelectDefaultBackupVersion matches them
	 * on the "machine|databasePath|" prefix.
	 */
	public ArrayList<String>					backupsList	= new ArrayList<>(10);
	//
	private javax.swing.JComboBox				BackupDates;
	private javax.swing.JButton					Cancel;
	private javax.swing.JComboBox				DatabasePaths;
	private javax.swing.JComboBox				MachineNames;
	private javax.swing.JButton					Restore;
	private javax.swing.JLabel					jLabel1;
	private javax.swing.JLabel					jLabel2;
	private javax.swing.JLabel					jLabel3;
	private javax.swing.JLabel					jLabel4;
	private javax.swing.JLabel					jLabel5;
	private javax.swing.JPanel					jPanel1;

	/**
	 * Centers the frame when it is shown, then changes visibility while holding lock so that the
	 * notifyAll call is legal.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// The centering uses the current size. After the constructor sizes the frame to the
			// screen, this gives an offset of (0, 0).
			setLocation(SCREEN_SIZE.width / 2 - this.getWidth() / 2, SCREEN_SIZE.height / 2 - this.getHeight() / 2);
		}
		// notifyAll throws IllegalMonitorStateException unless the caller holds lock's monitor, so
		// both calls stay inside the block.
		synchronized (lock) {
			super.setVisible(visible);
			lock.notifyAll();
		}
	}

	/**
	 * Builds the controls and labels, sizes the frame to the whole screen, and clears the
	 * designer's "Item n" entries. The database and backup lists are left holding only a blank row
	 * 0.
	 */
	public SelectRestoreOption() {
		dbList = new ArrayList<>(3);
		initComponents();
		setfont(jLabel1);
		setfont(jLabel2);
		setfont(jLabel3);
		setfont(jLabel4);
		setfont(jLabel5);
		// Must come after initComponents, which sets EXIT_ON_CLOSE. With this setting the window's
		// close box does nothing, so only Cancel or Restore hide the form.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setSize(SCREEN_SIZE.width, SCREEN_SIZE.height);
		setLocation(0, 0);
		setTitle("CROSS Library Cloud Restore...");
		this.MachineNames.removeAllItems();
		this.DatabasePaths.removeAllItems();
		// Row 0 is a blank placeholder, and the getters treat index 0 as "nothing chosen".
		this.DatabasePaths.addItem("");
		this.BackupDates.removeAllItems();
		this.BackupDates.addItem("");
	}

	/**
	 * Creates the combo boxes, buttons and labels, wires each control's action to the matching
	 * handler, and lays them out with GroupLayout. The labels are on the left and the controls sit
	 * in a column 136 pixels to their right.
	 */
	private void initComponents()  //GEN-BEGIN:initComponents
	{

		MachineNames = new javax.swing.JComboBox<>();
		DatabasePaths = new javax.swing.JComboBox<>();
		BackupDates = new javax.swing.JComboBox<>();
		Restore = new javax.swing.JButton();
		Cancel = new javax.swing.JButton();
		jLabel1 = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();
		jLabel4 = new javax.swing.JLabel();
		jPanel1 = new javax.swing.JPanel();
		jLabel5 = new javax.swing.JLabel();

		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

		MachineNames.setModel(new javax.swing.DefaultComboBoxModel<>(
				new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		MachineNames.setName("MachineNames");
		MachineNames.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				MachineNamesActionPerformed(evt);
			}
		});

		DatabasePaths.setModel(new javax.swing.DefaultComboBoxModel<>(
				new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		DatabasePaths.setName("DatabasePaths");
		DatabasePaths.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				DatabasePathsActionPerformed(evt);
			}
		});

		BackupDates.setModel(new javax.swing.DefaultComboBoxModel<>(
				new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		BackupDates.setName("BackupDates");
		BackupDates.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				BackupDatesActionPerformed(evt);
			}
		});

		Restore.setText("Restore the backup selected above...");
		// RestoreActionPerformed ignores any event whose command is not "RESTORE".
		Restore.setActionCommand("RESTORE");
		Restore.setName("Restore");
		Restore.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				RestoreActionPerformed(evt);
			}
		});

		Cancel.setText("Cancel");
		// CancelActionPerformed ignores any event whose command is not "CANCEL".
		Cancel.setActionCommand("CANCEL");
		Cancel.setName("Cancel");
		Cancel.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				CancelActionPerformed(evt);
			}
		});

		jLabel1.setText("Select Machine (where Backup was made):");
		jLabel1.setName("jLabel1");

		jLabel2.setText("Location and Name of Database to Restore:");
		jLabel2.setName("jLabel2");

		jLabel3.setText("Select which Backup Copy to Restore:");
		jLabel3.setName("jLabel3");

		jLabel4.setText("Click the button to do the restore process:");
		jLabel4.setName("jLabel4");

		jPanel1.setName("jPanel1");

		jLabel5.setText(
				"Select backup to restore by Machine it was from, database location/name, and Backup Version (marked by date/time--latest backup will auto-select.)");
		jLabel5.setName("jLabel5");

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addComponent(jLabel5,
						javax.swing.GroupLayout.DEFAULT_SIZE, 723, Short.MAX_VALUE));
		jPanel1Layout.setVerticalGroup(jPanel1Layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						javax.swing.GroupLayout.Alignment.TRAILING,
						jPanel1Layout.createSequentialGroup().addGap(0, 11, Short.MAX_VALUE)
								.addComponent(jLabel5)));

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								javax.swing.GroupLayout.Alignment.TRAILING,
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(jPanel1,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(Cancel)
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addGroup(
																				layout
																						.createParallelGroup(
																								javax.swing.GroupLayout.Alignment.LEADING)
																						.addComponent(
																								jLabel1,
																								javax.swing.GroupLayout.DEFAULT_SIZE,
																								javax.swing.GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)
																						.addComponent(
																								jLabel2,
																								javax.swing.GroupLayout.DEFAULT_SIZE,
																								javax.swing.GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)
																						.addComponent(
																								jLabel3,
																								javax.swing.GroupLayout.DEFAULT_SIZE,
																								javax.swing.GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)
																						.addComponent(
																								jLabel4,
																								javax.swing.GroupLayout.DEFAULT_SIZE,
																								javax.swing.GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE))
																		.addGap(136, 136, 136)
																		.addGroup(
																				layout
																						.createParallelGroup(
																								javax.swing.GroupLayout.Alignment.TRAILING,
																								false)
																						.addComponent(
																								Restore,
																								javax.swing.GroupLayout.DEFAULT_SIZE,
																								javax.swing.GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)
																						.addComponent(
																								BackupDates,
																								0,
																								javax.swing.GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)
																						.addComponent(
																								DatabasePaths,
																								0,
																								javax.swing.GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)
																						.addComponent(
																								MachineNames,
																								0,
																								376,
																								Short.MAX_VALUE)))).addContainerGap()));
		layout
				.setVerticalGroup(layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addComponent(jPanel1,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																MachineNames,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(jLabel1))
										.addGap(28, 28, 28)
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																DatabasePaths,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(jLabel2))
										.addGap(31, 31, 31)
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																BackupDates,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(jLabel3))
										.addGap(35, 35, 35)
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(Restore).addComponent(jLabel4))
										.addGap(18, 18, 18).addComponent(Cancel).addContainerGap(42,
												Short.MAX_VALUE)));

		// getPreferredSize returns the screen size, so pack() sizes the frame to fill the screen.
		pack();
	}// GEN-END:initComponents

	/**
	 * Handles Cancel. When the command and event id pass the checks and the form is visible, it
	 * clears status and hides the form, which wakes any thread waiting on lock.
	 */
	private void CancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
		if (evt.getActionCommand() == null) {
			LOGGER.debug("jButtonCancelActionPerformed--return null");
			return;
		} else {
			LOGGER.debug("jButtonCancelActionPerformed - getActionCommand()==" +
					evt.getActionCommand() + " getID()==" + evt.getID() + " evt.getID()==ActionEvent.ACTION_PERFORMED: "
					+ (evt.getID() == ActionEvent.ACTION_PERFORMED));
			// Only the command set on the Cancel button in initComponents passes this check.
			if (evt.getActionCommand().compareTo("CANCEL") != 0) {
				LOGGER.debug("jButtonCancelActionPerformed--return not Click event");
				return;
			} else if (evt.getID() != ActionEvent.ACTION_PERFORMED) {
				LOGGER.debug("jButtonCancelActionPerformed--return not ACTION_PERFORMED event");
				return;
			}
		}
		if (this.isVisible()) {
			status = false;
			setVisible(false);
		}
	}

	/**
	 * Handles Restore. It loops until the user either supplies a destination ending in .L17 or
	 * cancels. Missing machine, database or backup selections end the handler early with a dialog
	 * and move focus to the empty field. status is set true only on the .L17 path.
	 */
	private void RestoreActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
		if (evt.getActionCommand() == null) {
			LOGGER.debug("jButton1ActionPerformed--return null");
			return;
		} else {
			LOGGER.debug("jButton1ActionPerformed - getActionCommand()==" + evt.getActionCommand() + " getID()=="
					+ evt.getID());
			if (evt.getActionCommand().compareTo("RESTORE") != 0) {
				LOGGER.debug("jButton1ActionPerformed--return not Click event");
				return;
			} else if (evt.getID() != ActionEvent.ACTION_PERFORMED) {
				LOGGER.debug("jButton1ActionPerformed--return not ACTION_PERFORMED event");
				return;
			}
		}
		if (this.isVisible()) {
			while (true) {
				// Taken again on every pass, so after a rejected entry the prompt shows the
				// selected database path again, not the user's last text.
				restoreAs = getDatabaseToRestore();
				if (validBackupPath(true) == false)
					return;
				if (getBackupName().length() == 0) {
					JOptionPane.showMessageDialog(this,
							"You have not specified the BACKUP you wish to restore!"
									+ "\n\nIf you have any doubt, please select the LATEST_BACKUP entry.",
							"SELECTION ERROR!", JOptionPane.ERROR_MESSAGE);
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							BackupDates.requestFocusInWindow();
						}
					});
					return;
				} else {
					// The default answer is the selected database path. If the user changes
					// nothing, the backup is restored to the place it came from.
					restoreAs = JOptionPane.showInputDialog(
							"You may press enter to restore this backup to the location where it was backed up from\n"
									+ ", or, if different, you may specify the destination location that you desire.",
							restoreAs);
					// showInputDialog returns null when its dialog is cancelled. That ends the
					// restore, and restoreAs stays null, so getRestoreAsFile returns null.
					if (restoreAs == null) {
						status = false;
						JOptionPane.showMessageDialog(this, "NO RESTORE DONE.  The user cancelled the process!",
								"Database Restore Canceled...", JOptionPane.INFORMATION_MESSAGE);
						setVisible(false);
						return;
					}
					// verify that this is a valid file name.
					try {
						// Any Throwable raised while building the File and its URL counts as an
						// invalid path and sends the user back to the prompt.
						new File(restoreAs).toURI().toURL();
					} catch (Throwable e) {
						LOGGER.error("", e);
						JOptionPane.showMessageDialog(
								this,
								"You specified an invalid restore path and filename!  \n\nPlease check any changes you made and try again.",
								"Try Again...", JOptionPane.WARNING_MESSAGE);
						continue;
					}
					//
					if (restoreAs.toUpperCase().endsWith(".L17")) {
						status = true; // successful return
						setVisible(false);
						return;
					}
					JOptionPane
							.showMessageDialog(
									this,
									"You specified an invalid restore filename!  \n\nYou must restore only to an .L17 file.  \n\nPlease try again.",
									"Invalid Filename...", JOptionPane.WARNING_MESSAGE);
				} // end else not empty specification
			} // end forever loop
		}
	}//GEN-LAST:event_jButton1ActionPerformed

	/**
	 * Runs when the backup selection changes. If a backup is chosen, it checks quietly... no: it
	 * checks the machine and database with dialogs, and in either case it moves focus to Restore.
	 */
	private void BackupDatesActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_comboBox3ActionPerformed
	{//GEN-HEADEREND:event_comboBox3ActionPerformed
		if (evt.getActionCommand() == null) {
			return;
		} else {
			LOGGER.debug("BackupDatesActionPerformed - getActionCommand()==" +
					evt.getActionCommand() + " getID()==" + evt.getID());
			if (evt.getActionCommand().compareTo("comboBoxChanged") != 0) {
				return;
			} else if (evt.getID() != ActionEvent.ACTION_PERFORMED) {
				return;
			}
		}
		if (evt.getActionCommand().equals("Pre_Click")) { // we entered a new command reason without changing values.
			return;
		}
		//
		if (getBackupName().length() > 0) {
			if (validBackupPath(true) == false) {
				return;
			}
		}
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				Restore.requestFocusInWindow();
			}
		});
	}//GEN-LAST:event_comboBox3ActionPerformed

	/**
	 * Runs when the machine selection changes. It rebuilds the database list from dbList and
	 * selects the only database automatically when there is exactly one. Then it tries to load the
	 * backup list.
	 */
	private void MachineNamesActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_comboBox1ActionPerformed
	{//GEN-HEADEREND:event_comboBox1ActionPerformed
		if (evt.getActionCommand() == null) {
			LOGGER.debug("MachineNamesActionPerformed--return null");
			return;
		} else {
			LOGGER.info("MachineNamesActionPerformed - getActionCommand()==" + evt.getActionCommand() + " getID()=="
					+ evt.getID());
			if (evt.getActionCommand().compareTo("comboBoxChanged") != 0) {
				LOGGER.warn("MachineNamesActionPerformed--return not Click event");
				return;
			} else if (evt.getID() != ActionEvent.ACTION_PERFORMED) {
				LOGGER.debug("MachineNamesActionPerformed--return not ACTION_PERFORMED event");
				return;
			}
		}
		LOGGER.debug("MachineNamesActionPerformed--2");
		// For a machine "HOST1", the prefix is "HOST1|". The entry "HOST1|C:\DB\A.L17" then adds
		// "C:\DB\A.L17".
		String lookupDBsFor = this.getOriginalMachineName() + "|";
		String cmd = DatabasePaths.getActionCommand();
		// While the command is "Pre_Click", the DatabasePaths listener drops the events fired by
		// the item changes below, because it only acts on "comboBoxChanged". The old command is
		// put back before a database is selected.
		DatabasePaths.setActionCommand("Pre_Click");
		DatabasePaths.removeAllItems();
		DatabasePaths.addItem("");
		int iCount = 0;
		for (String s : dbList) {
			if (s.startsWith(lookupDBsFor)) {
				DatabasePaths.addItem(s.substring(lookupDBsFor.length()));
				iCount++;
			}
		}
		// Goes back to the blank row. Any exception thrown from the selection change is ignored.
		if (DatabasePaths.getSelectedIndex() != 0) {
			try {
				DatabasePaths.setSelectedIndex(0);
			} catch (Throwable t) {
			}
		}
		// The real command is put back before the single entry is selected. That selection fires
		// DatabasePathsActionPerformed, which loads the backups.
		DatabasePaths.setActionCommand(cmd);
		if (iCount == 1) {
			DatabasePaths.setSelectedIndex(1);
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					BackupDates.requestFocusInWindow();
				}
			});
		}

		// When there is no single database to select, row 0 stays chosen. autoSelectBestBackupSet
		// then fails its silent check and only logs a warning.
		autoSelectBestBackupSet();
	} //GEN-LAST:event_comboBox1ActionPerformed

	/**
	 * Runs when the database selection changes, and reloads the backup list for the current
	 * machine and database.
	 */
	private void DatabasePathsActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_comboBox2ActionPerformed
	{//GEN-HEADEREND:event_comboBox2ActionPerformed
		if (evt.getActionCommand() == null) {
			LOGGER.debug("DatabasePathsActionPerformed--return null");
			return;
		} else {
			LOGGER.debug("DatabasePathsActionPerformed - getActionCommand()=={} getID()=={}", evt.getActionCommand(),
					evt.getID());
			if (evt.getActionCommand().compareTo("comboBoxChanged") != 0) {
				LOGGER.debug("DatabasePathsActionPerformed--return not Click event");
				return;
			} else if (evt.getID() != ActionEvent.ACTION_PERFORMED) {
				LOGGER.debug("DatabasePathsActionPerformed--return not ACTION_PERFORMED event");
				return;
			}
		}
		autoSelectBestBackupSet();
	} //GEN-LAST:event_comboBox2ActionPerformed

	/**
	 * Makes pack() size the frame to the full screen.
	 */
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(SCREEN_SIZE.width, SCREEN_SIZE.height);
	}

	/**
	 * Fails when no real machine row is chosen. verbose only decides whether an error dialog is
	 * shown. Moving focus to the machine list is always queued.
	 */
	public final boolean validMachineName(boolean verbose) {
		if (this.getOriginalMachineName().length() == 0) {
			if (verbose) {
				JOptionPane
						.showMessageDialog(this,
								"You have not specified the MACHINE from which you wish to restore!",
								"SELECTION ERROR!", JOptionPane.ERROR_MESSAGE);
			}
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					MachineNames.requestFocusInWindow();
				}
			});
			return false;
		}
		return true;
	}

	/**
	 * First checks the machine through validMachineName, then the database. Focus is sent to the
	 * first empty field.
	 */
	public final boolean validBackupPath(boolean verbose) {
		if (!validMachineName(verbose))
			return false;

		if (this.getDatabaseToRestore().length() == 0) {
			if (verbose) {
				JOptionPane.showMessageDialog(this,
						"You have not specified the DATABASE you wish to restore!",
						"SELECTION ERROR!", JOptionPane.ERROR_MESSAGE);
			}
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					DatabasePaths.requestFocusInWindow();
				}
			});
			return false;
		}
		return true;
	}

	/**
	 * Builds on validBackupPath and adds the backup check, so the three methods report the first
	 * missing choice in screen order.
	 */
	public final boolean validBackupVersion(boolean verbose) {
		if (!validBackupPath(verbose))
			return false;
		if (this.getBackupName().length() == 0) {
			if (verbose) {
				JOptionPane
						.showMessageDialog(this,
								"You have not specified the BACKUP VERSION you wish to restore!"
										+ "\n\nIf you have any doubt, please select the LATEST_BACKUP entry.",
								"SELECTION ERROR!", JOptionPane.ERROR_MESSAGE);
			}
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					BackupDates.requestFocusInWindow();
				}
			});
			return false;
		}
		return true;
	}

	/**
	 * Fills the machine list from br, one reformatted name per line, after a "Start here..." row
	 * 0. Reading stops at end of input or at the line "|". In the second case the reader is left
	 * just past that line for any later reads.
	 */
	public void initMachineNames(BufferedReader br) {
		MachineNames.removeAll();
		MachineNames.removeAllItems();
		MachineNames.addItem("Start here...");

		String s = null;
		try {
			// a line holding only "|" ends the list of machines
			while ((s = br.readLine()) != null) {
				if (s.equals("|"))
					break;
				MachineNames.addItem(L17HelperTrayIcon.reformatPath(s));
			}
		} catch (IOException e) {
			LOGGER.warn("", e);
			SwingUtils.showMessageDialog(null, this,
					"Error loading the list of Machines from which \n backups have been made on your account.");
		}
	}

	/**
	 * Static, so all instances share one flag. Only RestoreActionPerformed sets it true. Cancel
	 * and a cancelled destination prompt set it false.
	 */
	public boolean status() {
		return status;
	}

	/**
	 * Returns "" when nothing is selected or when the blank row 0 is selected. Otherwise it
	 * returns the path text as listed.
	 */
	public String getDatabaseToRestore() {
		if (DatabasePaths.getSelectedItem() == null) {
			return "";
		}
		if (DatabasePaths.getSelectedIndex() == -1 || DatabasePaths.getSelectedIndex() == 0) {
			return "";
		}
		return (String) DatabasePaths.getSelectedItem();
	}

	public String getDatabaseFilename() {
		return new File(this.getDatabaseToRestore()).getName();
	}

	public String getDatabasePathName() {
		return new File(this.getDatabaseToRestore()).getParent();
	}

	/**
	 * Makes the same checks as getBackupStage, so it gives the same result: the chosen version
	 * with its " (...)" suffix removed, or "".
	 */
	public String getBackupName() {
		if (BackupDates.getSelectedItem() == null) {
			return "";
		}
		if (BackupDates.getSelectedIndex() == -1 || BackupDates.getSelectedIndex() == 0) {
			return "";
		}
		return getBackupStage();
	}

	public String getBackupStage() {
		if (BackupDates.getSelectedItem() == null) {
			return "";
		}
		if (BackupDates.getSelectedIndex() == -1 || BackupDates.getSelectedIndex() == 0) {
			return "";
		}
		return stripDateTimeInfo((String) BackupDates.getSelectedItem());
	}

	/**
	 * Row 0 is the "Start here..." prompt, so it returns "" as if nothing were chosen.
	 */
	public String getOriginalMachineName() {
		if (MachineNames.getSelectedItem() == null) {
			return "";
		}
		if (MachineNames.getSelectedIndex() == -1 || MachineNames.getSelectedIndex() == 0) {
			return "";
		}
		return (String) MachineNames.getSelectedItem();
	}

	/**
	 * Resets the machine list to "Start here..." and shows the form centered. The reset is made
	 * under the "Pre_Click" command, so MachineNamesActionPerformed ignores it and the other lists
	 * are not rebuilt.
	 */
	public void showForm() {
		pack();
		String cmd = MachineNames.getActionCommand();
		MachineNames.setActionCommand("Pre_Click");
		try {
			MachineNames.setSelectedIndex(0);
		} catch (Throwable t) {
		}
		MachineNames.setActionCommand(cmd);
		setVisible(true);
	}

	/**
	 * Cuts the text at the first " (". For example, "LATEST_BACKUP (info)" gives "LATEST_BACKUP".
	 * Text without " (" is returned whole, and null gives "".
	 */
	private static String stripDateTimeInfo(String in) {
		if (in == null)
			return "";
		int i = in.indexOf(" (");
		if (i != -1) {
			return in.substring(0, i);
		}
		return in;
	}

	public File getRestoreAsFile() {
		if (null == restoreAs)
			return null;
		if (restoreAs.length() == 0)
			return null;
		// The whole path is upper-cased, so "c:\db\x.l17" gives "C:\DB\X.L17".
		// Returns null when no destination was accepted.
		return new File(restoreAs.toUpperCase());
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// Builds and shows the form on the event thread with no machines, databases or backups
		// loaded.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				new SelectRestoreOption().setVisible(true);
			}
		});
	}

	/**
	 * Rebuilds the backup list from backupsList entries that start with matchBackupPath and do not
	 * contain "DB (". Each entry is listed without its prefix. With no entries it leaves only the
	 * blank row. With one entry it selects it. With several it selects the first entry containing
	 * LATEST_BACKUP, or leaves the blank row selected if there is none.
	 */
	private void loadAndSelectDefaultBackupVersion(String matchBackupPath) {
		String cmd = BackupDates.getActionCommand();
		// Every selection change below happens under "Pre_Click", so BackupDatesActionPerformed
		// ignores it. The early return and the finally at the end restore the command.
		BackupDates.setActionCommand("Pre_Click");
		BackupDates.removeAllItems();
		BackupDates.addItem("");
		int iCount = 0;
		for (String s : backupsList) {
			if (s.startsWith(matchBackupPath)) {
				if (!s.contains("DB (")) {
					// For the prefix "HOST1|C:\DB\A.L17|", the entry
					// "HOST1|C:\DB\A.L17|LATEST_BACKUP (info)" is listed as "LATEST_BACKUP
					// (info)".
					BackupDates.addItem(s.substring(matchBackupPath.length()));
					iCount++;
				}
			}
		}
		BackupDates.repaint();
		// Clears the selection before forcing row 0, so the list starts with no backup chosen
		// whatever was selected before.
		BackupDates.setSelectedItem(null);
		try {
			BackupDates.setSelectedIndex(0);
		} catch (Throwable t) {
		}
		// When nothing matches, only the blank row is left. The command must be restored here
		// because this return comes before the try whose finally does that.
		if (iCount < 1) {
			LOGGER.warn("NO BACKUP ENTRIES loaded for selection! trace: {}", Strings.shortStackTrace(8));
			BackupDates.setActionCommand(cmd);
			return;
		}
		try {
			if (iCount == 1) {
				try {
					BackupDates.setSelectedIndex(1);
				} finally {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							Restore.requestFocusInWindow();
						}
					});
				}
			} else {
				try {
					// pick latest...
					if (backupsList != null && backupsList.size() > 0) {
						Object[] backups = backupsList.toArray();
						// Starts at the blank row, so the first matching entry gets combo index 1
						// and each later match gets the next index.
						int comboIndex = 0; // remember we added empty at beginning
						for (int i = 0; i < backups.length; i++) {
							if (backups[i] instanceof String) {
								String backup = (String) backups[i];
								// This filter must match the one in the loop above so comboIndex
								// counts the same entries that were added. Otherwise the wrong row
								// would be selected.
								if (backup.startsWith(matchBackupPath) && !backup.contains("DB (")) {
									comboIndex++;
									if (backup.contains("LATEST_BACKUP")) {
										BackupDates.setSelectedIndex(comboIndex);
										return;
									}
								}
							}
						}
					}
				} finally {
					// Runs after the early return inside the loop too, so focus moves to the
					// backup list whether or not LATEST_BACKUP was found.
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							BackupDates.requestFocusInWindow();
						}
					});
				}
			}
		} finally {
			BackupDates.setActionCommand(cmd);
		}

	}

	/**
	 * Loads the backups only when both a machine and a database are chosen. The check is made
	 * without dialogs, because it runs on every selection change. A missing choice only logs a
	 * short stack trace.
	 */
	private void autoSelectBestBackupSet() {
		if (!validBackupPath(false)) {
			LOGGER.warn("selections not yet ready... trace: {}", Strings.shortStackTrace(8));
			return;
		}
		// For example, machine "HOST1" and database "C:\DB\A.L17" give "HOST1|C:\DB\A.L17|".
		String matchBackupPath = this.getOriginalMachineName() + "|" +
				this.getDatabaseToRestore() + "|";
		loadAndSelectDefaultBackupVersion(matchBackupPath);

	}

	/**
	 * Sets a plain 12-point "Dialog" font, the logical font Java always maps to a real one. A new
	 * Font is created on each call.
	 */
	private void setfont(JLabel element) {
		Font dialog = new Font("Dialog", Font.PLAIN, 12);
		element.setFont(dialog);
	}
}
