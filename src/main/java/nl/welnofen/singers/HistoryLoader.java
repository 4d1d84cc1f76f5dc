/*
 * Parses the file on the calling thread into a local list and posts only the merge to the model's
 * handler, where it runs under instanceLock, the lock HistoryPersister takes to copy the records.
 * A missing file or any parse error ends the load with nothing posted, so the model's records stay
 * as they are.
 */
package nl.welnofen.singers;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads a model's history file on the serial executor, e.g.
 * {@code <historical-records><historical-record activity="pkg/.Send" time="..." weight="1.0"/></historical-records>},
 * then merges the records on the model's handler: those of the file first, then those chosen
 * since, each record once, oldest first.
 */
final class HistoryLoader implements Runnable {
    static final String TAG_HISTORICAL_RECORDS = "historical-records";
    static final String TAG_HISTORICAL_RECORD = "historical-record";
    static final String ATTRIBUTE_ACTIVITY = "activity";
    static final String ATTRIBUTE_TIME = "time";
    static final String ATTRIBUTE_WEIGHT = "weight";
    final ActivityChooserModel model;

    HistoryLoader(ActivityChooserModel model, byte zero) {
        this.model = model;
    }

    public final void run() {
        final List readRecords = new ArrayList();
        FileInputStream in;
        // Read from the app's private files, where HistoryPersister writes under the same name.
        try {
            in = this.model.context.openFileInput(this.model.historyFileName);
        } catch (FileNotFoundException e) {
            // Nothing has been chosen yet.
            return;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            int type = parser.next();
            // Skips the prolog up to the first element; an empty document stops at END_DOCUMENT,
            // where getName is null and the check below throws.
            while (type != XmlPullParser.END_DOCUMENT && type != XmlPullParser.START_TAG) {
                type = parser.next();
            }
            if (!TAG_HISTORICAL_RECORDS.equals(parser.getName())) {
                throw new XmlPullParserException("History file does not start with " + TAG_HISTORICAL_RECORDS);
            }
            // Only historical-record start tags are taken, at any depth; anything else is passed
            // over.
            for (type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && TAG_HISTORICAL_RECORD.equals(parser.getName())) {
                    // A missing or non-numeric time drops the whole file, not just the record,
                    // since the exception ends the loop.
                    readRecords.add(new ActivityWeight(parser.getAttributeValue(null, ATTRIBUTE_ACTIVITY),
                            Long.parseLong(parser.getAttributeValue(null, ATTRIBUTE_TIME)),
                            Float.parseFloat(parser.getAttributeValue(null, ATTRIBUTE_WEIGHT))));
                }
            }
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            Log.e(ActivityChooserModel.TAG, "Error reading history file " + this.model.historyFileName, e);
            return;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // Already read.
            }
        }
        this.model.handler.post(new Runnable() {
            public void run() {
                ActivityChooserModel model = HistoryLoader.this.model;
                synchronized (model.instanceLock) {
                    // File records go first and keep the front; a record already held is not added
                    // twice, e.g. file [A, B] with model [B, C] gives [A, B, C].
                    Set records = new LinkedHashSet(readRecords);
                    records.addAll(model.historicalRecords);
                    // Same size means every read record was already held, e.g. file [A] with model
                    // [A, B], so the list is left untouched and nothing is re-sorted.
                    if (records.size() == model.historicalRecords.size()) {
                        return;
                    }
                    model.historicalRecords.clear();
                    model.historicalRecords.addAll(records);
                    ActivityChooserModel.markHistoryChanged(model);
                    model.pruneHistory();
                    model.sortActivities();
                }
            }
        });
    }
}
