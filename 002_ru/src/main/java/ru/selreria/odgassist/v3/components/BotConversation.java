/*
 * Keeps a Telegram user id, taken from a FieldUser or given directly, and holds helpers for HTTP
 * GET calls to the Telegram Bot API. getChatId reads the getUpdates response as raw text and picks
 * out a chat id by username. The runnable built in setdMessage carries a helper that builds a
 * sendMessage request and logs each reply line at debug level.
 */
package ru.selreria.odgassist.v3.components;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.FieldUser;

public class BotConversation {
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(BotConversation.class);
    private final FieldUser fieldUser;
    private final String    telegramId;

    public BotConversation(FieldUser fieldUser) {
        this.fieldUser = fieldUser;
        this.telegramId = fieldUser.getTelegramId();
    }

    /**
     * With this constructor fieldUser stays null, so only the id is available.
     */
    public BotConversation(String telegramId) {
        this.telegramId = telegramId;
        fieldUser = null;
    }

    /**
     * Each call creates and starts a new thread and returns without waiting for it.
     */
    public void setdMessage(final String message) {
        Thread runner = new Thread(new Runnable() {
            @Override
            public void run() {
            }

            private void sendRequest(String telegramKey, String chatId, String message) throws IOException {
                // The bot key sits in the URL path and the message is URL-encoded as UTF-8, while
                // chatId is inserted as given.
                URL url = new URL("https://api.telegram.org/bot" + telegramKey + "/sendMessage?" +
                        "chat_id=" + chatId + "&" +
                        "text="+ URLEncoder.encode(message, StandardCharsets.UTF_8.name())
                );
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    logger.debug(line);
                }
                rd.close();
            }
        });
        runner.start();
    }

    private String getChatId(String telegramId, String telegramKey) throws IOException {
        URL url = new URL("https://api.telegram.org/bot" + telegramKey + "/getUpdates");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        BufferedReader rd = new BufferedReader(
                new InputStreamReader(conn.getInputStream()));
        StringBuilder resultJason = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            resultJason.append(line);
        }
        rd.close();

        String result = resultJason.toString();
        // Plain text search, not JSON parsing: the last occurrence of "username":"<telegramId> is
        // found, and the nearest "id": before it is read. The match is a prefix, so telegramId bob
        // also matches bobby.
        int lastIndex = result.lastIndexOf("\"username\":\"" + telegramId);
        // A username that never appears gives lastIndex -1, and substring then throws
        // StringIndexOutOfBoundsException.
        String sum = result.substring(0, lastIndex);
        String idKey = "\"id\":";
        int idstart = sum.lastIndexOf(idKey) + idKey.length();
        int stopId = sum.indexOf(",", idstart);
        // The id runs up to the next comma, e.g. "id":4411,"is_bot":false before the username
        // yields 4411.
        return sum.substring(idstart, stopId);
    }
}
