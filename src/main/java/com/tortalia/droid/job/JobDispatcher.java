/*
 * Routes asynchronous jobs to one of three queueing strategies and runs them either on a looper
 * thread or on a thread pool. enqueue hands each job to every strategy, and each strategy's add
 * keeps only the jobs it claims by periodic interval and parallel flag. processQueue then marks
 * the queue head as executing and sends an execute message to the dispatcher's handler, or, for
 * parallel jobs, starts a background task. Both paths end in executeJob, which runs the job and
 * any chained successors. finishJob then marks each job finished, posts a -1000 message through
 * the router's handler, and calls complete on every strategy so the next queued job starts.
 */
package com.tortalia.droid.job;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tortalia.mobile.job.IAsyncJob;
import com.tortalia.mobile.job.JobState;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Internal handler for async-queue
 */
final class JobDispatcher implements Handler.Callback {
    /**
     * Built on the given looper with this object as its callback, so every execute message sent to
     * it runs handleMessage on that looper's thread. isReleased treats a null here as released.
     */
    private Handler handler;
    private boolean debug;
    /**
     * One counter feeds both the job ids set in markExecuting and the what value of execute
     * messages, so a job's id is not the next integer after the previous job's; the first value
     * handed out is 1.
     */
    private AtomicInteger nextJobId;

    /**
     * The order is fixed: index 0 is periodic, index 1 is serial, and index 2 is parallel when
     * present. logPrefix casts by these indexes.
     */
    private ArrayList<JobStrategy> strategies;
    private JobRouter router;

    JobDispatcher(JobRouter router, Looper looper, int maxParallel) {
        this.router = router;

        handler = new Handler(looper, this);
        nextJobId = new AtomicInteger(0);

        // Example: maxParallel 3 gives periodic, serial with forceSerial false, and parallel on
        // the triple executor. maxParallel 1 or less gives only the first two, and the serial
        // strategy is then forced to take parallel-capable jobs too.
        strategies = new ArrayList<>(3);
        strategies.add(new PeriodicJobStrategy(this));
        strategies.add(new SerialJobStrategy(this, maxParallel <= 1));
        if(maxParallel > 1) {
            strategies.add(new ParallelJobStrategy(this, maxParallel));
        }
    }

    /**
     * This is a plain field, not volatile, and the strategies and background tasks read it through
     * dispatcher.debug on their own threads.
     */
    final void setDebug(boolean debug) {
        this.debug = debug;
    }

    private boolean isReleased() {
        return handler == null;
    }

    public final Handler getHandler() {
        return handler;
    }

