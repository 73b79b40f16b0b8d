/*
 * Stand-in of the SPID browser manager that Connettore downloads from its repository and loads.
 * The real one is an embedded browser where the user signs in with SPID; this one opens the start
 * page (through the proxy when one is set), reads its form and gives back the form's action and fields.
 * The stand-in portal (portale.Portale) serves it, as a jar of this class, under /cefmanager/.
 */
package com.teamsystem.spid.cefmanager;

import com.teamsystem.spid.cefexception.BrowserException;
import com.teamsystem.spid.cefinterfaces.ICefmanager;
import com.teamsystem.spid.cefinterfaces.IVideologger;
import com.teamsystem.spid.dto.ResponseData;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class Manager implements ICefmanager {

	private String proxyhost;
	private int proxyport;
	private String url;
	private IVideologger videologger;

	@Override
	public void setProxyhost(String proxyhost) {
		this.proxyhost = proxyhost;
	}

	@Override
	public void setProxyport(int proxyport) {
		this.proxyport = proxyport;
	}

	@Override
	public void setServiceprovider(String serviceprovider) {
		// one service provider only: the start page names it
	}

	@Override
	public void startUrl(String url) {
		this.url = url;
	}

	@Override
	public void setRepository(String repository) {
		// the stand-in downloads nothing more
	}

	@Override
	public void setVideologger(IVideologger videologger) {
		this.videologger = videologger;
	}

	@Override
	public ResponseData start() throws BrowserException {
		try {
			URL indirizzo = new URL(url);
			Proxy proxy = proxyhost == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyhost, proxyport));
			videologger.videolog("Browser: apertura " + indirizzo.getHost() + indirizzo.getPath());
			Element form = new Source(indirizzo.openConnection(proxy)).getFirstElement("form");
			if (form == null || form.getAttributeValue("action") == null) {
				throw new BrowserException("Nessun form di accesso nella pagina SPID");
			}
			Map<String, String> campi = new LinkedHashMap<>();
			for (Element input : form.getAllElements("input")) {
				if (input.getAttributeValue("name") != null) {
					campi.put(input.getAttributeValue("name"), String.valueOf(input.getAttributeValue("value")));
				}
			}
			String azione = new URL(indirizzo, form.getAttributeValue("action")).toString();
			videologger.videolog("Browser: accesso eseguito, invio a " + azione);
			return new ResponseData(azione, campi);
		} catch (IOException e) {
			throw new BrowserException("Accesso SPID non riuscito: " + e.getMessage(), e);
		}
	}
}
