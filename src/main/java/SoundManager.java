import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The game's sounds, played as tones: track 4 when a tip pops up, 6 when the bus crashes.
 */
public final class SoundManager
{
    static void playTrack(int track)
    {
        try
        {
            if (track == 4)
                Manager.playTone(84, 120, 60);
            else if (track == 6)
                Manager.playTone(40, 200, 90);
        }
        catch (MediaException e)
        {
            // The phone has no tone device: the game goes on without sound.
        }
    }
}
