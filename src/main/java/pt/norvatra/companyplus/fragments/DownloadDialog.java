/*
 * Asks whether to save the file at a given URL, downloads it into the public Downloads folder and
 * then offers to open it. The caller sets the URL before the view is created, since onViewCreated
 * derives the file name from it once. The positive button's label picks what handleAction does:
 * Yes leads, after any storage permission request through the launcher registered in the
 * constructor, to downloadItem, whose listener updates the message and progress views and relabels
 * the buttons Open and Close on success. Open builds a viewable Uri from the saved file path, and
 * the negative button always dismisses.
 */
package pt.norvatra.companyplus.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.Objects;

import pt.norvatra.companyplus.R;
import pt.norvatra.companyplus.helpers.DownloadTaskListener;
import pt.norvatra.companyplus.helpers.Downloader;
import pt.norvatra.companyplus.helpers.utils;

/**
 * A simple {@link DialogFragment} subclass.
 */
public final class DownloadDialog extends DialogFragment {

    private TextView dialogTitle;
    private TextView dialogMessage;
    private ProgressBar dialogProgressBar;
    private TextView dialogProgressBarText;
    private LinearLayout actionsLayout;
    private Button btnPositive;
    private Button btnNegative;
    /**
     * Must be set through setUrl before onViewCreated; it is not saved in the state bundle, so a
     * recreated dialog starts with an empty URL.
     */
    private String url = "";
    private String filename = "";

    private final ActivityResultLauncher<String[]> storagePermissionLauncher;
    /**
     * Empty until the download completes; getFile and the Open action rely on it.
     */
    private String fPath = "";
    public static final String tag = "DownloadDialog";


