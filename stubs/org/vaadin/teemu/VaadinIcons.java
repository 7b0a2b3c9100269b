// Stand-in for the Vaadin Icons add-on (org.vaadin.teemu.VaadinIcons), which no registry serves.
// Each constant shows the closest glyph of the FontAwesome font that the Valo theme already loads.
package org.vaadin.teemu;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.FontIcon;

public enum VaadinIcons implements FontIcon {
    ADD_DOCK(FontAwesome.PLUS_SQUARE),
    AIRPLANE(FontAwesome.PLANE),
    ANCHOR(FontAwesome.ANCHOR),
    ARROW_DOWN(FontAwesome.ARROW_DOWN),
    ARROW_RIGHT(FontAwesome.ARROW_RIGHT),
    ARROW_UP(FontAwesome.ARROW_UP),
    AUTOMATION(FontAwesome.COGS),
    BACKWARDS(FontAwesome.BACKWARD),
    BARCODE(FontAwesome.BARCODE),
    BOOK(FontAwesome.BOOK),
    CALC(FontAwesome.CALCULATOR),
    CALENDAR_O(FontAwesome.CALENDAR_O),
    CHART(FontAwesome.BAR_CHART),
    CHART_LINE(FontAwesome.LINE_CHART),
    CHECK_CIRCLE(FontAwesome.CHECK_CIRCLE),
    CHECK_CIRCLE_O(FontAwesome.CHECK_CIRCLE_O),
    CHEVRON_DOWN(FontAwesome.CHEVRON_DOWN),
    CLOCK(FontAwesome.CLOCK_O),
    CLOSE(FontAwesome.CLOSE),
    CLOSE_CIRCLE_O(FontAwesome.TIMES_CIRCLE_O),
    CLOUD(FontAwesome.CLOUD),
    DASHBOARD(FontAwesome.DASHBOARD),
    DATE_INPUT(FontAwesome.CALENDAR),
    DOWNLOAD(FontAwesome.DOWNLOAD),
    EDIT(FontAwesome.EDIT),
    ENVELOPE(FontAwesome.ENVELOPE),
    EXCHANGE(FontAwesome.EXCHANGE),
    EXIT_O(FontAwesome.SIGN_OUT),
    FACTORY(FontAwesome.INDUSTRY),
    FILE(FontAwesome.FILE),
    FILE_PROCESS(FontAwesome.FILE_CODE_O),
    FILE_TEXT(FontAwesome.FILE_TEXT),
    FILE_TEXT_O(FontAwesome.FILE_TEXT_O),
    FLAG(FontAwesome.FLAG),
    FOLDER(FontAwesome.FOLDER),
    GROUP(FontAwesome.GROUP),
    HOME(FontAwesome.HOME),
    INSTITUTION(FontAwesome.INSTITUTION),
    LINE_H(FontAwesome.MINUS),
    LIST_SELECT(FontAwesome.LIST_UL),
    MAILBOX(FontAwesome.INBOX),
    MALE(FontAwesome.MALE),
    MAP_MARKER(FontAwesome.MAP_MARKER),
    MENU(FontAwesome.BARS),
    MINUS(FontAwesome.MINUS),
    MOVIE(FontAwesome.FILM),
    NOTEBOOK(FontAwesome.BOOK),
    OPEN_BOOK(FontAwesome.BOOK),
    PACKAGE(FontAwesome.CUBE),
    PAPERCLIP(FontAwesome.PAPERCLIP),
    PENCIL(FontAwesome.PENCIL),
    PICTURE(FontAwesome.PICTURE_O),
    PIE_CHART(FontAwesome.PIE_CHART),
    PLAY(FontAwesome.PLAY),
    PLUS(FontAwesome.PLUS),
    PRINT(FontAwesome.PRINT),
    RANDOM(FontAwesome.RANDOM),
    RECYCLE(FontAwesome.RECYCLE),
    REFRESH(FontAwesome.REFRESH),
    SEARCH(FontAwesome.SEARCH),
    SHARE(FontAwesome.SHARE),
    SPLIT(FontAwesome.CODE_FORK),
    START_COG(FontAwesome.COG),
    SWORD(FontAwesome.GAVEL),
    TABLE(FontAwesome.TABLE),
    TASKS(FontAwesome.TASKS),
    TOOLBOX(FontAwesome.BRIEFCASE),
    TRASH(FontAwesome.TRASH),
    UPLOAD(FontAwesome.UPLOAD),
    USER(FontAwesome.USER),
    USERS(FontAwesome.USERS),
    VIEWPORT(FontAwesome.ARROWS_ALT);

    private final FontAwesome glyph;

    VaadinIcons(FontAwesome glyph) {
        this.glyph = glyph;
    }

    @Override
    public String getFontFamily() {
        // These four methods hand back FontAwesome's font family, codepoint and HTML, so each icon
        // shows a FontAwesome glyph rather than one from the add-on's own icon font. Some
        // constants share a glyph here: BOOK, NOTEBOOK and OPEN_BOOK all show the same book, and
        // LINE_H and MINUS the same minus sign.
        return glyph.getFontFamily();
    }

    @Override
    public int getCodepoint() {
        return glyph.getCodepoint();
    }

    @Override
    public String getHtml() {
        return glyph.getHtml();
    }

    @Override
    public String getMIMEType() {
        return glyph.getMIMEType();
    }
}
