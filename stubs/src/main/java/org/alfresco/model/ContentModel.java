/*
 * Stand-in for the content repository's API (not served by any reachable registry): only what
 * the module calls.
 */
package org.alfresco.model;

import org.alfresco.service.namespace.QName;

/**
 * Names from the repository's own system and content models.
 */
public interface ContentModel
{
    String SYSTEM_MODEL_1_0_URI = "http://www.alfresco.org/model/system/1.0";
    String CONTENT_MODEL_1_0_URI = "http://www.alfresco.org/model/content/1.0";

    QName ASSOC_CHILDREN = QName.createQName(SYSTEM_MODEL_1_0_URI, "children");
    QName TYPE_FOLDER = QName.createQName(CONTENT_MODEL_1_0_URI, "folder");
    QName ASSOC_CONTAINS = QName.createQName(CONTENT_MODEL_1_0_URI, "contains");
    QName PROP_NAME = QName.createQName(CONTENT_MODEL_1_0_URI, "name");
}
