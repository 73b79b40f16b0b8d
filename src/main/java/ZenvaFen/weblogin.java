/*
 * Builds an HTML page whose form posts the user and password from the command line to a fixed
 * login address and submits itself on load. The page is saved as weblogin.html in rc.dirtemp and
 * then opened through the operating system. Windows uses rundll32 and Mac OS only prints a
 * message; other systems try a list of browsers in order. Any error while launching is shown in a
 * dialog, and the process exits with 0 in every case.
 */
package ZenvaFen;

import Uty.RigaComando;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class weblogin {

	private static Class classe = new weblogin().getClass();

	public static void main(String[] args) {

		RigaComando rc = new RigaComando(args,false,classe,"Utilizzo : weblogin USERNAME PASSWORD DIRETTORIO",3);

		// FS is declared at the bottom of the class but is set when the class loads, before main
		// runs, so it is ready here.
		String openlogin = rc.dirtemp+FS+"weblogin.html";

		List uscita = new ArrayList();

		uscita.add("<html>");
		uscita.add("<head>");
		uscita.add("<meta http-equiv=\"PRAGMA\" content=\"NO-CACHE\" />");
		uscita.add("<meta http-equiv=\"CACHE-CONTROL\" content=\"NO-CACHE\" />");
		uscita.add("</head>");
		uscita.add("<body onload=\"document.getElementById('page').submit();\">");
		uscita.add("<form id=\"page\" method=\"post\" action=\"https://serviziweb2.inps.it/PassiWeb/CheckLogin\">");
		// escapeHtml stops a quote or angle bracket in the user or password from ending the value
		// attribute: a"b becomes a&quot;b.
		uscita.add("<input id=\"userID\" type=\"hidden\" name=\"utente\" value=\""+escapeHtml(rc.utente)+"\" />");
		uscita.add("<input type=\"hidden\" name=\"password\" value=\""+escapeHtml(rc.password)+"\" />");		
		uscita.add("<input type=\"hidden\" name=\"uri\" value=\"https://serviziweb2.inps.it/PassiWeb/ProfileGateway?uri=https%3A%2F%2Fwww.inps.it%2Fnuovoportaleinps%2Fdefault.aspx%3Fitemdir%3D50547&include=true&userType=3.5.7.8.56.66.72.76.88.60.61.14\" />");
		uscita.add("<input type=\"hidden\" name=\"S\" value=\"S\" />");
		uscita.add("<input type=\"hidden\" name=\"srcPortal\" value=\"null\" />");
		uscita.add("<input type=\"hidden\" name=\"Submit\" value=\" Invia \" id=\"Invia\"/>");

		uscita.add("</form>");
		uscita.add("</body>");
		uscita.add("</html>");

		if(!scriviuscita(uscita,openlogin)) {
			System.exit(0);
		}
		// The URL is the text file: followed by the path exactly as built above.
		String starturl = "file:"+openlogin;

		String osName = System.getProperty("os.name");
		try{
			if(osName.startsWith("Mac OS")){
				System.out.println("Sistema non supportato");
			}
			else if(osName.startsWith("Windows")){
				// exec starts the handler without waiting for it, so System.exit below does not
				// wait for the page to open.
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + starturl);
			}
			else {
				//assume Unix or Linux
				String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
				String browser = null;
				// The loop stops at the first name for which which exits with 0, so firefox is
				// chosen over opera when both are installed.
				for (int count = 0; count < browsers.length && browser
						== null; count++)
					if (Runtime.getRuntime().exec(new String[] { "which", browsers[count] }).waitFor() == 0)
						browser = browsers[count];
				// Finding no browser, like any failed exec or wait, lands in the catch below,
				// which shows errMsg with the exception text.
				if (browser == null)
					throw new Exception("Non riesco a trovare un Browser");
				else
					Runtime.getRuntime().exec(new String[] { browser, starturl });
			}
		}catch(Exception e){
			JOptionPane.showMessageDialog(null, errMsg + ":\n" + e.getLocalizedMessage());
		}
		System.exit(0);
	}

	// escapes a value placed inside an HTML attribute
	private static String escapeHtml(String valore) {
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped a second time.
		if (valore == null) return null;
		return valore.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Deletes the old file, then writes each line followed by CRLF. When a write fails the stream
	 * is closed before returning false; an empty list still gives an empty file and true.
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
				try {
					fout.close();
				} catch (Throwable t1) {
				}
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

	private static String FS = File.separator;
	private static final String errMsg = "Errore nel lanciare il Browser";

}
