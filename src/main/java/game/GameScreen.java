package game;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import xiao.action.Action;
import xiao.ai.GameObject;
import xiao.ai.GameState;
import xiao.ai.Position;
import xiao.ai.RenderContext;
import xiao.ai.RoleAI;
import xiao.ai.SpriteSet;
import xiao.ai.TextStyle;
import doc.tree.Element;

/**
 * Main game canvas. It runs its own loop on a separate thread, which init starts as its last step.
 */
public class GameScreen extends GameCanvas implements Runnable {
	public String errorStage = "";
	public String resFolder = "xiao";
	/**
	 * These paths are built once, when the object is created, from the starting resFolder.
	 * Assigning resFolder later does not update them.
	 */
	public String resPath = new StringBuffer().append("/").append(resFolder).append("/").toString();
	public String otherPath = new StringBuffer().append("/").append(resFolder).append("/Other/").toString();
	public String otherMPath = new StringBuffer().append("/").append(resFolder).append("/Other/M/").toString();
	public String otherBPath = new StringBuffer().append("/").append(resFolder).append("/Other/B/").toString();
	public String missionPath = new StringBuffer().append("/").append(resFolder).append("/Other/Mission/").toString();
	MyMIDlet midlet;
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
	int actionState;
	static final int ACTION_0 = 0;
	static final int ACTION_1 = 1;
	static final int ACTION_2 = 2;
	static final int ACTION_3 = 3;
	static final int ACTION_4 = 4;
	static final int ACTION_5 = 5;
	static final int ACTION_6 = 6;
	static final int ACTION_7 = 7;
	int fightSubState;
	static final int FIGHT_0 = 0;
	static final int FIGHT_1 = 1;
	static final int FIGHT_2 = 2;
	static final int FIGHT_3 = 3;
	static final int FIGHT_4 = 4;
	static final int FIGHT_5 = 5;
	static final int FIGHT_6 = 6;
	static final int FIGHT_7 = 7;
	int cursorMode;
	static final int CURSOR_0 = 0;
	static final int CURSOR_1 = 1;
	static final int CURSOR_2 = 2;
	int spriteWidth = 25;
	int spriteHeight = 13;
	int cellSize = 8;
	int iconSize = 10;
	int chunkWidth = 0;
	int fightStep;
	int heroIndex;
	String[] menuLabels;
	int loadStage;
	int animFrame;
	int bgColor = 4340240;
	int textColor = 16777215;
	int highlightColor = 2172423;
	int[] gradientColors = { 8077832, 15440139, 16304136 };
	int barFillColor = 16759623;
	int barBackColor = 15440141;
	int barInnerColor = 5656592;
	int borderColor = 9926453;
	int shadowColor = 5261877;
	String messageTop = "";
	String messageMid = "";
	String messageBottom = "";
	int mainMenuIndex;
	int[][] gridCells;
	int playMenuIndex;
	int[][] playMenuItems;
	int buttonGap = 13;
	int spriteHeight2 = 13;
	int[] leftOptionIcons = { 26, 27, 0 };
	int[] rightOptionIcons = { 26, 27, 6 };
	int[] leftChoiceIcons = { 26, 27, 8, 9 };
	int[] rightChoiceIcons = { 28, 29, 8, 9 };
	int[] volumeIcons = { 2, 3, 28, 29 };
	int[] titleIcons = { 2, 3, 35, 36 };
	int[] leftArrowIcons = { 37, 38 };
	int[] rightArrowIcons = { 39, 40 };
	int textX;
	int textY;
	int cursorRow;
	int rowCount;
	int columnCount;
	int listStart = 0;
	int listLength;
	int listIndex;
	String[][] rawTexts;
	String[][] wrappedTexts;
	String[] detailItems;
	int wordX;
	int wordY;
	int pageCount;
	int frameDelay;
	int scrollOffset = 0;
	int[] subMenuChoices = { 11, 12 };
	int pageIndex;
	int pageTotal;
	int pageOffset;
	public int recordCursor;
	public int recordCount;
	public int rankCursor;
	boolean musicLoaded;
	InputStream inputStream;
	Player musicPlayer;
	boolean musicOn = false;
	boolean musicPaused = false;
	VolumeControl volumeControl = null;
	int volumeLevel = 50;
	boolean showCursor;
	int leftButtonX;
	int leftButtonY;
	int leftButtonWidth;
	int leftButtonHeight;
	int rightButtonX;
	int rightButtonY;
	int rightButtonWidth;
	int rightButtonHeight;
	public int screenWidth;
	public int screenHeight;
	public int phaseCount;
	public int maxPhase;
	public int anchorFlags = 20;
	int cameraCol;
	int maxCameraCol;
	int minCameraCol;
	int tileWidth;
	int screenMarginX;
	int cameraRow;
	int maxCameraRow;
	int minCameraRow;
	int tileHeight;
	int screenMarginY;
	public int cameraPixelX;
	public int cameraPixelY;
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * The width of the one wide character in the literal serves as the width of every character
	 * when laying out text.
	 */
	int charWidth = font.stringWidth("\u952e");
	int fontHeight = font.getHeight();
	int lineGap = 2;
	boolean running = true;
	boolean visible = true;
	/**
	 * These are the default codes for handsets that init does not match. The negative codes are
	 * device-specific navigation and soft keys. key0..key9, keyPound and KEY_STAR are the MIDP
	 * character codes for '0'..'9', '#' and '*'.
	 */
	int keyUp = -1;
	int keyDown = -2;
	int keyLeft = -3;
	int keyRight = -4;
	int keyFire = -5;
	int keySoftLeft = -6;
	int keySoftRight = -7;
	int key1 = 49;
	int key2 = 50;
	int key3 = 51;
	int key4 = 52;
	int key5 = 53;
	int key6 = 54;
	int key7 = 55;
	int key8 = 56;
	int key9 = 57;
	int key0 = 48;
	int keyPound = 35;
	int KEY_STAR = 42;
	boolean anyKeyHeld;
	boolean key2Held;
	boolean key3Held;
	boolean key1Held;
	boolean busy2;
	boolean finished;
	boolean headerShown;
	boolean paused;
	boolean loaded;
	boolean soundOn;
	boolean hintShown;
	boolean menuOpen;
	boolean tabOpen;
	boolean mapOpen;
	boolean key1Locked;
	boolean buttonHeld;
	boolean key2Locked;
	boolean selectHeld;
	boolean key3Locked;
	boolean fireHeld;
	boolean key2Pressed;
	boolean backHeld;
	boolean redraw;
	boolean busy;
	public Image backgroundImage;
	public Image backBuffer;
	public Image dialogImage;
	public Image frameImage;
	public Image leftDecor;
	public Image rightDecor;
	public Image cursorImage;
	public Image spriteSheet;
	public Image iconImage;
	public Image arrowImage;
	public Image spriteImage;
	public Image tabImage;
	public Image blankImage;
	public Image checkImage;
	public Image noneImage;
	public Image cursorIcon;
	public Random random = new Random();
	String pendingMessage;
	TextDataLoader loader = new TextDataLoader(this);
	MissionSceneHandler soundManager = new MissionSceneHandler(this);
	Inventory inventory = new Inventory(this);
	InputHandler input = new InputHandler(this);
	Image mapBuffer;
	Image bufferImage;
	Graphics screenGraphics;
	Graphics bufferGraphics;
	boolean useBuffer;
	int drawnStartX;
	int drawnEndX;
	int drawnStartY;
	int drawnEndY;
	int drawnTileX;
	int drawnTileSize;
	/**
	 * Each name's numeric prefix equals its index, 0 through 26.
	 */
	String[] levelNames = { "0_Teacher", "1_FirstToNanHai", "2_MeetLingZhang", "3_PassDrawing", "4_WuPoison",
			"5_LingZhiAndShakeGrass", "6_ReadyToGuiShan", "7_MeetLiJia", "8_Ghost", "9_DoctorQiu", "10_WuCured",
			"11_TigerAndOctopus", "12_DeliverDrug", "13_FindSkull", "14_KnowTreasure", "15_MeetJiang", "16_MeetTian",
			"17_ReadyToJinTian", "18_FortHeiLong", "19_SaveTieChui", "20_VillageMuNiu", "21_YuXuanGuan",
			"22_GetDocument", "23_MonsterTusk", "24_WuArrested", "25_KillPirateHeader", "26_End" };
	int sequenceIndex;
	int levelIndex;
	String[] fragmentNames;
	int groupCount;
	String[] labels;
	short[][] wallCells;
	String[][] sceneNames;
	short[][][] mapFrames;
	short[][][] eventFrames;
	short[][] eventCells;
	public int tilePixels = 16;
	Image tileImage;
	int tileStart;
	int tileEnd;
	String tileName;
	int[] tileOrder;
	int sceneIndex;
	int mapRows;
	public int tileOffsetX;
	public int tileOffsetY;
	int tileRows = 90;
	int tileCols = 100;
	/**
	 * Indexed [column][row], so the array is 100 by 90.
	 */
	byte[][] tileBits = new byte[tileCols][tileRows];
	int[] tileValues;
	int dialogCount = 128;
	int dialogIndex;
	String[][] dialogEntries = new String[dialogCount][2];
	Image[] dialogImages;
	int textCount = 64;
	int textIndex;
	String[] textEntries = new String[textCount];
	short[] textFlags = new short[textCount];
	int slotCount = 128;
	int slotIndex;
	short[][] slotData = new short[slotCount][4];
	short[][] slotCells = new short[slotCount][8];
	/**
	 * 100 * 16 / 2 + 1 = 801 entries, one more than cellCount below.
	 */
	int tileCount = tileCols * tilePixels / 2 + 1;
	int wayCount;
	short[][] wayCells = new short[tileCount][2];
	int spriteCount = 256;
	public short[][] spriteCells = new short[spriteCount][3];
	public short[][] spriteCells2 = new short[spriteCount][3];
	public short[][] spriteCells3 = new short[spriteCount][3];
	public short[][] spriteCells4 = new short[spriteCount][3];
	int barrierCount;
	int barrierIndex;
	int pathCount;
	int pathIndex;
	/**
	 * cellCount is 100 * 16 / 2 = 800 and cellCount2 is 90 * 16 / 2 = 720. Changing tileCols,
	 * tileRows or tilePixels resizes every array built from them.
	 */
	int cellCount = tileCols * tilePixels / 2;
	int cellCount2 = tileRows * tilePixels / 2;
	public short[][] pathCells = new short[cellCount][2];
	public short[][] cellPositions = new short[cellCount][2];
	public short[][] pathCells2 = new short[cellCount2][2];
	public short[][] pathCells3 = new short[cellCount2][2];
	int scrollCol;
	int scrollRow;
	int scrollCols;
	int scrollRows;
	int scrollStepX;
	int scrollStepY;
	int blockCols = 15;
	int blockRows = 20;
	byte[][] blockMap = new byte[blockRows][blockCols];
	short tileMarginX;
	short tileMarginY;
	int goCapacity = 16;
	int goIndex;
	String[] goNames = new String[goCapacity];
	short[] goFlags = new short[goCapacity];
	int roleCount = 32;
	int roleIndex;
	short[][] cellBounds = new short[roleCount][4];
	short[][] cellBounds2 = new short[roleCount][8];
	final int maxPositions;
	Position[] positions;
	int positionCount;
	RoleAI battleHandler;
	String[][] roleNames;
	short[][][][] roleFrames;
	short[][] roleCells;
	public String saveName;
	final int maxUnits;
	GameState[] unitStates;
	int unitCount;
	public RenderContext renderContext;
	String[] unitNames;
	short[][][][] fighterFrames;
	short[][] fighterCells;
	String fighterName;
	public SpriteSet spriteSet;
	public TextStyle upButton;
	public TextStyle leftButton;
	public TextStyle rightButton;
	final int maxFights;
	int[] fightIds;
	int[] fightSlots;
	int fightIndex;
	final int maxObjects;
	GameObject[] objects;
	int objectIndex;
	final int maxEffects;
	int[] effectIds;
	int[] effectSlots;
	int effectIndex;
	final int maxActive;
	GameObject[] activeObjects;
	int activeIndex;
	StageData stage;
	Mission mission;
	Mission nextMission;
	Element element;
	public Position player;
	public GameState gameState;
	public GameState targetState;
	Action currentAction;
	int pendingIndex;
	boolean[] flags;
	int level;
	int score;
	int hintIndex;
	int hintSpeed;
	int markX;
	int markY;
	int lastX;
	int lastY;
	int selectedCol;
	int selectedRow;
	boolean menuShown;
	String[] labelList;
	String[] valueNames;
	int menuCount;
	int menuIndex;
	int subMenuIndex;
	int[] mapSlots;
	int[][] mapGrid;
	int mapOffset;
	int activeTab;
	int mapCursor;
	int[] routeSlots;
	int[][] routeGrid;
	int routeX;
	int routeY;
	int stageTopY;
	int stageY;
	int stageBottomY;
	int stageGap;
	int barX;
	int barY;
	int barWidth;
	int barHeight;
	int textColumns;
	int panelX;
	int panelY;
	int panelWidth;
	int panelHeight;
	int panelRows;
	int panelCols;
	int lineHeight;
	int lineHeight2;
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
	int itemTypeCount;
	int equipTypeCount;
	int skillTypeCount;
	int herbTypeCount;
	int weaponTypeCount;
	int questFlagCount;
	String[] itemNames;
	String[] itemInfos;
	String[] skillNames;
	String[] skillInfos;
	String[] weaponNames;
	String[] weaponInfos;
	String[][] itemTexts;
	String[][] skillTexts;
	String[][] weaponTexts;
	String[][] armorTexts;
	int[][] itemStats;
	int[][] skillStats;
	int[][] weaponStats;
	int[] armorStats;
	int shopIndex;
	public int selectedItem;
	public int itemLevel;
	public int itemAmount;
	public int itemPrice;
	public int itemStock;
	int priceLimit;
	int[][] enemyStats;
	int[][] enemyDrops;
	int[] enemyLevels;
	int[][] bossStats;
	int[][] bossDrops;
	int[] bossLevels;
	int battleTurn;
	int battleRound;
	int battleTimer;
	int battleDamage;
	int battleTarget;
	int battleSource;
	int[] damageValues;
	int[] damageTimers;
	int rewardGold;
	int rewardExp;
	int rewardItem;
	int rewardCount;
	int rewardIndex;
	int rewardTimer;
	boolean battleOver;
	boolean battleWon;
	boolean battlePaused;
	boolean battleAuto;
	boolean battleEscaped;
	String introText;
	String helpText;
	String aboutText;
	String exitText;
	String saveText;
	String loadText;
	String newGameText;
	String continueText;
	String settingsText;
	String soundText;
	String volumeText;
	String confirmText;
	String cancelText;
	String backText;
	String okText;
	String smsText;
	String failText;
	String successText;
	String[] menuItems;
	String[] subMenuItems;
	int menuCursor;
	int menuScroll;
	int menuTimer;
	String[] exchangeTitles;
	String[] exchangeDescriptions;
	String[][] exchangeLines;
	String[] exchangeCodes;
	int[][] mapPositions;
	int mapCursorX;
	int mapCursorY;
	int mapTargetX;
	int mapTargetY;
	String[] shopNames;
	String[] shopInfos;
	String[] shopTitles;
	String[] shopHints;
	int[] shopPrices;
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
	public byte[][] recordData;
	public boolean saving;
	String smsNumber;
	String smsContent;
	boolean smsSent;
	String smsResult;
	boolean smsSending;
	String statusText;
	String statusDetail;
	String[] statusLines;
	int statusIndex;
	final int STATE_OFF;
	final int STATE_ON;

