/*
 * Extracts a display label and documentation text from an XML Schema component's annotation. The
 * constructor walks every annotation item: app-info markup elements may set the label from their
 * "default" attribute, and documentation markup contributes the values of its nodes, appended in
 * order with no separator. The results are then read through plain getters, and the class is
 * Serializable.
 */
package net.nordedex.schema;

import org.apache.ws.commons.schema.XmlSchemaAnnotated;
import org.apache.ws.commons.schema.XmlSchemaAnnotation;
import org.apache.ws.commons.schema.XmlSchemaAppInfo;
import org.apache.ws.commons.schema.XmlSchemaDocumentation;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;

import java.io.Serializable;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Annotation implements Serializable
{
    /**
     * Stays null when no app-info element supplies a non-empty default, so getLabel can return
     * null; hasLabel accounts for that.
     */
    private String label;
    private String documentation;
    private final boolean doNotRecurse;
    
    public Annotation(final XmlSchemaAnnotated xsd) {
        // Nothing here sets it to true, so doNotRecurse() always returns false.
        this.doNotRecurse = false;
        // Starting from an empty string keeps the += below from producing "null" as a prefix.
        this.documentation = "";
        final XmlSchemaAnnotation anotation = xsd.getAnnotation();
        if (anotation != null) {
            final XmlSchemaObjectCollection annotations = anotation.getItems();
            if (annotations != null) {
                final Iterator<?> items = annotations.getIterator();
                while (items.hasNext()) {
                    final Object annotationItem = items.next();
                    if (annotationItem instanceof XmlSchemaAppInfo) {
                        final NodeList list = ((XmlSchemaAppInfo)annotationItem).getMarkup();
                        for (int i = 0; i < list.getLength(); ++i) {
                            final Node item = list.item(i);
                            if (item instanceof org.w3c.dom.Element) {
                                final org.w3c.dom.Element element = (org.w3c.dom.Element)item;
                                // Under DOM, getAttribute returns "" rather than null when the
                                // attribute is absent, so only a non-empty value sets the label
                                // and the last one wins.
                                final String value = element.getAttribute("default");
                                if (value != null && value.length() > 0) {
                                    this.label = value;
                                }
                            }
                        }
                    }
                    if (annotationItem instanceof XmlSchemaDocumentation) {
                        NodeList list = ((XmlSchemaDocumentation)annotationItem).getMarkup();
                        for (int i = 0; i < list.getLength(); ++i) {
                            Node item = list.item(i);
                            // Text nodes return their text here while DOM gives null for element
                            // nodes, so only direct text under the documentation is collected;
                            // markup consisting of the text "Hello" yields "Hello".
                            String value = item.getNodeValue();
                            if (value != null && value.length() > 0) {
                                this.documentation += item.getNodeValue();
                            }
                        }
                    }
                }
            }
        }
    }
    
    public boolean doNotRecurse() {
        return this.doNotRecurse;
    }
    
    public String getLabel() {
        return this.label;
    }
    
    public String getDocumentation() {
        return this.documentation;
    }
    
    public boolean hasLabel() {
        // A whitespace-only label counts as absent here even though getLabel still returns it.
        return this.label != null && this.label.trim().length() > 0;
    }
}
