/*
 * Accepts TCP connections on a port and serves simple HTTP/1.1 requests by passing them to an
 * HttpMiniServerListener. The constructor binds the ServerSocket and starts a daemon thread that
 * runs run(), which accepts connections until close(). Each accepted socket gets an
 * HttpMiniHandler, whose own daemon thread reads one request after another on that connection. For
 * each request it parses the request line, headers and Content-Length body, calls the listener
 * method that matches the request method, and writes the reply with a computed Content-Length.
 * Because all these threads are daemons, the JVM exits unless some other thread keeps running.
 */
package com.altemex.util.http;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpMiniServer implements Runnable
{
    private final ServerSocket server;
    private HttpMiniServerListener listener;

    public HttpMiniServer(int port, HttpMiniServerListener listener) throws IOException
    {
        // Rejected here because the request loop calls the listener for every POST, GET and PUT.
        if (listener == null)
            throw new IllegalArgumentException("null listener is not allowed.");

        this.server = new ServerSocket(port);
        this.server.setReuseAddress(true);
        this.listener = listener;
        Thread t = new Thread(this, "HttpMiniServer");
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException
    {
        // Closing makes the blocked accept() throw; run() then sees isClosed() and exits without
        // printing the trace.
        if (server != null) server.close();
    }

    public void setListener(HttpMiniServerListener listener)
    {
        this.listener = listener;
    }

    public void run()
    {
        System.out.println ("Listening for client commands...");
        Socket socket = null;
        HttpMiniHandler handler;
        while (!server.isClosed())
        {
            try
            {
                socket = server.accept();
                // The handler starts its own thread in its constructor, so the loop goes straight
                // back to accept(); an IOException while setting up a handler is printed and the
                // loop carries on.
                handler = new HttpMiniHandler(socket);
            }
            catch (IOException e)
            {
                if (!server.isClosed())
                    e.printStackTrace();
            }
        }
    }

    private class HttpMiniHandler 
    {
        private final Socket socket;
        private final BufferedWriter out;
        private final BufferedReader in;
        /**
         * The headers, body and read buffer are per-connection state reused for each request on
         * that connection and cleared at the start of each one.
         */
        private final Map headers = Collections.synchronizedMap(new HashMap());
        private final StringBuffer body = new StringBuffer();

        private final String remoteHost;

        HttpMiniHandler(Socket socket) throws IOException
        {
            this.socket = socket;
            this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            this.in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            remoteHost = socket.getInetAddress().getCanonicalHostName();
            Thread t = new Thread(new HttpMiniHandlerHelper(), "HttpMiniServer Handler");
            t.setDaemon(true);
            t.start();
        }

        
        private class HttpMiniHandlerHelper implements Runnable
        {
            public void run()
            {
                String line = "";
                try
                {
                while (true)
                {
                    try
                    {
                        headers.clear();
                        body.delete(0, body.length());
                        if (in == null)
                            break;
                        String command = in.readLine();
                        if (command == null)
                            break;
                        command = command.trim();

                        // A header key is the text before the first colon, so a line without a
                        // colon makes substring throw StringIndexOutOfBoundsException, which is
                        // not caught here; the finally block still closes the socket.
                        while ((line = in.readLine()) != null && line.trim().length() > 0)
                        {
                            line = line.trim();
                            int colonIndex = line.indexOf(":");
                            String key = line.substring(0, colonIndex);
                            String value = line.substring(colonIndex + 1, line.length()).trim();
                            headers.put(key, value);
                        }

                        // End of stream before the blank line closes the connection without
                        // passing the partial request on.
                        if (line == null)
                            break;


                        int contentLength;
                        if (headers.containsKey("Content-Length"))
                            contentLength = Integer.parseInt(headers.get("Content-Length").toString());
                        else
                            contentLength = 0;

                        // Counts bytes the same way as HttpMiniClient: up to 100 chars per read,
                        // minus their byte length in the default charset, until Content-Length is
                        // used up. End of stream before then returns, and the finally block closes
                        // the socket.
                        while (contentLength > 0)
                        {
                            int length = in.read(buffer);
                            if (length < 0)
                                return;
                            body.append(buffer, 0, length);
                            contentLength -= new String(buffer, 0, length).getBytes().length;
                        }
                        

                        HttpMiniResponse response = null;

                        // For "POST /x HTTP/1.1", fields[0] is "POST" and fields[1] is "/x",
                        // URL-decoded before the listener sees it; any other method gets a 405
                        // without a listener call. The listener field is read here, so
                        // setListener() takes effect on the next request.
                        String [] fields = command.split("\\s");
                        if ("POST".equals(fields[0]))
                            response = listener.doPost(URLDecoder.decode(fields[1]), body.toString());
                        else if ("GET".equals(fields[0]))
                            response = listener.doGet(URLDecoder.decode(fields[1]));
                        else if ("PUT".equals(fields[0]))
                            response = listener.doPut(URLDecoder.decode(fields[1]), body.toString());
                        else
                            response = new HttpMiniResponseImpl(405, "Method not allowed", "Method not allowed", null);

                        // A null response writes nothing, and the loop goes back to wait for
                        // another request on the same connection.
                        if (response != null)
                        {
                            out.write("HTTP/1.1 " + response.getResponseCode() + " " + response.getResponseString());
                            out.newLine();
                            // The length is the body's byte count, so getBody() must not return
                            // null; any listener headers follow, then a blank line and the body.
                            out.write("Content-Length: " + response.getBody().getBytes().length);
                            out.newLine();
                            if (response.getHeaders() != null && response.getHeaders().size() > 0)
                            {
                                Iterator itr = response.getHeaders().keySet().iterator();
                                while (itr.hasNext())
                                {
                                    String key = (String) itr.next();
                                    out.write(key + ": " + response.getHeaders().get(key).toString());
                                    out.newLine();
                                }
                            }
                            out.newLine();
                            if (response.getBody().length() > 0)
                                out.write(response.getBody());
                            out.flush();
                        }
                    }
                    catch (IOException e)
                    {
                        // Any IOException ends the request loop, and the finally block closes the
                        // socket.
                        break;
                    }
                }
                }
                finally
                {
                    try
                    {
                        socket.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }

        /**
         * Used only by this connection's helper thread, for reading request bodies.
         */
        private final char [] buffer = new char[100];

    }

    /**
     * Demo server on port 7000 that echoes the URI for POST and GET and returns null for PUT, so a
     * PUT gets no reply; the sleep keeps the JVM alive because the server threads are daemons.
     */
    public static void main(String[] args) throws IOException
    {
        new HttpMiniServer(7000, new HttpMiniServerListener()
        {
            public HttpMiniResponse doPost(final String uri, String body)
            {
                System.out.println ("POST received for " + uri + ":");
                System.out.println (body);

                return new HttpMiniResponse()
                {
                    public String getBody()
                    {
                        return "You asked for " + uri;
                    }

                    public Map getHeaders()
                    {
                        return null;
                    }

                    public int getResponseCode()
                    {
                        return 200;
                    }

                    public String getResponseString()
                    {
                        return "OK";
                    }
                    
                };
            }

            public HttpMiniResponse doGet(final String uri)
            {
                return doPost(uri, "");
            }

            public HttpMiniResponse doPut(final String uri, String body)
            {
                return null;
            }
        });
        try
        {
            Thread.sleep(500000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

    }

}
