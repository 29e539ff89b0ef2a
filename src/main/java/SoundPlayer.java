/*
 * Plays one of seven MIDI clips kept in memory through a single shared Player. loadSounds closes
 * any existing player and reads the seven clips into byte arrays through
 * AppController.readResource. playSound then closes the previous player, builds a new one from the
 * chosen clip, realizes it, sets full volume and starts it. The static fields record which clip
 * was requested and which is current. loadSounds has to run before playSound, because playSound
 * reads from soundData.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer{
    private static Player player;
    public static int requestedSound = -1;
    public static int currentSound;
    public static int pausedSound = -1;
    private static byte[][] soundData;

    public static void loadSounds(){
        try{
            releasePlayer();

            soundData = new byte[7][];
            
            // Clip i is read from resource index 21 + i, so the indices run from 21 to 27, and a
            // garbage collection is requested before each read.
            for(int i=0; i<7; i++){
                System.gc();
                soundData[i] = AppController.readResource("/b", 21 + i, AppController.bitmapTable);
            }

            requestedSound = -1;
        } catch(Exception e){
        }
    }

    private static void releasePlayer(){
        if(player != null) player.close();
        soundData = null;
        player = null;
    }
  
    public static void playSound(int sound){
        if(sound < 0 || sound > 6) return;
        // sound is switched off in the settings
        if(AppController.saveBuffer[0] == 1) return;
        
        try{
            if(soundData[sound] == null) return;
            // Returns early when the same clip is already playing, so repeated calls don't restart
            // it.
            if(player != null &&
               player.getState() == Player.STARTED &&
               currentSound == sound) return;
            
            // currentSound starts at 0, so this branch runs on the first call, and stopSound
            // simply returns while player is still null.
            if(currentSound >= 0){
                stopSound();
            }
                
            // realize comes before setVolume because the VolumeControl is fetched from the
            // realized player.
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), "audio/midi");
            player.realize();
            setVolume(100);
            player.start();
            requestedSound = sound;
            currentSound = sound;
        } catch(Exception e){
            System.out.println("Exception at playSound: " + e);
        }
    }
    
    public static void stopSound(){
        try{
            if(player == null) return;

            player.close();
            player = null;
        } catch (Exception e){
        }
    }

    /**
     * Sets the VolumeControl level, which runs from 0 to 100, so playSound's 100 is full volume.
     */
    private static void setVolume(int volume) {
        VolumeControl volControl = (VolumeControl)((Controllable)player).
                getControl("VolumeControl");
        volControl.setLevel(volume);
    }
}
