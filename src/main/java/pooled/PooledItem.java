package pooled;

/**
 * Marks an object that may be kept in an {@code ObjectPool}.
 */
public interface PooledItem {
}
