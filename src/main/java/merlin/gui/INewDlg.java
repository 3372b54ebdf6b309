package merlin.gui;

/** A dialog that asks for the name of a new object, and optionally an object to copy. */
public interface INewDlg<T> {
	/** Shows the dialog; 1 when the user accepts. */
	int doModal();

	String getName();

	/** The object to copy; null for a new one. */
	T getBaseObject();
}
