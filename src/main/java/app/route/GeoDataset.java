/*
 * Holds one dataset of a database. It checks the header delivered by the tile loader, builds the
 * schema classes and then answers range queries at a zoom level. open() runs waitForRoot(), which
 * sets loadState to pending under lock, asks the loader for the root and waits. The wait ends when
 * load() or setError() moves the state to loaded or failed and notifies. Classes sit in a
 * per-dataset list indexed by type id. Simple-tile datasets also share their first classes by name
 * through a static cache, which GeoDatabase.init() must create before any instance exists.
 * getIterator() walks the tree root for a range and level, and its blocking form polls until the
 * wanted depth is reached.
 */
package app.route;

import app.geometry.BitReader;
import app.geometry.BlockReader;
import app.config.LoadConfig;

import com.ericsson.mmaps.util.Logger;
import com.ericsson.mmaps.util.ObjectArray;

import java.io.IOException;
import java.util.Hashtable;

public final class GeoDataset {
    private static final Logger log = Logger.get("ravegeo.GeoDataset");
    private GeoDatabase database;
    private final String datasetName;
    /**
     * Guards loadState and errorMessage and carries the wait/notify handshake between waitForRoot
     * and load or setError.
     */
    private final Object lock = new Object();
    private final TileLoader tileLoader;
    /**
     * Class list indexed by type id: readClasses appends in table order, so entry i describes the
     * class with id i.
     */
    final ObjectArray classes = new ObjectArray();
    /**
     * Shared by all datasets and created by initCache(); the constructor refuses to run while it
     * is null.
     */
    private static Hashtable classCache;
    private final MemoryCache memory;
    /**
     * Result limit handed to fillResults on every query; setAttributeIndex sets it to 0.
     */
    private int limit = 20;
    /**
     * Cleared by open() when the root is not a SimpleTile. getIterator reads it when capping the
     * level, and it is handed to every TileRecordSource.
     */
    private boolean loaded = true;
    /**
     * 0 means loaded, 1 pending and 2 failed; written under lock except for the success store in
     * load, which is followed by a locked notify.
     */
    private short loadState = 1;
    private String errorMessage = "";
    private ClusterNode root;
    /**
     * Root set aside by setPendingRoot; flushRoot attaches it under the tree root on the next
     * query of a temporary dataset.
     */
    private ClusterNode pendingRoot;
    private int datasetVersion;
    private int zoomLevels = 0;
    private int dimensionCount = 2;
    private short majorVersion;
    private short minorVersion;
    private int flags;
    private boolean forceLoad = false;
    private short metaDataClassId = 41;
    /**
     * Default scale of 1/200000 in both dimensions until configure() replaces the arrays.
     */
    private int[] scaleNumerators = new int[]{1, 1};
    private int[] scaleDenominators = new int[]{200000, 200000};
    /**
     * Mean of getScale over all dimensions, computed at the end of load(); with the default scales
     * it is 0.000005.
     */
    private double resolution;
    /**
     * Volatile, so the polling loop in the blocking getIterator sees a close() made on another
     * thread.
     */
    private volatile boolean closed = false;
    private byte compression = 3;
    /**
     * Defaults kept by simple-tile datasets; readClasses looks these ids up by class name for
     * tiled ones.
     */
    short subtileInfoClassId = 24;
    short datasetInfoClassId = 47;
    short infoItemClassId = 0;
    private int reserved = 0;

    /**
     * Called by GeoDatabase.init() on its first run and creates an empty cache.
     */
    static void initCache() {
        classCache = new Hashtable();
    }

    protected GeoDataset(String datasetName, TileLoader tileLoader, MemoryCache memory) {
        // Fails fast when GeoDatabase.init() has never run.
        if (classCache == null) {
            throw new RuntimeException("GeoDataset not initialized - make sure GeoDatabase.init() is called before using GeoDataset.");
        } else {
            this.tileLoader = tileLoader;
            this.datasetName = datasetName;
            this.flags = 0;
            this.memory = memory;
        }
    }

