package game;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One mission file: its variables, roles, fighters and tasks, and its scenes in file
 * order. names holds the display name of each entry of roleNames.
 */
public class StageData {
	public String[] variables;
	public boolean[] flags;
	public String[] roleNames;
	public String[] names;
	public Image[] roleImages;
	public Image[] headerImages;
	public String[] fighterNames;
	public Image[] fighterImages;
	public TaskData[] tasks;
	public Vector scenes = new Vector();

	/**
	 * Scenes are named by their playMap. The first match wins; null when none matches.
	 */
	public Mission getMission(String name) {
		int length = scenes.size();
		for (int i = 0; i < length; i++) {
			Mission mission = (Mission) scenes.elementAt(i);
			if (mission.playMap.equals(name)) {
				return mission;
			}
		}
		return null;
	}
}
