/*
 * Plays a fixed set of sound resources by index, keeping all state in static fields. playSound
 * reads a resource's bytes on first use, builds a player for it and starts it; release and
 * releaseAll stop and free players. Clips use the Nokia Sound API and MIDI entries use an MMAPI
 * Player. The constructor must run before playSound because it allocates the players array. Only
 * one sound plays at a time, and a new start is refused until 500 ms after the last one.
 */
package com.ea.blockd;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioController {

    /**
     * Parallel arrays: soundTypes[i] marks soundNames[i] as a clip (0) or MIDI (1), which picks
     * both the resource extension and the kind of player.
     */
    private static String[] soundNames = {"theme", "alarm", "time-out", "dropwild", "earnwild", "f3", "gameover", "gamestart", "heart", "imperfect", "newrecord", "perfect", "ready3a", "ready3b", "time-up", "clear1", "clear2", "clear3", "clear5", "clear10", "clear15"};
    private static byte[] soundTypes = {1, 0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final String MIDI_MIME_TYPE = "audio/midi";
    /**
     * Time of the last successful start; -1 means no wait is due before the next sound.
     */
    private static long lastPlayTime = -1L;
    private static int currentIndex = -1;
    /**
     * Each slot holds a Sound for a clip or a Player for MIDI, or null when not loaded.
     */
    private static Object[] players = null;
    private static boolean musicLooping = false;
    private static byte[][] soundData = new byte[soundNames.length][];
    private static final int MIN_PAUSE = 500;
    private static final int TYPE_MIDI = 1;
    private static final int TYPE_CLIP = 0;
    static int lastIndex = -1;

    public AudioController() {
        players = new Object[soundNames.length];
    }

    public synchronized final boolean isMuted() {
        return false;
    }

    public synchronized final void playSound(int i) {
        // Index 0 is the looping theme music; don't restart it while it is looping.
        if (i == 0 && musicLooping) {
            return;
        }
        if (lastPlayTime != -1) {
            long d = System.currentTimeMillis() - lastPlayTime;
            if (d < MIN_PAUSE) {
                return;
            }
        }
        // Any new sound ends a looping theme, because release clears musicLooping. For example,
        // with the theme looping, playSound(1) called 600 ms later stops the theme and plays index
        // 1.
        if (currentIndex != -1) {
            release(currentIndex);
        }
        if (soundData[i] == null || soundData[i].length == 0) {
            readResource(i);
        }
        // Releasing i first means each play builds a fresh player, so the null check below
        // normally loads.
        release(i);
        try {
            if (players[i] == null) {
                load(i);
            }
        } catch (Exception ex) {
        }

        if (players[i] != null) {
            if (soundTypes[i] == TYPE_CLIP) {
                try {
                    ((Sound) (players[i])).setGain(255);
                    ((Sound) (players[i])).play(i == 0 ? 0 : 1);
                    currentIndex = i;
                    lastPlayTime = System.currentTimeMillis();
                    return;
                } catch (Exception ex) {
                    // On failure the player is rebuilt for the next call; currentIndex and
                    // lastPlayTime stay unchanged.
                    release(i);
                    load(i);
                }
            } else {
                try {
                    // Only the theme loops: a loop count of -1 repeats it until it is released,
                    // and musicLooping then makes later theme requests return early.
                    if (i == 0) {
                        ((Player) (players[i])).setLoopCount(-1);
                        musicLooping = true;
                    }
                    ((Player) (players[i])).start();
                    currentIndex = i;
                    lastPlayTime = System.currentTimeMillis();
                    return;
                } catch (Exception e) {
                    release(i);
                    load(i);
                }
            }
        }
    }

    /**
     * Lets the theme start at once: the pause between sounds is not waited for while the theme is
     * not looping.
     */
    public synchronized final void startMusic() {
        if (!musicLooping) {
            lastPlayTime = -1L;
        }
    }

    public synchronized final void stop() {
        releaseAll();
    }

    public static void stopAll() {
        releaseAll();
    }

    /**
     * Clears musicLooping on every call, even for -1. Each stop and free step has its own try, so
     * one failure does not skip the rest.
     */
    private static void release(int i) {
        musicLooping = false;
        if (i == -1) {
            return;
        }
        if (soundTypes[i] == TYPE_CLIP) {
            if (players[i] != null) {
                try {
                    ((Sound) (players[i])).stop();
                } catch (Exception e) {
                }
                try {
                    ((Sound) (players[i])).release();
                } catch (Exception e) {
                }
                players[i] = null;
            }
        } else if (players[i] != null) {
            try {
                ((Player) (players[i])).stop();
            } catch (Exception e) {
            }
            try {
                ((Player) (players[i])).deallocate();
            } catch (Exception e) {
            }

            try {
                ((Player) (players[i])).close();
            } catch (Exception e) {
            }

            players[i] = null;
        }
    }

    /**
     * The 500 ms pause still applies after a stop, because lastPlayTime is kept.
     */
    private static void releaseAll() {
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                release(i);
                players[i] = null;
            }
            currentIndex = -1;
        }
        // Release as much resources as possible.
        System.gc();
    }

    private static void load(int i) {
        if (players[i] != null) {
            release(i);
        }
        try {
            if (soundTypes[i] == TYPE_MIDI) {
                // The player is realized and prefetched here so that start() in playSound has less
                // to do. If no volume control is available, the Throwable catch ignores it.
                players[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), MIDI_MIME_TYPE);
                ((Player) (players[i])).realize();
                try {
                    VolumeControl vc = (VolumeControl) ((Player) (players[i])).getControl("VolumeControl");
                    vc.setLevel(75);
                } catch (Throwable e) {
                }

                ((Player) (players[i])).prefetch();
            } else {
                players[i] = new Sound(soundData[i], Sound.FORMAT_TONE);
            }

            Thread.sleep(5L);
        } catch (Exception e) {
            // After a failure the slot is left null, and playSound checks for that before playing.
            players[i] = null;
        }
    }

    private static void readResource(int i) {
        // For example, index 1 ("alarm", type 0) resolves to /alarm.ott, and index 0 resolves to
        // /theme.mid.
        String name = "/" + soundNames[i] + (soundTypes[i] == TYPE_CLIP ? ".ott" : ".mid");
        InputStream in = AudioController.class.getResourceAsStream(name);
        int dataRead = 0;
        try {
            // The buffer size comes from available(), and the loop reads until the buffer is full
            // or the stream ends. Any exception leaves soundData[i] unchanged, so the next
            // playSound tries again.
            int length = in.available();
            byte[] buf = new byte[length];
            while (dataRead < length) {
                // Read data.
                int count = in.read(buf, dataRead, length - dataRead);
                // Stop at the end of the stream.
                if (count < 0) {
                    break;
                }
                dataRead += count;
            }
            soundData[i] = buf;
        } catch (Exception ex) {
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
            }
        }
    }
}
