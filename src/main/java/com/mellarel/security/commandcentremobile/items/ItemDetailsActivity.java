/*
 * Shows one monitored item as a sectioned list (a summary row, a description row, then one section
 * per command section of the item) and lets the user run its commands. The item first arrives as
 * JSON in the launching intent. onCreate then fetches it again through the session, merges it into
 * the held item and, if it has an updates link, subscribes to live updates and to connection
 * status for an offline banner. Each update flows through updateDisplayItem and setCommands, which
 * recount sections and refresh the adapter. Tapping a command either opens the timed override
 * screen or posts to the command's link, and back navigation is blocked while a post runs.
 */
package com.mellarel.security.commandcentremobile.items;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.ExpectHttpStatusCode;
import com.mellarel.security.commandcentremobile.PopupDialog;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.BannerController;
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity;
import com.mellarel.security.commandcentremobile.common.ConnectionStatus;
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.services.MonitoredItemsService;
import com.mellarel.security.commandcentremobile.services.ServiceLocator;
import com.google.android.material.snackbar.Snackbar;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;
import rx.subscriptions.SerialSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Acts as its own table data source: the adapter calls back into registerViewHolders,
 * numberOfSectionsInRecyclerView, numberOfRowsInSection, bindViewHolderForRowAtIndexPath and
 * didSelectRowAtIndexPath.
 */
