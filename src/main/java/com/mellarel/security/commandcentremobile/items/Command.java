package com.mellarel.security.commandcentremobile.items;

import com.annimon.stream.function.BiConsumer;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Commands order by descending sort order, so the highest value comes first; equal sort orders
 * compare as 0 whatever the identifiers.
 */
public class Command implements Comparable<Command> {

    private static final Logger LOG = LoggerFactory.getLogger(Command.class);

    protected String mIdentifier = "";
    protected String mName = "";
    protected String mDisabledReason = null;
    protected String mPrompt = "";
    protected int mSortOrder;
    protected final EnumSet<CommandType> mCommandType;
    private Link mHref;

    /**
     * Create a command object.
     *
     * @param identifier The identifier for this command.
     * @param attributes The attributes of the command.
     * @param metadataProvider Provides the metadata for commands.
     */
    public Command(String identifier, JSONObject attributes, CommandMetadataProvider metadataProvider) {
        // attributes must be non-null; commandWithIdentifier returns null rather than calling this
        // with null.
        Util.ParameterAssert(attributes);
        CommandMetadata metadata;

        // Stays UNKNOWN when the identifier has no metadata, or when a read fails before the
        // metadata is applied.
        EnumSet<CommandType> commandType = EnumSet.of(CommandType.UNKNOWN);

        try {
            mIdentifier = identifier;
            if (attributes.has("href")) {
                mHref = new Link(attributes.getString("href"));
            }
            // Without metadata the name stays "" and the sort order 0, even if the attributes
            // carry a "name".
            metadata = metadataProvider.metadataForCommandIdentifier(identifier);
            if (metadata != null) {
                // This is the metadata's own set, not a copy; CommandGroup clones it before adding
                // types to it.
                commandType = metadata.getCommandType();
                // A "name" attribute overrides the metadata name.
                mName = attributes.has("name") ? attributes.getString("name") : metadata.getName();
                mSortOrder = metadata.getSortOrder();
            }
            // A null disabled reason means the command is enabled.
            if (attributes.has("disabled")) {
                mDisabledReason = attributes.getString("disabled");
            }
            if (attributes.has("prompt")) {
                mPrompt = attributes.getString("prompt");
            }
        }
        catch(JSONException e) {
            // A failed read is logged; fields not yet read keep their defaults.
            LOG.error(e.getMessage(), e);
        }
        mCommandType = commandType;
    }

    /**
     * The set is kept as given, and a group later adds types to it.
     */
    public Command(EnumSet<CommandType> commandType) {
        mCommandType = commandType;
    }

    /**
     * Reads the form written by toJson. identifier, name and sortOrder are required; a missing one
     * ends in the catch with type UNKNOWN. href is optional, as toJson leaves out a null one.
     */
    public Command(JSONObject rawObject) {
        EnumSet<CommandType> commandType;

        try {
            mIdentifier = rawObject.getString("identifier");
            mName = rawObject.getString("name");
            mDisabledReason = rawObject.optString("disabledReason", null);

            if (rawObject.has("prompt")) {
                mPrompt = rawObject.getString("prompt");
            }

            // A missing commandType gives parse(0), which is an empty set rather than {UNKNOWN}.
            commandType = CommandType.parse(rawObject.optInt("commandType", CommandType.UNKNOWN.getValue()));
            mSortOrder = rawObject.getInt("sortOrder");
            if (rawObject.has("href")) {
                mHref = new Link(rawObject.getString("href"));
            }
        }
        catch(JSONException e) {
            // Any failure resets the type to UNKNOWN, even if it was already parsed.
            commandType = EnumSet.of(CommandType.UNKNOWN);
            LOG.error(e.getMessage(), e);
        }
        mCommandType = commandType;
    }

    public Command() {
        this(EnumSet.of(CommandType.UNKNOWN));
    }

    /**
     * Same descending order as compareTo: sort orders 250, 100, 90 stay in that order.
     * Collections.sort is stable, so ties keep the order in which they were added.
     */
    static class CommandComparator implements Comparator<Command>
    {
        public int compare(Command a, Command b)
        {
            if(a.getSortOrder() > b.getSortOrder())
            {
                return -1;
            }

            if(a.getSortOrder() < b.getSortOrder())
            {
                return 1;
            }

            return 0;
        }
    }

    /**
     * Create a command object.
     *
     * @param identifier The identifier for this command.
     * @param attributes The attributes of the command.
     */
    public Command(String identifier, JSONObject attributes) {
        this(identifier, attributes, CommandMetadataProvider.getInstance());
    }

    /**
     * Create a command with the specified identifier.
     *
     * @param identifier The identifier to create the command with.
     * @param attributes The attributes of the command.
     * @return A newly created command with the specified identifier, or null if attributes is null.
     */
    public static Command commandWithIdentifier(String identifier, JSONObject attributes) {
        if (attributes == null) {
            return null;
        }
        return new Command(identifier, attributes);
    }

    /**
     * @return A JSON representation of the current command object.
     */
    public JSONObject toJson() {
        JSONObject rval = new JSONObject();
        try {
            rval.put("identifier", mIdentifier);
            rval.put("name", mName);
            // disabledReason is left out when null, matching the optString fallback in the JSON
            // constructor.
            if (mDisabledReason != null) {
                rval.put("disabledReason", mDisabledReason);
            }
            rval.put("prompt", mPrompt);
            // Types are written as bit flags, e.g. {BASIC, TIMED} becomes 3.
            rval.put("commandType", CommandType.toInt(mCommandType));
            rval.put("sortOrder", mSortOrder);
            if (mHref != null) {
                rval.put("href", mHref.toString());
            }
        }
        catch(JSONException e) {
            LOG.error(e.getMessage(), e);
        }
        return rval;
    }

