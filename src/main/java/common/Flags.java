/*
 * Declares process-wide options. Each option is built from three string keys, a default value and
 * a parser that turns text into the option's type (Boolean, Integer or Double); how the keys are
 * looked up is left to Option.
 */
package common;

import thunderheadeng.Option;

public class Flags {
	public static final Option<Boolean> TEST_FULL = new Option<Boolean>("test.full","TEST_FULL","test_full",false, Boolean::valueOf);
	public static final Option<Integer> NTHREADS  = new Option<Integer>("inferno.engine.nthreads","PTH_ENGINE_NTHREADS","nthreads",0, Integer::valueOf);
	public static final Option<Boolean> STAIR_INFERENCE_ENABLE = new Option<Boolean>("inferno.sim.stairinference.enable","PTH_STAIR_INFERENCE_ENABLE","stair_inference_enable",true, Boolean::valueOf);
	public static final Option<Double>  STAIR_INFERENCE_TREAD_MAX = new Option<Double>("inferno.sim.stairinference.tread.max","PTH_STAIR_INFERENCE_TREAD_MAX","stair_inference_tread_max",0.33,Double::valueOf);
	public static final Option<Boolean> EXPORT_IFC_ENABLE = new Option<Boolean>("export.ifc.enable","EXPORT_IFC_ENABLE","export_ifc_enable",false, Boolean::valueOf);
}
