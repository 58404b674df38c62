/*
 * Runs a full-screen football story game on a fixed 128 by 128 canvas. The run loop works on its
 * own thread, updating the current screen and calling serviceRepaints so that paint draws each
 * frame; key callbacks on the event thread change screens and cursors, and raise flags such as
 * actionPressed that the loop takes once per frame. The screen field moves from splash to title
 * (where loadAssets reads commentary and sprites), then logo, menu and game, with credits, help
 * and a pause screen alongside. Inside the game, subState switches between a scripted match, a
 * training menu, a timing shot and a result page. A match walks playSchedule, which buildSchedule
 * makes per teamIndex; advanceTurn turns each entry and phase into text, a background and a scene,
 * and drawScene plays that scene until it sets actionDone, which the phase logic waits for.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Keeps all game state in fields and drives it from two threads: run handles per-frame logic, and
 * the platform's event thread delivers paint and key callbacks. The game field holds the owning
 * application, which this class uses only to close itself from quitGame.
 */
public final class WorldCupCanvas extends FullCanvas implements Runnable {
    /**
     * Ids held in screen and switched on by paint, run and keyPressed; the code does no arithmetic
     * on them, so they only need to be distinct.
     */
    private static final byte SCREEN_SPLASH = 0;
    private static final byte SCREEN_TITLE = 5;
    private static final byte SCREEN_LOGO = 10;
    private static final byte SCREEN_MENU = 15;
    private static final byte SCREEN_GAME = 20;
    private static final byte SCREEN_CREDITS = 35;
    private static final byte SCREEN_HELP = 40;
    private static final byte SCREEN_PAUSE = 45;
    /**
     * Scale of the percentage rolls: shot accuracy runs from 0 to 100, and a stat check succeeds
     * when randomInt(100) falls below the stat's share of its cap.
     */
    private static final byte MAX_PERCENT = 100;
    /**
     * Number of sprite slots; loadAssets counts loadProgress up to it, and drawTitle divides by it
     * to size the 33-segment progress bar.
     */
    private static final byte SPRITE_COUNT = 28;
    /**
     * Every layout is placed by hand for a 128 by 128 screen; drawing code uses these sizes and
     * never asks the canvas for its real size.
     */
    private static final int SCREEN_WIDTH = 128;
    private static final int SCREEN_HEIGHT = 128;
    /**
     * Pixel width of one character cell in drawWrappedText, which also sets how many cells fit on
     * a line: a 74-pixel box holds 74 / 12 = 6 cells.
     */
    private static final byte TEXT_LINE_STEP = 12;
    /**
     * Row spacing of the credits text, and the distance that one up or down key press scrolls it.
     */
    private static final byte MENU_ROW_STEP = 14;
    private static final byte HALF_TIME_LIMIT = 114;
    /**
     * Pixels per frame that the BG_SCROLL strips move left; loadBackground stores this value
     * negated as each strip's speed.
     */
    private static final byte RAIN_SPEED = 30;
    /**
     * Pixels per frame that the goal and miss banners slide right until they pass x 128.
     */
    private static final byte BANNER_STEP = 15;
    private static final short TALK_OFFSET_0 = 0;
    private static final short TALK_OFFSET_8 = 8;
    private static final short TALK_OFFSET_16 = 16;
    private static final short TALK_OFFSET_24 = 24;
    private static final short TALK_OFFSET_32 = 32;
    private static final short TALK_OFFSET_40 = 40;
    private static final short TALK_OFFSET_48 = 48;
    private static final short TALK_OFFSET_56 = 56;
    private static final short TALK_OFFSET_64 = 64;
    private static final short TALK_OFFSET_72 = 72;
    private static final short TALK_OFFSET_80 = 80;
    private static final short TALK_OFFSET_88 = 88;
    private static final short TALK_OFFSET_96 = 96;
    private static final short TALK_OFFSET_104 = 104;
    private static final short TALK_OFFSET_128 = 128;
    private static final short TALK_OFFSET_135 = 135;
    private static final short TALK_OFFSET_144 = 144;
    private static final short TALK_OFFSET_148 = 148;
    private static final short TALK_OFFSET_150 = 150;
    private static final short TALK_OFFSET_153 = 153;
    private static final short TALK_OFFSET_156 = 156;
    private static final short TALK_OFFSET_160 = 160;
    private static final short TALK_OFFSET_162 = 162;
    private static final short TALK_OFFSET_165 = 165;
    private static final short TALK_OFFSET_168 = 168;
    private static final short TALK_OFFSET_172 = 172;
    private static final short TALK_OFFSET_174 = 174;
    private static final short TALK_OFFSET_177 = 177;
    private static final short TALK_OFFSET_180 = 180;
    private static final short TALK_OFFSET_184 = 184;
    private static final short TALK_OFFSET_186 = 186;
    private static final short TALK_OFFSET_189 = 189;
    private static final short TALK_OFFSET_192 = 192;
    private static final short TALK_OFFSET_196 = 196;
    private static final short TALK_OFFSET_198 = 198;
    private static final short TALK_OFFSET_201 = 201;
    private static final short TALK_OFFSET_204 = 204;
    private static final short TALK_OFFSET_208 = 208;
    private static final short TALK_OFFSET_210 = 210;
    private static final short TALK_OFFSET_213 = 213;
    private static final short TALK_OFFSET_216 = 216;
    private static final short TALK_OFFSET_220 = 220;
    private static final short TALK_OFFSET_222 = 222;
    private static final short TALK_OFFSET_225 = 225;
    /**
     * Number of '\r'-terminated lines that loadAssets reads from talk.txt into commentary.
     */
    private static final short TALK_COUNT = 228;
    /**
     * Rows of menuOptions. menuMode holds one of these, and it selects both the labels that are
     * drawn and the branch keyPressed takes.
     */
    private static final byte MENU_MAIN = 0;
    private static final byte MENU_PAUSE = 1;
    private static final byte MENU_SOUND = 2;
    /**
     * Values of subState inside SCREEN_GAME: the scripted match, the training menu, the timing
     * shot and the result page.
     */
    private static final byte STATE_MATCH = 0;
    private static final byte STATE_TRAINING = 1;
    private static final byte STATE_SHOT = 2;
    private static final byte STATE_RESULT = 3;
    /**
     * Background ids for setBackground, loadBackground and drawBackground. Ids 0, 2, 3, 7 and 51
     * load an image file named after the id, 8 loads /bg0.png, 6 is drawn from lines alone, and 50
     * is a plain white fill.
     */
    private static final byte BG_PITCH = 0;
    private static final byte BG_CLOSE_A = 2;
    private static final byte BG_CLOSE_B = 3;
    private static final byte BG_LINES_A = 6;
    private static final byte BG_LINES_B = 7;
    private static final byte BG_MENU = 8;
    private static final byte BG_WHITE = 50;
    private static final byte BG_SCROLL = 51;
    /**
     * Scene ids stored in playType. For each id, drawScene picks the draw routine, setupScene sets
     * the start positions and sprites, and run frees the sprite slots that the scene does not use.
     */
    private static final byte PLAY_NONE = 0;
    private static final byte PLAY_FALLING = 1;
    private static final byte PLAY_RUNNER_A = 2;
    private static final byte PLAY_RUNNER_B = 3;
    private static final byte PLAY_RUNNERS = 4;
    private static final byte PLAY_CUTSCENE_A = 5;
    private static final byte PLAY_CUTSCENE_B = 6;
    private static final byte PLAY_PASS = 7;
    private static final byte PLAY_BANNER_A = 8;
    private static final byte PLAY_BANNER_B = 9;
    private static final byte PLAY_SLIDE = 10;
    private static final byte PLAY_KICK_1 = 11;
    private static final byte PLAY_CARD_A = 12;
    private static final byte PLAY_CARD_B = 13;
    private static final byte PLAY_FREE_KICK = 14;
    private static final byte PLAY_REBOUND = 15;
    private static final byte PLAY_SAVE = 16;
    private static final byte PLAY_KICK_3 = 17;
    private static final byte PLAY_KICK_2 = 18;
    /**
     * Indices into sounds: the match music, and the music used for training and menus.
     */
    private static final byte SOUND_MATCH = 0;
    private static final byte SOUND_MENU = 1;
    /**
     * Target frame length in milliseconds; run waits out whatever part of it a frame did not use.
     */
    private static final short FRAME_TIME = 100;
    /**
     * Number of frames the title screen shows before run calls loadAssets, about one second at the
     * target rate.
     */
    private static final byte INTRO_DELAY = 10;
    Game game;
    /**
     * Handle to the loop thread. quitGame clears it, but the loop itself stops on exitRequested.
     */
    private Thread gameThread;
    /**
     * Extended graphics wrapper, fetched again in each paint and used for the flipped banner
     * halves, the rotated card and the aim triangle.
     */
    private DirectGraphics directGraphics;
    /**
     * Start time and duration of the current loop pass, used to pad the pass out to FRAME_TIME.
     */
    private long frameStartTime;
    private long frameElapsed;
    /**
     * Set by the exit entries of the main and pause menus; run leaves its loop at the next pass
     * and then calls quitGame.
     */
    private boolean exitRequested = false;
    private byte screen;
    /**
     * One cursor shared by the main, pause and sound menus and by the training menu. Every menu
     * switch resets it, so it stays within the new list.
     */
    private byte menuCursor;
    /**
     * Sprite images indexed by id. loadSprite fills a slot from /<id>.png on demand, and run sets
     * unused slots back to null on each game frame to free memory, so a slot may be null whenever
     * its scene is not active.
     */
    private Image[] sprites;
    private Image[] introImages = new Image[2];
    /**
     * Counts splash paints: image 0 loads at step 0, and step 10 switches to the title screen.
     */
    private byte introStep;
    /**
     * Id of the sprite that loadAssets is working on; it also drives the progress bar drawn by
     * drawTitle.
     */
    private byte loadProgress;
    /**
     * Advanced by 7, modulo introOffsets[1], on each title paint.
     */
    private byte scrollOffset;
    /**
     * X position of the intro image on the title screen, and the modulus used for scrollOffset.
     */
    private int[] introOffsets = {7, 110};
    /**
     * Star coordinates for the title screen, placed by drawSplash: row 0 holds the x and row 1 the
     * y of 16 stars.
     */
    private int[][] starPositions = new int[2][16];
    /**
     * Counts down the title frames before loading starts. While it is above zero the intro image
     * shows; at zero the progress bar shows instead.
     */
    private byte introTimer = INTRO_DELAY;
    private Sound[] sounds;
    /**
     * The two logo images loaded at the end of loadAssets; the logo screen's key handler drops the
     * array when the menu opens.
     */
    private Image[] titleImages = new Image[2];
    /**
     * Menu labels for each menu mode. The row lengths (6, 5 and 2) set the range the cursor wraps
     * over and the cases that keyPressed handles.
     */
    private String[][] menuOptions = {{"", "", "", "", "",
            ""},
            {"", "", "", "",
            ""}, {"", ""}};
    private DataInputStream talkReader;
    private RecordStore recordStore;
    /**
     * Frame number that run keeps between 0 and 30240; only its value modulo 2 and modulo 4 is
     * read, for blinking.
     */
    private int frameCounter;
    /**
     * One generator shared by every random pick made through randomInt.
     */
    private static Random random = new Random();
    /**
     * Small system font, set on the graphics at the start of every paint.
     */
    private static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private byte menuState;
    /**
     * Pixel offset of the credits text. It moves in steps of MENU_ROW_STEP and also positions the
     * scroll bar thumb.
     */
    private short creditsScroll;
    /**
     * Screen to restore when leaving SCREEN_PAUSE, stored by hideNotify.
     */
    private byte returnScreen;
    /**
     * Menu mode to open when the credits screen closes, so the credits return to whichever of the
     * main or pause menu opened them.
     */
    private byte creditsReturnMode;
    /**
     * Menu mode that the sound menu returns to, whether the choice is confirmed or cancelled.
     */
    private byte settingsReturnMode;
    private boolean soundEnabled = true;
    /**
     * Vertical bounce of the second logo image and its per-paint speed; paint steps both on the
     * logo screen.
     */
    private byte titleOffset;
    private byte titleSpeed;
    /**
     * Which part of SCREEN_GAME is active; holds one of the STATE_ values.
     */
    private byte subState;
    /**
     * Key handoff between threads: keyPressed sets actionPressed, run moves it into
     * actionRequested at the start of a game frame, and run clears actionRequested at the end.
     * Each press therefore counts in one frame, and presses that land between the same two frames
     * merge into one.
     */
    private boolean actionRequested;
    private boolean actionPressed;
    /**
     * Goals for the player's side in slot 0 and for the other side in slot 1, indexed by
     * playerSide when a goal card finishes.
     */
    private byte[] goalCounts = new byte[2];
    /**
     * Number of remaining paints that show a plain white screen in place of the background; used
     * as a flash when scenes or backgrounds change.
     */
    private byte flashFrames;
    /**
     * Schedule indices that bound the two halves, written by buildSchedule. The clock maps the
     * entries between them onto 0 to 45 and 45 to 90 minutes, and nextPlay checks the score once
     * playIndex passes secondHalfEnd - 1.
     */
    private byte firstHalfStart;
    private byte firstHalfEnd;
    private byte secondHalfStart;
    private byte secondHalfEnd;
    /**
     * Result page texts indexed by resultReason. nextPlay passes 0 when stamina runs out; when the
     * score falls short after the second half it passes 1 for a loss and 2 otherwise.
     */
    private String[] resultTexts = {"\u4e0d\u884c\u4e86,\u6d88\u8017\u592a\u591a\u4f53\u529b\u4e86,\u674e\u7ffc\u62bd\u7b4b\u4e86,\u4e3b\u6559\u7ec3\u4e0d\u5f97\u4e0d\u628a\u4ed6\u6362\u4e0b\u3002",
            "\u8fd9\u6b21\u5931\u8d25\u5f7b\u5e95\u65ad\u9001\u4e86\u7403\u961f\u7684\u524d\u9014",
            "\u53ea\u662f\u5e73\u5c40\u663e\u7136\u4e0d\u591f\u4fdd\u8bc1\u6211\u4eec\u7684\u961f\u4f0d\u80fd\u591f\u7ee7\u7eed\u524d\u8fdb"};
    private byte resultReason;
    /**
     * Minimum goal difference (own goals minus the other side's) each team needs after the second
     * half; nextPlay ends the run when the difference falls below it. With -1 a one-goal loss
     * still passes, with 0 a draw passes, and -10 lets team 0 through unless it is eleven or more
     * goals down.
     */
    private byte[] passThresholds = {-10, -1, -1, -1, -1, 0, 0, 0};
    /**
     * Index of the active row of menuOptions.
     */
    private byte menuMode;
    /**
     * Background that paint draws during the game. setBackground writes it, while enterMode only
     * swaps the loaded image, so this id still names the game background when the pause menu needs
     * to restore it.
     */
    private byte currentBackground;
    /**
     * Id whose image is currently held in backgroundImage. loadBackground skips reloading when
     * asked for it again, and loadAssets sets it to -1 so the first request always loads.
     */
    private byte loadedBackground;
    private Image backgroundImage;
    /**
     * For BG_SCROLL: five strips, each with an x offset in slot 0 and a per-frame speed in slot 1.
     */
    private short[][] rainDrops;
    /**
     * Commentary lines read from talk.txt, indexed by textIndex and choiceTexts.
     */
    private String[] commentary = new String[TALK_COUNT];
    private static final String[] helpLines = {"",
            "", "", "", "",
            "", "", ""};
    /**
     * Lines of the scrolling credits screen. The line count of 37 sets the scroll limit in
     * scrollCredits at (37 - 7) * 14 = 420 pixels.
     */
    private static final String[] creditText = {"\u4eca\u5e74\u9752\u5e74\u8054\u8d5b\u7684\u5347\u73ed",
            "\u9a6c\u4e0a\u6d77\u7533\u53d1\u961f\uff0c\u76ee\u524d",
            "\u79ef\u5206\u53ea\u5dee\u9886\u5934\u7f8a3\u5206\uff0c",
            "\u5728\u8fd8\u6709\u4e24\u8f6e\u6bd4\u8d5b\u7684\u60c5",
            "\u51b5\u4e0b\uff0c\u4ed6\u4eec\u80fd\u5426\u521b\u9020",
            "\u4e2d\u56fd\u7684\u51ef\u6cfd\u65af\u52b3\u6ed5\u5947",
            "\u8ff9\u5462\uff1f\u8fd9\u5c31\u8981\u770b\u73a9\u5bb6",
            "\u626e\u6f14\u7684\u56fd\u5965\u5c0f\u5c06\u674e\u7ffc", "", "",
            "\u6bd4\u8d5b\u65f6\u9009\u62e9\u4e0d\u540c\u7684\u52a8",
            "\u4f5c\u6d88\u8017\u7403\u5458\u7684\u4f53\u529b\u4e0d",
            "\u540c\uff0c\u4ea7\u751f\u7684\u6548\u679c\u4e5f\u4e0d",
            "\u540c\uff0c\u4f53\u529b\u6d88\u8017\u592a\u591a\u6216",
            "\u6bd4\u8d5b\u5931\u5229\u90fd\u6709\u53ef\u80fd\u5bfc", "",
            "\u8d5b\u540e\u7684\u8bad\u7ec3\u53ef\u4ee5\u63d0\u9ad8",
            "\u653b\u51fb\u80fd\u529b\u548c\u9632\u5fa1\u80fd\u529b\uff0c",
            "\u8bad\u7ec3\u6a21\u5f0f\u4e2d\u8db3\u7403\u505c\u7684",
            "", "", "",
            "", "\u786e\u5b9a\u952e/5\u952e: \u5bf9\u767d\u7ffb",
            "\u9875/\u52a8\u753b\u7ed3\u675f,\u6216\u8bad\u7ec3",
            "\u6a21\u5f0f\u4e2d\u505c\u6b62\u8db3\u7403\u79fb\u52a8", "\u4e0a/\u4e0b\u952e: \u79fb\u52a8\u9009\u9879",
            "", "", "\u793a\u4f8b\u65e0\u7ebf\u4ee3\u7406\u53d1\u884c", "",
            "mbox.example", "", "", "", "",
            ""};
    /**
     * Frame number of the current scene. setupScene resets it to 0, and drawScene adds one after
     * each paint in which the scene has not finished, so a finished scene keeps redrawing its last
     * frame. Several draw routines index fixed position tables with it.
     */
    private short animFrame;
    /**
     * Current scene id, one of the PLAY_ values; run also reads it to decide which sprite slots to
     * keep.
     */
    private byte playType;
    /**
     * Set by drawScene on each paint to whether the current scene has finished; the phase logic in
     * run waits on it before moving on.
     */
    private boolean actionDone;
    /**
     * Rows of [x, y, dx, dy, frame] for the ten balls of PLAY_FALLING.
     */
    private short[][] ballPaths;
    /**
     * Two moving figures. Each row holds [x, y, dx, dy]; for the cutscenes and the pass it also
     * holds [ax, ay], which are added to the speeds each frame.
     */
    private short[][] runnerPositions = new short[2][];
    /**
     * The [x, y, dx, dy] of the figure in PLAY_SAVE.
     */
    private short[] keeperPosition;
    /**
     * Position of the figure in the slide and kick scenes: slot 0 is x, slot 1 is y and slot 6 is
     * the frame offset chosen by drawKick; setupScene zeroes the other slots.
     */
    private short[] slidePositions;
    /**
     * Horizontal shift of the crowd strip and the progress of the slide. It starts at -92 and
     * climbs by 2 per frame, and drawKick pins it to 0.
     */
    private short slideOffset;
    /**
     * X of the sprite 3 strip drawn over the slide and banner scenes. Only the slide setup sets
     * it, so the banners draw the strip wherever the slide left it.
     */
    private short bannerX;
    /**
     * X of the sliding banner image in scenes 8 and 9.
     */
    private short bannerSlide;
    /**
     * Which team a scene shows. It chooses between the two sprite sets, and it decides which goal
     * counter a finished goal card increments.
     */
    private boolean playerSide;
    /**
     * Passed to drawSave; set to 1 for kind 1 entries whose refined value is 21 to 23.
     */
    private byte bonusFlag;
    /**
     * Commentary line shown in the match text box.
     */
    private int textIndex;
    private StringBuffer textBuffer = new StringBuffer();
    /**
     * Index of the last text page. drawWrappedText recomputes it on every paint of the text, and
     * the key and loop logic read it to decide when the text is finished.
     */
    private byte pageCount;
    /**
     * Text page on show. The action key advances it, and it is reset to 0 when a text is finished.
     */
    private byte pageIndex;
    /**
     * The seven player stats. Stats 0 and 1 are raised by shot training, stat 3 is stamina (the
     * run ends when it drops below 1), and stats 5 and 6 steer adjustChance. Match outcomes can
     * raise stats 0, 1, 2 or 6.
     */
    private byte[] playerStats = new byte[7];
    /**
     * Caps for the stats: stats 0 to 2 follow the team through buildDifficulty, and the rest are
     * capped at 100.
     */
    private byte[] maxStats = new byte[7];
    /**
     * Copy of playerStats taken when a team's match starts from training; the retry on the result
     * page restores it.
     */
    private byte[] savedStats = new byte[7];
    /**
     * The match script. Row 0 holds each entry's kind (0 to 4) and row 1 its value, which indexes
     * that kind's tables in advanceTurn.
     */
    private byte[][] playSchedule = new byte[2][];
    /**
     * Current team or stage, 0 to 7; every per-team table of eight entries is indexed by it.
     */
    private byte teamIndex;
    /**
     * Current entry of playSchedule.
     */
    private byte playIndex;
    /**
     * Step inside a multi-phase entry (kinds 0 and 3); nextPlay resets it to 0 for each new entry.
     */
    private byte phaseIndex;
    /**
     * Highlighted option among the three choices. Up and down move it, and it is held between 0
     * and 2.
     */
    private byte choiceIndex;
    /**
     * Whether the text box, the scene animation and the three-choice list are drawn; advanceTurn
     * sets these flags for each phase.
     */
    private boolean showText;
    private boolean sceneVisible;
    private boolean choiceVisible;
    /**
     * Layout of the match text: values 0 and 1 use the clock layout, and values 2 to 6 use the
     * portrait layout, where eventType - 2 picks the portrait cell and the name.
     */
    private byte eventType;
    /**
     * Choice committed in the last choice phase, or -1 before any. Later phases of the same entry
     * index their tables with it.
     */
    private byte selectedChoice;
    /**
     * Commentary indices of the three options that drawChoices shows.
     */
    private int[] choiceTexts = new int[3];
    /**
     * Sub-variant drawn in phase 0 of a kind 3 entry. It is added to the text indices of the later
     * phases, so the question, the options and the answer all stay on the same sub-variant.
     */
    private byte randomOffset;
    /**
     * Scene to chain after a PLAY_SLIDE scene (PLAY_BANNER_A or PLAY_BANNER_B), or 0 for none.
     */
    private byte bonusAction;
    /**
     * Set by advanceTurn for the choice on kind 0 value 3; commitChoice then sets bonusAction from
     * the choice and clears this flag.
     */
    private boolean penaltyReady;
    /**
     * Game background saved before the pause menu opens. It is restored on resume because the menu
     * swaps in its own image.
     */
    private byte pausedBackground;
    /**
     * Outcome chained after PLAY_KICK_1: 1 leads to the goal card and 2 to the miss card.
     */
    private byte kickResult;
    /**
     * Set when a kick chains to the goal card. The card adds a goal when it finishes and clears
     * the flag, so one kick scores once.
     */
    private boolean goalPending;
    /**
     * Number of paints left for the save confirmation box; saveGame sets it to 6, and the training
     * menu paint counts it down.
     */
    private byte messageTimer;
    /**
     * Labels of the five training menu rows; keyPressed handles the rows by index.
     */
    private String[] menuTexts = {"", "", "",
            "", ""};
    private byte lastCursor;
    /**
     * Target position on the 100-pixel shot track, from 1 to 98.
     */
    private short aimX;
    /**
     * Ball position on the shot track, held between 0 and 90.
     */
    private short ballX;
    /**
     * Signed step the ball moves each frame; it flips sign at each end of the track.
     */
    private byte ballSpeed;
    /**
     * True while the shot ball bounces. The action key stops it, and the shot is rated once the
     * run-up scene is done.
     */
    private boolean ballMoving;

