/*
 * Runs a side-scrolling shooter on a full-screen canvas as a state machine keyed by screenState. A
 * thread started in the constructor ticks every frameDelay milliseconds, calling updateGame, then
 * handleInput, then requesting a repaint. keyPressed and keyReleased only set flags and a key
 * bitmask, which handleInput consumes on the next tick. paint draws the current state but also
 * advances some of it, such as falling wrecks, clouds and the transform timers, so those move once
 * per paint rather than once per tick. Fixed slot arrays, mostly static, hold 30 player bullets,
 * 30 enemies with their item drops, and 100 enemy shots.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable, CommandListener {
    /**
     * Screen state ids compared against screenState in paint, updateGame, handleInput and
     * updateSoftKeyLabels. setScreen adds per-state setup on entry, such as the gameplay tick
     * length and the help page reset.
     */
    private static final int GAME_STATE_LOADING = 0;
    private static final int GAME_STATE_TITLE = 2;
    private static final int GAME_STATE_ABOUT = 5;
    private static final int GAME_STATE_INTRO = 6;
    private static final int GAME_STATE_STAGE_LOADING = 7;
    private static final int GAME_STATE_GAMEPLAY = 8;
    private static final int GAME_STATE_ALL_CLEAR = 9;
    private static final int GAME_STATE_HELP = 10;
    private static final int GAME_STATE_GAME_OVER = 13;
    private static final int GAME_STATE_VICTORY = 15;
    private static final int GAME_STATE_CONFIRM = 19;

    /**
     * Payment client used by the confirm screen. It is fetched when select is pressed there and
     * set back to null when the message is not reported sent.
     */
    public PaymentClient payment;
    /**
     * Cleared each time the title menu opens the confirm screen, then set from payment.isSent(). A
     * new game starts only when it is true.
     */
    public boolean paid = false;
    /**
     * True only while sendMessage runs on the game thread. keyPressed returns at once while it is
     * set, so no key flags change during that call.
     */
    public boolean paying = false;
    /**
     * Set when a kind 10 enemy loses its last hit point. The next gameplay tick sees it and
     * switches to the all clear screen; resetRound clears it.
     */
    public boolean allDone;
    /**
     * Cleared at the start of every gameplay tick and set when any bullet overlaps a kind 10
     * enemy, so it reports hits from the current tick only.
     */
    public boolean bossHit = false;
    /**
     * One flag each for form levels 1 to 3. The first gameplay paint at a new level sets its flag
     * and forces transformTimer to 200, so the transform becomes ready without the usual wait.
     * Respawn and resetRound clear all three.
     */
    public boolean[] levelReached = new boolean[3];
    /**
     * Flipped on every gameplay paint while the transform is ready, so the ready hint shows on
     * every other frame.
     */
    public boolean transformHintBlink;
    /**
     * Counts gameplay paints while the player has a form level, is neither transformed nor ready,
     * and has an energy count of 0 or 10. Reaching 200 makes the transform ready (powerState 2);
     * any other gameplay paint resets it to 0.
     */
    public int transformTimer;
    /**
     * Counts gameplay paints while powerState is 1. energyBars is read off it, and at 140 the
     * transform ends.
     */
    public int powerTimer = 0;
    /**
     * Transform state: 0 idle, 2 ready, 1 active. Key 0 moves 2 to 1, and powerTimer reaching 140
     * moves 1 back to 0. While it is 1, the player fires extra or different volleys and uses a
     * form image; at form level 3 the player also ignores collisions.
     */
    public int powerState;
    /**
     * Recomputed from score on every gameplay paint: 1000 gives 1, 3000 gives 2 and 6000 gives 3.
     * Respawn and resetRound zero the score, so it falls back to 0 then as well.
     */
    public int formLevel;
    /**
     * Remaining transform energy, 10 whenever the player is not transformed. During a transform it
     * drops by one per 14 paints: 10 for powerTimer 0 to 13, 9 for 14 to 27, and so on down to 1
     * for 126 to 139.
     */
    public int energyBars;
    /**
     * Chooses the transform hint under the field: 0 when there is no form level or the player is
     * idle, 1 while the transform is active, 2 while it is ready.
     */
    public int transformStatus;
    /**
     * Pickup images indexed by dropType minus 1, so drop types 1 to 9 each use one image.
     */
    public Image[] itemImages = new Image[9];
    /**
     * Per-slot paint counter for items; it wraps to 0 once it reaches 6.
     */
    public int[] itemFrames = new int[30];
    public int[] itemBlinkTicks = new int[30];
    /**
     * Set for an enemy slot when a bullet destroys that enemy.
     */
    public boolean[] itemTaken = new boolean[30];
    /**
     * Points awarded for the kill in this slot, copied from objectScore at the moment of
     * destruction. deathX and deathY keep where the enemy died.
     */
    public int[] hitScore = new int[30];
    public int[] deathX = new int[30];
    public int[] deathY = new int[30];
    /**
     * Per-slot paint counter for a floating score. The entry is cleared when the counter reaches
     * 12.
     */
    public int[] scoreFloatTimer = new int[30];
    /**
     * Set when a pickup pays points. floatScore, floatX and floatY record the amount and the
     * item's position, using the item's slot index.
     */
    public boolean[] scoreFloating = new boolean[30];
    public int[] floatScore = new int[30];
    public int[] floatX = new int[30];
    public int[] floatY = new int[30];
    /**
     * Animation counter per cloud type. All clouds of one type share the counter, and it advances
     * once for each cloud drawn. Types 0 and 1 are held by three of the ten clouds each, so they
     * step three times per paint; types 2 and 3 step twice.
     */
    public int[] cloudFrameCounters = new int[4];
    /**
     * Stage backgrounds indexed by stage minus 1. Stage loading fills slots 0 to 2 and frees the
     * previous stage's image.
     */
    public Image[] backgrounds = new Image[6];
    /**
     * Paint counter for each player image; each one wraps to 0 once it reaches 4.
     */
    public int[] playerFrameCounters = new int[4];
    /**
     * True while an item dropped by a destroyed enemy is in play. updateGame moves it and paint
     * draws it until it is picked up or leaves the screen.
     */
    public boolean[] dropActive = new boolean[30];
    /**
     * Item type for each enemy slot, set at spawn and kept after the kill. spawnObject treats any
     * nonzero value as a busy slot. A slot is reused only after its item is picked up, leaves the
     * screen, or is cleared together with the enemy.
     */
    public int[] dropType = new int[30];
    /**
     * Player y, recorded on each tick while the player is down.
     */
    public int prevPlayerY;
    /**
     * Grows by 6 on each paint while a combo runs.
     */
    public int shakeOffset;
    public Image[] bombImages = new Image[3];
    /**
     * Strip of ten digit glyphs side by side. drawScore uses a tenth of its width as one digit
     * cell.
     */
    public Image scoreDigits;
    /**
     * Ten clouds. Cloud i gets type i & 3 each time it respawns, and its speed also comes from i
     * (see updateClouds).
     */
    public int[] cloudType = new int[10];
    public int[] cloudX = new int[10];
    public int[] cloudY = new int[10];
    /**
     * Cloud frames, used in stage 1 only. Stage loading for stage 2 sets them back to null.
     */
    public Image[] cloudImages = new Image[4];
    public int[] stageStep = new int[5];
    public boolean bombFlag;
    /**
     * Item position, which starts at the destroyed enemy's position.
     */
    public int[] dropX = new int[30];
    public int[] dropY = new int[30];
    public int[] bonusCounters = new int[30];
    public boolean stageFlag;
    public boolean[] unusedHitFlags = new boolean[30];
    public boolean[] unusedEnabledFlags = new boolean[30];
    /**
     * Movement phase 0 to 3 for even item types. It goes back to 0 when the item is picked up or
     * leaves the screen.
     */
    public int[] dropPhase = new int[30];
    public int[] unusedPhaseTimers = new int[30];
    public int[] unusedTrailOffsets = new int[30];
    public int spareCount = 0;
    public int[] spawnTimers = new int[30];
    /**
     * Player images: 0 for the normal form, 1 to 3 for the active transform at the score bands
     * starting at 1000, 3000 and 6000.
     */
    public Image[] playerImages = new Image[4];
    public int comboFrames = 0;
    public int ticks = 0;
    public int frameCount = 0;
    /**
     * Menu label strip, read through a 53 x 13 clip window. releaseMenuImages drops it and the
     * next title paint reloads it.
     */
    public Image fontImage;
    public Image[] menuImages = new Image[2];
    /**
     * Holds both menu arrows side by side. paint shows its first 8 pixels left of the label and
     * its next 8 pixels to the right.
     */
    public Image arrowImage;
    /**
     * Stops the gameplay update and makes paint draw only the pause band. showNotify and
     * hideNotify set it during gameplay, back toggles it, and select clears it when opening the
     * in-game menu.
     */
    public boolean paused = false;
    /**
     * Flipped on every title paint, so the arrows show on every other paint.
     */
    public boolean blinkToggle;
    /**
     * Incremented once per tick by run, and raised to 20 or 40 by keyPressed during the intro; it
     * is never lowered. It times the intro logos and also serves as the gameplay background scroll
     * offset.
     */
    private int introTimer = 0;
    /**
     * Intro images. The two logos are freed when the intro ends. The bar image, which also sizes
     * the loading bar, is freed when the title appears or by releaseMenuImages.
     */
    private Image netLogo;
    private Image spLogo;
    private Image loadingBarImage;
    private Font titleFont;
    /**
     * True when the title menu was opened from gameplay. That menu has five entries, with entry 0
     * resuming play; the main menu has four. Left and right wrap over the matching count.
     */
    public boolean menuOpen;
    public boolean settingsFlag = false;
    public boolean enabledFlag = true;
    public int sessionScore = 0;
    /**
     * Set when the player goes down with no lives left; paint then stops drawing the falling
     * player.
     */
    public boolean outOfLives = false;
    /**
     * Must be true for paint to draw the falling player; respawn and startNewGame set it.
     */
    public boolean spawnEnabled = true;
    /**
     * Per-slot paint counters for enemy kinds 1 to 9, one array per kind. Each counter wraps after
     * a few paints.
     */
    public int[] anim1Ticks = new int[30];
    public int[] anim2Ticks = new int[30];
    public int[] anim3Ticks = new int[30];
    public int[] anim4Ticks = new int[30];
    public int[] anim5Ticks = new int[30];
    public int[] anim6Ticks = new int[30];
    public int[] anim7Ticks = new int[30];
    public int[] anim8Ticks = new int[30];
    public int[] anim9Ticks = new int[30];
    public int[] anim10Ticks = new int[30];
    public byte startMode = 1;
    public byte comboTicks = 0;
    /**
     * The combo block in paint runs only while this is true and comboTicks is nonzero.
     */
    public boolean comboActive = false;
    public boolean restartPending;
    public int[] hitCounts = new int[30];
    /**
     * Current weapon: 1, 2 and 3 are base weapons, 11, 12 and 13 their upgrades. Item 4 belongs to
     * weapon 1, item 6 to weapon 2 and item 3 to weapon 3. Weapons 2 and 12 add 1 damage per hit,
     * and weapons 3 and 13 add 2.
     */
    public int weaponType;
    /**
     * Movement phase of each enemy slot, reset to 0 at spawn. Each kind reads it its own way in
     * updateGame.
     */
    public int[] pathPhase = new int[30];
    public static int phaseIndex = 1;
    public boolean spareFlag = false;
    public MainMidlet midlet;
    public Display display;
    /**
     * Runs run(); it is started from the constructor.
     */
    public Thread gameThread;
    public Random random;
    public int screenWidth;
    public int screenHeight;
    /**
     * Height of the default font, used to place the soft key labels and the help lines.
     */
    public final int fontHeight = Font.getDefaultFont().getHeight();
    /**
     * Half the screen width, fixed in the constructor.
     */
    public final int centerX;
    public static final int[] cosTable = {10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8,
            -7, -6, -3, -2, 0, 2, 3, 6, 7, 8, 9, 10, 10, 10, 9, 8, 7, 6, 3, 2};
    public static final int[] sinTable = {0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8, -7, -6, -3, -2, 0, 2, 3,
            6, 7, 8, 9, 10, 10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10};
    public static final int[] hitBoxWidths = {50, 30};
    public static final int[] hitBoxHeights = {30, 50};
    public static final int[] pointsTable = {862, 733, 511, 430, 999, 543, 484, 447, 483, 443};
    public static final int[] stageTimes = {579, 455, 711, 586, 707, 585, 701, 541, 410, 370, 416, 357};
    public static final int[] stageLimits = {269, 250, 248, 315, 313, 296, 298, 313, 315, 330, 330, 283, 285, 325,
            340};
    /**
     * Current screen state; play starts at the intro logos.
     */
    public static int screenState = GAME_STATE_INTRO;
    /**
     * Milliseconds between ticks in run. setScreen resets it to 100, and sets 150 for gameplay
     * when soundFlags[1] is false.
     */
    public static int frameDelay = 100;
    /**
     * Ticks spent in the current state, zeroed by setScreen. The loading states use it to pace
     * resource loading and to fill their bars.
     */
    public static int stateTicks = 0;
    /**
     * Bits for the keys currently held, set in keyPressed and cleared in keyReleased. Gameplay
     * movement reads these bits every tick.
     */
    public static int keyMask = 0;
    /**
     * Last value returned by getGameAction. If that call throws, the previous value stays.
     */
    public static int gameAction = 0;
    /**
     * One-shot flags that handleInput clears after acting on them. Select and back are cleared
     * only there. The flags for keys 2, 4, 5, 6 and 8 and for the left, right and fire actions are
     * also cleared on release, so a press and release within one tick can leave nothing for
     * handleInput.
     */
    public static boolean selectPressed = false;
    public static boolean backPressed = false;
    public static boolean firePressed = false;
    public static boolean upPressed = false;
    public static boolean downPressed = false;
    public static boolean leftPressed = false;
    public static boolean rightPressed = false;
    public static int introTicks = 0;
    public static int waitTicks = 0;
    public static int victoryTicks = 0;
    /**
     * Selected menu entry, reset to 0 by setScreen. Left and right move it on the title screen.
     * During gameplay a held left key also moves it every tick, which the reset hides when the
     * menu opens.
     */
    public static int menuIndex = 0;
    public static int pendingChoice = 0;
    public static String[] spareLabels = null;
    public static String[] menuLabels = null;
    public InputStream resourceStream;
    /**
     * Soft key texts drawn at the bottom after every paint; updateSoftKeyLabels sets them from
     * screenState.
     */
    public static String leftLabel = "";
    public static String rightLabel = "";
    public static int loadStep = 0;
    /**
     * Title picture, loaded lazily by the title paint or when the in-game menu opens.
     */
    public static Image titleImage;
    /**
     * Loaded in the loading state: ten enemy kinds, player bullet kinds 0 to 3 and enemy shot
     * kinds 0 to 4.
     */
    public Image[] enemyImages = new Image[10];
    public Image[] bulletImages = new Image[23];
    public Image[] enemyShotImages = new Image[5];
    /**
     * True while the player is alive. A collision clears it; the player then falls, and 29 ticks
     * later updateGame either respawns the player or ends the game.
     */
    public static boolean playing = true;
    /**
     * Ticks spent down; when it passes 28 the player respawns or the game ends.
     */
    public static int roundTimer = 0;
    /**
     * Player top-left corner. While the player is alive, handleInput keeps x in 0 to screenWidth -
     * 25 and y in 0 to screenHeight - 21. While the player falls, y may reach screenHeight.
     */
    public static int playerX;
    public static int playerY;
    /**
     * Player speed along each axis, kept between presses; see movePlayerX.
     */
    public static int playerVelX;
    public static int playerVelY;
    /**
     * Volleys are fired only while this is 0; resetRound sets it to 0.
     */
    public static int bombCooldown;
    public static int spareTimer;
    /**
     * Ticks of invulnerability left, 30 after a respawn. Collisions are skipped while it is above
     * 0, and paint draws the player only on even values, so the player blinks.
     */
    public static int invulnTicks = 0;
    public static int cooldownTicks = 0;
    /**
     * Ticks until the next volley.
     */
    public static int fireTicks;
    public static int bonusTimer;
    /**
     * Thirty player bullet slots. bulletLive marks the busy ones, and bulletKind 0 to 3 picks the
     * image.
     */
    public static boolean[] bulletLive = new boolean[30];
    public static int[] bulletKind = new int[30];
    public static int[] bulletX = new int[30];
    public static int[] bulletY = new int[30];
    public static int[] bulletDx = new int[30];
    public static int[] bulletDy = new int[30];
    public static int[] bulletFrames = new int[30];
    /**
     * Ticks until the next timeline step, refilled to 17 after each step.
     */
    public static int spawnDelay;
    /**
     * Thirty enemy slots. objectKind 0 marks a free slot. objectActive false with a nonzero kind
     * marks a destroyed enemy that still falls and is freed 40 ticks later; objectAge counts those
     * ticks.
     */
    public static int[] objectKind = new int[30];
    public static boolean[] objectActive = new boolean[30];
    /**
     * Remaining hit points; each bullet hit removes at least 1.
     */
    public static int[] objectHp = new int[30];
    public static int[] objectX = new int[30];
    public static int[] objectY = new int[30];
    /**
     * Hit box size from the spawnObject table. Bullet and player collisions use it with the
     * top-left corner at objectX, objectY.
     */
    public static int[] objectW = new int[30];
    public static int[] objectH = new int[30];
    public static int[] objectTicks = new int[30];
    /**
     * Ticks since the last shot for the kinds that fire. Kind 10 fires when this count is a
     * multiple of 35 or 80.
     */
    public static int[] objectFireTimer = new int[30];
    public static int[] objectAge = new int[30];
    /**
     * Points paid for a kill, from the spawnObject table.
     */
    public static int[] objectScore = new int[30];
    /**
     * Ticks spent in boss phase 1; at 45 the boss phase moves to 2.
     */
    public static int phaseTicks = 0;
    /**
     * Five boss slots filled by setupBosses; slot 0 holds the stage's main boss.
     */
    public static int[] bossKind = new int[5];
    public static boolean[] bossAlive = new boolean[5];
    public static boolean[] unusedBossFlags = new boolean[5];
    /**
     * Hit points of boss slot 0 right after setupBosses.
     */
    public static int bossHpMax = 0;
    public static int[] bossHp = new int[5];
    public static int[] bossX = new int[5];
    public static int[] bossY = new int[5];
    public static int[] bossW = new int[5];
    public static int[] bossH = new int[5];
    public static int[] bossPhase = new int[5];
    public static int[] bossTick = new int[5];
    public static int[] bossAttackTimer = new int[5];
    public static int[] bossFlashTimer = new int[5];
    public static int[] bossSpawnCount = new int[5];
    /**
     * Per-slot value from the setupBosses tables: slot 0 gets the stage's main value and slots 1
     * to 4 the side value.
     */
    public static int[] bossMaxFrames = new int[5];
    public static boolean roundTransition;
    public static int roundTicks;
    public static int roundSpare;
    /**
     * Enemy shots use 100 slots. enemyShotKind picks both the image and the hit size.
     */
    public static boolean[] enemyShotActive = new boolean[100];
    public static int[] enemyShotKind = new int[100];
    public static int[] enemyShotX = new int[100];
    public static int[] enemyShotY = new int[100];
    public static int[] enemyShotDx = new int[100];
    public static int[] enemyShotDy = new int[100];
    public static int[] enemyShotTicks = new int[100];
    public static int[] spareSlots = new int[5];
    public static int spareTally = 0;
    /**
     * Three option flags, all set true by the constructor. soundFlags[0] chooses playerForm in
     * startNewGame, and soundFlags[1] chooses the gameplay tick length in setScreen.
     */
    public static boolean[] soundFlags = new boolean[3];
    /**
     * Either 1 or 2. It sets the stage banner color. On the game over screen, form 1 goes on to
     * the next stage and form 2 returns to the title.
     */
    public static int playerForm = 1;
    /**
     * Stage number, kept in 1 to 3 by nextStage. It picks the background, the timeline and the
     * banner number.
     */
    public static int stage = 1;
    /**
     * Points for the current life. Score also drives the form levels, so respawn and resetRound
     * set it to 0. addScore caps it at 99999999, and drawScore shows only its low six digits.
     */
    public static int score = 0;
    /**
     * Highest score seen by addScore; nothing in this class lowers it.
     */
    public static int bestScore = 0;
    public static int killCount = 0;
    public static int bonusCount = 0;
    /**
     * Percentage of spawned enemies not counted as missed, computed in setScreen; it is 0 when
     * nothing has spawned.
     */
    public static int progressPercent = 0;
    /**
     * Enemies placed by spawnObject this round. A spawn that finds no free slot is not counted.
     */
    public static int totalSpawns = 0;
    /**
     * Enemies removed through removeObject this round. Kinds 3, 7, 8, 9 and 11 clear their own
     * slot when they leave, so they are not counted.
     */
    public static int missCount = 0;
    public static int stageUnlocked = 1;
    /**
     * Lives left besides the current one. Each respawn takes one, and once it is 0 the next loss
     * ends the game.
     */
    public int lives = 2;
    /**
     * Set by killing a kind 10 enemy or by timeline entry 28. The victory screen shows 40 gameplay
     * ticks later.
     */
    public static boolean stageClear = false;
    /**
     * Set when the player is down with no lives left. The title returns 50 gameplay ticks later,
     * and while it is set, select and back do nothing during gameplay.
     */
    public static boolean gameOverFlag = false;
    /**
     * 0 runs the timeline every 17 ticks, 1 waits 45 ticks, and 2 stops the timeline and freezes
     * enemy updates.
     */
    public static int bossPhaseState = 0;
    /**
     * Next entry of the stage timeline, reset to 0 by resetRound.
     */
    public static int timelineIndex = 0;
    /**
     * Ticks left for the stage start banner; resetRound sets it to 20.
     */
    public static int stageIntroTicks = 0;
    public static int messageTicks = 0;
    public static int endTicks = 0;
    /**
     * Help page 0 to 2. Select moves forward and wraps; back moves back, or leaves the help screen
     * from page 0.
     */
    public static int helpPage = 0;
    public static int spareCounter = 0;
    /**
     * Last shot direction returned by computeAim.
     */
    public static int[] aimVector = new int[2];

    /**
     * Reads the canvas size, prepares the shared state and starts the game thread. The thread
     * starts before updateSoftKeyLabels runs, so the first ticks can still see empty labels.
     */
    public GameScreen(Display display, MainMidlet midlet) {
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Every cloud starts at least 10 pixels below the screen, so the first updateClouds call
        // respawns all ten at random spots above it.
        for (int i = 0; i < 10; i++) {
            cloudY[i] = screenHeight + 40;
        }
        restartPending = false;
        random = new Random();
        centerX = screenWidth / 2;
        resourceStream = null;
        this.midlet = midlet;
        this.display = display;
        // startNewGame sets base weapon 1 again for each new game.
        weaponType = 1;
        for (int i = 0; i < soundFlags.length; i++) {
            soundFlags[i] = true;
        }
        gameThread = new Thread(this);
        gameThread.start();
        updateSoftKeyLabels();
    }

    /**
     * Draws the current screenState. Some cases also change state: the intro switches screens, and
     * gameplay moves wrecks, the falling player and the clouds and runs the transform timers.
     * These updates happen once per paint, and repaint requests may be merged, so their pace
     * follows paint calls rather than ticks.
     */
    public void paint(Graphics g) {
        switch (screenState) {
            case GAME_STATE_LOADING:
                // Loading bar frame, as wide as the bar image and 6 pixels tall. It sits 10 pixels
                // below where that image would be if it were centered.
                g.setColor(0x808080);
                g.drawRect((getWidth() - loadingBarImage.getWidth()) / 2,
                        (getHeight() - loadingBarImage.getHeight()) / 2 + loadingBarImage.getHeight() + 10,
                        loadingBarImage.getWidth(), 6);
                g.setColor(55555);
                // The fill width is (stateTicks - 6) * 99 / 16 + 1. Below stateTicks 6 the width
                // is zero or less, so nothing is drawn. The last value painted before the title is
                // 22, which gives 16 * 99 / 16 + 1 = 100 pixels.
                g.fillRect((getWidth() - loadingBarImage.getWidth()) / 2 + 1,
                        (getHeight() - loadingBarImage.getHeight()) / 2 + loadingBarImage.getHeight() + 11,
                        (stateTicks - 6) * 99 / 16 + 1, 4);
                g.setColor(0xFFFFFF);
                break;
            case GAME_STATE_TITLE:
                // Title images load only when missing, because releaseMenuImages drops them when a
                // game starts or is resumed with select. Collecting garbage before each load
                // leaves more room for the next image.
                try {
                    if (titleImage == null) {
                        System.gc();
                        titleImage = Image.createImage("/title.png");
                        System.out.println("imgTitle");
                    }
                    if (fontImage == null) {
                        System.gc();
                        fontImage = Image.createImage("/imgfont.png");
                        System.out.println("imgFont");
                    }
                    if (arrowImage == null) {
                        System.gc();
                        arrowImage = Image.createImage("/imgjt.png");
                        System.out.println("imgJT");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // the menu labels are strips of 13 pixels in imgfont.png
                if (!menuOpen) {
                    // Main menu. Each entry clips a fixed window above the bottom and draws the
                    // strip shifted up, so entries 0, 1, 2 and 3 show the strip rows starting at
                    // 0, 13, 26 and 65.
                    switch (menuIndex) {
                        case 0:
                            g.setClip((screenWidth - 53) / 2, screenHeight - 30 - 4, 53, 13);
                            g.drawImage(fontImage, (screenWidth - 53) / 2, screenHeight - 30 - 4,
                                    Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            break;
                        case 1:
                            g.setClip((screenWidth - 53) / 2, screenHeight - 30 - 4, 53, 13);
                            g.drawImage(fontImage, (screenWidth - 53) / 2, screenHeight - 30 - 4 - 13,
                                    Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            break;
                        case 2:
                            g.setClip((screenWidth - 53) / 2, screenHeight - 30 - 4, 53, 13);
                            g.drawImage(fontImage, (screenWidth - 53) / 2, screenHeight - 30 - 4 - 26,
                                    Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            break;
                        case 3:
                            g.setClip((screenWidth - 53) / 2, screenHeight - 30 - 4, 53, 13);
                            g.drawImage(fontImage, (screenWidth - 53) / 2, screenHeight - 30 - 4 - 65,
                                    Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            break;
                        default:
                            break;
                    }
                } else {
                    // In-game menu. Entry 0 shows the row starting at 78, and entries 1 to 4 show
                    // the same rows as main menu entries 0 to 3.
                    switch (menuIndex) {
                        case 0:
                            g.setClip((screenWidth - 53) / 2, screenHeight - 30 - 4, 53, 13);
                            g.drawImage(fontImage, (screenWidth - 53) / 2, screenHeight - 30 - 4 - 78,
                                    Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            break;
                        case 1:
                            g.setClip((screenWidth - 53) / 2, screenHeight - 30 - 4, 53, 13);
                            g.drawImage(fontImage, (screenWidth - 53) / 2, screenHeight - 30 - 4,
                                    Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            break;
                        case 2:
                            g.setClip((screenWidth - 53) / 2, screenHeight - 30 - 4, 53, 13);
                            g.drawImage(fontImage, (screenWidth - 53) / 2, screenHeight - 30 - 4 - 13,
                                    Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            break;
                        case 3:
                            g.setClip((screenWidth - 53) / 2, screenHeight - 30 - 4, 53, 13);
                            g.drawImage(fontImage, (screenWidth - 53) / 2, screenHeight - 30 - 4 - 26,
                                    Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            break;
                        case 4:
                            g.setClip((screenWidth - 53) / 2, screenHeight - 30 - 4, 53, 13);
                            g.drawImage(fontImage, (screenWidth - 53) / 2, screenHeight - 30 - 4 - 65,
                                    Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            break;
                        default:
                            break;
                    }
                }
                // The left arrow shows the first 8 pixels of arrowImage at x 24. The right arrow
                // is drawn 8 pixels left of its clip window, so the window shows the image's next
                // 8 pixels, just past the label.
                blinkToggle = !blinkToggle;
                if (blinkToggle) {
                    g.setClip(24, screenHeight - 30 - 4, 8, 13);
                    g.drawImage(arrowImage, 24, screenHeight - 30 - 4, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setClip((screenWidth - 53) / 2 + 53 + 1 + 4, screenHeight - 30 - 4, 8, 13);
                    g.drawImage(arrowImage, (screenWidth - 53) / 2 + 53 + 1 + 4 - 8, screenHeight - 30 - 4,
                            Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                break;
            case GAME_STATE_ABOUT:
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(255, 255, 255);
                // Fixed text lines, 16 pixels apart.
                g.drawString("关于", screenWidth / 2, 4, Graphics.HCENTER | Graphics.TOP);
                g.drawString("示例软件开发", 4, 20, 0);
                g.drawString("工作室", 4, 36, 0);
                g.drawString("www.studio.example", 4, 52, 0);
                g.drawString("客服电话及邮箱：", 4, 68, 0);
                g.drawString("000-00000000", 4, 84, 0);
                g.drawString("support@studio.example", 4, 100, 0);
                break;
            case GAME_STATE_INTRO:
                // The intro images load on the first intro paint. The bar image stays loaded for
                // the loading screen that follows.
                try {
                    if (netLogo == null) {
                        netLogo = Image.createImage("/net.png");
                    }
                    if (loadingBarImage == null) {
                        loadingBarImage = Image.createImage("/cp.png");
                    }
                    if (spLogo == null) {
                        spLogo = Image.createImage("/sp.png");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                g.setFont(titleFont);
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // introTimer 0 to 19 shows the first logo and 20 to 39 the second; keyPressed
                // jumps the timer to 20 or 40 to skip ahead.
                if (introTimer < 20) {
                    g.setColor(255, 0, 0);
                    g.drawImage(netLogo, (getWidth() - netLogo.getWidth()) / 2,
                            (getHeight() - netLogo.getHeight()) / 2, 0);
                    break;
                }
                if (introTimer < 40) {
                    g.setColor(255, 0, 0);
                    g.drawImage(spLogo, (getWidth() - spLogo.getWidth()) / 2,
                            (getHeight() - spLogo.getHeight()) / 2, 0);
                    break;
                }
                // At 40 or 41 the logos are freed and the loading screen starts. setScreen changes
                // screenState, so the title branch below runs only if no intro paint happened
                // while introTimer was 40 or 41.
                if (introTimer < 42) {
                    System.out.println("logo1");
                    netLogo = null;
                    spLogo = null;
                    System.gc();
                    setScreen(GAME_STATE_LOADING);
                    break;
                }
                System.out.println("logo");
                netLogo = null;
                spLogo = null;
                loadingBarImage = null;
                System.gc();
                setScreen(GAME_STATE_TITLE);
                break;
            case GAME_STATE_STAGE_LOADING:
                // Stage loading bar: 101 pixels wide, centered, filled stateTicks * 99 / 23
                // pixels. updateGame starts gameplay on the tick after stateTicks reaches 23, so
                // the last bar painted is 99 pixels. The bar image is reloaded if the title freed
                // it.
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                try {
                    if (loadingBarImage == null) {
                        loadingBarImage = Image.createImage("/cp.png");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                g.setColor(0x808080);
                g.drawRect(screenWidth / 2 - 50,
                        (getHeight() - loadingBarImage.getHeight()) / 2 + loadingBarImage.getHeight() + 10, 101, 6);
                g.setColor(55555);
                g.fillRect(screenWidth / 2 - 50 + 1,
                        (getHeight() - loadingBarImage.getHeight()) / 2 + loadingBarImage.getHeight() + 11,
                        stateTicks * 99 / 23, 4);
                g.setColor(0xFFFFFF);
                break;
            case GAME_STATE_GAMEPLAY:
                // While paused, only a black band with the pause text is drawn, and none of the
                // per-paint updates below run. The transform timers and the falling objects
                // therefore freeze too.
                if (paused) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
                    g.setColor(0xFFFFFF);
                    g.drawString("暂停游戏", screenWidth / 2, screenHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // two copies of the background scroll side by side
                g.drawImage(backgrounds[stage - 1], -introTimer % screenWidth, 0, 0);
                g.drawImage(backgrounds[stage - 1], -introTimer % screenWidth + screenWidth, 0, 0);
                if (stage == 1) {
                    // Clouds move from inside paint, so in stage 1 they advance once per paint.
                    updateClouds();
                    for (int i = 0; i < 10; i++) {
                        // Each type starts its four-frame cycle at its own image: type t shows
                        // image t first, then the following images in turn, changing every 10
                        // counts. The counter resets after 40.
                        if (cloudType[i] == 0) {
                            cloudFrameCounters[0]++;
                            if (cloudFrameCounters[0] < 10) {
                                g.drawImage(cloudImages[0], cloudX[i], cloudY[i], 0);
                            } else if (cloudFrameCounters[0] < 20) {
                                g.drawImage(cloudImages[1], cloudX[i], cloudY[i], 0);
                            } else if (cloudFrameCounters[0] < 30) {
                                g.drawImage(cloudImages[2], cloudX[i], cloudY[i], 0);
                            } else if (cloudFrameCounters[0] < 40) {
                                g.drawImage(cloudImages[3], cloudX[i], cloudY[i], 0);
                            } else {
                                g.drawImage(cloudImages[0], cloudX[i], cloudY[i], 0);
                                cloudFrameCounters[0] = 0;
                            }
                        } else if (cloudType[i] == 1) {
                            cloudFrameCounters[1]++;
                            if (cloudFrameCounters[1] < 10) {
                                g.drawImage(cloudImages[1], cloudX[i], cloudY[i], 0);
                            } else if (cloudFrameCounters[1] < 20) {
                                g.drawImage(cloudImages[2], cloudX[i], cloudY[i], 0);
                            } else if (cloudFrameCounters[1] < 30) {
                                g.drawImage(cloudImages[3], cloudX[i], cloudY[i], 0);
                            } else if (cloudFrameCounters[1] < 40) {
                                g.drawImage(cloudImages[0], cloudX[i], cloudY[i], 0);
                            } else {
                                g.drawImage(cloudImages[1], cloudX[i], cloudY[i], 0);
                                cloudFrameCounters[1] = 0;
                            }
                        } else if (cloudType[i] == 2) {
                            cloudFrameCounters[2]++;
                            if (cloudFrameCounters[2] < 10) {
                                g.drawImage(cloudImages[2], cloudX[i], cloudY[i], 0);
                            } else if (cloudFrameCounters[2] < 20) {
                                g.drawImage(cloudImages[3], cloudX[i], cloudY[i], 0);
                            } else if (cloudFrameCounters[2] < 30) {
                                g.drawImage(cloudImages[0], cloudX[i], cloudY[i], 0);
                            } else if (cloudFrameCounters[2] < 40) {
                                g.drawImage(cloudImages[1], cloudX[i], cloudY[i], 0);
                            } else {
                                g.drawImage(cloudImages[2], cloudX[i], cloudY[i], 0);
                                cloudFrameCounters[2] = 0;
                            }
                        } else if (cloudType[i] == 3) {
                            cloudFrameCounters[3]++;
                            if (cloudFrameCounters[3] < 10) {
                                g.drawImage(cloudImages[3], cloudX[i], cloudY[i], 0);
                            } else if (cloudFrameCounters[3] < 20) {
                                g.drawImage(cloudImages[0], cloudX[i], cloudY[i], 0);
                            } else if (cloudFrameCounters[3] < 30) {
                                g.drawImage(cloudImages[1], cloudX[i], cloudY[i], 0);
                            } else if (cloudFrameCounters[3] < 40) {
                                g.drawImage(cloudImages[2], cloudX[i], cloudY[i], 0);
                            } else {
                                g.drawImage(cloudImages[3], cloudX[i], cloudY[i], 0);
                                cloudFrameCounters[3] = 0;
                            }
                        }
                    }
                }
                // The chained tests reduce to scoreFloatTimer >= 12, so a floating score ends on
                // its twelfth paint.
                for (int i = 0; i < 30; i++) {
                    if (scoreFloating[i]) {
                        scoreFloatTimer[i]++;
                        if (scoreFloatTimer[i] >= 3 && scoreFloatTimer[i] >= 6 && scoreFloatTimer[i] >= 9
                                && scoreFloatTimer[i] >= 12) {
                            scoreFloatTimer[i] = 0;
                            scoreFloating[i] = false;
                        }
                    }
                }
                for (int i = 0; i < 30; i++) {
                    // Each item is drawn with itemImages[dropType - 1]; every frame branch draws
                    // that same image.
                    if (dropActive[i]) {
                        itemFrames[i]++;
                        if (itemFrames[i] < 3) {
                            g.drawImage(itemImages[dropType[i] - 1], dropX[i], dropY[i], 0);
                        } else if (itemFrames[i] < 6) {
                            g.drawImage(itemImages[dropType[i] - 1], dropX[i], dropY[i], 0);
                        } else {
                            g.drawImage(itemImages[dropType[i] - 1], dropX[i], dropY[i], 0);
                            itemFrames[i] = 0;
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
                // Active enemies draw enemyImages[kind - 1], each kind stepping its own paint
                // counter. Destroyed ones drop 7 pixels per paint until updateGame frees the slot
                // 40 ticks after the kill. A destroyed kind 10 is not drawn at all.
                for (int i = 0; i < 30; i++) {
                    if (objectKind[i] != 0) {
                        if (objectActive[i]) {
                            switch (objectKind[i]) {
                                case 1:
                                    anim1Ticks[i]++;
                                    if (anim1Ticks[i] < 4) {
                                        g.drawImage(enemyImages[0], objectX[i], objectY[i], 0);
                                    } else if (anim1Ticks[i] < 7) {
                                        g.drawImage(enemyImages[0], objectX[i], objectY[i], 0);
                                    } else {
                                        anim1Ticks[i] = 0;
                                        g.drawImage(enemyImages[0], objectX[i], objectY[i], 0);
                                    }
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    break;
                                case 2:
                                    anim2Ticks[i]++;
                                    if (anim2Ticks[i] < 4) {
                                        g.drawImage(enemyImages[1], objectX[i], objectY[i], 0);
                                    } else if (anim2Ticks[i] < 7) {
                                        g.drawImage(enemyImages[1], objectX[i], objectY[i], 0);
                                    } else {
                                        anim2Ticks[i] = 0;
                                        g.drawImage(enemyImages[1], objectX[i], objectY[i], 0);
                                    }
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    break;
                                case 3:
                                    anim3Ticks[i]++;
                                    if (anim3Ticks[i] < 4) {
                                        g.drawImage(enemyImages[2], objectX[i], objectY[i], 0);
                                    } else if (anim3Ticks[i] < 7) {
                                        g.drawImage(enemyImages[2], objectX[i], objectY[i], 0);
                                    } else {
                                        g.drawImage(enemyImages[2], objectX[i], objectY[i], 0);
                                        anim3Ticks[i] = 0;
                                    }
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    break;
                                case 4:
                                    anim4Ticks[i]++;
                                    if (anim4Ticks[i] < 4) {
                                        g.drawImage(enemyImages[3], objectX[i], objectY[i], 0);
                                    } else if (anim4Ticks[i] < 7) {
                                        g.drawImage(enemyImages[3], objectX[i], objectY[i], 0);
                                    } else {
                                        anim4Ticks[i] = 0;
                                        g.drawImage(enemyImages[3], objectX[i], objectY[i], 0);
                                    }
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    break;
                                case 5:
                                    anim5Ticks[i]++;
                                    if (anim5Ticks[i] < 3) {
                                        g.drawImage(enemyImages[4], objectX[i], objectY[i], 0);
                                    } else if (anim5Ticks[i] < 6) {
                                        g.drawImage(enemyImages[4], objectX[i], objectY[i], 0);
                                    } else {
                                        g.drawImage(enemyImages[4], objectX[i], objectY[i], 0);
                                        anim5Ticks[i] = 0;
                                    }
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    break;
                                case 6:
                                    anim6Ticks[i]++;
                                    if (anim6Ticks[i] < 3) {
                                        g.drawImage(enemyImages[5], objectX[i], objectY[i], 0);
                                    } else if (anim6Ticks[i] < 5) {
                                        g.drawImage(enemyImages[5], objectX[i], objectY[i], 0);
                                    } else {
                                        g.drawImage(enemyImages[5], objectX[i], objectY[i], 0);
                                        anim6Ticks[i] = 0;
                                    }
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    break;
                                case 7:
                                    anim7Ticks[i]++;
                                    if (anim7Ticks[i] < 4) {
                                        g.drawImage(enemyImages[6], objectX[i], objectY[i], 0);
                                    } else if (anim7Ticks[i] < 7) {
                                        g.drawImage(enemyImages[6], objectX[i], objectY[i], 0);
                                    } else {
                                        anim7Ticks[i] = 0;
                                        g.drawImage(enemyImages[6], objectX[i], objectY[i], 0);
                                    }
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    break;
                                case 8:
                                    anim8Ticks[i]++;
                                    if (anim8Ticks[i] < 3) {
                                        g.drawImage(enemyImages[7], objectX[i], objectY[i], 0);
                                    } else if (anim8Ticks[i] < 6) {
                                        g.drawImage(enemyImages[7], objectX[i], objectY[i], 0);
                                    } else {
                                        g.drawImage(enemyImages[7], objectX[i], objectY[i], 0);
                                        anim8Ticks[i] = 0;
                                    }
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    break;
                                case 9:
                                    anim9Ticks[i]++;
                                    if (anim9Ticks[i] < 2) {
                                        g.drawImage(enemyImages[8], objectX[i], objectY[i], 0);
                                    } else if (anim9Ticks[i] < 3) {
                                        g.drawImage(enemyImages[8], objectX[i], objectY[i], 0);
                                    } else {
                                        g.drawImage(enemyImages[8], objectX[i], objectY[i], 0);
                                        anim9Ticks[i] = 0;
                                    }
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    break;
                                case 10:
                                    g.drawImage(enemyImages[9], objectX[i], objectY[i], 0);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // destroyed enemies fall off the screen
                            switch (objectKind[i]) {
                                case 1:
                                    objectY[i] += 7;
                                    g.drawImage(enemyImages[0], objectX[i], objectY[i], 0);
                                    break;
                                case 2:
                                    objectY[i] += 7;
                                    g.drawImage(enemyImages[1], objectX[i], objectY[i], 0);
                                    break;
                                case 3:
                                    objectY[i] += 7;
                                    g.drawImage(enemyImages[2], objectX[i], objectY[i], 0);
                                    break;
                                case 4:
                                    objectY[i] += 7;
                                    g.drawImage(enemyImages[3], objectX[i], objectY[i], 0);
                                    break;
                                case 5:
                                    objectY[i] += 7;
                                    g.drawImage(enemyImages[4], objectX[i], objectY[i], 0);
                                    break;
                                case 6:
                                    objectY[i] += 7;
                                    g.drawImage(enemyImages[5], objectX[i], objectY[i], 0);
                                    break;
                                case 7:
                                    objectY[i] += 7;
                                    g.drawImage(enemyImages[6], objectX[i], objectY[i], 0);
                                    break;
                                case 8:
                                    objectY[i] += 7;
                                    g.drawImage(enemyImages[7], objectX[i], objectY[i], 0);
                                    break;
                                case 9:
                                    objectY[i] += 7;
                                    g.drawImage(enemyImages[8], objectX[i], objectY[i], 0);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // Each paint of a combo adds 1 to comboTicks and comboFrames and 6 to shakeOffset.
                // Once comboTicks passes 15, the combo ends.
                if (screenState == GAME_STATE_GAMEPLAY && comboActive && comboTicks != 0 && playing) {
                    comboTicks++;
                    comboFrames++;
                    shakeOffset += 6;
                    if (comboTicks > 15) {
                        comboTicks = 0;
                        comboActive = false;
                    }
                }
                for (int i = 0; i < 30; i++) {
                    // bulletKind 0 to 3 picks bulletImages[kind]. Every branch draws the same image,
                    // and bulletFrames wraps at 8.
                    if (bulletLive[i]) {
                        if (bulletKind[i] == 0) {
                            bulletFrames[i]++;
                            if (bulletFrames[i] < 2) {
                                g.drawImage(bulletImages[0], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 3) {
                                g.drawImage(bulletImages[0], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 4) {
                                g.drawImage(bulletImages[0], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 5) {
                                g.drawImage(bulletImages[0], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 6) {
                                g.drawImage(bulletImages[0], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 7) {
                                g.drawImage(bulletImages[0], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 8) {
                                g.drawImage(bulletImages[0], bulletX[i], bulletY[i], 0);
                            } else {
                                bulletFrames[i] = 0;
                                g.drawImage(bulletImages[0], bulletX[i], bulletY[i], 0);
                            }
                        } else if (bulletKind[i] == 1) {
                            bulletFrames[i]++;
                            if (bulletFrames[i] < 2) {
                                g.drawImage(bulletImages[1], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 3) {
                                g.drawImage(bulletImages[1], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 4) {
                                g.drawImage(bulletImages[1], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 5) {
                                g.drawImage(bulletImages[1], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 6) {
                                g.drawImage(bulletImages[1], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 7) {
                                g.drawImage(bulletImages[1], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 8) {
                                g.drawImage(bulletImages[1], bulletX[i], bulletY[i], 0);
                            } else {
                                bulletFrames[i] = 0;
                                g.drawImage(bulletImages[1], bulletX[i], bulletY[i], 0);
                            }
                        } else if (bulletKind[i] == 2) {
                            bulletFrames[i]++;
                            if (bulletFrames[i] < 2) {
                                g.drawImage(bulletImages[2], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 3) {
                                g.drawImage(bulletImages[2], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 4) {
                                g.drawImage(bulletImages[2], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 5) {
                                g.drawImage(bulletImages[2], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 6) {
                                g.drawImage(bulletImages[2], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 7) {
                                g.drawImage(bulletImages[2], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 8) {
                                g.drawImage(bulletImages[2], bulletX[i], bulletY[i], 0);
                            } else {
                                bulletFrames[i] = 0;
                                g.drawImage(bulletImages[2], bulletX[i], bulletY[i], 0);
                            }
                        } else if (bulletKind[i] == 3) {
                            bulletFrames[i]++;
                            if (bulletFrames[i] < 2) {
                                g.drawImage(bulletImages[3], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 3) {
                                g.drawImage(bulletImages[3], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 4) {
                                g.drawImage(bulletImages[3], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 5) {
                                g.drawImage(bulletImages[3], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 6) {
                                g.drawImage(bulletImages[3], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 7) {
                                g.drawImage(bulletImages[3], bulletX[i], bulletY[i], 0);
                            } else if (bulletFrames[i] < 8) {
                                g.drawImage(bulletImages[3], bulletX[i], bulletY[i], 0);
                            } else {
                                bulletFrames[i] = 0;
                                g.drawImage(bulletImages[3], bulletX[i], bulletY[i], 0);
                            }
                        }
                    }
                }
                // A live player shows the normal image unless the transform is active with at
                // least 1000 points. In that case the image follows score bands starting at 1000,
                // 3000 and 6000, the same limits formLevel uses.
                if (playing) {
                    // the player blinks while invulnerable
                    if ((invulnTicks & 1) == 0) {
                        if (score >= 1000 && powerState == 1) {
                            if (score < 3000 && powerState == 1) {
                                playerFrameCounters[1]++;
                                if (playerFrameCounters[1] < 2) {
                                    g.drawImage(playerImages[1], playerX, playerY, 0);
                                } else if (playerFrameCounters[1] < 3) {
                                    g.drawImage(playerImages[1], playerX, playerY, 0);
                                } else if (playerFrameCounters[1] < 4) {
                                    g.drawImage(playerImages[1], playerX, playerY, 0);
                                } else {
                                    playerFrameCounters[1] = 0;
                                    g.drawImage(playerImages[1], playerX, playerY, 0);
                                }
                                g.setClip(0, 0, screenWidth, screenHeight);
                            } else if (score < 6000 && powerState == 1) {
                                playerFrameCounters[2]++;
                                if (playerFrameCounters[2] < 2) {
                                    g.drawImage(playerImages[2], playerX, playerY, 0);
                                } else if (playerFrameCounters[2] < 3) {
                                    g.drawImage(playerImages[2], playerX, playerY, 0);
                                } else if (playerFrameCounters[2] < 4) {
                                    g.drawImage(playerImages[2], playerX, playerY, 0);
                                } else {
                                    playerFrameCounters[2] = 0;
                                    g.drawImage(playerImages[2], playerX, playerY, 0);
                                }
                                g.setClip(0, 0, screenWidth, screenHeight);
                            } else if (score < 20000 && powerState == 1) {
                                playerFrameCounters[3]++;
                                if (playerFrameCounters[3] < 2) {
                                    g.drawImage(playerImages[3], playerX, playerY, 0);
                                } else if (playerFrameCounters[3] < 3) {
                                    g.drawImage(playerImages[3], playerX, playerY, 0);
                                } else if (playerFrameCounters[3] < 4) {
                                    g.drawImage(playerImages[3], playerX, playerY, 0);
                                } else {
                                    playerFrameCounters[3] = 0;
                                    g.drawImage(playerImages[3], playerX, playerY, 0);
                                }
                                g.setClip(0, 0, screenWidth, screenHeight);
                            }
                        } else {
                            playerFrameCounters[0]++;
                            if (playerFrameCounters[0] < 2) {
                                g.drawImage(playerImages[0], playerX, playerY, 0);
                            } else if (playerFrameCounters[0] < 3) {
                                g.drawImage(playerImages[0], playerX, playerY, 0);
                            } else if (playerFrameCounters[0] < 4) {
                                g.drawImage(playerImages[0], playerX, playerY, 0);
                            } else {
                                playerFrameCounters[0] = 0;
                                g.drawImage(playerImages[0], playerX, playerY, 0);
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                        }
                    }
                } else if (!outOfLives && spawnEnabled) {
                    // the shot-down player drops out of the screen
                    playerY += 6;
                    // The falling player moves 6 pixels per paint. handleInput stops it at y =
                    // screenHeight, just out of view, and the respawn in updateGame moves it back.
                    if (score >= 1000 && powerState == 1) {
                        if (score < 3000 && powerState == 1) {
                            g.drawImage(playerImages[1], playerX, playerY, 0);
                        } else if (score < 5000 && powerState == 1) {
                            g.drawImage(playerImages[2], playerX, playerY, 0);
                        } else if (score < 20000 && powerState == 1) {
                            g.drawImage(playerImages[3], playerX, playerY, 0);
                        }
                    } else {
                        g.drawImage(playerImages[0], playerX, playerY, 0);
                    }
                }
                // Enemy shots are drawn after the player, so they appear on top.
                for (int i = 0; i < 100; i++) {
                    if (enemyShotActive[i]) {
                        g.drawImage(enemyShotImages[enemyShotKind[i]], enemyShotX[i], enemyShotY[i], 0);
                    }
                }
                // Only one message shows at a time: game over first, then the stage start banner
                // while stageIntroTicks runs, then the stage clear text.
                if (gameOverFlag) {
                    g.setColor(0x808080);
                    g.drawString("游戏结束", screenWidth / 2, screenHeight / 2 + 1, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0xFFFFFF);
                    g.drawString("游戏结束", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                } else if (stageIntroTicks > 0) {
                    g.setColor(0x808080);
                    g.drawString("第" + stage + "关", screenWidth / 2, screenHeight / 2 + 1,
                            Graphics.HCENTER | Graphics.TOP);
                    g.drawString("开始", screenWidth / 2, screenHeight / 2 + 17, Graphics.HCENTER | Graphics.TOP);
                    // The banner text is white for form 1 and red for form 2.
                    if (playerForm == 1) {
                        g.setColor(0xFFFFFF);
                    } else {
                        g.setColor(0xFF0000);
                    }
                    g.drawString("第" + stage + "关", screenWidth / 2, screenHeight / 2 + 1,
                            Graphics.HCENTER | Graphics.TOP);
                    g.drawString("开始", screenWidth / 2, screenHeight / 2 + 17, Graphics.HCENTER | Graphics.TOP);
                } else if (stageClear) {
                    g.setColor(0x808080);
                    g.drawString("恭喜您,此关任务完成！", screenWidth / 2, screenHeight / 2 + 1,
                            Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0xFFFFFF);
                    g.drawString("恭喜您,此关任务完成！", screenWidth / 2, screenHeight / 2,
                            Graphics.HCENTER | Graphics.TOP);
                }
                // Each digit cell is a tenth of the strip's width, and x leaves room for six
                // cells, so the number ends at the right edge. For an 80 pixel strip the cells are
                // 8 pixels wide and x is screenWidth - 48.
                drawScore(g, scoreDigits, score, screenWidth - scoreDigits.getWidth() / 10 * 6, 1,
                        scoreDigits.getWidth() / 10, scoreDigits.getHeight());
                // Both bar frames use fixed coordinates, so they do not follow the screen size.
                g.setColor(0x00FF00);
                g.drawRect(7, 121, 50, 6);
                if (score >= 6000) {
                    formLevel = 3;
                } else if (score >= 3000) {
                    formLevel = 2;
                } else if (score >= 1000) {
                    formLevel = 1;
                } else {
                    formLevel = 0;
                }
                g.setColor(0xFF0000);
                g.drawString("变身等级：" + formLevel, 5, screenHeight - 20, 0);
                // The left bar shows progress toward the next form level: one 5 pixel block per
                // 100, 300 or 600 points at levels 0, 1 and 2. At 2400 points (level 1) it shows 8
                // blocks. At level 3 it shows energyBars blocks starting at x 67 instead.
                if (formLevel == 0) {
                    for (int i = 0; i < score / 100; i++) {
                        g.setColor(0xFF0000);
                        g.fillRect(9 + 5 * i, 123, 5, 4);
                    }
                } else if (formLevel == 1) {
                    for (int i = 0; i < score / 300; i++) {
                        g.setColor(0xFF0000);
                        g.fillRect(9 + 5 * i, 123, 5, 4);
                    }
                } else if (formLevel == 2) {
                    for (int i = 0; i < score / 600; i++) {
                        g.setColor(0xFF0000);
                        g.fillRect(9 + 5 * i, 123, 5, 4);
                    }
                } else {
                    for (int i = 0; i < energyBars; i++) {
                        g.setColor(0xFF0000);
                        g.fillRect(67 + 5 * i, 123, 5, 4);
                    }
                }
                // With a form level, an idle transform and energy at 0 or 10, the counter climbs
                // toward 200. The lines below hold energyBars at 10 whenever the player is not
                // transformed, so the transform becomes ready about 200 idle paints after the last
                // one ended.
                if (powerState == 0 && formLevel != 0 && (energyBars == 0 || energyBars == 10)) {
                    transformTimer++;
                } else {
                    transformTimer = 0;
                }
                if (transformTimer >= 200) {
                    powerState = 2;
                    transformTimer = 0;
                }
                // powerTimer counts only while the transform is active and is 0 otherwise. That
                // makes the chain below set energyBars to 10 on every idle paint.
                if (powerState == 1) {
                    powerTimer++;
                } else {
                    powerTimer = 0;
                }
                // the transformation lasts 140 ticks, one energy bar per 14 ticks
                if (powerTimer >= 140) {
                    powerState = 0;
                    powerTimer = 0;
                    energyBars = 10;
                } else if (powerTimer >= 126) {
                    energyBars = 1;
                } else if (powerTimer >= 112) {
                    energyBars = 2;
                } else if (powerTimer >= 98) {
                    energyBars = 3;
                } else if (powerTimer >= 84) {
                    energyBars = 4;
                } else if (powerTimer >= 70) {
                    energyBars = 5;
                } else if (powerTimer >= 56) {
                    energyBars = 6;
                } else if (powerTimer >= 42) {
                    energyBars = 7;
                } else if (powerTimer >= 28) {
                    energyBars = 8;
                } else if (powerTimer >= 14) {
                    energyBars = 9;
                } else if (powerTimer >= 0) {
                    energyBars = 10;
                }
                // This runs after the 200 check above. The first paint at a new level sets the
                // timer to 200, and the next paint makes the transform ready, provided the player
                // is idle then.
                if (formLevel == 1 && !levelReached[0]) {
                    levelReached[0] = true;
                    transformTimer = 200;
                }
                if (formLevel == 2 && !levelReached[1]) {
                    levelReached[1] = true;
                    transformTimer = 200;
                }
                if (formLevel == 3 && !levelReached[2]) {
                    levelReached[2] = true;
                    transformTimer = 200;
                }
                g.setColor(0x00FF00);
                g.drawRect(71, 121, 50, 6);
                // The right bar shows one block per energy bar, block i at x 67 + 5i. Ten bars
                // fill x 72 to 121 inside the frame that starts at 71.
                if (powerState == 1) {
                    for (int i = energyBars; i > 0; i--) {
                        g.setColor(0xFF0000);
                        g.fillRect(67 + 5 * i, 123, 5, 4);
                    }
                }
                // When formLevel is nonzero and powerState is 0, this test fails and the status
                // becomes 0, the same as having no form level.
                if (formLevel != 0 && powerState != 0) {
                    if (formLevel != 0 && powerState == 2) {
                        transformStatus = 2;
                    } else if (formLevel != 0 && powerState == 1) {
                        transformStatus = 1;
                    }
                } else {
                    transformStatus = 0;
                }
                if (transformStatus == 0) {
                    g.setColor(0xFF0000);
                    g.drawString("不能变身", 71, screenHeight - 20, 0);
                } else if (transformStatus == 1) {
                    g.setColor(0xFF0000);
                    g.drawString("变身", 80, screenHeight - 20, 0);
                } else if (transformStatus == 2) {
                    if (powerState == 2) {
                        transformHintBlink = !transformHintBlink;
                        if (transformHintBlink) {
                            g.setColor(0xFF0000);
                            g.drawString("可以变身", 71, screenHeight - 20, 0);
                        }
                    } else {
                        g.setColor(0xFF0000);
                        g.drawString("可以变身", 71, screenHeight - 20, 0);
                    }
                }
                g.setColor(0xFF0000);
                // Shows the lives left besides the current one.
                g.drawString("生命：" + lives, 2, 2, 0);
                break;
            case GAME_STATE_ALL_CLEAR:
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x808080);
                g.drawString("恭喜您,所有任务完成！", screenWidth / 2, screenHeight / 2 + 1,
                        Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xFFFFFF);
                g.drawString("恭喜您,所有任务完成！", screenWidth / 2, screenHeight / 2,
                        Graphics.HCENTER | Graphics.TOP);
                break;
            case GAME_STATE_HELP: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                String[][] pages = {{"   \u6e38\u620f\u73a9\u6cd5\u548c\u952e\u4f4d\u63a7\u5236",
                        "\u6570\u5b572\u6216\u4e0a\uff1a\u5411\u4e0a\u79fb\u52a8",
                        "\u6570\u5b574\u6216\u5de6\uff1a\u5411\u5de6\u79fb\u52a8",
                        "\u6570\u5b576\u6216\u53f3\uff1a\u5411\u53f3\u79fb\u52a8",
                        "\u6570\u5b578\u6216\u4e0b\uff1a\u5411\u4e0b\u79fb\u52a8",
                        "\u6570\u5b570\uff1a\u53d8\u8eab"},
                        {"\u6e38\u620f\u5171\u5206\u4e3a\u4e09\u4e2a\u56de\u5408",
                        "\u6e38\u620f\u4e2d\u7d2f\u79ef\u591f\u4e00\u5b9a\u7684\u7ecf",
                        "\u9a8c\u540e\uff0c\u53ef\u4ee5\u53d8\u8eab\uff0c\u4f7f\u60a8\u53d8\u7684",
                        "\u66f4\u52a0\u5f3a\u5927\uff01", "", ""},
                        {"\u7b2c\u4e8c\u56de\u5408\u4f1a\u6709\u66f4\u52a0\u5f3a\u5927\u7684",
                        "\u9053\u5177\u53ef\u4ee5\u4f9b\u60a8\u7834\u89e3",
                        "\u5e2e\u52a9\u60a8\u5b8c\u6210\u6709\u66f4\u52a0\u8270\u5de8",
                        "\u7684\u4efb\u52a1\u7684\u7b2c\u4e8c\u56de\u5408", "\u5c0f\u5fc3\u64cd\u4f5c",
                        "\u795d\u60a8\u597d\u8fd0!"}};
                // Three pages of six lines each, picked by helpPage. Lines are fontHeight + 2
                // pixels apart.
                for (int i = 0; i < 6; i++) {
                    g.setColor(0xFFFFFF);
                    g.drawString(pages[helpPage][i], 2, (fontHeight + 2) * i + 2, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case GAME_STATE_VICTORY:
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0);
                g.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
                g.setColor(255);
                g.drawString("\u4efb\u52a1\u5b8c\u6210", screenWidth / 2, screenHeight / 2 - 8,
                        Graphics.HCENTER | Graphics.TOP);
                g.drawString("\u8fdb\u5165\u4e0b\u4e00\u5173", screenWidth / 2, screenHeight / 2 + 8,
                        Graphics.HCENTER | Graphics.TOP);
                break;
            // Start confirmation with two labels near the bottom. Select here runs the payment
            // step in handleInput; back returns to the title.
            case GAME_STATE_CONFIRM:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString("\u662f\u5426\u8981", screenWidth / 2, 20, Graphics.HCENTER | Graphics.TOP);
                g.drawString("\u5f00\u59cb\u6e38\u620f\uff1f", screenWidth / 2, 40, Graphics.HCENTER | Graphics.TOP);
                g.drawString("\u672c\u6b21\u64cd\u4f5c\u514d\u8d39", screenWidth / 2, 60,
                        Graphics.HCENTER | Graphics.TOP);
                g.drawString("\u4eba\u6c11\u5e010.0\u5143", screenWidth / 2, 80, Graphics.HCENTER | Graphics.TOP);
                g.drawString("\u64cd\u4f5c", 0, screenHeight - 22, 0);
                g.drawString("\u53d6\u6d88", screenWidth - 30, screenHeight - 22, 0);
                break;
            default:
                break;
        }
        // The soft key labels are drawn last in every state, including over the pause band, with
        // the right one 30 pixels in from the right edge.
        g.setColor(0xFFFFFF);
        g.drawString(leftLabel, 0, screenHeight - fontHeight, Graphics.TOP | Graphics.LEFT);
        g.drawString(rightLabel, screenWidth - 30, screenHeight - fontHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Game loop for the thread started in the constructor. It never sleeps; it yields and polls
     * the clock.
     */
    public void run() {
        long tickMillis = 0L;
        try {
            while (true) {
                Thread.yield();
                try {
                    // A tick runs only once frameDelay milliseconds have passed since the previous
                    // tick began. Its order is: update the game, then read input, then advance
                    // introTimer, then request a repaint. A state change made by handleInput
                    // therefore gets its first updateGame on the next tick.
                    if (System.currentTimeMillis() - tickMillis >= frameDelay) {
                        tickMillis = System.currentTimeMillis();
                        updateGame();
                        handleInput();
                        introTimer++;
                        repaint();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * This class adds no commands. Soft keys arrive as raw key codes in keyPressed instead.
     */
    public void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Advances the state that changes per tick: resource loading for the two loading screens, and
     * all gameplay logic, in this order: respawn, timers, bullets, pickups, items, firing, enemy
     * shots, enemies, collisions, timeline and end conditions.
     */
    public void updateGame() {
        switch (screenState) {
            case GAME_STATE_LOADING:
                // Loading is spread over ticks. stateTicks 0 does nothing. Ticks 1 to 21 load the
                // bullet, enemy shot, bomb and player images; only the first of these finds them
                // missing. Tick 22 loads the digits, enemies and items and opens the title. If an
                // image fails to load, stateTicks is not advanced and the same step runs again
                // next tick.
                try {
                    if (stateTicks != 0) {
                        if (stateTicks >= 1 && stateTicks < 22) {
                            if (bulletImages[0] == null) {
                                bulletImages[0] = Image.createImage("/tshot0.png");
                            }
                            if (bulletImages[1] == null) {
                                bulletImages[1] = Image.createImage("/tshot1.png");
                            }
                            if (bulletImages[2] == null) {
                                bulletImages[2] = Image.createImage("/tshot2.png");
                            }
                            if (bulletImages[3] == null) {
                                bulletImages[3] = Image.createImage("/tshot3.png");
                            }
                            for (int i = 0; i < 5; i++) {
                                if (enemyShotImages[i] == null) {
                                    enemyShotImages[i] = Image.createImage("/eshot" + i + ".png");
                                }
                            }
                            for (int i = 0; i < 3; i++) {
                                if (bombImages[i] == null) {
                                    bombImages[i] = Image.createImage("/bomb" + i + ".png");
                                }
                            }
                            for (int i = 0; i < 4; i++) {
                                if (playerImages[i] == null) {
                                    playerImages[i] = Image.createImage("/player" + i + ".png");
                                }
                            }
                        } else {
                            if (scoreDigits == null) {
                                scoreDigits = Image.createImage("/s_number.png");
                            }
                            for (int i = 0; i < 10; i++) {
                                if (enemyImages[i] == null) {
                                    enemyImages[i] = Image.createImage("/z" + i + ".png");
                                }
                            }
                            for (int i = 0; i < 9; i++) {
                                if (itemImages[i] == null) {
                                    itemImages[i] = Image.createImage("/item" + i + ".png");
                                }
                            }
                            setScreen(GAME_STATE_TITLE);
                        }
                    }
                    stateTicks++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                introTicks++;
                if (introTicks >= 20) {
                    setScreen(GAME_STATE_TITLE);
                }
                break;
            case GAME_STATE_STAGE_LOADING:
                // Stage loading follows the same pattern. stateTicks 1 to 22 load the stage's
                // images and free the previous stage's, and 23 starts gameplay. Exceptions are
                // swallowed; because stateTicks is then not advanced, the step is retried on the
                // next tick.
                try {
                    if (stateTicks != 0) {
                        if (stateTicks >= 1 && stateTicks < 23) {
                            if (stage == 1) {
                                for (int i = 0; i < 4; i++) {
                                    cloudImages[i] = Image.createImage("/cloud" + i + ".png");
                                }
                                if (backgrounds[0] == null) {
                                    backgrounds[0] = Image.createImage("/1.png");
                                }
                            } else if (stage == 2) {
                                for (int i = 0; i < 4; i++) {
                                    cloudImages[i] = null;
                                }
                                backgrounds[0] = null;
                                System.gc();
                                if (backgrounds[1] == null) {
                                    backgrounds[1] = Image.createImage("/2.png");
                                }
                            } else if (stage == 3) {
                                backgrounds[1] = null;
                                System.gc();
                                if (backgrounds[2] == null) {
                                    backgrounds[2] = Image.createImage("/0.png");
                                }
                            }
                        } else {
                            setScreen(GAME_STATE_GAMEPLAY);
                        }
                    }
                    stateTicks++;
                } catch (Exception e) {
                }
                break;
            case GAME_STATE_GAMEPLAY:
                // Paused ticks skip all gameplay, including the timers and the respawn count.
                if (paused) {
                    break;
                }
                // While the player is down, roundTimer counts ticks. On the 29th tick the player
                // respawns at the left edge, 15 pixels above mid-height, with 30 ticks of
                // invulnerability, or the game ends if no lives remain. Respawn also clears the
                // transform and sets score to 0, which drops the form level to 0.
                if (!playing) {
                    prevPlayerY = playerY;
                    roundTimer++;
                    if (roundTimer > 28) {
                        roundTimer = 0;
                        if (lives > 0) {
                            playing = true;
                            playerVelX = 0;
                            playerVelY = 0;
                            invulnTicks = 30;
                            playerX = 0;
                            playerY = screenHeight / 2 - 15;
                            lives--;
                            spawnEnabled = true;
                            transformTimer = 0;
                            powerTimer = 0;
                            powerState = 0;
                            formLevel = 0;
                            energyBars = 10;
                            levelReached[2] = false;
                            levelReached[1] = false;
                            levelReached[0] = false;
                            score = 0;
                        } else {
                            gameOverFlag = true;
                            outOfLives = true;
                        }
                    }
                }
                bossHit = false;
                if (cooldownTicks > 0) {
                    cooldownTicks--;
                }
                if (invulnTicks > 0) {
                    invulnTicks--;
                }
                if (stageIntroTicks > 0) {
                    stageIntroTicks--;
                }
                if (messageTicks > 0) {
                    messageTicks--;
                }
                // allDone was set by a kill on an earlier tick. After the switch to the all clear
                // screen, the rest of this tick's gameplay update still runs.
                if (allDone) {
                    menuOpen = false;
                    setScreen(GAME_STATE_ALL_CLEAR);
                }
                // player bullets move twice per tick
                for (int pass = 0; pass < 2; pass++) {
                    // Each pass moves every live bullet by its step and then tests it, so at dx 6
                    // a bullet covers 12 pixels per tick. A bullet leaves only past the right or
                    // bottom edge.
                    for (int b = 0; b < 30; b++) {
                        if (bulletLive[b]) {
                            bulletX[b] += bulletDx[b];
                            bulletY[b] += bulletDy[b];
                            if (bulletX[b] > screenWidth + 1) {
                                bulletLive[b] = false;
                            }
                            if (bulletY[b] > screenHeight + 10) {
                                bulletLive[b] = false;
                            }
                            // Each bullet is a 7 x 6 box. The enemy loop does not stop after a
                            // hit, so one bullet can damage every enemy it overlaps in the same
                            // pass.
                            for (int o = 0; o < 30; o++) {
                                if (objectKind[o] != 0 && objectActive[o] && bulletX[b] < objectX[o] + objectW[o]
                                        && bulletX[b] + 7 > objectX[o] && bulletY[b] < objectY[o] + objectH[o]
                                        && bulletY[b] + 6 > objectY[o]) {
                                    bulletLive[b] = false;
                                    if (objectKind[o] == 10) {
                                        bossHit = true;
                                    }
                                    // Damage is 1, plus 1 for an active transform at form level 2
                                    // or higher, plus 1 for weapons 2 and 12 or 2 for weapons 3
                                    // and 13. For example, weapon 13 while transformed at level 2
                                    // deals 4, so a kind 7 enemy with 10 hit points falls on the
                                    // third hit.
                                    if (powerState == 1 && formLevel >= 2) {
                                        objectHp[o]--;
                                    }
                                    if (weaponType == 2 || weaponType == 12) {
                                        objectHp[o]--;
                                    }
                                    if (weaponType == 3 || weaponType == 13) {
                                        objectHp[o] -= 2;
                                    }
                                    objectHp[o]--;
                                    // A kill keeps the slot in use: objectKind keeps its value so
                                    // the wreck can fall, and a nonzero dropType starts its item
                                    // at the enemy's position.
                                    if (objectHp[o] <= 0) {
                                        if (objectKind[o] == 10) {
                                            allDone = true;
                                        }
                                        itemTaken[o] = true;
                                        hitScore[o] = objectScore[o];
                                        addScore(hitScore[o]);
                                        deathX[o] = objectX[o];
                                        deathY[o] = objectY[o];
                                        if (dropType[o] != 0) {
                                            dropActive[o] = true;
                                            dropX[o] = objectX[o];
                                            dropY[o] = objectY[o];
                                        }
                                        objectActive[o] = false;
                                        if (objectKind[o] == 10) {
                                            stageClear = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // item pickup
                for (int i = 0; i < 30; i++) {
                    // Pickup tests a 20 x 25 box at the player against a 16 x 11 box at the item.
                    // It does not check whether the player is alive.
                    if (dropActive[i] && dropX[i] < playerX + 20 && dropX[i] + 16 > playerX
                            && dropY[i] < playerY + 25 && dropY[i] + 11 > playerY) {
                        // Items 4, 6 and 3 belong to weapons 1, 2 and 3. With their base weapon
                        // they upgrade it; with the upgrade they pay 300, 400 or 500 points; with
                        // any other weapon they switch to their own base weapon. The other types
                        // only pay points: 1 and 8 pay 300, 2 pays 200, 5 pays 500, 7 pays 700 and
                        // 9 pays 400.
                        if (dropType[i] == 4) {
                            if (weaponType == 1) {
                                weaponType = 11;
                            } else if (weaponType == 11) {
                                addScore(300);
                                scoreFloating[i] = true;
                                floatScore[i] = 300;
                                floatX[i] = dropX[i];
                                floatY[i] = dropY[i];
                            } else {
                                weaponType = 1;
                            }
                        } else if (dropType[i] == 6) {
                            if (weaponType == 2) {
                                weaponType = 12;
                            } else if (weaponType == 12) {
                                addScore(400);
                                scoreFloating[i] = true;
                                floatScore[i] = 400;
                                floatX[i] = dropX[i];
                                floatY[i] = dropY[i];
                            } else {
                                weaponType = 2;
                            }
                        } else if (dropType[i] == 3) {
                            if (weaponType == 3) {
                                weaponType = 13;
                            } else if (weaponType == 13) {
                                addScore(500);
                                scoreFloating[i] = true;
                                floatScore[i] = 500;
                                floatX[i] = dropX[i];
                                floatY[i] = dropY[i];
                            } else {
                                weaponType = 3;
                            }
                        } else if (dropType[i] == 1) {
                            addScore(300);
                            scoreFloating[i] = true;
                            floatScore[i] = 300;
                            floatX[i] = dropX[i];
                            floatY[i] = dropY[i];
                        } else if (dropType[i] == 5) {
                            addScore(500);
                            scoreFloating[i] = true;
                            floatScore[i] = 500;
                            floatX[i] = dropX[i];
                            floatY[i] = dropY[i];
                        } else if (dropType[i] == 2) {
                            addScore(200);
                            scoreFloating[i] = true;
                            floatScore[i] = 200;
                            floatX[i] = dropX[i];
                            floatY[i] = dropY[i];
                        } else if (dropType[i] == 7) {
                            addScore(700);
                            scoreFloating[i] = true;
                            floatScore[i] = 700;
                            floatX[i] = dropX[i];
                            floatY[i] = dropY[i];
                        } else if (dropType[i] == 8) {
                            addScore(300);
                            scoreFloating[i] = true;
                            floatScore[i] = 300;
                            floatX[i] = dropX[i];
                            floatY[i] = dropY[i];
                        } else if (dropType[i] == 9) {
                            addScore(400);
                            scoreFloating[i] = true;
                            floatScore[i] = 400;
                            floatX[i] = dropX[i];
                            floatY[i] = dropY[i];
                        }
                        // Clearing dropType frees the slot for spawnObject, once objectKind is 0
                        // as well.
                        dropActive[i] = false;
                        dropPhase[i] = 0;
                        dropType[i] = 0;
                    }
                }
                // even item types bounce around the screen, odd ones drift left
                for (int i = 0; i < 30; i++) {
                    if (dropActive[i]) {
                        if (dropType[i] % 2 == 0) {
                            // Even types move in phases. Phase 0 goes left 2 per tick until x
                            // reaches 50. Phase 1 goes down-right 1 per tick until 35 pixels from
                            // the bottom or 40 from the right. Phase 2 goes up-left until x
                            // reaches 30 or y drops below 30. Phase 3 goes right until 20 pixels
                            // past the right edge, where the item ends.
                            switch (dropPhase[i]) {
                                case 0:
                                    dropX[i] -= 2;
                                    if (dropX[i] <= 50) {
                                        dropPhase[i] = 1;
                                    }
                                    break;
                                case 1:
                                    dropX[i]++;
                                    dropY[i]++;
                                    if (dropY[i] >= screenHeight - 35 || dropX[i] >= screenWidth - 40) {
                                        dropPhase[i] = 2;
                                    }
                                    break;
                                case 2:
                                    dropX[i]--;
                                    dropY[i]--;
                                    if (dropX[i] <= 30 || dropY[i] < 30) {
                                        dropPhase[i] = 3;
                                    }
                                    break;
                                case 3:
                                    dropX[i]++;
                                    if (dropX[i] > screenWidth + 20) {
                                        dropActive[i] = false;
                                        dropPhase[i] = 0;
                                        dropType[i] = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            dropX[i] -= 2;
                            if (dropX[i] < -25) {
                                dropActive[i] = false;
                                dropType[i] = 0;
                            }
                        }
                    }
                }
                // the player fires every 4 ticks
                if (playing && bombCooldown == 0) {
                    // fireTicks starts at 0 in resetRound, so the first volley comes on the first
                    // tick; after that it refills to 4. When all 30 bullet slots are live, each
                    // extra shot is dropped.
                    fireTicks--;
                    if (fireTicks <= 0) {
                        // Shots start at playerX + 17, playerY + 10 and move 6 pixels right per
                        // step; dy 2 or 4 fans them downward, and weapon 11 adds -2 and -4 when
                        // transformed. Weapons 2 and 3 fire two parallel shots at y - 4 and y + 12
                        // when transformed. Their upgrades swap the patterns: parallel shots
                        // normally, a three-way fan when transformed. The weapon 1, 2 and 3
                        // families use bullet kinds 0, 1 and 2.
                        if (weaponType == 1) {
                            spawnBullet(0, 6, 0, playerX + 17, playerY + 10);
                            if (powerState == 1) {
                                spawnBullet(0, 6, 2, playerX + 17, playerY + 10);
                                spawnBullet(0, 6, 4, playerX + 17, playerY + 10);
                            }
                        } else if (weaponType == 11) {
                            spawnBullet(0, 6, 0, playerX + 17, playerY + 10);
                            spawnBullet(0, 6, 2, playerX + 17, playerY + 10);
                            spawnBullet(0, 6, 4, playerX + 17, playerY + 10);
                            if (powerState == 1) {
                                spawnBullet(0, 6, -2, playerX + 17, playerY + 10);
                                spawnBullet(0, 6, -4, playerX + 17, playerY + 10);
                            }
                        } else if (weaponType == 2) {
                            if (powerState == 1) {
                                spawnBullet(1, 6, 0, playerX + 17, playerY - 4);
                                spawnBullet(1, 6, 0, playerX + 17, playerY + 12);
                            } else {
                                spawnBullet(1, 6, 0, playerX + 17, playerY + 10);
                            }
                        } else if (weaponType == 12) {
                            if (powerState == 1) {
                                spawnBullet(1, 6, 0, playerX + 17, playerY + 10);
                                spawnBullet(1, 6, 2, playerX + 17, playerY + 10);
                                spawnBullet(1, 6, 4, playerX + 17, playerY + 10);
                            } else {
                                spawnBullet(1, 6, 0, playerX + 17, playerY - 4);
                                spawnBullet(1, 6, 0, playerX + 17, playerY + 12);
                            }
                        } else if (weaponType == 3) {
                            if (powerState == 1) {
                                spawnBullet(2, 6, 0, playerX + 17, playerY - 4);
                                spawnBullet(2, 6, 0, playerX + 17, playerY + 12);
                            } else {
                                spawnBullet(2, 6, 0, playerX + 17, playerY + 10);
                            }
                        } else if (weaponType == 13) {
                            if (powerState == 1) {
                                spawnBullet(2, 6, 0, playerX + 17, playerY + 10);
                                spawnBullet(2, 6, 2, playerX + 17, playerY + 10);
                                spawnBullet(2, 6, 4, playerX + 17, playerY + 10);
                            } else {
                                spawnBullet(2, 6, 0, playerX + 17, playerY - 4);
                                spawnBullet(2, 6, 0, playerX + 17, playerY + 12);
                            }
                        }
                        fireTicks = 4;
                    }
                }
                // Enemy shots move once per tick, unlike player bullets. Only kinds 0 to 2 move
                // here. A shot is dropped once x reaches -30 or y reaches screenHeight + 30.
                for (int i = 0; i < 100; i++) {
                    if (enemyShotActive[i]) {
                        switch (enemyShotKind[i]) {
                            case 0:
                            case 1:
                            case 2:
                                enemyShotX[i] += enemyShotDx[i];
                                enemyShotY[i] += enemyShotDy[i];
                                if (enemyShotX[i] <= -30) {
                                    enemyShotActive[i] = false;
                                }
                                if (enemyShotY[i] >= screenHeight + 30) {
                                    enemyShotActive[i] = false;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Once the boss phase reaches 2, this whole loop is skipped: enemies stop moving
                // and firing, and wrecks are no longer freed.
                if (bossPhaseState != 2) {
                    for (int i = 0; i < 30; i++) {
                        if (objectKind[i] != 0 && !objectActive[i]) {
                            // destroyed enemies are removed after 40 ticks
                            objectAge[i]++;
                            if (objectAge[i] >= 40) {
                                objectKind[i] = 0;
                            }
                        } else {
                            // Each kind moves by its own pattern, and an unknown kind is cleared
                            // on its first update. removeObject counts the enemy as missed; kinds
                            // that clear objectKind and dropType themselves leave missCount
                            // unchanged.
                            switch (objectKind[i]) {
                                case 0:
                                    break;
                                case 1:
                                    // Kind 1 moves left 1 pixel per tick until x is at most half
                                    // its image width. It then moves down 2 per tick until it
                                    // touches the bottom, then up 2 per tick until it leaves the
                                    // top.
                                    switch (pathPhase[i]) {
                                        case 0:
                                            objectX[i]--;
                                            if (objectX[i] <= enemyImages[0].getWidth() / 2) {
                                                pathPhase[i] = 1;
                                            }
                                            break;
                                        case 1:
                                            objectY[i] += 2;
                                            if (objectY[i] >= screenHeight - enemyImages[0].getHeight()) {
                                                pathPhase[i] = 2;
                                            }
                                            break;
                                        case 2:
                                            objectY[i] -= 2;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (objectY[i] < -enemyImages[0].getHeight()) {
                                        removeObject(i);
                                    }
                                    // The first shot comes at tick 60. Resetting the timer to -10
                                    // puts each later shot 70 ticks after the previous one. The
                                    // shot is kind 0 with dx -3 and dy 2.
                                    objectFireTimer[i]++;
                                    if (objectFireTimer[i] >= 60) {
                                        spawnEnemyShot(0, objectX[i], objectY[i], -3, 2);
                                        objectFireTimer[i] = -10;
                                    }
                                    if (objectX[i] < -enemyImages[0].getWidth() / 2) {
                                        removeObject(i);
                                    }
                                    break;
                                case 2:
                                    objectX[i] -= 2;
                                    if (objectX[i] < -enemyImages[1].getWidth() / 2) {
                                        removeObject(i);
                                    }
                                    break;
                                case 3:
                                    // Kind 3 rises 3 and moves left 1 per tick until y is 50, then
                                    // sinks 2 straight down until the bottom, and repeats. Waves
                                    // that spawn it below the screen rely on the rising phase to
                                    // bring it into view.
                                    switch (pathPhase[i]) {
                                        case 0:
                                            objectX[i]--;
                                            objectY[i] -= 3;
                                            if (objectY[i] <= 50) {
                                                pathPhase[i] = 1;
                                            }
                                            break;
                                        case 1:
                                            objectY[i] += 2;
                                            if (objectY[i] >= screenHeight - enemyImages[2].getHeight()) {
                                                pathPhase[i] = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (objectX[i] < -33) {
                                        objectKind[i] = 0;
                                        dropType[i] = 0;
                                    }
                                    // Every 40 ticks it fires a kind 1 shot aimed from its own
                                    // top-left corner at the player's. With scale 1, the shot
                                    // moves 9 pixels per tick along the longer axis.
                                    objectFireTimer[i]++;
                                    if (objectFireTimer[i] >= 40) {
                                        aimVector = computeAim(objectX[i], objectY[i], playerX, playerY, 1);
                                        spawnEnemyShot(1, objectX[i], objectY[i], aimVector[0], aimVector[1]);
                                        objectFireTimer[i] = 0;
                                    }
                                    break;
                                case 4:
                                    objectX[i] -= 2;
                                    if (objectX[i] < -30) {
                                        removeObject(i);
                                    }
                                    break;
                                case 5:
                                    objectY[i]++;
                                    objectX[i] -= 2;
                                    if (objectX[i] < -30) {
                                        removeObject(i);
                                    }
                                    break;
                                case 6:
                                    // Kind 6 zigzags left 1 pixel per tick. It sinks 2 per tick
                                    // until half its height from the bottom, then rises 3 per tick
                                    // until half its height above the top.
                                    switch (pathPhase[i]) {
                                        case 0:
                                            objectX[i]--;
                                            objectY[i] += 2;
                                            if (objectY[i] >= screenHeight - enemyImages[5].getHeight() / 2) {
                                                pathPhase[i] = 1;
                                            }
                                            break;
                                        case 1:
                                            objectX[i]--;
                                            objectY[i] -= 3;
                                            if (objectY[i] <= -enemyImages[5].getHeight() / 2) {
                                                pathPhase[i] = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (objectX[i] < -enemyImages[5].getWidth() / 2) {
                                        removeObject(i);
                                    }
                                    break;
                                case 7:
                                    // Kind 7 sinks 1 per tick until y reaches screenHeight / 2 +
                                    // 30, then moves left 3 per tick.
                                    if (objectY[i] < screenHeight / 2 + 30) {
                                        objectY[i]++;
                                    } else {
                                        objectX[i] -= 3;
                                    }
                                    if (objectX[i] < -enemyImages[6].getWidth() / 2) {
                                        objectKind[i] = 0;
                                        dropType[i] = 0;
                                    }
                                    break;
                                case 8:
                                    objectX[i] -= 3;
                                    if (objectX[i] < -enemyImages[7].getWidth() / 3) {
                                        objectKind[i] = 0;
                                        dropType[i] = 0;
                                    }
                                    break;
                                case 9:
                                    // Kind 9 moves down-left and is cleared 100 pixels below the
                                    // screen. Waves 22 to 24 start it well above the screen.
                                    objectX[i] -= 2;
                                    objectY[i] += 3;
                                    if (objectY[i] > screenHeight + 100) {
                                        objectKind[i] = 0;
                                        dropType[i] = 0;
                                    }
                                    break;
                                case 10:
                                    // the boss circles the right half of the screen
                                    switch (pathPhase[i]) {
                                        // The boss loops: left 2 per tick until the screen middle,
                                        // up 3 to the top, down 4 to the bottom, then right 2
                                        // until only a third of its width remains on screen, and
                                        // again.
                                        case 0:
                                            objectX[i] -= 2;
                                            if (objectX[i] <= screenWidth / 2) {
                                                pathPhase[i] = 1;
                                            }
                                            break;
                                        case 1:
                                            objectY[i] -= 3;
                                            if (objectY[i] <= 0) {
                                                pathPhase[i] = 2;
                                            }
                                            break;
                                        case 2:
                                            objectY[i] += 4;
                                            if (objectY[i] >= screenHeight - enemyImages[9].getHeight()) {
                                                pathPhase[i] = 3;
                                            }
                                            break;
                                        case 3:
                                            objectX[i] += 2;
                                            if (objectX[i] > screenWidth - enemyImages[9].getWidth() / 3) {
                                                pathPhase[i] = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Every 35 ticks five kind 1 shots fan out at dx -3 with dy 0,
                                    // 2, 4, -2 and -4. Every 80 ticks a kind 2 shot flies at dx
                                    // -5, so both fire together every 560 ticks. The boss has no
                                    // exit test and stays until killed.
                                    objectFireTimer[i]++;
                                    if (objectFireTimer[i] % 35 == 0) {
                                        spawnEnemyShot(1, objectX[i] + 11, objectY[i] + 3, -3, 0);
                                        spawnEnemyShot(1, objectX[i] + 11, objectY[i] + 3, -3, 2);
                                        spawnEnemyShot(1, objectX[i] + 11, objectY[i] + 3, -3, 4);
                                        spawnEnemyShot(1, objectX[i] + 11, objectY[i] + 3, -3, -2);
                                        spawnEnemyShot(1, objectX[i] + 11, objectY[i] + 3, -3, -4);
                                    }
                                    if (objectFireTimer[i] % 80 == 0) {
                                        spawnEnemyShot(2, objectX[i] + 11, objectY[i] + 3, -5, 0);
                                    }
                                    break;
                                case 11:
                                    objectY[i] += 7;
                                    objectX[i] -= 2;
                                    if (objectY[i] > screenHeight + 10) {
                                        objectKind[i] = 0;
                                        dropType[i] = 0;
                                    }
                                    break;
                                default:
                                    objectY[i] += 6;
                                    System.out.println("default");
                                    objectKind[i] = 0;
                                    break;
                            }
                        }
                    }
                }
                // The player's hit box is 14 x 21 at playerX, playerY, smaller than the 25 x 21
                // area used when clamping to the screen. Touching an enemy does not harm the
                // enemy.
                if (playing) {
                    // a fully transformed player is immune to collisions
                    for (int i = 0; i < 30; i++) {
                        if (invulnTicks < 1 && objectKind[i] != 0 && objectActive[i]
                                && playerX < objectX[i] + objectW[i] && playerX + 14 > objectX[i]
                                && playerY < objectY[i] + objectH[i] && playerY + 21 > objectY[i]
                                && (powerState != 1 || formLevel != 3)) {
                            playing = false;
                        }
                    }
                    // Shot hit sizes by enemyShotKind. The test uses half of each, so a kind 1 shot
                    // is a 2 x 2 box at its top-left corner.
                    int[] enemyShotW = {2, 4, 4, 4, 2, 4, 6, 4, 8, 4, 4, 6};
                    int[] enemyShotH = {2, 4, 4, 4, 6, 4, 6, 4, 8, 4, 4, 6};
                    // A shot that hits is removed unless its kind is 8, even when a fully
                    // transformed player takes no harm from it.
                    for (int i = 0; i < 100; i++) {
                        if (invulnTicks < 1 && enemyShotActive[i]
                                && playerX < enemyShotX[i] + enemyShotW[enemyShotKind[i]] / 2
                                && playerX + 14 > enemyShotX[i]
                                && playerY < enemyShotY[i] + enemyShotH[enemyShotKind[i]] / 2
                                && playerY + 21 > enemyShotY[i]) {
                            if (enemyShotKind[i] != 8) {
                                enemyShotActive[i] = false;
                            }
                            if (powerState != 1 || formLevel != 3) {
                                playing = false;
                            }
                        }
                    }
                }
                switch (bossPhaseState) {
                    case 0:
                        // resetRound leaves spawnDelay at 0, so the first timeline step runs on
                        // the first gameplay tick. Later steps come 17 ticks apart, about 1.7
                        // seconds at the 100 ms tick.
                        spawnDelay--;
                        if (spawnDelay <= 0) {
                            advanceTimeline();
                            spawnDelay = 17;
                        }
                        break;
                    case 1:
                        phaseTicks++;
                        // After 45 ticks in phase 1, the timeline stops, enemies freeze and
                        // setupBosses fills the boss slots.
                        if (phaseTicks >= 45) {
                            bossPhaseState = 2;
                            setupBosses(stage);
                        }
                        break;
                    default:
                        break;
                }
                // Game over takes priority over stage clear. With gameOverFlag set, endTicks
                // counts to 50 and the title returns; otherwise stageClear counts victoryTicks to
                // 40 and opens the victory screen.
                if (!gameOverFlag) {
                    if (!stageClear) {
                        break;
                    }
                    victoryTicks++;
                    if (victoryTicks >= 40) {
                        System.out.println("dd");
                        setScreen(GAME_STATE_VICTORY);
                    }
                    break;
                }
                endTicks++;
                if (endTicks >= 50) {
                    menuOpen = false;
                    setScreen(GAME_STATE_TITLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Takes the current stage's timeline, passes the entry at timelineIndex to spawnWave and moves
     * the index on by one. The array is rebuilt on every call, and entries with no case in
     * spawnWave, such as 0, spawn nothing. For example, stage 1 holds wave 1 at index 3, so it
     * arrives on the fourth call, 51 ticks after the first.
     */
    public void advanceTimeline() {
        int[] timeline;
        switch (stage) {
            case 1:
                timeline = new int[]{0, 0, 0, 1, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 14, 0, 0, 0, 0, 5, 0, 0,
                        12, 0, 0, 2, 0, 0, 0, 9, 0, 0, 0, 0, 0, 22, 0, 0, 0, 7, 0, 0, 0, 0, 0, 9, 0, 16, 0, 0, 0, 0, 13,
                        0, 10, 0, 15, 0, 0, 0, 13, 0, 4, 0, 12, 0, 0, 0, 0, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 5, 0,
                        0, 0, 0, 24, 0, 0, 0, 0, 0, 0, 1, 0, 0, 77, 0, 0, 0, 0};
                break;
            case 2:
                timeline = new int[]{0, 0, 10, 3, 0, 0, 20, 0, 0, 21, 0, 0, 0, 16, 0, 0, 9, 5, 0, 0, 0, 9, 0, 13, 0,
                        3, 0, 0, 0, 5, 18, 2, 5, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 7, 0, 0, 0, 9, 0, 12, 0, 16, 0,
                        0, 0, 0, 0, 1, 0, 0, 8, 0, 16, 0, 0, 0, 3, 0, 0, 16, 0, 0, 0, 0, 0, 12, 0, 0, 9, 0, 0, 11, 0, 5,
                        0, 0, 0, 0, 24, 0, 4, 0, 6, 0, 0, 1, 11, 0, 28, 0, 0, 0, 0};
                break;
            case 3:
                timeline = new int[]{0, 0, 10, 3, 0, 0, 20, 0, 0, 21, 0, 0, 0, 16, 0, 0, 9, 5, 0, 0, 0, 9, 0, 13, 0,
                        3, 0, 0, 0, 5, 18, 2, 5, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 7, 0, 0, 0, 9, 0, 12, 0, 16, 0,
                        0, 0, 0, 30, 0, 0, 0, 0, 10, 0, 11, 0, 0, 0, 0, 0, 1, 0, 0, 6, 0, 0, 0, 3, 0, 9, 0, 0, 0, 0, 0,
                        0, 12, 0, 0, 2, 0, 0, 0, 0, 5, 0, 0, 0, 0, 24, 0, 0, 0, 0, 0, 0, 1, 0, 0, 77, 0, 0, 0, 0};
                break;
            case 4:
                timeline = new int[]{0, 0, 0, 0, 0};
                break;
            case 5:
                timeline = new int[]{0, 0, 13, 0, 14, 0, 15, 0, 16, 0, 0, 15, 0, 16, 0, 17, 18, 0, 0, 13, 17, 0, 19, 0,
                        19, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                break;
            default:
                timeline = null;
                break;
        }
        // 28 marks the end of the stage, 77 jumps ahead in the timeline
        if (timeline[timelineIndex] == 28) {
            stageClear = true;
        }
        // Entry 77 moves the index to 81 and plays that entry at once in its place; the increment
        // below then moves on to 82.
        if (timeline[timelineIndex] == 77) {
            timelineIndex = 81;
        }
        // Entry 28 both marks the stage clear and spawns wave 28.
        spawnWave(timeline[timelineIndex]);
        timelineIndex++;
    }

    /**
     * Moves to the next stage, back to 1 after 3, and clears the round. Lives, weapon, player form
     * and best score carry over, because resetRound leaves them alone.
     */
    public void nextStage() {
        stage++;
        if (stage > 3) {
            stage = 1;
        }
        resetRound();
    }

    /**
     * Frees an enemy slot that left the screen, drops any item it still carried, and counts it as
     * missed for progressPercent.
     */
    public void removeObject(int index) {
        objectKind[index] = 0;
        dropType[index] = 0;
        missCount++;
    }

    /**
     * Adds points, caps score at 99999999 and raises bestScore when it is passed. Only six digits
     * are drawn, so a score of 1234567 shows as 234567.
     */
    public void addScore(int points) {
        score += points;
        if (score > 99999999) {
            score = 99999999;
        }
        if (bestScore < score) {
            bestScore = score;
        }
    }

    /**
     * Puts a player bullet in the lowest free of the 30 slots; with none free, the shot is
     * dropped. The arguments are kind, dx, dy, x, y, an order different from spawnEnemyShot.
     */
    public void spawnBullet(int kind, int dx, int dy, int x, int y) {
        int slot = 0;
        while (slot < 30) {
            if (bulletLive[slot]) {
                slot++;
                continue;
            }
            bulletLive[slot] = true;
            bulletKind[slot] = kind;
            bulletX[slot] = x;
            bulletY[slot] = y;
            bulletDx[slot] = dx;
            bulletDy[slot] = dy;
            bulletFrames[slot] = 0;
            break;
        }
    }

    /**
     * Puts an enemy shot in the lowest free of the 100 slots, taking kind, x, y, dx, dy in that
     * order. With every slot busy, the shot is dropped.
     */
    public void spawnEnemyShot(int kind, int x, int y, int dx, int dy) {
        int slot = 0;
        while (slot < 100) {
            if (enemyShotActive[slot]) {
                slot++;
                continue;
            }
            enemyShotActive[slot] = true;
            enemyShotKind[slot] = kind;
            enemyShotX[slot] = x;
            enemyShotY[slot] = y;
            enemyShotDx[slot] = dx;
            enemyShotDy[slot] = dy;
            enemyShotTicks[slot] = 0;
            break;
        }
    }

    /**
     * Turns a timeline entry into enemies through spawnObject(kind, x, y, drop), placing most of
     * them just past the right edge. drop is the item type left behind on a kill, 0 for none.
     * Entries with no case spawn nothing.
     */
    public void spawnWave(int wave) {
        switch (wave) {
            case 1:
                spawnObject(1, screenWidth, 24, 1);
                spawnObject(1, screenWidth + 8, 98, 2);
                spawnObject(1, screenWidth, 179, 3);
                break;
            case 2:
                spawnObject(1, screenWidth + 3, 35, 2);
                spawnObject(1, screenWidth, 110, 4);
                break;
            case 3:
                spawnObject(2, screenWidth + 105, (screenHeight - 50) / 2, 4);
                spawnObject(2, screenWidth + 35, (screenHeight - 50) / 2 - 40, 4);
                spawnObject(2, screenWidth + 35, (screenHeight - 50) / 2 + 40, 6);
                spawnObject(2, screenWidth + 70, (screenHeight - 50) / 2 - 20, 5);
                spawnObject(2, screenWidth + 70, (screenHeight - 50) / 2 + 20, 7);
                break;
            case 4:
                spawnObject(2, screenWidth + 31, (screenHeight - 30) / 2, 1);
                spawnObject(2, screenWidth + 31 + 34, (screenHeight - 30) / 2 - 20, 3);
                spawnObject(2, screenWidth + 31 + 34, (screenHeight - 30) / 2 + 20, 5);
                spawnObject(2, screenWidth + 31 + 68, (screenHeight - 30) / 2 - 40, 7);
                spawnObject(2, screenWidth + 31 + 68, (screenHeight - 30) / 2 + 40, 5);
                break;
            case 5:
                // These two start below the screen; kind 3 rises first, which brings them into
                // view.
                spawnObject(3, screenWidth - 10, screenHeight + 20, 6);
                spawnObject(3, screenWidth - 30, screenHeight + 60, 3);
                break;
            case 6:
                spawnObject(3, screenWidth, 32, 6);
                spawnObject(3, screenWidth, 40, 5);
                spawnObject(3, screenWidth, 36, 8);
                break;
            case 7:
                spawnObject(4, screenWidth + 4, 50, 7);
                spawnObject(4, screenWidth + 6, 150, 4);
                break;
            case 9:
                spawnObject(5, screenWidth + 10, -19, 2);
                spawnObject(5, screenWidth + 18, 31, 8);
                spawnObject(5, screenWidth + 26, 81, 1);
                spawnObject(5, screenWidth + 50, 100, 8);
                break;
            case 11:
                spawnObject(6, screenWidth + 70, 50, 3);
                spawnObject(6, screenWidth + 32, 30, 1);
                break;
            case 12:
                spawnObject(6, screenWidth + 32, 30, 9);
                spawnObject(6, screenWidth + 70, -20, 4);
                spawnObject(6, screenWidth + 70, -60, 8);
                break;
            case 13:
                spawnObject(7, screenWidth, 30, 1);
                spawnObject(7, screenWidth + 20, 10, 1);
                break;
            case 14:
                spawnObject(7, screenWidth, 100, 2);
                break;
            case 15:
                spawnObject(8, screenWidth, (screenHeight - enemyImages[7].getHeight()) / 2, 2);
                spawnObject(8, screenWidth - 40, (screenHeight - enemyImages[7].getHeight()) / 2 - 20, 2);
                break;
            case 16:
                spawnObject(8, screenWidth, (screenHeight - enemyImages[7].getHeight()) / 2 - 32, 6);
                spawnObject(8, screenWidth + 20, (screenHeight - enemyImages[7].getHeight()) / 2 - 32 - 20, 6);
                break;
            case 17:
                spawnObject(6, screenWidth / 2 - 48, -32, 7);
                spawnObject(6, screenWidth / 2 + 48, -32, 4);
                break;
            case 18:
                spawnObject(7, screenWidth / 2, 100, 6);
                break;
            case 19:
                spawnObject(7, screenWidth / 2 - 48, 80, 5);
                spawnObject(7, screenWidth / 2 + 48, 100, 3);
                break;
            case 20:
                spawnObject(8, screenWidth / 2, -12, 4);
                break;
            case 21:
                spawnObject(8, screenWidth / 2 + 20, -22, 3);
                spawnObject(8, screenWidth / 2 - 40, -30, 4);
                spawnObject(8, screenWidth / 2 + 40, -66, 2);
                spawnObject(8, screenWidth / 2 - 30, -56, 7);
                break;
            case 22:
                spawnObject(9, screenWidth + 50, -140, 6);
                spawnObject(9, screenWidth + 150, -270, 4);
                break;
            case 23:
                spawnObject(9, 130, -140, 5);
                break;
            case 24:
                spawnObject(9, screenWidth, -100, 6);
                break;
            case 28:
                spawnObject(7, screenWidth - enemyImages[6].getWidth(), screenHeight / 2, 7);
                break;
            case 30:
                // Wave 30 brings the kind 10 enemy, whose death clears the stage and leads to the
                // all clear screen. It carries no item.
                spawnObject(10, screenWidth + 40, screenHeight / 2, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Places an enemy of kind 1 to 10 in the lowest slot whose objectKind and dropType are both 0,
     * taking its size, points and hit points from the tables below. For example, kind 7 gets an 80
     * x 41 box, 200 points and 10 hit points, and kind 10 gets 85 x 88, 300 points and 1000 hit
     * points. With no free slot the enemy is not placed and totalSpawns does not grow.
     */
    public void spawnObject(int kind, int x, int y, int drop) {
        int[] widths = {0, 35, 17, 26, 28, 18, 36, 80, 18, 35, 85};
        int[] heights = {0, 22, 25, 24, 21, 14, 51, 41, 15, 30, 88};
        int[] scores = {0, 100, 150, 150, 300, 350, 400, 200, 550, 200, 300};
        int[] hitPoints = {0, 2, 4, 4, 4, 5, 5, 10, 8, 7, 1000};
        int slot = 0;
        while (slot < 30) {
            if (objectKind[slot] != 0 || dropType[slot] != 0) {
                slot++;
                continue;
            }
            totalSpawns++;
            objectKind[slot] = kind;
            objectActive[slot] = true;
            objectAge[slot] = 0;
            objectW[slot] = widths[kind];
            objectH[slot] = heights[kind];
            objectTicks[slot] = 0;
            objectFireTimer[slot] = 0;
            pathPhase[slot] = 0;
            objectScore[slot] = scores[kind];
            objectX[slot] = x;
            objectY[slot] = y;
            objectHp[slot] = hitPoints[kind];
            dropType[slot] = drop;
            break;
        }
    }

    /**
     * Clears all five boss slots, sets their frame limits from the tables, and fills slot 0 for
     * stage numbers 1 to 4. The tables have six entries, so stageNumber must be 0 to 5; for 0 or
     * 5, slot 0 stays empty and bossHpMax is 0.
     */
    public void setupBosses(int stageNumber) {
        int[] mainFrames = {0, 20000, 30000, 30000, 50000, 100000};
        int[] sideFrames = {0, 5000, 5000, 5000, 5000, 5000};
        for (int i = 0; i < 5; i++) {
            bossAlive[i] = false;
            bossKind[i] = 0;
            bossX[i] = 0;
            bossY[i] = 0;
            bossW[i] = 0;
            bossH[i] = 0;
            bossHp[i] = 0;
            bossPhase[i] = 0;
            bossTick[i] = 0;
            bossAttackTimer[i] = 0;
            bossFlashTimer[i] = 0;
            bossMaxFrames[i] = 0;
        }
        bossMaxFrames[0] = mainFrames[stageNumber];
        for (int i = 1; i < 5; i++) {
            bossMaxFrames[i] = sideFrames[stageNumber];
        }
        switch (stageNumber) {
            // The stage 1 boss starts left of the screen; those for stages 2 to 4 start above it.
            case 1:
                bossAlive[0] = true;
                bossKind[0] = 1;
                bossX[0] = -72;
                bossY[0] = screenHeight / 2;
                bossW[0] = 50;
                bossH[0] = 106;
                bossHp[0] = 300;
                bossPhase[0] = 0;
                bossTick[0] = 0;
                break;
            case 2:
                bossAlive[0] = true;
                bossKind[0] = 2;
                bossX[0] = screenWidth / 2 - 97;
                bossY[0] = -72;
                bossW[0] = 90;
                bossH[0] = 44;
                bossHp[0] = 400;
                bossPhase[0] = 0;
                bossTick[0] = 0;
                break;
            case 3:
                bossAlive[0] = true;
                bossKind[0] = 3;
                bossX[0] = screenWidth / 2;
                bossY[0] = -72;
                bossW[0] = 105;
                bossH[0] = 27;
                bossHp[0] = 700;
                bossPhase[0] = 0;
                bossTick[0] = 0;
                break;
            case 4:
                bossAlive[0] = true;
                bossKind[0] = 4;
                bossX[0] = screenWidth / 2;
                bossY[0] = -72;
                bossW[0] = 117;
                bossH[0] = 125;
                bossHp[0] = 1800;
                bossPhase[0] = 0;
                bossTick[0] = 0;
                break;
            default:
                break;
        }
        bossHpMax = bossHp[0];
    }

    /**
     * Drops the title, menu and intro images and asks for garbage collection before gameplay. The
     * title paint and the in-game menu reload what they need.
     */
    private void releaseMenuImages() {
        titleImage = null;
        arrowImage = null;
        fontImage = null;
        netLogo = null;
        spLogo = null;
        loadingBarImage = null;
        System.gc();
    }

    /**
     * Shuts the MIDlet down. Exceptions are ignored, so if destroyApp throws, notifyDestroyed is
     * not reached.
     */
    private void exitApp() {
        try {
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    /**
     * Consumes the one-shot key flags once per tick. A select or back press ends the call, so
     * movement is skipped for that tick. The fire flag and the direction flags fall through to
     * movement.
     */
    public void handleInput() {
        // Select acts on the screen shown now. The flag is cleared at the end, so each press acts
        // once.
        if (selectPressed) {
            switch (screenState) {
                case GAME_STATE_TITLE:
                    if (!menuOpen) {
                        switch (menuIndex) {
                            // Starting from the title assigns screenState directly instead of
                            // calling setScreen. menuIndex, stateTicks, frameDelay and the soft
                            // key labels therefore keep their title values on the confirm screen.
                            case 0:
                                screenState = GAME_STATE_CONFIRM;
                                paid = false;
                                break;
                            case 1:
                                pendingChoice = 3;
                                setScreen(GAME_STATE_HELP);
                                break;
                            case 2:
                                setScreen(GAME_STATE_ABOUT);
                                break;
                            case 3:
                                exitApp();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // the in-game menu has an extra "continue" entry first
                    switch (menuIndex) {
                        // Continue frees the menu images and returns to gameplay without resetting
                        // the round, so play resumes where the menu was opened.
                        case 0:
                            releaseMenuImages();
                            setScreen(GAME_STATE_GAMEPLAY);
                            break;
                        case 1:
                            screenState = GAME_STATE_CONFIRM;
                            paid = false;
                            break;
                        case 2:
                            pendingChoice = 3;
                            setScreen(GAME_STATE_HELP);
                            break;
                        case 3:
                            setScreen(GAME_STATE_ABOUT);
                            break;
                        case 4:
                            exitApp();
                            break;
                        default:
                            break;
                    }
                    break;
                case GAME_STATE_GAMEPLAY:
                    // Select during play opens the in-game menu, first loading its images, which
                    // were freed when the game started. paused is cleared so play runs again once
                    // continue is chosen. After game over, select does nothing here.
                    if (!gameOverFlag) {
                        paused = false;
                        menuOpen = true;
                        try {
                            if (titleImage == null) {
                                titleImage = Image.createImage("/title.png");
                            }
                            if (arrowImage == null) {
                                arrowImage = Image.createImage("/imgjt.png");
                            }
                            if (fontImage == null) {
                                fontImage = Image.createImage("/imgfont.png");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        setScreen(GAME_STATE_TITLE);
                    }
                    break;
                case GAME_STATE_ALL_CLEAR:
                    paused = false;
                    menuOpen = false;
                    setScreen(GAME_STATE_TITLE);
                    break;
                case GAME_STATE_HELP:
                    // Pages go 0, 1, 2 and then back to 0.
                    if (helpPage < 2) {
                        helpPage++;
                        break;
                    }
                    helpPage = 0;
                    break;
                case GAME_STATE_GAME_OVER:
                    // Form 1 goes on to the next stage as form 2; form 2 returns to the title.
                    if (playerForm == 1) {
                        nextStage();
                        playerForm++;
                        setScreen(GAME_STATE_STAGE_LOADING);
                        break;
                    }
                    setScreen(GAME_STATE_TITLE);
                    break;
                case 14:
                    setScreen(GAME_STATE_TITLE);
                    break;
                case GAME_STATE_VICTORY:
                    // Otherwise nextStage resets the round for the following stage, and its images
                    // load through the stage loading screen.
                    if (stage >= 5) {
                        setScreen(GAME_STATE_GAME_OVER);
                        break;
                    }
                    System.gc();
                    nextStage();
                    setScreen(GAME_STATE_STAGE_LOADING);
                    break;
                case GAME_STATE_CONFIRM:
                    // This call blocks the game thread until sendMessage returns, so no ticks run
                    // and no repaint is requested meanwhile; paying makes keyPressed ignore keys
                    // for that time. If the message is not reported sent, the client is dropped
                    // and the confirm screen stays.
                    if (selectPressed) {
                        selectPressed = false;
                        String number = "10086";
                        String content = "PAYMENT_CODE_PLACEHOLDER";
                        if (!paid) {
                            paying = true;
                            payment = PaymentClient.getInstance();
                            payment.sendMessage(number, content);
                            paid = payment.isSent();
                            paying = false;
                        }
                        if (paid) {
                            releaseMenuImages();
                            startNewGame();
                            setScreen(GAME_STATE_STAGE_LOADING);
                            break;
                        }
                        payment = null;
                        System.gc();
                    }
                    break;
                default:
                    break;
            }
            selectPressed = false;
            return;
        }
        // Back: the about screen goes to the title, and gameplay toggles the pause unless the game
        // is over. Help steps back a page, or leaves from page 0. The confirm screen returns to
        // the title by direct assignment, keeping menuIndex and the labels.
        if (backPressed) {
            switch (screenState) {
                case 4:
                case GAME_STATE_ABOUT:
                    setScreen(GAME_STATE_TITLE);
                    break;
                case GAME_STATE_GAMEPLAY:
                    if (!gameOverFlag) {
                        paused = !paused;
                    }
                    break;
                case GAME_STATE_HELP:
                    if (helpPage > 0) {
                        helpPage--;
                        break;
                    }
                    setScreen(GAME_STATE_TITLE);
                    break;
                case GAME_STATE_CONFIRM:
                    backPressed = false;
                    screenState = GAME_STATE_TITLE;
                    break;
                default:
                    break;
            }
            backPressed = false;
            return;
        }
        // Fire repeats the select actions on the title, all clear and victory screens, with two
        // differences. Continue on the in-game menu returns to gameplay without freeing the menu
        // images. On the victory screen, fire skips the garbage collection that select runs.
        if (firePressed) {
            switch (screenState) {
                case GAME_STATE_TITLE:
                    if (!menuOpen) {
                        switch (menuIndex) {
                            case 0:
                                screenState = GAME_STATE_CONFIRM;
                                paid = false;
                                break;
                            case 1:
                                pendingChoice = 3;
                                setScreen(GAME_STATE_HELP);
                                break;
                            case 2:
                                setScreen(GAME_STATE_ABOUT);
                                break;
                            case 3:
                                exitApp();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    switch (menuIndex) {
                        case 0:
                            setScreen(GAME_STATE_GAMEPLAY);
                            break;
                        case 1:
                            screenState = GAME_STATE_CONFIRM;
                            paid = false;
                            break;
                        case 2:
                            pendingChoice = 3;
                            setScreen(GAME_STATE_HELP);
                            break;
                        case 3:
                            setScreen(GAME_STATE_ABOUT);
                            break;
                        case 4:
                            exitApp();
                            break;
                        default:
                            break;
                    }
                    break;
                case GAME_STATE_ALL_CLEAR:
                    paused = false;
                    menuOpen = false;
                    setScreen(GAME_STATE_TITLE);
                    break;
                case GAME_STATE_VICTORY:
                    if (stage >= 5) {
                        setScreen(GAME_STATE_GAME_OVER);
                        break;
                    }
                    nextStage();
                    setScreen(GAME_STATE_STAGE_LOADING);
                    break;
                default:
                    break;
            }
            firePressed = false;
        }
        // Up and down do not move the title menu, which uses left and right.
        if (upPressed) {
            switch (screenState) {
                case 3:
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                    break;
                case 4:
                case GAME_STATE_ALL_CLEAR:
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                    break;
                default:
                    break;
            }
            upPressed = false;
        }
        if (downPressed) {
            switch (screenState) {
                case 3:
                    if (menuIndex < 3) {
                        menuIndex++;
                    }
                    break;
                case 4:
                    if (menuIndex == 2) {
                        menuIndex = 0;
                        break;
                    }
                    if (menuIndex < 3) {
                        menuIndex++;
                    }
                    break;
                case GAME_STATE_ALL_CLEAR:
                    if (menuIndex == 2) {
                        menuIndex = 0;
                        break;
                    }
                    if (menuIndex < 3) {
                        menuIndex++;
                    }
                    break;
                default:
                    break;
            }
            downPressed = false;
        }
        // Left steps back through the menu and wraps from 0 to the last entry: 3 in the main menu,
        // 4 in the in-game menu. During gameplay a held left key sets this flag every tick, so
        // menuIndex keeps changing until setScreen zeroes it when the menu opens.
        if (leftPressed) {
            switch (screenState) {
                case GAME_STATE_TITLE:
                case GAME_STATE_GAMEPLAY:
                    if (!menuOpen) {
                        if (menuIndex == 0) {
                            menuIndex = 3;
                            break;
                        }
                        if (menuIndex > -1) {
                            menuIndex--;
                        }
                        break;
                    }
                    if (menuIndex == 0) {
                        menuIndex = 4;
                        break;
                    }
                    if (menuIndex > -1) {
                        menuIndex--;
                    }
                    break;
                case GAME_STATE_VICTORY:
                    if (menuIndex == 0) {
                        menuIndex = 3;
                        break;
                    }
                    if (menuIndex > -1) {
                        menuIndex--;
                    }
                    break;
                default:
                    break;
            }
            leftPressed = false;
        }
        // Right steps forward and wraps from the last entry back to 0.
        if (rightPressed) {
            switch (screenState) {
                case GAME_STATE_TITLE:
                    if (!menuOpen) {
                        if (menuIndex == 3) {
                            menuIndex = 0;
                            break;
                        }
                        if (menuIndex < 5) {
                            menuIndex++;
                        }
                        break;
                    }
                    if (menuIndex == 4) {
                        menuIndex = 0;
                        break;
                    }
                    if (menuIndex < 5) {
                        menuIndex++;
                    }
                    break;
                case GAME_STATE_VICTORY:
                    if (menuIndex == 3) {
                        menuIndex = 0;
                        break;
                    }
                    if (menuIndex < 4) {
                        menuIndex++;
                    }
                    break;
                default:
                    break;
            }
            rightPressed = false;
        }
        switch (screenState) {
            case GAME_STATE_GAMEPLAY:
                // Movement reads the held-key bits, not the one-shot flags, so it repeats every
                // tick while a key is held. Two single directions can combine, such as 2 and 6 for
                // up-right. Setting the flags again feeds the menu cases above on the next tick.
                if (playing) {
                    // diagonal keys 1, 3, 7 and 9 take priority over single directions
                    if (0 != (keyMask & 0x20000)) {
                        movePlayerX(-3);
                        movePlayerY(-3);
                    } else if (0 != (keyMask & 0x80000)) {
                        movePlayerX(3);
                        movePlayerY(-3);
                    } else if (0 != (keyMask & 0x800000)) {
                        movePlayerX(-3);
                        movePlayerY(3);
                    } else if (0 != (keyMask & 0x2000000)) {
                        movePlayerX(3);
                        movePlayerY(3);
                    } else {
                        if (0 != (keyMask & 0x40000)) {
                            movePlayerY(-3);
                            upPressed = true;
                        }
                        if (0 != (keyMask & 0x100000)) {
                            movePlayerX(-3);
                            leftPressed = true;
                        }
                        if (0 != (keyMask & 0x400000)) {
                            movePlayerX(3);
                            rightPressed = true;
                        }
                        if (0 != (keyMask & 0x1000000)) {
                            movePlayerY(3);
                            downPressed = true;
                        }
                    }
                }
                // Clamping runs on every gameplay tick, paused or not. While the player is alive,
                // x stays in 0 to screenWidth - 25 and y in 0 to screenHeight - 21. While falling,
                // y may reach screenHeight, which leaves the sprite just below the visible area.
                if (playerX < 0) {
                    playerX = 0;
                }
                if (playerX > screenWidth - 25) {
                    playerX = screenWidth - 25;
                }
                if (playerY < 0) {
                    playerY = 0;
                }
                if (playing) {
                    if (playerY > screenHeight - 21) {
                        playerY = screenHeight - 21;
                    }
                    break;
                }
                if (playerY > screenHeight) {
                    playerY = screenHeight;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adjusts the x speed, then moves the player by it. A press against the current direction, or
     * from rest, sets the speed to 3, and each further call in the same direction adds 1. The
     * speed is kept between calls: five calls to the right from rest move 3 + 4 + 5 + 6 + 6 = 24
     * pixels, and a later press to the right starts again at 6.
     */
    public void movePlayerX(int direction) {
        // speed starts at 3 and accelerates up to 6
        if (direction < 0) {
            if (playerVelX >= 0) {
                playerVelX = -3;
            } else if (playerVelX > -6) {
                playerVelX--;
            }
        }
        if (direction > 0) {
            if (playerVelX <= 0) {
                playerVelX = 3;
            } else if (playerVelX < 6) {
                playerVelX++;
            }
        }
        playerX += playerVelX;
    }

    /**
     * Same rule as movePlayerX, applied to y, where a negative direction moves up.
     */
    public void movePlayerY(int direction) {
        if (direction < 0) {
            if (playerVelY >= 0) {
                playerVelY = -3;
            } else if (playerVelY > -6) {
                playerVelY--;
            }
        }
        if (direction > 0) {
            if (playerVelY <= 0) {
                playerVelY = 3;
            } else if (playerVelY < 6) {
                playerVelY++;
            }
        }
        playerY += playerVelY;
    }

    /**
     * Called from the confirm screen once paid is true. Sets stage 1, two spare lives, base weapon
     * 1, and playerForm from soundFlags[0], then lets resetRound clear the rest. bestScore is
     * kept.
     */
    public void startNewGame() {
        if (soundFlags[0]) {
            playerForm = 1;
        } else {
            playerForm = 2;
        }
        stage = 1;
        score = 0;
        killCount = 0;
        stageUnlocked = 0;
        bonusCount = 0;
        startMode = 2;
        sessionScore = 0;
        weaponType = 1;
        bonusCounters[0] = 0;
        phaseIndex = 1;
        spawnEnabled = true;
        outOfLives = false;
        lives = 2;
        resetRound();
    }

    /**
     * Clears everything tied to one round: transform state, score, flags, bullets, shots, enemies,
     * items and bosses. It places the player at the screen center and sets a 20 tick stage banner.
     * Lives, stage, weapon and bestScore are left as they are.
     */
    public void resetRound() {
        allDone = false;
        score = 0;
        levelReached[2] = false;
        levelReached[1] = false;
        levelReached[0] = false;
        formLevel = 0;
        transformTimer = 0;
        powerTimer = 0;
        powerState = 0;
        energyBars = 10;
        gameOverFlag = false;
        stageClear = false;
        playing = true;
        restartPending = false;
        stageFlag = false;
        roundTimer = 0;
        playerX = screenWidth / 2;
        playerY = screenHeight / 2;
        playerVelX = 0;
        playerVelY = 0;
        bombCooldown = 0;
        spareTimer = 0;
        bombFlag = false;
        for (int i = 0; i < 30; i++) {
            dropActive[i] = false;
        }
        timelineIndex = 0;
        spareTally = 0;
        bossPhaseState = 0;
        phaseTicks = 0;
        victoryTicks = 0;
        fireTicks = 0;
        bonusTimer = 0;
        stageIntroTicks = 20;
        cooldownTicks = 0;
        messageTicks = 0;
        endTicks = 0;
        progressPercent = 0;
        totalSpawns = 0;
        missCount = 0;
        for (int i = 0; i < 30; i++) {
            bulletLive[i] = false;
        }
        for (int i = 0; i < 100; i++) {
            enemyShotActive[i] = false;
        }
        spawnDelay = 0;
        for (int i = 0; i < 30; i++) {
            objectKind[i] = 0;
            objectActive[i] = false;
            objectAge[i] = 0;
            dropType[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            bossKind[i] = 0;
            bossAlive[i] = false;
            bossSpawnCount[i] = 0;
            bossAttackTimer[i] = 0;
        }
        roundTransition = false;
        roundTicks = 0;
        roundSpare = 0;
    }

    /**
     * Switches to a state and applies the shared resets: menuIndex and stateTicks go to 0 and
     * frameDelay to 100. It then runs any state-specific setup and refreshes the soft key labels.
     * Code that assigns screenState directly skips all of this.
     */
    public void setScreen(int state) {
        screenState = state;
        menuIndex = 0;
        stateTicks = 0;
        frameDelay = 100;
        switch (state) {
            case 1:
                introTicks = 0;
                break;
            case GAME_STATE_TITLE:
                waitTicks = 0;
                System.gc();
                break;
            // Gameplay ticks every 100 ms when soundFlags[1] is true and every 150 ms otherwise;
            // all other states use 100 ms.
            case GAME_STATE_GAMEPLAY:
                if (soundFlags[1]) {
                    frameDelay = 100;
                    break;
                }
                frameDelay = 150;
                break;
            case GAME_STATE_HELP:
                helpPage = 0;
                break;
            case 12:
                // For example, 20 spawns with 5 counted as missed give (20 - 5) * 100 / 20 = 75.
                if (totalSpawns > 0) {
                    progressPercent = (totalSpawns - missCount) * 100 / totalSpawns;
                    break;
                }
                progressPercent = 0;
                break;
            default:
                break;
        }
        updateSoftKeyLabels();
    }

    /**
     * Records key presses for handleInput. Key codes -6 and -7 become select and back, number keys
     * set their keyMask bit and one-shot flag, and other keys go through getGameAction. Nothing is
     * recorded while the payment call runs.
     */
    public void keyPressed(int keyCode) {
        if (paying) {
            return;
        }
        // any key skips the current logo
        if (screenState == GAME_STATE_INTRO) {
            if (introTimer < 20) {
                introTimer = 20;
            } else if (introTimer < 40) {
                introTimer = 40;
            }
        }
        switch (keyCode) {
            case -7:
                backPressed = true;
                break;
            case -6:
                selectPressed = true;
                break;
            case KEY_POUND:
                keyMask |= 8;
                break;
            case KEY_STAR:
                keyMask |= 0x400;
                break;
            // Key 0 also makes a ready transform active at once, outside the tick.
            case KEY_NUM0:
                keyMask |= 0x10000;
                if (powerState == 2) {
                    powerState = 1;
                }
                break;
            case KEY_NUM1:
                // Each direction clears the bit of its opposite (1 against 9, 2 against 8, 3
                // against 7, 4 against 6), so the newer of two opposite keys wins while both are
                // held.
                keyMask |= 0x20000;
                keyMask &= ~0x2000000;
                break;
            case KEY_NUM2:
                keyMask |= 0x40000;
                keyMask &= ~0x1000000;
                upPressed = true;
                break;
            case KEY_NUM3:
                keyMask |= 0x80000;
                keyMask &= ~0x800000;
                break;
            case KEY_NUM4:
                keyMask |= 0x100000;
                keyMask &= ~0x400000;
                leftPressed = true;
                break;
            case KEY_NUM5:
                keyMask |= 0x200000;
                firePressed = true;
                break;
            case KEY_NUM6:
                keyMask |= 0x400000;
                keyMask &= ~0x100000;
                rightPressed = true;
                break;
            case KEY_NUM7:
                keyMask |= 0x800000;
                keyMask &= ~0x80000;
                break;
            case KEY_NUM8:
                keyMask |= 0x1000000;
                keyMask &= ~0x40000;
                downPressed = true;
                break;
            case KEY_NUM9:
                keyMask |= 0x2000000;
                keyMask &= ~0x20000;
                break;
            default:
                // If getGameAction throws, gameAction keeps the value from the previous key, and
                // that action is applied again.
                try {
                    gameAction = getGameAction(keyCode);
                } catch (Exception e) {
                }
                switch (gameAction) {
                    case UP:
                        keyMask |= 0x40000;
                        keyMask &= ~0x1000000;
                        upPressed = true;
                        break;
                    case LEFT:
                        keyMask |= 0x100000;
                        keyMask &= ~0x400000;
                        leftPressed = true;
                        break;
                    case RIGHT:
                        keyMask |= 0x400000;
                        keyMask &= ~0x100000;
                        rightPressed = true;
                        break;
                    case DOWN:
                        keyMask |= 0x1000000;
                        keyMask &= ~0x40000;
                        downPressed = true;
                        break;
                    case FIRE:
                        keyMask |= 0x200000;
                        firePressed = true;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Clears the held bit for the released key, and also the one-shot flag for keys 2, 4, 5, 6 and
     * 8 and for the left, right and fire actions. If getGameAction throws, the whole keyMask is
     * cleared and the previous gameAction is still applied.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case KEY_POUND:
                keyMask &= ~8;
                break;
            case KEY_STAR:
                keyMask &= ~0x400;
                break;
            case KEY_NUM0:
                keyMask &= ~0x10000;
                break;
            case KEY_NUM1:
                keyMask &= ~0x20000;
                break;
            case KEY_NUM2:
                keyMask &= ~0x40000;
                upPressed = false;
                break;
            case KEY_NUM3:
                keyMask &= ~0x80000;
                break;
            case KEY_NUM4:
                keyMask &= ~0x100000;
                leftPressed = false;
                break;
            case KEY_NUM5:
                keyMask &= ~0x200000;
                firePressed = false;
                break;
            case KEY_NUM6:
                keyMask &= ~0x400000;
                rightPressed = false;
                break;
            case KEY_NUM7:
                keyMask &= ~0x800000;
                break;
            case KEY_NUM8:
                keyMask &= ~0x1000000;
                downPressed = false;
                break;
            case KEY_NUM9:
                keyMask &= ~0x2000000;
                break;
            default:
                try {
                    gameAction = getGameAction(keyCode);
                } catch (Exception e) {
                    keyMask = 0;
                }
                switch (gameAction) {
                    case UP:
                        keyMask &= ~0x40000;
                        break;
                    case LEFT:
                        keyMask &= ~0x100000;
                        leftPressed = false;
                        break;
                    case RIGHT:
                        keyMask &= ~0x400000;
                        rightPressed = false;
                        break;
                    case DOWN:
                        keyMask &= ~0x1000000;
                        break;
                    case FIRE:
                        keyMask &= ~0x200000;
                        firePressed = false;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Sets the two soft key texts from screenState. States without a case get empty text, which
     * paint still draws. Called from the constructor and from every setScreen.
     */
    public void updateSoftKeyLabels() {
        switch (screenState) {
            case 3:
            case 4:
            case GAME_STATE_INTRO:
            case GAME_STATE_ALL_CLEAR:
                leftLabel = "选择";
                break;
            case GAME_STATE_GAMEPLAY:
                leftLabel = "";
                break;
            case GAME_STATE_HELP:
                leftLabel = "更多";
                break;
            case GAME_STATE_GAME_OVER:
            case 14:
                leftLabel = "";
                break;
            case GAME_STATE_VICTORY:
                leftLabel = "开始";
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                leftLabel = "后退";
                break;
            default:
                leftLabel = "";
                break;
        }
        switch (screenState) {
            case 3:
            case 4:
            case GAME_STATE_ABOUT:
            case GAME_STATE_HELP:
                rightLabel = "后退";
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                rightLabel = "确定";
                break;
            default:
                rightLabel = "";
                break;
        }
    }

    /**
     * Returns a step toward the target. The axis with the larger gap gets speed 9, and the other
     * axis gets its gap times 9 divided by the larger gap, truncated. From (100, 50) to (10, 80)
     * the x gap of 90 beats the y gap of 30, giving (-9, 3); gaps of 100 and 5 give 0 on the short
     * axis. Equal gaps, including zero on both axes, give 9 on each axis with signs from the
     * comparisons. Both values are multiplied by scale.
     */
    public int[] computeAim(int fromX, int fromY, int toX, int toY, int scale) {
        int speed = 9;
        int dx;
        int dy;
        // the longer axis gets full speed, the shorter one a proportional share
        if (Math.abs(fromX - toX) > Math.abs(fromY - toY)) {
            if (toX < fromX) {
                dx = -speed;
            } else {
                dx = speed;
            }
            if (toY < fromY) {
                dy = -(Math.abs(fromY - toY) * speed / Math.abs(fromX - toX));
            } else {
                dy = Math.abs(fromY - toY) * speed / Math.abs(fromX - toX);
            }
        } else if (Math.abs(fromX - toX) < Math.abs(fromY - toY)) {
            if (toY < fromY) {
                dy = -speed;
            } else {
                dy = speed;
            }
            if (toX < fromX) {
                dx = -(Math.abs(fromX - toX) * speed / Math.abs(fromY - toY));
            } else {
                dx = Math.abs(fromX - toX) * speed / Math.abs(fromY - toY);
            }
        } else {
            if (toY < fromY) {
                dy = -speed;
            } else {
                dy = speed;
            }
            if (toX < fromX) {
                dx = -speed;
            } else {
                dx = speed;
            }
        }
        return new int[]{dx * scale, dy * scale};
    }

    /**
     * Moves the ten clouds down the screen; paint calls it in stage 1. Cloud i falls (i >> 2) + 1
     * pixels and drifts right i >> 2 pixels per call, so clouds 0 to 3 fall 1, 4 to 7 fall 2, and
     * 8 and 9 fall 3. A cloud 10 pixels past the bottom respawns at a random x in 0 to screenWidth
     * - 1 and y in -109 to -10.
     */
    private void updateClouds() {
        for (int i = 0; i < 10; i++) {
            if (cloudY[i] >= screenHeight + 10) {
                cloudType[i] = i & 3;
                // nextInt() % screenWidth lies strictly between -screenWidth and screenWidth, so
                // its absolute value is always a column on the screen.
                cloudX[i] = Math.abs(random.nextInt() % screenWidth);
                cloudY[i] = -Math.abs(random.nextInt() % 100) - 10;
            } else {
                cloudY[i] += (i >> 2) + 1;
                cloudX[i] += i >> 2;
            }
        }
    }

    // draws a six digit number from a strip of ten digit glyphs
    private void drawScore(Graphics g, Image digits, int value, int x, int y, int digitWidth, int digitHeight) {
        // Each digit clips a one-cell window and draws the whole strip shifted left by digit *
        // digitWidth, so only that glyph falls inside the window. Leading zeros are drawn, so 4205
        // shows as 004205. The clip is restored to the full screen after each digit.
        int digit = value / 100000 % 10;
        g.setClip(x, y, digitWidth, digitHeight);
        g.drawImage(digits, x - digit * digitWidth, y, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        digit = value / 10000 % 10;
        g.setClip(x + digitWidth, y, digitWidth, digitHeight);
        g.drawImage(digits, x + digitWidth - digit * digitWidth, y, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        digit = value / 1000 % 10;
        g.setClip(x + digitWidth * 2, y, digitWidth, digitHeight);
        g.drawImage(digits, x + digitWidth * 2 - digit * digitWidth, y, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        digit = value / 100 % 10;
        g.setClip(x + digitWidth * 3, y, digitWidth, digitHeight);
        g.drawImage(digits, x + digitWidth * 3 - digit * digitWidth, y, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        digit = value / 10 % 10;
        g.setClip(x + digitWidth * 4, y, digitWidth, digitHeight);
        g.drawImage(digits, x + digitWidth * 4 - digit * digitWidth, y, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        digit = value % 10;
        g.setClip(x + digitWidth * 5, y, digitWidth, digitHeight);
        g.drawImage(digits, x + digitWidth * 5 - digit * digitWidth, y, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Pauses gameplay whenever the canvas is shown again, so play after an interruption waits for
     * the back key, which toggles the pause.
     */
    protected void showNotify() {
        if (screenState == GAME_STATE_GAMEPLAY) {
            paused = true;
        }
    }

    /**
     * Pauses gameplay when the canvas is hidden, so updateGame runs no play ticks while the canvas
     * is not visible.
     */
    protected void hideNotify() {
        if (screenState == GAME_STATE_GAMEPLAY) {
            paused = true;
        }
    }
}
