/*
 * Orders incoming gss state commands by revision and, within a revision, by command index, and
 * feeds them to a GssStateHandler strictly in sequence. Enqueue calls refuse stale revisions,
 * queue the rest and run processPendingCommands, which applies commands while the head is the next
 * expected one and the handler accepts work. currentRevision and commandIndex record the last
 * applied position. When the head is not next, a 10 second timer is armed and, unless progress
 * cancels it first, reports handleInvalidState.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;

import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class StateCommandQueue {
    public GssStateHandler handler;
    /**
     * Kept sorted by QueuedCommand.compareTo, so peek and poll give the lowest revision, then the
     * lowest index.
     */
    public PriorityQueue<QueuedCommand> pendingCommands = new PriorityQueue<>();
    public Timer invalidStateTimer;
    public int currentRevision;
    public int commandIndex;
    public int staleMessageCount;

    public static class QueuedCommand implements Comparable<QueuedCommand>  {
        public final String sessionId;
        public final String sourceId;
        public final String stateKey;
        public final GssStateCommand command;
        public final int revision;
        public final int commandIndex;

        public QueuedCommand(String sessionId, String sourceId, String stateKey,
                      GssStateCommand command, int revision) {
            this.sessionId = sessionId;
            this.sourceId = sourceId;
            this.stateKey = stateKey;
            this.command = command;
            this.revision = revision;
            this.commandIndex = 0;
        }
        public QueuedCommand(String sessionId, String sourceId, String stateKey,
                      GssStateCommand command, int revision, int commandIndex) {
            this.sessionId = sessionId;
            this.sourceId = sourceId;
            this.stateKey = stateKey;
            this.command = command;
            this.revision = revision;
            this.commandIndex = commandIndex;
        }

        @Override
        public int compareTo(QueuedCommand other) {
            // Orders by revision, then index, and never returns 0: equal pairs compare as 1.
            if (revision < other.revision) {
                return -1;
            } else if (revision > other.revision) {
                return 1;
            } else if (commandIndex < other.commandIndex) {
                return -1;
            }
            return 1;
        }
    }

    public StateCommandQueue(GssStateHandler handler, int revision) {
        this.handler = handler;
        this.currentRevision = revision;
        staleMessageCount = 0;
    }

    public final synchronized void scheduleInvalidStateTimer() {
        // Only one timer runs at a time, so the 10 seconds count from the first unresolved gap,
        // not the latest.
        if (invalidStateTimer == null) {
            final Timer timer = new Timer();
            invalidStateTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (StateCommandQueue.this) {
                        // A timer that was cancelled or replaced meanwhile reports nothing.
                        if (invalidStateTimer != timer) {
                            return;
                        }
                        if (handler != null) {
                            handler.handleInvalidState();
                        }
                        timer.cancel();
                        invalidStateTimer = null;
                    }
                }
            }, 10000); // 10 seconds
        }
    }

    public final void markCommandApplied(QueuedCommand command) {
        // Example: at revision 4, applying (5, 0) moves to revision 5, index 0; then (5, 1) and
        // (5, 2) each advance the index by one. A command at any other index leaves the position
        // unchanged.
        if (currentRevision != command.revision) {
            currentRevision = command.revision;
            commandIndex = 0;
        }
        else if (commandIndex == command.commandIndex - 1) {
            commandIndex = command.commandIndex;
        }
    }
    /**
     * The head is ready if it opens the next revision, at any index, or is the next index in the
     * current revision. Example: at (4, 0), heads (5, 0) and (4, 1) are ready; (6, 0) is not, so
     * processing stops and the timer is armed.
     */
    public final boolean isNextCommandReady() {
        QueuedCommand command = pendingCommands.peek();
        if (command == null) {
            return false;
        }
        else if (command.revision == currentRevision + 1) {
            return true;
        }

        return command.revision == currentRevision && command.commandIndex == commandIndex + 1;
    }

    public final synchronized void cancelInvalidStateTimer()
    {
        if (invalidStateTimer != null) {
            invalidStateTimer.cancel();
            invalidStateTimer = null;
        }
    }

    public synchronized void setHandler(GssStateHandler new_handler) {
        this.handler = new_handler;
    }

    public final synchronized void processPendingCommands() {
        // The loop also stops when the handler is null or refuses commands; the timer is not armed
        // in that case.
        boolean ready_for_next_command = true;

        while (ready_for_next_command) {
            if (handler != null && handler.canProcessCommands()) {
                if (isNextCommandReady()) {
                    QueuedCommand q = pendingCommands.poll();
                    if (q != null) {
                        if (q.command.isSuccessful()) {
                            handler.handleStateChange(q.sessionId, q.sourceId, q.stateKey, q.command, q.revision);
                        }
                        else
                        {
                            Timber.d("ANDRSDK-1571 command %s not successful", q.command.getPath());
                        }
                        // Unsuccessful commands are skipped but still advance the position, so
                        // they do not block the ones after them.
                        markCommandApplied(q);
                    }
                    cancelInvalidStateTimer();
                    continue;
                }
                if (!pendingCommands.isEmpty()) {
                    scheduleInvalidStateTimer();
                }
            }

            ready_for_next_command = false;
        }
    }

    public void resetToRevision(int rev) {
        // Every queued command is discarded; afterwards a command must open rev + 1 to be ready.
        pendingCommands.clear();

        currentRevision = rev;
        commandIndex = 0;
        cancelInvalidStateTimer();
    }

    public void skipToRevision(int rev) {
        currentRevision = rev;
        commandIndex = 0;
        cancelInvalidStateTimer();
        // Drops queued commands at or below rev. Example: with (3, 0), (5, 0) and (6, 0) queued,
        // skipping to 5 leaves (6, 0), which the call below then applies.
        while (true) {
            QueuedCommand q = pendingCommands.peek();
            if (q == null || q.revision > rev) {
                break;
            }
            pendingCommands.remove();
        }

        processPendingCommands();
    }

    public final boolean isStaleRevision(int rev) {
        // A revision equal to the current one is stale too, so a second batch for an applied
        // revision is refused; from the sixth in a row on, each is also logged as an error.
        if (rev <= currentRevision) {
            staleMessageCount += 1;
            if (staleMessageCount > 5) {
                Timber.e("andr-1229 too many messages for old rev id!");
            }
            return true;
        }
        staleMessageCount = 0;
        return false;
    }
    public boolean enqueueCommands(String session_id, String source_id, String state_key,
                                  ArrayList<GssStateCommand> command_list, String seq, int id) {
        // A revision that is queued but not yet applied is not stale, so a repeat of it is queued
        // again.
        if (isStaleRevision(id)) {
            return false;
        }

        // Unsuccessful commands are still queued in their slot; the return value only reports
        // whether all were successful, and an empty list returns true.
        boolean all_successful = true;
        int count = 0;
        for (GssStateCommand command : command_list) {
            pendingCommands.add(new QueuedCommand(session_id, source_id, state_key, command, id, count));
            ++count;

            if (!command.isSuccessful()) {
                Timber.d("state change failed");
                all_successful = false;
            }
        }

        processPendingCommands();
        return all_successful;
    }

    public boolean enqueueCommand(String session_id, String source_id, String state_key,
                                 GssStateCommand command, int id) {
        if (isStaleRevision(id)) {
            return false;
        }

        pendingCommands.add(new QueuedCommand(session_id, source_id, state_key, command, id));
        processPendingCommands();
        return true;
    }
}
