/*
 * Builds a title-less dialog that offers one or two actions taken from a list of string resource
 * IDs. Each action row shows its text, with an icon and a round background chosen from that same
 * ID. A title, a message and a cancel button are optional. Clicks on either row go to onClick,
 * which passes the dialog and the row index (0 or 1) to the listener given to setOnClickListener.
 * The dialog is not dismissed there, and with no listener set a row click does nothing.
 */
package com.mellarel.security.commandcentremobile.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellarel.security.commandcentremobile.R;

import java.util.List;

/**
 * Dialog used to display up to two alternate actions taken from the item list. The item list index is returned
 * in the {@link ActionDialogOnClickListener#onClick} callback when an action is selected.
 */
public class ActionDialog extends Dialog implements View.OnClickListener {

    private RelativeLayout mRelativeLayoutItemOne;
    private RelativeLayout mRelativeLayoutItemTwo;
    private TextView mTextViewTitle;
    private TextView mTextViewMessage;

    private TextView mTextViewItemOneContent;
    private TextView mTextViewItemTwoContent;
    private Button mButtonCancel;
    private ImageView mImageViewItemOneIcon;
    private ImageView mImageViewItemTwoIcon;

    private ActionDialogOnClickListener mOnClickListener;


    /**
     * Title-only form: there is no message and the cancel button is shown.
     */
    public ActionDialog(Context context, String title, List<Integer> options) {
        this(context, title, null, options, true);
    }

    public ActionDialog(Context context,int title,int message,List<Integer> options,boolean showCancel) {
        // A resource ID of 0 means "no text": it becomes null, and the matching view is then
        // hidden.
        this(context,title==0?null:context.getString(title),message==0?null:context.getString(message),options,showCancel);
    }
    public ActionDialog(Context context, String title, String message, List<Integer> options,boolean showCancel) {
        super(context);
        // Requires at least one option, because item one is always filled from options.get(0).
        Util.ParameterAssert(!Util.isNullOrEmpty(options));
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_cardholder_details_action);

        mRelativeLayoutItemOne=findViewById(R.id.relativeLayoutItemOne);
        mRelativeLayoutItemOne.setOnClickListener(this);

        mRelativeLayoutItemTwo=findViewById(R.id.relativeLayoutItemTwo);
        mRelativeLayoutItemTwo.setOnClickListener(this);

        mTextViewTitle=findViewById(R.id.textViewTitle);
        mTextViewTitle.setText(title);
        // Covers both null and empty titles, for example from an ID of 0 in the int constructor.
        if (Util.isNullOrEmpty(title)) mTextViewTitle.setVisibility(View.GONE);

        mTextViewMessage=findViewById(R.id.textViewMessage);
        mTextViewMessage.setText(message);
        if (Util.isNullOrEmpty(message)) mTextViewMessage.setVisibility(View.GONE);

        mTextViewItemOneContent = findViewById(R.id.textViewItemOneContent);
        mTextViewItemTwoContent = findViewById(R.id.textViewItemTwoContent);

        mImageViewItemOneIcon = findViewById(R.id.imageViewItemOneIcon);
        mImageViewItemTwoIcon = findViewById(R.id.imageViewItemTwoIcon);


        //configure item one
        int itemOne=options.get(0);
        // Options are string resource IDs, so setText(int) resolves them to text.
        mTextViewItemOneContent.setText(itemOne);
        mImageViewItemOneIcon.setImageResource(imageResourceForStringResourceId(itemOne));
        mImageViewItemOneIcon.setBackgroundResource(drawableResourceForStringResourceId(itemOne));
        // Entries after the second are ignored. With a single option row two is hidden, so only
        // index 0 can be reported.
        if (options.size()>=2){
            int itemTwo=options.get(1);
            mTextViewItemTwoContent.setText(itemTwo);
            mImageViewItemTwoIcon.setImageResource(imageResourceForStringResourceId(itemTwo));
            mImageViewItemTwoIcon.setBackgroundResource(drawableResourceForStringResourceId(itemTwo));
        }else {
            mRelativeLayoutItemTwo.setVisibility(View.GONE);
        }

        mButtonCancel=findViewById(R.id.buttonCancel);
        if (showCancel){
            // Cancel dismisses the dialog without calling the action listener.
            mButtonCancel.setOnClickListener((view)->dismiss());
        }else{
            mButtonCancel.setVisibility(View.GONE);
        }


    }

    /**
     * Returns this so the call can be chained after the constructor, for example before show().
     */
    public ActionDialog setOnClickListener(ActionDialogOnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        return this;
    }

    @Override
    public void onClick(View view) {
        if (mOnClickListener != null) {
            // Only the two rows are registered with this handler. Row two gives index 1, and any
            // other view gives 0, matching the option's position in the list.
            mOnClickListener.onClick(this,view == mRelativeLayoutItemTwo ?1:0);
        }
    }

    /**
     * Maps an option's string ID to its icon. For example, action_send_sms gives ic_sms, and any
     * unlisted ID gives ic_security.
     */
    private int imageResourceForStringResourceId(int stringRes){
        switch (stringRes) {
            // Disable-cardholder and ok share the same done icon.
            case R.string.action_disable_cardholder:
            case R.string.ok:
                return R.drawable.ic_done;
            case R.string.cancel:
                return R.drawable.ic_cancel;
            case R.string.action_view_location_map:
                return R.drawable.ic_placemark;
            case R.string.action_send_email:
                return R.drawable.ic_email;
            case R.string.action_send_sms:
                return R.drawable.ic_sms;
            case R.string.action_call_phone:
                return R.drawable.ic_call;
            default:
                return R.drawable.ic_security;
        }
    }
    /**
     * Only ok and cancel get their own coloured backgrounds. Every other option uses the
     * primary-colour background.
     */
    private int drawableResourceForStringResourceId(int stringRes){
        switch (stringRes) {
            case R.string.ok:
                return R.drawable.round_emerald_color_bg;
            case R.string.cancel:
                return R.drawable.round_alizarin_color_bg;
            default:
                return R.drawable.round_primary_color_bg;
        }
    }


    /**
     * Receives the dialog itself, so the handler can dismiss it, and the chosen option's index in
     * the list.
     */
    public interface ActionDialogOnClickListener {
        //return the option index
        void onClick(ActionDialog actionDialog,int index);
    }
}
