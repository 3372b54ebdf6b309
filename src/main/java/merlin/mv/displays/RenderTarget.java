package merlin.mv.displays;

/**
 * Chooses which renderables a display gives: normal geometry or clip caps.
 */
public enum RenderTarget {
    NORMAL,
    CLIP_CAPS,
}