    /**
     * Take an array of Command objects and organise them into the correct groupings/sections to be displayed.
     *
     * Sometimes a list of commands contains commands that should be grouped together.
     *
     * Sometimes a list of commands need to be organised into a number of different sections that will be displayed to
     * the user.
     *
     * First: commands are grouped if they refer to the same thing (defined in the command metadata using 'group key')
     * Second: groups are added to their section; a group holding a single command is added as that command
     * Third: the commands within each section are sorted and each section is built from its section metadata
     *
     * Commands without metadata are left out.
     *
     * @param commands Array of Command objects.
     * @param metadataProvider The class that provides command metadata.
     * @return A list of CommandSection objects that contain the correctly organised commands.
     */
    public static ArrayList<CommandSection> groupSortAndSectionCommands(ArrayList<Command> commands, CommandMetadataProvider metadataProvider) {
        // Both maps are HashMaps, so their iteration order is arbitrary; only the final sorts fix
        // the order.
        Map<String, CommandGroup> groups = new HashMap<>();
        Map<String, ArrayList<Command>> sections = new HashMap<>();

        // Takes a command and adds to the correct section determined by the command's section identifier.
        BiConsumer<String, Command> addToCorrectSection = (String sectionIdentifier, Command command) -> {
            ArrayList<Command> sectionCommands = sections.get(sectionIdentifier);
            if (sectionCommands != null) {
                sectionCommands.add(command);
            }
            else {
                sectionCommands = new ArrayList<>();
                sectionCommands.add(command);
                sections.put(sectionIdentifier, sectionCommands);
            }
        };

        // First: commands are grouped if they refer to the same thing (defined in the command metadata using 'group key')
        for (Command command: commands) {
            CommandMetadata metadata = metadataProvider.metadataForCommandIdentifier(command.getIdentifier());

            // Commands whose identifier has no metadata are dropped.
            if (metadata == null) {
                continue;
            }

            String groupKey = metadata.getGroupKey();

            // A null group key puts the command straight into its section.
            if (groupKey != null) {
                CommandGroup group = groups.get(groupKey);
                if (group != null) {
                    group.addCommand(command);
                }
                else {
                    // The first command seeds the group; later ones must share its name or
                    // addCommand throws FatalError.
                    groups.put(groupKey, new CommandGroup(command));
                }
            }
            else {
                addToCorrectSection.accept(metadata.getSectionIdentifier(), command);
            }
        }

        // Second: groups are added to their section; a group holding a single command is added as that command
        for (Map.Entry<String, CommandGroup> group : groups.entrySet()) {
            CommandGroup commandGroup = group.getValue();
            // The group's identifier is its first command's, which had metadata, so this lookup
            // finds it. The group lands in that command's section.
            CommandMetadata metadata = metadataProvider.metadataForCommandIdentifier(commandGroup.getIdentifier());
            // A group of one is added as the plain command, not as a CommandGroup.
            if (commandGroup.getCommands().size() == 1) {
                addToCorrectSection.accept(metadata.getSectionIdentifier(), commandGroup.getCommands().get(0));
            }
            else {
                addToCorrectSection.accept(metadata.getSectionIdentifier(), commandGroup);
            }
        }

        // Third: the commands within each section are sorted and each section is built from its section metadata
        ArrayList <CommandSection> finalSections = new ArrayList<>();
        for (Map.Entry<String, ArrayList<Command>> commandSection : sections.entrySet()) {
            String sectionId = commandSection.getKey();
            ArrayList<Command> commandList = commandSection.getValue();
            Collections.sort(commandList, new CommandComparator());

            // Every section identifier used in the command table has section metadata; an unknown
            // one would return null here. The section is identified by the key it is stored under.
            CommandSectionMetadata metadata = metadataProvider.metadataForCommandSectionIdentifier(sectionId);
            finalSections.add(new CommandSection(sectionId, metadata.getName(), metadata.getSortOrder(), commandList));
        }
        // Sections order by descending sort order, e.g. 100, 50, 10, 5.
        Collections.sort(finalSections);
        return finalSections;
    }

    public String description() {
        // A null href prints as "null".
        return String.format("<Command %s name=%s href=%s disabledReason=%s", mIdentifier, mName, String.valueOf(mHref), mDisabledReason);
    }

    public int compareTo(Command command) {
        // A null argument fails the assertion.
        Util.ParameterAssert(command);

        if(mSortOrder > command.getSortOrder())
        {
            return -1;
        }
        else if(mSortOrder < command.getSortOrder())
        {
            return 1;
        }
        return 0;
    }

    /**
     * @return Returns the command's identifier.
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * @return The name of the command.
     */
    public String getName() {
        return mName;
    }

    /**
     * @return A reason why the command is disabled or null.
     */
    public String getDisabledReason() {
        return mDisabledReason;
    }

    /**
     * @return The prompt for the command.
     */
    public String getPrompt() {
        return mPrompt;
    }

    /**
     * @return The type of the command. i.e., Unknown, Basic, Timed.
     */
    public EnumSet<CommandType> getCommandType() {
        return mCommandType;
    }

    /**
     * @return order that the commands should be displayed in when showing multiple command in a section
     */
    public int getSortOrder() {
        return mSortOrder;
    }

    /**
     * @return link for this command
     */
    public Link getHref() {
        return mHref;
    }
}
