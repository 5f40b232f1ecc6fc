/*
 * Holds one row of a selectable filter list: a label, an icon showing selected or unselected, and
 * a coloured strip on the left.
 */
package com.mellarel.security.commandcentremobile.common;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;

public class FilterByViewHolder extends RecyclerView.ViewHolder {

    private View mViewLeftDetailing;
    private ImageView mImageView;
    private TextView mTextView;

    public FilterByViewHolder(View itemView) {
        super(itemView);
        mTextView = itemView.findViewById(R.id.textView);
        mImageView = itemView.findViewById(R.id.imageView);
        mViewLeftDetailing = itemView.findViewById(R.id.viewLeftDetailing);
        // The strip starts GONE and takes no layout space. Once setLeftDetailingVisible(false) is
        // called it becomes INVISIBLE instead, which keeps its space.
        mViewLeftDetailing.setVisibility(View.GONE);
    }

    public TextView getTextView() {
        return mTextView;
    }

    public void setSelected(boolean isSelected) {
        int newImage = isSelected ? R.drawable.ic_implicit_selection : R.drawable.ic_no_selection;
        mImageView.setImageResource(newImage);
    }

    public void setLeftDetailingVisible(boolean visible) {
        mViewLeftDetailing.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setLeftDetailingColor(int color) {
        mViewLeftDetailing.setBackgroundColor(color);
    }
}
