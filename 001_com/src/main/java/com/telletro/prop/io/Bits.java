package com.telletro.prop.io;

/**
 * Static packing of primitive values into a byte array at a byte offset, big-endian,
 * and the 4-byte compact form of prices.
 */
public class Bits {

	/**
	 * Compact prices are fixed point with 4 decimal places: the int holds
	 * Math.round(price * 10000), so prices up to +/-214748.3647 are kept to 0.0001.
	 * 0 is 0.0 (zero-filled storage reads as 0.0) and Integer.MIN_VALUE stands for NaN.
	 */
	private static final double PRICE_SCALE = 10000.0;
	private static final int NAN_PRICE = Integer.MIN_VALUE;

	private Bits() {
	}

	public static long getLong(byte[] b, int off) {
		long v = 0;
		for (int i = 0; i < 8; i++) {
			v = (v << 8) | (b[off + i] & 0xFF);
		}
		return v;
	}

	public static void putLong(byte[] b, int off, long v) {
		for (int i = 7; i >= 0; i--) {
			b[off + i] = (byte) v;
			v >>>= 8;
		}
	}

	public static int getInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	public static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}

	public static double getDouble(byte[] b, int off) {
		return Double.longBitsToDouble(getLong(b, off));
	}

	public static void putDouble(byte[] b, int off, double v) {
		putLong(b, off, Double.doubleToLongBits(v));
	}

	/**
	 * @return the compact 4-byte form of a price (see PRICE_SCALE)
	 */
	public static int toIntPrice(double price) {
		if (Double.isNaN(price)) {
			return NAN_PRICE;
		}
		return (int) Math.round(price * PRICE_SCALE);
	}

	/**
	 * @return the price held in the compact form i
	 */
	public static double fromIntPrice(int i) {
		if (i == NAN_PRICE) {
			return Double.NaN;
		}
		return i / PRICE_SCALE;
	}

}
