// Stand-in for com.levien.synthesizer.core.soundfont.Sample: an SF2 sample header (shdr record); sample data is not read.
package com.levien.synthesizer.core.soundfont;

public class Sample {
    /** The 20-byte sample name without its NUL padding. */
    public String name_;

    Sample(String name) { name_ = name; }
}
