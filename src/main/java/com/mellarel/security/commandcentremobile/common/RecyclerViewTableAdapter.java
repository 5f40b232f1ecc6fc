package com.mellarel.security.commandcentremobile.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.FatalError;

import java.util.HashMap;
import java.util.Map;

/**
 * Flattens sections of rows, counted by the delegate, into adapter positions. The view type is the
 * section number, so each section uses one registered layout. With rows [2,0,3], positions 0-1 are
 * section 0 and positions 2-4 are section 2.
 */
public class RecyclerViewTableAdapter extends RecyclerView.Adapter
        implements RecyclerViewItemClickSupport.OnItemClickListener {

    private static final String TAG = "RecyclerViewTableAdapter";
    private Map<Integer, ViewHolderConfiguration> mRegisteredViewHolders;
    private RecyclerViewTableAdapterInterface mRecyclerInterface;
    private RecyclerViewTableAdapterSwipeInterface mSwipeInterface;
    private RecyclerView mRecyclerView;

    public RecyclerViewTableAdapter(RecyclerView recyclerView,
                                    RecyclerViewTableAdapterInterface interfaceDelegate) {
        this(recyclerView, interfaceDelegate, null);
    }

    public RecyclerViewTableAdapter(RecyclerView recyclerView,
                                    RecyclerViewTableAdapterInterface interfaceDelegate,
                                    RecyclerViewTableAdapterSwipeInterface swipeInterface) {
        mRecyclerView = recyclerView;
        // A single-column grid, which lays rows out like a vertical list.
        mRecyclerView.setLayoutManager(new GridLayoutManager(mRecyclerView.getContext(),1));
        mRecyclerView.setAdapter(this);
        RecyclerViewItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(this);

        mRecyclerInterface = interfaceDelegate;
        mSwipeInterface = swipeInterface;

        // Must be created before registerViewHolders, which calls back into
        // registerViewHolderForSection on this adapter.
        mRegisteredViewHolders = new HashMap<>();
        mRecyclerInterface.registerViewHolders(recyclerView, this);

        // Swiping is enabled only when a swipe interface is given. Otherwise onSwipe and
        // onSwipedOut do nothing.
        if (mSwipeInterface != null) {
            int swipeDirs = mSwipeInterface.allowedSwipeDirections(mRecyclerView);

            RecyclerViewSwipeSupport support = new RecyclerViewSwipeSupport(
                    this, swipeDirs);
            new ItemTouchHelper(support)
                    .attachToRecyclerView(recyclerView);
            }
    }

    static class ViewHolderConfiguration {
        private int mId;
        private ViewHolderCreator mHolderClass;

        ViewHolderConfiguration(int id, ViewHolderCreator holderClass) {
            mId = id;
            mHolderClass = holderClass;
        }

        RecyclerView.ViewHolder inflateViewHolder(ViewGroup parent) {
            // Inflated against the parent for layout params but not attached, since RecyclerView
            // attaches holder views itself.
            View inflateView = LayoutInflater.from(parent.getContext()).inflate(mId, parent, false);

            try {
                // Any exception from the creator becomes a FatalError naming the creator.
                return mHolderClass.create(inflateView);
            } catch (Exception e) {
                e.printStackTrace();
                throw new FatalError("Was unable to instantiate a registered ViewHolder " +
                        mHolderClass.toString(), e);
            }
        }
    }

    public interface ViewHolderCreator {
        RecyclerView.ViewHolder create(View item);
    }


    /** Register one or more ViewHolders to be used in this table, one per the section numbers given */
    public void registerViewHolderForSections(int viewHolderId, ViewHolderCreator viewHolderCreator,
                                             int... sections) {
        for (int section: sections)
            registerViewHolderForSection(viewHolderId, viewHolderCreator, section);
    }

    /** Register a ViewHolder to be used in this table.  The ViewHolder will be built from
     * an XML layout file, specified by the viewHolderId (must be the R.layout id for
     * that layout file), and send that built object to the viewHolderCreator (classname usually).
     * That object will be strongly referenced as must support the ViewHolder
     * interface.
     */
    public void registerViewHolderForSection(int viewHolderId, ViewHolderCreator viewHolderCreator,
                                             int section) {
        Util.ParameterAssert(viewHolderCreator, "ViewHolder class cannot be null");
        Util.ParameterAssert(section >= 0, "Section cannot be negative");

        // Registering the same section again replaces the earlier layout and creator.
        mRegisteredViewHolders.put(section, new ViewHolderConfiguration(viewHolderId, viewHolderCreator));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Failure to locate suitable ViewHolder is considered a non-recoverable fault
        ViewHolderConfiguration config = mRegisteredViewHolders.get(viewType);
        // A section that reports rows but has no registration fails here when its first holder is
        // created.
        Util.ParameterAssert(config, "No ViewHolderConfiguration registered for ViewType/Section " + viewType);
        return config.inflateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        mRecyclerInterface.bindViewHolderForRowAtIndexPath(mRecyclerView, holder, getIndexPathFromPosition(position));
    }

    @Override
    public int getItemCount() {
        return getTotalNumberOfItems();
    }

    @Override
    public int getItemViewType(int position) {
        // The section number doubles as the view type, which is the key onCreateViewHolder looks
        // up.
        return getSectionFromPosition(position);
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View view) {
        RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(view);

        mRecyclerInterface.didSelectRowAtIndexPath(recyclerView, vh, getIndexPathFromPosition(position));
    }

    /** Refresh the entire section from the given section number.
     * @param section - The section to refresh
     */
    public void invalidateSection(int section) {
        // Start and count are read from the delegate at call time. The counts of earlier sections
        // fix the start, and this section's current count fixes the length.
        notifyItemRangeChanged(getStartPositionFromSection(section),
                mRecyclerInterface.numberOfRowsInSection(mRecyclerView, section));
    }

    /**
     * Remove the entire section from the given section number.
     *
     * @param section - The section to remove
     */
    public void removeSection(int section) {
        notifyItemRangeRemoved(getStartPositionFromSection(section),
                mRecyclerInterface.numberOfRowsInSection(mRecyclerView, section));
    }

    /**
     * Add a new section to the UI.
     * @param section - The section to add
     */
    public void addSection(int section){
        // The delegate must already report the new section's rows, or zero items are announced.
        notifyItemRangeInserted(getStartPositionFromSection(section),
                mRecyclerInterface.numberOfRowsInSection(mRecyclerView, section));
    }

    /** Refresh the item at the given indexPath (section + row number)
     * @param indexPath - The indexPath to be refreshed
     */
    public void invalidateItemAtIndexPath(IndexPath indexPath) {
        // Adapter position is the section start plus the row. With rows [3,2], row 1 of section 1
        // is position 4.
        notifyItemChanged(getStartPositionFromSection(indexPath.getSection()) + indexPath.getRow());
    }

    public void removeItemAtIndexPath(IndexPath indexPath) {
        notifyItemRemoved(getStartPositionFromSection(indexPath.getSection()) + indexPath.getRow());
    }

    public void insertItemAtIndexPath(IndexPath indexPath) {
        notifyItemInserted(getStartPositionFromSection(indexPath.getSection()) + indexPath.getRow());
    }

    public void moveItemAtIndexPath(IndexPath from, IndexPath to) {
        Util.ParameterAssert(from.getSection() == to.getSection(),
                                "Cannot currently move items between sections");
        // Both rows are offset by the start of from's section.
        int sectionStart = getStartPositionFromSection(from.getSection());

        notifyItemMoved(sectionStart + from.getRow(), sectionStart + to.getRow());
        // Refresh the data at the `to` position, since presumably things have shuffled
        notifyItemChanged(sectionStart + to.getRow());
    }

    /** Returns the total number of items in this recyclerview
     * @return The total number of items in this recyclerview
     */
    protected int getTotalNumberOfItems() {
        // Recounted from the delegate on every call, with no caching.
        int sections = mRecyclerInterface.numberOfSectionsInRecyclerView(mRecyclerView);
        int totalItems = 0;
        for (int i = 0; i < sections; ++i)
            totalItems += mRecyclerInterface.numberOfRowsInSection(mRecyclerView, i);

        return totalItems;
    }

    /** Returns the section that contains the given adapter position.
     * @param position - The adapter position to look up
     * @return The section containing the position
     */
    protected int getSectionFromPosition(int position) {
        // A linear scan where empty sections match nothing. With rows [2,0,3], position 2 falls in
        // section 2.
        int sections = mRecyclerInterface.numberOfSectionsInRecyclerView(mRecyclerView);
        int offset = 0;

        for (int i = 0; i < sections; ++i) {
            int itemsInSelectedSection = mRecyclerInterface.numberOfRowsInSection(mRecyclerView, i);
            boolean isSelectedSection = position >= offset && position < itemsInSelectedSection + offset;

            if (isSelectedSection)
                return i;
            offset += itemsInSelectedSection;
        }

        // A negative position, or one at or beyond the total item count, is a FatalError.
        throw new FatalError("getSectionFromPosition can't find a section for position " + position);
    }

    protected IndexPath getIndexPathFromPosition(int position) {
        int sections = mRecyclerInterface.numberOfSectionsInRecyclerView(mRecyclerView);
        int offset = 0;

        for (int i = 0; i < sections; ++i) {
            int numOfRows = mRecyclerInterface.numberOfRowsInSection(mRecyclerView, i);
            boolean selectedSection = position >= offset && position < numOfRows + offset;

            if (selectedSection)
                return new IndexPath(position - offset, i);
            offset += numOfRows;
        }

        throw new FatalError("getIndexPathFromPosition can't find an indexPath for position " + position);
    }

    /**
     * Sums the rows of all earlier sections, so section 0 starts at 0. The section is not checked
     * against the section count.
     */
    protected int getStartPositionFromSection(int section) {
        int startPositionOfSection = 0;

        for (int i = 0; i < section; ++i)
            startPositionOfSection += mRecyclerInterface.numberOfRowsInSection(mRecyclerView, i);

        return startPositionOfSection;
    }

    protected void onSwipe(RecyclerView.ViewHolder viewHolder, float dX) {
        if (mSwipeInterface != null) {
            // This is -1 (NO_POSITION) while the holder is not laid out, and such swipe frames are
            // skipped.
            int position = viewHolder.getLayoutPosition();

            if (position >= 0) {
                IndexPath idx = getIndexPathFromPosition(position);
                View swipableView = mSwipeInterface.swipeViewForViewHolderAtIndexPath(mRecyclerView, viewHolder, idx);

                // If one exists, update the view's translation, otherwise we will
                // not handle this swipe
                if (swipableView != null)
                    swipableView.setTranslationX(dX);
            }
        }
    }

    protected void onSwipedOut(RecyclerView.ViewHolder viewHolder, int direction) {
        if (mSwipeInterface != null) {
            IndexPath idx = getIndexPathFromPosition(viewHolder.getLayoutPosition());
            // Schedule a reset on the same view
            View swipableView = mSwipeInterface.swipeViewForViewHolderAtIndexPath(mRecyclerView, viewHolder, idx);

            if (swipableView != null)
                // Do it on the next loop to prevent immediate smashing
                AndroidMainThreadScheduler.instance().createWorker().schedule(() -> swipableView.setTranslationX(0f));

            // Called after the reset is scheduled but before it runs.
            mSwipeInterface.onViewHolderSwipedOut(mRecyclerView, viewHolder, idx);
        }
    }

    /** Class interface */
    public interface RecyclerViewTableAdapterInterface {
        /**
         * Asked again for every position lookup, so the counts must match what RecyclerView was
         * last notified of.
         */
        int numberOfSectionsInRecyclerView(RecyclerView recyclerView);
        int numberOfRowsInSection(RecyclerView recyclerView, int section);
        void registerViewHolders(RecyclerView recyclerView, RecyclerViewTableAdapter adapter);
        void bindViewHolderForRowAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath);
        void didSelectRowAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath);
    }

    /** Class interface */
    public interface RecyclerViewTableAdapterSwipeInterface {
        void onViewHolderSwipedOut(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath);
        View swipeViewForViewHolderAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath);
        /**
         * ItemTouchHelper direction flags such as LEFT, RIGHT, START and END, used as the swipe
         * flags.
         */
        int allowedSwipeDirections(RecyclerView recyclerView);
    }

    /** NS equivalent of an IndexPath object */
    public static class IndexPath {
        private final int mRow, mSection;

        /**
         * Row comes first, then section. Negative values fail Util.ParameterAssert.
         */
        public IndexPath(int row, int section) {
            Util.ParameterAssert(row >= 0, "Row cannot be negative");
            Util.ParameterAssert(section >= 0, "Section cannot be negative");
            this.mRow = row;
            this.mSection = section;
        }

        public int getRow() { return mRow; }
        public int getSection() { return mSection; }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof IndexPath) {
                IndexPath ip = (IndexPath) obj;
                return mRow == ip.getRow() && mSection == ip.getSection();
            }
            return super.equals(obj);
        }
    }
}
