/*
 * Stand-in for the renderer's native transfer, written from the project's calls: the stream an
 * object writes its native mirror into.
 */
package thunderheadeng.io.nativexfer;

public interface INativeStream {
	void writeBoolean(boolean v);

	void writeBooleans(boolean[] v);

	void writeInt(int v);

	void writeLong(long v);

	void writeFloat(float v);

	void writeFloats(float[] v);

	void writeString(String v);
}
