/*
 * Shows a dialog from connection_dialog_layout whose OK button calls start() on a
 * ConnectivityController handed in through the setter. The window loses its title when it exists
 * at creation and is sized to wrap its content on each resume; a static tag is reached through the
 * Companion instance.
 */
package pt.norvatra.companyplus.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import app.network.ConnectivityController;

import pt.norvatra.companyplus.R;

/**
 * A simple {@link DialogFragment} subclass.
 */
public final class ConnectionFragment extends DialogFragment {

    public static final ConnectionFragmentCompanion Companion = new ConnectionFragmentCompanion();

    private FrameLayout okButton;

    /**
     * Null until setMConnController is called and not kept in the state bundle, so a recreated
     * fragment holds null until it is set again.
     */
    private ConnectivityController mConnController;

    public ConnectionFragment() {
        // Required empty public constructor
    }

    public final ConnectivityController getMConnController() {
        return mConnController;
    }

    public final void setMConnController(ConnectivityController mConnController) {
        this.mConnController = mConnController;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Acts only if a dialog window already exists at this point; a window feature has to be
        // requested before content is added to the window.
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.connection_dialog_layout, container, false);
    }

    public void onResume() {
        Window dialogWindow;
        super.onResume();
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The attributes are edited in place and passed back through setAttributes, which
                // is what makes the window apply the new width and height.
                WindowManager.LayoutParams params = window.getAttributes();
                if (params != null) {
                    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialog = this.getDialog();
                    if (dialog != null) {
                        dialogWindow = dialog.getWindow();
                        if (dialogWindow != null) {
                            dialogWindow.setAttributes(params);
                        }
                    }

                }
            }
        }

    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        View okView = view.findViewById(R.id.btn_ok);
        // Needs btn_ok to be a FrameLayout in the layout, or this cast throws.
        okButton = (FrameLayout) okView;

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // With no controller set the tap does nothing, and the click never dismisses the
                // dialog itself.
                ConnectivityController cc = mConnController;
                if (cc != null) {
                    cc.start();
                }

            }
        });
    }

    public static final class ConnectionFragmentCompanion {

        private ConnectionFragmentCompanion() {
        }


        public final String getTag() {
            return tag;
        }

        /**
         * All instances share this one static tag.
         */
        public final void setTag(String tagValue) {
            tag = tagValue;
        }
    }

    private static String tag = ConnectionFragment.class.getSimpleName();
}
