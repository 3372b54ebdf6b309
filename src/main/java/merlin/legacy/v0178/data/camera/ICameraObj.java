/*
 * Marker interface that groups deprecated camera objects under IMerlinObj without adding members.
 */
package merlin.legacy.v0178.data.camera;

import merlin.data.IMerlinObj;

@Deprecated
public interface ICameraObj extends IMerlinObj {

}
