package merlin.actions;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Opens a URL in the browser or a file with its associated application through Desktop. Targets
 * are tried in order until one opens.
 * Stand-in for web links: this build starts no web browser; it tells the user which URL would
 * have been opened.
 */
public class OpenExternalLinkAction extends AMerlinOp
{
    static public enum Type
    {
        URL,
        FILE
    }
    
    private final Type d_type;
    private final Collection<String> d_targets;
    
    public OpenExternalLinkAction(Type type, String... target)
    {
        d_type = type;
        d_targets = Arrays.asList(target);
    }
    
    public Collection<String> getTargets() {return d_targets;}
    
    /** Stand-in for the browser: names the link that would have been opened. */
    private static void showLink(MerlinApp app, MerlinData md, URI link)
    {
        String msg = String.format(Intl.intl("No web browser is started by this build. The link would open:%n%s"), link);
        System.out.println(msg);
        if ( app.getMainFrame() != null )
            md.ui(() -> JOptionPane.showMessageDialog(app.getActiveFrame(), msg, Intl.intl("Web Link"), JOptionPane.INFORMATION_MESSAGE));
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        // Try all options until one works.
        Exception[] caughtException = {null};
        for ( String target : d_targets )
        {
            try
            {
                if ( d_type == Type.FILE )
                    Desktop.getDesktop().open(new File(target));
                else
                    showLink(app, md, URI.create(target));
                System.out.println("Opened " + target);
                // Clears any earlier failure, so an error is shown only when no target opened.
                caughtException[0] = null;
            }
            catch (Exception e)
            {
                // The first failure is kept rather than the last, and that is the one reported.
                if ( caughtException[0] == null )
                    caughtException[0] = e;
                continue;
            }
            // Stops after the first target that opens.
            break;
        }
        // With no targets, nothing is opened and no error is shown.
        if ( caughtException[0] != null )
        {
            Runnable showError = new Runnable() 
            {
                @Override
                public void run()
                {
                    JFrame mainFrame = app.getMainFrame();
                    caughtException[0].printStackTrace();
                    JOptionPane.showMessageDialog(
                            mainFrame, 
                            caughtException[0].getLocalizedMessage(),
                            Intl.intl("Error Opening Link"), 
                            JOptionPane.ERROR_MESSAGE);
                }
            };
            md.ui(showError);
        }
    }

}
