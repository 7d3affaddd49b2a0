/*
 * Reads the game's bundled text and binary resources and either copies their contents into fields
 * of the GameScreen given to the constructor or builds StageData objects from them. Each text
 * loader opens a resource, skips a header up to the first '#', and pulls lines through readLine
 * into the shared 512-byte buffer, where byte scanners such as indexOfChar and parseDigits work.
 * Some files use "[Section]" headers with data on the following lines; others use one tag per
 * line, which readNode turns into TagNode trees for loadStage and its build helpers. Several
 * loaders read values that earlier loaders set, so load order matters.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import xiao.action.Action;
import xiao.action.ActionRef;
import xiao.action.AwardAction;
import xiao.action.FlagAction;
import xiao.action.ItemAction;
import xiao.action.SelectAction;
import xiao.action.TaskAction;
import xiao.action.SleepAction;
import xiao.action.ResourceAction;
import xiao.action.TalkAction;
import xiao.action.MoveAction;
import xiao.action.SwitchAction;
import xiao.action.ItemCheckAction;
import xiao.action.FinishAction;
import xiao.action.FightAction;
import xiao.action.MessageAction;
import xiao.action.Tile;
import xiao.action.IdCheckAction;
import xiao.action.Cell;
import doc.tree.Block;
import doc.tree.Element;
import doc.tree.TextElement;
import doc.token.Token;
import doc.token.StringToken;
import doc.token.ByteToken;
import doc.token.CharToken;
import doc.token.Marker;
import doc.token.KeywordToken;
import doc.token.Layout;

public class TextDataLoader {
	/**
	 * Receives the loaded data; it also supplies the resource paths and the text-wrapping helpers
	 * used below.
	 */
	GameScreen game;
	
	/**
	 * Loaders set reader and stream, then set both to null after the '$' line. Because they are
	 * shared fields, only one file can be read at a time.
	 */
	public DataInputStream reader;
	public InputStream stream;
	/**
	 * Holds the raw bytes of the current line. readLine zeroes it before each read, so
	 * indexOfChar, which scans the whole array, cannot match bytes left over from a longer earlier
	 * line. A line must fit in 512 bytes.
	 */
	public byte buffer[] = new byte[512];
	/**
	 * Acts as the write index inside readLine, so after a read it equals the line length and 0
	 * marks an empty line; nextByte and nextInteger use it as their read cursor instead.
	 */
	public int pos = 0;
	/**
	 * Byte count of the last line read, excluding the CR and the byte after it; a '$' that ends
	 * the line is counted.
	 */
	public int lineLength;
	/**
	 * Results of tagKind: OPEN and CLOSE are single tags, EMPTY is a whole element with its text
	 * on one line, and NONE is any line whose bracket counts fit none of these.
	 */
	final int TAG_NONE = -1;
	final int TAG_OPEN =  0;
	final int TAG_EMPTY = 1;
	final int TAG_CLOSE =  2;
	

	public TextDataLoader(GameScreen game) {
		this.game = game;
	}

	/**
	 * Section names are the bytes between '[' and ']'. Since '[' sits at index 0, the length
	 * t2-1-t1 becomes t2-1, so "[About](3)" yields "About". Counted sections take their count from
	 * the parentheses on the header line.
	 */
	public void loadWords() {
		stream = getClass().getResourceAsStream(game.rootPath+"word.txt");
		reader = new DataInputStream(stream);
		skipHeader();
		try {
			while(true) {
				readLine();
				// The end marker must be the first byte of a line; readLine keeps the '$' in the
				// buffer, so buffer[0] sees it.
				if(buffer[0] == '$') {
					reader.close();
					reader = null;
					stream = null;
					System.gc();
					break;
				}
				else if(buffer[0] == '['){
					int t1 = indexOfChar('[',0);
					int t2 = indexOfChar(']',0);
					String section = new String(buffer,1,t2-1-t1,"UTF-8");
					if(section.equals("TelecomLogo")) {
						readLine();
						game.telecomLogoName = new String(buffer,0,lineLength,"UTF-8");
					} else if(section.equals("SpLogo")){
						readLine();
						game.spLogoName = new String(buffer,0,lineLength,"UTF-8");
					} else if(section.equals("About")){
						int t = indexOfChar('(',0);
						int e = indexOfChar(')',0);
						// parseDigits takes inclusive bounds: in "[About](3)" the parentheses sit
						// at 7 and 9, so 8..8 is parsed and gives 3.
						int num = parseDigits(t+1,e-1);
						game.aboutLines = new String[num];
						for(int i=0;i<num;i++) {
							readLine();
							game.aboutLines[i]  = new String(buffer,0,lineLength,"UTF-8");
						}
					} else if(section.equals("MenuString")){
						int t = indexOfChar('(',0);
						int e = indexOfChar(')',0);
						int num = parseDigits(t+1,e-1);
						game.menuStrings = new String[num];
						
						for(int i=0;i<num;i++) {
							readLine();
							game.menuStrings[i]  = new String(buffer,0,lineLength,"UTF-8");
						}
					} else if(section.equals("GameHelpContent")){
						// Each help page starts with a "<k,count>" line that gives its index and
						// line count, and the page's text lines follow it. For example, "<1,4>"
						// allocates four slots for page 1 and resets j to 0, so a page holds at
						// most count lines. An empty line ends the whole section.
						int t = indexOfChar('(',0);
						int e = indexOfChar(')',0);
						int num = parseDigits(t+1,e-1);
						game.helpPageCount = num;
						game.helpPages = new String[num][];
						// helpPageLines is only sized here; this method never fills its rows.
						game.helpPageLines = new String[num][];
						int k=0;
						int j=0;
						while(true) {
							readLine();
							// A line holding only its line break has length 0, and this is what
							// closes the section.
							if(lineLength == 0) break;
							if(buffer[0] == '<') {
								k = parseDigits(indexOfChar('<',0)+1,indexOfChar(',',0)-1);
								int count = parseDigits(indexOfChar(',',0)+1,indexOfChar('>',0)-1);
								game.helpPages[k] = new String[count];
								j=0;
							}else{
								game.helpPages[k][j] = new String(buffer,0,lineLength,"UTF-8");
								j++;
							}
						}
					} 
				}
			}
		
		} catch(Exception e){
			e.printStackTrace();
			game.lastError = "managerWordFile";
		}
	}
	
	/**
	 * Reads phone.txt; each recognised section takes its value from the next line. Numbers are
	 * parsed from the whole line with parseDigits, so that line must hold only digits, with an
	 * optional leading '-'.
	 */
	public void loadPhoneConfig() {
		stream = getClass().getResourceAsStream(game.rootPath+"phone.txt");
		reader = new DataInputStream(stream);
		skipHeader();
		try {
			while(true) {
				readLine();
				if(buffer[0] == '$') {
					reader.close();
					reader = null;
					stream = null;
					System.gc();
					break;
				}
				else if(buffer[0] == '['){
					int t1 = indexOfChar('[',0);
					int t2 = indexOfChar(']',0);
					String section = new String(buffer,1,t2-1-t1,"UTF-8");
					if(section.equals("Type")) {
						readLine();
						// Decoded with the platform default charset rather than UTF-8. loadSms
						// later compares this value with the keys of its Number section.
						game.pendingMessage =  new String(buffer,0,lineLength);
					} else if(section.equals("wCanvas")){
						readLine();
						game.screenWidth = parseDigits(0,lineLength-1);
					} else if(section.equals("hCanvas")){
						readLine();
						game.screenHeight = parseDigits(0,lineLength-1);
					} else if(section.equals("GameSpeed")){
						readLine();
						game.frameDelay = parseDigits(0,lineLength-1);
					} else if(section.equals("NeedOffScreen")){
						readLine();
						// Any value other than 0 turns the off-screen buffer on.
						int i = parseDigits(0,lineLength-1);
						if(i == 0){
							game.useBuffer =false;
						} else game.useBuffer = true;
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
			game.lastError = "managerPhoneFile";
		}
	}
	
	/**
	 * Reads sms.txt. The Number lookup compares keys with pendingMessage, so loadPhoneConfig must
	 * run first for the phone-specific number to be found.
	 */
	public void loadSms() {
		stream = getClass().getResourceAsStream(game.rootPath+"sms.txt");
		reader = new DataInputStream(stream);
		skipHeader();
		try {
			while(true) {
				readLine();
				if(buffer[0] == '$') {
					reader.close();
					reader = null;
					stream = null;
					System.gc();
					break;
				}
				else if(buffer[0] == '['){
					int t1 = indexOfChar('[',0);
					int t2 = indexOfChar(']',0);
					String readS = new String(buffer,1,t2-1-t1,"UTF-8");
					if(readS.equals("NeedSMS")) {
						readLine();
						// Only an uppercase 'Y' as the first byte counts as yes.
						if(buffer[0] =='Y'){
							game.useListText = true;
						} else game.useListText = false;
					} else if(readS.equals("Number")){
						// Reads lines up to one that starts with '@'. When a "<key>" line has the
						// key "TOTAL" or a key equal to pendingMessage, the line after it becomes
						// smsNumber, so the last matching key in the file wins. Key extraction
						// assumes '<' is the line's first byte.
						while(true) {
							readLine();
							if(buffer[0] == '@') break;
							int num1 = indexOfChar('<',0);
							int num2 = indexOfChar('>',0);
							if(num1 != -1 && num2 != -1){
								String temp = new String(buffer,1,num2-1-num1,"UTF-8");
								if(temp.equals("TOTAL") || temp.equals(game.pendingMessage)){
									readLine();
									game.smsNumber = new String(buffer,0,lineLength,"UTF-8");
								}
							}
						}
					} else if(readS.equals("Content")) {
						readLine();
						game.smsContent = new String(buffer,0,lineLength,"UTF-8");
					} else if(readS.equals("Price")) {
						readLine();
						game.smsPrice = new String(buffer,0,lineLength,"UTF-8");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			game.lastError = "managerSMSFile";
		}
	}
	
	/**
	 * Reads GameWord.txt as a series of tag trees and reads each node's children by position, so
	 * child order in the file decides which field each string goes into. labelList, storeNames and
	 * listLabels are written by index, so GameScreen must allocate them before this runs.
	 */
	public void loadGameWords(){
		try {
			stream = getClass().getResourceAsStream(game.rootPath+"GameWord.txt");
			reader = new DataInputStream(stream);
			skipHeader();
			while(true){
				TagNode t = readNode();
				if(t == null) break;
				if(t.name.equals("Forger")){
					for(int i=0;i<3;i++){
						TagNode t2 = (TagNode) t.children.elementAt(i);
						game.labelList[i] = t2.text;
					}
					// The fourth label is set to an empty string, not read from the file.
					game.labelList[3] = "";
				} else if(t.name.equals("Store")){
					for(int i=0;i<3;i++){
						TagNode t2 = (TagNode) t.children.elementAt(i);
						game.storeNames[i] = t2.text;
					}
				} else if(t.name.equals("Tip")){
					game.levelTooLowText = childText(t,0);
					game.noMoneyText = childText(t,1);
					game.cannotSellText = childText(t,2);
					game.boughtText = childText(t,3);
					game.tipLabel4 = childText(t,4);
					game.soldText = childText(t,5);
					game.moneyLabel = childText(t,6);
					game.expLabel = childText(t,7);
					game.levelUpLabel = childText(t,8);
				} else if(t.name.equals("Map")){
					int num = t.children.size();
					game.mapLabels = new String[num];
					for(int i=0;i<num;i++){
						TagNode t2 = (TagNode) t.children.elementAt(i);
						game.mapLabels[i] = t2.text;
					}
				} else if(t.name.equals("Other")){
					game.attackLabel = childText(t,0);
					game.defenceLabel = childText(t,1);
					game.gradeLabel = childText(t,2);
					game.priceLabel = childText(t,3);
					game.hpLabel = childText(t,4);
					game.titleText = childText(t,5);
				} else if(t.name.equals("Shop")){
					// Only slots 1 to 3 are filled; listLabels[0] is left as it was.
					game.listLabels[1] = childText(t,0);
					game.listLabels[2] = childText(t,1);
					game.listLabels[3] = childText(t,2);
				} else if(t.name.equals("Sms")){
					game.smsFirst = childText(t,0);
					game.singleText = childText(t,1);
					game.smsThird = childText(t,2);
					// The first and third SMS strings are also split into display lines of
					// lineChars width; the second is kept only as one string.
					game.smsFirstChunks = game.getConvertedStringArray(game.smsFirst, game.lineChars);
					game.optionLabels = game.getConvertedStringArray(game.smsThird, game.lineChars);
				}
			}
			

		}catch(Exception e) {
			e.printStackTrace();
			game.lastError = "managerGameWordFile";
		}
	}
	/**
	 * Throws when the parent has fewer than i+1 children, which sends the calling loader into its
	 * catch block.
	 */
	public String childText(TagNode parent, int i){
		return ((TagNode) parent.children.elementAt(i)).text;
	}
	
	/**
	 * Reads Resource.txt. Each item category node sizes its name, stat and ownership arrays by its
	 * child count and fills one row per child. The detail strings use labels set by loadGameWords,
	 * so that must run first. Numeric attributes go through Integer.parseInt, so a missing
	 * attribute or one written as "null" throws and stops loading with lastError set.
	 */
	public void loadResources(){
		try {
			String attack;
			stream = getClass().getResourceAsStream(game.rootPath+"Resource.txt");
			reader = new DataInputStream(stream);
			skipHeader();
			while(true){
				TagNode tag = readNode();
				if(tag == null) break;
				if(tag.name.equals("Gest")){
					int num = tag.children.size();
					game.gestTypeCount = num;
					game.gestNames = new String[num];
					game.gestStats = new int[num][4];
					game.ownedGests = new int[num][2];
					game.gestDetails = new String[num][];
					for(int i=0;i<num;i++){
						TagNode tag2 = (TagNode) tag.children.elementAt(i);
						game.gestNames[i] = tag2.text;
						attack = attributeValue(tag2,"attack");
						String grade = attributeValue(tag2,"grade");
						String book = attributeValue(tag2,"book");
						String equip = attributeValue(tag2,"equip");
						game.gestStats[i][0] = Integer.parseInt(attack);
						game.gestStats[i][1] = Integer.parseInt(grade);
						game.gestStats[i][2] = Integer.parseInt(book);
						game.gestStats[i][3] = Integer.parseInt(equip);
						// Both ownership slots start at -1; equipment below does the same.
						game.ownedGests[i][1] = -1;
						game.ownedGests[i][0] = -1;
						// For example, attack 5 and grade 2 give attackLabel + "+5 " + gradeLabel
						// + "：2". The text is then wrapped to wrapWidth.
						String description = game.attackLabel+"+"+attack+" "+game.gradeLabel+"："+grade;
						game.gestDetails[i] = game.getConvertedStringArray(description, game.wrapWidth);
					}
				} else if(tag.name.equals("Equip")){
					int size = tag.children.size();
					game.equipTypeCount = size;
					game.equipNames = new String[size];
					game.equipStats = new int[size][4];
					game.ownedEquips = new int[size][2];
					game.equipDetails = new String[size][];
					for(int i = 0; i < size; i++){
						TagNode child = (TagNode)tag.children.elementAt(i);
						game.equipNames[i] = child.text;
						attack = attributeValue(child, "attack");
						String defend = attributeValue(child, "defend");
						String type = attributeValue(child, "type");
						String price = attributeValue(child, "price");
						String note = attributeValue(child, "note");
						game.equipStats[i][0] = Integer.parseInt(attack);
						game.equipStats[i][1] = Integer.parseInt(defend);
						game.equipStats[i][2] = Integer.parseInt(type);
						game.equipStats[i][3] = Integer.parseInt(price);
						game.ownedEquips[i][1] = -1;
						game.ownedEquips[i][0] = -1;
						// With note "Sword", attack 3, defend 1 and price 50, this gives "Sword",
						// then attackLabel with "+3", defenceLabel with "+1", and priceLabel with
						// "：50" and the unit character, before wrapping to wrapWidth.
						String detail = note+" "+game.attackLabel+"+"+attack+" "+game.defenceLabel+"+"+defend+" "+game.priceLabel+"："+price+"文";
						game.equipDetails[i] = game.getConvertedStringArray(detail, game.wrapWidth);
					}
				} else if(tag.name.equals("Book")){
					// 读取书籍数量并初始化数组
					int size = tag.children.size();
					game.bookTypeCount = size;
					game.bookNames = new String[size];
					game.bookNotes = new String[size][];
					game.ownedBooks = new int[size];
					
					// 读取每本书的信息
					for(int i = 0; i < size; i++){
						TagNode child = (TagNode)tag.children.elementAt(i);
						
						// 保存书籍名称
						game.bookNames[i] = child.text;
						
						// 读取书籍说明
						String bookNote = attributeValue(child, "note");
						game.bookNotes[i] = game.getConvertedStringArray(bookNote, game.wrapWidth);
						
						// Books keep a single ownership value each, starting at -1.
						game.ownedBooks[i] = -1;
					}
				} else if(tag.name.equals("Drug")){
					// 读取药品数量并初始化数组
					int drugNum = tag.children.size();
					game.drugTypeCount = drugNum;
					game.drugNames = new String[drugNum];
					game.drugStats = new int[drugNum][2];
					game.ownedDrugs = new int[drugNum][2];
					
					// 读取每个药品的信息
					for(int i = 0; i < drugNum; i++){
						TagNode child = (TagNode)tag.children.elementAt(i);
						
						// 保存药品名称
						game.drugNames[i] = child.text;
						
						// 读取药品价格
						String drugPrice = attributeValue(child, "price");
						game.drugStats[i][0] = Integer.parseInt(drugPrice);
						
						// 读取药品血量
						String drugBlood = attributeValue(child, "blood");
						game.drugStats[i][1] = Integer.parseInt(drugBlood);
						
						// Unlike gests and equipment, only slot 0 starts at -1; slot 1 starts at
						// 0.
						game.ownedDrugs[i][0] = -1;
						game.ownedDrugs[i][1] = 0;
					}
				} else if(tag.name.equals("Stone")) {
					int size = tag.children.size();
					game.stoneTypeCount = size;
					game.stoneNames = new String[size];
					game.stonePrices = new int[size];
					game.ownedStones = new int[size][2];
					for(int i = 0; i < size; i++){
						TagNode child = (TagNode)tag.children.elementAt(i);
						game.stoneNames[i] = child.text;
						String price = attributeValue(child, "price");
						game.stonePrices[i] = Integer.parseInt(price);
						game.ownedStones[i][0] = -1;
						// Stones follow the same pattern as drugs: -1 in slot 0 and 0 in slot 1.
						game.ownedStones[i][1] = 0;
					}
				} else if(tag.name.equals("OtherProp")){
					int size = tag.children.size();
					game.otherPropTypeCount = size;
					game.otherPropNames = new String[size];
					game.ownedOtherProps = new int[size];
					for(int i = 0; i < size; i++){
						TagNode child = (TagNode)tag.children.elementAt(i);
						game.otherPropNames[i] = child.text;
						game.ownedOtherProps[i] = -1;
					}
				} else if(tag.name.equals("ForgerEquip")){
					// Each entry is the position game.getLocation reports for the child's name in
					// equipNames, so the Equip section must appear earlier in the file.
					game.forgerEquipCount = tag.children.size();
					game.forgerEquips = new int[game.forgerEquipCount];
					for(int i=0;i<game.forgerEquipCount;i++){
						TagNode child = (TagNode)tag.children.elementAt(i);
						game.forgerEquips[i] = game.getLocation(game.equipNames, child.text);
					}
				}else if(tag.name.equals("StoreDrug")){
					// This matches names against drugNames, so the Drug section must come
					// earlier.
					game.storeDrugCount = tag.children.size();
					game.storeDrugs = new int[game.storeDrugCount];
					for(int i=0;i<game.storeDrugCount;i++){
						TagNode child = (TagNode)tag.children.elementAt(i);
						game.storeDrugs[i] = game.getLocation(game.drugNames, child.text);
					}
				}
				// Dropping the reference lets the finished tree be collected before the next node
				// is read.
				tag =null;
			}
		} catch(Exception e){
			e.printStackTrace();
			game.lastError = "managerResourceFile";
		}
	}
	
	/**
	 * Reads one stage file into a StageData. Variable and Task nodes must come before Scene nodes,
	 * because scene conditions and actions look up variable names and task indexes. Exceptions are
	 * only printed: no lastError is set, and the partly filled object is still returned.
	 */
	public StageData loadStage(String index){
		StageData mission = new StageData();
		try {
			stream = getClass().getResourceAsStream(game.missionPath+index+".txt");
			reader = new DataInputStream(stream);
			skipHeader();
			while(true){
				TagNode tag = readNode();
				if(tag == null) break;
				if(tag.name.equals("Variable")) {
					// Each child gives a variable name as its text and a starting value in
					// "value", so flags[i] and variables[i] describe the same variable.
					String[] value = attributeValues(tag, "value");
					mission.flags = parseBooleans(value);
					mission.variables = childTexts(tag);
				} else if(tag.name.equals("Role")){
					mission.roleNames = childTexts(tag);
					mission.names = attributeValues(tag,"cName");
					if(mission.roleNames != null){
						// The image arrays are only sized to match the role names; no images are
						// loaded here.
						mission.roleImages = new Image[mission.roleNames.length];
						mission.headerImages =  new Image[mission.roleNames.length];
					}
				} else if(tag.name.equals("Fighter")){
					mission.fighterNames = childTexts(tag);
					if(mission.fighterNames != null) mission.fighterImages= new Image[mission.fighterNames.length];
				} else if(tag.name.equals("Task")){
					int size = tag.children.size();
					mission.tasks = new TaskData[size];
					for(int i=0;i<size;i++){
						TagNode child = (TagNode) tag.children.elementAt(i);
						TaskData temp = new TaskData();
						temp.text = child.text;
						mission.tasks[i] = temp;
					}
				} else if(tag.name.equals("Scene")){
					// scenes must already exist in a new StageData, since scenes are appended here
					// and not allocated.
					Mission scene = buildScene(mission,tag);
					mission.scenes.addElement(scene);
				}
				tag = null;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return mission;
	}
	
	/**
	 * Turns "0" and "1" into booleans; any other string leaves the default false. Returns null for
	 * a null or empty array, and a null element throws.
	 */
	public boolean[] parseBooleans(String s[]){
		boolean[] result = null;
		if(s != null){
			int length = s.length;
			if(length>0){
				result = new boolean[length];
				for(int i=0;i<length;i++){
					if(s[i].equals("0")) result[i] = false;
					else if(s[i].equals("1")) result[i] = true;
				}
			}
		}
		return result;
	}
	
	// 获取节点列表属性
	public String[] attributeValues(TagNode node, String name){
		int size = node.children.size();
		if(size>0){
			String[] result = new String[size];
			for(int i=0;i<size;i++){
				TagNode child = (TagNode)node.children.elementAt(i);
				if(child.attributes != null){
					int length = child.attributes.length;
					for(int k=0;k<length;k++){
						if(child.attributes[k][0].equals(name)){
							result[i] = child.attributes[k][1];
						}
					}
				}
			}
			return result;
		}
		return null;
	}
	
	// 获取节点属性
	public String attributeValue(TagNode node, String name){
		String result = null;
		int length = node.attributes.length;
		for(int k=0;k<length;k++){
			if(node.attributes[k][0].equals(name)){
				result = node.attributes[k][1];
				if(result.equals("null")) result = null;
				break;
			}
		}
		return result;
	}
	
	// 获取节点列表内容
	public String[] childTexts(TagNode node){
		int size = node.children.size();
		if(size>0){
			String[] result = new String[size];
			for(int i=0;i<size;i++){
				TagNode child = (TagNode)node.children.elementAt(i);
				result[i] = child.text;
			}
			return result;
		}else{
			return null;
		}
	}
	
	/**
	 * Returns everything after the first space up to, but not including, the last character: "<ric
	 * x=3 y=4>" gives "x=3 y=4". A tag with no space gives "".
	 */
	public String extractValue(String line){
		String bname = "";
		int m = line.indexOf(' ');
		if(m >= 0){
			bname = line.substring(m+1,line.length()-1);
		}
		return bname;
	}
	
	/**
	 * Splits on single spaces and then on the first '=': "x=3 y=4" gives {{"x","3"},{"y","4"}}. A
	 * value may contain '=' but no space. Pairs must be separated by exactly one space, and every
	 * pair needs an '=', or substring throws. An empty string gives null, meaning no attributes.
	 */
	public String[][] parseAttributePairs(String line){
		String[][] result = null;
		if(!line.equals("")){
			int num = countChar(line, ' ');
			result = new String[num+1][2];
			int sx = 0;
			int ix = 0;
			// There is one more pair than there are spaces.
			for(int i=0;i<=num;i++){
				ix = line.indexOf(' ',sx);
				if(ix >= 0){
					String temp = line.substring(sx,ix);
					int index = temp.indexOf('=');
					result[i][0] = temp.substring(0,index);
					result[i][1] = temp.substring(index+1);
					sx = ix + 1;
				}else{
					String temp = line.substring(sx);
					int index = temp.indexOf('=');
					result[i][0] = temp.substring(0,index);
					result[i][1] = temp.substring(index+1);
					sx = ix + 1;
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds a Scene from its node: the "initial" and "role" attributes size the two event arrays,
	 * and each "E" child goes into the next free slot of the array matching its kind. The "RI"
	 * actor list must come before any "E" child, because actor references resolve through
	 * root.actors. Each count must equal the number of E children of that kind, or slots stay null
	 * or the index runs past the array.
	 */
	public Mission buildScene(StageData mission, TagNode node){
		Mission root = new Mission();
		root.playMap = attributeValue(node, "playMap");
		root.fightMap = attributeValue(node, "fightMap");
		int initialCount = Integer.parseInt(attributeValue(node, "initial"));
		int roleCount = Integer.parseInt(attributeValue(node, "role"));
		root.elements = new TextElement[initialCount];
		root.blocks = new Block[roleCount];
		int m = 0;
		int n = 0;
		int size = node.children.size();
		if(size > 0){
			for(int i=0;i<size;i++){
				TagNode tag = (TagNode) node.children.elementAt(i);
				if(tag.name.equals("RI")){
					root.actors = buildActors(tag);
				}else if(tag.name.equals("E")){
					Element temp = buildEvent(mission,tag,root);
					if(temp.kind==Element.KIND_INITIAL) {
						root.elements[m] = (TextElement) temp;
						m++;
					} else if(temp.kind==Element.KIND_ROLE){
						root.blocks[n] = (Block) temp;
						n++;
					}
				}
			}
		}
		return root;
	}
	
	/**
	 * The event type decides how the children are read, strictly by position. An "Initial" event
	 * has one child holding actions. A "Role" event has two condition lists and then an action
	 * list. Any other type returns null.
	 */
	public Element buildEvent(StageData mission,TagNode item,Mission group){
		String type = attributeValue(item, "type");
		if(type.equals("Initial")){
			TextElement root = new TextElement();
			root.lastScene = attributeValue(item, "lastScene");
			root.actions = buildActions(mission,(TagNode)(item.children.elementAt(0)),group);
			return root;
		}else if(type.equals("Role")){
			Block root = new Block();
			root.leadingTokens = buildRoleConditions(mission,(TagNode)(item.children.elementAt(0)),group);
			root.trailingTokens = buildRoleConditions(mission,(TagNode)(item.children.elementAt(1)),group);
			root.actions = buildActions(mission,(TagNode)(item.children.elementAt(2)),group);
			return root;
		}else{
			return null;
		}
	}
	
	/**
	 * Builds one condition token per child by tag name, and an unknown name leaves its slot null.
	 * "ric" finds an actor by name and tile position. "bc" stores the variable's position from
	 * game.getLocation together with its "value" attribute. "lc" and "wc" read rectangles; "wc"
	 * also reads a direction and a destination.
	 */
	public Token[] buildRoleConditions(StageData mission, TagNode node, Mission group){
		int num = node.children.size();
		Token[] result = new Token[num];
		for(int i=0;i<num;i++){
			TagNode tag = (TagNode) node.children.elementAt(i);
			if(tag.name.equals("rc")){
				StringToken temp = new StringToken();
				temp.roleName = tag.text;
				result[i] = temp;
			}else if(tag.name.equals("ric")){
				ByteToken temp = new ByteToken();
				String name = tag.text;
				String x = attributeValue(tag, "x");
				String y = attributeValue(tag, "y");
				// The index is used without a check, so the name and coordinates must match an
				// actor in the scene's RI list.
				int index = findActorIndex(group,name,Integer.parseInt(x),Integer.parseInt(y));
				temp.actor = group.actors[index];
				result[i] = temp;
			}else if(tag.name.equals("bc")){
				CharToken temp = new CharToken();
				String value = attributeValue(tag, "value");
				temp.flagValue = Integer.parseInt(value);
				temp.flagIndex = game.getLocation(mission.variables, tag.text);
				result[i] = temp;
			}else if(tag.name.equals("kc")){
				result[i] = new Marker();
			}else if(tag.name.equals("lc")){
				KeywordToken temp = new KeywordToken();
				temp.x = Integer.parseInt(attributeValue(tag, "x"));
				temp.y = Integer.parseInt(attributeValue(tag, "y"));
				temp.width = Integer.parseInt(attributeValue(tag, "w"));
				temp.height = Integer.parseInt(attributeValue(tag, "h"));
				result[i] = temp;
			}else if(tag.name.equals("wc")){
				Layout temp = new Layout();
				temp.areaX = Integer.parseInt(attributeValue(tag, "x"));
				temp.areaY = Integer.parseInt(attributeValue(tag, "y"));
				temp.areaWidth = Integer.parseInt(attributeValue(tag, "w"));
				temp.areaHeight = Integer.parseInt(attributeValue(tag, "h"));
				temp.direction = Integer.parseInt(attributeValue(tag, "dir"));
				temp.x = Integer.parseInt(attributeValue(tag, "xDest"));
				temp.y = Integer.parseInt(attributeValue(tag, "yDest"));
				result[i] = temp;
			}
		}
		return result;
	}
	
	/**
	 * Builds one Action per child by tag name, leaving null for unknown names. Text-bearing
	 * actions are wrapped to lineChars here. Actor references are resolved as in
	 * buildRoleConditions, and task actions index mission.tasks directly.
	 */
	public Action[] buildActions(StageData mission, TagNode node, Mission group){
		int num = node.children.size();
		Action[] result = new Action[num];
		for(int i=0;i<num;i++){
			TagNode tag = (TagNode) node.children.elementAt(i);
			if(tag.name.equals("tk")){
				TalkAction temp = new TalkAction();
				temp.speaker = attributeValue(tag, "cName");
				int length = tag.text.length();
				// mask is as long as the text: '2' for each parenthesis, '1' for
				// characters between a '(' and its ')', and '0' elsewhere. Every '(' needs a later
				// ')', because a missing one leaves e at -1 and setCharAt fails.
				StringBuffer mask = new StringBuffer(tag.text);
				int m =0;
				for(int t=0;t<length;t++){
					mask.setCharAt(t, '0');
				}
				int e;
				// For "ab(cd)e" the mask becomes "0021120". The loops below strip the parentheses
				// to give "abcde" and drop the '2's to give "00110", so text and mask stay the
				// same length and the 1s mark "cd".
				for(int t=0;t<length;t++){
					if(tag.text.charAt(t)=='('){
						int s=t;
						e=-1;
						for(m=t;m<length;m++){
							if(tag.text.charAt(m)==')'){
								e=m;
								break;
							}
						}
						mask.setCharAt(s, '2');
						for(m=s+1;m<e;m++) mask.setCharAt(m, '1');
						mask.setCharAt(e, '2');
					}
				}
				StringBuffer word = new StringBuffer(tag.text);
				// Deleting from the end keeps the indexes still to be visited valid as characters
				// are removed.
				for(int t=length-1;t>=0;t--){
					char temp2 = word.charAt(t);
					if((temp2 == '(') || (temp2 == ')')) word.deleteCharAt(t);
				}
				String strTalk = word.toString();
				temp.lines = game.getConvertedStringArray(strTalk, game.lineChars);
				for(int t=length-1;t>=0;t--) if(mask.charAt(t)=='2') mask.deleteCharAt(t);
				// The mask follows character positions in the unwrapped strTalk, not the wrapped
				// lines.
				temp.colors = game.getConvertedByteArray(mask.toString());
				result[i] = temp;
			}else if(tag.name.equals("tip")){
				Tile temp = new Tile();
				temp.entries = game.getConvertedStringArray(tag.text, game.lineChars);
				result[i] = temp;
			}else if(tag.name.equals("mv")){
				MoveAction temp = new MoveAction();
				temp.flagValue = Integer.parseInt(attributeValue(tag, "value"));
				// The tag text names a stage variable, looked up the same way as in the "bc"
				// condition.
				temp.flagIndex = game.getLocation(mission.variables, tag.text);
				result[i] = temp;
			}else if(tag.name.equals("aw")){
				AwardAction temp = new AwardAction();
				String dir = attributeValue(tag, "dir");
				String x = attributeValue(tag, "x");
				String y = attributeValue(tag, "y");
				temp.direction = Integer.parseInt(dir);
				temp.x = Integer.parseInt(x);
				temp.y = Integer.parseInt(y);
				result[i] = temp;
			}else if(tag.name.equals("ms")){
				MessageAction temp = new MessageAction();
				String x = attributeValue(tag, "x");
				String y = attributeValue(tag, "y");
				temp.x = Integer.parseInt(x);
				temp.y = Integer.parseInt(y);
				result[i] = temp;
			}else if(tag.name.equals("slp")){
				SleepAction temp = new SleepAction();
				// The whole tag text is parsed as the duration.
				temp.duration = Integer.parseInt(tag.text);
				result[i] = temp;
			}else if(tag.name.equals("ria")){
				ActionRef temp = new ActionRef();
				String name = tag.text;
				String x = attributeValue(tag, "x");
				String y = attributeValue(tag, "y");
				int index = findActorIndex(group,name,Integer.parseInt(x),Integer.parseInt(y));
				temp.actor = group.actors[index];
				result[i] = temp;
			}else if(tag.name.equals("rid")){
				Cell temp = new Cell();
				String name = tag.text;
				String x = attributeValue(tag, "x");
				String y = attributeValue(tag, "y");
				int index = findActorIndex(group,name,Integer.parseInt(x),Integer.parseInt(y));
				temp.actor = group.actors[index];
				result[i] = temp;
			}else if(tag.name.equals("finish")){
				result[i] = new FinishAction();
			}else if(tag.name.equals("res")){
				ResourceAction temp = new ResourceAction();
				String type = attributeValue(tag, "type");
				String number = attributeValue(tag, "number");
				temp.kind = type;
				temp.amount = Integer.parseInt(number);
				// The tag text is the resource name; "type" and "number" become kind and amount.
				temp.itemName = tag.text;
				result[i] = temp;
			}else if(tag.name.equals("fs")){
				FlagAction temp = new FlagAction();
				temp.background = attributeValue(tag, "type");
				temp.items = game.getConvertedStringArray(tag.text, game.lineChars);
				result[i] = temp;
			}else if(tag.name.equals("fight")){
				FightAction temp = new FightAction();
				int size = tag.children.size();
				temp.units = new String[size];
				// Each child of a fight tag names one unit.
				for(int m=0;m<size;m++){
					TagNode t = (TagNode) tag.children.elementAt(m);
					temp.units[m] = t.text;
				}
				result[i] = temp;
			}else if(tag.name.equals("switch")){
				SwitchAction temp = new SwitchAction();
				temp.name = tag.text;
				result[i] = temp;
			}else if(tag.name.equals("task")){
				TaskAction temp = new TaskAction();
				int index = Integer.parseInt(attributeValue(tag, "index"));
				int type = Integer.parseInt(attributeValue(tag, "type"));
				// Indexes the stage's task list, which exists only if the Task node appeared
				// earlier in the file.
				temp.target = mission.tasks[index];
				temp.choice = type;
				result[i] = temp;
			}else if(tag.name.equals("select")){
				SelectAction temp = new SelectAction();
				temp.shopType = attributeValue(tag, "type");
				temp.extraLabel = tag.text;
				result[i] = temp;
			}else if(tag.name.equals("ia")){
				ItemCheckAction temp = new ItemCheckAction();
				String name = tag.text;
				String x = attributeValue(tag, "x");
				String y = attributeValue(tag, "y");
				int index = findActorIndex(group,name,Integer.parseInt(x),Integer.parseInt(y));
				temp.actor = group.actors[index];
				result[i] = temp;
			}else if(tag.name.equals("id")){
				IdCheckAction temp = new IdCheckAction();
				String name = tag.text;
				String x = attributeValue(tag, "x");
				String y = attributeValue(tag, "y");
				int index = findActorIndex(group,name,Integer.parseInt(x),Integer.parseInt(y));
				temp.actor = group.actors[index];
				result[i] = temp;
			}else if(tag.name.equals("mi")){
				ItemAction temp = new ItemAction();
				temp.operation = attributeValue(tag, "type");
				temp.amount = Integer.parseInt(attributeValue(tag, "value"));
				result[i] = temp;
			}
		}
		return result;
	}
	
	/**
	 * Linear search that returns the first actor with the same name and coordinates, or -1. Actors
	 * with the same name and position cannot be told apart, so the earlier one is always returned.
	 */
	public int findActorIndex(Mission group,String name,int x,int y){
		int index = -1;
		int length = group.actors.length;
		for(int i=0;i<length;i++){
			Actor a = group.actors[i];
			if(a.name.equals(name) && a.x == x && a.y == y){
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Each RI child is one actor, with its name as text and required "x", "y" and "dir"
	 * attributes.
	 */
	public Actor[] buildActors(TagNode node){
		int num = node.children.size();
		Actor[] result = new Actor[num];
		for(int i=0;i<num;i++){
			TagNode tag = (TagNode) node.children.elementAt(i);
			String xText = attributeValue(tag, "x");
			String yText = attributeValue(tag, "y");
			String dirText = attributeValue(tag, "dir");
			int x = Integer.parseInt(xText);
			int y = Integer.parseInt(yText);
			int dir = Integer.parseInt(dirText);
			result[i] = new Actor(tag.text,x,y,dir);
		}
		return result;
	}
		
	// 读取树形节点
	public TagNode readNode(){
		TagNode root = null;
		TagNode tag;
		try {
			int kind = TAG_NONE;
			String tname;
			String line;
			String[][] attribute;
			while(true){
				readLine();
				if(buffer[0] == '$') {
					reader.close();
					reader = null;
					stream = null;
					System.gc();
					break;
				}
				if(buffer[0] == '<'){
					// Bytes after the last '>' are not decoded, and a line whose only '>' is at
					// index 0 is ignored.
					int m = lastIndexOfChar('>', lineLength-1);
					if(m > 0){
						line = new String(buffer,0,m+1,"UTF-8");
						kind = tagKind(line);
						if(kind == TAG_OPEN){
							tname = tagName(line);
							attribute = parseAttributePairs(extractValue(line));
							if(root == null){
								root = new TagNode(tname,attribute);
							}else{
								tag = new TagNode(tname,attribute);
								tag.parent = root;
								root.children.addElement(tag);
								root = tag;
							}
						}else if(kind == TAG_CLOSE){
							// Close tags are not matched by name; any close tag climbs one level.
							if(root.parent != null){
								root = root.parent;
							}else{
								break;
							}
						}else if(kind == TAG_EMPTY){
							tag = readSingleNode(line);
							// When root is null, parent is set to null here as well.
							tag.parent = root;
							if(root != null){	// 有父节点时作为子节点加入
								root.children.addElement(tag);
							}else{	// 文本节点作为叶节点，只存在单个文本的叶节点
								root = tag;
								break;
							}
						}
					}
				}
			}
			return root;
		} catch (Exception e) {
			e.printStackTrace();
			game.lastError = "managerMissionFile";
			return null;
		}	
	}
	
	/**
	 * For "<rc x=1>Hero</rc>" this gives name "rc", attributes {{"x","1"}} and text "Hero": the
	 * text is everything between the first '>' and the last '<'.
	 */
	public TagNode readSingleNode(String line){
		String temp = firstTag(line);
		String tname = tagName(temp);
		String[][] attribute = parseAttributePairs(extractValue(temp));
		TagNode tag = new TagNode(tname,attribute);
		tag.text = innerText(line);
		return tag;
	}
	
	/**
	 * Counts brackets: one '<' and one '>' make an open tag, or a close tag when the second
	 * character is '/'; two of each make a one-line element. Element text that contains '<' or '>'
	 * changes the counts, so readNode skips that line as TAG_NONE.
	 */
	public int tagKind(String line){
		int t=TAG_NONE;
		int num1 = countChar(line, '<');
		int num2 = countChar(line, '>');
		if(num1 == num2){
			if(num1 == 1){
				if(line.charAt(1) == '/')t=TAG_CLOSE;
				else t=TAG_OPEN;
			}else if(num1 == 2){
				t=TAG_EMPTY;
			}
		}
		return t;
	}
	
	/**
	 * Returns the text up to and including the first '>': "<tk cName=A>hi</tk>" gives "<tk
	 * cName=A>".
	 */
	public String firstTag(String line){
		 return line.substring(0,line.indexOf('>')+1);
	}
	
	/**
	 * Returns the text from the last '<' to the end: "<tk>hi</tk>" gives "</tk>".
	 */
	public String closingTag(String line){
		 return line.substring(line.lastIndexOf('<'),line.length());
	}
	
	public String innerText(String line){
		return line.substring(line.indexOf('>')+1, line.lastIndexOf('<'));
	}
	
	// 获取节点名称
	public String tagName(String line){
		int m = line.indexOf(' ');
		if(m >= 0) return line.substring(1,m);
		else return line.substring(1,line.length()-1);
	}
	
	// 获取闭合标签名称
	public String closingTagName(String line){
		return line.substring(2,line.length()-1);
	}
	
	/**
	 * Reads TotalRoles.txt. Each Role child gives a name, its cName, and five shorts in the order
	 * stand, w, h, xOffset, yOffset. Only the outer roleFrames array is created here, so its rows
	 * stay null. Short.parseShort throws on a missing attribute or a value outside -32768..32767.
	 */
	public void loadTotalRoles(){
		System.gc();
		stream = getClass().getResourceAsStream(game.otherPath+"TotalRoles.txt");
		reader = new DataInputStream(stream);
		skipHeader();
		try {
			while(true){
				TagNode tag = readNode();
				if(tag == null) break;
				if(tag.name.equals("Role")){
					int totalRole = tag.children.size();
					game.roleTable = new String[totalRole][2];
					game.roleStats = new short[totalRole][5];
					game.roleFrames = new short[totalRole][][][];

					for(int i=0;i<totalRole;i++){
						TagNode child = (TagNode) tag.children.elementAt(i);
						game.roleTable[i][0] = child.text;
						game.roleTable[i][1] = attributeValue(child,"cName");
						String v1 = attributeValue(child,"stand");
						String v2 = attributeValue(child,"w");
						String v3 = attributeValue(child,"h");
						String v4 = attributeValue(child,"xOffset");
						String v5 = attributeValue(child,"yOffset");
						game.roleStats[i][0] = Short.parseShort(v1);
						game.roleStats[i][1] = Short.parseShort(v2);
						game.roleStats[i][2] = Short.parseShort(v3);
						game.roleStats[i][3] = Short.parseShort(v4);
						game.roleStats[i][4] = Short.parseShort(v5);
					}
				}else if(tag.name.equals("Player")){
					game.playerRoleName = tag.text;
				}
			}
		} catch (Exception e) {
			game.lastError = "managerTotalRolesFile";
			e.printStackTrace();
		}
	}
	
	public void loadTotalFighters(){
		System.gc();
		stream = getClass().getResourceAsStream(game.otherPath+"TotalFighters.txt");
		reader = new DataInputStream(stream);
		skipHeader();
		try {
			while(true){
				TagNode tag = readNode();
				if(tag == null) break;
				// Each Fight child gives a name and ten shorts in the order w, h, xOffset,
				// yOffset, d, at, df, mb, exp, money.
				if(tag.name.equals("Fight")){
					int totalFighter = tag.children.size();
					game.fightNames = new String[totalFighter];
					game.fightStats = new short[totalFighter][10];
					game.fighterFrames = new short[totalFighter][][][];
					for(int i=0;i<totalFighter;i++){
						TagNode child = (TagNode) tag.children.elementAt(i);
						game.fightNames[i] = child.text;
						String v1 = attributeValue(child,"w");
						String v2 = attributeValue(child,"h");
						String v3 = attributeValue(child,"xOffset");
						String v4 = attributeValue(child,"yOffset");
						String v5 = attributeValue(child,"d");
						String v6 = attributeValue(child,"at");
						String v7 = attributeValue(child,"df");
						String v8 = attributeValue(child,"mb");
						String v9 = attributeValue(child,"exp");
						String v10 = attributeValue(child,"money");
						game.fightStats[i][0] = Short.parseShort(v1);
						game.fightStats[i][1] = Short.parseShort(v2);
						game.fightStats[i][2] = Short.parseShort(v3);
						game.fightStats[i][3] = Short.parseShort(v4);
						game.fightStats[i][4] = Short.parseShort(v5);
						game.fightStats[i][5] = Short.parseShort(v6);
						game.fightStats[i][6] = Short.parseShort(v7);
						game.fightStats[i][7] = Short.parseShort(v8);
						game.fightStats[i][8] = Short.parseShort(v9);
						game.fightStats[i][9] = Short.parseShort(v10);
					}
				}
			}
		} catch (Exception e) {
			game.lastError = "managerTotalFightersFile";
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads FragmentNames.txt. FragmentNumber must come before FragmentNames because it sizes the
	 * array. Names are read one per line and decoded with the platform default charset.
	 */
	public void loadFragmentNames(){
		System.gc();
		stream = getClass().getResourceAsStream(game.barrierPath+"FragmentNames.txt");
		reader = new DataInputStream(stream);
		skipHeader();
		try {
			while(true) {
				readLine();
				if(buffer[0] == '$') {
					reader.close();
					reader = null;
					stream = null;
					System.gc();
					break;
				}
				else if(buffer[0] == '['){
					int t1 = indexOfChar('[',0);
					int t2 = indexOfChar(']',0);
					String section = new String(buffer,1,t2-1-t1,"UTF-8");
					if(section.equals("FragmentNumber")) {
						readLine();
						game.fragmentNumber = parseDigits(0,lineLength-1);
						game.fragmentNames = new String[game.fragmentNumber];
					} else if(section.equals("FragmentNames")) {
						for(int i=0;i<game.fragmentNumber;i++){
							readLine();
							// An empty line stops the list early, leaving the remaining slots
							// null.
							if(pos == 0) break;
							game.fragmentNames[i] = new String(buffer,0,lineLength);
						}
					}
				}
			}
		} catch (Exception e){
			game.lastError = "managerFragmentNamesFile";
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads BarrierNames.txt. BarrierNumber sizes every per-barrier array that loadBarrierData
	 * fills later, so it must come before the BarrierNames section and this method must run before
	 * loadBarrierData.
	 */
	public void loadBarrierNames(){
		System.gc();
		stream = getClass().getResourceAsStream(game.barrierPath+"BarrierNames.txt");
		reader = new DataInputStream(stream);
		skipHeader();
		try{
			while(true) {
				readLine();
				if(buffer[0] == '$') {
					reader.close();
					reader = null;
					stream = null;
					System.gc();
					break;
				}
				else if(buffer[0] == '['){
					int t1 = indexOfChar('[',0);
					int t2 = indexOfChar(']',0);
					String section = new String(buffer,1,t2-1-t1,"UTF-8");
					if(section.equals("BarrierNumber")){
						readLine();
						game.barrierNumber = parseDigits(0,lineLength-1);
						game.barrierLabels = new String[game.barrierNumber];
						game.barrierInfo = new short[game.barrierNumber][5];
						game.barrierFragmentNames = new String[game.barrierNumber][];
						game.barrierOuterRects = new short[game.barrierNumber][][];
						game.barrierInnerRects = new short[game.barrierNumber][][];
						game.barrierFragmentIds = new short[game.barrierNumber][];
					}else if(section.equals("BarrierNames")){
						for(int i=0;i<game.barrierNumber;i++){
							readLine();
							// An empty line ends the list early, as in loadFragmentNames.
							if(pos == 0) break;
							game.barrierLabels[i] = new String(buffer,0,lineLength);
						}
					}
				}
			}
		}catch(Exception e){
			game.lastError = "managerBarrierNamesFile";
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads barriers.b, a binary file without a text header, as big-endian shorts. Each record has
	 * five header shorts, then c fragment indexes, then d outer and e inner rectangles of four
	 * shorts each, where c, d and e are header values three to five. A record takes 2*(5+c+4d+4e)
	 * bytes, so c=2, d=1, e=0 uses 22 bytes. loadBarrierNames and loadFragmentNames must run
	 * first.
	 */
	public void loadBarrierData(){
		System.gc();
		stream = getClass().getResourceAsStream(game.barrierPath+"barriers.b");
		reader = new DataInputStream(stream);
		try {
			for(int i=0;i<game.barrierNumber;i++){
				short a = reader.readShort();
				short b = reader.readShort();
				short c = reader.readShort();
				short d = reader.readShort();
				short e = reader.readShort();
				game.barrierInfo[i][0] = a;
				game.barrierInfo[i][1] = b;
				game.barrierInfo[i][2] = c;
				game.barrierInfo[i][3] = d;
				game.barrierInfo[i][4] = e;
				game.barrierFragmentNames[i] = new String[c];
				game.barrierFragmentIds[i] = new short[c];
				game.barrierOuterRects[i] = new short[d][4];
				game.barrierInnerRects[i] = new short[e][4];
				for(int j=0;j<c;j++){
					short temp = reader.readShort();
					// The stored value is the fragment's name from fragmentNames, not its index.
					game.barrierFragmentNames[i][j] = game.fragmentNames[temp];
				}
				for(int j=0;j<d;j++){
					game.barrierOuterRects[i][j][0] = reader.readShort();
					game.barrierOuterRects[i][j][1] = reader.readShort();
					game.barrierOuterRects[i][j][2] = reader.readShort();
					game.barrierOuterRects[i][j][3] = reader.readShort();
				}
				for(int j=0;j<e;j++){
					game.barrierInnerRects[i][j][0] = reader.readShort();
					game.barrierInnerRects[i][j][1] = reader.readShort();
					game.barrierInnerRects[i][j][2] = reader.readShort();
					game.barrierInnerRects[i][j][3] = reader.readShort();
				}
			}
			// Unlike the text loaders, the stream is closed after the counted records, without
			// looking for '$'.
			reader.close();
			reader = null;
			stream = null;
			System.gc();
		}catch(Exception e){
			game.lastError = "managerBarrierFile";
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a map file from mPath. MapTileWidth and MapTileHeight must come before MapTilesValue,
	 * which reads that many rows of that many comma-separated numbers. bitGrid, fragmentTable,
	 * barrierNames and locations are written by index, so GameScreen must size them for the
	 * largest map.
	 */
	public void loadMap(String index){
		System.gc();
		stream = getClass().getResourceAsStream(game.mPath+index+".m");
		reader = new DataInputStream(stream);
		skipHeader();
		try {
			while(true) {
				readLine();
				if(buffer[0] == '$') {
					reader.close();
					reader = null;
					stream = null;
					System.gc();
					break;
				}
				else if(buffer[0] == '['){
					int t1 = indexOfChar('[',0);
					int t2 = indexOfChar(']',0);
					String section = new String(buffer,1,t2-1-t1,"UTF-8");
					if(section.equals("GroundImageName")) {
						readLine();
						String temp = new String(buffer,0,lineLength);
						// Backslash separators become '/' for the image path.
						game.currentMapName = temp.replace('\\','/');
					} else if(section.equals("MapTileWidth")){
						readLine();
						game.mapCols = parseDigits(0,lineLength-1);
					} else if(section.equals("MapTileHeight")){
						readLine();
						game.mapRows = parseDigits(0,lineLength-1);
					} else if(section.equals("DeadIndex")){
						// The count is read from "{n}" on the header line, and the values are on
						// the next line, comma-separated. For example, {3} followed by "12,7,40"
						// gives {12, 7, 40}. A count of 0 sets deadTileTypes to null and does not read
						// a value line.
						int t = indexOfChar('{',0);
						int e = indexOfChar('}',0);
						int num = parseDigits(t+1,e-1);
						if(num > 0){
							game.deadTileTypes = new int[num];
							readLine();
							t = 0;
							e = 0;
							int temp;
							for(int i=0;i<num;i++){
								// Each value except the last ends at the next comma; the last one
								// runs to the end of the line.
								if(i != num-1){
									e = indexOfChar(',',t);
									temp = parseDigits(t,e-1);
									t = e+1;
								}else{
									e = lineLength;
									temp = parseDigits(t,e-1);
								}
								game.deadTileTypes[i] = temp;
							}
						}else{
							game.deadTileTypes = null;
						}
					} else if(section.equals("MapTilesValue")){
						int cols = game.mapCols;
						int rows = game.mapRows;
						// With cols 3, the row "4,0,12" gives 4, 0 and 12, and t moves past each
						// comma to the start of the next value.
						for(int i=0;i<rows;i++){
							readLine();
							int t = 0;
							int e = 0;
							int temp = 0;
							for(int j=0;j<cols;j++){
								if(j != cols-1){
									e = indexOfChar(',',t);
									temp = parseDigits(t,e-1);
									t = e+1;
								}else{
									e = lineLength;
									temp = parseDigits(t,e-1);
								}
								// Values are cast to byte, so anything above 127 is stored as a
								// negative number.
								game.bitGrid[i][j] = (byte) temp;
							}
						}
					} else if(section.equals("FragmentImageNames")){
						int t = indexOfChar('{',0);
						int e = indexOfChar('}',0);
						game.fragmentCount = parseDigits(t+1,e-1);
						for(int i=0;i<game.fragmentCount;i++){
							readLine();
							String name = new String(buffer,0,lineLength);
							t = indexOfChar('(',0);
							e = indexOfChar(')',0);
							// The line "tree(3)" stores "tree" and "3": the text before '(' and
							// the text between the parentheses.
							game.fragmentTable[i][0] = name.substring(0,t);
							game.fragmentTable[i][1] = name.substring(t+1,e);
						}
					} else if(section.equals("Barrier")){
						int t = indexOfChar('{',0);
						int e = indexOfChar('}',0);
						game.barrierCount = parseDigits(t+1,e-1);
						for(int i=0;i<game.barrierCount;i++){
							readLine();
							// An empty line stops reading early, while barrierCount keeps the
							// count from the header.
							if(pos == 0) break;
							game.barrierNames[i] = new String(buffer,0,lineLength);
						}
					} else if(section.equals("Location")){
						int t = indexOfChar('{',0);
						int e = indexOfChar('}',0);
						game.mapPositionCount = parseDigits(t+1,e-1);
						// Each line holds four comma-separated integers; "2,5,40,-8" is stored as
						// {2,5,40,-8}, since parseDigits accepts a leading '-'.
						for(int i=0;i<game.mapPositionCount;i++){
							readLine();
							if(pos ==0) break;
							int m=0;
							t = 0;
							e = indexOfChar(',',t);
							m = parseDigits(t,e-1);
							t = e+1;
							e = indexOfChar(',',t);
							int n = parseDigits(t,e-1);
							t = e+1;
							e = indexOfChar(',',t);
							int X = parseDigits(t,e-1);
							t = e+1;
							int Y = parseDigits(t,lineLength-1);
							game.locations[i][0] = (short) m;
							game.locations[i][1] = (short) n;
							game.locations[i][2] = (short) X;
							game.locations[i][3] = (short) Y;
						}
					}
				}
			}
		} catch (Exception e) {
			game.lastError = "managerMapFile";
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the same map format into the fighter fields, using only the tile size, tile, Barrier
	 * and Location sections. Its arrays are likewise written by index, so GameScreen must allocate
	 * them first.
	 */
	public void loadFighterMap(String index){
		System.gc();
		stream = getClass().getResourceAsStream(game.mPath+index+".m");
		reader = new DataInputStream(stream);
		skipHeader();
		try{
			while(true) {
				readLine();
				if(buffer[0] == '$') {
					reader.close();
					reader = null;
					stream = null;
					System.gc();
					break;
				}
				else if(buffer[0] == '['){
					int t1 = indexOfChar('[',0);
					int t2 = indexOfChar(']',0);
					String section = new String(buffer,1,t2-1-t1,"UTF-8");
					if(section.equals("MapTileWidth")){
						readLine();
						game.fighterMapCols = parseDigits(0,lineLength-1);
					} else if(section.equals("MapTileHeight")){
						readLine();
						game.fighterMapRows = parseDigits(0,lineLength-1);
					} else if(section.equals("MapTilesValue")){
						int cols = game.fighterMapCols;
						int rows = game.fighterMapRows;
						for(int i=0;i<rows;i++){
							readLine();
							int t = 0;
							int e = 0;
							int temp = 0;
							for(int j=0;j<cols;j++){
								if(j != cols-1){
									e = indexOfChar(',',t);
									temp = parseDigits(t,e-1);
									t = e+1;
								}else{
									e = lineLength;
									temp = parseDigits(t,e-1);
								}
								game.groundMap[i][j] = (byte) temp;
							}
						}
					} else if(section.equals("Barrier")){
						int t = indexOfChar('{',0);
						int e = indexOfChar('}',0);
						game.fighterBarrierCount = parseDigits(t+1,e-1);
						for(int i=0;i<game.fighterBarrierCount;i++){
							readLine();
							// An empty line ends the name list early.
							if(pos == 0) break;
							game.fighterBarrierNames[i] = new String(buffer,0,lineLength);
						}
					} else if(section.equals("Location")){
						int t = indexOfChar('{',0);
						int e = indexOfChar('}',0);
						game.fighterLocationCount = parseDigits(t+1,e-1);
						for(int i=0;i<game.fighterLocationCount;i++){
							readLine();
							if(pos ==0) break;
							int m=0;
							t = 0;
							e = indexOfChar(',',t);
							m = parseDigits(t,e-1);
							t = e+1;
							e = indexOfChar(',',t);
							int n = parseDigits(t,e-1);
							t = e+1;
							e = indexOfChar(',',t);
							int X = parseDigits(t,e-1);
							t = e+1;
							int Y = parseDigits(t,lineLength-1);
							game.fighterLocations[i][0] = (short) m;
							game.fighterLocations[i][1] = (short) n;
							game.fighterLocations[i][2] = (short) X;
							game.fighterLocations[i][3] = (short) Y;
						}
					}
				}
			}
		} catch (Exception e) {
			game.lastError = "managerFighterMapFile";
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads an animation file. A TotalNumber section sizes the outer array, and every other
	 * section, whatever its name, fills the next entry in file order from its "{k}" frame lines.
	 * Each frame line holds one or more "(…)" groups of seven comma-separated integers, stored as
	 * short[7]. On an exception the partly built array is returned.
	 */
	public short[][][][] loadFrames(String index){
		System.gc();
		short[][][][] frames = null;
		int number=0;
		int k=0;
		int m=0;
		int t=0;
		int e=0;
		stream = getClass().getResourceAsStream(game.otherPath+index+".txt");
		reader = new DataInputStream(stream);
		skipHeader();
		try {
			while(true) {
				readLine();
				if(buffer[0] == '$') {
					reader.close();
					reader = null;
					stream = null;
					System.gc();
					// Returns from inside the loop as soon as the '$' line is read.
					return frames;
				}
				else if(buffer[0] == '['){
					int t1 = indexOfChar('[',0);
					int t2 = indexOfChar(']',0);
					String section = new String(buffer,1,t2-1-t1,"UTF-8");
					if(section.equals("TotalNumber")) {
						t = indexOfChar('{',0);
						e = indexOfChar('}',0);
						number = parseDigits(t+1,e-1);
						frames = new short[number][][][];
					} else{
						t = indexOfChar('{',0);
						e = indexOfChar('}',0);
						k = parseDigits(t+1, e-1);
						// TotalNumber must come first, because frames is null until it is read,
						// and there must be no more sections than its count.
						frames[m] = new short[k][][];
						for(int i=0;i<k;i++){
							readLine();
							// An empty line ends this section's frames early, leaving the later
							// rows null.
							if(pos ==0) break;
							t=0;
							e=0;
							// Counts '(' across the whole line, giving one part per group:
							// "(1,2,3,4,5,6,7)(8,9,10,11,12,13,14)" gives 2.
							int length = countCharFrom('(',t);
							frames[m][i] = new short[length][7];
							for(int j=0;j<length;j++){
								int s = indexOfChar('(',t);
								e = indexOfChar(')',t);
								String rect = new String(buffer,s+1,e-1-s,"UTF-8");
								int a=0;
								int b=0;
								int c=0;
								int d=0;
								int A=0;
								int B=0;
								int C=0;
								int D=0;
								// a stays 0, so the first number starts at the beginning of the
								// group, and the seventh runs to the group's end.
								int index0 = rect.indexOf(',',a);
								b = Integer.parseInt(rect.substring(a,index0));
								int index1 = rect.indexOf(',',index0+1);
								c = Integer.parseInt(rect.substring(index0+1,index1));
								int index2 = rect.indexOf(',',index1+1);
								d = Integer.parseInt(rect.substring(index1+1,index2));
								int index3 = rect.indexOf(',',index2+1);
								A = Integer.parseInt(rect.substring(index2+1,index3));
								int index4 = rect.indexOf(',',index3+1);
								B = Integer.parseInt(rect.substring(index3+1,index4));
								int index5 = rect.indexOf(',',index4+1);
								C = Integer.parseInt(rect.substring(index4+1,index5));
								D = Integer.parseInt(rect.substring(index5+1,rect.length()));
								frames[m][i][j][0] = (short) b;
								frames[m][i][j][1] = (short) c;
								frames[m][i][j][2] = (short) d;
								frames[m][i][j][3] = (short) A;
								frames[m][i][j][4] = (short) B;
								frames[m][i][j][5] = (short) C;
								frames[m][i][j][6] = (short) D;
								// The next search starts after this group's ')'.
								t = e+1;
							}
						}
						m++;
					}
				}
			}
		} catch (Exception e2) {
			game.lastError = "managerFrameFile";
			e2.printStackTrace();
		}
		return frames;
	}
	
	/**
	 * Discards bytes up to and including the first '#', then two more bytes, so the first readLine
	 * starts on the following line when lines end in the two-byte CR form that readLine expects.
	 */
	public void skipHeader(){
		try{
			while((char)reader.read() != '#');
			reader.read();
			reader.read();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores bytes until a CR, which is dropped together with the byte after it, or until a '$',
	 * which is kept and also ends the line. Bytes are stored raw, so multi-byte UTF-8 characters
	 * are decoded later by the String constructors. Errors set lastError to "readLine".
	 */
	public void readLine(){
		try{
			pos = 0;
			int len = buffer.length;
			for(int i=0;i<len;i++){
				buffer[i] = 0;
			}
			while(true) {
				int next = reader.read();
				char c = (char) next;
				if(c == '$') {
					buffer[pos] = (byte) next;
					pos++;
					break;
				}else if(c == '\r'){
					reader.read();
					break;
				}
				buffer[pos] = (byte) next;
				pos++;
			}
			lineLength = pos;
		} catch (Exception e) {
			game.lastError = "readLine";
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts only within the current line, unlike indexOfChar.
	 */
	public int countCharFrom(char cc, int start){
		int num = 0;
		int len = lineLength;
		for(int i=start;i<len;i++){
			if(buffer[i] == cc) num++;
		}
		return num;
	}
	
	/**
	 * Scans the whole buffer rather than stopping at lineLength, and returns -1 when the character
	 * is absent.
	 */
	public int indexOfChar(char cc,int start){
		int len = buffer.length;
		for(int i=start;i<len;i++){
			if(buffer[i] == cc) return i;
		}
		return -1;
	}
	
	/**
	 * Scans backward from start down to index 0.
	 */
	public int lastIndexOfChar(char cc,int start){
		for(int i=start;i>=0;i--){
			if(buffer[i] == cc) return i;
		}
		return -1;
	}
	
	/**
	 * Parses the inclusive range as ASCII decimal, weighting each digit by ten to the power of its
	 * distance from end: "123" over 0..2 gives 100+20+3. A leading '-' is skipped and the sum is
	 * negated. Bytes are not checked, so a non-digit still adds its byte minus 48, and a range
	 * with end below start gives 0.
	 */
	public int parseDigits(int start,int end){
		int value = 0;
		if(buffer[start] == '-') {
			int len = end + 1;
			for(int i=start+1;i<len;i++){
				value += scaleByPowerOfTen(buffer[i] - 48,end-i);
			}
			value = -value;
		}else{
			int len = end + 1;
			for(int i=start;i<len;i++){
				value += scaleByPowerOfTen(buffer[i] - 48,end-i);
			}
		}
		return value;
	}
	
	/**
	 * Multiplies v by ten p times; a p of zero or less returns v unchanged.
	 */
	public int scaleByPowerOfTen(int v,int p){
		int temp = v;
		for(int i=0;i<p;i++) temp *= 10;
		return temp;
	}
	
	/**
	 * Parses from pos up to the next comma and moves pos two bytes past it, which fits ", "
	 * separators. With no comma left it returns 0 and leaves pos where it was. The result is cast
	 * to byte.
	 */
	public byte nextByte() {
		byte b = 0;
		try {
			int e = indexOfChar(',',pos);
			if(e == -1) {
				b = (byte) parseDigits(pos,pos-1);
			}else{
				b = (byte) parseDigits(pos,e-1);
				pos = e+2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			game.lastError = "getNextByte error";
		}
		return b;
	}
	
	/**
	 * Works like nextByte but keeps the full int value.
	 */
	public int nextInteger() {
		int result = 0;
		try {
			int e = indexOfChar(',',pos);
			if(e == -1){
				result = parseDigits(pos,pos-1);
			}else{
				result = parseDigits(pos,e-1);
				pos = e+2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			game.lastError = "getNextInteger error";
		}
		return result;
	}
	
	/**
	 * Compares bytes to chars directly, so it matches only single-byte text.
	 */
	public boolean matchesAt(int start, int len, String s){
		for(int i=0;i<len;i++){
			if(buffer[start+i] != s.charAt(i)) return false;
		}
		return true;
	}
	
	/**
	 * A null string gives -1 instead of 0.
	 */
	public int countChar(String line,char c){
		int num = 0;
		if(line != null){
			int length = line.length();
			for(int i=0;i<length;i++){
				if(line.charAt(i) == c) num++;
			}
		}else{
			num = -1;
		}
		return num;
	}
}
