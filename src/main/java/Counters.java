/**
 * Holds five integer counters (mode, level, score, lives, delay) that callers read and write
 * through plain accessors. The constructor and reset both put every counter back to zero. Setters
 * store whatever value they are given, with no range checks, so negative values are accepted.
 */
public class Counters {
	private int mode = 0;
	private int level = 0;
	private int score = 0;
	private int lives = 0;
	private int delay = 0;
	
	public Counters() {
		mode = 0;
		level = 0;
		score = 0;
		lives = 0;
		delay = 0;
	}
	
	public final int getMode() {
		return mode;
	}
	
	public final int getLevel() {
		return level;
	}
	
	public final int getScore() {
		return score;
	}
	
	public final int getLives() {
		return lives;
	}
	
	public final int getDelay() {
		return delay;
	}
	
	public final void setMode(int playMode) {
		mode = playMode;
	}
	
	public final void setLevel(int levelVal) {
		level = levelVal;
	}
	
	public final void setScore(int scoreVal) {
		score = scoreVal;
	}
	
	public final void setLives(int livesVal) {
		lives = livesVal;
	}
	
	public final void setDelay(int delayVal) {
		delay = delayVal;
	}
	
	/**
	 * Sets the same all-zero state the constructor sets, leaving the instance as it was when first
	 * built.
	 */
	public void reset() {
		mode = 0;
		level = 0;
		score = 0;
		lives = 0;
		delay = 0;
	}
}
