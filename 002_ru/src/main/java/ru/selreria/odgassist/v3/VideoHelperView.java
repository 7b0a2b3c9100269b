/*
 * Builds a modal help window that lists help videos and PDF files from a server directory in a
 * tree and shows the clicked one beside it. Each time the window is attached, the tree is cleared
 * and refilled by walking the directory recursively. Folders become plain string items, and .mp4
 * and .pdf files become wrapper objects that carry their File. The search button selects every
 * item whose caption contains the typed text and opens its ancestors. A click on a file swaps the
 * right half of the split panel for a Video or a BrowserFrame, whose URL is built from the file's
 * path and the static host.
 */
package ru.selreria.odgassist.v3;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Resource;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Video;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

import org.vaadin.teemu.VaadinIcons;

public class VideoHelperView extends Window {
    /**
     * The component shown in the right half. It starts as an empty layout and is replaced on each
     * file click, and both listeners share it, so it must be removed from root before a new one is
     * put in its place.
     */
    private Component info = new VerticalLayout();
    private final Tree tree;
    private final HorizontalSplitPanel root;
    private final Button searchButton;

    public VideoHelperView () {

        super.setCaption("Помощь");
        setId("video_helper_window");
        setModal(true);

        tree = new Tree();
        HorizontalLayout searchLayout = new HorizontalLayout();
        searchLayout.setSpacing(true);
        searchLayout.setWidth("100%");
        final TextField searchTextField = new TextField();
        searchTextField.setWidth("100%");
        searchButton = new Button();
        searchButton.setIcon((Resource) VaadinIcons.SEARCH);
        searchLayout.addComponent(searchTextField);
        searchLayout.addComponent(searchButton);
        searchLayout.setWidth("100%");
        searchLayout.setExpandRatio(searchTextField, 1);
        VerticalLayout treeVerticalLayout = new VerticalLayout(searchLayout, tree);
        treeVerticalLayout.setSpacing(true);
        treeVerticalLayout.setWidth("100%");

        // The tree column is the first component and info the second; attach replaces the first
        // with a label when the directory is missing.
        root = new HorizontalSplitPanel(treeVerticalLayout,info);
        info.setSizeFull();
        Panel content = new Panel(root);
        content.setSizeFull();
        root.setSizeFull();
        setWidth("80%");
        setHeight("80%");
        setContent(content);

        // Multi-select lets a search highlight several matches at once; earlier selections are not
        // cleared by a new search.
        tree.setMultiSelect(true);
        searchButton.addClickListener((Button.ClickListener & Serializable)clickEvent -> {
            // Matching uses toString, so folders match on their name and files on their name
            // without extension. For example, "intro" matches Intro_setup.mp4 through its caption
            // "Intro_setup". An empty search text matches every item, because contains("") is
            // true.
            for (Object id : tree.getItemIds()) {
                String idText = id.toString();
                if(idText.toLowerCase().contains(searchTextField.getValue().toLowerCase())){
                    // Ancestors are expanded first so that the selected item is visible in the
                    // tree.
                    expandParentItemsOfTreeObject(id);
                    tree.select(id);
                }
            }
        });

        tree.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            Object id = itemClickEvent.getItemId();
            // Folder items are Strings and match neither branch, so clicking a folder only sets
            // the current info again without changing it.
            if(id instanceof VideoFileName){
                VideoFileName videoFileName = (VideoFileName) id;
                root.removeComponent(info);
                info = new Video();
                // Maps the local path to a URL under the static host; /srv/assist/video/a/b.mp4
                // with host H becomes H/files/a/b.mp4.
                String replace = videoFileName.fullPath.getAbsolutePath().replace("/srv/assist/video", ApplicationOdgAssist.getStaticHost() + "/files");
                ((Video) info).setSource(new ExternalResource(replace, "video/mp4"));
            }else if(id instanceof PdfFileName){
                PdfFileName pdfFileName = (PdfFileName)id;
                root.removeComponent(info);
                String staticHost = ApplicationOdgAssist.getStaticHost();
                if (staticHost.charAt(staticHost.length()-1) == '/'){
                    staticHost = staticHost.substring(0,staticHost.length()-1);
                }
                String replace = pdfFileName.fullPath.getAbsolutePath().replace("/srv/assist/video", staticHost + "/files");
                info = new BrowserFrame("PDF File", new ExternalResource(replace));
                info.setWidth("100%");
            }
            // Both file branches leave the new component in info, and it is sized after it is
            // placed in the split panel.
            root.setSecondComponent(info);
            info.setSizeFull();
        });
    }

    /**
     * Walks up from the item one parent at a time. expandItemsRecursively also opens each
     * ancestor's whole subtree, so sibling folders open as well.
     */
    private void expandParentItemsOfTreeObject(Object selectedObject) {
        Object parent = tree.getParent(selectedObject);
        if (parent != null) {
            tree.expandItemsRecursively(parent);
            expandParentItemsOfTreeObject(parent);
        }
    }

    @Override
    public void attach() {
        super.attach();

        // Clearing first keeps a reopened window from holding duplicate items and picks up files
        // added since the last open.
        tree.removeAllItems();
        File videoHelpRoot = new File("/srv/assist/video");
        // When the directory is missing, the whole tree column, search box included, is replaced
        // by a message label.
        if(videoHelpRoot.exists() && videoHelpRoot.isDirectory()) {
            drawDeep(videoHelpRoot, null);
        }else {
            root.setFirstComponent(new Label("Файлы видео помощи не найдены"));
        }
    }

    // Fills the tree with folders and .mp4/.pdf files, skipping hidden entries
    private void drawDeep(File videoHelpRoot,String parent) {

            // Dot-named and hidden directories, the root included, add nothing, and neither do
            // their contents.
            if(videoHelpRoot.getName().startsWith(".")) return;
            if(videoHelpRoot.isHidden()) return;

            for (File file : videoHelpRoot.listFiles()) {
                if (file.isHidden()) continue;

                Object fileItem;
                String name = file.getName();
                if (file.isDirectory()) {
                    // A folder's item id is its bare name, and the folder icon marks it apart from
                    // files.
                    tree.addItem(name);
                    tree.setItemIcon(name, (Resource) VaadinIcons.FOLDER);
                    if (parent != null) {
                        tree.setParent(name, parent);
                    }
                    // The recursion runs after the folder item is added, so its children can name
                    // it as their parent.
                    drawDeep(file,name);
                } else if (file.isFile()) {
                    // The extension check is case-sensitive, so a file ending in .MP4 is left out.
                    if(name.endsWith(".mp4")) {
                        fileItem = new VideoFileName(name, file);
                        tree.addItem(fileItem);
                        tree.setItemIcon(fileItem, (Resource) VaadinIcons.MOVIE);
                    }else if(name.endsWith(".pdf")){
                        fileItem = new PdfFileName(name, file);
                        tree.addItem(fileItem);
                        tree.setItemIcon(fileItem, (Resource) VaadinIcons.FILE_TEXT_O);
                    }else{
                        // Other files skip setChildrenAllowed and setParent below, because they
                        // were never added to the tree.
                        continue;
                    }
                    // File items cannot have children, so the tree draws no expand arrow for them.
                    tree.setChildrenAllowed(fileItem,false);
                    if (parent != null) {
                        tree.setParent(fileItem, parent);
                    }
                }
            }

    }

    /**
     * A tree item id for a video file. Equality uses the full path, so two files with the same
     * name in different folders stay separate items.
     */
    private class VideoFileName{
        public final String title;
        public final File fullPath;

        public VideoFileName(String title, File fullPath) {
            this.title = title;
            this.fullPath = fullPath;
        }

        @Override
        public String toString(){
            // Serves as both the tree caption and the search text, cut at the last dot:
            // "a.part1.mp4" becomes "a.part1". Only names ending in .mp4 or .pdf are wrapped, so a
            // dot is always present.
            return this.title.substring(0,title.lastIndexOf('.'));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            VideoFileName that = (VideoFileName) o;
            return Objects.equals(fullPath, that.fullPath);
        }

        @Override
        public int hashCode() {

            return Objects.hash(fullPath);
        }
    }
    /**
     * Shaped like VideoFileName but a separate type, so the click listener can choose a
     * BrowserFrame over a Video player by instanceof.
     */
    private class PdfFileName{
        public final String title;
        public final File fullPath;

        public PdfFileName(String title, File fullPath) {
            this.title = title;
            this.fullPath = fullPath;
        }

        @Override
        public String toString(){
            return this.title.substring(0,title.lastIndexOf('.'));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PdfFileName that = (PdfFileName) o;
            return Objects.equals(fullPath, that.fullPath);
        }

        @Override
        public int hashCode() {

            return Objects.hash(fullPath);
        }
    }

}
