/*
 * Keeps the File menu's list of recent model files. The list is read from one newline-joined
 * preference at construction. On each load or save event of the model, the file is moved to the
 * front and the list is capped at MAX_FILES. The list is written back only when store is called.
 * Every change rebuilds the menu, whose items ask to save pending edits before opening their file.
 */
package merlin.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

import merlin.Intl;
import merlin.data.MerlinData;

import thunderheadeng.gui.MRUMenu;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * The File menu's list of recently opened and saved models. It follows the model's load and save
 * events, keeps the list in the preferences, and opens a chosen file.
 */
public class RecentFilesAction implements IEventObserver
{
	private static final TypedProp<String> RECENT_FILES = TypedProps.newProp("File.recent", "");
	private static final int MAX_FILES = 8;

	private final MerlinData d_md;
	private final List<String> d_files = new ArrayList<>();
	private final MRUMenu d_menu = new MRUMenu(Intl.intl("Recent Files"));

	public RecentFilesAction(MerlinData md, TeciProps props)
	{
		d_md = md;
		// Blank stored entries are skipped and any beyond MAX_FILES are dropped; an empty
		// preference gives an empty list and a disabled menu.
		for (String f : props.get(RECENT_FILES).split("\n"))
			if (!f.isBlank() && d_files.size() < MAX_FILES)
				d_files.add(f);
		rebuild();
		md.getEvents().addObserver(this);
	}

	public MRUMenu getMenu()
	{
		return d_menu;
	}

	public void store(TeciProps props)
	{
		props.set(RECENT_FILES, String.join("\n", d_files));
	}

	@Override
	public void update(Events events)
	{
		IEventRecord<MerlinData> evts = events.getEvents(MerlinData.class);
		if (d_md.filename != null && (evts.containsChange(MerlinData.MODEL_LOADED) || evts.containsChange(MerlinData.MODEL_SAVED)))
		{
			// Removing and then inserting at 0 keeps one entry per path: reopening the third file
			// moves it to the top and shifts the first two down.
			d_files.remove(d_md.filename);
			d_files.add(0, d_md.filename);
			// At most one entry is added per event, so at most one is trimmed from the end.
			while (d_files.size() > MAX_FILES)
				d_files.remove(MAX_FILES);
			rebuild();
		}
	}

	private void rebuild()
	{
		d_menu.removeAll();
		for (int i = 0; i < d_files.size(); i++)
		{
			String path = d_files.get(i);
			// Items are numbered from 1, e.g. "1 plan.pth", with the full path as tooltip; path is
			// captured per item, so each listener opens its own file.
			JMenuItem item = new JMenuItem((i + 1) + " " + new File(path).getName());
			item.setToolTipText(path);
			item.addActionListener(e -> UIHook.run(UIHook.getComponent(e), "Open recent file", new MerlinOpImpl((app, md) -> {
				if (app.promptSaveIfModified())
					Open.open(app, md, path);
			}), 0));
			d_menu.add(item);
		}
		d_menu.setEnabled(!d_files.isEmpty());
	}
}
