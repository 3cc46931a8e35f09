/*
 * Stand-in for the panel platform: values to KNX bytes and back, for the data types of the
 * stand-in panel's data file: 1 bit (1), 1 byte unsigned (5), 2 byte signed (7), 2 byte float (9).
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.dpe;

public class DPConvert {

	/** the bytes of a value of the data type; throws on a value the data type cannot take */
	public static byte[] convertToBytes(String value, int dataType) throws Exception {
		switch (dataType) {
		case 1:
			int bit = value.equals("true") ? 1 : value.equals("false") ? 0 : Integer.parseInt(value);
			return new byte[] { (byte) check(bit, 0, 1) };
		case 5:
			return new byte[] { (byte) check(Integer.parseInt(value), 0, 255) };
		case 7:
			int v = check(Integer.parseInt(value), -32768, 32767);
			return new byte[] { (byte) (v >> 8), (byte) v };
		case 9:
			// 0.01 * mantissa * 2^exponent; the 12 bit mantissa is halved until it fits
			double d = Double.parseDouble(value);
			double m = d * 100;
			int e = 0;
			while (e < 16 && (Math.round(m) < -2048 || Math.round(m) > 2047)) {
				m /= 2;
				e++;
			}
			if (e > 15 || d != d) {
				throw new Exception("out of range for a 2 byte float: " + value);
			}
			long mant = Math.round(m);
			int raw = (int) ((mant & 0x800) << 4 | e << 11 | mant & 0x7FF);
			return new byte[] { (byte) (raw >> 8), (byte) raw };
		}
		throw new Exception("data type not supported: " + dataType);
	}

	private static int check(int value, int min, int max) throws Exception {
		if (value < min || value > max) {
			throw new Exception("out of range " + min + ".." + max + ": " + value);
		}
		return value;
	}

	/** the value of the bytes: Boolean, Integer or Float */
	static Object toValue(byte[] raw, int dataType) {
		switch (dataType) {
		case 1:
			return Boolean.valueOf((raw[0] & 1) != 0);
		case 5:
			return new Integer(raw[0] & 0xFF);
		case 7:
			return new Integer((short) (raw[0] << 8 | raw[1] & 0xFF));
		case 9:
			int m = (raw[0] & 0x07) << 8 | raw[1] & 0xFF;
			if (raw[0] < 0) {
				m -= 2048;
			}
			return new Float(m * (1 << (raw[0] >> 3 & 0x0F)) / 100f);
		}
		throw new IllegalArgumentException("data type not supported: " + dataType);
	}
}
