/*
 * Runs a whole 128×128 phone game on one full-screen canvas and its own loop thread. The integer
 * `state` picks both the per-tick logic in `run` and the drawing in `drawState`/`drawScreen`.
 * Start-up is a chain of states: the constructor sets 108, which loads the interface pak; 112 and
 * 115 fade the two logos; 116 loads the menu images and music; 1 is the main menu. `startLevel`
 * clears the object vectors, reads the level's images from the resource pak in a fixed chunk
 * order, parses the level map, and spawns objects that are then updated and painted every tick.
 * Key handlers only set boolean flags, and `run` consumes them on its next tick, so input takes
 * effect at frame rate.
 */
package unnamed;

import Container.GameMIDlet;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, KeySet
{
  /**
   * Taken once from the GameCanvas off-screen buffer; `paintFrame` draws into it and
   * `flushGraphics` shows the result.
   */
  public Graphics screenGraphics = null;// graphics object
  private GameMIDlet      midlet = null   ;//midlet object
  public GameData       data;      //game data
  public Thread gameThread= null;// gameloop holder
  /**
   * Read by the loop condition and before each paint. Only `stopThread` sets it.
   */
  private boolean         stopRequested = false ;//Is there any stop request
  /**
   * When set, the next FIRE press is swallowed and the lock clears itself in `keyPressed`.
   */
  public boolean         pressLocked = false ;
  public boolean         exiting = false ;
  /**
   * Polled after every loop iteration, not only on ticks. From level 0 it starts level 4, from
   * level 4 it starts level 6, and otherwise it returns to the menu. Entering state 1 clears it.
   */
  public boolean         restartRequested = false ;

  /**
   * Screen code read by `run`, `drawState` and `drawScreen`. `setState` adds side effects; the
   * places that assign it directly skip them.
   */
  public int state;

  public int levelIndex = 0;
  /**
   * Shared by every caller of `randomInt`, and reseeded from the clock when a screen is built.
   */
  public static Random random = new Random(System.currentTimeMillis());
  public ResourceReader resources = new ResourceReader();
  public byte pakKey = 1;
  /**
   * Holds only the chunk being decoded and is set back to null after each image, so the raw bytes
   * can be collected.
   */
  public byte[] imageBytes;
  public int hintTimer = 0;
  public boolean showExitHint = false;
  public final BitmapFont font = new BitmapFont();
  public MidiPlayer sound;
  /**
   * -1 means no alarm. `armHintTimer` sets it, and the state-2 tick plays sound 1 once after it
   * passes, then resets it to -1.
   */
  public long alarmTime = 0;
  public boolean ready = false;
  public int levelPixelHeight = 0;
  /**
   * Indexed [column][row], `levelWidth` columns by `levelHeight` rows, holding the raw bytes of
   * the level file.
   */
  public byte[][] levelMap;
  /**
   * Timestamp taken when play is paused or a dialog opens. `shiftEntities` later adds `now -
   * sceneStart` to the object timers.
   */
  public long sceneStart;
  public byte[][] wrappedText;
  public int cameraX = 0;
  public int cameraY = 0;
  public int lastCameraY = 0; // last camera Y for delta calculation
  // width and height of every level, two entries per level
  public int[] levelSizes = {9, 40, 9, 40, 9, 40, 9, 80, 9, 50, 9, 60, 9, 40, 9, 70};
  public int levelWidth = 9;
  public int levelHeight = 40;
  public int startFlag = -1; // -1 means no trigger
  public int menuY = 108;
  public Vector menuItems = new Vector();
  /**
   * Milliseconds per tick, about 16 ticks per second.
   */
  public long frameDelay = 62;
  public long now = 0;
  public long sleepTime = 0;
  public long nextFrameTime = 0;
  /**
   * Counts down one per second in `drawWorld` while state is 2. While it is above zero, jumps use
   * -13 instead of -8 and the HUD shows `invincibleImage`.
   */
  public long invincibleTimer = 0;
  public boolean leftPressed = false;
  public boolean upPressed = false;
  public boolean downPressed = false;
  public boolean rightPressed = false;
  public boolean firePressed = false;
  public boolean selectPressed = false;
  public boolean backPressed = false;
  public boolean won = false;
  public int menuSelection = 0;
  public long tickCount = 0;
  public String resPakPath = "res/res.pak";
  public String interfacePakPath = "res/interface.pak";
  public String midiPakPath = "res/midi.pak";
  /**
   * All 32 entries are read in order from menuStr.utf. Entry 0 doubles as the name-entry alphabet
   * that `appendLetter`, `encodeName` and `decodeName` index into.
   */
  public String[] strings = new String[32];
  public Image background;
  public Image arrowIcons;//arrows icons
  public Image backIcon;
  public Image numbersImage;
  public Image logo0;
  public Image logo1;
  public Image groundTile;
  public Image skyTile;
  public Image hillImage;
  public Image nightImage;
  public Image carrierImage;
  public Image bushImage;
  public Image[] luntikFrames = new Image[4];
  public Image[] coinFrames = new Image[2];
  public Image flyerImage;
  public Image[] kukaFrames = new Image[2];
  public Image chaserImage;
  public Image[] platformFrames = new Image[3];
  public Image dialogItemImage = null;
  public Image luntikPortrait;
  public Image invincibleImage = null;
  public Image timeBonusImage = null;
  public Image exitImage = null;
  public Image bonus50Image = null;
  public Image bonus100Image = null;
  public Image bonus500Image = null;
  public Image shotImage = null;
  public Image[] hazardFrames = new Image[4];
  /**
   * Seconds left on a timed level; `updateWorld` lowers it and `drawHud` shows it as mm:ss.
   */
  public long timeLeft;
  public int loadedImageCount = 0;
  public int fadeAlpha = 0;   // 0..255
  public int fadeTimer;
  public int loadPercent = 0;
  /**
   * Rebuilt for each level in `loadLevel`. Slots 1 to 4 decide whether the matching optional image
   * chunk is decoded or skipped.
   */
  public byte[] unlockFlags = new byte[6];
  public int dialogIndex = 0;
  public Image dialogImage = null;
  public String dialogLine = "";
  /**
   * Number of the running dialog. When it equals `dialogCount`, the level's last dialog is
   * running, and finishing it moves on to the next level.
   */
  public int dialogTarget = -1;
  public int textScroll = 0;
  public int scrollPos = 0;
  public int scrollStep = 0;
  /**
   * Built by `readDialogs` as pairs: an even slot holds the text gathered before a `//` line, and
   * the following odd slot holds that `//` line.
   */
  public Vector dialogLines = new Vector();
  /**
   * Starts at -1 and rises once per "// - DIALOG" marker, so it ends as the index of the last
   * dialog.
   */
  public int dialogCount = 0;
  public Vector entities = new Vector();
  public Hero luntik = null;
  public Vector platforms = new Vector();
  /**
   * Scratch reference reused by `spawnEntities` for each block it adds.
   */
  public Block tempPlatform = null;
  public Vector letters = new Vector();
  public Vector pickups = new Vector();
  public int worldScroll = 0;
  /**
   * The number the HUD shows. The state-2 tick raises it one per frame until it reaches `score`,
   * so gains count up visibly.
   */
  public int bestScore = 0;
  public int score = 0;
  public boolean timeUp = false;
  public boolean timed = false;
  public long timerStart = 0;
  public long lastSecondTime = 0;
  public int tileX = 0;
  public int tileY = 0;
  public int backgroundScroll = 0;
  public long animTimer = 0;
  /**
   * Indexed [layer][star][0 = x, 1 = y]. Layers 0, 1 and 2 fall 1, 2 and 3 px per frame in
   * `drawWorld` and wrap at 128.
   */
  public int[][][] stars = new int[3][20][2];
  public String minutesStr;
  public String secondsStr;
  public int framesDelay = 0;
  public int dialogScroll;
  public String nameInput = "";
  public int menuIndex = 0;
  /**
   * 0 draws the dialog portrait on the left, any other value on the right.
   */
  public int cursorSide = 0;
  public int cursorCol = 0;
  public int cursorRow = 0;
  /**
   * Set as a side effect of `drawNameEntry` to the last alphabet row; the name-entry tick uses it
   * to bound the cursor.
   */
  public int maxRow = 0;
  public int keyCol = 0;
  public int dialogImageWidth = 0;
  public int dialogImageHeight = 0;
  public Graphics currentGraphics;
  public String[] texts = new String[20];
  public int[] stageOffsets = new int[6];
  public int[] stageCounters = new int[6];
  public int[] stageTimers = new int[6];
  public int stageStep = 0;
  /**
   * Steps 0, 50, ..., 250 and then back to 0, a six-frame cycle. The exit hint shows while
   * `blinkFrame/100 <= 1`, which is four frames out of six.
   */
  public int blinkFrame = 0;
  public int scrollRow = 0;
  public int visibleRows = 0;
  public boolean canScrollDown;
  public boolean canScrollUp;
  /**
   * Highest level reached. It is mirrored into `data.settings[2]` and read back whenever the level
   * select opens.
   */
  public int maxLevel;
  public int lives;
  public byte[][] textRows;
  public int textMode = 0;
  /**
   * Particle state is kept in six parallel arrays of 100 slots; `particleAlive` decides which
   * slots `updateParticles` moves.
   */
  public int[] particleX = new int[100];
  public int[] particleY = new int[100];
  public int[] particleVX = new int[100];
  public int[] particleVY = new int[100];
  public boolean[] particleAlive = new boolean[100];
  public int[] particleLife = new int[100];
  public int randomDy = 10;
  public int randomDx = 5;
  /**
   * Each tick a particle moves by its velocity times `particleSpeed/particleDecay`, that is
   * 15/100. For example, a velocity of 20 moves it 3 px.
   */
  public int particleDecay = 100;
  public int particleSpeed = 15;

  public GameScreen(GameMIDlet midlet)
  {
    // `false` keeps key events delivered to `keyPressed`/`keyReleased`, which this class relies on
    // for all input.
    super(false);
    this.setFullScreenMode(true);
    screenGraphics= this.getGraphics();//get graphics object of the game
    this.midlet=midlet;
    random.setSeed(System.currentTimeMillis());
    data = new GameData();
    // Settings have to be loaded before the next line reads `settings[0]` to decide whether sound
    // is on.
    data.load();
    // Five slots, matching the five chunks `loadSounds` reads from the midi pak.
    sound = new MidiPlayer(5, data.settings[0]);
    try
    {
      font.load("font");
      loadStrings();
      // The insertion order is the menu order. Each label's id (0, 1, 2, 7, 4, 5) is what
      // `activateMenuItem` and the sound toggle in `run` switch on.
      menuItems.addElement(new Label(this, strings[2], 0));
      menuItems.addElement(new Label(this, strings[3], 1));
      menuItems.addElement(new Label(this, strings[4], 2));//sound
      menuItems.addElement(new Label(this, strings[21], 7));
      menuItems.addElement(new Label(this, strings[6], 4));
      menuItems.addElement(new Label(this, strings[7], 5));
      // 108 makes the first loop tick call `loadInterface`.
      setState(108);
    }
    catch (Exception error)
    {
      System.out.println("" + error);
      // State 109 draws nothing in `drawScreen`, so a failed start leaves a blank screen.
      setState(109);
    }
    // Registers through the MIDlet singleton rather than the `midlet` field.
    GameMIDlet.getInstance().setDisplayable(this);
  }
  private void paintFrame() {
    drawState(screenGraphics);
    flushGraphics();
  }
  public final void startThread()
  {
    // The loop keeps running only while this thread is still the one stored in `gameThread` and no
    // stop is requested.
    gameThread = new Thread(this);
    stopRequested = false;
    gameThread.start();//start the gameloop
  }
  private void stopThread()
  {
    stopRequested = true;
    // Clearing `gameThread` alone ends the loop, because the loop compares it with the running
    // thread.
    gameThread = null;
    setState(100);
  }
  private void loadSounds()
  {
    resources.open(midiPakPath, pakKey);
    // Chunk k goes into player slot k for k = 0..4, so the pak's chunk order fixes which sound is
    // which; the menu tune is slot 0 and the alarm is slot 1.
    sound.load(resources.readChunk(), 0);
    sound.load(resources.readChunk(), 1);
    sound.load(resources.readChunk(), 2);
    sound.load(resources.readChunk(), 3);
    sound.load(resources.readChunk(), 4);
    resources.close();
    sound.setVolume(50);
  }
  private void loadInterface()
  {
    loadedImageCount = 0;

    // The interface pak starts with the two logo chunks; `loadGameImages` later skips these same
    // two.
    resources.open(interfacePakPath, pakKey);
    logo0 = readNextImage();
    logo1 = readNextImage();
    resources.close();
    fadeAlpha = 0;
    // 112 starts the first logo fade, and `setState` resets `fadeTimer` to 0.
    setState(112);
  }
  private void loadGameImages()
  {
    try {
      logo0 = null;
      logo1 = null;
      // The logos are dropped and collection is requested before the bigger menu images are
      // decoded.
      System.gc();
      setState(117);
      resources.open(interfacePakPath, pakKey);
      // The pak is read sequentially, so the two logo chunks have to be passed over to reach the
      // background.
      skipEntries(2);// logo0, logo1
      // Each paint happens in state 117, so the loading screen shows the updated percentage
      // between reads.
      paintFrame();
      background = readNextImage();
      this.loadPercent = 35;
      paintFrame();
      arrowIcons = readNextImage();
      this.loadPercent = 40;
      paintFrame();
      backIcon = readNextImage();
      this.loadPercent = 50;
      paintFrame();
      numbersImage = readNextImage();
      this.loadPercent = 100;
      paintFrame();
      resources.close();

      loadSounds();
    }
    catch (Exception error)
    {
      System.out.println("catched " + error);
    }
    // Reached even after an exception, so a failed load still ends in the main menu.
    setState(1);
  }
  private void skipEntries(int count) {
    resources.skipChunks(count);
  }
  private Image readNextImage()
  {
    // Takes the next chunk in the open pak. Every call moves the read position, so callers must
    // read or skip chunks in exactly the pak's order.
    imageBytes = resources.readChunk();
    Image result = Image.createImage(imageBytes, 0, imageBytes.length);
    loadedImageCount++;
    imageBytes = null;
    return result;
  }

  private void setLoadProgress(int percent) {
    this.loadPercent = percent;
    // Paints right away from the loop thread, because the loop is busy loading and won't paint
    // until loading ends.
    this.paintFrame();
  }
  private void loadLevel()
  {
    // mark which optional images this level needs
    unlockFlags=new byte[6];
    // Levels 0 and any index not listed keep all flags at zero, so they skip every optional image.
    switch(levelIndex)
    {
      case 1:
        unlockFlags[4] = 1;//kuka
        break;
      case 2:
        unlockFlags[4] = 1;//kuka
        unlockFlags[1] = 1;//flyer
        break;
      case 3:
        unlockFlags[2] = 1;
        unlockFlags[4] = 1;//kuka
        break;
      case 4:
        unlockFlags[2] = 1;
        unlockFlags[1] = 1;//flyer
        break;
      case 5:
        unlockFlags[4] = 1;//kuka
        unlockFlags[1] = 1;//flyer
        break;
      case 6:
        unlockFlags[4] = 1;//kuka
        unlockFlags[3] = 1;//chaser
        break;
      case 7:
        unlockFlags[2] = 1;
        unlockFlags[1] = 1;//flyer
        unlockFlags[3] = 1;//chaser
        unlockFlags[4] = 1;//kuka
        break;
      default:
        break;
    }
    // A new vector is made here; `startLevel` has already emptied the other three lists.
    entities = new Vector();

    setState(117);
    resources.open(resPakPath, pakKey);

    // The first six chunks are ground, sky, hill, carrier, night and bush. Each branch consumes
    // exactly six: levels 0-2 read 1 and skip 5, levels 3-5 skip 1, read 3 and skip 2, levels
    // above 5 skip 4 and read 2. This keeps the hero frames at chunk 6.
    if(levelIndex>=0&&levelIndex<3)
    {
      setLoadProgress(0);
      groundTile = readNextImage();//ground
      resources.skipChunks(5);
      setLoadProgress(5);
      setLoadProgress(20);
      setLoadProgress(22);
      setLoadProgress(27);
      setLoadProgress(30);
    }

    // Images not read here keep whatever an earlier level loaded.
    if((levelIndex>2)&&(levelIndex<=5)){
      resources.skipChunks(1);
      skyTile = readNextImage();
      hillImage = readNextImage();
      carrierImage = readNextImage();
      resources.skipChunks(2);
    }
    if((levelIndex>5)){
      resources.skipChunks(4);
      nightImage = readNextImage();
      bushImage = readNextImage();
    }
    // Chunks 6 to 9, followed by the optional flyer (10), coin (11), chaser (12) and two kuka
    // frames (13, 14), which are read or skipped according to `unlockFlags`.
    luntikFrames[0] = readNextImage();
    luntikFrames[1] = readNextImage();
    luntikFrames[2] = readNextImage();
    luntikFrames[3] = readNextImage();
    setLoadProgress(35);
    setLoadProgress(40);
    setLoadProgress(42);
    setLoadProgress(50);
    if (this.unlockFlags[1] == 1) {
      flyerImage = readNextImage();
    } else {
      skipEntries(1);
    }
    setLoadProgress(60);
    if (this.unlockFlags[2] == 1) {
      coinFrames[0] = readNextImage();
    } else {
      skipEntries(1);
    }
    setLoadProgress(75);
    if (this.unlockFlags[3] == 1) {
      chaserImage = readNextImage();
    } else skipEntries(1);
    setLoadProgress(80);
    if (this.unlockFlags[4] == 1) {
      kukaFrames[0] = readNextImage();
      kukaFrames[1] = readNextImage();
    } else {
      skipEntries(2);
    }
    setLoadProgress(85);
    // Chunks 15 to 25 are always read, in this order.
    platformFrames[1] = readNextImage();
    platformFrames[2] = readNextImage();
    dialogItemImage = readNextImage();
    luntikPortrait = readNextImage();
    invincibleImage = readNextImage();
    timeBonusImage = readNextImage();
    bonus50Image = readNextImage();
    bonus100Image = readNextImage();
    bonus500Image = readNextImage();
    exitImage = readNextImage();
    shotImage = readNextImage();

    // Hazard frames are the last chunks in the pak and are read only from level 5 on.
    if(levelIndex>=5)
    {
      for (int i = 0; i < 4; i++)
      {
        hazardFrames[i] = readNextImage();
      }
    }

    //generate random stars
    for (int i = 0; i < 20; i++)
    {
      stars[0][i][0] = randomInt(128);
      stars[0][i][1] = randomInt(128);
      stars[1][i][0] = randomInt(128);
      stars[1][i][1] = randomInt(128);
      stars[2][i][0] = randomInt(128);
      stars[2][i][1] = randomInt(128);
    }
    try
    {
      // Each file row holds `levelWidth` bytes followed by CR and LF; for example, a 9×40 level is
      // 40 × 11 = 440 bytes.
      levelMap = new byte[levelWidth][levelHeight];
      String filePath = "/levels/" + levelIndex + ".lvl";
      // Loaded as an absolute class-path resource through `String.class`.
      DataInputStream levelStream = new DataInputStream(filePath.getClass().
          getResourceAsStream(filePath));

      for (int y = 0; y < levelHeight; y++) {
        for (int x = 0; x < levelWidth; x++) {
          byte room = levelStream.readByte();
          levelMap[x][y] = room;
        }
        levelStream.readByte();//CR
        levelStream.readByte();//LF
      }
      levelStream.close();
    }
    catch (Exception err)
    {
      // A short or missing file leaves the rest of `levelMap` zeroed, and loading goes on.
      System.out.println("LoadLevel: "+err);
    }
    resources.close();
    // Dialogs are read before spawning so the dialog data is in place before any object is
    // created.
    this.readDialogs();
    // Create level entities: platforms, enemies, items, etc.
    this.spawnEntities();
    setLoadProgress(90);
    setLoadProgress(100);
  }
  /**
   * Starts the dialog with the given number from the level script.
   * @param textID
   */
  public final void startDialog(int textID) {
    // Stale key flags are cleared so the press that opened the dialog doesn't also page or close
    // it.
    upPressed = false;
    downPressed = false;
    selectPressed = false;
    backPressed = false;
    sceneStart = now;
    dialogTarget = textID;
    setState(120);
    dialogScroll = 0;
    int dialogNumber = 0;
    // Each line starting with "// -" starts a new dialog. Dialog n begins two slots after the n-th
    // such marker. For example, with [0]"", [1]"// - DIALOG", [2]"", [3]"// LUNTIK", [4]"Hello",
    // dialog 0 starts at 3.
    for (int i = 0; i < this.dialogLines.size(); i++) {
      String line = (String) this.dialogLines.elementAt(i);
      if (line.startsWith("// -")) {
        if (textID == dialogNumber) {
          dialogIndex = i + 2;
          break;
        }
        dialogNumber++;
      }
    }
    // Step 0 shows the first page without moving.
    this.advanceDialog(0);

  }
  /**
   * Moves to another line of the dialog.
   * @param direction
   * @return true if the dialog goes on
   */
  private boolean advanceDialog(int direction) {
    textScroll = 0;
    // Pages are two slots apart: an odd speaker line and then its text. In the example list, index
    // 3 shows "Hello", and the next step reaches index 5. If that slot is another "// -" marker,
    // the dialog is over and the method returns false.
    dialogIndex = dialogIndex + 2 * direction;
    String indicatorLine = (String) this.dialogLines.elementAt(dialogIndex);
    if (indicatorLine.startsWith("// -")) {
      return false;
    }
    dialogLine = (String) this.dialogLines.elementAt( dialogIndex + 1);
    // Text is wrapped to 110 px; five rows fit in the dialog window.
    wrappedText = font.wrapEncode(dialogLine, 110);
    // length of the scroll bar step
    scrollStep = wrappedText.length - 5;
    scrollPos = 0;
    // Turns the hidden row count into a marker step in hundredths of a pixel. For example, 9
    // wrapped rows leave 4 hidden rows, and 5000/4 = 1250, so each scroll line moves the marker
    // 12.5 px.
    scrollStep = scrollStep > 0 ? 5000 / scrollStep : 0;
    // `dialogLine` ends up holding the speaker line; only "// LUNTIK" speakers swap the portrait,
    // and other speakers keep the previous image.
    dialogLine = (String) this.dialogLines.elementAt( dialogIndex);
    if (dialogLine.startsWith("// LUNTIK")) {
      dialogImage = this.luntikPortrait;
    }
    return true;
  }

  private void readDialogs() {
    // Starts at -1 so the first "// - DIALOG" marker makes it 0.
    this.dialogCount = -1;
    this.dialogLines.removeAllElements();
    String line;
    String fileName ="/levels/" + levelIndex + ".utf";

    DataInputStream dis = new DataInputStream(fileName.
                                                         getClass().
                                                         getResourceAsStream(
        fileName));
    try {
        String str = "";
        // Reads until `readUTF` throws at the end of the stream; that exception is the only way
        // out of the loop. Text after the last `//` line is dropped, because text is stored only
        // when the next `//` line arrives.
        while (true) {
            line = dis.readUTF();
            if (line.startsWith("// - DIALOG")) {
                this.dialogCount++;
            }
            // A `//` line first stores the text gathered so far and then the line itself. This
            // keeps text at even indexes and markers at odd ones, which `startDialog` and
            // `advanceDialog` depend on.
            if (line.startsWith("//")) {//comment
                this.dialogLines.addElement(str);
                this.dialogLines.addElement(line);
                str = "";
            } else {
                // Consecutive text lines join with '\n' into one dialog page.
                if(str.length()>0) str=str+'\n';
                str = str + line;
            }
        }
    }
    catch (Exception err) {
      System.out.println("Dialogs " + err);
      try {
        dis.close();
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * True when the points (x1,y1) and (x2,y2) are no farther apart on each
   * axis than the summed extents given for that axis.
   */
  public static boolean overlaps(int x1, int y1, int w1, int h1, int x2,
                                 int y2, int w2, int h2) {
             int dx = Math.abs(x1 - x2);
             int dy = Math.abs(y1 - y2);
             // Both tests are inclusive; for example, x1=10, x2=20 with w1+w2=10 still counts as
             // overlapping.
             if (dx <= (w1 + w2) && dy <= (h1 + h2)) return true;
             return false;
  }
  private void spawnEntities()
  {
    int x, y;
    Letter letter;
    for (y = 0; y < levelHeight; y++)
    {
      for (x = 0; x < levelWidth; x++)
      {
        // Cells are 14 px (12 plus 2). Sprites are placed at the cell's horizontal centre and
        // bottom edge, so cell (2,3) gives (35, 56).
        byte cell = levelMap[x][y];
        switch (cell) {
          // This byte value adds a block of type 6 and an effect placed at a fixed x of -27, with
          // its y taken from the row and `carrierImage`'s height.
          case -113:
            tempPlatform = new Block(x, y, 0, 0, 0, 6);
            platforms.addElement(tempPlatform);
            Effect effect = new Effect(-27,
                                       y * (12 + 2) + (carrierImage.getHeight() - 4), 1, this);
            pickups.addElement(effect);
            break;
          case '/': // Door
          case ' ': // Empty space
            break;
          case '#': // Flyer
            Flyer flyer = new Flyer(x * (12 + 2) + (12 + 2) / 2, y *
                                    (12 + 2) + (12 + 2), this);
            entities.addElement(flyer);
            break;
          case '$': // Coin
            Coin coin = new Coin(x * (12 + 2) + (12 + 2) / 2,
                                 y * (12 + 2) + (12 + 2),
                                 this);
            entities.addElement(coin);
            int l = scanLeft(x, y);
            int r = this.scanRight(x, y);
            // The horizontal scan limits are turned into cell centres. For example, '~' cells at
            // columns 1 and 7 around a coin give minX 21 and maxX 105.
            coin.minX = l * (12 + 2) + (12 + 2) / 2;
            coin.maxX = r * (12 + 2) + (12 + 2) / 2;
            break;
          case '&': // Chaser
            Chaser chaser = new Chaser(x * (12 + 2) + (12 + 2) / 2, y *
                                       (12 + 2) + (12 + 2), this);
            entities.addElement(chaser);
            break;
          case '+': // Hero (Luntik)
            this.luntik = new Hero(x * (12 + 2) + (12 + 2) / 2, y *
                                   (12 + 2) + (12 + 2), 0, this);
            luntik.isMain = 1;
            entities.addElement(luntik);
            break;
          case '-':
            tempPlatform = new Block(x, y, 0, 0, 0, 0);
            platforms.addElement(tempPlatform);
            break;
          case '1':
          case '2':
          case '3':
          case '4':
          case '5':
          case '6':
          case '7':
            letter = new Letter(x, y, cell - '0', this);
            letters.addElement(letter);
            // `continue` has the same effect as `break` here, because the switch is the last
            // statement of the inner loop.
            continue;
          case '=':
            tempPlatform = new Block(x, y, 0, 0, 0, 2);
            platforms.addElement(tempPlatform);
            break;
          case '@':
            int left = this.scanLeft(x, y);
            int right = this.scanRight(x, y);
            tempPlatform = new Block(x, y, left, right, 3, 1);
            platforms.addElement(tempPlatform);
            break;
          case '^': // Walker
            Walker walker = new Walker(x * (12 + 2) + (12 + 2) / 2, y *
                                       (12 + 2) + (12 + 2), this);
            entities.addElement(walker);
            // On level 1 the fourth entity cannot shoot
            if (this.levelIndex == 1 && this.entities.size() == 4)
            {
              walker.canShoot = false;
            }

            // Walker limits come from the vertical scans along its column. They are converted with
            // the same cell-centre formula as coins and stored in minY/maxY.
            int top = scanUp(x, y);
            int bottom = this.scanDown(x, y);
            walker.minY = top * (12 + 2) + (12 + 2) / 2;
            walker.maxY = bottom * (12 + 2) + (12 + 2) / 2;
            break;
          case '}':
            int top1 = this.scanUp(x, y);
            int bottom1 = this.scanDown(x, y);
            // Blocks of this kind move vertically between one row above the upper limit and the
            // lower limit.
            tempPlatform = new Block(x, y, top1 - 1, bottom1, 2, 3);
            platforms.addElement(tempPlatform);
            break;
          default:
            // Check for letters A-Z
            if (cell >= 'A' && cell < 'A' + 26)
            {
              letter = new Letter(x, y, 0, this);
              letter.dialogNumber = cell - 'A'; // dialog number (0-25)

              letters.addElement(letter);
            }
            break;
        }
      }
    }
    // Reorder so the hero (luntik) is the last entity
    entities.removeElement(luntik);
    entities.addElement(luntik);
  }

  // The scans stop at the first '~' cell or at the map edge.
  private int scanUp(int x, int y) {
    // The start cell counts, and the returned index includes the '~' cell itself. If no '~' is
    // found, the result is the map edge (row 0 here).
    int result = y;
    for (int i = y; i >= 0; i--) {
      result = i;
      if (this.levelMap[x][i] == '~') {
        break;
      }
    }
    return result;
  }

  private int scanDown(int x, int y) {
    int result = y;
    for (int i = y; i < this.levelMap[0].length; i++) {
      result = i;
      if (this.levelMap[x][i] == '~') {
        break;
      }
    }
    return result;
  }

  private int scanLeft(int x, int y) {
    int result = x;
    for (int i = x; i >= 0; i--) {
      result = i;
      if (this.levelMap[i][y] == '~') {
        break;
      }
    }
    return result;
  }

  private int scanRight(int x, int y) {
    int result = x;
    for (int i = x; i < this.levelMap.length; i++) {
      result = i;
      if (this.levelMap[i][y] == '~') {
        break;
      }
    }
    return result;
  }

  public final Block platformAt(int worldX, int worldY) {
    // Returns the first block, in list order, whose drawn rectangle contains the point (edges
    // included), or null when none does.
    for (int i = 0; i < this.platforms.size(); i++) {
      Block platform = (Block)this.platforms.
                                  elementAt(i);
      // A bumped type 2 block counts as gone once its deadline has passed, and is skipped by hit
      // tests.
      if (platform.type == 2 && platform.phase > 0) {
        if (platform.deadline < now)
        {
          continue;
        }
      }

      if (worldX >= platform.drawX && worldY >= platform.y &&
          worldX <= platform.drawX + platform.drawW && worldY <= platform.y + platform.drawH)
      {
        return platform;
      }
    }
    return null;
  }

  private void shiftEntities()
  {
    for(int i=0; i<this.platforms.size(); i++)
    {
      Block block=(Block)platforms.elementAt(i);
      if(block.phase != 0)
      {
        // Only blocks with a nonzero phase carry a running deadline. Adding the paused time keeps
        // them from expiring during a pause or dialog. `sceneStart` must be the time the pause
        // began, and each resume must run this only once.
        block.deadline+=(now-sceneStart);
      }
    }
    for(int i=0; i<this.entities.size(); i++)
    {
      Sprite sprite=(Sprite)entities.elementAt(i);
      sprite.startTime+=(now-sceneStart);
    }
    for(int i=0; i<this.letters.size(); i++)
    {
      Letter pickup=(Letter)letters.elementAt(i);
      pickup.expireAt+=(now-sceneStart);
    }
  }
  private void startLevel(int levelNum)
  {
    // Fixes the map size and pixel height before `loadLevel`, which sizes `levelMap` from these
    // values.
    levelWidth = levelSizes[levelNum * 2];
    levelHeight = levelSizes[levelNum * 2 + 1];
    levelPixelHeight = levelHeight * (12 + 2);
    won=false;
    timed = false;
    // Levels 3 and 4 get 240 seconds and level 5 gets 120; every other level is untimed.
    if(levelNum==5)
    {
      timed=true;
      timeLeft=120;
    }
    if(levelNum==3)
    {
      timed=true;
      timeLeft = 240;
    }
    if(levelNum==4)
    {
      timed=true;
      timeLeft = 240;
    }
    timeUp = false;
    this.alarmTime = -1;
    exiting=false;
    this.levelIndex=levelNum;
    // `spawnEntities` only appends, so the lists are emptied first; otherwise objects from the
    // last level would remain.
    entities.removeAllElements();
    platforms.removeAllElements();
    letters.removeAllElements();
    pickups.removeAllElements();
    loadLevel();
    if (this.levelIndex == 0)
    {
      updateCamera();
    }
    // Play starts in state 2 right after loading; the map was already parsed in `loadLevel`.
    setState(2);
    if (levelNum > maxLevel)
    {
      maxLevel = levelNum;
      // Written into the settings array here; it is stored on disk the next time `data.save` runs.
      data.settings[2]=(byte)maxLevel;
    }
    this.startFlag = -1;
    if (levelIndex == 0)
    {
      this.startFlag = 1;
    }
  }
  private Label getMenuItem(int index){return(Label)menuItems.elementAt(index);}

  public final void run()
  {
    // Static back-references are set before the first tick so sprites and blocks can reach the
    // game.
    Sprite.owner = this;
    Block.game = this;
    Thread cur=Thread.currentThread();
    while(cur==gameThread&&!stopRequested)
    {
      now = System.currentTimeMillis();
      // Ticks run at most once per `frameDelay`; an iteration that wakes early only does the
      // restart check and sleeps again.
      if(now>=nextFrameTime)
      {
        nextFrameTime = now + frameDelay;
        this.tickCount++;

        // The alarm fires only during play, and only if sound is enabled.
        if (state == 2 && this.alarmTime >= 0 && this.alarmTime < this.now)
        {
          this.alarmTime = -1;
          if (this.data.settings[0] != 0)
          {
            sound.play(1);
          }
        }
        switch (state) {
          case 1:
            // Menu movement is allowed only while `stageStep` is 0. The selection wraps at both
            // ends and each press is consumed.
            if (this.downPressed) {
              this.downPressed = false;
              if (stageStep == 0) {
                this.menuSelection++;
              }
              if (menuSelection == this.menuItems.size()) {
                this.menuSelection = 0;
              }
            }
            if (this.upPressed) {
              this.upPressed = false;
              if (stageStep == 0) {
                this.menuSelection--;
              }
              if (this.menuSelection < 0) {
                this.menuSelection = this.menuItems.size() - 1;
              }
            }
            if (this.firePressed) {
              // The sound item toggles `settings[0]` between 0 and 100, starts or stops the music,
              // and saves immediately. The other items go through `activateMenuItem`.
              if (this.getMenuItem(this.menuSelection).id == 2) {
                if (this.data.settings[0] == 0) {
                  this.data.settings[0] = 100;
                  this.sound.play(0);
                }
                else {
                  this.data.settings[0] = 0;
                  this.sound.stopAll();
                }
                this.data.save();
              }
              else {
                this.activateMenuItem();
              }
              this.firePressed = false;
            }
            break;

          case 2:
            // Direction is recomputed every frame from the held keys; if both are held, right wins
            // because it is tested last.
            luntik.dir = 0;
            if (!exiting) {
              if (this.luntik.state != 6) {
                if (this.leftPressed) {
                  luntik.dir = -1;
                }
                if (this.rightPressed) {
                  luntik.dir = 1;
                }
              }
              if (this.firePressed && this.showExitHint && !exiting)
              {
                exiting = true;
                this.firePressed = false;
                // Confirming the exit adds ten points per level index; for example, leaving level
                // 3 gives +30.
                score += levelIndex * 10;
                invincibleTimer = 0;
              }
              // `upPressed` is consumed, so holding the key gives only one jump.
              if (this.luntik.state != 4 && this.upPressed) {
                if(invincibleTimer>0)
                  this.luntik.jump(-13);
                else
                  this.luntik.jump(-8);
                this.upPressed = false;
              }

            }
            else {
              // Once exiting, FIRE opens the level's last dialog, which `run` later treats as
              // level completion.
              if (this.firePressed) {
                this.startDialog(this.dialogCount);
                this.firePressed = false;
              }
              if (this.luntik.state == 1) {
                this.luntik.jump(-5);

              }
            }

            this.updateWorld();
            this.updateParticles();

            if(this.score>this.bestScore) this.bestScore++;

            // Pause assigns `state` directly, so `setState`'s side effects (music, `scrollRow`)
            // don't run. `sceneStart` marks when the pause began, for `shiftEntities`.
            if (backPressed && state != 119)
            {
              sceneStart=now;
              state=119;
              this.backPressed = false;
            }
            if (this.startFlag == 1) {
              this.startFlag = -1;
            }
            break;
          case 103:
          case 104:
            // Up and down aren't consumed here, so holding a key scrolls one row per tick. The
            // `canScroll` flags come from the last `drawTextList`.
            if (this.upPressed && this.canScrollUp) {
              this.scrollRow--;
            }
            if (this.downPressed && this.canScrollDown) {
              this.scrollRow++;
              // Clamp scrollRow if scrolling down exceeds visible area
              if (this.scrollRow + this.visibleRows >
                  this.textRows.length + 1) {
                this.scrollRow = this.textRows.length - this.visibleRows - 1;
              }
            }
            if (this.backPressed || this.firePressed) {
              this.setState(1);
              this.backPressed = false;
              this.firePressed = false;
            }
            break;
          case 108:// loads the interface and the splash
            this.loadInterface();
            break;
          case 110:
            if (this.backPressed) {
              this.backPressed = false;
              this.setState(1);
              this.resetStage();
            }
            if (this.selectPressed || this.firePressed) {
              this.selectPressed = this.firePressed = false;
              // Levels above `maxLevel` are still locked and can't be started.
              if (this.menuIndex <= this.maxLevel) {
                this.startLevel(this.menuIndex);
              }
            }
            if (this.downPressed) {
              this.downPressed = false;
              this.menuIndex++;
            }
            if (this.upPressed) {
              this.upPressed = false;
              this.menuIndex--;
            }

            // Wrap around menu indices
            if (this.menuIndex == 8) {
              this.menuIndex = 0;
            }
            if (this.menuIndex == -1) {
              this.menuIndex = 7;
            }
            break;
          case 116:
            this.loadGameImages();
            break;
          case 118:
            paintFrame();
            break;
          case 119:
            if (this.backPressed) {
              // Resuming from pause first shifts the timers by the paused time.
              this.shiftEntities();
              state = 2;
              this.backPressed = false;
            }
            if (this.selectPressed)
            {
              this.selectPressed = false;
              setState(333);
            }
            break;
          case 120:
            // `dialogScroll` is a pixel offset that is 0 or negative. For example, 8 rows with a
            // 10 px line height allow values down to -30, three hidden rows.
            int prevScroll = dialogScroll;

            if (this.upPressed) {
              dialogScroll += font.lineHeight;
              if (dialogScroll >= 0)
                dialogScroll = 0;
              upPressed = false;
            }
            if (this.downPressed) {
              if (wrappedText.length > 5) {
                dialogScroll -= font.lineHeight;
                if (dialogScroll <= - (wrappedText.length - 5) * font.lineHeight)
                  dialogScroll = - (wrappedText.length - 5) * font.lineHeight;
              }
              downPressed = false;
            }
            // scrollPos follows dialogScroll one line per press and drives the scroll marker.
            if (prevScroll > dialogScroll)
              scrollPos++;
            if (prevScroll < dialogScroll)
              scrollPos--;

            // Back skips the rest of the dialog. After the last dialog it goes to the next level,
            // or to the end screen after level 7. Otherwise play resumes, and a time-out overrides
            // every case with state 121.
            if (this.backPressed) {
              this.backPressed = false;
              if (dialogTarget == dialogCount &&
                  levelIndex < 7) {
                this.startLevel(levelIndex + 1);
              }
              else if (dialogTarget == dialogCount &&
                       levelIndex == 7) {
                setState(121);
                this.won = true;
                System.out.println("hey");
              }
              else if (!this.timeUp) {
                setState(2);
                shiftEntities();
              }
              if (timeUp) {
                setState(121);
                System.out.println("hoy");
              }
            }

            if (this.selectPressed || this.firePressed) {
              // FIRE or select turns the page. The outcomes are the same as for back once the
              // dialog runs out, and resuming also arms the level-0 alarm.
              if (!advanceDialog(1))
              {
                if (dialogTarget == dialogCount &&
                    levelIndex < 7) {
                  this.startLevel(levelIndex + 1);
                }
                else if (dialogTarget == dialogCount &&
                         levelIndex == 7) {
                  setState(121);
                  this.won = true;
                }
                else {
                  setState(2);
                  shiftEntities();
                  this.armHintTimer();
                }
                if (timeUp) {
                  setState(121);
                }
              }
              this.dialogScroll = 0;
              this.selectPressed = false;
              this.firePressed = false;
            }
            break;
          case 121:
            if (this.selectPressed && !won) {
              // A score at least equal to the fifth table entry qualifies for name entry.
              if (score >= this.data.scores[4]) {
                setState(201);
              }
              else {
                setState(202);
              }
              this.selectPressed = false;
            }
            // After a win, the win text is wrapped to 114 px and shown in the scrollable state
            // 500.
            if(this.selectPressed&&won){
              setState(500);
              scrollRow = 0;
              textRows = font.wrapEncode(texts[3], 114);
              this.selectPressed = false;
            }
            break;
          case 201:
            int newCursorCol = this.cursorCol;
            int newCursorRow = this.cursorRow;

            if (this.upPressed) {
              newCursorRow--;
              this.upPressed = false;
            }
            if (this.downPressed) {
              newCursorRow++;
              this.downPressed = false;
            }
            if (this.leftPressed) {
              newCursorCol--;
              this.leftPressed = false;
            }
            if (this.rightPressed) {
              newCursorCol++;
              this.rightPressed = false;
            }

            // Keep the cursor within the letter grid
            if (newCursorCol >= 0 && newCursorCol < 8 &&
                newCursorRow >= 0 && newCursorRow <= this.maxRow) {
              this.cursorCol = newCursorCol;
              this.cursorRow = newCursorRow;
            }

            if (this.firePressed) {
              this.appendLetter();
              this.firePressed = false;
            }

            // Back deletes the last letter
            if (this.backPressed) {
              this.backPressed = false;
              if (this.nameInput.length() > 0) {
                this.nameInput = this.nameInput.substring(0,
                    this.nameInput.length() - 1);
              }
            }

            // Select saves the score and shows the score table
            if (this.selectPressed) {
              this.selectPressed = false;
              // The larger of the counted-up display value and the real score is stored.
              if (score > this.bestScore) {
                this.bestScore = score;
              }
              if (this.nameInput.length() == 0) {
                // An empty name is stored as one space.
                this.nameInput = " ";
              }
              this.data.addScore(this.bestScore, this.encodeName(this.nameInput));
              this.setState(202);
            }
            break;
          case 202:
            if (this.backPressed || this.firePressed) {
              this.backPressed = this.firePressed = false;
              this.resetStage();
              this.setState(1);
            }
            break;
          case 203:
            if (this.backPressed) {
              // Direct assignment returns to the menu without `setState`'s music restart or image
              // release.
              state = 1;
              this.backPressed = false;
            }
            if (this.selectPressed) {
              this.data.save();
              // Settings are saved before the loop stops and the MIDlet quits.
              this.stopThread();
              this.midlet.quit();
            }
            break;
          case 333:
            // This is the in-game exit prompt reached from pause: back resumes play, and select
            // drops to the menu.
            if (this.backPressed) {
              this.shiftEntities();
              state = 2;
              this.backPressed = false;
            }
            if (this.selectPressed)
            {
              setState(1);
              this.selectPressed = false;
            }
            break;
          case 500:
            if (this.upPressed && this.canScrollUp) {
              this.scrollRow--;
            }
            if (this.downPressed && this.canScrollDown) {
              this.scrollRow++;
              // Clamp scrollRow if scrolling down exceeds visible area
              if (this.scrollRow + this.visibleRows >
                  this.textRows.length + 1) {
                this.scrollRow = this.textRows.length - this.visibleRows - 1;
              }
            }
            if (this.backPressed || this.firePressed) {
              if (score >= this.data.scores[4]) {
                this.setState(201);
              }
              else {
                this.setState(202);
              }

              this.backPressed = false;
              this.firePressed = false;
            }
            break;
          default:
            break;
        }

        if (!stopRequested)
        {
          paintFrame();
        }
      }
      // Handled outside the tick so a request raised during a tick's updates takes effect before
      // the next frame.
      if (this.restartRequested) {
        this.restartRequested = false;

        if (levelIndex == 0) {
          startLevel(4);
        }
        else if (levelIndex == 4) {
          startLevel(6);
        }
        else {
          setState(1);
        }
      }
      now = System.currentTimeMillis();
      // Sleeps until the next tick, at least 1 ms. For example, a tick that took 20 ms sleeps
      // about 42 ms.
      sleepTime = nextFrameTime - now;
      if(sleepTime<1) sleepTime=1;
      try
      {
        Thread.sleep(sleepTime);
      }
      catch(Exception e)
      {
        System.out.println("Run timing"+e);
      }
    }
  }

  // After dialog 17 of level 0, play sound 1 three seconds later
  private void armHintTimer()
  {
    if (levelIndex == 0 && dialogTarget == 17)
    {
      alarmTime = now + 3000;
    }
  }

  public final void updateCamera()
  {
    // Centres the 128 px view on the hero and clamps it to the map. The horizontal position is
    // then fixed at 0, so only `cameraY` follows the hero. For example, a 40-row map is 560 px
    // tall, so `cameraY` is at most 432.
    cameraX = luntik.x - 128 / 2;
    cameraY = luntik.y - 128 / 2;
    if (cameraX < 0)
    {
      cameraX = 0;
    }
    if (cameraX > levelWidth * (12 + 2) - 128)
    {
      cameraX = levelWidth * (12 + 2) - 128;
    }
    cameraX=0;
    if (cameraY < 0)
    {
      cameraY = 0;
    }
    if (cameraY > levelHeight * (12+2) - 128)
    {
      cameraY = levelHeight * (12+2) - 128;
    }
  }
  private void updateWorld()
  {
    // Takes one second off once more than 1000 ms have passed; at zero, dialog 1 opens and
    // `timeUp` sends the game to the end screen when that dialog closes.
    if(now-lastSecondTime>1000 && timed)
    {
      lastSecondTime=now;
      timeLeft--;
      if(timeLeft==0)
      {
        timeUp=true;
        this.startDialog(1);
      }
    }
    blinkFrame += 50;
    if (blinkFrame / 100 == 3)
      blinkFrame = 0;
    // The camera before this frame's update, so `backgroundScroll` can be moved by the difference
    // afterwards.
    lastCameraY = cameraY;

    for (int i = 0; i < entities.size(); i++) {
      Sprite entity = (Sprite) entities.elementAt(i);
      // A finished object (a sprite's "dead", an effect's "dead", a letter's "taken") is
      // removed right here. The index steps back one so the element that slides into slot i is
      // still updated this frame.
      entity.update();
      if (entity.dead) {
        entities.removeElementAt(i);
        i--;
      }
    }
    // Effects use the same remove-and-step-back pattern as the sprite loop above.
    for (int i = 0; i < pickups.size(); i++) {
      Effect pickup = (Effect) pickups.elementAt(i);
      pickup.update();
      if (pickup.dead) {
        pickups.removeElementAt(i);
        i--;
      }
    }
    for (int i = 0; i < letters.size(); i++) {
      Letter pickup = (Letter) letters.elementAt(i);
      pickup.update();
      if (pickup.taken) {
        letters.removeElementAt(i);
        i--;
      }
    }
    // Cycles 0, 50, ..., 350 and then back to 0.
    framesDelay += 50;
    if (framesDelay == 400)
    {
      framesDelay = 0;
    }
    updateCamera();
    // backgroundScroll moves by the camera's vertical change and is wrapped into one tile height
    // while drawing.
    backgroundScroll -= cameraY-lastCameraY;
    for(int i=0; i<this.platforms.size(); i++) {
      Block platform=(Block)platforms.elementAt(i);
      // Blocks are updated after the camera, unlike the other lists, and nothing is removed from
      // this list here.
      platform.update();
    }
  }
  private void drawNumber(Graphics g, int value, int x, int y) {
    String str=""+value;
    // Right-aligned on `x`, drawn 2 px higher to line up with the HUD.
    font.drawString(str, x, y-2, Graphics.RIGHT | Graphics.TOP);
  }

  private void drawWorld(Graphics g) {
    // Runs once per second and only in play, so pauses and dialogs don't use up invincibility.
    if(animTimer<now&&state==2)
    {
      animTimer=now+1*1000;
      if(invincibleTimer>0)invincibleTimer--;
    }
    g.setClip(0, 0, 128, 128);

    if (levelIndex > 2 && levelIndex <= 5)
    {
      // Brings `backgroundScroll` into the range (-tileHeight, 0]. For example, with a 100 px
      // tile, 130 becomes 30 and then -70.
      while (backgroundScroll > 0) {
        backgroundScroll -= skyTile.getHeight();
      }

      while (backgroundScroll < -skyTile.getHeight()) {
        backgroundScroll += skyTile.getHeight();
      }

      // Half-speed parallax. For example, a map 1120 px tall with `cameraY` 600 and a 100 px tile
      // gives (520/2) % 100 = 60, and three copies are drawn at -40, 60 and 160.
      int offsetY = ( (levelHeight * (12 + 2) - cameraY) / 2) % skyTile.getHeight();
      g.setColor(0);

      g.fillRect(0, 0, 128, 128);

      for (int j = 0; j < 20; j++) {
        g.setColor(50, 50, 50);

        g.fillRect(stars[0][j][0], stars[0][j][1], 2, 2);

        stars[0][j][1]++;
        if (stars[0][j][1] > 128) {
          stars[0][j][1] -= 128;
        }
      }
      for (int j = 0; j < 20; j++) {
        g.setColor(130, 130, 130);

        g.fillRect(stars[1][j][0], stars[1][j][1], 2, 2);

        stars[1][j][1] += 2;
        if (stars[1][j][1] > 128) {
          stars[1][j][1] -= 128;
        }
      }
      for (int j = 0; j < 20; j++) {
        g.setColor(220, 220, 220);

        g.fillRect(stars[2][j][0], stars[2][j][1], 2, 2);

        stars[2][j][1] += 3;
        if (stars[2][j][1] > 128) {
          stars[2][j][1] -= 128;
        }
      }
      for (int j = 0; j < 3; j++) {
        // Three stacked copies cover the 128 px screen for any offset between 0 and one tile.
        g.drawImage(skyTile, 64, offsetY - skyTile.getHeight() + skyTile.getHeight() * j, 0);
      }
    }

    if (levelIndex <= 2)
    {
      while (backgroundScroll > 0) {
        backgroundScroll -= groundTile.getHeight();
      }

      while (backgroundScroll < -groundTile.getHeight()) {
        backgroundScroll += groundTile.getHeight();
      }

      int offsetY = ( (levelHeight * (12 + 2) - cameraY) / 2) % groundTile.getHeight();
      g.drawImage(groundTile, 0 - this.cameraX, offsetY, 0);
      g.drawImage(groundTile, 0 - this.cameraX, offsetY - groundTile.getHeight(), 0);
    }
    if (levelIndex > 5 && levelIndex <= 8)
    {
      g.drawImage(nightImage, 0, 0, 0);
    }
    tileX = cameraX / (12 + 2) - 1;
    tileY = cameraY / (12 + 2) - 1;
    for (int y = tileY + 10 + 2; y >= tileY; --y) {
      for (int x = tileX + 10 + 2; x >= tileX; --x) {
        if (x >= 0 && x < levelMap.length && y >= 0 && y < levelMap[0].length) {
          switch (levelMap[x][y]) {
            case '-':
              g.setClip(0, 0, 128, 128);
              break;
            default:
              break;
          }
        }
      }
    }

    g.setClip(0, 0, 128, 128);
    // Paint order is blocks, effects, letters and then sprites, so the hero, last in `entities`,
    // ends up on top, with the HUD above everything.
    for(int ii = 0; ii < platforms.size(); ii++) {
      Block platform=(Block)platforms.elementAt(ii);
      platform.paint(g);
    }
    for(int ii=0; ii<this.pickups.size(); ii++)
    {
      Effect pickup=(Effect)pickups.elementAt(ii);
      pickup.paint(g);
    }
    for(int ii=0; ii<this.letters.size(); ii++)
    {
      Letter pickup=(Letter)letters.elementAt(ii);
      pickup.paint(g);
    }
    for(int ii=0; ii<this.entities.size(); ii++)
    {
      Sprite entity=(Sprite)this.entities.elementAt(ii);
      entity.draw(g);
    }
    g.setClip(0, 0, 128, 128);
    drawHud(g);
    drawNumbersIcon(g);
  }

  private void drawHud(Graphics g)
  {
    if(invincibleTimer>0)g.drawImage(invincibleImage, 100, 25, 0);

    g.setColor((255 << 8) | (0 << 16) | (0 << 0));
    g.fillRect(48, 5, 32, 6);

    g.setColor((254 << 16) | (201 << 8) | (49 << 0));

    // The inner bar is 30 px at full health and scales with `shownHealth`; for example, 50 gives
    // 15 px.
    g.fillRect(49, 6, 30 * luntik.shownHealth / 100, 4);

    drawNumber(g, this.bestScore, 128-16, 5);

    if(timed)
    {
      // Zero-padded minutes and seconds; for example, 125 seconds shows as "02:05".
      minutesStr = "" + timeLeft / 60;
      if (minutesStr.length() == 1) {
        minutesStr = "0" + minutesStr;
      }
      secondsStr = "" + timeLeft % 60;
      if (secondsStr.length() == 1) {
        secondsStr = "0" + secondsStr;
      }
      font.drawString(""+minutesStr+":"+secondsStr, 5, 5, 0);
    }

    // The exit hint blinks with `blinkFrame` and is hidden during dialogs or after time has run
    // out.
    if (this.showExitHint && blinkFrame / 100 <= 1 && state != 120 && !this.timeUp)
    {
      font.drawString("Вот и выход!", 64, 93, Graphics.HCENTER | Graphics.TOP);
      font.drawString("Нажми ОГОНЬ!", 64, 108, Graphics.HCENTER | Graphics.TOP);
    }
    if(hintTimer>0)hintTimer--;
  }
  private void appendLetter()
  {
    // Names are capped at ten characters.
    if (nameInput.length() == 10)
    {
      return;
    }
    try
    {
      // The cursor cell maps to alphabet index `row*8+col`; an index past the end throws, and a
      // space is appended instead.
      nameInput = nameInput + strings[0].substring(cursorRow * 8 + cursorCol, cursorRow * 8 + cursorCol + 1);
    }
    catch (Exception e)
    {
      nameInput = nameInput + " ";
    }
  }
  private byte[] encodeName(String name)
  {
    byte result[] = new byte[name.length()];
    for (int i = 0; i < result.length; i++)
    {
      String ch = name.substring(i, i + 1);
      // Each character is stored as its index in the alphabet; a character not in it gives -1.
      result[i] = (byte)strings[0].indexOf(ch);
    }
    return result;
  }
  private String decodeName(byte[] data)
  {
    String result = "";
    for(int i=0; i<data.length; i++)
    {
      // Reverses `encodeName` by looking each stored index up in the same alphabet string.
      result = result+strings[0].substring(data[i], data[i]+1);
    }
    return result;
  }

  private void drawHighScores(Graphics g){
    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    g.setColor(0, 156, 255);
    g.drawRect(2, 2, 125 - 2, 125 - 2);
    // Five rows 14 px apart: names on the left, scores right-aligned.
    for(int i = 0; i<5; i++)
    {
      String entry = decodeName(data.names[i]);
      font.drawString(entry, 15, 26+i*14, 0);
      font.drawString(""+data.scores[i], 128-15, 26+i*14, Graphics.TOP | Graphics.RIGHT);
    }
    font.drawString(strings[21], 64, 6, Graphics.HCENTER | Graphics.TOP);
    drawNextButton(g);
  }
  private void drawLevelSelect(Graphics g){
    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    g.setColor(0, 156, 255);
    g.drawRect(2, 2, 125 - 2, 125 - 2);
    for(int i = 0; i<8; i++)
    {
      String entry = "---";
      // Levels above `maxLevel` show "---" in place of their name.
      if (i <= maxLevel) entry = strings[24 + i];
      font.drawString(
          entry, 64, 21+i*10,
          Graphics.HCENTER | Graphics.TOP);
    }
    g.setColor(0, 156, 255);
    // The highlight frame follows `menuIndex` in 10 px steps, and the start label only appears for
    // unlocked levels.
    g.drawRect(5, 20+10*menuIndex, 128-10, 11);
    font.drawString(strings[23], 64, 6, Graphics.HCENTER | Graphics.TOP);
    drawNextButton(g);
    if (menuIndex <= maxLevel)
      font.drawString(strings[2], 1, 128-font.lineHeight-3,
                      Graphics.TOP | Graphics.LEFT);
  }
  private void drawNameEntry(Graphics g){
    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    g.setColor(0, 156, 255);
    g.drawRect(2, 2, 125 - 2, 125 - 2);
    for(int i = 0; i<strings[0].length(); i++)
    {
      // Sets `maxRow` and `keyCol` as side effects. The name-entry tick relies on `maxRow`, so the
      // grid bound is correct only after this has drawn once.
      maxRow = i/8;
      keyCol = i - maxRow * 8;
      font.drawString(strings[0].substring(i, i+1), 20+keyCol*11, 26+maxRow*11, 0);
    }
    font.drawString(strings[20], 64, 6, Graphics.HCENTER | Graphics.TOP);
    font.drawString(nameInput, 64, 106, Graphics.HCENTER | Graphics.TOP);

    font.drawString(strings[1], 1, 128-font.lineHeight-3,
                    Graphics.TOP | Graphics.LEFT);
    font.drawString("<<", 128 - 1, 128-font.lineHeight-3,
                    Graphics.TOP | Graphics.RIGHT);
    g.setColor(0, 156, 255);
    g.drawRect(20+cursorCol*11-3, 26+cursorRow*11-3, 18-3, 18-3);
  }
  private void drawDialog(Graphics g){
    dialogImageWidth=this.dialogImage.getWidth();
    dialogImageHeight=this.dialogImage.getHeight();
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    g.setColor(0, 156, 255);
    g.drawRect(2, 2, 125 - 2, 125 - 2);
    // Text starts 15 px below the portrait, shifted by the negative `dialogScroll`.
    font.drawLines(wrappedText, 7, dialogImageHeight + 15, 50, dialogScroll, 20, true);

    if (scrollStep > 0)
    {
      g.setColor(0, 156, 255);
      g.drawLine(123, dialogImageHeight + 10, 123, dialogImageHeight + 8 + 5 *
                 font.lineHeight);
      // Marker position is `scrollPos*scrollStep/100` px below the top of the track.
      font.drawString("*", 122, 10 - 3 + dialogImageHeight + (scrollPos * scrollStep) / 100,
                      Graphics.VCENTER | Graphics.HCENTER);
    }

    g.setColor(15239683);
    if(cursorSide == 0)
    {
      // `textScroll` counts up to 5 after each page turn, so `textScroll&1` nudges the portrait 1
      // px on odd frames, a short bob.
      g.drawImage(this.dialogImage, 10, 10 + (textScroll&1), 0);
      g.drawRect(9, 9, this.dialogImage.getWidth()+1, this.dialogImage.getHeight()+1);
    }
    else
    {
      g.drawImage(this.dialogImage, 118, 10 + (textScroll&1), Graphics.TOP | Graphics.RIGHT);
      g.drawRect(119 - this.dialogImageWidth, 9, this.dialogImage.getWidth()+1, this.dialogImage.getHeight()+1);
    }
    if(textScroll<5) textScroll++;
    drawPrevButton(g);
    g.setClip(0, 0, 128, 128);
  }
  private void drawState(Graphics g) {
    currentGraphics = g;
    // The font draws into whichever Graphics is current, so this must come before any text is
    // drawn.
    BitmapFont.setGraphics(currentGraphics);
    switch(state)
    {
      case 2:
        drawWorld(g);
        break;
      case 119:
      case 120:
        drawWorld(g);
        g.setClip(0, 0, 128, 128);

        // In the shared branch, state 119 gets the pause box and soft-key labels, and 120 gets the
        // dialog window over the world.
        if(state!=120)
        {
          drawMenuFrame(g);

          font.drawString(strings[12], 64, 59,
                          Graphics.VCENTER | Graphics.HCENTER);

          font.drawString(strings[1], 128-1, 128-font.lineHeight-3, Graphics.RIGHT | Graphics.TOP);
          font.drawString(strings[7], 1, 128-font.lineHeight-3,
                          Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          this.drawDialog(g);
          drawBackButton(g);
        }
        break;
      case 121:
        drawMenuFrame(g);
        font.drawString(won? strings[19] : strings[18], 64, 59,
                        Graphics.VCENTER | Graphics.HCENTER);

        font.drawString(strings[1], 1, 128-font.lineHeight-3,
                        Graphics.TOP | Graphics.LEFT);
        break;
      case 203:
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);

        g.setColor(0, 156, 255);
        g.drawRect(5, 50, 117, 27);

        font.drawString("выход?", 64, 59,
                        Graphics.VCENTER | Graphics.HCENTER);

        font.drawString("нет", 127, 128-font.lineHeight-3, Graphics.RIGHT | Graphics.TOP);
        font.drawString("да", 1, 128-font.lineHeight-3,
                        Graphics.TOP | Graphics.LEFT);
        break;
      case 333:
        drawWorld(g);
        g.setClip(0, 0, 128, 128);

        // In this case `state` is 333, so this test always picks the exit prompt.
        if(state!=120)
        {
          drawMenuFrame(g);

          font.drawString("выход?", 64, 59,
                          Graphics.VCENTER | Graphics.HCENTER);

          font.drawString("нет", 128-1, 128-font.lineHeight-3, Graphics.RIGHT | Graphics.TOP);
          font.drawString("да", 1, 128-font.lineHeight-3,
                          Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          this.drawDialog(g);
          drawBackButton(g);
        }
        break;
      default:
        drawScreen(currentGraphics);
    }
  }

  private void drawMenuFrame(Graphics g) {
    // Redraws the world and then a 120×30 framed box centred on the screen for prompt text.
    drawWorld(g);
    g.setClip(0, 0, 128, 128);

    g.setColor(83, 27, 34);
    g.fillRect(4, 49, 120, 30);

    g.setColor(0, 156, 255);
    g.drawRect(5, 50, 117, 27);
  }

  private void loadStrings()
  {
    try
    {
      DataInputStream dis = BitmapFont.openStream(
          this.getClass().getResourceAsStream("res/menuStr.utf"));
      for (int i = 0; i < strings.length; i++) {
        strings[i] = dis.readUTF();
      }
      dis.close();

      // each text starts unset, so the leading "null" is cut off afterwards
      dis = BitmapFont.openStream(
          this.getClass().getResourceAsStream("res/rulesStr.utf"));
      // Rules have 8 lines, about 13 and the win text 6, each ended with '\n'.
      for(int i = 0; i<8; i++)
        this.texts[0] += dis.readUTF()+'\n';
      dis.close();
      texts[0]=texts[0].substring(4);

      dis = BitmapFont.openStream(
          this.getClass().getResourceAsStream("res/aboutStr.utf"));
      for(int i = 0; i<13; i++)
        texts[2] += dis.readUTF()+'\n';
      dis.close();
      texts[2]=texts[2].substring(4);

      dis = BitmapFont.openStream(
          this.getClass().getResourceAsStream("res/winStr.utf"));
      for(int i = 0; i<6; i++)
        texts[3] += dis.readUTF()+'\n';
      dis.close();
      texts[3]=texts[3].substring(4);
    }
    catch(Exception e)
    {
      // An exception ends loading at the failing string; earlier entries keep their values.
      System.out.println("hey2 "+e);
    }

  }

  private void releaseImages(){
    // New empty arrays drop the references to the level's frames so they can be collected in the
    // menu; `loadLevel` fills them again.
    luntikFrames = new Image[4];
    platformFrames = new Image[3];
    coinFrames = new Image[2];
    kukaFrames = new Image[2];
    System.gc();
  }

  private void resetStage()
  {
    this.stageStep = 0;
    // Offsets go from -90 to -140 in steps of 10, one per slot.
    this.stageOffsets[0] = -90;
    this.stageOffsets[1] = -100;
    this.stageOffsets[2] = -110;
    this.stageOffsets[3] = -120;
    this.stageOffsets[4] = -130;
    this.stageOffsets[5] = -140;
    this.stageCounters[0] = 0;
    this.stageCounters[1] = 0;
    this.stageCounters[2] = 0;
    this.stageCounters[3] = 0;
    this.stageCounters[4] = 0;
    this.stageCounters[5] = 0;
    this.stageTimers[0] = 0;
    this.stageTimers[1] = 0;
    this.stageTimers[2] = 0;
    this.stageTimers[3] = 0;
    this.stageTimers[4] = 0;
    this.stageTimers[5] = 0;
  }

  private void drawScreen(Graphics g)
  {
    g.setClip(0, 0, 128, 128);
    switch (state) {
      case 1: {
        g.setClip(0, 0, 128, 128);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        String text2 = "";
        Label label = (Label) menuItems.elementAt(this.menuSelection);

        if (label.id == 2) {
          switch (this.data.settings[0]) {
            case 0:
              text2 = this.strings[11];
              break;
            default:
              text2 = this.strings[10];
              break;
          }
        }
        // Only the current menu item is drawn; the sound item adds the on or off text chosen from
        // `settings[0]`.
        label.draw(g, 64, menuY, text2);
        // Both arrows come from one image. The upper 16×8 window shows the image's columns 0 to
        // 15; the lower one, with the image drawn 16 px further left, shows columns 16 to 31.
        g.setClip(56, menuY - 8, 16, 8);
        g.drawImage(arrowIcons, 56, menuY - 8, Graphics.TOP | Graphics.LEFT);

        g.setClip(56, menuY + 11, 16, 8);
        g.drawImage(arrowIcons, 40, menuY + 11, Graphics.TOP | Graphics.LEFT);
        break;
      }
      case 103:
        drawTextList(g, textRows);
        drawNextButton(g);
        break;
      case 104:
        drawTextList(g, textRows);
        drawNextButton(g);
        break;
      case 109:
        break;
      case 110:
        drawLevelSelect(g);
        break;
      case 112:
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(logo0, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        // `fadeTimer` rises 8 per frame. Alpha falls from 255 while it is below 256, snaps to 0
        // below 8, rises again from 556, and snaps to 255 from 245. It reaches 255 at `fadeTimer`
        // 808, about 101 frames, and then moves on to the second logo.
        fadeTimer += 8;

        if (fadeTimer >= 0 && fadeTimer < 256)
          fadeAlpha = 255 - fadeTimer;

        if (fadeTimer >= 556 && fadeTimer < 850)
          fadeAlpha = fadeTimer - 556;

        if (fadeAlpha < 8)
          fadeAlpha = 0;

        if (fadeAlpha >= 245)
          fadeAlpha = 255;

        if (fadeTimer >= 300 && fadeTimer < 850 && fadeAlpha >= 255) {
          setState(115);
        }
        break;
      case 115:
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(logo1, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        // Rises 8 per frame until it passes 265, then 1 per frame until 345, and then starts the
        // menu loading in state 116.
        if (fadeTimer >= 265) {
          fadeTimer++;
          if (fadeTimer >= 345)
            setState(116);
        }
        else
          fadeTimer += 8;

        if (fadeTimer >= 0 && fadeTimer < 256)
          fadeAlpha = 255 - fadeTimer;
        break;
      case 117: // loading screen
        g.setColor(0);
        g.setClip(0, 0, 128, 128);
        g.fillRect(0, 0, 128, 128);

        font.drawString(this.strings[17] + " " + loadPercent + "%", 64, 94, Graphics.HCENTER | Graphics.TOP);
        break;
      case 201:
        drawNameEntry(g);
        break;
      case 202:
        drawHighScores(g);
        break;
      case 500:
        drawTextList(g, textRows);
        drawPrevButton(g);
        break;
      default:
        break;
    }
  }

  private void drawNextButton(Graphics g) {
    // A 15×15 window at x 108, y 111. With the icon strip drawn at x 93, the window shows strip
    // columns 15 to 29; `drawPrevButton` draws at 78 and shows 30 to 44, and `drawBackButton`
    // shows 0 to 14.
    g.setClip(128 - 11 - 5 - 4, 128 - 3 - 13 - 1, 13 + 2, 13 + 2);
    g.drawImage(backIcon, 93, 128 - 3 - 13 - 1,
                Graphics.TOP | Graphics.LEFT);
  }

  private void drawPrevButton(Graphics g) {
    g.setClip(128 - 11 - 5 - 4, 128 - 3 - 13 - 1, 13 + 2, 13 + 2);
    g.drawImage(backIcon, 93 - 15, 128 - 3 - 13 - 1,
                Graphics.TOP | Graphics.LEFT);
  }

  private void drawBackButton(Graphics g) {
    g.setClip(1 + 9, 128 - 3 - 13 - 1, 13 + 2, 13 + 2);
    g.drawImage(backIcon, 10, 128 - 3 - 13 - 1, Graphics.TOP | Graphics.LEFT);
  }

  private void drawNumbersIcon(Graphics g) {
    if(state!=2){return;}
    g.setClip(0, 0, 128, 128);
    g.drawImage(numbersImage, 108, 111, Graphics.TOP | Graphics.LEFT);
  }

  void drawTextList(Graphics g, byte textRows[][])
  {
    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    g.setColor(0, 156, 255);
    g.drawRect(2, 2, 125 - 2, 125 - 2);
    // Rows that fit in the 80 px text area; for example, a 10 px line height gives 8.
    this.visibleRows = (80 / font.lineHeight);

    if(textMode==0)
    {
      font.drawLines(textRows, 7, 25, 80, -scrollRow*font.lineHeight, 68, true);
    }
    else
    {
      font.drawLines(textRows, 62, 25, 80, -scrollRow*font.lineHeight, 1, true);
    }
    // Both flags describe this painted frame and are read by the next tick's scroll handling.
    this.canScrollUp=false;
    if(this.scrollRow>0)this.canScrollUp=true;

    this.canScrollDown=false;
    if(this.scrollRow+this.visibleRows <
       textRows.length )this.canScrollDown=true;
    if(textRows.length > visibleRows)
    {
      // Marker step in hundredths of a pixel. For example, 20 rows with 8 visible give 10300/12 =
      // 858, so row 12 puts the marker at 5 + 102 = 107.
      scrollStep= (10300/ (textRows.length - visibleRows));
      scrollPos = scrollRow;
      g.setClip(0, 0, 128, 128);
      g.setColor(0, 156, 255);
      g.drawLine(128 - 7, 10, 128 - 7, 128 - 2 - 13);
      font.drawString("*", 128 - 8, 0 + 5 + (scrollPos * scrollStep) / 100,
                      Graphics.BASELINE | Graphics.HCENTER);
    }
  }

  public final void keyPressed(int keyCode)
  {
    // a key skips the splash screens
    if (state == 112 || state == 115)
    {
      // Any key skips from the first logo to the second, and from the second to loading. Movement
      // and FIRE flags are cleared so the skipping press does nothing else.
      setState(state == 112 ? 115 : 116);
      firePressed = false;
      upPressed = false;
      downPressed = false;
    }
    // keyCode -6 and '*' both set select; -7 and '#' both set back.
    if (keyCode == -6) {
      selectPressed = true;
    }
    if (keyCode == -7) {
      backPressed = true;
    }
    if (keyCode == Canvas.KEY_STAR) {
      selectPressed = true;
    }
    if (keyCode == Canvas.KEY_POUND) {
      backPressed = true;
    }
    // Keys 1 and 3 are diagonal jumps that set a direction and up together.
    if (keyCode == Canvas.KEY_NUM1) {
      leftPressed = true;
      upPressed = true;
    }
    if (keyCode == Canvas.KEY_NUM3) {
      rightPressed = true;
      upPressed = true;
    }
    if (getGameAction(keyCode) == Canvas.LEFT) {
      leftPressed = true;
    }
    if (getGameAction(keyCode) == Canvas.RIGHT) {
      rightPressed = true;
    }
    if (getGameAction(keyCode) == Canvas.UP) {
      upPressed = true;
    }
    if (getGameAction(keyCode) == Canvas.DOWN) {
      downPressed = true;
    }
    if (getGameAction(keyCode) == Canvas.FIRE) {
      firePressed = true;
      if (pressLocked) {
        firePressed = false;
        pressLocked = false;
      }
    }
  }

  /**
   * Select and back aren't cleared on release; they stay set until a state handler consumes them.
   */
  public final void keyReleased(int keyCode)
  {
    if (getGameAction(keyCode) == Canvas.LEFT) {
      leftPressed = false;
    }
    if (getGameAction(keyCode) == Canvas.RIGHT) {
      rightPressed = false;
    }
    if (getGameAction(keyCode) == Canvas.UP) {
      upPressed = false;
    }
    if (getGameAction(keyCode) == Canvas.DOWN) {
      downPressed = false;
    }
    if (getGameAction(keyCode) == Canvas.FIRE) {
      firePressed = false;
    }
    if (keyCode == Canvas.KEY_NUM1) {
      leftPressed = false;
      upPressed = false;
    }
    if (keyCode == Canvas.KEY_NUM3) {
      rightPressed = false;
      upPressed = false;
    }
  }

  private void activateMenuItem()
  {
    switch (getMenuItem(menuSelection).id)
    {
      // Starting a game resets both scores and opens the level select.
      case 0:
        bestScore = 0;
        score = 0;
        setState(110);
        return;
      case 1:
        setState(103);
        scrollRow = 0;
        textRows = font.wrapEncode(texts[0], 114);
        textMode = 0;
        return;
      case 4:
        setState(104);
        scrollRow = 0;
        textRows = font.wrapEncode(texts[2], 114);
        textMode = 1;
        return;
      case 5:
        // Direct assignment into the quit prompt; stale select and back flags are cleared so the
        // prompt doesn't answer itself.
        state = 203;
        selectPressed = false;
        backPressed = false;
        break;
      case 6:
        setState(2);
        return;
      case 7:
        setState(202);
        return;
      default:
        break;
    }
  }

  private void updateParticles()
  {
    int i = 0;

    for(i=0;i<100;i++)
    {
      // Every slot draws new random numbers, even slots that aren't alive. `randomInt(5)` gives 0
      // to 4, so x drift is -2 to 2 and y drift is -1 to 3.
      randomDx = randomInt(5) - 2;
      randomDy = randomInt(5) - 1;

      if(particleAlive[i])
      {
        particleX[i] = particleX[i] + ( (particleVX[i] * particleSpeed) /
                                       particleDecay);
        particleY[i] = particleY[i] + ( (particleVY[i] * particleSpeed) /
                                       particleDecay);

        particleVX[i] = particleVX[i] + randomDx;
        particleVY[i] = particleVY[i] + randomDy;

        particleLife[i]--;

        if(particleLife[i] <= 0)
        {
          particleAlive[i] = false;
        }
      }
    }
  }
  public static int randomInt(int maxValue)
  {
    // Takes the absolute remainder, giving 0 to maxValue-1; for example, `randomInt(128)` gives 0
    // to 127. A maxValue of 0 throws an ArithmeticException.
    return Math.abs(random.nextInt() % maxValue);
  }
  public final void setState(int newState)
  {
    // Every state change resets the text scroll.
    scrollRow = 0;
    // Menu music starts only if sound is on; play itself passes a slot that is already playing
    // or holds no player.
    if(newState==1
      &&data.settings[0]!=0
      )sound.play(0);
    // Menu music stops when play or the level select starts.
    if(newState==2||newState==110) sound.stop(0);
    state = newState;
    // The level select loads the saved highest level and puts the cursor at the first level.
    if(state==110){maxLevel=data.settings[2];menuIndex=0;}
    if (newState==1)
    {
      // Returning to the menu drops level frames, resets the stage values and cancels any pending
      // restart.
      releaseImages();
      resetStage();
      restartRequested = false;
    }
    // Both logo states restart their fade from 0.
    if(state==115||state==112)fadeTimer=0;
  }
  public final void hideNotify()
  {
    // If the canvas is hidden during play, the game drops to the menu, with the first item
    // selected.
    if(state==2)
    {
      setState(1);
      if(data.settings[0]!=0) sound.play(0);
      menuSelection=0;
    }
  }
}
