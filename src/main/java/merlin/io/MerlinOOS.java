/*
 * An ObjectOutputStream whose constructor writes a header before anything else: the current format
 * number, TECI_VERSION and a revision string. writeModel then serializes the model as one object.
 * The IPropertySet methods only delegate to an in-memory PropertySet; nothing in this class writes
 * those properties to the stream.
 */
package merlin.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import merlin.data.MerlinData;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class MerlinOOS 
  extends ObjectOutputStream 
  implements IPropertySet 
{
  private final PropertySet d_props = new PropertySet();
  
  /**
   * The header is written after super(out) has emitted the serialization stream header, so every
   * stream starts with the same three values.
   */
  public MerlinOOS(OutputStream out) throws IOException {
    super(out);
    writeInt(MerlinIO.Version.curr().num);
    writeInt(MerlinIO.TECI_VERSION);
    writeObject("2026.2.0715");
  }
  
  /**
   * Always returns true; failures surface only as IOException.
   */
  public boolean writeModel(MerlinData md) throws IOException {
    writeObject(md);
    return true;
  }

  @Override
  public <T> void set(Prop<T> prop, T val) {
    d_props.set(prop, val);
  }

  @Override
  public <T> void remove(Prop<T> prop) {
    d_props.remove(prop);
  }

  @Override
  public <T> T get(Prop<T> prop) {
    return d_props.get(prop);
  }

  @Override
  public <T> boolean isDefined(Prop<T> prop) {
    return d_props.isDefined(prop);
  }
  
}