	public GameScreen(MyMIDlet midlet) {
		// Passing false keeps game-action key events flowing to the key handlers instead of
		// suppressing them.
		super(false);
		maxPositions = 32;
		// The literal array sizes here and below match the max* constants set beside them, and
		// loadResources also fills the arrays with literal counts. All of these must change
		// together.
		positions = new Position[32];
		battleHandler = new RoleAI(this);
		maxUnits = 8;
		unitStates = new GameState[8];
		renderContext = new RenderContext(this);
		spriteSet = new SpriteSet(this);
		upButton = new TextStyle(spriteSet);
		leftButton = new TextStyle(spriteSet);
		rightButton = new TextStyle(spriteSet);
		maxFights = 64;
		fightIds = new int[64];
		fightSlots = new int[64];
		maxObjects = 50;
		objects = new GameObject[50];
		maxEffects = 32;
		effectIds = new int[32];
		effectSlots = new int[32];
		maxActive = 8;
		activeObjects = new GameObject[8];
		// -1 is outside every array index, so these start with nothing chosen.
		pendingIndex = -1;
		flags = new boolean[6];
		hintSpeed = 2;
		// -999 lies outside any screen coordinate.
		markX = -999;
		markY = -999;
		lastX = -999;
		lastY = -999;
		selectedCol = -1;
		selectedRow = -1;
		labelList = new String[4];
		valueNames = new String[3];
		lineHeight = 36;
		lineHeight2 = 19;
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
		shopIndex = -1;
		selectedItem = -1;
		// This runs while itemLevel is still 0, so itemPrice starts at 400. It is not recomputed
		// here when itemLevel changes.
		itemPrice = 400 + itemLevel * 4;
		priceLimit = 600;
		exchangeTitles = new String[] { "\u5151\u6362\u94f6\u4e24", "", "", "" };
		exchangeDescriptions = new String[] {
				"\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c\u53ef\u4ee5\u5151\u63622000\u6587", "", "", "" };
		exchangeLines = new String[4][];
		mapPositions = new int[][] { { 90, 80 }, { 100, 30 }, { 160, 100 }, { 60, 90 }, { 110, 150 },
				{ 170, 120 }, { 20, 50 }, { 10, 120 }, { 100, 230 }, { 150, 190 }, { 190, 220 } };
		recordData = new byte[5][];
		saving = false;
		smsNumber = "";
		smsContent = "";
		statusText = "";
		statusDetail = "";
		STATE_OFF = 0;
		STATE_ON = 1;
		setFullScreenMode(true);
		this.midlet = midlet;
	}

