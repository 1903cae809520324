/*
 * Runs a side-view action game on a full-screen MIDP canvas. run loops forever: a tick when not
 * paused, then a repaint, then a 70 ms sleep. tick turns the key bits gathered by the key
 * callbacks into one tick's pressed and released sets, then acts on gameState: 0 waits on the
 * title for FIRE, 1 plays, and 8 or 22 play a clip and then restart or advance. In play, each zone
 * rectangle under the hero's foot sets static flags that Hero reads, gives a pickup or starts a
 * hero state, before Hero.update runs and the shots move. tick and paint are both synchronized on
 * the Game, so a frame never shows half a tick.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game screen: levels, the loop, keys and drawing
public final class Game extends Canvas implements Runnable {

  // ---------------------------------------------------------------------------
  // Zone kinds. A state kind is the hero state it starts; the others start at 30.
  // ---------------------------------------------------------------------------
  private static final int GROUND = 30;
  private static final int EDGE = 31;
  private static final int BAR = 32;
  private static final int NET = 33;
  private static final int COVER = 34;
  private static final int HAZARD = 35;
  // Pickups of weapon modes 1 to 3 are HAZARD + mode
  private static final int PICKUP1 = 36;
  private static final int PICKUP2 = 37;
  private static final int PICKUP3 = 38;

  // ---------------------------------------------------------------------------
  // Static data : zones per level  {kind, x, y, w, h}, tested against the hero's foot point
  // ---------------------------------------------------------------------------
  private static final short[][] LEVELS = new short[][]
  {
    {
      GROUND,   0, 100,  24, 24,   6,  24,  76,  20, 48,   8,  84,  76,  16, 48,
      NET,    124, 100,  20, 96,
      GROUND,   0, 196, 176, 24,   HAZARD, 112, 180, 12, 40,   PICKUP1, 88, 180, 12, 40,
      BAR,     56, 196,  20, 24,
      GROUND,   0, 276,  60, 24,   EDGE,  36, 276,  60, 24,   GROUND,  96, 276, 80, 24,
      GROUND,   0, 420, 176, 24,  15,  28, 396,  28, 48,  20,   0, 396,  20, 48,
      GROUND,  20, 364,  36, 24,  25,  56, 364,  60, 24,   GROUND, 116, 364, 60, 24,
      27,     156, 340,  20, 48
    },
    {
      GROUND,   0, 100,  60, 24,   COVER, 20,  76,  24, 48,   NET,  60, 100,  40, 48,
      GROUND,  40, 148, 136, 24,  15, 104, 128,  40, 44,   PICKUP2, 152, 132, 12, 40,
      NET,      0, 148,  40, 48,
      GROUND,   0, 196,  64, 24,   EDGE,  40, 196,  24, 24,   HAZARD, 64, 188, 72, 32,
      GROUND, 136, 180,  40, 24,  27, 160, 156,  16, 48
    },
    {
      GROUND,   0, 196,  40, 24,   GROUND, 60, 196, 116, 24,   COVER, 84, 172, 24, 48,
      PICKUP3, 136, 180, 12, 40,
      GROUND,   0, 120,  60, 24,  25,  60, 120,  60, 24,   GROUND, 120, 120, 56, 24,
      3,      148,  96,  28, 48
    },
    {
      GROUND,  12, 100, 164, 24,   HAZARD, 80,  84,  16, 40,
      26,     -12, 148,  30, 40,   HAZARD, -12, 148, 24, 40
    },
    {
      GROUND,   0, 140,  40, 24,   COVER, 12, 116,  24, 48,  25,  40, 140,  40, 24,
      GROUND,  80, 140,  96, 24,  28,  96, 116,  24, 48,
      GROUND,   0, 196,  20, 24,   GROUND, 40, 196, 136, 24
    }
  };

  // Hero start position (posX, posY) per level
  private static final short[] LEVEL_STARTS = new short[]
  {
    1, 45,   1, 45,   1, 141,   139, 45,   1, 85
  };

  // Zone colours by kind, 0 to PICKUP3
  private static final int[] ZONE_COLOURS = new int[]
  {
    0, 0, 0, 0xff0000, 0, 0, 0xff8800, 0, 0xffff00, 0,
    0, 0, 0, 0, 0, 0x00ffff, 0, 0, 0, 0,
    0xff00ff, 0, 0, 0, 0, 0xaa6600, 0x00ff00, 0xffffff, 0xffffff, 0,
    0x606060, 0xc0c0c0, 0xff8800, 0x4060ff, 0x00aa00, 0xff0000, 0xffff00, 0xffff00, 0xffff00
  };

  // Key bits for the number keys 0 to 9, then for the game actions UP (1) to FIRE (8)
  private static final int[] NUM_KEY_BITS = new int[] { 0, 128, 1, 2, 16384, 256, 32768, 0, 16, 0 };
  /**
   * Indexed by Canvas game action: UP 1 gives bit 1, LEFT 2 gives 64, RIGHT 5 gives 4, DOWN 6
   * gives 16 and FIRE 8 gives 256. NUM_KEY_BITS gives number keys 2, 5 and 8 the same bits as UP,
   * FIRE and DOWN.
   */
  private static final int[] ACTION_BITS = new int[] { 0, 1, 64, 0, 0, 4, 16, 0, 256 };

  // A few knockbacks of 7
  private static final int FULL_HEALTH = 21;

  // ---------------------------------------------------------------------------
  // Shared state read by Hero
  // ---------------------------------------------------------------------------
  public static int level;
  /**
   * The first five flags are cleared and set again on each play tick from the zones under the
   * foot, so each is true only on ticks the foot is inside a matching zone.
   */
  public static boolean nearNet, onGround, atEdge, atBar, atCover, commandoHidden, soundEnabled;
  /**
   * Set once by the constructor after full-screen mode is on.
   */
  public static int screenWidth, screenHeight, centerX, centerY;
  public static Image crosshairImage, keyIcons;

  // Pressed and released bits last one tick, held bits until release
  private static int keysPressed, keysHeld, keysReleased, pendingPressed, pendingReleased;
  private static final Random random = new Random();

  /**
   * Each pickup sets its mode's ammo to 10. crosshairX and crosshairY are offsets from the screen
   * centre, where paint draws the crosshair outside level 4.
   */
  public int ammoMode1, ammoMode2, ammoMode3, crosshairShots, crosshairX, crosshairY;
  /**
   * stateTicks and stateDelay are shared by the board countdown in play and by the wait after a
   * loss or win in tick. viewX, viewY is the level point that paint puts at the screen centre.
   */
  public int boardState, gameState, stateTicks, stateDelay, health, viewX, viewY;
  public boolean paused, heroHidden;
  // Only 64 and 65 are read: the board gun's dx, dy from the hero's right side
  public byte[] muzzleOffsets = new byte[66];

  Hero hero;
  MidiSoundManager sounds;
  /**
   * shots are in level coordinates and are drawn with the view offset. sniperShots are drawn after
   * the offset is undone, in screen coordinates.
   */
  Vector shots = new Vector();
  Vector sniperShots = new Vector();
  // Pickups used since the level started
  private boolean[] zoneUsed;

  public Game()
  {
    // Turned on before reading the size, so the width and height are the full-screen ones.
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    centerX = screenWidth / 2;
    centerY = screenHeight / 2;
    muzzleOffsets[64] = 2;
    muzzleOffsets[65] = 10;
    // If either image fails to load, the exception is swallowed and the field keeps its earlier
    // value.
    try
    {
      crosshairImage = Image.createImage("/crosshair.png");
      keyIcons = Image.createImage("/keys.png");
    }
    catch (Exception ex) { }
    sounds = new MidiSoundManager(this);
    // Clip 0 is the title clip; tick stops it when FIRE starts level 1. Nothing plays unless
    // soundEnabled is already set.
    playSound(0);
  }

  // ---------------------------------------------------------------------------
  // Helpers Hero calls
  // ---------------------------------------------------------------------------
  public static boolean isKeyPressed(int bit) { return (keysPressed & bit) != 0; }
  public static boolean isKeyHeld(int bit) { return (keysHeld & bit) != 0; }
  public static boolean isKeyReleased(int bit) { return (keysReleased & bit) != 0; }

  // lo to hi, both included
  public static int randomInt(int lo, int hi)
  {
    // Needs hi >= lo. For lo 2 and hi 4, nextInt(3) gives 0 to 2, so the result is 2 to 4.
    return lo + random.nextInt(hi - lo + 1);
  }

  /**
   * Reads the whole resource in 256-byte chunks. Any failure returns null, including a missing
   * resource, for which getResourceAsStream gives null.
   */
  public static byte[] loadResource(String path)
  {
    try
    {
      InputStream in = Game.class.getResourceAsStream(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[256];
      int n;
      while ((n = in.read(buffer)) > 0)
        out.write(buffer, 0, n);
      in.close();
      return out.toByteArray();
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  // Big-endian pairs
  public static short[] toShortArray(byte[] bytes)
  {
    short[] values = new short[bytes.length / 2];
    // The high byte keeps its sign and the low byte is masked to 0 to 255: bytes 0x01, 0xF4 give
    // 500, and 0xFF, 0xFE give -2. An odd last byte is dropped by the halved length.
    for (int i = 0; i < values.length; i++)
      values[i] = (short)((bytes[i * 2] << 8) | (bytes[i * 2 + 1] & 0xff));
    return values;
  }

  public void addShot(Shot shot) { shots.addElement(shot); }
  public void addCrosshairShot(Shot shot) { sniperShots.addElement(shot); }

  public void playSound(int n)
  {
    if (soundEnabled)
      sounds.playSound(n);
  }

  // ---------------------------------------------------------------------------
  // Keys
  // ---------------------------------------------------------------------------
  private int keyBits(int keyCode)
  {
    // Number keys are looked up by their offset from KEY_NUM0. Other keys go through the device's
    // game-action mapping, and actions past FIRE, such as GAME_A, give 0.
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
      return NUM_KEY_BITS[keyCode - KEY_NUM0];
    int action = getGameAction(keyCode);
    return action < ACTION_BITS.length ? ACTION_BITS[action] : 0;
  }

  protected void keyPressed(int keyCode)
  {
    int bits = keyBits(keyCode);
    // The pressed bit waits in pendingPressed until the next tick takes it, while the held bit is
    // set at once.
    pendingPressed |= bits;
    keysHeld |= bits;
  }

  protected void keyReleased(int keyCode)
  {
    int bits = keyBits(keyCode);
    pendingReleased |= bits;
    // A press and release between two ticks therefore leave both pressed and released set for that
    // tick, while held is already clear.
    keysHeld &= ~bits;
  }

  /**
   * GameMIDlet also calls this when the app is paused or destroyed. run keeps repainting while
   * paused, but no tick runs.
   */
  protected void hideNotify()
  {
    paused = true;
    sounds.stopAll();
  }

  protected void showNotify()
  {
    paused = false;
  }

  // ---------------------------------------------------------------------------
  // Loop
  // ---------------------------------------------------------------------------
  public void run()
  {
    for (;;)
    {
      // Paused ticks are skipped, so keys pressed in the meantime stay pending and count on the
      // first tick after resuming.
      if (!paused)
        tick();
      repaint();
      serviceRepaints();
      try
      {
        // The period is 70 ms plus the time of tick and paint, so the game runs at most about 14
        // ticks a second.
        Thread.sleep(70);
      }
      catch (InterruptedException ex) { }
    }
  }

  // Synchronized with paint, which may run on another thread
  synchronized void tick()
  {
    // Keys that came in since the last tick count for this one
    keysPressed = pendingPressed;
    // Each buffered press or release thus counts in exactly one tick.
    pendingPressed = 0;
    keysReleased = pendingReleased;
    pendingReleased = 0;
    switch (gameState)
    {
      case 0:
        // 256 is the FIRE bit, set by the FIRE action or by number key 5.
        if (isKeyPressed(256))
        {
          sounds.stopSound(0);
          startLevel(1);
        }
        break;
      case 1:
        play();
        break;
      default:
        // 8 lost or 22 won: the clip once, then after the delay the same or the next level
        if (stateTicks++ == 0)
          playSound(gameState == 8 ? 4 : 1);
        else if (stateTicks > stateDelay)
        {
          // stateTicks rises on every tick of this branch. The first tick plays the clip and makes
          // it 1. With stateDelay 48, the 49th tick, at 49, restarts the level after a loss, moves
          // on after a win below level 5, or returns to the title after level 5.
          if (gameState == 8)
            startLevel(level);
          else if (level < 5)
            startLevel(level + 1);
          else
            gameState = 0;
        }
        break;
    }
  }

  void startLevel(int n)
  {
    level = n;
    Hero.loadSprites();
    // n is 1-based, from 1 to 5: level 3 reads LEVEL_STARTS[4] and [5], the start 1, 141.
    hero = new Hero(LEVEL_STARTS[n * 2 - 2], LEVEL_STARTS[n * 2 - 1], 23, 55, 1, this);
    health = FULL_HEALTH;
    ammoMode1 = ammoMode2 = ammoMode3 = 0;
    shots.removeAllElements();
    sniperShots.removeAllElements();
    // One flag per five-short zone record, all false, so every pickup is back whenever a level
    // starts or restarts.
    zoneUsed = new boolean[LEVELS[n - 1].length / 5];
    viewX = centerX;
    viewY = centerY;
    stateTicks = 0;
    stateDelay = 48;
    boardState = 0;
    // Set last, so tick plays this level from the next tick on.
    gameState = 1;
  }

  private void enter(int state)
  {
    hero.state = (byte)state;
    // Resetting the frame and timer starts the new state's animation from its first frame.
    hero.frame = 0;
    hero.frameTimer = 0;
    // The sniper starts with 5 shots and the crosshair centred
    if (state == 3)
    {
      crosshairShots = 5;
      crosshairX = crosshairY = 0;
    }
  }

  private void play()
  {
    short[] zones = LEVELS[level - 1];
    // The foot point is the middle of the hero's bottom edge; zones are tested against this point
    // alone.
    int footX = hero.posX + hero.width / 2;
    int footY = hero.posY + hero.height;
    // The state kind of the zone under the foot, if any
    int zoneState = 0;
    nearNet = onGround = atEdge = atBar = atCover = false;
    for (int i = 0; i < zones.length; i += 5)
    {
      int kind = zones[i];
      // Zones are half-open: GROUND 0, 196, 176, 24 holds a foot with x from 0 to 175 and y from
      // 196 to 219. Used pickups are skipped, and overlapping zones all apply in list order.
      if (zoneUsed[i / 5] || footX < zones[i + 1] || footY < zones[i + 2]
          || footX >= zones[i + 1] + zones[i + 3] || footY >= zones[i + 2] + zones[i + 4])
        continue;
      switch (kind)
      {
        case GROUND: onGround = true; break;
        case EDGE: atEdge = true; break;
        case BAR: atBar = true; break;
        case NET: nearNet = true; break;
        case COVER: atCover = true; break;
        // A running knockback is left to end on its own
        case HAZARD: hero.isKnockedBack = true; break;
        case PICKUP1:
        case PICKUP2:
        case PICKUP3:
          // PICKUP1 is 36 and HAZARD is 35, so picking it up gives mode 1.
          hero.mode = (byte)(kind - HAZARD);
          if (kind == PICKUP1)
            ammoMode1 = 10;
          else if (kind == PICKUP2)
            ammoMode2 = 10;
          else
            ammoMode3 = 10;
          // Once marked used, the pickup is neither tested nor drawn again until startLevel.
          zoneUsed[i / 5] = true;
          playSound(2);
          break;
        default:
          // Kept for the checks on states 25 and 26 below; if several state zones hold the foot,
          // the last one listed wins. For the kinds in LEVELS, none is 7, 0, 1 or 4, so a hero
          // already in the zone's state is not entered again and its animation does not restart
          // each tick.
          zoneState = kind;
          // The bar is let go only while hang-walking
          if (kind == 8 ? hero.state == 7 : hero.state == 0 || hero.state == 1 || hero.state == 4)
            enter(kind);
          break;
      }
    }
    // Runs after the zone pass, so Hero sees this tick's flags.
    hero.update();

    // States 10 and 29 are left out so the dying state is entered once rather than restarted each
    // tick. A hero on the board (26) goes to 29; any other goes to 10.
    if (health <= 0 && hero.state != 10 && hero.state != 29)
      enter(hero.state == 26 ? 29 : 10);
    switch (hero.state)
    {
      case 3:
        // The switch reads the state only once, so a 27 set here ends the level on the next tick:
        // the fifth sniper shot, then one more tick, gives gameState 22.
        if (crosshairShots <= 0)
          hero.state = 27;
        break;
      case 5:
        // State 5 ends as soon as a GROUND zone holds the foot.
        if (onGround)
          hero.state = 0;
        break;
      case 25:
        // The beam state ends on the first tick the foot is outside every kind 25 zone.
        if (zoneState != 25)
          hero.state = 0;
        break;
      case 26:
        // Off the board the hero stops and can fire; after the delay he becomes the crosshair
        if (zoneState == 26)
          break;
        // The first tick off the board sets boardState 2 and zeroes stateTicks. Later ticks count
        // up, and the tick that reaches 49 (past stateDelay 48) calls enter(3).
        if (boardState != 2)
        {
          boardState = 2;
          stateTicks = 0;
        }
        else if (++stateTicks > stateDelay)
          enter(3);
        break;
      case 27:
        // Shares stateTicks and stateDelay with tick's wait, which plays the win clip and then
        // advances.
        gameState = 22;
        stateTicks = 0;
        stateDelay = 48;
        break;
    }
    // Shots made during hero.update already move on the tick they are made.
    updateShots(shots);
    updateShots(sniperShots);
  }

  private static void updateShots(Vector list)
  {
    // Runs backwards so that removing an element does not skip the one after it.
    for (int i = list.size() - 1; i >= 0; i--)
      if (!((Shot)list.elementAt(i)).update())
        list.removeElementAt(i);
  }

  private static void drawShots(Graphics g, Vector list)
  {
    for (int i = 0; i < list.size(); i++)
      ((Shot)list.elementAt(i)).draw(g);
  }

  // ---------------------------------------------------------------------------
  // Drawing
  // ---------------------------------------------------------------------------
  protected synchronized void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0xffffff);
    if (gameState == 0)
    {
      g.drawString("PRESS FIRE", centerX, centerY, Graphics.HCENTER | Graphics.BASELINE);
      return;
    }
    // Moves the level point viewX, viewY to the screen centre. startLevel sets the view to the
    // centre itself, which gives dx and dy of 0.
    int dx = centerX - viewX;
    int dy = centerY - viewY;
    g.translate(dx, dy);
    short[] zones = LEVELS[level - 1];
    for (int i = 0; i < zones.length; i += 5)
    {
      if (zoneUsed[i / 5])
        continue;
      // The kind indexes ZONE_COLOURS, which has entries for 0 up to PICKUP3, 38.
      g.setColor(ZONE_COLOURS[zones[i]]);
      // Ground is filled and other zones are outlined. The outline's width and height are one less
      // because drawRect covers one pixel more than its size.
      if (zones[i] == GROUND)
        g.fillRect(zones[i + 1], zones[i + 2], zones[i + 3], zones[i + 4]);
      else
        g.drawRect(zones[i + 1], zones[i + 2], zones[i + 3] - 1, zones[i + 4] - 1);
    }
    g.setColor(0xffffff);
    drawShots(g, shots);
    hero.draw(g);
    // Undone before the sniper shots, crosshair and HUD, which use screen coordinates.
    g.translate(-dx, -dy);
    g.setColor(0xff0000);
    drawShots(g, sniperShots);
    String hud = "L" + level + " HP " + health;
    if (hero.mode != 0)
      hud += " AMMO " + (hero.mode == 1 ? ammoMode1 : hero.mode == 2 ? ammoMode2 : ammoMode3);
    if (hero.state == 3)
    {
      hud += " SHOTS " + crosshairShots;
      // On level 4 the crosshair follows the hero's own position, mapped onto the screen with dx
      // and dy. Elsewhere it sits at the centre plus crosshairX, crosshairY.
      if (level == 4)
        g.drawImage(crosshairImage, hero.posX + dx, hero.posY + dy, Graphics.HCENTER | Graphics.VCENTER);
      else
        g.drawImage(crosshairImage, centerX + crosshairX, centerY + crosshairY, Graphics.HCENTER | Graphics.VCENTER);
    }
    g.setColor(0xffffff);
    g.drawString(hud, 2, 0, Graphics.TOP | Graphics.LEFT);
    if (gameState == 8)
      g.drawString("YOU DIED", centerX, centerY, Graphics.HCENTER | Graphics.BASELINE);
    else if (gameState == 22)
      g.drawString(level < 5 ? "LEVEL CLEAR" : "YOU WIN", centerX, centerY, Graphics.HCENTER | Graphics.BASELINE);
  }
}
