// Stand-in for DBFlow's Transaction (not the real library): runs an ITransaction inside a database
// transaction on one background queue, then posts success or error to the main thread; executeSync
// runs it on the calling thread instead.
package com.raizlabs.android.dbflow.structure.database.transaction;

import android.os.Handler;
import android.os.Looper;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Transaction {

    public interface Error {
        void onError(Transaction transaction, Throwable error);
    }

    public interface Success {
        void onSuccess(Transaction transaction);
    }

    // One queue, so async transactions run one after another in the order they were executed. A
    // daemon thread, so an idle queue never keeps the process alive.
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DBFlow Transaction Queue");
        thread.setDaemon(true);
        return thread;
    });

    private final ITransaction transaction;
    private final DatabaseDefinition database;
    private final Error error;
    private final Success success;

    private Transaction(Builder builder) {
        transaction = builder.transaction;
        database = builder.database;
        error = builder.error;
        success = builder.success;
    }

    public void execute() {
        Handler main = new Handler(Looper.getMainLooper());
        QUEUE.execute(() -> run(main::post));
    }

    // Runs on the calling thread and calls success or error there before returning.
    public void executeSync() {
        run(Runnable::run);
    }

    private void run(Executor callbacks) {
        try {
            DatabaseWrapper wrapper = database.getWritableDatabase();
            wrapper.beginTransaction();
            try {
                transaction.execute(wrapper);
                wrapper.setTransactionSuccessful();
            } finally {
                wrapper.endTransaction();
            }
        } catch (Throwable throwable) {
            callbacks.execute(() -> error.onError(this, throwable));
            return;
        }
        callbacks.execute(() -> success.onSuccess(this));
    }

    public static final class Builder {

        private final ITransaction transaction;
        private final DatabaseDefinition database;
        private Error error;
        private Success success;

        public Builder(ITransaction transaction, DatabaseDefinition database) {
            this.transaction = transaction;
            this.database = database;
        }

        public Builder error(Error error) {
            this.error = error;
            return this;
        }

        public Builder success(Success success) {
            this.success = success;
            return this;
        }

        public Transaction build() {
            return new Transaction(this);
        }
    }
}
