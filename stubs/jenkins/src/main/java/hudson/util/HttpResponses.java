/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.util;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.HttpResponse;

/** Jenkins's additions to Stapler's ready-made responses. */
public class HttpResponses extends org.kohsuke.stapler.HttpResponses {

    /** 200 with {@code {"status":"ok","data":…}}. */
    public static HttpResponse okJSON(JSONObject data) {
        return (req, rsp, node) -> {
            rsp.setStatus(200);
            rsp.setContentType("application/json;charset=UTF-8");
            rsp.getWriter().print("{\"status\":\"ok\",\"data\":" + data + "}");
        };
    }
}
