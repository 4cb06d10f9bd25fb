/*
 * Tests each call of FuzeInCommunication against a local HTTP server. That server is started once
 * per class on a free port and answers with exactly the request body or query it received, so most
 * assertions compare the returned string with the form the client should have sent. Before each
 * test the client is pointed back at that server, because several tests redirect it to a refusing
 * port, a silent server or a proxy. SilentServer counts connections and never answers, which lets
 * tests check retries and that nothing is sent.
 */
package com.obdanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import fuzein.FuzeInServer;

/** Runs each call of FuzeInCommunication against the FuzeIn stand-in in stubs/, which echoes what it gets. */
public class FuzeInCommunicationTest
{
	private static HttpServer server;
	private static String url;
	private final FuzeInCommunication fuzeIn = new FuzeInCommunication();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = FuzeInServer.start(0);
		// The echo server's context is "/", so the "/fuzein" path still matches it.
		url = "http://localhost:" + server.getAddress().getPort() + "/fuzein";
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	@Before
	public void connect() throws Exception
	{
		// The client is static and shared, so every test sets it up anew.
		fuzeIn.setFuzeInConnection(url, 5000, 5000, 3);
	}

	/**
	 * Form-encodes in UTF-8, which is how the client is expected to send the JSON data; "Zürich"
	 * becomes "Z%C3%BCrich", as the next test checks.
	 */
	private static String encode(Object value) throws Exception
	{
		return URLEncoder.encode(value.toString(), "UTF-8");
	}

	@Test
	public void callServiceSendsKeyActionAndData() throws Exception
	{
		JSONObject data = new JSONObject().put("city", "Zürich");
		String answer = fuzeIn.callService("k1", data);
		// The expected order is key, then action, then data.
		assertEquals("identification_key=k1&action=call_service&data=" + encode(data), answer);
		assertTrue(answer.contains("Z%C3%BCrich"));
		// With null data the data field is left out entirely, not sent empty.
		assertEquals("identification_key=k1&action=call_service", fuzeIn.callService("k1", null));
	}

	@Test
	public void sendFuzeInRequestWithoutKey() throws Exception
	{
		JSONObject data = new JSONObject().put("n", 1);
		assertEquals("action=list&data=" + encode(data), fuzeIn.sendFuzeInRequest("list", data));
	}

	@Test
	public void sendFuzeInRequestWithKey() throws Exception
	{
		assertEquals("identification_key=k2&action=list", fuzeIn.sendFuzeInRequest("list", "k2", null));
	}

	@Test
	public void sendFuzeInRequestAppendsExtrasInOrder() throws Exception
	{
		JSONObject data = new JSONObject().put("n", 1);
		NameValuePair[] extras = { new BasicNameValuePair("b", "2"), new BasicNameValuePair("action", "other") };
		// Extras follow the fixed fields in their given order, and a duplicate "action" is sent
		// again rather than replacing the first.
		assertEquals("identification_key=k3&action=list&data=" + encode(data) + "&b=2&action=other",
				fuzeIn.sendFuzeInRequest("list", "k3", data, extras));
	}

