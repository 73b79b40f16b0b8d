/*
 * Sends files one at a time. popolainput collects paths from the dacbl file; after login each path
 * goes to inviauni, and every non-null reply becomes a line of the acbl file. rc and vi must be
 * set before popolainput runs, because it reads rc.dacbl and logs errors through vi.
 */
package ZenvaFen;

import Uty.Connettore;
import Uty.Gerrori;
import Uty.RigaComando;
import Uty.TsException;
import Uty.Video;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class InviaUni {

	private static Gerrori err;
	private static Class classe = new InviaUni().getClass();
	private static Video vi;
	private static List<String> elementi = new ArrayList<String>();
	private static RigaComando rc;

	public static void main(String[] args)  {

		rc = new RigaComando(args,true,classe,"Utilizzo : "+classe.getCanonicalName()+" USER PASSWORD DIR <DEBUG> <PROXY=PROXYIP:PROXYPORT>",3);
		vi = new Video(rc);
		vi.setVisible(true);

		popolainput();

		Connettore co = new Connettore(classe,rc,vi);

		vi.settalabel("Autenticazione");
		vi.avanza(50);
		co.autentica();
		if(co.fatal) {System.exit(0);}

		// The acbl file is opened before any file is sent; if that fails, Gerrori records the
		// throwable and the run stops.
		File ferrore = new File(rc.acbl);
		PrintStream ps = null; 
		try{ps = new PrintStream(ferrore);}
		catch(Throwable t){
			err = new Gerrori(t,classe);
			err.scrivierrore(rc.esito);
			System.exit(0);
		}

		String ritorno=null;
		vi.settalabel("Invio File");

		for(String elemento : elementi) {
			vi.videolog("Invio file : "+elemento);
			ritorno = co.inviauni(elemento);
			if(ritorno != null) {
				// Flushing each reply at once keeps lines already written when a later fatal exit
				// stops the loop.
				ps.println(ritorno);ps.flush();
			}

			// fatal is checked after the reply is written, so the reply for the failing file still
			// reaches the acbl file.
			if(co.fatal) {
				ps.close();
				System.exit(0);
			}

		}
		ps.close();

		vi.avanza(25);
		vi.videolog("Disconnessione in corso...");
		co.spegni();

		vi.avanza(25);
		err = new Gerrori();
		err.seterrore("00|Operazione Completata");
		err.scrivierrore(rc.esito);
		System.exit(0);


	}
	private static void popolainput() {

		elementi.clear();
        try {
			BufferedReader isdacbl = new BufferedReader(new FileReader(rc.dacbl));
			String filein="";

			while((filein = isdacbl.readLine())!=null) {
				filein = filein.trim();
				// Lines are trimmed and kept only when they name an existing regular file; blank
				// lines, directories and absent paths are dropped without a message.
				if((new File(filein).exists()) && ((new File(filein).isFile()))) {
					elementi.add(filein);
				}
			}

			isdacbl.close();

			// When no line named a file, the TsException branch writes the error result; an input
			// file that cannot be opened goes to the IOException branch instead.
			if(elementi.isEmpty()) {throw new TsException(TsException.eErrori.NOTODO);}

		}catch (IOException io) {

			vi.videolog(io.getMessage());
			err = new Gerrori(io,classe);
			err.scrivierrore(rc.esito);
			System.exit(0);

		}catch (TsException ts) {

			vi.videolog(ts.getMessage());
			err = new Gerrori(ts,classe);
			err.scrivierrore(rc.esito);
			System.exit(0);

		}


	}
}
