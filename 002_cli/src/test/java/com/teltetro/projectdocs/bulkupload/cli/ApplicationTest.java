/*
 * Runs the command-line upload program through Application.main against a stub server and checks
 * what it prints. Each test gets a fresh temporary folder; settings() writes app.properties into
 * it, and run() passes that folder through the basedir system property while sending standard
 * output and error into one buffer. The arguments are the folder key, the document title, the file
 * path and an optional subfolder path, and each test matches the printed success line or the
 * message for a wrong argument or a server error.
 */
package com.teltetro.projectdocs.bulkupload.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltetro.projectdocs.stub.JiraStubServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The upload program run through Application.main against the stub server.
 */
class ApplicationTest {

	/**
	 * One stub for all tests, started before the first and stopped after the last.
	 */
	private static JiraStubServer stub;

	@TempDir
	Path dir;

	@BeforeAll
	static void startStub() throws Exception {
		stub = new JiraStubServer(JiraStubServer.bundledData());
		stub.start(0, 0);
	}

	@AfterAll
	static void stopStub() {
		stub.stop();
	}

	/** Writes app.properties into the folder and returns the folder. */
	private Path settings(String url, String username, String password, int ignoreSsl) throws Exception {
		// ignoreSsl is written as 0 or 1 under the property name as the program spells it.
		Files.writeString(dir.resolve("app.properties"), "jira.base.url=" + url + "\njira.username=" + username
				+ "\njira.password=" + password + "\njira.ignore.ssl.cerficate.errors=" + ignoreSsl + "\n");
		return dir;
	}

