package ind.fem.black.rayyan.blendicons.filters;

/**
 * Interface for a java android filter
 */
public interface IAndroidFilter {
    /**
     * The final on this parameter does not bind implementing classes.
     */
    public AndroidImage process(final AndroidImage input);
}
