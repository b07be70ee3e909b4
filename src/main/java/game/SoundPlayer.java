/*
 * Manages one MMAPI Player per sound. The settings come from a shared int table with 11 slots per
 * sound. Slot 0 holds the play state: 0 after start, 1 after stop, 3 after pauseAll. Slot 1 holds
 * flag bits, slot 2 the format code and slot 7 a volume option index. openPlayer creates, realizes
 * and prefetches a player. startPlayer sets the volume and starts it. stopPlayer stops it and
 * releases it unless the sound is cached. pauseAll and resumeAll use the state slot. playerUpdate
 * tracks the end of a sound through the listener registered at open.
 */
package game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import unnamed.HG;

// Sound player management - handles audio playback
public final class SoundPlayer implements PlayerListener {

    /**
     * This is the same array object as GameUtil.playerData, so writes to the state slots here are
     * seen there as well.
     */
    private static int[] data = null;  // Player table, 11 entries per player
    private static Player[] players = null;  // Active players

    public SoundPlayer() {
        data = GameUtil.playerData;
        // The player array has one entry per 11-int record. For example, a 33-entry table gives 3
        // players.
        players = new Player[data.length / 11];  // 11 entries per player
    }

    // Open a sound player
    public final void openPlayer(int index) {
        try {
            int offset = index * 11;
            int flags = data[offset + 1];
            Player player = players[index];
            String contentType = null;

            // An existing player is reused. A flags value of -1 marks a sound that gets no player.
            if (player == null && flags != -1) {
                switch (data[offset + 2]) {  // 1=MIDI, 2=AMR, 4=MMF, 6=WAV, 7=MPEG
                    case 1:
                        contentType = "audio/midi";
                        break;
                    case 2:
                        contentType = "audio/amr";
                        break;
                    case 4:
                        contentType = "audio/mmf";
                        break;
                    case 6:
                        contentType = "audio/x-wav";
                        break;
                    case 7:
                        contentType = "audio/mpeg";
                        break;
                }

                // A format code missing from the switch leaves contentType null, and null is
                // passed to createPlayer.
                player = players[index] = Manager.createPlayer(GameUtil.getPlayerStream(index), contentType);
                if (player != null) {
                    try {
                        // A failure in realize or prefetch is ignored. The player is kept, and
                        // startPlayer prefetches again if needed.
                        player.realize();
                    } catch (Throwable e) {
                    }
                    try {
                        player.prefetch();
                    } catch (Throwable e) {
                    }
                    player.addPlayerListener(this);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Start playing a sound
    public static void startPlayer(int index) {
        try {
            Player player = players[index];
            int state = 0;

            if (player != null) {
                state = player.getState();
            }

            // A sound that was never opened, or was released by stopPlayer, does nothing here.
            if (player == null) {
                return;
            }

            // Other states than PREFETCHED and CLOSED are prefetched before start.
            if (state != Player.PREFETCHED && state != Player.CLOSED) {
                player.prefetch();
            }

            int offset = index * 11;
            // A volume slot of -1 leaves the player's volume unchanged.
            if (data[offset + 7] != -1) {
                int volume;
                // When both flag bits 32 and 16 are set, the louder of options 4 and 5 is used.
                if ((data[offset + 1] & 32) != 0 && (data[offset + 1] & 16) != 0) {
                    // Use the louder of volume channels 4 and 5
                    volume = Math.max(HG.getOption(4), HG.getOption(5));
                } else {
                    volume = HG.getOption(data[offset + 7]);
                }
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
            }

            player.start();
            // The state slot is set to playing only after start returns. If start throws, the slot
            // keeps its old value.
            data[offset] = 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Stop a sound player
    public final void stopPlayer(int index) {
        try {
            int offset = index * 11;
            Player player = players[index];

            // The sound is marked stopped before the checks, so even a sound that never opened
            // reads as stopped.
            data[offset] = 1;

            if (player == null || player.getState() == Player.CLOSED) {
                return;
            }

            if (player.getState() == Player.STARTED) {
                player.stop();
            }

            // Without flag bit 2 the player is released and must be opened again before its next
            // start.
            if ((data[offset + 1] & 2) == 0) {
                // Release the player unless flag bit 2 keeps it cached
                try {
                    player.removePlayerListener(this);
                    // Deallocating moves a prefetched player back to REALIZED, so the check below
                    // then closes it.
                    if (player.getState() == Player.PREFETCHED) {
                        player.deallocate();
                    }
                    // Close runs only when the player is REALIZED or UNREALIZED after deallocation.
                    if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
                        player.close();
                    }
                    // The entry is cleared only when every release step ran without throwing.
                    players[index] = null;
                } catch (Throwable e) {
                }
            }
        } catch (Throwable e) {
        }
    }

    // Pause all sounds
    public static void pauseAll() {
        for (int i = 0; i < GameUtil.playerCount; i++) {
            // Only playing sounds are suspended and marked 3, so resumeAll does not restart sounds
            // that were stopped.
            if (data[i * 11] == 0) {
                GameUtil.suspendPlayer(i);
                data[i * 11] = 3;
            }
        }
    }

    // Resume all sounds
    public static void resumeAll() {
        for (int i = 0; i < GameUtil.playerCount; i++) {
            // This loop leaves the state slot as it is.
            if (data[i * 11] == 3) {
                GameUtil.resumePlayer(i);
            }
        }
    }

    // Player listener callback
    public final void playerUpdate(Player player, String event, Object data) {
        try {
            int index = -1;
            // Finds the index of the player that raised the event. If none matches, the index
            // stays -1 and the event is ignored.
            for (int i = 0; i < GameUtil.playerCount; i++) {
                if (players[i] == player) {
                    index = i;
                    break;
                }
            }
            if (index != -1 && event.equals("endOfMedia")) {
                GameUtil.onPlayerEnd(index);
            }
        } catch (Throwable e) {
        }
    }

    // Adjust volume for a sound type
    public static void adjustVolume(int type) {
        int found = -1;

        // For type 4, the first playing sound with flag bit 8 gets its volume set again from its
        // own option slot.
        if (type == 4) {
            for (int i = 0; i < players.length; i++) {
                if (data[i * 11] == 0 && (data[i * 11 + 1] & 8) != 0) {
                    found = i;
                    break;
                }
            }

            if (found != -1) {
                int offset = found * 11;
                if (data[offset + 7] != -1) {
                    ((VolumeControl) players[found].getControl("VolumeControl")).setLevel(HG.getOption(data[offset + 7]));
                }
            } else {
                // When no such sound is playing, and for every other type,
                // GameUtil.resumePlayer(21) is called.
                GameUtil.resumePlayer(21);
            }
        } else {
            GameUtil.resumePlayer(21);
        }
    }

    // Re-apply the volume of the first playing sound with flag bit 8
    public static void applyVolume() {
        // Does nothing while option 4 is zero or less.
        if (HG.getOption(4) > 0) {
            int found = -1;
            for (int i = 0; i < players.length; i++) {
                if (data[i * 11] == 0 && (data[i * 11 + 1] & 8) != 0) {
                    found = i;
                    break;
                }
            }

            if (found != -1) {
                int offset = found * 11;
                if (data[offset + 7] != -1) {
                    ((VolumeControl) players[found].getControl("VolumeControl")).setLevel(HG.getOption(data[offset + 7]));
                }
            }
            // Sets the volume level that GameUtil already holds again, whether or not a flag-8
            // sound was found.
            GameUtil.setVolumeLevel(GameUtil.getVolumeLevel());
        }
    }
}
