/*
 * Plays one sound at a time through an MMAPI Player. queuedData holds the sound to start next, and
 * pendingData holds one that waits for the current sound to end. playSound uses a mode from 100 to
 * 105 to decide whether to stop, skip, wait behind or fade into the current sound, but it only
 * fills these fields. Each update call then starts queued sounds through startPlayer and, while
 * fading, moves the volume in steps of 10. pause counts nested calls in pauseDepth, and update
 * does nothing while it is above 0.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    /**
     * Indexed by sound type; types 2 and 4 have no MIME type.
     */
    private static final String[] mimeTypes = {"audio/wav", "audio/midi", null, "audio/amr", null};
    public static int playbackMode = 2;
    public static Player player;
    private static int playerState;
    public static int pendingSoundId = -1;
    private static byte[] queuedData;
    private static byte queuedType;
    private static int queuedLoops;
    private static byte[] pendingData;
    private static byte pendingType;
    private static int pendingLoops;
    private static VolumeControl volumeControl;
    private static int maxVolume = 100;
    private static int fadeVolume;
    private static int fadeStep;
    private static boolean fading;
    private static boolean busy;
    public static int pauseDepth = 0;

    private static void playSound(byte[] data, int offset, byte type, int mode, int loops)
    {
        if (0 == playbackMode || data == null)
        {
            return;
        }
        // Mode 100 stops the current sound and queues the new one, and 101 plays only if nothing
        // is playing. 102 waits behind a playing sound, 103 fades the current sound out and the
        // new one in, 104 stops and fades in from silence, and 105 queues without stopping. State
        // 400 is Player.STARTED.
        if (mode < 100 || mode > 105)
        {
            return;
        }
        boolean isPlaying = (player != null && player.getState() == 400);
        // With pendingSoundId at 0 and a sound playing, modes 101, 102 and 105 are dropped. If
        // nothing is playing and the screen is paused, stop clears the queue first.
        if (pendingSoundId == 0)
        {
            if (isPlaying)
            {
                switch (mode)
                {
                case 101:
                case 102:
                case 105:
                    return;
                }
            }
            else if (ScreenManager.paused)
            {
                stop();
            }
        }
        if (101 == mode && isPlaying)
        {
            return;
        }
        if (102 == mode)
        {
            if (isPlaying)
            {
                pendingData = data;
                pendingType = type;
                pendingLoops = loops;
            }
            else
            {
                queuedData = data;
                queuedType = type;
                queuedLoops = loops;
                pendingSoundId = 0;
            }
            return;
        }
        // Fading needs volumeControl, which startPlayer fetches only in playbackMode 2, so in mode
        // 1 a fade becomes a plain stop and play.
        if (1 == playbackMode && (103 == mode || 104 == mode))
        {
            mode = 100;
        }
        if (103 == mode)
        {
            if (isPlaying)
            {
                fading = true;
                // Trace with maxVolume 100: update lowers the volume from 100 by 10 per call down
                // to 0, then starts the queued sound and raises it by 10 per call until 100 ends
                // the fade.
                fadeVolume = maxVolume;
            }
            else
            {
                mode = 104;
            }
        }
        if (104 == mode)
        {
            stop();
            fading = true;
            fadeVolume = 0;
        }
        if (100 == mode)
        {
            stop();
        }
        queuedData = data;
        queuedType = type;
        queuedLoops = loops;
        pendingSoundId = 0;
        pauseDepth = 0;
    }

    public static void startSound(int soundId, byte soundType, int loops)
    {
        if (0 == playbackMode)
        {
            return;
        }
        // Queues sound (1, 0) from ImageLoader as type 1 in mode 105 with loop count -1, which
        // setLoopCount treats as endless.
        byte[] data = ImageLoader.loadSound(1, 0);
        playSound(data, 0, (byte) 1, 105, -1);
    }

    public static synchronized void stop()
    {
        pauseDepth = 0;
        // While startPlayer runs, busy keeps stop from clearing the queue or closing the player
        // being built.
        if (!busy)
        {
            queuedData = null;
        }
        if (!busy && player != null)
        {
            try
            {
                player.stop();
                playerState = 300;
                player.deallocate();
            }
            catch (Exception e)
            {
            }
            player.close();
            player = null;
            volumeControl = null;
            fading = false;
        }
    }

    public static void update()
    {
        if (pauseDepth > 0)
        {
            return;
        }
        if (player != null)
        {
            playerState = player.getState();
        }
        else
        {
            playerState = -10;
        }
        // A waiting sound starts through mode 100 once the current one is no longer started and
        // nothing else is queued.
        if (playerState != 400 && pendingData != null && queuedData == null)
        {
            playSound(pendingData, 0, pendingType, 100, pendingLoops);
            pendingData = null;
        }
        if (fading)
        {
            if (fadeVolume == maxVolume)
            {
                fadeStep = -10;
            }
            if (fadeVolume == 0)
            {
                fadeStep = 10;
                try
                {
                    startPlayer();
                }
                catch (Exception e)
                {
                    // If startPlayer throws, busy would stay true and block stop and pause, so it
                    // is cleared here and the fade is abandoned.
                    busy = false;
                    fading = false;
                    return;
                }
                finally
                {
                    queuedData = null;
                }
            }
            fadeVolume += fadeStep;
            if (fadeVolume < 0)
            {
                fadeVolume = 0;
            }
            if (fadeVolume >= maxVolume)
            {
                fadeVolume = maxVolume;
                fading = false;
            }
            volumeControl.setLevel(fadeVolume);
        }
        else if (queuedData != null)
        {
            try
            {
                startPlayer();
            }
            catch (Exception e)
            {
                busy = false;
            }
            queuedData = null;
        }
    }

    private static synchronized void startPlayer() throws Exception
    {
        if (0 == playbackMode || maxVolume <= 0)
        {
            return;
        }
        busy = true;
        ByteArrayInputStream stream = new ByteArrayInputStream(queuedData);
        byte streamType = queuedType;
        queuedData = null;
        if (player != null)
        {
            player.close();
            player = null;
        }
        player = Manager.createPlayer(stream, mimeTypes[streamType]);
        player.realize();
        player.prefetch();
        switch (streamType)
        {
        case 0:
        case 1:
        case 3:
            VolumeControl control = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
            control.setLevel(maxVolume);
            break;
        case 2:
        default:
            break;
        }
        // setLoopCount rejects 0, so 0 keeps the player's default of a single play.
        if (queuedLoops != 0)
        {
            player.setLoopCount(queuedLoops);
        }
        if (2 == playbackMode)
        {
            volumeControl = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
            volumeControl.setLevel(maxVolume);
        }
        // While the canvas is paused the player is left prefetched and not started.
        if (!ScreenManager.paused)
        {
            player.start();
        }
        busy = false;
    }

    public static synchronized void pause()
    {
        if (pauseDepth++ > 0)
        {
            return;
        }
        if (player != null && player.getState() == 400 && !busy)
        {
            try
            {
                player.stop();
                playerState = 300;
            }
            catch (Exception e)
            {
            }
        }
    }

    public static void reset()
    {
        player = null;
        queuedData = null;
        pendingData = null;
        volumeControl = null;
    }
}
