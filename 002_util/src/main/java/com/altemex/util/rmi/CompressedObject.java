/*
 * Wraps one payload so that serializing it writes GZIP-compressed data: writeObject puts a GZIP
 * stream and a new object stream over the outer stream, and readObject builds the same layers in
 * reverse.
 */
package com.altemex.util.rmi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressedObject<T> implements Serializable
{
	private T obj;
	
	public CompressedObject(T obj)
	{
		this.obj = obj;
	}
	
	public T getPayload()
	{
		return obj;
	}
	
	public void setPayload(T obj)
	{
		this.obj = obj;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException 
	{
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		out = new ObjectOutputStream(gzip);
		
		out.writeObject(obj);
		
		// finish writes the remaining compressed data and the GZIP trailer without closing the
		// outer stream.
		gzip.finish();
	}
	
	private void readObject(ObjectInputStream in) throws IOException
	{
		GZIPInputStream gzip = new GZIPInputStream(in);
		in = new ObjectInputStream(gzip);
		try
		{
			obj = (T)in.readObject();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
