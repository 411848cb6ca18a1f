package com.telletro.prop.io;

import java.io.IOException;
import java.io.ObjectInputStream;

/*
 * Reads bytes from a string of upper-case hex digit pairs,
 * e.g. to deserialize an object that was written out as hex.
 */
public class HexInputStream extends java.io.InputStream {

	private final String s;
	private int location=0;
	public HexInputStream(String s) {
		this.s=s;
	}

	/**
	 * Accepts upper-case digits only; 'a' to 'f' throw IllegalArgumentException.
	 */
	private final static byte toByte(char c) {
		if(c>='0' && c<='9')
			return (byte)(c-'0');
		if(c>='A' && c<='F')
			return (byte)(c-'A'+10);
		throw new IllegalArgumentException(c+" is not a hex digit");
	}
	@Override
	public int read() throws IOException {
		if(location>=s.length())
			return -1;
		// Each byte consumes two characters, high digit first: "7F" gives 127 and "FF" gives 255,
		// never a negative value. An odd-length string fails on its last digit with
		// StringIndexOutOfBoundsException.
		int res=((0xF&toByte(s.charAt(location)))<<4)+((0xF&toByte(s.charAt(location+1)))<<0);
		location+=2;
		return res;
	}
	
	/**
	 * Reads one serialized object from the hex text and then closes the stream; characters after
	 * that object are left unread.
	 */
	public static Object hexToObject(String hex) throws IOException, ClassNotFoundException {
		final HexInputStream his=new HexInputStream(hex);
		final ObjectInputStream ois=new ObjectInputStream(his);
		final Object o=ois.readObject();
		ois.close();
		return o;
	}

}
