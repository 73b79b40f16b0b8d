/*
 * Holds one row of the data list in a response, one public field per JSON key of the sample below,
 * with plain getters and setters. RichiestaPDF reads its id, gestioni and isEmens. Every field is
 * a boxed type, so a key absent from the JSON leaves that field null rather than zero or false.
 */
package Restdto;

public class TrasmissioneData {

//		{"idTrasmissione":"653270","dataRicezione":"01/01/2020","cfMittente":"...","statoInt":5,"stato":"Non Trasmessa","origine":"WEB","gestioni":0,"presenzaPDF":1,"isEmens":false,"tutte":false}		
	
	public Long idTrasmissione;
	/**
	 * Kept as text in the day/month/year form of the sample, such as 01/01/2020; nothing here
	 * parses it as a date.
	 */
	public String dataRicezione;
	public String cfMittente;
	/**
	 * statoInt carries the numeric state and stato its text, as the sample pairs 5 with Non
	 * Trasmessa.
	 */
	public Long statoInt;
	public String stato;
	public String origine;
	public Long gestioni;
	/**
	 * A Long rather than a Boolean; the sample carries 1 here.
	 */
	public Long presenzaPDF;
	public Boolean isEmens;
	public Boolean tutte;
	
	public Long getIdTrasmissione() {
		return idTrasmissione;
	}
	public void setIdTrasmissione(Long idTrasmissione) {
		this.idTrasmissione = idTrasmissione;
	}
	public String getDataRicezione() {
		return dataRicezione;
	}
	public void setDataRicezione(String dataRicezione) {
		this.dataRicezione = dataRicezione;
	}
	public String getCfMittente() {
		return cfMittente;
	}
	public void setCfMittente(String cfMittente) {
		this.cfMittente = cfMittente;
	}
	public Long getStatoInt() {
		return statoInt;
	}
	public void setStatoInt(Long statoInt) {
		this.statoInt = statoInt;
	}
	public String getStato() {
		return stato;
	}
	public void setStato(String stato) {
		this.stato = stato;
	}
	public String getOrigine() {
		return origine;
	}
	public void setOrigine(String origine) {
		this.origine = origine;
	}
	public Long getGestioni() {
		return gestioni;
	}
	public void setGestioni(Long gestioni) {
		this.gestioni = gestioni;
	}
	public Long getPresenzaPDF() {
		return presenzaPDF;
	}
	public void setPresenzaPDF(Long presenzaPDF) {
		this.presenzaPDF = presenzaPDF;
	}
	public Boolean getIsEmens() {
		return isEmens;
	}
	public void setIsEmens(Boolean isEmens) {
		this.isEmens = isEmens;
	}
	public Boolean getTutte() {
		return tutte;
	}
	public void setTutte(Boolean tutte) {
		this.tutte = tutte;
	}
}
