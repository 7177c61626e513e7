/*
 * Stand-in for the content repository: an in-memory node store with one store,
 * workspace://SpacesStore, laid out as a fresh repository has it (Company Home holding the
 * Data Dictionary). It refuses types and properties that no loaded content model declares.
 */
package standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.DuplicateChildNodeNameException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;

public class InMemoryNodeService implements NodeService
{
    private static final String APP_MODEL_URI = "http://www.alfresco.org/model/application/1.0";

    /**
     * One stored node.
     */
    private static class Node
    {
        private final QName type;
        private Map<QName, Serializable> properties;
        private final List<ChildAssociationRef> children = new ArrayList<>();

        Node(QName type, Map<QName, Serializable> properties)
        {
            this.type = type;
            this.properties = new HashMap<>(properties);
        }
    }

    private final Map<NodeRef, Node> nodes = new HashMap<>();
    private final Set<QName> declared = new HashSet<>(List.of(ContentModel.TYPE_FOLDER, ContentModel.PROP_NAME));
    private final Map<String, String> namespaces = new HashMap<>();
    private final NodeRef rootNode;

    /**
     * Lays out the store root, Company Home and the Data Dictionary.
     */
    public InMemoryNodeService()
    {
        rootNode = add(null, null, null, QName.createQName(ContentModel.SYSTEM_MODEL_1_0_URI, "store_root"), Map.of()).getChildRef();
        NodeRef companyHome = add(rootNode, ContentModel.ASSOC_CHILDREN, QName.createQName(APP_MODEL_URI, "company_home"),
            ContentModel.TYPE_FOLDER, Map.of(ContentModel.PROP_NAME, "Company Home")).getChildRef();
        add(companyHome, ContentModel.ASSOC_CONTAINS, QName.createQName(APP_MODEL_URI, "dictionary"),
            ContentModel.TYPE_FOLDER, Map.of(ContentModel.PROP_NAME, "Data Dictionary"));
    }

    /**
     * Makes a type, aspect or property name known, as a loaded content model does.
     */
    public void declare(QName name)
    {
        declared.add(name);
    }

    /**
     * Tells whether a loaded content model declares the name.
     */
    public boolean isDeclared(QName name)
    {
        return declared.contains(name);
    }

    /**
     * Makes a content model's namespace prefix known.
     */
    public void declareNamespace(String prefix, String uri)
    {
        namespaces.put(prefix, uri);
    }

    /**
     * Returns the namespace URI of a loaded prefix, or null.
     */
    public String getNamespaceURI(String prefix)
    {
        return namespaces.get(prefix);
    }

    @Override
    public NodeRef getRootNode(StoreRef storeRef)
    {
        if (!StoreRef.STORE_REF_WORKSPACE_SPACESSTORE.equals(storeRef))
        {
            throw new IllegalArgumentException("Store does not exist: " + storeRef);
        }
        return rootNode;
    }

    @Override
    public ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName,
                                          QName nodeTypeQName, Map<QName, Serializable> properties)
    {
        checkDeclared(nodeTypeQName);
        properties.keySet().forEach(this::checkDeclared);
        Serializable name = properties.get(ContentModel.PROP_NAME);
        for (ChildAssociationRef child : node(parentRef).children)
        {
            if (name != null && name.equals(getProperty(child.getChildRef(), ContentModel.PROP_NAME)))
            {
                throw new DuplicateChildNodeNameException(parentRef, name.toString());
            }
        }
        return add(parentRef, assocTypeQName, assocQName, nodeTypeQName, properties);
    }

    @Override
    public List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef)
    {
        return new ArrayList<>(node(nodeRef).children);
    }

    @Override
    public List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef, QName typeQName, QName qname)
    {
        return node(nodeRef).children.stream()
            .filter(child -> child.getTypeQName().equals(typeQName) && child.getQName().equals(qname))
            .collect(Collectors.toList());
    }

    @Override
    public QName getType(NodeRef nodeRef)
    {
        return node(nodeRef).type;
    }

    @Override
    public Serializable getProperty(NodeRef nodeRef, QName qname)
    {
        return node(nodeRef).properties.get(qname);
    }

    @Override
    public Map<QName, Serializable> getProperties(NodeRef nodeRef)
    {
        return new HashMap<>(node(nodeRef).properties);
    }

    @Override
    public void setProperties(NodeRef nodeRef, Map<QName, Serializable> properties)
    {
        Node node = node(nodeRef);
        properties.keySet().forEach(this::checkDeclared);
        node.properties = new HashMap<>(properties);
    }

    /**
     * Stores a new node and, under a parent, its child association.
     */
    private ChildAssociationRef add(NodeRef parentRef, QName assocTypeQName, QName assocQName,
                                    QName nodeTypeQName, Map<QName, Serializable> properties)
    {
        NodeRef nodeRef = new NodeRef(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, UUID.randomUUID().toString());
        nodes.put(nodeRef, new Node(nodeTypeQName, properties));
        ChildAssociationRef assoc = new ChildAssociationRef(assocTypeQName, assocQName, nodeRef);
        if (parentRef != null)
        {
            node(parentRef).children.add(assoc);
        }
        return assoc;
    }

    /**
     * Returns a stored node, or throws when there is none.
     */
    private Node node(NodeRef nodeRef)
    {
        Node node = nodes.get(nodeRef);
        if (node == null)
        {
            throw new IllegalArgumentException("Node does not exist: " + nodeRef);
        }
        return node;
    }

    /**
     * Throws when no loaded content model declares the name.
     */
    private void checkDeclared(QName name)
    {
        if (!declared.contains(name))
        {
            throw new IllegalArgumentException("No loaded content model declares " + name);
        }
    }
}
