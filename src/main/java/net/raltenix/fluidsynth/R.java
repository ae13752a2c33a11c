package net.raltenix.fluidsynth;

public final class R {
	private R() { };
}
