package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;

/**
 * A point of a queue path; occupants line up along the path's points.
 */
public class QueuePathNode extends AQueuePoint
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<QueuePathNode> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(QueuePathNode.class, null,
			AQueuePoint.PROPS, Filters.reject(NamedMerlinObj.NAME));

	/** Without a stored name a node is named by its position in the path (1 for the first). */
	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				if (name != null) return name;
				Object parent = obj.getParent();
				int ix = parent instanceof QueuePath ? ((QueuePath) parent).indexOf(obj) : -1;
				return Integer.toString(ix + 1);
			}, Stream.of(STORED_NAME))
			.attrFinish();

	public QueuePathNode(Point3d location)
	{
		super(null, location);
	}

	@Override
	protected Color getDrawColor()
	{
		return Color.DARK_GRAY;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
