/*
 * Checks the title start, running, one shot per FIRE press in mode 0, and that every clip loads
 * and can play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

// The start, the hero's moves on the ground, firing and sound
public class GameTest {

  @Test
  public void fireOnTheTitleStopsTheMenuClipAndStartsLevelOne() throws Exception
  {
    Game game = Play.game();
    Player menu = Play.freshSounds()[0];
    // Forced to the title so the FIRE tap goes through tick's state 0 branch, which stops clip 0
    // and starts level 1.
    game.gameState = 0;
    Play.tap(Canvas.FIRE);
    assertEquals(1, game.gameState);
    assertEquals(1, Game.level);
    assertEquals(0, game.hero.state);
    // Stopped, not closed: the menu clip can play again
    game.playSound(0);
    assertEquals(Player.STARTED, menu.getState());
  }

  @Test
  public void arrowsTurnAndRunTheHero() throws Exception
  {
    Game game = Play.level(1);
    Play.put(20, 196);
    // The first tick of a press only turns him, then he runs 6 px a tick
    Play.hold(Canvas.RIGHT, 3);
    assertEquals(1, game.hero.facing);
    assertEquals(32, Play.footX());
    Play.hold(Canvas.LEFT, 2);
    assertEquals(-1, game.hero.facing);
    assertEquals(20, Play.footX());
  }

  @Test
  public void fireInModeZeroShootsOneBulletPerPressWithItsClip() throws Exception
  {
    Game game = Play.level(1);
    Play.put(20, 196);
    // Reloaded just before firing, so the clip's state shows this shot's sound.
    Player clip = Play.freshSounds()[5];
    Play.tap(Canvas.FIRE);
    Play.tick(1);
    assertEquals(1, game.shots.size());
    assertEquals(Player.STARTED, clip.getState());
    // Without a new press there is no new shot. The 12 more ticks pass Shot's 12-tick lifetime, so
    // the list empties.
    Play.tick(3);
    assertEquals(1, game.shots.size());
    Play.tick(12);
    assertEquals(0, game.shots.size());
  }

  @Test
  public void allClipsLoadAndOnePlays() throws Exception
  {
    Game game = Play.game();
    Player[] clips = Play.freshSounds();
    assertTrue(Game.soundEnabled);
    for (int i = 0; i < clips.length; i++)
      assertNotNull(clips[i]);
    game.playSound(1);
    assertEquals(Player.STARTED, clips[1].getState());
  }
}
