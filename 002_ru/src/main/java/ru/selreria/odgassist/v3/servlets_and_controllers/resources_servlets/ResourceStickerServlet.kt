/*
 * Renders an HTML preview of a sticker for one resource installation. The request path ends in
 * "<stickerId>|<installationId>", the same form that getPath builds. doGet loads the sticker
 * settings and the installation, falling back to a default sticker or a draft installation. It
 * picks one of three classpath HTML templates and swaps placeholder tokens for sticker values. It
 * then fills the text block from stored sticker line settings or from XLabel-generated lines, and
 * uses fixed placeholder text if anything fails while building that block.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers.resources_servlets

import java.util.stream.Collectors

import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.dao.InvalidDataAccessApiUsageException

import ru.od.odg_assist.resource_type_process_ui.util.CodeType
import ru.od.odg_assist.resource_type_process_ui.util.XLabel
import ru.selreria.odgassist.model.resource.ResourceInstallation
import ru.selreria.odgassist.model.sticker.ResourceSticker
import ru.selreria.odgassist.model.sticker.StickerLine
import ru.selreria.odgassist.model.sticker.StickerLinesSettings
import ru.selreria.odgassist.model.sticker.StickerSize
import ru.selreria.odgassist.model.sticker.TextSource
import ru.selreria.odgassist.service.DefaultService
import ru.selreria.odgassist.v3.ApplicationOdgAssist
import ru.selreria.odgassist.v3.view.resource_view.CodeGenerator
import ru.selreria.odgassist.v3.view.sticker.ResourceStickerEdit
import ru.selreria.odgassist.v3.view.sticker.sticker_line.controller.StickerSettingsController

@WebServlet(urlPatterns = ["/dynamic/resource_sticker_servlet/*"], name = "ResourceStickerServlet",
        asyncSupported = true)
class ResourceStickerServlet : HttpServlet() {
    
    /**
     * Template tokens, replaced with String.replace, which is case-sensitive, so "widthPlace" does
     * not match inside "barWidthPlace" and "heightPlace" does not match inside "barHeightPlace".
     */
    private val pathToCodeGenPlace = "pathToCodeGen"
    private val widthPlace = "widthPlace"
    private val heightPlace = "heightPlace"
    private val fontSizePlace = "fontSizePlace"
    private val codeValuePlace = "codeValuePlace"
    private val barWidthPlace = "barWidthPlace"
    private val textPartPlace = "textPartPlace"
    private val borderPlace = "borderPlace"
    private val barHeightPlace = "barHeightPlace"
    /**
     * The same charset decodes the templates, is declared as the response encoding and encodes the
     * written bytes, so all three stay consistent.
     */
    private val charset = Charsets.UTF_8
    
    
    override fun doGet(req: HttpServletRequest?, resp: HttpServletResponse?) {
        resp!!.contentType = "text/html"
        resp.characterEncoding = charset.toString()
        val pathInfo = req!!.pathInfo
        val resourceSticker = getResourceSticker(pathInfo)
        val resourceInstallation = getResourceInstallation(pathInfo)
        // codeByLeftSide is checked first, so a size C sticker with that flag still gets the
        // left-side template.
        var page = if (resourceSticker.codeByLeftSide) {
            javaClass.getResource("/resource_sticker/stickerDraftLeft.html")!!.readBytes().toString(charset)
        } else if (resourceSticker.stickerSize == StickerSize.C) {
            javaClass.getResource("/resource_sticker/stickerDraftSimple.html")!!.readBytes().toString(charset)
        } else {
            javaClass.getResource("/resource_sticker/stickerDraftTop.html")!!.readBytes().toString(charset)
        }
        
        page = page.replace(pathToCodeGenPlace, getPathToCodeGeneratorScript())
        page = page.replace(widthPlace, resourceSticker.stickerSize.width.toString())
        page = page.replace(heightPlace, resourceSticker.stickerSize.height.toString())
        page = page.replace(fontSizePlace, resourceSticker.fontSize.toString())
        page = page.replace(codeValuePlace, resourceInstallation.codeText.toString())
        page = page.replace(barWidthPlace, resourceSticker.barWidth.toString())
        // With showBorder off, the token is replaced by an empty string so no CSS remains in the
        // template.
        if (resourceSticker.showBorder)
            page = page.replace(borderPlace, "border: 1px solid black;")
        else
            page = page.replace(borderPlace, "")
        page = page.replace(barHeightPlace, resourceSticker.barHeight.toString())
        
        
        // Any exception inside this block, including the deliberate one thrown for draft
        // installation id -1, yields the placeholder paragraphs instead of real text.
        val textPart = try {
            if (resourceInstallation.id == -1L)
                throw InvalidDataAccessApiUsageException("")
            if (resourceSticker.textSource == TextSource.PROCESS) {
                createTextByProcess(resourceSticker, resourceInstallation).toString()
            } else if (resourceSticker.textSource == TextSource.RESOURCE_INSTALLATION) {
                // Lookup order is: settings for the exact resource type, then settings for its div
                // group, then generated process text; only the first match of each query is used.
                val stickerLinesSettings = DefaultService
                        .getResourceStickerService()
                        .findAllByResourceType(resourceInstallation.resourceType).stream()
                        .findFirst().orElse(null)
                
                if (stickerLinesSettings != null) {
                    createTextByResourceInstallation(stickerLinesSettings, resourceInstallation, resourceSticker)
                } else {
                    val stickerLinesSettingsByDivGroup = DefaultService
                            .getResourceStickerService()
                            .findAllByDivGroup(resourceInstallation.resourceType.divGroup).stream()
                            .findFirst().orElse(null)
                    if (stickerLinesSettingsByDivGroup != null) {
                        createTextByResourceInstallation(stickerLinesSettingsByDivGroup, resourceInstallation, resourceSticker)
                    } else {
                        createTextByProcess(resourceSticker, resourceInstallation).toString()
                    }
                }
            } else {
                createTextByProcess(resourceSticker, resourceInstallation).toString()
            }
        } catch (ex: Exception) {
            // Logged at error level, but the page is still written with the fixed placeholder
            // text.
            logger.error("Ошибка в получении данных из установки ресурса при обновлении этикетки это нормально")
            """
            <p> Это шаблон этикетки</p>
            <p> здесь будет отображен</p>
            <p> настроенный текст </p>
            """
        }
        page = page.replace(textPartPlace, textPart)
        resp.outputStream.write(page.toByteArray(charset))
    }
    
    /**
     * updateLines is called on the settings with the installation before rendering, so the
     * rendered lines are the settings as left by that call.
     */
    private fun createTextByResourceInstallation(stickerLinesSettings: StickerLinesSettings,
                                                 resourceInstallation: ResourceInstallation,
                                                 resourceSticker: ResourceSticker): String {
        val controller = StickerSettingsController()
        controller.updateLines(stickerLinesSettings, resourceInstallation)
        return createTextPartByStickerLinesSettings(stickerLinesSettings, resourceSticker).toString()
    }
    
    
    /**
     * Lines are emitted in ascending orderInSettings, skipping hidden ones; orders 2, 0, 1 render
     * as 0, 1, 2.
     */
    fun createTextPartByStickerLinesSettings(stickerLinesSettings: StickerLinesSettings,
                                             resourceSticker: ResourceSticker): StringBuilder {
        val textPart = StringBuilder()
        stickerLinesSettings.lines.stream()
                .sorted { a, b -> a.orderInSettings - b.orderInSettings }
                .collect(Collectors.toList())
                .forEach { stickerLine ->
                    if (stickerLine.hidden)
                        return@forEach
                    textPart.append(processStickerLine(stickerLine, resourceSticker))
                }
        return textPart
    }
    
    /**
     * Text is escaped before the bold tags are stripped, so only the wrapper tags can match; a
     * line "a<b>" becomes "a&lt;b&gt;" and is untouched by the replace.
     */
    fun processStickerLine(stickerLine: StickerLine, resourceSticker: ResourceSticker): String {
        val sizeReplacement = " sizeReplacement"
        var result = """<p $sizeReplacement><b>${escapeHtml(stickerLine.toString())}</b></p>"""
        if (stickerLine.bold.not())
            result = result.replace("<b>", "").replace("</b>", "")
        val fontSize = stickerLine.fontSize
        // A null line size falls back to the sticker font size; a size of 0.0 gets no style
        // substitution.
        if (fontSize == null) {
            result = result.replace(sizeReplacement, """style="font-size:${resourceSticker.fontSize}"""")
        } else {
            if (fontSize != 0.0) {
                result = result.replace(sizeReplacement, """style="font-size:$fontSize"""")
            }
        }
        return result
    }
    
    /**
     * Generates lines through XLabel with a new empty XWPFDocument, then renders the
     * installation's lines as paragraphs with the first one bold.
     */
    fun createTextByProcess(resourceSticker: ResourceSticker, resourceInstallation: ResourceInstallation): StringBuilder {
        val textPart = StringBuilder()
        val xLabel = XLabel(resourceInstallation, XWPFDocument())
        val resourceType = DefaultService.getResourceManagementService()
                .findResourceTypePropertiesByDivGroup(resourceInstallation.resourceType.divGroup)
        // Formulas are set only for a saved installation. With a started creation process, every
        // formula is passed. Without one, "clear_all_lines" and formulas containing "<{" are
        // dropped. With no resource type properties, an empty list is passed.
        if (resourceInstallation.id != -1L) {
            xLabel.setFormulasToCreateLines(if (resourceType != null && resourceInstallation.startedCreationProcessInstance != null) {
                resourceType.formulasToGenerateAdditionalLines
            } else if (resourceType != null) {
                resourceType.formulasToGenerateAdditionalLines.stream()
                        .filter { a -> a != "clear_all_lines" }
                        .filter { a -> !a.contains("<{") }
                        .collect(Collectors.toList())
            } else {
                mutableListOf()
            })
        }
        xLabel.codeType = CodeType.QR
        xLabel.isDrawStrings = true
        xLabel.convert()
        // Lines are read only after convert has run on the label.
        val lines = resourceInstallation.getLines(false)
        lines.forEach { line ->
                    if (lines.indexOf(line) == 0) {
                        textPart.append("<p>").append("<b>").append(escapeHtml(line.toString())).append("</b>").append("</p>\n")
                        return@forEach
                    }
                    textPart.append("<p>").append(escapeHtml(line.toString())).append("</p>\n")
                }
        return textPart
    }
    
    /**
     * Replaces the five HTML-special characters one character at a time, so "a<b" becomes "a&lt;b"
     * and existing entities are escaped again.
     */
    private fun escapeHtml(text: String): String {
        val escaped = StringBuilder(text.length)
        for (c in text) {
            when (c) {
                '&' -> escaped.append("&amp;")
                '<' -> escaped.append("&lt;")
                '>' -> escaped.append("&gt;")
                '"' -> escaped.append("&quot;")
                '\'' -> escaped.append("&#39;")
                else -> escaped.append(c)
            }
        }
        return escaped.toString()
    }
    
    // The path ends with "<stickerId>|<resourceInstallationId>"
    fun getResourceSticker(pathInfo: String): ResourceSticker {
        return try {
            // The id is read between the last "/" and the first "|"; for "/12|34" it is 12. A
            // missing "|", a non-numeric id or a failing lookup all return a default
            // ResourceSticker.
            val stickerId = pathInfo.substring(pathInfo.lastIndexOf("/") + 1, pathInfo.indexOf("|")).toLong()
            DefaultService.getResourceStickerService().findOneById(stickerId)
        } catch (ex: Exception) {
            ResourceSticker()
        }
    }
    
    fun getResourceInstallation(pathInfo: String): ResourceInstallation {
        // The id is read after the last "|", so "/12|34" gives 34. This is not wrapped in try, so
        // a malformed id makes doGet throw. An id of -1 yields a draft installation.
        val resourceInstallationId = pathInfo.substring(pathInfo.lastIndexOf("|") + 1).toLong()
        return if (resourceInstallationId != -1L) {
            DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallationId)
        } else {
            ResourceStickerEdit.createDraftInstallation()
        }
    }
    
    private fun getPathToCodeGeneratorScript(): String {
        var hostAddress = DefaultService.getApplicationContext()
                .environment.getProperty("ru.selreria.odgassist.v3.domain")
        // Only one trailing "/" or "\" is removed; "host/" becomes
        // "host/VAADIN/themes/mytheme/codegen.js".
        if (hostAddress[hostAddress.length - 1] == '/' || hostAddress[hostAddress.length - 1] == '\\')
            hostAddress = hostAddress.substring(0, hostAddress.length - 1)
        return "$hostAddress/VAADIN/themes/mytheme/codegen.js"
    }
    
    companion object {
        val logger: Logger = LoggerFactory.getLogger(ResourceStickerServlet::class.java)
        
        @JvmStatic
        fun getPath(resourceSticker: ResourceSticker, resourceInstallation: ResourceInstallation): String {
            // Produces the "<stickerId>|<installationId>" suffix that getResourceSticker and
            // getResourceInstallation parse, so the three must change together.
            return "${CodeGenerator.cutStaticHost(ApplicationOdgAssist.getStaticHost())}/dynamic/resource_sticker_servlet/" +
                    "${resourceSticker.id}|${resourceInstallation.id}"
        }
    }
}
