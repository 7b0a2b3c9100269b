// Stand-in for the JSClipboard add-on (com.vaadin.jsclipboard), which no registry serves:
// a click on the bound button copies the bound field's text in the browser through
// JavaScript.getCurrent().execute(...), and the browser reports back success or failure.
package com.vaadin.jsclipboard;

import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.JavaScript;

import elemental.json.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class JSClipboard implements Serializable {

    public interface SuccessListener extends Serializable {
        void onSuccess();
    }

    public interface ErrorListener extends Serializable {
        void onError();
    }

    private static final AtomicLong COUNTER = new AtomicLong();

    private final String callbackName = "jsclipboardResult" + COUNTER.incrementAndGet();
    private final List<SuccessListener> successListeners = new ArrayList<>();
    private final List<ErrorListener> errorListeners = new ArrayList<>();

    /** From now on a click on the button copies the field's current text to the clipboard. */
    public void apply(Button button, AbstractTextField field) {
        button.addClickListener(event -> copy(field.getValue()));
    }

    public void addSuccessListener(SuccessListener listener) {
        successListeners.add(listener);
    }

    public void addErrorListener(ErrorListener listener) {
        errorListeners.add(listener);
    }

    private void copy(String text) {
        JavaScript javaScript = JavaScript.getCurrent();
        // The copy starts only after the click has reached the server, unlike the add-on, which
        // copies in the browser on the click itself.
        javaScript.addFunction(callbackName, arguments -> {
            javaScript.removeFunction(callbackName);
            if (arguments.length() > 0 && arguments.getBoolean(0)) {
                new ArrayList<>(successListeners).forEach(SuccessListener::onSuccess);
            } else {
                new ArrayList<>(errorListeners).forEach(ErrorListener::onError);
            }
        });
        String value = Json.create(text == null ? "" : text).toJson();
        javaScript.execute("(function(){var t=" + value + ";var done=function(ok){" + callbackName + "(ok);};"
                + "var fallback=function(){try{var a=document.createElement('textarea');a.value=t;"
                + "a.style.position='fixed';a.style.opacity='0';document.body.appendChild(a);a.select();"
                + "var ok=document.execCommand('copy');document.body.removeChild(a);done(!!ok);}catch(e){done(false);}};"
                + "if(navigator.clipboard&&navigator.clipboard.writeText){navigator.clipboard.writeText(t)"
                + ".then(function(){done(true);},fallback);}else{fallback();}})();");
    }
}
