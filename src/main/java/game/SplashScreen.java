/*
 * Draws the startup screens chosen by GameScreen.state: a shrinking-grid wipe in state 1, a sound
 * prompt in state 4, and in state 5 a piece-by-piece logo animation followed by a progress bar,
 * plus a sliding logo sequence in drawLogo driven by logoState. The progress bar advances
 * loadProgress in steps of 5; on even values it starts a BackgroundTask thread and records the
 * step that loadByThread passes to game.runLoadStep, and on odd values it waits while loadIdle is
 * false. Static fields carry this load state between the painting thread and other threads.
 * releaseResources frees whatever the state just left had loaded.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BackgroundTask;
import unnamed.BinArchive;
import unnamed.GameCanvas;

public final class SplashScreen
{
    /**
     * Set by each constructor call and read by the static loadByThread, so the most recently built
     * instance receives load steps.
     */
    private static GameScreen game;
    /**
     * Shared by initLoader, the state 5 animation and releaseResources; it is null until
     * initLoader creates it and again after state 5 is left.
     */
    private static BinArchive loader = null;
    private Image soundImage;
    /**
     * State 5 animation tick: negative values are blank frames, 0 to 21 step through frameFlags,
     * 22 to 36 show the final images.
     */
    private int index = 0;
    /**
     * In state 1 this is the wipe step; in state 5, zero plays the logo animation and any other
     * value shows the progress bar.
     */
    private int iPart = 0;
    /**
     * Drives drawLogo's sequence 0, 10, 1, 20, 2; -1 marks the logo as done and still lets
     * loadByThread run, while -100 blocks it.
     */
    public static int logoState = 0;
    /**
     * Its value modulo 3 picks one, two or three dots after the loading text.
     */
    private static int loadingFrame;
    // Packed draw offsets: low 16 bits are x, high 16 bits are y
    private int[] pieceOffsets = new int[]
    {
        5898289, 2293861, 1835040, 4259920
    };
    /**
     * Alternative positions for the same four pieces, chosen per piece by bits 8 to 11 of the
     * current frameFlags entry.
     */
    private int[] altPieceOffsets = new int[]
    {
        5374004, 2424927, 2293796, 4259913
    };
    // Per-frame bit flags: visibility, image set, offset table and colour selector for each of the four pieces
    private int[] frameFlags = new int[]
    {
        360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575
    };
    /**
     * Packed the same way as pieceOffsets, low 16 bits x and high 16 bits y.
     */
    private int[] imageOffsets = new int[] {3801145, 3932220, 5111869, 2752585, 2490440};
    /**
     * 12816 is 0x3210, so nibble k holds k and each piece's two-bit selector gives colour code 0
     * to 3 before logoColourBase is added.
     */
    private int pieceColours = 12816;
    /**
     * startLoad sets this step for loadByThread to pass to runLoadStep; stopThread sets it to -1.
     */
    private static int loadStep = 0;
    /**
     * paint reads this without the class lock, so it is volatile; startLoad clears it and
     * stopThread sets it back to true.
     */
    private static volatile boolean loadIdle = true;
    private static BackgroundTask loadThread;
    /**
     * initLoader starts this at -1, so it moves 4, 9, 14, and so on; only the even values 4, 14,
     * up to 124 start a step, and 120 or more ends loading.
     */
    private static int loadProgress = 0;
    /**
     * Both logo images are loaded lazily by drawLogo and set to null once the sequence reaches
     * state 5.
     */
    private static Image loadingNokia;
    private static Image loadingPlatform;

    public SplashScreen(GameScreen game)
    {
        SplashScreen.game = game;
    }

    public final void initLoader()
    {
        switch (GameScreen.state)
        {
            case 5:
                break;

            default:
                return;
        }

        // iPart 1 makes paint skip the piece animation and go straight to the progress bar.
        this.index = 0;
        this.iPart = 1;

        try
        {
            loader = new BinArchive("load", 8, 5);
            loader.closeStream();
        }
        catch (Exception e)
        {
        }

        // index -2 makes the next two state 5 paints show only a black frame before the bar
        // appears.
        this.index = -2;
        loadProgress = -1;
    }

    /**
     * Each call is one frame: it draws the screen for the current GameScreen.state and advances
     * that state's counters.
     */
    public final void paint()
    {
        switch (GameScreen.state)
        {
            case 1:
                GameCanvas.fillScreen(16777215);
                GameCanvas.graphics.setColor(0);
                boolean done = true;

                // Grid of black squares that shrink as iPart grows
                for (int col = 0; col < 9; ++col)
                {
                    for (int row = 0; row < 11; ++row)
                    {
                        // Size grows with col+row, so the top-left cell shrinks first and the wipe
                        // runs diagonally, and height is always width+2. With iPart 40, cell (0,0)
                        // gets width -7 and is skipped, while cell (8,10) gets 11 by 13.
                        int width = col + row + (30 - this.iPart) + 3;
                        int height = col + row + (32 - this.iPart) + 3;
                        if (width >= 0 && height >= 0)
                        {
                            if (width > 30)
                            {
                                width = 30;
                            }

                            if (height > 32)
                            {
                                height = 32;
                            }

                            // (30 - width) >> 1 centres the square in its 30 by 32 cell; width 11
                            // gives an inset of 9.
                            GameCanvas.graphics.fillRect(col * 30 + (30 - width >> 1), (row << 5) + (32 - height >> 1), width, height);
                            done = false;
                        }
                    }
                }

                ++this.iPart;
                // The largest cell has width 51 - iPart, so a pass with iPart at 52 or more draws
                // nothing and requests state 0.
                if (done)
                {
                    GameScreen.requestState(0);
                }

                return;

            default:
                return;

            case 4:
            {
                Graphics g = GameCanvas.graphics;
                GameCanvas.fillScreen(0);
                // Key -7 sets sound level 0; 53 (Canvas.KEY_NUM5), 103, -6 and -5 set level 1.
                // Each choice requests state 0, yet this frame still draws the prompt.
                switch (GameScreen.identity(GameCanvas.lastKey))
                {
                    case -7:
                        GameScreen.setSoundLevel(0);
                        GameScreen.requestState(0);
                        break;

                    case 53:
                        GameScreen.setSoundLevel(1);
                        GameScreen.requestState(0);
                        break;

                    case 103:
                        GameScreen.setSoundLevel(1);
                        GameScreen.requestState(0);
                        break;

                    case -6:
                        GameScreen.setSoundLevel(1);
                        GameScreen.requestState(0);
                        break;

                    case -5:
                        GameScreen.setSoundLevel(1);
                        GameScreen.requestState(0);
                }

                // Image 7 of the load archive is read once and kept until state 4 is left. If
                // reading throws, soundImage stays null and the next frame tries again.
                if (this.soundImage == null)
                {
                    try
                    {
                        BinArchive archive;
                        (archive = new BinArchive("load", 8, 0)).closeStream();
                        this.soundImage = archive.getRawImage(7);
                        archive.release();
                        System.gc();
                    }
                    catch (Exception e)
                    {
                        (new StringBuffer("err @ create sound pic : ")).append(e.getMessage()).toString();
                    }
                }

                // Anchor 33 (BOTTOM|HCENTER) puts the image just above y 160, and anchor 17
                // (TOP|HCENTER) puts the question just below it; 36 and 40 pin the two answers to
                // the bottom corners.
                g.drawImage(this.soundImage, 120, 160, 33);
                g.setColor(16777215);
                g.drawString("C\u00f3 b\u1eadt \u00e2m thanh kh\u00f4ng?", 120, 165, 17);
                g.setColor(16777215);
                g.drawString("C\u00f3", 0, 317, 36);
                g.drawString("Kh\u00f4ng", 240, 317, 40);
                return;
            }

            case 5:
            {
                Graphics g = GameCanvas.graphics;
                GameCanvas.fillScreen(0);
                // A negative index only counts up to zero, giving the blank frames set by
                // initLoader.
                if (this.index < 0)
                {
                    ++this.index;
                    return;
                }

                loading:
                if (this.iPart == 0)
                {
                    GameCanvas.fillScreen(0);
                    // Each frameFlags entry is held for three ticks, so ticks 0 to 21 cover
                    // entries 0 to 7.
                    if (this.index < 22)
                    {
                        for (int i = 0; i < 4; ++i)
                        {
                            // Bit i shows piece i. For entry 0, 360449 (0x58001), only piece 0 is
                            // drawn, from image set 0 at pieceOffsets[0] with colour selector 0.
                            if ((this.frameFlags[this.index / 3] >> i & 1) != 0)
                            {
                                int layer = this.frameFlags[this.index / 3] >> i + 4 & 1;
                                // Two bits per piece from bit 12 pick a nibble of pieceColours as the
                                // colour code, shifted past the game's own colour tables.
                                byte colour = (byte) ((this.pieceColours >> ((this.frameFlags[this.index / 3] >> 12 + (i << 1) & 3) << 2) & 15)
                                                     + GameScreen.logoColourBase);
                                loader.getImage(layer, colour);
                                int offset = (this.frameFlags[this.index / 3] >> i + 8 & 1) == 0 ? this.pieceOffsets[i] : this.altPieceOffsets[i];
                                // Anchor 3 (HCENTER|VCENTER) centres each piece at (58 + x, 82 +
                                // y); pieceOffsets[0] = 5898289 is x 49, y 90, so that piece
                                // centres at (107, 172).
                                g.drawImage(loader.lastImage, 58 + (offset & '\uffff'), 82 + (offset >> 16) & '\uffff', 3);
                            }
                        }
                    }
                    else
                    {
                        loader.getRawImage(2);
                        g.drawImage(loader.lastImage, 58 + (this.imageOffsets[0] & '\uffff'), 82 + (this.imageOffsets[0] >> 16 & '\uffff'), 3);
                        // On tick 22 the white fill comes after image 2, so that frame shows only
                        // white.
                        if (this.index <= 22)
                        {
                            GameCanvas.fillScreen(16777215);
                        }

                        if (this.index > 22)
                        {
                            // Alternates every three ticks: tick 23 (23/3 = 7) uses image 6 at
                            // imageOffsets[4], and tick 24 uses image 5 at imageOffsets[3].
                            int frame = this.index / 3 % 2 == 0 ? 5 : 6;
                            loader.getRawImage(frame);
                            g.drawImage(loader.lastImage, 58 + (this.imageOffsets[frame - 2] & '\uffff'), 82 + (this.imageOffsets[frame - 2] >> 16 & 65535), 3);
                            loader.getRawImage(3);
                            g.drawImage(loader.lastImage, 58 + (this.imageOffsets[1] & '\uffff'), 82 + (this.imageOffsets[1] >> 16 & '\uffff'), 3);
                            loader.getRawImage(4);
                            g.drawImage(loader.lastImage, 58 + (this.imageOffsets[2] & '\uffff'), 82 + (this.imageOffsets[2] >> 16 & '\uffff'), 3);
                        }
                    }

                    ++this.index;
                    if (this.index > 36)
                    {
                        this.index = 0;
                        this.iPart = 1;
                    }
                }
                else
                {
                    GameCanvas.graphics.setColor(598825);
                    GameCanvas.graphics.fillRect(70, 216, 100, 4);
                    GameCanvas.graphics.setColor(281460);
                    GameCanvas.graphics.drawRect(69, 215, 102, 6);
                    GameCanvas.graphics.setColor(3066306);
                    // Bar width is loadProgress clamped to 1..100 pixels on the 100-pixel track at
                    // x 70; -1 draws 1 pixel and 119 draws a full bar.
                    int percent = loadProgress;
                    if (percent <= 0)
                    {
                        percent = 1;
                    }

                    if (percent > 100)
                    {
                        percent = 100;
                    }

                    GameCanvas.graphics.fillRect(70, 216, percent * 100 / 100, 5);
                    GameCanvas.graphics.setColor(1278093);
                    GameCanvas.graphics.fillRect(70, 219, percent * 100 / 100, 2);
                    // Steps start and the bar advances only on frames where GameScreen.progress is
                    // even; odd frames only check for completion.
                    if (GameScreen.progress % 2 == 0)
                    {
                        try
                        {
                            // An even value starts the next step. An odd value means a step was
                            // started, and the bar is held there until loadIdle becomes true.
                            if (loadProgress % 2 == 0)
                            {
                                startLoad(loadProgress);
                            }
                            else if (!loadIdle)
                            {
                                // Background load still running: skip advancing the progress
                                break loading;
                            }
                        }
                        catch (Exception e)
                        {
                            e.getMessage();
                        }
                    }

                    // logoState -100 stops loadByThread from running any further step, including
                    // the one just started at 124.
                    if (loadProgress >= 120)
                    {
                        GameScreen.requestState(4);
                        logoState = -100;
                    }

                    if (GameScreen.progress % 2 == 0)
                    {
                        loadProgress += 5;
                    }
                }

                // This runs after both branches and after the labelled break, so the dots keep
                // animating while a step is pending.
                ++loadingFrame;
                g.setColor(16777215);
                g.drawString((new StringBuffer()).append("Loading").append(loadingFrame % 3 == 0 ? "." : (loadingFrame % 3 == 1 ? ".." : "...")).toString(), 84, 160, 20);
                return;
            }
        }
    }

    /**
     * Frees what the state just left had loaded: the prompt image after state 4, or the load
     * archive after state 5.
     */
    public final void releaseResources()
    {
        switch (GameScreen.previousState)
        {
            case 4:
                this.soundImage = null;
                break;

            case 5:
                loader.release();
                loader = null;
                System.gc();
        }

    }

    /**
     * The paused text is centred on y 160 by lifting it half a font height, and a second label
     * sits at the lower left.
     */
    public static void drawPausedOverlay()
    {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.drawString("\u0110ang t\u1ea1m d\u1eebng...", 120, 160 - GameCanvas.fontHeight / 2, 17);
        GameCanvas.graphics.setColor(1048575);
        GameCanvas.graphics.drawString("Ti\u1ebfp t\u1ee5c", 6, 298, 20);
    }

    /**
     * loadIdle is cleared before the thread starts, so paint's next odd check sees the step as
     * busy. This method shares the class lock with stopThread and loadByThread, so it waits while
     * a step runs.
     */
    private static synchronized void startLoad(int step)
    {
        loadStep = step;
        loadIdle = false;
        loadThread = new BackgroundTask();
        new Thread(loadThread).start();
    }

    /**
     * Marks loading idle so paint can move the bar past its current odd value.
     */
    public static synchronized void stopThread()
    {
        loadIdle = true;
        loadStep = -1;
        loadThread = null;
    }

    /**
     * Holds the class lock for the whole step, so loadStep cannot change during it; the step runs
     * only while logoState is -1 or higher.
     */
    public static final synchronized void loadByThread()
    {
        if (logoState >= -1)
        {
            try
            {
                game.runLoadStep(loadStep);
            }
            catch (Exception e)
            {
                (new StringBuffer()).append("loading err in loadByThread!!!").append(e.getMessage()).toString();
            }
        }
    }

    private static void updateLoading()
    {
        if (GameScreen.progress % 2 == 0)
        {
            try
            {
                if (loadProgress % 2 == 0)
                {
                    startLoad(loadProgress);
                }
                else if (!loadIdle)
                {
                    return;
                }
            }
            catch (Exception e)
            {
                e.getMessage();
            }
        }

        if (loadProgress >= 120)
        {
            GameScreen.requestState(4);
            logoState = -100;
        }

        if (GameScreen.progress % 2 == 0)
        {
            loadProgress += 5;
        }
    }

    public static void drawLogo()
    {
        try
        {
            // Both images come from the logo archive on the first call, or again after the
            // sequence has set them to null.
            if (loadingNokia == null)
            {
                BinArchive archive;
                loadingNokia = (archive = new BinArchive("logo", 0, 0)).readNextImage();
                loadingPlatform = archive.readNextImage();
                archive.closeStream();
            }

            GameCanvas.fillScreen(16777215);
            // Two regions of the same loadingNokia image are drawn every frame, whatever logoState
            // is.
            GameCanvas.drawClipped(loadingNokia, 62, 59, 0, 0, 116, 77);
            GameCanvas.drawClipped(loadingNokia, 27, 195, 116, 0, 61, 77);
            // 0 goes to 10; 10 sets progress to 5 and goes to 1; 1 slides loadingPlatform left 25
            // pixels a frame (x 242, 217, down to 117); 20 and 2 hold it at x 117. Any other value
            // only redraws the sheet.
            switch (logoState)
            {
                case 0:
                    logoState = 10;
                    break;

                case 1:
                    GameCanvas.graphics.drawImage(loadingPlatform, 117 + GameScreen.progress * 25, 206, 20);
                    --GameScreen.progress;
                    if (GameScreen.progress < 0)
                    {
                        logoState = 20;
                    }
                    break;

                default:
                    return;

                case 2:
                    GameCanvas.graphics.drawImage(loadingPlatform, 117, 206, 20);
                    ++GameScreen.subProgress;
                    // Once subProgress reaches 10, the images are dropped and state 5 is
                    // requested; logoState -1 still lets loadByThread run.
                    if (GameScreen.subProgress == 10)
                    {
                        loadingNokia = null;
                        loadingPlatform = null;
                        System.gc();
                        GameScreen.requestState(5);
                        logoState = -1;
                    }
                    break;

                case 10:
                    GameScreen.progress = 5;
                    logoState = 1;
                    break;

                case 20:
                    GameCanvas.graphics.drawImage(loadingPlatform, 117, 206, 20);
                    logoState = 2;
            }

            return;
        }
        catch (Exception e)
        {
            (new StringBuffer()).append("Loading Err @ ").append(logoState).toString();
        }
    }
}
