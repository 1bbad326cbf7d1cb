/*
 * Plays whole player journeys through Phone against one shared GameScreen. Each test drives keys
 * and frames from a known state and checks state numbers, GameScreen fields read by reflection,
 * record stores and pixels. setUp clears only the two stores; the screen and the static GameCanvas
 * fields carry over between tests, so each test sets what it relies on, such as stage, score or
 * highScores, before opening a state. As the tests use them, 1 is the title, 7 play, 12 a prompt
 * or bubble, 22 the ranking and 23 a yes/no question.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job of JOBS.md, played on the phone through keys and frames.
 */
public class JobsTest {
    /**
     * The single screen Phone started, the same object in every test.
     */
    private GameScreen s;

    @Before
    public void setUp() throws Exception {
        // Phone.start boots the emulator only the first time and clears the stores on every call.
        s = Phone.start();
    }

    private void title() throws Exception {
        Phone.open(1);
    }

    // Picks a title entry that runs the tutorial and plays it to "Review?".
    private void tutorialToReview(int entry) throws Exception {
        title();
        // Entries 0 and 4 both lead to state 3, the tutorial.
        Phone.choose(entry);
        assertEquals(3, Phone.state());
        // Allows up to 600 frames for the tutorial to reach question state 23.
        Phone.framesUntil(23, 600);
        assertEquals("Review?", Phone.get("messageText"));
    }

    // Answers No to "Review?".
    private void noReview() throws Exception {
        Phone.choose(1);
        // One frame lets the answer take effect before the caller checks the state.
        Phone.frames(1);
    }

    @Test
    public void startShowsSoundPromptThenTitle() throws Exception {
        // The first screen the live loop reached is the sound prompt, 24.
        assertEquals(24, Phone.startState);
        Phone.open(24);
        // Right soft answers the prompt with music off and star with music on; both go to the
        // title.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.state());
        assertEquals(0, s.musicMode);
        // Reopening 24 lets the second key be tried from the same prompt.
        Phone.open(24);
        Phone.key(Phone.STAR);
        assertEquals(1, Phone.state());
        assertEquals(1, s.musicMode);
    }

    @Test
    public void titleMenuWrapsAndConfirms() throws Exception {
        title();
        // The title has seven entries, 0..6: up from 0 wraps to 6, and down from 6 comes back to
        // 0.
        Phone.key(Phone.game(Canvas.UP));
        assertEquals(6, s.scene.cursor);
        Phone.key(Phone.game(Canvas.DOWN));
        assertEquals(0, s.scene.cursor);
        // Entry 5 opens About, state 5.
        Phone.choose(5);
        assertEquals(5, Phone.state());
    }

    @Test
    public void newGamePlaysTutorialThenStageZero() throws Exception {
        tutorialToReview(0);
        // Fire answers Yes, and the tutorial starts over from script step 0.
        Phone.key(Phone.FIRE);
        Phone.frames(1);
        assertEquals(3, Phone.state());
        assertEquals(0, Phone.get("scriptStep"));
        Phone.framesUntil(23, 600);
        // No after the second pass starts stage 0 in play.
        noReview();
        assertEquals(7, Phone.state());
        assertEquals(0, s.stage);
    }

    @Test
    public void storyStagePlaysDialogueAndSkips() throws Exception {
        // Stage 0 opens with a dialogue prompt whose first portrait is 0.
        s.stage = 0;
        Phone.open(7);
        Phone.frames(1);
        assertEquals(12, Phone.state());
        assertEquals(0, s.settings.selectedIndex());
        // Fire steps through the prompt's segments. The 30 presses only bound the loop.
        for (int i = 0; i < 30 && Phone.state() == 12; ++i) Phone.key(Phone.FIRE);
        assertEquals(7, Phone.state());
        // Up to 400 frames for stage 0 to end on its own and move stage to 1.
        for (int i = 0; i < 400 && s.stage == 0; ++i) Phone.frames(1);
        assertEquals(1, s.stage);
        s.stage = 2;
        Phone.open(7);
        Phone.frames(1);
        // Right soft skips story stage 2 and goes straight to stage 3 in play.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(3, s.stage);
        assertEquals(7, Phone.state());
    }

