package game;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import xiao.action.Action;
import xiao.action.AwardAction;
import xiao.action.FlagAction;
import xiao.action.MessageAction;
import xiao.action.SelectAction;
import xiao.action.TalkAction;
import xiao.action.Tile;
import xiao.ai.BattleListener;
import xiao.ai.GameState;
import xiao.ai.Position;
import xiao.ai.RoleAI;
import xiao.ai.TextStyle;
import doc.token.ByteToken;
import doc.token.CharToken;
import doc.token.KeywordToken;
import doc.token.Layout;
import doc.token.StringToken;
import doc.token.Token;
import doc.tree.Block;
import xiao.tree.Script;

// Game canvas: the action-script runner, the key handlers for the menus
// and the shop, and the target selection and direction helpers.
public class GameScreen extends GameCanvas implements Runnable {

    static final int KEY_SOFT_LEFT = 15;
    static final int MAX_PAGES = 16;

    int subState;

    int cursorCol;

    int heroIndex;

    String[][] gridLabels;

    int pendingAction;

    int pendingKey;

    boolean running = true;


    boolean anyKeyHeld;

    boolean key3Held;

    boolean busy2;

    boolean finished;

    public Image backBuffer;


    public Random random = new Random();

    String pendingMessage;

    Inventory inventory = new Inventory(this);

    Graphics screenGraphics;

    String[] labels;

    int centerX = mapWidthTiles * tilePixels / 2;

    public short[][] cellPositions = new short[cellCount][2];

    int cellSize = 16;

    short[][] cellBounds = new short[boundCount][4];

    Position[] enemies;

    int enemyCount;

    RoleAI battleHandler;

    public BattleListener battleListener;

    public TextStyle upButton;

    public TextStyle downButton;

    int[] slotPrices;

    StageData stageData;

    Mission actionTable;

    Script currentScript;

    public Position player;

    public GameState battleState;

    public GameState gameState;

    Action currentAction;

    int actionIndex;

    /**
     * One flag per condition token; it must be at least as long as the longest token list given to
     * checkConditions.
     */
    boolean[] conditionMet;

    int pageIndex;

    int targetX;

    int targetY;

    int tempX;

    int tempY;

    int menuCount;

    int menuIndex;

    int[] mapSlots;

    int[][] mapRows2;

    int highlightIndex;

    int mapOffset;

    int activeTab;

    int[] itemIds;

    int[][] itemPositions;

    int selectedIndex;

    int scrollOffset2;

    int score;

    int charBuffer;

    int level2;

    final int maxHealth;

    int currentHealth;

    String[] itemNames2;

    String[] categoryNames;

    String[][] descriptions;

    int[][] itemStats;

    int[][] skillCosts;

    int selectedItem;

    public int gold;

    public int coins;

    int[][] questFlags;

    int[][] activeItems;

    int listLength2;

    int activeCount;

    int armorIndex;

    int skillCount;

    int rankCount;

    int amuletIndex;

    int[] sellIndexes;

    int[] buyIndexes;

    int potionIndex;

    int scrollIndex;

    boolean hasDetail;

    boolean insufficientGold;

    boolean inventoryFull;

    boolean skipBack;

    int rankBonus;

    int backCounter;

    int costDelta;

    String[] listLabels;

    int scrollX;

    int scrollY;

    int maxScrollX;

    int maxScrollY;

    int[] rewardIds;

    int buyOption;


