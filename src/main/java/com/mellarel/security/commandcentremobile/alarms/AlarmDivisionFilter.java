/*
 * Filters alarms by division. It holds the divisions a user picked, expands them through child
 * links into every descendant division id, and matches an alarm when its division id falls in that
 * expanded set. Selections arrive either from a persisted JSON array of ids via readFilterConfig,
 * which fetches all known divisions from AlarmsService asynchronously, or from the select methods,
 * which take a caller's division map keyed by href. The known-division maps must be filled before
 * populateSelectedDivisionAndChildIds runs, because the child walk looks children up in them.
 * Selection order is kept in linked maps, so list positions stay stable for the index-based
 * removal methods.
 */
package com.mellarel.security.commandcentremobile.alarms;

import android.content.res.Resources;

import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.items.Division;
import com.mellarel.security.commandcentremobile.services.AlarmsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmDivisionFilter implements AlarmFilterInterface
{
    private static final Logger LOG = LoggerFactory.getLogger(AlarmDivisionFilter.class);
    private static final String TAG = "GGL.AlarmDivisionFilter";

    // The Divisions that were actually selected by the user, this is important given children can also be matched
    private LinkedHashMap<String, Division> mSelectedDivisionsById = new LinkedHashMap<>();
    /**
     * The same selections keyed by the division's href URL string, as filled by selectDivision and
     * emptied by the removal methods.
     */
    private LinkedHashMap<String, Division> mSelectedDivisionsByHref = new LinkedHashMap<>();

    // All known Divisions, by id and by href
    private Map<String, Division>           mDivisionsById;
    private Map<String, Division>           mDivisionsByHref;

    /**
     * Supplies the full division list to readFilterConfig, and is passed on to copies.
     */
    private AlarmsService                   mAlarmsService;

    /**
     * The manually selected divisions *plus* their sub-divisions.
     */
    private HashSet<String>                 mChildInclusiveDivisionIds;
    /**
     * Says whether the filter excludes alarms. readFilterConfig sets it from the JSON length
     * before the divisions load, and populateSelectedDivisionAndChildIds later recomputes it from
     * the resolved ids.
     */
    private boolean                         mFilterSet;

    //
    // Constructor
    public AlarmDivisionFilter(AlarmsService alarmsService)
    {
        mAlarmsService = alarmsService;
    }

    // AlarmFilterInterface implementation
    //
    @Override
    public AlarmFilterInterface copy()
    {
        // The copy gets new maps and a new id set, so selecting or deselecting in one filter does
        // not change the other, but the Division objects themselves are shared.
        AlarmDivisionFilter copy = new AlarmDivisionFilter(mAlarmsService);

        copy.mSelectedDivisionsById        = new LinkedHashMap<String, Division>(mSelectedDivisionsById);
        copy.mSelectedDivisionsByHref      = new LinkedHashMap<String, Division>(mSelectedDivisionsByHref);
        copy.mDivisionsById                = this.mDivisionsById == null? null : new HashMap<String, Division>(this.mDivisionsById);
        copy.mDivisionsByHref              = this.mDivisionsByHref == null? null : new HashMap<String, Division>(this.mDivisionsByHref);
        copy.mChildInclusiveDivisionIds   = mChildInclusiveDivisionIds == null? null : new HashSet<String>(mChildInclusiveDivisionIds);
        copy.mFilterSet                   = this.mFilterSet;

        return copy;
    }

    @Override
    public void readFilterConfig(String jsonArrayString)
    {
        try
        {
            final JSONArray json = new JSONArray(jsonArrayString);
            // The filter is marked set as soon as the array is non-empty, before the divisions
            // load. On a fresh filter the expanded id set is still null, so matchesAlarm rejects
            // every alarm until the load completes.
            mFilterSet = json.length() > 0;

            Util.ParameterAssert(mAlarmsService, toString() + " has outlived the containing AlarmsService");
            // This callback runs when the service emits, possibly later, and rebuilds every map
            // from scratch. Selections made before it runs are therefore replaced, and ids in the
            // JSON that match no known division are dropped.
            mAlarmsService.loadAlarmDivisions().subscribe(divisions -> {
                mDivisionsById = new HashMap<>();
                mDivisionsByHref = new HashMap<>();
                mSelectedDivisionsById = new LinkedHashMap<>();
                mSelectedDivisionsByHref = new LinkedHashMap<>();
                mChildInclusiveDivisionIds = new HashSet<>();

                for (Division division : divisions.values())
                {
                    mDivisionsById.put(division.getId(), division);
                    // The href key is the URL string, which is the same form
                    // extractChildIdsFromDivision uses to find children.
                    mDivisionsByHref.put(division.getHref().getUrl().toString(), division);
                }

                for (int i = 0; i < json.length(); ++i)
                {
                    // optString also returns numeric entries as text, so an array such as [12, 34]
                    // yields the ids "12" and "34".
                    String divisionId = json.optString(i);
                    Division division = mDivisionsById.get(divisionId);

                    if (division != null)
                    {
                        mSelectedDivisionsById.put(division.getId(), division);
                    }
                }

                populateSelectedDivisionAndChildIds();
            }, error -> {
                // A failed load clears the flag, so matchesAlarm passes every alarm rather than
                // none.
                mFilterSet = false;
                LOG.error("{}: readFilterConfig got error: {}", TAG, error.getMessage());
            });
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // Malformed JSON is treated as unrecoverable.
            throw new FatalError("AlarmDivisionFilter failed to readFilterConfig : " + e.getMessage());
        }
    }

    @Override
    public void removeFilterValueAtIndex(int index)
    {
        // The index refers to the order in which the divisions were selected
        List<Division> selectedDivisions = new ArrayList<>(mSelectedDivisionsById.values());
        // An out-of-range index removes nothing, but the expanded id set is still rebuilt.
        if (index >= 0 && index < selectedDivisions.size())
        {
            Division division = selectedDivisions.get(index);
            mSelectedDivisionsById.remove(division.getId());
            mSelectedDivisionsByHref.remove(division.getHref().getUrl().toString());
        }
        populateSelectedDivisionAndChildIds();
    }

    @Override
    public void removeFilterValuesAtIndexes(int[] indexes)
    {
        // The indexes refer to the order in which the divisions were selected
        List<Division> selectedDivisions = new ArrayList<>(mSelectedDivisionsById.values());
        List<Division> itemsToRemove = new ArrayList<>();

        // Indexes are resolved against the snapshot taken before any removal. For selections A, B,
        // C, the indexes [0, 1] remove A and B; removing one at a time would instead have shifted
        // B to index 0.
        for (int i : indexes)
        {
            if (i >= 0 && i < selectedDivisions.size())
            {
                itemsToRemove.add(selectedDivisions.get(i));
            }
        }

        for (Division division : itemsToRemove)
        {
            mSelectedDivisionsById.remove(division.getId());
            mSelectedDivisionsByHref.remove(division.getHref().getUrl().toString());
        }
        populateSelectedDivisionAndChildIds();
    }

    @Override
    public void clearFilterValues()
    {
        mSelectedDivisionsByHref = new LinkedHashMap<>();
        mSelectedDivisionsById = new LinkedHashMap<>();
        mFilterSet = false;
    }

    @Override
    public String getFilterConfig()
    {
        // Produces the set's bracketed, comma-separated form. With ids 12 and 34 the result is
        // "[12, 34]", which readFilterConfig parses back into the same ids.
        return mSelectedDivisionsById.keySet().toString();
    }

    @Override
    public boolean matchesAlarm(Alarm alarm)
    {
        if (isFilterSet())
        {
            // If the filter is set but no expansion has been computed yet, because the divisions
            // have not loaded, everything is rejected.
            if (mChildInclusiveDivisionIds == null)
            {
                return false;
            }
            else
            {
                return mChildInclusiveDivisionIds.contains(alarm.getDivisionId());
            }
        }
        // An unset filter excludes nothing.
        return true;
    }

    @Override
    public int getFilterValuesCount()
    {
        return mSelectedDivisionsById.size();
    }

    @Override
    public boolean isFilterSet()
    {
        // TODO: factor in asynchronous completion of loadAlarmDivisions()
        return mFilterSet;
    }

    @Override
    public String[] getFilterValues(Resources res)
    {
        List<Division> divisions = getSelectedDivisions();
        String[] values = new String[divisions.size()];
        // Names follow selection order, so position i here is the same index i that
        // removeFilterValueAtIndex takes.
        for(int i = 0; i < divisions.size(); i++)
            values[i] = divisions.get(i).getName();
        return values;
    }
    //
    // AlarmFilterInterface implementation
    ///

    /**
     * Deselects each of the given divisions and recalculates the division ids to match.
     */
    public void deselectDivisions(Division[] divisions)
    {
        for (Division division : divisions)
        {
            deselectDivision(division);
        }
    }

    public void deselectDivision(Division division)
    {
        mSelectedDivisionsById.remove(division.getId());
        populateSelectedDivisionAndChildIds();
    }

    public List<Division> getSelectedDivisions()
    {
        return new ArrayList<>(mSelectedDivisionsById.values());
    }

    public void clearAllSelectedDivisions()
    {
        mSelectedDivisionsById.clear();
        mSelectedDivisionsByHref.clear();
    }

    public void selectDivisions(Division[] divisions, Map<String, Division> divisionCacheByHref)
    {
        // The known-division maps must be replaced before populateSelectedDivisionAndChildIds runs
        // its child walk, which reads them.
        setDivisionsByIdAndByHref(divisionCacheByHref);

        for (Division division : divisions)
        {
            selectDivision(division);
        }
        // The expansion is recomputed once after the whole batch rather than once per division.
        populateSelectedDivisionAndChildIds();
    }

    public void selectDivision(Division division, HashMap<String, Division> divisionCacheByHref)
    {
        setDivisionsByIdAndByHref(divisionCacheByHref);

        selectDivision(division);
        populateSelectedDivisionAndChildIds();
    }

    private void selectDivision(Division division)
    {
        mSelectedDivisionsById.put(division.getId(), division);
        mSelectedDivisionsByHref.put(division.getHref().getUrl().toString(), division);
    }

    /**
     * Replaces the known divisions with the given href map and rebuilds the id lookup from it.
     */
    protected void setDivisionsByIdAndByHref(Map<String, Division> divisionCacheByHref)
    {
        mDivisionsById = new HashMap<>();
        // Stores the caller's map itself, so later changes the caller makes to that map are seen
        // by the child walk.
        mDivisionsByHref = divisionCacheByHref;

        for (Division division : divisionCacheByHref.values())
        {
            // If two divisions share an id, the one iterated last wins.
            mDivisionsById.put(division.getId(), division);
        }
    }
    /**
     * Populate the alarm division ids to match: the manually selected divisions plus all their sub-divisions.
     */
    protected void populateSelectedDivisionAndChildIds()
    {
        mChildInclusiveDivisionIds = new HashSet<>();
        for (Division division : mSelectedDivisionsById.values())
        {
            mChildInclusiveDivisionIds.add(division.getId());
            // For example, selecting A whose children are B and C, with B the parent of D, adds A,
            // B, D and C. Overlapping selections collapse into the set.
            mChildInclusiveDivisionIds.addAll(extractChildIdsFromDivision(division));
        }
        // The filter counts as set only when at least one id resulted, so deselecting everything
        // turns it off.
        mFilterSet = mChildInclusiveDivisionIds.size() > 0;
    }

    protected List<String> extractChildIdsFromDivision(Division division)
    {
        Util.ParameterAssert(mDivisionsById);

        List<String> childIds = new ArrayList<>();

        for (Link childLink : division.getChildrenRefs())
        {
            // Children are resolved by href URL string. A child link with no known division is
            // skipped together with its whole subtree, because the walk cannot continue past it.
            Division child = mDivisionsByHref.get(childLink.getUrl().toString());
            if (child != null)
            {
                childIds.add(child.getId());
                // Depth first: each child's id comes before the ids of its own descendants.
                childIds.addAll(extractChildIdsFromDivision(child));
            }
        }

        return childIds;
    }
}
