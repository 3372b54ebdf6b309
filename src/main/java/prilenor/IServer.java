package prilenor;

import java.net.InetSocketAddress;
import java.util.Deque;

/** A server that queues the lines its clients send and sends messages back to them. */
public interface IServer {
	Deque<IPacket> getMessageQueue();

	void addClient(InetSocketAddress addr);

	void broadcast(byte[] msg, int offset, int length, Object mergeId);

	void asyncSend(IPacket recvPacket, byte[] msg, int offset, int length, Object mergeId);
}
