/*
 * Runs the whole game as one full-screen MIDP canvas. init starts a thread that repaints every
 * frameDelay milliseconds, and paint switches on screenState to draw the logos, menus, settings,
 * save and load slots, the staged resource loader and the play screen. During play (state 16),
 * subState holds the current script step: findTriggeredBlock picks the mission block whose tokens
 * match, dispatchAction turns each Action's type into a subState through runEvent, and
 * advanceAction walks the block until it ends. keyPressed and pointerPressed turn key codes and
 * touches into the same state changes and send list, shop and battle keys to the handle*Key
 * methods. The scroll fields firstVisibleRow, lastVisibleRow and selectedItem are shared by every
 * list and text box, so each screen resets them on entry through resetWindow, setWindow or
 * resetCursor.
 */
package game;

import doc.token.ByteToken;
import doc.token.CharToken;
import doc.token.KeywordToken;
import doc.token.Layout;
import doc.token.StringToken;
import doc.token.Token;
import doc.tree.Block;
import doc.tree.Element;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import xiao.action.Action;
import xiao.action.ActionRef;
import xiao.action.AwardAction;
import xiao.action.Cell;
import xiao.action.FightAction;
import xiao.action.FlagAction;
import xiao.action.ItemAction;
import xiao.action.MessageAction;
import xiao.action.MoveAction;
import xiao.action.ResourceAction;
import xiao.action.SelectAction;
import xiao.action.SleepAction;
import xiao.action.SwitchAction;
import xiao.action.TalkAction;
import xiao.action.TaskAction;
import xiao.action.Tile;
import xiao.ai.GameObject;
import xiao.ai.FightManager;
import xiao.ai.GameState;
import xiao.ai.Position;
import xiao.ai.RoleAI;
import xiao.ai.TextStyle;
import xiao.ai.WeaponController;