    /**
     * Switches only between GONE and VISIBLE, so a view left INVISIBLE keeps that state either
     * way.
     */
    private  void displayActions(boolean show) {
        if (show) {
            if (actionsLayout.getVisibility() == View.GONE) {
                actionsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (actionsLayout.getVisibility() == View.VISIBLE) {
                actionsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The bar and its percentage text are each toggled on their own, only between GONE and
     * VISIBLE.
     */
    private void displayProgressBar(boolean show) {
        if (show) {
            if (dialogProgressBar.getVisibility() == View.GONE) {
                dialogProgressBar.setVisibility(View.VISIBLE);
            }
            if (dialogProgressBarText.getVisibility() == View.GONE) {
                dialogProgressBarText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dialogProgressBar.getVisibility() == View.VISIBLE) {
                dialogProgressBar.setVisibility(View.GONE);
            }
            if (dialogProgressBarText.getVisibility() == View.VISIBLE) {
                dialogProgressBarText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs once storage permissions are held. Making the dialog non-cancelable keeps back and
     * outside taps from closing it during the download; it stays so afterwards, leaving the
     * buttons, shown again once the download completes or fails, as the way out.
     */
    private void downloadItem() {
        setCancelable(false);
        displayActions(false);
        Context context = getContext();
        // With no context the message is set to null, which a TextView shows as empty text.
        dialogMessage.setText(context != null ? context.getString(R.string.starting_download) : null);
        // The listener writes straight to the dialog's views, so they must still be bound when the
        // Downloader calls back; the file name is the one guessed in onViewCreated.
        new Downloader(getDownloadDir(), filename, new DownloadTaskListener() {
            @Override
            public void onDownloadProgressUpdate(int progress) {
                Context context = getContext();
                dialogMessage.setText(context != null ? context.getString(R.string.downloading) : null);
                displayProgressBar(true);
                dialogProgressBar.setProgress(progress);
                // A progress of 42 shows as "42%"; the bar is made visible on every update, not
                // just the first.
                dialogProgressBarText.setText(progress + "%");
            }

            @Override
            public void onDownloadCompleted(String filePath) {
                // Kept for handleAction, which turns it into the Uri handed to the viewer.
                fPath = filePath;
                displayProgressBar(false);
                setCancelable(false);
                Context context = getContext();
                dialogMessage.setText(context != null ? context.getString(R.string.download_completed) : null);
                // handleAction branches on these labels, so after a success the positive button
                // opens the file instead of downloading again.
                btnNegative.setText(context != null ? context.getString(R.string.close) : null);
                btnPositive.setText(context != null ? context.getString(R.string.open) : null);
                displayActions(true);
            }

            @Override
            public void onError(String error) {
                Context context = getContext();
                // An error message "timeout" becomes the localized error string, a colon, a space
                // and "timeout".
                error = (context != null ? context.getString(R.string.error) : null) + ": " + error;
                displayProgressBar(false);
                dialogMessage.setText(error);
                // The labels are left as Yes and Cancel, so pressing Yes again restarts the
                // download.
                displayActions(true);
            }
        }).execute(url);
    }

    private String getDownloadDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    private File getFile() {
        return new File(fPath);
    }

    /**
     * Returns null when there is no context or the resolver reports no type or an empty one;
     * handleAction uses it only to decide whether to attach the Uri.
     */
    private String getFileType(Uri uri) {
        Context context = getContext();
        ContentResolver resolver = context != null ? context.getContentResolver() : null;
        if (resolver == null) {
            return null;
        }
        String type = resolver.getType(uri);
        if (type == null || type.isEmpty()) {
            type = null;
        }
        return type;
    }

    private void handleAction() {
        // The positive button's current label, compared with the localized strings, chooses
        // between starting the download and opening the finished file; any other label does
        // nothing.
        CharSequence text = btnPositive.getText();
        Context context = getContext();
        if (Objects.equals(text, context != null ? context.getString(R.string.yes) : null)) {
            // Both are checked together and, unless all are held, requested together through the
            // launcher, whose callback starts the download.
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // From Android 13 on these permissions are never granted to an app targeting 33+, and
            // writing its own files to Downloads needs none, so the download starts without them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || utils.INSTANCE.checkPermissions(getContext(), permissions)) {
                downloadItem();
            } else {
                storagePermissionLauncher.launch(permissions);
            }
        } else if (Objects.equals(text, getContext() != null ? getContext().getString(R.string.open) : null)) {
            Uri uri;
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(getFile());
            } else {
                Context providerContext = getContext();
                if (providerContext != null) {
                    // From N on a content Uri is built through FileProvider; its authority, the
                    // package name plus ".provider", has to match a provider declared in the
                    // manifest whose paths cover the file, or getUriForFile throws.
                    uri = FileProvider.getUriForFile(providerContext, providerContext.getPackageName() + ".provider", getFile());
                } else {
                    return;
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String fileType = getFileType(uri);
            // A file Uri gets no type from the resolver, so before N the data goes out with "*/*" alone.
            if (fileType != null || sdkVersion < Build.VERSION_CODES.N) {
                if (sdkVersion < Build.VERSION_CODES.N) {
                    intent.setDataAndType(uri, "*/*");
                } else {
                    // setData leaves the type unset for the receiving app to read from the content
                    // Uri; when the resolver has no type from N on, the intent goes out with no
                    // data.
                    intent.setData(uri);
                }
            }
            // The read grant lets the chosen app open the content Uri; setFlags replaces any flags
            // set before.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                Context startContext = getContext();
                if (startContext != null) {
                    startContext.startActivity(intent);
                }
            } catch (Exception e) {
                // A failed start, such as no app able to handle the intent, is only logged and the
                // dialog stays as it is.
                e.printStackTrace();
            }
        }
    }

    public DownloadDialog() {
        super();
        // Registered in the constructor, before the fragment is created, as the Activity Result
        // API requires.
        storagePermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    // Granted when no result was returned or every permission was granted
                    boolean granted = true;
                    for (Boolean value : result.values()) {
                        if (!value) {
                            granted = false;
                            break;
                        }
                    }
                    if (granted) {
                        downloadItem();
                    } else {
                        // Permission denied: show a message and close the dialog after a delay
                        dialogMessage.setText(getContext() != null ? getContext().getString(R.string.permission_denied) : null);
                        if (getView() != null) {
                            // 5000 ms is five seconds before the dialog closes; with no view
                            // nothing is scheduled and the dialog stays open.
                            getView().postDelayed(() -> {
                                dismiss();
                            }, 5000);
                        }
                    }
                });
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window changes apply only if a dialog window exists at this point; the transparent
        // background leaves only the layout's own background visible.
        Dialog mDialog = getDialog();
        if (mDialog != null) {
            Window window = mDialog.getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }
        Dialog mDialog2 = getDialog();
        if (mDialog2 != null) {
            Window window = mDialog2.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_download, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dialogTitle = view.findViewById(R.id.dialogTitle);
        dialogMessage = view.findViewById(R.id.dialogMessage);
        dialogProgressBar = view.findViewById(R.id.dialogProgressBar);
        dialogProgressBarText = view.findViewById(R.id.dialogProgressBarText);
        actionsLayout = view.findViewById(R.id.actionsLayout);
        btnPositive = view.findViewById(R.id.btnPositive);
        btnNegative = view.findViewById(R.id.btnNegative);

        btnPositive.setText(getContext() != null ? getContext().getString(R.string.yes) : null);
        btnNegative.setText(getContext() != null ? getContext().getString(R.string.cancel) : null);

        btnPositive.setOnClickListener(v -> {
            handleAction();
        });
        btnNegative.setOnClickListener(v -> {
            dismiss();
        });

        dialogTitle.setText(getContext() != null ? getContext().getString(R.string.download) : null);
        // The name comes from the URL's last path segment, so a URL ending in /files/report.pdf
        // gives report.pdf, which is then passed to the Downloader.
        filename = URLUtil.guessFileName(url, "", "");
        dialogMessage.setText((getContext() != null ? getContext().getString(R.string.save_download) : null) + " " + filename + "?");
        // Resets the percentage text; the bar itself keeps whatever visibility the layout gives it
        // until the first progress update.
        dialogProgressBarText.setText("0%");
    }
}
