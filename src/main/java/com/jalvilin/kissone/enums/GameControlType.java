package com.jalvilin.kissone.enums;

/**
 * Which channel a game drives; the code is gameControlType in assets/game_device_config.json (0, a missing key, matches none).
 */
public enum GameControlType {
	GameControlTypeShake(1),
	GameControlTypeXi(2),
	GameControlTypeChoucha(3),
	GameControlTypeAll(4);

	private final int code;

	GameControlType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
