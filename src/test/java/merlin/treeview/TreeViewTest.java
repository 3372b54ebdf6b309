/*
 * Builds the tree view on a fresh model and checks the root's child count, its first and last
 * groups, that floors holds at least one floor, and the label text of a group.
 */
package merlin.treeview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

import merlin.data.MerlinData;

/** The tree of a new model shows its root groups, floors last, with their names. */
class TreeViewTest
{
	@Test
	void newModelShowsRootGroups()
	{
		MerlinData md = new MerlinData(false, true);
		TreeView tv = new TreeView(md);
		TreeModel model = tv.getModel();
		// 18 root groups, with views at index 0 and floors at index 17, the last.
		assertEquals(18, model.getChildCount(md));
		assertSame(md.views, model.getChild(md, 0));
		assertSame(md.floors, model.getChild(md, 17));
		assertTrue(model.getChildCount(md.floors) >= 1);
		assertEquals(md.floors.getName(), tv.convertValueToText(md.floors, false, false, false, 0, false));
	}
}
