/*
 * Shows the details of one door as a sectioned table: a summary, a description, five override
 * command section slots and the door's entry access zone. The door arrives as JSON in the
 * launching intent and is stored once through setItem. The table adapter then asks for section and
 * row counts, registers a holder per section and binds each row from mDoor and from the command
 * sections the base activity keeps. Tapping an override row may open the timed override screen.
 * Tapping the entry zone opens the access zone screen for a result, and that result's item string
 * replaces mMetadata.
 */
package com.mellarel.security.commandcentremobile.items;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.PopupDialog;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter;
import com.mellarel.security.commandcentremobile.common.Util;

import java.util.EnumSet;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoorDetailsActivity extends ItemDetailsActivity {

    private static final Logger LOG = LoggerFactory.getLogger(DoorDetailsActivity.class);
    /**
     * Request code used when opening AccessZoneDetailsActivity, and matched again in
     * onActivityResult.
     */
    private static final int ACCESS_REQUEST = 2;

    private Door mDoor;

    /**
     * Order matters here: each constant's ordinal is the adapter section index, and COUNT's
     * ordinal, 8, is the number of sections, so ACCESS_ZONE at index 7 is the last one.
     */
    private enum DetailsSections {
        SUMMARY,
        DESCRIPTION,
        OVERRIDES,
        OVERRIDES_2,
        OVERRIDES_3,
        OVERRIDES_4,
        OVERRIDES_5,
        ACCESS_ZONE,
        COUNT
    }


    @Override
    public FTItem displayItem() {
        Util.ParameterAssert(mDoor);
        return mDoor;
    }

    /**
     * With numberOfSectionsInRecyclerView returning 8, this is true only for index 7, the
     * ACCESS_ZONE section.
     */
    public boolean isEntryZoneAt(int section, RecyclerView recyclerView) {
        return section == (numberOfSectionsInRecyclerView(recyclerView) - 1);
    }

    @Override
    public void receiveIntent(Intent intent) {
        try {
            // The item extra holds the door JSON; malformed JSON lands in the catch, is only
            // logged, and leaves mDoor null.
            JSONObject door = new JSONObject(intent.getStringExtra("item"));
            setItem(new Door(door));
            mMetadata = getIntent().getStringExtra("data");
        } catch (JSONException e) {
            LOG.error("receiveIntent failed", e);
        }
    }

    @Override
    public FTItem getUpdateItem(JSONObject content) {
        // The update is parsed into a fresh Door and merged into mDoor, so holders keep reading
        // mDoor; the freshly parsed door is returned, not the merged one.
        Door updatedDoor = new Door(content);
        mDoor.updateFromItem(updatedDoor);
        // update commands if available in update
        if (mDoor.getCommands() != null) {
            setCommands(mDoor.getCommands());
        }

        return updatedDoor;
    }

    @Override
    public void setItem(FTItem item) {
        // setItem may run only once per activity and only with a Door instance; a subclass of Door
        // fails the exact class check.
        Util.ParameterAssert(mDoor == null);
        Util.ParameterAssert(item.getClass().equals(Door.class));
        mDoor = (Door)item;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as RESULT_CANCELED, carries nothing to take, as in
        // ItemDetailsActivity.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Request code 5 is accepted with nothing to do, so it is not logged as unknown.
            case 5:
                break;

            case ACCESS_REQUEST:
                // We've returned from Access Zone Details
                mMetadata = data.getStringExtra("item");
                break;
            default:
                LOG.warn("Unknown request code {} - Should not get here!", requestCode);
        }
    }

    @Override
    public Intent prepareForSegue(RecyclerViewTableAdapter.IndexPath indexPath) {
        // Only override rows can lead anywhere, so summary and description rows must not reach
        // this method.
        Util.ParameterAssert(indexPath.getSection() != DetailsSections.SUMMARY.ordinal());
        Util.ParameterAssert(indexPath.getSection() != DetailsSections.DESCRIPTION.ordinal());

        HashMap<String, Object> cmdSection = commandSectionForIndexPath(indexPath);
        Object cmdEntry = cmdSection.get("command");
        // A section entry without a Command, including a missing command key, returns null so no
        // screen opens.
        if (!(cmdEntry instanceof Command)) {
            return null;
        }
        Command command = (Command) cmdEntry;

         // A command whose type set includes TIMED opens the timed override screen with the
         // command, its section's name and the whole door as JSON; any command without TIMED
         // returns null.
         if (command.getCommandType().contains(CommandType.TIMED)) {
            CommandSection section = (CommandSection) cmdSection.get("section");
            Intent intent = new Intent(getApplicationContext(), TimedOverrideActivity.class);
            intent.putExtra("command", command.toJson().toString());
            intent.putExtra("name", section.getName());
            intent.putExtra("item", mDoor.toJson().toString());
            return intent;
        }

        return null;
    }

    @Override
    public void registerViewHolders(RecyclerView recyclerView, RecyclerViewTableAdapter adapter) {
        adapter.registerViewHolderForSection(R.layout.itemview_item_details_summary_view_holder, SummaryViewHolder::new, DetailsSections.SUMMARY.ordinal());
        adapter.registerViewHolderForSection(R.layout.itemview_item_details_description_view_holder, DescriptionViewHolder::new, DetailsSections.DESCRIPTION.ordinal());
        adapter.registerViewHolderForSection(R.layout.viewholder_singleline_withheader, EntryAccessZoneViewHolder::new, DetailsSections.ACCESS_ZONE.ordinal());
        // All five override sections share one layout and holder factory, while the other three
        // sections each get their own.
        int[] overrideCells = new int[] { DetailsSections.OVERRIDES.ordinal(),
                DetailsSections.OVERRIDES_2.ordinal(),
                DetailsSections.OVERRIDES_3.ordinal(),
                DetailsSections.OVERRIDES_4.ordinal(),
                DetailsSections.OVERRIDES_5.ordinal()
        };
        adapter.registerViewHolderForSections(R.layout.itemview_item_details_override_view_holder, OverrideViewHolder::new, overrideCells);
    }

    @Override
    public void didSelectRowAtIndexPath(RecyclerView tableView, RecyclerView.ViewHolder viewHolder, RecyclerViewTableAdapter.IndexPath indexPath) {
        // Entry zone taps are handled here; every other row goes to the base activity's selection
        // handling.
        if (isEntryZoneAt(indexPath.getSection(), tableView)) {
            AccessZone accessZone = mDoor.getEntryAccessZone();
            // We need a link to activate this request item
            if (accessZone.getHref() == null) {
                PopupDialog popupDialog = new PopupDialog(this, R.style.AppTheme_Light_Dialog);
                popupDialog.setMessage(getString(R.string.door_details_no_zone_privilege));
                popupDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok),
                        (dialogInterface, which) -> dialogInterface.dismiss());
                popupDialog.show();
                return;
            }

            Intent accessDetailsIntent = new Intent(getApplicationContext(), AccessZoneDetailsActivity.class);
            accessDetailsIntent.putExtra("item", accessZone.toJson().toString());
            accessDetailsIntent.putExtra("data", mMetadata);
            accessDetailsIntent.putExtra("request", ACCESS_REQUEST);
            // Opened for a result so onActivityResult can take the updated item string under
            // ACCESS_REQUEST.
            startActivityForResult(accessDetailsIntent, ACCESS_REQUEST);
        } else {
            super.didSelectRowAtIndexPath(tableView, viewHolder, indexPath);
        }
    }

    @Override
    public void bindViewHolderForRowAtIndexPath(RecyclerView tableView, RecyclerView.ViewHolder viewHolder, RecyclerViewTableAdapter.IndexPath indexPath) {
        int row = indexPath.getRow();

        // The section index maps straight to the enum by ordinal, so it must be below 9; index 8
        // is COUNT, which falls to the default case.
        DetailsSections section = DetailsSections.values()[indexPath.getSection()];
        switch(section) {
            case SUMMARY:
                SummaryViewHolder summaryViewHolder = (SummaryViewHolder) viewHolder;
                summaryViewHolder.setupForFTItem(mDoor);
                break;
            case DESCRIPTION:
                DescriptionViewHolder cell = (DescriptionViewHolder) viewHolder;
                cell.setDescription(mDoor.getDescription());
                break;
            case OVERRIDES:
            case OVERRIDES_2:
            case OVERRIDES_3:
            case OVERRIDES_4:
            case OVERRIDES_5:
                HashMap<String, Object> commandValue = commandSectionForIndexPath(indexPath);
                Command command = (Command) commandValue.get("command");
                EnumSet<CommandType> overrideType = command.getCommandType();
                OverrideViewHolder viewHolderCell;
                // Only a type set that is exactly {BASIC} gets a basic holder; any other set, for
                // example {BASIC, TIMED}, is bound as timed. Both holders wrap the same itemView
                // the adapter created rather than using the passed holder object.
                if (EnumSet.of(CommandType.BASIC).equals(overrideType)) {
                    viewHolderCell = new BasicOverrideViewHolder(viewHolder.itemView);
                    ((BasicOverrideViewHolder) viewHolderCell).setCommand(command, row);
                } else {
                    viewHolderCell = new TimedOverrideViewHolder(viewHolder.itemView);
                    // Falls back to an empty name when the section entry is missing or null.
                    String sectionName = "";
                    if (commandValue.containsKey("section") && commandValue.get("section") != null) {
                        CommandSection cmdSection = (CommandSection) commandValue.get("section");
                        sectionName = cmdSection.getName();
                    }
                    ((TimedOverrideViewHolder) viewHolderCell).setCommand(command, sectionName, row);
                }
                break;
            case ACCESS_ZONE:
                // Re-checks the last-section rule; with 8 sections this holds for ACCESS_ZONE.
                if (isEntryZoneAt(indexPath.getSection(), tableView)) {
                    AccessZone entryZone = mDoor.getEntryAccessZone();
                    // A door with no entry zone keeps its single row, but every view in that row
                    // is hidden.
                    if (entryZone != null) {
                        EntryAccessZoneViewHolder entryZoneViewHolder = (EntryAccessZoneViewHolder) viewHolder;
                        entryZoneViewHolder.setupForZone(entryZone.getName(), row);
                    } else {
                        ((EntryAccessZoneViewHolder)viewHolder).hideCell();
                    }
                }
                break;
            default:
                LOG.warn("Unknown section {} - Should not get here!", section);
                break;
        }
    }

    @Override
    public int numberOfRowsInSection(RecyclerView tableView, int section) {
        // The entry zone section has exactly one row even when the door has no zone; binding hides
        // that row in that case.
        if (isEntryZoneAt(section, tableView)) {
            return 1;
        } else {
            return super.numberOfRowsInSection(tableView, section);
        }
    }

    @Override
    public int numberOfSectionsInRecyclerView(RecyclerView tableView) {
        mDoor.getEntryAccessZone();
        // Reports all eight sections whatever the door holds; empty content is handled through row
        // counts and by hiding cells, not by dropping sections.
        return DetailsSections.COUNT.ordinal();
    }
}
