package Restdto;

import java.util.List;

/**
 * Maps the "result" object of the sample reply below; data holds the rows and esito the outcome
 * block.
 */
public class TrasmissioneResponse {
	
//    {"result":{"data":[ descrizione
//    		{"idTrasmissione":653270,
//    		 "dataRicezione":"01/01/2020",
//    		 "cfMittente":"...",
//    		 "statoInt":5,
//    		 "stato":"Non Trasmessa",
//    		 "origine":"WEB",
//    		 "gestioni":0,
//    		 "presenzaPDF":1,
//    		 "isEmens":false,
//    		 "tutte":false}
//    		 ],
//    		 "esito":{"sessionId":null,
//    		 "codice":"00000",
//    		 "severita":0,
//    		 "descrizione":"Recuperate 1 trasmissioni",
//    		 "dettaglio":[]}
//    		 },
//    "correlationId":"0c8791ed-3ba3-4acf-9ec5-9ae6a3d339fb"}
// 
	public List<TrasmissioneData> data;
    public TrasmissioneRichiestaEsito esito;
	public List<TrasmissioneData> getData() {
		return data;
	}
	public void setData(List<TrasmissioneData> data) {
		this.data = data;
	}
	public TrasmissioneRichiestaEsito getEsito() {
		return esito;
	}
	public void setEsito(TrasmissioneRichiestaEsito esito) {
		this.esito = esito;
	}
	
	 
}
