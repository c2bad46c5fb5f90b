/*
 * Tests FileUploadWsMethods and the base classes beneath it against a stub server, plus throwaway
 * HttpServer instances for answers the stub does not give. Each test builds its own client through
 * client(), which fills an ApplicationSettings by its setters and gives the client a fresh
 * DefaultHttpClient. The tests cover counted login failures, the 403 cases, the single re-login
 * after a 401, the personal access token, upload progress reports, the setting for untrusted
 * certificates, and settings saved with encoded credentials.
 */
package com.teltetro.projectdocs.bulkupload.common.ws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.teltetro.jira.plugins.projectdocs.beans.ServerOperationResult;
import com.teltetro.projectdocs.stub.JiraStubServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.gallarex.commons.client.ws.exceptions.InvalidLoginCredentialsException;
import ro.gallarex.commons.client.ws.exceptions.MaxFailedLoginsExceededException;
import ro.gallarex.commons.client.ws.exceptions.ReAuthenticationException;

/**
 * The rules of BaseWsMethods and ProjectDocsBaseWsMethods, through FileUploadWsMethods against the
 * stub server.
 */
class WsMethodsTest {

	/**
	 * One stub serves every test of the class, so state it keeps, such as the failed logins
	 * counted for a user, carries from one test to the next.
	 */
	private static JiraStubServer stub;

	@BeforeAll
	static void startStub() throws Exception {
		stub = new JiraStubServer(JiraStubServer.bundledData());
		// Started once before any test; httpUrl and httpsUrl give the addresses the clients
		// connect to.
		stub.start(0, 0);
	}

	@AfterAll
	static void stopStub() {
		stub.stop();
	}

	/**
	 * Returns a client that has not logged in yet; each call gets a new http client, so no session
	 * or cookie from another client is reused.
	 */
	private static FileUploadWsMethods client(String url, String username, String password, boolean ignoreSsl) {
		// No settings file is named, and readConfiguration is never called, so the values come
		// only from the setters below.
		ApplicationSettings settings = new ApplicationSettings(null);
		settings.setJiraBaseUrl(url);
		settings.setUsername(username);
		settings.setPassword(password);
		settings.setIgnoreSSLCertficateErrors(ignoreSsl);
		FileUploadWsMethods methods = new FileUploadWsMethods(settings);
		methods.setWsHttpClient(new DefaultHttpClient());
		return methods;
	}

	@Test
	void loginIsRefusedForAWrongPasswordAndDeniedAfterThreeFailures() throws Exception {
		FileUploadWsMethods methods = client(stub.httpUrl(), "reader", "wrong", false);
		// Each of the first three wrong passwords is refused as invalid credentials; the stub
		// counts them, and the fourth try is denied as too many failed logins.
		for (int i = 0; i < 3; i++) {
			assertThrows(InvalidLoginCredentialsException.class, methods::authenticate);
		}
		assertThrows(MaxFailedLoginsExceededException.class, methods::authenticate);

		// a password outside Latin-1 is sent as it was typed
		String password = "p\u00e4ssw\u00f6rd-\u20ac";
		// A second stub whose data has the known password replaced, so jdoe logs in only if the
		// typed characters reach the server unchanged.
		JiraStubServer other = new JiraStubServer(JiraStubServer.bundledData().replace("jdoe-password", password));
		other.start(0, 0);
		try {
			assertTrue(client(other.httpUrl(), "jdoe", password, false).authenticate());
		} finally {
			other.stop();
		}
	}

