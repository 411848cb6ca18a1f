/*
 * Runs a TCP server on port 81 that starts one handler thread per accepted connection and
 * exchanges a binary protocol with it. Each handler reads client commands that add or remove
 * integer topic ids or end the session. A companion thread meanwhile keeps sending a random float
 * for every subscribed topic. Both threads lock the shared topics list; the sender stops when the
 * socket is closed or a write fails.
 */
package com.altemex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class Crap implements Runnable
{
    private final Socket socket;

    public static void main(String args[]) throws IOException
    {
        ServerSocket server = new ServerSocket(81);
        server.setReuseAddress(true);

        System.out.println("Listening");

        // Accept errors are printed only while the server is still open, and the loop then accepts
        // again.
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                System.out.println("Got connection from " + socket.getInetAddress().getHostName());
                new Thread(new Crap(socket)).start();
            }
            catch (IOException e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    public Crap(Socket socket)
    {
        this.socket = socket;
    }

    @Override
    public void run()
    {
        try {
            _run();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Topic ids subscribed on this connection; adding allows duplicates, and each unsubscribe
     * removes a single occurrence.
     */
    private List<Integer> topics = new ArrayList<Integer>();

    public void _run() throws IOException
    {
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Each pass writes one record per topic: byte 0x01, the topic int, byte 0x02, then
                // Random.nextDouble() times 10000 as a float. It then sleeps Random.nextDouble()
                // times 200 milliseconds.
                while (!socket.isClosed()) {
                    synchronized (topics) {
                        for (Integer i : topics) {
                            double d = Random.nextDouble();
                            d *= 10000;
                            float f = (float) d;
                            try {
                                out.writeByte(0x01);
                                out.writeInt(i);
                                out.writeByte(0x02);
                                out.writeFloat(f);
                                out.flush();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }

                    try {
                        Thread.sleep((long) (Random.nextDouble() * 200));
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        System.out.println("Connection from " + socket.getInetAddress());

        // Reads one command byte per pass; at end of stream readByte throws EOFException, which
        // ends the handler through run's catch.
        for (;;) {
            byte b = in.readByte();
            System.out.print("Command:" + b + " ");
            // Command 0x00 carries one more byte and is answered with the two bytes 0x00 then
            // 0x01.
            if (b == 0x00) {
                byte i = in.readByte();
                System.out.print("Unicode:" + i);
                System.out.println("Respond with 01");
                out.writeByte(0x00);
                out.writeByte(0x01);
                out.flush();
            }
            else if (b == 0x03) {
                // Command 0x03 reads one trailing byte and clears the topics so the sender has
                // nothing left to write. It then closes the streams and socket, which also ends
                // the sender's loop.
                b = in.readByte();
                synchronized (topics) {
                    topics.clear();
                }
                System.out.println("Client disconnect:" + socket.getInetAddress());
                out.close();
                in.close();
                socket.close();
                return;
            }
            else {
                // Any other command is followed by a topic id. 0x02 unsubscribes it. Every other
                // value subscribes it and is followed by a count of strings, each an int length
                // and that many two-byte chars; a negative length aborts the handler.
                int i = in.readInt();
                System.out.println("Topic:" + i);
                if (b == 0x02) {
                    synchronized (topics) {
                        topics.remove(Integer.valueOf(i));
                    }
                }
                else {
                    synchronized (topics) {
                        topics.add(i);
                    }

                    int cnt = in.readInt();
                    System.out.println("Count:" + cnt);
                    for (int j = 0; j < cnt; j++) {
                        int len = in.readInt();
                        System.out.println("Length:" + len);
                        if (len < 0) throw new IOException("Invalid length: " + len);
                        StringBuilder cc = new StringBuilder();
                        for (int k = 0; k < len; k++) {
                            cc.append(in.readChar());
                        }
                        System.out.println(j + "\t" + cc.toString());
                    }
                }
            }
        }
    }
}
