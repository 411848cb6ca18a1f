/*
 * Runs a test server that accepts socket connections, logs the commands each client sends, and
 * streams random values for the topics the client has subscribed to. Each connection gets its own
 * thread running _run, which starts a writer thread and then reads commands in a loop. The reader
 * and the writer share the topics list, and each access to it locks the list. The writer stops
 * once the socket closes.
 */
package com.alrador.prop.util;

import com.telletro.prop.Random;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple test server that streams random values for the topics a client subscribes to.
 */
public class Crap implements Runnable {

    // -----------------------------------------------------
    // Variables -------------------------------------------
    // -----------------------------------------------------
    private final Socket socket;

    // -----------------------------------------------------
    // Constructors ----------------------------------------
    // -----------------------------------------------------
    public static void main(String[] args) throws IOException
    {
	// The port is fixed, and each accepted socket gets its own thread, so one slow client does not
	// hold up accept.
	ServerSocket server = new ServerSocket(81);
	server.setReuseAddress(true);
	System.out.println("Listening");
	while (!server.isClosed())
	{
	    try
	    {
		Socket s = server.accept();
		System.out.println("Got connection from "
			+ s.getInetAddress().getHostName());
		Thread t = new Thread(new Crap(s));
		t.start();
	    }
	    catch (IOException ioe)
	    {
		// Once the server socket is closed, the exception is expected and is not printed.
		if (!server.isClosed())
		{
		    ioe.printStackTrace();
		}
	    }
	}
    }

    public Crap(Socket s)
    {
	socket = s;
    }

    // -----------------------------------------------------
    // Runnable methods ------------------------------------
    // -----------------------------------------------------
    public void run()
    {
	try
	{
	    _run();
	}
	catch (IOException ioe)
	{
	    ioe.printStackTrace();
	}
    }

    /**
     * Holds the topic ids this client has subscribed to. The reader loop adds and removes ids and
     * the writer thread iterates over them.
     */
    private List<Integer> topics = new ArrayList<>();
    public void _run() throws IOException
    {
	final DataOutputStream out=new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
	
	// While the socket is open, each round sends one record per subscribed topic: byte 1, int
	// topic, byte 2, float value. It then sleeps a random time scaled to 200 ms. A failed write
	// ends only this writer thread.
	new Thread(new Runnable()
	{
	    public void run()
	    {
		while (!socket.isClosed())
		{
		    synchronized (topics)
		    {
			for (int i:topics)
			{
			    double d=Random.nextDouble();
			    // Scales the random value by 10000, so 0.25 becomes 2500.0 before it is narrowed
			    // to a float.
			    d*=10000;
			    float f=(float) d;
			    try {
				out.writeByte(1);
				out.writeInt(i);
				out.writeByte(2);
				out.writeFloat(f);
				out.flush();
			} catch (IOException e) {
			    e.printStackTrace();
			    return;
			}
			}
		    }
		    try {
			Thread.sleep((long)(Random.nextDouble()*200));
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
		}
	    }
	}).start();
	
	System.out.println("Connection from " + socket.getInetAddress());
	while (true)
	{
	    	// The command byte picks the message: 0 is a handshake, 3 is a disconnect, 2 is an
	    	// unsubscribe, and any other value is a subscribe.
	    	byte b = in.readByte();
		System.out.print("Command:"+b+" ");
		// The handshake reads one byte and always answers with the two bytes 0 and 1.
		if (b==0) {
			byte i=in.readByte();
			System.out.print("Unicode:"+i);
			System.out.println("Respond with 01");
			out.writeByte(0);
			out.writeByte(1);
			out.flush();
			continue;
		}
		else if (b==3) {
		    // The trailing byte is read and ignored. Clearing the list leaves the writer nothing
		    // to send before the socket closes.
		    in.readByte();
		    synchronized (topics) {
			topics.clear();
		    }
		    System.out.println("Client disconnect:"+socket.getInetAddress());
		    out.close();
		    in.close();
		    socket.close();
		    return;
		}
		int i = in.readInt();
		System.out.println("Topic:"+i);
		if (b==2) {
		    synchronized (topics) {
			// The Integer cast selects remove(Object), which drops one matching id. Without it,
			// remove(int) would treat the id as an index.
			topics.remove((Integer)i);
		    }
		}
		else {
		    synchronized (topics) {
			// Duplicates are kept, so a topic subscribed twice gets two values per round.
			topics.add(i);
		    }
		    // A subscribe then carries cnt strings, each an int length followed by that many
		    // two-byte chars, and they are only logged.
		    int cnt = in.readInt();
		    System.out.println("Count:"+cnt);
		    for (int j=0;j<cnt;j++) {
			int len=in.readInt();
			System.out.println("Length:"+len);
			char cc[]=new char[len];
			for (int k=0;k<len;k++) {
			    cc[k]=in.readChar();
			}
			System.out.println(j+"\t"+new String(cc));
		    }
		}
	}
    }
}
