/*
 * Tests one level feature at a time. Each test starts a level, puts the foot point at or beside a
 * zone of Game's LEVELS, plays keys and ticks through Play, and checks hero states and foot
 * positions. The state numbers are the zone kinds that start them, such as 20, 25, 26 and 28, or
 * states Hero moves to from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

// Each level's features, played with keys from beside them
public class LevelsTest {

  // Presses every prompt key at once, so the one asked for is among them
  private static void tapAllArrows()
  {
    // All four keys are pressed and released before the tick, so that tick sees each one pressed
    // and released while none is held.
    int[] keys = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT };
    for (int i = 0; i < keys.length; i++)
      Play.press(keys[i]);
    for (int i = 0; i < keys.length; i++)
      Play.release(keys[i]);
    Play.tick(1);
  }

  @Test
  public void crouchPassageCrawlsAndThrowsAGrenade() throws Exception
  {
    Game game = Play.level(1);
    // Zone 15 at 28, 396, 28, 48 spans x 28 to 55, and walking left from 62 takes the foot into
    // it.
    Play.put(62, 432);
    Play.press(Canvas.LEFT);
    Play.tick(4);
    assertEquals(16, game.hero.state);
    int x = game.hero.posX;
    Play.tick(1);
    // Crawling moves 3 px a tick.
    assertEquals(x - 3, game.hero.posX);
    Play.release(Canvas.LEFT);
    Play.tick(1);
    assertEquals(15, game.hero.state);
    // The Shot constructor plays clip 3 for type 27, the grenade blast, so the clip shows the
    // grenade was made.
    Player clip = Play.freshSounds()[3];
    Play.tap(Canvas.FIRE);
    Play.tick(3);
    assertEquals(1, game.shots.size());
    assertEquals(Player.STARTED, clip.getState());
  }

  @Test
  public void pickupGivesAmmoThatFireSpendsDownToZero() throws Exception
  {
    Game game = Play.level(1);
    // The pickup at 88, 180, 12, 40 spans x 88 to 99, a few steps to the left.
    Play.put(106, 196);
    Player clip = Play.freshSounds()[2];
    Play.hold(Canvas.LEFT, 2);
    assertEquals(1, game.hero.mode);
    assertEquals(10, game.ammoMode1);
    assertEquals(Player.STARTED, clip.getState());
    for (int i = 0; i < 10; i++)
    {
      Play.tap(Canvas.FIRE);
      Play.tick(3);
    }
    assertEquals(0, game.ammoMode1);
    // Cleared so the count shows only the next shot, which is none with no ammo left.
    game.shots.removeAllElements();
    Play.tap(Canvas.FIRE);
    Play.tick(3);
    assertEquals(0, game.shots.size());
  }

  @Test
  public void walkingThroughAHazardCostsOneKnockback() throws Exception
  {
    Game game = Play.level(1);
    // Walking left, the foot crosses HAZARD x 112 to 123. Health drops from 21 to 14, one
    // knockback of 7.
    Play.put(130, 196);
    Play.hold(Canvas.LEFT, 5);
    assertTrue(game.hero.isKnockedBack);
    assertEquals(14, game.health);
  }

  @Test
  public void fireAtAnEdgeJumpsTheGap() throws Exception
  {
    Game game = Play.level(1);
    // EDGE 36, 276, 60, 24 holds x 36 to 95. The jump lands at 121, on GROUND 96, 276, 80, 24.
    Play.put(48, 276);
    Play.tap(Canvas.FIRE);
    assertEquals(14, game.hero.state);
    Play.tick(8);
    assertEquals(0, game.hero.state);
    assertEquals(48 + 73, Play.footX());
    assertTrue(Game.onGround);
  }

  @Test
  public void walkingOffAnEdgeFallsToTheGroundBelow() throws Exception
  {
    Game game = Play.level(1);
    // Walking right from 54 leaves the EDGE zone over the gap, and the hero falls to GROUND 0,
    // 420.
    Play.put(54, 276);
    Play.hold(Canvas.RIGHT, 3);
    assertEquals(11, game.hero.state);
    Play.tick(14);
    assertEquals(0, game.hero.state);
    assertTrue(Game.onGround);
    assertTrue(Play.footY() >= 420);
  }

  @Test
  public void fireAtABarJumpsDownToTheFloorBelow() throws Exception
  {
    Game game = Play.level(1);
    // BAR 56, 196, 20, 24 spans x 56 to 75. The jump lands at 109, 276, on GROUND 96, 276, 80, 24.
    Play.put(66, 196);
    Play.tap(Canvas.FIRE);
    assertEquals(13, game.hero.state);
    Play.tick(16);
    assertEquals(0, game.hero.state);
    assertEquals(66 + 43, Play.footX());
    assertEquals(196 + 80, Play.footY());
    assertTrue(Game.onGround);
  }

  @Test
  public void hangingHeroClimbsUpOntoTheLedge() throws Exception
  {
    Game game = Play.level(1);
    // Zone 20 at 0, 396, 20, 48 spans x 0 to 19. The climb ends at 50, 372, on GROUND 20, 364, 36,
    // 24.
    Play.put(26, 432);
    Play.hold(Canvas.LEFT, 2);
    assertEquals(20, game.hero.state);
    Play.tap(Canvas.UP);
    assertEquals(21, game.hero.state);
    Play.tick(12);
    assertEquals(0, game.hero.state);
    assertEquals(14 + 36, Play.footX());
    assertEquals(432 - 60, Play.footY());
    assertTrue(Game.onGround);
  }

  @Test
  public void barHangWalkReleaseAndNetClimbDownToTheGround() throws Exception
  {
    Game game = Play.level(1);
    // Walking right from the level start passes zone 6, x 24 to 43, and reaches zone 8, x 84 to
    // 99, which play enters only from state 7.
    Play.press(Canvas.RIGHT);
    Play.tick(30);
    Play.release(Canvas.RIGHT);
    assertEquals(8, game.hero.state);
    Play.hold(Canvas.DOWN, 1);
    assertEquals(5, game.hero.state);
    assertEquals(-1, game.hero.facing);
    for (int i = 0; i < 6; i++)
      Play.tap(Canvas.DOWN);
    Play.tick(1);
    // play ends state 5 once the foot reaches GROUND 0, 196.
    assertEquals(0, game.hero.state);
    assertEquals(196, Play.footY());
  }

  @Test
  public void balanceBeamMovesOnWithThePromptedKeyAndDropsWithout() throws Exception
  {
    Game game = Play.level(1);
    Play.put(50, 372);
    // Zone 25 at 56, 364, 60, 24 spans x 56 to 115, so the beam ends when the foot reaches 116.
    Play.hold(Canvas.RIGHT, 2);
    assertEquals(25, game.hero.state);
    int x = game.hero.posX;
    tapAllArrows();
    // Each prompted key moves the hero 4 px along the beam.
    assertEquals(x + 4, game.hero.posX);
    // Across to the end of the beam, where he stands again
    for (int i = 0; i < 20 && game.hero.state == 25; i++)
      tapAllArrows();
    assertEquals(0, game.hero.state);
    assertTrue(Play.footX() >= 116);
    // Back on it, 26 ticks with no key and he falls to the floor below
    Play.put(80, 372);
    Play.tick(1);
    assertEquals(25, game.hero.state);
    // After 26 ticks with no key, the hero falls (state 11) to GROUND 0, 420.
    Play.tick(26);
    assertEquals(11, game.hero.state);
    Play.tick(10);
    assertEquals(0, game.hero.state);
    assertTrue(Play.footY() >= 420);
  }

  @Test
  public void idleOnANetTopClimbsDownIntoTheNet() throws Exception
  {
    Game game = Play.level(2);
    // The foot at 70, 100 stands on level 2's NET 60, 100, 40, 48, and the climb down ends on
    // GROUND 40, 148.
    Play.put(70, 100);
    Play.tick(6);
    assertEquals(22, game.hero.state);
    Play.tick(16);
    assertEquals(5, game.hero.state);
    Play.tap(Canvas.DOWN);
    Play.tick(1);
    assertEquals(0, game.hero.state);
    assertEquals(148, Play.footY());
  }

  @Test
  public void levelTwoEdgeClimbsUpToTheHigherGround() throws Exception
  {
    Game game = Play.level(2);
    // Level 2's EDGE 40, 196, 24, 24 spans x 40 to 63. The jump ends at 149, 180 on GROUND 136,
    // 180, 40, 24, 16 px higher.
    Play.put(50, 196);
    Play.tap(Canvas.FIRE);
    assertEquals(14, game.hero.state);
    Play.tick(8);
    assertEquals(0, game.hero.state);
    assertEquals(50 + 99, Play.footX());
    assertEquals(196 - 16, Play.footY());
    assertTrue(Game.onGround);
  }

  @Test
  public void fireAtCoverHidesWithoutShootingAndAgainComesOut() throws Exception
  {
    Game game = Play.level(2);
    // COVER 20, 76, 24, 48 holds the foot at 30, 100.
    Play.put(30, 100);
    Play.tap(Canvas.FIRE);
    Play.tick(4);
    assertEquals(23, game.hero.state);
    assertEquals(0, game.shots.size());
    Play.tap(Canvas.FIRE);
    Play.tick(4);
    assertEquals(0, game.hero.state);
  }

  @Test
  public void sniperAimsInsideTheScreenAndItsLastShotEndsTheLevel() throws Exception
  {
    Game game = Play.level(3);
    Play.put(144, 136);
    // Zone 3 at 148, 96, 28, 48 starts the sniper, and enter gives 5 shots with the crosshair at
    // the centre.
    Play.hold(Canvas.RIGHT, 2);
    assertEquals(3, game.hero.state);
    assertEquals(5, game.crosshairShots);
    Play.hold(Canvas.LEFT, 2);
    assertEquals(-12, game.crosshairX);
    Play.hold(Canvas.UP, 30);
    assertTrue(Game.centerY - 7 + game.crosshairY > 48 - 6);
    Player clip = Play.freshSounds()[6];
    Play.tap(Canvas.FIRE);
    assertEquals(1, game.sniperShots.size());
    assertEquals(4, game.crosshairShots);
    assertEquals(Player.STARTED, clip.getState());
    for (int i = 0; i < 4; i++)
      Play.tap(Canvas.FIRE);
    // The fifth shot sets state 27, and the next tick ends the level.
    Play.tick(1);
    assertEquals(22, game.gameState);
  }

  @Test
  public void boardSlidesOffThenFiresThenTheHeroBecomesTheCrosshair() throws Exception
  {
    Game game = Play.level(4);
    // Foot y 142 is above the board zone, which starts at y 148; DOWN takes the foot into it.
    Play.put(6, 142);
    Play.hold(Canvas.DOWN, 2);
    assertEquals(26, game.hero.state);
    Play.press(Canvas.RIGHT);
    Play.tick(4);
    Play.release(Canvas.RIGHT);
    assertEquals(2, game.boardState);
    int x = game.hero.posX;
    // Off the board, boardState is 2 and the hero stands still.
    Play.tick(1);
    assertEquals(x, game.hero.posX);
    Player clip = Play.freshSounds()[5];
    Play.tap(Canvas.FIRE);
    assertEquals(1, game.shots.size());
    assertEquals(Player.STARTED, clip.getState());
    // 48 ticks of the board countdown turn the hero into state 3. On level 4 this crosshair is
    // drawn at the hero's position and moves 6 px a tick.
    Play.tick(48);
    assertEquals(3, game.hero.state);
    Play.hold(Canvas.RIGHT, 1);
    assertEquals(x + 6, game.hero.posX);
    for (int i = 0; i < 5; i++)
      Play.tap(Canvas.FIRE);
    Play.tick(1);
    assertEquals(22, game.gameState);
  }

  @Test
  public void commandoSequenceDrawsBothFiguresAndWinsTheGame() throws Exception
  {
    Game game = Play.level(5);
    // Zone 28 at 96, 116, 24, 48 of level 5 starts the sequence.
    Play.put(90, 140);
    Play.hold(Canvas.RIGHT, 2);
    assertEquals(28, game.hero.state);
    assertNotNull(Hero.sprites[17]);
    assertNotNull(Hero.sprites[18]);
    assertEquals(32 * 4, Hero.sheetRects.length);
    Play.tick(45);
    assertEquals(22, game.gameState);
  }

  @Test
  public void stateZonesStartOnlyFromTheirStates() throws Exception
  {
    Game game = Play.level(1);
    // Crawling into the hang zone
    Play.put(26, 432);
    Play.tick(1);
    // Zone 20 starts only from states 0, 1 or 4, so a hero forced to 16 crawls through it instead
    // of hanging.
    game.hero.state = 16;
    Play.hold(Canvas.LEFT, 4);
    assertTrue(Play.footX() < 20);
    assertEquals(15, game.hero.state);
    // Walking into the bar's release zone, which only hang-walking enters
    Play.level(1);
    // Zone 8 spans x 84 to 99 and y 76 to 123, so the foot at y 100 is inside once x passes 84,
    // yet state 0 stays.
    Play.put(80, 100);
    Play.tick(1);
    Play.hold(Canvas.RIGHT, 2);
    assertTrue(Play.footX() >= 84);
    assertEquals(0, game.hero.state);
  }

  @Test
  public void usedPickupStaysUsedUntilTheLevelStartsAgain() throws Exception
  {
    Game game = Play.level(1);
    // Foot x 100 is just right of the pickup at x 88 to 99.
    Play.put(100, 196);
    Play.hold(Canvas.LEFT, 1);
    assertEquals(10, game.ammoMode1);
    game.ammoMode1 = 0;
    Play.hold(Canvas.RIGHT, 3);
    Play.hold(Canvas.LEFT, 3);
    assertEquals(0, game.ammoMode1);
    // startLevel makes a fresh zoneUsed, so the pickup works again.
    game.startLevel(1);
    Play.put(100, 196);
    Play.hold(Canvas.LEFT, 1);
    assertEquals(10, game.ammoMode1);
  }
}
