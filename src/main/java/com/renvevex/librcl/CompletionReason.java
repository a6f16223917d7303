package com.renvevex.librcl;

/**
 * Why a request ended without a normal response; this is reported through notifyFailure.
 */
public enum CompletionReason {

	/** The timeout expired */
	TIMEOUT,
	/** The connection failed */
	CONNECTION_FAILED,
	/** The connection was replaced */
	CONNECTION_REPLACED,
	/** The response was canceled */
	RESPONSE_CANCELED,
	/** The connection was stopped */
	STOPPED;

}
