/*
 * Holds one XML element as a small tree: attributes in the order they were set, and children that
 * are El, String or Raw. read walks a pull parser from a start tag to its matching end tag. ns is
 * only handed down to children and never shapes what write produces.
 */
package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in server: one XML element as read from or written to a stream. Names and attributes are
 * kept as written (the parser does no namespace processing), so a stored subtree is written back
 * verbatim; ns is the element's own or inherited default namespace.
 */
final class El {
    final String name;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Object> kids = new ArrayList<>();
    String ns;

    /** Raw XML kept as a child without parsing it again. */
    static final class Raw {
        final String xml;

        Raw(String xml) {
            this.xml = xml;
        }
    }

    El(String name) {
        this.name = name;
    }

    El(String name, String xmlns) {
        this(name);
        this.ns = xmlns;
        attrs.put("xmlns", xmlns);
    }

    String attr(String key) {
        return attrs.get(key);
    }

    El attr(String key, Object value) {
        if (value != null) {
            attrs.put(key, value.toString());
        }
        return this;
    }

    El add(Object kid) {
        if (kid instanceof El && ((El) kid).ns == null) {
            ((El) kid).ns = ns;
        }
        kids.add(kid);
        return this;
    }

    /** Adds a child element and returns the child. */
    El sub(String name) {
        El kid = new El(name);
        add(kid);
        return kid;
    }

    El sub(String name, String xmlns) {
        El kid = new El(name, xmlns);
        add(kid);
        return kid;
    }

    El text(String value) {
        if (value != null) {
            kids.add(value);
        }
        return this;
    }

    List<El> children() {
        List<El> list = new ArrayList<>();
        for (Object kid : kids) {
            if (kid instanceof El) {
                list.add((El) kid);
            }
        }
        return list;
    }

    List<El> children(String name) {
        List<El> list = new ArrayList<>();
        for (El kid : children()) {
            if (kid.name.equals(name)) {
                list.add(kid);
            }
        }
        return list;
    }

    El child(String name) {
        for (El kid : children()) {
            if (kid.name.equals(name)) {
                return kid;
            }
        }
        return null;
    }

    El child(String name, String xmlns) {
        for (El kid : children()) {
            if (kid.name.equals(name) && xmlns.equals(kid.ns)) {
                return kid;
            }
        }
        return null;
    }

    /** The first child element whatever its name (the payload of an IQ). */
    El first() {
        List<El> list = children();
        return list.isEmpty() ? null : list.get(0);
    }

    String text() {
        StringBuilder sb = new StringBuilder();
        for (Object kid : kids) {
            if (kid instanceof String) {
                sb.append(kid);
            }
        }
        return sb.toString();
    }

    String childText(String name) {
        El kid = child(name);
        return kid == null ? null : kid.text().trim();
    }

    El copy() {
        El c = new El(name);
        c.ns = ns;
        c.attrs.putAll(attrs);
        for (Object kid : kids) {
            c.kids.add(kid instanceof El ? ((El) kid).copy() : kid);
        }
        return c;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    /**
     * Unlike a full XML writer, this adds no XML declaration and no namespace declarations beyond
     * the stored attributes. An element with no children is written self-closed, so one read as an
     * empty start and end pair comes back as a single tag.
     */
    void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        if (kids.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (Object kid : kids) {
            if (kid instanceof El) {
                ((El) kid).write(sb);
            } else if (kid instanceof Raw) {
                sb.append(((Raw) kid).xml);
            } else {
                sb.append(escape((String) kid));
            }
        }
        sb.append("</").append(name).append('>');
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Reads the element whose start tag the parser is on, up to and including its end tag. */
    static El read(XmlPullParser p, String parentNs) throws XmlPullParserException, IOException {
        El e = new El(p.getName());
        for (int i = 0; i < p.getAttributeCount(); i++) {
            e.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
        }
        e.ns = e.attrs.containsKey("xmlns") ? e.attrs.get("xmlns") : parentNs;
        while (true) {
            int t = p.next();
            if (t == XmlPullParser.START_TAG) {
                e.kids.add(read(p, e.ns));
            } else if (t == XmlPullParser.TEXT) {
                e.kids.add(p.getText());
            } else if (t == XmlPullParser.END_TAG) {
                return e;
            } else if (t == XmlPullParser.END_DOCUMENT) {
                throw new IOException("stream ended inside <" + e.name + ">");
            }
        }
    }

    /** Parses a stored XML string. */
    static El parse(String xml, String parentNs) {
        try {
            XmlPullParser p = new org.kxml2.io.KXmlParser();
            p.setInput(new java.io.StringReader(xml));
            while (p.next() != XmlPullParser.START_TAG) {
                // skip to the root
            }
            return read(p, parentNs);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
