package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import xiao.action.Action;
import xiao.action.AwardAction;
import xiao.action.SleepAction;
import xiao.action.SwitchAction;
import xiao.ai.BattleListener;
import xiao.ai.GameObject;
import xiao.ai.GameState;
import xiao.ai.Position;
import xiao.ai.RoleAI;
import doc.tree.Element;

/**
 * @description 游戏主画面
 */
public class GameScreen extends GameCanvas implements Runnable {
    public String lastError = "";
    //流程控制
    int screenState;
    static final int STEP = 1;
    static final int KEY_SOFT_LEFT = 15;
    int subState;
    static final int KEY_SOFT_RIGHT = 19;
    int actionState;
    //子动作
    int fightSubState;
    static final int MAX_SLOTS = 3;
    int cursorCol;
    int cellSize2 = 8;
    int fightStep;
    int animFrame;

    //选择界面参数
    int textColor = 0xffffff;
    int[][] gridCells;
    String[][] gridLabels;
    public int itemCount;
    //游戏选项
    boolean musicOn = false;
    boolean autoBattle = false;
    boolean showCursor;


    int pendingAction;
    int pendingY1;
    int pendingX2;
    int pendingKey;

    //游戏属性
    public int screenWidth;
    public int screenHeight;

    //坐标锚定点
    public int anchorFlags = 20;



    //相机
    int cameraCol;
    int cameraRow;
    public int cameraPixelX;
    public int cameraPixelY;

    //绘图字体
    Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
    /**
     * This must stay after font, because field initializers run in declaration order.
     */
    int fontHeight = font.getHeight();

    //键盘
    boolean anyKeyHeld;
    boolean busy2;
    boolean finished;
    boolean optionFlag;
    boolean busy;

    //图片参数
    public Image backgroundImage;
    public Image backBuffer;
    public Image splashImage;
    public Image digitImage;
    public Image blankImage;
    public Image checkImage;
    public Image noneImage;

    //消息数据
    String pendingMessage;

    MissionSceneHandler soundManager = new MissionSceneHandler(this);

    //地图
    Image mapBuffer;
    Image bufferImage;
    Graphics screenGraphics;
    Graphics bufferGraphics;
    boolean useBuffer;
    //上次绘制的地砖范围
    int drawnStartX;
    int drawnEndX;
    int drawnStartY;
    int drawnEndY;
    int drawnTileX;
    int drawnTileY;
    int sequenceIndex;

    //地砖
    public int tilePixels = 16;
    Image tileSheet;
    int[] tileOffsets;
    int mapCols;
    int mapRows;
    byte[][] bitGrid = new byte[bitRows][bitCols];

    //当前中心点坐标
    int tempCount;
    /**
     * This relies on tilePixels being initialized above; declared below this line, it would still
     * read 0 here.
     */
    int centerX = bitCols * tilePixels / 2;
    int centerY;

    int gridSize;
    int cellSize = 16;
    //战斗参数
    int enemyCount;
    //流程对象
    RoleAI battleHandler;
    public BattleListener battleListener;
    String[] roleNames;
    short[][] statTable;
    int[] slotPrices;
    GameObject[] gameObjects;
    int objectCount;
    StageData stageData;
    Mission previousMission;
    Mission currentMission;
    Element currentScript;
    public Position player;
    public GameState currentState;
    public GameState gameState;
    //当前脚本
    Action currentAction;
    int actionIndex;
    //tile移动参数
    int targetX;
    int targetY;
    int tempX;
    int tempY;
    int cameraTargetCol;
    int cameraTargetRow;

    boolean introShown;

    String[] labels;
    int panelX;
    int panelY;
    //各页面数据计数器
    int score;
    final int finalCount;
    int currentHealth;
    int slotCount;
    String[][] descriptions;
    int[][] itemTable2;
    //用户数据
    public int gold;
    public int level;
    public int hpValue;
    public int capacity2;
    public int coins;
    int maxHp;
    int[][] questFlags;
    int listLength2;
    //升级参数
    boolean levelUpPending;
    String costLabel;
    String levelUpLabel;
    String statLabelAtk;
    //提示参数
    String singleText;
    //弹窗参数
    String[] optionLabels;
    int backCounter;
    boolean useListText;
    String listTitle;
    String[] buyMessageLines;