    @Test
    public void climbStageSteersDashesAndRunsTheClock() throws Exception {
        Actor hero = Phone.stage(9);
        // The mission banner's text is still in the box after Phone.stage has played past it.
        assertEquals("Life is Fun!", s.settings.lines[0]);
        int y = hero.y;
        // Holding up for 25 frames climbs more than 100 px. Together with
        // timeOutLosesToTheRanking, this shows one unit of timeLeft per 25 frames.
        Phone.hold(Phone.game(Canvas.UP));
        Phone.frames(25);
        assertTrue(hero.y < y - 100);
        assertTrue(hero.vel > 0);
        assertEquals(99, Phone.get("timeLeft"));
        int x = hero.x;
        Phone.hold(Phone.game(Canvas.LEFT));
        Phone.frames(2);
        assertTrue(hero.x < x);
        // Fire and the 0 key each change the hero's action at once, before any frame runs.
        Phone.key(Phone.FIRE);
        assertEquals(13, hero.action);
        Phone.key(Phone.ZERO);
        assertEquals(14, hero.action);
        Phone.frames(1);
        assertEquals(136, Actor.energy);
    }

    // Puts the hero of stage n near the top, and plays until the win leads to state next.
    private void winStage(int n, int next) throws Exception {
        Phone.stage(n).y = 120;
        // The 300 frames bound the wait, so a stage that never ends fails the assertion instead of
        // hanging.
        Phone.framesUntil(next, 300);
        assertEquals(next, Phone.state());
    }

    @Test
    public void wonStageSavesAndGoesOn() throws Exception {
        // Winning stage 7 leads to state 21, and fire goes on from there to 15.
        winStage(7, 21);
        int score = s.score;
        assertTrue(score >= 50 * 90);
        Phone.key(Phone.FIRE);
        assertEquals(15, Phone.state());
        // The save store holds two records after the win, and loadScores(2) reads them back as the
        // next stage, 8, and the score.
        RecordStore store = RecordStore.openRecordStore("rs_name", false);
        assertEquals(2, store.getNumRecords());
        store.closeRecordStore();
        assertArrayEquals(new int[]{8, score}, s.loadScores(2));
        // Nine frames later, play resumes on stage 8.
        Phone.frames(9);
        assertEquals(7, Phone.state());
        assertEquals(8, s.stage);
    }

