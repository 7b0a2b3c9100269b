/*
 * Turns one resource installation into addresses of code images served by the application's
 * servlets, joining the static host, with a trailing slash cut, to a servlet path. The address is
 * either shown directly as an Image in a modal window or bound to a print button through a
 * BrowserWindowOpener, so that a click opens a small browser window. The variants that take a
 * CodeType append it to the path. invokeExternalWithImageResource also appends size parameters and
 * chooses among sticker, SVG and image servlets by print mode, side and code type.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.server.BrowserWindowOpener;
import com.vaadin.server.Extension;
import com.vaadin.server.ExternalResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Image;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.util.ConcurrentModificationException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.odg_assist.resource_type_process_ui.util.CodeType;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.v3.ApplicationOdgAssist;
import ru.selreria.odgassist.v3.servlets_and_controllers.ImageServlet;
import ru.selreria.odgassist.v3.servlets_and_controllers.ResourceInstallationCodeServlet;
import ru.selreria.odgassist.v3.servlets_and_controllers.resources_servlets.ResourceStickerServletOldMode;
import ru.selreria.odgassist.v3.servlets_and_controllers.resources_servlets.Sticker3x2Servlet;
import ru.selreria.odgassist.v3.servlets_and_controllers.resources_servlets.SvgImageServlet;

public class CodeGenerator {

    private ResourceInstallation resourceInstallation;
    /**
     * Overwritten by each invokeExternal call; holds the last address built there.
     */
    private String navigationState;
    private Logger log = LoggerFactory.getLogger(CodeGenerator.class);

    public CodeGenerator(ResourceInstallation resourceInstallation) {
        this.resourceInstallation = resourceInstallation;
    }

    /**
     * A null installation is refused with a notification and no window. Otherwise the code image
     * without a code type suffix is shown in a modal window added to the given UI.
     */
    public void invoke(UI ui) {
        if (resourceInstallation == null){
            Notification.show("Выберите установку ресурса");
            return;
        }
        Image image = getImage();

        Window window = new Window("Код", image);
        window.setModal(true);


        ui.addWindow(window);

    }

    public void invokeExternalWithImageResource(Boolean htmlPrint, Button print, CodeType codeType, int height, int width, int fontSize, boolean letfSide, int barWidth, InstallationCard.QrSize qrSize, Boolean withoutScale) {
        // Strips earlier extensions so that repeated calls leave only the opener added at the end.
        // A ConcurrentModificationException raised while removing during the loop is caught and
        // only logged.
        try {
            for (Extension ex: print.getExtensions()) {
                print.removeExtension(ex);
            }
        }catch (ConcurrentModificationException exception){
            log.info("no extensions to remove in print button");
        }
        String staticHost = cutStaticHost(ApplicationOdgAssist.getStaticHost());
        log.debug(staticHost);

        // Size suffix in the form {height|width}fontSize, so height 30, width 60 and fontSize 12
        // give "{30|60}12".
        String size = "" + "{" + height + "|" + width + "}" + fontSize;

        navigationState =  staticHost + ResourceInstallationCodeServlet.getPath(resourceInstallation) + codeType.toString()+size;

        log.debug(navigationState);

        String navigationStateV2 = "";

        // The same code address wrapped by ImageServlet, used for every non-BAR code when
        // htmlPrint is set.
        String svgPath = staticHost + ImageServlet.getPath(ResourceInstallationCodeServlet.getPath(resourceInstallation) + codeType.toString()+size);
        // Without htmlPrint the plain navigationState is used. For BAR on the left side, the
        // old-mode sticker servlet gets size plus "-" and barWidth, e.g. "{30|60}12-2" for
        // barWidth 2. For BAR on the right, Sticker3x2Servlet gets the same suffix when
        // withoutScale is true, otherwise SvgImageServlet gets size only. Other code types use
        // svgPath.
        if(htmlPrint){
            if(letfSide){
                if(codeType==CodeType.BAR){
                    navigationStateV2 = staticHost + ResourceStickerServletOldMode.getPath(resourceInstallation)+size + "-"+barWidth;
                }else {
                    navigationStateV2 = svgPath;
                }
            }else {
                if(codeType == CodeType.BAR){
                    if(withoutScale){
                        navigationStateV2 = staticHost + Sticker3x2Servlet.getPath(resourceInstallation) + size + "-"+barWidth;
                    }else {
                        navigationStateV2 = staticHost + SvgImageServlet.getPath(resourceInstallation) + size;
                    }
                }else {
                    navigationStateV2 = svgPath;
                }
            }
        }else{
            navigationStateV2 = navigationState;
        }

        BrowserWindowOpener opener = new BrowserWindowOpener(navigationStateV2);
        // The window features are fixed at 200 by 400 here. The height and width arguments only
        // enter the address through the size suffix.
        opener.setFeatures(String.format("height=%s,width=%s,resizable", 200, 400));
        opener.extend(print);
    }

    /**
     * Works like the method above but without size or print mode: the address is host,
     * installation path and code type, and the opened window takes the given height and width.
     */
    public void invokeExternal(Button print, CodeType codeType, int height, int width) {
        try {
            for (Extension ex: print.getExtensions()) {
                print.removeExtension(ex);
            }
        }catch (ConcurrentModificationException exception){
            log.info("no extensions to remove in print button");
        }
        String staticHost = cutStaticHost(ApplicationOdgAssist.getStaticHost());
        log.debug(staticHost);
        navigationState =  staticHost + ResourceInstallationCodeServlet.getPath(resourceInstallation) + codeType.toString();

        log.debug(navigationState);

        BrowserWindowOpener opener = new BrowserWindowOpener(navigationState);
        opener.setFeatures(String.format("height=%s,width=%s,resizable", height, width));
        opener.extend(print);
    }

    /**
     * Unlike the other two variants, this one does not remove earlier extensions, and it uses the
     * address without a code type.
     */
    public void invokeExternal(Button print) {
        String staticHost = cutStaticHost(ApplicationOdgAssist.getStaticHost());
        log.debug(staticHost);
        navigationState =  staticHost + ResourceInstallationCodeServlet.getPath(resourceInstallation);

        log.debug(navigationState);

        BrowserWindowOpener opener = new BrowserWindowOpener(navigationState);
        opener.setFeatures("height=200,width=400,resizable");
        opener.extend(print);
    }

    public static String cutStaticHost(String staticHost){
        if(staticHost!=null && !staticHost.isEmpty() && staticHost.charAt(staticHost.length()-1) == '/'){
            staticHost = staticHost.substring(0, staticHost.lastIndexOf("/"));
        }
        return staticHost;
    }

    /**
     * Builds the same address as invokeExternal with a code type, wrapped as an external Image
     * with id code_image.
     */
    public Image getImage(CodeType codeType) {
        String staticHost = cutStaticHost(ApplicationOdgAssist.getStaticHost());
        String navigationState = staticHost + ResourceInstallationCodeServlet.getPath(resourceInstallation) + codeType.toString();
        Image image = new Image();
        image.setSource(new ExternalResource(navigationState));
        image.setId("code_image");
        return image;
    }

    /**
     * Address without a code type suffix, as used by invoke.
     */
    @NotNull
    public Image getImage() {
        String staticHost = cutStaticHost(ApplicationOdgAssist.getStaticHost());
        String navigationState = staticHost + ResourceInstallationCodeServlet.getPath(resourceInstallation);
        Image image = new Image();
        image.setSource(new ExternalResource(navigationState));
        image.setId("code_image");
        return image;
    }

}
