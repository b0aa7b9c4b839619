package com.valbevel.androidsvg.css;

import java.util.List;
import java.util.Map;

/**
 * One simple selector with its declarations (property name to value, in source order). A
 * selector is an element name, ".class", "#id", "*", or an element name followed by them, such as
 * "rect.st0" or "g#p".
 */
public class StyleRule {

    private String element = null;
    private String id = null;
    private List<String> classNames;
    private final Map<String, String> declarations;

    public StyleRule(String selector, Map<String, String> declarations) {
        this.declarations = declarations;
        String[] parts = selector.trim().split("(?=[.#])");
        classNames = new java.util.ArrayList<>();
        for (String part : parts) {
            if (part.startsWith("#")) {
                id = part.substring(1);
            } else if (part.startsWith(".")) {
                classNames.add(part.substring(1));
            } else if (!part.isEmpty() && !part.equals("*")) {
                element = part;
            }
        }
    }

    public boolean matches(String elementName, String elementId, List<String> elementClasses) {
        if (element != null && !element.equals(elementName))
            return false;
        if (id != null && !id.equals(elementId))
            return false;
        for (String c : classNames) {
            if (elementClasses == null || !elementClasses.contains(c))
                return false;
        }
        return true;
    }

    /** CSS specificity: 100 per id, 10 per class, 1 per element name. */
    public int getSpecificity() {
        return (id != null ? 100 : 0) + 10 * classNames.size() + (element != null ? 1 : 0);
    }

    public Map<String, String> getDeclarations() {
        return declarations;
    }
}
