package prilenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.test.Tweaks;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import thunderheadeng.util.TeciProps;

/** A TCP client resumes a loaded problem, which waits paused, and reads its state back. */
class MainTest
{
	@TempDir
	Path d_dir;

	/** The problem as simulator input and as a model file, which ends when Run Simulation ends it. */
	@ParameterizedTest
	@CsvSource({ "two_rooms.txt, 18.55", "two_rooms.pth, 15.70" })
	void clientResumesTheProblemAndReadsItsState(String file, double end) throws Exception
	{
		Path input = d_dir.resolve(file);
		Files.copy(Path.of(MainTest.class.getResource("/inferno/test/suite/" + file).toURI()), input);
		Prob prob = new Prob(new TeciProps(), "Simulation", input.toFile(), Tweaks.NONE);
		int port;
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		Main main = new Main(prob.getEngine(), new ServerTcp(port, "test"));
		Thread t = new Thread(() -> {
			try { main.serve(); }
			catch (InterruptedException e) { }
		});
		t.setDaemon(true);
		t.start();

		try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port))
		{
			client.setSoTimeout(60000);
			PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			out.println("state");
			assertEquals("state PAUSED 0.00", in.readLine());
			out.println("bogus");
			// the engine's first announcement (PAUSED at 0.00) goes to every client too where it comes
			// after the client connected, before or after either reply
			String reply = in.readLine();
			if (reply.equals("state PAUSED 0.00"))
				reply = in.readLine();
			assertEquals("error unknown command: bogus", reply);
			out.println("resume");
			String line = in.readLine();
			while (!line.startsWith("state FINISHED"))
				line = in.readLine();
			assertEquals(end, Double.parseDouble(line.split(" ")[2]), 0.5, line);
		}
		assertTrue(new File(d_dir.toFile(), "two_rooms_summary.txt").isFile());
	}

	/** Started as the README starts it, without a port: the console answers one line a command. */
	@Test
	void consoleAnswersOneLinePerCommand() throws Exception
	{
		Path input = d_dir.resolve("two_rooms.txt");
		Files.copy(Path.of(MainTest.class.getResource("/inferno/test/suite/two_rooms.txt").toURI()), input);
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-Djava.awt.headless=true", Main.class.getName(), input.toString())
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try
		{
			p.getOutputStream().write("state\nstate\n".getBytes(StandardCharsets.UTF_8));
			p.getOutputStream().flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
			assertEquals("state PAUSED 0.00", in.readLine());
			assertEquals("state PAUSED 0.00", in.readLine());
		}
		finally
		{
			p.destroy();
		}
	}
}
