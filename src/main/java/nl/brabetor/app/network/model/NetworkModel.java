/*
 * Holder of settings for a request of the older network layer, filled through setters and read
 * back through getters. The request name is used to label log lines.
 */
package nl.brabetor.app.network.model;

import nl.brabetor.app.network.constants.RequestNameEnum;

/** How a request of the older network layer is sent. */
public class NetworkModel {
    private boolean haveParam;
    private boolean hasAuthToken;
    private RequestNameEnum requestName;
    /**
     * Holds "getNonBody" until setMethodType replaces it.
     */
    private String methodType = "getNonBody";

    public void setHaveParam(boolean haveParam) { this.haveParam = haveParam; }
    public void setHasAuthToken(boolean hasAuthToken) { this.hasAuthToken = hasAuthToken; }
    public void setRequestName(RequestNameEnum requestName) { this.requestName = requestName; }
    public void setMethodType(String methodType) { this.methodType = methodType; }

    public boolean hasAuthToken() { return hasAuthToken; }
    public RequestNameEnum getRequestName() { return requestName; }
    public String getMethodType() { return methodType; }
}
