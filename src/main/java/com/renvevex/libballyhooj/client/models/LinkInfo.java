/*
 * Groups a link's creator, workflow and session as public final fields; the constructor checks
 * nothing, so any of them may be null.
 */
package com.renvevex.libballyhooj.client.models;

public class LinkInfo {

    public final User linkCreator;
    public final LinkWorkflow workflow;
    public final GaldrSession session;

    public LinkInfo(User linkCreator, LinkWorkflow workflow, GaldrSession session) {
        this.linkCreator = linkCreator;
        this.workflow = workflow;
        this.session = session;
    }
}
