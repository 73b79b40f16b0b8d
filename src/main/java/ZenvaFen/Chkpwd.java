/*
 * Logs in and straight out again. It parses the arguments, makes the Video visible, calls
 * autentica, stops if fatal is set, then calls spegni and writes code 00 to the esito file.
 */
package ZenvaFen;

import Uty.Connettore;
import Uty.Gerrori;
import Uty.RigaComando;
import Uty.Video;

public class Chkpwd {

	private static Gerrori err;
	private static Class classe = new Chkpwd().getClass();
	private static Video vi;

	public static void main(String[] args)  {
		
		RigaComando rc = new RigaComando(args,false,classe,"Utilizzo : "+classe.getCanonicalName()+" USER PASSWORD DIR <DEBUG> <PROXY=PROXYIP:PROXYPORT>",3);
		
		vi = new Video(rc);
		vi.setVisible(true);
		Connettore co = new Connettore(classe,rc,vi);

		vi.settalabel("Autenticazione");
		// The amounts 50, 25 and 25 passed to avanza add up to 100.
		vi.avanza(50);
		co.autentica();
		// When fatal is set the process ends here, without spegni and without the 00 result.
		if(co.fatal) {System.exit(0);}
		
		vi.avanza(25);
		vi.videolog("Disconnessione in corso...");
		co.spegni();

		vi.avanza(25);
		err = new Gerrori();
		err.seterrore("00|Operazione Completata");
		err.scrivierrore(rc.esito);
		System.exit(0);

		
	}

}
