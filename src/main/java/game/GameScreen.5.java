package game;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

import xiao.stage.Action;
import xiao.stage.FightAction;
import xiao.ai.ActionHandler;
import xiao.ai.BattleListener;
import xiao.ai.FightUnit;
import xiao.ai.PlayUnit;

public class GameScreen extends GameCanvas implements Runnable {
    /**
     * Holds the name of the last method that caught an exception, or "" if none has.
     */
    public String lastError = "";
    MyMIDlet midlet;
    int screenState;
    static final int SCREEN_NEW_GAME = 15;
    int subState;
    static final int SCREEN_EXTRA = 19;
    int actionState;
    int fightSubState;
    int cursorCol;
    int scrollTop;
    int scrollBottom;
    int mainMenuIndex;
    int[][] mainMenuItems;
    int playMenuIndex;
    int[][] playMenuItems;
    int lineBase = 0;
    int listLength;
    int listIndex;
    String[][] gridLabels;
    String[][] itemTable;
    String[] detailItems;
    int[] subMenuChoices = {11, 12};
    int subMenuIndex;
    int frameDelay;
    /**
     * Edited on screen 14 and copied to frameDelay only when fire confirms it.
     */
    int pendingDelay;
    public int recordCursor;
    public int itemCount;
    public int rankCursor;
    boolean useAltMenu;
    /**
     * Starts off. Screen 3 turns it on with fire or select, and screen 13 toggles it.
     */
    boolean musicOn = false;
    VolumeControl volumeControl = null;
    /**
     * Changed only in steps of 10 on screen 13, within 10 to 100.
     */
    int volumeLevel = 50;
    int pendingAction;
    public int screenWidth;
    boolean running = true;
    /**
     * Negative codes are device keys outside the standard keypad set. The positive ones are the
     * character codes MIDP gives keypad keys: 48 to 57 for '0' to '9', 35 for '#' and 42 for '*'.
     * So 50, 52, 54 and 56 are the keys 2, 4, 6 and 8, and 53 is key 5.
     */
    int KEY_UP_CODE = -1;
    int KEY_DOWN_CODE = -2;
    int KEY_LEFT_CODE = -3;
    int KEY_RIGHT_CODE = -4;
    int KEY_FIRE_CODE = -5;
    int KEY_FIRE_ALT_CODE = -6;
    int KEY_BACK_CODE = -7;
    int KEY_NUM2_CODE = 50;
    int KEY_NUM4_CODE = 52;
    int KEY_SELECT_CODE = 53;
    int KEY_NUM6_CODE = 54;
    int KEY_NUM8_CODE = 56;
    int KEY_NINE_CODE = 57;
    int KEY_ZERO_CODE = 48;
    int KEY_HASH_CODE = 35;
    int KEY_STAR = 42;
    /**
     * Set together with exactly one of the four direction held flags, and cleared with all of them
     * on any direction release.
     */
    boolean anyKeyHeld;
    boolean leftHeld;
    boolean rightHeld;
    boolean upHeld;
    boolean downHeld;
    boolean fireHeld;
    boolean upLocked;
    boolean leftLocked;
    boolean selectHeld;
    boolean rightLocked;
    boolean downLocked;
    boolean busy;
    public Image backgroundImage;
    public Image backBuffer;
    String deviceName;
    InputHandler input = new InputHandler(this);
    byte[][] mapBits = new byte[bitRows][bitCols];
    int halfMapHeight = bitRows * tilePixels / 2 + 1;
    public short[][] cellPositions = new short[cellTotal][2];
    int tileStep = 16;
    int frameCounter;
    ActionHandler battleHandler;
    FightUnit[] fightUnits;
    public BattleListener battleListener;
    public PlayUnit player;
    public FightUnit activeUnit;
    public FightUnit targetUnit;
    Action currentAction;
    int eventStep;
    int activeTab;
    int bonusBValue;
    int bonusAValue;
    int bonusCValue;
    int pageCount;
    String[][] textTable;
    public int choiceIndex;
    String[] textLines;

