/*
 * Replacement for the maker's library, written from the project's calls: the part of a batch of
 * changes that concerns objects of one type: which were added, removed, or changed and how.
 */
package thunderheadeng.util;

import java.util.Set;
import java.util.function.Predicate;

public interface IEventRecord<T>
{
	Set<T> getAddedObjs();

	Set<T> getRemovedObjs();

	/** Objects changed with any of the given changes, or with any change when none is given. */
	Set<T> getChangedObjs(Object... changes);

	/** Objects with a change other than the given ones. */
	Set<T> getChangedNotOfType(Object... changes);

	boolean hasAddedObjs();

	boolean hasRemovedObjs();

	boolean hasChangedObjs(Object... changes);

	boolean containsChange(Object change);

	/** Whether every change (if any) is one of the given ones. */
	boolean areChangesExclusiveTo(Object... changes);

	/** This record with only the changes that the test accepts; adds and removes are kept. */
	IEventRecord<T> filterChanges(Predicate<Object> test);

	/** This record with only the objects that the test accepts. */
	IEventRecord<T> filter(Predicate<? super T> test);

	/** Whether nothing was added or removed, so the record holds only changes. */
	boolean areChangesOnly();

	boolean isEmpty();

	/** Whether anything was added, removed or changed. */
	boolean isModified();
}
