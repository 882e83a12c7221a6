/*
 * Runs a complete rock-paper-scissors game on a 176×220 full-screen canvas, with screenState and
 * subState as its state machine. The constructor starts a game-loop thread. Each pass of that loop
 * advances the logo and loading steps, handles at most one buffered key, moves the idle opponent,
 * repaints, and sleeps so a pass lasts at least about 100 ms. paint both draws and advances
 * animations (board slides, opening and closing panels), so frame logic is split between the loop
 * and paint. handleKey and activateButton change state from keys and menu buttons. playRound
 * scores each bout and updates points, visible character images and best bout counts, which
 * saveScores and loadScores keep in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rock-paper-scissors game canvas: player and CPU boards, menu screens, loading
 * stage, animations and key handling.
 */
public class RockPaperScissorsCanvas extends Canvas {
    /**
     * Horizontal position of both boards, centred from boardImage's width in loadAllImages and
     * loadStageImages.
     */
    public static int boardX;
    /**
     * Top of the opponent board. It is drawn at opponentBoardY - slideOffset, so a growing
     * slideOffset pushes it up off the screen.
     */
    public static int opponentBoardY;
    /**
     * Top of the player board, set to 220 minus the board height. It is drawn at boardBaseY +
     * slideOffset, so a growing slideOffset pushes it down.
     */
    public static int boardBaseY;
    /**
     * Shared by both boards: 0 means both boards are fully in view, and larger values move them
     * apart. The game thread, paint and startRound all change it.
     */
    public static int slideOffset;
    /**
     * Starts at 55 until a board image is loaded and its height replaces it. It is also the
     * slideOffset limit at which the end-of-game slide-out finishes.
     */
    public int boardHeight = 55;

    /**
     * Fifteen x,y pairs, one per rockImages frame. Frame n uses entries 2n and 2n + 1, so the
     * array must stay twice the frame count.
     */
    public static final int[] rockOffsets = { 15, 17, 17, 14, 13, 14, 8, 11, 8, 19, 15, 21, 8, 20, 5, 18, 4, 16,
            5, 16, 15, 16, 11, 16, 11, 16, 14, 16, 21, 18 };
    /**
     * Five x,y pairs for the opponent's handImages frames, indexed the same way as rockOffsets.
     */
    public static final int[] handOffsets = { 9, 20, 10, 20, 11, 20, 12, 20, 18, 20 };
    /**
     * Four x,y pairs for outcomeImages. Pairs 0 to 2 place the picked move, and pair 3 (entries 6
     * and 7) places outcomeImages[3], which is shown while the opponent is highlighted.
     */
    public static final int[] choiceOffsets = { 15, 17, 15, 21, 15, 16, 10, 17 };
    /**
     * Six x,y pairs per animation set, one for each of the six frames. useFrameSet and
     * loadFrameSet point frameOffsets at one of these three arrays.
     */
    public static final int[] set1Offsets = { 42, 21, 43, 8, 43, 5, 42, -4, 5, 40, -18, 40 };
    public static final int[] set2Offsets = { 10, 16, -2, 15, -4, 7, -4, 0, 6, 0, 13, 17 };
    public static final int[] set3Offsets = { -24, 3, -13, -1, -12, 9, -12, 4, -15, 6, -15, 14 };
    /**
     * The offset table of the animation set in use. It is null until the first bout calls
     * useFrameSet or loadFrameSet.
     */
    public static int[] frameOffsets;

    /**
     * The last animation set chosen. paint shifts the animation origin by 50 when it is 1 and by
     * 27 otherwise.
     */
    public static int frameSet = 0;

    /**
     * Character image x offsets from panelX. The rows are stageIndex 0 to 3 and the columns are
     * character slots 0 to 3.
     */
    public static final int[][] slotOffsetX = {
            { 51, 114, 0,   104 },
            { 72,  25, 25,   25 },
            {  6,  19, 0,    19 },
            { 13,  22, 5,     0 }
    };

    /**
     * Character image y offsets from panelY, indexed like slotOffsetX.
     */
    public static final int[][] slotOffsetY = {
            { 139, 70, 53, 62  },
            { 136, 69, 69, 57  },
            { 148, 88, 143, 51 },
            { 158, 65, 109, 49 }
    };

    /**
     * Top-left corner of the stage picture. drawTitleBackground recomputes these each time it
     * runs, before drawCharacterImages adds the slot offsets to them.
     */
    private int panelX = 30;
    private int panelY = 10;
    /**
     * Loading progress from 0 to 10. The game thread raises it once per frame before calling
     * setupStage, and the loading bar is loadStep * 10 pixels wide.
     */
    public static int loadStep = 0;
    /**
     * Text id shown on the end-of-game summary. pickSummaryText sets it when a game starts.
     */
    public int summaryTextId = 23;

    /**
     * Which text the help or info panel pages through: activateButton sets 14 for info and 13 for
     * help.
     */
    public static int creditsTextId = 14;
    /**
     * Static so that all screens compare against the same button instances. activateButton
     * identifies a press by reference equality with these fields.
     */
    public static MenuButton newGameButton;
    public static MenuButton optionsButton;
    public static MenuButton helpButton;
    public static MenuButton infoButton;
    public static MenuButton statsButton;
    public static MenuButton quitButton;
    /**
     * Counters that setupStage limits to a maximum of 1, so each acts as an on/off switch. Their
     * values are saved with the scores.
     */
    public static Counter musicSwitch;
    public static Counter soundSwitch;
    public static MenuButton clearRecordsButton;
    public static MenuButton backButton;
    public static MenuButton easyLevelButton;
    public static MenuButton normalLevelButton;
    public static MenuButton hardLevelButton;
    public static MenuButton expertLevelButton;

    /**
     * Buttons of the records menu. They are built with the same numbers as the level buttons but
     * open the records view instead of a game.
     */
    public static MenuButton stage0Button;
    public static MenuButton stage1Button;
    public static MenuButton stage2Button;
    public static MenuButton stage3Button;
    /**
     * Buttons of the pause screen: resume, options, and end the game.
     */
    public static MenuButton continueButton;
    public static MenuButton resetButton;
    public static MenuButton pauseOptionsButton;
    /**
     * Menus built in setup stage 6. The four submenus have mainMenu as parent, and fightScreen is
     * the pause menu.
     */
    public Screen mainMenu;
    public Screen selectionMenu;
    public Screen difficultyMenu;
    public Screen statsMenu;
    public Screen fightScreen;
    /**
     * paint draws previousScreen instead of currentScreen while previousScreen.closing is true.
     * This lets a menu finish closing before the next one shows.
     */
    public Screen currentScreen;
    public Screen previousScreen;
    /**
     * Cleared by stopMusic.
     */
    public boolean musicOn = true;
    /**
     * Set by the game thread while the canvas is hidden, so the music is stopped once. The next
     * handled key outside play states calls playSound(1) and clears it.
     */
    public boolean inputPaused = false;

    /**
     * x of playerImage on menu screens. State 4 slides it left and state 3 slides it back, 15 px
     * per frame.
     */
    public static int transitionX = 24;
    /**
     * Reference y for playerImage (drawn at bottomY - 20), the panels and the help text.
     */
    public static int bottomY = 98;
    /**
     * Extra drop added to bottomY for the help/info panel's position.
     */
    public static int menuDropOffset = 42;
    public static int lineGap = 12;
    /**
     * Added to the vertical translation when the help or info text is drawn.
     */
    public static int scrollPadding = 30;
    /**
     * Copy of mainMenu.top taken after setTop(42).
     */
    public static int mainMenuTop;
    /**
     * Top-level state: 11 logo, 20 loading, 0 menus, 1 play, 3 and 4 menu slide transitions, 5
     * help/info panel, 6 bout animation, 7 records view, 8 records picture, 9 quit prompt, 10
     * clear-records prompt.
     */
    private int screenState = -1;
    /**
     * Play sub-state while screenState is 1: 1 boards sliding in, 2 sliding out, 6 choosing, 7
     * milestone message, 8 summary, 9 picture only.
     */
    private int subState = -1;
    private int pendingAction = -1;
    /**
     * Help/info panel phase in state 5: 1 opening, 3 showing text, 2 closing.
     */
    private int transitionPhase = -1;
    /**
     * Bout animation phase in state 6: 1 panel opening, 2 result animation, 4 record line, 3 panel
     * closing.
     */
    private int fightPhase = -1;
    public Image coverImage = null;
    public Image tileImage;
    public Image backdropImage;
    public Image boardImage;
    public Image playerImage;
    /**
     * Three panel pieces: a top, a middle strip that is repeated, and a bottom. drawSlidingPanel
     * combines them.
     */
    public Image[] panelImages;
    /**
     * The six frames that the bout animation draws. They are filled from the preloaded sets or
     * reloaded from a resource.
     */
    public Image[] frameImages;
    /**
     * Preloaded copies of the three animation sets, so that useFrameSet only has to copy
     * references.
     */
    public Image[] set1Frames;
    public Image[] set2Frames;
    public Image[] set3Frames;
    /**
     * Holds the image read from resource l during setup stage 8. The arrays are sized in setup
     * stage 1 and filled in stage 8.
     */
    public static Image[] logoImages;