    /**
     * Each strategy's add filters for itself, so a job lands in at most one queue. An interval
     * above 0 goes to periodic. An interval of 0 goes to serial or parallel, decided by
     * canExecuteInParallel and forceSerial. A negative interval is claimed by none of them.
     */
    final void enqueue(IAsyncJob job) {
        for(JobStrategy strategy : strategies) {
            strategy.add(job);
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Once released, messages are dropped without running or finishing the job.
        if(isReleased()) {
            return false;
        }

        // Both message kinds carry the job in obj; any what other than -1000 means execute.
        IAsyncJob job = (IAsyncJob) msg.obj;

        // -1000 marks a finished-job message
        if (msg.what == -1000) {
            if (debug) {
                String logTag = logPrefix(job);
                System.out.println(logTag + " finished job " + job.getJobId() + ". " + job.getClass().getSimpleName());
            }
            job.finish();
        }
        else {
            // Strips an earlier " - JobName" suffix so the thread name doesn't grow from job to
            // job. For example, "worker - Foo" becomes "worker", which is then renamed "worker -
            // Bar" while Bar runs.
            String originalTag = Thread.currentThread().getName();
            if(originalTag.contains(" - ")) {
                originalTag = originalTag.substring(0, originalTag.indexOf(" - "));
            }

            String tag = originalTag + " - " + job.getClass().getSimpleName();
            Thread.currentThread().setName(tag);

            if (debug) {
                String logTag = logPrefix(job);
                System.out.println(logTag + " execute job " + job.getJobId() + ". " + job.getClass().getSimpleName());
            }
            executeJob(job);

            // Restores the base name so the next job on this thread gets a fresh suffix.
            Thread.currentThread().setName(originalTag);
        }

        return false;
    }

    /**
     * Picks the prefix of the strategy that add routed the job to. strategies.size() != 2 means
     * the parallel strategy exists at index 2.
     */
    private String logPrefix(IAsyncJob job) {
        String prefix;
        if(job.getPeriodicInterval() > 0) {
            prefix = ((PeriodicJobStrategy) strategies.get(0)).logPrefix;
        }
        else if(job.canExecuteInParallel() && strategies.size() != 2) {
            prefix = ((ParallelJobStrategy) strategies.get(2)).logPrefix;
        }
        else {
            prefix = ((SerialJobStrategy) strategies.get(1)).logPrefix;
        }
        return prefix;
    }
    /**
     * Runs on the looper thread for serial and periodic jobs and on an executor thread for
     * parallel ones. A job that is both cancelled and finished is skipped. Otherwise it runs and
     * is finished, and its chain is walked inline through hasNext and getNext. Cancelled
     * successors are skipped, foreground ones go back to router.doJob, and the rest run and finish
     * here. The walk stops early once released.
     */
    private void executeJob(IAsyncJob job) {
        long initTime = System.currentTimeMillis();

        if(job.isCancelled() && job.isFinished()) {
            // no-op
        }
        else {
            job.execute();

            finishJob(job);

            while(job.hasNext()) {
                if (isReleased()) {
                    break;
                }

                job = job.getNext();
                if(job.isCancelled()) {
                    continue;
                }

                if(job.isForegroundJob()) { // foreground jobs are handed back to the router
                    router.doJob(job);
                    continue;
                }

                job.execute();
                finishJob(job);
            }
        }

        // By this point job refers to the last job reached in the chain, so the debug line pairs
        // that job's id with the time taken by the whole chain.
        long diff = System.currentTimeMillis() - initTime;

        if (debug) {
            System.out.println("ProcessDebug : time taken to process job #" + job.getJobId() + ". " + job.getClass().getSimpleName() + " is " + diff + " ms on " + Thread.currentThread().getName());
        }
    }

    /**
     * The steps run in a set order. First the state becomes finished, then the finished message is
     * posted, then each strategy's complete frees the queue head or parallel slot and starts the
     * next job. When released, the message is skipped but complete still runs.
     */
    private void finishJob(IAsyncJob job) {
        job.setState(JobState.asStateFinished());

        if (!isReleased()) {
            // The router chooses which looper receives the -1000 message, so finish may run on a
            // different thread from execute.
            Handler handler = router.resolveHandler(job);

            Message msg = handler.obtainMessage(-1000, job);
            handler.sendMessage(msg);
        }

        for(JobStrategy strategy : strategies) {
            strategy.complete(job);
        }
    }

    /**
     * Only marks jobs still held in a strategy queue; a parallel job already moved into the
     * running list keeps its state. familyName must be non-null, since equals is called on it.
     */
    final void cancelFamily(String familyName) {
        for(JobStrategy strategy : strategies) {
            for(IAsyncJob job : strategy.queue) {
                if(familyName.equals(job.getJobFamily())) {
                    job.setState(JobState.asStateCancelled());
                }
            }
        }
    }

    /**
     * Each strategy ignores jobs it does not own, and none of them changes the job's state in
     * cancel.
     */
    final void cancel(IAsyncJob job) {
        for(JobStrategy strategy : strategies) {
            strategy.cancel(job);
        }
    }

    /**
     * Empties every strategy queue; the periodic strategy also drops its pending delayed run.
     */
    public final void clearAll() {
        for(JobStrategy strategy : strategies) {
            strategy.clear();
        }
    }

    /**
     * A queued job that is neither executing nor finished is set back to awaiting. A job found in
     * no queue is added afresh.
     */
    final void resumeJob(IAsyncJob job) {
        for(JobStrategy strategy : strategies) {
            strategy.resume(job);
        }
    }

    /**
     * All three strategies share this shape. add claims and queues a job, processQueue starts
     * work, and complete frees what finished and starts the next job. Each strategy keeps its own
     * queue. In serial and periodic strategies a running job stays at the head, and that is what
     * blocks the next one.
     */
    private static abstract class JobStrategy {
        ConcurrentPriorityQueue<IAsyncJob> queue;
        JobDispatcher dispatcher;

        JobStrategy(JobDispatcher dispatcher) {
            this.dispatcher = dispatcher;
            queue = new ConcurrentPriorityQueue<>();
        }

        abstract void add(IAsyncJob job);

        abstract void resume(IAsyncJob job);

        void clear() {
            queue.clear();
        }

        abstract void processQueue();

        abstract void cancel(IAsyncJob job);

        abstract void complete(IAsyncJob job);

        /**
         * Every start goes through here, so a job gets a new id each time it is started, including
         * after resume.
         */
        final void markExecuting(IAsyncJob job) {
            job.setState(JobState.asStateExecuting());
            job.setJobId(dispatcher.nextJobId.incrementAndGet());
        }
    }

    /**
     * Runs jobs with a positive periodic interval one at a time. processQueue marks the head
     * executing and posts this Runnable delayed by that interval, and run then sends the execute
     * message. Because the object itself is the posted Runnable, clear can remove the pending post
     * with removeCallbacks(this).
     */
    private final class PeriodicJobStrategy extends JobStrategy implements Runnable {
        private String logPrefix;

        PeriodicJobStrategy(JobDispatcher dispatcher) {
            super(dispatcher);

            logPrefix = dispatcher.getHandler().getLooper().getThread().getName() + "serial_periodic : ";
        }

        @Override
        final void add(IAsyncJob job) {
            // Only positive intervals belong here; every other method of this class returns early
            // on the same test.
            if(job.getPeriodicInterval() <= 0) {
                return;
            }
            // A job already queued is not added twice; only the debug log records the skip.
            if(!queue.contains(job)) {
                queue.add(job);
                job.setState(JobState.asStateAwaiting());
                processQueue();
                return;
            }

            if (dispatcher.debug) {
                String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                System.out.println(logTag + " skipped adding job " + job + ", count " + queue.size());
            }
        }

        @Override
        final void resume(IAsyncJob job) {
            if(job.getPeriodicInterval() <= 0) {
                return;
            }
            if(queue.contains(job)) {
                // A queued job that is not running or finished is reset to awaiting, so it can
                // start once it reaches the head.
                if (job.getState().state != JobState.STATE_EXECUTING && !job.isFinished()) {
                    if (dispatcher.debug) {
                        String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                        System.out.println(logTag + " adding by changing job state of cancelled-job " + job.getClass().getSimpleName() + ", count " + queue.size());
                    }
                    job.setState(JobState.asStateAwaiting());
                }
                processQueue();
                return;
            }
            add(job);
        }

        /**
         * Synchronized on this strategy because add calls it from the enqueuing thread while
         * complete calls it from the thread that ran the job. It leaves at once if released, if
         * the queue is empty, or if the head is already executing. Otherwise it drops heads whose
         * state value is above 2 and starts the new head.
         */
        @Override
        final synchronized void processQueue() {
            if(dispatcher.isReleased() || queue.size() == 0) {
                if (dispatcher.debug) {
                    System.out.println(logPrefix + " process ignored, due to empty");
                }

                return;
            }

            IAsyncJob job = queue.peek();
            if (job == null) {
                if (dispatcher.debug) {
                    System.out.println(logPrefix + " process ignored, due to NULL job at peek");
                }

                return;
            }

            // STATE_EXECUTING: nothing new starts until complete polls this head.
            if (job.getState().state == JobState.STATE_EXECUTING) {
                if (dispatcher.debug) {
                    String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                    System.out.println(logTag + " process ignored, busy with " + job.getJobId() + ". " + job.getClass().getSimpleName() + ", count = " + queue.size());
                }

                return;
            }

            // Heads whose state value is above 2 are polled and skipped until an eligible head
            // remains or the queue is empty.
            while (job.getState().state > 2) {
                queue.poll(); // remove cancelled jobs from top
                if (dispatcher.debug) {
                    String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                    System.out.println(logTag + " process ignored, for cancelled job " + job.getJobId() + ". " + job.getClass().getSimpleName() + ", count = " + queue.size());
                }
                job = queue.peek();
                if (job == null) {
                    break;
                }
            }

            if(job == null) {
                System.out.println(logPrefix + " process ignored, due to empty");
                return;
            }

            markExecuting(job);

            if (dispatcher.debug) {
                String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                System.out.println(logTag + " processing " + job.getJobId() + ". " + job.getClass().getSimpleName() + ", count = " + queue.size());
            }

            // The delay equals the interval. For example, an interval of 5000 makes run send the
            // execute message about 5 seconds after the job became the started head.
            dispatcher.handler.postDelayed(this, job.getPeriodicInterval());
        }

        @Override
        final void cancel(IAsyncJob job) {
            if(job.getPeriodicInterval() <= 0) {
                return;
            }
            if (dispatcher.debug) {
                String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                System.out.println(logTag + " cancel " + job.getJobId() + ". " + job.getClass().getSimpleName() + ", count = " + queue.size());
            }
            // No state is set here. Rerunning processQueue returns at once while the head is
            // executing, and otherwise polls heads whose state value is above 2.
            processQueue();
        }

        @Override
        final void complete(IAsyncJob job) {
            if(job.getPeriodicInterval() <= 0) {
                return;
            }
            if (dispatcher.debug) {
                String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                System.out.println(logTag + " completed " + job.getJobId() + ". " + job.getClass().getSimpleName() + ", count = " + queue.size());
            }
            IAsyncJob top = queue.peek();
            // Only the head is removed, so a completed job elsewhere in the queue stays. Polling
            // the head lets processQueue schedule the next one.
            if (top == job) {
                top = queue.poll();
                if (dispatcher.debug) {
                    String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                    System.out.println(logTag + " removed " + top.getJobId() + ". " + top.getClass().getSimpleName() + ", count = " + queue.size());
                }
                processQueue();
            }
        }

        @Override
        public final void run() {
            // Runs on the looper thread after the delay. It re-reads the head instead of holding a
            // job, and does nothing if clear emptied the queue in the meantime.
            IAsyncJob job = queue.peek();
            if(job == null) {
                return;
            }

            // The what value comes from the shared counter rather than being -1000, so
            // handleMessage takes the execute branch.
            Message msg = dispatcher.handler.obtainMessage(dispatcher.nextJobId.incrementAndGet(), job);
            dispatcher.handler.sendMessage(msg);
        }

        @Override
        void clear() {
            super.clear();

            dispatcher.handler.removeCallbacks(this);
        }
    }

    /**
     * Runs interval-0 jobs one at a time through the handler, holding a running job at the queue
     * head until complete polls it. forceSerial is set when there is no parallel strategy, and it
     * makes this strategy take parallel-capable jobs too.
     */
    private static final class SerialJobStrategy extends JobStrategy {
        private boolean forceSerial;
        String logPrefix;

        SerialJobStrategy(JobDispatcher dispatcher, boolean forceSerial) {
            super(dispatcher);

            this.forceSerial = forceSerial;
            logPrefix = dispatcher.getHandler().getLooper().getThread().getName() + "_serial : ";
        }

        @Override
        final void add(IAsyncJob job) {
            if(job.getPeriodicInterval() != 0) {
                return;
            }

            // Without forceSerial, parallel-capable jobs belong to the parallel strategy; resume,
            // cancel and complete repeat this test.
            if(!forceSerial && job.canExecuteInParallel()) {
                return;
            }

            if(!queue.contains(job)) {
                if (dispatcher.debug) {
                    String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                    System.out.println(logTag + " adding job " + job + ", count " + queue.size());
                }

                queue.add(job);
                job.setState(JobState.asStateAwaiting());
                processQueue();
                return;
            }

            if (dispatcher.debug) {
                String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                System.out.println(logTag + " skipped adding job " + job + ", count " + queue.size());
            }
        }

        @Override
        final void resume(IAsyncJob job) {
            if(job.getPeriodicInterval() != 0) {
                return;
            }
            if(!forceSerial && job.canExecuteInParallel()) {
                return;
            }

            if(queue.contains(job)) {
                if (job.getState().state != JobState.STATE_EXECUTING && !job.isFinished()) {
                    if (dispatcher.debug) {
                        String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                        System.out.println(logTag + " adding by changing job state of cancelled-job " + job + ", count " + queue.size());
                    }
                    job.setState(JobState.asStateAwaiting());
                }
                processQueue();
                return;
            }
            add(job);
        }

        /**
         * Synchronized for the same reason as the periodic version: add and complete call it from
         * different threads.
         */
        @Override
        final synchronized void processQueue() {
            if(dispatcher.isReleased() || queue.size() == 0) {
                if (dispatcher.debug) {
                    System.out.println(logPrefix + " process ignored, due to empty");
                }

                return;
            }

            IAsyncJob job = queue.peek();
            if (job == null) {
                if (dispatcher.debug) {
                    System.out.println(logPrefix + " process ignored, due to NULL job at peek");
                }

                return;
            }

            // Only one job runs at a time, because an executing head blocks the queue until
            // complete polls it.
            if (job.getState().state == JobState.STATE_EXECUTING) {
                if (dispatcher.debug) {
                    String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                    System.out.println(logTag + " process ignored, busy with " + job.getJobId() + ". " + job + ", count = " + queue.size());
                }

                return;
            }

            while (job.getState().state > 2) {
                queue.poll(); // remove cancelled jobs from top
                if (dispatcher.debug) {
                    String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                    System.out.println(logTag + " process ignored, for cancelled job " + job.getJobId() + ". " + job + ", count = " + queue.size());
                }
                job = queue.peek();
                if (job == null) {
                    break;
                }
            }

            if(job == null) {
                System.out.println(logPrefix + " process ignored, due to empty");
                return;
            }

            markExecuting(job);

            if (dispatcher.debug) {
                String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                System.out.println(logTag + " processing " + job.getJobId() + ". " + job + ", count = " + queue.size());
            }

            // A delayed job leaves the queue before it runs, so it no longer holds the head. A
            // later processQueue can start the next job before this one's delay elapses. For
            // example, a delay of 2000 sends the message 2 seconds later while the queue is free
            // to move on.
            if(job.getDelay() > 0) {
                // we release this job from the queue, after all this is a specific one-time delay job, not periodic
                queue.poll();
            }
            Message msg = dispatcher.handler.obtainMessage(dispatcher.nextJobId.incrementAndGet(), job);
            // A delay of 0 sends the message at once, and the job runs in handleMessage on the
            // looper thread.
            dispatcher.handler.sendMessageDelayed(msg, job.getDelay());
        }

        @Override
        final void cancel(IAsyncJob job) {
            if(job.getPeriodicInterval() > 0) {
                return;
            }
            if(!forceSerial && job.canExecuteInParallel()) {
                return;
            }

            if (dispatcher.debug) {
                String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                System.out.println(logTag + " cancel " + job.getJobId() + ". " + job + ", count = " + queue.size());
            }
            processQueue();
        }

        @Override
        final void complete(IAsyncJob job) {
            if(job.getPeriodicInterval() > 0) {
                return;
            }
            if(!forceSerial && job.canExecuteInParallel()) {
                return;
            }

            if (dispatcher.debug) {
                String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                System.out.println(logTag + " completed " + job.getJobId() + ". " + job + ", count = " + queue.size());
            }
            // When the finished job is the head, it is polled and the next head is started.
            IAsyncJob top = queue.peek();
            if (top == job) {
                top = queue.poll();
                if (dispatcher.debug) {
                    String logTag = top.getLogTag() == null ? "" + logPrefix : top.getLogTag() + " : " + logPrefix;
                    System.out.println(logTag + " removed " + top.getJobId() + ". " + top + ", count = " + queue.size());
                }
                processQueue();
            }
            else {
                // A delayed job was polled when it started, so it is not the head here.
                // processQueue is rerun to start whatever now heads the queue.
                if(job.getDelay() > 0) {
                    if (dispatcher.debug) {
                        String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                        System.out.println(logTag + " removed(delayed job) " + job.getJobId() + ". " + job + ", count = " + queue.size());
                    }
                    processQueue();
                }
            }
        }
    }

    /**
     * Runs parallel-capable interval-0 jobs, up to maxParallel at once, on an executor.
     * processQueue moves jobs from the queue into runningJobs and starts a background task for
     * each one not yet executing. complete removes a job from runningJobs and fills the freed
     * slot.
     */
    private static final class ParallelJobStrategy extends JobStrategy {
        private int maxParallel;
        /**
         * Holds jobs polled from the queue that are started or about to start, and its size
         * measured against maxParallel is the slot count. Copy-on-write lets processQueue iterate
         * it while complete removes from another thread.
         */
        private CopyOnWriteArrayList<IAsyncJob> runningJobs = new CopyOnWriteArrayList<>();
        private Executor executor;
        private String logPrefix;

        ParallelJobStrategy(JobDispatcher dispatcher, int maxParallel) {
            super(dispatcher);

            this.maxParallel = maxParallel;
            // A value of 2 or less uses the dual executor, 3 the triple, 4 the quad, and anything
            // larger the general pool. This constructor is only reached with maxParallel above 1.
            if (this.maxParallel <= 2) { executor = JobAsyncTask.DUAL_THREAD_EXECUTOR; }
            else if (this.maxParallel == 3) { executor = JobAsyncTask.TRIPLE_THREAD_EXECUTOR; }
            else if (this.maxParallel == 4) { executor = JobAsyncTask.QUAD_THREAD_EXECUTOR; }
            else { executor = JobAsyncTask.THREAD_POOL_EXECUTOR; }

            logPrefix = dispatcher.getHandler().getLooper().getThread().getName() + "_parallel : ";
        }

        @Override
        final void add(IAsyncJob job) {
            if(job.getPeriodicInterval() != 0) {
                return;
            }
            if(!job.canExecuteInParallel()) {
                return;
            }

            // A job counts as present if it is running or queued, so it is never added twice.
            if(!runningJobs.contains(job) && !queue.contains(job)) {
                if (dispatcher.debug) {
                    String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                    System.out.println(logTag + " adding job " + job.getClass().getSimpleName() + ", count " + queue.size() + ", out " + runningJobs.size());
                }

                queue.add(job);
                job.setState(JobState.asStateAwaiting());
                processQueue();
                return;
            }

            if (dispatcher.debug) {
                String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                System.out.println(logTag + " skipped adding job " + job + ", count " + queue.size() + ", out " + runningJobs.size());
            }
        }

        @Override
        final void resume(IAsyncJob job) {
            if(job.getPeriodicInterval() != 0) {
                return;
            }
            if(!job.canExecuteInParallel()) {
                return;
            }

            if(runningJobs.contains(job) || queue.contains(job)) {
                if (job.getState().state != JobState.STATE_EXECUTING && !job.isFinished()) {
                    if (dispatcher.debug) {
                        String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                        System.out.println(logTag + " adding by changing job state of cancelled-job " + job.getClass().getSimpleName() + ", count " + queue.size() + ", out " + runningJobs.size());
                    }
                    // A job in runningJobs that was reset here is started again by processQueue,
                    // which starts any running job not in the executing state, provided its state
                    // value is not above 2.
                    job.setState(JobState.asStateAwaiting());
                }
                processQueue();
                return;
            }
            add(job);
        }

        @Override
        final synchronized void processQueue() {
            // Nothing starts once released, with an empty queue, or when every slot is taken. For
            // example, maxParallel 2 with two running jobs returns here.
            if(dispatcher.isReleased() || queue.size() == 0 || runningJobs.size() >= maxParallel) {
                if (dispatcher.debug) {
                    System.out.println(logPrefix + " process ignored due to empty/busy");
                }

                return;
            }

            IAsyncJob job = queue.peek();
            if (job == null) {
                if (dispatcher.debug) {
                    System.out.println(logPrefix + " process ignored, due to NULL job at peek");
                }

                return;
            }

            // Running jobs whose state value is above 2 are dropped first so their slots can be
            // reused.
            CopyOnWriteArrayList<IAsyncJob> cancels = new CopyOnWriteArrayList<>();
            for(IAsyncJob existing : runningJobs) {
                if(existing.getState().state > 2) {
                    cancels.add(existing);
                }
            }
            if (cancels.size() > 0) {
                runningJobs.removeAll(cancels); // remove cancelled jobs from running list
            }

            int cnt = runningJobs.size();

            // Fills the free slots. Example: maxParallel 3 with one running job and queue [A, B,
            // C] starts with cnt 1; A and B are moved over, cnt reaches 3, and C stays queued.
            while ((maxParallel - cnt) > 0) {
                if(queue.size() == 0) {
                    break;
                }

                job = queue.poll();
                if(job == null) {
                    continue;
                }

                // Skips polled jobs whose state value is above 2. If the queue runs dry, job ends
                // up null and nothing is added for this slot.
                while (job.getState().state > 2) {
                    // remove cancelled jobs from top
                    job = queue.poll();
                    if (job == null) {
                        break;
                    }

                    if (dispatcher.debug) {
                        String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                        System.out.println(logTag + " process ignored, for cancelled job " + job.getJobId() + ". " + job.getClass().getSimpleName() + ", count = " + queue.size() + ", out " + runningJobs.size());
                    }
                }

                if (job != null) {
                    runningJobs.add(job);
                    cnt++;
                }
            }

            // Only jobs not yet executing are started, so jobs already running from an earlier
            // call are not started twice.
            for (IAsyncJob runningJob : runningJobs) {
                if(runningJob == null) {
                    continue;
                }

                // if the job at iterator is not EXECUTING, then process it
                if (runningJob.getState().state != JobState.STATE_EXECUTING) {
                    markExecuting(runningJob);

                    if (dispatcher.debug) {
                        String logTag = runningJob.getLogTag() == null ? "" + logPrefix : runningJob.getLogTag() + " : " + logPrefix;
                        System.out.println(logTag + " processing " + runningJob.getJobId() + ". " + runningJob.getClass().getSimpleName() + ", count = " + queue.size() + ", out " + runningJobs.size());
                    }

                    ExecuteJobTask task = new ExecuteJobTask(dispatcher);
                    // Kept as the job's tag so cancel can find and cancel this task.
                    runningJob.setTag(task);
                    // Each job gets its own task on the shared executor. executeJob runs there, so
                    // finishJob and complete also run on that worker thread.
                    task.executeOnExecutor(executor, new IAsyncJob[]{runningJob});
                }
            }
        }

        @Override
        final void complete(IAsyncJob job) {
            if(job.getPeriodicInterval() > 0) {
                return;
            }
            if(!job.canExecuteInParallel()) {
                return;
            }

            // remove returns false for a job not in runningJobs, so a second complete, for example
            // one following cancel, does not fill a slot twice.
            if (runningJobs.remove(job)) {
                if (dispatcher.debug) {
                    String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                    System.out.println(logTag + " removed " + job.getJobId() + ". " + job.getClass().getSimpleName() + ", count = " + queue.size() + ", out " + runningJobs.size());
                }
                processQueue(); // process new jobs in queue
            }
        }

        @Override
        final void cancel(IAsyncJob job) {
            if(job.getPeriodicInterval() > 0) {
                return;
            }
            if(!job.canExecuteInParallel()) {
                return;
            }

            // The tag set in processQueue identifies the job's task. Without a JobAsyncTask tag,
            // only complete runs.
            if(job.getTag() instanceof JobAsyncTask) {
                if (dispatcher.debug) {
                    String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                    System.out.println(logTag + " cancel " + job.getJobId() + ". " + job.getClass().getSimpleName() + ", count = " + queue.size() + ", out " + runningJobs.size());
                }
                ((JobAsyncTask)job.getTag()).cancel(true);
            }
            complete(job);  // treat the cancelled job as completed to free its slot
        }

        /**
         * A non-static inner class of the parallel strategy, so doInBackground can read that
         * strategy's logPrefix, queue and runningJobs for its debug line.
         */
        private final class ExecuteJobTask extends JobAsyncTask {
            private JobDispatcher dispatcher;

            ExecuteJobTask(JobDispatcher dispatcher) {
                this.dispatcher = dispatcher;
                setHandlerWith(dispatcher.getHandler().getLooper());
            }

            @Override
            protected final Object doInBackground(Object... params) {
                // params is the one-element array passed in processQueue.
                IAsyncJob job = ((IAsyncJob[])params)[0];

                String originalTag = Thread.currentThread().getName();
                if(originalTag.contains(" - ")) {
                    originalTag = originalTag.substring(0, originalTag.indexOf(" - "));
                }

                String tag = originalTag + " - " + job.getClass().getSimpleName();
                Thread.currentThread().setName(tag);

                if (dispatcher.debug) {
                    String logTag = job.getLogTag() == null ? "" + logPrefix : job.getLogTag() + " : " + logPrefix;
                    System.out.println(logTag + " execute " + job.getJobId() + ". " + job.getClass().getSimpleName() + ", count = " + queue.size() + ", out " + runningJobs.size() + " on " + Thread.currentThread().getName());
                }

                // Runs the job and its chain on this worker thread. finishJob then calls complete,
                // which frees this slot and fills it from the queue.
                dispatcher.executeJob(job);

                Thread.currentThread().setName(originalTag);

                return null;
            }
        }
    }
}
