package od.util;

import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;

/**
 * Path of a document as shown in the work group tree: "group / document" (and "/ version N").
 */
public class DocumentPathInTree {

    public static String showPath(Document document) {
        DocumentWrapper documentWrapper = document.getDocumentWrapper();
        if (documentWrapper == null) {
            return "-";
        }
        String group = documentWrapper.getWorkGroup() == null ? "-" : documentWrapper.getWorkGroup().toString();
        return group + " / " + documentWrapper;
    }

    /**
     * Without a wrapper this reads "- / версия N".
     */
    public static String showPathWithVersion(Document document) {
        return showPath(document) + " / версия " + document.getVersion();
    }
}