	@Test
	public void downloadDataWritesAnswerIntoNewFolder() throws Exception
	{
		// Failed writes must give their connections back: the pool holds 20 for this route.
		String unwritable = new File(folder.newFile("plain"), "answer.txt").getPath();
		// The parent of this path is a regular file, so every write fails; if any of these 20
		// calls kept its connection, the call below would find no free connection.
		for (int i = 0; i < 20; i++)
			assertThrows(IOException.class, () -> fuzeIn.downloadData("k4", unwritable, null));
		File output = new File(folder.getRoot(), "not/yet/answer.txt");
		// Neither "not" nor "yet" exists yet, so downloadData must create the parent folders.
		fuzeIn.downloadData("k4", output.getPath(), null);
		assertEquals("identification_key=k4&action=call_service",
				new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void uploadDataSendsMultipartWithFile() throws Exception
	{
		File file = folder.newFile("report.txt");
		Files.write(file.toPath(), "file bytes".getBytes(StandardCharsets.UTF_8));
		// The answer is the echoed multipart body with its line breaks dropped.
		String answer = fuzeIn.uploadData("k5", file.getPath());
		assertTrue(answer, answer.contains("name=\"identification_key\"k5"));
		assertTrue(answer, answer.contains("name=\"file_name\"report.txt"));
		assertTrue(answer, answer.contains("name=\"action\"call_service"));
		// The multipart filename is the full path as passed, not just the file's name.
		assertTrue(answer, answer.contains("name=\"binary\"; filename=\"" + file.getPath() + "\""));
		assertTrue(answer, answer.contains("binary/octet-streamfile bytes"));
		// With no connection to be had, the file is closed all the same.
		ServerSocket refusing = new ServerSocket(0);
		// Binding and then closing leaves a port with nothing listening, so the connection is
		// refused.
		refusing.close();
		fuzeIn.setFuzeInConnection("http://localhost:" + refusing.getLocalPort() + "/fuzein", 5000, 5000, 3);
		assertThrows(IOException.class, () -> fuzeIn.uploadData("k5", file.getPath()));
		// Relies on /proc, so this check only works on Linux.
		assertEquals(0, openHandles(file));
	}

	/** Counts this process's open handles on the file, as Linux lists them in /proc/self/fd. */
	private static long openHandles(File file) throws Exception
	{
		long count = 0;
		// Each entry is a link to what one descriptor refers to; resolving it canonically lets it
		// be compared with the file.
		for (File handle : new File("/proc/self/fd").listFiles())
			if (handle.getCanonicalFile().equals(file.getCanonicalFile()))
				count++;
		return count;
	}

	@Test
	public void uploadDataOfMissingFileSendsNothing() throws Exception
	{
		try (SilentServer silent = new SilentServer())
		{
			fuzeIn.setFuzeInConnection(silent.url, 5000, 5000, 3);
			assertThrows(FileNotFoundException.class,
					() -> fuzeIn.uploadData("k6", new File(folder.getRoot(), "missing.txt").getPath()));
			// No connection at all shows the file is opened before any connection is made.
			assertEquals(0, silent.connections.get());
		}
	}

	@Test
	public void proxyCarriesRequestsForUnresolvableHost() throws Exception
	{
		// The .invalid domain never resolves, so an answer can only come through the proxy, which
		// is the echo server here.
		fuzeIn.setFuzeInConnection("http://fuzein.invalid/svc", 5000, 5000, 3, "localhost",
				server.getAddress().getPort());
		assertEquals("identification_key=k7&action=call_service", fuzeIn.callService("k7", null));
	}

	@Test
	public void releaseConnectionStopsCallsUntilReconnected() throws Exception
	{
		fuzeIn.releaseConnection();
		// After release, calls fail with IllegalStateException until the connection is set again.
		assertThrows(IllegalStateException.class, () -> fuzeIn.callService("k8", null));
		fuzeIn.setFuzeInConnection(url, 5000, 5000, 3);
		assertEquals("identification_key=k8&action=call_service", fuzeIn.callService("k8", null));
	}

	@Test
	public void unansweredRequestIsTriedRetryCountTimes() throws Exception
	{
		try (SilentServer silent = new SilentServer())
		{
			fuzeIn.setFuzeInConnection(silent.url, 5000, 5000, 3);
			assertThrows(NoHttpResponseException.class, () -> fuzeIn.callService("k9", null));
			// A retry count of 3 means three connections in all, not one plus three.
			assertEquals(3, silent.connections.get());
		}
	}

	@Test
	public void executeGetReturnsAnswer() throws Exception
	{
		// An anonymous subclass gives access to executeGet; the server echoes the raw query, so
		// "%20" comes back unchanged.
		assertEquals("a=1&b=x%20y", new HttpNotificationController()
		{
			String get() throws Exception
			{
				return executeGet(new HttpGet(url + "?a=1&b=x%20y"));
			}
		}.get());
	}

	/** A local server that counts connections and closes each one without answering. */
	private static class SilentServer implements AutoCloseable
	{
		final ServerSocket socket = new ServerSocket(0);
		final String url = "http://localhost:" + socket.getLocalPort() + "/fuzein";
		final AtomicInteger connections = new AtomicInteger();

		SilentServer() throws Exception
		{
			// The loop ends when close() closes the socket, since accept then throws and the catch
			// drops out to the loop test.
			Thread thread = new Thread(() -> {
				while (!socket.isClosed())
				{
					try (Socket client = socket.accept())
					{
						connections.incrementAndGet();
						// Ends the output with no reply, so the client sees no HTTP response; the
						// read loop then drains the request until the client closes.
						client.shutdownOutput();
						InputStream in = client.getInputStream();
						while (in.read() != -1)
						{
						}
					}
					catch (Exception ignored)
					{
					}
				}
			});
			// As a daemon thread it does not keep the JVM alive after the tests finish.
			thread.setDaemon(true);
			thread.start();
		}

		@Override
		public void close() throws Exception
		{
			socket.close();
		}
	}
}