	public void init() {
		loader.loadWords();
		loader.loadPhoneConfig();
		loader.loadSms();
		gridCells = new int[][] { { 0, 1, 2, 3 }, { 2, 3, 4, 5 }, { 6, 7 }, { 8, 9 }, { 20, 21, 16, 17 },
				{ 10, 11, 2, 3 } };
		playMenuItems = new int[][] { { 12, 13, 2, 3 }, { 2, 3, 4, 5 }, { 6, 7 }, { 8, 9 }, { 18, 19, 16, 17 },
				{ 20, 21, 16, 17 }, { 10, 11, 2, 3 } };
		// pendingMessage must be non-null before init runs, or these equals calls throw. Only
		// "Original" reads the size from the canvas. Every other value keeps whatever screenWidth
		// and screenHeight already hold.
		if (pendingMessage.equals("Original")) {
			screenWidth = getWidth();
			screenHeight = getHeight();
		}
		// key codes differ by handset model
		if (!pendingMessage.equals("motoK3") && !pendingMessage.equals("motoE1070")) {
			if (!pendingMessage.equals("motoE2") && !pendingMessage.equals("motoV8")) {
				if (pendingMessage.equals("motoE680")) {
					keyUp = -1;
					keyDown = -2;
					keyLeft = -3;
					keyRight = -4;
					keyFire = -5;
					keySoftLeft = -6;
					keySoftRight = -7;
				} else if (pendingMessage.equals("motoA1200")) {
					keyUp = -1;
					keyDown = -2;
					keyLeft = -3;
					keyRight = -4;
					keyFire = -5;
					keySoftLeft = -30;
					keySoftRight = -31;
				} else if (pendingMessage.equals("seM608")) {
					keyUp = -1;
					keyDown = -2;
					keyLeft = -3;
					keyRight = -4;
					keyFire = -5;
					keySoftLeft = 113;
					keySoftRight = 112;
				}
			} else {
				keyUp = -1;
				keyDown = -2;
				keyLeft = -3;
				keyRight = -4;
				keyFire = -5;
				keySoftLeft = -21;
				keySoftRight = -22;
			}
		} else {
			// On these two models the directional keys are remapped as well, not just the soft
			// keys.
			keyUp = -1;
			keyDown = -6;
			keyLeft = -2;
			keyRight = -5;
			keyFire = -20;
			keySoftLeft = -21;
			keySoftRight = -22;
		}
		// touch-screen handsets get on-screen soft buttons
		if (!pendingMessage.equals("motoE680") && !pendingMessage.equals("motoA1200")
				&& !pendingMessage.equals("seM608") && !pendingMessage.equals("dopod818")
				&& !pendingMessage.equals("dopodS1")) {
			showCursor = false;
		} else {
			showCursor = true;
			leftButtonX = 0;
			// The soft buttons are 50x30, anchored to the bottom corners. On a 176x208 screen the
			// left one sits at (0, 178) and the right one at (126, 178). This depends on
			// screenWidth and screenHeight being set above.
			leftButtonY = screenHeight - 30;
			leftButtonWidth = 50;
			leftButtonHeight = 30;
			rightButtonX = screenWidth - 50;
			rightButtonY = screenHeight - 30;
			rightButtonWidth = 50;
			rightButtonHeight = 30;
		}
		// At any other width, tileMarginX and tileMarginY stay at 0.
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
		loadImages("start");
		startAlarm();
		// The first non-empty message picks the phase, in the order top, middle, bottom. If all
		// three are empty, phase 3 is used.
		if (!messageTop.equals("")) {
			setPhase(0);
		} else if (!messageMid.equals("")) {
			setPhase(1);
		} else if (!messageBottom.equals("")) {
			setPhase(2);
		} else {
			setPhase(3);
		}
		// The loop thread starts only after every field above is set, so its first frame sees a
		// complete setup.
		new Thread(this).start();
	}

