/*
 * The copy taken under instanceLock in the constructor is all that run touches, so the model's
 * list can change while the file is written. Each record becomes one historical-record element:
 * the component flattened to a string, with time and weight as decimal text that HistoryLoader
 * parses back with Long.parseLong and Float.parseFloat.
 */
package nl.welnofen.singers;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a model's history, as it stood when the save was queued, to its history file on the
 * serial executor, in the form HistoryLoader reads.
 */
final class HistoryPersister implements Runnable {
    final ActivityChooserModel model;
    private final List records;

    HistoryPersister(ActivityChooserModel model, byte zero) {
        this.model = model;
        synchronized (model.instanceLock) {
            // Copied on the creating thread, since run works on another thread while the list may
            // still change.
            this.records = new ArrayList(model.historicalRecords);
        }
    }

    public final void run() {
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces the file's contents, so each save holds the complete list.
            out = this.model.context.openFileOutput(this.model.historyFileName, Context.MODE_PRIVATE);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", Boolean.TRUE);
            serializer.startTag(null, HistoryLoader.TAG_HISTORICAL_RECORDS);
            int size = this.records.size();
            for (int i = 0; i < size; i++) {
                ActivityWeight record = (ActivityWeight) this.records.get(i);
                serializer.startTag(null, HistoryLoader.TAG_HISTORICAL_RECORD);
                serializer.attribute(null, HistoryLoader.ATTRIBUTE_ACTIVITY, record.component.flattenToString());
                serializer.attribute(null, HistoryLoader.ATTRIBUTE_TIME, String.valueOf(record.time));
                serializer.attribute(null, HistoryLoader.ATTRIBUTE_WEIGHT, String.valueOf(record.weight));
                serializer.endTag(null, HistoryLoader.TAG_HISTORICAL_RECORD);
            }
            serializer.endTag(null, HistoryLoader.TAG_HISTORICAL_RECORDS);
            serializer.endDocument();
        } catch (IOException e) {
            // A write failure is only logged; nothing reports it to the model.
            Log.e(ActivityChooserModel.TAG, "Error writing history file " + this.model.historyFileName, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Nothing more to write.
                }
            }
        }
    }
}
