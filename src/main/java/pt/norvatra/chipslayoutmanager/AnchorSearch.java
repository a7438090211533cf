package pt.norvatra.chipslayoutmanager;

/**
 * Search for the layout anchor; {@link AnchorFinder} returns its outcome as a {@link Result}.
 */
class AnchorSearch {

    /**
     * Outcome of an anchor search.
     */
    static class Result {
    }
}
