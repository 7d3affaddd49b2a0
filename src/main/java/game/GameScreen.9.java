package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Drawing code for the game's screens: item pages, lists, the icon bar, bars, frames and text.
public class GameScreen extends GameCanvas implements Runnable {
  public String lastError = "";

  static final int KEY_SOFT_RIGHT = 19;
  int fightStep;
  int heroIndex;
  int animFrame;
  int bgColor = 4340240;
  int textColor = 16777215;
  int[] gradientColors = {8077832, 15440139, 16304136};
  int barFillColor = 16759623;
  int barBackColor = 15440141;
  int barInnerColor = 5656592;
  int borderColor = 9926453;
  int shadowColor = 5261877;
  int buttonGap = 13;
  int spriteHeight2 = 13;
  public int screenWidth;
  public int screenHeight;
  public int anchorFlags = Graphics.LEFT | Graphics.TOP;
  /**
   * Width of one sample glyph, used as the fixed advance for mode-0 text.
   */
  int charWidth = font.stringWidth("\u952e");
  int fontHeight = font.getHeight();
  int lineGap = 2;
  boolean busy2;
  public Image cursorImage;
  public Image spriteSheet;
  public Image digitImage;
  public Image arrowImage;
  public Image tabImage;
  byte[][] bitGrid = new byte[rowCount][columnCount];
  int gridSize;
  final int capacity;
  int activeTab;
  int[] itemIds;
  int[][] itemPositions;
  int selectedIndex;
  int scrollOffset2;
  int panelX;
  int panelY;
  int panelWidth;
  int panelHeight;
  int listTop;
  int detailTop;
  int score;
  int detailY;
  int tabHeight;
  int currentHealth;
  String[] itemNames;
  String[] itemNames2;
  String[] categoryNames;
  String[] itemTexts;
  String[][] descriptions;
  String[][] descLines;
  int[][] skillCosts;
  int[] amounts;
  int selectedItem;
  public int gold;
  public int capacity2;
  public int coins;
  int[] visibleIndices;
  int[][] skillEntries;
  int[][] ranks;
  int[] categoryIndices;
  int armorIndex;
  int skillCount;
  int rankCount;
  int amuletIndex;
  boolean insufficientGold;
  String hintText;
  String statusLabel;
  String costLabel;
  String valueLabel;
  String rankLabel;
  int rankBonus;
  int costDelta;
  String[] listLabels;
  String[][] detailLines;
  String[] mapLabels;
  int[][] mapPositions;
  int scrollX;
  int scrollY;
  int maxScrollX;
  int maxScrollY;

