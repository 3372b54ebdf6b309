/*
 * Writes one CSV row per case, matching the header createWriter prints, and prints a blank
 * template for entering results by hand.
 */
package inferno.test;

import inferno.io.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class WriteFile {
    // output program result to a file
	public static void addResults(Collection<Prob> Tests, PrintWriter pw){
	  for (Prob test : Tests) { 
		  addResult(test, pw);
	  }
	}
	
	// add an individual test result to a file
	public static void addResult(Prob test, PrintWriter pw) {
	  // Columns are status, quoted name, escaped explanation, then sim time and run time with two
	  // decimals.
	  pw.printf("%d,\"%s\",%s,%.2f,%.2f%n",
	      test.getStatus(), test.getName(), CSVWriter.escape(test.getExpl()), 
	      test.getSimTime(), test.getRunTime());
	}
	
	// write a formatted table to record results
	public static void printManualEntryTemplate(List<Prob> tests, PrintStream out) {
		// Template rows start with -1 and placeholders; each name plus its comma is padded to 30
		// characters inside quotes.
		out.printf("%-7s %-30s %s, %s, %s%n", "status,", "name,", "comments", "simTime", "runTime");
		for(Prob test : tests) {
			out.printf("%-7s \"%-30s\" %s, %s, %s%n",
					"-1,",
					test.getName() + ",",
					"<comments>",
					"<simTime>",
					"<runTime>");	
		}
	}
	
	// create a new timestamped CSV file to output results to
	public static PrintWriter createWriter(String out) {
	   // Builds the name year.month.date.hour.minute.csv on a 24-hour clock. Calendar months start
	   // at 0, hence the +1, and one-digit fields are zero-padded, so 5 becomes 05.
	   Calendar cal = Calendar.getInstance();
       String time[] = { "year" , "month" , "date", "hour", "minute" };
       time[0] = Integer.toString(cal.get(Calendar.YEAR));
       time[1] = Integer.toString(cal.get(Calendar.MONTH) + 1);
       time[2] = Integer.toString(cal.get(Calendar.DATE));
       time[3] = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
       time[4] = Integer.toString(cal.get(Calendar.MINUTE));
       String f = time[0];
       for (int i = 1; i < 5; i++) {
           if (time[i].length() == 1) {
               time[i] = "0" + time[i];
           }
           f = f.concat("." + time[i]);
       }
       f = f.concat(".csv");
       File outFile = new File(out, f);
       try {
           // Autoflush is on and the header is flushed at once. Any failure prints the stack trace
           // and returns null, which Run treats as storing disabled.
           PrintWriter pw = new PrintWriter(new FileWriter(outFile), true);
           System.out.printf ("Created output file %s %n", outFile.getPath());
           pw.println("status,name,comments,simTime,runTime");
           pw.flush();
           return pw;
       }
       catch(Throwable t) {
          t.printStackTrace();
       }
       return null;
   }
}
