package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The tool bar's unit system buttons (SI or English): the chosen system shows the model's values.
 */
public class UnitsAction extends AMerlinBoolAction implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook SI_ACTION = new UIHook(new UnitsAction(SIUS.getInstance()), Intl.intl("SI,-,Show values in SI units"));
	public static final UIHook ENGLISH_ACTION = new UIHook(new UnitsAction(EnglishUS.getInstance()), Intl.intl("English,-,Show values in English units"));

	private final UnitSystem d_unitSystem;

	private UnitsAction(UnitSystem unitSystem)
	{
		super(unitSystem.getSystemName(), false);
		d_unitSystem = unitSystem;
		MerlinApp.getAppOpt().ifPresent(app -> {
			app.getData().getEvents().addObserver(this);
			update(null);
		});
	}

	@Override
	public void update(Events events)
	{
		setSelected(MerlinApp.getAppData().getUnitSystem() == d_unitSystem);
	}

	/** Choosing the system applies it; the chosen one cannot be switched off (the other is chosen instead). */
	@Override
	protected void work(MerlinData md, boolean selected)
	{
		if (selected && md.getUnitSystem() != d_unitSystem)
		{
			try (MerlinData.WriteLock lock = md.lockWrite())
			{
				md.setUnitSystem(d_unitSystem);
			}
		}
		setSelected(md.getUnitSystem() == d_unitSystem);
	}
}
