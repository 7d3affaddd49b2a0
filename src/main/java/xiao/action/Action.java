package xiao.action;

public class Action {
	public int type; 

	/**
	 * Each subclass constructor assigns one of these codes, and the code names do not follow the
	 * subclass names.
	 */
	public static final int KIND_TRY = 0,
	 	 	 	  KIND_LONG = 1,
	 	 	      KIND_CHAR = 2,
	 	 	      KIND_DOUBLE = 3,
	 	 	      KIND_IF = 4,
	 	 	      KIND_FOR = 5,
	 	 	      KIND_IDENT = 6,
	 	 	      KIND_STRING = 7,
	 	 	      KIND_NEW = 8,
	 	 	      KIND_ELSE = 9,
	 	 	      KIND_GOTO = 10,
	 	 	      KIND_OPERATOR = 11,
	 	 	      KIND_BYTE = 12,
	 	 	      KIND_NULL = 13,
	 	 	      KIND_INT = 14,
	 	 	      KIND_VOID = 15,
	 	 	      KIND_DO = 16,
	 	 	      KIND_END = 17;
}
