/*
 * Sends a user's support request to a helpdesk HTTP API, with the endpoint, credentials and server
 * domain read from the application environment. The constructor fixes the sender, subject and
 * message. notifySupport posts a JSON case and only logs the outcome. notifySupportV2 posts a
 * multipart form that can carry one file attachment. If that request fails or is not answered with
 * 201, notifySupportV2 hands the message to the application's notification service instead.
 */
package ru.selreria.odgassist.v3.support

import java.io.File
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Base64

import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.entity.mime.MultipartEntityBuilder
import org.apache.http.impl.client.HttpClientBuilder
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import ru.selreria.odgassist.model.master_user.MasterUser
import ru.selreria.odgassist.service.DefaultService
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.RtfPointResultEditor

/**
 * The sender's email and toString() value fill the case's email and full-name fields. The subject
 * and message are cleaned before sending.
 */
class SupportNotifier(var fromUser: MasterUser,
                      var subject: String,
                      var message: String) {
    val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * These values are read from the Spring environment once, when the notifier is constructed, so
     * later property changes do not reach an existing instance.
     */
    var apiEmail: String = DefaultService.getApplicationContext().getEnvironment().getProperty("ru.selreria.odgassist.v3.omnidesk.api.email")
    var apiKey: String = DefaultService.getApplicationContext().getEnvironment().getProperty("ru.selreria.odgassist.v3.omnidesk.api.key")
    var apiUri: String = DefaultService.getApplicationContext().getEnvironment().getProperty("ru.selreria.odgassist.v3.omnidesk.api.uri")
    var domain: String = DefaultService.getApplicationContext().getEnvironment().getProperty("ru.selreria.odgassist.v3.domain")
    /**
     * Set this to a file path before calling notifySupportV2 to attach that file. Only
     * notifySupportV2 reads it.
     */
    var pathToFile = ""

    fun notifySupport() {
        val client = HttpClientBuilder.create().build()

        try {
            val httpPost = HttpPost(apiUri)

            // Subject and content are passed through RtfPointResultEditor.cleanTextContent before
            // being spliced into the JSON literal below.
            val escapedSubject = RtfPointResultEditor.cleanTextContent(subject)
            val escapedHTMLContent = RtfPointResultEditor.cleanTextContent(
                    StringBuilder()
                            .append(message).append("<br>")
                            .append(domain)
                            .toString()
            )
            // The JSON body is built by string concatenation, so its fields are exactly the
            // cleaned strings inserted between the quotes.
            val params = StringEntity("{ \"case\" : {" +
                    "\"user_email\" : \"" + fromUser.email + "\"," +
                    "\"user_full_name\" : \"" + fromUser + "\"," +
                    "\"subject\" : \"" + escapedSubject + "\"," +
                    "\"content\" : \"" + escapedHTMLContent + "\"," +
                    "\"language_id\" : 1" +
                    "}" +
                    "}",
                    Charset.forName("UTF-8"))

            httpPost.addHeader("content-type", "application/json")
            httpPost.entity = params

            // Basic auth token is Base64 of "email:key". For example, "a:b" encodes to "YTpi".
            val base64UserAndPassword = Base64.getEncoder()
                    .encodeToString("$apiEmail:$apiKey".toByteArray())

            httpPost.setHeader("Authorization", "Basic " + base64UserAndPassword)

            // Whatever the response status, it is only logged. Only a thrown exception reaches the
            // error branch.
            val result = client.execute(httpPost)

            logger.info("Отправка запроса в тех. поддержку от ${fromUser} ${fromUser.email} ответ от сервера $result")
        } catch (ex: Exception) {
            logger.error("Ошибка при отправке запроса в тех. поддержку от ${fromUser} ${fromUser.email}", ex)
        }
    }

    fun notifySupportV2() {
        // Unlike notifySupport, this variant sends form fields with the bracketed case[...] names
        // instead of a JSON document.
        var client = HttpClientBuilder.create().build()
        var httpPost = HttpPost(apiUri)
        // Built outside the try so the fallback in the catch block can still send the uncleaned
        // message plus domain.
        val escapedHTMLContent = StringBuilder("")
                .append(message).append("<br>")
                .append("С сервера $domain")
        try {
            val escapedSubject = RtfPointResultEditor.cleanTextContent(subject)
            val escapedContent = RtfPointResultEditor.cleanTextContent(escapedHTMLContent.toString())
            val builder = MultipartEntityBuilder.create()
            builder.setCharset(StandardCharsets.UTF_8)
            builder.addTextBody(
                    "case[content]", escapedContent,
                    ContentType.create("text/plain", Charset.forName("utf-8")))
                    .addTextBody(
                            "case[subject]", escapedSubject,
                            ContentType.create("text/plain", Charset.forName("utf-8")))
                    .addTextBody("case[user_email]", fromUser.email)
                    .addTextBody("case[user_full_name]", fromUser.toString())
                    .addTextBody("case[language_id]", "1")
            val currentFile = File(pathToFile)
            // The attachment is added only when pathToFile names an existing regular file.
            // Otherwise the case is sent without it.
            if (currentFile.exists() && currentFile.isFile) {
                val fileName = currentFile.name
                // The file extension becomes the MIME subtype, so "report.pdf" is sent as
                // application/pdf under the name "report.pdf".
                val fileExt = currentFile.extension
                builder.addBinaryBody(
                        "case[attachments][0]",
                        currentFile,
                        ContentType.create("application/$fileExt"),
                        fileName
                )
            }
            val reqEntity = builder.build()
            httpPost.entity = reqEntity
            val base64UserAndPassword = Base64.getEncoder()
                    .encodeToString("$apiEmail:$apiKey".toByteArray())

            httpPost.setHeader("Authorization", "Basic " + base64UserAndPassword);
            logger.info("Requesting : " + httpPost.requestLine)
            val response = client.execute(httpPost)
            logger.info("responseBody : " + response)
            val statusLine = response.statusLine

            // Only status 201 counts as success. Any other code throws, which routes control into
            // the fallback below.
            if (statusLine.statusCode != 201) {
                logger.info("Bad response sending simple message avoid omnidesk api")
                throw Exception()
            }
        } catch (e: Exception) {
            // This branch handles any failure, including the non-201 case, network errors and
            // configuration errors, by logging and then notifying through the internal service.
            val partOfErrorMessage = "Ошибка отправки сообщения в техническую поддержку от пользователя"
            logger.error("$partOfErrorMessage $fromUser")
            // Fall back to the internal notification channel when the helpdesk API fails
            DefaultService.getNotificationService()
                    .notifySupport("Запрос в поддержку (не сработало через omnidesk)", escapedHTMLContent.toString())
        }
    }
}
