/*
 * Reads numeric ids from the dacbl file, logs in and passes all ids at once to
 * newRecuperaRicevuta, then writes each returned RecordAcbl as one line of the acbl file. The
 * esito file gets code 03 when no id was read, 07 when the acbl file cannot be written and 00
 * otherwise. Each branch of main ends in System.exit(0), so the exit status never tells success
 * from failure.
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

public class GetRic {

	private static Gerrori err;
	private static Class classe = new GetRic().getClass();
	private static Video vi;


	public static void main(String[] args)  {
		
		RigaComando rc = new RigaComando(args,true,classe,"Utilizzo : "+classe.getCanonicalName()+" USER PASSWORD DIR <DEBUG> <PROXY=PROXYIP:PROXYPORT>",3);
		List<Long> elementi = popolainput(rc.dacbl);

		// An empty list covers both a file with no usable line and one that could not be read,
		// because popolainput returns an empty list on any error.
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
		vi.avanza(25);

		List<RecordAcbl> newRecuperaRicevuta = co.newRecuperaRicevuta(elementi);
		// spegni runs before the output is written, so it has already run when writing fails.
		co.spegni();

		if(!scriviuscita(newRecuperaRicevuta,rc.acbl)) {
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
	 * Each line must be exactly 12 characters, with the id in columns 0 to 9. For 000065327011 the
	 * id 653270 is kept; a line of another length, or one whose first ten characters do not parse
	 * as a number, is printed and skipped. A read error prints the stack trace and returns an
	 * empty list, dropping ids already read.
	 */
	public static List<Long> popolainput(String nomefilein) {

		List<Long> protocolli = new ArrayList<Long>();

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
				try {
					protocolli.add(Long.parseLong(linea.substring(0, 10).trim()));
				}catch (Throwable t) {
	                 System.out.println("Record Scartato");
				}
				linea = bufferedreader.readLine();
			}
			bufferedreader.close();
			return protocolli;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return new ArrayList<Long>();
	}

	/**
	 * Deletes any old file, then writes each record's toString followed by CRLF, with getBytes
	 * using the platform default charset. Returns false if opening, any write or the final close
	 * fails; an empty list gives an empty file and true.
	 */
	public static boolean scriviuscita(List<RecordAcbl> lista,String fileuscita) {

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

		for(RecordAcbl valore : lista) {
			try {
				fout.write((valore.toString()+"\r\n").getBytes());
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
