package com.renvevex.lime.hlsdk.models.gss

/**
 * One resource transfer as the UI shows it: what is sent or received, by whom, and how far it got.
 */
data class ProgressEntry(
    val status: UploadStatus = UploadStatus.UPLOADING,
    val senderId: String = "",
    val resourceId: String = "",
    val resourceKind: ResourceKind = ResourceKind.PHOTO,
    val progress: Int = 0,
    val isTransmitting: Boolean = false,
) {
    enum class ResourceKind { PHOTO, DOCUMENT, VIDEO }

    enum class UploadStatus { UPLOADING, DOWNLOADING }
}
