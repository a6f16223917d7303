package com.renvevex.lime.hlsdk.controllers

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.pip.PictureInPictureController
import com.renvevex.lime.hlsdk.controllers.pip.PipController
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingHost
import com.renvevex.lime.hlsdk.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.misc.MediaUtils
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent
import com.renvevex.lime.hlsdk.services.InCallService
import com.renvevex.lime.hlsdk.views.ParticipantAdapter
import com.renvevex.lime.hlsdk.views.ParticipantLayout
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.TouchGestureHandler
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarHost
import java.io.File
import timber.log.Timber

class InCallActivity :
    BaseInCallActivity(),
    ActionBarHost,
    HLDialogFragment.HLDialogListener,
    BackPressHandler,
    ImageUriListener,
    ScreenLifecycle,
    Pausable,
    ParticipantActionsListener,
    OptionsListener,
    PanelListener,
    CallStatusListener,
    ControlsListener,
    ScreenSharingHost,
    PipController {

    companion object

    lateinit var inCallViewModel: InCallViewModel

    var inCallService: InCallService? = null

    var cameraEnabled = false
    var callView: RenderSurfaceView? = null
    var pageIndex = 0

    var alertDialog: AlertDialog? = null
    var pictureInPictureController: PictureInPictureController? = null
    lateinit var gestureRouter: TouchGestureHandler

    // Live View Display
    lateinit var renderFrame: ParticipantLayout
    lateinit var adapter: ParticipantAdapter
    var docSharingMode: DocSharingMode = DocSharingMode.DOC_SHARING_OFF

    lateinit var photoUri: Uri
    lateinit var serviceConnection: ServiceConnection

    fun refreshView() {
        if (cameraEnabled) {
            startDebugStats()
        } else {
            getInCallBinding().debugStatsOverlay.root.visibility = View.GONE
        }
    }

    fun freezePhotoMode() {
        inCallViewModel.photoMode = PhotoMode.PHOTO_MODE_FREEZE
    }

    val currentDocPage: Int?
        get() {
            var docPage: Int? = null
            // Null when no document is being shared.
            if (HLGssVideoManager.INSTANCE.isDocSharing) {
                docPage = getInCallBinding().pdfView.getCurrentPage()
            }

            return docPage
        }

    fun clearAllGestures() {
        inCallViewModel.refreshDocControlsState()

        // The 3D button appears only with AR telestration on and outside picture-in-picture.
        // FAILED keeps the current text and progress.
        if (HLGssVideoManager.INSTANCE.isArTelestrationEnabled && !isInPictureInPictureModeCompat) {
            getInCallBinding().threeDButton.setVisibility(View.VISIBLE)
            val gssSessionState: GssSessionState = HLGssVideoManager.INSTANCE.gssSessionState
            val arTrackingStatus: SessionArTrackingStatus? =
                gssSessionState.sessionArTrackingStatus
            when (arTrackingStatus) {
                SessionArTrackingStatus.AR_TRACKING_SUCCESS -> {
                    getInCallBinding().threeDButtonText.setText(R.string.three_d)
                    getInCallBinding().threeDProgress.setVisibility(View.GONE)
                }
                SessionArTrackingStatus.AR_TRACKING_FAILED -> {
                }
                SessionArTrackingStatus.AR_TRACKING_TRYING_AGAIN -> {
                    getInCallBinding().threeDButtonText.setText(R.string.three_d_processing)
                    getInCallBinding().threeDProgress.setVisibility(View.VISIBLE)
                }
                null -> Timber.e("Error finding button")
                else -> {
                }
            }
        } else {
            getInCallBinding().threeDButton.visibility = View.GONE
        }
    }

    fun checkDocSharing() {
        if (HLGssVideoManager.INSTANCE.isDocSharing) {
            refreshRenderSurface()
            // A first-frame event is raised directly after refreshing the surface.
            onFirstFrameReady(FirstFrameReadyEvent())
        }
    }

    fun getLayoutMode(): ParticipantLayout.PartyMode {
        var mode: ParticipantLayout.PartyMode = ParticipantLayout.PartyMode.TWO_PARTY
        // Counts only remote participants. One remote participant keeps the two-party layout.
        if (HLGssVideoManager.INSTANCE.remoteParticipants.size > 1) {
            mode = ParticipantLayout.PartyMode.MULTI_PARTY
        }
        return mode
    }

    /**
     * Pages hold four participants each. Steps back until the page's first slot (pageIndex * 4 +
     * 1) is within the count. With 5 participants, page 2 needs slot 9, so it falls to page 1
     * (slot 5 fits). With no participants the index goes to -1 and is reset to 0.
     */
    fun clampPageIndex() {
        val remoteCount = HLGssVideoManager.INSTANCE.participants.size
        var isDone = false
        while (!isDone) {
            if (pageIndex * 4 + 1 > remoteCount) {
                pageIndex--
            } else {
                isDone = true
            }
            if (pageIndex < 0) {
                pageIndex = 0
                isDone = true
            }
        }
    }

    fun getLocalRole(): RoleType {
        // A null role falls back to FACE_TO_FACE.
        return HLGssVideoManager.INSTANCE.localRoleType.value ?: return RoleType.FACE_TO_FACE
    }

    fun updateMicIcon() {
        // When the controls or microphone state is absent, this defaults to true and the mic-on
        // icon is shown.
        val canMute = inCallViewModel.cameraControlsStateLive.value?.microphoneButtonUiState?.isOn ?: true
        var iconId: Int = if (!canMute) {
            R.drawable.hltheme_ic_mic_off
        } else {
            R.drawable.hltheme_ic_mic_on
        }
        val icon: Drawable? = ContextCompat.getDrawable(this, iconId)
        getInCallBinding().micButton.setImageDrawable(icon)
    }

    /**
     * A pause followed by a resume restarts the existing surface. The face-to-face layout is also
     * rebuilt.
     */
    fun refreshRenderer() {
        val currView: RenderSurfaceView? = callView
        if (currView != null) {
            currView.onPause()
            currView.onResume()
        }
        if (HLGssVideoManager.INSTANCE.localRoleType.value == RoleType.FACE_TO_FACE) {
            updateRenderLayout()
        }
    }

    /**
     * Configures the primary render layout
     */
    fun updateRenderLayout() {
        val localRole: RoleType? = HLGssVideoManager.INSTANCE.localRoleType.value
        if (localRole == RoleType.FACE_TO_FACE) {
            if (callView != null) {
                // Face-to-face pauses the custom surface. The log line names the following call as
                // switching to basic.
                callView!!.onPause()
            }

            val videoStreamService = HLGssVideoManager.INSTANCE.videoStreamService
            videoStreamService?.let {
                Timber.d("andrsdk-398 switching to basic")
                it.onSessionError()
            }

            // The page indicator shows only when more than four participants do not fit on one
            // page.
            if (HLGssVideoManager.INSTANCE.participants.size > 4) {
                getInCallBinding().pageIndicator.setVisibility(View.VISIBLE)
                // Rounds up, so 9 participants give 3 pages.
                val numPages: Int = Math.ceil((HLGssVideoManager.INSTANCE.participants.size / 4.0f).toDouble()).toInt()
                // Only three indicator views exist, so the layout must contain ids page0 to page2.
                // Any dots beyond the page count are hidden.
                for (i in 0..2) {
                    val pageId = "page$i"
                    val id: Int = getResources().getIdentifier(pageId, "id", getPackageName())
                    val v: View = findViewById(id)
                    if (i + 1 > numPages) {
                        v.visibility = View.GONE
                    } else {
                        v.visibility = View.VISIBLE
                    }
                    onPageScrolled(i)
                }
                setPageImage(getInCallBinding().renderFrameViewPager.getCurrentItem())
            } else {
                getInCallBinding().pageIndicator.visibility = View.GONE
            }

            // Clamp before binding so the stream range starts inside the participant list after it
            // shrinks.
            clampPageIndex()
            bindParticipantStreams()
            adapter.setParticipantCount(HLGssVideoManager.INSTANCE.participants.size)
        } else {
            getInCallBinding().pageIndicator.visibility = View.GONE

            // The surface is created once and reused on later calls.
            if (callView == null) {
                callView = RenderSurfaceView(this, gestureRouter)
            }

            if (callView != null) {
                callView!!.onResume()
            }

            renderFrame.bindRenderSurface(callView, ParticipantLayout.PartyMode.COOP)
            adapter.setParticipantCount(HLGssVideoManager.INSTANCE.participants.size)
            // Binding happens in COOP mode before the manager switches to the custom renderer.
            HLGssVideoManager.INSTANCE.switchToCustomRenderer()
        }
        // The pager is hidden only for SOURCE_PREVIEW, in either branch.
        getInCallBinding().renderFrameViewPager.setVisibility(if (localRole == RoleType.SOURCE_PREVIEW) View.GONE else View.VISIBLE)
    }

    /**
     * Page 1 requests streams from index 4 to 7.
     */
    fun bindParticipantStreams() {
        renderFrame.updateParticipantStreams(
            HLGssVideoManager.INSTANCE.getParticipantStreams(
                pageIndex * 4,
                pageIndex * 4 + 3
            ),
            getLayoutMode()
        )
    }

    fun giveHelpOnPhoto() {
        if (PermissionsUtil.checkCameraPermission(this)) {
            // we got permission
            // launching Implicit Intent for camera using MediaStore.ACTION_IMAGE_CAPTURE
            val takePictureIntent: Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val imageFile: File = MediaUtils.getInstance().createTmpImageFile(this)
            createPhotoUri(imageFile)
            // createPhotoUri sets photoUri. An empty URI means no capture is started.
            if (photoUri != Uri.EMPTY) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                val resInfoList: List<ResolveInfo> = getPackageManager().queryIntentActivities(
                    takePictureIntent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )
                // The output URI is written by whichever app handles the capture. Every matching
                // activity gets read and write access.
                for (resolveInfo in resInfoList) {
                    val packageName: String = resolveInfo.activityInfo.packageName
                    grantUriPermission(
                        packageName,
                        photoUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
                try {
                    // The external camera is marked active before launching. It is reset if no
                    // camera app exists.
                    HLGssVideoManager.INSTANCE.cameraStateMachine.setExternalCameraActive(true)
                    // The result comes back with request code 300.
                    startActivityForResult(takePictureIntent, 300)
                } catch (e: ActivityNotFoundException) {
                    Timber.e(e, "No camera app installed")
                    HLGssVideoManager.INSTANCE.cameraStateMachine.setExternalCameraActive(false)
                }
            }
        } else {
            // asking for the camera permission from the user
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 3)
        }
    }
}
