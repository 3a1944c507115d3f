package net.nordedex;

/**
 * Key/value access to profile data by path key, shared by the persistent ProfileStore and the
 * in-memory TempProfileStore.
 */
public abstract class BaseProfileStore
{
    public abstract String getData(String key);

    public abstract void setData(String key, String data);

    /**
     * Persists the data. A store that keeps nothing on disk does nothing here.
     */
    public void store() {
    }
}
