/*
 * Plays whole levels through Play to check what follows a loss, reaching an exit and the end of
 * the last level. All tests share one Game, so each one starts from Play.level.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

// Losing, winning and the levels in turn
public class FlowTest {

  @Test
  public void knockbacksUntilDeathRestartTheSameLevelAfterTheLoseClip() throws Exception
  {
    Game game = Play.level(1);
    Play.put(106, 196);
    Play.hold(Canvas.LEFT, 2);
    Play.put(118, 196);
    Player clip = Play.freshSounds()[4];
    // HAZARD 112, 180, 12, 40 holds the foot at x 118, so knockbacks of 7 run health down from 21.
    // The loop stops when play ends, after at most 100 ticks.
    for (int i = 0; i < 100 && game.gameState == 1; i++)
      Play.tick(1);
    assertEquals(8, game.gameState);
    assertEquals(10, game.hero.state);
    Play.tick(1);
    // One tick plays the lose clip. The next 48 ticks reach stateTicks 49, past stateDelay 48, and
    // the same level restarts with full health and no weapon.
    assertEquals(Player.STARTED, clip.getState());
    Play.tick(48);
    assertEquals(1, game.gameState);
    assertEquals(1, Game.level);
    assertEquals(21, game.health);
    assertEquals(0, game.hero.mode);
    // The pickup is back
    Play.put(106, 196);
    Play.hold(Canvas.LEFT, 2);
    assertEquals(10, game.ammoMode1);
  }

  @Test
  public void healthRunningOutOnTheBoardFallsToALoss() throws Exception
  {
    Game game = Play.level(4);
    // The foot at 6, 148 is inside the board zone -12, 148, 30, 40, so one tick enters state 26.
    // With health at 0, the board hero dies into 29 rather than 10.
    Play.put(6, 148);
    Play.tick(1);
    assertEquals(26, game.hero.state);
    game.health = 0;
    Play.tick(1);
    assertEquals(29, game.hero.state);
    Play.tick(10);
    assertEquals(8, game.gameState);
  }

  @Test
  public void lostStateHoldsTheHeroStill() throws Exception
  {
    Game game = Play.level(1);
    Play.put(20, 196);
    game.gameState = 8;
    Play.press(Canvas.RIGHT);
    // With gameState 8, tick skips play, so the held key moves nothing and only stateTicks counts.
    Play.tick(10);
    Play.release(Canvas.RIGHT);
    assertEquals(20, Play.footX());
    assertEquals(10, game.stateTicks);
  }

  @Test
  public void theExitPlaysTheWinClipAndStartsTheNextLevel() throws Exception
  {
    Game game = Play.level(1);
    // Walking right brings the foot into the exit zone 156, 340, 20, 48, and the same tick sets
    // gameState 22.
    Play.put(150, 372);
    Play.hold(Canvas.RIGHT, 2);
    assertEquals(22, game.gameState);
    Player clip = Play.freshSounds()[1];
    Play.tick(1);
    assertEquals(Player.STARTED, clip.getState());
    Play.tick(48);
    assertEquals(1, game.gameState);
    assertEquals(2, Game.level);
  }

  @Test
  public void theEndOfLevelFiveBringsBackTheTitle() throws Exception
  {
    Game game = Play.level(5);
    Play.put(90, 140);
    Play.hold(Canvas.RIGHT, 2);
    Play.tick(45);
    // The first 45 ticks finish the commando sequence. Of the next 49, the first plays the win
    // clip, and the last, with level 5, returns to the title.
    Play.tick(49);
    assertEquals(0, game.gameState);
    Play.tap(Canvas.FIRE);
    assertEquals(1, game.gameState);
    assertEquals(1, Game.level);
  }
}
