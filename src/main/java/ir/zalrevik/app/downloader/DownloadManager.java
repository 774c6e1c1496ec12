package ir.zalrevik.app.downloader;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Runs the added tasks one after another through Downloader, all with the same Builder, so each
 * task gets its activity, cache, dialog and download folder settings.
 */
public class DownloadManager {

    public static class Task {
        public String url;
        public Object tag;

        public Task(String url, Object tag) {
            this.url = url;
            this.tag = tag;
        }
    }

    public interface OnCompleteTask {
        void onCompletedTask(Task task, File downloadedFile);

        void onCompletedAllTasks();
    }

    private final Downloader.Builder builder;
    private final Queue<Task> tasks = new ArrayDeque<>();
    private OnCompleteTask onCompleteTask;
    private Task currentTask;

    public DownloadManager(Downloader.Builder builder) {
        this.builder = builder;
        // Added once: the Builder keeps every success listener for all later downloads. Success
        // is posted to the main thread, where the next task starts.
        builder.addOnSuccessListener(new Downloader.OnSuccessListener() {
            @Override
            public void onSuccess(File savedFile, String url) {
                if (onCompleteTask != null)
                    onCompleteTask.onCompletedTask(currentTask, savedFile);
                startNext();
            }
        });
    }

    public DownloadManager setOnCompleteTask(OnCompleteTask onCompleteTask) {
        this.onCompleteTask = onCompleteTask;
        return this;
    }

    public void addTask(Task task) {
        tasks.add(task);
    }

    public void start() {
        startNext();
    }

    private void startNext() {
        currentTask = tasks.poll();
        if (currentTask == null) {
            if (onCompleteTask != null)
                onCompleteTask.onCompletedAllTasks();
            return;
        }
        // The Builder holds one url and caches the file name made from it, so both are set anew
        // for each task.
        builder.url = currentTask.url;
        builder.fileName = null;
        new Downloader(builder).start();
    }
}
