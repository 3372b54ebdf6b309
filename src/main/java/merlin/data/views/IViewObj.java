package merlin.data.views;

import merlin.data.IMerlinObj;

/** An object in the V-tree */
public interface IViewObj extends IMerlinObj
{
}
