package game;

import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import xiao.action.Action;
import xiao.action.ActionRef;
import xiao.action.Cell;
import xiao.action.FightAction;
import xiao.action.FlagAction;
import xiao.action.ItemAction;
import xiao.action.MoveAction;
import xiao.action.ResourceAction;
import xiao.action.SelectAction;
import xiao.action.TalkAction;
import xiao.action.TaskAction;
import xiao.action.Tile;
import xiao.ai.BattleHandler;
import xiao.ai.BattleListener;
import xiao.ai.Position;
import game.Unit;
import doc.token.Layout;
import doc.token.Token;

public class GameScreen
        extends GameCanvas
        implements Runnable {

    public String lastError = "";
    public String rootPath = "/" + resourceFolder + "/";
    int screenState;
    static final int SCROLL_STEP = 5;
    static final int MAX_PAGES = 16;
    int subState;
    static final int KEY_SOFT_RIGHT = 19;
    int actionState;
    int fightSubState;
    int cursorCol;
    int spriteWidth = 25;
    int chunkWidth = 0;
    int fightStep;
    int heroIndex;
    String messageTop = "";
    String messageMid = "";
    String messageBottom = "";
    int[][] gridCells;
    int textX;
    int textY;
    int textWidth;
    int textHeight;
    int rowY;
    int itemCount2 = 0;
    int listIndex;
    String[][] itemTable;
    String[] detailItems;
    int wordX;
    int wordY;
    int wordAreaWidth;
    int wordAreaHeight;
    int wordCount = 0;
    int frameDelay;
    int scrollOffset;
    public int itemCount;
    boolean useAltMenu;
    InputStream inputStream;
    Player musicPlayer;
    boolean musicOn = false;
    boolean autoBattle = false;
    VolumeControl volumeControl = null;
    int volumeLevel = 50;
    public int screenWidth;
    public int screenHeight;
    int tileWidth;
    int screenMarginX;
    int tileHeight;
    int screenMarginY;
    int charWidth = font.stringWidth("键");
    int fontHeight = font.getHeight();
    int lineGap = 2;
    boolean running = true;
    boolean anyKeyHeld;
    boolean key3Held;
    public Image backgroundImage;
    public Image backBuffer;
    public Image bottomImage;
    public Image frameImage;
    public Image leftDecor;
    public Image rightDecor;
    public Image cursorImage;
    public Image spriteSheet;
    public Image digitImage;
    public Image arrowImage;
    public Image spriteImage;
    public Image tabImage;
    public Image blankImage;
    public Image checkImage;
    public Image noneImage;
    public Image weaponImage;
    MissionSceneHandler soundManager = new MissionSceneHandler(this);
    Inventory inventory = new Inventory(this);
    String[] labels;
    byte[][] bitGrid = new byte[gridRows][gridCols];
    int tileCount = gridRows * tilePixels / 2 + 1;
    int gridSize;
    int cellSize = 16;
    Position[] enemies;
    int enemyCount;
    BattleHandler battleHandler;
    String[][] roleNames;
    short[][][][] roleFrames;
    short[][] roleParams;
    public String playerName;
    Unit[] fightUnits;
    public BattleListener battleListener;
    int[] slotPrices;
    StageData inventory2;
    Mission mission;
    public Position player;
    public Unit activeUnit;
    public Unit gameState;
    Action currentAction;
    int listTop2;
    int listCenterY;
    int listHeight;
    int pageIndex;
    boolean introShown;
    String[] labelList;
    int menuCount;
    int menuIndex;
    int menuHeight;
    int[] mapSlots;
    int[][] mapRows2;
    int highlightIndex;
    int mapOffset;
    int activeTab;
    int[] itemIds;
    int[][] itemPositions;
    int bonusAValue;
    int panelX;
    int panelY;
    int panelWidth;
    int panelHeight;
    int charsPerLine;
    int listBlockHeight;
    int listTop;
    int detailTop;
    int detailBlockHeight;
    int score;
    int detailY;
    int tabHeight;
    int tabTop;
    int charBuffer;
    int detailBoxHeight;
    int level2;
    int currentHealth;
    int t;
    String[] watchNames;
    String[] equipNames;
    String[] itemNames;
    String[] itemNames2;
    String[] categoryNames;
    String[] itemTexts;
    String[][] descriptions;
    int selectedItem;
    public int gold;
    public int hpValue;
    public int coins;
    int[][] questFlags;
    int listLength2;
    int activeCount;
    int armorIndex;
    int skillCount;
    int rankCount;
    int amuletIndex;
    int potionIndex;
    int scrollIndex;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    boolean hasDetail;
    boolean insufficientGold;
    boolean inventoryFull;
    boolean skipBack;
    int rankBonus;
    int backCounter;
    int costDelta;
    String[] listLabels;
    boolean fullMenu;

    /**
     * Horizontal margin by width: 240 and wider gives 110, 177..239 gives 90, 129..176 gives 70,
     * else 50. A 176-wide screen therefore gets 70, since the 90 step needs more than 176.
     */
    public void setupMetrics() {
        if (this.screenWidth >= 240) {
            this.screenMarginX = 110;
        } else if (this.screenWidth > 176) {
            this.screenMarginX = 90;
        } else if (this.screenWidth > 128) {
            this.screenMarginX = 70;
        } else {
            this.screenMarginX = 50;
        }
        // Vertical margin by height: 260 and taller gives 110, 221..259 gives 90, 161..220 gives
        // 70, else 50.
        if (this.screenHeight >= 260) {
            this.screenMarginY = 110;
        } else if (this.screenHeight > 220) {
            this.screenMarginY = 90;
        } else if (this.screenHeight > 160) {
            this.screenMarginY = 70;
        } else {
            this.screenMarginY = 50;
        }
        this.tileWidth = 6;
        this.tileHeight = 6;
    }

    public void layoutScreen() {
        // Characters per line, assuming every character is charWidth wide; 20 pixels are kept for
        // side margins.
        this.chunkWidth = (this.screenWidth - 20) / this.charWidth;
        this.textX = 8;
        this.textY = 30;
        this.textWidth = this.screenWidth - 20;
        this.textHeight = this.screenHeight - 40;
        this.rowY = 6;
        // Text lines per page. With textHeight 280, fontHeight 16 and lineGap 2 this is 280 / 18 =
        // 15.
        this.itemCount2 = this.textHeight / (this.fontHeight + this.lineGap);
        this.wordX = 8;
        this.wordY = 10;
        this.wordAreaWidth = this.screenWidth - 20;
        this.wordAreaHeight = this.screenHeight - 20;
        this.wordCount = this.wordAreaHeight / (this.fontHeight + this.lineGap);
        this.listHeight = 2 * (this.fontHeight + this.lineGap) + 10;
        this.listTop2 = this.screenHeight - this.listHeight;
        this.listCenterY = this.screenHeight / 2 - this.listHeight / 2;
        if (this.fullMenu) {
            this.mapSlots = new int[]{8, 14, 9, 10, 11, 13, 12};
            this.itemIds = new int[]{5, 9, 10, 15, 12};
        } else {
            this.mapSlots = new int[]{8, 14, 9, 10, 11, 13};
            this.itemIds = new int[]{5, 9, 10, 15};
        }
        int slotCount = 0;
        int slotStartX = 0;
        int iconSpacingX = 0;
        int itemSlotCount = 0;
        int itemStartX = 0;
        int iconSpacingY = 0;
        // Only a width of exactly 240 gets the wide spacing; wider screens fall to the 176 branch.
        // Below 128 both counts stay 0 and no icon positions are made.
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
        // Same centering for the item row, e.g. 5 slots, spacing 14 at width 240: (240 - 56 - 125)
        // / 2 = 29.
        itemStartX = (this.screenWidth - iconSpacingY * (itemSlotCount - 1) - this.spriteWidth * itemSlotCount) / 2;
        this.mapRows2 = new int[slotCount][2];

        for (int i1 = 0; i1 < slotCount; ++i1) {
            this.mapRows2[i1][0] = slotStartX + i1 * (this.spriteWidth + iconSpacingX);
            this.mapRows2[i1][1] = this.screenHeight - 20;
        }

        this.itemPositions = new int[itemSlotCount][2];

        for (int i2 = 0; i2 < itemSlotCount; ++i2) {
            this.itemPositions[i2][0] = itemStartX + i2 * (this.spriteWidth + iconSpacingY);
            this.itemPositions[i2][1] = this.screenHeight - 20;
        }

        // Wide screens get a fixed 176x220 panel centered on screen; smaller screens use the whole
        // screen.
        if (this.screenWidth > 176) {
            this.panelWidth = 176;
            this.panelHeight = 220;
        } else {
            this.panelWidth = this.screenWidth;
            this.panelHeight = this.screenHeight;
        }

        this.panelX = this.screenWidth / 2 - this.panelWidth / 2;
        this.panelY = this.screenHeight / 2 - this.panelHeight / 2;
        this.boxX = this.panelX + 10;
        this.boxY = this.panelY + this.panelHeight / 2 - 20;
        this.boxWidth = this.panelWidth - 20;
        this.boxHeight = 40;
        this.charsPerLine = (this.panelWidth - 30) / this.charWidth;
        // Four rows of fontHeight + 5 plus a 1-pixel line plus four rows of fontHeight + 2. With
        // fontHeight 16: 84 + 1 + 72 = 157.
        this.listBlockHeight = 4 * (this.fontHeight + 4 + 1) + 1 + 4 * (this.fontHeight + 2);
        // Centers the list block in the panel, leaving 10 pixels at the bottom.
        this.listTop = this.panelY + (this.panelHeight - 10 - this.listBlockHeight) / 2;
        this.detailTop = this.listTop + 4 * (this.fontHeight + 4 + 1) + 4;
        this.detailBoxHeight = this.detailBlockHeight + 6;
        this.tabTop = this.panelY + (this.panelHeight - 10 - (this.tabHeight + this.detailBoxHeight)) / 2;
        this.level2 = this.tabTop + this.tabHeight;
        this.charBuffer = this.panelWidth - 9;
        this.detailBlockHeight = 3 * (this.fontHeight + 4 + 1) + 1 + 4 * (this.fontHeight + 2);
        this.score = this.level2 + (this.detailBoxHeight - 2 - this.detailBlockHeight) / 2;
        this.detailY = this.score + 3 * (this.fontHeight + 4 + 1) + 2;
    }

    public void loadImages(String phase) {
        try {
            // All images of a phase share one try block, so the first failing load leaves the
            // later images of that phase unloaded. lastError then holds the exception text.
            if (phase.equals("start")) {
                // An empty message name means that image is not loaded and the field keeps its
                // previous value.
                if (!this.messageTop.equals("")) {
                    this.backgroundImage = Image.createImage(this.rootPath + this.messageTop + ".png");
                }

                if (!this.messageMid.equals("")) {
                    this.backBuffer = Image.createImage(this.rootPath + this.messageMid + ".png");
                }

                if (!this.messageBottom.equals("")) {
                    this.bottomImage = Image.createImage(this.rootPath + this.messageBottom + ".png");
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
                this.blankImage = Image.createImage(this.rootPath + "TouchMenu.png");
                this.checkImage = Image.createImage(this.rootPath + "ShadowA.png");
                this.noneImage = Image.createImage(this.rootPath + "ShadowB.png");
                this.weaponImage = Image.createImage(this.rootPath + "Weapon.png");
            }

        } catch (Exception e) {
            this.lastError = "loadImage" + e.toString();
            e.printStackTrace();
        }
    }

    public void releaseImages(String phase) {
        // Only some images are dropped. frameImage, rightDecor, tabImage, checkImage, noneImage
        // and weaponImage stay loaded in both cases. "play" drops the start-phase menu images plus
        // two play images.
        if (phase.equals("start")) {
            this.bottomImage = null;
            this.backBuffer = null;
            this.backgroundImage = null;
            this.leftDecor = null;
        } else if (phase.equals("play")) {
            this.arrowImage = null;
            this.digitImage = null;
            this.spriteSheet = null;
            this.cursorImage = null;
            this.blankImage = null;
            this.spriteImage = null;
        }
    }

    public void endBattle() {
        try {
            // The name has no leading slash, so it resolves against this class's package rather
            // than rootPath.
            this.inputStream = this.getClass().getResourceAsStream("music.mid");
            // The player is created here but not started; setPendingAttack starts it.
            this.musicPlayer = Manager.createPlayer(this.inputStream, "audio/midi");
            // -1 makes the MIDI loop until stopped.
            this.musicPlayer.setLoopCount(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scrollMap() {
        // After this, musicPlayer is null. endBattle must run again before setPendingAttack can
        // play; otherwise its NullPointerException is caught and printed.
        try {
            this.musicPlayer.stop();
            this.musicPlayer.close();
            this.musicPlayer = null;
            this.inputStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPendingAttack() {
        if (this.musicOn) {
            try {
                this.musicPlayer.start();
                // The volume control is fetched and set only on the first start. Later starts
                // reuse it without reapplying volumeLevel.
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
        this.screenState = screenState;
        if (this.screenState == 6) {
            this.useAltMenu = false;
        } else if (this.screenState == 8) {
            this.listIndex = 0;
            // Each entry of state 8 restarts at the first row of itemTable and pages it by
            // itemCount2 lines.
            this.resetCursor(this.itemTable[this.listIndex], this.itemCount2);
        } else if (this.screenState == 11) {
            this.resetCursor(this.detailItems, this.wordCount);
        } else if (this.screenState == 14) {
            this.scrollOffset = this.frameDelay;
        } else if (this.screenState == 16) {
            this.useAltMenu = true;
            // State 16 also starts event 1 at once.
            this.runEvent(1);
        }

    }

    /**
     * Each subState expects currentAction to be a specific action type. A mismatch throws
     * ClassCastException.
     */
    public void runEvent(int subState) {
        this.subState = subState;
        int idx;
        int value;
        if (subState == 2) {
            this.resetCursor(((TalkAction) this.currentAction).lines, this.pageIndex);
        } else if (subState == 3) {
            this.resetCursor(((Tile) this.currentAction).lines, this.pageIndex);
        } else if (subState == 12) {
            this.resetCursor(((FlagAction) this.currentAction).lines, this.pageIndex);
        } else if (subState == 5) {
            MoveAction moveAction = (MoveAction) this.currentAction;
            // Flag values other than 0 and 1 leave the flag unchanged.
            if (moveAction.flagValue == 1) {
                this.inventory2.flags[moveAction.flagIndex] = true;
            } else if (moveAction.flagValue == 0) {
                this.inventory2.flags[moveAction.flagIndex] = false;
            }
        } else if (subState == 4) {
            this.chooseRandomTarget();
            this.attackTarget();
        } else if (subState == 6) {
            this.followPlayer();
        } else if (subState == 7) {
            this.introShown = false;
        } else if (subState == 8) {
            this.loadImages(((ActionRef) this.currentAction).phase);
        } else if (subState == 9) {
            this.removeSprite(((Cell) this.currentAction).actor);
        } else if (subState == 11) {
            ResourceAction resourceAction = (ResourceAction) this.currentAction;
            // Single items are added only when not owned. Drug and Stone stack onto an owned
            // entry, signalled by the true argument.
            if (resourceAction.kind.equals("Gest")) {
                idx = this.indexOf(this.watchNames, resourceAction.itemName);
                if (!this.inventory.hasGest(idx)) {
                    this.inventory.addGest(idx);
                }
            } else if (resourceAction.kind.equals("Equip")) {
                idx = this.indexOf(this.equipNames, resourceAction.itemName);
                if (!this.inventory.hasEquip(idx)) {
                    value = this.inventory.equipValue(idx);
                    this.inventory.addEquip(idx, value);
                }
            } else if (resourceAction.kind.equals("Book")) {
                idx = this.indexOf(this.itemNames, resourceAction.itemName);
                if (!this.inventory.hasBook(idx)) {
                    this.inventory.addBook(idx);
                }
            } else if (resourceAction.kind.equals("Drug")) {
                idx = this.indexOf(this.itemNames2, resourceAction.itemName);
                if (!this.inventory.hasDrug(idx)) {
                    this.inventory.addDrug(false, idx, resourceAction.amount);
                } else {
                    this.inventory.addDrug(true, idx, resourceAction.amount);
                }
            } else if (resourceAction.kind.equals("Stone")) {
                idx = this.indexOf(this.categoryNames, resourceAction.itemName);
                if (!this.inventory.hasStone(idx)) {
                    this.inventory.addStone(false, idx, resourceAction.amount);
                } else {
                    this.inventory.addStone(true, idx, resourceAction.amount);
                }
            } else if (resourceAction.kind.equals("OtherProp")) {
                idx = this.indexOf(this.itemTexts, resourceAction.itemName);
                if (!this.inventory.hasOtherProp(idx)) {
                    this.inventory.addOtherProp(idx);
                }
            }
        } else if (subState == 20) {
            this.actionState = 0;
            this.mapOffset = 0;
            this.highlightIndex = 0;
        } else {
            int length;
            int bonus;
            char mode;
            // subState 1 and any code not listed below fall through without effect.
            if (subState == 13) {
                this.fightSubState = 0;
                // Remember whether music was playing before the fight
                this.autoBattle = this.musicOn;
                if (this.musicOn) {
                    this.musicOn = false;
                    this.setPendingAttack();
                }

                this.soundManager.drawMapFragment("Xiao_Fight", true, 'M', this.bonusAValue, false);
                FightAction fightAction = (FightAction) this.currentAction;
                length = fightAction.enemies.length;

                // Each enemy's mode and bonus depend on its index and the enemy count.
                for (int i = 0; i < length; ++i) {
                    bonus = this.bonusForMode(length, i);
                    mode = this.charForMode(length, i);
                    this.soundManager.drawMapFragment(fightAction.enemies[i], false, mode, bonus, false);
                }

                this.gameState = this.fightUnits[1];
            } else if (subState != 1) {
                if (subState == 15) {
                    TaskAction taskAction = (TaskAction) this.currentAction;
                    if (taskAction.choice == 0) {
                        taskAction.target.state = 1;
                    } else if (taskAction.choice == 1) {
                        taskAction.target.state = 2;
                    }
                } else if (subState == 16) {
                    SelectAction selectAction = (SelectAction) this.currentAction;
                    if (selectAction.shopType.equals("Forger")) {
                        // An empty extraLabel keeps the Forger menu at 3 entries. Otherwise a 4th
                        // entry is shown with that label.
                        if (selectAction.extraLabel.equals("")) {
                            this.menuCount = 3;
                        } else {
                            this.menuCount = 4;
                            this.labelList[3] = selectAction.extraLabel;
                        }
                    } else if (selectAction.shopType.equals("Store")) {
                        // Other shop types leave menuCount as it was.
                        this.menuCount = 3;
                    }

                    // Three entries with fontHeight 16 give 3 * 18 + 6 = 60 pixels.
                    this.menuHeight = this.menuCount * (this.fontHeight + 2) + 6;
                    this.menuIndex = 0;
                } else if (subState == 19) {
                    ItemAction itemAction = (ItemAction) this.currentAction;
                    if (itemAction.operation.equals("Add")) {
                        this.coins += itemAction.amount;
                    } else if (itemAction.operation.equals("Sub")) {
                        // Subtracting more coins than held clamps to 0 instead of going negative.
                        if (this.coins >= itemAction.amount) {
                            this.coins -= itemAction.amount;
                        } else {
                            this.coins = 0;
                        }
                    }
                } else if (subState == 21) {
                    this.inventoryFull = false;
                    this.insufficientGold = false;
                    this.costDelta = 0;
                    this.resetWindow(this.potionIndex, 4);
                } else if (subState == 22) {
                    this.skipBack = false;
                    this.backCounter = 0;
                    this.resetWindow(this.activeCount, 4);
                } else if (subState == 23) {
                    this.insufficientGold = false;
                    this.costDelta = 0;
                    this.resetWindow(this.scrollIndex, 4);
                } else if (subState == 24) {
                    this.backCounter = 0;
                    this.resetWindow(this.rankCount, 4);
                }
            }
        }

    }

    public void onMenuAction(int actionState) {
        this.actionState = actionState;
        if (actionState == 2) {
            this.hasDetail = false;
            if (this.listLength2 > 0) {
                // Selects the first entry whose first column equals gold. If none matches,
                // selectedItem keeps its previous value before the window is placed.
                for (int c = 0; c < this.listLength2; ++c) {
                    if (this.questFlags[c][0] == this.gold) {
                        this.selectedItem = c;
                        break;
                    }
                }

                this.setWindow(this.listLength2, 4);
            } else {
                // -1 in all three fields marks an empty list with nothing selected.
                this.selectedItem = -1;
                this.heroIndex = -1;
                this.fightStep = -1;
            }
        } else if (actionState == 3) {
            this.resetWindow(this.activeCount, 4);
        } else if (actionState == 4) {
            this.rankBonus = 0;
            this.openCurrentMenu();
        } else if (actionState == 5) {
            this.insufficientGold = false;
            this.costDelta = 0;
            this.resetWindow(this.listLabels.length, 4);
            this.setPageIndex(0);
        }

    }

    public void onBattleAction(int fightSubState) {
        this.fightSubState = fightSubState;
        if (fightSubState == 1) {
            this.battleListener.beginTurn(this.activeUnit);
        } else if (fightSubState == 2) {
            this.hasDetail = false;
            if (this.listLength2 > 0) {
                for (int c = 0; c < this.listLength2; ++c) {
                    if (this.questFlags[c][0] == this.gold) {
                        this.selectedItem = c;
                        break;
                    }
                }

                this.setWindow(this.listLength2, 4);
            } else {
                this.selectedItem = -1;
                this.heroIndex = -1;
                this.fightStep = -1;
            }
        } else if (fightSubState == 3) {
            this.resetWindow(this.activeCount, 4);
        } else if (fightSubState == 4) {
            this.rankBonus = 0;
            this.resetWindow(this.skillCount, 4);
        } else if (fightSubState == 5) {
            this.insufficientGold = false;
            this.costDelta = 0;
            this.resetWindow(this.listLabels.length, 4);
            this.setPageIndex(0);
        }

    }

    public void setPageIndex(int page) {
        this.cursorCol = page;
    }

    public void openCurrentMenu() {
        // Each tab pages its own count, 3 rows at a time. A tab outside 0..3 leaves the window
        // unchanged.
        if (this.activeTab == 0) {
            this.resetWindow(this.armorIndex, 3);
        } else if (this.activeTab == 1) {
            this.resetWindow(this.skillCount, 3);
        } else if (this.activeTab == 2) {
            this.resetWindow(this.rankCount, 3);
        } else if (this.activeTab == 3) {
            this.resetWindow(this.amuletIndex, 3);
        }

    }

    // Places the visible window [fightStep, heroIndex] so that it contains selectedItem
    public void setWindow(int total, int window) {
        // With total 10 and window 4: selectedItem 8 gives rows 6..9, since 8 + 4 exceeds 10.
        // selectedItem 2 gives rows 2..5. With total 3 it is always rows 0..2.
        if (total > window) {
            if (this.selectedItem + window > total) {
                this.heroIndex = total - 1;
                this.fightStep = this.heroIndex - window + 1;
            } else {
                this.fightStep = this.selectedItem;
                this.heroIndex = this.fightStep + window - 1;
            }
        } else {
            this.fightStep = 0;
            this.heroIndex = Math.min(this.fightStep + window - 1, total - 1);
        }

    }

    /**
     * A non-empty list always starts at the first item. An empty one sets all three indices to -1.
     */
    public void resetWindow(int total, int window) {
        if (total > 0) {
            this.selectedItem = 0;
            this.fightStep = 0;
            this.heroIndex = Math.min(this.fightStep + window - 1, total - 1);
        } else {
            this.selectedItem = -1;
            this.heroIndex = -1;
            this.fightStep = -1;
        }

    }

    public void scrollUp(int total, int window) {
        // The selection stops at 0. The window shifts up only when the selection moves above its
        // top row.
        if (this.selectedItem > 0) {
            --this.selectedItem;
        }

        // At the top of the list heroIndex is not recomputed.
        if (this.fightStep > 0) {
            if (this.selectedItem < this.fightStep) {
                --this.fightStep;
            }

            this.heroIndex = Math.min(this.fightStep + window - 1, total - 1);
        }

    }

    public void scrollDown(int total, int window) {
        // The selection stops at the last item. The window shifts down one row only when the
        // selection passes its bottom row.
        if (this.selectedItem < total - 1) {
            ++this.selectedItem;
        }

        if (this.heroIndex < total - 1) {
            if (this.selectedItem > this.heroIndex) {
                ++this.fightStep;
            }

            this.heroIndex = Math.min(this.fightStep + window - 1, total - 1);
        }

    }

    /**
     * Text paging uses fightStep and heroIndex as the first and last visible line. An empty array
     * gives heroIndex -1.
     */
    public void resetCursor(String[] items, int window) {
        this.fightStep = 0;
        this.heroIndex = Math.min(this.fightStep + window - 1, items.length - 1);
    }

    /**
     * Scrolls the text up one line; nothing happens at the first line.
     */
    public void loadLines(String[] items, int window) {
        if (this.fightStep > 0) {
            --this.fightStep;
            this.heroIndex = Math.min(this.fightStep + window - 1, items.length - 1);
        }

    }

    /**
     * Scrolls down one line until the last line is visible.
     */
    public void moveDown(String[] items, int window) {
        if (this.heroIndex < items.length - 1) {
            ++this.fightStep;
            this.heroIndex = Math.min(this.fightStep + window - 1, items.length - 1);
        }

    }

    /**
     * sprite.name must appear in roleNames; otherwise index -1 throws. enemies must have a free
     * entry at enemyCount.
     */
    public void addSprite(Actor sprite) {
        Image image = this.findImage(sprite.name);
        int idx = this.findSpriteIndex(sprite.name);
        short[][][] frames = this.roleFrames[idx];
        short value1 = this.roleParams[idx][1];
        short value2 = this.roleParams[idx][2];
        short value3 = this.roleParams[idx][3];
        short value4 = this.roleParams[idx][4];
        this.battleHandler.initRole(this.enemies[this.enemyCount], sprite.name, image, frames, sprite.tileX, sprite.tileY, sprite.facing, value1, value2, value3, value4);
        // The entry whose name equals playerName becomes the player position.
        if (sprite.name.equals(this.playerName)) {
            this.player = this.enemies[this.enemyCount];
        }

        ++this.enemyCount;
    }

    /**
     * Resets every entry matching name and tile, not just one. enemyCount is not decreased.
     */
    public void removeSprite(Actor sprite) {
        for (int i = this.enemyCount - 1; i >= 0; --i) {
            Position pos = this.enemies[i];
            if (pos.roleName != null && pos.roleName.equals(sprite.name) && pos.tileX == sprite.tileX && pos.tileY == sprite.tileY) {
                this.battleHandler.reset(pos);
            }
        }

    }

    /**
     * Matches the first column only. The first match wins; -1 when absent.
     */
    public int findSpriteIndex(String name) {
        int index = -1;
        int length = this.roleNames.length;

        for (int i = 0; i < length; ++i) {
            if (this.roleNames[i][0].equals(name)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Returns null when no image has that name.
     */
    public Image findImage(String name) {
        int length = this.inventory2.imageNames.length;

        for (int i = 0; i < length; ++i) {
            if (this.inventory2.imageNames[i].equals(name)) {
                return this.inventory2.images[i];
            }
        }

        return null;
    }

    /**
     * Only tokens of kind 5 are Layouts. The first one in array order containing the player
     * position is returned. player must be set.
     */
    public Layout findFirstHit(Token[] tokens) {
        for (Token token : tokens) {
            if (token.kind == 5) {
                Layout layout = (Layout) token;
                if (this.pointInRect(this.player.x, this.player.y, layout.top, layout.left, layout.bottom, layout.width)) {
                    return layout;
                }
            }

        }

        return null;
    }
}
