package prilenor;

/** One line received from a client of an {@link IServer}. */
public interface IPacket {
	String getMsg();

	int getClientId();
}
