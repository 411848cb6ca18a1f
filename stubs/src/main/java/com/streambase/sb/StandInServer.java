package com.streambase.sb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a TIBCO StreamBase server (sbd), for the stand-in client in com.streambase.sb.client.
 * Run it with {@code java com.streambase.sb.StandInServer PORT}: every line read from standard input
 * goes as a tuple to every dequeuing client; at the end of standard input the server stops.
 * <p>
 * Line protocol: a client sends "dequeue" or "admin" and the server answers "ok". A dequeuing client
 * then receives one tuple a line. An admin client sends "listConnections" and receives the number of
 * connections, then one line a connection: {@code id=N;peer=host:port;type=dequeue|admin}.
 */
public class StandInServer {

	private static class Client {
		final Socket socket;
		final PrintWriter out;
		final String entry;

		Client(Socket socket, PrintWriter out, String entry) {
			this.socket = socket;
			this.out = out;
			this.entry = entry;
		}
	}

	private final ServerSocket serverSocket;
	private final List<Client> clients = new CopyOnWriteArrayList<Client>();
	private int lastId = 0;

	/**
	 * Listens on the port (0: any free port) and accepts clients on a thread of its own.
	 */
	public StandInServer(int port) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(port));
		Thread acceptor = new Thread("StandInServer accept") {
			@Override
			public void run() {
				try {
					while (true)
						serve(serverSocket.accept());
				} catch (IOException e) {
					// closed
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	private void serve(final Socket socket) {
		Thread t = new Thread("StandInServer client") {
			@Override
			public void run() {
				Client client = null;
				try (Socket s = socket) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					PrintWriter out = new PrintWriter(s.getOutputStream());
					String type = in.readLine();
					synchronized (StandInServer.this) {
						if (serverSocket.isClosed())
							return;
						client = new Client(s, out, "id=" + ++lastId + ";peer=" + s.getInetAddress().getHostAddress() + ":" + s.getPort() + ";type=" + type);
						clients.add(client);
					}
					send(client, "ok");
					while ("listConnections".equals(in.readLine())) {
						List<String> list = new ArrayList<String>();
						for (Client c : clients)
							list.add(c.entry);
						send(client, list.size() + (list.isEmpty() ? "" : "\n") + String.join("\n", list));
					}
				} catch (IOException e) {
					// the client went away
				} finally {
					clients.remove(client);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static void send(Client client, String lines) {
		synchronized (client.out) {
			client.out.print(lines + "\n");
			client.out.flush();
		}
	}

	/**
	 * Sends the tuple to every dequeuing client.
	 */
	public void send(String tuple) {
		for (Client c : clients)
			if (c.entry.endsWith(";type=dequeue"))
				send(c, tuple);
	}

	/**
	 * Stops listening and closes every connection.
	 */
	public synchronized void close() throws IOException {
		serverSocket.close();
		for (Client c : clients)
			c.socket.close();
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]));
		System.err.println("StandInServer listening on sb://localhost:" + server.getPort());
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null)
			server.send(line);
		server.close();
	}
}
