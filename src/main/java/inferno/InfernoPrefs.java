package inferno;

import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/** Settings of the simulator, given as system properties (-Dkey=value). */
public class InfernoPrefs
{
	/** Whether the summary reports the startup and CPU times. */
	public static final TypedProp<Boolean> INCLUDE_TOUT = TypedProps.newProp("inferno.include_tout", false);
}
