/*
 * Screen for attaching a comment to an alarm or alarm group, optionally while acknowledging or
 * processing it. onCreate resolves the alarm from the intent's lookup key and loads its note
 * presets, which are shown as rows the user toggles. Selected presets and typed text are joined
 * into one comment capped at 1024 characters. Mode bits from the intent choose which alarm service
 * calls save makes, and the submit button is enabled only while a preset is selected or text is
 * typed.
 */
package com.mellarel.security.commandcentremobile.alarms;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity;
import com.mellarel.security.commandcentremobile.common.FilterByViewHolder;
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.services.AlarmsService;
import com.mellarel.security.commandcentremobile.services.ServiceLocator;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Func1;

public class AddAlarmNoteActivity extends CenterTitleActivity implements RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface, TextWatcher {

    private static final Logger LOG = LoggerFactory.getLogger(AddAlarmNoteActivity.class);

    public static final String ADD_ALARM_NOTE_ALARM_KEY  = "com.mellarel.security.commandcentremobile.activities.addAlarmNote.alarmKey";
    public static final String ADD_ALARM_NOTE_MODE_KEY   = "com.mellarel.security.commandcentremobile.activities.addAlarmNote.addAlarmNoteMode";

    /**
     * Maximum length of a comment
     */
    private static final int MAX_COMMENT_LENGTH = 1024;

    /**
     * Taken from the current session when the activity object is created, before onCreate runs.
     */
    private final AlarmsService mAlarmsService = ServiceLocator.getSession().getAlarmsService();

    private Alarm               mAlarm;
    private EnumSet<AddAlarmNoteMode> mMode;
    /**
     * Null until onCreate finds the alarm; the row callbacks read it.
     */
    private List<String>        mNotePresets = null;
    private ImageButton         mImageButtonSubmit;
    private EditText            mEditTextAddNote;

