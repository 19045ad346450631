package com.briritix.d3m;

/**
 * The interface used to complete chained operations
 */
public interface ChainedOp {
    /**
     * Called to conclude the operation.
     * @param inEnoughTimeForBackgroundWork True if background work should continue for
     *     a while, otherwise background work should be done synchronously.
     */
    public void            done (boolean inEnoughTimeForBackgroundWork);
}
