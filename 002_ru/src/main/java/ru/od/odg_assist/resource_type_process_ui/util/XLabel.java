/*
 * Renders an identification label: it encodes the code text with ZXing, sets the text lines beside
 * or under the code on one white image, and returns PNG bytes, optionally appending them to a Word
 * document. convert drives the whole path. getCodeText and createLines read whichever source the
 * constructor was given, drawLabel calls drawCode and lays out the text, scale may resize the
 * result, and ImageIO encodes it. Code type, drawn strings, formulas and scaled size are read from
 * the fields on each convert call, so their setters must run before it. Each call with a document
 * adds one more picture paragraph.
 */
package ru.od.odg_assist.resource_type_process_ui.util;

import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.algorithm.GroovyFormulaExecutor;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;

/**
 * Label of a resource installation, a generated code or a task: the code (QR, Aztec, DataMatrix or
 * Code 128) of the item with its text lines beside it, as a PNG image that is also put into the given document.
 * Extra lines come from the Groovy formulas set with {@link #setFormulasToCreateLines(List)}; the formula
 * {@code clear_all_lines} drops the lines gathered before it. For an installation the resulting lines are
 * stored on it, so its {@code getLines} returns them afterwards.
 */
public class XLabel {

    private static final Logger logger = LoggerFactory.getLogger(XLabel.class);

    public static final String CLEAR_ALL_LINES = "clear_all_lines";

    /**
     * Target edge in pixels for two-dimensional codes; one-dimensional codes are encoded to
     * BAR_WIDTH by BAR_HEIGHT instead.
     */
    private static final int TWO_DIMENSIONAL_SIZE = 240;
    private static final int BAR_WIDTH = 480;
    private static final int BAR_HEIGHT = 120;
    /**
     * PADDING separates the code from the text and surrounds the text block; QUIET_ZONE is the
     * white border put around two-dimensional codes; FONT_SIZE is the size of both label fonts.
     */
    private static final int PADDING = 10;
    private static final int QUIET_ZONE = 16;
    private static final int FONT_SIZE = 18;

    /**
     * Each constructor sets one of these two and leaves the other null; getCodeText and
     * createLines branch on which one is non-null.
     */
    private final LabelDataInterface labelData;
    private final DivisionTask divisionTask;
    /**
     * May be null, in which case convert only returns the PNG bytes.
     */
    private final XWPFDocument document;

    private CodeType codeType = CodeType.QR;
    private boolean drawStrings = true;
    private List<String> formulasToCreateLines = new ArrayList<>();
    /**
     * The finished label is resized only when both are set and positive; otherwise it keeps its
     * drawn size.
     */
    private Integer scaledWidth;
    private Integer scaledHeight;

    public XLabel(LabelDataInterface labelData, XWPFDocument document) {
        this.labelData = labelData;
        this.divisionTask = null;
        this.document = document;
    }

    public XLabel(DivisionTask divisionTask, XWPFDocument document) {
        this.labelData = null;
        this.divisionTask = divisionTask;
        this.document = document;
    }

