/*
 * Manages the cameras used during a call: back and front hardware cameras found at construction,
 * an AR camera added once ARCore is installed, and an external camera with id 102 added when it
 * connects. The selection paths (pause, reset, stop, swapCamera, switchToCameraIndex,
 * selectCameraForRole) all end in switchToCamera. switchToCamera releases the old camera, updates
 * rotation and the shared cameraSetup, and reopens only if the old camera was open. release()
 * opens the active camera with cameraSetup and reports its CameraType to HLGssVideoManager. Camera
 * callbacks send frames to BufferManager, freezes to uploads and high-res shots to a one-shot
 * callback, while camera objects get cameraThread's looper.
 */
package com.renvevex.lime.hlsdk.controllers

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Display
import android.view.OrientationEventListener
import android.view.WindowManager
import com.google.ar.core.ArCoreApk
import com.helplightning.camera.BaseHLCamera
import com.helplightning.camera.CallProfile
import com.helplightning.camera.FrozenState
import com.helplightning.camera.HLCameraCallback
import com.helplightning.camera.HLCameraInterface
import com.helplightning.camera.HLCameraSetup
import com.renvevex.libballyhooj.gss.models.CameraType
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.lime.hlsdk.misc.MediaFileHelper
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.renderer.BufferManager
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera
import com.renvevex.lime.hlsdk.models.renderer.camera.AndroidHardwareCamera
import com.renvevex.lime.hlsdk.models.renderer.camera.HLCamera
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.services.InCallService
import com.renvevex.lime.zebracamera.HLZebraCamera
import com.renvevex.lime.zebracamera.HudUtils
import timber.log.Timber
import java.util.Locale

