// Stand-in of the host platform's API: writes a data entity as XML text and reads it back.
package kd.bos.dataentity.serialization;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;

/**
 * The root element names the type; each property is an element (rows of a collection as <row>
 * elements, multi-language text as one element per locale, dates as milliseconds).
 */
public class DcxmlSerializer {
    private static final String ROOT = "DynamicObject";
    private static final String ROW = "row";

    private final DynamicObjectSerializationBinder binder;
    private boolean collectionIgnorePKValue;

    public DcxmlSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /** When set, rows of entries read back get no primary key (the saving side gives new ones). */
    public void setColloctionIgnorePKValue(boolean ignore) {
        this.collectionIgnorePKValue = ignore;
    }

    public String serializeToString(Object dataEntity, Object option) {
        try {
            Document doc = builder().newDocument();
            Map<String, Object> tree = binder.toTree((DynamicObject) dataEntity);
            Element root = doc.createElement(ROOT);
            root.setAttribute(DynamicObjectSerializationBinder.TYPE_KEY, String.valueOf(tree.remove(DynamicObjectSerializationBinder.TYPE_KEY)));
            doc.appendChild(root);
            write(doc, root, tree);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new KDBizException("XML 序列化失败：" + e.getMessage());
        }
    }

    private static void write(Document doc, Element parent, Map<?, ?> tree) {
        for (Map.Entry<?, ?> entry : tree.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            Element element = doc.createElement(entry.getKey().toString());
            if (value instanceof Collection) {
                for (Object row : (Collection<?>) value) {
                    Element rowElement = doc.createElement(ROW);
                    write(doc, rowElement, (Map<?, ?>) row);
                    element.appendChild(rowElement);
                }
            } else if (value instanceof Map) {
                write(doc, element, (Map<?, ?>) value);
            } else {
                element.setTextContent(value instanceof Date ? String.valueOf(((Date) value).getTime()) : value.toString());
            }
            parent.appendChild(element);
        }
    }

    /**
     * XML text read back into a new object of the binder's type; null when the text is no XML of
     * a serialized object.
     */
    public Object deserializeFromString(String text, Object option) {
        Document doc;
        try {
            doc = builder().parse(new InputSource(new StringReader(text)));
        } catch (Exception e) {
            return null;
        }
        Element root = doc.getDocumentElement();
        if (!ROOT.equals(root.getTagName())) {
            return null;
        }
        return binder.fromTree(read(root, binder.getDataEntityType()), collectionIgnorePKValue);
    }

    private static Map<String, Object> read(Element element, DynamicObjectType type) {
        Map<String, Object> tree = new LinkedHashMap<>();
        for (Element child : children(element)) {
            IDataEntityProperty property = type.getProperty(child.getTagName());
            if (property == null) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                List<Object> rows = new ArrayList<>();
                for (Element row : children(child)) {
                    rows.add(read(row, rowType));
                }
                tree.put(property.getName(), rows);
            } else if (!children(child).isEmpty()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (Element value : children(child)) {
                    values.put(value.getTagName(), value.getTextContent());
                }
                tree.put(property.getName(), values);
            } else {
                tree.put(property.getName(), child.getTextContent());
            }
        }
        return tree;
    }

    private static List<Element> children(Element element) {
        List<Element> children = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                children.add((Element) nodes.item(i));
            }
        }
        return children;
    }

    private static DocumentBuilder builder() throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        return builder;
    }
}