    /**
     * Draws the label and adds it to the document as a picture.
     *
     * @return the PNG bytes of the label
     */
    public byte[] convert() throws WriterException, IOException, InvalidFormatException {
        // Lines are computed before drawing and stored on an installation even when drawStrings is
        // false, so the stored lines do not depend on whether text is printed.
        String codeText = getCodeText();
        List<String> lines = createLines();
        if (labelData instanceof ResourceInstallation) {
            ((ResourceInstallation) labelData).setLines(lines);
        }

        // With drawStrings false an empty list is passed and drawLabel returns the bare code
        // image; blank lines are dropped only for drawing, while the list stored above keeps them.
        BufferedImage image = drawLabel(codeText, drawStrings ? withoutBlankLines(lines) : new ArrayList<>());
        // The image is stretched to exactly the given size, so a width and height whose ratio
        // differs from the label's distort it.
        if (scaledWidth != null && scaledHeight != null && scaledWidth > 0 && scaledHeight > 0) {
            image = scale(image, scaledWidth, scaledHeight);
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ImageIO.write(image, "png", outputStream);
        byte[] png = outputStream.toByteArray();

        if (document != null) {
            XWPFRun run = document.createParagraph().createRun();
            // Units.pixelToEMU turns pixels into the English Metric Units Word measures pictures
            // in, so the picture is placed at the image's own pixel size.
            run.addPicture(new ByteArrayInputStream(png), XWPFDocument.PICTURE_TYPE_PNG, "label.png",
                    Units.pixelToEMU(image.getWidth()), Units.pixelToEMU(image.getHeight()));
        }
        return png;
    }

    /**
     * Label data takes priority; the task's code is used only when no label data was given.
     */
    private String getCodeText() {
        if (labelData != null) {
            return labelData.getCodeText();
        }
        return divisionTask.getCodeText();
    }

    /**
     * Builds the base lines and the division and process a formula runs against, then appends
     * formula results in list order.
     */
    private List<String> createLines() {
        List<String> lines;
        Division division;
        ProcessInstance processInstance;
        if (labelData instanceof ResourceInstallation) {
            ResourceInstallation installation = (ResourceInstallation) labelData;
            // the stored lines are reset so that the lines of an earlier conversion are not repeated
            installation.setLines(null);
            lines = new ArrayList<>(installation.getLines());
            processInstance = installation.getStartedCreationProcessInstance();
            // The division of the first task that has one; null when there is no creation process
            // or no task carries a division.
            division = processInstance == null ? null : processInstance.getTasks().stream()
                    .map(DivisionTask::getDivision)
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse(null);
        } else if (labelData != null) {
            lines = new ArrayList<>(labelData.getLines());
            processInstance = null;
            division = null;
        } else {
            // For a task the formulas see its own process and division.
            lines = createTaskLines();
            processInstance = divisionTask.getProcess();
            division = divisionTask.getDivision();
        }

        // A null formula list means no extra lines.
        if (formulasToCreateLines != null) {
            for (String formula : formulasToCreateLines) {
                if (formula == null) {
                    continue;
                }
                // Compared after trimming, so surrounding spaces still mark the command. It
                // empties everything gathered so far, including base lines, and later formulas add
                // to the emptied list. Example: base lines A, B with formulas [f1,
                // clear_all_lines, f2] leave only the result of f2.
                if (CLEAR_ALL_LINES.equals(formula.trim())) {
                    lines.clear();
                    continue;
                }
                try {
                    // divisionTask is null for labels built from label data, so those formulas get
                    // only the division and process found above.
                    GroovyFormulaExecutor executor = new GroovyFormulaExecutor(formula, division, processInstance, divisionTask);
                    String value = executor.calculateString();
                    // Null or blank results add no line.
                    if (value != null && !value.trim().isEmpty()) {
                        lines.add(value);
                    }
                } catch (Exception e) {
                    // A failing formula is logged and skipped, so the label is still drawn with
                    // the remaining lines.
                    logger.error("Unable to calculate label line by formula {}", formula, e);
                }
            }
        }
        return lines;
    }

    /**
     * Lines in fixed order: division name, template name, batch number, creation time. Each is
     * left out when the object holding it is null; a null name or batch itself is still added and
     * only dropped at drawing by withoutBlankLines.
     */
    private List<String> createTaskLines() {
        List<String> lines = new ArrayList<>();
        if (divisionTask.getDivision() != null) {
            lines.add(divisionTask.getDivision().getName());
        }
        ProcessInstance process = divisionTask.getProcess();
        if (process != null) {
            if (process.getTemplate() != null) {
                lines.add(process.getTemplate().getName());
            }
            if (process.getBatchNumber() != null) {
                lines.add(process.getBatchNumber());
            }
        }
        if (divisionTask.getCreationDate() != null) {
            // Day.month.year hours:minutes, formatted in the JVM default time zone.
            lines.add(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(divisionTask.getCreationDate()));
        }
        return lines;
    }

    /**
     * Returns a new list, so the input list, which may be stored on an installation, is left
     * unchanged.
     */
    private static List<String> withoutBlankLines(List<String> lines) {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            if (line != null && !line.trim().isEmpty()) {
                result.add(line);
            }
        }
        return result;
    }

