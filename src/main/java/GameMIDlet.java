import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: makes the one Game, shows it and runs its loop
public final class GameMIDlet extends MIDlet {

  private Game game;

  public void startApp()
  {
    boolean first = game == null;
    if (first)
      game = new Game();
    Display.getDisplay(this).setCurrent(game);
    if (first)
      new Thread(game).start();
  }

  // Pausing the game also stops every sound
  public void pauseApp()
  {
    game.hideNotify();
  }

  public void destroyApp(boolean unconditional)
  {
    game.hideNotify();
  }
}
