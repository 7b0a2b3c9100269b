package od.UIComponents;

/**
 * What the work group tree shows under each document: VERSION adds the document versions.
 */
public enum TreeMode {
    /**
     * Any other value, null included, makes the tree stop at the documents.
     */
    VERSION
}
