/*
 * Keeps incoming MQTT messages in memory, mirrors them to disk through MqttMessageDAO, and hands
 * them one at a time to the pub/sub transceiver on the sync adapter thread's looper. A poll task
 * reposts itself every 100 ms while the queue is non-empty and stops once it empties; enqueue
 * restarts it when idle. restore sets the dao that enqueue writes through, so it has to run before
 * the first enqueue. When the transceiver finishes a message it calls onProcessingComplete, which
 * deletes the stored copy on the handler thread.
 */
package com.tortalia.droid.sync;

import android.os.Handler;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.droid.sync.daos.MqttMessageDAO;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.IMqttInQueue;
import com.tortalia.mobile.sync.IPubSubTransceiver;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

final class MqttInQueue extends VanilaObject implements IMqttInQueue {
    /**
     * ConcurrentLinkedQueue only adds at the tail, so putting messages at the head means building
     * a new queue and swapping this reference.
     */
    private Queue<MqttMessageDTO> queue;
    final Handler handler;
    /**
     * True when no poll chain is running; enqueue and the failure path in processQueue check it
     * before posting a new poll task.
     */
    private boolean pollIdle;
    private IPubSubTransceiver transceiver;
    private Runnable pollTask;
    /**
     * Blocks processQueue while restore reads from disk, or between pause and resume.
     */
    private boolean paused;
    MqttMessageDAO dao;
    private Runnable deleteTask;

    private static boolean isDebugBuild () {
        return MobilePlatformFactoryLocator.getMobilePlatformFactory()
                .getBuildInfo().isDebugBuild();
    }

    MqttInQueue(final SyncAdapterHandlerThread thread) {
        this.transceiver = thread.getPubSubTransceiver();
        queue = new ConcurrentLinkedQueue<MqttMessageDTO>();
        pollIdle = true;
        handler = new Handler(thread.getLooper());
        schedulePoll();
    }

    final void restore(final MqttMessageDAO dao) {
        paused = true; // pause due to disk IO
        this.dao = dao;
        final IGenericList<MqttMessageDTO> fromDisk = dao.GetAllRecords();
        try {
            // stored messages go ahead of the ones queued meanwhile
            Queue<MqttMessageDTO> both = new ConcurrentLinkedQueue<MqttMessageDTO>();
            // The cast expects the dao to return a GenericList. Any exception here, a
            // ClassCastException included, only clears paused and leaves the queue as it was.
            both.addAll(((GenericList) fromDisk).mCollection);
            both.addAll(queue);
            queue = both;
            paused = false;
            // This hands over at most one message; the poll task delivers the rest.
            processQueue();
        } catch (Exception e) {
            paused = false;
        }
    }

    private void schedulePoll() {
        pollTask = new Runnable() {
            @Override
            public void run() {
                pollIdle = false;
                if (queue.size() == 0) {
                    if(isDebugBuild()) System.out.println("MqttDebug : MqttInQueue run -> size == 0");
                    pollIdle = true;
                    // On an empty queue the task stops reposting itself, and the next enqueue sees
                    // pollIdle and posts a fresh task.
                    handler.removeCallbacks(this);
                } else {
                    try {
                        if(isDebugBuild()) System.out.println("MqttDebug : MqttInQueue run -> processQueue " + queue.size());
                        processQueue();
                        // Each pass hands over at most one message, so five queued messages take
                        // five passes roughly 100 ms apart.
                        handler.postDelayed(this, 100);
                    } catch (Exception e) {
                        if(isDebugBuild()) System.out.println("MqttDebug : MqttInQueue run -> exception");
                        // After an exception the chain stops until an enqueue or a failed
                        // hand-over starts a new one.
                        pollIdle = true;
                        e.printStackTrace();
                    }
                }
            }
        };
        handler.post(pollTask);
    }

    final void setTransceiver(final IPubSubTransceiver transceiver) {
        this.transceiver = transceiver;
    }

    final void enqueue(final MqttMessageDTO payload) {
        queue.add(payload);
        dao.UpdateRecord(payload);
        if (pollIdle) {
            schedulePoll();
        }
    }

    private void processQueue() {
        if (queue.size() == 0 || paused || !transceiver.isTransceiverReady()) {
            if(isDebugBuild()) System.out.println("MqttDebug : MqttInQueue processQueue aborted, tx is ready ?" + transceiver.isTransceiverReady()
                    + ", or pauseQueue " + paused
                    + " size 0 ? " + (queue.size() == 0)
            );
            return;
        }
        final MqttMessageDTO message = queue.poll();
        // A message already marked as processing is taken off the queue here and not handed over
        // again.
        if (message.isProcessing) {
            return;
        }
        message.isProcessing = true;
        // onProcessingComplete reads this start time to print the processing duration in debug
        // builds.
        message.processingStartsAt = System.currentTimeMillis();
        try {
            transceiver.onMessageArrived(message, queue.size());
        } catch (Exception e) {
            // keep the message at the head so a later poll hands it over again
            message.isProcessing = false;
            final Queue<MqttMessageDTO> retry = new ConcurrentLinkedQueue<MqttMessageDTO>();
            retry.add(message);
            retry.addAll(queue);
            queue = retry;
            e.printStackTrace();
            if (pollIdle) {
                schedulePoll();
            }
        }
    }

    @Override
    public final void onProcessingComplete(final MqttMessageDTO message) {
        if(isDebugBuild()) System.out.println("MqttDebug : processing time " + (System.currentTimeMillis() - message.processingStartsAt) + "ms");
        message.isProcessing = false;
        // delete acquired message from disk
        deleteTask = new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(this);
                dao.DeleteMqttMessageById(message.mqtt_message_uuid);
            }
        };
        // Posting the delete runs it on the handler thread, in order with the poll task, rather
        // than on the caller's thread.
        handler.post(deleteTask);
    }

    final void pause() {
        paused = true;
    }

    final void resume() {
        paused = false;
        processQueue();
    }

    public final void cancelPending() {
        // Removes pending posts of the most recently created poll and delete runnables; pollIdle
        // is left as it is.
        if (pollTask != null) {
            handler.removeCallbacks(pollTask);
        }
        if (deleteTask != null) {
            handler.removeCallbacks(deleteTask);
        }
    }
}
