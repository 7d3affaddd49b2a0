/*
 * Base type for actions: each subclass constructor here stores one of the KIND codes below in the
 * public type field, so callers can tell subclasses apart by that number.
 */
package xiao.action;

public class Action {
	/**
	 * Nothing here assigns it, so a plain Action keeps the int default 0, which equals KIND_TALK.
	 */
	public int type; 

	/**
	 * Each subclass constructor assigns one of these codes, named for that subclass.
	 */
	public static final int KIND_TALK = 0,
	 	 	 	  KIND_TILE = 1,
	 	 	      KIND_AWARD = 2,
	 	 	      KIND_MOVE = 3,
	 	 	      KIND_MESSAGE = 4,
	 	 	      KIND_SLEEP = 5,
	 	 	      KIND_ACTION_REF = 6,
	 	 	      KIND_CELL = 7,
	 	 	      KIND_FINISH = 8,
	 	 	      KIND_RESOURCE = 9,
	 	 	      KIND_FLAG = 10,
	 	 	      KIND_FIGHT = 11,
	 	 	      KIND_SWITCH = 12,
	 	 	      KIND_TASK = 13,
	 	 	      KIND_SELECT = 14,
	 	 	      KIND_ITEM_CHECK = 15,
	 	 	      KIND_ID_CHECK = 16,
	 	 	      KIND_ITEM = 17;
}