    public final String getName() {
        return this.datasetName;
    }

    public final GeoDatabase getOwner() {
        return this.database;
    }

    final ClusterNode getRoot() {
        return this.root;
    }

    /**
     * Tiled datasets decode geometry with PointCodec, all others with IntExpression.
     */
    final GeometryVisitor createReader() {
        return this.isTiled() ? new PointCodec() : new IntExpression();
    }

    /**
     * Records the failure and wakes any thread blocked in waitForRoot.
     */
    final void setError(String errorMessage) {
        synchronized(this.lock) {
            this.loadState = 2;
            this.errorMessage = errorMessage;
            this.lock.notifyAll();
        }
    }

    /**
     * Receives the root block reader. Every exit leaves loadState at 0 or 2 and calls notifyAll
     * under lock, so waitForRoot never stays blocked after a load has ended.
     */
    final void load(BlockReader rb) {
        try {
            try {
                BitReader bits = new BitReader();
                // The header holds a 32-bit signature, 32-bit flags and two 16-bit version
                // numbers, 96 bits in all.
                rb.readBlock(bits, 12);
                if (bits.readUnsignedBits(32) != 1702257010) {
                    throw new DatasetException("Not a valid RAVE file!");
                }

                this.flags = bits.readUnsignedBits(32);
                this.majorVersion = (short)bits.readUnsignedBits(16);
                this.minorVersion = (short)bits.readUnsignedBits(16);
                // Odd major versions above 1 are read like the even version below them.
                boolean odd = this.majorVersion > 1 && this.majorVersion / 2 * 2 != this.majorVersion;
                int major = odd ? this.majorVersion - 1 : this.majorVersion;
                // Worked cases: raw major 3 reads as 2 and 5 reads as 4, so both are accepted,
                // while 6 is rejected. A minor of 32768 or more turns negative in the short cast
                // and is rejected as well.
                if (major > 0 && major <= 4 && this.minorVersion >= 0) {
                    // The root is built once, and its kind is chosen from the flags just read. A
                    // repeated load reuses the same root.
                    if (this.root == null) {
                        this.root = this.isTiled() ? new TreeNode(this, null, (short)0) : SimpleTile.create(this);
                    }

                    try {
                        this.root.load(this, rb);
                    } catch (DatasetException ex) {
                        this.setError(ex.getMessage());
                        // setError has already set state 2; the finally block still notifies
                        // waiters.
                        return;
                    }

                    double sum = 0.0;

                    for(int i = 0; i < this.dimensionCount; ++i) {
                        sum += this.getScale(i);
                    }

                    // Uses the scale arrays as they stand after root.load() has returned.
                    this.resolution = sum / this.dimensionCount;
                    this.loadState = 0;
                    return;
                }

                throw new DatasetException("Can not read this dataset version! Please upgrade to a newer version of the RaveGeo Reader component.");
            } catch (DatasetException ex) {
                this.setError(ex.getMessage());
            }
        } finally {
            synchronized(this.lock) {
                // An unchecked exception left the state pending; it counts as failed.
                if (this.loadState == 1) {
                    this.loadState = 2;
                }
                this.lock.notifyAll();
            }
        }

    }

    /**
     * Blocks the caller until the root is loaded or has failed. A SimpleTile root gets its outline
     * built at once, while a tree root marks the dataset as not fully loaded. A failure, including
     * an interrupted wait, is logged and thrown as IllegalArgumentException with the stored error
     * text.
     */
    final void open() {
        boolean result = this.waitForRoot() == 0;

        if (result) {
            if (this.root instanceof SimpleTile) {
                ((SimpleTile)this.root).buildOutline();
            } else {
                this.loaded = false;
            }

        } else {
            log.error("Can not open dataset " + this.datasetName + ". " + this.errorMessage);
            throw new IllegalArgumentException("Can not open dataset " + this.datasetName + ". " + this.errorMessage);
        }
    }

