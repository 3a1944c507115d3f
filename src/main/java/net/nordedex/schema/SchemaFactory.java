/*
 * Builds a Schema tree from a profile XSD. create chooses the source stream, and read parses it
 * into a namespace-aware DOM, hands that to an XmlSchemaCollection and turns each top-level
 * element into a root through build. build recurses through complex-type sequences and sets each
 * Element's flags from its path, its occurrence limits, its type facets and its appinfo markup.
 * ElementType objects are cached in the Schema by type local name, so all elements of one named
 * type share a single instance. createType, maxLength and maskingValue each read facets or
 * annotations from the library's object model.
 */
package net.nordedex.schema;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ws.commons.schema.ValidationEventHandler;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAnnotation;
import org.apache.ws.commons.schema.XmlSchemaAppInfo;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxLengthFacet;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaTotalDigitsFacet;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads the profile XSD into a new Schema: each top-level element is a root, each sequence member
 * a child, a member with maxOccurs above 1 the repeating item of an array. A schema downloaded to
 * getDownloadedSchemaFile is preferred over the one in assets/schema.xsd.
 */
public class SchemaFactory
{
    private static final String TAG = SchemaFactory.class.getName();
    /**
     * Compared with a type's local name only, never its namespace, both for the element's own type
     * and for the base type of a restriction.
     */
    private static final List<String> NUMBER_TYPES = Arrays.asList("integer", "int", "long", "decimal", "positiveInteger", "nonNegativeInteger");

    /**
     * create tests whether this file exists before it reads it.
     */
    public static File getDownloadedSchemaFile(final Context context) {
        return new File(context.getFilesDir(), "schema.xsd");
    }

    /**
     * With no version required, any readable downloaded schema wins over the bundled one.
     */
    public static Schema create(final Context context) {
        return create(context, null);
    }

    /**
     * With a version, the downloaded schema is used only if it has that version. A downloaded
     * file that cannot be read falls back to the bundled schema.
     */
    public static Schema create(final Context context, final String schemaVersion) {
        final File downloaded = getDownloadedSchemaFile(context);
        if (downloaded.exists()) {
            try {
                final Schema schema = read(new FileInputStream(downloaded));
                // With a version required, a readable downloaded schema whose version differs is
                // dropped, and control falls through to the bundled asset; read has already closed
                // the file stream.
                if (schemaVersion == null || schemaVersion.equals(schema.getVersion())) {
                    return schema;
                }
            } catch (Exception e) {
                // A parse or I/O failure on the downloaded file is logged and loading goes on with
                // the asset, so a damaged download does not stop schema loading.
                Log.e(TAG, "Downloaded schema unreadable", e);
            }
        }
        try {
            return read(context.getAssets().open("schema.xsd"));
        } catch (Exception e) {
            // Failure here has no further fallback; it is rethrown unchecked so that callers of
            // create need no throws clause.
            throw new IllegalStateException("Bundled schema unreadable", e);
        }
    }

