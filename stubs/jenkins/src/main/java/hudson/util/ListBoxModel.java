/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.util;

import java.util.ArrayList;
import java.util.StringJoiner;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

import standin.Values;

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
        StringJoiner values = new StringJoiner(",", "{\"values\":[", "]}");
        for (Option option : this) {
            values.add("{\"name\":" + Values.quote(option.name) + ",\"value\":" + Values.quote(option.value)
                    + ",\"selected\":" + option.selected + "}");
        }
        rsp.setContentType("application/json;charset=UTF-8");
        rsp.getWriter().print(values);
    }
}
