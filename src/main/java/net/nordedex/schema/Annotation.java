package net.nordedex.schema;

import a.a.a.a.a.av;
import a.a.a.a.a.aw;
import a.a.a.a.a.az;
import a.a.a.a.a.bn;
import a.a.a.a.a.y;

import java.io.Serializable;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collects a label and documentation text from the annotation of an XSD node.
 */
public class Annotation implements Serializable
{
    private String label;
    private String documentation;
    private final boolean doNotRecurse;
    
    public Annotation(final av xsd) {
        this.doNotRecurse = false;
        // Starts empty so the += below never produces text beginning with "null".
        this.documentation = "";
        final aw anotation = xsd.e();
        if (anotation != null) {
            final y annotations = anotation.a();
            if (annotations != null) {
                final Iterator<?> items = annotations.b();
                while (items.hasNext()) {
                    final Object obj = items.next();
                    if (obj instanceof az) {
                        final NodeList list = ((az)obj).a();
                        for (int i = 0; i < list.getLength(); ++i) {
                            final Node item = list.item(i);
                            if (item instanceof org.w3c.dom.Element) {
                                final org.w3c.dom.Element element = (org.w3c.dom.Element)item;
                                // Under DOM, getAttribute returns "" rather than null when the
                                // attribute is absent. So each element node overwrites the label,
                                // the last one wins, and the result may be "". hasLabel treats a
                                // blank label as none.
                                final String value = element.getAttribute("default");
                                if (value != null) {
                                    this.label = value;
                                }
                            }
                        }
                    }
                    if (obj instanceof bn) {
                        NodeList list = ((bn)obj).a();
                        for (int i = 0; i < list.getLength(); ++i) {
                            Node item = list.item(i);
                            String value = item.getNodeValue();
                            if (value != null && value.length() > 0) {
                                // Non-empty text nodes are joined in order with no separator.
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
        return this.label != null && this.label.trim().length() > 0;
    }
}
