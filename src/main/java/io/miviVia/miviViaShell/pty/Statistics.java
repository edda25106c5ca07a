package io.miviVia.miviViaShell.pty;

import io.miviVia.MiviVia;
import io.miviVia.common.WriteBack;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.json.JSONObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps statistics.
 */
public class Statistics
{
    /**
     * These keys form the stored file format. Renaming one resets that counter on the next
     * restore.
     */
    private static final String TOTAL_CONNECTIONS = "connections";
    private static final String TOTAL_FILES_SENT = "filesSent";
    private static final String TOTAL_FILES_RECEIVED = "filesReceived";
    private static final String TOTAL_WARNINGS = "warnings";
    private static final String AGED_OUT = "agedOut";
    private static final String UP_TIME = "upTime";

    private static final String STATISTICS_FILE_NAME = "io.miviVia.miviViaShell.statistics";

    /**
     * The total number of connections that have been made.
     */
    private final AtomicLong totalConnections = new AtomicLong();

    /**
     * The total number of files sent.
     */
    private final AtomicLong totalFilesSent = new AtomicLong();

    /**
     * The total number of files received.
     */
    private final AtomicLong totalFilesReceived = new AtomicLong();

    /**
     * The total number of warnings received.
     */
    private final AtomicLong totalWarnings = new AtomicLong();

    /**
     * The total number of connections aged out.
     */
    private final AtomicLong agedOut = new AtomicLong();

    /**
     * The startup time.
     */
    private final long startupTime = MiviVia.getSystemCurrentTimeMillis();

    /**
     * A single thread runs the periodic save, so two saves never overlap.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    private boolean keepRunning = true;

    /**
     * Used to write statistics back every ten seconds.
     */
    private final WriteBack writeBack = new WriteBack(executorService, 10L, 10L, TimeUnit.SECONDS, () -> {
        // This closure is run on the executorService.

        SecureFile secureFile = MiviVia.getInstance().getSecureFile(STATISTICS_FILE_NAME);
        // The file is reopened on every run and closed afterwards. toJSON reads atomic counters,
        // so it can run while other threads increment them.
        secureFile.putJSON(toJSON());
        secureFile.close();
    });

    /**
     * Add a connection.
     */
    public void addConnection ()
    {
        // The counters are atomic because the add methods can run on any thread while the save
        // runs on the executor thread.
        totalConnections.incrementAndGet();
        writeBack();
    }

    /**
     * Add a file sent.
     */
    public void addFileSent ()
    {
        totalFilesSent.incrementAndGet();
        writeBack();
    }

    /**
     * Add a file received.
     */
    public void addFileReceived ()
    {
        totalFilesReceived.incrementAndGet();
        writeBack();
    }

    /**
     * Add a warning.
     */
    public void addWarning ()
    {
        totalWarnings.incrementAndGet();
        writeBack();
    }

    /**
     * Add an aged out.
     */
    public void addAgedOut ()
    {
        agedOut.incrementAndGet();
        writeBack();
    }

    /**
     * Returns statistics as a JSON object.
     *
     * @return The JSON object.
     */
    public JSONObject toJSON ()
    {
        JSONObject result = new JSONObject();

        result.put(TOTAL_CONNECTIONS, totalConnections.get());
        result.put(TOTAL_FILES_RECEIVED, totalFilesReceived.get());
        result.put(TOTAL_FILES_SENT, totalFilesSent.get());
        result.put(TOTAL_WARNINGS, totalWarnings.get());
        result.put(AGED_OUT, agedOut.get());
        // Uptime counts from this instance's creation. fromJSON ignores this key, so a restored
        // object starts it again at zero.
        result.put(UP_TIME, MiviVia.getSystemCurrentTimeMillis() - startupTime);

        return result;
    }

    /**
     * From a JSON representation, return a Statistics.
     *
     * @param json JSON object.
     *
     * @return Statistics.
     */
    private static Statistics fromJSON (JSONObject json)
    {
        // The new instance starts with zero counters and its own executor. Absent or unknown keys
        // leave their counter at zero.
        Statistics result = new Statistics();

        json.keySet().forEach(key -> {
            switch (key)
            {
                case TOTAL_CONNECTIONS:
                    result.totalConnections.set(json.getLong(key));
                    break;
                case TOTAL_FILES_SENT:
                    result.totalFilesSent.set(json.getLong(key));
                    break;
                case TOTAL_FILES_RECEIVED:
                    result.totalFilesReceived.set(json.getLong(key));
                    break;
                case TOTAL_WARNINGS:
                    result.totalWarnings.set(json.getLong(key));
                    break;
                case AGED_OUT:
                    result.agedOut.set(json.getLong(key));
                    break;
            }
        });

        return result;
    }

    /**
     * Restore statistics.
     * If statistics file is empty, create new Statistics.
     * Never returns null.
     *
     * @return Statistics object. Never returns null.
     */
    public static Statistics restoreStatistics ()
    {
        SecureFile secureFile = MiviVia.getInstance().getSecureFile(STATISTICS_FILE_NAME);

        try
        {
            // An empty file, as on first start, gives zeroed counters.
            if (!secureFile.isEmpty())
            {
                JSONObject json = secureFile.getJSONObject();
                return fromJSON(json);
            }

            return new Statistics();
        }
        finally
        {
            secureFile.close();
        }
    }

    /**
     * Write statistics to file system.
     */
    public void writeBack ()
    {
        writeBack.writeBack();
    }

    /**
     * Shutdown statistics.
     */
    public void shutdown ()
    {
        // The flag makes a second call do nothing. writeBack is stopped before its executor is
        // shut down, and shutdownNow interrupts a save that is running.
        if (keepRunning)
        {
            keepRunning = false;
            writeBack.shutdown();
            executorService.shutdownNow();
        }
    }
}
