/*
 * Models one occupant animation: a UUID, tags matched against occupant profiles, a type of idle,
 * move or pivot, the clips for that type, the movement directions it applies to, and two JSON
 * objects of extra data. Each field has a static property descriptor registered in PROP_TYPES, and
 * each descriptor's getter and setter point back at the instance accessors. Every setter stores
 * the new value and fires changedEvt only when the value differs from the current one. setType
 * clears the clip lists the new type does not use. getClips, modifyClipVals and generateUuids
 * rebuild clips from their property values through modifyProp.
 */
package merlin.data.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.StringTagsUtil;

import org.json.simple.JSONObject;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * Unchecked warnings come from building generic descriptors from raw Set.class and List.class
 * tokens.
 */
@SuppressWarnings("unchecked")
public class Animation extends NamedMerlinObj implements ISurrogate
{
	/** Serial version UID
	 * @see Serializable
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * This must come before every descriptor below, because each one registers itself here through
	 * attrStoreAsPlainOldData, and static fields are initialised in textual order.
	 */
	public static final PropertyDefs<Animation> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(Animation.class, null, NamedMerlinObj.PROPS);

	/** Tags */
	public static final DisplayProp<Set<String>> TAGS = DisplayProps.buildGeneric(634846507, Set.class, theUtil.emptySet(String.class),
			Intl.intl("Tags"),
			Intl.intl("Identifies the animation. These tags are matched against those in an occupant's profile\n" +
					"to determine which animation to play."))
			.attrFormatValue(v -> StringTagsUtil.format(v))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Animation::getTags, Stream.empty())
			.attrSetter(Animation::setTags, null)
			.attrFinish();
	
	/** Idle animation clip */
	public static final DisplayProp<IdleAnimationClip> IDLE_CLIP = DisplayProps.build(136676565, IdleAnimationClip.class,
			new IdleAnimationClip(IdleAnimationClip.getDefaults()), Intl.intl("Clip"), "")
			.attrFormatValue((obj, v) -> AAnimationClip.FILE.formatValue(obj, v.getPath()))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Animation::getIdleClip, Stream.empty())
			.attrSetter(Animation::setIdleClip, null)
			.attrFinish();
	
	/** Move animation clips */
	public static final DisplayProp<List<MoveAnimationClip>> MOVE_CLIPS = DisplayProps.buildGeneric(-601540412, List.class,
			theUtil.emptyList(MoveAnimationClip.class),
			Intl.intl("Clips"),
			Intl.intl("Animation clips to pick between depending on the occupant's movement speed."))
			.attrFormatValue((obj, clips)->{
				// Joins the formatted file path of each clip with commas, so an empty list shows
				// as an empty string.
				return clips.stream()
						.map(c->AAnimationClip.FILE.formatValue(obj, c.getPath()))
						.collect(Collectors.joining(","));
			})
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Animation::getMoveClips, Stream.empty())
			.attrSetter(Animation::setMoveClips, null)
			.attrFinish();

	/** Pivot animation clips */
	public static final DisplayProp<List<PivotAnimationClip>> PIVOT_CLIPS = DisplayProps.buildGeneric(1021934925, List.class,
			theUtil.emptyList(PivotAnimationClip.class),
			Intl.intl("Clips"),
			Intl.intl("Animation clips to pick between depending on the occupant's turning speed."))
			.attrFormatValue((obj, clips)->{
				// Formatted the same way as MOVE_CLIPS, but over the pivot clips.
				return clips.stream()
						.map(c->AAnimationClip.FILE.formatValue(obj, c.getPath()))
						.collect(Collectors.joining(","));
			})
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Animation::getPivotClips, Stream.empty())
			.attrSetter(Animation::setPivotClips, null)
			.attrFinish();

	/** Animation direction */
	public static final DisplayProp<Set<AnimDirection>> DIRECTION = DisplayProps.buildGeneric(1913319301, Set.class,
			theUtil.emptySet(AnimDirection.class), Intl.intl("Direction"),
			Intl.intl("The direction an occupant must be moving to use this animation."))
			.attrFormatValue(v->v.stream()
					.map(d->d.displayName)
					.collect(Collectors.joining(",")))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Animation::getDirections, Stream.empty())
			.attrSetter(Animation::setDirections, null)
			.attrFinish();
	
	/** Animation type */
	public static final DisplayProp<AnimType> TYPE = DisplayProps.build(-1969745471, AnimType.class, AnimType.IDLE,
			Intl.intl("Type"),
			Intl.intl("Defines whether this animation will play while idling or moving."))
			.attrFormatValue(v->v.displayName)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Animation::getType, Stream.empty())
			.attrSetter((prop, type)->prop.setType(type), (prop, type)->prop.setType(type, false))
			.attrUndoPropRestore(true, DIRECTION, MOVE_CLIPS, PIVOT_CLIPS)
			.attrFinish();

	/**
	 * Static initialisers run top to bottom, so declaring this below PROP_UUID would pass null as
	 * that property's default.
	 */
	public static final UUID UUID_ZERO = new UUID(0, 0);	// must be declared above PROP_UUID
	public static final TypedProp<UUID> PROP_UUID = TypedProps.build("Animation.PROP_UUID", UUID.class, UUID_ZERO)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Animation::getUuid, Stream.empty())
			.attrSetter(Animation::setUuid, null)
			.attrSurrogateEquals(null)
			.attrFinish();

	/** Extra properties in the source file */
	public static final TypedProp<JSONObject> EXTRA_FILE_PROPS = TypedProps.build("Animation.EXTRA_FILE_PROPS", JSONObject.class, new JSONObject())
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Animation::getExtraFileProps, Stream.empty())
			.attrSetter(Animation::setExtraFileProps, null)
			.attrFinish();
	
	/** Extra properties in the animation config data */
	public static final TypedProp<JSONObject> EXTRA_ANIM_PROPS = TypedProps.build("Animation.EXTRA_ANIM_PROPS", JSONObject.class, new JSONObject())
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Animation::getExtraAnimProps, Stream.empty())
			.attrSetter(Animation::setExtraAnimProps, null)
			.attrFinish();
	
	/**
	 * Each new instance gets its own random UUID. Call generateUuids to reissue it together with
	 * the clip IDs.
	 */
	private UUID d_uuid = UUID.randomUUID();
	private AnimType d_animType = AnimType.IDLE;
	private Set<String> d_tags = Collections.emptySet();
	/**
	 * Starts out as the IDLE_CLIP descriptor's default value instance.
	 */
	private IdleAnimationClip d_idleClip = IDLE_CLIP.defVal;
	/**
	 * The setters store whatever list or set they receive, so these fields hold the caller's
	 * reference rather than a copy.
	 */
	private List<MoveAnimationClip> d_moveClips = List.of();
	private List<PivotAnimationClip> d_pivotClips = List.of();
	private Set<AnimDirection> d_directions = Collections.emptySet();
	private JSONObject d_extraFileProps = new JSONObject();
	private JSONObject d_extraAnimProps = new JSONObject();
	
	public UUID getUuid()
	{
		return d_uuid;
	}
	
	public void setUuid(UUID uuid)
	{
		// The setter compares by value, so setting an equal UUID fires no event.
		if(!d_uuid.equals(uuid))
		{
			d_uuid = uuid;
			changedEvt(PROP_UUID);
		}
	}
	
	public AnimType getType()
	{
		return d_animType;
	}
	
	public void setType(AnimType type)
	{
		setType(type, true);
	}
	
	/**
	 * The TYPE descriptor's second setter passes false here, which changes only the type and
	 * leaves directions and clips untouched. With true, switching IDLE to MOVE clears only the
	 * pivot clips. Switching MOVE to IDLE clears the directions, move clips and pivot clips. The
	 * idle clip is never cleared.
	 */
	public void setType(AnimType type, boolean updateEffects)
	{
		if(d_animType!=type)
		{
			// Pausing lets the clearing setters and the TYPE event below go out as one batch.
			// Every path that reaches this point also reaches resumeUpdates.
			pauseUpdates();
			d_animType = type;
			if(updateEffects)
			{
				switch(type)
				{
				case IDLE:
					setDirections(Collections.emptySet());
					setMoveClips(Collections.emptyList());
					setPivotClips(Collections.emptyList());
					break;
				case MOVE:
					setPivotClips(Collections.emptyList());
					break;
				case PIVOT:
					setMoveClips(Collections.emptyList());
					break;
				}
			}
			// Fired after the dependent lists are cleared, so listeners see the type and the
			// cleared lists together.
			changedEvt(TYPE);
			resumeUpdates();
		}
	}
	
	public Set<String> getTags()
	{
		// Callers get a read-only view, but setTags keeps the caller's set, so changes the caller
		// makes to that set still show through here.
		return Collections.unmodifiableSet(d_tags);
	}
	
	public void setTags(Set<String> tags)
	{
		// Set equality compares elements, so a new set holding the same tags is ignored.
		if(!d_tags.equals(tags))
		{
			pauseUpdates();
			d_tags = tags;
			changedEvt(TAGS);
			resumeUpdates();
		}
	}
	
	public IdleAnimationClip getIdleClip()
	{
		return d_idleClip;
	}
	
	public void setIdleClip(IdleAnimationClip clip)
	{
		// Objects.equals lets either clip be null without throwing.
		if(!Objects.equals(d_idleClip, clip))
		{
			d_idleClip = clip;
			changedEvt(Animation.IDLE_CLIP);
		}
	}
	
	public List<MoveAnimationClip> getMoveClips()
	{
		return Collections.unmodifiableList(d_moveClips);
	}
	
	public void setMoveClips(List<MoveAnimationClip> clips)
	{
		// A list with the same clips in the same order counts as unchanged.
		if(!d_moveClips.equals(clips))
		{
			d_moveClips = clips;
			changedEvt(Animation.MOVE_CLIPS);
		}
	}
	
	public List<PivotAnimationClip> getPivotClips()
	{
		return Collections.unmodifiableList(d_pivotClips);
	}
	
	public void setPivotClips(List<PivotAnimationClip> clips)
	{
		if(!d_pivotClips.equals(clips))
		{
			d_pivotClips = clips;
			changedEvt(Animation.PIVOT_CLIPS);
		}
	}
	
	public JSONObject getExtraAnimProps()
	{
		// Unlike the collection getters, this returns the stored JSONObject itself, so callers can
		// change it without firing any event.
		return d_extraAnimProps;
	}
	
	public void setExtraAnimProps(JSONObject props)
	{
		if(!d_extraAnimProps.equals(props))
		{
			d_extraAnimProps = props;
			changedEvt(EXTRA_ANIM_PROPS);
		}
	}
	
	public JSONObject getExtraFileProps()
	{
		return d_extraFileProps;
	}
	
	public void setExtraFileProps(JSONObject props)
	{
		if(!d_extraFileProps.equals(props))
		{
			d_extraFileProps = props;
			changedEvt(EXTRA_FILE_PROPS);
		}
	}
	
	public Set<AnimDirection> getDirections()
	{
		return Collections.unmodifiableSet(d_directions);
	}
	
	public void setDirections(Set<AnimDirection> directions)
	{
		if(!d_directions.equals(directions))
		{
			pauseUpdates();
			d_directions = directions;
			changedEvt(DIRECTION);
			resumeUpdates();
		}
	}
	
	/** @return list of clips based on the current animation type */
	public List<AAnimationClip> getClips()
	{
		// For IDLE the result is a single-element list holding the idle clip. Any type without a
		// case here falls through to an empty list.
		switch(getType())
		{
		case IDLE:
			return Collections.singletonList(getIdleClip());
		case MOVE:
			return Collections.unmodifiableList(getMoveClips());
		case PIVOT:
			return Collections.unmodifiableList(getPivotClips());
		}
		return Collections.emptyList();
	}
	
	/** Generate new UUIDs for this object and all clips */
	public void generateUuids()
	{
		// Batches the UUID change and up to three clip-list changes into one update.
		pauseUpdates();
		{
			setUuid(UUID.randomUUID());

			// Mutates the given property set and returns that same set, so it can serve both as a
			// function and as a consumer.
			UnaryOperator<PropertySet> newUuid = vals->{
				vals.setIfNotDefault(AAnimationClip.ID, UUID.randomUUID());
				return vals;
			};
			// The idle clip is rebuilt from its own values with the ID adjusted, whatever the
			// current type is.
			setIdleClip(new IdleAnimationClip(newUuid.apply(d_idleClip.getValues())));
			// The lambda adapts the UnaryOperator to modifyProp's Consumer parameter and discards
			// its return value.
			setMoveClips(modifyProp(d_moveClips, p->newUuid.apply(p),
					MoveAnimationClip::new));
			setPivotClips(modifyProp(d_pivotClips, p->newUuid.apply(p),
					PivotAnimationClip::new));
		}
		resumeUpdates();
	}
	
	/** Modify the properties of all clips
	 * @param modifyVals function to update property sets
	 */
	public void modifyClipVals(Consumer<? super PropertySet> modifyVals)
	{
		// Only the clips for the current type are touched. For MOVE, say, the idle clip and the
		// pivot clips keep their values.
		switch(getType())
		{
		case IDLE:
			// Wraps the single idle clip in a list so that modifyProp can be reused, then takes
			// back element 0.
			setIdleClip(modifyProp(List.of(getIdleClip()), modifyVals, IdleAnimationClip::new).get(0));
			break;
		case MOVE:
			setMoveClips(modifyProp(getMoveClips(), modifyVals, MoveAnimationClip::new));
			break;
		case PIVOT:
			setPivotClips(modifyProp(getPivotClips(), modifyVals, PivotAnimationClip::new));
			break;
		}
	}

	/**
	 * Builds a fresh list of the same size and order. Each clip is rebuilt by newClip from its
	 * getValues() result after modifyVals has changed that set. An empty input gives an empty
	 * list. The result is always a new list, so the calling setter decides by content equality
	 * whether to fire an event.
	 */
	private static <ClipT extends AAnimationClip, ValT> List<ClipT> modifyProp(
			List<ClipT> clips, Consumer<? super PropertySet> modifyVals, Function<IPropertySet,ClipT> newClip)
	{
		ArrayList<ClipT> result = new ArrayList<>(clips.size());
		for(ClipT oldClip : clips)
		{
			PropertySet newVals = oldClip.getValues();
			modifyVals.accept(newVals);
			result.add(newClip.apply(newVals));
		}
		return result;
	}
	
	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		// Returns PROP_TYPES so the property system finds every descriptor declared above, along
		// with those inherited from NamedMerlinObj.
		return PROP_TYPES;
	}

}
