package jp.evvetro.android.obfuscated.dispatch;

import java.util.List;

/**
 * Outcome of LogUploader.uploadLogs: the ids of the records that were sent, those of the batch
 * that failed, and "true" or "false" for the whole upload.
 */
public final class UploadResult {
    private final List<Long> sentIds;
    private final List<Long> errorIds;
    private final String status;

    public UploadResult(List<Long> sentIds, List<Long> errorIds, String status) {
        this.sentIds = sentIds;
        this.errorIds = errorIds;
        this.status = status;
    }

    public List<Long> getSentIds() {
        return sentIds;
    }

    public List<Long> getErrorIds() {
        return errorIds;
    }

    public String getStatus() {
        return status;
    }
}
