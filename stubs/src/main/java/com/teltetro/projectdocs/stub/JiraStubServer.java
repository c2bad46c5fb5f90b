/*
 * Serves the login resource and the web-service path over http and over https with a self-signed
 * certificate made at start. Users, folders and the size limit come from the JSON data, while
 * documents, sessions and failed-login counts are kept in memory. Unlike a real Jira server, it
 * answers every request method but POST with 405, answers only the listed web-service operations,
 * and answers false to the add-on licence check for every user.
 */
package com.teltetro.projectdocs.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import ro.gallarex.commons.ws.transfer.beans.ObjectWrapper;

/**
 * STAND-IN for a Jira server with the Documents add-on, so that the uploader programs can be tried
 * and tested without one. It is not Jira: it serves only what the programs call, the login resource
 * /rest/auth/latest/session and the add-on's web service /plugins/servlet/TelteTro/ws, over http and
 * over https with a self-signed certificate that it makes at start. Users, folders and the size limit
 * come from stub-data.json beside this class; the documents are kept in memory while it runs, and
 * each operation is printed. The add-on licence check always refuses.
 *
 * Start: java -Dstub.port=8090 -Dstub.https.port=8443 [-Dstub.data=other-data.json] -jar stubs/target/jira-stub.jar
 */
public class JiraStubServer {

	private static final String WS_MODULE = "ws-module-upload-services";
	private static final String SESSION_COOKIE = "JSESSIONID";
	private static final int MAX_FAILED_LOGINS = 3;
	private static final int TYPE_DOCUMENT = 2;

	/** The contents of stub-data.json. */
	static class StubData {
		String uploadModuleVersion;
		long maxUploadSizeMb;
		List<User> users;
		List<Node> folders;
	}

	static class User {
		String username;
		String password;
		String token;
	}

	/** A folder (type 0 a project's root folder, 1 a folder) or a document (type 2). */
	static class Node {
		int key;
		int type;
		String name;
		Integer parentKey;
		String project;
		long projectId;
		List<String> uploaders;
		String crc;
		long lastModified;
		int versionId;
	}

	private final Gson gson = new Gson();
	private final StubData data;
	private final Map<Integer, Node> nodes = new LinkedHashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, Integer> failedLogins = new HashMap<>();
	private int nextKey;
	private int nextVersionId = 1;
	private final List<HttpServer> servers = new ArrayList<>();
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * @param dataJson the users, folders and settings, as in stub-data.json
	 */
	public JiraStubServer(String dataJson) {
		data = gson.fromJson(dataJson, StubData.class);
		for (Node folder : data.folders) {
			nodes.put(folder.key, folder);
			nextKey = Math.max(nextKey, folder.key + 1);
		}
	}

