// Part of the API server stand-in: maps web form fields onto profile schema namespaces.
package com.quatalor.apistub;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the profile XSD into candidate namespaces (leaf elements, and date elements as a whole),
 * each with the words of its own name and label and the words of its ancestors; a form field goes
 * to the candidate whose words best match the words of the field's name, label and autocomplete
 * hint. Namespaces carry no array index.
 */
class FieldMapper {

    private static final String XS = "http://www.w3.org/2001/XMLSchema";

    /** Schema words that a form's word (or HTML autocomplete hint word) stands for. */
    private static final Map<String, String[]> SYNONYMS = new HashMap<String, String[]>();
    static {
        String[][] entries = {
                {"given", "first"}, {"fname", "first"}, {"forename", "first"},
                {"family", "last"}, {"lname", "last"}, {"surname", "last"},
                {"bday", "birth"}, {"birthday", "birth"}, {"dob", "birth"},
                {"zip", "postal"}, {"postcode", "postal"}, {"postal", "postcode"},
                {"city", "suburb"}, {"town", "suburb"},
                {"state", "administrative"}, {"province", "administrative"}, {"region", "administrative"},
                {"cc", "credit"}, {"card", "credit"},
                {"exp", "expiry"}, {"expiration", "expiry"}, {"expires", "expiry"},
                {"mail", "email"},
                {"line", "street", "name"}, {"street", "name"},
        };
        for (String[] entry : entries) {
            SYNONYMS.put(entry[0], Arrays.copyOfRange(entry, 1, entry.length));
        }
    }

    private static final Set<String> STOP_WORDS = new LinkedHashSet<String>(Arrays.asList(
            "the", "your", "of", "and", "or", "please", "enter", "input", "field", "form", "here", "on", "in"));

    private static final class Candidate {
        final String path;
        final Set<String> own;
        final Set<String> parent;
        final Set<String> ancestors;

        Candidate(String path, Set<String> own, Set<String> parent, Set<String> ancestors) {
            this.path = path;
            this.own = own;
            this.parent = parent;
            this.ancestors = ancestors;
        }
    }

    private final List<Candidate> mCandidates = new ArrayList<Candidate>();
    private final Map<String, Element> mTypes = new HashMap<String, Element>();

    private FieldMapper() {
    }

    static FieldMapper read(File xsd) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element schema = factory.newDocumentBuilder().parse(xsd).getDocumentElement();
        FieldMapper mapper = new FieldMapper();
        for (Element child : children(schema)) {
            if ("complexType".equals(child.getLocalName())) {
                mapper.mTypes.put(child.getAttribute("name"), child);
            }
        }
        for (Element root : children(schema)) {
            if ("element".equals(root.getLocalName())) {
                mapper.walk(root, null, new LinkedHashSet<String>(), new LinkedHashSet<String>());
            }
        }
        return mapper;
    }

    /**
     * The namespace of the best match, or null when no candidate shares a word of its own or of its
     * parent with the field. Own words count twice, parent and other ancestor words once, own words
     * the field lacks take off half; the first in schema order wins a tie.
     */
    String map(String name, String label, String autocomplete) {
        Set<String> words = new LinkedHashSet<String>();
        words.addAll(words(name));
        words.addAll(words(label));
        words.addAll(words(autocomplete));
        for (String word : new ArrayList<String>(words)) {
            if (SYNONYMS.containsKey(word)) {
                for (String synonym : SYNONYMS.get(word)) {
                    words.add(synonym);
                }
            }
        }
        Candidate best = null;
        double bestScore = 0;
        for (Candidate c : mCandidates) {
            int own = 0;
            for (String word : c.own) {
                if (words.contains(word)) {
                    own++;
                }
            }
            int parent = 0;
            for (String word : c.parent) {
                if (words.contains(word) && !c.own.contains(word)) {
                    parent++;
                }
            }
            if (own + parent == 0) {
                continue;
            }
            int ancestors = 0;
            for (String word : c.ancestors) {
                if (words.contains(word) && !c.own.contains(word) && !c.parent.contains(word)) {
                    ancestors++;
                }
            }
            double score = 2 * own + parent + ancestors - 0.5 * (c.own.size() - own);
            if (score > bestScore) {
                best = c;
                bestScore = score;
            }
        }
        return best != null ? best.path : null;
    }

    private void walk(Element decl, String parent, Set<String> parentWords, Set<String> ancestors) {
        String name = decl.getAttribute("name");
        String path = (parent != null ? parent + "." : "") + name;

        Set<String> own = new LinkedHashSet<String>(words(name));
        own.addAll(words(label(decl)));
        String typeName = local(decl.getAttribute("type"));
        Element sequence = mTypes.containsKey(typeName) ? first(mTypes.get(typeName), "sequence") : null;
        List<Element> childDecls = new ArrayList<Element>();
        if (sequence != null) {
            for (Element child : children(sequence)) {
                if ("element".equals(child.getLocalName())) {
                    childDecls.add(child);
                }
            }
        }
        boolean date = "DateType".equals(typeName) || "MonthYearType".equals(typeName);
        if (childDecls.isEmpty() || date) {
            mCandidates.add(new Candidate(path, own, parentWords, ancestors));
        }
        Set<String> childAncestors = new LinkedHashSet<String>(ancestors);
        childAncestors.addAll(parentWords);
        for (Element child : childDecls) {
            walk(child, path, own, childAncestors);
        }
    }

    /** The default attribute of the last element in the annotation's appinfo, as the app reads it. */
    private static String label(Element decl) {
        String label = null;
        Element annotation = first(decl, "annotation");
        if (annotation != null) {
            for (Element appinfo : children(annotation)) {
                if ("appinfo".equals(appinfo.getLocalName())) {
                    for (Node n = appinfo.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n instanceof Element) {
                            label = ((Element) n).getAttribute("default");
                        }
                    }
                }
            }
        }
        return label;
    }

    /** Lower-case words of camel case or separated text, plurals trimmed, stop words dropped. */
    static List<String> words(String text) {
        List<String> words = new ArrayList<String>();
        if (text == null) {
            return words;
        }
        String spaced = text.replaceAll("([a-z])([A-Z])", "$1 $2").replaceAll("([A-Z]+)([A-Z][a-z])", "$1 $2")
                .toLowerCase(Locale.ENGLISH).replace("e-mail", "email")
                .replaceAll("([a-z])([0-9])", "$1 $2").replaceAll("([0-9])([a-z])", "$1 $2");
        for (String word : spaced.split("[^a-z0-9]+")) {
            if (word.length() > 3 && word.endsWith("s") && !word.endsWith("ss")) {
                word = word.substring(0, word.length() - 1);
            }
            if (word.length() > 0 && !STOP_WORDS.contains(word)) {
                words.add(word);
            }
        }
        return words;
    }

    private static String local(String qname) {
        return qname.substring(qname.indexOf(':') + 1);
    }

    private static Element first(Element parent, String localName) {
        for (Element child : children(parent)) {
            if (localName.equals(child.getLocalName())) {
                return child;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && XS.equals(n.getNamespaceURI())) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
