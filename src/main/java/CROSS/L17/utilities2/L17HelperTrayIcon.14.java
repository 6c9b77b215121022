package CROSS.L17.utilities2;
import CROSS.global.Globals;
import CROSS.global.SQLLib;
import CROSS.global.Strings;
import CROSS.global.swing.SwingUtils;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.local.interf.IShutdownProc;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import org.apache.logging.log4j.Logger;

/**
 * Helpers for the tray icon utilities, including copying records between databases
 * during import, export and rebuild.
 */
@SuppressWarnings("FinalClass")
public class L17HelperTrayIcon implements IShutdownProc, IL17TrayIcon {
	static final Logger LOGGER = LogInit.getLogger();

	/**
	 * The JFrame to be "window-d" over during things like dialog messages and such.
	 */
	private static volatile JFrame frmMain;
	private static int iProgress;
	private static Statement statement;
	private static Statement statementTo;

	/**
	 * getColValue returns the value of the field for the result set supplied.
	 * @param  srcRS the Result Set.
	 * @param  i column index
	 * @param  ct column type code as translated by xlateColType (1 marks an excluded column)
	 * @return  value as a string
	 */
	@SuppressWarnings("cyclomaticcomplexity")
	private static String getColValue(final ResultSet srcRS, final int i, final int ct) {
		String x = "";
		Timestamp t;
		if (ct == 1) {
			x = "";
		} else {
			try {
				if (ct == 2) {
					x = getRSStringValue(i, srcRS);
				} else if (ct == 3) {
					x = getRSStringValue(i, srcRS);
				} else if (ct == 4) {
					x = getRSLongValue(i, srcRS);
				} else if (ct == 5) {
					x = getRSLongValue(i, srcRS);
				} else if (ct == 6) {
					x = getRSDoubleValue(srcRS, i);
				} else if (ct == 7) {
					x = getRSStringValue(i, srcRS);
				} else if (ct == 8) {
					x = getRSStringValue(i, srcRS);
				} else if (ct == 9) {
					final Integer fi = srcRS.getInt(i);
					if (srcRS.wasNull()) {
						x = "null";
					} else {
						x = fi.toString();
					}
				} else if (ct == 10) {
					final Float f = srcRS.getFloat(i);
					if (srcRS.wasNull()) {
						x = "null";
					} else {
						x = f.toString();
					}
				} else if (ct == 11) {
					x = getRSDoubleValue(srcRS, i);
				} else if (ct == 12) {
					x = getRSByteValue(i, srcRS);
				} else if (ct == 13) {
					x = getRSBooleanValue(i, srcRS);
				} else if (ct == 14) {
					x = getRSShortValue(i, srcRS);
				} else if (ct == 15) {
					x = getRSShortValue(i, srcRS);
				} else if (ct == 16) {
					x = getRSByteValue(i, srcRS);
				} else if (ct == 17) {
					x = getRSDoubleValue(srcRS, i);
				} else if (ct == 18) {
					x = getRSBooleanValue(i, srcRS);
				} else if (ct == 19) {
					t = srcRS.getTimestamp(i);
					if (srcRS.wasNull()) {
						x = null;
					} else {
						x = "'" + t.toString().substring(0, 19) + "'";
					}
				} else if (ct == 20) {
					Blob b = srcRS.getBlob(i);
					if (srcRS.wasNull()) {
						x = null;
					} else {
						x = b.toString();
					}
				} else if (ct == 21) {
					Clob b = srcRS.getClob(i);
					if (srcRS.wasNull()) {
						x = null;
					} else {
						x = b.toString();
					}
				} else {
					LOGGER.error("--- UNKNOWN FIELD DATATYPE='{}' ---{}", ct, Strings.shortStackTrace(10));
					x = "";
				}
			} catch (SQLException e) {
				LOGGER.error("", e);
			}
		}
		return x;
	}

