/*
 * Note screen modes as bit flags, so one int intent extra can carry several; parse turns an int
 * into the set of modes whose bit is present and toInt ORs a set back into an int.
 */
package com.mellarel.security.commandcentremobile.alarms;

import java.util.EnumSet;
import java.util.Set;

enum AddAlarmNoteMode {
    AddNote(0x1),
    Acknowledging(0x2),
    Processing(0x4),
    IsMandatory(0x400);

    private final int mValue;

    AddAlarmNoteMode(final int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static EnumSet<AddAlarmNoteMode> parse(final int bitField) {
        final EnumSet<AddAlarmNoteMode> result = EnumSet.noneOf(AddAlarmNoteMode.class);
        for (AddAlarmNoteMode mode : values()) {
            // Bits that match no mode are ignored; for example 0x402 parses to Acknowledging and
            // IsMandatory.
            if ((mode.getValue() & bitField) != 0) {
                result.add(mode);
            }
        }
        return result;
    }

    public static int toInt(final Set<AddAlarmNoteMode> modeSet) {
        int result = 0;
        for (AddAlarmNoteMode mode : modeSet) {
            // An empty set gives 0.
            result |= mode.getValue();
        }
        return result;
    }

}
