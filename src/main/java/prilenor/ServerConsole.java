/*
 * Serves the IServer interface over the process's own console. A thread started by the constructor
 * reads standard input line by line and queues each line as a packet from client 0. broadcast and
 * asyncSend write outgoing bytes to standard output. It has no client connections, so addClient
 * does nothing.
 */
package prilenor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

public class ServerConsole implements IServer, Runnable {
	
	private Deque<IPacket> d_msgQueue;
	
	
	public ServerConsole() {
		d_msgQueue = new ArrayDeque<IPacket>();
		Thread t = new Thread(this);
		t.start();
	}
	
	
	public void exec(String line) {
		IPacket pkt = new IPacket() {

			@Override
			public String getMsg() {
				return line;
			}

			@Override
			public int getClientId() {
				return 0;
			}
			
		};
		// The deque is an unsynchronized ArrayDeque, so any reader of getMessageQueue must lock
		// the same object; a reader can also wait on it for this notify.
		synchronized(d_msgQueue) {
			d_msgQueue.add(pkt);
			d_msgQueue.notify();
		}
	}


	public void run() {
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line = null;
		
	    try {
			line = reader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    // Reading stops at end of input, when readLine returns null, or at the first read error.
	    while (line != null) {
	    	exec(line);
	    	try {
				line = reader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				line = null;
			}
	    }
	}


	@Override
	public Deque<IPacket> getMessageQueue() {
		return d_msgQueue;
	}


	@Override
	public void addClient(InetSocketAddress client) {
	}


	@Override
	public void broadcast(byte[] msg, int offset, int length, Object mergeId) {
		// mergeId is ignored; every message prints as its UTF-8 text, which ends its own line (as
		// TCP clients get it), and asyncSend does the same.
		String str = new String(msg, offset, length, StandardCharsets.UTF_8);
		System.out.print(str);
	}
	
	@Override
	public void asyncSend(IPacket recvPacket, byte[] msg, int offset, int length, Object mergeId) {
		broadcast(msg, offset, length, mergeId);
	}
}
