/*
 * Lists link workflows with numeric codes 0 and 1 and maps a code back to a workflow.
 */
package com.renvevex.libballyhooj.client.models;

public enum LinkWorkflow {
  SEND_VIDEO_REQUEST(0),
  GET_SESSION_AUTH(1);

  public final int workflowInt;

  LinkWorkflow(int workflowInt) {
    this.workflowInt = workflowInt;
  }

  public static LinkWorkflow[] getAll() {
    return new LinkWorkflow[] {
        SEND_VIDEO_REQUEST,
        GET_SESSION_AUTH,
    };
  }

  /**
   * Any code other than 0 or 1, such as 5 or -1, falls back to SEND_VIDEO_REQUEST.
   */
  public static LinkWorkflow fromInt(int workflowInt) {
    for (LinkWorkflow type : LinkWorkflow.values()) {
      if (type.getWorkflowInt() == workflowInt) {
        return type;
      }
    }
    return SEND_VIDEO_REQUEST;
  }

  public int getWorkflowInt() {
    return workflowInt;
  }
}
