/*
 * Coordinates the local participant's photo locks, pan/zoom and telestration, with the shared
 * session state. Callers ask for a lock session: one session runs at a time in currentSession, and
 * the others wait in FIFO order in pendingSessions. Each start calls acquireLock, which sends a
 * CREATE on the participant's photo_locks entry when locks are required; releaseLock later removes
 * that entry with a DELETE. panZoomState and telestrationState hold the local view of each lock
 * under stateLock and are rebuilt from the session state by syncFromState. Denials are posted on
 * the default EventBus as PhotoLockDeniedEvent.
 */
package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.Resettable;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class PhotoLockManager implements Resettable {

	public final HLGssVideoManager gssVideoManager;
	/**
	 * Session now holding or acquiring the lock; null when idle, and the get methods start a new
	 * session directly only in that case.
	 */
	public LockSession currentSession = null;
	/**
	 * FIFO queue of sessions waiting for currentSession to finish; add appends and
	 * advanceLockSession pops the head.
	 */
	public LinkedList<LockSession> pendingSessions;
	/**
	 * Local view of the pan/zoom lock, written through setLockState and rebuilt by syncFromState.
	 */
	public LockState panZoomState = LockState.NO_LOCK;
	public LockState telestrationState = LockState.NO_LOCK;
	/**
	 * Monitor for lock-state writes; Java monitors are reentrant, so setLockState can take it
	 * again inside the synchronized blocks of releaseLock and syncFromState.
	 */
	public final Object stateLock = new Object();
	/**
	 * True while pushTelestrationSessions runs, and both get methods return null during that time.
	 * It is cleared when the push chain ends, by syncFromState or by reset.
	 */
	public boolean pushingTelestration = false;

	/**
	 * Per-type lifecycle: acquireLock moves NO_LOCK to ACQUIRING_LOCK, then to HAS_LOCK on success
	 * or back to NO_LOCK on failure. releaseLock moves it to RELEASING_LOCK and then to NO_LOCK
	 * whatever the delete result.
	 */
	public enum LockState {
		NO_LOCK,
		ACQUIRING_LOCK,
		HAS_LOCK,
		RELEASING_LOCK,
	}

	public PhotoLockManager(final HLGssVideoManager gssVideoManager) {
		this.gssVideoManager = gssVideoManager;
		pendingSessions = new LinkedList<>();
	}

	public PanZoomLockSession getPanZoomLockSession() {
		Timber.d("getPanZoomLockSession");
		// Posts a denial only when the block is not the local lock itself. If the local side is
		// already acquiring or holding pan/zoom, isBlockedByRemote is true but the second test
		// lets the request through.
		if (isBlockedByRemote(PhotoLockType.PAN_ZOOM) && ! isAcquiringOrHeld(PhotoLockType.PAN_ZOOM)) {
			EventBus.getDefault().post(new PhotoLockDeniedEvent(this.gssVideoManager.getLocalParticipant(),
					PhotoLockType.PAN_ZOOM));
			return null;
		}

		// Pan/zoom needs photo mode or doc sharing; outside both the request fails silently, with
		// no event.
		if (! gssVideoManager.isPhotoMode() && ! gssVideoManager.isDocSharing()) {
			return null;
		}

		// A push in progress or a live telestration session excludes pan/zoom, again without an
		// event.
		if (this.pushingTelestration || this.isSessionActiveFor(PhotoLockType.TELESTRATION)) {
			return null;
		}

		// With nothing running, the session starts at once, which sets currentSession and sends
		// the lock request. Otherwise it waits in the queue and is started later by
		// advanceLockSession.
		if (this.currentSession == null) {
			this.startLockSession(new PanZoomLockSession(this.gssVideoManager));
			return (PanZoomLockSession)this.currentSession;
		}

		final PanZoomLockSession lockSession = new PanZoomLockSession(this.gssVideoManager);
		this.pendingSessions.add(lockSession);
		return lockSession;
	}

	/**
	 * Same order of checks as getPanZoomLockSession but without the photo-mode test, and here a
	 * live pan/zoom session is what blocks.
	 */
	public BaseLockSession getTelestrationLockSession() {
		Timber.d("getTelestrationLockSession");
		if (isBlockedByRemote(PhotoLockType.TELESTRATION) && ! isAcquiringOrHeld(PhotoLockType.TELESTRATION)) {
			EventBus.getDefault().post(new PhotoLockDeniedEvent(
					this.gssVideoManager.getLocalParticipant(), PhotoLockType.TELESTRATION));
			return null;
		}

		if (this.pushingTelestration || this.isSessionActiveFor(PhotoLockType.PAN_ZOOM)) {
			return null;
		}

		if (this.currentSession == null) {
			this.startLockSession(new BaseLockSession(this.gssVideoManager));
			return (BaseLockSession)this.currentSession;
		}

		final BaseLockSession lockSession = new BaseLockSession(this.gssVideoManager);
		this.pendingSessions.add(lockSession);
		return lockSession;
	}

    /**
     * Sends the telestration commands of the current session and of the queue's leading
     * telestration sessions as one batch under the telestration lock, then releases the lock and
     * closes every session. Example: current A and queue [B, C, pan/zoom D, E], all but D
     * telestration, sends the commands of A, B and C in that order; D and E are invalidated
     * without being pushed.
     */
    public Deferred pushTelestrationSessions() {
		Timber.d("pushTelestrationLockSessions");
		// With no current session there is nothing to push, and the flag is not raised.
		if (this.currentSession == null) {
			return gssVideoManager.runBlock(() -> true);
		}
		// Raised before any request goes out, so get calls return null until the chain ends.
		this.pushingTelestration = true;

		final List capturedList = new ArrayList<>();
		if (this.currentSession instanceof BaseLockSession) {
			capturedList.addAll(((BaseLockSession)this.currentSession).getCommands());
		}

		if (! this.pendingSessions.isEmpty()) {
			final ListIterator<LockSession> iterator = this.pendingSessions.listIterator(0);
			while (iterator.hasNext()) {
				final LockSession nextSession = iterator.next();
				if (nextSession instanceof BaseLockSession) {
					capturedList.addAll(((BaseLockSession)nextSession).getCommands());

				} else {
					// Stops at the first non-telestration session, so commands are never taken
					// from behind a pan/zoom session in the queue.
					break;
				}
			}
		}

		Deferred chain = null;
		// An empty batch skips the lock and network round trips but still runs the closing blocks
		// below.
		if (capturedList.size() > 0) {
			chain = this.acquireLock(
					this.gssVideoManager.getLocalParticipant().getParticipantId(), PhotoLockType.TELESTRATION);
			// The callback returns pushCommandsDeferred, and the release is attached to it, giving
			// the order acquire, send, release.
			chain.addCallback(data -> {
				final Deferred pushCommandsDeferred = this.gssVideoManager
						.getTelestrationCommunicator().sendTelestrationCommands(capturedList);
				pushCommandsDeferred.addCallback(nextData -> {
					// The queued sessions were pushed with this batch or are closed afterwards, so
					// they are closed now and the lock is not kept for them.
					for (final LockSession pending : this.pendingSessions) {
						pending.invalidate();
					}
					this.pendingSessions.clear();
					return this.releaseLock(
							this.gssVideoManager.getLocalParticipant().getParticipantId(),
							PhotoLockType.TELESTRATION);
				});
				return pushCommandsDeferred;
			});
		} else {
			chain = gssVideoManager.runBlock(() -> true);
		}
		// Either way all sessions are closed and the flag is lowered. Only a failure asks
		// closeAllSessions to restore the photo transform from the session state and reset the
		// TelestrationManager.
		chain.addBlocks(data -> {
			this.closeAllSessions(false);
			this.pushingTelestration = false;
			return true;
		}, ex -> {
			this.closeAllSessions(true);
			this.pushingTelestration = false;
			return false;
		});
		return chain;
	}

	/**
	 * completion may be null; when present, it runs from the callback added to the release
	 * deferred, including when no release was needed.
	 */
	public void releasePanZoomLock(final Runnable completion) {
		this.releaseLock(this.gssVideoManager.getLocalParticipant().getParticipantId(),
				PhotoLockType.PAN_ZOOM).addCallback(data -> {
			Timber.d("pan/zoom lock released");
			if (completion != null) {
				completion.run();
			}
			return null;
		});
	}

	/**
	 * The DELETE removes the participant's whole photo_locks entry, whatever lockType is, which is
	 * why both lock states move to RELEASING_LOCK below. Nothing is sent when needsRelease is
	 * false.
	 */
	public final Deferred releaseLock(final String participantId, final PhotoLockType lockType) {
		if (! this.needsRelease(lockType)) {
			return gssVideoManager.runBlock(() -> true);
		}

		Timber.d("releaseLock\npan zoom lock: " + this.panZoomState + " telestration lock: " + this.telestrationState);
		// Mark every pending or held lock as RELEASING_LOCK before sending the delete request
		switch (this.panZoomState) {
			case ACQUIRING_LOCK:
			case HAS_LOCK:
			case RELEASING_LOCK:
				this.setLockState(PhotoLockType.PAN_ZOOM, LockState.RELEASING_LOCK);
				break;
			default:
				break;
		}
		switch (this.telestrationState) {
			case ACQUIRING_LOCK:
			case HAS_LOCK:
			case RELEASING_LOCK:
				this.setLockState(PhotoLockType.TELESTRATION, LockState.RELEASING_LOCK);
				break;
			default:
				break;
		}

		final GssStateCommand cmd = new GssStateCommand(
				"role/params/photo_locks/"+participantId,
				StateOperation.DELETE,
				Collections.singletonList(""));
		final Deferred chain = this.gssVideoManager.updateState(cmd);
		// Only states still in RELEASING_LOCK drop to NO_LOCK, so a lock that a new acquireLock
		// moved to ACQUIRING_LOCK during the request is left alone.
		chain.addBlocks(data -> {
			Timber.d("released lock");
			synchronized (this.stateLock) {
				switch (this.panZoomState) {
					case RELEASING_LOCK:
						this.setLockState(PhotoLockType.PAN_ZOOM, LockState.NO_LOCK);
						break;
					default:
						break;
				}
				switch (this.telestrationState) {
					case RELEASING_LOCK:
						this.setLockState(PhotoLockType.TELESTRATION, LockState.NO_LOCK);
						break;
					default:
						break;
				}
			}
			return null;
		}, ex -> {
			Timber.e(ex, "failed to release lock");
			synchronized (this.stateLock) {
				switch (this.panZoomState) {
					case RELEASING_LOCK:
						this.setLockState(PhotoLockType.PAN_ZOOM, LockState.NO_LOCK);
						break;
					default:
						break;
				}
				switch (this.telestrationState) {
					case RELEASING_LOCK:
						this.setLockState(PhotoLockType.TELESTRATION, LockState.NO_LOCK);
						break;
					default:
						break;
				}
			}
			return false;
		});
		return chain;
	}

	/**
	 * Does nothing unless a session is current, and pending sessions are invalidated only in that
	 * case. Afterwards the lock states are rebuilt from the session state for the local
	 * participant, which also clears pushingTelestration.
	 */
	public void closeAllSessions(final boolean resetState) {
		if (this.currentSession != null) {
			this.currentSession.invalidate();
			this.currentSession = null;
			if (this.pendingSessions != null) {
				final ListIterator<LockSession> iterator = this.pendingSessions.listIterator(0);
				while (iterator.hasNext()) {
					iterator.next().invalidate();
				}
				this.pendingSessions.clear();
			}
			// Only a reset request on an active manager restores the photo transform from the
			// session state and resets the shared TelestrationManager instance.
			if (gssVideoManager.isActive() && resetState) {
				gssVideoManager.setPhotoTransformMatrixFromGSS();
				TelestrationManager.getInstance().reset();
			}
			this.syncFromState(gssVideoManager.getGssSessionState(), this.gssVideoManager.getLocalParticipant().getParticipantId());
		}
	}

	/**
	 * Wires a session's completion deferred: success releases the session's lock, failure closes
	 * all sessions with a reset, and in either case the next queued session is then started. The
	 * release is attached first, so needsRelease still sees the next session at the head of the
	 * queue. If that session wants the same lock type, the lock is kept and its acquireLock sends
	 * nothing.
	 */
	public void attachSessionCallbacks(final LockSession lockSession, final Deferred task) {
		task.addBlocks(new Callback<Object>() {
			@Override
			public Object cb(final Object ignored) throws Exception {
				return releaseLock(
						gssVideoManager.getLocalParticipant().getParticipantId(),
						lockSession.getLockType());
			}
		}, ex -> {
					Timber.e(ex, ">>>andrsdk-342 Error ending lock session.");
					PhotoLockManager.this.closeAllSessions(true);
					return false;
				});
		task.addBlocks(data -> {
			PhotoLockManager.this.advanceLockSession();
			return true;
		}, ex -> {
					PhotoLockManager.this.advanceLockSession();
					return false;
				});
	}

	/**
	 * Lists the participants whose photo_locks entry equals lockType, in the map's iteration
	 * order; an id absent from the state participants map yields a null element.
	 */
	public List<StateParticipant> getParticipantsWithLock(final PhotoLockType lockType) {
		return StreamSupport.stream(gssVideoManager.getGssSessionState().getPhotoLocks().entrySet())
				.filter(e -> e.getValue() == lockType)
				.map(e -> gssVideoManager.getGssSessionState().getStateParticipants().get(e.getKey()))
				.collect(Collectors.toList());
	}

	/**
	 * Drops the sessions and lock states without invalidating any session or sending any request.
	 */
	@Override
	public void reset() {
		this.currentSession = null;
		this.pendingSessions.clear();
		this.panZoomState = LockState.NO_LOCK;
		this.telestrationState = LockState.NO_LOCK;
		this.pushingTelestration = false;
	}

	/**
	 * Example: with locks required and telestration in NO_LOCK, marks it ACQUIRING_LOCK and sends
	 * CREATE with the lock's name. If the lock is already acquiring or held, or locks are not
	 * required, nothing is sent.
	 */
	public final Deferred acquireLock(final String participantId, final PhotoLockType lockType) {
		if (! this.needsLock(lockType)) {
			return gssVideoManager.runBlock(() -> true);
		}

		Timber.d("acquireLock: " + lockType + "\n pan zoom state: " + this.panZoomState +
				" telestration state: " + this.telestrationState);
		this.setLockState(lockType, LockState.ACQUIRING_LOCK);
		final GssStateCommand cmd = new GssStateCommand(
				"role/params/photo_locks/"+participantId,
				StateOperation.CREATE,
				Collections.singletonList(lockType.getLockName()));
		final Deferred chain = this.gssVideoManager.updateState(cmd);
		chain.addBlocks(data -> {
			Timber.d("we got the lock: "+lockType);
			this.setLockState(lockType, LockState.HAS_LOCK);
			return null;
		}, ex -> {
			Timber.e(ex, "ANDRSDK-742 failed to get lock: %s", lockType);
			this.setLockState(lockType, LockState.NO_LOCK);
			throw (Exception) ex;
		});
		return chain;
	}

	/**
	 * A participant with no entry maps to null and never matches a non-null lockType.
	 */
	public final boolean holdsLock(final String participantId, final PhotoLockType lockType) {
		final Map<String, PhotoLockType> photoLocks = gssVideoManager.getGssSessionState().getPhotoLocks();
		return photoLocks.get(participantId) == lockType;
	}

	/**
	 * A null lockType is ignored.
	 */
	public final void setLockState(final PhotoLockType lockType, final LockState state) {
		if (lockType == null) {
			return;
		}
		synchronized (this.stateLock) {
			switch (lockType) {
				case TELESTRATION:
					this.telestrationState = state;
					break;
				case PAN_ZOOM:
					this.panZoomState = state;
					break;
			}
		}
	}

	// Returns true if isPhotoLockRequired() is true by the state and the required lock isn't already
	//	held by ACQUIRING_LOCK or HAS_LOCK state.
	public final boolean needsLock(final PhotoLockType lockType) {
		return this.isPhotoLockRequired() && ! this.isAcquiringOrHeld(lockType);
	}

	// Returns true if the local lock is acquiring or held, photo locks are required, and there is no
	//	pending session or the next pending session needs a different lock type
	public final boolean needsRelease(final PhotoLockType lockType) {
		// Example: releasing TELESTRATION while the next queued session is also TELESTRATION
		// returns false, so the lock stays held for that session.
		return this.isAcquiringOrHeld(lockType) && this.isPhotoLockRequired() &&
				(this.pendingSessions.peek() == null || this.pendingSessions.peek().getLockType() != lockType);
	}

	/**
	 * Telestration sessions are the BaseLockSession instances and pan/zoom sessions the
	 * PanZoomLockSession ones; an invalidated current session counts as inactive.
	 */
	public final boolean isSessionActiveFor(final PhotoLockType lockType) {
		return ((lockType == PhotoLockType.TELESTRATION && this.currentSession instanceof BaseLockSession) ||
				(lockType == PhotoLockType.PAN_ZOOM && this.currentSession instanceof PanZoomLockSession)) &&
				! this.currentSession.isInvalidated();
	}

	public final boolean isAcquiringOrHeld(final PhotoLockType lockType) {
		switch (lockType) {
			case TELESTRATION:
				return this.telestrationState == LockState.ACQUIRING_LOCK ||
						this.telestrationState == LockState.HAS_LOCK;
			case PAN_ZOOM:
				return this.panZoomState == LockState.ACQUIRING_LOCK ||
						this.panZoomState == LockState.HAS_LOCK;
			default:
				return false;
		}
	}

	/**
	 * For PAN_ZOOM, true when the local side is acquiring or holding pan/zoom, or when any remote
	 * participant holds either type; an unlisted type counts as blocked. The get methods pair this
	 * with isAcquiringOrHeld, so only a remote holder leads to a denial.
	 */
	public final boolean isBlockedByRemote(final PhotoLockType lockType) {
		switch (lockType) {
			case TELESTRATION:
				return this.isAcquiringOrHeld(PhotoLockType.TELESTRATION) ||
						this.isHeldByRemote(PhotoLockType.PAN_ZOOM);
			case PAN_ZOOM:
				return this.isAcquiringOrHeld(PhotoLockType.PAN_ZOOM) ||
						this.isHeldByRemote(PhotoLockType.PAN_ZOOM) ||
						this.isHeldByRemote(PhotoLockType.TELESTRATION);
			default:
				return true;
		}
	}

	/**
	 * With no session state, locks count as not required, so acquireLock and releaseLock send
	 * nothing.
	 */
	public final boolean isPhotoLockRequired() {
		return gssVideoManager.getGssSessionState() != null && gssVideoManager.getGssSessionState().getPhotoLockRequired();
	}

	public final boolean isHeldByRemote(final PhotoLockType lockType) {
		return this.anyHoldsLock(gssVideoManager.getRemoteParticipants(), lockType);
	}

	/**
	 * Stops at the first holder; an empty list yields false.
	 */
	public final boolean anyHoldsLock(final List<StateParticipant> participants,
								 final PhotoLockType lockType) {
		for (final StateParticipant participant : participants) {
			if (this.holdsLock(participant.getParticipantId(), lockType)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Pops the queue head, so sessions start in the order they were requested.
	 */
	public final void advanceLockSession() {
		Timber.d(">>>andrsdk-342 setting mCurrentLockSession to null");
		this.currentSession = null;
		if (!this.pendingSessions.isEmpty()) {
			this.startLockSession(this.pendingSessions.pop());
		}
	}

	/**
	 * currentSession is set before the lock request, so get calls made while the request is
	 * pending queue behind this session.
	 */
	public final void startLockSession(final LockSession session) {
		Timber.d(">>>andrsdk-342 startLockSession: %s", session.getLockType());

		this.currentSession = session;
		final Deferred requestLockDeferred = this.acquireLock(
				gssVideoManager.getLocalParticipant().getParticipantId(), this.currentSession.getLockType());

		// The session may already have been replaced, since closeAllSessions or advanceLockSession
		// can change currentSession before the lock arrives.
		requestLockDeferred.addBlocks(data -> {
			if (this.currentSession == session) {
				// Only start the session if it is still the current one.
				this.currentSession.start();
			}
			return true;
			}, ex -> {
				Timber.e(ex, "error getting photo lock.%s", session.getLockType());
				this.closeAllSessions(true);
				// Any failure closes every session with a reset, but only an INVALID_STATE_CHANGE
				// error code also posts a denial event.
				if (BallyhooExceptionDB.getErrorCode(ex) == BallyhooExceptionDB.INVALID_STATE_CHANGE.getCode()) {
					EventBus.getDefault().post(new PhotoLockDeniedEvent(
							this.gssVideoManager.getLocalParticipant(), session.getLockType()));
				}
				return false;
        });
	}

	/**
	 * Example: with photo locks {local id: PAN_ZOOM}, pan/zoom becomes HAS_LOCK and telestration
	 * NO_LOCK. A participant absent from the map leaves both at NO_LOCK, and the push flag is
	 * always dropped.
	 */
	public void syncFromState(final GssSessionState state, final String participantId) {
		synchronized (this.stateLock) {
			this.pushingTelestration = false;
			this.setLockState(PhotoLockType.TELESTRATION, LockState.NO_LOCK);
			this.setLockState(PhotoLockType.PAN_ZOOM, LockState.NO_LOCK);

			final PhotoLockType localLock = state.getPhotoLocks().get(participantId);
			if (localLock != null) {
				this.setLockState(localLock, LockState.HAS_LOCK);
			}
		}
	}
}
