/*
 * Runs every screen of a game that scrolls up through a 176x204 view. initState loads the images,
 * map and actors a state needs, and update advances that state's logic each tick. render draws it
 * and also moves several states on by counting frames, while keyPressed, processInput and
 * keyReleased turn keys into menu choices or hero movement. Actors live in one ObjectList with the
 * hero at index 0; updateActor moves each by type and action, and moveActor and overlapSeparate
 * detect contacts that call onContact, which opens dialogs and Yes/No prompts. The map is painted
 * tile by tile into a wrapping back buffer and copied out from the camera position that
 * updateCamera moves toward the hero, and camera fields, Actor.energy and the actor group counters
 * are static, shared state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen for one GameCanvas. initState loads what a state needs, update runs its logic,
 * render draws it and keyPressed handles keys, all switched on GameCanvas state numbers. Stage
 * scripts run on stage and missionStep, and the map scrolls upward through a 176x204 view.
 */
public final class GameScreen extends GameCanvas {

    //////////////////////////////////////////////////////////
    private void resetGame() {
        // Puts the per-stage counters back to their start so initState can build the next stage
        // from nothing: the NPC dialog steps, tutorial script, clock, mission step, spawn timer,
        // map size and camera. Actor.energy returns to 140, the cap the hero code clamps to, and
        // focusX and focusY return to 88 and 102, the centre of the 176x204 view.
        obasangStep = 0;
        roseStep = 0;
        beggarStep = 0;
        inDialog = false;
        frozen = false;
        choice = 0;
        stepTimer = 0;
        scriptStep = 0;
        keyHintFrame = -1;
        arrowFrame = -1;
        idleTimer = 0;
        // The group counters are static on Actor and kept by spawnActor and removeActor, so they
        // are zeroed together with the list they count.
        Actor.groupBCount = 0;
        Actor.groupACount = 0;
        Actor.energy = 140;
        // inputLocked is static on GameCanvas; a cutscene stage that set it would otherwise leave
        // the hero keys blocked in the next stage.
        GameCanvas.inputLocked = false;
        GameCanvas.soundEnabled = false;
        super.settings.reset();
        timeLeft = 0;
        super.resetTimer();
        fadeHeight = 0;
        missionStep = 0;
        actorCount = 0;
        spawnTimer = 0;
        mapTiles = null;
        cameraX = 0;
        cameraY = 0;
        mapCols = 0;
        mapRows = 0;
        mapWidth = 0;
        mapHeight = 0;
        // Cleared so updateCamera follows the new focus actor from the first frame of the next
        // stage.
        cameraLocked = false;
        focusX = 88;
        focusY = 102;
        // clearActors empties the list and zeroes actorCount; it does nothing when actors is
        // already null, so resetGame can run before any stage exists.
        clearActors();
        actors = null;
    }

    //////////////////////////////////////////////////////////
    private void releaseImages() {
        // Drops the stage and menu images, the sprite lists, the actors, the hero and the effects,
        // then asks the VM to collect, so the next state loads its assets into freed memory.
        // initState pairs it with resetGame; afterwards hero and actors stay null until
        // createActor and the hero assignment run again.
        endImage = null;
        saySprites = null;
        slideImages = null;
        briImages = null;
        keyImages = null;
        winImage = null;
        heSprites = null;
        numberImage = null;
        logoImage = null;
        titleImages = null;
        idImages = null;
        idData = null;
        hero = null;
        uiImages = null;
        actors = null;
        mapImage = null;
        focusActor = null;
        aboutImage = null;
        effects = null;
        // The collection request comes after every reference is cleared, so the dropped images are
        // reclaimable at that point.
        System.gc();
    }

    //////////////////////////////////////////////////////////
    private Image logoImage;
    /**
     * Counts frames drawn in state 0; render leaves the logo on the second frame, when
     * frameCount++ > 0 first passes.
     */
    private int frameCount;
    /**
     * Static tune name that the constructor passes to playSound.
     */
    private static String musicFile = "0.mid";
    private Image[] titleImages;
    private Image numberImage;
    private Image[] idImages;
    private FrameData[] idData;
    /**
     * The hero is actor 0 of actors; initState sets it right after the first createActor of each
     * stage, so update and drawMap expect a stage to have been built first.
     */
    private Actor hero;
    private Image[] uiImages;
    /**
     * Portrait sprites, indexed by the number passed to addHeSprite; render state 12 picks one
     * with settings.selectedIndex().
     */
    private ObjectList heSprites;
    /**
     * Holds one speech-bubble sprite in slot 0; loadSaySprite and getSaySprite both use slot 0
     * whatever index they are given.
     */
    private ObjectList saySprites;
    /**
     * Stage number. It chooses the scene initState builds in state 7, the branch of updateMission,
     * how many times loadMap stacks the grid and the tile rule in canEnter. Stages 1, 3, 5, 7 and
     * 9 set timed; the even ones are scripted scenes whose dialog key 7 can skip in keyPressed
     * state 12.
     */
    public byte stage;
    /**
     * Step of the current stage script in updateMission; most steps do one thing and increment it,
     * and resetGame puts it back to 0.
     */
    private int missionStep;
    /**
     * Frames counted on the end screen once stage is 9 or more; a byte is enough because render
     * moves on as soon as it passes 80.
     */
    private byte endTimer;
    private Image[] briImages;
    private ObjectList effects;
    /**
     * One extra effect drawn at x 0 in drawMap while briImages[3] is loaded; stages 3 and 7 create
     * it.
     */
    private Effect briSprite;
    private Image[] slideImages;
    /**
     * Height of the message box that render state 13 grows by 8 per frame. Only resetGame sets it
     * back to 0, so a second message in the same stage opens at full height at once.
     */
    private int fadeHeight;
    /**
     * Seconds left on the stage clock. updateTimer takes one away per second of frames while timed
     * is true, drawMap shows it as m:ss, and state 20 turns each remaining second into 50 points.
     * Buying a rose adds 10.
     */
    private int timeLeft;
    /**
     * While true the clock runs, checkGameOver can end the stage at zero and update can declare a
     * win. update clears it on the win so the win test fires once.
     */
    private boolean timed;
    private Image winImage;
    /**
     * Set while a type 12 hero plays action 3; state 7 then updates only the hero, so the other
     * actors, camera, clock and mission pause until that animation arrives.
     */
    private boolean frozen;
    private Image endImage;
    private Image aboutImage;
    private Image[] keyImages;
    /**
     * Frames of the key-hint and arrow sprites in the state 3 tutorial; the script sets them to -1
     * between hints, and render hands the value to drawSprite unchanged.
     */
    private int keyHintFrame = -1;
    private int arrowFrame = -1;
    /**
     * Current step of the state 3 tutorial; stepTimer counts calls within a step and is zeroed
     * when the step advances.
     */
    private int scriptStep;
    private int stepTimer;
    /**
     * Answer of the last Yes/No prompt: keyPressed state 23 sets 1 for Yes and 0 for No, and
     * tutorial step 11 reads it.
     */
    private byte choice;
    /**
     * State the tutorial leaves to: 7 when it is started from the first title item, 1 when started
     * from the fifth.
     */
    private int returnState;
    /**
     * Frames spent on the lose screen; render moves to the ranking once it passes 15.
     */
    private byte idleTimer;
    private String messageText;
    /**
     * While true drawMap skips the HUD. Cutscene stages set it, and leaving the pause screen or
     * the pause menu clears it.
     */
    private boolean inDialog;
    /**
     * Every live actor, hero first; adding, removing and clearing go through the helpers below so
     * the counters follow the list.
     */
    private ObjectList actors;
    /**
     * Incremented by createActor, decremented by removeActor and zeroed by clearActors; the loops
     * use actors.size instead.
     */
    private int actorCount;
    /**
     * One counter shared by all actors: dampSpeed and the hero acceleration phases use it modulo
     * 3, 4 or 5 as their cadence, and standing or braking zeroes it.
     */
    private int tickCounter;
    /**
     * Dialog progress of the type 9, 21 and 22 actors; onContact advances each on repeated
     * contacts, because overlapSeparate leaves those types triggered.
     */
    private byte beggarStep;
    private byte roseStep;
    private byte obasangStep;
    /**
     * Set together to 1 by Yes and to 0 by No in state 23, read by onContact on the next contact
     * with the actor that asked, and then cleared by clearFlags.
     */
    private byte noteGiven;
    private byte roseBought;
    private byte discBought;
    /**
     * Frames since the last spawn wave in updateMission. Adding hero.vel to it makes waves come
     * sooner when the hero moves faster, and a contact in overlapSeparate resets it.
     */
    private int spawnTimer;
    /**
     * Loaded by checkGameOver when time runs out and dropped when the lose screen moves to the
     * ranking.
     */
    private Image loseImage;

    //////////////////////////////////////////////////////////
    private byte[][] mapTiles;
    private int tileWidth;
    private int tileHeight;
    private int mapCols;
    private int mapRows;
    /**
     * Number of 20-pixel tiles per row of mapImage, used to turn a tile id into a source
     * rectangle.
     */
    private static int tilesPerRow;
    /**
     * Top-left of the view in map pixels, static so the static helper isOnScreen can read it.
     * updateCamera clamps it to 0..mapWidth-176 and 0..mapHeight-204.
     */
    private static int cameraX;
    private static int cameraY;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Inclusive tile range already painted into backBuffer; drawMap paints only the columns or
     * rows outside it as the camera moves.
     */
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    /**
     * 180x220 back buffer, 9 columns by 11 rows of 20-pixel tiles. Tile (x, y) is painted at (x %
     * 9, y % 11), so the buffer wraps and drawMap copies the view out of it in up to four pieces.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    private Image mapImage;
    /**
     * Point the camera keeps 88 pixels from the left and 153 from the top of the view;
     * updateCamera copies it from focusActor each frame.
     */
    private int focusX = 88;
    private int focusY;
    /**
     * Base per-frame camera step on each axis; updateCamera sets camMarginY to the focus actor's
     * speed plus vel so the camera keeps pace with it.
     */
    private byte camMarginX;
    private byte camMarginY;
    private Actor focusActor;
    /**
     * Extra camera step that grows by 1 each frame the camera is still more than 40 pixels from
     * its target, and drops to 0 when it settles or reaches a map edge.
     */
    private byte camSlackX;
    private byte camSlackY;
    /**
     * When true updateCamera returns at once; braking and pushback set it, and walking clears it.
     */
    private boolean cameraLocked;

    //////////////////////////////////////////////////////////
    public GameScreen(GameMidlet midlet) {
        // Settings and the scene are created before any state runs because render and keyPressed
        // use them in most states. Setting loading to true lets update and keyPressed work; both
        // return at once while it is false.
        super(midlet);
        super.settings = new Settings();
        super.scene = newScene();
        logoImage = loadImage("logo.png");
        GameCanvas.iconSheet = loadImage("rect.png");
        playSound(musicFile);
        System.out.println("OldNbl.isSB..");
        super.showLoading = false;
        super.loading = true;
    }

    //////////////////////////////////////////////////////////
    private void loadActorType(int index) {
        // Loads the image and frame data of one actor type into slot index, creating the 30-slot
        // arrays on first use, so index must lie in 0..29. A repeated load replaces the slot;
        // createActor reads from it.
        if (idImages == null) {
            idImages = new Image[30];
            idData = new FrameData[30];
        }

        idImages[index] = loadImage("id" + index + ".png");
        idData[index] = loadData("id" + index + ".bin", 0);
    }

    //////////////////////////////////////////////////////////
    private void addHeSprite(int index) {
        // Makes the list hold at least index + 1 entries and stores a portrait built from
        // he<index>.png and .bin at that index; stages load numbers such as 5, 9 and 10 without
        // loading every lower one.
        if (heSprites == null) {
            heSprites = new ObjectList();
        }

        heSprites.allocate(index + 1);
        final Actor sprite = new Actor(
                loadImage("he" + index + ".png"),
                loadData("he" + index + ".bin", 0));
        heSprites.set(sprite, index);
    }

    //////////////////////////////////////////////////////////
    private Actor getHeSprite(int index) {
        // ObjectList stores Object, so the portrait is cast back to Actor.
        return (Actor) heSprites.get(index);
    }

    //////////////////////////////////////////////////////////
    private void loadSaySprite(int index) {
        // Each call replaces slot 0 with a new bubble sprite built from say0, whatever index is
        // passed.
        if (saySprites == null) {
            saySprites = new ObjectList();
        }

        saySprites.allocate(1);
        final Actor sprite = new Actor(
                loadImage("say" + 0 + ".png"),
                loadData("say" + 0 + ".bin", 0));
        saySprites.set(sprite, 0);
    }

    //////////////////////////////////////////////////////////
    private Actor getSaySprite(int index) {
        return (Actor) saySprites.get(0);
    }

