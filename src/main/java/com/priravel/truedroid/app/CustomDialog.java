/*
 * Builder stores a title resource, a content view and the positive button's text resource and
 * listener; create then stacks the view and a plain button in a vertical layout inside a new
 * dialog. All assembly happens in create, so setters called after it do not change dialogs already
 * made.
 */
package com.priravel.truedroid.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A dialog with a title, a content view and one positive button, put together by its Builder.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private int mTitle;
        private View mContentView;
        private int mPositiveButtonText;
        private DialogInterface.OnClickListener mPositiveButtonListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int title) {
            mTitle = title;
            return this;
        }

        public Builder setContentView(View view) {
            mContentView = view;
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            mPositiveButtonText = text;
            mPositiveButtonListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(mContext);
            dialog.setTitle(mTitle);
            LinearLayout layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.VERTICAL);
            // setContentView must be called before create, since a null child view cannot be added
            // to the layout.
            layout.addView(mContentView);
            Button positive = new Button(mContext);
            positive.setText(mPositiveButtonText);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is not dismissed here; the listener receives it and must dismiss
                    // it if the click should close it. The listener must be set before the button
                    // is clicked.
                    mPositiveButtonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
            layout.addView(positive);
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
