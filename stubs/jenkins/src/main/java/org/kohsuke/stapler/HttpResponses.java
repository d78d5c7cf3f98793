/* Stand-in for Stapler, used to build and run this plugin outside Jenkins. */
package org.kohsuke.stapler;

/** Ready-made responses. */
public class HttpResponses {

    /** A response that can also be thrown. */
    public abstract static class HttpResponseException extends RuntimeException implements HttpResponse {

        private static final long serialVersionUID = 1L;

        protected HttpResponseException(String message) {
            super(message);
        }
    }

    /** The status with the message as plain text. */
    public static HttpResponseException error(int code, String message) {
        return new HttpResponseException(message) {
            private static final long serialVersionUID = 1L;

            @Override
            public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) {
                // Writes the message as the body; Stapler's error passes it to sendError, and its
                // notFound only sets 404.
                rsp.setStatus(code);
                rsp.setContentType("text/plain;charset=UTF-8");
                rsp.getWriter().print(message);
            }
        };
    }

    public static HttpResponseException notFound() {
        return error(404, "Not Found");
    }

    /** 302 to the URL, as given. */
    public static HttpResponse redirectTo(String url) {
        return (req, rsp, node) -> rsp.sendRedirect(url);
    }
}
