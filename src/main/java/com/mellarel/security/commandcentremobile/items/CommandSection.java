package com.mellarel.security.commandcentremobile.items;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Commands that share a group key are combined into groups, and commands and groups are placed into a section as
 *  defined by the commands metadata. This object collects the commands that will appear in one section of a list.
 */
public class CommandSection implements Comparable<CommandSection> {

    private static final Logger LOG = LoggerFactory.getLogger(CommandSection.class);

    private String mIdentifier = "";
    private String mName = "";
    private int mSortOrder = 0;
    private ArrayList<Command> mCommands = new ArrayList<>();

    /**
     * The list is kept, not copied, and getCommands returns that same list.
     */
    public CommandSection(String identifier, String name, int sortOrder, ArrayList<Command> newCommands) {
        mIdentifier = identifier;
        mName = name;
        mSortOrder= sortOrder;
        mCommands = newCommands;
    }

    /**
     * An entry with nested "commands" is read back as a CommandGroup, any other as a plain Command.
     * On failure, the fields and commands read so far are kept.
     */
    public CommandSection(JSONObject rawObject) {
        try {
            mIdentifier = rawObject.getString("identifier");
            mName = rawObject.getString("name");
            mSortOrder = rawObject.getInt("sortOrder");
            JSONArray jsonArray = rawObject.getJSONArray("commands");
            for(int index = 0; index < jsonArray.length(); index++) {
                mCommands.add(jsonArray.getJSONObject(index).has("commands") ? new CommandGroup(jsonArray.getJSONObject(index)) : new Command(jsonArray.getJSONObject(index)));
            }
        }
        catch (JSONException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    public String description() {
        // Commands print with their default toString, not description().
        return String.format("<CommandSection %s name=%s commands=%s", mIdentifier, mName, mCommands.toString());
    }

    /**
     * Higher sort order comes first; equal sort orders compare as 0.
     */
    public int compareTo(CommandSection cs) {
        if(mSortOrder > cs.mSortOrder) {
            return -1;
        }
        else if(mSortOrder < cs.mSortOrder) {
            return 1;
        }
        return 0;
    }

    public JSONObject toJson() {
        JSONObject jsonRepresentation = new JSONObject();

        try {
            jsonRepresentation.put("identifier", mIdentifier);
            jsonRepresentation.put("name", mName);
            jsonRepresentation.put("sortOrder", mSortOrder);
            JSONArray jsonCommands = new JSONArray();
            for(Command command: mCommands) {
                jsonCommands.put(command.toJson());
            }
            jsonRepresentation.put("commands", jsonCommands);
        }
        catch(JSONException e) {
            LOG.error(e.getMessage(), e);
        }
        return jsonRepresentation;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getName() {
        return mName;
    }

    public int getSortOrder() {
        return mSortOrder;
    }

    public ArrayList<Command> getCommands() {
        return mCommands;
    }
}