    /**
     * Stores the owning application. screen starts at SCREEN_SPLASH (0), and the sprites and
     * commentary load only later, on the title screen.
     */
    public WorldCupCanvas(Game game) {
        this.game = game;
    }

    // Pause the game and stop the sounds when the canvas is hidden.
    protected final void hideNotify() {
        // Skipping a screen that is already paused keeps returnScreen on the last screen that was
        // actually shown, so resuming never lands on the pause screen itself.
        if (screen != -4 && screen != SCREEN_PAUSE) {
            stopSounds();
            returnScreen = screen;
            screen = SCREEN_PAUSE;
        }
    }

    /**
     * Nothing resumes here; leaving the pause screen is handled by the -7 key in keyPressed.
     */
    protected final void showNotify() {
    }

    /**
     * Runs on the loop thread when the title delay ends. It reads every commentary line, loads the
     * sprites needed from the start while the title paints a progress bar, then loads the logo
     * images and switches to the logo screen. Any exception it throws leaves run's loop and closes
     * the application.
     */
    private final void loadAssets() throws Exception {
        // Paints the title once before the slow reads, so the empty progress box is on screen
        // while loading starts.
        repaint();
        serviceRepaints();
        // -1 matches no background id, so the first background request always loads its image.
        loadedBackground = -1;

        // From here on sounds exists; before this, stopSounds does nothing because sounds is null.
        initSounds();
        // readChar reads two-byte big-endian characters, so talk.txt is read as 16-bit text; the
        // first two bytes are skipped before the first line.
        talkReader = new DataInputStream(getClass().getResourceAsStream("talk.txt"));
        talkReader.skip(2L);
        StringBuffer buffer = new StringBuffer();
        // Lines end with '\r'. From the second line on, one extra character following the previous
        // '\r' is read and dropped. A file with fewer than TALK_COUNT lines makes readChar throw
        // at the end of the stream, and that ends the game loop.
        for (int index = 0; index < TALK_COUNT; index++) {
            if (index > 0) {
                talkReader.readChar();
            }
            // The buffer is reused, so it is emptied before each line.
            buffer.delete(0, buffer.length());
            char readChar;
            while ((readChar = talkReader.readChar()) != '\r') {
                buffer.append(readChar);
            }
            commentary[index] = buffer.toString();
        }
        talkReader.close();
        
        sprites = new Image[SPRITE_COUNT];
        loadProgress = 0;

        // Step through every sprite id; the progress bar follows loadProgress
        while (loadProgress < SPRITE_COUNT) {
            // While the game is paused, the decrement cancels the increment below, so loading
            // stays on the same id until the screen changes back.
            if (screen != SCREEN_PAUSE) {
                // Only part of the sprites is loaded here,
                // the others are loaded when a scene needs them.
                if (loadProgress != 2 && loadProgress != 3 &&
                    (loadProgress <= 8 || loadProgress >= 18) && loadProgress < 20) {
                    loadSprite(loadProgress);
                }
                // serviceRepaints makes the progress bar update between sprite loads rather than
                // only after the loop.
                repaint();
                serviceRepaints();
            } else {
                loadProgress--;
            }
            loadProgress++;
        }

        // The intro image is not drawn again once the logo screen starts.
        introImages = null;
        // Loads /title0.png and /title1.png for the logo screen.
        for (int index = 0; index < titleImages.length; index++) {
            titleImages[index] =
                    Image.createImage(new StringBuffer().append("/title").append(index).append(".png").toString());
        }

        // Setup logo
        titleOffset = 0;
        // Starts the logo hop; paint resets the speed to -8 each time titleOffset returns to 0.
        titleSpeed = -8;

        screen = SCREEN_LOGO;
        repaint();
        serviceRepaints();
    }

    /**
     * Clears per-match progress (text, choices, scene, score and pending results) before a
     * schedule is played. Stats, teamIndex and playSchedule are left alone; each caller sets those
     * itself.
     */
    private final void resetState() {
        playIndex = 0;
        showText = false;
        choiceVisible = false;
        sceneVisible = false;
        // -1 stands for no text until advanceTurn picks a line.
        textIndex = -1;
        pageIndex = 0;
        animFrame = 0;
        flashFrames = 0;
        // A fresh array restarts the score at 0 : 0.
        goalCounts = new byte[2];
        phaseIndex = 0;
        choiceIndex = 0;
        selectedChoice = -1;
        bonusAction = 0;
        kickResult = 0;
        goalPending = false;
        penaltyReady = false;
        actionRequested = false;
        actionPressed = false;
        messageTimer = 0;
    }

    /**
     * Starts run on a new thread; run keeps going until exitRequested is set or a frame throws.
     */
    public final void startGameThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    // Stop the loop thread and close the application.
    public final void quitGame() {
        // Only clears the field; by the time run calls this, its loop has already ended.
        gameThread = null;
        game.destroyApp(true);
    }

