package game;

import java.util.Vector;

import doc.tree.Block;
import doc.tree.TextElement;

/**
 * One Scene of a mission file. playMap and fightMap name the map and fight map files; fightMap is null
 * when the scene has no fight map. elements holds the Initial events and blocks the Role events.
 * presentActors is the list of actors present, rebuilt whenever the scene is entered.
 */
public class Mission {
	public String playMap;
	public String fightMap;
	public TextElement[] elements;
	public Block[] blocks;
	public Actor[] actors;
	public Vector presentActors = new Vector();
}
