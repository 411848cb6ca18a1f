/*
 * Every minute, runs the SQL text of a file against the database and sends the results as an HTML
 * page in an HTTP PUT over a raw socket. doThis opens the socket and writes the request line and
 * Host header, then reads the whole file into one SQL batch. It renders each result set as a table
 * through ResultSetTableModelImpl and TableModelHTMLAdapter. Only after rendering does it write
 * Content-Length and the body, because the length is known only then.
 */
package com.altemex.util.database;

import com.altemex.util.model.table.ResultSetTableModel;
import com.altemex.util.model.table.ResultSetTableModelImpl;
import com.altemex.util.model.table.html.TableModelHTMLAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PostResults {

	public static void main(String[] args) throws SQLException, ClassNotFoundException, IOException, InterruptedException {
		// Loops until an exception escapes, pausing 60 seconds between runs.
		while (true) {
			doThis(args);
			Thread.sleep(60000);
		}
	}

	public static void doThis(String[] args) throws SQLException, ClassNotFoundException, IOException, InterruptedException {
		Socket sock = new Socket("home.example", 80);
		Writer w = new OutputStreamWriter(sock.getOutputStream());
		w.write("PUT /RESULTS HTTP/1.1\r\n");
		w.write("Host: home.example\r\n");
		Connection conn = DatabaseKluge.getConnection(DatabaseKluge.User.TrdRead, DatabaseKluge.Driver.jTDS, false);
		// args[0] is the path of the SQL file, whose lines are rejoined with CRLF into one
		// statement batch.
		File f = new File(args[0]);
		BufferedReader br = new BufferedReader(new FileReader(f));
		String s = null;
		StringBuilder sb = new StringBuilder();
		while ((s = br.readLine()) != null) {
			sb.append(s);
			sb.append("\r\n");
		}
		br.close();
		Statement stmt = conn.createStatement();
		stmt.execute(sb.toString());
		ResultSet rs = stmt.getResultSet();
		// When the first result is an update count, skip ahead to the first result set; with -1
		// and no result set, nothing was returned.
		if (rs == null && stmt.getUpdateCount() != -1)
			rs = nextResultSet(stmt);
		StringWriter sw = new StringWriter();
		sw.append("<html><body>");
		// Each result set becomes one HTML table in the same writer and is closed before the
		// statement moves on.
		while (rs != null) {
			System.out.println("RESULTS");
			ResultSetTableModel rstm = new ResultSetTableModelImpl();
			rstm.useResultSet(rs);
			TableModelHTMLAdapter t = new TableModelHTMLAdapter();
			t.setModel(rstm);
			t.addAllColumns();
			t.render(sw);
			rs.close();

			rs = nextResultSet(stmt);
		}
		sw.append("</body></html>");
		stmt.close();
		conn.close();
		// The blank line that follows ends the headers, and the rendered page is the body.
		w.write(new StringBuilder("Content-Length:").append(sw.toString().length()).toString());
		w.write("\r\n\r\n");
		w.write(sw.toString());
		w.flush();
		// Only the first line of the response, the status line, is read and printed.
		BufferedReader br2 = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		String line = br2.readLine();
		w.close();
		br.close();
		System.out.println(line);
		sock.close();
	}

	/**
	 * getMoreResults returns true for a result set and false for an update count or the end. Only
	 * the end gives getUpdateCount -1, so the loop passes over update counts until it finds a
	 * result set or the end.
	 */
	private static ResultSet nextResultSet(Statement stmt) throws SQLException {
		while (true) {
			if (stmt.getMoreResults())
				return stmt.getResultSet();
			if (stmt.getUpdateCount() == -1)
				return null;
		}
	}

}
