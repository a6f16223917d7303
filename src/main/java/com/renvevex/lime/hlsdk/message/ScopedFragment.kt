package com.renvevex.lime.hlsdk.message

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import java.io.Serializable
import java.util.UUID

/**
 * A [Fragment] base class that provides a serializable **scope identifier** tied to its
 * lifecycle. Subclasses are notified through [onScopeDataReady] when the scope data is
 * available and through [onScopeFinished] when the fragment goes away for good (not on
 * configuration changes).
 */
open class ScopedFragment(@param:LayoutRes contentLayoutId: Int) : Fragment(contentLayoutId) {

    // A fragment is considered destroyed if it was removed and its state was not saved. This
    // can occur:
    //  1. When the user navigates back in the app backstack, to destroy the current fragment.
    //  2. When no fragment transaction is commited that adds this fragment back to a container
    //     (i.e., a fragment with "remove" as an operation in all its transactions).
    private var stateSaved = false

    // The scope data in use by this fragment instance, kept so it can be saved with its state.
    private var currentScopeData: Serializable? = null

    /**
     * Returns the scope data for this fragment. In case it does not exist, a new instance is
     * created.
     *
     * @param savedInstanceState The data from [onCreate].
     * @return A `Serializable` containing the scope data.
     */
    protected fun getScopeData(savedInstanceState: Bundle?): Serializable {
        // A null bundle, or one without the key, yields a fresh scope from createScopeData.
        return savedInstanceState?.getSerializable(SCOPE_DATA_KEY) ?: createScopeData()
    }

    /**
     * Called when the fragment scope is created. This happens when the app is freshly launched
     * (and the fragment created) or when a configuration change takes place (in which case a
     * previously-created scope is used).
     *
     * @param scopeData The `ScopeData` for this fragment.
     */
    protected open fun onScopeDataReady(scopeData: Serializable) {}

    /**
     * Called when the fragment scope is terminated. This happens when the hosting activity is
     * finishing or when the fragment is removed without its state having been saved. It is not
     * called while a configuration change is taking place.
     */
    protected open fun onScopeFinished() {}

    /**
     * Creates the scope data for this fragment.
     *
     * @return A `Serializable` containing the scope data.
     */
    protected open fun createScopeData(): Serializable = UUID.randomUUID()

    // Returns whether the fragment is being torn down as a result of a call to
    // FragmentTransaction.remove(). Cannot check isRemoving once the state of the fragment has
    // been saved.
    private val isRemovingUnsaved: Boolean
        get() = isRemoving && !stateSaved

    // Returns whether the fragment is disappearing for good, which happens (outside of a
    // configuration change) either:
    //  1. When the fragment's hosting Activity is finishing, or
    //  2. When no fragment transaction is commited that adds this fragment back to a container.
    private val isFinishingPermanently: Boolean
        get() = activity?.isChangingConfigurations != true &&
                (activity?.isFinishing == true || isRemovingUnsaved)

    /**
     * onScopeDataReady runs before super.onCreate, so the hook cannot rely on anything
     * super.onCreate sets up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Retrieve or create the scope data for this fragment.
        val scopeData = getScopeData(savedInstanceState)
        currentScopeData = scopeData

        // Notify the subclass about the creation of the fragment's scope.
        onScopeDataReady(scopeData)

        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // With no activity attached, only a removal while state is unsaved counts as permanent.
        super.onDestroy()

        // Only notify the subclass when the scope ends for good.
        if (isFinishingPermanently) onScopeFinished()
    }

    override fun onResume() {
        super.onResume()
        // Once resumed, saved state no longer covers a later removal, so isRemoving is reliable
        // again.
        stateSaved = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // From here until the next resume, a removal is not treated as permanent, since isRemoving
        // cannot be trusted after saving.
        stateSaved = true

        // Save the scope data so it can be restored when the fragment is re-created.
        outState.putSerializable(SCOPE_DATA_KEY, currentScopeData ?: createScopeData())
    }

    companion object {
        private const val SCOPE_DATA_KEY = "scope_data"
    }
}
