/*
 * Holds the application's name and revision strings, their derived full-name and integer forms,
 * and a check for a 64-bit JVM.
 */
package merlin;

import thunderheadeng.util.RevisionToInt;

/** Application name and version constants. */
public class Version {

	public static final String NAME      = "Pathfinder";
	public static final String REVISION  = "2026.2.0715";
	public static final String LM_VERSION = "2026.07"; // YYYY.MM
	public static final String FULL_NAME = NAME + " " + REVISION;
	public static final RevisionToInt INTVER = new RevisionToInt(REVISION);

	public static boolean is64Bit(){
        String bits = System.getProperty( "sun.arch.data.model", null );
        // When the data-model property is absent, falls back to looking for "64" in the lowercased
        // VM name.
        if (bits == null){
            return System.getProperty( "java.vm.name" ).toLowerCase().indexOf( "64" ) >= 0;
        }

        return bits.equals( "64" );
    }

}