	@Test
	void aRefusalOf403ThatIsNoLoginDenialIsAFailedLogin() throws Exception {
		// An empty body, plain text and a JSON error with some other message: none of them is the
		// stub's login denial, so authenticate returns false rather than throwing.
		for (String body : new String[] { "", "Forbidden", "{\"errorMessages\":[\"CAPTCHA required\"]}" }) {
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			server.createContext("/", exchange -> {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				// For HttpServer a length of -1 means no body at all; 0 would mean a body of
				// unknown length.
				exchange.sendResponseHeaders(403, bytes.length == 0 ? -1 : bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			});
			server.start();
			try {
				assertFalse(client("http://localhost:" + server.getAddress().getPort(), "jdoe", "jdoe-password", false)
						.authenticate(), body);
			} finally {
				server.stop(0);
			}
		}
	}

	@Test
	void anAnswerOf401LogsInAgainOnceAndRepeatsTheCall() throws Exception {
		// no session yet: the first call gets 401, logs in, and is repeated
		assertEquals("2.0", client(stub.httpUrl(), "jdoe", "jdoe-password", false).getUploadModuleVersion());

		// With a wrong password the first call still gets 401, the one re-login fails, and the
		// client gives up with ReAuthenticationException instead of retrying.
		ReAuthenticationException refused = assertThrows(ReAuthenticationException.class,
				() -> client(stub.httpUrl(), "jdoe", "not-the-password", false).getUploadModuleVersion());
		assertTrue(refused.getMessage().contains("not valid"), refused.getMessage());
	}

	@Test
	void thePersonalAccessTokenIsSentWithEveryCall() throws Exception {
		// the password is wrong, so only the token can open the web service
		FileUploadWsMethods methods = client(stub.httpUrl(), "jdoe", "not-the-password", false);
		// The password is wrong, so every call below succeeds only because the token goes with it.
		methods.setPersonalAccessToken("jdoe-token");

		assertEquals("2.0", methods.getUploadModuleVersion());
		// jdoe may upload into folder 2 but not into folder 3; the desktop test relies on folder 3
		// to make an upload fail.
		assertTrue(methods.checkUploadRights("2"));
		assertFalse(methods.checkUploadRights("3"));
	}

	@Test
	void progressIsReportedWhileTheFileIsSent(@TempDir Path dir) throws Exception {
		// 200,000 bytes is written in more than one chunk, so several progress counts are
		// expected.
		byte[] contents = new byte[200_000];
		File file = Files.write(dir.resolve("progress.bin"), contents).toFile();
		BasicUploadParams params = new BasicUploadParams();
		params.destFolderKey = "2";
		params.documentTitle = "Progress";
		params.filePath = file.getAbsolutePath();
		params.isUpload = true;
		List<Long> counts = new ArrayList<>();

		FileUploadWsMethods methods = client(stub.httpUrl(), "jdoe", "jdoe-password", false);
		methods.authenticate();
		// Each count the client reports is appended to counts, in the order they arrive.
		ServerOperationResult result = methods.sendFile("0", params, counts::add);

		assertEquals(ServerOperationResult.TYPE_UPLOAD_NEW_FILE_CREATED, result.getType());
		assertTrue(counts.size() > 1, "one report per chunk written");
		// The last count equals the file size and sorting changes nothing, so the counts never go
		// down and end at 200,000.
		assertEquals(contents.length, counts.get(counts.size() - 1));
		assertArrayEquals(counts.stream().sorted().toArray(), counts.toArray());
	}

	@Test
	void anUntrustedCertificateIsRefusedUnlessTheSettingAllowsIt() throws Exception {
		// Without the setting, the stub's https certificate is refused by the SSL handshake.
		assertThrows(SSLException.class, () -> client(stub.httpsUrl(), "jdoe", "jdoe-password", false).authenticate());

		// set before the http client, as the constructor does
		assertTrue(client(stub.httpsUrl(), "jdoe", "jdoe-password", true).authenticate());

		// set after the http client, as the upload program does
		FileUploadWsMethods methods = client(stub.httpsUrl(), "jdoe", "jdoe-password", false);
		// Set after the http client already exists, so the setter must change the client that will
		// make the calls.
		methods.setAllowUntruestedHttpsServer(true);
		assertTrue(methods.authenticate());
		// A second call over the same https connection also goes through; the stub answers 1,
		// which the command-line program reports as 1 MB.
		assertEquals(1L, methods.getMaximumUploadSize());
	}

	@Test
	void encodedCredentialsAreSavedAndReadBack(@TempDir Path basedir) throws Exception {
		// saveConfiguration writes back to the settings file found on the classpath
		File file = new File(new File(WsMethodsTest.class.getResource("/").toURI()), "encoded-settings.properties");
		// The file is put in the classpath root and emptied first, so the settings path resolves
		// and nothing from an earlier run is read.
		Files.writeString(file.toPath(), "");
		ApplicationSettings saved = new ApplicationSettings("/encoded-settings.properties");
		saved.setUsername("jdoe");
		saved.setPassword("jdoe-password");
		saved.setJiraBaseUrl("http://localhost:8090");
		saved.setIgnoreSSLCertficateErrors(true);
		saved.setEncoded(true);
		saved.saveConfiguration();

		Properties stored = new Properties();
		stored.load(Files.newBufferedReader(file.toPath()));
		// The saved file marks the encoding with jira.e.config=1, and the password does not appear
		// in it as typed.
		assertEquals("1", stored.getProperty("jira.e.config"));
		assertFalse(stored.getProperty("jira.password").contains("jdoe-password"));

		// A separate instance reads the file, so the values come back from disk and not from
		// memory.
		ApplicationSettings read = new ApplicationSettings("/encoded-settings.properties");
		read.readConfiguration();
		assertEquals("jdoe", read.getUsername());
		assertEquals("jdoe-password", read.getPassword());
		assertTrue(read.isEncoded());
		assertTrue(read.isIgnoreSSLCertficateErrors());
		assertTrue(read.isValidLoginInfo());

		// a settings file that is not on the classpath is saved where it is read, in basedir
		saved = new ApplicationSettings("/beside-settings.properties", basedir.toString());
		saved.setUsername("jdoe");
		saved.setPassword("jdoe-password");
		saved.setJiraBaseUrl("http://localhost:8090");
		saved.saveConfiguration();
		read = new ApplicationSettings("/beside-settings.properties", basedir.toString());
		read.readConfiguration();
		assertEquals("jdoe-password", read.getPassword());
	}
}
