/*
 * Builds one outcome line, a code, a bar and a message, from an exception or from a string set
 * directly, and writes it over a file.
 */
package Uty;

import java.io.FileWriter;

/**
 * The outcome line "NN|text" that a program leaves in its outcome file.
 */
public class Gerrori {

	private String errore = "";

	public Gerrori() {

	}

	public Gerrori(Throwable t, Class c) {
		this(t, c, null);
	}

	public Gerrori(Throwable t, Class c, String specifico) {
		if (t instanceof TsException) {
			errore = ((TsException) t).errore.codice + "|" + t.getMessage();
		} else {
			// Any exception other than TsException gets code 99 and the class's simple name, e.g.
			// 99|Connettore: message.
			errore = "99|" + c.getSimpleName() + ": " + t.getMessage();
		}
		if (specifico != null) {
			errore += ": " + specifico;
		}
	}

	public void seterrore(String errore) {
		this.errore = errore;
	}

	public void scrivierrore(String file) {
		try (FileWriter fw = new FileWriter(file, false)) {
			fw.write(errore + "\r\n");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
