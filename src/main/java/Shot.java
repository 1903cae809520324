import javax.microedition.lcdui.Graphics;

// A bullet, sniper hit or grenade blast: a rectangle that moves by its velocity for a fixed time
public final class Shot {

  // Ticks a shot lives, long enough for a bullet to cross the screen
  private static final int LIFETIME = 12;

  private int posX;
  private int posY;
  private int width;
  private int height;
  private int velX;
  private int velY;
  private int ticks = 0;

  // The flag and the two trailing numbers that callers pass are not used.
  public Shot(int x, int y, int width, int height, int velX, int velY, boolean flag, int type, int unusedA, int unusedB, Game world)
  {
    posX = x;
    posY = y;
    this.width = width;
    this.height = height;
    this.velX = velX;
    this.velY = velY;
    // Type 27 is the grenade blast, heard as it is made
    if (type == 27)
      world.playSound(3);
  }

  // Moves the shot; false once its time is up
  public boolean update()
  {
    posX += velX;
    posY += velY;
    return ++ticks < LIFETIME;
  }

  public void draw(Graphics g)
  {
    g.fillRect(posX, posY, width, height);
  }
}
