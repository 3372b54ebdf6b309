/*
 * Reads and writes whole models as Java-serialized streams and keeps the ordered list of file
 * format versions used to judge whether a file can be opened. writeModel hands the model to
 * MerlinOOS, whose constructor writes the header first. openModel builds a MerlinOIS, rejects
 * files that are too old, asks the user before reading files that are too new, and then reads the
 * model and its warnings. After a successful read it records on this instance whether a topology
 * reset is needed, so isTopologyResetNeeded is meaningful only after openModel has returned.
 */
package merlin.io;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.MerlinData;

import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IWarning;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.WarningReport;

public class MerlinIO {
  
  /**
   * Written by MerlinOOS as the second int of every stream header, right after the current format
   * number.
   */
  public static final int TECI_VERSION = 19;
  public static final int FS_OPTIONS = 3;
  
  /**
   * List of all file versions in order.
   */
  public enum Version {
    /**
     * An explicit number is needed here because the name has no trailing digits, and parseNum
     * would throw for it.
     */
    VER_ALPHA(0),
    VER_0001,
    VER_0002,
    VER_0003,
    VER_0004,
    VER_0005,
    VER_0006,
    VER_0007,
    VER_0008,
    VER_0009("2009.1.0408"),
    VER_0010,
    VER_0011,
    VER_0012("2009.2.1018"),
    VER_0013("Internal"),
    VER_0014("Internal"),
    VER_0015,
    VER_0016("up to 2011.0.0214 (Beta)"),
    VER_0017,
    VER_0018("up through 2011.0.0419 (Beta)"),
    VER_0019,
    VER_0020,
    VER_0021,
    VER_0022,
    VER_0023,
    VER_0024,
    VER_0025,
    VER_0026("2012.1.0802"),
    VER_0027,
    VER_0028,
    VER_0029,
    VER_0030("2013.1.0730"),
    VER_0031,
    VER_0032("2013.1.1011"),
    VER_0033,
    VER_0100,
    VER_0101,
    VER_0102,
    VER_0103,
    VER_0104,
    VER_0105,
    VER_0106,
    VER_0107,
    VER_0108,
    VER_0109,
    VER_0110,
    VER_0111,
    VER_0112,
    VER_0113,
    VER_0114,
    VER_0115,
    VER_0116,
    VER_0117,
    VER_0118,
    VER_0119,
    VER_0120,
    VER_0121,
    VER_0122,
    VER_0123,
    VER_0124,
    VER_0125,
    VER_0126,
    VER_0127,
    VER_0128,
    VER_0129,
    VER_0130,
    VER_0131,
    VER_0132,
    VER_0133,
    VER_0134,
    VER_0135,
    VER_0136,
    VER_0137,
    VER_0138,
    VER_0139,
    VER_0140,
    VER_0141,
    VER_0142,
    VER_0143,
    VER_0144,
    VER_0145,
    VER_0146,
    VER_0147,
    VER_0148,
    VER_0149,
    VER_0150,
    VER_0151,
    VER_0152,
    VER_0153,
    VER_0154,
    VER_0155,
    VER_0156,
    VER_0157,
    VER_0158,
    VER_0159,
    VER_0160,
    VER_0161,
    VER_0162,
    VER_0163,
    VER_0164,
    VER_0165,
    VER_0166,
    VER_0167,
    VER_0168,
    VER_0169,
    VER_0170,
    VER_171,
    VER_0172,
    VER_0173,
    VER_0174("2024.2.1120"),
    VER_0175,
    VER_0176,
    VER_0177,
    VER_0178,
    VER_0179;
   
    /**
     * Label text from the constant's declaration, or null when none was given.
     */
    public final String version;
    /**
     * Number used by every comparison below. Names with leading zeros still parse by value, so
     * VER_0012 gives 12, and the unpadded VER_171 gives 171 in sequence.
     */
    public final int num;
    
    private Version() throws InvalidParameterException {
      this(null, null);
    }
    
    private Version(Integer num) {
      this(null, num);
    }
    
    private Version(String version) throws InvalidParameterException {
      this(version, null);
    }
    
    /**
     * A non-null num wins; otherwise the number is parsed from name(), which is already set while
     * the enum constructor runs.
     */
    private Version(String version, Integer num) {
      this.version = version;
      this.num = (num != null ? num : parseNum(name()));
    }
    
    /**
     * Walks back from the end of the name to the last non-digit, then parses the digits after it.
     * For "VER_0012" the scan stops at '_' (index 3), so idBegin is 4 and the result is 12. A name
     * that ends in a non-digit leaves idBegin equal to the length and throws.
     */
    private static int parseNum(String name) 
      throws InvalidParameterException 
    {
      int idBegin = name.length();
      for (int m = idBegin-1; m >= 0; m--) {
        if (!Character.isDigit(name.charAt(m))) {
          idBegin = m + 1;
          break;
        }
      }
      if (idBegin >= name.length())
        throw new InvalidParameterException();
      
      return Integer.parseInt(name.substring(idBegin));
    }
    
