/*
 * An enum with a single constant, INPS.
 */
package com.teamsystem.spid.enums;

public enum EServiceProvider {
	INPS
}
