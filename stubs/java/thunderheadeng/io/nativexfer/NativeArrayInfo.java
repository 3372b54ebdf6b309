/*
 * Stand-in for the renderer's native transfer, written from the project's calls: an array of
 * mirrored objects handed back by a native call. The native library stand-in (stubs/native) returns
 * one made with the no-arg constructor: no objects.
 */
package thunderheadeng.io.nativexfer;

import java.util.ArrayList;
import java.util.List;

public class NativeArrayInfo {
	public NativeArrayInfo() {
	}

	public List<Object> toList(NativeManager manager) {
		return new ArrayList<>();
	}
}
