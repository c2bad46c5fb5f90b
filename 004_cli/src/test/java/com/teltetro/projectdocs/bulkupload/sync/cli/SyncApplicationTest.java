/*
 * Runs the sync command-line program end to end through SyncApplication.main against one
 * JiraStubServer started for the whole class. Each test writes an app.properties into a temporary
 * install folder and hands that folder over in the "basedir" system property. Everything main
 * prints to standard output and standard error is captured and searched for the expected messages.
 * The stub keeps its documents and failed-login counts between runs and between tests, so the
 * order of the runs inside a test is part of what it checks.
 */
package com.teltetro.projectdocs.bulkupload.sync.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltetro.projectdocs.bulkupload.common.ws.ApplicationSettings;
import com.teltetro.projectdocs.bulkupload.common.ws.BasicUploadParams;
import com.teltetro.projectdocs.bulkupload.common.ws.FileUploadWsMethods;
import com.teltetro.projectdocs.stub.JiraStubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sync program run through SyncApplication.main against the stub server.
 */
class SyncApplicationTest {

	/**
	 * Shared by every test, so the documents made by one test and the failed-login count of a
	 * username stay in the stub for all later tests.
	 */
	private static JiraStubServer stub;

	@TempDir
	Path dir;

	@BeforeAll
	static void startStub() throws Exception {
		stub = new JiraStubServer(JiraStubServer.bundledData());
		// Port 0 for both http and https takes free ports, so the tests read the URLs back through
		// httpUrl() and httpsUrl() rather than building them.
		stub.start(0, 0);
	}

	@AfterAll
	static void stopStub() {
		stub.stop();
	}

	/**
	 * Writes app.properties into dir/install, replacing the file from any earlier call in the same
	 * test; ignoreSsl is written as given, 0 or 1.
	 */
	private Path settings(String url, String username, String password, int ignoreSsl) throws Exception {
		Path basedir = Files.createDirectories(dir.resolve("install"));
		Files.writeString(basedir.resolve("app.properties"), "jira.base.url=" + url + "\njira.username=" + username
				+ "\njira.password=" + password + "\njira.ignore.ssl.cerficate.errors=" + ignoreSsl + "\n");
		return basedir;
	}

