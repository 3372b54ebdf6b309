package merlin;

import java.util.function.Supplier;

import merlin.data.MerlinData;

/**
 * The extra lines written to the log with a crash: the platform and the model being edited.
 */
public class AdditionalLogParams implements Supplier<String>
{
	public static final AdditionalLogParams INSTANCE = new AdditionalLogParams();

	private AdditionalLogParams() {}

	@Override
	public String get()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("java=").append(System.getProperty("java.version"));
		sb.append(", os=").append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version"));
		MerlinApp app = MerlinApp.getApp();
		MerlinData md = app != null ? app.getData() : null;
		if (md != null)
			sb.append(", model=").append(md.filename).append(", modified=").append(md.modified);
		return sb.toString();
	}
}
