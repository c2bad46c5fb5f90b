/*
 * Holds connection settings and moves them between a properties file and memory. The constructor
 * first derives a string key by Base64-decoding a fixed value and running it through RC4.
 * readConfiguration then loads the file, and if the flag property equals "1", it Base64-decodes
 * and RC4-decrypts the username and password with that key. saveConfiguration reverses that path
 * for the same file. dString and eString both create a fresh RC4Engine each call, so every value
 * starts from the beginning of the keystream and can be decoded on its own.
 */
package com.teltetro.projectdocs.bulkupload.common.ws;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings object. Reads settings from the configuration file and
 * encrypts/decrypt them
 *
 */
public class ApplicationSettings {
	private final static Logger log = LoggerFactory.getLogger(ApplicationSettings.class);

	public final static String CHARSET = "UTF-8";

	/**
	 * Holds the derived key string. countNameBytes returns an empty string if derivation throws,
	 * and every later encrypt or decrypt call uses this field.
	 */
	private String propCountName = null;

	private String configFileName;
	private String username;
	private String password;
	private String jiraBaseUrl;
	private String personalAccessToken;
	/**
	 * Set from the file flag or by setEncoded. It decides whether saveConfiguration encrypts the
	 * credentials.
	 */
	private boolean encoded;
	private boolean ignoreSSLCertficateErrors;
	
	private String basedir;

	public ApplicationSettings(String configFileName) {
		this.configFileName = configFileName;

		// the key used to encrypt/decrypt the stored credentials
		propCountName = countNameBytes("un9ProrVrT/4ww==", "myBytesCount");
	}

	public ApplicationSettings(String configFileName, String basedir) {
		this(configFileName);
		this.basedir = basedir;
	}

	/**
	 * Base64-decodes s, RC4-decrypts it with the UTF-8 bytes of counter, and reads the output as
	 * UTF-8. On any exception it logs the error and returns an empty string.
	 */
	private String countNameBytes(String s, String counter) {
		try {
			byte[] decoded = decode(s.getBytes("UTF-8"));
			byte[] bytes = dString(decoded, counter.getBytes("UTF-8"));
			String countedBytes = new String(bytes, "UTF-8");
			return countedBytes;
		} catch (Exception e) {
			log.error("error", e);
		}

		return "";
	}

	public void readConfiguration() throws Exception {
		Properties prop = new Properties();
		// The file is looked up first as a classpath resource. Only if that lookup fails is it
		// opened from disk.
		InputStream isPropFile = getClass().getResourceAsStream(
				configFileName);
		
		if (isPropFile == null) {
			
			// Slashes are removed from the name, and new File with a null basedir behaves like a
			// path relative to the working directory.
			File configFile = new File(configFileName.replace("/", ""));
			if (!StringUtils.isBlank(configFileName)) {
				configFile = new File(basedir, configFileName.replace("/", ""));
				System.out.println("config file path: " + configFile.getAbsolutePath());
			}
			isPropFile = new FileInputStream(configFile);
		}
		
		// try-with-resources closes whichever stream was opened, resource or file, once loading
		// ends.
		try (InputStream in = isPropFile) {
			prop.load(in);
		}

		String flagEncoded = prop.getProperty("jira.e.config");
		// Only the exact value "1" switches encoding on. Any other value leaves the current flag
		// unchanged rather than clearing it.
		if (!StringUtils.isEmpty(flagEncoded) && flagEncoded.equals("1")) {
			encoded = true;
		}

		String uname = prop.getProperty("jira.username");
		String pwd = prop.getProperty("jira.password");

		if (encoded) {
			// Empty or missing values are skipped, so the matching field keeps its previous value.
			// RC4 output has the same length as its input, so decoding preserves byte count.
			if (!StringUtils.isEmpty(uname)) {
				byte[] bUname = decode(uname.getBytes("UTF-8"));
				username = new String(dString(bUname, getPropsBytes()), "UTF-8");
				
			}

			if (!StringUtils.isEmpty(pwd)) {
				byte[] bPwd = decode(pwd.getBytes("UTF-8"));
				password = new String(dString(bPwd, getPropsBytes()), "UTF-8");
			}

		} else {
			username = uname;
			password = pwd;
		}

		jiraBaseUrl = prop.getProperty("jira.base.url");
		// The base URL and token are read as plain text whatever the encoding flag says.
		personalAccessToken = prop.getProperty("jira.personalAccessToken");
		
		String sIgnoreSSLCertificateErrors = prop.getProperty("jira.ignore.ssl.cerficate.errors");
		// Like the encoding flag, this is only ever turned on here, never off.
		if (!StringUtils.isBlank(sIgnoreSSLCertificateErrors) && sIgnoreSSLCertificateErrors.equals("1")) {
			ignoreSSLCertficateErrors = true;
		}
	}

