/*
 * Builds and drives the Swing main window used to import or one-way sync the files of a chosen
 * local folder into a server folder identified by a numeric key. The user picks a folder, which is
 * handed to the shared Document. The user can then add, remove or retitle items, and start an
 * import or sync. Starting runs GetUploadInformationTask on its own thread. That task queries the
 * Application and passes the answers to handleServerInformation, which validates them, confirms
 * the target, saves a FolderMapping and calls document.startUpload. The public display, enable and
 * setGUIState methods queue their work on the event dispatch thread, so the running operation can
 * call them from other threads. DocumentItemsTableModel and the renderers read the same FolderItem
 * objects to show each file's title, size and status.
 */
package com.teltetro.projectdocs.bulkupload.swing.gui;

import com.teltetro.jira.plugins.projectdocs.beans.DocumentInfoBean;
import com.teltetro.jira.plugins.projectdocs.beans.FolderItem;
import com.teltetro.jira.plugins.projectdocs.beans.FolderItem.DocumentItemServerOperationStatus;
import com.teltetro.projectdocs.bulkupload.swing.gui.Document.ServerOperationStatus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.gallarex.commons.client.ws.exceptions.ReAuthenticationException;

public class MainWindow {
	/**
	 * Also used as the prefix of the window title, to which onOpenFolder appends the selected
	 * folder's absolute path in brackets.
	 */
	private static final String MAIN_WINDOW_TITLE = "Documents Bulk Uploader";

	private static final Logger log = LoggerFactory.getLogger(MainWindow.class);

	/**
	 * Format string whose single %s receives the upload API version reported by the server, filled
	 * in by GetUploadInformationTask when that version is not "2.0".
	 */
	public static final String ERROR_MESSAGE_API_VERSION_MISMATCH = "Cannot sync/import the files because the current "
			+ "installation of the Bulk Uploader is not compatible with your Documents Jira add-on.\n"
			+ "Please use a Bulk Uploader version that is compatible with the upload API version %s\n"
			+ "For more information, please check the online documentation for the Examplesoft Documents add-on.";

	private JFrame frmDocumentsBulkUpload;

	/**
	 * Each action instance is shared by a menu item and/or a toolbar button, so calling setEnabled
	 * or putValue on the action updates every control bound to it; the setGUIState methods rely on
	 * this to switch the whole UI at once.
	 */
	private final Action actionOpenFolder = new ActionOpenFolder();
	private final Action actionAbout = new ActionAbout();
	private final Action actionExitApplication = new ActionExitApplication();
	/**
	 * These two are held by their concrete types so the GUI state methods can call
	 * displayAsStartButton and displayAsResumeButton to swap the button label and tooltip.
	 */
	private final ActionStartUpload actionStartUpload = new ActionStartUpload();
	private final ActionStartFilesync actionStartFilesync = new ActionStartFilesync();
	private final Action actionPauseUpload = new ActionPauseServerOperation();
	private final Action actionStopUpload = new ActionStopServerOperation();
	private final Action actionDisplayAuthInfo = new ActionDisplayAuthInfo();
	private final Action actionAddFiles = new ActionAddAdditionalFiles();
	private final Action actionRemoveFiles = new ActionRemoveFiles();
	private final Action actionEditDocumentName = new ActionEditDocumentName();

	private JTable table;
	/**
	 * Holds the selected folder and its item list and runs the server operations; the window
	 * mostly forwards user actions to it and reflects its state.
	 */
	private Document document;
	private Application application;
	private JLabel lbStatusBarMessage;
	private JProgressBar uploadProgressBar;
	private JLabel lbCurrentFilename;
	private JButton btnStartUpload;
	/**
	 * Both progress dialogs are created once in initialize and reused; worker threads show and
	 * hide them through the event dispatch thread.
	 */
	private OperationProgressDialog serverOpDialog;
	private FolderReadingProgressDialog folderReadingDialog;
	/**
	 * Parent folder of the first file picked in the last add-files chooser, used only to reopen
	 * that chooser in the same place; onOpenFolder uses the document's selected folder instead.
	 */
	private File prevSelectedFolder;
	private JButton btnStartFilesync;

