package com.teamsystem.spid.cefinterfaces;

/**
 * Where the browser manager writes its log lines.
 */
public interface IVideologger {

	/**
	 * Video both shows each line and prints it to standard output.
	 */
	void videolog(String riga);
}
