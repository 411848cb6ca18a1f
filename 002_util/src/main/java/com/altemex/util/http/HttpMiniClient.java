/*
 * Sends HTTP/1.1 POST requests to one host and port over a single socket kept open between calls.
 * It parses each reply's status line, headers and Content-Length body into an
 * HttpMiniResponseImpl. The constructor connects through init(). doPost() runs _doPost() and, if
 * that throws an IOException, reconnects with init() and tries once more. The header map, body
 * buffer and 100-char read buffer are fields reused by every call, so calls must not overlap.
 * close() releases the streams and socket.
 */
package com.altemex.util.http;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HttpMiniClient 
{
    private Socket socket;
    private BufferedWriter out;
    private BufferedReader in;
    /**
     * Cleared at the start of each _doPost() and handed by reference to the response it builds, so
     * a later call also empties the headers of an earlier response still held.
     */
    private final Map headers = Collections.synchronizedMap(new HashMap());
    private final StringBuffer responseBody = new StringBuffer();

    private String hostname;
    private int port;

    public HttpMiniClient(String hostname, int port) throws UnknownHostException, IOException
    {
        this.hostname = hostname;
        this.port = port;
        init();
    }


    public void close() throws IOException
    {
        if (out != null) out.close();
        if (in != null) in.close();
        if (socket != null) socket.close();
    }


    private void init() throws IOException, UnknownHostException
    {
        // Closes any earlier connection first, ignoring errors, so a reconnect after a failed
        // request replaces the old socket instead of keeping it open.
        try
        {
            if (out != null) out.close();
            if (in != null) in.close();
            if (socket != null) socket.close();
        }
        catch (IOException e)
        {
            // Ignore.
        }

        socket = new Socket(hostname, port);
        out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }


    public boolean isConnected()
    {
        return socket.isConnected();
    }


    /**
     * Only an IOException leads to the one reconnect and retry; a second IOException, or any other
     * exception such as a failed parse, reaches the caller.
     */
    public HttpMiniResponse doPost(String uri, String requestBody) throws IOException
    {
        try
        {
            return _doPost(uri, requestBody);
        }
        catch (IOException ioe)
        {
            init();
            return _doPost(uri, requestBody);
        }
    }


    private final char [] buffer = new char[100];
    HttpMiniResponse _doPost(String uri, String requestBody) throws IOException
    {
        headers.clear();
        responseBody.delete(0, responseBody.length());

        // The one-argument URLEncoder.encode also encodes slashes and spaces, so "/a b" is sent as
        // "%2Fa+b", and HttpMiniServer turns it back into "/a b" with URLDecoder.
        out.write("POST " + URLEncoder.encode(uri) + " HTTP/1.1");
        out.newLine();
        out.write("Host: " + hostname + ":" + port);
        out.newLine();
        // Counts bytes in the platform default charset, not chars, because the peer reads that
        // many bytes; under UTF-8 the body "é" is 1 char but 2 bytes.
        out.write("Content-Length: " + requestBody.getBytes().length);
        out.newLine();
        out.newLine(); // This is just the end of headers indicator.
        if (requestBody.length() > 0) out.write(requestBody);
        out.flush();

        String line = in.readLine();
        if (line == null) return null;
        line = line.trim();

        String[] fields = line.split("\\s");
        int responseCode = Integer.parseInt(fields[1]);
        String responseString = fields[2];

        while ((line = in.readLine()) != null && line.trim().length() > 0)
        {
            if (line == null) return null;
            line = line.trim();

            int colonIndex = line.indexOf(":");
            String key = line.substring(0, colonIndex);
            String value = line.substring(colonIndex + 1, line.length()).trim();
            headers.put(key, value);
        }


        int contentLength;
        if (headers.containsKey("Content-Length"))
            contentLength = Integer.parseInt(headers.get("Content-Length").toString());
        else
            contentLength = 0;

        // Reads at most 100 chars at a time and subtracts their re-encoded byte count until
        // Content-Length bytes are consumed; end of stream before then returns null, and a missing
        // Content-Length header means an empty body.
        while (contentLength > 0)
        {
            int length = in.read(buffer);
            if (length < 0)
                return null;
            responseBody.append(buffer, 0, length);
            contentLength -= new String(buffer, 0, length).getBytes().length;
        }

        return new HttpMiniResponseImpl(responseCode, responseString, responseBody.toString(), headers);
    }
 
    public static void main(String[] args) throws UnknownHostException, IOException
    {
        HttpMiniClient miniClient = new HttpMiniClient("localhost", 7000);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line = null;
        while (true)
        {
            try
            {
                line = stdin.readLine();
                System.out.println ("Sending you request.");
                HttpMiniResponse miniResponse = miniClient.doPost(line, "This is the body.");
                System.out.println ("Response:" + miniResponse.getResponseCode() + " " + miniResponse.getResponseString());
                System.out.println (miniResponse.getBody());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