	// loads the game resources one stage per call
	public void loadResources() {
		// Stages run 0 through 10, one per call. If a stage throws, loadStage is not advanced, so
		// the next call repeats that same stage.
		try {
			if (loadStage == 0) {
				freeImages("start");
				loadImages("play");
				// A width not listed here leaves stageY and stageGap as they were, but stageTopY
				// and stageBottomY are still derived from them. For example, a 240x320 screen
				// gives stageY 200, stageTopY 170 and stageBottomY 230.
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
				initMenus();
				initTexts();
				resetGame();
				clearRecords();
				loadStage++;
			} else if (loadStage == 1) {
				loader.loadStory();
				loader.loadRecordLayout();
				// The item, equip, skill, herb, weapon and quest-flag counts must be set before
				// this line. With 10 items, 5 equips, 8 skills, 4 herbs, 6 weapons and 20 flags,
				// the size is 11 + 20 + 10 + 8 + 8 + 12 + 20 + 6 = 95 bytes.
				recordSize = 11 + itemTypeCount * 2 + equipTypeCount * 2 + skillTypeCount + herbTypeCount * 2
						+ weaponTypeCount * 2 + questFlagCount + 6;
				// Five buffers, matching the five slots of recordData. All of them are resized
				// whenever this stage runs.
				for (int i1 = 0; i1 < 5; i1++) {
					recordData[i1] = new byte[recordSize];
				}
				loadStage++;
			} else if (loadStage == 2) {
				input.init();
				// rawTexts and wrappedTexts need at least listLength entries. Lines are wrapped to
				// whatever chunkWidth holds at this point.
				for (int i1 = 0; i1 < listLength; i1++) {
					wrappedTexts[i1] = wrapLines(rawTexts[i1], chunkWidth);
				}
				// The constructor's text for slot 0 is replaced by smsText before splitting. Each
				// description is split at textColumns + 1.
				exchangeDescriptions[0] = smsText;
				for (int i1 = 0; i1 < exchangeDescriptions.length; i1++) {
					exchangeLines[i1] = splitText(exchangeDescriptions[i1], textColumns + 1);
				}
				loadStage++;
			} else if (loadStage == 3) {
				loader.loadRoles();
				roleFrames = loader.loadFrames("RoleFrames");
				loadStage++;
			} else if (loadStage == 4) {
				loader.loadFighters();
				fighterFrames = loader.loadFrames("FighterFrames");
				loadStage++;
			} else if (loadStage == 5) {
				// Only the first frame set in WeaponFrames is kept.
				short[][][][] ss = loader.loadFrames("WeaponFrames");
				spriteSet.weaponFrames = ss[0];
				loader.loadWeapons();
				loadStage++;
			} else if (loadStage == 6) {
				loader.loadScenes();
				loadStage++;
			} else if (loadStage == 7) {
				loader.loadEvents();
				loadStage++;
			} else if (loadStage == 8) {
				// The off-screen images take the screen size at this moment, so screenWidth and
				// screenHeight must be final by now. With useBuffer set, a second full-screen
				// image is allocated as well.
				if (useBuffer) {
					mapBuffer = Image.createImage(screenWidth, screenHeight);
					screenGraphics = mapBuffer.getGraphics();
					bufferImage = Image.createImage(screenWidth, screenHeight);
					bufferGraphics = bufferImage.getGraphics();
				} else {
					mapBuffer = Image.createImage(screenWidth, screenHeight);
					screenGraphics = mapBuffer.getGraphics();
				}
				soundManager.init();
				loadStage++;
			} else if (loadStage == 9) {
				loadImagePack("Ground.nsl");
				loadImagePack("Header.nsl");
				loadImagePack("Role.nsl");
				loadImagePack("Fighter.nsl");
				loadImagePack("A_C.nsl");
				loadImagePack("D_F.nsl");
				loadImagePack("G_R.nsl");
				loadImagePack("S.nsl");
				loadImagePack("T.nsl");
				loadImagePack("V_Z.nsl");
				loadStage++;
			} else if (loadStage == 10) {
				// The counts 32 and 8 match the lengths of positions and unitStates.
				for (int i1 = 0; i1 < 32; i1++) {
					positions[i1] = new Position(battleHandler);
				}
				for (int i1 = 0; i1 < 8; i1++) {
					unitStates[i1] = new GameState(renderContext);
				}
				// Resetting to 0 means another call would run the whole sequence again from stage
				// 0. Phase 6 follows the final stage.
				loadStage = 0;
				setPhase(6);
			}
		} catch (Exception e1) {
			// errorStage records where the failure happened. loadStage keeps its value.
			errorStage = "startLoad";
			e1.printStackTrace();
		}
	}
}
