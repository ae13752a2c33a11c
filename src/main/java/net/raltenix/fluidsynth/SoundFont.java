/*
 * Pairs a numeric id with a name; toString shows only the name.
 */
package net.raltenix.fluidsynth;

public class SoundFont {
	public int id;
	public String name;

	public SoundFont(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
