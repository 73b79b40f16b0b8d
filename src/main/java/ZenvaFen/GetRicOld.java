/*
 * Reads input lines into maps holding an id and two flags, logs in, and for each id runs a search
 * and walks the rows it returns. For each row whose R1 or R2 is true, and whose input flag for it
 * is 1, it calls recuperaricevuta with a file name built from the row id. Every call that returns
 * true adds one line, a ten-digit zero-padded id then the padded file name, to a list written to
 * the acbl file. Result codes 03, 07 and 00 go to the esito file as in GetRic.
 */
package ZenvaFen;

import Uty.Connettore;
import Uty.Gerrori;
import Uty.RigaComando;
import Uty.Video;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GetRicOld {

	private static Gerrori err;
	private static Class classe = new GetRicOld().getClass();
	private static Video vi;


	public static void main(String[] args)  {

		RigaComando rc = new RigaComando(args,true,classe,"Utilizzo : "+classe.getCanonicalName()+" USER PASSWORD DIR <DEBUG> <PROXY=PROXYIP:PROXYPORT>",3);
		List<Map> elementi = popolainput(rc.dacbl);

		if(elementi.isEmpty()) {
			err = new Gerrori();
			err.seterrore("03|Nessuna operazione da eseguire");
			err.scrivierrore(rc.esito);
			System.exit(0);
		}


		vi = new Video(rc);
		vi.setVisible(true);

		Connettore co = new Connettore(classe,rc,vi);


		vi.settalabel("Autenticazione");
		vi.avanza(25);
		co.autentica();
		if(co.fatal) {System.exit(0);}

		vi.avanza(25);
		vi.settalabel("Scarico Ricevute");
		// Integer division: 3 ids give 33 each and more than 100 ids give 0. The list cannot be
		// empty here, since the empty case exited above.
		int inc = 100 / elementi.size();

		int i=0;

		List esito = new ArrayList<String>();

		for(Map elemento : elementi ) {

			vi.settalabel("Init Pratica : "+elemento.get("ID").toString());

			List<Map> ritorno = new ArrayList<Map>();

			co.inizializzaricerca("2009", "1", elemento.get("ID").toString(),co.hidden,0);
			ritorno.addAll(co.recuperarighe(1));
			// An id with no rows still calls avanza, so the progress count stays in step with the
			// loop.
			if(ritorno.isEmpty()) {

				vi.avanza(++i,inc);
				continue;
			}
			// A second inizializzaricerca with empty strings and a last argument of 1 returns the
			// list handed to every recuperaricevuta call below.
			List nvps1 = co.inizializzaricerca("", "", "",co.hidden,1);

			for(Map riga : ritorno) {
				String pratica = riga.get("ID").toString();
				// The row flag is compared with Boolean true, while the input flag is compared
				// with the text 1, so a blank or 0 in the input column skips that request.
				if(riga.get("R1").equals(true)) {
					if ( elemento.get("R1").equals("1") ) {
						vi.settalabel("Ric.1 Pratica : "+elemento.get("ID").toString());
						if(co.recuperaricevuta(nvps1,riga.get("R1POST").toString(),pratica+"_R1.PDF",riga.get("AZIONE").toString())) {
							// For pratica 653270 this gives 0000653270 followed by 653270_R1.PDF
							// padded with spaces to 20 characters; Long.parseLong throws if the
							// row id is not numeric.
							esito.add(String.format("%010d%-20s",Long.parseLong(pratica),pratica+"_R1.PDF"));
						}
					}
				}
				if(riga.get("R2").equals(true)) {
					if ( elemento.get("R2").equals("1") ) {
						vi.settalabel("Ric.2 Pratica : "+elemento.get("ID").toString());
						if(co.recuperaricevuta(nvps1,riga.get("R2POST").toString(),pratica+"_R2.PDF",riga.get("AZIONE").toString())) {
							esito.add(String.format("%010d%-20s",Long.parseLong(pratica),pratica+"_R2.PDF"));
						}
					}
				}				
			}
			vi.avanza(++i,inc);
		}

		co.spegni();

		if(!scriviuscita(esito,rc.acbl)) {
			err = new Gerrori();
			err.seterrore("07|Errore scrittura file uscita (acbl)");
			err.scrivierrore(rc.esito);
			System.exit(0);
		}

		err = new Gerrori();
		err.seterrore("00|Operazione eseguita correttamente");
		err.scrivierrore(rc.esito);
		System.exit(0);
	}



	/**
	 * Keeps the same 12-character rule as GetRic but stores each line as a TreeMap with keys ID,
	 * R1 and R2 holding trimmed text, so an id is not checked as a number here. Any error returns
	 * an empty list.
	 */
	public static ArrayList popolainput(String nomefilein) {

		ArrayList Records = new ArrayList();

		BufferedReader bufferedreader=null;
		try {
			bufferedreader = new BufferedReader(new FileReader(nomefilein));

			String linea = bufferedreader.readLine();

			while (linea != null) {
				if(linea.length() != 12) {
					System.out.println("Record Scartato : "+linea.length());
					linea = bufferedreader.readLine();
					continue;
				}
				Map Mappa = new TreeMap();
				Mappa.put("ID", linea.substring(0, 10).trim());
				Mappa.put("R1", linea.substring(10, 11).trim());
				Mappa.put("R2", linea.substring(11, 12).trim());
				Records.add(Mappa);
				linea = bufferedreader.readLine();
			}
			bufferedreader.close();
			return Records;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return new ArrayList();
	}
	/**
	 * Deletes the old file, writes each string followed by CRLF, and returns false on any open,
	 * write or close failure.
	 */
	public static boolean scriviuscita(List<String> lista,String fileuscita) {

		File delfile = new File(fileuscita);
		delfile.delete();

		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(fileuscita);
		} catch (Throwable t) {
			t.printStackTrace();
			System.out.println("Errore Apertura file uscita. Esco !!!");
			return false;
		}

		for(String stringa : lista) {
			try {
				fout.write((stringa+"\r\n").getBytes());
			} catch (Throwable t) {
				t.printStackTrace();
				return false;
			}

		}

		try {
			fout.flush();
			fout.close();
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;

	}
	
}
