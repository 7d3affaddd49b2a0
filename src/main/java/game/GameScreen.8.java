package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas that paints every menu, map and info screen; each paint method draws into the Graphics it
 * is given and reads its layout from the fields below.
 */
public class GameScreen extends GameCanvas implements Runnable {
    public String lastError = "";
    // SpriteSheet frame dimensions.
    int SPRITE_WIDTH = 25;
    int SPRITE_HEIGHT = 13;
    // Cell size of one digit in the number image.
    int DIGIT_WIDTH = 8;
    int DIGIT_HEIGHT = 10;
    int fightStep;
    int heroIndex;
    int tick;
    //------------------------------UI colors------------------------------
    int borderColor = 4340240;
    int fontColor = 16777215;
    int teamColor = 2172423;
    int[] gradient = {8077832, 15440139, 16304136};
    int[][] cells;
    int bord = 13;
    //------------------------------Sprite IDs for UI------------------------------
    int[] AROW_LEFT = {26, 27, 0};
    int[] AROW_RIGHT = {26, 27, 6};
    int[] AROW_LEFT_2 = {26, 27, 8, 9};
    int[] AROW_RIGHT_2 = {28, 29, 8, 9};
    int[] AUDIO_SMALL = {2, 3, 28, 29};
    int[] TITLE_GLOABAL = {2, 3, 35, 36};
    int[] AROW_LEFT_3 = {37, 38};
    int[] AROW_RIGHT_3 = {39, 40};
    int textX;
    int textY;
    int cursorY;
    int monster = 0;
    int listHigh;
    int listIndex;
    String[][] pages;
    String[][] itemTable;
    String[] words;
    int wordX;
    int wordY;
    int nextMonsterCount = 0;
    int columnCursor;
    int tableCursor;
    public int slotCursor;
    public int levelCursor;
    public int loadSlotCursor;
    boolean onmusic = false;
    int volume = 50;
    public int screenWidth;
    public int screenHeight;
    public int anchor = 20;
    int TextWidth = font.stringWidth("键");
    int TextHeight = font.getHeight();
    boolean enabled;
    boolean visible;
    boolean ready;
    public Image ARRIOW;
    public Image num;
    public Image src;
    public Image backImage;
    public Image frameImage;
    public Image iconImage;
    byte[][] bitGrid = new byte[rows][columns];
    final int size;
    StageData inventory2;
    int mapPanelY;
    int mapPanelHeight;
    String[] lines;
    int[] monsters;
    int[][] difficulty;
    int listIndex3;
    int listIndex2;
    int infoX;
    int infoY;
    int infoWidth;
    int infoHeight;
    int initem_columnIndex;
    int initem_worldIndexY;
    int info_columnIndex;
    int info_worldIndexY;
    final int finalHeight;
    String[] watchName;
    String[] waitName;
    String[][] watchStr;
    String[][] waitStr;
    int round;
    public int level;
    public int hp;
    public int maxHp;
    public int coin;
    int[][] watchTable;
    int[][] waitTable;
    int watchsLen;
    int waitsLen;
    int messageX;
    int messageY;
    int messageWidth;
    int messageHeight;
    boolean showResult;
    String infoStr;
    String titleText;
    public byte[][] recordTable;

