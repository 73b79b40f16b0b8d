package com.teamsystem.spid.cefinterfaces;

import com.teamsystem.spid.cefexception.BrowserException;
import com.teamsystem.spid.dto.ResponseData;

/**
 * The browser manager that the program downloads and loads for the SPID login.
 */
public interface ICefmanager {

	/**
	 * Implementations come from a downloaded jar, so changing any signature breaks jars built
	 * against the old one.
	 */
	void setProxyhost(String proxyhost);

	void setProxyport(int proxyport);

	void setServiceprovider(String serviceprovider);

	void startUrl(String url);

	void setRepository(String repository);

	void setVideologger(IVideologger videologger);

	/**
	 * Runs the login and gives the URL and the fields to post.
	 */
	ResponseData start() throws BrowserException;
}