class InCallCameraController internal constructor(
  private val service: InCallService
) : Application.ActivityLifecycleCallbacks, HLCameraCallback, CameraControls, CallControlsListener {

  /**
   * Refers to the HLGssVideoManager object itself, so videoManager and HLGssVideoManager are used
   * interchangeably below.
   */
  private val videoManager = HLGssVideoManager
  private val mainHandler: Handler
  /**
   * Its looper drives HLCamera and every ARCamera handler; stopCapture quits it with quitSafely.
   */
  private val cameraThread: HandlerThread
  private val hlCamera: HLCamera
  /**
   * One setup is shared by every openCamera call. switchToCamera, onCameraOpened and
   * setCallQuality change its cameraId and callProfile, and the changes take effect on the next
   * release().
   */
  private val cameraSetup: HLCameraSetup
  /**
   * Re-sorted on every add, so the indices used by pause, reset and swapCamera follow
   * BaseHLCamera's natural ordering, not the order in which cameras were added.
   */
  private val cameras: CameraList
  private var activeCamera: BaseHLCamera? = null
  private var inCallActivity: InCallActivity? = null
  /**
   * Last display rotation passed to the camera; OrientationListener compares against it so only a
   * real rotation change triggers updateRotation.
   */
  private var rotation = 0
  /**
   * Non-null while a high-res capture is pending; it is cleared after one success or error.
   */
  private var highResCallback: ((ByteArray?, Int) -> Unit)? = null

  private var arCamera: ARCamera? = null
  private var arCoreReady = false
  /**
   * True when ARCore reports the device as supported, whether installed or still installable.
   */
  private var arCapable = false
  /**
   * Once an install has been requested, later requestInstall calls pass false as the
   * user-requested flag.
   */
  private var installRequested = false
  /**
   * A single Runnable instance, so that removeCallbacks in stopCapture cancels every pending
   * retry.
   */
  private val arCoreRetry = Runnable { checkArCoreAvailability() }
  private val display: Display
  private val orientationListener: OrientationEventListener
  /**
   * Created only in setInCallActivity; while it is null, the lifecycle, screen-share and
   * activity-result forwarding do nothing.
   */
  private var zebraCamera: HLZebraCamera? = null

  init {
    mainHandler = Handler(Looper.getMainLooper())
    cameraThread = HandlerThread("hl_camera_thread", 10)
    // The thread must be started before HLCamera is built, because its looper is needed here.
    cameraThread.start()
    hlCamera = HLCamera(this, cameraThread.looper, mainHandler)
    cameraSetup = HLCameraSetup(
        Camera.CameraInfo.CAMERA_FACING_BACK,
        videoManager.deviceCallProfileLimit
    )
    cameras = CameraList()

    display = service.getSystemService(Context.WINDOW_SERVICE).let {
      (it as WindowManager).defaultDisplay
    }

    orientationListener = createOrientationListener(service).apply {
      enable()
    }

    val cameraInfo = Camera.CameraInfo()
    // getCameraInfo throws RuntimeException when no camera has this id, so that camera is simply
    // left out. The list may end up empty, and pause and reset return early in that case.
    try {
      Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, cameraInfo)
      cameras.add(
          AndroidHardwareCamera(
              hlCamera,
              Camera.CameraInfo.CAMERA_FACING_BACK
          )
      )
    } catch (ex: RuntimeException) {
      Timber.e(ex, "no back facing camera")
    }
    try {
      Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraInfo)
      cameras.add(
          AndroidHardwareCamera(
              hlCamera,
              Camera.CameraInfo.CAMERA_FACING_FRONT
          )
      )
    } catch (ex: RuntimeException) {
      Timber.e(ex, "no front facing camera")
    }

    // inCallActivity is still null here, so an install request at this point only schedules a
    // retry.
    checkArCoreAvailability()
  }

  override fun onConfigurationChanged() {
    for (camera in cameras) camera.onConfigurationChanged()
  }

  /**
   * Re-enables the listener disabled by stopCapture and retries the install if ARCore is capable
   * but not ready. It then opens the active camera through release(), which does nothing when
   * there is none.
   */
  override fun start() {
    orientationListener.enable()
    if (!arCoreReady && arCapable) requestArCoreInstall()
    release()
  }

  override fun pause() {
    var selectedCamera: BaseHLCamera? = null
    // first appropriate camera, leaving out the last one in the list
    for (i in 0 until cameras.size - 1) {
      if (cameras[i].isCameraAppropriate) {
        selectedCamera = cameras[i]
        break
      }
    }

    if (selectedCamera == null) {
      if (cameras.size <= 0) {
        return
      }
      selectedCamera = cameras[0]
    }

    switchToCamera(selectedCamera)
  }

  override fun trySetVideoEnabled(enabled: Boolean): Boolean {
    // Returns true when the requested state differs from the open state, or whenever the camera is
    // frozen. For example, enabled=true on an open, unfrozen camera gives false.
    return enabled != isCameraOpen || getFrozenState() != FrozenState.NOT_FROZEN
  }

  fun switchToCamera(hlc: BaseHLCamera) {
    Timber.d("switchToCamera = %s", hlc)
    // Read before the old camera is released, so the new camera is opened only when the previous
    // one was open.
    val wasOpen = activeCamera?.isCameraOpen ?: false

    if (hlc != activeCamera) {
      activeCamera?.releaseCamera() ?: Unit
      activeCamera = hlc
      updateRotation()
      cameraSetup.cameraId = hlc.openCameraId
    }

    // When hlc is already active and open, this calls openCamera again on the same camera.
    if (wasOpen) release()
  }

  override fun switchToCameraIndex(idx: Int) {
    // The same "AR Camera" filter as getCameraNames and getActiveCameraIndex, so an index from
    // those lists maps to the same camera. An out-of-range index falls back to reset().
    val includedCameras: List<BaseHLCamera> = cameras.filter {
      it.name != "AR Camera"
    }
    if (idx in includedCameras.indices) {
      switchToCamera(includedCameras[idx])
    } else {
      reset()
    }
  }

  override fun selectBackCamera() {
    // Does nothing if the back camera is already active. If no camera has the back id,
    // selectCameraById falls back to pause().
    if (activeCamera == null || activeCamera!!.openCameraId != Camera.CameraInfo.CAMERA_FACING_BACK) {
      selectCameraById(Camera.CameraInfo.CAMERA_FACING_BACK)
    }
  }

  override fun stop() {
    if (activeCamera == null || activeCamera!!.openCameraId != Camera.CameraInfo.CAMERA_FACING_BACK) {
      selectCameraById(Camera.CameraInfo.CAMERA_FACING_BACK)
    }
  }

  /**
   * Disables rotation tracking, cancels ARCore retries, tears down the AR camera and quits the
   * camera thread. quitSafely still runs messages that are already due.
   */
  override fun stopCapture() {
    orientationListener.disable()
    mainHandler.removeCallbacks(arCoreRetry)

    if (arCamera != null) arCamera!!.tearDown()
    arCamera = null

    cameraThread.quitSafely()
    zebraCamera?.shutdown()
  }

  override fun swapCamera() {
    if (cameras.size > 0) {
      var index = 0
      activeCamera?.also {
        Timber.d("ZEBRA cameraSwap ${it.openCameraId}")
        // If the active camera is no longer in the list, indexOf gives -1 and the increment makes
        // it 0. With two cameras and index 1 active, (1+1) % 2 = 0 wraps to the first.
        index = cameras.indexOf(it)
      }

      index++
      switchToCamera(cameras[index % cameras.size])
      // switchToCamera only updates rotation when the camera changes; this call also covers a
      // one-camera list.
      updateRotation()
    }
  }

  override fun checkArCore() = checkArCoreAvailability()

  fun setArCoreReady(isReady: Boolean) {
    arCamera?.also { it.setArCoreReady(isReady) }
    arCoreReady = isReady
    // Passes arCapable, not isReady, to the video manager.
    videoManager.updateIsArCapable(arCapable)
  }

  override fun reset() {
    var selectedCamera: BaseHLCamera? = null
    // last appropriate camera, leaving out the first one in the list
    for (i in cameras.size - 1 downTo 1) {
      if (cameras[i].isCameraAppropriate) {
        selectedCamera = cameras[i]
        break
      }
    }
    if (selectedCamera == null) {
      if (cameras.size <= 0) {
        return
      }
      selectedCamera = cameras[cameras.size - 1]
    }
    switchToCamera(selectedCamera)
  }

  override fun isThisCameraActive(hlci: HLCameraInterface?): Boolean {
    return hlci == activeCamera
  }

  fun initArCamera() {
    // Does nothing once an AR camera exists. An unsupported one is torn down and cleared from the
    // telestration model, so a later call tries again.
    if (arCamera != null) return

    val thisArCamera = ARCamera(
        this,
        Handler(cameraThread.looper),
        mainHandler,
        arCoreReady
    )
    thisArCamera.setup(service)
    arCamera = thisArCamera
    if (thisArCamera.isSupported) {
      thisArCamera.setCurrentRotation(display.rotation)
      TelestrationManager.getInstance().telestrationModelAR.setARCamera(arCamera)
      thisArCamera.setDelegate(HLGssVideoManager)
      // Adding re-sorts the list. The role-based reselection runs only if some camera is already
      // active.
      cameras.add(thisArCamera)
      if (activeCamera != null) {
        selectCameraForRole()
      }
    } else {
      thisArCamera.tearDown()
      arCamera = null
      TelestrationManager.getInstance().telestrationModelAR.setARCamera(null)
    }
  }

  override fun onActivityCreated(
    activity: Activity,
    savedInstanceState: Bundle?
  ) {
    Timber.d("ZEBRA onActivityCreated: %s", activity.localClassName)
    zebraCamera?.onActivityCreated(activity, savedInstanceState)
  }

  override fun onActivityStarted(activity: Activity) {
    Timber.d("ZEBRA onActivityStarted: %s", activity.localClassName)
    zebraCamera?.onActivityStarted(activity)
  }

  override fun onActivityResumed(activity: Activity) {
    Timber.d("ZEBRA onActivityResumed: %s", activity.localClassName)
    zebraCamera?.onActivityResumed(activity)
  }

  override fun onActivityPaused(activity: Activity) {
    Timber.d("ZEBRA onActivityPaused: %s", activity.localClassName)
    zebraCamera?.onActivityPaused(activity)
  }

  override fun onActivityStopped(activity: Activity) {
    Timber.d("ZEBRA onActivityStopped: %s", activity.localClassName)
    zebraCamera?.onActivityStopped(activity)
  }

  override fun onActivitySaveInstanceState(
    activity: Activity,
    outState: Bundle
  ) {
  }

  override fun onActivityDestroyed(activity: Activity) {
    Timber.d("ZEBRA onActivityDestroyed: %s", activity.localClassName)
    zebraCamera?.onActivityDestroyed(activity)
  }

  override fun startScreenShare() {
    activeCamera?.also {
      // Acts only when the active camera has the id that onExternalCameraConnected assigns to
      // zebraCamera.
      if (it.openCameraId == 102) {
        zebraCamera?.onUserWantsToShareScreen()
      }
    }
  }

  override fun stopScreenShare() {
    activeCamera?.also {
      if (it.openCameraId == 102) {
        zebraCamera?.onUserWantsToStopScreenShare()
      }
    }
  }

  /**
   * Releases the active camera without reopening it; a later release() opens it again.
   */
  override fun resume() {
    if (activeCamera != null) {
      activeCamera!!.releaseCamera()
    }
  }

  override fun isRunning(): Boolean =
    activeCamera?.setTorch(!isTorched) ?: false

  override val isTorched: Boolean
    get() = activeCamera?.isTorched ?: false

  override val isCameraOpen: Boolean
    get() = activeCamera?.isCameraOpen ?: false

  fun isFrozenMatching(freezeStatus: Boolean): Boolean {
    if (activeCamera == null) return false

    // True when the requested change can take effect: freezing needs an unfrozen camera, and
    // unfreezing needs a frozen one.
    return if (freezeStatus)
      activeCamera!!.frozenState === FrozenState.NOT_FROZEN
    else
      activeCamera!!.frozenState !== FrozenState.NOT_FROZEN
  }

  override fun setSpeakerOn(isOn: Boolean) {
    // Together with isFrozenMatching this makes repeated calls with the same value do nothing.
    // true freezes the frame; false restarts the preview and notifies the activity.
    if (activeCamera != null && activeCamera!!.isCameraOpen && isFrozenMatching(isOn)) {
      if (isOn) {
        activeCamera!!.freeze()
      } else {
        activeCamera!!.startPreview()
        inCallActivity?.onPreviewResumed()
      }
    }
  }

  override fun getFrozenState(): FrozenState? {
    // With no active camera this reports NOT_FROZEN.
    return activeCamera?.frozenState ?: FrozenState.NOT_FROZEN
  }

  override fun setInCallActivity(activity: InCallActivity) {
    inCallActivity = activity
    // zebraCamera is created on the first qualifying activity; later activities are rebound
    // through setActivity instead.
    if (HudUtils.isSix15AppInstalled(service) || isZebraDevice()) {
      inCallActivity?.also {
        zebraCamera?.also { camera ->
          camera.setActivity(it)
        } ?: run {
          zebraCamera = HLZebraCamera(it, this)
        }
      }
    }
  }

  override fun setFrameListener(callback: (ByteArray?, Int) -> Unit) {
    // Only one high-res capture at a time. The callback is cleared in onHighResPictureCaptured and
    // onHighResPictureCaptureError. If the camera is closed, the pending screenshot is cancelled
    // instead.
    if (highResCallback == null) {
      if (activeCamera != null && activeCamera!!.isCameraOpen) {
        highResCallback = callback
        activeCamera!!.takeHighResPicture()
      } else {
        Timber.d("camera not open")
        onHighResPictureCaptureError()
      }
    } else {
      Timber.d("camera already taking high res photo")
    }
  }

  override fun onHighResPictureCaptureError() {
    // Cancels by the screen capture manager's current requestId, so the pending screenshot ends
    // even when no capture was started.
    highResCallback = null
    val manager = HLGssVideoManager.screenCaptureManager
    manager.cancelScreenshot(manager.requestId)
  }

  fun selectCameraById(cameraId: Int) {
    // Takes the first camera whose openCameraId matches; if none matches, it falls back to
    // pause().
    val camera = cameras.firstOrNull {
      it.openCameraId == cameraId
    }

    if (camera != null) {
      switchToCamera(camera)
    } else {
      pause()
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Only a RESULT_OK result for request code 1984 is passed on, and only when zebraCamera
    // exists.
    if (zebraCamera != null
        && requestCode == 1984
        && resultCode == Activity.RESULT_OK
    ) {
      zebraCamera?.setupMediaProjection(activity, resultCode, data)
    }
  }

  override fun getCameraNames(): Array<String> {
    return cameras.filter {
      it.name != "AR Camera"
    }.map {
      it.name
    }.toTypedArray()
  }

  override fun getActiveCameraIndex(): Int {
    return cameras.filter {
      it.name != "AR Camera"
    }.indexOf(activeCamera).takeIf {
      it != -1
    } ?: 0
  }

  override fun setCallQuality(status: HLCallQuality.Status) {
    // These statuses are ignored. Other statuses map to SD (R480P) or HD (all the rest).
    if ((status === HLCallQuality.Status.AUDIO_PLUS) || (status === HLCallQuality.Status.UNKNOWN)) return

    val requestedProfile = status.toCallProfile()
    if (requestedProfile === CallProfile.AUDIO_PLUS) return

    if (requestedProfile === cameraSetup.callProfile) return

    val heightMax = videoManager.deviceCallProfileLimit
    // Applied only when the requested profile's ordinal does not exceed the device limit's
    // ordinal; a null limit blocks every change. The camera is then reopened so the new profile
    // takes effect.
    if (heightMax != null && (requestedProfile.ordinal <= heightMax.ordinal)) {
      cameraSetup.callProfile = status.toCallProfile()
      release()
    }
  }

  override fun release() {
    activeCamera?.also { camera ->
      Timber.d("andrsdk-97 openActiveCamera for real")
      // The camera ids are mapped to the type reported for the stream: 101 to AR_CORE, 102 to
      // ZEBRA, and any unknown id to DEFAULT.
      videoManager.cameraType = when(camera.openCameraId) {
        Camera.CameraInfo.CAMERA_FACING_BACK -> CameraType.BACK
        Camera.CameraInfo.CAMERA_FACING_FRONT -> CameraType.FRONT
        101 -> CameraType.AR_CORE
        102 -> CameraType.ZEBRA
        else -> CameraType.DEFAULT
      }
      camera.openCamera(cameraSetup)
    }
  }

  /* CameraCallback methods */
  override fun onCameraOpened(cameraId: Int) {
    Timber.d("andrsdk-97 onCameraOpened: %s", cameraId)
    // With no stream service, rotation, cameraSetup and the buffer ring are left unchanged.
    if (videoManager.videoStreamService == null) return
    Timber.d("ANDRSDK-1177 onCameraOpened: role = %s", inCallActivity?.getLocalRole())

    updateRotation()
    cameraSetup.cameraId = cameraId
    HLGssVideoManager.updateVideoBufferRing()
  }

  override fun onCameraOpenError(cameraId: Int) {
    Timber.e("onCameraOpenError for cameraId: $cameraId")
  }

  override fun onCameraReleased() {}

  override fun onExternalCameraConnected(cameraId: Int) {
    // Only zebraCamera and id 102 are handled. The contains check keeps a reconnect from adding
    // the camera twice.
    val camera = zebraCamera ?: return
    if (cameraId == 102) {
      if (!cameras.contains(camera)) {
        cameras.add(camera)
      }
      switchToCamera(camera)
    }
  }

  override fun onExternalCameraDisconnected(cameraId: Int) {
    if (cameraId == 102) {
      // Removes the external camera and lets the local role choose the next camera.
      zebraCamera?.also { cameras.remove(it) }
      selectCameraForRole()
    }
  }

  override fun onFrozenImageCaptured(
    frozenImage: ByteArray,
    frozenImageFormat: Int,
    isUntilViewed: Boolean
  ) {
    try {
      val bitmap = MediaFileHelper.decodeFrozenImage(service, frozenImage, frozenImageFormat)
      val callback = videoManager.uploadResourceForFreeze("Frozen Image", bitmap)
      if (isUntilViewed) {
        // For until-viewed freezes, AR photo metadata is updated when the upload callback fires.
        callback.addCallback { vm: Any? ->
          HLGssVideoManager.updatePhotoArMetaData()
          true
        }
      }
    } catch (e: Exception) {
      // Any decode or upload failure is reported to the activity rather than propagated.
      Timber.e(e, "Error freezing")
      inCallActivity?.handleSaveImageError()
    }
  }

  override fun onCameraFreezeStateChanged(frozenState: FrozenState?) {
    if (videoManager.videoStreamService == null) return

    // Only a receiver reacts. If its camera reports NOT_FROZEN while the manager is still frozen,
    // the freeze is re-applied and photo mode restored.
    if (service.localRoleType === RoleType.RECEIVER && frozenState != null) {
      when (frozenState) {
        FrozenState.NOT_FROZEN -> {
          if (!videoManager.isFrozen) return
          setSpeakerOn(true)
          inCallActivity?.freezePhotoMode()
        }
        else -> {
        }
      }
    }
  }

  override fun onFrameCaptured(
    frameData: ByteArray,
    imageFormat: Int,
    width: Int,
    height: Int,
    rotatedRotationDegrees: Int
  ) {
    // Frames go straight into the shared NV21 buffer ring with the camera's dimensions.
    BufferManager.writeNV21ToRing(frameData, imageFormat, width, height)
  }

  override fun onHighResPictureCaptured(frameData: ByteArray, imageFormat: Int) {
    // Invoked once and then cleared, so the next setFrameListener call can start a new capture.
    highResCallback?.invoke(frameData, imageFormat)
    highResCallback = null
  }

  fun selectCameraForRole() {
    // SOURCE_PREVIEW prefers the back camera, FACE_TO_FACE uses pause's first-appropriate choice,
    // and every other role uses reset's last-appropriate choice.
    if (service.localRoleType === RoleType.SOURCE_PREVIEW) {
      stop()
    } else if (service.localRoleType === RoleType.FACE_TO_FACE) {
      pause()
    } else {
      reset()
    }
  }

  fun isZebraDevice(): Boolean {
    // A case-insensitive substring match, using Locale.ROOT so the result does not depend on the
    // device locale.
    return Build.MANUFACTURER.lowercase(Locale.ROOT).contains("zebra")
  }

  private fun checkArCoreAvailability() {
    // Skipped when on-field telestration is off or the device limit ranks below HD by ordinal; the
    // !! throws if the limit is null.
    if (!videoManager.isTelestrationOnFieldEnabled() || videoManager.deviceCallProfileLimit!!.getOrdinal() < CallProfile.HD.getOrdinal()) return

    val availability: ArCoreApk.Availability = ArCoreApk.getInstance().checkAvailability(service)
    // Transient results are retried every retryDelayMs. They also fall into the else branch,
    // marking the device not capable until a final answer arrives.
    if (availability.isTransient) scheduleArCoreRetry()

    when (availability) {
      ArCoreApk.Availability.SUPPORTED_INSTALLED -> {
        arCapable = true
        setArCoreReady(true)
        initArCamera()
      }
      ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD,
      ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED -> {
        arCapable = true
        setArCoreReady(false)
        requestArCoreInstall()
      }
      else -> {
        arCapable = false
        setArCoreReady(false)
      }
    }
  }

  private fun requestArCoreInstall() {
    // Without an activity, the whole availability check is retried later, since requestInstall
    // needs one.
    if (inCallActivity == null) {
      scheduleArCoreRetry()
    } else {
      try {
        // The first call passes true; after INSTALL_REQUESTED, later calls pass false.
        val status = ArCoreApk.getInstance().requestInstall(inCallActivity, !installRequested)
        when (status) {
          ArCoreApk.InstallStatus.INSTALL_REQUESTED -> installRequested = true
          ArCoreApk.InstallStatus.INSTALLED -> {
            setArCoreReady(true)
            initArCamera()
            Timber.d("andr-1715 arcore installed")
          }
          else -> {
          }
        }
      } catch (ex: Exception) {
        Timber.e(ex, "error requesting ARCore install")
      }
    }
  }

  private fun scheduleArCoreRetry() = mainHandler.postDelayed(arCoreRetry, retryDelayMs)

  private fun HLCallQuality.Status.toCallProfile(): CallProfile =
    when (this) {
      HLCallQuality.Status.AUDIO_PLUS -> CallProfile.AUDIO_PLUS
      HLCallQuality.Status.R480P -> CallProfile.SD
      else -> CallProfile.HD
    }

  protected fun updateRotation() {
    // The camera's returned value, not the raw display rotation, is passed to the stream's
    // setVideoQuality; it is 0 with no camera.
    rotation = display.rotation
    val newRotation = activeCamera?.setCurrentRotation(rotation) ?: 0
    Timber.d("rotation: %s", newRotation)

    videoManager.videoStreamService?.also {
      it.setVideoQuality(newRotation)
    }
  }

  protected fun createOrientationListener(context: Context): OrientationEventListener = OrientationListener(context, this)

  companion object {
    // Delays in milliseconds
    const val retryDelayMs = 200L
  }

  /**
   * Updates the camera rotation when the display rotation has changed.
   */
  private class OrientationListener(
    context: Context,
    private val controller: InCallCameraController
  ) : OrientationEventListener(context) {
    override fun onOrientationChanged(orientation: Int) {
      // updateRotation stores display.rotation, so only the first event after a real rotation
      // triggers an update.
      if (controller.rotation != controller.display.rotation) {
        Timber.d("onOrientationChanged orientation: $orientation display: ${controller.display.rotation}")
        controller.updateRotation()
      }
    }
  }

  private class CameraList : ArrayList<BaseHLCamera>() {
    fun containsCamera(c: BaseHLCamera) = super.contains(c)

    fun indexOfCamera(c: BaseHLCamera) = super.indexOf(c)

    fun lastIndexOfCamera(c: BaseHLCamera) = super.lastIndexOf(c)

    fun removeCamera(c: BaseHLCamera) = super.remove(c)

    /**
     * Sorting after each add keeps the list in natural order; the return value is that of
     * ArrayList.add.
     */
    override fun add(element: BaseHLCamera): Boolean {
      val returnValue = super.add(element)
      sort()
      return returnValue
    }
  }
}
