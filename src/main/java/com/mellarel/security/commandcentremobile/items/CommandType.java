package com.mellarel.security.commandcentremobile.items;

import java.util.EnumSet;
import java.util.Set;

/**
 * All commands share some of the same management properties but need to be configured differently depending on the
 * command. E.g., arm has a timed form (armUntil) while open does not.
 *
 * The CommandType's represent the management type when interacting with them from the UI. The values are bit flags.
 *
 */

public enum CommandType
{
    /**
     * Values are bit flags; UNKNOWN has no bit set.
     */
    UNKNOWN (0),   // Not instantiated
    BASIC (1),     // No need for "until" timestamp
    TIMED (2);      // Everything else

    private final int mValue;

    CommandType(int value)
    {
        mValue = value;
    }

    int getValue() { return mValue; }

    /**
     * Collects every type whose bit is set, e.g. 3 gives {BASIC, TIMED}. UNKNOWN is never
     * included, so 0 gives an empty set.
     */
    public static EnumSet<CommandType> parse(int value) {
        EnumSet<CommandType> rval = EnumSet.noneOf(CommandType.class);
        for( CommandType type : values()) {
            if((type.mValue & value) != 0) {
                rval.add(type);
            }
        }
        return rval;
    }

    /**
     * ORs the bits together; {UNKNOWN} and the empty set both give 0.
     */
    public static int toInt(Set<CommandType> commands) {
        int rval = 0;
        for(CommandType command: commands) {
            rval |= command.getValue();
        }
        return rval;
    }
}