    private BufferedImage drawCode(String codeText) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // ZXing is asked for a one-module margin; the wider border for two-dimensional codes is
        // added by hand further down.
        hints.put(EncodeHintType.MARGIN, 1);
        int width;
        int height;
        if (codeType.isTwoDimensional()) {
            width = TWO_DIMENSIONAL_SIZE;
            height = TWO_DIMENSIONAL_SIZE;
            // UTF-8 is requested so text outside Latin-1 can be encoded; DataMatrix is encoded
            // without this hint.
            if (codeType != CodeType.DATA_MATRIX) {
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            }
        } else {
            width = BAR_WIDTH;
            height = BAR_HEIGHT;
        }
        // WriterException, for example for text the chosen format cannot hold, propagates out of
        // convert.
        BitMatrix matrix = new MultiFormatWriter().encode(codeText, codeType.getBarcodeFormat(), width, height, hints);
        BufferedImage code = MatrixToImageWriter.toBufferedImage(matrix);
        if (codeType.isTwoDimensional() && code.getWidth() < TWO_DIMENSIONAL_SIZE) {
            // Aztec and DataMatrix come out at one pixel per module: enlarge them by a whole factor
            int factor = Math.max(1, TWO_DIMENSIONAL_SIZE / Math.max(code.getWidth(), code.getHeight()));
            code = scale(code, code.getWidth() * factor, code.getHeight() * factor);
        }
        if (codeType.isTwoDimensional()) {
            // Aztec and DataMatrix are drawn without a quiet zone: a white border lets scanners find them
            BufferedImage framed = new BufferedImage(code.getWidth() + 2 * QUIET_ZONE, code.getHeight() + 2 * QUIET_ZONE,
                    BufferedImage.TYPE_INT_RGB);
            // With the 234-pixel code from the example, the framed image is 234 + 2 * 16 = 266
            // pixels per side.
            Graphics2D graphics = framed.createGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, framed.getWidth(), framed.getHeight());
            graphics.drawImage(code, QUIET_ZONE, QUIET_ZONE, null);
            graphics.dispose();
            code = framed;
        }
        return code;
    }

    /**
     * Returns the code image alone when there are no lines; otherwise a new image with the code at
     * the top left and the lines beside it for two-dimensional codes or beneath it for bar codes.
     */
    private BufferedImage drawLabel(String codeText, List<String> lines) throws WriterException {
        BufferedImage code = drawCode(codeText);
        if (lines.isEmpty()) {
            return code;
        }

        Font plainFont = new Font(Font.SANS_SERIF, Font.PLAIN, FONT_SIZE);
        Font boldFont = plainFont.deriveFont(Font.BOLD);
        // A throwaway 1 by 1 image supplies a Graphics2D for font metrics, because the label's
        // size depends on the text width and must be known before the real image is created.
        BufferedImage measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D measureGraphics = measure.createGraphics();
        FontMetrics boldMetrics = measureGraphics.getFontMetrics(boldFont);
        FontMetrics plainMetrics = measureGraphics.getFontMetrics(plainFont);
        int textWidth = 0;
        for (int i = 0; i < lines.size(); i++) {
            // The first line is drawn bold, so it is measured with the bold metrics.
            FontMetrics metrics = i == 0 ? boldMetrics : plainMetrics;
            textWidth = Math.max(textWidth, metrics.stringWidth(lines.get(i)));
        }
        // One line height for all rows, the larger of the two fonts, keeps the rows evenly spaced.
        int lineHeight = Math.max(boldMetrics.getHeight(), plainMetrics.getHeight());
        int textHeight = lineHeight * lines.size();
        measureGraphics.dispose();

        boolean textBeside = codeType.isTwoDimensional();
        int width;
        int height;
        if (textBeside) {
            // Example with a 266-pixel code, a widest line of 200 and 3 lines of height 22: width
            // 266 + 10 + 200 + 10 = 486, height max(266, 66 + 20) = 266.
            width = code.getWidth() + PADDING + textWidth + PADDING;
            height = Math.max(code.getHeight(), textHeight + 2 * PADDING);
        } else {
            // Text goes below a bar code: the label is at least as wide as the code, and the text
            // block plus padding above and below adds to its height.
            width = Math.max(code.getWidth(), textWidth + 2 * PADDING);
            height = code.getHeight() + PADDING + textHeight + PADDING;
        }

        BufferedImage label = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = label.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(code, 0, 0, null);
        graphics.setColor(Color.BLACK);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Text starts one padding right of the code, or for bar codes one padding in from the left
        // and one padding below the code.
        int x = textBeside ? code.getWidth() + PADDING : PADDING;
        int y = textBeside ? PADDING : code.getHeight() + PADDING;
        for (int i = 0; i < lines.size(); i++) {
            graphics.setFont(i == 0 ? boldFont : plainFont);
            // y moves to the bottom of the line box first, and the baseline is raised by the
            // current font's descent so descenders stay inside the box.
            y += lineHeight;
            graphics.drawString(lines.get(i), x, y - graphics.getFontMetrics().getDescent());
        }
        graphics.dispose();
        return label;
    }

    /**
     * Nearest-neighbour interpolation copies pixels without blending, so code modules keep hard
     * black and white edges.
     */
    private static BufferedImage scale(BufferedImage source, int width, int height) {
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        graphics.drawImage(source, 0, 0, width, height, null);
        graphics.dispose();
        return scaled;
    }

    public CodeType getCodeType() {
        return codeType;
    }

    public void setCodeType(CodeType codeType) {
        // Null falls back to QR, so drawCode always has a type.
        this.codeType = codeType == null ? CodeType.QR : codeType;
    }

    public boolean isDrawStrings() {
        return drawStrings;
    }

    public boolean getDrawStrings() {
        return drawStrings;
    }

    public void setDrawStrings(boolean drawStrings) {
        this.drawStrings = drawStrings;
    }

    public List<String> getFormulasToCreateLines() {
        return formulasToCreateLines;
    }

    public void setFormulasToCreateLines(List<String> formulasToCreateLines) {
        // The list is stored as given; null turns formulas off.
        this.formulasToCreateLines = formulasToCreateLines;
    }

    public Integer getScaledWidth() {
        return scaledWidth;
    }

    public void setScaledWidth(Integer scaledWidth) {
        this.scaledWidth = scaledWidth;
    }

    public Integer getScaledHeight() {
        return scaledHeight;
    }

    public void setScaledHeight(Integer scaledHeight) {
        this.scaledHeight = scaledHeight;
    }
}
