package com.welbefen.opendoor;

public class BleConstants {
	/** Hex digits used to print a lock board number read from an 11-byte advert. */
	public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			'A', 'B', 'C', 'D', 'E', 'F'};
}