    //////////////////////////////////////////////////////////
    public final void initState(int state) {
        // Loads what a state needs before it is shown. Every stage in state 7 follows the same
        // order. It frees the old stage, then loads the map, which sets mapHeight and reads
        // stage. It loads each actor type with loadActorType before creating it, takes actor 0 as
        // the hero, places it, and aims the camera at it.
        switch (state) {
            // The logo image was already loaded by the constructor, so state 0 needs nothing.
            case 0:
                return;
            case 1:
                // The title resets the game and sets stage and score to 0 so New Game starts at
                // stage 0; Continue in keyPressed overwrites both from the saved record.
                resetGame();
                releaseImages();
                stage = 0;
                super.score = 0;

                // releaseImages does not clear iconSheet, so this reload runs only when it is
                // missing.
                if (GameCanvas.iconSheet == null) {
                    GameCanvas.iconSheet = loadImage("rect.png");
                }

                // releaseImages cleared titleImages, so the two title images are loaded again on
                // each return to the title.
                if (titleImages == null) {
                    titleImages = new Image[2];
                    titleImages[0] = loadImage("tit0.png");
                    titleImages[1] = loadImage("tit1.png");
                }

                resumeMusic(-1);
                return;
            case 2:
                return;
            case 3:
                // The tutorial starts with empty energy so step 7 can show the bar filling.
                // timeLeft 600 shows 10:00 on the HUD, but timed is false, so it never counts
                // down.
                resetGame();
                releaseImages();
                Actor.energy = 0;
                timeLeft = 600;
                timed = false;
                loadMap(0, 1);
                loadActorType(0);
                loadActorType(1);
                // The tutorial hero is type 0; setCameraTarget then puts the camera on it and
                // paints the first view into the back buffer.
                createActor(0);
                hero = getActor(0);
                // y = mapHeight - 51 starts the hero near the bottom: the camera aims at y - 153 =
                // mapHeight - 204, exactly its lowest allowed value, so the hero shows 153 pixels
                // down the view.
                setPosition(hero, 88, mapHeight - 51);
                setCameraTarget(hero, true);

                // spawnActor positions are relative to the view. These become actors 1, 2 and 3:
                // actor 1 is the target of step 0, and actor 3, walking with action 1, is watched
                // in step 6.
                spawnActor(1, 88, 80, 0, 0);
                spawnActor(1, 88, 0, 0, 0);
                spawnActor(1, 108, -100, 1, 0);
                // keyImages[0] is a strip of six hint frames and keyImages[1] a strip of 18-pixel
                // arrows, as render state 3 slices them.
                keyImages = new Image[2];
                keyImages[0] = loadImage("key0.png");
                keyImages[1] = loadImage("key1.png");
                uiImages = new Image[2];
                uiImages[0] = loadImage("ui0.png");
                uiImages[1] = loadImage("ui1.png");
                numberImage = loadImage("num.png");
                super.scene.cursor = 0;
                return;
            case 4:
                return;
            case 5:
                // The about picture that render state 5 draws behind the text held by settings.
                aboutImage = loadImage("abt.png");
                super.settings.index = 0;
                super.settings.showText("Welcome Mobile Games World", 0, 0, 186 / lineSpacing, 176, 0xffffff);
                return;
            case 6:
                return;
            case 7:
                // The cursor is reset so any menu opened during the stage starts on its first
                // item.
                super.scene.cursor = 0;
                switch (stage) {
                    case 0:
                        resetGame();
                        releaseImages();
                        // Stage 0 is a cutscene: inDialog hides the HUD and inputLocked, set
                        // below, keeps the hero keys off while updateMission moves everyone.
                        inDialog = true;
                        timed = false;
                        loadMap(0, 0);
                        loadActorType(0);
                        createActor(0);
                        hero = getActor(0);
                        setActorState(hero, 0, 0);
                        // Same placement rule as the tutorial: the hero shows 153 pixels down with
                        // the map bottom at the screen bottom, and x 64 asks for cameraX -24,
                        // which updateCamera clamps to 0.
                        setPosition(hero, 64, mapHeight - 51);
                        setCameraTarget(hero, true);

                        loadActorType(1);
                        loadActorType(2);
                        loadActorType(3);
                        loadActorType(4);
                        loadActorType(5);
                        loadActorType(6);
                        loadActorType(7);
                        // Actor 1 of this stage, 264 pixels below the view top and so off screen;
                        // updateMission stage 0 raises it into view through getActor(1).
                        spawnActor(5, 25, 264, 0, 0);
                        addHeSprite(0);
                        addHeSprite(1);
                        addHeSprite(2);
                        addHeSprite(3);
                        GameCanvas.inputLocked = true;
                        break;
                    case 1:
                        resetGame();
                        releaseImages();
                        // Timed stage: 100 seconds shows as 1:40, and checkGameOver ends the stage
                        // when it reaches 0.
                        timeLeft = 100;
                        timed = true;
                        loadMap(0, 1);
                        loadActorType(0);
                        createActor(0);
                        hero = getActor(0);
                        setHeroState(0);
                        setPosition(hero, 88, mapHeight - 51);
                        setCameraTarget(hero, true);

                        loadActorType(1);
                        loadActorType(2);
                        loadActorType(16);
                        loadActorType(17);
                        // createActor alone adds a type 1 actor at index 1 without spawnActor's
                        // placement relative to the view or its group counting.
                        createActor(1);

                        loadActorType(3);
                        loadActorType(4);
                        loadActorType(6);
                        loadActorType(7);
                        loadActorType(8);
                        loadActorType(9);
                        spawnActor(4, 135, randomInt(0, 40, 144), 0, 0);
                        addHeSprite(0);
                        addHeSprite(1);
                        addHeSprite(2);
                        addHeSprite(3);
                        addHeSprite(5);
                        addHeSprite(9);
                        // The bubble sprite is what showSpeaker uses when the hero bumps a walker
                        // in this stage.
                        loadSaySprite(0);
                        break;
                    case 2:
                        resetGame();
                        releaseImages();
                        // Stage 2 is a cutscene on a fixed screen: setCameraTarget(null) pins the
                        // camera at 0,0 and paints that view, and the hero is stood still with
                        // action 0 after setHeroState.
                        inDialog = true;
                        timeLeft = 0;
                        timed = false;
                        GameCanvas.inputLocked = true;
                        loadMap(1, 2);
                        loadActorType(0);
                        createActor(0);
                        hero = getActor(0);
                        setHeroState(0);
                        setPosition(hero, 85, 130);
                        setActorState(hero, 0, 0);
                        setCameraTarget(null, true);

                        cameraX = 0;
                        cameraY = 0;
                        loadActorType(11);
                        loadActorType(10);
                        spawnActor(11, 90, 110, 0, 0);
                        // The type 10 actor is spawned last, so updateMission stage 2 finds it as
                        // the last actor. It starts at y 204, the bottom edge of the view, and the
                        // hero walks down to it.
                        spawnActor(10, 80, 204, 0, 0);
                        addHeSprite(0);
                        addHeSprite(4);
                        break;
                    case 3:
                        resetGame();
                        releaseImages();
                        timeLeft = 100;
                        timed = true;
                        // Stage 3 uses the type 12 hero, with its own speeds, boost action and
                        // camera pace, in place of type 0.
                        loadMap(0, 3);
                        loadActorType(12);
                        createActor(12);
                        hero = getActor(0);
                        setHeroState(0);
                        setPosition(hero, 88, mapHeight - 51);
                        setCameraTarget(hero, true);

                        loadActorType(13);
                        loadActorType(14);
                        loadActorType(18);
                        loadActorType(19);
                        // briImages holds three effect frames used by spawnEffect and a fourth
                        // used by briSprite.
                        briImages = new Image[4];

                        for (int i = 0; i < briImages.length; i++) {
                            briImages[i] = loadImage("bri" + i + ".png");
                        }

                        // Effect groups go 230, 1830 and 3100 pixels above the starting view. They
                        // are added nearest first, which is the order in which drawMap removes
                        // them.
                        spawnEffects(0, -230);
                        spawnEffects(0, -1830);
                        spawnEffects(0, -3100);
                        // briSprite shows frame 3 at y 408.
                        briSprite = new Effect();
                        briSprite.init(briImages[3], 3, 0, 408);
                        break;
                    case 4:
                        resetGame();
                        releaseImages();
                        // Stage 4 is a cutscene on a fixed screen with input locked; updateMission
                        // drives the taxi and the hero.
                        inDialog = true;
                        timeLeft = 0;
                        timed = false;
                        GameCanvas.inputLocked = true;
                        loadMap(1, 2);
                        loadActorType(0);
                        createActor(0);
                        hero = getActor(0);
                        setHeroState(0);
                        setPosition(hero, 88, 159);
                        setActorState(hero, 0, 0);
                        setCameraTarget(null, true);
                        cameraX = 0;
                        cameraY = 0;
                        loadActorType(20);
                        loadActorType(13);
                        loadActorType(14);
                        // The type 20 actor starts 40 pixels left of the screen as actor 1.
                        // updateActor has no case for type 20, so only updateMission stage 4 moves
                        // it.
                        spawnActor(20, -40, 204, 2, 0);
                        addHeSprite(0);
                        addHeSprite(6);
                        addHeSprite(7);
                        addHeSprite(10);
                        break;
                    case 5:
                        resetGame();
                        releaseImages();
                        timeLeft = 100;
                        timed = true;
                        // Stage 5 uses map image 2 and grid 4. Besides walkers and pickups it
                        // loads types 21 and 22, which updateMission places part way up the map as
                        // NPCs that ask a Yes/No question.
                        loadMap(2, 4);
                        loadActorType(0);
                        createActor(0);
                        hero = getActor(0);
                        setHeroState(0);
                        setPosition(hero, 88, mapHeight - 51);
                        setCameraTarget(hero, true);

                        loadActorType(1);
                        loadActorType(2);
                        loadActorType(16);
                        loadActorType(17);
                        createActor(1);

                        loadActorType(3);
                        loadActorType(4);
                        loadActorType(6);
                        loadActorType(7);
                        loadActorType(8);
                        loadActorType(9);
                        loadActorType(21);
                        loadActorType(22);
                        // Starts with a type 1 and a type 2 walker at random spots near the top,
                        // walking down, and a type 4 actor at x 135.
                        spawnActor(1, randomInt(0, 40, 120), randomInt(0, 40, 60), 1, 0);
                        spawnActor(2, randomInt(0, 50, 120), randomInt(0, 20, 40), 1, 0);
                        spawnActor(4, 135, randomInt(0, 40, 144), 0, 0);
                        addHeSprite(0);
                        addHeSprite(7);
                        addHeSprite(8);
                        addHeSprite(9);
                        addHeSprite(10);
                        loadSaySprite(0);
                        break;
                    case 6:
                        resetGame();
                        releaseImages();
                        // Stage 6 is an untimed scene on the stage 3 map with the type 12 hero;
                        // updateMission plays its dialog and curtain. The HUD still shows, as
                        // inDialog stays false.
                        timeLeft = 0;
                        timed = false;
                        loadMap(0, 3);
                        loadActorType(12);
                        createActor(12);
                        hero = getActor(0);
                        setHeroState(0);
                        setPosition(hero, 116, mapHeight - 51);
                        setCameraTarget(hero, true);

                        loadActorType(13);
                        loadActorType(14);
                        addHeSprite(0);
                        addHeSprite(6);
                        break;
                    case 7:
                        resetGame();
                        releaseImages();
                        // Stage 7 repeats the stage 3 setup with one effect group 530 pixels up
                        // and briSprite at y 612.
                        timeLeft = 100;
                        timed = true;
                        loadMap(0, 3);
                        loadActorType(12);
                        createActor(12);
                        hero = getActor(0);
                        setHeroState(0);
                        setPosition(hero, 88, mapHeight - 51);
                        setCameraTarget(hero, true);

                        loadActorType(13);
                        loadActorType(14);
                        loadActorType(18);
                        loadActorType(19);
                        briImages = new Image[4];

                        for (int i = 0; i < briImages.length; i++) {
                            briImages[i] = loadImage("bri" + i + ".png");
                        }

                        spawnEffects(0, -530);
                        briSprite = new Effect();
                        briSprite.init(briImages[3], 3, 0, 612);
                        break;
                    case 8:
                        resetGame();
                        releaseImages();
                        // Stage 8 is a cutscene: a row of four actors with the hero below them,
                        // the camera fixed at 0,0 and input locked. updateMission shows five
                        // prompts in turn.
                        inDialog = true;
                        timed = false;
                        loadMap(1, 2);
                        loadActorType(0);
                        createActor(0);
                        hero = getActor(0);
                        setActorState(hero, 0, 0);
                        setPosition(hero, 90, 170);
                        setCameraTarget(null, true);

                        loadActorType(1);
                        loadActorType(2);
                        loadActorType(16);
                        loadActorType(11);
                        spawnActor(1, 80, 140, 0, 0);
                        spawnActor(2, 100, 140, 0, 0);
                        spawnActor(16, 120, 140, 0, 0);
                        spawnActor(11, 90, 150, 0, 0);
                        addHeSprite(0);
                        addHeSprite(1);
                        addHeSprite(3);
                        addHeSprite(4);
                        addHeSprite(7);
                        GameCanvas.inputLocked = true;
                        break;
                    case 9:
                        resetGame();
                        releaseImages();
                        timeLeft = 100;
                        timed = true;
                        // The last stage, on map image 3 and grid 5. canEnter uses its own set of
                        // enterable tile ids when stage is 9, and only type 6 score pickups spawn
                        // here.
                        loadMap(3, 5);
                        loadActorType(0);
                        createActor(0);
                        hero = getActor(0);
                        setHeroState(0);
                        setPosition(hero, 88, mapHeight - 51);
                        setCameraTarget(hero, true);

                        loadActorType(6);
                        loadActorType(7);
                        addHeSprite(0);
                        addHeSprite(4);
                        loadSaySprite(0);
                        break;
                    default:
                        break;
                }

                // HUD assets for every stage, loaded after the stage branch because its
                // releaseImages call dropped them; drawMap needs uiImages and numberImage unless
                // inDialog is set.
                winImage = loadImage("win.png");
                uiImages = new Image[2];
                uiImages[0] = loadImage("ui0.png");
                uiImages[1] = loadImage("ui1.png");
                numberImage = loadImage("num.png");
                return;
            case 9:
                releaseImages();
                return;
            case 10:
                return;
            case 11:
                releaseImages();
                // The end picture is loaded after the release, so it is the only large image held;
                // render state 11 draws it.
                endImage = loadImage("end.png");
                break;
            case 12:
                return;
            default:
                break;
        }
    }

