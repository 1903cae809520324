import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game once in a headless MicroEmulator, stops its loop, then ticks and presses keys itself
final class Play {

  private static Game game;

  static Game game() throws Exception
  {
    if (game == null)
    {
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
      while (MIDletBridge.getCurrentMIDlet() == null || Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null)
        Thread.sleep(20);
      game = (Game)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
      // The game's own loop stops ticking, so only the test drives the static state
      game.hideNotify();
      Thread.sleep(300);
    }
    return game;
  }

  // Clips close once played in MicroEmulator, so a test that listens for one loads them again
  static Player[] freshSounds()
  {
    game.sounds.initialize();
    return game.sounds.players;
  }

  static Game level(int n) throws Exception
  {
    synchronized (game())
    {
      game.startLevel(n);
    }
    return game;
  }

  // Puts the hero's foot point at x, y
  static void put(int footX, int footY)
  {
    game.hero.posX = footX - game.hero.width / 2;
    game.hero.posY = footY - game.hero.height;
  }

  static int footX() { return game.hero.posX + game.hero.width / 2; }
  static int footY() { return game.hero.posY + game.hero.height; }

  static int code(int gameActionOrNumKey)
  {
    return gameActionOrNumKey >= Canvas.KEY_NUM0 ? gameActionOrNumKey : game.getKeyCode(gameActionOrNumKey);
  }

  static void press(int key) { game.keyPressed(code(key)); }
  static void release(int key) { game.keyReleased(code(key)); }

  // A press and release within one tick
  static void tap(int key)
  {
    press(key);
    release(key);
    tick(1);
  }

  static void tick(int n)
  {
    for (int i = 0; i < n; i++)
      game.tick();
  }

  // Holds the key for n ticks, then lets it go
  static void hold(int key, int n)
  {
    press(key);
    tick(n);
    release(key);
    tick(1);
  }
}
