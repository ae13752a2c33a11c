/*
 * Pairs each note division with a display title, a numeric division value and an icon resource,
 * and maps a division value back to its position in declaration order, so the position follows the
 * order of the constants below.
 */
package net.raltenix.midisequencer.enums;

import net.raltenix.midisequencer.R;

public enum EnumQuantize {
    _1("Whole",1,R.drawable.icon_cog_fffff),
    _2("Half",2,R.drawable.icon_cog_fffff),
    _3("Third",3,R.drawable.icon_cog_fffff),
    _4("Quarter",4,R.drawable.icon_cog_fffff),
    _6("Sixth",6,R.drawable.icon_cog_fffff),
    _8("Eight",8,R.drawable.icon_cog_fffff),
    _12("12th",12,R.drawable.icon_cog_fffff),
    _16("Sixteenth",16,R.drawable.icon_cog_fffff),
    _24("24th",24,R.drawable.icon_cog_fffff),
    _32("32th",32,R.drawable.icon_cog_fffff),
    _64("64th",64,R.drawable.icon_cog_fffff);

    public final String title;
    public final int value;
    public final int iconRessourceid;

    private EnumQuantize(String title, int value, int iconRessourceid){
        this.title = title;
        this.value = value;
        this.iconRessourceid = iconRessourceid;
    }

    /**
     * Scans every constant without stopping early, so a later match would overwrite an earlier
     * one; each value here is distinct, so at most one matches. Example: 12 gives index 6, while 5
     * gives -1.
     */
    public static int getQuantizeIndex(int value){
        int index = -1;
        for (int i=0; i<EnumQuantize.values().length; i++){
            if (EnumQuantize.values()[i].value == value){
                index = i;
            }
        }
        return index;
    }
}
