/*
 * Tests the weblogin program and the option parsing of RigaComando. weblogin runs as its own JVM,
 * with a shell script named like a browser placed first on PATH. The program is expected to write
 * weblogin.html in the given directory, holding a form that posts to the INPS login with the user
 * and the password. It is then expected to open that page through the script, which saves the
 * arguments it receives.
 */
package ZenvaFen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Uty.RigaComando;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebloginTest {

	@TempDir
	Path dir;

	/** Runs weblogin as the program, with a browser stand-in first on PATH that records its arguments. */
	private Process weblogin(String... args) throws Exception {
		Path bin = Files.createDirectories(dir.resolve("bin"));
		Path browser = bin.resolve("firefox");
		// The script writes its arguments to browser.txt so the test can see which address was
		// opened; it needs /bin/sh.
		Files.writeString(browser, "#!/bin/sh\necho \"$@\" > " + dir.resolve("browser.txt") + "\n");
		browser.toFile().setExecutable(true);
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = "target/classes" + File.pathSeparator + "target/lib/*";
		cmd[3] = "ZenvaFen.weblogin";
		System.arraycopy(args, 0, cmd, 4, args.length);
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		// Putting bin first makes this script found before any installed program of the same name.
		pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		// Returns once the process has ended within 60 seconds; callers check its output or files.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return p;
	}

	@Test
	void scriveLaPaginaDiLoginEApreIlBrowser() throws Exception {
		// Quotes, angle brackets and an ampersand check that the page escapes the password, so the
		// parser reads it back unchanged.
		String password = "pa\"ss<w>&d";
		weblogin("RSRLWX43Y41X667P", password, dir.toString());
		Path pagina = dir.resolve("weblogin.html");
		Source s = new Source(Files.readString(pagina));
		Element form = s.getElementById("page");
		assertEquals("https://serviziweb2.inps.it/PassiWeb/CheckLogin", form.getAttributeValue("action"));
		assertEquals("RSRLWX43Y41X667P", s.getElementById("userID").getAttributeValue("value"));
		assertEquals(password, form.getFirstElement("name", "password", false).getAttributeValue("value"));
		// Waits up to 5 seconds, 50 checks 100 ms apart, for the script to write browser.txt.
		for (int i = 0; i < 50 && !Files.exists(dir.resolve("browser.txt")); i++) {
			Thread.sleep(100);
		}
		// The browser is expected to get file: followed by the page's path.
		assertEquals("file:" + pagina, Files.readString(dir.resolve("browser.txt")).trim());
	}

	@Test
	void troppoPochiArgomentiStampanoLUtilizzo() throws Exception {
		Process p = weblogin("RSRLWX43Y41X667P", "segreta");
		// Two arguments are below the minimum of three: the usage text is expected on the output,
		// and no page.
		assertTrue(new String(p.getInputStream().readAllBytes()).startsWith("Utilizzo : weblogin USERNAME PASSWORD DIRETTORIO"));
		assertFalse(Files.exists(dir.resolve("weblogin.html")));
	}

	@Test
	void opzioniInQualsiasiOrdineEValoriPredefiniti() {
		// Options come in a mixed order after the three fixed arguments, and each is matched by
		// its own prefix.
		RigaComando rc = new RigaComando(new String[] {"u", "p", "/d", "TIPOLOGIA=B", "SOTIMEOUT=20", "PROXY=127.0.0.1:18080", "SPID",
			"REPOSITORY=https://localhost/cefmanager", "TIMEOUT=10", "DEBUG"}, true, WebloginTest.class, "", 3);
		assertEquals("/d" + File.separator + "esito.txt", rc.esito);
		assertEquals("/d" + File.separator + "dacbl.txt", rc.dacbl);
		assertEquals("/d" + File.separator + "acbl.txt", rc.acbl);
		assertEquals("127.0.0.1", rc.proxyh);
		assertEquals(18080, rc.proxyp);
		assertEquals(10, rc.timeout);
		assertEquals(20, rc.sotimeout);
		assertTrue(rc.spidauth && rc.debug);
		assertEquals("https://localhost/cefmanager", rc.repository);
		assertEquals("B", rc.tipologia);

		// Without options the fields keep their initial values, and usaFile false leaves dacbl
		// null.
		rc = new RigaComando(new String[] {"u", "p", "/d"}, false, WebloginTest.class, "", 3);
		assertEquals("", rc.proxyh);
		assertEquals(0, rc.proxyp);
		assertFalse(rc.spidauth || rc.debug);
		assertNull(rc.dacbl);
		assertNull(rc.tipologia);
	}
}
