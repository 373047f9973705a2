/*
 * Owns the statistics text file in the app files directory. It appends one line per entry, reads
 * the whole file and deletes it, and each operation touches the disk only when subscribed.
 * clearStatistics signals observers through the emitter that observeChanges stores, so a clear
 * reaches no one until something has subscribed.
 */
package valnorel;

import android.content.Context;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class StatisticsFile {
    private final Context context;

    public StatisticsFile(Context context) {
        this.context = context;
    }

    private ObservableEmitter<Boolean> emitter;

    Completable appendEntry(final String entry) {
        return Completable.create(emitter -> {
            try {
                writeToFile(entry);
                emitter.onComplete();
            } catch (IOException e) {
                emitter.onError(e);
            }
        });
    }

    Single<String> readStatistics() {
        return Single.create(emitter -> {
            try {
                File f = new File(context.getFilesDir(), "background-statistics.txt");
                if (f.exists()) {
                    emitter.onSuccess(TextFileReader.read(f));
                } else {
                    // A missing file counts as empty rather than as an error, so loading without a
                    // file gives an empty entry list.
                    emitter.onSuccess("");
                }
            } catch (IOException e) {
                emitter.onError(e);
            }
        });
    }

    private void writeToFile(String data) throws IOException {
        File file = new File(context.getFilesDir(), "background-statistics.txt");
        StringBuilder builder = new StringBuilder();
        // file.length() is 0 for a missing file. The limit is 5 * 1024 * 1024 = 5,242,880 bytes
        // and is checked before writing, so a file just under it still takes one more line. Once
        // the file is past the limit, every append fails with FileSizeLimitException, which is not
        // logged.
        if (file.length() > 5 * 1024 * 1024) {
            throw new FileSizeLimitException();
        } else {
            builder.append(data).append("\n");
        }
        // MODE_APPEND adds to the end of the file and creates it if absent. try-with-resources
        // closes the writer even when the write fails.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("background-statistics.txt", Context.MODE_APPEND))) {
            outputStreamWriter.write(builder.toString());
        } catch (IOException e) {
            Logger.log("Logger", "IOException on writing to statistics log file : " + e.getMessage());
            throw e;
        }
    }

    static class FileSizeLimitException extends IOException {
        private FileSizeLimitException() {
        }
    }


    public Single<Boolean> clearStatistics() {
        // Emits true when the file existed and was deleted, false when there was no file, and an
        // error when deleting failed. A success is forwarded to observeChanges subscribers; true
        // forces them to reload.
        return Single.<Boolean>create(emitter -> {
            File f = new File(context.getFilesDir(), "background-statistics.txt");
            if (f.exists()) {
                boolean result = f.delete();
                if (result) {
                    emitter.onSuccess(result);
                } else {
                    emitter.onError(new IOException("Could not delete " + f));
                }
            } else {
                emitter.onSuccess(false);
            }
        }).doOnSuccess(changed -> {
            if (emitter != null && !emitter.isDisposed()) {
                emitter.onNext(changed);
            }
        });
    }

    Observable<Boolean> observeChanges() {
        return Observable.<Boolean>create(emitter -> {
            // Each subscription that reaches this lambda overwrites the field, so clears reach
            // only the observers behind the latest one. share() lets all observers of one returned
            // Observable use a single emitter.
            this.emitter = emitter;
        }).share();
    }
}
