/*
 * Builds and tears down a mission and its scenes on a shared GameScreen, one step per call, with
 * game.stepIndex holding the progress between calls. stepMissionInit loads the stage data and the
 * role and fighter images. stepSceneInit loads the map, the ground tiles and the fragment images,
 * resolves barrier names to type slots, and lays barriers out in map coordinates. It then builds
 * sorted wall edge lists with lookup tables keyed by two-pixel buckets, and finally places the
 * scene's actors and runs event 0. resetMap and finishMission clear the state the steps built, all
 * of which lives in fields of game.
 */
package game;

import javax.microedition.lcdui.Image;

import xiao.action.Action;
import xiao.action.IdCheckAction;
import xiao.action.ItemCheckAction;
import xiao.ai.GameState;
import xiao.ai.Position;
import doc.tree.TextElement;

public class MissionSceneHandler {
    
    /**
     * The shared screen that holds all loading, map, wall, sprite and fight state; this class
     * keeps no fields of its own, so every method works through it.
     */
    GameScreen game;
    
    public MissionSceneHandler(GameScreen game) {
        this.game = game;
    }
    
    /**
     * Must be called repeatedly: each call runs only the step for the current stepIndex. The
     * increments 3, 3 and 4 make the index visit 0, 3, 6 and 10, and any other value does nothing.
     * If a step throws before it advances stepIndex, the next call repeats that step.
     */
    public void stepMissionInit() {
        try {
            if(game.stepIndex==0){
				// Replaces game.data with the stage named by levelNames[sequenceIndex]; the later
				// steps read roleNames and fighterNames from this object.
				game.data = game.loader.loadStage( game.levelNames[game.sequenceIndex] );
				// When the mission has no scenes, currentMission is null.
				if(game.data.scenes.size()>0)
					game.currentMission= (Mission) game.data.scenes.elementAt(0);
				else
					game.currentMission= null;
				// A null previousMission makes selectCurrentRole choose the element whose
				// lastScene is null, which is the entry point of the first scene.
				game.previousMission=null;

				game.stepIndex+=3;

			}else if(game.stepIndex==3){
				loadRoleImages();
				game.stepIndex+=3;
			}else if(game.stepIndex==6){
				loadFighterImages();
				game.stepIndex+=4;
			}else if(game.stepIndex==10){
				game.stepIndex=0;
				// stepIndex goes back to 0 before the phase changes, so the next stepped routine
				// starts at its own first step.
				game.setPhase(16);
			}
        } catch (Exception e) {
            // The tag in lastError names the routine that failed; the exception itself is only
            // printed.
            game.lastError = "missionInitial";
            e.printStackTrace();
        }
    }

    /**
     * Drops the mission's role, header and fighter image references and both mission pointers.
     * Map, wall and sprite state is not touched here; resetMap clears that.
     */
    public void finishMission() {
        try {
			releaseRoleImages();
			releaseFighterImages();

			game.previousMission=null;
			game.currentMission=null;
        } catch (Exception e) {
            game.lastError = "missionFinish";
            e.printStackTrace();
        }
    }
    
