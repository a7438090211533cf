package pt.norvatra.companyplus.helpers;

/**
 * Callbacks reporting a download's progress, finished file path or error message.
 */
public interface DownloadTaskListener {
    void onDownloadCompleted(String filePath);

    void onDownloadProgressUpdate(int progress);

    void onError(String error);
}