    // Draws the current screen.
    protected final void paint(Graphics graphics) {
        // The wrapper is tied to this Graphics object, so it is fetched again on every paint.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(menuFont);

        switch (screen) {
            case SCREEN_SPLASH:
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawSplash(graphics);
                break;

            case SCREEN_TITLE:
                drawTitle(graphics);
                break;

            // The logo screen: the first image is fixed at y 16, and the second hops above a
            // shadow ellipse that narrows as the image rises.
            case SCREEN_LOGO:
                // Background fill
                graphics.setColor(0x00A030);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Draw title image
                graphics.drawImage(titleImages[0], 0, 16, 20);
                graphics.setColor(0x102878);
                // Worked example: at rest titleOffset is 0, giving a 26 by 5 ellipse at x 14, y
                // 118. At the top of the hop it is -20, giving a 6 by 4 ellipse at x 24, y 118.
                graphics.fillArc(14 - titleOffset / 2, 120 - (5 + titleOffset / 20) / 2, 26 + titleOffset,
                        5 + titleOffset / 20, 0, 360);
                graphics.drawImage(titleImages[1], 13, 90 + titleOffset, 20);
                // Alternate the text colour every two frames
                if (frameCounter % 4 > 1) {
                    graphics.setColor(0x00FFFFFF);
                }
                graphics.drawString("", 126, 126, Graphics.BOTTOM | Graphics.RIGHT);
                // One gravity step per paint. Starting from 0 with speed -8, the offset runs -8,
                // -14, -18, -20, -20, -18, -14, -8, 0, so the image hops 20 pixels every nine
                // paints. The hop follows the paint rate, not a timer.
                if (titleOffset == 0) {
                    titleSpeed = -8;
                }
                titleOffset += titleSpeed;
                titleSpeed += 2;
                break;

            case SCREEN_MENU:
                drawMenuBackground(graphics);
                drawMenuOptions(graphics);
                break;

            case SCREEN_GAME:
                // While flashFrames is positive, the whole frame is white instead of the
                // background, and each such paint uses up one.
                if (flashFrames > 0) {
                    graphics.setColor(0x00FFFFFF);
                    graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    flashFrames--;
                } else {
                    drawBackground(graphics, currentBackground);
                }
                // The drawing order sets the layering: background, scene, panels and text,
                // choices, and finally the sub-state overlays on top.
                drawScene(graphics);
                drawHud(graphics);
                drawChoices(graphics);
                switch (subState) {
                    case 1:
                        // Draw menu
                        int lineHeight = 19;
                        int listTop = SCREEN_HEIGHT - menuTexts.length * lineHeight;
                        for (int row = 0; row < menuTexts.length; row++) {
                            drawMenuRow(graphics, row, lineHeight, listTop);
                            graphics.drawString(menuTexts[row], 50, listTop + lineHeight * row + 2, Graphics.TOP | Graphics.HCENTER);
                        }
                        // Drawing the box shape when saving
                        if (messageTimer > 0) {
                            if (messageTimer > 4) {
                                graphics.setClip(0, 47 - (7 - messageTimer) * 18 / 6, SCREEN_WIDTH,
                                        (7 - messageTimer) * 18 / 3);
                            } else if (messageTimer > 2) {
                                graphics.setClip(0, 38, SCREEN_WIDTH, 18);
                            } else {
                                graphics.setClip(0, 47 - messageTimer * 18 / 6, SCREEN_WIDTH,
                                        messageTimer * 18 / 3);
                            }
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            graphics.setColor(0x00FFFFFF);
                            graphics.drawString("", 64, 40, Graphics.TOP | Graphics.HCENTER);
                            messageTimer--;
                        }
                        return;

                    // Shot mini-game: the two trained stat bars against their caps, then the track
                    // with the red aim marker and the moving ball.
                    case 2:
                        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        graphics.setColor(0x00FFFFFF);
                        graphics.drawString("", 4, 66, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("", 4, 92, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(0x4EEB42);
                        // Each bar's length follows the stat and its outline follows the cap, so a
                        // full bar fills its outline.
                        graphics.fillRoundRect(5, 82, playerStats[0] - 1, 3, 2, 2);
                        graphics.fillRoundRect(5, 108, playerStats[1] - 1, 3, 2, 2);
                        // Outline
                        graphics.setColor(0xE4DC04);
                        graphics.drawRoundRect(4, 81, maxStats[0], 4, 4, 4);
                        graphics.drawRoundRect(4, 107, maxStats[1], 4, 4, 4);
                        // Track with the target marker and the moving ball
                        graphics.setColor(0xE4DC04);
                        graphics.fillRoundRect(14, 118, 100, 3, 3, 3);
                        // Track coordinates start 14 pixels in from the left; the triangle points
                        // down at the aim.
                        int aimPoint = 14 + aimX;
                        directGraphics.fillTriangle(aimPoint - 2, 112, aimPoint + 2, 112,
                                aimPoint, 116, 0xFFFF0000);
                        graphics.drawImage(sprites[19], 14 + ballX, 115, 20);
                        return;

                    // Result page: once the text pages are closed, the result sprite and prompts
                    // replace the text. -6 retries and -7 leaves, as keyPressed handles them.
                    case 3:
                        if (!showText) {
                            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            graphics.drawImage(sprites[2], 64, 56, Graphics.TOP | Graphics.HCENTER);
                            graphics.setColor(0x00FFFFFF);
                            graphics.drawString("", 64, 90, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("", 2, 126, Graphics.BOTTOM | Graphics.LEFT);
                            graphics.drawString("", 126, 126, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                        return;

                    default:
                        return;
                }

            case SCREEN_CREDITS:
                drawCredits(graphics);
                break;

            case SCREEN_HELP:
                drawMenuBackground(graphics);
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setColor(0x00FFFFFF);
                for (int row = 0; row < helpLines.length; row++) {
                    // Help lines every 14 pixels from y 14; an anchor of 0 means TOP | LEFT.
                    graphics.drawString(helpLines[row], 5, 14 + 14 * row, 0);
                }
                break;

            case SCREEN_PAUSE:
                // Pause screen shown after hideNotify interrupts play; only -7 leaves it.
                graphics.setColor(0);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setColor(0xD6D766);
                graphics.drawString("", 64, 42, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("", 64, 60, Graphics.TOP | Graphics.HCENTER);
                break;

            default:
                break;
        }
    }

    // The loop updates the state of the current screen and repaints
    // about ten times a second.
    public final void run() {
        // Any exception from a frame ends the loop through the catch below, and quitGame then
        // closes the application.
        try {
            while (!exitRequested) {
                frameStartTime = System.currentTimeMillis();

                // Keeps the counter bounded; only its value modulo 2 and modulo 4 is read, by the
                // drawing code.
                if (frameCounter < 30240) {
                    frameCounter++;
                } else {
                    frameCounter = 0;
                }

                // Loop logic for each screen state
                switch (screen) {
                    // The title screen waits INTRO_DELAY frames, then loads everything inside this
                    // same pass. loadAssets ends by switching to the logo screen, so it runs only
                    // once.
                    case SCREEN_TITLE:
                        if (introTimer > 0) {
                            introTimer--;
                        } else {
                            // Load visual assets
                            loadAssets();
                        }
                        break;

                    // Frees the sprites the current scene does not need,
                    // then advances the match or the training shot.
                    case SCREEN_GAME:
                        // Each slot below is kept only while the current scene draws it (for slot
                        // 2, while the result page is open); setupScene and startResult load it
                        // again when needed. A new scene that draws a slot must be added both
                        // there and here, or its sprite is dropped on the next frame.
                        if (playType != 10 && playType != 9 && playType != 8) {
                            sprites[3] = null;
                        }
                        if (playType != 16) {
                            sprites[10] = null;
                        }
                        if (subState != STATE_RESULT) {
                            sprites[2] = null;
                        }
                        if (playType != 12 && playType != 13) {
                            sprites[20] = null;
                        }
                        if (playType != 9) {
                            sprites[17] = null;
                        }
                        if (playType != 8) {
                            sprites[27] = null;
                        }
                        if (playType != 10 && playType != 11 &&
                            playType != 17 && playType != 18) {
                            sprites[9] = null;
                        }
                        if (playType != 2 && playType != 4) {
                            sprites[11] = null;
                            sprites[21] = null;
                        }
                        if (playType != 3 && playType != 4) {
                            sprites[12] = null;
                            sprites[22] = null;
                        }
                        if (playType != 15) {
                            sprites[14] = null;
                            sprites[24] = null;
                        }
                        if (playType != 5 && playType != 6) {
                            sprites[13] = null;
                            sprites[23] = null;
                            sprites[15] = null;
                            sprites[25] = null;
                        }
                        if (playType != 14 && playType != 7) {
                            sprites[16] = null;
                            sprites[26] = null;
                        }
                        // Run the garbage collector after clearing unused sprites
                        System.gc();
                        // Take the action key pressed since the last frame.
                        if (actionPressed) {
                            actionPressed = false;
                            actionRequested = true;
                        }

                        // Only the match and the shot advance here; training and the result page
                        // change only in response to keys.
                        switch (subState) {
                            case 0: {
                                // Kind 0 runs five phases: an intro text, a scene played through,
                                // a choice, a reaction text with a scene, and an outcome text with
                                // a scene, after which nextPlay moves on.
                                switch (playSchedule[0][playIndex]) {
                                    case 0:{
                                        switch (phaseIndex) {
                                            case 0:
                                                // Intro text: a key press past its last page moves
                                                // on to phase 1.
                                                tryAdvance(false, false);
                                                break;
                                            case 1:
                                                // Waits for the scene to finish; no key is needed.
                                                advancePlay(false);
                                                break;
                                            case 2:
                                                // Waits for a key to commit the highlighted choice.
                                                commitChoice();
                                                break;
                                            case 3:
                                                // Needs both a key press past the last page and the
                                                // scene to have finished.
                                                tryAdvance(false, true);
                                                break;
                                            case 4:
                                                // Same as the previous phase, but then goes to the
                                                // next entry instead of the next phase.
                                                tryAdvance(true, true);
                                                break;
                                        }
                                        break;
                                    }
                                    // Kinds 1, 2 and 4 are a single text with a scene; a key press
                                    // after the last page moves to the next entry once the scene
                                    // is done.
                                    case 1:
                                        tryAdvance(true, true);
                                        break;
                                    case 2:
                                        tryAdvance(true, true);
                                        break;
                                    // Kind 3: a question text, a choice, and an answer whose key
                                    // press moves on without waiting for its scene.
                                    case 3: {
                                        switch (phaseIndex) {
                                            case 0:
                                                tryAdvance(false, false);
                                                break;
                                            case 1:
                                                commitChoice();
                                                break;
                                            case 2:
                                                tryAdvance(true, false);
                                                break;
                                        }
                                        break;
                                    }
                                    case 4:
                                        tryAdvance(true, true);
                                        break;
                                }
                                break;
                            }
                            case 2: {
                                // A press taken this frame stops the ball where it is.
                                if (actionRequested) {
                                    ballMoving = false;
                                }
                                // Move the ball back and forth until the player stops it.
                                if (ballMoving) {
                                    // The ends clamp and reverse. From 50 at speed 20 the ball
                                    // goes 70, 90, then 110, which is clamped to 90 and reversed;
                                    // it then runs 70 down to 10, and -10 is clamped to 0 and
                                    // reversed. The ball can therefore stop only on multiples of
                                    // 10 from 0 to 90.
                                    ballX += ballSpeed;
                                    if (ballX < 0) {
                                        ballX -= ballX;
                                        ballSpeed = (byte) -ballSpeed;
                                    }
                                    if (ballX > 90) {
                                        ballX -= ballX - 90;
                                        ballSpeed = (byte) -ballSpeed;
                                    }
                                }
                                // Once stopped, rate the shot after the scene has finished
                                else {
                                    // Rating waits for the run-up scene and then the cutscene to
                                    // finish, so the shot result shows only after the animations.
                                    switch (playType) {
                                        case 4: {
                                            if (actionDone) {
                                                // Accuracy is 100 at the aim and 0 at the farthest
                                                // point of the 0 to 100 line. Example with aim 30,
                                                // where max is 70: ball 40 gives 100 - 1000 / 70 =
                                                // 86 and always succeeds; ball 50 gives 72 and
                                                // succeeds on 72 percent of rolls; ball 70 gives 43
                                                // and fails.
                                                int max = Math.max(aimX, 100 - aimX);
                                                int accuracy = MAX_PERCENT -
                                                        MAX_PERCENT * Math.abs(ballX - aimX) / max;
                                                // Stops close to the target succeed more often.
                                                boolean saved = accuracy > 79 ||
                                                        (accuracy > 49 && randomInt(MAX_PERCENT) < accuracy);
                                                // A success raises the trained stat
                                                if (playerSide) {
                                                    if (saved) {
                                                        if (playerStats[0] < maxStats[0]) {
                                                            // Adding only below the cap keeps the byte from
                                                            // overflowing: with the highest cap, 120, the sum is
                                                            // at most 119 + 8 = 127 before it is clamped back to
                                                            // the cap.
                                                            playerStats[0] += 8;
                                                        }
                                                        playerStats[0] = (byte) Math.min(playerStats[0], maxStats[0]);
                                                        setScene(PLAY_CUTSCENE_A);
                                                    } else {
                                                        setScene(PLAY_CUTSCENE_B);
                                                    }
                                                } else {
                                                    if (saved) {
                                                        if (playerStats[1] < maxStats[1]) {
                                                            playerStats[1] += 8;
                                                        }
                                                        playerStats[1] = (byte) Math.min(playerStats[1], maxStats[1]);
                                                        setScene(PLAY_CUTSCENE_B);
                                                    } else {
                                                        setScene(PLAY_CUTSCENE_A);
                                                    }
                                                }
                                                setBackground(BG_SCROLL);
                                            }
                                            break;
                                        }
                                        case 5:
                                        case 6: {
                                            // When the cutscene ends, training reopens with the
                                            // cursor on the first trained stat still below its
                                            // cap, or on the next-team row when both stats are
                                            // full.
                                            if (actionDone) {
                                                if (playerStats[0] < maxStats[0]) {
                                                    menuCursor = 0;
                                                } else if (playerStats[1] < maxStats[1]) {
                                                    menuCursor = 1;
                                                } else {
                                                    menuCursor = 3;
                                                }
                                                setBackground(BG_CLOSE_A);
                                                subState = STATE_TRAINING;
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Cleared every frame, so a press that no handler used in this frame is
                        // dropped rather than carried over.
                        actionRequested = false;
                        break;
                }

                // serviceRepaints returns only after the pending paint has run, so each pass's
                // drawing, and the scene step it makes, finishes before the frame time is
                // measured.
                repaint();
                serviceRepaints();
                System.gc();
                Thread.yield();
                frameElapsed = System.currentTimeMillis() - frameStartTime;

                // Make the thread wait a bit more so it runs at 10 frames/second.
                synchronized (this) {
                    // The timed wait pads each pass out to FRAME_TIME: a pass that took 35 ms
                    // waits 65 ms, and one that took 100 ms or more does not wait.
                    if (frameElapsed < FRAME_TIME) {
                        wait(FRAME_TIME - frameElapsed);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached after exitRequested is set or an exception occurs; closes the application.
        quitGame();
    }

    /**
     * A held key repeats its press handling, so the menus and the ball-stopping key also respond
     * to auto-repeat.
     */
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Runs on the event thread. Key codes: -1 or '2' (50) means up, -2 or '8' (56) means down, -5
     * or '5' (53) is the action key, and -6 and -7 are the soft keys. Menu and screen changes
     * happen here directly; during the match the action key is only flagged in actionPressed for
     * the loop to consume.
     */
    protected final void keyPressed(int keyCode) {
        try {
            switch (screen) {
                case SCREEN_LOGO:
                    // Leaving the logo drops the title images; the logo screen is not shown again.
                    if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                        // Remove large title images
                        titleImages = null;
                        enterMode(MENU_MAIN);
                    }
                    break;

                case SCREEN_MENU:
                    if (-1 == keyCode || 50 == keyCode) {
                        // The cursor wraps: with six options, up from 0 adds 5 to reach 5, and
                        // down from 5 adds 1 - 6 to reach 0.
                        menuCursor += menuCursor > 0 ? -1 : menuOptions[menuMode].length - 1;
                        break;
                    }
                    if (-2 == keyCode || 56 == keyCode) {
                        menuCursor += menuCursor < menuOptions[menuMode].length - 1 ?
                                1 : 1 - menuOptions[menuMode].length;
                        break;
                    }
                    switch (menuMode) {
                        case 0: // Main menu
                            if (-6 == keyCode || -5 == keyCode || 53 == keyCode) {
                                switch (menuCursor) {
                                    case 0: // play
                                        startNewGame();
                                        break;
                                    case 1: // Continues the game
                                        loadGame();
                                        break;
                                    case 2: // sound
                                        // Opens the sound menu with the current setting
                                        // highlighted: row 0 when sound is on, row 1 when it is
                                        // off.
                                        menuCursor = soundEnabled ? (byte) 0 : (byte) 1;
                                        settingsReturnMode = MENU_MAIN;
                                        menuMode = MENU_SOUND;
                                        break;
                                    case 3: // Credits
                                        creditsScroll = 0;
                                        creditsReturnMode = MENU_MAIN;
                                        screen = SCREEN_CREDITS;
                                        break;
                                    case 4: // Help
                                        screen = SCREEN_HELP;
                                        break;
                                    case 5: // exit
                                        exitRequested = true;
                                        break;
                                }
                            }
                            break;

                        case 1: // Pause menu
                            if (-6 == keyCode || -5 == keyCode || 53 == keyCode) {
                                switch (menuCursor) {
                                    case 0: // Continues the game
                                        // Resuming restores the game background that the menu
                                        // replaced, then restarts the music for the current
                                        // sub-state.
                                        setBackground(pausedBackground);
                                        menuCursor = 0;
                                        screen = SCREEN_GAME;
                                        resumeMusic();
                                        break;
                                    case 1: // sound
                                        menuCursor = soundEnabled ? (byte) 0 : (byte) 1;
                                        settingsReturnMode = MENU_PAUSE;
                                        menuMode = MENU_SOUND;
                                        break;
                                    case 2: // Credits
                                        creditsScroll = 0;
                                        creditsReturnMode = MENU_PAUSE;
                                        screen = SCREEN_CREDITS;
                                        break;
                                    case 3: // Return to the main menu
                                        menuCursor = 0;
                                        menuMode = MENU_MAIN;
                                        break;
                                    case 4: // exit
                                        exitRequested = true;
                                        break;
                                }
                            }
                            else if (-7 == keyCode) {
                                // The -7 soft key resumes the same way as the resume entry.
                                setBackground(pausedBackground);
                                menuCursor = 0;
                                screen = SCREEN_GAME;
                                resumeMusic();
                            }
                            break;

                        case 2: // options menu
                            if (-6 == keyCode) {
                                // -6 confirms, with row 0 turning sound on and row 1 turning it
                                // off; -7 keeps the old setting. Both return to the menu that
                                // opened this one. The new setting takes effect at the next
                                // playSound call.
                                soundEnabled = menuCursor == 0;
                                menuCursor = 0;
                                menuMode = settingsReturnMode;
                                screen = SCREEN_MENU;
                                break;
                            }
                            if (-7 == keyCode) {
                                menuCursor = 0;
                                menuMode = settingsReturnMode;
                                screen = SCREEN_MENU;
                                break;
                            }
                            break;
                    }
                    break;

                case SCREEN_GAME:
                    switch (subState) {
                        case 0:
                            // Match: -6 saves the background and opens the pause menu. The action
                            // key is only flagged for the loop. Up and down move the choice only
                            // while choices are shown, and they stop at 0 and 2 without wrapping.
                            if (keyCode == -6) {
                                pausedBackground = currentBackground;
                                enterMode(MENU_PAUSE);
                                break;
                            }
                            if (keyCode == -5 || keyCode == 53) {
                                actionPressed = true;
                                break;
                            }
                            if (keyCode == -1 || keyCode == 50) {
                                if (choiceVisible) {
                                    choiceIndex += choiceIndex > 0 ? -1 : 0;
                                }
                                break;
                            }
                            if ((keyCode == -2 || keyCode == 56) && choiceVisible) {
                                choiceIndex += choiceIndex < 2 ? 1 : 0;
                            }
                            break;

                        case 1:
                            if (keyCode == -6) {
                                pausedBackground = currentBackground;
                                enterMode(MENU_PAUSE);
                            }
                            if (keyCode == -5 || keyCode == 53) {
                                // Training rows: 0 and 1 start the shot for that stat, 2 saves, 3
                                // starts the next team's match, and 4 opens the pause menu.
                                switch (menuCursor) {
                                    case 0:
                                    case 1:
                                        // The shot starts with a random aim from 1 to 98 and the
                                        // ball at 50, moving right. PLAY_RUNNER_A is set first
                                        // only to place the first figure and load its sprite;
                                        // PLAY_RUNNERS then sets up the second figure and draws
                                        // both, so the order of these two calls matters.
                                        playerSide = menuCursor == 0;
                                        aimX = (short) (1 + randomInt(98));
                                        ballMoving = true;
                                        ballX = 50;
                                        ballSpeed = 20;
                                        setBackground(BG_MENU);
                                        setScene(PLAY_RUNNER_A);
                                        setScene(PLAY_RUNNERS);
                                        lastCursor = menuCursor;
                                        subState = STATE_SHOT;
                                        break;
                                    case 2: // record
                                        saveGame();
                                        break;
                                    case 3: // next team
                                        // The team index advances before the stats, schedule and
                                        // caps are set, because each of them is looked up by it.
                                        // initStats resets stats 2 to 6 and keeps the trained
                                        // stats 0 and 1, and the copy into savedStats is what a
                                        // retry restores. nextPlay opens training only while
                                        // teamIndex is at most 6.
                                        teamIndex++;
                                        initStats();
                                        for (int statIndex = 0; statIndex < playerStats.length; statIndex++) {
                                            savedStats[statIndex] = playerStats[statIndex];
                                        }
                                        resetState();
                                        buildSchedule();
                                        buildDifficulty();
                                        // A kind 1 first entry has its value refined before it is
                                        // shown, as nextPlay does for later entries. Refining
                                        // multiplies by 3, so it must happen only once per entry.
                                        if (playSchedule[0][playIndex] == 1) {
                                            playSchedule[1][playIndex] = adjustChance(playSchedule[1][playIndex]);
                                        }
                                        advanceTurn();
                                        subState = STATE_MATCH;
                                        screen = SCREEN_GAME;
                                        playSound(SOUND_MATCH, -1, false);
                                        break;
                                    case 4: // Return to the main menu
                                        pausedBackground = currentBackground;
                                        enterMode(MENU_PAUSE);
                                        break;
                                }
                                break;
                            }
                            if (-1 == keyCode || 50 == keyCode) {
                                // Wraps over the five training rows.
                                menuCursor += menuCursor > 0 ? -1 : menuTexts.length - 1;
                                break;
                            }
                            if (-2 == keyCode || 56 == keyCode) {
                                menuCursor += menuCursor < menuTexts.length - 1 ? 1 : 1 - menuTexts.length;
                                break;
                            }
                            break;

                        case 2:
                            if (keyCode == -6) {
                                pausedBackground = currentBackground;
                                enterMode(MENU_PAUSE);
                            }
                            if (keyCode == -5 || keyCode == 53) {
                                // The action key counts only while the ball is moving; once the
                                // ball has stopped, further presses are ignored until the next
                                // shot.
                                if (ballMoving) {
                                    actionPressed = true;
                                    break;
                                }
                            }
                            break;

                        case 3:
                            // Result page: the action key pages through the result text. After the
                            // text closes, -6 retries this team and -7 returns to the main menu.
                            if (showText) {
                                if (keyCode == -5 || keyCode == 53) {
                                    pageIndex++;
                                    if (pageIndex > pageCount) {
                                        showText = false;
                                    }
                                }
                            }
                            else if (-6 == keyCode) {
                                // Retrying steps teamIndex back, so that choosing the next-team
                                // row in training increments it to this same team again; the stats
                                // return to the copy taken when the team started.
                                teamIndex--;
                                buildDifficulty();
                                for (int statIndex = 0; statIndex < playerStats.length; statIndex++) {
                                    playerStats[statIndex] = savedStats[statIndex];
                                }
                                menuCursor = 0;
                                showText = false;
                                sceneVisible = false;
                                choiceVisible = false;
                                setBackground(BG_CLOSE_A);
                                subState = STATE_TRAINING;
                                screen = SCREEN_GAME;
                                playSound(SOUND_MENU, -1, false);
                            }
                            else if (-7 == keyCode) {
                                enterMode(MENU_MAIN);
                            }
                            break;
                    }
                    break;

                case SCREEN_CREDITS:
                    scrollCredits(keyCode);
                    break;

                case SCREEN_HELP:
                    if (-7 == keyCode) {
                        menuMode = MENU_MAIN;
                        screen = SCREEN_MENU;
                    }
                    break;

                case SCREEN_PAUSE:
                    // Only -7 leaves the pause screen; music restarts only when returning to the
                    // game.
                    if (keyCode == -7) {
                        screen = returnScreen;
                        if (screen == SCREEN_GAME) {
                            resumeMusic();
                        }
                    }
                    break;
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Key releases are ignored; all input is handled on press and repeat.
     */
    protected final void keyReleased(int keyCode) {
    }

    // Shows the first intro image; on step 10 loads the second one,
    // places the stars and switches to the title screen.
    private void drawSplash(Graphics graphics) {
        try {
            // Index of the second intro image.
            int last = introImages.length - 1;
            if (0 == introStep) {
                // Step 0 loads and shows the first image; steps 1 to 9 redraw it below, so the
                // splash lasts ten frames.
                introImages[0] = Image.createImage("0.png");
                graphics.drawImage(introImages[0], 4, 9, 20);
            }
            else if (introStep == 10) {
                // Step 10 loads the second image for the title screen and places its stars before
                // switching screens.
                introImages[last] = Image.createImage(new StringBuffer().append("")
                        .append(last).append(".png").toString());
                // Twelve stars placed anywhere across the top 42 rows.
                for (int star = 0; star < 12; star++) {
                    starPositions[0][star] = randomInt(SCREEN_WIDTH);
                    starPositions[1][star] = randomInt(42);
                }
                // Four more stars in rows 64 to 83. star-- repeats the same index whenever the
                // pick lands above row 64, so each star is drawn again until it falls in range;
                // about one try in four succeeds.
                for (int star = 12; star < 16; star++) {
                    starPositions[0][star] = randomInt(SCREEN_WIDTH);
                    starPositions[1][star] = randomInt(84);
                    if (starPositions[1][star] < 64) {
                        star--;
                    }
                }
                // Releases every image except the last.
                for (int index = 0; index < last; index++) {
                    introImages[index] = null;
                }
                screen = SCREEN_TITLE;
            }
            graphics.drawImage(introImages[0], 4, 9, 20);
            introStep++;
        }
        catch (Exception e) {
        }
    }

    /**
     * Title screen: a gradient over the lower half, stars with one twinkling, and either the intro
     * image during the countdown or the loading progress bar once it ends.
     */
    private void drawTitle(Graphics graphics) {
        int last = introImages.length - 1;
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // A gradient from row 64 downward in two-pixel steps; step n has colour (n, n, 5n capped
        // at 255), so step 20, for example, is (20, 20, 100).
        for (int line = 0; line < 64; line++) {
            graphics.setColor(line, line, Math.min(255, line * 5));
            graphics.drawLine(0, line * 2 + 64, SCREEN_WIDTH, line * 2 + 64);
            graphics.drawLine(0, line * 2 + 64 + 1, SCREEN_WIDTH, line * 2 + 64 + 1);
        }
        if (introTimer > 0) {
            graphics.drawImage(introImages[last], introOffsets[0], 42, 0);
        }
        scrollOffset = (byte) ((scrollOffset + 7) % introOffsets[1]);
        graphics.setColor(0x00FFFFFF);
        for (int star = 0; star < 16; star++) {
            drawDot(graphics, starPositions[0][star], starPositions[1][star], 1);
        }
        // One random star per paint is drawn as a larger cross, which makes the stars twinkle.
        int twinkle = randomInt(16);
        drawDot(graphics, starPositions[0][twinkle], starPositions[1][twinkle], 2);
        if (introTimer == 0) {
            graphics.setColor(0xE4DC04);
            graphics.drawRoundRect(13, 113, 101, 6, 4, 4);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString("", 64, 109, Graphics.BOTTOM | Graphics.HCENTER);
            // The bar has 33 segments at full progress: loadProgress 14 gives 14 * 33 / 28 = 16
            // segments, 3 pixels apart, fading from orange toward green.
            for (int bar = 0; bar < loadProgress * 33 / SPRITE_COUNT; bar++) {
                graphics.setColor(250 - bar * 7, 150 + bar * 3, bar * 3);
                graphics.fillRect(13 + 3 * bar + 2, 115, 2, 3);
            }
        }
    }

    /**
     * Size 1 plots a single pixel. Size 2 draws a plus sign five pixels across around a 3 by 3
     * square outline. Other sizes draw nothing.
     */
    private void drawDot(Graphics graphics, int x, int y, int size) {
        if (size == 1) {
            graphics.drawLine(x, y, x, y);
        } else if (size == 2) {
            graphics.drawLine(x - size, y, x + size, y);
            graphics.drawLine(x, y - size, x, y + size);
            graphics.drawRect(x - 1, y - 1, size, size);
        }
    }

    /**
     * Shifting left and then logically right by one clears the sign bit, so the remainder is never
     * negative. The result lies in 0 to limit - 1, and a limit of 0 or less gives 0.
     */
    private int randomInt(int limit) {
        return limit > 0 ? (random.nextInt() << 1 >>> 1) % limit : 0;
    }

    /**
     * Returns 0 for a null or empty array.
     */
    private static int sumBytes(byte[] values) {
        int total = 0;
        if (values == null || values.length <= 0) {
            return total;
        }
        for (int index = 0; index < values.length; index++) {
            total += values[index];
        }
        return total;
    }

    /**
     * Builds playSchedule for the current team in this order: the slot entry from findPlayerSlot,
     * fixed entry 0, the shuffled first half, fixed entries 1 to 5, the shuffled second half,
     * fixed entries 6 and 7, and finally the kind 4 extras. It records the half bounds as it
     * writes, and it sizes the arrays first so that every cell is filled.
     */
    private void buildSchedule() {
        // One row per team. A 1 in column k includes the fixed entry of kind rowA[k] and value
        // rowB[k] at that column's place in the schedule.
        byte[][] teamTable = {{1, 1, 0, 0, 0, 0, 1, 0},
                {1, 0, 1, 0, 0, 0, 1, 0},
                {0, 0, 0, 1, 0, 0, 0, 1},
                {1, 0, 0, 0, 1, 1, 1, 0},
                {1, 1, 0, 0, 0, 0, 0, 1},
                {1, 0, 1, 0, 0, 1, 1, 1},
                {1, 0, 0, 1, 0, 0, 1, 1},
                {1, 0, 0, 0, 1, 1, 1, 1}};
        byte[] rowA = {1, 3, 3, 3, 3, 1, 1, 1};
        byte[] rowB = {3, 0, 1, 2, 3, 6, 7, 7};
        byte[] slot = findPlayerSlot();

        byte[][] firstHalf = buildPlayOrder(0);
        byte[][] secondHalf = buildPlayOrder(1);
        byte[][] extra = collectActiveIndices();

        // Team 0 example: teamSum is 3, and adding 1 slot entry, 1 play for each half and 1 extra
        // gives 7 entries.
        int teamSum = sumBytes(teamTable[teamIndex]);
        int count = 0;
        if (slot != null) {
            count++;
        }

        // Calculate playSchedule length
        int total = count + firstHalf[0].length + secondHalf[0].length + teamSum;
        if (extra != null) {
            total += extra[0].length;
        }

        // Writing the team 0 example gives kind and value pairs [2,0], [1,3], [0,3], [3,0], [1,0],
        // [1,7], [4,0], with firstHalfStart 1, firstHalfEnd 3, secondHalfStart 3 and secondHalfEnd
        // 5.
        playSchedule = new byte[2][total];

        int write = 0;
        if (slot != null) {
            playSchedule[0][write] = slot[0];
            playSchedule[1][write] = slot[1];
            write++;
        }
        // The first half starts after the slot entry and includes fixed entry 0.
        firstHalfStart = (byte) write;
        // The first half
        if (teamTable[teamIndex][0] > 0) {
            playSchedule[0][write] = rowA[0];
            playSchedule[1][write] = rowB[0];
            write++;
        }
        for (int k = 0; k < firstHalf[0].length; k++) {
            playSchedule[0][write] = firstHalf[0][k];
            playSchedule[1][write] = firstHalf[1][k];
            write++;
        }
        // Index just past the shuffled first-half plays.
        firstHalfEnd = (byte) write;
        for (int k = 1; k < 6; k++) {
            if (teamTable[teamIndex][k] > 0) {
                playSchedule[0][write] = rowA[k];
                playSchedule[1][write] = rowB[k];
                write++;
            }
        }
        // Set one back from the write position, so the second half counts from the last entry
        // written before it.
        secondHalfStart = (byte) (write - 1);
        for (int k = 0; k < secondHalf[0].length; k++) {
            playSchedule[0][write] = secondHalf[0][k];
            playSchedule[1][write] = secondHalf[1][k];
            write++;
        }
        // Index just past the shuffled second-half plays; nextPlay checks the score from here on.
        secondHalfEnd = (byte) write;
        for (int k = 6; k < teamTable[teamIndex].length; k++) {
            if (teamTable[teamIndex][k] > 0) {
                playSchedule[0][write] = rowA[k];
                playSchedule[1][write] = rowB[k];
                write++;
            }
        }
        if (extra != null) {
            for (int k = 0; k < extra[0].length; k++) {
                playSchedule[0][write] = extra[0][k];
                playSchedule[1][write] = extra[1][k];
                write++;
            }
        }
    }

    // If this team is one of the listed ones, return its packed slot.
    private byte[] findPlayerSlot() {
        // Teams 0 to 4, 6 and 7 get a kind 2 entry whose value is the team's position in this
        // list, so team 6 gets 5, team 7 gets 6 and team 5 gets none. advanceTurn's kind 2 tables
        // have seven entries to match.
        byte[] slots = {0, 1, 2, 3, 4, 6, 7};
        for (byte index = 0; index < slots.length; index++) {
            if (slots[index] == teamIndex) {
                return new byte[]{2, index};
            }
        }
        return null;
    }

    // Collect the extra entries listed for this team.
    private byte[][] collectActiveIndices() {
        // A kind 4 entry is added for each position whose value equals the team, with the position
        // as its value: teams 0 to 3 get 0 to 3, team 4 gets two (4 and 5), and teams 5 to 7 get 6
        // to 8. The kind 4 tables hold nine entries to match.
        byte[] flags = {0, 1, 2, 3, 4, 4, 5, 6, 7};
        Vector active = new Vector();
        for (byte index = 0; index < flags.length; index++) {
            if (flags[index] == teamIndex) {
                active.addElement(new Byte(index));
            }
        }
        int size = active.size();

        // Returns null rather than an empty table when the team has no extras; buildSchedule
        // checks for that.
        if (size > 0) {
            byte[][] result = new byte[2][size];
            for (byte index = 0; index < size; index++) {
                result[0][index] = 4;
                result[1][index] = ((Byte) active.elementAt(index)).byteValue();
            }
            return result;
        }
        return null;
    }

    // Shuffle the plays of one half so the same play does not come twice in a row.
    private byte[][] buildPlayOrder(int half) {
        // Sixteen rows, two per team (first half, then second half). Column k counts how often
        // play k, with kind kinds[k] and value variants[k], appears in that half.
        byte[][] counts = {{0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0},
                {0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0},
                {0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0},
                {0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0},
                {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1},
                {0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0},
                {1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0},
                {0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0},
                {0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0},
                {0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1},
                {0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0},
                {0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1}};
        byte[] kinds = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
        byte[] variants = {0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 4, 5};
        // The table literal is rebuilt on every call, so counting down remaining changes only this
        // call's copy.
        byte[] remaining = counts[teamIndex * 2 + half];
        byte total = (byte) sumBytes(counts[teamIndex * 2 + half]);
        byte[][] order = new byte[2][total];
        // The -1 fills mean slot 0 has nothing to match against.
        for (byte slot = 0; slot < total; slot++) {
            order[0][slot] = -1;
            order[1][slot] = -1;
        }
        Vector pool = new Vector();
        // Each slot draws a random play from those still left. The play is placed if it differs
        // from the previous slot. If it repeats and is the only play left, from slot 3 onward it
        // is swapped with the entry three slots back. Otherwise the slot is drawn again.
        for (byte slot = 0; slot < total; slot++) {
            pool.removeAllElements();
            for (byte kind = 0; kind < remaining.length; kind++) {
                if (remaining[kind] != 0) {
                    pool.addElement(new Byte(kind));
                }
            }
            int size = pool.size();
            byte picked = ((Byte) pool.elementAt(randomInt(size))).byteValue();
            if (slot == 0 || kinds[picked] != order[0][slot - 1] ||
                    variants[picked] != order[1][slot - 1]) {
                order[0][slot] = kinds[picked];
                order[1][slot] = variants[picked];
                remaining[picked]--;
            } else if (slot > 2 && size < 2) {
                order[0][slot] = order[0][slot - 3];
                order[1][slot] = order[1][slot - 3];
                order[0][slot - 3] = kinds[picked];
                order[1][slot - 3] = variants[picked];
                remaining[picked]--;
            } else {
                // Repeats this slot with a fresh draw.
                slot--;
            }
        }
        return order;
    }

    /**
     * Prepares the current schedule entry for its current phase: the text line, background, scene
     * and side, the choice texts, and, in the last phase of kind 0, the stat changes. The entry's
     * value indexes per-kind tables, so values must fit them: 8 entries for kind 0, 24 for kind 1
     * after adjustChance, 7 for kind 2, 4 for kind 3 and 9 for kind 4.
     */
    private void advanceTurn() {
        byte value = playSchedule[1][playIndex];

        // Set up the current schedule entry for the current phase.
        switch (playSchedule[0][playIndex]) {
            case 0: {
                byte[] targets = {0, 0, 0, 0, 1, 1, 0, 0};
                switch (phaseIndex) {
                    case 0: {
                        setBackground(BG_PITCH);
                        // Values 4 and 5 set eventType to 1 and the rest to 0, so kind 0 uses the
                        // clock layout.
                        eventType = targets[value];
                        textIndex = 0 + value;
                        showText = true;
                        sceneVisible = false;
                        choiceVisible = false;
                        break;
                    }
                    case 1: {
                        setBackground(BG_PITCH);
                        byte[] scenes = {PLAY_SAVE, PLAY_KICK_2, PLAY_SLIDE, PLAY_KICK_3, PLAY_FALLING,
                                PLAY_CARD_A, PLAY_CARD_B, PLAY_SLIDE};
                        byte[] flags = {1, 1, 1, 1, 0, 0, 1, 1};
                        setScene(scenes[value]);
                        playerSide = flags[value] == 1;
                        showText = false;
                        choiceVisible = false;
                        break;
                    }
                    case 2: {
                        choiceIndex = 0;
                        choiceTexts[0] = 8 + value;
                        choiceTexts[1] = 16 + value;
                        choiceTexts[2] = 24 + value;
                        showText = false;
                        sceneVisible = false;
                        choiceVisible = true;
                        // Value 3 arms the banner bonus that commitChoice attaches to the first
                        // two options.
                        if (value == 3) {
                            penaltyReady = true;
                        }
                        break;
                    }
                    case 3: {
                        setBackground(new byte[]{BG_PITCH, BG_LINES_B, BG_PITCH, BG_PITCH, BG_LINES_A, BG_WHITE,
                                BG_CLOSE_A, BG_PITCH}[value]);
                        byte[] scenes = {PLAY_FREE_KICK, PLAY_RUNNER_A, PLAY_RUNNER_B, PLAY_SLIDE, PLAY_PASS,
                                PLAY_CUTSCENE_B, PLAY_RUNNER_A, PLAY_CUTSCENE_A};
                        byte[] flags = {1, 1, 1, 1, 0, 0, 1, 1};
                        setScene(scenes[value]);
                        playerSide = flags[value] == 1;
                        // Reaction lines come from groups at 32, 40 and 48 for options 0, 1 and 2,
                        // offset by the value.
                        textIndex = new short[]{32, 40, 48}[selectedChoice] + value;
                        showText = true;
                        choiceVisible = false;
                        break;
                    }
                    case 4: {
                        byte[][] effects = {{-5, -5, -5, -5, -5, -5, -5, -5},
                                {-10, -10, -10, -10, -10, -10, -10, -10},
                                {-15, -15, -15, -15, -15, -15, -15, -15}};
                        byte[][] effectTable = {{2, 4, 0, 6, 6, 10},
                                {2, 4, 0, 6, 4, 10},
                                {2, 4, 0, 6, 6, 10},
                                {2, 4, 0, 6, 4, 10},
                                {2, 4, 1, 6, 6, 10},
                                {2, 4, 1, 6, 4, 10},
                                {2, 4, 0, 6, 6, 10},
                                {2, 4, 0, 6, 4, 10}};
                        byte[] slots = {0, 0, 2, 0, 1, 1, 2, 0};
                        // The success chance is the relevant stat's share of its cap: a stat of 30
                        // with a cap of 60 succeeds when randomInt(100) < 50, half the time. slots
                        // maps each value to stat 0, 1 or 2.
                        boolean success =
                                randomInt(MAX_PERCENT) < MAX_PERCENT * playerStats[slots[value]] / maxStats[slots[value]];
                        // Stamina drops by 5, 10 or 15 for options 0, 1 and 2, whatever the value
                        // or outcome. It is not clamped here; nextPlay ends the run once it is
                        // below 1.
                        playerStats[3] += effects[selectedChoice][value];
                        // Each row lists (stat, gain) pairs per option: option c uses column 2c as
                        // the stat index and column 2c + 1 as the gain. For value 0, on success,
                        // option 0 raises stat 2 by 4, option 1 raises stat 0 by 6, and option 2
                        // raises stat 6 by 10.
                        byte stat = effectTable[value][selectedChoice << 1];
                        playerStats[stat] += success ? effectTable[value][(selectedChoice << 1) + 1] : 0;
                        // The changed stat is clamped between 0 and its cap.
                        playerStats[stat] = (byte) Math.max(0, Math.min(maxStats[stat], playerStats[stat]));
                        // For values 3, 6 and 7 a success marks the kick as a goal, which the
                        // PLAY_KICK_1 or PLAY_REBOUND chain then turns into the goal card.
                        if ((value == 3 || value == 6 || value == 7) && success) {
                            kickResult = 1;
                        }
                        setBackground(new byte[]{BG_LINES_A, BG_PITCH, BG_SCROLL, BG_LINES_B, BG_PITCH, BG_MENU,
                                BG_PITCH, BG_PITCH}[value]);
                        byte[] scenes;
                        byte[] flagsOk;
                        if (success) {
                            scenes = new byte[]{PLAY_KICK_2, PLAY_RUNNERS, PLAY_CUTSCENE_A, PLAY_KICK_1,
                                    PLAY_SAVE, PLAY_BANNER_B, PLAY_KICK_1, PLAY_REBOUND};
                            flagsOk = new byte[]{1, 1, 1, 1, 0, 0, 1, 1};
                        } else {
                            scenes = new byte[]{PLAY_KICK_3, PLAY_CARD_B, PLAY_CUTSCENE_B, PLAY_SAVE,
                                    PLAY_REBOUND, PLAY_CUTSCENE_A, PLAY_KICK_2, PLAY_KICK_3};
                            flagsOk = new byte[]{0, 0, 1, 1, 0, 0, 0, 0};
                        }
                        setScene(scenes[value]);
                        playerSide = flagsOk[value] == 1;
                        // Outcome lines start at 56, 64 or 72 on success and at 80, 88 or 96 on
                        // failure, chosen by option and offset by the value.
                        textIndex = new short[][]{{TALK_OFFSET_56, TALK_OFFSET_64, TALK_OFFSET_72},
                                {TALK_OFFSET_80, TALK_OFFSET_88, TALK_OFFSET_96}}[success ? 0 : 1][selectedChoice] + value;
                        showText = true;
                        choiceVisible = false;
                        break;
                    }
                }
                break;
            }
            case 1: {
                // Kind 1 values arrive already refined to 0 to 23 by adjustChance; only 18 to 20
                // use eventType 1.
                eventType = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0}[value];
                textIndex = 104 + value;
                setBackground(BG_PITCH);
                setScene(new byte[]{PLAY_RUNNER_A, PLAY_RUNNER_B, PLAY_FREE_KICK, PLAY_SLIDE, PLAY_SAVE,
                        PLAY_FALLING, PLAY_KICK_3, PLAY_KICK_2, PLAY_CARD_A, PLAY_CUTSCENE_A, PLAY_CARD_A,
                        PLAY_BANNER_B, PLAY_FREE_KICK, PLAY_RUNNER_A, PLAY_RUNNER_B, PLAY_SAVE, PLAY_FALLING,
                        PLAY_SLIDE, PLAY_KICK_1, PLAY_KICK_1, PLAY_KICK_3, PLAY_SAVE, PLAY_SAVE,
                        PLAY_SAVE}[value]);
                // Values 18 to 20 show the other side's kick: 18 sets kickResult to 1, a goal card
                // for that side; 19 sets 2, the miss card; and 20 sets neither.
                if (value / 3 == 6) {
                    playerSide = false;
                    kickResult = (byte) (value < 20 ? value - 17 : 0);
                }
                // Values 21 to 23 show the player's side.
                if (value / 3 == 7) {
                    playerSide = true;
                }
                showText = true;
                choiceVisible = false;
                break;
            }
            case 2: {
                eventType = new byte[]{2, 3, 4, 5, 6, 2, 3}[value];
                textIndex = 128 + value;
                setBackground(new byte[]{BG_CLOSE_A, BG_CLOSE_B, BG_CLOSE_A, BG_CLOSE_B, BG_CLOSE_A, BG_CLOSE_B,
                        BG_CLOSE_A}[value]);
                setScene(new byte[]{PLAY_FALLING, PLAY_CUTSCENE_A, PLAY_CUTSCENE_B, PLAY_RUNNER_A,
                        PLAY_RUNNER_B, PLAY_CARD_A, PLAY_CARD_B}[value]);
                showText = true;
                choiceVisible = false;
                break;
            }
            case 3: {
                byte[] events = {2, 3, 4, 5};
                switch (phaseIndex) {
                    case 0: {
                        // Phase 0 draws a sub-variant, with 4, 2, 3 or 3 of them for values 0 to
                        // 3, so the question lines run 144 to 147, 148 to 149, 150 to 152 and 153
                        // to 155.
                        short[] starts = {144, 148, 150, 153};
                        randomOffset = (byte) randomInt(new byte[]{4, 2, 3, 3}[value]);
                        eventType = events[value];
                        textIndex = starts[value] + randomOffset;
                        setBackground(new byte[]{BG_CLOSE_A, BG_CLOSE_B, BG_CLOSE_A, BG_CLOSE_B}[value]);
                        setScene(new byte[]{PLAY_FALLING, PLAY_CARD_A, PLAY_CARD_B, PLAY_FALLING}[value]);
                        showText = true;
                        choiceVisible = false;
                        break;
                    }
                    case 1: {
                        short[][] offsets = {{TALK_OFFSET_156, TALK_OFFSET_168, TALK_OFFSET_180},
                                {TALK_OFFSET_160, TALK_OFFSET_172, TALK_OFFSET_184},
                                {TALK_OFFSET_162, TALK_OFFSET_174, TALK_OFFSET_186},
                                {TALK_OFFSET_165, TALK_OFFSET_177, TALK_OFFSET_189}};
                        choiceIndex = 0;
                        choiceTexts[0] = offsets[value][0] + randomOffset;
                        choiceTexts[1] = offsets[value][1] + randomOffset;
                        choiceTexts[2] = offsets[value][2] + randomOffset;
                        showText = false;
                        sceneVisible = false;
                        choiceVisible = true;
                        break;
                    }
                    case 2: {
                        // Answers are indexed by value and the committed option, plus the same
                        // sub-variant.
                        short[][] table = {{TALK_OFFSET_192, TALK_OFFSET_204, TALK_OFFSET_216},
                                {TALK_OFFSET_196, TALK_OFFSET_208, TALK_OFFSET_220},
                                {TALK_OFFSET_198, TALK_OFFSET_210, TALK_OFFSET_222},
                                {TALK_OFFSET_201, TALK_OFFSET_213, TALK_OFFSET_225}};
                        eventType = events[value];
                        textIndex = table[value][selectedChoice] + randomOffset;
                        setBackground(new byte[]{BG_CLOSE_B, BG_CLOSE_A, BG_CLOSE_B, BG_CLOSE_A}[value]);
                        setScene(new byte[]{PLAY_BANNER_A, PLAY_BANNER_B, PLAY_FALLING, PLAY_CARD_A}[value]);
                        showText = true;
                        choiceVisible = false;
                        break;
                    }
                }
                break;
            }
            case 4: {
                eventType = new byte[]{1, 2, 0, 3, 1, 4, 1, 5, 0}[value];
                textIndex = 135 + value;
                setBackground(new byte[]{BG_SCROLL, BG_CLOSE_A, BG_MENU, BG_CLOSE_B, BG_WHITE, BG_CLOSE_A,
                        BG_LINES_B, BG_CLOSE_B, BG_LINES_A}[value]);
                setScene(new byte[]{PLAY_FALLING, PLAY_CARD_A, PLAY_BANNER_B, PLAY_CARD_B, PLAY_FALLING,
                        PLAY_BANNER_A, PLAY_SAVE, PLAY_CARD_A, PLAY_BANNER_B}[value]);
                showText = true;
                choiceVisible = false;
                break;
            }
        }

        // Recomputed for every entry and phase; only kind 1 values 21 to 23 set it.
        bonusFlag = playSchedule[0][playIndex] == 1 && value / 3 == 7 ? (byte) 1 : (byte) 0;
    }

    // Pick the variant of a chance event from the score or the team stats.
    private byte adjustChance(byte chance) {
        byte adjusted = (byte) (chance * 3);
        switch (chance) {
            case 0:
            case 2:
            case 5:
                // Values 0, 2 and 5 follow the score: +2 on a draw, +1 when behind and +0 when
                // ahead. Example: value 2 while behind 0 : 1 becomes 7.
                if (goalCounts[0] == goalCounts[1]) {
                    adjusted = (byte) (adjusted + 2);
                } else if (goalCounts[0] < goalCounts[1]) {
                    adjusted = (byte) (adjusted + 1);
                }
                break;
            case 1:
            case 4:
            case 7: {
                // Values 1, 4 and 7 pick their offset at random.
                adjusted = (byte) (adjusted + randomInt(3));
                break;
            }
            case 3: {
                // Value 3 follows stat 6: below 50 adds 2, and below 80 adds 1. Example: with stat
                // 6 at 60, value 3 becomes 10.
                if (playerStats[6] < 50) {
                    adjusted = (byte) (adjusted + 2);
                } else if (playerStats[6] < 80) {
                    adjusted = (byte) (adjusted + 1);
                }
                break;
            }
            case 6: {
                // Value 6 follows stat 5 in the same way, with thresholds of 40 and 60.
                if (playerStats[5] < 40) {
                    adjusted = (byte) (adjusted + 2);
                } else if (playerStats[5] < 60) {
                    adjusted = (byte) (adjusted + 1);
                }
                break;
            }
        }
        return adjusted;
    }

    /**
     * Opens a menu mode on the menu screen. It loads the menu background through loadBackground,
     * not setBackground, so currentBackground keeps naming the game background; callers that can
     * return to the game save it into pausedBackground first.
     */
    private void enterMode(byte mode) {
        menuCursor = 0;
        menuMode = mode;
        screen = SCREEN_MENU;
        loadBackground(BG_MENU);
        stopSounds();
    }

    /**
     * The menu backdrop, with sprite 1 drawn over it at the top left.
     */
    private void drawMenuBackground(Graphics graphics) {
        drawBackground(graphics, BG_MENU);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(sprites[1], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Draw main menu
    private void drawMenuOptions(Graphics graphics) {
        // Rows 18 pixels apart from y 16, with labels centred at x 50.
        int listTop = 16;
        int lineHeight = 18;
        for (int row = 0; row < menuOptions[menuMode].length; row++) {
            drawMenuRow(graphics, row, lineHeight, listTop);
            graphics.drawString(menuOptions[menuMode][row], 50, listTop + lineHeight * row + 2,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    // Draw one menu row.
    private void drawMenuRow(Graphics graphics, int row, int step, int top) {
        // The clip picks one half of sprite 0, which is drawn at x 80 in both cases. The selected
        // row shows image columns 16 to 31 at x 96 beside a 96-wide pink bar; the other rows show
        // columns 0 to 15 at x 80 beside an 80-wide grey bar.
        if (row == menuCursor) {
            graphics.setClip(96, top + step * row, 16, 16);
            graphics.drawImage(sprites[0], 80, top + step * row, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(0xEECCDD);
            graphics.fillRect(0, top + step * row + 1, 96, 12);
            graphics.setColor(0xBA4949);
            graphics.fillRect(0, top + step * row + 1 + 12, 96, 3);
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(0, top + step * row, 96, 1);
        } else {
            graphics.setClip(80, top + step * row, 16, 16);
            graphics.drawImage(sprites[0], 80, top + step * row, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(0xEEEEEE);
            graphics.fillRect(0, top + step * row + 1, 80, 12);
            graphics.setColor(0x888888);
            graphics.fillRect(0, top + step * row + 1 + 12, 80, 3);
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(0, top + step * row, 80, 1);
            // Unselected rows leave black as the text colour for the caller's label, while the
            // selected row leaves white.
            graphics.setColor(0);
        }
    }

    /**
     * Runs inside paint. It calls the routine for playType, which both moves and draws the scene
     * and returns whether the scene has finished. Some scenes chain into another by changing
     * playType, calling setupScene and clearing actionDone, so the phase logic keeps waiting until
     * the whole chain ends.
     */
    private void drawScene(Graphics graphics) {
        try {
            if (sceneVisible) {
                switch (playType) {
                    case 0:
                        // Type 0 draws nothing and counts as finished at once.
                        actionDone = true;
                        break;
                    case 1:
                        actionDone = drawBallFlight(graphics);
                        break;
                    case 2:
                        actionDone = drawKeeper(graphics, playerSide);
                        break;
                    case 3:
                        actionDone = drawKeeperSecond(graphics, !playerSide);
                        break;
                    case 4:
                        actionDone = drawKeeper(graphics, playerSide) &&
                                drawKeeperSecond(graphics, !playerSide);
                        break;
                    case 5:
                        actionDone = drawCutsceneA(graphics, playerSide);
                        break;
                    case 6:
                        actionDone = drawCutsceneB(graphics, playerSide);
                        break;
                    case 7: {
                        actionDone = drawPass(graphics, playerSide);
                        // A pass by the other side chains into a kick: the goal kick when
                        // kickResult is set, and otherwise the PLAY_KICK_3 kick.
                        if (!playerSide && actionDone) {
                            flashFrames = 1;
                            playType = kickResult > 0 ? PLAY_KICK_1 : PLAY_KICK_3;
                            setupScene(playType);
                            actionDone = false;
                        }
                        break;
                    }
                    case 8:
                        actionDone = drawGoalBanner(graphics);
                        break;
                    case 9:
                        actionDone = drawMissBanner(graphics);
                        break;
                    case 10:
                        actionDone = drawSlide(graphics);
                        // After the slide, a pending bonus plays the goal or miss banner over the
                        // scrolling strips. bonusAction is then cleared, so the banner plays once.
                        if (actionDone && bonusAction != 0) {
                            flashFrames = 2;
                            setBackground(BG_SCROLL);
                            playType = bonusAction;
                            setupScene(playType);
                            bonusAction = 0;
                            actionDone = false;
                        }
                        break;
                    case 11:
                        actionDone = drawKick(graphics, playerSide, (short) 1);
                        if (actionDone) {
                            // The kick chains to the goal card when kickResult is 1, marking the
                            // goal as pending, or to the miss card when it is 2; kickResult is
                            // cleared afterwards.
                            switch (kickResult) {
                                case 1:
                                    setBackground(BG_LINES_A);
                                    playType = PLAY_CARD_A;
                                    goalPending = true;
                                    break;
                                case 2:
                                    setBackground(BG_LINES_B);
                                    playType = PLAY_CARD_B;
                                    break;
                            }
                            flashFrames = 2;
                            setupScene(playType);
                            actionDone = false;
                            kickResult = 0;
                        }
                        break;
                    case 12:
                        actionDone = drawResultCard(graphics, true);
                        break;
                    case 13:
                        actionDone = drawResultCard(graphics, false);
                        break;
                    case 14:
                        actionDone = drawFreeKick(graphics, playerSide);
                        break;
                    case 15:
                        actionDone = drawRebound(graphics, playerSide);
                        // A rebound by the player's side chains into a goal kick.
                        if (playerSide && actionDone) {
                            flashFrames = 1;
                            kickResult = 1;
                            playType = PLAY_KICK_1;
                            setupScene(playType);
                            actionDone = false;
                        }
                        break;
                    case 16:
                        actionDone = drawSave(graphics, bonusFlag);
                        break;
                    case 17:
                        actionDone = drawKick(graphics, playerSide, (short) 3);
                        break;
                    case 18:
                        actionDone = drawKick(graphics, playerSide, (short) 2);
                        break;
                    default:
                        actionDone = true;
                        break;
                }

                // Finished scenes stop advancing, so they keep drawing their last frame.
                if (!actionDone) {
                    animFrame++;
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Ten balls drift down and wrap. Past x 128 or below 0 they reappear on the other side, and
     * past y 80 they jump up 88 pixels with a new random frame. The 8 by 8 clip shows one of three
     * frames stacked vertically in sprite 6. The routine reports finished at once but keeps
     * drawing while playType stays 1.
     */
    private boolean drawBallFlight(Graphics graphics) {
        for (int i = 0; i < ballPaths.length; i++) {
            ballPaths[i][0] += ballPaths[i][2];
            ballPaths[i][1] += ballPaths[i][3];
            if (ballPaths[i][0] > SCREEN_WIDTH) {
                ballPaths[i][0] -= SCREEN_WIDTH;
            } else if (ballPaths[i][0] < 0) {
                ballPaths[i][0] += SCREEN_WIDTH;
            }
            if (ballPaths[i][1] > 80) {
                ballPaths[i][1] -= 88;
                ballPaths[i][4] = (short) randomInt(3);
            }
            graphics.setClip(ballPaths[i][0], ballPaths[i][1], 8, 8);
            graphics.drawImage(sprites[6], ballPaths[i][0], ballPaths[i][1] - 8 * ballPaths[i][4],
                    Graphics.TOP | Graphics.LEFT);
        }
        return true;
    }

    /**
     * The first figure walks left 12 pixels per frame from x 128 until it reaches (128 - 39) / 2 =
     * 44, taking seven moves: 116, 104, ... 56, 44. The ball sprite is drawn at its feet, 12
     * pixels right and 42 down.
     */
    private boolean drawKeeper(Graphics graphics, boolean side) {
        int width = 39;
        int height = 55;
        byte[][] unused = {};

        // If it has not yet arrived at the position, move forward.
        if (runnerPositions[0][0] > (SCREEN_WIDTH - width) >> 1) {
            runnerPositions[0][0] += runnerPositions[0][2];
            runnerPositions[0][1] += runnerPositions[0][3];
        }

        graphics.setClip(runnerPositions[0][0], runnerPositions[0][1], width, height);
        graphics.drawImage(sprites[side ? 11 : 21], runnerPositions[0][0], runnerPositions[0][1],
                Graphics.TOP | Graphics.LEFT);

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(sprites[19], runnerPositions[0][0] + 12, runnerPositions[0][1] + 42,
                Graphics.TOP | Graphics.LEFT);
        return runnerPositions[0][0] <= (SCREEN_WIDTH - width) >> 1;
    }

    /**
     * The second figure walks right 11 pixels per frame from -47 until x reaches (128 - 47) / 2 =
     * 40 or more; it stops at 41 after eight moves. In PLAY_RUNNERS, drawScene joins the two calls
     * with &&, so this figure is neither moved nor drawn until the first has arrived.
     */
    private boolean drawKeeperSecond(Graphics graphics, boolean side) {
        int width = 47;
        int height = 60;

        // If it has not yet arrived at the position, move forward.
        if (runnerPositions[1][0] < (SCREEN_WIDTH - width) >> 1) {
            runnerPositions[1][0] += runnerPositions[1][2];
            runnerPositions[1][1] += runnerPositions[1][3];
        }
        graphics.setClip(runnerPositions[1][0], runnerPositions[1][1], width, height);
        graphics.drawImage(sprites[side ? 12 : 22], runnerPositions[1][0], runnerPositions[1][1],
                Graphics.TOP | Graphics.LEFT);

        return runnerPositions[1][0] >= (SCREEN_WIDTH - width) >> 1;
    }

    /**
     * Rows use [x, y, dx, dy, ax, ay]. The first figure accelerates left and the second right.
     * When the first reaches x 58 or less it starts to drop, with its slot 5 acting both as the
     * flag that this has happened and as its downward acceleration; its y is capped at 40. The
     * scene ends once both figures have left the screen. That check comes before moving, so the
     * final call draws nothing.
     */
    private boolean drawCutsceneA(Graphics graphics, boolean side) {
        if (runnerPositions[0][0] <= 58 && runnerPositions[0][5] == 0) {
            runnerPositions[0][3] = 3;
            runnerPositions[0][5] = 1;
        }

        if (runnerPositions[0][1] > 40) {
            runnerPositions[0][1] = 40;
            runnerPositions[0][3] = 0;
        }

        // Done once both figures have left the screen
        if (runnerPositions[0][0] < -63 && runnerPositions[1][0] > 128) {
            return true;
        }

        // Apply acceleration, then velocity
        for (int i = 0; i < 2; i++) {
            runnerPositions[i][2] += runnerPositions[i][4];
            runnerPositions[i][3] += runnerPositions[i][5];
            runnerPositions[i][0] += runnerPositions[i][2];
            runnerPositions[i][1] += runnerPositions[i][3];
        }

        // The 63 by 53 clip over the image drawn 50 pixels to the left shows image columns 50 to
        // 112 as this figure's frame.
        graphics.setClip(runnerPositions[0][0], runnerPositions[0][1], 63, 53);
        graphics.drawImage(sprites[side ? 15 : 25], runnerPositions[0][0] - 50, runnerPositions[0][1],
                Graphics.TOP | Graphics.LEFT);

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(sprites[19], runnerPositions[0][0] + 10, runnerPositions[0][1] + 38,
                Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(sprites[side ? 23 : 13], runnerPositions[1][0], runnerPositions[1][1],
                Graphics.TOP | Graphics.LEFT);
        return false;
    }

    /**
     * The same pair of figures, but without acceleration. The first starts falling at 4 pixels per
     * frame once it reaches x 64, with no floor. The scene ends when both figures are fully off
     * screen.
     */
    private boolean drawCutsceneB(Graphics graphics, boolean side) {
        if (runnerPositions[0][0] <= 64) {
            runnerPositions[0][3] = 4;
        }

        // Done once both figures have left the screen
        if (runnerPositions[0][0] <= -63 && runnerPositions[1][0] >= 128) {
            return true;
        }

        for (int i = 0; i < 2; i++) {
            runnerPositions[i][0] += runnerPositions[i][2];
            runnerPositions[i][1] += runnerPositions[i][3];
        }

        int width = 63;
        int height = 53;

        // Switch to the other frame of sprite sheet once the figures are close
        if (runnerPositions[0][0] > runnerPositions[1][0] + 40) {
            graphics.setClip(runnerPositions[0][0], runnerPositions[0][1], width, height);
            graphics.drawImage(sprites[side ? 15 : 25], runnerPositions[0][0] - 50, runnerPositions[0][1],
                    Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(runnerPositions[0][0], runnerPositions[0][1], 50, height);
            graphics.drawImage(sprites[side ? 15 : 25], runnerPositions[0][0], runnerPositions[0][1],
                    Graphics.TOP | Graphics.LEFT);
        }

        int gap = 81;

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The ball follows the first figure at y 54 until the two are within 81 pixels of each
        // other, then stays with the second.
        if (runnerPositions[0][0] > runnerPositions[1][0] + gap) {
            graphics.drawImage(sprites[19], runnerPositions[0][0] + 10, 54, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(sprites[19], runnerPositions[1][0] + 86, 54, Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(sprites[side ? 23 : 13], runnerPositions[1][0], runnerPositions[1][1],
                Graphics.TOP | Graphics.LEFT);
        return false;
    }

    /**
     * The row is [20, 30, 2, -6, 0, 1]. The figure rises while dy is 0 or less, with dy growing by
     * 1 each frame; it moves seven times, ending at x 34 and y 9, and the scene ends when dy turns
     * positive. The ball's x is 77 - dx, which stays at 75 because ax is 0.
     */
    private boolean drawPass(Graphics graphics, boolean side) {
        // Move while still rising
        if (runnerPositions[0][3] <= 0) {
            runnerPositions[0][0] += runnerPositions[0][2];
            runnerPositions[0][1] += runnerPositions[0][3];
            runnerPositions[0][2] += runnerPositions[0][4];
            runnerPositions[0][3] += runnerPositions[0][5];
        }

        graphics.drawImage(sprites[side ? 16 : 26], runnerPositions[0][0], runnerPositions[0][1],
                Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(sprites[19], 77 - runnerPositions[0][2],
                runnerPositions[0][1] + 49, Graphics.TOP | Graphics.LEFT);
        return runnerPositions[0][3] > 0;
    }

    /**
     * Slides the goal banner right 15 pixels per frame from -71; it finishes after 14 frames, once
     * past 128. The sprite 3 strip is drawn at bannerX, wherever the preceding slide left it.
     */
    private boolean drawGoalBanner(Graphics graphics) {
        if (bannerSlide <= 128) {
            bannerSlide += BANNER_STEP;
        }
        graphics.drawImage(sprites[27], bannerSlide, 11, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(sprites[3], bannerX, 0, Graphics.TOP | Graphics.LEFT);
        return bannerSlide > 128;
    }

    /**
     * Same as the goal banner, but for the miss banner starting at -137, finishing after 18
     * frames.
     */
    private boolean drawMissBanner(Graphics graphics) {
        if (bannerSlide <= 128) {
            bannerSlide += BANNER_STEP;
        }
        graphics.drawImage(sprites[17], bannerSlide, 22, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(sprites[3], bannerX, 0, Graphics.TOP | Graphics.LEFT);
        return bannerSlide > 128;
    }

    /**
     * Slide scene: over 46 frames slideOffset climbs from -92 to 0 in steps of 2, and the figure
     * moves 2 pixels right with it, from x -20 to 72. During the last 11 frames the sprite 3 strip
     * slides in 10 pixels per frame, from x 168 to 58, and is drawn once it is under 128.
     */
    private boolean drawSlide(Graphics graphics) {
        if (slideOffset <= -2) {
            slidePositions[0] += 2;
            slideOffset += 2;

            if (slideOffset > -22) {
                bannerX -= 10;
            }
        }

        drawCrowd(graphics);

        graphics.setClip(slidePositions[0], slidePositions[1], 51, 69);
        graphics.drawImage(sprites[9], slidePositions[0] - slidePositions[6],
                slidePositions[1], Graphics.TOP | Graphics.LEFT);

        // Draw sprite 3 while it is still on screen.
        if (bannerX < 128) {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.drawImage(sprites[3], bannerX, 0,
                    Graphics.TOP | Graphics.LEFT);
        }

        return slideOffset > -2;
    }

    /**
     * Kick scene: the crowd is drawn unshifted, and a six-frame table moves the figure and the
     * ball; the scene ends once animFrame passes 4. The frame offset set from the variant on the
     * first call only selects the ball path: 90 sends it up and right, while 180 and 270 send it
     * up and left.
     */
    private boolean drawKick(Graphics graphics, boolean side, short variant) {
        slideOffset = 0;

        drawCrowd(graphics);

        short[][] ballPath = new short[2][9];

        // The frame offset is chosen once from the variant.
        if (0 == slidePositions[6]) {
            slidePositions[6] = (short) (variant * 90);
        }

        byte[][] playerPath = {{30, 32, 34, 36, 38, 40}, {11, 11, 11, 11, 11, 11}};

        switch (slidePositions[6]) {
            case 90:
                ballPath = new short[][]{{64, 72, 80, 88, 96, 104}, {64, 54, 44, 34, 26, 20}};
                break;
            case 180:
            case 270:
                ballPath = new short[][]{{64, 60, 56, 52, 48, 44}, {64, 50, 36, 22, 8, -6}};
                break;
        }

        // The 90-pixel clip over the image drawn 51 pixels left of the path shows image columns 51
        // to 140.
        graphics.setClip(playerPath[0][animFrame], playerPath[1][animFrame], 90, 69);
        graphics.drawImage(sprites[9], playerPath[0][animFrame] - 51,
                playerPath[1][animFrame], Graphics.TOP | Graphics.LEFT);

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(sprites[19], ballPath[0][animFrame], ballPath[1][animFrame],
                Graphics.TOP | Graphics.LEFT);

        return animFrame > 4;
    }

    /**
     * Goal or miss card, centred in the top 80 rows at (40, 16), alternating each frame between
     * plain and rotated 270 degrees; the first three frames also trigger a white flash. When it
     * finishes, the goal card adds one goal to playerSide's counter if a goal is pending and
     * clears the flag, so the goal counts once.
     */
    private boolean drawResultCard(Graphics graphics, boolean side) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int cardW = 48;
        int cardH = 47;
        if (animFrame % 2 != 0) {
            graphics.drawImage(sprites[20], (SCREEN_WIDTH - cardW) >> 1,
                    (80 - cardH) >> 1, Graphics.TOP | Graphics.LEFT);
        } else {
            directGraphics.drawImage(sprites[20], (SCREEN_WIDTH - cardW) >> 1,
                    (80 - cardH) >> 1, Graphics.TOP | Graphics.LEFT, 270);
        }

        if (animFrame < 3) {
            flashFrames = 1;
        }

        if (animFrame > 4) {
            if (side && goalPending) {
                goalCounts[(playerSide ? 0 : 1)]++;
                goalPending = false;
            }
            return true;
        }

        return false;
    }

    /**
     * Free kick: the kicker shows for the first four frames, the ball follows eight positions, and
     * the scene ends at frame 7, the last ball position.
     */
    private boolean drawFreeKick(Graphics graphics, boolean side) {
        byte[][] positions = {{20, 24, 28, 32}, {20, 20, 20, 20}};

        short[][] kickPos = {{50, 58, 66, 74, 82, 90, 98, 106}, {60, 52, 44, 38, 32, 28, 24, 22}};

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (animFrame < positions[0].length) {
            graphics.drawImage(sprites[side ? 16 : 26], positions[0][animFrame],
                    positions[1][animFrame], Graphics.TOP | Graphics.LEFT);
        }

        if (animFrame < kickPos[0].length) {
            graphics.drawImage(sprites[19], kickPos[0][animFrame], kickPos[1][animFrame],
                    Graphics.TOP | Graphics.LEFT);
        }

        return animFrame >= kickPos[0].length - 1;
    }

    /**
     * Rebound: the figure and the ball follow six-frame tables, and the scene ends at frame 5.
     */
    private boolean drawRebound(Graphics graphics, boolean side) {
        byte[][] positions = {{70, 66, 62, 58, 54, 50}, {14, 14, 14, 14, 14, 14}};

        short[][] kickPos = {{100, 90, 80, 70, 60, 56}, {20, 30, 40, 50, 60, 62}};

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(sprites[side ? 14 : 24], positions[0][animFrame], positions[1][animFrame],
                Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(sprites[19], kickPos[0][animFrame], kickPos[1][animFrame],
                Graphics.TOP | Graphics.LEFT);

        return animFrame >= kickPos[0].length - 1;
    }

    /**
     * The figure enters from x 128 at -8 per frame until its right edge is on screen (x 64, after
     * eight moves). It then creeps 2 pixels per frame until its right edge reaches 114 (x 50,
     * after seven more moves), where the scene ends.
     */
    private boolean drawSave(Graphics graphics, int variant) {
        int width = 64;
        int height = 70;

        if (keeperPosition[0] + width > SCREEN_WIDTH) {
            keeperPosition[0] += keeperPosition[2];
            keeperPosition[1] += keeperPosition[3];
        } else {
            keeperPosition[0] -= keeperPosition[0] + width > 114 ? 2 : 0;
        }

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(sprites[10], keeperPosition[0], keeperPosition[1], Graphics.TOP | Graphics.LEFT);

        return keeperPosition[0] + width <= 114;
    }

    // Prepare positions and sprites for a scene and restart its animation.
    private void setupScene(int action) {
        try {
            switch (action) {
                case 1:
                    ballPaths = new short[10][5];
                    for (int i = 0; i < ballPaths.length; i++) {
                        // Ten balls spread across the width at i * 12.8, shifted by -3 to 2
                        // pixels. They start above the screen at y -80 to -1, drift -2 to 1
                        // sideways and fall 4 to 7 pixels per frame.
                        ballPaths[i][0] =
                                (short) (i * SCREEN_WIDTH / ballPaths.length + randomInt(6) - 3);
                        ballPaths[i][1] = (short) (randomInt(80) - 80);
                        ballPaths[i][2] = (short) (randomInt(4) - 2);
                        ballPaths[i][3] = (short) (randomInt(4) + 4);
                        ballPaths[i][4] = (short) randomInt(3);
                    }
                    break;
                case 2:
                    runnerPositions[0] = new short[]{128, 16, -12, 0};
                    loadSprite(playerSide ? 11 : 21);
                    break;
                case 3:
                    runnerPositions[1] = new short[]{-47, 12, 11, 0};
                    // drawKeeperSecond receives !playerSide, so the slot chosen here is the one it
                    // draws.
                    loadSprite(playerSide ? 22 : 12);
                    break;
                case 4:
                    // Only the second figure is prepared here; row 0 must already hold the first,
                    // which keyPressed arranges by setting PLAY_RUNNER_A just before.
                    setupScene(3);
                    break;
                case 5:
                case 6:
                    runnerPositions[0] = new short[]{128, 10, -8, 0, -1, 0};
                    runnerPositions[1] = new short[]{-81, 40, 8, 0, 1, 0};
                    loadSprite(playerSide ? 15 : 25);
                    loadSprite(playerSide ? 23 : 13);
                    break;
                case 7:
                    runnerPositions[0] = new short[]{20, 30, 2, -6, 0, 1};
                    loadSprite(playerSide ? 16 : 26);
                    break;
                case 8:
                    // The start positions put the banners just left of the screen; each banner
                    // scene also needs sprite 3.
                    bannerSlide = -71;
                    loadSprite(3);
                    loadSprite(27);
                    break;
                case 9:
                    bannerSlide = -137;
                    loadSprite(3);
                    loadSprite(17);
                    break;
                case 10:
                case 11:
                case 17:
                case 18:
                    // The slide and kick scenes share the crowd shift, the figure position table
                    // with a zeroed frame offset, and the sprite 3 strip starting at x 168.
                    slideOffset = -92;
                    slidePositions = new short[]{-20, 11, 0, 0, 0, 0, 0};
                    bannerX = 168;
                    loadSprite(3);
                    loadSprite(9);
                    break;
                case 12:
                case 13:
                    loadSprite(20);
                    break;
                case 14:
                    loadSprite(playerSide ? 16 : 26);
                    break;
                case 15:
                    loadSprite(playerSide ? 14 : 24);
                    break;
                case 16:
                    loadSprite(10);
                    keeperPosition = new short[]{128, 10, -8, 0};
                    break;
            }
        } catch (Exception e) {
        }
        // Reset even if loading failed, so the next scene always starts from its first frame.
        animFrame = 0;
    }

    // Switch the background and remember it as the current one.
    private void setBackground(byte background) {
        loadBackground(background);
        currentBackground = background;
    }

    // Load the image for a background id unless it is already loaded.
    private void loadBackground(int action) {
        try {
            // Asking for the loaded id again does nothing, so repeated setBackground calls cost no
            // reload.
            if (loadedBackground != action) {
                switch (action) {
                    case 0:
                    case 2:
                    case 3:
                        backgroundImage = Image.createImage(new StringBuffer().append("").append(action).append(".png").toString());
                        break;
                    case 6:
                        // Ids 6, 7 and 51 start with a two-frame white flash. Id 6 draws only
                        // lines and keeps whatever image was loaded before.
                        flashFrames = 2;
                        break;
                    case 7:
                        flashFrames = 2;
                        backgroundImage = Image.createImage(new StringBuffer().append("").append(action).append(".png").toString());
                        break;
                    case 8:
                        backgroundImage = Image.createImage("/bg0.png");
                        break;
                    case 50:
                        backgroundImage = null;
                        break;
                    case 51:
                        backgroundImage = Image.createImage(new StringBuffer().append("").append(action).append(".png").toString());
                        // Five strips, each starting at a multiple of 20 from 0 to 140 and moving
                        // RAIN_SPEED pixels left per frame.
                        rainDrops = new short[5][2];
                        for (int drop = 0; drop < rainDrops.length; drop++) {
                            rainDrops[drop][0] = (short) (randomInt(8) * 20);
                            rainDrops[drop][1] = -RAIN_SPEED;
                        }
                        flashFrames = 2;
                        break;
                }
            }
            // Written only after a successful load; if createImage throws, the old id stays and
            // the next request tries again.
            loadedBackground = (byte) action;
        }
        catch (Exception e) {
        }
    }

    /**
     * Draws a background by id; ids without a case draw nothing.
     */
    private void drawBackground(Graphics graphics, int background) {
        switch (background) {
            case 0:
            case 8: // Menu background
                // The pitch and the menu share one layout: a green lower half, with the loaded
                // image tiled every 32 pixels along the top. On the pitch, sprite 7 blinks on odd
                // frames at rows 29 and 44.
                graphics.setColor(0x11AA55);
                graphics.fillRect(0, 64, SCREEN_WIDTH, 64);
                for (int x = 0; x < SCREEN_WIDTH; x += 32) {
                    graphics.drawImage(backgroundImage, x, 0, 20);
                    if (background == 0 && frameCounter % 2 > 0) {
                        graphics.drawImage(sprites[7], x, 29, 20);
                        graphics.drawImage(sprites[7], x, 44, 20);
                    }
                }
                break;
            case 2:
            case 3:
                graphics.setColor(0);
                // Close-ups: black below row 80, with the image at the top left.
                graphics.fillRect(0, 80, SCREEN_WIDTH, 48);
                graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 6:
                // Line drawings on black; id 7 also draws its image at x 54.
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setColor(0x00FFFFFF);
                graphics.drawLine(54, 0, 128, 12);
                graphics.drawLine(0, 5, 128, 31);
                graphics.drawLine(0, 30, 128, 54);
                graphics.drawLine(0, 56, 128, 74);
                graphics.drawLine(27, 0, 10, 80);
                graphics.drawLine(57, 0, 33, 80);
                graphics.drawLine(82, 0, 58, 80);
                graphics.drawLine(105, 0, 74, 80);
                graphics.drawLine(123, 0, 92, 80);
                graphics.drawLine(128, 31, 107, 80);
                break;
            case 7:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setColor(0x00FFFFFF);
                graphics.drawLine(13, 0, 1, 73);
                graphics.drawLine(38, 0, 26, 73);
                graphics.drawLine(20, 0, 53, 10);
                graphics.drawLine(0, 19, 53, 38);
                graphics.drawLine(0, 48, 53, 68);
                graphics.drawImage(backgroundImage, 54, 0, 20);
                break;
            case 50: // White background
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                break;
            case 51: // Scrolling strips
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                for (int drop = 0; drop < rainDrops.length; drop++) {
                    // Worked example: a strip at x 20 moves to -10, wraps to 118, and is drawn at
                    // both -10 and 118, so two copies always cover the screen width.
                    rainDrops[drop][0] += rainDrops[drop][1];
                    if (rainDrops[drop][0] < 0) {
                        rainDrops[drop][0] += 128;
                    }
                    graphics.drawImage(backgroundImage, rainDrops[drop][0] - SCREEN_WIDTH,
                            drop << 4, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(backgroundImage, rainDrops[drop][0],
                            drop << 4, Graphics.TOP | Graphics.LEFT);
                }
                break;
        }
    }

    /**
     * Three options 16 pixels apart on the banner panel; the highlighted option gets a black box
     * behind its white text.
     */
    private void drawChoices(Graphics graphics) {
        if (choiceVisible) {
            drawBanner(graphics);

            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

            for (int choice = 0; choice < 3; choice++) {
                if (choiceIndex == choice) {
                    graphics.setColor(0);
                    graphics.fillRect(33, 14 + choice * 16, 77, 17);
                }
                graphics.setColor(0x00FFFFFF);
                graphics.drawString(commentary[choiceTexts[choice]], 34, 16 +
                        choice * 16, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Builds a 98 by 64 panel from sprite 8 out of three column strips, 43, 25 and 30 pixels wide.
     * The second and third are drawn 18 pixels to the left, so they reuse image columns 18 to 42
     * and 18 to 47. The lower half repeats the top, flipped vertically.
     */
    private void drawBanner(Graphics graphics) {
        int x = 15;
        int y = 8;

        graphics.setClip(x, y, 43, 32);
        graphics.drawImage(sprites[8], x, y, 20);
        graphics.setClip(x + 43, y, 25, 32);
        graphics.drawImage(sprites[8], x + 43 - 18, y, 20);
        graphics.setClip(x + 43 + 25, y, 30, 32);
        graphics.drawImage(sprites[8], x + 43 + 25 - 18, y, 20);

        // Lower half is the same image flipped
        graphics.setClip(x, y + 32, 43, 32);
        graphics.clipRect(x, y + 32, 43, 32);
        directGraphics.drawImage(sprites[8], x, y + 32, 20, DirectGraphics.FLIP_VERTICAL);
        graphics.setClip(x + 43, y + 32, 25, 32);
        graphics.clipRect(x + 43, y + 32, 25, 32);
        directGraphics.drawImage(sprites[8], x + 43 - 18, y + 32, 20, DirectGraphics.FLIP_VERTICAL);
        graphics.setClip(x + 43 + 25, y + 32, 30, 32);
        graphics.clipRect(x + 43 + 25, y + 32, 30, 32);
        directGraphics.drawImage(sprites[8], x + 43 + 25 - 18, y + 32, 20, DirectGraphics.FLIP_VERTICAL);
    }

    /**
     * Panels first, then the text, then portraits and labels on top.
     */
    private void drawHud(Graphics graphics) {
        drawPanels(graphics);
        drawOverlayMessage(graphics);
        drawOverlay(graphics);
    }

    // Draws the background panels for the current sub-state.
    private void drawPanels(Graphics graphics) {
        // The portrait layout, for eventType above 1, draws the ground and one panel at (48, 83).
        // Otherwise the clock layout draws the clock panel, a text panel at (48, 69) when text is
        // shown, the clock and the stamina bar.
        switch (subState) {
            case 0:
                if (eventType > 1) {
                    drawGround(graphics);
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    drawPanel(graphics, 48, 83);
                } else {
                    drawClockPanel(graphics);
                    if (showText) {
                        drawPanel(graphics, 48, 69);
                    }
                    drawClock(graphics);
                    drawStamina(graphics);
                }
                break;
            case 1:
                drawGround(graphics);
                break;
            case 2:
                // During the shot, the ground is drawn only under the scrolling-strip background
                // of the cutscenes.
                if (currentBackground == BG_SCROLL) {
                    drawGround(graphics);
                }
                break;
            case 3:
                if (showText) {
                    drawClockPanel(graphics);
                    drawPanel(graphics, 48, 69);
                    drawClock(graphics);
                }
                break;
        }
    }

    // Fill the lower part of the screen.
    private void drawGround(Graphics graphics) {
        // A dark band over rows 80 to 127.
        int top = 80;
        graphics.setClip(0, top, SCREEN_WIDTH, SCREEN_HEIGHT - top);
        graphics.setColor(0x000237);
        graphics.fillRect(0, top, SCREEN_WIDTH, SCREEN_HEIGHT - top);
    }

    // Draws the wrapped text for the current sub-state.
    private void drawOverlayMessage(Graphics graphics) {
        // The text box is 74 by 32 pixels, which drawWrappedText turns into 6 cells by 2 lines per
        // page; in the portrait layout the box sits slightly lower and further right.
        if (showText) {
            switch (subState) {
                case 0:
                    if (eventType > 1) {
                        drawWrappedText(graphics, commentary[textIndex], 52, 87, 74, 32, 0x00FFFFFF);
                    } else {
                        drawWrappedText(graphics, commentary[textIndex], 51, 72, 74, 32, 0x00FFFFFF);
                    }
                    break;
                case 3:
                    // The result page shows the reason text instead of commentary.
                    drawWrappedText(graphics, resultTexts[resultReason], 51, 72, 74, 32, 0x00FFFFFF);
                    break;
            }
        }
    }

    // Draws the speaker portraits and labels.
    private void drawOverlay(Graphics graphics) {
        switch (subState) {
            case 0:
                if (eventType > 1) {
                    int left = 8;
                    int top = 81;
                    int cellW = 32;
                    graphics.setClip(left, top, cellW, 32);
                    graphics.drawImage(sprites[18], left - cellW * (eventType - 2), top,
                            20);
                    String[] names = {"", "", "", "",
                            ""};
                    String[] backgroundNames = {"", "",
                            ""};
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    int labelW = backgroundNames[currentBackground - 2].length() * 12 + 4;
                    graphics.setColor(0);
                    graphics.fillRect(126 - labelW, 4, labelW + 1, 9);
                    graphics.setColor(0x00FFFFFF);
                    graphics.drawString(names[eventType - 2], left + (cellW >> 1), top +
                            32 + 1, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString(backgroundNames[currentBackground - 2], 124, 2, Graphics.TOP | Graphics.RIGHT);
                } else {
                    if (showText) {
                        graphics.setClip(40, 99, 33, 29);
                        graphics.drawImage(sprites[4], 40, SCREEN_HEIGHT,
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                break;
            case 3:
                if (showText) {
                    graphics.setClip(40, 99, 33, 29);
                    graphics.drawImage(sprites[4], 40, 99, Graphics.TOP | Graphics.LEFT);
                }
                break;
        }
    }

    // Text drawing handles multi-page layout.
    private void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int height,
                                 int color) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        int[] pageStarts = new int[10];
        int pos = 0;
        int lineNo = 0;
        int charsPerLine = width / TEXT_LINE_STEP;
        int linesPerPage = height / 16;
        int pagesFound = 0;

        // First pass: find where each page starts
        while (pos < text.length()) {
            int punct = 0;
            int take = charsPerLine;
            if (pos + take + 1 < text.length()) {
                char charAt = text.charAt(pos + take);
                if (charAt == '，' || charAt == '。' || charAt == '！' || charAt == '？') {
                    punct = 1;
                }
            } else {
                take = text.length() - pos;
            }
            if (lineNo >= linesPerPage * pagesFound) {
                pageStarts[pagesFound] = pos;
                pagesFound++;
            }
            pos += take + punct;
            lineNo++;
        }
        pageCount =
                (byte) (lineNo / linesPerPage - (lineNo % linesPerPage == 0 ? 1 : 0));

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int start = pageStarts[pageIndex];
        int row = 0;
        graphics.setColor(color);
        while (start < text.length() && row < linesPerPage) {
            int lineEnd = 0;
            int lineLen = charsPerLine;
            if (start + lineLen + 1 <= text.length()) {
                char charAt = text.charAt(start + lineLen);
                if (charAt == '，' || charAt == '。' || charAt == '！' || charAt == '？') {
                    lineEnd = 1;
                }
            } else {
                lineLen = text.length() - start;
            }
            int done = 0;
            int run = 1;
            // '&' ends the line early; ASCII characters are drawn one cell each
            while (done + run <= lineLen + lineEnd) {
                char charAt = text.charAt(start + run + done - 1);
                if (charAt == '&') {
                    lineLen = done + run;
                    break;
                } else if (charAt < 128) {
                    graphics.drawSubstring(text, start + done, run, x + done * TEXT_LINE_STEP,
                            y + row * 15, 20);
                    done += run;
                    run = 1;
                } else {
                    run++;
                }
            }
            if (done != 0 || run != 1) {
                if (done != lineLen + lineEnd) {
                    graphics.drawSubstring(text, start + done, run == 1 ? 2 : run - 1,
                            x + done * TEXT_LINE_STEP, y + row * 15, 20);
                }
            }
            start += lineLen + lineEnd;
            row++;
        }
    }

    // If the action button was pressed, advance the pageIndex.
    private void tryAdvance(boolean auto, boolean requireReady) {
        if (actionRequested) {
            // Go to the next page.
            pageIndex++;
            // If there are no more pages, close the speech box.
            if (pageIndex > pageCount) {
                showText = false;
                if (auto) {
                    if (!requireReady || actionDone) {
                        pageIndex = 0;
                        nextPlay();
                    }
                } else if (!requireReady || actionDone) {
                    pageIndex = 0;
                    phaseIndex++;
                    advanceTurn();
                }
            }
        }
    }

    // Once the scene has finished, advance the phaseIndex or the play.
    private void advancePlay(boolean auto) {
        if (actionDone) {
            if (auto) {
                nextPlay();
            } else {
                phaseIndex++;
                advanceTurn();
            }
        }
    }

    // Check the end conditions and move to the next play.
    private void nextPlay() {
        if (playerStats[3] < 1) {
            startResult(0);
            stopSounds();
        } else if (playIndex > playSchedule[0].length - 2) {
            if (teamIndex > 6) {
                enterMode(MENU_MAIN);
            } else {
                menuCursor = 0;
                showText = false;
                sceneVisible = false;
                choiceVisible = false;
                setBackground(BG_CLOSE_A);
                subState = STATE_TRAINING;
                playSound(SOUND_MENU, -1, false);
            }
        } else if (playIndex > secondHalfEnd - 1 &&
                goalCounts[0] - goalCounts[1] < passThresholds[teamIndex]) {
            startResult(goalCounts[0] < goalCounts[1] ? 1 : 2);
            stopSounds();
        } else {
            phaseIndex = 0;
            playIndex++;
            if (playSchedule[0][playIndex] == 1) {
                playSchedule[1][playIndex] = adjustChance(playSchedule[1][playIndex]);
            }
            advanceTurn();
        }
    }

    // If the action button was pressed, choiceIndex commits.
    private void commitChoice() {
        if (actionRequested) {
            // For the marked choice list the first two options add a bonus scene.
            if (penaltyReady) {
                bonusAction = choiceIndex < 2 ? (byte) (choiceIndex + 8) : (byte) 0;
                penaltyReady = false;
            }
            // Remember your choice choiceIndex
            selectedChoice = choiceIndex;
            phaseIndex++;
            advanceTurn();
        }
    }

    private void buildDifficulty() {
        byte[] base = {60, 70, 80, 90, 100, 110, 115, 120};
        for (int i = 0; i < maxStats.length; i++) {
            maxStats[i] = i < 3 ? base[teamIndex] : (byte) 100;
        }
    }

    // Sets playType, prepares that scene and starts playing it.
    private void setScene(byte scene) {
        playType = scene;
        setupScene(playType);
        sceneVisible = true;
    }

    private void startResult(int reason) {
        pageIndex = 0;
        showText = true;
        sceneVisible = false;
        choiceVisible = false;
        setBackground(BG_MENU);
        resultReason = (byte) reason;
        subState = STATE_RESULT;
        loadSprite(2);
    }

    // Draws the panels behind the clock and the score.
    private void drawClockPanel(Graphics graphics) {
        drawGround(graphics);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0xF2ED80);
        graphics.fillRoundRect(0, 64, 48, 28, 8, 8);
        graphics.fillRoundRect(0, 96, 48, 32, 8, 8);
        graphics.setColor(0x00000000);
        graphics.fillRoundRect(1, 65, 46, 26, 8, 8);
        graphics.fillRoundRect(1, 97, 46, 30, 8, 8);
    }

    // Draw the clock and score during a match phase.
    private void drawClock(Graphics graphics) {
        int minutes = 0;

        graphics.setColor(0x00FFFFFF);
        graphics.drawString("", 24, 99, Graphics.TOP | Graphics.HCENTER);

        // First half
        if (playIndex <= firstHalfEnd) {
            graphics.drawString("", 24, 66, Graphics.TOP | Graphics.HCENTER);
            minutes = Math.max(0, Math.min(2700, 2700 / (firstHalfEnd - 1 - firstHalfStart) *
                    (playIndex - firstHalfStart)));
        }
        // Second half
        else if (playIndex >= secondHalfStart && playIndex <= secondHalfEnd) {
            graphics.drawString("", 24, 66, Graphics.TOP | Graphics.HCENTER);
            minutes = Math.max(2700,
                    Math.min(5400, 2700 + 2700 / (secondHalfEnd - 1 - secondHalfStart) * (playIndex -
                            secondHalfStart)));
        }

        graphics.setColor(0xEFF468);
        if (minutes % 60 < 10) {
            graphics.drawString(new StringBuffer().append(minutes / 60).append(":0").append(minutes % 60)
                    .toString(), 37, 79, Graphics.TOP | Graphics.RIGHT);
        } else {
            graphics.drawString(new StringBuffer().append(minutes / 60).append(":").append(minutes % 60)
                    .toString(), 37, 79, Graphics.TOP | Graphics.RIGHT);
        }

        graphics.drawString(new StringBuffer().append(goalCounts[0]).append(" : ").append(goalCounts[1])
                .toString(), 24, 115, Graphics.TOP | Graphics.HCENTER);
    }

    private void startNewGame() {
        teamIndex = 0;
        playerStats = new byte[]{30, 30, 50, 100, 50, 30, 50};
        resetState();
        buildSchedule();
        buildDifficulty();
        if (playSchedule[0][playIndex] == 1) {
            playSchedule[1][playIndex] = adjustChance(playSchedule[1][playIndex]);
        }
        advanceTurn();
        subState = STATE_MATCH;
        screen = SCREEN_GAME;
        playSound(SOUND_MATCH, -1, false);
    }

    private void loadGame() {
        try {
            recordStore = RecordStore.openRecordStore("worldcup", false);
            byte[] record = recordStore.getRecord(1);

            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(stream);

            teamIndex = input.readByte();
            for (int index = 0; index < playerStats.length; index++) {
                playerStats[index] = input.readByte();
            }

            stream.close();

            input.close();
            recordStore.closeRecordStore();
            resetState();
            buildDifficulty();
            setBackground(BG_CLOSE_A);
            menuCursor = 0;
            subState = STATE_TRAINING;
            screen = SCREEN_GAME;
            playSound(SOUND_MENU, -1, false);
        } catch (Exception e) {
            startNewGame();
        }
    }

    private void saveGame() {
        try {
            ensureRecordStore();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);

            output.writeByte(teamIndex);
            for (int index = 0; index < playerStats.length; index++) {
                output.writeByte(playerStats[index]);
            }

            byte[] bytes = stream.toByteArray();
            stream.close();
            output.close();

            recordStore = RecordStore.openRecordStore("worldcup", false);
            recordStore.setRecord(1, bytes, 0, bytes.length);
            recordStore.closeRecordStore();

            messageTimer = 6;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception notOpen) {
            }
        }
    }

    private void ensureRecordStore() throws Exception {
        try {
            recordStore = RecordStore.openRecordStore("worldcup", false);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            recordStore = RecordStore.openRecordStore("worldcup", true);

            byte[] blank = new byte[200];

            for (int index = 0; index < blank.length; index++) {
                blank[index] = 0;
            }

            recordStore.addRecord(blank, 0, 200);
            recordStore.addRecord(blank, 0, 200);
            recordStore.closeRecordStore();
        }
    }

    private void playSound(int soundIndex, int loops, boolean force) {
        int loopCount = Math.max(0, loops);

        try {
            for (int index = 0; index < sounds.length; index++) {
                if (index != soundIndex) {
                    sounds[index].stop();
                }
            }

            if (soundEnabled) {
                if (force || Sound.SOUND_STOPPED == sounds[soundIndex].getState()) {
                    sounds[soundIndex].play(loopCount);
                }
            } else {
                sounds[soundIndex].stop();
            }
        } catch (Exception e) {
        }
    }

    private void stopSounds() {
        if (sounds != null) {
            try {
                for (int index = 0; index < sounds.length; index++) {
                    if (sounds[index].getState() == Sound.SOUND_PLAYING) {
                        sounds[index].stop();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private void initSounds() {
        byte[][] soundData = {{}, {}};

        sounds = new Sound[2];

        for (int index = 0; index < sounds.length; index++) {
            sounds[index] = new Sound(soundData[index], 1);
            sounds[index].setGain(199);
        }
    }

    private void resumeMusic() {
        if (subState == STATE_MATCH) {
            playSound(SOUND_MATCH, -1, false);
        } else if (subState == STATE_TRAINING || subState == STATE_SHOT) {
            playSound(SOUND_MENU, -1, false);
        }
    }

    // Draws the scrolling text screen with its frame and scroll bar.
    private void drawCredits(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0x00FFFFFF);
        graphics.drawRect(1, 1, 125, 125);
        graphics.drawLine(1, 16, 125, 16);

        graphics.drawRect(4, 19, 112, 103);

        graphics.drawRect(119, 19, 4, 103);
        graphics.drawRect(119, 24, 4, 93);

        graphics.drawString("", 64, 3, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("", 64, 4, Graphics.TOP | Graphics.HCENTER);
        graphics.fillRect(120, 24 + creditsScroll / 7, 3, 33);

        graphics.setClip(5, 20, 111, 102);
        for (int line = 0; line < creditText.length; line++) {
            graphics.drawString(creditText[line], 6, 22 +
                    line * MENU_ROW_STEP - creditsScroll, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Allows the credits list to scroll depending on the button that was pressed.
    private void scrollCredits(int keyCode) {
        if ((-2 != keyCode && 56 != keyCode) ||
                creditsScroll >= (creditText.length - 7) * MENU_ROW_STEP) {
            if ((-1 != keyCode && 50 != keyCode) || creditsScroll <= 10) {
                if (-7 == keyCode) {
                    enterMode(creditsReturnMode);
                }
            } else {
                creditsScroll -= MENU_ROW_STEP;
            }
        } else {
            creditsScroll += MENU_ROW_STEP;
        }
    }

    // Set the starting stats for the current team.
    private void initStats() {
        byte[] staminaByTeam = {100, 30, 30, 35, 45, 35, 45, 45};
        byte[] statFourByTeam = {50, 50, 50, 50, 50, 50, 50, 50};
        byte[] statFiveByTeam = {30, 40, 50, 55, 60, 65, 70, 75};
        playerStats[2] = 50;
        playerStats[3] = staminaByTeam[teamIndex];
        playerStats[4] = statFourByTeam[teamIndex];
        playerStats[5] = statFiveByTeam[teamIndex];
        playerStats[6] = 50;
    }

    private void drawStamina(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0x00FFFFFF);
        graphics.drawString("", 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0x4EEB42);
        graphics.fillRoundRect(36, 6, playerStats[3] / 2, 3, 2, 2);
        graphics.setColor(0xE4DC04);
        graphics.drawRoundRect(36, 5, (maxStats[3] + 2) / 2, 4, 4, 4);
    }

    // Plot the background box
    private void drawPanel(Graphics graphics, int x, int y) {
        graphics.setColor(0xF2ED80);
        graphics.fillRoundRect(x, y, 80, 45, 4, 4);
        graphics.setColor(0x22F);
        graphics.fillRoundRect(x + 1, y + 1, 78, 43, 4, 4);
    }

    // Draw sprite 5 in strips shifted by slideOffset.
    private void drawCrowd(Graphics graphics) {
        int top = 80;
        for (int x = 0; x < 99; x += 11) {
            graphics.setClip(slideOffset + x, 0, 11, top);
            graphics.drawImage(sprites[5], slideOffset + x, 0, Graphics.TOP |
                    Graphics.LEFT);
        }
        graphics.setClip(slideOffset + 99, 0, 46, top);
        graphics.drawImage(sprites[5], slideOffset + 99, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Load /<index>.png into its sprite slot unless it is already loaded.
    private void loadSprite(int index) {
        try {
            if (sprites[index] == null) {
                sprites[index] =
                        Image.createImage(new StringBuffer().append("/").append(index).append(".png")
                                .toString());
            }
        } catch (Exception e) {
        }
    }
}