    /**
     * Paints the list screen with its page numbers, text lines and scroll bar.
     */
    public void paintListScreen(Graphics g) {
        drawBackdrop(g);
        paintBands(g);
        // Page counter reads "current/total": listIndex is zero-based, so 1 is added; the two
        // numbers sit one digit cell either side of the centre.
        drawNumber(g, num, DIGIT_WIDTH, DIGIT_HEIGHT, listIndex + 1, screenWidth / 2 - DIGIT_WIDTH, cursorY, 'L');
        drawNumber(g, num, DIGIT_WIDTH, DIGIT_HEIGHT, listHigh, screenWidth / 2 + DIGIT_WIDTH, cursorY, 'R');
        // The eleventh cell of num (x = 10 * 8 = 80) goes between the two numbers, centred at
        // screenWidth / 2 - 4.
        g.drawRegion(num, DIGIT_WIDTH * 10, 0, DIGIT_WIDTH, DIGIT_HEIGHT, 0, screenWidth / 2 - DIGIT_WIDTH / 2, cursorY, anchor);
        drawArrow(g, 'L', 5, cursorY);
        drawArrow(g, 'R', screenWidth - 10, cursorY);
        // Lines fightStep to heroIndex of the current page are drawn; the bar below takes the page
        // length, the visible row count and the first shown line.
        drawStrings(g, itemTable[listIndex], fightStep, heroIndex, textX, textY, 0);
        drawProgressBar(g, itemTable[listIndex].length, monster, fightStep, screenWidth - 7, 30, 5, screenHeight - 40);
    }

    public void drawInventoryIcon(Graphics g) {
        drawBackdrop(g);
        drawStrings(g, words, fightStep, heroIndex, wordX, wordY, 1);
        drawProgressBar(g, words.length, nextMonsterCount, fightStep, screenWidth - 7, wordY, 5, screenHeight - 20);
    }

    public void paintChoiceScreen(Graphics g) {
        drawBackdrop(g);
        drawSprites(g, AROW_LEFT_2, screenWidth / 2 - 2 * bord, screenHeight / 2 - 10);
        drawSprites(g, AROW_RIGHT_2, screenWidth / 2 - 2 * bord, screenHeight / 2 + 10);
        if (columnCursor == 0) {
            g.drawImage(ARRIOW, screenWidth / 2 - 2 * bord - 20, screenHeight / 2 - 10, anchor);
        } else if (columnCursor == 1) {
            g.drawImage(ARRIOW, screenWidth / 2 - 2 * bord - 20, screenHeight / 2 + 10, anchor);
        }
        // Bottom corner slots keep a 5 px margin; 25 and 13 match SPRITE_WIDTH and SPRITE_HEIGHT.
        drawSelectorSlot(g, AROW_LEFT_3, 5, screenHeight - 5 - 13, 'L');
        drawSelectorSlot(g, AROW_RIGHT_3, screenWidth - 5 - 25, screenHeight - 5 - 13, 'R');
    }

    public void paintSettingsScreen(Graphics g) {
        drawBackdrop(g);
        g.setColor(fontColor);
        drawSprites(g, AROW_LEFT, screenWidth / 2 - 40, screenHeight / 3 - 10);
        drawSprites(g, AROW_RIGHT, screenWidth / 2 - 40, screenHeight / 3 + 10);
        // The arrow marks the first option when music is on and the second when it is off.
        if (onmusic) {
            g.drawImage(ARRIOW, screenWidth / 2 - 60, screenHeight / 3 - 10, anchor);
        } else {
            g.drawImage(ARRIOW, screenWidth / 2 - 60, screenHeight / 3 + 10, anchor);
        }
        g.drawLine(screenWidth / 2 - 50, screenHeight * 2 / 3 - 10, screenWidth / 2 + 50 - 1, screenHeight * 2 / 3 - 10);
        // The 10 px knob stays on the 100 px line for volume 10 to 100; volume 50 puts it at
        // screenWidth / 2 - 10 to screenWidth / 2.
        g.fillRect(screenWidth / 2 - 50 + (volume - 10), screenHeight * 2 / 3 - 15, 10, 10);

        drawSpriteCell(g, 31, screenWidth / 2 - 56 - bord, screenHeight * 2 / 3 - 18);
        drawSpriteCell(g, 30, screenWidth / 2 + 56, screenHeight * 2 / 3 - 18);

        drawSpriteCell(g, 26, screenWidth / 2 - bord, screenHeight * 2 / 3 + 2);
        drawSpriteCell(g, 34, screenWidth / 2, screenHeight * 2 / 3 + 2);
        drawSelectorSlot(g, AROW_LEFT_3, 5, screenHeight - 5 - 13, 'L');
        drawSelectorSlot(g, AROW_RIGHT_3, screenWidth - 5 - 25, screenHeight - 5 - 13, 'R');
    }

