package pt.norvatra.companyplus.adapters;

/**
 * Receives the message id and the attachment's path and file name when a download is requested.
 */
public interface MessageAdapterListener {
    /**
     * Called when download button is pressed
     */
    void onBtnDownloadClicked(int messageId, String attachPath, String attachFilename);
}
