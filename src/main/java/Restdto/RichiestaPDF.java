/*
 * Request body whose fields Gson writes with the keys of the sample line below. The second
 * constructor fills it from one TrasmissioneData, while ipAddress keeps its empty default unless
 * set.
 */
package Restdto;

import com.google.gson.annotations.SerializedName;

public class RichiestaPDF {
	 //{"idTrasmissione":"653270","gestioni":1,"ipAddress":"","isEmens":false}
	
	public RichiestaPDF() {
		
	}
	
	/**
	 * String.valueOf turns the Long id into text, so 653270 becomes "653270" and a null id becomes
	 * the text null; trasmissione itself must not be null.
	 */
	public RichiestaPDF(TrasmissioneData trasmissione) {
		this.idTrasmissioniStr = String.valueOf(trasmissione.getIdTrasmissione());
		this.gestioni = trasmissione.getGestioni();
		this.isEmens = trasmissione.getIsEmens();
	}

	/**
	 * Gson uses the key idTrasmissione for this field instead of its Java name, matching the
	 * sample above.
	 */
	@SerializedName("idTrasmissione")
	public String idTrasmissioniStr;
	public Long gestioni;
	public String ipAddress = "";
	public Boolean isEmens;
	
	public String getIdTrasmissioniStr() {
		return idTrasmissioniStr;
	}
	public void setIdTrasmissioniStr(String idTrasmissioniStr) {
		this.idTrasmissioniStr = idTrasmissioniStr;
	}
	public Long getGestioni() {
		return gestioni;
	}
	public void setGestioni(Long gestioni) {
		this.gestioni = gestioni;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public Boolean getIsEmens() {
		return isEmens;
	}
	public void setIsEmens(Boolean isEmens) {
		this.isEmens = isEmens;
	} 
	
	

}