    /**
     * Presets the user has toggled on; as a HashSet, their order in the comment follows set
     * iteration, not the on-screen order.
     */
    private final Set<String> mSelectedNotes = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler_view_with_notes);

        // For left arrow
        if (getSupportActionBar() != null) {
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();

        // The key is required; a missing extra fails the assertion.
        AlarmLookupKey alarmKey = Util.getParcelableExtra(intent, ADD_ALARM_NOTE_ALARM_KEY, AlarmLookupKey.class);
        Util.ParameterAssert(alarmKey);
        Alarm alarm = mAlarmsService.lookupAlarm(alarmKey);
        mAlarm = alarm;
        // A key that no longer resolves logs an error and closes the screen; the return skips the
        // rest of setup, so later code can rely on mAlarm and mNotePresets being set.
        if (mAlarm != null) {
            List<String> notePresets = alarm.getNotePresets();
            // Presets from the alarm itself take priority; the service's general list is the
            // fallback.
            if (notePresets == null) {
                notePresets = mAlarmsService.getNotePresets();
            }
            mNotePresets = notePresets;
            Util.Assert(notePresets != null);
        } else {
            LOG.error(String.format("AddAlarmNoteActivity cannot locate alarm with key %s", alarmKey.toString()));
            finish();
            return;
        }
        // Without a mode extra the mode is AddNote alone; Acknowledging is tested before
        // Processing, so a value carrying both uses the acknowledge title.
        mMode = AddAlarmNoteMode.parse(intent.getIntExtra(ADD_ALARM_NOTE_MODE_KEY, AddAlarmNoteMode.AddNote.getValue()));
        if (mMode.contains(AddAlarmNoteMode.Acknowledging)) {
            setTitle(R.string.alarm_action_acknowledge_with_note);
        } else if (mMode.contains(AddAlarmNoteMode.Processing)) {
            setTitle(R.string.alarm_action_process_with_note);
        } else {
            setTitle(R.string.alarm_add_note);
        }


        mEditTextAddNote = (EditText) findViewById(R.id.editTextAddNote);
        mEditTextAddNote.setHint(R.string.alarm_comments_hint);
        // With this activity as listener, onTextChanged runs on each edit, including the setText
        // it makes itself when trimming.
        mEditTextAddNote.addTextChangedListener(this);

        mImageButtonSubmit = (ImageButton) findViewById(R.id.imageButtonSubmit);

        findViewById(R.id.bannerView).setVisibility(View.GONE);
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.notesRecyclerView);
        // The adapter takes this activity as its data source through the table callbacks below.
        new RecyclerViewTableAdapter(recyclerView, this);
        // Sets the starting state; with nothing selected or typed the button ends up disabled.
        invalidateSubmitButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopNoteInputFromStealingFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow behaves like the back button.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the built comment through the service call matching the mode, then closes the screen.
     */
    public void save(View v) {
        // Bind method of alarm service to delegates so that they can be used together later
        Action2<SingleAlarm, String> singleMethod;
        Action2<List, String> batchMethod;
        // Generify logic on what to include in the commit into lambda
        final Func1<List, List> filterMaybeAcknowledgedAlarms;
        if (mMode.contains(AddAlarmNoteMode.Acknowledging)) {
            singleMethod = mAlarmsService::acknowledgeAlarm;
            batchMethod = mAlarmsService::acknowledgeAlarms;
            // For a group, only alarms whose getAcknowledgeWithComment is non-null enter the
            // batch; the processing branch uses getProcessWithComment the same way, and plain note
            // adding sends every alarm.
            filterMaybeAcknowledgedAlarms = (Func1<List, List>) l -> (List) Stream.of(l).filter( a -> ((SingleAlarm) a).getAcknowledgeWithComment() != null)
                                                                                  .collect(Collectors.toList());
        } else if (mMode.contains(AddAlarmNoteMode.Processing)) {
            singleMethod = mAlarmsService::processAlarm;
            batchMethod = mAlarmsService::processAlarms;
            filterMaybeAcknowledgedAlarms = (Func1<List, List>) l -> (List) Stream.of(l).filter( a -> ((SingleAlarm) a).getProcessWithComment() != null)
                                                                                  .collect(Collectors.toList());
        } else {
            singleMethod = mAlarmsService::updateAlarm;
            batchMethod = mAlarmsService::updateAlarms;
            filterMaybeAcknowledgedAlarms = l -> l;
        }
        // Capped again here because the trimming in onTextChanged cuts only typed text, so presets
        // alone can exceed the limit.
        final String safeComment = buildSafeComment();
        if (mAlarm.isGroup()) {
            // A group goes as one batch of its member alarms; a single alarm uses the one-alarm
            // call.
            batchMethod.call(filterMaybeAcknowledgedAlarms.call(((AlarmGroup)mAlarm).getAlarms()), safeComment);
        } else {
            singleMethod.call((SingleAlarm) mAlarm, safeComment);
        }
        finish();
    }

    @Override
    public int numberOfSectionsInRecyclerView(final RecyclerView recyclerView) {
        // One section holds every preset.
        return 1;
    }

    @Override
    public void registerViewHolders(final RecyclerView recyclerView, final RecyclerViewTableAdapter adapter) {
        // Every row in section 0 uses the filter-by row layout.
        adapter.registerViewHolderForSection(R.layout.viewholder_filterby, FilterByViewHolder::new, 0);
    }

    @Override
    public void bindViewHolderForRowAtIndexPath(final RecyclerView recyclerView, final RecyclerView.ViewHolder holder,
                                                final RecyclerViewTableAdapter.IndexPath indexPath) {
        final String note = mNotePresets.get(indexPath.getRow());
        final FilterByViewHolder filterByViewHolder = (FilterByViewHolder) holder;
        filterByViewHolder.getTextView().setText(note);
        // Selection is read from mSelectedNotes on each bind, so reused rows show the right state.
        filterByViewHolder.setSelected(mSelectedNotes.contains(note));
    }

    @Override
    public int numberOfRowsInSection(final RecyclerView recyclerView, final int section) {
        // No rows when the preset list is empty.
        return Util.isNullOrEmpty(mNotePresets) ?  0 : mNotePresets.size();
    }

    @Override
    public void didSelectRowAtIndexPath(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final RecyclerViewTableAdapter.IndexPath indexPath) {
        final String note = mNotePresets.get(indexPath.getRow());
        // Tapping toggles the preset, then the row and submit button update at once.
        if (mSelectedNotes.contains(note)) {
            mSelectedNotes.remove(note);
        } else {
            mSelectedNotes.add(note);
        }
        final FilterByViewHolder filterByViewHolder = (FilterByViewHolder) viewHolder;
        filterByViewHolder.setSelected(mSelectedNotes.contains(note));
        invalidateSubmitButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // No-op
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        invalidateSubmitButton();

        // Trim the note so that the whole comment fits within the maximum length
        final String unsafeComment = buildUnsafeComment();
        // Example: a combined comment of 1030 characters gives an excess of 6, so the field keeps
        // all but its last 6 characters. When presets alone exceed the limit the field is empty
        // and nothing is cut here.
        final int unallowableTextLength = unsafeComment.length() - MAX_COMMENT_LENGTH;
        CharSequence editText = mEditTextAddNote.getText();
        if (unallowableTextLength > 0 && editText.length() > 0) {
            editText = editText.subSequence(0, Math.max(editText.length() - unallowableTextLength, 0));
            // setText fires onTextChanged again, which re-measures the shortened text; moving the
            // selection to the end keeps the cursor after the last kept character.
            mEditTextAddNote.setText(editText);
            mEditTextAddNote.setSelection(editText.length());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // No-op
    }

    private void stopNoteInputFromStealingFocus() {
        // Hide the note input briefly so that it does not take focus on start
        mEditTextAddNote.setVisibility(View.GONE);
        // The timer fires on the main thread, where the view may be changed, and the field
        // reappears one millisecond later.
        Observable.timer(1, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance())
                .subscribe(aLong -> mEditTextAddNote.setVisibility(View.VISIBLE));
    }

    private String buildSafeComment() {
        final String unsafeComment = buildUnsafeComment();
        // A comment shorter than the limit is returned whole.
        return unsafeComment.substring(0, Math.min(unsafeComment.length(), MAX_COMMENT_LENGTH));
    }

    private String buildUnsafeComment() {
        // Passes the raw field text; scrubbing happens in the static overload.
        return buildUnsafeComment(mSelectedNotes, mEditTextAddNote.getText().toString());
    }

    /**
     * Builds comment string from list of selected notes and the note field
     * @param selectedNotes the selected notes, in the order they appear in the comment
     * @param note the note field
     * @return comment string
     */
    public static String buildUnsafeComment(Iterable<String> selectedNotes, final String note) {
        // Both arguments must be non-null; an empty set with blank text gives an empty string.
        Util.ParameterAssert(selectedNotes);
        Util.ParameterAssert(note);

        final StringBuilder commentBuilder = new StringBuilder();
        // Puts "\r\n" between sections but not before the first, so a comment of typed text only
        // has no leading separator.
        final Action1<String> appendToCommentDelimit = commentSection -> {
            if (commentBuilder.length() > 0) {
                commentBuilder.append("\r\n");
            }
            commentBuilder.append(commentSection);
        };
        for (String selectedNote : selectedNotes) {
            appendToCommentDelimit.call(selectedNote);
        }
        // Stray CR characters are dropped, each LF becomes CRLF, then outer whitespace is trimmed;
        // for example "a\r\nb\n" becomes "a\r\nb". Text left blank is not added.
        final String scrubbedNoteText = note.replace("\r", "").replace("\n", "\r\n").trim();
        if (!"".equals(scrubbedNoteText)) {
            appendToCommentDelimit.call(scrubbedNoteText);
        }
        return commentBuilder.toString();
    }

    private void invalidateSubmitButton() {
        // Enabled when at least one preset is selected or the field holds any character,
        // whitespace included.
        boolean newEnabled = !(mSelectedNotes.size() <= 0 && mEditTextAddNote.getText().toString().length() <= 0);
        // Acts only on a change of state, so repeated edits do not restart the animation.
        if (newEnabled != mImageButtonSubmit.isEnabled()) {
            mImageButtonSubmit.setEnabled(newEnabled);
            if (newEnabled) {
                // Enabling pops the button to 1.2 times size at full opacity and shrinks it back
                // over 200 ms; disabling fades it to 20% opacity.
                mImageButtonSubmit.animate().scaleX(1.2f).scaleY(1.2f).alpha(1f).withEndAction(() ->
                                mImageButtonSubmit.animate().scaleX(1f).scaleY(1f).setDuration(200).start())
                        .start();
            } else {
                mImageButtonSubmit.animate().alpha(0.2f).start();
            }
        }
    }
}
