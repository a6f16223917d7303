/*
 * Holds MIME type strings and predicates that sort a type string into image, video, audio or PDF
 * by prefix, substring or exact match. The prefix and substring tests throw NullPointerException
 * on a null type. The equals-based tests return false for null.
 */
package com.renvevex.lime.hlsdk.core.android_util;

public class ExtensionConstants {
	public static final String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
	public static final String MIME_TYPE_IMAGE_JPG = "image/jpg";
	public static final String MIME_TYPE_IMAGE_PNG = "image/png";
	public static final String MIME_TYPE_PDF = "application/pdf";
	public static final String MIME_TYPE_TEXT = "text/plain";
	public static final String MIME_TYPE_VIDEO_MP4 = "video/mp4";
	public static final String MIME_TYPE_AUDIO_MP3 = "audio/mpeg";

	public static boolean isImageMimeType(String type) {
		return type.startsWith("image");
	}

	public static boolean isImageSVGMimeType(String type) {
		return type.startsWith("image") && type.contains("svg");
	}

	/**
	 * Exact, case-sensitive match, so "image/gif", "IMAGE/PNG" or "image/jpeg; q=1" all give
	 * false.
	 */
	public static boolean isNativelySupportedImageType(String type) {
		return
			MIME_TYPE_IMAGE_JPEG.equals(type) ||
			MIME_TYPE_IMAGE_PNG.equals(type) ||
			MIME_TYPE_IMAGE_JPG.equals(type);
	}

	public static boolean isVideoMimeType(String type) {
		return type.startsWith("video");
	}

	public static boolean isAudioMimeType(String type) {
		return type.startsWith("audio");
	}

	public static boolean isPDFMimeType(String type) {
		return MIME_TYPE_PDF.equals(type);
	}

	/**
	 * Drops any image type containing "tiff": "image/tiff" gives false, while "image/png" gives
	 * true.
	 */
	public static boolean isImageCanBeShown(String type) {
		return ExtensionConstants.isImageMimeType(type) && !type.contains("tiff");
	}
}
