/*
 * Converts CIM instances to and from CIM-XML through the DOM API. load parses a stream, takes the
 * namespace of each DECLGROUP and turns every INSTANCE in it into a CIMInstance through
 * readInstance and readPath; store builds the reverse document with writeInstance and writePath
 * and writes it to a file. Both directions share the type tables: values of the six classes in
 * TYPES, and arrays of them, keep their type, while a value of any other class is written with
 * TYPE string and reads back as its toString text.
 */
package com.ws.wbem.jserver;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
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

/**
 * Instances in CIM-XML (DSP0201), the form of the repository data and of the indications backup: a DECLGROUP per
 * namespace, with its LOCALNAMESPACEPATH and an INSTANCE in a VALUE.OBJECT for each instance. A key property carries
 * the Key qualifier; a reference is a VALUE.REFERENCE holding an INSTANCENAME, in a LOCALINSTANCEPATH when it names
 * its namespace; an embedded instance is a string property marked EmbeddedObject whose VALUE is its INSTANCE.
 */
public final class RepositoryData {

	/**
	 * A pseudo-type that readInstance gives to a PROPERTY.REFERENCE element, which has no TYPE
	 * attribute; the element's value comes from VALUE.REFERENCE, not from parse.
	 */
	private static final String REFERENCE = "reference";

	/**
	 * Maps a Java value class to its CIM type name; typeName uses it for writing, and typeClass
	 * searches it in reverse to pick the element class of an array being read.
	 */
	private static final Map<Class<?>, String> TYPES = new LinkedHashMap<Class<?>, String>();

	/**
	 * Maps a CIM type name to its data type for reading; readInstance appends [] after a
	 * VALUE.ARRAY, so for example uint32 becomes uint32[] and maps to UINT32_ARRAY_T.
	 */
	private static final Map<String, CIMDataType> DATA_TYPES = new LinkedHashMap<String, CIMDataType>();

	static {
		TYPES.put(String.class, "string");
		TYPES.put(Boolean.class, "boolean");
		TYPES.put(UnsignedInteger16.class, "uint16");
		TYPES.put(UnsignedInteger32.class, "uint32");
		TYPES.put(UnsignedInteger64.class, "uint64");
		TYPES.put(CIMDateTimeAbsolute.class, "datetime");
		DATA_TYPES.put("string", CIMDataType.STRING_T);
		DATA_TYPES.put("boolean", CIMDataType.BOOLEAN_T);
		DATA_TYPES.put("uint16", CIMDataType.UINT16_T);
		DATA_TYPES.put("uint32", CIMDataType.UINT32_T);
		DATA_TYPES.put("uint64", CIMDataType.UINT64_T);
		DATA_TYPES.put("datetime", CIMDataType.DATETIME_T);
		DATA_TYPES.put("string[]", CIMDataType.STRING_ARRAY_T);
		DATA_TYPES.put("boolean[]", CIMDataType.BOOLEAN_ARRAY_T);
		DATA_TYPES.put("uint16[]", CIMDataType.UINT16_ARRAY_T);
		DATA_TYPES.put("uint32[]", CIMDataType.UINT32_ARRAY_T);
		DATA_TYPES.put("uint64[]", CIMDataType.UINT64_ARRAY_T);
		DATA_TYPES.put("datetime[]", CIMDataType.DATETIME_ARRAY_T);
	}

	private RepositoryData() {
	}

