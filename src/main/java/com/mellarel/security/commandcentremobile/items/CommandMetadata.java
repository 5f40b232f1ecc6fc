package com.mellarel.security.commandcentremobile.items;

import com.mellarel.security.commandcentremobile.common.Util;

import java.util.EnumSet;

/**
 * CommandMetadata defines all the properties that describe a command (except for the identifier) including:
 *    - the name
 *    - the section the command will be placed in
 *    - how it will sort within its section
 *    - the group key under which this command will be combined with other similar commands
 *    - the type of control that will be used for the command e.g. basic or timed
 */
public class CommandMetadata {

    private final String mName;
    private final String mSectionIdentifier;
    private final int mSortOrder;
    private final String mGroupKey;
    private final EnumSet<CommandType> mCommandType;

    /**
     * CommandMetadata defines all the properties that describe a command (except for the identifier).
     *
     */

    public CommandMetadata(EnumSet<CommandType> commandType, String name, String sectionIdentifier, int sortOrder,
                           String groupKey) {
        // Command type and section identifier are required. Name and group key may be null, and a
        // null group key means the command is never grouped.
        Util.ParameterAssert(commandType);
        Util.ParameterAssert(sectionIdentifier);

        // The set is stored and returned as is, so commands built from this metadata share it and
        // must not change it.
        mCommandType = commandType;
        mName = name;
        mSortOrder = sortOrder;
        mGroupKey = groupKey;
        mSectionIdentifier = sectionIdentifier;
    }

    public EnumSet<CommandType> getCommandType() {
        return mCommandType;
    }

    public String getName() {
        return mName;
    }

    public String getSectionIdentifier() {
        return mSectionIdentifier;
    }

    public int getSortOrder() {
        return mSortOrder;
    }

    public String getGroupKey() {
        return mGroupKey;
    }
}
