/*
 * Holds the display names of the editor's tools and views, one public constant per tool, each
 * passed through Intl.intl. The values are fixed once, when the class initializes, so later
 * changes in what Intl.intl returns do not reach these fields.
 */
package merlin.builders;

import merlin.Intl;

public class ToolNames
{
    /**
     * One name covers both copying and moving, so a single tool entry serves the two actions.
     */
    public static final String MOVE= Intl.intl("Copy/Move Objects"); 
    public static final String ROTATE= Intl.intl("Rotate Objects"); 
    public static final String MIRROR= Intl.intl("Mirror"); 
    public static final String PERSPECTIVE_VIEW= Intl.intl("Perspective"); 
    public static final String TOP_VIEW= Intl.intl("Top"); 
    public static final String FRONT_VIEW= Intl.intl("Front"); 
    public static final String LEFT_VIEW= Intl.intl("Left"); 
    public static final String SELECT= Intl.intl("Select/Edit"); 
    public static final String ORBIT= Intl.intl("3D Orbit Navigation"); 
    public static final String ROAM= Intl.intl("Roam"); 
    public static final String PAN= Intl.intl("Pan"); 
    public static final String ZOOM= Intl.intl("Zoom"); 
    public static final String ZOOM_BOX= Intl.intl("Zoom Box"); 
    public static final String NEW_POLY_ROOM= Intl.intl("Add Polygonal Room"); 
    public static final String NEW_RECT_ROOM= Intl.intl("Add Rectangular Room"); 
    public static final String ADD_THIN_WALL= Intl.intl("Add a Thin Wall"); 
    public static final String ADD_THICK_WALL = Intl.intl("Add a Thick Wall"); 
    /**
     * The constant's name and its text differ, so match on the field, not on the words users see.
     */
    public static final String ADD_BLOCKAGE = Intl.intl("Add an Obstacle");
    /**
     * The text shown to users is "Add a Trigger", whatever the field is called.
     */
    public static final String ADD_ATTRACTOR = Intl.intl("Add a Trigger"); 
    public static final String ADD_SINGLE_OCC_LOC= Intl.intl("Add an Occupant Target"); 
    /**
     * The one-point and two-point variants are separate constants, so each needs its own entry
     * wherever tools are listed.
     */
    public static final String NEW_ONE_CLICK_STAIR = Intl.intl("Create Stairs (1 Pt)"); 
    public static final String NEW_TWO_CLICK_STAIR = Intl.intl("Create Stairs (2 Pt)"); 
    public static final String NEW_ONE_CLICK_RAMP = Intl.intl("Create Ramp (1 Pt)");
    public static final String NEW_TWO_CLICK_RAMP = Intl.intl("Create Ramp (2 Pt)");
    public static final String DRAW_DOOR = Intl.intl("Add a New Door"); 
    public static final String DRAW_OCCUPANT = Intl.intl("Add an Occupant"); 
    public static final String DRAW_OCCUPANT_GROUP = Intl.intl("Add Occupants to a Rectangle"); 
    public static final String DRAW_OCCUPANT_SOURCE = Intl.intl("Add Occupant Source"); 
    public static final String EXTRACT_ROOM = Intl.intl("Extract"); 
    public static final String MEASURE = Intl.intl("Measure");
}
