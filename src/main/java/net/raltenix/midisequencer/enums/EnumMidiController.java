/*
 * Names all 128 MIDI controller numbers, 0 to 127, and flags the 15 that are marked for display,
 * such as 1, 7 and 109 to 111. Each constant's index equals its declaration position, so
 * values()[n] is controller n. findIndexInDisplayedEnums maps a controller number to the position
 * it would have in a list made of only the flagged constants, taken in declaration order.
 */
package net.raltenix.midisequencer.enums;

public enum EnumMidiController
{
    /**
     * Keep constants in ascending index order: findIndexInDisplayedEnums counts flagged constants
     * in this order, so inserting or reordering entries shifts the positions it returns.
     */
    _0(0, "Bank Select"),
    _1(1, "Modulation Wheel or Lever", true),
    _2(2, "Breath Controller"),
    _3(3, "★ Metronom ★", true),
    _4(4, "Foot Controller"),
    _5(5, "Portamento Time"),
    _6(6, "Data Entry MSB"),
    _7(7, "Main Volume", true),
    _8(8, "Balance"),
    _9(9, "?"),
    _10(10, "Pan", true),
    _11(11, "Expression Controller", true),
    _12(12, "Effect Control 1"),
    _13(13, "Effect Control 2"),
    _14(14, "★ Track mute ★", true),
    _15(15, "★ Track solo ★", true),
    _16(16, "General Purpose Controller 1"),
    _17(17, "General Purpose Controller 2"),
    _18(18, "General Purpose Controller 3"),
    _19(19, "General Purpose Controller 4"),
    _20(20, "?"),
    _21(21, "?"),
    _22(22, "?"),
    _23(23, "?"),
    _24(24, "?"),
    _25(25, "?"),
    _26(26, "?"),
    _27(27, "?"),
    _28(28, "?"),
    _29(29, "?"),
    _30(30, "?"),
    _31(31, "?"),
    _32(32, "LSB for Control 0 (Bank Select)"),
    _33(33, "LSB for Control 1 (Modulation Wheel or Lever)"),
    _34(34, "LSB for Control 2 (Breath Controller)"),
    _35(35, "LSB for Control 3 (Undefined)"),
    _36(36, "LSB for Control 4 (Foot Controller)"),
    _37(37, "LSB for Control 5 (Portamento Time)"),
    _38(38, "LSB for Control 6 (Data Entry)"),
    _39(39, "LSB for Control 7 (Channel Volume, formerly Main Volume)"),
    _40(40, "LSB for Control 8 (Balance)"),
    _41(41, "LSB for Control 9 (Undefined)"),
    _42(42, "LSB for Control 10 (Pan)"),
    _43(43, "LSB for Control 11 (Expression Controller)"),
    _44(44, "LSB for Control 12 (Effect control 1)"),
    _45(45, "LSB for Control 13 (Effect control 2)"),
    _46(46, "LSB for Control 14 (Undefined)"),
    _47(47, "LSB for Control 15 (Undefined)"),
    _48(48, "LSB for Control 16 (General Purpose Controller 1)"),
    _49(49, "LSB for Control 17 (General Purpose Controller 2)"),
    _50(50, "LSB for Control 18 (General Purpose Controller 3)"),
    _51(51, "LSB for Control 19 (General Purpose Controller 4)"),
    _52(52, "LSB for Control 20 (Undefined)"),
    _53(53, "LSB for Control 21 (Undefined)"),
    _54(54, "LSB for Control 22 (Undefined)"),
    _55(55, "LSB for Control 23 (Undefined)"),
    _56(56, "LSB for Control 24 (Undefined)"),
    _57(57, "LSB for Control 25 (Undefined)"),
    _58(58, "LSB for Control 26 (Undefined)"),
    _59(59, "LSB for Control 27 (Undefined)"),
    _60(60, "LSB for Control 28 (Undefined)"),
    _61(61, "LSB for Control 29 (Undefined)"),
    _62(62, "LSB for Control 30 (Undefined)"),
    _63(63, "LSB for Control 31 (Undefined)"),
    _64(64, "Damper Pedal on/off (Sustain)"),
    _65(65, "Portamento On/Off"),
    _66(66, "Sostenuto On/Off"),
    _67(67, "Soft Pedal On/Off"),
    _68(68, "Legato Footswitch"),
    _69(69, "Hold 2"),
    _70(70, "Sound Controller 1 (default: Sound Variation)"),
    _71(71, "Sound Controller 2 (default: Timbre/Harmonic Intens.)"),
    _72(72, "Sound Controller 3 (default: Release Time)"),
    _73(73, "Sound Controller 4 (default: Attack Time)"),
    _74(74, "Sound Controller 5 (default: Brightness)"),
    _75(75, "Sound Controller 6 (default: Decay Time - see MMA RP-021)"),
    _76(76, "Sound Controller 7 (default: Vibrato Rate - see MMA RP-021)"),
    _77(77, "Sound Controller 8 (default: Vibrato Depth - see MMA RP-021)"),
    _78(78, "Sound Controller 9 (default: Vibrato Delay - see MMA RP-021)"),
    _79(79, "Sound Controller 10 (default undefined - see MMA RP-021)"),
    _80(80, "General Purpose Controller 5"),
    _81(81, "General Purpose Controller 6"),
    _82(82, "General Purpose Controller 7"),
    _83(83, "General Purpose Controller 8"),
    _84(84, "Portamento Control"),
    _85(85, "?"),
    _86(86, "?"),
    _87(87, "?"),
    _88(88, "High Resolution Velocity Prefix"),
    _89(89, "?"),
    _90(90, "?"),
    _91(91, "Effects 1 Depth\u00a0 (default: Reverb Send Level - see MMA RP-023)\u00a0 (formerly External Effects Depth)"),
    _92(92, "Effects 2 Depth (formerly Tremolo Depth)"),
    _93(93, "Effects 3 Depth\u00a0 (default: Chorus Send Level - see MMA RP-023)\u00a0 (formerly Chorus Depth)"),
    _94(94, "Effects 4 Depth (formerly Celeste [Detune] Depth)"),
    _95(95, "Effects 5 Depth (formerly Phaser Depth)"),
    _96(96, "Data Increment (Data Entry +1) (see MMA RP-018)"),
    _97(97, "Data Decrement (Data Entry -1) (see MMA RP-018)"),
    _98(98, "Non-Registered Parameter Number (NRPN) - LSB"),
    _99(99, "Non-Registered Parameter Number (NRPN) - MSB"),
    _100(100, "Registered Parameter Number (RPN) - LSB*"),
    _101(101, "Registered Parameter Number (RPN) - MSB*"),
    _102(102, "?"),
    _103(103, "?"),
    _104(104, "?"),
    _105(105, "?"),
    _106(106, "?"),
    _107(107, "?"),
    _108(108, "?"),
    _109(109, "★ Bpm ★", true),
    _110(110, "★ Previous track ★", true),
    _111(111, "★ Next track ★", true),
    _112(112, "?"),
    _113(113, "?"),
    _114(114, "★ Previous Sequence ★", true),
    _115(115, "★ Next Sequence ★", true),
    _116(116, "★ Stop ★", true),
    _117(117, "★ Play ★", true),
    _118(118, "★ Record ★", true),
    _119(119, "?"),
    _120(120, "CMM - All Sound Off"),
    _121(121, "CMM - Reset All Controllers\u00a0(See MMA RP-015)"),
    _122(122, "CMM - Local Control On/Off"),
    _123(123, "CMM - All Notes Off"),
    _124(124, "CMM - Omni Mode Off (+ all notes off)"),
    _125(125, "CMM - Omni Mode On (+ all notes off)"),
    _126(126, "CMM - Mono Mode On (+ poly off, + all notes off)"),
    _127(127, "CMM - Poly Mode On (+ mono off, +all notes off)");
    public final int index;
    public final String title;
    /**
     * Set to true by every constant that passes a third argument; the two-argument constructor
     * gives false.
     */
    public final boolean display;

    EnumMidiController(int _index, String _title)
    {
        this(_index, _title, false);
    }

    EnumMidiController(int _index, String _title, boolean _display)
    {
        this.index = _index;
        this.title = _title;
        this.display = _display;
    }

    /**
     * Walks the constants in order, counting flagged ones seen before the match, and returns that
     * count, or -1 when no constant has this index, e.g. for 128. For 7 the flagged constants
     * before it are 1 and 3, so it returns 2. A constant that is not flagged gets the count of
     * flagged ones before it, so 8 returns 3, the same as 10.
     */
    public static int findIndexInDisplayedEnums(int controller)
    {
        // Stays -1 when nothing matches; a match sets it to 0 or more, which ends the loop.
        int _index = -1;
        int _displayedIndex = 0;
        // The _index < 0 condition stops the scan right after the matching constant, so later
        // constants are never counted.
        for (int i = 0; i < EnumMidiController.values().length && _index < 0; i++)
        {
            // The match is checked before the counter grows, so the matched constant's own flag
            // never counts toward its position.
            if (EnumMidiController.values()[i].index == controller)
            {
                _index = _displayedIndex;
            }
            if (EnumMidiController.values()[i].display)
            {
                _displayedIndex++;
            }
        }
        return _index;
    }

}
