/*
 * Checks ServerTcp over loopback in two steps. First, a client's lines arrive as packets in the
 * server's message queue, in the order they were sent. Second, a broadcast made by the server
 * reaches the client as one line.
 */
package prilenor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServerTcpTest {

	@Test
	void clientLinesReachTheQueueInOrderAndBroadcastsReachTheClient() throws Exception {
		int port;
		// Binding to port 0 gets a free port from the system, and closing the probe frees that
		// port so the server can bind it.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		ServerTcp server = new ServerTcp(port, "test");
		try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
			PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
			out.println("pause");
			out.println("state");

			Deque<IPacket> queue = server.getMessageQueue();
			List<String> received = new ArrayList<>();
			long end = System.currentTimeMillis() + 5000;
			// Object.wait needs the queue's monitor, which this block holds. The 100 ms cap makes
			// the loop re-check the 5 second deadline, so the assertion below reports whatever did
			// arrive.
			synchronized (queue) {
				while (received.size() < 2 && System.currentTimeMillis() < end) {
					if (queue.isEmpty())
						queue.wait(100);
					else
						received.add(queue.removeFirst().getMsg());
				}
			}
			assertEquals(List.of("pause", "state"), received);

			byte[] msg = "running 1.5\n".getBytes(StandardCharsets.UTF_8);
			server.broadcast(msg, 0, msg.length, null);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			assertEquals("running 1.5", in.readLine());
		}
	}
}
