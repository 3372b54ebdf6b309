package inferno.data2.ai;

/** The order in which an assisting team takes its clients: nearest first, or the order the team lists. */
public enum AssistOccupantsOrder { DISTANCE, INPUT_PREFERENCE }
