/*
 * Keeps a note as point lists and positioned texts in memory, renders them as one SVG string into
 * an HTML label, and optionally mirrors them in a text file. Each accepted click goes through
 * sheetClicked, which changes lines or texts, rebuilds the whole SVG with redraw and rewrites the
 * whole file with save. currentLine points at the last list in lines while a drawing continues,
 * and setDrawingMode resets it. The constructor loads the file before the first redraw.
 */
package ru.od.vaadin_gwt_components.oncenote;

import com.vaadin.event.LayoutEvents;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.HtmlUtils;

/**
 * A note sheet drawn by hand, built from server-side Vaadin components. In drawing mode every click on
 * the sheet continues the current line; switching drawing off ends the line, and a click then puts the
 * text set by {@link #setTextToEnter(String)} at that place. A note created with a file path is read
 * from that file and written back after every change.
 */
public class OnceNote extends CustomComponent {
    private static final Logger logger = LoggerFactory.getLogger(OnceNote.class);

    private final AbsoluteLayout sheet = new AbsoluteLayout();
    private final Label picture = new Label("", ContentMode.HTML);
    /**
     * Each inner list is one line of {x, y} points in pixels relative to the sheet; a list with a
     * single point is drawn as a dot.
     */
    private final List<List<int[]>> lines = new ArrayList<>();
    private final List<NoteText> texts = new ArrayList<>();
    /**
     * Null disables both load and save, so the note then lives only in this component.
     */
    private final String filePath;

    private boolean drawingMode;
    private String textToEnter = "";
    /**
     * Same list object as the last element of lines while a drawing continues; null makes the next
     * drawing click start a new line.
     */
    private List<int[]> currentLine;

    private static class NoteText implements Serializable {
        private final int x;
        private final int y;
        private final String text;

        private NoteText(int x, int y, String text) {
            this.x = x;
            this.y = y;
            this.text = text;
        }
    }

    public OnceNote() {
        this(null);
    }

    public OnceNote(String filePath) {
        this.filePath = filePath;
        sheet.setWidth("100%");
        sheet.setHeight("600px");
        sheet.addStyleName("once-note-sheet");
        picture.setSizeFull();
        sheet.addComponent(picture, "top:0px;left:0px;right:0px;bottom:0px");
        // The intersection cast makes the method reference serializable, so the listener can be
        // stored with the Vaadin session.
        sheet.addLayoutClickListener((LayoutEvents.LayoutClickListener & Serializable) this::sheetClicked);
        setCompositionRoot(sheet);
        setWidth("100%");
        load();
        redraw();
    }

    private void sheetClicked(LayoutEvents.LayoutClickEvent event) {
        int x = event.getRelativeX();
        int y = event.getRelativeY();
        if (drawingMode) {
            if (currentLine == null) {
                currentLine = new ArrayList<>();
                lines.add(currentLine);
            }
            currentLine.add(new int[]{x, y});
        } else if (textToEnter != null && !textToEnter.trim().isEmpty()) {
            // The text is stored untrimmed.
            texts.add(new NoteText(x, y, textToEnter));
        } else {
            // Outside drawing mode, a click with blank text changes nothing, so it skips redraw
            // and save.
            return;
        }
        redraw();
        save();
    }

    public void setDrawingMode(boolean drawingMode) {
        this.drawingMode = drawingMode;
        // Reset on every call, so switching drawing on again, or even calling this twice, starts a
        // new line instead of continuing the old one.
        currentLine = null;
    }

    public void setTextToEnter(String textToEnter) {
        this.textToEnter = textToEnter;
    }

    private void redraw() {
        StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100%\" height=\"100%\" "
                + "style=\"background:#fffde7;border:1px solid #bdbdbd;\">");
        for (List<int[]> line : lines) {
            if (line.size() == 1) {
                int[] p = line.get(0);
                svg.append("<circle cx=\"").append(p[0]).append("\" cy=\"").append(p[1]).append("\" r=\"2\" fill=\"#0d47a1\"/>");
            } else {
                // Example: points (10,10) and (50,20) give points="10,10 50,20 ".
                svg.append("<polyline fill=\"none\" stroke=\"#0d47a1\" stroke-width=\"2\" points=\"");
                for (int[] p : line) {
                    svg.append(p[0]).append(',').append(p[1]).append(' ');
                }
                svg.append("\"/>");
            }
        }
        for (NoteText text : texts) {
            svg.append("<text x=\"").append(text.x).append("\" y=\"").append(text.y)
                    .append("\" font-size=\"16\" fill=\"#212121\">").append(HtmlUtils.htmlEscape(text.text)).append("</text>");
        }
        svg.append("</svg>");
        picture.setValue(svg.toString());
    }

    private void load() {
        if (filePath == null) {
            return;
        }
        Path path = Paths.get(filePath);
        if (!Files.exists(path)) {
            return;
        }
        try {
            // Rows read as "L 10,10 50,20" for a line and "T x y base64" for a text; rows with any
            // other first token, including empty rows, are skipped.
            for (String row : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String[] parts = row.split(" ");
                if (parts.length == 0) {
                    continue;
                }
                if ("L".equals(parts[0])) {
                    List<int[]> line = new ArrayList<>();
                    for (int i = 1; i < parts.length; i++) {
                        String[] xy = parts[i].split(",");
                        line.add(new int[]{Integer.parseInt(xy[0]), Integer.parseInt(xy[1])});
                    }
                    lines.add(line);
                } else if ("T".equals(parts[0]) && parts.length >= 4) {
                    // Fields after the fourth are ignored; the text is Base64, so spaces and line
                    // breaks in it cannot split the space-separated row.
                    String text = new String(Base64.getDecoder().decode(parts[3]), StandardCharsets.UTF_8);
                    texts.add(new NoteText(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), text));
                }
            }
        } catch (IOException | RuntimeException e) {
            // A malformed row stops reading there: rows before it stay loaded and the rest is
            // dropped.
            logger.error("Cannot read note file {}", filePath, e);
        }
    }

    private void save() {
        if (filePath == null) {
            return;
        }
        // Writes the complete state, lines first, in the format load reads, replacing the file's
        // previous content.
        List<String> rows = new ArrayList<>();
        for (List<int[]> line : lines) {
            StringBuilder row = new StringBuilder("L");
            for (int[] p : line) {
                row.append(' ').append(p[0]).append(',').append(p[1]);
            }
            rows.add(row.toString());
        }
        for (NoteText text : texts) {
            rows.add("T " + text.x + " " + text.y + " "
                    + Base64.getEncoder().encodeToString(text.text.getBytes(StandardCharsets.UTF_8)));
        }
        try {
            Path path = Paths.get(filePath);
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Files.write(path, rows, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("Cannot write note file {}", filePath, e);
            // Besides the log entry, the user sees an error notification; the in-memory note stays
            // as it is.
            Notification.show("Не удалось сохранить заметку", Notification.Type.ERROR_MESSAGE);
        }
    }
}
