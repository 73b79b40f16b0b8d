/*
 * Holds the esito block of a response, with a code, a severity, a text and a list of detail
 * entries filled by field name.
 */
package Restdto;

import java.util.ArrayList;
import java.util.List;

public class TrasmissioneRichiestaEsito {
	
	public String sessionId; //null
	public String codice;  //00000
	public Long severita; //0
	public String descrizione; //Recuperate 1 trasmissioni
	public List <TrasmissioneRichiestaEsitoDettaglio> dettaglio;
	
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getCodice() {
		return codice;
	}
	public void setCodice(String codice) {
		this.codice = codice;
	}
	public Long getSeverita() {
		return severita;
	}
	public void setSeverita(Long severita) {
		this.severita = severita;
	}
	public String getDescrizione() {
		return descrizione;
	}
	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}
	/**
	 * A null list is replaced by a new empty ArrayList that is kept in the field, so callers can
	 * loop over it or add to it without a null check.
	 */
	public List<TrasmissioneRichiestaEsitoDettaglio> getDettaglio() {
		if(dettaglio == null) {
			dettaglio = new ArrayList<TrasmissioneRichiestaEsitoDettaglio>();
		}
		return dettaglio;
	}
	public void setDettaglio(List<TrasmissioneRichiestaEsitoDettaglio> dettaglio) {
		this.dettaglio = dettaglio;
	}
	
	

}