    @Test
    public void lastStageEndsInTheRanking() throws Exception {
        // Stage 9's win leads to 11, then within 100 frames to the ranking, 22, and fire returns
        // to the title.
        winStage(9, 11);
        Phone.framesUntil(22, 100);
        assertEquals(22, Phone.state());
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.state());
    }

    @Test
    public void timeOutLosesToTheRanking() throws Exception {
        Phone.stage(1);
        // With one unit left, 25 frames run the clock out, and the lost state 10 leads on to the
        // ranking.
        Phone.set("timeLeft", Integer.valueOf(1));
        Phone.frames(25);
        assertEquals(10, Phone.state());
        Phone.framesUntil(22, 20);
        assertEquals(22, Phone.state());
    }

    @Test
    public void rankingEntryTakesANameAndIsStored() throws Exception {
        GameCanvas.highScores = new int[]{5000, 4000, 3000, 2000, 1000};
        // 3500 falls between 4000 and 3000, so it takes index 2. Up turns the first A back to Z,
        // right moves to the second letter, down turns it to B, and left soft stores the name and
        // returns to the title.
        GameCanvas.nameChars = new char[]{'A', 'A', 'A'};
        title();
        s.score = 3500;
        Phone.choose(2);
        assertEquals(22, Phone.state());
        assertEquals(2, s.newRankIndex);
        Phone.key(Phone.game(Canvas.UP));
        Phone.key(Phone.game(Canvas.RIGHT));
        Phone.key(Phone.game(Canvas.DOWN));
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(1, Phone.state());
        // Record 1 of RLS holds five ints and then the names; the two names above the new entry
        // are skipped.
        RecordStore store = RecordStore.openRecordStore("RLS", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(5000, in.readInt());
        assertEquals(4000, in.readInt());
        assertEquals(3500, in.readInt());
        assertEquals(3000, in.readInt());
        assertEquals(2000, in.readInt());
        for (int i = 0; i < 2; ++i) in.readUTF();
        assertEquals("ZBA", in.readUTF());
    }

    @Test
    public void continueRestoresTheSave() throws Exception {
        title();
        Phone.choose(1);
        // With no save, Continue starts at stage 0 with score 0.
        assertEquals(0, s.stage);
        assertEquals(0, s.score);
        // The record pair is stage then score, so Continue now opens play on stage 3 at 1234.
        s.saveScores(new int[]{3, 1234}, false);
        title();
        Phone.choose(1);
        assertEquals(7, Phone.state());
        assertEquals(3, s.stage);
        assertEquals(1234, s.score);
    }

    @Test
    public void rankingViewLoadsTheTable() throws Exception {
        GameCanvas.highScores = new int[]{9000, 8000, 7000, 6000, 5000};
        // Saving one table and then overwriting the array shows that opening the ranking reads RLS
        // back rather than keeping the fields.
        GameCanvas.saveRanking();
        GameCanvas.highScores = new int[]{5000, 4000, 3000, 2000, 1000};
        title();
        Phone.choose(2);
        assertEquals(22, Phone.state());
        assertEquals(9000, GameCanvas.highScores[0]);
        // Viewing the table from the title inserts no new entry.
        assertFalse(s.newHighScore);
        Phone.frames(1);
        // Names are drawn letter by letter, one glyph width (10 px of the 12 px high sheet) apart.
        int[] rgb = new int[1];
        Phone.image.getRGB(rgb, 0, 1, 44 - GameCanvas.font.charWidth('A') * 3 + 10, 41, 1, 1);
        // Gray at that spot shows the second letter was drawn one glyph width to the right of the
        // first.
        assertEquals(0x808080, rgb[0] & 0xffffff);
        assertEquals(2, GameCanvas.loadImageSequence("s", ".png", 2).length);
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.state());
    }

    @Test
    public void soundMenuTurnsMusicOnAndOff() throws Exception {
        title();
        // Music starts on, so in the sound menu, state 4, the first fire turns it off and the
        // second turns it back on.
        s.musicMode = 1;
        Phone.choose(3);
        assertEquals(4, Phone.state());
        Phone.key(Phone.FIRE);
        assertEquals(0, s.musicMode);
        Phone.key(Phone.FIRE);
        assertEquals(1, s.musicMode);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.state());
    }

    @Test
    public void tutorialReturnsToTheTitle() throws Exception {
        // Entry 4 runs the tutorial on its own, and No after it returns to the title instead of
        // going to stage 0.
        tutorialToReview(4);
        noReview();
        assertEquals(1, Phone.state());
    }

    @Test
    public void aboutShowsTextAndReturns() throws Exception {
        title();
        Phone.choose(5);
        // One frame fills the About text, and all its lines already show, none pending.
        Phone.frames(1);
        assertEquals("Welcome Mobile Games World", s.settings.lines[0]);
        assertEquals(0, s.settings.pending());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.state());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        title();
        Phone.choose(6);
        // Clearing Phone.screen makes the next start boot a fresh emulator, since this MIDlet has
        // ended.
        Phone.screen = null;
        Thread.sleep(200);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }

    @Test
    public void inGameMenuResumesTogglesSoundAndLeaves() throws Exception {
        Phone.stage(1);
        // Left soft opens the in-game menu, 17, and fire resumes play.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(17, Phone.state());
        Phone.key(Phone.FIRE);
        assertEquals(7, Phone.state());
        Phone.key(Phone.STAR);
        // musicMode is read after star, so entry 1 is checked to flip whatever value star left.
        int music = s.musicMode;
        Phone.choose(1);
        assertEquals(music ^ 1, s.musicMode);
        // Entry 2 leaves to the title.
        Phone.choose(2);
        assertEquals(1, Phone.state());
    }

    @Test
    public void pauseReturnsToPlay() throws Exception {
        Phone.stage(1);
        // Right soft pauses to 8 and left soft resumes. hideNotify also pauses, and right soft
        // then resumes.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(8, Phone.state());
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(7, Phone.state());
        s.hideNotify();
        assertEquals(8, Phone.state());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(7, Phone.state());
    }

    @Test
    public void musicPlaysWithSoundOnAndStopsOnPause() throws Exception {
        s.musicMode = 1;
        title();
        // With sound on, the title starts the player; pausing stops it and resuming restarts it,
        // and the in-game menu and its fire do the same.
        assertEquals(Player.STARTED, GameCanvas.player.getState());
        Phone.stage(1);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(GameCanvas.player.getState() != Player.STARTED);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(Player.STARTED, GameCanvas.player.getState());
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(GameCanvas.player.getState() != Player.STARTED);
        Phone.key(Phone.FIRE);
        assertEquals(Player.STARTED, GameCanvas.player.getState());
    }
}
