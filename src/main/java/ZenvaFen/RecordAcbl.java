/*
 * Holds one result line for the acbl file. Every field starts at zero or empty text, and toString
 * lays the fields out in fixed-width columns.
 */
package ZenvaFen;

/**
 * One line of the acbl output file; the samples below show the layouts.
 */
public class RecordAcbl {
	
	// 010082486691weblogin str(a1,n1)
	// 0100824866912623_R1.RDF00001Protocollo sconosciuto00742Errore 74: Il numero inserito non corrisponde al protocollo.
	// 0109070718771709_R1.RDF00000OK rec(a1,n1)
	public Long protocollo=0L;
	public String filePdf="";
	public String fileJson="";
	public Integer internalError=0;
	public String internalErrorDesc="";
	public Long inpsError=0L;	
	public String inpsErrorDesc="";
	public Long getProtocollo() {
		return protocollo;
	}
	public void setProtocollo(Long protocollo) {
		this.protocollo = protocollo;
	}
	public String getFilePdf() {
		return filePdf;
	}
	public void setFilePdf(String filePdf) {
		this.filePdf = filePdf;
	}
	public Integer getInternalError() {
		return internalError;
	}
	public void setInternalError(Integer internalError) {
		this.internalError = internalError;
	}
	public String getInternalErrorDesc() {
		return internalErrorDesc;
	}
	public void setInternalErrorDesc(String internalErrorDesc) {
		this.internalErrorDesc = internalErrorDesc;
	}
	public Long getInpsError() {
		return inpsError;
	}
	public void setInpsError(Long inpsError) {
		this.inpsError = inpsError;
	}
	public String getInpsErrorDesc() {
		return inpsErrorDesc;
	}
	public void setInpsErrorDesc(String inpsErrorDesc) {
		this.inpsErrorDesc = inpsErrorDesc;
	}
	
	/**
	 * Column widths are 10 for the id, 20 for each file name, 2 digits for each code and 256 for
	 * each description, so 10+20+20+2+256+2+256 gives 566 characters when no value is longer. A
	 * longer value is not cut and pushes later columns right, and a code of 100 or more takes
	 * three digits. A null inpsError throws at intValue.
	 */
	@Override
	public String toString() {
		
		return  String.format("%-10s%-20s%-20s%02d%-256s%02d%-256s",
				 String.valueOf(protocollo),
				 filePdf,
				 fileJson,
				 internalError,
				 internalErrorDesc,
				 inpsError.intValue(),
				 inpsErrorDesc);
	
	}

	public String getFileJson() {
		return fileJson;
	}
	
	public void setFileJson(String fileJson) {
		this.fileJson = fileJson;
	}

}
