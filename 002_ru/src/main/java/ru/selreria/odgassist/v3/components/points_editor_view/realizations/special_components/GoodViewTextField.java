/*
 * A TextField that, when disabled inside an ordered layout, hides itself and puts in its place an
 * HTML Label with its caption and its value in bold black. The label is made once and reused, and
 * enabling shows the field and hides the label. While a label exists, every value change refreshes
 * the label text. Without an ordered-layout parent the field is just disabled.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations.special_components;

import com.vaadin.data.Property;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

public class GoodViewTextField extends TextField {

    /**
     * Null until the field is first disabled inside an ordered layout, and created there by
     * setEnabledState.
     */
    private Label label;

    public GoodViewTextField() {
    }

    public GoodViewTextField(String caption) {
        super(caption);
    }

    public GoodViewTextField(Property dataSource) {
        super(dataSource);
    }

    public GoodViewTextField(String caption, Property dataSource) {
        super(caption, dataSource);
    }

    public GoodViewTextField(String caption, String value) {
        super(caption, value);
    }

    @Override
    public void setValue(String newValue) throws ReadOnlyException {
        boolean enabled = !isReadOnly();
        super.setValue(newValue);
        if(label != null){
            setValueToInternalLabel();
        }
    }

    @Override
    protected void fireValueChange(boolean repaintIsNotNeeded) {
        // This also runs for changes typed by the user, so the label follows them as well as
        // setValue.
        super.fireValueChange(repaintIsNotNeeded);
        if(label != null){
            setValueToInternalLabel();
        }
    }

    /**
     * Requires label to be set, and both callers check for it. A null or empty value is shown as a
     * placeholder text.
     */
    public void setValueToInternalLabel(){
        String text;
        if(getValue()!=null && !getValue().isEmpty()){
            text = getValue();
        }else{
            text = "Значение не было указано";
        }
        StringBuilder sb = new StringBuilder((int)(text.length()*1.2));
        boolean breakable=false;
        // Once the index passes a positive multiple of 100, a break is added after the next space.
        // Example: in 250 characters with spaces at 100 and 210, breaks follow both spaces.
        for (int i=0;i<text.length();i++){
            sb.append(escapeHtml(text.charAt(i)));
            if(i>0 && i%100==0){
                breakable = true;
            }
            if(text.charAt(i)==' ' && breakable){
                sb.append("<br/>");
                breakable=false;
            }
        }
        label.setValue(String.format("<font color=\"black\"><b>%s</b></font>", sb.toString()));
    }

    // Текст выводится в HTML-метку, поэтому спецсимволы экранируются
    private static String escapeHtml(char c) {
        switch (c) {
            case '<': return "&lt;";
            case '>': return "&gt;";
            case '&': return "&amp;";
            case '"': return "&quot;";
            case '\'': return "&#39;";
            default: return String.valueOf(c);
        }
    }

    @Override
    public void attach() {
        super.attach();
        // The swap needs an ordered-layout parent, which may not exist at the first setEnabled
        // call, so it is applied again on attach. A visible label marks the field as disabled, so
        // it stays disabled.
        setEnabledState(isEnabled() && (label == null || !label.isVisible()));
    }

    @Override
    public void setEnabled(boolean enabled) {
        setEnabledState(enabled);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
    }

    public void setEnabledState(boolean enabled) {
        if(getParent() != null && getParent() instanceof AbstractOrderedLayout){
            AbstractOrderedLayout parent = (AbstractOrderedLayout) getParent();
            if(!enabled){
                // Inserting at the field's own index lets the label take the field's place in the
                // layout.
                int index = parent.getComponentIndex(this);
                this.setVisible(false);
                if(label == null){
                    label = new Label();
                    label.setContentMode(ContentMode.HTML);
                    parent.addComponent(label, index);
                }else{
                    label.setVisible(true);
                }
                label.setCaption(this.getCaption());
                setValueToInternalLabel();
                // Copying the width keeps the layout from shifting when the field is swapped for
                // the label.
                label.setWidth(this.getWidth(), this.getWidthUnits());
            }else{
                this.setVisible(true);
                super.setEnabled(true);
                if(label != null){
                    label.setVisible(false);
                }
            }
        }else{
            super.setEnabled(enabled);
        }
    }
}
