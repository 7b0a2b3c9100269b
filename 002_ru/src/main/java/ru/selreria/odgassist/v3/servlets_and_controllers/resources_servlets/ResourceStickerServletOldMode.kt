/*
 * Serves an HTML sticker page for one resource installation. doGet reads the installation id, and
 * optionally the size, font and bar-width settings, from the request path. It then loads the
 * installation and fills placeholder words in a bundled HTML template. The template gets the
 * code-generator script URL built from a configured domain, the escaped code text, and one
 * paragraph per label line, read after an XLabel conversion. The companion's getPath builds the
 * bare path that doGet parses, so that path always uses the default sizes.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers.resources_servlets

import java.util.stream.Collectors

import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kotlin.text.Charsets

import org.apache.poi.xwpf.usermodel.XWPFDocument

import ru.od.odg_assist.resource_type_process_ui.util.CodeType
import ru.od.odg_assist.resource_type_process_ui.util.LabelDataInterface
import ru.od.odg_assist.resource_type_process_ui.util.XLabel
import ru.selreria.odgassist.model.resource.ResourceInstallation
import ru.selreria.odgassist.service.DefaultService

@WebServlet(urlPatterns = ["/dynamic/resource_sticker/*"], name = "ResourceStickerServletOldMode", asyncSupported = true)
class ResourceStickerServletOldMode : HttpServlet() {

    /**
     * Placeholder words that String.replace swaps in the template; every occurrence is replaced,
     * so the same word anywhere else in the template would also be overwritten.
     */
    private val pathToCodeGenPlace = "pathToCodeGen"
    private val widthPlace = "widthPlace"
    private val heightPlace = "heightPlace"
    private val fontSizePlace = "fontSizePlace"
    private val codeValuePlace = "codeValuePlace"
    private val barWidthPlace = "barWidthPlace"
    private val textPartPlace = "textPartPlace"
    private val charset = Charsets.UTF_8

    override fun doGet(req: HttpServletRequest?, resp: HttpServletResponse?) {
        resp!!.contentType = "text/html"
        resp.characterEncoding = charset.toString()
        val pathInfo = req!!.pathInfo
        var resourceId: Long? = null
        // Path looks like /code<id>.{<height>|<width>}<fontSize>-<barWidth>
        if (pathInfo.contains("code")) {
            // The id is the text between "code" and the first "."; for "/code42.{50|80}12-900"
            // this gives "42". Without "code" in the path, resourceId stays null and is passed to
            // the service as null.
            val proc = pathInfo.substring(pathInfo.indexOf("code") + "code".length, pathInfo.indexOf("."))
                    .replace("/","")
            resourceId = proc.toLong()
        }

        val resourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(resourceId)
        var width = 6.0
        var height = 4.0
        // The default font size is 7.0, one more than the default width.
        var fontSize = width + 1
        val imageDensity = 10
        var barWidth = 1200

        // Trace for "/code42.{50|80}12-900": sizePart is "{50|80", because lastIndexOf("}") is
        // excluded. Height is 50/10 = 5.0, width is 80/10 = 8.0, fontSize is the "12" between "}"
        // and the first "-", giving 12.0, and barWidth is the "900" after the last "-".
        if (pathInfo.contains("|")){
            val sizePart = pathInfo.substring(pathInfo.indexOf("{"), pathInfo.lastIndexOf("}"))
            height = sizePart.substring(sizePart.indexOf("{") + 1, sizePart.indexOf("|")).toDouble().div(imageDensity)
            width = sizePart.substring(sizePart.indexOf("|") + 1).toDouble().div(imageDensity)
            fontSize = pathInfo.substring(pathInfo.lastIndexOf("}") + 1, pathInfo.indexOf("-")).toDouble()
            barWidth = pathInfo.substring(pathInfo.lastIndexOf("-") + 1).toInt()
        }

        // The template is read from the classpath again on every request.
        var page = String(javaClass.getResource("/stickerDraft.html")!!.readBytes(), charset)

        val pathToCodeGenScript = getPathToCodeGeneratorScript()
        page = page.replace(pathToCodeGenPlace, pathToCodeGenScript)
        page = page.replace(widthPlace, width.toString())
        page = page.replace(heightPlace, height.toString())
        page = page.replace(fontSizePlace, fontSize.toString())
        val codeValue = resourceInstallation.getCodeText();
        // The code text and every label line are HTML-escaped before they are inserted; the
        // numeric values and the script URL are not escaped.
        page = page.replace(codeValuePlace, escapeHtml(codeValue))
        page = page.replace(barWidthPlace, barWidth.toString())

        val textPart = generateImageText(resourceInstallation).toString()
        page = page.replace(textPartPlace, textPart)
        val out =  resp.getOutputStream()
        out.write(page.toByteArray(charset))
    }

    private fun getPathToCodeGeneratorScript() : String {
        val applicationContext = DefaultService.getApplicationContext()
        var hostAddress = applicationContext.environment.getProperty("ru.selreria.odgassist.v3.domain")
        // One trailing slash or backslash is removed so that the appended script path joins with
        // exactly one "/"; "host/" becomes "host/VAADIN/themes/mytheme/codegenVertical.js".
        if (hostAddress[hostAddress.length - 1] == '/' || hostAddress[hostAddress.length - 1] == '\\') {
            hostAddress = hostAddress.substring(0, hostAddress.length - 1)
        }
        hostAddress += "/VAADIN/themes/mytheme/codegenVertical.js"
        return hostAddress
    }

    private fun generateImageText(resourceInstallation: ResourceInstallation): StringBuilder {
        val xLabel = XLabel(resourceInstallation as LabelDataInterface, XWPFDocument())
        val resourceManagementService = DefaultService.getResourceManagementService()
        val resourceType = resourceInstallation.resourceType
        val props = resourceManagementService.findResourceTypePropertiesByDivGroup(resourceType.getDivGroup())
        val formulasToGenerateAdditionalLines: MutableList<String>
        // With a started creation process, every formula is kept. Otherwise "clear_all_lines" and
        // any formula containing "<{" are dropped. With no properties for the div group, the list
        // is empty.
        formulasToGenerateAdditionalLines = if (props != null && resourceInstallation.getStartedCreationProcessInstance() != null) {
            props.getFormulasToGenerateAdditionalLines()
        } else if (props != null) {
            props.getFormulasToGenerateAdditionalLines().stream()
                    .filter { f: String -> f != "clear_all_lines" }
                    .filter { f: String -> !f.contains("<{") }
                    .collect(Collectors.toList())
        } else {
            ArrayList()
        }
        xLabel.setFormulasToCreateLines(formulasToGenerateAdditionalLines)
        xLabel.setCodeType(CodeType.QR)
        xLabel.setDrawStrings(true)
        // convert runs before the installation's lines are read below; the Word document it is
        // given is not used further in this method.
        xLabel.convert()

        val stringsListToDraw: List<String> = resourceInstallation.getLines(false);
        val stringBuilder = StringBuilder()
        for ((index, element) in stringsListToDraw.withIndex()) {
            // Only the first line is wrapped in bold; each line becomes its own paragraph.
            if (index == 0) {
                stringBuilder.append("<p>").append("<b>").append(escapeHtml(element)).append("</b>").append("</p>\n")
            } else {
                stringBuilder.append("<p>").append(escapeHtml(element)).append("</p>\n")
            }
        }
        return stringBuilder;
    }

    private fun escapeHtml(text: String?): String {
        // Null is written as the text "null", not as an empty string.
        if (text == null) return "null"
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

    companion object{
        @JvmStatic
        fun getPath(resourceInstallation: ResourceInstallation): String? {
            // Gives for example "/dynamic/resource_sticker/code42."; the trailing dot is required,
            // because doGet ends the id at the first ".".
            return String.format("/dynamic/resource_sticker/code%d.", resourceInstallation.id)
        }
    }
}
