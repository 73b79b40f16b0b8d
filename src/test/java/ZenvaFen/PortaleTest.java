/*
 * Integration tests that start a Portale on a free loopback port and run each program class in a
 * separate JVM. Each JVM uses that port as its proxy and trusts the keystore in Portale.KEYSTORE.
 * The tests then check the outcome line in esito.txt and the rows of acbl.txt. Each test method
 * gets its own temporary directory. The three tests marked with Order share state: the upload test
 * stores the transmission ids in the static list inviate, and the two receipt tests read that
 * list, so run alone they fail on an empty list.
 */
package ZenvaFen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import portale.Portale;

/**
 * The programs run as the README starts them, each in its own JVM, against the stand-in portal.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PortaleTest {

	static final String UTENTE = "RSSMRA80A01H501U";
	static final String PASSWORD = "segreta";
	static int porta;
	/**
	 * Static because JUnit makes a new instance, with a new dir, for each test method.
	 */
	static List<String> inviate = new ArrayList<>();

	@TempDir
	Path dir;

	@BeforeAll
	static void avvia() throws Exception {
		porta = new Portale(UTENTE, PASSWORD, Arrays.asList("AZIENDA"), false).avvia(0);
	}

	/** Runs the program with USER PASSWORD DIR, the options and the stand-in's proxy; gives the outcome line. */
	static String esegui(String programma, Path dir, String password, int porta, String... opzioni) throws Exception {
		// The JVM of the running tests, with the build's classes and libraries; the trustStore
		// lets the child accept the portal's certificate.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djavax.net.ssl.trustStore=" + Portale.KEYSTORE, "-cp", "target/classes" + File.pathSeparator + "target/lib/*",
				"ZenvaFen." + programma, UTENTE, password, dir.toString(), "PROXY=127.0.0.1:" + porta));
		cmd.addAll(Arrays.asList(opzioni));
		// The child's output and errors go to a log named after the program, in the test's
		// directory.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve(programma + ".log").toFile()).start();
		// The child gets 90 seconds. esito.txt is read whatever the exit code, and a missing file
		// fails the test with an exception.
		assertTrue(p.waitFor(90, TimeUnit.SECONDS), programma + " did not end");
		return Files.readString(dir.resolve("esito.txt")).trim();
	}

	String esegui(String programma, String... righe) throws Exception {
		// Each argument becomes one line of dacbl.txt; with no arguments the file is empty.
		Files.write(dir.resolve("dacbl.txt"), Arrays.asList(righe));
		return esegui(programma, dir, PASSWORD, porta);
	}

	Path uniemens(String nome, String... periodi) throws Exception {
		// A minimal document with one AnnoMeseDenuncia per period; passing 2026-01 twice gives two
		// entries for the same month.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><DenunceMensili>");
		for (String p : periodi) {
			xml.append("<DenunciaAziendale><AnnoMeseDenuncia>").append(p).append("</AnnoMeseDenuncia></DenunciaAziendale>");
		}
		return Files.writeString(dir.resolve(nome), xml + "</DenunceMensili>");
	}

	boolean pdf(String nome) throws Exception {
		// Checks only that the file starts with the %PDF- header.
		return new String(Files.readAllBytes(dir.resolve(nome))).startsWith("%PDF-");
	}

	@Test
	void chkpwdConCredenzialiGiusteESbagliate() throws Exception {
		assertEquals("00|Operazione Completata", esegui("Chkpwd", dir, PASSWORD, porta));
		assertEquals("15|Autenticazione fallita", esegui("Chkpwd", dir, "sbagliata", porta));
	}

	@Test
	void senzaPortaleRaggiungibileLEsitoEIlCodiceDellErrore() throws Exception {
		// Port 1 on loopback normally has no listener, so the connection fails and the outcome is
		// expected to be code 99 with the class name Connettore.
		String esito = esegui("Chkpwd", dir, PASSWORD, 1);
		assertTrue(esito.startsWith("99|Connettore: "), esito);
	}

	@Test
	void profiliMultipliRichiedonoLaTipologia() throws Exception {
		// A second portal with two profiles: without TIPOLOGIA the outcome is expected to list
		// both profiles, and TIPOLOGIA=B picks one.
		int altra = new Portale(UTENTE, PASSWORD, Arrays.asList("A", "B"), false).avvia(0);
		assertEquals("14|Profilo utente non valido o non indicato [A, B]", esegui("Chkpwd", dir, PASSWORD, altra));
		assertEquals("00|Operazione Completata", esegui("Chkpwd", dir, PASSWORD, altra, "TIPOLOGIA=B"));
	}

	@Test
	void chkpwdConSpidScaricaIlManagerDalRepository() throws Exception {
		Path classi = Path.of("target/classes");
		// The manager files are deleted first, so that each run starts without a downloaded
		// manager.
		Files.deleteIfExists(classi.resolve("cefmanagerversion.txt"));
		Files.deleteIfExists(classi.resolve("cefmanager-1.jar"));
		try {
			// REPOSITORY names a path the portal does not serve; this is expected to give the 'non
			// disponbile' outcome.
			String esito = esegui("Chkpwd", dir, "x", porta, "SPID", "REPOSITORY=https://localhost/vuoto");
			assertTrue(esito.startsWith("99|Connettore: Browser manager non disponbile"), esito);
			// A non-empty directory in place of the jar is expected to make the program fail with
			// (02) and to leave no version file.
			Files.createDirectories(classi.resolve("cefmanager-1.jar/x"));
			esito = esegui("Chkpwd", dir, "x", porta, "SPID", "REPOSITORY=https://localhost/cefmanager");
			assertTrue(esito.startsWith("99|Connettore: Browser manager non disponbile (02)"), esito);
			assertFalse(Files.exists(classi.resolve("cefmanagerversion.txt")));
			Files.delete(classi.resolve("cefmanager-1.jar/x"));
			// With the directory gone, the download and the SPID login are expected to succeed,
			// leaving the jar and a version file that names it.
			assertEquals("00|Operazione Completata", esegui("Chkpwd", dir, "x", porta, "SPID", "REPOSITORY=https://localhost/cefmanager"));
			assertEquals("cefmanager-1.jar", Files.readString(classi.resolve("cefmanagerversion.txt")));
			assertTrue(Files.exists(classi.resolve("cefmanager-1.jar")));
		} finally {
			// File.delete is used for the directory's child because it returns false, instead of
			// throwing, when the child is absent.
			classi.resolve("cefmanager-1.jar/x").toFile().delete();
			Files.deleteIfExists(classi.resolve("cefmanagerversion.txt"));
			Files.deleteIfExists(classi.resolve("cefmanager-1.jar"));
		}
	}

	@Test
	@Order(1)
	void inviaUniCaricaIFileElencati() throws Exception {
		// gennaio holds the same month twice, which stays within one year. manca.xml does not
		// exist, so the three listed files give two rows.
		String gennaio = uniemens("gennaio.xml", "2026-01", "2026-01").toString();
		String febbraio = uniemens("febbraio.xml", "2026-02").toString();
		assertEquals("00|Operazione Completata", esegui("InviaUni", gennaio, dir.resolve("manca.xml").toString(), febbraio));
		List<String> acbl = Files.readAllLines(dir.resolve("acbl.txt"));
		assertEquals(2, acbl.size());
		for (String riga : acbl) {
			// Each row is 526 characters: the file path padded to 256, a 10-character id, the
			// 4-digit year, and from 270 the receipt path padded to 256.
			assertEquals(526, riga.length());
			String id = riga.substring(256, 266);
			assertEquals("2026", riga.substring(266, 270));
			// The receipt is expected as id_year_R1.PDF in the same directory, e.g.
			// 2147483647_2026_R1.PDF for the portal's first id.
			assertEquals(dir.resolve(id + "_2026_R1.PDF").toString(), riga.substring(270).trim());
			assertTrue(pdf(id + "_2026_R1.PDF"));
			inviate.add(id);
		}
		// Rows follow the order of dacbl.txt, so the first row is gennaio.
		assertEquals(gennaio, acbl.get(0).substring(0, 256).trim());
	}

	@Test
	void inviaUniConPeriodiDiDueAnniONessunFile() throws Exception {
		// Periods from 2025 and 2026 in one file are expected to give code 24, with acbl.txt
		// written but empty.
		assertEquals("24|Periodi della fornitura non coerenti", esegui("InviaUni", uniemens("due.xml", "2025-12", "2026-01").toString()));
		assertEquals(0, Files.size(dir.resolve("acbl.txt")));
		// A list whose only file is missing leaves nothing to do: code 03.
		assertEquals("03|Nessuna operazione da eseguire", esegui("InviaUni", dir.resolve("manca.xml").toString()));
	}

	@Test
	@Order(2)
	void getRicScaricaLeRicevuteDallApi() throws Exception {
		// The id without leading zeros, as the receipt rows and file names use it.
		String a = String.valueOf(Long.parseLong(inviate.get(0)));
		// A non-empty directory where a's R2 receipt would be saved is expected to keep that
		// receipt from being written.
		Files.createDirectories(dir.resolve(a + "_R2.PDF/x"));
		// Each input line is a 10-character id followed by two more characters, here 11.
		// 000099999911 names an id the portal does not know, and 12345 is expected to give no row.
		assertEquals("00|Operazione eseguita correttamente", esegui("GetRic", inviate.get(0) + "11", inviate.get(1) + "11", "000099999911", "12345"));
		List<String> acbl = Files.readAllLines(dir.resolve("acbl.txt"));
		assertEquals(3, acbl.size());
		// Rows start with the id padded to 10, the PDF name padded to 20, the JSON name padded to
		// 20 and a two-digit code, 52 characters in all. For a the PDF name is blank and the code
		// is 90.
		assertEquals(String.format("%-10s%-20s%-20s90", a, "", a + ".json"), acbl.get(0).substring(0, 52));
		String b = String.valueOf(Long.parseLong(inviate.get(1)));
		assertEquals(String.format("%-10s%-20s%-20s00", b, b + "_R2.PDF", b + ".json"), acbl.get(1).substring(0, 52));
		assertTrue(pdf(b + "_R2.PDF"));
		assertEquals(String.format("%-10s%-20s%-20s00", "999999", "", "999999.json"), acbl.get(2).substring(0, 52));
		// From column 308 the row is expected to carry severity 02 and the portal's message for
		// the unknown id.
		assertEquals("02Trasmissione 999999 non trovata", acbl.get(2).substring(308).trim());
	}

	@Test
	@Order(3)
	void getRicOldScaricaLeRicevuteRichieste() throws Exception {
		String a = String.valueOf(Long.parseLong(inviate.get(0)));
		String b = String.valueOf(Long.parseLong(inviate.get(1)));
		// This directory keeps a's R1 receipt from being written, so a's row is expected to name
		// the R2 file. b is sent with '1 ' in place of '11', so only its R1 receipt is expected,
		// and no R2 file.
		Files.createDirectories(dir.resolve(a + "_R1.PDF/x"));
		assertEquals("00|Operazione eseguita correttamente", esegui("GetRicOld", inviate.get(0) + "11", inviate.get(1) + "1 ", "000099999911"));
		// Rows here are the id zero-padded to 10 digits and the receipt name padded to 20; the
		// unknown id gives no row.
		assertEquals(Arrays.asList(String.format("%010d%-20s", Long.parseLong(a), a + "_R2.PDF"),
				String.format("%010d%-20s", Long.parseLong(b), b + "_R1.PDF")), Files.readAllLines(dir.resolve("acbl.txt")));
		// Read as ISO-8859-1 to find the receipt's uncompressed text line.
		assertTrue(new String(Files.readAllBytes(dir.resolve(a + "_R2.PDF")), "ISO-8859-1").contains("Ricevuta R2"));
		assertTrue(pdf(b + "_R1.PDF"));
		assertFalse(Files.exists(dir.resolve(b + "_R2.PDF")));
	}

	@Test
	void getRicConInputVuotoNonHaNullaDaFare() throws Exception {
		// dacbl.txt exists but is empty.
		assertEquals("03|Nessuna operazione da eseguire", esegui("GetRic"));
	}
}