    //////////////////////////////////////////////////////////
    public final void update() {
        // Nothing runs until the constructor has set loading.
        if (!super.loading) {
            return;
        }

        switch (GameCanvas.getState()) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3: {
                boolean flag = false;

                // The state 3 script. Each step forces an input, shows hints through keyHintFrame
                // and arrowFrame, and moves on after a count in stepTimer. A test of stepTimer++ >
                // n passes on call n + 2, so with n = 10 it passes on the twelfth call.
                switch (scriptStep) {
                    case 0: {
                        keyHintFrame = 0;
                        arrowFrame = 0;
                        // The 2 key, which handleHeroInput treats as up.
                        handleHeroInput(KEY_NUM2);
                        // Step 0 drives the hero up until it is within 20 pixels across and 50 up
                        // or down of actor 1; the test uses &, so both distances are computed
                        // every time.
                        Actor target = getActor(1);

                        if (horizontalDistance(hero, target) < 20
                                & verticalDistance(hero, target) < 50) {
                            flag = true;
                        }

                        if (flag) {
                            // From then on hint frame 2 shows and the hero is held, because flag
                            // also skips the hero and camera update at the end of the method.
                            keyHintFrame = 2;
                            arrowFrame = 2;
                            // keyReleased(0) clears the held key and puts a walking hero back to
                            // phase 0, ending the walk forced by handleHeroInput.
                            keyReleased(0);

                            if (stepTimer++ > 10) {
                                stepTimer = 0;
                                scriptStep++;
                            }
                        }
                        break;
                    }
                    case 1:
                        // Step 1 walks the hero left for five calls, since stepTimer++ > 3 first
                        // passes on the fifth, then hides the hints and stops the walk.
                        handleHeroInput(KEY_NUM4);

                        if (stepTimer++ > 3) {
                            stepTimer = 0;
                            arrowFrame = -1;
                            keyHintFrame = -1;
                            keyReleased(0);
                            scriptStep++;
                        }
                        break;
                    case 2:
                        // Step 2 is a pause: nothing happens for eight calls, hint 3 shows and the
                        // hero is held on calls 9 and 10, and the step ends on call 10 when
                        // stepTimer reaches 10.
                        if (stepTimer++ > 7) {
                            flag = true;
                            keyHintFrame = 3;
                            arrowFrame = 3;

                            if (stepTimer > 9) {
                                scriptStep++;
                                stepTimer = 0;
                            }
                        }
                        break;
                    case 3:
                        // Step 3 walks right for nine calls.
                        handleHeroInput(KEY_NUM6);

                        if (stepTimer++ > 7) {
                            stepTimer = 0;
                            arrowFrame = -1;
                            keyHintFrame = -1;
                            keyReleased(0);
                            scriptStep++;
                        }
                        break;
                    case 4:
                        // Step 4 shows the down hint with arrow frame 1 and walks down for 22
                        // calls, then stands the hero with animation 0.
                        arrowFrame = 1;
                        keyHintFrame = 1;
                        handleHeroInput(KEY_NUM8);

                        if (stepTimer++ > 20) {
                            stepTimer = 0;
                            arrowFrame = -1;
                            keyHintFrame = -1;
                            keyReleased(0);
                            setActorAnim(hero, 0, 0, true);
                            scriptStep++;
                        }
                        break;
                    case 5:
                        // Step 5 holds the hero under hint 4 for four calls, then starts action
                        // 13, the brake that key 5 starts, which locks the camera.
                        keyHintFrame = 4;
                        arrowFrame = -1;
                        flag = true;

                        if (stepTimer++ > 2) {
                            scriptStep++;
                            setActorAnim(hero, 13, 0, true);
                            stepTimer = 0;
                        }
                        break;
                    case 6: {
                        // Step 6 updates only actor 3, the walker spawned at (108, -100) with
                        // action 1, which moves down by its speed each call. Once it is more than
                        // 224 pixels below the view top, two more walkers appear above the view
                        // and the hero stands again.
                        final Actor actor = getActor(3);
                        updateActor(actor);

                        if (actor.y - cameraY > 224) {
                            spawnActor(1, 108, -80, 1, 0);
                            spawnActor(1, 108, -90, 1, 0);
                            setActorAnim(hero, 0, 0, true);
                            scriptStep++;
                        }
                        break;
                    }
                    case 7:
                        // Step 7 drives the hero up while energy fills by 5 per call. From the 0
                        // set in initState it first exceeds 140 on call 29, at 145, is clamped to
                        // 140, and the step advances.
                        keyHintFrame = 0;
                        arrowFrame = 0;
                        handleHeroInput(KEY_NUM2);

                        if ((Actor.energy += 5) > 140) {
                            Actor.energy = 140;
                            scriptStep++;
                        }
                        break;
                    case 8:
                        // Step 8 shows hint 5 for four calls, then starts action 14, the dash that
                        // spends 4 energy per frame in updateActor.
                        keyHintFrame = 5;
                        arrowFrame = -1;
                        flag = true;

                        if (stepTimer++ > 2) {
                            scriptStep++;
                            setActorAnim(hero, 14, 0, true);
                            stepTimer = 0;
                        }
                        break;
                    case 9:
                        // Step 9 updates the two walkers from step 6 while they still exist; the
                        // size tests matter because the dash knocks walkers off screen and
                        // removeActor shrinks the list. The dash lasts 35 frames, 140 / 4, and
                        // then energy is 0 and the step stands the hero.
                        if (actors.size > 4) {
                            updateActor(getActor(4));
                        }

                        if (actors.size > 5) {
                            updateActor(getActor(5));
                        }

                        if (Actor.energy <= 0) {
                            setActorAnim(hero, 0, 0, true);
                            scriptStep++;
                        }
                        break;
                    case 10:
                        // Step 10 asks through state 23; keyPressed returns to this state with the
                        // answer in choice, which step 11 reads.
                        setMessage("Review?");
                        scriptStep++;
                        break;
                    case 11:
                        // Yes zeroes choice and scriptStep and runs the tutorial again; No leaves
                        // for returnState.
                        if (choice == 1) {
                            choice = 0;
                            scriptStep = 0;
                            openDialog(3);
                            return;
                        }

                        openDialog(returnState);
                        break;
                    default:
                        break;
                }

                // Steps that hold the hero set flag, which skips the camera and hero update so the
                // scene stays still while a hint shows.
                if (!flag) {
                    updateCamera();
                    updateActor(hero);
                }
                return;
            }
            case 4:
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                // The hero is updated even while frozen, because only its action 3 animation can
                // end the freeze.
                updateActor(hero);
                if (!frozen) {
                    // Index 0 is the hero, updated above, so the loop starts at 1.
                    for (int i = 1; i < actors.size; i++) {
                        updateActor(getActor(i));
                    }

                    updateCamera();
                    updateTimer();
                    // Win test: a timed stage with time left, the camera at the map top and the
                    // hero within 88 pixels of the view top. timed is cleared so the test passes
                    // once, and state 9 flies the hero off the top.
                    if (timed & timeLeft >= 0 & hero.y - cameraY <= 88 & cameraY <= 0) {
                        timed = false;
                        setState(9);
                    }

                    // checkGameOver runs after the clock, so time reaching 0 this frame ends the
                    // stage now; updateMission runs last and may switch to a dialog state.
                    checkGameOver();
                    updateMission();
                }
                break;
            case 12:
                // During the phone call of stage 1, missionStep 2, every actor including the hero
                // keeps moving and the mission keeps running, so the call happens on the move;
                // keyPressed state 12 moves missionStep on to 3.
                if (stage == 1 & missionStep == 2) {
                    for (int i = 0; i < actors.size; i++) {
                        updateActor(getActor(i));
                    }

                    updateMission();
                } else {
                    // Otherwise only the hero and some actors move behind the dialog: actors being
                    // knocked away with action 2, every actor in stage 0, and types 5, 6, 7 and 9.
                    updateActor(hero);
                    for (int i = 1; i < actors.size; i++) {
                        final Actor actor = getActor(i);
                        if (actor.action == 2 | stage == 0 | actor.type == 5 | actor.type == 6 | actor.type == 9 | actor.type == 7) {
                            updateActor(actor);
                        }
                    }
                }

                // The clock keeps running behind the dialog, so reading it costs time in a timed
                // stage, and time running out ends the stage from here too.
                updateTimer();
                checkGameOver();
                return;
            default:
                break;
        }
    }

    //////////////////////////////////////////////////////////
    private void showMessage(String text) {
        // Shows a short text in a box at x 4, 172 wide, and switches to state 13, where render
        // grows the box, shows the text and returns to lastState after about twenty frames.
        super.settings.showText(text, 4, 8, 9, 172, 0xffffff);
        super.settings.close();
        setState(13);
    }

    //////////////////////////////////////////////////////////
    private void showSpeaker(int index, Actor actor) {
        // Shows a speech bubble over the hero rather than a dialog box: kind 1 selects the bubble
        // branch of render state 12, the bubble frame comes from randomInt(0, 0, 3), and render
        // returns to state 7 once the bubble's animation reports arrived.
        super.settings.kind = 1;
        super.settings.selected = (byte) randomInt(0, 0, 3);
        final Actor sprite = getSaySprite(0);
        setPosition(sprite, hero.x, hero.y);
        sprite.selectFrame(super.settings.selected, -1);
        setState(12);
    }

    //////////////////////////////////////////////////////////
    private void showPrompt(String text) {
        // Opens a dialog box through settings: kind 0 selects the box branch of render state 12.
        // The text starts at x 24 + palette.length, leaving room for the portrait drawn at x 5,
        // and keyPressed state 12 steps through it.
        super.settings.kind = 0;
        super.settings.showDialogText(text, 24 + palette.length,
                204 - lineSpacing - palette.length, 1, 20, 0xff0000, 0);
        super.settings.open();
        setState(12);
    }

    //////////////////////////////////////////////////////////
    private void setMessage(String text) {
        // Keeps the question for render state 23, which draws it with Yes and No; keyPressed state
        // 23 returns to previousState with the answer in choice and the three purchase flags.
        this.messageText = text;
        setState(23);
    }

    //////////////////////////////////////////////////////////
    public final void render(Graphics g) {
        // Every state draws inside the 176x204 view; drawMap widens the clip for actors.
        g.setFont(font);
        g.setClip(0, 0, 176, 204);
        switch (GameCanvas.getState()) {
            case 0:
                fillScreen(g, 0xffffff);
                g.drawImage(logoImage, 88, 102, 3);
                // Leaves the logo for the sound question of state 24 on the second frame.
                if (frameCount++ > 0) {
                    setState(24);
                    resetTimer();
                    return;
                }
                break;
            case 1: {
                fillScreen(g, 0xffff00);
                fillScreen(g, 0x0);
                g.drawImage(titleImages[0], 0, 0, 0);
                // titleImages[1] is a strip of seven menu rows. Three rows are drawn starting at
                // the cursor, and rows past the last wrap to 0, 1 and so on: with the cursor at 5
                // the rows are 5, 6 and then 0.
                final int titleW = titleImages[1].getWidth();
                final int titleH = titleImages[1].getHeight();
                int row = titleH / 7;
                int rowCount = titleH / row;
                // The shift binds after the subtraction, so this is (176 - titleW) / 2, the left
                // edge that centres the strip; the same pattern centres other boxes below.
                int baseX = 176 - titleW >> 1;
                int cursor = super.scene.cursor;
                int offset = 0;

                for (int i = 0; i < 3; i++) {
                    int frame = i + cursor;
                    if (frame > rowCount - 1) {
                        frame = offset++;
                    }

                    drawSprite(frame, titleImages[1], baseX, 136 + i * row, 0, g, titleW, row);
                }

                // The marker sits to the left of the first visible row and moves 0 to 3 pixels
                // with tick % 4 so it wiggles.
                drawStripe(g,
                        baseX - iconSheet.getWidth() / 5 + tick % 4,
                        row + 136 + 5, 0);
                drawSoftKeys(g, 0);
                return;
            }
            case 2:
                fillScreen(g, 0x0);
                return;
            case 3: {
                drawMap(g);
                // The hint strip has six frames; the hint is centred on the hero in screen
                // coordinates, with cameraY taken off the hero's map y.
                int keyW = keyImages[0].getWidth() / 6;
                int keyH = keyImages[0].getHeight();
                drawSprite(keyHintFrame, keyImages[0],
                        hero.x - keyW / 2, hero.y - cameraY - keyH / 2, 0, g, keyW,
                        keyImages[0].getHeight());

                int arrowX = hero.x;
                int arrowY = hero.y;

                // Each arrow frame has its own offset from the hero: frame 0 up and left, 1 left,
                // 2 further left and up, 3 right and up.
                switch (arrowFrame) {
                    case 0:
                        arrowX -= 10;
                        arrowY -= 40;
                        break;
                    case 1:
                        arrowX -= 10;
                        break;
                    case 2:
                        arrowX -= 20;
                        arrowY -= 20;
                        break;
                    case 3:
                        arrowX += 10;
                        arrowY -= 20;
                        break;
                    default:
                        break;
                }

                drawSprite(arrowFrame, keyImages[1], arrowX, arrowY - cameraY, 0, g, 18,
                        keyImages[1].getHeight());
                drawSoftKeys(g, 1);
                return;
            }
            case 4: {
                fillScreen(g, 0x0);
                String[] soundLabels = {"Sound On", "Sound Off"};
                // One item showing the current setting: musicMode 1 means sound on, and the label
                // is white when on and grey when off.
                String[] items = {super.musicMode != 1 ? soundLabels[1] : soundLabels[0]};
                // Centres the list vertically at (204 - items * fontHeight) / 2.
                int top = 204 - items.length * fontHeight >> 1;
                int left = 176 - items[0].length() * cjkCharWidth >> 1;
                int color = 0x999999;

                if (super.musicMode == 1) {
                    color = 0xffffff;
                }

                drawMenu(g, color, -1, items, left, top + 4, fontHeight, 0);
                drawStripe(g, left - iconSheet.getWidth() / 5 + tick % 4,
                        top + super.scene.cursor * lineSpacing + (lineSpacing >> 1), 0);
                drawSoftKeys(g, 2);
                return;
            }
            case 5:
                fillScreen(g, palette[palette.length - 1]);
                g.drawImage(aboutImage, 88, 102, 3);
                // settings draws the about text over the picture; while text is still pending
                // another soft-key set is shown.
                super.settings.update(0, 2, 0);

                if (super.settings.pending() > 0) {
                    drawSoftKeys(g, 2);
                    return;
                }

                drawSoftKeys(g, 1);
                return;
            case 6:
                return;
            case 7:
                drawMap(g);
                return;
            case 8: {
                fillScreen(g, 0x0);

                String[] items = {"Pause"};
                // The pause box is centred the same way as the menus and spans the full width.
                int top = 204 - items.length * fontHeight >> 1;
                drawRoundBorder(g, null, palette, true, 0, top, 176, items.length * fontHeight + 8);
                drawColoredText(items[0], 89, top + 5, 17, 0x242424);
                drawSoftKeys(g, 2);
                return;
            }
            case 9:
                // The win run advances here in render: actors keep moving, the hero rises by its
                // speed each frame, and once it is 10 pixels above the map top state 20 starts the
                // time bonus.
                for (int i = 0; i < actors.size; i++) {
                    updateActor(getActor(i));
                }

                drawMap(g);
                hero.y -= hero.speed;

                if (hero.y <= -10) {
                    setState(20);
                }

                g.drawImage(winImage, 88, 102, 3);
                return;
            case 10:
                if (loseImage != null) {
                    g.drawImage(loseImage, 88, 102, 3);
                }

                // After the lose picture has shown for 17 frames the ranking screen opens with its
                // three slide images, and the picture is dropped.
                if (idleTimer++ > 15) {
                    setState(22);
                    loadRanking();
                    slideImages = loadImageSequence("s", ".png", 3);
                    idleTimer = 0;
                    loseImage = null;
                }

                drawSoftKeys(g, 1);
                return;
            case 11:
                fillScreen(g, 0x0);
                // Only after the last stage does the end screen move on by itself, to the ranking
                // on its 82nd frame.
                if (stage >= 9 && endTimer++ > 80) {
                    setState(22);
                    loadRanking();
                    slideImages = loadImageSequence("s", ".png", 3);
                    endTimer = 0;
                    endImage = null;
                    return;
                }

                if (endImage != null) {
                    g.drawImage(endImage, 0, 0, 0);
                }

                g.setColor(0xffffff);
                g.drawString("Game Stages", 88, 102, 17);
                return;
            case 12:
                fillScreen(g, 0x0);
                if (hero != null) {
                    drawMap(g);
                }

                if (super.settings.kind == 0) {
                    // The dialog box spans the full width and two text lines plus the palette
                    // border, at the bottom of the view.
                    int border = 2 * palette.length - 1;
                    drawRoundBorder(g, null, palette, true, 0,
                            204 - (lineSpacing << 1) - border, 176, (lineSpacing << 1) + border);
                    // When the current line has a speaker, that speaker's portrait is set to the
                    // frame listed for the line and drawn at the left of the box.
                    if (super.settings.selectedIndex() != -1) {
                        getHeSprite(super.settings.selectedIndex()).setFrame(super.settings.items[super.settings.index]);
                        getHeSprite(super.settings.selectedIndex()).drawPortrait(g, 5,
                                204 - (lineSpacing << 1) - palette.length, false);
                    }

                    super.settings.drawAt(24 + palette.length, 204 - (lineSpacing << 1) - palette.length, 0x242424);
                    super.settings.draw();
                    return;
                }

                if (super.settings.kind == 1) {
                    final Actor sprite = getSaySprite(0);

                    // The test comes before drawing, so the bubble's last frame is still drawn on
                    // the frame the state changes.
                    if (sprite.arrived) {
                        setState(7);
                    }

                    sprite.draw(g, false, cameraX, cameraY);
                    return;
                }
                break;
            case 13: {
                if (hero != null) {
                    drawMap(g);
                }

                boolean opened = false;

                // The box grows by 8 each frame until it reaches the text height plus 10. With 3
                // lines and a lineSpacing of 14 the target is 52, so it reaches 56 after seven
                // frames and opens on the eighth.
                if (fadeHeight < super.settings.lines.length * lineSpacing + 10) {
                    System.out.println(super.settings.lines.length);
                    fadeHeight += 8;
                } else {
                    opened = true;
                }

                g.setColor(0x0);
                // The box is centred vertically, its top at (204 - fadeHeight) / 2.
                g.fillRect(0, 204 - fadeHeight >> 1, 175, fadeHeight);
                g.setColor(0xffffff);
                g.drawRect(0, 204 - fadeHeight >> 1, 175, fadeHeight);

                if (opened) {
                    super.settings.update(4, (204 - fadeHeight >> 1) + 5, 0);
                    // Once open, the text stays for about twenty more frames before the state
                    // shown before the message returns.
                    if (super.frame++ > 20) {
                        setState(super.lastState);
                        super.frame = 0;
                        super.ready = false;
                        return;
                    }
                }
                break;
            }
            case 14:
                return;
            case 15: {
                // statusFrames advances twice per frame, so the test sees 1, 3, 5 and so on. It
                // passes on the ninth frame, at 17, and the next stage opens.
                super.statusFrames++;

                if (super.statusFrames++ > 15) {
                    openDialog(7);
                    super.statusFrames = 0;
                }

                // The box width follows the status text, characters times cjkCharWidth plus 8,
                // centred across 176.
                String[] items = {super.statusText};
                drawRoundBorder(g, null, palette, true,
                        176 - items[0].length() * cjkCharWidth >> 1,
                        102,
                        items[0].length() * cjkCharWidth + 8,
                        items.length * fontHeight + 8);
                drawMenu(g, 0xffffff, -1, items, 92, 106, fontHeight, 17);
                return;
            }
            case 16:
                return;
            case 17: {
                String[] soundLabels = {"Sound On", "Sound Off"};
                // Four items; the second shows the sound state and is drawn in drawMenu's
                // alternate style, index 1, when sound is off.
                String[] menuItems = {"Resume", super.musicMode != 1 ? soundLabels[1] : soundLabels[0], "Main Menu", "Exit"};
                int menuTop = 204 - menuItems.length * fontHeight >> 1;
                int menuLeft = 176 - menuItems[0].length() * cjkCharWidth >> 1;
                g.setColor(0x603811);
                // A brown bar behind the cursor row marks the chosen item.
                g.fillRect(4, menuTop + super.scene.cursor * fontHeight + 1, 172, fontHeight - 2);
                drawRoundBorder(g, null, palette, true, 0,
                        menuTop,
                        176,
                        menuItems.length * fontHeight + 8);
                drawMenu(g, 0x242424, super.musicMode != 1 ? 1 : -1, menuItems,
                        menuLeft, menuTop + 4, fontHeight, 0);
                drawStripe(g, menuLeft - iconSheet.getWidth() / 5 + tick % 4,
                        menuTop - 4 + super.scene.cursor * lineSpacing + (lineSpacing >> 1), 0);
                drawSoftKeys(g, 2);
                return;
            }
            case 18:
                return;
            case 20:
                // The time bonus is counted in render: each frame moves one second to 50 points,
                // so 37 seconds left take 37 frames and add 1850. The last stage then goes to the
                // end screen and earlier ones to the save question.
                for (int i = 0; i < actors.size; i++) {
                    updateActor(getActor(i));
                }

                if (hero != null) {
                    drawMap(g);
                }

                if (timeLeft > 0) {
                    timeLeft--;
                    super.score += 50;
                    return;
                }

                if (stage >= 9) {
                    openDialog(11);
                    return;
                }

                openDialog(21);
                return;
            case 21: {
                fillScreen(g, 0x0);

                // Save question with Yes and No below it; keyPressed state 21 acts on the cursor.
                String saveText = "Save  ";
                final int saveX = 176 - saveText.length() * cjkCharWidth >> 1;
                final int saveY = 204 - saveText.length() * lineSpacing >> 1;
                final int inset = palette.length - 1;
                drawRoundBorder(g, null, palette, true, saveX - inset, saveY - inset,
                        saveText.length() * (cjkCharWidth + 1) + inset, lineSpacing * 3 + (inset << 1));
                drawColoredText(saveText, saveX, saveY, 0, 0xff0000);
                drawColoredText("Yes", saveX + cjkCharWidth + 4, saveY + lineSpacing, 0, 0x242424);
                drawColoredText("No", saveX + cjkCharWidth + 4, saveY + (lineSpacing << 1), 0, 0x242424);
                drawStripe(g, saveX + cjkCharWidth + 4 - iconSheet.getWidth() / 5 + tick % 4,
                        saveY - 4 + lineSpacing + super.scene.cursor * lineSpacing + (lineSpacing >> 1), 0);
                return;
            }
            case 22:
                fillScreen(g, 0x0);
                // Ranking with name entry; super.newRankIndex and super.nameCursor pick the row
                // and letter to highlight.
                drawScrollBackground(g, 0x1028c7, 0x667aff, null);
                drawRanking(g, slideImages[0], slideImages[1], slideImages[2], super.newRankIndex, super.nameCursor, 0xff0000);
                drawSoftKeys(g, 1);
                break;
            case 23: {
                // The box is sized from messageText plus one character so the indented Yes and No
                // fit.
                int hintX = 176 - messageText.length() * cjkCharWidth >> 1;
                int hintY = 204 - 3 * lineSpacing >> 1;
                int hintS = palette.length - 1;
                drawRoundBorder(g, null, palette, true, hintX - hintS, hintY - hintS,
                        (messageText.length() + 1) * (cjkCharWidth + 1) + hintS, lineSpacing * 3 + (hintS << 1));
                drawColoredText(messageText, hintX, hintY, 0, 0xff0000);
                drawColoredText("Yes", hintX + (cjkCharWidth << 1) + 4, hintY + lineSpacing, 0, 0x242424);
                drawColoredText("No", hintX + (cjkCharWidth << 1) + 4, hintY + (lineSpacing << 1), 0, 0x242424);
                drawStripe(g, hintX + (cjkCharWidth << 1) - iconSheet.getWidth() / 5 + tick % 4,
                        hintY - 4 + lineSpacing + super.scene.cursor * lineSpacing + (lineSpacing >> 1), 0);
                return;
            }
            case 24: {
                fillScreen(g, 0x0);
                // First question after the logo; keyPressed state 24 sets musicMode and goes to
                // the title.
                String keyPromptText = "Sound On?";
                int keyPromptY = 204 - keyPromptText.length() * fontHeight >> 1;
                drawRoundBorder(g, null, palette, true, 0, keyPromptY, 176, fontHeight + 8);
                g.setColor(0x242424);
                g.drawString(keyPromptText, 89, keyPromptY + 5, 17);
                drawSoftKeys(g, 5);
                return;
            }
            default:
                return;
        }
    }

    //////////////////////////////////////////////////////////
    private void drawMap(Graphics g) {
        // Draws one frame of play: paints the tiles that scrolled into view, copies the view out
        // of the wrapping back buffer, then draws actors by depth, effects, briSprite, the HUD
        // unless inDialog, and the curtain on top.
        fillScreen(g, 0);

        // Inclusive tile columns and rows the view covers. At cameraY 0 rows 0 to 10 are covered,
        // 11 rows or 220 pixels, exactly the buffer height.
        int tileX1 = cameraX / 20;
        int tileY1 = cameraY / 20;
        int tileX2 = (cameraX + 176) / 20;
        int tileY2 = (cameraY + 204) / 20;

        // Only the strip that newly came into view is painted: a camera that moved right paints
        // columns viewRight+1..tileX2, one that moved left paints tileX1..viewLeft-1. The row pass
        // below then uses the updated columns.
        if (tileX1 != viewLeft || tileX2 != viewRight) {
            if (tileX2 > viewRight) {
                drawTiles(g, viewRight + 1, tileY1, tileX2, tileY2);
            } else if (tileX1 < viewLeft) {
                drawTiles(g, tileX1, tileY1, viewLeft - 1, tileY2);
            }

            viewLeft = tileX1;
            viewRight = tileX2;
        }

        if (tileY1 != viewTop || tileY2 != viewBottom) {
            if (tileY2 > viewBottom) {
                drawTiles(g, tileX1, viewBottom + 1, tileX2, tileY2);
            } else if (tileY1 < viewTop) {
                drawTiles(g, tileX1, tileY1, tileX2, viewTop - 1);
            }

            viewTop = tileY1;
            viewBottom = tileY2;
        }

        // the back buffer is 180x220 and wraps around
        int scrollX1 = cameraX % 180;
        int scrollY1 = cameraY % 220;
        int scrollX2 = (cameraX + 176) % 180;
        int scrollY2 = (cameraY + 204) % 220;
        // scrollX1 < scrollX2 means the 176-pixel span fits inside one buffer width; otherwise it
        // runs past the right edge and continues from column 0. With cameraX 20 the values are 20
        // and 196 % 180 = 16, so buffer 20..180 goes to screen x 0 and buffer 0..16 to screen x
        // 160.
        boolean wrapX = scrollX1 < scrollX2;
        boolean wrapY = scrollY1 < scrollY2;

        // Four cases: no wrap, a wrap across x, a wrap across y, or both, where the view is put
        // together from the four corners of the buffer.
        if (wrapX && wrapY) {
            copyBackBuffer(g, scrollX1, scrollY1, 176, 204, 0, 0);
        } else if (wrapY) {
            int topW = 180 - scrollX1;
            copyBackBuffer(g, scrollX1, scrollY1, topW, 204, 0, 0);
            copyBackBuffer(g, 0, scrollY1, scrollX2, 204, topW, 0);
        } else if (wrapX) {
            int leftH = 220 - scrollY1;
            copyBackBuffer(g, scrollX1, scrollY1, 176, leftH, 0, 0);
            copyBackBuffer(g, scrollX1, 0, 176, scrollY2, 0, leftH);
        } else {
            int rightW = 180 - scrollX1;
            int rightH = 220 - scrollY1;
            copyBackBuffer(g, scrollX1, scrollY1, rightW, rightH, 0, 0);
            copyBackBuffer(g, 0, scrollY1, scrollX2, rightH, rightW, 0);
            copyBackBuffer(g, scrollX1, 0, rightW, scrollY2, 0, rightH);
            copyBackBuffer(g, 0, 0, scrollX2, scrollY2, rightW, rightH);
        }

        // The clip is opened to 176x224 so actors near the bottom are not cut off at 204.
        g.setClip(0, 0, 176, 224);
        final int count = actors.size;
        // Depth sort: sortPairs orders the y values with the indexes carried along, and actors are
        // drawn in that order. Type 8 is lifted 30 pixels for the sort only and put back before
        // drawing, so it sorts as if it were 30 pixels higher.
        final int[] y = new int[count];
        final int[] index = new int[count];
        for (int i = 0; i < count; i++) {
            final Actor actor = getActor(i);
            if (actor.type == 8) {
                actor.y -= 30;
            }

            y[i] = actor.y;
            index[i] = (byte) i;
        }

        sortPairs(y, index);
        for (int i = 0; i < actors.size; i++) {
            final Actor actor = getActor(index[i]);
            if (actor.type == 8) {
                actor.y += 30;
            }

            actor.draw(g, false, cameraX, cameraY);
        }

        if (effects != null) {
            for (int i = 0; i < effects.size; i++) {
                final Effect effect = (Effect) effects.get(i);
                // Moving effects cross the screen 10 pixels per frame and wrap with a random gap:
                // dir above 1 moves right and restarts left of the screen after passing 216, dir 1
                // moves left and restarts right of 176 after passing -40. dir 0 stays put.
                if (effect.dir != 0) {
                    if (effect.dir > 1) {
                        effect.x += 10;
                        if (effect.x > 216) {
                            // At x 226, for example, the effect jumps to -(226 + gap), the gap
                            // coming from randomInt(0, 40, 80).
                            effect.x = -(Math.abs(effect.x) + randomInt(0, 40, 80));
                        }
                    } else {
                        effect.x -= 10;
                        if (effect.x < -40) {
                            effect.x = 176 + Math.abs(effect.x) + randomInt(0, 40, 50);
                        }
                    }
                }

                effect.draw(g, cameraX, cameraY);
            }

            // Only the first effect is tested: once it is more than 204 pixels below the view top
            // it is removed, so effects leave one per frame in list order, and an empty list is
            // dropped.
            if (((Effect) effects.get(0)).y - cameraY > 204) {
                if (effects != null) {
                    effects.removeAt(0);
                }

                if (effects.size == 0) {
                    effects = null;
                }
            }
        }

        if (briImages != null && briImages[3] != null) {
            briSprite.draw(g, 0, cameraY);
        }

        // HUD: the bar image centred at the bottom, a progress marker, the energy bar, the clock
        // and the score.
        if (!inDialog) {
            final int uiX = 176 - uiImages[0].getWidth() >> 1;
            final int uiY = 204 - uiImages[0].getHeight() - 2;
            g.drawImage(uiImages[0], uiX, uiY, 0);

            // Progress runs from 0 at the map bottom to 118 at the top. With mapHeight 2000 and
            // the hero at y 1000 it is 118 - 59 = 59. A hero above y 0 would give more than 118,
            // which the clamp stops.
            int progress = 118 - 118 * hero.y / mapHeight;
            if (progress > 118) {
                progress = 118;
            }

            g.drawImage(uiImages[1], uiX + 44 + progress, uiY, 0);

            int barX = uiX + 47;
            int barY = uiY + 14;
            // At full energy the bar's frame blinks red and yellow on alternate ticks.
            if (Actor.energy >= 140) {
                int barColor = 0xff0000;

                if (tick % 2 == 0) {
                    barColor = 0xffff00;
                }

                g.setColor(barColor);
                g.drawRect(barX, barY, 117, 8);
            }

            g.setColor(0xffffff);
            // The white rectangle covers the empty part of the 117-pixel bar from energy onward;
            // at 117 or more its width is zero or negative and nothing is drawn.
            g.fillRect(barX + Actor.energy, barY, 117 - Actor.energy, 8);

            // Clock as m:ss: 100 seconds shows 1:40 and 65 shows 1:05, with the 0 pad added below
            // 10 seconds.
            int timerSeconds = timeLeft % 60;
            String timerSecondsStr = "";
            if (timerSeconds < 10) {
                timerSecondsStr = "0";
            }

            // blink the clock during the last ten seconds
            if (timerSeconds >= 10 || timeLeft / 60 != 0 || tick % 3 != 0) {
                drawNumber(numberImage, timeLeft / 60 + ":" + timerSecondsStr + timerSeconds,
                        uiX + 6, uiY + 8, 20, 7, 9, -1);
            }

            drawNumber(numberImage, String.valueOf(super.score), 176, 0, 24, 7, 9, 6);
        }

        // The curtain is drawn last so a stage transition covers the map, actors and HUD.
        drawCurtain(g);
    }

    //////////////////////////////////////////////////////////
    private void updateTimer() {
        // minutes is read before the decrement. A second is counted once (elapsed + 1) *
        // frameDelay reaches 1000 ms, every tenth frame with a frameDelay of 100. Because &
        // evaluates both sides, elapsed advances even while timed is false.
        final int minutes = timeLeft / 60;
        if (timed & super.elapsed++ * super.frameDelay + super.frameDelay >= 1000) {
            timeLeft--;
            super.elapsed = 0;
        }

        // A clock below 0 is held at 0 for the display and for checkGameOver.
        if (minutes <= 0 && timeLeft < 0) {
            timeLeft = 0;
        }
    }

    //////////////////////////////////////////////////////////
    public final void keyPressed(int key) {
        if (!super.loading) {
            return;
        }

        // heldKey becomes the absolute key code, so negative key codes reach the switches below as
        // positive numbers.
        heldKey = key;
        heldKey = Math.abs(key);

        // getGameAction throws IllegalArgumentException for codes that are not valid key codes. A
        // failure leaves heldKey as it was.
        try {
            // map game actions: up, left, right, down
            switch (getGameAction(key)) {
                // Up, left, right and down become heldKey 1, 3, 4 and 2, the direction numbers that
                // setHeroState and handleHeroInput use.
                case UP:
                    heldKey = 1;
                    break;
                case LEFT:
                    heldKey = 3;
                    break;
                case RIGHT:
                    heldKey = 4;
                    break;
                case DOWN:
                    heldKey = 2;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // ignore
        }

        // Codes 20, 22 and 21 are folded onto 5, 6 and 7, the values the state handlers test.
        switch (heldKey) {
            case 5:
            case 20:
                heldKey = 5;
                break;
            case 6:
            case 22:
                heldKey = 6;
                break;
            case 7:
            case 21:
                heldKey = 7;
                break;
            default:
                break;
        }

        // The pause screen is handled before handleKeyPress: 6 or 7 returns to the saved state and
        // clears inDialog, and music resumes unless that state is the pause menu 17, which keeps
        // it stopped.
        if (GameCanvas.state == 8) {
            switch (heldKey) {
                case 6:
                case 7:
                    GameCanvas.state = savedState;
                    inDialog = false;
                    if (player != null && savedState != 17) {
                        resumeMusic(-1);
                    }
                    break;
                default:
                    break;
            }

            return;
        }

        handleKeyPress(heldKey);

        switch (GameCanvas.getState()) {
            case 0:
                return;
            case 1:
                // Title menu: navigate is given 6, and the switch below handles cursor values 0 to
                // 6; a confirm key or 6 picks the item.
                super.scene.navigate(heldKey, 6, 1);

                if (MenuState.isConfirmKey(heldKey) | heldKey == 6) {
                    switch (super.scene.cursor) {
                        case 0:
                            // New Game runs the tutorial first and then goes to state 7 with stage
                            // 0.
                            returnState = 7;
                            openDialog(3);
                            return;
                        case 1:
                            // Continue restores stage and score from the saved record when one
                            // exists. Otherwise stage stays at the 0 that the title state set.
                            if (GameCanvas.hasRecords(1)) {
                                int[] loadedRecord = loadScores(2);
                                stage = (byte) loadedRecord[0];
                                super.score = loadedRecord[1];
                            }

                            openDialog(7);
                            super.scene.cursor = 0;
                            return;
                        case 2:
                            // Ranking view, with its three slide images loaded for render state
                            // 22.
                            setState(22);
                            loadRanking();
                            slideImages = loadImageSequence("s", ".png", 3);
                            return;
                        case 3:
                            // Sound settings; the cursor is reset because that menu has one item.
                            openDialog(4);
                            super.scene.cursor = 0;
                            return;
                        case 4:
                            // The tutorial started from the menu returns to the title when it
                            // ends.
                            returnState = 1;
                            openDialog(3);
                            return;
                        case 5:
                            openDialog(5);
                            return;
                        case 6:
                            // The music is stopped before the MIDlet exits.
                            stopMusic();
                            super.midlet.exitGame();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 2:
                return;
            case 3:
                switch (heldKey) {
                    // Key 7 skips the tutorial straight to returnState.
                    case 7:
                        openDialog(returnState);
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                super.scene.navigate(heldKey, 0, 1);

                if (MenuState.isConfirmKey(heldKey) | heldKey == 6) {
                    switch (super.scene.cursor) {
                        case 0:
                            // XOR with 1 flips musicMode between 0 and 1; music resumes on 1 and
                            // stops on 0.
                            super.musicMode ^= 1;
                            if (super.musicMode == 1) {
                                resumeMusic(-1);
                                break;
                            }

                            if (super.musicMode == 0) {
                                stopMusic();
                            }
                            break;
                        default:
                            break;
                    }
                }

                switch (heldKey) {
                    case 7:
                        setState(1);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (heldKey) {
                    // Key 7 returns to the title and also closes the about text, since there is no
                    // break after it; key 6 only closes the text.
                    case 7:
                        setState(1);
                    case 6:
                        super.settings.close();
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                return;
            case 7: {
                switch (heldKey) {
                    // 6 or * opens the pause menu 17; 7 stores the state and opens the pause
                    // screen 8. Both stop the music when a player exists.
                    case 6:
                    case KEY_STAR:
                        setState(17);
                        if (player != null) {
                            stopMusic();
                        }
                        break;
                    case 7:
                        savedState = GameCanvas.getState();
                        setState(8);
                        if (player != null) {
                            stopMusic();
                        }
                        break;
                    default:
                        break;
                }

                int heroKey = heldKey;

                // inputLocked blocks the hero's action keys while a scripted prompt runs.
                if (!GameCanvas.inputLocked) {
                    switch (heroKey) {
                        case 5:
                        case KEY_NUM5:
                            // Key 5 brakes a type 0 hero that is not already braking or dashing:
                            // action 13 with vel and the shared tickCounter zeroed.
                            if (hero.type == 0 & hero.action != 13 & hero.action != 14) {
                                setActorState(hero, 13, 0);
                                hero.vel = 0;
                                tickCounter = 0;
                                return;
                            }
                            break;
                        case KEY_NUM0:
                            // The 0 key needs at least 135 energy. A type 0 hero that is not
                            // dashing starts the dash, action 14; otherwise the hero starts action
                            // 3 unless it is in action 3 or 4, which for the type 12 hero is the
                            // freeze that leads into its boost.
                            if (Actor.energy >= 135) {
                                if (hero.type == 0 && hero.action != 14) {
                                    setActorAnim(hero, 14, 0, true);
                                    return;
                                }

                                if (hero.action != 4 && hero.action != 3) {
                                    setActorAnim(hero, 3, 0, true);
                                }
                            }
                            break;
                        default:
                            return;
                    }
                }
                return;
            }
            case 8:
                switch (heldKey) {
                    case 6:
                    case 7:
                        GameCanvas.state = savedState;
                        inDialog = false;
                        if (player != null && savedState != 17) {
                            resumeMusic(-1);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                return;
            case 10:
                switch (heldKey) {
                    case 6:
                    case 7:
                        // From the lose screen 6 or 7 go back to the title.
                        openDialog(1);
                        break;
                    default:
                        break;
                }
                return;
            case 11:
                return;
            case 12:
                // Keys are ignored while the curtain moves so a transition cannot be cut short.
                if (isCurtainMoving()) {
                    return;
                }

                super.settings.press(heldKey);

                // After settings has taken the key, a false settings.done returns to state 7, and
                // in the stage 1 phone call missionStep moves from 2 to 3.
                if (!super.settings.done) {
                    if (stage == 1 & missionStep == 2) {
                        missionStep++;
                    }

                    setState(7);
                    return;
                }

                // With done set, key 7 in a cutscene stage skips to the next stage.
                if (heldKey == 7 && (stage == 0 || stage == 2 || stage == 4 || stage == 6 || stage == 8)) {
                    stage++;
                    openDialog(7);
                    return;
                }
                break;
            case 14:
                // State 14: 6 returns to savedState and 7 to the title.
                if (heldKey == 6) {
                    setState(savedState);
                    return;
                }

                if (heldKey == 7) {
                    openDialog(1);
                    return;
                }
                break;
            case 15:
                return;
            case 16:
                return;
            case 17:
                // Pause menu with four items: resume, sound toggle, title, exit. The toggle only
                // flips musicMode; playback is left to the resume item.
                super.scene.navigate(heldKey, 3, 1);

                if (MenuState.isConfirmKey(heldKey) | heldKey == 6) {
                    switch (super.scene.cursor) {
                        case 0:
                            setState(7);
                            inDialog = false;
                            if (player != null) {
                                resumeMusic(-1);
                            }
                            break;
                        case 1:
                            super.musicMode ^= 1;
                            break;
                        case 2:
                            openDialog(1);
                            super.scene.cursor = 0;
                            break;
                        case 3:
                            if (player != null) {
                                stopMusic();
                            }

                            super.midlet.exitGame();
                            break;
                        default:
                            break;
                    }
                }

                switch (heldKey) {
                    // 7 or * also resumes, putting the cursor back on the first item for the next
                    // visit.
                    case 7:
                    case KEY_STAR:
                        super.scene.cursor = 0;
                        setState(7);
                        if (player != null) {
                            resumeMusic(-1);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 18:
                return;
            case 21:
                super.scene.navigate(heldKey, 1, 1);

                if (MenuState.isConfirmKey(heldKey) | heldKey == 6) {
                    switch (super.scene.cursor) {
                        case 0:
                            super.scene.cursor = 0;
                            // The saved stage is stage + 1, the stage about to be played, so
                            // Continue resumes there rather than replaying the finished one.
                            saveScores(new int[]{stage + 1, super.score}, false);
                            // stage moves on in both branches, before state 7 builds the next
                            // stage.
                            stage++;
                            setState(15);
                            return;
                        case 1:
                            super.scene.cursor = 0;
                            stage++;
                            openDialog(7);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 22:
                switch (heldKey) {
                    case 1:
                    case KEY_NUM2:
                        // Up and down cycle the letter under super.nameCursor through A..Z with
                        // wrap-around. Left and right move super.nameCursor within the name.
                        if (GameCanvas.nameChars[super.nameCursor] == 'A') {
                            GameCanvas.nameChars[super.nameCursor] = 'Z';
                            return;
                        }

                        GameCanvas.nameChars[super.nameCursor]--;
                        return;
                    case 2:
                    case KEY_NUM8:
                        if (GameCanvas.nameChars[super.nameCursor] == 'Z') {
                            GameCanvas.nameChars[super.nameCursor] = 'A';
                            return;
                        }

                        GameCanvas.nameChars[super.nameCursor]++;
                        break;
                    case 3:
                    case KEY_NUM4:
                        if (super.nameCursor > 0) {
                            super.nameCursor--;
                        }
                        return;
                    case 4:
                    case KEY_NUM6:
                        if (super.nameCursor < GameCanvas.nameChars.length - 1) {
                            super.nameCursor++;
                        }
                        return;
                    case 5:
                    case 6:
                    case 7:
                    case KEY_NUM5:
                        // A new high score writes the entered name and the score into slot
                        // newRankIndex and saves the table; either way score returns to 0 before
                        // the title.
                        if (super.newHighScore) {
                            StringBuffer buffer = new StringBuffer();
                            for (int i = 0; i < GameCanvas.nameChars.length; i++) {
                                buffer.append(GameCanvas.nameChars[i]);
                            }

                            GameCanvas.highScoreNames[super.newRankIndex] = new String(buffer);
                            GameCanvas.highScores[super.newRankIndex] = super.score;
                            super.score = 0;
                            GameCanvas.saveRanking();
                            super.newHighScore = false;
                        } else {
                            super.newHighScore = false;
                            super.score = 0;
                        }

                        openDialog(1);
                        return;
                    default:
                        break;
                }
                return;
            case 23:
                super.scene.navigate(heldKey, 1, 1);
                if (MenuState.isConfirmKey(heldKey) | heldKey == 6) {
                    switch (super.scene.cursor) {
                        case 0:
                            // Yes sets choice and all three purchase flags to 1 whichever NPC
                            // asked; onContact reads the one it needs on the next contact and
                            // clearFlags resets them all.
                            setState(GameCanvas.previousState);
                            noteGiven = 1;
                            roseBought = 1;
                            discBought = 1;
                            choice = 1;
                            return;
                        case 1:
                            // No clears the same values and puts the cursor back on Yes.
                            setState(GameCanvas.previousState);
                            noteGiven = 0;
                            choice = 0;
                            roseBought = 0;
                            discBought = 0;
                            super.scene.cursor = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 24:
                // Sound question: 6, 5 or * turns sound on and 7 or # turns it off, both then
                // opening the title; other keys are ignored.
                if (heldKey != 6 && heldKey != 5 && heldKey != KEY_STAR) {
                    if (heldKey != 7 && heldKey != KEY_POUND) {
                        break;
                    }

                    super.musicMode = 0;
                    openDialog(1);
                    return;
                }

                super.musicMode = 1;
                openDialog(1);
                return;
            default:
                return;
        }
    }

    //////////////////////////////////////////////////////////
    private void dampSpeed(Actor actor) {
        // Brings a positive vel down by 1 on about every fourth call, counted on the shared
        // tickCounter. Because & evaluates both sides, tickCounter is incremented in the first
        // test on every call and again in the second when vel is not positive. A negative vel is
        // set to 0 at the end.
        if (actor.vel > 0 & tickCounter++ % 4 == 0) {
            actor.vel--;
        } else if (actor.vel < 0 & tickCounter++ % 4 == 0) {
            actor.vel++;
        }
        if (actor.vel < 0) {
            actor.vel = 0;
        }
    }

    //////////////////////////////////////////////////////////
    private void updateActor(Actor actor) {
        // Moves one actor for one frame by its type, then its action. Types 0 and 12 are the two
        // heroes and read the phase set by keys; the others walk, drive, stand as NPCs or are
        // knocked away with action 2, and most are removed once they fall out of view.
        switch (actor.type) {
            case 0: /* hero on foot */
                switch (actor.action) {
                    case 0:
                        // Action 0: standing; speed, the shared tickCounter and phase are cleared.
                        actor.vel = 0;
                        tickCounter = 0;
                        actor.phase = 0;
                        return;
                    case 4:
                        // Action 4: walking. Energy gains 1 per frame while vel is over 2, capped
                        // at 140. Direction 0 is player control through phase; directions 1 to 3
                        // are used by scripts to walk down, left or right at plain speed.
                        cameraLocked = false;
                        if (hero.vel > 2 && ++Actor.energy > 140) {
                            Actor.energy = 140;
                        }

                        switch (actor.direction) {
                            case 0:
                                switch (actor.phase) {
                                    // Phase 0, no key: coasting up while vel decays through
                                    // dampSpeed, frame 4.
                                    case 0:
                                        dampSpeed(actor);
                                        moveActor(actor, 0, -(actor.speed + actor.vel), actor.phase);
                                        actor.setFrame(4);
                                        return;
                                    case 1:
                                        // Phase 1, up: vel gains 1 every fifth tick up to 5, so
                                        // the hero climbs at speed + vel.
                                        if (tickCounter++ % 5 == 0) {
                                            actor.vel++;
                                        }
                                        if (actor.vel > 5) {
                                            actor.vel = 5;
                                        }
                                        moveActor(actor, 0, -(actor.speed + actor.vel), actor.phase);
                                        return;
                                    case 2:
                                        // Phase 2, down: vel drops 1 every third tick but not
                                        // below 1 - speed, so speed + vel stays at least 1 and the
                                        // hero still creeps up. With speed 4 the floor is -3 and
                                        // the hero moves up 1 pixel per frame.
                                        if (tickCounter++ % 3 == 0) {
                                            actor.vel--;
                                        }
                                        if (actor.vel < -actor.speed + 1) {
                                            actor.vel = (byte) (-actor.speed + 1);
                                        }
                                        moveActor(actor, 0, -(actor.speed + actor.vel), actor.phase);
                                        return;
                                    case 3:
                                        dampSpeed(actor);
                                        // Phases 3 and 4 step 4 pixels sideways while still moving
                                        // up; moveActor takes back the sideways part when canEnter
                                        // refuses a side.
                                        moveActor(actor, -4, -(actor.speed + actor.vel), actor.phase);
                                        return;
                                    case 4:
                                        dampSpeed(actor);
                                        moveActor(actor, 4, -(actor.speed + actor.vel), actor.phase);
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            case 1:
                                actor.y += actor.speed;
                                return;
                            case 2:
                                actor.x -= actor.speed;
                                return;
                            case 3:
                                actor.x += actor.speed;
                                break;
                            default:
                                break;
                        }
                        return;
                    case 12:
                        // Action 12: pushed down 2 pixels per frame after bumping a walker until
                        // the animation started by onContact arrives, then standing.
                        hero.y += 2;

                        if (actor.arrived) {
                            setActorAnim(actor, 0, 0, false);
                            return;
                        }
                        return;
                    case 13:
                        // Action 13: brake; the camera is locked so the view stops while the hero
                        // stands.
                        cameraLocked = true;
                        actor.vel = 0;
                        tickCounter = 0;
                        actor.phase = 0;
                        return;
                    case 14:
                        // Action 14: dash. Costs 4 energy and moves up speed + 6 pixels per frame
                        // with the camera following; 140 energy gives 35 frames. At 0 energy the
                        // hero walks up again.
                        if (Actor.energy > 0) {
                            Actor.energy -= 4;
                            cameraLocked = false;
                            hero.vel = 6;
                            hero.y -= hero.speed + hero.vel;
                            return;
                        }

                        hero.vel = 0;
                        setHeroState(1);
                        break;
                    default:
                        break;
                }
                return;
            case 1:
            case 2:
                // Walkers, here and for types 16 and 17: action 0 stands and action 1 walks down
                // the map at its speed, both resolving overlaps; action 2 is the knock-away set by
                // setVelocity, moving y by -dx and x by -dy each frame until the actor leaves the
                // screen.
                switch (actor.action) {
                    case 0:
                        separateActor(actor);
                        break;
                    case 1:
                        actor.y += actor.speed;
                        separateActor(actor);
                        break;
                    case 2:
                        actor.y -= actor.dx;
                        actor.x -= actor.dy;
                        if (!isOnScreen(actor)) {
                            removeActor(actor);
                        }
                        break;
                    default:
                        break;
                }
                despawnIfPassed(actor);
                return;
            case 3:
            case 4:
                switch (actor.action) {
                    // Types 3 and 4 only stand or get knocked away.
                    case 0:
                        separateActor(actor);
                        break;
                    case 2:
                        actor.y -= actor.dx;
                        actor.x -= actor.dy;
                        if (!isOnScreen(actor)) {
                            removeActor(actor);
                        }
                        break;
                    default:
                        break;
                }
                despawnIfPassed(actor);
                return;
            case 5:
                switch (actor.action) {
                    case 1:
                        // In stage 1 a type 5 actor in action 1 rises 8 + speed pixels per frame
                        // until it is 80 pixels above the view, then reappears below the view at
                        // 204 plus randomInt(0, 10, 20) * 10 pixels down, so it keeps passing the
                        // hero. Other stages leave it to updateMission.
                        if (stage == 1) {
                            if (actor.y - cameraY > -80) {
                                actor.y -= actor.speed + 8;
                                return;
                            }

                            int offsetY = 204 + randomInt(0, 10, 20) * 10;
                            actor.y = cameraY + offsetY;
                            break;
                        }
                        return;
                    default:
                        break;
                }
                return;
            case 6: /* pickups: 6 and 19 give score, 7 and 18 give energy */
            case 7:
            case 18:
            case 19:
                switch (actor.action) {
                    case 0:
                        for (int i = 0; i < actors.size; i++) {
                            final Actor other = getActor(i);
                            // Only the hero can collect, and triggered stops a second collection.
                            // Types 6 and 19 give 100 points, 7 and 18 give 10 energy capped at
                            // 140, and the pickup then flies off in action 1.
                            if (other != actor & other == hero & horizontalDistance(actor, other) < 20 & actor.triggered & verticalDistance(actor, other) < 20) {
                                actor.triggered = false;
                                actor.action = 1;

                                if (actor.type != 6 && actor.type != 19) {
                                    if ((actor.type == 7 || actor.type == 18) && (Actor.energy += 10) > 140) {
                                        Actor.energy = 140;
                                    }
                                } else {
                                    super.score += 100;
                                }
                            }
                        }
                        break;
                    case 1:
                        // Collected pickups fly 25 pixels up per frame, score ones 6 to the right
                        // and energy ones 6 to the left, until isOnScreen fails.
                        if (actor.type != 6 && actor.type != 19) {
                            if (actor.type == 7 || actor.type == 18) {
                                actor.x -= 6;
                                actor.y -= 25;
                            }
                        } else {
                            actor.x += 6;
                            actor.y -= 25;
                        }

                        if (!isOnScreen(actor)) {
                            removeActor(actor);
                        }
                        break;
                    default:
                        break;
                }

                // Pickups more than 214 pixels below the view top are removed, collected or not.
                if (actor.y - cameraY > 214) {
                    removeActor(actor);
                    return;
                }
                break;
            case 8:
                // Type 8 removes the first type 3 or 4 actor within 60 pixels across and 50 up or
                // down, one per frame, then separates with a 30 by 38 box instead of the 13 by 8
                // one of separateActor.
                for (int i = 0; i < actors.size; i++) {
                    final Actor other = getActor(i);
                    if (other != actor && (other.type == 3 || other.type == 4)
                            && verticalDistance(actor, other) < 50
                            && horizontalDistance(actor, other) < 60) {
                        removeActor(other);
                        break;
                    }
                }

                overlapSeparate(actor, 30, 38);
                despawnIfPassed(actor);
                return;
            case 9:
                // Type 9 does the same with a narrower 20-pixel reach and the standard box.
                for (int i = 0; i < actors.size; i++) {
                    final Actor other = getActor(i);
                    if (other != actor && (other.type == 3 || other.type == 4)
                            && verticalDistance(actor, other) < 50
                            && horizontalDistance(actor, other) < 20) {
                        removeActor(other);
                        break;
                    }
                }

                separateActor(actor);
                despawnIfPassed(actor);
                return;
            case 10:
                switch (actor.action) {
                    case 0:
                        return;
                    case 1:
                        // Type 10, the stage 2 vehicle, drives right at speed 8 once updateMission
                        // sets action 1.
                        actor.x += actor.speed;
                        break;
                    default:
                        break;
                }
                return;
            case 11:
                return;
            case 12: /* hero in the stages built on actor 12 */
                switch (actor.action) {
                    case 0:
                        // Action 0 of the type 12 hero zeroes vel, so the test below passes and
                        // the hero always switches straight to walking up through setHeroState(1).
                        cameraLocked = false;
                        actor.vel = 0;
                        if (actor.vel <= 0) {
                            actor.vel = 0;
                            tickCounter = 0;
                            setHeroState(1);
                            return;
                        }

                        moveActor(actor, 0, -(actor.speed + actor.vel), actor.phase);
                        return;
                    case 1:
                        cameraLocked = false;
                        // Action 1: walking, like the type 0 hero's action 4, but energy gains
                        // only while vel is over 4, vel climbs to 10 and side steps are 6 pixels.
                        if (hero.vel > 4 && ++Actor.energy > 140) {
                            Actor.energy = 140;
                        }

                        switch (actor.direction) {
                            case 0:
                                switch (actor.phase) {
                                    case 0:
                                        dampSpeed(actor);
                                        moveActor(actor, 0, -(actor.speed + actor.vel), actor.phase);
                                        actor.setFrame(1);
                                        return;
                                    case 1:
                                        if (tickCounter++ % 5 == 0) {
                                            actor.vel++;
                                        }
                                        if (actor.vel > 10) {
                                            actor.vel = 10;
                                        }
                                        moveActor(actor, 0, -(actor.speed + actor.vel), actor.phase);
                                        return;
                                    case 2:
                                        if (tickCounter++ % 3 == 0) {
                                            actor.vel--;
                                        }
                                        if (actor.vel < -actor.speed + 1) {
                                            actor.vel = (byte) (-actor.speed + 1);
                                        }
                                        moveActor(actor, 0, -(actor.speed + actor.vel), actor.phase);
                                        return;
                                    case 3:
                                        dampSpeed(actor);
                                        moveActor(actor, -6, -(actor.speed + actor.vel), actor.phase);
                                        return;
                                    case 4:
                                        dampSpeed(actor);
                                        moveActor(actor, 6, -(actor.speed + actor.vel), actor.phase);
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            case 1:
                                actor.y += actor.speed;
                                return;
                            case 2:
                                actor.x -= actor.speed;
                                return;
                            case 3:
                                actor.x += actor.speed;
                                break;
                            default:
                                break;
                        }
                        return;
                    case 2:
                        // Action 2: no movement.
                        return;
                    case 3:
                        // Action 3: the world freezes through frozen until the animation started
                        // by the 0 key arrives, then the boost, action 4, begins.
                        frozen = true;
                        if (actor.arrived) {
                            frozen = false;
                            setActorState(actor, 4, 0);
                            return;
                        }
                        return;
                    case 4:
                        // Action 4: boost. Costs 3 energy and moves up speed + 13 pixels per
                        // frame; 140 energy lasts 47 frames, after which the hero walks up again.
                        if (Actor.energy > 0) {
                            Actor.energy -= 3;
                            cameraLocked = false;
                            hero.vel = 13;
                            hero.y -= hero.speed + hero.vel;
                            return;
                        }

                        hero.vel = 0;
                        setHeroState(1);
                        break;
                    default:
                        break;
                }
                return;
            case 13:
            case 14:
                switch (actor.action) {
                    case 0:
                        return;
                    case 1:
                        // Types 13 and 14 drive up the map at their speed. For the first other
                        // actor within 24 pixels across and 40 + speed up or down they react and
                        // stop looking: a boosting hero knocks them away, group B actors are
                        // ignored, and otherwise they swerve, left when to the other's left, right
                        // when to its right, at random when level.
                        actor.y -= actor.speed;

                        for (int i = 0; i < actors.size; i++) {
                            final Actor opponent = getActor(i);
                            if (opponent != actor) {
                                if (horizontalDistance(actor, opponent) < 24 & verticalDistance(actor, opponent) < 40 + actor.speed) {
                                    if (opponent == hero & hero.action == 4) {
                                        setVelocity(actor, randomInt(2, 4, 10), randomInt(2, 4, 10));
                                        break;
                                    }

                                    if (Actor.isGroupB(actor.type) | Actor.isGroupB(opponent.type)) {
                                        break;
                                    }

                                    if (overlapSide(actor, 24) == 1) {
                                        actor.y += actor.speed;
                                        actor.x -= 12;
                                        break;
                                    }

                                    if (overlapSide(actor, 24) == 2) {
                                        actor.y += actor.speed;
                                        actor.x += 2;
                                        break;
                                    }

                                    if (actor.x < opponent.x) {
                                        if (actor.y < opponent.y) {
                                            actor.y -= actor.speed;
                                        }
                                        actor.x -= 4;
                                        break;
                                    }

                                    if (actor.x > opponent.x) {
                                        if (actor.y < opponent.y) {
                                            actor.y -= actor.speed;
                                        }
                                        actor.x += 4;
                                        break;
                                    }

                                    if (randomInt(0, 0, 99) < 50) {
                                        if (actor.y < opponent.y) {
                                            actor.y -= actor.speed;
                                        }
                                        actor.x += 4;
                                    } else {
                                        if (actor.y < opponent.y) {
                                            actor.y -= actor.speed;
                                        }
                                        actor.x -= 4;
                                    }
                                }

                                // Runs for each other actor checked, keeping the car within x
                                // 12..164 by pushing it back by its speed.
                                if (actor.x < 12) {
                                    actor.x += actor.speed;
                                } else if (actor.x > 164) {
                                    actor.x -= actor.speed;
                                }
                            }
                        }

                        // Cars more than 40 pixels above or 244 below the view top are removed.
                        if (actor.y - cameraY < -40 | actor.y - cameraY > 244) {
                            removeActor(actor);
                            return;
                        }
                        return;
                    case 2:
                        actor.y -= actor.dx;
                        actor.x -= actor.dy;

                        if (!isOnScreen(actor)) {
                            removeActor(actor);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 16:
            case 17:
                switch (actor.action) {
                    case 0:
                        separateActor(actor);
                        break;
                    case 1:
                        actor.y += actor.speed;
                        separateActor(actor);
                        break;
                    case 2:
                        actor.y -= actor.dx;
                        actor.x -= actor.dy;
                        if (!isOnScreen(actor)) {
                            removeActor(actor);
                        }
                        break;
                    default:
                        break;
                }
                despawnIfPassed(actor);
                return;
            case 21:
                // The NPC types 21 and 22 stand; separateActor hands the hero's contact to
                // onContact.
                separateActor(actor);
                despawnIfPassed(actor);
                return;
            case 22:
                separateActor(actor);
                despawnIfPassed(actor);
                break;
            default:
                return;
        }
    }

    //////////////////////////////////////////////////////////
    private void onContact(Actor actor) {
        // Reacts to the hero touching an actor, called from moveActor and overlapSeparate, by the
        // other actor's type. Types 9, 21 and 22 stay triggered after a contact, so each new
        // contact moves their dialog step on: first a dialog that locks input, then a Yes/No
        // question that unlocks it, then the outcome once the answer is known.
        switch (actor.type) {
            case 1:
                // Bumping a walker of type 1, 2, 16 or 17 shows a speech bubble and pushes the
                // hero back with action 12.
                showSpeaker(1, actor);
                setActorAnim(hero, 12, 0, true);
                return;
            case 2:
                showSpeaker(1, actor);
                setActorAnim(hero, 12, 0, true);
                return;
            case 3:
                return;
            case 4:
                return;
            case 8:
                // Type 8 stops the hero, plays its dialog and adds 1000 points; overlapSeparate
                // clears its triggered flag afterwards.
                setActorState(hero, 0, 0);
                showPrompt("[Nan]<0,0>{Bring me the papers}[Owner]<9,0>{Sure}");
                super.score += 1000;
                return;
            case 9:
                switch (beggarStep) {
                    case 0:
                        showPrompt("[Beggar]<5,0>{Sisters and Brothers, help me please.}");
                        setActorState(hero, 0, 0);
                        beggarStep++;
                        GameCanvas.inputLocked = true;
                        return;
                    case 1:
                        setMessage("To give or not?");
                        beggarStep++;
                        GameCanvas.inputLocked = false;
                        return;
                    case 2:
                        // Step 2 resolves once the hero is above the beggar, hero.y < actor.y + 4.
                        // With noteGiven set a further dialog plays; either way triggered is
                        // cleared, so overlapSeparate no longer reports the beggar, and the flags
                        // are reset.
                        if (noteGiven == 1 & hero.y < actor.y + 4) {
                            showPrompt("[Beggar]<5,0>{Bro, wait}[Beggar]<5,0>{The note you gave me is torned. Please change one.}[Nan]<0,0>{Sorry. No more change. Only $100}[Beggar]<5,0>{ It is ok. I have change.}[Nan]<0,0>{!@#$%^&*}");
                            roseStep++;
                            beggarStep++;
                            setActorState(hero, 0, 0);
                            actor.triggered = false;
                            clearFlags();
                            return;
                        }

                        if (hero.y < actor.y + 4) {
                            actor.triggered = false;
                            beggarStep++;
                            clearFlags();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 13:
                // Touching a car stops a hero right under it, within 10 pixels across and 40 up or
                // down, and in every case sets it walking up again.
                if (verticalDistance(actor, hero) < 40 && horizontalDistance(actor, hero) < 10) {
                    hero.vel = 0;
                }
                setHeroState(1);
                return;
            case 14:
                if (verticalDistance(actor, hero) < 40 && horizontalDistance(actor, hero) < 10) {
                    hero.vel = 0;
                }
                setHeroState(1);
                return;
            case 16:
                showSpeaker(1, actor);
                setActorAnim(hero, 12, 0, true);
                return;
            case 17:
                showSpeaker(1, actor);
                setActorAnim(hero, 12, 0, true);
                return;
            case 21:
                switch (roseStep) {
                    case 0:
                        setActorState(hero, 0, 0);
                        showPrompt("[Girl]<7,0>{ Sir, buy some roses?}[Nan]<0,0>{How much?}[Girl]<7,0>{$5 for 1}[Nan]<0,0>{Ok, one please}");
                        roseStep++;
                        GameCanvas.inputLocked = true;
                        setActorState(hero, 0, 0);
                        return;
                    case 1:
                        setMessage("YesNo\u4e70\u82b1");
                        roseStep++;
                        GameCanvas.inputLocked = false;
                        return;
                    case 2:
                        // Buying a rose adds 10 seconds to the clock.
                        if (roseBought == 1) {
                            showPrompt("[Girl]<7,0>{Thank you.}");
                            timeLeft += 10;
                            roseStep++;
                            setActorState(hero, 0, 0);
                            actor.triggered = false;
                            clearFlags();
                            return;
                        }

                        actor.triggered = false;
                        roseStep++;
                        clearFlags();
                        break;
                    default:
                        break;
                }
                return;
            case 22:
                switch (obasangStep) {
                    case 0:
                        setActorState(hero, 0, 0);
                        showPrompt("[Obasang]<8,0>{ Discs any one? VCD, DVD,}[Nan]<0,0>{\u2026\u2026}[Obasang]<8,0>{ Western, Japan, Korea, human and animals}[Nan]<0,0>{Animals? What is in there?}[Obasang]<8,0>{Magdagasca, Tiger Brothers, Penguin, etc}");
                        obasangStep++;
                        GameCanvas.inputLocked = true;
                        setActorState(hero, 0, 0);
                        return;
                    case 1:
                        setMessage("To buy disc or not?");
                        obasangStep++;
                        GameCanvas.inputLocked = false;
                        return;
                    case 2:
                        // Buying a disc raises the hero's speed to 6 for the rest of the stage,
                        // which also raises the camera's vertical step and lowers the phase 2
                        // floor to -5.
                        if (discBought == 1) {
                            showPrompt("[Obasang]<7,0>{Thank you.}");
                            hero.speed = 6;
                            obasangStep++;
                            setActorState(hero, 0, 0);
                            actor.triggered = false;
                            clearFlags();
                            return;
                        }

                        actor.triggered = false;
                        obasangStep++;
                        clearFlags();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    //////////////////////////////////////////////////////////
    private void clearFlags() {
        // Clears the answer of the last Yes/No prompt so it is not applied to the next NPC.
        noteGiven = 0;
        choice = 0;
        roseBought = 0;
        discBought = 0;
    }

    //////////////////////////////////////////////////////////
    private static void setVelocity(Actor actor, int dx, int dy) {
        // dx and dy are stored as bytes, so they must fit -128..127; action 2 of the mover types
        // applies them each frame.
        actor.dx = (byte) dx;
        actor.dy = (byte) dy;
        setActorAnim(actor, 2, 0, true);
    }

    //////////////////////////////////////////////////////////
    private void despawnIfPassed(Actor actor) {
        // 234 is 30 pixels below the bottom of the 204-pixel view.
        if (actor.y - cameraY > 234) {
            removeActor(actor);
        }
    }

    //////////////////////////////////////////////////////////
    private void moveActor(Actor actor, int dx, int dy, int phase) {
        // Moves the hero by dx, dy. For the type 0 hero a sideways phase 3 or 4 is taken back when
        // either side tile is refused by canEnter. The type 12 hero takes the other branch: the
        // sideways part is taken back off screen and, unless it is boosting, when it touches any
        // actor but a pickup, which is then passed to onContact.
        actor.y += dy;
        actor.x += dx;

        if (actor.type == 0) {
            if ((phase == 3 | phase == 4)
                    && (!canEnter(actor, 2) | !canEnter(actor, 3))) {
                actor.x -= dx;
                return;
            }
        } else {
            if (!isOnScreen(actor)) {
                actor.x -= dx;
                return;
            }

            if (hero.action != 4) {
                for (int i = 1; i < actors.size; i++) {
                    final Actor other = getActor(i);
                    if (other != actor && other.type != 18 && other.type != 19 && other.type != 6 && other.type != 7
                            && (horizontalDistance(actor, other) < 26 & verticalDistance(actor, other) <= 38)) {
                        actor.x -= dx;
                        onContact(other);
                        return;
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////
    private void updateMission() {
        // Runs the script of the current stage once per frame of state 7, and of state 12 during
        // the stage 1 call. Timed stages also spawn traffic here while the camera is more than 88
        // pixels below the map top, with the live actor count capped per stage.
        switch (stage) {
            case 0:
                switch (missionStep) {
                    case 0:
                        // Stage 0, step 0: two walkers join as actors 2 and 3, the hero brakes and
                        // the opening dialog starts. Actor 1 in this stage is the type 5 actor
                        // placed by initState.
                        spawnActor(1, 110, 60, 1, 0);
                        spawnActor(2, 130, 130, 0, 0);
                        setActorState(hero, 13, 0);
                        showPrompt("[Nan]<0,0>{Parker, I will be   late, punch card for me.}[Parker]<1,0>{Beg me}[Nan]<0,2>{Bro, please}[Parker]<1,0>{Kneel}[Nan]<0,2>{Bro, don't play. }[Parker]<1,0>{Ok, don't fool you. I am on leave today.}[Nan]<0,3>{@$%&*@!}");
                        missionStep++;
                        return;
                    case 1: {
                        // Step 1 raises actor 1 by 6 pixels per frame until it is within 164
                        // pixels of the view top, 17 frames from its start at 264, then starts the
                        // hero's and actor 1's animations.
                        final Actor actor = getActor(1);
                        setActorState(actor, 1, 0);
                        if (actor.y - cameraY > 164) {
                            getActor(1).y -= 6;
                            return;
                        }

                        setActorAnim(hero, 0, 2, true);
                        setActorAnim(actor, 2, 0, true);
                        missionStep++;
                        return;
                    }
                    case 2:
                        // Step 2 hides the hero when actor 1's animation arrives.
                        if (getActor(1).arrived) {
                            hero.hidden = true;
                            missionStep++;
                            return;
                        }
                        return;
                    case 3:
                        // Step 3 closes the curtain while actor 1 drifts up; once it is closed the
                        // hero is placed at (64, 80) and the camera jumps to 0,0.
                        setActorState(getActor(1), 1, 0);
                        getActor(1).y -= 3;
                        startCurtain(1);

                        if (isCurtainClosed()) {
                            setPosition(hero, 64, 80);
                            cameraX = 0;
                            cameraY = 0;
                            missionStep++;
                            return;
                        }
                        return;
                    case 4: {
                        // Step 4 raises actor 1 to 80 pixels below the view top and starts its
                        // animation; step 5 shows the hero again, walking right, when it arrives.
                        final Actor actor = getActor(1);
                        if (actor.y - cameraY > 80) {
                            actor.y -= 6;
                            return;
                        }

                        setActorAnim(actor, 2, 0, true);
                        missionStep++;
                        return;
                    }
                    case 5:
                        if (getActor(1).arrived) {
                            hero.hidden = false;
                            setActorState(hero, 4, 3);
                            missionStep++;
                            return;
                        }
                        return;
                    case 6:
                        // Step 6: once the hero has walked right to x 100 it walks up 2 pixels per
                        // frame; at the map top the curtain closes and stage 1 is opened through
                        // state 7.
                        getActor(1).y -= 6;

                        if (hero.x >= 100) {
                            if (hero.y > 0) {
                                setActorState(hero, 4, 0);
                                hero.y -= 2;
                                return;
                            }

                            if (hero.y <= 0) {
                                startCurtain(1);

                                if (isCurtainClosed()) {
                                    clearActors();
                                    stage++;
                                    resetCurtain();
                                    openDialog(7);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                // Stage 1 spawner: with fewer than 14 actors, a wave comes when spawnTimer +
                // hero.vel passes 8, every ninth frame at rest and sooner at speed. Each wave adds
                // a type 1 or 16 walker, sometimes a type 17, and, with fewer than 3 group A
                // actors, a pickup when randomInt(0, 0, 99) % 5 is 0.
                if (actors.size < 14 & cameraY > 88) {
                    spawnTimer++;
                    if (spawnTimer + hero.vel > 8) {
                        spawnTimer = 0;
                        if (randomInt(0, 0, 99) < 40) {
                            spawnActor(1, randomInt(0, 40, 132), -randomInt(0, 10, 20), 1, 0);
                        } else {
                            spawnActor(16, randomInt(0, 40, 132), -randomInt(0, 10, 20), 1, 0);
                        }

                        if (randomInt(0, 0, 99) < 40) {
                            spawnActor(17, randomInt(0, 40, 132), -randomInt(0, 10, 20), 1, 0);
                        }

                        if (Actor.groupACount < 3 && randomInt(0, 0, 99) % 5 == 0) {
                            if (randomInt(0, 0, 99) < 50) {
                                spawnActor(6, randomInt(0, 4, 13) * 10, -randomInt(0, 1, 2) * 20, 0, 0);
                            } else {
                                spawnActor(7, randomInt(0, 4, 13) * 10, -randomInt(0, 10, 20), 0, 0);
                            }
                        }
                    }
                }

                switch (missionStep) {
                    case 0:
                        showMessage("Mission 1 ^To reach office at specific time");
                        missionStep++;
                        return;
                    case 1:
                        // Step 1 fires once the hero is above two thirds of the map height,
                        // (mapHeight / 3) << 1: with mapHeight 3000, above y 2000. The phone
                        // dialog starts with the hero braking, and a type 9 actor is placed 408
                        // pixels above the view.
                        if (hero.y < mapHeight / 3 << 1) {
                            setActorState(hero, 13, 0);
                            showPrompt("[Mobile]<2,0>{Ring, Ring, Ring}[Nan]<0,0>{Hello?}[Louis]<3,0>{Nan,where're you?}[Nan]<0,1>{Coming soon.}[Louis]<3,0>{ Get me a copy of   pepers.  Thanks.}[Nan]<0,3>{No worries. (Troublesome)}");
                            missionStep++;
                            spawnActor(9, 142, -408, 0, 0);
                            return;
                        }
                        break;
                    case 2:
                        // Step 2 waits; keyPressed state 12 moves it to 3 when the call ends.
                        return;
                    case 3:
                        if (hero.y < 736) {
                            // Step 3 places a type 8 actor at the top of the view once the hero is
                            // above y 736.
                            spawnActor(8, 158, 0, 0, 0);
                            missionStep++;
                            return;
                        }
                        break;
                    default:
                        return;
                }
                break;
            case 2:
                switch (missionStep) {
                    case 0:
                        showPrompt("[CEO]<4,0>{Nan, please go pick up a client at the  airport.}[Nan]<0,0>{Ok,Ok.}[CEO]<4,0>{Don't be late.      He's important to us}[Nan]<0,1>{No worries.  }");
                        // Stage 2: after the dialog the hero walks down, direction 1, until 10
                        // pixels above the vehicle, the last actor, then hides while the vehicle
                        // drives right.
                        setActorState(hero, 0, 0);
                        missionStep++;
                        return;
                    case 1: {
                        final Actor vehicle = getActor(actors.size - 1);

                        if (hero.y < vehicle.y - 10) {
                            setActorState(hero, 4, 1);
                            return;
                        }

                        hero.hidden = true;
                        setActorState(vehicle, 1, 0);
                        missionStep++;
                        return;
                    }
                    case 2:
                        // Once the vehicle passes the right edge, the next stage opens.
                        // inputLocked is cleared so input works again.
                        if (getActor(actors.size - 1).x > 176) {
                            GameCanvas.inputLocked = false;
                            stage++;
                            openDialog(7);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 3:
                // Stage 3 spawner: with fewer than 8 actors, a pair of cars of types 13 and 14
                // when spawnTimer + hero.vel passes 5, and a type 18 or 19 pickup on any frame
                // while fewer than 4 group B actors exist.
                if (actors.size < 8 & cameraY > 88) {
                    spawnTimer++;
                    if (spawnTimer + hero.vel > 5) {
                        spawnTimer = 0;
                        spawnActor(13, randomInt(0, 20, 184), -randomInt(0, 10, 20), 1, 0);
                        spawnActor(14, randomInt(0, 20, 184), -randomInt(0, 10, 20), 1, 0);
                    }

                    if (Actor.groupBCount < 4) {
                        if (randomInt(0, 0, 99) < 30) {
                            spawnActor(18, randomInt(0, 1, 13) * 10, -randomInt(0, 1, 2) * 20, 0, 0);
                        } else {
                            spawnActor(19, randomInt(0, 1, 13) * 10, -randomInt(0, 10, 20) * 10, 0, 0);
                        }
                    }
                }

                switch (missionStep) {
                    case 0:
                        showMessage("Mission 2^Reach airport on time.");
                        missionStep++;
                        return;
                    default:
                        return;
                }
            case 4:
                switch (missionStep) {
                    case 0:
                        // Stage 4: dialog with the hero braking; the taxi, actor 1, then drives in
                        // from the left to x 88, the hero walks down to it and hides, and the taxi
                        // leaves right at 6 pixels per frame.
                        showPrompt("[Girl]<6,0>{Hello,are u off work}[Nan]<0,0>{Yes.I've left office.}[Girl]<6,0>{ Can you be here at 6.30?}[Nan]<0,0>{Should be ok, I will take a cab.}[Girl]<6,0>{Quick,no reservation allowed.}[Nan]<0,0>{No worries.Punish me if I am late.}[Girl]<6,0>{Quick! Quick!}[Nan]<0,0>{!@#$%^&*}");
                        setActorState(hero, 13, 0);
                        missionStep++;
                        return;
                    case 1: {
                        final Actor taxi = getActor(1);
                        if (taxi.x < 88) {
                            taxi.x += 4;
                            setActorState(hero, 0, 1);
                            return;
                        }

                        if (hero.y < taxi.y - 10) {
                            setActorState(hero, 4, 1);
                            return;
                        }

                        hero.hidden = true;
                        setActorState(taxi, 2, 0);
                        missionStep++;
                        return;
                    }
                    case 2: {
                        final Actor taxi = getActor(1);
                        taxi.x += 6;

                        if (taxi.x > 176) {
                            startCurtain(1);

                            if (isCurtainClosed()) {
                                // After the curtain, the view jumps one screen down and a row of
                                // type 13 and 14 actors is placed. The taxi starts 40 pixels below
                                // the screen.
                                cameraY = 204;
                                spawnActor(13, 20, 50, 0, 0);
                                spawnActor(14, 75, 50, 0, 0);
                                spawnActor(13, 125, 50, 0, 0);
                                spawnActor(13, 40, 100, 0, 0);
                                spawnActor(14, 95, 110, 0, 0);
                                spawnActor(13, 160, 120, 0, 0);
                                spawnActor(13, 20, 155, 0, 0);
                                spawnActor(14, 75, 160, 0, 0);
                                spawnActor(13, 125, 120, 0, 0);
                                taxi.y = cameraY + 244;
                                taxi.x = 125;
                                taxi.setFrame(1);
                                missionStep++;
                                return;
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Step 3 makes the taxi the camera target on every frame, which also
                        // repaints the whole view, and moves it up 2 pixels per frame until it is
                        // 170 pixels below the view top; the camera is locked so only this step
                        // moves it.
                        final Actor taxi = getActor(1);
                        System.out.println("a");
                        setCameraTarget(taxi, true);

                        if (taxi.y - cameraY > 170) {
                            taxi.y -= 2;
                        } else {
                            missionStep++;
                        }

                        cameraLocked = true;
                        return;
                    }
                    case 4:
                        showPrompt("[Nan]<0,0>{Traffic jam!  How?}[Driver]<10,0>{Usual on Friday. Alloff for fun.You want to get off here?}[Nan]<0,0>{Ok. Take the money.}[Driver]<10,0>{Take care.}");
                        missionStep++;
                        return;
                    case 5: {
                        final Actor taxi = getActor(1);
                        // Step 5 puts the hero beside the taxi, 20 to the right and 10 above, and
                        // walks it right; step 6 opens stage 5 once it leaves the screen.
                        hero.x = taxi.x + 20;
                        hero.y = taxi.y - 10;
                        hero.hidden = false;
                        setActorState(hero, 4, 3);
                        missionStep++;
                        return;
                    }
                    case 6:
                        if (hero.x > 176) {
                            stage++;
                            openDialog(7);
                        }
                        return;
                    default:
                        return;
                }
                break;
            case 5:
                // Stage 5 spawner: up to 16 actors. Each wave adds a type 2 walker, a type 1 or
                // 16, sometimes a 17, and, while fewer than 3 group A actors exist, a pickup and a
                // type 4 or 3 actor at x 135.
                if (actors.size < 16 & cameraY > 88) {
                    spawnTimer++;

                    if (spawnTimer + hero.vel > 8) {
                        spawnTimer = 0;
                        spawnActor(2, randomInt(0, 40, 132), -randomInt(0, 10, 20), 1, 0);

                        if (randomInt(0, 0, 99) < 30) {
                            spawnActor(1, randomInt(0, 40, 132), -randomInt(0, 10, 20), 1, 0);
                        } else {
                            spawnActor(16, randomInt(0, 40, 132), -randomInt(0, 10, 20), 1, 0);
                        }

                        if (randomInt(0, 0, 99) < 30) {
                            spawnActor(17, randomInt(0, 40, 132), -randomInt(0, 10, 20), 1, 0);
                        }

                        if (Actor.groupACount < 3) {
                            if (randomInt(0, 0, 99) < 40) {
                                spawnActor(6, randomInt(0, 4, 13) * 10, -randomInt(0, 1, 2) * 20, 0, 0);
                            } else {
                                spawnActor(7, randomInt(0, 4, 13) * 10, -randomInt(0, 10, 20), 0, 0);
                            }

                            if (randomInt(0, 0, 99) < 30) {
                                spawnActor(4, 135, -randomInt(0, 1, 2) * 20, 0, 0);
                            } else {
                                // Unary minus binds before the shift, so this y is the random
                                // value times -16.
                                spawnActor(3, 135, -randomInt(0, 1, 2) << 4, 0, 0);
                            }
                        }
                    }
                }

                switch (missionStep) {
                    case 0:
                        showMessage("Mission 3^Reach home on time");
                        missionStep++;
                        return;
                    case 1:
                        // The rose seller, type 21, is placed above the view once the hero passes
                        // two thirds of the map height, and the disc seller, type 22, once it
                        // passes one third.
                        if (hero.y < mapHeight / 3 << 1) {
                            spawnActor(21, randomInt(0, 4, 13) * 10, -randomInt(0, 10, 20), 0, 0);
                            missionStep++;
                            return;
                        }
                        break;
                    case 2:
                        if (hero.y < mapHeight / 3) {
                            spawnActor(22, randomInt(0, 4, 13) * 10, -randomInt(0, 10, 20), 0, 0);
                            missionStep++;
                        }
                        return;
                    default:
                        return;
                }
                break;
            case 6:
                switch (missionStep) {
                    case 0:
                        showPrompt("\u5973\u53cb]<6,0>{Can't you be faster?}[Nan]<0,0>{The fastest.}[Girl]<6,0>{Show's starting soon Quick!}[Nan]<0,0>{All because of you. Took 1 hour to dress up.}[Girl]<6,0>{Quick! Quick!}[Nan]<0,0>{!@#$%^&*}");
                        missionStep++;
                        // Action 127 has no case in updateActor for the type 12 hero, so the hero
                        // stays still through the scene.
                        hero.action = 127;
                        hero.setFrame(0);
                        return;
                    case 1:
                        startCurtain(1);

                        if (isCurtainClosed()) {
                            stage++;
                            missionStep++;
                            openDialog(7);
                            resetCurtain();
                            return;
                        }
                        break;
                    default:
                        return;
                }
                break;
            case 7:
                // Stage 7 spawner: as in stage 3 with up to 9 actors, and pickup 18 chosen more
                // often than 19.
                if (actors.size < 9 & cameraY > 88) {
                    spawnTimer++;
                    if (spawnTimer + hero.vel > 5) {
                        spawnTimer = 0;
                        spawnActor(13, randomInt(0, 20, 184), -randomInt(0, 10, 20), 1, 0);
                        spawnActor(14, randomInt(0, 20, 184), -randomInt(0, 10, 20), 1, 0);
                    }

                    if (Actor.groupBCount < 4) {
                        if (randomInt(0, 0, 99) < 70) {
                            spawnActor(18, randomInt(0, 1, 13) * 10, -randomInt(0, 1, 2) * 20, 0, 0);
                        } else {
                            spawnActor(19, randomInt(0, 1, 13) * 10, -randomInt(0, 10, 20) * 10, 0, 0);
                        }
                    }
                }

                switch (missionStep) {
                    case 0:
                        showMessage("Mission 4^Reach Theatre on time");
                        missionStep++;
                        return;
                    default:
                        return;
                }
            case 8:
                switch (missionStep) {
                    case 0:
                        // Stage 8 shows one prompt per step; each prompt switches to state 12, so
                        // the next step runs only after play returns to state 7.
                        showPrompt("[CEO]<4,0>{Well done!Keep it up}");
                        missionStep++;
                        return;
                    case 1:
                        showPrompt("[Mate A]<7,0>{Keep going!}");
                        missionStep++;
                        return;
                    case 2:
                        showPrompt("[Mate B]<7,0>{Speed up!}");
                        missionStep++;
                        return;
                    case 3:
                        showPrompt("[Mate C]<3,0>{Burn it!}");
                        missionStep++;
                        return;
                    case 4:
                        showPrompt("[Nan]<0,0>{Try it yourself!}");
                        missionStep++;
                        return;
                    case 5:
                        startCurtain(1);

                        if (isCurtainClosed()) {
                            stage++;
                            missionStep++;
                            openDialog(7);
                            resetCurtain();
                            return;
                        }
                        break;
                    default:
                        return;
                }
                break;
            case 9:
                // Stage 9 spawns only type 6 score pickups, when a wave is due and randomInt(0, 0,
                // 99) is below 40.
                if (actors.size < 14 & cameraY > 88) {
                    spawnTimer++;

                    if (spawnTimer + hero.vel > 5) {
                        spawnTimer = 0;

                        if (randomInt(0, 0, 99) < 40) {
                            spawnActor(6, randomInt(0, 5, 12) * 10, -randomInt(0, 1, 2) * 20, 0, 0);
                        }
                    }
                }

                switch (missionStep) {
                    case 0:
                        showMessage("Life is Fun!");
                        missionStep++;
                        break;
                    default:
                        break;
                }
                break;
            default:
                return;
        }
    }

    //////////////////////////////////////////////////////////
    private void spawnActor(int type, int dx, int dy, int action, int extra) {
        // Creates an actor of an already loaded type at (dx, dy) from the view's top-left, so a
        // negative dy places it above the screen, sets its action, and counts it in group A or B
        // for the spawn limits.
        createActor(type);
        final Actor actor = getActor(actors.size - 1);
        setPosition(actor, cameraX + dx, cameraY + dy);
        setActorState(actor, action, 0);

        if (Actor.isGroupA(type)) {
            Actor.groupACount++;
            return;
        }

        if (Actor.isGroupB(type)) {
            Actor.groupBCount++;
        }
    }

    //////////////////////////////////////////////////////////
    private void separateActor(Actor actor) {
        // Standard separation box: 13 pixels across, 8 up or down.
        overlapSeparate(actor, 13, 8);
    }

    //////////////////////////////////////////////////////////
    private void overlapSeparate(Actor actor1, int overlapX, int overlapY) {
        // Resolves actor1 against the first actor it overlaps and returns. A dashing hero within
        // 30 by 40 knocks actor1 away unless it is type 8, 9, 21 or 22. Inside the overlapX by
        // overlapY box, a triggered actor1 touching a hero that is not braking reports the
        // contact, group B actors pass through, and a group A actor stops the hero and pushes it
        // back 8 pixels.
        for (int i = 0; i < actors.size; i++) {
            final Actor actor0 = getActor(i);
            if (actor0 != actor1 & actor0 == hero
                    & horizontalDistance(actor1, actor0) < 30
                    & verticalDistance(actor1, actor0) < 40
                    & actor1.type != 8 & actor1.type != 9 & actor1.type != 21
                    & actor1.type != 22 & hero.action == 14) {
                setVelocity(actor1, randomInt(2, 4, 10),
                        randomInt(2, 4, 10));
            } else if (actor0 != actor1
                    & horizontalDistance(actor1, actor0) < overlapX
                    & verticalDistance(actor1, actor0) < overlapY) {
                // Types 9, 21 and 22 stay triggered so later contacts advance their dialog steps;
                // other types report once. spawnTimer is zeroed, which delays the next wave.
                if (actor1.triggered & actor0 == hero & actor1.triggered & hero.action != 13) {
                    onContact(actor1);
                    if (actor1.type != 9 & actor1.type != 21 & actor1.type != 22) {
                        actor1.triggered = false;
                    }

                    spawnTimer = 0;
                    return;
                }

                if (Actor.isGroupB(actor1.type) | Actor.isGroupB(actor0.type)) {
                    return;
                }

                if (Actor.isGroupA(actor1.type) & actor0 == hero & hero.action != 14 & hero.action != 13) {
                    setActorState(hero, 0, 0);
                    cameraLocked = true;
                    hero.y += 8;
                    return;
                }

                // Otherwise actor1 steps back by its speed and slides sideways by half the box
                // width, towards a side that canEnter reports as enterable. Group A actors and
                // type 8 are not moved.
                if (overlapSide(actor1, overlapX) == 1 & canEnter(actor1, 2)) {
                    if (!Actor.isGroupA(actor1.type) & actor1.type != 8) {
                        actor1.y -= actor1.speed;
                        actor1.x -= overlapX / 2;

                        if (actor0 != hero) {
                            actor0.x += overlapX / 2;
                            return;
                        }
                    }
                    return;
                }

                if (overlapSide(actor1, overlapX) == 2 & canEnter(actor1, 3)) {
                    if (!Actor.isGroupA(actor1.type) & actor1.type != 8) {
                        actor1.y -= actor1.speed;
                        actor1.x += overlapX / 2;

                        if (actor0 != hero) {
                            actor0.x -= overlapX / 2;
                            return;
                        }
                    }
                    return;
                }

                if (actor1.x <= actor0.x & canEnter(actor1, 2)) {
                    if (!Actor.isGroupA(actor1.type) & actor1.type != 8) {
                        actor1.y -= actor1.speed;
                        actor1.x -= overlapX / 2;
                        return;
                    }
                    return;
                }

                if (actor1.x > actor0.x & canEnter(actor1, 3)) {
                    if (!Actor.isGroupA(actor1.type) & actor1.type != 8) {
                        actor1.y -= actor1.speed;
                        actor1.x += overlapX / 2;
                        return;
                    }
                    return;
                }

                if (!Actor.isGroupA(actor1.type) & actor1.type != 8) {
                    actor1.y -= actor1.speed;
                    if (!(canEnter(actor1, 3) & !canEnter(actor1, 2)) && canEnter(actor1, 2)) {
                        actor1.x -= overlapX;
                    } else {
                        actor1.x += overlapX;
                    }
                }

                if (actor0 != hero & !Actor.isGroupA(actor1.type) & actor1.type != 8) {
                    actor1.y += actor1.speed + actor1.vel;
                    return;
                }
                return;
            }
        }
    }

    //////////////////////////////////////////////////////////
    // true when the tile beside the actor in the given direction may be entered
    private boolean canEnter(Actor actor1, int direction) {
        // The tile one step of speed + 3 pixels to the side is tested. An actor at (50, 130) with
        // speed 4 testing direction 2 looks at x 43, column 2 and row 6. In stage 9 ids 1, 2 and 5
        // can be entered; in other stages 0 and 4.
        int x = actor1.x;
        final int y = actor1.y;
        final int step = actor1.speed + 3;

        switch (direction) {
            case 2:
                x -= step;
                break;
            case 3:
                x += step;
                break;
            default:
                break;
        }

        final int tileIndex = y / tileHeight * mapCols + x / tileWidth;
        final byte tile = mapTiles[tileIndex / mapCols][tileIndex % mapCols];

        if ((tile == 1 | tile == 2 | tile == 5) && stage == 9) {
            return true;
        }

        if (stage != 9) {
            return tile == 4 | tile == 0;
        }

        return false;
    }

    //////////////////////////////////////////////////////////
    private byte overlapSide(Actor actor1, int overlapX) {
        for (int i = 0; i < actors.size; i++) {
            Actor actor0 = getActor(i);
            if (actor1 != actor0) {
                boolean flag = actor1.x + overlapX <= actor0.x;
                boolean flag0 = horizontalDistance(actor1, actor0) < overlapX;
                if (flag & flag0) {
                    return 1;
                }

                flag = actor1.x - overlapX >= actor0.x;
                flag0 = horizontalDistance(actor1, actor0) < overlapX;
                if (flag & flag0) {
                    return 2;
                }
            }
        }

        return 0;
    }

    //////////////////////////////////////////////////////////
    private void createActor(int type) {
        // Requires loadActorType(type) to have run. Speeds are set per type, and other types keep
        // the Actor default. Creating an actor here does not touch the group counters; spawnActor
        // does that.
        if (actors == null) {
            actors = new ObjectList();
        }

        Actor actor = new Actor(idImages[type],
                idData[type]);
        actor.type = type;

        switch (type) {
            case 1:
                actor.speech = "take care!!";
                actor.speed = 2;
                break;
            case 2:
                actor.speech = "my God!!";
                actor.speed = 4;
                break;
            case 8:
                actor.speech = "";
                break;
            case 10:
                actor.speed = 8;
                break;
            case 12:
                actor.speed = 4;
                break;
            case 13:
                actor.speed = 3;
                break;
            case 14:
                actor.speed = 5;
                break;
            case 16:
                actor.speed = 3;
                break;
            case 17:
                // Type 17 walkers get a random speed from randomInt(0, 1, 4), so they move at
                // different rates.
                actor.speed = (byte) randomInt(0, 1, 4);
                break;
            default:
                break;
        }

        actors.add(actor);
        actorCount++;
    }

    //////////////////////////////////////////////////////////
    private void removeActor(Actor actor) {
        // The counters are floored at 0, so removing an actor that was never counted, such as one
        // added with createActor alone, cannot push them below zero.
        if (Actor.isGroupA(actor.type)) {
            Actor.groupACount--;
            if (Actor.groupACount < 0) {
                Actor.groupACount = 0;
            }
        } else if (Actor.isGroupB(actor.type)) {
            Actor.groupBCount--;
            if (Actor.groupBCount < 0) {
                Actor.groupBCount = 0;
            }
        }

        actors.remove(actor);
        actorCount--;
    }

    //////////////////////////////////////////////////////////
    private void clearActors() {
        if (actors != null) {
            actors.clear();
            actorCount = 0;
        }
    }

    //////////////////////////////////////////////////////////
    private Actor getActor(int index) {
        return (Actor) actors.get(index);
    }

    //////////////////////////////////////////////////////////
    private static void setActorState(Actor actor1, int state, int direction) {
        // Sets action and direction and shows frame action + direction without animating; action 4
        // with direction 3 shows frame 7.
        actor1.action = (byte) state;
        actor1.direction = (byte) direction;
        actor1.setFrame(state + direction);
    }

    //////////////////////////////////////////////////////////
    private static void setActorAnim(Actor actor, int state, int direction, boolean flag) {
        // Like setActorState but plays the sequence numbered action + direction, passing flag on
        // to play; scripts wait for its end through the actor's arrived.
        actor.action = (byte) state;
        actor.direction = (byte) direction;
        actor.play(state + direction, flag);
    }

    //////////////////////////////////////////////////////////
    private static boolean isOnScreen(Actor actor) {
        // On screen means strictly between 8 and 168 across and between 0 and 234 down from the
        // view's top-left; the lower limit matches despawnIfPassed.
        if (actor.x - cameraX > 8 && actor.x - cameraX < 168 && actor.y - cameraY > 0 && actor.y - cameraY < 234) {
            return true;
        }

        return false;
    }

    //////////////////////////////////////////////////////////
    private static void setPosition(Actor actor, int x, int y) {
        actor.x = x;
        actor.y = y;
    }

    //////////////////////////////////////////////////////////
    private static int horizontalDistance(Actor a, Actor b) {
        return Math.abs(a.x - b.x);
    }

    //////////////////////////////////////////////////////////
    private static int verticalDistance(Actor a, Actor b) {
        return Math.abs(a.y - b.y);
    }

    //////////////////////////////////////////////////////////
    private boolean checkGameOver() {
        // Time up in a timed stage opens the lose screen; its picture is loaded here and dropped
        // by render.
        if (timeLeft <= 0 & timed) {
            setState(10);
            loseImage = loadImage("los.png");
            return true;
        }

        return false;
    }

    //////////////////////////////////////////////////////////
    private void setHeroState(int state) {
        // state: 0 = none, 1 = up, 2 = down, 3 = left, 4 = right
        if (hero.type == 0) {
            // The type 0 hero goes to action 4 with phase = state and shows frame 8 when going up,
            // 4 otherwise; any other hero type goes to action 1, frame 1. updateActor then reads
            // phase to choose how to move.
            hero.action = 4;
            hero.direction = 0;
            hero.phase = (byte) state;
            hero.setFrame(state != 1 ? hero.action + hero.direction : 8 + hero.direction);
            return;
        }

        hero.action = 1;
        hero.direction = 0;
        hero.phase = (byte) state;
        hero.setFrame(hero.action + hero.direction);
    }

    //////////////////////////////////////////////////////////
    private void handleHeroInput(int key) {
        // Direction keys set the hero's phase only while it moves freely: a type 0 hero that is
        // neither pushed back nor dashing, or a type 12 hero that is neither boosting nor in
        // action 3. 1 or the 2 key, 2 or 8, 3 or 4 and 4 or 6 are the game-action and digit forms
        // of up, down, left and right.
        if (hero.action != 12 && hero.type == 0 && hero.action != 14
                || hero.type == 12 && hero.action != 4 && hero.action != 3) {
            switch (key) {
                case 1:
                case KEY_NUM2:
                    setHeroState(1);
                    return;
                case 2:
                case KEY_NUM8:
                    setHeroState(2);
                    return;
                case 3:
                case KEY_NUM4:
                    setHeroState(3);
                    return;
                case 4:
                case KEY_NUM6:
                    setHeroState(4);
                    break;
                default:
                    break;
            }
            return;
        }

        // During a dash or boost, only left and right work, moving sideways by speed. They read
        // the field heldKey, not key.
        if (hero.type == 0 && hero.action == 14 || hero.type == 12 && hero.action == 4) {
            switch (heldKey) {
                case 1:
                    return;
                case 2:
                    return;
                case 3:
                case KEY_NUM4:
                    hero.direction = 2;
                    moveActor(hero, -hero.speed, 0, 3);
                    return;
                case 4:
                case KEY_NUM6:
                    hero.direction = 3;
                    moveActor(hero, hero.speed, 0, 4);
                    break;
                default:
                    break;
            }
        }
    }

    //////////////////////////////////////////////////////////
    public final void processInput() {
        // Applied every frame in state 7 rather than on key events, so a held direction keeps the
        // hero moving; inputLocked blocks it during scripts.
        switch (GameCanvas.getState()) {
            case 7:
                if (GameCanvas.inputLocked) {
                    return;
                }

                handleHeroInput(heldKey);
                break;
            default:
                break;
        }
    }

    //////////////////////////////////////////////////////////
    private static void fillArray(Object src, Object dst, int srcStart, int copyCount) {
        // Copies the first srcStart references of src into dst copyCount times, block i starting
        // at srcStart * i. loadMap passes row arrays, so with 20 grid rows and 5 copies dst rows
        // 0, 20, 40, 60 and 80 are one shared array, and a write to one changes them all.
        for (int i = 0; i < copyCount; i++) {
            System.arraycopy(src, 0, dst, srcStart * i, srcStart);
        }
    }

    //////////////////////////////////////////////////////////
    private void loadMap(int imageSet, int mapFile) {
        // load tile image info
        tileWidth = 20;
        // Tiles are 20x20, the size drawTiles and drawMap also work in.
        tileHeight = 20;
        mapImage = loadImage("map" + imageSet + ".png");
        // load tile ids
        byte[][] tileInitData = super.script.loadGrid(mapFile + ".map");
        // initRows is how many times the loaded grid is stacked vertically, and it depends on
        // stage. So stage must be set before loadMap is called. Stages not listed use the grid
        // once.
        int initRows = 1;

        switch (stage) {
            case 1:
                initRows = 5;
                break;
            case 3:
                initRows = 12;
                break;
            case 5:
                initRows = 12;
                break;
            case 7:
                initRows = 12;
                break;
            case 9:
                initRows = 8;
                break;
            default:
                break;
        }

        // The rows allocated here are replaced by fillArray with the loaded grid's own row arrays.
        mapTiles = new byte[tileInitData.length * initRows][tileInitData[0].length];
        fillArray(tileInitData, mapTiles, tileInitData.length, initRows);
        mapCols = mapTiles[0].length;
        mapRows = mapTiles.length;
        // Map size in pixels, used by the camera clamp, the HUD progress and the hero's start y;
        // 100 rows give a mapHeight of 2000.
        mapWidth = mapCols * tileWidth;
        mapHeight = mapRows * tileHeight;
        // A new back buffer for each map; setCameraTarget paints its first view.
        backBuffer = Image.createImage(180, 220);
        backGraphics = backBuffer.getGraphics();
        tilesPerRow = mapImage.getWidth() / 20;
        System.out.println("mapWLen " + mapCols);
    }

    //////////////////////////////////////////////////////////
    private void setCameraTarget(Actor actor, boolean flag) {
        // Aims the camera at actor, 88 pixels from the left and 153 from the top, or at 0,0 when
        // actor is null, lets updateCamera clamp it, then marks the whole view as painted and
        // paints it into the back buffer.
        focusActor = actor;

        if (actor == null) {
            cameraX = 0;
            cameraY = 0;
        } else {
            cameraX = focusActor.x - 88;
            cameraY = focusActor.y - 153;
        }

        camMarginX = 4;
        camMarginY = 4;
        updateCamera();

        // The painted range is set to the current view so drawMap paints only new strips from now
        // on.
        viewLeft = cameraX / 20;
        viewTop = cameraY / 20;
        viewRight = (cameraX + 176) / 20;
        viewBottom = (cameraY + 204) / 20;
        drawTiles(GameCanvas.graphics, viewLeft, viewTop, viewRight, viewBottom);
    }

    //////////////////////////////////////////////////////////
    private void updateCamera() {
        // Moves the camera toward focus - (88, 153) by margin plus slack per frame on each axis.
        // With focusY 1000, cameraY 900 and margin 4: 900 > 847, so cameraY becomes 896, still 49
        // from 847, and camSlackY rises to 1, making the next step 5.
        if (cameraLocked) {
            return;
        }

        if (focusActor != null) {
            focusX = focusActor.x;
            focusY = focusActor.y;

            // A zero margin would stop horizontal catch-up, so it is put back to 4.
            if (camMarginX == 0) {
                camMarginX = 4;
            }

            // The vertical step follows the target's own movement per frame, so a dashing hero
            // does not outrun the view.
            camMarginY = (byte) (focusActor.speed + focusActor.vel);
        }

        if (cameraX < focusX - (88 + camMarginX + camSlackX)) {
            int next = cameraX + (camMarginX + camSlackX);
            cameraX = next;
            int target = focusX - (88 + camMarginX + camSlackX);

            if (Math.abs(next - target) > 40) {
                camSlackX++;
            }
        } else if (cameraX > focusX - 88) {
            int next = cameraX - (camMarginX + camSlackX);
            cameraX = next;
            int target = focusX - 88;

            if (Math.abs(next - target) > 40) {
                camSlackX++;
            }
        } else {
            camSlackX = 0;
        }

        if (cameraY < focusY - (153 + camMarginY + camSlackY)) {
            int next = cameraY + (camMarginY + camSlackY);
            cameraY = next;
            int target = focusY - (153 + camMarginY + camSlackY);

            if (Math.abs(next - target) > 40) {
                camSlackY++;
            }
        } else if (cameraY > focusY - 153) {
            int next = cameraY - (camMarginY + camSlackY);
            cameraY = next;
            int target = focusY - 153;

            if (Math.abs(next - target) > 40) {
                camSlackY++;
            }
        } else {
            camSlackY = 0;
        }

        // Clamping to a map edge also clears the slack, so catch-up restarts from the margin.
        if (cameraX <= 0) {
            cameraX = 0;
            camSlackX = 0;
        }

        if (cameraX >= mapWidth - 176) {
            cameraX = mapWidth - 176;
            camSlackX = 0;
        }

        if (cameraY <= 0) {
            cameraY = 0;
            camSlackY = 0;
        }

        if (cameraY >= mapHeight - 204) {
            cameraY = mapHeight - 204;
            camSlackY = 0;
        }
    }

    //////////////////////////////////////////////////////////
    private void drawTiles(Graphics g, int tileX1, int tileY1, int tileX2, int tileY2) {
        // Paints the inclusive tile range into the back buffer at wrapped positions, skipping rows
        // and columns past the map's end. Tile id n draws source tile n - 1 of mapImage,
        // row-major: with tilesPerRow 5, id 8 is tile 7 at (40, 20).
        for (int y = tileY1; y <= tileY2 && y < mapTiles.length; y++) {
            for (int x = tileX1; x <= tileX2 && x < mapTiles[0].length; x++) {
                int tile = mapTiles[y][x] - 1;
                int screenX = x % 9 * 20;
                int screenY = y % 11 * 20;
                int spriteX = tile % tilesPerRow * 20;
                int spriteY = tile / tilesPerRow * 20;

                drawImageClipped(backGraphics, screenX, screenY, mapImage,
                        spriteX, spriteY, 20, 20);
            }
        }

        // Only the clip of g is changed here, widened to 176x224 for the actors drawn after.
        g.setClip(0, 0, 176, 224);
    }

    //////////////////////////////////////////////////////////
    private void copyBackBuffer(Graphics g, int x, int y, int width, int height, int dx, int dy) {
        // Copies the buffer region at (x, y), width by height, to screen (dx, dy) by clipping to
        // the destination and drawing the whole buffer shifted by (dx - x, dy - y); anchor 20 is
        // TOP | LEFT.
        if (g != null) {
            g.setColor(0x0);
            g.setClip(dx, dy, width, height);
            g.drawImage(backBuffer, dx - x, dy - y, 20);
        }
    }

    //////////////////////////////////////////////////////////
    private void spawnEffects(int targetX, int screenY) {
        // Places a group of five effects at screenY from the view top: frame 0 at x 0, two of
        // frame 1 at x 10 and 110 20 pixels lower, and two of frame 2 at x 20 and 120 60 pixels
        // lower.
        spawnEffect(0, 0, screenY);
        spawnEffect(1, 10, screenY + 20);
        spawnEffect(1, 110, screenY + 20);
        spawnEffect(2, 20, screenY + 60);
        spawnEffect(2, 120, screenY + 60);
    }

    //////////////////////////////////////////////////////////
    private void spawnEffect(int type, int offsetX, int offsetY) {
        // Positions are relative to the view, like spawnActor, and type picks both the image and
        // the Effect type.
        if (effects == null) {
            effects = new ObjectList();
        }

        Effect effect = new Effect();
        effect.init(briImages[type], type, cameraX + offsetX, cameraY + offsetY);
        effects.add(effect);
    }

    //////////////////////////////////////////////////////////
    public final void keyReleased(int keyCode) {
        // clear a held key
        if (super.lastKey != 0) {
            resetKeys();
        }

        // stop the hero when a direction key is let go
        if (hero != null & !GameCanvas.inputLocked) {
            // setHeroState(0) keeps the walking action but sets phase 0, so the hero coasts and
            // slows through dampSpeed rather than stopping at once.
            if (hero.type == 0 & hero.action == 4) {
                setHeroState(0);
            } else if (hero.type == 12 & hero.action == 1) {
                setHeroState(0);
            }
        }

        // Clearing heldKey stops processInput from repeating the released key.
        heldKey = 0;
        if (!super.loading) {
            return;
        }
    }
}
