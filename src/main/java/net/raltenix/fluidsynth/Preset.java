/*
 * Holds one preset's name, bank, program number and sound font id; its string form is the name
 * alone.
 */
package net.raltenix.fluidsynth;

public class Preset {
	public String name;
	public int banknum;
	public int num;
	public int soundfontId;
	
	public Preset(String name, int bank, int num, int id) {
		this.name = name;
		this.banknum = bank;
		this.num = num;
		this.soundfontId = id;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