	/**
	 * getFieldType returns the type name of a field for the result set and field
	 * number supplied.
	 * @param iSourceCol column index
	 * @param  rsmd (source) ResultSet meta data
	 * @param  rsmdRefTableLayout meta data - optional from 'Reference Table Layout'
	 * @param  sAsName (as) name of the field or allias
	 * @return field type name as reported by the driver
	 * @throws java.sql.SQLException if a database access error occurs
	 */
	@SuppressWarnings("ReuseOfLocalVariable")
	private static String getFieldType(final int iSourceCol, final ResultSetMetaData rsmd, final ResultSetMetaData rsmdRefTableLayout, final String sAsName) throws SQLException {

		// if reference table available, look for a type from it...

		if (rsmdRefTableLayout != null) {
			for (int i = 1; i <= rsmdRefTableLayout.getColumnCount(); i++) {
				if (rsmdRefTableLayout.getColumnName(i).compareTo(sAsName) == 0) {
					return rsmdRefTableLayout.getColumnTypeName(i);
				}
			}
		}

		// Return driver type name...

		return rsmd.getColumnTypeName(iSourceCol);

	}

	/**
	 * copyRecords performs the heart of the import, export and rebuild operations by selecting
	 * all the records from one table and inserting them into another table.  This is really
	 * just an application of the old SQL statement "INSERT INTO &lt;tableTo&gt; SELECT *
	 * FROM &lt;source&gt;", done row by row.
	 * @param  owner <code>IShutdownProc</code> use null for no owner
	 * @param  inQuery query selecting the source records
	 * @param  tableTo table (or text file) the records are copied into
	 * @param  dbFileName fully-qualified (including path) file name of the destination/main database
	 * @param  userFilename file name of the database shown in progress messages
	 * @param  progressMonitor for indicating progress, if non-null
	 * @param  filenameBackup path to file that is backup copy of export/import/rebuild
	 * @param  op IL17TrayIcon.operations
	 * @param  excludes array of fields to exclude from creation of the new table
	 * @param  refTableLayout optional: the name of the MAIN table containing the CURRENT field layout
	 * @param  enUsLocale in US locale
	 * @param  toV4 converting to version 4 database format
	 * @return false if user canceled (imports and rebuilds only, irrelevant for export)
	 */
	@SuppressWarnings({"SleepWhileInLoop", "ImplicitNumericConversion", "LocalVariableHidesMemberVariable",
		"ObjectAllocationInLoop", "AssignmentToMethodParameter", "CallToThreadYield", "MagicNumber", "null", "WaitWhileNotSynced", "MethodWithMultipleLoops", "ObjectEquality"})
	private static boolean copyRecords(final IShutdownProc owner,
			final String inQuery,
			final String tableTo,
			final String dbFileName,
			String userFilename,
			final ProgressMonitor progressMonitor,
			final String filenameBackup,
			final IL17TrayIcon.operations op,
			final String[] excludes,
			String refTableLayout,    //optional: the name of the MAIN table containing the CURRENT field layout
			final boolean enUsLocale,
			final boolean toV4) {

		ResultSet refTableRS = null;
		ResultSetMetaData rsmdRefTableLayout = null;
		if (refTableLayout != null) {
			final String refTableQuery = "SELECT TOP 1 * FROM [" + refTableLayout + "];";
			try {
				refTableRS = statementTo.executeQuery(refTableQuery);
				try {
					rsmdRefTableLayout = refTableRS.getMetaData();
				} catch (SQLException e) {
					LOGGER.error("", e);
				}
			} catch (SQLException e) {
				LOGGER.error("REF TABLE SQL SELECT: {}", refTableQuery);
				LOGGER.error("", e);
			}
		}

		final boolean workImport = (op == IL17TrayIcon.operations.OP_IMPORT);
		final boolean workExport = (op == IL17TrayIcon.operations.OP_EXPORT);

		final boolean importOp = workImport;
		final boolean export = workExport;

		int i, j;

		int colCount;
		String sAsName;
		int[] iColType;
		final String[] colName;
		final String[] colMapTable;
		ResultSet srcRS = null;
		ResultSetMetaData rsmd = null;

		String x;

		String fieldNames = "";
		String keymatch;

		/*
		* Statistics on records processed
		*/

		int inCount = 0;
		int outCount = 0;

		try {
			try {
				// open source file...

				srcRS = statement.executeQuery(inQuery);
			} catch (SQLException e) {
				LOGGER.error("SQL SELECT: {}", inQuery);
				LOGGER.error("", e);
			}

			try {
				rsmd = srcRS.getMetaData();
			} catch (SQLException e) {
				LOGGER.error("", e);
			}

			try {
				colCount = rsmd.getColumnCount();
				LOGGER.info("Cols=" + colCount);
			} catch (SQLException e) {
				LOGGER.error("", e);
				colCount = 0;
			}

			fieldNames = "";
			String createList = "";

			/*
			* iColType holds the translated type code of each column (1 for an excluded column);
			* colName contains the actual field names.
			*/

			iColType = new int[colCount + 1];
			colName = new String[colCount + 1];
			colMapTable = new String[colCount + 1];

			/*
			* Identify the fields we are working with as we move from one table to the next...
			*/

			int importFieldAccn = 0, importFieldAuthor = 0, importFieldTitle = 0; // only used when importing

			eloop:
				for (i = 1; i <= colCount; i++) {

					try {
						colName[i] = rsmd.getColumnName(i);
						if (colName[i].compareTo("Accession.") == 0) {
							importFieldAccn = i;
						}
						if (colName[i].compareTo("Author") == 0) {
							importFieldAuthor = i;
						}
						if (colName[i].compareTo("Title") == 0) {
							importFieldTitle = i;
						}

						iColType[i] = xlateColType(rsmd.getColumnTypeName(i));
					} catch (SQLException e) {
						LOGGER.error("", e);
					}

					/*
					 * Skip excluded columns; an entry in brackets excludes every column
					 * whose upper-case name contains the bracketed text.
					 */

					if (excludes != null) {
						for (j = 0; j < excludes.length; j++) {
							if (excludes[j].contains("[") && excludes[j].contains("]")) {
								// try matching excludes... (the special form used to simulate 'contains')
								if (colName[i].toUpperCase().contains(excludes[j].substring(1, excludes[j].length() - 1))) {
									LOGGER.info("Column " + i + " excluded because " + colName[i].toUpperCase() + " contains " + excludes[j].substring(1, excludes[j].length() - 1));
									colName[i] = null;
									iColType[i] = 1;
									colMapTable[i] = null;
									continue eloop;   // next field
								}
							} else {
								if (colName[i].compareTo(excludes[j]) == 0) {
									LOGGER.info("Column " + i + " excluded because " + colName[i] + " matches " + excludes[j]);
									colName[i] = null;
									iColType[i] = 1;
									colMapTable[i] = null;
									continue eloop;   // next field
								}
							}
						}
					}
					// field names
					try {
						sAsName = "";
						if (export) {
							sAsName = rsmd.getColumnLabel(i);   // pick up any "as fieldname" definitions
						}
						if (sAsName.length() == 0) {
							sAsName = rsmd.getColumnName(i);
						}
						fieldNames += "[" + sAsName + "], ";
					} catch (SQLException e) {
						LOGGER.error("", e);
						try {
							sAsName = rsmd.getColumnName(i);
						} catch (Throwable e2) {
							LOGGER.error("", e2);
							sAsName = "";
						}
					}

					// column definitions...

					try {
						createList += "[" + sAsName + "] " + getFieldType(i, rsmd, rsmdRefTableLayout, sAsName) + ", ";
					} catch (SQLException e) {
						LOGGER.error("", e);
					}

				}

			fieldNames = Strings.trimTrailing(fieldNames, ", "); // strip off trailing ", ".
			createList = Strings.trimTrailing(createList, ", ");
			LOGGER.debug("Field columns before copyRecords begins: {}", fieldNames);
			for (int i1 = 0; i1 < colName.length; i1++) {
				LOGGER.debug("Field{} {}", i1, colName[i1]);
			}

			/*
			* The field names and their types are known now; on export drop the old target
			* and create the target table with the columns listed above.
			*/

			LOGGER.info("Mapping (for table '{}'): {}", tableTo, createList);

			if (export) {
				if (tableTo.toUpperCase().endsWith(".TXT")) {
					File.safeDelete(new File(dbFileName).getParent() + File.separator + tableTo);
				} else {
					try {
						statementTo.executeUpdate("DROP TABLE [" + tableTo + "];");
					} catch (SQLException e) {
						LOGGER.error("", e);
					}
				}
			}
			try {
				statementTo.executeUpdate("CREATE TABLE [" + tableTo + "] (" + createList + ")" + ";");
			} catch (SQLException e) {
				LOGGER.warn("", e);
			}
			SwingUtils.runNowIfDispatch(() -> {
				// update the notes and the progress of the progress monitor.
				ProgressMonitor pm = progressMonitor;
				if (pm == null) {
					pm = new ProgressMonitor(SwingUtils.ensureValidRootFrame(frmMain),
							(op == IL17TrayIcon.operations.OP_EXPORT ? "Exporting"
							: (op == IL17TrayIcon.operations.OP_IMPORT ? "Importing" : "Rebuilding"))
							+ " Database: '" + dbFileName + "'\n...Please wait...", "", 0, 20);
				}

				if (pm == null) {
					return;
				}

				if (export) {
					pm.setNote("Exporting all Library 1.7 records to " + tableTo);
				} else if (importOp) {
					pm.setNote("Importing all Library 1.7 records from " + tableTo + " into " + dbFileName);
				} else {
					pm.setNote("Rebuilding all available '" + tableTo + "'.");
				}
				iProgress += 5;
				pm.setProgress(iProgress);
			});

			String importAccn = "", importAuthor = "", importTitle = "";
			String values = "";
			int accnStartPos = 0;
			int accnStopPos = 0;
			int remapAccnNbr = 0;
			boolean dropThisDup = false;
			boolean dropAllDups = false;
			boolean dupRec = false;
			String sErrorWithAccn = "";
			String sRemapAccnNbr = "";    // new Accession number to remap this one
			int iOpt = 0;

			while (srcRS.next()) {
				inCount++;

				if (inCount % 3000 == 0) {
					String tempUserFileName = userFilename;

					fileRebuildMsg(tempUserFileName, op);

				}

				values = "";

				for (i = 1; i <= colCount; i++) {
					x = getColValue(srcRS, i, iColType[i]);

					// pick up location of Accn, Author, Title within the record
					if (importOp && i == importFieldAccn) {
						accnStartPos = values.length();
					}

					values = values + x;

					// when importing, remember the Accn position and the Title and Author values

					if (importOp) {
						if (i == importFieldAccn) {
							importAccn = x;
							accnStopPos = values.length() + 1; // pick up the length of this
						} else if (i == importFieldTitle) {
							importTitle = x;
						} else if (i == importFieldAuthor) {
							importAuthor = x;
						}
					}

					values = values + ", ";
				}
				if (progressMonitor != null && !export
						&& !importOp
						&& progressMonitor.isCanceled()) {
					// cancel button terminates the rebuild...

					srcRS = SQLLib.rsClose(srcRS);

					// close the databases being used by this utility...

					closeDBs_OLD(op, progressMonitor, dbFileName, filenameBackup, enUsLocale, toV4);

					// restore the backup copy over the database file...

					if (filenameBackup != null) {
						if (!new File(filenameBackup).copyFile(dbFileName)) {
							final String msg = "The Acme software failed to restore "
									+ "the backup file '" + filenameBackup + "' to "
									+ "'" + dbFileName
									+ "'\n when cancelling the " + op + " process"
									+ "\n--call Acme Software Co. (1-800-555-0199) for further help.";
							LOGGER.error(msg + "--{}", Strings.shortStackTrace(15));
							SwingUtils.showMessageDialog(owner, frmMain, msg);
							return false;
						}
					}
					SwingUtils.showMessageDialog(owner, frmMain, "Database rebuilding for '" + dbFileName + "' has been cancelled!");
					return false;
				}

				values = Strings.trimTrailing(values, ", ");
				try {

					/*
					 * If duplicates are possible:
					 *  1. Check for duplicate using accesssion #...
					 *  2. If it already exists AND the imported record has the SAME Title and Author,
					 *     Prompt whether to remap it, drop this duplicate or drop ALL duplicates
					 *  3. Otherwise a duplicate Accn is remapped (and the values string rewritten) --> remapAccnNbr
					 *  4. Can also specify choice to remap all subsequent duplicates
					 * 	5. Also provide the capaibility to just DROP this one duplicate record
					 *     from the import operation.
					 */
					if ((importOp) && (tableTo.compareTo("LIBRARY RECORDS") == 0)) {

						// if duplicates are possible, allow the user the opportunity to change

						keymatch = checkForDuplicateAcnn(statementTo, Integer.valueOf(importAccn));
						dupRec = false;
						if (keymatch != null) {
							dupRec = true; // possible to drop or remap this record...
							if (keymatch.compareTo(importTitle + "|" + importAuthor) == 0) {
								if (dropAllDups) {
									continue; // next record is automatically dropped at this point
								} else {
									dropThisDup = false;
									dropAllDups = false;
									final String[] options = {"Remap Accn#", "Drop Record", "Drop ALL Duplicates"};
									final int iOptDups = SwingUtils.showOptionDialog(null, frmMain,
											"This record appears to already be in this database!\n\n"
											+ "Title: " + importTitle + "\n"
											+ "Author: " + importAuthor + "\n"
											+ "Accession#: " + importAccn + "\n\n"
											+ "Would you like to:"
											+ "\n1. REMAP the Accession# and import this record EVEN THOUGH " + "\n   A RECORD WITH THIS TITLE AND AUTHOR ALREADY EXISTS IN THE DATABASE?"
											+ "\n2. DROP JUST THIS RECORD?"
											+ "\n3. DROP ALL DUPLICATES (where records with the same Accession#, Title, \n   and Author information already exist in the database)?",
											"Drop or Remap Duplicate Record(s)?",
											JOptionPane.YES_NO_OPTION,
											JOptionPane.QUESTION_MESSAGE,
											null,
											options,
											options[0]);
									if (iOptDups == 1) {
										dropThisDup = true;
									} else if (iOptDups == 2) {
										dropAllDups = true;
									}

									if (dropThisDup || dropAllDups) {
										continue; // get the next record (by skipping over...)
									}
								}
							}
						}

						/*
						 * Remap a duplicate Accn#: when no remap is running, ask for a new Accn#;
						 * after 'Remap ALL' each further duplicate takes the next number.
						 */

						if (dupRec) {
							if (remapAccnNbr == 0) {

								final String workAccn = importAccn;
								final String workAuthor = importAuthor;
								final String workTitle = importTitle;

								/*
								 * Display Option Pane dialog with "REMAP, REMAP ALL, or DROP RECORD options"
								 */
								final Object[] options = {"Remap this Accession#",
									"Remap ALL DUPLICATE Accn#s (if no Title/Author match)",
									"Drop Just This One Record"};

								iOpt = SwingUtils.showOptionDialog(owner, frmMain, "The Accession# " + workAccn + " from the imported record"
										+ " clashes with an Accession# already on file.\n\n"
										+ "The imported record has a Title of:\n" + workTitle + "\n and an Author of:\n" + workAuthor + "\n\n"
										+ "Do you want to REMAP JUST THIS Accession#, \nREMAP ALL DUPLICATES (providing Title/Author do not match), "
										+ "or \nDROP THIS ONE RECORD from the import operation?",
										"Reassign the Accn# or drop this record?",
										JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
										null,
										options, options[0]);
								// closing the dialog remaps just this Accession#
								if (iOpt == JOptionPane.CLOSED_OPTION) {
									iOpt = JOptionPane.YES_OPTION;
								}
								if (iOpt != JOptionPane.YES_OPTION && iOpt != JOptionPane.NO_OPTION) {
									continue; // drop just this record
								}

								// ask again while the new Accession# is not valid
								sErrorWithAccn = "";
								while (true) {
									final int maxAccnPlusOne = getNextHighestAccn(statementTo);
									final String tempsErrorWithAccn = sErrorWithAccn;
									final String tempmaxAccnPlusOne = Integer.toString(maxAccnPlusOne);
									sRemapAccnNbr = Globals.showInputDialog(null, null,
											tempsErrorWithAccn + "Please specify the desired Accession# to assign to this record as you remap it.\n"
											+ "Note: Pressing Cancel below will use the default value "
											+ "presented (" + tempmaxAccnPlusOne + ").", "Assign new Accession#",
											JOptionPane.QUESTION_MESSAGE,
											null, null, tempmaxAccnPlusOne);

									if (sRemapAccnNbr == null) {
										// get here if hit the 'cancel' button
										remapAccnNbr = maxAccnPlusOne;

									} else {
										// convert the user-defined string to an int
										remapAccnNbr = Integer.valueOf(sRemapAccnNbr);
									}

									if (validAccn(statementTo, remapAccnNbr, iOpt)) {
										break;
									}
									sErrorWithAccn = "ERROR--Please reassign another Accession#\n\n";
								}
							} else { // accumulate to the next position (from the previous remap) if 'ReMap All Duplicates' is chosen
								remapAccnNbr += 1;
								iOpt = JOptionPane.NO_OPTION;
							}

							// recreate the values field...
							if (remapAccnNbr != 0) {
								values = values.substring(0, accnStartPos) + remapAccnNbr + values.substring(accnStopPos);
								if (iOpt == JOptionPane.YES_OPTION) {
									remapAccnNbr = 0;
								}
							}

							LOGGER.error("DUPLICATE Accn# IN IMPORTED RECORD...remapping to " + remapAccnNbr + (" --> INSERT INTO [" + tableTo + "] (" + fieldNames + ") VALUES(" + values + ");"));
						}
					}

					statementTo.executeUpdate("INSERT INTO [" + tableTo + "] (" + fieldNames + ") VALUES(" + values + ");");
					outCount++;
				} catch (NumberFormatException | SQLException ex) {
					LOGGER.error("***ERROR ON:  INSERT INTO [{}] ({}) VALUES({}); -- Ex: {}--{}", tableTo, fieldNames, values, ex.getMessage(), Strings.shortStackTrace(10));
				}
			}

			final int iDroppedRecords = inCount - outCount;

			if (export) {
				return (true);
			}
			if (importOp) {
				if ((tableTo.compareTo("LIBRARY RECORDS") == 0)
						&& (iDroppedRecords != 0)) {

					final String tempRecords = String.valueOf(iDroppedRecords);
					final Object[] options = {"Save Changes", "Cancel"};
					iOpt = SwingUtils.showOptionDialog(null, null, "The import process will drop " + tempRecords
							+ " records from the imported '" + tableTo + "' table.  \n\n"
							+ "Do you want to Save these changes to your " + dbFileName + " database "
							+ "file without these records from the imported data file? \n\n"
							+ "NOTE: Acme Software Co. generally recommends saving the changes "
							+ "done by this import if you \nunderstand that you dropped these records.\n"
							+ "If you know you made a mistake in your previous selections during this import job, "
							+ "you may click the 'Cancel' button to terminate the import process without modifying "
							+ "the " + dbFileName + " database file.",
							"Import/Merge must drop records--Continue?",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null,
							options, options[0]);

					if (iOpt != JOptionPane.YES_OPTION) {
						srcRS = SQLLib.rsClose(srcRS);

						// close the databases being used by this utility...
						closeDBs_OLD(op, progressMonitor, dbFileName, filenameBackup, enUsLocale, toV4);

						//--restore the database file from the backup data that was made prior to this import process
						if (!new File(filenameBackup).copyFile(dbFileName)) {
							final String msg = "The Acme software failed to restore "
									+ "the backup file '" + filenameBackup + "' to "
									+ "'" + dbFileName
									+ "' when cancelling the import process"
									+ "\n--call Acme Software Co. (1-800-555-0199) for further help.";
							SwingUtils.showMessageDialog(owner, frmMain, msg);

							LOGGER.error(msg + "--{}", Strings.shortStackTrace(10));
							return (false); // same value as if the operation was cancelled
						}
						SwingUtils.showMessageDialog(owner, null, "Database import/merge for '" + dbFileName
								+ "' has been cancelled!  Please contact Acme Software Co. (1-800-555-0199) for "
								+ "\nanswers to any of your questions regarding this import process.");
						return (false);
					}
				}

				return (true); // indicates import SHOULD save the results
			} else {
				/*
				* If the rebuilder is going to drop any records from the destination
				* database file, this routine allows you to cancel the operation
				*/

				if (iDroppedRecords != 0) {
					final String tempRecords = String.valueOf(iDroppedRecords);
					final Object[] options = {"Continue Rebuild", "Cancel"};
					final int i1 = SwingUtils.showOptionDialog(null, null, "The database rebuilder must drop " + tempRecords
							+ " records from the '" + tableTo + "' table.  \n\n"
							+ "Do you want to continue recovery of your database and lose these records? \n\n"
							+ "NOTE: Acme Software Co. normally recommends continuing with the rebuild unless you \n"
							+ "are going to lose a large number of records.  Database \n"
							+ "corruption has already occurred and is a condition possibly due to software, "
							+ "network, or hardware \n"
							+ "conditions out of our control.  We advise the use of this utility to rebuild "
							+ "and \n"
							+ "restore your database to good working condition.",
							"Rebuilder must drop records--Continue?",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,
							options, options[0]);
					if (i1 != JOptionPane.YES_OPTION) {
						srcRS = SQLLib.rsClose(srcRS);
						// close the databases being used by this utility...
						closeDBs_OLD(op, progressMonitor, dbFileName, filenameBackup, enUsLocale, toV4);

						if (!export && !importOp) {
							// --restore the database file from the backup data
							if (!new File(filenameBackup).copyFile(dbFileName)) {
								final String msg = "The Acme software failed to restore "
										+ "the working backup file '" + filenameBackup
										+ "' to '" + dbFileName + "' during database rebuilding process"
										+ "\n--call Acme Software Co. (1-800-555-0199) for further help.";
								SwingUtils.showMessageDialog(owner, null, msg);

								LOGGER.error(msg + "--{}", Strings.shortStackTrace(10));
								return (false); // same value as if the operation was cancelled
							}
						}
						SwingUtils.showMessageDialog(owner, null, "Database rebuilding for '" + dbFileName
								+ "' has been canceled!  Please contact Acme Software Co. (1-800-555-0199) for "
								+ "\nanswers to your questions regarding this rebuild process.");
						return (false);
					}
				}

				return (true);
			}

		} catch (SQLException e) {
			LOGGER.error("", e);
			return false;
		} finally {
			srcRS = SQLLib.rsClose(srcRS);
			hideProgressMonitor();
			hideWindow(frmMain); // may or may not have been visible
		}
	}

	/**
	 * Checks for validity of the RemapAccn.
	 * @param stmtTo statement
	 * @param remapAccnNbr current
	 * @param iRemapOpt option for remapping (0 remaps just this Accn#, otherwise all duplicates)
	 * @return true if valid; false if conflict with existing Accn
	 */
	@SuppressWarnings({"StringEquality", "ObjectEquality"})
	private static boolean validAccn(final Statement stmtTo, final int remapAccnNbr, final int iRemapOpt) {
		String keymatch;
		if (iRemapOpt == JOptionPane.YES_OPTION) {
			keymatch = checkForDuplicateAcnn(stmtTo, remapAccnNbr);
			return (keymatch == null);
		}

		return (!checkForEqOrGrtAcnn(stmtTo, remapAccnNbr));
	}
}
