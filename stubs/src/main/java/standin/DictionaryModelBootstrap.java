/*
 * Stand-in for the content repository: the class of the abstract bean dictionaryModelBootstrap.
 * It reads each content model file a module lists and makes the namespaces, types, aspects and
 * properties it declares known to the in-memory node store.
 */
package standin;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.alfresco.service.namespace.QName;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ClassPathResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DictionaryModelBootstrap implements InitializingBean
{
    private static final Log logger = LogFactory.getLog(DictionaryModelBootstrap.class);

    private InMemoryNodeService nodeService;
    private List<String> models = List.of();

    public void setNodeService(InMemoryNodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setModels(List<String> models)
    {
        this.models = models;
    }

    /**
     * Loads every listed model.
     */
    @Override
    public void afterPropertiesSet() throws Exception
    {
        for (String model : models)
        {
            Document document;
            try (InputStream in = new ClassPathResource(model).getInputStream())
            {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
            Map<String, String> prefixes = new HashMap<>();
            for (Element element : elements(document, "import"))
            {
                prefixes.put(element.getAttribute("prefix"), element.getAttribute("uri"));
            }
            for (Element element : elements(document, "namespace"))
            {
                prefixes.put(element.getAttribute("prefix"), element.getAttribute("uri"));
                nodeService.declareNamespace(element.getAttribute("prefix"), element.getAttribute("uri"));
            }
            for (String tag : new String[] {"type", "aspect", "property"})
            {
                for (Element element : elements(document, tag))
                {
                    // References such as <type>d:text</type> carry no name attribute.
                    String name = element.getAttribute("name");
                    if (!name.isEmpty())
                    {
                        int colon = name.indexOf(':');
                        String uri = colon < 0 ? null : prefixes.get(name.substring(0, colon));
                        if (uri == null)
                        {
                            throw new IllegalStateException("Unknown namespace prefix of " + name + " in " + model);
                        }
                        // Only the qualified name is recorded. Each property's data type, a type's
                        // parent, mandatory flags and constraints in the model are neither checked
                        // nor kept, unlike the repository's dictionary, which builds full
                        // definitions from them and validates them at load time.
                        nodeService.declare(QName.createQName(uri, name.substring(colon + 1)));
                    }
                }
            }
            logger.info("Loaded content model " + model);
        }
    }

    /**
     * Returns the elements of a tag name.
     */
    private static List<Element> elements(Document document, String tag)
    {
        NodeList list = document.getElementsByTagName(tag);
        Element[] elements = new Element[list.getLength()];
        for (int i = 0; i < elements.length; i++)
        {
            elements[i] = (Element) list.item(i);
        }
        return List.of(elements);
    }
}