    public void drawCharacterSheet(Graphics g) {
        drawBackdrop(g);
        g.setColor(fontColor);
        g.drawLine(screenWidth / 2 - 50, screenHeight / 3, screenWidth / 2 + 50 - 1, screenHeight / 3);
        // The knob moves one pixel per 2 units and stays on the line for tableCursor 20 to 200; at
        // 110 it starts 45 px along.
        g.fillRect(screenWidth / 2 - 50 + (tableCursor - 20) / 2, screenHeight / 3 - 5, 10, 10);
        drawSprites(g, AUDIO_SMALL, screenWidth / 2 - 28, screenHeight / 3 + 10);
        // On a 128 px screen the wider offset would place the left cell at 64 - 56 - 13 = -5, off
        // screen, so the cells are pulled in to x = 11.
        if (screenWidth == 128) {
            drawSpriteCell(g, 32, screenWidth / 2 - 40 - bord, screenHeight / 3 - 20);
            drawSpriteCell(g, 33, screenWidth / 2 + 40, screenHeight / 3 - 20);
        } else {
            drawSpriteCell(g, 32, screenWidth / 2 - 56 - bord, screenHeight / 3 - 8);
            drawSpriteCell(g, 33, screenWidth / 2 + 56, screenHeight / 3 - 8);
        }
        drawSelectorSlot(g, AROW_LEFT_3, 5, screenHeight - 5 - 13, 'L');
        drawSelectorSlot(g, AROW_RIGHT_3, screenWidth - 5 - 25, screenHeight - 5 - 13, 'R');
    }

    public void drawSaveScreen(Graphics g) {
        drawBackdrop(g);
        g.setColor(fontColor);
        for (int i = 0; i < 5; i++) {
            // Slots below levelCursor are filled and the rest show dashes. Rows are centred on
            // slot 2, with one row pitch of TextHeight + 3.
            if (i < levelCursor)
                g.drawString(recordTable[i][0] + "-" + recordTable[i][1] + " " + recordTable[i][2] +
                        ":" + recordTable[i][3], screenWidth / 2 - 55, screenHeight / 2 + (i - 2) *
                        (TextHeight + 3), anchor);
            else
                g.drawString("-------", screenWidth / 2 - 55, screenHeight / 2 + (i - 2) *
                        (TextHeight + 3), anchor);
        }
        g.drawImage(ARRIOW, screenWidth / 2 - 70, screenHeight / 2 + (slotCursor - 2) *
                (TextHeight + 3), anchor);
        drawSelectorSlot(g, AROW_LEFT_3, 5, screenHeight - 5 - 13, 'L');
        drawSelectorSlot(g, AROW_RIGHT_3, screenWidth - 5 - 25, screenHeight - 5 - 13, 'R');
    }

    public void drawLoadingScreen(Graphics g) {
        drawBackdrop(g);
        g.setColor(fontColor);
        for (int i = 0; i < 5; i++) {
            // Here a slot counts as empty when its first byte is 0, whatever levelCursor says.
            if (recordTable[i][0] == 0)
                g.drawString("-------", screenWidth / 2 - 55, screenHeight / 2 + (i - 2) *
                        (TextHeight + 3), anchor);
            else
                g.drawString(recordTable[i][0] + "-" + recordTable[i][1] + " " + recordTable[i][2] +
                        ":" + recordTable[i][3], screenWidth / 2 - 55, screenHeight / 2 + (i - 2) *
                        (TextHeight + 3), anchor);

        }
        // Without any saved level no arrow is drawn.
        if (levelCursor > 0)
            g.drawImage(ARRIOW, screenWidth / 2 - 70, screenHeight / 2 + (loadSlotCursor - 2) *
                    (TextHeight + 3), anchor);
        drawSelectorSlot(g, AROW_LEFT_3, 5, screenHeight - 5 - 13, 'L');
        drawSelectorSlot(g, AROW_RIGHT_3, screenWidth - 5 - 25, screenHeight - 5 - 13, 'R');
    }