public class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Short tag for the most recent caught failure. Each frame that reaches the end of paint draws
	 * it in red at (10, 20), so an empty string shows nothing. Many catch blocks overwrite it, so
	 * only the latest failure is visible.
	 */
	public String lastError = "";
	public String resFolder = "xiao";
	/**
	 * These paths are built from resFolder once, when the object is created. Assigning resFolder
	 * later does not change them. loadImages reads from rootPath, loadNslFile reads its name lists
	 * from otherPath.
	 */
	public String rootPath = new StringBuffer().append("/").append(resFolder).append("/").toString();
	public String otherPath = new StringBuffer().append("/").append(resFolder).append("/Other/").toString();
	public String mPath = new StringBuffer().append("/").append(resFolder).append("/Other/M/").toString();
	public String barrierPath = new StringBuffer().append("/").append(resFolder).append("/Other/B/").toString();
	public String missionPath = new StringBuffer().append("/").append(resFolder).append("/Other/Mission/").toString();
	MyMIDlet midlet;
	/**
	 * Top-level screen selector read by paint, keyPressed and pointerPressed: 0 to 2 logos, 3
	 * intro, 4 cover, 5 staged loading, 6 main menu, 7 in-game menu, 8 paged text from
	 * helpPageLines, 9 save, 10 load, 11 aboutLines, 12 option choice, 13 sound, 14 speed, 15
	 * mission loading, 16 play, 17 ending.
	 */
	int screenState;
	static final int SCREEN_0 = 0;
	static final int SCREEN_1 = 1;
	static final int SCREEN_2 = 2;
	static final int SCREEN_3 = 3;
	static final int SCREEN_4 = 4;
	static final int SCREEN_5 = 5;
	static final int SCREEN_6 = 6;
	static final int SCREEN_7 = 7;
	static final int SCREEN_8 = 8;
	static final int SCREEN_9 = 9;
	static final int SCREEN_10 = 10;
	static final int SCREEN_11 = 11;
	static final int SCREEN_12 = 12;
	static final int SCREEN_13 = 13;
	static final int SCREEN_14 = 14;
	static final int SCREEN_15 = 15;
	static final int SCREEN_16 = 16;
	static final int SCREEN_17 = 17;
	/**
	 * Play step while screenState is 16. runEvent sets it and prepares its data, and paint then
	 * carries it out frame by frame. 0 is free play, 1 scene setup, 2, 3 and 12 paged text, 4
	 * walking, 6 camera move, 13 battle, 16 shop menu, 20 icon bar and 21 to 24 the shop lists.
	 * Several others run for one frame and then advance the script.
	 */
	int subState;
	static final int PHASE_0 = 0;
	static final int PHASE_1 = 1;
	static final int PHASE_2 = 2;
	static final int PHASE_3 = 3;
	static final int PHASE_4 = 4;
	static final int PHASE_5 = 5;
	static final int PHASE_6 = 6;
	static final int PHASE_7 = 7;
	static final int PHASE_8 = 8;
	static final int PHASE_9 = 9;
	static final int PHASE_10 = 10;
	static final int PHASE_11 = 11;
	static final int PHASE_12 = 12;
	static final int PHASE_13 = 13;
	static final int PHASE_14 = 14;
	static final int PHASE_15 = 15;
	static final int PHASE_16 = 16;
	static final int PHASE_17 = 17;
	static final int PHASE_18 = 18;
	static final int PHASE_19 = 19;
	static final int PHASE_20 = 20;
	static final int PHASE_21 = 21;
	static final int PHASE_22 = 22;
	static final int PHASE_23 = 23;
	static final int PHASE_24 = 24;
	/**
	 * Page opened from the icon bar while subState is 20: 0 the bar itself, 1 status, 2 gest list,
	 * 3 equipment, 4 tabbed items, 5 purchase list, 6 map, 7 task log. onMenuAction sets it and
	 * prepares the matching list window.
	 */
	int actionState;
	static final int ACTION_0 = 0;
	static final int ACTION_1 = 1;
	static final int ACTION_2 = 2;
	static final int ACTION_3 = 3;
	static final int ACTION_4 = 4;
	static final int ACTION_5 = 5;
	static final int ACTION_6 = 6;
	static final int ACTION_7 = 7;
	/**
	 * Battle page while subState is 13: 0 command bar, 1 turn running, 2 to 5 the same lists as
	 * actionState 2 to 5, 6 the page shown when the hero is dead, 7 the rewards page. It is set
	 * through onBattleAction or by direct assignment.
	 */
	int fightSubState;
	static final int FIGHT_0 = 0;
	static final int FIGHT_1 = 1;
	static final int FIGHT_2 = 2;
	static final int FIGHT_3 = 3;
	static final int FIGHT_4 = 4;
	static final int FIGHT_5 = 5;
	static final int FIGHT_6 = 6;
	static final int FIGHT_7 = 7;
	/**
	 * Page within the purchase and defeat screens: 0 the list or choice, 1 the sending notice, 2
	 * the result message. setPageIndex writes it, and paint, keyPressed and pointerPressed all
	 * branch on it.
	 */
	int cursorCol;
	static final int CURSOR_0 = 0;
	static final int CURSOR_1 = 1;
	static final int CURSOR_2 = 2;
	/**
	 * Size of one frame in spriteImage, which drawSprite reads as a vertical strip. layoutScreen
	 * also uses spriteWidth to space the icon and command bars.
	 */
	int spriteWidth = 25;
	int SPRITE_HEIGHT = 13;
	/**
	 * Size of one glyph cell in digitImage. drawNumber reads digit d at x d * DIGIT_WIDTH, and the
	 * cells after 9 hold separator glyphs, such as the ones read at x 88 and x 96.
	 */
	int DIGIT_WIDTH = 8;
	int DIGIT_HEIGHT = 10;
	/**
	 * Characters per text line. layoutScreen sets it from the screen width, and the wrapping
	 * helpers and onBuyResult use it. getConvertedByteArray divides by it, so it must be set
	 * before any wrapping.
	 */
	int lineChars = 0;
	/**
	 * Inclusive first and last visible row of whichever list or text box is open. Every screen
	 * shares this pair, so each one resets it on entry; -1 in both marks an empty list.
	 */
	int firstVisibleRow;
	int lastVisibleRow;
	String[] menuStrings;
	/**
	 * Next stage of loadResources, from 0 to 10. drawLoadingBar turns it into a fill of stepIndex
	 * * 8 pixels, and stage 10 sets it back to 0.
	 */
	int stepIndex;
	/**
	 * Frame counter for the blinking scroll arrows. paint cycles it from 0 to 9 while the icon bar
	 * or command bar is shown.
	 */
	int animFrame;
	/**
	 * Packed RGB values passed to setColor: bgColor fills panels and backdrops, textColor is the
	 * default text colour, and rowColor fills list row backgrounds.
	 */
	int bgColor = 4340240;
	int textColor = 16777215;
	int rowColor = 2172423;
	/**
	 * Outline colours, outermost first. drawNestedRects draws one rectangle per entry, each one
	 * pixel further in, and drawLines draws one line per entry, stepping away from its start row.
	 */
	int[] gradientColors = { 8077832, 15440139, 16304136 };
	int barFillColor = 16759623;
	int barBackColor = 15440141;
	int barInnerColor = 5656592;
	int borderColor = 9926453;
	int shadowColor = 5261877;
	/**
	 * Resource names of the three optional logos. An empty name makes init, loadImages and run
	 * skip that logo entirely, including its 1500 ms pause.
	 */
	String telecomLogoName = "";
	String spLogoName = "";
	String thirdLogoName = "";
	int mainMenuIndex;
	/**
	 * Rows of the main menu. Each row is a list of spriteSheet cells, four or two long, and the
	 * row count is the wrap limit for mainMenuIndex.
	 */
	int[][] menuItems;
	int playMenuIndex;
	int[][] playMenuItems;
	/**
	 * Size of one spriteSheet cell. drawSpriteCell reads the sheet five cells per row, and the
	 * grid menus use this as their spacing unit.
	 */
	int menuCellWidth = 13;
	int menuCellHeight = 13;
	/**
	 * Sprite-cell lists for the bottom corner labels. drawSelectorSlot positions them differently
	 * when touch buttons are on, depending on whether a list has two or three cells.
	 */
	int[] leftOptionIcons = { 26, 27, 0 };
	int[] rightOptionIcons = { 26, 27, 6 };
	int[] ARROW_LEFT_2 = { 26, 27, 8, 9 };
	int[] ARROW_RIGHT_2 = { 28, 29, 8, 9 };
	int[] AUDIO_SMALL = { 2, 3, 28, 29 };
	int[] TITLE_GLOBAL = { 2, 3, 35, 36 };
	int[] ARROW_LEFT_3 = { 37, 38 };
	int[] ARROW_RIGHT_3 = { 39, 40 };
	int textX;
	int textY;
	int textWidth;
	int textHeight;
	/**
	 * Top y of the page counter and side arrows on the paged text screen.
	 */
	int cursorY;
	/**
	 * Lines that fit on the paged text screen. layoutScreen computes it, and setPhase and
	 * keyPressed use it as the window size for helpPageLines.
	 */
	int textPageLines = 0;
	int helpPageCount;
	int helpPage;
	String[][] helpPages;
	String[][] helpPageLines;
	String[] aboutLines;
	int wordX;
	int wordY;
	int wordPageLines;
	/**
	 * Milliseconds the run loop sleeps after each frame, so it sets the game speed. The speed
	 * screen edits pendingDelay in steps of 20, between 20 and 200, and copies it here only on
	 * confirm.
	 */
	int frameDelay;
	int pendingDelay = 0;
	/**
	 * Only the length of this array is read in this class, as the wrap limit for subMenuIndex on
	 * the option choice screen.
	 */
	int[] subMenuChoices = { 11, 12 };
	int subMenuIndex;
	int pageTotal;
	int pageOffset;
	/**
	 * Cursor row on the save screen, from 0 to 4. keyPressed lets it go one past the last filled
	 * slot.
	 */
	public int saveCursor;
	/**
	 * Number of filled record slots. It limits both the save and load cursors, and a value of 0
	 * makes confirming on the load screen return to the menu.
	 */
	public int savedSlotCount;
	public int loadCursor;
	/**
	 * Whether the in-game menu (7) is the return point. Help, about, settings and load go back to
	 * 7 when it is set and to 6 otherwise. setPhase sets it on entering 16 and clears it on
	 * entering 6.
	 */
	boolean useAltMenu;
	InputStream inputStream;
	/**
	 * MIDI player created by createMusicPlayer. musicOn decides whether applyMusicSetting starts
	 * or stops it, and volumeControl is fetched lazily on its first start.
	 */
	Player musicPlayer;
	boolean musicOn = false;
	boolean musicBeforeFight = false;
	VolumeControl volumeControl = null;
	/**
	 * Volume in steps of 10, from 10 to 100, as changed on the sound screen. It is passed to
	 * volumeControl whenever that control exists.
	 */
	int volumeLevel = 50;
	/**
	 * True for configurations that get on-screen soft buttons. The first and second rectangles are
	 * the 50 by 30 touch areas in the bottom-left and bottom-right corners, which pointerPressed
	 * hit-tests and drawSelectorSlot draws into.
	 */
	boolean touchButtons;
	int firstX;
	int firstY;
	int firstWidth;
	int firstHeight;
	int secondX;
	int secondY;
	int secondWidth;
	int secondHeight;
	/**
	 * Canvas size used by every layout. Several methods branch on exact widths such as 128, 176,
	 * 208 and 240 and leave their values unchanged for any other width.
	 */
	public int screenWidth;
	public int screenHeight;
	public int phaseCount;
	public int maxPhase;
	/**
	 * Graphics.TOP | Graphics.LEFT (16 + 4), so every draw call in this class positions by the
	 * top-left corner.
	 */
	public int anchorFlags = 20;
	/**
	 * Camera position counted in steps of cameraStepX pixels, not in tiles. computeCameraBounds
	 * sets its range, and updateCameraPixels multiplies it out into cameraPixelX.
	 */
	int cameraCol;
	int maxCameraCol;
	int minCameraCol;
	int cameraStepX;
	/**
	 * Distance, in pixels, the player may come to a screen edge before updateCamera scrolls.
	 * setupMetrics picks it from the screen size.
	 */
	int screenMarginX;
	int cameraRow;
	int maxCameraRow;
	int minCameraRow;
	int cameraStepY;
	int screenMarginY;
	/**
	 * Camera origin in map pixels. drawMapTiles, the sort methods and drawBarrier subtract it from
	 * world coordinates.
	 */
	public int cameraPixelX;
	public int cameraPixelY;
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Width of one wide glyph in the small system font. drawText uses it as a fixed cell width for
	 * every character, so mixed text lines up on an even grid.
	 */
	int charWidth = font.stringWidth("\u952e");
	int fontHeight = font.getHeight();
	/**
	 * Extra pixels between text lines. Every line pitch in this class is fontHeight + lineGap.
	 */
	int lineGap = 2;
	/**
	 * Loop flag of run. The two exit branches in keyPressed clear it before the MIDlet is
	 * destroyed.
	 */
	boolean running = true;
	/**
	 * Whether the canvas is shown. showNotify and hideNotify keep it current, and run repaints
	 * only while it is true.
	 */
	boolean visual = true;
	/**
	 * These are the default codes for handsets that init does not match. The negative codes are
	 * device-specific navigation and soft keys. KEY_ZERO_CODE..KEY_NINE_CODE, KEY_HASH_CODE and KEY_STAR are the MIDP
	 * character codes for '0'..'9', '#' and '*'.
	 */
	int KEY_UP_CODE = -1;
	int KEY_DOWN_CODE = -2;
	int KEY_LEFT_CODE = -3;
	int KEY_RIGHT_CODE = -4;
	int KEY_FIRE_CODE = -5;
	int KEY_FIRE_ALT_CODE = -6;
	int KEY_BACK_CODE = -7;
	int key1 = 49;
	int KEY_NUM2_CODE = 50;
	int key3 = 51;
	int KEY_NUM4_CODE = 52;
	int KEY_SELECT_CODE = 53;
	int KEY_NUM6_CODE = 54;
	int key7 = 55;
	int KEY_NUM8_CODE = 56;
	int KEY_NINE_CODE = 57;
	int KEY_ZERO_CODE = 48;
	int KEY_HASH_CODE = 35;
	int KEY_STAR = 42;
	/**
	 * A direction press in free play sets this together with exactly one of the four direction
	 * flags, and any direction release clears all of them. While it is set, a second direction
	 * press is ignored.
	 */
	boolean anyKeyHeld;
	boolean leftHeld;
	boolean rightHeld;
	boolean upHeld;
	boolean downHeld;
	boolean finished;
	boolean headerShown;
	boolean paused;
	boolean needsSelect;
	boolean soundOn;
	boolean hintShown;
	boolean menuOpen;
	boolean tabOpen;
	boolean mapOpen;
	boolean upLocked;
	boolean buttonHeld;
	boolean leftLocked;
	boolean selectHeld;
	boolean rightLocked;
	boolean fireHeld;
	boolean key2Pressed;
	boolean backHeld;
	boolean redraw;
	boolean busy;
	public Image telecomLogoImage;
	public Image spLogoImage;
	public Image thirdLogoImage;
	public Image frameImage;
	public Image leftDecor;
	public Image rightDecor;
	public Image cursorImage;
	public Image spriteSheet;
	public Image digitImage;
	public Image arrowImage;
	public Image spriteImage;
	public Image tabImage;
	public Image touchMenuImage;
	public Image shadowImageA;
	public Image shadowImageB;
	public Image weaponImage;
	public Random random = new Random();
	String pendingMessage;
	/**
	 * These helpers are created during field initialisation with a reference to this object, so
	 * they exist before the constructor body runs.
	 */
	TextDataLoader loader = new TextDataLoader(this);
	MissionSceneHandler sceneHandler = new MissionSceneHandler(this);
	Inventory inventory = new Inventory(this);
	InputHandler input = new InputHandler(this);
	/**
	 * Off-screen copy of the tile layer that drawMapTiles scrolls and patches. When useBuffer is
	 * set, bufferImage is a second full-screen image, and the composed frame is drawn onto the
	 * canvas from it.
	 */
	Image mapBuffer;
	Image bufferImage;
	Graphics screenGraphics;
	Graphics bufferGraphics;
	boolean useBuffer;
	/**
	 * Tile window and in-tile pixel offsets painted into mapBuffer on the previous frame.
	 * drawMapTiles compares them to the new camera to decide how much to repaint, and a drawnTileX
	 * of -99 makes it repaint every visible tile.
	 */
	int drawnStartX;
	int drawnEndX;
	int drawnStartY;
	int drawnEndY;
	int drawnTileX;
	int drawnTileY;
	/**
	 * Level keys in play order, 27 entries. sequenceIndex indexes them, and finishing the last one
	 * leads to the ending screen.
	 */
	String[] levelNames = { "0_Teacher", "1_FirstToNanHai", "2_MeetLingZhang", "3_PassDrawing", "4_WuPoison",
			"5_LingZhiAndShakeGrass", "6_ReadyToGuiShan", "7_MeetLiJia", "8_Ghost", "9_DoctorQiu", "10_WuCured",
			"11_TigerAndOctopus", "12_DeliverDrug", "13_FindSkull", "14_KnowTreasure", "15_MeetJiang", "16_MeetTian",
			"17_ReadyToJinTian", "18_FortHeiLong", "19_SaveTieChui", "20_VillageMuNiu", "21_YuXuanGuan",
			"22_GetDocument", "23_MonsterTusk", "24_WuArrested", "25_KillPirateHeader", "26_End" };
	int sequenceIndex;
	int fragmentNumber;
	String[] fragmentNames;
	int barrierNumber;
	String[] barrierLabels;
	short[][] barrierInfo;
	String[][] barrierFragmentNames;
	short[][][] barrierOuterRects;
	short[][][] barrierInnerRects;
	short[][] barrierFragmentIds;
	/**
	 * Side length, in pixels, of one map tile in tileSheet. The tile layer, the fight backdrop and
	 * the camera bounds all use it.
	 */
	public int tilePixels = 16;
	Image tileSheet;
	int groundCols;
	int groundRows;
	String currentMapName;
	int[] tileOffsets;
	int mapCols;
	int mapRows;
	public int mapPixelWidth;
	public int mapPixelHeight;
	int tileRows = 90;
	int tileCols = 100;
	byte[][] bitGrid = new byte[tileCols][tileRows];
	/**
	 * Tile bytes that isDeadTile treats as blocked. With a null list no tile is blocked.
	 */
	int[] deadTileTypes;
	int fragmentCapacity = 128;
	int fragmentCount;
	String[][] fragmentTable = new String[fragmentCapacity][2];
	Image[] fragmentImages;
	int mapBarrierCapacity = 64;
	int barrierCount;
	String[] barrierNames = new String[mapBarrierCapacity];
	short[] mapBarrierSlots = new short[mapBarrierCapacity];
	/**
	 * Capacity of the map placement tables. The first mapPositionCount rows of locations and
	 * mapBarrierInfo are used.
	 */
	int slotCount = 128;
	int mapPositionCount;
	short[][] locations = new short[slotCount][4];
	/**
	 * One row per placed barrier: 0 barrier id, 1 and 2 world x and y, with y also the depth used
	 * for draw order, 3 height offset z, 4 and 5 bounding width and height, and 6 and 7 bounding x
	 * and y, which are tested against the screen.
	 */
	short[][] mapBarrierInfo = new short[slotCount][8];
	/**
	 * 100 * 16 / 2 + 1 = 801 entries, one for each 2-pixel band of map height used by
	 * mapYBarrierIndex.
	 */
	int tileCount = tileCols * tilePixels / 2 + 1;
	int yBarrierIndexCount;
	/**
	 * For each 2-pixel band of map y, entry 0 is the first and entry 1 the last mapBarrierInfo row
	 * to test. sortPlayBarrierLocation reads these bounds from the bands at the top and bottom
	 * edges of the view.
	 */
	short[][] mapYBarrierIndex = new short[tileCount][2];
	int wallCapacity = 256;
	public short[][] northWalls = new short[wallCapacity][3];
	public short[][] westWalls = new short[wallCapacity][3];
	public short[][] eastWalls = new short[wallCapacity][3];
	public short[][] southWalls = new short[wallCapacity][3];
	int northWallCount;
	int westWallCount;
	int eastWallCount;
	int southWallCount;
	int cellCount = tileCols * tilePixels / 2;
	int cellCount2 = tileRows * tilePixels / 2;
	public short[][] northWallIndex = new short[cellCount][2];
	public short[][] westWallIndex = new short[cellCount][2];
	public short[][] eastWallIndex = new short[cellCount2][2];
	public short[][] southWallIndex = new short[cellCount2][2];
	int xWallIndexCount;
	int yWallIndexCount;
	int fighterMapCols;
	int fighterMapRows;
	int areaPixelWidth;
	int areaPixelHeight;
	/**
	 * groundMap is the fight backdrop, 20 rows of 15 tile ids. drawGroundTilesFight draws only
	 * fighterMapRows by fighterMapCols of it.
	 */
	int blockCols = 15;
	int blockRows = 20;
	byte[][] groundMap = new byte[blockRows][blockCols];
	/**
	 * Pixel offsets subtracted from the fight backdrop and fight barriers. init picks them from
	 * the screen width, and other widths keep 0.
	 */
	short tileMarginX;
	short tileMarginY;
	int goCapacity = 16;
	int fighterBarrierCount;
	String[] fighterBarrierNames = new String[goCapacity];
	short[] fightBarrierSlots = new short[goCapacity];
	int fighterLocationCapacity = 32;
	int fighterLocationCount;
	short[][] fighterLocations = new short[fighterLocationCapacity][4];
	short[][] fightBarrierInfo = new short[fighterLocationCapacity][8];
	/**
	 * The max* capacities are final and set in the constructor beside the arrays they size.
	 */
	final int maxPositions;
	/**
	 * Pool of map role slots, filled with Position objects in loading stage 10. addSprite
	 * initialises the next slot at mapRoleCount, and removeSprite resets matching slots without
	 * lowering the count.
	 */
	Position[] mapRoles;
	int mapRoleCount;
	RoleAI roleAI;
	/**
	 * Role catalog. Column 0 of roleTable is the role name that findSpriteIndex matches, and that
	 * index also selects roleFrames and the roleStats row.
	 */
	String[][] roleTable;
	short[][][][] roleFrames;
	short[][] roleStats;
	public String playerRoleName;
	final int maxUnits;
	/**
	 * Battle slots created in loading stage 10. The opponent helpers read opponents from indexes 1
	 * up to the current FightAction's unit count.
	 */
	GameState[] fightUnits;
	int fightUnitCount;
	public FightManager fightManager;
	String[] fightNames;
	short[][][][] fighterFrames;
	short[][] fightStats;
	String fighterName;
	public WeaponController effects;
	public TextStyle upButton;
	public TextStyle downButton;
	public TextStyle rightButton;
	final int maxObjectOrder;
	/**
	 * Draw order for the map view, rebuilt every frame by sortPlay. Only the first
	 * objectOrderCount entries are valid, and each entry's flag says whether it is a barrier row
	 * or an objects index.
	 */
	int[] objectOrder;
	int[] objectOrderFlags;
	int objectOrderCount;
	final int maxObjects;
	/**
	 * Live map objects that drawScene updates and draws every frame. Removal keeps the list
	 * packed, with the slots after objectListCount set to null.
	 */
	GameObject[] objects;
	int objectListCount;
	final int maxFightOrder;
	/**
	 * Draw order for the battle view, built the same way as objectOrder, but in screen space with
	 * no camera.
	 */
	int[] fightOrder;
	int[] fightOrderFlags;
	int fightOrderCount;
	final int maxFightSprites;
	GameObject[] fightSprites;
	int fightSpriteCount;
	StageData data;
	Mission previousMission;
	Mission currentMission;
	/**
	 * Mission block being run, or null in free play. advanceAction clears it after the block's
	 * last action.
	 */
	Element currentScript;
	public Position player;
	public GameState activeUnit;
	public GameState targetUnit;
	/**
	 * Action being run and its index in currentScript.actions, -1 when no script is active.
	 */
	Action currentAction;
	int actionIndex;
	/**
	 * Scratch results for checkConditions, one slot per trailing token. A token list longer than
	 * six would index past this array.
	 */
	boolean[] conditionMet;
	int listTop2;
	int menuTop;
	int listHeight;
	int scriptPageLines;
	/**
	 * -999 marks a target or waypoint that has not been chosen yet. chooseRandomTarget and setCell
	 * fill them for a walking action.
	 */
	int targetX;
	int targetY;
	int waypointX;
	int waypointY;
	/**
	 * Camera step that a message action scrolls to. -1 means none, and stepCameraToTarget resets
	 * both to -1 once they are reached.
	 */
	int cameraTargetCol;
	int cameraTargetRow;
	boolean sleepStarted;
	/**
	 * Shop menu labels. labelList has room for four rows, and row 3 is filled from a Forger
	 * action's extraLabel. storeNames holds the three Store rows.
	 */
	String[] labelList;
	String[] storeNames;
	int menuCount;
	int menuIndex;
	/**
	 * Height of the shop menu panel at the bottom of the screen, computed in runEvent from the row
	 * count.
	 */
	int footerHeight;
	/**
	 * Sprite ids for the icon bar and the screen slots they are drawn into. When fewer slots than
	 * ids fit, mapOffset is the first id shown.
	 */
	int[] iconIds;
	int[][] iconPositions;
	int mapOffset;
	int activeTab;
	int highlightIndex;
	/**
	 * Same pair for the battle command bar: selectedIndex is the highlighted command and
	 * scrollOffset2 the first one shown.
	 */
	int[] itemIds;
	int[][] itemPositions;
	int selectedIndex;
	int scrollOffset2;
	/**
	 * Battle lanes: stageY is the middle line, and stageTopY and stageBottomY sit 30 px above and
	 * below it. laneYForUnit places enemies on them.
	 */
	int stageTopY;
	int stageY;
	int stageBottomY;
	int stageGap;
	int barX;
	int barY;
	int barWidth;
	int barHeight;
	/**
	 * Characters per line inside the centred panel. Loading stage 2 wraps the exchange
	 * descriptions at wrapWidth + 1.
	 */
	int wrapWidth;
	/**
	 * Centred panel used by every list page, at most 176 by 220 and otherwise the whole screen.
	 * The list, detail and tab offsets below are computed from it in layoutScreen.
	 */
	int panelX;
	int panelY;
	int panelWidth;
	int panelHeight;
	int panelRows;
	int panelCols;
	int lineHeight;
	int tabHeight;
	int popupX;
	int popupY;
	int popupWidth;
	int popupHeight;
	final int BASE_PRICE;
	final int stepLarge;
	final int stepMedium;
	final int stepSmall;
	final int minStep;
	final int minCount;
	final int ITEM_KIND_0;
	final int ITEM_KIND_1;
	final int ITEM_KIND_2;
	final int SIDE_0;
	final int SIDE_1;
	final int SLOT_0;
	final int SLOT_1;
	final int SLOT_2;
	final int SLOT_3;
	final int LEVEL_1;
	final int LEVEL_2;
	final int LEVEL_3;
	final int LEVEL_4;
	/**
	 * Catalog sizes. Loading stage 1 uses them to work out the save record length.
	 */
	int gestTypeCount;
	int equipTypeCount;
	int bookTypeCount;
	int drugTypeCount;
	int stoneTypeCount;
	int otherPropTypeCount;
	String[] gestNames;
	String[] equipNames;
	String[] bookNames;
	String[] drugNames;
	String[] stoneNames;
	String[] otherPropNames;
	String[][] gestDetails;
	String[][] equipDetails;
	String[][] bookNotes;
	String[][] armorTexts;
	/**
	 * Per-gest numbers: column 0 is the attack bonus, column 1 the level required to unlock it,
	 * and column 3 the weapon type matched against equipment column 2.
	 */
	int[][] gestStats;
	/**
	 * Per-equipment numbers: column 0 attack, 1 defence, 2 slot type and 3 price. Type 3 counts
	 * for every owned piece, while the other types count only for the equipped piece.
	 */
	int[][] equipStats;
	/**
	 * Per-drug numbers: column 0 is the price and column 1 the HP gain shown after hpLabel.
	 */
	int[][] drugStats;
	int[] stonePrices;
	/**
	 * Index of the highlighted row in the open list, or -1 when the list is empty.
	 */
	int selectedItem;
	/**
	 * Catalog index of the gest in use, or -1 for none. getAttack and hasWeaponTypeTwo read its
	 * gestStats row.
	 */
	public int activeGest;
	public int level;
	public int experience;
	/**
	 * Current hit points. getMaxHp gives the cap for the current level, and the HUD bar scales hp
	 * against it.
	 */
	public int hp;
	public int coins;
	/**
	 * Experience is capped here after each battle, and getLevelForExperience reaches its top level
	 * of 30 at this value.
	 */
	int maxExperience;
	/**
	 * Owned gests as [catalog id, state]. State 0 is the one gest in use, 1 is usable and 2 is
	 * locked until the level requirement is met. Unused rows hold -1 after resetStats.
	 */
	int[][] ownedGests;
	/**
	 * Owned equipment as [catalog id, state]. State 0 is equipped and 1 is carried. Only one piece
	 * per slot type is equipped at a time, which handleEquipListKey enforces.
	 */
	int[][] ownedEquips;
	int[] ownedBooks;
	/**
	 * Owned drugs and stones as [catalog id, count]. Unused rows hold id -1 and count 0.
	 */
	int[][] ownedDrugs;
	int[][] ownedStones;
	int[] ownedOtherProps;
	/**
	 * Rows in use in each owned table. Lists are drawn and scrolled only over these counts.
	 */
	int gestCount;
	int equipCount;
	int bookCount;
	int drugCount;
	int stoneCount;
	int otherPropCount;
	/**
	 * Catalog ids offered by the forger and the store. The buy lists index these with
	 * selectedItem.
	 */
	int[] forgerEquips;
	int[] storeDrugs;
	int forgerEquipCount;
	int storeDrugCount;
	/**
	 * Centred box that paintTitleBox and paintTwoLineBox fill for one-line and two-line notices.
	 */
	int messageX;
	int messageY;
	int messageWidth;
	int messageHeight;
	/**
	 * Notice flags shown over a list. In every handler that reads them, the next key clears them
	 * and does nothing else.
	 */
	boolean hasDetail;
	boolean insufficientGold;
	boolean alreadyOwned;
	boolean sellRefused;
	boolean levelUpPending;
	String levelTooLowText;
	String noMoneyText;
	String boughtText;
	String titleText;
	String cannotSellText;
	String moneyLabel;
	String priceLabel;
	String hpLabel;
	String tipLabel4;
	String soldText;
	String expLabel;
	String levelUpLabel;
	String attackLabel;
	String defenceLabel;
	String gradeLabel;
	String smsFirst;
	String singleText;
	String smsThird;
	String[] optionLabels;
	String[] smsFirstChunks;
	/**
	 * Amounts shown in result notices. A nonzero value draws the notice, and the next key sets it
	 * back to 0.
	 */
	int healAmount;
	int saleIncome;
	int costDelta;
	String[] listLabels;
	String[] exchangeDescriptions;
	String[][] exchangeLines;
	/**
	 * Labels drawn at mapPositions on the map page. There must be at least as many labels as
	 * positions.
	 */
	String[] mapLabels;
	int[][] mapPositions;
	/**
	 * Map page scroll in 16-pixel steps. computeMaxScroll sets the limits against a 240 by 320
	 * map.
	 */
	int scrollX;
	int scrollY;
	int maxScrollX;
	int maxScrollY;
	String[] shopNames;
	String[] shopInfos;
	String[] shopTitles;
	String[] shopHints;
	int[] rewardIds;
	int[] shopStock;
	int[] shopTypes;
	int[] shopLevels;
	String[] herbNames;
	String[] herbInfos;
	String[] armorNames;
	String[] armorInfos;
	String[] taskNames;
	String[] taskInfos;
	int[] herbValues;
	int[] herbPrices;
	int[] armorValues;
	int[] armorPrices;
	int[] taskValues;
	int[] taskRewards;
	public RecordStore recordStore;
	public Calendar calendar;
	public int recordSize;
	/**
	 * Five byte buffers of recordSize, one per save slot. The save and load screens read bytes 0
	 * to 3 of each buffer for the slot label.
	 */
	public byte[][] recordTable;
	public boolean saving;
	String smsNumber;
	String smsContent;
	String smsPrice;
	/**
	 * Chooses between optionLabels and singleText on the defeat page, and whether F there opens a
	 * purchase dialog.
	 */
	boolean useListText;
	String smsResult;
	/**
	 * Result of the last purchase. onAltActionKey uses it to choose between reviving and leaving
	 * the mission.
	 */
	boolean buyOk;
	String buyOkMessage;
	String buyFailMessage;
	String[] buyMessageLines;
	/**
	 * Which purchase is pending: 0 from the defeat page and 1 from row 0 of the purchase list.
	 * onBuyResult adds 2000 coins only for option 1.
	 */
	int buyOption;
	final int STATE_OFF;
	final int STATE_ON;

    int wordAreaWidth;
    int wordAreaHeight;
    int listBlockHeight;
    int listTop;
    int detailTop;
    int detailBlockHeight;
    int tabListTop;
    int detailY;
    int tabTop;
    int tabBoxWidth;
    int detailBoxHeight;
    int tabBoxTop;
    boolean fullMenu;
	static final int MENU_COUNT = 3;
	int pendingStep;
    boolean downLocked;
    String[][] textTable;
    public int choiceIndex;
    String[] textLines;
    //当前中心点坐标
    int tempCount;
    int centerY;
	boolean vibrateOn;
	public Image logoImage;
	String mapName;
	int panelRowCount;
	int panelState;
	String[] messages;
	String messageText;
    int[][] cells;
    boolean ready;
    public Image backImage;
    public Image iconImage;
	public int mode;
	boolean game_stop;
	int ti;
	int hide;
	int oldCol;
	String[] groundNames;
	String[] headerNames;
	String[] roleNames;
	String[] fighterNames;
	int[] groundIds;
	int[] headerIds;
	int[] roleIds;
	int[] fighterIds;
	String[] acNames;
	String[] dfNames;
	String[] grNames;
	String[] sNames;
	String[] tNames;
	String[] vzNames;
	int[] acIds;
	int[] dfIds;
	int[] grIds;
	int[] sIds;
	int[] tIds;
	int[] vzIds;

	public GameScreen(MyMIDlet midlet) {
		// GameCanvas(false) leaves key events on, so keyPressed and keyReleased receive every key.
		super(false);
		maxPositions = 32;
		// The arrays here and below are sized by the max* constants set beside them, and
		// loadResources fills mapRoles and fightUnits to the same counts.
		mapRoles = new Position[maxPositions];
		roleAI = new RoleAI(this);
		maxUnits = 8;
		fightUnits = new GameState[maxUnits];
		fightManager = new FightManager(this);
		effects = new WeaponController(this);
		upButton = new TextStyle(effects);
		downButton = new TextStyle(effects);
		rightButton = new TextStyle(effects);
		maxObjectOrder = 64;
		objectOrder = new int[maxObjectOrder];
		objectOrderFlags = new int[maxObjectOrder];
		maxObjects = 50;
		objects = new GameObject[maxObjects];
		maxFightOrder = 32;
		fightOrder = new int[maxFightOrder];
		fightOrderFlags = new int[maxFightOrder];
		maxFightSprites = 8;
		fightSprites = new GameObject[maxFightSprites];
		// -1 means no action is running, which clearAction restores.
		actionIndex = -1;
		// Six slots limit checkConditions to six trailing tokens per block.
		conditionMet = new boolean[6];
		scriptPageLines = 2;
		// Sentinels that no walk target can equal until chooseRandomTarget and setCell overwrite
		// them.
		targetX = -999;
		targetY = -999;
		waypointX = -999;
		waypointY = -999;
		cameraTargetCol = -1;
		cameraTargetRow = -1;
		labelList = new String[4];
		storeNames = new String[3];
		// tabHeight is the height of one tab image row. layoutScreen and drawItemDetail use it to
		// place the tab strip above the item box.
		lineHeight = 36;
		tabHeight = 19;
		BASE_PRICE = 400;
		stepLarge = 30;
		stepMedium = 20;
		stepSmall = 4;
		minStep = 2;
		minCount = 2;
		ITEM_KIND_0 = 0;
		ITEM_KIND_1 = 1;
		ITEM_KIND_2 = 2;
		SIDE_0 = 0;
		SIDE_1 = 1;
		SLOT_0 = 0;
		SLOT_1 = 1;
		SLOT_2 = 2;
		SLOT_3 = 3;
		LEVEL_1 = 1;
		LEVEL_2 = 2;
		LEVEL_3 = 3;
		LEVEL_4 = 4;
		selectedItem = -1;
		activeGest = -1;
		// This runs while level is still 0, so hp starts at 400. It is not recomputed
		// here when level changes.
		hp = 400 + level * 4;
		// Matches the top of getLevelForExperience, which reaches level 30 at 600 experience.
		maxExperience = 600;
		listLabels = new String[] { "\u5151\u6362\u94f6\u4e24", "", "", "" };
		exchangeDescriptions = new String[] {
				"\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c\u53ef\u4ee5\u5151\u63622000\u6587", "", "", "" };
		exchangeLines = new String[4][];
		// Eleven label positions on a 240 by 320 map. drawMapScreen shifts them by the scroll, and
		// mapLabels must have a label for each.
		mapPositions = new int[][] { { 90, 80 }, { 100, 30 }, { 160, 100 }, { 60, 90 }, { 110, 150 },
				{ 170, 120 }, { 20, 50 }, { 10, 120 }, { 100, 230 }, { 150, 190 }, { 190, 220 } };
		// Slot references only. Loading stage 1 allocates the buffers once recordSize is known.
		recordTable = new byte[5][];
		saving = false;
		smsNumber = "";
		smsContent = "";
		buyOkMessage = "";
		buyFailMessage = "";
		STATE_OFF = 0;
		STATE_ON = 1;
		// Full-screen mode makes getWidth and getHeight report the whole display.
		setFullScreenMode(true);
		this.midlet = midlet;
	}

	public void init() {
		loader.loadWords();
		loader.loadPhoneConfig();
		loader.loadSms();
		menuItems = new int[][] { { 0, 1, 2, 3 }, { 2, 3, 4, 5 }, { 6, 7 }, { 8, 9 }, { 20, 21, 16, 17 },
				{ 10, 11, 2, 3 } };
		playMenuItems = new int[][] { { 12, 13, 2, 3 }, { 2, 3, 4, 5 }, { 6, 7 }, { 8, 9 }, { 18, 19, 16, 17 },
				{ 20, 21, 16, 17 }, { 10, 11, 2, 3 } };
		// pendingMessage holds the configuration name, and it must be set before init because
		// every comparison below calls equals on it. Only this name takes the real canvas size;
		// for other names screenWidth and screenHeight keep the values they already hold.
		if (pendingMessage.equals("Original")) {
			screenWidth = getWidth();
			screenHeight = getHeight();
		}
		// key codes differ by handset model
		if (!pendingMessage.equals("motoK3") && !pendingMessage.equals("motoE1070")) {
			if (!pendingMessage.equals("motoE2") && !pendingMessage.equals("motoV8")) {
				// This name keeps the default codes, listed out in full.
				if (pendingMessage.equals("motoE680")) {
					KEY_UP_CODE = -1;
					KEY_DOWN_CODE = -2;
					KEY_LEFT_CODE = -3;
					KEY_RIGHT_CODE = -4;
					KEY_FIRE_CODE = -5;
					KEY_FIRE_ALT_CODE = -6;
					KEY_BACK_CODE = -7;
				} else if (pendingMessage.equals("motoA1200")) {
					KEY_UP_CODE = -1;
					KEY_DOWN_CODE = -2;
					KEY_LEFT_CODE = -3;
					KEY_RIGHT_CODE = -4;
					KEY_FIRE_CODE = -5;
					KEY_FIRE_ALT_CODE = -30;
					KEY_BACK_CODE = -31;
				} else if (pendingMessage.equals("seM608")) {
					KEY_UP_CODE = -1;
					KEY_DOWN_CODE = -2;
					KEY_LEFT_CODE = -3;
					KEY_RIGHT_CODE = -4;
					KEY_FIRE_CODE = -5;
					KEY_FIRE_ALT_CODE = 113;
					KEY_BACK_CODE = 112;
				}
			} else {
				KEY_UP_CODE = -1;
				KEY_DOWN_CODE = -2;
				KEY_LEFT_CODE = -3;
				KEY_RIGHT_CODE = -4;
				KEY_FIRE_CODE = -5;
				KEY_FIRE_ALT_CODE = -21;
				KEY_BACK_CODE = -22;
			}
		} else {
			// These two configurations also move down, left and right to different negative codes
			// and use -20 as fire.
			KEY_UP_CODE = -1;
			KEY_DOWN_CODE = -6;
			KEY_LEFT_CODE = -2;
			KEY_RIGHT_CODE = -5;
			KEY_FIRE_CODE = -20;
			KEY_FIRE_ALT_CODE = -21;
			KEY_BACK_CODE = -22;
		}
		// touch-screen handsets get on-screen soft buttons
		if (!pendingMessage.equals("motoE680") && !pendingMessage.equals("motoA1200")
				&& !pendingMessage.equals("seM608") && !pendingMessage.equals("dopod818")
				&& !pendingMessage.equals("dopodS1")) {
			touchButtons = false;
		} else {
			touchButtons = true;
			// Both touch rectangles are 50 by 30 and sit flush with the bottom corners.
			// pointerPressed treats the left one as confirm and the right one as back.
			firstX = 0;
			firstY = screenHeight - 30;
			firstWidth = 50;
			firstHeight = 30;
			secondX = screenWidth - 50;
			secondY = screenHeight - 30;
			secondWidth = 50;
			secondHeight = 30;
		}
		// Margins for the fight backdrop. Other widths keep 0, so the backdrop is drawn from the
		// top-left corner.
		if (screenWidth == 128) {
			tileMarginX = 64;
			tileMarginY = 128;
		} else if (screenWidth == 176) {
			tileMarginX = 32;
			tileMarginY = 32;
		} else if (screenWidth == 208) {
			tileMarginX = 16;
			tileMarginY = 32;
		} else if (screenWidth == 240) {
			tileMarginX = 0;
			tileMarginY = 0;
		}
		// The start images are loaded before the first phase is set, because states 0 to 4 paint
		// them.
		loadImages("start");
		createMusicPlayer();
		// The first non-empty logo name picks the phase, in the order telecom, SP, third. If all
		// three are empty, phase 3 is used.
		if (!telecomLogoName.equals("")) {
			setPhase(0);
		} else if (!spLogoName.equals("")) {
			setPhase(1);
		} else if (!thirdLogoName.equals("")) {
			setPhase(2);
		} else {
			setPhase(3);
		}
		// The thread starts last, so its first repaint already sees the phase chosen above.
		new Thread(this).start();
	}

	// loads the game resources one stage per call
	public void loadResources() {
		// Stages run 0 through 10, one per call. If a stage throws, stepIndex is not advanced, so
		// the next call repeats that same stage.
		try {
			if (stepIndex == 0) {
				releaseImages("start");
				loadImages("play");
				// Lane placement by width. Widths outside this list leave stageY as it was, and
				// stageTopY and stageBottomY are still set 30 px either side of it.
				if (screenWidth == 128) {
					stageY = screenHeight - 80;
					stageGap = 15;
				} else if (screenWidth == 176) {
					stageY = screenHeight - 80;
					stageGap = 20;
				} else if (screenWidth == 208) {
					stageY = screenHeight - 80;
					stageGap = 20;
				} else if (screenWidth == 240) {
					stageY = screenHeight - 120;
					stageGap = 30;
				} else if (screenWidth == 320) {
					stageY = screenHeight - 120;
					stageGap = 40;
				}
				stageTopY = stageY - 30;
				stageBottomY = stageY + 30;
				// layoutScreen must come first, because setupMetrics is independent of it but
				// stage 2 wraps text with the lineChars and wrapWidth values it computes.
				layoutScreen();
				setupMetrics();
				computeMaxScroll();
				input.clearRecords();
				stepIndex++;
			} else if (stepIndex == 1) {
				loader.loadGameWords();
				loader.loadResources();
				// The hero starts from the values a new game gets once the item lists exist.
				resetStats();
				// Save record length in bytes: 11 fixed bytes, two per gest, equipment, drug and
				// stone type, one per book and other-prop type, and 6 more. For example, 10, 10,
				// 5, 8, 6 and 4 types give 11 + 20 + 20 + 5 + 16 + 12 + 4 + 6 = 94.
				recordSize = 11 + gestTypeCount * 2 + equipTypeCount * 2 + bookTypeCount + drugTypeCount * 2
						+ stoneTypeCount * 2 + otherPropTypeCount + 6;
				// Five buffers, matching the five slots of recordTable. All of them are resized
				// whenever this stage runs.
				for (int i1 = 0; i1 < 5; i1++) {
					recordTable[i1] = new byte[recordSize];
				}
				stepIndex++;
			} else if (stepIndex == 2) {
				input.init();
				// helpPages and helpPageLines need at least helpPageCount entries. Lines are wrapped to
				// whatever lineChars holds at this point.
				for (int i1 = 0; i1 < helpPageCount; i1++) {
					helpPageLines[i1] = getConvertedStringArray(helpPages[i1], lineChars);
				}
				// The constructor's text for slot 0 is replaced by smsFirst before splitting. Each
				// description is split at wrapWidth + 1.
				exchangeDescriptions[0] = smsFirst;
				// Entries 1 to 3 start as empty strings, and splitting "" gives an empty array, so
				// those rows show no description.
				for (int i1 = 0; i1 < exchangeDescriptions.length; i1++) {
					exchangeLines[i1] = getConvertedStringArray(exchangeDescriptions[i1], wrapWidth + 1);
				}
				stepIndex++;
			} else if (stepIndex == 3) {
				loader.loadTotalRoles();
				roleFrames = loader.loadFrames("RoleFrames");
				stepIndex++;
			} else if (stepIndex == 4) {
				loader.loadTotalFighters();
				fighterFrames = loader.loadFrames("FighterFrames");
				stepIndex++;
			} else if (stepIndex == 5) {
				// Only the first frame set of the weapon file is kept, as the regions used by
				// effects.
				short[][][][] ss = loader.loadFrames("WeaponFrames");
				effects.regions = ss[0];
				loader.loadFragmentNames();
				stepIndex++;
			} else if (stepIndex == 6) {
				loader.loadBarrierNames();
				stepIndex++;
			} else if (stepIndex == 7) {
				loader.loadBarrierData();
				stepIndex++;
			} else if (stepIndex == 8) {
				// With useBuffer, drawMapTiles scrolls mapBuffer and composes into bufferImage.
				// Without it, mapBuffer is scrolled in place through screenGraphics.
				if (useBuffer) {
					mapBuffer = Image.createImage(screenWidth, screenHeight);
					screenGraphics = mapBuffer.getGraphics();
					bufferImage = Image.createImage(screenWidth, screenHeight);
					bufferGraphics = bufferImage.getGraphics();
				} else {
					mapBuffer = Image.createImage(screenWidth, screenHeight);
					screenGraphics = mapBuffer.getGraphics();
				}
				sceneHandler.resetMap();
				stepIndex++;
			} else if (stepIndex == 9) {
				loadNslFile("Ground.nsl");
				loadNslFile("Header.nsl");
				loadNslFile("Role.nsl");
				loadNslFile("Fighter.nsl");
				loadNslFile("A_C.nsl");
				loadNslFile("D_F.nsl");
				loadNslFile("G_R.nsl");
				loadNslFile("S.nsl");
				loadNslFile("T.nsl");
				loadNslFile("V_Z.nsl");
				stepIndex++;
			} else if (stepIndex == 10) {
				// The role and unit pools are filled last, after the tables their constructors may
				// use are loaded. Then stepIndex goes back to 0 and the main menu opens.
				for (int i1 = 0; i1 < maxPositions; i1++) {
					mapRoles[i1] = new Position(roleAI);
				}
				for (int i1 = 0; i1 < maxUnits; i1++) {
					fightUnits[i1] = new GameState(fightManager);
				}
				stepIndex = 0;
				setPhase(6);
			}
		} catch (Exception e1) {
			// lastError records where the failure happened. stepIndex keeps its value.
			lastError = "startLoad";
			e1.printStackTrace();
		}
	}


    public void setupMetrics() {
        // Margins grow with the screen. Widths are tested from the top down, so 176 falls to 70
        // because it is above 128 but not above 176.
        if (this.screenWidth >= 240) {
            this.screenMarginX = 110;
        } else if (this.screenWidth > 176) {
            this.screenMarginX = 90;
        } else if (this.screenWidth > 128) {
            this.screenMarginX = 70;
        } else {
            this.screenMarginX = 50;
        }
        if (this.screenHeight >= 260) {
            this.screenMarginY = 110;
        } else if (this.screenHeight > 220) {
            this.screenMarginY = 90;
        } else if (this.screenHeight > 160) {
            this.screenMarginY = 70;
        } else {
            this.screenMarginY = 50;
        }
        // The camera moves in 6-pixel steps, so cameraCol * 6 is the pixel origin.
        this.cameraStepX = 6;
        this.cameraStepY = 6;
    }

    public void layoutScreen() {
        // Characters per line across the screen minus 20 px. For example, a width of 176 with
        // charWidth 12 gives 13.
        this.lineChars = (this.screenWidth - 20) / this.charWidth;
        this.textX = 8;
        this.textY = 30;
        this.textWidth = this.screenWidth - 20;
        this.textHeight = this.screenHeight - 40;
        this.cursorY = 6;
        // Lines that fit on the text page. For example, a height of 208 gives textHeight 168, and
        // with fontHeight 12 that is 168 / 14 = 12 lines.
        this.textPageLines = this.textHeight / (this.fontHeight + this.lineGap);
        this.wordX = 8;
        this.wordY = 10;
        this.wordAreaWidth = this.screenWidth - 20;
        this.wordAreaHeight = this.screenHeight - 20;
        this.wordPageLines = this.wordAreaHeight / (this.fontHeight + this.lineGap);
        // The dialogue box fits two lines plus 10 px of padding, which matches scriptPageLines of
        // 2. listTop2 puts it at the bottom of the screen and menuTop centres it.
        this.listHeight = 2 * (this.fontHeight + this.lineGap) + 10;
        this.listTop2 = this.screenHeight - this.listHeight;
        this.menuTop = this.screenHeight / 2 - this.listHeight / 2;
        // The full menu adds one icon to the icon bar and one command to the battle bar.
        if (this.fullMenu) {
            this.iconIds = new int[]{8, 14, 9, 10, 11, 13, 12};
            this.itemIds = new int[]{5, 9, 10, 15, 12};
        } else {
            this.iconIds = new int[]{8, 14, 9, 10, 11, 13};
            this.itemIds = new int[]{5, 9, 10, 15};
        }
        int slotCount = 0;
        int slotStartX = 0;
        int iconSpacingX = 0;
        int itemSlotCount = 0;
        int itemStartX = 0;
        int iconSpacingY = 0;
        // Slot counts and gaps by width. A width below 128 leaves every count at 0, which gives
        // empty position arrays and no drawn icons.
        if (this.screenWidth == 240) {
            if (this.fullMenu) {
                slotCount = 7;
                iconSpacingX = 8;
                itemSlotCount = 5;
                iconSpacingY = 14;
            } else {
                slotCount = 6;
                iconSpacingX = 12;
                itemSlotCount = 4;
                iconSpacingY = 18;
            }
        } else if (this.screenWidth >= 176) {
            if (this.fullMenu) {
                slotCount = 5;
                iconSpacingX = 8;
                itemSlotCount = 5;
                iconSpacingY = 8;
            } else {
                slotCount = 5;
                iconSpacingX = 8;
                itemSlotCount = 4;
                iconSpacingY = 12;
            }
        } else if (this.screenWidth >= 128) {
            slotCount = 4;
            iconSpacingX = 4;
            itemSlotCount = 4;
            iconSpacingY = 4;
        }
        // Center each icon row horizontally
        slotStartX = (this.screenWidth - iconSpacingX * (slotCount - 1) - this.spriteWidth * slotCount) / 2;
        itemStartX = (this.screenWidth - iconSpacingY * (itemSlotCount - 1) - this.spriteWidth * itemSlotCount) / 2;
        this.iconPositions = new int[slotCount][2];

        // Slots are one icon width plus one gap apart, all on the row 20 px above the bottom edge.
        // The icon bar scrolls when there are more ids than slots.
        for (int i1 = 0; i1 < slotCount; ++i1) {
            this.iconPositions[i1][0] = slotStartX + i1 * (this.spriteWidth + iconSpacingX);
            this.iconPositions[i1][1] = this.screenHeight - 20;
        }

        this.itemPositions = new int[itemSlotCount][2];

        for (int i2 = 0; i2 < itemSlotCount; ++i2) {
            this.itemPositions[i2][0] = itemStartX + i2 * (this.spriteWidth + iconSpacingY);
            this.itemPositions[i2][1] = this.screenHeight - 20;
        }

        // The panel is capped at 176 by 220 and centred on larger screens. Smaller screens use
        // their whole area.
        if (this.screenWidth > 176) {
            this.panelWidth = 176;
            this.panelHeight = 220;
        } else {
            this.panelWidth = this.screenWidth;
            this.panelHeight = this.screenHeight;
        }

        this.panelX = this.screenWidth / 2 - this.panelWidth / 2;
        this.panelY = this.screenHeight / 2 - this.panelHeight / 2;
        this.messageX = this.panelX + 10;
        this.messageY = this.panelY + this.panelHeight / 2 - 20;
        this.messageWidth = this.panelWidth - 20;
        this.messageHeight = 40;
        // Panel characters per line, leaving 30 px of margin.
        this.wrapWidth = (this.panelWidth - 30) / this.charWidth;
        // Height of a list page: four rows at a pitch of fontHeight + 5, a 1 px gap, and four
        // detail lines at a pitch of fontHeight + 2. With fontHeight 12 that is 68 + 1 + 56 = 125.
        this.listBlockHeight = 4 * (this.fontHeight + 4 + 1) + 1 + 4 * (this.fontHeight + 2);
        this.listTop = this.panelY + (this.panelHeight - 10 - this.listBlockHeight) / 2;
        // The detail text starts just below the four list rows, 4 px down.
        this.detailTop = this.listTop + 4 * (this.fontHeight + 4 + 1) + 4;
        // The tabbed item page has three rows instead of four, and detailBoxHeight adds 6 px of
        // frame around it.
        this.detailBlockHeight = 3 * (this.fontHeight + 4 + 1) + 1 + 4 * (this.fontHeight + 2);
        this.detailBoxHeight = this.detailBlockHeight + 6;
        // The tab strip and the box below it are centred together in the panel, leaving 10 px at
        // the bottom for the corner sprites.
        this.tabTop = this.panelY + (this.panelHeight - 10 - (this.tabHeight + this.detailBoxHeight)) / 2;
        this.tabBoxTop = this.tabTop + this.tabHeight;
        this.tabBoxWidth = this.panelWidth - 9;
        this.tabListTop = this.tabBoxTop + (this.detailBoxHeight - 2 - this.detailBlockHeight) / 2;
        // The detail text of the tabbed page sits below its three rows.
        this.detailY = this.tabListTop + 3 * (this.fontHeight + 4 + 1) + 2;
    }

    public void loadImages(String phase) {
        try {
            // One try block covers each branch, so the first image that fails to load stops the
            // rest of that branch and its error text goes to lastError.
            if (phase.equals("start")) {
                if (!this.telecomLogoName.equals("")) {
                    this.telecomLogoImage = Image.createImage(this.rootPath + this.telecomLogoName + ".png");
                }

                if (!this.spLogoName.equals("")) {
                    this.spLogoImage = Image.createImage(this.rootPath + this.spLogoName + ".png");
                }

                if (!this.thirdLogoName.equals("")) {
                    this.thirdLogoImage = Image.createImage(this.rootPath + this.thirdLogoName + ".png");
                }

                this.frameImage = Image.createImage(this.rootPath + "BGCorner.png");
                this.leftDecor = Image.createImage(this.rootPath + "Start.png");
                this.rightDecor = Image.createImage(this.rootPath + "Title.png");
                this.cursorImage = Image.createImage(this.rootPath + "MenuArrow.png");
                this.spriteSheet = Image.createImage(this.rootPath + "Menu.png");
                this.digitImage = Image.createImage(this.rootPath + "Number0.png");
                this.arrowImage = Image.createImage(this.rootPath + "SmallArrow.png");
            } else if (phase.equals("play")) {
                this.spriteImage = Image.createImage(this.rootPath + "PlayMenu.png");
                this.tabImage = Image.createImage(this.rootPath + "TabPage.png");
                this.touchMenuImage = Image.createImage(this.rootPath + "TouchMenu.png");
                this.shadowImageA = Image.createImage(this.rootPath + "ShadowA.png");
                this.shadowImageB = Image.createImage(this.rootPath + "ShadowB.png");
                this.weaponImage = Image.createImage(this.rootPath + "Weapon.png");
            }

        } catch (Exception e) {
            this.lastError = "loadImage" + e.toString();
            e.printStackTrace();
        }
    }

    public void releaseImages(String phase) {
        // Only some images are dropped. frameImage, rightDecor, tabImage, shadowImageA, shadowImageB
        // and weaponImage stay loaded in both cases. "play" drops the start-phase menu images plus
        // two play images.
        if (phase.equals("start")) {
            this.thirdLogoImage = null;
            this.spLogoImage = null;
            this.telecomLogoImage = null;
            this.leftDecor = null;
        } else if (phase.equals("play")) {
            this.arrowImage = null;
            this.digitImage = null;
            this.spriteSheet = null;
            this.cursorImage = null;
            this.touchMenuImage = null;
            this.spriteImage = null;
        }
    }

    public void createMusicPlayer() {
        try {
            // The name has no leading slash, so the resource is looked up relative to this class's
            // package.
            this.inputStream = this.getClass().getResourceAsStream("music.mid");
            // The player is created here but not started; applyMusicSetting starts it.
            this.musicPlayer = Manager.createPlayer(this.inputStream, "audio/midi");
            // A loop count of -1 repeats the tune until the player is stopped.
            this.musicPlayer.setLoopCount(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeMusicPlayer() {
        // After this, musicPlayer and its volume control are null. createMusicPlayer must run again
        // before applyMusicSetting can play; otherwise its NullPointerException is caught and
        // printed.
        try {
            this.musicPlayer.stop();
            this.musicPlayer.close();
            this.musicPlayer = null;
            this.volumeControl = null;
            this.inputStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void applyMusicSetting() {
        // Callers change musicOn first and then call this to bring the player in line with it.
        if (this.musicOn) {
            try {
                this.musicPlayer.start();
                // The volume control is fetched and set only on the player's first start. Later
                // starts reuse it without reapplying volumeLevel.
                if (this.volumeControl == null) {
                    this.volumeControl = (VolumeControl) this.musicPlayer.getControl("VolumeControl");
                    this.volumeControl.setLevel(this.volumeLevel);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                this.musicPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void setPhase(int screenState) {
        // Any state not listed below changes only screenState; the listed ones also prepare their
        // screen.
        this.screenState = screenState;
        if (this.screenState == 6) {
            // The main menu clears useAltMenu and play sets it, which decides whether later back
            // keys return to 6 or 7.
            this.useAltMenu = false;
        } else if (this.screenState == 8) {
            this.helpPage = 0;
            // Each entry of state 8 restarts at the first row of helpPageLines and pages it by
            // textPageLines lines.
            this.resetCursor(this.helpPageLines[this.helpPage], this.textPageLines);
        } else if (this.screenState == 11) {
            this.resetCursor(this.aboutLines, this.wordPageLines);
        } else if (this.screenState == 14) {
            // The speed screen edits a copy, so leaving it with back keeps the old frameDelay.
            this.pendingDelay = this.frameDelay;
        } else if (this.screenState == 16) {
            this.useAltMenu = true;
            // Event 1 makes paint run stepSceneInit frame by frame until the scene is ready.
            this.runEvent(1);
        }

    }

    public void runEvent(int subState) {
        // Records the event and does its one-time setup; paint carries the event out on later
        // frames. An event with no case here only changes subState.
        this.subState = subState;
        int idx;
        int value;
        if (subState == 2) {
            // Text events open a two-line window at the top of their lines, and advanceScript
            // pages through it.
            this.resetCursor(((TalkAction) this.currentAction).lines, this.scriptPageLines);
        } else if (subState == 3) {
            this.resetCursor(((Tile) this.currentAction).entries, this.scriptPageLines);
        } else if (subState == 12) {
            this.resetCursor(((FlagAction) this.currentAction).items, this.scriptPageLines);
        } else if (subState == 5) {
            MoveAction moveAction = (MoveAction) this.currentAction;
            // flagValue 1 sets the stage flag and 0 clears it. Any other value leaves it
            // unchanged.
            if (moveAction.flagValue == 1) {
                this.data.flags[moveAction.flagIndex] = true;
            } else if (moveAction.flagValue == 0) {
                this.data.flags[moveAction.flagIndex] = false;
            }
        } else if (subState == 4) {
            // Walking picks the final target first and then the first waypoint toward it.
            // walkToTarget moves the player on later frames.
            this.chooseRandomTarget();
            this.pickNextWaypoint();
        } else if (subState == 6) {
            this.updateCameraTarget();
        } else if (subState == 7) {
            this.sleepStarted = false;
        } else if (subState == 8) {
            this.addSprite(((ActionRef) this.currentAction).actor);
        } else if (subState == 9) {
            this.removeSprite(((Cell) this.currentAction).actor);
        } else if (subState == 11) {
            // The item is looked up by name in its own catalog. Gests, equipment, books and other
            // props are added only if not already owned, while drugs and stones always add the
            // amount, with the first argument telling the inventory whether the row already
            // exists.
            ResourceAction resourceAction = (ResourceAction) this.currentAction;
            if (resourceAction.kind.equals("Gest")) {
                idx = this.getLocation(this.gestNames, resourceAction.itemName);
                if (!this.inventory.hasGest(idx)) {
                    this.inventory.addGest(idx);
                }
            } else if (resourceAction.kind.equals("Equip")) {
                idx = this.getLocation(this.equipNames, resourceAction.itemName);
                if (!this.inventory.hasEquip(idx)) {
                    value = this.inventory.equipValue(idx);
                    this.inventory.addEquip(idx, value);
                }
            } else if (resourceAction.kind.equals("Book")) {
                idx = this.getLocation(this.bookNames, resourceAction.itemName);
                if (!this.inventory.hasBook(idx)) {
                    this.inventory.addBook(idx);
                }
            } else if (resourceAction.kind.equals("Drug")) {
                idx = this.getLocation(this.drugNames, resourceAction.itemName);
                if (!this.inventory.hasDrug(idx)) {
                    this.inventory.addDrug(false, idx, resourceAction.amount);
                } else {
                    this.inventory.addDrug(true, idx, resourceAction.amount);
                }
            } else if (resourceAction.kind.equals("Stone")) {
                idx = this.getLocation(this.stoneNames, resourceAction.itemName);
                if (!this.inventory.hasStone(idx)) {
                    this.inventory.addStone(false, idx, resourceAction.amount);
                } else {
                    this.inventory.addStone(true, idx, resourceAction.amount);
                }
            } else if (resourceAction.kind.equals("OtherProp")) {
                idx = this.getLocation(this.otherPropNames, resourceAction.itemName);
                if (!this.inventory.hasOtherProp(idx)) {
                    this.inventory.addOtherProp(idx);
                }
            }
        } else if (subState == 20) {
            // The icon bar opens on its first icon with no scroll offset.
            this.actionState = 0;
            this.mapOffset = 0;
            this.highlightIndex = 0;
        } else {
            int length;
            int laneY;
            char lane;
            if (subState == 13) {
                // A battle starts on the command bar, with music paused and its earlier state
                // saved so the end of the battle can restore it.
                this.fightSubState = 0;
                // Remember whether music was playing before the fight
                this.musicBeforeFight = this.musicOn;
                if (this.musicOn) {
                    this.musicOn = false;
                    this.applyMusicSetting();
                }

                // The hero fighter is added before any enemy, on the middle lane.
                this.sceneHandler.addFighter("Xiao_Fight", true, 'M', this.stageY, false);
                FightAction fightAction = (FightAction) this.currentAction;
                length = fightAction.units.length;

                // Each enemy's lane and lane y depend on its index and the enemy count.
                for (int i = 0; i < length; ++i) {
                    laneY = this.laneYForUnit(length, i);
                    lane = this.laneForUnit(length, i);
                    this.sceneHandler.addFighter(fightAction.units[i], false, lane, laneY, false);
                }

                // The first enemy starts as the target. switchTarget moves to others later.
                this.targetUnit = this.fightUnits[1];
            } else if (subState != 1) {
                if (subState == 15) {
                    TaskAction taskAction = (TaskAction) this.currentAction;
                    // Choice 0 marks the task status 1 and choice 1 marks it 2. paintLog lists
                    // status 1 in white and status 2 in red and hides any other status.
                    if (taskAction.choice == 0) {
                        taskAction.target.status = 1;
                    } else if (taskAction.choice == 1) {
                        taskAction.target.status = 2;
                    }
                } else if (subState == 16) {
                    SelectAction selectAction = (SelectAction) this.currentAction;
                    if (selectAction.shopType.equals("Forger")) {
                        if (selectAction.extraLabel.equals("")) {
                            this.menuCount = 3;
                        } else {
                            this.menuCount = 4;
                            this.labelList[3] = selectAction.extraLabel;
                        }
                    } else if (selectAction.shopType.equals("Store")) {
                        this.menuCount = 3;
                    }

                    // The menu panel is one row of fontHeight + 2 per entry plus 6 px. For
                    // example, three rows with fontHeight 12 give 48.
                    this.footerHeight = this.menuCount * (this.fontHeight + 2) + 6;
                    this.menuIndex = 0;
                } else if (subState == 19) {
                    ItemAction itemAction = (ItemAction) this.currentAction;
                    if (itemAction.operation.equals("Add")) {
                        // Sub takes coins down to 0 at the lowest. For example, 50 coins minus 80
                        // leaves 0.
                        this.coins += itemAction.amount;
                    } else if (itemAction.operation.equals("Sub")) {
                        if (this.coins >= itemAction.amount) {
                            this.coins -= itemAction.amount;
                        } else {
                            this.coins = 0;
                        }
                    }
                } else if (subState == 21) {
                    // Each shop list opens with its notices cleared and a four-row window at the
                    // first entry.
                    this.alreadyOwned = false;
                    this.insufficientGold = false;
                    this.costDelta = 0;
                    this.resetWindow(this.forgerEquipCount, 4);
                } else if (subState == 22) {
                    this.sellRefused = false;
                    this.saleIncome = 0;
                    this.resetWindow(this.equipCount, 4);
                } else if (subState == 23) {
                    this.insufficientGold = false;
                    this.costDelta = 0;
                    this.resetWindow(this.storeDrugCount, 4);
                } else if (subState == 24) {
                    this.saleIncome = 0;
                    this.resetWindow(this.stoneCount, 4);
                }
            }
        }

    }

    public void onMenuAction(int actionState) {
        // Stores the page and prepares the list each one shows. Values 0, 1, 6 and 7 only switch
        // the page.
        this.actionState = actionState;
        if (actionState == 2) {
            this.hasDetail = false;
            if (this.gestCount > 0) {
                // Selects the first entry whose first column equals activeGest. If none matches,
                // selectedItem keeps its previous value before the window is placed.
                for (int c = 0; c < this.gestCount; ++c) {
                    if (this.ownedGests[c][0] == this.activeGest) {
                        this.selectedItem = c;
                        break;
                    }
                }

                // The window is placed around the gest in use, so it opens scrolled to that row.
                this.setWindow(this.gestCount, 4);
            } else {
                this.selectedItem = -1;
                this.lastVisibleRow = -1;
                this.firstVisibleRow = -1;
            }
        } else if (actionState == 3) {
            this.resetWindow(this.equipCount, 4);
        } else if (actionState == 4) {
            // The item page opens on the current tab with no heal notice.
            this.healAmount = 0;
            this.openCurrentMenu();
        } else if (actionState == 5) {
            this.insufficientGold = false;
            this.costDelta = 0;
            // The purchase list opens on its first row and page 0.
            this.resetWindow(this.listLabels.length, 4);
            this.setPageIndex(0);
        }

    }

    public void onBattleAction(int fightSubState) {
        // Battle counterpart of onMenuAction. The lists use four rows here, including drugs, which
        // use three rows on the tabbed item page.
        this.fightSubState = fightSubState;
        if (fightSubState == 1) {
            // Starting a turn steps the hero's attack once right away. manageFightAction continues
            // it on later frames.
            this.fightManager.stepAttack(this.activeUnit);
        } else if (fightSubState == 2) {
            this.hasDetail = false;
            if (this.gestCount > 0) {
                for (int c = 0; c < this.gestCount; ++c) {
                    if (this.ownedGests[c][0] == this.activeGest) {
                        this.selectedItem = c;
                        break;
                    }
                }

                this.setWindow(this.gestCount, 4);
            } else {
                this.selectedItem = -1;
                this.lastVisibleRow = -1;
                this.firstVisibleRow = -1;
            }
        } else if (fightSubState == 3) {
            this.resetWindow(this.equipCount, 4);
        } else if (fightSubState == 4) {
            this.healAmount = 0;
            this.resetWindow(this.drugCount, 4);
        } else if (fightSubState == 5) {
            this.insufficientGold = false;
            this.costDelta = 0;
            this.resetWindow(this.listLabels.length, 4);
            this.setPageIndex(0);
        }

    }

    public void setPageIndex(int page) {
        // Only setter of cursorCol here. Page 0 is the list, 1 the sending notice and 2 the result
        // message.
        this.cursorCol = page;
    }

    public void openCurrentMenu() {
        // Each tab opens its own owned list in a three-row window at the first row.
        if (this.activeTab == 0) {
            this.resetWindow(this.bookCount, 3);
        } else if (this.activeTab == 1) {
            this.resetWindow(this.drugCount, 3);
        } else if (this.activeTab == 2) {
            this.resetWindow(this.stoneCount, 3);
        } else if (this.activeTab == 3) {
            this.resetWindow(this.otherPropCount, 3);
        }

    }

    // Places the visible window [firstVisibleRow, lastVisibleRow] so that it contains selectedItem
    public void setWindow(int total, int window) {
        // Example: total 10, window 4 and selectedItem 8 give rows 6 to 9, because 8 + 4 passes
        // 10. selectedItem 3 gives rows 3 to 6. A total of 3 shows rows 0 to 2.
        if (total > window) {
            if (this.selectedItem + window > total) {
                this.lastVisibleRow = total - 1;
                this.firstVisibleRow = this.lastVisibleRow - window + 1;
            } else {
                this.firstVisibleRow = this.selectedItem;
                this.lastVisibleRow = this.firstVisibleRow + window - 1;
            }
        } else {
            this.firstVisibleRow = 0;
            this.lastVisibleRow = Math.min(this.firstVisibleRow + window - 1, total - 1);
        }

    }

    public void resetWindow(int total, int window) {
        // A list of 2 in a four-row window shows rows 0 and 1. An empty list sets all three fields
        // to -1, which the draw loops and handlers treat as nothing selected.
        if (total > 0) {
            this.selectedItem = 0;
            this.firstVisibleRow = 0;
            this.lastVisibleRow = Math.min(this.firstVisibleRow + window - 1, total - 1);
        } else {
            this.selectedItem = -1;
            this.lastVisibleRow = -1;
            this.firstVisibleRow = -1;
        }

    }

    public void scrollUp(int total, int window) {
        // The window scrolls only when the selection moves above its first row, so moving within
        // the window leaves it in place.
        if (this.selectedItem > 0) {
            --this.selectedItem;
        }

        // At the top of the list lastVisibleRow is not recomputed.
        if (this.firstVisibleRow > 0) {
            if (this.selectedItem < this.firstVisibleRow) {
                --this.firstVisibleRow;
            }

            this.lastVisibleRow = Math.min(this.firstVisibleRow + window - 1, total - 1);
        }

    }

    public void scrollDown(int total, int window) {
        // Example: total 6 and window 4 with rows 0 to 3 and selectedItem 3. Down selects 4, which
        // is past row 3, so the window becomes rows 1 to 4.
        if (this.selectedItem < total - 1) {
            ++this.selectedItem;
        }

        if (this.lastVisibleRow < total - 1) {
            if (this.selectedItem > this.lastVisibleRow) {
                ++this.firstVisibleRow;
            }

            this.lastVisibleRow = Math.min(this.firstVisibleRow + window - 1, total - 1);
        }

    }

    /**
     * Text paging uses firstVisibleRow and lastVisibleRow as the first and last visible line. An empty array
     * gives lastVisibleRow -1.
     */
    public void resetCursor(String[] items, int window) {
        this.firstVisibleRow = 0;
        this.lastVisibleRow = Math.min(this.firstVisibleRow + window - 1, items.length - 1);
    }

    public void moveUp(String[] items, int window) {
        // The window slides one line at a time and keeps its size unless the end of the lines
        // trims it.
        if (this.firstVisibleRow > 0) {
            --this.firstVisibleRow;
            this.lastVisibleRow = Math.min(this.firstVisibleRow + window - 1, items.length - 1);
        }

    }

    public void moveDown(String[] items, int window) {
        if (this.lastVisibleRow < items.length - 1) {
            ++this.firstVisibleRow;
            this.lastVisibleRow = Math.min(this.firstVisibleRow + window - 1, items.length - 1);
        }

    }

    /**
     * sprite.name must appear in roleTable; otherwise index -1 throws. mapRoles must have a free
     * entry at mapRoleCount.
     */
    public void addSprite(Actor sprite) {
        // A role with no image entry gives null here, and initRole receives it as is.
        Image image = this.findImage(sprite.name);
        int idx = this.findSpriteIndex(sprite.name);
        short[][][] frames = this.roleFrames[idx];
        short value1 = this.roleStats[idx][1];
        short value2 = this.roleStats[idx][2];
        short value3 = this.roleStats[idx][3];
        short value4 = this.roleStats[idx][4];
        // Columns 1 to 4 of the role's roleStats row are passed to initRole with its image,
        // frames, start tile and facing.
        this.roleAI.initRole(this.mapRoles[this.mapRoleCount], sprite.name, image, frames, sprite.x, sprite.y, sprite.facing, value1, value2, value3, value4);
        // The entry whose name equals playerRoleName becomes the player position.
        if (sprite.name.equals(this.playerRoleName)) {
            this.player = this.mapRoles[this.mapRoleCount];
        }

        ++this.mapRoleCount;
    }

    /**
     * Resets every entry matching name and tile, not just one. mapRoleCount is not decreased.
     */
    public void removeSprite(Actor sprite) {
        for (int i = this.mapRoleCount - 1; i >= 0; --i) {
            Position pos = this.mapRoles[i];
            if (pos.roleName != null && pos.roleName.equals(sprite.name) && pos.startX == sprite.x && pos.startY == sprite.y) {
                this.roleAI.reset(pos);
            }
        }

    }

    public int findSpriteIndex(String name) {
        // Returns the first row whose column 0 equals the name, or -1 if there is none.
        int index = -1;
        int length = this.roleTable.length;

        for (int i = 0; i < length; ++i) {
            if (this.roleTable[i][0].equals(name)) {
                index = i;
                break;
            }
        }

        return index;
    }

    public Image findImage(String name) {
        // data.roleNames and data.roleImages are parallel arrays. A name not in the list gives
        // null.
        int length = this.data.roleNames.length;

        for (int i = 0; i < length; ++i) {
            if (this.data.roleNames[i].equals(name)) {
                return this.data.roleImages[i];
            }
        }

        return null;
    }

    public Layout findFirstHit(Token[] tokens) {
        // Only layout tokens are tested. The first one whose area contains the player wins, and
        // pointInRect counts the edges as inside.
        for (Token token : tokens) {
            if (token.kind == Token.KIND_LAYOUT) {
                Layout layout = (Layout) token;
                if (this.pointInRect(this.player.x, this.player.y, layout.areaX, layout.areaY, layout.areaWidth, layout.areaHeight)) {
                    return layout;
                }
            }

        }

        return null;
    }


    public boolean checkConditions( Token[] tokens, boolean maybe) {
      // conditionMet is shared between calls, so the slots for this list are cleared first.
      int n = tokens.length;
      for (int i = 0; i < n; i++) {
         conditionMet[i] = false;
      }

      for (int i = 0; i < n; i++) {
         Token token = tokens[i];
         // Kind 0 tests a stage switch: flagValue 0 needs the switch off, flagValue 1 needs it on,
         // and any other flagValue never matches.
         if (token.kind == Token.KIND_CHAR) {
            CharToken charToken = (CharToken) token;
            if (charToken.flagValue == 0) {
               if (!data.flags[charToken.flagIndex]) {
                  conditionMet[i] = true;
               }
            } else if ( (charToken.flagValue == 1) &&
                       (data.flags[charToken.flagIndex]) ) {

               conditionMet[i] = true;
            }
         } else if (token.kind == Token.KIND_KEYWORD) {
            // Met when the player stands inside the token's rectangle.
            KeywordToken locationToken = (KeywordToken) token;
            if ( pointInRect(player.x, player.y, locationToken.x,
                                     locationToken.y,
                                     locationToken.width,
                                     locationToken.height) ) {

               conditionMet[i] = true;
            }
         } else {

            if (token.kind == Token.KIND_STRING) {
               StringToken stringToken = (StringToken) token;
               // Met when a role with that name is within the 80 by 80 square centred on the
               // player, 40 px each way.
               for (int j = 0; j < mapRoleCount; j++) {
                  Position position = mapRoles[j];
                  if ( (position.roleName != null) &&
                       (position.roleName.equals(stringToken.roleName)) &&
                       (pointInRect(position.x, position.y, player.x - 40, player.y - 40, 80, 80)) ) {

                     conditionMet[i] = true;
                     break;
                  }
               }
            } else {
               if (token.kind == Token.KIND_BYTE) {
                  // Kind 3 also needs x and y to match. The first matching enemy is
                  // passed to the battle handler as soon as it is found, before the result of the
                  // whole check is known.
                  Actor actor = ( (ByteToken) token).actor;
                  for (int j = 0; j < mapRoleCount; j++) {
                     Position position = mapRoles[j];
                     if ( (position.roleName != null) &&
                          (position.roleName.equals(actor.name)) &&
                          (position.startX == actor.x) &&
                          (position.startY == actor.y) &&
                          (pointInRect(position.x, position.y, player.x - 40, player.y - 40, 80, 80)) ) {

                        roleAI.updateByState(position);
                        conditionMet[i] = true;
                        break;
                     }
                  }
               } else {

                  // A marker counts only when the caller passes maybe. paint passes false and
                  // advanceScript passes true, so blocks with a marker run only after a fire key
                  // press.
                  if ( (token.kind == Token.KIND_MARKER) && maybe) {
                     conditionMet[i] = true;
                  }
               }
            }
         }
      }

      // Every token must be met. An empty list returns true, so a block with no trailing tokens
      // triggers on its other conditions alone.
      boolean allMet = true;
      for (int i = 0; i < n; i++) {
         if (!conditionMet[i]) {
            allMet = false;
            break;
         }
      }

      return allMet;
    }

    public Block findTriggeredBlock(boolean maybe) {
      // Blocks are tested in order and the first match wins, so earlier blocks take priority.
      int n = currentMission.blocks.length;
      for (int i = 0; i < n; i++) {
         Block block = currentMission.blocks[i];
         if (block.leadingTokens.length == 0) {

            if ( checkConditions(block.trailingTokens, maybe) &&
                (block.actions.length > 0) ) {

               return block;
            }
         } else {

            Layout bounds = findFirstHit(block.leadingTokens);
            if ( (bounds != null) &&
                 (checkConditions(block.trailingTokens, maybe)) &&
                 (block.actions.length > 0) ) {

               // Blocks with leading tokens must start with an AwardAction, which receives the
               // hit's x, y and direction.
               AwardAction firstAction = (AwardAction) block.actions[0];

               firstAction.direction = bounds.direction;

               firstAction.x = bounds.x;

               firstAction.y = bounds.y;

               // When the block holds exactly two actions of type 4, its last message action is
               // also moved to the hit point. Only the last such action found scanning from the
               // end is changed.
               if ( countOfType(block.actions, 4) == 2) {

                  for (int j = block.actions.length - 1; j >= 0; j--) {

                     Action action = block.actions[j];

                     if (action.type == Action.KIND_MESSAGE) {

                        MessageAction messageAction = (MessageAction) action;
                        messageAction.x = bounds.x;
                        messageAction.y = bounds.y;

                        break;
                     }
                  }
               }

               return block;
            }
         }
      }

      return null;
    }

    public int countOfType(Action[] actions, int type) {
      int count = 0;
      // A null list counts as zero.
      if (actions != null) {
         int length = actions.length;
         for (int j = 0; j < length; j++) {
            Action action = actions[j];
            if (action.type == type) {
               count++;
            }
         }
      }
      return count;
    }

    public void dispatchAction() {
      int t = currentAction.type;
      // Each action kind maps to one event number. A kind not listed here starts no event and
      // leaves subState unchanged.
      if (t != Action.KIND_TALK) {
         if (t == Action.KIND_TILE) {
            runEvent(3);
         } else if (t == Action.KIND_MOVE) {
            runEvent(5);
         } else if (t == Action.KIND_AWARD) {
            runEvent(4);
         } else if (t == Action.KIND_MESSAGE) {
            runEvent(6);
         } else if (t == Action.KIND_SLEEP) {
            runEvent(7);
         } else if (t == Action.KIND_ACTION_REF) {
            runEvent(8);
         } else if (t == Action.KIND_CELL) {
            runEvent(9);
         } else if (t == Action.KIND_FINISH) {
            runEvent(10);
         } else if (t == Action.KIND_RESOURCE) {
            runEvent(11);
         } else if (t == Action.KIND_FLAG) {
            runEvent(12);
         } else if (t == Action.KIND_FIGHT) {
            runEvent(13);
         } else if (t == Action.KIND_SWITCH) {
            runEvent(14);
         } else if (t == Action.KIND_TASK) {
            runEvent(15);
         } else if (t == Action.KIND_SELECT) {
            runEvent(16);
         } else if (t == Action.KIND_ITEM_CHECK) {
            runEvent(17);
         } else if (t == Action.KIND_ID_CHECK) {
            runEvent(18);
         } else if (t == Action.KIND_ITEM) {
            runEvent(19);
         }
      } else {
         runEvent(2);
      }
    }

    public void clearAction() {
      currentAction = null;
      actionIndex = -1;
      currentScript = null;
    }

    public void advanceAction() {
      // After the last action the script is cleared and play returns to free movement through
      // event 0. Otherwise the next action is dispatched at once.
      if ( actionIndex == currentScript.actions.length - 1) {

         clearAction();
         runEvent(0);
      } else {

         actionIndex++;
         currentAction = currentScript.actions[actionIndex];
         dispatchAction();
      }
    }

    public void advanceScript() {
      // In free play a fire key tries to trigger a block with markers allowed.
      if (subState == 0) {
         currentScript = findTriggeredBlock(true);
         if ( (currentScript != null) &&
             (currentScript.actions.length > 0) ) {

            currentAction = currentScript.actions[0];
            actionIndex = 0;
            dispatchAction();
         }
      } else if (subState == 2) {
         // Fire pages down until the last line is visible, and the next press moves to the
         // following action.
         int length = ( (TalkAction) currentAction).lines.length;
         if (lastVisibleRow < length - 1)  {
            moveDown( ( (TalkAction) currentAction).lines, scriptPageLines);
         } else {
            advanceAction();
         }
      } else if (subState == 3) {
         int length = ( (Tile) currentAction).entries.length;
         if (lastVisibleRow < length - 1)  {
            moveDown(((Tile) currentAction).entries, scriptPageLines);
         } else {
            advanceAction();
         }
      } else if (subState == 12) {
         int length = ( (FlagAction) currentAction).items.length;
         if (lastVisibleRow < length - 1)  {
            moveDown(( (FlagAction) currentAction).items, scriptPageLines);
         } else {
            advanceAction();
         }
      } else if (subState == 16) {
         SelectAction selectAction = (SelectAction) currentAction;
         // For Forger, menu rows 0 to 2 end the script with events 21, 22 and 0. Row 3 continues
         // the script only when an extraLabel is set; with an empty extraLabel the script ends and no
         // event runs.
         if ( (selectAction.shopType.equals("Forger")) ) {

            if ( (selectAction.extraLabel.equals("")) ||
                (menuIndex != 3) ) {


               clearAction();
               if (menuIndex == 0) {
                  runEvent(21);
               } else if (menuIndex == 1) {
                  runEvent(22);
               } else if (menuIndex == 2) {
                  runEvent(0);
               }
            } else {

               advanceAction();
            }
         }
         else if ( (selectAction.shopType.equals("Store")) ) {

            // Store rows 0, 1 and 2 open events 23, 24 and 0. The script ends whichever row is
            // chosen.
            clearAction();
            if (menuIndex == 0) {
               runEvent(23);
            } else if (menuIndex == 1) {
               runEvent(24);
            } else if (menuIndex == 2) {
               runEvent(0);
            }
         }
      }
    }

    public void moveBackward() {
      if (subState == 2) {
         moveUp(((TalkAction) currentAction).lines, scriptPageLines);
      } else if (subState == 3) {
         moveUp(((Tile) currentAction).entries, scriptPageLines);
      } else if (subState == 12) {
         moveUp(( (FlagAction) currentAction).items, scriptPageLines);
      } else if (subState == 16) {
         // Menu selection wraps, so pressing up on row 0 moves to the last row.
         menuIndex--;
         if (menuIndex < 0) {
            menuIndex = menuCount - 1;
         }
      }
    }

    public void moveForward() {
      if (subState == 2) {
         moveDown(( (TalkAction) currentAction).lines, scriptPageLines);
      } else if (subState == 3) {
         moveDown(((Tile) currentAction).entries, scriptPageLines);
      } else if (subState == 12) {
         moveDown(( (FlagAction) currentAction ).items, scriptPageLines);
      } else if (subState == 16) {
         menuIndex++;
         if (menuIndex == menuCount) {
            menuIndex = 0;
         }
      }
    }

    public boolean bothButtonsDown() {
      // True only when both upButton and downButton report phase 1. Battle input and turn handling
      // wait for this.
      if ( (upButton.phase != 1) ||
          (downButton.phase != 1) ) {

         return false;
      }

      return true;
    }

    public void handleCommandBarKey(char input) {
      if (input == 'F') {

         // F runs the highlighted command: 0 attack, then the gest, equipment, drug and purchase
         // lists.
         if (selectedIndex == 0) {
            // Row 0 acts only while the target is in STATE_RUN.
            if (targetUnit.phase == FightManager.STATE_RUN)  {
               onBattleAction(1);
            }
         } else if (selectedIndex == 1) {
            onBattleAction(2);
         } else if (selectedIndex == 2) {
            onBattleAction(3);
         } else if (selectedIndex == 3) {
            onBattleAction(4);
         } else if (selectedIndex == 4) {
            onBattleAction(5);
         }
      } else if (input == 'L') {

         // The command list wraps and the visible window follows it. For example, with 5 commands
         // and 4 slots, L on 0 selects 4 with offset 1, and R from 3 selects 4 and raises the
         // offset to 1.
         selectedIndex--;
         if (selectedIndex < 0) {
            selectedIndex = itemIds.length - 1;
            scrollOffset2 = (itemIds.length - itemPositions.length);
         }
         if (selectedIndex < scrollOffset2) {
            scrollOffset2--;
         }
      } else if (input == 'R') {

         selectedIndex++;
         if (scrollOffset2 + itemPositions.length == selectedIndex) {
            scrollOffset2++;
         }
         // Passing the last command returns both the selection and the window to the start.
         if (selectedIndex == itemIds.length) {
            scrollOffset2 = 0;
            selectedIndex = 0;
         }
      }
    }

    public void handleIconBarKey(char input) {
      if (input == 'F') {

         // Icon positions map to pages in this order: status, task log, gests, equipment, items,
         // map and purchase. The page numbers differ from the icon order.
         if (highlightIndex == 0) {
            onMenuAction(1);
         } else if (highlightIndex == 1) {
            onMenuAction(7);
         } else if (highlightIndex == 2) {
            onMenuAction(2);
         } else if (highlightIndex == 3) {
            onMenuAction(3);
         } else if (highlightIndex == 4) {
            onMenuAction(4);
         } else if (highlightIndex == 5) {
            onMenuAction(6);
         } else if (highlightIndex == 6) {
            onMenuAction(5);
         }
      } else if (input == 'T') {
         // T closes the bar by returning straight to free play, without going through runEvent.
         subState = 0;
      } else if (input == 'L') {
         // Same wrap and scroll rule as handleCommandBarKey, with iconIds as the list and
         // iconPositions as the visible window.
         highlightIndex--;
         if (highlightIndex < 0) {
            highlightIndex = iconIds.length - 1;
            mapOffset = (iconIds.length - iconPositions.length);
         }
         if (highlightIndex < mapOffset) {
            mapOffset--;
         }
      } else if (input == 'R') {

         highlightIndex++;
         if (mapOffset + iconPositions.length ==
             highlightIndex) {

            mapOffset++;
         }
         if (highlightIndex == iconIds.length) {
            mapOffset = 0;
            highlightIndex = 0;
         }
      }
    }

    public void handleGestListKey(char input, String phase) {
      // While the level notice is shown, any key only dismisses it.
      if (hasDetail)  {
         hasDetail = false;
      } else if (input == 'F') {
         if (selectedItem >= 0) {
            // A locked gest (2) shows the level notice. A usable gest (1) becomes the one in use:
            // the first row already in use is set back to 1 before the chosen row is set to 0, so
            // at most one is active.
            if (ownedGests[selectedItem][1] == 2) {
               hasDetail = true;
            } else if (ownedGests[selectedItem][1] == 1) {
               for (int i = 0; i < gestCount; i++) {
                  if (ownedGests[i][1] == 0) {
                     ownedGests[i][1] = 1;
                     break;
                  }
               }
               ownedGests[selectedItem][1] = 0;
               activeGest = ownedGests[selectedItem][0];
               if ( (phase.equals("Fight")) ) {
                  // In a fight the attack kind is ten times column 0; a value of 3 gives 30.
                  activeUnit.score = activeGest * 10;
                  fightManager.selectAnimSet(activeUnit);
               }
            }
         } else if ( (phase.equals("Watch")) ) {
            // F on an empty list closes the page, like T.
            onMenuAction(0);
         } else if ( (phase.equals("Fight")) ) {
            onBattleAction(0);
         }
      } else if (input == 'T') {
         if ( (phase.equals("Watch")) ) {
            onMenuAction(0);
         } else if ( (phase.equals("Fight")) ) {
            onBattleAction(0);
         }
      } else if (input == 'U') {
         scrollUp(gestCount, 4);
      } else if (input == 'D') {
         scrollDown(gestCount, 4);
      }
    }

    public void handleEquipListKey(char input, String phase) {
      if (input == 'F') {
         if (selectedItem >= 0) {

            // Only a carried piece (1) can be equipped. Every owned piece of the same slot type is
            // set to carried first, then the chosen one is set to equipped. Type 3 pieces are
            // never toggled, and F on an equipped piece does nothing.
            if (ownedEquips[selectedItem][1] == 1) {

               int slot = ownedEquips[selectedItem][0];
               int statValue = equipStats[slot][2];
               if (statValue != 3) {
                  for (int m = 0; m < equipCount; m++) {

                     int ownedSlot = ownedEquips[m][0];
                     if (equipStats[ownedSlot][2] == statValue) {
                        ownedEquips[m][1] = 1;
                     }
                  }
                  ownedEquips[selectedItem][1] = 0;
               }
            }
         } else if ( (phase.equals("Watch")) ) {
            onMenuAction(0);
         } else if ( (phase.equals("Fight")) ) {
            onBattleAction(0);
         }
      } else if (input == 'T') {
         if ( (phase.equals("Watch")) ) {
            onMenuAction(0);
         } else if ( (phase.equals("Fight")) ) {
            onBattleAction(0);
         }
      } else if (input == 'U') {
         scrollUp(equipCount, 4);
      } else if (input == 'D') {
         scrollDown(equipCount, 4);
      }
    }

    public void handleTabKey(char input) {
      // Tabs wrap between 0 and 3, and each switch reopens that tab's list at its first row.
      if (input == 'L') {
         activeTab--;
         if (activeTab < 0) {
            activeTab = 3;
         }
         openCurrentMenu();
      } else if (input == 'R') {
         activeTab++;
         if (activeTab > 3) {
            activeTab = 0;
         }
         openCurrentMenu();
      }
    }

    public void handleBookTabKey(char input) {
      if ( (input == 'F') ||
          (input == 'T') ) {

         onMenuAction(0);
      } else if (input == 'U') {
         scrollUp(bookCount, 3);
      } else if (input == 'D') {
         scrollDown(bookCount, 3);
      }
    }

    public void handleDrugListKey(char input, String phase) {
      // A nonzero healAmount is cleared by the next key, which does nothing else.
      if (healAmount == 0) {
         if (input == 'F') {
            if (selectedItem >= 0) {
               // The drug in the selected row is used. The argument is 3 on the item tab and 4 in
               // battle, the same row counts the list scrolls with.
               inventory.useDrug(phase.equals("Watch") ? 3 : 4);
            } else if ( (phase.equals("Watch")) ) {
               onMenuAction(0);
            } else if ( (phase.equals("Fight")) ) {
               onBattleAction(0);
            }
         } else if (input == 'T') {
            if ( (phase.equals("Watch")) ) {
               onMenuAction(0);
            } else if ( (phase.equals("Fight")) ) {
               onBattleAction(0);
            }
         } else if (input == 'U') {
            scrollUp(drugCount, phase.equals("Watch") ? 3 : 4);
         } else if (input == 'D') {
            scrollDown(drugCount, phase.equals("Watch") ? 3 : 4);
         }
      } else {
         healAmount = 0;
      }
    }

    public void handleStoneTabKey(char input) {
      if ( (input == 'F') ||
          (input == 'T') ) {

         onMenuAction(0);
      } else if (input == 'U') {
         scrollUp(stoneCount, 3);
      } else if (input == 'D') {
         scrollDown(stoneCount, 3);
      }
    }

    public void handleOtherPropTabKey(char input) {
      if ( (input == 'F') ||
          (input == 'T') ) {

         onMenuAction(0);
      } else if (input == 'U') {
         scrollUp(otherPropCount, 3);
      } else if (input == 'D') {
         scrollDown(otherPropCount, 3);
      }
    }

    public void handleMapKey(char input) {
      if ( (input == 'F') ||
          (input == 'T') ) {

         onMenuAction(0);
      } else if (input == 'L') {
         // Each step moves the map page by 16 px, limited to 0 through maxScrollX and maxScrollY.
         if (scrollX > 0) {
            scrollX--;
         }
      } else if (input == 'R') {
         if (scrollX < maxScrollX) {
            scrollX++;
         }
      } else if (input == 'U') {
         if (scrollY > 0) {
            scrollY--;
         }
      } else if ( (input == 'D') &&
                 (scrollY < maxScrollY) ) {

         scrollY++;
      }
    }

    public void handleSkillKey(char input, String phase) {
      // A shown result notice takes the next key and only clears itself.
      if ( (insufficientGold) ||
          (costDelta != 0) ) {

         insufficientGold = false;
         costDelta = 0;
      } else if (input == 'F') {

         // Row 0 opens a purchase dialog for option 1, which adds 2000 coins when it succeeds.
         // Other rows buy one unit of the drug named by the row label, at its column 0 price.
         if (selectedItem == 0) {
            buyOption = 1;

            new PurchaseDialog(this);
         } else {
            int index = getLocation(drugNames, listLabels[selectedItem]);
            int cost = drugStats[index][0];
            if (coins < cost) {
               insufficientGold = true;
            } else {
               costDelta = cost;
               coins -= cost;
               // The first argument tells addDrug whether the entry was already owned.
               if (!inventory.hasDrug(index)) {
                  inventory.addDrug(false, index, 1);
               } else {
                  inventory.addDrug(true, index, 1);
               }
            }
         }
      } else if (input == 'T') {
         if ( (phase.equals("Watch")) ) {
            onMenuAction(0);
         } else if ( (phase.equals("Fight")) ) {
            onBattleAction(0);
         }
      } else if (input == 'U') {
         scrollUp(listLabels.length, 4);
      } else if (input == 'D') {
         scrollDown(listLabels.length, 4);
      }
    }

    public void handleBuyEquipKey(char input) {
      if ( (insufficientGold) ||
          (alreadyOwned) ||
          (costDelta != 0) ) {

         insufficientGold = false;
         alreadyOwned = false;
         costDelta = 0;
      } else if (input == 'F') {

         int slot = forgerEquips[selectedItem];
         // Column 3 is the price. The coin check runs before the owned check, so an item already
         // owned with too few coins reports missing coins.
         int cost = equipStats[slot][3];
         if (coins < cost) {
            insufficientGold = true;
         } else if (!inventory.hasEquip(slot)) {

            costDelta = cost;
            coins -= cost;
            int value = inventory.equipValue(slot);
            inventory.addEquip(slot, value);
         } else {
            alreadyOwned = true;
         }
      } else if (input == 'T') {
         subState = 0;
      } else if (input == 'U') {
         scrollUp(forgerEquipCount, 4);
      } else if (input == 'D') {
         scrollDown(forgerEquipCount, 4);
      }
    }

    public void handleSellEquipKey(char input) {
      // A refusal or sale notice takes the next key and only clears itself.
      if ( (sellRefused) ||
          (saleIncome != 0) ) {

         sellRefused = false;
         saleIncome = 0;
      } else if (input == 'F') {

         // F with an empty list ends the shop through event 0. T returns to free play directly.
         if (selectedItem >= 0) {
            inventory.sellEquip();
         } else {
            runEvent(0);
         }
      } else if (input == 'T') {
         subState = 0;
      } else if (input == 'U') {
         scrollUp(equipCount, 4);
      } else if (input == 'D') {
         scrollDown(equipCount, 4);
      }
    }

    public void handleBuyDrugKey(char input) {
      // Same rules as the forger's buy list, with drug prices and no owned check, since drugs
      // stack.
      if ( (insufficientGold) || (costDelta != 0) ) {
         insufficientGold = false;
         costDelta = 0;
      } else if (input == 'F') {
          int index = storeDrugs[selectedItem];
          int cost = drugStats[index][0];
          if (coins < cost) {
            insufficientGold = true;
          } else {
            costDelta = cost;
            coins -= cost;
            if (!inventory.hasDrug(index)) {
              inventory.addDrug(false, index, 1);
            } else {
              inventory.addDrug(true, index, 1);
            }
          }
      }
      else if (input == 'T') {
          subState = 0;
      } else if (input == 'U') {
          scrollUp(storeDrugCount, 4);
      } else if (input == 'D') {
          scrollDown(storeDrugCount, 4);
      }
    }

    public void handleSellStoneKey(char input) {
      // Stones are sold through the inventory. F on an empty list ends the shop through event 0.
      if (saleIncome != 0) {
         saleIncome = 0;
      } else if (input == 'F') {

         if (selectedItem >= 0) {

            inventory.sellStone();
         } else {
            runEvent(0);
         }
      } else if (input == 'T') {
         subState = 0;
      } else if (input == 'U') {
         scrollUp(stoneCount, 4);
      } else if (input == 'D') {
         scrollDown(stoneCount, 4);
      }
    }

    public void chooseRandomTarget() {

      // Picks one of four sides to approach the award point from: cases 0 and 1 snap x and put y
      // on one side, cases 2 and 3 do the reverse. nextInt() % 4 lies from -3 to 3, and
      // absoluteValue folds it to 0 to 3.
      AwardAction awardAction = (AwardAction) currentAction;
      int min_speed = 0;
      // min is 0 and max equals the step, so randomAligned gets n = 1 and its random offset is
      // always 0. The target is the snapped point, and the random draw only chooses the side.
      int max_speed = player.speed;
      switch ( absoluteValue(random.nextInt() % 4) ) {

        case 0:
          targetX = alignDown(player.x, awardAction.x, player.speed);
          targetY = randomAligned(player.y, awardAction.y, player.speed, min_speed, max_speed, '<');
          break;
        case 1:
          targetX = alignDown(player.x, awardAction.x, player.speed);
          targetY = randomAligned(player.y, awardAction.y, player.speed, min_speed, max_speed, '>');
          break;
        case 2:
          targetX = randomAligned(player.x, awardAction.x, player.speed, min_speed, max_speed, '<');
          targetY = alignDown(player.y, awardAction.y, player.speed);
          break;
        case 3:
          targetX = randomAligned(player.x, awardAction.x, player.speed, min_speed, max_speed, '>');
          targetY = alignDown(player.y, awardAction.y, player.speed);
          break;
        default:
          break;
      }
    }

    public void pickNextWaypoint() {
      // Directions 4 to 7 are diagonals. A diagonal target is reached through one of the two
      // corner points, (targetX, player.y) or (player.x, targetY), so the walk stays on the axes.
      if (computeDirection(player.dir, player.x, player.y, targetX, targetY, 0) >= 4) {
         chooseCell(targetX, player.y, player.x, targetY);
      } else {
         setCell(targetX, targetY);
      }
    }

    public void stepTowardWaypoint() {
      // A turn and a step happen in the same call when the facing changes.
      int nextDirection = computeDirection(player.dir, player.x, player.y, waypointX, waypointY, 0);
      if (player.dir != nextDirection) {
         roleAI.changeDirection(player, nextDirection);
      }
      roleAI.tickState(player);
    }

    // Facing (0-7) from (x, y) toward the target; keeps the given one when
    // the target lies within padding on both axes.
    public int computeDirection(int direction, int x, int y, int targetX, int targetY, int padding) {
      // 0 is up, 1 down, 2 left, 3 right, 4 up-left, 5 up-right, 6 down-left and 7 down-right,
      // with y growing downward. A target on the player's own spot keeps the given direction.
      int nextDirection = direction;
      if ( targetX > x + padding) {

         if (targetY > y + padding)  {
            nextDirection = 7;
         } else if ( (targetY >= y - padding) &&
                    (targetY <= y + padding) ) {

            nextDirection = 3;
         } else if (targetY < y - padding) {
            nextDirection = 5;
         }
      } else if ( (targetX >= x - padding) &&
                 (targetX <= x + padding) ) {

         if (targetY > y + padding) {
            nextDirection = 1;
         } else if (targetY < y - padding) {
            nextDirection = 0;
         }
      } else if (targetX < x - padding) {

         if (targetY > y + padding) {
            nextDirection = 6;
         } else if ( (targetY >= y - padding) &&
                    (targetY <= y + padding) ) {

            nextDirection = 2;
         } else if (targetY < y - padding) {
            nextDirection = 4;
         }
      }

      return nextDirection;
    }

    public int absoluteValue(int value) {
      // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
      if (value >= 0) {
         return value;
      }
      return -value;
    }

    public boolean isNotPlayerPosition(int x, int y) {
      if ( (x == player.x) && (y == player.y) ) {
         return false;
      }
      return true;
    }


	/**
	 * Chọn ngẫu nhiên giữa 2 ô
	 */
	public void chooseCell(int xx1, int yy1, int xx2, int yy2) {
		// A corner that is the player's own position cannot be used as a waypoint.
		boolean canUse1 = this.isNotPlayerPosition(xx1, yy1);
		boolean canUse2 = this.isNotPlayerPosition(xx2, yy2);

		if (canUse1 && canUse2) {
			// Có thể sử dụng cả 2
			if (this.absoluteValue(random.nextInt() % 2) == 0) {
				setCell(xx1, yy1);
			} else {
				setCell(xx2, yy2);
			}
		} else {
			// If neither cell is usable, waypointX and waypointY keep their previous values.
			if (canUse1) {
				setCell(xx1, yy1);
			} else if (canUse2) {
				setCell(xx2, yy2);
			}
		}
	}

	/**
	 * Sets the cell
	 * @param x the x coordinate
	 * @param y the y coordinate
	 */
	public void setCell(int x, int y) {
		this.waypointX = x;
		this.waypointY = y;
	}

	/**
	 * Căn chỉnh tọa độ lùi
	 * @return giá trị tọa độ điểm đến
	 */
	public int alignDown(int origin, int target, int step) {
		int offset;
		// Moves target onto the lattice origin + m*step, toward origin. Example: origin 3, target 10, step 4 gives offset 3 and a
		// result of 7. Java's % keeps the sign of target - origin, so for target 1 the remainder is -2 and the
		// result is 3, rounding up toward origin.
		offset = (target - origin) % step;
		return target - offset;
	}

	/**
	 * @param origin
	 *            tọa độ cha
	 * @param target
	 *            tọa độ con
	 * @param step
	 *            độ dịch
	 * @param side
	 *            tùy các chọn tới hoặc lùi
	 */
	public int randomAligned(int origin, int target, int step, int min, int max, char side) {
		int result = 0;
		int n;
		// Returns -99999 unless min and max are both multiples of step. Max must also differ from
		// min, since n of zero makes the modulo below throw ArithmeticException.
		if (min % step != 0) {
			return -99999;
		}
		if (max % step != 0) {
			return -99999;
		}
		n = (max - min) / step;

		// Reseeding with the player's start position makes r the same on every call for a given
		// start position and n, and it also fixes the sequence later draws from this shared Random
		// will produce.
		random.setSeed(player.startX * 1047 + player.startY * 93);
		// r is a multiple of step from 0 to (n-1)*step. With min 0, max 64 and step 16 that is 0, 16, 32
		// or 48; only the range width matters, min itself is never added.
		int r = Math.abs(random.nextInt() % n) * step;

		if (target > origin) {// target thấp hơn origin
			// target is first snapped onto the lattice origin + m*step on the side toward origin, then moved r
			// further in direction side. Example: origin 3, target 10, step 4 gives offset 3, so '<' yields 7 - r and
			// '>' yields 7 + r. Any side other than '<' or '>' returns 0.
			int offset = (target - origin) % step;
			if (side == '<') {
				if (offset > 0) {
					result = target - r - offset;
				} else if (offset == 0) {
					result = target - r;
				}

			} else if (side == '>') {
				if (offset > 0) {
					result = target + r - offset;
				} else if (offset == 0) {
					result = target + r;
				}
			}

		} else if (target == origin) { // target bằng origin
			// A target level with the origin is already on the step grid, so only r is applied.
			if (side == '<') {
				result = target - r;
			} else if (side == '>') {
				result = target + r;
			}
		} else if (target < origin) { // target cao hơn origin
			// Here the snap goes up toward origin: origin 10, target 3, step 4 gives offset 3, so the base is 6.
			int offset = (origin - target) % step;
			if (side == '<') {
				if (offset > 0) {
					result = target - r + offset;
				} else if (offset == 0) {
					result = target - r;
				}
			} else if (side == '>') {

				if (offset > 0) {
					result = target + r + offset;
				} else if (offset == 0) {
					result = target + r;
				}
			}
		}
		return result;

	}

	public boolean isDeadTile(int xx, int yy) {
		try {
			// Returns true only for an in-range cell whose byte is listed in deadTileTypes.
			// Out-of-range cells and a null list give false.
			if (deadTileTypes == null) {
				return false;
			}
			if (xx >= 0 && xx < mapCols && yy >= 0 && yy < mapRows) {

				byte tt = bitGrid[yy][xx];
				int length = deadTileTypes.length;
				for (int i = 0; i < length; i++) {
					if (tt == deadTileTypes[i]) {
						return true;
					}
				}
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastError = "isDeadTile";
		}
		return false;
	}

	// ==================== OBJECT MANAGEMENT ====================

	public void addSprite(GameObject spr) {
		try {
			// Appends at objectListCount. The list holds up to maxObjects entries.
			objects[objectListCount++] = spr;
		} catch (Exception e) {
			lastError = "addSprite";
			e.printStackTrace();
		}
	}

	public void removeSprite(GameObject sprite) {
		try {
			// Matches by identity, starting from the end, and removes only the first match found.
			// Later entries shift left so order is kept, and the freed last slot is set to null.
			for (int i = objectListCount - 1; i >= 0; i--) {
				if (objects[i] == sprite) {
					for (int j = i; j < objectListCount - 1; j++) {
						objects[j] = objects[j + 1];
					}
					objects[objectListCount - 1] = null;
					objectListCount--;
					break;
				}
			}
		} catch (Exception e) {
			lastError = "removeSprite";
			e.printStackTrace();
		}
	}

	public void addFightSprite(GameObject spr) {
		try {
			// Battle counterpart of addSprite, holding up to maxFightSprites entries.
			fightSprites[fightSpriteCount++] = spr;
		} catch (Exception e) {
			lastError = "addFightSprite";
			e.printStackTrace();
		}
	}

	public void removeFightSprite(GameObject sprite) {
		try {
			// Same identity removal and left shift as removeSprite, on the battle list.
			for (int i = fightSpriteCount - 1; i >= 0; i--) {
				if (fightSprites[i] == sprite) {
					for (int j = i; j < fightSpriteCount - 1; j++) {
						fightSprites[j] = fightSprites[j + 1];
					}
					fightSprites[fightSpriteCount - 1] = null;
					fightSpriteCount--;
					break;
				}
			}
		} catch (Exception e) {
			lastError = "removeFightSprite";
			e.printStackTrace();
		}
	}

	// ==================== SPRITE SORTING ====================

	/**
	 * Sorts the play.
	 */
	public void sortPlay() {
		try {
			// The order is rebuilt every frame: cleared first, then barriers in the view, then
			// visible objects inserted by depth.
			clearSortedPlayObject();
			sortPlayBarrierLocation();
			sortPlaySprite();

		} catch (Exception e) {
			lastError = "sort_Play";
			e.printStackTrace();
		}
	}

	/**
	 * Clears the sorted play objects.
	 */
	public void clearSortedPlayObject() {
		try {
			// Slots after the first -1 were already cleared on an earlier frame, so the loop stops
			// there.
			for (int i = 0; i < objectOrderCount; i++) {
				if (objectOrder[i] == -1)
					break;
				objectOrder[i] = -1;
				objectOrderFlags[i] = -1;
			}
			objectOrderCount = 0;
		} catch (Exception ex) {
			lastError = "clearSortedPlayObject";
			ex.printStackTrace();

		}
	}

	/**
	 * Sorts the play barriers visible in the camera view.
	 */
	public void sortPlayBarrierLocation() {
		int r1, r2;
		int i = 0, j = 0, k = 0;
		try {
			// Rows of mapYBarrierIndex cover 2 px of map height each. For example, cameraPixelY
			// 100 with a height of 208 tests rows from the first index of band 50 to the last
			// index of band 154.
			r1 = cameraPixelY / 2;
			r2 = (cameraPixelY + screenHeight) / 2;

			i = mapYBarrierIndex[r1][0];
			j = mapYBarrierIndex[r2][1];
			for (k = i; k <= j; k++) {
				if (rectsIntersect(mapBarrierInfo[k][6], mapBarrierInfo[k][7],
						mapBarrierInfo[k][4], mapBarrierInfo[k][5], cameraPixelX,
						cameraPixelY, screenWidth, screenHeight)) {

					// objectOrderFlags marks the kind of each entry: 0 means objectOrder holds a
					// mapBarrierInfo index, 1 an objects index.
					objectOrder[objectOrderCount] = k;
					objectOrderFlags[objectOrderCount] = 0;
					objectOrderCount++;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			lastError = "sortPlayBarrierLocation";
		}
	}

	/**
	 * Sorts the play sprites visible in the camera view.
	 */
	public void sortPlaySprite() {
		int pos;
		int i = 0, j = 0;
		GameObject spr;

		try {
			for (i = 0; i < objectListCount; i++) {
				spr = objects[i];
				if (rectsIntersect(spr.x, spr.y, spr.width, spr.height,
						cameraPixelX, cameraPixelY, screenWidth, screenHeight)) {
					// Objects are inserted in order of their y, so one lower on the screen is
					// drawn later and covers those above it.
					pos = findLocationPlay(spr.y);
					if (pos < objectOrderCount) {
						// Shift from the end so no entry is overwritten before it moves;
						// objectOrder and objectOrderFlags must move together.
						for (j = objectOrderCount - 1; j >= pos; j--) {
							objectOrder[j + 1] = objectOrder[j];
							objectOrderFlags[j + 1] = objectOrderFlags[j];
						}
					}
					objectOrder[pos] = i;
					objectOrderFlags[pos] = 1;
					objectOrderCount++;
				}
			}
		} catch (Exception e) {
			lastError = "sortPlaySprite";
			e.printStackTrace();

		}
	}

	/**
	 * Finds the insert position in the sorted play list.
	 * @param depth depth of the object to insert
	 * @return the insert position
	 */
	public int findLocationPlay(int depth) {
		int pos = -1;
		int i;

		try {
			// Returns the first entry deeper than depth. Equal depths do not stop the search, so a
			// newly inserted object is drawn after everything at its own depth.
			for (i = 0; i < objectOrderCount; i++) {
				if (objectOrderFlags[i] == 0) {
					if (mapBarrierInfo[objectOrder[i]][2] > depth) {
						pos = i;
						break;
					}
				} else {
					if (depth < objects[objectOrder[i]].y) {
						pos = i;
						break;
					}
				}
			}
			if (pos == -1) {
				pos = objectOrderCount;
			}
		} catch (Exception ex) {

			ex.printStackTrace();
			lastError = "findLocation_Play";
		}
		return pos;
	}

	/**
	 * Sorts the fight objects for drawing.
	 */
	public void sortFight() {
		try {
			// Same three passes as sortPlay, tested against the screen at origin (0, 0) because
			// the battle view has no camera.
			clearSortedFightObject();
			sortFightBarrierLocation();
			sortFightSprite();

		} catch (Exception e) {
			lastError = "sort_Fight";
			e.printStackTrace();
		}
	}

	/**
	 * Clears the sortedFightObject.
	 */
	public void clearSortedFightObject() {
		try {
			for (int i = 0; i < fightOrderCount; i++) {
				if (fightOrder[i] == -1)
					break;
				fightOrder[i] = -1;
				fightOrderFlags[i] = -1;
			}
			fightOrderCount = 0;
		} catch (Exception ex) {
			lastError = "clearSortedFightObject";
			ex.printStackTrace();

		}
	}

	/**
	 * Sorts the fightBarrierLocation.
	 */
	public void sortFightBarrierLocation() {
		int i;

		try {

			// All fight barriers are tested in order. There is no depth band index here, unlike
			// the map.
			for (i = 0; i < fighterLocationCount; i++) {

				if (rectsIntersect(fightBarrierInfo[i][6], fightBarrierInfo[i][7],
						fightBarrierInfo[i][4], fightBarrierInfo[i][5], 0, 0,
						screenWidth, screenHeight)) {
					fightOrder[fightOrderCount] = i;
					fightOrderFlags[fightOrderCount] = 0;
					fightOrderCount++;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			lastError = "sortFightBarrierLocation";
		}
	}

	/**
	 * Sorts the fightSprite.
	 */
	public void sortFightSprite() {
		int pos;
		int i = 0, j = 0;
		GameObject spr;

		try {
			for (i = 0; i < fightSpriteCount; i++) {
				spr = fightSprites[i];
				if (rectsIntersect(spr.x, spr.y, spr.width, spr.height, 0, 0,
						screenWidth, screenHeight)) {
					pos = findLocationFight(spr.y);
					if (pos < fightOrderCount) {
						for (j = fightOrderCount - 1; j >= pos; j--) {
							fightOrder[j + 1] = fightOrder[j];
							fightOrderFlags[j + 1] = fightOrderFlags[j];
						}
					}
					fightOrder[pos] = i;
					fightOrderFlags[pos] = 1;
					fightOrderCount++;
				}
			}
		} catch (Exception e) {
			lastError = "sortFightSprite";
			e.printStackTrace();

		}
	}

	/**
	 * Finds the locationFight.
	 * @param depth depth of the object to insert
	 * @return the locationFight
	 */
	public int findLocationFight(int depth) {
		int pos = -1;
		int i;

		try {
			for (i = 0; i < fightOrderCount; i++) {
				if (fightOrderFlags[i] == 0) {
					if (fightBarrierInfo[fightOrder[i]][2] > depth) {
						pos = i;
						break;
					}
				} else {
					if (depth < fightSprites[fightOrder[i]].y) {
						pos = i;
						break;
					}
				}
			}
			if (pos == -1) {
				pos = fightOrderCount;
			}
		} catch (Exception ex) {

			ex.printStackTrace();
			lastError = "findLocation_Fight";
		}
		return pos;
	}

	public void onActionKey(char chr) {
		// Handles the choice page shown when the hero is dead. With useListText, F opens a
		// purchase for option 0. Otherwise F restores hp to the level maximum and adds the hero
		// fighter again, with the last argument true, back on the command bar.
		if (chr == 'F') { // Man Menu Item
			if (useListText) {
				buyOption = 0;
				new PurchaseDialog(this);
			} else {

				hp = 400 + level * 4;

				sceneHandler.addFighter("Xiao_Fight", true, 'M', stageY, true);
				fightSubState = 0;
			}
		} else if (chr == 'T') {// man phim phai =Thoat

			// T leaves the mission: the map and mission are closed, the script is cleared,
			// progress restarts at the first level with fresh stats, and the main menu opens.
			sceneHandler.resetMap();

			sceneHandler.finishMission();

			clearAction();
			sequenceIndex = 0;
			resetStats();
			setPhase(6);
		}
	}

	public void onAltActionKey(char chr) {
		// Handles the result page after a purchase on the defeat screen. A success revives the
		// hero as in onActionKey, and a failure leaves the mission in the same way.
		if (chr == 'F' || chr == 'T') {//Man hinh Menu Item
			setPageIndex(0);
			if (buyOk) {
				hp = 400 + level * 4;
				sceneHandler.addFighter("Xiao_Fight", true, 'M', stageY, true);
				fightSubState = 0;
			} else {
				sceneHandler.resetMap();
				sceneHandler.finishMission();

				clearAction();
				sequenceIndex = 0;
				resetStats();
				setPhase(6);
			}

		}
	}

	public void pointerPressed(int px, int py) {
		try {

			// The two corner rectangles act as confirm and back on the screens listed here.
			// Touches on other screens are ignored.
			switch (screenState) {
			case 3: //man Menu new
				if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
					musicOn = true;
					applyMusicSetting();
					setPhase(4);
				} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
					// back
					setPhase(4);
				}
				break;

			case 9://man Menu Save
				if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
					// save
					input.saveRecord();
					setPhase(7);
				} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
					// back
					setPhase(7);
				}
				break;

			case 10:
				if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
					// confirm
					if (savedSlotCount == 0)
						setPhase(useAltMenu ? 7 : 6);
					else
						input.loadRecord();
				} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
					// back
					setPhase(useAltMenu ? 7 : 6);
				}
				break;

			case 12:
				if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
					if (subMenuIndex == 0) {
						setPhase(13);
					} else if (subMenuIndex == 1) {
						setPhase(14);
					}
				} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
					// back
					setPhase(useAltMenu ? 7 : 6);
				}
				break;

			case 13:
				if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
					setPhase(12);
				} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
					// back
					setPhase(12);
				}
				break;
			case 14:
				if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
					// Only confirming commits pendingDelay; back leaves frameDelay unchanged.
					frameDelay = pendingDelay;
					setPhase(12);
				} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
					// back
					setPhase(12);
				}
				break;

			case 16:
				if (subState == 0) { // man chinh
					if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)){
						runEvent(20);
					} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)){
						setPhase(7);
					}
				} else if (subState == 20) {
					if (actionState == 0) {
						// The 50 by 30 area at the top-right closes the icon bar. It covers sprite
						// 23, which paint draws there when touch buttons are on.
						if (pointInRect(px, py, screenWidth - 50, 0, 50, 30)) {
							subState = 0;
						}
					} else if (actionState == 5 && cursorCol == 2) {
						if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
							// confirm
							setPageIndex(0);
						} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
							// back
							setPageIndex(0);
						}
					}
				} else if (subState == 13) {
					if (fightSubState == 6) {
						if (cursorCol == 0) {
							if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
								onActionKey('F');
							} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
								// back
								onActionKey('T');
							}
						} else if (cursorCol == 2) {
							if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
								onAltActionKey('F');
							} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
								// back
								onAltActionKey('T');
							}
						}

					} else if (fightSubState == 5) {
						if (cursorCol == 2) {
							if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
								// confirm
								setPageIndex(0);
							} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
								// back
								setPageIndex(0);
							}
						}
					}
				}

				break;

			}
		} catch (Exception ex) {
			lastError = "pointerPressed";
			ex.printStackTrace();
		}
	}

	/**
	 * Maps a key code to a direction or action letter.
	 * @param key the key code
	 * @return the char
	 */
	public char keyToChar(int key) {
		// Returns one of the letters the handlers compare, as character codes: F confirm, T back,
		// U, D, L and R directions, or a space for any other key. The 5 key counts as confirm.
		int r = 32;
		if (key == KEY_FIRE_ALT_CODE || key == KEY_FIRE_CODE || key == KEY_SELECT_CODE) {
			r = 70;
		} else if (key == KEY_BACK_CODE) {
			r = 84;
		} else if (key == KEY_UP_CODE || key == KEY_NUM2_CODE) {
			r = 85; // tren
		} else if (key == KEY_DOWN_CODE || key == KEY_NUM8_CODE) {
			r = 68;// duoi
		} else if (key == KEY_LEFT_CODE || key == KEY_NUM4_CODE) {
			r = 76; // trai
		} else if (key == KEY_RIGHT_CODE || key == KEY_NUM6_CODE) {
			r = 82; // phai
		}
		return (char) r;
	}

	/**
	 * Maps letter keys to num-pad key codes.
	 * @param key the key code
	 * @return the int
	 */
	public int keyToNumber(int key) {
		// Maps lowercase letter key codes, in pairs, to the numeric keys for up, down, left, right
		// and 5. For the configuration that calls this, init sets KEY_FIRE_ALT_CODE to 113 and
		// KEY_BACK_CODE to 112, so -10 and -8 become those soft keys.
		int r = key;

		if (key == 116 || key == 121) {
			r = KEY_NUM2_CODE; // tren 2
		} else if (key == 118 || key == 98) {
			r = KEY_NUM8_CODE; // duoi 8
		} else if (key == 100 || key == 102) {
			r = KEY_NUM4_CODE; // trai 4
		} else if (key == 106 || key == 107) {
			r = KEY_NUM6_CODE; // phai 6
		} else if (key == 103 || key == 104) {
			r = KEY_SELECT_CODE; // 5
		} else if (key == -10) {
			r = 113;
		} else if (key == -8) {
			r = 112;
		}
		return r;

	}


    public void keyPressed(int key) {
        try {
            // this device model reports its own key codes
            if (pendingMessage.equals("seM608")) {
                key = keyToNumber(key);
            }
            // Each case tests the key against nested negative conditions, so the code after each
            // test handles the key that was not excluded. Any exception is caught below and
            // tagged.
            switch (screenState) {
                case 3:
                    // Confirm turns music on before moving to the cover screen. Back moves there
                    // without music.
                    if (key != KEY_FIRE_CODE && key != KEY_FIRE_ALT_CODE && key != KEY_SELECT_CODE) {
                        if (key == KEY_BACK_CODE) {
                            setPhase(4);
                        }
                        break;
                    }
                    musicOn = true;
                    applyMusicSetting();
                    setPhase(4);
                    break;
                case 4:
                    // Any direction, soft key, digit, star or hash moves on to loading. Other keys
                    // are ignored.
                    if (key != KEY_FIRE_CODE && key != KEY_FIRE_ALT_CODE && key != KEY_BACK_CODE && key != KEY_UP_CODE
                            && key != KEY_DOWN_CODE && key != KEY_LEFT_CODE && key != KEY_RIGHT_CODE
                            && (key < KEY_ZERO_CODE || key > KEY_NINE_CODE) && key != KEY_STAR && key != KEY_HASH_CODE) {
                        break;
                    }
                    setPhase(5);
                    break;
                case 6:
                    if (key != KEY_UP_CODE && key != KEY_NUM2_CODE) {
                        if (key != KEY_DOWN_CODE && key != KEY_NUM8_CODE) {
                            if (key != KEY_FIRE_CODE && key != KEY_FIRE_ALT_CODE && key != KEY_SELECT_CODE) {
                                break;
                            }
                            // Main menu rows: 0 starts a new game through mission loading (15),
                            // then help, about, options, load and exit.
                            if (mainMenuIndex == 0) {
                                setPhase(15);
                                break;
                            }
                            if (mainMenuIndex == 1) {
                                setPhase(8);
                                break;
                            }
                            if (mainMenuIndex == 2) {
                                setPhase(11);
                                break;
                            }
                            if (mainMenuIndex == 3) {
                                setPhase(12);
                                break;
                            }
                            if (mainMenuIndex == 4) {
                                setPhase(10);
                                break;
                            }
                            if (mainMenuIndex == 5) {
                                // Exit clears running first so the run loop stops, releases the
                                // play images and input, then hands the MIDlet back to the
                                // platform.
                                running = false;
                                releaseImages("play");
                                input.release();
                                midlet.destroyApp(false);
                                midlet.notifyDestroyed();
                            }
                            break;
                        }
                        mainMenuIndex++;
                        if (mainMenuIndex == menuItems.length) {
                            mainMenuIndex = 0;
                        }
                        break;
                    }
                    mainMenuIndex--;
                    if (mainMenuIndex < 0) {
                        mainMenuIndex = menuItems.length - 1;
                    }
                    break;
                case 7:
                    if (key != KEY_UP_CODE && key != KEY_NUM2_CODE) {
                        if (key != KEY_DOWN_CODE && key != KEY_NUM8_CODE) {
                            if (key != KEY_FIRE_CODE && key != KEY_FIRE_ALT_CODE && key != KEY_SELECT_CODE) {
                                break;
                            }
                            if (playMenuIndex == 0) {
                                // Resuming assigns the state directly instead of calling setPhase,
                                // so runEvent(1) is skipped and the scene continues with its
                                // current subState.
                                screenState = 16;
                                break;
                            }
                            if (playMenuIndex == 1) {
                                setPhase(8);
                                break;
                            }
                            if (playMenuIndex == 2) {
                                setPhase(11);
                                break;
                            }
                            if (playMenuIndex == 3) {
                                setPhase(12);
                                break;
                            }
                            if (playMenuIndex == 4) {
                                setPhase(9);
                                break;
                            }
                            if (playMenuIndex == 5) {
                                setPhase(10);
                                break;
                            }
                            if (playMenuIndex == 6) {
                                running = false;
                                releaseImages("play");
                                input.release();
                                midlet.destroyApp(false);
                                midlet.notifyDestroyed();
                            }
                            break;
                        }
                        playMenuIndex++;
                        if (playMenuIndex == playMenuItems.length) {
                            playMenuIndex = 0;
                        }
                        break;
                    }
                    playMenuIndex--;
                    if (playMenuIndex < 0) {
                        playMenuIndex = playMenuItems.length - 1;
                    }
                    break;
                case 8:
                    if (key != KEY_FIRE_CODE && key != KEY_FIRE_ALT_CODE && key != KEY_BACK_CODE && key != KEY_SELECT_CODE) {
                        if (key != KEY_LEFT_CODE && key != KEY_NUM4_CODE) {
                            if (key != KEY_RIGHT_CODE && key != KEY_NUM6_CODE) {
                                if (key != KEY_UP_CODE && key != KEY_NUM2_CODE) {
                                    if (key != KEY_DOWN_CODE && key != KEY_NUM8_CODE) {
                                        break;
                                    }
                                    moveDown(helpPageLines[helpPage], textPageLines);
                                    repaint();
                                    break;
                                }
                                moveUp(helpPageLines[helpPage], textPageLines);
                                repaint();
                                break;
                            }
                            // Left and right change help page with wraparound and restart the new
                            // page at its top. Up and down scroll within the page.
                            helpPage++;
                            if (helpPage == helpPageCount) {
                                helpPage = 0;
                            }
                            resetCursor(helpPageLines[helpPage], textPageLines);
                            repaint();
                            break;
                        }
                        helpPage--;
                        if (helpPage < 0) {
                            helpPage = helpPageCount - 1;
                        }
                        resetCursor(helpPageLines[helpPage], textPageLines);
                        repaint();
                        break;
                    }
                    // Any confirm or back key leaves the help screen.
                    setPhase(useAltMenu ? 7 : 6);
                    break;
                case 9:
                    if (key != KEY_FIRE_ALT_CODE && key != KEY_FIRE_CODE && key != KEY_SELECT_CODE) {
                        if (key == KEY_BACK_CODE) {
                            setPhase(7);
                            break;
                        }
                        if (key != KEY_UP_CODE && key != KEY_NUM2_CODE) {
                            // The cursor can go one past the last record, up to index 4. For
                            // example, with savedSlotCount 2 the slots are 0 to 2, and with 6 they are
                            // 0 to 4.
                            if (key != KEY_DOWN_CODE && key != KEY_NUM8_CODE || saveCursor >= Math.min(savedSlotCount, 4)) {
                                break;
                            }
                            saveCursor++;
                            break;
                        }
                        if (saveCursor > 0) {
                            saveCursor--;
                        }
                        break;
                    }
                    input.saveRecord();
                    setPhase(7);
                    break;
                case 10:
                    if (key != KEY_FIRE_ALT_CODE && key != KEY_FIRE_CODE && key != KEY_SELECT_CODE) {
                        if (key == KEY_BACK_CODE) {
                            setPhase(useAltMenu ? 7 : 6);
                            break;
                        }
                        if (key != KEY_UP_CODE && key != KEY_NUM2_CODE) {
                            // loadCursor stays within 0 to savedSlotCount - 1.
                            if (key != KEY_DOWN_CODE && key != KEY_NUM8_CODE || loadCursor >= savedSlotCount - 1) {
                                break;
                            }
                            loadCursor++;
                            break;
                        }
                        if (loadCursor > 0) {
                            loadCursor--;
                        }
                        break;
                    }
                    if (savedSlotCount == 0) {
                        setPhase(useAltMenu ? 7 : 6);
                        break;
                    }
                    input.loadRecord();
                    break;
                case 11:
                    if (key != KEY_FIRE_CODE && key != KEY_FIRE_ALT_CODE && key != KEY_BACK_CODE && key != KEY_SELECT_CODE) {
                        if (key != KEY_UP_CODE && key != KEY_NUM2_CODE) {
                            // Scrolling down stops once lastVisibleRow reaches the last detail line,
                            // and scrolling up stops once firstVisibleRow is 0.
                            if (key != KEY_DOWN_CODE && key != KEY_NUM8_CODE || lastVisibleRow >= aboutLines.length - 1) {
                                break;
                            }
                            moveDown(aboutLines, textPageLines + 1);
                            break;
                        }
                        if (firstVisibleRow > 0) {
                            moveUp(aboutLines, textPageLines + 1);
                        }
                        break;
                    }
                    setPhase(useAltMenu ? 7 : 6);
                    break;
                case 12:
                    if (key != KEY_UP_CODE && key != KEY_NUM2_CODE) {
                        if (key != KEY_DOWN_CODE && key != KEY_NUM8_CODE) {
                            if (key != KEY_FIRE_CODE && key != KEY_FIRE_ALT_CODE && key != KEY_SELECT_CODE) {
                                if (key == KEY_BACK_CODE) {
                                    setPhase(useAltMenu ? 7 : 6);
                                }
                                break;
                            }
                            if (subMenuIndex == 0) {
                                setPhase(13);
                                break;
                            }
                            if (subMenuIndex == 1) {
                                setPhase(14);
                            }
                            break;
                        }
                        subMenuIndex++;
                        if (subMenuIndex == subMenuChoices.length) {
                            subMenuIndex = 0;
                        }
                        break;
                    }
                    subMenuIndex--;
                    if (subMenuIndex < 0) {
                        subMenuIndex = subMenuChoices.length - 1;
                    }
                    break;
                case 13:
                    if (key != KEY_FIRE_ALT_CODE && key != KEY_FIRE_CODE && key != KEY_SELECT_CODE && key != KEY_BACK_CODE) {
                        if (key != KEY_UP_CODE && key != KEY_NUM2_CODE && key != KEY_DOWN_CODE && key != KEY_NUM8_CODE) {
                            if (key != KEY_LEFT_CODE && key != KEY_NUM4_CODE) {
                                if (key != KEY_RIGHT_CODE && key != KEY_NUM6_CODE) {
                                    break;
                                }
                                // Volume moves in steps of 10 between 10 and 100. For example, 50
                                // becomes 60 on right, and 100 stays at 100.
                                if (volumeLevel < 100) {
                                    volumeLevel += 10;
                                }
                                if (volumeControl != null) {
                                    volumeControl.setLevel(volumeLevel);
                                }
                                break;
                            }
                            if (volumeLevel > 10) {
                                volumeLevel -= 10;
                            }
                            if (volumeControl != null) {
                                volumeControl.setLevel(volumeLevel);
                            }
                            break;
                        }
                        // Up or down toggles music, and applyMusicSetting starts or stops the
                        // player to match.
                        musicOn = !musicOn;
                        applyMusicSetting();
                        break;
                    }
                    setPhase(12);
                    break;
                case 14:
                    if (key != KEY_FIRE_ALT_CODE && key != KEY_FIRE_CODE && key != KEY_SELECT_CODE) {
                        if (key == KEY_BACK_CODE) {
                            setPhase(12);
                            break;
                        }
                        if (key != KEY_LEFT_CODE && key != KEY_NUM4_CODE) {
                            if (key != KEY_RIGHT_CODE && key != KEY_NUM6_CODE || pendingDelay >= 200) {
                                break;
                            }
                            // The pending delay moves in steps of 20 between 20 and 200. For
                            // example, 100 becomes 120 on right, and 200 stays at 200.
                            pendingDelay += 20;
                            break;
                        }
                        if (pendingDelay > 20) {
                            pendingDelay -= 20;
                        }
                        break;
                    }
                    // Confirm copies the pending delay into frameDelay. Back above leaves
                    // frameDelay unchanged.
                    frameDelay = pendingDelay;
                    setPhase(12);
                    break;
                case 16:
                    // Free play: directions only latch a held flag that managePlayAction reads
                    // each frame, confirm tries to trigger a script block, the alternate soft key
                    // opens the icon bar and back opens the in-game menu.
                    if (subState == 0) {
                        if (key != KEY_LEFT_CODE && key != KEY_NUM4_CODE) {
                            if (key != KEY_RIGHT_CODE && key != KEY_NUM6_CODE) {
                                if (key != KEY_UP_CODE && key != KEY_NUM2_CODE) {
                                    if (key != KEY_DOWN_CODE && key != KEY_NUM8_CODE) {
                                        if (key != KEY_FIRE_CODE && key != KEY_SELECT_CODE) {
                                            if (key == KEY_FIRE_ALT_CODE) {
                                                runEvent(20);
                                                break;
                                            }
                                            if (key == KEY_BACK_CODE) {
                                                setPhase(7);
                                            }
                                            break;
                                        }
                                        advanceScript();
                                        break;
                                    }
                                    if (!anyKeyHeld) {
                                        downHeld = true;
                                        anyKeyHeld = true;
                                    }
                                    break;
                                }
                                if (!anyKeyHeld) {
                                    upHeld = true;
                                    anyKeyHeld = true;
                                }
                                break;
                            }
                            if (!anyKeyHeld) {
                                rightHeld = true;
                                anyKeyHeld = true;
                            }
                            break;
                        }
                        if (!anyKeyHeld) {
                            leftHeld = true;
                            anyKeyHeld = true;
                        }
                        break;
                    }
                    // Every sub-state except the text and shop menu steps is routed to its list or
                    // battle handler as a command letter.
                    if (subState != 2 && subState != 3 && subState != 12 && subState != 16) {
                        if (subState == 21) {
                            handleBuyEquipKey(keyToChar(key));
                            break;
                        }
                        if (subState == 22) {
                            handleSellEquipKey(keyToChar(key));
                            break;
                        }
                        if (subState == 23) {
                            handleBuyDrugKey(keyToChar(key));
                            break;
                        }
                        if (subState == 24) {
                            handleSellStoneKey(keyToChar(key));
                            break;
                        }
                        if (subState == 13) {
                            if (fightSubState == 0) {
                                // The command bar takes keys only while bothButtonsDown holds.
                                // Keys pressed at other times are dropped.
                                if (bothButtonsDown()) {
                                    handleCommandBarKey(keyToChar(key));
                                }
                                break;
                            }
                            if (fightSubState == 2) {
                                handleGestListKey(keyToChar(key), "Fight");
                                break;
                            }
                            if (fightSubState == 3) {
                                handleEquipListKey(keyToChar(key), "Fight");
                                break;
                            }
                            if (fightSubState == 4) {
                                handleDrugListKey(keyToChar(key), "Fight");
                                break;
                            }
                            if (fightSubState == 5) {
                                if (cursorCol == 0) {
                                    handleSkillKey(keyToChar(key), "Fight");
                                    break;
                                }
                                if (cursorCol == 2 && (key == KEY_FIRE_CODE || key == KEY_FIRE_ALT_CODE || key == KEY_BACK_CODE
                                        || key == KEY_SELECT_CODE)) {
                                    setPageIndex(0);
                                }
                                break;
                            }
                            if (fightSubState == 6) {
                                if (cursorCol == 0) {
                                    onActionKey(keyToChar(key));
                                    break;
                                }
                                if (cursorCol == 2) {
                                    onAltActionKey(keyToChar(key));
                                }
                                break;
                            }
                            if (fightSubState == 7 && (key == KEY_FIRE_CODE || key == KEY_FIRE_ALT_CODE || key == KEY_BACK_CODE
                                    || key == KEY_SELECT_CODE)) {
                                // Confirm on the rewards page returns to the running turn
                                // directly. onBattleAction is not called, so no attack step is
                                // started.
                                fightSubState = 1;
                            }
                            break;
                        }
                        if (subState == 20) {
                            if (actionState == 0) {
                                handleIconBarKey(keyToChar(key));
                                break;
                            }
                            if (actionState != 1 && actionState != 7) {
                                if (actionState == 2) {
                                    handleGestListKey(keyToChar(key), "Watch");
                                    break;
                                }
                                if (actionState == 3) {
                                    handleEquipListKey(keyToChar(key), "Watch");
                                    break;
                                }
                                if (actionState == 4) {
                                    // On the item page, left and right always switch tabs. Other
                                    // keys go to the current tab's handler.
                                    if (key != KEY_LEFT_CODE && key != KEY_NUM4_CODE) {
                                        if (key != KEY_RIGHT_CODE && key != KEY_NUM6_CODE) {
                                            if (activeTab == 0) {
                                                handleBookTabKey(keyToChar(key));
                                                break;
                                            }
                                            if (activeTab == 1) {
                                                handleDrugListKey(keyToChar(key), "Watch");
                                                break;
                                            }
                                            if (activeTab == 2) {
                                                handleStoneTabKey(keyToChar(key));
                                                break;
                                            }
                                            if (activeTab == 3) {
                                                handleOtherPropTabKey(keyToChar(key));
                                            }
                                            break;
                                        }
                                        handleTabKey('R');
                                        break;
                                    }
                                    handleTabKey('L');
                                    break;
                                }
                                if (actionState == 6) {
                                    handleMapKey(keyToChar(key));
                                    break;
                                }
                                if (actionState == 5) {
                                    if (cursorCol == 0) {
                                        handleSkillKey(keyToChar(key), "Watch");
                                        break;
                                    }
                                    if (cursorCol == 2 && (key == KEY_FIRE_CODE || key == KEY_FIRE_ALT_CODE || key == KEY_BACK_CODE
                                            || key == KEY_SELECT_CODE)) {
                                        setPageIndex(0);
                                    }
                                }
                                break;
                            }
                            if (key != KEY_FIRE_ALT_CODE && key != KEY_FIRE_CODE && key != KEY_SELECT_CODE && key != KEY_BACK_CODE) {
                                break;
                            }
                            // The status and log pages take no other input. Confirm or back
                            // returns to the bar.
                            actionState = 0;
                        }
                        break;
                    }
                    // Text and shop menu steps: confirm advances the script, up and down page the
                    // text or move the menu cursor.
                    if (key != KEY_FIRE_CODE && key != KEY_SELECT_CODE) {
                        if (key != KEY_UP_CODE && key != KEY_NUM2_CODE) {
                            if (key != KEY_DOWN_CODE && key != KEY_NUM8_CODE) {
                                break;
                            }
                            moveForward();
                            break;
                        }
                        moveBackward();
                        break;
                    }
                    advanceScript();
                    break;
                case 17:
                    if (key != KEY_FIRE_CODE && key != KEY_FIRE_ALT_CODE && key != KEY_BACK_CODE && key != KEY_UP_CODE
                            && key != KEY_DOWN_CODE && key != KEY_LEFT_CODE && key != KEY_RIGHT_CODE
                            && (key < KEY_ZERO_CODE || key > KEY_NINE_CODE) && key != KEY_STAR && key != KEY_HASH_CODE) {
                        break;
                    }
                    // Any listed key on the ending screen returns to the main menu.
                    setPhase(6);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            lastError = "keyPressed";
            e.printStackTrace();
        }
    }

    public void keyReleased(int key) {
        if (pendingMessage.equals("seM608")) {
            key = keyToNumber(key);
        }
        // Releasing any direction clears all four direction flags, so releasing one key while
        // holding another stops movement until a key is pressed again. The fire and select
        // releases each clear only their own flag.
        if (key == KEY_LEFT_CODE || key == KEY_NUM4_CODE) {
            downHeld = false;
            upHeld = false;
            rightHeld = false;
            leftHeld = false;
            anyKeyHeld = false;
        } else if (key == KEY_RIGHT_CODE || key == KEY_NUM6_CODE) {
            downHeld = false;
            upHeld = false;
            rightHeld = false;
            leftHeld = false;
            anyKeyHeld = false;
        } else if (key == KEY_UP_CODE || key == KEY_NUM2_CODE) {
            downHeld = false;
            upHeld = false;
            rightHeld = false;
            leftHeld = false;
            anyKeyHeld = false;
        } else if (key == KEY_DOWN_CODE || key == KEY_NUM8_CODE) {
            downHeld = false;
            upHeld = false;
            rightHeld = false;
            leftHeld = false;
            anyKeyHeld = false;
        } else if (key == KEY_FIRE_CODE) {
            fireHeld = false;
        } else if (key == KEY_SELECT_CODE) {
            selectHeld = false;
        }
    }

    // 0 up, 1 down, 2 left, 3 right, -1 none
    public int getHeldDirection() {
        int direction = -1;
        // Checked in the order up, down, left, right, so the first one held wins.
        if (upHeld || upLocked) {
            direction = 0;
        } else if (downHeld || downLocked) {
            direction = 1;
        } else if (leftHeld || leftLocked) {
            direction = 2;
        } else if (rightHeld || rightLocked) {
            direction = 3;
        }
        return direction;
    }

    public void managePlayAction() {
        try {
            // In STATE_INIT the player turns when the held direction differs from its facing, and
            // only otherwise advances. A new direction therefore costs one call before any
            // movement.
            switch (player.phase) {
                case RoleAI.STATE_INIT:
                    if (anyKeyHeld) {
                        int direction = getHeldDirection();
                        if (direction != player.dir) {
                            roleAI.changeDirection(player, direction);
                        } else {
                            roleAI.tickState(player);
                        }
                    }
                    break;
                case RoleAI.STATE_TURN:
                    // STATE_TURN ends as soon as the key for the current facing is neither held nor
                    // locked. Holding a different direction also ends it, because the facing key
                    // is then not held.
                    if (player.dir == 0 && !upHeld && !upLocked) {
                        roleAI.onStateEnd(player);
                    } else if (player.dir == 1 && !downHeld && !downLocked) {
                        roleAI.onStateEnd(player);
                    } else if (player.dir == 2 && !leftHeld && !leftLocked) {
                        roleAI.onStateEnd(player);
                    } else if (player.dir == 3 && !rightHeld && !rightLocked) {
                        roleAI.onStateEnd(player);
                    } else if (anyKeyHeld) {
                        roleAI.tickState(player);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            lastError = "managerXiaoPlayAction";
        }
    }

    public void manageFightAction() {
        try {
            // Steps the hero each battle frame according to its phase. Phases not listed are left
            // alone.
            switch (activeUnit.phase) {
                case FightManager.STATE_IDLE2:
                    // Each animation state ends when its counter equals the length of its frame
                    // array, and the unit is then passed to updateState. Otherwise it advances one
                    // step. The test is for equality, so a counter that steps past the length
                    // never ends the state.
                    if (activeUnit.seqIndex == activeUnit.loopFrames.length) {
                        fightManager.updateState(activeUnit);
                    } else {
                        fightManager.stepSequence(activeUnit);
                    }
                    break;
                case FightManager.STATE_DEFEND:
                    if (activeUnit.waitTick == activeUnit.loopFrames.length) {
                        fightManager.updateState(activeUnit);
                    } else {
                        fightManager.stepAnim(activeUnit);
                    }
                    break;
                case FightManager.STATE_ATTACK:
                    if (activeUnit.attackStep == activeUnit.attackFrames[0].length) {
                        fightManager.updateState(activeUnit);
                    } else {
                        fightManager.stepAttack(activeUnit);
                    }
                    break;
                case FightManager.STATE_HURT:
                    if (activeUnit.hurtStep == activeUnit.hurtFrames.length) {
                        fightManager.updateState(activeUnit);
                    } else {
                        fightManager.stepHurt(activeUnit);
                    }
                    break;
                case FightManager.STATE_DYING:
                    // These two states end after a fixed number of ticks instead of a frame array:
                    // 24 for STATE_DYING and 18 for STATE_FLEE.
                    if (activeUnit.blinkTick == 24) {
                        fightManager.updateState(activeUnit);
                    } else {
                        fightManager.stepDying(activeUnit);
                    }
                    break;
                case FightManager.STATE_FLEE:
                    if (activeUnit.fleeTick == 18) {
                        fightManager.updateState(activeUnit);
                    } else {
                        fightManager.stepFlee(activeUnit);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            lastError = "managerXiaoFightAction";
        }
    }

    public char laneForUnit(int unitCount, int unitIndex) {
        // unitCount 1 accepts unitIndex 0 only, unitCount 2 accepts indexes 0 and 1, and unitCount 3
        // accepts indexes 0 to 2. Any other pair returns 'M'. For example, unitCount 3 with unitIndex
        // 2 gives 'B', but unitCount 2 with unitIndex 2 gives 'M'.
        int code = 'M';
        if (unitCount == 1) {
            code = 'M';
        } else if (unitCount == 2) {
            if (unitIndex == 0) {
                code = 'M';
            } else if (unitIndex == 1) {
                code = 'T';
            }
        } else if (unitCount == 3) {
            if (unitIndex == 0) {
                code = 'M';
            } else if (unitIndex == 1) {
                code = 'T';
            } else if (unitIndex == 2) {
                code = 'B';
            }
        }
        return (char) code;
    }

    public int laneYForUnit(int unitCount, int unitIndex) {
        // Follows the same table as laneForUnit: indexes 0, 1 and 2 give stageY, stageTopY
        // and stageBottomY. Pairs outside the table give 0.
        int value = 0;
        // A single enemy stands on the middle lane.
        if (unitCount == 1) {
            value = stageY;
        } else if (unitCount == 2) {
            if (unitIndex == 0) {
                value = stageY;
            } else if (unitIndex == 1) {
                value = stageTopY;
            }
        } else if (unitCount == 3) {
            if (unitIndex == 0) {
                value = stageY;
            } else if (unitIndex == 1) {
                value = stageTopY;
            } else if (unitIndex == 2) {
                value = stageBottomY;
            }
        }
        return value;
    }

    public int scaleForScreen(int value) {
        // Scales a 240-wide value to the current width. For example, 30 becomes 20 at 128, 22 at
        // 176, 24 at 208 and stays 30 at 240. Other widths give 0.
        int result = 0;
        if (screenWidth == 128) {
            result = (value * 2) / 3;
        } else if (screenWidth == 176) {
            result = (value * 3) / 4;
        } else if (screenWidth == 208) {
            result = (value * 4) / 5;
        } else if (screenWidth == 240) {
            result = value;
        }
        return result;
    }

    // moves the target to another unit that is in STATE_RUN
    public void switchTarget() {
        // Opponents sit in fightUnits[1..count], with count taken from the current FightAction, so
        // fightUnits[0] is never chosen here. A unit can become the target only in STATE_RUN. If no
        // other unit is in that state, targetUnit stays as it was, and counts other than 2 or 3
        // also leave it unchanged.
        int count = ((FightAction) currentAction).units.length;
        if (count == 2) {
            if (targetUnit == fightUnits[1]) {
                if (fightUnits[2].phase == FightManager.STATE_RUN) {
                    targetUnit = fightUnits[2];
                }
            } else if (targetUnit == fightUnits[2]) {
                if (fightUnits[1].phase == FightManager.STATE_RUN) {
                    targetUnit = fightUnits[1];
                }
            }
        } else if (count == 3) {
            if (targetUnit == fightUnits[1]) {
                if (fightUnits[3].phase == FightManager.STATE_RUN) {
                    targetUnit = fightUnits[3];
                } else if (fightUnits[2].phase == FightManager.STATE_RUN) {
                    targetUnit = fightUnits[2];
                }
            } else if (targetUnit == fightUnits[2]) {
                if (fightUnits[1].phase == FightManager.STATE_RUN) {
                    targetUnit = fightUnits[1];
                } else if (fightUnits[3].phase == FightManager.STATE_RUN) {
                    targetUnit = fightUnits[3];
                }
            } else if (targetUnit == fightUnits[3]) {
                if (fightUnits[2].phase == FightManager.STATE_RUN) {
                    targetUnit = fightUnits[2];
                } else if (fightUnits[1].phase == FightManager.STATE_RUN) {
                    targetUnit = fightUnits[1];
                }
            }
        }
    }

    public boolean allUnitsDone() {
        // True when every opponent from index 1 to the unit count is dead. A battle with no units
        // counts as done.
        boolean allSet = true;
        int count = ((FightAction) currentAction).units.length;
        for (int i = 0; i < count; i++) {
            if (fightUnits[i + 1].phase != FightManager.STATE_DEAD) {
                allSet = false;
                break;
            }
        }
        return allSet;
    }

    public int countReadyUnits() {
        int count = 0;
        int total = ((FightAction) currentAction).units.length;
        for (int i = 0; i < total; i++) {
            // The current target is excluded, so this counts only the units that could be switched
            // to: in STATE_RUN and not yet marked acted.
            if (fightUnits[i + 1] != targetUnit && fightUnits[i + 1].phase == FightManager.STATE_RUN && !fightUnits[i + 1].acted) {
                count++;
            }
        }
        return count;
    }

    public void clearUnitFlags() {
        // Opponents' acted flags are cleared, so each one can be counted as ready again in the
        // next round.
        int count = ((FightAction) currentAction).units.length;
        for (int i = 0; i < count; i++) {
            fightUnits[i + 1].acted = false;
        }
    }

    public boolean canSwitchUnit() {
        // Switching needs at least one other ready unit and an active unit outside STATE_DEAD and
        // outside STATE_DYING and STATE_FLEE, which manageFightAction ends after fixed tick counts.
        if (countReadyUnits() > 0 && activeUnit.phase != FightManager.STATE_DEAD && activeUnit.phase != FightManager.STATE_FLEE && activeUnit.phase != FightManager.STATE_DYING) {
            return true;
        }
        return false;
    }


    /**
     * 战斗流程处理
     */
    public void updateBattleTurn() {
        // Runs each frame of a turn once bothButtonsDown holds. A dead hero opens the defeat page.
        // A dead target either finishes the flee sequence, gives its rewards once, or moves to the
        // next opponent or ends the battle.
        if (activeUnit.phase == FightManager.STATE_DEAD && bothButtonsDown()) {
            onBattleAction(6);
        } else if (targetUnit.phase == FightManager.STATE_DEAD && bothButtonsDown()) {
            if (activeUnit.phase == FightManager.STATE_FLEE) {
                // Action 7 is sent only on frame 18 of STATE_FLEE.
                if (activeUnit.fleeTick == 18) {
                    onBattleAction(7);
                }
            } else if (!targetUnit.rewarded) {
                // rewarded keeps a target from paying out twice on the frames that follow its
                // death.
                targetUnit.rewarded = true;
                levelUpPending = false;
                //加人物属性和经验
                int roleIndex = getLocation(fightNames, targetUnit.name);
                // Columns 8 and 9 of the role's fightStats row are the experience and coin gains. drawStats
                // reads the same columns to display them, so both places must change together.
                short expBonus = fightStats[roleIndex][8];
                short coinBonus = fightStats[roleIndex][9];
                experience += expBonus;
                coins += coinBonus;
                // Experience is capped at maxExperience, while coins have no cap.
                if (experience > maxExperience) {
                    experience = maxExperience;
                }
                // For example, 150 experience gives level 10 + 50 / 20 = 12, so a hero at level 11
                // goes up one level.
                int levelExp = getLevelForExperience();
                if (levelExp > level) {
                    level = levelExp;
                    //升级后解锁达到等级要求的任务
                    for (int row = 0; row < gestCount; row++) {
                        // A flag of 2 becomes 1 once level reaches gestStats[itemIndex][1]. For
                        // example, a requirement of 5 unlocks when level rises to 5, and rows
                        // already at 1 are left untouched.
                        if (ownedGests[row][1] == 2) {
                            int itemIndex = ownedGests[row][0];
                            if (gestStats[itemIndex][1] <= level) {
                                ownedGests[row][1] = 1;
                            }
                        }
                    }
                    levelUpPending = true;
                }
                // With a level-up fightManager handles it; otherwise action 7 follows at once.
                if (levelUpPending) {
                    fightManager.stepFlee(activeUnit);
                } else {
                    onBattleAction(7);
                }
            } else {
                // After the rewards, the turn moves to another ready opponent if there is one.
                // Once all are dead, music is restored, the fight units are released and the
                // script continues.
                if (canSwitchUnit()) {
                    switchTarget();
                    fightManager.stepSequence(activeUnit);
                } else if (allUnitsDone()) {
                    // When music was on before the fight, it is switched back on as the battle
                    // finishes.
                    if (musicBeforeFight) {
                        musicOn = true;
                        applyMusicSetting();
                    }
                    sceneHandler.releaseFightUnits();
                    advanceAction();
                }
            }
        } else if (activeUnit.phase == FightManager.STATE_IDLE2 && bothButtonsDown()) {
            // When the hero is back in STATE_IDLE2, the round is over: acted flags reset and the
            // command bar returns.
            clearUnitFlags();
            onBattleAction(0);
        }
    }

    //-------------------------------------------------------
    //绘制画面
    public void paint(Graphics graphics) {
        try {
            // The clip, font and colour are reset at the start of every frame, since the screen
            // methods change them.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setFont(font);
            graphics.setColor(textColor);
            switch (screenState) {
                case 0:
                    drawCenteredImage(graphics, telecomLogoImage);
                    break;
                case 1:
                    drawCenteredImage(graphics, spLogoImage);
                    break;
                case 2:
                    drawCenteredImage(graphics, thirdLogoImage);
                    break;
                case 3:
                    drawIntro(graphics);
                    break;
                case 4:
                    drawCoverScreen(graphics);
                    break;
                case 5:
                    // One loading stage runs per frame after the bar is drawn, so the bar moves
                    // between stages.
                    drawLoadingBar(graphics);
                    loadResources();
                    break;
                case 6:
                    drawGridMenu(graphics);
                    break;
                case 7:
                    drawGridMenuAlt(graphics);
                    break;
                case 8:
                    paintListScreen(graphics);
                    break;
                case 9:
                    drawSaveScreen(graphics);
                    break;
                case 10:
                    drawLoadingScreen(graphics);
                    break;
                case 11:
                    drawAboutScreen(graphics);
                    break;
                case 12:
                    paintChoiceScreen(graphics);
                    break;
                case 13:
                    paintSettingsScreen(graphics);
                    break;
                case 14:
                    drawFrameDelayScreen(graphics);
                    break;
                case 15:
                    // Mission setup advances one step per frame before the bar is drawn.
                    sceneHandler.stepMissionInit();
                    drawLoadingBar(graphics);
                    break;
                case 16:
                    if (subState == 1) {
                        drawLoadingBar(graphics);
                        sceneHandler.stepSceneInit(currentMission);
                    } else if (subState == 0) {
                        // Free play looks for a block with markers disallowed, so a block with a
                        // marker waits for a confirm press. A triggered block is dispatched and
                        // the frame ends without drawing.
                        if (currentScript == null) {
                            currentScript = findTriggeredBlock(false);
                        }
                        if (currentScript != null) {
                            this.currentAction = currentScript.actions[0];
                            actionIndex = 0;
                            dispatchAction();
                            return;
                        } else {
                            if (player != null) {
                                managePlayAction();
                                updateCamera();
                                updateCameraPixels();
                            }
                            drawScene(graphics);
                            if (player != null) {
                                graphics.setColor(0x000000);
                                graphics.fillRect(4, 4, 15, 15);
                                // The portrait is the top-left 15 by 15 of the player's image,
                                // mirrored through transform 2 (Sprite.TRANS_MIRROR), inside a
                                // white frame.
                                graphics.drawRegion(player.image, 0, 0, 15, 15, 2, 4, 4, anchorFlags);
                                graphics.setColor(0xffffff);
                                graphics.drawRect(4, 4, 15, 15);
                                //画进度条
                                graphics.setColor(0x000000);
                                graphics.fillRect(20, 16, 40, 3);
                                int capacity = getMaxHp();
                                // The fill length is hp scaled to the 40-pixel bar; for
                                // example, 30 of 120 gives 10 pixels. If getMaxHp returns 0, an
                                // ArithmeticException is thrown and caught below.
                                int barWidth = hp * 40 / capacity;
                                graphics.setColor(0xff0000);
                                graphics.fillRect(20, 16, barWidth, 3);
                                graphics.setColor(0xffffff);
                                graphics.drawRect(19, 15, 40, 4);
                                // Coins are drawn from x 25 rightward.
                                drawNumber(graphics, digitImage, DIGIT_WIDTH, DIGIT_HEIGHT, coins, 25, 4, 'R');
                            }
                            //画游标
                            if (touchButtons) {
                                // touchMenuImage holds two 25x13 frames stacked vertically. The top
                                // frame marks (firstX, firstY) and the bottom one marks
                                // (secondX, secondY).
                                graphics.drawRegion(touchMenuImage, 0, 0, 25, 13, 0, firstX + 12,
                                        firstY + 8, anchorFlags);
                                graphics.drawRegion(touchMenuImage, 0, 13, 25, 13, 0, secondX + 12,
                                        secondY + 8, anchorFlags);
                            }
                        }
                    } else if (subState == 2) {
                        drawScene(graphics);
                        drawTalkBox(graphics);
                    } else if (subState == 3) {
                        drawScene(graphics);
                        drawTipBox(graphics);
                    } else if (subState == 4) {
                        updateCamera();
                        updateCameraPixels();
                        drawScene(graphics);
                        // Walking draws the frame first and then moves the player one step.
                        walkToTarget();
                    } else if (subState == 5) {
                        drawScene(graphics);
                        advanceAction();
                    } else if (subState == 6) {
                        updateCameraPixels();
                        drawScene(graphics);
                        stepCameraToTarget();
                    } else if (subState == 7) {
                        // The first frame only paints the scene. From the next frame on, the
                        // SleepAction duration is applied and the script advances.
                        if (!sleepStarted) {
                            drawScene(graphics);
                            sleepStarted = true;
                        } else {
                            // duration is slept on the game thread itself, so no frames are
                            // painted while it lasts.
                            sleep(((SleepAction) this.currentAction).duration);
                            advanceAction();
                        }
                    } else if (subState == 8 || subState == 9 || subState == 17 || subState == 18) {
                        drawScene(graphics);
                        advanceAction();
                    } else if (subState == 10) {
                        sceneHandler.resetMap();
                        sceneHandler.finishMission();
                        clearAction();
                        // Finishing the last level resets progress and shows the ending. Any other
                        // level moves on to the next through mission loading.
                        if (sequenceIndex == levelNames.length - 1) {
                            sequenceIndex = 0;
                            resetStats();
                            //开始结局画面流程
                            setPhase(17);
                        } else {
                            sequenceIndex++;
                            //进入新关卡加载
                            setPhase(15);
                        }
                    } else if (subState == 11) {
                        drawScene(graphics);
                        advanceAction();
                    } else if (subState == 12) {
                        drawThemedList(graphics);
                    } else if (subState == 14) {
                        SwitchAction switchAction = (SwitchAction) this.currentAction;
                        // Switching missions keeps the old one in previousMission, closes the map
                        // and rebuilds the scene for the named mission through event 1.
                        sceneHandler.resetMap();
                        previousMission = currentMission;
                        currentMission = data.getMission(switchAction.name);
                        clearAction();
                        runEvent(1);
                    } else if (subState == 15) {
                        drawScene(graphics);
                        advanceAction();
                    } else if (subState == 16) {
                        drawScene(graphics);
                        drawShopMenu(graphics);
                    } else if (subState == 19) {
                        drawScene(graphics);
                        advanceAction();
                    } else if (subState == 23) {
                        drawScene(graphics);
                        drawStoreBuyList(graphics);
                    } else if (subState == 24) {
                        drawScene(graphics);
                        drawStoreSellList(graphics);
                    } else if (subState == 21) {
                        drawScene(graphics);
                        drawForgerBuyList(graphics);
                    } else if (subState == 22) {
                        drawScene(graphics);
                        drawForgerSellList(graphics);
                    } else if (subState == 13) {
                        // The hero's animation is stepped before drawing, and the page overlay for
                        // fightSubState is drawn on top of the battle.
                        manageFightAction();
                        drawBattleFrame(graphics);
                        if (fightSubState == 0) {
                            // animFrame cycles 0 to 9. drawCommandBar shifts its arrows at 3,
                            // while the icon bar uses 5.
                            animFrame++;
                            if (animFrame >= 10) {
                                animFrame = 0;
                            }
                        } else if (fightSubState == 1) {
                            updateBattleTurn();
                        } else if (fightSubState == 2) {
                            drawGestList(graphics);
                        } else if (fightSubState == 3) {
                            paintWatchEquip(graphics);
                        } else if (fightSubState == 4) {
                            paintDrugList(graphics);
                        } else if (fightSubState == 5) {
                            if (cursorCol == 0) {
                                paintItemList(graphics);
                            } else if (cursorCol == 1) {
                                drawSendingMessage(graphics);
                            } else if (cursorCol == 2) {
                                drawMessageBox(graphics);
                            }
                        } else if (fightSubState == 6) {
                            if (cursorCol == 0) {
                                drawItemList(graphics);
                            } else if (cursorCol == 1) {
                                drawSendingMessage(graphics);
                            } else if (cursorCol == 2) {
                                drawMessageBox(graphics);
                            }
                        } else if (fightSubState == 7) {
                            drawStats(graphics);
                        }
                    } else if (subState == 20) {
                        drawScene(graphics);
                        drawIconBar(graphics);
                        if (actionState == 0) {
                            animFrame++;
                            if (animFrame >= 10) {
                                animFrame = 0;
                            }
                            if (touchButtons) {
                                drawSprite(graphics, 23, screenWidth - 40, 8);
                            }
                        } else if (actionState == 1) {
                            paintStatus(graphics);
                        } else if (actionState == 7) {
                            paintLog(graphics);
                        } else if (actionState == 2) {
                            drawGestList(graphics);
                        } else if (actionState == 3) {
                            paintWatchEquip(graphics);
                        } else if (actionState == 4) {
                            drawItemDetail(graphics);
                        } else if (actionState == 6) {
                            drawMapScreen(graphics);
                        } else if (actionState == 5) {
                            if (cursorCol == 0) {
                                paintItemList(graphics);
                            } else if (cursorCol == 1) {
                                drawSendingMessage(graphics);
                            } else if (cursorCol == 2) {
                                drawMessageBox(graphics);
                            }
                        }
                    }
                    break;
                case 17:
                    paintTitleScreen(graphics);
                    break;
            }
            // lastError is drawn last, over every screen.
            graphics.setColor(0xff0000);
            graphics.drawString(lastError, 10, 20, anchorFlags);
        } catch (Exception ex) {
            ex.printStackTrace();
            lastError = "paint";
        }
    }

    /**
     * 绘制提示面板：多行或单行文字及两侧图标
     */
    public void drawItemList(Graphics graphics) {
        // The two corner glyphs come from the menu sprite sheet through drawSpriteCell, not from
        // spriteImage.
        drawPanel(graphics);
        graphics.setColor(textColor);
        if (useListText) {
            drawStrings(graphics, optionLabels, 0, optionLabels.length - 1, 3, 3, 0);
        } else {
            graphics.drawString(singleText, 3, 3, anchorFlags);
        }
        drawSpriteCell(graphics, 41, 5, screenHeight - 18);
        drawSpriteCell(graphics, 42, screenWidth - 5 - 13, screenHeight - 18);
    }

    /**
     * 绘制升级界面
     */
    public void drawStats(Graphics graphics) {
        // levelUpLabel and the new level are shown only when this battle raised the level.
        paintHeader(graphics);
        // These are the same fightStats columns that updateBattleTurn added, so the panel shows
        // exactly the gains applied.
        int roleIndex = getLocation(fightNames, targetUnit.name);
        short expBonus = fightStats[roleIndex][8];
        short coinBonus = fightStats[roleIndex][9];
        graphics.setColor(textColor);
        graphics.drawString(moneyLabel + "+" + coinBonus, panelX + 10, panelY + 10, anchorFlags);
        graphics.drawString(expLabel + "+" + expBonus, panelX + 10, panelY + 10 + (fontHeight + 3),
                anchorFlags);
        if (levelUpPending) {
            graphics.drawString(levelUpLabel + "升到" + level, panelX + 10,
                    panelY + 10 + (fontHeight + 3) * 2, anchorFlags);
        }
    }

    /**
     * 显示发送中提示
     */
    public void drawSendingMessage(Graphics graphics) {
        // The notice uses a fixed string and the full-screen panel.
        drawPanel(graphics);
        graphics.setColor(textColor);
        graphics.drawString("正在发送，请稍等...", 10, 10, anchorFlags);
    }

    /**
     * Fills the whole screen with the panel background that the full-screen notices draw on.
     */
    public void drawPanel(Graphics graphics) {
        fillPanel(graphics, bgColor, gradientColors, 0, 0, screenWidth, screenHeight);
    }

    public void drawMessageBox(Graphics graphics) {
        // buyMessageLines is filled by onBuyResult, which must run before this page is shown.
        drawPanel(graphics);
        graphics.setColor(textColor);
        drawStrings(graphics, buyMessageLines, 0, buyMessageLines.length - 1, 10, 10, 0);
        drawSprite(graphics, 23, screenWidth - 5 - 25, screenHeight - 18);
    }

    /**
     * 主角到达目标位置后转向并执行下一动作，
     * 否则继续移动
     */
    public void walkToTarget() {
        // Arrival is tested by exact equality. alignDown and randomAligned put targets a whole
        // number of steps from the player's position, so the step-sized moves can land on them.
        if (player.x == targetX && player.y == targetY) {
            roleAI.onStateEnd(player);
            AwardAction award = (AwardAction) this.currentAction;
            if (player.dir != award.direction) {
                roleAI.changeDirection(player, award.direction);
            }
            advanceAction();
        } else if (player.x == waypointX && player.y == waypointY) {
            pickNextWaypoint();
        } else {
            stepTowardWaypoint();
        }
    }

    /**
     * 镜头逐格移动到目标位置
     */
    public void stepCameraToTarget() {
        // The camera reaches its column first, then its row, one step per frame. When it gets
        // there, the targets reset to -1 and the script moves on.
        if (cameraCol == cameraTargetCol && cameraRow == cameraTargetRow) {
            cameraTargetCol = -1;
            cameraTargetRow = -1;
            advanceAction();
        } else if (cameraCol == cameraTargetCol) {
            if (cameraRow < cameraTargetRow) {
                cameraRow++;
            } else if (cameraRow > cameraTargetRow) {
                cameraRow--;
            }
        } else if (cameraCol < cameraTargetCol) {
            cameraCol++;
        } else if (cameraCol > cameraTargetCol) {
            cameraCol--;
        }
    }

    public void drawScene(Graphics graphics) {
        // All objects are updated from the last down to 0 before the order is rebuilt and the
        // layers are drawn.
        for (int index = objectListCount - 1; index >= 0; index--) {
            objects[index].owner.update(objects[index]);
        }
        sortPlay();
        if (useBuffer) {
            drawMapTiles(bufferGraphics);
            drawPlayShadows(bufferGraphics);
            drawPlayObjects(bufferGraphics);
            graphics.drawImage(bufferImage, 0, 0, anchorFlags);
        } else {
            drawMapTiles(graphics);
            drawPlayShadows(graphics);
            drawPlayObjects(graphics);
        }
    }

    /**
     * 画砖
     */
    public void drawMapTiles(Graphics graphics) {
        try {
            Graphics target;
            if (useBuffer) {
                target = graphics;
            } else {
                target = screenGraphics;
            }
            // Visible tile columns and rows, clipped to the map, plus the pixel offset of the
            // camera inside the first tile.
            int startCol = cameraPixelX / tilePixels;
            int endCol = (cameraPixelX + screenWidth) / tilePixels;
            if (endCol > mapCols - 1) {
                endCol = mapCols - 1;
            }
            int startRow = cameraPixelY / tilePixels;
            int endRow = (cameraPixelY + screenHeight) / tilePixels;
            if (endRow > mapRows - 1) {
                endRow = mapRows - 1;
            }
            int offsetX = cameraPixelX - startCol * tilePixels;
            int offsetY = cameraPixelY - startRow * tilePixels;
            // A full repaint draws every visible tile into mapBuffer through screenGraphics and
            // copies the buffer to the target.
            if (drawnTileX == -99) {
                if (this.bitGrid != null) {
                    for (int row = startRow; row <= endRow; row++) {
                        for (int col = startCol; col <= endCol; col++) {
                            byte cell = this.bitGrid[row][col];
                            if (cell >= 0) {
                                int index = cell * 3;
                                screenGraphics.drawRegion(tileSheet, tileOffsets[index + 1],
                                        tileOffsets[index + 2], tilePixels, tilePixels, 0,
                                        (col - startCol) * tilePixels - offsetX,
                                        (row - startRow) * tilePixels - offsetY, anchorFlags);
                            }
                        }
                    }
                }
                graphics.drawImage(mapBuffer, 0, 0, anchorFlags);
            } else {
                // An unchanged camera reuses the buffer as is.
                if (drawnTileX == offsetX && drawnTileY == offsetY) {
                    graphics.drawImage(mapBuffer, 0, 0, anchorFlags);
                } else if (drawnTileY == offsetY) {
                    // Horizontal movement only: existing pixels are shifted by the distance moved,
                    // and only the newly exposed strip is painted. Moving right fills the rest of
                    // the previous last column and then any whole new columns. Moving left fills
                    // from the left edge.
                    if (drawnStartX <= startCol
                            && (drawnStartX != startCol || drawnTileX <= offsetX)) {
                        if (drawnStartX < startCol || (drawnStartX == startCol && drawnTileX < offsetX)) {
                            int shift =
                                    (startCol - drawnStartX) * tilePixels + (offsetX - drawnTileX);
                            if (useBuffer) {
                                target.drawImage(mapBuffer, -shift, 0, anchorFlags);
                            } else {
                                target.copyArea(shift, 0, screenWidth - shift, screenHeight, 0, 0, anchorFlags);
                            }
                            int stripWidth =
                                    (drawnEndX - drawnStartX + 1) * tilePixels - drawnTileX - screenWidth;
                            if (drawnEndX <= endCol) {
                                for (int row = startRow; row <= endRow; row++) {
                                    byte cell = this.bitGrid[row][drawnEndX];
                                    if (cell >= 0) {
                                        int index = cell * 3;
                                        target.drawRegion(tileSheet,
                                                tileOffsets[index + 1] + (tilePixels - stripWidth),
                                                tileOffsets[index + 2], stripWidth, tilePixels, 0,
                                                screenWidth - shift,
                                                (row - startRow) * tilePixels - offsetY,
                                                anchorFlags);
                                    }
                                }
                            }
                            if (drawnEndX < endCol) {
                                for (int col = drawnEndX + 1; col <= endCol; col++) {
                                    for (int row = startRow; row <= endRow; row++) {
                                        byte cell = this.bitGrid[row][col];
                                        if (cell >= 0) {
                                            int index = cell * 3;
                                            target.drawRegion(tileSheet, tileOffsets[index + 1],
                                                    tileOffsets[index + 2], tilePixels, tilePixels, 0,
                                                    screenWidth - shift + stripWidth
                                                            + (col - drawnEndX - 1) * tilePixels,
                                                    (row - startRow) * tilePixels - offsetY,
                                                    anchorFlags);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        int shift =
                                (drawnStartX - startCol) * tilePixels + (drawnTileX - offsetX);
                        if (useBuffer) {
                            target.drawImage(mapBuffer, shift, 0, anchorFlags);
                        } else {
                            target.copyArea(0, 0, screenWidth - shift, screenHeight, shift, 0, anchorFlags);
                        }
                        if (drawnStartX >= startCol) {
                            for (int row = startRow; row <= endRow; row++) {
                                byte cell = this.bitGrid[row][drawnStartX];
                                if (cell >= 0) {
                                    int index = cell * 3;
                                    target.drawRegion(tileSheet, tileOffsets[index + 1],
                                            tileOffsets[index + 2], drawnTileX, tilePixels, 0,
                                            shift - drawnTileX,
                                            (row - startRow) * tilePixels - offsetY, anchorFlags);
                                }
                            }
                        }
                        if (drawnStartX > startCol) {
                            for (int col = startCol; col <= drawnStartX - 1; col++) {
                                for (int row = startRow; row <= endRow; row++) {
                                    byte cell = this.bitGrid[row][col];
                                    if (cell >= 0) {
                                        int index = cell * 3;
                                        target.drawRegion(tileSheet, tileOffsets[index + 1],
                                                tileOffsets[index + 2], tilePixels, tilePixels, 0,
                                                -offsetX + (col - startCol) * tilePixels,
                                                (row - startRow) * tilePixels - offsetY, anchorFlags);
                                    }
                                }
                            }
                        }
                    }
                } else if (drawnTileX == offsetX) {
                    // Vertical movement only: same scheme as the horizontal case, using rows and
                    // offsetY.
                    if (drawnStartY <= startRow
                            && (drawnStartY != startRow || drawnTileY <= offsetY)) {
                        if (drawnStartY < startRow || (drawnStartY == startRow && drawnTileY < offsetY)) {
                            int shift =
                                    (startRow - drawnStartY) * tilePixels + (offsetY - drawnTileY);
                            if (useBuffer) {
                                target.drawImage(mapBuffer, 0, -shift, anchorFlags);
                            } else {
                                target.copyArea(0, shift, screenWidth, screenHeight - shift, 0, 0, anchorFlags);
                            }
                            int stripHeight =
                                    (drawnEndY - drawnStartY + 1) * tilePixels - drawnTileY - screenHeight;
                            if (drawnEndY <= endRow) {
                                for (int col = startCol; col <= endCol; col++) {
                                    byte cell = this.bitGrid[drawnEndY][col];
                                    if (cell >= 0) {
                                        int index = cell * 3;
                                        target.drawRegion(tileSheet, tileOffsets[index + 1],
                                                tileOffsets[index + 2] + (tilePixels - stripHeight),
                                                tilePixels, stripHeight, 0,
                                                (col - startCol) * tilePixels - offsetX,
                                                screenHeight - shift, anchorFlags);
                                    }
                                }
                            }
                            if (drawnEndY < endRow) {
                                for (int row = drawnEndY + 1; row <= endRow; row++) {
                                    for (int col = startCol; col <= endCol; col++) {
                                        byte cell = this.bitGrid[row][col];
                                        if (cell >= 0) {
                                            int index = cell * 3;
                                            target.drawRegion(tileSheet, tileOffsets[index + 1],
                                                    tileOffsets[index + 2], tilePixels, tilePixels, 0,
                                                    (col - startCol) * tilePixels - offsetX,
                                                    screenHeight - shift + stripHeight
                                                            + (row - drawnEndY - 1) * tilePixels,
                                                    anchorFlags);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        int shift =
                                (drawnStartY - startRow) * tilePixels + (drawnTileY - offsetY);
                        if (useBuffer) {
                            target.drawImage(mapBuffer, 0, shift, anchorFlags);
                        } else {
                            target.copyArea(0, 0, screenWidth, screenHeight - shift, 0, shift, anchorFlags);
                        }
                        if (drawnStartY >= startRow) {
                            for (int col = startCol; col <= endCol; col++) {
                                byte cell = this.bitGrid[drawnStartY][col];
                                if (cell >= 0) {
                                    int index = cell * 3;
                                    target.drawRegion(tileSheet, tileOffsets[index + 1],
                                            tileOffsets[index + 2], tilePixels, drawnTileY, 0,
                                            (col - startCol) * tilePixels - offsetX, shift - drawnTileY,
                                            anchorFlags);
                                }
                            }
                        }
                        if (drawnStartY > startRow) {
                            for (int row = startRow; row <= drawnStartY - 1; row++) {
                                for (int col = startCol; col <= endCol; col++) {
                                    byte cell = this.bitGrid[row][col];
                                    if (cell >= 0) {
                                        int index = cell * 3;
                                        target.drawRegion(tileSheet, tileOffsets[index + 1],
                                                tileOffsets[index + 2], tilePixels, tilePixels, 0,
                                                (col - startCol) * tilePixels - offsetX,
                                                -offsetY + (row - startRow) * tilePixels, anchorFlags);
                                    }
                                }
                            }
                        }
                    }
                }
                // With two buffers, the composed frame is copied back into mapBuffer, so the next
                // frame can shift it. Otherwise mapBuffer, already updated in place, goes to the
                // screen.
                if (useBuffer) {
                    screenGraphics.drawImage(bufferImage, 0, 0, anchorFlags);
                } else {
                    graphics.drawImage(mapBuffer, 0, 0, anchorFlags);
                }
            }
            // The painted window is recorded so the next frame can work out what it has to
            // repaint.
            drawnStartX = startCol;
            drawnEndX = endCol;
            drawnStartY = startRow;
            drawnEndY = endRow;
            drawnTileX = offsetX;
            drawnTileY = offsetY;
        } catch (Exception ex) {
            ex.printStackTrace();
            lastError = "drawPlayGroundTiles";
        }
    }


	// 对象管理
	public void drawPlayShadows(Graphics gr) {
		try {
			// A flag of 1 marks the entry as an object index into objects, and only those get
			// an icon. Any exception ends the pass and only records a tag in lastError.
			for (int i = 0; i < objectOrderCount; i++) {
				if (objectOrderFlags[i] == 1) {
					GameObject obj = objects[objectOrder[i]];
					roleAI.drawIcon(gr, obj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastError = "drawShadow";
		}
	}

	public void drawPlayObjects(Graphics gr) {
		try {
			for (int i = 0; i < objectOrderCount; i++) {
				// A flag of 0 means objectOrder holds a mapBarrierInfo row, which is drawn as a barrier
				// in world pixels. Any other flag means it holds a objects index.
				if (objectOrderFlags[i] == 0) {
					int index = objectOrder[i];
					short x = mapBarrierInfo[index][1];
					short y = mapBarrierInfo[index][2];
					short z = mapBarrierInfo[index][3];
					drawBarrier(gr, mapBarrierInfo[index][0], x, y, z, false);
				} else {
					GameObject obj = objects[objectOrder[i]];
					roleAI.drawFrames(gr, obj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastError = "drawPlayObjects";
		}
	}

	//绘制列表
	public void drawTalkBox(Graphics gr) {
		fillPanel(gr, bgColor, gradientColors,
				0, listTop2, screenWidth, listHeight);
		gr.setColor(textColor);
		TalkAction actionD = (TalkAction) currentAction;
		drawColoredStrings(gr, actionD.lines, actionD.colors, firstVisibleRow, lastVisibleRow,
				10, listTop2 + 6, 0);
		// firstVisibleRow and lastVisibleRow are the first and last visible line. An arrow shows only when
		// lines exist above or below that window. The x of width/2 - 5 centres a glyph about 10 px
		// wide.
		if (firstVisibleRow > 0) {
			drawArrow(gr, 'U', screenWidth / 2 - 5, listTop2);
		}
		if (lastVisibleRow < actionD.lines.length - 1) {
			drawArrow(gr, 'D', screenWidth / 2 - 5,
					listTop2 + listHeight - 7);
		}
		// The portrait is found by the speaker's name in data.names, and data.headerImages is
		// parallel to it. It sits on top of the box at the left.
		int namei = getLocation(data.names, actionD.speaker);
		if (namei >= 0) {
			Image i = data.headerImages[namei];
			if (i != null) {
				gr.drawImage(i, 0, screenHeight - listHeight - i.getHeight(),
						anchorFlags);
			}
		}
		String cname = actionD.speaker;
		// The name tab is as wide as the name in fixed character cells plus 10 px, and sits
		// right-aligned on top of the box.
		int cnamew = cname.length() * charWidth + 10;
		int cnameh = fontHeight + 7;
		fillPanel(gr, bgColor, gradientColors, screenWidth - cnamew,
				listTop2 - cnameh, cnamew, cnameh);
		drawText(gr, 0xffffff, charWidth, cname, screenWidth - cnamew + 6,
				listTop2 - cnameh + 4);
	}

	public void drawTipBox(Graphics gr) {
		// Same paging as the dialogue box, but centred vertically and with no portrait.
		fillPanel(gr, bgColor, gradientColors, 0, menuTop, screenWidth,
				listHeight);
		gr.setColor(textColor);
		Tile actionF = (Tile) currentAction;
		drawStrings(gr, actionF.entries, firstVisibleRow, lastVisibleRow, 10, menuTop + 6, 0);
		if (firstVisibleRow > 0) {
			drawArrow(gr, 'U', screenWidth / 2 - 5, menuTop);
		}
		if (lastVisibleRow < actionF.entries.length - 1) {
			drawArrow(gr, 'D', screenWidth / 2 - 5,
					menuTop + listHeight - 7);
		}
	}

	public void drawThemedList(Graphics gr) {
		FlagAction actionF = (FlagAction) currentAction;
		// Only "Black" and "White" clear the screen first. Any other background draws the box over
		// whatever is already there.
		if (actionF.background.equals("Black")) {
			gr.setColor(0x0);
			gr.fillRect(0, 0, screenWidth, screenHeight);
		} else if (actionF.background.equals("White")) {
			gr.setColor(0xe1e1e1);
			gr.fillRect(0, 0, screenWidth, screenHeight);
		}
		fillPanel(gr, bgColor, gradientColors, 0, menuTop, screenWidth,
				listHeight);
		gr.setColor(textColor);
		drawStrings(gr, actionF.items, firstVisibleRow, lastVisibleRow, 10, menuTop + 6, 0);
		if (firstVisibleRow > 0) {
			drawArrow(gr, 'U', screenWidth / 2 - 5, menuTop);
		}
		if (lastVisibleRow < actionF.items.length - 1) {
			drawArrow(gr, 'D', screenWidth / 2 - 5,
					menuTop + listHeight - 7);
		}
	}

	public void drawShopMenu(Graphics gr) {
		SelectAction actionC = (SelectAction) currentAction;
		fillPanel(gr, bgColor, gradientColors, 0, screenHeight
				- footerHeight, screenWidth, footerHeight);
		// Forger rows come from labelList and Store rows from storeNames. Only the first menuCount
		// rows are drawn.
		if (actionC.shopType.equals("Forger")) {
			for (int i = 0; i < menuCount; i++) {
				if (i == menuIndex) {
					drawMenuItem(gr, i, labelList[i], true);
				} else {
					drawMenuItem(gr, i, labelList[i], false);
				}
			}
		} else if (actionC.shopType.equals("Store")) {
			for (int i = 0; i < menuCount; i++) {
				if (i == menuIndex) {
					drawMenuItem(gr, i, storeNames[i], true);
				} else {
					drawMenuItem(gr, i, storeNames[i], false);
				}
			}
		}
		// The hero's display name comes from its fixed role name, and that name then finds the
		// header portrait index.
		int namei = getLocation(data.roleNames, "Xiao");
		String cname = data.names[namei];
		namei = getLocation(data.names, cname);
		if (namei >= 0) {
			Image i = data.headerImages[namei];
			if (i != null) {
				gr.drawImage(i, 0,
						screenHeight - footerHeight - i.getHeight(), anchorFlags);
			}
		}
		int cnamew = cname.length() * charWidth + 10;
		int cnameh = fontHeight + 7;
		fillPanel(gr, bgColor, gradientColors, screenWidth - cnamew,
				screenHeight - footerHeight - cnameh, cnamew, cnameh);
		drawText(gr, 0xffffff, charWidth, cname, screenWidth - cnamew + 6,
				screenHeight - footerHeight - cnameh + 4);
	}

	public void drawMenuItem(Graphics gr, int index, String text,
			boolean isSelect) {
		// Rows start 5 px below the top of the panel, one fontHeight + 2 apart. The selected row
		// gets the cursor at x 6.
		int top2 = screenHeight - footerHeight + 5;
		drawText(gr, textColor, charWidth, text, 20, top2 + index
						* (fontHeight + 2));
		if (isSelect) {
			gr.drawImage(cursorImage, 6, top2 + index * (fontHeight + 2),
					anchorFlags);
		}
	}

	public void drawForgerBuyList(Graphics gr) {
		paintHeader(gr);
		paintRows(gr, false, forgerEquipCount);
		paintRowBackground(gr, false);
		// With an empty list only the panel, the header and sprite 23 are drawn.
		// firstVisibleRow..lastVisibleRow must stay within forgerEquips.
		if (forgerEquipCount > 0) {
			gr.setColor(textColor);
			for (int i = firstVisibleRow; i <= lastVisibleRow; i++) {
				int id = forgerEquips[i];
				String name = equipNames[id];
				// Row pitch is fontHeight + 5, counted from the first visible index. For example,
				// with fontHeight 12, row firstVisibleRow + 2 is drawn at listTop + 36.
				int top = listTop + (i - firstVisibleRow) * (fontHeight + 4 + 1) + 2;
				gr.drawString(name, panelX + 30, top, anchorFlags);
				if (i == selectedItem) {
					gr.drawImage(cursorImage, panelX + 15, top, anchorFlags);
					drawStrings(gr, equipDetails[id], 0,
							equipDetails[id].length - 1, panelX + 15,
							detailTop + 3, 0);
					drawSprite(gr, 19, panelX + 7, panelY + panelHeight - 18);
				}
			}
		}
		drawSprite(gr, 23, panelX + panelWidth - 5 - spriteWidth, panelY
				+ panelHeight - 18);
		if (insufficientGold) {
			paintTitleBox(gr, noMoneyText);
		}
		if (alreadyOwned) {
			paintTitleBox(gr, tipLabel4);
		}
		if (costDelta > 0) {
			// For example, costDelta 30 and coins 120 print moneyLabel followed by "-30=120".
			paintTwoLineBox(gr, boughtText, moneyLabel + "-"
					+ costDelta + "=" + coins);
		}
	}

	public void drawForgerSellList(Graphics gr) {
		paintHeader(gr);
		paintRows(gr, false, equipCount);
		paintRowBackground(gr, false);
		if (equipCount > 0) {
			gr.setColor(textColor);
			for (int i = firstVisibleRow; i <= lastVisibleRow; i++) {
				int id = ownedEquips[i][0];
				String name = equipNames[id];
				// Type 3 pieces and carried pieces are drawn in the text colour and show sprite 20
				// when selected. Equipped pieces are grey and show no sprite.
				if (equipStats[id][2] == 3) {
					gr.setColor(textColor);
					if (i == selectedItem) {
						drawSprite(gr, 20, panelX + 7, panelY + panelHeight
							- 18);
					}
				} else if (ownedEquips[i][1] == 0) {
					gr.setColor(128, 128, 128);
				} else {
					gr.setColor(textColor);
					if (i == selectedItem) {
						drawSprite(gr, 20, panelX + 7, panelY + panelHeight
							- 18);
					}
				}
				gr.drawString(name, panelX + 30, listTop + (i - firstVisibleRow)
					* (fontHeight + 4 + 1) + 2, anchorFlags);
				if (i == selectedItem) {
					gr.drawImage(cursorImage, panelX + 15, listTop + (i - firstVisibleRow)
							* (fontHeight + 4 + 1) + 2, anchorFlags);
					drawStrings(gr, equipDetails[id], 0,
						equipDetails[id].length - 1, panelX + 15,
							detailTop + 3, 0);
				}
			}
		}
		drawSprite(gr, 23, panelX + panelWidth - 5 - spriteWidth, panelY
				+ panelHeight - 18);
		if (sellRefused) {
			paintTitleBox(gr, cannotSellText);
		}
		if (saleIncome > 0) {
			paintTwoLineBox(gr, soldText, 
					moneyLabel + "+" + saleIncome + "=" + coins);
		}
	}

	/**
	 * Buy list for the store, with the price and the HP gain shown at detailY.
	 */
	public void drawStoreBuyList(Graphics gr) {
		paintHeader(gr);
		paintRows(gr, false, storeDrugCount);
		paintRowBackground(gr, false);
		if (storeDrugCount > 0) {
			gr.setColor(textColor);
			for (int i = firstVisibleRow; i <= lastVisibleRow; i++) {
				int id = storeDrugs[i];
				String name = drugNames[id];
				int top = listTop + (i - firstVisibleRow) * (fontHeight + 4 + 1) + 2;
				gr.drawString(name, panelX + 30, top, anchorFlags);
				if (i == selectedItem) {
					gr.drawImage(cursorImage, panelX + 15, listTop
							+ (i - firstVisibleRow) * (fontHeight + 4 + 1) + 2, anchorFlags);
					gr.drawString(priceLabel + "：" + drugStats[id][0], panelX + 15,
							detailY + 2, anchorFlags);
					gr.drawString(hpLabel + "+" + drugStats[id][1], panelX + 15,
							detailY + 2 + (fontHeight + 2), anchorFlags);
					drawSprite(gr, 19, panelX + 7, panelY + panelHeight - 18);
				}
			}
		}
		drawSprite(gr, 23, panelX + panelWidth - 5 - spriteWidth, panelY
				+ panelHeight - 18);
		if (insufficientGold) {
			paintTitleBox(gr, noMoneyText);
		}
		if (costDelta > 0) {
			paintTwoLineBox(gr, boughtText, moneyLabel + "-"
					+ costDelta + "=" + coins);
		}
	}

	public void drawStoreSellList(Graphics gr) {
		paintHeader(gr);
		paintRows(gr, false, stoneCount);
		paintRowBackground(gr, false);
		if (stoneCount > 0) {
			gr.setColor(textColor);
			for (int i = firstVisibleRow; i <= lastVisibleRow; i++) {
				int id = ownedStones[i][0];
				int num = ownedStones[i][1];
				String name = stoneNames[id];
				int top = listTop + (i - firstVisibleRow) * (fontHeight + 4 + 1) + 2;
				gr.drawString(name, panelX + 30, top, anchorFlags);
				// The count is right-aligned, ending 30 px from the panel edge, with the glyph at
				// x 96 of the digit strip at a fixed spot to its left. Sprite 20 shows only for a
				// selected stone with a count above 0.
				drawNumber(gr, digitImage, DIGIT_WIDTH, DIGIT_HEIGHT, num,
						panelX + panelWidth - 30, top + 2, 'L');
				gr.drawRegion(digitImage, 96, 0, DIGIT_WIDTH, DIGIT_HEIGHT, 0,
						panelX + panelWidth - 50, top + 2, anchorFlags);
				if (i == selectedItem) {
					gr.drawImage(cursorImage, panelX + 15, listTop
							+ (i - firstVisibleRow) * (fontHeight + 4 + 1) + 2, anchorFlags);
					gr.drawString(priceLabel + "：" + stonePrices[id],
						panelX + 15, detailY + 2, anchorFlags);
					if (num > 0) {
						drawSprite(gr, 20, panelX + 7, panelY + panelHeight
							- 18);
					}
				}
			}
		}
		drawSprite(gr, 23, panelX + panelWidth - 5 - spriteWidth, panelY
				+ panelHeight - 18);
		if (saleIncome > 0) {
			paintTwoLineBox(gr, soldText, 
					moneyLabel + "+" + saleIncome + "=" + coins);
		}
	}

	//战斗
	public void drawBattleFrame(Graphics gr) {
		// Every fight object is updated except the hero, whose state manageFightAction already
		// stepped this frame.
		for (int i = fightSpriteCount - 1; i >= 0; i--) {
			GameObject obj = fightSprites[i];
			if (obj.kind == 1) {
				if (!((GameState) obj).name.equals("Xiao_Fight")) {
					fightSprites[i].owner.update(fightSprites[i]);
				}
			} else {
				fightSprites[i].owner.update(fightSprites[i]);
			}
		}
		sortFight();
		drawGroundTilesFight(gr);
		drawShadowsFight(gr);
		drawSpritesFight(gr);
		drawCommandBar(gr);
	}

	public void drawGroundTilesFight(Graphics gr) {
		try {
			for (int gy = 0; gy < fighterMapRows; gy++) {
				for (int gx = 0; gx < fighterMapCols; gx++) {
					byte tileId = groundMap[gy][gx];
					if (tileId >= 0) {
						// tileOffsets holds three ints per tile, and only the second and third
						// (source x, y) are read here. For example, tileId 4 reads entries 13 and
						// 14. A negative id marks an empty cell and is skipped.
						int index = tileId * 3;
						gr.drawRegion(tileSheet, tileOffsets[index + 1],
								tileOffsets[index + 2], tilePixels, tilePixels, 0, gx
										* tilePixels - tileMarginX, gy * tilePixels
										- tileMarginY, anchorFlags);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastError = "drawGroundTiles_Fight";
		}
	}

	public void drawShadowsFight(Graphics gr) {
		try {
			// Only objects of kind 1 get a shadow.
			for (int i = 0; i < fightOrderCount; i++) {
				if (fightOrderFlags[i] == 1) {
					GameObject obj = fightSprites[fightOrder[i]];
					if (obj.kind == 1) {
						fightManager.drawShadow(gr, obj);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastError = "drawShadow";
		}
	}

	public void drawSpritesFight(Graphics gr) {
		try {
			
			for (int i = 0; i < fightOrderCount; i++) {
				
			// A flag of 0 means a fightBarrierInfo row. Other entries are objects: kind 1 goes to
			// fightManager, kind 2 to effects, and any other kind is not drawn.
			if (fightOrderFlags[i] == 0) {
					int index = fightOrder[i];
					short x = fightBarrierInfo[index][1];
					short y = fightBarrierInfo[index][2];
					short z = fightBarrierInfo[index][3];
					drawBarrier(gr, fightBarrierInfo[index][0], (short)(x - tileMarginX),
							(short)(y - tileMarginY), z, true);
				} else {
					GameObject obj = fightSprites[fightOrder[i]];
					if (obj.kind == 1) {
						fightManager.draw(gr, obj);
					} else if (obj.kind == 2) {
						effects.draw(gr, obj);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastError = "drawSprites_Fight";
		}
	}

	public void drawBarrier(Graphics gr, short id, short x, short y, short z,
			boolean isFight) {
		try {
			int ox;
			int oy;
			// The fight caller has already subtracted tileMarginX/tileMarginY, so no camera offset is
			// applied here. Otherwise the map camera is subtracted from world coordinates.
			if (isFight) {
				ox = 0;
				oy = 0;
			} else {
				oy = cameraPixelY;
				ox = cameraPixelX;
			}

			// Layers are drawn from the last index down to 0, so layer 0 lands on top. Each
			// layer's image is found in two steps: the layer's first offset selects a slot in
			// barrierFragmentIds, and that slot holds the index into fragmentImages.
			for (int j = barrierInfo[id][3] - 1; j >= 0; j--) {
				// barrierInfo[id][3] is the number of layers.
				short idx = barrierFragmentIds[id][barrierOuterRects[id][j][0]];
				
				Image img = fragmentImages[idx];
			
				// y is the barrier's base line. Each layer is drawn above it by z, both layer
				// offsets and the image height. For example, base 200, z 0, offsets 0 and 4 and a
				// 30 px image put the top at 166 before the camera.
				gr.drawImage(img,
						x + barrierOuterRects[id][j][1] - ox, 
						y - z - barrierOuterRects[id][j][2] - barrierOuterRects[id][j][3] - img.getHeight() - oy,
						anchorFlags);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			lastError = "drawBarrier";
		}
	}

	public void drawSelectorSlot(Graphics gr, int[] coords, int x, int y, char type) {
		if (touchButtons) {
			if (type == 'L') {
				// Two-cell icons start 12 px in and three-cell icons 4 px in. While touchButtons is
				// set, the stored anchor replaces the x, y passed in, and 7 px is added to y.
				if (coords.length == 2) {
					drawSprites(gr, coords, firstX + 12, firstY + 7);
				} else if (coords.length == 3) {
					drawSprites(gr, coords, firstX + 4, firstY + 7);
				}
			} else if (type == 'R') {
				if (coords.length == 2) {
					drawSprites(gr, coords, secondX + 12, secondY + 7);
				} else if (coords.length == 3) {
					drawSprites(gr, coords, secondX + 4, secondY + 7);
				}
			}
		} else {
			drawSprites(gr, coords, x, y);
		}
	}

	public void drawLoadingBar(Graphics gr) {
		drawBackdrop(gr);
		// The bar is 80 px wide, so each stage adds 8 px and stage 10 fills it.
		drawGauge(gr, screenWidth / 2 - 40, screenHeight - 30, 80,
				stepIndex * 80 / 10);
	}

	public void drawCenteredImage(Graphics g, Image img) {
		// The logo is centred on white. A null image throws, and paint catches it.
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(img, screenWidth / 2 - img.getWidth() / 2,
				screenHeight / 2 - img.getHeight() / 2, anchorFlags);
	}

	public void drawIntro(Graphics gr) {
		try {
			drawBackdrop(gr);
			drawSelectorSlot(gr, leftOptionIcons, 5, screenHeight - 17, 'L');
			drawSelectorSlot(gr, rightOptionIcons, screenWidth - 5 - 42,
					screenHeight - 17, 'R');
		} catch (Exception e2) {
			lastError = "M:" + e2.toString();
		}
	}

	public void drawCoverScreen(Graphics gr) {
		drawBackdrop(gr);
		int width = frameImage.getWidth();
		int height = frameImage.getHeight();
		// The corner image is drawn four times around the screen centre, mirrored and rotated,
		// forming one frame of twice its width and height.
		gr.drawImage(frameImage, screenWidth / 2 - width, screenHeight / 2
				- height, anchorFlags);
		gr.drawRegion(frameImage, 0, 0, width, height,
				Sprite.TRANS_MIRROR, screenWidth / 2, screenHeight / 2
						- height, anchorFlags);
		gr.drawRegion(frameImage, 0, 0, width, height,
				Sprite.TRANS_MIRROR_ROT180, screenWidth / 2 - width, screenHeight / 2, anchorFlags);
		gr.drawRegion(frameImage, 0, 0, width, height,
				Sprite.TRANS_ROT180, screenWidth / 2, screenHeight / 2, anchorFlags);
		// Decoration positions depend on the width. Other widths draw none.
		if (screenWidth == 128) {
			gr.drawImage(leftDecor, -10, 20, anchorFlags);
			gr.drawImage(rightDecor, 90, -4, anchorFlags);
		} else if (screenWidth == 176) {
			gr.drawImage(leftDecor, 10, 54, anchorFlags);
			gr.drawImage(rightDecor, 116, 30, anchorFlags);
		} else if (screenWidth == 208) {
			gr.drawImage(leftDecor, 30, 45, anchorFlags);
			gr.drawImage(rightDecor, 135, 25, anchorFlags);
		} else if (screenWidth == 240) {
			gr.drawImage(leftDecor, 45, 95, anchorFlags);
			gr.drawImage(rightDecor, 150, 75, anchorFlags);
		}
		gr.setColor(textColor);
		gr.drawString(menuStrings[0], screenWidth / 2 - 3 * charWidth,
				screenHeight - 2 * fontHeight, anchorFlags);
	}

	public void drawGridMenu(Graphics gr) {
		if (running) {
			drawBackdrop(gr);
			for (int i = 0; i < menuItems.length; i++) {
				if (menuItems[i].length == 4) {
					// Row i sits (i - 3) rows from the centre, so row 3 is on the centre line.
					// With menuCellWidth 13, four cells go at offsets -26, -13, 0 and 13, and two
					// cells at -19 and +6.
					for (int g = 0; g < 4; g++) {
						drawSpriteCell(gr, menuItems[i][g], screenWidth / 2
								+ (g - 2) * menuCellWidth, screenHeight / 2
								+ (i - 3) * (menuCellWidth + 3));
					}
				} else if (menuItems[i].length == 2) {
					drawSpriteCell(gr, menuItems[i][0], screenWidth / 2 - menuCellWidth * 3 / 2,
							screenHeight / 2 + (i - 3) * (menuCellWidth + 3));
					drawSpriteCell(gr, menuItems[i][1], screenWidth / 2 + menuCellWidth / 2,
							screenHeight / 2 + (i - 3) * (menuCellWidth + 3));
				}
			}
			// The cursor sits two cells plus 20 px left of centre, on the row of mainMenuIndex.
			gr.drawImage(cursorImage, screenWidth / 2 - 2 * menuCellWidth - 20,
					screenHeight / 2 + (mainMenuIndex - 3) * (menuCellWidth + 3),
					anchorFlags);
		}
	}

	public void drawGridMenuAlt(Graphics gr) {
		if (running) {
			drawBackdrop(gr);
			for (int i = 0; i < playMenuItems.length; i++) {
				// Same layout as drawGridMenu, but offset by 4 rows for the seven-row menu, so row
				// 4 is on the centre line.
				if (playMenuItems[i].length == 4) {
					for (int g = 0; g < 4; g++) {
						drawSpriteCell(gr, playMenuItems[i][g], screenWidth / 2
								+ (g - 2) * menuCellWidth, screenHeight / 2
								+ (i - 4) * (menuCellWidth + 3));
					}
				} else if (playMenuItems[i].length == 2) {
					drawSpriteCell(gr, playMenuItems[i][0], screenWidth / 2 - menuCellWidth * 3 / 2,
							screenHeight / 2 + (i - 4) * (menuCellWidth + 3));
					drawSpriteCell(gr, playMenuItems[i][1], screenWidth / 2 + menuCellWidth / 2,
							screenHeight / 2 + (i - 4) * (menuCellWidth + 3));
				}
			}
			gr.drawImage(cursorImage, screenWidth / 2 - 2 * menuCellWidth - 20,
					screenHeight / 2 + (playMenuIndex - 4) * (menuCellWidth + 3),
					anchorFlags);
			
		}
	}


    /**
     * Paints the list screen with its page numbers, text lines and scroll bar.
     */
    public void paintListScreen(Graphics g) {
        drawBackdrop(g);
        paintBands(g);
        // Page counter reads "current/total": helpPage is zero-based, so 1 is added; the two
        // numbers sit one digit cell either side of the centre.
        drawNumber(g, digitImage, DIGIT_WIDTH, DIGIT_HEIGHT, helpPage + 1, screenWidth / 2 - DIGIT_WIDTH, cursorY, 'L');
        drawNumber(g, digitImage, DIGIT_WIDTH, DIGIT_HEIGHT, helpPageCount, screenWidth / 2 + DIGIT_WIDTH, cursorY, 'R');
        g.drawRegion(digitImage, DIGIT_WIDTH * 10, 0, DIGIT_WIDTH, DIGIT_HEIGHT, 0, screenWidth / 2 - DIGIT_WIDTH / 2, cursorY, anchorFlags);
        drawArrow(g, 'L', 5, cursorY);
        drawArrow(g, 'R', screenWidth - 10, cursorY);
        // Lines firstVisibleRow to lastVisibleRow of the current page are drawn; the bar below takes the page
        // length, the visible row count and the first shown line.
        drawStrings(g, helpPageLines[helpPage], firstVisibleRow, lastVisibleRow, textX, textY, 0);
        drawProgressBar(g, helpPageLines[helpPage].length, textPageLines, firstVisibleRow, screenWidth - 7, 30, 5, screenHeight - 40);
    }

    public void drawAboutScreen(Graphics g) {
        drawBackdrop(g);
        // Mode 1 draws with drawString, so this text is proportional instead of laid out on fixed
        // cells.
        drawStrings(g, aboutLines, firstVisibleRow, lastVisibleRow, wordX, wordY, 1);
        drawProgressBar(g, aboutLines.length, wordPageLines, firstVisibleRow, screenWidth - 7, wordY, 5, screenHeight - 20);
    }

    public void paintChoiceScreen(Graphics g) {
        drawBackdrop(g);
        drawSprites(g, ARROW_LEFT_2, screenWidth / 2 - 2 * menuCellWidth, screenHeight / 2 - 10);
        drawSprites(g, ARROW_RIGHT_2, screenWidth / 2 - 2 * menuCellWidth, screenHeight / 2 + 10);
        if (subMenuIndex == 0) {
            g.drawImage(cursorImage, screenWidth / 2 - 2 * menuCellWidth - 20, screenHeight / 2 - 10, anchorFlags);
        } else if (subMenuIndex == 1) {
            g.drawImage(cursorImage, screenWidth / 2 - 2 * menuCellWidth - 20, screenHeight / 2 + 10, anchorFlags);
        }
        // Bottom corner slots keep a 5 px margin; 25 and 13 match spriteWidth and SPRITE_HEIGHT.
        drawSelectorSlot(g, ARROW_LEFT_3, 5, screenHeight - 5 - 13, 'L');
        drawSelectorSlot(g, ARROW_RIGHT_3, screenWidth - 5 - 25, screenHeight - 5 - 13, 'R');
    }

    public void paintSettingsScreen(Graphics g) {
        drawBackdrop(g);
        g.setColor(textColor);
        drawSprites(g, leftOptionIcons, screenWidth / 2 - 40, screenHeight / 3 - 10);
        drawSprites(g, rightOptionIcons, screenWidth / 2 - 40, screenHeight / 3 + 10);
        // The cursor marks the upper icon row when music is on and the lower row when it is off.
        if (musicOn) {
            g.drawImage(cursorImage, screenWidth / 2 - 60, screenHeight / 3 - 10, anchorFlags);
        } else {
            g.drawImage(cursorImage, screenWidth / 2 - 60, screenHeight / 3 + 10, anchorFlags);
        }
        g.drawLine(screenWidth / 2 - 50, screenHeight * 2 / 3 - 10, screenWidth / 2 + 50 - 1, screenHeight * 2 / 3 - 10);
        // The knob moves one pixel per volume unit, so volumes 10 to 100 place it 0 to 90 px along
        // the 100 px line.
        g.fillRect(screenWidth / 2 - 50 + (volumeLevel - 10), screenHeight * 2 / 3 - 15, 10, 10);

        drawSpriteCell(g, 31, screenWidth / 2 - 56 - menuCellWidth, screenHeight * 2 / 3 - 18);
        drawSpriteCell(g, 30, screenWidth / 2 + 56, screenHeight * 2 / 3 - 18);

        drawSpriteCell(g, 26, screenWidth / 2 - menuCellWidth, screenHeight * 2 / 3 + 2);
        drawSpriteCell(g, 34, screenWidth / 2, screenHeight * 2 / 3 + 2);
        drawSelectorSlot(g, ARROW_LEFT_3, 5, screenHeight - 5 - 13, 'L');
        drawSelectorSlot(g, ARROW_RIGHT_3, screenWidth - 5 - 25, screenHeight - 5 - 13, 'R');
    }

    public void drawFrameDelayScreen(Graphics g) {
        drawBackdrop(g);
        g.setColor(textColor);
        g.drawLine(screenWidth / 2 - 50, screenHeight / 3, screenWidth / 2 + 50 - 1, screenHeight / 3);
        // The knob moves one pixel per 2 units and stays on the line for pendingDelay 20 to 200; at
        // 110 it starts 45 px along.
        g.fillRect(screenWidth / 2 - 50 + (pendingDelay - 20) / 2, screenHeight / 3 - 5, 10, 10);
        drawSprites(g, AUDIO_SMALL, screenWidth / 2 - 28, screenHeight / 3 + 10);
        // At 128 px the end icons go above the line because they do not fit beside it.
        if (screenWidth == 128) {
            drawSpriteCell(g, 32, screenWidth / 2 - 40 - menuCellWidth, screenHeight / 3 - 20);
            drawSpriteCell(g, 33, screenWidth / 2 + 40, screenHeight / 3 - 20);
        } else {
            drawSpriteCell(g, 32, screenWidth / 2 - 56 - menuCellWidth, screenHeight / 3 - 8);
            drawSpriteCell(g, 33, screenWidth / 2 + 56, screenHeight / 3 - 8);
        }
        drawSelectorSlot(g, ARROW_LEFT_3, 5, screenHeight - 5 - 13, 'L');
        drawSelectorSlot(g, ARROW_RIGHT_3, screenWidth - 5 - 25, screenHeight - 5 - 13, 'R');
    }

    public void drawSaveScreen(Graphics g) {
        drawBackdrop(g);
        g.setColor(textColor);
        for (int i = 0; i < 5; i++) {
            // Slots below savedSlotCount are filled and the rest show dashes. Rows are centred on
            // slot 2, with one row pitch of fontHeight + 3.
            if (i < savedSlotCount)
                g.drawString(recordTable[i][0] + "-" + recordTable[i][1] + " " + recordTable[i][2] +
                        ":" + recordTable[i][3], screenWidth / 2 - 55, screenHeight / 2 + (i - 2) *
                        (fontHeight + 3), anchorFlags);
            else
                g.drawString("-------", screenWidth / 2 - 55, screenHeight / 2 + (i - 2) *
                        (fontHeight + 3), anchorFlags);
        }
        g.drawImage(cursorImage, screenWidth / 2 - 70, screenHeight / 2 + (saveCursor - 2) *
                (fontHeight + 3), anchorFlags);
        drawSelectorSlot(g, ARROW_LEFT_3, 5, screenHeight - 5 - 13, 'L');
        drawSelectorSlot(g, ARROW_RIGHT_3, screenWidth - 5 - 25, screenHeight - 5 - 13, 'R');
    }

    public void drawLoadingScreen(Graphics g) {
        drawBackdrop(g);
        g.setColor(textColor);
        for (int i = 0; i < 5; i++) {
            // Here a slot counts as empty when its first byte is 0, whatever savedSlotCount says.
            if (recordTable[i][0] == 0)
                g.drawString("-------", screenWidth / 2 - 55, screenHeight / 2 + (i - 2) *
                        (fontHeight + 3), anchorFlags);
            else
                g.drawString(recordTable[i][0] + "-" + recordTable[i][1] + " " + recordTable[i][2] +
                        ":" + recordTable[i][3], screenWidth / 2 - 55, screenHeight / 2 + (i - 2) *
                        (fontHeight + 3), anchorFlags);

        }
        // The cursor is drawn only when at least one slot is saved.
        if (savedSlotCount > 0)
            g.drawImage(cursorImage, screenWidth / 2 - 70, screenHeight / 2 + (loadCursor - 2) *
                    (fontHeight + 3), anchorFlags);
        drawSelectorSlot(g, ARROW_LEFT_3, 5, screenHeight - 5 - 13, 'L');
        drawSelectorSlot(g, ARROW_RIGHT_3, screenWidth - 5 - 25, screenHeight - 5 - 13, 'R');
    }

    public void paintTitleScreen(Graphics g) {
        drawBackdrop(g);
        drawSprites(g, TITLE_GLOBAL, screenWidth / 2 - 26, screenHeight / 2 - 10);
    }

    public void drawSprite(Graphics g, int index, int x, int y) {
        // Frames are stacked vertically, so frame n starts at y n * 13. For example, frame 23 is
        // read from y 299.
        g.drawRegion(spriteImage, 0, index * SPRITE_HEIGHT, spriteWidth, SPRITE_HEIGHT, 0, x, y, anchorFlags);
    }

    /**
     * Draws the sprites at their positions; the selected one is lifted and marked with the cursor.
     */
    public void drawIconBar(Graphics g) {
        fillPanel(g, bgColor, gradientColors, 0, listTop2, screenWidth, listHeight);
        // difficulty holds the on-screen positions, and mapOffset is the offset into monsters.
        // mapOffset + difficulty.length must not exceed monsters.length.
        for (int i = 0; i < iconPositions.length; i++) {
            int x = iconPositions[i][0];
            int y = iconPositions[i][1];
            int index = iconIds[i + mapOffset];
            // highlightIndex is an index into monsters, so the offset is added before comparing.
            if (i + mapOffset == highlightIndex) {
                drawSprite(g, index, x, y - 5);
                g.drawImage(cursorImage, x + 7, y - 18, anchorFlags);
            } else
                drawSprite(g, index, x, y);
        }
        // scroll arrows when not all sprites fit
        if (iconPositions.length < iconIds.length)
            if (animFrame < 5) {
                drawArrow(g, 'L', 2, screenHeight - 28);
                drawArrow(g, 'R', screenWidth - 8, screenHeight - 28);

            } else {
                drawArrow(g, 'L', 5, screenHeight - 28);
                drawArrow(g, 'R', screenWidth - 11, screenHeight - 28);
            }
    }

    public void paintHeader(Graphics g) {
        // Clears the panel rectangle and draws its outline.
        fillPanel(g, bgColor, gradientColors, panelX, panelY, panelWidth, panelHeight);
    }

    public void paintStatus(Graphics g) {
        paintHeader(g);
        // Six rows, 16 px apart, starting 50 px above the centre: level, experience, coins, hp
        // over maximum, then 30 + 2 * level and 20 + 2 * level, which are the base parts of
        // getAttack and getDefense without any gest or equipment.
        int rowPitch = 16;
        int top = screenHeight / 2 - 50;
        int valueX = panelX + panelWidth / 2 - 20;
        int valueWidth = panelWidth / 2;
        int[] statusIcons = {0, 1, 2, 3, 5, 6};
        for (int i = 0; i < statusIcons.length; i++) {
            if (screenWidth == 128) {
                drawSprite(g, statusIcons[i], valueX - 30, top + rowPitch * i);
            } else {
                drawSprite(g, statusIcons[i], valueX - 40, top + rowPitch * i);
            }
            g.setColor(rowColor);
            g.fillRect(valueX, top + i * rowPitch + 2, valueWidth, 12);
        }
        drawNumber(g, digitImage, DIGIT_WIDTH, DIGIT_HEIGHT, this.level, valueX + valueWidth / 2, top + 3, 'M');
        drawNumber(g, digitImage, DIGIT_WIDTH, DIGIT_HEIGHT, this.experience, valueX + valueWidth / 2, top + rowPitch + 3, 'M');
        drawNumber(g, digitImage, DIGIT_WIDTH, DIGIT_HEIGHT, this.coins, valueX + valueWidth / 2, top + rowPitch * 2 + 3, 'M');

        drawNumber(g, digitImage, DIGIT_WIDTH, DIGIT_HEIGHT, this.hp, valueX + valueWidth / 2 - 8, top + rowPitch * 3 + 3, 'L');
        drawNumber(g, digitImage, DIGIT_WIDTH, DIGIT_HEIGHT, getMaxHp(), valueX + valueWidth / 2 + 8, top + rowPitch * 3 + 3, 'R');

        // Cell 11 of digitImage (x = 88) goes between hp and the max HP.
        g.drawRegion(digitImage, 88, 0, DIGIT_WIDTH, DIGIT_HEIGHT, 0, valueX + valueWidth / 2 - 4, top + rowPitch * 3 + 3, anchorFlags);
        drawNumber(g, digitImage, DIGIT_WIDTH, DIGIT_HEIGHT, 30 + this.level * 2, valueX + valueWidth / 2, top + rowPitch * 4 + 3, 'M');
        drawNumber(g, digitImage, DIGIT_WIDTH, DIGIT_HEIGHT, 20 + this.level * 2, valueX + valueWidth / 2, top + rowPitch * 5 + 4, 'M');

        drawSprite(g, 23, panelX + panelWidth - 5 - spriteWidth, panelY + panelHeight - 18);
    }

    public void paintLog(Graphics g) {
        paintHeader(g);
        g.setColor(rowColor);
        // Six row backgrounds are drawn. Tasks are then packed into rows without gaps, status 1 in
        // white and status 2 in red, and tasks with any other status are skipped.
        for (int i = 0; i < 6; i++) {
            g.fillRect(panelX + 10, panelY + 30 + i * (fontHeight + 4 + 1), panelWidth - 20, fontHeight + 4);
        }
        g.setColor(0xffffff);
        g.drawString(titleText, panelX + panelWidth / 2 - 2 * charWidth, panelY + 8, anchorFlags);
        int j = 0;
        int len = data.tasks.length;
        for (int i = 0; i < len; i++) {
            TaskData task = data.tasks[i];
            if (task.status == 1) {
                g.setColor(0xffffff);
                g.drawString(task.text, panelX + 12, panelY + 30 + j * (fontHeight + 4 + 1) + 2, anchorFlags);
                j++;
            } else if (task.status == 2) {
                g.setColor(0xff0000);
                g.drawString(task.text, panelX + 12, panelY + 30 + j * (fontHeight + 4 + 1) + 2, anchorFlags);
                j++;
            }
        }
        drawSprite(g, 23, panelX + panelWidth - 5 - spriteWidth, panelY + panelHeight - 18);
    }

    public void paintRowBackground(Graphics g, boolean flag) {
        g.setColor(rowColor);
        // Four detail lines of fontHeight + 2, below the three tab rows when flag is set and below
        // the four list rows otherwise.
        if (flag)
            g.fillRect(panelX + 10, detailY, panelWidth - 20, 4 * (fontHeight + 2));
        else
            g.fillRect(panelX + 10, detailTop, panelWidth - 20, 4 * (fontHeight + 2));
    }

    //draw the row backgrounds of a list, with a slide bar when it is longer than the rows
    public void paintRows(Graphics g, boolean flag, int len) {
        // Row pitch is fontHeight + 5: 4 px padding plus a 1 px gap. When the list is longer than
        // the rows, each row is narrowed by 12 px to make room for the 5 px slide bar.
        if (flag) {
            //draw background for 3 rows
            g.setColor(rowColor);
            for (int i = 0; i < 3; i++) {
                g.fillRect(panelX + 10, tabListTop + i * (fontHeight + 4 + 1), len > 3 ? panelWidth - 32 : panelWidth - 20, fontHeight + 4);
            }
            if (len > 3) {
                //draw slide bar
                drawProgressBar(g, len, 3, firstVisibleRow, panelX + 10 + panelWidth - 30 + 3, tabListTop,
                        5, 3 * (fontHeight + 4 + 1) - 1);
            }
        }
        else {
            //draw background for 4 rows
            g.setColor(rowColor);
            for (int i = 0; i < 4; i++) {
                g.fillRect(panelX + 10, listTop + i * (fontHeight + 4 + 1), len > 4 ? panelWidth - 32 : panelWidth - 20, fontHeight + 4);
            }
            if (len > 4) {
                //draw slide bar
                drawProgressBar(g, len, 4, firstVisibleRow, panelX + 10 + panelWidth - 30 + 3, listTop,
                        5, 4 * (fontHeight + 4 + 1) - 1);
            }
        }
    }

    public void paintTitleBox(Graphics g, String str) {
        // One line, centred vertically in the box and indented 10 px.
        fillPanel(g, bgColor, gradientColors, messageX, messageY, messageWidth, messageHeight);
        g.setColor(textColor);
        g.drawString(str, messageX + 10, messageY + messageHeight / 2 - fontHeight / 2, anchorFlags);
    }

    public void paintTwoLineBox(Graphics g, String str, String str2) {
        fillPanel(g, bgColor, gradientColors, messageX, messageY, messageWidth, messageHeight);
        g.setColor(textColor);
        // Two lines placed just above and just below the middle of the box.
        g.drawString(str, messageX + 10, messageY + messageHeight / 2 - fontHeight, anchorFlags);
        g.drawString(str2, messageX + 10, messageY + messageHeight / 2 + 2, anchorFlags);
    }

    public void drawGestList(Graphics g) {
        try {
            paintHeader(g);
            paintRows(g, false, gestCount);
            paintRowBackground(g, false);
            if (gestCount > 0) {
                // Visible entries run from firstVisibleRow to lastVisibleRow inclusive. lastVisibleRow must stay
                // below gestCount, and the window must fit the four row backgrounds.
                for (int i = firstVisibleRow; i <= lastVisibleRow; i++) {
                    int gest = ownedGests[i][0];
                    String str = gestNames[gest];
                    // Colour shows the state: red for the gest in use, white for usable and grey
                    // for locked. Sprite 21 shows only for a usable gest.
                    if (ownedGests[i][1] == 0) {
                        g.setColor(0xff0000);
                    } else if (ownedGests[i][1] == 1) {
                        g.setColor(0xffffff);
                    } else if (ownedGests[i][1] == 2) {
                        g.setColor(128, 128, 128);
                    }
                    g.drawString(str, panelX + 30, listTop + (i - firstVisibleRow) * (fontHeight + 4 + 1) + 2, anchorFlags);
                    if (i == selectedItem) {
                        g.drawImage(cursorImage, panelX + 15, listTop + (i - firstVisibleRow) * (fontHeight + 4 + 1) + 2, anchorFlags);
                        drawStrings(g, gestDetails[gest], 0, gestDetails[gest].length - 1, panelX + 15, detailTop + 3, 0);
                        if (ownedGests[i][1] == 1)
                            drawSprite(g, 21, panelX + 7, panelY + panelHeight - 18);
                    }

                }
            }
            drawSprite(g, 23, panelX + panelWidth - 5 - spriteWidth, panelY + panelHeight - 18);
            if (hasDetail)
                paintTitleBox(g, levelTooLowText);
        } catch (Exception e) {
            e.printStackTrace();
            lastError = "drawWatchGest";
        }
    }

    public void paintWatchEquip(Graphics g) {
        try {
            paintHeader(g);
            paintRows(g, false, equipCount);
            paintRowBackground(g, false);
            if (equipCount > 0) {
                g.setColor(textColor);
                for (int i = firstVisibleRow; i <= lastVisibleRow; i++) {
                    int index = ownedEquips[i][0];
                    String str = equipNames[index];
                    // Equipped pieces use the text colour and carried ones are grey. Sprite 21
                    // shows only for a selected piece that can be equipped.
                    if (ownedEquips[i][1] == 0) {
                        g.setColor(textColor);
                    } else {
                        g.setColor(128, 128, 128);
                    }
                    g.drawString(str, panelX + 30, listTop + (i - firstVisibleRow) * (fontHeight + 4 + 1) + 2, anchorFlags);
                    if (i == selectedItem) {
                        g.drawImage(cursorImage, panelX + 15, listTop + (i - firstVisibleRow) * (fontHeight + 4 + 1) + 2, anchorFlags);
                        drawStrings(g, equipDetails[index], 0, equipDetails[index].length - 1, panelX + 15, detailTop + 3, 0);
                        if (ownedEquips[i][1] == 1)
                            drawSprite(g, 21, panelX + 7, panelY + panelHeight - 18);
                    }
                }
            }
            drawSprite(g, 23, panelX + panelWidth - 5 - spriteWidth, panelY + panelHeight - 18);
        } catch (Exception e) {
            e.printStackTrace();
            lastError = "drawWatchEquip";
        }
    }


  public void drawItemDetail(Graphics graphics) {
    try {
      paintHeader(graphics);
      // Tabs are drawn right to left, tab 3 at the right edge, 30 px apart on a 128-wide panel and
      // 34 px otherwise. The active tab reads the top row of tabImage and the others the row
      // below.
      int spacing = panelWidth == 128 ? 30 : 34;
      // Same total as detailBoxHeight: three rows, a 1 px gap, four detail lines and 6 px of
      // frame.
      int padding = 3 * (fontHeight + 4 + 1) + 1 + 4 * (fontHeight + 2) + 6;
      int offsetY = (panelHeight - 10 - (tabHeight + padding)) / 2;
      graphics.drawRegion(tabImage, 0, activeTab == 3 ? 0 : tabHeight, 36, tabHeight, 0, panelX + panelWidth - 4 - 36, panelY + offsetY, anchorFlags);
      drawSprite(graphics, 17, panelX + panelWidth - 4 - 28, panelY + offsetY + 3);
      graphics.drawRegion(tabImage, 0, activeTab == 2 ? 0 : tabHeight, 36, tabHeight, 0, panelX + panelWidth - 4 - spacing - 36, panelY + offsetY, anchorFlags);
      drawSprite(graphics, 16, panelX + panelWidth - 4 - spacing - 28, panelY + offsetY + 3);
      graphics.drawRegion(tabImage, 0, activeTab == 1 ? 0 : tabHeight, 36, tabHeight, 0, panelX + panelWidth - 4 - spacing * 2 - 36, panelY + offsetY, anchorFlags);
      drawSprite(graphics, 15, panelX + panelWidth - 4 - spacing * 2 - 28, panelY + offsetY + 3);
      graphics.drawRegion(tabImage, 0, activeTab == 0 ? 0 : tabHeight, 36, tabHeight, 0, panelX + panelWidth - 4 - spacing * 3 - 36, panelY + offsetY, anchorFlags);
      drawSprite(graphics, 18, panelX + panelWidth - 4 - spacing * 3 - 28, panelY + offsetY + 3);
      drawBox(graphics, borderColor, shadowColor, panelX + 5, panelY + offsetY + tabHeight, panelWidth - 9, padding);
      paintRowBackground(graphics, true);
      drawSprite(graphics, 23, panelX + panelWidth - 5 - spriteWidth, panelY + panelHeight - 18);
      if (activeTab == 0) {
        paintRows(graphics, true, bookCount);
        if (bookCount > 0) {
          graphics.setColor(textColor);
          // Only rows firstVisibleRow..lastVisibleRow, inclusive, are drawn. Their y counts from firstVisibleRow,
          // while selectedItem is compared as an absolute index.
          for (int row = firstVisibleRow; row <= lastVisibleRow; row++) {
            int itemIndex = ownedBooks[row];
            graphics.drawString(bookNames[itemIndex], panelX + 30, panelY + offsetY + 22 + (row - firstVisibleRow) * (fontHeight + 4 + 1) + 2, anchorFlags);
            if (row == selectedItem) {
              graphics.drawImage(cursorImage, panelX + 15, panelY + offsetY + 22 + (row - firstVisibleRow) * (fontHeight + 4 + 1) + 2, anchorFlags);
              drawStrings(graphics, bookNotes[itemIndex], 0, bookNotes[itemIndex].length - 1, panelX + 15, detailY + 2, 0);
            }
          }
        }
      } else if (activeTab == 1) {
        paintRows(graphics, true, drugCount);
        if (drugCount > 0) {
          graphics.setColor(textColor);
          for (int row = firstVisibleRow; row <= lastVisibleRow; row++) {
            int drug = ownedDrugs[row][0];
            int count = ownedDrugs[row][1];
            String label = drugNames[drug];
            int rowY = panelY + offsetY + 22 + (row - firstVisibleRow) * (fontHeight + 4 + 1) + 2;
            graphics.drawString(label, panelX + 30, rowY, anchorFlags);
            // The glyph at x 96 of the digit strip sits left of the count. It moves 8 px further
            // left once the count has two digits.
            drawNumber(graphics, digitImage, DIGIT_WIDTH, DIGIT_HEIGHT, count, panelX + panelWidth - 30, rowY + 2, 'L');
            if (count < 10) {
              graphics.drawRegion(digitImage, 96, 0, DIGIT_WIDTH, DIGIT_HEIGHT, 0, panelX + panelWidth - 50, rowY + 2, anchorFlags);
            } else {
              graphics.drawRegion(digitImage, 96, 0, DIGIT_WIDTH, DIGIT_HEIGHT, 0, panelX + panelWidth - 58, rowY + 2, anchorFlags);
            }
            if (row == selectedItem) {
              graphics.drawImage(cursorImage, panelX + 15, panelY + offsetY + 22 + (row - firstVisibleRow) * (fontHeight + 4 + 1) + 2, anchorFlags);
              graphics.drawString(new StringBuffer().append(priceLabel).append("\uff1a").append(drugStats[drug][0]).toString(), panelX + 15, detailY + 2, anchorFlags);
              graphics.drawString(new StringBuffer().append(hpLabel).append("+").append(drugStats[drug][1]).toString(), panelX + 15, detailY + 2 + (fontHeight + 2), anchorFlags);
              // Sprite 21 appears only when the selected drug's count is above 0.
              if (count > 0) {
                drawSprite(graphics, 21, panelX + 7, panelY + panelHeight - 18);
              }
            }
          }
        }
        if (healAmount > 0) {
          paintTitleBox(graphics, new StringBuffer().append(hpLabel).append("+").append(healAmount).append("=").append(hp).toString());
        }
      } else if (activeTab == 2) {
        paintRows(graphics, true, stoneCount);
        if (stoneCount > 0) {
          graphics.setColor(textColor);
          for (int row = firstVisibleRow; row <= lastVisibleRow; row++) {
            int stone = ownedStones[row][0];
            int count = ownedStones[row][1];
            String label = stoneNames[stone];
            int rowY = panelY + offsetY + 22 + (row - firstVisibleRow) * (fontHeight + 4 + 1) + 2;
            graphics.drawString(label, panelX + 30, rowY, anchorFlags);
            drawNumber(graphics, digitImage, DIGIT_WIDTH, DIGIT_HEIGHT, count, panelX + panelWidth - 30, rowY + 2, 'L');
            graphics.drawRegion(digitImage, 96, 0, DIGIT_WIDTH, DIGIT_HEIGHT, 0, panelX + panelWidth - 50, rowY + 2, anchorFlags);
            if (row == selectedItem) {
              graphics.drawImage(cursorImage, panelX + 15, panelY + offsetY + 22 + (row - firstVisibleRow) * (fontHeight + 4 + 1) + 2, anchorFlags);
              graphics.drawString(new StringBuffer().append(priceLabel).append("\uff1a").append(stonePrices[stone]).toString(), panelX + 15, detailY + 2, anchorFlags);
            }
          }
        }
      } else if (activeTab == 3) {
        paintRows(graphics, true, otherPropCount);
        if (otherPropCount > 0) {
          graphics.setColor(textColor);
          for (int row = firstVisibleRow; row <= lastVisibleRow; row++) {
            int category = ownedOtherProps[row];
            graphics.drawString(otherPropNames[category], panelX + 30, panelY + offsetY + 22 + (row - firstVisibleRow) * (fontHeight + 4 + 1) + 2, anchorFlags);
            if (row == selectedItem) {
              graphics.drawImage(cursorImage, panelX + 15, panelY + offsetY + 22 + (row - firstVisibleRow) * (fontHeight + 4 + 1) + 2, anchorFlags);
            }
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      lastError = "drawWatchProp";
    }
  }

  /**
   * Labels are placed at mapPositions less 16 px per scroll step. An arrow shows only for a
   * direction that can still scroll.
   */
  public void drawMapScreen(Graphics graphics) {
    fillPanel(graphics, bgColor, gradientColors, 0, 0, screenWidth, screenHeight);
    graphics.setColor(textColor);
    int count = mapPositions.length;
    for (int index = 0; index < count; index++) {
      int x = mapPositions[index][0];
      int y = mapPositions[index][1];
      graphics.drawString(mapLabels[index], x - scrollX * 16, y - scrollY * 16, anchorFlags);
    }
    if (scrollX > 0) {
      drawArrow(graphics, 'L', 2, screenHeight / 2 - 5);
    }
    if (scrollX < maxScrollX) {
      drawArrow(graphics, 'R', screenWidth - 7, screenHeight / 2 - 5);
    }
    if (scrollY > 0) {
      drawArrow(graphics, 'U', screenWidth / 2 - 5, 2);
    }
    if (scrollY < maxScrollY) {
      drawArrow(graphics, 'D', screenWidth / 2 - 5, screenHeight - 7);
    }
  }

  public void paintItemList(Graphics graphics) {
    paintHeader(graphics);
    paintRows(graphics, false, 4);
    paintRowBackground(graphics, false);
    graphics.setColor(textColor);
    for (int row = firstVisibleRow; row <= lastVisibleRow; row++) {
      // Row y uses the absolute row index, not row - firstVisibleRow, so this list is always laid out
      // from its first row.
      graphics.drawString(listLabels[row], panelX + 30, listTop + row * (fontHeight + 4 + 1) + 2, anchorFlags);
    }
    graphics.drawImage(cursorImage, panelX + 15, listTop + selectedItem * (fontHeight + 4 + 1) + 2, anchorFlags);
    // Row 0 shows exchangeLines[0]. Other rows look up their cost by the label's position in
    // drugNames.
    if (selectedItem == 0) {
      drawStrings(graphics, exchangeLines[0], 0, exchangeLines[0].length - 1, panelX + 8, detailTop + 2, 0);
    } else {
      int index = getLocation(drugNames, listLabels[selectedItem]);
      graphics.drawString(new StringBuffer().append(priceLabel).append("\uff1a").append(drugStats[index][0]).toString(), panelX + 15, detailTop + 2, anchorFlags);
      graphics.drawString(new StringBuffer().append(hpLabel).append("+").append(drugStats[index][1]).toString(), panelX + 15, detailTop + 2 + (fontHeight + 2), anchorFlags);
    }
    drawSprite(graphics, 22, panelX + 5, panelY + panelHeight - 18);
    drawSprite(graphics, 23, panelX + panelWidth - 5 - spriteWidth, panelY + panelHeight - 18);
    if (insufficientGold) {
      paintTitleBox(graphics, noMoneyText);
    }
    if (costDelta > 0) {
      paintTwoLineBox(graphics, boughtText, new StringBuffer().append(moneyLabel).append("-").append(costDelta).append("=").append(coins).toString());
    }
  }

  public void drawCommandBar(Graphics graphics) {
    // Same scheme as drawIconBar in a 45 px panel, with selectedIndex and scrollOffset2. The
    // arrows shift while animFrame is below 3.
    fillPanel(graphics, bgColor, gradientColors, 0, screenHeight - 45, screenWidth, 45);
    for (int index = 0; index < itemPositions.length; index++) {
      int x = itemPositions[index][0];
      int y = itemPositions[index][1];
      int id = itemIds[index + scrollOffset2];
      if (index + scrollOffset2 == selectedIndex) {
        drawSprite(graphics, id, x, y - 5);
        graphics.drawImage(cursorImage, x + 7, y - 18, anchorFlags);
      } else {
        drawSprite(graphics, id, x, y);
      }
    }
    if (itemPositions.length < itemIds.length) {
      if (animFrame < 3) {
        drawArrow(graphics, 'L', 2, screenHeight - 28);
        drawArrow(graphics, 'R', screenWidth - 8, screenHeight - 28);
      } else {
        drawArrow(graphics, 'L', 5, screenHeight - 28);
        drawArrow(graphics, 'R', screenWidth - 11, screenHeight - 28);
      }
    }
  }

  public void paintDrugList(Graphics graphics) {
    paintHeader(graphics);
    // Battle drug list: four rows, with the details below the list at detailTop instead of on a
    // tab page.
    paintRows(graphics, false, drugCount);
    paintRowBackground(graphics, false);
    if (drugCount > 0) {
      graphics.setColor(textColor);
      for (int row = firstVisibleRow; row <= lastVisibleRow; row++) {
        int drug = ownedDrugs[row][0];
        int count = ownedDrugs[row][1];
        String label = drugNames[drug];
        int rowY = listTop + (row - firstVisibleRow) * (fontHeight + 4 + 1) + 2;
        graphics.drawString(label, panelX + 30, rowY, anchorFlags);
        drawNumber(graphics, digitImage, DIGIT_WIDTH, DIGIT_HEIGHT, count, panelX + panelWidth - 30, rowY + 2, 'L');
        if (count < 10) {
          graphics.drawRegion(digitImage, 96, 0, DIGIT_WIDTH, DIGIT_HEIGHT, 0, panelX + panelWidth - 50, rowY + 2, anchorFlags);
        } else {
          graphics.drawRegion(digitImage, 96, 0, DIGIT_WIDTH, DIGIT_HEIGHT, 0, panelX + panelWidth - 58, rowY + 2, anchorFlags);
        }
        if (row == selectedItem) {
          graphics.drawImage(cursorImage, panelX + 15, listTop + (row - firstVisibleRow) * (fontHeight + 4 + 1) + 2, anchorFlags);
          graphics.drawString(new StringBuffer().append(priceLabel).append("\uff1a").append(drugStats[drug][0]).toString(), panelX + 15, detailTop + 2, anchorFlags);
          graphics.drawString(new StringBuffer().append(hpLabel).append("+").append(drugStats[drug][1]).toString(), panelX + 15, detailTop + 2 + (fontHeight + 2), anchorFlags);
          if (count > 0) {
            drawSprite(graphics, 21, panelX + 7, panelY + panelHeight - 18);
          }
        }
      }
    }
    if (healAmount > 0) {
      paintTitleBox(graphics, new StringBuffer().append(hpLabel).append("+").append(healAmount).append("=").append(hp).toString());
    }
    drawSprite(graphics, 23, panelX + panelWidth - 5 - spriteWidth, panelY + panelHeight - 18);
  }

  // Horizontal gauge: a white outline of the given width, filled up to fillWidth.
  public void drawGauge(Graphics graphics, int x, int y, int width, int fillWidth) {
    // The outline is drawn one pixel outside width, and the fill is five lines in three shades. A
    // fillWidth of 0 still draws a one-pixel column.
    graphics.setColor(16777215);
    graphics.drawLine(x - 1, y, x + width + 1, y);
    graphics.drawLine(x - 1, y + 6, x + width + 1, y + 6);
    graphics.drawLine(x - 1, y + 1, x - 1, y + 5);
    graphics.drawLine(x + width + 1, y + 1, x + width + 1, y + 5);
    graphics.setColor(16316416);
    graphics.drawLine(x, y + 1, x + fillWidth, y + 1);
    graphics.setColor(15247360);
    graphics.drawLine(x, y + 2, x + fillWidth, y + 2);
    graphics.drawLine(x, y + 3, x + fillWidth, y + 3);
    graphics.drawLine(x, y + 4, x + fillWidth, y + 4);
    graphics.setColor(13129984);
    graphics.drawLine(x, y + 5, x + fillWidth, y + 5);
  }

  public void paintBands(Graphics graphics) {
    // Draws colour bands down from the top edge, up to y 20, down from y 21 and up from the bottom
    // edge, which frames a title strip at the top.
    drawLines(graphics, 0, false);
    drawLines(graphics, 20, true);
    drawLines(graphics, 21, false);
    drawLines(graphics, screenHeight, true);
  }

  public void drawLines(Graphics graphics, int y, boolean above) {
    int count = gradientColors.length;
    // One line per colour, one pixel apart, moving up from y when above is set and down otherwise.
    for (int i = 0; i < count; i++) {
      graphics.setColor(gradientColors[i]);
      if (above) {
        graphics.drawLine(0, y - i, screenWidth, y - i);
      } else {
        graphics.drawLine(0, y + i, screenWidth, y + i);
      }
    }
  }

  public void drawSprites(Graphics graphics, int[] ids, int x, int y) {
    int count = ids.length;
    for (int i = 0; i < count; i++) {
      // Cells are menuCellWidth wide, so this step lays the sprites edge to edge.
      drawSpriteCell(graphics, ids[i], x + i * menuCellWidth, y);
    }
  }

  // The sprite sheet is laid out five cells per row.
  public void drawSpriteCell(Graphics graphics, int cell, int x, int y) {
    // Example: cell 7 is column 2, row 1, so the source is at (2 * menuCellWidth, menuCellHeight).
    int col = cell % 5;
    int row = cell / 5;
    graphics.drawRegion(spriteSheet, col * menuCellWidth, row * menuCellHeight, menuCellWidth, menuCellHeight, 0, x, y, anchorFlags);
  }

  public void drawNumber(Graphics graphics, Image image, int cellWidth, int cellHeight, int value, int x, int y, char align) {
    // 'L' ends the number at x, 'R' starts it at x, and 'M' centres it using length / 2 cells. For
    // example, 123 with 8 px cells at x 100 starts at 76 for 'L' and at 92 for 'M'. A negative
    // value makes parseInt throw on the minus sign.
    String text = String.valueOf(value);
    int length = text.length();
    for (int i = 0; i < length; i++) {
      int digit = Integer.parseInt(text.substring(i, i + 1));
      if (align == 'L') {
        graphics.drawRegion(image, digit * cellWidth, 0, cellWidth, cellHeight, 0, x - length * cellWidth + i * cellWidth, y, anchorFlags);
      } else if (align == 'R') {
        graphics.drawRegion(image, digit * cellWidth, 0, cellWidth, cellHeight, 0, x + i * cellWidth, y, anchorFlags);
      } else if (align == 'M') {
        graphics.drawRegion(image, digit * cellWidth, 0, cellWidth, cellHeight, 0, x - length / 2 * cellWidth + i * cellWidth, y, anchorFlags);
      }
    }
  }

  public void fillPanel(Graphics graphics, int color, int[] colors, int x, int y, int width, int height) {
    // Fills the area, then draws the gradient outline over its edge.
    graphics.setColor(color);
    graphics.fillRect(x, y, width, height);
    drawNestedRects(graphics, colors, x, y, width, height);
  }

  public void drawBox(Graphics graphics, int fillColor, int borderColor, int x, int y, int width, int height) {
    // The border is drawn inside the area, so the box takes exactly width by height pixels.
    graphics.setColor(fillColor);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(borderColor);
    graphics.drawRect(x, y, width - 1, height - 1);
  }

  public void drawNestedRects(Graphics graphics, int[] colors, int x, int y, int width, int height) {
    int count = colors.length;
    for (int i = 0; i < count; i++) {
      graphics.setColor(colors[i]);
      graphics.drawRect(x + i, y + i, width - i * 2, height - i * 2);
    }
  }

  public void drawProgressBar(Graphics graphics, int max, int value, int offset, int x, int y, int width, int height) {
    // Drawn only when there is more content than fits. The thumb is value / max of the track,
    // offset by offset / max. For example, max 20, value 5, offset 10 and height 102 give a 25 px
    // thumb 50 px down.
    if (max > value) {
      int innerHeight = (height - 2) * value / max;
      int innerOffset = (height - 2) * offset / max;
      drawBox(graphics, barFillColor, barBackColor, x, y, width, height);
      graphics.setColor(barInnerColor);
      graphics.fillRect(x + 1, y + 1 + innerOffset, width - 2, innerHeight);
    }
  }

  public void drawBackdrop(Graphics graphics) {
    graphics.setColor(bgColor);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
  }

  // Draws the image mirrored into the four corners of the given rectangle.
  public void drawTiledFrame(Graphics graphics, Image image, int x, int y, int width, int height) {
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();
    graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, 0, x, y, anchorFlags);
    // TRANS_MIRROR mirrors the image sideways for the top-right corner. TRANS_MIRROR_ROT180 flips
    // it vertically for bottom-left, and TRANS_ROT180 turns it 180 degrees for bottom-right.
    graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, Sprite.TRANS_MIRROR, x + width - imageWidth, y, anchorFlags);
    graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, Sprite.TRANS_MIRROR_ROT180, x, y + height - imageHeight, anchorFlags);
    graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, Sprite.TRANS_ROT180, x + width - imageWidth, y + height - imageHeight, anchorFlags);
  }

  public void drawText(Graphics graphics, int color, int spacing, String text, int x, int y) {
    graphics.setColor(color);
    // Each character goes in its own cell of spacing pixels, whatever its real width.
    int length = text.length();
    for (int i = 0; i < length; i++) {
      graphics.drawChar(text.charAt(i), x + i * spacing, y, anchorFlags);
    }
  }

  public void drawStrings(Graphics graphics, String[] lines, int first, int last, int x, int y, int mode) {
    graphics.setColor(textColor);
    // Lines first to last are drawn one fontHeight + lineGap apart. Mode 0 uses fixed cells and
    // mode 1 uses drawString.
    for (int i = first; i <= last; i++) {
      if (mode == 0) {
        drawText(graphics, textColor, charWidth, lines[i], x, y + (i - first) * (fontHeight + lineGap));
      } else if (mode == 1) {
        graphics.drawString(lines[i], x, y + (i - first) * (fontHeight + lineGap), anchorFlags);
      }
    }
  }

  // Characters flagged with 1 are drawn in red, those flagged with 0 in the given color.
  public void drawColoredText(Graphics graphics, int color, int spacing, String text, byte[] colors, int x, int y) {
    // colors must have at least one entry per character of text. A value other than 0 or 1 keeps
    // the previous colour.
    int length = text.length();
    for (int i = 0; i < length; i++) {
      char ch = text.charAt(i);
      if (colors[i] == 0) {
        graphics.setColor(color);
      } else if (colors[i] == 1) {
        graphics.setColor(16711680);
      }
      graphics.drawChar(ch, x + i * spacing, y, anchorFlags);
    }
  }

  public void drawColoredStrings(Graphics graphics, String[] lines, byte[][] colors, int first, int last, int x, int y, int mode) {
    graphics.setColor(textColor);
    // Only mode 0 draws anything, and each line uses the colour array at the same index.
    for (int i = first; i <= last; i++) {
      if (mode == 0) {
        drawColoredText(graphics, textColor, charWidth, lines[i], colors[i], x, y + (i - first) * (fontHeight + lineGap));
      }
    }
  }

  public void drawArrow(Graphics graphics, char direction, int x, int y) {
    // Regions of arrowImage: up and down are 11 by 6, left and right 6 by 11.
    if (direction == 'U') {
      graphics.drawRegion(arrowImage, 22, 0, 11, 6, 0, x, y, anchorFlags);
    } else if (direction == 'D') {
      graphics.drawRegion(arrowImage, 33, 5, 11, 6, 0, x, y, anchorFlags);
    } else if (direction == 'L') {
      graphics.drawRegion(arrowImage, 0, 0, 6, 11, 0, x, y, anchorFlags);
    } else if (direction == 'R') {
      graphics.drawRegion(arrowImage, 16, 0, 6, 11, 0, x, y, anchorFlags);
    }
  }

  // Stores the value as two base-128 digits.
  public void writeShort(byte[] buf, int offset, int value) {
    // For example, 300 is stored as 2 and 44, and readShort gives 2 * 128 + 44 = 300. The round
    // trip holds for values from 0 to 16383.
    buf[offset] = (byte) (value / 128);
    buf[offset + 1] = (byte) (value % 128);
  }

  public int readShort(byte[] buf, int offset) {
    return buf[offset] * 128 + buf[offset + 1];
  }


	/**
	 * Turns a string of '0' and '1' characters into rows of bytes.
	 */
	public byte[][] getConvertedByteArray(String s){
		byte[][] bytearray = null;
		try{
			// Rows are lineChars long and a last, shorter row takes the remainder, so 10 characters
			// with lineChars 4 give rows of 4, 4 and 2. Characters other than '0' and '1' leave the
			// byte at 0. After an exception the partly built array, or null, is returned.
			int i=s.length()/lineChars;
			int q=s.length()%lineChars;
			if(q != 0){
				bytearray = new byte[i+1][];
				for(int k=0; k<i; k++){
					bytearray[k] = new byte[lineChars];
				}
				bytearray[i] = new byte[q];
				for (int j = 0; j < i; j++) {
					for (int e = 0; e < lineChars; e++) {
						if(s.charAt(j*lineChars + e)=='0'){
							bytearray[j][e] = 0;
						}
						else if(s.charAt(j*lineChars + e)=='1'){
							bytearray[j][e] = 1;
						}
					}
				}
				for(int e=0; e<q; e++){
					if(s.charAt(i*lineChars + e)=='0'){
						bytearray[i][e] = 0;
					}
					else if(s.charAt(i*lineChars + e)=='1'){
						bytearray[i][e] = 1;
					}
				}
			}
			else{
				bytearray = new byte[i][lineChars];
				for (int j = 0; j < i; j++) {
					for (int e = 0; e < lineChars; e++) {
						if(s.charAt(j*lineChars + e)=='0'){
							bytearray[j][e] = 0;
						}
						else if(s.charAt(j*lineChars + e)=='1'){
							bytearray[j][e] = 1;
						}
					}
				}
			}
	
		}catch(Exception e){
			e.printStackTrace();
			lastError = "getConvertedByteArray";
		}
		return bytearray;
	}

	public String[] getConvertedStringArray(String s, int len){
		String[] stringarray = null;
		try{
			// Cuts the string into pieces of len characters, with a shorter last piece for the
			// rest. For example, "abcdefg" with len 3 gives "abc", "def" and "g", and "" gives an
			// empty array. A len of 0 throws inside the try block, so null is returned.
			int j=s.length()/len;
			int q=s.length()%len;
			if(q != 0){
				stringarray = new String[j + 1];
			}
			else {
				stringarray = new String[j];
			}
			for(int z=0; z<j; z++){
				stringarray[z] = s.substring(z*len, (z+1)*len);
			}
			if(q != 0){
				stringarray[j] = s.substring(j*len, s.length());
			}
		}catch(Exception e){
			e.printStackTrace();
			lastError = "getConvertedStringArray_s";
		}
		return stringarray;
	}

	public String[] getConvertedStringArray(String[] a, int len){
		String[] stringarray = null;
		try{
			int j=0;
			// The first pass counts the pieces so the array can be sized exactly. Each element is
			// split on its own, so no piece spans two elements: ["abcde", "fg"] with len 2 gives
			// ab, cd, e and fg.
			for(int i=0; i<a.length; i++){
				j += a[i].length()/len;
				if(a[i].length()%len != 0){
					j ++;
				}
			}
			stringarray = new String[j];
			int c = 0;
			for(int i=0; i<a.length; i++){
				int k=a[i].length()/len;
				for(int z=0; z<k; z++){
					stringarray[c + z] = a[i].substring(z*len, (z+1)*len);
				}
				c += k;
				if(a[i].length()%len != 0){
					stringarray[c] = a[i].substring(k*len, a[i].length());
					c ++;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			lastError = "getConvertedStringArray_sAry";
		}
		return stringarray;
	}

	public int getLocation(String[] s, String c){
		// Returns the index of the first equal entry, or -1. A null entry before the match throws.
		int i = -1;
		int length = s.length;
		for (int j = 0; j < length; j++) {
			if (s[j].equals(c)) {
				i = j;
				break;
			}
		}
		return i;
	}

	public int getLocation2(String[][] s, int x, String c){
		int i = -1;
		int length = s.length;
		for (int j = 0; j < length; j++) {
			// Same search, comparing column x of each row.
			if (s[j][x].equals(c)) {
				i = j;
				break;
			}
		}
		return i;
	}

	public void computeMaxScroll() {
		// Scroll limits in 16 px steps for a 240 by 320 map. For example, a 176 by 208 screen can
		// scroll 4 steps across and 7 down.
		maxScrollX = (240 - screenWidth) / 16;
		maxScrollY = (320 - screenHeight) / 16;
	}

	public void resetCamera() {
		// The camera bounds must be worked out before updateCamera clamps to them, and the pixel
		// origin last.
		cameraRow = 0;
		cameraCol = 0;
		computeCameraBounds();
		updateCamera();
		updateCameraPixels();
	}

	/**
	 * Computes the range the camera may scroll over.
	 */
	public void computeCameraBounds() {
		// With 30 map columns of 16 pixels, a 240-pixel screen and cameraStepX 6, the camera can
		// scroll (480 - 240) / 6 = 40 steps.
		maxCameraCol = (mapCols * tilePixels - screenWidth) / cameraStepX;
		minCameraCol = 0;
		maxCameraRow = (mapRows * tilePixels - screenHeight) / cameraStepY;
		minCameraRow = 0;
	}

	/**
	 * Scrolls the camera so the player stays inside the screen margins.
	 */
	public void updateCamera() {
		// The camera moves only when the player comes within the margin of an edge, and then just
		// far enough to restore the margin. For example, margin 70, width 176, step 6, camera at 0
		// and player x 200: 270 > 176, so cameraCol becomes (270 - 176) / 6 = 15, capped at
		// maxCameraCol.
		if (player.x + screenMarginX > screenWidth + cameraCol * cameraStepX) {
			cameraCol = Math.min(((player.x + screenMarginX - screenWidth) / cameraStepX), maxCameraCol);
		} else if (player.x - screenMarginX < cameraCol * cameraStepX) {
			cameraCol = Math.max(((player.x - screenMarginX) / cameraStepX), minCameraCol);
		}
		if (player.y + screenMarginY > screenHeight + cameraRow * cameraStepY) {
			cameraRow = Math.min(((player.y + screenMarginY - screenHeight) / cameraStepY), maxCameraRow);
		} else if (player.y - 50 - screenMarginY < cameraRow * cameraStepY) {
			cameraRow = Math.max(((player.y - 50 - screenMarginY) / cameraStepY), minCameraRow);
		} 
	}

	/**
	 * Converts the camera's tile position to pixels.
	 */
	public void updateCameraPixels() {
		this.cameraPixelX = cameraCol * cameraStepX;
		this.cameraPixelY = cameraRow * cameraStepY;
	}

	/**
	 * Computes the camera tile the current message action should be shown at.
	 */
	public void updateCameraTarget() {
		MessageAction m = (MessageAction)currentAction;
		// Same margin rules as updateCamera, applied to the message's point and written to the
		// target. A point already inside the margins uses the left and top rule.
		if (m.x + screenMarginX > screenWidth + cameraCol * cameraStepX) {
			cameraTargetCol = Math.min(((m.x + screenMarginX - screenWidth) / cameraStepX), maxCameraCol);
		} else if (m.x - screenMarginX < cameraCol * cameraStepX) {
			cameraTargetCol = Math.max(((m.x - screenMarginX) / cameraStepX), minCameraCol);
		} else {
			cameraTargetCol = Math.max(((m.x - screenMarginX) / cameraStepX), minCameraCol);
		}
		if (m.y + screenMarginY > screenHeight + cameraRow * cameraStepY) {
			cameraTargetRow = Math.min(((m.y + screenMarginY - screenHeight) / cameraStepY), maxCameraRow);
		} else if (m.y - 50 - screenMarginY < cameraRow * cameraStepY) {
			cameraTargetRow = Math.max(((m.y - 50 - screenMarginY) / cameraStepY), minCameraRow);
		} else {
			cameraTargetRow = Math.max(((m.y - 50 - screenMarginY) / cameraStepY), minCameraRow);
		} 
	}

	public boolean rectsIntersect(int x1, int y1, int w1, int h1, int  x2, int y2, int w2, int h2) {
		// Edges count as touching, so rectangles that only share a border line still intersect.
		if (x1 + w1 >= x2 && y1 + h1 >= y2 && x2 + w2 >= x1 && y2 + h2 >= y1) {
			return true;
		}
		return false;
	}

	public  boolean pointInRect(int xp, int yp, int x, int y, int w, int h) {
		// Both ends are inclusive, so a rectangle of width w covers w + 1 pixel positions.
		if (xp >= x && xp <= x + w && yp >= y && yp <= y + h) {
			return true;
		}
		return false;
	}

	public boolean isZero(int aX, int aY) {
		if (aX == 0 && aY == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reads a resource list of (id, name) entries from the Other folder.
	 */
	public void loadNslFile(String nsl) {
		try {

			// The file holds an int count, then per entry an int id, an int byte length and that
			// many bytes, decoded with the platform's default charset. A name matching no branch
			// reads only the count and stores nothing.
			InputStream as = (this.getClass()).getResourceAsStream(otherPath + nsl);
			// A missing resource leaves the stream null, and the failure is caught and printed
			// below.
			DataInputStream das = new DataInputStream(as);
			int length = das.readInt();
			if (nsl.equals("Ground.nsl")) {
				groundNames = new String[length];
				groundIds = new int[length];
				for(int i=0; i<length; i++) {
					groundIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					das.readFully(imageByte, 0, len);
					groundNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("Header.nsl")) {
				headerNames = new String[length];
				headerIds = new int[length];
				for(int i=0; i<length; i++) {
					headerIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					das.readFully(imageByte, 0, len);
					headerNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("Role.nsl")) {
				roleNames = new String[length];
				roleIds = new int[length];
				for(int i=0; i<length; i++) {
					roleIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					das.readFully(imageByte, 0, len);
					roleNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("Fighter.nsl")) {
				fighterNames = new String[length];
				fighterIds = new int[length];
				for(int i=0; i<length; i++) {
					fighterIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					das.readFully(imageByte, 0, len);
					fighterNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("A_C.nsl")) {
				acNames = new String[length];
				acIds = new int[length];
				for(int i=0; i<length; i++) {
					acIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					das.readFully(imageByte, 0, len);
					acNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("D_F.nsl")) {
				dfNames = new String[length];
				dfIds = new int[length];
				for(int i=0; i<length; i++) {
					dfIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					das.readFully(imageByte, 0, len);
					dfNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("G_R.nsl")) {
				grNames = new String[length];
				grIds = new int[length];
				for(int i=0; i<length; i++) {
					grIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					das.readFully(imageByte, 0, len);
					grNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("S.nsl")) {
				sNames = new String[length];
				sIds = new int[length];
				for(int i=0; i<length; i++) {
					sIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					das.readFully(imageByte, 0, len);
					sNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("T.nsl")) {
				tNames = new String[length];
				tIds = new int[length];
				for(int i=0; i<length; i++) {
					tIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					das.readFully(imageByte, 0, len);
					tNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("V_Z.nsl")) {
				vzNames = new String[length];
				vzIds = new int[length];
				for(int i=0; i<length; i++) {
					vzIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					das.readFully(imageByte, 0, len);
					vzNames[i] = new String(imageByte);
				}
			}
			
			das.close();
			das = null;
			as = null;
		
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("readBinImageNameAndStart");
		}
	}

	/**
	 * Loads an image stored at the given offset of a packed resource.
	 */
	public Image loadImageAt(String name, long num) {
		byte[] imageByte = null;
		try {
			// The stream is skipped to num, then an int length and that many bytes are read and
			// decoded as an image. Any failure returns null.
			InputStream as = (this.getClass()).getResourceAsStream(name);
			DataInputStream das = new DataInputStream(as);
			as.skip(num);
			imageByte = new byte[das.readInt()];
			das.readFully(imageByte, 0, imageByte.length);
			das.close();
			das = null;
			as = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			System.gc();
			return null;
		}
		return Image.createImage(imageByte, 0, imageByte.length);
	}

	/**
	 * @return the value paired with the given name, or -1
	 */
	public int getValueByName(String[] s, String c, int[] values) {
		int i = -1;
		// s and values are parallel arrays. Returns the value paired with the first equal name, or
		// -1.
		int length = s.length;
		for (int j = 0; j < length; j++) {
			if (s[j].equals(c)) {
				i = values[j];
				break;
			}
		}
		return i;
	}

	/**
	 * The loop runs until running is false and paints only while the canvas is shown. A
	 * non-empty title stays for 1500 ms, empty titles are skipped without a pause, and the frame
	 * delay also applies while hidden.
	 */
	public void run() {
		try {
			while (running) {
				if (visual) {
					repaint();
					serviceRepaints();
					// The logo states are advanced here, from the thread, not in paint. Each state
					// checks its own name again, so an empty logo moves on with no pause.
					if (screenState == 0) {
						// keep a non-empty title on screen for a while before moving on
						if (!telecomLogoName.equals("")) {
							sleep(1500);
						}
						if (!spLogoName.equals("")) {
							setPhase(1);
						} else if (!thirdLogoName.equals("")) {
							setPhase(2);
						} else {
							setPhase(3);
						}
					} else if (screenState == 1) {
						if (!spLogoName.equals("")) {
							sleep(1500);
						}
						if (!thirdLogoName.equals("")) {
							setPhase(2);
						} else {
							setPhase(3);
						}
					} else if (screenState == 2) {
						if (!thirdLogoName.equals("")) {
							sleep(1500);
						}
						setPhase(3);
					}
				}
				// This sleep runs even while the canvas is hidden, so a hidden game costs one
				// wakeup per frameDelay.
				sleep(frameDelay);
			}
		} catch (Exception e) {
			lastError = "run error!";
			System.out.println("run error!");
			e.printStackTrace();
		}
	}

	/**
	 * Sleeps the current thread for the given milliseconds.
	 */
	public void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void hideNotify() {
		// While false, run keeps looping but stops repainting.
		visual = false;
	}

	protected void showNotify() {
		visual = true;
	}

	/**
	 * Stores the outcome of a purchase and prepares its message lines.
	 * 
	 * @param ok
	 */
	public void onBuyResult(boolean ok) {
		try {
			buyOk = ok;
			// Both outcomes wrap their message at lineChars into buyMessageLines for
			// drawMessageBox.
			if (buyOk) {
				if (buyOption == 0) {
					buyOkMessage = "成功购买，您可以复活";
				} else if (buyOption == 1) {
					buyOkMessage = "成功购买，金钱增加2000文";
					coins += 2000;
				}
				buyMessageLines = getConvertedStringArray(buyOkMessage, lineChars);
			} else {
				buyFailMessage = "未能成功购买，失败原因：1.非中国移动用户;2.电话卡已经过期;3.余额不足;4.网络故障；5.用户取消;6.发送短信权限被关闭;7.其它";
				buyMessageLines = getConvertedStringArray(buyFailMessage, lineChars);
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastError = "setBuyResult";
		}
	}

	public int getMaxHp() {
		// 400 plus 4 per level, so level 30 gives 520.
		return 400 + level * 4;
	}

	public int getAttack() {
		int gestAttack = 0;
		// The attack sums a base of 30 + 2 * level, the gest in use, the first equipped piece
		// whose type matches the gest's column 3, and every type 3 piece. For example, level 12,
		// gest 10, weapon 8 and extras 3 total 75, and levels 11 to 20 scale that to 75 * 4 / 5 =
		// 60.
		if (activeGest >= 0) {
			gestAttack = gestStats[activeGest][0];
		}
		int equipAttack = 0;
		if (activeGest >= 0) {
			int type = gestStats[activeGest][3];
			for (int i=0; i<equipCount; i++) {
				if (ownedEquips[i][1] == 0) {
					if ( equipStats[ ownedEquips[i][0] ][2] == type) {
						equipAttack = equipStats[ ownedEquips[i][0] ][0];
						break;
					}
				}
			}
		}
		
		int extraAttack = 0;
		for (int i=0; i<equipCount; i++) {
			if ( equipStats[ ownedEquips[i][0] ][2] == 3) {
				extraAttack += equipStats[ ownedEquips[i][0] ][0];
			}
		}
		
		int total = 30 + level * 2 + gestAttack + equipAttack + extraAttack;
		
		if (level <= 10) {
			return total;
		} else if (level <= 20) {
			return total * 4 / 5;
		} else {
			return total * 3 / 4;
		}
	}

	public int getDefense() {
		// The defence sums a base of 20 + 2 * level, the first equipped type 2 piece, and column 1
		// of every type 3 piece. For example, level 5 with armour 6 and extras 2 gives 38.
		int equipDefense = 0;
		for (int i=0; i<equipCount; i++) {
			if (ownedEquips[i][1] == 0) {
				if ( equipStats[ ownedEquips[i][0] ][2] == 2) {
					equipDefense = equipStats[ ownedEquips[i][0] ][1];
					break;
				}
			}
		}
		
		int extraDefense = 0;
		for (int i=0; i<equipCount; i++) {
			if ( equipStats[ ownedEquips[i][0] ][2] == 3) {
				extraDefense += equipStats[ ownedEquips[i][0] ][1];
			}
		}
		
		return 20 + level * 2 + equipDefense + extraDefense;
	}

	public int getEnemyAttack() {
		return targetUnit.attack;
	}

	public int getEnemyDefense() {
		return targetUnit.defense;
	}

	/**
	 * Clears items, level, experience and gold to their starting values.
	 */
	public void resetStats() {
		otherPropCount = 0;
		stoneCount = 0;
		drugCount = 0;
		bookCount = 0;
		equipCount = 0;
		gestCount = 0;
		activeGest = -1;
		// The owned tables must already exist, which loading stage 1 guarantees by calling this
		// after the loaders.
		for (int i = 0; i < ownedGests.length; i++) {
			ownedGests[i][1] = -1;
			ownedGests[i][0] = -1;
		}
		for (int i = 0; i < ownedEquips.length; i++) {
			ownedEquips[i][1] = -1;
			ownedEquips[i][0] = -1;
		}
		for (int i = 0; i < ownedBooks.length; i++) {
			ownedBooks[i] = -1;
		}
		for (int i = 0; i < ownedDrugs.length; i++) {
			ownedDrugs[i][0] = -1;
			ownedDrugs[i][1] = 0;
		}
		for (int i = 0; i < ownedStones.length; i++) {
			ownedStones[i][0] = -1;
			ownedStones[i][1] = 0;
		}
		for (int i = 0; i < ownedOtherProps.length; i++) {
			ownedOtherProps[i] = -1;
		}
		level = 0;
		experience = 0;
		// This matches getMaxHp at level 0, which is 400.
		hp = 400 + level * 4;
		coins = 0;
	}

	/**
	 * @return a value from 0 to 30 derived from the experience
	 */
	public int getLevelForExperience() {
		int value;
		// 10 experience per level up to 10, 20 per level up to 20, and 30 per level up to 30. For
		// example, 100 gives 10, 150 gives 12, 300 gives 20, 450 gives 25 and anything above 600
		// gives 30.
		if (experience <= 100) {
			value = experience / 10;
		} else if (experience <= 300) {
			value = 10 + (experience - 100) / 20;
		} else {
			if (experience > 600) {
				return 30;
			}
			value = 20 + (experience - 300) / 30;
		}
		return value;
	}

	public boolean hasWeaponTypeTwo() {
		// True when a gest is in use and its weapon type, column 3, is 2.
		if (activeGest != -1 && gestStats[activeGest][3] == 2) {
			return true;
		}
		return false;
	}

	public boolean hasActiveItemThree() {
		// True when the catalog piece with id 3 is owned and equipped.
		for (int i = 0; i < equipCount; i++) {
			if (ownedEquips[i][0] == 3 && ownedEquips[i][1] == 0) {
				return true;
			}
		}
		return false;
	}
}
