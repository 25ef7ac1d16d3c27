/*
 * Checks udp_server end to end on loopback: it listens on port 8000, sends to port 8904 of its
 * host field, and can be started again once StopListen has closed the first socket. What the
 * listener receives shows only in what it prints, so System.out is redirected into a buffer while
 * the server runs and restored before each StopListen.
 */
package vv.tool.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class udp_serverTest {
	private static String receive(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[512], 512);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength());
	}

	/** Sends text to port 8000 and waits until the listener has printed it. */
	private static void hear(DatagramSocket peer, ByteArrayOutputStream printed, String text) throws Exception {
		byte[] data = text.getBytes();
		peer.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 8000));
		// Polls every 20 ms for up to 5 seconds before the final assertion.
		for (int i = 0; i < 250 && !printed.toString().contains(text); i++)
			Thread.sleep(20);
		assertTrue(printed.toString().contains(text));
	}

	@Test
	public void listensOn8000AndSendsTo8904OfTheHost() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		udp_server server = new udp_server();
		server.host = "127.0.0.1";
		try (DatagramSocket peer = new DatagramSocket(8904, InetAddress.getLoopbackAddress())) {
			// Without a timeout, a lost datagram would hang receive instead of failing the test.
			peer.setSoTimeout(5000);
			System.setOut(new PrintStream(printed, true));
			assertTrue(server.StartListen());
			hear(peer, printed, "hello listener");

			server.send("ping");
			assertEquals("ping", receive(peer));
			// A null message sends a fixed greeting instead.
			server.send(null);
			assertEquals("Hello IdeasAndroid!", receive(peer));
		} finally {
			System.setOut(out);
			server.StopListen();
		}
		// The socket may close after StopListen returns, so the test waits up to 3 seconds before
		// checking it.
		for (int i = 0; i < 150 && !server.udpSocket.isClosed(); i++)
			Thread.sleep(20);
		assertTrue(server.udpSocket.isClosed());

		// a second start, once the first listener has closed its socket, listens again
		System.setOut(new PrintStream(printed, true));
		// This peer only sends, so any free local port will do.
		try (DatagramSocket peer = new DatagramSocket()) {
			assertTrue(server.StartListen());
			hear(peer, printed, "listening again");
		} finally {
			System.setOut(out);
			server.StopListen();
		}
	}
}
