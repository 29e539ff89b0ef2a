/*
 * Static game state lives in one canvas class, and the menu, panel, score and targeting code below
 * all read and change it in place. m_menuAction turns a menu command into changes to the flag
 * array b_for, the byte array aLastKeySequence and the page tables, then moves to another page
 * through enterPage or setScreen. It often calls itself to chain one command into another, as 21
 * and 17 do into 28. showPanels and hidePanels load and free the same image slots under the same
 * mode test. paintHighScores draws either a stats panel or a score list that scrolls, and
 * updateTarget picks an on-screen NPC and sets the reach and facing state, using isTargetReachable
 * to test the possible actions.
 */
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class Game extends GameCanvas implements Runnable {

	public static TileMap mainScene = null;

	public static int cam_x = 0;

	public static int cam_y = 0;

	public static boolean b_enableSounds = false;

	/**
	 * Numbered flags shared by every method here; for example, index 2 asks paintHighScores to
	 * redraw and index 17 is cleared by command 26 and tested by command 27.
	 */
	public static boolean[] b_for = new boolean[28];

	public static Player pPlayer = null;

	/**
	 * aSoundDelayTime and aSoundOffset are parallel tables and are indexed the same way.
	 */
	public static final short aSoundDelayTime[] = {
		0, 0, 434, 0, 434, 0, 434
	};

	public static final short aSoundOffset[] = {
		0, 0, 127, 0, 127, 0, 127
	};

	public static final short aSoundDurationTime[];

	public static final short aSoundId[];

	public static final byte aSound[];

	public static int i_numMessages;

	public static int i_curMessage;

	public static int keyState;

	public static int nSpaceOfLines;

	public static short i_numEnemiesTheDelete;

	public static Actor actorCurrent;

	public static Actor actorButtonDown;

	public static boolean[] b_canUse;

	public static short[] aShortValues;

	public static short[] aShortCounts;

	private static byte i_byte1;

	public static byte i_byte2;

	/**
	 * Byte settings and progress values indexed by position. Indices 0 and 1 hold 0/1 toggles, and
	 * syncRecords is called after most changes to it.
	 */
	public static final byte aLastKeySequence[];

	public static int[] aID;

	public static boolean b_exit;

	public static boolean b_refreshIGf;

	public static int i_gameState;

	public static byte i_gameMode;

	public static byte i_byte4;

	public static short i_NPCAwake;

	public static Random rand;

	public static int i_auxCounter;

	public static short nNPCJumpStopTheEnter;

	public static int pauseMusic;

	public static int i_HP;

	public static final short aShortTable[];

	public static Image[] aImage;

	public static byte aByteList[];

	public static short aShortList[];

	public static short i_curItem;

	public static byte nActorNPCTheEnter;

	private static int i_localCounter;

	public static Sprite sMenuCursor;

	public static Actor[] actorList;

	public static byte button_count;

	public static Actor actorItemMap;

	public static Actor actorPanel;

	public static byte i_byte5;

	public static int i_NPCPos;

	public static short nItemDropTheEnter;

	public static int enableVibrations;

	public static long msgDisplay;

	public static long i_tick;

	public static short aLastKeySequence2[];

	public static short backupXs[];

	public static short nLastKeySequence;

	public static byte i_byte3;

	public static final short aShortConsts[];

	public static String configValue;

	public static Graphics g_game;

	/**
	 * One row of item entries per menu page. Bit 128 of an entry is set or cleared by command 5,
	 * and the row's entries stay parallel to aMenuCm.
	 */
	public static int aBackGroundVisibleTileIds[][];

	/**
	 * aMenuCm holds the command for each page entry, and command 12 dispatches
	 * aMenuCm[i_curMenuID][i_selectedItem].
	 */
	public static byte aMenuCm[][];

	public static int i_selectedItem;

	public static int i_curMenuID;

	public static int i_menuDelay;

	/**
	 * Four letters, reset to 'A' together with indexUser when command 4 runs on menu 19.
	 */
	private static char chars[];

	private static int indexUser;

	private static String playerName;

	public static int nPosLine;

	public static String[] aName;

	public static long[] aScore;

	public static byte[] aScoreIndex;

	private static boolean b_canReach;

	private static boolean b_facingTarget;

	private static String hint;

	private static byte i_byte7;

	// Handles a menu command; only the low seven bits select the action.
	private static final boolean m_menuAction(int screen) {
		// Masking with 0x7f maps 156 to 28, for example. The method returns true only on paths
		// that hand control back to gameplay or switch screens, and false otherwise.
		switch(screen & 0x7f) {
		case 23:
			aBackGroundVisibleTileIds[0][aBackGroundVisibleTileIds[0].length - 1] = 2;
			aMenuCm[0][aBackGroundVisibleTileIds[0].length - 1] = 19;
			enterPage(0, aLastKeySequence[2]);
			break;

		// Both the release of the background and the loading of panels and level images happen
		// before resetInput, so input held in the menu does not reach the first game frame.
		case 28:
			i_HP = 0;
			if(i_curItem < 0)
				b_for[11] = true;
			b_for[10] = true;
			resetDrawFlags();
			i_gameState = 2;
			setCursor(b_for[22]);
			if(i_gameMode == 5)
				shuffleHint();
			i_tick = System.currentTimeMillis();
			b_for[6] = false;
			releaseBackground();
			showPanels();
			loadLevelImages();
			resetInput();
			if(i_gameMode == 6) {
				updateFrame(g_game);
				showMessage(enableVibrations, nItemDropTheEnter);
			}
			return true;

		case 22:
			// j_tmp chooses the flag to toggle: 0 for aLastKeySequence[0], or 1 for
			// aLastKeySequence[1] when item 2 is selected.
			int j_tmp = 0;
			if(i_selectedItem == 2)
				j_tmp = 1;
			aLastKeySequence[0 + j_tmp] = (byte)(1 - aLastKeySequence[0 + j_tmp]);
			// Flag 0 shows tile 10 or 11, and flag 1 shows tile 13 or 14, the same ids that
			// command 8 sets. For example, item 2 with flag 1 becomes 0 and shows tile 13.
			aBackGroundVisibleTileIds[i_curMenuID][1 + j_tmp] = aLastKeySequence[0 + j_tmp] == 0 ? 10 + j_tmp * 3 : 11 + j_tmp * 3;

			// Vibration runs only as the second flag turns to 0, so the user feels the change at
			// once.
			if(j_tmp == 1) {
				if(aLastKeySequence[1] == 0)
					Display.getDisplay(CMIDlet.midlet).vibrate(200);
				break;
			}

			// When the first flag becomes 0, event 0 is posted unless b_for[1] is set; when it
			// becomes 1, sound stops.
			if(aLastKeySequence[0] == 0) {
				if(!b_for[1])
					postEvent(0, true);
				break;
			}

			stopSound();
			break;

		case 26:
			b_for[17] = false;

			switch(i_curMenuID) {
			case 13:
				syncRecords(true, false);
				b_exit = true;
				break;

			case 16:
				if(aLastKeySequence[5] == 0) {
					aLastKeySequence[8] = i_byte4;
				}
				if(i_menuDelay == 19)
					aImage[44] = null;
				b_for[1] = false;
				b_for[17] = false;
				clearImages();
				pause(500);
				enterPage(2, 1);
				if(i_menuDelay != 4) {
					unloadLevel(false);
					setScreen(2, 1);
					for(int j_index = 0; j_index < aLastKeySequence2.length; j_index++)
						aLastKeySequence2[j_index] = 0;
				}
				break;

			// These resets match top-level command 3, which then also chains into command 32 and
			// sets i_menuDelay to 2.
			case 3:
				aLastKeySequence[5] = 1;
				aLastKeySequence[6] = 1;
				nLastKeySequence = 0;
				aLastKeySequence[10] = 0;
				aLastKeySequence[4] = 0;
				aLastKeySequence[8] = 0;
				i_byte5 = 0;
				aLastKeySequence[3] = 0;
				syncRecords(true, false);
				m_menuAction(32);
				i_menuDelay = 2;
				break;

			case 21:
				// i_byte5 is stored in index 12 before play resumes through command 28, and case
				// 22 below reads it back.
				aLastKeySequence[12] = i_byte5;
				syncRecords(true, true);
				m_menuAction(28);
				return true;

			case 22:
				b_for[5] = true;
				aLastKeySequence[5] = 1;
				aLastKeySequence[8] = 0;
				syncRecords(true, false);
				i_gameState = 5;
				i_byte5 = aLastKeySequence[12];
				m_menuAction(16);
				break;

			case 15:
				if(i_gameMode == 5) {
					startGame();
					i_gameState = 2;
					return true;
				}
				i_NPCAwake = 0;
				b_for[7] = true;
				// Values 0 or 3 of index 8, or modes 6 and 4, give state 5, and values 1, 2 or 5
				// give state 7. Any other value leaves i_gameState unchanged.
				if(aLastKeySequence[8] == 0 || aLastKeySequence[8] == 3 || i_gameMode == 6 || i_gameMode == 4)
					i_gameState = 5;
				else if(aLastKeySequence[8] == 1 || aLastKeySequence[8] == 2 || aLastKeySequence[8] == 5)
					i_gameState = 7;

				b_for[6] = false;
				msgDisplay = 0L;
				break;
			}
			break;

		case 30:
			if(i_curMenuID == 17) {
				i_NPCAwake = 0;
				aImage[45] = null;
				b_for[24] = true;
				b_for[7] = false;

				// The current scene's image slot is freed as well as slot 45 before the game state
				// changes.
				aImage[mainScene.imageIndex] = null;
				if(aLastKeySequence[8] == 0 || aLastKeySequence[8] == 3 || aLastKeySequence[8] == 4)
					i_gameState = 5;
				else if(aLastKeySequence[8] == 1 || aLastKeySequence[8] == 2)
					i_gameState = 7;

				b_for[6] = false;
				msgDisplay = 0L;
				return true;
			} else {
				enterPage(15, 0);
				break;
			}

		case 18:
			aLastKeySequence[5] = 0;
			// The selected item maps to i_byte5 one lower, so item 3 gives 2. Command 32 reads
			// i_byte5 at once, so it must be set first.
			i_byte5 = (byte)(i_selectedItem - 1);
			m_menuAction(32);
			// The old value of index 8 is kept in i_byte4 so that commands 29 and 26 can restore
			// it.
			i_byte4 = aLastKeySequence[8];
			aLastKeySequence[8] = aSound[i_byte5];
			break;

		case 20:
			i_curMessage++;
			// Moving past the last message clamps the index and blanks entry 1 to tile and command
			// 0, which hides the next entry.
			if(i_curMessage >= i_numMessages) {
				i_curMessage = i_numMessages;
				aBackGroundVisibleTileIds[10][1] = 0;
				aMenuCm[10][1] = 0;
			}
			setMessage(i_curMessage, false);
			aBackGroundVisibleTileIds[10][2] = 55;
			aMenuCm[10][2] = 21;
			break;

		case 21:
			i_curMessage--;
			// Reaching message 0 turns entry 2 back into tile 2 and command 19; otherwise entry 1
			// is restored as the next entry with command 20.
			if(i_curMessage == 0) {
				aBackGroundVisibleTileIds[10][2] = 2;
				aMenuCm[10][2] = 19;
			} else {
				aBackGroundVisibleTileIds[10][1] = 54;
				aMenuCm[10][1] = 20;
			}
			setMessage(i_curMessage, false);
			break;

		case 8:
			aBackGroundVisibleTileIds[8][1] = aLastKeySequence[0] == 0 ? 10 : 11;
			aBackGroundVisibleTileIds[8][2] = aLastKeySequence[1] == 0 ? 13 : 14;
			enterPage(8, 0);
			break;

		case 11:
			enterPage(13, 0);
			break;

		case 25:
			enterPage(11, 0);
			// Texts 67 to 95, 29 in all, are wrapped at width 162.
			for(int k_index = 0; k_index < 29; k_index++)
				wrapText(getText(67 + k_index), 162);
			break;

		case 24:
			enterPage(10, 0);
			String s = getText(119);
			// Starting at -1 makes the count one less than the number of spaces, so a string with
			// two spaces gives 1, and pages 0 and 1 are shown.
			i_numMessages = -1;
			i_curMessage = 0;
			for(int l_index = 0; l_index < s.length(); l_index++)
				if(s.charAt(l_index) == ' ')
					i_numMessages++;

			setMessage(0, true);
			aBackGroundVisibleTileIds[10][1] = 54;
			aMenuCm[10][1] = 20;
			break;

		case 12:
			if(i_curMenuID == 1) {
				syncRecords(true, false);
				enterPage(2, 1);
				break;
			}
			// Except on menu 1, the real action comes from the table entry of the selected item,
			// so this command can return whatever that command returns.
			return m_menuAction(aMenuCm[i_curMenuID][i_selectedItem]);

		case 10:
			enterPage(12, 0);
			for(int i_index = 0; i_index < 7; i_index++)
				if(i_index == 4)
					wrapText((new StringBuffer()).append(getText(98 + i_index)).append(CMIDlet.midlet.getAppProperty("MIDlet-Version")).toString(), 162);
				else
					wrapText(getText(98 + i_index), 162);
			break;

		case 9:
			enterPage(9, 0);
			break;

		case 7:
			enterPage(20, 0);
			nPosLine = 0;
			break;

		case 6:
			try
			{
				CMIDlet.midlet.platformRequest(configValue);
				System.out.println("redirect successfuly to " + configValue);
			}
			catch(Exception exception)
			{
				System.out.println("error redirect to" + configValue);
			}
			// Exit is set whether or not platformRequest throws.
			b_exit = true;
			break;

		case 14:
			enterPage(22, 0);
			break;

		case 17:
		case 19:
			// For these menus the back target becomes 14 when b_for[1] is set, and 2 otherwise.
			if(i_menuDelay == 0 || i_menuDelay == 10 || i_menuDelay == 11 || i_menuDelay == 6 || i_menuDelay == 5 ||
				i_menuDelay == 17 || i_menuDelay == 18 || i_menuDelay == 19 || i_menuDelay == 3)
				if(b_for[1])
					i_menuDelay = 14;
				else
					i_menuDelay = 2;

			if(i_gameMode == 5 && i_menuDelay == 24)
				shuffleHint();

			// Menu 14 or delay 24 resumes play through command 28 instead of returning to a page.
			if(i_curMenuID == 14 || i_menuDelay == 24) {
				m_menuAction(28);
				return true;
			}

			enterPage(i_menuDelay, i_menuDelay == 2 ? 1 : 0);
			break;

		case 15:
			resetName();
			// A score record is added only when nLastKeySequence is nonzero, and the counter is
			// then cleared so it is not added twice.
			if(nLastKeySequence != 0)
				addRecord(playerName);
			syncRecords(true, false);
			nLastKeySequence = 0;
			enterPage(2, 1);
			break;

		case 29:
			i_NPCAwake = 0;
			if(aLastKeySequence[5] == 1) {
				// A value of -1 in index 3 runs the end sequence: the flags are updated, index 10
				// is decremented, the level is unloaded and image 44 is loaded. Any other value
				// starts a new run through command 32.
				if(aLastKeySequence[3] == -1) {
					aLastKeySequence[4] = 1;
					aLastKeySequence[5] = 0;
					aLastKeySequence[6] = 0;
					aLastKeySequence[10]--;
					syncRecords(true, false);
					enterPage(19, 0);
					unloadLevel(true);
					aImage[37] = null;
					loadImage(44);
					postEvent(4, true);
				} else {
					m_menuAction(32);
					i_menuDelay = 2;
				}
			} else {
				aLastKeySequence[8] = i_byte4;
				enterPage(7, 0);
			}
			break;

		case 27:
			if(b_for[17]) {
				m_everyFive();
				b_for[17] = false;
			} else {
				enterPage(i_menuDelay, i_menuDelay == 2 ? 1 : 0);
			}
			break;

		case 31:
			if(i_curMenuID == 17) {
				b_for[24] = true;
				setScreen(2, 1);
				aImage[45] = null;
				return true;
			}
			enterPage(16, 0);
			if(i_menuDelay == 4) {
				b_for[1] = false;
				break;
			}
			b_for[1] = true;
			break;

		case 32:
			postEvent(1, true);
			enterPage(5, 0);
			pause(300);
			for(int k_index = 0; k_index < 3; k_index++)
				wrapText(getText(120 + i_byte5 * 3 + k_index), 162);

			break;

		case 1:
			// Texts are reloaded and records synced only when the chosen item differs from the
			// stored one, which avoids a reload on reselection.
			if(aLastKeySequence[2] != i_selectedItem - 1) {
				aLastKeySequence[2] = (byte)(i_selectedItem - 1);
				loadTexts(false);
				syncRecords(true, false);
			}
			b_for[2] = true;
			if(i_menuDelay == 8) {
				enterPage(8, 1);
				if(i_gameMode == 5)
					hint = getText(191 + i_byte7);
				i_menuDelay = b_for[1] ? 14 : 2;
				break;
			}
			enterPage(1, 1);
			break;

		case 3:
			if(aLastKeySequence[5] == 0) {
				aLastKeySequence[5] = 1;
				aLastKeySequence[6] = 1;
				nLastKeySequence = 0;
				aLastKeySequence[10] = 0;
				aLastKeySequence[4] = 0;
				aLastKeySequence[8] = 0;
				i_byte5 = 0;
				aLastKeySequence[3] = 0;
				syncRecords(true, false);
				m_menuAction(32);
				i_menuDelay = 2;
				break;
			}
			enterPage(3, 0);
			break;

		case 4:
			if(i_curMenuID == 19) {
				indexUser = 0;
				for(int c_index = 0; c_index < 4; c_index++)
					chars[c_index] = 'A';
				aImage[44] = null;
				pause(500);
				b_for[24] = true;
				setScreen(4, 0);
				break;
			}
			i_byte5 = aLastKeySequence[3];
			// When indices 5 and 4 are both 1, text group 6 is used instead of the stored index 3,
			// which gives texts 138 to 140.
			if(aLastKeySequence[5] == 1 && aLastKeySequence[4] == 1)
				i_byte5 = 6;
			aLastKeySequence[5] = 1;
			enterPage(6, 0);
			for(int c_index = 0; c_index < 3; c_index++)
				wrapText(getText(120 + i_byte5 * 3 + c_index), 162);
			postEvent(1, true);
			break;

		case 13:
			enterPage(21, 0);
			break;

		case 16:
			i_NPCAwake = 0;
			b_for[7] = false;
			if(aLastKeySequence[8] == 0 || aLastKeySequence[8] == 3 || aLastKeySequence[8] == 4)
				i_gameState = 5;
			else if(aLastKeySequence[8] == 1 || aLastKeySequence[8] == 2)
				i_gameState = 7;
			else if(aLastKeySequence[8] == 5) {
				i_gameState = 5;
				aLastKeySequence[8] = 0;
			}
			aImage[37] = null;
			b_for[4] = true;
			b_for[6] = false;
			msgDisplay = 0L;
			i_byte3 = 0;
			break;

		case 5:
			// Entries 1 to length-3 are marked with bit 128 above index 7's value and unmarked at
			// or below it. For example, a value of 2 leaves entries 1 and 2 clear and sets bit 128
			// from entry 3 on.
			for(int i_index = 1; i_index <= aBackGroundVisibleTileIds[7].length - 3; i_index++)
				if(i_index > aLastKeySequence[7])
					aBackGroundVisibleTileIds[7][i_index] |= 128;
				else
					aBackGroundVisibleTileIds[7][i_index] &= -129;

			// The cursor starts on the entry one below the stored value.
			enterPage(7, aLastKeySequence[7] - 1);
			break;
		}
		return false;
	}

	public static final void showPanels() {
		if(actorPanel != null)
			loadImage(actorPanel.sprite.imageId);
		loadImage(7);
		loadImage(23);
		loadImage(39);
		// The standard set of 6, 36 and 31 is used unless the mode is 3, or the mode is 6 with
		// index 8 equal to 3; that case loads 27 and one pair chosen by TileMap.screenModeFlags.
		if(i_gameMode != 3 && (i_gameMode != 6 || aLastKeySequence[8] != 3)) {
			loadImage(6);
			loadImage(36);
			loadImage(31);
			return;
		}
		loadImage(27);
		if(TileMap.screenModeFlags[i_byte5]) {
			loadImage(32);
			loadImage(33);
		} else {
			loadImage(8);
			loadImage(13);
		}
	}

	public static final void hidePanels() {
		if(actorPanel != null)
			aImage[actorPanel.sprite.imageId] = null;
		aImage[7] = null;
		aImage[23] = null;
		aImage[39] = null;
		// Both pairs 8/13 and 32/33 are freed, which covers whichever pair showPanels chose.
		if(i_gameMode != 3 && (i_gameMode != 6 || aLastKeySequence[8] != 3)) {
			aImage[6] = null;
			aImage[36] = null;
			aImage[31] = null;
		} else {
			aImage[27] = null;
			aImage[8] = null;
			aImage[13] = null;
			aImage[32] = null;
			aImage[33] = null;
		}
		pause(500);
	}

	// Fills the high-score table with its default entries.
	private static final void initHighScores() {
		aLastKeySequence[11] = 10;
		aName[9] = "Zed";
		aName[8] = "Kiro";
		aName[7] = "Tavo";
		aName[6] = "Lumi";
		aName[5] = "Pax";
		aName[4] = "Nox";
		aName[3] = "Rin";
		aName[2] = "Vex";
		aName[1] = "Ody";
		aName[0] = "Quin";
		aScore[9] = 1000L;
		aScore[8] = 2000L;
		aScore[7] = 3000L;
		aScore[6] = 4000L;
		aScore[5] = 5000L;
		aScore[4] = 6000L;
		aScore[3] = 7000L;
		aScore[2] = 8000L;
		aScore[1] = 9000L;
		aScore[0] = 10000L;
		for(int i_index = 0; i_index < 10; i_index++)
			aScoreIndex[i_index] = 0;

	}

	private static final void paintHighScores(Graphics g) {
		// Scrolling is allowed only when the stored count in index 11 is above 6, and nPosLine
		// stays within 0 to 4.
		if(6 < aLastKeySequence[11]) {
			if(nPosLine < 4 && (keyState & 0x8004) != 0) {
				nPosLine++;
				b_for[2] = true;
			}
			if(nPosLine > 0 && (keyState & 0x202) != 0) {
				nPosLine--;
				b_for[2] = true;
			}
		}
		b_for[2] = true;

		if(b_for[2]) {
			int i_tmp = 72 + aImage[5].getHeight();
			if(i_curMenuID == 18)
				i_tmp -= 10;
			if(i_curMenuID == 18 && aLastKeySequence[5] == 1) {
				if(b_for[15])
					drawText(g, getText(163), 7, i_tmp, (byte)4, 1, 162);
				i_tmp += 11;
				sMenuCursor.setAnim(11 + aLastKeySequence[10], 0);
				final int i_top = i_tmp + 5;
				// The frame is centred in width 176, so a frame 40 wide gives x 68. Frame sizes
				// and offsets are masked with 0xff and read as unsigned bytes.
				final int i_centerX = (176 - (Sprite.aFrameWidth[27][Sprite.aFrames[27][11][sMenuCursor.frame]] & 0xff)) >> 1;
				final int i_posY = i_top - (Sprite.aFrameOffsetY[27][Sprite.aFrames[27][11][sMenuCursor.frame]] & 0xff);
				final int i_posX = i_centerX - (Sprite.aFrameOffsetX[27][Sprite.aFrames[27][11][sMenuCursor.frame]] & 0xff);
				sMenuCursor.screenX = i_posX + cam_x;
				sMenuCursor.screenY = i_posY + cam_y;
				sMenuCursor.draw(g, 0);
				// The next y lies below the cursor frame plus a 5-pixel margin.
				i_tmp = i_top + (5 + (Sprite.aFrameHeight[27][Sprite.aFrames[27][11][sMenuCursor.frame]] & 0xff));
			} else if(i_curMenuID == 20) {
				i_tmp += 2;
			}
			final int i_yTmp = i_tmp - 3;
			final int i_endXadd = 0;
			// Panel height is 72 on the stats menu 18 and 102 for the score list.
			int pnl_h = 102;
			if(i_curMenuID == 18)
				pnl_h = 72;
			drawRoundedPanel(g, 4, i_yTmp, 168, pnl_h, 13462801, 5580324, 0, false);
			if(i_curMenuID == 18) {
				// Rows 0 to 5 use texts 142 to 147, and row 4 is drawn with b_canShow false, so a
				// nonzero value there gets a minus sign.
				for(int j_col = 0; j_col <= 5; j_col++)
					if(j_col == 4)
						i_tmp = drawStatRow(g, i_tmp, getText(j_col + 142), backupXs[j_col], false);
					else
						i_tmp = drawStatRow(g, i_tmp, getText(j_col + 142), backupXs[j_col], true);

				if(aLastKeySequence[5] == 1) {
					i_tmp += 11;
					drawStatRow(g, i_tmp, getText(148), nLastKeySequence, true);
				}

			} else {
				sMenuCursor.setAnim(4, 0);
				final int i_xPosLine = 7 - (Sprite.aFrameOffsetX[27][Sprite.aFrames[27][4 + sMenuCursor.anim][sMenuCursor.frame]] & 0xff);

				// Six rows are visible out of 10 at most, so nPosLine 4 shows rows 4 to 9.
				int last = nPosLine + 6;
				if(last > 10)
					last = 10;

				for(int j_startx = nPosLine; j_startx < last; j_startx++) {
					sMenuCursor.setAnim(4 + aScoreIndex[j_startx], 0);
					final int i_posY2 = i_tmp - (Sprite.aFrameOffsetY[27][Sprite.aFrames[27][4 + sMenuCursor.anim][sMenuCursor.frame]] & 0xff);
					sMenuCursor.screenX = i_xPosLine + cam_x;
					sMenuCursor.screenY = i_posY2 + cam_y;
					g.setClip(0, 0, 176, 207);
					sMenuCursor.draw(g, 0);
					// Text 8 pixels high is centred in the frame, so a 16-pixel frame moves it
					// down by 4.
					final int i_posY1 = i_posY2 + ((Sprite.aFrameHeight[27][Sprite.aFrames[27][4 + sMenuCursor.anim][sMenuCursor.frame]] & 0xff) - 8 >> 1);
					drawText(g, "" + (j_startx + 1), 0, i_posY1, (byte)4, 8, 29);
					drawText(g, aName[j_startx], 40, i_posY1, (byte)4, 4, 176);
					drawText(g, (new StringBuffer()).append("").append(aScore[j_startx]).toString(), 0, i_posY1, (byte)4, 8, 169);
					i_tmp += 16;
				}
				// The up arrow shows when rows lie above, and the down arrow when nPosLine+6 is
				// below 10.
				drawArrows(g, nPosLine > 0, nPosLine + 6 < 10);
			}
			b_for[2] = false;
		}
	}

	/**
	 * Draws the title and value on one line and returns y plus 11 for the next row, so 100 gives
	 * 111.
	 */
	private static final int drawStatRow(Graphics g, int i_yPosLine, String s_title, int i_data, boolean b_canShow) {
		drawText(g, s_title, 7, i_yPosLine, (byte)4, 4, 162);
		if(b_canShow || i_data == 0)
			drawText(g, "" + i_data, 7, i_yPosLine, (byte)4, 8, 162);
		else
			drawText(g, "-" + i_data, 7, i_yPosLine, (byte)4, 8, 162);
		i_yPosLine += 11;
		return i_yPosLine;
	}

	private static final void updateTarget(boolean doFallback) {
		final Actor curActor = TileMap.actorNPC[nActorNPCTheEnter];
		Actor bestTargetObj = null;
		int nearestMonster = -1;
		for(int i_curNPCn = 0; i_curNPCn < TileMap.actorNPC.length; i_curNPCn++) {
			// Candidates must be present, not wandering, on screen, active, and not a type 2 actor
			// with anim 83 to 88.
			if(TileMap.actorNPC[i_curNPCn] != null &&
				!TileMap.actorNPC[i_curNPCn].wandering &&
				TileMap.actorNPC[i_curNPCn].onScreen &&
				(TileMap.actorNPC[i_curNPCn].type != 2 || TileMap.actorNPC[i_curNPCn].sprite.anim < 83 || TileMap.actorNPC[i_curNPCn].sprite.anim > 88) &&
				TileMap.actorNPC[i_curNPCn].isActive()) {
				// The candidate lowest on screen, with the largest screenY, wins, but a current
				// pick equal to nActorNPCTheEnter gives way to any later candidate.
				if(nearestMonster == -1 || TileMap.actorNPC[nearestMonster] != null && TileMap.actorNPC[i_curNPCn].sprite.screenY > TileMap.actorNPC[nearestMonster].sprite.screenY || nearestMonster == nActorNPCTheEnter)
					nearestMonster = i_curNPCn;
			}
		}
		// Losing a target the first time turns off the fallback and sets b_for[14], so the facing
		// check below runs on this call.
		if(actorItemMap.ownerId != -1 && nearestMonster == -1 && !b_for[14])
		{
			doFallback = false;
			b_for[14] = true;
		}

		actorItemMap.ownerId = nearestMonster;
		// ownerId is updated first, so it still follows the nearest candidate while the actor is
		// in state 12 and skips the rest.
		if(curActor != null && curActor.state == 12 && curActor.stateStep != 11) {
			return;
		}

		if(nearestMonster != -1) {
			bestTargetObj = TileMap.actorNPC[nearestMonster];
			if(bestTargetObj.type == 16) {
				if(b_for[20]) {
					actorItemMap.sprite.setAnim(0, 0);
					return;
				}
				final int idTarget = findObjectIndex(bestTargetObj.targetId);
				// Anim 9 is set only once, and only when the target's targetId matches no object
				// or matches the current actor.
				if(actorItemMap.sprite.anim != 9 && (idTarget == -1 || idTarget == nActorNPCTheEnter)) {
					actorItemMap.sprite.setAnim(9, 0);
					curActor.ownerId = bestTargetObj.targetId;
				}
				return;
			}

			if(bestTargetObj.type == 7 || bestTargetObj.type == 15) {
				setIdleState(true, bestTargetObj);
				return;
			}
			if(bestTargetObj.type == 5 && bestTargetObj.h_button != 2 ||
				curActor.h_button != 2 &&
				bestTargetObj.type == 3 ||
				curActor.h_button == 2 &&
				bestTargetObj.type == 3 && bestTargetObj.sprite.anim == 3) {
				setIdleState(false, bestTargetObj);
				return;
			}

			if(curActor.h_button == 2) {
				if(bestTargetObj.type != 14 && isTargetReachable(bestTargetObj.targetId))
					return;
				if(bestTargetObj.type == 3) {
					setIdleState(false, bestTargetObj);
					return;
				}
			} else if(curActor.h_button == 0 || curActor.h_button == 1) {
				if((bestTargetObj.type != 2 || bestTargetObj.h_button != 3) &&
					bestTargetObj.type != 0 && bestTargetObj.type != 14 && tryMove(bestTargetObj.targetId))
					return;
			}
		}
		// turnTowardTarget runs only when b_for[14] is set; otherwise the earlier facing result is
		// kept.
		b_facingTarget = b_for[14] ? actorItemMap.turnTowardTarget() : b_facingTarget;
		if(b_facingTarget) {
			b_canReach = false;
			if(b_for[19] && !b_for[13] && actorItemMap.sprite.anim == 15 && (nearestMonster == -1 || bestTargetObj.type != 2))
				actorItemMap.sprite.anim = 0;
		} else if(!doFallback) {
			// Reachability is recomputed only when the actor is not facing the target and the
			// fallback is off; otherwise b_canReach keeps its last value.
			b_canReach = TileMap.canReach((short)curActor.sprite.screenX, (short)curActor.sprite.screenY, (short)actorItemMap.sprite.screenX, (short)actorItemMap.sprite.screenY);
		}
		setIdleState(b_canReach, bestTargetObj);
	}

	private static final boolean isTargetReachable(int j_curNPCn) {
		// Each branch returns true on the first canPerform that succeeds. A type 0 actor whose
		// attacks equal attackCount is never reachable.
		if(TileMap.actorNPC[j_curNPCn].type == 0) {
			if(TileMap.actorNPC[j_curNPCn].attacks != TileMap.actorNPC[j_curNPCn].attackCount) {
				if(canPerform(11881, (short)7, j_curNPCn, Actor.killCount)) {
					return true;
				}
				return false;
			}
		} else if(TileMap.actorNPC[j_curNPCn].type == 2 && TileMap.actorNPC[j_curNPCn].h_button == 3) {
			if(canPerform(21316, (short)6, j_curNPCn, (short)1)) {
				return true;
			}
		} else {
			if(TileMap.actorNPC[j_curNPCn].type == 2 && TileMap.actorNPC[j_curNPCn].h_button != 3 &&
				canPerform(1225, (short)2, j_curNPCn, (short)1)) {
				return true;
			}
			if((TileMap.actorNPC[j_curNPCn].type != 3 || (TileMap.actorNPC[j_curNPCn].type == 3 && TileMap.actorNPC[j_curNPCn].h_button != 0)) &&
				canPerform(15376, (short)5, j_curNPCn, Actor.score)) {
				return true;
			}
		}
		return false;
	}

}
