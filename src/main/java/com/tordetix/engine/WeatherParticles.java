package com.tordetix.engine;

import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.GameWorld;
import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen-space weather. MODE_LINE draws falling lines that leave ground splashes; MODE_DOT draws
 * drifting squares. Call update and draw once each per frame.
 */
public class WeatherParticles {
	
	/**
	 *  Attribute IDs
	 */
	public static final int ATTR_LENGTH = 0;
	public static final int ATTR_COUNT = 1;
	public static final int ATTR_SPEED = 2;
	public static final int ATTR_SPREAD = 3;	
	public static final int ATTR_WIND = 4;	
	public static final int ATTR_COLOR = 5;	
	public static final int ATTR_LIFETIME = 6;	
	public static final int ATTR_MAX_SPLASHES = 7;
	public static final int ATTR_STOP_TIME = 8;
	
	/**
	 * Rendering mode IDs
	 */
	public static final int MODE_LINE = 0;
	public static final int MODE_DOT = 1;
	
	
	private int length; // pixel length of each particle
	private int speedBase; // base fall speed
	private int spread; // % variance of the fall speed
	private short particles[][]; // parameter rows, one entry per particle
	private int count; // number of particles
	private int mode;
	private int wind; // force to blow rain to side positive = right neg = left
	private int color;
	private int lifetime;
	private int maxSplashes;
	private int stopTime;
	private Vector splashes = new Vector(); //of drops hitting the ground
	
	/**
	 * One generator is shared by all instances.
	 */
	private static final LcgRandom RANDOM = new LcgRandom(                          
            GameUtil.currentTimeMillis());
	
	public WeatherParticles(int mode, int len, int count, int speed, int spread,
			int wind, int color, int lifetime, int maxSplashes, int stopTime) {
		super();
		this.mode = mode;
		speedBase = speed;
		this.spread = spread;
		this.wind = wind;
		this.color = color;
		
		length = len;
		this.count = count;
		this.maxSplashes = maxSplashes;
		this.lifetime = lifetime;
		this.stopTime = stopTime;
		

		// The row meanings differ by mode. DOT uses 0 x, 1 y, 2 size, 3 drift case, 4 fall speed,
		// 5 age in frames and 6 horizontal step. Values are shorts, so coordinates wrap past
		// 32767.
		particles = new short[7][count]; // x0,y0,x1,y1,speed,splash countdown,visible
		resetParticles(0, count);

	}
	
	public void setAttribute(int attribId, int value) {
		switch (attribId) {
		case ATTR_LENGTH:
			this.setLength(value);
			break;
		case ATTR_COUNT:
			this.setCount(value);
			break;
		case ATTR_SPEED:
			this.setSpeed(value);
			break;
		case ATTR_SPREAD:
			this.setSpread(value);
			break;
		case ATTR_WIND:
			this.setWind(value);
			break;
		case ATTR_COLOR:
			this.setColor(value);
			break;
		case ATTR_LIFETIME:
			this.setLifetime(value);
			break;
		case ATTR_MAX_SPLASHES:
			this.setMaxSplashes(value);
			break;
		case ATTR_STOP_TIME:
			this.setStopTime(value);
			break;
		}
	}

	public int getMaxSplashes() {
		return maxSplashes;
	}

