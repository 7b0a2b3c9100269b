/*
 * Builds a Vaadin tree once, in the constructor: work groups first, then the non-deleted document
 * wrappers under their groups, and in VERSION mode the non-deleted versions under each wrapper.
 * The tree items are the entity objects themselves, so any later lookup of an item relies on their
 * equals and hashCode. Groups must be added before wrappers, because setParent needs the parent
 * item to be in the tree already.
 */
package od.UIComponents;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Tree;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;
import ru.od.print_control.entity.WorkGroup;
import ru.od.print_control.repository.DocRepository;
import ru.od.print_control.repository.DocWrapperRepository;
import ru.od.print_control.repository.WorkGroupRepository;

/**
 * Tree of the controlled documents: work groups, their documents and, in {@link TreeMode#VERSION} mode,
 * the versions of each document. Removed documents and versions are not shown.
 */
public class WorkGroupTree extends Tree {

    public WorkGroupTree(WorkGroupRepository workGroupRepository, TreeMode treeMode,
                         DocWrapperRepository docWrapperRepository, DocRepository docRepository) {
        setSizeFull();
        // Groups are sorted by their display text, so the tree order does not depend on the order
        // the repository returns.
        List<WorkGroup> workGroups = workGroupRepository.findAll().stream()
                .sorted(Comparator.comparing(WorkGroup::toString))
                .collect(Collectors.toList());
        for (WorkGroup workGroup : workGroups) {
            addItem(workGroup);
            setItemIcon(workGroup, FontAwesome.FOLDER);
        }
        // A wrapper with no group, or whose group is not an item of the tree, is skipped, so
        // setParent below always finds its parent item.
        List<DocumentWrapper> wrappers = docWrapperRepository.findAll().stream()
                .filter(wrapper -> !wrapper.getDeleted())
                .filter(wrapper -> wrapper.getWorkGroup() != null && containsId(wrapper.getWorkGroup()))
                .sorted(Comparator.comparing(DocumentWrapper::toString))
                .collect(Collectors.toList());
        for (DocumentWrapper wrapper : wrappers) {
            addItem(wrapper);
            setParent(wrapper, wrapper.getWorkGroup());
            setItemIcon(wrapper, FontAwesome.FILE_TEXT_O);
            if (treeMode == TreeMode.VERSION) {
                // Versions are listed in ascending id order, not by the text of their version.
                List<Document> versions = docRepository.findByDocumentWrapper(wrapper).stream()
                        .filter(document -> !document.getDeleted())
                        .sorted(Comparator.comparing(Document::getId))
                        .collect(Collectors.toList());
                for (Document version : versions) {
                    addItem(version);
                    setItemCaption(version, "версия " + version.getVersion());
                    setParent(version, wrapper);
                    // A version is a leaf, so no expand arrow is drawn for it.
                    setChildrenAllowed(version, false);
                    setItemIcon(version, FontAwesome.FILE_WORD_O);
                }
                // A wrapper with no shown versions becomes a leaf as well; outside VERSION mode
                // this branch is not reached, so wrappers keep the tree's default.
                if (versions.isEmpty()) {
                    setChildrenAllowed(wrapper, false);
                }
            }
        }
    }
}
