/*
 * Describes how one kind of model object of type T behaves, as a set of callbacks fixed at
 * construction. Every public method forwards its arguments to one stored callback and returns that
 * callback's result unchanged. Each call also passes the MerlinData, so callbacks can consult the
 * wider model. Getters also receive the object in question, while Suppliers answer for the type as
 * a whole. Deletion checks, child grouping, naming, visibility and display flags each go through
 * their own callback, so changing a behaviour means passing a different function rather than
 * editing this class.
 */
package merlin;

import java.util.Collection;
import java.util.OptionalInt;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.property.PropertyDefs;
import merlin.treeview.TVEntryPoint;

/** 
 * This is basically an implementation of implicit self in a dynamic language.
 * We can also intercept calls to members.
 */
public class EntryPoint<T>{  
	
	/**
	 * Marker with no methods; it gives every callback kind a common supertype tied to T.
	 */
	public interface Func<T>{}
	public interface Getter<T, ReturnT> extends Func<T>{
		ReturnT get(MerlinData md, T vd);
	}		
	/**
	 * Unlike Getter it receives no object, so its answer can depend only on the model data.
	 */
	public interface Supplier<T, ReturnT> extends Func<T>{
		ReturnT get(MerlinData md);
	}	
	public interface Action<T, ReturnT, ArgT> extends Func<T>{
		ReturnT perform(MerlinData md, T vd, ArgT arg);
	}

	public interface Setter<T, ArgT> extends Func<T>{
		void set(MerlinData md, T object, ArgT argT);
	}

	/**
	 * Takes a Consumer for delivering the result in addition to returning one directly.
	 */
	public interface AsyncGetter<T, ReturnT> extends Func<T>{
		ReturnT get(MerlinData md, T vd, Consumer<ReturnT> callback);
	}
	
	/**
	 * Yields a collection computed from the model data alone; getUniqueNameGroup hands out one of
	 * these per object.
	 */
	public interface INameGroup{
		Collection<?> get(MerlinData md);
	}
	
	/** Defines how the children of a composite must be ordered, added/removed and grouped. */
	public interface IGrouping<T> extends Func<T>{
		/** Remove the specified child objects. */
		void removeAll(MerlinData md, T parent, Collection<? extends IMerlinObj> children);
		/** Add children to the specified parent.*/
		void addAll(MerlinData md, T parent, Collection<? extends IMerlinObj> children, OptionalInt where);
		/**
		 * 
		 * @param parent The composite to search in.
		 * @param child The {@link IMerlinObj} to find.
		 * @return The index of the child within the parent.
		 */
		int indexOf(MerlinData md, T parent, IMerlinObj child);
		
		boolean isContainer(MerlinData md, T obj, IMerlinObj child);
		
		boolean contains(MerlinData md, T obj, IMerlinObj child);
	}

	/**
	 * Runtime token for T, needed because the generic parameter itself is erased.
	 */
	public final Class<T> clazz;

	public final TVEntryPoint<T> tvEntryPoint;

	private final Getter<T, T> getConflict;

	private final IGrouping<T> grouping;

	/**
	 * Returns null when deletion is allowed and otherwise an exception describing why not;
	 * testDelete, canDelete and getDeletionErr all read this one callback.
	 */
	private final Getter<T, Exception> canDelete; 

	/**
	 * The public methods unbox these Boolean results, so a callback that returns null makes them
	 * throw NullPointerException.
	 */
	private final Getter<T, Boolean> isAutoDeleteGroup, isDelUndoable, isVisible;
	private final Setter<T, Boolean> setVisible; 

	private final Supplier<T, Composite<? extends IMerlinObj>> getRootComposite;

	private final Getter<T, INameGenerator> getNameGenerator;
	private final Getter<T, Predicate<String>> getNameFormatAllowed;
	private final Getter<T, INameGroup> getUniqueNameGroup;
	private final Getter<T, Boolean> isIndexed, isMovable, showBounds;
 
	private final Getter<T, String> typeString, categoryName;

	private final Getter<T, Class<? super T>> getDomainRequiredType;

	private final Getter<T, Boolean> showInReferencingLists;

	private final Getter<T, Collection<? extends ErrorAnalysis.IErrorGenerator<? super T>>> errorGenerators;

	private final Supplier<T, PropertyDefs<? super T>> getPropertyDefs;

	private final Supplier<T, Boolean> isSearchType;  

