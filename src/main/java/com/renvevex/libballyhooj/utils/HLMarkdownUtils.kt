/*
 * Builds and parses attachment messages written as markdown image nodes whose link uses the gss or
 * galdr scheme. generateAttachMessage writes a node, and getAttachmentsFromMessage reads one back.
 * The reader finds candidate nodes, then pulls the resource id, MIME type, thumbnail id and
 * display name from each with separate regexes. Every parser keeps no state and works on one node
 * string at a time.
 */
package com.renvevex.libballyhooj.utils

import android.net.Uri
import com.renvevex.libballyhooj.message.MessageAttachment
import java.util.regex.Pattern
import timber.log.Timber

object HLMarkdownUtils {

    fun isContainsAttachments(message: String): Boolean {
        // Uses contains, so the node may sit anywhere in the text, unlike isAttachmentMessage,
        // which needs the whole string to be one node.
        return message.contains(Regex("""!\[.*\]\((gss|galdr).*\)"""))
    }

    /**
     * Collects an attachment for every node that has a non-empty resource id, but returns only the
     * first one. It returns null when there is no attachment or when any step throws, since the
     * exception is logged rather than rethrown.
     */
    fun getAttachmentsFromMessage(body: String): MessageAttachment? {
        try {
            var attachments = ArrayList<MessageAttachment>()

            if (!isContainsAttachments(body)) {
                return null
            }

            val nodes = getImageMarkdownNodes(body)

            if (nodes == null) {
                return null
            }

            nodes
                    .forEach {
                        val resourceId = getResourceIdFromAttachmentNode(it)
                        if (!resourceId.isNullOrEmpty()) {
                            val mimeType = getAttachmentMimeType(it)
                            val thumbnailId = getAttachmentThumbnailResourceId(it)
                            val contentName = getAttachmentContentName(it)
                            attachments.add(
                                    MessageAttachment(
                                            resourceId,
                                            mimeType,
                                            thumbnailId,
                                            contentName
                                    )
                            )
                        }
                    }
            if (attachments.isNotEmpty()){
                return attachments[0]
            }

        } catch (e: Exception) {
            Timber.e(e)
        }
        return null
    }

    fun getImageMarkdownNodes(messageBody: String?): List<String>? {
        if (messageBody == null) {
            return null
        }

        val potentialNodes = ArrayList<String>()
        // The .* parts are greedy and do not cross line breaks, so one match runs from the first
        // "![" to the last ")" on its line.
        val regex = Pattern.compile("""[!][\[].*[\]][\(].*[\)]""")
        val m = regex.matcher(messageBody)
        while (m.find()) {
            val node = m.group()
            potentialNodes.add(node)
        }
        return potentialNodes
    }

    fun getResourceIdFromAttachmentNode(imageMarkdownNode: String?): String? {
        if (imageMarkdownNode == null) {
            return null
        }

        val regex = Pattern.compile("""(gss|galdr)\:\/\/([\w-]*)""")
        val m = regex.matcher(imageMarkdownNode)
        val attachmentNodeId = if (m.find()) m.group(2) else null // node id has a capture group of exactly ([\w-]*), so second is the one we want in this case

        return attachmentNodeId
    }

    fun getAttachmentMimeType(message: String?): String {
        if (message == null) {
            return ""
        }

        val items = ArrayList<String>()

        // Matches only letters, digits, '.', '-', '/' and '%', so "image%2Fpng" yields "image/png", the
        // inverse of Uri.encode in generateAttachMessage.
        val regex = Pattern.compile("""hlContentType=[A-Za-z0-9\.\-\/\%]*""")
        val m = regex.matcher(message)
        while (m.find()) {
            // skip the "hlContentType=" prefix and decode the escaped slash and plus
            items.add(m.group().substring(14)
                    .replace("%2F", "/")
                    .replace("%2B", "+"))
        }

        // Only the first hlContentType value counts. A missing parameter gives "" rather than
        // null.
        return if (items.size > 0) items[0] else ""
    }

    fun getAttachmentThumbnailResourceId(message: String?): String? {
        return if (message == null) {
            null
        } else {
            // The lazy group stops at the first "&" or ")", so "hlThumbnail=t1)" gives "t1".
            val regex = Pattern.compile("""hlThumbnail=(.*?)(&|\))""")
            val m = regex.matcher(message)
            if (m.find()) m.group(1) else null
        }
    }

    fun getAttachmentContentName(message: String?): String? {
        return if (message == null) {
            null
        } else {
            val regex = Pattern.compile("""^\!\[(.*)\]""")
            val m = regex.matcher(message)
            if (m.find()) m.group(1) else null
        }
    }

    fun generateAttachMessage(schema: String,
                              filename: String,
                              resourceId: String,
                              thumbnailId: String?,
                              mimeType: String): String {
        // Only the MIME type is URI-encoded ("image/png" becomes "image%2Fpng"). The filename and
        // thumbnail id go in as given, and an empty or null thumbnail id leaves out the
        // hlThumbnail parameter.
        return if (thumbnailId.isNullOrEmpty()) {
            """![${filename}]($schema://$resourceId?hlContentType=${Uri.encode(mimeType)})"""
        } else
            """![${filename}]($schema://$resourceId?hlContentType=${Uri.encode(mimeType)}&hlThumbnail=$thumbnailId)"""
    }

    fun isAttachmentMessage(message: String): Boolean {
        // matches needs the full string to be a single node, and "." does not cross line breaks,
        // so multi-line text never matches.
        return message.matches(Regex("^[!][\\[].*[\\]][\\(](gss|galdr).*[\\)]$"))
    }
}