  public void drawItemDetail(Graphics graphics) {
    try {
      paintHeader(graphics);
      // Tabs are 36 px wide, so a 30 or 34 px step makes neighbouring tabs overlap by 6 or 2 px.
      int spacing = panelWidth == 128 ? 30 : 34;
      // Height of the detail box: three list rows of fontHeight+5 each, one pixel, four text lines
      // of fontHeight+2 each, and 6 px. Example: fontHeight 12 gives 51 + 1 + 56 + 6 = 114.
      int padding = 3 * (fontHeight + 4 + 1) + 1 + 4 * (fontHeight + 2) + 6;
      // Centres the tab strip plus the box in the panel, less 10 px at the bottom. Example:
      // panelHeight 200, tabHeight 16, padding 114 gives (200 - 10 - 130) / 2 = 30.
      int offsetY = (panelHeight - 10 - (tabHeight + padding)) / 2;
      // tabImage stacks two states of each tab: row 0 for the active tab, the row at tabHeight for
      // the others.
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
      drawSprite(graphics, 23, panelX + panelWidth - 5 - 25, panelY + panelHeight - 18);
      if (activeTab == 0) {
        paintRows(graphics, true, armorIndex);
        if (armorIndex > 0) {
          graphics.setColor(textColor);
          // Only rows fightStep..heroIndex, inclusive, are drawn. Their y counts from fightStep,
          // while selectedItem is compared as an absolute index.
          for (int row = fightStep; row <= heroIndex; row++) {
            int itemIndex = visibleIndices[row];
            graphics.drawString(itemNames[itemIndex], panelX + 30, panelY + offsetY + 22 + (row - fightStep) * (fontHeight + 4 + 1) + 2, anchorFlags);
            if (row == selectedItem) {
              graphics.drawImage(cursorImage, panelX + 15, panelY + offsetY + 22 + (row - fightStep) * (fontHeight + 4 + 1) + 2, anchorFlags);
              drawStrings(graphics, descLines[itemIndex], 0, descLines[itemIndex].length - 1, panelX + 15, detailY + 2, 0);
            }
          }
        }
      } else if (activeTab == 1) {
        paintRows(graphics, true, skillCount);
        if (skillCount > 0) {
          graphics.setColor(textColor);
          for (int row = fightStep; row <= heroIndex; row++) {
            int skill = skillEntries[row][0];
            int level = skillEntries[row][1];
            String label = itemNames2[skill];
            int rowY = panelY + offsetY + 22 + (row - fightStep) * (fontHeight + 4 + 1) + 2;
            graphics.drawString(label, panelX + 30, rowY, anchorFlags);
            // The glyph at x 96 of the digit strip sits left of the level. It moves 8 px further
            // left once the level has two digits.
            drawNumber(graphics, digitImage, 8, 10, level, panelX + panelWidth - 30, rowY + 2, 'L');
            if (level < 10) {
              graphics.drawRegion(digitImage, 96, 0, 8, 10, 0, panelX + panelWidth - 50, rowY + 2, anchorFlags);
            } else {
              graphics.drawRegion(digitImage, 96, 0, 8, 10, 0, panelX + panelWidth - 58, rowY + 2, anchorFlags);
            }
            if (row == selectedItem) {
              graphics.drawImage(cursorImage, panelX + 15, panelY + offsetY + 22 + (row - fightStep) * (fontHeight + 4 + 1) + 2, anchorFlags);
              graphics.drawString(new StringBuffer().append(valueLabel).append("\uff1a").append(skillCosts[skill][0]).toString(), panelX + 15, detailY + 2, anchorFlags);
              graphics.drawString(new StringBuffer().append(rankLabel).append("+").append(skillCosts[skill][1]).toString(), panelX + 15, detailY + 2 + (fontHeight + 2), anchorFlags);
              // Sprite 21 appears only when the selected skill already has a level.
              if (level > 0) {
                drawSprite(graphics, 21, panelX + 7, panelY + panelHeight - 18);
              }
            }
          }
        }
        if (rankBonus > 0) {
          paintTitleBox(graphics, new StringBuffer().append(rankLabel).append("+").append(rankBonus).append("=").append(capacity2).toString());
        }
      } else if (activeTab == 2) {
        paintRows(graphics, true, rankCount);
        if (rankCount > 0) {
          graphics.setColor(textColor);
          for (int row = fightStep; row <= heroIndex; row++) {
            int rank = ranks[row][0];
            int bonus = ranks[row][1];
            String label = categoryNames[rank];
            int rowY = score + (row - fightStep) * (fontHeight + 4 + 1) + 2;
            graphics.drawString(label, panelX + 30, rowY, anchorFlags);
            drawNumber(graphics, digitImage, 8, 10, bonus, panelX + panelWidth - 30, rowY + 2, 'L');
            graphics.drawRegion(digitImage, 96, 0, 8, 10, 0, panelX + panelWidth - 50, rowY + 2, anchorFlags);
            if (row == selectedItem) {
              graphics.drawImage(cursorImage, panelX + 15, panelY + offsetY + 22 + (row - fightStep) * (fontHeight + 4 + 1) + 2, anchorFlags);
              graphics.drawString(new StringBuffer().append(valueLabel).append("\uff1a").append(amounts[rank]).toString(), panelX + 15, detailY + 2, anchorFlags);
            }
          }
        }
      } else if (activeTab == 3) {
        paintRows(graphics, true, amuletIndex);
        if (amuletIndex > 0) {
          graphics.setColor(textColor);
          for (int row = fightStep; row <= heroIndex; row++) {
            int category = categoryIndices[row];
            graphics.drawString(itemTexts[category], panelX + 30, panelY + offsetY + 22 + (row - fightStep) * (fontHeight + 4 + 1) + 2, anchorFlags);
            if (row == selectedItem) {
              graphics.drawImage(cursorImage, panelX + 15, panelY + offsetY + 22 + (row - fightStep) * (fontHeight + 4 + 1) + 2, anchorFlags);
            }
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      lastError = "drawWatchProp";
    }
  }

  public void drawShopScreen(Graphics graphics) {
    fillPanel(graphics, bgColor, gradientColors, 0, 0, screenWidth, screenHeight);
    int startX = 0;
    int startY = 0;
    graphics.setColor(textColor);
    int count = mapPositions.length;
    for (int index = 0; index < count; index++) {
      int x = mapPositions[index][0];
      int y = mapPositions[index][1];
      // Labels shift by 16 px per scroll step on each axis.
      graphics.drawString(mapLabels[index], x - scrollX * 16, y - scrollY * 16, anchorFlags);
    }
    // Each arrow shows only while more map lies that way, so scrollX stays in 0..maxScrollX.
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
    for (int row = fightStep; row <= heroIndex; row++) {
      // Row y uses the absolute row index, not row - fightStep, so this list is always laid out
      // from its first row.
      graphics.drawString(listLabels[row], panelX + 30, listTop + row * (fontHeight + 4 + 1) + 2, anchorFlags);
    }
    graphics.drawImage(cursorImage, panelX + 15, listTop + selectedItem * (fontHeight + 4 + 1) + 2, anchorFlags);
    // Row 0 shows detailLines[0]. Other rows look up their cost by the label's position in
    // itemNames2.
    if (selectedItem == 0) {
      drawStrings(graphics, detailLines[0], 0, detailLines[0].length - 1, panelX + 8, detailTop + 2, 0);
    } else {
      int index = indexOf(itemNames2, listLabels[selectedItem]);
      graphics.drawString(new StringBuffer().append(valueLabel).append("\uff1a").append(skillCosts[index][0]).toString(), panelX + 15, detailTop + 2, anchorFlags);
      graphics.drawString(new StringBuffer().append(rankLabel).append("+").append(skillCosts[index][1]).toString(), panelX + 15, detailTop + 2 + (fontHeight + 2), anchorFlags);
    }
    drawSprite(graphics, 22, panelX + 5, panelY + panelHeight - 18);
    drawSprite(graphics, 23, panelX + panelWidth - 5 - 25, panelY + panelHeight - 18);
    if (insufficientGold) {
      paintTitleBox(graphics, hintText);
    }
    if (costDelta > 0) {
      paintTwoLineBox(graphics, statusLabel, new StringBuffer().append(costLabel).append("-").append(costDelta).append("=").append(coins).toString());
    }
  }

  public void paintGrid(Graphics graphics) {
    fillPanel(graphics, bgColor, gradientColors, 0, screenHeight - 45, screenWidth, 45);
    for (int index = 0; index < itemPositions.length; index++) {
      int x = itemPositions[index][0];
      int y = itemPositions[index][1];
      // Visible cells show itemIds from scrollOffset2 on. scrollOffset2 + itemPositions.length
      // must not exceed itemIds.length.
      int id = itemIds[index + scrollOffset2];
      if (index + scrollOffset2 == selectedIndex) {
        // The selected item is raised 5 px, and the cursor is drawn above it.
        drawSprite(graphics, id, x, y - 5);
        graphics.drawImage(cursorImage, x + 7, y - 18, anchorFlags);
      } else {
        drawSprite(graphics, id, x, y);
      }
    }
    // Arrows only when there are more items than cells. From animFrame 3 on they move 3 px inward,
    // giving a bobbing effect.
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

  public void paintSkillList(Graphics graphics) {
    paintHeader(graphics);
    paintRows(graphics, false, skillCount);
    paintRowBackground(graphics, false);
    if (skillCount > 0) {
      graphics.setColor(textColor);
      for (int row = fightStep; row <= heroIndex; row++) {
        int skill = skillEntries[row][0];
        int level = skillEntries[row][1];
        String label = itemNames2[skill];
        int rowY = listTop + (row - fightStep) * (fontHeight + 4 + 1) + 2;
        graphics.drawString(label, panelX + 30, rowY, anchorFlags);
        drawNumber(graphics, digitImage, 8, 10, level, panelX + panelWidth - 30, rowY + 2, 'L');
        if (level < 10) {
          graphics.drawRegion(digitImage, 96, 0, 8, 10, 0, panelX + panelWidth - 50, rowY + 2, anchorFlags);
        } else {
          graphics.drawRegion(digitImage, 96, 0, 8, 10, 0, panelX + panelWidth - 58, rowY + 2, anchorFlags);
        }
        if (row == selectedItem) {
          graphics.drawImage(cursorImage, panelX + 15, listTop + (row - fightStep) * (fontHeight + 4 + 1) + 2, anchorFlags);
          graphics.drawString(new StringBuffer().append(valueLabel).append("\uff1a").append(skillCosts[skill][0]).toString(), panelX + 15, detailTop + 2, anchorFlags);
          graphics.drawString(new StringBuffer().append(rankLabel).append("+").append(skillCosts[skill][1]).toString(), panelX + 15, detailTop + 2 + (fontHeight + 2), anchorFlags);
          if (level > 0) {
            drawSprite(graphics, 21, panelX + 7, panelY + panelHeight - 18);
          }
        }
      }
    }
    if (rankBonus > 0) {
      paintTitleBox(graphics, new StringBuffer().append(rankLabel).append("+").append(rankBonus).append("=").append(capacity2).toString());
    }
    drawSprite(graphics, 23, panelX + panelWidth - 5 - 25, panelY + panelHeight - 18);
  }

  // Horizontal gauge: a white outline of the given width, filled up to fillWidth.
  public void drawGauge(Graphics graphics, int x, int y, int width, int fillWidth) {
    graphics.setColor(16777215);
    // The outline sits one pixel outside the fill area on every side.
    graphics.drawLine(x - 1, y, x + width + 1, y);
    graphics.drawLine(x - 1, y + 6, x + width + 1, y + 6);
    graphics.drawLine(x - 1, y + 1, x - 1, y + 5);
    graphics.drawLine(x + width + 1, y + 1, x + width + 1, y + 5);
    graphics.setColor(16316416);
    // drawLine includes both ends, so the fill covers fillWidth + 1 px. One light top row, three
    // middle rows and one dark bottom row.
    graphics.drawLine(x, y + 1, x + fillWidth, y + 1);
    graphics.setColor(15247360);
    graphics.drawLine(x, y + 2, x + fillWidth, y + 2);
    graphics.drawLine(x, y + 3, x + fillWidth, y + 3);
    graphics.drawLine(x, y + 4, x + fillWidth, y + 4);
    graphics.setColor(13129984);
    graphics.drawLine(x, y + 5, x + fillWidth, y + 5);
  }

  public void paintBands(Graphics graphics) {
    // Bands grow down from 0, up to 20, down from 21 and up from screenHeight. Each band draws
    // gradientColors[0] on the given line.
    drawLines(graphics, 0, false);
    drawLines(graphics, 20, true);
    drawLines(graphics, 21, false);
    drawLines(graphics, screenHeight, true);
  }

  public void drawLines(Graphics graphics, int y, boolean above) {
    int count = gradientColors.length;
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
      // Cells are buttonGap wide, so this step lays the sprites edge to edge.
      drawSpriteCell(graphics, ids[i], x + i * buttonGap, y);
    }
  }

  // The sprite sheet is laid out five cells per row.
  public void drawSpriteCell(Graphics graphics, int cell, int x, int y) {
    // Example: cell 7 is column 2, row 1, so the source is at (2 * buttonGap, spriteHeight2).
    int col = cell % 5;
    int row = cell / 5;
    graphics.drawRegion(spriteSheet, col * buttonGap, row * spriteHeight2, buttonGap, spriteHeight2, 0, x, y, anchorFlags);
  }

  public void drawNumber(Graphics graphics, Image image, int cellWidth, int cellHeight, int value, int x, int y, char align) {
    String text = String.valueOf(value);
    int length = text.length();
    for (int i = 0; i < length; i++) {
      // Each character must be a digit, so value must be non-negative; a minus sign would make
      // parseInt throw. Digit d is taken from x = d * cellWidth of the strip.
      int digit = Integer.parseInt(text.substring(i, i + 1));
      if (align == 'L') {
        // 'L' ends the number at x. Example: 25 with 8-px cells draws at x-16 and x-8. 'M' shifts
        // by length/2 whole cells, and any other align draws nothing.
        graphics.drawRegion(image, digit * cellWidth, 0, cellWidth, cellHeight, 0, x - length * cellWidth + i * cellWidth, y, anchorFlags);
      } else if (align == 'R') {
        graphics.drawRegion(image, digit * cellWidth, 0, cellWidth, cellHeight, 0, x + i * cellWidth, y, anchorFlags);
      } else if (align == 'M') {
        graphics.drawRegion(image, digit * cellWidth, 0, cellWidth, cellHeight, 0, x - length / 2 * cellWidth + i * cellWidth, y, anchorFlags);
      }
    }
  }

  public void fillPanel(Graphics graphics, int color, int[] colors, int x, int y, int width, int height) {
    graphics.setColor(color);
    graphics.fillRect(x, y, width, height);
    drawNestedRects(graphics, colors, x, y, width, height);
  }

  public void drawBox(Graphics graphics, int fillColor, int borderColor, int x, int y, int width, int height) {
    graphics.setColor(fillColor);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(borderColor);
    // Width and height less one keep the border inside the filled area.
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
    // Draws nothing when value reaches max. This also skips the division when max is 0 and value
    // is not negative.
    if (max > value) {
      // Inner bar height and top offset scale with height - 2. Example: height 50, max 100, value
      // 30, offset 50 gives 14 px starting 24 px down.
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
    // Transform 2 mirrors the image sideways for the top-right corner. 1 flips it vertically for
    // bottom-left, and 3 turns it 180 degrees for bottom-right.
    graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, 2, x + width - imageWidth, y, anchorFlags);
    graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, 1, x, y + height - imageHeight, anchorFlags);
    graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, 3, x + width - imageWidth, y + height - imageHeight, anchorFlags);
  }

  public void drawText(Graphics graphics, int color, int spacing, String text, int x, int y) {
    graphics.setColor(color);
    int length = text.length();
    for (int i = 0; i < length; i++) {
      // Every character advances by the same spacing, whatever the font's own width for it.
      graphics.drawChar(text.charAt(i), x + i * spacing, y, anchorFlags);
    }
  }

  public void drawStrings(Graphics graphics, String[] lines, int first, int last, int x, int y, int mode) {
    graphics.setColor(textColor);
    // Draws lines first..last inclusive. Mode 0 uses the fixed advance, mode 1 the font's own, and
    // any other mode draws nothing.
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
    int length = text.length();
    for (int i = 0; i < length; i++) {
      char ch = text.charAt(i);
      // Flags other than 0 and 1 keep the previous colour. colors must be at least as long as
      // text.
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
    // Only mode 0 draws; colors[i] gives the flags for lines[i].
    for (int i = first; i <= last; i++) {
      if (mode == 0) {
        drawColoredText(graphics, textColor, charWidth, lines[i], colors[i], x, y + (i - first) * (fontHeight + lineGap));
      }
    }
  }

  public void drawArrow(Graphics graphics, char direction, int x, int y) {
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
    // Stores the value as two base-128 digits, high one first. Example: 300 becomes 2 and 44. Each
    // byte holds 0..127 only for values 0..16383; larger quotients no longer fit the byte cast.
    buf[offset] = (byte) (value / 128);
    buf[offset + 1] = (byte) (value % 128);
  }

  public int readShort(byte[] buf, int offset) {
    // Inverse of writeShort. Example: bytes 2 and 44 give 2 * 128 + 44 = 300.
    return buf[offset] * 128 + buf[offset + 1];
  }
}
