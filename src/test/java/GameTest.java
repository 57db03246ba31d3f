/*
 * Drives the running game from JUnit by sending key events through the emulator and then reading,
 * and sometimes writing, GameScreen's static and instance fields to set up and check each case.
 * All tests share the one session started in startMidlet, so each test begins on the screen the
 * previous one left, and the name order is part of the contract. Timing rests on waitFor, which
 * polls a condition until a deadline, and on press, which holds a key long enough for the game
 * loop to act. Helpers such as startPaidGame, hitPlayer and holdFire bundle steps that several
 * tests repeat.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Plays the game in MicroEmulator, started headless once for the whole run in this class loader,
 * so the test reads the running game's GameScreen. The tests run in name order as one session:
 * the launch, the title's entries, a game through its three stages, a game over and the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * These must match the values GameScreen assigns to screenState, since every wait compares
     * against them.
     */
    static final int LOADING = 0, TITLE = 2, ABOUT = 5, INTRO = 6, STAGE_LOADING = 7, GAMEPLAY = 8,
            ALL_CLEAR = 9, HELP = 10, VICTORY = 15, CONFIRM = 19;
    /**
     * Negative soft-key codes, which can never collide with the character codes sent for keys such
     * as '5' or '*'.
     */
    static final int SELECT = -6, BACK = -7;
    /**
     * A Vector is synchronized, so the emulator's threads can add messages while the test thread
     * reads them in t13.
     */
    static final List<String> messages = new Vector<String>();
    /**
     * Set once in startMidlet; tests use it for instance fields and calls, while much of the
     * game's state is static on GameScreen.
     */
    static GameScreen game;

    @BeforeClass
    public static void startMidlet() {
        // Set before Headless.main so that AWT never tries to open a window.
        System.setProperty("java.awt.headless", "true");
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        // With the system class loader, MainMidlet and GameScreen are the very classes the test
        // links against, so their static fields are shared with the test.
        Headless.main(new String[] {"--appclassloader", "system", "MainMidlet"});
        // Casting earlier could fail on a null display or on a screen that is not yet a
        // GameScreen.
        waitFor(() -> MainMidlet.display != null && MainMidlet.display.getCurrent() instanceof GameScreen, 10000);
        game = (GameScreen) MainMidlet.display.getCurrent();
    }

    /**
     * The condition is checked before the clock, so one that is already true returns at once;
     * after the deadline, fail throws AssertionError. A 3000 ms wait makes about 300 checks.
     */
    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("not reached within " + millis + " ms");
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that callers need not declare InterruptedException.
            throw new RuntimeException(e);
        }
    }

    /**
     * keyPressed and keyReleased on this object feed key events into the canvas that is shown.
     */
    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Holds the key across two 100 ms ticks, then lets the release reach the game. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(250);
        display().keyReleased(keyCode);
        sleep(100);
    }

    static void pressAndWait(int keyCode, int state) {
        press(keyCode);
        // Only a 3 s wait, so a state behind a longer transition is awaited separately, as
        // startPaidGame does for GAMEPLAY.
        waitFor(() -> GameScreen.screenState == state, 3000);
    }

    /** From the title with Start chosen: pays through the test's own call to the billing stand-in. */
    static void startPaidGame() {
        // The paid answer is set only after the confirm screen is up, so it cannot affect the
        // press that opened it.
        pressAndWait(SELECT, CONFIRM);
        PaymentClient.getInstance().answerPaid(true);
        try {
            pressAndWait(SELECT, STAGE_LOADING);
        } finally {
            PaymentClient.getInstance().answerPaid(false);
        }
        waitFor(() -> GameScreen.screenState == GAMEPLAY, 4000);
        // A large invulnerability count keeps stray enemies from costing lives in tests that do
        // not mean to lose one.
        GameScreen.invulnTicks = 100000;
    }

    /** Puts a big enemy on the player, who has no invulnerability left. */
    static void hitPlayer() {
        // Zeroed first; with the 100000 ticks left by startPaidGame, the enemy's contact would not
        // count.
        GameScreen.invulnTicks = 0;
        game.spawnObject(7, GameScreen.playerX, GameScreen.playerY, 0);
        waitFor(() -> !GameScreen.playing, 2000);
    }

    /**
     * Returns the lowest of the 30 slot indexes holding an active object of this kind, or -1; with
     * kind 1 active in slots 4 and 9, it returns 4.
     */
    static int activeEnemy(int kind) {
        for (int i = 0; i < 30; i++) {
            if (GameScreen.objectKind[i] == kind && GameScreen.objectActive[i]) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void t01LaunchShowsTwoLogosThenTheLoadingBarThenTheTitle() {
        // startMidlet returns as soon as the canvas shows, which is still during the intro logos.
        assertEquals(INTRO, GameScreen.screenState);
        long start = System.currentTimeMillis();
        // Each '*' skips one logo, so the state is still INTRO after the first press and becomes
        // LOADING after the second.
        press('*');
        assertEquals(INTRO, GameScreen.screenState);
        press('*');
        waitFor(() -> GameScreen.screenState == LOADING, 1000);
        // Two presses take about 700 ms (2 × 350), so staying under 2000 ms shows that the logos
        // were skipped and did not simply time out.
        assertTrue("both logos skipped", System.currentTimeMillis() - start < 2000);
        waitFor(() -> GameScreen.screenState == TITLE, 4000);
        assertTrue(game.scoreDigits != null && game.itemImages[8] != null);
    }

    @Test
    public void t02TitleMenuMovesWrapsAndPicks() {
        // The four entries run from 0 to 3: '4' from 0 wraps to 3, and '6' from 3 wraps to 0.
        assertEquals(0, GameScreen.menuIndex);
        press('4');
        assertEquals(3, GameScreen.menuIndex);
        press('6');
        assertEquals(0, GameScreen.menuIndex);
        // The key code the device maps to RIGHT moves the menu as well as '6' does.
        press(game.getKeyCode(Canvas.RIGHT));
        assertEquals(1, GameScreen.menuIndex);
        pressAndWait('5', HELP);
        pressAndWait(BACK, TITLE);
    }

    @Test
    public void t03HelpShowsThreePagesAndBackReturns() {
        // One '6' reaches HELP here, so returning from HELP in t02 must have left the menu on
        // entry 0.
        press('6');
        pressAndWait(SELECT, HELP);
        assertEquals(0, GameScreen.helpPage);
        // Each SELECT turns one page, and the third wraps back to page 0.
        press(SELECT);
        assertEquals(1, GameScreen.helpPage);
        press(SELECT);
        assertEquals(2, GameScreen.helpPage);
        press(SELECT);
        assertEquals(0, GameScreen.helpPage);
        pressAndWait(BACK, TITLE);
    }

    @Test
    public void t04AboutShowsTheStudioPageAndBackReturns() {
        press('6');
        press('6');
        pressAndWait(SELECT, ABOUT);
        pressAndWait(BACK, TITLE);
    }

    @Test
    public void t05aAimGivesTheLongerAxisFullSpeed() {
        // From (100,50) toward (10,20) the gaps are -90 and -30, so x gets the full -9 and y a
        // third of it, -3; with a factor of 2 the full value is 18, and equal gaps both get it.
        assertArrayEquals(new int[] {-9, -3}, game.computeAim(100, 50, 10, 20, 1));
        assertArrayEquals(new int[] {3, 9}, game.computeAim(0, 0, 3, 9, 1));
        assertArrayEquals(new int[] {-18, 18}, game.computeAim(0, 0, -5, 5, 2));
    }

    @Test
    public void t05bSpawnSkipsSlotsHeldByADropAndDropsSpawnsWhenAllAreTaken() {
        for (int i = 0; i < 30; i++) {
            GameScreen.objectKind[i] = 0;
            game.dropType[i] = 0;
        }
        // A drop type marks slot 0 as held, so the first spawn lands in slot 1.
        game.dropType[0] = 5;
        game.spawnObject(2, 10, 20, 0);
        assertEquals(0, GameScreen.objectKind[0]);
        assertEquals(2, GameScreen.objectKind[1]);
        for (int i = 2; i < 30; i++) {
            game.spawnObject(2, 10, 20, 0);
        }
        int spawns = GameScreen.totalSpawns;
        // With all 30 slots taken, this spawn is dropped: totalSpawns stays the same and slot 0
        // keeps kind 0.
        game.spawnObject(3, 10, 20, 0);
        assertEquals(spawns, GameScreen.totalSpawns);
        assertEquals(0, GameScreen.objectKind[0]);
    }

    @Test
    public void t05cHorizontalSpeedStartsAtThreeAndGrowsToSix() {
        GameScreen.playerX = 0;
        GameScreen.playerVelX = 0;
        // Speed starts at 3, rises by one per call and stops at 6, so five calls give 3+4+5+6+6 =
        // 24.
        for (int i = 0; i < 5; i++) {
            game.movePlayerX(1);
        }
        assertEquals(24, GameScreen.playerX);
        // Reversing restarts at speed 3 the other way, so x goes from 24 to 21.
        game.movePlayerX(-1);
        assertEquals(-3, GameScreen.playerVelX);
        assertEquals(21, GameScreen.playerX);
    }

    @Test
    public void t05dTimelineMarker77JumpsBackTo81() {
        GameScreen.stage = 3;
        // Advancing from index 111 in stage 3's timeline lands on 82, not on 112.
        GameScreen.timelineIndex = 111;
        game.advanceTimeline();
        assertEquals(82, GameScreen.timelineIndex);
    }

    @Test
    public void t06StartSendsTheBillingMessageAndOnlyAPaidAnswerStartsStageOne() {
        PaymentClient payment = PaymentClient.getInstance();
        pressAndWait(SELECT, CONFIRM);
        press(SELECT);
        // sendMessage kept the number and content that the game passed to it.
        assertEquals("10086", payment.number);
        assertEquals("PAYMENT_CODE_PLACEHOLDER", payment.content);
        // The client answers unpaid unless the test says otherwise, so 200 ms later the game is
        // still on CONFIRM.
        sleep(200);
        assertEquals(CONFIRM, GameScreen.screenState);
        pressAndWait(BACK, TITLE);
        startPaidGame();
        assertEquals(1, GameScreen.stage);
        assertTrue(GameScreen.playing);
    }

    @Test
    public void t07PlayMovesFiresKillsForPointsAndAHitCostsALife() {
        int x = GameScreen.playerX;
        press('6');
        assertTrue(GameScreen.playerX > x);
        int y = GameScreen.playerY;
        press('8');
        assertTrue(GameScreen.playerY > y);
        x = GameScreen.playerX;
        y = GameScreen.playerY;
        // '1' moves the player left and up at once.
        press('1');
        assertTrue(GameScreen.playerX < x && GameScreen.playerY < y);
        // Fire is automatic, so bullet slot 0 goes live without any fire key.
        waitFor(() -> GameScreen.bulletLive[0], 1000);
        // the stage 1 timeline sends its first wave, three kind 1 enemies, at its fourth entry
        waitFor(() -> activeEnemy(1) >= 0, 8000);
        int enemy = activeEnemy(1);
        // Target y is the enemy's y + 8 - 10; an enemy at y 40 gives 38.
        int aim = GameScreen.objectY[enemy] + 8 - 10;
        int key = GameScreen.playerY > aim ? '2' : '8';
        // Held directly instead of through press, so the player keeps moving until within 3 px and
        // stops there.
        display().keyPressed(key);
        waitFor(() -> Math.abs(GameScreen.playerY - aim) <= 3, 3000);
        display().keyReleased(key);
        int score = GameScreen.score;
        waitFor(() -> !GameScreen.objectActive[enemy], 3000);
        // Uses >= because other kills may add points in the same span.
        waitFor(() -> GameScreen.score >= score + 100, 500);
        int lives = game.lives;
        hitPlayer();
        waitFor(() -> GameScreen.playing, 4000);
        assertEquals(lives - 1, game.lives);
        // After losing a life, the player comes back at x 0 with fresh invulnerability.
        assertEquals(0, GameScreen.playerX);
        assertTrue(GameScreen.invulnTicks > 0);
    }

    @Test
    public void t08TransformationIsOfferedAcceptedWithZeroAndRunsDown() {
        GameScreen.invulnTicks = 100000;
        // 1000 points bring the offer: powerState 2 with formLevel 1.
        game.addScore(1000);
        waitFor(() -> game.powerState == 2, 2000);
        assertEquals(1, game.formLevel);
        press('0');
        assertEquals(1, game.powerState);
        // Waits while the transformation runs until energyBars reads 9.
        waitFor(() -> game.energyBars == 9, 3000);
    }

    /** Item type 4 belongs to weapon 1: picked up where the player stands, on the next tick. */
    void pickUpWeaponOneItem() {
        game.dropType[29] = 4;
        game.dropX[29] = GameScreen.playerX;
        game.dropY[29] = GameScreen.playerY;
        game.dropActive[29] = true;
        // dropActive turning false shows that the game took the item.
        waitFor(() -> !game.dropActive[29], 1000);
    }

    /** Stops the automatic fire so that no kill adds points or damage while a rule is checked. */
    static void holdFire() {
        // A nonzero bombCooldown stops the firing, and the 200 ms wait lets the last shots go out
        // before every bullet and drop is cleared.
        GameScreen.bombCooldown = 1;
        sleep(200);
        for (int i = 0; i < 30; i++) {
            GameScreen.bulletLive[i] = false;
            game.dropActive[i] = false;
        }
    }

    @Test
    public void t08aOwnWeaponItemUpgradesThenScoresAndAnotherWeaponsItemSwitches() {
        holdFire();
        game.weaponType = 1;
        pickUpWeaponOneItem();
        // Weapon 1 picking up its own item upgrades to 11.
        assertEquals(11, game.weaponType);
        int score = GameScreen.score;
        pickUpWeaponOneItem();
        assertEquals(11, game.weaponType);
        // At 11, a further item of its own adds 300 points instead of upgrading again.
        assertEquals(score + 300, GameScreen.score);
        game.weaponType = 12;
        pickUpWeaponOneItem();
        // At 12, an item of weapon 1 switches the weapon back to 1.
        assertEquals(1, game.weaponType);
    }

    /** Hit points one bullet takes from an enemy of 100, placed where no wave flies. */
    int damageOfOneBullet(int weapon) {
        game.weaponType = weapon;
        // Slot 28 becomes an active kind 7 enemy filling x 30 to 110 and y 20 to 61; the bullet's
        // last two arguments, 60 and 20 + 15 = 35, lie inside that box.
        GameScreen.objectX[28] = 30;
        GameScreen.objectY[28] = 20;
        GameScreen.objectW[28] = 80;
        GameScreen.objectH[28] = 41;
        GameScreen.objectHp[28] = 100;
        GameScreen.objectActive[28] = true;
        GameScreen.objectKind[28] = 7;
        game.spawnBullet(0, 0, 0, 60, GameScreen.objectY[28] + 15);
        waitFor(() -> GameScreen.objectHp[28] < 100, 1000);
        // Kind 0 frees the slot so the target does not stay in play.
        GameScreen.objectKind[28] = 0;
        // Damage is what is missing from 100; 97 left gives 3.
        return 100 - GameScreen.objectHp[28];
    }

    @Test
    public void t08bBulletDamageFollowsWeaponAndTransformation() {
        holdFire();
        game.powerState = 0;
        assertEquals(1, damageOfOneBullet(1));
        assertEquals(2, damageOfOneBullet(12));
        assertEquals(3, damageOfOneBullet(13));
        // 6000 more points raise formLevel to 3 once powerState is 1, which adds one to weapon
        // 13's damage and makes it 4.
        game.addScore(6000);
        game.powerState = 1;
        waitFor(() -> game.formLevel == 3, 1000);
        assertEquals(4, damageOfOneBullet(13));
    }

    @Test
    public void t08cEnemiesThatFlyOffFreeTheirSlotsWithTheirDrops() {
        holdFire();
        // Both slots start past the left edge at x -10, each holding a type 5 drop that must be
        // cleared along with it.
        for (int slot = 27; slot < 29; slot++) {
            game.dropType[slot] = 5;
            game.pathPhase[slot] = 0;
            GameScreen.objectX[slot] = -10;
            GameScreen.objectY[slot] = 20;
            GameScreen.objectActive[slot] = true;
        }
        GameScreen.objectKind[27] = 6; // freed through removeObject
        GameScreen.objectKind[28] = 8; // clears its own slot
        waitFor(() -> GameScreen.objectKind[27] == 0 && GameScreen.objectKind[28] == 0, 3000);
        assertEquals(0, game.dropType[27]);
        assertEquals(0, game.dropType[28]);
    }

    @Test
    public void t09BackPausesAndResumesAndTheMenuContinuesTheRound() {
        press(BACK);
        assertTrue(game.paused);
        // While paused, spawnDelay stays unchanged, showing that the loop has stopped advancing.
        int delay = GameScreen.spawnDelay;
        sleep(300);
        assertEquals(delay, GameScreen.spawnDelay);
        press(BACK);
        assertFalse(game.paused);
        waitFor(() -> GameScreen.spawnDelay != delay, 500);
        // SELECT during play opens the title as an in-game menu, which menuOpen marks; SELECT
        // there continues the same stage without rewinding its timeline.
        pressAndWait(SELECT, TITLE);
        assertTrue(game.menuOpen);
        int entry = GameScreen.timelineIndex;
        pressAndWait(SELECT, GAMEPLAY);
        assertEquals(1, GameScreen.stage);
        assertTrue(GameScreen.timelineIndex >= entry);
    }

    @Test
    public void t10StageClearShowsVictoryAndSelectLoadsTheNextStage() {
        GameScreen.invulnTicks = 100000;
        GameScreen.timelineIndex = 74; // stage 1's end marker, 28, is read next
        // stageClear is set first; VICTORY follows after a longer transition, hence the 6 s wait.
        waitFor(() -> GameScreen.stageClear, 3000);
        waitFor(() -> GameScreen.screenState == VICTORY, 6000);
        pressAndWait(SELECT, STAGE_LOADING);
        assertEquals(2, GameScreen.stage);
        waitFor(() -> GameScreen.screenState == GAMEPLAY, 4000);
    }

    @Test
    public void t11TheLastBossKillShowsAllClearAndSelectReturnsToTheTitle() {
        GameScreen.invulnTicks = 100000;
        GameScreen.timelineIndex = 101; // stage 2's end marker
        waitFor(() -> GameScreen.screenState == VICTORY, 9000);
        pressAndWait(SELECT, STAGE_LOADING);
        assertEquals(3, GameScreen.stage);
        waitFor(() -> GameScreen.screenState == GAMEPLAY, 4000);
        GameScreen.timelineIndex = 59; // the boss's entry
        waitFor(() -> activeEnemy(10) >= 0, 3000);
        // With 1 hit point left, the next bullet kills the boss.
        GameScreen.objectHp[activeEnemy(10)] = 1;
        waitFor(() -> GameScreen.screenState == ALL_CLEAR, 10000);
        pressAndWait(SELECT, TITLE);
        // After all clear the title is the plain one, not the in-game menu.
        assertFalse(game.menuOpen);
    }

    @Test
    public void t12GameOverReturnsToTheTitleAndTheNextGameHasFullLives() {
        startPaidGame();
        // With no lives in reserve, this hit ends the game.
        game.lives = 0;
        hitPlayer();
        waitFor(() -> GameScreen.gameOverFlag, 4000);
        waitFor(() -> GameScreen.screenState == TITLE, 7000);
        startPaidGame();
        // A new game starts with 2 lives, however the last one ended.
        assertEquals(2, game.lives);
        game.lives = 0;
        hitPlayer();
        waitFor(() -> GameScreen.screenState == TITLE, 10000);
    }

    @Test
    public void t13ExitAsksTheDeviceToOpenThePageAndDestroysTheMidlet() {
        // t12 must end on the title for this test to start.
        assertEquals(TITLE, GameScreen.screenState);
        // From entry 0, '4' wraps to entry 3, the exit.
        press('4');
        press(SELECT);
        // The MIDlet counts as gone once the bridge no longer returns a MainMidlet.
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet), 3000);
        // The emulator reports the page request as a message, which the listener from startMidlet
        // has collected.
        waitFor(() -> messages.contains(
                "MIDlet requests that the device handle the following URL: http://203.0.113.10/mobile/ad/csjq.jsp"),
                3000);
    }
}