    public void keyPressed(int key) {
        try {
            // this device model reports its own key codes
            if (deviceName.equals("seM608")) {
                key = keyToNumber(key);
            }
            switch (screenState) {
                case 3:
                    // Fire or select turns music on before moving on. Back moves on with the
                    // setting unchanged, and other keys are ignored.
                    if (key != KEY_FIRE_CODE && key != KEY_FIRE_ALT_CODE && key != KEY_SELECT_CODE) {
                        if (key == KEY_BACK_CODE) {
                            setPhase(4);
                        }
                        break;
                    }
                    musicOn = true;
                    applySoundSetting();
                    setPhase(4);
                    break;
                case 4:
                    // Any fire, back, direction, digit, star or hash key moves on. Other codes are
                    // ignored.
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
                                // running is cleared first, then images and input are released
                                // before destroyApp. notifyDestroyed tells the application manager
                                // that the MIDlet has entered the destroyed state.
                                running = false;
                                releaseImages("play");
                                input.release();
                                midlet.destroyApp(false);
                                midlet.notifyDestroyed();
                            }
                            break;
                        }
                        mainMenuIndex++;
                        // Up and down wrap around the length of the menu.
                        if (mainMenuIndex == mainMenuItems.length) {
                            mainMenuIndex = 0;
                        }
                        break;
                    }
                    mainMenuIndex--;
                    if (mainMenuIndex < 0) {
                        mainMenuIndex = mainMenuItems.length - 1;
                    }
                    break;
                case 7:
                    if (key != KEY_UP_CODE && key != KEY_NUM2_CODE) {
                        if (key != KEY_DOWN_CODE && key != KEY_NUM8_CODE) {
                            if (key != KEY_FIRE_CODE && key != KEY_FIRE_ALT_CODE && key != KEY_SELECT_CODE) {
                                break;
                            }
                            if (playMenuIndex == 0) {
                                // This sets screenState directly and does not go through setPhase.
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
                                    moveDown(itemTable[listIndex], lineBase);
                                    repaint();
                                    break;
                                }
                                loadLines(itemTable[listIndex], lineBase);
                                repaint();
                                break;
                            }
                            // Left and right cycle through the lists with wrap-around and reset
                            // the cursor for the new list. Up and down scroll within the current
                            // list.
                            listIndex++;
                            if (listIndex == listLength) {
                                listIndex = 0;
                            }
                            resetCursor(itemTable[listIndex], lineBase);
                            repaint();
                            break;
                        }
                        listIndex--;
                        if (listIndex < 0) {
                            listIndex = listLength - 1;
                        }
                        resetCursor(itemTable[listIndex], lineBase);
                        repaint();
                        break;
                    }
                    // Returns to screen 7 when useAltMenu is set, otherwise to screen 6.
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
                            // example, with itemCount 2 the slots are 0 to 2, and with 6 they are
                            // 0 to 4.
                            if (key != KEY_DOWN_CODE && key != KEY_NUM8_CODE || recordCursor >= Math.min(itemCount, 4)) {
                                break;
                            }
                            recordCursor++;
                            break;
                        }
                        if (recordCursor > 0) {
                            recordCursor--;
                        }
                        break;
                    }
                    // After saving, this always returns to screen 7, whatever useAltMenu holds.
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
                            // rankCursor stays within 0 to itemCount - 1.
                            if (key != KEY_DOWN_CODE && key != KEY_NUM8_CODE || rankCursor >= itemCount - 1) {
                                break;
                            }
                            rankCursor++;
                            break;
                        }
                        if (rankCursor > 0) {
                            rankCursor--;
                        }
                        break;
                    }
                    // With no records there is nothing to load, so fire only leaves the screen.
                    // After loadRecord the phase is not changed here.
                    if (itemCount == 0) {
                        setPhase(useAltMenu ? 7 : 6);
                        break;
                    }
                    input.loadRecord();
                    break;
                case 11:
                    if (key != KEY_FIRE_CODE && key != KEY_FIRE_ALT_CODE && key != KEY_BACK_CODE && key != KEY_SELECT_CODE) {
                        if (key != KEY_UP_CODE && key != KEY_NUM2_CODE) {
                            // Scrolling down stops once scrollBottom reaches the last detail line,
                            // and scrolling up stops once scrollTop is 0.
                            if (key != KEY_DOWN_CODE && key != KEY_NUM8_CODE || scrollBottom >= detailItems.length - 1) {
                                break;
                            }
                            moveDown(detailItems, lineBase + 1);
                            break;
                        }
                        if (scrollTop > 0) {
                            loadLines(detailItems, lineBase + 1);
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
                        // Wraps over the two entries of subMenuChoices.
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
                                // Volume moves in steps of 10 and stays within 10 to 100. From the
                                // starting 50, five right presses reach 100. The level is stored
                                // even without a VolumeControl and is applied only when one
                                // exists.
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
                        // Up or down toggles music.
                        musicOn = !musicOn;
                        applySoundSetting();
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
                            // The delay moves in steps of 20 within 20 to 200, so 100 becomes 120
                            // after one right press. Only fire copies it to frameDelay, and back
                            // leaves frameDelay unchanged.
                            if (key != KEY_RIGHT_CODE && key != KEY_NUM6_CODE || pendingDelay >= 200) {
                                break;
                            }
                            pendingDelay += 20;
                            break;
                        }
                        if (pendingDelay > 20) {
                            pendingDelay -= 20;
                        }
                        break;
                    }
                    frameDelay = pendingDelay;
                    setPhase(12);
                    break;
                case 16:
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
                                        updateCamera();
                                        break;
                                    }
                                    // A direction is taken only when none is held. The first
                                    // direction pressed wins until a release clears the flags.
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
                    // subStates 2, 3, 12 and 16 share the handling at the end of this case: fire
                    // or select updates the camera, up moves backward and down clears targets.
                    if (subState != 2 && subState != 3 && subState != 12 && subState != 16) {
                        if (subState == 21) {
                            handleSellKey(keyToChar(key));
                            break;
                        }
                        if (subState == 22) {
                            handleBackKey(keyToChar(key));
                            break;
                        }
                        if (subState == 23) {
                            handleBuyKey(keyToChar(key));
                            break;
                        }
                        if (subState == 24) {
                            handleUseKey(keyToChar(key));
                            break;
                        }
                        if (subState == 13) {
                            if (fightSubState == 0) {
                                // In fightSubState 0, keys count only while bothButtonsDown holds.
                                // fightSubState 1 ignores all keys, and 7 returns to 1 on fire,
                                // select or back.
                                if (bothButtonsDown()) {
                                    handleHorizontalKey(keyToChar(key));
                                }
                                break;
                            }
                            if (fightSubState == 2) {
                                handleSoftKey(keyToChar(key), "Fight");
                                break;
                            }
                            if (fightSubState == 3) {
                                handleFireKey(keyToChar(key), "Fight");
                                break;
                            }
                            if (fightSubState == 4) {
                                handleMenuKey(keyToChar(key), "Fight");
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
                                fightSubState = 1;
                            }
                            break;
                        }
                        if (subState == 20) {
                            if (actionState == 0) {
                                handleDirectionKey(keyToChar(key));
                                break;
                            }
                            // actionStates 1 and 7 only wait for fire, select or back, then return
                            // to 0.
                            if (actionState != 1 && actionState != 7) {
                                if (actionState == 2) {
                                    handleSoftKey(keyToChar(key), "Watch");
                                    break;
                                }
                                if (actionState == 3) {
                                    handleFireKey(keyToChar(key), "Watch");
                                    break;
                                }
                                if (actionState == 4) {
                                    // Left and right always switch tabs here, so the per-tab
                                    // handlers never receive them.
                                    if (key != KEY_LEFT_CODE && key != KEY_NUM4_CODE) {
                                        if (key != KEY_RIGHT_CODE && key != KEY_NUM6_CODE) {
                                            if (activeTab == 0) {
                                                handleSideKey(keyToChar(key));
                                                break;
                                            }
                                            if (activeTab == 1) {
                                                handleMenuKey(keyToChar(key), "Watch");
                                                break;
                                            }
                                            if (activeTab == 2) {
                                                handleRowKey(keyToChar(key));
                                                break;
                                            }
                                            if (activeTab == 3) {
                                                handleColumnKey(keyToChar(key));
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
                                    handleSubMenuKey(keyToChar(key));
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
                            actionState = 0;
                        }
                        break;
                    }
                    if (key != KEY_FIRE_CODE && key != KEY_SELECT_CODE) {
                        if (key != KEY_UP_CODE && key != KEY_NUM2_CODE) {
                            if (key != KEY_DOWN_CODE && key != KEY_NUM8_CODE) {
                                break;
                            }
                            clearTargets();
                            break;
                        }
                        moveBackward();
                        break;
                    }
                    updateCamera();
                    break;
                case 17:
                    if (key != KEY_FIRE_CODE && key != KEY_FIRE_ALT_CODE && key != KEY_BACK_CODE && key != KEY_UP_CODE
                            && key != KEY_DOWN_CODE && key != KEY_LEFT_CODE && key != KEY_RIGHT_CODE
                            && (key < KEY_ZERO_CODE || key > KEY_NINE_CODE) && key != KEY_STAR && key != KEY_HASH_CODE) {
                        break;
                    }
                    setPhase(6);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception in key handling is printed and tagged in lastError instead of leaving
            // keyPressed.
            lastError = "keyPressed";
            e.printStackTrace();
        }
    }

    public void keyReleased(int key) {
        // This is the same conversion as in keyPressed, so releases are compared against the same
        // codes as presses.
        if (deviceName.equals("seM608")) {
            key = keyToNumber(key);
        }
        // Releasing any direction clears all four flags and anyKeyHeld, because keyPressed lets
        // only one direction be held at a time. KEY_FIRE_ALT_CODE has no held flag, so its release
        // changes nothing.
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
    public int getHeldAction() {
        int direction = -1;
        // Priority is up, then down, left, right, and a locked flag counts the same as a held key.
        // The result is -1 when nothing is held or locked.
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
            // In state 0 the player turns when the held direction differs from its facing, and
            // only otherwise advances. A new direction therefore costs one call before any
            // movement.
            switch (player.state) {
                case 0:
                    if (anyKeyHeld) {
                        int direction = getHeldAction();
                        if (direction != player.direction) {
                            battleHandler.changeDirection(player, direction);
                        } else {
                            battleHandler.tickState(player);
                        }
                    }
                    break;
                case 10:
                    // State 10 ends as soon as the key for the current facing is neither held nor
                    // locked. Holding a different direction also ends it, because the facing key
                    // is then not held.
                    if (player.direction == 0 && !upHeld && !upLocked) {
                        battleHandler.onStateEnd(player);
                    } else if (player.direction == 1 && !downHeld && !downLocked) {
                        battleHandler.onStateEnd(player);
                    } else if (player.direction == 2 && !leftHeld && !leftLocked) {
                        battleHandler.onStateEnd(player);
                    } else if (player.direction == 3 && !rightHeld && !rightLocked) {
                        battleHandler.onStateEnd(player);
                    } else if (anyKeyHeld) {
                        battleHandler.tickState(player);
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
            switch (activeUnit.state) {
                case 0:
                    // Each animation state ends when its counter equals the length of its frame
                    // array, and the unit is then passed to finish. Otherwise it advances one
                    // step. The test is for equality, so a counter that steps past the length
                    // never ends the state.
                    if (activeUnit.idleFrame == activeUnit.frames.length) {
                        battleListener.finish(activeUnit);
                    } else {
                        battleListener.advanceIdle(activeUnit);
                    }
                    break;
                case 10:
                    if (activeUnit.walkFrame == activeUnit.frames.length) {
                        battleListener.finish(activeUnit);
                    } else {
                        battleListener.advanceWalk(activeUnit);
                    }
                    break;
                case 20:
                    // Only the first row of attackFrames sets the attack length.
                    if (activeUnit.attackFrame == activeUnit.attackFrames[0].length) {
                        battleListener.finish(activeUnit);
                    } else {
                        battleListener.advanceAttack(activeUnit);
                    }
                    break;
                case 30:
                    if (activeUnit.hurtFrame == activeUnit.hurtFrames.length) {
                        battleListener.finish(activeUnit);
                    } else {
                        battleListener.advanceHurt(activeUnit);
                    }
                    break;
                case 100:
                    // These two states end after a fixed number of ticks instead of a frame array:
                    // 24 for state 100 and 18 for state 110.
                    if (activeUnit.winTicks == 24) {
                        battleListener.finish(activeUnit);
                    } else {
                        battleListener.advanceWin(activeUnit);
                    }
                    break;
                case 110:
                    if (activeUnit.loseTicks == 18) {
                        battleListener.finish(activeUnit);
                    } else {
                        battleListener.advanceLose(activeUnit);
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

    public char charForMode(int mode, int level) {
        // mode 1 accepts level 0 only, mode 2 accepts levels 0 and 1, and mode 3 accepts levels 0
        // to 2. Any other pair returns 'M'. For example, mode 3 with level 2 gives 'B', but mode 2
        // with level 2 gives 'M'.
        int code = 'M';
        if (mode == 1) {
            code = 'M';
        } else if (mode == 2) {
            if (level == 0) {
                code = 'M';
            } else if (level == 1) {
                code = 'T';
            }
        } else if (mode == 3) {
            if (level == 0) {
                code = 'M';
            } else if (level == 1) {
                code = 'T';
            } else if (level == 2) {
                code = 'B';
            }
        }
        return (char) code;
    }

    public int bonusForMode(int mode, int level) {
        // Follows the same table as charForMode: levels 0, 1 and 2 give bonusAValue, bonusBValue
        // and bonusCValue. Pairs outside the table give 0.
        int value = 0;
        if (mode == 1) {
            value = bonusAValue;
        } else if (mode == 2) {
            if (level == 0) {
                value = bonusAValue;
            } else if (level == 1) {
                value = bonusBValue;
            }
        } else if (mode == 3) {
            if (level == 0) {
                value = bonusAValue;
            } else if (level == 1) {
                value = bonusBValue;
            } else if (level == 2) {
                value = bonusCValue;
            }
        }
        return value;
    }

    public int scaleForScreen(int value) {
        int result = 0;
        // Width 240 leaves the value unscaled. With integer division, 30 becomes 20 at width 128,
        // 22 at 176 (90 / 4) and 24 at 208. Any other width gives 0.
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

    // moves the target to another unit that is in state 50
    public void switchTarget() {
        // Opponents sit in fightUnits[1..count], with count taken from the current FightAction, so
        // fightUnits[0] is never chosen here. A unit can become the target only in state 50. If no
        // other unit is in that state, targetUnit stays as it was, and counts other than 2 or 3
        // also leave it unchanged.
        int count = ((FightAction) currentAction).units.length;
        if (count == 2) {
            if (targetUnit == fightUnits[1]) {
                if (fightUnits[2].state == 50) {
                    targetUnit = fightUnits[2];
                }
            } else if (targetUnit == fightUnits[2]) {
                if (fightUnits[1].state == 50) {
                    targetUnit = fightUnits[1];
                }
            }
        } else if (count == 3) {
            // With three units the search order depends on the start: from 1 it tries 3 then 2,
            // from 2 it tries 1 then 3, from 3 it tries 2 then 1.
            if (targetUnit == fightUnits[1]) {
                if (fightUnits[3].state == 50) {
                    targetUnit = fightUnits[3];
                } else if (fightUnits[2].state == 50) {
                    targetUnit = fightUnits[2];
                }
            } else if (targetUnit == fightUnits[2]) {
                if (fightUnits[1].state == 50) {
                    targetUnit = fightUnits[1];
                } else if (fightUnits[3].state == 50) {
                    targetUnit = fightUnits[3];
                }
            } else if (targetUnit == fightUnits[3]) {
                if (fightUnits[2].state == 50) {
                    targetUnit = fightUnits[2];
                } else if (fightUnits[1].state == 50) {
                    targetUnit = fightUnits[1];
                }
            }
        }
    }

    public boolean allUnitsDone() {
        boolean allSet = true;
        int count = ((FightAction) currentAction).units.length;
        for (int i = 0; i < count; i++) {
            // The index is shifted by one because fightUnits[0] is not in the opponent list. With
            // zero units the loop never runs and the result is true.
            if (fightUnits[i + 1].state != 90) {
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
            // to: in state 50 and not yet marked acted.
            if (fightUnits[i + 1] != targetUnit && fightUnits[i + 1].state == 50 && !fightUnits[i + 1].acted) {
                count++;
            }
        }
        return count;
    }

    public void clearUnitFlags() {
        int count = ((FightAction) currentAction).units.length;
        for (int i = 0; i < count; i++) {
            // Clears acted on every opponent so that countReadyUnits counts them all again.
            fightUnits[i + 1].acted = false;
        }
    }

    public boolean canSwitchUnit() {
        // Switching needs at least one other ready unit and an active unit outside state 90 and
        // outside states 100 and 110, which manageFightAction ends after fixed tick counts.
        if (countReadyUnits() > 0 && activeUnit.state != 90 && activeUnit.state != 110 && activeUnit.state != 100) {
            return true;
        }
        return false;
    }
}
