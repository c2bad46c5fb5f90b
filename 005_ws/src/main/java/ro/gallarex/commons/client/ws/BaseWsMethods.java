package ro.gallarex.commons.client.ws;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import ro.gallarex.commons.client.ws.exceptions.OperationForbiddenException;
import ro.gallarex.commons.client.ws.exceptions.ReAuthenticationException;
import ro.gallarex.commons.client.ws.progress.WriteListener;

/**
 * Base of the web-service clients. Every operation is a POST to webserviceHost +
 * authenticatedWebserviceUri that names its module and operation in the form fields
 * {@link #PARAM_MODULE} and {@link #PARAM_OPERATION}, sent through the http context of the last
 * authenticate() call. An answer of 401 logs in again once and repeats the call.
 */
@SuppressWarnings("deprecation")
public abstract class BaseWsMethods {

	public static final String PARAM_MODULE = "ws-module";
	public static final String PARAM_OPERATION = "ws-operation";
	public static final String PARAM_FILE = "file";

	protected String webserviceHost;
	protected String authenticatedWebserviceUri;
	protected HttpContext httpContext;
	protected DefaultHttpClient wsHttpClient;

	private boolean allowUntrustedHttpsServer;
	private String personalAccessToken;

	/**
	 * @return the parameters that authenticate(List) logs in with when the server asks again
	 */
	protected abstract List<NameValuePair> getAuthenticationParams();

	/**
	 * Opens a session on the server.
	 *
	 * @return false when the server refused the login without saying why
	 */
	public abstract boolean authenticate(List<NameValuePair> authenticationParams) throws Exception;

	public Gson getGson() {
		return new Gson();
	}

	public void setWsHttpClient(DefaultHttpClient wsHttpClient) {
		this.wsHttpClient = wsHttpClient;
		registerHttpsScheme();
	}

	/**
	 * When true, an https server whose certificate Java does not trust is accepted. Holds for the
	 * current http client and for one set later.
	 */
	public void setAllowUntruestedHttpsServer(boolean allowUntrustedHttpsServer) {
		this.allowUntrustedHttpsServer = allowUntrustedHttpsServer;
		registerHttpsScheme();
	}

	/**
	 * Once set, every web-service call carries the token as "Authorization: Bearer token".
	 */
	public void setPersonalAccessToken(String personalAccessToken) {
		this.personalAccessToken = personalAccessToken;
	}

	private void registerHttpsScheme() {
		if (wsHttpClient == null) {
			return;
		}

		SSLSocketFactory socketFactory;
		if (allowUntrustedHttpsServer) {
			try {
				socketFactory = new SSLSocketFactory((chain, authType) -> true,
						SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("Could not set up the https connections", e);
			}
		} else {
			socketFactory = SSLSocketFactory.getSocketFactory();
		}
		wsHttpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, socketFactory));
	}

	/**
	 * Calls a web-service operation with the given form parameters.
	 *
	 * @return the body of the answer
	 */
	protected String callWsOperation(String module, String operation, List<NameValuePair> params)
			throws Exception {
		return execute(() -> {
			List<NameValuePair> formParams = new ArrayList<NameValuePair>(params);
			formParams.add(new BasicNameValuePair(PARAM_MODULE, module));
			formParams.add(new BasicNameValuePair(PARAM_OPERATION, operation));

			HttpPost post = new HttpPost(webserviceHost + authenticatedWebserviceUri);
			post.setEntity(new UrlEncodedFormEntity(formParams, StandardCharsets.UTF_8));
			return post;
		});
	}

	/**
	 * Calls a web-service operation with the parameters and the file in a multipart body. The
	 * listener is told the count of the file's bytes written so far while the body is sent.
	 *
	 * @return the body of the answer
	 */
	protected String callWsOperationMultipartPost(String module, String operation, List<NameValuePair> params,
			File file, WriteListener writeListener) throws Exception {
		return execute(() -> {
			ContentType textType = ContentType.create("text/plain", StandardCharsets.UTF_8);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			for (NameValuePair param : params) {
				builder.addTextBody(param.getName(), param.getValue(), textType);
			}
			builder.addTextBody(PARAM_MODULE, module, textType);
			builder.addTextBody(PARAM_OPERATION, operation, textType);
			builder.addPart(PARAM_FILE, new FileBody(file) {
				@Override
				public void writeTo(OutputStream out) throws IOException {
					super.writeTo(new CountingOutputStream(out) {
						@Override
						protected void afterWrite(int n) {
							writeListener.registerWrite(getByteCount());
						}
					});
				}
			});

			HttpPost post = new HttpPost(webserviceHost + authenticatedWebserviceUri);
			post.setEntity(builder.build());
			return post;
		});
	}

	private String execute(Supplier<HttpPost> request) throws Exception {
		HttpResponse response = send(request.get());

		if (response.getStatusLine().getStatusCode() == 401) {
			EntityUtils.consume(response.getEntity());
			boolean authenticated;
			try {
				authenticated = authenticate(getAuthenticationParams());
			} catch (Exception e) {
				throw new ReAuthenticationException("Could not log in again: " + e.getMessage());
			}
			if (!authenticated) {
				throw new ReAuthenticationException("The server refused to log in again");
			}
			response = send(request.get());
		}

		int statusCode = response.getStatusLine().getStatusCode();
		String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		switch (statusCode) {
		case 200:
			return body;
		case 401:
			throw new ReAuthenticationException("The server refused the new login");
		case 403:
			throw new OperationForbiddenException("The server forbids this operation (403)");
		default:
			throw new IOException("The web service answered with HTTP status " + statusCode + " "
					+ response.getStatusLine().getReasonPhrase());
		}
	}

	private HttpResponse send(HttpPost post) throws IOException {
		if (personalAccessToken != null && !personalAccessToken.isEmpty()) {
			post.setHeader("Authorization", "Bearer " + personalAccessToken);
		}
		return wsHttpClient.execute(post, httpContext);
	}
}
