// Stand-in for the Ess audio library's AudioChannel: only the members that the sketch calls.
// It plays on a javax.sound line where the machine has one; with none it keeps its state and
// plays nothing.
package krister.Ess;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

public class AudioChannel {
	/** 2 while playing, 1 when not. */
	public int state = 1;
	private Clip clip;
	private int loops;
	
	/**
	 * Loads and decodes a WAV file found as the sketch finds its files: the data folder, then
	 * the classpath.
	 */
	public AudioChannel(String file){
		InputStream in = Ess.applet.createInput(file);
		if(in == null) throw new RuntimeException("Cannot find the sound file " + file);
		AudioInputStream audio;
		byte[] data;
		try{
			audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
			data = audio.readAllBytes();
			audio.close();
		}catch(Exception e){
			throw new RuntimeException("Cannot read the sound file " + file, e);
		}
		try{
			clip = AudioSystem.getClip();
			clip.open(audio.getFormat(), data, 0, data.length);
			clip.addLineListener(e -> {
				if(e.getType() == LineEvent.Type.STOP && clip.getFramePosition() >= clip.getFrameLength()) state = 1;
			});
		}catch(Exception e){
			// No sound line on this machine.
			clip = null;
		}
	}
	
	/**
	 * Plays from the start and repeats loops more times; -1 loops for ever.
	 */
	public void play(int loops){
		this.loops = loops;
		if(clip != null) clip.setFramePosition(0);
		resume();
	}
	
	public void stop(){
		if(clip != null) clip.stop();
		state = 1;
	}
	
	/**
	 * Goes on from where stop() left off.
	 */
	public void resume(){
		if(clip != null) clip.loop(loops < 0 ? Clip.LOOP_CONTINUOUSLY : loops);
		state = 2;
	}
}
