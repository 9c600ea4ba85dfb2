/*
 * Caches opened databases by host and file, and opened datasets by owning database and key, so
 * layers built from the same source share one instance. Datasets sit in two parallel arrays that
 * are searched newest first. Databases sit in a hashtable; clear closes them and empties the
 * hashtable and both arrays. A single label placer is created lazily.
 */
package com.ericsson.mmaps;

import app.labels.LabelPlacer;
import app.route.DatasetException;
import app.route.GeoDatabase;
import app.route.GeoDataset;

import com.ericsson.mmaps.util.Logger;
import com.ericsson.mmaps.util.ObjectArray;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ResourceCache {
    static {
        Logger.get("ravegeo.map.RaveGeoResources");
    }

    private final Hashtable cache = new Hashtable();
    private final ObjectArray datasets = new ObjectArray();
    private final ObjectArray keys = new ObjectArray();
    private LabelPlacer labelPlacer = null;

    /**
     * Only the hashtable's databases are closed; cached datasets are simply forgotten.
     */
    public final void clear() {
        Enumeration keys = this.cache.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            GeoDatabase db = (GeoDatabase) this.cache.get(key);
            db.close();
        }
        this.cache.clear();
        this.datasets.clear();
        this.keys.clear();
    }

    /**
     * A cached dataset matches when its owner is the same database object and its key equals url.
     * On a miss the dataset is opened from source but stored under url, so the two arguments may
     * differ. An exception from opening leaves nothing cached.
     */
    public final GeoDataset getDataset(GeoDatabase db, String source, String url)
            throws IllegalArgumentException {
        for (int i = datasets.size() - 1; i >= 0; i--) {
            GeoDataset dataset = (GeoDataset) datasets.get(i);
            String      key     = (String) keys.get(i);

            if (dataset.getOwner() == db && url.equals(key)) {
                return dataset;
            }
        }

        GeoDataset dataset = db.openDataset(source);
        datasets.add(dataset);
        keys.add(url);

        return dataset;
    }

    public final GeoDatabase getFile(String host, String file)
            throws DatasetException {
        // The key is built from host and file, with backslashes turned into slashes. A later call
        // with the same host and file returns the cached database.
        String key = host.replace('\\', '/') + '|' + file;
        GeoDatabase db = (GeoDatabase) this.cache.get(key);

        if (db == null) {
            db = GeoDatabase.open(host, file);
            this.cache.put(key, db);
        }
        return db;
    }
    
    /**
     * Created on the first call and shared by every later caller.
     */
    public final LabelPlacer getLabelPlacer() {
        if ( labelPlacer == null )
            labelPlacer = new LabelPlacer();
        return labelPlacer;
    }
}