    /**
     * Returns the last declared constant, currently VER_0179 with num 179, so a new version must
     * be appended at the end.
     */
    public static Version curr() {
      return Version.values()[Version.values().length-1];
    }
    
    /**
     * The comparison methods compare num, not declaration order, and the int overloads accept a
     * raw number read from a file.
     */
    public boolean isPrior(Version version) {
      return (this.num < version.num);
    }
    
    public boolean isPrior(int version) {
      return (this.num < version);
    }
    
    public boolean isVersion(Version version) {
      return (this.num == version.num);
    }
    
    public boolean isVersion(int version) {
      return (this.num == version);
    }
    
    public boolean isLater(Version version) {
      return (this.num > version.num);
    }
    
    public boolean isLater(int version) {
      return (this.num > version);
    }

    /**
     * Linear search by number; returns null when no constant has that number, for example 50,
     * which falls between VER_0033 and VER_0100.
     */
    public static Version getVersion(int num) {
      Version ver = null;
      for (Object obj : Version.values()) {
        Version v = (Version) obj;
        if (v.num == num) {
          ver = v;
          break;
        }
      }
      return ver;
    }
  }; // end enum Version
  
  /**
   * Set only by a successful openModel and never reset otherwise, so it reflects the last model
   * opened through this instance.
   */
  private boolean d_topologyResetNeeded = false;
  public boolean isTopologyResetNeeded() { return d_topologyResetNeeded; }
  
  /**
   * try-with-resources closes the stream, and with it the file, even when serialization throws.
   */
  public static void writeModel(String filename, MerlinData md) throws IOException {
    try (MerlinOOS oos = new MerlinOOS(new BufferedOutputStream(new FileOutputStream(filename)))) {
      oos.writeModel(md);
    }
  }
  
  /**
   * Pairs the read model with the warnings the reader collected.
   */
  public static class OpenResult {
    public final MerlinData data;
    public final WarningReport<? extends IWarning> warnings;
    
    public OpenResult(MerlinData data, WarningReport<? extends IWarning> warnings) {
      this.data = data;
      this.warnings = warnings;
    }
  }
  
  public static class BadVersionException extends Exception {
    private static final long serialVersionUID = 1L;
    
    /**
     * True when the file is newer than this program can read, false when it is too old.
     */
    public final boolean tooNew;
    
    public BadVersionException(String msg, boolean tooNew) {
      super(msg);
      this.tooNew = tooNew;
    }
  }
  
  public OpenResult openModel(Component parent, String filename, BiConsumer<TaskProgress, Runnable> runValidationTask, MerlinOIS.DecisionMaker decisions) 
      throws IOException, CancelledException, BadVersionException 
  {
    MerlinOIS ois = null;
    try {
      File file = new File(filename);
      FileInputStream fis = new FileInputStream(file);
      BufferedInputStream bis = new BufferedInputStream(fis);
      // If the reader constructor fails, ois stays null and the finally block cannot close
      // anything, so the raw file stream is closed here before rethrowing.
      try {
        ois = new MerlinOIS(bis, false, filename, runValidationTask);
      } catch (Throwable t) {
        fis.close();
        throw t;
      }
      // An old file is reported with tooNew false. The catch clause below rethrows it unchanged,
      // so the generic handler does not rewrap it.
      if (!ois.canOpenVersion()) {
        String msg = String.format(Intl.intl("The file was made with an old version of %s."),
            "Pathfinder");
        throw new BadVersionException(msg, false);
      }
      if (ois.isNewer()) {
        int option = JOptionPane.showConfirmDialog(parent, String.format(Intl.intl("This file was created with %s, which is newer\n" +
            "than this version.  Would you like to try to open it anyway?\n" +
            "NOTE: Some newer features may be lost if the file is resaved."), "Pathfinder" + 
            " " + ois.getRevision()), String.format(Intl.intl("Newer %s File"), "Pathfinder"), 
                                                    JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes, including closing the dialog, cancels the open. The
        // cancellation is caught before the Throwable handler and becomes a CancelledException.
        if (option != JOptionPane.YES_OPTION)
          throw new CancellationException();
      }
      MerlinData md = ois.readModel(decisions);
      // Copied only after readModel returns, so a failed read leaves the previous value.
      d_topologyResetNeeded = ois.isTopologyResetNeeded();
      return new OpenResult(md, ois.getWarnings());
    } catch (CancellationException e) {
      throw new CancelledException();
    } catch (BadVersionException e) {
      throw e;
    } catch (Throwable t) {
      // Any read failure on a file from a newer version is reported as tooNew, whatever the
      // underlying error was.
      if (ois != null && ois.isNewer()) {
        String msg = String.format(Intl.intl("The file was made with a newer version of %s."),
            "Pathfinder");
        throw new BadVersionException(msg, true);
      }
      // Other failures keep IOException as is and wrap everything else, so callers see only the
      // declared exception types.
      if (t instanceof IOException)
        throw (IOException)t;
      else
        throw new IOException(t);
    } finally {
      if (ois != null) {
        // Close errors are printed, not thrown, so they cannot replace the result or the exception
        // already on its way out.
        try {
          ois.close();
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
  }

}
