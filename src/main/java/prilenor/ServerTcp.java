/*
 * Runs a line-based TCP server. The constructor binds the port and starts a thread that accepts
 * clients, and addClient connects out to a given address; both paths end in addClientImpl. Each
 * client gets two threads: one turns every received line into a TcpPacket on the shared message
 * queue, and a Broadcaster drains that client's own outgoing queue to its socket. broadcast queues
 * data for every client, while asyncSend queues it only for the sender of a received packet.
 */
package prilenor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerTcp implements IServer {
	
	private final String d_desc;
	private ServerSocket d_serverSkt;
	private List<ClientTcp> d_clients;
	private Deque<IPacket> d_msgQueue;
	
	
	/**
	 * A bind failure is rethrown as a RuntimeException, so construction fails. Port 0 lets the
	 * system choose a free port, which the listener thread prints.
	 */
	public ServerTcp(int port, String desc) {
		d_desc = desc;
		try {
			d_serverSkt = new ServerSocket(port);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// The synchronized list locks each call, but iterating over it still needs an explicit
		// lock, which broadcast and addClientImpl take.
		d_clients = Collections.synchronizedList(new ArrayList<ClientTcp>());
		d_msgQueue = new ArrayDeque<IPacket>();
		
		String tname = String.format("[%s] Client Listener", desc);
		Thread t = new Thread(new Runnable(){
			public void run() {
				listenForClients();
			}
		}, tname);
		t.start();
	}
	
	
	public Deque<IPacket> getMessageQueue() {
		return d_msgQueue;
	}
	
	
	
	/**
	 * Never returns: an accept failure is printed and the loop waits for the next connection.
	 */
	private void listenForClients() {
		System.out.println("TCP Server Listening on port: " + d_serverSkt.getLocalPort());
		
		while (true) {
			try {
				Socket clientSkt = d_serverSkt.accept();
				System.out.printf("Connected to: %s:%d%n", clientSkt.getInetAddress().getHostName(), clientSkt.getPort());
				addClientImpl(clientSkt);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Outbound connections are handled exactly like accepted ones. A connect failure is printed
	 * rather than thrown.
	 */
	@Override
	public void addClient(InetSocketAddress addr) {
		try
		{
			Socket clientSkt = new Socket(addr.getAddress(), addr.getPort());
			System.out.printf("Connected to: %s:%d%n", clientSkt.getInetAddress().getHostName(), clientSkt.getPort());
			addClientImpl(clientSkt);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	@Override
	public void broadcast(byte[] msg, int offset, int length,  Object mergeId) {
		BroadcastData bd = new BroadcastData(msg, offset, length, mergeId);
		synchronized(d_clients) {
			for (ClientTcp client : d_clients)
				client.broadcaster.broadcast(bd);
		}
	}
	
	
	@Override
	public void asyncSend(IPacket recvPacket, byte [] msg, int offset, int length, Object mergeId) {
		// recvPacket must be a TcpPacket from this server, otherwise the cast throws
		// ClassCastException.
		TcpPacket packet = (TcpPacket)recvPacket;
		packet.d_sender.broadcaster.broadcast(new BroadcastData(msg, offset, length, mergeId));
	}
	
	
	private void addClientImpl(Socket clientSocket) throws IOException {
		ClientTcp client;
		synchronized(d_clients) {
			// The id is the number of clients listed at that moment, so it is 2 when two are
			// already connected.
			int clientId = d_clients.size(); 
			client = new ClientTcp(clientId, clientSocket);
			String bcName = String.format("[%s] out: %s", d_desc, client.name);
			// The broadcaster is created before the client joins the list, under the same lock, so
			// broadcast never sees a client whose broadcaster is still null.
			client.beginBroadcast(this, bcName);
			d_clients.add(client);
		}
		
		// start a thread which reads from the client
		Runnable runner = new Runnable() {
			public void run() {
				try {
					System.out.println("Listening to: " + client.name);
					BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8));
					String line = reader.readLine();
					while (line != null) {
						synchronized(d_msgQueue) {
							d_msgQueue.add(new TcpPacket(client, line));
							d_msgQueue.notify();
						}
						line = reader.readLine();
					}
				} catch (SocketException e) {
					System.err.printf("[%s] %s%n", client.name, e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// After end of stream or a read error, outgoing sends stop, the client leaves the
				// list, and its socket is closed, in that order.
				client.broadcaster.stop();
				removeClient(client);
				try {
					clientSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		String tname = String.format("[%s] in : %s", d_desc, client.name);
		Thread t = new Thread(runner, tname);
		t.start();
	}
	
	
	private void removeClient(ClientTcp client) {
		System.out.printf("[%s] %s%n", client.name, "<disconnected>");
		d_clients.remove(client);
	}
	
	
	/**
	 * Holds the caller's array without copying it, so those bytes must stay unchanged until the
	 * broadcaster has written them.
	 */
	private static class BroadcastData {
		public final byte[] data;
		public final int offset;
		public final int len;
		public final Object mergeId;
		
		public BroadcastData(byte[] data, int offset, int len, Object mergeId) {
			this.data = data;
			this.offset = offset;
			this.len = len;
			this.mergeId = mergeId;
		}
	}
	
	
	public static class ClientTcp {
		public final int id;
		public final String name;
		public final Socket socket;
		public Broadcaster broadcaster;
		
		
		public ClientTcp(int id, Socket socket) throws IOException {
			this.id = id;
			this.name = String.format("%s:%d", socket.getInetAddress().getHostName(), socket.getPort());
			this.socket = socket;
			// Disables Nagle's algorithm, so small messages are sent at once rather than batched.
			socket.setTcpNoDelay(true);
		}
		
		
		public Thread beginBroadcast(ServerTcp server, String threadName) {
			broadcaster = new Broadcaster(server, this);
			Thread t = new Thread(broadcaster, threadName);
			t.start();
			return t;
		}
	}
	
	
	private static class Broadcaster implements Runnable {
		private final ServerTcp d_server;
		private final ClientTcp d_client;
		private final AtomicBoolean d_running;
		
		private final Deque<BroadcastData> d_dataQueue;
		
		
		public Broadcaster(ServerTcp server, ClientTcp client) {
			d_server = server;
			d_client = client;
			d_running = new AtomicBoolean(true);
			d_dataQueue = new ArrayDeque<BroadcastData>();
		}
		
		
		/**
		 * With a mergeId, the first queued item with an equal mergeId is dropped and the new data
		 * goes to the tail. For example, [A(m1), B(none)] plus C(m1) becomes [B, C]. A slow client
		 * therefore skips superseded data.
		 */
		public void broadcast(BroadcastData data) {
			synchronized(d_dataQueue) {
				if (data.mergeId != null) {
					// this data needs to be merged into the data to send
					Iterator<BroadcastData> it = d_dataQueue.iterator();
					while (it.hasNext()) {
						BroadcastData next = it.next();
						if (next.mergeId != null && next.mergeId.equals(data.mergeId)) {
							// found an old packet to replace
							it.remove();
							break;
						}
					}
				}
				
				// add this packet
				d_dataQueue.add(data);
				d_dataQueue.notifyAll();
			}
		}
		
		
		/**
		 * notifyAll wakes a run loop blocked in wait, so it sees the cleared flag and returns.
		 */
		public void stop() {
			d_running.set(false);
			synchronized(d_dataQueue) {
				d_dataQueue.notifyAll();
			}
		}
		
		
		@Override
		public void run() {
			// Interrupts are ignored. Once stopped, an empty queue ends the thread at once, while
			// a non-empty queue still sends one more item before this check exits.
			while (d_running.get()) {
				// wait for the next packet to arrive
				BroadcastData bd;
				synchronized(d_dataQueue) {
					while (d_dataQueue.isEmpty()) {
						try {
							d_dataQueue.wait();
						} catch (InterruptedException e) {
						}
						if (!d_running.get())
							return;
					}
					bd = d_dataQueue.removeFirst();
				}
				
				// send the packet
				try {
					OutputStream strm = d_client.socket.getOutputStream();
				    strm.write(bd.data, bd.offset, bd.len);
				    strm.flush();
				} catch (IOException e) {
					System.err.printf("Error sending to client %s:%s. Disconnecting.%n", d_client.socket.getInetAddress(), d_client.socket.getPort());
					// A write failure removes the client from the list, so later broadcasts skip
					// it, and ends this thread.
					d_server.removeClient(d_client);
					return;
				}
			}
		}
	}
	
	
	/**
	 * Pairs a received line with the client it came from; getClientId reports that client's id.
	 */
	public class TcpPacket implements IPacket {
		private ClientTcp d_sender;
		private String d_msg;
		
		
		public TcpPacket(ClientTcp sender, String msg) {
			d_sender = sender;
			d_msg = msg;
		}


		@Override
		public String getMsg() {
			return d_msg;
		}
		
		
		public ClientTcp getSender() {
			return d_sender;
		}


		@Override
		public int getClientId() {
			return d_sender.id;
		}
		
	}
	
	
}
