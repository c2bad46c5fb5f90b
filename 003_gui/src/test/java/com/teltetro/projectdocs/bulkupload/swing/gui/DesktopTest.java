/*
 * Drives the desktop program as a user would, through its windows, against a stub server that is
 * new for each test. start() writes app.properties into the classpath root, and the main window is
 * shown on a thread of its own, so the test thread can answer the dialogs that appear before it is
 * shown. Helpers find showing components by walking every window, run each Swing read or change on
 * the event thread through onEdt, and poll with waitFor while background work runs. Uploads and
 * syncs are started by reflection on Application's private document field, past the licence the
 * stub refuses.
 */
package com.teltetro.projectdocs.bulkupload.swing.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.teltetro.jira.plugins.projectdocs.beans.FolderItem.DocumentItemServerOperationStatus;
import com.teltetro.projectdocs.stub.JiraStubServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The desktop program as Application joins Document and MainWindow, driven through its windows
 * against the stub server. It needs a display (xvfb-run).
 */
class DesktopTest {

	/**
	 * Title of the authentication dialog, and also the text of the control that opens it.
	 */
	private static final String AUTH_DIALOG = "Edit authentication information";
	/**
	 * The upload limit handed to the document in these tests; files one byte larger are not
	 * uploaded.
	 */
	private static final int MB = 1024 * 1024;
	/**
	 * Resolved against the working directory; deleted before each test, so no saved mapping
	 * changes the key question asked.
	 */
	private static final String FOLDER_MAPPINGS = "mappings.json";

	/**
	 * A new stub for each test, so failed logins and created documents never carry from one test
	 * to another.
	 */
	private JiraStubServer stub;
	private Application application;

	@TempDir
	Path dir;

	@BeforeEach
	void startStub() throws Exception {
		stub = new JiraStubServer(JiraStubServer.bundledData());
		stub.start(0, 0);
		Files.deleteIfExists(Path.of(FOLDER_MAPPINGS));
	}

	@AfterEach
	void closeWindows() throws Exception {
		// Every window is disposed on the event thread before the stub stops, so the next test
		// finds only its own windows.
		onEdt(() -> {
			Arrays.stream(Window.getWindows()).forEach(Window::dispose);
			return null;
		});
		stub.stop();
	}

