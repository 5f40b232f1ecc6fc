/*
 * ItemTouchHelper callback that turns off dragging and hands swipe handling to
 * RecyclerViewTableAdapter. onChildDraw gives the adapter the raw dX so it can translate its own
 * swipe view. onSwiped calls the adapter's onSwipedOut. The default select and clear visuals are
 * applied only to an AlarmListViewHolder's swipeable view.
 */
package com.mellarel.security.commandcentremobile.common;

import android.graphics.Canvas;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.alarms.viewHolders.AlarmListViewHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecyclerViewSwipeSupport extends ItemTouchHelper.SimpleCallback {

    private final RecyclerViewTableAdapter mTableAdapter;
    private static final Logger LOG = LoggerFactory.getLogger(RecyclerViewSwipeSupport.class);

    /**
     * Drag flags are 0, so rows never move. allowedDirs is an ItemTouchHelper direction bitmask.
     */
    RecyclerViewSwipeSupport(RecyclerViewTableAdapter adapter, int allowedDirs) {
        super(0, allowedDirs);
        this.mTableAdapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Specify no moving allowed
        return false;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Other holder types skip the default reset of translation and elevation.
        if (viewHolder instanceof AlarmListViewHolder) {
            final View view =
                    ((AlarmListViewHolder) viewHolder).getSwipeableView();
            getDefaultUIUtil().clearView(view);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder instanceof AlarmListViewHolder) {
            final View view =
                    ((AlarmListViewHolder) viewHolder).getSwipeableView();

            getDefaultUIUtil().onSelected(view);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        switch (i) {
            case ItemTouchHelper.RIGHT:
                LOG.debug("Swiped Right");
                break;
            case ItemTouchHelper.LEFT:
                LOG.debug("Swiped Left");
                break;
            case ItemTouchHelper.START:
                LOG.debug("Swiped Left");
                break;
            case ItemTouchHelper.END:
                LOG.debug("Swiped Right");
                break;
            default:
                LOG.debug("Swipe {}", i);
                break;
        }

        // The adapter is told about every swipe after logging, including directions that fall to
        // the default case.
        mTableAdapter.onSwipedOut(viewHolder, i);
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {

        // The default drawing gets no offset; the adapter translates the swipe view itself
        super.onChildDraw(canvas, recyclerView, viewHolder, 0, 0,
                actionState, isCurrentlyActive);

        // Runs after the default drawing, so it clears any lift that the default applied to the
        // row being swiped.
        ViewCompat.setElevation(viewHolder.itemView, 0);

        // For example, a drag 120 pixels left arrives as dX = -120 and becomes the swipe view's
        // translationX.
        mTableAdapter.onSwipe(viewHolder, dX);
    }
}
