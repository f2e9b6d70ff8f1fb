package com.jalvilin.kissone.enums;

/**
 * Which motor of a BLE toy a command drives: A, B or both.
 */
public enum DeviceControlType {
	DeviceControlTypeA,
	DeviceControlTypeB,
	DeviceControlTypeAB
}
