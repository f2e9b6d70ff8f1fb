package com.jalvilin.kissone.enums;

/**
 * The "type" of a message posted by a web game to updateScore.
 */
public enum MessageType {
	GAME_START(1),
	GAME_OVER(2),
	GAME_RANK(3),
	SUBMIT_RANK(4),
	ADD_SCORE(5),
	SPRITE_TO_FLOOR(6),
	BLOOD_LOSS(7),
	SPEED_UPDATE(8);

	private final int code;

	MessageType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
