/*
 * Stand-in of the INPS portal (serviziweb2.inps.it for the login, servizi2.inps.it for the services),
 * which cannot be reached here. It listens on 127.0.0.1:PORT as an HTTP proxy: every CONNECT tunnel
 * reaches its own HTTPS server, whose certificate (made with keytool in target/portale.jks) names both
 * hosts and localhost. The programs reach it with PROXY=127.0.0.1:PORT and
 * -Djavax.net.ssl.trustStore=target/portale.jks.
 *
 * java -cp "target/test-classes:target/classes:target/lib/*" portale.Portale PORT USER PASSWORD [PROFILI=A,B,...] [CAPTCHA]
 */
package portale;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Portale {

	public static final String KEYSTORE = "target/portale.jks";
	private static final char[] CHIAVE = "portale".toCharArray();
	private static final String MANAGER = "cefmanager-1.jar";
	private static final String NASCOSTI = "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"dDwtMTA4MDg=\"/>"
			+ "<input type=\"hidden\" name=\"__VIEWSTATEGENERATOR\" id=\"__VIEWSTATEGENERATOR\" value=\"CA0B0334\"/>"
			+ "<input type=\"hidden\" name=\"__EVENTVALIDATION\" id=\"__EVENTVALIDATION\" value=\"wEWAgKM54rGBg==\"/>";

	private final String utente;
	private final String password;
	private final List<String> profili;
	private final boolean captcha;
	private final Random caso = new Random();
	private byte[] manager;

	// the account: its open session and whether it has read the notice
	private String sessione;
	private boolean informativaLetta;
	// the login in progress (cookie PASSIWEB)
	private String accesso;
	private boolean spid;
	private String profilo;
	private String codice;
	private boolean captchaOk;
	private String tokenSpid;
	// the transmissions
	private final List<Trasmissione> trasmissioni = new ArrayList<>();
	private Trasmissione inAttesa;
	private Trasmissione ultima;
	// the ids go past the 32-bit maximum, as 10-digit ids do
	private long prossimoId = 2147483647L;
	private String xsrf;

	static class Trasmissione {
		long id;
		String file;
		String periodo;
		String data = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		String stato = "Elaborata";
	}

	public Portale(String utente, String password, List<String> profili, boolean captcha) {
		this.utente = utente;
		this.password = password;
		this.profili = profili;
		this.captcha = captcha;
	}

	public static void main(String[] args) throws Exception {
		List<String> profili = Arrays.asList("AZIENDA");
		boolean captcha = false;
		for (int i = 3; i < args.length; i++) {
			if (args[i].startsWith("PROFILI=")) {
				profili = Arrays.asList(args[i].substring(8).split(","));
			}
			captcha |= args[i].equals("CAPTCHA");
		}
		new Portale(args[1], args[2], profili, captcha).avvia(Integer.parseInt(args[0]));
		System.out.println("Portale in ascolto su 127.0.0.1:" + args[0] + ", trustStore " + KEYSTORE);
	}

	/**
	 * Starts the HTTPS server and the proxy on 127.0.0.1:porta (0 takes a free port); gives the proxy's port.
	 */
	public int avvia(int porta) throws Exception {
		if (!new File(KEYSTORE).exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "portale",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=serviziweb2.inps.it",
					"-ext", "SAN=dns:serviziweb2.inps.it,dns:servizi2.inps.it,dns:localhost", "-storetype", "JKS",
					"-keystore", KEYSTORE, "-storepass", "portale", "-keypass", "portale")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		}
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, CHIAVE);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, CHIAVE);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		https.createContext("/", this::gestisci);
		https.start();

		// the browser manager of the repository: a jar of the stand-in's own Manager class
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream jos = new JarOutputStream(jar);
				InputStream classe = Portale.class.getResourceAsStream("/com/teamsystem/spid/cefmanager/Manager.class")) {
			jos.putNextEntry(new JarEntry("com/teamsystem/spid/cefmanager/Manager.class"));
			classe.transferTo(jos);
		}
		manager = jar.toByteArray();

		ServerSocket proxy = new ServerSocket(porta, 50, InetAddress.getLoopbackAddress());
		Thread ascolto = new Thread(() -> {
			while (true) {
				try {
					Socket client = proxy.accept();
					new Thread(() -> tunnel(client, https.getAddress().getPort())).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		ascolto.setDaemon(true);
		ascolto.start();
		return proxy.getLocalPort();
	}

	private static void tunnel(Socket client, int portaHttps) {
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			String richiesta = riga(in);
			while (!riga(in).isEmpty()) {
			}
			if (!richiesta.startsWith("CONNECT ")) {
				out.write("HTTP/1.1 501 Not Implemented\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(ISO_8859_1));
				client.close();
				return;
			}
			Socket server = new Socket(InetAddress.getLoopbackAddress(), portaHttps);
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
			new Thread(() -> copia(server, client)).start();
			copia(client, server);
		} catch (IOException e) {
			try {
				client.close();
			} catch (IOException ignorata) {
			}
		}
	}

	private static void copia(Socket da, Socket a) {
		try {
			da.getInputStream().transferTo(a.getOutputStream());
		} catch (IOException e) {
			// the other side closed
		}
		try {
			da.close();
			a.close();
		} catch (IOException e) {
		}
	}

	private static String riga(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	private void gestisci(HttpExchange ex) throws IOException {
		try {
			byte[] corpo = ex.getRequestBody().readAllBytes();
			String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> campi = new LinkedHashMap<>();
			leggicampi(ex.getRequestURI().getRawQuery(), campi);
			if (tipo.startsWith("application/x-www-form-urlencoded")) {
				leggicampi(new String(corpo, ISO_8859_1), campi);
			}
			String path = ex.getRequestURI().getPath();
			System.out.println("Portale: " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path);
			if (path.startsWith("/PassiWeb/")) {
				passiweb(ex, path.substring(10), campi);
			} else if (path.startsWith("/cefmanager/")) {
				repository(ex, path.substring(12));
			} else if (!autorizzato(ex)) {
				pagina(ex, 403, "<p>Sessione non valida</p>");
			} else if (path.equals("/servizi/uploader/InvioIndividuale.aspx")) {
				invio(ex, tipo, corpo, campi);
			} else if (path.equals("/servizi/UniEmensConsultazione/frmMenu.aspx")) {
				consultazione(ex, campi);
			} else if (path.startsWith("/servizi/newconsoleinternet")) {
				console(ex, path.substring(27), corpo);
			} else {
				pagina(ex, 404, "<p>Pagina non trovata</p>");
			}
		} catch (Exception e) {
			e.printStackTrace();
			pagina(ex, 500, "<p>Errore interno</p>");
		}
	}

	private static void leggicampi(String testo, Map<String, String> campi) {
		if (testo == null || testo.isEmpty()) {
			return;
		}
		for (String coppia : testo.split("&")) {
			String[] kv = coppia.split("=", 2);
			campi.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
	}

	private static String cookie(HttpExchange ex, String nome) {
		for (String intestazione : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String c : intestazione.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv[0].equals(nome) && kv.length > 1) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private static void rispondi(HttpExchange ex, int stato, String tipo, byte[] corpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(stato, corpo.length == 0 ? -1 : corpo.length);
		ex.getResponseBody().write(corpo);
		ex.close();
	}

	private static void pagina(HttpExchange ex, int stato, String corpo) throws IOException {
		rispondi(ex, stato, "text/html; charset=ISO-8859-1", ("<html><body>" + corpo + "</body></html>").getBytes(ISO_8859_1));
	}

	// ---- login: serviziweb2.inps.it/PassiWeb/

	private void passiweb(HttpExchange ex, String pagina, Map<String, String> campi) throws IOException {
		if (pagina.equals("jsp/login.jsp")) {
			login(ex, "");
		} else if (pagina.equals("CheckLogin")) {
			if (utente.equals(campi.get("utente")) && password.equals(campi.get("password"))) {
				nuovoaccesso(ex, false);
			} else {
				login(ex, "Codice fiscale o password errati");
			}
		} else if (pagina.equals("jsp/spid/loginSPID.jsp")) {
			tokenSpid = UUID.randomUUID().toString();
			pagina(ex, 200, "<h1>Accesso con SPID</h1><form id=\"spid\" method=\"post\" action=\"/PassiWeb/spid/CheckSPID\">"
					+ "<input type=\"hidden\" name=\"token\" value=\"" + tokenSpid + "\"/></form>");
		} else if (pagina.equals("spid/CheckSPID")) {
			if (tokenSpid != null && tokenSpid.equals(campi.get("token"))) {
				tokenSpid = null;
				nuovoaccesso(ex, true);
			} else {
				login(ex, "Accesso SPID non valido");
			}
		} else if (pagina.equals("jsp/logout.jsp")) {
			if (autorizzato(ex)) {
				sessione = null;
			}
			pagina(ex, 200, "<p>Disconnessione eseguita</p>");
		} else if (accesso == null || !accesso.equals(cookie(ex, "PASSIWEB"))) {
			login(ex, "Accesso scaduto");
		} else if (pagina.equals("Prosegui")) {
			sessione = null;
			passo(ex);
		} else if (pagina.equals("CheckLetturaInformativa")) {
			informativaLetta = true;
			passo(ex);
		} else if (pagina.equals("SceltaProfilo")) {
			if (!profili.contains(campi.get("codiceente"))) {
				login(ex, "Profilo non abilitato");
				return;
			}
			profilo = campi.get("codiceente");
			passo(ex);
		} else if (pagina.equals("captcha")) {
			codice = "";
			for (int i = 0; i < 5; i++) {
				codice += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(caso.nextInt(32));
			}
			rispondi(ex, 200, "image/png", immagine(codice));
		} else if (pagina.equals("switchprofile")) {
			paginacaptcha(ex, "");
		} else if (pagina.equals("CheckCaptcha")) {
			captchaOk = codice != null && codice.equalsIgnoreCase(campi.get("captcha"));
			codice = null;
			if (captchaOk) {
				passo(ex);
			} else {
				paginacaptcha(ex, "<p>Codice errato</p>");
			}
		} else {
			pagina(ex, 404, "<p>Pagina non trovata</p>");
		}
	}

	private void login(HttpExchange ex, String errore) throws IOException {
		pagina(ex, 200, "<p class=\"errore\">" + errore + "</p><form id=\"page\" method=\"post\" action=\"/PassiWeb/CheckLogin\">"
				+ "<input type=\"hidden\" name=\"S\" value=\"S\"/><input type=\"hidden\" name=\"srcPortal\" value=\"null\"/>"
				+ "Codice fiscale <input type=\"text\" name=\"utente\"/> Password <input type=\"password\" name=\"password\"/></form>");
	}

	private void nuovoaccesso(HttpExchange ex, boolean conSpid) throws IOException {
		accesso = UUID.randomUUID().toString();
		spid = conSpid;
		profilo = null;
		captchaOk = false;
		ex.getResponseHeaders().add("Set-Cookie", "PASSIWEB=" + accesso + "; Path=/PassiWeb");
		if (sessione != null) {
			pagina(ex, 200, "<div id=\"logout_contenitorePrincipale\"><p>Risulta una sessione aperta.</p>"
					+ "<a href=\"https://serviziweb2.inps.it/PassiWeb/Prosegui\">Prosegui per il servizio richiesto</a></div>");
		} else {
			passo(ex);
		}
	}

	/**
	 * The next step of the login in progress: notice, profile, captcha, then the session.
	 */
	private void passo(HttpExchange ex) throws IOException {
		if (!informativaLetta) {
			pagina(ex, 200, "<p>Informativa sul trattamento dei dati personali</p><form method=\"post\" action=\"/PassiWeb/CheckLetturaInformativa\">"
					+ "<input type=\"hidden\" name=\"letta\" value=\"S\"/></form>");
		} else if (profilo == null) {
			String scelta = "<input type=\"hidden\" name=\"codiceente\" value=\"" + profili.get(0) + "\"/>";
			if (profili.size() > 1) {
				scelta = "";
				for (String p : profili) {
					scelta += "<input type=\"radio\" name=\"codiceente\" value=\"" + p + "\"/>" + p;
				}
				scelta += "<input type=\"radio\" name=\"codiceente\" value=\"CITTADINO\"/>Cittadino";
			}
			pagina(ex, 200, "<form id=\"sceltaProfilo\" method=\"post\" action=\"/PassiWeb/SceltaProfilo\">"
					+ "<input type=\"hidden\" name=\"S\" value=\"S\"/>" + scelta + "</form>");
		} else if (captcha && !captchaOk) {
			paginacaptcha(ex, "");
		} else {
			sessione = UUID.randomUUID().toString();
			accesso = null;
			ex.getResponseHeaders().add("Set-Cookie", (spid ? "newSCCSPS=" : "newSCCS=") + sessione + "; Domain=.inps.it; Path=/");
			pagina(ex, 200, "<p>Benvenuto " + utente + ", profilo " + profilo + "</p>");
		}
	}

	private void paginacaptcha(HttpExchange ex, String errore) throws IOException {
		long ora = System.currentTimeMillis();
		pagina(ex, 200, errore + "<form id=\"sceltaProfilo\" method=\"post\" action=\"/PassiWeb/CheckCaptcha\">"
				+ "<input type=\"hidden\" name=\"codiceente\" value=\"" + profilo + "\"/>"
				+ "<img src=\"/PassiWeb/captcha?time=" + ora + "\"/><a href=\"/PassiWeb/switchprofile?time=" + ora + "\">Nuovo codice</a>"
				+ "<input type=\"text\" name=\"captcha\"/></form>");
	}

	private byte[] immagine(String testo) throws IOException {
		BufferedImage img = new BufferedImage(180, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 180, 60);
		g.setColor(Color.GRAY);
		for (int i = 0; i < 8; i++) {
			g.drawLine(caso.nextInt(180), caso.nextInt(60), caso.nextInt(180), caso.nextInt(60));
		}
		g.setColor(Color.DARK_GRAY);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 34));
		g.drawString(testo, 22, 42);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return png.toByteArray();
	}

	private boolean autorizzato(HttpExchange ex) {
		return sessione != null && (sessione.equals(cookie(ex, "newSCCS")) || sessione.equals(cookie(ex, "newSCCSPS")));
	}

	private void repository(HttpExchange ex, String nome) throws IOException {
		if (nome.equals("cefmanagerversion.txt")) {
			rispondi(ex, 200, "text/plain", MANAGER.getBytes(ISO_8859_1));
		} else if (nome.equals(MANAGER)) {
			rispondi(ex, 200, "application/java-archive", manager);
		} else {
			pagina(ex, 404, "<p>Non trovato</p>");
		}
	}

	// ---- upload: servizi2.inps.it/servizi/uploader/InvioIndividuale.aspx

	private void invio(HttpExchange ex, String tipo, byte[] corpo, Map<String, String> campi) throws Exception {
		String form = "<form id=\"aspnetForm\" method=\"post\" action=\"InvioIndividuale.aspx?S=S\" enctype=\"multipart/form-data\">" + NASCOSTI;
		if (tipo.startsWith("multipart/form-data")) {
			String[] file = parti(tipo, corpo).get("ctl00$ContentPlaceHolder1$FileUpload1");
			List<String> periodi = new ArrayList<>();
			String errore = "Nessun file ricevuto";
			if (file != null) {
				try {
					NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(file[1].getBytes(ISO_8859_1))).getElementsByTagName("AnnoMeseDenuncia");
					for (int i = 0; i < nl.getLength(); i++) {
						periodi.add(nl.item(i).getTextContent().trim());
					}
					errore = "Il file non contiene alcun periodo (AnnoMeseDenuncia)";
				} catch (Exception e) {
					errore = "File non valido: " + e.getMessage();
				}
			}
			if (periodi.isEmpty()) {
				pagina(ex, 200, form + "<span id=\"ctl00_ContentPlaceHolder1_lblError\">" + errore + "</span></form>");
				return;
			}
			inAttesa = new Trasmissione();
			inAttesa.file = file[0];
			inAttesa.periodo = String.join(", ", periodi);
			String righe = "";
			for (String p : periodi) {
				righe += "<tr class=\"trHeaderAziendaSecRic\"><td>PERIODO: " + p + "</td></tr>";
			}
			pagina(ex, 200, form.replace(" enctype=\"multipart/form-data\"", "")
					+ "<span id=\"ctl00_ContentPlaceHolder1_erroreFile\" class=\"hide\"></span>"
					+ "<span id=\"ctl00_ContentPlaceHolder1_erroreDeleghe\" class=\"hide\"></span>"
					+ "<span id=\"ctl00_ContentPlaceHolder1_erroreDelegheEnpals\" class=\"hide\"></span>"
					+ "<table>" + righe + "</table></form>");
		} else if (campi.containsKey("ctl00$ContentPlaceHolder1$btn_ok") && inAttesa != null) {
			inAttesa.id = prossimoId++;
			trasmissioni.add(inAttesa);
			ultima = inAttesa;
			inAttesa = null;
			pagina(ex, 200, form + "<div id=\"ctl00_ContentPlaceHolder1_divSecRicevuta\"><label>ID Trasmissione: " + ultima.id + "</label></div></form>");
		} else if (campi.containsKey("ctl00$ContentPlaceHolder1$btnEsporta") && ultima != null) {
			rispondi(ex, 200, "application/pdf", ricevuta(ultima, "R1"));
		} else {
			inAttesa = null;
			pagina(ex, 200, form + "<input type=\"file\" name=\"ctl00$ContentPlaceHolder1$FileUpload1\"/></form>");
		}
	}

	/**
	 * The parts of a multipart body by name: {file name, content}.
	 */
	private static Map<String, String[]> parti(String tipo, byte[] corpo) {
		Map<String, String[]> parti = new LinkedHashMap<>();
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(tipo);
		String confine = "--" + (b.find() ? b.group(1) : "");
		for (String parte : new String(corpo, ISO_8859_1).split(Pattern.quote(confine))) {
			int fine = parte.indexOf("\r\n\r\n");
			Matcher nome = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(parte);
			if (fine < 0 || !nome.find()) {
				continue;
			}
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(parte.substring(0, fine));
			parti.put(nome.group(1), new String[] {file.find() ? file.group(1) : null, parte.substring(fine + 4, parte.length() - 2)});
		}
		return parti;
	}

	private static byte[] ricevuta(Trasmissione t, String tipo) {
		return pdf("Ricevuta " + tipo + " - ID Trasmissione: " + t.id, "File: " + t.file, "Periodo: " + t.periodo,
				"Ricevuta il " + t.data + ", stato " + t.stato);
	}

	/**
	 * A one-page PDF with the given lines.
	 */
	private static byte[] pdf(String... righe) {
		StringBuilder testo = new StringBuilder("BT /F1 12 Tf 50 800 Td 18 TL");
		for (String r : righe) {
			testo.append(" (").append(r.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
		}
		testo.append(" ET");
		String[] oggetti = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
			"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
			"<< /Length " + testo.length() + " >>\nstream\n" + testo + "\nendstream"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < oggetti.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(oggetti[i]).append("\nendobj\n");
		}
		int inizio = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(inizio).append("\n%%EOF\n");
		return pdf.toString().getBytes(ISO_8859_1);
	}

	private Trasmissione trova(String id) {
		if (!id.matches("\\d{1,18}")) {
			return null;
		}
		for (Trasmissione t : trasmissioni) {
			if (Long.parseLong(id) == t.id) {
				return t;
			}
		}
		return null;
	}

	// ---- older consultation: servizi2.inps.it/servizi/UniEmensConsultazione/frmMenu.aspx

	private void consultazione(HttpExchange ex, Map<String, String> campi) throws IOException {
		String pulsante = null;
		for (String nome : campi.keySet()) {
			if (nome.endsWith(".x")) {
				pulsante = nome;
			}
		}
		Matcher m = Pattern.compile("img(R\\d)_(\\d+)\\.x$").matcher(String.valueOf(pulsante));
		Trasmissione scelta = m.find() ? trova(m.group(2)) : null;
		if (scelta != null) {
			rispondi(ex, 200, "application/pdf", ricevuta(scelta, m.group(1)));
			return;
		}
		String tabella = "";
		if ("ctl00$ContentPlaceHolder1$pbCerca.x".equals(pulsante)) {
			String id = campi.getOrDefault("ctl00$ContentPlaceHolder1$txtProgressivo", "");
			String anno = campi.getOrDefault("ctl00$ContentPlaceHolder1$ddAnno", "");
			Trasmissione cercata = trova(id);
			String b = "<input type=\"image\" src=\"pdf.gif\" name=\"ctl00$ContentPlaceHolder1$gridTrasmissioni$ctl02$img";
			tabella = "<table id=\"ctl00_ContentPlaceHolder1_gridTrasmissioni\"><tr><th>Progressivo</th><th>Ricevuta invio</th>"
					+ "<th>Data ricezione</th><th>Stato</th><th>Documento</th><th>Ricevuta elaborazione</th></tr>";
			for (Trasmissione t : trasmissioni) {
				if (id.isEmpty() ? t.periodo.startsWith(anno) : t == cercata) {
					boolean elaborata = !t.stato.startsWith("In ela");
					tabella += "<tr><td>" + t.id + "</td><td>" + b + "R1_" + t.id + "\"/></td><td>" + t.data + "</td><td>" + t.stato
							+ "</td><td>" + (elaborata ? b + "R3_" + t.id + "\"/>" : "") + "</td><td>" + (elaborata ? b + "R2_" + t.id + "\"/>" : "")
							+ "</td></tr>";
				}
			}
			tabella += "</table>";
		}
		pagina(ex, 200, "<form id=\"aspnetForm\" method=\"post\" action=\"frmMenu.aspx?S=S\">" + NASCOSTI
				+ "<input type=\"text\" name=\"ctl00$ContentPlaceHolder1$txtProgressivo\"/>"
				+ "<input type=\"image\" src=\"cerca.gif\" name=\"ctl00$ContentPlaceHolder1$pbCerca\"/>" + tabella + "</form>");
	}

	// ---- JSON API: servizi2.inps.it/servizi/newconsoleinternet

	private void console(HttpExchange ex, String api, byte[] corpo) throws IOException {
		if (api.isEmpty()) {
			xsrf = UUID.randomUUID().toString();
			ex.getResponseHeaders().add("Set-Cookie", "XSRF-TOKEN=" + xsrf + "; Path=/");
			pagina(ex, 200, "<p>Console internet</p>");
			return;
		}
		if (xsrf == null || !xsrf.equals(ex.getRequestHeaders().getFirst("X-XSRF-TOKEN"))) {
			rispondi(ex, 403, "application/json", "{\"errore\":\"XSRF-TOKEN non valido\"}".getBytes(UTF_8));
			return;
		}
		JsonObject richiesta = JsonParser.parseString(new String(corpo, UTF_8)).getAsJsonObject();
		Trasmissione t = richiesta.has("idTrasmissione") ? trova(richiesta.get("idTrasmissione").getAsString()) : null;
		String errore = t == null ? "Trasmissione " + richiesta.get("idTrasmissione") + " non trovata" : null;
		if (api.equals("/api/trasmissioni/scaricaRicevuteTrasmissioni") && t != null) {
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + t.id + "_R2.pdf\"");
			rispondi(ex, 200, "application/pdf", ricevuta(t, "R2"));
			return;
		}
		JsonArray data = new JsonArray();
		if (api.equals("/api/trasmissioni/ricercaTrasmissionePerId") && t != null) {
			JsonObject riga = new JsonObject();
			riga.addProperty("idTrasmissione", t.id);
			riga.addProperty("dataRicezione", t.data);
			riga.addProperty("cfMittente", utente);
			riga.addProperty("statoInt", 5);
			riga.addProperty("stato", t.stato);
			riga.addProperty("origine", "WEB");
			riga.addProperty("gestioni", 0);
			riga.addProperty("presenzaPDF", 1);
			riga.addProperty("isEmens", false);
			riga.addProperty("tutte", false);
			data.add(riga);
		}
		JsonObject esito = new JsonObject();
		esito.add("sessionId", JsonNull.INSTANCE);
		esito.addProperty("codice", errore == null ? "00000" : "00001");
		esito.addProperty("severita", errore == null ? 0 : 2);
		esito.addProperty("descrizione", errore == null ? "Recuperate 1 trasmissioni" : "Richiesta non eseguita");
		JsonArray dettaglio = new JsonArray();
		if (errore != null) {
			JsonObject d = new JsonObject();
			d.addProperty("codice", "E0001");
			d.addProperty("severita", 2);
			d.addProperty("descrizione", errore);
			dettaglio.add(d);
		}
		esito.add("dettaglio", dettaglio);
		JsonObject result = new JsonObject();
		result.add("data", data);
		result.add("esito", esito);
		JsonObject risposta = new JsonObject();
		risposta.add("result", result);
		risposta.addProperty("correlationId", UUID.randomUUID().toString());
		rispondi(ex, 200, "application/json", new Gson().toJson(risposta).getBytes(UTF_8));
	}
}
