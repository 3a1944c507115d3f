package com.quatalor.sync.model;

/**
 * A Dropbox sync result or progress step, posted on the EventBus. Status is null on an AUTH event
 * when no sign-in was pending.
 */
public class SyncEvent {

    public enum Type {
        DOWNLOAD,
        UPLOAD,
        AUTH,
        PROGRESS
    }

    public enum Status {
        SUCCESS,
        FAIL
    }

    private final Type type;
    private final Status status;
    private final long transferred;
    private final long total;

    public SyncEvent(Type type, Status status) {
        this(type, status, 0, 0);
    }

    public SyncEvent(Type type, Status status, long transferred, long total) {
        this.type = type;
        this.status = status;
        this.transferred = transferred;
        this.total = total;
    }

    public Type getType() {
        return type;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * "Syncing..." at the 0/0 start, then the share moved, e.g. "Syncing 40%".
     */
    public String getProgressText() {
        if (total <= 0) {
            return "Syncing...";
        }
        return "Syncing " + (transferred * 100 / total) + "%";
    }
}
