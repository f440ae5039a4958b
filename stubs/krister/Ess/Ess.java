// Stand-in for the Ess audio library, which no registry serves: only the members that the
// sketch calls.
package krister.Ess;

import processing.core.PApplet;

public class Ess {
	static PApplet applet;
	
	/**
	 * Keeps the sketch, so that a channel finds its file where the sketch finds its own.
	 */
	public static void start(PApplet sketch){
		applet = sketch;
	}
}