public class ItemDetailsActivity extends CenterTitleActivity
    implements RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface {

  private static final Logger LOG = LoggerFactory.getLogger(ItemDetailsActivity.class);
  /**
   * Passed as the timeout argument of the command POST in didSelectRowAtIndexPath; a
   * TimeoutException from that request is shown as the cannot-connect message.
   */
  public static final int COMMAND_REQUEST_TIMEOUT_MS = 10000;
  /**
   * Request code given to startActivityForResult for the timed override screen and matched again
   * in onActivityResult.
   */
  protected static final int TIMED_OVERRIDE_REQUEST = 5;

  /**
   * Table section numbers are these ordinals: SUMMARY is 0, DESCRIPTION is 1, and OVERRIDES
   * through OVERRIDES_5 are 2 to 6, so five command sections have a registered view holder. COUNT
   * has ordinal 7 and no view holder.
   */
  private enum DetailsSections {
    SUMMARY,
    DESCRIPTION,
    OVERRIDES,
    OVERRIDES_2,
    OVERRIDES_3,
    OVERRIDES_4,
    OVERRIDES_5,
    COUNT
  }

  // Model
  private FTItem mItem;
  /**
   * Command sections shown from table section 2 onward; setCommands replaces this list and
   * compares it with the previous one to decide whether to refresh.
   */
  protected ArrayList<CommandSection> mCommandSections;
  /**
   * The intent's "data" extra, handed back unchanged under the "item" key of the result when the
   * user leaves.
   */
  protected String mMetadata;

  // View
  protected Subscription mLoadItemsDisposable;
  protected Subscription mMonitoredItemsDisposable;
  protected Subscription mMonitoredItemsConnectionStatusDisposable;
  protected SwipeRefreshLayout mSwipeRefreshLayout;
  protected RecyclerView mRecyclerView;
  protected RecyclerViewTableAdapter mItemDetailsAdapter;
  /**
   * Per-kind row counts written by setCommands from how many command sections there are and what
   * the second one starts with.
   */
  protected int mTimedRows;
  protected int mBasicRows;
  protected int mCancelRows;
  protected int mLockDownRows;
  protected int mOverrideRows;
  /**
   * Number of command sections; numberOfSectionsInRecyclerView adds 2 to it, and
   * numberOfRowsInSection uses it as the bound for valid command section indices.
   */
  protected int mOverrideSections;
  protected BannerController mBannerController;
  /**
   * Holds the subscription of the banner currently pushed; setting a new one unsubscribes the
   * previous one, so setting Subscriptions.empty() releases the last pushContent result.
   */
  protected final SerialSubscription mHideBanner;

  /**
   * True from the start of a command POST until it terminates; while set, row taps are ignored and
   * back press shows a warning instead of finishing.
   */
  protected boolean mCommandInProgress;

  /**
   * Applied as the list's bottom padding in onCreate, so any other value must be assigned before
   * onCreate runs.
   */
  protected int recyclerPadding = 0;

  /**
   * Counters start at 0, so until commands arrive the table has only the two fixed sections;
   * mHideBanner is final and exists before any handler can use it.
   */
  public ItemDetailsActivity() {
    super();
    this.mCommandSections = new ArrayList<CommandSection>();
    this.mTimedRows = 0;
    this.mBasicRows = 0;
    this.mCancelRows = 0;
    this.mLockDownRows = 0;
    this.mOverrideRows = 0;
    this.mOverrideSections = 0;
    this.mHideBanner = new SerialSubscription();
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_item_details);
    // Ties the back handler to this activity's lifecycle; the toolbar home button is routed
    // through it too, via onOptionsItemSelected.
    getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    mRecyclerView = findViewById(R.id.itemdetails_recyclerview);
    // The adapter takes this activity as its data source and calls back the section and row
    // methods below.
    mItemDetailsAdapter = new RecyclerViewTableAdapter(mRecyclerView, this);
    mRecyclerView.setAdapter(mItemDetailsAdapter);

    mRecyclerView.setPadding(0, 0, 0, recyclerPadding);
    // hide until network data arrives
    mRecyclerView.setVisibility(View.INVISIBLE);

    mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
    mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
    // Pull to refresh stays off; the layout only serves as a loading spinner driven from code.
    mSwipeRefreshLayout.setEnabled(false);

    // delay showing the swipeRefresh spinner, for up to a half second
    Subscription spinnerDelay = Observable.timer(500, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance()).subscribe(l -> mSwipeRefreshLayout.setRefreshing(true));

    // Must run before the request below, because displayItem() asserts that mItem was set from the
    // intent's "item" extra; a parse failure is only logged.
    receiveIntent(this.getIntent());

    // Built before the request is subscribed, since both of its handlers push banner content.
    mBannerController =
        new BannerController((RelativeLayout) findViewById(R.id.bannerView));

    // monitor the selected item
    this.mLoadItemsDisposable =
        ServiceLocator.getSharedLocator()
            .getSession()
            .getWithURL(displayItem().getHref().getUrl())
            .lift(new ExpectHttpStatusCode<>(HttpURLConnection.HTTP_OK))
            .doOnTerminate(
                () -> {
                  // Cancels the 500 ms timer so a fast response never shows the spinner, then
                  // hides the spinner in case it was already shown.
                  spinnerDelay.unsubscribe();
                  mSwipeRefreshLayout.setRefreshing(false);
                })
            .subscribe(
                response -> {
                  // show list after data has arrived
                  mRecyclerView.setVisibility(View.VISIBLE);
                  // getUpdateItem merges the response into mItem and applies its commands; the
                  // freshly parsed item it returns decides whether live monitoring can start.
                  FTItem item = getUpdateItem(response.jsonObject);
                  // Without an updates link there is nothing to monitor, so neither the status
                  // subscription nor finishedItemNetworkRequest runs, though the list is already
                  // visible.
                  if (item.getUpdates() == null) {
                    return;
                  }
                  MonitoredItemsService mis =
                      ServiceLocator.getSharedLocator().getSession().getMonitoredItemsService();
                  // ConnectionStatus.ERROR pushes the offline banner; any other status replaces
                  // the banner subscription with an empty one.
                  mMonitoredItemsConnectionStatusDisposable = mis.connectionStatus().subscribe(connectionStatus -> {
                    if (connectionStatus == ConnectionStatus.ERROR) {
                      mHideBanner.set(mBannerController.pushContent(getString(R.string.offline)));
                    } else {
                      mHideBanner.set(Subscriptions.empty());
                    }
                  });
                  // Kept in a field so onDestroy can cancel the live updates.
                  setMonitoredItemsDisposable(startMonitoringWithService(mis));
                  finishedItemNetworkRequest();
                },
                error -> {
                  LOG.error("Failed to monitor item ", error);
                  // The error itself is pushed as banner content, held in mHideBanner like the
                  // offline banner.
                  mHideBanner.set(mBannerController.pushContent(error));
                });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Once unsubscribed, the serial subscription also unsubscribes any banner set into it later by
    // a late handler.
    mHideBanner.unsubscribe();
    // Cleanup pending requests
    if (this.mLoadItemsDisposable != null && !this.mLoadItemsDisposable.isUnsubscribed()) {
      this.mLoadItemsDisposable.unsubscribe();
    }

    if (this.mMonitoredItemsDisposable != null && !this.mMonitoredItemsDisposable.isUnsubscribed()) {
      this.mMonitoredItemsDisposable.unsubscribe();
    }

    if (this.mMonitoredItemsConnectionStatusDisposable != null
        && !this.mMonitoredItemsConnectionStatusDisposable.isUnsubscribed()) {
      this.mMonitoredItemsConnectionStatusDisposable.unsubscribe();
    }
  }

  private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
    @Override
    public void handleOnBackPressed() {
      // The snackbar offers only a dismiss action; the activity stays open.
      if (mCommandInProgress) {
        showSnackBar(getString(R.string.item_details_back_press_warning), getString(R.string.snackbar_dismiss));
        return;
      }
      // Returns the metadata string under the key "item" with RESULT_OK; it is null if the "data"
      // extra was absent.
      Intent returnIntent = new Intent();
      returnIntent.putExtra("item", mMetadata);
      setResult(RESULT_OK, returnIntent);
      finish();
    }
  };
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Sends the home button through the dispatcher so it obeys the same in-progress check; every
    // menu item is reported as handled.
    if (item.getItemId() == android.R.id.home) {
      getOnBackPressedDispatcher().onBackPressed();
    }
    return true;
  }

  protected void showSnackBar(String message, String actionText) {
    // LENGTH_INDEFINITE keeps the snackbar until its action, which dismisses it, is tapped.
    final Snackbar snackbar = Snackbar.make(mSwipeRefreshLayout, message, Snackbar.LENGTH_INDEFINITE);
    snackbar.setAction(actionText, v -> snackbar.dismiss()).setActionTextColor(Color.parseColor("#FF7D23"));

    //Avoids the Android ViewRoot$CalledFromWrongThreadException
    Observable.just(0).observeOn(AndroidMainThreadScheduler.instance())
        .subscribe(v -> snackbar.show());
  }
  // Override this if you have a derrived class of FTItem
  public FTItem getUpdateItem(JSONObject jsonObject) {
    // The fresh parse is merged into mItem, and mItem's commands (not the fresh item's) are then
    // applied; callers get the fresh parse, not mItem.
    FTItem ftItem = new FTItem(jsonObject);
    this.mItem.updateFromItem(ftItem);
    if (this.mItem.getCommands() != null) {
      setCommands(this.mItem.getCommands());
    }
    return ftItem;
  }

  // MARK: Model

  /// Parse Intent to fill out Item.
  public void receiveIntent(Intent intent) {
    try {
      // Only JSONException is caught; on that failure mItem keeps its previous value, which is
      // null on first use.
      JSONObject jsonObject = new JSONObject(intent.getStringExtra("item"));
      FTItem ftItem = new FTItem((jsonObject));
      this.setItem(ftItem);
      mMetadata = getIntent().getStringExtra("data");
    } catch (JSONException e) {
      LOG.error("receiveIntent", e);
    }
  }

  public void setItem(FTItem item) {
    Util.ParameterAssert(item);
    this.mItem = item;
  }

  /// Returns what should be used for the "item", aka what to display.
  public FTItem itemToDisplay(JSONObject jsonObj) {
    // Used by startMonitoringWithService to parse each live update payload; subclasses can
    // override it to return their own FTItem type.
    return new FTItem(jsonObj);
  }

  public FTItem displayItem() {
    Util.ParameterAssert(this.mItem);
    return this.mItem;
  }


  public void setMonitoredItemsDisposable(Subscription disposable) {
    Util.ParameterAssert(disposable);
    mMonitoredItemsDisposable = disposable;
  }

  /// Copys the properties in newItem into displayItem, as is reasonable for the properties
  public void updateDisplayItem(FTItem displayItemUpdate, FTItem newItem) {
    Util.ParameterAssert(displayItemUpdate);
    Util.ParameterAssert(newItem);
    if (newItem.getName() != null) {
      displayItemUpdate.setName(newItem.getName());
    }
    if (newItem.getDescription() != null) {
      displayItemUpdate.setDescription(newItem.getDescription());
    }
    if (newItem.getStatusText() != null) {
      displayItemUpdate.setStatusText(newItem.getStatusText());
    }
    if (newItem.getCommands() != null) {
      displayItemUpdate.setCommands(newItem.getCommands());
      setCommands(displayItemUpdate.getCommands());
    }
    // Unlike setCommands, this refresh happens on every update, so status text and other field
    // changes reach the rows.
    mItemDetailsAdapter.notifyDataSetChanged();
  }

  public Subscription startMonitoringWithService(MonitoredItemsService service) {
    Util.ParameterAssert(service);

    //Assign the fields that is needed to monitor the essential properties of the item. i.e. Name, description, status text and commands.
    ArrayList<String> fields = new ArrayList<String>();
    // The four core fields are always requested and getMonitorFields names are appended after
    // them, so a subclass returning {"state"} monitors five fields; duplicates are not removed.
    fields.add("name");
    fields.add("description");
    fields.add("statusText");
    fields.add("commands");
    for (String field : Arrays.asList(getMonitorFields())) {
      fields.add(field);
    }

    // Each emitted JSON object is parsed with itemToDisplay and merged into mItem; an error only
    // logs and, as an Rx error, ends the stream, so no further updates arrive.
    Subscription monitoredItemsDisposable =
        service
            .monitorUpdatesLink(displayItem().getUpdates(), fields)
            .doOnTerminate(() -> mSwipeRefreshLayout.setRefreshing(false))
            .subscribe(
                result -> {
                  mSwipeRefreshLayout.setRefreshing(false);
                  FTItem newItem = itemToDisplay(result);
                  updateDisplayItem(displayItem(), newItem);
                  mItemDetailsAdapter.notifyDataSetChanged();
                },
                error -> LOG.error("Failed to monitor item updates", error));
    return monitoredItemsDisposable;
  }

  protected String[] getMonitorFields() {
    //Override this to monitor any other properties from the response
    return new String[] {};
  }


  /**
   * Both lists must be non-null. Sizes are compared first so the indexed gets stay in range.
   * Section identifiers are compared for exact equality.
   */
  public static boolean doSectionsDiffer(ArrayList<CommandSection> sections, ArrayList<CommandSection> otherSections) {
    if (sections.size() != otherSections.size()) {
      return true;
    }
    // Pairs are compared by position, so the same sections in a different order count as
    // different; the first mismatch returns true.
    for (int i = 0; i < otherSections.size(); i++) {
      CommandSection section = sections.get(i);
      CommandSection otherCommandSection = otherSections.get(i);
      if (!otherCommandSection.getIdentifier().equals(section.getIdentifier())) {
        return true;
      }
      ArrayList<Command> commands = section.getCommands();
      ArrayList<Command> otherCommands = otherCommandSection.getCommands();
      if (commands.size() != otherCommands.size()) {
        return true;
      }
      for (int j = 0; j < otherCommandSection.getCommands().size(); j++) {
        Command command = commands.get(j);
        Command otherCommand = otherCommands.get(j);
        // Commands compare by identifier, type, disabled reason and link, with two nulls counting
        // as equal; a change in any other field, such as the prompt, does not count as a
        // difference.
        if (!Util.nullAwareEquals(otherCommand.getIdentifier(), command.getIdentifier())) {
          return true;
        }
        if (!Util.nullAwareEquals(otherCommand.getCommandType(), command.getCommandType())) {
          return true;
        }
        if (!Util.nullAwareEquals(otherCommand.getDisabledReason(), command.getDisabledReason())) {
          return true;
        }
        if (!Util.nullAwareEquals(otherCommand.getHref(), command.getHref())) {
          return true;
        }
      }
    }
    return false;
  }
  public void setCommands(ArrayList<CommandSection> commandSections) {
    Util.ParameterAssert(commandSections);

    // The old list is kept only for the comparison at the end; on first use it is the empty list
    // made in the constructor.
    ArrayList<CommandSection> oldSections = mCommandSections;
    mCommandSections = commandSections;

    // Counts sections and total commands; with sections of 3 and 1 commands this gives
    // mOverrideSections 2 and mOverrideRows 4.
    mOverrideSections = commandSections.size();
    mOverrideRows = 0;
    for (CommandSection commandSection : commandSections) {
      for (Command command : commandSection.getCommands()) {
        ++mOverrideRows;
      }
    }

    // mBasicRows starts as the first section's size. With two sections, the first gives timed
    // rows; the second gives cancel rows if its first command is "cancel", otherwise it overwrites
    // mBasicRows. Three sections give timed, cancel and lockdown; four give basic, timed and
    // cancel. Example: sizes 3 and 1 with "cancel" first set basic 3, timed 3, cancel 1.
    if (!Util.isNullOrEmpty(mCommandSections)) {
      mBasicRows = mCommandSections.get(0).getCommands().size();
      if (mCommandSections.size() == 2) {
        mTimedRows = mCommandSections.get(0).getCommands().size();
        ArrayList<Command> cancelCommands = mCommandSections.get(1).getCommands();
        if (cancelCommands.size() > 0 && cancelCommands.get(0).getIdentifier().equals("cancel")) {
          mCancelRows = cancelCommands.size();
        } else {
          mBasicRows = cancelCommands.size();
        }
      }
      if (mCommandSections.size() == 3) {
        mTimedRows = mCommandSections.get(0).getCommands().size();
        mCancelRows = mCommandSections.get(1).getCommands().size();
        mLockDownRows = mCommandSections.get(2).getCommands().size();
      } else if (mCommandSections.size() == 4) {
        mBasicRows = mCommandSections.get(0).getCommands().size();
        mTimedRows = mCommandSections.get(1).getCommands().size();
        mCancelRows = mCommandSections.get(2).getCommands().size();
      }
    }
    // Skips the adapter refresh when old and new sections match on the fields doSectionsDiffer
    // compares.
    if (doSectionsDiffer(oldSections, mCommandSections)) {
      mItemDetailsAdapter.notifyDataSetChanged();
    }
  }

  public int calculateCommandSectionIndexFromSection(int section) {
    // Table sections 0 and 1 are summary and description, so table section 2 maps to command
    // section 0 and section 6 to command section 4.
    return section - 2;
  }

  public HashMap<String, Object> commandSectionForIndexPath(RecyclerViewTableAdapter.IndexPath indexPath) {
    Util.ParameterAssert(indexPath);
    Util.ParameterAssert(indexPath.getSection() > 0);
    int section = calculateCommandSectionIndexFromSection(indexPath.getSection());
    Util.ParameterAssert(section < mCommandSections.size());
    /*
    This uses section to return a Command section from JSON.
    A null value could indicate that the cell we are using is not a command section and so
    the row that we're looking for (indexPath.getRow) doesn't exist, but that
    possibility is ignored.
     */
    CommandSection commandSection = null;
    Command command = null;
    // A failed lookup is printed and leaves null under "command" and/or "section" instead of
    // throwing.
    try {
      commandSection = mCommandSections.get(section);
      command = commandSection.getCommands().get(indexPath.getRow());
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The map always has both keys, "command" and "section", whose values may be null.
    HashMap<String, Object> returnObj = new HashMap<String, Object>();
    returnObj.put("command", command);
    returnObj.put("section", commandSection);
    return returnObj;
  }

  public Intent prepareForSegue(RecyclerViewTableAdapter.IndexPath indexPath) {
    // The summary and description sections carry no commands.
    Util.ParameterAssert(indexPath.getSection() != DetailsSections.SUMMARY.ordinal());
    Util.ParameterAssert(indexPath.getSection() != DetailsSections.DESCRIPTION.ordinal());

    HashMap<String, Object> dataFromSection = commandSectionForIndexPath(indexPath);
    Object sectionCommand = dataFromSection.get("command");
    // instanceof is false for null, so a failed lookup yields a null intent.
    if (!(sectionCommand instanceof Command)) {
      return null;
    }

    Command command = (Command) sectionCommand;
    // Only commands whose type includes TIMED open the timed screen; any other command yields
    // null.
    if (!command.getCommandType().contains(CommandType.TIMED)) {
      return null;
    }

    CommandSection section = (CommandSection) dataFromSection.get("section");
    // The timed screen gets the command JSON, the section name and the current item JSON as
    // extras.
    Intent intent = new Intent(getApplicationContext(), TimedOverrideActivity.class);
    intent.putExtra("command", command.toJson().toString());
    intent.putExtra("name", section.getName());
    intent.putExtra("item", mItem.toJson().toString());
    return intent;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a RESULT_OK for TIMED_OVERRIDE_REQUEST is handled, and only by logging.
    if (resultCode == Activity.RESULT_OK) {
      switch(requestCode) {
        case TIMED_OVERRIDE_REQUEST:
          LOG.info("Segued from Timed Override to Item Details");
          break;
      }
    }
  }

  //MARK: View

  public void finishedItemNetworkRequest() {
    //Override in subclasses to do any view set up needed at the end of network communication
  }

  // MARK: Recycler Adapter

  @Override
  public void registerViewHolders(
      RecyclerView recyclerView, RecyclerViewTableAdapter recyclerViewTableAdapter) {
    // Summary and description each get their own layout; all five command sections share the
    // override layout and BasicOverrideViewHolder factory, and binding decides between basic and
    // timed rows.
    recyclerViewTableAdapter.registerViewHolderForSection(
        R.layout.itemview_item_details_summary_view_holder,
        SummaryViewHolder::new,
        DetailsSections.SUMMARY.ordinal());

    recyclerViewTableAdapter.registerViewHolderForSection(
        R.layout.itemview_item_details_description_view_holder,
        DescriptionViewHolder::new,
        DetailsSections.DESCRIPTION.ordinal());

    recyclerViewTableAdapter.registerViewHolderForSections(
        R.layout.itemview_item_details_override_view_holder,
        BasicOverrideViewHolder::new,
        DetailsSections.OVERRIDES.ordinal(),
        DetailsSections.OVERRIDES_2.ordinal(),
        DetailsSections.OVERRIDES_3.ordinal(),
        DetailsSections.OVERRIDES_4.ordinal(),
        DetailsSections.OVERRIDES_5.ordinal());
  }

  @Override
  public void bindViewHolderForRowAtIndexPath(
      RecyclerView recyclerView,
      RecyclerView.ViewHolder viewHolder,
      RecyclerViewTableAdapter.IndexPath indexPath) {
    int row = indexPath.getRow();
    // The section number indexes the enum directly, so it must be an ordinal from DetailsSections.
    DetailsSections section = DetailsSections.values()[indexPath.getSection()];
    switch (section) {
      case SUMMARY:
        ((SummaryViewHolder) viewHolder).setupForFTItem(mItem);
        break;

      case DESCRIPTION:
        DescriptionViewHolder descriptionViewHolder = (DescriptionViewHolder) viewHolder;
        descriptionViewHolder.setDescription(mItem.getDescription());
        break;

        // For every section that we're handling return an overrideViewHolder for the correct section (BASIC/TIMED)
      case OVERRIDES:
      case OVERRIDES_2:
      case OVERRIDES_3:
      case OVERRIDES_4:
      case OVERRIDES_5:
        HashMap<String, Object> commandSectionPair = commandSectionForIndexPath(indexPath);
        Command command = (Command) commandSectionPair.get("command");

        // A type containing BASIC binds as a basic row even if it also contains TIMED; any other
        // type binds as a timed row. A new holder object wraps the same itemView, so one layout
        // serves both kinds.
        if (command.getCommandType().contains(CommandType.BASIC)) {
          BasicOverrideViewHolder overrideViewHolder = new BasicOverrideViewHolder(viewHolder.itemView);
          overrideViewHolder.setCommand(command, row);

          String itemStatus = mItem.getStatus();
          if (itemStatus != null && itemStatus.matches("foo")) {
            overrideViewHolder.setHeader("Actions");
          }
        } else {
          TimedOverrideViewHolder overrideViewHolder = new TimedOverrideViewHolder(viewHolder.itemView);
          // The section name labels the timed row; an empty label is used when the lookup left the
          // section null.
          if (commandSectionPair.containsKey("section") && commandSectionPair.get("section") != null) {
            CommandSection commandSection = (CommandSection) commandSectionPair.get("section");
            overrideViewHolder.setCommand(command, commandSection.getName(), row);
          } else {
            overrideViewHolder.setCommand(command, "", row);
          }
        }
        break;

      default:
        LOG.warn("Unknown section {} - Should not get here!", section);
        break;
    }
  }

  @Override
  public int numberOfRowsInSection(RecyclerView recyclerView, int section) {
    DetailsSections detailsSection = DetailsSections.values()[section];
    switch (detailsSection) {
      case SUMMARY:
      case DESCRIPTION:
        return 1;
    }
    // Only consider sections with List definitions and avoid negatives
    int overrideSectionIndex = section - 2;
    if (overrideSectionIndex < mOverrideSections && overrideSectionIndex >= 0) {
      Util.ParameterAssert(section > 0, "section must not be negative");

      // From tableview to JSON
      int commandSectionIndex = calculateCommandSectionIndexFromSection(section);
      Util.ParameterAssert(
          commandSectionIndex < mCommandSections.size(),
          "section must not be greater than number of command sections");

      CommandSection currentSection = mCommandSections.get(commandSectionIndex);
      if (currentSection != null) {
        return currentSection.getCommands().size();
      }
    }
    return 0;
  }

  @Override
  public int numberOfSectionsInRecyclerView(RecyclerView recyclerView) {
    // Two fixed sections plus one per command section: 3 command sections give 5 table sections.
    return mOverrideSections + 2;
  }

  @Override
  public void didSelectRowAtIndexPath(
      RecyclerView recyclerView,
      RecyclerView.ViewHolder viewHolder,
      RecyclerViewTableAdapter.IndexPath indexPath) {

    // Taps are ignored while a command is posting and in the two fixed sections.
    if (mCommandInProgress
        || indexPath.getSection() == DetailsSections.SUMMARY.ordinal()
        || indexPath.getSection() == DetailsSections.DESCRIPTION.ordinal()) {
      return;
    }
    HashMap<String, Object> dataFromIndex = commandSectionForIndexPath(indexPath);
    Command command = (Command) dataFromIndex.get("command");

    // Handle Model Segueway - where model is both "BASIC" and "TIMED"
    EnumSet<CommandType> commandType = command.getCommandType();
    // Enabled commands that are both BASIC and TIMED open the timed override screen, which posts
    // the chosen command itself.
    if (commandType.contains(CommandType.BASIC)
        && commandType.contains(CommandType.TIMED)
        && command.getDisabledReason() == null) {
      // The intent is non-null here: the command was found by the same lookup and its type
      // contains TIMED.
      Intent intent = prepareForSegue(indexPath);
      startActivityForResult(intent, TIMED_OVERRIDE_REQUEST);
      return;
    }

    // Commands without BASIC in their type, or without a link, do nothing on tap.
    if (!command.getCommandType().contains(CommandType.BASIC) || command.getHref() == null) {
      return;
    }

    // Marks the row busy, sets mCommandInProgress and hides the home button before posting;
    // doOnTerminate clears both on success and on error.
    Runnable request = () -> {
      final OverrideViewHolder basicOverrideViewHolder = (OverrideViewHolder) viewHolder;
      basicOverrideViewHolder.startIndicator();
      mCommandInProgress = true;
      Util.setDisplayHomeAsUpEnabled(false, this);
      // The POST sends no body and passes HTTP 204 to ExpectHttpStatusCode; observeOn moves the
      // handlers to the main thread because they touch views.
      ServiceLocator.getSharedLocator().getSession().request(command.getHref().getUrl(), "POST", null, null, 0, COMMAND_REQUEST_TIMEOUT_MS, 300000).lift(new ExpectHttpStatusCode<>(HttpURLConnection.HTTP_NO_CONTENT))
          .observeOn(AndroidMainThreadScheduler.instance())
          .doOnTerminate(() -> {
            mCommandInProgress = false;
            Util.setDisplayHomeAsUpEnabled(true, this);
          })
          .subscribe(response -> {
            basicOverrideViewHolder.stopIndicator();
            LOG.info(response.Headers.toString());
          }, error -> {
            // A timeout is replaced by the cannot-connect string so the alert shows readable text;
            // other errors show their own localized message.
            if (error instanceof TimeoutException) {
              error = new RuntimeException(getString(R.string.cannot_connect_to_server_error));
            }
            Util.showAlertWithMessage(this, null, error.getLocalizedMessage());
            basicOverrideViewHolder.resetIndicator();
          });
    };

    // A null or empty prompt posts at once; otherwise a yes/no dialog titled with the item name
    // asks first, and only "yes" posts.
    if (command.getPrompt() == null || command.getPrompt().isEmpty()) {
      runOnUiThread(request);
    } else {
      PopupDialog popupDialog =
          new PopupDialog(this, R.style.AppTheme_Light_Dialog);
      popupDialog.setTitle(displayItem().getName());
      popupDialog.setMessage(command.getPrompt());
      popupDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
          (dialog, which) -> dialog.dismiss());
      popupDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), (dialog, which) -> {
        runOnUiThread(request);
        dialog.dismiss();
      });
      popupDialog.show();
    }
  }
}
