/*
 * Replicates one uploaded object across a group of masters by running a transaction on this master
 * and on each connected neighbor. upload opens all the transactions, feeds the stream to every one
 * chunk by chunk, and then asks each to commit. Any exception along the way triggers a rollback of
 * the whole list instead. Writes, commits and rollbacks run on this master's own thread pool, and
 * each phase waits for all of its tasks before the next one begins. Subclasses supply open, which
 * decides what a transaction means for that master.
 */
package io.takari.jarmony.replication;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.takari.jarmony.common.SafeFutures;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Master {
    /**
     * Master calls write for every chunk, then either commit or, after a failure, rollback; commit
     * and rollback report success as a boolean.
     */
    public interface Transaction {
        interface Info {
            String name();

            Status status();

            String url();

            long duration();
        }

        Info info();

        void write(byte[] buffer, int length);

        boolean commit();

        boolean rollback();

        enum Status {
            PENDING,
            VOTED,
            COMMITTED,
            ROLLED_BACK,
            ABORTED
        }

    }

    private static final Logger log = LoggerFactory.getLogger(Master.class);

    /**
     * Fixes the pool size; tasks beyond this count wait in the unbounded queue rather than getting
     * more threads.
     */
    private static final int MAX_MASTERS = 8;
    private static final int CHUNK_SIZE = 4096;

    protected final String name;

    /**
     * Masters joined by connect, de-duplicated through equals, so two masters with the same name
     * count once; the copy-on-write set lets connect run while an upload iterates it.
     */
    private final Set<Master> neighbors = new CopyOnWriteArraySet<>();
    /**
     * Daemon threads that end after a minute idle, so neither a discarded master nor the end of
     * the application waits on them.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(MAX_MASTERS, MAX_MASTERS, 60,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactoryBuilder().setDaemon(true).build());

    public Master(String name) {
        this.name = name;
        pool.allowCoreThreadTimeOut(true);
    }

    public void connect(Master master) {
        neighbors.add(master);
    }

    /**
     * Returns the infos of every transaction in open order, this master first. After a write or
     * commit failure it rolls back and still returns infos instead of throwing, but a
     * TransactionException from a failed rollback propagates out.
     */
    public List<Transaction.Info> upload(ObjectKey key, InputStream stream) {
        List<Transaction> transactions = openMany(key);
        try {
            distribute(transactions, stream);
            clusterCommit(transactions);
            return toInfo(transactions);
        } catch (Exception e) {
            log.error("Cluster commit failure, rolling back...", e);
            if (transactions != null) {
                clusterRollback(transactions);
                return toInfo(transactions);
            }
            throw Throwables.propagate(e);
        }
    }

    // HELPER
    private List<Transaction> openMany(final ObjectKey key) {
        List<Transaction> txns = new ArrayList<>();

        // Registers 'this' transaction as the first one
        txns.add(open(key));

        // Opens the underlying transactions
        for (Master neighbor : neighbors) {
            // Neighbors open one after another on the calling thread, in set iteration order.
            txns.add(neighbor.open(key));
        }
        return txns;
    }

    private void distribute(final List<Transaction> txns, InputStream stream) throws IOException {
        final BufferedInputStream bis = new BufferedInputStream(stream);
        final byte[] buffer = new byte[CHUNK_SIZE];

        int count;
        while ((count = bis.read(buffer)) != -1) {
            final List<Future<?>> futures = new ArrayList<>();
            // Copied to a final local so the anonymous Runnable can capture it; reads can be
            // shorter than CHUNK_SIZE, e.g. a 10000-byte stream may arrive as 4096, 4096 and 1808.
            final int countCopy = count;
            for (final Transaction txn : txns) {
                futures.add(pool.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Every task reads the same buffer concurrently; only its first countCopy
                        // bytes belong to this chunk.
                        txn.write(buffer, countCopy);
                    }
                }));
            }
            // Wait for all writes before the shared buffer is reused
            for (Future<?> future : futures) {
                SafeFutures.get(future);
            }
        }
    }

    private void clusterCommit(final List<Transaction> transactions) throws IOException {
        // All commits are submitted before any result is awaited, so they run in parallel up to
        // the pool size.
        List<Future<Boolean>> futures = new ArrayList<>();
        for (final Transaction transaction : transactions) {
            futures.add(pool.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return transaction.commit();
                }
            }));
        }
        List<Boolean> results = new ArrayList<>(futures.size());
        for (Future<Boolean> future : futures) {
            results.add(SafeFutures.get(future));
        }

        // Keeps the last failing name: with results true, false, false, both failures are logged
        // but the exception names only the third transaction.
        String failed = null;
        for (int i = 0; i < results.size(); i++) {
            if (!results.get(i)) {
                failed = transactions.get(i).info().name();
                log.error("Transaction commit failed: {}", failed);
            }
        }
        if (failed != null) {
            throw new IOException("Transaction commit failed: " + failed);
        }
    }

    private void clusterRollback(final List<Transaction> transactions) {
        log.info("Rolling back...");
        List<Future<Boolean>> futures = new ArrayList<>();
        for (final Transaction transaction : transactions) {
            futures.add(pool.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return transaction.rollback();
                }
            }));
        }
        // Lazy Guava view, so SafeFutures.get runs on each element access in the loop below.
        List<Boolean> results = Lists.transform(futures, new Function<Future<Boolean>, Boolean>() {
            @Override
            public Boolean apply(Future<Boolean> future) {
                return SafeFutures.get(future);
            }
        });

        String failed = null;
        for (int i = 0; i < results.size(); i++) {
            if (!results.get(i)) {
                failed = transactions.get(i).info().name();
                log.error("Transaction rollback failed: {}", failed);
            }
        }
        if (failed != null) {
            // Carries the infos of all transactions, not only the failed ones, and no cause.
            throw new TransactionException(Lists.transform(transactions, new Function<Transaction, Transaction.Info>() {
                @Override
                public Transaction.Info apply(Transaction transaction) {
                    return transaction.info();
                }
            }), null);
        }
    }

    /**
     * Creates this master's transaction for the key; called on this master and on each neighbor
     * for every upload.
     */
    protected abstract Transaction open(ObjectKey key);

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Master))
            return false;

        Master master = (Master) o;
        // Identity rests on the name alone, which the neighbor set depends on.
        return name.equals(master.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    private static List<Transaction.Info> toInfo(List<Transaction> transactions) {
        // Lazy view: info() is called again each time the caller reads an element.
        return Lists.transform(transactions, new Function<Transaction, Transaction.Info>() {
            @Override
            public Transaction.Info apply(Transaction transaction) {
                return transaction.info();
            }
        });
    }
}
