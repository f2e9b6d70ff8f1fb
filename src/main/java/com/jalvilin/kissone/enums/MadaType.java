package com.jalvilin.kissone.enums;

/**
 * Motor layout of a toy. The code is the madaType of assets/device_item.json, of the saved device
 * and of the server's waves; 0 means no device.
 */
public enum MadaType {
	MadaType_Shake(1),
	MadaType_Choucha(2),
	MadaType_Xi(3),
	MadaType_XiAndChoucha(4),
	MadaType_XiAndShake(5),
	MadaType_ShakeAndChoucha(6),
	MadaType_ShakeTWO(7);

	private final int code;

	MadaType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