    /**
     * Every token must hold for the result to be true, so an empty token list always passes. All
     * tokens are evaluated with no early exit, so the kind 3 side effect below can run even when
     * another token fails.
     */
    public boolean checkConditions( Token[] tokens, boolean maybe) {
      int n = tokens.length;
      for (int i = 0; i < n; i++) {
         conditionMet[i] = false;
      }

      for (int i = 0; i < n; i++) {
         Token token = (Token) tokens[i];
         // Kind 0 tests a stage switch: charValue 0 needs the switch off, charValue 1 needs it on,
         // and any other charValue never matches.
         if (token.kind == 0) {
            CharToken charToken = (CharToken) token;
            if (charToken.charValue == 0) {
               if (!stageData.switches[charToken.caseFlag]) {
                  conditionMet[i] = true;
               }
            } else if ( (charToken.charValue == 1) &&
                       (stageData.switches[charToken.caseFlag]) ) {

               conditionMet[i] = true;
            }
         } else if (token.kind == 1) {
            KeywordToken locationToken = (KeywordToken) token;
            if ( pointInRect(player.x, player.y, locationToken.longKeyword,
                                     locationToken.gotoKeyword,
                                     locationToken.nullKeyword,
                                     locationToken.elseKeyword) ) {

               conditionMet[i] = true;
            }
         } else {

            // Kind 2 matches when any named enemy with this name lies in the 80 by 80 box that
            // starts 40 left of and 40 above the player.
            if (token.kind == 2) {
               StringToken stringToken = (StringToken) token;
               for (int j = 0; j < enemyCount; j++) {
                  Position position = (Position) enemies[j];
                  if ( (position.name != null) &&
                       (position.name.equals(stringToken.stringValue)) &&
                       (pointInRect(position.x, position.y, player.x - 40, player.y - 40, 80, 80)) ) {

                     conditionMet[i] = true;
                     break;
                  }
               }
            } else {
               if (token.kind == 3) {
                  // Kind 3 also needs group and subGroup to match. The first matching enemy is
                  // passed to the battle handler as soon as it is found, before the result of the
                  // whole check is known.
                  Actor actor = ( (ByteToken) token).byteValue;
                  for (int j = 0; j < enemyCount; j++) {
                     Position position = (Position) enemies[j];
                     if ( (position.name != null) &&
                          (position.name.equals(actor.name)) &&
                          (position.group == actor.group) &&
                          (position.subGroup == actor.subGroup) &&
                          (pointInRect(position.x, position.y, player.x - 40, player.y - 40, 80, 80)) ) {

                        battleHandler.updateByState(position);
                        conditionMet[i] = true;
                        break;
                     }
                  }
               } else {

                  // Kind 4 holds only when the caller passes maybe; unknown kinds never hold.
                  if ( (token.kind == 4) && maybe) {
                     conditionMet[i] = true;
                  }
               }
            }
         }
      }

      boolean allMet = true;
      for (int i = 0; i < n; i++) {
         if (!conditionMet[i]) {
            allMet = false;
            break;
         }
      }

      return allMet;
    }



