/*
 * Hosts a DivisionsFragment declared in the layout and seeds it with the divisions already chosen
 * in the shared division filter. It then loads the division list asynchronously from the alarms
 * service's division URL, and writes the user's choices back to that filter when the page pauses.
 * Seeding and loading both happen in onStart. A load error is logged and shown in the banner.
 * Writing back is skipped until a load has succeeded, so leaving the page before data arrives
 * keeps the filter's earlier selection.
 */
package com.mellarel.security.commandcentremobile.alarms.filter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.alarms.AlarmDivisionFilter;
import com.mellarel.security.commandcentremobile.common.BannerController;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.items.Division;
import com.mellarel.security.commandcentremobile.items.DivisionsFragment;
import com.mellarel.security.commandcentremobile.services.ServiceLocator;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alarm Filter page hosting a DivisionsFragment for division selection
 */

public class AlarmFilterDivisionsFragment extends AlarmFilterBaseFragment {

    private static final Logger LOG = LoggerFactory.getLogger(AlarmFilterDivisionsFragment.class);
    private static final String TAG = AlarmFilterDivisionsFragment.class.getSimpleName();

    /**
     * Set only by a successful load and never cleared afterwards. It gates the write-back in
     * onPause so that an unloaded child list cannot replace the filter's selection.
     */
    private boolean mDivisionsLoaded = false;

    /**
     * The DivisionsFragment in our view hierarchy
     */
    private DivisionsFragment mDivisionsFragment;

    private AlarmDivisionFilter mAlarmDivisionFilter;
    private BannerController mBannerController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstances) {
        View convertView = inflater.inflate(R.layout.fragment_alarm_filter_divisions, container,
                false);

        RelativeLayout bannerView = convertView.findViewById(R.id.bannerView);
        // Load errors for this view are pushed to this banner controller.
        mBannerController = new BannerController(bannerView);
        return convertView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        //Remove the child fragment here
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Removes the layout-declared child when the view is torn down. commitAllowingStateLoss
        // lets the removal go through without throwing even if the host's state has already been
        // saved.
        transaction.remove(mDivisionsFragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Filter and child are looked up again on every start, so the steps below work on the
        // current master filter and the current child instance.
        mAlarmDivisionFilter = getDivisionFilter();

        // Find the DivisionsFragment by the androidId assigned in the layout xml
        mDivisionsFragment = (DivisionsFragment) getChildFragmentManager()
                .findFragmentById(R.id.fragmentDivisions);

        // Set up the refs of the currently selected divisions
        loadAndSetSelectedDivisionsRefs();

        URL divisionUrl = ServiceLocator.getSession().getAlarmsService().getDivisionUrl();
        // The alarm configuration may carry no divisions link; there is then nothing to load.
        if (divisionUrl == null) {
            LOG.error("{}: the alarm configuration has no divisions link", TAG);
            return;
        }
        // Captures the child that started this load. Both callbacks compare it with the field, so
        // a result that arrives after the view is gone, or after a later onStart found a different
        // child, is ignored.
        final DivisionsFragment divisionsFragment = mDivisionsFragment;
        divisionsFragment.loadDivisions(divisionUrl)
                .subscribe(divisions -> {
                    if (getView() == null || divisionsFragment != mDivisionsFragment) {
                        return;
                    }
                    // Marks the selection as safe to write back, then redraws the child with the
                    // loaded divisions.
                    mDivisionsLoaded = true;
                    mDivisionsFragment.reloadView();
                }, e -> {
                    // The error is logged in every case, but it is shown in the banner only for
                    // the current view and child.
                    LOG.error("{}: {}", TAG, e.getMessage());
                    if (getView() == null || divisionsFragment != mDivisionsFragment) {
                        return;
                    }
                    mBannerController.pushContent(e);
                });

    }

    @Override
    public void onPause() {
        super.onPause();

        // Each pause copies the child's current selection into the shared division filter.
        syncDivisionSelectionWithMasterFilter();
    }

    private void loadAndSetSelectedDivisionsRefs() {
        // The child tracks selections by link, so each selected division is reduced to its href.
        // For example, two selected divisions give a two-element list of links in the same order.
        ArrayList<Link> selectedDivisionsRefs = new ArrayList<>();

        List<Division> selectedDivisions = mAlarmDivisionFilter.getSelectedDivisions();
        for (Division selectedDivision : selectedDivisions) {
            selectedDivisionsRefs.add(selectedDivision.getHref());
        }

        mDivisionsFragment.setSelectedDivisionsRefs(selectedDivisionsRefs);
    }

    private void syncDivisionSelectionWithMasterFilter() {
        if (!mDivisionsLoaded) {
            // If divisions haven't been loaded yet, there's no point trying to sync state.
            return;
        }

        List<Division> newSelectedDivisions = mDivisionsFragment.getSelectedDivisions();
        // Replaces rather than merges: the filter is cleared first, then given exactly the child's
        // selection together with the child's division lookup.
        mAlarmDivisionFilter.clearAllSelectedDivisions();
        mAlarmDivisionFilter.selectDivisions(newSelectedDivisions
                        .toArray(new Division[newSelectedDivisions.size()]),
                mDivisionsFragment.getDivisionsLookup());
    }
}
