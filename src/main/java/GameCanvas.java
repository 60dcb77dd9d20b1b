/*
 * The game's full-screen canvas, which drives every menu, the stage map and the ball game from a
 * single paint method. run repaints about every frameDelayMs. Each paint call takes one key
 * snapshot, works out which keys went down this frame, applies the screen-shake offset and then
 * switches on gameState to draw and update that screen. Most switches are deferred: code sets
 * pendingState and starts a menu slide, a panel grow or shrink, or a cover wipe, and the current
 * screen hands gameState over when that animation ends. stateTimer counts frames and also steps
 * the loaders. Stage progress in stageGrid is written to the record store "BA", and most state is
 * held in static fields that every method reads and writes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Small plain system font used for drawString text (prompts, rule and credit lines, banner).
	 * The TextLayout fonts loaded in loadResources draw the rest.
	 */
	private static Font menuFont = Font.getFont(0, 0, 8);
	/**
	 * Screen codes used by paint: -1 logo, 1 sound prompt, 2 title, 3 main menu, 6 menu loader, 7
	 * first loader, 8 mode menu, 10 stats, 11 sound menu, 12 credits, 14 and 15 stage map, 16
	 * titles, 17 rules, 18 exit confirm, 111 play, 112 pause, 113 stage intro, 114 result, 117
	 * in-game rules, 118 end panel, 120 tutorial, 121 title award, 129 stage loader.
	 */
	private static int gameState;
	/**
	 * 14 or 15, set by the mode menu. It also serves as the map state that gameState returns to
	 * from the loader.
	 */
	private static int gameMode;
	/**
	 * Frames since the last state change. paint adds one at the end of a frame except in pause
	 * state 112. Loaders use it as their step number and play uses it as the spawn clock. It is
	 * set to -1 where the next frame must see 0.
	 */
	public static int stateTimer;
	/**
	 * Zeroed every play frame just before wheelCurrent.resolve(). renderStage flashes the alert
	 * side images while it is above 4.
	 */
	public static int largestChamberCount;
	/**
	 * When positive, renderStage draws a second arc into the backdrop at slot smallestChamberCount
	 * - 1.
	 */
	public static int smallestChamberCount;
	public static int previousSmallestCount;
	/**
	 * Entry speed of a new ball in whole pixels per frame. updateBalls shifts it into 8.8 fixed
	 * point.
	 */
	public static int ballSpeed;
	/**
	 * Frames between ball spawns. updateBalls spawns when stateTimer % spawnInterval == 0.
	 */
	private static int spawnInterval;
	/**
	 * Explosion animation drawn at the screen centre while not finished. The stage loader creates
	 * it already finished.
	 */
	static SpriteAnimation effectSprite;
	private static SpriteAnimation menuSprite;
	private static SpriteAnimation titleSprite;
	private static Sprite tutorialSprite;
	/**
	 * Pool of 100 ball slots indexed by poolIndex. Active slots are chained through ballPrevIndex
	 * and ballNextIndex starting at firstBallIndex, and free slots are null or marked -1 in
	 * ballActive.
	 */
	public static Tile[] balls;
	private static int score;
	/**
	 * Raised once per ball by removeBall. updateBalls adds score every frame from its value (0,
	 * 10, 20, 40, 80, 120 or 160).
	 */
	public static int chainCount;
	/**
	 * Sparks that reached BAR_BOUNDS. A kind-2 stage is cleared when this reaches sparkGoal, and
	 * renderStage sizes the spark bar from it.
	 */
	private static int sparksCollected;
	private static int sparkGoal;
	/**
	 * Balls removed this stage, printed on the result panel.
	 */
	private static int removedCount;
	public static int ballLimit;
	/**
	 * Shown in large digits by renderStage and cleared once more than 36 frames have passed since
	 * lastBonusFrame.
	 */
	public static int bonusScore;
	public static int lastBonusFrame;
	/**
	 * Written by renderStage every frame: time left for kinds 1 and 2, time elapsed for kind 3.
	 * updateBalls ends kinds 1 and 2 when it is 0 or less.
	 */
	private static int timeLeftMs;
	/**
	 * Per column {left, top, right, bottom} of the ring arcs drawn into the 212 × 180 backdrop,
	 * built in startStage.
	 */
	private static int[][] slotRects;
	/**
	 * Bombs held, raised by one every bombInterval frames up to bombLimit and shown as a digit in
	 * the HUD.
	 */
	public static int bombCount;
	private static int ballTypeCount;
	private static int bombLimit;
	/**
	 * Frames counted toward the next bomb. renderStage fills the bomb meter from bombTimer /
	 * bombInterval.
	 */
	private static int bombTimer;
	private static int bombInterval;
	/**
	 * Set to 8 when a bomb is earned. renderStage adds one each frame, or two while bombTimer is
	 * past bombInterval.
	 */
	private static int pulseTimer = -1;
	/**
	 * runLengthTable value minus one, set per stage.
	 */
	public static int runTailLength;
	/**
	 * Five title entries. saveGameData stores only the low byte of each, and loadResources
	 * rebuilds the high byte.
	 */
	private static int[] unlockFlags;
	/**
	 * Each entry is both a langText index and the item id that handleMenuInput matches. The Ext
	 * variant adds item 5 and is used whenever ecapUrl is not "0".
	 */
	private static int[] mainMenuItems = { 1, 2, 3, 4, 6, 7 };
	private static int[] mainMenuItemsExt = { 1, 2, 3, 4, 5, 6, 7 };
	private static int[] gameModeMenu = { 8, 9, 10, 11 };
	/**
	 * Five placeholders (17). State 8 overwrites them in place with a title's text index once that
	 * title is unlocked, and drawMenuItems draws the lock icon over entries still at 17.
	 */
	private static int[] titlesMenu = { 17, 17, 17, 17, 17 };
	/**
	 * Entry 1 is rewritten to 19 or 23 by the sound setting each time the pause menu opens or the
	 * option is toggled.
	 */
	private static int[] pauseMenu = { 18, 23, 20, 21 };
	private static int[] soundOnMenu = { 19, 11 };
	private static int[] soundOffMenu = { 23, 11 };
	private static int[] exitMenu = { 11, 22 };
	/**
	 * Image slots are shared between the menu and play phases. Each loader fills and nulls slots
	 * for its phase, so what a slot holds depends on which loader ran last.
	 */
	private static Image[] hudImages = new Image[20];
	private static Image[] spriteImages = new Image[25];
	private static Image[] arrowImages = new Image[4];
	/**
	 * Ring of 50 sparks. sparkIndex is the next slot to write, and it wraps over the oldest spark.
	 */
	private static Drifter[] sparks;
	private static int sparkIndex;
	/**
	 * {left, top, right, bottom} in pixels. A spark strictly inside the box counts as collected.
	 */
	static final int[] BAR_BOUNDS = { 0, 180, 10, 240 };
	/**
	 * Makes renderStage rebuild backdropPixels and makes updateBalls refresh columnColors. Both
	 * clear or use it during a play frame.
	 */
	static boolean backdropDirty;
	/**
	 * Colour of each ring, taken from the ball in that column or, when empty, one of two fixed
	 * colours by column parity.
	 */
	static int[] columnColors;
	static Tile[] columnBalls;
	private static int columnCount;
	static int bombUseCycle;
	/**
	 * End flags read at the end of updateBalls. canRetry means failure with a retry offer,
	 * stageCleared means success. Either moves play to state 118.
	 */
	static boolean canRetry;
	static boolean stageCleared;
	/**
	 * The item-id array that the menu drawing, animation and input helpers work on.
	 */
	private static int[] currentMenu;
	/**
	 * Shared counter: the tutorial page in state 120 and the alert flash phase in renderStage.
	 */
	private static int animStep;
	private static Sprite cupSprite;
	private static boolean gamePaused;
	private static StringTable textLoader = new StringTable();
	private static TextLayout fontSmall;
	private static TextLayout fontMenu;
	private static TextLayout fontCrono;
	private static TextLayout fontSmallPlain;
	/**
	 * All game texts, loaded from txt.lang. Screens, menus and the banner address it by index.
	 */
	private static String[] langText;
	/**
	 * Banner texts per stage, indexed by findStageIndex(cursorPos).
	 */
	private int[] stageTextIndexes = { 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106 };
	private int[] tutorialStartTextIndexes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59 };
	/**
	 * Tutorial banner texts, indexed by animStep in state 120.
	 */
	private static int[] tutorialTextIndexes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59 };
	private int[] stageTextIndexesAlt = { 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106 };
	private static String RES_PATH = "";
	/**
	 * Key order that sets stageCleared in play.
	 */
	private int[] clearKeySequence = { 32768, 32768, 16384, 16384 };
	/**
	 * Per-stage tuning, 15 entries each, indexed by a cell's stageGrid value [5] (0 to 14).
	 */
	private static int[] speedTable = { 5, 3, 3, 8, 3, 8, 5, 4, 3, 8, 4, 4, 8, 3, 3 };
	private static int[] spawnIntervalTable = { 24, 36, 30, 18, 18, 15, 18, 18, 15, 12, 15, 12, 12, 15, 12 };
	private static int[] ballTypeCountTable = { 5, 5, 5, 6, 6, 6, 6, 6, 5, 6, 6, 6, 5, 6, 5 };
	private static int[] bombIntervalTable = { 100, 200, 150, 150, 150, 100, 200, 150, 150, 150, 200, 150, 200, 100, 100 };
	private static int[] startBombTable = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static int[] runLengthTable = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
	private static int[] timeLimitTable = { 180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180 };
	private static int[] sparkGoalTable = { 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90 };
	/**
	 * Graphics of the current paint call. Static helpers draw through it, so they are only valid
	 * inside paint.
	 */
	static Graphics screen;
	private static Graphics backdropGraphics;
	private static DirectGraphics directScreen;
	private static int clearKeyIndex = 0;
	/**
	 * State -1 draws the logo only while scrollStep is positive.
	 */
	private int scrollPos = 0;
	private int scrollStep = 20;
	/**
	 * Two uses: it keeps stateTimer while play is paused, and after checkUnlocks it holds the
	 * index of the title just awarded (-1 for none), which state 121 shows.
	 */
	private static int savedStateTimer;
	/**
	 * newBest is set by updateStageStats when mode 15 beats a stored best. stampShown is set by
	 * the first confirm on the result panel, which also adds the stamp image.
	 */
	private static boolean newBest;
	private static boolean stampShown;
	/**
	 * pendingState -1 means nothing pending. Panel screens use -3 for the grow phase and -4 for
	 * the shrink phase.
	 */
	private static int previousState;
	private static int pendingState = -1;
	/**
	 * drawPanel widens every panel by panelShadow and moves it left by panelInset.
	 */
	private static int panelInset = 5;
	private static int panelShadow = 10;
	/**
	 * Cell sizes (0 to 20 px) and per-frame seeded flags of the 16 × 12 wipe grid, which covers
	 * the 320 × 240 screen.
	 */
	private static int[][] wipeSizes = null;
	private static boolean[][] wipeSeeded = null;
	/**
	 * Slot the next spawn uses, or -1 when none was free at the last scan.
	 */
	private static int freeSlot;
	/**
	 * Head and tail of the active-ball list. Head 0 with tail -1 is the empty form, and traversals
	 * skip it because balls[0] is null.
	 */
	static int firstBallIndex;
	private static int lastBallIndex;
	/**
	 * Active-list links per slot, -1 at the ends.
	 */
	private static int[] ballPrevIndex;
	static int[] ballNextIndex;
	private static int[] ballActive;
	/**
	 * Per-frame depth order built by renderStage, headed by ballSortHead.
	 */
	private static int[] ballSortNext;
	private static int ballSortHead;
	private static Image stageBackground;
	static Image ballImage;
	private static Image topBar;
	private static Image midBallImage;
	private static Image menuBackground;
	private static Image logoImage;
	private static Image menuBackground2;
	private static Image sideImage;
	private static Image lightImage;
	static Image bombImage;
	private static Image backdropImage;
	private static int[] backdropPixels;
	private static Image ballBombImage;
	private static boolean spareFlag = false;
	private static Image aidImage;
	/**
	 * Five-entry queue of the next balls' types and chambers. upcomingIndex is the entry used
	 * next.
	 */
	private static int[] upcomingTypes = { 0, 1, 2, 3, 4 };
	private static int[] upcomingChambers = { 0, 0, 4, 3, 2 };
	private static int upcomingIndex;
	/**
	 * Application property normalised in loadResources. "0" hides main menu item 5 and any other
	 * value shows it.
	 */
	static String ecapUrl;
	private static int currentSoundIndex = -1;
	/**
	 * Seven player slots, of which loadMusic fills only slot 0.
	 */
	private static Player[] midiPlayers;
	static int soundStep;
	/**
	 * Screen shake: shakeAmount pixels along x (axis 0) or y, flipping sign with stateTimer parity
	 * and falling by one per frame.
	 */
	static boolean shakeActive;
	static int shakeAmount;
	static int shakeAxis;
	/**
	 * Record image: 15 cells × 6 bytes (status, best as 4 bytes little-endian, count) = 90, then 5
	 * unlock bytes, then 4 bytes of recordCount, so 99 of the 100 bytes are used.
	 */
	private static byte[] saveBuffer = new byte[100];
	/**
	 * Number of new bests set in mode 15, shown on the stats screen and saved.
	 */
	private static int recordCount;
	/**
	 * Clip rectangles {x, y, width, height} for the five wheel positions. drawSlotHighlights picks
	 * set B at rest, A after a left or right turn and C after an up or down move, and shifts each
	 * by +45, -54.
	 */
	private static int[][] slotSetA = { { 68, 177, 58, 49 }, { 126, 108, 49, 60 }, { 68, 108, 42, 69 },
			{ 123, 168, 52, 58 }, { 110, 108, 16, 56 } };
	private static int[][] slotSetB = { { 68, 170, 49, 56 }, { 130, 108, 45, 69 }, { 68, 108, 48, 62 },
			{ 117, 177, 58, 49 }, { 116, 108, 14, 54 } };
	private static int[][] slotSetC = { { 68, 168, 48, 58 }, { 124, 108, 51, 69 }, { 68, 108, 56, 60 },
			{ 116, 177, 59, 49 }, { 0, 57, 50, 57 } };
	private static Random rng = new Random();
	/**
	 * Per menu item (up to 10): animation frame counter (negative while waiting), position,
	 * highlight level 0 to 6, and resting y.
	 */
	private static int[] menuAnimOffset;
	private static int[] menuYPos;
	private static int[] menuXPos;
	private static int[] menuHighlight;
	private static int[] menuRestY;
	private static boolean soundOn;
	/**
	 * Animation mode started by startMenuAnimation and replayed each frame by animateMenuItems.
	 */
	private static int menuAnimType;
	/**
	 * First visible line of the rules or credits list.
	 */
	private static int textScroll = 0;
	private static String[] ruleTexts = { "\u6e38\u620f\u7b80\u4ecb\uff1a",
			"\u73a9\u5bb6\u9700\u8981\u5728\u6e38\u620f\u4e2d", "\u5c3d\u53ef\u80fd\u6536\u96c6\u4e0d\u540c\u989c",
			"\u8272\u7684\u5c0f\u7403\u8fbe\u5230\u8fc7\u5173", "\u7684\u6761\u4ef6\u3002", "",
			"\u64cd\u4f5c\u8bf4\u660e\uff1a", "\u901a\u8fc7\u4e0a\u4e0b\u5de6\u53f32,8,",
			"4,6\u65b9\u5411\u952e\u65cb\u8f6c\u6536", "\u96c6\u5668\u6536\u96c6\u4e0d\u540c\u989c\u8272",
			"\u7684\u5c0f\u7403\u3002", "", "\u6e38\u620f\u89c4\u5219\uff1a",
			"1.\u4e09\u4e2a\u76f8\u540c\u989c\u8272\u5c0f", "\u7403\u6392\u5217\u4e00\u6392\u53ef\u4ee5\u6d88",
			"\u6389\u7403\u3002", "2.\u5982\u679c\u4efb\u610f\u4e00\u6761\u6536",
			"\u96c6\u69fd\u5c0f\u7403\u8d85\u8fc7\u6536\u96c6", "\u8303\u56f4\u5c31\u7b97\u5931\u8d25\u3002",
			"3.\u6309\u4e2d\u5fc3\u952e\u53ef\u4ee5\u542f", "\u52a8\u70b8\u5f39\uff0c\u968f\u65f6\u6d88\u6389",
			"\u6700\u5185\u73af\u7684\u90e8\u5206\uff0c\u70b8", "\u5f39\u968f\u7740\u6e38\u620f\u7684\u65f6\u95f4",
			"\u53ef\u4ee5\u589e\u52a0\uff0c\u6700\u5927\u589e", "\u52a0\u52309\u4e2a\u3002", "",
			"\u6e38\u620f\u6a21\u5f0f\uff1a", "\u6e38\u620f\u6709\u201c\u5173\u5361\u6a21\u5f0f\u201d",
			"\u548c\u201c\u6311\u6218\u6a21\u5f0f\u201d2\u79cd\u3002", "1.\u5173\u5361\u6a21\u5f0f:\u4f9d\u6b21\u5b8c",
			"\u6210\u6240\u6709\u7684\u5173\u5361\uff0c\u5b8c", "\u6210\u6e38\u620f\u3002",
			"2.\u6311\u6218\u6a21\u5f0f:\u6311\u6218\u4e0d", "\u540c\u5173\u5361\u8bb0\u5f55\uff0c\u83b7\u53d6",
			"\u79f0\u53f7\u3002" };
	private static String[] creditTexts = { "\u6df7\u6c8c\u6df1\u6e0a", "", "\u6e38\u620f\u7248\u672c\u53f7:1.0", "",
			"\u5185\u5bb9\u63d0\u4f9b\u5546:", "", "", "\u793a\u4f8b", "", "\u5de5\u4f5c\u5ba4" };
	/**
	 * Line layout used by drawMenuText.
	 */
	private int lineSpacing = 20;
	private int textBaseY = 22;
	private int textLeftX = 100;
	private int scrollOffset = 0;
	private static int ruleCount = ruleTexts.length;
	private static int creditCount = creditTexts.length;
	/**
	 * Pixel offset of a menu label too wide to fit, which scrolls. It wraps at the label width
	 * plus itemScrollGap.
	 */
	private static int itemScroll;
	private static int itemScrollGap = 5;
	private static int menuTextYOffset = -2;
	private static int textRowPad = 4;
	private static int textClipExtra = 3;
	/**
	 * False while a menu animation runs. Menu states act on pendingState only once it is true
	 * again.
	 */
	private static boolean menuReady = true;
	private static int menuSelection;
	private static int prevSelection;
	/**
	 * Set when the tutorial is paused, so that resuming from pause returns to state 120 instead of
	 * play.
	 */
	private static boolean returnToMenu = false;
	/**
	 * Falls by one per frame to scroll the banner text left.
	 */
	private static int marqueeOffset;
	/**
	 * Banner geometry. drawBanner sets it per state, and bannerIconX/Y place titleSprite.
	 */
	private static int hudBottom = 240;
	private static int bannerTop = 172;
	private static int bannerHeight = 41;
	private static int bannerIconX = 300;
	private static int bannerIconY = 240;
	/**
	 * Banner text: langText index, icon animation mode (1 after queueTextIndex), typewriter
	 * position, and on the map the text with its placeholders filled in.
	 */
	private static int textIndex;
	private static int textMode;
	private static int typewriterPos;
	private static int textLineOffset = 15;
	private static String displayText;
	/**
	 * Scroll phase (0 to 92) of the bar images in the play HUD.
	 */
	private static int waveOffset;
	/**
	 * Flash frame of the spark or score icon. 3 means idle, 0 restarts the three-frame flash.
	 */
	private static int sparkFrame = 3;
	/**
	 * Map scroll offset. drawStageMap moves camera toward target by 20 px per frame.
	 */
	private static int cameraX = 0;
	private static int cameraY = 57;
	private static int targetCameraX;
	private static int targetCameraY = 57;
	/**
	 * Stage map: 8 rows of 1 to 3 cells, each holding 8 ints: [0] x and [1] y on the map, [2]
	 * stage kind 1 to 3, [3] status (1 blocks entry, 2 counts as cleared, 0 playable), [4] read as
	 * a text index, [5] tuning index, [6] best result, [7] number of improved bests.
	 */
	public static int[][][] stageGrid = new int[8][][];
	/**
	 * Up to five links per cell, each packed as row << 8 | column, or 0. Clearing a cell opens its
	 * linked cells, and drawStageMap draws a connector shape for each non-zero slot.
	 */
	private static int[][][] stageLinks;
	private static int totalStageNodes;
	/**
	 * Selected cell, row << 8 | column. The column is read with & 0xf in some places and & 0xff in
	 * others; both give the same value because columns run 0 to 2.
	 */
	public static int cursorPos;
	/**
	 * Play clock in milliseconds. renderStage adds the wall-clock gap since lastFrameTime only
	 * while gameState is 111.
	 */
	private static long elapsedMs;
	private static long lastFrameTime;
	private static int timeLimitMs;
	/**
	 * Frame 0 to 3 of the glow drawn at the end of the time bar.
	 */
	private static int sparkleFrame;
	/**
	 * Six wheel nodes linked in startStage. wheelCurrent is the centre one, and its neighbours are
	 * the four visible sides.
	 */
	private static Board[] wheelNodes;
	private static Board wheelCurrent;
	/**
	 * Direction of the last wheel move: 1 for a left or right turn, -1 for an up or down move, 0
	 * once drawSlotHighlights has shown it.
	 */
	private static int rotationDir;
	/**
	 * prevKeys is last frame's key bits. pressedKeys holds the bits newly down this frame,
	 * doubleTapKeys the same press repeated within 4 frames, and heldKeys the live state kept by
	 * keyPressed and keyReleased.
	 */
	private static int prevKeys;
	private static int pressedKeys;
	private static int doubleTapKeys;
	private static int lastPressKeys;
	private static int pressGap;
	private static int heldKeys;
	/**
	 * Ring of 6 key snapshots. paint takes one per frame, so a press and release inside one frame
	 * still arrive as separate frames.
	 */
	private static int[] keyQueue = new int[6];
	private static int keyQueueTail;
	private static int keyQueueHead;
	/**
	 * Target frame period in milliseconds for run, about 12 frames a second.
	 */
	private static int frameDelayMs = 80;
	/**
	 * Ends the run loop, which then quits the application.
	 */
	private static boolean exitRequested = false;
	private static long frameStartMs;

	public GameCanvas()
	{
		setFullScreenMode(true);
	}

	/**
	 * One-time start-up, which must run before the first paint. It loads the logo and loading-bar
	 * images, reads the ECAP property, builds the stage map, prepares music and title flags,
	 * allocates the ball and spark pools, loads texts and fonts, and leaves gameState at -1
	 * (logo). main.instance must already exist.
	 */
	public static void loadResources()
	{
		try
		{
			logoImage = Image.createImage(RES_PATH + "/logo.png");
			spriteImages[6] = Image.createImage(RES_PATH + "/load1.png");
			spriteImages[7] = Image.createImage(RES_PATH + "/load2.png");
			try
			{
				// A missing, "-1" or empty property all become "0", the value that hides the extra
				// main menu item.
				if ((ecapUrl = main.instance.getAppProperty("URL_ECAP_GMG")) == null || ecapUrl.equals("-1")
						|| ecapUrl.equals(""))
				{
					ecapUrl = "0";
				}
			}
			catch (Exception e)
			{
				ecapUrl = "0";
				e.printStackTrace();
			}
			// The map must exist before loadSaveData overlays saved status and bests on it.
			buildStageGrid();
			loadMusic();
			unlockFlags = new int[5];
			for (int i = 0; i < 5; ++i)
			{
				// high byte: title text index, low byte: unlocked flag
				unlockFlags[i] = i + 12 << 8;
			}
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
		}
		// Per-item menu arrays sized for up to 10 items. menuRestY is allocated later, in
		// loadStageImages step 51.
		menuHighlight = new int[10];
		menuAnimOffset = new int[10];
		menuYPos = new int[10];
		menuXPos = new int[10];
		randomInt(0, 280);
		randomInt(0, 280);
		randomInt(0, 200);
		randomInt(0, 200);
		// Defaults until startStage loads a stage's values from the tables.
		bombCount = 0;
		ballSpeed = 3;
		spawnInterval = 30;
		ballTypeCount = 7;
		bombInterval = 40;
		bombLimit = 9;
		runTailLength = 3;
		columnCount = 6;
		balls = new Tile[100];
		sparks = new Drifter[50];
		// Later screens index langText directly, so it must load before anything draws text.
		langText = textLoader.readStringArray(RES_PATH + "/txt.lang");
		fontSmall = new TextLayout(new DataInputStream("".getClass().getResourceAsStream(RES_PATH + "/fontSmall.ssf")),
				548);
		fontMenu = new TextLayout(new DataInputStream("".getClass().getResourceAsStream(RES_PATH + "/fontMenu.ssf")),
				4854);
		fontCrono = new TextLayout(new DataInputStream("".getClass().getResourceAsStream(RES_PATH + "/fontCrono.ssf")),
				332);
		fontSmallPlain = new TextLayout(
				new DataInputStream("".getClass().getResourceAsStream(RES_PATH + "/fontSmall_p.ssf")), 1066);
		// State -1 reaches drawCoverWipe only through changeState(1), which reseeds the grid
		// anyway. The grid must not be null.
		resetCoverWipe();
		gameState = -1;
	}

	/**
	 * Converts a packed cell to its row-major position among all cells by counting cells row by
	 * row. Cell 0x0201 (row 2, column 1) gives 1 + 2 + 1 = 4, which matches stageGrid[2][1][5]. A
	 * cell not found gives 14, the last stage.
	 */
	private static int findStageIndex(int cell)
	{
		int row = cell >> 8;
		int col = cell & 0xf;
		int index = 0;
		for (int i = 0; i < 8; ++i)
		{
			for (int j = 0; j < stageGrid[i].length; ++j)
			{
				if (i == row && j == col)
				{
					return index;
				}
				++index;
			}
		}
		return 14;
	}

	/**
	 * Sets up a new stage from tuning index stage (0 to 14): it builds the wheel, empties the ball
	 * pool, loads speed, spawn interval, ball types, bomb timing and time limit from the tables,
	 * and lays out the ring arcs. It leaves score, sparks and stateTimer at zero.
	 */
	private static void startStage(int stage)
	{
		// Fresh nodes each stage, so no piece or link from the last stage survives.
		wheelNodes = new Board[6];
		for (int i = 0; i < 6; ++i)
		{
			wheelNodes[i] = new Board();
		}
		// Each node's neighbours are listed in order left, right, top, bottom, as updateBalls
		// places them. The centre starts as node 0.
		wheelNodes[0].link(wheelNodes[3], wheelNodes[1], wheelNodes[4], wheelNodes[5]);
		wheelNodes[1].link(wheelNodes[0], wheelNodes[2], wheelNodes[4], wheelNodes[5]);
		wheelNodes[2].link(wheelNodes[1], wheelNodes[3], wheelNodes[4], wheelNodes[5]);
		wheelNodes[3].link(wheelNodes[2], wheelNodes[0], wheelNodes[4], wheelNodes[5]);
		wheelNodes[4].link(wheelNodes[1], wheelNodes[3], wheelNodes[0], wheelNodes[2]);
		wheelNodes[5].link(wheelNodes[1], wheelNodes[3], wheelNodes[2], wheelNodes[0]);
		wheelCurrent = wheelNodes[0];
		resetBallPool();
		newBest = false;
		backdropDirty = true;
		bombCount = startBombTable[stage];
		ballSpeed = speedTable[stage];
		spawnInterval = spawnIntervalTable[stage];
		ballTypeCount = ballTypeCountTable[stage];
		bombInterval = bombIntervalTable[stage];
		bombLimit = 9;
		// Tables hold 3, so this is 2.
		runTailLength = runLengthTable[stage] - 1;
		// Seconds to milliseconds: 180 gives 180000.
		timeLimitMs = timeLeftMs = timeLimitTable[stage] * 1000;
		// Rings grow outward 13 px in x and 11 px in y each step (right and bottom get 3 px more).
		// Ring 0 is (83, 69, 132, 114) and ring 5 is (18, 14, 197, 169), all inside the 212 × 180
		// backdrop.
		slotRects = new int[columnCount][4];
		bombTimer = 0;
		sparkGoal = sparkGoalTable[stage];
		score = 0;
		ballLimit = 5;
		sparkIndex = 0;
		smallestChamberCount = 0;
		bombUseCycle = 0;
		stateTimer = -1;
		bonusScore = 0;
		stateTimer = -1;
		for (int i = 0; i < columnCount; ++i)
		{
			slotRects[i][0] = 96 - (i + 1) * 13;
			slotRects[i][1] = 80 - (i + 1) * 11;
			slotRects[i][2] = 116 + (i + 1) * 13 + 3;
			slotRects[i][3] = 100 + (i + 1) * 11 + 3;
		}
		columnColors = new int[columnCount];
		columnBalls = new Tile[columnCount];
		for (int i = 0; i < columnCount; ++i)
		{
			// Empty rings alternate between two fixed colours by parity.
			columnColors[i] = i % 2 == 0 ? 6845322 : 9936820;
		}
		// The frame in which play starts draws with stateTimer 0.
		stateTimer = 0;
		// Drops sparks left over from the last stage.
		for (int i = 0; i < 50; ++i)
		{
			sparks[i] = null;
		}
	}

	/**
	 * Clears per-attempt counters, end flags and the clock. The retry path and the menu loader
	 * call it before startStage or before the map is shown.
	 */
	private static void resetStageState()
	{
		for (int i = 0; i < 6; ++i)
		{
			wheelNodes = null;
		}
		// Empties the ball pool so nothing from the last attempt is drawn.
		resetBallPool();
		score = 0;
		columnCount = 6;
		menuSelection = 0;
		stateTimer = 0;
		sparksCollected = 0;
		removedCount = 0;
		bombTimer = 0;
		columnColors = new int[columnCount];
		columnBalls = new Tile[columnCount];
		for (int i = 0; i < columnCount; ++i)
		{
			columnColors[i] = i % 2 == 0 ? 6845322 : 9936820;
		}
		backdropDirty = true;
		// The clock restarts at zero for the next attempt.
		elapsedMs = 0L;
		largestChamberCount = 0;
		stateTimer = -1;
		canRetry = false;
		stageCleared = false;
		stampShown = false;
		animStep = 0;
	}

	/**
	 * One frame, called through repaint and serviceRepaints from run. The order is fixed: key
	 * snapshot, edge detection, shake offset, the state switch, undoing the shake, then advancing
	 * stateTimer. A state branch that returns early skips the last two steps for that frame.
	 */
	public final void paint(Graphics g)
	{
		System.out.println("\u6e38\u620f\u7684\u5f53\u524d\u72b6\u6001\u662f --->s_gameState == " + gameState);
		// While paused only a prompt is drawn. keyPressed clears gamePaused on any key. The check
		// here uses pressedKeys left from the last unpaused frame.
		if (gamePaused)
		{
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(16777215);
			g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed ", getWidth() >> 1, getHeight() >> 1, 17);
			if (checkKeyPress())
			{
				gamePaused = false;
			}
			return;
		}
		screen = g;
		directScreen = DirectUtils.getDirectGraphics(g);
		int keyBits;
		// An empty queue means no change since the last frame, so the live heldKeys stand in for a
		// snapshot.
		if (keyQueueTail == keyQueueHead)
		{
			keyBits = heldKeys;
		}
		else
		{
			keyBits = keyQueue[keyQueueHead];
			keyQueueHead = (keyQueueHead + 1) % 6;
		}
		// pressedKeys holds only the bits that went down this frame, and every isKeyPressed test
		// reads them.
		pressedKeys = ~prevKeys & keyBits;
		prevKeys = keyBits;
		// pressGap counts frames since the last new press.
		++pressGap;
		if (pressedKeys != 0)
		{
			// A repeat of the same keys within 4 frames becomes a double tap and clears
			// lastPressKeys, so a third press starts over.
			if (lastPressKeys != 0 && pressGap < 4 && lastPressKeys == pressedKeys)
			{
				doubleTapKeys = pressedKeys;
				lastPressKeys = 0;
			}
			else
			{
				pressGap = 0;
				doubleTapKeys = 0;
				lastPressKeys = pressedKeys;
			}
		}
		else if (doubleTapKeys != 0)
		{
			doubleTapKeys = 0;
		}
		// The offset is undone with the opposite translate after the switch, so states never see a
		// lasting translation. Parity of stateTimer flips its sign every frame.
		if (shakeActive)
		{
			if (stateTimer % 2 == 0)
			{
				if (shakeAxis == 0)
				{
					screen.translate(shakeAmount, 0);
				}
				else
				{
					screen.translate(0, shakeAmount);
				}
			}
			else if (shakeAxis == 0)
			{
				screen.translate(-shakeAmount, 0);
			}
			else
			{
				screen.translate(0, -shakeAmount);
			}
		}
		switch (gameState)
		{
			// Logo screen on white. After 20 frames changeState(1) seeds the cover wipe and sets
			// pendingState 1. The wipe then runs, and 20 frames later gameState becomes 1.
			case -1:
				g.setColor(16777215);
				g.fillRect(0, 0, 320, 240);
				if (scrollStep > 0)
				{
					try
					{
						if (logoImage == null)
						{
							logoImage = Image.createImage(RES_PATH + "/logo.png");
						}
						else
						{
							g.drawImage(logoImage, 160, 120, 3);
						}
					}
					catch (IOException ex)
					{
						System.out.println("logo is null");
					}
				}
				// changeState resets stateTimer, and the return skips this frame's drawing and the
				// timer increment.
				if (pendingState != 1 && stateTimer > 20)
				{
					pendingState = 1;
					stateTimer = 0;
					changeState(1);
					return;
				}
				if (pendingState == 1)
				{
					drawCoverWipe(g);
					if (stateTimer > 20)
					{
						gameState = pendingState;
						pendingState = -1;
					}
				}
				break;
			// Sound prompt. Mask 81920 is left soft (65536) or '*' (16384) and turns sound on.
			// Mask 163840 is right soft (131072) or '#' (32768) and turns it off. Both go to the
			// first loader, state 7.
			case 1:
				g.setColor(0);
				g.fillRect(0, 0, 320, 240);
				g.setColor(16773120);
				g.setFont(menuFont);
				g.drawString("\u5f00\u542f\u97f3\u4e50\uff1f", 160, 120, 33);
				g.drawString("\u662f", 0, 240 - fontMenu.getLineHeight() - 10, 20);
				g.drawString("\u5426", 302, 240 - fontMenu.getLineHeight() - 10, 20);
				if (isKeyPressed(81920))
				{
					soundOn = true;
					changeState(7);
					break;
				}
				if (isKeyPressed(163840))
				{
					soundOn = false;
					changeState(7);
				}
				break;
			// Title screen. playMusic does nothing while the same player is already started, so
			// calling it every frame is harmless.
			case 2:
				playMusic(0, -1);
				g.drawImage(menuBackground2, 0, 0, 0);
				g.setFont(menuFont);
				g.setColor(255, 0, 0);
				// The prompt is drawn on 12 of every 17 frames (stateTimer % 17 from 5 to 16),
				// which makes it blink.
				if (stateTimer % 17 > 4)
				{
					fontSmall.wrapText(screen, langText[68], 0, 210, 320, 0, 17);
				}
				// Arriving from the first loader, the screen is revealed by the uncover wipe.
				if (previousState == 7)
				{
					drawUncoverWipe(g);
				}
				else if (pendingState == 6)
				{
					drawCoverWipe(g);
					if (stateTimer > 22)
					{
						gameState = pendingState;
						pendingState = -1;
						stateTimer = 0;
						menuBackground2 = null;
					}
				}
				// Keys are ignored for the first 20 frames and once the wipe to the loader has
				// started.
				if (checkKeyPress() && pendingState != 6 && stateTimer > 20)
				{
					changeState(6);
				}
				break;
			// Main menu. Items slide in while menuReady is false. Once ready, a pending target is
			// applied first, with the menu and animation that target needs, and otherwise the menu
			// is drawn and takes input.
			case 3:
				drawMenuBackground();
				if (!menuReady)
				{
					animateMenuItems(menuAnimType, currentMenu);
				}
				else if (menuReady)
				{
					// Mode menu: its items and banner text are set here, on the first ready frame
					// after the main menu slid out.
					if (pendingState == 8)
					{
						gameState = pendingState;
						pendingState = -1;
						currentMenu = gameModeMenu;
						startMenuAnimation(0);
						queueTextIndex(31);
						break;
					}
					// Info screens need no menu, only their scroll reset.
					if (pendingState == 10 || pendingState == 17 || pendingState == 12)
					{
						textScroll = 0;
						gameState = pendingState;
						pendingState = -1;
						break;
					}
					if (pendingState == 11)
					{
						gameState = pendingState;
						pendingState = -1;
						if (soundOn)
						{
							currentMenu = soundOnMenu;
						}
						else
						{
							currentMenu = soundOffMenu;
						}
						startMenuAnimation(4);
						break;
					}
					if (pendingState == 18)
					{
						currentMenu = exitMenu;
						gameState = pendingState;
						pendingState = -1;
						menuSelection = 0;
						startMenuAnimation(6);
						break;
					}
					if (pendingState != -1)
					{
						gameState = pendingState;
						pendingState = -1;
						break;
					}
					// Banner and labels are drawn over the items, and input runs after drawing, so
					// a choice takes effect next frame.
					drawMenuItems(currentMenu);
					drawBanner();
					drawButtonLabels(62, -1);
					handleMenuInput();
					drawButtonLabels(62, -1);
				}
				// Coming from the loader, the uncover wipe shows for 20 frames over the menu.
				if (previousState == 6 && stateTimer < 20)
				{
					drawUncoverWipe(g);
				}
				updateMenuHighlight();
				break;
			// Menu loader. loadStageImages runs one step per frame and returns true once past 100.
			// After a result (114) or title award (121) it returns to the stage map of gameMode,
			// and otherwise to the main menu.
			case 6:
				if (loadStageImages())
				{
					if (previousState != 114 && previousState != 121)
					{
						changeState(3);
						break;
					}
					// Starts the map camera 240 px below its target, so the map scrolls into
					// place.
					cameraX = 0;
					cameraY = 240;
					previousState = gameState;
					pendingState = -1;
					gameState = gameMode;
					queueCellText();
				}
				break;
			// First loader. Frames 1 to 3 load one image each, and from frame 10 the counter gains
			// 5 per frame on top of paint's 1 until it passes 100, then the title screen follows.
			case 7:
				g.setColor(0);
				try
				{
					if (stateTimer == 1)
					{
						logoImage = null;
						spriteImages[11] = null;
						menuBackground = Image.createImage(RES_PATH + "/menubg.png");
					}
					else if (stateTimer == 2)
					{
						Image.createImage(RES_PATH + "/title.png");
					}
					else if (stateTimer == 3)
					{
						menuBackground2 = Image.createImage(RES_PATH + "/menubg2.png");
					}
					else if (stateTimer < 100 && stateTimer > 9)
					{
						// Frames 4 to 9 only advance normally, leaving the bar still briefly.
						stateTimer += 5;
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// Bar drawn from the counter, capped at 100.
				drawLoadingBar(stateTimer);
				if (stateTimer > 100)
				{
					changeState(2);
				}
				break;
			// Mode menu, drawn 15 px lower than the main menu. Pending targets are applied only
			// when the slide animation has finished.
			case 8:
				drawMenuBackground();
				if (menuReady)
				{
					if (pendingState == 3)
					{
						if (!ecapUrl.equals("0"))
						{
							currentMenu = mainMenuItemsExt;
						}
						else
						{
							currentMenu = mainMenuItems;
						}
						startMenuAnimation(2);
						stateTimer = 0;
						previousState = gameState;
						gameState = pendingState;
						pendingState = -1;
						menuSelection = 0;
						queueTextIndex(24);
					}
					else if (pendingState == 16)
					{
						// The titles menu shares titlesMenu. Unlocked entries are replaced by
						// their high-byte text index, and locked ones keep 17.
						currentMenu = titlesMenu;
						for (int i = 0; i < currentMenu.length; ++i)
						{
							if ((unlockFlags[i] & 0xff) != 0)
							{
								currentMenu[i] = unlockFlags[i] >> 8 & 0xff;
							}
						}
						startMenuAnimation(2);
						queueTextIndex(36);
						previousState = gameState;
						gameState = pendingState;
						pendingState = -1;
					}
					else if (pendingState != 14 && pendingState != 15)
					{
						// The menu is offset 15 px down for this screen only, and the translate is
						// undone before the banner.
						g.translate(0, 15);
						drawMenuItems(currentMenu);
						g.translate(0, -15);
						drawBanner();
						drawButtonLabels(62, -1);
						handleMenuInput();
					}
					else
					{
						// Entering the map of either mode: the camera starts off-screen and the
						// banner shows the cell text.
						cameraX = 0;
						cameraY = 240;
						previousState = gameState;
						gameState = pendingState;
						pendingState = -1;
						queueCellText();
					}
				}
				else
				{
					g.translate(0, 15);
					animateMenuItems(menuAnimType, currentMenu);
					g.translate(0, -15);
				}
				updateMenuHighlight();
				break;
			// Stats panel: 15 frames of growth, then labels, percentage cleared, cleared count,
			// record count and the unlocked titles.
			case 10:
			{
				// Row pitch of the title grid: small font height plus 3.
				int minFontHeight = Font.getFont(0, 0, 8).getHeight() + 3;
				drawMenuBackground();
				if (pendingState == -1 && stateTimer <= 15)
				{
					drawGrowingPanel(61, 20, 198, 175, stateTimer);
					break;
				}
				// Leaving: the panel shrinks for 8 frames, then the main menu.
				if (pendingState == 3)
				{
					drawShrinkingPanel(61, 20, 198, 175, stateTimer);
					if (stateTimer > 8)
					{
						changeState(3);
						pendingState = -1;
					}
					break;
				}
				if (stateTimer > 15)
				{
					drawPanel(61, 20, 198, 175);
					fontSmallPlain.wrapText(screen, langText[69], 66, 27, 198, fontMenu.getLineHeight(), 20);
					fontSmall.wrapText(screen, langText[70], 66, 45, 198, fontMenu.getLineHeight(), 20);
					fontSmallPlain.wrapText(screen, langText[71], 66, 63, 198, fontMenu.getLineHeight(), 20);
					fontSmall.wrapText(screen, langText[72], 66, 81, 198, fontMenu.getLineHeight(), 20);
					fontSmallPlain.wrapText(screen, langText[73], 66, 99, 198, fontMenu.getLineHeight(), 20);
					fontSmallPlain.wrapText(screen, langText[74], 66, 117, 198, fontMenu.getLineHeight(), 20);
					// Counts cells with status 2.
					int cleared = 0;
					for (int i = 0; i < stageGrid.length; ++i)
					{
						for (int j = 0; j < stageGrid[i].length; ++j)
						{
							if (stageGrid[i][j][3] != 1 && stageGrid[i][j][3] == 2)
							{
								++cleared;
							}
						}
					}
					// Integer percent of the 15 cells: 6 cleared gives 40.
					int scorePercent = cleared * 100 / 15;
					fontSmall.wrapText(screen, scorePercent + "%", 206, 31, 198, fontMenu.getLineHeight(), 20);
					fontSmall.wrapText(screen, cleared + "/" + 15, 167, 68, 198, fontMenu.getLineHeight(), 20);
					fontSmall.wrapText(screen, recordCount + "", 207, 103, 198, fontMenu.getLineHeight(), 20);
					// Unlocked titles fill a 3-column grid, 65 px apart. Title 4 goes to column 1
					// of row 2.
					for (int i = 0; i < unlockFlags.length; ++i)
					{
						if ((unlockFlags[i] & 0xf) != 0)
						{
							fontSmall.wrapText(g, langText[i + 12] + "", 66 + i % 3 * 65,
									138 + i / 3 * minFontHeight + 5, 198, 155, 20);
						}
					}
					drawBanner();
					handleMenuInput();
					drawButtonLabels(-1, 63);
				}
				break;
			}
			// Sound menu, offset 20 px down. Returning to the main menu selects item 2.
			case 11:
				drawMenuBackground();
				if (menuReady)
				{
					if (pendingState == 3)
					{
						if (!ecapUrl.equals("0"))
						{
							currentMenu = mainMenuItemsExt;
						}
						else
						{
							currentMenu = mainMenuItems;
						}
						startMenuAnimation(2);
						previousState = gameState;
						gameState = pendingState;
						menuSelection = 2;
						queueTextIndex(26);
						pendingState = -1;
						break;
					}
					g.translate(0, 20);
					drawMenuItems(currentMenu);
					g.translate(0, -20);
					drawBanner();
					updateMenuHighlight();
					handleMenuInput();
					drawButtonLabels(62, -1);
					break;
				}
				g.translate(0, 20);
				animateMenuItems(menuAnimType, currentMenu);
				g.translate(0, -20);
				break;
			// Credits. Down (mask 2) scrolls one line up to creditCount - 4, up (mask 1) scrolls
			// back to 0.
			case 12:
				if (isKeyPressed(2))
				{
					if (textScroll < creditCount - 4)
					{
						++textScroll;
					}
					else
					{
						textScroll = creditCount - 4;
					}
				}
				else if (isKeyPressed(1))
				{
					if (textScroll > 0)
					{
						--textScroll;
					}
					else
					{
						textScroll = 0;
					}
				}
				// The panel grows while nothing is pending and shrinks for 8 frames after right
				// soft sets pendingState 3.
				drawMenuBackground();
				if (pendingState == -1)
				{
					drawGrowingPanel(61, 30, 198, 155, stateTimer);
				}
				else if (pendingState == 3)
				{
					drawShrinkingPanel(61, 30, 198, 155, stateTimer);
					if (stateTimer > 8)
					{
						changeState(3);
						queueTextIndex(29);
						pendingState = -1;
					}
				}
				// Text and input start only once the panel is full size.
				if (stateTimer > 15)
				{
					drawMenuText();
					drawBanner();
					handleMenuInput();
					drawButtonLabels(-1, 63);
				}
				break;
			// Stage map for mode 14 or 15: cursor movement, camera centring, entering a stage or
			// going back to the mode menu.
			case 14:
			case 15:
				// The map keeps drawing until the cover wipe to the stage loader has run 20
				// frames.
				if (pendingState != 129 || stateTimer < 20)
				{
					drawStageMap(g);
					if (stateTimer > 21)
					{
						drawBanner();
					}
					drawButtonLabels(62, 63);
				}
				// Right soft set pendingState 8 below. Here the mode menu is shown with the
				// current mode selected (gameMode - 14).
				if (pendingState == 8)
				{
					currentMenu = gameModeMenu;
					startMenuAnimation(0);
					previousState = gameState;
					gameState = pendingState;
					pendingState = -1;
					queueTextIndex((menuSelection = gameMode - 14) + 31);
					break;
				}
				// After 23 wipe frames the stage loader (129) takes over with its timer at 0.
				if (pendingState == 129 && stateTimer > 23)
				{
					stateTimer = 0;
					previousState = gameState;
					gameState = pendingState;
					break;
				}
				if (pendingState == 129 && stateTimer <= 23)
				{
					drawCoverWipe(g);
					break;
				}
				if (pendingState != 8)
				{
					// cursorPos: high byte is the row, low byte the column
					if (isKeyPressed(2))
					{
						// Down: next row. Row 7 has one cell, so the column is cleared there.
						// Other rows have at most two cells, so column 2 becomes 1.
						cursorPos += 256;
						if (cursorPos >> 8 == 7)
						{
							cursorPos &= 0xff00;
						}
						else if ((cursorPos & 0xff) == 2)
						{
							--cursorPos;
						}
						// Clamps the row to the last row of the map.
						if (cursorPos >> 8 >= stageGrid.length)
						{
							cursorPos = stageGrid.length - 1 << 8;
						}
						if (cursorPos >> 8 >= stageGrid.length)
						{
							cursorPos = stageGrid.length - 1 << 8;
						}
					}
					else if (isKeyPressed(1))
					{
						// Up: previous row, not below 0. Row 0 has a single cell, so its column is
						// dropped. Other rows keep the column, with 2 becoming 1.
						int oldPos = cursorPos;
						cursorPos = (cursorPos >> 8) - 1;
						if (cursorPos < 0)
						{
							cursorPos = 0;
						}
						cursorPos <<= 8;
						if (cursorPos >> 8 != 0)
						{
							if ((oldPos & 0xff) == 2)
							{
								oldPos = 1;
							}
							cursorPos |= oldPos & 0xff;
						}
					}
					else if (isKeyPressed(8))
					{
						// Right only while a cell exists to the right. Left only above column 0.
						if ((cursorPos & 0xff) < stageGrid[cursorPos >> 8].length - 1)
						{
							++cursorPos;
						}
					}
					else if (isKeyPressed(4) && (cursorPos & 0xff) != 0)
					{
						--cursorPos;
					}
					// Any new key re-aims the camera at the cursor cell. The camera first jumps to
					// the old target so each move animates from there. Cell x 52, y 162 gives
					// target 108, -105.
					if (checkKeyPress())
					{
						try
						{
							cameraX = targetCameraX;
							cameraY = targetCameraY;
							int stageX = stageGrid[cursorPos >> 8][cursorPos & 0xf][0];
							int stageY = stageGrid[cursorPos >> 8][cursorPos & 0xf][1];
							targetCameraX = 160 - stageX;
							targetCameraY = 57 - stageY;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					// Mask 15 is any of the four directions. It refreshes the banner for the new
					// cell, or shows text 47 when the cell is blocked.
					if (isKeyPressed(15))
					{
						if (stageGrid[cursorPos >> 8][cursorPos & 0xf][3] != 1)
						{
							queueCellText();
							break;
						}
						queueTextIndex(47);
						break;
					}
					// Fire or left soft enters the stage. In mode 14 any cell without status 1 can
					// be played. In mode 15 only cleared cells (status 2) can.
					if (isKeyPressed(1114112))
					{
						if (gameMode == 14 && stageGrid[cursorPos >> 8][cursorPos & 0xf][3] == 1
								|| (stageGrid[cursorPos >> 8][cursorPos & 0xf][3] == 1 || gameMode != 14)
										&& (stageGrid[cursorPos >> 8][cursorPos & 0xf][3] != 2 || gameMode != 15))
						{
							break;
						}
						changeState(129);
						break;
					}
					// Right soft: the camera scrolls off downward, the panel slides out, and case
					// 8 above switches once pendingState 8 is seen.
					if (isKeyPressed(131072))
					{
						targetCameraY = 240;
						previousState = gameState;
						pendingState = 8;
						menuSelection = 0;
						queueTextIndex(31 + menuSelection);
						stateTimer = 0;
					}
				}
				break;
			// Titles menu, offset 15 px. Right soft returns to the mode menu with item 2 selected.
			case 16:
				drawMenuBackground();
				if (menuReady)
				{
					if (pendingState == 8)
					{
						currentMenu = gameModeMenu;
						startMenuAnimation(2);
						previousState = gameState;
						gameState = pendingState;
						menuSelection = 2;
						queueTextIndex(33);
						pendingState = -1;
						break;
					}
					g.translate(0, 15);
					drawMenuItems(currentMenu);
					g.translate(0, -15);
					drawBanner();
					updateMenuHighlight();
					handleMenuInput();
					drawButtonLabels(-1, 63);
					break;
				}
				g.translate(0, 15);
				animateMenuItems(menuAnimType, currentMenu);
				g.translate(0, -15);
				break;
			// Rules. Scrolling stops at ruleCount - 3 so the last lines stay in view.
			case 17:
				if (isKeyPressed(2))
				{
					if (textScroll < ruleCount - 3)
					{
						++textScroll;
					}
					else
					{
						textScroll = ruleCount - 3;
					}
				}
				else if (isKeyPressed(1))
				{
					if (textScroll > 0)
					{
						--textScroll;
					}
					else
					{
						textScroll = 0;
					}
				}
				drawMenuBackground();
				if (pendingState == -1)
				{
					drawGrowingPanel(61, 30, 198, 155, stateTimer);
				}
				else if (pendingState == 3)
				{
					drawShrinkingPanel(61, 30, 198, 155, stateTimer);
					if (stateTimer > 8)
					{
						changeState(3);
						queueTextIndex(27);
						pendingState = -1;
					}
				}
				if (stateTimer > 15)
				{
					drawMenuText();
					drawBanner();
					handleMenuInput();
					drawButtonLabels(-1, 63);
				}
				break;
			// Exit confirmation, offset 20 px. Going back selects the last main menu item.
			case 18:
				drawMenuBackground();
				if (menuReady)
				{
					if (pendingState == 3)
					{
						if (!ecapUrl.equals("0"))
						{
							currentMenu = mainMenuItemsExt;
						}
						else
						{
							currentMenu = mainMenuItems;
						}
						startMenuAnimation(2);
						previousState = gameState;
						gameState = pendingState;
						pendingState = -1;
						menuSelection = currentMenu.length - 1;
						queueTextIndex(30);
						break;
					}
					g.translate(0, 20);
					drawMenuItems(currentMenu);
					g.translate(0, -20);
					updateMenuHighlight();
					drawButtonLabels(62, -1);
					handleMenuInput();
					break;
				}
				g.translate(0, 20);
				animateMenuItems(menuAnimType, currentMenu);
				g.translate(0, -20);
				break;
			case 111:
				// Four presses in the order of clearKeySequence (#, #, *, *) set stageCleared. Any
				// other key restarts the sequence.
				if (isKeyPressed(clearKeySequence[clearKeyIndex]))
				{
					if (clearKeyIndex++ >= 3)
					{
						stageCleared = true;
						clearKeyIndex = 0;
					}
				}
				else if (checkKeyPress())
				{
					clearKeyIndex = 0;
				}
				// Right soft pauses. stateTimer is saved because state 112 freezes it, and it is
				// restored on resume.
				if (isKeyPressed(131072))
				{
					savedStateTimer = stateTimer;
					changeState(112);
				}
				// The update runs before drawing so the frame shows this frame's positions.
				// updateBalls may already have switched to state 118.
				updateBalls();
				renderStage();
				g.setClip(0, 0, 320, 240);
				g.drawImage(spriteImages[22], 304, 238, 40);
				break;
			// Pause menu drawn over the frozen stage. paint does not advance stateTimer here, so
			// the branches below count or restore it themselves.
			case 112:
				renderStage();
				if (menuReady)
				{
					if (pendingState == 111)
					{
						// Resuming after a pause from the tutorial returns to state 120.
						if (returnToMenu)
						{
							gameState = 120;
							previousState = 112;
							pendingState = -1;
							returnToMenu = false;
						}
						else
						{
							previousState = gameState;
							gameState = pendingState;
							pendingState = -1;
							stateTimer = savedStateTimer;
						}
					}
					else
					{
						g.translate(0, 20);
						drawMenuItems(currentMenu);
						g.translate(0, -20);
						// Quit to the menu loader: the cover wipe needs a running timer, so it is
						// advanced by hand.
						if (pendingState == 6)
						{
							drawCoverWipe(g);
							if (stateTimer > 22)
							{
								menuSelection = 0;
								gameState = pendingState;
								pendingState = -1;
								stateTimer = 0;
								break;
							}
							// paint skips its increment in state 112, so the wipe timer is
							// advanced here.
							++stateTimer;
						}
						else if (pendingState == 117)
						{
							gameState = pendingState;
							pendingState = -1;
							stateTimer = 0;
						}
					}
				}
				else
				{
					g.translate(0, 20);
					animateMenuItems(menuAnimType, currentMenu);
					g.translate(0, -20);
				}
				updateMenuHighlight();
				// No input while the quit wipe runs.
				if (menuReady && pendingState != 6)
				{
					handleMenuInput();
				}
				drawButtonLabels(62, -1);
				break;
			// Stage intro. pendingState steps through phases: 113 uncover wipe for 20 frames, -3
			// panel growth for 15, -1 stage text waiting for fire or left soft, -4 shrink for 15,
			// then play.
			case 113:
				try
				{
					renderStage();
					if (pendingState == 113 && stateTimer < 20)
					{
						drawUncoverWipe(g);
						break;
					}
					if (pendingState == 113 && stateTimer >= 20)
					{
						pendingState = -3;
						stateTimer = 0;
						break;
					}
					if (pendingState == -3 && stateTimer < 15)
					{
						drawGrowingPanel(55, 125, 198, 80, stateTimer);
						break;
					}
					if (pendingState == -3 && stateTimer >= 15)
					{
						pendingState = -1;
						drawPanel(55, 125, 198, 80);
						titleSprite.setAnimIndex(0);
						break;
					}
					if (pendingState == -4 && stateTimer < 15)
					{
						drawShrinkingPanel(55, 125, 198, 80, stateTimer);
						break;
					}
					if (pendingState == -4 && stateTimer >= 15)
					{
						pendingState = -1;
						gameState = 111;
						// Play starts with stateTimer -1, so its first frame sees 0 and spawns at
						// once. Resetting lastFrameTime keeps intro time off the play clock.
						stateTimer = -1;
						lastFrameTime = System.currentTimeMillis();
						break;
					}
					drawPanel(55, 125, 198, 80);
					// Mode 15 reads the alternate text table, which holds the same indexes.
					if (gameMode == 15)
					{
						fontSmall.wrapText(screen, langText[stageTextIndexesAlt[findStageIndex(cursorPos)]], 60, 125,
								188, 80, 3);
					}
					else
					{
						fontSmall.wrapText(screen, langText[stageTextIndexes[findStageIndex(cursorPos)]], 60, 125, 188,
								80, 3);
					}
					// Icon and soft-key hint at the bottom.
					menuSprite.draw(g, 30, hudBottom);
					drawCursorIcon(g, 2, 2, 225);
					if (isKeyPressed(1114112))
					{
						pendingState = -4;
						stateTimer = 0;
					}
					break;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					break;
				}
			// Result panel. It grows, picks the rank icon by score, then waits for fire. Confirms
			// lead to the stamp, a title award or the loader back to the map.
			case 114:
			{
				renderStage();
				// Leaving for the loader: the result stays drawn under the cover wipe for 22
				// frames.
				if (pendingState == 6)
				{
					drawResultPanel();
					drawCoverWipe(screen);
					if (stateTimer >= 22)
					{
						previousState = gameState;
						gameState = pendingState;
						pendingState = -1;
						stateTimer = 0;
					}
					break;
				}
				if (pendingState == -3 && stateTimer <= 15)
				{
					drawGrowingPanel(61, 30, 198, 155, stateTimer);
					break;
				}
				// Rank animation by score: 12000 gives 3, 6000 gives 1, 4000 gives 2.
				if (pendingState == -3 && stateTimer > 15)
				{
					drawGrowingPanel(61, 30, 198, 155, stateTimer);
					pendingState = -1;
					stateTimer = 0;
					if (score >= 10000)
					{
						menuSprite.setAnimIndex(3);
						break;
					}
					if (score >= 5000)
					{
						menuSprite.setAnimIndex(1);
						break;
					}
					menuSprite.setAnimIndex(2);
					break;
				}
				if (pendingState == -4 && stateTimer < 15)
				{
					drawShrinkingPanel(61, 30, 198, 155, stateTimer);
					break;
				}
				// Nothing sets -4 in this state's own branches, and this path goes to the award
				// screen.
				if (pendingState == -4 && stateTimer >= 15)
				{
					previousState = gameState;
					gameState = 121;
					pendingState = -1;
					stateTimer = 0;
					break;
				}
				drawResultPanel();
				menuSprite.draw(screen, 20, hudBottom);
				if (isKeyPressed(1048576))
				{
					// The first confirm in a result that set a record only shakes the screen and
					// marks the stamp shown (stampShown, read by drawResultPanel). The next
					// confirm checks for a title award before returning to the map.
					if (newBest && !stampShown && gameMode == 15 || gameMode == 14 && !stampShown)
					{
						shakeActive = true;
						shakeAmount = 3;
						stampShown = true;
						break;
					}
					// checkUnlocks awards at most one title, saves progress and sets
					// savedStateTimer to that title's index.
					if (checkUnlocks())
					{
						previousState = gameState;
						gameState = 121;
						stateTimer = 0;
						break;
					}
					// No title: back to the map through the cover wipe and the menu loader.
					previousState = gameState;
					pendingState = 6;
					resetCoverWipe();
					stateTimer = 0;
				}
				break;
			}
			// Rules opened from the pause menu, drawn over the stage. Right soft shrinks the panel
			// and returns to pause with item 2 selected.
			case 117:
				if (isKeyPressed(2))
				{
					if (textScroll < ruleTexts.length - 3)
					{
						++textScroll;
					}
					else
					{
						textScroll = ruleTexts.length - 3;
					}
				}
				else if (isKeyPressed(1))
				{
					if (textScroll > 0)
					{
						--textScroll;
					}
					else
					{
						textScroll = 0;
					}
				}
				renderStage();
				if (pendingState == -1)
				{
					drawGrowingPanel(61, 30, 198, 155, stateTimer);
				}
				else if (pendingState == 112)
				{
					// After 8 shrink frames the pause menu slides back in.
					drawShrinkingPanel(61, 30, 198, 155, stateTimer);
					if (stateTimer > 8)
					{
						gameState = 112;
						menuSelection = 2;
						startMenuAnimation(2);
						pendingState = -1;
					}
				}
				if (stateTimer > 15)
				{
					drawPanel(61, 30, 198, 155);
					drawMenuText();
					// Keeps the banner on the rules entry's text while this screen is up.
					textIndex = 27;
					drawBanner();
					handleMenuInput();
					drawButtonLabels(-1, 63);
				}
				break;
			// End panel after play stops. canRetry shows the failure text with a retry question,
			// and otherwise the success text. Its grow and shrink phases use pendingState -3 and
			// -4.
			case 118:
				renderStage();
				if (pendingState == 6)
				{
					drawCoverWipe(screen);
					if (stateTimer >= 22)
					{
						previousState = gameState;
						gameState = pendingState;
						pendingState = -1;
						stateTimer = 0;
						menuSelection = 0;
					}
					break;
				}
				if (pendingState == -3 && stateTimer <= 15)
				{
					drawGrowingPanel(62, 140, 198, 80, stateTimer);
					break;
				}
				if (pendingState == -3 && stateTimer > 15)
				{
					pendingState = -1;
					drawPanel(62, 140, 198, 80);
					menuSprite.setAnimIndex(0);
					// Music for failure or success. playMusic plays only index 0, so both calls
					// return at once.
					if (canRetry)
					{
						playMusic(6, 1);
						break;
					}
					playMusic(4, 1);
					break;
				}
				if (pendingState == -4 && stateTimer < 15)
				{
					drawShrinkingPanel(62, 140, 198, 80, stateTimer);
					break;
				}
				if (pendingState == -4 && stateTimer >= 15)
				{
					// Retry: the same cell's stage restarts from the intro panel, skipping the
					// uncover wipe.
					if (canRetry)
					{
						resetStageState();
						startStage(stageGrid[cursorPos >> 8][cursorPos & 0xf][5]);
						gameState = 113;
						pendingState = -3;
						stateTimer = 0;
						break;
					}
					// Success: progress and bests are updated before the result screen reads them.
					playMusic(2, 1);
					updateStageStats();
					previousState = gameState;
					gameState = 114;
					pendingState = -3;
					stateTimer = 0;
					break;
				}
				drawPanel(62, 140, 198, 80);
				if (canRetry)
				{
					fontSmall.wrapText(screen, langText[118], 62, 148, 198, 80, 17);
					screen.drawString("\u91cd\u65b0\u6311\u6218?", 160, 178, 17);
					menuSprite.draw(screen, 25, 220);
					drawButtonLabels(60, 61);
				}
				else
				{
					fontSmall.wrapText(screen, langText[107], 62, 148, 198, 50, 17);
					fontSmall.wrapText(screen, langText[108], 62, 178, 198, 50, 17);
					menuSprite.draw(screen, 50, hudBottom);
				}
				// On success any key continues. On failure only fire or left soft retries, and
				// right soft leaves through the cover wipe.
				if (!isKeyPressed(1114112) && (!checkKeyPress() || canRetry))
				{
					if (isKeyPressed(131072) && canRetry)
					{
						previousState = gameState;
						pendingState = 6;
						resetCoverWipe();
						stateTimer = 0;
					}
					break;
				}
				pendingState = -4;
				stateTimer = 0;
				break;
			// Tutorial page, with the banner drawn 58 px higher and the icon beside it.
			case 120:
				try
				{
					renderStage();
					if (pendingState == 113 && stateTimer < 20)
					{
						drawUncoverWipe(g);
						break;
					}
					screen.translate(0, -58);
					drawBanner();
					screen.translate(0, 58);
					titleSprite.draw(screen, bannerIconX, bannerIconY - 58);
					// Each animStep shows tutorialSprite at its own position, and steps 5, 9, 10
					// and 11 show none. Fire advances the step, and step 12 or the left soft key
					// enters the stage intro.
					if (animStep == 4)
					{
						tutorialSprite.draw(screen, 42, 13);
					}
					else if (animStep == 0)
					{
						tutorialSprite.draw(screen, 160, 110);
					}
					else if (animStep != 5)
					{
						if (animStep == 7)
						{
							tutorialSprite.draw(screen, 120, 80);
						}
						else if (animStep == 8)
						{
							tutorialSprite.draw(screen, 47, 80);
						}
						else if (animStep != 9 && animStep != 10 && animStep != 11)
						{
							tutorialSprite.draw(screen, 160, 114);
						}
					}
					// Fire advances the page. Page 12 ends the tutorial into the stage intro.
					// Sprite groups exist for pages below 10, and texts for pages below 12.
					if (isKeyPressed(1048576))
					{
						if (++animStep >= 12)
						{
							pendingState = -3;
							gameState = 113;
							stateTimer = 0;
						}
						if (animStep < 10)
						{
							tutorialSprite.setGroup(animStep);
						}
						if (animStep < 12)
						{
							queueTextIndex(tutorialTextIndexes[animStep]);
						}
					}
					else if (isKeyPressed(65536))
					{
						pendingState = -3;
						gameState = 113;
						stateTimer = 0;
					}
					drawCursorIcon(g, 1, 2, 225);
					g.setClip(0, 0, 320, 240);
					g.drawImage(spriteImages[22], 304, 238, 40);
					// Right soft pauses, and resuming returns here through returnToMenu.
					if (isKeyPressed(131072))
					{
						returnToMenu = true;
						changeState(112);
					}
					break;
				}
				catch (Exception e)
				{
					// Any failure while drawing the tutorial quits the application.
					main.QuitApp();
					break;
				}
			// Title award drawn over the result panel. savedStateTimer holds the title index from
			// checkUnlocks, so the title name is text 12 + index.
			case 121:
			{
				renderStage();
				drawResultPanel();
				menuSprite.draw(screen, 20, hudBottom);
				screen.setClip(0, 0, 320, 240);
				screen.drawImage(spriteImages[11], 35, 120, 0);
				cupSprite.draw(screen, 170, 190);
				fontSmall.wrapText(screen, langText[117], 48, 140, 320, 150, 20);
				if (savedStateTimer != -1)
				{
					fontSmall.wrapText(screen, langText[12 + savedStateTimer], 50, 160, 320, 150, 20);
				}
				drawButtonLabels(65, -1);
				// Fire or left soft starts the cover wipe, and after 22 frames the menu loader
				// takes over.
				if (pendingState == 6)
				{
					drawCoverWipe(screen);
					if (stateTimer >= 22)
					{
						previousState = gameState;
						gameState = pendingState;
						pendingState = -1;
						stateTimer = 0;
					}
					break;
				}
				if (isKeyPressed(1114112))
				{
					previousState = gameState;
					pendingState = 6;
					resetCoverWipe();
					stateTimer = 0;
				}
				break;
			}
			// Stage loader. One load step per frame by stateTimer. At frame 100 (about 8 s at 80
			// ms frames) the stage starts.
			case 129:
				loadStageSpecificImages();
				if (stateTimer == 100)
				{
					startStage(stageGrid[cursorPos >> 8][cursorPos & 0xf][5]);
					resetUncoverWipe();
					// Cell 0 (row 0, column 0) opens with the tutorial, and every other cell opens
					// with the intro panel.
					if (cursorPos == 0)
					{
						gameState = 120;
						pendingState = 120;
						queueTextIndex(tutorialStartTextIndexes[findStageIndex(cursorPos)]);
						break;
					}
					gameState = 113;
					pendingState = 113;
					queueTextIndex(stageTextIndexes[findStageIndex(cursorPos)]);
					break;
				}
				drawLoadingBar(stateTimer);
				break;
			default:
				break;
		}
		// Undoes this frame's shake offset. The amount then falls by one, so a shake of 3 moves
		// the screen 3, 2, 1 and 0 px before it stops.
		if (shakeActive)
		{
			if (stateTimer % 2 == 0)
			{
				if (shakeAxis == 0)
				{
					screen.translate(-shakeAmount, 0);
				}
				else
				{
					screen.translate(0, -shakeAmount);
				}
			}
			else if (shakeAxis == 0)
			{
				screen.translate(shakeAmount, 0);
			}
			else
			{
				screen.translate(0, shakeAmount);
			}
			if (shakeAmount > 0)
			{
				--shakeAmount;
			}
			else
			{
				shakeActive = false;
			}
		}
		// Pause keeps stateTimer frozen so play resumes at the same point of its spawn and
		// animation cycles.
		if (gameState != 112)
		{
			++stateTimer;
		}
	}

	/**
	 * Checks the titles in fixed order and awards the first one earned: 0 when the row 7 cell is
	 * cleared, 4 when every cell is cleared, and 3, 1 or 2 when the current cell's kind is 1, 2 or
	 * 3 and its improved-best count has reached 3. Progress is saved whether or not a title is
	 * awarded.
	 */
	private static boolean checkUnlocks()
	{
		// -1 tells state 121 that no title was awarded.
		savedStateTimer = -1;
		if ((unlockFlags[0] & 0xff) == 0 && stageGrid[7][0][3] == 2)
		{
			unlockFlags[0] |= 1;
			savedStateTimer = 0;
			saveGameData();
			return true;
		}
		if ((unlockFlags[4] & 0xff) == 0)
		{
			boolean allCleared = true;
			for (int row = 0; row < stageGrid.length; ++row)
			{
				for (int col = 0; col < stageGrid[row].length; ++col)
				{
					if (stageGrid[row][col][3] != 2)
					{
						allCleared = false;
						// Setting row past the end stops the outer loop after the break.
						row = 100;
						break;
					}
				}
			}
			if (allCleared)
			{
				unlockFlags[4] |= 1;
				savedStateTimer = 4;
				saveGameData();
				return true;
			}
		}
		if ((unlockFlags[3] & 0xff) == 0 && stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 1
				&& stageGrid[cursorPos >> 8][cursorPos & 0xf][7] >= 3)
		{
			unlockFlags[3] |= 1;
			savedStateTimer = 3;
			saveGameData();
			return true;
		}
		if ((unlockFlags[1] & 0xff) == 0 && stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 2
				&& stageGrid[cursorPos >> 8][cursorPos & 0xf][7] >= 3)
		{
			unlockFlags[1] |= 1;
			savedStateTimer = 1;
			saveGameData();
			return true;
		}
		if ((unlockFlags[2] & 0xff) == 0 && stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 3
				&& stageGrid[cursorPos >> 8][cursorPos & 0xf][7] >= 3)
		{
			unlockFlags[2] |= 1;
			savedStateTimer = 2;
			saveGameData();
			return true;
		}
		saveGameData();
		return false;
	}

	/**
	 * Applies a finished stage to the map. It opens cells linked from the current one, marks the
	 * current cell cleared, and in mode 15 stores a better result in [6] and counts it in [7] and
	 * recordCount.
	 */
	private static void updateStageStats()
	{
		// A 0 link points at cell (0,0), which starts at status 0, so an unused slot changes
		// nothing here.
		for (int i = 0; i < 5; ++i)
		{
			if (stageGrid[stageLinks[cursorPos >> 8][cursorPos & 0xf][i] >> 8][stageLinks[cursorPos >> 8][cursorPos
					& 0xf][i] & 0xff][3] == 1)
			{
				stageGrid[stageLinks[cursorPos >> 8][cursorPos & 0xf][i] >> 8][stageLinks[cursorPos >> 8][cursorPos
						& 0xf][i] & 0xff][3] = 0;
			}
		}
		// Only an open cell becomes cleared. A cell already cleared stays 2.
		if (stageGrid[cursorPos >> 8][cursorPos & 0xf][3] == 0)
		{
			stageGrid[cursorPos >> 8][cursorPos & 0xf][3] = 2;
		}
		int prevResult = stageGrid[cursorPos >> 8][cursorPos & 0xf][6];
		// Kind 3 keeps the longest time: with a best of 60 s, lasting 75 s stores 75.
		if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 3 && prevResult < elapsedMs / 1000L && gameMode == 15)
		{
			stageGrid[cursorPos >> 8][cursorPos & 0xf][7]++;
			stageGrid[cursorPos >> 8][cursorPos & 0xf][6] = (int) (elapsedMs / 1000L);
			newBest = true;
		}
		// Kind 2 keeps the shortest time: with a best of 180 s, finishing in 150 s stores 150.
		// Kind 1 keeps the higher score.
		if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 2)
		{
			if (prevResult > elapsedMs / 1000L && gameMode == 15)
			{
				stageGrid[cursorPos >> 8][cursorPos & 0xf][7]++;
				stageGrid[cursorPos >> 8][cursorPos & 0xf][6] = (int) (elapsedMs / 1000L);
				newBest = true;
			}
		}
		else if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 1 && prevResult < score && gameMode == 15)
		{
			stageGrid[cursorPos >> 8][cursorPos & 0xf][7]++;
			stageGrid[cursorPos >> 8][cursorPos & 0xf][6] = score;
			newBest = true;
		}
		if (newBest && gameMode == 15)
		{
			++recordCount;
		}
	}

	/**
	 * Starts menu animation type by setting each item's start position and stagger, then clears
	 * menuReady until animateMenuItems finishes. A call made while another animation runs is
	 * ignored.
	 */
	private static void startMenuAnimation(int type)
	{
		if (!menuReady)
		{
			return;
		}
		stateTimer = 0;
		menuAnimType = type;
		menuReady = false;
		switch (type)
		{
			// Type 0 rises from below: each item starts 240 px under its rest row and begins 2
			// frames after the one above.
			case 0:
				for (int i = 0; i < currentMenu.length; ++i)
				{
					menuXPos[i] = 60;
					menuAnimOffset[i] = i * -2;
					menuYPos[i] = menuRestY[i] + 240;
				}
				return;
			// Types 1, 5 and 7 slide items out sideways. Only the stagger is set, one frame per
			// item.
			case 1:
			case 5:
			case 7:
				for (int i = 0; i < currentMenu.length; ++i)
				{
					menuAnimOffset[i] = -i;
				}
				break;
			// Types 2, 4 and 6 slide in to x 60: type 2 from alternating sides, type 6 from the
			// left, type 4 from the right.
			case 2:
			case 4:
			case 6:
				for (int i = 0; i < currentMenu.length; ++i)
				{
					if (type == 2)
					{
						menuXPos[i] = i % 2 == 0 ? -260 : 380;
					}
					else if (type == 6)
					{
						menuXPos[i] = -260;
					}
					else if (type == 4)
					{
						menuXPos[i] = 380;
					}
					menuAnimOffset[i] = i * -1;
					menuYPos[i] = menuRestY[i];
				}
				return;
			// Type 3 drops items downward. The last item moves first.
			case 3:
				for (int i = 0; i < currentMenu.length; ++i)
				{
					menuAnimOffset[i] = -(currentMenu.length - i - 1);
				}
				return;
			default:
				break;
		}
	}

	/**
	 * Switches to state. Targets 1, 6, 8, 10, 11 and 129 only set pendingState and start a wipe or
	 * a menu slide, leaving gameState to the current screen, which switches when that animation
	 * ends. Every other target sets gameState at once, after any setup.
	 */
	private static void changeState(int state)
	{
		stateTimer = 0;
		previousState = gameState;
		// The logo screen plays the cover wipe before the sound prompt.
		if (state == 1)
		{
			resetCoverWipe();
			pendingState = state;
			return;
		}
		// The title screen uncovers from black.
		if (state == 2)
		{
			resetUncoverWipe();
		}
		else
		{
			if (state == 6)
			{
				resetCoverWipe();
				pendingState = state;
				return;
			}
			// Main menu: the variant depends on ecapUrl, and the slide-in depends on where the
			// player came from (right from stats, left from rules, else rising).
			if (state == 3)
			{
				if (!ecapUrl.equals("0"))
				{
					currentMenu = mainMenuItemsExt;
				}
				else
				{
					currentMenu = mainMenuItems;
				}
				// previousState was set above to the state being left.
				if (previousState == 10)
				{
					startMenuAnimation(4);
				}
				else if (previousState == 17)
				{
					textScroll = 0;
					startMenuAnimation(6);
				}
				else
				{
					startMenuAnimation(0);
				}
				resetUncoverWipe();
				queueTextIndex(menuSelection + 24);
			}
			else
			{
				// These screens are entered after the main menu slides out. Case 3 of paint
				// applies pendingState.
				if (state == 10)
				{
					startMenuAnimation(5);
					pendingState = state;
					return;
				}
				if (state == 11)
				{
					startMenuAnimation(7);
					pendingState = state;
					return;
				}
				if (state == 8)
				{
					pendingState = state;
					startMenuAnimation(1);
					return;
				}
				// Pause: the sound entry reflects the current setting and the first item is
				// selected.
				if (state == 112)
				{
					currentMenu = pauseMenu;
					if (soundOn)
					{
						currentMenu[1] = 19;
					}
					else
					{
						currentMenu[1] = 23;
					}
					menuSelection = 0;
					startMenuAnimation(2);
					pendingState = -1;
				}
				else
				{
					if (state == 129)
					{
						resetCoverWipe();
						pendingState = state;
						return;
					}
					// Result screen starts in its grow phase.
					if (state == 114)
					{
						pendingState = -3;
					}
				}
			}
		}
		// Reached by every target that did not return early.
		gameState = state;
	}

	/**
	 * Draws a panel at timer steps toward full size. Each missing step insets the sides by 6 px
	 * and top and bottom by height / 30. With height 155 the step is 5: timer 0 gives x + 90,
	 * width 18, height 5, and timer 15 gives the full 198 × 155.
	 */
	private static void drawGrowingPanel(int x, int y, int width, int height, int timer)
	{
		if (timer > 15)
		{
			timer = 15;
		}
		int step = height / 30;
		drawPanel(x + (15 - timer) * 6, y + (15 - timer) * step, 198 - (15 - timer) * 12,
				height - (15 - timer) * (step << 1));
	}

	/**
	 * Each frame the top moves up by y / 15 and the height loses height / 15. With y 30 and height
	 * 155, timer 8 gives y 14 and height 75.
	 */
	private static void drawShrinkingPanel(int x, int y, int width, int height, int timer)
	{
		int step = height / 15;
		drawPanel(x, y - timer * (y / 15), 198, height - timer * step);
	}

	/**
	 * Draws the bordered panel as filled bands. The clip stays at the panel box, so text drawn
	 * right after is confined to it.
	 */
	private static void drawPanel(int x, int y, int width, int height)
	{
		screen.setClip(x - panelInset, y, width + panelShadow, height);
		screen.setColor(23, 19, 10);
		screen.fillRect(x - panelInset, y, 2 + panelShadow, height - 2);
		screen.fillRect(x - panelInset, y, width + panelShadow - 3, 2);
		screen.fillRect(x - panelInset, y + height - 4, width + panelShadow - 3, 2);
		screen.fillRect(x - panelInset + width - 3, y, 2 + panelShadow, height - 2);
		screen.setColor(233, 246, 203);
		screen.fillRect(x - panelInset + 2, y + 2, width + panelShadow - 5, 2);
		screen.setColor(181, 91, 0);
		screen.drawLine(x - panelInset + width - 1, y + 6, x + width + panelShadow - 1, y + height - 3);
		screen.fillRect(x - panelInset + 5, y + height - 2, width + panelShadow - 5, 2);
		screen.setColor(246, 163, 57);
		screen.fillRect(x - panelInset + 2, y + height - 6, width + panelShadow - 5, 2);
		screen.setColor(16173175);
		screen.fillRect(x - panelInset + 2, y + 4, width + panelShadow - 5, height - 10);
	}

	/**
	 * Draws one 20 px frame of the aidImage strip at the bottom-left corner. type selects the
	 * frame, and type 2 is clipped to 16 px wide.
	 */
	private static void drawCursorIcon(Graphics g, int type, int x, int y)
	{
		if (type == 2)
		{
			screen.setClip(6, 225, 16, 20);
		}
		else
		{
			screen.setClip(6, 225, 20, 20);
		}
		screen.drawImage(aidImage, 2 - type * 20, 225, 20);
	}

	/**
	 * Loading screen with a bar filled from progress, capped at 100.
	 */
	private static void drawLoadingBar(int progress)
	{
		if (progress > 100)
		{
			progress = 100;
		}
		screen.setClip(0, 0, 320, 240);
		screen.setColor(0);
		screen.fillRect(0, 0, 320, 240);
		screen.drawImage(spriteImages[6], 160, 120, 3);
		// The small image moves right by progress / 20, 0 to 5 px.
		screen.drawImage(spriteImages[7], 147 + progress / 20, 102, 3);
		// 145 px at 100: progress 60 gives 87 px.
		int width = progress * 145 / 100;
		screen.setColor(15167284);
		screen.fillRect(89, 158, width, 14);
	}

	/**
	 * Seed for drawCoverWipe: all cells empty except the centre 2 × 2 block, which starts at
	 * 2 px.
	 */
	private static void resetCoverWipe()
	{
		wipeSeeded = new boolean[12][16];
		for (int r = 0; r < 12; ++r)
		{
			for (int c = 0; c < 16; ++c)
			{
				wipeSeeded[r][c] = false;
			}
		}
		wipeSizes = new int[12][16];
		for (int r = 0; r < 12; ++r)
		{
			for (int c = 0; c < 16; ++c)
			{
				wipeSizes[r][c] = 0;
			}
		}
		// These four centre cells are the only non-zero ones, so growth spreads outward from rows
		// 5 and 6, columns 7 and 8.
		wipeSizes[5][7] = 2;
		wipeSizes[5][8] = 2;
		wipeSizes[6][7] = 2;
		wipeSizes[6][8] = 2;
	}

	/**
	 * Reverse of drawCoverWipe: cells shrink by 2 px per frame from the centre out, seeding their
	 * outer neighbours. Every cell is drawn each frame, so the picture shows through a shrinking
	 * black grid.
	 */
	private static void drawUncoverWipe(Graphics g)
	{
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		// Seeded flags last one frame only.
		for (int r = 0; r < 12; ++r)
		{
			for (int c = 0; c < 16; ++c)
			{
				wipeSeeded[r][c] = false;
			}
		}
		for (int r = 0; r < 12; ++r)
		{
			for (int c = 0; c < 16; ++c)
			{
				// Cells at full size that are not yet reached stay black. Only cells already
				// shrinking spread.
				if (wipeSizes[r][c] != 20 && !wipeSeeded[r][c])
				{
					// Down and right neighbours are scanned later in this same pass and will
					// subtract their own 2, so they get size + 2. Up and left ones were scanned
					// already, so they take the size as it stands.
					if (r + 1 < 12 && wipeSizes[r + 1][c] > 0 && 6 <= r)
					{
						if (wipeSizes[r + 1][c] == 20)
						{
							wipeSeeded[r + 1][c] = true;
						}
						wipeSizes[r + 1][c] = wipeSizes[r][c] + 2;
					}
					if (r - 1 >= 0 && wipeSizes[r - 1][c] > 0 && 6 > r)
					{
						if (wipeSizes[r - 1][c] == 20)
						{
							wipeSeeded[r - 1][c] = true;
						}
						wipeSizes[r - 1][c] = wipeSizes[r][c];
					}
					if (c + 1 < 16 && wipeSizes[r][c + 1] > 0 && 8 <= c)
					{
						if (wipeSizes[r][c + 1] == 20)
						{
							wipeSeeded[r][c + 1] = true;
						}
						wipeSizes[r][c + 1] = wipeSizes[r][c] + 2;
					}
					if (c - 1 >= 0 && wipeSizes[r][c - 1] > 0 && 8 >= c)
					{
						if (wipeSizes[r][c - 1] == 0)
						{
							wipeSeeded[r][c - 1] = true;
						}
						wipeSizes[r][c - 1] = wipeSizes[r][c];
					}
					// Shrinking stops at 0.
					if (wipeSizes[r][c] < 20)
					{
						wipeSizes[r][c] -= 2;
					}
				}
				// Each square is centred in its 20 px cell.
				g.fillRect(c * 20 + 10 - wipeSizes[r][c] / 2, r * 20 + 10 - wipeSizes[r][c] / 2, wipeSizes[r][c],
						wipeSizes[r][c]);
			}
		}
	}

	/**
	 * Seed for drawUncoverWipe: the whole screen is black, with the centre 2 × 2 block already
	 * 2 px smaller.
	 */
	private static void resetUncoverWipe()
	{
		wipeSeeded = new boolean[12][16];
		for (int r = 0; r < 12; ++r)
		{
			for (int c = 0; c < 16; ++c)
			{
				wipeSeeded[r][c] = false;
			}
		}
		wipeSizes = new int[12][16];
		for (int r = 0; r < 12; ++r)
		{
			for (int c = 0; c < 16; ++c)
			{
				wipeSizes[r][c] = 20;
			}
		}
		wipeSizes[5][7] -= 2;
		wipeSizes[5][8] -= 2;
		wipeSizes[6][7] -= 2;
		wipeSizes[6][8] -= 2;
	}

	/**
	 * Black wipe that covers the screen. Each cell is a square of 0 to 20 px on a 16 × 12 grid of
	 * 20 px cells. A growing cell seeds its outer neighbours (down or up from row 6, right or left
	 * from column 8), and wipeSeeded keeps a cell seeded this frame from growing in the same
	 * frame, so the wave moves one ring per frame from the centre.
	 */
	private static void drawCoverWipe(Graphics g)
	{
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		for (int r = 0; r < 12; ++r)
		{
			for (int c = 0; c < 16; ++c)
			{
				wipeSeeded[r][c] = false;
			}
		}
		for (int r = 0; r < 12; ++r)
		{
			for (int c = 0; c < 16; ++c)
			{
				// Only non-zero cells grow and spread. Zero cells are neither drawn nor changed
				// until seeded.
				if (wipeSizes[r][c] != 0 && !wipeSeeded[r][c])
				{
					// Down and right neighbours are scanned later in this pass and will add their
					// own 2, so they get size - 2 to end this frame equal to this cell. Up and
					// left ones were scanned already and take the size as it stands.
					if (r + 1 < 12 && wipeSizes[r + 1][c] < 20 && 6 <= r)
					{
						if (wipeSizes[r + 1][c] == 0)
						{
							wipeSeeded[r + 1][c] = true;
						}
						wipeSizes[r + 1][c] = wipeSizes[r][c] - 2;
					}
					if (r - 1 >= 0 && wipeSizes[r - 1][c] < 20 && 6 > r)
					{
						if (wipeSizes[r - 1][c] == 0)
						{
							wipeSeeded[r - 1][c] = true;
						}
						wipeSizes[r - 1][c] = wipeSizes[r][c];
					}
					if (c + 1 < 16 && wipeSizes[r][c + 1] < 20 && 8 <= c)
					{
						if (wipeSizes[r][c + 1] == 0)
						{
							wipeSeeded[r][c + 1] = true;
						}
						wipeSizes[r][c + 1] = wipeSizes[r][c] - 2;
					}
					if (c - 1 >= 0 && wipeSizes[r][c - 1] < 20 && 8 >= c)
					{
						if (wipeSizes[r][c - 1] == 0)
						{
							wipeSeeded[r][c - 1] = true;
						}
						wipeSizes[r][c - 1] = wipeSizes[r][c];
					}
					// Growth stops at 20 px, a fully black cell.
					if (wipeSizes[r][c] < 20)
					{
						wipeSizes[r][c] += 2;
					}
					// Drawn centred in its cell, so a 20 px square covers the cell completely.
					g.fillRect(c * 20 + 10 - wipeSizes[r][c] / 2, r * 20 + 10 - wipeSizes[r][c] / 2,
							wipeSizes[r][c], wipeSizes[r][c]);
				}
			}
		}
	}

	/**
	 * Empties the ball pool and sets the empty-list form: free slot 0, head 0, tail -1. Traversals
	 * end at once because balls[0] is null.
	 */
	private static void resetBallPool()
	{
		ballPrevIndex = new int[100];
		ballNextIndex = new int[100];
		ballActive = new int[100];
		ballSortNext = new int[100];
		for (int i = 0; i < 100; ++i)
		{
			ballPrevIndex[i] = -1;
			balls[i] = null;
			ballNextIndex[i] = -1;
			ballActive[i] = -1;
			freeSlot = 0;
			firstBallIndex = 0;
			lastBallIndex = -1;
		}
	}

	/**
	 * Drops play-phase images before the menu loader refills the shared slots. spriteImages 6 and
	 * 7 (loading bar) and 10 (menu bar) are kept because the loaders and menus still draw them.
	 */
	private static void releaseStageImages()
	{
		ballImage = null;
		ballImage = null;
		stageBackground = null;
		midBallImage = null;
		bombImage = null;
		lightImage = null;
		ballBombImage = null;
		sideImage = null;
		effectSprite = null;
		backdropGraphics = null;
		backdropImage = null;
		for (int i = 0; i < spriteImages.length; ++i)
		{
			if (i != 10 && i != 6 && i != 7)
			{
				spriteImages[i] = null;
			}
		}
		for (int i = 0; i < hudImages.length; ++i)
		{
			hudImages[i] = null;
		}
		tutorialSprite = null;
	}

	/**
	 * Menu loader, one step per frame keyed by stateTimer, which paint advances. It returns true
	 * only once the counter passes 100, after resetting stage state, reading the save and starting
	 * music. A load error returns false for that frame while the counter keeps moving.
	 */
	private static boolean loadStageImages()
	{
		try
		{
			aidImage = Image.createImage(RES_PATH + "/sennales.png");
			switch (stateTimer)
			{
				// Step 1 frees play images first so the menu images have room.
				case 1:
					releaseStageImages();
					System.gc();
					if (menuSprite == null)
					{
						(menuSprite = new SpriteAnimation(RES_PATH + "/r1.act", RES_PATH + "/r1.png")).setAnimIndex(0);
					}
					break;
				case 2:
					if (titleSprite == null)
					{
						(titleSprite = new SpriteAnimation(RES_PATH + "/r2.act", RES_PATH + "/r2.png")).setAnimIndex(3);
					}
					break;
				case 3:
					if (menuBackground == null)
					{
						menuBackground = Image.createImage(RES_PATH + "/menubg.png");
					}
					spriteImages[12] = Image.createImage(RES_PATH + "/gamemode.png");
					break;
				case 5:
					spriteImages[4] = Image.createImage(RES_PATH + "/chooselevel.png");
					break;
				case 6:
					spriteImages[5] = Image.createImage(RES_PATH + "/chooselevel1.png");
					break;
				case 8:
					spriteImages[9] = Image.createImage(RES_PATH + "/icon_lock.png");
					break;
				case 10:
					arrowImages[2] = Image.createImage(RES_PATH + "/darrow.png");
					break;
				case 11:
					arrowImages[3] = Image.createImage(RES_PATH + "/uarrow.png");
					break;
				case 12:
					arrowImages[0] = Image.createImage(RES_PATH + "/larrow.png");
					break;
				case 13:
					arrowImages[1] = Image.createImage(RES_PATH + "/rarrow.png");
					break;
				case 14:
					spriteImages[10] = Image.createImage(RES_PATH + "/menubar.png");
					break;
				case 17:
				{
					int[] rgbData = new int[17920];
					for (int i = 0; i < rgbData.length; ++i)
					{
						rgbData[i] = -1442840576;
					}
					topBar = Image.createRGBImage(rgbData, 320, 26, true);
					hudImages[4] = Image.createImage(RES_PATH + "/cardnum.png");
					break;
				}
				case 49:
					spriteImages[8] = Image.createImage(RES_PATH + "/title.png");
					break;
				case 51:
					// Menu rows rest 27 px apart from y 10: item 3 rests at 91.
					menuRestY = new int[10];
					for (int i = 0; i < 10; ++i)
					{
						menuYPos[i] = 240;
						menuXPos[i] = 60;
						menuRestY[i] = 10 + i * 27;
					}
					break;
				case 52:
					spriteImages[3] = Image.createImage(RES_PATH + "/stagepic.png");
					spriteImages[16] = Image.createImage(RES_PATH + "/stagepic1.png");
					spriteImages[17] = Image.createImage(RES_PATH + "/stagepic2.png");
					break;
				default:
					break;
			}
			// After step 53 the counter gains 5 extra per frame, reaching 100 in about 8 more
			// frames.
			if (stateTimer > 53)
			{
				stateTimer += 5;
			}
			drawLoadingBar(stateTimer);
			if (stateTimer <= 100)
			{
				return false;
			}
			// The save is read after resetStageState, so the map shows stored status and bests.
			System.gc();
			resetStageState();
			loadSaveData();
			playMusic(0, -1);
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stage loader step for the current stateTimer. Step 1 stops music and frees the menu and map
	 * images, and later steps load play images, many into slots the map used. The menu loader must
	 * therefore reload those slots before the map is shown again.
	 */
	private static void loadStageSpecificImages()
	{
		try
		{
			switch (stateTimer)
			{
				case 1:
					stopMusic();
					for (int i = 0; i < spriteImages.length; ++i)
					{
						if (i != 10 && i != 6 && i != 7)
						{
							spriteImages[i] = null;
						}
					}
					menuBackground = null;
					topBar = null;
					hudImages[0] = null;
					arrowImages[0] = null;
					arrowImages[1] = null;
					arrowImages[2] = null;
					arrowImages[3] = null;
					System.gc();
					break;
				case 2:
					spriteImages[0] = Image.createImage(RES_PATH + "/bg_time.png");
					spriteImages[1] = Image.createImage(RES_PATH + "/time_effect.png");
					break;
				case 3:
					ballImage = Image.createImage(RES_PATH + "/ball.png");
					break;
				case 4:
					hudImages[11] = Image.createImage(RES_PATH + "/number1.png");
					hudImages[7] = Image.createImage(RES_PATH + "/timefont1.png");
					hudImages[6] = Image.createImage(RES_PATH + "/scoreNum1.png");
					hudImages[8] = Image.createImage(RES_PATH + "/scoreNum.png");
					break;
				case 5:
					// Background, time bar and score bar depend on the stage kind: gbg1 to gbg3.
					// Kind 3 uses the line3 and scoreline1 pair, and the other kinds use line1 and
					// scoreline2.
					stageBackground = Image.createImage(RES_PATH + "/gbg"
							+ stageGrid[cursorPos >> 8][cursorPos & 0xf][2] + ".png");
					if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 3)
					{
						spriteImages[5] = Image.createImage(RES_PATH + "/line3.png");
						spriteImages[9] = Image.createImage(RES_PATH + "/scoreline1.png");
						break;
					}
					spriteImages[5] = Image.createImage(RES_PATH + "/line1.png");
					spriteImages[9] = Image.createImage(RES_PATH + "/scoreline2.png");
					break;
				case 6:
					tutorialSprite = new Sprite("/t.dat", "/t.png");
					break;
				case 7:
					cupSprite = new Sprite("/cup.dat", RES_PATH + "/cup.png");
					midBallImage = Image.createImage(RES_PATH + "/midball.png");
					break;
				case 8:
					bombImage = Image.createImage(RES_PATH + "/bombeffect.png");
					break;
				case 9:
					lightImage = Image.createImage(RES_PATH + "/light.png");
					break;
				case 10:
					ballBombImage = Image.createImage(RES_PATH + "/ballbomb.png");
					break;
				case 11:
					sideImage = Image.createImage(RES_PATH + "/side.png");
					break;
				case 12:
					// Offscreen 212 × 180 image into which renderStage draws the ring arcs.
					backdropGraphics = (backdropImage = Image.createImage(212, 180)).getGraphics();
					break;
				case 14:
					hudImages[4] = Image.createImage(RES_PATH + "/timefont.png");
					hudImages[5] = Image.createImage(RES_PATH + "/mtimefont.png");
					break;
				case 16:
					hudImages[12] = Image.createImage(RES_PATH + "/dnumb.png");
					hudImages[9] = Image.createImage(RES_PATH + "/dnums.png");
					break;
				case 17:
					spriteImages[20] = Image.createImage(RES_PATH + "/alertside.png");
					break;
				case 18:
					spriteImages[21] = Image.createImage(RES_PATH + "/score.png");
					spriteImages[22] = Image.createImage(RES_PATH + "/KEY1.png");
					break;
				case 19:
					spriteImages[13] = Image.createImage(RES_PATH + "/jilu.png");
					break;
				case 20:
				case 26:
				case 28:
				case 30:
				case 35:
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
					break;
				// The explosion is created already finished, so nothing draws until it is
				// restarted. Its image must have been loaded by step 10.
				case 21:
					(effectSprite = new SpriteAnimation(RES_PATH + "/ballbomb.act", ballBombImage)).finished = true;
					break;
				case 31:
					spriteImages[2] = Image.createImage(RES_PATH + "/ingamemode.png");
					spriteImages[3] = Image.createImage(RES_PATH + "/gbg_b.png");
					break;
				case 32:
					hudImages[3] = Image.createImage(RES_PATH + "/levelnum.png");
					spriteImages[4] = Image.createImage(RES_PATH + "/level.png");
					break;
				case 33:
					spriteImages[8] = Image.createImage(RES_PATH + "/bomb.png");
					break;
				case 34:
					spriteImages[11] = Image.createImage(RES_PATH + "/gettitle.png");
					break;
				case 36:
					spriteImages[16] = Image.createImage(RES_PATH + "/ylight.png");
					spriteImages[17] = Image.createImage(RES_PATH + "/ylightf.png");
					break;
				// The last step with work. Later frames fall through to the default until
				// stateTimer reaches 100.
				case 43:
					System.gc();
					return;
				default:
					return;
			}
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
			ioexception.toString();
		}
	}

	/**
	 * Fills the ellipse inscribed in ring slot's bounding box.
	 */
	private static void drawSlotArc(Graphics g, int color, int slot)
	{
		g.setColor(color);
		g.fillArc(slotRects[slot][0], slotRects[slot][1], slotRects[slot][2] - slotRects[slot][0],
				slotRects[slot][3] - slotRects[slot][1], 0, 360);
	}

	/**
	 * Recreates player 0 from /0.mid and realizes and prefetches it, closing the previous one
	 * first. Only slot 0 of the seven is ever filled.
	 */
	private static void loadMusic()
	{
		try
		{
			if (midiPlayers != null && midiPlayers[0] != null)
			{
				midiPlayers[0].close();
			}
			midiPlayers = new Player[7];
			InputStream is = "".getClass().getResourceAsStream(RES_PATH + "/" + 0 + ".mid");
			midiPlayers[0] = Manager.createPlayer(is, "audio/midi");
			midiPlayers[0].realize();
			midiPlayers[0].prefetch();
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Starts the tune at musicIndex, looping loopCount times (-1 loops without end). Only index 0
	 * plays and every other index returns at once. Nothing plays while soundOn is false or while
	 * the same player is already started.
	 */
	static void playMusic(int musicIndex, int loopCount)
	{
		if (musicIndex != 0)
		{
			return;
		}
		if (currentSoundIndex == 3 && midiPlayers[currentSoundIndex].getState() == Player.STARTED)
		{
			return;
		}
		soundStep = 0;
		// Restarts only when sound is on and the tune is not already playing.
		if (soundOn && (musicIndex < 0 || currentSoundIndex < 0 || musicIndex != currentSoundIndex
				|| midiPlayers[musicIndex].getState() != Player.STARTED))
		{
			if (musicIndex >= 0 && currentSoundIndex >= 0 && musicIndex != currentSoundIndex
					&& midiPlayers[musicIndex] != null)
			{
				try
				{
					if (midiPlayers[currentSoundIndex].getState() == Player.STARTED)
					{
						midiPlayers[currentSoundIndex].deallocate();
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			// The player is rebuilt from the resource each time it starts, then rewound.
			if (midiPlayers != null && midiPlayers[musicIndex] != null)
			{
				try
				{
					currentSoundIndex = musicIndex;
					loadMusic();
					midiPlayers[musicIndex].setMediaTime(0L);
					midiPlayers[musicIndex].setLoopCount(loopCount);
					midiPlayers[musicIndex].setMediaTime(0L);
					midiPlayers[musicIndex].start();
					return;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					return;
				}
			}
			return;
		}
	}

	/**
	 * Frees player 0. If that throws, it tries the current player.
	 */
	private static void stopMusic()
	{
		try
		{
			midiPlayers[0].deallocate();
			return;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (currentSoundIndex < 0)
			{
				return;
			}
			try
			{
				midiPlayers[currentSoundIndex].deallocate();
				return;
			}
			catch (Exception e)
			{
				System.out.println("MediaException  ===" + e);
				return;
			}
		}
	}

	/**
	 * Removes ball index. It emits three sparks at its position, counts the removal, shifts later
	 * columns down over its column entry, clears its Tile fields, unlinks it from the active list
	 * and starts a 3 px shake on a random axis. The slot is marked free, and the spawner reuses it
	 * after its next free-slot scan.
	 */
	public static void removeBall(int index)
	{
		sparks[sparkIndex] = new Drifter(balls[index].x + 10 + 4, balls[index].y + 10 + 4,
				balls[index].type);
		// The spark ring wraps from 49 to 0, overwriting the oldest spark.
		sparkIndex = sparkIndex >= 49 ? 0 : sparkIndex + 1;
		sparks[sparkIndex] = new Drifter(balls[index].x + 10 + 4, balls[index].y + 10 + 4,
				balls[index].type);
		sparkIndex = sparkIndex >= 49 ? 0 : sparkIndex + 1;
		++chainCount;
		sparks[sparkIndex] = new Drifter(balls[index].x + 10 + 4, balls[index].y + 10 + 4,
				balls[index].type);
		sparkIndex = sparkIndex >= 49 ? 0 : sparkIndex + 1;
		++removedCount;
		playMusic(5, 1);
		// Entries after the removed ball's column move down one place, and the last column becomes
		// null.
		for (int i = 0; i < columnCount; ++i)
		{
			if (columnBalls[i] == balls[index] && i != columnCount - 1)
			{
				for (int j = i + 1; j < columnCount; ++j)
				{
					columnBalls[j - 1] = columnBalls[j];
					columnBalls[j] = null;
				}
			}
		}
		// Zero x and y mark the slot as cleared, and renderStage skips such balls.
		balls[index].x = 0;
		balls[index].y = 0;
		balls[index].width = 0;
		balls[index].height = 0;
		balls[index].color = 0;
		balls[index].depth = 0;
		balls[index].chamber = 0;
		balls[index].claimed = 0;
		balls[index].type = -1;
		balls[index].locked = false;
		balls[index].poolIndex = -1;
		balls[index].role = -1;
		ballActive[index] = -1;
		// unlink from the doubly linked list of active balls
		if (ballNextIndex[index] != -1)
		{
			ballPrevIndex[ballNextIndex[index]] = ballPrevIndex[index];
		}
		else
		{
			lastBallIndex = ballPrevIndex[index];
		}
		if (ballPrevIndex[index] != -1)
		{
			ballNextIndex[ballPrevIndex[index]] = ballNextIndex[index];
		}
		else if (ballNextIndex[index] == -1)
		{
			// Removing the only ball restores the empty-list form that resetBallPool sets up.
			firstBallIndex = 0;
			lastBallIndex = -1;
		}
		else
		{
			firstBallIndex = ballNextIndex[index];
		}
		ballPrevIndex[index] = -1;
		ballNextIndex[index] = -1;
		// Axis 0 shakes along x and 1 along y.
		shakeActive = true;
		shakeAmount = 3;
		shakeAxis = randomInt(0, 1);
	}

	/**
	 * Advances one playing frame: moves the balls, turns the wheel on a key press, re-places the
	 * wheel pieces, steers the sparks, spawns balls, scores, and checks the end conditions. Ball
	 * positions are 8.8 fixed point: x and y hold the pixel position << 8, as renderStage
	 * reads them back with >> 8.
	 */
	private static void updateBalls()
	{
		// Walks the active list in spawn order. A null entry (the empty list) is passed over.
		for (int ballIndex = firstBallIndex; ballIndex != -1; ballIndex = ballNextIndex[ballIndex])
		{
			if (balls[ballIndex] != null)
			{
				Tile ball = balls[ballIndex];
				if (ball.claimed == 0)
				{
					// A ball for each chamber enters from one side, travels until it passes a line,
					// then locks and turns. Chamber 0 moves down until y passes 155, then moves
					// right while drifting up at 0.4 × speed. With speed 3 that is 768 per frame,
					// then x += 768 and y -= 3072 / 10 = 307, about 1.2 px.
					if (ball.chamber == 0)
					{
						if (!ball.locked && ball.y >> 8 <= 155)
						{
							ball.y += ballSpeed << 8;
						}
						else
						{
							ball.locked = true;
							ball.x += ballSpeed << 8;
							ball.y -= (ballSpeed << 2 << 8) / 10;
						}
					}
					else if (ball.chamber == 1)
					{
						if (!ball.locked && ball.y >> 8 >= 85)
						{
							ball.y -= ballSpeed << 8;
						}
						else
						{
							ball.locked = true;
							ball.x -= ballSpeed << 8;
							ball.y += (ballSpeed << 2 << 8) / 10;
						}
					}
					else if (ball.chamber == 2)
					{
						// Chambers 2 and 3 travel along x and, after locking, drift at 0.7 ×
						// speed. With speed 3, (21 << 8) / 10 = 537, about 2.1 px per frame.
						if (!ball.locked && ball.x >> 8 >= 98)
						{
							ball.x -= ballSpeed << 8;
						}
						else
						{
							ball.locked = true;
							ball.y += ballSpeed << 8;
							ball.x += (ballSpeed * 7 << 8) / 10;
						}
					}
					else if (ball.chamber == 3)
					{
						if (!ball.locked && ball.x >> 8 <= 224)
						{
							ball.x += ballSpeed << 8;
						}
						else
						{
							ball.locked = true;
							ball.y -= ballSpeed << 8;
							ball.x -= (ballSpeed * 7 << 8) / 10;
						}
					}
				}
				// Cleared every frame. The placement loop sets it again for pieces on the wheel,
				// and renderStage draws a claimed ball only when it is set.
				balls[ballIndex].flipped = false;
			}
		}
		// moved becomes the node whose neighbour order changed this frame, or null when no
		// direction was pressed.
		Board moved = null;
		// Right turns the centre node's ring one way (0 takes 2, 2 takes 1, 1 takes 3, 3 takes 0),
		// and left is the exact inverse.
		if (isKeyPressed(8))
		{
			Board temp = wheelCurrent.neighbors[0];
			wheelCurrent.neighbors[0] = wheelCurrent.neighbors[2];
			wheelCurrent.neighbors[2] = wheelCurrent.neighbors[1];
			wheelCurrent.neighbors[1] = wheelCurrent.neighbors[3];
			wheelCurrent.neighbors[3] = temp;
			moved = wheelCurrent;
			rotationDir = 1;
		}
		else if (isKeyPressed(4))
		{
			Board temp = wheelCurrent.neighbors[0];
			wheelCurrent.neighbors[0] = wheelCurrent.neighbors[3];
			wheelCurrent.neighbors[3] = wheelCurrent.neighbors[1];
			wheelCurrent.neighbors[1] = wheelCurrent.neighbors[2];
			wheelCurrent.neighbors[2] = temp;
			moved = wheelCurrent;
			rotationDir = 1;
		}
		else if (isKeyPressed(1))
		{
			// Up: the bottom neighbour becomes the centre. Its neighbour array is rotated until
			// the old centre sits at index 2 (top), with parent as the temporary. If it is already
			// there, no rotation is needed.
			moved = wheelCurrent.neighbors[3];
			if (wheelCurrent.neighbors[3].neighbors[2] != wheelCurrent)
			{
				if (wheelCurrent.neighbors[3].neighbors[0] == wheelCurrent)
				{
					moved.parent = moved.neighbors[0];
					moved.neighbors[0] = moved.neighbors[3];
					moved.neighbors[3] = moved.neighbors[1];
					moved.neighbors[1] = moved.neighbors[2];
					moved.neighbors[2] = moved.parent;
				}
				else if (wheelCurrent.neighbors[3].neighbors[1] == wheelCurrent)
				{
					moved.parent = moved.neighbors[1];
					moved.neighbors[1] = moved.neighbors[3];
					moved.neighbors[3] = moved.neighbors[0];
					moved.neighbors[0] = moved.neighbors[2];
					moved.neighbors[2] = moved.parent;
				}
				else if (wheelCurrent.neighbors[3].neighbors[3] == wheelCurrent)
				{
					moved.parent = moved.neighbors[1];
					moved.neighbors[1] = moved.neighbors[0];
					moved.neighbors[0] = moved.neighbors[3];
					moved.neighbors[3] = moved.neighbors[2];
					moved.neighbors[2] = moved.neighbors[0];
					moved.neighbors[0] = moved.parent;
				}
			}
			rotationDir = -1;
		}
		else if (isKeyPressed(2))
		{
			// Down: the top neighbour becomes the centre, rotated until the old centre sits at
			// index 3 (bottom).
			moved = wheelCurrent.neighbors[2];
			if (wheelCurrent.neighbors[2].neighbors[3] != wheelCurrent)
			{
				if (wheelCurrent.neighbors[2].neighbors[1] == wheelCurrent)
				{
					moved.parent = moved.neighbors[0];
					moved.neighbors[0] = moved.neighbors[3];
					moved.neighbors[3] = moved.neighbors[1];
					moved.neighbors[1] = moved.neighbors[2];
					moved.neighbors[2] = moved.parent;
				}
				else if (wheelCurrent.neighbors[2].neighbors[0] == wheelCurrent)
				{
					moved.parent = moved.neighbors[1];
					moved.neighbors[1] = moved.neighbors[3];
					moved.neighbors[3] = moved.neighbors[0];
					moved.neighbors[0] = moved.neighbors[2];
					moved.neighbors[2] = moved.parent;
				}
				else if (wheelCurrent.neighbors[2].neighbors[2] == wheelCurrent)
				{
					moved.parent = moved.neighbors[1];
					moved.neighbors[1] = moved.neighbors[0];
					moved.neighbors[0] = moved.neighbors[3];
					moved.neighbors[3] = moved.neighbors[2];
					moved.neighbors[2] = moved.neighbors[0];
					moved.neighbors[0] = moved.parent;
				}
			}
			rotationDir = -1;
		}
		// Dirty marks a node that just moved to the top or bottom, so the placement below draws
		// its pieces behind for one frame. The flags are cleared again after placement.
		if (moved != null)
		{
			wheelCurrent = moved;
			moved.neighbors[2].neighbors[2].dirty = true;
			wheelCurrent.neighbors[1].dirty = false;
			wheelCurrent.neighbors[0].dirty = false;
			wheelCurrent.neighbors[3].dirty = false;
			wheelCurrent.neighbors[2].dirty = false;
			wheelCurrent.dirty = false;
			if (isKeyPressed(1))
			{
				moved.neighbors[3].dirty = true;
			}
			else if (isKeyPressed(2))
			{
				moved.neighbors[2].dirty = true;
			}
		}
		// Zeroed so that only this frame's resolve can raise it.
		largestChamberCount = 0;
		wheelCurrent.resolve();
		// Places every piece by the role its node has relative to wheelCurrent: neighbour 0 left,
		// 1 right, 2 top, 3 bottom, wheelCurrent the centre, and any other node behind. role
		// records that role (0 to 5). depth is the draw depth that renderStage sorts by.
		for (int slotIdx = 0; slotIdx < 6; ++slotIdx)
		{
			for (int dirIdx = 0; dirIdx < 6; ++dirIdx)
			{
				if (wheelNodes[dirIdx] == wheelCurrent.neighbors[0])
				{
					if (wheelCurrent.neighbors[0].pieces[slotIdx] != null)
					{
						wheelCurrent.neighbors[0].pieces[slotIdx].flipped = true;
						// Left side, 12 px further left per slot and 4 px lower. Slot 0 is at
						// (148, 125) px and slot 5 at (88, 145) px, depths 30 to 35.
						wheelCurrent.neighbors[0].pieces[slotIdx].x = 160 - (slotIdx + 1) * 24 / 2 << 8;
						wheelCurrent.neighbors[0].pieces[slotIdx].y = 120 + (slotIdx - 1 << 2) + 9 << 8;
						wheelCurrent.neighbors[0].pieces[slotIdx].depth = slotIdx + 30;
						wheelCurrent.neighbors[0].pieces[slotIdx].role = 0;
					}
				}
				else if (wheelNodes[dirIdx] == wheelCurrent.neighbors[1])
				{
					if (wheelCurrent.neighbors[1].pieces[slotIdx] != null)
					{
						wheelCurrent.neighbors[1].pieces[slotIdx].flipped = true;
						// Right side, mirrored: slot 0 at (176, 113) px, depth falling from 19.
						wheelCurrent.neighbors[1].pieces[slotIdx].x = 160 + (slotIdx + 1) * 24 / 2 + 4 << 8;
						wheelCurrent.neighbors[1].pieces[slotIdx].y = 118 - (slotIdx - 1 << 2) - 9 + 2 << 8;
						wheelCurrent.neighbors[1].pieces[slotIdx].depth = 19 - slotIdx;
						wheelCurrent.neighbors[1].pieces[slotIdx].role = 1;
					}
				}
				else if (wheelNodes[dirIdx] == wheelCurrent.neighbors[2])
				{
					if (wheelCurrent.neighbors[2].pieces[slotIdx] != null)
					{
						wheelCurrent.neighbors[2].pieces[slotIdx].flipped = true;
						// Top, 9 px higher and 5 px left per slot. A node that just moved there
						// draws 9 depth units further back.
						wheelCurrent.neighbors[2].pieces[slotIdx].y = 115 - (slotIdx + 1) * 18 / 2 << 8;
						wheelCurrent.neighbors[2].pieces[slotIdx].x = 157 - (slotIdx - 1) * 5 - 9 << 8;
						if (wheelCurrent.neighbors[2].dirty)
						{
							wheelCurrent.neighbors[2].pieces[slotIdx].depth = 10 - slotIdx;
						}
						else
						{
							wheelCurrent.neighbors[2].pieces[slotIdx].depth = 19 - slotIdx;
						}
						wheelCurrent.neighbors[2].pieces[slotIdx].role = 2;
					}
				}
				else if (wheelNodes[dirIdx] == wheelCurrent.neighbors[2])
				{
					if (wheelCurrent.neighbors[2].pieces[slotIdx] != null)
					{
						wheelCurrent.neighbors[2].pieces[slotIdx].flipped = true;
						wheelCurrent.neighbors[2].pieces[slotIdx].y = 115 - (slotIdx + 1) * 18 / 2 << 8;
						wheelCurrent.neighbors[2].pieces[slotIdx].x = 155 - (slotIdx - 1) * 6 - 9 << 8;
						if (wheelCurrent.neighbors[2].dirty)
						{
							wheelCurrent.neighbors[2].pieces[slotIdx].depth = 10 - slotIdx;
						}
						else
						{
							wheelCurrent.neighbors[2].pieces[slotIdx].depth = 19 - slotIdx;
						}
						wheelCurrent.neighbors[2].pieces[slotIdx].role = 2;
					}
				}
				else if (wheelNodes[dirIdx] == wheelCurrent.neighbors[3])
				{
					if (wheelCurrent.neighbors[3].pieces[slotIdx] != null)
					{
						wheelCurrent.neighbors[3].pieces[slotIdx].flipped = true;
						// Bottom: slot 0 at (186, 133) px. Depth 0 to 5 just after a move puts it
						// behind everything, and otherwise 30 to 35.
						wheelCurrent.neighbors[3].pieces[slotIdx].y = 129 + (slotIdx + 1) * 18 / 2 - 5 << 8;
						wheelCurrent.neighbors[3].pieces[slotIdx].x = 163 + (slotIdx - 1) * 6 + 9 + 5 << 8;
						if (wheelCurrent.neighbors[3].dirty)
						{
							wheelCurrent.neighbors[3].pieces[slotIdx].depth = slotIdx + 0;
						}
						else
						{
							wheelCurrent.neighbors[3].pieces[slotIdx].depth = slotIdx + 30;
						}
						wheelCurrent.neighbors[3].pieces[slotIdx].role = 3;
					}
				}
				else if (wheelNodes[dirIdx] == wheelCurrent)
				{
					if (wheelCurrent.pieces[slotIdx] != null)
					{
						wheelCurrent.pieces[slotIdx].flipped = true;
						// Centre column at x 160 px (40960 >> 8), stacked upward 13 px per slot
						// from y 107.
						wheelCurrent.pieces[slotIdx].y = 120 - (slotIdx + 1) * 26 / 2 << 8;
						wheelCurrent.pieces[slotIdx].x = 40960;
						wheelCurrent.pieces[slotIdx].depth = slotIdx + 30;
						wheelCurrent.pieces[slotIdx].role = 4;
					}
				}
				else if (wheelNodes[dirIdx].pieces[slotIdx] != null)
				{
					// Any node not next to the centre stacks downward at x 160, drawn behind
					// (depth 9 down to 4).
					wheelNodes[dirIdx].pieces[slotIdx].flipped = true;
					wheelNodes[dirIdx].pieces[slotIdx].y = 120 + (slotIdx + 1) * 26 / 2 << 8;
					wheelNodes[dirIdx].pieces[slotIdx].x = 40960;
					wheelNodes[dirIdx].pieces[slotIdx].depth = 9 - slotIdx;
					wheelNodes[dirIdx].pieces[slotIdx].role = 5;
				}
			}
		}
		// Dirty lasts exactly the frame of the move.
		wheelCurrent.neighbors[3].dirty = false;
		wheelCurrent.neighbors[2].dirty = false;
		for (int ballIndex = firstBallIndex; ballIndex != -1; ballIndex = ballNextIndex[ballIndex])
		{
			if (balls[ballIndex] != null)
			{
				Tile ball = balls[ballIndex];
				// Keeps the real position so renderStage can restore it after a midpoint draw.
				ball.startX = ball.x;
				ball.startY = ball.y;
				// A claimed ball whose position changed since the last drawn frame (drawnX/drawnY
				// hold that position) is drawn for one frame at the midpoint. Its y is also
				// shifted by half the x step, which bends the path. From x 100 px to 140 px it
				// shows at 120 px, 10 px lower. renderStage puts the real position back after
				// drawing.
				if (ball.claimed == 1 && (ball.drawnX != ball.x || ball.drawnY != ball.y))
				{
					if (ball.steps == 0)
					{
						ball.x = Math.abs(ball.x + ball.drawnX) / 2;
						ball.y = Math.abs(ball.y + ball.drawnY) / 2 + (ball.x - ball.drawnX) / 2;
						// When a ball moves between roles 1 and 3, its depth is mirrored as 50 -
						// depth so that it passes on the correct side of the centre.
						if (ball.previousRole == 3 && ball.role == 1 || ball.previousRole == 1 && ball.role == 3)
						{
							ball.depth = 50 - ball.depth;
						}
					}
					++ball.steps;
				}
				// previousRole holds last frame's role, which the check above compares with.
				ball.previousRole = ball.role;
			}
		}
		// Ring colours follow the ball in each column while it is still pooled, and otherwise the
		// two fixed colours.
		if (backdropDirty)
		{
			for (int i = 0; i < columnCount; ++i)
			{
				if (columnBalls[i] != null && columnBalls[i].poolIndex != -1)
				{
					columnColors[i] = columnBalls[i].color;
				}
				else
				{
					columnColors[i] = i % 2 == 0 ? 6845322 : 9936820;
				}
			}
		}
		// Sparks home in on a point near BAR_BOUNDS. One that enters the box is counted in
		// sparksCollected, restarts the flash (sparkFrame 0) and is dropped.
		for (int i = 0; i < 50; ++i)
		{
			if (sparks[i] != null)
			{
				Drifter spark = sparks[i];
				int px = spark.x >> 8;
				int py = spark.y >> 8;
				if (px > BAR_BOUNDS[0] && px < BAR_BOUNDS[2] && py > BAR_BOUNDS[1] && py < BAR_BOUNDS[3])
				{
					if (sparkFrame == 3)
					{
						sparkFrame = 0;
					}
					++sparksCollected;
					sparks[i] = null;
				}
				else
				{
					// The aim point is 10 px right of and 5 px below the box's top-left corner.
					int targetX = BAR_BOUNDS[0] + 10 << 8;
					int targetY = BAR_BOUNDS[1] + 5 << 8;
					int distance;
					boolean moveHorizontal;
					// The axis with the larger remaining gap sets the pace, and the other axis is
					// scaled to match.
					if (Math.abs(targetX - spark.x) > Math.abs(targetY - spark.y))
					{
						distance = spark.x - targetX;
						moveHorizontal = true;
					}
					else
					{
						distance = targetY - spark.y;
						moveHorizontal = false;
					}
					// The target speed on the dominant axis depends on the remaining distance
					// band: beyond 120 px it is 1280 (5 px per frame), and within 15 px it rises
					// to 3072 (12 px). targetDx holds the x target, negative because the bar is to
					// the left, and targetDy holds the y target.
					if (distance >> 8 > 120)
					{
						if (moveHorizontal)
						{
							spark.targetDx = -1280;
						}
						else
						{
							spark.targetDy = 1280;
						}
					}
					else if (distance >> 8 > 60)
					{
						if (moveHorizontal)
						{
							spark.targetDx = -1920;
						}
						else
						{
							spark.targetDy = 1920;
						}
					}
					else if (distance >> 8 > 30)
					{
						if (moveHorizontal)
						{
							spark.targetDx = -2048;
						}
						else
						{
							spark.targetDy = 2048;
						}
					}
					else if (distance >> 8 > 15)
					{
						if (moveHorizontal)
						{
							spark.targetDx = -2432;
						}
						else
						{
							spark.targetDy = 2432;
						}
					}
					else if (moveHorizontal)
					{
						spark.targetDx = -3072;
					}
					else
					{
						spark.targetDy = 3072;
					}
					// The minor axis speed is its gap divided by the frame count (distance / major
					// speed), so both axes arrive together. A zero quotient, under one frame left,
					// takes the whole gap at once.
					try
					{
						if (moveHorizontal)
						{
							if (targetY - spark.y == 0)
							{
								spark.targetDy = 0;
							}
							else if (distance / spark.targetDx != 0)
							{
								spark.targetDy = Math.abs((targetY - spark.y) / (distance / spark.targetDx));
							}
							else
							{
								spark.targetDy = Math.abs(targetY - spark.y);
							}
						}
						else if (targetX - spark.x == 0)
						{
							spark.dx = 0;
						}
						else if (distance / spark.targetDy != 0)
						{
							spark.targetDx = -Math.abs((targetX - spark.x) / (distance / spark.targetDy));
						}
						else
						{
							spark.targetDx = -Math.abs(targetX - spark.x);
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					// Velocity eases toward the target by 64 (a quarter pixel) per frame, so
					// reaching -1280 from rest takes 20 frames.
					if (spark.dx > spark.targetDx)
					{
						spark.dx -= 64;
					}
					else if (spark.dx < spark.targetDx)
					{
						spark.dx += 64;
					}
					if (spark.dy > spark.targetDy)
					{
						spark.dy -= 64;
					}
					else if (spark.dy < spark.targetDy)
					{
						spark.dy += 64;
					}
					spark.x += spark.dx;
					spark.y += spark.dy;
				}
			}
		}
		// A spawn happens every spawnInterval frames during play: an interval of 24 at 80 ms
		// frames is about every 1.9 s.
		if (stateTimer % spawnInterval == 0 && gameState == 111)
		{
			// upcomingTypes and upcomingChambers form a five-entry queue of upcoming balls. The
			// entry used now is refilled with a new random one, and the index cycles 0 to 4.
			int nextType = upcomingTypes[upcomingIndex];
			int nextChamber = upcomingChambers[upcomingIndex];
			if (upcomingIndex < 5)
			{
				upcomingTypes[upcomingIndex] = randomInt(0, ballTypeCount - 1);
				upcomingChambers[upcomingIndex] = randomInt(0, 3);
			}
			if (upcomingIndex < 4)
			{
				++upcomingIndex;
			}
			else
			{
				upcomingIndex = 0;
			}
			// When the pool is full (freeSlot -1) the queue still advances but no ball is created.
			if (freeSlot != -1)
			{
				Tile created = new Tile(nextType, nextChamber);
				created.poolIndex = freeSlot;
				balls[freeSlot] = created;
				ballActive[freeSlot] = 1;
				// The new ball is appended at the tail. An empty list takes it as the head.
				ballPrevIndex[freeSlot] = lastBallIndex;
				if (lastBallIndex != -1)
				{
					ballNextIndex[lastBallIndex] = freeSlot;
				}
				else
				{
					firstBallIndex = freeSlot;
				}
				ballNextIndex[freeSlot] = -1;
				lastBallIndex = freeSlot;
				freeSlot = -1;
				// Finds the lowest free slot for the next spawn, or -1 if all 100 are in use.
				for (int slot = 0; slot < 100; ++slot)
				{
					if (ballActive[slot] == -1)
					{
						freeSlot = slot;
						break;
					}
				}
				// Depth 10 draws new balls in front of the arena backdrop.
				created.depth = 10;
			}
		}
		// Every bombInterval frames bombCount rises by one up to bombLimit, and pulseTimer
		// restarts at 8.
		if (bombCount < bombLimit)
		{
			if (bombTimer != -1)
			{
				++bombTimer;
			}
			if (bombTimer >= bombInterval)
			{
				++bombCount;
				bombTimer = 0;
				pulseTimer = 8;
				if (bombCount >= bombLimit)
				{
					bombCount = bombLimit;
				}
			}
		}
		// Score gained this frame by chainCount: 2 gives 20, 3 gives 40, 4 gives 80, 5 gives 120
		// and 6 or more gives 160.
		if (chainCount < 3)
		{
			score += chainCount * 10;
		}
		else if (chainCount == 3)
		{
			score += 40;
		}
		else if (chainCount == 4)
		{
			score += 80;
		}
		else if (chainCount == 5)
		{
			score += 120;
		}
		else if (chainCount >= 6)
		{
			score += 160;
		}
		// End rules by stage kind: kind 2 sets canRetry when time runs out and stageCleared when
		// sparksCollected reaches sparkGoal, kind 1 sets stageCleared when time runs out, and kind
		// 3 has no end here. Either flag moves play to state 118.
		if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] != 3)
		{
			if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 2)
			{
				if (timeLeftMs <= 0)
				{
					canRetry = true;
				}
				if (sparksCollected >= sparkGoal)
				{
					sparksCollected = sparkGoal;
					stageCleared = true;
				}
			}
			else if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 1 && timeLeftMs <= 0)
			{
				stageCleared = true;
			}
		}
		// Play ends without changeState: the end panel starts its grow phase with stateTimer 0.
		if (canRetry || stageCleared)
		{
			previousState = gameState;
			gameState = 118;
			stateTimer = 0;
			pendingState = -3;
		}
	}

	/**
	 * Draws the play screen: background, ring backdrop, balls in depth order, effects, sparks and
	 * the HUD (mode strip, stage number, bonus, bomb meter, spark or score bar, clock). The play
	 * and pause screens also call it, and the play clock advances only in state 111.
	 */
	private static void renderStage()
	{
		// sort the active balls by depth into a singly linked list
		int leadIndex = -1;
		for (int headIndex = firstBallIndex; headIndex >= 0 && balls[headIndex] != null; headIndex = ballNextIndex[headIndex])
		{
			int depth = balls[headIndex].depth;
			if (depth >= 0)
			{
				int next = leadIndex;
				int lastIndex = -1;
				// Insertion in ascending depth order. A new ball goes before earlier balls of
				// equal depth: depths 30, 10, 30 in list order give 10, then the third ball, then
				// the first.
				for (; next >= 0 && balls[next].depth < depth; next = ballSortNext[next])
				{
					lastIndex = next;
				}
				if (lastIndex < 0)
				{
					leadIndex = headIndex;
				}
				else
				{
					ballSortNext[lastIndex] = headIndex;
				}
				// Balls with negative depth are left out and never drawn.
				ballSortNext[headIndex] = next;
			}
		}
		ballSortHead = leadIndex;
		// renderStage applies and later undoes its own shake offset, on top of paint's.
		if (shakeActive)
		{
			if (stateTimer % 2 == 0)
			{
				if (shakeAxis == 0)
				{
					screen.translate(shakeAmount, 0);
				}
				else
				{
					screen.translate(0, shakeAmount);
				}
			}
			else if (shakeAxis == 0)
			{
				screen.translate(-shakeAmount, 0);
			}
			else
			{
				screen.translate(0, -shakeAmount);
			}
		}
		screen.setColor(0);
		screen.fillRect(0, 0, 320, 240);
		// The background is drawn twice: once as is, and once mirrored (transform 2) from x 160.
		screen.drawImage(stageBackground, 0, 0, 0);
		screen.drawRegion(stageBackground, 0, 0, stageBackground.getWidth(), stageBackground.getHeight(), 2, 160, 0,
				0);
		// The backdrop is rebuilt only when flagged: arcs and the side image go into the 212 × 180
		// offscreen, then pixels are read back for drawRGB with alpha.
		if (backdropDirty)
		{
			backdropGraphics.setColor(16777215);
			backdropGraphics.fillRect(0, 0, 212, 180);
			drawSlotArc(backdropGraphics, 6845322, 5);
			if (smallestChamberCount > 0)
			{
				drawSlotArc(backdropGraphics, 9936820, smallestChamberCount - 1);
			}
			backdropGraphics.drawImage(sideImage, 108, 91, 3);
			// 212 × 180 = 38160 pixels.
			int[] pA = new int[38160];
			backdropImage.getRGB(pA, 0, 212, 0, 0, 212, 180);
			// -1 and 0 pixels become 0, drawn as transparent. The two listed values become one
			// fixed ARGB value, and every other pixel has 1442840576 subtracted from its ARGB
			// value.
			for (int i = 0; i < 38160; ++i)
			{
				if (pA[i] != -1 && pA[i] != 0)
				{
					if (pA[i] != -16711933 && pA[i] != 65283)
					{
						pA[i] -= 1442840576;
					}
					else
					{
						pA[i] = 285277955;
					}
				}
				else
				{
					pA[i] = 0;
				}
			}
			backdropPixels = pA;
			backdropDirty = false;
		}
		int headIndex = ballSortHead;
		boolean didDrawBanner = false;
		boolean didDrawArena = false;
		// The backdrop is drawn just before the first ball with depth 10 or more, so the ball
		// pieces behind (depth under 10) are covered by it.
		for (; headIndex != -1; headIndex = ballSortNext[headIndex])
		{
			// Alert sides flash from the same animStep that counts 0 to 6.
			if (balls[headIndex].depth >= 10 && !didDrawArena)
			{
				screen.setClip(0, 0, 320, 240);
				screen.drawRGB(backdropPixels, 0, 212, 54, 30, 212, 180, true);
				if (largestChamberCount > 4)
				{
					// With more than 4 balls in a chamber, the alert side images flash in an
					// animStep pattern: faster above 5, and a fixed sequence at 5. The right side is
					// the same image flipped through DirectGraphics (8192 is FLIP_HORIZONTAL).
					if (largestChamberCount > 5 && animStep % 4 < 2
							|| largestChamberCount <= 5 && (animStep < 2 || animStep >= 6 && animStep < 8))
					{
						screen.setClip(73, 43, 90, 156);
						screen.drawImage(spriteImages[20], 73, 43, 0);
						screen.setClip(163, 43, 90, 156);
						directScreen.drawImage(spriteImages[20], 73, 43, 0, 8192);
					}
					else if (largestChamberCount > 5 && animStep % 4 > 2 || largestChamberCount <= 5 && animStep < 4)
					{
						screen.setClip(73, 43, 90, 156);
						screen.drawImage(spriteImages[20], -17, 43, 0);
						screen.setClip(163, 43, 90, 156);
						directScreen.drawImage(spriteImages[20], 163, 43, 0, 8192);
					}
					if (++animStep >= 7)
					{
						animStep = 0;
					}
				}
				didDrawArena = true;
			}
			// Slot lights and the centre ball are drawn just before the first ball at depth
			// exactly 30.
			if (balls[headIndex].depth == 30 && !didDrawBanner)
			{
				drawSlotHighlights();
				drawTargetBall();
				didDrawBanner = true;
			}
			Tile ball = balls[headIndex];
			// Claimed balls appear only where the wheel placed them this frame, and free balls
			// always appear.
			if (ball.flipped || ball.claimed != 1)
			{
				screen.setClip(0, 0, 320, 240);
				// Slots cleared by removeBall have x and y 0.
				if (ball.x == 0 && ball.y == 0)
				{
					continue;
				}
				screen.setClip((ball.x >> 8) - ball.width / 2, (ball.y >> 8) - ball.height / 2,
						ball.width, ball.height);
				// ballImage is a strip of 20 px frames, one per type: type 3 starts 60 px in.
				int colAdjust = ball.type * 20;
				screen.drawImage(ballImage, (ball.x >> 8) - ball.width / 2 - colAdjust,
						(ball.y >> 8) - ball.height / 2, 0);
				screen.setClip(0, 0, 320, 240);
			}
			// Puts back the real position after a one-frame midpoint draw, so the next update
			// starts from it.
			if (ball.steps > 0)
			{
				ball.x = ball.startX;
				ball.y = ball.startY;
				ball.steps = 0;
			}
			// drawnX and drawnY let updateBalls spot movement on the next frame.
			ball.drawnX = ball.x;
			ball.drawnY = ball.y;
		}
		// No ball reached depth 10, so the backdrop is drawn after all balls.
		if (!didDrawArena)
		{
			screen.setClip(0, 0, 320, 240);
			screen.drawRGB(backdropPixels, 0, 212, 54, 30, 212, 180, true);
			if (largestChamberCount > 4)
			{
				if (largestChamberCount > 5 && animStep % 4 < 2
						|| largestChamberCount <= 5 && (animStep < 2 || animStep >= 6 && animStep < 8))
				{
					screen.setClip(73, 43, 90, 156);
					screen.drawImage(spriteImages[20], 73, 43, 0);
					screen.setClip(163, 43, 90, 156);
					directScreen.drawImage(spriteImages[20], 73, 43, 0, 8192);
				}
				else if (largestChamberCount > 5 && animStep % 4 >= 2 || largestChamberCount <= 5 && animStep < 4)
				{
					screen.setClip(73, 43, 90, 156);
					screen.drawImage(spriteImages[20], -17, 43, 0);
					screen.setClip(163, 43, 90, 156);
					directScreen.drawImage(spriteImages[20], 163, 43, 0, 8192);
				}
				if (++animStep >= 7)
				{
					animStep = 0;
				}
			}
		}
		// No ball at depth 30, so the lights and centre ball go on top.
		if (!didDrawBanner)
		{
			drawSlotHighlights();
			drawTargetBall();
		}
		if (!effectSprite.finished)
		{
			effectSprite.draw(screen, 160, 120);
		}
		// Each spark draws one 8 × 8 frame of bombImage, chosen by its kind.
		for (int i = 0; i < 50; ++i)
		{
			if (sparks[i] != null)
			{
				Drifter sp = sparks[i];
				int x = (sp.x >> 8) - (sp.kind << 3);
				int y = sp.y >> 8;
				screen.setClip(sp.x >> 8, sp.y >> 8, 8, 8);
				screen.drawImage(bombImage, x, y, 0);
			}
		}
		screen.setClip(0, 2, 320, 14);
		// The mode strip has 14 px rows per stage kind: kind 1 shows at y 2, kind 2 at -12.
		screen.drawImage(spriteImages[2], 320, -(stageGrid[cursorPos >> 8][cursorPos & 0xf][2] - 1) * 14 + 2, 24);
		screen.setClip(0, 0, 320, 240);
		screen.drawImage(spriteImages[3], 0, 240, 36);
		screen.drawImage(spriteImages[4], 234, 22, 20);
		// Stage shown as row + 1 and column + 1.
		drawDigitIcon(hudImages[3], (cursorPos >> 8) + 1, 12, 14, 272, 22);
		drawDigitIcon(hudImages[3], (cursorPos & 0xff) + 1, 12, 14, 289, 22);
		// The bonus switches to its large digits after one frame, and it is cleared once more than
		// 36 frames have passed since lastBonusFrame.
		if (bonusScore > 0)
		{
			if (stateTimer - lastBonusFrame > 1)
			{
				drawNumber(bonusScore, 145, 170, hudImages[12], 30, 35, 1);
			}
			else
			{
				drawNumber(bonusScore, 143, 168, hudImages[9], 26, 30, 1);
			}
			if (stateTimer - lastBonusFrame > 36)
			{
				lastBonusFrame = stateTimer;
				bonusScore = 0;
			}
		}
		screen.setClip(283, 188, 39, 38);
		screen.drawImage(spriteImages[8], 320, 226, 40);
		// Negative bomb counts are shown as 0.
		if (bombCount < 0)
		{
			bombCount = 0;
		}
		int pulse = pulseTimer + 1;
		if (bombCount < bombLimit)
		{
			// The pulse runs twice as fast once the timer has passed the interval.
			if (bombTimer > bombInterval)
			{
				++pulse;
			}
			// The meter fills by bombTimer over bombInterval across 39 px. Example: 75 / 150 gives
			// 19 px.
			int fillHeight = (bombTimer * 39 << 8) / bombInterval >> 8;
			if (spriteImages[8] != null)
			{
				// The meter is the same image 38 px further left, revealed upward by a clip
				// fillHeight px tall.
				screen.setClip(282, 187 - fillHeight, 38, 39);
				screen.drawImage(spriteImages[8], 358, 226, 40);
			}
		}
		pulseTimer = pulse;
		// Bomb count in 5 × 8 digits.
		drawDigitIcon(hudImages[11], bombCount, 5, 8, 310, 192);
		screen.setClip(0, 0, 320, 240);
		int barWidth = 0;
		if (sparksCollected != 0)
		{
			// Spark bar width out of 92 px. Example: 45 sparks of 90 gives 46 px.
			barWidth = sparksCollected * 92 / sparkGoal;
		}
		// Kind 2 shows the spark bar with its flash icon, kind 3 a full scrolling bar, and kind 1
		// the score, plus the best score in mode 15.
		if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 2)
		{
			screen.setClip(45, 209, barWidth, 14);
			screen.drawImage(spriteImages[9], 45 + waveOffset, 209, 0);
			screen.drawImage(spriteImages[9], -47 + waveOffset, 209, 0);
			screen.setClip(0, 0, 320, 240);
			screen.drawImage(spriteImages[16], 0, 226, 36);
			if (sparkFrame < 3)
			{
				screen.setClip(4, 187, 42, 42);
				screen.drawImage(spriteImages[17], 2 - sparkFrame * 42, 185, 20);
				++sparkFrame;
			}
		}
		else if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 3)
		{
			screen.setClip(45, 209, 92, 14);
			screen.drawImage(spriteImages[9], 45 + waveOffset, 209, 0);
			screen.drawImage(spriteImages[9], -47 + waveOffset, 209, 0);
		}
		else
		{
			screen.setClip(0, 0, 320, 240);
			drawNumber(score, 103, 208, hudImages[8], 13, 15, 0);
			if (gameMode == 15)
			{
				drawNumber(stageGrid[cursorPos >> 8][cursorPos & 0xf][6], 255, 190, hudImages[6], 13, 15, 0);
			}
			if (sparkFrame < 3)
			{
				screen.setClip(1, 207, 43, 19);
				screen.drawImage(spriteImages[21], 0 - sparkFrame * 43 + 1, 226, 36);
				++sparkFrame;
			}
		}
		// Two copies of the bar image 92 px apart scroll by one pixel per frame and wrap at 92, so
		// the motion looks continuous.
		if (++waveOffset > 92)
		{
			waveOffset = 0;
		}
		screen.setColor(16777215);
		int timeProgressW = 0;
		// 179 px at full time: 90000 ms left of 180000 gives 89 px.
		if (timeLeftMs != 0)
		{
			timeProgressW = timeLeftMs * 179 / timeLimitMs;
		}
		screen.setClip(0, 2, 320, 46);
		screen.drawImage(spriteImages[0], 0, 2, 20);
		if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] != 3)
		{
			screen.setClip(-3, 3, timeProgressW, 14);
			screen.drawImage(spriteImages[5], -3, 4, 0);
			int timerGlowY = -21;
			// The glow frame sits at the end of the time bar, 28 px left of its edge.
			int progressGlowX = timeProgressW - 3 - 28 + 3;
			int frameOffset = -sparkleFrame * 57;
			screen.setClip(progressGlowX, timerGlowY, 57, 55);
			screen.drawImage(spriteImages[1], progressGlowX + frameOffset, timerGlowY, 20);
			if (sparkleFrame >= 3)
			{
				sparkleFrame = 0;
			}
			else
			{
				++sparkleFrame;
			}
		}
		else
		{
			screen.setClip(-3, 1, 179, 14);
			screen.drawImage(spriteImages[5], -3, 4, 0);
		}
		// The gap since the last call is added only in play, and lastFrameTime is reset below on
		// every call, so pause time is never counted.
		if (gameState == 111)
		{
			elapsedMs += System.currentTimeMillis() - lastFrameTime;
		}
		long shownMs;
		// Kind 3 counts up from 0, and the other kinds count down from the limit. timeLeftMs is
		// what updateBalls checks for time-out.
		if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 3)
		{
			shownMs = elapsedMs;
		}
		else
		{
			shownMs = timeLimitMs - elapsedMs;
		}
		timeLeftMs = (int) shownMs;
		// 65432 ms shows as 01:05 and tenth 4. Digit frames 10 and 11 of the time font are the
		// separators.
		int minutes = (int) (shownMs / 60000L);
		int seconds = (int) (shownMs / 1000L) % 60;
		int fracDigit = (int) (shownMs % 1000L) / 100;
		if (fracDigit < 0)
		{
			fracDigit = 0;
		}
		drawDigitIcon(hudImages[4], minutes / 10, 12, 12, 50, 23);
		drawDigitIcon(hudImages[4], minutes % 10, 12, 12, 63, 23);
		drawDigitIcon(hudImages[4], 10, 12, 12, 76, 23);
		drawDigitIcon(hudImages[4], seconds / 10, 12, 12, 87, 23);
		drawDigitIcon(hudImages[4], seconds % 10, 12, 12, 99, 23);
		drawDigitIcon(hudImages[4], 11, 12, 12, 111, 23);
		drawDigitIcon(hudImages[5], fracDigit, 8, 10, 123, 25);
		lastFrameTime = System.currentTimeMillis();
		// Mode 15 shows the stored best time for kinds 2 and 3 as mm:ss.
		if (gameMode == 15 && stageGrid[cursorPos >> 8][cursorPos & 0xf][2] != 1)
		{
			long bestT = stageGrid[cursorPos >> 8][cursorPos & 0xf][6];
			int bestM = (int) (bestT / 60L);
			int bestS = (int) bestT % 60;
			drawDigitIcon(hudImages[7], bestM / 10, 12, 12, 130, 43);
			drawDigitIcon(hudImages[7], bestM % 10, 12, 12, 143, 43);
			drawDigitIcon(hudImages[7], 10, 12, 12, 156, 43);
			drawDigitIcon(hudImages[7], bestS / 10, 12, 12, 167, 43);
			drawDigitIcon(hudImages[7], bestS % 10, 12, 12, 179, 43);
		}
		// Undoes this method's shake offset and lowers the amount by one.
		if (shakeActive)
		{
			if (stateTimer % 2 == 0)
			{
				if (shakeAxis == 0)
				{
					screen.translate(-shakeAmount, 0);
				}
				else
				{
					screen.translate(0, -shakeAmount);
				}
			}
			else if (shakeAxis == 0)
			{
				screen.translate(shakeAmount, 0);
			}
			else
			{
				screen.translate(0, shakeAmount);
			}
			if (shakeAmount > 0)
			{
				--shakeAmount;
				return;
			}
			shakeActive = false;
		}
	}

	/**
	 * Reads record 1 of store "BA" into stageGrid, unlockFlags and recordCount in saveBuffer's
	 * layout. With no record yet, it only fills starting bests. Any exception leaves the current
	 * values as they are.
	 */
	private static void loadSaveData()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("BA", true);
			// First run: bests default to 180 s for kind 2, 720 for kind 1 and 60 s for kind 3, so
			// there is something to beat.
			if (store.getNumRecords() == 0)
			{
				for (int row = 0; row < stageGrid.length; ++row)
				{
					for (int col = 0; col < stageGrid[row].length; ++col)
					{
						if (stageGrid[row][col][6] == 0)
						{
							if (stageGrid[row][col][2] == 2)
							{
								stageGrid[row][col][6] = 180;
							}
							else if (stageGrid[row][col][2] == 1)
							{
								stageGrid[row][col][6] = 720;
							}
							else if (stageGrid[row][col][2] == 3)
							{
								stageGrid[row][col][6] = 60;
							}
						}
					}
				}
				store.closeRecordStore();
				return;
			}
			store.getRecord(1, saveBuffer, 0);
			int index = 0;
			for (int row = 0; row < stageGrid.length; ++row)
			{
				for (int col = 0; col < stageGrid[row].length; ++col)
				{
					// Status byte, then best as 4 bytes low first.
					stageGrid[row][col][3] = saveBuffer[index];
					++index;
					// Negative bytes get 256 added to read as unsigned: bytes -76, 0, 0, 0 give
					// 180.
					stageGrid[row][col][6] = (saveBuffer[index] >= 0 ? saveBuffer[index] : saveBuffer[index] + 256)
							| (saveBuffer[index + 1] >= 0 ? saveBuffer[index + 1] : saveBuffer[index + 1] + 256) << 8
							| (saveBuffer[index + 2] >= 0 ? saveBuffer[index + 2] : saveBuffer[index + 2] + 256) << 16
							| (saveBuffer[index + 3] >= 0 ? saveBuffer[index + 3] : saveBuffer[index + 3] + 256) << 24;
					index += 4;
					stageGrid[row][col][7] = saveBuffer[index];
					++index;
				}
			}
			// Saved title flags are OR-ed into the low byte, so the title text indexes set by
			// loadResources stay.
			for (int i = 0; i < unlockFlags.length; ++i)
			{
				unlockFlags[i] |= saveBuffer[index++] & 0xff;
			}
			recordCount = (saveBuffer[index] >= 0 ? saveBuffer[index] : saveBuffer[index] + 256)
					| (saveBuffer[index + 1] >= 0 ? saveBuffer[index + 1] : saveBuffer[index + 1] + 256) << 8
					| (saveBuffer[index + 2] >= 0 ? saveBuffer[index + 2] : saveBuffer[index + 2] + 256) << 16
					| (saveBuffer[index + 3] >= 0 ? saveBuffer[index + 3] : saveBuffer[index + 3] + 256) << 24;
			store.closeRecordStore();
			// Bests still 0 after loading get the start values again, 120 s for kind 2.
			for (int row = 0; row < stageGrid.length; ++row)
			{
				for (int col = 0; col < stageGrid[row].length; ++col)
				{
					if (stageGrid[row][col][6] == 0)
					{
						if (stageGrid[row][col][2] == 2)
						{
							stageGrid[row][col][6] = 120;
						}
						else if (stageGrid[row][col][2] == 1)
						{
							stageGrid[row][col][6] = 720;
						}
						else if (stageGrid[row][col][2] == 3)
						{
							stageGrid[row][col][6] = 60;
						}
					}
				}
			}
			return;
		}
		catch (Exception ex)
		{
			return;
		}
	}

	/**
	 * Writes stageGrid status, best and count for each cell, the title flag bytes and recordCount
	 * into saveBuffer, then stores it as record 1 of "BA" (added the first time, replaced after).
	 * Failures are ignored.
	 */
	private static void saveGameData()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("BA", true);
			int index = 0;
			for (int row = 0; row < stageGrid.length; ++row)
			{
				for (int col = 0; col < stageGrid[row].length; ++col)
				{
					// Each value is cut to its low byte. Status and counts are small.
					saveBuffer[index] = (byte) stageGrid[row][col][3];
					++index;
					saveBuffer[index] = (byte) stageGrid[row][col][6];
					++index;
					saveBuffer[index] = (byte) (stageGrid[row][col][6] >> 8);
					++index;
					saveBuffer[index] = (byte) (stageGrid[row][col][6] >> 16);
					++index;
					saveBuffer[index] = (byte) (stageGrid[row][col][6] >>> 24);
					++index;
					saveBuffer[index] = (byte) stageGrid[row][col][7];
					++index;
				}
			}
			// Only the low flag byte of each title is stored.
			for (int i = 0; i < unlockFlags.length; ++i)
			{
				saveBuffer[index++] = (byte) unlockFlags[i];
			}
			saveBuffer[index] = (byte) recordCount;
			++index;
			saveBuffer[index] = (byte) (recordCount >> 8);
			++index;
			saveBuffer[index] = (byte) (recordCount >> 16);
			++index;
			saveBuffer[index] = (byte) (recordCount >>> 24);
			// The full 100-byte buffer is stored, including the unused last byte.
			if (store.getNumRecords() == 0)
			{
				store.addRecord(saveBuffer, 0, 100);
			}
			else
			{
				store.setRecord(1, saveBuffer, 0, 100);
			}
			store.closeRecordStore();
			return;
		}
		catch (Exception ex)
		{
			return;
		}
	}

	/**
	 * For each of the five wheel positions (neighbours 0 to 3, then the centre) whose first piece
	 * slot is empty, lightImage is drawn clipped to that position's rectangle. The set of
	 * rectangles follows the last move.
	 */
	private static void drawSlotHighlights()
	{
		if (wheelCurrent.neighbors[0].pieces[0] == null)
		{
			if (rotationDir == 0)
			{
				screen.setClip(slotSetB[0][0] + 45, slotSetB[0][1] - 54, slotSetB[0][2], slotSetB[0][3]);
			}
			else if (rotationDir == 1)
			{
				screen.setClip(slotSetA[0][0] + 45, slotSetA[0][1] - 54, slotSetA[0][2], slotSetA[0][3]);
			}
			else if (rotationDir == -1)
			{
				screen.setClip(slotSetC[0][0] + 45, slotSetC[0][1] - 54, slotSetC[0][2], slotSetC[0][3]);
			}
			// The light shifts 107 px sideways by direction: it is centred at 270 after a turn and
			// at 56 after a vertical move.
			screen.drawImage(lightImage, 163 + rotationDir * 107, 117, 3);
		}
		if (wheelCurrent.neighbors[1].pieces[0] == null)
		{
			if (rotationDir == 0)
			{
				screen.setClip(slotSetB[1][0] + 45, slotSetB[1][1] - 54, slotSetB[1][2], slotSetB[1][3]);
			}
			else if (rotationDir == 1)
			{
				screen.setClip(slotSetA[1][0] + 45, slotSetA[1][1] - 54, slotSetA[1][2], slotSetA[1][3]);
			}
			else if (rotationDir == -1)
			{
				screen.setClip(slotSetC[1][0] + 45, slotSetC[1][1] - 54, slotSetC[1][2], slotSetC[1][3]);
			}
			screen.drawImage(lightImage, 163 + rotationDir * 107, 117, 3);
		}
		if (wheelCurrent.neighbors[2].pieces[0] == null)
		{
			if (rotationDir == 0)
			{
				screen.setClip(slotSetB[2][0] + 45, slotSetB[2][1] - 54, slotSetB[2][2], slotSetB[2][3]);
			}
			else if (rotationDir == 1)
			{
				screen.setClip(slotSetA[2][0] + 45, slotSetA[2][1] - 54, slotSetA[2][2], slotSetA[2][3]);
			}
			else if (rotationDir == -1)
			{
				screen.setClip(slotSetC[2][0] + 45, slotSetC[2][1] - 54, slotSetC[2][2], slotSetC[2][3]);
			}
			screen.drawImage(lightImage, 163 + rotationDir * 107, 117, 3);
		}
		if (wheelCurrent.neighbors[3].pieces[0] == null)
		{
			if (rotationDir == 0)
			{
				screen.setClip(slotSetB[3][0] + 45, slotSetB[3][1] - 54, slotSetB[3][2], slotSetB[3][3]);
			}
			else if (rotationDir == 1)
			{
				screen.setClip(slotSetA[3][0] + 45, slotSetA[3][1] - 54, slotSetA[3][2], slotSetA[3][3]);
			}
			else if (rotationDir == -1)
			{
				screen.setClip(slotSetC[3][0] + 45, slotSetC[3][1] - 54, slotSetC[3][2], slotSetC[3][3]);
			}
			screen.drawImage(lightImage, 163 + rotationDir * 107, 117, 3);
		}
		if (wheelCurrent.pieces[0] == null)
		{
			if (rotationDir == 0)
			{
				screen.setClip(slotSetB[4][0] + 45, slotSetB[4][1] - 54, slotSetB[4][2], slotSetB[4][3]);
			}
			else if (rotationDir == 1)
			{
				screen.setClip(slotSetA[4][0] + 45, slotSetA[4][1] - 54, slotSetA[4][2], slotSetA[4][3]);
			}
			else if (rotationDir == -1)
			{
				screen.setClip(slotSetC[4][0] + 45, slotSetC[4][1] - 54, slotSetC[4][2], slotSetC[4][3]);
			}
			screen.drawImage(lightImage, 163 + rotationDir * 107, 117, 3);
		}
		// Reset so the moved layout shows for one frame only.
		rotationDir = 0;
	}

	/**
	 * Returns Math.abs(nextInt()) % (max + 1), so randomInt(0, 3) gives 0 to 3. The min argument
	 * is not used in the result.
	 */
	static int randomInt(int min, int max)
	{
		return Math.abs(rng.nextInt()) % (max + 1);
	}

	/**
	 * The selected item's highlight climbs one level per frame up to 6, and the others fall to 0.
	 * drawMenuItems uses the level to pick a 24 px row of the bar image.
	 */
	private static void updateMenuHighlight()
	{
		for (int i = 0; i < currentMenu.length; ++i)
		{
			if (i == menuSelection)
			{
				if (menuHighlight[i] < 6)
				{
					++menuHighlight[i];
				}
			}
			else if (menuHighlight[i] > 0)
			{
				--menuHighlight[i];
			}
		}
	}

	private static void drawMenuBackground()
	{
		screen.drawImage(menuBackground, 0, 0, 0);
	}

	/**
	 * Draws the rules (states 17 and 117) or the credits (state 12) from textScroll down, plus the
	 * scroll arrows. The clip confines lines to the panel.
	 */
	private void drawMenuText()
	{
		screen.setClip(66, 30, 188, 147);
		if (gameState != 17 && gameState != 117)
		{
			if (gameState == 12)
			{
				screen.setColor(255);
				screen.setFont(menuFont);
				for (int n = textScroll; n < creditCount; ++n)
				{
					// Line n is drawn at 37 + 20 × (n - textScroll): the first visible line is at
					// y 37.
					screen.drawString(creditTexts[n], 160, 15 + lineSpacing * n - textScroll * lineSpacing + textBaseY,
							17);
				}
			}
		}
		else
		{
			screen.setColor(255);
			screen.setFont(menuFont);
			for (int n = textScroll; n < ruleCount; ++n)
			{
				screen.drawString(ruleTexts[n], 15 + textLeftX, 15 + lineSpacing * n - textScroll * lineSpacing + textBaseY,
						20);
			}
		}
		screen.setColor(255, 0, 0);
		screen.setFont(menuFont);
		screen.drawString("\u2227", 267, 25, 20);
		screen.drawString("\u2228", 267, 90, 20);
	}

	/**
	 * Draws each item's bar and label at its current position. The clip keeps each item within its
	 * 24 px row.
	 */
	private static void drawMenuItems(int[] menuIndices)
	{
		for (int n = 0; n < menuIndices.length; ++n)
		{
			screen.setClip(0, menuYPos[n], 320, 24);
			screen.setColor(0, 255, 0);
			// The bar image holds stacked 24 px rows, and the highlight level picks which one
			// shows.
			screen.drawImage(spriteImages[10], menuXPos[n], menuYPos[n] - menuHighlight[n] * 24, 20);
			screen.setClip(0, menuYPos[n] + 6 - textRowPad, 320, 13 + textClipExtra);
			// Labels wider than 193 px scroll, and others are centred in 203 px.
			int strW = fontMenu.textWidth(langText[menuIndices[n]].toCharArray());
			if (gameState == 16)
			{
				// Text wider than 193 px scrolls: it is drawn twice, width + 5 apart, and
				// itemScroll wraps at width + 5.
				if (strW > 193)
				{
					fontMenu.drawString(screen, langText[menuIndices[n]], menuXPos[n] - itemScroll,
							menuYPos[n] + 6 + menuTextYOffset, 20);
					fontMenu.drawString(screen, langText[menuIndices[n]], menuXPos[n] + strW + 5 - itemScroll,
							menuYPos[n] + 6 + menuTextYOffset, 20);
					if (++itemScroll > strW + itemScrollGap)
					{
						itemScroll = 0;
					}
				}
				else
				{
					fontMenu.wrapText(screen, langText[menuIndices[n]], menuXPos[n], menuYPos[n] + 6 + menuTextYOffset,
							203, 24, 17);
				}
				// A locked title (17) gets the lock icon over its label.
				if (menuIndices[n] == 17)
				{
					screen.setClip(0, 0, 320, 240);
					screen.drawImage(spriteImages[9], menuXPos[n] + 12, menuYPos[n] + 6 - 2, 0);
				}
			}
			else if (strW > 193)
			{
				fontMenu.drawString(screen, langText[menuIndices[n]], menuXPos[n] - itemScroll,
						menuYPos[n] + 6 + menuTextYOffset, 20);
				fontMenu.drawString(screen, langText[menuIndices[n]], menuXPos[n] + 5 - itemScroll,
						menuYPos[n] + 6 + menuTextYOffset, 20);
				if (++itemScroll > strW + itemScrollGap)
				{
					itemScroll = 0;
				}
			}
			else
			{
				fontMenu.wrapText(screen, langText[menuIndices[n]], menuXPos[n], menuYPos[n] + 6 + menuTextYOffset, 203,
						24, 17);
			}
		}
	}

	/**
	 * Steps every item of mode one frame and draws it. menuAnimOffset counts frames per item:
	 * negative values wait, and -99 parks an item that has finished. menuReady comes back when the
	 * last item finishes.
	 */
	private static void animateMenuItems(int mode, int[] menuIndices)
	{
		screen.setColor(0, 255, 0);
		for (int i = 0; i < menuIndices.length; ++i)
		{
			if (mode == 0)
			{
				// Rise steps by frame: 0 to 2 move up 50, 3 to 4 up 40, 5 to 6 up 30, 7 to 8 up
				// 20, 9 up 10, 10 to 13 down 5 to settle, and then the item snaps to menuRestY.
				if (menuAnimOffset[i] >= 0)
				{
					if (menuAnimOffset[i] < 3)
					{
						menuYPos[i] -= 50;
					}
					else if (menuAnimOffset[i] < 5)
					{
						menuYPos[i] -= 40;
					}
					else if (menuAnimOffset[i] < 7)
					{
						menuYPos[i] -= 30;
					}
					else if (menuAnimOffset[i] < 9)
					{
						menuYPos[i] -= 20;
					}
					else if (menuAnimOffset[i] < 10)
					{
						menuYPos[i] -= 10;
					}
					else if (menuAnimOffset[i] < 14)
					{
						menuYPos[i] += 5;
					}
					else
					{
						menuYPos[i] = menuRestY[i];
						if (i == menuIndices.length - 1)
						{
							for (int n = 0; n < menuIndices.length; ++n)
							{
								menuYPos[n] = menuRestY[n];
								menuAnimOffset[n] = 0;
							}
							menuReady = true;
						}
						else
						{
							menuAnimOffset[i] = -99;
						}
					}
				}
			}
			else if (mode != 1 && mode != 5 && mode != 7)
			{
				if (mode != 2 && mode != 4 && mode != 6)
				{
					// Type 3 sets menuReady at once, so the waiting screen can switch on the next
					// frame while items fall 40, 60, 60 and 80 px.
					if (mode == 3)
					{
						menuReady = true;
						if (menuAnimOffset[i] >= 0)
						{
							if (menuAnimOffset[i] <= 0)
							{
								menuYPos[i] += 40;
							}
							else if (menuAnimOffset[i] < 3)
							{
								menuYPos[i] += 60;
							}
							else if (menuAnimOffset[i] < 4)
							{
								menuYPos[i] += 80;
							}
							else
							{
								if (i == 0)
								{
									for (int n = 0; n < menuIndices.length; ++n)
									{
										menuYPos[n] = 240 + n * 24;
										menuYPos[n] = menuRestY[n];
										menuAnimOffset[n] = 0;
									}
									menuReady = true;
									return;
								}
								menuAnimOffset[i] = -99;
							}
						}
					}
				}
				else
				{
					// Slide in: even items move right and odd ones left for type 2, all right for
					// type 6, all left for type 4. Steps are 50, 50, 40, 40, 30, 30, 20, -10, -10,
					// then a snap to x 60.
					int dir = i % 2 == 0 ? 1 : -1;
					if (mode == 6)
					{
						dir = 1;
					}
					else if (mode == 4)
					{
						dir = -1;
					}
					if (menuAnimOffset[i] >= 0)
					{
						if (menuAnimOffset[i] < 2)
						{
							menuXPos[i] += dir * 50;
						}
						else if (menuAnimOffset[i] < 4)
						{
							menuXPos[i] += dir * 40;
						}
						else if (menuAnimOffset[i] < 6)
						{
							menuXPos[i] += dir * 30;
						}
						else if (menuAnimOffset[i] < 7)
						{
							menuXPos[i] += dir * 20;
						}
						else if (menuAnimOffset[i] < 9)
						{
							menuXPos[i] += dir * -10;
						}
						else
						{
							menuXPos[i] = 60;
							if (i == menuIndices.length - 1)
							{
								for (int n = 0; n < menuIndices.length; ++n)
								{
									menuXPos[n] = 60;
									menuAnimOffset[n] = 0;
								}
								menuReady = true;
							}
							else
							{
								menuAnimOffset[i] = -99;
							}
						}
					}
				}
			}
			else
			{
				// Slide out sideways by 40, 60, 60 and 80 px. When the last item finishes, every
				// item is parked off-screen at ±320.
				int dir = i % 2 == 0 ? 1 : -1;
				if (mode == 5)
				{
					dir = 1;
				}
				else if (mode == 7)
				{
					dir = -1;
				}
				if (menuAnimOffset[i] >= 0)
				{
					if (menuAnimOffset[i] <= 0)
					{
						menuXPos[i] += dir * 40;
					}
					else if (menuAnimOffset[i] < 3)
					{
						menuXPos[i] += dir * 60;
					}
					else if (menuAnimOffset[i] < 4)
					{
						menuXPos[i] += dir * 80;
					}
					else if (i == menuIndices.length - 1)
					{
						for (int n = 0; n < menuIndices.length; ++n)
						{
							menuXPos[n] = n % 2 == 0 ? -320 : 320;
							menuYPos[n] = menuRestY[n];
							menuAnimOffset[n] = 0;
						}
						menuReady = true;
					}
					else
					{
						menuAnimOffset[i] = -99;
					}
				}
			}
			// Advances this item's frame count, and then it is drawn at its new position.
			++menuAnimOffset[i];
			screen.setClip(0, menuYPos[i], 320, 24);
			screen.drawImage(spriteImages[10], menuXPos[i], menuYPos[i] - menuHighlight[i] * 24, 20);
			screen.setClip(0, menuYPos[i] + 6 - textRowPad, 320, 13 + textClipExtra);
			if (gameState == 16)
			{
				fontMenu.wrapText(screen, langText[menuIndices[i]], menuXPos[i], menuYPos[i] + 6 + menuTextYOffset, 203,
						24, 17);
				if (menuIndices[i] == 17)
				{
					screen.setClip(0, 0, 320, 240);
					screen.drawImage(spriteImages[9], menuXPos[i] + 12, menuYPos[i] + 6 - 2, 0);
				}
			}
			else
			{
				fontMenu.wrapText(screen, langText[menuIndices[i]], menuXPos[i], menuYPos[i] + 6 + menuTextYOffset, 203,
						24, 17);
			}
		}
	}

	/**
	 * Menu input for the current gameState. Fire or left soft (1114112) acts on the selected item
	 * id, usually by starting an exit animation and setting pendingState. Right soft goes back, up
	 * and down move the selection with wrap-around, and any vertical key updates the banner text.
	 */
	private static void handleMenuInput()
	{
		if (isKeyPressed(1114112))
		{
			// Main menu items: 1 modes, 2 stats, 3 sound, 4 rules, 6 credits, 7 exit confirm. Item
			// 5 starts PlatformLinkThread and closes the application.
			if (gameState == 3)
			{
				if (currentMenu[menuSelection] == 1)
				{
					changeState(8);
				}
				else if (currentMenu[menuSelection] == 2)
				{
					startMenuAnimation(7);
					previousState = gameState;
					pendingState = 10;
				}
				else if (currentMenu[menuSelection] == 3)
				{
					startMenuAnimation(5);
					menuSelection = 0;
					previousState = gameState;
					pendingState = 11;
				}
				else if (currentMenu[menuSelection] == 4)
				{
					startMenuAnimation(1);
					previousState = gameState;
					pendingState = 17;
					textScroll = 0;
				}
				else if (currentMenu[menuSelection] == 6)
				{
					startMenuAnimation(3);
					previousState = gameState;
					pendingState = 12;
					textScroll = 0;
				}
				else if (currentMenu[menuSelection] == 5)
				{
					try
					{
						// Keys are cleared before the platform thread starts and the MIDlet is
						// destroyed.
						resetKeyState();
						new PlatformLinkThread().start();
						main.instance.destroyApp(true);
						main.instance.notifyDestroyed();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				else if (currentMenu[menuSelection] == 7)
				{
					startMenuAnimation(7);
					previousState = gameState;
					pendingState = 18;
				}
			}
			else if (gameState == 8)
			{
				// Mode menu: 11 back, 9 map in mode 15, 8 map in mode 14, 10 titles. Both maps
				// start with the cursor on cell 0 and the camera at its home target.
				if (currentMenu[menuSelection] == 11)
				{
					startMenuAnimation(3);
					previousState = gameState;
					pendingState = 3;
				}
				else if (currentMenu[menuSelection] == 9)
				{
					startMenuAnimation(3);
					targetCameraY = 57;
					targetCameraX = 0;
					cursorPos = 0;
					previousState = gameState;
					gameMode = 15;
					pendingState = 15;
					queueTextIndex(stageGrid[0][0][4]);
				}
				else if (currentMenu[menuSelection] == 8)
				{
					startMenuAnimation(3);
					targetCameraX = 0;
					targetCameraY = 57;
					cursorPos = 0;
					previousState = gameState;
					gameMode = 14;
					pendingState = 14;
					queueTextIndex(stageGrid[0][0][4]);
				}
				else if (currentMenu[menuSelection] == 10)
				{
					startMenuAnimation(1);
					previousState = gameState;
					pendingState = 16;
					menuSelection = 0;
					queueTextIndex(36);
				}
				else if (gameState == 16 && isKeyPressed(65536))
				{
					startMenuAnimation(1);
					previousState = gameState;
					pendingState = 16;
					menuSelection = 0;
					queueTextIndex(33);
				}
			}
			else if (gameState == 11)
			{
				// Sound menu: item 11 goes back, and any other item toggles soundOn, swapping the
				// menu variant and starting or stopping music.
				if (currentMenu[menuSelection] == 11)
				{
					startMenuAnimation(3);
					pendingState = 3;
					stateTimer = 0;
				}
				else if (soundOn = !soundOn)
				{
					currentMenu = soundOnMenu;
					playMusic(0, -1);
				}
				else
				{
					currentMenu = soundOffMenu;
					stopMusic();
				}
			}
			else if (gameState == 112)
			{
				// Pause menu: 18 resumes, index 1 toggles sound and its label, 21 quits through
				// the cover wipe, 20 opens the rules.
				if (currentMenu[menuSelection] == 18)
				{
					startMenuAnimation(1);
					pendingState = 111;
					stateTimer = 0;
				}
				else if (menuSelection == 1)
				{
					if (soundOn = !soundOn)
					{
						currentMenu[1] = 19;
					}
					else
					{
						currentMenu[1] = 23;
					}
				}
				else if (currentMenu[menuSelection] == 21)
				{
					previousState = gameState;
					pendingState = 6;
					stateTimer = 0;
					resetCoverWipe();
				}
				else if (currentMenu[menuSelection] == 20)
				{
					previousState = gameState;
					pendingState = 117;
					stateTimer = 0;
					startMenuAnimation(1);
				}
			}
			else if (gameState == 18)
			{
				// Exit confirm: 11 goes back, and anything else sets exitRequested, which ends run
				// and quits.
				if (currentMenu[menuSelection] == 11)
				{
					startMenuAnimation(1);
					pendingState = 3;
					stateTimer = 0;
					queueTextIndex(24);
				}
				else
				{
					exitRequested = !exitRequested;
				}
			}
		}
		// Right soft: info screens return to the main menu, titles to the mode menu, in-game rules
		// to pause.
		if (isKeyPressed(131072))
		{
			if (gameState != 10 && gameState != 17 && gameState != 12)
			{
				if (gameState == 16)
				{
					startMenuAnimation(5);
					pendingState = 8;
					stateTimer = 0;
				}
				else if (gameState == 117)
				{
					pendingState = 112;
					stateTimer = 0;
				}
			}
			else
			{
				textScroll = 0;
				pendingState = 3;
				stateTimer = 0;
			}
		}
		// Moving the selection drops the old item's highlight to 3, so it fades from the middle.
		if (isKeyPressed(1))
		{
			if (12 != gameState && gameState != 17 && gameState != 10)
			{
				prevSelection = menuSelection;
				menuHighlight[prevSelection] = 3;
				if (menuSelection == 0)
				{
					menuSelection = currentMenu.length - 1;
				}
				else
				{
					--menuSelection;
				}
			}
		}
		else if (isKeyPressed(2) && 12 != gameState && gameState != 17 && gameState != 10)
		{
			prevSelection = menuSelection;
			menuHighlight[prevSelection] = 3;
			if (menuSelection == currentMenu.length - 1)
			{
				menuSelection = 0;
			}
			else
			{
				++menuSelection;
			}
		}
		// Mask 3 is up or down. Main menu text is item id + 23: item 4 gives 27.
		if (isKeyPressed(3))
		{
			if (gameState == 3 && textIndex != menuSelection)
			{
				queueTextIndex(currentMenu[menuSelection] - 1 + 24);
			}
			if (gameState == 8)
			{
				if (textIndex <= 34)
				{
					queueTextIndex(menuSelection + 31);
					return;
				}
			}
			else
			{
				if (gameState == 11)
				{
					if (menuSelection == 0)
					{
						queueTextIndex(26);
						return;
					}
					queueTextIndex(34);
					return;
				}
				if (gameState == 16 && textIndex <= 47)
				{
					queueTextIndex(menuSelection + 36);
				}
			}
		}
	}

	/**
	 * Draws the text banner: a shaded strip, the speaking icon, and scrolling text. On the map,
	 * placeholders in the cell text are filled in first. The icon animates in pairs (1 and 2, or 3
	 * and 4 after queueTextIndex) while text is shown.
	 */
	private static void drawBanner()
	{
		// The tutorial moves the strip down to y 190.
		if (gameState == 120)
		{
			bannerHeight = 35;
			bannerTop = 190;
		}
		else
		{
			hudBottom = 240;
			bannerTop = 172;
			bannerHeight = 35;
		}
		screen.setClip(0, 0, 320, 290);
		screen.setColor(59, 60, 62);
		screen.fillRect(0, bannerTop + 8, 320, 2);
		screen.fillRect(0, bannerTop + 4 + bannerHeight + 8, 320, 2);
		screen.setColor(171, 180, 191);
		screen.fillRect(0, bannerTop + 2 + 8, 320, 2);
		screen.setColor(154, 165, 185);
		screen.fillRect(0, bannerTop + 4 + 8, 320, bannerHeight);
		screen.setColor(113, 119, 131);
		screen.fillRect(0, bannerTop + 4 + bannerHeight + 8, 320, 2);
		// When the current animation finishes, the icon switches to its partner. Any other
		// animation is reset to the first of the pair.
		if (textMode == 0)
		{
			if (titleSprite.finished && titleSprite.animIndex == 1)
			{
				titleSprite.setAnimIndex(2);
				titleSprite.finished = false;
			}
			else if (titleSprite.finished && titleSprite.animIndex == 2)
			{
				titleSprite.setAnimIndex(1);
				titleSprite.finished = false;
			}
			else if (titleSprite.animIndex != 2 && titleSprite.animIndex != 1)
			{
				titleSprite.setAnimIndex(1);
			}
		}
		else if (textMode == 1)
		{
			if (titleSprite.finished && titleSprite.animIndex == 3)
			{
				titleSprite.setAnimIndex(4);
				titleSprite.finished = false;
			}
			else if (titleSprite.finished && titleSprite.animIndex == 4)
			{
				titleSprite.setAnimIndex(3);
				titleSprite.finished = false;
			}
			else if (titleSprite.animIndex != 3 && titleSprite.animIndex != 4)
			{
				titleSprite.setAnimIndex(3);
			}
		}
		if (gameState == 14 || gameState == 15)
		{
			// '#' and '*' are placeholders for the stage row and column, '$' for the best result
			displayText = displayText.replace('#', Integer.toString((cursorPos >> 8) + 1).charAt(0))
					.replace('*', Integer.toString((cursorPos & 0xf) + 1).charAt(0));
			// '$' becomes the best result of a cleared cell in mode 15: a score for kind 1, or
			// m:ss for kinds 2 and 3.
			if (gameState == 15 && stageGrid[cursorPos >> 8][cursorPos & 0xf][3] == 2)
			{
				int idx = displayText.indexOf('$');
				switch (stageGrid[cursorPos >> 8][cursorPos & 0xf][2])
				{
					case 1:
					{
						int value = stageGrid[cursorPos >> 8][cursorPos & 0xf][6];
						if (idx != -1)
						{
							displayText = displayText.substring(0, idx) + value
									+ displayText.substring(idx + 1, displayText.length());
						}
						break;
					}
					case 2:
					case 3:
					{
						int value = stageGrid[cursorPos >> 8][cursorPos & 0xf][6];
						// Seconds split into minutes and a two-digit remainder: 125 gives 2:05.
						int m = value / 60;
						if (m > 0)
						{
							value -= m * 60;
						}
						int s = value;
						if (idx != -1)
						{
							if (s > 9)
							{
								displayText = displayText.substring(0, idx) + m + ":" + s
										+ displayText.substring(idx + 1, displayText.length());
								break;
							}
							displayText = displayText.substring(0, idx) + m + ":" + "0" + s
									+ displayText.substring(idx + 1, displayText.length());
						}
						break;
					}
					default:
						break;
				}
			}
		}
		// typewriterPos advances two characters per frame up to the text length.
		if (gameState != 14 && gameState != 15)
		{
			if (typewriterPos < langText[textIndex].length())
			{
				typewriterPos += 2;
			}
			if (typewriterPos > langText[textIndex].length())
			{
				typewriterPos = langText[textIndex].length();
				titleSprite.setAnimIndex(0);
			}
		}
		else
		{
			if (typewriterPos < displayText.length())
			{
				typewriterPos += 2;
			}
			if (typewriterPos > displayText.length())
			{
				typewriterPos = displayText.length();
				titleSprite.setAnimIndex(0);
			}
		}
		if (gameState != 14 && gameState != 15)
		{
			// Two copies textWidth + 20 apart scroll left together, and the offset wraps once it
			// passes that gap, so the loop is seamless. A 200 px text wraps after 221 frames.
			int textWidth = fontSmall.textWidth(langText[textIndex].toCharArray());
			if (-marqueeOffset > textWidth + 20)
			{
				marqueeOffset = 0;
			}
			screen.setColor(255);
			screen.setFont(menuFont);
			// Some items and screens show a fixed line here instead of their langText entry.
			if (currentMenu[menuSelection] == 6 && gameState == 3)
			{
				fontSmall.drawString(screen, "\u60f3\u8981\u4e86\u89e3\u6e38\u620f\u7684\u76f8\u5173\u4fe1\u606f\u5417?",
						35 + marqueeOffset, bannerTop + 5 + textLineOffset, 20);
				fontSmall.drawString(screen, "\u60f3\u8981\u4e86\u89e3\u6e38\u620f\u7684\u76f8\u5173\u4fe1\u606f\u5417?",
						textWidth + 35 + marqueeOffset, bannerTop + 5 + textLineOffset, 20);
			}
			else if (gameState == 12)
			{
				fontSmall.drawString(screen, "\u6e38\u620f\u7684\u5236\u4f5c\u5355\u4f4d", 15 + marqueeOffset,
						bannerTop + 5 + textLineOffset, 20);
				fontSmall.drawString(screen, "\u6e38\u620f\u7684\u5236\u4f5c\u5355\u4f4d",
						textWidth + 15 + marqueeOffset, bannerTop + 5 + textLineOffset, 20);
			}
			else if (currentMenu[menuSelection] == 7)
			{
				fontSmall.drawString(screen,
						"\u611f\u8c22\u60a8\u73a9\u793a\u4f8b\u5de5\u4f5c\u5ba4\u7684\u6df7\u6c8c\u6df1\u6e0a\u6e38\u620f,\u70b9\u51fb\u53ef\u9000\u51fa\u6e38\u620f",
						15 + marqueeOffset, bannerTop + 5 + textLineOffset, 20);
			}
			else
			{
				fontSmall.drawString(screen, langText[textIndex], 15 + marqueeOffset, bannerTop + 5 + textLineOffset,
						20);
				fontSmall.drawString(screen, langText[textIndex], textWidth + 35 + marqueeOffset,
						bannerTop + 5 + textLineOffset, 20);
			}
		}
		else
		{
			int textWidth = fontSmall.textWidth(langText[textIndex].toCharArray());
			if (-marqueeOffset > textWidth + 20)
			{
				marqueeOffset = 0;
			}
			fontSmall.drawString(screen, displayText, 15 + marqueeOffset, bannerTop + 5 + textLineOffset, 20);
			fontSmall.drawString(screen, displayText, textWidth + 45 + marqueeOffset, bannerTop + 5 + textLineOffset,
					20);
		}
		--marqueeOffset;
		// The tutorial draws the icon itself at a shifted position.
		if (gameState != 120)
		{
			titleSprite.draw(screen, bannerIconX, bannerIconY);
		}
	}

	/**
	 * Draws frame digit of a horizontal strip of w-wide cells. The clip shows one cell, and the
	 * image shifts left by digit × w: digit 3 with w 12 draws from x - 36.
	 */
	private static void drawDigitIcon(Image sprite, int digit, int w, int h, int x, int y)
	{
		screen.setClip(x, y, w, h);
		screen.drawImage(sprite, x - digit * w, y, 20);
	}

	/**
	 * Switches the banner to langText[text]. The typewriter restarts and the icon goes to the
	 * speaking pair. On the map the text is copied into displayText, where drawBanner fills in
	 * placeholders.
	 */
	private static void queueTextIndex(int text)
	{
		typewriterPos = 0;
		textMode = 1;
		titleSprite.setAnimIndex(3);
		textIndex = text;
		if (gameState == 14 || gameState == 15)
		{
			displayText = new String(langText[textIndex]);
		}
	}

	/**
	 * Chooses the banner text for the cursor cell. Blocked cells give 47. Cells with improved
	 * bests give 43 in mode 14, or 46, 44 or 45 by kind in mode 15. Others give 43, 42 (last row)
	 * or 41 in mode 14, or in mode 15 47 when not cleared and otherwise the text for their kind.
	 */
	private static void queueCellText()
	{
		if (stageGrid[cursorPos >> 8][cursorPos & 0xf][3] != 1)
		{
			if (stageGrid[cursorPos >> 8][cursorPos & 0xf][7] > 0)
			{
				if (gameMode != 15)
				{
					queueTextIndex(43);
					return;
				}
				if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 2)
				{
					queueTextIndex(46);
					return;
				}
				if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 1)
				{
					queueTextIndex(44);
					return;
				}
				if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 3)
				{
					queueTextIndex(45);
					return;
				}
			}
			else
			{
				if (gameMode == 14)
				{
					if (stageGrid[cursorPos >> 8][cursorPos & 0xf][3] == 2)
					{
						queueTextIndex(43);
						return;
					}
					if (cursorPos >> 8 == 7)
					{
						queueTextIndex(42);
						return;
					}
					queueTextIndex(41);
					return;
				}
				if (stageGrid[cursorPos >> 8][cursorPos & 0xf][3] != 2)
				{
					queueTextIndex(47);
					return;
				}
				if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 2)
				{
					queueTextIndex(46);
					return;
				}
				if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 1)
				{
					queueTextIndex(44);
					return;
				}
				if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 3)
				{
					queueTextIndex(45);
					return;
				}
			}
		}
		else
		{
			queueTextIndex(47);
		}
	}

	/**
	 * On return to the screen, the menu tune is stopped in the menu states (below 19). The next
	 * key press restarts it through keyPressed.
	 */
	public final void showNotify()
	{
		if (currentSoundIndex == 0 && gameState < 19)
		{
			stopMusic();
		}
	}

	/**
	 * When the canvas is hidden, paint shows a continue prompt, a running stage is paused with its
	 * timer saved, music stops, and keys are cleared so none stays held.
	 */
	public final void hideNotify()
	{
		gamePaused = true;
		if (gameState == 111)
		{
			savedStateTimer = stateTimer;
			changeState(112);
		}
		stopMusic();
		resetKeyState();
	}

	/**
	 * Result panel: time, balls removed, and the stage's best by kind. The stamp image appears
	 * after the first confirm when mode 15 set a new best, or always in mode 14.
	 */
	private static void drawResultPanel()
	{
		drawPanel(61, 30, 198, 155);
		fontMenu.drawString(screen, langText[109], 160, 50, 17);
		fontSmall.drawString(screen, langText[110], 163, 80, 24);
		fontSmall.drawString(screen, langText[111], 163, 102, 24);
		if (gameMode == 14)
		{
			fontSmall.drawString(screen, langText[115], 66, 162, 20);
		}
		// Time rounded to the nearest second: 65499 ms gives 65, 65500 gives 66.
		drawTimeString(screen, (int) ((elapsedMs + 500L) / 1000L), fontCrono, 162, 77, 20);
		fontCrono.drawString(screen, "" + removedCount, 162, 99, 20);
		if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 2)
		{
			fontSmall.drawString(screen, langText[112], 163, 124, 24);
			drawTimeString(screen, stageGrid[cursorPos >> 8][cursorPos & 0xf][6], fontCrono, 162, 121, 20);
		}
		else if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 1)
		{
			fontSmall.drawString(screen, langText[113], 163, 124, 24);
			// Mode 14 shows the better of this score and the stored best.
			if (gameMode == 14)
			{
				if (score > stageGrid[cursorPos >> 8][cursorPos & 0xf][6])
				{
					fontCrono.drawString(screen, "" + score, 164, 121, 20);
				}
				else
				{
					fontCrono.drawString(screen, "" + stageGrid[cursorPos >> 8][cursorPos & 0xf][6], 164, 121, 20);
				}
			}
			else
			{
				fontCrono.drawString(screen, "" + stageGrid[cursorPos >> 8][cursorPos & 0xf][6], 164, 121, 20);
			}
		}
		else if (stageGrid[cursorPos >> 8][cursorPos & 0xf][2] == 3)
		{
			fontSmall.drawString(screen, langText[114], 163, 124, 24);
			drawTimeString(screen, stageGrid[cursorPos >> 8][cursorPos & 0xf][6], fontCrono, 162, 121, 20);
		}
		screen.setClip(0, 0, 320, 240);
		screen.setColor(0);
		screen.drawLine(71, 149, 239, 149);
		if (newBest && stampShown && gameMode == 15)
		{
			fontSmall.drawString(screen, langText[116], 160, 158, 24);
			screen.setClip(0, 0, 320, 240);
			screen.drawImage(spriteImages[13], 190, 179, 20);
			return;
		}
		if (gameMode == 14 && stampShown)
		{
			screen.setClip(0, 0, 320, 240);
			screen.drawImage(spriteImages[13], 190, 179, 20);
		}
	}

	/**
	 * Draws totalSeconds as zero-padded mm:ss: 65 gives "01:05". Minutes of 100 or more show all
	 * their digits.
	 */
	private static void drawTimeString(Graphics g, int totalSeconds, TextLayout font, int x, int y, int anchor)
	{
		String result = "";
		int minutes = totalSeconds / 60;
		int secondsPerRound = totalSeconds % 60;
		if (minutes < 10)
		{
			result = result + "0";
		}
		String withMinutes = result + minutes;
		String withColon = withMinutes + ":";
		if (secondsPerRound < 10)
		{
			withColon = withColon + "0";
		}
		font.drawString(g, withColon + secondsPerRound, 162, y, 20);
	}

	/**
	 * Builds the fixed map: row sizes, positions 81 px apart, status (row 0 open, the rest
	 * blocked), tuning indexes 0 to 14 in row-major order matching findStageIndex, stage kinds,
	 * and the links each clear opens.
	 */
	private static void buildStageGrid()
	{
		stageGrid[0] = new int[1][8];
		stageGrid[1] = new int[2][8];
		stageGrid[2] = new int[3][8];
		stageGrid[3] = new int[2][8];
		stageGrid[4] = new int[2][8];
		stageGrid[5] = new int[2][8];
		stageGrid[6] = new int[2][8];
		stageGrid[7] = new int[1][8];
		for (int row = 0; row < stageGrid.length; ++row)
		{
			totalStageNodes += stageGrid[row].length;
			// Cells are centred on the 320 px width: one at 160, two at 106 and 214, three at 52,
			// 160 and 268.
			if (stageGrid[row].length == 1)
			{
				stageGrid[row][0][1] = row * 81;
				stageGrid[row][0][0] = 160;
			}
			else if (stageGrid[row].length == 2)
			{
				stageGrid[row][0][1] = row * 81;
				stageGrid[row][0][0] = 106;
				stageGrid[row][1][1] = row * 81;
				stageGrid[row][1][0] = 214;
			}
			else if (stageGrid[row].length == 3)
			{
				stageGrid[row][1][1] = row * 81;
				stageGrid[row][1][0] = 160;
				stageGrid[row][0][1] = row * 81;
				stageGrid[row][0][0] = 52;
				stageGrid[row][2][1] = row * 81;
				stageGrid[row][2][0] = 268;
			}
		}
		for (int i = 0; i < stageGrid.length; ++i)
		{
			for (int j = 0; j < stageGrid[i].length; ++j)
			{
				if (i == 0)
				{
					stageGrid[i][j][3] = 0;
				}
				else
				{
					stageGrid[i][j][3] = 1;
				}
			}
		}
		// Tuning index in row-major order, as findStageIndex counts.
		stageGrid[0][0][5] = 0;
		stageGrid[1][0][5] = 1;
		stageGrid[1][1][5] = 2;
		stageGrid[2][0][5] = 3;
		stageGrid[2][1][5] = 4;
		stageGrid[2][2][5] = 5;
		stageGrid[3][0][5] = 6;
		stageGrid[3][1][5] = 7;
		stageGrid[4][0][5] = 8;
		stageGrid[4][1][5] = 9;
		stageGrid[5][0][5] = 10;
		stageGrid[5][1][5] = 11;
		stageGrid[6][0][5] = 12;
		stageGrid[6][1][5] = 13;
		stageGrid[7][0][5] = 14;
		stageGrid[0][0][2] = 1;
		stageGrid[1][0][2] = 2;
		stageGrid[1][1][2] = 1;
		stageGrid[2][0][2] = 2;
		stageGrid[2][1][2] = 3;
		stageGrid[2][2][2] = 2;
		stageGrid[3][0][2] = 1;
		stageGrid[3][1][2] = 1;
		stageGrid[4][0][2] = 3;
		stageGrid[4][1][2] = 2;
		stageGrid[5][0][2] = 1;
		stageGrid[5][1][2] = 1;
		stageGrid[6][0][2] = 2;
		stageGrid[6][1][2] = 1;
		stageGrid[7][0][2] = 3;
		// Links are packed as row << 8 | column: 256 is (1, 0) and 257 is (1, 1), so clearing cell
		// (0, 0) opens both cells of row 1.
		stageLinks = new int[8][][];
		stageLinks[0] = new int[1][5];
		stageLinks[1] = new int[2][5];
		stageLinks[2] = new int[3][5];
		stageLinks[3] = new int[2][5];
		stageLinks[4] = new int[2][5];
		stageLinks[5] = new int[2][5];
		stageLinks[6] = new int[2][5];
		stageLinks[7] = new int[1][5];
		stageLinks[0][0][1] = 256;
		stageLinks[0][0][2] = 257;
		stageLinks[1][0][1] = 512;
		stageLinks[1][0][2] = 513;
		stageLinks[1][0][4] = 257;
		stageLinks[1][1][1] = 513;
		stageLinks[1][1][2] = 514;
		stageLinks[1][1][4] = 257;
		stageLinks[2][0][2] = 768;
		stageLinks[2][0][4] = 513;
		stageLinks[2][1][3] = 512;
		stageLinks[2][1][1] = 768;
		stageLinks[2][2][1] = 769;
		stageLinks[3][0][0] = 1024;
		stageLinks[3][1][0] = 1025;
		stageLinks[4][0][0] = 1280;
		stageLinks[4][1][0] = 1281;
		stageLinks[4][1][1] = 1280;
		stageLinks[5][0][0] = 1536;
		stageLinks[5][1][0] = 1537;
		stageLinks[6][0][2] = 1792;
		stageLinks[6][1][1] = 1792;
	}

	/**
	 * Draws the map: the camera eases toward its target, each cell's connectors and tile are
	 * drawn, then the side panel, the top bar and the mode header, and, once the camera has
	 * settled, arrows for possible moves.
	 */
	private static void drawStageMap(Graphics g)
	{
		g.setClip(0, 0, 320, 240);
		g.setColor(16711680);
		drawMenuBackground();
		// The camera moves 20 px per frame and stops exactly on the target.
		if (targetCameraX != cameraX)
		{
			if (cameraX < targetCameraX)
			{
				if ((cameraX += 20) > targetCameraX)
				{
					cameraX = targetCameraX;
				}
			}
			else if ((cameraX -= 20) < targetCameraX)
			{
				cameraX = targetCameraX;
			}
		}
		if (targetCameraY != cameraY)
		{
			if (cameraY < targetCameraY)
			{
				if ((cameraY += 20) > targetCameraY)
				{
					cameraY = targetCameraY;
				}
			}
			else if ((cameraY -= 20) < targetCameraY)
			{
				cameraY = targetCameraY;
			}
		}
		for (int r = 0; r < stageGrid.length; ++r)
		{
			for (int c = 0; c < stageGrid[r].length; ++c)
			{
				int diffHigh = stageGrid[r][c][0];
				int diffLow = stageGrid[r][c][1];
				g.setColor(16777215);
				g.setClip(0, 0, 320, 240);
				// Each non-zero link slot draws its own connector shape in 10 px wide bars, offset
				// from the cell's position.
				if (stageLinks[r][c][0] != 0)
				{
					g.fillRect(diffHigh + cameraX - 5, diffLow + cameraY + 63, 10, 81);
				}
				if (stageLinks[r][c][1] != 0)
				{
					if (stageLinks[r][c][0] == 0)
					{
						g.fillRect(diffHigh + cameraX - 5 - 54, diffLow + cameraY + 31, 54, 10);
						g.fillRect(diffHigh + cameraX - 5 - 54, diffLow + cameraY + 31, 10, 81);
					}
					else
					{
						g.fillRect(diffHigh + cameraX - 5 - 54, diffLow + cameraY + 31, 54, 10);
						g.fillRect(diffHigh + cameraX - 5 - 54, diffLow + cameraY + 31, 10, 81);
						g.fillRect(diffHigh + cameraX + 5 - 108, diffLow + cameraY + 31 + 81 - 5, 54, 10);
					}
				}
				if (stageLinks[r][c][2] != 0)
				{
					if (stageLinks[r][c][0] != 0)
					{
						g.fillRect(diffHigh + 5 + cameraX, diffLow + cameraY + 31, 54, 10);
						g.fillRect(diffHigh + cameraX - 5 + 54, diffLow + cameraY + 31, 10, 81);
						g.fillRect(diffHigh + cameraX - 5 - 108, diffLow + cameraY + 31 + 81 - 5, 54, 10);
					}
					else
					{
						g.fillRect(diffHigh + cameraX + 5, diffLow + cameraY + 31, 54, 10);
						g.fillRect(diffHigh + cameraX - 5 + 54, diffLow + cameraY + 31, 10, 81);
					}
				}
				if (stageLinks[r][c][3] != 0)
				{
					g.fillRect(diffHigh + cameraX - 54, diffLow + cameraY + 31, 54, 10);
				}
				if (stageLinks[r][c][4] != 0)
				{
					g.fillRect(diffHigh + cameraX, diffLow + cameraY + 31, 54, 10);
				}
				// The tile image is a strip of 54 × 63 px frames. A shown cell picks the frame for
				// its kind, and a blocked one frame 0.
				diffHigh -= 27;
				g.setClip(diffHigh + cameraX, diffLow + cameraY, 54, 63);
				// Mode 15 shows the kind frame only on cleared cells.
				if (stageGrid[r][c][3] != 1 && (gameMode != 15 || stageGrid[r][c][3] == 2))
				{
					diffHigh -= stageGrid[r][c][2] * 54;
				}
				int stageX = diffHigh + cameraX;
				int stageY = diffLow + cameraY;
				if (gameMode == 15)
				{
					g.drawImage(spriteImages[16], stageX, stageY, 20);
				}
				else
				{
					g.drawImage(spriteImages[3], stageX, stageY, 20);
				}
				if (stageGrid[r][c][3] != 1 && (gameMode != 15 || stageGrid[r][c][3] == 2))
				{
					if (gameMode == 15 && stageGrid[r][c][3] == 2)
					{
						drawDigitIcon(hudImages[4], c + 1, 6, 6, stageX + 34 + stageGrid[r][c][2] * 54, stageY + 46);
						drawDigitIcon(hudImages[4], r + 1, 6, 6, stageX + 16 + stageGrid[r][c][2] * 54, stageY + 46);
					}
					if (gameMode == 15)
					{
						if (stageGrid[r][c][3] == 2)
						{
							if (stageGrid[r][c][2] == 1)
							{
								int best = stageGrid[r][c][6];
								// Score bests are drawn right to left, and the start x moves right
								// by digit count so the number stays centred.
								if (best < 100)
								{
									drawNumber(stageGrid[r][c][6], stageX + 27 + stageGrid[r][c][2] * 54, stageY + 54,
											hudImages[4], 6, 6, 0);
								}
								else if (best < 1000)
								{
									drawNumber(stageGrid[r][c][6], stageX + 31 + stageGrid[r][c][2] * 54, stageY + 54,
											hudImages[4], 6, 6, 0);
								}
								else if (best < 10000)
								{
									drawNumber(stageGrid[r][c][6], stageX + 37 + stageGrid[r][c][2] * 54, stageY + 54,
											hudImages[4], 6, 6, 0);
								}
								else
								{
									drawNumber(stageGrid[r][c][6], stageX + 43 + stageGrid[r][c][2] * 54, stageY + 54,
											hudImages[4], 6, 6, 0);
								}
							}
							else
							{
								// Time bests are drawn as mm ss in 6 px digits.
								int total = stageGrid[r][c][6];
								int seconds;
								int mins;
								if (total == 0)
								{
									seconds = 0;
									mins = 0;
								}
								else
								{
									seconds = total % 60;
									mins = total / 60;
								}
								drawDigitIcon(hudImages[4], mins / 10, 6, 6, stageX + 12 + stageGrid[r][c][2] * 54,
										stageY + 54);
								drawDigitIcon(hudImages[4], mins % 10, 6, 6, stageX + 19 + stageGrid[r][c][2] * 54,
										stageY + 54);
								drawDigitIcon(hudImages[4], seconds / 10, 6, 6, stageX + 29 + stageGrid[r][c][2] * 54,
										stageY + 54);
								drawDigitIcon(hudImages[4], seconds % 10, 6, 6, stageX + 35 + stageGrid[r][c][2] * 54,
										stageY + 54);
							}
						}
					}
					else
					{
						// Mode 14 puts an overlay frame on open or cleared cells: cleared cells
						// use the frame at their kind, open ones one frame earlier.
						g.setClip(stageX + stageGrid[r][c][2] * 54, stageY, 54, 63);
						if (stageGrid[r][c][3] == 2)
						{
							g.drawImage(spriteImages[17], stageX + stageGrid[r][c][2] * 54, stageY, 20);
						}
						else
						{
							g.drawImage(spriteImages[17], stageX + (stageGrid[r][c][2] - 1) * 54, stageY, 20);
						}
					}
				}
			}
		}
		// The side panel slides 2 px per frame: in from -20 to 2 after the mode menu, and out
		// while leaving for it.
		int panelX;
		if (previousState == 8)
		{
			panelX = -20;
		}
		else
		{
			panelX = 2;
		}
		if (pendingState == 8)
		{
			panelX -= stateTimer << 1;
		}
		else if (previousState == 8)
		{
			panelX += stateTimer << 1;
			if (panelX > 2)
			{
				panelX = 2;
			}
		}
		g.setClip(0, 0, 240, 320);
		g.drawImage(spriteImages[4], panelX, 30, 0);
		// The row marker shows the cursor row's 25 px band of the highlighted panel image.
		g.setClip(panelX, 30 + (cursorPos >> 8) * 25, 30, 25);
		g.drawImage(spriteImages[5], panelX, 30, 0);
		g.setClip(0, 0, 320, 21);
		g.drawImage(topBar, 0, 0, 0);
		if (gameState == 14)
		{
			screen.setClip(0, 0, 320, panelX + 20);
			screen.drawImage(spriteImages[12], 160, panelX - 22, 17);
		}
		else if (gameState == 15)
		{
			screen.setClip(0, 0, 320, panelX + 20);
			screen.drawImage(spriteImages[12], 160, panelX, 17);
		}
		// Arrows appear only when the camera has stopped and the map is not being left, and each
		// one is hidden at its map edge.
		if (pendingState != 8 && targetCameraX == cameraX && targetCameraY == cameraY)
		{
			g.setClip(0, 0, 320, 240);
			if ((cursorPos & 0xff) != stageGrid[cursorPos >> 8].length - 1)
			{
				g.drawImage(arrowImages[1], 191, 89, 6);
			}
			if ((cursorPos & 0xff) != 0)
			{
				g.drawImage(arrowImages[0], 109, 89, 6);
			}
			if (cursorPos >> 8 != 0)
			{
				g.drawImage(arrowImages[3], 153, 37, 0);
			}
			if (cursorPos >> 8 != stageGrid.length - 1)
			{
				g.drawImage(arrowImages[2], 153, 124, 0);
			}
		}
	}

	/**
	 * Draws a non-negative number from digit images. Type 1 goes left to right from x. Type 0 goes
	 * right to left with x as the last digit, so 1234 with width 13 puts 4 at x and 3 at x - 14.
	 */
	private static void drawNumber(int numberValue, int x, int y, Image sprite, int digitWidth, int digitHeight,
			int numRevType)
	{
		if (numberValue < 0)
		{
			return;
		}
		String strVal = "" + numberValue;
		for (int charPos = 0; charPos < strVal.length(); ++charPos)
		{
			if (numRevType == 1)
			{
				if (charPos != 0)
				{
					x += digitWidth + 1;
				}
				drawDigitIcon(sprite, Integer.parseInt(strVal.substring(charPos, charPos + 1)), digitWidth,
						digitHeight, x, y);
			}
			else if (numRevType == 0)
			{
				if (charPos != 0)
				{
					x -= digitWidth + 1;
				}
				drawDigitIcon(sprite,
						Integer.parseInt(strVal.substring(strVal.length() - 1 - charPos, strVal.length() - 1 - charPos + 1)),
						digitWidth, digitHeight, x, y);
			}
		}
	}

	/**
	 * The centre ball image, centred on (161, 120).
	 */
	private static void drawTargetBall()
	{
		screen.setClip(0, 0, 320, 240);
		screen.drawImage(midBallImage, 161, 120, 3);
	}

	/**
	 * Clears every key field and empties the queue, so no key stays down after a pause or exit.
	 */
	private static void resetKeyState()
	{
		prevKeys = 0;
		pressedKeys = 0;
		doubleTapKeys = 0;
		lastPressKeys = 0;
		pressGap = 0;
		heldKeys = 0;
		for (int i = 0; i < 6; ++i)
		{
			keyQueue[i] = 0;
		}
		keyQueueHead = 0;
		keyQueueTail = 0;
	}

	/**
	 * Six slots with one always empty to tell full from empty, so at most 5 snapshots wait. When
	 * full, the snapshot is dropped and false is returned.
	 */
	private static boolean enqueueKey(int keys)
	{
		if ((keyQueueTail + 1) % 6 == keyQueueHead)
		{
			return false;
		}
		keyQueue[keyQueueTail] = keys;
		keyQueueTail = (keyQueueTail + 1) % 6;
		return true;
	}

	/**
	 * Reports whether any key went down this frame. It also queues the current held keys, which
	 * adds a snapshot that a later frame reads again.
	 */
	private static boolean checkKeyPress()
	{
		enqueueKey(heldKeys);
		if (pressedKeys != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * True when any bit of key went down this frame. A combined mask such as 1114112 (fire or left
	 * soft) matches either key.
	 */
	static boolean isKeyPressed(int key)
	{
		if ((pressedKeys & key) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * While paused, a key only resumes play, restarting music outside pause, tutorial and the
	 * loaders. Otherwise its bit is added to heldKeys and the new state is queued for paint.
	 */
	public final void keyPressed(int keyCode)
	{
		if (gamePaused)
		{
			gamePaused = false;
			if (gameState != 112 && gameState != 120 && gameState != 129 && gameState != 6)
			{
				playMusic(0, -1);
			}
			return;
		}
		int mask = keyCodeToMask(keyCode);
		enqueueKey(heldKeys |= mask);
	}

	/**
	 * Clears the key's bit and queues the new state, so the release is seen on its own frame.
	 */
	public final void keyReleased(int keyCode)
	{
		enqueueKey(heldKeys &= ~keyCodeToMask(keyCode));
	}

	/**
	 * Maps key codes to bit masks. Codes -1 to -4 and digits 2, 8, 4, 6 give 1, 2, 4, 8 (up, down,
	 * left, right as the menus use them). -5 and 5 give fire, -6 and -7 the two soft keys, '#' and
	 * '*' 32768 and 16384. A second set of codes (98 to 121) maps to the same masks, and unknown
	 * codes give 0.
	 */
	private static int keyCodeToMask(int key)
	{
		switch (key)
		{
			case -7:
				return 131072;
			case -6:
				return 65536;
			case -5:
			case 53:
			case 103:
				return 1048576;
			case -4:
			case 54:
			case 104:
				return 8;
			case -3:
			case 52:
			case 102:
				return 4;
			case -2:
			case 56:
			case 98:
				return 2;
			case -1:
			case 50:
			case 116:
				return 1;
			case 35:
			case 106:
				return 32768;
			case 42:
			case 117:
				return 16384;
			case 48:
			case 109:
				return 16;
			case 49:
			case 114:
				return 32;
			case 51:
			case 121:
				return 128;
			case 55:
			case 118:
				return 2048;
			case 57:
			case 110:
				return 8192;
			default:
				return 0;
		}
	}

	/**
	 * Draws soft-key labels at the bottom: the left one from x 2, the right one anchored to the
	 * right edge at 318. -1 draws nothing.
	 */
	private static void drawButtonLabels(int leftLabel, int rightLabel)
	{
		screen.setClip(0, 200, 320, 40);
		if (leftLabel != -1)
		{
			fontMenu.wrapText(screen, langText[leftLabel], 2, 240 - menuFont.getHeight(), 320,
					fontMenu.getLineHeight(), 20);
		}
		if (rightLabel != -1)
		{
			fontMenu.wrapText(screen, langText[rightLabel], 0, 240 - menuFont.getHeight(), 318,
					fontMenu.getLineHeight(), 24);
		}
	}

	/**
	 * Frame loop: paint runs synchronously through repaint and serviceRepaints, then the thread
	 * yields until frameDelayMs has passed since the frame began. The wait also ends if the clock
	 * goes back. When exitRequested is set, the application quits.
	 */
	public final void run()
	{
		while (!exitRequested)
		{
			frameStartMs = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			do
			{
				Thread.yield();
			}
			while (System.currentTimeMillis() < frameStartMs + frameDelayMs
					&& System.currentTimeMillis() >= frameStartMs);
		}
		main.QuitApp();
	}

	/**
	 * Reads exactly len bytes. Any failure, including a checked IOException, is rethrown unchanged
	 * through sneakyThrow, so callers need no throws clause.
	 */
	public static final byte[] readBytes(DataInputStream in, int len)
	{
		try
		{
			byte[] b = new byte[len];
			in.readFully(b, 0, len);
			return b;
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * The unchecked cast to T is erased at run time, so the original throwable is thrown as is
	 * while callers see only a RuntimeException return type for use in throw expressions.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