	public void setMaxSplashes(int maxSplashes) {
		this.maxSplashes = maxSplashes;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getStopTime() {
		return stopTime;
	}

	public void setStopTime(int stopTime) {
		this.stopTime = stopTime;
	}

	public int getLifetime() {
		return lifetime;
	}

	/**
	 * Bounded by 0 here, negative lifetimes become 0
	 */
	public void setLifetime(int lifetime) {
		if (lifetime < 0)
			lifetime = 0;
		this.lifetime = lifetime;
		// Drops all live splashes and redraws every splash countdown.
		this.clearSplashes();
	}
	
	public int getLength() {
		return length;
	}
	
	/**
	 * Bounded by 0 here, slide the particle lengths below 0 to 0 (no value)
	 */
	public void setLength(int len) {
		if (len < 0)
			len = 0;
		this.length = len;
	}

	public int getSpeed() {
		return speedBase;
	}

	/**
	 * Bounded by 0 here, negative speeds become 0
	 */
	public void setSpeed(int speed) {
		if (speed < 0)
			speed = 0;
		this.speedBase = speed;
		this.recomputeSpeeds();
	}
	public int getSpread() {
		return spread;
	}
	/**
	 * Bounded by 0 here, slide the particle spread below 0 to 0 (no value)
	 */
	public void setSpread(int spread) {
		if (spread < 0)
			spread = 0;
		this.spread = spread;
		this.recomputeSpeeds();

	}
	public int getCount() {
		return count;
	}
	/**
	 * Bounded by 0 here, slide the particle count below 0 to 0 (no value)
	 */
	public void setCount(int count) {
		if (count < 0)
			count = 0;
		// Growing keeps the old rows and initializes only the new indices. resetParticles then
		// also redraws every speed and clears splashes. Shrinking just truncates.
		if (count > this.count) {
			for (int i = 0; i < particles.length; i++) {
				short[] replace = new short[count];
				System.arraycopy(particles[i], 0, replace, 0, particles[i].length);
				particles[i] = replace;
			}
			int oldCount = this.count;
			this.count = count;
			this.resetParticles(oldCount, count);
		} else {
			for (int i = 0; i < particles.length; i++) {
				short[] replace = new short[count];
				System.arraycopy(particles[i], 0, replace, 0, count);
				particles[i] = replace;
			}
			this.count = count;
		}
		
	}
	public int getWind() {
		return wind;
	}
	public void setWind(int wind) {
		this.wind = wind;
	}
	

	public void draw(Graphics g) {
		switch (mode) {
		case MODE_LINE:
			g.setColor(color);
			for (int i = 0; i < count; i++) {
				if (particles[6][i] == 1)
					g.drawLine(particles[0][i], particles[1][i], particles[2][i], particles[3][i]);
			}
			// Splashes live until frame count temp[5] reaches lifetime temp[4]. From frame 2, each
			// is an ellipse temp[5] wide and half as tall.
			int splashesLength = splashes.size();
			Vector vec = new Vector();
			short[] temp;
			for (int i = 0; i < splashesLength; i++) {
				temp = (short[]) splashes.elementAt(i);
				temp[5]++;
				if (temp[5] < temp[4]) {
					vec.addElement(temp);
					if (temp[5] >= 2)
					g.drawArc(temp[0] + temp[2] - GameWorld.viewX, temp[1] + temp[3] - GameWorld.viewY, temp[5], temp[5] / 2, 0, 360);
				}
			}
			splashes = vec;
			break;
		case MODE_DOT:
			g.setColor(color);
			for (int i = 0; i < count; i++) {
				g.fillRect(particles[0][i], particles[1][i], particles[2][i], particles[2][i]);
				
			}
			break;
		}
	}
	
	public void update() {
		// A stopTime of -1 never stops. Otherwise, once the time passes, the weather is cleared
		// and this frame does nothing.
		if (stopTime != -1 && Fonts.getTime() > stopTime) {
			GameMain.weather = null;
			return;
		}
		boolean driftOut;
		switch (mode) {
		case MODE_LINE:
			for (int i = 0; i < count; i++) {
				driftOut = false;
				
				particles[0][i] += wind;
				particles[1][i] += particles[4][i];
				
				particles[2][i] += wind;
				particles[3][i] += particles[4][i];
				// The countdown falls by the particle's speed. At zero or below, a visible line
				// turns into a splash only while fewer than maxSplashes exist; otherwise it stays
				// visible and tries again next frame.
				particles[5][i] -= particles[4][i];
				if (particles[6][i] == 1 && particles[5][i] <= 0 && this.splashes.size() < maxSplashes) {
					particles[6][i] = 0; // invisible
					
					short[] splash = new short[6];
					splash[0] = particles[2][i];
					splash[1] = particles[3][i];
					splash[2] = (short) GameWorld.viewX;
					splash[3] = (short) GameWorld.viewY;
					splash[4] = (short) lifetime;
					splash[5] = 0;
					splashes.addElement(splash);
					
					// Marking drift-out here redraws the countdown so the line can splash again
					// after it wraps.
					driftOut = true;
				}
				// Wrap to the opposite edge and show the line again. Vertical wrap is checked
				// first, and side wrap follows the sign of wind.
				if (particles[1][i] > GameMain.viewHeight) { // straight dowm
															// from top
					particles[1][i] -= GameMain.viewHeight;
					particles[6][i] = 1; // visible
					driftOut = true;
				} else if (wind >= 0 && particles[0][i] > GameMain.viewWidth) { // going
																					// right
					particles[0][i] -= GameMain.viewWidth;
					particles[6][i] = 1; // visible
					driftOut = true;
				} else if (wind < 0 && particles[0][i] < 0) { // going
																	// left
					particles[0][i] += GameMain.viewWidth;
					particles[6][i] = 1; // visible
					driftOut = true;
				}
				// we picked up from the top of the viewable area and drifted to
				// the side
				if (driftOut) {
					// new line could enter from top or side
					particles[2][i] = (short) (particles[0][i] + wind);
					particles[3][i] = (short) (particles[1][i] + length);
					// nextBounded needs a positive bound. A tail at or below the bottom gets
					// Short.MAX_VALUE instead, so it never reaches zero within the view height.
					if (GameMain.viewHeight - particles[3][i] > 0) // splashTimes
																	// must be
																	// greater
																	// than 0
						particles[5][i] = (short) RANDOM.nextBounded(GameMain.viewHeight-particles[3][i]); // recompute
																				// splash
																				// time
					else
						particles[5][i] = Short.MAX_VALUE;
				}
			}
			break;
		case MODE_DOT:
			for (int i = 0; i < count; i++) {
				driftOut = false;
				particles[5][i]++;
				// When the age exceeds length * speedBase, a new drift case is drawn and the age
				// restarts.
				if (particles[5][i] > length*speedBase) {
					this.randomizeFall(i);
				}
				particles[0][i] += particles[6][i];
				particles[1][i] += particles[4][i];
				
				if (particles[1][i] > GameMain.viewHeight) { // straight dowm
					  // from top
					particles[1][i] -= GameMain.viewHeight;
					driftOut = true;
				} else if (particles[6][i] >= 0 && particles[0][i] > GameMain.viewWidth) { // going
				  // right
					particles[0][i] -= GameMain.viewWidth;
					driftOut = true;
				} else if (particles[6][i] < 0 && particles[0][i] < 0) { // going
				  // left
					particles[0][i] += GameMain.viewWidth;
					driftOut = true;
				}
				// we picked up from the top of the viewable area and
				// drifted to the side
				if (driftOut) {
					this.resetDrop(i);
				}
			}
			break;
		}
	}
	
	private void resetParticles(int start, int len) {
		for (int i = start; i < len; i++) {
			this.initParticle(i);
		}
		this.recomputeSpeeds();
	}
	
	/**
	 * Place a particle at a random position on screen.
	 */
	private void initParticle(int index) {
		switch (mode) {
		case MODE_LINE:
			// viewWidth and viewHeight must be positive, or nextBounded throws.
			particles[0][index] = (short) RANDOM.nextBounded(GameMain.viewWidth); // random x position
			particles[1][index] = (short) RANDOM.nextBounded(GameMain.viewHeight); // random y position
			
			particles[2][index] = (short) (particles[0][index] + wind);
			particles[3][index] = (short) (particles[1][index] + length);
			particles[6][index] = 1; // visible
			break;
		case MODE_DOT:
			particles[0][index] = (short) RANDOM.nextBounded(GameMain.viewWidth); // random x position
			particles[1][index] = (short) RANDOM.nextBounded(GameMain.viewHeight); // random y position
			break;
		}


	}

	private void resetDrop(int index) {
		if (RANDOM.nextBounded(2) == 0) {
			particles[2][index] = (short) (length);
		} else {
			particles[2][index] = (short) (length / 2);
		}
		this.randomizeFall(index);
	}

	private void randomizeFall(int index) {
		// Drift case 0 follows wind, case 1 is one step further from zero and case 2 one step
		// nearer. For example, wind 2 gives 2, 3 or 1, and wind 0 gives 0, 1 or -1.
		particles[3][index] = (short) RANDOM.nextBounded(3); // one of 3 drift cases
		particles[5][index] = 0; 
		switch (particles[3][index]) {
		case 0:
			particles[6][index] = (short) wind;
			break;
		case 1:
			particles[6][index] = (short) (wind >= 0 ? wind + 1 : wind - 1);
			break;
		case 2:
			particles[6][index] = (short) (wind >= 0 ? wind - 1 : wind + 1);
			break;
		}
	}
	
	private void recomputeSpeeds() {
		switch (mode) {
		case MODE_LINE:
			for (int i = 0; i < count; i++) {
				 // Speed is speedBase plus up to speedBase * spread / 100. For example, 10 at 50%
				 // gives 10 to 15. The +1 keeps the bound positive when either is 0.
				 particles[4][i] = (short) (speedBase + RANDOM.nextBounded(speedBase*spread/100+1));
			}
			break;
		case MODE_DOT:
			for (int i = 0; i < count; i++) {
				 particles[4][i] = (short) (speedBase + RANDOM.nextBounded(speedBase*spread/100+1));
				 // In DOT mode, a speed change also redraws each dot's size and drift.
				 this.resetDrop(i);
			}
			break;
		}
		this.clearSplashes();
	}

	private void clearSplashes() {
		switch (mode) {
		case MODE_LINE:
			for (int i = 0; i < count; i++) {
				if (GameMain.viewHeight - particles[3][i] > 0) // splashTimes must be greater than 0
					particles[5][i] = (short) RANDOM
					.nextBounded(GameMain.viewHeight - particles[3][i]); // clear splash counters
				else
					particles[5][i] = Short.MAX_VALUE;
			}
			splashes.removeAllElements();
			break;
		case MODE_DOT:
			splashes.removeAllElements();
			break;
		}
	}
}