	/**
	 * Replaces both System.out and System.err with one capture stream for the call and restores
	 * them in finally, so an exception from main still propagates with the console put back.
	 */
	private static String run(Path basedir, String... args) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on, so everything main printed is in the buffer when it is read after the
		// call.
		PrintStream capture = new PrintStream(printed, true, StandardCharsets.UTF_8);
		System.setOut(capture);
		System.setErr(capture);
		System.setProperty("basedir", basedir.toString());
		try {
			SyncApplication.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Writes or overwrites dir/files/name and sets its modification time in milliseconds since the
	 * epoch; for example, 100 * day is 8,640,000,000.
	 */
	private File file(String name, String contents, long lastModified) throws Exception {
		File file = Files.writeString(Files.createDirectories(dir.resolve("files")).resolve(name), contents).toFile();
		file.setLastModified(lastModified);
		return file;
	}

	@Test
	void syncingOneFileLogsEachOutcomeOfTheServer() throws Exception {
		// launch scripts on Windows hand the install folder on as "<folder>\.."
		Path basedir = Path.of(settings(stub.httpUrl(), "jdoe", "jdoe-password", 0) + "\\..");
		// One day in milliseconds, 86,400,000; the long literal keeps the products below from
		// overflowing int.
		long day = 24 * 3600 * 1000L;
		File plan = file("plan.txt", "first", 100 * day);
		String forFile = " for file [" + plan + "]";

		// Traced against the stub: run 1 creates the document. Run 2 sends the same contents, so
		// the checksum matches and the sync skips. Run 3 has new contents dated day 200, after the
		// stored day 100, so a new version is made. Run 4 has other contents dated day 150, before
		// the stored day 200, so the server's version counts as newer.
		assertTrue(run(basedir, plan.toString(), "2").matches(
				"(?s).*success: file sync: created document with key \\d+" + Pattern.quote(forFile) + ".*"));
		assertTrue(run(basedir, plan.toString(), "2")
				.contains("success: file sync: skipped document (same contents) " + forFile));
		file("plan.txt", "second", 200 * day);
		assertTrue(run(basedir, plan.toString(), "2").matches(
				"(?s).*success: file sync: created new version with version id \\d+" + Pattern.quote(forFile) + ".*"));
		file("plan.txt", "older", 150 * day);
		assertTrue(run(basedir, plan.toString(), "2")
				.contains("success: file sync: skipped document (server version is newer) " + forFile));

		File twin = file("twin.txt", "twin", day);
		// two documents with the title that the sync gives the file
		ApplicationSettings server = new ApplicationSettings(null);
		server.setJiraBaseUrl(stub.httpUrl());
		// Uploads twice through the web-service client, authenticated only by the bearer token.
		// The stub makes a new document on every upload even when the title repeats, which leaves
		// two documents titled twin.txt in folder 2 for the sync to find.
		FileUploadWsMethods methods = new FileUploadWsMethods(server);
		methods.setWsHttpClient(new DefaultHttpClient());
		methods.setPersonalAccessToken("jdoe-token");
		BasicUploadParams params = new BasicUploadParams();
		params.destFolderKey = "2";
		params.documentTitle = "twin.txt";
		params.filePath = twin.toString();
		params.isUpload = true;
		methods.sendFile("1", params, count -> { });
		methods.sendFile("1", params, count -> { });
		assertTrue(run(basedir, twin.toString(), "2").contains(
				"success: file sync: skipped document (multiple documents with the same title)  for file [" + twin + "]"));
	}

	@Test
	void syncingAFolderSendsEveryFileIntoItsSubFolderAndGoesOnPastFailures() throws Exception {
		Path folder = Files.createDirectories(dir.resolve("tree/sub/deeper"));
		Files.writeString(dir.resolve("tree/a.txt"), "a");
		Files.writeString(folder.resolve("c.txt"), "c");
		// The file is 1,048,577 bytes, one byte over 1 MiB, so it exceeds the 1 MB limit that the
		// expected message names.
		Files.write(dir.resolve("tree/sub/big.bin"), new byte[1024 * 1024 + 1]);
		// A symbolic link whose target does not exist, so reading it fails; this needs a file
		// system that allows symbolic links.
		Files.createSymbolicLink(dir.resolve("tree/sub/broken.txt"), dir.resolve("nowhere"));

		// Everything is synced in one run, so the later assertions show that the failures on
		// big.bin and broken.txt did not stop the other files.
		String printed = run(settings(stub.httpUrl(), "jdoe", "jdoe-password", 0), dir.resolve("tree").toString(), "2");

		assertTrue(printed.contains("Error: could not process file [" + dir.resolve("tree/sub/big.bin")
				+ "]. The size of the file exceeds the maximum allowed of 1 MB"), printed);
		assertTrue(printed.contains("Error: could not process file [" + dir.resolve("tree/sub/broken.txt") + "]"));
		Matcher a = Pattern.compile("created document with key (\\d+) for file \\[" + dir.resolve("tree/a.txt"))
				.matcher(printed);
		Matcher c = Pattern.compile("created document with key (\\d+) for file \\[" + folder.resolve("c.txt"))
				.matcher(printed);
		assertTrue(a.find() && c.find(), printed);
		// pathOf follows parent keys up to the project root; the expected paths show that the sub
		// and deeper folders were made under folder 2.
		assertEquals("Demo project/Reports/a", stub.pathOf(Integer.parseInt(a.group(1))));
		assertEquals("Demo project/Reports/sub/deeper/c", stub.pathOf(Integer.parseInt(c.group(1))));
	}

	@Test
	void eachWrongArgumentHasItsOwnMessage() throws Exception {
		String file = file("a.txt", "a", 0).toString();
		Path basedir = settings(stub.httpUrl(), "jdoe", "jdoe-password", 0);
		// Each row holds the expected message first and then the program arguments, for example no
		// folder key at all, an empty key, a key that is not a number, and a file that does not
		// exist.
		String[][] cases = {
				{ "please specify the required parameters", file },
				{ "Please specify Param 1", file, "" },
				{ "must be an integer number", file, "x2" },
				{ "does not exist", file + ".missing", "2" } };
		for (String[] c : cases) {
			String printed = run(basedir, java.util.Arrays.copyOfRange(c, 1, c.length));
			// The wrong argument must be reported, and the text "app basedir" must not appear in
			// the output.
			assertTrue(printed.contains(c[0]) && !printed.contains("app basedir"), c[0] + ": " + printed);
		}
	}

	@Test
	void eachServerErrorHasItsOwnMessage() throws Exception {
		String file = file("a.txt", "a", 0).toString();
		String url = stub.httpUrl();

		assertTrue(run(settings(url, "", "jdoe-password", 0), file, "2")
				.contains("The settings from the app.properties file are not valid."));
		// The stub refuses after three failures per username, so three runs get 401 and the fourth
		// gets 403. The count lives in the shared stub, so a second pass over these runs would get
		// 403 at once.
		for (int i = 0; i < 3; i++) {
			assertTrue(run(settings(url, "reader", "wrong", 0), file, "2")
					.contains("The specified login credentials are not valid."));
		}
		assertTrue(run(settings(url, "reader", "wrong", 0), file, "2")
				.contains("exceeded the maximum number of failed logins"));
		// Names under the reserved .invalid domain never resolve, so the program's connect error
		// is what gets printed.
		assertTrue(run(settings("http://no-such-host.invalid", "jdoe", "jdoe-password", 0), file, "2")
				.contains("Could not connect to host \"no-such-host.invalid"));

		// With ignoreSsl 0, the stub's self-signed certificate is not trusted, so the run prints
		// the certificate message.
		Path basedir = settings(stub.httpsUrl(), "jdoe", "jdoe-password", 0);
		assertTrue(run(basedir, file, "2").contains(SyncApplication.SSL_CERTIFICATE_ERROR_MESSAGE));
		// Takes the name of the setting from between "set the '" and the next quote in the
		// message. It appends that setting with 1 to the existing file, and the next run over
		// https is expected to succeed.
		String named = StringUtils.substringBetween(SyncApplication.SSL_CERTIFICATE_ERROR_MESSAGE, "set the '", "'");
		Files.writeString(basedir.resolve("app.properties"), named + "=1\n", java.nio.file.StandardOpenOption.APPEND);
		assertTrue(run(basedir, file, "2").contains("success: file sync"));

		String big = Files.write(dir.resolve("big.bin"), new byte[1024 * 1024 + 1]).toString();
		// the error names the file and goes to the results log too
		assertTrue(run(settings(url, "jdoe", "jdoe-password", 0), big, "2").contains("UploadResultsLogger - Error: could not process file ["
				+ big + "]. The size of the file exceeds the maximum allowed of 1 MB"));

		// A second stub, with "2.0" replaced by "3.0" in its data, reports another upload module
		// version. It runs on its own free ports and is stopped in finally.
		JiraStubServer otherVersion = new JiraStubServer(JiraStubServer.bundledData().replace("\"2.0\"", "\"3.0\""));
		otherVersion.start(0, 0);
		try {
			assertTrue(run(settings(otherVersion.httpUrl(), "jdoe", "jdoe-password", 0), file, "2")
					.contains(String.format(SyncApplication.ERROR_MESSAGE_API_VERSION_MISMATCH, "3.0")));
		} finally {
			otherVersion.stop();
		}
	}
}
