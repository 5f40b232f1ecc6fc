package com.mellarel.security.commandcentremobile.items;

import com.mellarel.security.commandcentremobile.FatalError;

import java.util.ArrayList;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combines commands that share a group key into a single command.
 *
 * All commands in a group must have the same name. The group takes its identifier, name, sort order and prompt from
 * the first command; its command type is the union of the types of all its commands, and it is only disabled if
 * every command in it is disabled.
 */
public class CommandGroup extends Command {

    private static final Logger LOG = LoggerFactory.getLogger(CommandGroup.class);
    private final String TAG = "CommandGroup";

    private ArrayList<Command> mCommands = new ArrayList<>();

    public CommandGroup(Command cmd) {
        // Cloned so that adding types later never changes the first command's set, which may be
        // the shared metadata set.
        super(cmd.getCommandType().clone());

        mCommands = new ArrayList<>();
        mCommands.add(cmd);
        mIdentifier = cmd.getIdentifier();
        mName = cmd.getName();
        mSortOrder = cmd.getSortOrder();
        // Starts with the first command's disabled reason. addCommand clears it when an enabled
        // command joins, so the group is disabled only if all its commands are.
        mDisabledReason = cmd.getDisabledReason();
        mPrompt = cmd.getPrompt();
    }

    /**
     * Reads the nested "commands" array written by toJson; if it is missing, the failure is logged
     * and the list stays empty.
     */
    public CommandGroup(JSONObject rawObject) {
        super(rawObject);

        mCommands = new ArrayList<>();
        try {
            JSONArray commands = rawObject.getJSONArray("commands");
            for(int index = 0; index < commands.length(); index++) {
                mCommands.add(new Command(commands.getJSONObject(index)));
            }
        }
        catch(JSONException e) {
            LOG.info("{}: {}", TAG, e.getMessage());
        }
    }

    /**
     * Add a command to the group.
     *
     * @param cmd The command to add to the group.
     */
    public void addCommand(Command cmd) {
        // Names must match exactly, including case.
        if (cmd.getName().compareTo(mName) == 0) {
            mCommands.add(cmd);
            mCommandType.addAll(cmd.getCommandType());

            if (cmd.getDisabledReason() == null) {
                mDisabledReason = null;
            }

            // Takes a prompt only while the group has none; an empty string counts as present.
            if ((mPrompt == null) && (cmd.getPrompt() != null)) {
                mPrompt = cmd.getPrompt();
            }
        }
        else {
            throw new FatalError(String.format("addCommand %s is invalid for group name=%s; name does not match", cmd.getName(), mName));
        }
    }

    @Override
    public String description() {
        return String.format("GGLCommandGroup %s name=%s commands.count=%d disabledReason=%s", mIdentifier, mName, mCommands.size(), mDisabledReason);
    }

    public JSONObject toJson() {
        // Adds the member commands under "commands", which the JSON constructor reads back.
        JSONObject rval = super.toJson();
        try {
            JSONArray jsonArray = new JSONArray();
            for(Command command: mCommands) {
                jsonArray.put(command.toJson());
            }
            rval.put("commands", jsonArray);
        }
        catch(JSONException e) {
            LOG.info("{}: {}", TAG, e.getMessage());
        }
        return rval;
    }

    /**
     * @return The type of the command. i.e., Unknown, Basic, Timed.
     */
    @Override
    public EnumSet<CommandType> getCommandType() {
        return mCommandType;
    }

    /**
     * @return commands that make up the group
     */
    public ArrayList<Command> getCommands() {
        return mCommands;
    }

    /**
     * @return Returns the command's identifier.
     */
    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * @return The name of the command.
     */
    @Override
    public String getName() {
        return mName;
    }

    /**
     * @return A reason why the command is disabled or null.
     */
    @Override
    public String getDisabledReason() {
        return mDisabledReason;
    }

    /**
     * @return order that the commands should be displayed in when showing multiple command in a section
     */
    public int getSortOrder() {
        return mSortOrder;
    }
}
