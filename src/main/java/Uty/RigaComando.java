/*
 * Parses the command line. The first three arguments are the user, the password and a directory.
 * From the directory it builds the path of esito.txt and, when usaFile is set, the paths of
 * dacbl.txt and acbl.txt. Every later argument is checked against the known options.
 */
package Uty;

/**
 * Arguments of every program: USER PASSWORD DIR, then the options in any order.
 */
public class RigaComando {

	public String utente;
	public String password;
	public String dirtemp;
	public String esito;
	public String dacbl;
	public String acbl;
	public boolean debug = false;
	public String proxyh = "";
	public int proxyp = 0;
	public int timeout = 0;
	public int sotimeout = 0;
	public boolean spidauth = false;
	public String repository;
	public String tipologia;

	public RigaComando(String[] args, boolean usaFile, Class classe, String utilizzo, int minimo) {

		// With fewer than minimo arguments it prints utilizzo and ends the JVM with status 1.
		if (args.length < minimo) {
			System.out.println(utilizzo);
			System.exit(1);
		}
		utente = args[0];
		password = args[1];
		dirtemp = args[2];
		esito = dirtemp + java.io.File.separator + "esito.txt";
		if (usaFile) {
			dacbl = dirtemp + java.io.File.separator + "dacbl.txt";
			acbl = dirtemp + java.io.File.separator + "acbl.txt";
		}
		for (int i = 3; i < args.length; i++) {
			String opzione = args[i];
			// An option without '=' gets -1 from indexOf, so valore is the whole option; options
			// that match nothing are ignored.
			String valore = opzione.substring(opzione.indexOf('=') + 1);
			if (opzione.equals("DEBUG")) {
				debug = true;
			} else if (opzione.equals("SPID")) {
				spidauth = true;
			} else if (opzione.startsWith("PROXY=")) {
				proxyh = valore.substring(0, valore.lastIndexOf(':'));
				proxyp = Integer.parseInt(valore.substring(valore.lastIndexOf(':') + 1));
			} else if (opzione.startsWith("TIMEOUT=")) {
				timeout = Integer.parseInt(valore);
			} else if (opzione.startsWith("SOTIMEOUT=")) {
				sotimeout = Integer.parseInt(valore);
			} else if (opzione.startsWith("REPOSITORY=")) {
				repository = valore;
			} else if (opzione.startsWith("TIPOLOGIA=")) {
				tipologia = valore;
			}
		}
	}
}
