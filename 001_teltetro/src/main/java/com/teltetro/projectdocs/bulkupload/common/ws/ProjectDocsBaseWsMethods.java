/*
 * Client for a web service served by a plugin on a Jira server. The constructor takes the base
 * URL, the fixed servlet path and the HTTPS certificate leniency from ApplicationSettings.
 * authenticate posts the configured username and password as JSON to the REST session endpoint in
 * a fresh HTTP context. It returns true on 200 and false on other statuses, except 401 and a 403
 * reporting "Login denied", which throw. checkValidDocumentsAddonLicense goes through the
 * inherited callWsOperation and unwraps a Boolean from an ObjectWrapper.
 */
package com.teltetro.projectdocs.bulkupload.common.ws;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.gallarex.commons.client.ws.BaseWsMethods;
import ro.gallarex.commons.client.ws.exceptions.InvalidLoginCredentialsException;
import ro.gallarex.commons.client.ws.exceptions.MaxFailedLoginsExceededException;
import ro.gallarex.commons.ws.transfer.beans.ObjectWrapper;

public class ProjectDocsBaseWsMethods extends BaseWsMethods {

	private final ApplicationSettings jiraProperties;

	private static final Logger log = LoggerFactory.getLogger(ProjectDocsBaseWsMethods.class);

	/**
	 * The host is copied once here, so a later change to the base URL in the settings only takes
	 * effect after updateHostFromJiraProperties.
	 */
	public ProjectDocsBaseWsMethods(ApplicationSettings properties) {
		this.jiraProperties = properties;
		this.webserviceHost = jiraProperties.getJiraBaseUrl();
		this.authenticatedWebserviceUri = "/plugins/servlet/TelteTro/ws";
		setAllowUntruestedHttpsServer(properties.isIgnoreSSLCertficateErrors());
	}

	@Override
	protected List<NameValuePair> getAuthenticationParams() {
		// Returns a new empty list on every call, so no extra authentication parameters are added
		// by this class.
		return new ArrayList<NameValuePair>();
	}

	/**
	 * The authenticationParams argument is not read; credentials always come from the settings.
	 */
	public boolean authenticate(List<NameValuePair> authenticationParams)
			throws InvalidLoginCredentialsException, MaxFailedLoginsExceededException, UnsupportedEncodingException,
			ClientProtocolException, IOException {

		// Replaces the shared context that later calls through the inherited client are executed
		// with.
		httpContext = new BasicHttpContext();

		String targetUrl = webserviceHost + "/rest/auth/latest/session";
		HttpPost post = new HttpPost(targetUrl);

		JiraAuthInfo authInfo = new JiraAuthInfo();
		authInfo.setUsername(jiraProperties.getUsername());
		authInfo.setPassword(jiraProperties.getPassword());

		Gson gson = new Gson();
		final String jsonAuthInfo = gson.toJson(authInfo);
		StringEntity se = new StringEntity(jsonAuthInfo, ApplicationSettings.CHARSET);
		se.setContentType("application/json");
		post.setEntity(se);

		HttpResponse response = wsHttpClient.execute(post, httpContext);
		int statusCode = response.getStatusLine().getStatusCode();
		final String reasonPhrase = response.getStatusLine().getReasonPhrase();
		HttpEntity entity = response.getEntity();

		// The body is read before the status check so it can be logged and parsed as an error on
		// failure.
		String jiraServerResponse = EntityUtils.toString(entity, "UTF-8");

		if (statusCode != 200) {
			log.debug("Received status code: " + statusCode + " reason phrase: " + reasonPhrase
					+ " and the response body: " + jiraServerResponse);

			// Aborting releases the connection held by this request before returning or throwing.
			post.abort();

			if (statusCode == 401) {
				// 401 means wrong credentials
				throw new InvalidLoginCredentialsException("The username/password combination is not valid ");
			} else if (statusCode == 403) {
				JiraAuthenticationError authError = null;
				try {
					// A body that parses to JSON null also leaves authError null.
					authError = gson.fromJson(jiraServerResponse, JiraAuthenticationError.class);
				} catch (JsonParseException jpe) {
					// a body that is no authentication error is refused as below
				}
				String jiraAuthErrorMessages = authError != null ? authError.getErrorMessages() : null;
				// 403 with "Login denied" means too many failed logins
				if (!StringUtils.isEmpty(jiraAuthErrorMessages) && jiraAuthErrorMessages.contains("Login denied")) {
					throw new MaxFailedLoginsExceededException(
							"Authentication error with response: " + jiraServerResponse);
				}
			} 
			// if it's not 401 or 403, or doesn't contain "Login denied"
			return false;
		}
		
		post.abort();
		return true;
	}

	public boolean checkValidDocumentsAddonLicense() throws Exception {
		
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();

		final String response = callWsOperation("ws-module-upload-services", "ws-op-check-documents-addon-license", listParams);
		// The anonymous subclass keeps the generic Boolean type, so Gson can deserialize the
		// wrapped object.
		final Type wrapperType = new TypeToken<ObjectWrapper<Boolean>>() {
		}.getType();
		final ObjectWrapper<Boolean> wrapper = getGson().fromJson(response, wrapperType);
		// A wrapper marked unsuccessful becomes a RuntimeException carrying its error message.
		if (!wrapper.isSuccess()) {
			throw new RuntimeException("Could not check the Documents add-on license: " + wrapper.getErrorMessage());
		}
		return wrapper.getObject();
	}

	/**
	 * Re-reads the base URL, for use after the settings have changed.
	 */
	public void updateHostFromJiraProperties() {
		this.webserviceHost = jiraProperties.getJiraBaseUrl();
	}

	public boolean authenticate() throws Exception {
		return authenticate(null);
	}

	@Override
	public Gson getGson() {
		// Builds a new Gson with default configuration on each call.
		return new Gson();
	}

	public ApplicationSettings getJiraProperties() {
		return jiraProperties;
	}

}
