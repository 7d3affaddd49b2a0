package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import xiao.action.Action;
import xiao.action.FlagAction;
import xiao.action.SelectAction;
import xiao.action.TalkAction;
import xiao.action.Tile;
import xiao.ai.BattleListener;
import xiao.ai.GameObject;
import xiao.ai.GameState;
import xiao.ai.RoleAI;
import xiao.ai.SpriteRenderer;

// Drawing routines for the menus, lists, panels, status boxes and the fight screen.
public class GameScreen extends GameCanvas implements Runnable {
	public String lastError = "";
	int frameCounter;
	static final int STEP_SMALL = 5;
	static final int STEP_LARGE = 15;
	int fightStep;
	int heroIndex;
	String[] titles;
	int loadProgress;
	int bgColor = 4340240;
	/**
	 * Colours are packed 0xRRGGBB ints, and 16777215 is 0xFFFFFF, white.
	 */
	int textColor = 16777215;
	int[] gradientColors = { 8077832, 15440139, 16304136 };
	int buttonGap = 13;
	int[] leftOptionIcons = { 26, 27, 0 };
	int[] rightOptionIcons = { 26, 27, 6 };
	boolean showCursor;
	int pendingAction;
	int leftAnchorY;
	int rightAnchorX;
	int pendingKey;
	public int screenWidth;
	public int screenHeight;
	/**
	 * 20 is Graphics.TOP | Graphics.LEFT (16 | 4), so every x, y passed with it is a top-left
	 * corner.
	 */
	public int anchorFlags = 20;
	public int cameraPixelX;
	public int cameraPixelY;
	/**
	 * Width is measured from one full-width glyph. Every box width below is length times
	 * charWidth, which assumes every character in the string is that wide.
	 */
	int charWidth = font.stringWidth("\u952e");
	int fontHeight = font.getHeight();
	boolean running = true;
	boolean vibrateOn;
	boolean soundOn;
	boolean gamePaused;
	public Image logoImage;
	public Image frameImage;
	public Image leftDecor;
	public Image rightDecor;
	public Image cursorImage;
	public Image digitImage;
	public Image backgroundImage;
	String mapName;
	short[][] barrierInfo;
	short[][][] layerOffsets;
	short[][] layerImageIds;
	public int gridSize = 16;
	Image groundTiles;
	int[] tileRects;
	byte[][] spareMap = new byte[spareRows][spareCols];
	Image[] barrierImages;
	int imageCount;
	short[][] spriteData = new short[spriteCount][8];
	int gridCols;
	int gridRows;
	byte[][] groundMap = new byte[groundRows][groundCols];
	short scrollX;
	short scrollY;
	short[][] fightSprites = new short[fightSpriteCount][8];
	RoleAI battleHandler;
	final int screenMode;
	public BattleListener battleListener;
	public SpriteRenderer spriteRenderer;
	int[] drawOrder;
	int[] slotPrices;
	int drawCount;
	GameObject[] gameObjects;
	int[] fightOrder;
	int[] fightFlags;
	int fightCount;
	GameObject[] fightObjects;
	int objectCount;
	StageData stageData;
	Action currentAction;
	int listTop2;
	int menuTop;
	int listHeight;
	String[] labelList;
	String[] storeNames;
	int menuCount;
	int menuIndex;
	int footerHeight;
	int panelX;
	int panelY;
	int panelWidth;
	int panelHeight;
	int listTop;
	int detailTop;
	int detailY;
	int panelRowCount;
	int panelState;
	String[] equipNames;
	String[] itemNames2;
	String[] categoryNames;
	String[][] categoryDetails;
	String[][] equipDetails;
	int[][] itemStats;
	int[][] skillCosts;
	int[] amounts;
	int selectedItem;
	public int playerLevel;
	public int playerExp;
	public int playerHp;
	public int coins;
	int[][] activeItems;
	int[][] ranks;
	int activeCount;
	int scrollIndex;
	int[] sellIndexes;
	int[] buyIndexes;
	int potionIndex;
	int rankCount;
	boolean insufficientGold;
	boolean inventoryFull;
	boolean skipBack;
	String infoText;
	String hintText;
	String statusLabel;
	String titleText;
	String noticeText;
	String costLabel;
	String valueLabel;
	String rankLabel;
	String[] messages;
	int level2;
	int costDelta;
	String messageText;

