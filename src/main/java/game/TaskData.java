package game;

/**
 * One row of a mission's task log. status 1 shows the text in white and 2 in red; any other
 * value hides the row.
 */
public class TaskData {
	public String text;
	public int status;
}
