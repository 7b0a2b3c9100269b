package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.openesignforms.ckeditor.CKEditorConfig;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;

public class RtfPointResultEditor extends AbstractPointResultEditor {

    //Resources for multiple language use.
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    // Logger
    private static final Logger logger = LoggerFactory.getLogger(RtfPointResultEditor.class);
    //The visual interface
    private RtfPointvVisualRepresentation rtfPointVisualRepresentation;
    private static final String ASCIIControlCharacters = "[\\p{Cntrl}&&[^\r\n\t]]";

    /**
     * This point is rtf point and not transient point.
     *
     * @return
     */
    @Override
    public boolean isTransient() {
        return false;
    }

    /**
     * Constructs result editor for rtf point.
     * @param point
     * @param divisionTask
     * @param dataSourceExecutorInterface
     */
    public RtfPointResultEditor(Point point, DivisionTask divisionTask,
                                DataSourceExecutorInterface dataSourceExecutorInterface) {
        super(point, divisionTask, dataSourceExecutorInterface, LayoutOrientation.VERTICAL);
    }

    /**
     * Creates the relevant visual representation.
     * @param point
     * @param desktopSweepPointV2
     * @return
     */
    @Override
    protected PointValueVisualRepresentation createPointValueVisualRepresentation(Point point, DesktopSweepPointV2 desktopSweepPointV2) {
        rtfPointVisualRepresentation = new RtfPointvVisualRepresentation(point, desktopSweepPointV2);
        return rtfPointVisualRepresentation;
    }

    /**
     * Writes the current value to its file and saves the point result.
     */
    @Override
    public void save() {
        rtfPointVisualRepresentation.writeValueInFile();
        super.save();
    }

    /**
     * Does nothing.
     */
    @Override
    public void prexecute() {

    }

    /**
     * The visualization of the point.
     */
    public class RtfPointvVisualRepresentation extends VerticalLayout implements PointValueVisualRepresentation {
        //The current point result
        private DesktopSweepPointV2 result;
        //The appropriate Point
        private final Point point;
        //The Vaadin RichText component
        private final RichTextArea richTextArea;
        //The label needs to inform the user about pasting non-ASCII symbols.
        private Label nonAsciiCharacterWarningLabel = new Label("", ContentMode.HTML);
        //The message when there is not non-ASCII symbol detected.
        private String noSpecialCharacters = "<p style=\"color: #00FF00;\">С содержимым все в порядке</p>";
        //The message when detected symbols were cleaned out.
        private String specialCharacters = "<p style=\"color: #FF0000;\">Есть специальные символы, " +
                "возпользуйтесь редактором</p>";
        //The value read from the file on attach, compared with the current value on detach.
        private String oldResult = "";
        //The state of the element.
        private boolean enab = true;


