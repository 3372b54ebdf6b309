/*
 * Stand-in for the maker's web-link service, written from the project's calls. It builds the
 * address of a support page from a setting; nothing is fetched or opened here.
 */
package thunderheadeng.util;

/**
 * Addresses of the support documents. The site is the system property
 * "thunderheadeng.support.url" (default https://support.vendor.example); a page is
 * SITE/product/version/document, e.g. .../product/2026.2/manual.
 */
public final class WebUrls
{
	public static final String SUPPORT_URL_PROP = "thunderheadeng.support.url";

	/** The products that have support pages (the constant's name is fixed by the program's call). */
	public enum SupportProduct { Pathfinder }

	/** The support documents; None is the product's support home page. */
	public enum SupportDoc
	{
		Manual("manual"), ResultsManual("results-manual"), TechRef("technical-reference"),
		VerificationValidation("verification-validation"), None("");

		private final String d_path;

		SupportDoc(String path)
		{
			d_path = path;
		}
	}

	/** The release (year and number) whose documents are linked. */
	public static final class SupportVersion
	{
		private final int d_year, d_number;

		private SupportVersion(int year, int number)
		{
			d_year = year;
			d_number = number;
		}

		public static SupportVersion get(int year, int number)
		{
			return new SupportVersion(year, number);
		}
	}

	private WebUrls() {}

	public static String getSupportUrl(SupportProduct product, SupportDoc doc, SupportVersion ver)
	{
		String site = System.getProperty(SUPPORT_URL_PROP, "https://support.vendor.example");
		String url = String.format("%s/%s/%d.%d/", site.replaceAll("/+$", ""), product.name().toLowerCase(), ver.d_year, ver.d_number);
		return url + doc.d_path;
	}
}
