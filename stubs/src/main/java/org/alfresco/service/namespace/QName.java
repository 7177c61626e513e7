/*
 * Stand-in for the content repository's API (not served by any reachable registry): only what
 * the module calls.
 */
package org.alfresco.service.namespace;

import java.io.Serializable;
import java.util.Objects;

/**
 * A name qualified by a namespace URI, written "{uri}localName".
 */
public final class QName implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String namespaceURI;
    private final String localName;

    private QName(String namespaceURI, String localName)
    {
        this.namespaceURI = namespaceURI;
        this.localName = localName;
    }

    /**
     * Creates the name localName in the namespace namespaceURI.
     */
    public static QName createQName(String namespaceURI, String localName)
    {
        return new QName(namespaceURI == null ? "" : namespaceURI, localName);
    }

    /**
     * Creates a name from its "{uri}localName" form; without braces the namespace is empty.
     */
    public static QName createQName(String qname)
    {
        int end = qname.indexOf('}');
        if (qname.startsWith("{") && end > 0)
        {
            return new QName(qname.substring(1, end), qname.substring(end + 1));
        }
        return new QName("", qname);
    }

    /**
     * Returns the namespace URI.
     */
    public String getNamespaceURI()
    {
        return namespaceURI;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof QName
            && namespaceURI.equals(((QName) other).namespaceURI)
            && localName.equals(((QName) other).localName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(namespaceURI, localName);
    }

    @Override
    public String toString()
    {
        return "{" + namespaceURI + "}" + localName;
    }
}
