/*
 * Renders an HTML sticker page for one resource installation. doGet reads the installation id and
 * an optional size and font from the request path. It loads an HTML template from the classpath
 * and swaps its placeholder tokens for the code-generator script URL, the sizes, the escaped code
 * text and the label lines. The label lines come from generateImageText, which runs an XLabel
 * conversion with formulas from the resource type's properties and then reads the installation's
 * lines.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers.resources_servlets

import java.util.stream.Collectors

import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import org.apache.poi.xwpf.usermodel.XWPFDocument

import ru.od.odg_assist.resource_type_process_ui.util.CodeType
import ru.od.odg_assist.resource_type_process_ui.util.LabelDataInterface
import ru.od.odg_assist.resource_type_process_ui.util.XLabel
import ru.selreria.odgassist.model.resource.ResourceInstallation
import ru.selreria.odgassist.service.DefaultService

@WebServlet(urlPatterns = ["/dynamic/Sticker9x6And6x4Servlet/*"], name = "Sticker9x6And6x4Servlet", asyncSupported = true)
class Sticker9x6And6x4Servlet : HttpServlet() {

    companion object {
        @JvmStatic
        fun getPath(resourceInstallation: ResourceInstallation): String? {
            // Builds a path that doGet can parse. For id 42 it gives
            // "/dynamic/Sticker9x6And6x4Servlet/code42.", and the trailing dot marks where doGet
            // stops reading the id.
            return "/dynamic/Sticker9x6And6x4Servlet/code%d.".format(resourceInstallation.id)
        }
    }

    /**
     * These tokens are replaced as plain text wherever they occur, so the template must contain
     * these exact strings.
     */
    private val pathToCodeGenPlace = "pathToCodeGen"
    private val widthPlace = "widthPlace"
    private val heightPlace = "heightPlace"
    private val fontSizePlace = "fontSizePlace"
    private val codeValuePlace = "codeValuePlace"
    private val textPartPlace = "textPartPlace"
    private val charset = Charsets.UTF_8

    override fun doGet(req: HttpServletRequest?, resp: HttpServletResponse?) {
        resp!!.contentType = "text/html"
        resp.characterEncoding = this.charset.toString()
        val pathInfo = req!!.pathInfo

        // The id is the text between "code" and the first '.', with slashes removed, so "/code42."
        // gives 42. A path without "code" passes a null id to the service, and non-digit text
        // throws NumberFormatException.
        val resourceId = if (pathInfo.contains("code")) {
            val proc = pathInfo.substring(pathInfo.indexOf("code") + "code".length,
                    pathInfo.indexOf(".")).replace("/", "")
            proc.toLong()
        } else {
            null
        }

        val resourceInstallation = DefaultService.getResourceManagementService()
                .getResourceInstallation(resourceId)

        // These defaults apply when the path has no '|' size part: width 6.0, height 4.0 and font
        // size 7.0.
        var width = 6.0
        var height = 4.0
        var fontSize = width + 1

        // Sizes in the path are divided by this value, so "{90|60}12-" gives height 9.0, width 6.0
        // and font size 12.0.
        val imageDensity = 10

        // Optional size part of the path: {height|width}fontSize-
        if (pathInfo.contains("|")) {
            // The substring stops before the last '}', so the width value runs to the end of
            // sizePart.
            val sizePart = pathInfo.substring(pathInfo.indexOf("{"), pathInfo.lastIndexOf("}"))

            height = sizePart.substring(
                    sizePart.indexOf("{") + 1,
                    sizePart.indexOf("|")
            ).toDouble() / imageDensity

            width = sizePart.substring(
                    sizePart.indexOf("|") + 1
            ).toDouble() / imageDensity
            // The font size is read from between the last '}' and the first '-', so the path must
            // contain a '-' after the braces.
            fontSize = pathInfo.substring(
                    pathInfo.lastIndexOf("}") + 1,
                    pathInfo.indexOf("-")
            ).toDouble()
        }

        var page = String(javaClass.getResource("/stickers/sticker9x6-6x4.html")!!.readBytes(),
                charset = this.charset)

        val pathToCodeGenScript = getPathToCodeGeneratorScript()

        page = page.replace(pathToCodeGenPlace, pathToCodeGenScript)

        page = page.replace(widthPlace, width.toString())
        page = page.replace(heightPlace, height.toString())
        page = page.replace(fontSizePlace, fontSize.toString())

        page = page.replace(codeValuePlace, escapeHtml(resourceInstallation.codeText))

        val textPart = generateImageText(resourceInstallation).toString()

        page = page.replace(textPartPlace, textPart)

        // The bytes are encoded in the same charset that was declared on the response.
        resp.outputStream.write(page.toByteArray(charset = this.charset))
    }

    private fun getPathToCodeGeneratorScript(): String {
        val environment = DefaultService.getApplicationContext().environment
        var hostAddress = environment.getProperty("ru.selreria.odgassist.v3.domain")
        // Removes a single trailing '/' or '\' so the joined URL has one separator. For example,
        // "host/" gives "host/VAADIN/themes/mytheme/codegen.js".
        if (hostAddress[hostAddress.length - 1] == '/' || hostAddress[hostAddress.length - 1] == '\\') {
            hostAddress = hostAddress.substring(0, hostAddress.length - 1)
        }
        return "$hostAddress/VAADIN/themes/mytheme/codegen.js"
    }

    private fun generateImageText(resourceInstallation: ResourceInstallation): StringBuilder {
        // The cast throws ClassCastException unless the installation implements
        // LabelDataInterface.
        val xLabel = XLabel(resourceInstallation as LabelDataInterface, XWPFDocument())

        val formulasToGenerateAdditionalLines = run {
            val resourceManagementService = DefaultService.getResourceManagementService()
            val resourceType = resourceInstallation.resourceType

            val props = resourceManagementService
                    .findResourceTypePropertiesByDivGroup(resourceType
                            .divGroup)

            // With no properties the formula list is empty, and with a started creation process
            // every formula is kept. Otherwise the "clear_all_lines" entry and any formula
            // containing "<{" are dropped.
            when {
                props == null -> ArrayList()
                resourceInstallation.startedCreationProcessInstance != null -> {
                    props.formulasToGenerateAdditionalLines
                }
                else -> {
                    props.formulasToGenerateAdditionalLines
                            .stream()
                            .filter { file -> file != "clear_all_lines" }
                            .filter { file -> !file.contains("<{") }
                            .collect(Collectors.toList())
                }
            }
        }

        xLabel.formulasToCreateLines = formulasToGenerateAdditionalLines

        xLabel.codeType = CodeType.QR
        xLabel.isDrawStrings = true

        xLabel.run { convert() }

        val lines = resourceInstallation.getLines(false)
        val stringBuilder = StringBuilder()
        for (str in lines) {
            // indexOf returns the first equal element, so a later line equal to the first one is
            // also shown in bold.
            if (lines.indexOf(str) == 0)
                stringBuilder.append("<p>").append("<b>").append(escapeHtml(str.toString())).append("</b>").append("</p>\n")
            else
                stringBuilder.append("<p>").append(escapeHtml(str.toString())).append("</p>\n")
        }

        return stringBuilder
    }

    /**
     * Escapes the five HTML-significant characters, so "a<b" becomes "a&lt;b". All other
     * characters are copied unchanged.
     */
    private fun escapeHtml(text: String): String {
        val sb = StringBuilder(text.length)
        for (c in text) {
            when (c) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&#39;")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }
}