    public void paintTitleScreen(Graphics g) {
        drawBackdrop(g);
        drawSprites(g, TITLE_GLOABAL, screenWidth / 2 - 26, screenHeight / 2 - 10);
    }

    public void drawSprite(Graphics g, int index, int x, int y) {
        // The sheet is one column of 25x13 frames, so frame 23 starts at y = 23 * 13 = 299.
        g.drawRegion(src, 0, index * SPRITE_HEIGHT, SPRITE_WIDTH, SPRITE_HEIGHT, 0, x, y, anchor);
    }

    /**
     * Draws the sprites at their positions; the selected one is lifted and marked with the cursor.
     */
    public void drawMapSprites(Graphics g) {
        drawGradientPanel(g, borderColor, gradient, 0, mapPanelY, screenWidth, mapPanelHeight);
        // difficulty holds the on-screen positions, and listIndex2 is the offset into monsters.
        // listIndex2 + difficulty.length must not exceed monsters.length.
        for (int i = 0; i < difficulty.length; i++) {
            int x = difficulty[i][0];
            int y = difficulty[i][1];
            int index = monsters[i + listIndex2];
            // listIndex3 is an index into monsters, so the offset is added before comparing.
            if (i + listIndex2 == listIndex3) {
                drawSprite(g, index, x, y - 5);
                g.drawImage(ARRIOW, x + 7, y - 18, anchor);
            } else
                drawSprite(g, index, x, y);
        }
        // scroll arrows when not all sprites fit
        if (difficulty.length < monsters.length)
            if (tick < 5) {
                drawArrow(g, 'L', 2, screenHeight - 28);
                drawArrow(g, 'R', screenWidth - 8, screenHeight - 28);

            } else {
                drawArrow(g, 'L', 5, screenHeight - 28);
                drawArrow(g, 'R', screenWidth - 11, screenHeight - 28);
            }
    }

    public void paintHeader(Graphics g) {
        drawGradientPanel(g, borderColor, gradient, infoX, infoY, infoWidth, infoHeight);
    }

    public void paintStatus(Graphics g) {
        paintHeader(g);
        // Row pitch of the six status rows.
        int l = 16;
        int m = screenHeight / 2 - 50;
        int n = infoX + infoWidth / 2 - 20;
        // This local shadows the field; the player level is read as this.level.
        int level = infoWidth / 2;
        int[] gest = {0, 1, 2, 3, 5, 6};
        // On a 128 px screen the icon column moves 10 px closer to the value bars.
        for (int i = 0; i < gest.length; i++) {
            if (screenWidth == 128) {
                drawSprite(g, gest[i], n - 30, m + l * i);
            } else {
                drawSprite(g, gest[i], n - 40, m + l * i);
            }
            g.setColor(teamColor);
            g.fillRect(n, m + i * l + 2, level, 12);
        }
        drawNumber(g, num, 8, 10, this.level, n + level / 2, m + 3, 'M');
        drawNumber(g, num, 8, 10, this.hp, n + level / 2, m + l + 3, 'M');
        drawNumber(g, num, 8, 10, this.coin, n + level / 2, m + l * 2 + 3, 'M');

        drawNumber(g, num, 8, 10, this.maxHp, n + level / 2 - 8, m + l * 3 + 3, 'L');
        int gest_sum = getCapacity();
        drawNumber(g, num, 8, 10, gest_sum, n + level / 2 + 8, m + l * 3 + 3, 'R');

        // Cell 11 of num (x = 88) goes between maxHp and capacity.
        g.drawRegion(num, 88, 0, 8, 10, 0, n + level / 2 - 4, m + l * 3 + 3, anchor);
        // Both values follow from the level: level 3 gives 36 and 26.
        drawNumber(g, num, 8, 10, 30 + this.level * 2, n + level / 2, m + l * 4 + 3, 'M');
        drawNumber(g, num, 8, 10, 20 + this.level * 2, n + level / 2, m + l * 5 + 4, 'M');

        drawSprite(g, 23, infoX + infoWidth - 5 - 25, infoY + infoHeight - 18);
    }

