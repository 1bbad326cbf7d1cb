/*
 * Checks single rules that the journeys rest on. Menu wrapping, text box paging, animation timing,
 * grid loading, record stores, ranking insertion and pair sorting are called directly. Contact
 * rules are checked by placing a spawned actor at the hero in a live stage. Tests share Phone's
 * single screen and its static state with JobsTest; setUp clears only the record stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest {
    private GameScreen s;

    @Before
    public void setUp() throws Exception {
        s = Phone.start();
    }

    // Spawns an actor of type at the hero, dy below it, as updateMission does.
    private Actor spawnAtHero(int type, int dy) throws Exception {
        // spawnActor is private, so reflection calls it; it spawns at 0, 0, and the helper moves
        // the actor afterward.
        Method spawn = GameScreen.class.getDeclaredMethod("spawnActor", int.class, int.class, int.class, int.class, int.class);
        spawn.setAccessible(true);
        spawn.invoke(s, type, 0, 0, 0, 0);
        ObjectList actors = (ObjectList) Phone.get("actors");
        // The new actor is the last one in the list.
        Actor actor = (Actor) actors.get(actors.size - 1);
        Actor hero = (Actor) Phone.get("hero");
        actor.x = hero.x;
        // A negative dy puts the actor above the hero, in its path as it climbs.
        actor.y = hero.y + dy;
        return actor;
    }

    // Plays on, reading each prompt through, until the state is 23 or n frames have passed.
    private void playUntilQuestion(int n) throws Exception {
        for (int i = 0; i < n && Phone.state() != 23; ++i) {
            // Fire pages through dialogue prompts (kind 0); bubbles (kind 1) clear on their own as
            // frames run.
            if (Phone.state() == 12 && s.settings.kind == 0) Phone.key(Phone.FIRE);
            else Phone.frames(1);
        }
    }

    @Test
    public void menuCursorWrapsBothWaysAndFireOrFiveConfirms() {
        MenuState menu = new MenuState();
        // Up from 0 wraps to max 6; 56, the 8 key, wraps from 6 to 0; key 2 then moves to 1, and
        // key 3 does nothing.
        menu.navigate(1, 6, 1);
        assertEquals(6, menu.cursor);
        menu.navigate(56, 6, 1);
        assertEquals(0, menu.cursor);
        menu.navigate(2, 6, 1);
        menu.navigate(3, 6, 1);
        assertEquals(1, menu.cursor);
        // 53 is the 5 key's code.
        assertTrue(MenuState.isConfirmKey(5) && MenuState.isConfirmKey(53));
        assertFalse(MenuState.isConfirmKey(6));
    }

    @Test
    public void promptSegmentsGiveSpeakerPortraitAndFrameUntilTheLast() {
        Settings box = s.settings;
        // The stage 6 prompt lacks its first '['.
        box.showDialogText("\u5973\u53cb]<6,0>{Quick!}[Nan]<0,3>{words that wrap to more than one line of the box}", 30, 180, 1, 20, 0, 0);
        box.open();
        assertEquals(6, box.selectedIndex());
        assertEquals(2, box.items.length);
        // The first segment's words fit on one line, so the first press moves to segment 1.
        box.press(5);
        assertEquals(1, box.index);
        assertEquals(0, box.selectedIndex());
        assertEquals(3, box.items[box.index]);
        assertTrue(box.lines.length > 1);
        // One press per extra line pages through, and done stays true until a press goes past the
        // last line.
        for (int i = 1; i < box.lines.length; ++i) box.press(5);
        assertTrue(box.done);
        box.press(5);
        assertFalse(box.done);
    }

    @Test
    public void textBoxRevealsLinesAndCloseShowsThemAll() {
        Settings box = s.settings;
        // '^' forces a break, giving two lines within 172 px. None show until update or close.
        box.showText("Mission 1 ^To reach office", 4, 8, 9, 172, 0xffffff);
        assertEquals(2, box.lines.length);
        assertEquals(2, box.pending());
        box.close();
        assertEquals(0, box.pending());
        assertEquals("To reach office", box.lines[1]);
    }

    @Test
    public void animationArrivesOnceItHasRunThrough() throws Exception {
        FrameData data = GameCanvas.loadData("id0.bin", 0);
        Actor actor = new Actor(null, data);
        // hidden lets draw tick without a Graphics.
        actor.hidden = true;
        actor.play(12, true);
        // Animation 12 has a single entry. One draw short of its tick count leaves it unfinished,
        // and the next draw, after a play without restart that keeps the count, finishes it.
        for (int i = 1; i < data.animations[12][1]; ++i) actor.draw(null, false, 0, 0);
        assertFalse(actor.arrived);
        actor.play(12, false);
        actor.draw(null, false, 0, 0);
        assertTrue(actor.arrived);
        // selectFrame restarts, which clears arrived.
        actor.selectFrame(2, -1);
        assertFalse(actor.arrived);
    }

    @Test
    public void gridsComeFromScriptAndStagesStackThem() throws Exception {
        // Grid 1.map has 30 rows of 9 tiles. A name missing from the resource gives null, and a
        // missing resource makes both loaders return null.
        byte[][] grid = s.script.loadGrid("1.map");
        assertEquals(30, grid.length);
        assertEquals(9, grid[0].length);
        assertEquals(4, grid[0][4]);
        assertNull(s.script.loadGrid("9.map"));
        assertNull(Script.load("none.bin"));
        assertNull(GameCanvas.loadData("none.bin", 0));
        Phone.stage(1);
        // Stage 1 stacks five 30-row grids at 20 px a row, which gives 3000.
        assertEquals(5 * 30 * 20, Phone.get("mapHeight"));
    }

    @Test
    public void hasRecordsNeedsMoreThanMin() {
        // hasRecords(n) needs more than n records, so two records pass 1 but not 2. An empty save
        // loads as null.
        assertFalse(GameCanvas.hasRecords(1));
        assertNull(s.loadScores(2));
        s.saveScores(new int[]{4, 300}, false);
        assertTrue(GameCanvas.hasRecords(1));
        assertFalse(GameCanvas.hasRecords(2));
        assertArrayEquals(new int[]{4, 300}, s.loadScores(2));
    }

    @Test
    public void rankingInsertPutsATieBelowAndShiftsTheRest() {
        // A score equal to an entry goes below it. 3000 lands at index 3, pushing 3000 and 2000
        // down and dropping 1000. The names shift the same way, and the dropped last name is left
        // in the new slot.
        GameCanvas.highScores = new int[]{5000, 4000, 3000, 2000, 1000};
        GameCanvas.highScoreNames = new String[]{"AAA", "BBB", "CCC", "DDD", "EEE"};
        s.score = 3000;
        s.loadRanking();
        assertTrue(s.newHighScore);
        assertEquals(3, s.newRankIndex);
        assertArrayEquals(new int[]{5000, 4000, 3000, 3000, 2000}, GameCanvas.highScores);
        assertArrayEquals(new String[]{"AAA", "BBB", "CCC", "EEE", "DDD"}, GameCanvas.highScoreNames);
        // 500 is below every entry, so nothing changes and the index is -1.
        s.score = 500;
        s.loadRanking();
        assertFalse(s.newHighScore);
        assertEquals(-1, s.newRankIndex);
    }

    @Test
    public void sortPairsOrdersByTheFirstAndCarriesTheSecond() {
        // Sorting y carries each index along: 10 came from slot 1, 20 from 3, 30 from 0 and 40
        // from 2.
        int[] y = {30, 10, 40, 20};
        int[] index = {0, 1, 2, 3};
        s.sortPairs(y, index);
        assertArrayEquals(new int[]{10, 20, 30, 40}, y);
        assertArrayEquals(new int[]{1, 3, 0, 2}, index);
    }

    @Test
    public void bumpingAPersonShowsABubbleAndPushesTheHeroBack() throws Exception {
        Actor hero = Phone.stage(1);
        // Type 1, 4 px above the hero, is bumped on the next frame, giving a bubble and hero
        // action 12. When play resumes, the hero has been pushed back down.
        spawnAtHero(1, -4);
        Phone.frames(1);
        assertEquals(12, Phone.state());
        assertEquals(1, s.settings.kind);
        assertEquals(12, hero.action);
        int y = hero.y;
        Phone.framesUntil(7, 40);
        assertEquals(7, Phone.state());
        assertTrue(hero.y > y);
    }

    @Test
    public void theThreeAskersAnswerAYes() throws Exception {
        Actor hero = Phone.stage(1);
        // Type 9, 2 px below the hero, asks its question; a yes shows a prompt with portrait 5 and
        // sets beggarStep to 3.
        spawnAtHero(9, 2);
        playUntilQuestion(200);
        assertEquals("To give or not?", Phone.get("messageText"));
        Phone.key(Phone.FIRE);
        Phone.frames(1);
        assertEquals(12, Phone.state());
        assertEquals(5, s.settings.selectedIndex());
        assertEquals(3, ((Byte) Phone.get("beggarStep")).intValue());

        Phone.stage(5);
        // On stage 5, a yes to type 21 adds 10 to timeLeft on the next frame.
        spawnAtHero(21, 2);
        playUntilQuestion(200);
        Phone.key(Phone.FIRE);
        int time = ((Integer) Phone.get("timeLeft")).intValue();
        Phone.frames(1);
        assertEquals(time + 10, ((Integer) Phone.get("timeLeft")).intValue());

        hero = Phone.stage(5);
        // A yes to type 22 sets the hero's speed to 6.
        spawnAtHero(22, 2);
        playUntilQuestion(200);
        assertEquals("To buy disc or not?", Phone.get("messageText"));
        Phone.key(Phone.FIRE);
        Phone.frames(1);
        assertEquals(6, hero.speed);
    }

    @Test
    public void pickupsAddScoreOrEnergyOnce() throws Exception {
        Phone.stage(9);
        int score = s.score;
        // Type 6 adds 100 to the score within two frames.
        spawnAtHero(6, 0);
        Phone.frames(2);
        assertEquals(score + 100, s.score);
        // Starting at 100 keeps type 7's gain of 10 inside the 0..140 range.
        Actor.energy = 100;
        spawnAtHero(7, 0);
        Phone.frames(1);
        assertEquals(110, Actor.energy);
    }

    @Test
    public void boostWaitsForItsStartThenSpendsEnergy() throws Exception {
        Actor hero = Phone.stage(7);
        // The 0 key on stage 7 starts action 3, and the next frame freezes play.
        Phone.key(Phone.ZERO);
        assertEquals(3, hero.action);
        Phone.frames(1);
        assertTrue(((Boolean) Phone.get("frozen")).booleanValue());
        // State -1 never matches, so this just runs 10 frames; by then the boost has reached
        // action 4 and spent energy.
        Phone.framesUntil(-1, 10);
        assertEquals(4, hero.action);
        assertTrue(Actor.energy < 140);
    }
}
