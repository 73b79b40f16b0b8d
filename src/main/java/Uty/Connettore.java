/*
 * Drives a web session against a remote portal through one shared HTTP client. It logs in, either
 * through the portal's own login form or through an external browser-manager jar that it downloads
 * and loads at run time, and then works through the profile-choice, notice and captcha pages. It
 * uploads and confirms a file, scrapes search grids, and fetches receipts as PDF or JSON. Every
 * request helper runs the call and then elaboraentity, which refreshes the shared state read by
 * the next step: referer, target host, content type, download file name, XSRF token, and either
 * the parsed page s or the raw entity. Pages must be handled in the order they are fetched,
 * because each request overwrites that state. Failures are written out through Gerrori and set
 * fatal; several paths end the process instead.
 */
package Uty;

import Restdto.RichiestaPDF;
import Restdto.TrasmissioneData;
import Restdto.TrasmissioneRequest;
import Restdto.TrasmissioneResponse;
import Restdto.TrasmissioneRichiestaEsitoDettaglio;

import ZenvaFen.RecordAcbl;

import Uty.TsException.eErrori;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.teamsystem.spid.cefexception.BrowserException;
import com.teamsystem.spid.cefexception.PlatforminfoException;
import com.teamsystem.spid.cefinterfaces.ICefmanager;
import com.teamsystem.spid.dto.ResponseData;
import com.teamsystem.spid.enums.EServiceProvider;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.FormControl;
import net.htmlparser.jericho.FormControlType;
import net.htmlparser.jericho.MasonTagTypes;
import net.htmlparser.jericho.MicrosoftTagTypes;
import net.htmlparser.jericho.PHPTagTypes;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.TextExtractor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class Connettore {

	/**
	 * Separator used to cut a bare file name out of a canonical path and to join paths under
	 * rc.dirtemp.
	 */
	public String FS = File.separator;

	/**
	 * Static, so every Connettore shares one client, and each new constructor call replaces it. An
	 * instance built with the no-argument constructor has no client and no rc of its own.
	 */
	private static DefaultHttpClient httpclient;
	/**
	 * Response of the last request; status checks in callers read it right after a generaget or
	 * generapost.
	 */
	private static HttpResponse response;
	private static HttpGet httpget;
	private static HttpPost httppost;
	/**
	 * Static command-line settings (timeouts, proxy, credentials, repository, dirtemp, esito) read
	 * throughout; set only by the full constructor.
	 */
	private static RigaComando rc;
	private static Header[] cd;
	/**
	 * One context reused for all requests; elaboraentity reads the target host and the request
	 * actually sent from it, so after any redirect they describe the final hop.
	 */
	private HttpContext localContext = new BasicHttpContext();
	private HttpHost targethost;
	private HttpUriRequest req;
	public String location;
	/**
	 * Non-null after a request only when the body is not plain text, HTML or JavaScript; its
	 * stream can be read only once, by scrivifile, EntityUtils or the captcha dialog.
	 */
	public HttpEntity entity;
	/**
	 * Parsed page of the last text response, or null when the last response was binary, JSON or
	 * bodyless.
	 */
	public Source s;
	/**
	 * Content type of the last body; an empty string when the header is missing and null when
	 * there is no body.
	 */
	public String ct;
	/**
	 * File name taken from the last Content-Disposition header; null when the header is absent,
	 * which newRecuperaRicevuta treats as "no file returned".
	 */
	public String cdfn;
	/**
	 * Reset to false at the start of autentica, inviauni and inizializzaricerca, and set true when
	 * they or the receipt methods fail.
	 */
	public boolean fatal;
	/**
	 * Sent as the Referer header by generaget and both generapost overloads; elaboraentity
	 * replaces it after each response with the full URL of the request just made.
	 */
	public String referer = null;
	private Gerrori err;
	private SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyyMMddHHmmssS");
	/**
	 * Name of a text file, both next to the running code and under rc.repository, whose first line
	 * names the browser-manager jar file.
	 */
	public static final String cefmversion = "cefmanagerversion.txt";
	/**
	 * Start page handed to the browser manager for the SPID login.
	 */
	public static final String spidurl = "https://serviziweb2.inps.it/PassiWeb/jsp/spid/loginSPID.jsp?uri=https%3A%2F%2Fserviziweb2.inps.it%2FPassiWeb%2FProfileGateway%3Furi%3Dhttps%253A%252F%252Fwww.inps.it%252FGSS%252Fdefault.aspx%253Fitemdir%253D50547%26include%3Dtrue%26userType%3D3.5.7.8.56.66.72.76.88.60.61.14&S=S&srcPortal=null&mode=null";

	/**
	 * Login page fetched for the form-based (non-SPID) path.
	 */
	private String startpage = "https://serviziweb2.inps.it/PassiWeb/jsp/login.jsp?uri=https%3A%2F%2Fserviziweb2.inps.it%2FPassiWeb%2FProfileGateway%3Furi%3Dhttps%253A%252F%252Fwww.inps.it%252FGSS%252Fdefault.aspx%253Fitemdir%253D50547%26include%3Dtrue%26userType%3D3.5.7.8.56.66.72.76.88.60.61.14&S=S&srcPortal=null&mode=null";
	public String mainsend = "https://servizi2.inps.it/servizi/uploader/InvioIndividuale.aspx?S=S";
	/**
	 * Query string that replaces the form action's own query when inviauni posts the upload.
	 */
	public String repaction = "btn=ctl00_ContentPlaceHolder1_Button1";
	public String baseurl = "https://servizi2.inps.it";
	public String basefind = baseurl + "/servizi/UniEmensConsultazione/";
	public String mainfind = basefind + "frmMenu.aspx?S=S";
	/**
	 * Ids of the ASP.NET page-state fields that a search postback has to send back unchanged.
	 */
	public String[] hidden = {"__VIEWSTATE", "__VIEWSTATEGENERATOR",
		"__EVENTVALIDATION"};
	public String logout = "https://serviziweb2.inps.it/PassiWeb/jsp/logout.jsp?S=S";
	private Video vi;
	public String newmainfind = baseurl + "/servizi/newconsoleinternet";
	public String matricole = baseurl
			+ "/servizi/newconsoleinternet/api/deleghe/getMatricole";
	public String ricercaRicevute = baseurl
			+ "/servizi/newconsoleinternet/api/trasmissioni/ricercaTrasmissionePerId";
	public String scaricaRicevuta = baseurl
			+ "/servizi/newconsoleinternet/api/trasmissioni/scaricaRicevuteTrasmissioni";
	/**
	 * Taken from the XSRF-TOKEN cookie by the first response that has one, then sent as the
	 * X-XSRF-TOKEN header on every later request; once set it is never refreshed.
	 */
	public String XXSRFTOKEN = null;
	public GsonBuilder builder;
	/**
	 * HTML escaping is off, so characters such as < > & = are written literally in JSON request
	 * bodies and in the saved .json files.
	 */
	public Gson gson;

	public Connettore() {

	}

	/**
	 * Builds the shared client: TLS 1.2 with the default key and trust managers, a
	 * single-connection manager, retries, optional timeouts and an optional proxy. It also creates
	 * the Gson instance. If TLS setup fails, the error is written to rc.esito and the process
	 * exits with -1.
	 */
	public Connettore(Class c, RigaComando rigacomando, Video video) {

		SSLContext ctx;
		rc = rigacomando;
		vi = video;

		// The logging properties are set before the client is built, so the debug level applies to
		// the HTTP client's wire and header logging.
		if (rc.debug) {
			System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
			System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
		}

		HttpParams param = new BasicHttpParams();
		// Lets redirect chains that come back to a URL already visited continue instead of
		// failing.
		param.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
		param.setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/49.0.2623.110 Safari/537.36");

		ctx = null;
		try {
			ctx = SSLContext.getInstance("TLSv1.2");
		} catch (NoSuchAlgorithmException ex) {
			err = new Gerrori(ex, c);
			err.scrivierrore(rc.esito);
			System.exit(-1);
		}

		try {
			// default trust managers: server certificates are validated
			ctx.init(null, null, null);
		} catch (KeyManagementException ex) {
			err = new Gerrori(ex, c);
			err.scrivierrore(rc.esito);
			System.exit(-1);
		}

		SSLSocketFactory ssf = new SSLSocketFactory(ctx);

		SchemeRegistry sr = new SchemeRegistry();
		sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		sr.register(new Scheme("https", ssf, 443));

		// The single-connection manager holds one connection, so requests must run one after
		// another and each response body should be consumed before the next request.
		ClientConnectionManager ccm = new SingleClientConnManager(param, sr);
		httpclient = new DefaultHttpClient(ccm, param);
		// Up to three retries on I/O failure; true means requests are retried even after they were
		// fully sent.
		httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));

		// Zero or negative values leave the library's default timeout in place.
		if (rc.timeout > 0) {
			settatimeout(rc.timeout);
		}
		if (rc.sotimeout > 0) {
			settasotimeout(rc.sotimeout);
		}
		//proxy http//
		if (!rc.proxyh.trim().equals("") && rc.proxyp != 0) {
			HttpHost hcProxyHost = new HttpHost(rc.proxyh, rc.proxyp);
			httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, hcProxyHost);
		}

		builder = new GsonBuilder();
		gson = builder.disableHtmlEscaping().create();

	}

	/**
	 * Connection-establishment timeout in milliseconds on the shared client's parameters, which
	 * affects every later request.
	 */
	public void settatimeout(int msec) {
		HttpParams p = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(p, msec);
	}

	/**
	 * Socket read timeout in milliseconds, meaning the longest wait between packets once
	 * connected.
	 */
	public void settasotimeout(int msec) {
		HttpParams p = httpclient.getParams();
		HttpConnectionParams.setSoTimeout(p, msec);
	}

	/**
	 * Case-insensitive search of the client's cookie store by name; false when the store is empty
	 * or has no match.
	 */
	private boolean trovacookie(String cookie) {

		List<Cookie> cookies = httpclient.getCookieStore().getCookies();

		if (cookies.isEmpty()) {
			return false;
		}
		for (int i = 0; i < cookies.size(); i++) {
			if (cookies.get(i).getName().equalsIgnoreCase(cookie)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Value of the first cookie whose name matches case-insensitively, or null; elaboraentity uses
	 * it to pick up the XSRF token.
	 */
	private String recuperaCookievalue(String cookie) {

		List<Cookie> cookies = httpclient.getCookieStore().getCookies();

		if (cookies.isEmpty()) {
			return null;
		}
		for (int i = 0; i < cookies.size(); i++) {
			if (cookies.get(i).getName().equalsIgnoreCase(cookie)) {
				return cookies.get(i).getValue();
			}
		}
		return null;
	}

	/**
	 * Requests the logout page as a best effort, printing any error, and then shuts down the
	 * connection manager. After this the shared client cannot send further requests.
	 */
	public void spegni() {
		try {
			generaget(logout);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();
	}

	/**
	 * Multipart POST carrying the current Referer and XSRF header; redirects and response parsing
	 * are handled by eseguimetodopost.
	 */
	public void generapost(String Url, MultipartEntity richiesta) throws IOException {
		httppost = new HttpPost(Url);
		httppost.setEntity(richiesta);
		if (referer != null) {
			httppost.addHeader("Referer", referer);
		}
		if (XXSRFTOKEN != null) {
			httppost.addHeader("X-XSRF-TOKEN", XXSRFTOKEN);
		}
		eseguimetodopost();
	}

	/**
	 * Form POST with UTF-8 URL-encoded fields, with the same headers and redirect handling as the
	 * multipart overload.
	 */
	public void generapost(String Url, List<NameValuePair> nvps) throws IOException {
		httppost = new HttpPost(Url);
		httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		if (referer != null) {
			httppost.addHeader("Referer", referer);
		}
		if (XXSRFTOKEN != null) {
			httppost.addHeader("X-XSRF-TOKEN", XXSRFTOKEN);
		}
		eseguimetodopost();
	}

	/**
	 * Serializes o as type c into a UTF-8 JSON body and sends it with the XSRF header; unlike the
	 * other helpers it adds no Referer header.
	 */
	public void generapostJson(String Url, Class c, Object o) throws IOException {

		httppost = new HttpPost(Url);
		StringEntity requestEntity = new StringEntity(gson.toJson(o, c), "UTF-8");

		if (XXSRFTOKEN != null) {
			httppost.addHeader("X-XSRF-TOKEN", XXSRFTOKEN);
		}
		requestEntity.setContentType("application/json");

		httppost.setEntity(requestEntity);
		eseguimetodopost();

	}

	/**
	 * Plain GET with the current Referer and XSRF headers; the result is in response, s or entity
	 * afterwards.
	 */
	public void generaget(String Url) throws IOException {
		httpget = new HttpGet(Url);
		if (referer != null) {
			httpget.addHeader("Referer", referer);
		}
		if (XXSRFTOKEN != null) {
			httpget.addHeader("X-XSRF-TOKEN", XXSRFTOKEN);
		}
		eseguimetodoget();
	}

	/**
	 * The query string is made by encoding the pairs as a form body and reading it back, so [a=1,
	 * b="x y"] gives Url?a=1&b=x+y.
	 */
	public void generaget(String Url, List<NameValuePair> nvps) throws IOException {
		httpget = new HttpGet(Url + "?"
				+ EntityUtils.toString(new UrlEncodedFormEntity(nvps, "UTF-8")));
		if (referer != null) {
			httpget.addHeader("Referer", referer);
		}
		if (XXSRFTOKEN != null) {
			httpget.addHeader("X-XSRF-TOKEN", XXSRFTOKEN);
		}
		eseguimetodoget();
	}

	/**
	 * Runs the POST and records its result. On a 302 it drains the body and follows only the first
	 * Location header with a GET, which then overwrites response, s and entity. Other redirect
	 * codes are left to the client's own handling.
	 */
	private void eseguimetodopost() throws IOException {

		response = httpclient.execute(httppost, localContext);
		elaboraentity();
		if (response.getStatusLine().getStatusCode() == 302) {
			Header[] locations = response.getHeaders("Location");
			if (entity != null) {
				entity.consumeContent();
			}
			if (locations.length > 0) {
				vi.videolog("Richiesta ridrect in esecuzione...");
				if (locations[0].getValue().startsWith("http")) {
					generaget(locations[0].getValue());
				} else {
					generaget(targethost.toURI() + locations[0].getValue());
				}
			}
		}

	}

	/**
	 * A GET needs no redirect step here because the client follows GET redirects itself.
	 */
	private void eseguimetodoget() throws IOException {
		response = httpclient.execute(httpget, localContext);
		elaboraentity();
	}

	/**
	 * Refreshes shared state from the last response. It rebuilds the referer from the context's
	 * target host and request, reads the Content-Disposition file name, captures the XSRF cookie
	 * once, and either parses text bodies into s or leaves other bodies in entity. It must run
	 * right after every execute, since the helpers and callers rely on these fields.
	 */
	public void elaboraentity() throws IOException {
		targethost = (HttpHost) localContext
				.getAttribute("http.target_host");
		req = (HttpUriRequest) localContext
				.getAttribute("http.request");
		referer = targethost.toURI() + req.getURI();
		s = null;
		ct = null;
		cdfn = null;
		cd = response.getHeaders("Content-Disposition");
		// For "attachment; filename=r.pdf" the first element is named attachment and has no value,
		// so the filename parameter r.pdf is used; for a value-bearing first element such as
		// "r.pdf" that value wins.
		if (cd.length > 0) {
			if (cd[0].getElements()[0].getValue() != null) {
				cdfn = cd[0].getElements()[0].getValue().toString();
			} else if (cd[0].getElements()[0].getParameterByName("filename").getValue() != null) {
				cdfn = cd[0].getElements()[0].getParameterByName("filename").getValue();
			} else {
				cdfn = "Unknown";
			}
		}
		// Only the first token found is kept; later cookie changes do not replace it.
		if (XXSRFTOKEN == null) {
			XXSRFTOKEN = recuperaCookievalue("XSRF-TOKEN");
		}
		entity = response.getEntity();
		if (entity != null) {
			if (entity.getContentType() != null) {
				ct = entity.getContentType().getValue();
			} else {
				ct = "";
			}
			// Reading a text body into a Source consumes its stream, so entity is cleared and
			// scrivifile falls back to s; JSON and binary bodies stay unread in entity.
			if (ct.startsWith("text/plain") || ct.startsWith("text/html") || ct.startsWith("application/x-javascript")) {
				s = new Source(entity.getContent());
				entity = null;
			}
		}
	}

	/**
	 * Saves the last response to nomefile, first deleting any existing file. It copies the entity
	 * stream, or the text of s encoded as ISO-8859-1 (one byte per character), in 8 KB chunks. It
	 * returns true on success. On any error it logs to rc.esito, closes the output, drains the
	 * entity and returns false.
	 */
	public boolean scrivifile(String nomefile) {

		File delfile = new File(nomefile);
		delfile.delete();

		int count = 0;
		byte[] bytes = new byte[8192];
		FileOutputStream fout = null;
		BufferedInputStream br = null;

		try {
			fout = new FileOutputStream(nomefile);
			if (entity != null) {
				br = new BufferedInputStream(entity.getContent());
			} else {
				br = new BufferedInputStream(new ByteArrayInputStream(s.toString().getBytes("ISO-8859-1")));
			}
			count = br.read(bytes);
			// A read into the 8192-byte buffer never returns more than 8192 bytes, so the loop
			// copies chunk by chunk until the stream reports -1 at its end.
			while (count != -1 && count <= 8192) {
				fout.write(bytes, 0, count);
				count = br.read(bytes);
			}
			if (count != -1) {
				fout.write(bytes, 0, count);
			}
			br.close();
			fout.flush();
			fout.close();
			return true;
		} catch (Throwable t) {
			err = new Gerrori(t, getClass());
			err.scrivierrore(rc.esito);
			try {
				if (fout != null) {
					fout.close();
				}
			} catch (IOException ioe) {
			}
			EntityUtils.consumeQuietly(entity);
			return false;
		}
	}

	/**
	 * Makes sure the browser-manager jar is present and current, downloading it from rc.repository
	 * when the remote version file names a different jar. It then loads the Manager class from
	 * that jar, configures and starts it, and posts the form fields it returns. The caller's nvps
	 * list is cleared and refilled with those fields. The ProtectionDomain-derived folder is the
	 * install location for both the jar and its version file.
	 */
	public void autenticazioneSpid(List<NameValuePair> nvps) throws MalformedURLException, PlatforminfoException, BrowserException, URISyntaxException, IOException {

		vi.videolog("Autenticazione spid");

		// When the code runs from a jar, its location is the jar file itself, so the parent folder
		// is used; when it runs from a classes folder, that folder is used directly.
		Path p = Paths.get(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
		if (!Files.isDirectory(p)) {
			p = p.getParent();
		}

		String localmanagerVersion = null;
		String remotemanagerVersion = null;

		Path localmanagerFileVersion = p.resolve(cefmversion);

		try {
			vi.videolog("Lettura file versione CefManager " + localmanagerFileVersion.toString());
			// Only the first line, trimmed, is the jar name; an empty file leaves the local
			// version null, as a missing one does.
			List<String> allLines = Files.readAllLines(localmanagerFileVersion);
			if (!allLines.isEmpty()) {
				localmanagerVersion = allLines.get(0).trim();
			}

		} catch (IOException ioe) {
			vi.videolog("File versione non disponibile");
		}

		vi.videolog("CefMamanger installato : " + localmanagerVersion);
		try {
			generaget(rc.repository + "/" + cefmversion);
			if (response.getStatusLine().getStatusCode() == 200) {
				// Line breaks are removed from the downloaded name, so a body of "name.jar"
				// followed by CRLF becomes "name.jar".
				remotemanagerVersion = s.toString().trim().replaceAll("\n", "").replaceAll("\r", "");
				// The remote name is accepted only if it resolves to a file strictly inside the
				// install folder, so a name like "../x.jar" is dropped as if no remote version
				// existed.
				if (!nomeInCartella(p, remotemanagerVersion)) {
					vi.videolog("Nome CefManager non valido : " + remotemanagerVersion);
					remotemanagerVersion = null;
				}
			}
		} catch (IOException ioe) {

		}

		if (remotemanagerVersion == null && localmanagerVersion == null) {
			fatal = true;
			throw new PlatforminfoException("Browser manager non disponbile (01)!");
		}

		// A download happens only when the remote name is known and differs from the local one; an
		// unreachable repository with a valid local copy keeps the local jar.
		if (remotemanagerVersion != null && !remotemanagerVersion.equals(localmanagerVersion)) {
			vi.videolog("CefMamanger disponibile : " + remotemanagerVersion);
			vi.videolog("Scarico CefManager");
			try {
				generaget(rc.repository + "/" + remotemanagerVersion);
				if (response.getStatusLine().getStatusCode() != 200) {
					vi.videolog("Impossibile scaricare browser manager");
					// A failed download is fatal only when there is no local jar to fall back to.
					if (localmanagerVersion == null) {
						throw new PlatforminfoException("Impossibile scaricare Browser Manager " + rc.repository + "/" + remotemanagerVersion);
					}
				} else {
					vi.videolog("Scrivo CefManager : " + p.resolve(remotemanagerVersion).toString());
					if (!scrivifile(p.resolve(remotemanagerVersion).toString())) {
						throw new IOException("Impossibile scrivere Browser Manager " + p.resolve(remotemanagerVersion).toString());
					}
					vi.videolog("Scrivo Configurazione : " + localmanagerFileVersion.toString());
					// The version file is rewritten only after the jar is on disk, so it names a
					// jar that was actually saved.
					Files.write(localmanagerFileVersion, remotemanagerVersion.getBytes());
					localmanagerVersion = remotemanagerVersion;
				}
			} catch (IOException ioe) {
				if (localmanagerVersion == null) {
					fatal = true;
					throw new PlatforminfoException("Browser manager non disponbile (02)!");
				}
			}
		}

		// Checks again whatever name is finally in use, including one read from the local file,
		// before it becomes a path.
		if (!nomeInCartella(p, localmanagerVersion)) {
			throw new PlatforminfoException("Browser manager non disponbile (03)!");
		}
		Path managerFile = p.resolve(localmanagerVersion);
		if (!Files.exists(managerFile)) {
			throw new PlatforminfoException("Browser manager non disponbile (03)!");
		}

		vi.videolog("Istanzio class loader");
		List<URL> jarurls = new ArrayList<>();
		jarurls.add(managerFile.toUri().toURL());
		// The new loader asks the system class loader first, so ICefmanager resolves to the
		// application's own copy and the cast of the loaded instance can succeed.
		URLClassLoader urlClassLoader = new URLClassLoader(jarurls.toArray(new URL[jarurls.size()]), ClassLoader.getSystemClassLoader());
		Class<?> controllo = null;
		ICefmanager manager = null;

		try {
			controllo = urlClassLoader.loadClass("com.teamsystem.spid.cefmanager.Manager");
			// Needs an accessible no-argument constructor on the loaded class; the three failure
			// kinds are wrapped as PlatforminfoException.
			manager = (ICefmanager) controllo.newInstance();
		} catch (ClassNotFoundException cnfe) {
			throw new PlatforminfoException("Classe non trovata", cnfe);
		} catch (InstantiationException ex) {
			throw new PlatforminfoException("Impossibile creare istanza oggetto", ex);
		} catch (IllegalAccessException ex) {
			throw new PlatforminfoException("Accesso illegale", ex);
		}

		if (!rc.proxyh.trim().equals("") && rc.proxyp != 0) {
			vi.videolog("Configuro proxy");
			manager.setProxyhost(rc.proxyh);
			manager.setProxyport(rc.proxyp);
		}

		vi.videolog("Configuro Service Provider");
		manager.setServiceprovider(EServiceProvider.INPS.name());
		vi.videolog("Configuro Url");
		manager.startUrl(spidurl);
		vi.videolog("Configuro Repository");
		manager.setRepository(rc.repository);
		manager.setVideologger(vi);
		nvps.clear();
		vi.videolog("Lancio Manager");
		// start returns the key/value pairs and the target URL; posting them hands the
		// authenticated browser session to this client, leaving the landing page in s for
		// autentica.
		ResponseData rd = manager.start();
		for (Map.Entry<String, String> entry : rd.getKeyvalue().entrySet()) {
			nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		generapost(rd.getPostUrl(), nvps);

	}

	/**
	 * True only when nome, resolved against base and normalized, lies strictly below it. With base
	 * /app, "m.jar" gives /app/m.jar (true), "../m.jar" gives /m.jar (false), "." gives /app
	 * itself (false). Null or unparsable names give false.
	 */
	private static boolean nomeInCartella(Path base, String nome) {
		if (nome == null) {
			return false;
		}
		try {
			Path b = base.toAbsolutePath().normalize();
			Path t = b.resolve(nome).normalize();
			return t.startsWith(b) && !t.equals(b);
		} catch (InvalidPathException ipe) {
			return false;
		}
	}

	/**
	 * Logs in and brings the session to a usable page. The first step is either the login form or
	 * the SPID path. After that, both paths go through an already-open-session page, a notice
	 * acknowledgement, a profile choice and the captcha loop, and finally check for a session
	 * cookie. Any failure is logged, written to rc.esito and leaves fatal true instead of
	 * throwing.
	 */
	public void autentica() {
		fatal = false;
		List<NameValuePair> nvps = new ArrayList<>();
		ElementAttribute a;
		String action = "";
		try {
			if (!rc.spidauth) {
				vi.videolog("Richiesta di autenticazione in corso...");
				generaget(startpage);
				// The login page has to be a text response so that s is set; the form is found by
				// the element id "page".
				Element form = s.getElementById("page");
				vi.videolog("Controllo form autenticazione...");
				if (form == null) {
					throw new TsException(eErrori.NOFORMAUTH);
				}
				a = new ElementAttribute(form);
				if (!a.contains("action")) {
					throw new TsException(eErrori.NOFORMACTION);
				}
				action = a.getattr("action");
				if (!action.startsWith("http")) {
					action = targethost.toURI() + action;
				}
				vi.videolog("Url autenticazione : " + action);
				vi.videolog("Recupero elementi hidden...");
				// One FormFields instance is reused: after the hidden inputs are copied out,
				// setTipo and genelementi collect the password inputs and then the text inputs.
				FormFields ff = new FormFields(form, "input", "hidden");
				List<Element> hiddens = new ArrayList<>();
				hiddens.addAll(ff.getElementi());
				vi.videolog("Recupero elementi password...");
				List<Element> passwords = new ArrayList<Element>();
				ff.setTipo("password");
				ff.genelementi();
				passwords.addAll(ff.getElementi());
				vi.videolog("Recupero elementi text...");
				List<Element> texts = new ArrayList<Element>();
				ff.setTipo("text");
				ff.genelementi();
				texts.addAll(ff.getElementi());
				vi.videolog("Controllo elementi hidden...");
				// Hidden inputs are sent back only when they have both a name and a value.
				for (Element hidden : hiddens) {
					a = new ElementAttribute(hidden);
					if (a.contains("name") && a.contains("value")) {
						nvps.add(new BasicNameValuePair(a.getattr("name"), a.getattr("value")));
					}
				}
				//user
				boolean trovato = false;
				vi.videolog("Controllo elementi text...");
				// Only the first text input named "utente" (any case) is filled, and it is always
				// submitted under the lowercase name with rc.utente.
				for (Element text : texts) {
					a = new ElementAttribute(text);
					if (a.contains("name")
							&& a.getattr("name").equalsIgnoreCase("utente")) {
						nvps.add(new BasicNameValuePair("utente", rc.utente));
						trovato = true;
						break;
					}
				}
				if (!trovato) {
					throw new TsException(eErrori.NOUSERFIELD);
				}
				//password
				trovato = false;
				vi.videolog("Controllo elementi password...");
				for (Element password : passwords) {
					a = new ElementAttribute(password);
					if (a.contains("name")
							&& a.getattr("name").equalsIgnoreCase("password")) {
						nvps.add(new BasicNameValuePair("password", rc.password));
						trovato = true;
						break;
					}
				}
				if (!trovato) {
					throw new TsException(eErrori.NOPASSWORDFIELD);
				}
				// The submit button's label, spaces included, is sent as its value.
				nvps.add(new BasicNameValuePair("Submit", " Invia "));
				vi.videolog("Invio richiesta autenticazione in corso...");
				generapost(action, nvps);
			} else {
				autenticazioneSpid(nvps);
			}

			Element d = null;
			String u = null;

			// A page with this container, or the notice text about an automatically closed
			// session, means a previous session is still open; its "continue" link is followed to
			// resume.
			d = s.getElementById("logout_contenitorePrincipale");

			if (d == null) {
				List<Element> forte = s.getAllElementsByClass("feedback_box_informazione_forte_text");
				for (Element fe : forte) {
					if (fe.getTextExtractor().toString().trim().contains("stata chiusa automaticamente")) {
						// In the closed-session case the first element with the
						// secondary-paragraph class is searched for the link.
						d = s.getAllElementsByClass("login_paragrafo_secondario").get(0);
						break;
					}
				}
			}

			if (d != null) {
				vi.videolog("Rilevata sessione attiva..");
				List<Element> as = d.getAllElements("a");
				for (Element aa : as) {
					// The link text must match exactly, ignoring case; when no link matches, the
					// current page is kept.
					if (aa.getTextExtractor().toString().equalsIgnoreCase("Prosegui per il servizio richiesto")) {
						u = aa.getAttributeValue("href");
						break;
					}
				}
				if (u != null) {
					generaget(u);
				}

			}

			comunicazioni();

			nvps.clear();
			action = "";
			Element sceltaprofilo = null;
			// The profile form lists the entities the user can act for under codiceente. The
			// values found become candidates, and the other controls' first values are copied
			// unchanged.
			if ((sceltaprofilo = s.getElementById("sceltaProfilo")) != null) {
				vi.videolog("Scelta profilo");
				//riempio i dati form della scelta profilo
				ElementAttribute ea = new ElementAttribute(sceltaprofilo);
				if (!ea.contains("action")) {
					throw new TsException(eErrori.NOFORMACTION);
				}
				action = ea.getattr("action");
				if (!action.startsWith("http")) {
					action = targethost.toURI() + action;
				}
				List<FormControl> fc = sceltaprofilo.getFormControls();
				Iterator<Element> i;
				List<String> tipologia = new ArrayList<>();
				String valore = "";
				Element opt;
				String radioname = "";
				// A radio adds its value, a single select adds each option value, and a hidden
				// input adds its value. Blank values and CITTADINO (any case) are skipped for
				// radios and options. A codiceente control of any other type falls through and is
				// copied like an ordinary control.
				for (FormControl fcc : fc) {
					if (fcc.getName() != null && fcc.getName().equalsIgnoreCase("codiceente")) {
						if (fcc.getFormControlType() == FormControlType.RADIO) {
							if (!fcc.getAttributesMap().containsKey("value")) {
								continue;
							}
							valore = fcc.getAttributesMap().get("value");
							if (valore != null && !valore.trim().equals("") && !valore.trim().equalsIgnoreCase("CITTADINO")) {
								radioname = fcc.getName();
								tipologia.add(valore);
							}
							continue;
						} else if (fcc.getFormControlType() == FormControlType.SELECT_SINGLE) {
							radioname = fcc.getName();
							i = fcc.getOptionElementIterator();
							while (i.hasNext()) {
								opt = i.next();
								valore = opt.getAttributeValue("value");
								if (valore != null && !valore.trim().equals("") && !valore.trim().equalsIgnoreCase("CITTADINO")) {
									tipologia.add(valore);
								}
							}
							continue;
						} else if (fcc.getFormControlType() == FormControlType.HIDDEN) {
							if (!fcc.getAttributesMap().containsKey("value")) {
								continue;
							}
							radioname = fcc.getName();
							tipologia.add(fcc.getAttributesMap().get("value"));
							continue;
						}
					}
					// Controls with no current value are left out of the post.
					if (fcc.getValues().isEmpty()) {
						continue;
					}
					nvps.add(new BasicNameValuePair(fcc.getName(), fcc.getValues().get(0)));
				}
				// With no candidate the user is invalid. With one candidate it is used. With
				// several, rc.tipologia must equal one of them: candidates [A, B] and tipologia
				// "B" choose B, while a null or unknown tipologia fails with " [A, B]" added to
				// the message.
				if (tipologia.isEmpty()) {
					throw new TsException(eErrori.INVALID_USER);
				} else if (tipologia.size() > 1) {
					if (rc.tipologia == null || !tipologia.contains(rc.tipologia)) {
						TsException ts = new TsException(eErrori.INVALID_USER);
						ts.setMessage(ts.getMessage() + " " + tipologia.toString());
						throw ts;
					} else {
						valore = tipologia.get(tipologia.indexOf(rc.tipologia));
					}
				} else {
					valore = tipologia.get(0);
				}

				// The choice is sent under the name of the last codiceente control that supplied a
				// candidate.
				nvps.add(new BasicNameValuePair(radioname, valore));
				generapost(action, nvps);
			}

			checkcaptcha();

			// Either of the two session cookies counts as a successful login.
			if (!trovacookie("newSCCSPS") && !trovacookie("newSCCS")) {
				throw new TsException(eErrori.AUTHFAIL);
			}

		} catch (TsException ts) {
			vi.videolog(ts.getMessage());
			err = new Gerrori(ts, getClass());
			err.scrivierrore(rc.esito);
			fatal = true;
			return;
		} catch (IOException io) {
			vi.videolog(io.getMessage());
			err = new Gerrori(io, getClass());
			err.scrivierrore(rc.esito);
			fatal = true;
			return;
		} catch (Throwable t) {
			err = new Gerrori(t, getClass());
			err.scrivierrore(rc.esito);
			fatal = true;
			return;
		}
		vi.videolog("Autenticazione completata con successo...");
	}

	/**
	 * If the page has a form whose action equals /PassiWeb/CheckLetturaInformativa (ignoring
	 * case), it resubmits the first value of each named control to acknowledge the notice;
	 * otherwise it does nothing.
	 */
	private void comunicazioni() throws IOException {

		Element e = null;
		List<Element> form = s.getAllElements("action", "/PassiWeb/CheckLetturaInformativa", false);
		if (form.isEmpty()) {
			return;
		}
		e = form.get(0);
		List<NameValuePair> nvps = new ArrayList<>();
		List<FormControl> fc = e.getFormControls();
		for (FormControl f : fc) {
			if (f.getName() == null || f.getValues().isEmpty()) {
				continue;
			}
			nvps.add(new BasicNameValuePair(f.getName(), f.getValues().get(0)));
		}
		String action = "";
		ElementAttribute ea = new ElementAttribute(e);
		action = ea.getattr("action");
		if (!action.startsWith("http")) {
			// A relative action is prefixed with the current target host.
			action = targethost.toURI() + action;
		}
		generapost(action, nvps);
	}

	/**
	 * Repeats while the current page still has the profile form; each pass posts one answer or
	 * asks for a new image, so a wrong code brings the loop round again. One dialog is created and
	 * reused for every pass. The captcha image URL and the refresh link are read from the form,
	 * and a missing one ends with a specific error.
	 */
	private void checkcaptcha() throws TsException, IOException {
		List<NameValuePair> nvps = new ArrayList();
		String action = "";
		Element sceltaprofilo = null;
		CaptchaRequest cr = new CaptchaRequest(new Frame(), true);
		while ((sceltaprofilo = s.getElementById("sceltaProfilo")) != null) {
			nvps.clear();
			vi.videolog("Scelta profilo Captcha");
			//riempio i dati form della scelta profilo
			ElementAttribute ea = new ElementAttribute(sceltaprofilo);
			if (!ea.contains("action")) {
				throw new TsException(eErrori.NOFORMACTION);
			}
			action = ea.getattr("action");
			if (!action.startsWith("http")) {
				action = targethost.toURI() + action;
			}
			List<FormControl> fc = sceltaprofilo.getFormControls();
			for (FormControl fcc : fc) {
				if (fcc.getFormControlType() == FormControlType.HIDDEN) {
					// Only the hidden controls are carried into the captcha post; the captcha text
					// is added later as "captcha".
					nvps.add(new BasicNameValuePair(fcc.getName(), fcc.getValues().get(0)));
				}
			}
			List<Element> captchasrcs = sceltaprofilo.getAllElements("img");
			String urlcaptcha = null;
			for (Element e : captchasrcs) {
				// The image is chosen by a src containing "captcha?time" (ignoring case), and the
				// refresh link by an href containing "switchprofile?".
				if (e.getAttributeValue("src") == null || !e.getAttributeValue("src").toLowerCase().contains("captcha?time")) {
					continue;
				}
				urlcaptcha = e.getAttributeValue("src");
				if (!urlcaptcha.startsWith("http")) {
					urlcaptcha = targethost.toURI() + urlcaptcha;
				}
				break;
			}
			if (urlcaptcha == null) {
				throw new TsException(eErrori.NO_CAPTCHA_URL);
			}

			String newcaptcha = null;
			List<Element> nce = sceltaprofilo.getAllElements("a");
			for (Element e : nce) {
				if (e.getAttributeValue("href") == null || !e.getAttributeValue("href").toLowerCase().contains("switchprofile?")) {
					continue;
				}
				newcaptcha = e.getAttributeValue("href");
				if (!newcaptcha.startsWith("http")) {
					newcaptcha = targethost.toURI() + newcaptcha;
				}
				break;
			}
			if (newcaptcha == null) {
				throw new TsException(eErrori.NO_NEW_CAPTCHA);
			}

			// The image must come back as a non-text body so that entity holds its stream, which
			// the dialog then reads.
			generaget(urlcaptcha);
			if (entity == null) {
				throw new TsException(eErrori.NO_IMAGE_CAPTCHA);
			}
			cr.loadimage(entity.getContent());
			// Status and text are reset before the dialog is shown; the status read right after
			// setVisible decides the next request: 0 or 2 fetch a new image, 1 posts the typed
			// code, 3 cancels. Any other value sends nothing and leaves the same page for the next
			// pass.
			cr.setStatus(0);
			cr.setCaptcha("");
			cr.setVisible(true);
			switch (cr.getStatus()) {
				case 0:
					//il posto dove fare refresh
					generaget(newcaptcha);
					break;
				case 1:
					//il posto dove andare avanti
					nvps.add(new BasicNameValuePair("captcha", cr.getCaptcha()));
					generapost(action, nvps);
					break;
				case 2:
					generaget(newcaptcha);
					break;
				case 3:
					throw new TsException(eErrori.OPERAZIONE_ANNULLATA);
			}
		}
	}

	/**
	 * Uploads the file at path elemento through the upload form, checks the reply pages for
	 * errors, confirms the send, reads the transmission id and the period, and exports the first
	 * receipt PDF. It returns a fixed-width record: elemento padded to 256, the id as 10 digits,
	 * the period as 4 digits and the PDF path padded to 256; id 4567 appears as 0000004567. On
	 * failure it returns null and sets fatal.
	 */
	public String inviauni(String elemento) {
		fatal = false;
		String action;
		ElementAttribute a;
		String ritorno = null;
		String specifico = null;
		Element span;

		try {

			vi.videolog("Invio richiesta : " + mainsend);
			generaget(mainsend);

			Element form = s.getElementById("aspnetForm");
			vi.videolog("Controllo form di invio...");
			if (form == null) {
				throw new TsException(eErrori.NOFORMSEND);
			}
			a = new ElementAttribute(form);
			if (!a.contains("action")) {
				throw new TsException(eErrori.NOFORMACTION);
			}
			// The form action is made absolute; elaboraaction returns null only when there is no
			// request URI to resolve it against.
			action = elaboraaction(a.getattr("action"));
			if (action == null) {
				throw new TsException(eErrori.INVALIDACTION);
			}

			vi.videolog("Action rilevata : " + action);
			vi.videolog("Url Post elementi da form: " + action);
			URI b = new URI(action);
			action = targethost.toURI() + b.getPath() + "?" + repaction;
			vi.videolog("Url Post elementi normalizzata: " + action);

			vi.videolog("Recupero elementi hidden...");
			FormFields ff = new FormFields(form, "input", "hidden");
			List<Element> hiddens = new ArrayList<>();
			hiddens.addAll(ff.getElementi());

			vi.videolog("Generazione entity multipart per invio file");
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			vi.videolog("Controllo elementi hidden...");
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// Every named hidden input with a value becomes a text part, so the page state goes
			// back with the file.
			for (Element hidden : hiddens) {
				a = new ElementAttribute(hidden);
				if (a.contains("name") && a.contains("value")) {
					reqEntity.addPart(a.getattr("name"), new StringBody(a.getattr("value")));
				}
			}
			FileBody bin = new FileBody(new File(elemento));
			reqEntity.addPart("ctl00$ContentPlaceHolder1$FileUpload1", bin);
			// The button part carries the bare file name taken from the canonical path:
			// /tmp/a/../b/F.xml becomes /tmp/b/F.xml, and then F.xml.
			String nomefilecanonico = new File(elemento).getCanonicalPath().substring(new File(elemento).getCanonicalPath().lastIndexOf(FS) + 1);
			reqEntity.addPart("ctl00$ContentPlaceHolder1$Button1", new StringBody(nomefilecanonico));

			vi.videolog("Invio file " + elemento + " in corso...");
			generapost(action, reqEntity);

			// Error spans are found by an id prefix; the first one whose class is present and does
			// not start with "hide" stops the upload, with its text kept for the error record.
			Pattern p = Pattern.compile("^ctl00_ContentPlaceHolder1_errore.+$");
			List<Element> spans = s.getAllElements("id", p);
			for (Element sp : spans) {
				if (sp.getAttributeValue("class") == null || sp.getAttributeValue("class").startsWith("hide")) {
					continue;
				}
				specifico = sp.getTextExtractor().toString();
				throw new TsException(eErrori.SENDERROR);
			}

			// The presence of this label alone counts as an error, whatever its class.
			span = s.getElementById("ctl00_ContentPlaceHolder1_lblError");
			if (span != null) {
				specifico = span.getTextExtractor().toString();
				throw new TsException(eErrori.SENDERROR);
			}


			// The reply to the upload is a confirmation form whose hidden state is needed to
			// confirm or to cancel.
			form = s.getElementById("aspnetForm");
			vi.videolog("Controllo form conferma invio fornitura...");
			if (form == null) {
				throw new TsException(eErrori.NORICEZ01FOUND);
			}
			a = new ElementAttribute(form);
			if (!a.contains("action")) {
				throw new TsException(eErrori.NOFORMACTION);
			}
			action = elaboraaction(a.getattr("action"));
			if (action == null) {
				throw new TsException(eErrori.INVALIDACTION);
			}

			ff = new FormFields(form, "input", "hidden");
			hiddens.clear();
			hiddens.addAll(ff.getElementi());

			vi.videolog("Controllo elementi hidden...");
			nvps.clear();
			for (Element hidden : hiddens) {
				a = new ElementAttribute(hidden);
				if (a.contains("name") && a.contains("value")) {
					nvps.add(new BasicNameValuePair(a.getattr("name"), a.getattr("value")));
				}
			}
			// A visible delegation error first cancels the pending upload with the cancel button,
			// then fails with the error's text.
			Element erroredeleghe = s.getElementById("ctl00_ContentPlaceHolder1_erroreDeleghe");
			if (erroredeleghe != null && erroredeleghe.getAttributeValue("class") != null && !erroredeleghe.getAttributeValue("class").equals("hide")) {
				vi.videolog("Errore Delega");
				nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$btn_annulla", "Annulla  "));
				nvps.add(new BasicNameValuePair("sTrova", ""));
				generapost(action, nvps);
				specifico = erroredeleghe.getTextExtractor().toString();
				throw new TsException(eErrori.SENDERROR);
			}

			erroredeleghe = s.getElementById("ctl00_ContentPlaceHolder1_erroreDelegheEnpals");
			if (erroredeleghe != null && erroredeleghe.getAttributeValue("class") != null && !erroredeleghe.getAttributeValue("class").equals("hide")) {
				vi.videolog("Errore Delega Enpals");
				nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$btn_annulla", "Annulla  "));
				nvps.add(new BasicNameValuePair("sTrova", ""));
				generapost(action, nvps);
				specifico = erroredeleghe.getTextExtractor().toString();
				throw new TsException(eErrori.SENDERROR);
			}

			// If the period read from the confirmation page is missing or inconsistent, the upload
			// is cancelled before failing.
			int periodo = recuperaperiodo();
			if (periodo == -1) {
				vi.videolog("Periodo non coerente. Invio cancellazione fornitura.");
				nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$btn_annulla", "Annulla  "));
				nvps.add(new BasicNameValuePair("sTrova", ""));
				generapost(action, nvps);
				throw new TsException(eErrori.INVALIDPERIOD);
			}
			nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$btn_ok", "Conferma invio  "));
			nvps.add(new BasicNameValuePair("sTrova", ""));
			generapost(action, nvps);

			// The id is read from the page returned after confirming; at this point the file has
			// already been sent.
			long idinvio = recuperaidinvio();
			if (idinvio == -1) {
				vi.videolog("ATTENZIONE: ERRORE FATALE.");
				vi.videolog("FORNITURA INVIATA MA NON E' STATO POSSIBILE RECURERARE ID INVIO.");
				vi.videolog("CONTATTARE ASSISTENZA.");
				throw new TsException(eErrori.FATALSEND);
			}

			vi.videolog("ID Invio: " + idinvio);

			form = s.getElementById("aspnetForm");
			vi.videolog("Controllo conferma invio fornitura...");
			if (form == null) {
				throw new TsException(eErrori.NORICEZ02FOUND);
			}
			a = new ElementAttribute(form);
			if (!a.contains("action")) {
				throw new TsException(eErrori.NOFORMACTION02);
			}
			action = elaboraaction(a.getattr("action"));
			if (action == null) {
				throw new TsException(eErrori.INVALIDACTION02);
			}

			ff = new FormFields(form, "input", "hidden");
			hiddens.clear();
			hiddens.addAll(ff.getElementi());

			vi.videolog("Controllo elementi hidden...");
			nvps.clear();
			for (Element hidden : hiddens) {
				a = new ElementAttribute(hidden);
				if (a.contains("name") && a.contains("value")) {
					nvps.add(new BasicNameValuePair(a.getattr("name"), a.getattr("value")));
				}
			}

			// Presses the export button on the receipt page; the PDF is expected as a non-text
			// body in entity.
			nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$btnEsporta", "Esporta ricevuta  "));
			nvps.add(new BasicNameValuePair("sTrova", ""));

			String nomefile = "";

			// Failures in fetching the receipt are only printed: the send still counts as
			// successful and the record carries a blank file name.
			try {
				generapost(action, nvps);
				if (entity == null) {
					throw new TsException(eErrori.DOWNPDFERR);
				}
				// For id 4567 and period P the file is dirtemp/0000004567_PPPP_R1.PDF, with the
				// period padded to four digits.
				nomefile = rc.dirtemp + File.separator + String.format("%010d_%04d_R1.PDF", idinvio, periodo);
				if (!scrivifile(nomefile)) {
					throw new TsException(eErrori.WRITEPDF);
				}
			} catch (Throwable t) {
				nomefile = "";
				System.out.println("Errore in fase di recupero della ricevuta di invio.");
				t.printStackTrace();
			}

			ritorno = String.format("%-256s%010d%04d%-256s", elemento, idinvio, periodo, nomefile);
		} catch (TsException ts) {
			vi.videolog(ts.getMessage());
			// The error text from the page, when one was found, is passed with the exception so
			// the written error carries it.
			if (specifico != null) {
				err = new Gerrori(ts, getClass(), specifico.trim());
			} else {
				err = new Gerrori(ts, getClass());
			}
			err.scrivierrore(rc.esito);
			fatal = true;
		} catch (IOException io) {
			vi.videolog(io.getMessage());
			err = new Gerrori(io, getClass());
			err.scrivierrore(rc.esito);
			fatal = true;
		} catch (URISyntaxException ex) {
			vi.videolog(ex.getMessage());
			err = new Gerrori(ex, getClass());
			err.scrivierrore(rc.esito);
			fatal = true;
		}

		return ritorno;
	}

	private String elaboraaction(String action) {
		if (!action.startsWith("http")) {
			if (action.startsWith("/")) {
				action = targethost.toURI() + action;
			} else if (req.getURI() != null) {
				if (req.getURI().toString().lastIndexOf("/") > 0) {
					action = targethost.toURI() + req.getURI().toString().substring(0, req.getURI().toString().lastIndexOf("/")) + "/" + action;
				}
			} else {
				action = null;
			}
		}
		return action;
	}

	private int recuperaperiodo() {
		// Registers the extra tag types with the HTML parser before reading the period cells.
		MicrosoftTagTypes.register();
		PHPTagTypes.register();
		PHPTagTypes.PHP_SHORT.deregister(); // PHP short tags would otherwise override processing instructions
		MasonTagTypes.register();
		// Reads the period from header-row cells starting "PERIODO:" that split on "-" into
		// exactly two parts. "PERIODO: YYYY-MM" gives "PERIODO: YYYY" and "MM", and the digits
		// YYYY are kept. Values up to 2000 are ignored. All remaining cells must agree; two
		// different values return -1, as do no rows or no usable cell.
		List<Element> trs = s.getAllElementsByClass("trHeaderAziendaSecRic");
		String[] periodo;
		int iperiodo = -1;
		if (trs.isEmpty()) {
			return iperiodo;
		}
		for (Element trs1 : trs) {
			List<Element> tds = trs1.getAllElements("td");
			for (Element tds1 : tds) {
				System.out.println(tds1.getTextExtractor().toString());
				if (tds1.getTextExtractor() != null && tds1.getTextExtractor().toString().trim().startsWith("PERIODO:")) {
					periodo = tds1.getTextExtractor().toString().trim().split("-");
					if (periodo.length != 2) {
						continue;
					}
					periodo[0] = periodo[0].replaceAll("\\D+", "");
					try {
						if (Integer.parseInt(periodo[0]) <= 2000) {
							continue;
						}
						if (iperiodo == -1) {
							iperiodo = Integer.parseInt(periodo[0]);
							continue;
						}
						if (iperiodo == Integer.parseInt(periodo[0])) {
							continue;
						}
						return -1;
					} catch (Throwable t) {
						vi.videolog(t.getMessage());
					}
				}
			}
		}
		return iperiodo;
	}

	/**
	 * Reads the transmission id from the first label in the receipt block that starts with "ID
	 * Trasmissione:", keeping only its digits: "ID Trasmissione: 12.345" gives 12345. A missing
	 * block or label, or digits that do not parse as a long, give -1.
	 */
	private long recuperaidinvio() {
		long idinvio = -1;
		Element eidinvio = s.getElementById("ctl00_ContentPlaceHolder1_divSecRicevuta");
		if (eidinvio == null) {
			return -1;
		}
		List<Element> labels = eidinvio.getAllElements("label");
		if (labels == null) {
			return -1;
		}
		for (Element label : labels) {
			TextExtractor l = label.getTextExtractor();
			if (l == null || !(l.toString().startsWith("ID Trasmissione:"))) {
				continue;
			}
			try {
				idinvio = Long.parseLong(l.toString().replaceAll("\\D+", "").trim());
			} catch (Throwable t) {
				idinvio = -1;
				vi.videolog(t.getMessage());
			}
			break;
		}
		return idinvio;
	}

	//quale rappresenta cosa fare al termine della richiesta.
	//0 = fare lo spoll vero e proprio (giro completo)
	//1 = fare il refresh (aggiornamento)
	public List inizializzaricerca(String anno, String mese, String pratica, String[] hidden, int quale) {
		// Mode 0 or 2 reloads the search page; any other mode reuses the page already in s. Any
		// failure in the load or the search post is logged and the process exits with status 0.
		// The returned list carries the page-state fields, plus the search fields in mode 0 or
		// just sTrova in mode 1, for later postbacks such as recuperaricevuta.
		fatal = false;
		List<NameValuePair> nvps = new ArrayList<>();
		try {
			if (quale == 0 || quale == 2) {
				generaget(mainfind);
			}
		} catch (Throwable t) {
			vi.videolog(t.getMessage());
			err = new Gerrori(t, getClass());
			err.scrivierrore(rc.esito);
			fatal = true;
			System.exit(0);
		}

		//recupero i dati hidden da fare ripostare
		Map mhidden = recuperahidden(hidden);

		// One pair per requested hidden field; a field missing from the page is sent with an empty
		// value.
		for (int k = 0; k < mhidden.size(); k++) {
			if (mhidden.get(hidden[k]) != null) {
				nvps.add(new BasicNameValuePair(hidden[k], mhidden.get(hidden[k]).toString()));
			} else {
				nvps.add(new BasicNameValuePair(hidden[k], ""));
			}
		}
		switch (quale) {
			case 0:
				// The .x/.y pair imitates a click at (1,1) on the search image button, which is
				// how the form marks which button was pressed.
				nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$pbCerca.x", "1"));
				nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$pbCerca.y", "1"));
				nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$ddAnno", anno));
				nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$ddMese", mese));
				nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$txtProgressivo", pratica));
				nvps.add(new BasicNameValuePair("sTrova", ""));
				try {
					generapost(mainfind, nvps);
				} catch (Throwable t) {
					vi.videolog(t.getMessage());
					err = new Gerrori(t, getClass());
					err.scrivierrore(rc.esito);
					fatal = true;
					System.exit(0);
				}

				break;
			case 1:
				nvps.add(new BasicNameValuePair("sTrova", ""));
				break;
		}


		return nvps;


	}

	/**
	 * Maps each id to the value attribute of the element with that id, or to null when the page
	 * lacks it; the TreeMap keeps one entry per distinct id.
	 */
	public Map recuperahidden(String[] hidden) {
		Map mhidden = new TreeMap();
		for (int k = 0; k < hidden.length; k++) {
			if (s.getElementById(hidden[k]) != null) {
				mhidden.put(hidden[k], s.getElementById(hidden[k]).getAttributeValue("value"));
			} else {
				mhidden.put(hidden[k], null);
			}
		}
		return mhidden;
	}

	/**
	 * Reads the transmissions grid from the current page into one map per row that has exactly six
	 * td cells. Mode 0 keeps ID, date, status and flags for receipt 1 and 2. Mode 1 also keeps the
	 * post URL and the image-button names for receipts 1 to 3. Other modes, or a missing grid,
	 * form or action, give an empty list.
	 */
	public List recuperarighe(int quale) {
		List<Map> ritorno = new ArrayList<Map>();
		Element tabella = null;
		if (quale == 0 || quale == 1) {
			tabella = s.getElementById("ctl00_ContentPlaceHolder1_gridTrasmissioni");
		}
		if (tabella == null) {
			return ritorno;
		}
		Element form = s.getElementById("aspnetForm");
		if (form == null) {
			return ritorno;
		}
		String azione = form.getAttributeValue("action");
		if (azione.equals("")) {
			return ritorno;
		}
		List<Element> righe = tabella.getAllElements("tr");
		List<Element> colonne;
		List<Element> input = new ArrayList<>();
		boolean trovato = false;
		String imgpost = new String();
		for (Element riga : righe) {
			colonne = riga.getAllElements("td");
			if (colonne.size() == 0 || colonne.size() != 6) {
				continue;
			}
			Map tracciato = new TreeMap();
			switch (quale) {
				case 0:
					tracciato.put("ID", colonne.get(0).getTextExtractor().toString());
					//R1
					input = colonne.get(1).getAllElements("input");
					trovato = false;
					if (!input.isEmpty()) {
						trovato = true;
					}

					// R1 is true when the second column holds an input, and R2 is true unless the
					// status text starts with "In ela".
					tracciato.put("R1", trovato);
					tracciato.put("DATARIC", colonne.get(2).getTextExtractor().toString());
					String inelabc = colonne.get(3).getTextExtractor().toString().trim();
					tracciato.put("STATO", inelabc);
					trovato = false;
					if (!inelabc.startsWith("In ela")) {
						trovato = true;
					}
					tracciato.put("R2", trovato);

					break;
				case 1:
					// The form action is appended to basefind, so a relative action such as
					// "frmRisultati.aspx" gives the full post URL.
					tracciato.put("AZIONE", basefind + azione);
					tracciato.put("ID", colonne.get(0).getTextExtractor().toString());
					tracciato.put("DATA", colonne.get(2).getTextExtractor().toString().trim());
					input = colonne.get(1).getAllElements("input");
					trovato = false;
					imgpost = "";
					if (!input.isEmpty()) {
						trovato = true;
						imgpost = input.get(0).getAttributeValue("name");
					}

					tracciato.put("R1", trovato);
					tracciato.put("R1POST", imgpost);
					trovato = false;
					imgpost = "";
					String inelab = colonne.get(3).getTextExtractor().toString().trim();
					if (!inelab.startsWith("In ela")) {
						// The receipt 2 button is read from the sixth column and the receipt 3
						// button from the fifth, and only when the row is not still being
						// processed; otherwise the name stays empty.
						input = colonne.get(5).getAllElements("input");
						if (!input.isEmpty()) {
							trovato = true;
							imgpost = input.get(0).getAttributeValue("name");
						}
					}
					tracciato.put("R2", trovato);
					tracciato.put("R2POST", imgpost);
					trovato = false;
					imgpost = "";
					if (!inelab.startsWith("In ela")) {
						input = colonne.get(4).getAllElements("input");
						if (!input.isEmpty()) {
							trovato = true;
							imgpost = input.get(0).getAttributeValue("name");
						}
					}
					tracciato.put("R3", trovato);
					tracciato.put("R3POST", imgpost);
					break;
			}

			ritorno.add(tracciato);
		}
		return ritorno;
	}

	/**
	 * Presses the image button entita, appending its .x/.y pair to the caller's list, which keeps
	 * them after return. It posts to url and saves the reply as rc.dirtemp/nomefile. It returns
	 * true only for status 200, content type exactly application/pdf and a successful write. A
	 * failure of the post itself logs and exits the process.
	 */
	public boolean recuperaricevuta(List nvps, String entita, String nomefile, String url) {
		nvps.add(new BasicNameValuePair(entita + ".x", "1"));
		nvps.add(new BasicNameValuePair(entita + ".y", "1"));

		try {
			generapost(url, nvps);
		} catch (Throwable t) {
			vi.videolog(t.getMessage());
			err = new Gerrori(t, getClass());
			err.scrivierrore(rc.esito);
			fatal = true;
			System.exit(0);
		}
		if (response.getStatusLine().getStatusCode() == 200) {
			if (ct.equals("application/pdf")) {
				try {
					if (!scrivifile(rc.dirtemp + FS + nomefile)) {
						return false;
					}
				} catch (Throwable t) {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Fetches, for each transmission id, its status and second receipt through the JSON API. It
	 * returns one RecordAcbl per id, in input order, holding the saved file names and any remote
	 * or internal error. An error for one id is stored in its record as internal error 90, and the
	 * loop goes on to the next id.
	 */
	public List<RecordAcbl> newRecuperaRicevuta(List<Long> protocolli) {
		TrasmissioneRequest tr;
		TrasmissioneResponse eer;
		TrasmissioneData td;
		RichiestaPDF rpdf;
		List<RecordAcbl> ritorno = new ArrayList<>();

		try {


			vi.videolog("Recupero Token per richieste api");
			// The console page is loaded first so that its response sets the XSRF cookie, which
			// elaboraentity turns into the header needed by the API posts; the body is then
			// drained.
			generaget(newmainfind);

			if (entity != null) {
				entity.consumeContent();
			}

			for (Long l : protocolli) {
				vi.videolog("Richiesta ricevuta per protocollo " + String.valueOf(l));
				RecordAcbl ra = new RecordAcbl();
				ra.setProtocollo(l);
				tr = new TrasmissioneRequest();
				tr.setIdTrasmissione(l);

				try {

					generapostJson(ricercaRicevute, TrasmissioneRequest.class, tr);

					if (entity == null) {
						throw new Exception("Risposta non valida in fase di ricerca trasmissione");
					}

					vi.videolog("Deserializzazione risposta");
					// The reply's "result" member is deserialized; EntityUtils.toString consumes
					// the stream, so entity cannot be read again afterwards.
					eer = gson.fromJson(JsonParser.parseString(EntityUtils.toString(entity)).getAsJsonObject().get("result"), TrasmissioneResponse.class);
					String jsonFname = Paths.get(rc.dirtemp, String.valueOf(l) + ".json").toString();

					try {
						// A failure writing the .json copy is only printed; the file name is
						// recorded only after the writer has closed without error.
						try (FileWriter fw = new FileWriter(jsonFname)) {
							vi.videolog("Scrittura file json");
							gson.toJson(eer, TrasmissioneResponse.class, fw);
							ra.setFileJson(String.valueOf(l) + ".json");
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}

					vi.videolog("Decodifica esito");
					if (eer.getEsito() != null) {
						if (eer.getEsito() == null || eer.getEsito().getSeverita() == null) {
							throw new Exception("Impossibile recuperare stato della richiesta");
						}
						ra.setInpsErrorDesc(eer.getEsito().getDescrizione());
						ra.setInpsError(eer.getEsito().getSeverita());
						// A non-zero severity with details makes the first detail's severity and
						// description replace the summary ones.
						if (eer.getEsito().getSeverita().compareTo(0L) != 0) {
							if (eer.getEsito().getDettaglio() != null && eer.getEsito().getDettaglio().size() > 0) {
								ra.setInpsError(eer.getEsito().getDettaglio().get(0).getSeverita());
								ra.setInpsErrorDesc(eer.getEsito().getDettaglio().get(0).getDescrizione());
							}
						}
					}
					// A PDF is requested only when the search returned at least one data item, and
					// only the first item is used.
					if (eer.getData() != null && eer.getData().size() > 0) {
						td = eer.getData().get(0);
						rpdf = new RichiestaPDF(td);
						vi.videolog("Richiesta ricevuta PDF");
						generapostJson(scaricaRicevuta, RichiestaPDF.class, rpdf);
						// A download counts as a file only with a body and a Content-Disposition
						// name. A JSON body instead is decoded as the error result; anything else
						// is drained and reported as an error.
						if (entity == null || cdfn == null) {
							vi.videolog("Rilevato errore");
							if (entity != null && ct.startsWith("application/json")) {
								try {
									vi.videolog("Decodifica errore richiesta pdf");
									eer = gson.fromJson(JsonParser.parseString(EntityUtils.toString(entity)).getAsJsonObject().get("result"), TrasmissioneResponse.class);
									ra.setInpsError(eer.getEsito().getSeverita());
									ra.setInpsErrorDesc(eer.getEsito().getDescrizione());

								} catch (Throwable t) {
									ra.setInternalError(90);
									ra.setInternalErrorDesc(t.getMessage());
								}
							} else {
								if (entity != null) {
									entity.consumeContent();
								}
								throw new Exception("Impossibile recuperare pdf ricevuta. Content Disposition Filename nullo");

							}
						} else {
							vi.videolog("Scrittura file ricevuta");
							// The file is written to dirtemp as id_R2.PDF, and only that name is
							// stored in the record.
							if (!scrivifile(Paths.get(rc.dirtemp, String.valueOf(l) + "_R2.PDF").toString())) {
								throw new Exception("Impossibile scrivere pdf ricevuta");
							}
							ra.setFilePdf(String.valueOf(l) + "_R2.PDF");
						}
					}

				} catch (Throwable t) {
					ra.setInternalError(90);
					ra.setInternalErrorDesc(t.getMessage());
				}
				ritorno.add(ra);
			}


		} catch (Throwable t) {
			vi.videolog(t.getMessage());
			err = new Gerrori(t, getClass());
			err.scrivierrore(rc.esito);
			fatal = true;
			System.exit(0);
		}
		return ritorno;
	}
}
