/*
 * Builds the full main window once for the class on the event thread, unless the running program
 * already has one, and checks its menu bar and model tree. It also checks that the licence manager
 * refuses to start with the program's stored settings. s_built records whether this class built
 * the window, so stop() makes a new headless program only in that case.
 */
package merlin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import common.PathfinderLM;

import merlin.data.MerlinData;

/**
 * The program's start: the main window built by the GUI constructor (not shown, so its deferred
 * start with the licence check does not run), and the licence check it would run, which refuses.
 */
class StartJobTest
{
	private static MerlinApp s_app;
	private static boolean s_built;

	@BeforeAll
	static void start() throws Exception
	{
		MerlinApp app = MerlinApp.getApp();
		// A program without a model view is taken as the headless one, so a full one is built in
		// its place.
		s_built = (app == null || app.getModelView() == null);
		if (s_built)
			SwingUtilities.invokeAndWait(() -> s_app = new MerlinApp(new String[0]));
		else
			s_app = app;
	}

	/** Later tests find a headless program again, as they expect. */
	@AfterAll
	static void stop()
	{
		if (s_built)
			new MerlinApp();
	}

	@Test
	void mainWindowHasMenusAndModelTree()
	{
		JFrame frame = s_app.getMainFrame();
		// The constructor builds the frame without showing it.
		assertFalse(frame.isShowing());
		JMenuBar bar = frame.getJMenuBar();
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < bar.getMenuCount(); i++)
			menus.add(bar.getMenu(i).getText());
		assertEquals(List.of("File", "Edit", "Model", "Simulation", "Results", "View", "Help"), menus);

		assertTrue(SwingUtilities.isDescendingFrom(s_app.getModelView().getMainPanel(), frame));
		assertTrue(SwingUtilities.isDescendingFrom(s_app.getTreeView(), frame));
		MerlinData md = s_app.getData();
		TreeModel tree = s_app.getTreeView().getModel();
		// The tree's root is the data itself; its first child is the views, and its last is the
		// floors.
		assertSame(md, tree.getRoot());
		assertSame(md.views, tree.getChild(md, 0));
		assertSame(md.floors, tree.getChild(md, tree.getChildCount(md) - 1));
	}

	@Test
	void licenceCheckRefusesWithTheProgramsSettings()
	{
		PathfinderLM lm = PathfinderLM.getInstance();
		assertFalse(lm.startFromPrefs(s_app.getPrefs(), MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSESERVER_PROP,
				MerlinPrefs.KEY_LICENSESERVERPWD_PROP));
		assertFalse(lm.isAuthorized());
	}
}
