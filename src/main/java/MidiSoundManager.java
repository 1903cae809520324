/*
 * Loads a fixed set of MIDI resources into realized players and lets the game start or stop each
 * clip by its index in the path table. The constructor calls initialize. If loading succeeds, it
 * sets the shared Game.soundEnabled flag true and starts a minimum-priority thread running this
 * object. Any exception during loading sets the flag false and empties every player slot. Playing,
 * stopping and stopAll are synchronized on this instance, so calls from different threads run one
 * at a time.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiSoundManager implements Runnable {
    /**
     * A position in this array is the sound number passed to playSound and stopSound; players is
     * sized from its length, so the two stay aligned.
     */
    public static final String[] soundPaths = new String[] { "/sound/menu.mid", "/sound/win.mid", "/sound/powerup.mid", "/sound/explosion.mid", "/sound/lose.mid", "/sound/bulletfire.mid", "/sound/sniperfire.mid"};
    public Player[] players;
    private Game host;
    private Vector queue;
    
    public MidiSoundManager(final Game host) {
        this.players = new Player[MidiSoundManager.soundPaths.length];
        this.host = host;
        this.queue = new Vector(11);
        this.initialize();
    }
    
    public final void initialize() {
        try {
            for (int i = 0; i < this.players.length; ++i) {
                // If creating any player fails, the loop ends early and control jumps to the catch
                // below.
                final InputStream stream = getClass().getResourceAsStream(MidiSoundManager.soundPaths[i]);
                final Player player = Manager.createPlayer(stream, "audio/midi");
                // With a loop count of 1, each start plays the clip once.
                player.setLoopCount(1);
                // Realizing here moves that setup work out of the first playSound call.
                player.realize();
                this.players[i] = player;
            }
            Game.soundEnabled = true;
            final Thread thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
        catch (Exception ex) {
            // Players loaded before the failure are dropped too, so the array ends up either fully
            // loaded or all null.
            Game.soundEnabled = false;
            for (int j = 0; j < this.players.length; ++j) {
                this.players[j] = null;
            }
        }
    }
    
    @Override
    public final void run() {
    }
    
    /**
     * An index outside 0..6 matches no case and returns silently; for example, playSound(7) does
     * nothing. Exceptions from start are printed and then swallowed.
     */
    public final synchronized void playSound(final int n) {
        try {
            switch (n) {
                case 0: {
                    this.players[0].start();
                    break;
                }
                case 1: {
                    this.players[1].start();
                    break;
                }
                case 2: {
                    this.players[2].start();
                    break;
                }
                case 3: {
                    this.players[3].start();
                    break;
                }
                case 4: {
                    this.players[4].start();
                    break;
                }
                case 5: {
                    this.players[5].start();
                    break;
                }
                case 6: {
                    this.players[6].start();
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Mirrors playSound: an unknown index is ignored, and exceptions from stop are printed, not
     * rethrown.
     */
    public final synchronized void stopSound(final int n) {
        try {
            switch (n) {
                case 0: {
                    this.players[0].stop();
                    break;
                }
                case 1: {
                    this.players[1].stop();
                    break;
                }
                case 2: {
                    this.players[2].stop();
                    break;
                }
                case 3: {
                    this.players[3].stop();
                    break;
                }
                case 4: {
                    this.players[4].stop();
                    break;
                }
                case 5: {
                    this.players[5].stop();
                    break;
                }
                case 6: {
                    this.players[6].stop();
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final synchronized void stopAll() {
        try {
            for (int i = 0; i < this.players.length; ++i) {
                // Only players currently in the STARTED state are stopped; the others are left as
                // they are.
                if (this.players[i].getState() == Player.STARTED) {
                    this.players[i].stop();
                }
            }
            // The queue is emptied before notify, so a thread waiting on this monitor wakes to
            // find it empty.
            this.queue.removeAllElements();
            notify();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
