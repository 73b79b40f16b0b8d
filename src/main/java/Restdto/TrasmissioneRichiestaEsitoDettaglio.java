package Restdto;

/**
 * One item of the outcome block's dettaglio list.
 */
public class TrasmissioneRichiestaEsitoDettaglio {

	public String codice;
	/**
	 * Long rather than long, so a missing severity stays null instead of 0.
	 */
	public Long severita;
	public String descrizione;

	public Long getSeverita() {
		return severita;
	}
	public String getDescrizione() {
		return descrizione;
	}
}