    /**
     * The version comes from the schema element's version attribute, which XmlSchema does not
     * read.
     */
    private static Schema read(final InputStream in) throws Exception {
        // The finally block closes the stream whether parsing succeeds or throws, which is why
        // create never closes the streams it opens.
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps the namespace URIs on element and type names, which
            // getTypeByQName in build needs to resolve the referenced types.
            factory.setNamespaceAware(true);
            final Document document = factory.newDocumentBuilder().parse(in);
            final XmlSchemaCollection collection = new XmlSchemaCollection();
            // The collection is kept and passed into build, because each element's type is looked
            // up in it by QName.
            final XmlSchema xsd = collection.read(document, new ValidationEventHandler());
            final Schema schema = new Schema();
            // When the root has no version attribute, setVersion is not called.
            if (document.getDocumentElement().hasAttribute("version")) {
                schema.setVersion(document.getDocumentElement().getAttribute("version"));
            }
            // Only top-level XmlSchemaElement items become roots; named type definitions and other
            // top-level items are skipped here and reached only through the elements that use
            // them.
            final Iterator<?> items = xsd.getItems().getIterator();
            while (items.hasNext()) {
                final Object item = items.next();
                if (item instanceof XmlSchemaElement) {
                    schema.rootElements.add(build(collection, schema, (XmlSchemaElement) item, null));
                }
            }
            return schema;
        } finally {
            in.close();
        }
    }

    /**
     * Recursive: parent is null for a root and the enclosing Element otherwise, and the children
     * are added to the returned element before it goes back to the caller.
     */
    private static Element build(final XmlSchemaCollection collection, final Schema schema, final XmlSchemaElement xsd, final Element parent) {
        final QName typeName = xsd.getSchemaTypeName();
        final XmlSchemaType xsdType = collection.getTypeByQName(typeName);
        final Element e = new Element(xsd.getName(), typeName.getLocalPart(), new Annotation(xsd), parent);
        final String path = e.getPathKey();

        // The first element that uses a type creates its ElementType; later ones reuse it, so two
        // elements of type DateType share one object.
        ElementType type = schema.getElementType(typeName.getLocalPart());
        if (type == null) {
            type = createType(typeName.getLocalPart(), xsdType);
            schema.addElementType(typeName.getLocalPart(), type);
        }
        // A member that may repeat marks its parent as the array and itself as the repeating item,
        // with arrayDepth equal to its path's dot-separated segment count, for example 3 for path
        // A.B.C. A single member inherits its parent's depth, and a single root keeps the default.
        if (xsd.getMaxOccurs() > 1) {
            parent.arrayElement = true;
            e.arrayDepth = path.split("\\.").length;
        } else if (parent != null) {
            e.arrayDepth = parent.arrayDepth;
        }
        e.nonRecursiveType = type.type == ElementType.Type.DATE || type.type == ElementType.Type.MONTHYEAR;
        // Each flag holds for the named section itself and for every field below it; see within.
        e.address = within(path, FillrSchemaConst.ADDRESSES);
        e.email = within(path, FillrSchemaConst.EMAILARRAYNAMEPATH);
        e.password = within(path, FillrSchemaConst.PASSWORDS);
        e.creditcard = within(path, FillrSchemaConst.CREDITCARDS);
        // Credit card and password fields stay out of the fill history.
        e.storeInHistory = !e.password && !e.creditcard;
        // A field counts as required, and is shown as incomplete, when minOccurs is 1 or more.
        e.showIncompleteField = xsd.getMinOccurs() > 0;
        e.maxLength = maxLength(xsdType);
        e.maskingValue = maskingValue(xsd);

        // Only a complex type whose particle is a sequence gives children. A simple type or
        // another particle kind leaves the element a leaf, and members that are not elements are
        // skipped. Children are built in schema order with e as their parent.
        if (xsdType instanceof XmlSchemaComplexType && ((XmlSchemaComplexType) xsdType).getParticle() instanceof XmlSchemaSequence) {
            final Iterator<?> members = ((XmlSchemaSequence) ((XmlSchemaComplexType) xsdType).getParticle()).getItems().getIterator();
            while (members.hasNext()) {
                final Object member = members.next();
                if (member instanceof XmlSchemaElement) {
                    e.getChildElements().add(build(collection, schema, (XmlSchemaElement) member, e));
                }
            }
        }
        return e;
    }

    /**
     * Matches whole path segments: with prefix A.B, both A.B and A.B.C match but A.BC does not.
     */
    private static boolean within(final String path, final String prefix) {
        return path.equals(prefix) || path.startsWith(prefix + ".");
    }

    /**
     * DateType, MonthYearType and EmailType are known by name; enumerations are lists,
     * integer-based types numbers, the rest text.
     */
    private static ElementType createType(final String name, final XmlSchemaType xsdType) {
        // Name checks come first, so DateType is DATE even if it has enumerations. Facets are read
        // only for a simple-type restriction, and enumerations beat a numeric base. For example, a
        // restriction of xs:int gives NUMBER, but the same restriction with values M and F gives
        // LIST with items [M, F].
        final List<String> listItems = new ArrayList<String>();
        ElementType.Type type = ElementType.Type.TEXT;
        final XmlSchemaSimpleTypeRestriction restriction = restriction(xsdType);
        if ("DateType".equals(name)) {
            type = ElementType.Type.DATE;
        } else if ("MonthYearType".equals(name)) {
            type = ElementType.Type.MONTHYEAR;
        } else if ("EmailType".equals(name)) {
            type = ElementType.Type.EMAIL;
        } else if (NUMBER_TYPES.contains(name)) {
            type = ElementType.Type.NUMBER;
        } else if (restriction != null) {
            final Iterator<?> facets = restriction.getFacets().getIterator();
            while (facets.hasNext()) {
                final Object facet = facets.next();
                if (facet instanceof XmlSchemaEnumerationFacet) {
                    listItems.add(String.valueOf(((XmlSchemaEnumerationFacet) facet).getValue()));
                }
            }
            if (!listItems.isEmpty()) {
                type = ElementType.Type.LIST;
            } else if (NUMBER_TYPES.contains(restriction.getBaseTypeName().getLocalPart())) {
                type = ElementType.Type.NUMBER;
            }
        }
        return new ElementType(type, listItems.toArray(new String[listItems.size()]));
    }

    /**
     * From a maxLength or totalDigits facet; -1 when there is none.
     */
    private static int maxLength(final XmlSchemaType xsdType) {
        // The first maxLength or totalDigits facet in facet order decides the result. A complex or
        // non-restricted type gives -1, and a facet value that is not an integer makes parseInt
        // throw.
        final XmlSchemaSimpleTypeRestriction restriction = restriction(xsdType);
        if (restriction != null) {
            final Iterator<?> facets = restriction.getFacets().getIterator();
            while (facets.hasNext()) {
                final Object facet = facets.next();
                if (facet instanceof XmlSchemaMaxLengthFacet) {
                    return Integer.parseInt(String.valueOf(((XmlSchemaMaxLengthFacet) facet).getValue()));
                }
                if (facet instanceof XmlSchemaTotalDigitsFacet) {
                    return Integer.parseInt(String.valueOf(((XmlSchemaTotalDigitsFacet) facet).getValue()));
                }
            }
        }
        return -1;
    }

    private static XmlSchemaSimpleTypeRestriction restriction(final XmlSchemaType xsdType) {
        // Gives null for a null or complex type and for a simple type defined by list or union
        // rather than restriction.
        if (xsdType instanceof XmlSchemaSimpleType && ((XmlSchemaSimpleType) xsdType).getContent() instanceof XmlSchemaSimpleTypeRestriction) {
            return (XmlSchemaSimpleTypeRestriction) ((XmlSchemaSimpleType) xsdType).getContent();
        }
        return null;
    }

    /**
     * The "mask" attribute beside the label in the appinfo markup: 0 masks the whole value, -n
     * leaves the last n characters visible. -99 (none) when absent.
     */
    private static int maskingValue(final XmlSchemaElement xsd) {
        // Appinfo items are scanned in order and the first DOM element carrying a mask attribute
        // decides; text and other non-element nodes are skipped. A mask value that is not an
        // integer makes parseInt throw.
        final XmlSchemaAnnotation annotation = xsd.getAnnotation();
        if (annotation != null) {
            final Iterator<?> items = annotation.getItems().getIterator();
            while (items.hasNext()) {
                final Object item = items.next();
                if (item instanceof XmlSchemaAppInfo) {
                    final NodeList markup = ((XmlSchemaAppInfo) item).getMarkup();
                    for (int i = 0; i < markup.getLength(); i++) {
                        if (markup.item(i) instanceof org.w3c.dom.Element && ((org.w3c.dom.Element) markup.item(i)).hasAttribute("mask")) {
                            return Integer.parseInt(((org.w3c.dom.Element) markup.item(i)).getAttribute("mask"));
                        }
                    }
                }
            }
        }
        return -99;
    }
}
