package com.renvevex.lime.hlsdk.client.workbox;

import com.renvevex.libballyhooj.client.models.BriefContact;

import java.util.Date;
import java.util.Map;

import org.jdeferred2.Promise;

/**
 * Contains the methods used for context level messaging.
 * <p>
 * Results are delivered asynchronously through promises.
 */
public interface WorkboxMessageApi extends WorkboxProvider {

    /**
     * Get context contact to use as contact for context level message
     *
     * @return contact for context
     */
    BriefContact getWorkboxContact();

    /**
     * Sends a context level message.
     *
     * @param contextToken ID of context
     * @param recipientId  recipient ID
     * @param content      message content
     * @param expirationAt expiration at date
     * @param type         message type
     * @param metadata     additional metadata
     * @param useStaging   staging flag
     */
    Promise<Map<String, Object>, Throwable, Void> sendWorkboxMessage(
            String contextToken,
            String recipientId,
            String content,
            Date expirationAt,
            int type,
            String metadata,
            boolean useStaging);

    /**
     * Get context message by ID
     *
     * @param contextToken ID of context
     * @param msgNo        message number
     */
    Promise<Map<String, Object>, Throwable, Void> getWorkboxMessageById(
            String contextToken, int msgNo);

    /**
     * Get message updates since provided date
     *
     * @param contextToken ID of context
     * @param date         date filter
     * @param msgId        message ID
     */
    Promise<Object[], Throwable, Void> getWorkboxMessageUpdateSince(
            String contextToken, Date date, int msgId);

    /**
     * Get most recent messages up to count
     *
     * @param contextToken ID of context
     * @param count        total number of messages to retrieve
     */
    Promise<Object[], Throwable, Void> getWorkboxMessageRecentHistory(
            String contextToken, int count);

    /**
     * Get context message history in a direction based on offset
     *
     * @param contextToken ID of context
     * @param msgId        message ID offset
     * @param dir          direction
     * @param count        total number to retrieve
     */
    Promise<Object[], Throwable, Void> getWorkboxMessageHistoryByDirection(
            String contextToken,
            int msgId,
            String dir,
            int count);

    /**
     * Get context messages page by page
     *
     * @param contextToken ID of context
     * @param count        page count
     * @param query        query filter
     */
    Promise<Map<String, Object>, Throwable, Void> getWorkboxMessagesPaginated(
            String contextToken,
            int count,
            Object query);

    /**
     * Delete specific context message
     *
     * @param contextToken ID of context
     * @param msgId        message ID
     */
    Promise<Map<String, Object>, Throwable, Void> deleteWorkboxMessage(
            String contextToken,
            int msgId);

    /**
     * Edit specific context message with new content
     *
     * @param contextToken ID of context
     * @param msgId        message ID of message to update
     * @param newMsgText   new content to replace current message
     */
    Promise<Map<String, Object>, Throwable, Void> editWorkboxMessage(
            String contextToken,
            int msgId,
            String newMsgText);

    /**
     * Resolves with a Boolean rather than a map, unlike the other single-message calls. The
     * history and update queries above resolve with Object arrays, while single messages and
     * paginated pages resolve with maps. Every promise here reports failure as a Throwable and
     * sends no progress updates. The lastReadId is meant to be the ID of the newest message the
     * user has read in this context.
     */
    Promise<Boolean, Throwable, Void> setWorkboxLastReadMessage(
            String contextToken,
            int lastReadId);
}