	/** Runs the program as its start does and returns what it printed. */
	static String run(String basedir, String... args) throws Exception {
		// The real streams are kept here and put back in finally, so a main that throws still
		// leaves printing as it was.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(printed, true, StandardCharsets.UTF_8);
		System.setOut(capture);
		// Errors and normal output go to the same buffer, so messages appear in the order the
		// program printed them.
		System.setErr(capture);
		// The program looks for app.properties in this folder; the property stays set after the
		// run.
		System.setProperty("basedir", basedir);
		try {
			Application.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString(StandardCharsets.UTF_8);
	}

	private String file(String name, int size) throws Exception {
		// Writes a file of that many zero bytes and returns its path.
		return Files.write(dir.resolve(name), new byte[size]).toString();
	}

	@Test
	void uploadsOneFileIntoTheSubFoldersOfTheTargetFolder() throws Exception {
		Path basedir = settings(stub.httpUrl(), "jdoe", "jdoe-password", 0);
		String file = file("report.txt", 10);
		// Quotes and 300 x's make the program both strip the quotes and shorten the title.
		String title = "The \"first\" report " + StringUtils.repeat("x", 300);

		// launch scripts hand the install folder on as "<folder>/.."
		String printed = run(basedir + "/..", "2", title, file, "A/B");

		// The success line carries the new document key and both notes about how the title was
		// changed.
		Matcher success = Pattern.compile("Success: created document with key (\\d+) for file \\[" + Pattern.quote(file)
				+ "\\]- single and/or double quotes were removed from the document title"
				+ "- the document title was shortened to be less than 255").matcher(printed);
		assertTrue(success.find(), printed);
		assertTrue(printed.contains("100%"), "progress bar: " + printed);
		// pathOf gives where the stub put the document: under folder 2, named Reports, with the
		// subfolders A and B created.
		String path = stub.pathOf(Integer.parseInt(success.group(1)));
		assertTrue(path.startsWith("Demo project/Reports/A/B/The first report xxx"), path);
		// The shortened title is exactly 255 characters: "The first report " is 17, leaving 238
		// x's.
		assertEquals(255, path.length() - "Demo project/Reports/A/B/".length());
	}

	@Test
	void eachWrongArgumentHasItsOwnMessage() throws Exception {
		String file = file("a.txt", 1);
		// Each row holds the expected message first, then the arguments to pass.
		String[][] cases = {
				{ "please specify the required parameters", "2", "title" },
				{ "Please specify Param 1", "", "title", file },
				{ "must be an integer number", "x2", "title", file },
				{ "Please specify Param 2", "2", "", file },
				{ "does not exist", "2", "title", file + ".missing" },
				{ "is a directory or drive", "2", "title", dir.toString() },
				{ "does not start with a trailing slash", "2", "title", file, "/A" },
				{ "does not end with a trailing slash", "2", "title", file, "A/" },
				{ "does not contain any '//' sections", "2", "title", file, "A//B" },
				{ "less than 255 characters", "2", "title", file, StringUtils.repeat("A", 256) },
				{ "single quote character", "2", "title", file, "A'B" },
				{ "double quote character", "2", "title", file, "A\"B" } };
		for (String[] c : cases) {
			// The message is dropped from the arguments, and the output must not mention the app
			// basedir, so each wrong argument is reported by its own message.
			String printed = run(dir.toString(), java.util.Arrays.copyOfRange(c, 1, c.length));
			assertTrue(printed.contains(c[0]) && !printed.contains("app basedir"), c[0] + ": " + printed);
		}
	}

	@Test
	void eachServerErrorHasItsOwnMessage() throws Exception {
		String file = file("a.txt", 1);
		String url = stub.httpUrl();

		// An empty password makes the settings invalid before any login is tried.
		assertTrue(run(settings(url, "jdoe", "", 0).toString(), "2", "t", file)
				.contains("The settings from the app.properties file are not valid."));
		// Three runs with a wrong password each report invalid credentials, and the stub counts
		// each failure.
		for (int i = 0; i < 3; i++) {
			assertTrue(run(settings(url, "reader", "wrong", 0).toString(), "2", "t", file)
					.contains("The specified login credentials are not valid."));
		}
		// The fourth run reuses the app.properties left from the loop; the stub has counted three
		// failures, so the login is denied.
		assertTrue(run(dir.toString(), "2", "t", file).contains("exceeded the maximum number of failed logins"));
		// The .invalid domain never resolves, which leads to the message about not reaching the
		// host.
		assertTrue(run(settings("http://no-such-host.invalid", "jdoe", "jdoe-password", 0).toString(), "2", "t", file)
				.contains("Could not connect to host \"no-such-host.invalid"));

		String printed = run(settings(stub.httpsUrl(), "jdoe", "jdoe-password", 0).toString(), "2", "t", file);
		assertTrue(printed.contains(Application.SSL_CERTIFICATE_ERROR_MESSAGE), printed);
		// the setting that the message names lets the certificate through
		String named = StringUtils.substringBetween(Application.SSL_CERTIFICATE_ERROR_MESSAGE, "set the '", "'");
		// Appending the line makes the later value of that property win over the 0 written by
		// settings().
		Files.writeString(dir.resolve("app.properties"), named + "=1\n", java.nio.file.StandardOpenOption.APPEND);
		assertTrue(run(dir.toString(), "2", "t", file).contains("Success: created document"));

		// One byte more than the stub's limit of 1 MB.
		printed = run(settings(url, "jdoe", "jdoe-password", 0).toString(), "2", "t", file("big.bin", 1024 * 1024 + 1));
		assertTrue(printed.contains("The size of the file exceeds the maximum allowed of 1 MB"), printed);

		// A stub that reports version 3.0 instead of 2.0, so the program prints the mismatch
		// message with the server's version.
		JiraStubServer otherVersion = new JiraStubServer(JiraStubServer.bundledData().replace("\"2.0\"", "\"3.0\""));
		otherVersion.start(0, 0);
		try {
			printed = run(settings(otherVersion.httpUrl(), "jdoe", "jdoe-password", 0).toString(), "2", "t", file);
			assertTrue(printed.contains(String.format(Application.ERROR_MESSAGE_API_VERSION_MISMATCH, "3.0")), printed);
		} finally {
			otherVersion.stop();
		}
	}
}