    /**
     * Five frames of the opponent's idle hand. selectSlide picks one of them.
     */
    public Image[] handImages;
    /**
     * Fifteen frames of the player's hand turning between choices, five per choice.
     */
    public Image[] rockImages;
    /**
     * Index 0 to 2 is the picked move and index 3 is the highlighted opponent.
     */
    public Image[] outcomeImages;
    /**
     * Strip of 13-pixel-wide digit cells used for the score.
     */
    public Image digitImage;
    /**
     * Strip of handSize-wide cells played by the effect timers.
     */
    public Image effectImage;
    /**
     * Scratch array of three images, reused by loadAllImages for grouped resources.
     */
    public Image[] loadBuffer;
    public final Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public Image[] pageImages;
    public Image[] characterImages;
    public static final String[] choiceNames = {"Kamien", "Nozyczki", "Papier"};
    /**
     * The player's move, 0 to 2. shiftChoiceLeft and shiftChoiceRight wrap it around.
     */
    private int choiceIndex;
    /**
     * The opponent's move, 0 to 2. It is chosen when FIRE is pressed and then redrawn at random
     * after each bout.
     */
    private int cpuChoice;
    /**
     * While true, both boards show the picked moves from outcomeImages instead of the hand frames.
     */
    private boolean showingChoice = false;
    /**
     * Animates the turn of the hand. It is set to ±5 and moves one step toward 0 per painted
     * frame.
     */
    private int choiceShift = 0;
    /**
     * Like choiceShift but for the opponent: set to ±4 by automatic moves and stepped toward 0
     * each frame.
     */
    private int selectSlide = 0;
    /**
     * Frame counter of the result animation in fightPhase 2.
     */
    private int animFrame = 0;
    /**
     * True while the opponent board shows outcomeImages[3]. It also stops autoSelect from running.
     */
    private boolean highlightOn = false;
    /**
     * Result of the last playRound: 0 lost, 1 won, 2 tie.
     */
    public int roundResult;
    public int lossCount;
    /**
     * The player's score. It never drops below 0, and a game ends once it reaches winPoints.
     */
    public int points;
    private boolean repaintPending = false;
    /**
     * Four effect countdowns. Entries 0 and 1 belong to the opponent board and entries 2 and 3 to
     * the player board. Each painted frame lowers a positive entry by one.
     */
    private int[] effectTimers;
    /**
     * Opening amount of the sliding panel, which grows and shrinks in steps of 15 or 30. In the
     * menu slides it is also reset as a start value.
     */
    public int animOffset;
    public int menuStep;
    /**
     * Loop counter shared as a field by many methods. None of them may expect it to survive a call
     * to another method that loops with it.
     */
    public int loopIndex;
    /**
     * Page of the help/info text, eight lines per page.
     */
    public static int creditsPage = 0;
    /**
     * Keeps the menu x of playerImage while the help panel runs, so it can be restored afterward.
     * It is then reused as the target of the return slide.
     */
    public int savedX;
    /**
     * One-key buffer. keyPressed stores a key only when none is pending, so presses between two
     * frames after the first one are dropped.
     */
    private boolean keyPending = false;

    private int pendingKey = 0;
    /**
     * The game loop runs while this is true. Once it turns false, run ends by calling shutdown.
     */
    public boolean gameRunning = false;
    private Thread gameThread;
    public PKN midlet;
    public Display display;
    /**
     * Start of the current frame and its measured length in ms. They decide how long the loop
     * sleeps.
     */
    public long frameStart;
    public long frameTime;
    /**
     * How many of the four character images are drawn. It starts at 4 and drops as the score
     * passes each step.
     */
    public int visibleSlots = 4;
    /**
     * Difficulty level from 0 to 3. It selects the row of slotOffsetX and slotOffsetY and the
     * block of four entries in bestScores.
     */
    public int stageIndex = 0;
    /**
     * One character image is hidden each time points reach a multiple of this value.
     */
    public int pointsPerStep = 5;
    /**
     * Which main-menu item the Back action reselects: 1 New game, 2 Options, 3 Stats. With 4, Back
     * returns to fightScreen on its options row instead.
     */
    public int returnTarget = 0;
    /**
     * Sixteen entries: four stages, each with four milestones. Entry stageIndex*4 + k holds the
     * fewest bouts needed to reach milestone k, and 9999 means no record. Example: stage 2, 10
     * points → index 9.
     */
    public int[] bestScores;
    /**
     * Point milestones 5, 10, 15 and winPoints 20 match the four bestScores slots of a stage.
     */
    public static int threshold1 = 5;
    public static int threshold2 = 10;
    public static int threshold3 = 15;
    public static int winPoints = 20;
    /**
     * Bouts played in the current game. playRound counts only while points are below winPoints.
     */
    public static int boutCount = 0;
    /**
     * Toggles between a view and the picture-only view on repeated soft-key presses.
     */
    public int pressCounter = 0;
    /**
     * Set when playRound beats a best score. It makes FIRE during the result animation show the
     * record line.
     */
    private boolean newRecord = false;
    /**
     * Opponent bias. fireTarget is compared against fireMin and fireMax, and those two stay 0
     * until setFireWindow runs after a lost bout.
     */
    private int fireTarget = 0;
    private int fireMax = 0;
    private int fireMin = 0;
    /**
     * When 1, menus are drawn over the stage picture instead of the tiled background. It is used
     * by the pause menu.
     */
    public int useStagePicture = 0;
    /**
     * Phase of the records view: 0 opening, 1 showing, 2 closing, 4 finished and handed back to
     * the game thread.
     */
    public int statsStep = 0;
    /**
     * True when the last bout was a tie. It stops the milestone message from showing.
     */
    public boolean tieFlag = false;

    public int tempScore = 0;
    /**
     * Board slide speed in pixels per frame, set to 22 in setup stage 8. The panel also closes by
     * this amount in fightPhase 3.
     */
    public int scrollStep;
    /**
     * FIRE presses since the player last moved the hand. On the third and fourth press in a row
     * the opponent's choice is forced.
     */
    public int streak = 0;
    public boolean flipFlag = false;
    /**
     * Whether the last decided bout was a loss. A tie clears it.
     */
    public boolean lostLastRound = false;
    /**
     * Frames spent on the logo. The logo moves on at 30, and any key sets it to 30 at once.
     */
    public int introTimer = 0;
    public Image logoImage;
    public boolean needsLayout = false;
    /**
     * Size of one effect cell. leftHandX and rightHandX are the two effect spots on each board,
     * both at handY.
     */
    public int handSize = 32;
    public int leftHandX = 5;
    public int rightHandX = 71;
    public int currentHandX;
    public int handY = 20;
    /**
     * Height of the background tile. With 220 px, 13 tiles fill 208 px and one more tile at y 208
     * covers the last 12.
     */
    public int tileHeight = 16;
    /**
     * Layout of the records view: a title at y 50, then rows at 70, 85, 100 and 115.
     */
    public static int textY = 50;
    public static int listStartY = 70;
    public static int listRowHeight = 15;

    // Maps soft keys, direction keys and number keys to menu actions.
    public final int mapKeyToAction(int code) {
        // The starting value -444 matches no game action, so an unmapped key leaves every switch
        // on actions untouched. Besides the negative device codes, the standard number key codes
        // map as 2 (50), 4, 6, 8 and also 1 and 3 to directions, and 5, * and # to FIRE.
        int action = -444;
        switch (code) {
            case -5:
            case 35:
            case 42:
            case 53:
                action = FIRE;
                break;
            case -4:
            case 54:
                action = RIGHT;
                break;
            case -3:
            case 52:
                action = LEFT;
                break;
            case -2:
            case 56:
                action = DOWN;
                break;
            case -1:
            case 49:
            case 50:
            case 51:
                action = UP;
                break;
            default:
                break;
        }
        return action;
    }

    /**
     * Performs one loading step; the game thread calls it with loadStep 1 to 10, one per frame.
     * The order matters: stage 1 sizes the image arrays that stage 8 fills, stages 2 to 4 build
     * the buttons that stage 6 adds to the menus, and stage 7 reads the saved scores into the
     * arrays and counters from stages 3 and 4. Steps 9 and 10 do nothing here.
     */
    public void setupStage(int stage) {
        // Sets the initial board geometry and allocates the image arrays and effect timers with
        // the sizes the drawing code indexes.
        if (stage == 1)	{
            boardX = 0;
            opponentBoardY = 0;
            boardBaseY = 84;
            menuStep = 1;
            animOffset = 0;
            logoImages = new Image[1];
            handImages = new Image[5];
            rockImages = new Image[15];
            outcomeImages = new Image[4];
            effectTimers = new int[4];
            panelImages = new Image[3];
            frameImages = new Image[6];
        }
        else if (stage == 2) {
            newGameButton = new MenuButton(0);
            optionsButton = new MenuButton(1);
            helpButton = new MenuButton(2);
            infoButton = new MenuButton(3);
            statsButton = new MenuButton(4);
            quitButton = new MenuButton(5);
        }
        else if (stage == 3) {
            musicSwitch = new Counter(8, 1);
            soundSwitch = new Counter(7, 1);
            clearRecordsButton = new MenuButton(9);
            backButton = new MenuButton(10);
            // A maximum of 1 makes these counters on/off values. playSound plays sounds only
            // while soundSwitch is 1.
            soundSwitch.setMaximum(1);
            musicSwitch.setMaximum(1);
        }
        else if (stage == 4) {
            easyLevelButton = new MenuButton(18);
            normalLevelButton = new MenuButton(19);
            hardLevelButton = new MenuButton(20);
            expertLevelButton = new MenuButton(21);
            // Every entry starts at 9999, so any real bout count counts as a record. loadScores,
            // in stage 7, replaces these values with saved ones.
            bestScores = new int[16];
            for (int idx = 0; idx < 16; idx++) {
                bestScores[idx] = 9999;
            }
            stage0Button = new MenuButton(18);
            stage1Button = new MenuButton(19);
            stage2Button = new MenuButton(20);
            stage3Button = new MenuButton(21);
            continueButton = new MenuButton(28);
            resetButton = new MenuButton(5);
            pauseOptionsButton = new MenuButton(1);
        }
        else if (stage == 5) {
            initSound();
        }
        else if (stage == 6) {
            // All menus use the full 176×220 screen. One backButton instance is added to three
            // menus, so its pressStep is reset each time a menu is left.
            mainMenu = new Screen(176, 220, this);
            mainMenu.setRowCount(6);
            mainMenu.setRowGap(7);
            mainMenu.addItem(newGameButton);
            mainMenu.addItem(optionsButton);
            mainMenu.addItem(helpButton);
            mainMenu.addItem(infoButton);
            mainMenu.addItem(statsButton);
            mainMenu.addItem(quitButton);
            mainMenu.setTop(42);
            mainMenuTop = mainMenu.top;
            selectionMenu = new Screen(176, 220, this);
            selectionMenu.setRowCount(5);
            selectionMenu.setRowGap(15);
            selectionMenu.addItem(soundSwitch);
            selectionMenu.addItem(clearRecordsButton);
            selectionMenu.addItem(backButton);
            // Setting parent to mainMenu links the submenus back to the main menu.
            selectionMenu.parent = mainMenu;
            selectionMenu.setTop(28);
            difficultyMenu = new Screen(176, 220, this);
            difficultyMenu.setRowCount(5);
            difficultyMenu.setRowGap(15);
            difficultyMenu.addItem(easyLevelButton);
            difficultyMenu.addItem(normalLevelButton);
            difficultyMenu.addItem(hardLevelButton);
            difficultyMenu.addItem(expertLevelButton);
            difficultyMenu.addItem(backButton);
            difficultyMenu.rowLimit = 4;
            difficultyMenu.parent = mainMenu;
            difficultyMenu.setTop(82);
            statsMenu = new Screen(176, 220, this);
            statsMenu.setRowCount(5);
            statsMenu.setRowGap(15);
            statsMenu.addItem(stage0Button);
            statsMenu.addItem(stage1Button);
            statsMenu.addItem(stage2Button);
            statsMenu.addItem(stage3Button);
            statsMenu.addItem(backButton);
            statsMenu.parent = mainMenu;
            statsMenu.setTop(82);
            // The pause menu has no parent; handleKey returns from it to play with the right soft
            // key.
            fightScreen = new Screen(176, 220, this);
            fightScreen.setRowGap(25);
            fightScreen.setRowCount(3);
            fightScreen.addItem(continueButton);
            fightScreen.addItem(pauseOptionsButton);
            fightScreen.addItem(resetButton);
            fightScreen.setTop(62);
            // With previousScreen null, paint draws currentScreen directly.
            currentScreen = mainMenu;
            currentScreen.selected = 0;
            previousScreen = null;
        }
        else if (stage == 7) {
            // Runs after bestScores and the switches exist, so the saved values overwrite the
            // defaults.
            loadScores();
        }
        else if (stage == 8) {
            // scrollStep is set here, once, after the images have been loaded.
            loadAllImages();
            scrollStep = 22;
        }
    }