	public static List<CIMInstance> load(InputStream in) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		List<CIMInstance> result = new ArrayList<CIMInstance>();
		// The search covers all descendants, so a DECLGROUP at any depth below the root is found;
		// a group with no LOCALNAMESPACEPATH gives its instances a null namespace.
		for (Element group : elements(document.getDocumentElement(), "DECLGROUP")) {
			// namespace takes the first LOCALNAMESPACEPATH in document order; store writes the
			// group's own path ahead of its instances, so it comes before any path inside a
			// reference.
			String namespace = namespace(group, null);
			// Embedded instances are stored as escaped text, not as child elements, so this
			// descendant search reaches only the instances written directly in the group.
			for (Element instance : elements(group, "INSTANCE")) {
				result.add(readInstance(instance, namespace));
			}
		}
		return result;
	}

	public static void store(Collection<CIMInstance> instances, File file) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element cim = child(document, "CIM");
		cim.setAttribute("CIMVERSION", "2.0");
		cim.setAttribute("DTDVERSION", "2.4");
		Element declaration = child(cim, "DECLARATION");
		// One DECLGROUP per namespace, created when the first instance of that namespace is met,
		// so groups follow the order of first occurrence and each instance lands in its
		// namespace's group whatever the input order.
		Map<String, Element> groups = new LinkedHashMap<String, Element>();
		for (CIMInstance instance : instances) {
			String namespace = instance.getObjectPath().getNamespace();
			Element group = groups.get(namespace);
			if (group == null) {
				group = child(declaration, "DECLGROUP");
				writeNamespace(group, namespace);
				groups.put(namespace, group);
			}
			writeInstance(child(child(group, "VALUE.OBJECT"), "INSTANCE"), instance);
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Indenting adds whitespace text between elements; reading is unaffected, because elements
		// keeps only element nodes and parse trims every non-string value.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(file));
	}

	private static CIMInstance readInstance(Element element, String namespace) throws Exception {
		List<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>();
		List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
		for (Element property : elements(element, null)) {
			String type = property.getTagName().equals("PROPERTY.REFERENCE") ? REFERENCE : property.getAttribute("TYPE");
			boolean isKey = false;
			Object value = null;
			for (Element part : elements(property, null)) {
				if (part.getTagName().equals("QUALIFIER")) {
					// A QUALIFIER's text content is the text of its VALUE child; a Key qualifier
					// whose text reads true in any case marks the property as a key, and |= keeps
					// an earlier true.
					isKey |= part.getAttribute("NAME").equalsIgnoreCase("Key")
					    && Boolean.parseBoolean(part.getTextContent().trim());
				} else if (part.getTagName().equals("VALUE") && property.hasAttribute("EmbeddedObject")) {
					// The VALUE text is a whole INSTANCE document of its own, as embeddedInstance
					// writes it, so it is parsed separately and read recursively in the outer
					// namespace.
					value = readInstance(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
					    new StringReader(part.getTextContent()))).getDocumentElement(), namespace);
				} else if (part.getTagName().equals("VALUE")) {
					value = parse(type, part.getTextContent());
				} else if (part.getTagName().equals("VALUE.ARRAY")) {
					List<Element> values = elements(part, "VALUE");
					// The element class comes from the TYPE name: TYPE uint16 with three VALUEs
					// gives an UnsignedInteger16[3], and the suffix added below then selects the
					// array data type.
					value = Array.newInstance(typeClass(type), values.size());
					for (int i = 0; i < values.size(); i++) {
						Array.set(value, i, parse(type, values.get(i).getTextContent()));
					}
					type += "[]";
				} else if (part.getTagName().equals("VALUE.REFERENCE")) {
					value = readPath(part, namespace);
				}
			}
			// A reference's data type names its target class, and an embedded instance is
			// OBJECT_T; every other data type comes from the type name and is null for a name
			// absent from DATA_TYPES.
			CIMDataType dataType = (value instanceof CIMObjectPath) ? new CIMDataType(((CIMObjectPath) value)
			    .getObjectName()) : (value instanceof CIMInstance) ? CIMDataType.OBJECT_T : DATA_TYPES.get(type);
			CIMProperty<?> result = new CIMProperty<Object>(property.getAttribute("NAME"), dataType, value, isKey);
			properties.add(result);
			if (isKey) {
				keys.add(result);
			}
		}
		// The path has no scheme, host or port, and its keys are the Key-qualified properties in
		// document order.
		return new CIMInstance(new CIMObjectPath(null, null, null, namespace, element.getAttribute("CLASSNAME"),
		    keys.toArray(new CIMProperty<?>[keys.size()])), properties.toArray(new CIMProperty<?>[properties.size()]));
	}

	private static CIMObjectPath readPath(Element reference, String namespace) {
		// Only the first INSTANCENAME is read, and from each KEYBINDING only its first KEYVALUE; a
		// binding without a KEYVALUE makes get(0) throw.
		Element name = elements(reference, "INSTANCENAME").get(0);
		List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
		for (Element binding : elements(name, "KEYBINDING")) {
			Element keyValue = elements(binding, "KEYVALUE").get(0);
			// VALUETYPE is not read; a KEYVALUE without a TYPE attribute is read as a string.
			String type = keyValue.hasAttribute("TYPE") ? keyValue.getAttribute("TYPE") : "string";
			keys.add(new CIMProperty<Object>(binding.getAttribute("NAME"), DATA_TYPES.get(type),
			    parse(type, keyValue.getTextContent()), true));
		}
		return new CIMObjectPath(null, null, null, namespace(reference, namespace), name.getAttribute("CLASSNAME"),
		    keys.toArray(new CIMProperty<?>[keys.size()]));
	}

	private static void writeInstance(Element element, CIMInstance instance) throws Exception {
		element.setAttribute("CLASSNAME", instance.getClassName());
		for (CIMProperty<?> property : instance.getProperties()) {
			Object value = property.getValue();
			// A property whose value is null is not written at all, so after a store and a load it
			// is missing from the instance.
			if (value == null) {
				continue;
			}
			boolean isArray = value.getClass().isArray();
			// The tag follows the value's class: a path gives PROPERTY.REFERENCE, a Java array
			// gives PROPERTY.ARRAY, and anything else gives PROPERTY.
			String tag = (value instanceof CIMObjectPath) ? "PROPERTY.REFERENCE" : isArray ? "PROPERTY.ARRAY" : "PROPERTY";
			Element propertyElement = child(element, tag);
			propertyElement.setAttribute("NAME", property.getName());
			if (!(value instanceof CIMObjectPath)) {
				// An array's TYPE names its element class, so a String[] gets string; an embedded
				// CIMInstance is not in TYPES and therefore gets string.
				propertyElement.setAttribute("TYPE", typeName(isArray ? value.getClass().getComponentType() : value.getClass()));
			}
			if (property.isKey()) {
				Element qualifier = child(propertyElement, "QUALIFIER");
				qualifier.setAttribute("NAME", "Key");
				qualifier.setAttribute("TYPE", "boolean");
				child(qualifier, "VALUE").setTextContent("true");
			}
			if (value instanceof CIMObjectPath) {
				writePath(child(propertyElement, "VALUE.REFERENCE"), (CIMObjectPath) value);
			} else if (value instanceof CIMInstance) {
				propertyElement.setAttribute("EmbeddedObject", "instance");
				// setTextContent stores the XML as text, so the serializer escapes its markup and
				// load reads it back as the text of the VALUE, not as child elements.
				child(propertyElement, "VALUE").setTextContent(embeddedInstance((CIMInstance) value));
			} else if (isArray) {
				Element values = child(propertyElement, "VALUE.ARRAY");
				for (int i = 0; i < Array.getLength(value); i++) {
					child(values, "VALUE").setTextContent(String.valueOf(Array.get(value, i)));
				}
			} else {
				child(propertyElement, "VALUE").setTextContent(value.toString());
			}
		}
	}

	/** The CIM-XML INSTANCE of an embedded instance, as the text of its VALUE. */
	private static String embeddedInstance(CIMInstance instance) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// A separate document keeps the embedded INSTANCE out of the outer tree; leaving out the
		// XML declaration leaves only the element's text, which readInstance parses back as a
		// document.
		writeInstance(child(document, "INSTANCE"), instance);
		StringWriter text = new StringWriter();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(text));
		return text.toString();
	}

	private static void writePath(Element reference, CIMObjectPath path) {
		if (path.getNamespace() != null) {
			// With a namespace, INSTANCENAME goes inside a LOCALINSTANCEPATH after its
			// LOCALNAMESPACEPATH, where readPath finds it; without one, it sits directly in
			// VALUE.REFERENCE and reads back in the namespace of the enclosing group.
			reference = child(reference, "LOCALINSTANCEPATH");
			writeNamespace(reference, path.getNamespace());
		}
		Element name = child(reference, "INSTANCENAME");
		name.setAttribute("CLASSNAME", path.getObjectName());
		for (CIMProperty<?> key : path.getKeys()) {
			Element binding = child(name, "KEYBINDING");
			binding.setAttribute("NAME", key.getName());
			Element keyValue = child(binding, "KEYVALUE");
			String type = typeName(key.getValue().getClass());
			// VALUETYPE keeps string and boolean and is numeric for every other type, datetime
			// included; TYPE carries the exact type that readPath uses.
			keyValue.setAttribute("VALUETYPE", type.equals("string") || type.equals("boolean") ? type : "numeric");
			keyValue.setAttribute("TYPE", type);
			keyValue.setTextContent(key.getValue().toString());
		}
	}

	/** The namespace that the first LOCALNAMESPACEPATH within the element names, else the default. */
	private static String namespace(Element element, String defaultNamespace) {
		List<Element> paths = elements(element, "LOCALNAMESPACEPATH");
		List<String> names = new ArrayList<String>();
		// With no LOCALNAMESPACEPATH the loop runs over an empty list and the default is returned;
		// NAMESPACE names root and cimv2 join to root/cimv2.
		for (Element name : paths.isEmpty() ? paths : elements(paths.get(0), "NAMESPACE")) {
			names.add(name.getAttribute("NAME"));
		}
		return names.isEmpty() ? defaultNamespace : String.join("/", names);
	}

	private static void writeNamespace(Element element, String namespace) {
		Element path = child(element, "LOCALNAMESPACEPATH");
		// The reverse of namespace: root/cimv2 becomes two NAMESPACE elements, root and then
		// cimv2.
		for (String name : namespace.split("/")) {
			child(path, "NAMESPACE").setAttribute("NAME", name);
		}
	}

	private static Object parse(String type, String text) {
		switch (type) {
		case "string":
			// String text is kept as it is, whitespace included; every other type is trimmed
			// first, and for boolean any text other than true, in any case, gives false.
			return text;
		case "boolean":
			return Boolean.valueOf(text.trim());
		case "uint16":
			return new UnsignedInteger16(text.trim());
		case "uint32":
			return new UnsignedInteger32(text.trim());
		case "uint64":
			return new UnsignedInteger64(text.trim());
		case "datetime":
			return new CIMDateTimeAbsolute(text.trim());
		default:
			throw new IllegalArgumentException("Unsupported CIM type: " + type);
		}
	}

	private static String typeName(Class<?> type) {
		// Only an exact class match counts: a subclass or any class not listed, CIMInstance
		// included, is named string.
		return TYPES.containsKey(type) ? TYPES.get(type) : "string";
	}

	private static Class<?> typeClass(String type) {
		// A linear reverse search over the six TYPES entries; the names there are distinct, so the
		// first match is the only one.
		for (Map.Entry<Class<?>, String> entry : TYPES.entrySet()) {
			if (entry.getValue().equals(type)) {
				return entry.getKey();
			}
		}
		throw new IllegalArgumentException("Unsupported CIM type: " + type);
	}

	/** The descendant elements with the tag name, or the child elements when it is null. */
	private static List<Element> elements(Element parent, String tagName) {
		List<Element> result = new ArrayList<Element>();
		// getElementsByTagName returns matches at any depth in document order, not only children,
		// so a caller taking get(0) gets the first match anywhere below the parent.
		NodeList nodes = (tagName == null) ? parent.getChildNodes() : parent.getElementsByTagName(tagName);
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	private static Element child(Node parent, String tagName) {
		// getOwnerDocument returns null for a Document, so when the parent is the document itself,
		// the document must create the element.
		Document document = (parent instanceof Document) ? (Document) parent : parent.getOwnerDocument();
		return (Element) parent.appendChild(document.createElement(tagName));
	}
}
