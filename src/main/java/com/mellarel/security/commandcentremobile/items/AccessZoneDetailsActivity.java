/*
 * Shows one access zone as a sectioned list with a summary, a description, its doors and three
 * override command sections. The ordinals of DetailsSections serve as the adapter's section
 * indexes. receiveIntent parses the zone JSON and calls setItem, which must happen before
 * displayItem, monitoring or binding. startMonitoringWithService subscribes to update links for
 * the zone and for each door. It routes door updates by link string to a door index, and merges
 * all other updates into the zone. Timed-override rows open TimedOverrideActivity. Back navigation
 * returns to door details or to search, depending on how the activity was opened.
 */
package com.mellarel.security.commandcentremobile.items;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.services.MonitoredItemsService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscription;

/**
 * Display the details of a single access zone
 */
public class AccessZoneDetailsActivity
        extends ItemDetailsActivity
{
    private static final Logger LOG = LoggerFactory.getLogger(AccessZoneDetailsActivity.class);
    private static final String TAG = "AccessZoneDetails";

    /**
     * Request code that onActivityResult uses to recognise a return from the timed override
     * screen.
     */
    private static final int TIMED_OVERRIDE_REQUEST = 5;

    /**
     * Declaration order fixes each section's adapter index: SUMMARY 0, DESCRIPTION 1, DOOR 2,
     * TIMED_OVERRIDE 3, CANCEL_OVERRIDE 4, LOCK_DOWN_OVERRIDE 5.
     */
    private enum DetailsSections
    {
        SUMMARY,
        DESCRIPTION,
        DOOR,
        TIMED_OVERRIDE,
        CANCEL_OVERRIDE,
        LOCK_DOWN_OVERRIDE,
        /**
         * Sentinel whose ordinal, 6, is the number of real sections; it must stay last.
         */
        COUNT
    }

    /**
     * Assigned once by setItem and then updated in place by monitoring updates.
     */
    private AccessZone mAccessZone;
    /**
     * Maps each door's update link string to that door's index in the zone's door list. It is
     * filled while links are built, so an incoming update can be matched to its door.
     */
    private final HashMap<String, Integer> mMonitoredDoors = new HashMap<>();
    /**
     * Set when the launching intent carries a "request" extra, meaning this screen was opened from
     * door details.
     */
    private boolean mDoorsActivityIsParent = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The callback is tied to this activity's lifecycle and replaces the default back
        // behaviour.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    /**
     * Created enabled, so it handles every back press while the activity is alive.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            Intent intent;

            // If coming from Door Details, go back to Door Details
            if (mDoorsActivityIsParent)
            {
                intent = new Intent(AccessZoneDetailsActivity.this, DoorDetailsActivity.class);
            }

            // If not coming from Door Details, go back to Item Search View
            else
            {
                intent = new Intent(AccessZoneDetailsActivity.this, ItemSearchActivity.class);
            }
            Util.ParameterAssert(intent);
            // The metadata received in the "data" extra is handed back as the "item" extra of the
            // result.
            intent.putExtra("item", mMetadata);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Either branch yields section minus 3, because doorsSectionCount is only ever 0 or 1. So
     * TIMED_OVERRIDE (3) maps to 0, CANCEL_OVERRIDE (4) to 1 and LOCK_DOWN_OVERRIDE (5) to 2.
     */
    @Override
    public int calculateCommandSectionIndexFromSection(int section)
    {
        if (doorsSectionCount() == 0) {
            return section - 3;
        }
        return section - 2 - doorsSectionCount();
    }

    @Override
    public Subscription startMonitoringWithService(MonitoredItemsService service)
    {
        Util.ParameterAssert(service);
        AccessZone accessZone = displayItem();

        ArrayList<Link> links = new ArrayList<>();

        // The zone link requests only name, description, statusText and commands.
        links.add(accessZone.getUpdates().withQueryParameterF("fields", "name,description,statusText,commands"));
        for (int i = 0; i < accessZone.getDoors().size(); i++)
        {
            Door door = accessZone.getDoors().get(i);
            // A door without an update link is neither monitored nor put in the map, so its row
            // status never changes.
            if (door.getUpdates() != null)
            {
                Link link = door.getUpdates().withQueryParameterF("fields", "statusText");
                links.add(link);
                // The key is the full link string including the fields query, so an incoming
                // update matches only if its link stringifies identically.
                mMonitoredDoors.put(link.toString(), i);
            }
        }

        // doAfterTerminate stops the refresh spinner on completion or error; each delivered update
        // also stops it.
        return service
                .monitorUpdatesLinks(links)
                .doAfterTerminate(() -> mSwipeRefreshLayout.setRefreshing(false))
                .subscribe(itemJSON -> {
                    mSwipeRefreshLayout.setRefreshing(false);

                    int index = -1;
                    // A link not found in the map leaves index at -1, and the update is then
                    // treated as a zone update.
                    if (mMonitoredDoors.get(itemJSON.getLink().toString()) != null)
                    {
                        index = mMonitoredDoors.get(itemJSON.getLink().toString());
                    }

                    if (index > -1)
                    {
                        // The index refers to the same door list that was iterated when the links
                        // were built.
                        Door updatedDoor = mAccessZone.getDoors().get(index);
                        Util.ParameterAssert(updatedDoor);

                        String status = Util.optStringNullable(itemJSON.getUpdates(), "statusText");
                        // An update without statusText leaves the door unchanged and skips the
                        // redraw.
                        if (status != null) {
                            updatedDoor.setStatusText(status);
                            mItemDetailsAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        // The update JSON is turned into an item and merged into the current zone
                        // before the list redraws.
                        FTItem updatedAccessZone = itemToDisplay(itemJSON.getUpdates());
                        updateDisplayItem(mAccessZone, updatedAccessZone);
                        mItemDetailsAdapter.notifyDataSetChanged();
                    }
                }, throwable -> LOG.error("{}: monitoring updates failed", TAG, throwable));
    }

    @Override
    public void receiveIntent(Intent intent)
    {
        try
        {
            // The "item" extra must hold the zone JSON. Malformed JSON is only logged and leaves
            // mAccessZone null.
            JSONObject json = new JSONObject(intent.getStringExtra("item"));
            setItem(new AccessZone(json));

            mMetadata = getIntent().getStringExtra("data");

            // Check if the activity was invoked by DoorDetailsActivity
            // The flag helps back button use result of this activity
            if (intent.hasExtra("request"))
            {
                mDoorsActivityIsParent = true;
            }
        }
        catch (JSONException e)
        {
            LOG.error("{}: {}", TAG, e.getMessage());
        }
    }

    //region Access Zone / Delegate specialisations

    @Override
    public FTItem getUpdateItem(JSONObject object)
    {
        Util.ParameterAssert(mAccessZone);
        AccessZone accessZone = new AccessZone(object);
        mAccessZone.updateFromItem(accessZone);
        if (mAccessZone.getCommands() != null)
        {
            setCommands(mAccessZone.getCommands());
        }

        return accessZone;
    }

    @Override
    public void setItem(FTItem item)
    {
        // setItem may run only once.
        Util.ParameterAssert(mAccessZone == null);
        // The item's class must be exactly AccessZone; a subclass fails this check.
        Util.ParameterAssert(item.getClass().equals(AccessZone.class));
        mAccessZone = (AccessZone)item;
    }

    @Override
    public AccessZone displayItem()
    {
        Util.ParameterAssert(mAccessZone != null);
        return mAccessZone;
    }

    public ArrayList<Door> accessZoneDoors()
    {
        Util.ParameterAssert(mAccessZone != null);
        return mAccessZone.getDoors();
    }


    /**
     * Returns 1 when the zone has at least one door, otherwise 0.
     */
    public int doorsSectionCount()
    {
        return (rowCountForDoors() > 0) ? 1 : 0;
    }

    public int rowCountForDoors()
    {
        ArrayList<Door> doors = accessZoneDoors();
        // A null door list counts as zero doors.
        return (doors != null) ? doors.size() : 0;
    }

    /**
     * Despite the parameter name, callers pass a section index. The result is true only for
     * section 2 when doors exist.
     */
    public boolean isDoorsSectionAtIndex(int row)
    {
        return (rowCountForDoors() > 0) && (row == DetailsSections.DOOR.ordinal());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful return from the timed override request is acted on, and only by
        // logging.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == TIMED_OVERRIDE_REQUEST)
        {
            LOG.info("{}: Segued from Timed Override to Access Zone Details", TAG);
        }
    }
    //endregion

    //region RecyclerViewTableAdapter
    @Override
    public int numberOfRowsInSection(@NonNull RecyclerView view, int section)
    {
        // The door section keeps index 2 even with no doors, and then reports 0 rows, so the
        // section indexes never shift.
        DetailsSections detailsSection = DetailsSections.values()[section];
        switch (detailsSection)
        {
            case SUMMARY:
            case DESCRIPTION:
                return 1;
            case DOOR:
                return rowCountForDoors();
            case CANCEL_OVERRIDE: return mCancelRows;
            case TIMED_OVERRIDE: return mTimedRows;
            case LOCK_DOWN_OVERRIDE: return mLockDownRows;
            // Reached only for COUNT, which is not a real section.
            default:
                return 0;
        }
    }

    @Override
    public void registerViewHolders(@NonNull RecyclerView view, @NonNull RecyclerViewTableAdapter adapter)
    {
        adapter.registerViewHolderForSection(R.layout.itemview_item_details_summary_view_holder, SummaryViewHolder::new,
                DetailsSections.SUMMARY.ordinal());
        adapter.registerViewHolderForSection(R.layout.itemview_item_details_description_view_holder, DescriptionViewHolder::new,
                DetailsSections.DESCRIPTION.ordinal());
        adapter.registerViewHolderForSection(R.layout.itemview_item_details_door_view_holder, DoorViewHolder::new,
                DetailsSections.DOOR.ordinal());

        // Timed and lock-down rows share TimedOverrideViewHolder. Cancel rows use the same layout
        // with BasicOverrideViewHolder.
        adapter.registerViewHolderForSections(R.layout.itemview_item_details_override_view_holder, TimedOverrideViewHolder::new,
                DetailsSections.TIMED_OVERRIDE.ordinal(), DetailsSections.LOCK_DOWN_OVERRIDE.ordinal());
        adapter.registerViewHolderForSection(R.layout.itemview_item_details_override_view_holder, BasicOverrideViewHolder::new,
                DetailsSections.CANCEL_OVERRIDE.ordinal());
    }

    @Override
    public void bindViewHolderForRowAtIndexPath(@NonNull RecyclerView view, @NonNull RecyclerView.ViewHolder holder, @NonNull RecyclerViewTableAdapter.IndexPath indexPath)
    {
        int row = indexPath.getRow();
        DetailsSections detailsSection = DetailsSections.values()[indexPath.getSection()];
        switch(detailsSection)
        {
            default:
                LOG.warn("Unknown section {} - Should not get here!", detailsSection);
                break;

            case SUMMARY:
                SummaryViewHolder summaryViewHolder = (SummaryViewHolder)holder;
                summaryViewHolder.setupForFTItem(mAccessZone);
                break;

            case DESCRIPTION:
                Util.ParameterAssert(mAccessZone, "setItem must have been called first");
                DescriptionViewHolder descriptionViewHolder = (DescriptionViewHolder)holder;
                descriptionViewHolder.setDescription(mAccessZone.getDescription());
                break;

            case DOOR:
                if (isDoorsSectionAtIndex(indexPath.getSection()))
                {
                    Door door = accessZoneDoors().get(row);
                    DoorViewHolder doorViewHolder = (DoorViewHolder)holder;
                    // The last row index is passed so the holder can tell whether this door is the
                    // final one.
                    doorViewHolder.setUpDoor(door, row, accessZoneDoors().size() - 1);
                }
                break;

            case CANCEL_OVERRIDE: {
                // The entry map holds the row's "command" and its "section"; cancel rows use only
                // the command.
                HashMap<String, Object> entry = commandSectionForIndexPath(indexPath);
                BasicOverrideViewHolder overrideViewHolder = (BasicOverrideViewHolder) holder;
                overrideViewHolder.setCommand((Command) entry.get("command"), row);
                break;
            }
            case TIMED_OVERRIDE:
            case LOCK_DOWN_OVERRIDE: {
                HashMap<String, Object> entry = commandSectionForIndexPath(indexPath);
                TimedOverrideViewHolder overrideViewHolder = (TimedOverrideViewHolder) holder;
                overrideViewHolder.setCommand((Command) entry.get("command"), ((CommandSection) entry.get("section")).getName(), row);
                break;
            }
        }
    }

    @Override
    public int numberOfSectionsInRecyclerView(@NonNull RecyclerView view)
    {
        // Evaluates to 6 sections.
        return DetailsSections.COUNT.ordinal();
    }

    /**
     * Timed override rows open the timed override screen unless the command is disabled.
     */
    @Override
    public void didSelectRowAtIndexPath(@NonNull RecyclerView view, @NonNull RecyclerView.ViewHolder holder, RecyclerViewTableAdapter.IndexPath indexPath)
    {
        // Door rows have no detail.
        if (isDoorsSectionAtIndex(indexPath.getSection()))
        {
            return;
        }

        if (indexPath.getSection() == DetailsSections.TIMED_OVERRIDE.ordinal())
        {
            HashMap<String, Object> entry = commandSectionForIndexPath(indexPath);
            Command command = (Command) entry.get("command");
            // Any non-empty disabled reason blocks opening the timed override screen.
            if (!Util.isNullOrEmpty(command.getDisabledReason()))
                return;

            startActivityForResult(prepareForSegue(indexPath), TIMED_OVERRIDE_REQUEST);
            return;
        }

        // Cancel, lock-down, summary and description selections reach this point.
        super.didSelectRowAtIndexPath(view, holder,indexPath);
    }
    //endregion

    //region TableAdapter.SegueDelegate
    @Override
    public Intent prepareForSegue(RecyclerViewTableAdapter.IndexPath indexPath)
    {
        Util.ParameterAssert(mAccessZone, "setItem must have been called first");
        Util.ParameterAssert(indexPath.getSection() != DetailsSections.SUMMARY.ordinal());
        Util.ParameterAssert(indexPath.getSection() != DetailsSections.DESCRIPTION.ordinal());

        if (indexPath.getSection() == DetailsSections.TIMED_OVERRIDE.ordinal())
        {
            HashMap<String, Object> entry = commandSectionForIndexPath(indexPath);
            Command command = (Command) entry.get("command");
            CommandSection section = (CommandSection) entry.get("section");

            Intent timedOverrideIntent = new Intent(getApplicationContext(), TimedOverrideActivity.class);
            timedOverrideIntent.putExtra("command", command.toJson().toString());
            timedOverrideIntent.putExtra("name", section.getName());
            timedOverrideIntent.putExtra("item", mAccessZone.toJson().toString());
            timedOverrideIntent.putExtra("accessFlag", true);
            return timedOverrideIntent;

        }
        else
        {
            return null;
        }
    }
    //endregion
}
