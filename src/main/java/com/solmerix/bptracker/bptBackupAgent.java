package com.solmerix.bptracker;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.content.Context;

public class bptBackupAgent extends BackupAgentHelper {
    // Helper key.
    static final String FILE_BACKUP_KEY = "bptrackerdb";

    @Override
    public void onCreate() {
        // FileBackupHelper resolves the name against the app's files directory, and DB keeps the
        // database in the databases directory beside it.
        FileBackupHelper dbs = new FileBackupHelper(this,
                "../databases/" + DB.DB_NAME);
        addHelper(FILE_BACKUP_KEY, dbs);
    }


    public static void requestBackup(Context context) {
            // dataChanged only schedules a backup; the system decides when it runs.
            BackupManager bm = new BackupManager(context);
            bm.dataChanged();
    }
}
