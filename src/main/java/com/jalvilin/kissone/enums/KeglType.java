package com.jalvilin.kissone.enums;

/**
 * Kegel plan type; the code is the keglType sent to and received from the server, and the questionnaire answer 0/1/2 that votes for it.
 */
public enum KeglType {
	KeglTypeControl(0),
	KeglTypeBaofa(1),
	KeglTypeNaili(2);

	private final int code;

	KeglType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
