package merlin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.data.MerlinData;

/**
 * What the job tests share: the headless program, work on the event thread where the program
 * runs its operations, and the components its windows show.
 */
public final class GuiHelper
{
	private GuiHelper()
	{
	}

	/** The program the tests run in (one for all test classes). */
	public static MerlinApp app()
	{
		return MerlinApp.getApp() != null ? MerlinApp.getApp() : new MerlinApp();
	}

	/** Runs on the event dispatch thread; an exception of the work is thrown again here. */
	public static <T> T edt(Callable<T> work) throws Exception
	{
		if (SwingUtilities.isEventDispatchThread())
			return work.call();
		Object[] result = new Object[2];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result[0] = work.call();
			}
			catch (Exception e)
			{
				result[1] = e;
			}
		});
		if (result[1] != null)
			throw (Exception)result[1];
		@SuppressWarnings("unchecked")
		T t = (T)result[0];
		return t;
	}

	/** Runs the work as an operation (on the event thread, under the write lock), as the menus do. */
	public static void op(BiConsumer<MerlinApp, MerlinData> work)
	{
		UIHook.run(null, "test", new MerlinOpImpl((app, md) -> {
			try (MerlinData.WriteLock lock = md.lockWrite())
			{
				work.accept(app, md);
			}
		}), 0);
	}

	/** The components of the type in the container (and the items of a menu), in order. */
	public static <T> List<T> all(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Component child : c instanceof JMenu menu ? menu.getMenuComponents() : c.getComponents())
		{
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container cc)
				found.addAll(all(cc, type));
		}
		return found;
	}

	/** The button of the container (or the item of the menu) with the text. */
	public static AbstractButton button(Container c, String text)
	{
		return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
	}

	/** Runs the work on the event thread, the user answering each modal dialog it shows. */
	public static void answering(Consumer<Dialog> user, Runnable work) throws Exception
	{
		Throwable[] failed = new Throwable[1];
		Timer timer = new Timer(20, e -> {
			for (Window w : Window.getWindows())
			{
				if (w instanceof Dialog d && d.isModal() && d.isShowing())
				{
					try
					{
						user.accept(d);
					}
					catch (Throwable t)
					{
						failed[0] = t;
					}
					d.dispose();
				}
			}
		});
		edt(() -> {
			timer.start();
			try
			{
				work.run();
			}
			finally
			{
				timer.stop();
			}
			return null;
		});
		if (failed[0] != null)
			throw new AssertionError(failed[0]);
	}

	/** The pointer, in the top view of 10 pixels a metre, pressed at a point, dragged and released at another. */
	public static void drag(Component view, int clicks, double x0, double y0, double x1, double y1)
	{
		int[] from = { (int)Math.round(150 + 10 * x0), (int)Math.round(150 - 10 * y0) }, to = { (int)Math.round(150 + 10 * x1), (int)Math.round(150 - 10 * y1) };
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, from[0], from[1], 0, false, MouseEvent.NOBUTTON));
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, from[0], from[1], clicks, false, MouseEvent.BUTTON1));
		if (from[0] != to[0] || from[1] != to[1])
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, to[0], to[1], 0, false, MouseEvent.NOBUTTON));
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, to[0], to[1], clicks, false, MouseEvent.BUTTON1));
	}
}
