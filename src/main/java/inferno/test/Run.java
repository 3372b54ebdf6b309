/*
 * Command-line driver for the nightly suite. It configures logging, gets the Prob list from the
 * TESTSUITE environment setting, and runs every case on a fixed thread pool sized by the ntests
 * system property. Each job prints start, failure and finish lines in a service-message format on
 * standard output. When storing is enabled, each job also appends a CSV row through one writer
 * shared by all jobs. After the pool drains it logs the pass count and elapsed time, then exits
 * with -1 if any case failed and 0 otherwise.
 */
package inferno.test;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import merlin.MerlinApp;

import thunderheadeng.io.TeciLogging;

public class Run extends MerlinApp 
{
	private final static Logger LOGGER = Logger.getLogger(Run.class.getName());

	public static void main(String[] args) throws Throwable 
	{	
		// Each line shows the thread ID padded to three characters, the level padded to seven, and
		// the raw message; message parameters and thrown exceptions are not formatted.
		Formatter fmt = new SimpleFormatter() {
			private static final String format = "[%3s] [%-7s] %s %n";

			@Override
			public synchronized String format(LogRecord lr) {
				return String.format(format,
						lr.getThreadID(),
						lr.getLevel().getLocalizedName(),
						lr.getMessage() );
			}
		};
		
		TeciLogging.initToSplitHandler(Logger.getLogger(""), Level.CONFIG, Level.WARNING, fmt, System.out, System.err);

		Run app = new Run();
		
		app.runAllTests();	
	}
	
	@Override
	public boolean isInstallFolder(File folder)
	{
		return isInstallFolderDefault(folder);
	}
	
	public void runAllTests() throws Exception
	{
		final long tI = System.currentTimeMillis();
		// This is the pool size, not a count of tests: ntests defaults to 1, and an unparsable
		// value is logged and falls back to 1.
		final int nProcs = getNumTests();
		
		// Write output to a .csv
		PrintWriter resultWriter = null;
		// The results CSV is created only when STORE is set; mkdir creates just the last directory
		// level.
		if (EnvUtil.get(TestPrefs.STORE)) {
		    final File outputf = EnvUtil.getDir(TestPrefs.STORE_LOCATION);
		    outputf.mkdir();
		    resultWriter = WriteFile.createWriter(outputf.getCanonicalPath());
		}

		final ExecutorService jobs = Executors.newFixedThreadPool(nProcs);
		
		final Collection<Prob> tests = getTests();
		
		System.out.printf("##teamcity[testSuiteStarted name='%s']%n", "Nightly Tests");
		for (final Prob test : tests) {
		    // Effectively final copy for the lambda; the same writer is shared by all concurrent
		    // jobs and may be null.
		    final PrintWriter writer = resultWriter;
		    jobs.submit(() -> {                                                                                                           
		        System.out.printf("##teamcity[testStarted name='%s' captureStandardOutput='true']%n", test.getName());
		        test.run();
		        if (writer != null) {
		            WriteFile.addResult(test, writer);
		            writer.flush();
		        }
                if(test.getStatus()!=Prob.STATUS_PASS){
                    System.out.printf("##teamcity[testFailed name='%s' message='%s']%n", test.getName(), test.getExpl());
                }
		        // Duration in whole milliseconds; for example, 12.3456 s becomes 12345.
		        System.out.printf("##teamcity[testFinished name='%s' duration='%s']%n", test.getName(), (int)(test.getRunTime()*1000.));
		    });
		}
		
		jobs.shutdown();
		// Waits with no practical limit. The suite-finished line and closing the writer come after
		// it, so no job writes to a closed writer.
		jobs.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
		System.out.printf("##teamcity[testSuiteFinished name='%s']%n", "Nightly Tests");
		if (resultWriter != null) {
		    resultWriter.close();
		}
		System.out.flush();
		
		final List<Prob> testFailures = getTestFailures(tests);
		
		// Determine test success and print a summary
		LOGGER.log(Level.INFO, String.format("%d/%d SUCCESSFUL tests.", tests.size()-testFailures.size(), tests.size()));
		LOGGER.log(Level.INFO, String.format("%d FAILED tests.", testFailures.size()));
		
		final long tF = System.currentTimeMillis();
		final long deltaT = tF-tI;
		// Splits the elapsed milliseconds; for example, 3723500 ms gives 1 hour, 2 minutes and 3
		// seconds.
		final int hours = (int)(deltaT/(1000*3600));
		final int minutes = (int)((deltaT-hours*1000*3600)/(1000*60));
		final int seconds = (int)((deltaT-hours*1000*3600-minutes*1000*60)/(1000));
		LOGGER.log(Level.INFO, String.format("Runtime: %d hours %d minutes %d seconds", hours, minutes, seconds));
		
		// Any failing case makes the process exit with -1.
		int exitStatus = testFailures.size() > 0 ? -1 : 0;
		System.exit(exitStatus);
	}
	
	private static int getNumTests() 
	{
		int nTests = 1;
		final String nTestsStr = System.getProperty("ntests", Integer.toString(nTests));
		try { 
			nTests = Integer.parseInt(nTestsStr); 
		} catch (NumberFormatException e) {	
			LOGGER.log(Level.SEVERE, e.toString(), e);	
		}
		return nTests;
	}
	
	private static Collection<Prob> getTests() 
	{
		return EnvUtil.get(TestPrefs.TESTSUITE).getTests();
	}
	
	private static List<Prob> getTestFailures(Collection<Prob> tests)
	{
		return tests.stream().filter(test -> test.getStatus() != Prob.STATUS_PASS).collect(Collectors.toList());
	}
}
