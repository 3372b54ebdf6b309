package merlin.data.egress.scripting.queues;

import merlin.data.IMerlinObj;
import merlin.geom.IMerlinGeomSrc;

/**
 * A part of a queue shown in the model: a path, a path node or a service point.
 */
public interface IQueueElement extends IMerlinObj, IMerlinGeomSrc
{
}
