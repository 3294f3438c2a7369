/*
 * Shows an AlertDialog with a single-choice list whose title, items, checked item and two flags
 * are stored by newSingleChoiceInstance in the fragment's argument Bundle, and onCreateDialog
 * reads them back from there. A click on an item goes to the selection listener and then, if
 * dismissOnSelect was set, closes the dialog; a cancel goes to the cancel listener after the
 * fragment's own handling. The two listeners are held only in plain fields, not in the arguments,
 * so whoever shows the dialog must set them again whenever the fragment object is created anew.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog with a title and a list of items to choose from.
 */
public class ListDialogFragment extends DialogFragment {
    /**
     * Keys of the argument Bundle; newSingleChoiceInstance writes each one and onCreateDialog or
     * the click handler reads it back under the same key.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_CHECKED_ITEM = "checkedItem";
    private static final String ARG_CANCELABLE = "cancelable";
    private static final String ARG_DISMISS_ON_SELECT = "dismissOnSelect";

    public interface ListDialogFragmentListener {
        void onListItemSelected(ListDialogFragment dialog, int index);
    }

    public interface ListDialogCancelListener {
        void onCancel(ListDialogFragment dialog);
    }

    private ListDialogFragmentListener _listener;
    private ListDialogCancelListener _cancelListener;

    /**
     * @param title           The dialog's title
     * @param items           The items to list
     * @param checkedItem     The position of the item shown as chosen, or -1 for none
     * @param cancelable      True if back or a touch outside cancels the dialog
     * @param dismissOnSelect True if choosing an item closes the dialog
     */
    public static ListDialogFragment newSingleChoiceInstance(@StringRes int title, String[] items, int checkedItem,
                                                             boolean cancelable, boolean dismissOnSelect) {
        ListDialogFragment fragment = new ListDialogFragment();
        // The capacity of 5 matches the five values put below.
        Bundle args = new Bundle(5);
        args.putInt(ARG_TITLE, title);
        args.putStringArray(ARG_ITEMS, items);
        args.putInt(ARG_CHECKED_ITEM, checkedItem);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        args.putBoolean(ARG_DISMISS_ON_SELECT, dismissOnSelect);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListDialogFragmentListener(ListDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setListDialogFragmentCancelListener(ListDialogCancelListener cancelListener) {
        _cancelListener = cancelListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        // Cancelability is set on the fragment, which DialogFragment applies to the dialog it
        // shows, so back presses and outside touches follow the stored flag.
        setCancelable(args.getBoolean(ARG_CANCELABLE));
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getInt(ARG_TITLE))
                .setSingleChoiceItems(args.getStringArray(ARG_ITEMS), args.getInt(ARG_CHECKED_ITEM),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The selection listener is optional; without one a click can
                                // still dismiss the dialog.
                                if (_listener != null) {
                                    _listener.onListItemSelected(ListDialogFragment.this, which);
                                }
                                // The listener hears of the choice before the dialog closes; with
                                // dismissOnSelect false the dialog stays open and the clicked item
                                // becomes the checked one.
                                if (args.getBoolean(ARG_DISMISS_ON_SELECT)) {
                                    dismiss();
                                }
                            }
                        })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The fragment's own cancel handling runs first, then the optional cancel listener gets
        // this fragment.
        super.onCancel(dialog);
        if (_cancelListener != null) {
            _cancelListener.onCancel(this);
        }
    }
}