    public void paintLog(Graphics g) {
        paintHeader(g);
        g.setColor(teamColor);
        // Backgrounds are drawn for six task rows.
        for (int i = 0; i < 6; i++) {
            g.fillRect(infoX + 10, infoY + 30 + i * (TextHeight + 4 + 1), infoWidth - 20, TextHeight + 4);
        }
        g.setColor(0xffffff);
        // Centres a title that is four wide glyphs across.
        g.drawString(titleText, infoX + infoWidth / 2 - 2 * TextWidth, infoY + 8, anchor);
        int j = 0;
        int len = inventory2.tasks.length;
        // Only tasks with status 1 (white) or 2 (red) take a row; j counts only those, so other
        // tasks leave no gap.
        for (int i = 0; i < len; i++) {
            TaskData task = inventory2.tasks[i];
            if (task.status == 1) {
                g.setColor(0xffffff);
                g.drawString(task.text, infoX + 12, infoY + 30 + j * (TextHeight + 4 + 1) + 2, anchor);
                j++;
            } else if (task.status == 2) {
                g.setColor(0xff0000);
                g.drawString(task.text, infoX + 12, infoY + 30 + j * (TextHeight + 4 + 1) + 2, anchor);
                j++;
            }
        }
        drawSprite(g, 23, infoX + infoWidth - 5 - 25, infoY + infoHeight - 18);
    }

    public void paintRowBackground(Graphics g, boolean flag) {
        g.setColor(teamColor);
        if (flag)
            g.fillRect(infoX + 10, info_worldIndexY, infoWidth - 20, 4 * (TextHeight + 2));
        else
            g.fillRect(infoX + 10, initem_worldIndexY, infoWidth - 20, 4 * (TextHeight + 2));
    }

    //draw the row backgrounds of a list, with a slide bar when it is longer than the rows
    public void paintRows(Graphics g, boolean flag, int len) {
        // Row pitch is TextHeight + 5: 4 px padding plus a 1 px gap. When the list is longer than
        // the rows, each row is narrowed by 12 px to make room for the 5 px slide bar.
        if (flag) {
            //draw background for 3 rows
            g.setColor(teamColor);
            for (int i = 0; i < 3; i++) {
                g.fillRect(infoX + 10, info_columnIndex + i * (TextHeight + 4 + 1), len > 3 ? infoWidth - 32 : infoWidth - 20, TextHeight + 4);
            }
            if (len > 3) {
                //draw slide bar
                drawProgressBar(g, len, 3, fightStep, infoX + 10 + infoWidth - 30 + 3, info_columnIndex,
                        5, 3 * (TextHeight + 4 + 1) - 1);
            }
        }
        else {
            //draw background for 4 rows
            g.setColor(teamColor);
            for (int i = 0; i < 4; i++) {
                g.fillRect(infoX + 10, initem_columnIndex + i * (TextHeight + 4 + 1), len > 4 ? infoWidth - 32 : infoWidth - 20, TextHeight + 4);
            }
            if (len > 4) {
                //draw slide bar
                drawProgressBar(g, len, 4, fightStep, infoX + 10 + infoWidth - 30 + 3, initem_columnIndex,
                        5, 4 * (TextHeight + 4 + 1) - 1);
            }
        }
    }