	/** Starts the program with these saved settings; returns the thread that shows the window. */
	private Thread start(String username, String password) throws Exception {
		// the program reads /app.properties from the classpath
		File settings = new File(new File(DesktopTest.class.getResource("/").toURI()), "app.properties");
		Files.writeString(settings.toPath(), "jira.base.url=" + stub.httpUrl() + "\njira.username=" + username
				+ "\njira.password=" + password + "\n");
		application = new Application();
		application.initialize();
		// displayMainWindow can stay inside login dialogs, so it runs here rather than on the test
		// thread; an exception it throws ends this thread.
		Thread display = new Thread(() -> {
			try {
				application.displayMainWindow();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		display.start();
		return display;
	}

	private JFrame startLoggedIn() throws Exception {
		// Returns once the window is shown after a login that needed no dialog.
		start("jdoe", "jdoe-password").join();
		return frame();
	}

	// ---- finding and using the windows ----

	static <T> T onEdt(Callable<T> work) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		// invokeAndWait holds the test thread until the work is done; a checked exception is
		// wrapped, and invokeAndWait rethrows it to this thread wrapped again.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(work.call());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return result.get();
	}

	/** Waits until the query, run on the event thread, gives something other than null or false. */
	static <T> T waitFor(String what, Callable<T> query) throws Exception {
		// 200 tries 50 ms apart, about ten seconds in all; both null and Boolean.FALSE count as
		// not ready yet.
		for (int i = 0; i < 200; i++) {
			T result = onEdt(query);
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(50);
		}
		// fail always throws, so the return here only satisfies the type.
		return fail("Gave up waiting for " + what);
	}

	/**
	 * Depth first, each component before its children.
	 */
	private static Stream<Component> tree(Component component) {
		Stream<Component> children = component instanceof Container container
				? Arrays.stream(container.getComponents()).flatMap(DesktopTest::tree)
				: Stream.empty();
		return Stream.concat(Stream.of(component), children);
	}

	static <T extends Component> Stream<T> showing(Class<T> type) {
		// Only windows that are showing are searched, so disposed or hidden dialogs are never
		// matched.
		return Arrays.stream(Window.getWindows()).filter(Window::isShowing).flatMap(DesktopTest::tree)
				.filter(type::isInstance).map(type::cast);
	}

	static JOptionPane pane(String text) throws Exception {
		// String.valueOf lets a message that is not a string, or is null, still be matched by its
		// text.
		return waitFor("a message with " + text, () -> showing(JOptionPane.class)
				.filter(p -> String.valueOf(p.getMessage()).contains(text)).findFirst().orElse(null));
	}

	/** Closes the message or question with the given answer. */
	static void answer(JOptionPane pane, Object value) throws Exception {
		onEdt(() -> {
			// Setting the value closes the dialog that the pane is shown in and becomes the answer
			// the program receives.
			pane.setValue(value);
			return null;
		});
	}

	static void input(String question, String text) throws Exception {
		JOptionPane pane = pane(question);
		onEdt(() -> {
			// The typed text is set before the value, since the value is what closes the question.
			pane.setInputValue(text);
			pane.setValue(JOptionPane.OK_OPTION);
			return null;
		});
	}

	static JDialog dialog(String title) throws Exception {
		// The title must match exactly, not just begin with the text.
		return waitFor("the dialog " + title, () -> Arrays.stream(Window.getWindows())
				.filter(w -> w.isShowing() && w instanceof JDialog d && title.equals(d.getTitle())).findFirst()
				.map(JDialog.class::cast).orElse(null));
	}

	/** Whether a thread other than the event thread is in the middle of showing a dialog. */
	static boolean dialogShownOffTheEventThread() {
		// A thread showing a modal dialog stays inside Dialog.show until it closes, so such a
		// frame on any thread but the event threads means a dialog was shown elsewhere.
		return Thread.getAllStackTraces().entrySet().stream().filter(t -> !t.getKey().getName().startsWith("AWT-EventQueue"))
				.flatMap(t -> Arrays.stream(t.getValue()))
				.anyMatch(f -> f.getClassName().equals("java.awt.Dialog") && f.getMethodName().equals("show"));
	}

	static JFrame frame() throws Exception {
		return waitFor("the main window", () -> showing(JFrame.class)
				.filter(f -> f.getTitle().startsWith("Documents Bulk Uploader")).findFirst().orElse(null));
	}

	/** Clicks the enabled button or menu item with this text, as a user would. */
	static void click(String text) throws Exception {
		// Menu items are not in a window's component tree while their menu is closed, so each
		// frame's menu bar is searched too; its top-level items are treated as menus. Only enabled
		// controls match, so this also waits until the control is enabled.
		AbstractButton button = waitFor("the button " + text, () -> Stream.concat(showing(AbstractButton.class),
				showing(JFrame.class).flatMap(f -> Arrays.stream(f.getJMenuBar().getSubElements()))
						.flatMap(menu -> Arrays.stream(((javax.swing.JMenu) menu).getMenuComponents()))
						.filter(JMenuItem.class::isInstance).map(JMenuItem.class::cast))
				.filter(b -> text.equals(b.getText()) && b.isEnabled()).findFirst().orElse(null));
		// The click is queued rather than waited for, so a click that opens a modal dialog does
		// not hold up the test thread.
		SwingUtilities.invokeLater(button::doClick);
	}

	static void choose(File... files) throws Exception {
		JFileChooser chooser = waitFor("a file chooser", () -> showing(JFileChooser.class).findFirst().orElse(null));
		onEdt(() -> {
			// Add file(s) lets several files be picked; Select folder uses the first file only.
			if (chooser.isMultiSelectionEnabled()) {
				chooser.setSelectedFiles(files);
			} else {
				chooser.setSelectedFile(files[0]);
			}
			chooser.approveSelection();
			return null;
		});
	}

	static String statusBar(String text) throws Exception {
		// Any showing label counts, so this waits until some label holds the text.
		return waitFor("the status " + text, () -> showing(JLabel.class).map(JLabel::getText)
				.filter(t -> t != null && t.contains(text)).findFirst().orElse(null));
	}

	// run on the event thread

	static JTable table() {
		// The first table in any showing window, or null while none is shown.
		return showing(JTable.class).findFirst().orElse(null);
	}

	static Object valueAt(int row, int column) {
		return table().getModel().getValueAt(row, column);
	}

	/** The row of the file whose full path ends with the name. */
	static int rowOf(String name) {
		// Column 6 holds the full path; -1 when no row matches.
		return IntStream.range(0, table().getRowCount()).filter(r -> valueAt(r, 6).toString().endsWith(name))
				.findFirst().orElse(-1);
	}

	// run on the test thread

	static Object cell(int row, int column) throws Exception {
		return onEdt(() -> valueAt(row, column));
	}

	static int row(String name) throws Exception {
		return onEdt(() -> rowOf(name));
	}

	static void waitForRows(int count) throws Exception {
		// Waits both for a table to be shown and for its row count.
		waitFor(count + " rows", () -> table() != null && table().getModel().getRowCount() == count);
	}

	static void waitForStatus(String name, DocumentItemServerOperationStatus status) throws Exception {
		// Statuses are enum values, so identity is enough; the row is looked up again on each poll
		// because rows can move.
		waitFor(name + " " + status, () -> valueAt(rowOf(name), 4) == status);
	}

	private Path files(String... namesAndContents) throws Exception {
		// nanoTime gives a new folder on each call, so several file sets in one test do not mix.
		Path folder = Files.createDirectories(dir.resolve("folder" + System.nanoTime()));
		// Arguments come in pairs, a relative path and then the file's contents; missing
		// subfolders are created.
		for (int i = 0; i < namesAndContents.length; i += 2) {
			Path file = folder.resolve(namesAndContents[i]);
			Files.createDirectories(file.getParent());
			Files.writeString(file, namesAndContents[i + 1]);
		}
		return folder;
	}

	/** Selects the folder through "Select folder..." and waits for its rows. */
	private void openFolder(Path folder, int rows) throws Exception {
		click("Select folder...");
		choose(folder.toFile());
		waitForRows(rows);
		// Rows can appear before the document has finished reading the folder, so this also waits
		// until it is idle again.
		waitFor("the folder read", () -> document().getServerOperationStatus() == Document.ServerOperationStatus.IDLE);
	}

	private Document document() throws Exception {
		Field field = Application.class.getDeclaredField("document");
		field.setAccessible(true);
		return (Document) field.get(application);
	}

	/** Runs what handleServerInformation runs once the licence is valid: Document.startUpload. */
	private void runBehindTheLicence(boolean isUpload) throws Exception {
		// With a 1 MB limit, a file of 1 MB plus one byte ends up ignored.
		document().verifyMaximumUploadSize(1L * MB);
		// Folder key 2 is the stub's Reports folder; true uploads and false syncs.
		document().startUpload(2, isUpload);
	}

	@Test
	void startLogsInWithSavedCredentialsAndAsksForMissingOrRejectedOnes() throws Exception {
		JFrame frame = startLoggedIn();
		// The window carries three icon images.
		assertEquals(3, frame.getIconImages().size());
		assertFalse(showing(JDialog.class).anyMatch(d -> AUTH_DIALOG.equals(d.getTitle())));
		onEdt(() -> {
			frame.dispose();
			return null;
		});

		// A rejected saved password first shows a message, then the dialog with the username
		// filled in; Cancel ends the start thread.
		Thread display = start("jdoe", "wrong-password");
		answer(pane("Invalid credentials."), JOptionPane.OK_OPTION);
		JDialog dialog = dialog(AUTH_DIALOG);
		assertEquals("jdoe", onEdt(() -> tree(dialog).filter(c -> c instanceof JTextField && !(c instanceof JPasswordField))
				.map(c -> ((JTextField) c).getText()).findFirst().orElse(null)));
		click("Cancel");
		display.join(10_000);
		assertFalse(display.isAlive());

		// With no saved credentials the dialog opens at once, with no error message before it.
		display = start("", "");
		dialog(AUTH_DIALOG);
		assertFalse(onEdt(() -> showing(JOptionPane.class).findAny().isPresent()));
		click("Cancel");
		display.join(10_000);
	}

	@Test
	void authenticationDialogChecksItsFieldsThenTheCredentialsThenTheLicence() throws Exception {
		startLoggedIn();
		click(AUTH_DIALOG);
		JDialog dialog = dialog(AUTH_DIALOG);
		// Tree order gives username, password and URL; the password field counts as a JTextField
		// because it extends it.
		List<JTextField> fields = onEdt(() -> tree(dialog).filter(JTextField.class::isInstance)
				.map(JTextField.class::cast).collect(Collectors.toList()));
		JTextField username = fields.get(0);
		JTextField password = fields.get(1);
		JTextField url = fields.get(2);

		// Each row holds username, password, URL and the expected message; the last two URLs carry
		// a trailing slash or no scheme.
		String[][] checks = { { "", "p", stub.httpUrl(), "The Username field is empty" },
				{ "jdoe", "", stub.httpUrl(), "The Password field is empty" },
				{ "jdoe", "p", "", "The specified JIRA Base URL is empty." },
				{ "jdoe", "p", stub.httpUrl() + "/", "does not end with a trailing slash" },
				{ "jdoe", "p", "localhost:8090", "is not a valid URL" } };
		for (String[] check : checks) {
			onEdt(() -> {
				username.setText(check[0]);
				password.setText(check[1]);
				url.setText(check[2]);
				return null;
			});
			click("OK");
			answer(pane(check[3]), JOptionPane.OK_OPTION);
		}

		onEdt(() -> {
			password.setText("wrong-password");
			url.setText(stub.httpUrl());
			return null;
		});
		// Validate checks the credentials on the server: a wrong password is refused, a right one
		// reaches the licence check, which the stub fails.
		click("Validate");
		answer(pane("The specified credentials are not valid."), JOptionPane.OK_OPTION);

		onEdt(() -> {
			password.setText("jdoe-password");
			return null;
		});
		click("Validate");
		answer(pane("The license of your Documents add-on is not valid."), JOptionPane.OK_OPTION);
		click("OK");
		answer(pane("The license of your Documents add-on is not valid."), JOptionPane.OK_OPTION);
		// OK goes through the same licence check and keeps the dialog open when it fails.
		assertTrue(dialog.isShowing(), "a refused licence keeps the dialog open");

		// The fields are waited for until enabled before the dialog is closed.
		waitFor("the fields enabled", () -> username.isEnabled());
		onEdt(() -> {
			// Escape is sent through the root pane's key binding, as pressing the key would.
			dialog.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke("ESCAPE")).actionPerformed(null);
			return null;
		});
		waitFor("the dialog closed", () -> !dialog.isShowing());
	}

	@Test
	void selectingAFolderListsEveryFileBelowIt() throws Exception {
		// The quotes in the first file name are removed from its title, which brings up the
		// message about cleaned titles.
		Path folder = files("the \"first\" plan.txt", "1", "sub/notes.md", "22", "sub/deeper/data.csv", "333");
		startLoggedIn();

		click("Select folder...");
		choose(folder.toFile());
		answer(pane("The title of one or more files was cleaned from invalid characters"), JOptionPane.OK_OPTION);
		waitForRows(3);

		int notes = row("notes.md");
		// Column 0 is not checked; columns 1 to 6 have these headers.
		assertEquals(List.of("Document title", "File name", "File size", "Upload status", "Key", "Full path"),
				onEdt(() -> IntStream.range(1, 7).mapToObj(table()::getColumnName).collect(Collectors.toList())));
		assertEquals("notes", cell(notes, 1));
		assertEquals("sub" + File.separator + "notes.md", cell(notes, 2));
		// The file holds "22", so its size is 2 B.
		assertEquals("2 B", cell(notes, 3));
		assertEquals(DocumentItemServerOperationStatus.PENDING, cell(notes, 4));
		assertEquals("", cell(notes, 5));
		assertEquals(folder.resolve("sub/notes.md").toString(), cell(notes, 6));
		// The title is the file name without its extension and with the quotes removed.
		assertEquals("the first plan", cell(row("plan.txt"), 1));
		assertTrue(frame().getTitle().contains(folder.toString()));
	}

	@Test
	void filesAreAddedRemovedAndRetitled() throws Exception {
		startLoggedIn();
		openFolder(files("a.txt", "a", "b.txt", "b"), 2);
		Path extra = files("c.txt", "c", "d.txt", "d");

		click("Add file(s)");
		choose(extra.resolve("c.txt").toFile(), extra.resolve("d.txt").toFile());
		waitForRows(4);

		onEdt(() -> {
			// Selects the range from the row of c.txt to the row of d.txt.
			table().setRowSelectionInterval(rowOf("c.txt"), rowOf("d.txt"));
			return null;
		});
		click("Remove file(s)");
		answer(pane("Are you sure you want to remove"), JOptionPane.YES_OPTION);
		waitForRows(2);
		assertEquals(-1, row("c.txt"));

		onEdt(() -> {
			table().setRowSelectionInterval(0, 0);
			return null;
		});
		click("Edit document title");
		// An empty title, 256 characters, and double quotes, each refused with its own message.
		String[][] refused = { { "", "cannot be empty" }, { StringUtils.repeat("t", 256), "less than 255 characters" },
				{ "a \"quoted\" title", "cannot contain double quotation marks" } };
		for (String[] title : refused) {
			input("Edit document title", title[0]);
			answer(pane(title[1]), JOptionPane.OK_OPTION);
		}
		input("Edit document title", "Dialog title");
		waitFor("the new title", () -> "Dialog title".equals(valueAt(0, 1)));

		// in the table, the editor refuses quotes too
		JTextField editor = onEdt(() -> {
			// Starts editing the title of row 1 directly in the table.
			table().editCellAt(1, 1);
			return (JTextField) table().getEditorComponent();
		});
		// stopCellEditing returns false when the editor refuses the text, and the table keeps
		// editing.
		assertFalse(onEdt(() -> {
			editor.setText("it's");
			return table().getCellEditor().stopCellEditing();
		}), "a refused title keeps the editor open");
		answer(pane("Please do not use single quotation marks"), JOptionPane.OK_OPTION);
		onEdt(() -> {
			editor.setText("Table title");
			return table().getCellEditor().stopCellEditing();
		});
		assertEquals("Table title", cell(1, 1));
	}

	@Test
	void importAsksForTheFolderKeyChecksItOnTheServerAndStopsAtTheLicence() throws Exception {
		startLoggedIn();
		Path folder = files("a.txt", "a", "sub/b.txt", "b");
		// One byte over the limit set by runBehindTheLicence, so this file is later ignored.
		Files.write(folder.resolve("sub/big.bin"), new byte[MB + 1]);
		openFolder(folder, 3);

		String question = "Please specify the Key (document number) of the folder where the files will be uploaded.";
		// An empty key, a key that is not a number, and one the stub does not know.
		String[][] refused = { { "", "Please specify a numeric value" }, { "abc", "The specified Key must be a numeric value." },
				{ "999", "A folder with the specified Key {999} does not exist." } };
		for (String[] key : refused) {
			click("Import folder...");
			input(question, key[0]);
			answer(pane(key[1]), JOptionPane.OK_OPTION);
		}

		click("Import folder...");
		input(question, "2");
		// A new folder key is confirmed by name before the import; the confirmation must come from
		// the event thread.
		JOptionPane confirmation = pane("Files will be uploaded to the folder named <strong>Reports</strong>");
		assertFalse(dialogShownOffTheEventThread(), "the confirmation is shown by the event thread");
		answer(confirmation, JOptionPane.OK_OPTION);
		answer(pane("The license of your Documents add-on is not valid."), JOptionPane.OK_OPTION);
		// The answered folder is saved as a mapping with its key and name, even though the licence
		// then stops the import.
		String mappings = Files.readString(Path.of(FOLDER_MAPPINGS));
		assertTrue(mappings.contains("\"documentsFolderKey\":\"2\"") && mappings.contains("\"documentsFolderName\":\"Reports\""),
				mappings);

		// the saved mapping is offered, and its folder is not confirmed again
		click("Import folder...");
		JOptionPane offered = pane(question);
		// The saved key is offered as the answer, and answering it goes straight to the licence
		// check without the confirmation.
		assertEquals("2", offered.getInitialSelectionValue());
		input(question, "2");
		answer(pane("The license of your Documents add-on is not valid."), JOptionPane.OK_OPTION);

		runBehindTheLicence(true);
		statusBar("1 file(s) were not uploaded");
		waitForStatus("big.bin", DocumentItemServerOperationStatus.IGNORED);
		waitForStatus("a.txt", DocumentItemServerOperationStatus.SUCCESS_FILE_UPLOADED);
		// Column 5 holds the key of the document created on the server.
		String key = (String) cell(row("b.txt"), 5);
		// sub/b.txt was placed under a sub folder created in Reports, titled without its
		// extension.
		assertEquals("Demo project/Reports/sub/b", stub.pathOf(Integer.parseInt(key)));

		// a key that names a document is refused as a target
		openFolder(folder, 3);
		click("Import folder...");
		// The key of a document, not a folder, is refused as a target.
		input(question, key);
		answer(pane("The document with the specified Key {" + key + "} is not a folder."), JOptionPane.OK_OPTION);
	}

	@Test
	void syncShowsEachOutcomeAndReportsWhatWasNotSynced() throws Exception {
		startLoggedIn();
		Path folder = files("same.txt", "same", "sub/changed.txt", "old");
		openFolder(folder, 2);
		runBehindTheLicence(false);
		// The first sync creates a new document for every file.
		statusBar("All files have been successfully synced");
		waitForStatus("same.txt", DocumentItemServerOperationStatus.SUCCESS_SYNC_NEW_DOC_CREATED);

		Files.writeString(folder.resolve("sub/changed.txt"), "new");
		// New contents and a modification time a minute ahead, so the second sync sees this file
		// as changed.
		folder.resolve("sub/changed.txt").toFile().setLastModified(System.currentTimeMillis() + 60_000);
		openFolder(folder, 2);
		runBehindTheLicence(false);

		// The second sync lists in a report each file it skipped: same.txt, whose contents did not
		// change.
		JDialog reportDialog = dialog("Sync report");
		JTextArea report = waitFor("the sync report", () -> tree(reportDialog)
				.filter(JTextArea.class::isInstance).map(JTextArea.class::cast)
				.filter(area -> !area.getText().isEmpty()).findFirst().orElse(null));
		assertEquals("same.txt:" + DocumentItemServerOperationStatus.SYNC_SKIPPED_SAME_CONTENTS.getDescription() + "\n",
				report.getText());
		statusBar("1 file(s) were not synced");
		waitForStatus("changed.txt", DocumentItemServerOperationStatus.SUCCESS_SYNC_NEW_VERSION_CREATED);
	}

	/** Starts an upload or a sync and holds the stub while the first file is being sent. */
	private void whileTheFirstFileIsSent(boolean isUpload, Callable<Void> action) throws Exception {
		// The stub's monitor is held while the action runs, with the first row already shown as
		// being sent.
		synchronized (stub) {
			runBehindTheLicence(isUpload);
			waitFor("the first file sent", () -> valueAt(0, 4) == (isUpload ? DocumentItemServerOperationStatus.UPLOADING
					: DocumentItemServerOperationStatus.SYNCING));
			action.call();
		}
	}

	/**
	 * Shows a main window in place of the first one that resumes the run as the run pauses: after
	 * the run has read PAUSED and before it waits.
	 */
	private void resumeAsTheRunPauses() throws Exception {
		Document document = document();
		// This window calls startUpload as soon as it shows the paused state, before the run
		// starts waiting, to check that a resume that early is not lost.
		MainWindow window = new MainWindow(document, application) {
			@Override
			public void setGUIStateForPaused() {
				super.setGUIStateForPaused();
				document.startUpload(null, true);
			}
		};
		// The new window replaces the first one in both the application and the document, so later
		// status updates reach it.
		Field field = Application.class.getDeclaredField("mainWindow");
		field.setAccessible(true);
		JFrame first = frame();
		field.set(application, window);
		document.setMainWindow(window);
		onEdt(() -> {
			first.dispose();
			return null;
		});
		window.display();
	}

	@Test
	void aRunningImportIsPausedResumedAndStopped() throws Exception {
		startLoggedIn();
		openFolder(files("1.txt", "1", "2.txt", "2", "3.txt", "3"), 3);

		whileTheFirstFileIsSent(true, () -> {
			click("Pause");
			waitFor("the pause", () -> document().getServerOperationStatus() == Document.ServerOperationStatus.PAUSED);
			return null;
		});
		statusBar("Upload paused");
		// Row 1 has not started while the run is paused.
		assertEquals(DocumentItemServerOperationStatus.PENDING, cell(1, 4));
		click("Resume import");
		statusBar("All files have been successfully uploaded");
		assertEquals(DocumentItemServerOperationStatus.SUCCESS_FILE_UPLOADED, cell(2, 4));

		openFolder(files("4.txt", "4", "5.txt", "5"), 2);
		whileTheFirstFileIsSent(true, () -> {
			click("Stop");
			answer(pane("Are you sure you want to stop the sync/import?"), JOptionPane.YES_OPTION);
			waitFor("the stop", () -> document().getServerOperationStatus() == Document.ServerOperationStatus.STOPPED);
			return null;
		});
		// One file was sent before the stop; the next stays pending.
		statusBar("Upload stopped by the user. 1 file(s) were uploaded");
		assertEquals(DocumentItemServerOperationStatus.PENDING, cell(1, 4));

		// a resume that comes before the paused run waits is not lost
		resumeAsTheRunPauses();
		openFolder(files("6.txt", "6", "7.txt", "7"), 2);
		whileTheFirstFileIsSent(true, () -> {
			click("Pause");
			waitFor("the pause", () -> document().getServerOperationStatus() == Document.ServerOperationStatus.PAUSED);
			return null;
		});
		statusBar("All files have been successfully uploaded");
	}

	@Test
	void finalStatusCountsFailedAndSkippedFiles() throws Exception {
		startLoggedIn();
		Path folder = files("a.txt", "a");
		openFolder(folder, 1);
		// jdoe has no upload rights on folder 3, so the only file fails and none is uploaded.
		document().startUpload(3, true);
		statusBar("Error: None of the files could be uploaded.");
		assertEquals(DocumentItemServerOperationStatus.ERROR, cell(0, 4));

		Files.write(folder.resolve("big.bin"), new byte[MB + 1]);
		// A link to a file that does not exist, so it cannot be read.
		Files.createSymbolicLink(folder.resolve("broken.txt"), dir.resolve("nowhere"));
		openFolder(folder, 3);
		runBehindTheLicence(true);
		// a.txt uploads, one file fails and big.bin is skipped for its size: one of each.
		statusBar("1 file(s) successfully uploaded, 1 file(s) could not be uploaded and 1 skipped");
	}

	@Test
	void rowsHaveTooltipsAboutOpensAndExitWaitsForARunningSync() throws Exception {
		JFrame frame = startLoggedIn();
		openFolder(files("a.txt", "a"), 1);

		// A mouse position 5 pixels in and half a row down lands on the first row.
		String tooltip = onEdt(() -> table().getToolTipText(
				new MouseEvent(table(), MouseEvent.MOUSE_MOVED, 0, 0, 5, table().getRowHeight() / 2, 0, false)));
		assertTrue(tooltip.contains("a.txt</strong>: The file will be processed"), tooltip);

		click("About");
		JDialog about = dialog("About");
		assertTrue(onEdt(() -> tree(about).anyMatch(c -> c instanceof JLabel l && "Version 2.1.0".equals(l.getText()))));

		// a running sync holds the exit as an upload does
		whileTheFirstFileIsSent(false, () -> {
			onEdt(() -> {
				// Closing the window during a sync only shows a message, and the window stays
				// open.
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				return null;
			});
			answer(pane("There is an upload currently running."), JOptionPane.OK_OPTION);
			return null;
		});
		statusBar("All files have been successfully synced");
		assertTrue(frame.isShowing());
	}

	@Test
	void folderMappingsAreSavedAndReadBack() throws Exception {
		String file = dir.resolve("mappings.json").toString();
		FolderMappingsManager manager = new FolderMappingsManager(file);
		manager.readMappings();
		// The third path differs from the first only in letter case.
		for (String[] pathAndKey : new String[][] { { "/data/Reports", "2" }, { "/data/Other", "5" }, { "/DATA/reports", "7" } }) {
			FolderMapping mapping = new FolderMapping();
			mapping.setPathLocalFolder(pathAndKey[0]);
			mapping.setDocumentsFolderKey(pathAndKey[1]);
			assertTrue(manager.saveMapping(mapping));
		}

		FolderMappingsManager read = new FolderMappingsManager(file);
		read.readMappings();
		// Two mappings remain, so paths are compared ignoring case and the later key 7 replaced 2.
		assertEquals(2, read.getListMappings().size());
		assertEquals("7", read.getFolderMapping("/data/reports").get().getDocumentsFolderKey());
		assertEquals("5", read.getFolderMapping("/data/Other").get().getDocumentsFolderKey());
	}
}