        /**
         * Constructs an element.
         * @param point
         * @param desktopSweepPointV2
         */
        public RtfPointvVisualRepresentation(Point point, DesktopSweepPointV2 desktopSweepPointV2) {
            this.point = point;
            result = desktopSweepPointV2;

            //----------------------CKEDITOR_CONFIGURATOR---------------------------------------
            CKEditorConfig config = new CKEditorConfig();
            config.useCompactTags();
            config.disableElementsPath();
            config.setResizeDir(CKEditorConfig.RESIZE_DIR.HORIZONTAL);
            config.disableSpellChecker();
            config.setWidth("100%");
            richTextArea = new RichTextArea();
            richTextArea.setId("CKEditorTextField");
            richTextArea.setCaption(point.getName() + (point.getOptionalToFill() ? "" : "*"));
            richTextArea.addValueChangeListener(
                    (Property.ValueChangeListener & Serializable) event -> writeValueInFile()
            );
            if (!point.getOptionalToFill()) {
                richTextArea.setRequired(true);
            }
            richTextArea.setWidth("100%");
            /**full screen button*/
            Button fullScreeen = new Button("Во весь экран");

            richTextArea.setHeight("300px");
            richTextArea.setVisible(true);

            /** Remove all and add all components*/
            if (getComponentCount() != 0) {
                this.removeAllComponents();
            }
            this.addComponentAsFirst(richTextArea);
            /** Button opening a plain text editor for text copied from Word,
             * followed by the label reporting non-ASCII symbol detection
             * */
            String inositriCopyText = I18nSupport.i18n_str("если.вы.копируете.текст.из.word");
            Button additionalEditor = new Button(inositriCopyText);
            additionalEditor.setWidth("100%");
            addComponent(additionalEditor);

            this.setSpacing(true);
            addComponent(nonAsciiCharacterWarningLabel);
            setVisible(true);
            /** on click listener*/
            additionalEditor.addClickListener((Button.ClickListener & Serializable)clickEvent -> {
                    final Window window = new Window(
                            "Копирование текста из Word"
                    );
                    window.center();
                    window.setModal(true);
                    window.setHeight(60.0f, Sizeable.Unit.PERCENTAGE);
                    window.setWidth(60.0f, Sizeable.Unit.PERCENTAGE);
                    final Panel content = new Panel();
                    content.setSizeFull();
                    final com.vaadin.ui.VerticalLayout contentVerticalLayout = new com.vaadin.ui.VerticalLayout();
                    contentVerticalLayout.setSpacing(true);
                    contentVerticalLayout.setSizeFull();
                    contentVerticalLayout.setMargin(true);
                    content.setContent(contentVerticalLayout);
                    final TextArea textArea = new TextArea();
                    textArea.setId("wordCopyTextArea");
                    textArea.setValue(richTextArea.getValue().replace("<br>", "\n"));
                    textArea.setSizeFull();
                    contentVerticalLayout.addComponent(textArea);

                    Button sendTextToMainEditorButton = new Button(
                            "Отправить текст в основное окно"
                    );
                    sendTextToMainEditorButton.setWidth("100%");
                    contentVerticalLayout.addComponent(sendTextToMainEditorButton);
                    contentVerticalLayout.setExpandRatio(textArea, 1.0f);
                    sendTextToMainEditorButton.addClickListener((Button.ClickListener & Serializable)clickEvent1 ->{
                            ConfirmWindow confirmWindow = new ConfirmWindow(
                                    "Вы уверены? Текст будет изменен.",
                                    (Button.ClickListener & Serializable) (e) -> {
                                        String newValue = textArea.getValue().replace("\n", "<br>");
                                            if (stringContainsNonASCIICharacters(newValue)) {
                                                newValue = cleanTextContent(newValue);
                                            }
                                            richTextArea.setValue(newValue);
                                            window.close();
                                    }
                            );
                            getUI().addWindow(confirmWindow);

                    });
                    window.setContent(content);
                    getUI().addWindow(window);

            });
                 /** Opens the editor in a full screen modal window and puts it back on close */
                 fullScreeen.addClickListener((Button.ClickListener & Serializable)clickEvent -> {
                 removeComponent(richTextArea);
                 Window window = new Window(point.getName(), richTextArea);
                 window.setSizeFull();
                 getUI().addWindow(window);
                 window.setModal(true);

                 window.addCloseListener((Window.CloseListener & Serializable)closeEvent -> {
                 addComponentAsFirst(richTextArea);
                 richTextArea.setWidth("100%");
                 });
                 richTextArea.setSizeFull();
                 });
        }

        /**
         * Just attach action.
         */
        @Override
        public void attach() {
            super.attach();
            attachAction();
        }