    /**
     * Steps 0 to 9 each add one to stepIndex, and step 10 resets it to 0 after running event 0.
     * The order is required: the tile sheet must exist before initGroundTileIndex measures it,
     * slots (step 4) before locations (step 5), locations before the Y index and the walls, and
     * sorted walls before their indexes.
     */
    public void stepSceneInit(Mission mUnit) {
        try {
			if(game.stepIndex==0){
				game.loader.loadMap(mUnit.playMap);
				// With 40 columns and tilePixels 16, mapPixelWidth is 640; the Y barrier and wall
				// index sizes are later derived from these pixel sizes.
				game.mapPixelWidth = game.mapCols * game.tilePixels;
				game.mapPixelHeight = game.mapRows * game.tilePixels;
				if( mUnit.fightMap!=null ){
					game.loader.loadFighterMap( mUnit.fightMap );
					// Area sizes change only when the mission has a fight map; otherwise the previous
					// values stay.
					game.areaPixelWidth = game.fighterMapCols*game.tilePixels;
					game.areaPixelHeight = game.fighterMapRows*game.tilePixels;
				}
				game.stepIndex++;

			}else if(game.stepIndex==1){
				// initGroundTileIndex divides the sheet's width and height, so it must follow the
				// image load.
				loadGroundTileImage();
				initGroundTileIndex();
				clearScreen();
				game.stepIndex++;

			}else if(game.stepIndex==2){
				loadMapFragmentImages();
				game.stepIndex++;

			}else if(game.stepIndex==3){
				// Resolves fragment names against fragmentTable, which step 2 and the loader must
				// already have filled.
				buildBarrierFragmentIds();
				game.stepIndex++;

			}else if(game.stepIndex==4){
				// Fills mapBarrierSlots and fightBarrierSlots, which the location builders in step
				// 5 index into.
				mapMapBarrierIndexes();
				mapFightBarrierIndexes();
				game.stepIndex++;

			}else if(game.stepIndex==5){
				buildMapBarrierLocations();
				buildFightBarrierLocations();
				game.stepIndex++;

			}else if(game.stepIndex==6){
				// Reads column 7 of mapBarrierInfo, so it needs the locations from step 5.
				buildMapYBarrierIndex();
				game.stepIndex++;

			}else if(game.stepIndex==7){
				// buildMapWalls adds to the wall counts, so it relies on resetMap having set them
				// to zero beforehand.
				buildMapWalls();
				game.stepIndex++;

			}else if(game.stepIndex==8){
				buildMapYWallIndex();
				game.stepIndex++;

			}else if(game.stepIndex==9){
				// Adds the scene's actors as sprites; the camera is reset only when a player
				// exists afterwards.
				selectCurrentRole();
				if(game.player!=null)
					game.resetCamera();
				if( game.needsSelect ) {
					// needsSelect is a one-shot flag, cleared after use so later scenes do not
					// repeat the selection.
					game.input.select( game.recordTable[game.loadCursor] );
					game.needsSelect=false;
				}
				game.stepIndex++;

			}else if(game.stepIndex==10){
				// Clears held-key state so keys pressed during loading do not carry into the new
				// scene.
				game.anyKeyHeld=false;
				game.leftHeld = game.upHeld = game.rightHeld = game.downHeld = false;
				game.runEvent(0);
				game.stepIndex=0;
			}
        } catch (Exception e) {
            game.lastError = "sceneInitial";
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the map, wall tables, object lists, sprites and fight units to an empty state before
     * the next scene is built. -1 marks empty entries in index tables and in column 0 of
     * mapBarrierInfo. It ends with System.gc() and a 100 ms sleep.
     */
    public void resetMap() {
        int i, j;
        try {
            game.cameraRow = game.cameraCol = game.cameraPixelX = game.cameraPixelY = 0;
            // -99 is the "nothing drawn" value for the drawn region, the same one clearScreen
            // writes.
            game.drawnStartX = game.drawnEndX = game.drawnStartY = game.drawnEndY = game.drawnTileX = game.drawnTileY = -99;
            game.currentMapName = "";
            game.tileSheet = null;
            game.groundCols = game.groundRows = 0;
            game.tileOffsets = null;
            game.mapCols = game.mapRows = 0;
            game.mapPixelWidth = game.mapPixelHeight = 0;
            // bitGrid is indexed [column][row] across tileCols by tileRows.
            for (i = 0; i < game.tileCols; i++) {
                for (j = 0; j < game.tileRows; j++) {
                    game.bitGrid[i][j] = 0;
                }
            }
            game.deadTileTypes = null;
            
            clearMapFragmentImages();
            
            for (i = 0; i < game.slotCount; i++) {
                // Each mapBarrierInfo row has eight columns: column 0 gets -1 (no barrier type)
                // and columns 1 to 7 get zero.
                game.mapBarrierInfo[i][0] = -1;
                for (j = 1; j < 8; j++) {
                    game.mapBarrierInfo[i][j] = 0;
                }
            }
            for (i = 0; i < game.tileCount; i++) {
                // buildMapYBarrierIndex fills only entries whose first column is still -1, so this
                // reset must come before it.
                game.mapYBarrierIndex[i][0] = game.mapYBarrierIndex[i][1] = -1;
            }
            
            for (i = 0; i < game.wallCapacity; i++) {
                game.northWalls[i][0] = game.northWalls[i][1] = game.northWalls[i][2] = 0;
                game.westWalls[i][0] = game.westWalls[i][1] = game.westWalls[i][2] = 0;
                game.eastWalls[i][0] = game.eastWalls[i][1] = game.eastWalls[i][2] = 0;
                game.southWalls[i][0] = game.southWalls[i][1] = game.southWalls[i][2] = 0;
                
            }
            // buildMapWalls adds to these counts; without this reset the counts would pile up from
            // scene to scene.
            game.northWallCount = game.westWallCount = game.eastWallCount = game.southWallCount = 0;
            
            // North and west indexes span cellCount entries, while east and south span cellCount2.
            for (i = 0; i < game.cellCount; i++) {
                game.northWallIndex[i][0] = game.northWallIndex[i][1] = -1;
                game.westWallIndex[i][0] = game.westWallIndex[i][1] = -1;
            }
            
            for (i = 0; i < game.cellCount2; i++) {
                game.eastWallIndex[i][0] = game.eastWallIndex[i][1] = -1;
                game.southWallIndex[i][0] = game.southWallIndex[i][1] = -1;
            }
            game.xWallIndexCount = game.yWallIndexCount = 0;
            
            for (i = game.objectListCount - 1; i >= 0; i--) {
                game.objects[i] = null;
            }
            game.objectListCount = 0;
            
            for (i = game.objectOrderCount - 1; i >= 0; i--) {
                game.objectOrder[i] = -1;
				game.objectOrderFlags[i] = -1;
            }
            game.objectOrderCount = 0;
            
            // releaseSprites also nulls player, and releaseFightUnits also clears activeUnit.
            releaseSprites();
            releaseFightUnits();
            
            System.gc();
            game.sleep(100);
        } catch (Exception e) {
            game.lastError = "mapFinish";
            e.printStackTrace();
        }
    }
    
    /**
     * A role image is loaded for every role name. A header image is loaded only when the name is
     * in headerNames; otherwise headerImages[i] keeps its current value.
     */
    public void loadRoleImages() {
		// Each role name is turned into a position in Role.bin through the parallel roleNames and
		// roleIds tables. The image goes into roleImages at the same index i as data.roleNames,
		// and headerImages uses the same index.
		try {
			int i;
			int j;
			int k;

			k = game.data.roleNames.length;
			for(i=0;i<k;i++){
				String p= game.data.roleNames[i];
				j = game.getValueByName( game.roleNames, p, game.roleIds );
				game.data.roleImages[i] = game.loadImageAt(game.otherPath+"Role.bin",j);

				if(game.getLocation(game.headerNames, p) != -1){
					j = game.getValueByName( game.headerNames, p, game.headerIds );
					game.data.headerImages[i] = game.loadImageAt(game.otherPath+"Header.bin",j);
				}
			}
		} catch (Exception e) {
			game.lastError = "loadRoleImage";
			e.printStackTrace();
		}
	}

	/**
	 * The null checks let this run when no stage was ever loaded. Both image arrays are cleared
	 * per role index, so they must be at least as long as roleNames.
	 */
	public void releaseRoleImages() {
		try {
			int i;
			int j;
			if(game.data!=null && game.data.roleNames!=null){
				j = game.data.roleNames.length;
				for(i=0;i<j;i++){
					game.data.roleImages[i] = null;
					game.data.headerImages[i] = null;
				}
			}
		} catch (Exception e) {
			game.lastError = "releaseRoleImage";
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when the stage has no fighterNames. fighterImages[i] lines up with
	 * data.fighterNames[i], which is the pairing getFighterImage depends on.
	 */
	public void loadFighterImages(){
		try{
			if( game.data.fighterNames!=null){
				int i;
				int j;
				int k;

				k = game.data.fighterNames.length;
				for(i=0;i<k;i++){
					String p= game.data.fighterNames[i];
					// Resolves the fighter name through the global fighterNames and fighterIds
					// tables to a position in Fighter.bin.
					j = game.getValueByName( game.fighterNames, p, game.fighterIds );
					game.data.fighterImages[i] = game.loadImageAt(game.otherPath+"Fighter.bin",j);

				}
			}
        } catch (Exception e) {
            game.lastError = "loadFighterImage";
            e.printStackTrace();
        }
	}

	/**
	 * Same null guards as releaseRoleImages; it clears one slot per fighter name.
	 */
	public void releaseFighterImages(){
		try{
			if( game.data!=null && game.data.fighterNames!=null){
				int i;
				int j;
				j = game.data.fighterNames.length;
				for(i=0;i<j;i++){
					game.data.fighterImages[i] = null;
				}
			}
		} catch (Exception e) {
			game.lastError = "releaseFighterImage";
			e.printStackTrace();
		}
	}
    
    /**
     * Picks the ground sheet from Ground.bin by the current map name, looked up through
     * groundNames and groundIds.
     */
    public void loadGroundTileImage() {
        int i;
        try {
            i = game.getValueByName( game.groundNames, game.currentMapName, game.groundIds );
            game.tileSheet = game.loadImageAt(game.otherPath + "Ground.bin", i);
        } catch (Exception e) {
            game.lastError = "loadGroundTileImage";
            e.printStackTrace();
        }
    }
    
    public void clearGroundTileImage() {
        game.tileSheet = null;
    }
    
    /**
     * Each fragmentTable row holds a fragment name in column 0 and a group in column 1. The group
     * selects both the name and id tables and the file: a row whose group is "S" is looked up in
     * sNames and sIds and loaded from otherPath + "S.bin". A new array is allocated on each call.
     */
    public void loadMapFragmentImages() {
        int i, j;
        String name, fname;
        
        try {
            game.fragmentImages = new Image[game.fragmentCount];
            for (i = 0; i < game.fragmentCount; i++) {
                name = game.fragmentTable[i][1];
                fname = game.fragmentTable[i][0];
				// For a group that is not recognised, both tables come back null and are passed on
				// to getValueByName as they are.
				j = game.getValueByName( getFragmentNames(name), fname, getFragmentIndexes(name) );
                game.fragmentImages[i] = game.loadImageAt( game.otherPath+ name+ ".bin", j);
            }
        } catch (Exception e) {
            game.lastError = "loadMapFragmentImage";
            e.printStackTrace();
        }
    }
	/**
	 * Maps a fragment group to its name table and returns null for any other group. The cases must
	 * match getFragmentIndexes exactly so that names and ids pair up.
	 */
	public String[]getFragmentNames(String name){
		if( name.equals("A_C") )
			return game.acNames;
		else if( name.equals("D_F") )
			return game.dfNames;
		else if( name.equals("G_R") )
			return game.grNames;
		else if( name.equals("S") )
			return game.sNames;
		else if( name.equals("T") )
			return game.tNames;
		else if( name.equals("V_Z") )
			return game.vzNames;
		else return null;
	}
	/**
	 * The id counterpart of getFragmentNames, with the same groups in the same order, returning
	 * null for any other group.
	 */
	public int[]getFragmentIndexes(String name){
		if( name.equals("A_C") )
			return game.acIds;
		else if( name.equals("D_F") )
			return game.dfIds;
		else if( name.equals("G_R") )
			return game.grIds;
		else if( name.equals("S") )
			return game.sIds;
		else if( name.equals("T") )
			return game.tIds;
		else if( name.equals("V_Z") )
			return game.vzIds;
		else return null;
	}
    
    /**
     * Nulls each loaded fragment image and then the array itself; there is no try block here.
     */
    public void clearMapFragmentImages() {
        int i;
        for (i = 0; i < game.fragmentCount; i++) {
            game.fragmentImages[i] = null;
        }
        game.fragmentImages = null;
    }
    
    /**
     * Cuts the tile sheet into tilePixels squares and stores three ints per tile: its index and
     * its x and y in the sheet. Integer division drops partial tiles at the right and bottom
     * edges.
     */
    public void initGroundTileIndex() {
        int i, j, r;
        try {
            
            game.groundCols = game.tileSheet.getWidth() / game.tilePixels;
            game.groundRows = game.tileSheet.getHeight() / game.tilePixels;
            r = game.groundCols * game.groundRows;
            
            game.tileOffsets = new int[r * 3];
            
            for (i = 0; i < game.groundRows; i++) {
                for (j = 0; j < game.groundCols; j++) {
                    // On a 64-pixel-wide sheet with tilePixels 16 there are 4 columns, so row 1,
                    // column 1 is tile 5, stored at positions 15 to 17 as (5, 16, 16).
                    game.tileOffsets[(i * game.groundCols + j) * 3 + 0] = i * game.groundCols + j;
                    game.tileOffsets[(i * game.groundCols + j) * 3 + 1] = j * game.tilePixels;
                    game.tileOffsets[(i * game.groundCols + j) * 3 + 2] = i * game.tilePixels;
                }
            }
        } catch (Exception e) {
            game.lastError = "managerGroundTile";
            e.printStackTrace();
        }
    }
    
    /**
     * Resets the drawn bounds to -99 and fills the screen with color 0, and also the back buffer
     * when useBuffer is set.
     */
    public void clearScreen() {
        game.drawnStartX = game.drawnEndX = game.drawnStartY = game.drawnEndY
                = game.drawnTileX = game.drawnTileY = -99;
        
        if (game.useBuffer) {
            game.bufferGraphics.setColor(0);
            game.bufferGraphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
        }
        game.screenGraphics.setColor(0);
        game.screenGraphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
    }
    
    /**
     * For each barrier type, barrierInfo[i][2] gives how many fragment names it has. Each name is
     * replaced by its row in fragmentTable, or by -1 when no row matches.
     */
    public void buildBarrierFragmentIds() {
        int i, k;
        short count;
        
        try {
            for (i = 0; i < game.barrierNumber; i++) {
                count = game.barrierInfo[i][2];
                for (k = 0; k < count; k++) {
                    game.barrierFragmentIds[i][k] = findFragmentIndex(game.barrierFragmentNames[i][k] );
                }
            }
        } catch (Exception e) {
            game.lastError = "managerTotalBarrierImage";
            e.printStackTrace();
        }
    }
    
    /**
     * A linear search on column 0 that returns the first match, cast to short, or -1 when nothing
     * matches.
     */
    public short findFragmentIndex(String name) {
        int i;
        for (i = 0; i < game.fragmentCount; i++) {
            if (game.fragmentTable[i][0].equals(name) ) return (short) i;
        }
        return -1;
    }
    
    /**
     * Maps each map barrier name to the first barrier type slot with an equal label. When no label
     * matches, mapBarrierSlots[i] keeps whatever value it held before.
     */
    public void mapMapBarrierIndexes() {
        int i, j;
        try {
            for (i = 0; i < game.barrierCount; i++) {
                {
                    for (j = 0; j < game.barrierNumber; j++) {
                        if ( game.barrierLabels[j].equals(game.barrierNames[i])) {
                            game.mapBarrierSlots[i] = (short) j;
                            break;
                        }
                    }
                    
                }
            }
            
        } catch (Exception e) {
            game.lastError = "managerMapBarrier";
            e.printStackTrace();
        }
    }
    
    /**
     * The fight-map counterpart, filling fightBarrierSlots from fighterBarrierNames with the same
     * first-match rule.
     */
    public void mapFightBarrierIndexes() {
        int i, j;
        try {
            for (i = 0; i < game.fighterBarrierCount; i++) {
                {
                    for (j = 0; j < game.barrierNumber; j++) {
                        if ( game.barrierLabels[j].equals(game.fighterBarrierNames[i])) {
                            game.fightBarrierSlots[i] = (short) j;
                            break;
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            game.lastError = "managerFightMapBarrier";
            e.printStackTrace();
        }
    }
    
    /**
     * locations[i][0] is looked up in mapBarrierSlots to get the barrier type j. Columns 1 to 3
     * are copied from the location, columns 4 and 5 from barrierInfo[j], and column 6 repeats x.
     */
    public void buildMapBarrierLocations() {
        int i;
        short j;
        
        try {
            for (i = 0; i < game.mapPositionCount; i++) {
				j = game.mapBarrierSlots[ game.locations[i][0] ];
				game.mapBarrierInfo[i][0] = j;
				game.mapBarrierInfo[i][1] = game.locations[i][1];
				game.mapBarrierInfo[i][2] = game.locations[i][2];
				game.mapBarrierInfo[i][3] = game.locations[i][3];
				game.mapBarrierInfo[i][4] = game.barrierInfo[j][0];
				game.mapBarrierInfo[i][5] = game.barrierInfo[j][1];
				game.mapBarrierInfo[i][6] = game.mapBarrierInfo[i][1];
				// Column 7 = y - column 3 - barrierInfo[j][1]; with y 200, column 3 equal to 10
				// and barrierInfo[j][1] equal to 40, it is 150. buildMapYBarrierIndex compares
				// against this value.
				game.mapBarrierInfo[i][7] = ((short) (game.mapBarrierInfo[i][2] - game.mapBarrierInfo[i][3] - game.mapBarrierInfo[i][5]));
            }
        } catch (Exception e) {
            game.lastError = "managerMapBarrierLocation";
            e.printStackTrace();
        }
    }
    
    /**
     * Fills fightBarrierInfo with the same eight columns, for fighterLocationCount entries.
     */
    public void buildFightBarrierLocations() {
        int i;
        short j;
        
        try {
            for (i = 0; i < game.fighterLocationCount; i++) {
				// Same layout as the map version, built from fighterLocations and fightBarrierSlots.
				j = game.fightBarrierSlots[ game.fighterLocations[i][0] ];
				game.fightBarrierInfo[i][0] = j;
				game.fightBarrierInfo[i][1] = game.fighterLocations[i][1];
				game.fightBarrierInfo[i][2] = game.fighterLocations[i][2];
				game.fightBarrierInfo[i][3] = game.fighterLocations[i][3];
				game.fightBarrierInfo[i][4] = game.barrierInfo[j][0];
				game.fightBarrierInfo[i][5] = game.barrierInfo[j][1];
				game.fightBarrierInfo[i][6] = game.fightBarrierInfo[i][1];
				game.fightBarrierInfo[i][7] = ((short) (game.fightBarrierInfo[i][2] - game.fightBarrierInfo[i][3] - game.fightBarrierInfo[i][5]));
            }
        } catch (Exception e) {
            game.lastError = "managerFightMapBarrierLocation";
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a lookup table with one entry per two pixels of map height, with one extra entry at
     * the end. Column 0 of bucket r gets the first barrier, in location order, whose y / 2 is
     * greater than r. Column 1 gets the last barrier whose column 7 is at most 2r. This gives a
     * by-y lookup only when locations are in ascending y order; nothing here sorts them.
     */
    public void buildMapYBarrierIndex() {
        short j, m;
        int i, k, l;
        try {
            game.yBarrierIndexCount = (game.mapPixelHeight / 2) + 1;
            m = 0;
            for (i = 0; i < game.mapPositionCount; i++) {
				j = game.mapBarrierInfo[i][2];
				// A barrier below the last bucket caps k at yBarrierIndexCount, so it fills every
				// remaining bucket.
				if (j > (game.yBarrierIndexCount - 1) * 2) {
					k = game.yBarrierIndexCount;
				} else {
					k = j / 2;
				}

				// m counts the buckets filled so far, so each barrier continues where the previous
				// one stopped. For example, barriers at y 10 and 30 give buckets 0 to 4 the value
				// 0 and buckets 5 to 14 the value 1.
				for (l = m; l < k; l++) {
					if (game.mapYBarrierIndex[l][0] == -1) {
						game.mapYBarrierIndex[l][0] = (short) i;
						m++;
					}
				}

            }
            
            // Scans each bucket from the last barrier backwards. With column 7 values 0 and 20,
            // bucket 5 (10 px) gets barrier 0 and bucket 10 gets barrier 1; a bucket with no match
            // keeps -1.
            for (i = game.yBarrierIndexCount - 1; i >= 0; i--) {
                for (j = (short) (game.mapPositionCount - 1); j >= 0; j--) {
                    if (game.mapBarrierInfo[j][7] <= (i * 2)) {
                        game.mapYBarrierIndex[i][1] = j;
                        break;
                    }
                }
            }            
        } catch (Exception e) {
            game.lastError = "managerMapYBarrierLocationIndex";
            e.printStackTrace();
        }
    }
    
    /**
     * Each barrier part is a rectangle spanning x from baseX+a to baseX+a+c and y from baseY-b to baseY-b+d.
     * Each of the four arrays stores one edge of it as (key, from, to). North and west are keyed
     * by y, and east and south are keyed by x.
     */
    public void buildMapWalls() {
        int i, k;
        short baseX, baseY;
        short a, b, c, d;
        short p;
        short barrierId, partCount;
        
        try {
            
            // The counts are totalled first, all four rising by the number of rectangles at each
            // position, because each rectangle produces exactly one row in each list.
            for (i = 0; i < game.mapPositionCount; i++) {
                barrierId = game.mapBarrierInfo[i][0];
                // barrierInfo[type][4] is the number of inner rectangles stored for that barrier
                // type in barrierInnerRects.
                partCount = game.barrierInfo[barrierId][4];
                game.northWallCount += partCount;
                game.westWallCount += partCount;
                game.eastWallCount += partCount;
                game.southWallCount += partCount;
            }
            
            p = 0;
            for (i = 0; i < game.mapPositionCount; i++) {
                barrierId = game.mapBarrierInfo[i][0];
                partCount = game.barrierInfo[barrierId][4];
                for (k = 0; k < partCount; k++) {
                    a = game.barrierInnerRects[barrierId][k][0];
                    b = game.barrierInnerRects[barrierId][k][1];
                    c = game.barrierInnerRects[barrierId][k][2];
                    d = game.barrierInnerRects[barrierId][k][3];
                    
                    // baseX and baseY come from the placed position, so rectangle offsets are
                    // turned into map coordinates here.
                    baseX = game.mapBarrierInfo[i][1];
                    baseY = game.mapBarrierInfo[i][2];
                    
                    // With baseX=100, baseY=200, a=4, b=30, c=20 and d=10, the rows are north
                    // (180,104,124), west (170,104,124), east (124,170,180) and south
                    // (104,170,180).
                    game.northWalls[p][0] = (short) (baseY - b + d);
                    game.northWalls[p][1] = (short) (baseX + a);
                    game.northWalls[p][2] = (short) (baseX + a + c);
                    
                    game.westWalls[p][0] = (short) (baseY - b);
                    game.westWalls[p][1] = (short) (baseX + a);
                    game.westWalls[p][2] = (short) (baseX + a + c);
                    
                    game.eastWalls[p][0] = (short) (baseX + a + c);
                    game.eastWalls[p][1] = (short) (baseY - b);
                    game.eastWalls[p][2] = (short) (baseY - b + d);
                    
                    game.southWalls[p][0] = (short) (baseX + a);
                    game.southWalls[p][1] = (short) (baseY - b);
                    game.southWalls[p][2] = (short) (baseY - b + d);

                    p++;
                }
            }
            
            // Each list is sorted by its key column so the index builders can fill their buckets
            // in ascending order.
            sortWalls(game.northWalls, game.northWallCount );
            sortWalls(game.westWalls, game.westWallCount );
            sortWalls(game.eastWalls, game.eastWallCount );
            sortWalls(game.southWalls, game.southWallCount );
        } catch (Exception e) {
            game.lastError = "managerMapWall";
            e.printStackTrace();
        }
    }
    
    /**
     * Insertion sort on column 0, ascending, over the first count rows, moving all three columns
     * together. A row goes in front of the first earlier row with a strictly larger key, so equal
     * keys keep their order. Keys [30, 10, 20] become [10, 30, 20] and then [10, 20, 30].
     */
    public void sortWalls(short[][] set, int count) {
        int i, j, k;
        short a, b, c;
        
        try {
            for (i = 0; i < count; i++) {
                k = 0;
                while (k < i) {
                    if (set[i][0] < set[k][0]) {
                        a = set[i][0];
                        b = set[i][1];
                        c = set[i][2];
                        for (j = i - 1; j >= k; j--) {
                            set[j + 1][0] = set[j][0];
                            set[j + 1][1] = set[j][1];
                            set[j + 1][2] = set[j][2];
                        }
                        set[k][0] = a;
                        set[k][1] = b;
                        set[k][2] = c;
                        break;
                    }
                    k++;
                }
            }
        } catch (Exception e) {
            game.lastError = "wallSort";
            e.printStackTrace();
        }
    }
    
    /**
     * The north and west lists are keyed by y and use mapPixelHeight / 2 buckets; the east and
     * south lists are keyed by x and use mapPixelWidth / 2 buckets. A map 480 pixels tall gives
     * 240 y buckets.
     */
    public void buildMapYWallIndex() {
        try {
            game.yWallIndexCount = game.mapPixelHeight / 2;
            buildNorthWallIndex(game.yWallIndexCount );
            buildWestWallIndex(game.yWallIndexCount );
            
            game.xWallIndexCount = game.mapPixelWidth / 2;
            buildEastWallIndex(game.xWallIndexCount );
            buildSouthWallIndex(game.xWallIndexCount );
            
        } catch (Exception e) {
            game.lastError = "managerMapYWallIndex";
            e.printStackTrace();
        }
    }
    
    /**
     * First clears count buckets to -1. Column 0 of bucket b gets the first wall whose key / 2 is
     * greater than b, and column 1 gets the last wall whose key is at most 2b. With sorted keys
     * [4, 10], buckets 0 and 1 get 0 and buckets 2 to 4 get 1 in column 0; in column 1, bucket 2
     * gets 0 and bucket 5 gets 1. The list must be sorted ascending.
     */
    public void buildNorthWallIndex(int count) {
        int i, j, l, q;
        short p;
        
        for (i = 0; i < count; i++) {
            game.northWallIndex[i][0] = -1;
            game.northWallIndex[i][1] = -1;
        }
        l = 0;
        try {
            for (i = 0; i < game.northWallCount; i++) {
                p = game.northWalls[i][0];
                // A key past the last bucket caps q at count, so that wall fills every remaining
                // empty bucket.
                if (p > count * 2) {
                    q = count;
                } else {
                    q = p / 2;
                }
                for (j = l; j < q; j++) {
                    if (game.northWallIndex[j][0] == -1) {
                        game.northWallIndex[j][0] = (short) i;
                        l++;
                    }
                }
            }
            
            for (i = count - 1; i >= 0; i--) {
                for (j = game.northWallCount - 1; j >= 0; j--) {
                    if (game.northWalls[j][0] < (i * 2) + 1) {
                        game.northWallIndex[i][1] = (short) j;
                        break;
                    }
                }
            }
            
        } catch (Exception e) {
            game.lastError = "managerMapYNorthWallIndex";
            e.printStackTrace();
        }
    }
    
    /**
     * The same construction as buildNorthWallIndex, applied to westWalls; a failure is printed but
     * lastError is left unchanged.
     */
    public void buildWestWallIndex(int count) {
        int i, j, l, q;
        short p;
        for (i = 0; i < count; i++) {
            game.westWallIndex[i][0] = -1;
            game.westWallIndex[i][1] = -1;
        }
        l = 0;
        try {
            for (i = 0; i < game.westWallCount; i++) {
                p = game.westWalls[i][0];
                if (p > count * 2) {
                    q = count;
                } else {
                    q = p / 2;
                }
                for (j = l; j < q; j++) {
                    if (game.westWallIndex[j][0] == -1) {
                        game.westWallIndex[j][0] = (short) i;
                        l++;
                    }
                }
            }
            
            for (i = count - 1; i >= 0; i--) {
                for (j = game.westWallCount - 1; j >= 0; j--) {
                    if (game.westWalls[j][0] < i * 2 + 1) {
                        game.westWallIndex[i][1] = (short) j;
                        break;
                    }
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The same construction applied to eastWalls, whose keys are x values; a failure is printed
     * without setting lastError.
     */
    public void buildEastWallIndex(int count) {
        int i, j, l, q;
        short p;
        for (i = 0; i < count; i++) {
            game.eastWallIndex[i][0] = -1;
            game.eastWallIndex[i][1] = -1;
        }
        l = 0;
        
        try {
            for (i = 0; i < game.eastWallCount; i++) {
                p = game.eastWalls[i][0];
                if (p > count * 2) {
                    q = count;
                } else {
                    q = p / 2;
                }
                for (j = l; j < q; j++) {
                    if (game.eastWallIndex[j][0] == -1) {
                        game.eastWallIndex[j][0] = (short) i;
                        l++;
                    }
                }
            }
            
            for (i = count - 1; i >= 0; i--) {
                for (j = game.eastWallCount - 1; j >= 0; j--) {
                    if (game.eastWalls[j][0] < i * 2 + 1) {
                        game.eastWallIndex[i][1] = (short) j;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The same construction applied to southWalls, keyed by x; as with west and east, lastError is
     * not set on failure.
     */
    public void buildSouthWallIndex(int count) {
        int i, j, l, q;
        short p;
        
        for (i = 0; i < count; i++) {
            game.southWallIndex[i][0] = -1;
            game.southWallIndex[i][1] = -1;
        }
        l = 0;
        
        try {
            for (i = 0; i < game.southWallCount; i++) {
                p = game.southWalls[i][0];
                if (p > count * 2) {
                    q = count;
                } else {
                    q = p / 2;
                }
                for (j = l; j < q; j++) {
                    if (game.southWallIndex[j][0] == -1) {
                        game.southWallIndex[j][0] = (short) i;
                        l++;
                    }
                }
            }
            
            for (i = count - 1; i >= 0; i--) {
                for (j = game.southWallCount - 1; j >= 0; j--) {
                	if (game.southWalls[j][0] < i * 2 + 1 ) {
                        game.southWallIndex[i][1] = (short) j;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/** 返回texte在drama.elements中的下标，未找到返回-1 */
	public int indexOfChild(Mission drama, TextElement texte) {
        int k, len;
        TextElement texte2;
		int index = -1;
		len = drama.elements.length;
		for (k = 0; k < len; k++) {
            texte2 = drama.elements[k];
            if (texte2 == texte) {
                index = k;
                break;
            }
        }
        return index;
    }

	/** 根据第一个元素和texte中的动作重新统计drama的人员列表 */
	public void refreshRoleList(Mission drama, TextElement texte) {
        // Rebuilds presentActors from scratch; a null texte leaves it empty. The first element's
        // KIND_ITEM_CHECK actions seed the list, while its other actions, including KIND_ID_CHECK,
        // are ignored.
        TextElement telm;
		Action action;

		drama.presentActors.removeAllElements();
		if (texte != null) {
            telm = drama.elements[0];
            int len = telm.actions.length;
			for (int k = 0; k < len; k++) {
                action = telm.actions[k];
                if (action.type == Action.KIND_ITEM_CHECK) {
                    drama.presentActors.addElement(
                            ((ItemCheckAction) action).actor);
                }
            }
			// This is skipped for index 0, so the first element is not applied twice, and for an
			// element not found in drama. KIND_ITEM_CHECK adds its actor and KIND_ID_CHECK removes the first
			// equal entry. Adding the same actor twice leaves two entries.
			if (indexOfChild(drama, texte) > 0) {
                len = texte.actions.length;
				for (int k = 0; k < len; k++) {
                    action = texte.actions[k];
                    if (action.type == Action.KIND_ITEM_CHECK) {
                        drama.presentActors.addElement(
                                ((ItemCheckAction) action).actor);
                    } else if (action.type == Action.KIND_ID_CHECK) {
                        drama.presentActors.removeElement(
                                ((IdCheckAction) action).actor);
                    }
                }
            }
        }
    }

	/** 为了选择场景，要进行人员变更的再计算 */
	public void selectCurrentRole() {
        int i, len;
		TextElement element;
		boolean found = false;

		// With no previous scene, this takes the first element whose lastScene is null; otherwise the
		// first element whose lastScene is the previous scene's playMap. Only the first match is used,
		// and when nothing matches nothing changes. currentScript is replaced only when the
		// matching element has actions.
		len = game.currentMission.elements.length;
		for (i = 0; i < len; i++) {
			element = game.currentMission.elements[i];
			if (game.previousMission == null) {
				if (element.lastScene == null) {
					found = true;
				}
			} else {
                if (element.lastScene != null && element.lastScene.equals( game.previousMission.playMap )) {
					found = true;
                }
            }
			if (found) {
				if (element.actions.length > 0) {
					game.currentScript = element;
                }
				// The role list must be rebuilt before addRolesToScene, which reads presentActors.
				refreshRoleList(game.currentMission, element);
				addRolesToScene(game.currentMission);
                break;
            }
        }
        
    }

	/** 把drama中的每一个人员加入场景 */
	public void addRolesToScene(Mission drama) {
        // Adds the actors in list order; an actor listed twice is passed to addSprite twice.
        Actor actor;
        int len;

		len = drama.presentActors.size();
		for (int i = 0; i < len; i++) {
			actor = (Actor) drama.presentActors.elementAt(i);
			game.addSprite(actor);
        }
    }

	/**
	 * Each sprite is passed to roleAI.reset, but the mapRoles entries themselves are not set to
	 * null.
	 */
	public void releaseSprites() {
        Position sprite;
		// Walks down from the end and lowers mapRoleCount after each removal, so the count always
		// matches the entries that remain.
		for (int i = game.mapRoleCount - 1; i >= 0; i--) {
            sprite = game.mapRoles[i];
            game.roleAI.reset( sprite);
            game.mapRoleCount--;
        }
		game.player = null;
    }

	/**
	 * Returns early when no fighter images are loaded. There is no try block here, so a fighterName
	 * that indexOfFighterName cannot find (-1) throws ArrayIndexOutOfBoundsException to the caller.
	 */
	public void addFighter(String fighterName, boolean onRightSide, char dir, int y, boolean reuseFirstSlot) {
		if(game.data.fighterImages==null)
			return;

		Image image;
		short[][][] src;
		int fighterIndex;
		short width, height, anchorX, anchorY, barOffsetY, attack, defense, maxHp;

		// Returns null when the name is not among the stage's fighterNames; that null is passed on
		// to initFighter as it is.
		image = getFighterImage(fighterName);

		fighterIndex = indexOfFighterName(fighterName);
		
		// A fightStats row is read as width, height, anchor x, anchor y, bar offset y, attack,
		// defense and max HP, in columns 0 to 7.
		src = game.fighterFrames[fighterIndex];
		width = game.fightStats[fighterIndex][0];
		height = game.fightStats[fighterIndex][1];
		anchorX = game.fightStats[fighterIndex][2];
		anchorY = game.fightStats[fighterIndex][3];
		barOffsetY = game.fightStats[fighterIndex][4];
		attack = game.fightStats[fighterIndex][5];
		defense = game.fightStats[fighterIndex][6];
		maxHp = game.fightStats[fighterIndex][7];
		// The right side is drawn at screenWidth - stageGap. The unit is appended and becomes
		// activeUnit, or with reuseFirstSlot it reuses slot 0 without growing the count. The
		// left side appends at stageGap and leaves activeUnit unchanged.
		if (onRightSide) {
			if (!reuseFirstSlot) {
				game.fightManager.initFighter(game.fightUnits[game.fightUnitCount++],
						fighterName, image, src, dir, game.screenWidth - game.stageGap, y, width, height,
						anchorX, anchorY, barOffsetY, attack, defense, maxHp);
				game.activeUnit = game.fightUnits[game.fightUnitCount - 1];
			} else
				game.fightManager.initFighter(game.fightUnits[0],
						fighterName, image, src, dir, game.screenWidth - game.stageGap, y, width, height,
						anchorX, anchorY, barOffsetY, attack, defense, maxHp);
		} else {
			game.fightManager.initFighter(game.fightUnits[game.fightUnitCount++],
					fighterName, image, src, dir, game.stageGap, y, width, height,
					anchorX, anchorY, barOffsetY, attack, defense, maxHp);
		}
    }

	/**
	 * Resets each unit in place from the top down until fightUnitCount reaches zero. The objects
	 * stay in fightUnits, where addFighter reuses them through initFighter. The fight order
	 * entries are then set to -1.
	 */
	public void releaseFightUnits() {
        GameState unit;
		for (int i = game.fightUnitCount - 1; i >= 0; i--) {
            unit = game.fightUnits[i];
            game.fightManager.resetFighter(unit);
            game.fightUnitCount--;
        }
        game.activeUnit = null;

		for (int i = game.fightOrderCount - 1; i >= 0; i--) {
			game.fightOrder[i] = -1;
			game.fightOrderFlags[i] = -1;
        }
        game.fightOrderCount = 0;
    }

	/**
	 * Searches the global fightNames table, not the stage's fighterNames, and returns the first
	 * match or -1.
	 */
	public int indexOfFighterName(String name) {
        int k, len;
        int index = -1;
		len = game.fightNames.length;
		for (k=0;k<len; k++) {
            if (game.fightNames[k].equals( name ) ) {
                index = k;
                break;
            }
        }
        return index;
    }

	/**
	 * Searches the current stage's fighterNames and returns the image at the matching index, or
	 * null when the name is absent.
	 */
	public Image getFighterImage(String srcName) {
		int len = game.data.fighterNames.length;
		for (int i=0; i<len; i++) {
			if (game.data.fighterNames[i].equals( srcName ) ) {
				return game.data.fighterImages[ i ];
            }
        }
        return null;
    }
}
