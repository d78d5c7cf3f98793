/* Stand-in for Stapler, used to build and run this plugin outside Jenkins. */
package org.kohsuke.stapler;

import jakarta.servlet.ServletException;

import java.io.IOException;

/** Something that writes itself as the HTTP response, whether returned or thrown. */
public interface HttpResponse {
    void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException, ServletException;
}