    /**
     * The first block in table order whose conditions hold and that has actions wins; null means
     * none matched. For blocks with leading tokens, trailing conditions are only checked once a
     * hit was found, so their side effects happen only then.
     */
    public Block buildFrameSet(boolean maybe) {
      int n = actionTable.blocks.length;
      for (int i = 0; i < n; i++) {
         Block block = (Block) actionTable.blocks[i];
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
               // hit's x, y and height.
               AwardAction firstAction = (AwardAction) block.actions[0];

               firstAction.height = bounds.height;

               firstAction.x = bounds.x;

               firstAction.y = bounds.y;

               // Only when exactly two type 4 actions exist does the later one also get the hit
               // position; with one or three it keeps its own.
               if ( countOfType(block.actions, 4) == 2) {

                  for (int j = block.actions.length - 1; j >= 0; j--) {

                     Action action = (Action) block.actions[j];

                     if (action.type == 4) {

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

    /**
     * A null array counts as zero; every element must be non-null.
     */
    public int countOfType(Action[] actions, int type) {
      int count = 0;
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

    /**
     * Each action type t from 0 to 17 runs event t + 2, e.g. type 4 runs event 6. Other types
     * dispatch nothing and leave the script waiting.
     */
    public void dispatchAction() {
      int t = currentAction.type;
      if (t != 0) {
         if (t == 1) {
            runEvent(3);
         } else if (t == 3) {
            runEvent(5);
         } else if (t == 2) {
            runEvent(4);
         } else if (t == 4) {
            runEvent(6);
         } else if (t == 5) {
            runEvent(7);
         } else if (t == 6) {
            runEvent(8);
         } else if (t == 7) {
            runEvent(9);
         } else if (t == 8) {
            runEvent(10);
         } else if (t == 9) {
            runEvent(11);
         } else if (t == 10) {
            runEvent(12);
         } else if (t == 11) {
            runEvent(13);
         } else if (t == 12) {
            runEvent(14);
         } else if (t == 13) {
            runEvent(15);
         } else if (t == 14) {
            runEvent(16);
         } else if (t == 15) {
            runEvent(17);
         } else if (t == 16) {
            runEvent(18);
         } else if (t == 17) {
            runEvent(19);
         }
      } else {
         runEvent(2);
      }
    }

    /**
     * An index of -1 together with null action and script means no script is running.
     */
    public void clearAction() {
      currentAction = null;
      actionIndex = -1;
      currentScript = null;
    }

    /**
     * Finishing the last action ends the script and runs event 0; currentScript must be set.
     */
    public void advanceAction() {
      if ( actionIndex == currentScript.actions.length - 1) {

         clearAction();
         runEvent(0);
      } else {

         actionIndex++;
         currentAction = currentScript.actions[actionIndex];
         dispatchAction();
      }
    }

    /**
     * In state 0 a new script is searched with maybe true and started at action 0. In states 2, 3
     * and 12 it pages through text and moves to the next action only from the last page.
     */
    public void updateCamera() {
      if (subState == 0) {
         currentScript = buildFrameSet(true);
         if ( (currentScript != null) &&
             (currentScript.actions.length > 0) ) {

            currentAction = currentScript.actions[0];
            actionIndex = 0;
            dispatchAction();
         }
      } else if (subState == 2) {
         int length = ( (TalkAction) currentAction).lines.length;
         if (heroIndex < length - 1)  {
            moveDown( ( (TalkAction) currentAction).lines, pageIndex);
         } else {
            advanceAction();
         }
      } else if (subState == 3) {
         int length = ( (Tile) currentAction).entries.length;
         if (heroIndex < length - 1)  {
            moveDown(((Tile) currentAction).entries, pageIndex);
         } else {
            advanceAction();
         }
      } else if (subState == 12) {
         int length = ( (FlagAction) currentAction).items.length;
         if (heroIndex < length - 1)  {
            moveDown(( (FlagAction) currentAction).items, pageIndex);
         } else {
            advanceAction();
         }
      } else if (subState == 16) {
         SelectAction selectAction = (SelectAction) currentAction;
         // For Forger, menu rows 0 to 2 end the script with events 21, 22 and 0. Row 3 continues
         // the script only when a selection is set; with an empty selection the script ends and no
         // event runs.
         if ( (selectAction.owner.equals("Forger")) ) {

            if ( (selectAction.selection.equals("")) ||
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
         else if ( (selectAction.owner.equals("Store")) ) {

            // Store always ends the script. Rows 0 to 2 run events 23, 24 and 0; any other row
            // runs no event.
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
         loadLines(((TalkAction) currentAction).lines, pageIndex);
      } else if (subState == 3) {
         loadLines(((Tile) currentAction).entries, pageIndex);
      } else if (subState == 12) {
         loadLines(( (FlagAction) currentAction).items, pageIndex);
      } else if (subState == 16) {
         // Wraps to the last row; menuCount must be positive.
         menuIndex--;
         if (menuIndex < 0) {
            menuIndex = menuCount - 1;
         }
      }
    }

    public void clearTargets() {
      if (subState == 2) {
         moveDown(( (TalkAction) currentAction).lines, pageIndex);
      } else if (subState == 3) {
         moveDown(((Tile) currentAction).entries, pageIndex);
      } else if (subState == 12) {
         moveDown(( (FlagAction) currentAction ).items, pageIndex);
      } else if (subState == 16) {
         // Wraps back to row 0 after the last row.
         menuIndex++;
         if (menuIndex == menuCount) {
            menuIndex = 0;
         }
      }
    }

    /**
     * True only when both buttons are in state 1.
     */
    public boolean bothButtonsDown() {
      if ( (upButton.state != 1) ||
          (downButton.state != 1) ) {

         return false;
      }

      return true;
    }

    public void handleHorizontalKey(char input) {
      if (input == 'F') {

         if (selectedIndex == 0) {
            // Row 0 acts only in phase 50; rows 1 to 4 map to battle actions 1 to 4... see below.
            if (gameState.phase == 50)  {
               onBattleAction(1);
            }
         } else if (selectedIndex == 1) {
            // Rows 1 to 4 run battle actions 2 to 5.
            onBattleAction(2);
         } else if (selectedIndex == 2) {
            onBattleAction(3);
         } else if (selectedIndex == 3) {
            onBattleAction(4);
         } else if (selectedIndex == 4) {
            onBattleAction(5);
         }
      } else if (input == 'L') {

         // Wrapping left jumps to the last item and scrolls so the last page is shown. With 10
         // items and 4 visible rows, index becomes 9 and the offset 6. This assumes at least as
         // many items as rows; otherwise the offset goes negative.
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
         // The window scrolls when the index passes its bottom row. The wrap check must come after
         // it, so that stepping past the last item resets both index and offset to 0.
         if (scrollOffset2 + itemPositions.length == selectedIndex) {
            scrollOffset2++;
         }
         if (selectedIndex == itemIds.length) {
            scrollOffset2 = 0;
            selectedIndex = 0;
         }
      }
    }

    public void handleDirectionKey(char input) {
      if (input == 'F') {

         // Rows map to menu actions out of order: row 1 opens 7, row 5 opens 6, row 6 opens 5.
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
         subState = 0;
      } else if (input == 'L') {
         // Same wrap and scroll rule as handleHorizontalKey, with mapSlots as the list and
         // mapRows2 as the visible window.
         highlightIndex--;
         if (highlightIndex < 0) {
            highlightIndex = mapSlots.length - 1;
            mapOffset = (mapSlots.length - mapRows2.length);
         }
         if (highlightIndex < mapOffset) {
            mapOffset--;
         }
      } else if (input == 'R') {

         highlightIndex++;
         if (mapOffset + mapRows2.length ==
             highlightIndex) {

            mapOffset++;
         }
         if (highlightIndex == mapSlots.length) {
            mapOffset = 0;
            highlightIndex = 0;
         }
      }
    }

    public void handleSoftKey(char input, String phase) {
      // While a detail view is open, any key only closes it.
      if (hasDetail)  {
         hasDetail = false;
      } else if (input == 'F') {
         if (selectedItem >= 0) {
            // Column 1 holds the entry state: 2 opens the detail view and 1 makes this entry the
            // chosen one. A negative selection means no row, and the key leaves the menu instead.
            if (questFlags[selectedItem][1] == 2) {
               hasDetail = true;
            } else if (questFlags[selectedItem][1] == 1) {
               // Releases the first entry in state 0 before marking the selection 0, so only one
               // entry stays at 0. The selected entry is in state 1 and is never hit by this loop.
               for (int i = 0; i < listLength2; i++) {
                  if (questFlags[i][1] == 0) {
                     questFlags[i][1] = 1;
                     break;
                  }
               }
               questFlags[selectedItem][1] = 0;
               gold = questFlags[selectedItem][0];
               if ( (phase.equals("Fight")) ) {
                  // In a fight the reward is ten times column 0; a value of 3 gives 30.
                  battleState.rewardAmount = gold * 10;
                  battleListener.onReward(battleState);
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
         scrollUp(listLength2, 4);
      } else if (input == 'D') {
         scrollDown(listLength2, 4);
      }
    }

    public void handleFireKey(char input, String phase) {
      if (input == 'F') {
         if (selectedItem >= 0) {

            // Only items in state 1 can be chosen. Items sharing the chosen item's column 2 value
            // are all reset to 1 first, which also includes the chosen one, and then it alone is
            // set to 0. Value 3 is exempt, and choosing such an item changes nothing.
            if (activeItems[selectedItem][1] == 1) {

               int slot = activeItems[selectedItem][0];
               int statValue = itemStats[slot][2];
               if (statValue != 3) {
                  for (int m = 0; m < activeCount; m++) {

                     int ownedSlot = activeItems[m][0];
                     if (itemStats[ownedSlot][2] == statValue) {
                        activeItems[m][1] = 1;
                     }
                  }
                  activeItems[selectedItem][1] = 0;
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
         scrollUp(activeCount, 4);
      } else if (input == 'D') {
         scrollDown(activeCount, 4);
      }
    }

    public void handleTabKey(char input) {
      // Four tabs, 0 to 3, wrapping both ways, and the new tab's menu is reopened on every change.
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

    public void handleSideKey(char input) {
      if ( (input == 'F') ||
          (input == 'T') ) {

         onMenuAction(0);
      } else if (input == 'U') {
         scrollUp(armorIndex, 3);
      } else if (input == 'D') {
         scrollDown(armorIndex, 3);
      }
    }

    public void handleListKey(char input, String phase) {
      // A nonzero rankBonus is cleared by the next key, which does nothing else.
      if (rankBonus == 0) {
         if (input == 'F') {
            if (selectedItem >= 0) {
               inventory.openItem(phase.equals("Watch") ? 3 : 4);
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
            // Three rows are visible while watching and four otherwise.
            scrollUp(skillCount, phase.equals("Watch") ? 3 : 4);
         } else if (input == 'D') {
            scrollDown(skillCount, phase.equals("Watch") ? 3 : 4);
         }
      } else {
         rankBonus = 0;
      }
    }

    public void handleRowKey(char input) {
      if ( (input == 'F') ||
          (input == 'T') ) {

         onMenuAction(0);
      } else if (input == 'U') {
         scrollUp(rankCount, 3);
      } else if (input == 'D') {
         scrollDown(rankCount, 3);
      }
    }

    public void handleColumnKey(char input) {
      if ( (input == 'F') ||
          (input == 'T') ) {

         onMenuAction(0);
      } else if (input == 'U') {
         scrollUp(amuletIndex, 3);
      } else if (input == 'D') {
         scrollDown(amuletIndex, 3);
      }
    }

    public void handleSubMenuKey(char input) {
      if ( (input == 'F') ||
          (input == 'T') ) {

         onMenuAction(0);
      } else if (input == 'L') {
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
      // While a "not enough coins" or "paid" notice is shown, the next key only dismisses it.
      if ( (insufficientGold) ||
          (costDelta != 0) ) {

         insufficientGold = false;
         costDelta = 0;
      } else if (input == 'F') {

         // Row 0 is a confirm option, not a priced entry.
         if (selectedItem == 0) {
            buyOption = 1;

            new ConfirmScreen(this);
         } else {
            int index = indexOf(itemNames2, listLabels[selectedItem]);
            int cost = skillCosts[index][0];
            // Coins equal to the cost are enough and leave 0, so coins never go negative here.
            // costDelta keeps the amount paid for the notice.
            if (coins < cost) {
               insufficientGold = true;
            } else {
               costDelta = cost;
               coins -= cost;
               // The first argument tells setOwned whether the entry was already owned.
               if (!inventory.isOwned(index)) {
                  inventory.setOwned(false, index, 1);
               } else {
                  inventory.setOwned(true, index, 1);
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

    public void handleSellKey(char input) {
      if ( (insufficientGold) ||
          (inventoryFull) ||
          (costDelta != 0) ) {

         insufficientGold = false;
         inventoryFull = false;
         costDelta = 0;
      } else if (input == 'F') {

         int slot = sellIndexes[selectedItem];
         // Column 3 is the price. The coin check runs before the capacity check, so a full slot
         // with too few coins reports missing coins.
         int cost = itemStats[slot][3];
         if (coins < cost) {
            insufficientGold = true;
         } else if (!inventory.isFull(slot)) {

            costDelta = cost;
            coins -= cost;
            int owned = inventory.upgradeLevel(slot);
            inventory.applyUpgrade(slot, owned);
         } else {
            inventoryFull = true;
         }
      } else if (input == 'T') {
         subState = 0;
      } else if (input == 'U') {
         scrollUp(potionIndex, 4);
      } else if (input == 'D') {
         scrollDown(potionIndex, 4);
      }
    }

    public void handleBackKey(char input) {
      // A pending notice is dismissed first, and the key is otherwise ignored.
      if ( (skipBack) ||
          (backCounter != 0) ) {

         skipBack = false;
         backCounter = 0;
      } else if (input == 'F') {

         if (selectedItem >= 0) {
            inventory.clearSelection();
         } else {
            runEvent(0);
         }
      } else if (input == 'T') {
         subState = 0;
      } else if (input == 'U') {
         scrollUp(activeCount, 4);
      } else if (input == 'D') {
         scrollDown(activeCount, 4);
      }
    }

    public void handleBuyKey(char input) {
      if ( (insufficientGold) || (costDelta != 0) ) {
         insufficientGold = false;
         costDelta = 0;
      } else if (input == 'F') {
          int index = buyIndexes[selectedItem];
          int cost = skillCosts[index][0];
          if (coins < cost) {
            insufficientGold = true;
          } else {
            costDelta = cost;
            coins -= cost;
            if (!inventory.isOwned(index)) {
              inventory.setOwned(false, index, 1);
            } else {
              inventory.setOwned(true, index, 1);
            }
          }
      }
      else if (input == 'T') {
          subState = 0;
      } else if (input == 'U') {
          scrollUp(scrollIndex, 4);
      } else if (input == 'D') {
          scrollDown(scrollIndex, 4);
      }
    }

    public void handleUseKey(char input) {
      if (backCounter != 0) {
         backCounter = 0;
      } else if (input == 'F') {

         if (selectedItem >= 0) {

            inventory.exitSelection();
         } else {
            runEvent(0);
         }
      } else if (input == 'T') {
         subState = 0;
      } else if (input == 'U') {
         scrollUp(rankCount, 4);
      } else if (input == 'D') {
         scrollDown(rankCount, 4);
      }
    }

    public void chooseRandomTarget() {

      AwardAction awardAction = (AwardAction) currentAction;
      int min_speed = 0;
      int max_speed = player.speed;
      // nextInt() % 4 lies in -3 to 3, so the absolute value is always 0 to 3 and the default case
      // is never taken. Cases 0 and 1 keep x aligned and pick y on the '<' or '>' side; cases 2
      // and 3 do the same with the axes swapped.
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

    public void attackTarget() {
      // Facings 4 to 7 are diagonal, which means the target differs on both axes.
      if (computeDirection(player.direction, player.x, player.y, targetX, targetY, 0) >= 4) {
         chooseCell(targetX, player.y, player.x, targetY);
      } else {
         setCell(targetX, targetY);
      }
    }

    public void moveEnemy() {
      int nextDirection = computeDirection(player.direction, player.x, player.y, tempX, tempY, 0);
      // The handler turns the player only on a change of facing, but it ticks on every call.
      if (player.direction != nextDirection) {
         battleHandler.changeDirection(player, nextDirection);
      }
      battleHandler.tickState(player);
    }

    // Facing (0-7) from (x, y) toward the target; keeps the given one when
    // the target lies within padding on both axes.
    public int computeDirection(int direction, int x, int y, int targetX, int targetY, int padding) {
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

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public int absoluteValue(int value) {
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

  }
