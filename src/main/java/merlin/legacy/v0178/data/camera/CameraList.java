/*
 * Group of legacy cameras, camera tours and nested camera lists. The type filter is consulted in
 * add, which silently ignores objects of any other type, and newGroup creates nested groups of
 * this same class.
 */
package merlin.legacy.v0178.data.camera;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;

import thunderheadeng.util.TypeFilter;

public class CameraList extends Composite<ICameraObj> {
  
  static final long serialVersionUID = 1L;

  public CameraList(String name) {
    super(name);
  }
  
  /**
   * Exactly three types are accepted: CameraList, Camera and CameraTour.
   */
  private static final Predicate<IMerlinObj> s_filter = 
    new TypeFilter(CameraList.class, Camera.class, CameraTour.class);
  @Override
  public Predicate<IMerlinObj> getFilter() 
  { return s_filter; }
  
  @Override
  public Composite<?> newGroup(String name) {
    // Subgroups are CameraLists, so they apply the same filter.
    return new CameraList(name);
  }

  @Override
  public void add(IMerlinObj obj) {
    // Rejected objects are dropped without an error or a return value.
    if (!getFilter().test(obj)) return;
    super.add(obj);
  }
  
  @Override
  public String getNewGroupName() {
    return Intl.intl("View Group");
  }
  
}
