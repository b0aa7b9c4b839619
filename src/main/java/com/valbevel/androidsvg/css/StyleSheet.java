package com.valbevel.androidsvg.css;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of a document's &lt;style&gt; elements, in document order. SVGParser fills it through
 * getRules(); SvgRenderer applies the matching rules before an element's own style.
 */
public class StyleSheet {

    private final List<StyleRule> rules = new ArrayList<>();

    public void add(StyleSheet sheet) {
        rules.addAll(sheet.rules);
    }

    public List<StyleRule> getRules() {
        return rules;
    }

    public boolean isEmpty() {
        return rules.isEmpty();
    }
}