    /**
     * 战斗流程处理
     */
    public void updateBattleTurn() {
        if (currentState.state == 90 && bothButtonsDown()) {
            onBattleAction(6);
        } else if (gameState.state == 90 && bothButtonsDown()) {
            if (currentState.state == 110) {
                // Action 7 is sent only on frame 18 of state 110.
                if (currentState.frame == 18) {
                    onBattleAction(7);
                }
            } else if (!gameState.rewarded) {
                // The flag is set before the reward is applied, so later frames take the else
                // branch instead of granting it again.
                gameState.rewarded = true;
                levelUpPending = false;
                //加人物属性和经验
                int roleIndex = indexOf(roleNames, gameState.name);
                // Columns 8 and 9 of the role's statTable row are the HP and coin gains. drawStats
                // reads the same columns to display them, so both places must change together.
                short hpBonus = statTable[roleIndex][8];
                short coinBonus = statTable[roleIndex][9];
                hpValue += hpBonus;
                coins += coinBonus;
                // HP is capped at maxHp, while coins have no cap.
                if (hpValue > maxHp) {
                    hpValue = maxHp;
                }
                int levelExp = computeLevelExp();
                // level only ever rises here; the computed value replaces it and is not added to
                // it.
                if (levelExp > level) {
                    level = levelExp;
                    //升级后解锁达到等级要求的任务
                    for (int row = 0; row < listLength2; row++) {
                        // A flag of 2 becomes 1 once level reaches itemTable2[item][1]. For
                        // example, a requirement of 5 unlocks when level rises to 5, and rows
                        // already at 1 are left untouched.
                        if (questFlags[row][1] == 2) {
                            int itemIndex = questFlags[row][0];
                            if (itemTable2[itemIndex][1] <= level) {
                                questFlags[row][1] = 1;
                            }
                        }
                    }
                    levelUpPending = true;
                }
                // With a level-up the listener handles it; otherwise action 7 follows at once.
                if (levelUpPending) {
                    battleListener.onLevelUp(currentState);
                } else {
                    onBattleAction(7);
                }
            } else {
                if (canSwitchUnit()) {
                    applySkill();
                    battleListener.onSwitch(currentState);
                } else if (allUnitsDone()) {
                    // In autoBattle, musicOn is set and the next attack is queued before the
                    // battle finishes.
                    if (autoBattle) {
                        musicOn = true;
                        setPendingAttack();
                    }
                    soundManager.finishBattle();
                    advanceAction();
                }
            }
        } else if (currentState.state == 0 && bothButtonsDown()) {
            clearUnitFlags();
            onBattleAction(0);
        }
    }

