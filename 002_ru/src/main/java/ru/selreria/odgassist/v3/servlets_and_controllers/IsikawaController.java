/*
 * Serves a GET page whose path carries the element id between two Y letters. It looks the element
 * up through the service and writes an HTML shell around an inline SVG. The root's children are
 * drawn as bones that alternate above and below a horizontal spine, two per column, moving
 * leftwards from the head box. Each bone's own children are drawn as short horizontal cause lines
 * along it. Every name passes through HTML escaping before it is written.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

import ru.od.deviation_control.services.services_Interface.IsikawaService;
import ru.optimaldrive.odg.deviation.domain.IsikawaDataElementJson;

/**
 * Draws the Ishikawa (fishbone) diagram of a stored root element as an SVG page:
 * {@code /isi/indexY<id>Y.html}, the page that IsikawaDiagramView shows in its browser frame.
 */
@Controller
public class IsikawaController {

    /**
     * BONE_STEP is the horizontal gap between bone columns. CAUSE_STEP is the vertical space given
     * to each cause. SPINE_Y_MARGIN is the blank strip above the top bones and below the bottom
     * bones.
     */
    private static final int BONE_STEP = 260;
    private static final int CAUSE_STEP = 22;
    private static final int SPINE_Y_MARGIN = 60;

    private final IsikawaService isikawaService;

    @Autowired
    public IsikawaController(IsikawaService isikawaService) {
        this.isikawaService = isikawaService;
    }

    /**
     * An unknown id still returns a normal page, with an empty title and a "not found" paragraph
     * instead of the SVG.
     */
    @RequestMapping(value = "/isi/indexY{id}Y.html", method = RequestMethod.GET, produces = "text/html;charset=UTF-8")
    @ResponseBody
    public String diagram(@PathVariable("id") Long id) {
        IsikawaDataElementJson root = isikawaService.findIsikawaById(id);
        StringBuilder page = new StringBuilder();
        page.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
                .append(escape(root == null ? "" : root.getName()))
                .append("</title><style>body{margin:0;font-family:Arial,Helvetica,sans-serif;}")
                .append("text{font-size:13px;}</style></head><body>");
        if (root == null) {
            page.append("<p>Диаграмма не найдена</p>");
        } else {
            page.append(svg(root));
        }
        page.append("</body></html>");
        return page.toString();
    }

    private String svg(IsikawaDataElementJson root) {
        List<IsikawaDataElementJson> bones = root.getChildren();
        // The column count is the ceiling of half the bone count, never below 1. For example, 5
        // bones give 3 columns, and 0 bones give 1 column, so the spine keeps a length.
        int bonesPerSide = Math.max(1, (bones.size() + 1) / 2);
        int maxCauses = 1;
        for (IsikawaDataElementJson bone : bones) {
            maxCauses = Math.max(maxCauses, bone.getChildren().size());
        }
        // Bone height fits the bone with the most causes, with at least 120 px. For example, 6
        // causes give (6+1)*22 = 154.
        int boneHeight = Math.max(120, (maxCauses + 1) * CAUSE_STEP);
        int spineY = SPINE_Y_MARGIN + boneHeight;
        // With 3 columns, headX is 40 + 3*260 + 40 = 860 and the width is 1100. The height is 60 +
        // boneHeight*2 + 60, which is the spine with one bone height of room on each side.
        int headX = 40 + bonesPerSide * BONE_STEP + 40;
        int width = headX + 240;
        int height = spineY + boneHeight + SPINE_Y_MARGIN;

        StringBuilder svg = new StringBuilder();
        svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(width)
                .append("\" height=\"").append(height).append("\">");
        svg.append(line(20, spineY, headX, spineY, 3));
        svg.append("<rect x=\"").append(headX).append("\" y=\"").append(spineY - 30)
                .append("\" width=\"220\" height=\"60\" fill=\"#fff3e0\" stroke=\"#e65100\" stroke-width=\"2\"/>");
        svg.append(text(headX + 10, spineY + 5, root.getName(), "bold"));

        for (int i = 0; i < bones.size(); i++) {
            IsikawaDataElementJson bone = bones.get(i);
            // Even indices go above the spine and odd ones below, and bones i and i+1 share column
            // i/2. Column 0 is nearest the head: with 3 columns it ends at x = 820, while column 2
            // ends at x = 300. Each bone starts half its height to the left of where it meets the
            // spine.
            boolean top = i % 2 == 0;
            int column = i / 2;
            int boneEndX = 40 + (bonesPerSide - column) * BONE_STEP;
            int boneStartX = boneEndX - boneHeight / 2;
            int boneStartY = top ? spineY - boneHeight : spineY + boneHeight;
            svg.append(line(boneStartX, boneStartY, boneEndX, spineY, 2));
            svg.append(text(boneStartX - 20, top ? boneStartY - 8 : boneStartY + 18, bone.getName(), "bold"));

            List<IsikawaDataElementJson> causes = bone.getChildren();
            for (int c = 0; c < causes.size(); c++) {
                // Causes are spaced evenly along the bone, leaving out both ends. With 3 causes,
                // part is 1/4, 1/2 and 3/4. Each cause line is 110 px long and ends on the bone,
                // with its name written just above it.
                double part = (c + 1.0) / (causes.size() + 1.0);
                int x = (int) (boneStartX + (boneEndX - boneStartX) * part);
                int y = (int) (boneStartY + (spineY - boneStartY) * part);
                svg.append(line(x - 110, y, x, y, 1));
                svg.append(text(x - 108, y - 4, causes.get(c).getName(), "normal"));
            }
        }
        svg.append("</svg>");
        return svg.toString();
    }

    private static String line(int x1, int y1, int x2, int y2, int strokeWidth) {
        return "<line x1=\"" + x1 + "\" y1=\"" + y1 + "\" x2=\"" + x2 + "\" y2=\"" + y2
                + "\" stroke=\"#37474f\" stroke-width=\"" + strokeWidth + "\"/>";
    }

    private static String text(int x, int y, String value, String weight) {
        return "<text x=\"" + x + "\" y=\"" + y + "\" font-weight=\"" + weight + "\">" + escape(value) + "</text>";
    }

    /**
     * A null name becomes an empty string before escaping, so a missing name is drawn as blank
     * text.
     */
    private static String escape(String value) {
        return HtmlUtils.htmlEscape(value == null ? "" : value);
    }
}