	/**
	 * Arguments are stored as given with no null checks, so a missing callback fails with
	 * NullPointerException only when its public method is first called. Parameter order differs
	 * from field order (canDelete comes before getConflict, for example), so callers must follow
	 * this list and not the field declarations.
	 */
	public EntryPoint(final Class<T> clazz,
			final TVEntryPoint<T> tvEntryPoint,
			final IGrouping<T> grouping,
			final Getter<T, Exception> canDelete,
			final Getter<T, T> getConflict,
			final Getter<T, Boolean> isAutoDeleteGroup,
			final Getter<T, Boolean> isDelUndoable,
			final Getter<T, Boolean> isVisible,
			final Setter<T, Boolean> setVisible,
			final Supplier<T, Composite<? extends IMerlinObj>> getRootComposite,
			final Getter<T, Predicate<String>> getNameFormat,
			final Getter<T, INameGenerator> getNameGenerator,
			Getter<T, INameGroup> getUniqueNameGroup,
			final Getter<T, Boolean> isIndexed,
			final Getter<T, Boolean> isMovable,
			final Getter<T, Boolean> showBounds,
			final Getter<T, String> typeString,
			final Getter<T, String> categoryName,
			final Getter<T, Class<? super T>> getDomainRequiredType,
			final Getter<T, Boolean> showInReferencingLists,
			final Getter<T, Collection<? extends ErrorAnalysis.IErrorGenerator<? super T>>> errorGenerators,
			final Supplier<T, PropertyDefs<? super T>> getPropertyDefs,
			final Supplier<T, Boolean> isSearchType){

		this.clazz = clazz;

		this.tvEntryPoint = tvEntryPoint;

		this.canDelete = canDelete;
		this.getConflict = getConflict;
		// The name-format callback is stored under a different name and exposed through
		// getNameValidator.
		this.getNameFormatAllowed = getNameFormat;
		this.grouping = grouping;
		this.isAutoDeleteGroup = isAutoDeleteGroup;
		this.isDelUndoable = isDelUndoable;
		this.isVisible = isVisible;
		this.setVisible = setVisible;
		this.getRootComposite = getRootComposite;

		this.getNameGenerator = getNameGenerator;
		this.getUniqueNameGroup = getUniqueNameGroup;
		this.isIndexed = isIndexed;
		this.isMovable = isMovable;
		this.showBounds = showBounds;

		this.typeString = typeString;

		this.categoryName = categoryName;
		this.getDomainRequiredType = getDomainRequiredType;
		this.showInReferencingLists = showInReferencingLists;
		this.errorGenerators = errorGenerators;
		this.getPropertyDefs = getPropertyDefs;

		this.isSearchType = isSearchType;
	}

	public boolean isSearchType(final MerlinData vd){
		return isSearchType.get(vd);
	}

	public PropertyDefs<? super T> getPropertyDefs(final MerlinData md){
		return getPropertyDefs.get(md);
	}

	public Collection<? extends ErrorAnalysis.IErrorGenerator<? super T>> getErrorGenerators(final MerlinData md, final T obj) {
		return errorGenerators.get(md, obj);
	}

	/**
	 * Calls the callback once and throws what it returns, so callers can abort an operation with
	 * the reason attached; a null return means deletion may proceed and nothing happens.
	 */
	public void testDelete(final MerlinData md, final T obj) throws Exception{
		Exception exp = canDelete.get(md, obj); 
		if(exp != null) throw exp;
	}

	/**
	 * Runs the callback again rather than reusing an earlier answer, so the result reflects the
	 * current model on each call; true exactly when no exception is returned.
	 */
	public boolean canDelete(final MerlinData md, final T obj){
		return canDelete.get(md, obj) == null;
	}

	public Exception getDeletionErr(final MerlinData md, final T obj){
		return canDelete.get(md, obj);
	}

	public boolean isDeleteUndoable(final MerlinData md, final T obj) {
		return isDelUndoable.get(md, obj);
	}

	public T getConflict(final MerlinData md, final T comparable) {
		return getConflict.get(md, comparable);
	}	

	public void removeAll(final MerlinData md, final T parent, final Collection<? extends IMerlinObj> children){
		grouping.removeAll(md, parent, children);
	}

	/**
	 * The OptionalInt is passed on untouched, leaving the grouping to decide what an empty value
	 * means.
	 */
	public void addAll(final MerlinData md, final T parent, final Collection<? extends IMerlinObj> children, final OptionalInt where){
		grouping.addAll(md, parent, children, where);
	}

	public int indexOf(final MerlinData md, final T parent, final IMerlinObj child){
		return grouping.indexOf(md, parent, child);
	}

	public boolean isContainer(final MerlinData md, final T obj, IMerlinObj child){
		return grouping.isContainer(md, obj, child);
	}

	public boolean contains(final MerlinData md, final T obj, IMerlinObj child){
		return grouping.contains(md, obj, child);
	}

	public boolean isAutoDeleteGroup(final MerlinData md, final T obj) {
		return isAutoDeleteGroup.get(md, obj);
	}

	public Class<? super T> getDomainRequiredType(final MerlinData md, final T obj){
		return getDomainRequiredType.get(md, obj);
	}

	public boolean isIndexed(final MerlinData md, final T obj){
		return isIndexed.get(md, obj);
	}

	public boolean isMovable(final MerlinData md, final T obj){
		return isMovable.get(md, obj);
	}

	public boolean getShowBounds(final MerlinData md, final T obj){
		return showBounds.get(md, obj);
	}

	public String getTypeString(final MerlinData md, final T obj){
		return typeString.get(md, obj);
	}

	public String getCategoryName(final MerlinData md, final T obj){
		return categoryName.get(md, obj);
	}

	public Predicate<String> getNameValidator(final MerlinData md, final T obj){
		return getNameFormatAllowed.get(md, obj);
	}

	public boolean isVisible(final MerlinData md, final T obj){
		return isVisible.get(md, obj);
	}

	public void setVisible(final MerlinData md, final T obj, final boolean visible){
		setVisible.set(md, obj, visible);
	}

	/**
	 * Answers per type rather than per object, because this callback is a Supplier.
	 */
	public Composite<? extends IMerlinObj> getRootComposite(MerlinData md){
		return getRootComposite.get(md);
	}

	public INameGenerator getNameGenerator(final MerlinData md, final T obj){
		return getNameGenerator.get(md, obj);
	}

	public INameGroup getUniqueNameGroup(final MerlinData md, final T obj) {
		return getUniqueNameGroup.get(md, obj);
	}

	public boolean canShowInReferencingLists(final MerlinData md, final T obj){
		return showInReferencingLists.get(md, obj);
	}



}