	/** The contents of the stub-data.json that lies beside this class. */
	public static String bundledData() throws IOException {
		try (InputStream in = JiraStubServer.class.getResourceAsStream("/stub-data.json")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static void main(String[] args) throws Exception {
		String dataFile = System.getProperty("stub.data");
		JiraStubServer stub = new JiraStubServer(dataFile == null ? bundledData() : Files.readString(Path.of(dataFile)));
		stub.start(Integer.getInteger("stub.port", 8090), Integer.getInteger("stub.https.port", 8443));
		System.out.println("Jira stub serving " + stub.httpUrl() + " and " + stub.httpsUrl());
	}

	/**
	 * Starts serving http and https on the given ports of this machine; 0 takes a free port.
	 */
	public void start(int httpPort, int httpsPort) throws Exception {
		HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		for (HttpServer server : List.of(HttpServer.create(new InetSocketAddress("localhost", httpPort), 0), https)) {
			server.createContext("/rest/auth/latest/session", exchange -> handle(exchange, this::login));
			server.createContext("/plugins/servlet/TelteTro/ws", exchange -> handle(exchange, this::webService));
			server.setExecutor(executor);
			server.start();
			servers.add(server);
		}
	}

	public void stop() {
		servers.forEach(server -> server.stop(0));
		executor.shutdownNow();
	}

	public String httpUrl() {
		return "http://localhost:" + servers.get(0).getAddress().getPort();
	}

	public String httpsUrl() {
		return "https://localhost:" + servers.get(1).getAddress().getPort();
	}

	private static SSLContext selfSignedContext() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=localhost");
		Date now = new Date();
		Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				name, BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 365L * 24 * 3600 * 1000), name,
				keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

		char[] password = UUID.randomUUID().toString().toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("stub", keyPair.getPrivate(), password, new Certificate[] { certificate });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	/** An answer: the status and the JSON body. */
	private record Answer(int status, Object body) {
	}

	private interface Handler {
		Answer answer(HttpExchange exchange) throws Exception;
	}

	private void handle(HttpExchange exchange, Handler handler) throws IOException {
		Answer answer;
		try {
			// Jira's session resource also answers GET with the logged-in user and DELETE to log
			// out; here both get 405.
			answer = "POST".equals(exchange.getRequestMethod()) ? handler.answer(exchange)
					: new Answer(405, Map.of("errorMessages", "Only POST is served"));
		} catch (Exception e) {
			e.printStackTrace();
			answer = new Answer(500, Map.of("errorMessages", String.valueOf(e.getMessage())));
		}
		byte[] body = gson.toJson(answer.body()).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(answer.status(), body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private synchronized Answer login(HttpExchange exchange) throws IOException {
		User credentials = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
				User.class);
		String username = credentials.username;
		int failures = failedLogins.getOrDefault(username, 0);
		if (failures >= MAX_FAILED_LOGINS) {
			log("refused login of " + username + " after " + failures + " failed logins");
			return new Answer(403, Map.of("errorMessages",
					"Login denied: too many failed logins. Log in through the browser to continue."));
		}

		User user = findUser(u -> u.username.equals(username) && u.password.equals(credentials.password));
		if (user == null) {
			failedLogins.put(username, failures + 1);
			log("failed login of " + username);
			return new Answer(401, Map.of("errorMessages", "Login failed"));
		}

		failedLogins.remove(username);
		String sessionId = UUID.randomUUID().toString();
		sessions.put(sessionId, username);
		exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/; HttpOnly");
		log("logged in " + username);
		// A real Jira login answer also carries a loginInfo object with login counts; this one
		// holds only the session cookie's name and value.
		return new Answer(200, Map.of("session", Map.of("name", SESSION_COOKIE, "value", sessionId)));
	}

	private User findUser(java.util.function.Predicate<User> condition) {
		return data.users.stream().filter(condition).findFirst().orElse(null);
	}

	/** The user of the request's bearer token or session cookie, or null. */
	private synchronized String callingUser(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Bearer ")) {
			User user = findUser(u -> u.token != null && u.token.equals(authorization.substring(7)));
			if (user != null) {
				return user.username;
			}
		}
		for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : cookies.split(";")) {
				String[] nameValue = cookie.trim().split("=", 2);
				if (nameValue.length == 2 && nameValue[0].equals(SESSION_COOKIE) && sessions.containsKey(nameValue[1])) {
					return sessions.get(nameValue[1]);
				}
			}
		}
		return null;
	}

	private Answer webService(HttpExchange exchange) throws Exception {
		String user = callingUser(exchange);
		if (user == null) {
			return new Answer(401, Map.of("errorMessages", "Not logged in"));
		}

		Map<String, String> params = new HashMap<>();
		byte[] file = null;
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("multipart/")) {
			FileItemIterator items = new FileUpload().getItemIterator(requestContext(exchange));
			while (items.hasNext()) {
				FileItemStream item = items.next();
				if (item.isFormField()) {
					params.put(item.getFieldName(), Streams.asString(item.openStream(), "UTF-8"));
				} else {
					file = item.openStream().readAllBytes();
				}
			}
		} else {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : form.split("&")) {
				String[] nameValue = pair.split("=", 2);
				if (nameValue.length == 2) {
					params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
							URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
				}
			}
		}

		ObjectWrapper<Object> answer;
		try {
			answer = new ObjectWrapper<>(true, null, operation(user, params, file));
		} catch (IllegalArgumentException refused) {
			log("refused " + params.get("ws-operation") + " for " + user + ": " + refused.getMessage());
			answer = new ObjectWrapper<>(false, refused.getMessage(), null);
		}
		return new Answer(200, answer);
	}

	private static RequestContext requestContext(HttpExchange exchange) {
		return new RequestContext() {
			@Override
			public String getCharacterEncoding() {
				return StandardCharsets.UTF_8.name();
			}

			@Override
			public String getContentType() {
				return exchange.getRequestHeaders().getFirst("Content-Type");
			}

			@Override
			public int getContentLength() {
				String length = exchange.getRequestHeaders().getFirst("Content-Length");
				return length == null ? -1 : Integer.parseInt(length);
			}

			@Override
			public InputStream getInputStream() {
				return exchange.getRequestBody();
			}
		};
	}

	private synchronized Object operation(String user, Map<String, String> params, byte[] file) {
		if (!WS_MODULE.equals(params.get("ws-module"))) {
			throw new IllegalArgumentException("Unknown module " + params.get("ws-module"));
		}
		String operation = params.get("ws-operation");
		switch (String.valueOf(operation)) {
		case "ws-op-get-upload-module-version":
			return data.uploadModuleVersion;
		case "get-maximum-file-upload-size":
			return data.maxUploadSizeMb;
		case "get-document-info":
			return documentInfo(params.get("documentKey"));
		case "ws-op-check-upload-rights":
			return mayUpload(user, nodes.get(parseKey(params.get("id-destination-folder"))));
		case "ws-op-check-documents-addon-license":
			log("refused the add-on licence check for " + user + ": this stand-in has no licence");
			return false;
		case "ws-op-upload-file":
		case "ws-op-sync-file":
			return sendFile(user, operation.equals("ws-op-upload-file"), params, file);
		default:
			throw new IllegalArgumentException("Unknown operation " + operation);
		}
	}

	private static Integer parseKey(String key) {
		try {
			return Integer.valueOf(key);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("The key " + key + " is not a number");
		}
	}

	private Map<String, Object> documentInfo(String key) {
		Integer documentId = parseKey(key);
		Node node = nodes.get(documentId);
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("documentExists", node != null);
		info.put("documentId", documentId);
		if (node != null) {
			info.put("type", node.type);
			info.put("name", node.name);
			info.put("jiraProjectName", node.project);
			info.put("jiraProjectId", node.projectId);
		}
		return info;
	}

	private static boolean mayUpload(String user, Node folder) {
		return folder != null && folder.type != TYPE_DOCUMENT && folder.uploaders.contains(user);
	}

	/**
	 * Uploads the file as a new document, or syncs it with the documents of the same title, in
	 * the target folder or the sub-folders that dest-relative-path names.
	 */
	private Map<String, Object> sendFile(String user, boolean isUpload, Map<String, String> params, byte[] file) {
		Node target = nodes.get(parseKey(params.get("destination-folder-key")));
		if (target == null || target.type == TYPE_DOCUMENT) {
			throw new IllegalArgumentException(
					"The folder with key " + params.get("destination-folder-key") + " does not exist");
		}
		if (!mayUpload(user, target)) {
			throw new IllegalArgumentException("You may not upload files into the folder " + target.name);
		}
		if (file == null) {
			throw new IllegalArgumentException("No file was sent");
		}
		if (file.length > data.maxUploadSizeMb * 1024 * 1024) {
			throw new IllegalArgumentException("The file exceeds the limit of " + data.maxUploadSizeMb + " MB");
		}

		String title = decode(params.get("document-title"));
		String relativePath = decode(params.get("dest-relative-path"));
		if (relativePath != null) {
			for (String folderName : relativePath.split("-->")) {
				target = subFolder(target, folderName);
			}
		}
		String crc = params.get("original-file-crc");
		long lastModified = isUpload ? System.currentTimeMillis() : Long.parseLong(params.get("last-modified"));

		String type;
		Object result;
		Node parent = target;
		List<Node> sameTitle = nodes.values().stream()
				.filter(node -> node.type == TYPE_DOCUMENT && isChild(node, parent) && node.name.equals(title))
				.collect(Collectors.toList());
		if (isUpload || sameTitle.isEmpty()) {
			Node document = storeVersion(newNode(parent, TYPE_DOCUMENT, title), crc, lastModified);
			type = isUpload ? "upload-created-new-file" : "sync-created-new-file";
			result = String.valueOf(document.key);
		} else if (sameTitle.size() > 1) {
			type = "sync-skipped-more-than-one-document";
			result = "";
		} else if (sameTitle.get(0).crc.equals(crc)) {
			type = "sync-skipped-same-contents";
			result = String.valueOf(sameTitle.get(0).key);
		} else if (sameTitle.get(0).lastModified > lastModified) {
			type = "sync-skipped-server-newer";
			result = String.valueOf(sameTitle.get(0).key);
		} else {
			Node document = storeVersion(sameTitle.get(0), crc, lastModified);
			type = "sync-created-new-version";
			result = String.valueOf(document.versionId);
		}
		log(user + " sent " + decode(params.get("original-filename")) + " (" + file.length + " bytes) as "
				+ pathOf(parent.key) + "/" + title + ": " + type + " " + result);
		return Map.of("type", type, "result", result);
	}

	/** Makes the sent file the document's newest version. */
	private Node storeVersion(Node document, String crc, long lastModified) {
		document.crc = crc;
		document.lastModified = lastModified;
		document.versionId = nextVersionId++;
		return document;
	}

	private Node subFolder(Node parent, String name) {
		for (Node node : nodes.values()) {
			if (node.type != TYPE_DOCUMENT && isChild(node, parent) && node.name.equals(name)) {
				return node;
			}
		}
		Node folder = newNode(parent, 1, name);
		log("made folder " + pathOf(folder.key) + " with key " + folder.key);
		return folder;
	}

	private static boolean isChild(Node node, Node parent) {
		return node.parentKey != null && node.parentKey == parent.key;
	}

	private Node newNode(Node parent, int type, String name) {
		Node node = new Node();
		node.key = nextKey++;
		node.type = type;
		node.name = name;
		node.parentKey = parent.key;
		node.project = parent.project;
		node.projectId = parent.projectId;
		node.uploaders = parent.uploaders;
		nodes.put(node.key, node);
		return node;
	}

	/** The names from the project's root folder down to the node, such as "Demo/Reports/A". */
	public synchronized String pathOf(int key) {
		Node node = nodes.get(key);
		return node.parentKey == null ? node.name : pathOf(node.parentKey) + "/" + node.name;
	}

	private static String decode(String base64) {
		return base64 == null ? null : new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	private static void log(String message) {
		System.out.println("[jira-stub] " + message);
	}
}
