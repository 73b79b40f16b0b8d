/*
 * An exception that carries one of a fixed set of error kinds. The kind's two-digit code goes
 * before the message in the outcome line. The message starts as the kind's text and can be
 * replaced.
 */
package Uty;

/**
 * An error of the programs, with its two-digit code for the outcome file.
 */
public class TsException extends Exception {

	public enum eErrori {
		NOTODO("03", "Nessuna operazione da eseguire"),
		NOFORMAUTH("10", "Form di autenticazione non trovato"),
		NOFORMACTION("11", "Action del form non trovata"),
		NOUSERFIELD("12", "Campo utente non trovato"),
		NOPASSWORDFIELD("13", "Campo password non trovato"),
		INVALID_USER("14", "Profilo utente non valido o non indicato"),
		AUTHFAIL("15", "Autenticazione fallita"),
		NO_CAPTCHA_URL("16", "Immagine captcha non trovata"),
		NO_NEW_CAPTCHA("17", "Richiesta nuovo captcha non trovata"),
		NO_IMAGE_CAPTCHA("18", "Immagine captcha non ricevuta"),
		OPERAZIONE_ANNULLATA("19", "Operazione annullata dall'utente"),
		NOFORMSEND("20", "Form di invio non trovato"),
		INVALIDACTION("21", "Action del form di invio non valida"),
		SENDERROR("22", "Errore nell'invio del file"),
		NORICEZ01FOUND("23", "Form di conferma invio non trovato"),
		INVALIDPERIOD("24", "Periodi della fornitura non coerenti"),
		FATALSEND("25", "Fornitura inviata ma id invio non recuperato"),
		NORICEZ02FOUND("26", "Form della ricevuta non trovato"),
		NOFORMACTION02("27", "Action del form della ricevuta non trovata"),
		INVALIDACTION02("28", "Action del form della ricevuta non valida"),
		DOWNPDFERR("29", "Ricevuta pdf non ricevuta"),
		WRITEPDF("30", "Errore scrittura ricevuta pdf");

		public final String codice;
		public final String testo;

		eErrori(String codice, String testo) {
			this.codice = codice;
			this.testo = testo;
		}
	}

	public final eErrori errore;
	/**
	 * Kept apart from Exception's own message, which the constructor leaves null, so getMessage
	 * reads only this field.
	 */
	private String messaggio;

	public TsException(eErrori errore) {
		this.errore = errore;
		this.messaggio = errore.testo;
	}

	@Override
	public String getMessage() {
		return messaggio;
	}

	/**
	 * Lets a caller replace the text, e.g. with added detail, while the code stays the kind's.
	 */
	public void setMessage(String messaggio) {
		this.messaggio = messaggio;
	}
}