	// 对象管理
	public void drawFlaggedObjects(Graphics gr) {
		try {
			// A flag of 1 marks the entry as an object index into gameObjects, and only those get
			// an icon. Any exception ends the pass and only records a tag in lastError.
			for (int i = 0; i < drawCount; i++) {
				if (slotPrices[i] == 1) {
					GameObject obj = gameObjects[drawOrder[i]];
					battleHandler.drawIcon(gr, obj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastError = "drawShadow";
		}
	}

	public void drawOverlay(Graphics gr) {
		try {
			for (int i = 0; i < drawCount; i++) {
				// A flag of 0 means drawOrder holds a spriteData row, which is drawn as a barrier
				// in world pixels. Any other flag means it holds a gameObjects index.
				if (slotPrices[i] == 0) {
					int index = drawOrder[i];
					short x = spriteData[index][1];
					short y = spriteData[index][2];
					short z = spriteData[index][3];
					drawBarrier(gr, spriteData[index][0], x, y, z, false);
				} else {
					GameObject obj = gameObjects[drawOrder[i]];
					battleHandler.drawFrames(gr, obj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastError = "drawPlayObjects";
		}
	}

	//绘制列表
	public void drawScrollList(Graphics gr) {
		fillPanel(gr, bgColor, gradientColors,
				0, listTop2, screenWidth, listHeight);
		gr.setColor(textColor);
		TalkAction actionD = (TalkAction) currentAction;
		drawColoredStrings(gr, actionD.lines, actionD.colors, fightStep, heroIndex,
				10, listTop2 + 6, 0);
		// fightStep and heroIndex are the first and last visible line. An arrow shows only when
		// lines exist above or below that window. The x of width/2 - 5 centres a glyph about 10 px
		// wide.
		if (fightStep > 0) {
			drawArrow(gr, 'U', screenWidth / 2 - 5, listTop2);
		}
		if (heroIndex < actionD.lines.length - 1) {
			drawArrow(gr, 'D', screenWidth / 2 - 5,
					listTop2 + listHeight - 7);
		}
		int namei = indexOf(stageData.names, actionD.speaker);
		if (namei >= 0) {
			Image i = stageData.icons[namei];
			if (i != null) {
				gr.drawImage(i, 0, screenHeight - listHeight - i.getHeight(),
						anchorFlags);
			}
		}
		String cname = actionD.speaker;
		// For example, a 3-character name with charWidth 12 gives a 46 px box. The box sits
		// right-aligned just above the list panel, with the text inset 6 px across and 4 px down.
		int cnamew = cname.length() * charWidth + 10;
		int cnameh = fontHeight + 7;
		fillPanel(gr, bgColor, gradientColors, screenWidth - cnamew,
				listTop2 - cnameh, cnamew, cnameh);
		drawText(gr, 0xffffff, charWidth, cname, screenWidth - cnamew + 6,
				listTop2 - cnameh + 4);
	}

	public void drawListPage(Graphics gr) {
		fillPanel(gr, bgColor, gradientColors, 0, menuTop, screenWidth,
				listHeight);
		gr.setColor(textColor);
		Tile actionF = (Tile) currentAction;
		drawStrings(gr, actionF.lines, fightStep, heroIndex, 10, menuTop + 6, 0);
		if (fightStep > 0) {
			drawArrow(gr, 'U', screenWidth / 2 - 5, menuTop);
		}
		if (heroIndex < actionF.lines.length - 1) {
			drawArrow(gr, 'D', screenWidth / 2 - 5,
					menuTop + listHeight - 7);
		}
	}

	public void drawThemedList(Graphics gr) {
		FlagAction actionF = (FlagAction) currentAction;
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
		FlagAction actionF2 = (FlagAction) currentAction;
		drawStrings(gr, actionF2.lines, fightStep, heroIndex, 10, menuTop + 6, 0);
		if (fightStep > 0) {
			drawArrow(gr, 'U', screenWidth / 2 - 5, menuTop);
		}
		if (heroIndex < actionF2.lines.length - 1) {
			drawArrow(gr, 'D', screenWidth / 2 - 5,
					menuTop + listHeight - 7);
		}
	}

	public void drawResultScreen(Graphics gr) {
		SelectAction actionC = (SelectAction) currentAction;
		fillPanel(gr, bgColor, gradientColors, 0, screenHeight
				- footerHeight, screenWidth, footerHeight);
		// "Forger" lists labelList and "Store" lists storeNames. Any other shop type draws only
		// the footer, the icon and the name box.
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
		// The display name is found through the "Xiao" key, then the icon is found by looking that
		// name up again in names.
		int namei = indexOf(stageData.keys, "Xiao");
		String cname = stageData.names[namei];
		namei = indexOf(stageData.names, cname);
		if (namei >= 0) {
			Image i = stageData.icons[namei];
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
		// Rows start 5 px into the footer and step fontHeight + 2. Text is at x 20 and the cursor
		// at x 6.
		int top2 = screenHeight - footerHeight + 5;
		drawText(gr, textColor, charWidth, text, 20, top2 + index
						* (fontHeight + 2));
		if (isSelect) {
			gr.drawImage(cursorImage, 6, top2 + index * (fontHeight + 2),
					anchorFlags);
		}
	}

	public void drawSelectList(Graphics gr) {
		paintHeader(gr);
		paintRows(gr, false, potionIndex);
		paintRowBackground(gr, false);
		// With an empty list only the panel, the header and sprite 23 are drawn.
		// fightStep..heroIndex must stay within sellIndexes.
		if (potionIndex > 0) {
			gr.setColor(textColor);
			for (int i = fightStep; i <= heroIndex; i++) {
				int id = sellIndexes[i];
				String name = equipNames[id];
				// Row pitch is fontHeight + 5, counted from the first visible index. For example,
				// with fontHeight 12, row fightStep + 2 is drawn at listTop + 36.
				int top = listTop + (i - fightStep) * (fontHeight + 4 + 1) + 2;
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
		drawSprite(gr, 23, panelX + panelWidth - 5 - 25, panelY
				+ panelHeight - 18);
		if (insufficientGold) {
			paintTitleBox(gr, hintText);
		}
		if (inventoryFull) {
			paintTitleBox(gr, infoText);
		}
		if (costDelta > 0) {
			// For example, costDelta 30 and coins 120 print costLabel followed by "-30=120".
			paintTwoLineBox(gr, statusLabel, costLabel + "-"
					+ costDelta + "=" + coins);
		}
	}

	public void drawCardList(Graphics gr) {
		paintHeader(gr);
		paintRows(gr, false, activeCount);
		paintRowBackground(gr, false);
		if (activeCount > 0) {
			gr.setColor(textColor);
			for (int i = fightStep; i <= heroIndex; i++) {
				int id = activeItems[i][0];
				String name = equipNames[id];
				// Items whose third stat is 3 are always drawn in the normal colour and get sprite
				// 20 when selected. Other items whose count is 0 are greyed, and no sprite 20 is
				// drawn for them.
				if (itemStats[id][2] == 3) {
					gr.setColor(textColor);
					if (i == selectedItem) {
						drawSprite(gr, 20, panelX + 7, panelY + panelHeight
							- 18);
					}
				} else if (activeItems[i][1] == 0) {
					gr.setColor(128, 128, 128);
				} else {
					gr.setColor(textColor);
					if (i == selectedItem) {
						drawSprite(gr, 20, panelX + 7, panelY + panelHeight
							- 18);
					}
				}
				gr.drawString(name, panelX + 30, listTop + (i - fightStep)
					* (fontHeight + 4 + 1) + 2, anchorFlags);
				if (i == selectedItem) {
					gr.drawImage(cursorImage, panelX + 15, listTop + (i - fightStep)
							* (fontHeight + 4 + 1) + 2, anchorFlags);
					drawStrings(gr, equipDetails[id], 0,
						equipDetails[id].length - 1, panelX + 15,
							detailTop + 3, 0);
				}
			}
		}
		drawSprite(gr, 23, panelX + panelWidth - 5 - 25, panelY
				+ panelHeight - 18);
		if (skipBack) {
			paintTitleBox(gr, noticeText);
		}
		if (level2 > 0) {
			paintTwoLineBox(gr, titleText, 
					costLabel + "+" + level2 + "=" + coins);
		}
	}

	public void drawAttackEffect(Graphics gr) {
		paintHeader(gr);
		paintRows(gr, false, rankCount);
		paintRowBackground(gr, false);
		if (rankCount > 0) {
			gr.setColor(textColor);
			for (int i = fightStep; i <= heroIndex; i++) {
				int id = buyIndexes[i];
				String name = itemNames2[id];
				int top = listTop + (i - fightStep) * (fontHeight + 4 + 1) + 2;
				gr.drawString(name, panelX + 30, top, anchorFlags);
				if (i == selectedItem) {
					gr.drawImage(cursorImage, panelX + 15, listTop
							+ (i - fightStep) * (fontHeight + 4 + 1) + 2, anchorFlags);
					gr.drawString(valueLabel + "：" + skillCosts[id][0], panelX + 15,
							detailY + 2, anchorFlags);
					gr.drawString(rankLabel + "+" + skillCosts[id][1], panelX + 15,
							detailY + 2 + (fontHeight + 2), anchorFlags);
					drawSprite(gr, 19, panelX + 7, panelY + panelHeight - 18);
				}
			}
		}
		drawSprite(gr, 23, panelX + panelWidth - 5 - 25, panelY
				+ panelHeight - 18);
		if (insufficientGold) {
			paintTitleBox(gr, hintText);
		}
		if (costDelta > 0) {
			paintTwoLineBox(gr, statusLabel, costLabel + "-"
					+ costDelta + "=" + coins);
		}
	}

	public void drawItemList2(Graphics gr) {
		paintHeader(gr);
		paintRows(gr, false, scrollIndex);
		paintRowBackground(gr, false);
		if (scrollIndex > 0) {
			gr.setColor(textColor);
			for (int i = fightStep; i <= heroIndex; i++) {
				int id = ranks[i][0];
				int num = ranks[i][1];
				String name = categoryNames[id];
				int top = listTop + (i - fightStep) * (fontHeight + 4 + 1) + 2;
				gr.drawString(name, panelX + 30, top, anchorFlags);
				drawNumber(gr, digitImage, 8, 10, num,
						panelX + panelWidth - 30, top + 2, 'L');
				// This is an 8x10 cell 96 px into the digit strip, drawn 20 px left of the number.
				gr.drawRegion(digitImage, 96, 0, 8, 10, 0,
						panelX + panelWidth - 50, top + 2, anchorFlags);
				if (i == selectedItem) {
					gr.drawImage(cursorImage, panelX + 15, listTop
							+ (i - fightStep) * (fontHeight + 4 + 1) + 2, anchorFlags);
					gr.drawString(valueLabel + "：" + amounts[id],
						panelX + 15, detailY + 2, anchorFlags);
					if (num > 0) {
						drawSprite(gr, 20, panelX + 7, panelY + panelHeight
							- 18);
					}
				}
			}
		}
		drawSprite(gr, 23, panelX + panelWidth - 5 - 25, panelY
				+ panelHeight - 18);
		if (level2 > 0) {
			paintTwoLineBox(gr, titleText, 
					costLabel + "+" + level2 + "=" + coins);
		}
	}

	//战斗
	public void drawBattleFrame(Graphics gr) {
		// AI runs before any drawing, in reverse object order. Kind-1 objects are cast to
		// GameState, and the one named "Xiao_Fight" is not updated here.
		for (int i = objectCount - 1; i >= 0; i--) {
			GameObject obj = fightObjects[i];
			if (obj.kind == 1) {
				if (!((GameState) obj).roleName.equals("Xiao_Fight")) {
					fightObjects[i].ai.updateRole(fightObjects[i]);
				}
			} else {
				fightObjects[i].ai.updateRole(fightObjects[i]);
			}
		}
		// Each step draws over the one before it: ground, then shadows, then sprites, then the
		// grid on top.
		showStatus();
		drawGroundTilesFight(gr);
		drawShadowsFight(gr);
		drawSpritesFight(gr);
		paintGrid(gr);
	}

	public void drawGroundTilesFight(Graphics gr) {
		try {
			for (int gy = 0; gy < gridRows; gy++) {
				for (int gx = 0; gx < gridCols; gx++) {
					byte tileId = groundMap[gy][gx];
					if (tileId >= 0) {
						// tileRects holds three ints per tile, and only the second and third
						// (source x, y) are read here. For example, tileId 4 reads entries 13 and
						// 14. A negative id marks an empty cell and is skipped.
						int index = tileId * 3;
						gr.drawRegion(groundTiles, tileRects[index + 1],
								tileRects[index + 2], gridSize, gridSize, 0, gx
										* gridSize - scrollX, gy * gridSize
										- scrollY, anchorFlags);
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
			for (int i = 0; i < fightCount; i++) {
				if (fightFlags[i] == 1) {
					GameObject obj = fightObjects[fightOrder[i]];
					if (obj.kind == 1) {
						battleListener.drawShadow(gr, obj);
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
			
			for (int i = 0; i < fightCount; i++) {
				
			// A flag of 0 means a fightSprites row. Other entries are objects: kind 1 goes to
			// battleListener, kind 2 to spriteRenderer, and any other kind is not drawn.
			if (fightFlags[i] == 0) {
					int index = fightOrder[i];
					short x = fightSprites[index][1];
					short y = fightSprites[index][2];
					short z = fightSprites[index][3];
					drawBarrier(gr, fightSprites[index][0], (short)(x - scrollX),
							(short)(y - scrollY), z, true);
				} else {
					GameObject obj = fightObjects[fightOrder[i]];
					if (obj.kind == 1) {
						battleListener.drawObject(gr, obj);
					} else if (obj.kind == 2) {
						spriteRenderer.drawObject(gr, obj);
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
			// The fight caller has already subtracted scrollX/scrollY, so no camera offset is
			// applied here. Otherwise the map camera is subtracted from world coordinates.
			if (isFight) {
				ox = 0;
				oy = 0;
			} else {
				oy = cameraPixelY;
				ox = cameraPixelX;
			}
			int altFrameIndex = 0;
			int frameOffset = 0;

			// Layers are drawn from the last index down to 0, so layer 0 lands on top. Each
			// layer's image is found in two steps: the layer's first offset selects a slot in
			// layerImageIds, and that slot holds the index into barrierImages.
			for (int j = barrierInfo[id][3] - 1; j >= 0; j--) {
				short idx = layerImageIds[id][layerOffsets[id][j][0]];
				
				Image img = barrierImages[idx];
			
				// The image height is subtracted because the anchor is top-left, so the image's
				// bottom edge sits at y minus z and the layer's two vertical offsets. For example,
				// with y 100, z 0, offsets 4 and 6 and a 20 px image, the top is drawn at 70.
				gr.drawImage(img,
						x + layerOffsets[id][j][1] - ox, 
						y - z - layerOffsets[id][j][2] - layerOffsets[id][j][3] - img.getHeight() - oy,
						anchorFlags);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			lastError = "drawBarrier";
		}
	}

	public void drawSelectorSlot(Graphics gr, int[] coords, int x, int y, char type) {
		if (showCursor) {
			if (type == 'L') {
				// Two-cell icons start 12 px in and three-cell icons 4 px in. While showCursor is
				// set, the stored anchor replaces the x, y passed in, and 7 px is added to y.
				if (coords.length == 2) {
					drawSprites(gr, coords, pendingAction + 12, leftAnchorY + 7);
				} else if (coords.length == 3) {
					drawSprites(gr, coords, pendingAction + 4, leftAnchorY + 7);
				}
			} else if (type == 'R') {
				if (coords.length == 2) {
					drawSprites(gr, coords, rightAnchorX + 12, pendingKey + 7);
				} else if (coords.length == 3) {
					drawSprites(gr, coords, rightAnchorX + 4, pendingKey + 7);
				}
			}
		} else {
			drawSprites(gr, coords, x, y);
		}
	}

	public void drawLoadingBar(Graphics gr) {
		drawBackdrop(gr);
		// Progress 0..10 is scaled to 0..80 px, multiplying before dividing, so 5 gives 40.
		drawFrame(gr, screenWidth / 2 - 40, screenHeight - 30, 80,
				loadProgress * 80 / 10);
	}

	public void drawCenteredImage(Graphics g, Image img) {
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
			// Only the exception text is kept, with no stack trace.
			lastError = "M:" + e2.toString();
		}
	}

	public void drawSkillList(Graphics gr) {
		drawBackdrop(gr);
		int width = frameImage.getWidth();
		int height = frameImage.getHeight();
		// One corner image is drawn four times, mirrored and rotated about the screen centre, to
		// build the whole frame.
		gr.drawImage(frameImage, screenWidth / 2 - width, screenHeight / 2
				- height, anchorFlags);
		gr.drawRegion(frameImage, 0, 0, width, height,
				Sprite.TRANS_MIRROR, screenWidth / 2, screenHeight / 2
						- height, anchorFlags);
		gr.drawRegion(frameImage, 0, 0, width, height,
				Sprite.TRANS_MIRROR_ROT180, screenWidth / 2 - width, screenHeight / 2, anchorFlags);
		gr.drawRegion(frameImage, 0, 0, width, height,
				Sprite.TRANS_ROT180, screenWidth / 2, screenHeight / 2, anchorFlags);
		// Decor positions are fixed for widths 128, 176, 208 and 240. Any other width draws no
		// decor.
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
		// The title is centred for a text six characters wide.
		gr.drawString(titles[0], screenWidth / 2 - 3 * charWidth,
				screenHeight - 2 * fontHeight, anchorFlags);
	}

	int mainMenuIndex;
	int[][] menuItems;

	public void drawGridMenu(Graphics gr) {
		if (running) {
			drawBackdrop(gr);
			for (int i = 0; i < menuItems.length; i++) {
				if (menuItems[i].length == 4) {
					// Row i sits (i - 3) rows from the centre, so row 3 is on the centre line.
					// With buttonGap 13, four cells go at offsets -26, -13, 0 and 13, and two
					// cells at -19 and +6.
					for (int g = 0; g < 4; g++) {
						drawSpriteCell(gr, menuItems[i][g], screenWidth / 2
								+ (g - 2) * buttonGap, screenHeight / 2
								+ (i - 3) * (buttonGap + 3));
					}
				} else if (menuItems[i].length == 2) {
					drawSpriteCell(gr, menuItems[i][0], screenWidth / 2 - buttonGap * 3 / 2,
							screenHeight / 2 + (i - 3) * (buttonGap + 3));
					drawSpriteCell(gr, menuItems[i][1], screenWidth / 2 + buttonGap / 2,
							screenHeight / 2 + (i - 3) * (buttonGap + 3));
				}
			}
			gr.drawImage(cursorImage, screenWidth / 2 - 2 * buttonGap - 20,
					screenHeight / 2 + (mainMenuIndex - 3) * (buttonGap + 3),
					anchorFlags);
		}
	}

	int playMenuIndex;
	int[][] playMenuItems;

	public void drawGridMenuAlt(Graphics gr) {
		if (running) {
			drawBackdrop(gr);
			// Same layout as drawGridMenu, but offset by 4 rows, so row 4 is the one centred.
			for (int i = 0; i < playMenuItems.length; i++) {
				if (playMenuItems[i].length == 4) {
					for (int g = 0; g < 4; g++) {
						drawSpriteCell(gr, playMenuItems[i][g], screenWidth / 2
								+ (g - 2) * buttonGap, screenHeight / 2
								+ (i - 4) * (buttonGap + 3));
					}
				} else if (playMenuItems[i].length == 2) {
					drawSpriteCell(gr, playMenuItems[i][0], screenWidth / 2 - buttonGap * 3 / 2,
							screenHeight / 2 + (i - 4) * (buttonGap + 3));
					drawSpriteCell(gr, playMenuItems[i][1], screenWidth / 2 + buttonGap / 2,
							screenHeight / 2 + (i - 4) * (buttonGap + 3));
				}
			}
			gr.drawImage(cursorImage, screenWidth / 2 - 2 * buttonGap - 20,
					screenHeight / 2 + (playMenuIndex - 4) * (buttonGap + 3),
					anchorFlags);
			
		}
	}

}