    private int waitForRoot() {
        synchronized(this.lock) {
            // The state is set to pending before the request. A loader that finishes inside
            // requestRoot therefore leaves 0 or 2, and no wait happens.
            this.loadState = 1;
            this.tileLoader.requestRoot(this);
            if (this.loadState == 1) {
                try {
                    // load ends state 1 on every exit, so a wakeup with state 1 is spurious.
                    while (this.loadState == 1) {
                        this.lock.wait();
                    }
                } catch (InterruptedException ex) {
                    // An interrupt ends the wait with the state still 1, which open() treats as
                    // failure.
                    log.error("Interrupted while waiting for tileLoader.getRoot()", ex);
                }
            }

            return this.loadState;
        }
    }

    /**
     * Non-negative ids index this dataset's class list. Negative ids name built-in classes from
     * ClassRegistry, and an unknown negative id throws IndexOutOfBoundsException.
     */
    public final RaveClass getClassByIndex(short typeId) throws IndexOutOfBoundsException {
        RaveClass cls;
        if (typeId >= 0) {
            cls = (RaveClass)this.classes.get(typeId);
        } else {
            cls = ClassRegistry.forId(typeId);
            if (cls == null) {
                throw new IndexOutOfBoundsException();
            }
        }

        return cls;
    }

    /**
     * Searches this dataset's classes first, then the registry, and throws
     * IllegalArgumentException carrying the name when neither has it.
     */
    public final RaveClass getClassByName(String className) throws IllegalArgumentException {
        RaveClass cls = this.findClass(className);

        if (cls == null) {
            throw new IllegalArgumentException(className);
        }
        return cls;
    }

    /**
     * Resolves a name to its type id through getClassByName, so an unknown name surfaces as
     * IllegalArgumentException.
     */
    private short getClassId(String className) throws DatasetException {
        RaveClass sourceClass;
        if ((sourceClass = this.getClassByName(className)) == null) {
            throw new DatasetException("Unknown class name " + className);
        } else {
            return sourceClass.getTypeId();
        }
    }

