package com.welbefen.opendoor;

public class Hex {

	private static final char[] DIGITS_LOWER = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static final char[] DIGITS_UPPER = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Little-endian: low byte first.
	 */
	public static int byte2Int(byte[] data, int start){
		// Reads from start to the end of the array. Example: {0x34, 0x12} from 0 gives 0x1234.
		int res = 0;
		for(int  i=start;i<data.length;i++){
			res+= ((data[i]&0xff)<<(8*(i-start)));
		}
		return res;
	}

	/**
	 * Each pair of characters becomes one byte, high nibble first: "1a" gives 0x1A. An odd length
	 * or a non-hex character throws.
	 */
	public static byte[] decodeHex(final char[] data) {
		final int len = data.length;
		if ((len & 0x01) != 0) {
			throw new RuntimeException("Odd number of characters.");
		}

		final byte[] out = new byte[len >> 1];
		for (int i = 0, j = 0; j < len; i++) {
			int f = toDigit(data[j], j) << 4;
			j++;
			f = f | toDigit(data[j], j);
			j++;
			out[i] = (byte) (f & 0xFF);
		}
		return out;
	}

	/**
	 * Defaults to lowercase digits, whereas encodeHexStr(byte[]) defaults to uppercase.
	 */
	public static char[] encodeHex(final byte[] data) {
		return encodeHex(data, true);
	}

	public static String encodeHexStr(final byte[] data) {
		return encodeHexStr(data, false);
	}

	/**
	 * Converts an int to bytes, low byte first.
	 * @param value the int
	 * @param size  the array length in bytes
	 * @return the bytes
	 */
	public static byte[] int2Byte(int value,int size) {
		// Little-endian: int2Byte(0x01020304, 4) gives {04, 03, 02, 01}. Java masks int shift
		// counts to five bits, so offsets from 4 on repeat the bytes from offset 0.
		byte[] data = new byte[size];
		for (int offset = 0; offset < size; offset++) {
			data[offset] = (byte) ((value >> (offset * 8)) & 0xFF);
		}
		return data;
	}

	/**
	 * Converts an int to bytes, high byte first.
	 * @param value the int
	 * @param size  the array length in bytes
	 * @return the bytes
	 */
	public static byte[] int2ByteByLow(int value,int size) {
		// Big-endian: int2ByteByLow(0x01020304, 4) gives {01, 02, 03, 04}.
		byte[] data = new byte[size];
		int index = 0;
		for (int offset = size-1; offset >=0; offset--) {
			data[index] = (byte) ((value >> (offset * 8)) & 0xFF);
			++index;
		}
		return data;
	}

	/**
	 * Converts a hex string to bytes.
	 *
	 */
	public static byte[] hexString2Bytes(String src) {
		byte[] ret = null;
		if (src == null || "".equals(src)) {
			return null;
		}
		// Null, empty or one-character input returns null. With an odd length the last character
		// is ignored.
		byte[] tmp = src.getBytes();
		int size = tmp.length / 2;
		if (size <= 0) {
			return null;
		}
		ret = new byte[size];
		for (int i = 0; i < size; i++) {
			ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
		}
		return ret;
	}

	/**
	 * Converts a long to bytes, low byte first.
	 * @param value the long
	 * @param size  the array length in bytes
	 * @return the bytes
	 */
	public static byte[] long2Byte(long value,int size) {
		byte[] data = new byte[size];
		for (int offset = 0; offset < size; offset++) {
			data[offset] = (byte) ((value >> (offset * 8)) & 0xFF);
		}
		return data;
	}

	/**
	 * Converts a long to bytes, high byte first.
	 * @param value the long
	 * @param size  the array length in bytes
	 * @return the bytes
	 */
	public static byte[] long2ByteByLow(long value,int size) {
		byte[] data = new byte[size];
		int index = 0;
		for (int offset = size-1; offset >=0; offset--) {
			data[index] = (byte) ((value >> (offset * 8)) & 0xFF);
			++index;
		}
		return data;
	}

	/**
	 * Parses an int, or gives 0 when the text is no number.
	 *
	 * @param data
	 *            the number as text
	 * @return the int
	 */
	public static int str2int(String data) {
		// A null string also lands in the catch, because parseInt throws NumberFormatException for
		// it.
		int res = 0;
		try {
			res = Integer.parseInt(data);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return res;
	}


	protected static int toDigit(final char ch, final int index) {
		final int digit = Character.digit(ch, 16);
		if (digit == -1) {
			throw new RuntimeException("Illegal hexadecimal character " + ch
					+ " at index " + index);
		}
		return digit;
	}

	/**
	 * Combines two hex characters into one byte.
	 * @param src0
	 *            the high hex digit
	 * @param src1
	 *            the low hex digit
	 * @return the byte
	 */
	public static byte uniteBytes(byte src0, byte src1) {
		// Byte.decode takes "0x" plus one hex digit, so a non-hex byte throws
		// NumberFormatException.
		byte b0 = Byte.decode("0x" + new String(new byte[] { src0 }))
				.byteValue();
		b0 = (byte) (b0 << 4);
		byte b1 = Byte.decode("0x" + new String(new byte[] { src1 }))
				.byteValue();
		// The nibbles don't overlap, so XOR acts as OR: '3','A' gives 0x30 ^ 0x0A = 0x3A.
		byte ret = (byte) (b0 ^ b1);
		return ret;
	}

	public static char[] encodeHex(final byte[] data, final boolean toLowerCase) {
		return encodeHex(data, toLowerCase ? DIGITS_LOWER : DIGITS_UPPER);
	}

	public static String encodeHexStr(final byte[] data,
			final boolean toLowerCase) {
		return encodeHexStr(data, toLowerCase ? DIGITS_LOWER : DIGITS_UPPER);
	}

	protected static char[] encodeHex(final byte[] data, final char[] toDigits) {
		final int l = data.length;
		final char[] out = new char[l << 1];
		int i = 0;
		for (int j = 0; i < l; i++) {
			// The mask clears the sign extension, so the index stays in 0..15: 0xAB gives 'a','b'
			// with lowercase digits.
			out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
			out[j++] = toDigits[0x0F & data[i]];
		}
		return out;
	}

	public static String encodeHexStr(final byte[] data, final char[] toDigits) {
		return new String(encodeHex(data, toDigits));
	}
}