    //-------------------------------------------------------
    //绘制画面
    public void paint(Graphics graphics) {
        try {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setFont(font);
            graphics.setColor(textColor);
            switch (screenState) {
                case 0:
                    drawScreenImage(graphics, backgroundImage);
                    break;
                case 1:
                    drawScreenImage(graphics, backBuffer);
                    break;
                case 2:
                    drawScreenImage(graphics, splashImage);
                    break;
                case 3:
                    drawIntro(graphics);
                    break;
                case 4:
                    drawSkillList(graphics);
                    break;
                case 5:
                    drawLoadingBar(graphics);
                    clearStatus();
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
                    drawInventoryIcon(graphics);
                    break;
                case 12:
                    paintChoiceScreen(graphics);
                    break;
                case 13:
                    paintSettingsScreen(graphics);
                    break;
                case 14:
                    drawCharacterSheet(graphics);
                    break;
                case 15:
                    soundManager.update();
                    drawLoadingBar(graphics);
                    break;
                case 16:
                    if (subState == 1) {
                        drawLoadingBar(graphics);
                        soundManager.loadMission(currentMission);
                    } else if (subState == 0) {
                        if (currentScript == null) {
                            currentScript = buildFrameSet(false);
                        }
                        if (currentScript != null) {
                            // Each new script starts at its first span with actionIndex 0.
                            this.currentAction = currentScript.spans[0];
                            actionIndex = 0;
                            dispatchAction();
                            // This returns without drawing the lastError line; the script's first
                            // action takes over from here.
                            return;
                        } else {
                            if (player != null) {
                                refreshPanels();
                                flushPending();
                                applyCameraOffset();
                            }
                            drawHud(graphics);
                            if (player != null) {
                                graphics.setColor(0x000000);
                                graphics.fillRect(4, 4, 15, 15);
                                // Transform 2 is Sprite.TRANS_MIRROR, so the 15x15 portrait is
                                // drawn mirrored inside its framed box.
                                graphics.drawRegion(player.portrait, 0, 0, 15, 15, 2, 4, 4, anchorFlags);
                                graphics.setColor(0xffffff);
                                graphics.drawRect(4, 4, 15, 15);
                                //画进度条
                                graphics.setColor(0x000000);
                                graphics.fillRect(20, 16, 40, 3);
                                int capacity = getCapacity();
                                // The fill length is capacity2 scaled to the 40-pixel bar; for
                                // example, 30 of 120 gives 10 pixels. If getCapacity returns 0, an
                                // ArithmeticException is thrown and caught below.
                                int barWidth = capacity2 * 40 / capacity;
                                graphics.setColor(0xff0000);
                                graphics.fillRect(20, 16, barWidth, 3);
                                graphics.setColor(0xffffff);
                                graphics.drawRect(19, 15, 40, 4);
                                drawNumber(graphics, digitImage, 8, 10, coins, 25, 4, 'R');
                            }
                            //画游标
                            if (showCursor) {
                                // blankImage holds two 25x13 frames stacked vertically. The top
                                // frame marks (pendingAction, pendingY1) and the bottom one marks
                                // (pendingX2, pendingKey).
                                graphics.drawRegion(blankImage, 0, 0, 25, 13, 0, pendingAction + 12,
                                        pendingY1 + 8, anchorFlags);
                                graphics.drawRegion(blankImage, 0, 13, 25, 13, 0, pendingX2 + 12,
                                        pendingKey + 8, anchorFlags);
                            }
                        }
                    } else if (subState == 2) {
                        drawHud(graphics);
                        drawScrollList(graphics);
                    } else if (subState == 3) {
                        drawHud(graphics);
                        drawListPage(graphics);
                    } else if (subState == 4) {
                        flushPending();
                        applyCameraOffset();
                        drawHud(graphics);
                        handleTileSelection();
                    } else if (subState == 5) {
                        drawHud(graphics);
                        advanceAction();
                    } else if (subState == 6) {
                        applyCameraOffset();
                        drawHud(graphics);
                        updateCursorAnimation();
                    } else if (subState == 7) {
                        // The first frame only paints the scene. From the next frame on, the
                        // SleepAction value is applied and the script advances.
                        if (!introShown) {
                            drawHud(graphics);
                            introShown = true;
                        } else {
                            applyEffect(((SleepAction) this.currentAction).value);
                            advanceAction();
                        }
                    } else if (subState == 8 || subState == 9 || subState == 17 || subState == 18) {
                        drawHud(graphics);
                        advanceAction();
                    } else if (subState == 10) {
                        soundManager.release();
                        soundManager.reset();
                        clearAction();
                        // After the last level, sequenceIndex wraps to 0 and phase 17 starts;
                        // otherwise the index moves on and phase 15 loads the next level.
                        if (sequenceIndex == levelNames.length - 1) {
                            sequenceIndex = 0;
                            advanceSequence();
                            //开始结局画面流程
                            setPhase(17);
                        } else {
                            sequenceIndex++;
                            //进入新关卡加载
                            setPhase(15);
                        }
                    } else if (subState == 11) {
                        drawHud(graphics);
                        advanceAction();
                    } else if (subState == 12) {
                        drawThemedList(graphics);
                    } else if (subState == 14) {
                        SwitchAction switchAction = (SwitchAction) this.currentAction;
                        soundManager.release();
                        // The current mission is kept before the switch target replaces it.
                        previousMission = currentMission;
                        currentMission = stageData.getMission(switchAction.target);
                        clearAction();
                        runEvent(1);
                    } else if (subState == 15) {
                        drawHud(graphics);
                        advanceAction();
                    } else if (subState == 16) {
                        drawHud(graphics);
                        drawResultScreen(graphics);
                    } else if (subState == 19) {
                        drawHud(graphics);
                        advanceAction();
                    } else if (subState == 23) {
                        drawHud(graphics);
                        drawAttackEffect(graphics);
                    } else if (subState == 24) {
                        drawHud(graphics);
                        drawItemList2(graphics);
                    } else if (subState == 21) {
                        drawHud(graphics);
                        drawSelectList(graphics);
                    } else if (subState == 22) {
                        drawHud(graphics);
                        drawCardList(graphics);
                    } else if (subState == 13) {
                        nextTurn();
                        drawBattleFrame(graphics);
                        if (fightSubState == 0) {
                            // animFrame cycles through 0 to 9.
                            animFrame++;
                            if (animFrame >= 10) {
                                animFrame = 0;
                            }
                        } else if (fightSubState == 1) {
                            updateBattleTurn();
                        } else if (fightSubState == 2) {
                            drawVictory(graphics);
                        } else if (fightSubState == 3) {
                            paintWatchEquip(graphics);
                        } else if (fightSubState == 4) {
                            paintSkillList(graphics);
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
                        drawHud(graphics);
                        drawSpritesFight(graphics);
                        if (actionState == 0) {
                            animFrame++;
                            if (animFrame >= 10) {
                                animFrame = 0;
                            }
                            if (showCursor) {
                                drawSprite(graphics, 23, screenWidth - 40, 8);
                            }
                        } else if (actionState == 1) {
                            paintStatus(graphics);
                        } else if (actionState == 7) {
                            paintLog(graphics);
                        } else if (actionState == 2) {
                            drawVictory(graphics);
                        } else if (actionState == 3) {
                            paintWatchEquip(graphics);
                        } else if (actionState == 4) {
                            drawItemDetail(graphics);
                        } else if (actionState == 6) {
                            drawShopScreen(graphics);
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
        drawPanel(graphics);
        graphics.setColor(textColor);
        // useListText chooses between the optionLabels lines and the single line in singleText.
        if (useListText) {
            drawTextLines(graphics, optionLabels, 0, optionLabels.length - 1, 3, 3, 0);
        } else {
            graphics.drawString(singleText, 3, 3, anchorFlags);
        }
        drawIcon(graphics, 41, 5, screenHeight - 18);
        // The right icon is placed so its 13-pixel width ends 5 pixels from the screen edge.
        drawIcon(graphics, 42, screenWidth - 5 - 13, screenHeight - 18);
    }

    /**
     * 绘制升级界面
     */
    public void drawStats(Graphics graphics) {
        paintHeader(graphics);
        // These are the same statTable columns that updateBattleTurn added, so the panel shows
        // exactly the gains applied.
        int roleIndex = indexOf(roleNames, gameState.name);
        short hpBonus = statTable[roleIndex][8];
        short coinBonus = statTable[roleIndex][9];
        graphics.setColor(textColor);
        graphics.drawString(costLabel + "+" + coinBonus, panelX + 10, panelY + 10, anchorFlags);
        graphics.drawString(statLabelAtk + "+" + hpBonus, panelX + 10, panelY + 10 + (fontHeight + 3),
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
        drawPanel(graphics);
        graphics.setColor(textColor);
        graphics.drawString("正在发送，请稍等...", 10, 10, anchorFlags);
    }

    public void drawMessageBox(Graphics graphics) {
        drawPanel(graphics);
        graphics.setColor(textColor);
        drawTextLines(graphics, buyMessageLines, 0, buyMessageLines.length - 1, 10, 10, 0);
        // The 25-pixel-wide sprite ends 5 pixels from the right edge, level with the panel icons.
        drawSprite(graphics, 23, screenWidth - 5 - 25, screenHeight - 18);
    }

    /**
     * 主角到达目标位置后转向并执行下一动作，
     * 否则继续移动
     */
    public void handleTileSelection() {
        if (player.x == targetX && player.y == targetY) {
            battleHandler.onStateEnd(player);
            AwardAction award = (AwardAction) this.currentAction;
            // The player turns only when the current facing differs from the award's direction.
            if (player.direction != award.direction) {
                battleHandler.changeDirection(player, award.direction);
            }
            advanceAction();
        } else if (player.x == tempX && player.y == tempY) {
            attackTarget();
        } else {
            moveEnemy();
        }
    }

    /**
     * 镜头逐格移动到目标位置
     */
    public void updateCursorAnimation() {
        // Moves the camera one tile per call, column first and then row. For example, going from
        // (2,5) to (4,3) takes four steps, and the fifth call resets the target to -1 and advances
        // the script.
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

    public void drawHud(Graphics graphics) {
        // Every object's controller runs before sortPlay, so the draw order reflects this frame's
        // moves.
        for (int index = objectCount - 1; index >= 0; index--) {
            gameObjects[index].controller.updateRole(gameObjects[index]);
        }
        sortPlay();
        // When buffered, the map, objects and overlay are composed off-screen and shown with one
        // drawImage.
        if (useBuffer) {
            drawMapTiles(bufferGraphics);
            drawFlaggedObjects(bufferGraphics);
            drawOverlay(bufferGraphics);
            graphics.drawImage(bufferImage, 0, 0, anchorFlags);
        } else {
            drawMapTiles(graphics);
            drawFlaggedObjects(graphics);
            drawOverlay(graphics);
        }
    }

    /**
     * 画砖
     */
    public void drawMapTiles(Graphics graphics) {
        // Draws only the tiles that scrolled into view since the last call and reuses the previous
        // frame for the rest. The drawn* fields must hold the previous range and sub-tile offsets,
        // which is why they are updated at the end of every successful call.
        try {
            Graphics target;
            if (useBuffer) {
                target = graphics;
            } else {
                target = screenGraphics;
            }
            // startCol and startRow are not clamped, so cameraPixelX and cameraPixelY must be
            // non-negative. endCol and endRow are clamped to keep bitGrid indexes in range at the
            // map's right and bottom edges.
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
            // This is the view's pixel offset inside the first visible tile, from 0 to
            // tilePixels-1. For example, cameraPixelX 52 with 16-pixel tiles gives startCol 3 and
            // offsetX 4.
            int offsetX = cameraPixelX - startCol * tilePixels;
            int offsetY = cameraPixelY - startRow * tilePixels;
            // A drawnTileX of -99 forces a full repaint of every visible tile. Any other value
            // means the last frame's pixels are reused and only newly exposed strips are drawn.
            if (drawnTileX == -99) {
                if (this.bitGrid != null) {
                    for (int row = startRow; row <= endRow; row++) {
                        for (int col = startCol; col <= endCol; col++) {
                            // Negative cells are empty and left undrawn. tileOffsets holds three
                            // ints per tile, and [1] and [2] are the source x and y in tileSheet.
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
                if (drawnTileX == offsetX && drawnTileY == offsetY) {
                    graphics.drawImage(mapBuffer, 0, 0, anchorFlags);
                } else if (drawnTileY == offsetY) {
                    // The view moved right: its left edge is at or past the old one.
                    if (drawnStartX <= startCol
                            && (drawnStartX != startCol || drawnTileX <= offsetX)) {
                        if (drawnStartX < startCol || (drawnStartX == startCol && drawnTileX < offsetX)) {
                            // This is the number of pixels scrolled. For example, moving from
                            // startCol 2 offset 4 to startCol 3 offset 1 with 16-pixel tiles gives
                            // shift = 16 + (1 - 4) = 13.
                            int shift =
                                    (startCol - drawnStartX) * tilePixels + (offsetX - drawnTileX);
                            // With the buffer, the old image is redrawn shifted left by shift
                            // pixels; without it, the screen contents are copied left in place.
                            if (useBuffer) {
                                target.drawImage(mapBuffer, -shift, 0, anchorFlags);
                            } else {
                                target.copyArea(shift, 0, screenWidth - shift, screenHeight, 0, 0, anchorFlags);
                            }
                            // This is the width of the old last column that was still off-screen
                            // and must be filled first. For example, drawnStartX 0, drawnEndX 11,
                            // drawnTileX 4 and screenWidth 176 with 16-pixel tiles give 12*16 - 4
                            // - 176 = 12.
                            int stripWidth =
                                    (drawnEndX - drawnStartX + 1) * tilePixels - drawnTileX - screenWidth;
                            if (drawnEndX <= endCol) {
                                for (int row = startRow; row <= endRow; row++) {
                                    byte cell = this.bitGrid[row][drawnEndX];
                                    if (cell >= 0) {
                                        int index = cell * 3;
                                        // Only the right-hand stripWidth pixels of the tile are
                                        // taken, because its left part was already on screen.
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
                                // Columns that were never drawn are painted whole, placed after
                                // the partial strip.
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
                        // The view moved left, and shift is the same pixel distance measured the
                        // other way.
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
                                    // The left drawnTileX pixels of the old first column were
                                    // hidden last frame; they are placed just left of the copied
                                    // image.
                                    target.drawRegion(tileSheet, tileOffsets[index + 1],
                                            tileOffsets[index + 2], drawnTileX, tilePixels, 0,
                                            shift - drawnTileX,
                                            (row - startRow) * tilePixels - offsetY, anchorFlags);
                                }
                            }
                        }
                        if (drawnStartX > startCol) {
                            // These are whole columns newly exposed at the left edge.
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
                    // This is the vertical counterpart of the horizontal case: scrolling down
                    // copies up and fills the bottom, scrolling up copies down and fills the top.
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
                            // For example, drawnStartY 0, drawnEndY 9, drawnTileY 6 and
                            // screenHeight 144 give 10*16 - 6 - 144 = 10 hidden pixel rows of the
                            // old bottom tile.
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
                if (useBuffer) {
                    screenGraphics.drawImage(bufferImage, 0, 0, anchorFlags);
                } else {
                    graphics.drawImage(mapBuffer, 0, 0, anchorFlags);
                }
            }
            // This frame's range and offsets are recorded so the next call measures its scroll
            // against them.
            drawnStartX = startCol;
            drawnEndX = endCol;
            drawnStartY = startRow;
            drawnEndY = endRow;
            drawnTileX = offsetX;
            drawnTileY = offsetY;
        } catch (Exception ex) {
            // The error is printed and named in lastError, which paint draws in red on the next
            // frame.
            ex.printStackTrace();
            lastError = "drawPlayGroundTiles";
        }
    }
}
