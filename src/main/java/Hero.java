/*
 * Simulates and draws the player character. update() first runs updateState(), which turns key
 * input and Game's shared static flags (ground, edge, bar, net, cover) into changes of the state
 * byte. A second switch on state then picks the sheet and animation set, steps frame, moves the
 * position, and may pass shots, health or game-state changes to the Game instance. update() ends
 * by deriving spriteIndex, which draw() uses to read frameRects and the facing's offset table.
 * loadSprites() must fill the static sprites for the current level before drawing, and most
 * methods catch every exception, so a missing image or bad index ends that call quietly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Player character
public final class Hero {

  /**
   * Game instance that receives new shots and sounds and holds the ammo counters, crosshair
   * position, camera view, health and game-state values this class reads and writes.
   */
  private Game world;

  // World position
  public int posX;
  /**
   * posY is also the aim point's vertical position in state 3 on level 4, where key 1 cannot raise
   * it above 96, and update() copies it into world.viewY on most levels and states.
   */
  public int posY;

  // Hitbox / collision
  public int width;
  /**
   * height is read only in state 29, to detect the bottom edge reaching the screen height; width
   * sizes the grenade blast shot, centres the key prompt icon and places the muzzle in state 26.
   */
  public int height;

  // Current facing direction  (1 = right, -1 = left)
  public byte facing = 1;

  // Tick counter used to pace animation frames
  public int frameTimer = 0;

  // Animation frame within the current sequence
  public byte frame = 0;

  // Frame counter for the commando animation (state 28)
  public byte swayCounter = -1;

  // Firing animation variant
  public byte subState = 1;

  // Index to the correct sprite row in the atlas
  public byte spriteIndex;

  // Horizontal movement speed this frame
  public byte moveStep = 0;

  // Vertical movement speed
  public byte speedY = 4;

  // Shot type passed to new shots
  public byte shotType = 0;

  // Shot X/Y velocities
  public byte shotVelX;
  /**
   * Vertical shot speed passed to the shots of states 2 and 26; within this class it is only
   * written, as 0, by the crouch state.
   */
  public byte shotVelY;

  // Shot speed
  public byte speed = 25;

  // Animation index into animStart
  public byte animIndex = 0;

  // -----------------------------------------------------------------------
  // Miscellaneous flags
  // -----------------------------------------------------------------------
  private byte stepCounter = 0;
  /**
   * Set from outside to start a knockback; update() applies the damage and clears the flag, and
   * draw() blinks the hero in the meantime.
   */
  public boolean isKnockedBack = false;
  /**
   * Weapon mode 0 to 3: mode 0 fires without limit, and modes 1, 2 and 3 check and spend
   * world.ammoMode1, ammoMode2 and ammoMode3. When a run stops, mode 0 resumes idle at frame 0 and
   * the other modes at frame 1.
   */
  public byte mode = 0;
  /**
   * Sprite.TRANS_NONE when facing right, Sprite.TRANS_MIRROR when facing left.
   */
  private byte flipFlag;
  /**
   * Its meaning depends on the state: ticks spent near a net on level 2 before the reversed climb,
   * ticks since the last correct answer in the key prompt, and in state 28 the fixed 20-tick delay
   * before the second commando figure appears.
   */
  private byte stateTimer;        // general-purpose timer
  /**
   * Sway added each tick to the crosshair, or to posY on level 4, while aiming; it changes by one
   * unit per five ticks and stays within -2 to 2 if it starts in that range.
   */
  private byte swayStep = 0;
  /**
   * Prompt chosen for state 25, 1 to 4. It selects both the accepted key and the icon drawn above
   * the hero, and rollAction() compares against it to avoid a repeat.
   */
  private byte randomRoll;

  /**
   * While false, swayStep climbs toward 2; while true, it falls toward -2; the flag flips once the
   * limit is reached. On level 4, state 27 reuses it to choose whether the hero leaves to the
   * right (false) or the left (true).
   */
  public boolean swayPositive = false;
  public boolean isGrounded;

  // High-level state machine value
  public byte state = 0;

  // Index of the sprite sheet to draw from
  public byte sheetIndex;
  /**
   * 19 slots indexed by sheetIndex. Slots 17 and 18 are drawn in state 28.
   */
  public static Image[] sprites;
  // ---------------------------------------------------------------------------
  // Static data : animation frame rectangles  [x, y, w, h] per frame
  // ---------------------------------------------------------------------------
  public static short[] frameRects = new short[]
  {
    0,  0,  23, 55,   23,  0,  23, 55,
    0,  0,  41, 54,   41,  0,  41, 54,
   82,  0,  41, 54,  123,  0,  41, 54,
  164,  0,  41, 54,  205,  0,  41, 54,
  246,  0,  41, 54,    0, 0,  43, 54,
   43,  0,  43, 54,   86, 0,  43, 54,
    0,  0,  18, 79,   18, 0,  18, 79,
   36,  0,  18, 79,   54, 0,  18, 79,
   72,  0,  18, 79,   90, 0,  18, 79,
    0,  0,  45, 73,   45, 0,  45, 73,
   90,  0,  45, 73,    0, 0,  53, 46,
   53,  0,  53, 46,  106, 0,  53, 46,
  159,  0,  53, 46,  212, 0,  53, 46,
  265,  0,  53, 46,  318, 0,  53, 46,
  371,  0,  53, 46,    0, 0,  35, 55,
   35,  0,  35, 55,   70, 0,  35, 55,
  105,  0,  35, 55,  140, 0,  35, 55,
  175,  0,  35, 55,  210, 0,  35, 55,
  245,  0,  35, 55,    0, 0,  34, 62,
    0,  0,  34, 62,   34, 0,  34, 62,
   68,  0,  34, 62,  102, 0,  34, 62,
  136,  0,  34, 62,  170, 0,  34, 62,
    0,  0,   0,  0,    0, 0,  28, 41,
   28,  0,  28, 41,   56, 0,  28, 41,
   84,  0,  28, 41,  112, 0,  28, 41,
    0,  0,  54, 45,   54, 0,  54, 45,
  108,  0,  54, 45,  162, 0,  54, 45,
    0,  0,  56, 49,   56, 0,  56, 49,
  112,  0,  56, 49,  168, 0,  56, 49,
  224,  0,  56, 49,    0, 0,  61, 45,
   61,  0,  61, 45,  122, 0,  61, 45,
  183,  0,  61, 45,  244, 0,  61, 45,
    0,  0,  26, 53,   26, 0,  26, 53,
    0,  0,  21, 70,
   21,  0,  21, 70,   42, 0,  21, 70,
   63,  0,  21, 70,    0, 0,  37, 84,
   37,  0,  37, 84,   74, 0,  37, 84,
  111,  0,  37, 84,  148, 0,  37, 84,
    0,  0,  24, 62,   24, 0,  24, 62,
   48,  0,  24, 62,   72, 0,  24, 62,
    0,  0,  27, 54,   27, 0,  27, 54,
   54,  0,  27, 54,   81, 0,  27, 54,
  108,  0,  27, 54,  135, 0,  27, 54,
    0,  0,  35, 55,   35, 0,  35, 55,
   70,  0,  35, 55,  105, 0,  35, 55,
  140,  0,  35, 55,  175, 0,  35, 55,
  210,  0,  35, 55,  245, 0,  35, 55,
  245,  0,  35, 55,  135, 0,  45, 73
  };

  // ---------------------------------------------------------------------------
  // Static data : animation-set index tables
  // ---------------------------------------------------------------------------
  private static byte[] animStart =
  {
    0,  2,  9, 12, 18, 21, 29, 37, 45, 50,
   54, 59, 64, 66, 70, 75, 79, 85, 94
  };

  // ---------------------------------------------------------------------------
  // Static data : draw offsets when facing RIGHT  [dx, dy] pairs
  // ---------------------------------------------------------------------------
  private static byte[] offsetsRightTable= new byte[] 
  {
    0, 0, 0, 0, -6, 1, -6, 1, -6, 1, -6, 1, -6, 1, -6, 1,
    -6, 1, 0, 1, 0, 1, 0, 1, 20, -24, 20, -32, 20, -32,
    20, -40, 20, -40, 20, -48, 24, -24, 24, -24, 24, -24,
    0, -27, 0, -27, 0, -27, 0, -27, 0, -27, 0, -27, 0, -27,
    0, -27, 8, -2, 10, -4, 10, -2, 16, 3, 12, 6, 8, 0,
    -2, 0, 11, 0, 14, 14, 27, 33, 36, 48, 38, 72, 38, 72,
    38, 72, 38, 72, 43, 80, 0, 14, 0, 14, 0, 14, 0, 14,
    0, 14, -26, 17, -26, 17, -26, 17, -26, 17, -16, 6, -16, 6,
    -16, 6, -16, 6, -16, 6, -20, 10, -20, 10, -20, 10, -20, 10,
    -20, 10, -4, 2, -4, 2, 18, -32, 18, -32, 18, -32, 18, -32,
    19, -55, 19, -55, 19, -55, 19, -55, 19, -55, -1, -7, -1, -7,
    -1, -7, -1, -7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 23, -12, 23, -9, 10, -4, 16, 3, 12, 6,
    8, 0, -2, 0, 9, 0, 1, -1, 24, -24
  };

  // ---------------------------------------------------------------------------
  // Static data : draw offsets when facing LEFT  [dx, dy] pairs
  // ---------------------------------------------------------------------------
  private static byte[] offsetsLeftTable = new byte[]
  {
    -5, 0, -5, 0, -17, 1, -17, 1, -17, 1, -17, 1, -17, 1, -17, 1,
    -17, 1, -25, 1, -25, 1, -25, 1, 0, -24, 0, -32, 0, -32,
    0, -40, 0, -40, 0, -48, 16, -24, 16, -24, 16, -24,
    0, -27, 0, -27, 0, -27, 0, -27, 0, -27, 0, -27, 0, -27,
    0, -27, 8, -2, 10, -4, 10, -2, 16, 3, 12, 6, 8, 0,
    -2, 0, 11, 0, -23, 14, -42, 33, -47, 48, -52, 72, -52, 72,
    -52, 72, -52, 72, -48, 80, -9, 14, -9, 14, -9, 14, -9, 14,
    -9, 14, -10, 17, -10, 17, -10, 17, -10, 17, -23, 6, -23, 6,
    -23, 6, -23, 6, -23, 6, -19, 10, -19, 10, -19, 10, -19, 10,
    -19, 10, -2, 2, -2, 2, 23, -32, 23, -32, 23, -32, 23, -32,
    -38, -55, -38, -55, -38, -55, -38, -55, -38, -55, -6, -7, -6, -7,
    -6, -7, -6, -7, -5, 0, -5, 0, -5, 0, -5, 0, -5, 0,
    -5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 24, -24
  };

  // ---------------------------------------------------------------------------
  // Static data : commando animation frame sequences
  // ---------------------------------------------------------------------------
  public static byte[] swayFrames = new byte[]
  {
    0, 1, 2, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7,
    8, 8, 8, 9, 9, 9, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7,
    10, 10, 10, 10, 11, 11, 11, 11, 12, 12, 12, 12, 13, 13, 13, 13,
    14, 14, 14, 14, 15, 15, 15, 15, 10, 10, 10, 10, 11, 11, 11, 11,
    12, 12, 12, 12, 13, 13, 13, 13, 14, 14, 14, 14, 15, 15, 15
  };

  /**
   * Maps frame to a rectangle of the second commando figure. It has exactly 38 entries, so frame
   * 37, where state 28 stops, stays in range. swayFrames does the same for swayCounter, which
   * stops at 43.
   */
  public static byte[] frameMap = new byte[]
  {
    0, 1, 2, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7,
    8, 8, 8, 9, 9, 9, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7,
    10, 11, 12, 13, 14, 15
  };

  // ---------------------------------------------------------------------------
  // Static data : commando sheet coordinates  [x, y, w, h]
  // ---------------------------------------------------------------------------
  public static short[] sheetRects;

  /**
   * Entry 0 is where the first figure's rectangles start in sheetRects and where both figures'
   * offsets start in sheetOffsets; entry 1 (16) is where the second figure's rectangles start.
   */
  public static byte[] sheetBase = new byte[]
  {
    0, 16
  };

  /**
   * [dx, dy] pairs added to posX and posY when drawing the commando figures, indexed by
   * sheetBase[0] plus frame for the second figure and plus swayCounter for the first.
   */
  public static short[] sheetOffsets = new short[]
  {
    0, 0, 0, 0,
    0, -1, 1, -1, 1, -1, 1, 0, 1, 1, 2, 3, 2, 5, 2, 6, 3, 6,
    4, 7, 4, 8, 2, 9, 2, 10, 2, 12, 5, 15, 5, 16, 5, 17, 6, 17,
    6, 18, 7, 19, 5, 19, 5, 21, 5, 22, 6, 24, 6, 25, 6, 26,
    7, 26, 7, 27, 8, 29, 5, 30, 12, 30, 12, 30, 12, 30, 12, 30,
    13, 31, 13, 31, 13, 31, 13, 31, 19, 31, 19, 31, 19, 31, 19, 31,
    27, 30, 27, 30, 27, 30, 27, 30, 28, 31, 28, 31, 28, 31, 28, 31,
    34, 32, 34, 32, 34, 32, 34, 32, 40, 30, 40, 30, 40, 30, 40, 30,
    42, 31, 42, 31, 42, 31, 42, 31, 48, 32, 48, 32, 48, 32, 48, 32,
    55, 30, 55, 30, 55, 30, 55, 30, 56, 31, 56, 31, 56, 31, 56, 31,
    62, 32, 62, 32, 62, 32, 0, 0, 0, 0, 1, -2, 2, -1, 1, -2,
    1, -1, 1, 0, 2, 2, 2, 4, 2, 5, 3, 5, 4, 6, 4, 7,
    2, 8, 2, 9, 2, 11, 5, 14, 5, 15, 5, 16, 6, 16, 6, 17,
    7, 18, 5, 18, 5, 20, 5, 21, 6, 23, 6, 24, 6, 25, 7, 25,
    7, 26, 8, 28, 5, 29, 14, 30, 16, 31, 25, 30, 41, 30, 49, 26, 55, 28
  };

  // ---------------------------------------------------------------------------
  // Constructor
  // ---------------------------------------------------------------------------
  public Hero(int startX, int startY, int width, int height, int facingDir, Game world)
  {
    // facingDir is narrowed to a byte and should be 1 or -1, because facing multiplies speeds and
    // selects the offset table; the other fields keep their defaults, so the hero starts idle in
    // state 0.
    this.width  = width;
    this.height = height;

    this.world  = world;
    posX        = startX;
    posY        = startY;
    facing      = (byte)facingDir;

    // sheetRects is static and loaded only by the first Hero built while Game.level is 5; later
    // heroes reuse it, and until then it stays null, so state 28 cannot draw before such a
    // construction.
    if (Game.level == 5 && sheetRects == null)
      sheetRects = Game.toShortArray(Game.loadResource("/commandClip"));
  }

  // ---------------------------------------------------------------------------
  // loadSprites() loads the character sprite sheets based on the current level
  // ---------------------------------------------------------------------------
  public static void loadSprites()
  {
    // A createImage that throws ends the sequence, so that slot and every later one stay null;
    // draw() then fails quietly for any state whose sheet is missing.
    try
    {
      // Slots a level does not load remain null; for example, level 3 loads no net-climb, jump or
      // edge-climb sheet, so the states that use sheets 3, 6 and 14 cannot be drawn there.
      sprites = null;
      sprites = new Image[19];
      sprites[0] = Image.createImage("/h_stand.png");
      sprites[1] = Image.createImage("/h_run.png");
      sprites[2] = Image.createImage("/h_straightFire.png");
      if (Game.level != 3 && Game.level != 5)
        sprites[3] = Image.createImage("/h_netclimb.png");
      if (Game.level == 1 || Game.level == 4)
        sprites[4] = Image.createImage("/h_barhang.png");
      if (Game.level == 1)
        sprites[5] = Image.createImage("/h_hangwalk.png");
      if (Game.level == 1 || Game.level == 2)
        sprites[6] = Image.createImage("/h_jump.png");
      if (Game.level != 2 && Game.level != 4)
        sprites[7] = Image.createImage("/h_jump_down.png");
      if (Game.level == 1 || Game.level == 2)
        sprites[8] = Image.createImage("/h_crouch.png");
      sprites[9] = Image.createImage("/h_die.png");
      if (Game.level == 1 || Game.level == 2)
        sprites[11] = Image.createImage("/h_grenade_crouch.png");
      if (Game.level == 1)
        sprites[13] = Image.createImage("/h_hang.png");
      if (Game.level != 3 && Game.level != 5)
        sprites[14] = Image.createImage("/h_edge_climb.png");
      if (Game.level != 1 && Game.level != 4)
        sprites[15] = Image.createImage("/h_hide.png");
      if (Game.level != 2 && Game.level != 4)
        sprites[16] = Image.createImage("/h_balancewalk.png");
      // The two commando figures that state 28 draws
      if (Game.level == 5)
      {
        sprites[17] = Image.createImage("/commando1.png");
        sprites[18] = Image.createImage("/commando2.png");
      }
    }
    catch (Exception ex) { }
  }

  // ---------------------------------------------------------------------------
  // returnToIdle() returns to the idle state for the known weapon modes
  // ---------------------------------------------------------------------------
  private void returnToIdle()
  {
    // Each handled mode (0 to 3) resets state to 0, and any other mode value leaves state
    // untouched. The running state calls this first on each tick, so running continues only when a
    // later check sets state back to 1.
    try
    {
      switch (mode)
      {
        case 0:
          state = 0;
          break;
        case 1:
          state = 0;
          break;
        case 2:
          state = 0;
          break;
        case 3:
          state = 0;
          break;
      }
    }
    catch (Exception ex) { }
  }

  // ---------------------------------------------------------------------------
  // consumeAmmo() decrements the ammo counter for the current mode
  // ---------------------------------------------------------------------------
  private void consumeAmmo()
  {
    // Spends one round from the current mode's counter and clamps it at 0, so a counter already at
    // 0 stays 0. It is called once per shot, on frame 0 of the firing state.
    try
    {
      switch (mode)
      {
        case 0: // mode 0 has no ammo counter
          break;
        case 1:
          world.ammoMode1--;
          if (world.ammoMode1 <= 0)
          {
            world.ammoMode1 = 0;
            break;
          }
          break;
        case 2:
          world.ammoMode2--;
          if (world.ammoMode2 <= 0)
          {
            world.ammoMode2 = 0;
            break;
          }
          break;
        case 3:
          world.ammoMode3--;
          if (world.ammoMode3 <= 0)
            world.ammoMode3 = 0;
          break;
      }
    }
    catch (Exception ex) { }
  }

  // ---------------------------------------------------------------------------
  // fireIfAmmo() enters fire state only when ammo > 0 for the current mode
  // ---------------------------------------------------------------------------
  private void fireIfAmmo()
  {
    // Starting at frame -1 lets the firing animation's own increment in update() bring frame to 0
    // on the entry tick; on the next tick updateState sees frame 0 and spawns the shot. A mode
    // with an empty counter leaves the state unchanged.
    try
    {
      switch (mode)
      {
        case 0: // mode 0: always fire
          state = 2;
          frame = -1;
          break;
        case 1:
          if (world.ammoMode1 > 0)
          {
            state = 2;
            frame = -1;
            break;
          }
          break;
        case 2:
          if (world.ammoMode2 > 0)
          {
            state = 2;
            frame = -1;
            break;
          }
          break;
        case 3:
          if (world.ammoMode3 > 0)
          {
            state = 2;
            frame = -1;
          }
          break;
      }
    }
    catch (Exception ex) { }
  }

  // ---------------------------------------------------------------------------
  // rollAction() selects next random action (1-4); never repeats the last one
  // ---------------------------------------------------------------------------
  private byte rollAction()
  {
    // Takes a value from Game.randomInt(1, 4). If it equals the previous prompt, the next higher
    // prompt is used instead (a previous 2 gives 3); when the previous was 4, a fresh randomInt(1,
    // 3) is returned. The increment also writes randomRoll, but the caller overwrites it with the
    // result.
    byte roll;
    if ((roll = (byte)Game.randomInt(1, 4)) != randomRoll)
      return roll;
    if (randomRoll + 1 < 5)
      return ++randomRoll;
    return (byte)Game.randomInt(1, 3);
  }

  // ---------------------------------------------------------------------------
  // updateState() central state-machine dispatcher; maps input to state changes
  // ---------------------------------------------------------------------------
  private void updateState()
  {
    try
    {
      switch (state)
      {
        case 0: // idle/ground
          // On level 2 next to a net, this branch takes the place of the whole movement chain
          // after it: the hero stands counting ticks, and once the counter passes 5 it enters
          // state 22, which plays the climb animation backwards from frame 4.
          if (Game.level == 2 && Game.nearNet && state != 22)
          {
            stateTimer++;
            if (stateTimer > 5)
            {
              state = 22;
              frame = 4;
            }
          }
          else if (Game.isKeyPressed(4)) facing = 1;
          else if (Game.isKeyPressed(64) && !Game.onGround && !Game.atEdge && !Game.atBar) facing = -1;
          else if (Game.isKeyHeld(4)) { state = 1; facing = 1; }
          else if (Game.isKeyHeld(64) && (!Game.atEdge && !Game.atBar || Game.level == 2)) { state = 1; facing = -1; }
          else if (state != 15 && Game.isKeyPressed(16) && !Game.atBar) { state = 4; frame = 0; speedY = 6; }
          else if (Game.isKeyPressed(1) && !Game.atEdge && !Game.atBar && !Game.onGround) { state = 4; frame = -1; speedY = -6; }
          // These checks run after the movement chain, so on the same tick they can replace a run
          // or an up/down state. Fire while grounded at an edge and facing right climbs the edge
          // (state 14); fire at a bar swings (state 13); otherwise fire shoots if there is ammo,
          // and at cover it switches to hiding instead.
          if (Game.onGround && Game.atEdge && !Game.atBar && facing == 1 && Game.isKeyPressed(256))
          { state = 14; frame = 0; }
          else if (Game.atBar && Game.isKeyPressed(256))
          { state = 13; frame = 0; frameTimer = 0; }
          else if (state != 25 && Game.isKeyPressed(256))
          {
            fireIfAmmo();
            if (Game.atCover && state != 23)
            {
              state = 23;
              frame = 0;
            }
          }
          // Being off the ground at an edge near a net, or at a bar, overrides everything chosen
          // above with falling (state 11).
          if (!Game.onGround && Game.atEdge && Game.nearNet)
          { state = 11; break; }
          if (!Game.onGround && Game.atBar)
          { state = 11; }
          break;
        case 1: // running
          // State drops to idle here and is set to 1 again only while a direction key is held, so
          // releasing every key stops the run on the same tick.
          returnToIdle();
          if (Game.isKeyReleased(4) || Game.isKeyReleased(64) || Game.isKeyReleased(2) || Game.isKeyReleased(128))
          {
            if (mode == 0)
            { returnToIdle(); frame = 0; }
            else
            { returnToIdle(); frame = 1; }
            // Resetting the timer gives the idle animation six full ticks before its first frame
            // change.
            frameTimer = 0;
          }
          if (Game.isKeyHeld(4))
          { state = 1; facing = 1; }
          else if (Game.isKeyHeld(64))
          { state = 1; facing = -1; }
          else if (!Game.isKeyPressed(16))
          {
            // Keys 2 and 128 also run right and left, but only while key 16 is not pressed.
            if (Game.isKeyHeld(2)) { state = 1; facing = 1; }
            else if (Game.isKeyHeld(128)) { state = 1; facing = -1; }
          }
          if (!Game.onGround && Game.atEdge)
          { state = 11; break; }
          if (!Game.onGround && Game.atBar)
          { state = 11; }
          break;
        case 2: // firing
          if (frame == 0)
          {
            // With the default speed, shotVelX is 25 or -25. The shot starts 37 px right of posX
            // when facing right, or 10 px left of it when facing left, and 19 px below posY.
            this.shotVelX = (byte)(this.speed * facing);
            this.world.addShot(new Shot(this.posX + (facing == 1 ? 37 : -10), this.posY + 19, 12, 3, this.shotVelX, this.shotVelY, false, this.shotType, 0, 0, this.world));
            this.world.playSound(5);
            consumeAmmo();
          }
          break;
        case 3: // aiming with the crosshair
          // Outside level 4 the crosshair moves over the screen. Its image's left edge is centerX
          // minus half its width plus crosshairX, so the shot, placed at that edge plus half the
          // width, lands at centerX + crosshairX, the image centre. Each shot spends one of
          // world.crosshairShots.
          if (Game.level != 4)
          {
            if (Game.isKeyPressed(256) && world.crosshairShots > 0)
            {
              world.addCrosshairShot(new Shot(
                            Game.centerX - (Game.crosshairImage.getWidth() >> 1) + (world.crosshairX + (Game.crosshairImage.getWidth() >> 1)),
                            Game.centerY - (Game.crosshairImage.getHeight() >> 1) + (world.crosshairY + (Game.crosshairImage.getHeight() >> 1)),
                            3, 3, 0, 0, false, 26, 0, 0, this.world));
              this.world.playSound(6);
              world.crosshairShots--;
            }
            // Each direction moves 6 px per tick only while the image would stay on screen, with
            // 48 px as the top limit, and the break skips the sway for that tick.
            if (Game.isKeyHeld(4) && Game.centerX - (Game.crosshairImage.getWidth() >> 1) + world.crosshairX + Game.crosshairImage.getWidth() < Game.screenWidth)
            { world.crosshairX += 6; break; }
            if (Game.isKeyHeld(64) && Game.centerX - (Game.crosshairImage.getWidth() >> 1) + world.crosshairX > 0)
            { world.crosshairX -= 6; break; }
            if (Game.isKeyHeld(1) && Game.centerY - (Game.crosshairImage.getHeight() >> 1) + world.crosshairY > 48)
            { world.crosshairY -= 6; break; }
            if (Game.isKeyHeld(16) && Game.centerY - (Game.crosshairImage.getHeight() >> 1) + world.crosshairY + Game.crosshairImage.getHeight() < Game.screenHeight)
            { world.crosshairY += 6; break; }
            // Sway trace from swayStep 0: frameTimer counts from 1 to 4 over four ticks and on the
            // fifth swayStep becomes 1; five ticks later it becomes 2, the next tick flips
            // swayPositive, and the steps then run down toward -2.
            if (!swayPositive)
            {
              if (swayStep >= 2) swayPositive = true;
              else if (frameTimer > 3) { swayStep += 1; frameTimer = 0; }
              else frameTimer++;
            }
            else if (swayPositive)
            {
              if (swayStep <= -2) swayPositive = false;
              else if (frameTimer > 3) { swayStep -= 1; frameTimer = 0; }
              else frameTimer++;
            }
            // Each tick adds swayStep (-2 to 2), so the crosshair drifts while no direction key is
            // held.
            world.crosshairY += swayStep;
            break;
          }
          // On level 4 the hero's position is itself the aim point: the half-width and half-height
          // terms cancel, so the shot starts at posX, posY, and the direction keys move the hero
          // by 6 px, with a limit only at the top (96).
          if (Game.isKeyPressed(256) && world.crosshairShots > 0)
          {
            world.addCrosshairShot(new Shot(
                          this.posX - (Game.crosshairImage.getWidth() >> 1) + (Game.crosshairImage.getWidth() >> 1),
                          this.posY - (Game.crosshairImage.getHeight() >> 1) + (Game.crosshairImage.getHeight() >> 1),
                          3, 3, 0, 0, false, 26, 0, 0, this.world));
            world.crosshairShots--;
          }
          if (Game.isKeyHeld(4)) { posX += 6; break; }
          if (Game.isKeyHeld(64)) { posX -= 6; break; }
          if (Game.isKeyHeld(1) && posY > 96) { posY -= 6; break; }
          if (Game.isKeyHeld(16)) { posY += 6; break; }
          if (!swayPositive)
          {
            if (swayStep >= 2) swayPositive = true;
            else if (frameTimer > 3) { swayStep += 1; frameTimer = 0; }
            else frameTimer++;
          }
          else if (swayPositive)
          {
            if (swayStep <= -2) swayPositive = false;
            else if (frameTimer > 3) { swayStep -= 1; frameTimer = 0; }
            else frameTimer++;
          }
          posY += swayStep;
          break;
        case 4: // moving up or down
          // Vertical motion comes from speedY, set to 6 or -6 on entry and applied in update();
          // the state lasts while key 1 or 16 is held and otherwise returns to idle.
          if (Game.isKeyHeld(1)) { state = 4; break; }
          if (Game.isKeyHeld(16)) { state = 4; break; }
          state = 0;
          break;
        case 5: // climbing
          // Climbing advances only on key presses, because update() does not step frame in state
          // 5. Facing right and away from a net, each press of key 1 raises frame, and the press
          // that takes it past 4 resets it to 0 and lifts the hero 48 px.
          if (facing == 1 && Game.isKeyPressed(1) && !Game.nearNet)
          {
            frame++;
            if (frame <= 4) return;
            frame = 0;
            posY -= 48;
            break;
          }
          if (facing == 1)
          {
            if (!Game.nearNet) return;
          }
          // Key 16 plays the climb backwards when facing left or near a net. Going from frame 0 to
          // -1 sets frame 5 and lowers the hero 48 px, so the six frames of set 3 (sprites 12 to
          // 17) wrap the other way.
          if (!Game.isKeyPressed(16)) return;
          frame--;
          if (frame <= 0)
          { frame = 5; posY += 48; break; }
          return;
        case 6: // hanging from a bar
          // update() holds frame at 2 in this state, and only then does holding key 4 start the
          // hang-walk. The shift uses the right-hand offset of the last drawn sprite: set 4 starts
          // at 18, so frame 2 is sprite 20, and offsetsRightTable[40] moves the hero 24 px.
          if (frame != 2 || !Game.isKeyHeld(4))
            return;
          state = 7;
          frame = 0;
          posX += offsetsRightTable[this.spriteIndex * 2];
          break;
        case 7: // hang-walking
          // Each tick with key 4 pressed or held moves the hero 4 px right and cycles frames 0 to
          // 7, the eight sprites of set 5 (21 to 28); update() does not step frames here.
          if (!Game.isKeyPressed(4) && !Game.isKeyHeld(4))
            return;
          frame++;
          if (frame > 7) frame = 0;
          posX += 4;
          break;
        case 8: // releasing the bar
          this.sheetIndex = 4;
          this.animIndex = 4;
          // The release finishes only once update() has lowered frame to 0 and key 16 is held; the
          // hero then climbs (state 5) facing left, 48 px further right.
          if (frame != 0 || (!Game.isKeyHeld(16)))
            return;
          state = 5;
          frame = 0;
          posX += 48;
          facing = -1;
          break;
        case 11: // falling
          // update() drops the hero 12 px per tick and returns to idle once Game.onGround is set.
          moveStep = 0;
          break;
        case 15: // crouch/duck
          // Key 1 stands up. Otherwise a left key crawls left (state 16) only if the hero already
          // faces left, and else just turns; the right key works the same way. With no direction
          // key, fire throws a grenade (state 18).
          if (Game.isKeyPressed(1)) { state = 0; }
          else if (!Game.isKeyPressed(64) && !Game.isKeyHeld(64))
          {
            if (!Game.isKeyPressed(4) && !Game.isKeyHeld(4))
            {
              if (Game.isKeyPressed(256)) { state = 18; frameTimer = 0; frame = 0; }
            }
            else if (facing == 1) state = 16;
            else facing = 1;
          }
          else if (facing == -1) state = 16;
          else facing = -1;
          // Shot velocity follows facing at the current speed and has no vertical part.
          if (facing >= 0)
          { this.shotVelX = this.speed; this.shotVelY = 0; break; }
          this.shotVelX = (byte)(-this.speed); this.shotVelY = 0;
          break;
        case 20: // hanging
          // Key 1 starts the climb up (state 21), first raising the hero 12 px.
          if (Game.isKeyPressed(1))
          { state = 21; frame = 0; frameTimer = 0; posY -= 12; }
          break;
        case 23: // hiding
          // Fire or a held key 128 leaves cover through state 24, which plays the hiding frames
          // back to 0.
          if (!Game.isKeyPressed(256) && !Game.isKeyHeld(128)) return;
          state = 24;
          break;
        case 25: // random key prompt
          // A new randomRoll is picked whenever stateTimer becomes 1, which happens on entry and
          // on the tick after each correct key. A correct key moves the hero 4 px right and
          // restarts the count; more than 25 ticks without one sends the hero falling (state 11).
          stateTimer++;
          if (stateTimer == 1) randomRoll = rollAction();
          moveStep = 0;
          switch (randomRoll)
          {
            case 1:
              if (Game.isKeyPressed(1))
              { moveStep = 4; stateTimer = 0; }
              break;
            case 2:
              if (Game.isKeyPressed(16))
              { moveStep = 4; stateTimer = 0; }
              break;
            case 3:
              if (Game.isKeyPressed(64) || Game.isKeyPressed(16384))
              { moveStep = 4; stateTimer = 0; }
              break;
            case 4:
              if (Game.isKeyPressed(4) || Game.isKeyPressed(32768))
              { moveStep = 4; stateTimer = 0; }
              break;
          }
          posX += moveStep;
          if (stateTimer <= 25) return;
          state = 11;
          stateTimer = 0;
          break;
        case 26:
          break;
        case 27: // leaving the screen
          // Levels 3 and 5 move the hero up 6 px per tick, and level 4 moves it 6 px sideways; on
          // other levels it does not move. draw() skips the hero in this state, and update() stops
          // the camera from following posY.
          switch (Game.level)
          {
            case 3:
            case 5:
              posY -= 6;
              return;
            case 4:
              if (!swayPositive) posX += 6;
              if (swayPositive) posX -= 6;
              return;
          }
          break;
      }
    }
    catch (Exception ex) { }
  }

  // ---------------------------------------------------------------------------
  // update() ticks animation timers, applies physics, and advances sprite frame
  // ---------------------------------------------------------------------------
  public final void update()
  {
    try
    {
      updateState();
      // Facing left draws the frame mirrored.
      flipFlag = (byte)((this.facing == 1) ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR);
      // In state 26 on level 4 the horizontal view is pinned to 0 instead of the centre.
      if (Game.level == 4 && state == 26)
        world.viewX = 0;
      else
        world.viewX = Game.centerX;
      // The view follows posY except on levels 3 and 5, in state 27, and while climbing (state 5)
      // on levels 2 and 4.
      if ((Game.level != 4 && Game.level != 2 || state != 5) && state != 27 && Game.level != 3 && Game.level != 5)
        world.viewY = posY;
      switch (this.state)
      {
        case 0:
          // Idle runs returnToIdle again, then alternates frames 0 and 1 of set 0, changing frame
          // every sixth tick.
          returnToIdle();
          this.moveStep = 0;
          this.sheetIndex = 0;
          this.animIndex = 0;
          this.frameTimer++;
          if (this.frameTimer > 5)
          {
            this.frame++;
            this.frameTimer = 0;
          }
          if (this.frame > 1)
            this.frame = 0;
          break;
        case 1:
          this.sheetIndex = 1;
          this.animIndex = 1;
          // Running shows seven frames (sprites 2 to 8) at one per tick and moves 6 px per tick in
          // the facing direction.
          this.frame++;
          if (this.frame > 6)
            this.frame = 0;
          this.moveStep = 6;
          this.posX += this.moveStep * this.facing;
          break;
        case 2:
          // subState picks the firing animation and its length. With the default 1, set 2 shows
          // frames 0, 1 and 2, and the fourth tick returns to idle. Variant 3 runs to frame 10 and
          // switches to sheet 3 for frames 3 to 7.
          switch (this.subState)
          {
            case 0:
              this.animIndex = 6;
              this.sheetIndex = 6;
              this.frame++;
              if (this.frame > 4)
              {
                this.animIndex = 0;
                this.sheetIndex = 0;
                this.frame = 0;
                this.state = 0;
              }
              break;
            case 1:
              this.animIndex = 2;
              this.sheetIndex = 2;
              this.frame++;
              if (this.frame > 2)
              {
                this.animIndex = 0;
                this.sheetIndex = 0;
                this.frame = 0;
                this.state = 0;
              }
              break;
            case 2:
              this.animIndex = 5;
              this.sheetIndex = 7;
              this.frame++;
              if (this.frame > 5)
              {
                this.animIndex = 0;
                this.sheetIndex = 0;
                this.frame = 0;
                this.state = 0;
              }
              break;
            case 3:
              this.animIndex = 4;
              this.frame++;
              if (this.frame >= 3 && this.frame <= 7)
                this.sheetIndex = 3;
              else
                this.sheetIndex = 2;
              if (this.frame > 10)
              {
                this.animIndex = 0;
                this.sheetIndex = 0;
                this.frame = 0;
                this.state = 0;
              }
              break;
          }
          break;
        case 4:
          this.sheetIndex = 1;
          this.animIndex = 1;
          this.frame++;
          if (this.frame > 6)
            this.frame = 0;
          // Uses the running animation, but the hero moves vertically by speedY instead.
          this.posY += this.speedY;
          break;
        case 5:
          // updateState steps the climbing frames on key presses, so none are stepped here.
          this.sheetIndex = 3;
          this.animIndex = 3;
          break;
        case 6:
          this.sheetIndex = 4;
          this.animIndex = 4;
          // Frame advances every third tick and stops at 2, the frame updateState waits for before
          // hang-walking.
          this.frameTimer++;
          if (this.frameTimer > 2)
          {
            this.frame++;
            this.frameTimer = 0;
          }
          if (this.frame > 2)
            this.frame = 2;
          break;
        case 7:
          this.sheetIndex = 5;
          this.animIndex = 5;
          break;
        case 8:
          this.sheetIndex = 4;
          this.animIndex = 4;
          // Frames run backwards every third tick down to 0, where updateState can finish the
          // release.
          this.frameTimer++;
          if (this.frameTimer > 2)
          {
            this.frame--;
            this.frameTimer = 0;
          }
          if (this.frame <= 0)
            this.frame = 0;
          break;
        case 10:
          this.sheetIndex = 9;
          this.animIndex = 9;
          // Each death frame lasts three ticks. Once frame would pass 3 it is held at 3, and the
          // world is switched to game state 8 with a delay of 48; this repeats on every later tick
          // in this state.
          if (this.frameTimer < 2)
            this.frameTimer++;
          else
          {
            this.frame++;
            this.frameTimer = 0;
          }
          if (this.frame > 3)
          {
            this.frame = 3;
            this.world.gameState = 8;
            this.world.stateTicks = 0;
            this.world.stateDelay = 48;
          }
          break;
        case 11:
          this.animIndex = 7;
          this.sheetIndex = 7;
          this.frame = 0;
          // Falls 12 px per tick on the first frame of set 7 until Game reports ground.
          this.posY += 12;
          if (Game.onGround)
          {
            this.state = 0;
            this.frame = 0;
            this.animIndex = 0;
            this.sheetIndex = 0;
            this.moveStep = 0;
          }
          break;
        case 13:
          // The swing steps one frame every second tick: frame 0 uses set 8 (sprite 45), frames 1
          // to 6 use set 7 (sprites 38 to 43), and frame 7 ends it.
          this.frameTimer++;
          if (this.frameTimer > 1)
          {
            this.frame++;
            this.frameTimer = 0;
          }
          if (this.frame == 0)
          {
            this.animIndex = 8;
            this.sheetIndex = 8;
            break;
          }
          this.animIndex = 7;
          this.sheetIndex = 7;
          if (this.frame > 6)
          {
            // The last frame's table offset is added to the position before the animation resets,
            // so the hero stays where the sprite was drawn. Example: animIndex 7 starts at 37,
            // and frame 7 gives sprite 44, which moves the hero by 43, 80 facing right or -48, 80
            // facing left.
            this.posX += (this.facing == 1) ? offsetsRightTable[(animStart[this.animIndex] + this.frame) * 2] : offsetsLeftTable[(animStart[this.animIndex] + this.frame) * 2];
            this.posY += (this.facing == 1) ? offsetsRightTable[(animStart[this.animIndex] + this.frame) * 2 + 1] : offsetsLeftTable[(animStart[this.animIndex] + this.frame) * 2 + 1];
            this.state = 0;
            this.animIndex = 0;
            this.sheetIndex = 0;
            this.frame = 0;
            // Clearing these shared flags keeps the idle checks in updateState from reacting to
            // the edge or bar just left, until something sets the flags again.
            Game.onGround = false;
            Game.atEdge = false;
            Game.atBar = false;
          }
          break;
        case 14:
          // Level 2 uses set 17 (from sprite 85) and other levels use set 6 (from sprite 29). On
          // levels 1 and 2, each tick adds the right-hand offset of the current frame to the
          // position and steps frame; for example, set 6 frame 0 is sprite 29, which moves the
          // hero by 8, -2. After frame 7 it returns to idle.
          this.sheetIndex = 6;
          if (Game.level != 2)
          {
          this.animIndex = 6;
          this.moveStep = 0;
          }
          else
          {
            this.animIndex = 17;
            this.moveStep = 0;
          }
          ++this.frameTimer;
          if ((this.frameTimer >= 1 && Game.level == 1) || (this.frameTimer >= 1 && Game.level == 2))
          {
            this.posX += offsetsRightTable[(animStart[this.animIndex] + this.frame) * 2];
            this.posY += offsetsRightTable[(animStart[this.animIndex] + this.frame) * 2 + 1];
            this.frameTimer = 0;
            ++this.frame;
          }
          switch (Game.level)
          {
            case 1:
              if (this.frame > 7)
              {
                this.state = 0;
                this.frame = 0;
                this.animIndex = 0;
                this.sheetIndex = 0;
                this.moveStep = 0;
              }
              break;

            case 2:
              if (this.frame > 7)
              {
                this.state = 0;
                this.frame = 0;
                this.animIndex = 0;
                this.sheetIndex = 0;
                this.moveStep = 0;
                this.stateTimer = 0;
              }
              break;

          }
        break;

        case 15:
          // Crouching holds frame 2 of set 8 (sprite 47); updateState reads the input for it.
          sheetIndex = 8;
          animIndex = 8;
          frame = 2;
          break;
        case 16:
          // The crawl reads its own input, and later checks override earlier ones, so key 1
          // returns to idle only if no direction key is held. Releasing a direction key goes back
          // to crouching, whose frame is then set to 2. The crawl moves 3 px per tick through
          // frames 0 to 4.
          if (Game.isKeyPressed(1))
            state = 0;
          if (Game.isKeyHeld(4))
          {
            state = 16;
            facing = 1;
          } 
          else if (Game.isKeyHeld(64))
          {
            state = 16;
            facing = -1;
          }
          if (Game.isKeyReleased(64) || Game.isKeyReleased(4))
          {
            state = 15;
            frame = 0;
          }
          this.frameTimer = 0;
          this.sheetIndex = 8;
          this.animIndex = 8;
          this.frame++;
          this.posX += 3 * facing;
          if (this.frame >= 5)
            this.frame = 0;
          break;
        case 17:
          this.sheetIndex = 10;
          this.animIndex = 10;
          // Frame advances every second tick through five frames, then the hero returns to idle.
          this.frameTimer++;
          if (this.frameTimer > 1)
          {
            this.frame++;
            this.frameTimer = 0;
          }
          if (this.frame > 4)
          {
            this.state = 0;
            this.frame = 0;
            this.sheetIndex = 0;
            this.animIndex = 0;
          }
          break;
        case 18:
          sheetIndex = 11;
          animIndex = 11;
          frameTimer++;
          // Frames advance every second tick. The grenade blast shot (type 27) is created as frame
          // moves from 1 to 2, at posX (20 px further right when facing left), with width as its
          // size (29 px narrower when facing left). After frame 4 the hero crouches again.
          if (frameTimer > 1)
          {
            if (frame == 1)
              world.addShot(new Shot(
                            posX + (facing == 1 ? 0 : 20),
                            posY,
                            width + (facing == 1 ? 0 : -29),
                            width,
                            0, 0, false, 27, 0, 0, world));
            frame++;
            frameTimer = 0;
          }
          if (frame > 4)
          { state = 15; animIndex = 8; sheetIndex = 8; frame = 2; }
          break;
        case 19:
          sheetIndex = 12;
          animIndex = 12;
          // Two ticks of set 12, then idle.
          frame++;
          if (frame > 1)
          { state = 0; frame = 0; sheetIndex = 0; animIndex = 0; }
          break;
        case 20:
          animIndex = 13;
          sheetIndex = 13;
          frameTimer++;
          // Hanging loops frames 0 to 3, one every second tick.
          if (frameTimer > 1)
          { frame++; frameTimer = 0; }
          if (frame > 3)
            frame = 0;
          break;
        case 21:
          animIndex = 14;
          sheetIndex = 14;
          frameTimer++;
          if (frameTimer > 1)
          { frame++; frameTimer = 0; }
          // After the fifth frame the hero stands on the ledge, 48 px higher and either 36 px
          // right on level 1 or 24 px in the facing direction elsewhere.
          if (frame > 4)
          {
            state = 0; animIndex = 0; sheetIndex = 0; frame = 0; posY -= 48;
            if (Game.level == 1) { posX += 36; break; }
            posX += 24 * facing; 
          }
        break;
      
        case 22:
          // Plays the climb-up frames in reverse, one every third tick, from the frame 4 set on
          // entry; below 0 it continues as climbing (state 5) facing right.
          animIndex = 14;
          sheetIndex = 14;
          frameTimer++;
          if (frameTimer > 2)
          {   frame--; frameTimer = 0;   }
          if (frame < 0)
          {
            state = 5; facing = 1; animIndex = 3; sheetIndex = 3; frame = 0;
          }
        break;

        case 23:
          sheetIndex = 15;
          animIndex = 15;
          // Hiding plays frames 0 to 3 and then holds the last one.
          if (frame > 2)
          { frame = 3; break; }
          frame++;
          break;
        case 24:
          // Reverses the hiding frames using the sheet and set left from state 23, then returns to
          // idle after frame 0.
          if (frame < 1)
          { frame = 0; state = 0; break; }
          frame--;
          break;
        case 25:
          animIndex = 16;
          sheetIndex = 16;
          // The prompt pose loops six frames, one every second tick.
          frameTimer++;
          if (frameTimer > 1)
          { frame++; frameTimer = 0; }
          if (frame > 5)
            frame = 0;
          break;
        case 26:
          // Forces left facing and frame 0 of set 4. While board state is not 2, holding key 4
          // moves the hero 12 px right and 4 px down per tick. At board state 2 it switches to set
          // 18, and fire shoots with positive velocity from a point taken from
          // world.muzzleOffsets.
          sheetIndex = 4;
          animIndex = 4;
          frame = 0;
          facing = -1;
          moveStep = 12;
          speedY = 4;
          if (Game.isKeyHeld(4) && this.world.boardState != 2)
          {
            posX += moveStep;
            posY += speedY;
            break;
          }
          if (this.world.boardState != 2)
            break;
          animIndex = 18;
          if (Game.isKeyPressed(256))
          {
            this.shotVelX = speed;
            this.world.addShot(new Shot(
                              this.posX + this.width + this.world.muzzleOffsets[64],
                              this.posY + this.world.muzzleOffsets[65],
                              3, 3, this.shotVelX, this.shotVelY, false, this.shotType, 0, 0, this.world));
            this.world.playSound(5);
          }
          break;
        case 28:
          // The first figure starts at once. The second waits until frameTimer reaches 20, holding
          // frame 0, then advances to frame 37 and stays there. swayCounter starts at -1, reaches
          // 0 on the first tick and stops at 43, at which point the world switches to game state
          // 22.
          stateTimer = 20;
          if (frameTimer < stateTimer)
          { frameTimer++; frame = 0; }
          else if (frame < 37)
            frame++;
          swayCounter++;
          if (swayCounter > 43)
          {
            swayCounter = 43;
            if (this.world.gameState != 22)
              this.world.gameState = 22;
          }
          break;
        case 29:
          sheetIndex = 4;
          animIndex = 4;
          frame = 1;
          facing = -1;
          // Falls 12 px per tick. Once the bottom edge (posY + height) reaches the screen height,
          // the world enters game state 8 with delay 48, as in the death state.
          posY += 12;
          if (posY + height >= Game.screenHeight)
          {
            this.world.gameState = 8;
            this.world.stateTicks = 0;
            this.world.stateDelay = 48;
          }
          break;
      }
      // Computed after the state switch so draw() uses this tick's animation set and frame.
      // Example: animIndex 1 (run) has its first frame at entry 2, so frame 3 gives sprite 5,
      // read from frameRects[20..23] and offset table entries 10 and 11.
      spriteIndex = (byte)(animStart[this.animIndex] + this.frame);
      // Knockback trace: at stepCounter 0 it costs 7 health, the counter then rises from 1 to 15
      // on the following ticks, and on reaching 16 it resets with the flag cleared, 16 ticks in
      // all.
      if (this.isKnockedBack)
      {
        if (this.stepCounter == 0)
          this.world.health -= 7;
        ++this.stepCounter;
        if (this.stepCounter > 15)
        {
          this.isKnockedBack = false;
          this.stepCounter = 0;
        }
      }
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Paints this tick's sprite, the key prompt icon in state 25 and the commando figures in state
   * 28, relying on update() having set spriteIndex and flipFlag.
   */
  public final void draw(Graphics g)
  {
    try
    {
      // The hero is skipped on odd stepCounter values, which makes it blink during knockback,
      // except in the dying state. It is also skipped while paused or hidden, in states 27 and 28,
      // and for the level 2 edge climb, which is drawn separately.
      if (((this.stepCounter % 2 == 0) || (this.state == 10)) && 
        !this.world.paused && (this.state != 28) && !this.world.heroHidden && (this.state != 27) && 
        ((Game.level != 2) || (this.state != 14)))
      {
        // Both the source rectangle and the draw offset come from spriteIndex, and facing chooses
        // which offset table applies. For sprite 2, facing right adds -6, 1 and facing left adds
        // -17, 1.
        g.drawRegion(
          sprites[this.sheetIndex],
          frameRects[this.spriteIndex * 4],
          frameRects[this.spriteIndex * 4 + 1],
          frameRects[this.spriteIndex * 4 + 2],
          frameRects[this.spriteIndex * 4 + 3],
          this.flipFlag,
          this.posX + 
          ((this.facing == 1) ? offsetsRightTable : offsetsLeftTable)[this.spriteIndex * 2],
          this.posY + 
          ((this.facing == 1) ? offsetsRightTable : offsetsLeftTable)[this.spriteIndex * 2 + 1],
          0);
      }
      // On level 2 the edge climb draws at posX, posY without table offsets, because update() has
      // already added them to the position.
      if ((Game.level == 2) && (this.state == 14))
      {
        g.drawRegion(
          sprites[this.sheetIndex],
          frameRects[this.spriteIndex * 4],
          frameRects[this.spriteIndex * 4 + 1],
          frameRects[this.spriteIndex * 4 + 2],
          frameRects[this.spriteIndex * 4 + 3],
          this.flipFlag,
          this.posX,
          this.posY,
          0);
      }
      if (this.state == 25)
      {
        // The icon matches the key checked for the same randomRoll in updateState. It sits centred
        // 15 px above the hero.
        switch (this.randomRoll)
        {
          case 1:
            g.drawRegion(Game.keyIcons, 29, 8, 13, 18, 0,
              this.posX + (this.width >> 1), this.posY - 15, Graphics.HCENTER | Graphics.BOTTOM);
            break;

          case 2:
            g.drawRegion(Game.keyIcons, 0, 0, 13, 18, 0,
              this.posX + (this.width >> 1), this.posY - 15, Graphics.HCENTER | Graphics.BOTTOM);
            break;

          case 3:
            g.drawRegion(Game.keyIcons, 11, 13, 19, 13, 0,
              this.posX + (this.width >> 1), this.posY - 15, Graphics.HCENTER | Graphics.BOTTOM);
            break;

          case 4:
            g.drawRegion(Game.keyIcons, 12, 0, 19, 13, 0,
              this.posX + (this.width >> 1), this.posY - 15, Graphics.HCENTER | Graphics.BOTTOM);
            break;
        }
      }
      // Both commando figures use the hero's flip. The second figure is drawn first, so the first
      // figure is painted over it.
      if ((this.state == 28) && !Game.commandoHidden)
      {
        if (this.frameTimer >= this.stateTimer)
        {
          // Example: frame 33 maps through frameMap to 11, giving rectangle 27
          // (sheetRects[108..111]) and the offset pair sheetOffsets[66], [67].
          g.drawRegion(
            sprites[18],
            sheetRects[(sheetBase[1] + frameMap[this.frame]) * 4],
            sheetRects[(sheetBase[1] + frameMap[this.frame]) * 4 + 1],
            sheetRects[(sheetBase[1] + frameMap[this.frame]) * 4 + 2],
            sheetRects[(sheetBase[1] + frameMap[this.frame]) * 4 + 3],
            this.flipFlag,
            this.posX + sheetOffsets[(sheetBase[0] + this.frame) * 2],
            this.posY + 
            sheetOffsets[(sheetBase[0] + this.frame) * 2 + 1],
            0);
        }
        // Example: swayCounter 43 reads swayFrames[43], which is 12, giving sheetRects[48..51]
        // with the offset pair sheetOffsets[86], [87].
        g.drawRegion(
          sprites[17],
          sheetRects[(sheetBase[0] + swayFrames[this.swayCounter]) * 4],
          sheetRects[(sheetBase[0] + swayFrames[this.swayCounter]) * 4 + 1],
          sheetRects[(sheetBase[0] + swayFrames[this.swayCounter]) * 4 + 2],
          sheetRects[(sheetBase[0] + swayFrames[this.swayCounter]) * 4 + 3],
          this.flipFlag,
          this.posX + sheetOffsets[(sheetBase[0] + this.swayCounter) * 2],
          this.posY + 
          sheetOffsets[(sheetBase[0] + this.swayCounter) * 2 + 1],
          0);
      }
    }
    catch (Exception ex)
    {
    }
  }
}
