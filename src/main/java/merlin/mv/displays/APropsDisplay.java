/*
 * Keeps a single geometry display in step with a props object held through a weak reference. It
 * rebuilds the display's geometry and text sources whenever the props are replaced or report a
 * relevant change. As an Observer, update is the notification callback. It rebuilds only when
 * props are present and either the subclass lists no interesting changes or the props report one
 * of them, and then it repaints the view. Subclasses decide the geometry, the text and which
 * changes matter.
 */
package merlin.mv.displays;

import java.util.Observable;
import java.util.Observer;

import merlin.data.ImportedGeom;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import thunderheadeng.scene3d.text.EmptyTextSrc;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;

// bridge for updating the displayed geom when the tracked props change
public abstract class APropsDisplay<T extends MerlinProps> implements Observer, IPropsDisplay<T> {
   
   private final ModelView d_mv;
   private final MerlinProps.WeakRef<T> d_builder; //////// TODO: add ability to have this be untracked?
   private final GeomDispMgr.BasicDisplay d_geomDisplay;

   public APropsDisplay(ModelView mv) {
      d_mv = mv;
      d_builder = new MerlinProps.WeakRef<T>(this);
      // When the reference holds nothing yet, constructGeom falls back to an ImportedGeom
      // placeholder, so the display starts with a non-null source.
      d_geomDisplay = new GeomDispMgr.BasicDisplay(mv.getDisplayProps(), constructGeom());
   }
   
   protected abstract IMerlinGeomSrc constructGeom(T builder);
   
   protected IDisplayableTextSrc constructText(T builder) {
      return new EmptyTextSrc();
   }
   
   protected abstract Object[] getInterestingChanges();
   
   private IMerlinGeomSrc constructGeom() {
      IMerlinGeomSrc source = null;
      if (!d_builder.isNull()) {
         source = constructGeom(d_builder.val());
      }
      // A subclass returning null also gets the placeholder.
      return source == null ? new ImportedGeom("") : source; // TODO: support filename source...
   }
   
   private IDisplayableTextSrc constructText() {
      if (!d_builder.isNull()) {
         return constructText(d_builder.val());
      }
      return new EmptyTextSrc();
   }
   
   @Override
   public void update(Observable o, Object arg) {
      // merlin props changed
      Object[] changes = getInterestingChanges();
      // An empty changes array means every notification triggers a rebuild and repaint.
      if (!d_builder.isNull() && (changes.length == 0 || d_builder.val().aPropChanged(changes))) {
         updateDisplay();
         d_mv.repaint();
      }
   }

   @Override
   public void setProps(T props) {
      // Unlike update, replacing the props rebuilds the display without requesting a repaint.
      d_builder.set(props);
      updateDisplay();
   }
   
   private void updateDisplay() {
      d_geomDisplay.setSource(constructGeom());
      d_geomDisplay.setTextSource(constructText());
   }

   @Override
   public IMerlinDisplay getDisplay() {
      return d_geomDisplay;
   }
   
   protected ModelView getModelView() {
      return d_mv;
   }
}
