/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.util;

import java.util.ArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/** The options of a drop-down list. */
public class ListBoxModel extends ArrayList<ListBoxModel.Option> implements HttpResponse {

    private static final long serialVersionUID = 1L;

    /** One option: what is shown, what is submitted, and whether it is chosen. */
    public static final class Option {
        public String name;
        public String value;
        public boolean selected;

        public Option(String name, String value) {
            this(name, value, false);
        }

        public Option(String name, String value, boolean selected) {
            this.name = name;
            this.value = value;
            this.selected = selected;
        }
    }

    public void add(String name, String value) {
        add(new Option(name, value));
    }

    /** Writes {@code {"values":[{"name","value","selected"}…]}}. */
    @Override
    public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) {
        JSONArray values = new JSONArray();
        for (Option option : this) {
            values.add(new JSONObject().element("name", option.name).element("value", option.value)
                    .element("selected", option.selected));
        }
        rsp.setContentType("application/json;charset=UTF-8");
        rsp.getWriter().print(new JSONObject().element("values", values));
    }
}