        /**
         * The data source inserting
         */
        public void attachAction() {
            if (result != null) {
                try {
                    if (result.getSpreadSheetPath() != null) {
                        oldResult = readFile(result.getSpreadSheetPath());
                        if (oldResult == null) {
                            oldResult = "";
                        }
                        Files.copy(Paths.get(result.getSpreadSheetPath()),
                                Paths.get(result.getSpreadSheetPath() + ".tmp"),
                                StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        oldResult = "";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    oldResult = "";
                }
                setResult(result);
            }
            if (!enab) {
                Panel c = showValue(oldResult);
                this.addComponent(c);
            }
        }

        /**
         * Write the value inside the data source, cleaning out control characters first.
         */
        private void writeValueInFile() {
            String value = richTextArea.getValue();
            if (stringContainsNonASCIICharacters(value)) {
                nonAsciiCharacterWarningLabel.setValue(specialCharacters);
                value = cleanTextContent(value);
            } else {
                nonAsciiCharacterWarningLabel.setValue(noSpecialCharacters);
            }
            writeValueInFile(value);
        }

        /**
         * Writes a value inside data source.
         * @param value
         */
        private void writeValueInFile(String value) {
            if (result != null && result.getSpreadSheetPath() != null) {
                try (OutputStreamWriter fileOutputStream = new OutputStreamWriter(new FileOutputStream(result.getSpreadSheetPath()), StandardCharsets.UTF_8)) {
                    fileOutputStream.write(value);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * On detach stores and saves the value if it was changed.
         */
        @Override
        public void detach() {
            if (enab && result != null) {
                String value = richTextArea.getValue();
                if (!oldResult.equals(value)) {
                    result.setMaker(getMasterUser().getAccessedUser());
                    editAfterPromt("");
                    writeValueInFile(value);
                    logger.debug("VALUE ON DETACH OF RTF IS {} ", value);
                    DefaultService.getResultManagementService().traceSpreadSheetHistory(value, 0, 0, result, getMasterUser());
                    save();
                }
            }
            super.detach();
        }

        /**
         * Enables or disables the editor during point activation.
         * @param enabled
         */
        @Override
        public void setEnabled(boolean enabled) {
            enab = enabled;
            if (isAttached() && !enabled) {
                this.addComponent(showValue(richTextArea.getValue()));
            }
        }

        /**
         * Returns appropriate point.
         * @return
         */
        @Override
        public Point getPoint() {
            return point;
        }

        /**
         * Returns appropriate point result.
         * @return
         */
        @Override
        public DesktopSweepPointV2 getResult() {
            return result;
        }

        /**
         * Returns the value read on attach.
         * @return
         */
        public String getOldResult() {
            return oldResult;
        }

        /**
         * Sets the result; when disabled shows a read-only value instead of the editor.
         * @param desktopSweepPointV2
         */
        @Override
        public void setResult(DesktopSweepPointV2 desktopSweepPointV2) {
            if (!enab) {
                String newStringValue = null;
                if (result != null) {
                    String spreadSheetPath = "/srv/assist/" + new Date().getTime() + ".html";
                    newStringValue = readFile(spreadSheetPath);
                    logger.debug("add content line");
                    logger.debug(newStringValue);
                }
                Panel c = showValue(newStringValue);
                this.addComponent(c);
            } else {
                updateTextArea(desktopSweepPointV2);
            }
        }

        /**
         * Loads the result file into the editor, creating a file path if the result has none.
         * @param desktopSweepPointV2
         */
        private void updateTextArea(DesktopSweepPointV2 desktopSweepPointV2) {
            result = desktopSweepPointV2;
            if (result != null) {
                String spreadSheetPath = "/srv/assist/" + new Date().getTime() + "-" + UUID.randomUUID() + ".html";
                if (result.getSpreadSheetPath() == null) {
                    result.setSpreadSheetPath(spreadSheetPath);
                    valueChanged(desktopSweepPointV2);
                    save();
                } else {
                    spreadSheetPath = result.getSpreadSheetPath();
                    valueChanged(desktopSweepPointV2);
                }
                String newFieldValue = readFile(spreadSheetPath);
                if (newFieldValue != null) {
                    richTextArea.setValue(newFieldValue);
                }
            }
        }

        private Panel showValue(String newStringValue) {
            removeAllComponents();
            Label title = new Label(point.getName());
            title.setStyleName("h2");
            Label content = new Label();
            content.setContentMode(Label.CONTENT_XHTML);

            VerticalLayout components = new VerticalLayout(title, content);
            components.setSpacing(true);
            components.setMargin(true);
            components.setWidth("100%");
            Panel c = new Panel(components);
            c.setSizeUndefined();
            c.setWidth("100%");
            if (newStringValue != null) {
                content.setValue(safeHtml(newStringValue));
            }
            return c;
        }
    }

    private String readFile(String file) {
        if (file == null) return "";
        if (!new File(file).exists()) {
            return "";
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String str;
            StringBuilder contentLabelString = new StringBuilder();
            while ((str = in.readLine()) != null) {
                contentLabelString.append(str);
            }
            in.close();
            return contentLabelString.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Text copied from Word or Notepad can contain non printable control characters; removes them.
     *
     * @param text Initial value (parameter)
     * @return Correct value that have no any inclusions
     */
    public static String cleanTextContent(String text) {
        text = text.replaceAll(ASCIIControlCharacters, "");
        return text.trim();
    }

    /**
     * The stored text without scripts, keeping the formatting the editor writes (fonts, styles, alignment).
     *
     * @param html Stored value
     * @return Value that is safe to show as HTML
     */
    public static String safeHtml(String html) {
        return Jsoup.clean(html, Whitelist.relaxed().addTags("font").addAttributes(":all", "style", "align", "color", "face", "size"));
    }

    /**
     * This method used to detect, that initial text have some invisible symbols
     *
     * @param s Initial value
     * @return <code>true</code> if there are control symbols or <code>false</code> if not
     */
    public static boolean stringContainsNonASCIICharacters(String s) {
        /**Calc and check*/
        Pattern asciiControl = Pattern.compile(ASCIIControlCharacters);
        Matcher asciiControlMatcher = asciiControl.matcher(s);

        return asciiControlMatcher.find();
    }

    /**
     * Sets editor enabled or disabled depending on points activity
     * @param enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        rtfPointVisualRepresentation.setEnabled(enabled);
    }

    public RtfPointvVisualRepresentation getRtfPointVisualRepresentation() {
        return rtfPointVisualRepresentation;
    }
}
