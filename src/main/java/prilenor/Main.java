package prilenor;

import inferno.sim.Engine;
import inferno.test.Tweaks;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.Locale;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;

/**
 * Starts the simulation server: loads a problem (a simulator input .txt or a model .pth), which
 * waits paused, and takes commands, one a line, from TCP clients (when a port is given as the
 * second argument) or else from the console. The commands
 * are the engine's operations: pause, resume, cancel; state answers "state STATE TIME" (the time
 * in simulated seconds). Each command is answered with the engine's state; changes of state are
 * sent to every client.
 */
public class Main
{
	private static final String STATE = "state";

	private final Engine d_engine;
	private final IServer d_server;
	private volatile Engine.State d_state = Engine.State.PAUSED;

	Main(Engine engine, IServer server)
	{
		d_engine = engine;
		d_server = server;
		engine.addObserver((o, meta) -> {
			d_state = ((IPropertySet)meta).get(Engine.META_STATE);
			byte[] msg = stateLine().getBytes(StandardCharsets.UTF_8);
			d_server.broadcast(msg, 0, msg.length, STATE);
		});
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("Usage: prilenor.Main PROBLEM_FILE [PORT]");
			System.exit(2);
		}
		Prob prob = new Prob(new TeciProps(), "Simulation", new File(args[0]), Tweaks.NONE);
		if (prob.getEngine() == null)
		{
			System.err.println("Could not start " + args[0]);
			System.exit(1);
		}
		String port = args.length > 1 ? args[1] : null;
		IServer server = port != null ? new ServerTcp(Integer.parseInt(port), "prilenor") : new ServerConsole();
		new Main(prob.getEngine(), server).serve();
	}

	private String stateLine()
	{
		return String.format(Locale.ROOT, "%s %s %.2f%n", STATE, d_state, d_engine.getKB().getCurrentSimTime());
	}

	/** Takes the commands from the server's queue, in order, for ever. */
	void serve() throws InterruptedException
	{
		Deque<IPacket> queue = d_server.getMessageQueue();
		while (true)
		{
			IPacket pkt;
			synchronized (queue)
			{
				while (queue.isEmpty())
					queue.wait();
				pkt = queue.removeFirst();
			}
			String reply;
			switch (pkt.getMsg().trim().toLowerCase(Locale.ROOT))
			{
				case "pause": d_engine.pause(); reply = stateLine(); break;
				case "resume": d_engine.resume(); reply = stateLine(); break;
				case "cancel": d_engine.cancel(); reply = stateLine(); break;
				case STATE: reply = stateLine(); break;
				default: reply = "error unknown command: " + pkt.getMsg() + System.lineSeparator();
			}
			byte[] msg = reply.getBytes(StandardCharsets.UTF_8);
			d_server.asyncSend(pkt, msg, 0, msg.length, null);
		}
	}
}