    /**
     * Builds one RaveClass per row of the class table: column 0 gives the name, 2 the superclass
     * index, 3 the field list and 8 the aliases. Then it clears the table and marks classes with
     * setIndex and setLimit. Simple-tile datasets are marked by fixed class ids, tiled ones by
     * class names.
     */
    final void readClasses(ClassTable classTable) throws DatasetException {
        for (int i = 0; i < classTable.getFirstCount(); ++i) {
            String className = classTable.getAttribute(i + 1, 0, this.root).getString();
            RaveClass cachedClass = null;
            boolean cacheable = false;
            // In simple-tile datasets the first 48 classes are shared by name through classCache.
            // A cached class is reused as is, except at the dataset-info and metadata positions,
            // where it must first pass a field-count check.
            if (i <= 47 && this.root instanceof SimpleTile) {
                if ((cachedClass = (RaveClass) classCache.get(className)) != null && (i == this.datasetInfoClassId || i == this.metaDataClassId)) {
                    // A cached class is only reused while its field count still matches.
                    int nodeCount = classTable.getAttribute(i + 1, 3, this.root).getCount();
                    // Counts top-level slots by stepping nextIndex until 32767. For two plain
                    // fields, nextIndex(0) is 1 and nextIndex(1) is 32767, which gives 2.
                    int fieldCount = 0;
                    short fieldIdx = 0;
                    while (fieldIdx != 32767) {
                        fieldIdx = cachedClass.nextIndex(fieldIdx);
                        fieldCount++;
                    }
                    if (nodeCount != fieldCount) {
                        cachedClass = null;
                    }
                }

                if (cachedClass != null) {
                    this.classes.add(cachedClass);
                }

                // Set even when a cached class was reused; in that case the build below is
                // skipped, so the cache is not written.
                cacheable = true;
            }

            if (cachedClass == null) {
                // The row position becomes the type id, matching the class's place in the list.
                RaveClass cls = new RaveClass(className, (short)i);

                this.classes.add(cls);
                short superClassIndex;
                // Superclass slots are copied in before this class's own fields are added, so
                // inherited slots come first.
                if ((superClassIndex = classTable.getAttribute(i + 1, 2, this.root).getShortValue()) != 0) {
                    cls.setSuperClass(this.getClassByIndex(superClassIndex));
                }

                NodeCursor attributeReader = classTable.getAttribute(i + 1, 3, this.root);
                int attrCount;
                if ((attrCount = attributeReader.getCount()) > 0) {
                    for (int j = 0; j < attrCount; ++j) {
                        NodeCursor childReader;
                        // Each field entry gives its kind at offset 3, its name at offset 0 and
                        // its type index at offset 2.
                        byte type = (childReader = attributeReader.childAt(j)).withOffset(3).getByteValue();
                        String name = childReader.withOffset(0).getString();
                        short typeIndex = childReader.withOffset(2).getShortValue();
                        // The test uses the raw majorVersion, so it applies only to files whose
                        // header says 5, which load() otherwise treats as 4.
                        RaveClass fieldClass = this.getClassByIndex(this.majorVersion == 5 ? (short)(typeIndex ^ 339) : typeIndex);
                        // Kind 1 makes an array field, except that an element class with id -15 is
                        // embedded as built-in class -25. Any other kind embeds the field class's
                        // slots.
                        if (type == 1) {
                            if (fieldClass.getTypeId() == -15) {
                                cls.addSuperFields(name, ClassRegistry.forId((short) -25));
                            } else {
                                cls.addArrayField(name, fieldClass);
                            }
                        } else {
                            cls.addSuperFields(name, fieldClass);
                        }
                    }
                }

                NodeCursor aliasReader = classTable.getAttribute(i + 1, 8, this.root);
                int aliasCount;
                if ((aliasCount = aliasReader.getCount()) > 0) {
                    for (int j = 0; j < aliasCount; ++j) {
                        String alias;
                        alias = aliasReader.childAt(j).getString();
                        cls.addName(alias);
                    }
                }

                // Only newly built classes are stored, replacing any earlier entry of the same
                // name.
                if (cacheable) {
                    classCache.put(className, cls);
                }
            }
        }

        classTable.clear();
        if (this.root instanceof SimpleTile) {
            // Classes 1, 3 and 6 get index 1, 2 and 3. From class 7 on, the first match of isA 7,
            // 8 or 10 sets index 4, 5 or 6, and classes that match none keep their index.
            this.getClassByIndex((short) 1).setIndex((short) 1);
            this.getClassByIndex((short) 3).setIndex((short) 2);
            this.getClassByIndex((short) 6).setIndex((short) 3);

            for (int i = 7; i < this.classes.size(); ++i) {
                if (((RaveClass) this.classes.get(i)).isA((short) 7)) {
                    ((RaveClass) this.classes.get(i)).setIndex((short) 4);
                } else if (((RaveClass) this.classes.get(i)).isA((short) 8)) {
                    ((RaveClass) this.classes.get(i)).setIndex((short) 5);
                } else if (((RaveClass) this.classes.get(i)).isA((short) 10)) {
                    ((RaveClass) this.classes.get(i)).setIndex((short) 6);
                }
            }
        } else if (this.root instanceof TreeNode) {
            // Tiled datasets find their class ids by name. A missing DatasetInfoItem throws, a
            // missing MetaData leaves metaDataClassId at 32767, and a missing DatasetInfo falls back
            // to the DatasetInfoItem id.
            this.infoItemClassId = this.getClassId("DatasetInfoItem");
            RaveClass datasetInfoClass;
            this.findClass("CoordinateSystem");
            datasetInfoClass = this.findClass("MetaData");
            this.metaDataClassId = datasetInfoClass == null ? 32767 : datasetInfoClass.getTypeId();
            datasetInfoClass = this.findClass("DatasetInfo");
            this.datasetInfoClassId = datasetInfoClass == null ? this.infoItemClassId : datasetInfoClass.getTypeId();
            RaveClass subtileInfoClass;
            if ((subtileInfoClass = this.findClass("SubtileInfo")) != null) {
                this.subtileInfoClassId = subtileInfoClass.getTypeId();
            }

            // 32767 stays as the id when a class of that name is absent.
            short coord2Id = 32767;
            short coord2PathId = 32767;
            short coord2RingId = 32767;
            int size = this.classes.size();
            RaveClass cls;

            for (int i = 0; i < size; ++i) {
                if ((cls = (RaveClass) this.classes.get(i)).getName().equals("Coord2")) {
                    coord2Id = cls.getTypeId();
                } else if (cls.getName().equals("Coord2Path")) {
                    coord2PathId = cls.getTypeId();
                } else if (cls.getName().equals("Coord2Ring")) {
                    coord2RingId = cls.getTypeId();
                }
            }

            // Mark each class by the first coordinate field it holds.
            for (int i = 0; i < this.classes.size(); ++i) {
                cls = (RaveClass) this.classes.get(i);
                // Walks top-level slots only. The first slot whose class is Coord2, Coord2Path or
                // Coord2Ring sets index 7, 8 or 9 and records its position as the limit. A class
                // with none of them keeps limit 32767.
                for (short fieldIdx = 0; fieldIdx != 32767; fieldIdx = cls.nextIndex(fieldIdx)) {
                    short classId;
                    if ((classId = cls.getFieldClass(fieldIdx).getTypeId()) == coord2Id) {
                        cls.setIndex((short) 7);
                        cls.setLimit(fieldIdx);
                        break;
                    }

                    if (classId == coord2PathId) {
                        cls.setIndex((short) 8);
                        cls.setLimit(fieldIdx);
                        break;
                    }

                    if (classId == coord2RingId) {
                        cls.setIndex((short) 9);
                        cls.setLimit(fieldIdx);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Tests bit 16 of the header flags.
     */
    final boolean hasIndex() {
        return (this.flags & 65536) != 0;
    }

    /**
     * Tests bit 25 of the header flags; the root kind and the geometry reader follow from it.
     */
    public final boolean isTiled() {
        return (this.flags & 33554432) != 0;
    }

    /**
     * Tests bit 26 of the header flags; it skips the tree query and the cache trim in getIterator.
     */
    private boolean isTemporary() {
        return (this.flags & 67108864) != 0;
    }

    /**
     * Synchronized on this object rather than lock, the same monitor flushRoot uses.
     */
    final synchronized void setPendingRoot(ClusterNode pendingRoot) {
        this.pendingRoot = pendingRoot;
    }

    /**
     * Attaches the pending root as child 0 of the tree root and clears it, so later queries do not
     * attach it again.
     */
    private synchronized void flushRoot() {
        if (this.pendingRoot != null) {
            ((TreeNode) this.root).attachChild(this.pendingRoot, 0, null);
            this.pendingRoot = null;
        }
    }

    public final int getDatasetVersion() {
        return this.datasetVersion;
    }

    /**
     * With the default datasetInfoClassId of 47 this gives 48.
     */
    final short getSubtileLevel() {
        return (short) (this.datasetInfoClassId + 1);
    }

    /**
     * Keeps the given arrays by reference. resolution is only derived in load(), so a call made
     * after load() leaves it unchanged.
     */
    final void configure(int dimensions, int levelCount, int[] numerators, int[] denominators, String longName, int version) {
        this.dimensionCount = dimensions;
        this.zoomLevels = levelCount;
        this.scaleNumerators = numerators;
        this.scaleDenominators = denominators;
        this.datasetVersion = version;
    }

    public static void checkCharset(LoadConfig environment, String key1, String key2, String path) {
        try {
            boolean throwException = false;
            if (throwException) {
                throw new IOException();
            }

            path.getBytes();
        } catch (IOException e) {
        }
    }

    /**
     * The first class in list order with that name wins, and null slots are skipped. The registry
     * is consulted only when no class matches.
     */
    private RaveClass findClass(String className) {
        RaveClass cls;
        for (int i = 0; i < this.classes.size(); ++i) {
            if (this.classes.get(i) != null && ((RaveClass) this.classes.get(i)).getName().equals(className)) {
                cls = (RaveClass) this.classes.get(i);
                return cls;
            }
        }

        if ((cls = ClassRegistry.forName(className)) != null) {
            return cls;
        }
        return null;
    }

    final int getLevelCount() {
        return this.zoomLevels;
    }

    public final int getDimensionCount() {
        return this.dimensionCount;
    }

    /**
     * Blocking form: re-runs the single-pass overload with one shared RangeState until the
     * iterator reaches zoomLevel. The timeout counts only sleep time and restarts whenever more
     * tiles are loaded. More than 20000 ms of sleep without new tiles, or a close(), throws
     * DatasetException. Sleeps start at 5 ms and switch to 50 ms after eleven short ones, when the
     * total reaches 55.
     */
    public final FilterContext getIterator(String className, int[] start, int[] end, int zoomLevel) throws DatasetException {
        int timeout = 0;
        int prevNum = 0;
        int sleepTime = 5;
        RangeState state = new RangeState();
        FilterContext iterator;
        while (!(iterator = this.getIterator(className, start, end, zoomLevel, state)).isAtDepth(zoomLevel)) {
            int tileCount;
            // Progress in loaded tiles restarts the timeout.
            if ((tileCount = ((TileRecordSource) iterator).getTiles().size()) > prevNum) {
                timeout = 0;
                prevNum = tileCount;
            }

            if (timeout > 20000) {
                throw new DatasetException("Timeout in getIterator (level=" + iterator.getDepth() + ")");
            }

            if (this.closed) {
                throw new DatasetException("Dataset closed");
            }

            // An interrupt or other sleep failure is ignored, and that round adds nothing to the
            // timeout.
            try {
                Thread.sleep(sleepTime);
                timeout += sleepTime;
                if (timeout > 50) {
                    sleepTime = 50;
                }
            } catch (Exception ex) {
            }
        }

        return iterator;
    }

    /**
     * Single pass: queries the tree root for the range and level and wraps whatever results exist
     * in a TileRecordSource. The source also records the level reached and a completeness flag.
     */
    public final FilterContext getIterator(String featureType, int[] rangeStart, int[] rangeEnd, int zoomLevel, RangeState rangeState) throws DatasetException {
        int level = zoomLevel;
        short classId = this.getClassId(featureType);

        if (rangeState == null) {
            rangeState = new RangeState();
        }

        // Only an untiled dataset that open() marked as not loaded uses zoomLevels as the cap; all
        // others use the class's tag.
        int maxLevel = (!this.loaded && !this.isTiled() ? this.zoomLevels : ((RaveClass)this.classes.get(classId)).getTag());

        // Only tiled datasets clamp the level. For others a level above the cap skips the fill
        // below.
        if (this.isTiled() && zoomLevel > maxLevel) {
            level = maxLevel;
        }

        boolean complete = true;
        // With forceLoad or a temporary dataset the query step is skipped, and complete stays
        // true.
        if (!this.forceLoad && !this.isTemporary()) {
            complete = ((TreeNode)this.root).query(level, rangeStart, rangeEnd, rangeState);
        }

        if (this.isTemporary()) {
            this.flushRoot();
        }

        ObjectArray results = new ObjectArray();

        int[] loadStatus = new int[1];
        // Results are gathered only when the range overlaps the root's bounds.
        boolean inRange = EdgeGeometry.overlaps(rangeStart, rangeEnd, ((TreeNode)this.root).getLowerBounds(), ((TreeNode)this.root).getUpperBounds());

        int resultLevel = level;

        if (level <= maxLevel && inRange) {
            int accessesBefore = this.memory.getAccessCount();

            ((TreeNode)this.root).fillResults(results, level, rangeStart, rangeEnd, this.limit, this.memory, loadStatus);

            // No results, or a complete tiled query, report the requested level; otherwise the
            // level of the first result node is reported.
            if (results.size() == 0 || complete && this.isTiled()) {
                resultLevel = zoomLevel;
            } else {
                resultLevel = ((TreeNode)results.get(0)).getNodeLevel();
            }

            if (!this.isTemporary()) {
                // A fill status of 100 also counts as complete.
                complete = complete || loadStatus[0] == 100;
                int accessesAfter = this.memory.getAccessCount();
                // The trim scales the accesses made during the fill by 2 to the power of the
                // levels gained and by a 1.2 margin. For example, 10 accesses one level deeper
                // trim (int)(2 × 1.2 × 10) = 24.
                int levelFactor = (1 << resultLevel - level);
                float margin = 1.2F;
                int trimAmount = (int)(levelFactor * margin * (accessesAfter - accessesBefore));
                this.memory.trim(trimAmount);
            }
        }

        // The reported level is never below the level asked for.
        if (resultLevel < zoomLevel) {
            resultLevel = zoomLevel;
        }

        return new TileRecordSource(results, classId, resultLevel, this, rangeStart, rangeEnd, complete, this.loaded);
    }

    /**
     * Computed as a double ratio, so 1/200000 gives 0.000005. An index past the arrays throws
     * ArrayIndexOutOfBoundsException.
     */
    public final double getScale(int dimensionIndex) throws IndexOutOfBoundsException {
        return (double) this.scaleNumerators[dimensionIndex] / this.scaleDenominators[dimensionIndex];
    }

    /**
     * Returns the smallest n for which the distance-to-resolution ratio, truncated to int and
     * shifted right by n, is at most 1, capped at 32. A ratio of 10 gives 3 (10, 5, 2, then 1),
     * and a ratio of 1 or less gives 0.
     */
    public final int getLevelForDistance(double distance) {
        int result = 0;

        int ratio;
        for (ratio = (int) (distance / this.resolution); result < 32 && ratio >> result > 1; ++result) {
        }

        return result;
    }

    public final int getClassTag(String typeName) throws IllegalArgumentException {
        return this.getClassByName(typeName).getTag();
    }

    public final int getMaxLevelIndex() {
        return this.zoomLevels;
    }

    public final int[] getLowerBounds() {
        return ((TreeNode) this.root).getLowerBounds();
    }

    public final int[] getUpperBounds() {
        return ((TreeNode) this.root).getUpperBounds();
    }

    public final void setForceLoad(boolean forceLoad) {
        this.forceLoad = forceLoad;
    }

    /**
     * Frees this dataset's cache entries and marks it closed before leaving the owner's list, so
     * setOwner must have run first. GeoDatabase.close() relies on the removal to end its loop.
     */
    public final void close() {
        this.memory.evictOwner(this);
        this.closed = true;
        this.database.removeDataset(this);
    }

    final void setOwner(GeoDatabase owner) {
        this.database = owner;
    }

    final TileLoader getLoader() {
        return this.tileLoader;
    }

    final MemoryCache getMemoryManager() {
        return this.memory;
    }

    /**
     * Sets the limit handed to fillResults to 0.
     */
    public final void setAttributeIndex(int zoomLevel) {
        this.limit = 0;
    }
}