	private String encode(byte[] digest) {
		return new String(Base64.encodeBase64(digest));
	}

	private byte[] decode(byte[] data) throws Exception {
		return Base64.decodeBase64(data);
	}

	/**
	 * Resolves the file the same way readConfiguration does: the classpath resource if present,
	 * otherwise the slash-stripped name under basedir.
	 */
	public void saveConfiguration() throws IOException, URISyntaxException {
		URL configFilenameUrl = getClass().getResource(configFileName);
		File configFile;

		// the same file that readConfiguration reads
		if (configFilenameUrl != null) {
			configFile = new File(configFilenameUrl.toURI());
		} else {
			configFile = new File(basedir, configFileName.replace("/", ""));
		}

		String username = this.username;
		String password = this.password;
		Properties prop = new Properties();

		// Values are RC4-encrypted with the derived key and then Base64-encoded, the exact reverse
		// of readConfiguration, so a saved file reads back to the same username and password.
		if (encoded) {

			prop.setProperty("jira.e.config", "1");
			username = encode(eString(username, getProps()));
			password = encode(eString(password, getProps()));
		}

		// Properties rejects null values, so username, password and base URL must all be set
		// before saving. Only these three values and the two flags are written.
		prop.setProperty("jira.username", username);
		prop.setProperty("jira.password", password);
		prop.setProperty("jira.base.url", jiraBaseUrl);
		
		if (this.ignoreSSLCertficateErrors) {
			prop.setProperty("jira.ignore.ssl.cerficate.errors", "1");
		} else {
			prop.setProperty("jira.ignore.ssl.cerficate.errors", "0");
		}

		try (OutputStream os = new FileOutputStream(configFile)) {
			prop.store(os, "");
		}

		log.debug("successfuly saved configuration");
	}

	public String getProps() {
		return propCountName;
	}

	/**
	 * These are the same UTF-8 bytes that eString derives from getProps, so encryption and
	 * decryption use one key.
	 */
	public byte[] getPropsBytes() throws UnsupportedEncodingException {
		return getProps().getBytes("UTF-8");
	}

	public boolean isValidLoginInfo() {
		// A login counts as valid only when username, password and base URL are all non-empty; the
		// access token is not considered.
		if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)
				|| StringUtils.isEmpty(jiraBaseUrl)) {
			return false;
		}

		return true;
	}

	private byte[] dString(byte[] input, byte[] key) {
		StreamCipher cipher = new RC4Engine();
		// false selects decryption. For RC4 this applies the same keystream XOR as encryption, so
		// the output length equals the input length.
		cipher.init(false, new KeyParameter(key));

		byte[] result = new byte[input.length];
		cipher.processBytes(input, 0, input.length, result, 0);

		return result;
	}

	private byte[] eString(String content, String keyString)
			throws UnsupportedEncodingException {
		StreamCipher cipher = new RC4Engine();
		byte[] input = content.getBytes("UTF-8");
		byte[] key = keyString.getBytes("UTF-8");

		// true selects encryption; a fresh engine per call restarts the keystream for each value.
		cipher.init(true, new KeyParameter(key));

		byte[] result = new byte[input.length];
		cipher.processBytes(input, 0, input.length, result, 0);

		return result;
	}

	public String getConfigFileName() {
		return configFileName;
	}

	public void setConfigFileName(String configFileName) {
		this.configFileName = configFileName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getJiraBaseUrl() {
		return jiraBaseUrl;
	}

	public synchronized boolean isEncoded() {
		return encoded;
	}

	public synchronized void setEncoded(boolean encoded) {
		this.encoded = encoded;
	}

	public void setJiraBaseUrl(String jiraBaseUrl) {
		this.jiraBaseUrl = jiraBaseUrl;
	}

	public String getPersonalAccessToken() {
		return personalAccessToken;
	}

	public boolean isIgnoreSSLCertficateErrors() {
		return ignoreSSLCertficateErrors;
	}

	public void setIgnoreSSLCertficateErrors(boolean ignoreSSLCertficateErrors) {
		this.ignoreSSLCertficateErrors = ignoreSSLCertficateErrors;
	}
}
