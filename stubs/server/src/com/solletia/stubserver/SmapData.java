/*
 * Server stand-in for the app's own SMAP server: the data file.
 * Users, teams, server settings, the config document and the asset registry are read from a plain XML file
 * (see stubs/server/data.xml); the server answers only from this data and its in-memory state.
 */
package com.solletia.stubserver;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class SmapData {

    /** One account of the data file. All attributes of its element are kept, so new ones need no code here. */
    static final class User {
        final int id;
        final String userName;
        final String password;
        final Map<String, String> attrs;

        User(Map<String, String> attrs) {
            this.attrs = Collections.unmodifiableMap(attrs);
            this.userName = required(attrs, "userName");
            this.password = required(attrs, "password");
            this.id = Integer.parseInt(required(attrs, "userID").trim());
            required(attrs, "firstName");
            required(attrs, "lastName");
        }

        String get(String name) {
            return attrs.get(name);
        }

        String get(String name, String def) {
            String value = attrs.get(name);
            return value == null ? def : value;
        }

        int initialStatus() {
            return Integer.parseInt(get("status", "0").trim());
        }

        @Override
        public String toString() {
            return userName + " (userID " + id + ")";
        }
    }

    record Team(int id, String name, List<Integer> members) {
    }

    /** Attributes of the {@code <server>} element (protocolVersion, tcpHeartbeat, extra login attributes). */
    final Map<String, String> server;
    final List<User> users;
    final List<Team> teams;
    /** The {@code <config>} document as compact XML, or null when the file has none or it is empty. */
    final String configXml;
    /** Its {@code <configTimestamp>}, or -1 when it has none. */
    final long configTimestamp;
    /** The fields an asset registration picks from: type -> manufacturer -> models (in file order). */
    final Map<String, Map<String, List<String>>> assetTypes;
    /** The registered assets of the file, each as its attributes (barcodes comma-separated). */
    final List<Map<String, String>> assets;

    private SmapData(Map<String, String> server, List<User> users, List<Team> teams, String configXml,
            long configTimestamp, Map<String, Map<String, List<String>>> assetTypes, List<Map<String, String>> assets) {
        this.server = Collections.unmodifiableMap(server);
        this.users = Collections.unmodifiableList(users);
        this.teams = Collections.unmodifiableList(teams);
        this.configXml = configXml;
        this.configTimestamp = configTimestamp;
        this.assetTypes = assetTypes;
        this.assets = Collections.unmodifiableList(assets);
    }

    static SmapData load(Path file) throws IOException {
        Document doc;
        try {
            doc = newBuilder().parse(file.toFile());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {   // parser configuration or SAX errors
            throw new IOException("cannot parse data file " + file + ": " + e.getMessage(), e);
        }
        Element root = doc.getDocumentElement();
        try {
            Map<String, String> server = new LinkedHashMap<>();
            Element serverEl = firstChild(root, "server");
            if (serverEl != null) {
                server.putAll(attributes(serverEl));
            }

            List<User> users = new ArrayList<>();
            for (Element el : children(firstChild(root, "users"), "user")) {
                User user = new User(attributes(el));
                for (User other : users) {
                    if (other.id == user.id || other.userName.equalsIgnoreCase(user.userName)) {
                        throw new IOException("duplicate user " + user);
                    }
                }
                users.add(user);
            }

            List<Team> teams = new ArrayList<>();
            for (Element el : children(firstChild(root, "teams"), "team")) {
                List<Integer> members = new ArrayList<>();
                for (String part : el.getAttribute("members").split(",")) {
                    if (!part.trim().isEmpty()) {
                        members.add(Integer.parseInt(part.trim()));
                    }
                }
                teams.add(new Team(Integer.parseInt(el.getAttribute("id").trim()), el.getAttribute("name"), members));
            }

            String configXml = null;
            long configTimestamp = -1;
            Element config = firstChild(root, "config");
            if (config != null && !children(config, null).isEmpty()) {
                stripWhitespace(config);
                configXml = toCompactXml(config);
                Element ts = firstChild(config, "configTimestamp");
                if (ts != null) {
                    configTimestamp = Long.parseLong(ts.getTextContent().trim());
                }
            }
            Map<String, Map<String, List<String>>> assetTypes = new LinkedHashMap<>();
            List<Map<String, String>> assets = new ArrayList<>();
            for (Element type : children(firstChild(root, "assets"), "type")) {
                Map<String, List<String>> makers = new LinkedHashMap<>();
                for (Element maker : children(type, "manufacturer")) {
                    List<String> models = new ArrayList<>();
                    children(maker, "model").forEach(model -> models.add(model.getAttribute("name")));
                    makers.put(maker.getAttribute("name"), models);
                }
                assetTypes.put(type.getAttribute("name"), makers);
            }
            for (Element el : children(firstChild(root, "assets"), "asset")) {
                if (el.getAttribute("barcodes").isBlank() || el.getAttribute("name").isBlank()) {
                    throw new IllegalArgumentException("asset without barcodes or name: " + attributes(el));
                }
                assets.add(attributes(el));
            }
            return new SmapData(server, users, teams, configXml, configTimestamp, assetTypes, assets);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad data file " + file + ": " + e.getMessage(), e);
        }
    }

    User findUser(String userName) {
        if (userName == null) {
            return null;
        }
        for (User user : users) {
            if (user.userName.equalsIgnoreCase(userName.trim())) {
                return user;
            }
        }
        return null;
    }

    User userById(int id) {
        for (User user : users) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    String serverSetting(String name, String def) {
        String value = server.get(name);
        return value == null ? def : value;
    }

    // ---- XML helpers (also used for the bodies the client sends) ----

    static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setExpandEntityReferences(false);
        factory.setNamespaceAware(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(null);
        return builder;
    }

    /** Parses a message body; returns its root element, or null when the body is not XML. */
    static Element parseBody(String body) {
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        try {
            return newBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    static Element firstChild(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Child elements of parent with the given name (any name when null). */
    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        if (parent == null) {
            return list;
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(node.getNodeName()))) {
                list.add((Element) node);
            }
        }
        return list;
    }

    static Map<String, String> attributes(Element el) {
        Map<String, String> map = new LinkedHashMap<>();
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        return map;
    }

    /** Element attribute, or null when absent (DOM gives "" for both). */
    static String attr(Element el, String name) {
        return el != null && el.hasAttribute(name) ? el.getAttribute(name) : null;
    }

    /** Removes comments and the whitespace-only text between tags: several client parsers fail on it. */
    static void stripWhitespace(Node node) {
        boolean hasElements = !children((Element) node, null).isEmpty();
        NodeList nodes = node.getChildNodes();
        for (int i = nodes.getLength() - 1; i >= 0; i--) {
            Node child = nodes.item(i);
            boolean blank = child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty();
            if (child.getNodeType() == Node.COMMENT_NODE || (blank && hasElements)) {
                node.removeChild(child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                stripWhitespace(child);
            }
        }
    }

    static String toCompactXml(Element el) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(el), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot write XML: " + e.getMessage(), e);
        }
    }

    private static final String[] ESCAPES = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};

    /** Escapes a value for use inside a double-quoted XML attribute or as element text. */
    static String esc(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int special = "&<>\"'".indexOf(c);
            sb.append(special < 0 ? String.valueOf(c) : ESCAPES[special]);
        }
        return sb.toString();
    }

    private static String required(Map<String, String> attrs, String name) {
        String value = attrs.get(name);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("user without " + name + ": " + attrs);
        }
        return value;
    }
}
