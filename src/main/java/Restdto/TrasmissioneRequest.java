/*
 * Carries only a transmission id: the empty constructor leaves it null, the other sets it
 * directly.
 */
package Restdto;

public class TrasmissioneRequest {

    public TrasmissioneRequest () {

    }
	public TrasmissioneRequest (Long idTrasmissione) {
		this.idTrasmissione = idTrasmissione;
	}
	public Long idTrasmissione;
	public Long getIdTrasmissione() {
		return idTrasmissione;
	}
	public void setIdTrasmissione(Long idTrasmissione) {
		this.idTrasmissione = idTrasmissione;
	}
	
	 
}