    public void paintTitleBox(Graphics g, String str) {
        drawGradientPanel(g, borderColor, gradient, messageX, messageY, messageWidth, messageHeight);
        g.setColor(fontColor);
        g.drawString(str, messageX + 10, messageY + messageHeight / 2 - TextHeight / 2, anchor);
    }

    public void paintTwoLineBox(Graphics g, String str, String str2) {
        drawGradientPanel(g, borderColor, gradient, messageX, messageY, messageWidth, messageHeight);
        g.setColor(fontColor);
        g.drawString(str, messageX + 10, messageY + messageHeight / 2 - TextHeight, anchor);
        g.drawString(str2, messageX + 10, messageY + messageHeight / 2 + 2, anchor);
    }

    public void drawVictory(Graphics g) {
        try {
            paintHeader(g);
            paintRows(g, false, watchsLen);
            paintRowBackground(g, false);
            if (watchsLen > 0) {
                // Visible entries run from fightStep to heroIndex inclusive. heroIndex must stay
                // below watchsLen, and the window must fit the four row backgrounds.
                for (int i = fightStep; i <= heroIndex; i++) {
                    int gest = watchTable[i][0];
                    String str = watchName[gest];
                    // Status 0 is red, 1 white and 2 gray; any other value keeps the colour of the
                    // previous entry.
                    if (watchTable[i][1] == 0) {
                        g.setColor(0xff0000);
                    } else if (watchTable[i][1] == 1) {
                        g.setColor(0xffffff);
                    } else if (watchTable[i][1] == 2) {
                        g.setColor(128, 128, 128);
                    }
                    g.drawString(str, infoX + 30, initem_columnIndex + (i - fightStep) * (TextHeight + 4 + 1) + 2, anchor);
                    // The entry at round gets the arrow and its full description in the lower box.
                    // Sprite 21 appears only when its status is 1.
                    if (i == round) {
                        g.drawImage(ARRIOW, infoX + 15, initem_columnIndex + (i - fightStep) * (TextHeight + 4 + 1) + 2, anchor);
                        drawStrings(g, watchStr[gest], 0, watchStr[gest].length - 1, infoX + 15, initem_worldIndexY + 3, 0);
                        if (watchTable[i][1] == 1)
                            drawSprite(g, 21, infoX + 7, infoY + infoHeight - 18);
                    }

                }
            }
            drawSprite(g, 23, infoX + infoWidth - 5 - 25, infoY + infoHeight - 18);
            if (showResult)
                paintTitleBox(g, infoStr);
        } catch (Exception e) {
            e.printStackTrace();
            lastError = "drawWatchGest";
        }
    }

    public void paintWatchEquip(Graphics g) {
        try {
            paintHeader(g);
            paintRows(g, false, waitsLen);
            paintRowBackground(g, false);
            if (waitsLen > 0) {
                g.setColor(fontColor);
                for (int i = fightStep; i <= heroIndex; i++) {
                    int index = waitTable[i][0];
                    String str = waitName[index];
                    // Status 0 uses the font colour and every other value draws gray.
                    if (waitTable[i][1] == 0) {
                        g.setColor(fontColor);
                    } else {
                        g.setColor(128, 128, 128);
                    }
                    g.drawString(str, infoX + 30, initem_columnIndex + (i - fightStep) * (TextHeight + 4 + 1) + 2, anchor);
                    if (i == round) {
                        g.drawImage(ARRIOW, infoX + 15, initem_columnIndex + (i - fightStep) * (TextHeight + 4 + 1) + 2, anchor);
                        drawStrings(g, waitStr[index], 0, waitStr[index].length - 1, infoX + 15, initem_worldIndexY + 3, 0);
                        if (waitTable[i][1] == 1)
                            drawSprite(g, 21, infoX + 7, infoY + infoHeight - 18);
                    }
                }
            }
            drawSprite(g, 23, infoX + infoWidth - 5 - 25, infoY + infoHeight - 18);
        } catch (Exception e) {
            e.printStackTrace();
            lastError = "drawWatchEquip";
        }
    }
}
