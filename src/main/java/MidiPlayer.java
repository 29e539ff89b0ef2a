/*
 * Keeps five MIDI tracks in memory and plays one at a time through the MIDP media API. loadTracks
 * must run first; play then builds a fresh Player for each request and stop closes it, both
 * sharing the static player and track index.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {

    private static byte[][] tracks;    //midi data skladieb
    private static Player player;
    public static int currentTrack;   //indikátor aktúlánej melódie

    public static void loadTracks() {
        try {
            releaseTracks();
            // If a read throws, the later slots stay null and play skips them.
            tracks = new byte[5][];

            for (int i = 0; i < 5; i++) {
                System.gc();
                // Reads resource entries 23 to 27 into slots 0 to 4.
                tracks[i] = AppController.readResource("/b", 23 + i, AppController.bitmapTable);
            }
        } catch (Exception e) {
        }
    }

    private static void releaseTracks() {
        stop();
        tracks = null;
        System.gc();
    }

    public static void play(int trackNumber) {
        if (trackNumber < 0 || trackNumber >= 5) {
            return;
        }

        if (AppController.saveBuffer[0] == 1) {
            return;
        }

        try {
            // Before loadTracks has run, tracks is null and the resulting exception is swallowed.
            if (tracks[trackNumber] == null) {
                return;
            }

            // Requesting the track that is already started does not restart it.
            if (player != null && player.getState() == Player.STARTED && currentTrack == trackNumber) {
                return;
            }

            if (currentTrack >= 0) {
                stop();
            }

            player = Manager.createPlayer(new ByteArrayInputStream(tracks[trackNumber]), "audio/midi");

            player.realize();
            // Plays the track once, without looping.
            player.setLoopCount(1);
            player.prefetch();
            player.start();

            // Set only after start succeeds.
            currentTrack = trackNumber;
        } catch (Exception e) {
        }
    }


    public static void stop() {
        try {
            if (player == null) {  //nic nehraje
                return;
            }

            // A stopped player returns to PREFETCHED, so the next check also deallocates it.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }

            if (player.getState() == Player.PREFETCHED) {
                player.deallocate();
            }

            player.close();
            player = null;
            System.gc();
        } catch (Exception e) {
        }
    }
}