    /**
     * Sets full-screen mode and loads the logo before screenState becomes 11, so the first paint
     * has the logo to draw. The thread is started last, after midlet and display are set.
     */
    public RockPaperScissorsCanvas(PKN midlet) {
        setFullScreenMode(true);
        loadLogo();
        screenState = 11;
        this.midlet = midlet;
        display = midlet.display;
        gameRunning = true;
        // Game loop. Each pass advances the logo or loading step, handles one pending key (or lets
        // the opponent idle), runs the time-based parts of the end-of-game and records-view
        // transitions, repaints synchronously, then sleeps.
        gameThread = new Thread() {
            private final RockPaperScissorsCanvas owner;
            public long lastMoveTime;
            {
                // Captures the enclosing canvas once. lastMoveTime paces the opponent's idle
                // moves.
                this.owner = RockPaperScissorsCanvas.this;
                this.lastMoveTime = System.currentTimeMillis();
            }
            public void run() {
                while (owner.gameRunning) {
                    // Game logic runs only while the canvas is on screen. The else branch below
                    // covers the hidden case.
                    if (owner.isShown()) {
                        if (getScreenState(owner) == 11) {
                            owner.inputPaused = false;
                            owner.introTimer++;
                            // Thirty passes of at least 100 ms each keep the logo up for about
                            // three seconds. The logo is then released and loading begins.
                            if (owner.introTimer >= 30) {
                                setScreenState(owner, 20);
                                owner.clearLogo();
                            }
                        }
                        else if (getScreenState(owner) == 20) {
                            owner.inputPaused = false;
                            // Incrementing before the call makes the steps run 1 to 10. On step 10
                            // the menus become active and sound 1 plays.
                            loadStep++;
                            owner.setupStage(loadStep);
                            if (loadStep == 10) {
                                setPendingAction(owner, 10);
                                setScreenState(owner, 0);
                                owner.inputPaused = false;
                                owner.playSound(1);
                            }
                        }
                        owner.frameStart = System.currentTimeMillis();
                        // A pending key takes the frame, so the opponent does not idle-move in a
                        // frame where the player pressed something.
                        if (owner.hasPendingKey()) {
                            owner.handleKey(owner.getPendingKey());
                        }
                        else if (getScreenState(owner) == 1 && getSubState(owner) == 6 && !isHighlightOn(owner) && owner.frameStart - lastMoveTime > 400L) {
                            owner.autoSelect();
                            lastMoveTime = System.currentTimeMillis();
                        }
                        if (getScreenState(owner) == 1) {
                            // Slide-out after a finished game: both boards move apart by
                            // scrollStep per frame. Once past boardHeight, the difficulty menu
                            // opens with its first level selected. Example: 22 px steps take 55 px
                            // in three frames.
                            if (getSubState(owner) == 2) {
                                owner.pressCounter = 0;
                                slideOffset += owner.scrollStep;
                                if (slideOffset > owner.boardHeight) {
                                    System.out.println("wyjscie z koncowego ekranu");
                                    setScreenState(owner, 0);
                                    backButton.pressStep = 0;
                                    owner.currentScreen = owner.difficultyMenu;
                                    owner.previousScreen = owner.currentScreen;
                                    owner.previousScreen.close();
                                    owner.currentScreen.getSelected().pressStep = 0;
                                    owner.useStagePicture = 0;
                                    owner.currentScreen.select(0);
                                    owner.currentScreen.open();
                                }
                            }
                        }
                        else if (getScreenState(owner) == 7 && owner.statsStep == 4) {
                            owner.statsStep = 0;
                            owner.returnTarget = 1;
                            owner.previousScreen = owner.currentScreen;
                            owner.previousScreen.close();
                            owner.currentScreen = owner.statsMenu;
                            owner.currentScreen.select(owner.stageIndex);
                            owner.currentScreen.open();
                            owner.returnTarget = 3;
                            setScreenState(owner, 0);
                            setSubState(owner, -1);
                            owner.statsStep = 0;
                        }
                        // serviceRepaints blocks until paint has run, so paint's state changes
                        // finish before the frame is timed.
                        owner.repaint();
                        owner.serviceRepaints();
                        owner.frameTime = System.currentTimeMillis() - owner.frameStart;
                        // Pads each pass to 80 ms and then adds 20 ms more. Example: a 30 ms frame
                        // sleeps 50 + 20, so a pass lasts 100 ms; a frame longer than 80 ms sleeps
                        // only 20 ms.
                        if (owner.frameTime < 80L) {
                            try {
                                Thread.sleep(80L - owner.frameTime);
                            } catch (InterruptedException ex) { }
                        }
                        try {
                            Thread.sleep(20L);
                        } catch (InterruptedException ex) { }
                    }
                    else {
                        // While the canvas is hidden, the loop only polls every 500 ms. The
                        // inputPaused guard makes the music stop only once, and only outside the
                        // logo and loading states. The next key handled outside play calls
                        // playSound(1) and clears the flag.
                        if (!owner.inputPaused && getScreenState(owner) != 11 && getScreenState(owner) != 20) {
                            owner.stopMusic();
                        }
                        owner.inputPaused = true;
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException ex) { }
                    }
                }
                // Runs after gameRunning turns false. It saves scores and ends the MIDlet.
                owner.shutdown();
            }
        };
        gameThread.start();
    }



    /**
     * Drawing also advances time in several states: slide offsets, transitionX, animOffset and
     * animFrame change here, and states move from one to the next. Every frame is a full 176×220
     * redraw.
     */
    @Override public void paint(Graphics g) {
        int xOffsetA;
        int xOffsetB;
        // Logo screen: fills the screen and centres the logo. Anchor 20 is TOP|LEFT.
        if (screenState == 11) {
            g.setColor(-16777216);
            g.fillRect(0, 0, 176, 220);
            g.drawImage(logoImage, (176 - logoImage.getWidth()) / 2, (220 - logoImage.getHeight()) / 2, 20);
        }
        else if (screenState == 20) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.setColor(10092441);
            g.fillRect(41, 119, 92, 7);
            g.setColor(0);
            g.fillRect(42, 120, 90, 5);
            g.setColor(43616);
            g.fillRect(42, 120, loadStep * 10, 5);
            // Centres text 33 horizontally, and moves it up by half its line count times the line
            // height so it is centred vertically around y 130.
            GameUtils.drawText(33, 0, 88 - (GameUtils.textWidth(33, 0) >> 1), 130 - (GameUtils.texts[33].length >> 1) * GameUtils.lineHeights[0], g, -1);
        }
        if (screenState == 1) {
            // Boards sliding in: slideOffset falls by scrollStep each frame from boardHeight. Once
            // it is below 0, it is clamped and choosing begins. Example: 55 → 33 → 11 → 0, which
            // moves to subState 6.
            if (subState == 1) {
                drawTitleBackground(g, 0, 0);
                drawCharacterImages(g);
                drawPlayerBoard(g);
                drawOpponentBoard(g);
                slideOffset -= scrollStep;
                if (slideOffset < 0) {
                    slideOffset = 0;
                    subState = 6;
                }
            }
            else if (subState == 2) {
                drawTitleBackground(g, 0, 0);
                drawCharacterImages(g);
                drawPlayerBoard(g);
                drawOpponentBoard(g);
            }
            else if (subState == 6) {
                drawTitleBackground(g, 0, 0);
                drawCharacterImages(g);
                drawPlayerBoard(g);
                drawOpponentBoard(g);
                GameUtils.drawText(32, 0, 176 - GameUtils.textWidth(32, 0) - 1, 207, g, 1);
                GameUtils.drawText(31, 0, 0, 207, g, 1);
            }
            else if (subState == 7) {
                drawTitleBackground(g, 0, 0);
                drawCharacterImages(g);
                GameUtils.drawText(10, 0, 176 - GameUtils.textWidth(10, 0) - 2, 207, g, 1);
            }
            else if (subState == 9) {
                drawTitleBackground(g, 0, 0);
                drawCharacterImages(g);
            }
            else if (subState == 8) {
                if (stageIndex != 1) {
                    drawTitleBackground(g, 0, 0);
                    GameUtils.drawText(summaryTextId, 0, 176 - GameUtils.textWidth(summaryTextId, 0) - 4, 146, g, 0);
                    GameUtils.drawText(27, 0, 176 - GameUtils.textWidth(27, 0) - 4, 156, g, 0);
                    String str = new StringBuffer().append(boutCount).append(" BOUTS").toString();
                    GameUtils.drawString(str, 176 - GameUtils.stringWidth(str, 0, 0) - 4, 166, 0, 0, g);
                    String strA = new StringBuffer().append(points).append(" PTS").toString();
                    GameUtils.drawString(strA, 176 - GameUtils.stringWidth(strA, 0, 0) - 4, 176, 0, 0, g);
                }
                else {
                    drawTitleBackground(g, 0, 0);
                    GameUtils.drawText(summaryTextId, 0, 176 - GameUtils.textWidth(summaryTextId, 0) - 4, 146, g, 0);
                    GameUtils.drawText(27, 0, 176 - GameUtils.textWidth(27, 0) - 4, 156, g, 0);
                    String strA2 = new StringBuffer().append(boutCount).append(" BOUTS").toString();
                    GameUtils.drawString(strA2, 176 - GameUtils.stringWidth(strA2, 0, 0) - 4, 166, 0, 0, g);
                    String strB = new StringBuffer().append(points).append(" PTS").toString();
                    GameUtils.drawString(strB, 176 - GameUtils.stringWidth(strB, 0, 0) - 4, 176, 0, 0, g);
                }
            }
        }
        else if (screenState == 0) {
            // Menus draw over the tiled background, or over the stage picture when the pause menu
            // asked for it.
            if (useStagePicture != 1) {
                drawBackground(g);
            }
            else {
                drawTitleBackground(g, 0, 0);
                drawCharacterImages(g);
            }
            g.setColor(100, 100, 100);
            g.drawImage(playerImage, transitionX - 23 - 1, bottomY - 20, 20);
            // The closing menu is drawn until it reports that it has finished closing, and only
            // then the new current menu.
            if (previousScreen != null && previousScreen.closing) {
                previousScreen.draw(g);
            }
            else {
                currentScreen.draw(g);
            }
        }
        else if (screenState == 7) {
            drawStatsScreen(g);
        }
        else if (screenState == 8) {
            drawTitleBackground(g, 0, 0);
            drawCharacterImages(g);
        }
        else if (screenState == 9) {
            drawBackground(g);
            g.drawImage(playerImage, (176 - playerImage.getWidth()) / 2, bottomY - 20, 20);
            GameUtils.drawText(30, 0, 88 - GameUtils.textWidth(30, 0) / 2, 125, g, 0);
            GameUtils.drawText(12, 0, 176 - GameUtils.textWidth(12, 0) - 2, 207, g, 1);
            GameUtils.drawText(11, 0, 0, 207, g, 1);
        }
        else if (screenState == 10) {
            drawBackground(g);
            g.drawImage(playerImage, (176 - playerImage.getWidth()) / 2, bottomY - 20, 20);
            GameUtils.drawText(9, 0, 88 - GameUtils.textWidth(9, 0) / 2, 125, g, 1);
            GameUtils.drawString(" ?", 88 + GameUtils.textWidth(9, 0) / 2, 125, 1, 0, g);
            GameUtils.drawText(12, 0, 176 - GameUtils.textWidth(12, 0) - 2, 207, g, 1);
            GameUtils.drawText(11, 0, 0, 207, g, 1);
        }
        else if (screenState == 4) {
            if (transitionX > -120) {
                drawBackground(g);
                g.setColor(100, 100, 100);
                g.drawImage(playerImage, transitionX - 23, bottomY - 20, 20);
                currentScreen.draw(g);
                transitionX -= 15;
            }
            else {
                transitionX = savedX;
                savedX = 176;
                animOffset = 1;
                if (subState == 1) {
                    screenState = 1;
                }
                else if (transitionPhase == 1) {
                    screenState = 5;
                }
            }
        }
        else if (screenState == 3) {
            if (transitionX > savedX) {
                transitionX -= 15;
            }
            else {
                transitionX = savedX;
                screenState = 0;
                currentScreen = mainMenu;
            }
            drawBackground(g);
            g.setColor(100, 100, 100);
            g.drawImage(playerImage, transitionX - 23, bottomY - 20, 20);
            if (screenState == 0) {
                currentScreen.open();
            }
        }
        // Help/info panel. Phase 1 opens it by 30 per frame until animOffset passes 147, which is
        // 5 frames. Phase 3 pages the text. Phase 2 closes it by 30 per frame, then either resumes
        // choosing (subState 4) or starts the return slide.
        if (screenState == 5) {
            if (transitionPhase == 1) {
                drawBackground(g);
                g.setColor(100, 100, 100);
                drawSlidingPanel(g, bottomY + menuDropOffset);
                animOffset += 30;
                if (animOffset > 147) {
                    transitionPhase = 3;
                }
            }
            else if (transitionPhase == 3) {
                drawSlidingPanel(g, bottomY + menuDropOffset);
                // Translating and then undoing keeps the text offset from leaking into later
                // drawing calls.
                g.translate(4, 88 - animOffset / 2 + scrollPadding);
                drawCredits(g);
                g.translate(-4, -(88 - animOffset / 2 + scrollPadding));
            }
            else if (transitionPhase == 2) {
                drawBackground(g);
                g.setColor(100, 100, 100);
                drawSlidingPanel(g, bottomY + menuDropOffset);
                animOffset -= 30;
                if (animOffset < 0) {
                    animOffset = 0;
                    savedX = transitionX;
                    transitionX = 186;
                    if (subState == 4) {
                        subState = 6;
                    }
                    else {
                        screenState = 3;
                    }
                }
            }
        }
        // Bout animation, drawn over both boards.
        if (screenState == 6) {
            drawTitleBackground(g, 0, 0);
            drawCharacterImages(g);
            drawPlayerBoard(g);
            drawOpponentBoard(g);
            // Phase 1 opens the centre panel by 30 per frame, so it passes 114 on the fourth frame
            // (120). Meanwhile slideOffset grows by scrollStep/5, capped at scrollStep, which
            // pushes the boards apart. Example: scrollStep 22 gives 1, 5, 9 and so on, up to 22.
            if (fightPhase == 1) {
                animOffset += 30;
                if (animOffset > 114) {
                    fightPhase = 2;
                    slideOffset = scrollStep;
                }
                slideOffset += scrollStep / 5;
                if (slideOffset > scrollStep) {
                    slideOffset = scrollStep;
                }
                drawSlidingPanel(g, 106);
            }
            else if (fightPhase == 2) {
                // Result animation: animFrame 1 to 10 maps to frames 0 to 5 through animFrame/2,
                // 11 to 20 hold frame 5, then the counter resets to -2. Integer division turns the
                // next value, -1, into frame 0.
                int textId = 15;
                animFrame++;
                int frame;
                if (animFrame > 10) {
                    frame = 5;
                    if (animFrame > 20) {
                        animFrame = -2;
                    }
                }
                else {
                    frame = animFrame / 2;
                }
                drawSlidingPanel(g, 106);
                // A tie shows no animation, only text 17, which is drawn lower than the win or
                // loss text.
                if (roundResult != 2) {
                    xOffsetA = 50;
                    xOffsetB = 27;
                    int yC = 30;
                    g.setClip(0, 0, 176, 220);
                    // The animation origin depends on which set is shown. Each frame then adds its
                    // own x,y offset from frameOffsets.
                    g.translate(88 - (frameSet == 1 ? xOffsetA : xOffsetB), 110 - yC);
                    // frameOffsets holds one x,y pair per frame, so frame n uses entries 2n
                    // and 2n + 1.
                    g.drawImage(frameImages[frame], frameOffsets[frame * 2], frameOffsets[frame * 2 + 1], 20);
                    g.translate(-(88 - (frameSet == 1 ? xOffsetA : xOffsetB)), -(110 - yC));
                }
                // Text 16 marks a loss, 15 a win and 17 a tie.
                switch (roundResult) {
                    case 0:
                        textId = 16;
                        break;
                    case 1:
                        textId = 15;
                        break;
                    case 2:
                        textId = 17;
                        break;
                }
                int yComp = 40;
                if (textId != 17) {
                    g.translate(88 - GameUtils.textWidth(textId, 0) / 2, 110 - yComp);
                    GameUtils.drawText(textId, 0, 0, 0, g, 0);
                    g.translate(-(88 - GameUtils.textWidth(textId, 0) / 2), -85);
                }
                else {
                    g.translate(88 - GameUtils.textWidth(textId, 0) / 2, 97);
                    GameUtils.drawText(textId, 0, 0, 0, g, 0);
                    g.translate(-(88 - GameUtils.textWidth(textId, 0) / 2), -85);
                }
            }
            else if (fightPhase == 4) {
                drawSlidingPanel(g, 106);
                GameUtils.drawText(29, 0, 88 - GameUtils.textWidth(29, 0) / 2, 110, g, 0);
                String str2 = new StringBuffer().append(points).append(" PTS ").toString();
                if (boutCount / 10 == 0) {
                    str2 = new StringBuffer().append(str2).append(" 00").toString();
                }
                else if (boutCount / 10 > 0 && boutCount / 10 < 10) {
                    str2 = new StringBuffer().append(str2).append(" 0").toString();
                }
                String strA3 = new StringBuffer().append(str2).append(boutCount).append(" BOUTS").toString();
                GameUtils.drawString(strA3, 88 - GameUtils.stringWidth(strA3, 1, 0) / 2, 100, 0, 0, g);
            }
            else if (fightPhase == 3) {
                slideOffset -= 5;
                if (slideOffset < 0) {
                    slideOffset = 0;
                }
                drawSlidingPanel(g, 106);
                animOffset -= scrollStep;
                if (animOffset <= 34) {
                    screenState = 1;
                    if (points >= winPoints) {
                        playSound(3);
                        subState = 8;
                    }
                    else if (subState != 7) {
                        subState = 6;
                    }
                    cpuChoice = GameUtils.random(2);
                    highlightOn = false;
                    showingChoice = false;
                    slideOffset = 0;
                    animFrame = 0;
                }
            }
        }
    }

    /**
     * Records view by statsStep: 0 opens the panel by 15 per frame, 1 lists the four best bout
     * counts for stageIndex, 2 closes the panel, and 4 tells the game thread to return to
     * statsMenu.
     */
    public void drawStatsScreen(Graphics g) {
        if (statsStep == 0) {
            drawBackground(g);
            drawTitleBackground(g, 0, 0);
            drawCharacterImages(g);
            GameUtils.drawText(22, 0, 176 - GameUtils.textWidth(22, 0) - 2, 207, g, 1);
            GameUtils.drawText(31, 0, 0, 207, g, 1);
            g.setColor(100, 100, 100);
            drawSlidingPanel(g, bottomY + 10);
            // The panel grows by 15 per frame, so it passes 147 after 10 frames and the list
            // appears.
            animOffset += 15;
            if (animOffset > 147) {
                statsStep = 1;
            }
        }
        else if (statsStep == 1) {
            drawSlidingPanel(g, bottomY + 10);
            g.translate(4, 88 - animOffset / 2);
            g.translate(-4, -(88 - animOffset / 2));
            switch (stageIndex) {
                case 0:
                    GameUtils.drawText(18, 0, 88 - GameUtils.textWidth(18, 0) / 2, textY, g, 0);
                    break;
                case 1:
                    GameUtils.drawText(19, 0, 88 - GameUtils.textWidth(19, 0) / 2, textY, g, 0);
                    break;
                case 2:
                    GameUtils.drawText(20, 0, 88 - GameUtils.textWidth(20, 0) / 2, textY, g, 0);
                    break;
                case 3:
                    GameUtils.drawText(21, 0, 88 - GameUtils.textWidth(21, 0) / 2, textY, g, 0);
                    break;
            }
            // One row per milestone of the stage, worth 5, 10, 15 and 20 points. Bout counts are
            // zero-padded to three digits. Example: a best of 12 bouts at the second milestone
            // reads "10 PTS  012 BOUTS".
            for (int idx = 0; idx < 4; idx++) {
                String line;
                if (bestScores[stageIndex * 4 + idx] < 9999) {
                    String strC = new StringBuffer().append(5 * idx + 5).append(" PTS ").toString();
                    if (bestScores[stageIndex * 4 + idx] / 10 == 0) {
                        strC = new StringBuffer().append(strC).append(" 00").toString();
                    }
                    else if (bestScores[stageIndex * 4 + idx] / 10 > 0 && bestScores[stageIndex * 4 + idx] / 10 < 10) {
                        strC = new StringBuffer().append(strC).append(" 0").toString();
                    }
                    line = new StringBuffer().append(strC).append(bestScores[stageIndex * 4 + idx]).append(" BOUTS").toString();
                }
                else {
                    // An entry still at 9999 has no record and is shown as 000 bouts.
                    line = new StringBuffer().append(5 * idx + 5).append(" PTS 000 BOUTS").toString();
                }
                // Rows start at listStartY and are listRowHeight apart, each centred on x 88.
                GameUtils.drawString(line, 88 - GameUtils.stringWidth(line, 0, 0) / 2, idx * listRowHeight + listStartY, 0, 0, g);
            }
        }
        else if (statsStep == 2) {
            drawBackground(g);
            drawTitleBackground(g, 0, 0);
            drawCharacterImages(g);
            g.setColor(100, 100, 100);
            drawSlidingPanel(g, bottomY + 10);
            animOffset -= 15;
            if (animOffset < 0) {
                animOffset = 0;
                statsStep = 4;
            }
        }
    }

    /**
     * Draws the panel so it grows around y as animOffset rises: the origin moves up by
     * animOffset/2. The top piece is revealed by animOffset/2 rows up to its full 64. Middle
     * strips are repeated every 10 px, and the bottom piece is placed at animOffset - 64. Example:
     * at 148 the origin is y - 74, strips sit at 64, 74 and 84, and the bottom piece sits at 84.
     */
    public void drawSlidingPanel(Graphics g, int y) {
        int stepsA = 64;
        int h = 22;
        g.translate(4, y - animOffset / 2);
        // Until animOffset reaches 128, only the top half-revealed part of the first piece is
        // visible.
        g.setClip(0, 0, 169, animOffset < 2 * stepsA ? animOffset / 2 : stepsA);
        g.drawImage(panelImages[0], 0, 0, 20);
        // Integer division picks how many 10 px strips fit past the top piece. Each strip is
        // clipped to its own 22-pixel band.
        for (int idx = 0; idx <= (animOffset - 2 * stepsA) / 10; idx++) {
            g.setClip(0, stepsA + idx * 10, 169, h);
            if (screenState == 7) {
                g.drawImage(panelImages[1], 0, stepsA - 1 + idx * 10 - 1, 20);
            }
            else {
                g.drawImage(panelImages[1], 0, stepsA + 1 + idx * 10 - 1, 20);
            }
        }
        g.setClip(0, animOffset < 2 * stepsA ? animOffset / 2 : animOffset - stepsA, 169, animOffset < 2 * stepsA ? animOffset / 2 : stepsA);
        // The bottom piece sits one pixel higher in the states not listed here, which lines it up
        // with the strip offsets those states use.
        if (screenState == 7 || screenState == 6) {
            g.drawImage(panelImages[2], 0, animOffset - stepsA, 20);
        }
        else {
            g.drawImage(panelImages[2], 0, animOffset - stepsA - 1, 20);
        }
        g.translate(-4, -(y - animOffset / 2));
    }

    /**
     * Draws the player board at boardBaseY + slideOffset, with the effects on spots 2 and 3, the
     * hand (turning or showing the pick) and a four-digit score.
     */
    public void drawPlayerBoard(Graphics g) {
        if (choiceShift > 0) {
            choiceShift--;
        }
        else if (choiceShift < 0) {
            choiceShift++;
        }
        // choiceShift has already stepped toward 0, and the result is wrapped into the 15 rock
        // frames. Example: left from choice 0 gives choiceIndex 2 and shift 5, so the frames are
        // 14, 13, 12, 11 and then 10. Right from 2 gives 0 and -5, so the frames are -4 + 15 = 11,
        // then 12, 13, 14 and 0.
        int chFr = choiceIndex * 5 + choiceShift;
        if (chFr < 0) {
            chFr += 15;
        }
        // The clip keeps the board to its own height, so the part pushed off screen during slides
        // is not drawn.
        g.setClip(boardX, boardBaseY + slideOffset, 176, boardHeight);
        g.translate(boardX, boardBaseY + slideOffset);
        g.drawImage(boardImage, 0, 0, 20);
        g.translate(33, 7);
        loopIndex = 2;
        // Each running effect picks its cell from the timer after decrementing it. Values 3 and
        // above show cell 0, 2 shows cell 1, 1 shows cell 2 and 0 shows cell 3; drawing stops once
        // the timer is 0. Even indices use the left spot and odd ones the right spot.
        while (loopIndex < 4) {
            if (effectTimers[loopIndex] > 0) {
                effectTimers[loopIndex]--;
                if (loopIndex % 2 == 0) {
                    currentHandX = leftHandX;
                }
                else {
                    currentHandX = rightHandX;
                }
                g.translate(currentHandX, handY);
                g.setClip(0, 0, handSize, handSize);
                g.drawImage(effectImage, -handSize * (3 - (effectTimers[loopIndex] < 3 ? effectTimers[loopIndex] : 3)), 0, 20);
                g.translate(-currentHandX, -handY);
            }
            loopIndex++;
        }
        g.setClip(0, 0, 110, 80);
        // No hand is drawn while the boards slide in or out.
        if (subState != 1 && subState != 2) {
            if (!showingChoice) {
                g.drawImage(rockImages[chFr], rockOffsets[chFr * 2], rockOffsets[chFr * 2 + 1], 20);
            }
            else {
                g.drawImage(outcomeImages[choiceIndex], choiceOffsets[choiceIndex * 2], choiceOffsets[choiceIndex * 2 + 1], 20);
            }
        }
        g.translate(-33, -7);
        g.translate(36, -22);
        // Score digits are cut out of a single strip image.
        int digit = 0;
        int xShift = 20;
        int numA = this.points;
        loopIndex = 0;
        // Cell 0 always shows 0 (digit starts at 0). Cells 1 to 3 take hundreds, tens and units.
        // Example: 17 points draws 0, 0, 1, 7. Each cell clips a 13 px window at 20 + 13·i and
        // shifts the strip so that digit's cell falls inside it.
        while (loopIndex < 4) {
            switch (loopIndex) {
                case 1:
                    digit = numA / 100;
                    numA -= digit * 100;
                    break;
                case 2:
                    digit = numA / 10;
                    numA -= digit * 10;
                    break;
                case 3:
                    digit = numA;
                    break;
            }
            g.setClip(loopIndex * 13 + xShift, 0, 13, 13);
            g.drawImage(digitImage, -digit * 13 + loopIndex * 13 + xShift, 0, 20);
            loopIndex++;
        }
        g.translate(-36, 22);
        g.translate(-boardX, -boardBaseY - slideOffset);
    }

    /**
     * Mirror of drawPlayerBoard for the opponent: drawn at opponentBoardY - slideOffset, with
     * effects on spots 0 and 1 and no score.
     */
    public void drawOpponentBoard(Graphics g) {
        if (selectSlide > 0) {
            selectSlide--;
        }
        else if (selectSlide < 0) {
            selectSlide++;
        }
        // selectSlide steps toward 0, and -4 to -1 wrap to frames 1 to 4. The idle hand therefore
        // plays through its frames and settles on frame 0.
        int chFr = selectSlide;
        if (chFr < 0) {
            chFr += 5;
        }
        g.setClip(boardX, opponentBoardY - slideOffset, 176, boardHeight);
        g.translate(boardX, opponentBoardY - slideOffset);
        g.drawImage(boardImage, 0, 0, 20);
        g.translate(33, 7);
        loopIndex = 0;
        while (loopIndex < 2) {
            if (effectTimers[loopIndex] > 0) {
                effectTimers[loopIndex]--;
                int xa;
                if (loopIndex % 2 == 0) {
                    xa = leftHandX;
                }
                else {
                    xa = rightHandX;
                }
                g.translate(xa, handY);
                g.setClip(0, 0, handSize, handSize);
                g.drawImage(effectImage, -handSize * (3 - (effectTimers[loopIndex] < 3 ? effectTimers[loopIndex] : 3)), 0, 20);
                g.translate(-xa, -handY);
            }
            loopIndex++;
        }
        g.setClip(0, 0, 110, 80);
        // Before the pick, the hand frames are drawn 2 px right and 1 px up, or the highlight
        // image when highlightOn is set. After the pick, the opponent's move is drawn.
        if (subState != 1 && subState != 2) {
            if (!showingChoice) {
                g.translate(2, -1);
                if (!highlightOn) {
                    g.drawImage(handImages[chFr], handOffsets[chFr * 2], handOffsets[chFr * 2 + 1], 20);
                }
                else {
                    g.drawImage(outcomeImages[3], choiceOffsets[6], choiceOffsets[7], 20);
                }
                g.translate(-2, 1);
            }
            else {
                g.drawImage(outcomeImages[cpuChoice], choiceOffsets[cpuChoice * 2], choiceOffsets[cpuChoice * 2 + 1], 20);
            }
        }
        g.translate(-33, -7);
        g.translate(-boardX, -opponentBoardY + slideOffset);
    }

    /**
     * Tiles the background down the full 220 px height. The backdrop is drawn centred at (88, 36),
     * since anchor 3 is HCENTER|VCENTER.
     */
    public void drawBackground(Graphics g) {
        g.setClip(0, 0, 176, 220);
        for (int idx = 0; idx < 220 / tileHeight; idx++) {
            g.drawImage(tileImage, 0, idx * tileHeight, 20);
        }
        if (220 % tileHeight != 0) {
            int across = 220 / tileHeight;
            g.drawImage(tileImage, 0, across * tileHeight, 20);
        }
        if (backdropImage != null) {
            g.drawImage(backdropImage, 88, 36, 3);
        }
    }

    /**
     * Sets panelX and panelY, which drawCharacterImages uses, so this must run first in each frame.
     * The page image is centred horizontally and aligned to the bottom.
     */
    public void drawTitleBackground(Graphics g, int dx, int dy) {
        // Centres the picture horizontally and aligns its bottom edge with the screen bottom.
        panelX = (176 - pageImages[0].getWidth()) / 2;
        panelY = 220 - pageImages[0].getHeight();
        g.setClip(0, 0, 176, 220);
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 220);
        for (int idx = 0; idx < 220 / tileHeight; idx++) {
            g.drawImage(tileImage, 0, idx * tileHeight, 20);
        }
        if (220 % tileHeight != 0) {
            int across = 220 / tileHeight;
            g.drawImage(tileImage, 0, across * tileHeight, 20);
        }
        g.drawImage(pageImages[0], panelX + dx, panelY + dy, 20);
    }

    /**
     * Draws the first visibleSlots character images at the stage's slot offsets. Example: stage 0,
     * slot 1 lands at panelX + 51, panelY + 139.
     */
    public void drawCharacterImages(Graphics g) {
        for (int idx = 1; idx <= visibleSlots; idx++) {
            g.drawImage(characterImages[idx - 1], slotOffsetX[stageIndex][idx - 1] + panelX, slotOffsetY[stageIndex][idx - 1] + panelY, 20);
        }
    }

    /**
     * Lowers visibleSlots once per milestone of the stage that has a record. The caller sets it to
     * 4 first, so two records leave two images.
     */
    public void updateVisibleSlots() {
        for (int idx = 0; idx < 4; idx++) {
            if (bestScores[stageIndex * 4 + idx] < 9999) {
                visibleSlots--;
            }
        }
    }

    /**
     * The key buffer methods are synchronized because keyPressed is called by the platform while
     * the game thread reads and clears the key.
     */
    public synchronized boolean hasPendingKey() {
        return keyPending;
    }

    public synchronized void clearPendingKey() {
        keyPending = false;
        pendingKey = 0;
    }

    /**
     * The first key wins. Later presses are ignored until handleKey calls clearPendingKey at the
     * end of the frame.
     */
    public synchronized void keyPressed(int code) {
        if (!keyPending) {
            keyPending = true;
            pendingKey = code;
        }
    }

    public synchronized int getPendingKey() {
        return pendingKey;
    }

    /**
     * Every path ends with clearPendingKey, including the early returns, so a key is handled once
     * and the next press can be buffered.
     */
    public void handleKey(int code) {
        // A key skips the logo by filling its timer, and keys are ignored during loading.
        if (screenState == 11) {
            introTimer = 30;
            clearPendingKey();
            return;
        }
        else if (screenState == 20) {
            clearPendingKey();
            return;
        }
        else if (screenState == 6 && (fightPhase == 1 || fightPhase == 3)) {
            clearPendingKey();
            return;
        }
        else if (screenState == 1 && subState == 1) {
            clearPendingKey();
            return;
        }
        // The first key after the canvas was hidden plays sound 1 again, but not during play or
        // the bout animation.
        if (screenState != 1 && screenState != 6 && inputPaused) {
            playSound(1);
            inputPaused = false;
        }
        int action;
        // Outside play, the left soft key (-6) acts as FIRE, so it can confirm menu items.
        if (code == -6 && screenState != 1) {
            action = FIRE;
        }
        else {
            action = mapKeyToAction(code);
        }
        if (screenState == 1) {
            // The picture-only view goes back to choosing on the left soft key or select.
            if ((code == -6 || code == 53 || code == -5) && subState == 9) {
                subState = 6;
                pressCounter = 0;
            }
            else if (code == -6 && subState == 6) {
                if (points == winPoints && boutCount < bestScores[stageIndex * 4 + 3]) {
                    bestScores[stageIndex * 4 + 3] = boutCount;
                }
                if (pressCounter == 0) {
                    subState = 9;
                    pressCounter++;
                }
                else {
                    subState = 6;
                    pressCounter = 0;
                }
            }
            else if (subState == 6) {
                switch (action) {
                    case LEFT:
                        shiftChoiceLeft(true);
                        break;

                    case RIGHT:
                        shiftChoiceRight(true);
                        break;

                    case FIRE:
                        System.out.println("fire");
                        // Decides the opponent's move from fireTarget. A value up to fireMin lets
                        // the player win, above fireMin up to fireMax gives a tie, and anything
                        // higher makes the player lose. Example on stage 0 after a loss (fireMin
                        // 6, fireMax 8): 5 wins, 7 ties, 9 loses.
                        fireTarget = GameUtils.random(11);
                        // The third FIRE in a row without moving the hand forces fireMax + 1, a
                        // loss. The fourth uses fireMax plus a random step and starts the count
                        // again. Before any loss both limits are 0, so the third press targets 1,
                        // a loss.
                        streak++;
                        if (streak > 2 && streak < 4) {
                            fireTarget = fireMax + 1;
                        }
                        if (streak >= 4) {
                            fireTarget = fireMax + GameUtils.random(2);
                            streak = 0;
                        }
                        // Each opponent move here is the one playRound scores as a loss for it: 1
                        // against 0, 2 against 1, 0 against 2.
                        if (fireTarget <= fireMin) {
                            switch (choiceIndex) {
                                case 0: cpuChoice = 1; break;
                                case 1: cpuChoice = 2; break;
                                case 2: cpuChoice = 0; break;
                            }
                        }
                        else if (fireTarget > fireMin && fireTarget <= fireMax) {
                            cpuChoice = choiceIndex;
                        }
                        else {
                            switch (choiceIndex) {
                                case 0: cpuChoice = 2; break;
                                case 1: cpuChoice = 0; break;
                                case 2: cpuChoice = 1; break;
                            }
                        }
                        startRound();
                        break;
                }
                if (code == 49 && subState == 7) {
                    subState = 7;
                }
                else if (code == -7 && subState != 9) {
                    System.out.println("proba21");
                    if (points < winPoints) {
                        System.out.println("spelnil pierwszy warunek");
                        returnTarget = 1;
                        currentScreen = fightScreen;
                        currentScreen.select(0);
                        currentScreen.open();
                        screenState = 0;
                        subState = -1;
                        if (screenState == 0) {
                            useStagePicture = 1;
                        }
                    }
                    else {
                        System.out.println("spelnil drugi warunek");
                        backButton.pressStep = 0;
                        previousScreen = currentScreen;
                        previousScreen.close();
                        currentScreen.getSelected().pressStep = 0;
                        currentScreen = mainMenu;
                        if (returnTarget == 1) {
                            useStagePicture = 0;
                            currentScreen.select(0);
                        }
                        if (returnTarget == 2) {
                            currentScreen.select(1);
                        }
                        if (returnTarget == 3) {
                            currentScreen.select(4);
                        }
                        if (returnTarget == 4) {

                            currentScreen = fightScreen;
                            currentScreen.select(1);

                        }
                        fightScreen.rowLimit = 4;
                        backButton.reset();
                        currentScreen.open();
                    }
                }
            }
            else if (subState == 7) {
                if (code == 53 || code == -7 || code == -5) {
                    subState = 6;
                }
            }
            else if (subState == 8) {
                if (code == 53 || code == -5|| code == -6 || code == -7) {
                    playSound(1);
                    subState = 2;
                }
            }
        }
        else if (screenState == 6) {
            if (action == FIRE) {
                if (fightPhase == 4) {
                    fightPhase = 3;
                    newRecord = false;
                }
                else if (fightPhase == 2) {
                    if (newRecord) {
                        fightPhase = 4;
                    }
                    else {
                        fightPhase = 3;
                        newRecord = false;
                    }
                }
            }
        }
        else if (screenState == 7 && (code == -7 || code == -5)) {
            if (statsStep == 1) {
                statsStep = 2;
            }
        }
        else if (screenState == 10) {
            if (code == -6) {
                for (int idx = 0; idx < 16; idx++) {
                    bestScores[idx] = 9999;
                }
                saveScores();
                screenState = 0;
            }
            else if (code == -7) {
                screenState = 0;
            }
        }
        else if (screenState == 7) {
            if (code == -6 || code == 53) {
                if (pressCounter == 0) {
                    screenState = 8;
                    pressCounter++;
                    statsStep = 0;
                    animOffset = 0;
                }
            }
        }
        else if (screenState == 8) {
            if (code == -6 || code == 53 || code == -5) {
                screenState = 7;
                pressCounter = 0;
            }
        }
        else if (screenState == 9) {
            if (code == -6 || code == 53 || code == -5) {
                gameRunning = false;
                pressCounter = 0;
            }
            else if (code == -7) {
                System.out.println("fire333333");
                screenState = 0;
            }
        }
        else if (screenState == 0 && code == -7) {
            if (currentScreen == fightScreen) {
                stopMusic();
                highlightOn = false;
                showingChoice = false;
                effectTimers = new int[4];
                screenState = 1;
                subState = 6;
                clearPendingKey();
                loadStageImages();
            }
            else if (currentScreen != mainMenu) {
                backButton.pressStep = 0;
                previousScreen = currentScreen;
                previousScreen.close();
                currentScreen.getSelected().pressStep = 0;
                currentScreen = mainMenu;
                if (returnTarget == 1) {
                    useStagePicture = 0;
                    currentScreen.select(0);
                }
                if (returnTarget == 2) {
                    currentScreen.select(1);
                }
                if (returnTarget == 3) {
                    currentScreen.select(4);
                }
                if (returnTarget == 4) {

                    currentScreen = fightScreen;
                    currentScreen.select(1);

                }
                fightScreen.rowLimit = 4;
                backButton.reset();
                currentScreen.open();
            }
        }
        else if (screenState == 0 && code != -7) {
            currentScreen.handleAction(action);
            if (action == FIRE) {
                activateButton(action);
            }
        }
        else if (screenState == 5 && transitionPhase == 3) {
            switch (code) {
                case -7:
                case -6:
                case -5:
                case 53:
                    creditsPage = 0;
                    transitionPhase = 2;
                    break;
                case -4:
                case -2:
                case 54:
                case 56:
                    creditsPage++;
                    int pad = 0;
                    if (GameUtils.texts[creditsTextId].length % 8 > 0) {
                        pad = 1;
                    }
                    if (creditsPage >= (GameUtils.texts[creditsTextId].length / 8) + pad) {
                        creditsPage = 0;
                        transitionPhase = 2;
                    }
                    break;
                case -3:
                case -1:
                case 50:
                case 52:
                    if (creditsPage < 1) {
                        creditsPage = 1;
                    }
                    creditsPage--;
                    break;
            }
        }
        clearPendingKey();
    }

    // Returns 0 when the player loses the bout, 1 when the player wins, 2 on a tie.
    public int playRound() {
        int outcome = 2;
        // useFrameSet picks the animation from the pair of moves, whoever wins. The pair 0 and 2
        // uses set 1, 0 and 1 uses set 2, and 1 and 2 uses set 3. A tie reloads set 1 from
        // resources through loadFrameSet.
        switch (choiceIndex) {
            case 0:
                if (cpuChoice == 2) {
                    outcome = 0;
                    useFrameSet(1);
                }
                if (cpuChoice == 1) {
                    outcome = 1;
                    useFrameSet(2);
                }
                break;

            case 1:
                if (cpuChoice == 2) {
                    outcome = 1;
                    useFrameSet(3);
                }
                if (cpuChoice == 0) {
                    outcome = 0;
                    useFrameSet(2);
                }
                break;

            case 2:
                if (cpuChoice == 0) {
                    outcome = 1;
                    useFrameSet(1);
                }
                if (cpuChoice == 1) {
                    outcome = 0;
                    useFrameSet(3);
                }
                break;
        }
        // A tie clears lostLastRound and sets tieFlag. Both are read by the milestone checks
        // below.
        if (outcome == 2) {
            lostLastRound = false;
            tieFlag = true;
        }
        else {
            tieFlag = false;
        }
        // Bouts after the game is won are not counted.
        if (points < winPoints) {
            boutCount++;
        }
        // A loss costs one point, with a floor of 0. It recomputes the visible images from the new
        // score and sets the opponent's bias window for the stage.
        if (outcome == 0) {
            lossCount++;
            points--;
            lostLastRound = true;
            if (points < 0) {
                points = 0;
            }
            updateSlotsForPoints();
            setFireWindow();
        }
        if (outcome == 1) {
            points++;
            lostLastRound = false;
            // A win that lands on a multiple of pointsPerStep hides one more image, never going
            // below 0. Example: going from 4 to 5 points drops visibleSlots from 4 to 3.
            if (points % pointsPerStep == 0 && points != 0) {
                visibleSlots--;
                if (visibleSlots < 0) {
                    visibleSlots = 0;
                }
            }
        }
        // A tie reloads set 1 from its resource into frameImages. This does not change what is
        // shown, since paint draws no animation for a tie.
        if (outcome == 2) {
            loadFrameSet(1);
        }
        // Reaching a milestone without a loss in this bout records the bout count if it is lower
        // than the stored best, and flags newRecord. A win also schedules the milestone message
        // after the animation. At winPoints no message is set, because paint shows the summary
        // instead.
        if (points == threshold1 && lostLastRound == false) {
            if (boutCount < bestScores[stageIndex * 4 + 0]) {
                bestScores[stageIndex * 4 + 0] = boutCount;
                newRecord = true;
            }
            if (!tieFlag) {
                subState = 7;
            }
        }
        else if (points == threshold2 && !lostLastRound) {
            if (boutCount < bestScores[stageIndex * 4 + 1]) {
                bestScores[stageIndex * 4 + 1] = boutCount;
                newRecord = true;
            }
            if (!tieFlag) {
                subState = 7;
            }
        }
        else if (points == threshold3 && !lostLastRound) {
            if (boutCount < bestScores[stageIndex * 4 + 2]) {
                bestScores[stageIndex * 4 + 2] = boutCount;
                newRecord = true;
            }
            if (!tieFlag) {
                subState = 7;
            }
        }
        else if (points == winPoints && !lostLastRound) {
            if (boutCount < bestScores[stageIndex * 4 + 3]) {
                bestScores[stageIndex * 4 + 3] = boutCount;
                newRecord = true;
            }
        }
        // Falling back to one point below a milestone also schedules the message. Example: losing
        // at 10 points leaves 9, which is threshold2 - 1.
        if (lostLastRound && points == threshold1 - 1) {
            if (!tieFlag) {
                subState = 7;
            }
        }
        else if (lostLastRound && points == threshold2 - 1) {
            if (!tieFlag) {
                subState = 7;
            }
        }
        else if (lostLastRound && points == threshold3 - 1) {
            if (!tieFlag) {
                subState = 7;
            }
        }
        else if (lostLastRound && points == winPoints - 1 && !tieFlag) {
            subState = 7;
        }
        return outcome;
    }

    /**
     * Copies references from a preloaded set into frameImages and selects its offsets. Clearing
     * first means a type outside 1 to 3 leaves every frame null.
     */
    public void useFrameSet(int type) {
        loopIndex = 0;
        while (loopIndex < 6) {
            frameImages[loopIndex] = null;
            loopIndex++;
        }
        frameSet = type;
        switch (type) {
            case 1:
                frameOffsets = set1Offsets;
                break;
            case 2:
                frameOffsets = set2Offsets;
                break;
            case 3:
                frameOffsets = set3Offsets;
                break;
        }
        for (int idx = 0; idx < 6; idx++) {
            switch (type) {
                case 1:
                    frameImages[idx] = set1Frames[idx];
                    break;
                case 2:
                    frameImages[idx] = set2Frames[idx];
                    break;
                case 3:
                    frameImages[idx] = set3Frames[idx];
                    break;
            }
        }
    }

    /**
     * Like useFrameSet, but reads the frames again from resource "a" plus the type. Any read
     * failure is ignored, which can leave some frames null.
     */
    public void loadFrameSet(int type) {
        loopIndex = 0;
        while (loopIndex < 6) {
            frameImages[loopIndex] = null;
            loopIndex++;
        }
        // Clearing the frames and then calling System.gc tries to free the old images before the
        // new ones are decoded.
        System.gc();
        frameSet = type;
        switch (type) {
            case 1:
                frameOffsets = set1Offsets;
                break;
            case 2:
                frameOffsets = set2Offsets;
                break;
            case 3:
                frameOffsets = set3Offsets;
                break;
        }
        if (type > 0 && type < 4) {
            try {
                loadImages(new StringBuffer().append("a").append(type).toString(), frameImages, 6);
            } catch (Exception ex) {
            }
        }
        System.gc();
    }

    /**
     * Loads the stage picture and its four character images, both with resource names built from
     * stageIndex. Failures are ignored, but the board geometry is still recomputed from
     * boardImage.
     */
    public void loadStageImages() {
        pageImages = null;
        System.gc();
        try {
            pageImages = new Image[1];
            pageImages[0] = Image.createImage(new StringBuffer().append("/pani").append(stageIndex).append(".png").toString());
            characterImages = null;
            characterImages = new Image[4];
            loadImages(new StringBuffer().append(stageIndex).append("p").toString(), characterImages, 4);
        }
        catch (Exception ex) {
        }
        boardX = (176 - boardImage.getWidth()) / 2;
        opponentBoardY = 0;
        boardBaseY = 220 - boardImage.getHeight();
        boardHeight = boardImage.getHeight();
        System.gc();
    }

    /**
     * Idle opponent move: random outcomes 0 and 1 start a hand slide, and other outcomes do
     * nothing. When GameUtils.random(40) returns 1, the opponent is highlighted and both of its
     * effect spots start.
     */
    public void autoSelect() {
        switch (GameUtils.random(6)) {
            case 0:
                shiftChoiceLeft(false);
                break;

            case 1:
                shiftChoiceRight(false);
                break;

        }
        if (GameUtils.random(40) == 1) {
            highlightOn = true;
            effectTimers[0] = 4 + GameUtils.random(2);
            effectTimers[1] = 4 + GameUtils.random(2);
        }
    }

    /**
     * Starts a bout: shows both picks, enters the bout animation at its first phase, and starts
     * the effect timers. If the opponent was already highlighted, only the player's two spots
     * restart. The result then comes from playRound.
     */
    public void startRound() {
        showingChoice = true;
        screenState = 6;
        fightPhase = 1;
        slideOffset = 1;
        animOffset = 0;
        loopIndex = highlightOn ? 2 : 0;
        while (loopIndex < 4) {
            effectTimers[loopIndex] = 4 + GameUtils.random(2);
            loopIndex++;
        }
        highlightOn = true;
        roundResult = playRound();
        // Plays sound 4, 5 or 6 for a loss, win or tie.
        playSound(roundResult + 4);
    }

    /**
     * A manual move turns the player's hand, plays sound 2 and breaks the FIRE streak. An
     * automatic call only starts the opponent's idle slide.
     */
    public void shiftChoiceRight(boolean manual) {
        if (manual) {
            choiceIndex++;
            playSound(2);
            choiceShift = -5;
            streak = 0;
            if (choiceIndex == 3) {
                choiceIndex = 0;
            }
        }
        else {
            selectSlide = -4;
        }
    }

    /**
     * The player's choice wraps from 0 to 2, and choiceShift 5 plays the turn backward through the
     * rock frames.
     */
    public void shiftChoiceLeft(boolean manual) {
        if (manual) {
            playSound(2);
            choiceIndex--;
            choiceShift = 5;
            streak = 0;
            if (choiceIndex == -1) {
                choiceIndex = 2;
            }
        }
        else {
            selectSlide = 4;
        }
    }

    public void saveScores() {
        // Record layout: the 16 scores, then soundSwitch, then musicSwitch, each as a 4-byte
        // big-endian int, 72 bytes in all. loadScores must read them in the same order.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int idx = 0; idx < 16; idx++) {
                dos.writeInt(bestScores[idx]);
            }
            dos.writeInt(soundSwitch.value);
            dos.writeInt(musicSwitch.value);
            dos.close();
        }
        catch (Exception ex) {
        }
        // Saved under record name "PKNScores", which loadScores reads back.
        GameUtils.saveRecord(baos.toByteArray(), "PKNScores");
    }

    public void loadScores() {
        // If the record is missing or short, the exception is swallowed. Values read before the
        // failure are kept, and the rest keep their current values, 9999 by default.
        byte[] store = GameUtils.loadRecord("PKNScores");
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store));
            for (int idx = 0; idx < 16; idx++) {
                bestScores[idx] = dis.readInt();
            }
            soundSwitch.value = dis.readInt();
            musicSwitch.value = dis.readInt();
            dis.close();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Menu buttons only act once press() leaves them activated, and nothing acts while a menu is
     * still closing.
     */
    public void activateButton(int action) {
        if (currentScreen.closing) {
            return;
        }
        MenuButton button = currentScreen.getSelected();
        button.press();
        if (!button.activated) {
            return;
        }
        // New game and Stats open their submenus on the first item and set returnTarget, so Back
        // reselects the item that opened them.
        if (button == newGameButton) {
            returnTarget = 1;
            previousScreen = currentScreen;
            previousScreen.close();
            currentScreen = difficultyMenu;
            currentScreen.select(0);
            currentScreen.open();
        }
        else if (button == optionsButton || button == pauseOptionsButton) {
            if (button == optionsButton) {
                returnTarget = 2;
            }
            if (button == pauseOptionsButton) {
                returnTarget = 4;
            }
            previousScreen = currentScreen;
            previousScreen.close();
            currentScreen = selectionMenu;
            currentScreen.select(0);
            currentScreen.open();
        }
        else if (button == infoButton) {
            savedX = transitionX;
            animOffset = 0;
            creditsTextId = 14;
            screenState = 4;
            currentScreen.close();
            transitionPhase = 1;
        }
        else if (button == helpButton) {
            savedX = transitionX;
            animOffset = 0;
            creditsTextId = 13;
            currentScreen.close();
            screenState = 4;
            transitionPhase = 1;
        }
        else if (button == statsButton) {
            returnTarget = 3;
            previousScreen = currentScreen;
            previousScreen.close();
            currentScreen = statsMenu;
            currentScreen.select(0);
            currentScreen.open();
        }
        else if (button == quitButton) {
            screenState = 9;
        }
        else if (button == backButton) {
            backButton.pressStep = 0;
            previousScreen = currentScreen;
            previousScreen.close();
            currentScreen.getSelected().pressStep = 0;
            currentScreen = mainMenu;
            if (returnTarget == 1) {
                currentScreen.select(0);
            }
            if (returnTarget == 2) {
                currentScreen.select(1);
            }
            if (returnTarget == 3) {
                currentScreen.select(4);
            }
            if (returnTarget == 4) {
                currentScreen = fightScreen;
                currentScreen.select(1);
            }
            fightScreen.rowLimit = 4;
            backButton.reset();
            currentScreen.open();
        }
        else if (button == clearRecordsButton) {
            screenState = 10;
        }
        else if (button == expertLevelButton || button == normalLevelButton || button == hardLevelButton
                || button == easyLevelButton) {
            visibleSlots = 4;
            if (button == expertLevelButton) {
                stageIndex = 3;
            }
            else if (button == normalLevelButton) {
                stageIndex = 1;
            }
            else if (button == easyLevelButton) {
                stageIndex = 0;
            }
            else if (button == hardLevelButton) {
                stageIndex = 2;
            }
            showingChoice = false;
            effectTimers = new int[4];
            points = 0;
            boutCount = 0;
            streak = 0;
            clearPendingKey();
            loadStageImages();
            pickSummaryText();
            screenState = 1;
            subState = 1;
            slideOffset = boardHeight;
            cpuChoice = GameUtils.random(2);
            stopMusic();
        }
        else if (button == stage0Button || button == stage1Button || button == stage2Button || button == stage3Button) {
            visibleSlots = 4;
            if (button == stage0Button) {
                stageIndex = 0;
            }
            else if (button == stage1Button) {
                stageIndex = 1;
            }
            else if (button == stage2Button) {
                stageIndex = 2;
            }
            else if (button == stage3Button) {
                stageIndex = 3;
            }
            screenState = 7;
            loadStageImages();
            updateVisibleSlots();
        }
        else if (button == continueButton) {
            stopMusic();
            highlightOn = false;
            showingChoice = false;
            effectTimers = new int[4];
            screenState = 1;
            subState = 6;
            clearPendingKey();
            loadStageImages();
        }
        else if (button == resetButton) {
            highlightOn = false;
            showingChoice = false;
            playSound(1);
            returnTarget = 1;
            useStagePicture = 0;
            boutCount = 0;
            points = 0;
            saveScores();
            slideOffset = 1;
            subState = 2;
            currentScreen = difficultyMenu;
            currentScreen.selected = stageIndex;
            resetButton.pressStep = 0;
            resetButton.reset();
        }
    }

    // Draws one page (eight lines) of the help or info text.
    public void drawCredits(Graphics g) {
        // Each line is centred, shifted 5 px left, and placed one line height apart below the
        // panel's moving top edge, bottomY - animOffset/2. The text therefore rises with the panel
        // as it opens.
        loopIndex = 0;
        while (loopIndex < 8) {
            if (loopIndex + creditsPage * 8 < GameUtils.texts[creditsTextId].length) {
                int x = 88 - GameUtils.textWidth(creditsTextId, loopIndex + creditsPage * 8) / 2;
                GameUtils.drawText(creditsTextId, loopIndex + creditsPage * 8, x - 5, bottomY - animOffset / 2 + 5 + GameUtils.lineHeights[0] * (loopIndex + 1), g, 0);
            }
            loopIndex++;
        }
    }

    /**
     * Drops the references to the menu and board images once the game loop has ended.
     */
    public void releaseImages() {
        tileImage = null;
        playerImage = null;
        effectImage = null;
        loopIndex = 0;
        while (loopIndex < 1) {
            logoImages[loopIndex] = null;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 15) {
            rockImages[loopIndex] = null;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 5) {
            handImages[loopIndex] = null;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 4) {
            outcomeImages[loopIndex] = null;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 3) {
            panelImages[loopIndex] = null;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 6) {
            frameImages[loopIndex] = null;
            loopIndex++;
        }
        System.gc();
    }

    /**
     * Stops the music and saves before releasing images, then tells the MIDlet to finish.
     */
    public void shutdown() {
        stopMusic();
        saveScores();
        gameRunning = false;
        releaseImages();
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Sets visibleSlots from the score after a loss. Example: 12 points gives 2. At winPoints or
     * above, the value is left unchanged.
     */
    public void updateSlotsForPoints() {
        if (points < threshold1) {
            visibleSlots = 4;
        }
        else if (points < threshold2) {
            visibleSlots = 3;
        }
        else if (points < threshold3) {
            visibleSlots = 2;
        }
        else if (points < winPoints) {
            visibleSlots = 1;
        }
    }

    /**
     * Picks text 23, 24, 25 or 26 at random for the summary screen.
     */
    public void pickSummaryText() {
        switch (GameUtils.random(3)) {
            case 0:
                summaryTextId = 23;
                break;
            case 1:
                summaryTextId = 24;
                break;
            case 2:
                summaryTextId = 25;
                break;
            case 3:
                summaryTextId = 26;
                break;
        }
    }

    /**
     * Bias window for the current stage. A lower fireMin narrows the fireTarget values that let
     * the player win. The stage 0 window is (6, 8] for ties, and the stage 3 window is (4, 7].
     */
    public void setFireWindow() {
        switch (stageIndex) {
            case 0:
                fireMin = 6;
                fireMax = 8;
                break;
            case 1:
                fireMin = 5;
                fireMax = 8;
                break;
            case 2:
                fireMin = 5;
                fireMax = 7;
                break;
            case 3:
                fireMin = 4;
                fireMax = 7;
                break;
        }
    }

    // Reads length-prefixed PNG images from a resource until end of stream.
    public int loadImages(String filePath, Image[] imgArray, int arraySize) {
        // The resource format is a 4-byte big-endian length followed by that many PNG bytes,
        // repeated to end of stream. The method returns how many entries it read.
        InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/").append(filePath).toString());
        DataInputStream dis = new DataInputStream(is);
        int idx = 0;
        boolean abort = false;
        try {
            while (!abort) {
                int size = dis.readInt();
                // A length of 0 or less leaves that slot unset but still uses up its index.
                if (size > 0) {
                    byte[] imgData = new byte[size];
                    for (int iLoad = 0; iLoad < size; iLoad++) {
                        imgData[iLoad] = dis.readByte();
                    }
                    imgArray[idx] = Image.createImage(imgData, 0, imgData.length);
                    while (imgArray[idx] == null) {
                    }
                }
                idx++;
            }
        } catch (EOFException ex) {
            try {
                dis.close();
            } catch (Exception ex2) {
            }
        } catch (Exception ex) {
        }
        return idx;
    }

    /**
     * Loads every shared image in groups, each in its own try, so one failing resource does not
     * stop the others. Board geometry is then derived from boardImage.
     */
    public void loadAllImages() {
        try {
            loadBuffer = new Image[3];
            // Resource t holds the tile, player and backdrop images in that order. The scratch
            // references are cleared so only the fields keep them.
            loadImages("t", loadBuffer, 3);
            playerImage = loadBuffer[1];
            tileImage = loadBuffer[0];
            backdropImage = loadBuffer[2];
            loopIndex = 0;
            while (loopIndex < 3) {
                loadBuffer[loopIndex] = null;
                loopIndex++;
            }
            loadImages("m", panelImages, 10);
            try {
                logoImages = new Image[1];
                loadImages("l", logoImages, 1);
            }
            catch (Exception ex) {
                System.out.println("problem0");
            }
        }
        catch (Exception ex) {
            System.out.println("problem1");
        }
        // Resource e supplies the effect strip, the board and the digit strip, in that order, into
        // the same scratch array.
        try {
            loadImages("e", loadBuffer, 3);
            effectImage = loadBuffer[0];
            boardImage = loadBuffer[1];
            digitImage = loadBuffer[2];
            loadImages("z", handImages, 5);
            try {
                loadImages("r", rockImages, 15);
            }
            catch (Exception ex) {
                System.out.println("Error: Failed to load images of r!");
            }
            loadImages("o", outcomeImages, 4);
        }
        catch (Exception ex) {
            System.out.println("problem2");
        }
        // All three animation sets are loaded up front, so useFrameSet can swap them without
        // reading resources during play.
        set1Frames = new Image[6];
        set2Frames = new Image[6];
        set3Frames = new Image[6];
        try {
            loadImages("a1", set1Frames, 6);
            loadImages("a2", set2Frames, 6);
            loadImages("a3", set3Frames, 6);
        }
        catch (Exception ex) {
            System.out.println("problem3");
        }
        boardX = (176 - boardImage.getWidth()) / 2;
        opponentBoardY = 0;
        boardBaseY = 220 - boardImage.getHeight();
        boardHeight = boardImage.getHeight();
    }

    /**
     * A missing logo is ignored here. The logo screen then has no image to draw.
     */
    public void loadLogo() {
        try {
            logoImage = Image.createImage("/logo.png");
        } catch (IOException ioEx) { }
    }

    /**
     * Dropped once the logo screen ends, since it is not drawn again.
     */
    public void clearLogo() {
        logoImage = null;
    }
    public void initSound() {
        GameUtils.initSound(midlet);
    }
    /**
     * Plays sound n only when soundSwitch is 1.
     */
    public void playSound(int n) {
        if (soundSwitch.getValue() == 1) {
            GameUtils.playSound(midlet, n);
        }
    }
    /**
     * Also clears musicOn, and stops whatever GameUtils is playing.
     */
    public void stopMusic() {
        musicOn = false;
        GameUtils.stopSound();
    }

    // Accessors used by the game loop thread.
    public static int getScreenState(RockPaperScissorsCanvas canvas) {
        return canvas.screenState;
    }

    /**
     * Each setter returns the value it stored, so calls can be chained.
     */
    public static int setScreenState(RockPaperScissorsCanvas canvas, int state) {
        canvas.screenState = state;
        return state;
    }

    public static int setPendingAction(RockPaperScissorsCanvas canvas, int action) {
        canvas.pendingAction = action;
        return action;
    }

    public static int getSubState(RockPaperScissorsCanvas canvas) {
        return canvas.subState;
    }

    public static boolean isHighlightOn(RockPaperScissorsCanvas canvas) {
        return canvas.highlightOn;
    }

    public static int setSubState(RockPaperScissorsCanvas canvas, int state) {
        canvas.subState = state;
        return state;
    }

}