	/**
	 * Create the application.
	 */
	public MainWindow(Document doc, Application application) {
		// The collaborators are stored before initialize runs so that every listener and action
		// built there can reach them.
		this.document = doc;
		this.application = application;
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frmDocumentsBulkUpload = new JFrame();
		// Closing the window goes through the same check as the Exit menu item, so a close request
		// is refused while an upload is running.
		frmDocumentsBulkUpload.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				onExitApplication();
			}
		});
		frmDocumentsBulkUpload.setTitle(MAIN_WINDOW_TITLE);
		frmDocumentsBulkUpload.setSize(1024, 700);
		// With DO_NOTHING_ON_CLOSE the frame never closes by itself; only application.exit,
		// reached through onExitApplication, ends it.
		frmDocumentsBulkUpload.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// MENU //

		JMenuBar menuBar = new JMenuBar();
		frmDocumentsBulkUpload.setJMenuBar(menuBar);

		JMenu mnFile = new JMenu("File");
		mnFile.setMnemonic('F');
		menuBar.add(mnFile);

		JMenuItem mntmOpenFolder = new JMenuItem("Open folder");
		mntmOpenFolder.setAction(actionOpenFolder);
		// Ctrl+O opens the folder chooser from the keyboard, in addition to the F then O mnemonic
		// path.
		mntmOpenFolder.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
		mntmOpenFolder.setMnemonic('O');
		mnFile.add(mntmOpenFolder);

		JMenuItem mntDisplayAuthInfo = new JMenuItem();
		mntDisplayAuthInfo.setAction(actionDisplayAuthInfo);
		mnFile.add(mntDisplayAuthInfo);

		JMenuItem mntmExit = mnFile.add(actionExitApplication);
		mntmExit.setAction(actionExitApplication);
		mntmExit.setMnemonic('X');

		JMenu mnHelp = new JMenu("Help");
		mnHelp.setMnemonic('H');
		menuBar.add(mnHelp);

		JMenuItem mntmAbout = mnHelp.add(actionAbout);
		mntmAbout.setAction(actionAbout);
		mntmAbout.setMnemonic('A');

		frmDocumentsBulkUpload.getContentPane().setLayout(new BorderLayout(0, 2));

		// STATUS BAR //
		JPanel panelStatusBar = new JPanel();
		frmDocumentsBulkUpload.getContentPane().add(panelStatusBar, BorderLayout.SOUTH);
		panelStatusBar.setLayout(new BorderLayout(3, 3));

		// The label text is HTML so the button name can be shown in bold; later status messages
		// replace it through setStatusMessage.
		lbStatusBarMessage = new JLabel("<html><body>Click <strong>Select folder...</strong> to select the folder that "
				+ "will be synchronized or imported");
		lbStatusBarMessage.setHorizontalAlignment(SwingConstants.LEFT);
		lbStatusBarMessage.setPreferredSize(new Dimension(46, 28));
		panelStatusBar.add(lbStatusBarMessage, BorderLayout.CENTER);

		JPanel panel = new JPanel();
		panelStatusBar.add(panel, BorderLayout.EAST);
		panel.setLayout(new BorderLayout(5, 0));

		// The progress bar stays hidden until an upload or sync state makes it visible.
		uploadProgressBar = new JProgressBar();
		uploadProgressBar.setVisible(false);
		panel.add(uploadProgressBar, BorderLayout.EAST);

		lbCurrentFilename = new JLabel("");
		lbCurrentFilename.setHorizontalAlignment(SwingConstants.RIGHT);
		// A fixed preferred width keeps the status bar layout from shifting as the current
		// filename changes during an upload.
		lbCurrentFilename.setPreferredSize(new Dimension(150, 0));
		lbCurrentFilename.setMinimumSize(new Dimension(100, 0));
		panel.add(lbCurrentFilename);

		table = new DocumentItemTable();
		// The table stays disabled until displayDocumentItems installs a model and enables it.
		table.setEnabled(false);
		// Binding Enter to startEditing makes the key open the title editor on the focused cell
		// instead of moving the selection to the next row.
		table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "startEditing");

		JScrollPane scrollPane = new JScrollPane(table);
		frmDocumentsBulkUpload.getContentPane().add(scrollPane, BorderLayout.CENTER);

		ImageIcon appIcon16x16 = new ImageIcon(MainWindow.class.getResource("/images/documents-logo-16x16.png"));
		ImageIcon appIcon32x32 = new ImageIcon(MainWindow.class.getResource("/images/documents-logo-32x32.png"));
		ImageIcon appIcon64x64 = new ImageIcon(MainWindow.class.getResource("/images/documents-logo-64x64.png"));
		// Several icon sizes are supplied so the platform can pick the best fit for the title bar,
		// task switcher and similar places.
		List<Image> listIcons = Arrays.asList(appIcon16x16.getImage(), appIcon32x32.getImage(), appIcon64x64.getImage());

		frmDocumentsBulkUpload.setIconImages(listIcons);
		// No server operation can start before a folder is chosen; onOpenFolder enables the two
		// start actions.
		actionStartFilesync.setEnabled(false);
		actionStartUpload.setEnabled(false);
		actionStopUpload.setEnabled(false);
		actionPauseUpload.setEnabled(false);

		JPanel northPanel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) northPanel.getLayout();
		flowLayout.setVgap(0);
		flowLayout.setHgap(0);
		flowLayout.setAlignment(FlowLayout.LEFT);

		frmDocumentsBulkUpload.getContentPane().add(northPanel, BorderLayout.NORTH);

		JToolBar toolbarFileOperations = new JToolBar();
		northPanel.add(toolbarFileOperations);

		// FILE OPERATIONS TOOLBAR //

		JButton btnOpenFolder = toolbarFileOperations.add(actionOpenFolder);
		btnOpenFolder.setIcon(new ImageIcon(MainWindow.class.getResource("/images/icon-open-folder-32x32.png")));
		toolbarFileOperations.add(btnOpenFolder);

		JButton btnAddAditionalFiles = toolbarFileOperations.add(actionAddFiles);
		btnAddAditionalFiles.setIcon(new ImageIcon(MainWindow.class.getResource("/images/icon-add-32x32.png")));
		toolbarFileOperations.add(btnAddAditionalFiles);

		JButton btnEditDocumentName = toolbarFileOperations.add(actionEditDocumentName);
		btnEditDocumentName.setIcon(new ImageIcon(MainWindow.class.getResource("/images/icon-edit-32x32.png")));
		toolbarFileOperations.add(btnEditDocumentName);

		JButton btnRemoveFiles = toolbarFileOperations.add(actionRemoveFiles);
		btnRemoveFiles.setIcon(new ImageIcon(MainWindow.class.getResource("/images/icon-remove-32x32.png")));
		toolbarFileOperations.add(btnRemoveFiles);

		// UPLOAD CONTROLS TOOLBAR //

		JToolBar toolbarUploadControls = new JToolBar();
		northPanel.add(toolbarUploadControls);

		// The sync and import buttons are kept in fields so focus can be moved to them: sync after
		// a folder is opened, import when an upload is paused.
		btnStartFilesync = toolbarUploadControls.add(actionStartFilesync);
		btnStartFilesync.setIcon(new ImageIcon(MainWindow.class.getResource("/images/sync.png")));

		btnStartUpload = toolbarUploadControls.add(actionStartUpload);
		btnStartUpload.setIcon(new ImageIcon(MainWindow.class.getResource("/images/play.png")));

		JButton btnPauseUpload = toolbarUploadControls.add(actionPauseUpload);
		btnPauseUpload.setIcon(new ImageIcon(MainWindow.class.getResource("/images/pause.png")));

		JButton btnStopUpload = toolbarUploadControls.add(actionStopUpload);
		btnStopUpload.setIcon(new ImageIcon(MainWindow.class.getResource("/images/stop.png")));

		// Add, remove and edit stay disabled until onOpenFolder calls enableFileOperations(true).
		actionAddFiles.setEnabled(false);
		actionRemoveFiles.setEnabled(false);
		actionEditDocumentName.setEnabled(false);
		frmDocumentsBulkUpload.setLocationByPlatform(true);

		// Created here so displayServerOperationDialog and displayFolderReadingDialog only need to
		// show or hide them.
		serverOpDialog = new OperationProgressDialog();
		folderReadingDialog = new FolderReadingProgressDialog();
	}

	protected void onAddAditionalFiles() {
		// Lets the user pick several regular files (no directories) and passes them all to the
		// document in one call.
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		if (prevSelectedFolder != null) {
			chooser.setCurrentDirectory(prevSelectedFolder);
		}

		int returnVal = chooser.showOpenDialog(frmDocumentsBulkUpload);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File[] selectedFiles = chooser.getSelectedFiles();

			// Guards the approve-with-nothing-selected case, so selectedFiles[0] below always
			// exists.
			if (selectedFiles.length == 0) {
				JOptionPane.showMessageDialog(frmDocumentsBulkUpload, "Please select at least one file to add.");
				return;
			}

			// Only the first file's parent is remembered; with files from one folder, the next
			// chooser reopens in that folder.
			prevSelectedFolder = selectedFiles[0].getParentFile();
			document.addAdditionalFiles(selectedFiles);
		}
	}

	protected void onRemoveFiles() {
		// The selected row indices are passed unchanged to the document, so table rows and
		// document items must keep the same order.
		int[] selectRowsIndices = table.getSelectedRows();

		if (selectRowsIndices.length == 0) {
			JOptionPane.showMessageDialog(frmDocumentsBulkUpload, "Please select at least one row to remove.");
			return;
		}

		// Anything other than an explicit Yes, including closing the dialog, leaves the list
		// untouched.
		int res = JOptionPane.showConfirmDialog(frmDocumentsBulkUpload,
				"Are you sure you want to remove the selected file(s) from the upload list?", "Confirm remove",
				JOptionPane.YES_NO_OPTION);

		if (res != JOptionPane.YES_OPTION) {
			return;
		}

		DocumentItemsTableModel tableModel = (DocumentItemsTableModel) table.getModel();

		// The document removes the items. The table is then told that its rows changed, since the
		// removed rows need not be next to each other.
		document.removeItemsForIndices(selectRowsIndices);

		tableModel.fireTableDataChanged();
	}

	protected void onEditDocumentName() {
		// Retitling needs exactly one selected row; zero or several rows each get their own
		// message.
		int[] selectRowsIndices = table.getSelectedRows();

		if (selectRowsIndices.length == 0) {
			JOptionPane.showMessageDialog(frmDocumentsBulkUpload, "Please select one row to edit its title.");
			return;
		}

		if (selectRowsIndices.length > 1) {
			JOptionPane.showMessageDialog(frmDocumentsBulkUpload, "Please select only one row for editing its title.");
			return;
		}

		FolderItem selectedItem = document.getDocumentItemAt(selectRowsIndices[0]);

		// An already uploaded file gets a specific message; every other status except PENDING is
		// reported with the status name itself.
		if (selectedItem.getServerOperationStatus() == DocumentItemServerOperationStatus.SUCCESS_FILE_UPLOADED) {
			String message = "The document title cannot be changed because the file was already uploaded.";
			JOptionPane.showMessageDialog(frmDocumentsBulkUpload, message, "Info", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		if (selectedItem.getServerOperationStatus() != DocumentItemServerOperationStatus.PENDING) {
			String message = "The document title cannot be changed because the status of the file is: "
					+ selectedItem.getServerOperationStatus();
			JOptionPane.showMessageDialog(frmDocumentsBulkUpload, message, "Info", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// The input dialog is prefilled with the current title, and after a failed validation with
		// the user's last entry, so it can be corrected rather than retyped.
		String newDocumentTitle = selectedItem.getDocumentTitle(), userInput;

		do {
			userInput = JOptionPane.showInputDialog(frmDocumentsBulkUpload, "Edit document title", newDocumentTitle);

			if (userInput == null) {
				return; // user pressed cancel
			}

			newDocumentTitle = userInput;
		} while (!isDocumentTitleValid(newDocumentTitle));

		// The item is changed only after a valid title was entered, and just that one row is
		// redrawn.
		selectedItem.setDocumentTitle(newDocumentTitle);

		DocumentItemsTableModel tableModel = (DocumentItemsTableModel) table.getModel();
		tableModel.fireTableRowsUpdated(selectRowsIndices[0], selectRowsIndices[0]);
	}

	/**
	 * Checks run in order and the first failure shows its error dialog and returns false. For
	 * example, "" fails as empty, a 256-character title fails the length check, and a
	 * 255-character title without double quotes passes. The in-table DocumentTitleEditor
	 * additionally rejects single quotes, which this check accepts.
	 */
	boolean isDocumentTitleValid(String documentTitle) {
		if (StringUtils.isEmpty(documentTitle)) {
			JOptionPane.showMessageDialog(frmDocumentsBulkUpload, "The specified document title cannot be empty.",
					"Validation error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (documentTitle.length() > 255) {
			JOptionPane.showMessageDialog(frmDocumentsBulkUpload,
					"The length of the Document title must be less than 255 characters.", "Validation error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (documentTitle.contains("\"")) {
			JOptionPane.showMessageDialog(frmDocumentsBulkUpload,
					"The specified document title cannot contain double quotation marks.", "Validation error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	protected void onOpenFolder() {
		// This local variable shadows the field: the folder chooser starts from the document's
		// current folder, not from the add-files location.
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		File prevSelectedFolder = document.getSelectedFolder();
		if (prevSelectedFolder != null) {
			chooser.setCurrentDirectory(prevSelectedFolder);
		}

		int returnVal = chooser.showOpenDialog(frmDocumentsBulkUpload);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			// After the document opens the folder, the title shows its path, both start actions
			// and the file operations are enabled, and focus moves to the sync button.
			document.openFolder(selectedFile);

			String title = MAIN_WINDOW_TITLE + " [" + selectedFile.getAbsolutePath() + "]";
			frmDocumentsBulkUpload.setTitle(title);
			actionStartFilesync.setEnabled(true);
			actionStartUpload.setEnabled(true);

			enableFileOperations(true);

			setStatusMessage("<html><body>Click <strong>Sync folder...</strong> or <strong>Import folder...</strong> "
					+ "to begin syncing or importing the files</body></html>");
			btnStartFilesync.requestFocus();
		}
	}

	protected void onStartServerOperation(boolean isUpload) {
		// When the document reports a running upload, the request goes straight to the document
		// with a null folder id, skipping settings checks and the key prompt.
		if (document.isUploadRunning()) {
			document.startUpload(null, isUpload);
			return;
		}

		// Missing settings stop the start and open the authentication dialog so they can be
		// entered; the user must then press start again.
		if (!application.isValidConfiguration()) {
			JOptionPane.showMessageDialog(frmDocumentsBulkUpload,
					"Please specify the required application settings before uploading files",
					"Incomplete application settings", JOptionPane.ERROR_MESSAGE);

			this.displayAuthInfoDialog(false);
			return;
		}

		FolderMappingsManager mappingsManager = application.getMappingsManager();
		// If this local folder was mapped before, the saved folder key is proposed as the default
		// answer; otherwise the prompt starts empty.
		Optional<FolderMapping> optFolderMapping = mappingsManager.getFolderMapping(document.getSelectedFolder()
				.getAbsolutePath());

		String targetFolderProposal = "";
		if (optFolderMapping.isPresent()) {
			targetFolderProposal = optFolderMapping.get().getDocumentsFolderKey();
		}

		String documentId = JOptionPane.showInputDialog(frmDocumentsBulkUpload,
				"Please specify the Key (document number) of the folder where the files will be "
						+ (isUpload ? "uploaded" : "synced") + ".", targetFolderProposal);

		// A null answer means the dialog was cancelled and nothing happens; an empty answer gets a
		// validation error.
		if (documentId == null) {
			return;
		} else if (StringUtils.isEmpty(documentId)) {
			JOptionPane.showMessageDialog(frmDocumentsBulkUpload,
					"Please specify a numeric value that represents the Key of the folder where the files will be "
							+ (isUpload ? "uploaded" : "synced") + ".", "Validation error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		final Integer idDestinationFolder;

		// A non-numeric answer such as "12a" or one beyond the int range fails parseInt and is
		// reported instead of starting anything.
		try {
			idDestinationFolder = Integer.parseInt(documentId);
		} catch (NumberFormatException nfe) {
			JOptionPane.showMessageDialog(frmDocumentsBulkUpload, "The specified Key must be a numeric value.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The server queries run on a new thread so the event dispatch thread stays free to paint
		// the progress dialog during network calls.
		GetUploadInformationTask task = new GetUploadInformationTask(idDestinationFolder, isUpload);
		Thread thread = new Thread(task);
		thread.start();
	}

	/**
	 * Checks the information received from the server, saves the folder mapping and starts the upload, asking the user
	 * to confirm the target folder when it differs from the saved mapping.
	 */
	protected void handleServerInformation(final DocumentInfoBean destinationFolderInfo,
			final boolean mayUploadDocuments, final String validLicenseMessage, final Long maximumUploadSize,
			final String uploadApiVersion, boolean isUpload) throws InvocationTargetException, InterruptedException {
		// This runs on the worker thread, so every dialog goes through invokeAndWait, which blocks
		// until the user closes it before the method returns.
		if (!destinationFolderInfo.isDocumentExists()) {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(frmDocumentsBulkUpload, "A folder with the specified Key {"
							+ destinationFolderInfo.getDocumentId() + "} does not exist.", "Information",
							JOptionPane.ERROR_MESSAGE);
				}
			});

			return;
		}

		// Only destinations whose type is 0 or 1 are accepted; any other type is reported as not a
		// folder.
		if (!(destinationFolderInfo.getType() == 1) && !(destinationFolderInfo.getType() == 0)) {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(frmDocumentsBulkUpload, "The document with the specified Key {"
							+ destinationFolderInfo.getDocumentId() + "} is not a folder.", "Information",
							JOptionPane.ERROR_MESSAGE);
				}
			});

			return;
		}

		if (!mayUploadDocuments) {
			SwingUtilities
					.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							JOptionPane
									.showMessageDialog(
											frmDocumentsBulkUpload,
											"You do not have the necessary permissions to upload files into the specified "
													+ "folder. Please contact your JIRA administrator.", "Information",
											JOptionPane.ERROR_MESSAGE);
						}
					});

			return;
		}

		// Confirmation is skipped only when a saved mapping for this local folder already points
		// to the same key. For example, mapping key "42" with destination 42 starts at once, while
		// key "41", a null key or no mapping at all shows the dialog.
		boolean askTargetConfirmation = false;

		FolderMappingsManager mappingsManager = application.getMappingsManager();
		Optional<FolderMapping> optFolderMapping = mappingsManager.getFolderMapping(document.getSelectedFolder()
				.getAbsolutePath());

		if (optFolderMapping.isPresent()) {
			FolderMapping mapping = optFolderMapping.get();

			if (mapping.getDocumentsFolderKey() != null
					&& mapping.getDocumentsFolderKey().equals(destinationFolderInfo.getDocumentId().toString())) {
				askTargetConfirmation = false;
			} else {
				askTargetConfirmation = true;
			}
		} else {
			askTargetConfirmation = true;
		}

		if (askTargetConfirmation) {
			String operationName = isUpload ? "uploaded" : "synced";
			String confirmationMessage = "<html><body>"
					+ "<p>Files will be " + operationName + " to the folder named <strong>"
					+ destinationFolderInfo.getName() + "</strong> with document Key <strong>"
					+ destinationFolderInfo.getDocumentId() + "</strong>. <br/>The folder belongs to the project "
					+ "<strong>" + destinationFolderInfo.getJiraProjectName() + "</strong>.</p>"
					+ "<p>If this information is correct, press OK to begin " + (isUpload ? "uploading" : "syncing")
					+ " the files.</p>";

			// A one-element array carries the answer out of the anonymous Runnable, which can only
			// capture effectively final locals; invokeAndWait guarantees it is set before the
			// check below reads it.
			final int[] resp = new int[1];
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					resp[0] = JOptionPane.showConfirmDialog(frmDocumentsBulkUpload, confirmationMessage,
							isUpload ? "Upload" : "Sync confirmation", JOptionPane.OK_CANCEL_OPTION);
				}
			});

			if (resp[0] != JOptionPane.OK_OPTION) {
				return;
			}
		}

		// An existing mapping is updated in place, otherwise a new one is created; either way all
		// its fields are overwritten with the confirmed destination.
		FolderMapping mapping;

		if (optFolderMapping.isPresent()) {
			mapping = optFolderMapping.get();
		} else {
			mapping = new FolderMapping();
		}

		mapping.setDocumentsFolderKey(destinationFolderInfo.getDocumentId().toString());
		mapping.setPathLocalFolder(document.getSelectedFolder().getAbsolutePath());
		mapping.setJiraProjectId(destinationFolderInfo.getJiraProjectId().toString());
		mapping.setJiraProjectName(destinationFolderInfo.getJiraProjectName());
		mapping.setDocumentsFolderName(destinationFolderInfo.getName());
		mapping.setDocumentsFolderKey(destinationFolderInfo.getDocumentId().toString());

		// The mapping is saved before the license check, so it persists even when an invalid
		// license stops the operation just below.
		mappingsManager.saveMapping(mapping);

		// A non-null message means the license check failed; it is shown and the operation is not
		// started.
		if (validLicenseMessage != null) {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(frmDocumentsBulkUpload, validLicenseMessage,
							"Invalid Documents Addon license", JOptionPane.ERROR_MESSAGE);
				}
			});

			return;
		}

		// The server limit is in megabytes and is converted to bytes; for example 10 becomes 10 *
		// 1024 * 1024 = 10,485,760. The returned count only decides whether to warn; the operation
		// still starts.
		int filesCountExceedingMaxSize = document.verifyMaximumUploadSize(maximumUploadSize * 1024L * 1024L);

		if (filesCountExceedingMaxSize > 0) {
			final String message = "One or more files exceed the maximum size of " + maximumUploadSize
					+ " MB that is allowed for uploading files. Those files will not be uploaded.\n"
					+ "To increase the upload limit, please contact your JIRA administrator.";

			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(frmDocumentsBulkUpload, message, "Info",
							JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}

		// Called on the worker thread once every check has passed, with the confirmed folder id.
		document.startUpload(destinationFolderInfo.getDocumentId(), isUpload);
	}

	public void displayAuthInfoDialog(boolean invalidCredentials) {
		// The dialog is prefilled from the application's current settings; the invalidCredentials
		// flag is passed through for the dialog to use.
		JiraAuthInfoDialog dlg = new JiraAuthInfoDialog(frmDocumentsBulkUpload, application);
		dlg.setUsername(application.getUsername());
		dlg.setPassword(application.getPassword());
		dlg.setJiraBaseUrl(application.getJiraBaseUrl());
		dlg.setIgnoreSSLCertificateErrors(application.ignoreSSLCertificateErrors());
		dlg.setLocationRelativeTo(frmDocumentsBulkUpload);
		dlg.setInvalidCredentials(invalidCredentials);
		dlg.setVisible(true);
	}

	/**
	 * Shows the dialog that signals that a server communication operation is running.
	 */
	public void displayServerOperationDialog(final String message) {
		// Queued with invokeLater, so the caller does not wait for the dialog to appear.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				serverOpDialog.setMessageForUser(message);
				serverOpDialog.setLocationRelativeTo(frmDocumentsBulkUpload);
				serverOpDialog.setVisible(true);
			}
		});
	}

	public void displayFolderReadingDialog() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				folderReadingDialog.setLocationRelativeTo(frmDocumentsBulkUpload);
				folderReadingDialog.setVisible(true);
			}
		});
	}

	/**
	 * Exit is refused while an upload runs; the user must stop it first.
	 */
	private void onExitApplication() {
		if (document.isUploadRunning()) {
			displayInfoMessage("There is an upload currently running. Please stop it before exiting the application.");
			return;
		}

		application.exit();
	}

	/**
	 * Callable from any thread; the message dialog is queued on the event dispatch thread and the
	 * caller continues immediately.
	 */
	public void displayInfoMessage(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(frmDocumentsBulkUpload, message, "Info", JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}

	public void displayErrorMessage(final String message, final String title) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(frmDocumentsBulkUpload, message, title, JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Column 4 is the status column, so only that cell of the row is redrawn; the same percentage
	 * drives the status bar progress bar.
	 */
	public void displayUploadPercentage(final int row, final int percentage) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				AbstractTableModel model = (AbstractTableModel) table.getModel();
				model.fireTableCellUpdated(row, 4);

				uploadProgressBar.setValue(percentage);
			}
		});
	}

	public void enableTextInProgressbar(final boolean enable) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				uploadProgressBar.setStringPainted(enable);
			}
		});
	}

	public void display() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Passing null to setLocationRelativeTo centres the frame on the screen after it
				// becomes visible.
				frmDocumentsBulkUpload.setVisible(true);
				frmDocumentsBulkUpload.setLocationRelativeTo(null);
			}
		});
	}

	public void displayAdditionalFiles(List<FolderItem> listFolderItems) {
		// The cast expects the model installed by displayDocumentItems, so that method must have
		// run for the current folder first.
		DocumentItemsTableModel model = (DocumentItemsTableModel) table.getModel();
		model.addAdditionalFiles(listFolderItems);
	}

	public void displayDocumentItems(List<FolderItem> listFolderItems) {
		// Column 4 reports DocumentItemServerOperationStatus as its class, which routes it to this
		// renderer.
		table.setDefaultRenderer(DocumentItemServerOperationStatus.class, new UploadStatusRenderer());
		table.setRowHeight(24);

		// A new model is built for each folder, wrapping the given list directly.
		DocumentItemsTableModel model = new DocumentItemsTableModel(listFolderItems);
		table.setModel(model);

		// Columns:
		// 0 - row number
		// 1 - document title
		// 2 - filename
		// 3 - file size
		// 4 - upload status
		// 5 - key
		// 6 - full path

		table.getColumnModel().getColumn(0).setCellRenderer(new EtcColumnRenderer());
		table.getColumnModel().getColumn(2).setCellRenderer(new EtcColumnRenderer());
		table.getColumnModel().getColumn(3).setCellRenderer(new EtcColumnRenderer());
		table.getColumnModel().getColumn(5).setCellRenderer(new EtcColumnRenderer());
		table.getColumnModel().getColumn(6).setCellRenderer(new EtcColumnRenderer());

		table.getColumnModel().getColumn(1).setCellEditor(new DocumentTitleEditor(new JTextField()));

		TableColumn column = null;
		// These are preferred widths in the column order listed above; the table's resize mode may
		// still stretch them to fill the view.
		for (int i = 0; i < model.columnNames.length; i++) {
			column = table.getColumnModel().getColumn(i);
			int columnWidth = 100;

			switch (i) {
			case 0:
				columnWidth = 10;
				break;
			case 1:
				columnWidth = 200;
				break;
			case 2:
				columnWidth = 350;
				break;
			case 3:
				columnWidth = 50;
				break;
			case 4:
				columnWidth = 75;
				break;
			case 5:
				columnWidth = 40;
				break;
			case 6:
				columnWidth = 150;
				break;
			}

			column.setPreferredWidth(columnWidth);
		}

		table.setEnabled(true);
	}

	public void updateRow(final int rowIndex) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The row being updated is also selected, so the selection follows the file
				// currently being processed.
				table.setRowSelectionInterval(rowIndex, rowIndex);
				AbstractTableModel model = (AbstractTableModel) table.getModel();

				model.fireTableRowsUpdated(rowIndex, rowIndex);
			}
		});
	}

	public void setStatusMessage(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lbStatusBarMessage.setText(message);
			}
		});
	}

	private void hideServerOperationDialog() {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					serverOpDialog.setVisible(false);
				}
			});
		} catch (InterruptedException e) {
			log.error("Error hiding server operation dialog", e);
		} catch (InvocationTargetException e) {
			log.error("Error hiding server operation dialog", e);
		}
	}

	public void hideFolderReadingDialog() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				folderReadingDialog.setVisible(false);
			}
		});
	}

	public void setCurrentFilename(final String filename) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lbCurrentFilename.setText(filename);
			}
		});
	}

	/**
	 * Prepares the GUI controls for an upload.
	 */
	public void setGUIStateForUploading() {
		// Blocks every action that could change the item list or settings while files are being
		// uploaded, leaving only pause and stop, and restores both start labels for when the
		// operation ends.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				actionOpenFolder.setEnabled(false);
				actionStartUpload.setEnabled(false);
				actionStartFilesync.setEnabled(false);
				actionPauseUpload.setEnabled(true);
				actionStopUpload.setEnabled(true);
				actionExitApplication.setEnabled(false);
				actionDisplayAuthInfo.setEnabled(false);
				actionStartUpload.displayAsStartButton();
				actionStartFilesync.displayAsStartButton();
				actionAddFiles.setEnabled(false);
				actionRemoveFiles.setEnabled(false);
				actionEditDocumentName.setEnabled(false);
				uploadProgressBar.setVisible(true);
			}
		});
	}

	/**
	 * Prepares the GUI controls for a sync with the server.
	 */
	public void setGUIStateForFilesync() {
		// Sets exactly the same control state as setGUIStateForUploading.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				actionOpenFolder.setEnabled(false);
				actionStartUpload.setEnabled(false);
				actionStartFilesync.setEnabled(false);
				actionPauseUpload.setEnabled(true);
				actionStopUpload.setEnabled(true);
				actionExitApplication.setEnabled(false);
				actionDisplayAuthInfo.setEnabled(false);
				actionStartUpload.displayAsStartButton();
				actionStartFilesync.displayAsStartButton();
				actionAddFiles.setEnabled(false);
				actionRemoveFiles.setEnabled(false);
				actionEditDocumentName.setEnabled(false);
				uploadProgressBar.setVisible(true);
			}
		});
	}

	/**
	 * Prepares the GUI controls for pausing an upload.
	 */
	public void setGUIStateForPaused() {
		// Only import is re-enabled, labelled as Resume, and title editing is allowed again,
		// matching isCellEditable's acceptance of the PAUSED state. The nested setStatusMessage
		// call queues one more event-thread task.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				actionOpenFolder.setEnabled(false);
				actionStartUpload.setEnabled(true);
				actionPauseUpload.setEnabled(false);
				actionStopUpload.setEnabled(true);
				actionExitApplication.setEnabled(false);
				actionDisplayAuthInfo.setEnabled(false);
				setStatusMessage("Upload paused");
				actionStartUpload.displayAsResumeButton();
				actionAddFiles.setEnabled(false);
				actionRemoveFiles.setEnabled(false);
				actionEditDocumentName.setEnabled(true);
				btnStartUpload.requestFocus();
				uploadProgressBar.setVisible(false);
			}
		});
	}

	/**
	 * Prepares the GUI controls for after stopping an upload.
	 */
	public void setGUIStateForStopped() {
		// Both start actions stay as left by the previous state, the import one disabled, and the
		// table is disabled and cleared; choosing a folder again through onOpenFolder is what
		// re-enables the start actions.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				actionOpenFolder.setEnabled(true);
				actionStartUpload.setEnabled(false);
				actionPauseUpload.setEnabled(false);
				actionStopUpload.setEnabled(false);
				actionExitApplication.setEnabled(true);
				actionDisplayAuthInfo.setEnabled(true);
				actionStartUpload.displayAsStartButton();
				actionAddFiles.setEnabled(false);
				actionRemoveFiles.setEnabled(false);
				actionEditDocumentName.setEnabled(false);
				table.setEnabled(false);
				table.clearSelection();
				uploadProgressBar.setVisible(false);
			}
		});
	}

	/**
	 * Toggles both start actions together, since import and sync share the same preconditions.
	 */
	public void enableStartServerOperation(final boolean enabled) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				actionStartUpload.setEnabled(enabled);
				actionStartFilesync.setEnabled(enabled);
			}
		});
	}

	public void enablePauseUpload(final boolean enabled) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				actionPauseUpload.setEnabled(enabled);
			}
		});
	}

	public void displayUploadProgressBar(final boolean display) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				uploadProgressBar.setVisible(display);
			}
		});
	}

	public void enableStopUpload(final boolean enabled) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				actionStopUpload.setEnabled(enabled);
			}
		});
	}

	public void enableFileOperations(final boolean enabled) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				actionAddFiles.setEnabled(enabled);
				actionRemoveFiles.setEnabled(enabled);
				actionEditDocumentName.setEnabled(enabled);
			}
		});
	}

	/**
	 * A new report dialog is built for each call and filled with the given items.
	 */
	public void displaySyncReport(final List<FolderItem> listItems) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SyncReportDialog dlg = new SyncReportDialog(frmDocumentsBulkUpload);
				dlg.setVisible(true);
				dlg.displayReport(listItems);
				dlg.setLocationRelativeTo(frmDocumentsBulkUpload);
			}
		});
	}

	/**
	 * Runs once per start request on its own thread: shows the progress dialog, queries the
	 * server, then hands the answers to handleServerInformation.
	 */
	private class GetUploadInformationTask implements Runnable {
		private final Integer idDestinationFolder;
		private final boolean isUpload;

		public GetUploadInformationTask(Integer idDestinationFolder, boolean isUpload) {
			this.idDestinationFolder = idDestinationFolder;
			this.isUpload = isUpload;
		}

		@Override
		public void run() {
			displayServerOperationDialog("Requesting server data... please wait");

			try {
				// short delay so the operation dialog is shown before it gets hidden again
				Thread.sleep(250);

				String uploadAPIVersion = application.getUploadApiVersion();

				// Only upload API version "2.0" is accepted; any other reported version shows the
				// mismatch message with that version.
				if (uploadAPIVersion.equals("2.0")) {
					DocumentInfoBean destinationFolderInfo = application.getDocumentInfo("" + idDestinationFolder);

					boolean mayUploadDocuments = false;
					// Upload rights are only asked for a folder that exists; otherwise
					// mayUploadDocuments stays false and handleServerInformation reports the
					// missing folder first.
					if (destinationFolderInfo.isDocumentExists()) {
						mayUploadDocuments = application.checkUploadRights("" + idDestinationFolder);
					}

					final String validLicenseMessage = application.checkValidDocumentsAddonLicense();
					final Long maximumUploadSize = application.getMaximumUploadSize();

					// The progress dialog is hidden before handleServerInformation shows its own
					// dialogs; the finally block hides it again for the paths that end early or
					// throw.
					hideServerOperationDialog();

					handleServerInformation(destinationFolderInfo, mayUploadDocuments, validLicenseMessage,
							maximumUploadSize, uploadAPIVersion, isUpload);
				} else {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(frmDocumentsBulkUpload,
									String.format(ERROR_MESSAGE_API_VERSION_MISMATCH, uploadAPIVersion), "Error",
									JOptionPane.ERROR_MESSAGE);
						}
					});
				}
			} catch (final ReAuthenticationException rae) {
				// Rejected credentials get a dedicated message asking the user to check the login
				// data.
				log.error("Error re-authenticating", rae);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane
								.showMessageDialog(
										frmDocumentsBulkUpload,
										"Error starting the server operation. The server refused the authentication parameters. "
												+ "Please check your login credentials.", "Error",
										JOptionPane.ERROR_MESSAGE);
					}
				});

				return;
			} catch (final SSLException se) {
				// Certificate problems show the application's shared SSL error message.
				log.error("SSL certificate error", se);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane
								.showMessageDialog(
										frmDocumentsBulkUpload,
										Application.SSL_CERTIFICATE_ERROR_MESSAGE,
										"Error", JOptionPane.ERROR_MESSAGE);
					}
				});

				return;
			} catch (final Exception e) {
				// Any other failure, including ones thrown by handleServerInformation, is logged
				// and shown with the exception's message appended.
				log.error("Error starting document upload", e);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(frmDocumentsBulkUpload,
								"Error starting the server operation. " + e.getMessage(), "Error",
								JOptionPane.ERROR_MESSAGE);
					}
				});

				return;
			} finally {
				// Runs on every exit path, so the progress dialog never stays open after the task
				// ends.
				hideServerOperationDialog();
			}
		}
	}

	/**
	 * Like the other action classes, NAME becomes the control's label and SHORT_DESCRIPTION its
	 * tooltip, and the action only delegates to the matching window method.
	 */
	private class ActionAddAdditionalFiles extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public ActionAddAdditionalFiles() {
			putValue(NAME, "Add file(s)");
			putValue(SHORT_DESCRIPTION, "Allows you to select additional files that will be uploaded");
		}

		public void actionPerformed(ActionEvent e) {
			onAddAditionalFiles();
		}
	}

	private class ActionEditDocumentName extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public ActionEditDocumentName() {
			putValue(NAME, "Edit document title");
			putValue(SHORT_DESCRIPTION,
					"Allows you to specify the Document title that will be used for the file to be uploaded");
		}

		public void actionPerformed(ActionEvent e) {
			onEditDocumentName();
		}
	}

	private class ActionRemoveFiles extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public ActionRemoveFiles() {
			putValue(NAME, "Remove file(s)");
			putValue(SHORT_DESCRIPTION,
					"Allows you to remove specific items from the list of files that will be uploaded");
		}

		public void actionPerformed(ActionEvent e) {
			onRemoveFiles();
		}
	}

	private class ActionDisplayAuthInfo extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public ActionDisplayAuthInfo() {
			putValue(NAME, "Edit authentication information");
			putValue(SHORT_DESCRIPTION,
					"Displays a dialog box that allows specifying and validating the authentication information used to upload the files");
		}

		public void actionPerformed(ActionEvent e) {
			displayAuthInfoDialog(false);
		}
	}

	private class ActionOpenFolder extends AbstractAction {
		public ActionOpenFolder() {
			putValue(NAME, "Select folder...");
			putValue(SHORT_DESCRIPTION, "Displays a dialog box that allows choosing a folder for uploading files");
		}

		public void actionPerformed(ActionEvent e) {
			onOpenFolder();
		}
	}

	private class ActionExitApplication extends AbstractAction {
		public ActionExitApplication() {
			putValue(NAME, "Exit");
			putValue(SHORT_DESCRIPTION, "Quits the application");
		}

		public void actionPerformed(ActionEvent e) {
			onExitApplication();
		}
	}

	private class ActionAbout extends AbstractAction {
		public ActionAbout() {
			putValue(NAME, "About");
			putValue(SHORT_DESCRIPTION, "About this application");
		}

		public void actionPerformed(ActionEvent e) {
			// The dialog is disposed when closed, so each About request builds a fresh one.
			AboutDialog dlg = new AboutDialog(frmDocumentsBulkUpload);
			dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dlg.setVisible(true);
			dlg.setLocationRelativeTo(frmDocumentsBulkUpload);
		}
	}

	/**
	 * Table model implementation for displaying the document items available for upload
	 * 
	 */
	class DocumentItemsTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		/**
		 * The model holds the list it was given, not a copy, so changes made to that list show up
		 * here once a table event is fired.
		 */
		private List<FolderItem> listFolderItems;

		/**
		 * The order of these names defines the column indexes used by getValueAt, getColumnClass,
		 * isCellEditable and the width and renderer setup in displayDocumentItems.
		 */
		public String[] columnNames = { " ", "Document title", "File name", "File size", "Upload status", "Key",
				"Full path" };

		public DocumentItemsTableModel(List<FolderItem> listFolderItems) {
			this.listFolderItems = listFolderItems;
		}

		FolderItem getItemAtRowIndex(int rowIndex) {
			return this.listFolderItems.get(rowIndex);
		}

		@Override
		public int getRowCount() {
			return listFolderItems.size();
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the title column can be edited, and only while the document is idle or paused
			// and the item is still PENDING; uploaded, skipped or failed items keep their title.
			if (columnIndex != 1) {
				return false;
			}

			if (document.getServerOperationStatus() == ServerOperationStatus.IDLE
					|| document.getServerOperationStatus() == ServerOperationStatus.PAUSED) {
				FolderItem item = listFolderItems.get(rowIndex);
				if (item.getServerOperationStatus() == DocumentItemServerOperationStatus.PENDING) {
					return true;
				}
			}

			return false;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Column 4 returns the status enum so the table picks UploadStatusRenderer; every
			// other column is treated as text.
			if (columnIndex == 4) {
				return DocumentItemServerOperationStatus.class;
			} else {
				return String.class;
			}
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			Object result = null;

			FolderItem item = listFolderItems.get(rowIndex);

			switch (columnIndex) {
			case 0: // row no
				// Row numbers shown to the user start at 1, while the model index starts at 0.
				result = rowIndex + 1;
				break;
			case 1:
				result = item.getDocumentTitle();
				break;
			case 2:
				result = item.getDisplayRelativePath();
				break;
			case 3:
				// The size is read from the file on disk each time the cell is painted, then
				// formatted by formatFileSize.
				result = formatFileSize(item.getFileToUpload().length());
				break;
			case 4:
				result = item.getServerOperationStatus();
				break;
			case 5:
				String documentKey = item.getUploadedDocumentKey();

				// Items without an uploaded document key show an empty cell rather than "null".
				if (documentKey != null) {
					result = documentKey;
				} else {
					result = "";
				}

				break;
			case 6:
				result = item.getFileToUpload().getAbsolutePath();
				break;
			}

			return result;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// Only title edits are stored; DocumentTitleEditor has already validated the text
			// before the table calls this.
			if (columnIndex == 1) {
				FolderItem item = listFolderItems.get(rowIndex);
				item.setDocumentTitle((String) aValue);
			}
		}

		public void addAdditionalFiles(List<FolderItem> listItems) {
			// The range is computed as if the new items already sit at the end of the held list.
			// For example, with 10 items after adding 3, rows 7 through 9 are announced as
			// inserted.
			int previousLength = this.listFolderItems.size() - listItems.size();
			fireTableRowsInserted(previousLength, this.listFolderItems.size() - 1);
		}

		/**
		 * @param size
		 *            in bytes
		 */
		public String formatFileSize(long size) {
			// Zero and negative sizes both display as "0 B", which also keeps log10 below from
			// receiving a non-positive value.
			if (size <= 0) {
				return "0 B";
			}

			final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
			// The unit index is the whole number of 1024 powers in the size. For 1536 bytes,
			// log10(1536)/log10(1024) is about 1.06, giving 1, so 1536/1024 = 1.5 is shown as "1.5
			// KB"; for 500 bytes the index is 0 and the result is "500 B".
			int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
			return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		}
	}

	private class ActionStartUpload extends AbstractAction {
		public ActionStartUpload() {
			displayAsStartButton();
		}

		/**
		 * Import passes true and sync passes false to the shared start routine; the flag picks the
		 * wording of prompts and the kind of operation the document runs.
		 */
		public void actionPerformed(ActionEvent e) {
			onStartServerOperation(true);
		}

		public void displayAsStartButton() {
			putValue(NAME, "Import folder...");
			putValue(SHORT_DESCRIPTION, "Starts importing the files");
		}

		public void displayAsResumeButton() {
			putValue(NAME, "Resume import");
			putValue(SHORT_DESCRIPTION, "Continues the import process");
		}
	}

	private class ActionStartFilesync extends AbstractAction {
		public ActionStartFilesync() {
			displayAsStartButton();
		}

		public void actionPerformed(ActionEvent e) {
			onStartServerOperation(false);
		}

		public void displayAsStartButton() {
			putValue(NAME, "Sync folder...");
			putValue(SHORT_DESCRIPTION, "Starts the one way synchronization of the folder to Jira");
		}

		public void displayAsResumeButton() {
			putValue(NAME, "Resume sync");
			putValue(SHORT_DESCRIPTION, "Continues the sync process");
		}
	}

	private class ActionPauseServerOperation extends AbstractAction {
		public ActionPauseServerOperation() {
			putValue(NAME, "Pause");
			putValue(SHORT_DESCRIPTION, "Pauses the sync/import process.");
		}

		public void actionPerformed(ActionEvent e) {
			// Pausing is delegated directly to the document without confirmation.
			document.pauseUpload();
		}
	}

	private class ActionStopServerOperation extends AbstractAction {
		public ActionStopServerOperation() {
			putValue(NAME, "Stop");
			putValue(SHORT_DESCRIPTION, "Stops the sync/import process. It cannot be resumed later.");
		}

		public void actionPerformed(ActionEvent e) {
			// Stopping asks for confirmation first, because a stopped operation cannot be resumed.
			int resp = JOptionPane.showConfirmDialog(frmDocumentsBulkUpload,
					"Are you sure you want to stop the sync/import?", "Action confirmation",
					JOptionPane.YES_NO_OPTION);

			if (resp != JOptionPane.YES_OPTION) {
				return;
			}

			document.stopUpload();
		}
	}

	class EtcColumnRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// Forcing hasFocus to false keeps the focus border off these cells.
			hasFocus = false;
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (!isSelected) {
				// Unselected cells are painted grey so the secondary columns stand back from the
				// title and status.
				setForeground(new Color(128, 128, 128));
			}

			return c;
		}

	}

	public class DocumentTitleEditor extends DefaultCellEditor {
		private static final long serialVersionUID = 1L;

		private final Border red = new LineBorder(Color.red);
		private final Border black = new LineBorder(Color.black);

		private JTextField textField;

		public DocumentTitleEditor(JTextField textField) {
			super(textField);
			this.textField = textField;
		}

		/**
		 * Returning false keeps the editor open with a red border until the text passes every
		 * check; the error dialog is queued through displayErrorMessage and appears after this
		 * method returns.
		 */
		public boolean stopCellEditing() {
			String documentTitle = textField.getText();

			if (StringUtils.isEmpty(documentTitle)) {
				displayErrorMessage("The specified document title cannot be empty.", "Validation error");
				textField.setBorder(red);
				return false;
			}

			if (documentTitle.contains("\"")) {
				displayErrorMessage("Please do not use double quotation marks in this field.", "Validation error");
				textField.setBorder(red);
				return false;
			}

			if (documentTitle.contains("'")) {
				displayErrorMessage("Please do not use single quotation marks in this field.", "Validation error");
				textField.setBorder(red);
				return false;
			}

			if (documentTitle.length() > 255) {
				displayErrorMessage("The length of the Document title must be less than 255 characters.",
						"Validation error");
				textField.setBorder(red);
				return false;
			}

			// Only a title that passed all checks is committed, through the default editor, which
			// leads the table to call the model's setValueAt.
			return super.stopCellEditing();
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			// Each new edit starts with a black border, clearing any red border left by an earlier
			// rejected value.
			textField.setBorder(black);
			return super.getTableCellEditorComponent(table, value, isSelected, row, column);
		}
	}

	public class UploadStatusRenderer extends JLabel implements TableCellRenderer {
		private static final long serialVersionUID = 1L;

		public UploadStatusRenderer() {
			super();
			setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object oStatus, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// The status is read from the document's item at this row, not from the passed cell
			// value, so table rows and document items must stay in the same order.
			FolderItem item = document.getDocumentItemAt(row);
			Font currentFont = getFont();
			Font boldFont = new Font(currentFont.getName(), Font.BOLD, currentFont.getSize());

			setHorizontalAlignment(SwingConstants.CENTER);

			// Any status other than PENDING is drawn in bold so processed items stand out.
			if (item.getServerOperationStatus() != DocumentItemServerOperationStatus.PENDING) {
				setFont(boldFont);
			} else {
				setFont(new Font(currentFont.getName(), Font.PLAIN, currentFont.getSize()));
			}

			String uploadStatusText = item.getServerOperationStatus().toString();
			Color textColor = new Color(128, 128, 128);

			// Statuses not listed here, PENDING among them, keep the default grey.
			switch (item.getServerOperationStatus()) {
			case UPLOADING:
				textColor = new Color(0, 19, 127); // Blue
				break;
			case SUCCESS_FILE_UPLOADED:
			case SUCCESS_SYNC_NEW_DOC_CREATED:
			case SUCCESS_SYNC_NEW_VERSION_CREATED:
				textColor = new Color(0, 127, 70); // Green
				break;
			case ERROR:
				textColor = new Color(183, 0, 0); // Red
				break;
			case IGNORE:
			case IGNORED:
			case SYNC_SKIPPED_SERVER_NEVER:
			case SYNC_SKIPPED_SAME_CONTENTS:
			case SYNC_SKIPPED_MORE_THAN_ONE_DOCUMENT:
				textColor = new Color(224, 187, 0); // Yellow
				break;
			default:
				break;
			}

			// Selected cells use the table's selection colours, so the status colour shows only on
			// unselected rows.
			if (isSelected) {
				setBackground(table.getSelectionBackground());
				setForeground(table.getSelectionForeground());
			} else {
				setForeground(textColor);
				setBackground(table.getBackground());
			}

			setText(uploadStatusText);

			return this;
		}
	}

	private class GetDocumentsFolderStructureTask implements Callable<String> {

		@Override
		public String call() throws Exception {
			return "";
		}

	}
}
