package com.elverel.toc.jmx.model;

import java.util.List;

/** An MBean object name pattern and the attributes collected from the MBeans it matches. */
public class JMXMBeanObj {

    private final String m_objectName;
    private final List<String> m_attributes;

    public JMXMBeanObj(String objectName, List<String> attributes) {
        m_objectName = objectName;
        m_attributes = attributes;
    }

    public String getObjectName() {
        return m_objectName;
    }

    public boolean hasAttribute(String attribute) {
        return m_attributes.contains(attribute);
    }
}
